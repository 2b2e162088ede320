package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class BookmarkStore {

	/**
	 * Primary constructor
	 * 
	 * @param type type of BookmarkStore (2 uses the "bookmarks" RecordStore, anything else "browse")
	 * @param adapter Session that contains necessary fields/methods for updating the BookmarkStore
	 */
	public BookmarkStore (final int type, final Session adapter) {
		kind = type;
		host = adapter;

		entries = null;
		capacity = 0;
		size = 0;
		filtered = false;
		filteredEntries = null;
		filteredSize = 0;

		if (type == 2) storeName = "bookmarks";
		else storeName = "browse";

		// The store starts with room for 64 entries.
		ensureCapacity(64);
	}

	/**
	 * Update modes for updateSelection
	 */
	static final int OP_SELECT = 0;
	static final int OP_UNSELECT = 1;
	/**
	 * Raw array of all Nodes2
	 */
	private Node2[] entries;
	/**
	 * Filtered raw array of Nodes2
	 */
	private Node2[] filteredEntries;
	/**
	 * Number of items in the entries array
	 */
	private int size;
	/**
	 * Number of items in the filteredEntries array
	 */
	private int filteredSize;
	/**
	 * Maximum capacity of the entries array
	 */
	private int capacity;
	/**
	 * Whether the entries array is currently being filtered
	 */
	boolean filtered;
	/**
	 * Reusable temporary array of indices. Used for custom returns.
	 */
	private int[] scratchIndex = new int[1];
	/**
	 * RecordStore name
	 */
	private String storeName;
	/**
	 * Session containing method/variables necessary to update this BookmarkStore.
	 */
	private Session host;
	/**
	 * Type of this BookmarkStore
	 */
	private int kind;
	/**
	 * Number of saved records used to restore the BookmarkStore
	 */
	public static int savedCount;
	/**
	 * Saved String used to restore the BookmarkStore's state
	 */
	public static String savedText;
	/**
	 * RecordStore actual
	 */
	private RecordStore recordStore;

	/**
	 * Update the maximum number of elements the array can hold
	 * @param newCapacity maximum capacity limit
	 */
	private void ensureCapacity (final int newCapacity) {
		// The array only grows, and only the first size entries are copied.
		if (newCapacity > this.capacity) {
			final Node2[] newElements = new Node2[newCapacity];
			if (this.entries != null) {
				System.arraycopy(this.entries, 0, newElements, 0, this.size);
				this.entries = null;
			}
			this.entries = newElements;
			this.capacity = newCapacity;	
		}
	}

	/**
	 * Opens up RecordStore
	 */
	private void openStore () {
		// A failure to open is ignored and leaves recordStore null.
		try {
			if (this.recordStore == null) {
				this.recordStore = RecordStore.openRecordStore(
					this.storeName, true);
			}
		} catch (final Exception ignored) { }
	}

	/**
	 * Closes the RecordStore
	 */
	final void closeStore () {
		// The field is cleared even when closing throws, so the next openStore opens the store
		// again.
		try {
			if (this.recordStore != null) {
				this.recordStore.closeRecordStore();
				this.recordStore = null;
			}
		} catch (final Exception ignored) {
			this.recordStore = null;
		}
	}

	/**
	 * Sets if this BookmarkStore is filtered, which also rebuilds the filtered list.
	 * @param newValue the new filter status
	 */
	final void setFiltered (final boolean newValue) {
		// Turning the filter on rebuilds the list and then unselects every node below level 1
		// (root, OP_UNSELECT).
		this.filtered = newValue;
		if (this.filtered) {
			this.rebuildFilteredList();
			this.updateSelection(-1, 1);
		}
	}
	
	/**
	 * Returns the number of visible items in the entries array
	 */
	final synchronized int visibleCount () {
		return !this.filtered ? this.size : this.filteredSize;
	}

	/**
	 * Number of folders in the overall entries array
	 */
	final synchronized int countFolders () {
		Node2 current;
		int folderCount = 0;
		for (int i = 0; i < this.size; i++) {
			current = this.entries[i];
			if (current.flags == 0) {
				folderCount++;
			}
		}
		return folderCount;
	}

	/**
	 * Returns the Node at the specified index in the array
	 * @param index the position of the desired Node
	 */
	final synchronized Node2 getEntry (final int index) {
		if (!this.filtered) {
			return index >= 0 && index < this.size
				? this.entries[index] : null;
		}
		return index >= 0 && index < this.filteredSize
			? this.filteredEntries[index] : null;
	}
	
	/**
	 * Find the index of a Node with the given id and corresponding type
	 * @param id search for Node with this id
	 * @param recordType search for Node with this type
	 */
	final synchronized int findIndex (final int id, final int recordType) {
		this.scratchIndex[0] = -1;
		this.findEntry(id, recordType, this.scratchIndex);
		return this.scratchIndex[0];
	}

	/**
	 * Retrieve the index of the folder linked from the Node at the given index
	 * @param parentIndex the Node's index
	 * @return the index of the linked folder if it is found, else -1
	 */
	final synchronized int nextSiblingIndex (final int parentIndex) {
		final Node2 parent = this.entries[parentIndex];
		this.scratchIndex[0] = -1;
		if (parent.next != null) {
			// Folders are never in the filtered list, so all entries are searched, as findEntry
			// does for type 0.
			for (int i = 0; i < this.size && this.scratchIndex[0] == -1; i++) {
				final Node2 entry = this.entries[i];
				if (entry.id == parent.next.id && entry.flags == 0 && !entry.enabled) {
					this.scratchIndex[0] = i;
				}
			}
		}
		return this.scratchIndex[0];
	}

	/**
	 * Returns the index of the previous Node, skipping checked Nodes unless ascending is set
	 * @param currentIndex index to start the search
	 * @param ascending whether checked Nodes are accepted
	 * @return the found index, or -1
	 */
	final synchronized int findPrevious (int currentIndex, final boolean ascending) {
		final Node2[] elements = !this.filtered
			? this.entries : this.filteredEntries;
		if (currentIndex <= 0) {
			// At the start, a checked first node makes the search continue forward instead. An
			// unchecked one gives -1.
			return !elements[0].checked ? -1 : this.findNext(currentIndex, ascending);
		}
		
		while (true) {
			currentIndex--;
			if (ascending || !elements[currentIndex].checked || currentIndex == 0) break;
		}
		// When the backward walk ends on a checked node 0, the search falls forward to the next
		// unchecked node.
		if (!ascending && currentIndex == 0 && elements[0].checked) {
			return this.findNext(currentIndex, ascending);
		}
		return currentIndex;
	}

	/**
	 * Returns the index of the next Node, skipping checked Nodes unless ascending is set
	 * @param currentIndex index to start the search
	 * @param ascending whether checked Nodes are accepted
	 * @return the found index, currentIndex if only checked Nodes follow, or -1 at the end
	 */
	final synchronized int findNext (final int currentIndex, final boolean ascending) {
		int index = currentIndex;
		final Node2[] elements = !this.filtered
			? this.entries : this.filteredEntries;
		int totalSize = !this.filtered
			? this.size : this.filteredSize;
		
		// Returns -1 when already at the last visible index.
		if (index >= totalSize - 1) {
			return -1;
		}
		index++;
		while (!ascending && elements[index].checked && index < totalSize - 1) {
			index++;
		}
		// When only checked nodes follow, the start index is returned rather than -1.
		return !ascending && elements[index].checked ? currentIndex : index;
	}

	/**
	 * Clears entries
	 */
	final synchronized void clear () {
		for (int i = 0; i < this.size; i++) {
			this.entries[i] = null;
		}
		this.size = 0;
	}

	/**
	 * Update the record of the value of the provided StoryRecord
	 * @param entry StoryRecord being updated
	 * @param updateCount whether to save the entry afterwards
	 */
	final void loadCounts (final StoryRecord entry, final boolean updateCount) {
		final Session currentAdapter = this.host;
		final RecordIndex index = currentAdapter.index;
		int totalCount;
		if (!entry.enabled) {
			synchronized (index) {
				// The offsets returned for id and id + 1 are divided by recordLength to give the
				// record positions bounding this entry's range. The range is [start, totalCount).
				final int start = index.writeHeader(false, entry.id, true, false, Integer.MAX_VALUE) / index.recordLength;
				totalCount = index.writeHeader(false, entry.id + 1, true, false, Integer.MAX_VALUE) / index.recordLength;
				entry.value = index.applyOperations(1024, start, totalCount, 0);
			}
		}
		else if (entry.id == -1) {
			synchronized (index) {
				entry.checked = index.primaryIndex.size == 0;
				entry.value = index.primaryIndex.size / index.primaryIndex.recordLength;
			}
		} 
		else if (entry.id == -2) {
			final RecordIndex idx = index.secondaryIndex;
			synchronized (index) {
				entry.checked = idx.size == 0 || idx.hasFlag(0, 0);
				// This walks back from the last record's offset while flag 0 is set. With
				// recordLength 8 and size 32, the walk starts at 24. If the records at 24 and 16
				// are flagged, it ends at 8 and value = 8/8 + 1 = 2. If every record is flagged,
				// it ends at -8 and value = 0.
				totalCount = idx.size - idx.recordLength;
				while (totalCount >= 0 && idx.hasFlag(totalCount, 0)) {
					totalCount -= idx.recordLength;
				}
			}
			entry.value = totalCount / idx.recordLength + 1;
		}
		if (updateCount) {
			this.saveRecords(entry);
		}
	}

	/**
	 * Sums the values of the StoryRecords below the Node at the given index
	 * @param currentIndex index of the folder in the BookmarkStore, or -1 for all entries
	 * @return summed value of the children
	 */
	final synchronized int countChildren (final int currentIndex) {
		int totalCount = 0;
		byte level = 0;
		int index;
		if (currentIndex == -1) {
			index = 0;
			level = 1;
		} 
		else {
			// The level of the entry right after currentIndex defines the children's level. If it
			// equals the folder's own level, the folder has no children.
			index = currentIndex + 1;
			if (index < this.size) {
				level = this.entries[index].level;
			}
			if (this.entries[currentIndex].level == level) {
				return 0;
			}
		}

		// The sum covers disabled StoryRecords until an entry above the children's level ends the
		// subtree.
		for (int i = index; i < this.size; i++) {
			final Node2 current = this.entries[i];
			if (currentIndex == -1 || current.level >= level) {
				if (current != null && !current.enabled) {
					if (current.flags == 1) {
						totalCount += current.value;
					}
				}
			} 
			else {
				break;
			}
		}
		return totalCount;
	}

	/**
	 * Recalculates and saves the values of the StoryRecords that are not enabled
	 * @param index the entry to update, or -1 for all entries
	 */
	final void updateCounts (final int index) {
		final Session listener = this.host;
		final RecordIndex rIndex = listener.index;
		int firstIndex;
		int secondIndex;
		if (index == -1) {
			firstIndex = 0;
			secondIndex = this.size;
		} 
		else {
			firstIndex = index;
			secondIndex = index + 1;
		}
		// The index lock is held for the whole loop, including every save.
		synchronized (rIndex) {
			StoryRecord current;
			Node2 currentNode;
			for (int i = firstIndex; i < secondIndex; i++) {
				currentNode = this.entries[i];
				if (currentNode != null && currentNode.flags == 1) {
					current = (StoryRecord)currentNode;
					if (!current.enabled) {
						final int start = rIndex.writeHeader(false, current.id, true, false, Integer.MAX_VALUE) / rIndex.recordLength;
						final int end = rIndex.writeHeader(false, current.id + 1, true, false, Integer.MAX_VALUE) / rIndex.recordLength;
						current.value = rIndex.applyOperations(1024, start, end, 0);
						this.saveRecords(current);
					}
				}
			}
		}
	}

	/**
	 * Determine if the next node is checked and expanded
	 * @param currentIndex index of this node
	 * @return the checked status of the next Node in the array or false
	 */
	final synchronized boolean isNextExpanded (final int currentIndex) {
		if (currentIndex < this.size-1) { 
			return this.entries[currentIndex+1].checked;
		}
		return false;
	}

	/**
	 * Sets the checked status of the Nodes below the provided index
	 * @param currentIndex index of this node, or -1 for all entries
	 * @param updateMode either OP_SELECT or OP_UNSELECT for the mode of the update
	 */
	final void updateSelection (final int currentIndex, final int updateMode) {
		int minimumLevel;
		final ObjectList partialList = new ObjectList(64);
		final ObjectList fullList = new ObjectList(32);

		Node2 last = null;
		final boolean isRoot = currentIndex == -1;
		synchronized (this) {
			byte previousLevel;
			boolean found = false;
			if (!isRoot) {
				last = this.entries[currentIndex];
				previousLevel = last.level;
			} 
			else {
				previousLevel = 1;
			}

			minimumLevel = previousLevel;
			byte lastLevel;
			if (!isRoot) {
				// This scan stops at the first node that is not deeper than the starting node. It
				// only looks at folders directly followed by a StoryRecord to pick the level from
				// which the update applies.
				for (int i = currentIndex + 1; i < this.size; i++) {
					final Node2 n = this.entries[i];
					final Node2 o = i < this.size-1 ? this.entries[i+1] : n;
					lastLevel = n.level;
					if (lastLevel > previousLevel) {
						if (n.flags == 0 && o.flags == 1) {
							if (updateMode == OP_SELECT && !o.checked && o.level > minimumLevel) {
								minimumLevel = o.level;
								found = true;
							}
							else if (
								updateMode == OP_UNSELECT && n.checked) {
								minimumLevel = o.level;
								found = true;
								break;
							}
						}
					}
					else {
						break;
					}
				}
				if (updateMode == OP_UNSELECT && !found) {
					// When no checked folder-with-record was found, minimumLevel becomes
					// previousLevel + 16. The second loop then unselects every descendant up to 15
					// levels deeper.
					minimumLevel += 16;
				}
			}
			for (int i = currentIndex + 1; i < this.size; i++) {
				final Node2 n = this.entries[i];
				if (n.level > previousLevel) {
					// With the root, every node deeper than level 1 is set. Otherwise OP_SELECT
					// sets descendants at or below minimumLevel, and OP_UNSELECT sets those above
					// it.
					if (isRoot || !isRoot && updateMode == OP_SELECT && n.level >= minimumLevel || updateMode == OP_UNSELECT && n.level < minimumLevel) {
						n.checked = updateMode == OP_SELECT;
						if (this.host.app != null) {
							partialList.add(n);
							// fullList collects changed folders, plus the next folder of each node
							// that became checked. contains() keeps each node in the list once.
							if (n.flags == 0 && !fullList.contains(n)) {
								fullList.add(n);
							}
							if (n.checked && !fullList.contains(n.next)) {
								fullList.add(n.next);
							}
						}
					}
				}
				else if (!isRoot) {
					break;
				}
			}
			if (!isRoot) {
				last = this.entries[currentIndex];
			}
		}

		// Listener events are dispatched after the store's monitor is released. Event 4 or 5
		// carries the changed nodes, and event 3 carries the affected folders.
		if (this.host.app != null) {
			this.host.sendEvent(this.kind,
				updateMode == OP_SELECT ? 4 : 5, 0, 0, 0, null, partialList);
			this.host.sendEvent(this.kind, 3, 0, 0, 0, null, fullList);
		}
		
		if (this.host.app != null) {
			if (!isRoot) {
				this.host.sendEvent(this.kind,
					3,
					0, last.id, last.flags, null, null);
			}
			this.host.sendEvent(this.kind, 6,
				0, 0, 0, null, null);
		}
	}

	/**
	 * Adds a new Node to this BookmarkStore
	 * @param recordKind 0 = folder, 1 = StoryRecord
	 * @param recordId the unique internal id assigned to the Node
	 * @param parentId id of the parent
	 * @param recordName title
	 * @param level Node's level
	 * @param recordValue value
	 * @param recordMin min
	 */
	final synchronized Node2 addEntry (final byte recordKind, final int recordId, final int parentId, final String recordName, final byte level, final int recordValue, final int recordMin) {
		// The array grows 64 slots at a time.
		if (this.size >= this.capacity) {
			this.ensureCapacity(this.size + 64);
		}
		Node2 newEntry;
		if (recordKind == 0) {
			newEntry = this.entries[this.size] = new Node2(recordId,
				parentId, recordName, level);
		}
		else {
			newEntry = this.entries[this.size] = new StoryRecord(recordId,
				parentId, recordName, level);
		}
		newEntry.min = recordMin;
		newEntry.value = recordValue;
		
		// next links to the disabled folder whose id is parentId. The parent must already be in
		// the store for the link to be set.
		final Node2 next = this.findEntry(parentId, 0, null);
		if (next != null) {
			newEntry.next = next;
		}
		this.size++;
		return newEntry;
	}

	/**
	 * Search the array for an entry with a matching id and flags
	 * @param id target id of entry to be found
	 * @param flags target flags of entry to be found
	 * @param returnIndex array used to store index of entry being found
	 * @return found Node
	 */
	final synchronized Node2 findEntry (final int id, final int flags, final int[] returnIndex) {
		Node2[] elements;
		int totalSize;
		int recordType = flags;
		boolean enabled = false;

		// Flags 2 matches an enabled StoryRecord (flags 1). Every other value matches only entries
		// whose enabled is false.
		if (recordType == 2) {
			recordType = 1;
			enabled = true;
		}
		// Index-returning lookups search the filtered list while filtering is on. Plain lookups
		// always search all entries.
		if (this.filtered && returnIndex != null) {
			elements = this.filteredEntries;
			totalSize = this.filteredSize;
		}
		else {
			elements = this.entries;
			totalSize = this.size;
		}
		
		Node2 current = null;
		Node2 entry;
		// The first match wins.
		for (int i = 0; i < totalSize; i++) {
			entry = elements[i];
			if (entry.id == id && entry.flags == recordType && entry.enabled == enabled) {
				if (returnIndex != null) {
					returnIndex[0] = i;
				}
				current = elements[i];
				break;
			}
		}
		return current;
	}

	/**
	 * Returns an array containing the ids of the current StoryRecords without the 0x20 encoding bit, or null
	 */
	final synchronized int[] getVisibleIds () {
		Node2[] elements;
		int totalSize = 0;
		StoryRecord rec;
		if (this.filtered) {
			elements = this.filteredEntries;
			totalSize = this.filteredSize;
		}
		else {
			elements = this.entries;
			totalSize = this.size;
		}
		
		int count = 0;
		int[] ids = null;
		Node2 current;
		for (int i = 0; i < totalSize; i++) {
			current = elements[i];
			if (current.flags == 1) {
				rec = (StoryRecord)elements[i];
				if ((rec.options & 0x20) == 0) {
					count++;
				}
			}
		}
		// Returns null when no StoryRecord without bit 0x20 is present.
		if (count != 0) {
			ids = new int[count];
			// The second pass fills the array from the end, so ids come out in reverse order. For
			// example, records A, B and C give [C, B, A].
			for (int i = 0; i < totalSize; i++) {
				current = elements[i];
				if (current.flags == 1) {
					rec = (StoryRecord)elements[i];
					current = (Node2)rec;
					if ((rec.options & 0x20) == 0) {
						count--;
						ids[count] = current.id;
					}
				}
			}
		}
		return ids;
	}

	/**
	 * Merges entries from the provided BookmarkStore with this one
	 *
	 * @param mergeEntrySet The desired entry set to merge
	 *
	 * @return 1 if the entry sets differ in size or names, else 0
	 */
	final synchronized int mergeFrom (final BookmarkStore mergeEntrySet, final Object[] objList) {
		int updateStatus = 0;
		BookmarkStore mergeEntries = mergeEntrySet;

		// Returns 1 when the sizes differ or when any entry matched by id has a different name.
		if (this.size != mergeEntries.size) {
			updateStatus = 1;
		}
		Node2 entry;
		// The first two entries of each store are matched by position, not by id. Their id in the
		// other store is set to 0 so the later scan treats them as consumed.
		for (int i = 0; i < 2; i++) {
			if (this.size < 2) break;
			if (mergeEntries.size < 2) break;

			entry = mergeEntries.entries[i];
			StoryRecord own = (StoryRecord)this.entries[i];
			own.value = ((StoryRecord) entry).value;
			own.order = ((StoryRecord) entry).order;
			entry.id = 0;
		}
		
		final int mergeEntriesSize = mergeEntries.size;
		Node2[] recordNodes;
		int i1;
		for (i1 = 2; i1 < this.size; i1++) {
			entry = this.entries[i1];
			final int searchId = entry.id;

			for (int i = 0; i < mergeEntriesSize; i++) {
				recordNodes = mergeEntries.entries;
				final Node2 mergeNode = recordNodes[i];
				if (mergeNode.id == searchId) {
					entry.order = mergeNode.order;
					entry.checked = mergeNode.checked;
					if (mergeNode.flags == 1) {
						StoryRecord r1 = (StoryRecord)entry;
						final StoryRecord r2 = (StoryRecord)mergeNode;
						r1.timestamp = r2.timestamp;
						r1.version = r2.version;
						r1.order = r2.order;
						r1.itemLimit = r2.itemLimit;
						r1.options = r2.options;

						mergeEntries.loadCounts(r1, false);
						// A matched record in the other store gets id 0, so the scan below skips
						// it. Only unmatched records are reported there.
						recordNodes[i].id = 0;
					}
					if (updateStatus != 1 && !entry.name.equals(mergeNode.name)) {
						updateStatus = 1;
					}
					break;
				}
			}
		}

		final int newFolderCount = mergeEntries.countFolders();
		int[] folderIds = null;
		int folderCount = 0;
		for (i1 = 0; i1 < mergeEntriesSize; i1++) {
			recordNodes = mergeEntries.entries;
			entry = recordNodes[i1];
			if (entry.flags == 1 && entry.id != 0) {
				if (objList[0] == null) {
					// The array is sized by the other store's folder count and receives each
					// distinct folder id on the next chains of unmatched records.
					objList[0] = folderIds = new int[newFolderCount];
				}

				int folderIndex = mergeEntries.nextSiblingIndex(i1);
				while (folderIndex != -1) {
					int folderId = mergeEntries.entries[folderIndex].id;

					int sid = 0;
					while (sid < newFolderCount && folderIds[sid] != folderId) {
						sid++;
					}
					
					if (sid == newFolderCount) {
						folderIds[folderCount++] = folderId;
					}

					folderIndex = mergeEntries.nextSiblingIndex(folderIndex);
				}

				this.host.postRequest(0, 13, entry.id, 0,
					null, null, null, entry.enabled, 0);
				AppState.iconCache.evictEntries(
					((StoryRecord)entry).iconIndex / 50, 0, false, null);
			}
		}

		// The arrays are swapped. This store takes over the other store's nodes, and the other
		// store gets the old ones.
		final Node2[] entryList = this.entries;
		final int size = this.size;
		final int capacity = this.capacity;
		this.entries = mergeEntries.entries;
		this.size = mergeEntries.size;
		this.capacity = mergeEntries.capacity;
		mergeEntries.entries = entryList;
		mergeEntries.size = size;
		mergeEntries.capacity = capacity;

		if (mergeEntries.filtered) {
			mergeEntries.rebuildFilteredList();
		}
		if (this.filtered) {
			this.rebuildFilteredList();
		}

		return updateStatus;
	}

	/**
	 * Load StoryRecords from disk
	 * @return whether this BookmarkStore contained at least one saved record
	 */
	final synchronized boolean load () {
		boolean recordsExist = false;
		try {
			this.openStore();
			
			int totalRecords = this.recordStore.getNumRecords();
			if (totalRecords > 0) {
				recordsExist = true;
			}

			int currentRecord = 1;
			int recordSize;
			byte[] data = new byte[256];
			final Utf8InputStream byteArrayStream = new Utf8InputStream(data);
			final DataInputStream input = new DataInputStream(byteArrayStream);

			// Record ids start at 1 and can have gaps. A deleted id throws
			// InvalidRecordIDException and does not decrement totalRecords, so the loop runs until
			// that many real records have been read.
			while (totalRecords > 0) {
				try {
					synchronized (AppState.lock) {
						recordSize = this.recordStore.getRecordSize(currentRecord);
						if (recordSize > data.length) {
							data = null;
							data = new byte[recordSize];
						}
						byteArrayStream.load(data, data.length);
						this.recordStore.getRecord(currentRecord, data, 0);
					}
					final byte flag = input.readByte();
					if (this.size >= this.capacity) {
						this.ensureCapacity(this.size + 64);
					}
					// A root StoryRecord with id -3 is inserted before the first loaded record.
					// Since it is enabled, saveRecords never writes it back.
					if (this.size == 0) {
						this.entries[this.size] = new StoryRecord(-3, 0,
							AppState.bookmarksLabel, (byte)1);
						final Node2 root = this.entries[this.size];
						root.enabled = true;
						root.checked = true;
						this.size++;
					}

					Node2 entry;
					if (flag == 0) {
						entry = this.entries[this.size] = new Node2();
					} 
					else {
						entry = this.entries[this.size] = new StoryRecord();
					}
					entry.readFrom(input);
					// order holds the RecordStore id, which saveRecords later passes to setRecord
					// for single-entry updates.
					entry.order = currentRecord;
					// Positions 0 to 2 are the root and the first two loaded records, which are
					// always treated as enabled.
					if (this.size < 3) {
						entry.enabled = true;
					}
					if (entry.enabled && entry.value == 0) {
						entry.checked = true;
					}

					final Node2 parent;
					// max is the parent folder id. The link is made only if that folder was loaded
					// earlier in record order.
					if (entry.max > 0 && (parent = this.findEntry(entry.max, 0, null)) != null) {
						entry.next = parent;
					}

					this.size++;
					totalRecords--;
				} 
				catch (final InvalidRecordIDException exception2) {
				}
				currentRecord++;
			}
		} 
		catch (final Exception ex) {
			AppState.logError("An error occurred when loading bookmarks", ex);
		}

		if (this.kind == 2 && this.filtered) {
			this.rebuildFilteredList();
		}

		return recordsExist;
	}

	/**
	 * Restores state of this BookmarkStore when given a text. Used as part of Save/Restore State operations.
	 */
	final synchronized void restoreFromText (final String state) {
		final Object[] results = new Object[2];
		AppState.loadSettings(false, false, results, state);
		if (results[0] == null) return;
		BookmarkStore.savedCount = (Integer)results[0];
		BookmarkStore.savedText = (String)results[1];

		if (BookmarkStore.savedCount <= 0) return;
		if (results[1] == null) return;

		StoryRecord record = null;
		final int[] returnIndex = new int[1];
		for (int i = 0; i < BookmarkStore.savedCount; i++) {
			record = null;
			
			// Each record's block starts with its "[base]" tag holding the record id. This is
			// followed by base+1 (itemLimit) and base+2 (options).
			final int baseTag = 2000 + i * 100;
			final String tagString = "[" + baseTag + "]";
			final int startTagIndex = BookmarkStore.savedText.indexOf(tagString);
			if (startTagIndex == -1) continue;
			returnIndex[0] = startTagIndex;

			int tag;
			while ((tag = AppState.nextTag(
				BookmarkStore.savedText, returnIndex)) != 0) {
				if (tag == baseTag) {
					final String val = AppState.nextValue(BookmarkStore.savedText,
						returnIndex);
					record = (StoryRecord)this.findEntry(Integer.parseInt(val), 1, null);
				} 
				else if (record != null) {
					if (tag == baseTag + 1) {
						final String val = AppState.nextValue(BookmarkStore.savedText,
							returnIndex);
						// Values are truncated to short.
						record.itemLimit = (short)Integer.parseInt(val);
					} 
					else if (tag == baseTag + 2) {
						final String val = AppState.nextValue(BookmarkStore.savedText,
							returnIndex);
						record.options = (short)Integer.parseInt(val);
					}
				}
				// A tag past base+2 belongs to the next record's block, so parsing of this block
				// stops.
				if (tag > baseTag + 2) break;
			}
		}
	}

	/**
	 * Save entries to disk
	 * @param forced Node2 to be updated. Everything will be updated though if this is null.
	 * @return always 0
	 */
	final int saveRecords (final Node2 forced) {
		synchronized (this) {
			try {
				// With no entry given, the whole store is deleted and rewritten. Each entry's
				// order is reassigned to its new record id.
				if (forced == null) {
					this.closeStore();
					RecordStore.deleteRecordStore(this.storeName);
				}
				this.openStore();
				final BufferAccessStream byteArrayStream = new BufferAccessStream(100);
				final DataOutputStream output = new DataOutputStream(byteArrayStream);

				int count;
				Node2 entry;
				if (forced == null) {
					count = this.size;
				} 
				else {
					count = 1;
				}
				for (int i = 0; i < count; i++) {
					if (forced == null) {
						entry = this.entries[i];
						if (entry.id != -3 || !entry.enabled) {
							this.entries[i].writeTo(output);
							final byte[] bytes = byteArrayStream.getBuffer();
							final int size = byteArrayStream.size();
							int recordId;

							synchronized (AppState.lock) {
								recordId = this.recordStore.addRecord(bytes, 0, size);
								this.entries[i].order = recordId;
							}
						}
					} 
					else if (forced.id != -3 || !forced.enabled) {
						// A single entry is rewritten in place at record id forced.order, and only
						// when its min is at most visibleCount() - 3.
						if (forced.min <= this.visibleCount() - 3) {
							forced.writeTo(output);
							final byte bytes[] = byteArrayStream.getBuffer();
							final int size = byteArrayStream.size();

							synchronized (AppState.lock) {
								this.recordStore.setRecord(forced.order, bytes, 0, size);
							}
						}
					}
					// The shared buffer is reset after each entry so records do not accumulate
					// earlier entries' bytes.
					byteArrayStream.reset();
				}

			} catch (final Exception ex) {
				AppState.logError("An error occurred when saving bookmarks", ex);
			}
		}

		return 0;
	}

	/**
	 * Save to BookmarkStore state to be restored later
	 */
	final synchronized void saveToText () {
		Node2 current;
		StoryRecord r;
		final com.freerange.client.StringBuffer buffer = new com.freerange.client.StringBuffer(128);
		int tagData = 2000;
		int savedCount = 0;
		int i;
		final int visibleCount = this.visibleCount();
		for (i = 0; i < visibleCount; i++) {
			current = this.getEntry(i);
			if (current.flags != 1) continue;
			r = (StoryRecord)current;
			// Records with itemLimit 0 and options 47 are not written.
			if (r.itemLimit == 0 && r.options == 47) continue;
			AppState.writeField(tagData++, r.id, buffer);
			AppState.writeField(tagData++, r.itemLimit, buffer);
			AppState.writeField(tagData++, r.options, buffer);
			// Saved record n (counting from 0) uses tags 2000 + n*100 to +2. For example, the
			// third saved record uses 2200, 2201 and 2202, which restoreFromText looks up.
			tagData = 2000 + ++savedCount * 100;
		}
		BookmarkStore.savedCount = savedCount;
		// savedText stays null when no record was written.
		BookmarkStore.savedText = buffer.length > 0 ? buffer.toString() : null;
		final String results = AppState.saveStore(BookmarkStore.savedCount, BookmarkStore.savedText);
		if (results != null) {
			this.host.postRequest(0, 53, 0, 0,
				results, null, null, false, 0);
		}
	}

	/**
	 * Copy entries from another store into this one
	 *
	 * @param fromStore store to copy the entries from
	 * @param type Which entries to copy: 0 = all, 1 = folders only
	 */
	final synchronized void copyEntries (final BookmarkStore fromStore, final int type) {
		for (int i = 0; i < fromStore.size; i++) {
			final Node2 current = fromStore.entries[i];
			if (type == 0 || type == 1 && current.flags == 0) {
				if (!current.enabled) {
					final Node2 newEntry = this.addEntry(current.flags,
						current.id, current.max, current.name, current.level,
						current.value, current.min);
					newEntry.checked = false;
				}
			}
		}
	}

	/**
	 * Counts Nodes in the array based on a given mark status
	 * @param status if false, counts all highlighted Nodes. If true, counts all not highlighted folders.
	 * @return the matching Node count
	 */
	final synchronized int countMarked (final boolean status) {
		int markedCount = 0;
		int i;
		for (i = 0; i < this.size; i++) {
			if (!status && this.entries[i].highlighted || 
				status && !this.entries[i].highlighted && ((Node2)this.entries[i]).flags == 0) {
				markedCount++;
			}
		}
		return markedCount;
	}

	/**
	 * Adds all highlighted Node indices to the provided array and clears their marks
	 * @param items Storage array for the all highlighted Node indices
	 */
	final synchronized void collectMarked (final int[] items) {
		int count = 0;
		for (int i = 0; i < this.size; i++) {
			if (this.entries[i].highlighted) {
				items[count] = i;
				count++;
				this.entries[i].highlighted = false;
			}
		}
	}

	/**
	 * Un-highlights all entries in this BookmarkStore's raw entries array
	 */
	final synchronized void clearMarks () {
		for (int i = 0; i < this.size; i++) {
			final Node2 current;
			this.entries[i].highlighted = (current = this.entries[i]).highlighted = false;
		}
	}

	/**
	 * Rebuild the filteredEntries array to contain only StoryRecords, sorted by name from the fourth entry on
	 */
	private synchronized void rebuildFilteredList () {
		int filteredCount = 0;
		int i, j;
		Node2 current;
		for (i = 0; i < this.size; i++) {
			if (((Node2)this.entries[i]).flags == 1) {
				filteredCount++;
			}
		}
		if (this.filteredEntries != null) {
			this.filteredEntries = null;
		}
		this.filteredEntries = new Node2[filteredCount];
		this.filteredSize = 0;

		for (i = 0; i < this.size; i++) {
			if (((Node2)this.entries[i]).flags == 1) {
				this.filteredEntries[this.filteredSize++] = this.entries[i];
			}
		}

		// Bubble sort that starts at position 3, so the first three filtered entries keep their
		// order. Names are compared by their first two characters only, ignoring case. A missing
		// first character counts as 0. A missing second character leaves the pair equal. Swaps
		// happen only when cmp > 0, so "Apple" and "Apricot" keep their relative order.
		if (this.filteredSize > 0) {
			i = this.filteredSize - 1;
			for (i = i; i >= 3; i--) {
				for (j = 3; j < i; j++) {
					char c2;
					String name = this.filteredEntries[j].name;
					String name2 = this.filteredEntries[j+1].name;
					int cmp = 0;
					char c1;
					if (name.length() > 0) { 
						c1 = name.charAt(0);
					} 
					else {
						c1 = 0;
					}
					if (name2.length() > 0) {
						c2 = name2.charAt(0);
					} 
					else {
						c2 = 0;
					}
					cmp = Character.toLowerCase(c1) - 
						Character.toLowerCase(c2);
					if (cmp == 0) {
						try { 
							cmp = Character.toLowerCase(name.charAt(1)) -
								Character.toLowerCase(name2.charAt(1));
						}
						catch (final IndexOutOfBoundsException ioobe) {}
					}
					if (cmp > 0) {
						current = this.filteredEntries[j];
						this.filteredEntries[j] = this.filteredEntries[j+1];
						this.filteredEntries[j+1] = current;
					}
				}
			}
		}
	}
}
