/*
 * Builds the one summary item for articleId. It finds the article's position in the session's
 * RecordIndex and fills a PackedText from the channel store, holding the index lock throughout. It
 * then assembles HTML markup from the title, the formatted date and the description. That markup
 * goes into an HtmlField from HtmlField.obtain, and the field's height becomes the item height.
 */
package unnamed;

/**
 * The article summary view: item 0 shows the title, date and description of the article whose
 * id is articleId.
 */
public final class MessageItem extends ListView {
    int articleId;
    private App screen;

    public MessageItem(App screen) {
        super(7);
        this.screen = screen;
    }

    protected final int measureItem(int index) {
        Session session = this.screen.session;
        RecordIndex recordIndex = session.index;
        PackedText article = new PackedText();
        // The worker's store commands rewrite entries while locking this same index, so the lookup
        // and the fill are done under that lock.
        synchronized (recordIndex) {
            int position = recordIndex.findEntry(recordIndex.timeOffset, this.articleId, 2, 0, false);
            // A missing entry or a failed fill yields height 0, so nothing is drawn.
            if (position < 0 || !session.channelSaver.fillArticle(position, article, (short) 0x600)) {
                return 0;
            }
        }
        com.freerange.client.StringBuffer markup = new com.freerange.client.StringBuffer(256);
        markup.append(AppState.titlePrefix).append(article.title).append("</b><br/><color f=\"g\">");
        AppState.formatDate(markup, article.date, false);
        markup.append("</color><br/>");
        com.freerange.client.StringBuffer description = article.getDescription();
        // Without a description the item still shows the title and the date.
        if (description != null) {
            markup.append(description.toString());
        }
        HtmlField field = HtmlField.obtain(this);
        // links and images of the description can be selected
        field.flags |= 0x80 | 0x100 | 0x200;
        field.itemId = this.articleId;
        field.setWidth(this.width);
        field.setContent((byte) 1, markup, 0, 0, null);
        field.expanded = true;
        return field.height;
    }
}
