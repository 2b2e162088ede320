package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Reading, in the order a user reads: refresh, feed list, headlines, summary, full story, next. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReadingTest {
	static StoryRecord feed(int id) {
		return (StoryRecord) Phone.app.session.mainList.findEntry(id, 1, null);
	}

	@Test
	public void test1RefreshStoresArticlesWithUnreadCounts() throws Exception {
		// one item an answer: the rest comes as the server continues past each feed's token
		Phone.start();
		AppState.maxItems = 1;
		Phone.login();
		Phone.waitFor(() -> feed(4).value == 4 && feed(6).value == 3, "the unread counts");
		assertTrue(feed(4).timestamp > 0);
	}

	@Test
	public void test2FeedListOpensCategoryFeedsAndHeadlines() throws Exception {
		App app = Phone.login();
		assertEquals("Technology", app.selectedItem().name);
		Phone.down();
		assertEquals("Tech Daily", app.selectedItem().name);
		Phone.fire();
		assertTrue(app.feedListView.getEnabled());
		assertEquals(4, app.session.channelSaver.size());
	}

	@Test
	public void test4SummaryShowsArticleAndMarksItRead() throws Exception {
		App app = Phone.app;
		Phone.fire();
		assertTrue(app.folderListView.getEnabled());
		assertEquals(4003, app.folderListView.lastPosition);
		Phone.waitFor(() -> feed(4).value == 3, "the article marked read");
	}

	@Test
	public void test5FullStoryIsFetchedOnceThenCached() throws Exception {
		App app = Phone.app;
		Phone.fire();
		assertTrue(app.articleView.getEnabled());
		Phone.waitFor(() -> app.articleView.fullStory != null, "the full story");
		assertEquals(1, Phone.served("content", "http://localhost/stories/tech-4.html"));
		// the row holds the heading above the story
		HtmlField story = app.articleView.fullStory;
		Phone.waitFor(() -> app.articleView.itemTops[1] > 10, "the story row laid out");
		assertEquals(story.offsetY + story.height, app.articleView.itemTops[1]);

		Phone.key(app.canvas.getKeyCode(javax.microedition.lcdui.Canvas.LEFT));
		assertTrue(app.folderListView.getEnabled());
		Phone.fire();
		Phone.waitFor(() -> app.articleView.fullStory != null, "the cached full story");
		assertEquals(1, Phone.served("content", "http://localhost/stories/tech-4.html"));
	}

	@Test
	public void test6NextAndPreviousArticle() throws Exception {
		App app = Phone.app;
		Phone.key('6');
		Phone.waitFor(() -> app.folderListView.lastPosition == 4002, "the next article");
		Phone.key('4');
		Phone.waitFor(() -> app.folderListView.lastPosition == 4003, "the previous article");
		Phone.key('4');
		assertTrue(Phone.alert().contains("no more"));
		assertEquals(4003, app.folderListView.lastPosition);
	}

	@Test
	public void test7DateHeadingsAndReverseOrder() throws Exception {
		ArticleStore saver = Phone.app.session.channelSaver;
		AppState.groupByDate = true;
		saver.configure(4, false);
		PackedText article = new PackedText();
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < saver.size(); i++) {
			saver.fillArticle(i, article, (short) 0x80);
			list.append(saver.hasEntry(i) ? "# " : "").append(article.title).append('|');
		}
		AppState.reverseOrder = true;
		StringBuilder reversed = new StringBuilder();
		for (int i = 0; i < saver.size(); i++) {
			saver.fillArticle(i, article, (short) 0x80);
			reversed.append(saver.hasEntry(i) ? "# " : "").append(article.title).append('|');
		}
		assertEquals("# Thursday, December 17|Keyboard phones return|# Wednesday, December 16|"
				+ "Network operators test faster data|# Tuesday, December 15|Open source browser reaches version 10|"
				+ "# Monday, December 14|New phone chip doubles battery life|", list.toString());
		assertEquals("# Monday, December 14|New phone chip doubles battery life|# Tuesday, December 15|"
				+ "Open source browser reaches version 10|# Wednesday, December 16|Network operators test faster data|"
				+ "# Thursday, December 17|Keyboard phones return|", reversed.toString());
	}

	@Test
	public void test8FeedListUpdateMenuFetchesFullStoriesOfFocusedFeed() throws Exception {
		App app = Phone.app;
		AppState.groupByDate = AppState.reverseOrder = false;
		while (app.actionIndex > 0) Phone.command(App.backCommand);
		// World Report is opened last, then Tech Daily is focused: all full stories for feed
		FeedsTest.focus(app.listView, app.session.mainList, 6);
		Phone.fire();
		Phone.command(App.backCommand);
		FeedsTest.focus(app.listView, app.session.mainList, 4);
		Phone.command(App.updateCommand);
		Phone.key('3');
		Phone.waitFor(() -> Phone.served("content", "http://localhost/stories/tech-1.html") == 1, "Tech Daily's stories");
		assertEquals(0, Phone.served("content", "http://localhost/stories/world-2.html"));
	}

	@Test
	public void test9MarkedRowIsShownAndHiddenRowsTakeNoFocus() throws Exception {
		App app = Phone.app;
		FeedsTest.focus(app.listView, app.session.mainList, 6);
		Phone.fire();
		Phone.down();
		Phone.command(App.markCommand);
		assertTrue(Phone.alert().contains("marked for later"));
		Phone.command(App.backCommand);
		Phone.waitFor(() -> app.listView.isItemAuto(1), "the Marked for later row");
		// up from the first category passes the hidden flight mode history row and stops on the marked row
		int up = app.canvas.getKeyCode(javax.microedition.lcdui.Canvas.UP);
		Phone.ui(() -> app.listView.setFocus(3, true));
		Phone.key(up);
		assertEquals(1, app.listView.getFocusIndex());
		Phone.key(up);
		assertEquals(1, app.listView.getFocusIndex());
	}
}
