/*
 * Fills a ListView with one of the menus numbered 1 to 12 (update, delete, send, link,
 * add-channel, help, settings, plain text and first-run), chosen by the number given to buildMenu.
 * buildMenu clears the list, resets the label counters, then calls addItem once per row in display
 * order. addItem stacks the rows by advancing contentHeight and gives the first nine choice rows a
 * numbered label of shared width. Each row carries an action id, and consumeIndent later returns
 * the id of the focused row, so mode and that id together identify what was picked. Before a
 * build, data or linkInfo must already hold whatever the chosen menu reads.
 */
package unnamed;

import com.freerange.client.StringBuffer;

public final class MenuScreen extends ListView {
    // Which menu is shown; see buildMenu().
    int mode;

    HtmlField itemView;

    // URL and position info for 6.
    PoolEntry linkInfo;

    // Text shown in modes 10 and 11.
    String text;

    // Menu-specific data: history for 1 and 2, a channel id for 3 and 4, the version for 9.
    Object data;

    // Returned by consumeIndent() when no item is selected; reset to 1 after use.
    int pendingIndent = 1;

    // Number for the next numbered choice label.
    private int itemCount;

    // Width shared by all numbered choice labels.
    private int lastIndex;

    public MenuScreen(int width) {
        super(5);
    }

    /**
     * Appends one row at the current contentHeight. Kind 2 rows are choices that carry actionId
     * and, while numbering lasts, a separate number label; kind 1 rows are headings or notes, and
     * every caller here passes 0 as their id.
     */
    private void addItem(byte kind, com.freerange.client.StringBuffer label, int actionId) {
        HtmlField item = HtmlField.obtain(this);
        if(kind == 2) {
            item.flags |= 4096;

            item.flags |= 16384;
            // The first nine choices get a numbered label in front of them.
            if(this.itemCount < 10) {
                // Style bit 2 is set only for the obtain call below and cleared right after it, so
                // only the number label is created with it; hintIndex is the zero-based choice
                // position, 0 for label 1.
                this.style |= 2;
                this.hintIndex = (short)(this.itemCount - 1);
                HtmlField _item = HtmlField.obtain(this);
                _item.flags |= 0x20862;
                this.style &= -3;
                StringBuffer newBuffer;
                (newBuffer = new StringBuffer(16)).append("<color f=\"g\">");
                // itemCount rises only here, so once the ninth label is made, later choices get no
                // label and the count stops advancing.
                newBuffer.appendInt(this.itemCount++);

                // The label is placed at the same contentHeight as its choice row and does not add
                // to contentHeight, so both sit on one line.
                _item.setContent((byte)1, newBuffer, 0, this.contentHeight, null);

                // The first label measured after buildMenu resets lastIndex fixes the width; every
                // later label is forced to it, so the choice text lines up even if a label's own
                // width differs.
                if(this.lastIndex == 0) {
                    this.lastIndex = _item.width;
                }

                _item.width = (short)this.lastIndex;
                item.parentField = _item;
            }
        }

        item.setContent(kind, label, 0, this.contentHeight, null);
        item.itemId = actionId;
        if(kind != 2) {
            item.flags |= 4112;
        }

        // Non-choice rows leave 8 units below them and choices leave none, so a heading of height
        // 20 followed by a choice puts that choice 28 below where the heading began.
        this.contentHeight += item.height + (kind == 2?0:8);
    }

