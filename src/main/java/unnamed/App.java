/*
 * Session events arrive in handleEvent on worker threads. There they are mapped from their target
 * to a ControllerTask action and queued with callSerially, so view changes happen on the UI
 * thread. User input reaches processKey, commandAction and menuChosen, which either post requests
 * to Session or move through the view stack: push records a deeper view, key 2 pops levels, and
 * showView enables just the view at the top. Data-entry forms go through showForm, which stores
 * the form and its kind, and commandAction routes that form's commands to formDone, which acts by
 * kind and returns to the canvas. createViews needs canvas and session set before it runs, since
 * it adds widgets to the canvas and gives session to the bookmark store.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * The controller: owns the views, routes Session's events to ControllerTask actions on the UI
 * thread, and turns keys, commands and menu choices into requests. actions[] holds the view
 * targets from the feed list (2) down to the current one at actionIndex.
 */
public final class App implements CommandListener {
	ReaderCanvas canvas;
	Session session;
	ReaderMIDlet midlet;
	MenuEntryItem listView;
	HeadlineList headlineView;
	MessageItem summaryView;
	ArticleItem articleView;
	ListView imageListView;
	MenuEntryItem firstTicker, secondTicker, thirdTicker, fourthTicker;
	BookmarkStore bookmarks, history;
	/**
	 * Stack of view targets; entries above actionIndex are left over from deeper views and are not
	 * read. push stops recording at index 7, the last slot.
	 */
	int[] actions = new int[8];
	int actionIndex;
	ActionTimer actionTimer = new ActionTimer();
	/**
	 * Milliseconds handed to Timer.schedule by onListChanged, so the open view follows the
	 * headline focus 600 ms after the last change.
	 */
	int refreshDelay = 600;
	int pendingAction;
	Object pendingItem;

	ListView header;
	Ticker ticker;
	ProgressItem progress;
	OptionsMenu menu;
	private HtmlField linkField;
	Form form;
	/**
	 * Picks the branch of formDone; kinds above 1000 are settings forms, which also run
	 * settingsChanged.
	 */
	private int formKind;

	static final Command updateCommand = new Command("Update", Command.SCREEN, 2);
	static final Command addCommand = new Command("Add feed", Command.SCREEN, 3);
	static final Command deleteCommand = new Command("Delete", Command.SCREEN, 4);
	static final Command sendCommand = new Command("Send", Command.SCREEN, 5);
	static final Command markCommand = new Command("Mark for later", Command.SCREEN, 6);
	static final Command manageCommand = new Command("Manage feeds", Command.SCREEN, 7);
	static final Command settingsCommand = new Command("Settings", Command.SCREEN, 8);
	static final Command helpCommand = new Command("Help", Command.SCREEN, 9);
	static final Command backCommand = new Command("Back", Command.BACK, 1);
	static final Command exitCommand = new Command("Exit", Command.EXIT, 10);
	static final Command okCommand = new Command("OK", Command.OK, 1);
	static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

	App(ReaderMIDlet midlet) {
		this.midlet = midlet;
		// The bottom of the stack is the feed list; push only writes above index 0.
		actions[0] = 2;
	}

	/** Creates the views; the canvas must exist first, since it sets the screen width. */
	final void createViews() {
		header = new ListView(4 | 0x10);
		ticker = Ticker.obtain(header);
		progress = ProgressItem.create(header);
		progress.enableCompact(true);
		progress.flags |= 0x800;
		header.contentHeight = ticker.height;
		// The ticker gets the screen width left over by the progress item, less 8.
		ticker.width = (short) (ReaderCanvas.screenWidth - progress.width - 8);
		canvas.addWidget(header);
		canvas.addWidget(listView = new MenuEntryItem(1, this, 0));
		canvas.addWidget(headlineView = new HeadlineList(this));
		canvas.addWidget(summaryView = new MessageItem(this));
		canvas.addWidget(articleView = new ArticleItem(this, 0));
		canvas.addWidget(imageListView = new ListView(5));
		ScrollImageItem.obtain(imageListView);
		// session must already be set here, since the store is given it.
		bookmarks = new BookmarkStore(9, session);
		canvas.addWidget(firstTicker = new MenuEntryItem(2, this, 0));
		canvas.addWidget(secondTicker = new MenuEntryItem(3, this, 0));
		canvas.addWidget(thirdTicker = new MenuEntryItem(4, this, 0));
		canvas.addWidget(fourthTicker = new MenuEntryItem(6, this, 0));
		canvas.addWidget(menu = new OptionsMenu(0));
		canvas.addCommand(updateCommand);
		canvas.addCommand(addCommand);
		canvas.addCommand(deleteCommand);
		canvas.addCommand(sendCommand);
		canvas.addCommand(markCommand);
		canvas.addCommand(manageCommand);
		canvas.addCommand(settingsCommand);
		canvas.addCommand(helpCommand);
		canvas.addCommand(backCommand);
		canvas.addCommand(exitCommand);
		AppState.hasPointer = canvas.hasPointerEvents();
		// Target -1 leaves every view disabled until processKey(0) shows the feed list.
		showView(-1);
	}

