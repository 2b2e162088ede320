package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;

/**
 * Pull parser over a Reader with two characters of lookahead. next() returns 1 at end of input, 2
 * for a start tag, 3 for an end tag and 4 for text. Text, names and attribute values are collected
 * in textBytes as the low 8 bits of each character.
 */
final class XmlPullParser {
    private Reader reader;
    private char[] charBuf;
    private int bufPos;
    private int bufLen;
    private boolean eof;
    private int peek;
    private int lookahead;
    private byte[] textBytes = new byte[512];
    private int textLen;
    int type;
    private boolean inWhitespace;
    com.freerange.client.StringBuffer currentName;
    private com.freerange.client.StringBuffer[] tagStack
        = new com.freerange.client.StringBuffer[10];
    private int depth;
    private boolean pendingEnd;
    int attrCount;
    private com.freerange.client.StringBuffer[] attrPairs
        = new com.freerange.client.StringBuffer[16];
    Session listener;
    int totalLength;
    private int lastProgress;
    Object progressInfo;
    public boolean progressEnabled = true;

    static String ITEM_TAG;
    static String TITLE_TAG;
    static String DESCRIPTION_TAG;
    static String LINK_TAG;
    static String WEB_TAG;
    static String DATE_TAG;
    static String AUTHOR_TAG;
    static String BOOKMARK_TAG;
    static String FEED_TAG;

    XmlPullParser(final Reader reader, final int bufSize) throws IOException {
        // The shared tag and keyword strings are assigned once, by the first parser built.
        if (ITEM_TAG == null) {
            ITEM_TAG = "item";
            TITLE_TAG = "title";
            DESCRIPTION_TAG = "description";
            LINK_TAG = "link";
            WEB_TAG = "web";
            DATE_TAG = "date";
            AUTHOR_TAG = "author";
            BOOKMARK_TAG = "bookmark";
            FEED_TAG = "feed";
            COMMENT_START = "--";
            CDATA_START = "[CDATA[";
            DOCTYPE_KEYWORD = "DOCTYPE";
        }
        this.reader = reader;
        // A size of -1 or above 8192 is chosen from free memory: 256 chars when under 1 MiB is
        // free, else 8192.
        int actualBufSize = (bufSize == -1 || bufSize > 8192)
            ? (Runtime.getRuntime().freeMemory() < 1048576L)
                    ? 256 : 8192
            : bufSize;
        charBuf = new char[actualBufSize];
        // peek is the next character and lookahead the one after; both must be primed before
        // parsing.
        peek = reader.read();
        lookahead = reader.read();
        eof = (peek == -1);
        for (int idx = 0; idx < tagStack.length; ++idx) {
            tagStack[idx] = new com.freerange.client.StringBuffer(16);
        }
        for (int idx = 0; idx < attrPairs.length; ++idx) {
            attrPairs[idx] = new com.freerange.client.StringBuffer(16);
        }
        nameBuffer = new com.freerange.client.StringBuffer(16);
        line = 1;
        column = 1;
    }

    private int line;
    private int column;
    int position;

    /**
     * Reads a single character from the input stream.
     *
     * @return The current character, or -1 if the end of the stream has been reached.
     * @throws IOException If an I/O error occurs.
     */
    private final int readChar() throws IOException {
        final int current = peek;
        peek = lookahead;

        if (peek == -1) {
            eof = true;
            position++;
            return current;
        }

        if (current == '\n' || current == '\r') {
            line++;
            column = 0;
            // For CR LF the LF is turned into 0, which callers drop and which does not count as a
            // line break, so the pair counts once.
            if (current == '\r' && peek == '\n') {
                peek = 0;
            }
        }
        column++;
        position++;

        // The block buffer is refilled only when drained; a read of 0 or less marks the end by
        // setting lookahead to -1.
        if (bufPos >= bufLen) {
            bufLen = reader.read(charBuf, 0, charBuf.length);

            if (bufLen <= 0) {
                lookahead = -1;
                return current;
            }
            bufPos = 0;
        }
        lookahead = charBuf[bufPos++];
        return current;
    }

