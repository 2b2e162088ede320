package unnamed;

/**
 * Runs Session's local commands off the UI thread, one at a time from its own queue. The writer
 * runs the store commands (2 to 17) and renders cached full stories (51); the helper runs the
 * next/previous match commands (47, 48).
 */
final class Worker implements Runnable {
	boolean isHelper;
	TaskQueue engine;
	private Session session;

	Worker(Session session) {
		this.session = session;
		this.engine = new TaskQueue(session);
	}

	final void submit(ArticleInfo request) {
		engine.enqueue(request, true, false);
	}

	final void schedule(ArticleInfo request, Object data) {
		request.data = data;
		engine.enqueue(request, true, false);
	}

	public final void run() {
		while (Session.stopRequests.getSize() == 0) {
			ArticleInfo request = engine.take();
			try {
				if (Session.stopRequests.getSize() == 0) execute(request);
			} catch (Exception e) {
				AppState.logError("Worker " + request.type, e);
			}
			engine.complete(request);
		}
	}

	private void execute(ArticleInfo request) {
		Session session = this.session;
		int command = request.type;
		if (command == 47 || command == 48) {
			// the request's id (1 reuses the focused entry) goes on as the event's
			session.sendEvent(6, 0, command, request.index, 0, null, null);
			return;
		}
		if (command == 51) {
			renderStory(request);
			return;
		}
		RecordIndex index = session.index;
		int id = request.index;
		synchronized (index) {
			int length = index.recordLength;
			int start = index.writeHeader(false, id, true, false, Integer.MAX_VALUE) / length;
			int end = index.writeHeader(false, id + 1, true, false, Integer.MAX_VALUE) / length;
			int position;
			switch (command) {
			case 3: {
				// mark read: clear the unread flag of article id
				if ((position = index.findEntry(index.timeOffset, id, 2, request.extra, false)) < 0
						|| !index.hasFlag(position, index.flagAOffset)) {
					return;
				}
				int feedId = index.readInt(position, index.pageNumOffset, 2);
				index.applyOperations(0x1, position / length, position / length + 1, 0);
				index.save();
				Node2 feed = session.mainList.findEntry(feedId, 1, null);
				if (feed != null) session.mainList.loadCounts((StoryRecord) feed, true);
				session.sendEvent(3, 3, command, id, 0, null, null);
				session.sendEvent(2, 3, command, feedId, 1, null, null);
				return;
			}
			case 7:
				// one article
				if ((position = index.findEntry(index.timeOffset, id, 2, 0, false)) > -1) {
					index.applyOperations(0x4, position / length, position / length + 1, 0);
				}
				break;
			case 8:
				// the article in extra, of feed id, and every older one
				if ((position = index.findEntry(index.timeOffset, request.extra, 2, id, false)) > -1) {
					index.applyOperations(0x4, position / length, end, 0);
				}
				break;
			case 9:
			case 15:
			case 16:
				deleteHistory(index, command, id);
				break;
			case 10:
				index.applyOperations(0x8, start, end, 0);
				break;
			case 11:
				index.applyOperations(0x8 | 0x100, 0, 0, 0);
				break;
			case 12:
			case 13:
				index.applyOperations(0x4, start, end, 0);
				break;
			case 14:
				index.applyOperations(0x4 | 0x100, 0, 0, 0);
				break;
			default:
				return;
			}
			index.save();
		}
		session.channelSaver.refresh(true);
		BookmarkStore list = session.mainList;
		for (int i = list.visibleCount() - 1; i >= 0; i--) {
			Node2 node = list.getEntry(i);
			if (node.flags == 1) list.loadCounts((StoryRecord) node, false);
		}
		list.saveRecords(null);
		if (session.app != null) {
			session.sendEvent(3, 0, command, session.channelSaver.size(), 0, null, null);
			session.sendEvent(2, 0, command, list.visibleCount(), 1, null, null);
		}
	}

	/**
	 * Flight mode history: 9 drops the item of article id, 15 that item and the older ones, 16
	 * every item.
	 */
	private void deleteHistory(RecordIndex index, int command, int id) {
		RecordIndex history = index.secondaryIndex;
		boolean older = command == 16;
		for (int i = history.size - history.recordLength; i >= 0; i -= history.recordLength) {
			if (history.hasFlag(i, 0)) continue;
			int time = history.readInt(i, 5, 2);
			if (time == id) older = command != 9;
			else if (!older) continue;
			int position = index.findEntry(index.timeOffset, time, 2, 0, false);
			if (position > -1) {
				index.saveEntry(false, position, 0, 0L, 0, history.readInt(i, 22, 2),
						history.readInt(i, 9, 2));
			}
			if (command == 9) break;
		}
	}

	/** Renders the cached full story into the HtmlField given as data, then hands it on. */
	private void renderStory(ArticleInfo request) {
		HtmlField page = (HtmlField) request.data;
		int key = request.extra == 1 ? 0 : request.index;
		int[] range = new int[2];
		byte[] bytes = AppState.articleStore.get("full", key, 0, null, range);
		if (bytes == null) return;
		page.setContent((byte) 1, Utf8InputStream.decodeUtf8(bytes, range[0], range[1], null), 0, 0, null);
		session.sendEvent(5, 0, 51, request.index, 0, null, page);
	}
}
