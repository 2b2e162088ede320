/*
 * Decompresses a GZIP stream and hands out each decompressed byte as one char in the range 0 to
 * 255. The constructor checks and skips the GZIP header. inflate() reads a block header when
 * needed, and decodeBlock() decodes literals and back-references into a circular window, copying
 * each byte to outChars when a destination is set. Decoding pauses once outEnd is reached and
 * resumes on the next call from the saved block state, trees and any half-done copy. readBits()
 * and decodeSymbol() share bitBuffer and bitCount, so header fields and Huffman codes are read
 * from one LSB-first bit position.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reader for GZIP compressed input.
 */
final class GzipReader extends Reader {
    /**
     * One-char destination for read(), so it can use the same path as the array read.
     */
    private char[] singleChar = new char[1];
    private InputStream input;

    private byte[] inputBuffer;
    /**
     * inputPos and inputLen mark the unread part of inputBuffer; readByte() refills it when they
     * meet.
     */
    private int inputPos;
    private int inputLen;

    /**
     * The byte currently being split into bits, and how many of its low bits are already used, 0
     * to 7.
     */
    private int bitBuffer;
    private int bitCount;

    /**
     * Counts every byte taken from the input.
     */
    private int byteCount;

    /**
     * Holds the last windowSize decoded bytes, written circularly; windowPos counts every byte
     * ever written and is reduced modulo windowSize on each access.
     */
    byte[] window;
    int windowPos;

    /**
     * Where decoded chars go: outChars from outOffset up to outEnd, or only the window when
     * outChars is null.
     */
    private char[] outChars;
    private int outOffset;
    private int outEnd;

    /**
     * Extra-bit counts for length symbols 257 to 287, indexed by symbol minus 257. Entries from 29
     * on are never read, because decodeBlock() ends the stream there.
     */
    private static final int[] lengthExtraBits = {
            0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
            3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99
    };

    /**
     * Shortest length for each length symbol; the extra bits are added to it.
     */
    private static final int[] lengthBase = {
            3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
            35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258, 0, 0
    };

    private static final int[] distExtraBits = {
            0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13
    };

    /**
     * Smallest distance per distance code, with distExtraBits giving the number of bits added.
     */
    private static final int[] distBase = {
            1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
            257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193,
            12289, 16385, 24577
    };

    /**
     * Order in which a dynamic block header lists the 3-bit lengths of the 19 code-length symbols.
     */
    private static final int[] codeLengthOrder = {
            16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15
    };

    /**
     * State of a back-reference copy cut short at outEnd, resumed by the next decodeBlock() call
     * when pendingCopy is set.
     */
    private int copyLength;
    private int copyIndex;
    private int copyStart;
    /**
     * Scratch arrays reused by inflate() and buildTree(); bit lengths run 0 to 16, hence 17 slots.
     */
    private byte[] codeLengths = new byte[19];
    private int[] lengthCounts = new int[17];
    private int[] nextCodes = new int[17];
    private int windowSize = 32 * 1024;
    private int lastBlock;
    private int blockType;
    /**
     * True between blocks; false while a block's trees are still in use, so the next call
     * continues that block.
     */
    private boolean needBlockHeader = true;
    private boolean pendingCopy = false;
    /**
     * Trees in buildTree() layout, kept across calls for the current block.
     */
    private int[] literalTree;
    private int[] distanceTree;

