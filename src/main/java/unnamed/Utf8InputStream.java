/*
 * Wraps a byte array as a reusable input stream and decodes ranges of UTF-8 bytes into the client
 * StringBuffer type, handling one- to three-byte sequences.
 */
package unnamed;

import java.io.ByteArrayInputStream;

final class Utf8InputStream extends ByteArrayInputStream {

    Utf8InputStream(final byte[] data) {
        super(data);
    }

    /**
     * Swaps in a new backing array with len readable bytes and resets position and mark, so one
     * instance can be reused without allocating another.
     */
    final void load(final byte[] data, final int len) {
        buf = data;
        count = len;
        pos = 0;
        mark = 0;
    }

    /**
     * Decodes UTF-8 bytes from offset up to the given end index, reusing result when it is not null.
     * Decoding stops at the first byte that cannot start a one- to three-byte sequence.
     */
    static final com.freerange.client.StringBuffer decodeUtf8(final byte[] bytes, final int offset,
            final int length, final com.freerange.client.StringBuffer result) {
        final com.freerange.client.StringBuffer sb = (result == null)
            ? new com.freerange.client.StringBuffer(length) : result;
        // A supplied buffer is emptied first, so it ends up holding only this range's text; a new
        // buffer gets length as its capacity.
        if (result != null) { sb.length = 0; }

        int pos = offset;
        // length is an exclusive end index, not a count measured from offset.
        while (pos < length) {
            final int c = bytes[pos] & 0xFF;
            final int nibble = c >> 4;
            switch (nibble) {
                case 12: case 13:
                    pos += 2;
                    // A sequence that would run past the end appends nothing, and because pos is
                    // now past length, the loop ends.
                    if (pos <= length) {
                        final int c2 = bytes[pos - 1];
                        // A malformed continuation byte drops the whole pair, and decoding resumes
                        // after it.
                        if ((c2 & 0xC0) == 0x80) {
                            // For example, bytes C3 A9 give ((0x03) << 6) | 0x29 = 0xE9.
                            final int ch = ((c & 0x1F) << 6) | (c2 & 0x3F);
                            sb.append((char) ch);
                        }
                    }
                    break;
                case 14:
                    pos += 3;
                    if (pos <= length) {
                        final int c2 = bytes[pos - 2];
                        final int c3 = bytes[pos - 1];
                        if ((c2 & 0xC0) == 0x80 && (c3 & 0xC0) == 0x80) {
                            final int ch = ((c & 0x0F) << 12) |
                                              ((c2 & 0x3F) << 6) |
                                              (c3 & 0x3F);
                            sb.append((char) ch);
                        }
                    }
                    break;
                // Bytes below 0x80 map directly to a char.
                case 0: case 1: case 2: case 3:
                case 4: case 5: case 6: case 7:
                    pos++;
                    sb.append((char) c);
                    break;
                default:
                    return sb;
            }
        }
        return sb;
    }
}