    /**
     * Throws an {@link IOException} with a descriptive error message that includes the current position and type.
     *
     * @param message The primary error description.
     * @throws IOException Always thrown with the formatted error message.
     */
    private final void error(final String message) throws IOException {
        final StringBuffer errorMsg = new StringBuffer()
            .append(message).append(" pos: ");

        final com.freerange.client.StringBuffer details
            = new com.freerange.client.StringBuffer();
        details.append("T:").appendInt(this.type)
               .append(" @").appendInt(this.line)
               .append(":").appendInt(this.column)
               .append(": ");

        if ((this.type == 2 || this.type == 3) && this.currentName != null) {
            details.append('<');
            if (this.type == 3) {
                details.append('/');
            }
            details.append(this.currentName.chars);
            details.append('>');
        } else {
            if (this.inWhitespace) {
                details.append("[whitespace]");
            } else {
                // With no name collected, the pending text is shown instead; copyText rewinds
                // textLen to 0 here.
                if (this.nameBuffer.length == 0) {
                    this.copyText(0, this.nameBuffer);
                }
                details.append(this.nameBuffer.chars);
            }
        }
        errorMsg.append(details.toString());
        throw new IOException(errorMsg.toString());
    }

    /**
     * Reads the next character and validates that it matches the expected character.
     *
     * @param expected The character expected at the current position.
     * @throws IOException If the next character does not match the expected character.
     */
    private final void expect(final char expected) throws IOException {
        if (readChar() != expected) {
            error("expected: '" + expected + "'");
        }
    }

    /**
     * Skips any whitespace characters (characters with an ASCII value less than or equal to 32).
     *
     * @throws IOException If an I/O error occurs during reading.
     */
    private final void skipWhitespace() throws IOException {
        while (!eof && peek <= 32) {
            readChar();
        }
    }

    /**
     * Copies the collected bytes from the given start index into a destination buffer, one char per byte,
     * and rewinds the text buffer to that start index.
     *
     * @param startIndex The starting index of the byte sequence to be copied.
     * @param destination The buffer where the resulting characters will be stored.
     */
    private final void copyText(final int startIndex, final com.freerange.client.StringBuffer destination) {
        final int count = textLen - startIndex;

        // The destination is overwritten, not appended to, so the new length is just the byte
        // count.
        destination.length = 0;
        final byte[] source = textBytes;
        final com.freerange.client.StringBuffer target = destination;
        final int novumLength = target.length + count;
        if (novumLength > target.chars.length) {
            target.grow(novumLength, false);
        }
        final char[] targetChars = target.chars;
        for (
            int riName = startIndex, riPeditNamis
            = novumLength + startIndex;
            riName < riPeditNamis; ++riName
        ) {
            targetChars[target.length++]
                = (char) source[riName];
        }
        target.length = novumLength;

        // Rewinding returns the shared byte buffer to where this name or value began, so earlier
        // text stays intact.
        textLen = startIndex;
    }

    private com.freerange.client.StringBuffer nameBuffer;

    /**
     * Returns a copy of the given buffer array with twice the length, filling the new slots with empty buffers.
     *
     * @param buffers The array to enlarge.
     * @return The enlarged array.
     */
    private static com.freerange.client.StringBuffer[] enlarge(
        final com.freerange.client.StringBuffer[] buffers
    ) {
        // New slots get buffers so callers can index any element without a null check.
        final int oldLen = buffers.length;
        final com.freerange.client.StringBuffer[] grown
            = new com.freerange.client.StringBuffer[oldLen << 1];
        System.arraycopy(buffers, 0, grown, 0, oldLen);
        for (int idx = oldLen; idx < grown.length; ++idx) {
            grown[idx] = new com.freerange.client.StringBuffer(16);
        }
        return grown;
    }

