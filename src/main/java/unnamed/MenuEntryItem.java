/*
 * Renders and maintains the rows of a list view backed by one of six entry stores, picked by
 * itemType. measureItem turns one store index into markup (icons, expand arrow, indent, optional
 * count and link lines), lays it into HtmlFields stacked from y 0, and returns their total height.
 * handleEvent applies store changes: a recount (type 0), removal of a row and its following
 * siblings (1 and 3), collapsing a row (4 and 5) and a plain repaint (6). Both methods resolve the
 * store from itemType with the same switch, so the two must be changed together.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Lists one store as markup rows. Item type 1 uses the default store, 2 unread, 3 starred, 4
 * bookmarks, 5 history and 6 the keyword list; any other value falls back to the default store.
 */
public final class MenuEntryItem extends ListView
{
	/**
	 * options is not used; itemType fixes the store for the life of this view.
	 */
	public MenuEntryItem(int itemType, App owner, int options)
	{
		super(7);
		this.itemType = itemType;
		this.owner = owner;
	}

	protected final int measureItem(int index)
	{
		int indent = 0;
		int itemType = this.itemType;
		boolean isDefaultStore = false;
		Session feedManager = this.owner.session;
		BookmarkStore store;
		// Type 3 reads the session's historyList here, and any unknown type falls back to mainList
		// and counts as the default store, which later turns on the icon flag bits.
		switch(itemType)
		{
		case 1:
			store = feedManager.mainList;
			isDefaultStore = true;
			break;
		case 2:
			store = feedManager.unreadList;
			break;
		case 3:
			store = feedManager.historyList;
			break;
		case 4:
			store = this.owner.bookmarks;
			break;
		case 5:
			store = this.owner.history;
			break;
		case 6:
			store = feedManager.getKeywordList(false);
			break;
		default:
			store = feedManager.mainList;
			isDefaultStore = true;
		}

		// A missing entry yields a zero-height row and creates no field.
		Node2 entry = store.getEntry(index);
		if(entry == null)
		{
			return 0;
		}
		else
		{
			byte entryFlags = entry.flags;
			boolean filtered = store.filtered;
			boolean isLeaf = false;
			boolean highlighted = entry.highlighted;
			if(itemType == 5)
			{
				// a history entry is marked when any entry chained after it is highlighted
				for(Node2 next = entry.next; next != null; next = next.next)
				{
					if(next.highlighted)
					{
						highlighted = true;
						break;
					}
				}
			}

			com.freerange.client.StringBuffer markup = new com.freerange.client.StringBuffer(entry.name.length() + 64);
			// pendingShift is the running y offset inside this row: each field is placed at it and
			// then advances it by its height, so the value returned is the row's total height.
			this.pendingShift = 0;
			int count;
			// Any flags value other than 1 is a group row whose count is its number of children
			// and which gets an arrow frame (3 when isNextExpanded, else 4); flags 1 is a leaf
			// whose count is its own value.
			if(entryFlags != 1)
			{
				count = store.countChildren(index);
				if(highlighted)
				{
					if(itemType == 4 || itemType == 6)
					{
						markup.append("<img s=\"/g12.png\" o=\"5\"/>");
					}
					else if(itemType == 5)
					{
						markup.append("<img s=\"/g12.png\" o=\"4\"/>");
					}
				}

				markup.append("<color f=\"s\">");
				if(itemType == 1)
				{
					markup.append("<span b=\"s\" s=\"d\">");
				}

				if(itemType != 6)
				{
					if(!store.isNextExpanded(index))
					{
						markup.append("<img s=\"/g16.png\" o=\"4\"/>");
					}
					else
					{
						markup.append("<img s=\"/g16.png\" o=\"3\"/>");
					}
				}

				if(entry.level == 1 && itemType != 6)
				{
					markup.append(AppState.spacerMarkup);
				}
			}
			else
			{
				isLeaf = true;
				count = entry.value;
				if(itemType == 1)
				{
					// In the default store, enabled entries with ids -1 and -2 get fixed frames;
					// all others get a per-entry icon, or a fallback chosen by count and icon
					// style.
					if(entry.enabled && entry.id == -1)
					{
						markup.append("<img s=\"/g16.png\" o=\"6\"/>");
					}
					else if(entry.enabled && entry.id == -2)
					{
						markup.append("<img s=\"/g16.png\" o=\"0\"/>");
					}
					else
					{
						int iconIndex = 0;
						if(!entry.enabled && AppState.useIcons)
						{
							iconIndex = ((StoryRecord)entry).iconIndex;
							// The cache lookup reports through loaded[0] whether the sheet is
							// available, and only then is the frame markup written.
							AppState.iconCache.get(AppState.iconLabel, iconIndex / 50, 0, this.loaded, null);
						}

						if(!entry.enabled && this.loaded[0])
						{
							// icons come in sheets of 50 frames
							markup.append("<img s=\"f");
							// Example: iconIndex 123 gives sheet f2, frame 23.
							markup.appendInt(iconIndex / 50);
							markup.append("\" o=\"");
							markup.appendInt(iconIndex % 50);
							markup.append("\"/>");
							if(count == 0)
							{
								markup.append("<color f=\"g\">");
							}
						}
						else if(count == 0)
						{
							markup.append(AppState.emptyMarkup);
						}
						else if(AppState.iconStyle != 1)
						{
							markup.append(iconMarkup);
						}
						else
						{
							markup.append(altIconMarkup);
						}
					}
				}
				else if(highlighted)
				{
					if(itemType == 5)
					{
						markup.append("<img s=\"/g12.png\" o=\"4\"/>");
					}
					else
					{
						markup.append("<img s=\"/g12.png\" o=\"5\"/>");
					}
				}
			}

			int lineStyle = 2;
			// Style 1 is used only for type 3 rows whose entry id is 0.
			if(itemType == 3 && entry.id == 0)
			{
				lineStyle = 1;
			}

			markup.append(entry.name);
			HtmlField field = HtmlField.obtain(this);
			if(!AppState.showBullets)
			{
				field.flags |= 2;
			}

			if(itemType == 1)
			{
				field.flags |= 4096;
			}

			field.flags |= 16384;
			field.flags |= 16;
			if(AppState.useIcons && isDefaultStore)
			{
				field.flags |= 9728;
			}

			if(itemType == 2 || itemType == 5 || itemType == 3 || itemType == 4)
			{
				field.flags |= 65536;
			}

			// Type 3 and filtered stores get no indent; otherwise it is 4 per level, plus 17 for
			// leaves in types 2 and 5, e.g. a level-2 leaf in the unread list gets 8 + 17 = 25.
			if(itemType != 3 && !filtered)
			{
				indent = entry.level << 2;
				if(entryFlags == 1 && (itemType == 2 || itemType == 5))
				{
					indent += 17;
				}
			}

			HtmlField countField = null;
			// The count field is built only for default-store rows with a positive count; it sits
			// at the same y as the name line, is linked as its parentField and does not add to the
			// row height.
			if(count > 0 && itemType == 1)
			{
				countField = HtmlField.obtain(this);
				countField.flags |= 2146;
				com.freerange.client.StringBuffer countMarkup = new com.freerange.client.StringBuffer(16);
				if(!isLeaf)
				{
					countMarkup.append(AppState.spacerMarkup);
				}

				countMarkup.appendInt(count);
				countField.setContent((byte)1, countMarkup, 0, this.pendingShift, null);
			}

			field.itemId = entry.id;
			field.parentField = countField;
			// itemId and nameHash let handleEvent spot that the entry at this index has changed
			// and drop the stale row.
			field.nameHash = entry.name.hashCode();
			field.setContent((byte)lineStyle, markup, indent, this.pendingShift, null);
			this.pendingShift += field.height;
			// A type 3 entry with a link gets a second, greyed line indented 16 under the name,
			// and its height counts in the result.
			if(itemType == 3 && ((StoryRecord)entry).link != null)
			{
				com.freerange.client.StringBuffer linkMarkup = new com.freerange.client.StringBuffer(64);
				linkMarkup.append("<color f=\"g\">");
				linkMarkup.append(((StoryRecord)entry).link);
				HtmlField linkField = HtmlField.obtain(this);
				linkField.flags |= 2;
				linkField.setContent((byte)1, linkMarkup, 16, this.pendingShift, null);
				this.pendingShift += linkField.height;
			}

			return this.pendingShift;
		}
	}

