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
		assertTrue(app.headlineView.getEnabled());
		assertEquals(4, app.session.channelSaver.size());
	}

	static GzipReader gzip(String text, int window) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		try (java.util.zip.GZIPOutputStream out = new java.util.zip.GZIPOutputStream(bytes)) {
			out.write(text.getBytes("UTF-8"));
		}
		return new GzipReader(new java.io.ByteArrayInputStream(bytes.toByteArray()), 0, window, false);
	}

	@Test
	public void test3FeedsAreReadAcrossBlocksAndTagsCheckedByName() throws Exception {
		// a feed long enough for several deflate blocks comes out whole, read a char at a time
		StringBuilder feed = new StringBuilder();
		for (int i = 0; i < 20000; i++) feed.append("<p>item ").append(i).append(' ').append(i * 7919 % 1000).append("</p>");
		GzipReader reader = gzip(feed.toString(), feed.length());
		StringBuilder read = new StringBuilder();
		char[] one = new char[1];
		while (reader.read(one, 0, 1) != -1) read.append(one[0]);
		assertEquals(feed.length(), read.length());
		reader = gzip(feed.toString(), feed.length());
		read.setLength(0);
		for (int c; (c = reader.read()) != -1;) read.append((char) c);
		assertEquals(feed.toString(), read.toString());
		// a block of the reserved type is an error, not the end of the feed
		byte[] reserved = { 0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, 0, 7, 0 };
		try {
			new GzipReader(new java.io.ByteArrayInputStream(reserved), 0, 64, false).read(one, 0, 1);
			org.junit.Assert.fail("reserved block");
		} catch (java.io.IOException expected) {
		}
		// a window smaller than the output wraps at its own size
		reader = gzip("ab".repeat(1000), 100);
		read.setLength(0);
		for (int c; (c = reader.read()) != -1;) read.append((char) c);
		assertEquals(2000, read.length());

		// a line break before an attribute and a space before '>' of an end tag are whitespace
		XmlPullParser parser = new XmlPullParser(gzip("<rss>\n<item\n\tid=\"7\">x</item >\n</rss>", 64), 64);
		while (parser.next() != 2 || !parser.currentName.contentEquals("item")) {}
		assertEquals("7", parser.getAttributeValue(0));
		while (parser.next() != 1) {}
		// text before a comment is kept
		parser = new XmlPullParser(gzip("<title>x<!-- c --></title>", 64), 64);
		parser.next();
		java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
		parser.readTextTo(text);
		assertEquals("x", text.toString());
		// an end tag naming only part of the open tag, a start tag with a bad name, or the end of
		// the input inside a tag is an error
		for (String bad : new String[] { "<item>x</it>", "<1item/>", "<item>x" }) {
			XmlPullParser badParser = new XmlPullParser(gzip(bad, 64), 64);
			try {
				while (badParser.next() != 1) {}
				org.junit.Assert.fail(bad);
			} catch (java.io.IOException expected) {
			}
		}
	}

	@Test
	public void test4SummaryShowsArticleAndMarksItRead() throws Exception {
		App app = Phone.app;
		Phone.fire();
		assertTrue(app.summaryView.getEnabled());
		assertEquals(4003, app.summaryView.articleId);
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
		assertTrue(app.summaryView.getEnabled());
		Phone.fire();
		Phone.waitFor(() -> app.articleView.fullStory != null, "the cached full story");
		assertEquals(1, Phone.served("content", "http://localhost/stories/tech-4.html"));
	}

	@Test
	public void test6NextAndPreviousArticle() throws Exception {
		App app = Phone.app;
		Phone.key('6');
		Phone.waitFor(() -> app.summaryView.articleId == 4002, "the next article");
		Phone.key('4');
		Phone.waitFor(() -> app.summaryView.articleId == 4003, "the previous article");
		Phone.key('4');
		assertTrue(Phone.alert().contains("no more"));
		assertEquals(4003, app.summaryView.articleId);
		// next unread, with every later article of the feed read, goes on to the next feed
		Phone.key(app.canvas.getKeyCode(javax.microedition.lcdui.Canvas.LEFT));
		for (int id = 4002; id >= 4000; id--) {
			int next = id;
			Phone.key('6');
			Phone.waitFor(() -> app.summaryView.articleId == next, "article " + next);
		}
		Phone.key('4');
		Phone.waitFor(() -> app.summaryView.articleId == 4001, "article 4001");
		Phone.key('2');
		Phone.waitFor(() -> app.summaryView.articleId == 6001, "an article of World Report");
		// previous from the first article of a feed goes back to the last one of the feed before
		Phone.key('4');
		Phone.waitFor(() -> app.summaryView.articleId == 6002, "article 6002");
		Phone.key('4');
		Phone.waitFor(() -> app.summaryView.articleId == 4000, "the last article of Tech Daily");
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
			list.append(saver.isHeading(i) ? "# " : "").append(article.title).append('|');
		}
		AppState.reverseOrder = true;
		StringBuilder reversed = new StringBuilder();
		for (int i = 0; i < saver.size(); i++) {
			saver.fillArticle(i, article, (short) 0x80);
			reversed.append(saver.isHeading(i) ? "# " : "").append(article.title).append('|');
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
