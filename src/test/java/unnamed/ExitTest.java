/*
 * Logs in and destroys the MIDlet. It then checks that exactly one stop request was queued, and
 * that both the settings and the feed list reload from storage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit saves the settings and the stores and stops the worker threads. */
public class ExitTest {
	@Test
	public void exitSavesStateAndStopsThreads() throws Exception {
		App app = Phone.login();
		assertTrue(app.progress.count == 0);
		app.midlet.destroyApp(true);
		assertEquals(1, Session.stopRequests.getSize());

		// Overwriting the username proves that loadSettings restores the saved value.
		AppState.username = "someone else";
		assertFalse("the stores are there", AppState.loadSettings(false, false, null, null));
		assertEquals("demo", AppState.username);
		BookmarkStore stored = new BookmarkStore(2, app.session);
		stored.load();
		assertTrue(stored.findEntry(6, 1, null) != null);
	}
}