    /**
     * str is read only by menus 3 and 4 (as a switch) and 10 and 11 (as the text). Any other flags
     * value leaves the list empty but still sets mode, focus and layout.
     */
    final void buildMenu(int flags, String str) {
        this.mode = flags;
        // Numbering restarts at 1 and lastIndex at 0 so that each rebuild measures the label width
        // afresh instead of carrying on from the previous menu.
        this.itemCount = 1;
        this.lastIndex = 0;
        setEnabled(true);
        resetItems(false, -1);

        StringBuffer newBuffer = new StringBuffer(64);
        // Most menus add one heading row before their choices, so index 1 is the row right after
        // it; menu 12 adds two non-choice rows first and sets 2.
        int initialSelect = 1;
        switch(flags) {
            case 1: // update menu
            case 2:
                newBuffer.append("<span b=\"132cbc\" s=\"g\"><img s=\"/isi.png\"/><color f=\"ffffff\">");
                newBuffer.append("<b>Чо будем обновлять?");
                this.addItem((byte)1, newBuffer, 0);
                // Menu 2 puts the three per-channel choices (ids 2, 3, 4) ahead of the
                // all-channels choice, so with no history it shows labels 1 to 4 on ids 2, 3, 4,
                // 1.
                if(flags == 2) {
                    newBuffer = new com.freerange.client.StringBuffer("Этот канал");
                    this.addItem((byte)2, newBuffer, 2);
                    newBuffer = new com.freerange.client.StringBuffer("Не читать всю историю для канала");
                    this.addItem((byte)2, newBuffer, 3);
                    newBuffer = new com.freerange.client.StringBuffer("Полная история для канала");
                    this.addItem((byte)2, newBuffer, 4);
                }

                newBuffer = new com.freerange.client.StringBuffer("Все каналы");
                this.addItem((byte)2, newBuffer, 1);

                // The history choice (id 5) appears only when that setting is off and data is a
                // RecordIndex with at least one entry; null data skips it, and any other type
                // makes the cast throw.
                if(!AppState.hideFlightModeHistory) {
                    RecordIndex history;
                    if((history = (RecordIndex)this.data) != null && (history.size > 0)) {
                        newBuffer = new com.freerange.client.StringBuffer("Все пункты истории \"Flight mode\" ");
                        this.addItem((byte) 2, newBuffer, 5);
                    }
                }
                // Both 1 and 2 are stored as mode 1, so mode no longer tells them apart; only the
                // variant built from 2 can report ids 2 to 4.
                this.mode = 1;
                break;
            case 3:
            case 4:

                // data must be a non-null Long here, since the unboxing throws otherwise.
                long channelId = ((Long) this.data).longValue();
                newBuffer.append("<span b=\"132cbc\" s=\"g\"><img s=\"/isi.png\"/><color f=\"ffffff\">");
                newBuffer.append("<b>Чо будем удалять?");
                this.addItem((byte) 1, newBuffer, 0);

                // A channel id of -2 skips this block and reaches the list with ids 7, 8 and 9
                // below; every other id builds the article list and breaks inside this if.
                if (channelId != -2L) {
                    // Ids 5 and 6 appear only for menu 4 with a null str, and 6 is also left out
                    // when the id is -1.
                    if (flags == 4 && str == null) {
                        newBuffer = new com.freerange.client.StringBuffer("Выбраные статьи");
                        this.addItem((byte) 2, newBuffer, 5);

                        if (channelId != -1L) {
                            newBuffer = new com.freerange.client.StringBuffer("Выбраные и старые статьи");
                            this.addItem((byte) 2, newBuffer, 6);
                        }
                    }
                    newBuffer = new com.freerange.client.StringBuffer("Прочитаные статьи выбраного канала");
                    this.addItem((byte) 2, newBuffer, 1);
                    newBuffer = new com.freerange.client.StringBuffer("Все статьи выбраного канала");
                    this.addItem((byte) 2, newBuffer, 3);

                    // Only menu 3 adds the all-channel choices, ids 2 and 4, so menu 4 with a
                    // non-null str shows just ids 1 and 3.
                    if (flags == 3) {
                        newBuffer = new com.freerange.client.StringBuffer("Прочитаные статьи всех  каналов");
                        this.addItem((byte) 2, newBuffer, 2);
                        newBuffer = new com.freerange.client.StringBuffer("Все статьи, всех каналов ");
                        this.addItem((byte) 2, newBuffer, 4);
                    }
                    break;
                }
                // Menu 4 adds ids 7 and 8 before the all-items choice 9; menu 3 gets only 9.
                if (flags == 4) {
                    newBuffer = new com.freerange.client.StringBuffer("<c>Выбраные пункты");
                    this.addItem((byte)2, newBuffer, 7);
                    newBuffer = new com.freerange.client.StringBuffer("<c>Пункты которые старше чем выбраные");
                    this.addItem((byte)2, newBuffer, 8);
                }
                newBuffer = new com.freerange.client.StringBuffer("<c>Все пункты");
                this.addItem((byte) 2, newBuffer, 9);
                break;
            case 5: // send article menu
                newBuffer.append("<span b=\"132cbc\" s=\"g\"><img s=\"/isi.png\"/><color f=\"ffffff\">");
                newBuffer.append("<b>Куда статью отправить?");

                this.addItem((byte) 1, newBuffer, 0);
                // The action ids here are 1, 4, 5, 6, not 1 to 4, and consumeIndent reports these
                // ids rather than the row positions.
                newBuffer = new StringBuffer(AppState.primarySendLabel);
                this.addItem((byte) 2, newBuffer, 1);
                newBuffer = new StringBuffer(AppState.secondarySendLabel);
                this.addItem((byte) 2, newBuffer, 4);
                newBuffer = new StringBuffer(AppState.tertiarySendLabel);
                this.addItem((byte) 2, newBuffer, 5);
                newBuffer = new StringBuffer(AppState.serviceLabel);
                this.addItem((byte) 2, newBuffer, 6);
                break;
            case 6: // link menu
                newBuffer.append("<span b=\"132cbc\" s=\"g\"><img s=\"/isi.png\"/><color f=\"ffffff\">");
                // linkInfo must be set before mode 6 is built; kind 2 changes only the wording of
                // the heading.
                if (this.linkInfo.kind == 2) {
                    newBuffer.append("<b>Чо делать со ссылкой?");
                } else {
                    newBuffer.append("<b>Чо будем со ссылкой делать?");
                }

                this.addItem((byte) 1, newBuffer, 0);
                // Each of the three groups below rests on its own test, so this menu can end up
                // with the heading alone and no choices.
                if (this.linkInfo.state == 2) {
                    newBuffer = new StringBuffer("Показывать миниатюры");
                    this.addItem((byte) 2, newBuffer, 3);
                    newBuffer = new StringBuffer("Показывать все миниатюры");
                    this.addItem((byte) 2, newBuffer, 4);
                }

                if (this.linkInfo.hrefLength > 0) {
                    newBuffer = new StringBuffer("Открыть ссылку");
                    this.addItem((byte) 2, newBuffer, 1);
                    newBuffer = new StringBuffer("Открыть ссылку в браузере");
                    this.addItem((byte) 2, newBuffer, 2);
                }

                if (this.linkInfo.url != null && this.linkInfo.url.length() > 0) {
                    // The zoom rows are added in the order 7, 6, 5, so their numbered labels run
                    // opposite to their ids.
                    newBuffer = new StringBuffer("Zoom+ (3x)");
                    this.addItem((byte) 2, newBuffer, 7);
                    newBuffer = new StringBuffer("Zoom+ (2x)");
                    this.addItem((byte) 2, newBuffer, 6);
                    newBuffer = new StringBuffer("Отображение");
                    this.addItem((byte) 2, newBuffer, 5);
                }
                break;
            case 7: // Add Channel menu

                newBuffer.append("<span b=\"132cbc\" s=\"g\"><img s=\"/isi.png\"/><color f=\"ffffff\">");
                newBuffer.append("<b>Добавление канала?");
                this.addItem((byte) 1, newBuffer, 0);
                newBuffer = new StringBuffer("Список просмотра");
                this.addItem((byte) 2, newBuffer, 1);
                newBuffer = new StringBuffer("Искать");
                this.addItem((byte) 2, newBuffer, 2);
                newBuffer = new StringBuffer("Новости по ключевому слову");
                this.addItem((byte) 2, newBuffer, 3);
                newBuffer = new StringBuffer("Символ акции");
                this.addItem((byte) 2, newBuffer, 4);
                newBuffer = new StringBuffer("Погода (только us)");
                this.addItem((byte) 2, newBuffer, 5);
                newBuffer = new StringBuffer("Поиск работы (us)");
                this.addItem((byte) 2, newBuffer, 6);
                newBuffer = new StringBuffer("Ввести адрес");
                this.addItem((byte) 2, newBuffer, 7);
                // This closing note is a kind 1 row with id 0, so it gets no number and does not
                // use up a label.
                newBuffer = new StringBuffer("<br/><c><b>На заметку: упрвлять каналами можна и на сайте  http://newsfeeds.example");
                this.addItem((byte) 1, newBuffer, 0);
                break;
            case 8: // help menu

                newBuffer.append("<span b=\"132cbc\" s=\"g\"><img s=\"/isi.png\"/><color f=\"ffffff\">");
                newBuffer.append("<b>Выберите раздел помощи");
                this.addItem((byte)1, newBuffer, 0);
                newBuffer = new StringBuffer("Помощь он-лайн");
                this.addItem((byte)2, newBuffer, 1);
                newBuffer = new StringBuffer("Горячие кнопки");
                this.addItem((byte)2, newBuffer, 2);
                newBuffer = new StringBuffer("<br/><c>Перевод от translator01.\nПолучить помощь он-лайн, а также аккаунт для доступа к приложению можна на сайте http://newsfeeds.example\nПрограма переводилась для сайта phoneapps.example на котором куча приложений для вашего телефона ");
                this.addItem((byte) 1, newBuffer, 0);
                break;
            case 9: // settings screen

                newBuffer.append("<span b=\"132cbc\" s=\"g\"><img s=\"/isi.png\"/><color f=\"ffffff\">");
                newBuffer.append("<b>Изменить настройки?");
                this.addItem((byte) 1, newBuffer, 0);
                newBuffer = new StringBuffer("Аккаунт");
                this.addItem((byte)2, newBuffer, 1);

                newBuffer = new StringBuffer("Вид");
                this.addItem((byte) 2, newBuffer, 2);

                newBuffer = new StringBuffer("Изображения");
                this.addItem((byte) 2, newBuffer, 4);

                newBuffer = new StringBuffer("Загрузить");
                this.addItem((byte) 2, newBuffer, 5);

                newBuffer = new StringBuffer("Кеш");
                this.addItem((byte) 2, newBuffer, 6);
                // The settings ids skip 3 and 8, and the nine choices use labels 1 to 9 exactly.
                newBuffer = new StringBuffer(AppState.serviceLabel);
                this.addItem((byte) 2, newBuffer, 7);
                // The label reflects the current flightMode, so the same id 9 offers to switch it
                // on or off.
                newBuffer = new StringBuffer(!AppState.flightMode ? "Включить Flight Mode " :
                        "Выключить Flight Mode <img s=\"/g16.png\" o=\"0\"/>");
                this.addItem((byte) 2, newBuffer, 9);
                newBuffer = new StringBuffer("Удалить все!!!");
                this.addItem((byte) 2, newBuffer, 10);
                newBuffer = new StringBuffer("Востановить дефолтные");
                this.addItem((byte) 2, newBuffer, 11);
                newBuffer = new com.freerange.client.StringBuffer(24);
                newBuffer.append("<c><b>");
                newBuffer.append(AppState.appName);
                newBuffer.append(" v");
                // data must be non-null for mode 9; its toString supplies the version text.
                newBuffer.append(this.data.toString());
                newBuffer.append(" (midp 2.0)");
                if (AppState.jpegSupported) {
                    newBuffer.append(" jpeg");
                }
                if (AppState.ipAddress.length() > 0)  {
                    newBuffer.append("<br/><br/>ip: ");
                    newBuffer.append(AppState.ipAddress);
                }
                // The previous row is a choice, which adds no gap, so these 6 units alone separate
                // the footer from the last choice.
                this.contentHeight += 6;
                this.addItem((byte)1, newBuffer, 0);
                break;
            case 10:
            case 11:
                // str is kept in text as well as shown, so it stays available after the build.
                this.text = str;
                newBuffer.append(str);
                this.addItem((byte)1, newBuffer, 0);
                break;
            case 12: // first run menu
                newBuffer.append("<span b=\"132cbc\" s=\"g\"><img s=\"/isi.png\"/><color f=\"ffffff\">");
                newBuffer.append("<b><c>Приветствуем в NewsFlow!");
                this.addItem((byte) 1, newBuffer, 0);
                newBuffer = new StringBuffer(24);
                newBuffer.append("<b>Выбор действия:\n");
                this.addItem((byte)1, newBuffer, 0);
                newBuffer = new StringBuffer("Создать бесплатный аккаунт<br/>(максимум 10 каналов)");
                this.addItem((byte)2, newBuffer, 1);
                newBuffer = new StringBuffer("Войти под существующим аккаунтом");
                this.addItem((byte)2, newBuffer, 2);
                initialSelect = 2;
                break;
        }

        // Focus and layout run once after the switch, so every mode, including an unknown one,
        // ends focused and laid out.
        this.setFocus(initialSelect, false);
        this.relayout();
    }

    /**
     * Returns the focused row's action id, which is 0 for heading and note rows. With nothing
     * focused it hands back pendingIndent, and only on that one call.
     */
    final int consumeIndent() {
        HtmlField item;
        if((item = this.getFocused()) != null) {
            return item.itemId;
        } else {
            int tmp = this.pendingIndent;
            this.pendingIndent = 1;
            return tmp;
        }
    }
}
