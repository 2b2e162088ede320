/*
 * Carries out one UI job, chosen by an action code, for an App screen and an optional event Node.
 * Jobs cover focus and key handling, moving to the next or previous headline (crossing into a
 * neighbouring feed when the list ends), timer handling, routing network events by article id to
 * the summary, article, ticker and image views, launching a browser and showing an alert. run
 * catches OutOfMemoryError and other exceptions and reports them through the session's app. Its
 * finally block sets finished and notifies on the task's monitor unless done was set, so a thread
 * waiting on this object is woken once the job ends. Only action 13 sets done.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

final class ControllerTask implements Runnable {
    private App screen;
    /**
     * Read by action 4: a result of 0 together with restart replays the current action.
     */
    int resultCode;
    boolean restart;
    private int action;
    private Node event;
    /**
     * Volatile so a thread waiting on this task sees the flag set in run's finally block.
     */
    volatile boolean finished;
    AlertType alertType;
    /**
     * Set by action 13 after showing the alert. The finally block then skips setting finished and
     * notifying.
     */
    boolean done;

    ControllerTask(int action, App screen, Node event) {
        this.action = action;
        this.screen = screen;
        this.event = event;
    }

    public final void run() {
        try {
            switch (this.action) {
                case 1:
                    this.screen.setFocus(this.screen.canvas.focusedWidget, true);
                    return;
                case 2:
                    this.screen.processKey(this.event.id, this.event.value);
                    return;
                // Moves the headline focus by one entry and loads the newly focused article into
                // the summary or article view, depending on the current action.
                case 3: {
                    Session session = this.screen.session;
                    ArticleStore saver = session.channelSaver;
                    ListView listView = this.screen.listView;
                    ListView headlineView = this.screen.headlineView;
                    MessageItem summaryView = this.screen.summaryView;
                    ArticleItem articleView = this.screen.articleView;
                    int code = this.event.key;
                    // Key code 48 means backward (prevkey 1); any other code moves forward.
                    int prevkey = code == 48 ? 1 : 0;
                    Node2 entry = this.screen.selectedItem();
                    int selectedAction = this.screen.actions[this.screen.actionIndex];
                    session.enqueueAction(35, summaryView.articleId, false);
                    int focusIndex = headlineView.getFocusIndex();
                    int target;
                    // Event id 1 keeps the current entry. Raising focusIndex past target keeps the
                    // end-of-list checks below from firing.
                    if (this.event.id == 1) {
                        target = focusIndex;
                        focusIndex++;
                    } else {
                        target = this.screen.step(headlineView, focusIndex, (byte) (prevkey == 0 ? 1 : -1));
                    }

                    // step returning -1 means no further entry. Setting target equal to focusIndex
                    // marks the end of the list for the checks below.
                    if (target == -1) {
                        target = focusIndex;
                    } else if (code == 47) {
                        RecordIndex index = session.index;
                        synchronized (index) {
                            // step forward until the index accepts the entry or the list stops moving
                            int following;
                            for (; target != -1 && !index.hasFlag(saver.toRecordNumber(target), index.flagAOffset); target = following) {
                                // If step gives back the same position or none, the list cannot
                                // move further. Setting focusIndex to it makes the end-of-list
                                // handling below run.
                                if ((following = this.screen.step(headlineView, target, (byte) 1)) == target || following == -1) {
                                    focusIndex = target;
                                    break;
                                }
                            }
                        }
                    }

                    // Focus moves in the direction of travel. prevkey 0 passes true, i.e. forward.
                    headlineView.moveFocus(prevkey == 0, target, false, -1, false);
                    headlineView.setFocus(target, true);
                    // Actions 4 and 5 reset the summary view to its first item, and action 5 also
                    // resets the article view.
                    if (selectedAction >= 4) {
                        summaryView.setFocus(0, true);
                    }

                    if (selectedAction == 5) {
                        articleView.setFocus(0, true);
                    }

                    if (selectedAction == 4) {
                        ++AppState.summaryViews;
                    } else if (selectedAction == 5) {
                        ++AppState.articleViews;
                    }

                    // A neighbour is searched for only when the move hit the end of the list and
                    // the event did not ask to stay put (id 0).
                    if (target == focusIndex && this.event.id == 0) {
                        // end of the feed list reached: look for a neighbouring entry in the store
                        BookmarkStore store = session.mainList;
                        int current = listView.getFocusIndex();
                        // Searches forward or backward from the main list's focused entry,
                        // depending on direction.
                        int candidate = prevkey == 0 ? store.findNext(current, true) : store.findPrevious(current, true);
                        while (true) {
                            int cursor = candidate;
                            entry = store.getEntry(cursor);
                            // Entries with flags 0 are passed over by looking one step further.
                            // When the search stops moving or returns -1, cursor becomes -1 and no
                            // neighbour is found.
                            if (cursor != -1 && entry.flags == 0) {
                                int following = prevkey == 0 ? store.findNext(cursor, true) : store.findPrevious(cursor, true);
                                if (following != cursor && following != -1) {
                                    candidate = following;
                                    continue;
                                }
                                cursor = -1;
                            }

                            // A usable neighbour must differ from the current entry and must not
                            // be enabled. The saver is then reconfigured for it and the list focus
                            // moves there.
                            if (cursor != -1 && cursor != current && !entry.enabled) {
                                saver.configure(entry.id, entry.enabled);
                                listView.moveFocus(prevkey == 0, cursor, false, -1, false);
                                listView.setFocus(cursor, false);
                                headlineView.resetItems(false, saver.size());
                                // Going backward puts the headline focus at saver.size(), the far
                                // end of the new list, instead of the start.
                                if (prevkey != 0) {
                                    headlineView.setFocus(saver.size(), false);
                                }

                                this.screen.cancelTimer();
                                this.screen.actionTimer.trigger();
                                // The request's third argument is 1 when going backward and 2 when
                                // going forward. The method returns because the new list is not
                                // loaded yet.
                                session.postRequest(selectedAction, code, prevkey != 0 ? 1 : 2, 0, null, null, null, false, 0);
                                return;
                            }

                            // No neighbour was found. Zeroing both indexes makes the check below
                            // true, so the end-of-list notice is shown.
                            focusIndex = 0;
                            target = 0;
                            break;
                        }
                    }

                    if (target == focusIndex && this.event.id == 0) {
                        // The notice's second argument is 3 for action 5 and 2 for any other
                        // action.
                        this.screen.showNotice(2, 2 + (selectedAction == 5 ? 1 : 0));
                        return;
                    }

                    int itemId = session.channelSaver.getArticleNumber(target);
                    // Action 3 only repaints the headlines and loads nothing.
                    if (selectedAction == 3) {
                        headlineView.repaint();
                        return;
                    }

                    summaryView.articleId = itemId;
                    summaryView.resetItems(false, 1);
                    // Action 4 shows only the summary. Other actions also try to fill the article
                    // view from the index.
                    if (selectedAction == 4) {
                        summaryView.setFocus(0, true);
                        summaryView.repaint();
                    } else {
                        PackedText story = new PackedText();
                        RecordIndex index = session.index;
                        boolean found = false;
                        synchronized (index) {
                            int position;
                            // findEntry gives -1 when no record matches itemId, and fillArticle
                            // must also succeed. Only then is the article loaded, online, with the
                            // story's feed, link and title.
                            if ((position = index.findEntry(index.timeOffset, itemId, 2, saver.mode, false)) > -1
                                    && saver.fillArticle(position, story, (short) 1409)) {
                                found = true;
                            }
                        }

                        if (found) {
                            articleView.load(false, story.feedId, itemId, story.link, story.title);
                            articleView.resetItems(false, 1);
                        }

                        articleView.setFocus(0, true);
                        articleView.repaint();
                    }

                    // When reporting is enabled, a request is posted with the item id and the id
                    // and enabled state of the selected entry.
                    if (AppState.reportEnabled) {
                        session.postRequest(selectedAction, 3, itemId, entry.id, null, null, null, entry.enabled, 0);
                    }

                    return;
                }
                case 4:
                    this.screen.cancelTimer();
                    this.screen.setStatus(2, null, null, false, false);
                    this.screen.setFocus(this.screen.listView, false);
                    // Replays the current action through key 23 only after a successful result
                    // (code 0) that asked for a restart.
                    if (this.resultCode == 0 && this.restart) {
                        this.screen.pendingAction = this.screen.actions[this.screen.actionIndex];
                        this.screen.processKey(23, 1);
                    }

                    return;
                case 5:
                    // Events go to the main list only while syncState is below 2.
                    if (AppState.syncState < 2) {
                        this.screen.listView.handleEvent(this.event);
                        // Event types 0 and 1 restart the refresh delay unless the key is 35 or
                        // 38, and only while the main list is enabled.
                        if ((this.event.type == 0 || this.event.type == 1) && this.event.key != 35 && this.event.key != 38 && this.screen.listView.getEnabled()) {
                            this.screen.cancelTimer();
                            this.screen.actionTimer.schedule(this.screen.refreshDelay);
                        }
                    }

                    return;
                case 6:
                    this.screen.headlineView.handleEvent(this.event);
                    // The timer fires at once if any of the three content views is enabled.
                    if (this.screen.headlineView.getEnabled() || this.screen.summaryView.getEnabled() || this.screen.articleView.getEnabled()) {
                        this.screen.cancelTimer();
                        this.screen.actionTimer.trigger();
                    }

                    return;
                case 7: {
                    MessageItem summaryView = this.screen.summaryView;
                    Node event = this.event;
                    switch (event.type) {
                        case 1:
                            // Summary events apply only to the article the summary view currently
                            // shows, matched by articleId.
                            if (event.id == summaryView.articleId && summaryView.getItemAt(0) != null) {
                                summaryView.removeItem(0);
                                if (summaryView.getEnabled()) {
                                    summaryView.repaint();
                                }
                            }
                            break;
                        case 3: {
                            boolean dirty = false;
                            if (summaryView.getEnabled() && event.id == summaryView.articleId && summaryView.getItemAt(0) != null) {
                                // Type 3 passes the event text and its payload, as a String, to
                                // the first item's anchor.
                                summaryView.getItemAt(0).updateAnchor(event.text, 0, false, (String) event.payload, false);
                                dirty = true;
                            }

                            if (dirty) {
                                summaryView.repaint();
                            }
                            break;
                        }
                        case 7:
                            if (event.id == summaryView.articleId && summaryView.getItemAt(0) != null) {
                                summaryView.getItemAt(0).resetAnchor(event.text);
                            }
                            break;
                        case 9:
                        case 10:
                            // Progress types 9 and 10 apply only with key 35. The view repaints
                            // only when updateAnchorProgress reports a change.
                            if (event.key == 35 && summaryView.getEnabled() && event.id == summaryView.articleId && summaryView.getItemAt(0) != null
                                    && summaryView.getItemAt(0).updateAnchorProgress(event.text, event.value)) {
                                summaryView.repaint();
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
                            // Type 0 delivers the fetched page. It is shown only if the view is
                            // enabled and still on the same article.
                            if (articleView.getEnabled() && event.id == articleView.articleId) {
                                articleView.fullStory = (HtmlField) event.payload;
                                articleView.resetItems(false, 1);
                                ((Canvas) articleView.canvas).repaint();
                            } else if (event.payload != null) {
                                ((HtmlField) event.payload).release(true);
                                articleView.fullStoryPage = null;
                                articleView.fullStory = null;
                            }

                            return;
                        case 3: {
                            HtmlField page = articleView.fullStoryPage;
                            if (articleView.getEnabled() && event.id == articleView.articleId && page != null) {
                                // The page is locked while its text is checked and its anchor
                                // updated, and nothing is updated while its text is still null.
                                synchronized (page) {
                                    if (page.text != null) {
                                        page.updateAnchor(event.text, 0, false, (String) event.payload, false);
                                        articleView.repaint();
                                    }
                                }
                            }

                            return;
                        }
                        case 9:
                        case 10:
                            if (event.key == 35) {
                                HtmlField widget = articleView.getItemAt(0);
                                if (articleView.getEnabled() && event.id == articleView.articleId && widget != null && widget.updateAnchorProgress(event.text, event.value)) {
                                    articleView.repaint();
                                }
                            }

                            return;
                        default:
                            return;
                    }
                }
                case 9:
                    MenuEntryItem ticker;
                    // Event target 7, 8, 9 or 25 selects the first, second, third or fourth
                    // ticker.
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
                    // Image events apply only while the image list exists and is enabled. Type 3
                    // loads the image, types 9 and 10 set its load progress, and the list is
                    // repainted in every case.
                    if (imageListView != null && imageListView.getEnabled()) {
                        ScrollImageItem imageComponent = (ScrollImageItem) imageListView.getItemAt(0);
                        switch (this.event.type) {
                            case 3:
                                imageComponent.loadImage(this.event.text, false);
                                break;
                            case 9:
                            case 10:
                                imageComponent.loadProgress = this.event.value;
                                break;
                            default:
                                break;
                        }

                        imageListView.repaint();
                    }

                    return;
                case 11:
                    // Sends key 2, clears pendingItem and posts request 19 for the current action.
                    this.screen.processKey(2, 1);
                    this.screen.pendingItem = null;
                    this.screen.session.postRequest(this.screen.actions[this.screen.actionIndex], 19, 0, 0, null, null, null, false, 0);
                    return;
                case 12:
                    try {
                        // Under MIDP, true from platformRequest means the MIDlet must exit before
                        // the request is served, so the app is destroyed. A failure raises an
                        // error alert.
                        if (((MIDlet) this.screen.midlet).platformRequest(this.event.text)) {
                            this.screen.midlet.destroyApp(true);
                        }
                    } catch (Exception e) {
                        AppState.showAlert("Error launching browser", AlertType.ERROR);
                    }

                    return;
                case 13:
                    String title = AppState.title;
                    // Error alerts use the title "Error"; other alerts use the application title.
                    if (this.alertType == AlertType.ERROR) {
                        title = "Error";
                    }

                    Alert dialog = new Alert(title, this.event.text, null, this.alertType);
                    // -2 is Alert.FOREVER, so the alert stays until the user dismisses it.
                    dialog.setTimeout(-2);
                    AppState.display.setCurrent(dialog);
                    this.done = true;
                    return;
                default:
                    return;
            }
        } catch (OutOfMemoryError outOfMemory) {
            // Runs the garbage collector and waits a second before reporting, giving memory a
            // chance to be reclaimed.
            System.gc();

            try {
                Thread.sleep(1000L);
            } catch (Exception ignored) {
            }

            this.screen.session.app.showMessage(19, "ControllerTask: OutOfMemory", null);
        } catch (Exception e) {
            this.screen.session.app.showMessage(19, "ControllerTask", e);
        } finally {
            if (!this.done) {
                synchronized (this) {
                    this.finished = true;
                    this.notify();
                }
            }
        }
    }
}
