package unnamed;

/**
 * The headline view: the open feed's articles as ArticleStore lists them, with the date headings
 * it mixes in. Unread articles are bold.
 */
public final class HeadlineList extends ListView {
    private App screen;

    public HeadlineList(App screen) {
        super(7);
        this.screen = screen;
    }

    protected final int measureItem(int index) {
        ArticleStore saver = this.screen.session.channelSaver;
        PackedText article = new PackedText();
        boolean heading = saver.isHeading(index);
        if (!saver.fillArticle(index, article, (short) (0x80 | 0x10 | 0x2))) {
            return 0;
        }
        com.freerange.client.StringBuffer markup = new com.freerange.client.StringBuffer(64);
        if (heading) {
            markup.append("<color f=\"g\"><b>");
        } else if (article.unread) {
            markup.append("<b>");
        }
        markup.append(article.title);
        HtmlField field = HtmlField.obtain(this);
        field.itemId = article.articleId;
        field.setContent((byte) (heading ? 1 : 2), markup, 4, 0, null);
        return field.height;
    }

    /**
     * Kind 0 lists the open feed again, 1 takes in new articles, 3 redraws a changed article and
     * 6 repaints.
     */
    final void handleEvent(Node event) {
        ArticleStore saver = this.screen.session.channelSaver;
        switch (event.type) {
            case 0:
                saver.refresh(true);
                this.resetItems(false, saver.size());
                break;
            case 1:
                this.setItemCount(saver.size());
                this.resetItems(true, -2);
                break;
            case 3:
                this.resetItems(true, -2);
                break;
            default:
                break;
        }
        if (this.getEnabled()) {
            this.repaint();
        }
    }
}