	/** Runs a ControllerTask for Session's event on the UI thread; called from worker threads. */
	public final void handleEvent(Node event) {
		int target = event.target, kind = event.type;
		// Progress bookkeeping comes first, for any target. Target 10 sets the count from event.id
		// and kind 10 moves the bar; kind 9 starts the spinner, kind 11 stops it and kind 10 keeps
		// it as it was. After kind 11 the item stays active only while count is above 0. Events
		// passing this block still go on to the switch.
		if (kind == 9 || kind == 10 || kind == 11 || target == 10) {
			if (target == 10) progress.count = event.id;
			else if (kind == 10) progress.updateProgress(event.value);
			progress.spinning = kind == 9 || (kind != 11 && progress.spinning);
			progress.setActive(kind != 11 || progress.count > 0);
			canvas.repaint();
		}
		int action;
		// Maps Session's target to a ControllerTask action: target 2 gives action 5, and targets
		// 7, 8, 9 and 25 all give 9. Targets 0, 11, 35 and any unlisted one return without
		// reaching the shared callSerially at the end.
		switch (target) {
		case 0:
			// Only the reply to the account request that formDone posts with code 44 goes on;
			// event.payload carries the password back for accountCreated.
			if (kind != 1 || event.key != 44) return;
			final Runnable created = new Runnable() {
				public void run() {
					accountCreated(event.text, (String) event.payload);
					new ControllerTask(11, App.this, event).run();
				}
			};
			// queued twice, so it runs after the server's message has become current
			AppState.display.callSerially(new Runnable() {
				public void run() {
					AppState.display.callSerially(created);
				}
			});
			return;
		case 1:
			action = 2;
			break;
		case 2: action = 5; break;
		case 3: action = 6; break;
		case 4: action = 7; break;
		case 5: action = 8; break;
		case 6: action = 3; break;
		case 7:
		case 8:
		case 9:
		case 25:
			action = 9;
			break;
		case 12: action = 10; break;
		case 11:
			// Only kind 6 is shown, as a notice carrying the event text.
			if (kind == 6) showMessage(20, event.text, null);
			return;
		case 35:
			// a bookmark was saved: the tag list is fetched again
			session.postRequest(0, 50, 0, 0, null, null, null, false, 0);
			return;
		default:
			// loadSettings gets the text as state, so it skips the record store and the missing
			// feed store check; settingsChanged then saves and applies it on the UI thread.
			if (kind == 14 && event.text.startsWith("[")) {
				// the server's copy of the settings
				AppState.loadSettings(false, false, null, event.text);
				AppState.display.callSerially(new Runnable() {
					public void run() {
						settingsChanged();
					}
				});
				showMessage(20, "The settings were loaded from the server.", null);
			}
			return;
		}
		// The task reads event when the UI thread runs it, after this method has returned.
		AppState.display.callSerially(new ControllerTask(action, this, event));
	}

	/** Kind 19 is an error, any other kind a notice; both wait in an alert. */
	final void showMessage(int kind, String text, Exception e) {
		Node event = new Node();
		// With an exception, its string is appended in parentheses after the text.
		event.text = e != null ? text + " (" + e + ")" : text;
		// Action 13 shows the alert on the UI thread, so handleEvent can call this from a worker
		// thread.
		ControllerTask task = new ControllerTask(13, this, event);
		task.alertType = kind == 19 ? AlertType.ERROR : AlertType.INFO;
		AppState.display.callSerially(task);
	}

	final void showNotice(int kind, int view) {
		// kind is not read; only view 3 picks the full-story wording.
		showMessage(20, view == 3 ? "There are no more full stories." : "There are no more articles.", null);
	}

	final void setBusy(boolean busy) {
		progress.spinning = busy;
		progress.setActive(busy);
		canvas.repaint();
	}

	/** Shows the path to the current view in the header. */
	final void setStatus(int unused, String a, String b, boolean c, boolean d) {
		// Rebuilds the header from the stack. It starts with the app name. On deeper levels it
		// adds the name of actions[1], or the feed focused in the feed list when that view is the
		// headline list. From the third level it adds the top view's name. Example: actions {2, 3,
		// 5} at index 2 gives the app name, the feed name and "Full story".
		ticker.clearItemsIfAny(0);
		ticker.setText(AppState.appName);
		Node2 feed = selectedItem();
		if (actionIndex > 0 && actions[1] != 3) ticker.setText(viewName(actions[1]));
		else if (actionIndex > 0 && feed != null) ticker.setText(feed.name);
		if (actionIndex > 1) ticker.setText(viewName(actions[actionIndex]));
		ticker.layoutItems();
		header.repaint();
	}

	/** The header's name of a view below the feed list. */
	private static String viewName(int view) {
		// Views not named here, including 9 and 25, fall to "Tags".
		return view == 4 ? "Summary" : view == 5 ? "Full story" : view == 7 ? "Browse" : view == 8 ? "Search" : "Tags";
	}