    GzipReader(final InputStream in, final int buffer, int buffer2,
            final boolean resizeWindow)
            throws IOException {
        int bufferSize = 512;

        this.input = in;
        this.byteCount = 0;

        if (buffer != 0) {
            bufferSize = buffer;
        }

        this.inputBuffer = new byte[bufferSize];
        // Starting both at the buffer size makes the first readByte() fill the buffer.
        this.inputPos = bufferSize;
        this.inputLen = bufferSize;

        // The magic bytes 1F 8B read LSB-first give 0x8B1F; method 8 is deflate.
        if (readBits(16) != 0x8B1F || readBits(8) != 8) {
            throw new IOException("Invalid gzip format");
        }

        // Flag.
        final int flag = readBits(8);
        // Skips the 4-byte modification time plus the extra-flags and OS bytes.
        for (int i = 0; i < 6; ++i) {
            readByte();
        }

        // Extra field.
        if ((flag & 0x04) != 0) {
            final int extra = readBits(16);
            for (int i = 0; i < extra; ++i) {
                readByte();
            }
        }

        // File name.
        if ((flag & 0x08) != 0) {
            while (readByte() != 0) {
                // Iterate.
            }
        }

        // Comment.
        if ((flag & 0x10) != 0) {
            while (readByte() != 0) {
                // Iterate.
            }
        }

        // Header CRC.
        if ((flag & 0x2) != 0) {
            readByte();
            readByte();
        }

        // A positive buffer2 sets the window size, above 32768 only with resizeWindow; otherwise
        // it is capped, so 65536 without resizing gives a 32768-byte window. For positive buffer2,
        // window.length ends equal to windowSize, which keeps indexes taken modulo windowSize
        // inside the array.
        if (buffer2 > this.windowSize) {
            if (resizeWindow) {
                this.windowSize = buffer2;
            } else {
                buffer2 = this.windowSize;
            }
        } else if (buffer2 > 0) {
            // a smaller window wraps at its own size
            this.windowSize = buffer2;
        }
        this.window = new byte[buffer2];
    }

    private int readByte() throws IOException {
        if (inputPos >= inputLen) {
            // -1 signals the end of input.
            if ((inputLen = input.read(inputBuffer)) == -1) {
                return -1;
            } else {
                inputPos = 0;
            }
        }

        ++byteCount;

        return inputBuffer[inputPos++] & 0xFF;
    }

    /**
     * Leaves the underlying stream open.
     */
    public final void close() {
    }

    public final int read() throws IOException {
        outChars = singleChar;
        outOffset = 0;
        outEnd = 1;

        int produced;
        // A block that ends with no output is followed by the next block.
        while ((produced = inflate()) == 0) {
        }
        if (produced != -1) {
            return singleChar[0] & 0xFF;
        } else {
            return -1;
        }

    }

    /**
     * One call decodes no further than the end of the current block, so fewer than length chars
     * can come back. A zero length or no output gives -1; a failed decode throws.
     */
    public final int read(final char[] buffer, final int offset,
                          final int length) throws IOException {
        int count = -1;

        if (length != 0) {
            outChars = buffer;
            outOffset = offset;
            outEnd = offset + length;

            try {
                // A block that ends with no output is followed by the next block.
                while (inflate() == offset) {
                }

                count = outOffset - offset;
                if (count == 0) {
                    count = -1;
                }
            } catch (final Exception e) {
                // an I/O failure keeps its type, e.g. a timeout, for the caller's notice
                throw e instanceof IOException ? (IOException) e : new IOException(e.toString());
            }
        }

        return count;
    }

    /**
     * Decodes up to one window's length of bytes into the window alone. Returns how many were
     * produced, or -1 at the end or on any error.
     */
    final int fillWindow() {
        int result = -1;

        outChars = null;
        outOffset = 0;
        outEnd = window.length;

        try {
            result = inflate();
        } catch (final Exception e) {
            result = -1;
        }

        return result;
    }