    /**
     * Reads an XML name starting from the current position and stores it in the provided buffer.
     *
     * @param targetBuffer The buffer that receives the read name.
     * @throws IOException If an I/O error occurs.
     */
    private final void readName(
        final com.freerange.client.StringBuffer targetBuffer
    ) throws IOException {
        final int startNamis = textLen;

        final int peaking = peek;
        // A name must start with an ASCII letter, '_' or ':'.
        if (!(
            (peaking >= 'a' && peaking <= 'z') ||
            (peaking >= 'A' && peaking <= 'Z') ||
            peaking == '_' || peaking == ':'
        )) {
            error("N expected");
        }

        int octet;
        byte[] textBytes = this.textBytes;
        do {
            // The 0 standing for the LF of a CR LF pair is not stored.
            if ((octet = readChar()) != 0) {
                // The buffer grows by 4096 bytes whenever it is full.
                if (textLen == textBytes.length) {
                    final byte[] destination = new byte[textLen + 4096];
                    System.arraycopy(textBytes, 0, destination, 0, textLen);
                    this.textBytes = destination;
                    textBytes = destination;
                }
                textBytes[textLen++] = (byte) octet;
            }
        } while (
            (octet = peek) > ' ' && octet != '>' &&
            octet != '=' && octet != '/' && octet != -1
        );
        // The name ran until whitespace, '>', '=', '/' or end of input.
        copyText(startNamis, targetBuffer);
    }

    private static String COMMENT_START;
    private static String CDATA_START;
    private static String DOCTYPE_KEYWORD;

    /**
     * Parses a markup element from the input stream. This can handle comments, CDATA sections, and DOCTYPE declarations
     * based on the content of the markup.
     *
     * @param keepText If true, the content of the markup is stored in the text buffer.
     * @return true if a CDATA section was parsed and its content kept, false otherwise.
     * @throws IOException If an I/O error occurs during the reading process.
     */
    private final boolean parseMarkup(
        boolean keepText
    ) throws IOException {
        // Consumes the '<'. The next character picks the kind: '?' is an instruction, "!-" a
        // comment, "![" CDATA, and any other "!" a DOCTYPE.
        readChar();
        String prolog = null;
        boolean markedCdata = false;
        int endChar = -1;
        int delimiter;
        if ((delimiter = readChar()) == '?') {
            endChar = '?';
        } else if (delimiter == '!') {
            if (peek == '-') {
                prolog = COMMENT_START;
                endChar = '-';
            } else if (peek == '[') {
                prolog = CDATA_START;
                endChar = ']';
                markedCdata = true;
                // CDATA content is always kept so next() can return it as text.
                keepText = true;
            } else {
                prolog = DOCTYPE_KEYWORD;
            }
        } else {
            error("n expected legacy: " + delimiter);
            endChar = 0;
        }
        final int prologLen = (prolog != null) ? prolog.length() : 0;
        for (int idx = 0; idx < prologLen; ++idx) {
            expect(prolog.charAt(idx));
        }

        // The loop stops before "?>" for instructions; for comments and CDATA it stops once the
        // end char is read and "->" or "]>" follows, that is at "-->" or "]]>".
        if (endChar != -1) {
            int octet;
            byte[] textBytes = this.textBytes;
            do {
                if (eof) { error("Unexpected EOF"); }
                octet = readChar();
                if (keepText && octet != 0) {
                    if (textLen == textBytes.length) {
                        final byte[] destination = new byte[textLen + 4096];
                        System.arraycopy(textBytes, 0, destination, 0, textLen);
                        this.textBytes = destination;
                        textBytes = destination;
                    }
                    textBytes[textLen++] = (byte) octet;
                }
            } while ((endChar != '?' && octet != endChar)
                || peek != endChar || lookahead != '>');
            // Consumes the remaining end char and the '>'.
            readChar();
            readChar();
            // Drops the first end char the loop stored, e.g. the first ']' of "]]>"; an
            // instruction's '?' was never stored.
            if (keepText && endChar != '?') { --textLen; }
        } else {
            // A DOCTYPE is skipped up to its matching '>', passing over nested declarations.
            skipUntilClose();
        }
        return markedCdata;
    }