	/** The feed focused in the feed list, or null. */
	final Node2 selectedItem() {
		// Reads the feed list's focus even while another view is open, so menus and forms act on
		// the feed last focused there.
		return session.mainList.getEntry(listView.getFocusIndex());
	}

	final void setFocus(ListView view, boolean takeInput) {
		if (view != null) view.setFocus(-1, takeInput);
		canvas.repaint();
	}

	final void cancelTimer() {
		actionTimer.cancel();
	}

	/**
	 * The next row from index in direction dir that can take focus, the row itself with 0; -1 when
	 * none does (the list then scrolls on), index when only hidden rows lie that way.
	 */
	final int findSelectable(ListView view, int index, byte dir) {
		// dir 0 checks index itself, scans upward and starts with -1. Otherwise found starts as
		// index and turns -1 at the first auto row that cannot take focus. Example with dir 1 from
		// row 2 of 5: rows 3 and 4 not auto give 2. Row 3 auto and not editable, with row 4 not
		// auto, gives -1. Row 3 auto with a null field gives 3.
		int count = view.getItemCount(), found = dir == 0 ? -1 : index;
		for (int i = dir == 0 ? index : index + dir; i >= 0 && i < count; i += dir == 0 ? 1 : dir) {
			HtmlField field = view.getItemAt(i);
			if (!view.isItemAuto(i)) continue;
			if (field == null || field.editable) return i;
			found = -1;
		}
		return found;
	}

	/** The next headline from index in direction dir, skipping date headings; -1 past the end. */
	final int step(ListView view, int index, byte dir) {
		// Counts come from channelSaver, not from view. Example: headings at rows 0 and 3, index
		// 2, dir 1 gives 4.
		int count = session.channelSaver.size();
		for (int i = index + dir; i >= 0 && i < count; i += dir) {
			if (!session.channelSaver.isHeading(i)) return i;
		}
		return -1;
	}

	final void refreshItem(ListView view, boolean unused) {
		if (view == listView && actionIndex == 0) setStatus(0, null, null, false, false);
	}

	final void onListChanged(ListView view, boolean unused) {
		// Only with the summary or full story open. Each change cancels the pending task and
		// starts a new one, so quick focus moves run trigger once.
		if (view == headlineView && actions[actionIndex] >= 4) {
			cancelTimer();
			actionTimer.schedule(refreshDelay);
		}
	}

	final void onFieldSelected(HtmlField field) {
		setFocus(field.owner, true);
	}

	final void releaseDrag(ListView view, boolean unused) {
		if (canvas.repeatTask != null) {
			canvas.repeatTask.cancel();
			canvas.repeatTask = null;
		}
	}

	/** Asks for an image of a summary or full story, or for the image view. */
	final void requestImage(int id, String url, int type, int size, boolean unused) {
		// The first argument follows the open view: 5 for the full story, 4 for any other.
		session.postRequest(actions[actionIndex] == 5 ? 5 : 4, type, id, size, url,
				AppState.iconLabel, null, false, 0);
	}

	final void onLinkSelected(HtmlField field, PoolEntry entry, int unused) {
		// The field and the link are kept for menuChosen, which reads them when the link menu
		// (type 6) answers.
		linkField = field;
		menu.target = entry;
		showMenu(6, null);
	}

	/**
	 * One key handler: 2 goes back n levels, 5 and 8 open the focused row, -1 opens or closes a
	 * category, characters are shortcuts. Returns true when the key was used.
	 */
	final boolean processKey(int code, int n) {
		if (code == 2) {
			// With the menu or image view shown, back only brings the stacked view back without
			// popping. Otherwise n levels are popped, at least 1 and never past index 0: index 3
			// with n 2 lands on 1.
			if (menu.getEnabled() || imageListView.getEnabled()) {
				showView(actions[actionIndex]);
			} else if (actionIndex > 0) {
				actionIndex = Math.max(0, actionIndex - Math.max(n, 1));
				showView(actions[actionIndex]);
			}
			return true;
		}
		if (code == 5 || code == 8) {
			if (menu.getEnabled()) {
				menuChosen(menu.menuType, menu.takeResult());
			} else {
				open();
			}
			return true;
		}
		if (code == 0) {
			// start: the welcome menu on the first run, else the feed list
			actionIndex = 0;
			showView(2);
			if (session.firstTime) showMenu(12, null);
			if (session.reset) showMessage(19, "The stored feeds were lost; they are loaded again from the server.", null);
			return true;
		}
		// Only editable items are numbered, so '1' is the first editable item even when plain rows
		// come before it. An unmatched digit returns false without reaching the shortcuts.
		if (menu.getEnabled() && code >= '1' && code <= '9') {
			// the numbered choices of the menu
			for (int i = 0, number = '0'; i < menu.getItemCount(); i++) {
				HtmlField item = menu.getItemAt(i);
				if (item != null && item.editable && ++number == code) {
					menuChosen(menu.menuType, item.itemId);
					return true;
				}
			}
			return false;
		}
		if (code == -1) {
			toggleFolder();
			return true;
		}
		// With n 1, a letter becomes its digit: u 1, d 3, s 8, a 7, o 9, h 0, n 6, p 4, f *. Case
		// is ignored.
		int letter = "udsaohnpf".indexOf(Character.toLowerCase((char) code));
		if (n == 1 && letter != -1) code = "13879064*".charAt(letter);
		switch (code) {
		case '1': commandAction(updateCommand, null); return true;
		case '2':
		case '4':
			// next unread and previous article, from the headlines down
			if (actionIndex > 0) session.postRequest(6, code == '2' ? 47 : 48, 0, 0, null, null, null, false, 0);
			return true;
		case '3': commandAction(deleteCommand, null); return true;
		case '6': next(code); return true;
		case '7': commandAction(addCommand, null); return true;
		case '8': commandAction(sendCommand, null); return true;
		case '9': commandAction(settingsCommand, null); return true;
		case '0': commandAction(helpCommand, null); return true;
		case '*':
			// Toggled and saved at once, with the bookmark store's saved count and text as the
			// feed part.
			AppState.flightMode = !AppState.flightMode;
			AppState.saveStore(BookmarkStore.savedCount, BookmarkStore.savedText);
			showMessage(20, AppState.flightMode ? "Flight mode is on." : "Flight mode is off.", null);
			return true;
		default:
			return false;
		}
	}

