/*
 * Draws a small status element inside a list row. When active and compact, it shows either an
 * animated spinner taken from an image strip or a count aligned to the right. When active and not
 * compact, it draws a framed bar filled to a percentage. When inactive, it repaints its area with
 * the row background, but only while dirty. updateProgress and setActive switch it between these
 * modes, and paint clears dirty at the end of every call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressItem extends HtmlField {
    /**
     * Starts true so the first inactive paint clears the area. Set again when setActive changes
     * state.
     */
    private boolean dirty = true;
    private boolean compact;
    public volatile int count;
    private int charWidth;
    /**
     * Text baseline, computed once. 0 means not yet computed.
     */
    private int textY;
    public volatile boolean spinning;
    private boolean active;
    private ImagePool icon;
    private int frame;
    private volatile int progress;
    /**
     * Track and bar colours as packed 0xRRGGBB values.
     */
    static int trackColor = 13158600;
    static int barColor = 16711680;

    ProgressItem() {
        super.height = 16;
        super.width = 40;
    }

    /**
     * The new item is added to the given list before being returned.
     */
    public static ProgressItem create(ListView list) {
        ProgressItem item = new ProgressItem();
        list.addItem(item);
        return item;
    }

    public final void enableCompact(boolean enabled) {
        this.compact = true;
        this.charWidth = AppState.bodyText.charWidth('8');
        // Wide enough for three digits, measured with the body font's width of '8'.
        super.width = (short) (this.charWidth * 3);
    }

    public final void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            this.dirty = true;
        }
    }

    /**
     * Returns false when the value is unchanged. Any positive value also switches the item to
     * active.
     */
    final boolean updateProgress(int value) {
        if (this.progress == value) {
            return false;
        } else {
            if (value > 0) {
                this.active = true;
            }

            // Stored as a byte, so the 0 to 100 percent range is kept exactly.
            this.progress = (byte) value;
            return true;
        }
    }

    final void paint(Graphics graphics, int index, boolean selected) {
        if (this.active) {
            if (this.compact) {
                if (this.spinning) {
                    if (this.icon == null) {
                        this.icon = ImagePool.load("/ar.png", null, 0);
                    }

                    // draw one 14px frame of the spinner strip at the right edge
                    int left = super.width - 14;
                    int offset = this.frame * 14;
                    graphics.translate(left, 0);
                    graphics.setClip(0, 0, 14, this.icon.image.getHeight());
                    graphics.drawImage(this.icon.image, 0 - offset, 0, 20);
                    graphics.translate(-left, 0);
                    ++this.frame;
                    if (this.frame > 7) {
                        this.frame = 0;
                    }
                } else if (this.count > 0) {
                    if (this.textY == 0) {
                        // Centres the text vertically: (owner height - font height) >> 1, e.g. (30
                        // - 14) >> 1 = 8. A result of 0 becomes 1 so it is not computed again on
                        // every paint.
                        this.textY = this.owner.height - AppState.bodyText.getHeight() >> 1;
                        if (this.textY == 0) {
                            this.textY = 1;
                        }
                    }

                    graphics.setFont(AppState.bodyText);
                    graphics.setColor(ListView.idleB);
                    String text = Integer.toString(this.count);
                    // Anchor 20 is TOP|LEFT. The x position aligns the count's right edge with the
                    // item's width.
                    graphics.drawString(text, super.width - AppState.bodyText.stringWidth(text), this.textY, 20);
                    graphics.setFont(javax.microedition.lcdui.Font.getDefaultFont());
                }
            } else {
                graphics.setColor(barColor);
                graphics.drawRect(0, 1, super.width - 1, super.height - 1);
                if (this.progress > 0) {
                    // The fill scales the inner width by the percentage, e.g. width 40 at 50%
                    // gives (40 - 6) * 50 / 100 = 17 pixels.
                    int barWidth = (super.width - 1 - 5) * this.progress / 100;
                    AppState.drawBar(graphics, barColor, 2, 3, barWidth, super.height - 1 - 4);
                }
            }
        } else if (this.dirty) {
            int background;
            // The clearing colour matches the row: the focus background when the owner list has
            // focus, the normal background otherwise.
            if (this.owner.canvas.focusedWidget == this.owner) {
                background = ListView.focusBackground;
            } else {
                background = ListView.background;
            }

            graphics.setColor(background);
            // The fill starts at the owner row's top, moved down one pixel when style bit 8 is
            // set. Style bit 4096 paints the area with drawBar instead of a plain rectangle.
            int top = -super.offsetY;
            if ((this.owner.style & 8) > 0) {
                ++top;
            }

            if ((this.owner.style & 4096) > 0) {
                AppState.drawBar(graphics, background, 0, top, super.width, this.owner.height - 1);
            } else {
                graphics.fillRect(0, top, super.width, this.owner.height - 1 - top);
            }
        }

        this.dirty = false;
    }
}
