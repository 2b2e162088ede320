/*
 * Runs the first start: the welcome menu with firstTime set, then sign-up attempts with an empty
 * name, a taken name and a new one. After the account is made, it checks the server's welcome
 * alert, the stored username and password, and the feed list on screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** First run and sign-up, through the MIDlet as MicroEmulator runs it. */
public class StartTest {
	@Test
	public void firstRunShowsWelcomeAndSignUpCreatesAccountThenRefreshes() throws Exception {
		App app = Phone.start();
		Phone.waitFor(() -> app.menu.getEnabled() && app.menu.menuType == 12, "the welcome menu");
		assertTrue(app.session.firstTime);

		Phone.key('1');
		Phone.fill("", "secret", "new@localhost");
		// An empty username sends the user back to the welcome menu.
		Phone.waitFor(() -> app.menu.getEnabled() && app.menu.menuType == 12, "the welcome menu again");

		Phone.key('1');
		Phone.fill("demo", "secret", "new@localhost");
		// demo already exists in the server's state, so the server answers that the name is taken.
		assertTrue(Phone.alert().contains("is taken"));
		assertTrue("the user stays on the form", Phone.current() instanceof Form);

		Phone.fill("newreader", "secret", "new@localhost");
		// the form closes once the account is made; the server's welcome stays until dismissed
		Phone.waitFor(() -> app.form == null, "the form to close");
		// callSerially runs after calls already queued, so this waits until the UI thread has
		// shown the alert.
		Phone.ui(() -> { });
		String welcome = Phone.alert();
		assertTrue(welcome, welcome.contains("Welcome newreader"));
		Phone.waitFor(() -> "newreader".equals(AppState.username), "the account");
		assertEquals("secret", AppState.password);
		Phone.waitFor(() -> Phone.current() == app.canvas && app.listView.getEnabled(), "the feed list");
	}
}
