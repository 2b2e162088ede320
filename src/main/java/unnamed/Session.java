package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import com.freerange.client.StringBuffer;

/**
 * Owns the bookmark stores, the article index, the request queue and two dedicated workers, and is
 * itself the Runnable that each worker thread runs. Requests enter through postRequest, are either
 * handed to a worker or queued, and are then taken by run(). run() performs the HTTP exchange and
 * passes results to the app as events through sendEvent.
 */
public final class Session implements Runnable {
	/**
	 * Sent as the v= parameter at the end of every URL built by buildUrl.
	 */
	public String version;
	/**
	 * Holds the filter state that setFiltered also pushes into mainList; the constructor passes
	 * its initial false value to mainList.
	 */
	private boolean filtered;
	/**
	 * Assigned only in initStores, which runs when run() processes the type 1 request posted by
	 * start(); code that reads it depends on that startup request having been handled.
	 */
	RecordIndex index;
	/**
	 * Receives every event built by sendEvent; sendEvent calls it without a null check, so its
	 * callers test app first.
	 */
	public App app;
	public TaskQueue requestQueue;
	ArticleStore channelSaver;
	/**
	 * Shared by all run loops and fetches: as soon as it holds any element, loops end and fetches
	 * return false. start() replaces it, which discards any earlier stop.
	 */
	public static ObjectList stopRequests;
	/**
	 * firstTime is true while the stored username still equals the first-run sentinel; reset
	 * records that the constructor had to rebuild the stores.
	 */
	boolean firstTime, reset;
	/**
	 * Workers that receive certain command codes directly from postRequest instead of through
	 * requestQueue.
	 */
	private Worker writerThread, commandThread;
	/**
	 * The store ids 2, 7, 8 and 25 are also the event targets used when these lists change, for
	 * example target 7 for unreadList and 25 for keywordList.
	 */
	BookmarkStore mainList, unreadList, historyList, keywordList;
	/**
	 * Must be set before a Session is constructed, because the constructor reads application
	 * properties from it on first run.
	 */
	public static MIDlet midlet;
	
	public Session() {
		requestQueue = new TaskQueue(this);
		mainList = new BookmarkStore(2, this);
		unreadList = new BookmarkStore(7, this);
		historyList = new BookmarkStore(8, this);
		keywordList = new BookmarkStore(25, this);
		channelSaver = new ArticleStore();
		mainList.setFiltered(filtered);
		writerThread = new Worker(this);
		// Stores and both workers are created before the recovery check, because setFlightMode
		// uses writerThread, mainList and channelSaver.
		commandThread = new Worker(this);
		commandThread.isHelper = true;
		
		//--if we've lost our recordstore, attempt a recovery
		if (AppState.loadSettings(false, false, null, null)) {
			// A true result from loadSettings is treated as a lost record store: the list is
			// restored from saved text, all stores are wiped, and the settings are written back.
			mainList.restoreFromText(null);
			// Passing true skips both the empty-list early return and the reinitialisation in
			// setFlightMode, so the stores stay empty until startup loads them.
			setFlightMode(true);
			AppState.saveStore(BookmarkStore.savedCount, BookmarkStore.savedText);
			reset = true;
		}
		
		// The sentinel username marks a first run, on which credentials may come from the
		// application descriptor.
		firstTime = AppState.username.equals("f2_first_time");

		if (firstTime) {
			String key;
			// A property replaces the stored username only when it is present, non-empty and not
			// the placeholder value; the password below follows the same rule.
			if ((key = midlet.getAppProperty("Username")) != null &&
					key.length() > 0 && !key.equals("fr_user"))
				AppState.username = key;
			if ((key = midlet.getAppProperty("Password")) != null &&
					key.length() > 0 && !key.equals("fr_pass"))
				AppState.password = key;
		}
	}

	/**
	 * Rebuilds the keyword list from searchText when forced, or when the list is empty and there
	 * is search text, with one entry per space-separated word numbered from 1. For "news tech" the
	 * loop adds "news" as 1 and the tail adds "tech" as 2. Two adjacent spaces give an empty
	 * entry, and so does a trailing space.
	 */
	final BookmarkStore getKeywordList(boolean force) {
		if ((force || keywordList.visibleCount() == 0) && AppState.searchText.length() > 0) {
			int start = 0;
			String temp = AppState.searchText;
			int count = 1;
			keywordList.clear();
			//--one entry per space separated keyword
			for (int pos = temp.indexOf(' '); pos != -1; pos = temp.indexOf(' ', start)) {
				String word = temp.substring(start, pos);
				keywordList.addEntry((byte) 0, count++, 0, word,
						(byte) 1, 0, 1);
				// start moves past the space, so the next indexOf searches only the remaining
				// text.
				start = pos + 1;
			}
			// The text after the last space, or the whole text if it has no space, becomes the
			// final entry.
			if (temp.length() > 0)
				keywordList.addEntry((byte) 0, count, 0,
						temp.substring(start, temp.length()), (byte) 1, 0, 1);
		}
		return keywordList;
	}

	public final void setFiltered(boolean filtered) { 
		this.filtered = filtered;
		if (mainList != null)
			mainList.setFiltered(filtered);
	}

	/**
	 * Creates a fresh stop list, starts threadCount threads that run this Session's loop plus one
	 * thread for each worker, then posts command 1. Command 1 reaches requestQueue through the
	 * default branch, and run() answers it with initStores. Always returns true.
	 */
	public final boolean start() {
		//--build job threads and start the engine
		stopRequests = new ObjectList();
		for (int i = 0; i < AppState.threadCount; i++) {
			(new WorkerThread(this)).start();
		}
		(new WorkerThread(writerThread)).start();
		(new WorkerThread(commandThread)).start();
		// Command 1 is below the 19–27 range, so postRequest does not touch index, which is still
		// null at this point.
		postRequest(0, 1, 0, 0, null, null, null, false, 0);
		return true;
	}

	/**
	 * Loads the persistent lists, builds the article index, marks the two special entries, wires
	 * channelSaver to the index and probes JPEG support. newSubscription is true only when called
	 * from setFlightMode(false); the text restore is skipped in that case.
	 */
	private void initStores(boolean newSubscription) {
		mainList.load();
		unreadList.load();
		if (!newSubscription)
			mainList.restoreFromText(null);
		index = new RecordIndex(this, (byte) 0, (byte) 0);
		index.load(-1, newSubscription);
		Node2 node;
		if ((node = mainList.getEntry(1)) != null) {
			// Entry 1 is checked exactly when the primary index holds no records.
			node.checked = (index.primaryIndex.size == 0);
		}
		if ((node = mainList.getEntry(2)) != null) {
			// Entry 2 is checked when the secondary index is empty, or when the flag tested on its
			// first record is set.
			node.checked = (index.secondaryIndex.size == 0 ||
					index.secondaryIndex.hasFlag(0, 0));
		}
		channelSaver.recordFile = index;
		// channelSaver receives fresh 16-slot arrays each time the stores are initialised.
		channelSaver.recordIndexes = new int[16];
		channelSaver.indexValues = new int[16];
		
		//--open the most recently used / saved channel
		if (AppState.viewMode == 2)
			channelSaver.configure(0, false);
		
		//--now test whether the device decodes jpeg
		try {
			// Decoding a bundled JPEG resource; if it throws, jpegSupported keeps its previous
			// value and buildUrl omits the jpeg format parameter.
			final String JPEG = "/z.jpg";
			Image.createImage(JPEG);
			AppState.jpegSupported = true;
		} catch (Exception e) { }
	}
	
	/**
	 * Packs the arguments into one Node and delivers it synchronously on the calling thread, so
	 * the app's handler runs inside whichever worker called this.
	 */
	final void sendEvent(int target, int kind, int arg0, int arg1, int arg2,
			String description, Object data) {
		Node event = new Node();
		event.target = target;
		event.type = kind;
		event.key = arg0;
		event.id = arg1;
		event.value = arg2;
		event.text = description;
		event.payload = data;
		app.handleEvent(event);
	}
	
