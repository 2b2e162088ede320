package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class HtmlField {

    public short indent;
    public int offsetY;
    public short width;
    public int height;
    ListView owner;
    byte displayMode;
    
    public int flags;
    /** text content of field */
    com.freerange.client.StringBuffer text;
    private ImagePool firstBox;
    private ImagePool lastBox;
    /** height of a line */
    private int lineHeight;

    byte padding = 2;
    private byte margin = 4;

    public static byte verticalShift;

    boolean editable;
    short row;
    int itemId;
    Object parentField;
    int nameHash;
    int imageWidth;
    private int innerWidth;
    private ObjectList items;
    int focusIndex = -100;
    boolean expanded;
    int scrollTarget;

    static int backgroundColor = 0xf8e627;
    static int shadeColor = 0xa0a0a0;
    static int focusColor = 0xff;
    static int textColor;
    static int borderColor;
    static int highlightColor;
    static int whiteColor = 0xffffff;
    static int shadowColor;

    private static int cachedThemeVersion = -1;
    private static int lightShade;
    private static int darkShade;
    private static HtmlField recycledHead;
    private static HtmlField recycledTail;
    HtmlField nextRecycled;
    /** fonts keyed by style | size */
    private static Hashtable fontCache = new Hashtable();

    HtmlField() {
    }

    final int limitWidth(int width) {
        HtmlField hf = this;
        int i;
        for (i = this.lineHeight;
                i == 0 && hf.nextRecycled != null;
                hf = hf.nextRecycled, i = hf.lineHeight) ;
        if (width > i) {
            if (i > 0) {
                return i;
            }
            return 10;
        }
        return width;
    }

    final void setWidth(int width) {
        this.imageWidth = width;
        this.innerWidth = this.imageWidth - 12;
    }

    final void renderItem(PoolEntry node, boolean force) {
        if (!force) {
            this.owner.canvas.app.requestImage(this.itemId, node.url,
                    AppState.imageMode,
                    node.firstBox.frame == 0 ? this.imageWidth : this.innerWidth, (this.flags & 0x8000) == 0);
            return;
        }
        ObjectList items = this.items;
        int total = items.getSize();
        Object[] arr = items.elements;
        for (int i = 0; i < total; i++) {
            PoolEntry pe;
            if ((pe = (PoolEntry) arr[i]).kind == 2) {
                if (pe.state == 2) {
                    renderItem(pe, false);
                }
            }
        }
    }

    final boolean isExpanded() {
        return this.expanded;
    }

    final int itemCount() {
        if (this.items != null) {
            return this.items.getSize();
        }
        return 0;
    }

    final String getItemText(PoolEntry item) {
        char[] chars = this.text.chars;
        return new String(chars, item.hrefStart, item.hrefLength);
    }

    final String getLinkText(PoolEntry anchor) {
        if (anchor.lastBox != null) {
            int head = anchor.firstBox.start;
            int tail = anchor.lastBox.end;
            char[] chars = this.text.chars;
            return new String(chars, head, tail - head);
        }
        return "";
    }

    public static HtmlField obtain(ListView list) {
        HtmlField field = null;
        if (recycledHead != null) {
            field = recycledHead;
            recycledHead = field.nextRecycled;
            if (recycledHead == null) {
                recycledTail = null;
            }
        }
        if (field == null) {
            field = new HtmlField();
        } else {
            field.flags = 0;
            field.lineHeight = 0;
            field.width = 0;
            field.height = 0;
            field.text = null;
            field.expanded = false;
            field.scrollTarget = 0;
        }
        if (list != null) {
            list.addItem(field);
        }
        return field;
    }

    private void clearLayout() {
        ImagePool run = this.firstBox;
        this.lastBox = null;
        this.firstBox = null;
        while (run != null) {
            ImagePool next = run.next;
            run.release();
            run = next;
        }
        if (this.items != null) {
            int total = this.items.getSize();
            for (int i = 0; i < total; i++) {
                this.items.set(null, i);
            }
            this.items = null;
        }
    }

    synchronized void release(boolean recycle) {
        this.imageWidth = 0;
        if (this.text != null) {
            this.text = null;
        }
        if (this.items != null) {
            ObjectList items = this.items;
            int total = items.getSize();
            Object[] arr = items.elements;
            for (int i = 0; i < total; i++) {
                PoolEntry e;
                (e = (PoolEntry) arr[i]).recycle();
            }
            this.items = null;
        }
        clearLayout();
        if (recycle) {
            if (recycledHead == null) {
                this.nextRecycled = null;
                recycledTail = this;
                recycledHead = this;
            } else {
                recycledTail.nextRecycled = this;
                this.nextRecycled = null;
                recycledTail = this;
            }
            this.owner = null;
            this.parentField = null;
        }
    }

    final boolean updateAnchor(String label, int cursor, boolean loadImage,
            String msg, boolean hideLoader) {
        ObjectList items = this.items;
        PoolEntry first = null;
        if (items == null) {
            return false;
        }
        int total = items.getSize();
        Object[] arr = items.elements;
        for (int k = 0; k < total; k++) {
            PoolEntry pe;
            if ((pe = (PoolEntry) arr[k]).kind == 2) {
                if (pe.url.equals(label)) {
                    if (first == null) {
                        first = pe;
                    }
                    if ((loadImage && pe.state != 0)
                            || (!loadImage && pe.state == 2)) {
                        if (!loadImage) {
                            if (msg != null && msg.length() != 0) {
                                pe.state = 5;
                                pe.message = msg;
                                pe.firstBox.image = ImagePool.errorIcon;
                            } else {
                                pe.state = 1;
                            }
                            continue;
                        }
                        ImagePool loadedPool;
                        boolean releaseLoaded = false;
                        boolean hasImage = false;
                        int w = this.imageWidth;
                        ImagePool placeholder = pe.firstBox;
                        byte[] stateHolder = {0};
                        if (pe.state == 3) {
                            hasImage = true;
                            loadedPool = null;
                        } else if (pe != first) {
                            loadedPool = first.firstBox;
                        } else {
                            releaseLoaded = true;
                            loadedPool = ImagePool.load(label, stateHolder,
                                    placeholder.frame == 0 ? w : this.innerWidth);
                        }
                        if (stateHolder[0] == 2 && pe == first) {
                            pe.state = 2;
                            this.owner.canvas.app.requestImage(this.itemId, pe.url,
                                    AppState.imageMode,
                                    pe.firstBox.frame == 0 ? w : this.innerWidth,
                                    (this.flags & 0x8000) == 0);
                            return false;
                        }
                        pe.state = 0;
                        if (stateHolder[0] == 4) {
                            pe.state = 4;
                            placeholder.image = loadedPool.image;
                        } else if (stateHolder[0] == 5) {
                            pe.state = 5;
                            placeholder.image = loadedPool.image;
                        } else if (hasImage || loadedPool.image != null) {
                            if (!hasImage) {
                                placeholder.image = loadedPool.image;
                            }
                            if (k == cursor) {
                                ImagePool box;
                                if (placeholder.image.getHeight() == 1) {
                                    // a one pixel high image is dropped from the item list
                                    items.remove(k);
                                    if (this.focusIndex != -100 &&
                                            this.focusIndex != 999999 &&
                                            this.focusIndex >= k) {
                                        this.focusIndex--;
                                    }
                                    placeholder.height = -1;
                                    total--;
                                    arr = items.elements;
                                    for (int m = k; m < total; m++) {
                                        PoolEntry q;
                                        (q = (PoolEntry) arr[m]).firstBox.height = (short) m;
                                    }
                                    k--;
                                }
                                for (box = placeholder;
                                        box != null && box.prev != null && box.prev.image != null;
                                        box = box.prev) {
                                }
                                ImagePool tail = placeholder;
                                while (tail != null && tail.next != null &&
                                        tail.next.image != null) {
                                    tail = tail.next;
                                }
                                int preH = tail.y + tail.lineHeight;
                                ImagePool focusBox = null;
                                if (this.focusIndex != -100 && this.focusIndex != 999999) {
                                    focusBox = ((PoolEntry) items.elements[this.focusIndex]).firstBox;
                                }
                                int oldFocusTop = 0;
                                if (focusBox != null) {
                                    oldFocusTop = focusBox.y;
                                }
                                layoutFrom(-1, box);
                                int postH = tail.y + tail.lineHeight;
                                int delta = postH - preH;
                                if (tail != null && tail.next != null) {
                                    ImagePool nb = tail.next;
                                    while (nb != null) {
                                        nb.y += delta;
                                        nb = nb.next;
                                    }
                                }
                                if (box.frame != 0) {
                                    ImagePool pb = box.prev;
                                    while (pb != null && pb.state == -1) {
                                        pb = pb.prev;
                                    }
                                    if (pb != null && pb.state != -1) {
                                        pb.lineHeight += delta;
                                    }
                                }
                                if ((this.flags & 0x80) > 0) {
                                    if (preH < this.owner.scrollY) {
                                        this.owner.scrollY += delta;
                                    }
                                    if (focusBox != null && oldFocusTop != 0 &&
                                            focusBox.y != oldFocusTop) {
                                        this.owner.scrollY += focusBox.y - oldFocusTop;
                                    }
                                    for (int m = this.row + 1; m <= this.owner.itemCount; m++) {
                                        this.owner.itemTops[m] += delta;
                                    }
                                    this.owner.contentHeight = this.offsetY +
                                            this.lastBox.y +
                                            this.lastBox.lineHeight;
                                }
                            } else {
                                pe.state = 3;
                            }
                        }
                        if (releaseLoaded) {
                            loadedPool.image = null;
                            loadedPool.release();
                        }
                    }
                }
            }
        }
        return true;
    }

    final boolean updateAnchorProgress(String label, int percent) {
        ObjectList items = this.items;
        if (items == null) {
            return false;
        }
        int total = items.getSize();
        Object[] arr = items.elements;
        for (int k = 0; k < total; k++) {
            PoolEntry pe;
            if ((pe = (PoolEntry) arr[k]).kind == 2) {
                if (pe.url.equals(label)) {
                    if (pe.state == 2) {
                        pe.percent = (byte) percent;
                        int viewBottom = this.owner.top + this.owner.height;
                        int viewTop = this.owner.top;
                        int itemTop = this.offsetY +
                                (this.owner.top - this.owner.scrollY) +
                                this.padding;
                        ImagePool box = pe.firstBox;
                        itemTop += box.y + box.yOffset - 8;
                        int itemBottom = itemTop + box.image.getHeight() + 8;
                        return itemTop < viewBottom && itemBottom > viewTop;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    final void resetAnchor(String label) {
        ObjectList items = this.items;
        if (items == null) {
            return;
        }
        int total = items.getSize();
        Object[] arr = items.elements;
        for (int k = 0; k < total; k++) {
            PoolEntry pe;
            if ((pe = (PoolEntry) arr[k]).kind == 2 &&
                    pe.url.equals(label) &&
                    pe.state == 2) {
                pe.state = 1;
                pe.percent = -1;
                return;
            }
        }
    }

    boolean handleKey(int key) {
        boolean consumed = false;
        if (this.owner == null) {
            return false;
        }
        int gameAction;
        switch (gameAction = ((Canvas) this.owner.canvas).getGameAction(key)) {
            case 1:
            case 6: {
                int scrollDir = -1;
                if ((this.flags & 0x80) > 0 && this.expanded) {
                    ObjectList items = this.items;
                    int selected = -2;
                    boolean found = false;
                    boolean done = false;
                    PoolEntry anchor = null;
                    PoolEntry next = null;
                    int total = items.getSize() - 1;
                    boolean right = gameAction == 6;
                    if (this.focusIndex != -100 && this.focusIndex != 999999) {
                        anchor = (PoolEntry) items.elements[this.focusIndex];
                    }
                    if (right && this.focusIndex == -100) {
                        selected = 0;
                    } else if (!right && this.focusIndex == 999999) {
                        selected = total;
                    } else if (this.focusIndex != -100 && this.focusIndex != 999999) {
                        if ((!right && this.focusIndex > 0) ||
                                (right && this.focusIndex < total)) {
                            selected = this.focusIndex + (right ? 1 : -1);
                        } else if (!right && this.focusIndex == 0) {
                            selected = -100;
                        } else if (right && this.focusIndex == total) {
                            selected = 999999;
                        }
                    }
                    if (selected >= 0 && selected <= total) {
                        next = (PoolEntry) items.elements[selected];
                    }
                    int viewTop = this.owner.top;
                    int viewBottom = viewTop + this.owner.height;
                    int baseY = this.owner.top - this.owner.scrollY +
                            this.offsetY + this.padding + verticalShift;
                    boolean anchorInline = true;
                    boolean nextInline = true;
                    boolean anchorVisible = true;
                    boolean nextVisible = false;
                    boolean anchorScrolledPast = false;
                    boolean anchorPartial = false;
                    if (anchor != null) {
                        anchorInline = anchor.kind == 1;
                        int pad = anchorInline ? 0 : 8;
                        ImagePool box = anchor.firstBox;
                        int at = baseY + box.y + box.yOffset - pad;
                        int ab = anchorInline ?
                                baseY + anchor.lastBox.y +
                                        anchor.lastBox.yOffset + this.lineHeight :
                                at + box.image.getHeight() + pad;
                        anchorVisible = at < viewBottom && ab > viewTop;
                        anchorScrolledPast = anchorVisible &&
                                (at <= viewTop || ab >= viewBottom);
                    }
                    if (next != null) {
                        nextInline = next.kind == 1;
                        int pad = nextInline ? 0 : 8;
                        ImagePool box = next.firstBox;
                        int at = baseY + box.y + box.yOffset - pad;
                        int ab = nextInline ?
                                baseY + next.lastBox.y +
                                        next.lastBox.yOffset + this.lineHeight :
                                at + box.image.getHeight() + pad;
                        nextVisible = at < viewBottom && ab > viewTop;
                        anchorPartial = nextVisible &&
                                (at < viewTop || ab > viewBottom);
                    }
                    if (anchorInline && nextInline) {
                        if (nextVisible) {
                            this.focusIndex = selected;
                            done = true;
                            if (!anchorPartial) {
                                found = true;
                                scrollDir = 0;
                            }
                        }
                    } else if (anchorVisible && anchorScrolledPast) {
                        if (!nextVisible) {
                            scrollDir = 32;
                        } else if (!anchorPartial) {
                            this.focusIndex = selected;
                            done = true;
                            found = true;
                        } else {
                            this.focusIndex = selected;
                            done = true;
                            found = true;
                            scrollDir = 32;
                        }
                    } else if (nextVisible) {
                        if (!anchorPartial) {
                            this.focusIndex = selected;
                            done = true;
                            found = true;
                            scrollDir = 0;
                        } else {
                            this.focusIndex = selected;
                            done = true;
                            found = true;
                            scrollDir = 32;
                        }
                    }
                    boolean handled = done || found || scrollDir != -1;
                    if (found) {
                        this.owner.repaint();
                        return handled;
                    }
                }
                int before = this.owner.scrollY;
                int moved = this.owner.moveFocus(gameAction == 6, -1, false, scrollDir, false);
                if (moved == 1 && this.displayMode == 2) {
                    if (this.owner != null) {
                        this.owner.canvas.app.onListChanged(this.owner, false);
                    }
                    consumed = true;
                    break;
                }
                consumed = before != this.owner.scrollY;
                break;
            }
            case 8:
                if (!this.expanded && this.items != null && this.items.getSize() > 0) {
                    this.expanded = true;
                    int viewTop = this.owner.top;
                    int viewBottom = viewTop + this.owner.height;
                    boolean visible = false;
                    boolean scrolledPast = false;
                    int idx = 0;
                    int dist = 9999999;
                    int baseY = this.owner.top - this.owner.scrollY + this.offsetY + this.padding;
                    int total = this.items.getSize();
                    Object[] arr = this.items.elements;
                    for (int k = 0; k < total; ++k) {
                        PoolEntry entry = (PoolEntry) arr[k];
                        boolean inline = entry.kind == 1;
                        int pad = inline ? 0 : 8;
                        ImagePool box = entry.firstBox;
                        int at = baseY + box.y + box.yOffset - pad;
                        int ab = inline ?
                                baseY + entry.lastBox.y + entry.lastBox.yOffset +
                                        this.lineHeight :
                                at + box.image.getHeight() + pad;
                        visible = at < viewBottom && ab > viewTop;
                        scrolledPast = visible && (at <= viewTop || ab >= viewBottom);
                        if (visible && !scrolledPast) {
                            this.focusIndex = k;
                            this.owner.repaint();
                            break;
                        }
                        if (visible) {
                            idx = k;
                        } else if (at < viewTop && viewTop - at < dist) {
                            idx = k;
                            dist = viewTop - at;
                        }
                    }
                    if (visible && !scrolledPast) {
                        break;
                    }
                    this.focusIndex = idx;
                    this.owner.repaint();
                    break;
                }
                if (!handleFire(8, 0) && this.owner != null) {
                    this.owner.canvas.app.processKey(8, 0);
                }
                break;
            default:
                break;
        }
        return consumed;
    }

    boolean handleFire(int key, int direction) {
        if ((key == 8 || key == 5) && (this.flags & 0x80) > 0) {
            if (this.focusIndex == -100 || this.focusIndex == 999999) {
                return false;
            }
            PoolEntry anchor = (PoolEntry) this.items.elements[this.focusIndex];
            this.owner.canvas.app.onLinkSelected(this, anchor, -1);
            return true;
        }
        return false;
    }

    boolean handlePointer(int x, int y, int button) {
        if (this.owner == null) {
            return false;
        }
        if (this.displayMode == 2 || (this.flags & 8) > 0 || (this.flags & 0x80) > 0) {
            if ((this.flags & 0x80) > 0) {
                ObjectList items = this.items;
                int total = items.getSize();
                Object[] arr = items.elements;
                int k = 0;
                while (k < total) {
                    PoolEntry pe;
                    ImagePool box;
                    ImagePool tail;
                    tail = box = (pe = (PoolEntry) arr[k]).firstBox;
                    ImagePool next = pe.lastBox;
                    boolean inline = pe.kind == 1;
                    boolean wrapped = false;
                    while (true) {
                        int top = box.y + box.yOffset;
                        short left = box.x;
                        int bottom;
                        int right;
                        if (inline) {
                            bottom = box.y + box.yOffset + this.lineHeight;
                            right = box.x + box.width;
                        } else {
                            bottom = top + box.image.getHeight();
                            right = left + box.image.getWidth() + 8;
                        }
                        if (x >= left && x <= right && y >= top && y <= bottom) {
                            this.expanded = true;
                            this.focusIndex = k;
                            this.owner.repaint();
                            this.owner.canvas.app.onLinkSelected(this, pe, -1);
                            return true;
                        }
                        if (!inline || tail == next || wrapped) {
                            k++;
                            break;
                        }
                        wrapped = (box = box.next) == next;
                    }
                }
            }
            if (this.owner.moveFocus(true, button, false, -1, true) == 1) {
                this.owner.canvas.app.onListChanged(this.owner, false);
            }
            if ((this.flags & 0x10000) <= 0 && x - this.indent <= 24) {
                this.owner.canvas.app.processKey(-1, 0);
            } else {
                try {
                    Thread.sleep(100L);
                } catch (Exception exception) {
                }
                this.owner.canvas.app.processKey(8, 0);
            }
            return true;
        }
        this.owner.canvas.app.onFieldSelected(this);
        return true;
    }

    void onSizeChanged(int w, int h) {
    }

    final void setContent(byte displayMode, com.freerange.client.StringBuffer text,
                          int offsetY, int initialCursor, String labelMeta) {
        if (this.text != null) {
            clearLayout();
        }
        this.displayMode = displayMode;
        this.indent = (short) offsetY;
        this.offsetY = initialCursor;
        if ((this.flags & 0x80) > 0) {
            if ((this.flags & 0x100) > 0 || (this.flags & 0x200) > 0) {
                if (text == null || text.length < 2048) {
                    this.items = new ObjectList(4);
                } else {
                    this.items = new ObjectList(256);
                }
                this.focusIndex = -100;
            }
        }
        this.editable = displayMode == 2;
        this.text = text == null ? new com.freerange.client.StringBuffer(1) : text;
        if (text != null) {
            // line breaks and tabs are removed, entities become control characters
            com.freerange.client.StringBuffer sb = this.text;
            char c4 = 0;
            char c5 = 0;
            char[] data = text.chars;
            int len = sb.length;
            for (int i = 0; i < len; i++) {
                char c = data[i];
                if (c == 13 || c == 10 || c == 9) {
                    sb.deleteCharAt(i);
                    --i;
                    --len;
                } else if ((c == 38 || c == 1) && len - i > 3) {
                    char c1 = data[i + 1];
                    char c2 = data[i + 2];
                    char c3 = data[i + 3];
                    if (len - i > 4) {
                        c4 = data[i + 4];
                    }
                    if (len - i > 5) {
                        c5 = data[i + 5];
                    }
                    if (c1 == 97 && c2 == 109 && c3 == 112 && c4 == 59) {
                        this.flags |= 1;
                        data[i] = 1;
                        sb.delete(i + 1, i + 5);
                        len -= 4;
                        i--;
                    } else if ((c1 == 108 || c1 == 103) && c2 == 116 && c3 == 59) {
                        this.flags |= 1;
                        data[i] = (c1 == 108 ? '\u0002' : '\u0003');
                        sb.delete(i + 1, i + 4);
                        len -= 3;
                    } else if (c1 == 113 && c2 == 117 && c3 == 111 && c4 == 116 && c5 == 59) {
                        this.flags |= 1;
                        data[i] = 4;
                        sb.delete(i + 1, i + 6);
                        len -= 5;
                    } else if (c1 == 110 && c2 == 98 && c3 == 115 && c4 == 112 && c5 == 59) {
                        this.flags |= 1;
                        data[i] = 5;
                        sb.delete(i + 1, i + 6);
                        len -= 5;
                    } else if (c1 == 97 && c2 == 112 && c3 == 111 && c4 == 115 && c5 == 59) {
                        this.flags |= 1;
                        data[i] = 7;
                        sb.delete(i + 1, i + 6);
                        len -= 5;
                    } else if ((c1 == 109 || c1 == 110) && c2 == 100 && c3 == 97 && c4 == 115 && c5 == 104
                            && data[i + 6] == 59) {
                        this.flags |= 1;
                        data[i] = 6;
                        sb.delete(i + 1, i + 7);
                        len -= 6;
                    }
                }
            }
        }
        this.lineHeight = 0;
        if (this.text.length > 0) {
            int styleFlags = 0;
            int fontFlags = 0;
            int fontSize = 8;
            int colorCode = -1;
            int bgCode = -1;
            int stateCode = -1;
            byte workingAlign = 0;
            int frameCode = 0;
            boolean flipped = false;
            int leadSpaces = 0;
            ImagePool curBox = null;
            PoolEntry anchor = null;
            int rawLen = 0;
            com.freerange.client.StringBuffer attrBuf = new com.freerange.client.StringBuffer(32);
            com.freerange.client.StringBuffer buf = this.text;
            char[] data = this.text.chars;
            int len = this.text.length;
            ObjectList itemSet = this.items;
            int cursor = 0;
            int lastChar = 0;
            int[] scratch = new int[2];
            Integer fontKey = null;
            if (AppState.alignMode == 1) {
                fontSize = 0;
            } else if (AppState.alignMode == 2) {
                fontSize = 16;
            }
            int baseSize = fontSize;
            int segmentSize = fontSize;
            int textLen = buf.length;
            int finalLen = textLen - 1;
            for (int i = 0; i < textLen; i++) {
                char c = data[i];
                if ((c == '<' && i != rawLen) || i == finalLen) {
                    // close the running text segment
                    curBox = ImagePool.load(null, null, 0);
                    curBox.start = rawLen;
                    curBox.end = i;
                    if (i == finalLen) {
                        ++curBox.end;
                    }
                    if (fontKey == null || fontKey.intValue() != (fontFlags | segmentSize)) {
                        fontKey = new Integer(fontFlags | segmentSize);
                    }
                    curBox.font = (Font) fontCache.get(fontKey);
                    if (curBox.font == null) {
                        curBox.font = Font.getFont(0, fontFlags, segmentSize);
                        fontCache.put(new Integer(fontFlags | segmentSize), curBox.font);
                    }
                    curBox.height = (short) curBox.font.getHeight();
                    curBox.pad = (short) leadSpaces;
                    curBox.color = colorCode;
                    curBox.bgColor = bgCode;
                    curBox.state = stateCode;
                    curBox.frame = (byte) frameCode;
                    curBox.align = workingAlign;
                    curBox.anchor = anchor;
                    curBox.flipped = flipped;
                    if (anchor != null && anchor.firstBox == null) {
                        anchor.firstBox = curBox;
                    }
                    if (this.firstBox == null) {
                        this.lastBox = curBox;
                        this.firstBox = curBox;
                    } else {
                        this.lastBox.next = curBox;
                        curBox.prev = this.lastBox;
                        this.lastBox = curBox;
                    }
                    fontFlags = 0;
                    segmentSize = baseSize;
                    leadSpaces = 0;
                    rawLen = -1;
                    lastChar = 0;
                }
                if (c == '<' && i != finalLen) {
                    i++;
                    char tag = data[i];
                    char next = i < finalLen ? data[i + 1] : '\u0000';
                    if (tag != '/') {
                        switch (tag) {
                            case 'a':
                                if ((this.flags & 0x100) > 0 && itemSet != null) {
                                    if (anchor != null) {
                                        if (anchor.firstBox == null) {
                                            itemSet.remove(itemSet.getSize() - 1);
                                        } else if (anchor.lastBox == null) {
                                            anchor.lastBox = curBox;
                                        }
                                    }
                                    i += findAttribute(data, i, len, 'h', null, scratch);
                                    anchor = PoolEntry.obtain();
                                    anchor.kind = 1;
                                    anchor.hrefStart = scratch[0];
                                    anchor.hrefLength = (short) scratch[1];
                                    itemSet.add(anchor);
                                }
                                break;
                            case 'b':
                                if (next != 'r') {
                                    styleFlags |= 1;
                                    break;
                                }
                                if (leadSpaces < 2) {
                                    leadSpaces++;
                                }
                                break;
                            case 'c':
                                if (next == 'o') {
                                    attrBuf.length = 0;
                                    int pos = i + findAttribute(data, i, len, 'f', attrBuf, null);
                                    int attrLen;
                                    if ((attrLen = attrBuf.length) != 0) {
                                        char code = attrBuf.chars[0];
                                        if (attrLen == 1) {
                                            if (code == 'g') {
                                                colorCode = -2;
                                            } else if (code == 's') {
                                                colorCode = -3;
                                            } else if (code == 'n') {
                                                colorCode = -4;
                                            }
                                        } else {
                                            colorCode = Integer.parseInt(attrBuf.toString(), 16);
                                        }
                                    }
                                    attrBuf.length = 0;
                                    i = pos + findAttribute(data, pos, len, 'b', attrBuf, null);
                                    if (attrBuf.length != 0) {
                                        bgCode = Integer.parseInt(attrBuf.toString(), 16);
                                    }
                                    break;
                                }
                                workingAlign |= 1;
                                break;
                            case 'i':
                                if (next == 'm') {
                                    attrBuf.length = 0;
                                    i += findAttribute(data, i, len, 's', attrBuf, null);
                                    if ((this.flags & 0x80) != 0 && (this.flags & 0x200) <= 0 || attrBuf.length == 0) {
                                        break;
                                    }
                                    int imgWidth = this.imageWidth;
                                    String rawValue = attrBuf.toString();
                                    boolean remoteImage = attrBuf.chars[0] == 'h' && attrBuf.chars[1] == 't';
                                    boolean datalessImage = attrBuf.chars[attrBuf.length - 1] == '/';
                                    byte[] holder = new byte[1];
                                    holder[0] = 1;
                                    if (remoteImage) {
                                        int size = frameCode == 0 ? imgWidth : this.innerWidth;
                                        curBox = ImagePool.load(rawValue, holder, datalessImage ? 1 : size);
                                        if (holder[0] == 2) {
                                            if (AppState.imagesEnabled &&
                                                    (this.flags & 0x400) == 0) {
                                                this.owner.canvas.app.requestImage(this.itemId, rawValue,
                                                        AppState.imageMode, size,
                                                        (this.flags & 0x8000) == 0);
                                            }
                                            if ((this.flags & 0x2000) > 0) {
                                                curBox.image = ImagePool.emptyIcon;
                                            }
                                        } else if ((this.flags & 0x80) == 0) {
                                            curBox.release();
                                            holder[0] = 0;
                                            curBox = ImagePool.load(attrBuf.toString(), holder,
                                                    datalessImage ? 1 : size);
                                        }
                                    } else {
                                        curBox = ImagePool.load(attrBuf.toString(), null, 0);
                                    }
                                    curBox.start = 0;
                                    curBox.end = 0;
                                    curBox.font = null;
                                    curBox.height = -1;
                                    curBox.pad = (short) leadSpaces;
                                    curBox.color = colorCode;
                                    curBox.bgColor = bgCode;
                                    curBox.state = stateCode;
                                    curBox.frame = (byte) frameCode;
                                    curBox.align = workingAlign;
                                    curBox.anchor = anchor;
                                    curBox.flipped = flipped;
                                    attrBuf.length = 0;
                                    i += findAttribute(data, i, len, 'o', attrBuf, null);
                                    if (attrBuf.length > 0) {
                                        curBox.index = (byte) Integer.parseInt(attrBuf.toString());
                                    }
                                    if (remoteImage && !datalessImage && curBox != null && curBox.image != null
                                            && curBox.image.getHeight() > 1) {
                                        itemSet = this.items;
                                        PoolEntry entry = anchor == null ? PoolEntry.obtain() : anchor;
                                        entry.kind = 2;
                                        entry.firstBox = curBox;
                                        entry.url = rawValue;
                                        entry.state = holder[0];
                                        if ((this.flags & 0x80) > 0) {
                                            cursor = itemSet.getSize() - 1;
                                            if (anchor == null) {
                                                itemSet.add(entry);
                                                ++cursor;
                                            } else {
                                                anchor = PoolEntry.obtain();
                                                anchor.kind = 1;
                                                anchor.hrefStart = entry.hrefStart;
                                                anchor.hrefLength = entry.hrefLength;
                                                itemSet.add(anchor);
                                            }
                                        }
                                        curBox.height = (short) cursor;
                                        if ((this.flags & 0x80) > 0) {
                                            curBox.align = 1;
                                            if (lastChar == 0) {
                                                if (curBox.pad < 1) {
                                                    curBox.pad = 1;
                                                }
                                            } else {
                                                curBox.pad = 0;
                                            }
                                            leadSpaces = 1;
                                        }
                                    } else {
                                        leadSpaces = 0;
                                    }
                                    if (this.firstBox == null) {
                                        this.lastBox = curBox;
                                        this.firstBox = curBox;
                                    } else {
                                        this.lastBox.next = curBox;
                                        curBox.prev = this.lastBox;
                                        this.lastBox = curBox;
                                    }
                                    lastChar = 1;
                                    break;
                                }
                                styleFlags |= 2;
                                break;
                            case 'l':
                                fontSize = 16;
                                break;
                            case 'm':
                                fontSize = 0;
                                break;
                            case 'q':
                                stateCode = -5;
                                frameCode = 3;
                                break;
                            case 'r':
                                if (next == 'e') {
                                    flipped = true;
                                    break;
                                }
                                workingAlign |= 2;
                                break;
                            case 's':
                                if (next == 'p') {
                                    attrBuf.length = 0;
                                    int pos = i + findAttribute(data, i, len, 'b', attrBuf, null);
                                    int attrLen;
                                    if ((attrLen = attrBuf.length) != 0) {
                                        char code = attrBuf.chars[0];
                                        if (attrLen == 1) {
                                            if (code == 'g') {
                                                stateCode = -2;
                                            } else if (code == 'b') {
                                                stateCode = -3;
                                            } else if (code == 'n') {
                                                stateCode = -4;
                                            } else if (code == 's') {
                                                stateCode = -5;
                                            }
                                        } else {
                                            stateCode = Integer.parseInt(attrBuf.toString(), 16);
                                        }
                                    }
                                    attrBuf.length = 0;
                                    i = pos + findAttribute(data, pos, len, 's', attrBuf, null);
                                    if (attrBuf.length == 1) {
                                        char code = attrBuf.chars[0];
                                        if (code == 'g') {
                                            frameCode = 1;
                                            break;
                                        }
                                        if (code == 'd') {
                                            frameCode = 2;
                                        }
                                    }
                                    break;
                                }
                                fontSize = 8;
                                break;
                            case 'u':
                                if (next == '>') {
                                    styleFlags |= 4;
                                }
                                break;
                            default:
                                break;
                        }
                        fontFlags = styleFlags;
                        segmentSize = fontSize;
                    } else if (i < finalLen) {
                        i++;
                        tag = data[i];
                        next = i < finalLen ? data[i + 1] : '\u0000';
                        switch (tag) {
                            case 'a':
                                if ((this.flags & 0x100) > 0 && itemSet != null) {
                                    if (anchor != null && anchor.firstBox == null) {
                                        itemSet.remove(itemSet.getSize() - 1);
                                    } else if (anchor != null && anchor.lastBox == null) {
                                        anchor.lastBox = curBox;
                                    }
                                    anchor = null;
                                }
                                break;
                            case 'b':
                                styleFlags &= ~1;
                                break;
                            case 'c':
                                if (next == 'o') {
                                    bgCode = -1;
                                    colorCode = -1;
                                    break;
                                }
                                workingAlign &= ~1;
                                break;
                            case 'i':
                                if (next != 'm') {
                                    styleFlags &= ~2;
                                }
                                break;
                            case 'l':
                            case 'm':
                                fontSize = baseSize;
                                break;
                            case 'q':
                                stateCode = -1;
                                frameCode = 0;
                                break;
                            case 'r':
                                if (next != 'e') {
                                    workingAlign &= ~2;
                                }
                                break;
                            case 's':
                                if (next == 'p') {
                                    stateCode = -1;
                                    frameCode = 0;
                                }
                                break;
                            case 'u':
                                if (next == '>') {
                                    styleFlags &= ~4;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    while (tag != '>' && i < finalLen) {
                        i++;
                        tag = data[i];
                    }
                    rawLen = i + 1;
                } else if (rawLen == -1) {
                    rawLen = i;
                }
            }
            if (itemSet != null && anchor != null) {
                if (anchor.firstBox == null) {
                    itemSet.remove(itemSet.getSize() - 1);
                } else if (anchor.lastBox == null) {
                    anchor.lastBox = curBox;
                }
            }
            this.layoutFrom(-1, null);
            if ((this.flags & 1) > 0) {
                char[] chars = this.text.chars;
                int total = this.text.length;
                for (int i = 0; i < total; i++) {
                    char c;
                    switch (c = chars[i]) {
                        case 1: {
                            chars[i] = '&';
                            break;
                        }
                        case 2: {
                            chars[i] = '<';
                            break;
                        }
                        case 3: {
                            chars[i] = '>';
                            break;
                        }
                        case 4: {
                            chars[i] = '\"';
                            break;
                        }
                        case 5: {
                            chars[i] = ' ';
                            break;
                        }
                        case 6: {
                            chars[i] = '-';
                            break;
                        }
                        case 7: {
                            chars[i] = '\'';
                        }
                    }
                }
            }
        }
    }

    private static int findAttribute(char[] tag, int pos, int end,
            char attrName, com.freerange.client.StringBuffer out,
            int[] valueMeta) {
        int i = pos;
        if (valueMeta != null) {
            valueMeta[1] = 0;
            valueMeta[0] = 0;
        }
        char c;
        while (((c = tag[i]) != ' ' || tag[i + 1] != attrName) && c != '>' && ++i != end) {
        }
        if (i != end && c == ' ' && c != '>') {
            while (c != '=' && c != '>' && ++i != end) {
                c = tag[i];
            }
            if (i != end && c == '=' && c != '>') {
                // skip '=' and the opening quote
                i += 2;
                int valueStart = i;
                for (char v = tag[i]; v != '\"'; v = tag[i]) {
                    if (out != null) {
                        out.append(v);
                    }
                    if (++i == end) {
                        break;
                    }
                }
                if (i == end) {
                    if (out != null) {
                        out.length = 0;
                    }
                    return 0;
                }
                if (valueMeta != null) {
                    valueMeta[0] = valueStart;
                    valueMeta[1] = i - valueStart;
                }
                return i - pos;
            }
            return 0;
        }
        return 0;
    }

    private final void layoutFrom(int cursor, ImagePool start) {
        int maxWidth = this.owner.width - this.indent -
                (this.margin << 1) - 4;
        int lineHeightStart = 0;
        int baseline = 0;
        int alignOffset = -1;
        int breakWidth = 0;
        int floatWidth = 0;
        int wskip = 0;
        int longestLine = 0;
        boolean lineStart = true;
        ImagePool startMarker = null;
        int contentHeight = 0;
        char[] chars = this.text.chars;
        if (start == null) {
            this.width = 0;
        }
        if ((this.flags & 0x4000) > 0 && this.parentField != null) {
            maxWidth -= ((HtmlField) this.parentField).width;
        }
        int contentWidth = 0;
        ImagePool head;
        ImagePool box;
        if (start == null) {
            box = head = this.firstBox;
        } else {
            head = start;
            box = start;
            baseline = start.y;
        }
        while (box != null) {
            if (start != null && box.image == null) {
                this.alignLine(head, lineHeightStart, baseline, maxWidth,
                        contentWidth, contentHeight);
                return;
            }
            int breakX = -1;
            if (lineStart || (box.image == null && box.height > lineHeightStart)) {
                if (box.image == null) {
                    lineHeightStart = box.height;
                }
                if (this.lineHeight == 0) {
                    this.lineHeight = lineHeightStart;
                }
                lineStart = false;
            }
            while (box.pad > 0) {
                if (contentHeight > 0) {
                    this.alignLine(head, lineHeightStart, baseline,
                            maxWidth, contentWidth, contentHeight);
                }
                baseline += lineHeightStart;
                --box.pad;
                if ((this.flags & 0x10) > 0 && wskip > 0 && (wskip -= lineHeightStart) <= 0) {
                    wskip = 0;
                    floatWidth = 0;
                }
                contentWidth = floatWidth;
                contentHeight = 0;
                lineHeightStart = this.lineHeight;
            }
            if (contentHeight == 0 && box.align != 0) {
                contentHeight = box.align;
            }
            if (startMarker == null) {
                if (box.state != -1) {
                    startMarker = box;
                }
            } else if (box.state == -1 || box.state != startMarker.state) {
                this.mergeRuns(startMarker, box.prev);
                startMarker = box.state == -1 ? null : box;
            }
            box.y = baseline;
            box.x = (short) contentWidth;
            if (box.flipped && this.scrollTarget == 0) {
                this.scrollTarget = baseline - this.lineHeight;
            }
            if (box.frame == 3) {
                maxWidth -= 12;
            }
            if (box.image != null) {
                int ih = box.image.getHeight();
                int scrollX;
                if (box.index == -1) {
                    scrollX = box.image.getWidth();
                } else {
                    scrollX = ih;
                }
                if ((this.flags & 0x10) > 0 && scrollX > 0) {
                    scrollX += 4;
                }
                if (floatWidth == 0) {
                    floatWidth += scrollX;
                }
                if ((this.flags & 0x10) > 0 && ih > 1 && ih > wskip) {
                    wskip = ih;
                }
                if ((this.flags & 0x80) > 0 && ih > 1) {
                    ih += 8;
                    if (head != box && head.image != null) {
                        box.x = (short) (head.x + head.image.getWidth() + 8);
                        floatWidth += 8;
                    }
                }
                if ((this.flags & 2) == 0 && contentWidth + floatWidth > maxWidth) {
                    if (contentHeight > 0) {
                        this.alignLine(head, lineHeightStart, baseline, maxWidth,
                                contentWidth, contentHeight);
                    }
                    baseline += lineHeightStart;
                    contentWidth = floatWidth;
                    box.y = baseline;
                    box.x = 0;
                    lineHeightStart = ih;
                } else {
                    contentWidth += scrollX;
                }
                if (ih > lineHeightStart) {
                    lineHeightStart = ih;
                }
                if (ih > longestLine) {
                    longestLine = ih;
                }
                if ((this.flags & 0x10) == 0) {
                    floatWidth = 0;
                }
                box.lineHeight = ih;
            } else if (box.font != null) {
                int textEnd = box.end;
                Font font = box.font;
                if (this.lineHeight == 0) {
                    this.lineHeight = font.getHeight();
                }
                if (lineHeightStart == 0) {
                    lineHeightStart = this.lineHeight;
                }
                int wordEnd;
                for (wordEnd = box.start; wordEnd < textEnd && contentWidth < maxWidth; wordEnd++) {
                    char c;
                    switch (c = chars[wordEnd]) {
                        case 1: {
                            c = '&';
                            break;
                        }
                        case 2: {
                            c = '<';
                            break;
                        }
                        case 3: {
                            c = '>';
                            break;
                        }
                        case 4: {
                            c = '\"';
                            break;
                        }
                        case 5: {
                            c = ' ';
                            break;
                        }
                        case 6: {
                            c = '-';
                            break;
                        }
                        default:
                            break;
                    }
                    contentWidth += font.charWidth(c);
                    if (c == ' ') {
                        breakX = wordEnd;
                        breakWidth = contentWidth;
                    }
                }
                if (contentWidth >= maxWidth && (this.flags & 2) == 0) {
                    if (wordEnd > 0 && chars[wordEnd - 1] != ' ') {
                        if (breakX != -1) {
                            wordEnd = breakX + 1;
                            contentWidth = breakWidth;
                        } else if (box.x - this.indent > 0 &&
                                head.end > 0 && alignOffset != -1) {
                            // wrap at the last space of the previous run instead
                            ImagePool nb = this.splitRun(head,
                                    alignOffset + 1);
                            box = nb;
                            ++nb.pad;
                            continue;
                        }
                    }
                    this.splitRun(box, wordEnd);
                    if (contentWidth > this.width) {
                        this.width = (short) (contentWidth + (this.margin << 1));
                    }
                    this.alignLine(box, lineHeightStart, baseline, maxWidth,
                            contentWidth, contentHeight);
                    box.width = (short) (contentWidth - (box.x - this.indent));
                    contentWidth = floatWidth;
                    baseline += lineHeightStart;
                    lineStart = true;
                    contentHeight = 0;
                } else if (contentWidth > this.width) {
                    this.width = (short) contentWidth;
                }
                box.lineHeight = lineHeightStart;
            }
            if (box.frame == 3) {
                maxWidth += 12;
            }
            if (box.width == 0) {
                box.width = (short) (contentWidth - (box.x - this.indent));
            }
            box.pad = -1;
            head = box;
            alignOffset = breakX;
            box = box.next;
        }
        if (this.firstBox != this.lastBox || head != null && contentHeight != 0) {
            this.alignLine(head, lineHeightStart, baseline, maxWidth,
                    contentWidth, contentHeight);
        }
        if (startMarker != null) {
            this.mergeRuns(startMarker, head);
        }
        int total;
        if ((total = contentWidth + (this.margin << 1)) > this.width) {
            this.width = (short) total;
        }
        if ((this.flags & 0x1000) > 0) {
            this.width = (short) (this.owner.width - this.indent);
        }
        if (longestLine > baseline + lineHeightStart) {
            baseline = 0;
            lineHeightStart = longestLine;
        }
        this.height = baseline + lineHeightStart + (this.padding << 1);
    }

    private final void alignLine(ImagePool run, int lineWidth, int baseline,
            int maxWidth, int contentWidth, int align) {
        short dx = 0;
        if ((align & 1) > 0) {
            dx = (short) (maxWidth - contentWidth >> 1);
        } else if ((align & 2) > 0) {
            dx = (short) (maxWidth - contentWidth);
        }
        do {
            if (run.image == null) {
                if (run.height < lineWidth) {
                    run.yOffset = lineWidth - run.height - 1;
                    if ((this.flags & 0x4000) > 0 && this.parentField != null) {
                        ((HtmlField) this.parentField).firstBox.yOffset = run.yOffset;
                    }
                } else {
                    run.yOffset = 0;
                }
            } else {
                run.yOffset = lineWidth - run.image.getHeight() >> 1;
                --run.yOffset;
                if (run.yOffset < 0) {
                    run.yOffset = 0;
                }
            }
            run.lineHeight = lineWidth;
            run.x += dx;
            if (run.x - this.indent + run.width <= this.width) continue;
            this.width = (short) (run.x - this.indent + run.width);
        } while ((run = run.prev) != null && run.y == baseline &&
                run.state == -1);
    }

    private final ImagePool splitRun(ImagePool front, int end) {
        ImagePool back = ImagePool.load(null, null, 0);
        back.start = end;
        back.end = front.end;
        back.font = front.font;
        back.height = front.height;
        back.pad = 0;
        back.color = front.color;
        back.bgColor = front.bgColor;
        back.state = front.state;
        back.frame = front.frame;
        back.align = front.align;
        back.prev = front;
        back.next = front.next;
        if (back.next != null) {
            back.next.prev = back;
        }
        front.next = back;
        if (front == this.lastBox) {
            this.lastBox = back;
        }
        front.end = end;
        if (front.anchor != null) {
            back.anchor = front.anchor;
            front.anchor.lastBox = back;
        }
        return back;
    }

    private final ImagePool mergeRuns(ImagePool start, ImagePool end) {
        boolean selectionRun = start.frame == 3;
        ImagePool keeper = ImagePool.load(null, null, 0);
        keeper.x = (short)((this.flags & 0x1000) > 0 ? 0 : (start.x < end.x ? start.x : end.x));
        keeper.y = start.y;
        keeper.width = (short)(start.width > end.width ? start.width : end.width);
        keeper.lineHeight = end.y - start.y + end.lineHeight;
        keeper.height = start.height;
        keeper.state = start.state;
        keeper.frame = start.frame;
        keeper.bgColor = -1;
        keeper.color = -1;
        keeper.pad = -1;
        if (selectionRun) {
            keeper.x += 6;
        }
        keeper.prev = start.prev;
        keeper.next = start;
        if (keeper.prev != null) {
            keeper.prev.next = keeper;
        }
        start.prev = keeper;
        if (this.firstBox == start) {
            this.firstBox = keeper;
        }
        int state = start.state;
        for (ImagePool current = start; current != null; current = current.next) {
            if (current.state == -1) break;
            if (current.state != state) break;
            current.state = -1;
            if (!selectionRun) continue;
            current.x += 6;
        }
        return keeper;
    }

    void paint(Graphics g, int x, boolean selected) {
        int activeColor = -1;
        if (this.displayMode == 3 || this.owner == null) {
            return;
        }
        boolean focused = this.owner.canvas.focusedWidget == this.owner;
        try {
            if (this.displayMode == 2 || selected) {
                if (selected) {
                    if (focused) {
                        g.setColor(backgroundColor);
                    } else {
                        g.setColor(0x808080);
                    }
                    g.fillRect(1, x + 1, this.width - 2, this.height - 2);
                    if (this.displayMode == 2) {
                        if (g.getColor() != ListView.focusBackground) {
                            if (cachedThemeVersion == -1 ||
                                    cachedThemeVersion != AppState.themeVersion) {
                                int[] rgb = new int[3];
                                AppState.splitRgb(g.getColor(), rgb);
                                int blue = rgb[2];
                                rgb[2] = blue + 63;
                                lightShade = AppState.joinRgb(rgb);
                                rgb[2] = blue - 63;
                                darkShade = AppState.joinRgb(rgb);
                                cachedThemeVersion = AppState.themeVersion;
                            }
                            int top = x;
                            int left = 0;
                            int bottom = x + this.height - 1;
                            int right = this.width - 1;
                            g.setColor(lightShade);
                            g.drawLine(left, top, right, top);
                            g.drawLine(left, top, left, bottom);
                            g.setColor(darkShade);
                            g.drawLine(left, bottom, right, bottom);
                            g.drawLine(right, top, right, bottom);
                        } else {
                            g.setColor(borderColor);
                            g.drawRect(0, x, this.width - 1, this.height - 1);
                        }
                    }
                    activeColor = textColor;
                }
            }
            int clipTop = g.getClipY();
            int clipBottom = clipTop + g.getClipHeight();
            ObjectList itemSet = this.items;
            ImagePool run = this.firstBox;
            while (run != null && run.pad == -1) {
                int rowY = run.y;
                int rowCount = run.lineHeight;
                short seg = run.width;
                if (rowY + rowCount + x < clipTop) {
                    run = run.next;
                    continue;
                }
                if (rowY + x > clipBottom) break;
                short segStartX = run.x;
                int segStartIndex = run.start;
                int segEndIndex = run.end;
                Font runFont = run.font;
                if (!selected) {
                    if (run.bgColor != -1) {
                        g.setColor(run.bgColor);
                        g.fillRect(segStartX + this.margin, rowY + this.padding + x, seg, run.height);
                    } else if (run.state != -1) {
                        int color = run.state;
                        byte value = run.frame;
                        if (color == -2) {
                            color = ListView.thumbColor;
                        } else if (color == -3) {
                            color = ListView.focusBackground;
                        } else if (color == -4) {
                            color = ListView.background;
                        } else if (color == -5) {
                            color = HtmlField.shadowColor;
                        }
                        if (value == 1) {
                            AppState.drawBar(g, color, segStartX, rowY + x,
                                    this.width - segStartX, rowCount + (this.padding << 1) - 1);
                        } else {
                            int cw = value == 3 ? this.owner.width - segStartX - 12 : this.width - segStartX;
                            g.setColor(color);
                            g.fillRect(segStartX, rowY + x, cw, rowCount + (this.padding << 1));
                            if (value == 2 || value == 3) {
                                int[] rgb = new int[3];
                                AppState.splitRgb(color, rgb);
                                int blue = rgb[2];
                                rgb[2] = blue + 63;
                                int top = rowY + x;
                                short left = segStartX;
                                int bottom = top + rowCount + (this.padding << 1) - 1;
                                int right = left + this.width - 1;
                                if (value == 3) {
                                    right = left + this.owner.width - 1 - 18;
                                }
                                g.setColor(AppState.joinRgb(rgb));
                                g.drawLine(left, top, right, top);
                                g.drawLine(left, top, left, bottom);
                                rgb[2] = blue - 63;
                                g.setColor(AppState.joinRgb(rgb));
                                g.drawLine(left + 1, bottom - 1, right - 1, bottom - 1);
                                g.drawLine(right - 1, top + 1, right - 1, bottom - 1);
                                rgb[2] = blue - 126;
                                g.setColor(AppState.joinRgb(rgb));
                                g.drawLine(left, bottom, right, bottom);
                                g.drawLine(right, top, right, bottom);
                            }
                        }
                        run = run.next;
                        continue;
                    }
                }
                int color = run.color;
                if (run.anchor != null) {
                    PoolEntry focusItem = null;
                    if (this.focusIndex != -100 && this.focusIndex != 999999) {
                        focusItem = (PoolEntry) itemSet.elements[this.focusIndex];
                    }
                    g.setColor(focusColor);
                    if (focusItem != null && run.anchor == focusItem &&
                            run.start != run.end) {
                        g.fillRect(segStartX + this.margin, rowY + this.padding + x,
                                seg, this.lineHeight);
                        g.setColor(0xffffff);
                    }
                } else if (activeColor == -1 && color > -1) {
                    g.setColor(color);
                } else if (activeColor != -1 && color != -2) {
                    g.setColor(activeColor);
                } else if (color == -2) {
                    g.setColor(!selected ? ListView.thumbColor : shadeColor);
                } else if (color == -3) {
                    g.setColor(whiteColor);
                } else if (color != -4) {
                    if (ListView.idleA != -1) {
                        if (focused) {
                            g.setColor(ListView.idleA);
                        } else {
                            g.setColor(ListView.idleB);
                        }
                    }
                } else {
                    g.setColor(ListView.idleB);
                }
                int ix = segStartX + this.margin;
                int iy = rowY + run.yOffset + x + this.padding + HtmlField.verticalShift;
                if (run.image != null) {
                    byte scrollPercent = 0;
                    byte loadPercent = -1;
                    PoolEntry activeItem = null;
                    if (itemSet != null && run.height != -1 && run.height < itemSet.getSize()) {
                        scrollPercent = (activeItem = (PoolEntry) itemSet.elements[run.height]).state;
                        loadPercent = activeItem.percent;
                        if (activeItem.kind == 2 && (activeItem.state == 1 || activeItem.state == 3)
                                && this.updateAnchor(activeItem.url, run.height, true, null, false)) {
                            scrollPercent = activeItem.state;
                            ix = run.x + this.margin;
                            iy = run.y + run.yOffset + x + this.padding + HtmlField.verticalShift;
                        }
                    }
                    if ((this.flags & 0x2000) == 0 && (scrollPercent == 2 || scrollPercent == 1)) {
                        // placeholder while the image is loading
                        g.setColor(ListView.thumbColor);
                        g.drawRoundRect(ix, iy, 56, 56, 16, 16);
                        g.drawImage(ImagePool.loadIcon,
                                ix + (56 - ImagePool.loadIcon.getWidth()) / 2,
                                iy + (56 - ImagePool.loadIcon.getHeight()) / 2, 20);
                        if (loadPercent != -1) {
                            int barX = ix + 10;
                            int barY = iy + 56 - 8 - 4;
                            g.drawRect(barX, barY, 36, 8);
                            if (loadPercent > 0) {
                                g.fillRect(barX + 2, barY + 2, loadPercent * 32 / 100, 5);
                            }
                        }
                    } else if (scrollPercent == 5) {
                        g.drawRect(ix, iy, 56, 56);
                        g.drawImage(ImagePool.errorIcon,
                                ix + (56 - ImagePool.errorIcon.getWidth()) / 2,
                                iy + (56 - ImagePool.errorIcon.getHeight()) / 2, 20);
                    } else if (run.index == -1) {
                        g.drawImage(run.image, ix, iy, 20);
                    } else {
                        int h;
                        if ((h = run.image.getHeight()) * run.index < run.image.getWidth()) {
                            // draw one square frame of a horizontal strip
                            int frameX = run.index * h;
                            int clipX = g.getClipX();
                            int clipWidth = g.getClipWidth();
                            g.clipRect(ix, iy, h, h);
                            g.drawImage(run.image, ix - frameX, iy, 20);
                            g.setClip(clipX, clipTop, clipWidth, clipBottom - clipTop);
                        }
                    }
                    if (activeItem != null && activeItem.kind == 2 && run.height == this.focusIndex) {
                        int w = run.image.getWidth();
                        int h = run.image.getHeight();
                        g.setColor(highlightColor);
                        g.drawRect(ix - 1, iy - 1, w + 1, h);
                        g.drawRect(ix - 4, iy - 4, w + 7, h + 6);
                        g.setColor(focusColor);
                        g.drawRect(ix - 2, iy - 2, w + 3, h + 2);
                        g.drawRect(ix - 3, iy - 3, w + 5, h + 4);
                    }
                } else {
                    int strLen = segEndIndex - segStartIndex;
                    if (strLen > 0) {
                        g.setFont(runFont);
                        g.drawChars(this.text.chars, segStartIndex, segEndIndex - segStartIndex, ix, iy, 20);
                        g.setFont(Font.getDefaultFont());
                    }
                }
                run = run.next;
            }
            if ((this.flags & 4) > 0) {
                g.setColor(borderColor);
                g.drawLine(0, 0, this.width, 0);
                g.drawLine(0, this.height - 1, this.width, this.height - 1);
                g.drawLine(0, 0, 0, this.height);
                g.drawLine(this.width - 1, 0, this.width - 1, this.height - 1);
            }
        } catch (Exception exception) {
        }
    }

}