	/** Moves to the next (or, for '4' and 48, previous) headline of the open view. */
	final void next(int code) {
		// Nothing happens on the feed list; the key travels in event.key for action 3.
		if (actionIndex < 1) return;
		Node event = new Node();
		event.key = code;
		new ControllerTask(3, this, event).run();
	}

	/** Opens or closes the focused category of the feed list or of a browse list. */
	private void toggleFolder() {
		int view = actions[actionIndex];
		BookmarkStore store = storeOf(view);
		int index = viewFor(view).getFocusIndex();
		Node2 entry = store != null ? store.getEntry(index) : null;
		// Only entries with flags 0 open or close; the choice depends on whether the row after
		// index is already expanded. Views without a store give a null entry, and nothing happens.
		if (entry != null && entry.flags == 0) {
			store.updateSelection(index, store.isNextExpanded(index) ?
					BookmarkStore.OP_UNSELECT : BookmarkStore.OP_SELECT);
		}
	}

	private BookmarkStore storeOf(int view) {
		switch (view) {
		case 2: return session.mainList;
		case 7: return session.unreadList;
		case 8: return session.historyList;
		case 9: return bookmarks;
		case 25: return session.getKeywordList(false);
		default: return null;
		}
	}

	/** Opens the focused row of the current view one level deeper. */
	private void open() {
		int view = actions[actionIndex];
		// On the feed list, a category toggles and an enabled entry with id -3 is ignored. Any
		// other feed is loaded into channelSaver, then the headline list is sized from it and
		// pushed.
		if (view == 2) {
			Node2 entry = selectedItem();
			if (entry == null) return;
			if (entry.flags == 0) {
				toggleFolder();
				return;
			}
			if (entry.enabled && entry.id == -3) return;
			session.channelSaver.configure(entry.id, entry.enabled);
			headlineView.resetItems(false, session.channelSaver.size());
			push(3);
		} else if (view == 3 || view == 4) {
			// An empty feed stays put. Otherwise the headlines open the summary and the summary
			// opens the full story, with action 3 run directly rather than queued.
			if (session.channelSaver.size() == 0) return;
			push(view + 1);
			Node event = new Node();
			event.id = 1;
			new ControllerTask(3, this, event).run();
		} else if (view >= 7) {
			Node2 entry = storeOf(view).getEntry(viewFor(view).getFocusIndex());
			// In the keyword list (25), every entry with a non-zero id is requested as a feed,
			// even one with flags 0.
			if (entry != null && entry.flags == 0 && view != 25) {
				toggleFolder();
			} else if (entry != null && entry.id != 0) {
				// a directory feed by its id; a tag of the keyword list as a keyword feed
				String url = view == 25 ? "1%0d" + entry.name : Integer.toString(entry.id);
				session.postRequest(2, 21, 0, view == 25 ? 1 : 0, url, null, null, false, 0);
				// After the add request, the stack falls back to the feed list.
				actionIndex = 0;
				showView(2);
			}
		}
	}

	private void push(int view) {
		// The top view is never pushed twice in a row. With the stack full, the view is still
		// shown but not recorded, so back goes to actions[6].
		if (actions[actionIndex] != view && actionIndex < actions.length - 1) actions[++actionIndex] = view;
		showView(view);
	}

	private ListView viewFor(int target) {
		switch (target) {
		case 2: return listView;
		case 3: return headlineView;
		case 4: return summaryView;
		case 5: return articleView;
		case 7: return firstTicker;
		case 8: return secondTicker;
		case 9: return thirdTicker;
		case 25: return fourthTicker;
		// Unknown targets map to the menu; showView still enables nothing for -1.
		default: return menu;
		}
	}