	/**
	 * Routes a request by command code: 2–17 and 51 go to writerThread, 43 and 45–48 go to
	 * commandThread, and all others go to requestQueue. Codes 35–38 are enqueued with the flag
	 * that enqueueAction also uses when cancelling them.
	 */
	public final void postRequest(int requestId, int cmd, int itemIndex,
			int id, String url, String requestText, Object payload,
			boolean health, int level) {
		ArticleInfo request = new ArticleInfo();
		request.id = requestId;
		request.type = cmd;
		request.index = itemIndex;
		request.extra = id;
		request.url = url;
		request.title = requestText;
		request.flag = health;
		request.data = payload;
		request.level = level;
		switch (cmd) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 51:
				writerThread.submit(request);
				break;
			case 33: {
				// A level-0 full-story request for an article already in the index is dropped when
				// the article store reports a cached "full" entry for that item.
				if (this.index.findEntry(this.index.timeOffset, itemIndex,
						2, id, false) > -1 && level == 0) {
					boolean[] value = new boolean[1];
					// get reports through value[0] whether the entry exists.
					AppState.articleStore.get("full", itemIndex, 0, value, null);
					
					//--cancel full story request if already cached
					if (value[0] && cmd == 33)
						break;
				}
			}
			// default sits between the cases so that a case 33 request that was not dropped falls
			// through into the queue.
			default:
				requestQueue.enqueue(request, false, cmd >= 35 && cmd <= 38);
				break;
			case 43:
			case 45:
			case 46:
			case 47:
			case 48:
				commandThread.submit(request);
				break;
		}
		// After any refresh-type command 19–27, when on wifi and the secondary index holds
		// records, every pending secondary record is posted again, tagged with this request's id.
		if (cmd >= 19 && cmd <= 27 &&
				index.secondaryIndex.size > 0 && AppState.wifi) {
			collectEntries(requestId);
		}
	}

	/**
	 * Cancels pending work that matches cmd and id. Only codes 43 and 51 are cancelled on
	 * writerThread's engine; every other code is cancelled in requestQueue, with the same 35–38
	 * flag used when enqueuing.
	 */
	final void enqueueAction(int cmd, long id, boolean health) {
		boolean flag = (cmd >= 35 && cmd <= 38);
		if (cmd != 43 && cmd != 51) {
			requestQueue.cancel(cmd, id, health, flag);
			return;
		}
		Worker worker = writerThread;
		worker.engine.cancel(cmd, id, health, false);
	}
	
	/**
	 * Worker loop shared by the threadCount threads started in start(). Each pass reports the
	 * queue size, takes a request, waits out a blocked queue, dispatches by type, applies
	 * flight-mode handling and marks the request complete. The loop ends when a stop is posted or
	 * an exception escapes.
	 */
	public final void run() {
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		ObjectList stops = stopRequests;
		// Holds the result of the most recent network fetch, where true means success, and keeps
		// its value across passes; requests that do no fetch leave the previous value in place.
		boolean offline = true;
		try {
			while (stops.getSize() == 0) {
				if (app != null) {
					//--fire off event to update screen text
					sendEvent(10, 3, 0, requestQueue.size(), 0, null, null);
				}
				ArticleInfo request = requestQueue.take();
				// The stop list is checked again after take, so a request obtained after a stop is
				// not processed.
				if (stops.getSize() == 0) {
					//--wait while the queue is blocked, unless logging out
					while (requestQueue.blocked && request.type != 42) {
						try { Thread.sleep(100); } catch (Exception e2) { }
					}
					switch (request.type) {
						case 1: {
							initStores(false);
							if (app != null) {
								// Once the stores are loaded, a non-zero channelSaver.mode
								// refreshes the feed list view (with a full-screen flag of 1 or
								// 2); mode 0 refreshes the channel view with its size.
								if (channelSaver.mode != 0) {
									sendEvent(2, 0, 0, mainList.visibleCount(),
											(!AppState.fullScreen ? 1 : 2), null, null);
								} else {
									sendEvent(3, 1, 0, channelSaver.size(), 0, null, null);
								}
								sendEvent(1, 0, 0, 0, 0, null, null);
							}
							break;
						}
						case 19:
						case 20:
						case 21:
						case 22:
						case 23:
						case 24:
						case 25:
						case 26:
						case 27:
						case 28:
						case 29:
						case 30:
						case 31:
						case 32:
						case 35:
						case 36:
						case 37:
						case 38:
						case 39:
						case 44:
						case 49:
						case 50:
						case 52:
						case 53: {
							if (!AppState.flightMode) {
								int[] ids = mainList.getVisibleIds();
								String[] remain = new String[1];
								// Type 23 seeds remain with the feed index, so the first fetch is
								// treated as a continuation and buildBody sends it as the remain
								// parameter.
								if (request.type == 23)
									remain[0] = Integer.toString(request.index);
								// For types 19–23, kind 12 and kind 13 bracket the whole
								// multi-page fetch.
								if (request.type >= 19 && request.type <= 23) {
									sendEvent(request.id, 12, 0, 0, 0, null, null);
								}
								//--keep fetching while the server has more to send
								while ((offline = fetchChannel(request, remain, stops, ids)) &&
										remain[0] != null && !AppState.flightMode && stops.getSize() == 0) { }
								if (request.type >= 19 && request.type <= 23) {
									// Reports 1 when request.sequence is zero; fetchChannel sets
									// it to zero after each channel it parses.
									sendEvent(request.id, 13, 0,
											(request.sequence == 0L ? 1 : 0), 0, null, null);
								}
							}
							break;
						}
						case 33:
						case 34: {
							if (!AppState.flightMode)
								offline = fetchFullStory(request, stops);
							break;
						}
						case 42:
							// Logging out wipes and reloads the stores as a new subscription, but
							// setFlightMode returns at once if mainList is empty.
							setFlightMode(false);
							break;
						default:
							break;
					}
				}

				// A failed fetch while online turns on flight mode, but only when flightModeNotice
				// is enabled.
				if (!offline && !AppState.flightMode && AppState.flightModeNotice) {
					AppState.flightMode = true;
					app.showMessage(19, "Flight Mode has been turned on due to a " +
							"network problem.  You can turn it off in Settings or by " +
							"using its shortcut key.", null);
				} else if ((AppState.flightMode || (offline && request.level > 0)) &&
						(request.type == 39 || request.type == 49 || request.type == 33)) {
					boolean saved = false;
					// The entry with id -2 in mainList is the flight mode history feed, whose
					// counts and version are updated below.
					StoryRecord article = (StoryRecord) mainList.findEntry(-2, 2, null);
					synchronized (index) {
						int position;
						if ((position = index.findEntry(index.timeOffset, request.index,
								2, request.extra, false)) > -1) {
							if (!AppState.flightMode) {
								int location = -1;
								RecordIndex table = index.secondaryIndex;
								// Walks the secondary index from its last record backwards, so the
								// newest record matching both the item index and the level is
								// used.
								for (int end = table.size - table.recordLength;
										end >= 0; end -= table.recordLength) {
									if (request.index == table.readInt(end, 5, 2) &&
											request.level == table.readInt(end, 9, 2)) {
										location = end;
										break;
									}
								}
								if (location != -1) {
									// Copies two fields of the matching secondary record into the
									// main index entry, then reloads the history counts.
									index.saveEntry(false, position, 0, 0L, 0,
											table.readInt(location, 22, 2),
											table.readInt(location, 9, 2));
									if (article != null)
										mainList.loadCounts(article, true);
									
									if (request.type == 33) {
										// A full story also touches its index entry and refreshes
										// the counts of the entry with id -1 ("Marked for later").
										index.touchEntry(true, position);
										StoryRecord marked;
										if ((marked = (StoryRecord) mainList.findEntry(-1, 2, null)) != null)
											mainList.loadCounts(marked, true);
									}
									index.save();
								}
							} else {
								//--keep the send in the flight mode history
								PackedText entry = new PackedText();
								// In flight mode the send is stored as an article of feed -2: the
								// address becomes the title, the message becomes the link, and any
								// data string becomes the description.
								entry.feedId = -2;
								entry.title = request.url;
								if (request.title != null)
									entry.link = request.title;
								if (request.data != null) {
									String detail = (String) request.data;
									entry.setData(detail.getBytes(), detail.length(), false);
								}
								BufferAccessStream buffer = new BufferAccessStream(512);
								DataOutputStream rs = new DataOutputStream(buffer);
								int[] stamp = new int[2];
								stamp[0] = -2;
								stamp[1] = 0;
								int[] extra = new int[1];
								// The history feed's version goes in through extra and is read
								// back after addArticle, which may advance it.
								extra[0] = article.version;
								channelSaver.addArticle(buffer, rs, entry, stamp, extra,
										mainList.getVisibleIds(), true, request.type,
										request.extra, position);
								index.save();
								article.version = extra[0];
								saved = true;
							}
						}
					}
					// The history list is reloaded and saved only after the index lock has been
					// released.
					if (saved) {
						mainList.loadCounts(article, true);
						mainList.saveRecords(article);
					}
					if (app != null) {
						sendEvent(3, 3, request.type, request.index, 0, null, null);
						sendEvent(4, 1, request.type, request.index, 0, null, null);
						sendEvent(2, 1, request.type, -2, 2, null, null);
						// Level-above-zero sends also refresh the -1 list; otherwise a level-0
						// mail or bookmark send shows the saved-for-later notice.
						if (request.level > 0) {
							sendEvent(2, 1, request.type, -1, 2, null, null);
						} else if (request.type == 39 || request.type == 49) {
							sendEvent(11, 6, request.type, 0, 0,
									"This send has been saved to " +
									"\"Flight mode history\".  It will be sent when " +
									"you have connectivity.", null);
						}
					}
				}
				// Reached for every request taken while no exception occurred, including those
				// skipped because of a stop.
				requestQueue.complete(request);
			}
		} catch (Exception e) {
			// An exception ends this thread's loop; it is logged only when no stop is pending.
			if (stops.getSize() == 0) AppState.logError("Engine", e);
		}
	}

	/**
	 * Wipes all stored lists and the index record store, deletes the "bookmarks" and "browse"
	 * record stores, and clears the update tokens. When turnOff is false it returns early on an
	 * empty list and otherwise reloads the stores as a new subscription.
	 */
	private void setFlightMode(boolean turnOff) {
		if (!turnOff && mainList.visibleCount() == 0)
			return;
		
		if (app != null) app.setBusy(true);
		
		//--close the worker thread's queue
		Worker worker = writerThread; 
		// writerThread's pending jobs are cleared before the stores they would write to are closed
		// and deleted.
		worker.engine.clear();
		if (mainList == null)
			mainList.load();
		else
			RecordIndex.purge(mainList, channelSaver);
		RecordIndex.closeStore();
		
		mainList.closeStore();
		unreadList.closeStore();

		//--drop the stored bookmark and browse lists
		try { RecordStore.deleteRecordStore("bookmarks"); } catch (Exception e) { }
		try { RecordStore.deleteRecordStore("browse"); } catch (Exception e) { }
		mainList.clear();
		unreadList.clear();
		if (!turnOff)
			initStores(true);
		
		//--reset the update tokens
		AppState.tokensBase = 0L;
		AppState.tokens = 0L;
		
		if (app != null) app.setBusy(false);
	}
	
	/**
	 * Returns false in flight mode without posting anything. Otherwise it reposts every secondary
	 * record whose flag 0 is clear: the command is read at field offset 17, the item index at 5,
	 * the id at 13 and the level at 9, with title, link and description loaded through
	 * channelSaver. The whole scan holds the index lock and saves the index afterwards.
	 */
	final boolean collectEntries(int cmd) {
		if (AppState.flightMode) return false;
		
		//--fire off all "bookmarked" articles
		RecordIndex table = index.secondaryIndex;
		PackedText entry = new PackedText();
		synchronized (index) {
			for (int i = 0; i < table.size; i += table.recordLength) {
				if (!table.hasFlag(i, 0)) {
					channelSaver.fillArticle(i, entry, (short) 3584);
					postRequest(cmd, table.readInt(i, 17, 0),
							table.readInt(i, 5, 2), table.readInt(i, 13, 2),
							entry.title, entry.link, entry.getDescription().toString(),
							false, table.readInt(i, 9, 2));
				}
			}
		}
		index.save();
		return true;
	}
	
	/**
	 * Builds the request URL into buffer: a host, the service path chosen by request type, then
	 * device, user and version. The host is ipAddress when set (it is learned from the HostIP
	 * response header); otherwise one of two fixed hosts is chosen by altServer.
	 */
	private void buildUrl(ArticleInfo request, StringBuffer buffer) {
		//--construct url
		if (AppState.ipAddress.length() == 0) {
			if (!AppState.altServer) {
				buffer.append("http://feeds.example:80");
			} else {
				buffer.append("http://mirror.example:80");
			} 
		} else {
			buffer.append("http://");
			buffer.append(AppState.ipAddress);
			buffer.append(":80");
		}

		// With secure set, "80" is appended after ":80", so the port becomes 8080.
		if (AppState.secure)
			buffer.append("80");
		
		//--append the rest of the url
		buffer.append("/freenews/");
		switch (request.type) {
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30: {
			// Feed refresh types 19–30 report the t0–t2 counters and reset them to zero; the reset
			// is saved while the URL is built, before any response arrives.
			buffer.append("rss?c=1&im=1&favfeed=1");
			if (request.type == 23)
				buffer.append("&sfp=1");
			buffer.append("&t0=");
			buffer.appendInt(AppState.t0);
			buffer.append("&t1=");
			buffer.appendInt(AppState.t1);
			buffer.append("&t2=");
			buffer.appendInt(AppState.t2);
			AppState.t0 = AppState.t1 = AppState.t2 = 0;
			AppState.saveStore(BookmarkStore.savedCount, BookmarkStore.savedText);
			break;
		}
		case 31: {
			buffer.append("browser?c=1&link=1");
			// The browse token is sent as "&tokens=-1,<tokens>;" and only when it is non-zero.
			if (AppState.tokens != 0L) {
				buffer.append("&tokens=-1,");
				buffer.appendLong(AppState.tokens);
				buffer.append(';');
			}
			break;
		}
		case 32: {
			//--this request has two modes
			buffer.append("search?max=100");
			// Index 1 selects URL search; any other index searches by keyword.
			if (request.index == 1)
				buffer.append("&type=url");
			break;
		}
		case 33:
		case 34: {
			buffer.append("content?t=");
			buffer.appendInt(AppState.contentToken);
			break;
		}
		case 35:
		case 36:
		case 37: {
			// extra supplies both width and height, so an extra of 64 requests w=64&h=64.
			long dimension = request.extra;
			buffer.append("image?w=");
			buffer.appendLong(dimension);
			buffer.append("&h=");
			buffer.appendLong(dimension);
			if (request.type == 37)
				buffer.append("&imin=4");
			if (AppState.jpegSupported)
				buffer.append("&if=jpeg");
			break;
		}
		case 38: {
			//--construct a request for a favicon
			buffer.append("image?fav=1");
			break;
		}
		case 39: {
			buffer.append("mailitem?z=1");
			// q=1 is added when mailMode is off.
			if (!AppState.mailMode)
				buffer.append("&q=1");
			break;
		}
		case 44: {
			buffer.append("newUser?username=");
			AppState.appendEncoded(buffer, request.url, false);
			break;
		}
		case 49:
		case 50: {
			buffer.append("delicious?duser=");
			AppState.appendEncoded(buffer, AppState.deliciousUser, false);
			break;
		}
		case 52:
		case 53: {
			buffer.append("client?z=1");
			break;
		}
		default:
			break;
		}

		buffer.append("&device=");
		AppState.appendEncoded(buffer, AppState.device, false);

		// newUser passes the new name itself, so the user parameter and the category request are
		// left out.
		if (request.type != 44) {
			buffer.append("&user=");
			AppState.appendEncoded(buffer, AppState.username, false);
			
			if (request.type == 31) {
				//--request the category list along
				buffer.append("&cat=cat");
			}
		}
		
		buffer.append("&v=");
		buffer.append(version);
	}

	/**
	 * Appends the form body for the request type, with each parameter starting with '&'. The
	 * password is added except for types 44 and 49, and "&fmt=gzip" is always added; the method
	 * always returns true. remain is read and cleared only by feed refresh types.
	 */
	private boolean buildBody(ArticleInfo request, StringBuffer buffer, String[] remain) {
		String imageUrl;
		switch (request.type) {
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30: {
			// A pending remain key makes this a continuation page, which skips the feed and
			// category edit parameters.
			boolean includeUrl = (remain != null && remain[0] != null);
			if (AppState.refreshTime != 0) {
				buffer.append("&t=");
				buffer.appendInt(AppState.refreshTime);
			}
			if (AppState.maxItems != 0) {
				buffer.append("&maxitems=");
				buffer.appendInt(AppState.maxItems);
			}
			if (!includeUrl) {
				//--user has opted to add, subscribe, or edit a feed
				if (request.type == 21) {
					// Type 21 adds a feed when extra is 0 and changes the feed type otherwise; in
					// both cases url is sent without encoding.
					if (request.extra == 0) {
						buffer.append("&feedadd=");
					} else {
						buffer.append("&feedtype=");
					}
					buffer.append(request.url);
				} else if (request.type == 22) {
					buffer.append("&feeddelete=");
					buffer.append(request.url);
				} else if (request.type == 24) {
					buffer.append("&feedname=");
					buffer.appendInt(request.index);
					// The numeric index and the encoded name are joined by "%0d"; categories below
					// use the same layout.
					buffer.append("%0d");
					AppState.appendEncoded(buffer, request.url, false);
				} else if (request.type == 25) {
					buffer.append("&catadd=");
					buffer.appendInt(request.index);
					buffer.append("%0d");
					AppState.appendEncoded(buffer, request.url, false);
				} else if (request.type == 26) {
					buffer.append("&catdelete=");
					buffer.append(request.url);
				} else if (request.type == 27) {
					buffer.append("&catname=");
					buffer.appendInt(request.index);
					buffer.append("%0d");
					AppState.appendEncoded(buffer, request.url, false);
				} else if (request.type == 28) {
					buffer.append("&clip=");
					buffer.append(request.url);
				}
			}
			
			buffer.append("&web=1");
			// The first page sent with an empty list is capped at maxsize 5; continuation pages
			// and non-empty lists use 85.
			if (!includeUrl && mainList.visibleCount() == 0) {
				buffer.append("&maxsize=5");
			} else {
				buffer.append("&maxsize=85");
			}

			//--continued content fetch
			if (includeUrl) {
				buffer.ensureCapacity(1024);
				buffer.append("&remain=");
				buffer.append(remain[0]);
				remain[0] = null;
			}
			
			//--send key list of the feeds to the server
			buffer.append("&tokens=-1,");
			buffer.appendLong(AppState.tokensBase);
			buffer.append(';');
			// Every type except 23 sends all visible feeds whose flags are 1 and that are not
			// enabled; type 23 sends only the feed found by request.index.
			if (request.type != 23) {
				buffer.ensureCapacity(2048);
				int max = mainList.visibleCount();
				for (int i = 0; i < max; i++) {
					Node2 node;
					StoryRecord article;
					if ((node = mainList.getEntry(i)).flags == 1 &&
							!(article = (StoryRecord) node).enabled) {
						buffer.appendInt(article.id);
						buffer.append(',');
						buffer.appendLong(article.timestamp);
						buffer.append(';');
					}
				}
				break;
			}
			
			//--single feed request
			StoryRecord article;
			if ((article = (StoryRecord) mainList.findEntry(request.index, 1, null)) != null &&
					!article.enabled) {
				buffer.appendInt(article.id);
				buffer.append(',');
				buffer.appendLong(article.timestamp);
				buffer.append(';');
			}
			break;
		}
		case 31: {
			buffer.append("&t=1");
			break;
		}
		case 32: {
			//--encode the search text
			buffer.append("&key=");
			AppState.appendEncoded(buffer, request.url, false);
			break;
		}
		case 33:
		case 34: {
			buffer.append("&f=");
			buffer.appendInt(request.extra);
			buffer.append("&url=");
			AppState.appendEncoded(buffer, request.url, false);
			// request.title must be non-null for full-story requests; parseChannel passes the
			// article title.
			if (request.title.length() > 0) {
				buffer.append("&title=");
				AppState.appendEncoded(buffer, request.title, false);
			}
			break;
		}
		case 35:
		case 36:
		case 37: {
			imageUrl = request.url;
			buffer.append("&url=");
			AppState.appendEncoded(buffer, imageUrl, false);
			break;
		}
		case 38: {
			// A favicon request's url already holds the "&url=..." list built by fetchChannel, so
			// it is appended unencoded.
			buffer.append(request.url);
			break;
		}
		case 39: {
			// A non-zero index mails a stored article from the index; if it is not found, or its
			// feed is not in mainList, only address and msg follow. Index 0 mails the URL carried
			// in data.
			if (request.index != 0) {
				//--send the stored article
				boolean found = false;
				PackedText entry = new PackedText();
				synchronized (index) {
					int position;
					if ((position = index.findEntry(index.timeOffset, request.index,
							2, request.extra, false)) > -1 &&
							channelSaver.fillArticle(position, entry, (short) 1536)) {
						found = true;
					}
				}
				if (found) {
					buffer.ensureCapacity(2048);
					int position;
					if ((position = mainList.findIndex(entry.feedId, 1)) != -1) {
						Node2 feed = (StoryRecord) mainList.getEntry(position);
						buffer.append("&title=");
						AppState.appendEncoded(buffer, entry.title, false);
						buffer.append("&url=");
						AppState.appendEncoded(buffer, entry.link, false);
						buffer.append("&f=");
						AppState.appendEncoded(buffer, feed.name, false);
						buffer.append("&d=");
						AppState.appendEncoded(buffer, entry.getDescription().toString(), false);
					}
				}
			} else {
				buffer.append("&url=");
				AppState.appendEncoded(buffer, (String) request.data, false);
			}
			buffer.append("&address=");
			AppState.appendEncoded(buffer, request.url, false);
			buffer.append("&msg=");
			if (request.title != null)
				AppState.appendEncoded(buffer, request.title, false);
			break;
		}
		case 44: {
			buffer.append("&password=");
			AppState.appendEncoded(buffer, request.title, false);
			buffer.append("&email=");
			AppState.appendEncoded(buffer, (String) request.data, false);
			buffer.append("&gmt=");
			buffer.appendInt(request.index);
			buffer.append("&defaults=true");
			// The hash is the username bytes (request.url) raised to the public exponent modulo
			// the fixed key, without padding, fixed to the output block size, Base64-encoded and
			// URL-encoded. Any exception leaves the hash empty.
			buffer.append("&hash=");
			
			//--encrypt the user name with the server's public key
			java.math.BigInteger modulus = new java.math.BigInteger("93265698485094182236068098624162236419853545444096144244679264973436968950546271497378008543315370080429116991494073884922571067009392354716888092225543897397506118924422690957393040862326319915661122298201465562031085947919884866349139332616031798190656276244018199198817654473624095617658413327672282213997");
			java.math.BigInteger exponent = new java.math.BigInteger("17");
			try {
				RsaEngine engine = new RsaEngine();
				engine.key = new RsaKey(modulus, exponent);
				int bits;
				if ((bits = engine.key.modulus.bitLength()) % 8 == 0) {
					engine.shift = 0;
				} else {
					// shift is the number of unused high bits in the modulus's top byte; a
					// 1023-bit modulus gives 8 - 7 = 1.
					engine.shift = 8 - bits % 8;
				}
				byte[] bytes = request.url.getBytes();
				int length = bytes.length;
				if (length > engine.getInputBlockSize() + 1) {
					throw new CryptoException("input too large for RSA cipher.\n");
				}
				if (length == engine.getInputBlockSize() + 1 &&
						(bytes[0] & 128 >> engine.shift) != 0) {
					throw new CryptoException("input too large for RSA cipher.\n");
				}
				byte[] input;
				if (length != bytes.length) {
					input = new byte[length];
					System.arraycopy(bytes, 0, input, 0, length);
				} else {
					input = bytes;
				}
				byte[] output = new java.math.BigInteger(1, input).modPow(engine.key.exponent,
						engine.key.modulus).toByteArray();
				byte[] result;
				// toByteArray may prepend a zero sign byte, which is removed; a result shorter
				// than the block is left-padded with zeros.
				if (output[0] == 0 && output.length > engine.getOutputBlockSize()) {
					result = new byte[output.length - 1];
					System.arraycopy(output, 1, result, 0, result.length);
				} else if (output.length < engine.getOutputBlockSize()) {
					result = new byte[engine.getOutputBlockSize()];
					System.arraycopy(output, 0, result, result.length - output.length, output.length);
				} else {
					result = output;
				}
				AppState.appendEncoded(buffer, new String(Base64.encode(result)), false);
			} catch (Exception e) {
			}
			break;
		}
		case 49:
		case 50: {
			buffer.append("&dpw=");
			AppState.appendEncoded(buffer, AppState.deliciousPassword, false);
			
			// Type 50 only asks for the tag list; break skips the bookmark fields, but the pw
			// parameter is still added after the switch.
			if (request.type == 50) {
				buffer.append("&list=1");
				break;
			}
			
			if (request.index != 0) {
				synchronized (index) {
					PackedText entry = new PackedText();
					int position;
					// Type 49 with a non-zero index looks up the stored article (feed id 0 is
					// passed) and sends its link as the bookmarked URL.
					if ((position = index.findEntry(index.timeOffset, request.index,
							2, 0, false)) > -1 &&
							channelSaver.fillArticle(position, entry, (short) 1280)) {
						buffer.append("&url=");
						AppState.appendEncoded(buffer, entry.link, false);
					}
				}
			}
			
			//--now send details
			buffer.append("&title=");
			AppState.appendEncoded(buffer, request.url, false);
			buffer.append("&notes=");
			AppState.appendEncoded(buffer, request.title, false);
			buffer.append("&tag=");
			AppState.appendEncoded(buffer, (String) request.data, false);
			if (request.extra != 0) {
				//--mark as private
				buffer.append("&noshare");
			}
			break;
		}
		case 53: {
			buffer.ensureCapacity(2048);
			buffer.append("&force=1&dflts=");
			AppState.appendEncoded(buffer, request.url, false);
			break;
		}
		default:
			break;
		}

		// Type 44 carries its own password field, and type 49 sends dpw instead.
		if (request.type != 44 && request.type != 49) {
			buffer.append("&pw=");
			AppState.appendEncoded(buffer, AppState.password, false);
		}

		buffer.append("&fmt=gzip");
		return true;
	}

	/**
	 * Sets value 2 in the reserved2 field of the article's index entry and saves the index
	 * (fetchFullStory writes 1 into the same field). It then sends one Node object twice, first to
	 * target 3 kind 3 and then to target 4 kind 1.
	 */
	public final void markArticle(long id) {
		RecordIndex table = index;
		
		//--mark as read
		synchronized (table) {
			int position;
			if ((position = table.findEntry(table.timeOffset, (int) id,
					2, 0, false)) > -1) {
				table.setFlag(position, table.reserved2Offset, 2);
				table.save();
			}
		}
		if (app != null) {
			Node event = new Node();
			event.id = (int) id;
			event.target = 3;
			event.type = 3;
			app.handleEvent(event);
			event.target = 4;
			event.type = 1;
			app.handleEvent(event);
		}
	}

	/**
	 * Runs one HTTP POST for list, feed, image, mail and account requests and streams the gzip XML
	 * reply through the pull parser, dispatching on each start tag. It returns false when a stop
	 * is seen or when a communication error or out-of-memory occurs. A server error tag sets
	 * failed but leaves the return value true.
	 */
	private boolean fetchChannel(ArticleInfo request, String[] remain, ObjectList stops, int[] ids) {
		//--we return true for another hit on the server to continue fetching
		//  if there is more data on the server than maxsize
		InputStream is = null;
		OutputStream os = null;
		GzipReader input = null;
		HttpConnection connection = null;
		BufferAccessStream entryBuffer = null;
		PackedText article = null;
		DataOutputStream rs = null;
		boolean failed = false, success = true;
		StringBuffer tags = null;
		int responseCode = 0;
		boolean browse = (request.type == 31);
		boolean search = (request.type == 32);
		// continuing is fixed at entry; buildBody clears remain[0] later, so this records whether
		// the page is a continuation.
		boolean continuing = (remain[0] != null);
		boolean rich = (request.type >= 35 && request.type <= 38);
		if (app != null && stops.getSize() == 0) {
			sendEvent(request.id, 9, request.type, request.index, 0, request.url, null);
		}
		// error records how far the exchange got and appears in error messages, for example "7
		// Communication error" if building the body throws.
		int error = 1;
		try {
			try {
				StringBuffer url = new StringBuffer(128);
				error = 2;
				buildUrl(request, url);
				
				error = 3;
				connection = (HttpConnection) Connector.open(url.toString(),
						Connector.READ_WRITE);
				// Early returns still pass through the finally block, which closes the connection
				// and streams.
				if (stops.getSize() != 0) return false;
				error = 4;
				connection.setRequestMethod(HttpConnection.POST);
				error = 5;
				connection.setRequestProperty("Accept",
						"application/octet-stream,application/x-gzip,text/plain,text/xml,text/html");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				error = 6;
				
				StringBuffer body = new StringBuffer(128);
				error = 7;
				buildBody(request, body, remain);
				error = 8;

				if (stops.getSize() != 0) return false;
				if (body.length > 0) {
					byte[] bytes = body.toString().getBytes();
					error = 9;
					connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
					os = connection.openOutputStream();
					error = 10;
					os.write(bytes);
					error = 11;
					os.close();
					os = null;
				}
				error = 12;
				// A 100 response passes this first check, but the check after the input stream is
				// opened accepts only 200.
				if ((responseCode = connection.getResponseCode()) != 200 && responseCode != 100)
					throw new IOException(responseCode + " - " + connection.getResponseMessage());
				error = 15;

				String hostIp;
				// A HostIP header replaces the host used by buildUrl for all later requests.
				if ((hostIp = connection.getHeaderField("HostIP")) != null)
					AppState.ipAddress = hostIp;

				int length = 0;
				int uncompressed = 0;
				String header;
				if ((header = connection.getHeaderField("Content-Length")) != null)
					length = Integer.parseInt(header);
				error = 16;
				if ((header = connection.getHeaderField("Content-Uncompressed")) != null)
					uncompressed = Integer.parseInt(header);
				error = 17;
				
				if (stops.getSize() != 0) return false;
				is = connection.openInputStream();
				responseCode = connection.getResponseCode();
				error = 18;
				
				//--must have default length in case header is missing
				if (length == 0) length = (request.type == 39 ? 256 : 32768);
				
				error = 19;
				if (responseCode != 200)
					throw new IOException(connection.getResponseCode() + " - " +
							connection.getResponseMessage());
				if (stops.getSize() != 0) return false;
				
				error = 20;
				input = new GzipReader(is, length, uncompressed, false);
				error = 21;
				XmlPullParser reader = new XmlPullParser(input, uncompressed);
				error = 22;
				reader.listener = this;
				reader.totalLength = uncompressed;
				reader.progressInfo = request;
				reader.progressEnabled = true;
				error = 23;
				// Image replies need the whole decoded payload in one buffer, so it is sized to
				// the uncompressed length; other replies start at 512 bytes.
				BufferAccessStream text = new BufferAccessStream(!rich ? 512 : uncompressed);
				error = 25;
				StringBuffer stringBuffer = new StringBuffer(128);

				String rssTag = "freenews", marksTag = "bookmarks", channelTag = "channel",
					remainTag = "remain", messageTag = "message", errorTag = "error",
					imageTag = "image", tagTag = "tag", defaultsTag = "defaults";
				
				// Only start tags (type 2) are dispatched; the loop ends when next() returns 1 or
				// a stop is posted.
				while (reader.next() != 1 && stops.getSize() == 0) {
					if (reader.type != 2) continue;
					StringBuffer nameAsTag = reader.currentName;
					
					if (!search && nameAsTag.contentEquals(rssTag)) {
						//--document header carries tokens and time zone
						if (reader.attrCount > 0 && !continuing) {
							int attr = 0;
							if (browse) {
								attr++;
								AppState.tokens = Long.parseLong(reader.getAttributeValue(0));
							} else {
								attr++;
								AppState.tokensBase = Long.parseLong(reader.getAttributeValue(0));
								attr++;
								int zone;
								AppState.tzOffset = (short) ((zone = Integer.parseInt(
										reader.getAttributeValue(1))) / 100 * 60 + zone % 100);
								attr++;
								AppState.tzName = reader.getAttributeValue(2);
							}
							
							//--test for new unread articles
							String unread;
							// The unread count is read from the attribute after those already used
							// (1 for browse, 3 otherwise); an event fires only when it changes
							// from a non-zero value.
							if (request.type >= 19 && request.type <= 30 &&
									(unread = reader.getAttributeValue(attr)) != null) {
								int previous = AppState.unreadCount;
								if ((AppState.unreadCount = Integer.parseInt(unread)) != previous &&
										previous != 0) {
									sendEvent(2, 0, request.type, mainList.visibleCount(),
											0, null, null);
								}
							}
							
							String saved;
							if ((saved = AppState.saveStore(BookmarkStore.savedCount,
									BookmarkStore.savedText)) != null) {
								// When saveStore returns text, that text is sent back to the
								// server as a type 53 request.
								postRequest(0, 53, 0, 0, saved, null, null, false, 0);
							}
						}
						continue;
					}
					if (nameAsTag.contentEquals(marksTag)) {
						BufferAccessStream titleBuffer = new BufferAccessStream(64);
						if (!browse && !search) {
							// A new list is built with the three fixed entries -3, -1 and -2,
							// whose checked state is copied from the existing -1 and -2 entries,
							// filled from the reply, then merged into mainList and reloaded.
							BookmarkStore list = new BookmarkStore(2, this);
							BookmarkStore parent = mainList;
							Node2 previous = null;
							Node2 feed;
							(feed = list.addEntry((byte) 1, -3,
									0, AppState.bookmarksLabel, (byte) 1, 0, 0)).enabled = true;
							feed.checked = true;
							if (parent != null)
								previous = (StoryRecord) parent.findEntry(-1, 2, null);
							(feed = list.addEntry((byte) 1, -1,
									0, "Marked for later", (byte) 1, 0, 0)).enabled = true;
							if (previous != null) feed.checked = previous.checked;
							else feed.checked = true;
							previous = null;
							if (parent != null)
								previous = (StoryRecord) parent.findEntry(-2, 2, null);
							(feed = list.addEntry((byte) 1, -2,
									0, "Flight mode history", (byte) 1, 0, 0)).enabled = true;
							if (previous != null) feed.checked = previous.checked;
							else feed.checked = true;

							//--parse out the opml list
							parseBookmarks(list, true, reader, null, null, length,
									titleBuffer, stops, null, 1, null, stringBuffer);
							if (stops.getSize() != 0) return false;
							
							//--fill in item list with new data and reload
							Object[] load = new Object[1];
							int result;
							synchronized (mainList) {
								result = list.mergeFrom(mainList, load);
								mainList.closeStore();
								mainList.restoreFromText(null);
								// Each qualifying feed gets a sequential iconIndex, and every 50
								// URLs become one type 38 request numbered iconIndex/50. With 120
								// feeds, batches 0 and 1 are posted inside the loop at indexes 49
								// and 99, and batch 2 (100–119) is posted after it.
								if (AppState.sortFlag) {
									//--request favicons in batches of 50 sites
									int max = mainList.visibleCount();
									int iconIndex = 0;
									StringBuffer urls = new StringBuffer(512);
									for (int i = 0; i < max; i++) {
										Node2 node;
										StoryRecord newsletter;
										if ((node = mainList.getEntry(i)).flags == 1 &&
												!(newsletter = (StoryRecord) node).enabled) {
											String href;
											//--a site address without a path gets its root
											if ((href = newsletter.source).indexOf('/', 7) == -1)
												href += "/";
											else if (href.indexOf('/', 7) != href.length() - 1)
												href = href.substring(0, href.indexOf('/', 7) + 1);
											urls.append("&url=");
											AppState.appendEncoded(urls, href, false);
											newsletter.iconIndex = iconIndex;
											if (iconIndex % 50 == 49) {
												postRequest(2, 38, iconIndex / 50, 1, urls.toString(),
														AppState.iconLabel, null, false, 0);
												urls.length = 0;
											}
											iconIndex++;
										}
									}
									if (urls.length != 0) {
										postRequest(2, 38, iconIndex / 50, 1, urls.toString(),
												AppState.iconLabel, null, false, 0);
									}
								}

								// A merge result of 1 saves every record; any positive result
								// refreshes the feed list.
								if (result == 1) mainList.saveRecords(null);
							}
							
							setFiltered(AppState.viewMode == 1);
							
							//--notify interface
							if (app != null) {
								if (result > 0) {
									sendEvent(2, 0, request.type, mainList.visibleCount(),
											0, null, null);
								}
								if (load[0] != null) {
									int[] numbers = (int[]) load[0];
									int max = numbers.length;
									// load[0] holds the feed ids to refresh, ending at the first
									// zero.
									for (int i = 0; i < max && numbers[i] != 0; i++) {
										sendEvent(2, 3, request.type, numbers[i], 0, null, null);
									}
								}
							}
						} else {
							//--browse and search results go to their own lists
							BookmarkStore list;
							int target;
							// Browse results replace unreadList (target 7) and search results
							// replace historyList (target 8); titles are parsed for browse only,
							// and an empty result gets a placeholder entry.
							if (!search) {
								list = unreadList;
								target = 7;
							} else {
								list = historyList;
								target = 8;
							}
							list.clear();
							if (app != null) {
								sendEvent(target, 0, request.type, 0, 0, null, null);
							}
							parseBookmarks(list, !search, reader, null, null, length,
									titleBuffer, stops, null, 1, null, stringBuffer);
							if (list.visibleCount() == 0) {
								list.addEntry((byte) 1, 0, 0, "<b><c>No matching feeds found",
									(byte) 0, 0, 0);
							}
							if (app != null) {
								sendEvent(target, 0, request.type, list.visibleCount(), 0, null, null);
							}
						}
					} else if (!browse && nameAsTag.contentEquals(channelTag)) {
						//--articles come in order:  put them into the database
						if (entryBuffer == null) {
							entryBuffer = new BufferAccessStream(1024);
							rs = new DataOutputStream(entryBuffer);
							article = new PackedText();
						}
						// parseChannel returns false only for an unknown feed id, which ends this
						// fetch as unsuccessful.
						if (!parseChannel(request, reader, uncompressed, ids, stops,
								entryBuffer, rs, article, stringBuffer)) return false;
						// Cleared after each parsed channel; run() reports a zero sequence in its
						// kind 13 event.
						request.sequence = 0L;
					} else {
						if (nameAsTag.contentEquals(remainTag)) {
							//--store the key for the next fetch
							text.reset();
							reader.readTextTo(text);
							// A non-empty remain tag keeps run() fetching the next page with this
							// key.
							if (text.size() > 0)
								remain[0] = Utf8InputStream.decodeUtf8(text.getBuffer(),
										0, text.size(), stringBuffer).toString();
							continue;
						}
						if (nameAsTag.contentEquals(imageTag)) {
							byte[] data = null;
							int size = 0;
							// A format attribute starting with 'j' marks JPEG data; an empty
							// payload is stored with null data under the default type.
							boolean jpeg = reader.getAttributeValue(0).charAt(0) == 'j';
							boolean icon = request.type == 38;
							text.reset();
							reader.readTextTo(text);
							if (text.size() > 0) {
								BufferAccessStream decoded;
								AppState.appendData(decoded = new BufferAccessStream(uncompressed),
										text.getBuffer(), text.size(), false);
								data = decoded.getBuffer();
								size = decoded.size();
							} else {
								jpeg = false;
							}
							RecordCache cache;
							if (!icon) {
								cache = AppState.imageCache;
							} else {
								cache = AppState.iconCache;
							}
							int stored;
							if ((stored = cache.put(request.title,
									jpeg ? AppState.imageTypeJpeg : AppState.imageTypeDefault,
									request.index,
									!icon ? request.url.hashCode() : request.index,
									!icon ? request.extra : 0, data, size, false)) == 1) {
								// A put result of 1 cancels queued requests with the same type and
								// index; a result of 2 shows the image error text.
								enqueueAction(request.type, request.index, true);
							} else if (stored == 2 && app != null) {
								app.showMessage(19, AppState.imageErrorText, null);
							}
							if (app != null) {
								if (!icon) {
									sendEvent(request.id, request.type <= 37 ? 3 : 1, request.type,
											request.index, request.extra, request.url, null);
									continue;
								}
								// For a favicon batch, the pooled image "f"+batch is evicted and
								// every feed whose iconIndex lies in [batch*50, batch*50+50) is
								// refreshed.
								ImagePool.evict("f" + request.index);
								
								//--refresh the articles of this favicon batch
								int first = request.index * 50;
								int last = first + 50;
								int max = mainList.visibleCount();
								for (int i = 0; i < max; i++) {
									Node2 node;
									StoryRecord newsletter;
									if ((node = mainList.getEntry(i)).flags == 1 &&
											!(newsletter = (StoryRecord) node).enabled &&
											newsletter.iconIndex >= first &&
											newsletter.iconIndex < last) {
										sendEvent(request.id, 3, request.type, newsletter.id,
												1, null, null);
									}
								}
							}
							continue;
						}
						if (nameAsTag.contentEquals(tagTag)) {
							text.reset();
							reader.readTextTo(text);
							// Tag texts collect separated by single spaces; the trailing space is
							// removed when a type 50 request finishes.
							if (tags == null)
								tags = new StringBuffer(1024);
							tags.append(Utf8InputStream.decodeUtf8(text.getBuffer(), 0,
									text.size(), stringBuffer).toString());
							tags.append(' ');
							continue;
						}
						// Only error, message and defaults tags carry notices; other unknown tags
						// are skipped.
						if (!nameAsTag.contentEquals(errorTag) && !nameAsTag.contentEquals(messageTag) &&
								!nameAsTag.contentEquals(defaultsTag))
							continue;
						
						//--server notice
						text.reset();
						reader.readTextTo(text);
						failed = nameAsTag.contentEquals(errorTag);
						String notice = Utf8InputStream.decodeUtf8(text.getBuffer(), 0,
								text.size(), stringBuffer).toString();
						// For image types any notice becomes a 504 failure, so the catch below
						// stores an empty image in its place.
						if (request.type >= 35 && request.type <= 38) {
							responseCode = 504;
							throw new IOException("");
						}
						if (app != null && stops.getSize() == 0) {
							if (request.type == 52) {
								sendEvent(request.id, 14, request.type, 0, 0, notice, null);
								continue;
							}
							// Browse replies ignore notices. Otherwise error notices are shown as
							// messages, and other notices go to target 11 only at level 0,
							// followed by a refresh of the item.
							if (!browse) {
								if (!failed) {
									if (request.level == 0) {
										sendEvent(11, 6, request.type, 0, 0, notice, null);
									}
									sendEvent(3, 3, request.type, request.index, 0, null, null);
									continue;
								}
								app.showMessage(19, notice, null);
							}
						}
					}
				}
			} catch (OutOfMemoryError e) {
				// Out-of-memory collects garbage, pauses one second and reports the step reached.
				failed = true;
				success = false;
				System.gc();
				try { Thread.sleep(1000); } catch (Exception e2) { }
				app.showMessage(19, "parseXML(" +
						error + "): OutOfMemory", null);
			} catch (Exception e) {
				failed = true;
				success = false;
				String notice = error + " " + "Communication error";
				boolean attach = true, report = true;
				String message = e.getMessage();
				// Messages containing the platform marker word are matched against known native
				// error codes; each match replaces the generic text and drops the exception
				// attachment.
				if (message != null && message.indexOf("Symbian") != -1) {
					if (message.indexOf("-33 ") != -1) {
						notice = "A network timeout occurred when contacting the server";
						attach = false;
					} else if (message.indexOf("-34 ") != -1) {
						notice = "Unable to connect.  The Skylark server may be temporarily unavailable.";
						attach = false;
					} else if (message.indexOf("-36 ") != -1) {
						notice = "The network connection timed out (over 2 minutes without a response)";
						attach = false;
						//--don't report refresh errors to client
						if (request.type == 19 && request.index == 1)
							report = false;
					} else if (message.indexOf("-4161 ") != -1) {
						notice = "Network service is not available.  Contact your service provider";
						attach = false;
					}
				} else if (e instanceof SecurityException) {
					notice =
						"Meadowlark requires a data connection." +
						"  If you are temporarily out of " +
						"service, turn on \"Flight Mode\" in " +
						"Meadowlark settings";
					attach = false;
				} else if (e instanceof InterruptedIOException) {
					notice =
						"The network connection timed out (over 2 minutes without a response)";
					attach = false;
					if (request.type == 19 && request.index == 1)
						report = false;
				}
				if (stops.getSize() == 0 && app != null) {
					// A 504 on an image type counts as success and stores an empty entry, so the
					// image is not requested again.
					if (responseCode == 504 && request.type >= 35 && request.type <= 38) {
						success = true;
						
						//--store an empty image so it isn't requested again
						AppState.imageCache.put(request.title, AppState.imageTypeDefault,
								request.index, request.url.hashCode(), request.extra, null, 0, false);
						if (app != null && stops.getSize() == 0) {
							sendEvent(request.id, 3, request.type, request.index, 1,
									request.url, null);
						}
					} else if (report) {
						app.showMessage(19, notice, (attach ? e : null));
					}
				}
			}
		} finally {
			// Streams and connection are closed on every exit path, and the decompressor's window
			// is released.
			try { if (os != null) os.close(); if (is != null) is.close(); } catch (Exception e) { }
			try { if (connection != null) connection.close(); } catch (Exception e) { }
			if (input != null) input.window = null;
		}
		if (app != null) {
			// Kind 11 always ends the fetching state in the interface, even after failure.
			sendEvent(request.id, 11, request.type, 0, 0, request.url, null);
			if (!failed) {
				if (request.type == 44) {
					sendEvent(request.id, 1, request.type, 0, 0, request.url,
							request.title);
				} else if (request.type == 49) {
					if (request.level == 0 && AppState.deliciousFlag) {
						sendEvent(35, 6, request.type, 0, 0, null, null);
					}
					sendEvent(3, 3, request.type, request.index, 0, null, null);
				} else if (request.type == 50) {
					//--the tag list becomes the keyword list
					if (tags != null && tags.length > 0)
						tags.deleteCharAt(tags.length - 1);
					// A successful type 50 request replaces searchText with the tag list, rebuilds
					// the keyword list, refreshes target 25, and sends any saved settings as type
					// 53.
					AppState.searchText = (tags == null ? "" : tags.toString());
					String saved = AppState.saveStore(BookmarkStore.savedCount,
							BookmarkStore.savedText);
					getKeywordList(true);
					sendEvent(25, 0, request.type, keywordList.visibleCount(), 0,
							null, null);
					if (saved != null) {
						postRequest(0, 53, 0, 0, saved, null, null, false, 0);
					}
				}
			}
		}
		return success;
	}
	
	/**
	 * Posts a full-story request, reads the whole decompressed reply into the decompressor's
	 * window, stores it in the article store under "full", and sets value 1 in the article's
	 * reserved2 index field. Errors are logged, not shown. Returns false on stop or error, and
	 * kind 11 is sent from the finally block on every exit.
	 */
	private boolean fetchFullStory(ArticleInfo request, ObjectList stops) {
		HttpConnection connection = null;
		OutputStream os = null;
		InputStream is = null;
		GzipReader decompressor = null;
		StringBuffer url = new StringBuffer(128);
		boolean success = true;
		int error = 0;

		if (app != null && stops.getSize() == 0)
			sendEvent(request.id, 9, request.type, 0, 0, null, null);
		try {
			try {
				buildUrl(request, url);
				error = 1;
				connection = (HttpConnection) Connector.open(url.toString(),
						Connector.READ_WRITE);
				error = 2;
				if (stops.getSize() != 0) return false;
				error = 3;
				connection.setRequestMethod(HttpConnection.POST);
				connection.setRequestProperty("Accept",
						"application/octet-stream,text/plain,text/xml,text/html");
				connection.setRequestProperty("Connection", "close");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

				StringBuffer body = new StringBuffer(128);
				buildBody(request, body, null);
				error = 4;
				if (body.length > 0) {
					byte[] buf = body.toString().getBytes();
					connection.setRequestProperty("Content-Length", Integer.toString(buf.length));
					(os = connection.openOutputStream()).write(buf);
					os.close();
					os = null;
				}
				error = 5;
				int responseCode;
				if ((responseCode = connection.getResponseCode()) != 200 && responseCode != 100)
					throw new IOException(responseCode + " - " + connection.getResponseMessage());
				error = 6;
				
				int total = 0;
				String str;
				if ((str = connection.getHeaderField("Content-Length")) != null)
					total = Integer.parseInt(str);
				// Content-Uncompressed, when present, overrides Content-Length as the expected
				// total.
				if ((str = connection.getHeaderField("Content-Uncompressed")) != null)
					total = Integer.parseInt(str);
				
				error = 7;
				is = connection.openInputStream();
				responseCode = connection.getResponseCode();
				error = 9;
				if (responseCode != 200)
					throw new IOException(connection.getResponseCode() + " - " +
							connection.getResponseMessage());
				if (stops.getSize() != 0) return false;
				decompressor = new GzipReader(is, 0, total, true);
				error = 10;

				//--read everything out of the stream in chunks of up to 512 bytes
				int received = 0;
				int chunk = 512;
				if (total < 512)
					chunk = total;
				int read;
				while ((read = decompressor.read(null, 0, chunk)) != -1 &&
						(received += read) < total) {
					if (total - received < chunk)
						chunk = total - received;
					if (app != null && stops.getSize() == 0) {
						sendEvent(request.id, 10, request.type, 0,
								received * 100 / total, null, null);
					}
				}
				
				error = 11;
				// The cache and the index are updated only if no stop was posted during the read.
				if (stops.getSize() == 0) {
					//--write the data to the cache
					AppState.articleStore.put("full", "txt",
							(request.type == 33 ? request.index : 0),
							(request.type == 33 ? request.index : 0),
							0, decompressor.window, decompressor.windowPos, false);
					error = 12;
					synchronized (index) {
						int position;
						if ((position = index.findEntry(index.timeOffset, request.index,
								2, request.extra, false)) > -1) {
							index.setFlag(position, index.reserved2Offset, 1);
							index.save();
						}
					}
					error = 13;
					if (app != null) {
						sendEvent(3, 3, request.type, request.index, 0, null, null);
						sendEvent(4, 1, request.type, request.index, 0, null, null);
						sendEvent(5, 0, request.type, request.index, 0, null, null);
					}
				}
			} catch (Exception e) {
				success = false;
				AppState.logError("Error in fullstory (" + error + ")", e);
			}
		} finally {
			try { if (os != null) os.close(); if (is != null) is.close(); } catch (Exception e) { }
			try { if (connection != null) connection.close(); } catch (Exception e) { }
			if (decompressor != null) decompressor.window = null;
			
			//--cancel fetching state in interface
			if (app != null)
				sendEvent(request.id, 11, request.type, 0, 0, null, null);
		}
		return success;
	}

	/**
	 * Recursively reads bookmark XML until the end tag (3) of the current element. Folder tags add
	 * a type 0 node when titles are wanted and recurse with that node as parent at level+1. Feed
	 * tags add a type 1 node from their title, then set link and source on the most recent node.
	 * Any other tag's text renames the parent folder. Exceptions are logged and end parsing at
	 * that level.
	 */
	private void parseBookmarks(BookmarkStore list, boolean getTitles, XmlPullParser reader,
			long[] values, String[] dispids, int maxLength, BufferAccessStream buffer,
			ObjectList stops, Node2 parent, int level, int[] counter, StringBuffer stringBuffer) {
		//--parse the inner layout of bookmark.xml
		int id = 0;
		Node2 node = null;
		// One counter array is shared through the recursion, so entries get a single running order
		// across nested folders.
		if (counter == null) counter = new int[1];
		
		try {
			while (reader.next() != 3 && stops.getSize() == 0) {
				if (reader.type != 2) continue;
				StringBuffer nameAsTag = reader.currentName;
				if (nameAsTag.contentEquals(XmlPullParser.BOOKMARK_TAG)) { //--subfolders
					if (getTitles) {
						String idText;
						if ((idText = reader.getAttributeValue(0)) != null)
							id = Integer.parseInt(idText);

						//--add a node that looks like a feed item
						node = list.addEntry((byte) 0, id,
								(parent != null ? parent.id : 0), "",
								(byte) level, 0, ++counter[0]);
					}
					parseBookmarks(list, getTitles, reader, values, dispids,
							maxLength, buffer, stops, node, level + 1, counter, stringBuffer);
					continue;
				}
				if (nameAsTag.contentEquals(XmlPullParser.FEED_TAG)) {
					String idText;
					if ((idText = reader.getAttributeValue(0)) != null)
						id = Integer.parseInt(idText);

					while (reader.next() != 3 && stops.getSize() == 0) {
						if (reader.type != 2) continue;
						StringBuffer childTag = reader.currentName;
						
						//--fill buffer w/ parsed text
						buffer.reset();
						reader.readTextTo(buffer);

						if (childTag.contentEquals(XmlPullParser.TITLE_TAG)) {
							String temp = Utf8InputStream.decodeUtf8(buffer.getBuffer(), 0,
									buffer.size(), stringBuffer).toString();
							node = list.addEntry((byte) 1, id,
									(parent != null ? parent.id : 0), temp,
									(byte) level, 0, ++counter[0]);
							continue;
						}
						if (childTag.contentEquals(XmlPullParser.LINK_TAG)) {
							// Link and web text is converted with the platform default charset,
							// whereas titles use the UTF-8 decoder.
							String temp = new String(buffer.getBuffer(), 0, buffer.size());
							((StoryRecord) node).link = temp;
							continue;
						}
						if (childTag.contentEquals(XmlPullParser.WEB_TAG)) {
							String temp = new String(buffer.getBuffer(), 0, buffer.size());
							((StoryRecord) node).source = temp;
						}
					}
					continue;
				}
				buffer.reset();
				reader.readTextTo(buffer);

				//--any other element holds the folder title
				if (getTitles && parent != null) {
					parent.name = Utf8InputStream.decodeUtf8(buffer.getBuffer(), 0,
							buffer.size(), stringBuffer).toString();
				}
			}
		} catch (Exception e) {
			AppState.logError("Error parsing bookmarks", e);
		}
	}

	/**
	 * Stores the items of one channel element into the index. Attribute 0 gives the feed id and
	 * attribute 1 its new timestamp; an unknown feed returns false at once. Options 0x40 and 0x80
	 * schedule follow-up jobs 10 or 12, a full feed schedules trim job 8, and option 0x10 queues a
	 * full-story request per new article. The index and the feed are saved even when parsing
	 * fails.
	 */
	private boolean parseChannel(ArticleInfo request, XmlPullParser reader, int maxLength,
			int[] lastArticleIds, ObjectList stops, BufferAccessStream buffer,
			DataOutputStream os, PackedText entry, StringBuffer stringBuffer) {
		int articleCount = 0;
		int[] location = new int[2], itemCount = new int[1];
		StoryRecord feed;
		ArticleInfo job = null;
		
		int feedId = Integer.parseInt(reader.getAttributeValue(0));
		long touchstamp = Long.parseLong(reader.getAttributeValue(1));

		if ((feed = (StoryRecord) mainList.findEntry(feedId, 1, null)) == null) {
			return false; //--requested update to feed that doesn't exist
		}

		buffer.reset();
		// The timestamp is updated before any items are parsed, so the next token list reports it.
		feed.timestamp = touchstamp;

		//--flagged feeds get a follow-up job
		if ((feed.options & 0x40) > 0 || (feed.options & 0x80) > 0) {
			job = new ArticleInfo();
			job.type = ((feed.options & 0x40) > 0 ? 10 : 12);
			job.index = feedId;
			writerThread.schedule(job, null);
		}
		
		entry.feedId = feedId;
		entry.kind = 0;
		try {
			while (reader.next() != 3 && stops.getSize() == 0) {
				if (reader.type != 2) continue;
				StringBuffer nameAsTag = reader.currentName;
				if (nameAsTag.contentEquals(XmlPullParser.ITEM_TAG)) {
					int articleId = Integer.parseInt(reader.getAttributeValue(0));
					// entry is reused across items and across channels; only the fields present in
					// an item are overwritten.
					entry.unread = true;
					entry.articleId = articleId;
					while (reader.next() != 3 && stops.getSize() == 0) {
						if (reader.type != 2) continue;
						StringBuffer childTag = reader.currentName;
						int attributes = reader.attrCount;
						
						//--fill buffer w/ parsed text
						buffer.reset();
						reader.readTextTo(buffer);

						if (stops.getSize() != 0) continue;
						if (childTag.contentEquals(XmlPullParser.TITLE_TAG)) {
							entry.title = Utf8InputStream.decodeUtf8(buffer.getBuffer(), 0,
									buffer.size(), stringBuffer).toString();
							continue;
						}
						if (childTag.contentEquals(XmlPullParser.LINK_TAG)) {
							entry.link = Utf8InputStream.decodeUtf8(buffer.getBuffer(), 0,
									buffer.size(), stringBuffer).toString();
							continue;
						}
						if (childTag.contentEquals(XmlPullParser.DESCRIPTION_TAG)) {
							// A description carrying any attribute is marked as compressed.
							entry.compressed = (attributes > 0);
							entry.setData(buffer.getBuffer(), buffer.size(), true);
							continue;
						}
						if (childTag.contentEquals(XmlPullParser.DATE_TAG)) {
							entry.date = AppState.parseDate(buffer.getBuffer(),
									buffer.size());
							continue;
						}
						if (childTag.contentEquals(XmlPullParser.AUTHOR_TAG)) {
							entry.author = Utf8InputStream.decodeUtf8(buffer.getBuffer(), 0,
									buffer.size(), stringBuffer).toString();
						}
					}
					boolean exists = false;
					if (index.findEntry(index.timeOffset, articleId, 2, entry.feedId, false) > -1) {
						exists = true;
					}
					
					//--trim the feed when it holds too many articles
					if (feed.itemLimit != 0) {
						// The two header positions bound this feed's records, so the count is
						// their difference divided by recordLength; for example 640 bytes at 32
						// bytes per record gives 20. Reaching itemLimit schedules job 8 with the
						// time field of the feed's last record.
						int start = index.writeHeader(false, feed.id, true, false, Integer.MAX_VALUE);
						int end;
						if (((end = index.writeHeader(false, feed.id + 1, true, false,
								Integer.MAX_VALUE)) - start) / index.recordLength >= feed.itemLimit) {
							//--the flagged feed's follow-up job is already scheduled, so trimming gets its own
							if (job == null || job.type != 8)
								job = new ArticleInfo();
							int last = end - index.recordLength;
							job.type = 8;
							job.index = feed.id;
							job.extra = index.readInt(last, index.timeOffset, 2);
							writerThread.schedule(job, null);
						}
					}
					// location and itemCount are in/out arguments: itemCount carries the feed
					// version in and out, and a non-zero location[0] afterwards names another feed
					// whose counts changed.
					location[0] = feedId;
					location[1] = 0;
					itemCount[0] = feed.version;
					// Only new, unread items that addArticle reports as added update the counts,
					// the views and the article total.
					if (!exists && entry.unread && channelSaver.addArticle(buffer, os, entry,
							location, itemCount, lastArticleIds, false, 0, 0L, 0) > 0) {
						feed.version = itemCount[0];
						mainList.loadCounts(feed, false);
						boolean open = (channelSaver.mode == feedId);
						channelSaver.refresh(open);
						if (open || channelSaver.mode == 0) {
							sendEvent(3, 1, 0, entry.articleId, feedId, null, null);
							// A 5 ms pause follows each channel-view event.
							try { Thread.sleep(5); } catch (Exception e2) { }
						}
						StoryRecord moved;
						if (location[0] != 0 &&
								(moved = (StoryRecord) mainList.findEntry(location[0], 1, null)) != null) {
							mainList.loadCounts(moved, true);
							sendEvent(2, 1, 8, location[0], 1, null, null);
							if (channelSaver.mode == location[0]) {
								sendEvent(3, 1, 8, location[0], 1, null, null);
							}
						}
						articleCount++;
						if ((feed.options & 0x10) > 0) {
							// The full-story request passes feed.enabled as its flag and the feed
							// id as its extra.
							postRequest(5, 33, entry.articleId, feed.id, entry.link,
									entry.title, null, feed.enabled, 0);
						}
					}
					continue;
				}
				buffer.reset();
				reader.readTextTo(buffer);
				
				// Text of an error element becomes the feed's title.
				if (!nameAsTag.contentEquals(XmlPullParser.DATE_TAG) && nameAsTag.contentEquals("error")) {
					feed.title = Utf8InputStream.decodeUtf8(buffer.getBuffer(), 0,
							buffer.size(), stringBuffer).toString();
				}
			}
		} catch (Exception e) {
			AppState.logError("Error in parseChannel", e);
		} finally {
			index.save();
			mainList.saveRecords(feed);
		}
		if (app != null && stops.getSize() == 0) {
			// Progress is the parser position as a percentage of the uncompressed length that
			// fetchChannel passed as maxLength.
			sendEvent(request.id, 10, request.type, request.index,
					reader.position * 100 / maxLength, null, null);
			if (articleCount > 0) {
				sendEvent(2, 1, request.type, feedId, 1, null, null);
			}
		}
		return true;
	}
}