    private int inflate() throws IOException {
        // After the final block has been fully decoded, every call reports the end with -1.
        if (lastBlock != 0 && needBlockHeader) {
            return -1;
        }

        /*
        * Kickstart.
        */
        if (needBlockHeader) {
            // Last block.
            lastBlock = readBits(1);

            // 2 bit block type field
            blockType = readBits(2);
        }

        if (blockType == 1) { // Huffman fixed.
            if (needBlockHeader) {
                byte[] codeLengths;
                codeLengths = new byte[288];

                // Fixed block code lengths as deflate defines them: 8 bits for 0-143, 9 for
                // 144-255, 7 for 256-279 and 8 for 280-287. Every distance code has 5 bits.
                for (int i = 0; i < 144; ++i) {
                    codeLengths[i] = 8;
                }

                for (int i = 144; i < 256; ++i) {
                    codeLengths[i] = 9;
                }

                for (int i = 256; i < 280; ++i) {
                    codeLengths[i] = 7;
                }

                for (int i = 280; i < 288; ++i) {
                    codeLengths[i] = 8;
                }

                literalTree = buildTree(codeLengths, 287);

                codeLengths = new byte[32];
                for (int i = 0; i < codeLengths.length; ++i) {
                    codeLengths[i] = 5;
                }

                distanceTree = buildTree(codeLengths, 31);

                needBlockHeader = false;
            }

            decodeBlock(literalTree, distanceTree);
        } else if (blockType == 2) { // Dynamic Huffman.
            if (needBlockHeader) {
                // Number of literal/length codes
                final int literals = readBits(5) + 257;

                // Number of distance codes
                final int distances = readBits(5) + 1;

                // Number of code lengths for code length alphabet
                final int codeLengths = readBits(4) + 4;

                // Read the code lengths of the code length alphabet.
                {
                    final byte[] cl = this.codeLengths;
                    int index = cl.length;
                    // Lengths not listed in the header must read as 0, so the array is cleared
                    // first.
                    for (int i = 0; i < index; ++i) {
                        cl[i] = 0;
                    }

                    final int[] co = codeLengthOrder;
                    index = codeLengths;
                    for (int i = 0; i < index; ++i) {
                        cl[co[i]] = (byte) readBits(3);
                    }
                }

                final int[] alphabet = buildTree(this.codeLengths, 18);

                // Literal and distance lengths are read one table after the other with the same
                // code-length tree.
                literalTree =
                        buildTree(readCodeLengths(alphabet, literals), literals
                                - 1);

                distanceTree =
                        buildTree(readCodeLengths(alphabet, distances),
                                distances - 1);

                needBlockHeader = false;
            }

            decodeBlock(literalTree, distanceTree);
        } else {
            // Only block types 1 and 2 are decoded; any other type throws.
            throw new IOException("Invalid gzip block");
        }

        // outOffset is absolute within outChars, so callers subtract their start offset.
        return outOffset;
    }

