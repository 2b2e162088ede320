/*
 * Starts the phone at the welcome menu (menuType 12) and logs in with a wrong password, expecting
 * the server's error as an alert. It then logs in properly and checks the feed names from the
 * server, the feed list and that no progress is pending.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Login, the server's error for a wrong password, and the status header. */
public class LoginTest {
	@Test
	public void wrongPasswordShowsServerErrorThenLoginShowsFeedList() throws Exception {
		App app = Phone.start();
		Phone.waitFor(() -> app.menu.getEnabled() && app.menu.menuType == 12, "the welcome menu");
		Phone.key('2');
		Phone.fill("demo", "wrong");
		assertTrue(Phone.alert().contains("Wrong password"));

		Phone.login();
		assertEquals("World Report", app.session.mainList.findEntry(6, 1, null).name);
		assertEquals("Tech Daily", app.session.mainList.findEntry(4, 1, null).name);
		assertTrue(app.listView.getEnabled());
		// A zero progress count means no request is still running after the login.
		assertEquals(0, app.progress.count);
	}
}