	/** Shows the view of target alone below the header; -1 keeps every view hidden. */
	final void showView(int target) {
		// -2 is the menu and -3 the image view; other targets go through viewFor.
		ListView shown = target == -2 ? menu : target == -3 ? imageListView : viewFor(target);
		ListView[] all = { listView, headlineView, summaryView, articleView, imageListView,
				firstTicker, secondTicker, thirdTicker, fourthTicker, menu };
		// Only the chosen view ends up enabled; the header is not in this list and keeps its
		// state.
		for (int i = 0; i < all.length; i++) all[i].setEnabled(target != -1 && all[i] == shown);
		canvas.layoutWidgets(false);
		if (target != -1) shown.setFocus(-1, true);
		setStatus(0, null, null, false, false);
		canvas.repaint();
	}

	final void showMenu(int type, String argument) {
		showView(-2);
		// menu.data depends on the type. Types 1 and 2 get the secondary index, and type 9 gets
		// the MIDlet version. Types 3 and 4 get a Long: the focused feed's id when the headlines
		// are on top, else 0.
		if (type == 1 || type == 2) menu.data = session.index.secondaryIndex;
		if (type == 3 || type == 4) menu.data = new Long(actions[actionIndex] == 3 && selectedItem() != null ? selectedItem().id : 0);
		if (type == 9) menu.data = midlet.getAppProperty("MIDlet-Version");
		menu.showMenu(type, argument);
		canvas.layoutWidgets(true);
		menu.setFocus(-1, true);
		canvas.repaint();
	}

	public final void commandAction(Command command, Displayable displayable) {
		// showForm makes this the form's listener; any command other than OK, including Cancel,
		// counts as cancel.
		if (form != null && displayable == form) {
			formDone(command == okCommand);
			return;
		}
		int view = actions[actionIndex];
		// Update offers menu 1 on the feed list unless the focused entry has flags 1, else menu 2.
		// Delete offers menu 4 at view 3 and above, which also covers the browse views 7 to 25,
		// and menu 3 on the feed list.
		if (command == updateCommand) showMenu(view == 2 && (selectedItem() == null || selectedItem().flags != 1) ? 1 : 2, null);
		else if (command == addCommand) showMenu(7, null);
		else if (command == deleteCommand) showMenu(view >= 3 ? 4 : 3, null);
		else if (command == sendCommand && view >= 3) showMenu(5, null);
		else if (command == settingsCommand) showMenu(9, null);
		else if (command == helpCommand) showMenu(8, null);
		else if (command == backCommand) processKey(2, 1);
		else if (command == markCommand && view >= 3) markForLater();
		else if (command == manageCommand) showForm(20, "Manage feeds", new String[] {
				"Action (1 delete feed, 2 rename feed, 3 add category, 4 delete category, 5 rename category)",
				"New name" });
		else if (command == AppState.selectCommand) processKey(8, 0);
		else if (command == exitCommand) midlet.exit();
	}

	private void markForLater() {
		RecordIndex index = session.index;
		// The headline's record position is looked up, touched and saved while holding the index's
		// monitor.
		synchronized (index) {
			int position = session.channelSaver.toRecordNumber(headlineView.getFocusIndex());
			index.touchEntry(true, position);
			index.save();
		}
		Node2 marked = session.mainList.findEntry(-1, 2, null);
		if (marked != null) session.mainList.loadCounts((StoryRecord) marked, true);
		// the feed list shows its "Marked for later" row again, with the new count
		session.sendEvent(2, 1, 0, -1, 2, null, null);
		showMessage(20, "The article has been marked for later.", null);
	}