    private void decodeBlock(final int[] literalTree,
                             final int[] distanceTree) {
        int code;
        int distCode = 0;
        int distance = 0;

        final byte[] win = window;
        final char[] out = outChars;

        /*
         * Finish previous extended length.
         */
        if (pendingCopy) {

            // Resumes the copy at copyIndex from the same source start, stopping again if outEnd
            // is reached.
            final int length = copyLength;
            byte c;
            int w;

            while (copyIndex < length) {
                final int copy = (copyStart + copyIndex) % windowSize;

                w = windowPos++ % windowSize;
                win[w] = c = win[copy];

                if (out != null) {
                    out[outOffset] = (char) (c & 0xFF);
                }

                if (++outOffset >= outEnd) {
                    pendingCopy = ++copyIndex < length;

                    return;
                }

                ++copyIndex;
            }

            pendingCopy = false;
        }

        // Literal code.
        final int[] lengthBase = GzipReader.lengthBase;
        final int[] lengthExtraBits = GzipReader.lengthExtraBits;
        final int[] distBase = GzipReader.distBase;
        final int[] distExtraBits = GzipReader.distExtraBits;

        // Symbol 256 ends the block and sets needBlockHeader below; returning earlier at outEnd
        // leaves the block open.
        while ((code = decodeSymbol(literalTree)) != 256) {
            if (code > 256) {
                // Length code.
                code -= 257;

                // Symbols 286 and 287 are not valid lengths and end the stream.
                if (code >= 29) {
                    endStream();

                    return;
                }

                // For example, symbol 266 gives code 9, base 13 and one extra bit, so a length of
                // 13 or 14.
                copyLength = lengthBase[code];

                // Extra value for length code.
                int extra = lengthExtraBits[code];

                if (extra > 0) {
                    copyLength += readBits(extra);
                }

                // Distance tree.
                distCode = decodeSymbol(distanceTree);

                if (distCode >= distBase.length) {
                    endStream();

                    return;
                }

                distance = distBase[distCode];

                // Extra value for distance code.
                extra = distExtraBits[distCode];

                if (extra > 0) {
                    distance += readBits(extra);
                }

                // A distance reaching before the first output byte or beyond the window ends the
                // stream instead of copying from unwritten slots.
                if (distance > windowPos || distance > windowSize) {
                    endStream();

                    return;
                }

                final int length = copyLength;
                copyIndex = 0;
                copyStart = windowPos - distance;

                byte c;
                int copy;
                int w;

                // Copying one byte at a time from the growing window lets a distance shorter than
                // the length repeat recent output: distance 1 with length 5 writes the last byte
                // five times.
                while (copyIndex < length) {
                    copy = (copyStart + copyIndex) % windowSize;
                    win[windowPos++ % windowSize] = c = win[copy];

                    if (out != null) {
                        w = outOffset;
                        out[w] = (char) (c & 0xFF);
                    }

                    ++outOffset;

                    if (outOffset >= outEnd) {
                        // If outEnd is hit mid-copy, pendingCopy records whether bytes remain.
                        pendingCopy = ++copyIndex < length;

                        return;
                    }

                    ++copyIndex;
                }
            } else {
                // Literal.
                final int w = windowPos++ % windowSize;
                // A literal is stored as a byte and handed out as its value 0 to 255.
                win[w] = (byte) code;

                if (out != null) {
                    out[outOffset] = (char) (code & 0xFF);
                }

                ++outOffset;
                if (outOffset >= outEnd) {
                    return;
                }
            }
        }

        needBlockHeader = true;
    }

    /**
     * Makes the next inflate() return -1.
     */
    private void endStream() {
        lastBlock = 1;
        needBlockHeader = true;
        pendingCopy = false;
    }

    /**
     * Reads count bits LSB-first, starting with the unused high bits of bitBuffer and adding whole
     * bytes above them. With bitCount 5 and count 6, three bits come from the current byte and
     * three from a new one, and bitCount becomes 3. When the sum lands on a byte boundary,
     * bitCount is 0 and the next call loads a fresh byte. A read failure returns 0.
     */
    private int readBits(final int count) {
        try {
            int current = bitBuffer;

            int bits = bitCount;
            int val = bits == 0 ? (current = readByte() & 0xFF)
                    : current >> bits;

            for (bits = 8 - bits; bits < count; bits += 8) {
                current = readByte() & 0xFF;
                val |= (current << bits);
            }

            final int bitCount = this.bitCount;

            this.bitBuffer = current;
            this.bitCount = (bitCount + count) & 7;

            return val & ((1 << count) - 1);
        } catch (final Exception e) {
            return 0;
        }
    }

    /**
     * Walks a buildTree() tree one stream bit at a time. position holds the contents of the
     * current node: the upper 16 bits index the 0-child and the lower 16 bits the 1-child. A leaf
     * has the sign bit set, which ends the loop, and its low 16 bits are the symbol. Bit state
     * advances as in readBits().
     */
    private int decodeSymbol(final int[] tree) {
        int position = tree[0];

        int bitCount, current;

        {
            current = bitBuffer;
            bitCount = this.bitCount;

            try {
                while (position >= 0) {
                    if (bitCount == 0) {
                        current = readByte() & 0xFF;
                    }

                    position =
                            (current & (1 << bitCount)) == 0 ? tree[position >> 16]
                                    : tree[position & 0xFFFF];

                    bitCount = (bitCount + 1) & 7;
                }
            } catch (final Exception ignore) {
                // End of stream.
            }
        }

        bitBuffer = current;
        this.bitCount = bitCount;

        return position & 0xFFFF;
    }

