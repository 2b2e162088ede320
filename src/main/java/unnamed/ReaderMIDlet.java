/*
 * Sets the reader up once, on first start. It stores the display and default font, and takes the
 * host and platform properties when they are present. It then creates three record caches and
 * wires App, Session and the canvas to each other before showing the canvas and starting the
 * session. Destroying queues a stop request, saves the bookmark state and closes the record index.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the reader: settings, Session, the controller and its canvas.
 */
public final class ReaderMIDlet extends MIDlet {
	App app;

	protected final void startApp() {
		// startApp may run again after a pause, and a non-null app means setup is already done.
		if (app != null) return;
		Session.midlet = this;
		AppState.display = Display.getDisplay(this);
		AppState.bodyText = Font.getDefaultFont();
		String host = getAppProperty("HostIP");
		if (host != null) AppState.ipAddress = host;
		String platform = System.getProperty("microedition.platform");
		if (platform != null) AppState.device = platform;
		AppState.articleStore = new RecordCache('a', 256, false);
		AppState.imageCache = new RecordCache('i', 256, false);
		AppState.iconCache = new RecordCache('c', 64, false);
		app = new App(this);
		Session session = new Session();
		session.version = getAppProperty("MIDlet-Version");
		AppState.articleStore.listener = session;
		app.session = session;
		app.canvas = new ReaderCanvas(app);
		ReaderCanvas.applyColorTheme();
		app.canvas.applyFullScreen((byte) (AppState.fullScreen ? 2 : 1));
		app.createViews();
		session.app = app;
		AppState.display.setCurrent(app.canvas);
		session.start();
	}

	protected final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		// The worker loops run only while stopRequests is empty, so adding here makes them stop.
		if (Session.stopRequests != null) Session.stopRequests.add(this);
		AppState.saveStore(BookmarkStore.savedCount, BookmarkStore.savedText);
		RecordIndex.closeStore();
	}

	final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
