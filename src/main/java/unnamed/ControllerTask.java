package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

final class ControllerTask implements Runnable {
    private ContainerScreen screen;
    int resultCode;
    boolean restart;
    private int action;
    private Node event;
    volatile boolean finished;
    AlertType alertType;
    boolean done;

    ControllerTask(int action, ContainerScreen screen, Node event) {
        this.action = action;
        this.screen = screen;
        this.event = event;
    }

    /**
     * Runs on the UI side and dispatches on the action code. Any exception is logged and not
     * rethrown, so a failing step leaves the screen as far as it got.
     */
    public final void run() {
        try {
            switch (this.action) {
                case 1:
                    this.screen.setFocus(this.screen.canvas.focusedWidget, true);
                    return;
                case 2:
                    this.screen.switchView(this.event.id, this.event.value);
                    return;
                case 3: {
                    Session session = this.screen.session;
                    ChannelSaver saver = session.saver;
                    ListView listView = this.screen.listView;
                    ListView feedListView = this.screen.feedListView;
                    MessageItem folderView = this.screen.folderListView;
                    ArticleItem articleView = this.screen.articleView;
                    int code = this.event.key;
                    // prevkey is 1 only for key code 48, which walks the feed list backwards;
                    // every other code walks forwards.
                    int prevkey = code == 48 ? 1 : 0;
                    ListItem entry = this.screen.selectedItem();
                    int selectedAction = this.screen.actions[this.screen.actionIndex];
                    session.signal(35, folderView.lastPosition, false);
                    int focusIndex = feedListView.getFocusIndex();
                    int target;
                    // With id 1 the current entry is reused. Bumping focusIndex keeps target and
                    // focusIndex apart, so the end-of-list branches below, which also need id 0,
                    // are skipped.
                    if (this.event.id == 1) {
                        target = focusIndex;
                        focusIndex++;
                    } else {
                        target = this.screen.step(feedListView, focusIndex, (byte) (prevkey == 0 ? 1 : -1));
                    }

                    // step returns -1 when there is no neighbour. Making target equal focusIndex
                    // marks the end of the list.
                    if (target == -1) {
                        target = focusIndex;
                    } else if (code == 47) {
                        Index index = session.index;
                        // The index is locked for the whole walk so matches() sees the same
                        // current state on every step.
                        synchronized (index) {
                            // step forward until the index accepts the entry or the list stops moving
                            int following;
                            for (; target != -1 && !index.matches(saver.keyAt(target), index.current); target = following) {
                                // If step gives back the same position the list cannot move
                                // further. Setting focusIndex to it makes the end-of-list handling
                                // below run.
                                if ((following = this.screen.step(feedListView, target, (byte) 1)) == target) {
                                    focusIndex = target;
                                    break;
                                }
                            }
                        }
                    }

                    feedListView.moveFocus(prevkey == 0, target, false, -1, false);
                    feedListView.select(target, true);
                    // Actions 4 and 5 reset the folder view to its first item, and action 5 also
                    // resets the article view.
                    if (selectedAction >= 4) {
                        folderView.select(0, true);
                    }

                    if (selectedAction == 5) {
                        articleView.select(0, true);
                    }

                    if (selectedAction == 4) {
                        ++AppState.folderViews;
                    } else if (selectedAction == 5) {
                        ++AppState.articleViews;
                    }

                    // Only a real navigation (id 0) that could not move on is carried over to the
                    // neighbouring store entry.
                    if (target == focusIndex && this.event.id == 0) {
                        // end of the feed list reached: look for a neighbouring entry in the store
                        BookmarkStore store = session.store;
                        int current = listView.getFocusIndex();
                        int candidate = prevkey == 0 ? store.next(current, true) : store.previous(current, true);
                        while (true) {
                            int cursor = candidate;
                            entry = store.get(cursor);
                            // Entries with status 0 are skipped as long as the store keeps
                            // returning a new position. If it stops or returns -1, cursor becomes
                            // -1 and nothing is chosen.
                            if (cursor != -1 && entry.status == 0) {
                                int following = prevkey == 0 ? store.next(cursor, true) : store.previous(cursor, true);
                                if (following != cursor && following != -1) {
                                    candidate = following;
                                    continue;
                                }
                                cursor = -1;
                            }

                            // The chosen entry must differ from the current one and must not be
                            // excluded. It then becomes the selection, the request is posted and
                            // nothing else is loaded here.
                            if (cursor != -1 && cursor != current && !entry.excluded) {
                                saver.select(entry.itemId, entry.excluded);
                                listView.moveFocus(prevkey == 0, cursor, false, -1, false);
                                listView.select(cursor, false);
                                feedListView.update(false, saver.selectedIndex());
                                // When moving backwards the feed list is also selected at the
                                // saver's position after the update.
                                if (prevkey != 0) {
                                    feedListView.select(saver.selectedIndex(), false);
                                }

                                this.screen.cancelTimer();
                                this.screen.actionTimer.trigger();
                                session.post(selectedAction, code, prevkey != 0 ? 1 : 2, 0, null, null, null, false, 0);
                                return;
                            }

                            // Zeroing both values keeps target equal to focusIndex, so the check
                            // below shows the notice.
                            focusIndex = 0;
                            target = 0;
                            break;
                        }
                    }

                    if (target == focusIndex && this.event.id == 0) {
                        // The second argument is 3 when the article view is the active action and
                        // 2 otherwise.
                        this.screen.showNotice(2, 2 + (selectedAction == 5 ? 1 : 0));
                        return;
                    }

                    int itemId = session.saver.idAt(target);
                    // Action 3 only redraws the feed list; no folder or article content is loaded.
                    if (selectedAction == 3) {
                        feedListView.refresh();
                        return;
                    }

                    folderView.lastPosition = itemId;
                    folderView.update(false, 1);
                    if (selectedAction == 4) {
                        folderView.select(0, true);
                        folderView.refresh();
                    } else {
                        StoryRecord story = new StoryRecord();
                        Index index = session.index;
                        boolean found = false;
                        synchronized (index) {
                            int position;
                            // The story is used only if the index finds the id and the read
                            // succeeds. Otherwise the article view is still reselected and redrawn
                            // with what it held.
                            if ((position = index.find(index.root, itemId, 2, saver.records, false)) > -1
                                    && saver.read(position, story, (short) 1409)) {
                                found = true;
                            }
                        }

                        if (found) {
                            articleView.load(false, story.feedId, itemId, story.url, story.title);
                            articleView.update(false, 1);
                        }

                        articleView.select(0, true);
                        articleView.refresh();
                    }

                    if (AppState.reportEnabled) {
                        session.post(selectedAction, 3, itemId, entry.itemId, null, null, null, entry.excluded, 0);
                    }

                    return;
                }
                case 4:
                    this.screen.cancelTimer();
                    this.screen.setStatus(2, null, null, false, false);
                    this.screen.setFocus(this.screen.listView, false);
                    // The view is switched only when resultCode is 0 and restart is set.
                    // pendingAction must be set before switchView(23, 1).
                    if (this.resultCode == 0 && this.restart) {
                        this.screen.pendingAction = this.screen.actions[this.screen.actionIndex];
                        this.screen.switchView(23, 1);
                    }

                    return;
                case 5:
                    // List events are handled only while syncState is below 2.
                    if (AppState.syncState < 2) {
                        this.screen.listView.handleEvent(this.event);
                        // Event types 0 and 1 restart the delayed action timer, except for keys 35
                        // and 38.
                        if ((this.event.type == 0 || this.event.type == 1) && this.event.key != 35 && this.event.key != 38 && this.screen.listView.isVisible()) {
                            this.screen.cancelTimer();
                            this.screen.actionTimer.schedule(this.screen.refreshDelay);
                        }
                    }

                    return;
                case 6:
                    this.screen.feedListView.handleEvent(this.event);
                    // The timer fires at once, with no delay, whenever any of the three content
                    // views is showing.
                    if (this.screen.feedListView.isVisible() || this.screen.folderListView.isVisible() || this.screen.articleView.isVisible()) {
                        this.screen.cancelTimer();
                        this.screen.actionTimer.trigger();
                    }

                    return;
                case 7: {
                    MessageItem folderView = this.screen.folderListView;
                    Node event = this.event;
                    switch (event.type) {
                        case 1:
                            // Folder events apply only to the item the folder view currently
                            // shows, matched by lastPosition.
                            if (event.id == folderView.lastPosition && folderView.itemAt(0) != null) {
                                folderView.clearItem(0);
                                if (folderView.isVisible()) {
                                    folderView.refresh();
                                }
                            }
                            break;
                        case 3: {
                            boolean dirty = false;
                            if (folderView.isVisible() && event.id == folderView.lastPosition && folderView.itemAt(0) != null) {
                                folderView.itemAt(0).appendResource(event.text, 0, false, (String) event.payload, false);
                                dirty = true;
                            }

                            if (dirty) {
                                folderView.refresh();
                            }
                            break;
                        }
                        // A removed resource is not redrawn here, even if the view is visible.
                        case 7:
                            if (event.id == folderView.lastPosition && folderView.itemAt(0) != null) {
                                folderView.itemAt(0).removeResource(event.text);
                            }
                            break;
                        case 9:
                        case 10:
                            // Types 9 and 10 count only with key 35, and the view is redrawn only
                            // if updateResource reports a change.
                            if (event.key == 35 && folderView.isVisible() && event.id == folderView.lastPosition && folderView.itemAt(0) != null
                                    && folderView.itemAt(0).updateResource(event.text, event.value)) {
                                folderView.refresh();
                            }
                            break;
                        default:
                            break;
                    }

                    return;
                }
                case 8: {
                    ArticleItem articleView = this.screen.articleView;
                    Node event = this.event;
                    switch (event.type) {
                        case 0:
                            // A fetched page is taken over only if it belongs to the article on
                            // screen. Otherwise it is disposed here and both page references are
                            // cleared.
                            if (articleView.isVisible() && event.id == articleView.sortKey) {
                                articleView.fullStory = (HtmlField) event.payload;
                                articleView.update(false, 1);
                                ((Canvas) articleView.canvas).repaint();
                            } else if (event.payload != null) {
                                ((HtmlField) event.payload).dispose(true);
                                articleView.fullStoryPage = null;
                                articleView.fullStory = null;
                            }

                            return;
                        case 3: {
                            HtmlField page = articleView.fullStoryPage;
                            if (articleView.isVisible() && event.id == articleView.sortKey && page != null) {
                                // The page is locked and content rechecked so a page disposed
                                // elsewhere is not appended to.
                                synchronized (page) {
                                    if (page.content != null) {
                                        page.appendResource(event.text, 0, false, (String) event.payload, false);
                                        articleView.refresh();
                                    }
                                }
                            }

                            return;
                        }
                        case 9:
                        case 10:
                            if (event.key == 35) {
                                HtmlField widget = articleView.itemAt(0);
                                if (articleView.isVisible() && event.id == articleView.sortKey && widget != null && widget.updateResource(event.text, event.value)) {
                                    articleView.refresh();
                                }
                            }

                            return;
                        default:
                            return;
                    }
                }
                case 9:
                    Ticker ticker;
                    // The event target chooses one of four tickers.
                    switch (this.event.target) {
                        case 7:
                            ticker = this.screen.firstTicker;
                            break;
                        case 8:
                            ticker = this.screen.secondTicker;
                            break;
                        case 9:
                            ticker = this.screen.thirdTicker;
                            break;
                        case 25:
                            ticker = this.screen.fourthTicker;
                            break;
                        default:
                            ticker = null;
                    }

                    ticker.handleEvent(this.event);
                    return;
                case 10:
                    ListView imageListView = this.screen.imageListView;
                    if (imageListView != null && imageListView.isVisible()) {
                        // Item 0 of the image list is expected to be a ScrollImageItem.
                        ScrollImageItem imageComponent = (ScrollImageItem) imageListView.itemAt(0);
                        switch (this.event.type) {
                            case 3:
                                imageComponent.loadImage(this.event.text, false);
                                break;
                            case 9:
                            case 10:
                                imageComponent.position = this.event.value;
                                break;
                            default:
                                break;
                        }

                        imageListView.refresh();
                    }

                    return;
                case 11:
                    this.screen.switchView(2, 1);
                    this.screen.pendingItem = null;
                    this.screen.session.post(this.screen.actions[this.screen.actionIndex], 19, 0, 0, null, null, null, false, 0);
                    return;
                case 12:
                    try {
                        // MIDP's platformRequest returns true when the MIDlet must exit before the
                        // request can be served, so the app is destroyed.
                        if (((MIDlet) this.screen.midlet).platformRequest(this.event.text)) {
                            this.screen.midlet.destroyApp(true);
                        }
                    } catch (Exception e) {
                        AppState.showAlert("Error launching browser", AlertType.ERROR);
                    }

                    return;
                case 13:
                    String title = AppState.title;
                    if (this.alertType == AlertType.ERROR) {
                        title = "Error";
                    }

                    Alert dialog = new Alert(title, this.event.text, null, this.alertType);
                    // -2 is Alert.FOREVER, so the alert stays until the user dismisses it.
                    dialog.setTimeout(-2);
                    AppState.display.show(dialog);
                    // With done set, the finally block neither marks the task finished nor
                    // notifies waiters.
                    this.done = true;
                    return;
                default:
                    return;
            }
        } catch (OutOfMemoryError outOfMemory) {
            // Collect garbage and pause for a second so memory can recover before logging. The
            // error itself is not passed to the logger.
            System.gc();

            try {
                Thread.sleep(1000L);
            } catch (Exception ignored) {
            }

            this.screen.session.logger.log(19, "ControllerTask: OutOfMemory", null);
        } catch (Exception e) {
            this.screen.session.logger.log(19, "ControllerTask", e);
        } finally {
            if (!this.done) {
                // Waiters blocked on this task are woken under its lock once finished is set.
                synchronized (this) {
                    this.finished = true;
                    this.notify();
                }
            }
        }
    }
}
