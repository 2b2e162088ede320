/*
 * Shows a vertically scrolling list of rows on a ReaderCanvas. Each row slot holds a chain of
 * HtmlField objects linked through nextRecycled, and row i spans itemTops[i] to itemTops[i+1] in
 * content coordinates. With style bit 0x2 the list is lazy: resetItems or setItemCount create
 * 10-pixel placeholder rows, and ensureItemLaidOut builds a row on demand through measureItem,
 * with addItem filing fields into hintIndex, then moves later rows and scrollY to absorb the
 * height difference. Without that bit, addItem appends rows and relayout takes row positions from
 * each field's offsetY and height. Pointer handling, moveFocus and paint all read and update the
 * shared scrollY, focusIndex and focused state.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ListView
{
    /**
     * Number of row slots in use; itemTops and itemFixed always need one entry beyond this,
     * holding the end of the last row.
     */
    protected short itemCount;
    /**
     * Row slots, each holding the head of a chain linked by nextRecycled; a slot is null while its
     * row is unbuilt or after it was released.
     */
    protected HtmlField[] items;
    /**
     * Cached field of the focused row, chosen by getItemAt; removeItem and resetItems clear it,
     * and getFocused or setFocus refill it.
     */
    protected HtmlField focused;
    short offsetX;
    short top;
    public int height;
    short width;
    /**
     * Bit flags read throughout: 0x2 lazy rows, 0x4 filled background, 0x8 or 0x10 separator line
     * at the top or bottom, 0x40 eviction of far rows, 0x80 item-wise scrolling, 0x200 black
     * strips on the right and bottom, 0x400 shaded lines below, 0x800 accent background, 0x1000
     * bar background, 0x2000 no scrollbar.
     */
    short style;
    short pendingShift;
    /**
     * Counts loaded fields, not rows: each field of a chain adds one when its row is built and
     * subtracts one when released.
     */
    private short visibleCount;
    ReaderCanvas canvas;
    /**
     * Slot that addItem fills in lazy mode; ensureItemLaidOut sets it just before calling
     * measureItem.
     */
    protected short hintIndex;
    /**
     * minIndex and maxIndex bound the loaded rows for eviction; both stay -1 until the first row
     * is built.
     */
    private short minIndex;
    private short maxIndex;
    private short focusIndex;
    // Height hidden by a collapsed item; 0 while the item is shown
    private short[] itemFixed;
    /**
     * Row start offsets in content coordinates; itemTops[itemCount] equals contentHeight in lazy
     * mode.
     */
    int[] itemTops;
    /**
     * -1 unless the scrollbar thumb is being dragged, in which case it holds the latest pointer y.
     */
    short dragY;
    public int contentHeight;
    ListView parentList;
    /**
     * Content offset shown at the viewport's top edge; the scrolling methods clamp it at 0.
     */
    int scrollY;
    /**
     * Offset stored by resetItems with keepOffset and subtracted from scrollY by paint right after
     * it builds the first missing row.
     */
    private int pendingAdjust;
    public boolean enabled;
    static int idleA;
    static int idleB;
    static int focusBackground;
    static int background;
    static int highlight;
    static int thumbColor;
    static int lineColor;
    /**
     * Theme version the thumb bevel colours were derived for; -1 forces the first derivation.
     */
    private static int cachedStamp;
    private static int thumbLight;
    private static int thumbDark;
    
    final int getItemCount() {
        return (int)this.itemCount;
    }
    
    final int getItemTop(final int index) {
        return this.itemTops[index];
    }
    
    final int getFocusIndex() {
        return (int)this.focusIndex;
    }
    
    final boolean getEnabled() {
        return this.enabled;
    }
    
    /**
     * A row is auto-sized (shown) when itemFixed holds 0; a positive value is the height hidden by
     * collapsing it.
     */
    final boolean isItemAuto(final int index) {
        return this.itemFixed[index] == 0;
    }
    
    /**
     * With a canvas attached, top and height are also zeroed, so the viewport covers no area until
     * something sets them again.
     */
    public final void setEnabled(final boolean enabled) {
        if (this.canvas == null) {
            this.enabled = enabled;
        }
        else {
            this.enabled = enabled;
            this.top = 0;
            this.height = 0;
        }
    }
    
    final boolean isItemInView(final int index) {
        // index == itemCount is allowed and tests the end of the last row; larger indices are
        // rejected.
        if (index > this.itemCount) {
            return false;
        }
        // Converts the row's content offset to screen y; e.g. top 20, row top 150, scrollY 100
        // gives 70, inside a 100-high viewport spanning 20..119.
        final int itemY = this.itemTops[index] + this.top - this.scrollY;
        return itemY >= this.top && itemY < this.top + this.height;
    }
    
    final void scrollBy(final int delta) {
        // Only the lower bound is clamped; the caller must keep scrollY below contentHeight -
        // height.
        this.scrollY += delta;
        if (this.scrollY < 0) {
            this.scrollY = 0;
        }
    }
    
    public ListView(final int style) {
        this.dragY = -1;
        this.hintIndex = 0;
        this.minIndex = -1;
        this.maxIndex = -1;
        this.parentList = null;
        this.scrollY = 0;
        this.pendingAdjust = 0;
        this.enabled = true;
        this.offsetX = 0;
        this.top = 0;
        this.width = ReaderCanvas.screenWidth;
        this.style = (short)style;
        // Lazy lists leave the arrays null until resetItems or setItemCount allocate them; other
        // lists start with room for four rows.
        if ((this.style & 0x2) != 0x2) {
            this.items = new HtmlField[4];
            this.itemTops = new int[5];
            this.itemFixed = new short[5];
        }
    }
    
    final void addItem(final HtmlField field) {
        short slot;
        // Lazy lists file the field under hintIndex without changing itemCount; other lists append
        // a new row at itemCount.
        if ((this.style & 0x2) > 0) {
            slot = this.hintIndex;
        }
        else {
            // Grows by exactly one slot when full, keeping itemTops and itemFixed one entry longer
            // than items.
            if (this.itemCount + 1 > this.items.length) {
                final HtmlField[] items = new HtmlField[this.itemCount + 1];
                System.arraycopy(this.items, 0, items, 0, this.itemCount);
                this.items = items;
                final int[] itemTops = new int[this.itemCount + 2];
                System.arraycopy(this.itemTops, 0, itemTops, 0, this.itemCount);
                this.itemTops = itemTops;
                final short[] itemFixed = new short[this.itemCount + 2];
                System.arraycopy(this.itemFixed, 0, itemFixed, 0, this.itemCount);
                this.itemFixed = itemFixed;
            }
            slot = this.itemCount;
        }
        HtmlField last = null;
        // A slot that already has a chain gets the new field linked at its tail, so one row can
        // hold several fields.
        if (this.items[slot] != null) {
            for (last = this.items[slot]; last.nextRecycled != null; last = last.nextRecycled) {}
        }
        if (last == null) {
            this.items[slot] = field;
        }
        else {
            last.nextRecycled = field;
        }
        // repaintItem reads the row index back to find the row's bounds.
        field.row = (short)slot;
        field.nextRecycled = null;
        if ((this.style & 0x2) == 0x0) {
            ++this.itemCount;
        }
        // Marks this list as the field's owner.
        field.owner = this;
    }
    
    final boolean removeItem(final int index) {
        boolean removed = false;
        if (index >= this.itemCount) {
            return false;
        }
        // Clears the cached focus when the focused row goes, so getFocused rebuilds it later.
        if (index == (int)this.focusIndex) {
            this.focused = null;
        }
        HtmlField head;
        if ((head = this.items[index]) != null) {
            HtmlField next = head.nextRecycled;
            // Releases every field of the chain and takes each one off visibleCount; minIndex and
            // maxIndex are left as they are.
            head.release(true);
            --this.visibleCount;
            while (next != null) {
                final HtmlField current = next;
                next = next.nextRecycled;
                current.release(true);
                --this.visibleCount;
            }
            this.items[index] = null;
            removed = true;
        }
        return removed;
    }
    
    /**
     * count selects the mode: -2 releases the rows only and keeps focus, scroll and itemCount; -1
     * also zeroes itemCount and keeps the arrays; 0, or any count on a non-lazy list, leaves
     * one-slot arrays; a positive count on a lazy list makes that many 10-pixel placeholders.
     */
    final void resetItems(final boolean keepOffset, final int count) {
        if (count != -2) {
            if (keepOffset && this.itemTops != null) {
                // Records where the focused row sat on screen, minus 10 for each shown row above
                // it; e.g. focus 3 at top 150 with scrollY 100 and no collapsed rows gives 50 - 30
                // = 20.
                this.pendingAdjust = this.itemTops[(int)this.focusIndex] - this.scrollY;
                for (int i = 0; i < (int)this.focusIndex; ++i) {
                    if (this.itemFixed[i] == 0) {
                        this.pendingAdjust -= 10;
                    }
                }
            }
            else {
                this.pendingAdjust = 0;
            }
            this.focused = null;
            this.focusIndex = 0;
            this.scrollY = 0;
            this.contentHeight = 0;
            this.pendingShift = 0;
            this.hintIndex = 0;
        }
        this.visibleCount = 0;
        // Releases every chain from the last row down and nulls each slot.
        for (int j = this.itemCount - 1; j >= 0; --j) {
            HtmlField head;
            if ((head = this.items[j]) != null) {
                HtmlField next = head.nextRecycled;
                head.release(true);
                while (next != null) {
                    final HtmlField current = next;
                    next = next.nextRecycled;
                    current.release(true);
                }
            }
            this.items[j] = null;
        }
        if (count == -2) {
            return;
        }
        this.itemCount = 0;
        if (count == -1) {
            return;
        }
        if ((this.style & 0x2) <= 0 || count <= 0) {
            this.items = new HtmlField[1];
            this.itemTops = new int[2];
            this.itemFixed = new short[2];
            return;
        }
        this.itemCount = (short)count;
        // Arrays are reallocated only when too small, otherwise reused with their old contents
        // overwritten below.
        if (this.items == null || count > this.items.length) {
            this.items = new HtmlField[count];
            this.itemTops = new int[count + 1];
            this.itemFixed = new short[count + 1];
        }
        int nextTop = 0;
        // Fills count + 1 tops 10 pixels apart; e.g. count 3 gives 0, 10, 20, 30 and contentHeight
        // 30.
        for (int k = 0; k <= count; ++k) {
            this.itemTops[k] = nextTop;
            this.itemFixed[k] = 0;
            nextTop += 10;
        }
        this.contentHeight = this.itemTops[count];
    }
    
    /**
     * Returns true if shrinking removed a row that was on screen, so the caller can tell whether a
     * repaint is needed.
     */
    final boolean setItemCount(final int count) {
        this.pendingShift = 0;
        boolean removedVisible = false;
        if ((this.style & 0x2) > 0) {
            if (this.items == null) {
                this.resetItems(false, 0);
            }
            final short oldCount = this.itemCount;
            // Read before any reallocation: the old end of content, where new placeholder rows
            // begin.
            int nextTop = this.itemTops[(int)oldCount];
            // Grows with 16 spare slots, so a run of small increases reallocates rarely; only the
            // first oldCount tops are copied because the fill loop below rewrites the rest.
            if (this.items == null || count >= this.items.length) {
                final HtmlField[] items = new HtmlField[count + 16];
                System.arraycopy(this.items, 0, items, 0, oldCount);
                this.items = items;
                final int[] itemTops = new int[count + 16 + 1];
                System.arraycopy(this.itemTops, 0, itemTops, 0, oldCount);
                this.itemTops = itemTops;
                final short[] itemFixed = new short[count + 16 + 1];
                System.arraycopy(this.itemFixed, 0, itemFixed, 0, oldCount);
                this.itemFixed = itemFixed;
            }
            if (count >= oldCount) {
                // New rows are 10-pixel placeholders appended after the old end; e.g. old end 30,
                // growing from 3 to 5 rows sets tops 30, 40, 50.
                for (int i = oldCount; i <= count; ++i) {
                    this.itemTops[i] = nextTop;
                    this.itemFixed[i] = 0;
                    nextTop += 10;
                }
            }
            else {
                // Runs through oldCount inclusive; removeItem ignores indices at or past
                // itemCount, which still holds the old count here.
                for (int j = count; j <= (int)oldCount; ++j) {
                    if (!removedVisible && this.isItemInView(j)) {
                        removedVisible = true;
                    }
                    this.removeItem(j);
                }
            }
            this.itemCount = (short)count;
            this.contentHeight = this.itemTops[count];
        }
        else {
            // A non-lazy list is simply emptied, whatever count was asked for.
            this.itemCount = 0;
            this.items = new HtmlField[1];
            this.itemTops = new int[2];
            this.itemFixed = new short[2];
        }
        return removedVisible;
    }
    
    final void relayout() {
        this.contentHeight = 0;
        for (int i = 0; i < this.itemCount; ++i) {
            HtmlField head;
            if ((head = this.items[i]) != null) {
                for (HtmlField field = head; field != null; field = field.nextRecycled) {
                    // Fields with flag 0x20000 keep their width across setContent, which could
                    // otherwise change it.
                    int savedWidth = 0;
                    final int oldHeight = field.height;
                    if ((field.flags & 0x20000) > 0) {
                        savedWidth = field.width;
                    }
                    // Re-lays out the field's own content in place, then compares heights to move
                    // the rows.
                    field.setContent(field.displayMode, field.text, field.indent, field.offsetY, null);
                    if ((field.flags & 0x20000) > 0) {
                        field.width = (short)savedWidth;
                    }
                    int growth;
                    if ((growth = field.height - oldHeight) != 0 && (this.style & 0x2) > 0) {
                        // In lazy mode a collapsed row only changes its hidden height; a shown row
                        // pushes every later top, including the end entry, by the growth.
                        if (this.itemFixed[i] > 0) {
                            this.itemFixed[i] += growth;
                        }
                        else {
                            for (int j = i + 1; j <= this.itemCount; ++j) {
                                this.itemTops[j] += growth;
                            }
                        }
                    }
                    else if ((this.style & 0x2) == 0x0) {
                        // Non-lazy rows take their span directly from the field, and contentHeight
                        // becomes the lowest field bottom seen.
                        final int offsetY = field.offsetY;
                        final int fieldHeight = field.height;
                        this.itemTops[i] = offsetY;
                        this.itemTops[i + 1] = offsetY + fieldHeight;
                        if (offsetY + fieldHeight > this.contentHeight) {
                            this.contentHeight = offsetY + fieldHeight;
                        }
                    }
                }
            }
        }
        // One extra pixel for the separator line; in lazy mode the assignment below replaces it
        // with the last row end.
        if ((this.style & 0x8) > 0 || (this.style & 0x10) > 0) {
            ++this.contentHeight;
        }
        if ((this.style & 0x2) > 0) {
            this.contentHeight = this.itemTops[this.itemCount];
        }
    }
    
    // action: 0 = press, 1 = drag, 2 = release
    final void pointerEvent(final int x, final int y, final int action) {
        // Sends a key release of code 0 to the canvas before any pointer handling.
        this.canvas.keyReleased(0);
        // A press on the scrollbar pages up or down, or grabs the thumb
        if (this.contentHeight > this.height && action == 0 && x >= 0 + this.width - 8 - 4 - 2) {
            int ratio;
            int thumbY;
            // Same thumb position as paint uses; e.g. scrollY 50, contentHeight 300, height 100
            // gives ratio 250 and thumbY 250 * 75 / 1000 = 18.
            if ((thumbY = (ratio = this.scrollY * 1000 / (this.contentHeight - this.height)) * (this.height - 24 - 1) / 1000) > this.height - 24 - 1) {
                thumbY = this.height - 24 - 1;
            }
            // Presses more than 8 pixels above or below the 24-pixel thumb start a PollingTask of
            // kind 2 or 3, run once at once; a press near the thumb starts a drag.
            if (y < thumbY - 8) {
                this.canvas.repeatTask = new PollingTask(2, null, this, null);
            }
            else if (y > thumbY + 24 + 8) {
                this.canvas.repeatTask = new PollingTask(3, null, this, null);
            }
            else {
                this.dragY = (short)y;
            }
            if (this.canvas.repeatTask != null) {
                AppState.timer.schedule(this.canvas.repeatTask, 0L);
            }
            return;
        }
        boolean pending = true;
        for (int i = 0; i < (int)this.itemCount && pending; ++i) {
            HtmlField head;
            if ((head = this.items[i]) != null) {
                for (HtmlField field = head; field != null; field = field.nextRecycled) {
                    int fieldTop;
                    if ((this.style & 0x2) > 0) {
                        // Lazy rows add their row top to the field's offsetY; non-lazy fields
                        // carry their full content position in offsetY.
                        fieldTop = this.itemTops[i] + field.offsetY - this.scrollY;
                    }
                    else {
                        fieldTop = field.offsetY - this.scrollY;
                    }
                    int fieldBottom = fieldTop + field.height;
                    // The very last field's hit area extends a full viewport down, so taps below
                    // the content still reach it.
                    if (i == (int)this.itemCount - 1 && field.nextRecycled == null) {
                        fieldBottom += this.height;
                    }
                    // Collapsed rows never take pointer input.
                    if (x >= field.indent && x <= field.indent + field.width && y >= fieldTop && y <= fieldBottom && this.itemFixed[i] == 0) {
                        if (action == 0) {
                            // On press the field decides; if handlePointer returns false, the
                            // search goes on to later fields and rows.
                            pending = !field.handlePointer(x, y - fieldTop, i);
                        }
                        else {
                            if (action == 1) {
                                // Drags go to the field via onSizeChanged, and any hit on a drag
                                // or release ends the search.
                                field.onSizeChanged(x, y - fieldTop);
                            }
                            pending = false;
                        }
                        if (!pending) {
                            // Only leaves the chain; the outer loop stops because pending is now
                            // false.
                            break;
                        }
                    }
                }
            }
        }
    }
    
    final void pointerDragged(final int x, final int y) {
        if (this.dragY != -1) {
            this.dragY = (short)y;
            // Non-lazy or single-row lists map the pointer to a proportional scroll, centring the
            // thumb on it; e.g. contentHeight 300, height 100, y 62 gives 300 * 50 / 100 = 150,
            // then clamped to 0..200.
            if ((this.style & 0x2) == 0x0 || this.itemCount == 1) {
                this.scrollY = this.contentHeight * (y - 12) / this.height;
                if (this.scrollY > this.contentHeight - this.height) {
                    this.scrollY = this.contentHeight - this.height;
                }
                if (this.scrollY < 0) {
                    this.scrollY = 0;
                }
            }
            else {
                // Lazy lists map the pointer to a row index instead and scroll that row to the
                // top; e.g. 40 rows, height 100, y 25 gives row 10.
                this.focusIndex = (short)(this.itemCount * y / this.height);
                short selectable;
                // The index is clamped into range only when findSelectable finds no row.
                if ((selectable = (short)this.canvas.app.findSelectable(this, (int)this.focusIndex, (byte)0)) != -1) {
                    this.focusIndex = selectable;
                }
                else if (this.focusIndex >= this.itemCount) {
                    this.focusIndex = (short)(this.itemCount - 1);
                }
                else if (this.focusIndex < 0) {
                    this.focusIndex = 0;
                }
                this.scrollY = this.itemTops[(int)this.focusIndex];
            }
            // Starts one PollingTask of kind 6 repeating every 50 ms for the drag; later drag
            // events reuse it.
            if (this.canvas.repeatTask == null) {
                this.canvas.repeatTask = new PollingTask(6, null, this, null);
                AppState.timer.schedule(this.canvas.repeatTask, 0L, 50L);
            }
            return;
        }
        this.pointerEvent(x, y, 1);
    }
    
    final void pointerReleased(final int x, final int y) {
        if (this.dragY != -1) {
            // Ends a thumb drag through the app and repaints to redraw the thumb in its normal
            // colour.
            this.canvas.app.releaseDrag(this, true);
            this.dragY = -1;
            this.repaint();
            return;
        }
        this.pointerEvent(x, y, 2);
    }
    
    /**
     * Moves focus one selectable row (or to targetIndex) and scrolls to keep it visible. With
     * measureOnly it only returns how far the target lies outside the viewport. Otherwise it
     * returns 1 when the focus index changed and 0 when nothing moved. step fixes the scroll
     * amount; noScroll suppresses scrolling.
     */
    final int moveFocus(final boolean forward, final int targetIndex, final boolean measureOnly, final int step, final boolean noScroll) {
        int result = 0;
        int shift = 0;
        boolean outOfView = false;
        // Item-wise stepping applies with style 0x80, an explicit step or no pointer; otherwise
        // pointer devices scroll by pages.
        final boolean itemStep = (this.style & 0x80) > 0 || step != -1 || !AppState.hasPointer;
        HtmlField previous;
        if ((previous = this.focused) == null) {
            this.setFocus((int)this.focusIndex, true);
            if ((previous = this.focused) == null) {
                return 0;
            }
        }
        final short previousIndex = this.focusIndex;
        // Focus can only move away from an editable field; otherwise the branch below just checks
        // whether that field is out of view.
        if (this.itemCount != 0 && previous.editable) {
            int next = this.focusIndex;
            if (targetIndex != -1) {
                next = targetIndex;
            }
            else {
                int selectable;
                // Without a target, findSelectable picks the next row in the given direction; if
                // it returns -1, a plain step of one row is used, clamped to the first or last
                // row.
                if ((selectable = this.canvas.app.findSelectable(this, (int)this.focusIndex, forward ? ((byte)1) : ((byte)(-1)))) != -1) {
                    next = selectable;
                }
                else if (forward) {
                    if (++next >= this.itemCount) {
                        next = this.itemCount - 1;
                    }
                }
                else if (--next < 0) {
                    next = 0;
                }
            }
            if (this.items[next] == null) {
                this.ensureItemLaidOut(next);
            }
            HtmlField target;
            if ((target = this.getItemAt(next)) == null) {
                return 0;
            }
            // Row span relative to the viewport top; e.g. height 100, scrollY 0, target tops
            // 90..120 gives bottom 120 and a forward shift of 20.
            final int itemTop = this.itemTops[next] - this.scrollY;
            final int itemBottom = itemTop + (this.itemTops[next + 1] - this.itemTops[next]);
            if (!forward && itemTop < 0) {
                shift = itemTop;
            }
            else if (forward && itemBottom >= this.height) {
                shift = itemBottom - this.height;
            }
            if (measureOnly) {
                return shift;
            }
            final boolean changed = this.focusIndex != next;
            // Focus only lands on an editable target; result reports whether the index differs
            // from before.
            if (target.editable) {
                this.focusIndex = (short)next;
                this.focused = target;
                result = changed ? 1 : 0;
            }
            // A fully visible new target needs no scroll, only repaints of the old and new rows.
            if (shift == 0 && changed) {
                if (previous != null) {
                    this.repaintItem(previous);
                }
                this.repaintItem(target);
                return 1;
            }
            if (shift != 0 && changed) {
                // In page mode, moving forward scrolls the previous row's bottom to the top, and
                // moving back scrolls by the gap below the target's bottom.
                if (!itemStep) {
                    if (forward) {
                        shift = this.itemTops[previousIndex + 1] - this.scrollY;
                    }
                    else {
                        shift = this.height - itemBottom;
                    }
                }
                else if (shift < 0) {
                    shift = -shift;
                }
            }
            else {
                shift = 0;
            }
            if (itemStep && shift == 0) {
                return 0;
            }
        }
        else {
            // Checks whether the old field's span has left the viewport, which also triggers the
            // scroll below.
            outOfView = previous.offsetY + this.itemTops[previousIndex] - this.scrollY < 0 || previous.offsetY + this.itemTops[previousIndex + 1] - this.scrollY >= this.height;
        }
        if (!measureOnly && !noScroll && (shift != 0 || outOfView)) {
            final int oldScroll = this.scrollY;
            // Scroll unit: the explicit step, or the amount limitWidth gives for the focused
            // field's height.
            final int stepSize = (step == -1) ? previous.limitWidth(previous.height) : step;
            // 0 scrolls by a page, otherwise by steps
            int multiplier = AppState.hasPointer ? 0 : 1;
            if (itemStep) {
                multiplier = 1;
            }
            if (!forward) {
                if (shift == 0) {
                    if (multiplier == 0) {
                        // Page scrolling keeps stepSize pixels of overlap with the previous view.
                        this.scrollY -= this.height - stepSize;
                    }
                    else {
                        this.scrollY -= stepSize * multiplier;
                    }
                }
                else {
                    this.scrollY -= shift;
                }
                if (this.scrollY < 0) {
                    this.scrollY = 0;
                }
            }
            else {
                if (shift == 0) {
                    if (multiplier == 0) {
                        this.scrollY += this.height - stepSize;
                    }
                    else {
                        this.scrollY += stepSize * multiplier;
                    }
                }
                else {
                    this.scrollY += shift;
                }
                if (this.scrollY < 0) {
                    this.scrollY = 0;
                }
                else if (this.scrollY > this.contentHeight - stepSize) {
                    this.scrollY = oldScroll;
                }
            }
            if (oldScroll != this.scrollY) {
                this.repaint();
            }
        }
        return result;
    }
    
    /**
     * takeInput also makes this list the canvas's focused widget. index -1 keeps the current row;
     * others are clamped into range before use.
     */
    public final void setFocus(int index, final boolean takeInput) {
        if (takeInput) {
            this.canvas.focusedWidget = this;
        }
        if (index == -1) {
            index = this.focusIndex;
        }
        if (this.itemCount > 0) {
            if (index >= this.itemCount) {
                index = this.itemCount - 1;
            }
            else if (index < 0) {
                index = 0;
            }
            this.focusIndex = (short)index;
            if (this.items[index] == null) {
                this.ensureItemLaidOut(index);
            }
            HtmlField candidate;
            short selectable;
            // An empty, non-editable or collapsed row hands focus to the row findSelectable
            // returns, if any; otherwise the clamped row keeps focus.
            if (((candidate = this.getItemAt(index)) == null || !candidate.editable || this.itemFixed[index] > 0) && (selectable = (short)this.canvas.app.findSelectable(this, (int)this.focusIndex, (byte)0)) != -1) {
                if (selectable != index && this.items[index] == null) {
                    this.ensureItemLaidOut(index);
                }
                index = selectable;
            }
            // The chosen row is built before getItemAt reads it, so focused is non-null whenever
            // the build succeeds.
            if (this.items[index] == null) {
                this.ensureItemLaidOut(index);
            }
            this.focusIndex = (short)index;
            this.focused = this.getItemAt(index);
        }
        else {
            // With no rows the focus is reset to row 0 and no field.
            this.focusIndex = 0;
            this.focused = null;
        }
    }
    
    final void collapseItem(final int index, final boolean expand) {
        // Returns early for an out-of-range index or a row already in the requested state, so
        // collapsing twice never hides height twice.
        if (this.itemFixed == null || index >= this.itemCount || (expand && this.itemFixed[index] == 0) || (!expand && this.itemFixed[index] > 0)) {
            return;
        }
        if (index >= 0 && index < this.itemCount) {
            final int focusTop = this.itemTops[(int)this.focusIndex];
            if (!expand) {
                // Collapsing stores the row's height in itemFixed and pulls every later top, and
                // contentHeight, up by it.
                final int itemHeight = this.itemTops[index + 1] - this.itemTops[index];
                this.itemFixed[index] = (short)itemHeight;
                for (int i = index + 1; i <= this.itemCount; ++i) {
                    this.itemTops[i] -= itemHeight;
                }
                this.contentHeight -= itemHeight;
                if (index == (int)this.focusIndex) {
                    // If the focused row collapsed, setFocus moves focus to a selectable row.
                    this.setFocus((int)this.focusIndex, false);
                }
            }
            else if (expand) {
                final short hiddenHeight = this.itemFixed[index];
                for (int j = index + 1; j <= this.itemCount; ++j) {
                    this.itemTops[j] += hiddenHeight;
                }
                this.itemFixed[index] = 0;
                this.contentHeight += hiddenHeight;
            }
            // Moves scrollY by how far the focused row's top moved, so it stays at the same screen
            // position; e.g. collapsing a 30-pixel row above a focus at 200 lowers both its top
            // and scrollY by 30.
            final int scrollY = this.scrollY + (this.itemTops[(int)this.focusIndex] - focusTop);
            this.scrollY = scrollY;
            if (scrollY < 0) {
                this.scrollY = 0;
            }
        }
    }
    
    /**
     * Default produces no row and reports height 0, so ensureItemLaidOut leaves the slot empty.
     */
    protected int measureItem(final int index) {
        return 0;
    }
    
    // Builds a missing item and returns how far the focused row moved
    private int ensureItemLaidOut(final int index) {
        int scrollShift = 0;
        if (index >= this.itemCount) {
            return 0;
        }
        if (this.items[index] == null) {
            // addItem in lazy mode files new fields under hintIndex, so this slot receives
            // whatever measureItem adds.
            this.hintIndex = (short)index;
            final int measured = this.measureItem(index);
            HtmlField head;
            if ((head = this.items[index]) != null) {
                if (index == (int)this.focusIndex) {
                    this.focused = this.getItemAt(index);
                }
                final short collapsed = this.itemFixed[index];
                // Compares the measured height with the placeholder span, or the hidden height
                // when collapsed; e.g. a 10-pixel placeholder measured at 42 gives diff 32.
                final int oldHeight = (collapsed == 0) ? (this.itemTops[index + 1] - this.itemTops[index]) : collapsed;
                if (oldHeight != measured) {
                    final int diff = measured - oldHeight;
                    if (collapsed > 0) {
                        this.itemFixed[index] += diff;
                    }
                    else {
                        this.contentHeight += diff;
                        // Rows after this one move by diff; if the focused row is among them,
                        // scrollY moves with it and the amount is returned, which paint subtracts
                        // from its translation.
                        final int focusTop = this.itemTops[(int)this.focusIndex];
                        for (int i = index + 1; i <= this.itemCount; ++i) {
                            this.itemTops[i] += diff;
                        }
                        scrollShift = this.itemTops[(int)this.focusIndex] - focusTop;
                        this.scrollY += scrollShift;
                    }
                }
                HtmlField last;
                // Counts every field of the new chain into visibleCount, then widens the loaded
                // range to include this row.
                for (last = head; last.nextRecycled != null; last = last.nextRecycled, ++this.visibleCount) {}
                ++this.visibleCount;
                if (this.minIndex == -1 || index < this.minIndex) {
                    this.minIndex = (short)index;
                }
                if (this.maxIndex == -1 || index > this.maxIndex) {
                    this.maxIndex = (short)index;
                }
            }
        }
        // Drops the loaded item farthest from the requested one
        if ((this.style & 0x40) > 0 && this.visibleCount > 0 && this.minIndex < this.maxIndex) {
            short evicted;
            // With style 0x40 this runs on every call with more than one row loaded, even when
            // the requested row was already loaded. After evicting, the bound moves on to the
            // next loaded row.
            if (index - this.minIndex < this.maxIndex - index) {
                // A row that was just built lies inside minIndex..maxIndex, and the farther end is
                // chosen, so the evicted row is never that one; e.g. min 2, max 10, index 4 evicts
                // row 10.
                evicted = this.maxIndex--;
                while (this.minIndex <= this.maxIndex && this.items[this.maxIndex] == null) {
                    --this.maxIndex;
                }
            }
            else {
                evicted = this.minIndex++;
                while (this.minIndex <= this.maxIndex && this.items[this.minIndex] == null) {
                    ++this.minIndex;
                }
            }
            HtmlField evictedHead;
            if ((evictedHead = this.items[evicted]) != null) {
                HtmlField next = evictedHead.nextRecycled;
                evictedHead.release(true);
                while (next != null) {
                    final HtmlField current = next;
                    next = next.nextRecycled;
                    current.release(true);
                    --this.visibleCount;
                }
                --this.visibleCount;
            }
            // The slot is nulled even if it was already empty, so a later visit rebuilds it.
            this.items[evicted] = null;
        }
        return scrollShift;
    }
    
    final HtmlField getFocused() {
        if (this.focused == null) {
            this.focused = this.getItemAt((int)this.focusIndex);
        }
        return this.focused;
    }
    
    final HtmlField getItemAt(final int index) {
        // Index -1 means the focused row.
        final int slot = (index == -1) ? this.focusIndex : index;
        HtmlField head;
        if (this.items == null || (head = this.items[slot]) == null) {
            return null;
        }
        // Returns the first field in the chain that is editable or has flag 0x80, falling back to
        // the chain head.
        for (HtmlField field = head; field != null; field = field.nextRecycled) {
            if (field.editable || (field.flags & 0x80) > 0) {
                return field;
            }
        }
        return head;
    }
    
    final void repaintItem(final HtmlField field) {
        final short fieldWidth = field.width;
        int left;
        if ((field.flags & 0x800) == 0x0) {
            left = field.indent;
        }
        else {
            // Fields with flag 0x800 are right-aligned, leaving 8 pixels at the right edge; paint
            // uses the same placement.
            left = this.width - fieldWidth + field.indent - 8;
        }
        int areaWidth;
        if ((field.flags & 0x800) == 0x0) {
            // For left-aligned fields the width runs from x 0 to the field's right edge.
            areaWidth = left + fieldWidth;
        }
        else {
            areaWidth = fieldWidth;
        }
        final short row = field.row;
        final int rowTop = this.itemTops[row];
        final int origin = this.top - this.scrollY;
        final int rowHeight = this.itemTops[row + 1] - this.itemTops[row];
        int areaHeight;
        // Covers the taller of the field and its row, capped at the viewport height, plus one
        // pixel.
        if (field.height > rowHeight) {
            areaHeight = field.height;
        }
        else {
            areaHeight = rowHeight;
        }
        int clippedHeight;
        if (areaHeight > this.height) {
            clippedHeight = this.height;
        }
        else {
            clippedHeight = areaHeight;
        }
        int areaTop = origin + rowTop;
        // Rows whose top is above or below the viewport are not repainted at all.
        if (areaTop < this.top || areaTop >= this.top + this.height) {
            return;
        }
        // Shifts down one pixel for the top separator or the bar background.
        if ((this.style & 0x8) > 0 || (this.style & 0x1000) > 0) {
            ++areaTop;
        }
        ((Canvas)this.canvas).repaint(left, areaTop, areaWidth, clippedHeight + 1);
    }
    
    final void repaint() {
        ((Canvas)this.canvas).repaint(0, this.top, this.width, this.height);
    }
    
    void paint(Graphics graphics) {
        try {
            // Translates so drawing uses content coordinates; the clip read next is in those
            // coordinates too.
            graphics.translate(0, this.top - this.scrollY);
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipWidth = graphics.getClipWidth();
            int clipHeight = graphics.getClipHeight();
            int visibleTop = clipY;
            int visibleBottom = clipY + clipHeight;
            final short startFocus = this.focusIndex;
            int backgroundColor = 0;
            final boolean hasFocus = this.canvas.focusedWidget == this;
            boolean fullRepaint = false;
            // A clip covering the whole list paints the background once; partial clips fill each
            // row's background instead.
            if (clipWidth >= this.width && clipHeight >= this.height) {
                fullRepaint = true;
            }
            if (clipX < 0) {
                clipX = 0;
            }
            if (clipWidth > this.width) {
                clipWidth = this.width;
            }
            if (clipHeight > this.height) {
                clipHeight = this.height;
            }
            final boolean dynamic = (this.style & 0x2) > 0;
            if ((this.style & 0x4) > 0) {
                if (hasFocus) {
                    backgroundColor = ListView.focusBackground;
                }
                else {
                    backgroundColor = ListView.background;
                }
                // Style 0x800 overrides the focus-dependent colour with Theme.accentColor.
                if ((this.style & 0x800) > 0) {
                    backgroundColor = Theme.accentColor;
                }
                if (fullRepaint) {
                    if ((this.style & 0x1000) > 0) {
                        AppState.drawBar(graphics, backgroundColor, clipX, clipY, clipWidth, this.height - 1);
                    }
                    else {
                        graphics.setColor(backgroundColor);
                        graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
                    }
                }
            }
            if ((this.style & 0x8) > 0) {
                graphics.setColor(ListView.lineColor);
                graphics.drawLine(0, 0, 0 + this.width, 0);
            }
            else if ((this.style & 0x10) > 0) {
                graphics.setColor(ListView.lineColor);
                graphics.drawLine(0, this.height - 1, 0 + this.width, this.height - 1);
            }
            if (fullRepaint && (this.style & 0x200) > 0) {
                graphics.setColor(0);
                graphics.fillRect(clipX + clipWidth, clipY + 2, 2, clipHeight);
                graphics.fillRect(clipX + 2, clipY + clipHeight, clipWidth, 2);
            }
            else if ((this.style & 0x400) > 0) {
                // Brings the third component of the split focus colour to 126 and steps it back in
                // five lines under the list; e.g. 200 gives excess 74, step 14 and values 140 to
                // 196, and a sixth line repeats the last colour.
                final int[] hsv = new int[3];
                AppState.splitRgb(ListView.focusBackground, hsv);
                final int excess = hsv[2] - 126;
                hsv[2] -= excess;
                final int stepValue = excess / 5;
                int lineY = this.height;
                while (lineY < this.height + 5) {
                    hsv[2] += stepValue;
                    graphics.setColor(AppState.joinRgb(hsv));
                    graphics.drawLine(0, lineY, this.width - 1, lineY);
                    ++lineY;
                }
                graphics.drawLine(0, lineY, this.width - 1, lineY);
            }
            final HtmlField[] items = this.items;
            final short itemCount = this.itemCount;
            final int[] itemTops = this.itemTops;
            final short[] itemFixed = this.itemFixed;
            if (items != null && itemCount > 0) {
                int first = 0;
                int last = 0;
                boolean laidOut = false;
                // Walk up, then down, from the focused row to find the rows inside the clip
                for (int pass = 0; pass <= 1; ++pass) {
                    int index = (int)this.focusIndex;
                    while (true) {
                        // Missing rows are built while walking; the graphics translation is moved
                        // opposite to any scroll shift so painting stays consistent with the new
                        // scrollY.
                        if (items[index] == null) {
                            graphics.translate(0, -this.ensureItemLaidOut(index));
                            // A row that cannot be built ends the whole paint.
                            if (items[index] == null) {
                                return;
                            }
                            if (this.pendingAdjust != 0) {
                                this.scrollY -= this.pendingAdjust;
                                graphics.translate(0, this.pendingAdjust);
                                this.pendingAdjust = 0;
                            }
                            // The clip is re-read because the translation just moved it relative
                            // to content coordinates.
                            clipY = graphics.getClipY();
                            clipHeight = graphics.getClipHeight();
                            visibleTop = clipY;
                            visibleBottom = clipY + clipHeight;
                            laidOut = true;
                        }
                        if (pass == 0) {
                            // Climbs while the row starts below the clip top or is collapsed, so
                            // first is the topmost row that reaches the clip.
                            if (index > 0 && (itemTops[index] > visibleTop || itemFixed[index] != 0)) {
                                --index;
                                continue;
                            }
                            first = index;
                        }
                        else {
                            // Descends while the next row starts above the clip bottom or the row
                            // is collapsed, stopping at the last row.
                            if ((itemTops[index + 1] < visibleBottom || itemFixed[index] != 0) && index + 1 != itemCount) {
                                ++index;
                                continue;
                            }
                            last = index;
                        }
                        break;
                    }
                }
                // If building rows changed the focused index, this paint stops.
                if (startFocus != this.focusIndex) {
                    return;
                }
                if (laidOut) {
                    int correction;
                    // After building rows, scrolls by however far the focused row now lies outside
                    // the viewport, so focus stays visible.
                    if ((correction = this.moveFocus(true, (int)this.focusIndex, true, -1, false)) != 0) {
                        this.scrollY += correction;
                        graphics.translate(0, -correction);
                        clipY = graphics.getClipY();
                        clipHeight = graphics.getClipHeight();
                    }
                }
                for (int row = first; first != -1 && row <= last; ++row) {
                    final HtmlField head = items[row];
                    // Collapsed rows draw nothing; an unbuilt row ends the loop.
                    if (itemFixed[row] <= 0) {
                        if (head == null) {
                            break;
                        }
                        boolean selected = false;
                        boolean backgroundDone = false;
                        for (HtmlField field = head; field != null; field = field.nextRecycled) {
                            int rowTop;
                            // Lazy rows pass their top, clamped at 0, to field.paint; non-lazy
                            // rows pass 0.
                            if (!dynamic || (rowTop = itemTops[row]) < 0) {
                                rowTop = 0;
                            }
                            // Fields with flag 0x40 keep a selection set by an earlier field in
                            // the chain; others recompute it.
                            if ((field.flags & 0x40) == 0x0) {
                                selected = (row == (int)this.focusIndex && field.editable);
                            }
                            else if (!selected && row == (int)this.focusIndex && field.editable) {
                                selected = true;
                            }
                            int fieldX;
                            if ((field.flags & 0x800) == 0x0) {
                                fieldX = field.indent;
                            }
                            else {
                                fieldX = this.width - field.width + field.indent - 8;
                            }
                            // Fields left of the clip are skipped, and the first field starting
                            // right of it ends the chain.
                            if (fieldX + field.width < clipX) {
                                continue;
                            }
                            if (clipX + clipWidth < fieldX) {
                                break;
                            }
                            final int fieldY = field.offsetY;
                            // On partial repaints each row's background is filled once, under its
                            // first visible field without flag 0x20.
                            if (!backgroundDone && !fullRepaint && (field.flags & 0x20) == 0x0) {
                                int fillHeight = itemTops[row + 1] - itemTops[row];
                                if (field.height > fillHeight) {
                                    fillHeight = field.height;
                                }
                                graphics.setColor(backgroundColor);
                                if ((this.style & 0x1000) > 0) {
                                    AppState.drawBar(graphics, backgroundColor, fieldX, 0, field.width, this.height - 1);
                                }
                                else {
                                    int fillY;
                                    if (dynamic) {
                                        fillY = rowTop;
                                    }
                                    else {
                                        fillY = field.offsetY;
                                    }
                                    if ((this.style & 0x8) > 0) {
                                        ++fillY;
                                    }
                                    graphics.fillRect(fieldX, fillY, field.width, fillHeight);
                                }
                                backgroundDone = true;
                            }
                            // Each field paints with its origin at its own x and offsetY, then the
                            // translation is undone.
                            graphics.translate(fieldX, fieldY);
                            field.paint(graphics, rowTop, selected);
                            graphics.translate(-fieldX, -fieldY);
                        }
                    }
                }
            }
            if (this.contentHeight > this.height && (this.style & 0x2000) == 0x0) {
                // Same scale as the thumb position in pointerEvent: a 24-pixel thumb on a track of
                // height - 25.
                final int ratio = this.scrollY * 1000 / (this.contentHeight - this.height);
                int thumbY;
                if (this.dragY == -1) {
                    thumbY = ratio * (this.height - 24 - 1) / 1000;
                }
                else {
                    // While dragging, the thumb is centred on the pointer.
                    thumbY = this.dragY - 12;
                }
                if (thumbY > this.height - 24 - 1) {
                    thumbY = this.height - 24 - 1;
                }
                else if (thumbY < 0) {
                    thumbY = 0;
                }
                final int barX = 0 + this.width - 4 - 2 - 1;
                graphics.setColor(ListView.thumbColor);
                graphics.drawLine(barX, clipY, barX, clipY + clipHeight);
                graphics.setColor((this.dragY == -1) ? ListView.highlight : 16776960);
                // Thumb coordinates add scrollY because drawing is still in content coordinates.
                graphics.fillRect(barX - 4 + 1, thumbY + this.scrollY + 1, 7, 23);
                // Bevel colours come from the thumb's fill colour, 63 above and below in its third
                // component, and are recomputed only when AppState.themeVersion changes.
                if (ListView.cachedStamp == -1 || ListView.cachedStamp != AppState.themeVersion) {
                    final int[] hsv = new int[3];
                    AppState.splitRgb(graphics.getColor(), hsv);
                    final int brightness = hsv[2];
                    hsv[2] = brightness + 63;
                    ListView.thumbLight = AppState.joinRgb(hsv);
                    hsv[2] = brightness - 63;
                    ListView.thumbDark = AppState.joinRgb(hsv);
                    ListView.cachedStamp = AppState.themeVersion;
                }
                final int thumbTop = thumbY + this.scrollY;
                final int thumbLeft = barX - 4;
                final int thumbBottom = thumbTop + 24;
                final int thumbRight = thumbLeft + 8;
                graphics.setColor(ListView.thumbLight);
                graphics.drawLine(thumbLeft, thumbTop, thumbRight, thumbTop);
                graphics.drawLine(thumbLeft, thumbTop, thumbLeft, thumbBottom);
                graphics.setColor(ListView.thumbDark);
                graphics.drawLine(thumbLeft, thumbBottom, thumbRight, thumbBottom);
                graphics.drawLine(thumbRight, thumbTop, thumbRight, thumbBottom);
                int gripY = 10;
                graphics.setColor(ListView.thumbColor);
                for (int k = 0; k < 3; ++k) {
                    graphics.drawLine(thumbLeft + 2, thumbTop + gripY, thumbRight - 2, thumbTop + gripY);
                    gripY += 2;
                }
            }
            // Returns the vertical translation to 0.
            graphics.translate(0, -graphics.getTranslateY());
        }
        catch (Exception ex) {}
    }
    
    static {
        ListView.idleA = 0;
        ListView.idleB = 0;
        ListView.focusBackground = 13487565;
        ListView.background = 13487565;
        ListView.highlight = 14474460;
        ListView.thumbColor = 8355711;
        ListView.lineColor = 0;
        ListView.cachedStamp = -1;
    }
}
