/*
 * Drives the app through the Phone helper: each test issues commands and keys, then waits for the
 * stores to change. NAME_ASCENDING makes the tests run in their numbered order. Tests 2 to 5 reuse
 * Phone.app from test1's login, and test4 deletes the keyword feed 1000 that test3 adds. They
 * therefore only pass when run in sequence.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Adding feeds (browse, search, keyword, url), managing them and deleting articles. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FeedsTest {
	/**
	 * Looks up a feed by id in the main feed list, giving null when it is absent.
	 */
	static Node2 feed(int id) {
		return Phone.app.session.mainList.findEntry(id, 1, null);
	}

	/**
	 * Waits until the store holds id, which records its position through the one-element array,
	 * then focuses that position in the view through Phone.ui.
	 */
	static void focus(ListView view, BookmarkStore store, int id) throws Exception {
		int[] index = new int[1];
		Phone.waitFor(() -> store.findEntry(id, 1, index) != null, "feed " + id);
		Phone.ui(() -> view.setFocus(index[0], true));
	}

	@Test
	public void test1BrowseListSubscribes() throws Exception {
		App app = Phone.login();
		Phone.command(App.addCommand);
		Phone.key('1');
		BookmarkStore browse = app.session.unreadList;
		Phone.waitFor(() -> browse.findEntry(2, 1, null) != null, "the directory");
		assertTrue(app.firstTicker.getEnabled());
		// open the News category, then pick Sports Wire
		int news = 0;
		while (!"News".equals(browse.getEntry(news).name)) news++;
		// A separate final copy is needed because the lambda cannot capture news, which the loop
		// keeps changing.
		int category = news;
		Phone.ui(() -> app.firstTicker.setFocus(category, true));
		Phone.fire();
		focus(app.firstTicker, browse, 2);
		Phone.fire();
		Phone.waitFor(() -> feed(2) != null, "Sports Wire in the feed list");
		assertTrue(app.listView.getEnabled());
	}

	@Test
	public void test2SearchFindsFeedsOrSaysNone() throws Exception {
		App app = Phone.app;
		Phone.command(App.addCommand);
		Phone.key('2');
		Phone.fill("weather", "0");
		BookmarkStore results = app.session.historyList;
		Phone.waitFor(() -> results.findEntry(5, 1, null) != null, "the search results");
		assertTrue(app.secondTicker.getEnabled());

		Phone.command(App.addCommand);
		Phone.key('2');
		Phone.fill("nothing like this", "0");
		// A search without matches leaves a single entry whose name carries the message.
		Phone.waitFor(() -> results.visibleCount() == 1 && results.getEntry(0).name.indexOf("No matching feeds") != -1, "no results");
	}

	@Test
	public void test3KeywordFeed() throws Exception {
		Phone.command(App.addCommand);
		Phone.key('3');
		Phone.fill("phones");
		Phone.waitFor(() -> feed(1000) != null && feed(1000).value > 0, "the keyword feed and its items");
		assertEquals("keyword: phones", feed(1000).name);
	}

	@Test
	public void test4ManageRenamesAndDeletesFeed() throws Exception {
		App app = Phone.app;
		focus(app.listView, app.session.mainList, 4);
		Phone.command(App.manageCommand);
		Phone.fill("2", "My Tech");
		Phone.waitFor(() -> feed(4) != null && "My Tech".equals(feed(4).name), "the renamed feed");

		focus(app.listView, app.session.mainList, 1000);
		Phone.command(App.manageCommand);
		Phone.fill("1", "");
		Phone.waitFor(() -> feed(1000) == null, "the deleted feed");
		RecordIndex index = app.session.index;
		// A result of -1 from findEntry for this key and feed id shows that the deleted feed's
		// articles were removed as well.
		Phone.waitFor(() -> index.findEntry(index.timeOffset, 1000 * 1000, 2, 1000, false) == -1, "its articles gone");
	}

	@Test
	public void test5DeleteReadThenAllArticlesOfFeed() throws Exception {
		App app = Phone.app;
		focus(app.listView, app.session.mainList, 6);
		Phone.fire();
		Phone.fire();
		// After the two fires, a value of 2 is taken to mean one article was read.
		Phone.waitFor(() -> feed(6).value == 2, "one article read");
		// its full story is cached in a record store of its own, deleted with the article
		Phone.fire();
		Phone.waitFor(() -> app.articleView.fullStory != null, "the full story");
		// The store count is taken before deleting, so the later assertion can show that exactly
		// one record store went away.
		int stores = javax.microedition.rms.RecordStore.listRecordStores().length;
		Phone.key(app.canvas.getKeyCode(javax.microedition.lcdui.Canvas.LEFT));
		Phone.key(app.canvas.getKeyCode(javax.microedition.lcdui.Canvas.LEFT));
		Phone.command(App.deleteCommand);
		Phone.key('3');
		// Option 3 removes the read article and leaves two; option 4 leaves none, and the feed's
		// value drops to zero.
		Phone.waitFor(() -> app.session.channelSaver.size() == 2, "the read article deleted");
		assertEquals(stores - 1, javax.microedition.rms.RecordStore.listRecordStores().length);
		Phone.command(App.deleteCommand);
		Phone.key('4');
		Phone.waitFor(() -> app.session.channelSaver.size() == 0, "every article deleted");
		assertEquals(0, feed(6).value);
	}
}
