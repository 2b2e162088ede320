package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Starts the news server stand-in and the MIDlet in MicroEmulator (headless, memory RMS), once
 * per test JVM, and drives the program as a user does: keys, commands and forms.
 */
final class Phone {
	static Process server;
	static App app;

	static App start() throws Exception {
		if (app != null) return app;
		startServer();
		Thread phone = new Thread(() -> org.microemu.app.Headless.main(new String[] { "--rms", "memory",
				"--appclassloader", "system", "unnamed.ReaderMIDlet", "--propertiesjad", "target/classes/reader.jad" }));
		phone.setDaemon(true);
		phone.start();
		waitFor(() -> Session.midlet != null && ((ReaderMIDlet) Session.midlet).app != null, "the MIDlet");
		app = ((ReaderMIDlet) Session.midlet).app;
		waitFor(() -> app.session != null && app.session.index != null && app.canvas != null, "the stores");
		waitFor(() -> app.menu.getEnabled() || app.listView.getEnabled(), "the first screen");
		return app;
	}

	static void startServer() throws Exception {
		if (server != null) return;
		// the server of the test class before may still be stopping; any other one must be stopped by hand
		waitFor(() -> !listening(), "port 80 to be free (stop the news server that listens on it)");
		File state = new File("target/test-state.txt");
		state.delete();
		server = new ProcessBuilder("java", "stubs/NewsServer.java", "80", "stubs/data", state.getPath())
				.redirectErrorStream(true).redirectOutput(new File("target/test-server.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		waitFor(() -> listening() && server.isAlive(), "the news server");
	}

	static boolean listening() {
		try (Socket socket = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** Runs r on the UI thread and waits for it. */
	static void ui(Runnable r) throws InterruptedException {
		boolean[] done = new boolean[1];
		AppState.display.callSerially(() -> {
			try {
				r.run();
			} finally {
				done[0] = true;
			}
		});
		waitFor(() -> done[0], "the UI thread");
	}

	static void key(int code) throws InterruptedException {
		ui(() -> app.canvas.keyPressed(code));
		ui(() -> app.canvas.keyReleased(code));
	}

	static void fire() throws InterruptedException {
		key(app.canvas.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
	}

	static void down() throws InterruptedException {
		key(app.canvas.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
	}

	static void command(javax.microedition.lcdui.Command command) throws InterruptedException {
		ui(() -> app.commandAction(command, app.canvas));
	}

	/** Fills the form on screen and presses OK. */
	static void fill(String... values) throws InterruptedException {
		waitFor(() -> AppState.display.getCurrent() instanceof Form, "a form");
		Form form = (Form) AppState.display.getCurrent();
		for (int i = 0; i < values.length; i++) ((TextField) form.get(i)).setString(values[i]);
		ui(() -> app.commandAction(App.okCommand, form));
		waitFor(() -> AppState.display.getCurrent() != form || app.form == form, "the form to be taken");
	}

	/** Waits for an alert and returns its text; dismisses it as its Done key does. */
	static String alert() throws Exception {
		waitFor(() -> AppState.display.getCurrent() instanceof Alert, "an alert");
		Alert alert = (Alert) AppState.display.getCurrent();
		java.lang.reflect.Field listener = Alert.class.getDeclaredField("defaultListener");
		listener.setAccessible(true);
		ui(() -> ((javax.microedition.lcdui.CommandListener) getField(listener)).commandAction(Alert.DISMISS_COMMAND, alert));
		waitFor(() -> AppState.display.getCurrent() != alert, "the alert to close");
		return alert.getString();
	}

	private static Object getField(java.lang.reflect.Field field) {
		try {
			return field.get(null);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** How many requests the news server got for endpoint (and url, if given). */
	static int served(String endpoint, String url) {
		int count = 0;
		try {
			for (String line : java.nio.file.Files.readAllLines(new File("target/test-server.log").toPath())) {
				if (line.startsWith(endpoint + " ") && (url == null || line.endsWith("url=" + url))) count++;
			}
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
		return count;
	}

	static Displayable current() {
		return AppState.display.getCurrent();
	}

	/** Logs in as demo from the welcome menu and waits for the feed list. */
	static App login() throws Exception {
		start();
		if (app.session.mainList.findEntry(6, 1, null) != null) return app;
		if (app.menu.getEnabled() && app.menu.menuType == 12) {
			key('2');
			fill("demo", "demo");
		} else {
			// Settings, Account, then Update, All feeds
			command(App.settingsCommand);
			key('1');
			fill("demo", "demo");
			command(App.updateCommand);
			key('1');
		}
		waitFor(() -> app.session.mainList.findEntry(6, 1, null) != null, "the feed list");
		waitFor(() -> app.session.requestQueue.size() == 0, "the refresh");
		return app;
	}
}