    /**
     * Skips characters up to the matching '>', counting nested '<' characters.
     *
     * @throws IOException If an I/O error occurs during reading or the end of the input is reached.
     */
    private final void skipUntilClose() throws IOException {
        int depth = 1;
        int octet;
        do {
            // error always throws, so the -1 case never falls through to '<'.
            switch (octet = readChar()) {
                case -1: error("Unexpected EOF");
                case '<': ++depth; break;
                case '>': --depth; break;
            }
        } while (depth != 0);
    }

    /**
     * Processes and validates the current end-of-tag while parsing, making sure it matches the expected tag.
     * Additionally, this method also handles whitespace skipping and ensures tag termination.
     *
     * @throws IOException If an I/O error occurs during reading or if the end tag doesn't match the expected tag.
     */
    private final void readEndTag() throws IOException {
        // Consumes "</".
        readChar();
        readChar();
        if (depth == 0) { error("s empty"); }
        if (depth == 0) { return; }
        // The name is set before checking so an error or the end event reports the expected tag.
        final com.freerange.client.StringBuffer expTagu
            = currentName = tagStack[depth - 1];
        final char[] tagName = expTagu.chars;
        int idx = 0;
        int c;
        boolean sameName = true;
        do {
            c = readChar();
            if (idx >= expTagu.length || tagName[idx++] != c) {
                sameName = false;
                break;
            }
        } while ((c = peek) != '>' && c > ' ');
        if (sameName && idx == expTagu.length) {
            --depth;
        } else {
            error("expected: " + currentName);
        }
        skipWhitespace();
        expect('>');
    }

    /**
     * Peeks at the next set of characters in the input stream to determine the type of XML entity.
     * It identifies if the next entity is a start tag, end tag, text content, or end of file.
     *
     * @return An integer code representing the entity type: 2 for start tag, 3 for end tag, 4 for text content, 1 for end of file, and 999 for special markup.
     */
    private final int peekType() {
        switch (peek) {
            case -1:  return 1;
            case '<': {
                final int retval;
                switch (lookahead) {
                    case '/': retval = 3; break;
                    case '!': case '?': retval = 999; break;
                    default:  retval = 2;
                }
                return retval;
            }
            default:  return 4;
        }
    }

    /**
     * Reads a portion of the input stream until a specified delimiter character is encountered.
     * The content read is stored in the `textBytes` buffer, whitespace detection is handled automatically,
     * and progress is reported to the listener every 512 characters.
     *
     * @param delim The delimiter character that signals the end of the desired content.
     * @return true if the read content is purely whitespace, false otherwise.
     * @throws IOException If an I/O error occurs during reading.
     */
    private final boolean readUntil(final int delim) throws IOException {
        boolean whitespace = true;
        int val = peek;

        int octet;
        int position = this.position;
        byte[] textBytes = this.textBytes;
        // For text or a quoted value the run ends only at delim or end of input; for ' ', an
        // unquoted value, it also ends at whitespace or '>'.
        while (!eof && (octet = this.peek) != delim &&
            (delim != ' ' || (val > ' ' && octet != '>'))
        ) {
            if (octet > ' ') { whitespace = false; }
            if ((octet = readChar()) != 0) {
                if (textLen == textBytes.length) {
                    final byte[] destination = new byte[textLen + 4096];
                    System.arraycopy(textBytes, 0, destination, 0, textLen);
                    this.textBytes = destination;
                    textBytes = destination;
                }
                textBytes[textLen++] = (byte) octet;
            }
            val = peek;

            // Reports once each time another 512 characters are read. The percentage is
            // position*100/totalLength, e.g. 2048 of 8192 gives 25, so totalLength must be
            // non-zero when a listener is set.
            if (
                ++position / 512 != lastProgress
                && this.listener != null && progressEnabled
            ) {
                final Session sink = this.listener;
                if (sink.app != null) {
                    final ArticleInfo info = (ArticleInfo) this.progressInfo;
                    sink.sendEvent(info.id, 10, info.type, info.index,
                        this.position * 100 / totalLength, info.url, null);
                }
                lastProgress = position / 512;
            }
        }
        return whitespace;
    }

