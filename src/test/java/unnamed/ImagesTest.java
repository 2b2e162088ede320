/*
 * Tests run in name order and share one emulated phone and one news server, both started once per
 * JVM through Phone, so each test starts from the screen the one before left open. Request counts
 * come from Phone.served, which counts the server's log lines for an endpoint and url. Test 1
 * checks that a fetched inline image and a missing one are each requested once. Later tests cover
 * the link menu, the image view, opened links, favicon sheets and thumbnails fetched on request.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Inline images, the link menu, the image view, links and favicons. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImagesTest {
	/**
	 * Image url of article 4000, matched against the server log's url= field; its hashCode is also
	 * the key the image view's cache is looked up by in test 2.
	 */
	static final String CHIP = "http://localhost/images/chip.png";

	/**
	 * findEntry writes the list position of the feed into index[0], which becomes the focus row.
	 * Focus is set through Phone.ui so it runs on the UI thread in order with the key presses. The
	 * first fire opens the headlines and the second opens the summary of headline row.
	 */
	static void openArticle(int feedId, int row) throws Exception {
		App app = Phone.app;
		int[] index = new int[1];
		app.session.mainList.findEntry(feedId, 1, index);
		Phone.ui(() -> app.listView.setFocus(index[0], true));
		Phone.fire();
		Phone.ui(() -> app.headlineView.setFocus(row, true));
		Phone.fire();
	}

	/**
	 * The LEFT key steps back one screen, for example from the summary to the headlines.
	 */
	static void back() throws Exception {
		Phone.key(Phone.app.canvas.getKeyCode(javax.microedition.lcdui.Canvas.LEFT));
	}

	@Test
	public void test1InlineImageIsFetchedOnceAndFailedOneIsNotAskedAgain() throws Exception {
		Phone.login();
		openArticle(4, 3);
		assertEquals(4000, Phone.app.summaryView.articleId);
		// The server logs one request per fetch, so exactly 1 means the summary asked for the
		// image once.
		Phone.waitFor(() -> Phone.served("image", CHIP) == 1, "the image");
		back();
		back();
		openArticle(6, 1);
		Phone.waitFor(() -> Phone.served("image", "http://localhost/images/storm.png") == 1, "the missing image");
		back();
		Phone.fire();
		back();
		back();
		openArticle(4, 3);
		// No request is the thing expected, which waitFor cannot show, so a fixed pause gives the
		// reader time to send any request it would make before the counts are checked.
		Thread.sleep(1000);
		assertEquals(1, Phone.served("image", CHIP));
		assertEquals(1, Phone.served("image", "http://localhost/images/storm.png"));
	}

	@Test
	public void test2ImageLinkMenuOpensImageView() throws Exception {
		App app = Phone.app;
		Phone.down();
		Phone.fire();
		// Down then fire on the summary's image opens the link menu, menuType 6.
		Phone.waitFor(() -> app.menu.getEnabled() && app.menu.menuType == 6, "the link menu");
		Phone.key('3');
		assertTrue(app.imageListView.getEnabled());
		// The full screen view fetches the image again, so it becomes the second request for CHIP.
		Phone.waitFor(() -> Phone.served("image", CHIP) == 2, "the full screen image");
		boolean[] stored = new boolean[1];
		// The view stores the image under the larger screen side. The cache is polled with the
		// same key until get reports through stored[0] that it holds the image.
		int size = Math.max(ReaderCanvas.screenWidth, ReaderCanvas.screenHeight);
		Phone.waitFor(() -> {
			AppState.imageCache.get("img", CHIP.hashCode(), size, stored, null);
			return stored[0];
		}, "the image in the cache the view reads");
		Phone.command(App.backCommand);
		assertTrue(app.summaryView.getEnabled());
	}

	@Test
	public void test3OpenLinkShowsPageAndFullStoryLinksTakeFocus() throws Exception {
		App app = Phone.app;
		HtmlField summary = app.summaryView.getItemAt(0);
		// down scrolls the summary until its link, the second item, takes the focus
		for (int i = 0; i < 10 && summary.focusIndex != 1; i++) Phone.down();
		assertEquals(1, summary.focusIndex);
		// The scroll is kept so the test can check that coming back from the page restores it.
		int scrollY = app.summaryView.scrollY;
		Phone.fire();
		Phone.waitFor(() -> app.menu.getEnabled() && app.menu.menuType == 6, "the link menu");
		Phone.key('1');
		assertTrue(app.articleView.getEnabled());
		Phone.waitFor(() -> app.articleView.getItemAt(0) != null
				&& String.valueOf(app.articleView.getItemAt(0).text).indexOf("low power chip") != -1, "the page in the full story view");

		// back, the summary is as it was left: the link focused, the same scroll
		back();
		assertEquals(1, summary.focusIndex);
		assertEquals(scrollY, app.summaryView.scrollY);

		// the article's own full story, from the summary opened again: down focuses its image
		back();
		Phone.fire();
		Phone.key(app.canvas.getKeyCode(javax.microedition.lcdui.Canvas.RIGHT));
		Phone.waitFor(() -> app.articleView.fullStory != null && app.articleView.articleId == 4000, "the full story");
		Phone.down();
		assertEquals(0, app.articleView.fullStory.focusIndex);

		// a link of the full story opens in its place: one left goes back to the summary
		for (int i = 0; i < 10 && app.articleView.fullStory.focusIndex != 1; i++) Phone.down();
		Phone.fire();
		Phone.waitFor(() -> app.menu.getEnabled() && app.menu.menuType == 6, "the link menu");
		Phone.key('1');
		// The linked page is fetched through the content endpoint, once.
		Phone.waitFor(() -> Phone.served("content", "http://localhost/stories/tech-2.html") == 1, "the linked page");
		back();
		assertTrue(app.summaryView.getEnabled());
	}

	@Test
	public void test4FaviconsAreStoredAsSheets() throws Exception {
		// Polls the icon cache until get reports through stored[0] that the favicon sheet is
		// stored.
		boolean[] stored = new boolean[1];
		Phone.waitFor(() -> {
			AppState.iconCache.get(AppState.iconLabel, 0, 0, stored, null);
			return stored[0];
		}, "the favicon sheet");
		// Counts only favicon requests whose logged url, the first one sent, is the site root.
		assertTrue(Phone.served("image", "http://localhost/") >= 1);
	}

	@Test
	public void test5ThumbnailOnRequestWhenImagesAreNotDownloaded() throws Exception {
		App app = Phone.app;
		// With image downloads off, opening article 6000 must not fetch its inline image.
		AppState.imagesEnabled = false;
		while (app.actionIndex > 0) back();
		openArticle(6, 2);
		assertEquals(6000, app.summaryView.articleId);
		// A fixed pause, because the check is that no request is made.
		Thread.sleep(500);
		assertEquals(0, Phone.served("image", "http://localhost/images/bridge.png"));
		HtmlField summary = app.summaryView.getItemAt(0);
		// Moves focus onto the image, item 0 of the summary, whose menu offers the thumbnail.
		for (int i = 0; i < 10 && summary.focusIndex != 0; i++) Phone.down();
		Phone.fire();
		Phone.waitFor(() -> app.menu.getEnabled() && app.menu.menuType == 6, "the image menu");
		Phone.key('1');
		Phone.waitFor(() -> Phone.served("image", "http://localhost/images/bridge.png") == 1, "the thumbnail");
	}
}