	/** Acts on a choice of the options menu. */
	private void menuChosen(int type, int choice) {
		// Choice 0 does nothing and leaves the menu up.
		if (choice == 0) return;
		// a link's text is read before its field is laid out again
		String linkText = type == 6 ? linkField.getLinkText(menu.target) : null;
		// The menu is hidden before acting, so a push below starts from the stacked view.
		showView(actions[actionIndex]);
		Node2 feed = selectedItem();
		int feedId = feed != null ? feed.id : 0;
		switch (type) {
		case 1:
			if (choice == 1) session.postRequest(2, 19, 0, 0, null, null, null, false, 0);
			else if (choice == 2) session.postRequest(2, 23, feedId, 0, null, null, null, false, 0);
			else if (choice == 5) session.collectEntries(2);
			else {
				if (actions[actionIndex] == 2) {
					// from the feed list: the focused feed is loaded as opening it does
					session.channelSaver.configure(feedId, feed.enabled);
					headlineView.resetItems(false, session.channelSaver.size());
				}
				fetchFullStories(choice == 3);
			}
			break;
		case 3:
		case 4: {
			int article = headlineView.getFocusIndex();
			// Indexed by choice. Choices 1 to 4 send the feed id. Choice 6 sends the feed id plus
			// the focused article's number as extra. Choices 5 and 7 to 9 send that number as id.
			// Example: choice 6 posts command 8.
			int[] commands = { 0, 10, 11, 12, 14, 7, 8, 9, 15, 16 };
			int extra = 0, id = feedId;
			if (choice == 6) {
				extra = session.channelSaver.getArticleNumber(article);
			} else if (choice >= 5) {
				id = session.channelSaver.getArticleNumber(article);
			}
			session.postRequest(3, commands[choice], id, extra, null, null, null, false, 0);
			break;
		}
		case 5:
			// Choice 6 is the bookmark form (kind 49), 5 the link-only mail form (139), and any
			// other the full mail form (39).
			if (choice == 6) showForm(49, AppState.serviceLabel, new String[] { "Title", "Notes", "Tags", "Private (1 yes)" });
			else showForm(choice == 5 ? 139 : 39, choice == 5 ? AppState.tertiarySendLabel : AppState.primarySendLabel, new String[] { "Address", "Message" });
			break;
		case 6:
			linkChosen(choice, linkText);
			break;
		case 7:
			// Choice 1 browses the directory in view 7 and 2 opens the search form. Any other
			// choice gives an add form of kind 21 + choice * 100, e.g. 321 for choice 3.
			if (choice == 1) { session.postRequest(7, 31, 0, 0, null, null, null, false, 0); push(7); }
			else if (choice == 2) showForm(32, "Search", new String[] { "Search for", "By url (1 yes)" });
			else showForm(21 + choice * 100, "Add a feed", new String[] { "Text" });
			break;
		case 8:
			// The help host is ipAddress when one is known.
			if (choice == 1) openBrowser("http://" + (AppState.ipAddress.length() > 0 ? AppState.ipAddress : "reader.example") + "/help");
			else showMenu(10, "<b>Shortcuts<br/>1 (u) update, 2 next unread, 3 (d) delete, 4 (p) previous, 6 (n) next, 7 (a) add feed, 8 (s) send, 9 (o) settings, # 0 (h) help, * (f) flight mode; # then a key within 2 s. Left goes back, right or fire opens.");
			break;
		case 9:
			settingsChosen(choice);
			break;
		case 12:
			if (choice == 1) showForm(44, "Create a free account", new String[] { "Username", "Password", "Email" });
			else showForm(45, "Login", new String[] { "Username", "Password" });
			break;
		default:
			break;
		}
	}

	/** Update menu choices 3 and 4: the full story of every (unread) article of the loaded feed. */
	private void fetchFullStories(boolean unreadOnly) {
		ArticleStore saver = session.channelSaver;
		PackedText entry = new PackedText();
		for (int i = 0; i < saver.size(); i++) {
			// Headings and rows that fillArticle cannot fill are skipped. entry is reused for each
			// row, and each article taken posts its own request.
			if (saver.isHeading(i) || !saver.fillArticle(i, entry, (short) (0x1 | 0x2 | 0x10 | 0x80 | 0x100))) continue;
			if (!unreadOnly || entry.unread) {
				session.postRequest(5, 33, entry.articleId, entry.feedId, entry.link, entry.title, null, false, 0);
			}
		}
	}

	private void linkChosen(int choice, String linkText) {
		PoolEntry entry = menu.target;
		// A link whose href length is 0 gives an empty href.
		String href = entry.hrefLength > 0 ? linkField.getItemText(entry) : "";
		if (choice == 1) {
			articleView.load(true, 0, 0, href, linkText);
			push(5);
		} else if (choice == 2) {
			openBrowser(href);
		} else if (choice == 3 || choice == 4) {
			// the thumbnail of this image, or of every image not yet shown
			linkField.renderItem(choice == 3 ? entry : null, choice == 4);
		} else {
			// Choices 5 and up show the image at the screen's larger side times a factor: 5 gives
			// 1, 6 gives 2, 7 gives 3. Example: a 240 by 320 screen with choice 6 asks for 640.
			int size = Math.max(ReaderCanvas.screenWidth, ReaderCanvas.screenHeight) * (choice == 5 ? 1 : choice - 4);
			showView(-3);
			ScrollImageItem image = (ScrollImageItem) imageListView.getItemAt(0);
			image.loadImage(null, true);
			image.loadImage(entry.url, false);
			image.imageWidth = size;
			session.postRequest(12, 36, 0, size, entry.url, AppState.iconLabel, null, false, 0);
		}
	}

	private void openBrowser(String url) {
		Node event = new Node();
		event.text = url;
		// Queued like the alerts, so action 12 runs on the UI thread.
		AppState.display.callSerially(new ControllerTask(12, this, event));
	}

