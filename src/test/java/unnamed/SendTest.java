/*
 * Tests run in name order on the shared phone and server. They mail an article, save a bookmark
 * with tags, queue a send in flight mode, resend it once back online, reset all data and finally
 * stop the server to force flight mode on. Test 6 destroys the server that Phone started, so it
 * comes last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Mail, the bookmark service and its tags, flight mode, resending its history, reset. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SendTest {
	/**
	 * The flight mode history row of the main list; its value counts queued sends, 1 after test 3
	 * and 0 after the resend.
	 */
	static StoryRecord history() {
		return (StoryRecord) Phone.app.session.mainList.findEntry(-2, 2, null);
	}

	@Test
	public void test1MailArticleThenItsLinkOnly() throws Exception {
		App app = Phone.login();
		Phone.down();
		// The first fire opens Tech Daily's headlines and the second opens the first article's
		// summary, whose link is tech-4.html.
		Phone.fire();
		Phone.fire();
		Phone.command(App.sendCommand);
		Phone.key('1');
		Phone.fill("friend@localhost", "Look at this");
		assertTrue(Phone.alert().contains("mailed to friend@localhost"));
		assertTrue(app.summaryView.getEnabled());

		Phone.command(App.sendCommand);
		Phone.key('3');
		Phone.fill("friend@localhost", "Just the link");
		Phone.alert();
		// The server appends each mail as a tab-separated row to the state file, so the last row
		// is this send. The url in the title column shows no title was sent, since the server then
		// falls back to the url.
		List<String> state = Files.readAllLines(Paths.get("target/test-state.txt"));
		assertEquals("mail\tdemo\tfriend@localhost\thttp://localhost/stories/tech-4.html\tJust the link", state.get(state.size() - 1));
	}

	@Test
	public void test2BookmarkWithTagsFillsKeywordList() throws Exception {
		App app = Phone.app;
		Phone.command(App.settingsCommand);
		Phone.key('6');
		// Fields are the bookmark service user and password; the send menu's bookmark entry needs
		// the user set.
		Phone.fill("reader", "secret");
		assertEquals("reader", AppState.deliciousUser);
		Phone.command(App.sendCommand);
		Phone.key('4');
		// The third field holds the tags separated by a space, so the tag list gets two entries.
		Phone.fill("Keyboards", "for typing", "phones keyboards", "0");
		assertTrue(Phone.alert().contains("bookmark was saved"));
		Phone.waitFor(() -> app.session.getKeywordList(false).visibleCount() == 2, "the tag list");
		assertEquals("keyboards", app.session.getKeywordList(false).getEntry(1).name);
		assertTrue(app.fourthTicker.getEnabled());

		// a tag opens as a keyword feed
		Phone.fire();
		// The server numbers added feeds from 1000, so the first keyword feed has id 1000.
		Phone.waitFor(() -> app.session.mainList.findEntry(1000, 1, null) != null, "the keyword feed");
		assertEquals("keyword: phones", app.session.mainList.findEntry(1000, 1, null).name);
		assertTrue(app.listView.getEnabled());
		// Leaves an article open for test 3 to send.
		ImagesTest.openArticle(4, 0);
	}

	@Test
	public void test3FlightModeKeepsSendsAndFullStories() throws Exception {
		App app = Phone.app;
		// '*' toggles flight mode; test 4 presses it again to turn it off.
		Phone.key('*');
		assertTrue(Phone.alert().contains("Flight mode is on"));
		assertTrue(AppState.flightMode);
		Phone.command(App.sendCommand);
		Phone.key('1');
		Phone.fill("friend@localhost", "later");
		assertTrue(Phone.alert().contains("Flight mode history"));
		Phone.waitFor(() -> history().value == 1, "the send in the history");
		// Still 2 mail requests: the third send went into the history, not to the server.
		assertEquals(2, Phone.served("mailitem", null));
	}

	@Test
	public void test4ResendHistoryWhenBackOnline() throws Exception {
		App app = Phone.app;
		Phone.key('*');
		Phone.alert();
		// Waits until the history is stored before asking for the resend.
		Phone.waitFor(() -> app.session.index.secondaryIndex.size > 0, "the history");
		Phone.command(App.updateCommand);
		// the update menu of an open feed: this feed, unread and all full stories, all feeds, history
		Phone.key('5');
		Phone.waitFor(() -> Phone.served("mailitem", null) == 3, "the resend");
		Phone.waitFor(() -> history().value == 0, "the history emptied");
	}

	@Test
	public void test5ResetAllDataReloadsFromServer() throws Exception {
		App app = Phone.app;
		Phone.command(App.settingsCommand);
		Phone.key('8');
		// A reset fetches the feeds again from the server.
		Phone.waitFor(() -> Phone.served("rss", null) >= 2, "the reload");
		Phone.waitFor(() -> app.session.mainList.findEntry(6, 1, null) != null
				&& app.session.mainList.findEntry(6, 1, null).value == 3, "the feeds and articles again");
	}

	@Test
	public void test6NetworkFailureTurnsFlightModeOn() throws Exception {
		App app = Phone.app;
		// Makes a network failure show the flight mode notice checked below.
		AppState.flightModeNotice = true;
		Phone.server.destroy();
		Phone.waitFor(() -> !Phone.listening(), "the server to stop");
		while (app.actionIndex > 0) Phone.command(App.backCommand);
		Phone.command(App.updateCommand);
		Phone.key('1');
		String text = Phone.alert();
		// The failed request may raise another alert first, so a second alert is read when needed.
		if (!text.contains("Flight Mode")) text = Phone.alert();
		assertTrue(text, text.contains("Flight Mode has been turned on"));
		assertTrue(AppState.flightMode);
	}
}
