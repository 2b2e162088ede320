/*
 * Shows one article in a list view: a heading built from the title prefix and the article body,
 * followed by a story field. load records the article and, when it has a URL, posts a request
 * whose code depends on offline mode. measureItem rebuilds the layout and returns its total
 * height. When the store already holds a stored copy, measureItem starts a second request that
 * fills fullStoryPage and reports only the heading height until fullStory is assigned from
 * outside. Until then the story field holds a placeholder message. A scroll target noted while
 * measuring is applied once by the next paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ArticleItem extends ListView {
    /**
     * Picks the request code in load and, in measureItem, whether the stored copy is looked up
     * under the article id or under key 0.
     */
    private boolean offline;
    /**
     * Absolute scroll position noted by measureItem from the story field's scrollTarget; paint
     * consumes it once and resets it to 0.
     */
    private int pendingShift;
    private App screen;
    /**
     * Field handed to the page request in measureItem. While it is non-null and fullStory is still
     * null, measureItem lays out only the heading.
     */
    HtmlField fullStoryPage;
    /**
     * Finished page, assigned by ControllerTask action 8 when an event for this articleId arrives.
     * Once set, it replaces the placeholder message.
     */
    HtmlField fullStory;
    String url;
    int articleId;
    private String body;

    public ArticleItem(App screen, int kind) {
        super(7);
        this.screen = screen;
    }

    /**
     * Both page fields are cleared so the next measureItem starts from scratch for the new
     * article. With an empty url no request is posted, and measureItem shows the "no full story
     * url" message.
     */
    final void load(boolean offline, int feedId, int articleId, String url, String body) {
        this.articleId = articleId;
        this.body = body;
        this.url = url;
        this.offline = offline;
        this.fullStoryPage = null;
        this.fullStory = null;
        if (url.length() > 0) {
            if (offline) {
                // In offline mode the list is reset to a single item and the store's evictEntries
                // is called before the request is posted.
                this.resetItems(false, 1);
                AppState.articleStore.evictEntries(0L, 0, false, null);
            }

            this.screen.session.postRequest(5, !offline ? 33 : 34, articleId, feedId, url, body, null, false, 0);
        }
    }

    /**
     * Ignores index and returns the height of the whole layout: the heading, a 2px gap, then the
     * story field.
     */
    protected final int measureItem(int index) {
        com.freerange.client.StringBuffer message = null;
        // One-element out-parameter that articleStore.get fills with whether a stored copy exists.
        boolean[] stored = new boolean[1];
        if (this.fullStory == null) {
            // When offline the stored copy is looked up under key 0, not the article's id.
            AppState.articleStore.get("full", !this.offline ? this.articleId : 0, 0, stored, null);
            // The page request starts only once per load, because fullStoryPage stays non-null
            // afterwards until load or ControllerTask clears it.
            if (stored[0] && this.fullStoryPage == null) {
                this.screen.session.enqueueAction(51, 0L, false);
                this.fullStoryPage = HtmlField.obtain(null);
                this.fullStoryPage.owner = this;
                StoryRecord story;
                // Without a selected story the page is dropped and 0 is returned, so the next
                // measure tries again.
                if ((story = (StoryRecord) this.screen.selectedItem()) == null) {
                    this.fullStoryPage = null;
                    return 0;
                }

                // Option bits 8 and 2 of the selected story become field flags 0x100 and 0x200.
                if ((story.options & 8) > 0) {
                    this.fullStoryPage.flags |= 0x100;
                }

                if ((story.options & 2) > 0) {
                    this.fullStoryPage.flags |= 0x200;
                }

                this.fullStoryPage.flags |= 0x80;
                this.fullStoryPage.itemId = this.articleId;
                // A maxWidth of 0 means 95% of the screen width, e.g. a 240px screen gives 240 *
                // 95 / 100 = 228.
                if (AppState.maxWidth == 0) {
                    this.fullStoryPage.setWidth(ReaderCanvas.screenWidth * 95 / 100);
                } else {
                    this.fullStoryPage.setWidth(AppState.maxWidth);
                }

                this.screen.session.postRequest(5, 51, this.articleId, this.offline ? 1 : 0, null, null, this.fullStoryPage, false, 0);
            }
        }

        // Height is rebuilt from 0 on every measure. The heading sits at y 0 and the story field
        // starts at its height plus 2.
        this.contentHeight = 0;
        com.freerange.client.StringBuffer heading;
        (heading = new com.freerange.client.StringBuffer(64)).append(AppState.titlePrefix);
        heading.append(this.body);
        HtmlField headingField = HtmlField.obtain(this);
        headingField.flags |= 8;
        headingField.setContent((byte) 1, heading, 0, this.contentHeight, null);
        this.contentHeight += headingField.height + 2;
        // the full story is still being fetched into its own page
        if (this.fullStoryPage != null && this.fullStory == null) {
            this.scrollY = 0;
            return this.contentHeight;
        }

        if (this.fullStory == null) {
            message = new com.freerange.client.StringBuffer(64);
            if (this.url.length() > 0) {
                if (stored[0]) {
                    return this.contentHeight;
                }

                // Wording depends on flightMode: a download notice, or a note that the story waits
                // in flight mode history.
                message.append(!AppState.flightMode ? "<c>The requested Full Story is being downloaded..." : "<c>This Full Story has been saved in \"Flight mode history\".  It will be downloaded when you have connectivity again.");
            } else {
                message.append("<c>This article has no full story url.");
            }
        }

        HtmlField storyField;
        if (this.articleId != 0 || this.fullStory != null) {
            if (this.fullStory == null) {
                storyField = HtmlField.obtain(this);
            } else {
                storyField = this.fullStory;
            }
        } else {
            // articleId 0 without its page yet gets a fresh field with extra flags; with articleId 0
            // the field is always expanded, with the cursor at the start.
            storyField = HtmlField.obtain(this);
            storyField.flags |= 0x100;
            storyField.flags |= 0x200;
            storyField.flags |= 0x8000;
        }

        // Without a page the placeholder message is laid out below the heading. A fetched page is
        // instead moved to that offset and added to the list.
        if (this.fullStory == null) {
            storyField.setContent((byte) 1, message, 0, this.contentHeight, null);
        } else {
            storyField.offsetY = this.contentHeight;
            this.addItem(storyField);
        }

        if (AppState.expandAll) {
            storyField.expanded = true;
        }

        if (this.articleId == 0) {
            storyField.expanded = true;
            storyField.focusIndex = 0;
        }

        // A nonzero scrollTarget is kept so the following paint can scroll to it.
        if (storyField.scrollTarget != 0) {
            this.pendingShift = storyField.scrollTarget;
        }

        return this.contentHeight + storyField.height;
    }

    final void paint(Graphics graphics) {
        // Turns the absolute target into an offset from the list top, e.g. target 300 with top 20
        // gives scrollY 280. Clearing it makes the jump happen once only.
        if (this.pendingShift != 0) {
            this.scrollY = this.pendingShift - super.top;
            this.pendingShift = 0;
        }

        super.paint(graphics);
    }
}
