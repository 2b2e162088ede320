/*
 * Keeps a sorted in-memory table of fixed-length byte records and stores it, together with two
 * side tables, in one shared RMS record store. Callers stage a record in buffer. binarySearch
 * places it using its type's row of layouts, and insertRecord or removeRecord shift the data array
 * to add or drop it. Flag bytes take part in sorting, so setFlag removes a record and inserts it
 * again. A type-0 or type-1 index owns a type-2 table kept by touchEntry and a type-3 table kept
 * by saveEntry, and both link back to a main record through its time field. save writes, and load
 * reads, four store records in order: header, main data, type-2 table, type-3 table.
 * applyOperations runs bulk flag changes, counts, removals and rebuilds chosen by bit masks, and
 * purge deletes whole stores.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Each instance has its own data, buffer and result arrays and synchronizes on itself. store,
 * storeName and opCount are static, so every instance loads from and saves to the same record
 * store.
 */
final class RecordIndex {
    /**
     * Selects the row of layouts that binarySearch uses and which field sorts in descending order.
     * Types 0 and 1 are main layouts; types 2 and 3 are the side tables.
     */
    private byte type;
    private byte flags;
    private Session owner;
    /**
     * Sorted records packed back to back. Only the first size bytes are valid; the rest is spare
     * room that insertRecord grows in 1024-byte steps.
     */
    private byte[] data;
    /**
     * Scratch space of exactly recordLength bytes. Callers fill it, then insertRecord copies it
     * into data at its sorted place.
     */
    private byte[] buffer;
    /**
     * Bytes in use. insertRecord and removeRecord change it one whole record at a time, so record
     * i starts at i * recordLength.
     */
    int size;
    int recordLength;
    /**
     * Type-2 table of 8-byte records: a timestamp in seconds, then the time field of a main record
     * whose flag B is set.
     */
    RecordIndex primaryIndex;
    /**
     * Type-3 table of 26-byte records: a deleted byte, timestamp, entry time, sequence, value,
     * kind byte, extra and groupId.
     */
    RecordIndex secondaryIndex;
    /**
     * For the side tables, tells save whether store records 3 and 4 must be written again.
     */
    private boolean dirty;
    private static RecordStore store;
    private static String storeName;
    /**
     * Counts save calls across all instances; it decides when save deletes the store first.
     */
    private static int opCount;
    private int base;
    /**
     * Byte offsets of each field inside a main record. binarySearch compares fields in byte order,
     * so the different offsets of types 0 and 1 also give them different sort orders.
     */
    int pageNumOffset;
    int checksumOffset;
    int sizeOffset;
    int timeOffset;
    int flagAOffset;
    int flagBOffset;
    int reserved1Offset;
    int reserved2Offset;
    int countOffset;
    /**
     * Reused output of binarySearch: found flag, then byte position.
     */
    private int[] result;
    // Field widths per index type used when comparing records: 0 = 1 byte, 1 = 2 bytes, 2 = 4 bytes
    private static int[][] layouts;

    static {
        // Every instance reads and writes the one record store of this name.
        RecordIndex.storeName = "index";
        // The widths in each row add up to that type's recordLength (25, 25, 8 and 26 bytes), and
        // each row lists the fields in byte order.
        RecordIndex.layouts =
                new int[][]{{0, 2, 2, 2, 0, 0, 0, 0, 2, 2}, {0, 2, 2, 0, 0, 0, 0, 2, 2, 2}, {2, 2},
                        {0, 2, 2, 2, 2, 0, 2, 2}};
    }

    /**
     * this.type starts at -1, so the switch runs for any type passed in. Types 0 and 1 also build
     * their two side tables, which build none of their own, so this nesting stops after one level.
     * data starts null and is allocated by load or by the first insertRecord.
     */
    RecordIndex(Session owner, byte type, byte flags) {
        this.type = -1;
        this.dirty = true;
        this.result = new int[2];
        this.owner = owner;
        if (type != this.type) {
            switch (type) {
                case 0: {
                    // Type 0 puts the page number right after the kind byte, so records sort by
                    // kind, then page number, then size descending. findEntry depends on this
                    // order.
                    this.recordLength = 25;
                    this.base = 0;
                    this.pageNumOffset = 1;
                    this.sizeOffset = 5;
                    this.timeOffset = 9;
                    this.flagAOffset = 13;
                    this.flagBOffset = 14;
                    this.reserved1Offset = 15;
                    this.reserved2Offset = 16;
                    this.countOffset = 17;
                    this.checksumOffset = 21;
                    this.primaryIndex = new RecordIndex(this.owner, (byte) 2, (byte) 0);
                    this.secondaryIndex = new RecordIndex(this.owner, (byte) 3, (byte) 0);
                    break;
                }
                case 1: {
                    // Type 1 puts the page number after the flag bytes, so records sort by kind,
                    // then size descending, then time.
                    this.recordLength = 25;
                    this.base = 0;
                    this.sizeOffset = 1;
                    this.timeOffset = 5;
                    this.flagAOffset = 9;
                    this.flagBOffset = 10;
                    this.reserved1Offset = 11;
                    this.reserved2Offset = 12;
                    this.pageNumOffset = 13;
                    this.countOffset = 17;
                    this.checksumOffset = 21;
                    this.primaryIndex = new RecordIndex(this.owner, (byte) 2, (byte) 0);
                    this.secondaryIndex = new RecordIndex(this.owner, (byte) 3, (byte) 0);
                    break;
                }
                case 2: {
                    // The side tables leave the offset fields at zero; their callers read them at
                    // fixed byte offsets.
                    this.recordLength = 8;
                    this.primaryIndex = null;
                    this.dirty = true;
                    break;
                }
                case 3: {
                    this.recordLength = 26;
                    this.secondaryIndex = null;
                    this.dirty = true;
                    break;
                }
                // Any other type leaves recordLength at 0, which gives an empty buffer.
                default: {
                    break;
                }
            }
            this.data = null;
            this.size = 0;
            this.buffer = new byte[this.recordLength];
        }
        this.type = type;
        this.flags = 0;
    }

