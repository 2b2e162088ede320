/*
 * Shows a row of text items on one line, joined by " / " separators, and shortens items with "..."
 * so the row fits the field width. setText strips markup and appends each item. layoutItems
 * measures the items with the body font, bold when the first item is the AppState.headerMarker
 * instance, and records a clip position and width for each item before assembling displayBuffer.
 * paint draws that buffer, and handlePointer maps a tap to an item through the stored widths, so
 * layoutItems must run after the items change and before either of them.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Ticker extends HtmlField {
    private com.freerange.client.StringBuffer displayBuffer = new com.freerange.client.StringBuffer(64);
    private com.freerange.client.StringBuffer tempBuffer = new com.freerange.client.StringBuffer(32);
    private ObjectList items;
    /**
     * Per item, in original item order, the char index where the text is cut before the ellipsis,
     * or -1 when the text is shown whole.
     */
    private int[] clipIndex;
    /**
     * Per item, the pixel width the item takes in the row; handlePointer walks these widths to
     * find the tapped item.
     */
    private int[] clipOffset;

    private static String SEPARATOR = " / ";
    private static String ELLIPSIS = "...";

    Ticker() {
        flags |= 0x20;
        items = new ObjectList();
        // Both arrays start with capacity ten; setText replaces them with larger, empty arrays
        // when more items are added, and the values stay unset until the next layout.
        clipIndex = new int[10];
        clipOffset = new int[10];
        clearLayout();
    }

    public static Ticker obtain(final ListView listView) {
        Ticker inst = new Ticker();
        listView.addItem(inst);
        return inst;
    }

    final void clearLayout() {
        offsetY = 0;
        // One body-text line plus 4 pixels of vertical room.
        height = AppState.bodyText.getHeight() + 4;
    }

    final void setText(final String text) {
        final String processed;
        if (text.indexOf('<') != -1) {
            // Strip markup tags, keeping only the text between them.
            final int len = text.length();
            final com.freerange.client.StringBuffer buf = tempBuffer;
            buf.length = 0;
            boolean inTag = false;
            for (int idx = 0; idx < len; ++idx) {
                final char ch = text.charAt(idx);
                if (ch == '<') { inTag = true; }
                else if (ch == '>') { inTag = false; }
                else if (!inTag) { buf.append(ch); }
            }
            processed = buf.toString();
        } else {
            processed = text;
        }
        // Each call appends another item rather than replacing the existing text.
        items.add(processed);
        if (items.getSize() > clipIndex.length) {
            clipIndex = new int[items.getSize()];
            clipOffset = new int[items.getSize()];
        }
    }

    final boolean clearItemsIfAny(final int viewMode) {
        final ObjectList items = this.items;
        // Returns true only when items were actually removed.
        if (items.getSize() > 0) {
            items.clear();
            return true;
        }
        return false;
    }

    final void layoutItems() {
        final ObjectList items = this.items;
        final int[] clipIndex = this.clipIndex;
        final int size = items.getSize();
        if (size == 0) { return; }

        // Reference comparison: only the String instance held in AppState.headerMarker marks
        // a header, not equal text.
        final boolean isHeader = ((String) items.elements[0]) == AppState.headerMarker;
        final Font font = isHeader
            ? Font.getFont(AppState.bodyText.getFace(), Font.STYLE_BOLD, AppState.bodyText.getSize())
            : AppState.bodyText;

        final int fullSepWidth = font.stringWidth(SEPARATOR);
        final int ellipsisWidth = font.stringWidth(ELLIPSIS);
        int totalShrink = 0;
        int lastEllipsisPos = 0;

        // Order in which the items are fitted; each one leaves room for the ellipses of those still to come.
        final int[] priority = new int[size];
        // Three items are fitted in the order item 2, item 0, item 1; two items as item 1, then
        // item 0; any other count from the last item to the first.
        if (size == 3) {
            priority[2] = 2; priority[1] = 0; priority[0] = 1;
        } else if (size == 2) {
            priority[1] = 1; priority[0] = 0;
        } else {
            for (int idx = 0; idx < size; ++idx) { priority[idx] = idx; }
        }

        // Width left for text once the size - 1 separators are subtracted; for example, width 100
        // with a 10 px separator and two items gives 90.
        final int maxWidth = width - (size - 1) * fullSepWidth;
        for (int idx = size - 1; idx >= 0; --idx) {
            // Budget for this item: the text width, minus room for one ellipsis per item still to
            // be fitted, minus what earlier passes used. Continuing the example with a 9 px
            // ellipsis, the first pass (idx 1) gets 90 - 9 = 81, and if that item measures 50 px,
            // the next pass gets 90 - 0 - 50 = 40.
            final int tmp = (maxWidth - ellipsisWidth * idx) - totalShrink;
            final int maxOffset = (tmp >= 0) ? tmp : 0;
            final int offset = maxOffset;
            final int itemIdx = priority[idx];
            final String text = ((String) items.elements[itemIdx]);
            final int len = text.length();
            int gap = offset;
            int ellipsisIdx = -1;
            // Subtracts each char width from the budget; the first position where the remaining
            // room can no longer hold an ellipsis becomes the cut point.
            for (int pos = 0; gap >= 0 && pos < len; ++pos) {
                final char ch = text.charAt(pos);
                gap -= font.charWidth(ch);
                if (ellipsisIdx == -1 && (gap - ellipsisWidth) < 0) {
                    ellipsisIdx = pos;
                    lastEllipsisPos = gap - ellipsisWidth;
                }
            }
            // The whole text fit, so there is no clip, and the item uses exactly the width of its
            // characters.
            if (gap >= 0) {
                clipIndex[itemIdx] = -1;
                final int shrink = offset - gap;
                clipOffset[itemIdx] = shrink;
                totalShrink += shrink;
            } else {
                // The text overflowed, so it is cut before ellipsisIdx, and the recorded width
                // covers the characters through that position plus the ellipsis.
                clipIndex[itemIdx] = ellipsisIdx;
                final int shrink = offset - lastEllipsisPos;
                clipOffset[itemIdx] = shrink;
                totalShrink += shrink;
            }
        }

        final com.freerange.client.StringBuffer outBuf = displayBuffer;
        outBuf.length = 0;
        // Builds the row in original item order, whatever order the widths were fitted in.
        for (int idx = 0; idx < size; ++idx) {
            final String text = (String) items.elements[idx];
            final int clip = clipIndex[idx];
            if (clip != -1) {
                outBuf.append(text.substring(0, clip));
                outBuf.append(ELLIPSIS);
            } else {
                outBuf.append(text);
            }
            if (idx < size - 1) { outBuf.append(SEPARATOR); }
        }
    }

    final boolean handlePointer(final int relX, final int relY, final int type) {
        int xPos = indent;
        final int maxIdx = items.getSize() - 1;
        // With three items, a tap inside the first item's span gives 3 and a tap inside the second
        // gives 2; a tap past both spans stops the walk at maxIdx and gives 1.
        int idx = items.getSize();
        // Walk the item widths until relX falls inside one; idx counts down from the item count.
        for (int selected = 0; selected < maxIdx
                && (relX < xPos || relX > xPos + clipOffset[selected] + 2); ++selected) {
            xPos += clipOffset[selected] + 2;
            --idx;
        }
        owner.canvas.app.processKey(2, idx);
        return true;
    }

    final void paint(final Graphics g, final int drawX, final boolean isSelected) {
        if (items.getSize() == 0) { return; }
        final boolean isHeader = ((String) items.elements[0]) == AppState.headerMarker;
        // Uses the same font choice as layoutItems, so the drawn text matches the widths that were
        // measured.
        if (isHeader)
            g.setFont(Font.getFont(AppState.bodyText.getFace(), Font.STYLE_BOLD,
                    AppState.bodyText.getSize()));
        else
            g.setFont(AppState.bodyText);
        g.setColor(ListView.idleB);
        g.drawChars(displayBuffer.chars, 0, displayBuffer.length,
                0, padding, Graphics.TOP | Graphics.LEFT);
        // The default font is restored, so later painting does not inherit this one.
        g.setFont(Font.getDefaultFont());
    }
}