	final void handleEvent(Node event)
	{
		Session feedManager = this.owner.session;
		int itemType = this.itemType;
		if(event.payload != null && event.payload instanceof ObjectList)
		{
			// a batched event is replayed once per contained entry
			ObjectList batch = (ObjectList)event.payload;
			// Cleared before recursing so the nested calls skip this branch; afterwards processing
			// goes on below with the last entry's id and value.
			event.payload = null;
			int size = batch.getSize();
			Object[] elements = batch.elements;

			for(int i = 0; i < size; ++i)
			{
				Node2 entry = (Node2)elements[i];
				event.id = entry.id;
				event.value = entry.flags;
				this.handleEvent(event);
			}
		}

		BookmarkStore store;
		int position;
		switch(itemType)
		{
		case 1:
			store = feedManager.mainList;
			break;
		case 2:
			store = feedManager.unreadList;
			break;
		case 3:
			store = feedManager.historyList;
			break;
		case 4:
			store = this.owner.bookmarks;
			break;
		case 5:
			store = this.owner.history;
			break;
		case 6:
			store = feedManager.getKeywordList(false);
			break;
		default:
			store = feedManager.mainList;
		}

		switch(event.type)
		{
		case 0:
			int focusIndex = this.getFocusIndex();
			int newCount = event.id;
			// event.id carries the new row count and event.value the mode: 0 drops per-row state,
			// 1 keeps it, 2 keeps it and also resets the selection.
			boolean keepState = event.value >= 1;
			boolean resetSelection = event.value == 2;
			boolean kept = false;
			boolean countChanged = newCount != this.getItemCount();
			// Except for type 5, existing fields are kept and only the count changes; otherwise
			// all rows are rebuilt and the stale-row scan below is skipped.
			if(itemType != 5 && this.items != null)
			{
				this.setItemCount(newCount);
				kept = true;
			}
			else
			{
				this.resetItems(true, newCount);
			}

			// Rows 1 and 2 of the default store follow whether the session's primary and secondary
			// indexes hold records; the secondary also needs hasFlag(0, 0) to be false.
			if(itemType == 1)
			{
				Node2 entry = store.getEntry(1);
				if(entry != null && this.owner.session.index.primaryIndex.size != 0)
				{
					this.collapseItem(1, true);
				}
				else
				{
					this.collapseItem(1, false);
				}

				entry = store.getEntry(2);
				RecordIndex recordIndex = this.owner.session.index.secondaryIndex;
				if(entry != null && recordIndex.size != 0 && !recordIndex.hasFlag(0, 0))
				{
					this.collapseItem(2, true);
				}
				else
				{
					this.collapseItem(2, false);
				}

				entry = feedManager.mainList.findEntry(-3, 2, null);
				if(entry != null)
				{
					boolean outdated = false;
					String version = ((MIDlet)this.owner.midlet).getAppProperty("MIDlet-Version");
					if(version != null)
					{
						// "x.y.z" is compared as the number xyz
						int installed = (version.charAt(0) - 48) * 100 + (version.charAt(2) - 48) * 10 + (version.charAt(4) - 48);
						// Assumes single-digit parts at offsets 0, 2 and 4, e.g. 1.2.3 gives 123,
						// so a latestVersion of 130 rewrites row 0 as a red notice and collapses
						// it with true.
						if(AppState.latestVersion > installed)
						{
							com.freerange.client.StringBuffer notice;
							(notice = new com.freerange.client.StringBuffer(64)).append("<color f=\"ff0000\">A newer version (v");
							notice.appendInt(AppState.latestVersion);
							notice.append(") is available!");
							entry.name = notice.toString();
							outdated = true;
						}
					}

					entry.checked = !outdated;
					this.collapseItem(0, outdated);
				}

				HtmlField[] items = this.items;
				short itemCount = this.itemCount;
				// Kept rows from index 2 whose field no longer matches the entry's id or name hash
				// are removed so they are measured again; the scan stops at the first index
				// without an entry.
				for(int i = 2; kept && i < itemCount; ++i)
				{
					HtmlField field = items[i];
					if(field != null)
					{
						Node2 child = store.getEntry(i);
						if(child == null)
						{
							break;
						}

						if(countChanged && !keepState)
						{
							this.collapseItem(i, !child.checked);
						}

						if(field.itemId != child.id || field.nameHash != child.name.hashCode())
						{
							this.removeItem(i);
						}
					}
				}
			}

			this.setFocus(focusIndex, this.getEnabled());
			// The unread list resets the selection whenever it has visible rows; otherwise a count
			// change without keepState uses mode 1.
			if(resetSelection || itemType == 2 && store.visibleCount() > 0)
			{
				store.updateSelection(-1, 0);
			}
			else if(countChanged && !keepState)
			{
				store.updateSelection(-1, 1);
			}

			if(this.getEnabled())
			{
				this.repaint();
				this.owner.refreshItem(this, false);
				// When the default store settles at exactly four rows, the owner's select command
				// is fired.
				if(itemType == 1 && newCount == 4)
				{
					this.owner.commandAction(AppState.selectCommand, null);
				}
			}
			break;
		case 1:
		case 3:
			// findIndex gives -1 when the entry is not in this store, and the event is ignored.
			if((position = store.findIndex(event.id, event.value)) == -1)
			{
				break;
			}

			// For rows 0 to 2 of the default store, the hidden test is recomputed and passed
			// negated to collapseItem, scrolling to the top when shown, before the row is removed
			// below.
			if(itemType == 1 && position >= 0 && position <= 2)
			{
				Node2 entry = store.getEntry(position);
				boolean hidden;
				if(position == 1)
				{
					hidden = entry == null || this.owner.session.index.primaryIndex.size == 0;
				}
				else if(position == 2)
				{
					RecordIndex recordIndex = this.owner.session.index.secondaryIndex;
					hidden = recordIndex.size == 0 || recordIndex.hasFlag(0, 0);
				}
				else
				{
					hidden = entry.checked;
				}

				this.collapseItem(position, !hidden);
				if(!hidden)
				{
					this.scrollY = 0;
				}
			}
			else if(event.type == 1)
			{
				// Type 1 events also remove each following sibling from nextSiblingIndex,
				// repainting for each one in view.
				for(int sibling = store.nextSiblingIndex(position); sibling != -1; sibling = store.nextSiblingIndex(sibling))
				{
					this.removeItem(sibling);
					if(this.isItemInView(sibling))
					{
						this.repaint();
					}
				}
			}

			// The owner is refreshed only when a field was actually removed, the list is enabled
			// and the row is in view.
			if(this.removeItem(position) && this.getEnabled() && this.isItemInView(position))
			{
				this.repaint();
				this.owner.refreshItem(this, false);
			}
			break;
		case 4:
		case 5:
			if((position = store.findIndex(event.id, event.value)) != -1)
			{
				// Type 5 passes true, type 4 false.
				this.collapseItem(position, event.type == 5);
			}
			break;
		case 6:
			if(this.getEnabled())
			{
				this.repaint();
				this.owner.refreshItem(this, false);
			}
		}

	}

	private int itemType;
	private App owner;
	/**
	 * One-slot out-parameter the icon cache fills in measureItem.
	 */
	private boolean[] loaded = new boolean[1];
	/**
	 * Leaf icon markup: iconMarkup normally, altIconMarkup when AppState.iconStyle is 1.
	 */
	static String altIconMarkup = "<img s=\"/f.png\"/>";
	static String iconMarkup = "<img s=\"/fn.png\"/>";
}
