/*
 * Tests run in name order and build on each other's state. Test 1 sets theme 2 with full screen
 * and reverse order, test 2 checks those settings survive a save and load, and test 3 restores the
 * defaults. Later tests load the server's copy of the settings, then cover help shortcuts, qwerty
 * keys and key repeat.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Settings forms, restore defaults, settings sync, help and keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
	@Test
	public void test1DisplaySettingsApplyThemeAndFullScreenAndAreUploaded() throws Exception {
		App app = Phone.login();
		// A baseline, so the wait below sees a new settings upload whatever earlier tests sent.
		int uploads = Phone.served("client", null);
		Phone.command(App.settingsCommand);
		Phone.key('2');
		// The form fields in order; the assertions check theme, full screen and reverse order.
		Phone.fill("2", "1", "1", "0");
		assertEquals(2, AppState.colorTheme);
		assertEquals(3099801, ListView.background);
		assertTrue(AppState.fullScreen && AppState.reverseOrder);
		Phone.waitFor(() -> Phone.served("client", null) > uploads, "the settings upload");

		AppState.colorTheme = 7;
		ReaderCanvas.applyColorTheme();
		// A theme number the code does not know leaves the colours as they were.
		assertEquals("an unknown theme changes nothing", 3099801, ListView.background);
		// Restored because test 2 expects theme 2 in the saved text.
		AppState.colorTheme = 2;
		assertTrue(app.listView.getEnabled());
	}

	@Test
	public void test2SettingsTextIsWrittenAndReadBack() throws Exception {
		// The saved text carries the current settings plus the given feed count and feed text.
		// loadSettings gives these back in feeds[0] and feeds[1] after restoreDefaults cleared the
		// rest.
		String text = AppState.saveStore(1, "[2000]4[2001]0[2002]16");
		AppState.restoreDefaults();
		assertFalse(AppState.fullScreen);
		Object[] feeds = new Object[2];
		AppState.loadSettings(false, false, feeds, text);
		assertTrue(AppState.fullScreen && AppState.reverseOrder);
		assertEquals(2, AppState.colorTheme);
		assertEquals("demo", AppState.username);
		assertEquals(1, ((Integer) feeds[0]).intValue());
		assertEquals("[2000]4[2001]0[2002]16", feeds[1]);
	}

	@Test
	public void test3RestoreDefaults() throws Exception {
		Phone.command(App.settingsCommand);
		// Settings item 9 restores the defaults, which resets the theme and full screen and
		// reapplies the colours.
		Phone.key('9');
		assertEquals(0, AppState.colorTheme);
		assertFalse(AppState.fullScreen);
		assertEquals(1256636, ListView.background);
	}

	@Test
	public void test4ServerCopyOfSettingsIsLoaded() throws Exception {
		Phone.command(App.settingsCommand);
		Phone.key('1');
		Phone.fill("demo", "demo");
		// Logging in from the settings account form fetches the server's copy through the client
		// endpoint.
		Phone.waitFor(() -> Phone.served("client", null) >= 3, "the settings fetch");
		assertTrue(Phone.alert().contains("loaded from the server"));
		assertEquals("demo", AppState.username);
	}

	@Test
	public void test5HelpShortcuts() throws Exception {
		App app = Phone.app;
		Phone.key('#');
		// # then 0 opens help (menuType 8); 2 in it opens the page, menuType 10, whose argument
		// mentions flight mode.
		Phone.key('0');
		assertEquals(8, app.menu.menuType);
		Phone.key('2');
		assertEquals(10, app.menu.menuType);
		assertTrue(app.menu.argument.indexOf("flight mode") != -1);
		Phone.command(App.backCommand);
		assertTrue(app.listView.getEnabled());
	}

	@Test
	public void test6KeysPoundLettersAndRepeat() throws Exception {
		App app = Phone.app;
		Phone.key('#');
		Phone.key('9');
		assertEquals("# then 9 opens the settings", 9, app.menu.menuType);
		Phone.command(App.backCommand);
		AppState.qwertyInput = true;
		// With qwerty input, the letter h opens help as # then 0 does.
		Phone.key('h');
		assertEquals(8, app.menu.menuType);
		Phone.command(App.backCommand);
		AppState.qwertyInput = false;

		int down = app.canvas.getKeyCode(Canvas.DOWN);
		int start = app.listView.getFocusIndex();
		// A repeated down key keeps moving focus, past more than one row, until the key is
		// released.
		Phone.ui(() -> app.canvas.keyRepeated(down));
		Phone.waitFor(() -> app.listView.getFocusIndex() > start + 1, "the repeated down key");
		Phone.ui(() -> app.canvas.keyReleased(down));
		// Releasing the key ends the repeat task.
		assertTrue(app.canvas.repeatTask == null);
	}
}