	private void settingsChosen(int choice) {
		switch (choice) {
		case 1: showForm(1001, "Account", new String[] { "Username", "Password" }); break;
		case 2: showForm(1002, "Display", new String[] { "Colour theme (0-4)", "Full screen (1 yes)", "Reverse order (1 yes)", "Group by date (1 yes)", "Expand full stories (1 yes)" }); break;
		case 4: showForm(1004, "Images", new String[] { "Download automatically (1 yes)", "Max width (0 screen)" }); break;
		case 5: showForm(1005, "Download", new String[] { "Refresh interval", "Max items" }); break;
		case 6: showForm(1006, "Cache", new String[] { "Article limit", "History limit" }); break;
		case 7: showForm(1007, AppState.serviceLabel, new String[] { "User", "Password" }); break;
		case 9:
			// Same toggle as the * key, without the notice.
			AppState.flightMode = !AppState.flightMode;
			AppState.saveStore(BookmarkStore.savedCount, BookmarkStore.savedText);
			break;
		case 10:
			// Code 42 is posted before 19.
			session.postRequest(2, 42, 0, 0, null, null, null, false, 0);
			session.postRequest(2, 19, 0, 0, null, null, null, false, 0);
			break;
		case 11:
			// The account stays; settingsChanged then saves the defaults, applies them and uploads
			// them if the text changed.
			AppState.restoreDefaults();
			settingsChanged();
			break;
		default: break;
		}
	}

	/** Saves the settings and puts them in force; uploads them when they changed. */
	private void settingsChanged() {
		// Uploads only when saveStore returns text, that is when it differs from the last text it
		// returned.
		String saved = AppState.saveStore(BookmarkStore.savedCount, BookmarkStore.savedText);
		if (saved != null) session.postRequest(0, 53, 0, 0, saved, null, null, false, 0);
		AppState.themeVersion++;
		ReaderCanvas.applyColorTheme();
		// 2 asks for full screen, 1 for normal.
		canvas.applyFullScreen((byte) (AppState.fullScreen ? 2 : 1));
		showView(actions[actionIndex]);
	}

	/** Shows a plain form with one text field per label; numeric fields take digits only. */
	private void showForm(int kind, String title, String[] labels) {
		formKind = kind;
		form = new Form(title);
		// Only settings kinds have stored values; other forms start empty. Each values array lines
		// up with its labels.
		String[] values = formValues(kind);
		for (int i = 0; i < labels.length; i++) {
			// && binds before ||. Every settings form above 1001 except 1007 takes digits only, as
			// does any "(1 yes)" or "Action" field. So kind 1002's theme field is numeric, while
			// kind 1001's Password field is masked.
			boolean numeric = kind > 1001 && kind != 1007 || labels[i].indexOf("(1 yes)") != -1 || labels[i].startsWith("Action");
			form.append(new TextField(labels[i], values != null ? values[i] : "", 256,
					numeric ? TextField.NUMERIC : labels[i].startsWith("Password") ? TextField.PASSWORD : TextField.ANY));
		}
		form.addCommand(okCommand);
		form.addCommand(cancelCommand);
		form.setCommandListener(this);
		AppState.display.setCurrent(form);
	}

	private static String[] formValues(int kind) {
		switch (kind) {
		case 1001: return new String[] { AppState.username, AppState.password };
		case 1002: return new String[] { "" + AppState.colorTheme, flag(AppState.fullScreen), flag(AppState.reverseOrder), flag(AppState.groupByDate), flag(AppState.expandAll) };
		case 1004: return new String[] { flag(AppState.imagesEnabled), "" + AppState.maxWidth };
		case 1005: return new String[] { "" + AppState.refreshTime, "" + AppState.maxItems };
		case 1006: return new String[] { "" + AppState.primaryLimit, "" + AppState.secondaryLimit };
		case 1007: return new String[] { AppState.deliciousUser, AppState.deliciousPassword };
		default: return null;
		}
	}

	private static String flag(boolean on) {
		return on ? "1" : "0";
	}

	private String field(int i) {
		return ((TextField) form.get(i)).getString();
	}

	private int number(int i) {
		String text = field(i);
		// An empty field counts as 0, so clearing a numeric setting stores 0.
		return text.length() == 0 ? 0 : Integer.parseInt(text);
	}