    /**
     * Writes all text content up to the next XML end tag to the provided ByteArrayOutputStream.
     *
     * @param stream The ByteArrayOutputStream to write the text to.
     * @throws IOException If an I/O error occurs.
     */
    final void readTextTo(final ByteArrayOutputStream stream) throws IOException {
        // Writes the bytes of each text event up to the first end tag, which is consumed; start
        // tags in between are not written.
        while (next() != 3) {
            if (this.type == 4) {
                stream.write(this.textBytes, 0, this.textLen);
                this.textLen = 0;
            }
        }
    }

    /**
     * Returns the value of the attribute at the given index.
     *
     * @param index The index of the attribute.
     * @return The value of the attribute, or null if the index is out of bounds.
     */
    final String getAttributeValue(final int index) {
        // Pairs are stored flat: the name at 2*index, the value at 2*index+1.
        return (index >= attrCount) ? null
            : attrPairs[(index << 1) + 1].toString();
    }

    /**
     * Reads the next token or event from the XML input and updates the parser state accordingly.
     *
     * @return The type of the encountered XML event (e.g., start tag, end tag, text, etc.).
     * @throws IOException If an I/O error occurs.
     */
    final int next() throws IOException {
        // A self-closing tag returns its start event first and this end event on the next call;
        // currentName still holds its name.
        if (pendingEnd) {
            type = 3;
            pendingEnd = false;
            --depth;
            return type;
        }
        // Text from the previous event is discarded here.
        textLen = 0;
        inWhitespace = true;
        // Repeats past comments, instructions and DOCTYPEs, and keeps appending while text is
        // followed by more text or markup, so a comment inside text is dropped and CDATA joins the
        // surrounding text.
        do {
            attrCount = 0;
            currentName = null;
            nameBuffer.length = 0;
            switch (type = peekType()) {
                case 1: if (depth > 0) { error("Unexpected EOF"); } break;
                case 2: {
                    readChar();
                    // The tag stack grows before the new name is written at depth.
                    if (depth >= tagStack.length) {
                        tagStack = enlarge(tagStack);
                    }
                    readName(tagStack[depth]);
                    currentName = tagStack[depth];
                    ++depth;

                    while (true) {
                        skipWhitespace();
                        final int peek = this.peek;

                        if (peek == '/') {
                            pendingEnd = true;
                            readChar();
                            skipWhitespace();
                            expect('>');
                            break;
                        }
                        if (peek == '>') {
                            readChar();
                            break;
                        }
                        if (peek == -1) { error("Unexpected EOF"); }

                        // Both the name slot and the value slot must exist: 16 slots hold 8 pairs,
                        // and a ninth attribute grows the array to 32.
                        if ((attrCount << 1) + 1 >= attrPairs.length) {
                            attrPairs = enlarge(attrPairs);
                        }
                        int idx = attrCount++ << 1;
                        final com.freerange.client.StringBuffer nameBuf = attrPairs[idx++];
                        readName(nameBuf);
                        if (nameBuf.length == 0) { error("an expected"); }
                        skipWhitespace();
                        expect('=');
                        skipWhitespace();
                        int delim = readChar();
                        if (delim != '\'' && delim != '"') {
                            error("<" + currentName + ">: in delim: " + (char) delim);
                            delim = ' ';
                        }

                        // The value is read after any pending bytes, and copyText rewinds back to
                        // start.
                        final int start = textLen;
                        readUntil(delim);
                        copyText(start, attrPairs[idx]);
                        // Consumes the closing quote.
                        if (delim != ' ') { readChar(); }
                    }
                    break;
                }
                case 3: readEndTag(); break;
                case 4: inWhitespace &= readUntil('<'); break;
                default: if (parseMarkup(false)) {
                    type = 4;
                    inWhitespace = false;
                } else if (textLen > 0) { type = 4; } break;
            }
        } while (
               type > 4 ||
            (type == 4 && peekType() >= 4))
        ;
        // inWhitespace stays true only for a text event made entirely of characters up to ' '.
        inWhitespace &= type == 4;
        return type;
    }
}
