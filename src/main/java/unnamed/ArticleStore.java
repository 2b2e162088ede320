/*
 * Presents the articles held in a RecordIndex as one numbered list, and moves article bodies in
 * and out of MIDP record stores. refresh() picks the range of index records for the current mode.
 * When date grouping is on, it also builds the heading table in recordIndexes and indexValues.
 * size(), toRecordNumber() and toIndex() then map list positions to record byte offsets and back,
 * counting the headings in between. fillArticle() reads index fields and the body record those
 * fields name, and addArticle() writes a body record and its index entry. Store access caches one
 * open store in recordStore, storeId and storeVersion.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class ArticleStore {
    /**
     * List mode. With isIndexed set, -1 and -2 read through the primary and secondary index. 0
     * covers the whole index file, and any other value names a section whose bounds refresh()
     * takes from writeHeader(mode) and writeHeader(mode + 1).
     */
    int mode = 1;

    boolean isIndexed;

    /**
     * First and one-past-last record numbers of the current view, in units of
     * recordFile.recordLength, as set by refresh().
     */
    private int firstIndex;

    private int endIndex;

    RecordIndex recordFile;

    private byte[] recordBuffer;

    private Utf8InputStream recordInput;

    private DataInputStream recordReader;

    private byte[] textBuffer;

    /**
     * Number of date headings built by the last loading refresh(); size() adds it to the article
     * count.
     */
    private int indexCount;

    /**
     * List positions of the headings in ascending order, each counting the articles and headings
     * before it. It is allocated elsewhere, and refresh() builds no headings while it is null.
     */
    int[] recordIndexes;

    /**
     * Date value of the first article under each heading, parallel to recordIndexes and used as
     * the heading title; it needs at least as many slots as recordIndexes.
     */
    int[] indexValues;

    /**
     * Heading number found by the last toRecordNumber() call, or -1 when that position held an
     * article.
     */
    private int foundIndex = -1;

    /**
     * Scratch buffer whose contents are overwritten by store-name building in openStore() and
     * deleteStore() and by date titles in fillArticle().
     */
    com.freerange.client.StringBuffer nameBuffer = new com.freerange.client.StringBuffer(16);

    /**
     * The single store kept open between calls; openStore() replaces it when another id or version
     * is asked for.
     */
    private RecordStore recordStore;

    private long storeId;

    private int storeVersion;

    ArticleStore() {
    }

    /**
     * Reloads the view at once, so the new mode's range and heading table take effect before the
     * next lookup.
     */
    final void configure(final int mode, final boolean indexed) {
        this.mode = mode;
        this.isIndexed = indexed;

        refresh(true);
    }

    /**
     * True when the position shows a date heading rather than an article; relies on
     * toRecordNumber() leaving foundIndex set.
     */
    final boolean isHeading(final int index) {
        synchronized (recordFile) {
            toRecordNumber(index);
            return foundIndex != -1;
        }
    }

    /**
     * Returns a byte offset into recordFile for a list position. A heading gives 0 and sets
     * foundIndex, and the indexed modes return whatever findEntry() gives.
     */
    final int toRecordNumber(int index) {
        synchronized (recordFile) {
            foundIndex = -1;
            int recordNum;

            if (isIndexed && mode == -1) {
                /*
                 * Convert index to sorted record offset.
                 */
                int i = index * recordFile.primaryIndex.recordLength;
                // In the primary index the key sits at field offset 4 of each entry, and it is
                // passed to findEntry() with timeOffset to get the article record.
                recordNum = recordFile.primaryIndex.readInt(i, 4, 2);
                return recordFile.findEntry(recordFile.timeOffset, recordNum,
                       2, 0, false);
            } else if (isIndexed && mode == -2) {
                /*
                 * Convert index to sorted record offset.
                 */
                int i = index * recordFile.secondaryIndex.recordLength;
                // The secondary index keeps the key at field offset 5 instead.
                recordNum = recordFile.secondaryIndex.readInt(i, 5, 2);
                return recordFile.findEntry(recordFile.timeOffset, recordNum,
                       2, 0, false);
            } else {
                final boolean isReversed = AppState.reverseOrder;
                /*
                 * If the order is reversed, adjust and convert requested
                 * index into a regular index.
                 */
                if (isReversed) {
                    // A reversed list is mapped onto the forward one; with size() 5, position 0
                    // becomes 4.
                    index = size() - 1 - index;
                }

                /*
                 * Scan index to see if this record number matches an
                 * existing entry, otherwise count its offset from the
                 * beginning of the index.
                 */
                int offset = 0;
                final int[] indexes = recordIndexes;
                final int indexCount = this.indexCount;
                final int lastIndex = size() - 1;

                // Forward, a heading sits at recordIndexes[i]; reversed, each heading moves to the
                // last slot of its group, just before the next heading or at the list end. With
                // {0, 3} and size() 5 the forward list is H0 a0 a1 H1 a2 and the reversed one is
                // H1 a2 H0 a1 a0. Reversed position 1 becomes forward 3, and only check 2 lies
                // below it, so the record is 3 - 1 = 2 (a2). Checks ascend, so the scan stops at
                // the first one above.
                for (int i = 0; i < indexCount; ++i) {
                    final int check;

                    if (!isReversed) {
                        check = indexes[i];
                    } else if (i != indexCount - 1) {
                        check = indexes[i + 1] - 1;
                    } else {
                        check = lastIndex;
                    }

                    if (check == index) {
                        foundIndex = i;
                        break;
                    } else if (check < index) {
                        ++offset;
                    } else if (check > index) {
                        break;
                    }
                }

                /*
                 * Not found, return record offset.
                 */
                if (foundIndex == -1) {
                    // Each heading below the position shifts it by one. Forward with {0, 3},
                    // position 4 passes two headings and lands on record firstIndex + 2.
                    return (index - offset + firstIndex)
                            * recordFile.recordLength;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Inverse of toRecordNumber() for the unindexed modes. recordNum here is a record number in
     * units of recordLength, not a byte offset. Indexed modes always yield 0.
     */
    final int toIndex(final int recordNum) {
        synchronized (recordFile) {
            if (isIndexed == true) {
                return 0;
            }

            /*
             * Map a record number back to an article index, skipping the
             * entries of the date index.
             */
            final int[] indexes = recordIndexes;
            int index = recordNum - firstIndex;

            for (int i = 0; i < indexCount; ++i) {

                final int check = indexes[i];

                // Each heading at or before the running position pushes the article one slot
                // further. With {0, 3}, record firstIndex + 2 starts at 2, passes heading 0 to
                // reach 3, then heading 3 to reach 4.
                if (check <= index) {
                    ++index;
                } else if (check > index) {
                    break;
                }
            }

            /*
             * Reverse index.
             */
            if (AppState.reverseOrder) {
                index = size() - 1 - index;
            }

            return index;
        }
    }

    /**
     * Reads the timeOffset field of the article at a position, the same field the indexed modes
     * match keys against; an empty list gives 0.
     */
    final int getArticleNumber(final int index) {
        synchronized (recordFile) {
            if (size() > 0) {
                final int recordNum = toRecordNumber(index);

                return recordFile.readInt(recordNum, recordFile.timeOffset, 2);
            } else {
                return 0;
            }
        }
    }

    /*
     * Each bit of flags selects a field to fill; 0x200 fills all of them,
     * 0x400 takes i as a record number and 0x800 reads from the secondary
     * index.
     */
    final boolean fillArticle(final int i,
                              final PackedText article,
                              final short flags) {
        synchronized (recordFile) {
            // 0x200 stands for every field, so each test below also passes when isFull is set.
            final boolean isFull = (flags & 0x200) > 0;
            int recordNum;

            if ((flags & 0x400) == 0) {
                recordNum = toRecordNumber(i);
                // A -1 offset leaves the article untouched and reports failure.
                if (recordNum == -1) {
                    return false;
                }

                // A heading gets only a title, its date formatted from indexValues, and no index
                // fields are read.
                if (foundIndex != -1
                        && ((flags & 0x80) > 0 || isFull)) {
                    final com.freerange.client.StringBuffer sb = nameBuffer;
                    sb.length = 0;
                    AppState.formatDate(sb, indexValues[foundIndex], false);
                    article.title = sb.toString();

                    return true;
                }
            } else {
                recordNum = i;
            }

            int limit;

            // 0x800 marks the secondary index by setting limit to -2. That value also reaches
            // article.feedId and later selects secondary fields 18 and 22 for the record id and
            // store version.
            if ((flags & 0x800) == 0) {
                // The pageNumOffset field of the index record holds the id of the record store
                // that keeps the body, which is also reported as the article's feedId.
                limit =
                        recordFile.readInt(recordNum, recordFile.pageNumOffset,
                                           2);
            } else {
                limit = -2;
            }

            if ((flags & 0x1) > 0 || isFull) {
                article.feedId = limit;
            }

            if ((flags & 0x2) > 0 || isFull) {
                article.articleId =
                        recordFile.readInt(recordNum, recordFile.timeOffset, 2);
            }

            if ((flags & 0x4) > 0 || isFull) {
                article.hasHeader =
                        recordFile.hasFlag(recordNum, recordFile.flagBOffset);
            }

            if ((flags & 0x8) > 0 || isFull) {
                article.dirty =
                        recordFile.hasFlag(recordNum,
                                           recordFile.reserved1Offset);
            }

            if ((flags & 0x10) > 0 || isFull) {
                article.unread =
                        recordFile.hasFlag(recordNum, recordFile.flagAOffset);
            }

            if ((flags & 0x20) > 0 || isFull) {
                article.kind = (byte) recordFile.readInt(recordNum,
                                                         recordFile.reserved2Offset,
                                                         0);
            }

            if ((flags & 0x40) > 0 || isFull) {
                // sizeOffset holds the article date; refresh() groups headings by the same field.
                article.date =
                        recordFile.readInt(recordNum, recordFile.sizeOffset,
                                           2);
            }

            // The body record is laid out as addArticle() writes it: title, link and author, each
            // as an unsigned short length plus bytes, then the compressed flag, then a short
            // length plus the data bytes.
            if ((flags
                    & (0x80 | 0x100)) > 0
                    || isFull) {
                /*
                 * Get the record length and read the record bytes.
                 */
                int external = 0;
                int recordId;

                if (limit != -2) {
                    // countOffset gives the record id inside the store, and checksumOffset gives
                    // the store version that openStore() combines with limit into the store name.
                    recordId =
                            recordFile.readInt(recordNum,
                                               recordFile.countOffset, 2);
                    external =
                            recordFile.readInt(recordNum,
                                               recordFile.checksumOffset, 2);
                } else {
                    final RecordIndex index = recordFile.secondaryIndex;

                    recordId = index.readInt(recordNum, 18, 2);
                    external = index.readInt(recordNum, 22, 2);
                }

                try {
                    final int numBytes = external;

                    // Opens read-only, without version rollover, so the store named by the index
                    // is the one read.
                    openStore(limit, numBytes, false);

                    /*
                     * Read the raw record.
                     */
                    int length;

                    synchronized (AppState.lock) {
                        // Size lookup, buffer growth and getRecord() run under AppState.lock, the
                        // same lock that guards addRecord() in addArticle().
                        length = recordStore.getRecordSize(recordId);

                        /*
                         * Reuse current buffer if it is large enough.
                         */
                        if (recordBuffer == null
                                || length > recordBuffer.length) {
                            // The buffer only grows; a larger record replaces it, and recordInput
                            // is pointed at the new array below.
                            recordBuffer = new byte[length];
                        }

                        if (recordInput == null) {
                            recordInput =
                                    new Utf8InputStream(recordBuffer);
                            recordReader =
                                    new DataInputStream(recordInput);
                        } else {
                            // load() rebinds the existing stream to the current buffer and record
                            // length. reset() on the DataInputStream passes through to it, so
                            // reading starts at the first string.
                            recordInput.load(recordBuffer, length);
                            recordReader.reset();
                        }

                        recordStore.getRecord(recordId, recordBuffer, 0);
                    }

                    /*
                     * Read strings.
                     */
                    length = recordReader.readUnsignedShort();

                    if (textBuffer == null || length > textBuffer.length) {
                        textBuffer = new byte[length];
                    }

                    // Title bytes are always consumed, even when only the link is wanted, because
                    // the link follows them.
                    recordReader.read(textBuffer, 0, length);

                    final com.freerange.client.StringBuffer sb = new com.freerange.client.StringBuffer(256);

                    if ((flags & 0x80) > 0 || isFull) {
                        article.title = Utf8InputStream.decodeUtf8(textBuffer,
                                0, length, sb).toString();
                    }

                    if ((flags & 0x100) > 0 || isFull) {
                        length = recordReader.readUnsignedShort();

                        if (textBuffer == null || length > textBuffer.length) {
                            textBuffer = new byte[length];
                        }

                        recordReader.read(textBuffer, 0, length);

                        article.link = Utf8InputStream.decodeUtf8(textBuffer,
                                0, length, sb).toString();

                        if (isFull) {
                            length = recordReader.readUnsignedShort();

                            if (textBuffer == null
                                    || length > textBuffer.length) {
                                textBuffer = new byte[length];
                            }

                            recordReader.read(textBuffer, 0, length);

                            article.author = Utf8InputStream.decodeUtf8(
                                    textBuffer, 0, length, sb).toString();

                            article.compressed =
                                    recordReader.readBoolean();

                            // The data length was written as a short and is read back unsigned.
                            if ((length = recordReader.readUnsignedShort())
                                    > textBuffer.length) {
                                textBuffer = new byte[length];
                            }

                            recordReader.read(textBuffer, 0, length);

                            article.setData(textBuffer, length, false);
                        }

                    }

                    // Buffers over 1024 bytes are dropped after each read so one large article
                    // does not keep memory held; the next read allocates again.
                    if (recordBuffer != null && recordBuffer.length > 1024) {
                        recordBuffer = null;
                    }

                    if (textBuffer != null && textBuffer.length > 1024) {
                        textBuffer = null;
                    }
                } catch (final Exception e) {
                    // Any failure, including a missing store or record, is logged and reported as
                    // false; fields filled before it keep their new values.
                    AppState.logError("Error loading an article record", e);

                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Serializes an article body, stores it as a new record and writes its index entry. indexNum
     * and counts are handed to findLeastUsed(), and pageNum[0] is both the store version to start
     * from and, on return, the one used. Returns the body size in bytes once serialization
     * succeeds, whether or not storing then succeeds. Returns 0 when it fails earlier or when no
     * room can be made.
     */
    final int addArticle(final BufferAccessStream rawWriter,
                         final DataOutputStream dataWriter,
                         final PackedText article,
                         final int[] indexNum,
                         final int[] pageNum,
                         final int[] counts,
                         final boolean isStealing,
                         final int stealNum,
                         final long toMessageNum,
                         final int toIndexNum) {

        synchronized (recordFile) {
            int numBytes = 0;
            int step = 0;
            final RecordIndex index = recordFile.secondaryIndex;

            /*
             * Write article data to the stream.
             */
            try {
                // step records how far the write got, for the error log.
                step = 1;

                // The bytes are taken from rawWriter below, so dataWriter must write into it;
                // resetting first drops the previous article.
                rawWriter.reset();

                step = 2;

                String string = article.title;

                // A null string is written as AppState.emptyString, so fillArticle() always finds
                // all three length-prefixed strings.
                dataWriter.writeUTF(string != null ? string : AppState.emptyString);

                step = 3;

                string = article.link;
                dataWriter.writeUTF(string != null ? string : AppState.emptyString);

                string = article.author;
                dataWriter.writeUTF(string != null ? string : AppState.emptyString);

                step = 4;

                dataWriter.writeBoolean(article.compressed);

                dataWriter.writeShort(article.dataLength);

                if (article.dataLength > 0) {
                    dataWriter.write(article.data, 0, article.dataLength);
                }

                step = 5;

                // Only the first size() bytes of this buffer are stored.
                final byte[] buffer = rawWriter.getBuffer();
                numBytes = rawWriter.size();

                int recordNum = 0;

                int attempts = 3;
                final int date = article.date;
                indexNum[0] = 0;

                step = 6;

                /*
                 * Make room when the primary or secondary index is over
                 * its limit.
                 */
                if (!isStealing
                        && recordFile.size / recordFile.recordLength
                                > AppState.primaryLimit) {

                    // A new article over the primary limit first evicts through findLeastUsed()
                    // with no date bound; if that fails, nothing is stored and 0 is returned.
                    if (!recordFile.findLeastUsed(Integer.MAX_VALUE, indexNum,
                            counts)) {
                        return 0;
                    }
                } else if (isStealing && index.size / index.recordLength >=
                        AppState.secondaryLimit) {
                    // When stealing into a full secondary index, the last entry from the end
                    // without flag 0 is picked. The article record keyed by its field 5 is then
                    // passed to saveEntry() with its fields 22 and 9.
                    int recordNum2 = index.size -
                            index.recordLength;

                    while (recordNum2 >= 0
                            && index.hasFlag(recordNum2, 0)) {
                        recordNum2 -= index.recordLength;
                    }

                    final int indexNum2 = recordFile.findEntry(recordFile.timeOffset,
                            index.readInt(recordNum2, 5, 2), 2, 0, false);

                    if (indexNum2 > -1) {
                        recordFile.saveEntry(false, indexNum2, 0, 0, 0,
                                index.readInt(recordNum2, 22, 2),
                                index.readInt(recordNum2, 9, 2));
                    }
                }

                step = 7;

                // In read-write mode openStore() moves to the next version when the current store
                // already holds 15 records, and pageNum[0] follows it.
                pageNum[0] = openStore(article.feedId, pageNum[0], true);

                /*
                 * Add to RecordStore, making room for article if necessary.
                 */
                while (attempts > 0) {
                    // Only RecordStoreFullException is retried; any other failure leaves through
                    // the outer catch.
                    try {
                        synchronized (AppState.lock) {
                            recordNum = recordStore.addRecord(buffer, 0, numBytes);
                            // -1 marks success and ends the loop.
                            attempts = -1;
                        }
                    } catch (final RecordStoreFullException e) {
                        // A full store costs one of three attempts. Each retry asks
                        // findLeastUsed() to free space bounded by the article date, then reopens
                        // the store at pageNum[0] without rollover.
                        --attempts;
                    }

                    if (attempts > 0) {
                        if (!recordFile.findLeastUsed(date, indexNum,
                                                      counts)) {
                            break;
                        }

                        openStore(article.feedId, pageNum[0], false);
                    }
                }

                if (attempts == -1) {
                    step = 11;

                    // A new article gets a fresh index entry pointing at its record id and store
                    // version; a stolen one updates the entry at toIndexNum instead.
                    if (!isStealing) {
                        // A negative date is recorded as 0.
                        recordFile.writeEntry(0, article.feedId,
                                              article.unread, false,
                                              date > 0 ? date : 0,
                                              article.articleId, recordNum, pageNum[0]);
                    } else {
                        recordFile.saveEntry(true, toIndexNum, stealNum,
                                toMessageNum, recordNum, pageNum[0], 0);
                    }
                }
            } catch (final Exception e) {
                // The log names the last step reached, e.g. 7 for a failure after the room check
                // and before the record is added.
                AppState.logError(new StringBuffer().append(
                        "Error adding to articles (").append(step)
                        .append(")").toString(),
                        e);
            }

            return numBytes;
        }
    }

    /**
     * Articles in the view plus the date headings shown between them.
     */
    final int size() {
        synchronized (recordFile) {
            return (endIndex - firstIndex) + indexCount;
        }
    }

    final void refresh(final boolean isLoadRequest) {
        synchronized (recordFile) {
            // Headings are rebuilt only on a load request; otherwise the count from the last build
            // is kept while the range is recomputed.
            if (isLoadRequest) {
                indexCount = 0;
            }

            if (isIndexed == true && mode == -1) {
                firstIndex = 0;
                endIndex = recordFile.primaryIndex.size
                        / recordFile.primaryIndex.recordLength;
            } else if (isIndexed == true && mode == -2) {
                final RecordIndex index = recordFile.secondaryIndex;

                firstIndex = 0;
                endIndex = index.size / index.recordLength;

                // Trailing secondary entries with flag 0 set are left out of the view.
                while (endIndex != 0
                        && index.hasFlag((endIndex - 1)
                                * index.recordLength, 0)) {
                    --endIndex;
                }

            } else if (mode == 0) {
                firstIndex = 0;
                endIndex = recordFile.size / recordFile.recordLength;
            } else {
                // The results are divided by recordLength, so they are taken as byte offsets; mode
                // and mode + 1 bound this section.
                firstIndex = recordFile.writeHeader(false, mode, true, false, Integer.MAX_VALUE)
                        / recordFile.recordLength;

                endIndex = recordFile.writeHeader(false, mode
                        + 1, true, false, Integer.MAX_VALUE)
                        / recordFile.recordLength;

                /*
                 * Create an article-date index.
                 */
                if (isLoadRequest && AppState.groupByDate
                        && recordIndexes != null) {

                    // Dates are grouped by day: each is shifted by tzOffset minutes converted to
                    // seconds, then divided by 86400. A heading is added whenever the day differs
                    // from the previous article's, at the article's position plus the headings
                    // already placed. With days 5, 5, 6 from firstIndex on, headings land at 0 and
                    // 3, giving H0 a0 a1 H1 a2.
                    int checkValue = -1;
                    final int minSecs = 60 * 60 * 24;
                    // Time zone shift in seconds.
                    final int offset = (AppState.tzOffset) * 60;

                    // Record index.
                    int i = firstIndex;

                    int recordNum = i * recordFile.recordLength;

                    final int maxVals =
                            recordIndexes.length;

                    final int[] checks = recordIndexes;
                    final int[] pos = indexValues;

                    for (final int end = endIndex; i < end; ++i) {

                        final int value =
                                recordFile.readInt(recordNum,
                                                   recordFile.sizeOffset, 2);

                        final int check = (value + offset) / minSecs;

                        if (checkValue == -1 || checkValue != check) {
                            checks[indexCount] = i - firstIndex + indexCount;
                            pos[indexCount] = value;
                            ++indexCount;

                            checkValue = check;

                            // Building stops once the arrays are full; later articles then fall
                            // under the last heading.
                            if (indexCount >= maxVals) {
                                break;
                            }
                        }

                        recordNum += recordFile.recordLength;
                    }
                }
            }
        }
    }

    /**
     * Opens the store named id, 'p', version, reusing the open one when both match, and returns
     * the version opened. In read-write mode a store already holding 15 or more records is closed
     * and the next version tried, so version 2 holding 15 records opens and returns 3. Any failure
     * returns the requested version.
     */
    private int openStore(final long id, int version,
                          final boolean isReadWrite) {
        try {
            int numRecords = 0;
            if (recordStore != null) {
                numRecords = recordStore.getNumRecords();
            }

            /*
             * Check to see if store is already open.
             */
            if (recordStore != null
                    && (storeId != id || storeVersion != version)) {
                // closeStore() zeroes storeId, which makes the check below open the requested
                // store.
                closeStore();
            }

            /*
             * Open the store for this id and version.
             */
            if (storeId != id) {
                final com.freerange.client.StringBuffer buffer = nameBuffer;
                buffer.length = 0;
                buffer.appendLong(id);
                buffer.append('p');
                buffer.appendInt(version);
                recordStore =
                        RecordStore.openRecordStore(buffer.toString(), true);
                numRecords = recordStore.getNumRecords();

                storeId = id;
                storeVersion = version;
            }

            /*
             * Move on to the next store once this one holds 15 records.
             */
            if (isReadWrite && recordStore != null &&
                    numRecords >= 15) {

                closeStore();

                return openStore(id, version + 1, isReadWrite);
            } else {
                return version;
            }
        } catch (final Exception e) {
            return version;
        }
    }

    /**
     * Closing failures are ignored; the finally block always clears the cached store so the next
     * openStore() reopens it by name.
     */
    final void closeStore() {
        try {
            if (recordFile != null) {
                recordStore.closeRecordStore();
            }
        } catch (final Exception ignore) {
            // Ignore and continue.
        } finally {
            recordStore = null;
            storeId = 0;
            storeVersion = 0;
        }
    }

    /**
     * Deletes store id/version when it holds no more than limit records, returning the size in
     * bytes read before deletion; otherwise, or on any failure, returns 0 and the store stays. The
     * store is closed first because MIDP refuses to delete an open record store.
     */
    final int deleteStore(final long id, final int version,
                          final int limit) {
        openStore(id, version, false);

        try {
            if (limit < recordStore.getNumRecords()) {
                return 0;
            } else {
                final int storeSize = recordStore.getSize();
                closeStore();

                final com.freerange.client.StringBuffer buffer = nameBuffer;
                buffer.length = 0;
                buffer.appendLong(id);
                buffer.append('p');
                buffer.appendInt(version);
                RecordStore.deleteRecordStore(buffer.toString());

                return storeSize;
            }
        } catch (final Exception ignore) {
            return 0;
        }
    }

}