    /**
     * Opens the shared store on first use and creates it if absent. On failure the exception is
     * dropped and store stays null; load and save then fail on it and log the error.
     */
    private static void openStore() {
        try {
            if (RecordIndex.store == null) {
                RecordIndex.store = RecordStore.openRecordStore(RecordIndex.storeName, true);
            }
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * store is cleared even when closing fails, so the next openStore gets a new handle instead of
     * the old one.
     */
    static void closeStore() {
        try {
            if (RecordIndex.store != null) {
                RecordIndex.store.closeRecordStore();
                RecordIndex.store = null;
            }
        } catch (Exception ex) {
            RecordIndex.store = null;
            return;
        }
    }

    /**
     * Stages a full main record in buffer, each int big-endian at this type's offset, and inserts
     * it in sorted order. Returns its byte position, or -1 when an identical record is already
     * present. The two reserved bytes are always written as zero.
     */
    final synchronized int writeEntry(final int kind, final int pageNum, final boolean flagA, final boolean flagB,
                                      final int entrySize, final int time, final int count, final int checksum) {
        final byte[] buffer = this.buffer;
        // Only the low byte of kind is kept.
        buffer[0] = (byte) kind;
        int pageNumPos = this.pageNumOffset;
        buffer[pageNumPos++] = (byte) (pageNum >> 24);
        buffer[pageNumPos++] = (byte) (pageNum >>> 16);
        buffer[pageNumPos++] = (byte) (pageNum >>> 8);
        buffer[pageNumPos] = (byte) pageNum;
        int sizePos = this.sizeOffset;
        buffer[sizePos++] = (byte) (entrySize >> 24);
        buffer[sizePos++] = (byte) (entrySize >>> 16);
        buffer[sizePos++] = (byte) (entrySize >>> 8);
        buffer[sizePos] = (byte) entrySize;
        int timePos = this.timeOffset;
        buffer[timePos++] = (byte) (time >> 24);
        buffer[timePos++] = (byte) (time >>> 16);
        buffer[timePos++] = (byte) (time >>> 8);
        buffer[timePos] = (byte) time;
        buffer[this.flagAOffset] = (byte) (flagA ? 1 : 0);
        buffer[this.flagBOffset] = (byte) (flagB ? 1 : 0);
        buffer[this.reserved1Offset] = 0;
        buffer[this.reserved2Offset] = 0;
        int countPos = this.countOffset;
        buffer[countPos++] = (byte) (count >> 24);
        buffer[countPos++] = (byte) (count >>> 16);
        buffer[countPos++] = (byte) (count >>> 8);
        buffer[countPos] = (byte) count;
        int checksumPos = this.checksumOffset;
        buffer[checksumPos++] = (byte) (checksum >> 24);
        buffer[checksumPos++] = (byte) (checksum >>> 16);
        buffer[checksumPos++] = (byte) (checksum >>> 8);
        buffer[checksumPos] = (byte) checksum;
        return this.insertRecord();
    }

    /**
     * Adds or removes the type-2 record for the main record at pos and toggles flag B to match.
     * Adding to a record already flagged does nothing, and so does removing from an unflagged one.
     * pos no longer points at the record afterwards, because setFlag moves it.
     */
    final synchronized void touchEntry(final boolean add, final int pos) {
        final boolean flagged = this.hasFlag(pos, this.flagBOffset);
        if (add && flagged) {
            return;
        }
        // time is read before setFlag moves the record, because it is the key of the type-2
        // record.
        final int time = this.readInt(pos, this.timeOffset, 2);
        if (add) {
            // setFlag with value 0 toggles; flag B was clear here, so it becomes 1.
            this.setFlag(pos, this.flagBOffset, 0);
            final int now = (int) (System.currentTimeMillis() / 1000L);
            final byte[] buffer = this.primaryIndex.buffer;
            buffer[0] = (byte) (now >> 24);
            buffer[1] = (byte) (now >>> 16);
            buffer[2] = (byte) (now >>> 8);
            buffer[3] = (byte) now;
            buffer[4] = (byte) (time >> 24);
            buffer[5] = (byte) (time >>> 16);
            buffer[6] = (byte) (time >>> 8);
            buffer[7] = (byte) time;
            this.primaryIndex.insertRecord();
            this.primaryIndex.dirty = true;
        } else if (flagged) {
            // Page number 0 turns off the range limit, so the whole type-2 table is scanned for
            // bytes 4 to 7 equal to time. Only the match at the highest position is removed.
            final int found = this.primaryIndex.findEntry(4, time, 2, 0, false);
            if (found > -1) {
                this.primaryIndex.removeRecord(found);
            }
            this.primaryIndex.dirty = true;
            // Flag B was set, so the toggle clears it, even when no type-2 record was found.
            this.setFlag(pos, this.flagBOffset, 0);
        }
    }

    /**
     * Adds or removes a type-3 record linked to the main record at pos by its time field. Reserved
     * byte 1 of the main record marks that it has type-3 records. Kind 33 is not added again once
     * that mark is set; other kinds always add one more record.
     */
    final synchronized void saveEntry(final boolean add, final int pos, int kind, final long value,
                                      final int extra, final int groupId, int sequence) {
        final boolean flagged = this.hasFlag(pos, this.reserved1Offset);
        final int time = this.readInt(pos, this.timeOffset, 2);
        if (add && flagged && kind == 33) {
            return;
        }
        if (add) {
            // Next sequence number above the highest one stored for this entry
            for (int i = this.secondaryIndex.size
                    - this.secondaryIndex.recordLength; i >= 0; i -= this.secondaryIndex.recordLength) {
                final int entryTime = this.secondaryIndex.readInt(i, 5, 2);
                final int entrySequence = this.secondaryIndex.readInt(i, 9, 2);
                if (time == entryTime && entrySequence > sequence) {
                    sequence = entrySequence;
                }
            }
            // Example: the caller passes 0 and the stored records for this time have sequences 1
            // and 3. The loop raises the value to 3 and the increment gives 4, so each new record
            // for a time gets a higher sequence than any stored one.
            sequence++;
            // Value 1 sets the byte instead of toggling it, so repeated adds leave the mark at 1.
            // The main record moves, so pos is not used after this.
            this.setFlag(pos, this.reserved1Offset, 1);
            final int now = (int) (System.currentTimeMillis() / 1000L);
            final byte[] buffer = this.secondaryIndex.buffer;
            // Byte 0 is the deleted mark, 0 for a live record. The later fields sit at the fixed
            // offsets 1, 5, 9, 13, 17, 18 and 22 that the scans in this class read.
            buffer[0] = 0;
            buffer[1] = (byte) (now >> 24);
            buffer[2] = (byte) (now >>> 16);
            buffer[3] = (byte) (now >>> 8);
            buffer[4] = (byte) now;
            buffer[5] = (byte) (time >> 24);
            buffer[6] = (byte) (time >>> 16);
            buffer[7] = (byte) (time >>> 8);
            buffer[8] = (byte) time;
            buffer[9] = (byte) (sequence >> 24);
            buffer[10] = (byte) (sequence >>> 16);
            buffer[11] = (byte) (sequence >>> 8);
            buffer[12] = (byte) sequence;
            // Only the low 32 bits of the long value are stored.
            buffer[13] = (byte) (value >>> 24);
            buffer[14] = (byte) (value >>> 16);
            buffer[15] = (byte) (value >>> 8);
            buffer[16] = (byte) value;
            buffer[17] = (byte) kind;
            buffer[18] = (byte) (extra >> 24);
            buffer[19] = (byte) (extra >>> 16);
            buffer[20] = (byte) (extra >>> 8);
            buffer[21] = (byte) extra;
            buffer[22] = (byte) (groupId >> 24);
            buffer[23] = (byte) (groupId >>> 16);
            buffer[24] = (byte) (groupId >>> 8);
            buffer[25] = (byte) groupId;
            this.secondaryIndex.insertRecord();
            this.secondaryIndex.dirty = true;
        } else if (flagged) {
            // One backward pass collects four things: the number of live records for this time,
            // the first live one with the given sequence, and the live and deleted counts for
            // groupId across all times.
            int matching = 0;
            int j = this.secondaryIndex.size
                    - this.secondaryIndex.recordLength;
            int target = -1;
            int activeInGroup = 0;
            int deletedInGroup = 0;
            while (j >= 0) {
                final int entryTime = this.secondaryIndex.readInt(j, 5, 2);
                final int entryGroup = this.secondaryIndex.readInt(j, 22, 2);
                if (time == entryTime && !this.secondaryIndex.hasFlag(j, 0)) {
                    ++matching;
                    if (target == -1
                            && sequence == this.secondaryIndex.readInt(j, 9, 2)) {
                        target = j;
                    }
                }
                if (groupId == entryGroup) {
                    if (!this.secondaryIndex.hasFlag(j, 0)) {
                        ++activeInGroup;
                    } else {
                        ++deletedInGroup;
                    }
                }
                j -= this.secondaryIndex.recordLength;
            }
            // When no live record has this time and sequence, nothing changes.
            if (target != -1) {
                // Other live records share the group, so the target is only marked deleted and
                // stays in the table, which also moves it.
                if (activeInGroup > 1) {
                    this.secondaryIndex.setFlag(target, 0, 1);
                } else {
                    // The target is the last live record of its group, so every record of the
                    // group, deleted ones included, is removed. Walking down from the end keeps
                    // the lower positions valid, because removeRecord only shifts later records
                    // left.
                    for (int k = this.secondaryIndex.size
                            - this.secondaryIndex.recordLength; k >= 0; k -= this.secondaryIndex.recordLength) {
                        if (groupId == this.secondaryIndex.readInt(k, 22, 2)) {
                            this.secondaryIndex.removeRecord(k);
                        }
                    }
                    // The channel saver receives the number of group records just removed, live
                    // plus deleted.
                    this.owner.channelSaver.deleteStore(-2L, groupId, activeInGroup + deletedInGroup);
                }
                this.secondaryIndex.dirty = true;
                // When the target was the only live record for this time, reserved byte 1 of the
                // main record is toggled. It was set, so it becomes clear.
                if (matching == 1) {
                    this.setFlag(pos, this.reserved1Offset, 0);
                }
            }
        }
    }

    /**
     * Builds a probe main record and returns the byte position where it sits or would be inserted,
     * without inserting it; callers use the result as a range boundary. Time, flag B, reserved
     * bytes, count and checksum are zero. This makes the probe sort before records that share its
     * leading fields and have non-negative values in those later ascending fields.
     */
    final synchronized int writeHeader(final boolean kindFlag, final int pageNum, final boolean flagA,
                                       final boolean flagB, final int entrySize) {
        final byte[] buffer = this.buffer;
        int kindByte = 0;
        if (kindFlag) {
            kindByte = 1;
        }
        buffer[0] = (byte) kindByte;
        int pageNumPos = this.pageNumOffset;
        buffer[pageNumPos++] = (byte) (pageNum >> 24);
        buffer[pageNumPos++] = (byte) (pageNum >>> 16);
        buffer[pageNumPos++] = (byte) (pageNum >>> 8);
        buffer[pageNumPos] = (byte) pageNum;
        int sizePos = this.sizeOffset;
        buffer[sizePos++] = (byte) (entrySize >> 24);
        buffer[sizePos++] = (byte) (entrySize >>> 16);
        buffer[sizePos++] = (byte) (entrySize >>> 8);
        buffer[sizePos] = (byte) entrySize;
        int timePos = this.timeOffset;
        buffer[timePos++] = 0;
        buffer[timePos++] = 0;
        buffer[timePos++] = 0;
        buffer[timePos] = 0;
        buffer[this.flagAOffset] = (byte) (flagA ? 1 : 0);
        buffer[this.flagBOffset] = 0;
        buffer[this.reserved1Offset] = 0;
        buffer[this.reserved2Offset] = 0;
        int countPos = this.countOffset;
        buffer[countPos++] = 0;
        buffer[countPos++] = 0;
        buffer[countPos++] = 0;
        buffer[countPos] = 0;
        int checksumPos = this.checksumOffset;
        buffer[checksumPos++] = 0;
        buffer[checksumPos++] = 0;
        buffer[checksumPos++] = 0;
        buffer[checksumPos] = 0;
        this.binarySearch(buffer, this.result);
        return this.result[1];
    }

    /**
     * Scans backward for a record whose 4-byte field at offset equals value, and returns the
     * highest matching byte position or -1. A page number other than 0, -1 and -2 limits the scan
     * to the records between two probes: one for pageNum and one for pageNum + 1, each with kind 0
     * and the largest size. In the type-0 layout the probes bracket that page's kind-0 records,
     * because kind, page and descending size are the leading sort fields.
     */
    final synchronized int findEntry(final int offset, final int value, final int width, final int pageNum,
                                     final boolean flag) {
        int end = this.size - this.recordLength;
        int start = 0;
        if (pageNum != 0 && pageNum != -1 && pageNum != -2) {
            // Example: kind-0 records for pages 6, 7, 7 and 8 sit at 0, 25, 50 and 75. For page 7,
            // start is 25 and the probe for page 8 lands at 75, so end is 50 and only positions 50
            // and 25 are compared.
            start = this.writeHeader(false, pageNum, true, false, Integer.MAX_VALUE);
            end = this.writeHeader(false, pageNum + 1, true, false, Integer.MAX_VALUE) - this.recordLength;
        }
        for (int i = end; i >= start; i -= this.recordLength) {
            if (this.readInt(i, offset, 2) == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Picks the main record with the smallest size among those whose page number is not in
     * excluded and whose flag B and reserved byte 1 are both clear; on a tie the earliest one
     * wins. A record of size 0 sets bestSize back to 0, so the next eligible record replaces it.
     */
    final synchronized boolean findLeastUsed(final int limit, final int[] out, final int[] excluded) {
        int best = 0;
        int bestSize = 0;
        int excludedCount = 0;
        if (excluded != null) {
            excludedCount = excluded.length;
        }
        for (int i = 0; i < this.size; i += this.recordLength) {
            final int entrySize = this.readInt(i, this.sizeOffset, 2);
            boolean excludedEntry = false;
            if (excludedCount != 0) {
                excludedEntry = false;
                final int pageNum = this.readInt(i, this.pageNumOffset, 2);
                for (int j = 0; j < excludedCount; ++j) {
                    if (excluded[j] == pageNum) {
                        excludedEntry = true;
                        break;
                    }
                }
            }
            if (!excludedEntry && (bestSize == 0 || entrySize < bestSize) && !this.hasFlag(i, this.flagBOffset)
                    && !this.hasFlag(i, this.reserved1Offset)) {
                best = i;
                bestSize = entrySize;
            }
        }
        // Example: eligible sizes 300, 120 and 500. With limit 200, 120 is chosen and processed;
        // with limit 100 nothing is touched and false is returned.
        if (bestSize != 0 && bestSize < limit) {
            out[0] = this.readInt(best, this.pageNumOffset, 2);
            // 272 is 0x100 | 0x10: a removal pass over the whole kind-0 range, limited to records
            // with the same page number and checksum as best. out[1] receives how many were
            // processed.
            out[1] = this.applyOperations(272, 0, 0, best);
            if (out[1] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the gap left by the record at pos. Once size has shrunk, size - pos is exactly the
     * byte count of the records that came after it. Bytes past size are left as they were.
     */
    private synchronized void removeRecord(final int pos) {
        this.size -= this.recordLength;
        // Example: records at 0, 25 and 50 (size 75), removing pos 25. size becomes 50 and the 25
        // bytes at 50 move down to 25.
        System.arraycopy(this.data, pos + this.recordLength, this.data, pos,
                this.size - pos);
    }

    /**
     * Rewrites one byte of the record at pos and returns the record's new byte position. The byte
     * may be a sort field, so the record is removed and inserted again. If the changed record then
     * equals an existing one, insertRecord returns -1 and the record stays removed.
     */
    final synchronized int setFlag(final int pos, final int offset, final int value) {
        System.arraycopy(this.data, pos, this.buffer, 0, this.recordLength);
        // Value 0 means toggle: the byte is clamped to 0 or 1 and flipped. So 0 becomes 1, any
        // positive byte becomes 0, and a negative byte becomes 1.
        if (value == 0) {
            byte current = this.buffer[offset];
            if (current < 0) {
                current = 0;
            } else if (current > 1) {
                current = 1;
            }
            this.buffer[offset] = (byte) (current ^ 0x1);
        } else {
            // Any other value is stored as given. Setting 1 on a byte that is already 1 only puts
            // the record back where it was.
            this.buffer[offset] = (byte) value;
        }
        this.removeRecord(pos);
        this.dirty = true;
        return this.insertRecord();
    }

    /**
     * Holds AppState.lock throughout, so no load or save on this lock runs between closing and
     * deleting the store. For each visible bookmark entry with flags 1 and an id other than -1, it
     * deletes the stores named by the id, 'p' and each version from 1 to version. For example, id
     * 42 with version 3 gives 42p1, 42p2 and 42p3. Failures such as missing stores are ignored.
     */
    static void purge(final BookmarkStore bookmarkStore, final ArticleStore articleStore) {
        synchronized (AppState.lock) {
            closeStore();
            for (int visibleCount = bookmarkStore.visibleCount(), i = 0; i < visibleCount; ++i) {
                final Node2 entry = bookmarkStore.getEntry(i);
                if (entry.flags == 1 && entry.id != -1L) {
                    final int version = ((StoryRecord) entry).version;
                    final long id = entry.id;
                    // Closed first, because RecordStore.deleteRecordStore throws while the store
                    // is still open.
                    articleStore.closeStore();
                    for (int j = 1; j <= version; ++j) {
                        // The shared name buffer is reset by clearing its length instead of making
                        // a new one.
                        articleStore.nameBuffer.length = 0;
                        articleStore.nameBuffer.appendLong(id);
                        articleStore.nameBuffer.append('p');
                        articleStore.nameBuffer.appendInt(j);
                        try {
                            RecordStore.deleteRecordStore(articleStore.nameBuffer.toString());
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            // Evicts everything from the three caches. The article and image stores are closed
            // only when eviction returns true.
            if (AppState.articleStore != null
                    && AppState.articleStore.evictEntries(0L, 0,
                    true, null)) {
                AppState.articleStore.closeStore();
            }
            if (AppState.imageCache != null
                    && AppState.imageCache.evictEntries(0L, 0,
                    true, null)) {
                AppState.imageCache.closeStore();
            }
            if (AppState.iconCache != null) {
                AppState.iconCache.evictEntries(0L, 0, true, null);
            }
            try {
                // Deletes the index store last; the closeStore call at the start lets this delete
                // go through.
                RecordStore.deleteRecordStore(RecordIndex.storeName);
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * True when the byte at pos + offset lies within size and is positive. Bytes past size and
     * negative bytes count as clear.
     */
    final synchronized boolean hasFlag(final int pos, final int offset) {
        final int index = offset + pos;
        return index < this.size && this.data[index] > 0;
    }

    /**
     * Width 0 reads one signed byte; any other width reads four bytes big-endian, which is what
     * callers ask for with 2. Returns 0 when the first byte is past size; only that byte is
     * checked.
     */
    final synchronized int readInt(final int pos, final int offset, final int width) {
        final int index = offset + pos;
        if (index >= this.size) {
            return 0;
        }
        if (width == 0) {
            return this.data[index];
        }
        return ((this.data[index] & 0xFF) << 24) | ((this.data[index + 1] & 0xFF) << 16)
                | ((this.data[index + 2] & 0xFF) << 8) | (this.data[index + 3] & 0xFF);
    }

    /**
     * Inserts buffer at its sorted place unless an identical record already exists. Returns its
     * byte position, or -1 for a duplicate, which leaves data unchanged.
     */
    private final int insertRecord() {
        int pos = -1;
        this.binarySearch(this.buffer, this.result);
        if (this.result[0] == 0) {
            pos = this.result[1];
            // Grows when one more record would fill the array; using >= keeps at least one spare
            // byte. Example: 40 records of 25 bytes fill 1000 of 1024 bytes, and since 1000 + 25
            // >= 1024 the array grows to 2048 before the 41st. An empty table gets a new 1024-byte
            // array.
            if (this.data == null || this.size + this.recordLength >= this.data.length) {
                int capacity = 1024;
                if (this.size > 0) {
                    capacity = this.data.length + 1024;
                }
                final byte[] grown = new byte[capacity];
                if (this.data != null) {
                    System.arraycopy(this.data, 0, grown, 0, this.data.length);
                }
                this.data = grown;
            }
            // Shifts the records from pos onward one record to the right to open a slot.
            if (this.size > 0) {
                System.arraycopy(this.data, pos, this.data, pos + this.recordLength,
                        this.size - pos);
            }
            System.arraycopy(this.buffer, 0, this.data, pos, this.buffer.length);
            this.size += this.recordLength;
        }
        return pos;
    }

    // Looks up key; out[0] is 1 when a matching record exists, out[1] its byte position or the insertion point
    private void binarySearch(final byte[] key, final int[] out) {
        // Binary search over record indices. Fields are compared in layout order and the first
        // unequal field decides the result. 4-byte fields are compared as signed ints, so a set
        // top bit sorts as negative.
        int cmp = 0;
        int low = 0;
        int high = this.size / this.recordLength - 1;
        final int[] layout = RecordIndex.layouts[this.type];
        final int fieldCount = layout.length;
        final byte[] data = this.data;
        final int keyLength = key.length;
        final byte type = this.type;
        final int sizeOffset = this.sizeOffset;
        int step = 0;
        while (low <= high) {
            // mid is a record index; multiplying by recordLength gives its byte position.
            final int mid = low + high >> 1;
            int dataPos = mid * this.recordLength;
            int keyPos = 0;
            for (int j = 0; j < fieldCount; ++j) {
                final int fieldType = layout[j];
                int dataValue = data[dataPos] & 0xFF;
                int keyValue = key[keyPos] & 0xFF;
                switch (fieldType) {
                    case 0:
                        step = 1;
                        break;
                    case 1:
                        dataValue = dataValue << 8 | data[dataPos + 1] & 0xFF;
                        keyValue = keyValue << 8 | key[keyPos + 1] & 0xFF;
                        step = 2;
                        break;
                    case 2:
                        dataValue = dataValue << 24 | (data[dataPos + 1] & 0xFF) << 16
                                | (data[dataPos + 2] & 0xFF) << 8 | data[dataPos + 3] & 0xFF;
                        keyValue = keyValue << 24 | (key[keyPos + 1] & 0xFF) << 16
                                | (key[keyPos + 2] & 0xFF) << 8 | key[keyPos + 3] & 0xFF;
                        step = 4;
                        break;
                    default:
                        break;
                }
                // The size or time field sorts in descending order, all others ascending
                if (dataValue < keyValue) {
                    // For the descending field the comparison is reversed: a smaller stored value
                    // means the key belongs earlier.
                    if ((type <= 1 && keyPos == sizeOffset)
                            || (type == 2 && keyPos == 0) || (type == 3 && keyPos == 1)) {
                        cmp = 1;
                    } else {
                        cmp = -1;
                    }
                    break;
                }
                if (dataValue > keyValue) {
                    if ((type <= 1 && keyPos == sizeOffset)
                            || (type == 2 && keyPos == 0) || (type == 3 && keyPos == 1)) {
                        cmp = -1;
                    } else {
                        cmp = 1;
                    }
                    break;
                }
                // Reaching the last field with every field equal is a full match.
                if (keyPos == keyLength - step) {
                    cmp = 0;
                    break;
                }
                keyPos += step;
                dataPos += step;
            }
            // cmp < 0 means the stored record sorts before the key, so the search goes on to the
            // right.
            if (cmp < 0) {
                low = mid + 1;
            } else {
                if (cmp <= 0) {
                    out[0] = 1;
                    out[1] = mid * this.recordLength;
                    return;
                }
                high = mid - 1;
            }
        }
        out[0] = 0;
        // Example: first-field values 10, 20 and 30 in ascending order, key 25. mid 1 moves low to
        // 2, mid 2 moves high to 1, and the insertion point is 2 * recordLength.
        out[1] = low * this.recordLength;
    }

    /**
     * Fills this index from the shared store unless reset is set or the store is empty, and
     * returns true only when data came from the store. Otherwise it sets up an empty index with
     * room for capacity records, or at least 1024 bytes when capacity is -1, plus new side tables.
     */
    final synchronized boolean load(final int capacity, final boolean reset) {
        boolean loaded = false;
        try {
            boolean exists;
            synchronized (AppState.lock) {
                openStore();
                final int numRecords = RecordIndex.store.getNumRecords();
                exists = !reset && numRecords > 0;
                if (exists) {
                    // Record 1 is the header written by save: byte 1 is the type, byte 2 the
                    // flags, byte 3 the record length. Byte 0 is not checked.
                    final byte[] header = new byte[RecordIndex.store
                            .getRecordSize(1)];
                    RecordIndex.store.getRecord(1, header, 0);
                    this.type = header[1];
                    this.flags = header[2];
                    this.recordLength = header[3];
                    this.size = RecordIndex.store.getRecordSize(2);
                    // The array is sized to exactly the stored bytes, so the first insert grows it
                    // by 1024.
                    if (this.size == 0) {
                        this.data = new byte[1024];
                    } else {
                        this.data = new byte[this.size];
                    }
                    RecordIndex.store.getRecord(2, this.data, 0);
                    // Records 3 and 4 fill the type-2 and type-3 tables. An empty record leaves
                    // their data null, to be allocated below, and dirty stays true.
                    this.primaryIndex = new RecordIndex(this.owner, (byte) 2, (byte) 0);
                    this.primaryIndex.size = RecordIndex.store.getRecordSize(3);
                    if (this.primaryIndex.size > 0) {
                        this.primaryIndex.data = new byte[this.primaryIndex.size];
                        RecordIndex.store.getRecord(3, this.primaryIndex.data, 0);
                        this.primaryIndex.dirty = false;
                    }
                    this.secondaryIndex = new RecordIndex(this.owner, (byte) 3, (byte) 0);
                    this.secondaryIndex.size = RecordIndex.store.getRecordSize(4);
                    if (this.secondaryIndex.size > 0) {
                        this.secondaryIndex.data = new byte[this.secondaryIndex.size];
                        RecordIndex.store.getRecord(4, this.secondaryIndex.data, 0);
                        this.secondaryIndex.dirty = false;
                    }
                    loaded = true;
                }
            }
            if (!exists) {
                if (capacity == -1) {
                    if (this.data == null || this.data.length < 1024) {
                        this.data = new byte[1024];
                    }
                } else if (this.size < this.recordLength * capacity) {
                    this.data = new byte[this.recordLength * capacity];
                }
                this.primaryIndex = new RecordIndex(this.owner, (byte) 2, (byte) 0);
                this.secondaryIndex = new RecordIndex(this.owner, (byte) 3, (byte) 0);
                this.size = 0;
            }
            // Room for four records: 32 bytes for type 2 and 104 for type 3.
            if (this.primaryIndex.data == null) {
                this.primaryIndex.data = new byte[this.primaryIndex.recordLength << 2];
            }
            if (this.secondaryIndex.data == null) {
                this.secondaryIndex.data = new byte[this.secondaryIndex.recordLength << 2];
            }
        } catch (InvalidRecordIDException ex) {
        } catch (Exception e) {
            AppState.logError("An error occurred when loading an index", e);
        }
        return loaded;
    }

    /**
     * Writes the header and the three tables to records 1 to 4 of the shared store.
     */
    final synchronized void save() {
        // Every 64th save recreates the record store from scratch
        if (RecordIndex.opCount++ % 64 == 0) {
            synchronized (AppState.lock) {
                try {
                    // The store must be closed before it can be deleted. The delete runs on the
                    // first save (opCount 0) and then on saves 65, 129 and so on; errors are
                    // ignored.
                    closeStore();
                    RecordStore.deleteRecordStore(RecordIndex.storeName);
                } catch (Exception ex) {
                }
            }
        }
        try {
            openStore();
            final RecordStore store = RecordIndex.store;
            final byte[] header = new byte[4];
            // Header byte 0 is 1; load reads only bytes 1 to 3.
            header[0] = 1;
            header[1] = this.type;
            header[2] = this.flags;
            header[3] = (byte) this.recordLength;
            // An empty or newly created store gets the four records through addRecord. That
            // numbers them 1 to 4 in the order added, matching the IDs that load reads.
            if (store.getNumRecords() == 0) {
                synchronized (AppState.lock) {
                    store.addRecord(header, 0, header.length);
                    store.addRecord(this.data, 0, this.size);
                    store.addRecord(this.primaryIndex.data, 0, this.primaryIndex.size);
                    store.addRecord(this.secondaryIndex.data, 0, this.secondaryIndex.size);
                }
                this.primaryIndex.dirty = (this.secondaryIndex.dirty = false);
            } else {
                synchronized (AppState.lock) {
                    // For an existing store the header and main data are always written again; the
                    // side tables only when dirty.
                    store.setRecord(1, header, 0, header.length);
                    store.setRecord(2, this.data, 0, this.size);
                    if (this.primaryIndex.dirty) {
                        store.setRecord(3, this.primaryIndex.data, 0, this.primaryIndex.size);
                        this.primaryIndex.dirty = false;
                    }
                    if (this.secondaryIndex.dirty) {
                        store.setRecord(4, this.secondaryIndex.data, 0, this.secondaryIndex.size);
                        this.secondaryIndex.dirty = false;
                    }
                }
            }
        } catch (Exception e) {
            AppState.logError("An error occurred when saving an index", e);
        }
    }

    // Applies the operations selected by the bits of ops to the records in [from, to)
    final synchronized int applyOperations(final int ops, int from, int to, final int pos) {
        // Bits used: 0x1 clears flag A; 0x2 sets flag A; 0x4, 0x8 and 0x10 select removal mode,
        // where 0x8 skips flag-A records and 0x10 keeps only records matching pos's page and
        // checksum. 0x20 removes kind-1-and-above records matching pos, 0x40 rebuilds, 0x100
        // covers the whole table, 0x400 counts flag-A records, 0x800 counts matching kind-2
        // records, and 0x1000 limits work to flag-B records. Returns the number of records handled
        // or counted.
        int result = 0;
        int count = 0;
        RecordIndex rebuilt = null;
        final boolean flagBOnly = (ops & 0x1000) > 0;
        // 0x4 with 0x100 and without 0x1000 wipes everything: purge deletes the stores, then
        // load(-1, false) reloads this index.
        if ((ops & 0x4) > 0 && (ops & 0x100) > 0 && !flagBOnly) {
            purge(this.owner.mainList, this.owner.channelSaver);
            this.load(-1, false);
            result = 1;
        } else {
            final int recordLength = this.recordLength;
            // A new type-0 index sized for every current record; reset makes load skip the stored
            // data.
            if ((ops & 0x40) > 0) {
                (rebuilt = new RecordIndex(this.owner, (byte) 0, (byte) 0))
                        .load(this.size / recordLength, true);
            }
            if ((ops & 0x40) > 0 || (ops & 0x100) > 0) {
                from = 0;
                to = this.size / recordLength;
            }
            final boolean removeMode = (ops & 0x4) > 0 || (ops & 0x8) > 0 || (ops & 0x10) > 0;
            boolean flushed = false;
            // A removal pass over the whole table stops at the kind-1 boundary, so only kind-0
            // records are processed.
            if (removeMode && (ops & 0x100) > 0 && !flagBOnly) {
                to = this.writeHeader(true, 0, false, false, 0) / recordLength;
            }
            // Matching by 0x20 or counting by 0x800 starts at that boundary and covers the records
            // of kind 1 and above.
            if ((ops & 0x20) > 0 || (ops & 0x800) > 0) {
                from = this.writeHeader(true, 0, false, false, 0) / recordLength;
            }
            int pageNum = 0;
            int checksum = 0;
            if ((ops & 0x10) > 0 || (ops & 0x20) > 0 || (ops & 0x800) > 0) {
                pageNum = this.readInt(pos, this.pageNumOffset, 2);
                checksum = this.readInt(pos, this.checksumOffset, 2);
            }
            // Walks down from the highest record, so removeRecord, which shifts only later
            // records, leaves positions still to be visited intact.
            for (int i = to - 1; i >= from; --i) {
                int entryPos = i * recordLength;
                if ((ops & 0x1) <= 0 && (ops & 0x2) <= 0) {
                    if (removeMode) {
                        if ((ops & 0x8) > 0 && this.hasFlag(entryPos, this.flagAOffset)) {
                            continue;
                        }
                        if (flagBOnly && !this.hasFlag(entryPos, this.flagBOffset)) {
                            continue;
                        }
                        // A record with reserved byte 1 set is processed only when the range holds
                        // a single record.
                        if (to - from > 1 && this.hasFlag(entryPos, this.reserved1Offset)) {
                            continue;
                        }
                        if ((ops & 0x10) > 0) {
                            final int entryPageNum = this.readInt(entryPos, this.pageNumOffset, 2);
                            final int entryChecksum = this.readInt(entryPos, this.checksumOffset, 2);
                            if (pageNum != entryPageNum || checksum != entryChecksum) {
                                continue;
                            }
                        }
                        final int time = this.readInt(entryPos, this.timeOffset, 2);
                        // Its live type-3 records are removed one by one through saveEntry's
                        // remove path, passing each record's group and sequence.
                        if (this.hasFlag(entryPos, this.reserved1Offset)) {
                            for (int j = this.secondaryIndex.size
                                    - this.secondaryIndex.recordLength; j >= 0; j -= this.secondaryIndex.recordLength
                                    ) {
                                if (time == this.secondaryIndex.readInt(j, 5, 2)
                                        && !this.secondaryIndex.hasFlag(j, 0)) {
                                    this.saveEntry(false, entryPos, 0, 0L, 0, this.secondaryIndex
                                            .readInt(j,
                                                    22, 2), this.secondaryIndex
                                            .readInt(j, 9,
                                                            2));
                                }
                            }
                        }
                        final boolean flagged = this.hasFlag(entryPos, this.flagBOffset);
                        // Flag B set: under 0x1000, touchEntry drops its type-2 record and clears
                        // the flag. Otherwise kind becomes 1 and entryPos follows the record to
                        // its new place.
                        if (flagged) {
                            if (flagBOnly) {
                                this.touchEntry(false, entryPos);
                            } else {
                                entryPos = this.setFlag(entryPos, 0, 1);
                            }
                        }
                        // Unflagged records, and under 0x1000 records already of kind 1, are set
                        // to kind 2. Then 2304 (0x900) counts the kind-2 records sharing this page
                        // and checksum. The channel saver receives that count, and if it returns
                        // non-zero, 288 (0x120) removes every matching record from the kind-1
                        // boundary on.
                        if (!flagged || (flagBOnly && this.readInt(entryPos, 0, 0) == 1)) {
                            final int entryTime = this.readInt(entryPos, this.timeOffset, 2);
                            final int moved = this.setFlag(entryPos, 0, 2);
                            final int references = this.applyOperations(2304, 0, 0, moved);
                            pageNum = this.readInt(moved, this.pageNumOffset, 2);
                            final boolean removed = this.owner.channelSaver.deleteStore(pageNum,
                                    this.readInt(moved, this.checksumOffset, 2), references) != 0;
                            if (removed) {
                                this.applyOperations(288, 0, 0, moved);
                            }
                            // Evicts article entries for this record's time. Any success makes the
                            // store close once, after the loop.
                            if (AppState.articleStore.evictEntries(entryTime, 0, false,
                                    null)) {
                                flushed = true;
                            }
                        }
                        ++count;
                    } else {
                        // The rebuild copies kind-0 records in full, but keeps only kind, count
                        // and checksum for other kinds; reserved bytes come out as zero.
                        if ((ops & 0x40) > 0) {
                            final int kind = this.readInt(entryPos, 0, 0);
                            final int entryCount = this.readInt(entryPos, this.countOffset, 2);
                            final int entryChecksum = this.readInt(entryPos, this.checksumOffset, 2);
                            if (kind == 0) {
                                rebuilt.writeEntry(kind, this.readInt(entryPos, this.pageNumOffset, 2), this
                                        .hasFlag(entryPos, this.flagAOffset), this
                                        .hasFlag(entryPos, this.flagBOffset), this
                                        .readInt(entryPos, this.sizeOffset, 2), this
                                        .readInt(entryPos, this.timeOffset, 2), entryCount, entryChecksum);
                            } else {
                                rebuilt.writeEntry(kind, 0, false, false, 0, 0, entryCount, entryChecksum);
                            }
                        } else if ((ops & 0x400) > 0) {
                            if (this.hasFlag(entryPos, this.flagAOffset)) {
                                ++count;
                            }
                        } else if ((ops & 0x800) <= 0 && (ops & 0x20) <= 0) {
                            // Without 0x40, 0x400, 0x800 or 0x20, a non-removal pass leaves the
                            // record alone.
                            continue;
                        } else if (pageNum == this.readInt(entryPos, this.pageNumOffset, 2)
                                && checksum == this.readInt(entryPos, this.checksumOffset, 2)) {
                            if ((ops & 0x800) > 0) {
                                if (this.readInt(entryPos, 0, 0) != 2) {
                                    continue;
                                }
                                ++count;
                            } else {
                                this.removeRecord(entryPos);
                            }
                        }
                    }
                } else {
                    // 0x1 clears flag A on records that have it, and 0x2 sets it on records that
                    // lack it; with both bits, setting wins. Each change is a setFlag toggle and
                    // is counted.
                    final boolean setMode = (ops & 0x2) != 0x0;
                    if (flagBOnly && !this.hasFlag(entryPos, this.flagBOffset)) {
                        continue;
                    }
                    final boolean flaggedA = this.hasFlag(entryPos, this.flagAOffset);
                    if (!flaggedA && !setMode) {
                        continue;
                    }
                    if (flaggedA && setMode) {
                        continue;
                    }
                    this.setFlag(entryPos, this.flagAOffset, 0);
                    ++count;
                }
            }
            // Only data and size are taken over; this index keeps its own side tables.
            if (rebuilt != null) {
                // The rebuilt records replace this index's own.
                this.data = rebuilt.data;
                this.size = rebuilt.size;
                this.dirty = true;
            }
            if (flushed) {
                AppState.articleStore.closeStore();
            }
            result = count;
        }
        return result;
    }
}