    /**
     * Builds a canonical Huffman decoding tree for symbols 0 to length from their bit lengths, as
     * deflate defines it. Slot 0 is the root, and a zero link means no child yet, which works
     * because the root is never a child. For example, lengths A=2, B=1, C=3, D=3 give nextCodes 0,
     * 2, 6 for lengths 1 to 3, hence codes B=0, A=10, C=110, D=111.
     */
    private int[] buildTree(final byte[] codeLengths, final int length) {
        int i;
        final int[] lengthCounts = this.lengthCounts;

        // Reset count.
        i = lengthCounts.length;
        for (int k = 0; k < i; ++k) {
            lengthCounts[k] = 0;
        }

        // Count code lengths.
        i = codeLengths.length;
        for (int k = 0; k < i; ++k) {
            lengthCounts[codeLengths[k]]++;
        }

        int code = 0;
        final int[] nextCodes = this.nextCodes;

        // Find numerical value of smallest code for each code length.
        lengthCounts[0] = 0;

        // Length 0 marks an unused symbol, so its count is dropped before the first codes are
        // computed.
        for (int bits = 1; bits <= 16; ++bits) {
            code = (code + lengthCounts[bits - 1]) << 1;
            nextCodes[bits] = code;
        }

        // Allocate memory for node, each has 0 and 1 links.
        final int[] tree = new int[16 + (length << 1)];
        // pos is the next free slot; the array holds two slots per symbol plus 16, and if it
        // fills, the tree built so far is returned.
        int pos = 1;

        // Assign numerical code.
        for (int n = 0; n <= length; ++n) {
            final int len = codeLengths[n];

            if (len == 0) {
                continue;
            }

            // Scan length.
            code = nextCodes[len]++;
            int position = 0;

            // Codes are walked from their top bit, matching the order in which decodeSymbol()
            // meets stream bits.
            for (int j = len - 1; j >= 0; --j) {
                if ((code & (1 << j)) == 0) {
                    // Zero link.
                    i = tree[position];

                    if ((i >> 16) == 0) {
                        if (pos >= tree.length) {
                            return tree;
                        }
                        tree[position] |= (pos << 16);
                        position = pos++;
                    } else {
                        position = (i >> 16);
                    }
                } else {
                    // One link.
                    i = tree[position];

                    if ((i & 0xFFFF) == 0) {
                        if (pos >= tree.length) {
                            return tree;
                        }
                        tree[position] |= pos;
                        position = pos++;
                    } else {
                        position = (i & 0xFFFF);
                    }
                }
            }

            // The final slot becomes a leaf, with the sign bit set and the symbol in the low bits.
            tree[position] = n | 0x80000000;
        }

        return tree;
    }

    /**
     * Decodes code lengths with the code-length tree: 0-15 are lengths, 16 repeats the previous
     * one 3-6 times, 17 writes 3-10 zeros and 18 writes 11-138 zeros. For example, 18 with extra
     * bits 5 gives 16 zeros. Repeats stop at the array end.
     */
    private byte[] readCodeLengths(final int[] alphabet,
                                   final int length) {

        final byte[] codeLengths = new byte[length];
        int last = 0;
        int position = 0;

        while (position < length) {
            int code = decodeSymbol(alphabet);

            if (code >= 16) {
                int repeat;

                if (code == 16) {
                    repeat = readBits(2) + 3;
                    code = last;
                } else {
                    if (code == 17) {
                        repeat = readBits(3) + 3;
                    } else {
                        repeat = readBits(7) + 11;
                    }
                    code = 0;
                }

                while (repeat-- > 0 && position < length) {
                    codeLengths[position++] = (byte) code;
                }
            } else if (code != 0) {
                codeLengths[position++] = (byte) code;
            } else {
                // New arrays are zero-filled, so a 0 length only needs the position moved.
                position++;
            }

            // After a 17 or 18, code is 0, so a later 16 repeats a zero length.
            last = code;
        }

        return codeLengths;
    }
}