	/** Acts on a form's OK; an empty first field sends nothing. */
	private void formDone(boolean ok) {
		int kind = formKind;
		// Cancel or an empty first field returns to the canvas without sending. While the
		// first-run username is still set, the welcome menu comes back.
		if (!ok || field(0).length() == 0) {
			form = null;
			AppState.display.setCurrent(canvas);
			if (AppState.username.equals("f2_first_time")) showMenu(12, null);
			return;
		}
		Node2 feed = selectedItem();
		// The focused headline's article number from view 3 up, else 0.
		int articleId = actions[actionIndex] >= 3 ? session.channelSaver.getArticleNumber(headlineView.getFocusIndex()) : 0;
		switch (kind) {
		case 44:
			// the form stays until the server accepts the account
			session.postRequest(0, 44, AppState.tzOffset, 0, field(0), field(1), field(2), false, 0);
			return;
		case 45:
		case 1001:
			// Login and the account settings both store the credentials and save them before
			// posting 52; login also posts 19.
			AppState.username = field(0);
			AppState.password = field(1);
			AppState.saveStore(BookmarkStore.savedCount, BookmarkStore.savedText);
			session.postRequest(13, 52, 0, 0, null, null, null, false, 0);
			if (kind == 45) session.postRequest(2, 19, 0, 0, null, null, null, false, 0);
			break;
		case 39:
		case 139: {
			// link only: no stored article, the article's url alone
			PackedText article = new PackedText();
			if (kind == 139) session.channelSaver.fillArticle(headlineView.getFocusIndex(), article, (short) 0x100);
			// Kind 139 sends article id 0 with the stored link; kind 39 sends the article id.
			session.postRequest(11, 39, kind == 139 ? 0 : articleId, feed != null ? feed.id : 0, field(0), field(1), article.link, false, 0);
			break;
		}
		case 49:
			// Field 3, "Private (1 yes)", goes as a number; the tags view (25) is pushed.
			session.postRequest(11, 49, articleId, number(3), field(0), field(1), field(2), false, 0);
			push(25);
			break;
		case 32:
			// The by-url field travels as a number; the search view (8) is pushed.
			session.postRequest(8, 32, number(1), 0, field(0), null, null, false, 0);
			push(8);
			break;
		case 20: {
			int action = number(0);
			String name = form.size() > 1 ? field(1) : "";
			int id = feed != null ? feed.id : 0;
			// Indexed by action number: 2 posts 24 with the new name, while 1 and 4 send the id as
			// text instead. Numbers outside 1 to 5 send nothing, though the stack still drops to
			// the feed list.
			int[] types = { 0, 22, 24, 25, 26, 27 };
			if (action >= 1 && action <= 5) {
				session.postRequest(2, types[action], id, 0, action == 1 || action == 4 ? Integer.toString(id) : name, null, null, false, 0);
			}
			actionIndex = 0;
			break;
		}
		case 1002:
			AppState.colorTheme = number(0);
			AppState.fullScreen = number(1) == 1;
			AppState.reverseOrder = number(2) == 1;
			AppState.groupByDate = number(3) == 1;
			AppState.expandAll = number(4) == 1;
			break;
		case 1004:
			AppState.imagesEnabled = number(0) == 1;
			AppState.maxWidth = number(1);
			break;
		case 1005:
			AppState.refreshTime = number(0);
			AppState.maxItems = number(1);
			break;
		case 1006:
			AppState.primaryLimit = number(0);
			AppState.secondaryLimit = number(1);
			break;
		case 1007:
			AppState.deliciousUser = field(0);
			AppState.deliciousPassword = field(1);
			break;
		default:
			// feeds added by keyword, stock, weather, job or url (add menu choices 3 to 7)
			int type = kind == 721 ? 0 : kind / 100 - 2;
			com.freerange.client.StringBuffer value = new com.freerange.client.StringBuffer(64);
			if (type != 0) value.appendInt(type).append("%0d");
			AppState.appendEncoded(value, field(0), false);
			session.postRequest(2, 21, 0, type, value.toString(), null, null, false, 0);
			actionIndex = 0;
			break;
		}
		// Settings forms are saved and put in force before the canvas comes back.
		if (kind > 1000) settingsChanged();
		form = null;
		showView(actions[actionIndex]);
		AppState.display.setCurrent(canvas);
	}

	/** Called when the server accepted a new account (ControllerTask action 11). */
	final void accountCreated(String username, String password) {
		AppState.username = username;
		AppState.password = password;
		AppState.saveStore(BookmarkStore.savedCount, BookmarkStore.savedText);
		form = null;
		Displayable current = AppState.display.getCurrent();
		// An alert already on screen, such as the server's message that handleEvent waited for,
		// stays up, with the canvas shown after it.
		if (current instanceof Alert) AppState.display.setCurrent((Alert) current, canvas);
		else AppState.display.setCurrent(canvas);
	}

	/** Runs the delayed action once: the focused headline is shown in the open view. */
	final class ActionTimer {
		/**
		 * Guarded by the monitor of schedule and cancel; trigger itself runs on the shared timer's
		 * thread.
		 */
		private TimerTask task;

		/**
		 * Replaces task without cancelling the old one; onListChanged calls cancel first.
		 */
		final synchronized void schedule(int delay) {
			task = new TimerTask() {
				public void run() {
					trigger();
				}
			};
			AppState.timer.schedule(task, delay);
		}

		final void trigger() {
			// nothing to do below the headlines, or when the focused headline is already shown
			if (actions[actionIndex] < 4 || headlineView.getItemCount() == 0 || summaryView.articleId
					== session.channelSaver.getArticleNumber(headlineView.getFocusIndex())) return;
			Node event = new Node();
			event.id = 1;
			// Handed to the UI thread, since trigger runs on the timer thread.
			AppState.display.callSerially(new ControllerTask(3, App.this, event));
		}

		final synchronized void cancel() {
			if (task != null) task.cancel();
			task = null;
		}
	}
}
