/*
 * Builds a modal choice list. showMenu clears the list, picks the wording and option codes for the
 * menu type, and adds each line through appendItem. appendItem stacks fields downward by advancing
 * pendingShift and puts a running number label before the early options. Several menu types read
 * the shared data or target fields, so callers set those first. After a choice, takeResult reads
 * the focused option's code or, with nothing focused, falls back once to savedResult.
 */
package unnamed;

/**
 * Modal options list that showMenu rebuilds from scratch for each menu type. Each option's itemId
 * holds the code that takeResult reports when that option is focused.
 */
public final class OptionsMenu extends ListView
{
  /**
   * Set only by the free-text menus 10 and 11, which show it as their whole body.
   */
  String argument;

  /**
   * Menu-dependent input that callers must set before showMenu. Type 9 prints its toString after
   * the app name, types 1 and 2 read it as a RecordIndex (null allowed), and types 3 and 4 unbox
   * it as a Long.
   */
  Object data;

  HtmlField currentItem;

  /**
   * Menu types 1 and 2 both end up stored here as 1.
   */
  int menuType;

  /**
   * Fallback result for takeResult when nothing is focused; it is consumed once and then reset to
   * 1.
   */
  int savedResult = 1;

  /**
   * Number for the next label; showMenu restarts it at 1.
   */
  private int nextNumber;

  private int numberWidth;

  /**
   * Must be non-null for menu type 6, which reads its kind, state, hrefLength and url.
   */
  PoolEntry target;

  public OptionsMenu(int unused)
  {
    super(5);
  }

  /**
   * Adds one field at vertical offset pendingShift, then moves pendingShift down by the field's
   * height. A text item also gets an 8-pixel gap. For example, a 20-pixel heading advances 28,
   * while a 16-pixel option advances only 16, so options sit flush.
   */
  private void appendItem(byte kind, com.freerange.client.StringBuffer buffer, int itemId)
  {
    HtmlField item = HtmlField.obtain(this);
    // Kind 2 is a selectable option; kind 1 is plain text.
    if (kind == 2)
    {
      item.flags |= 0x1000;
      item.flags |= 0x4000;
      // the first nine options get a numbered label in front of them
      if (nextNumber < 10)
      {
        // Style bit 2 is on only while the label is obtained and is cleared right after, so only
        // that call sees it.
        style |= 2;
        hintIndex = (short)(itemCount - 1);
        HtmlField numberLabel = HtmlField.obtain(this);
        numberLabel.flags |= 0x20862;
        style &= -3;
        com.freerange.client.StringBuffer number = new com.freerange.client.StringBuffer(16);
        // Every label uses the same colour markup, and the number is post-incremented, so labels
        // run 1, 2, 3 in call order.
        number.append("<color f=\"g\">").appendInt(nextNumber++);
        numberLabel.setContent((byte)1, number, 0, pendingShift, null);
        // The first label's width is kept in numberWidth and forced onto every later label, so
        // option texts line up from "1" to "9". showMenu clears numberWidth for each new menu.
        if (numberWidth == 0) numberWidth = numberLabel.width;
        numberLabel.width = (short)numberWidth;
        // The option keeps its number label through parentField.
        item.parentField = numberLabel;
      }
    }
    item.setContent(kind, buffer, 0, pendingShift, null);
    item.itemId = itemId;
    // Text items get 4112 (0x1010), which shares the 0x1000 bit with options.
    if (kind != 2) item.flags |= 4112;
    pendingShift += item.height + (kind == 2 ? 0 : 8);
  }

  /**
   * Rebuilds the list for one menu type. It resets numbering and label width, clears the items and
   * writes a title into buffer so the heading becomes the first item. It then adds options whose
   * itemId becomes the result code, and finally focuses and lays out the list.
   */
  final void showMenu(int type, String argument)
  {
    // Index 1 is the first option when a single heading item precedes it.
    int focusIndex = 1;
    menuType = type;
    nextNumber = 1;
    numberWidth = 0;
    setEnabled(true);
    resetItems(false, -1);
    // Title markup and heading text share this buffer, so they form one item.
    com.freerange.client.StringBuffer buffer = new com.freerange.client.StringBuffer(64);
    // the free-text menus (10, 11) have no title bar
    if ((type != 10) && (type != 11))
      buffer.append("<span b=\"132cbc\" s=\"g\"><img s=\"/isi.png\"/><color f=\"ffffff\">");
    com.freerange.client.StringBuffer infoBuffer;
    switch (type)
    {
    // Unknown types add no items at all.
    default:
      break;
    case 10:
    case 11:
      // The free-text menus add one text item and no options.
      this.argument = argument;
      buffer.append(argument);
      appendItem((byte)1, buffer, 0);
      break;
    case 9:
      buffer.append("<b>Change settings for?");
      appendItem((byte)1, buffer, 0);
      // Codes here run 1, 2, 4, 5, 6, 7, 9, 10, 11, skipping 3 and 8, so the result is this code
      // and not the option's position.
      appendItem((byte)2, new com.freerange.client.StringBuffer("Account"), 1);
      appendItem((byte)2, new com.freerange.client.StringBuffer("Display"), 2);
      appendItem((byte)2, new com.freerange.client.StringBuffer("Images"), 4);
      appendItem((byte)2, new com.freerange.client.StringBuffer("Download"), 5);
      appendItem((byte)2, new com.freerange.client.StringBuffer("Cache"), 6);
      appendItem((byte)2, new com.freerange.client.StringBuffer(AppState.serviceLabel), 7);
      
      // The label follows the current flight-mode flag and offers switching to the other state.
      appendItem((byte)2, new com.freerange.client.StringBuffer(AppState.flightMode ? 
        "Turn Flight Mode off <img s=\"/g16.png\" o=\"0\"/>" : "Turn Flight Mode on"), 9);
      appendItem((byte)2, new com.freerange.client.StringBuffer("Reset all data"), 10);
      appendItem((byte)2, new com.freerange.client.StringBuffer("Restore defaults"), 11);

      (infoBuffer = new com.freerange.client.StringBuffer(24)).append("<c><b>");
      infoBuffer.append(AppState.appName);
      infoBuffer.append(" v");
      // data must be non-null here, since its toString supplies the version text.
      infoBuffer.append(data.toString());
      infoBuffer.append(" (midp 2.0)");
      if (AppState.jpegSupported) infoBuffer.append(" jpeg");
      // The ip line appears only when ipAddress is non-empty.
      if (AppState.ipAddress.length() > 0)
      {
        infoBuffer.append("<br/><br/>ip: ");
        infoBuffer.append(AppState.ipAddress);
      }
      // Adds 6 pixels above the info block, on top of the usual gap.
      pendingShift += 6;
      appendItem((byte)1, infoBuffer, 0);
      break;
    case 7:
      buffer.append("<b>Add a feed by?");
      appendItem((byte)1, buffer, 0);
      appendItem((byte)2, new com.freerange.client.StringBuffer("Browsing list"), 1);
      appendItem((byte)2, new com.freerange.client.StringBuffer("Searching for"), 2);
      appendItem((byte)2, new com.freerange.client.StringBuffer("News keyword match"), 3);
      appendItem((byte)2, new com.freerange.client.StringBuffer("Stock symbol"), 4);
      appendItem((byte)2, new com.freerange.client.StringBuffer("Weather"), 5);
      appendItem((byte)2, new com.freerange.client.StringBuffer("Job search"), 6);
      appendItem((byte)2, new com.freerange.client.StringBuffer("Entering a url"), 7);
      appendItem((byte)1, new com.freerange.client.StringBuffer("<br/><c><b>Note: You can manage your feeds or import an OPML file directly via our website at http://reader.example"), 0);
      break;
    case 12:
      buffer.append("<b><c>Welcome to ReaderApp!");
      appendItem((byte)1, buffer, 0);
      (infoBuffer = new com.freerange.client.StringBuffer(24)).append("<b>Select an option to get started:");
      appendItem((byte)1, infoBuffer, 0);
      appendItem((byte)2, new com.freerange.client.StringBuffer("Create a free account<br/>(10 feeds max)"), 1);
      appendItem((byte)2, new com.freerange.client.StringBuffer("Login with an existing account"), 2);
      // This menu has two text items before its first option, so focus starts one index later.
      focusIndex = 2;
      break;
    case 1:
    case 2:
      buffer.append("<b>What would you like to update?");
      appendItem((byte)1, buffer, 0);
      // Feed-specific options come first for type 2; the all-feeds option (code 1) is shared by
      // both types.
      if (type == 2)
      {
        appendItem((byte)2, new com.freerange.client.StringBuffer("This feed"), 2);
        appendItem((byte)2, new com.freerange.client.StringBuffer("Unread full stories for feed"), 3);
        appendItem((byte)2, new com.freerange.client.StringBuffer("All full stories for feed"), 4);
      }
      appendItem((byte)2, new com.freerange.client.StringBuffer("All feeds"), 1);
      RecordIndex recordIndex;
      // The history option is offered only when it is not hidden and data is a RecordIndex with at
      // least one entry; null data skips it.
      if ((!AppState.hideFlightModeHistory) && ((recordIndex = (RecordIndex)data) != null) && (recordIndex.size > 0))
      {
        appendItem((byte)2, new com.freerange.client.StringBuffer("All \"Flight mode history\" items"), 5);
      }
      // Folding type 2 into 1 means menuType no longer tells the two apart once the menu is built.
      type = 1;
      this.menuType = type;
      break;
    case 3:
    case 4:
      // data must be a non-null Long for these types.
      long longValue = ((Long)data).longValue();
      buffer.append("<b>What do you want to delete?");
      appendItem((byte)1, buffer, 0);
      // A value of -2 switches to the item wording with codes 7 to 9; any other value gives the
      // article options. Example: type 4, argument null, value 100 yields codes 5, 6, 1, 3, while
      // type 3 with value -1 yields 1, 3, 2, 4.
      if (longValue != -2L)
      {
        if ((type == 4) && (argument == null))
        {
          appendItem((byte)2, new com.freerange.client.StringBuffer("Selected article"), 5);
          // A value of -1 hides the 'and older' choice.
          if (longValue != -1L)
            appendItem((byte)2, new com.freerange.client.StringBuffer("Selected article and older"), 6);
        }
        appendItem((byte)2, new com.freerange.client.StringBuffer("Read articles for feed"), 1);
        appendItem((byte)2, new com.freerange.client.StringBuffer("All articles for feed"), 3);
        if (type == 3)
        {
          appendItem((byte)2, new com.freerange.client.StringBuffer("Read articles for all feeds"), 2);
          appendItem((byte)2, new com.freerange.client.StringBuffer("All articles for all feeds"), 4);
        }
      }
      else
      {
        // Type 4 adds the single and older item choices before All items; type 3 shows only All
        // items (code 9).
        if (type == 4)
        {
          appendItem((byte)2, new com.freerange.client.StringBuffer("<c>Selected item"), 7);
          appendItem((byte)2, new com.freerange.client.StringBuffer("<c>Older items than selected"), 8);
        }
        appendItem((byte)2, new com.freerange.client.StringBuffer("<c>All items"), 9);
      }
      break;
    case 5:
      buffer.append("<b>Send article to?");
      appendItem((byte)1, buffer, 0);
      // Send targets use codes 1, 4, 5 and 6, with labels taken from AppState.
      appendItem((byte)2, new com.freerange.client.StringBuffer(AppState.primarySendLabel), 1);
      appendItem((byte)2, new com.freerange.client.StringBuffer(AppState.secondarySendLabel), 4);
      appendItem((byte)2, new com.freerange.client.StringBuffer(AppState.tertiarySendLabel), 5);
      appendItem((byte)2, new com.freerange.client.StringBuffer(AppState.serviceLabel), 6);
      break;
    case 6:
      // A target kind of 2 selects the image wording.
      if (target.kind == 2) buffer.append("<b>What do you want to do with this image?");
      else buffer.append("<b>What do you want to do with this link?");
      appendItem((byte)1, buffer, 0);
      // Only state 2 adds the thumbnail choices.
      if (target.state == 2)
      {
        appendItem((byte)2, new com.freerange.client.StringBuffer("View thumbnail"), 3);
        appendItem((byte)2, new com.freerange.client.StringBuffer("View all thumbnails"), 4);
      }
      // Link choices need a positive hrefLength.
      if (target.hrefLength > 0)
      {
        appendItem((byte)2, new com.freerange.client.StringBuffer("Open link"), 1);
        appendItem((byte)2, new com.freerange.client.StringBuffer("Open link in browser"), 2);
      }
      // Zoom choices need a non-empty url. They are listed 3x first, though their codes run 7, 6,
      // 5.
      if ((target.url != null) && (target.url.length() > 0))
      {
        appendItem((byte)2, new com.freerange.client.StringBuffer("View zoomed (3x)"), 7);
        appendItem((byte)2, new com.freerange.client.StringBuffer("View zoomed (2x)"), 6);
        appendItem((byte)2, new com.freerange.client.StringBuffer("View fullscreen"), 5);
      }
      break;
    case 8:
      buffer.append("<b>Select a help topic");
      appendItem((byte)1, buffer, 0);
      appendItem((byte)2, new com.freerange.client.StringBuffer("User manual"), 1);
      appendItem((byte)2, new com.freerange.client.StringBuffer("Shortcuts"), 2);
      appendItem((byte)1, new com.freerange.client.StringBuffer("<br/><c>Get help and access your account online at http://reader.example"), 0);
    }

    setFocus(focusIndex, false);
    relayout();
  }

  /**
   * Returns the focused field's itemId, which is 0 for a text item and the option's code
   * otherwise. With no focus it returns savedResult and resets it to 1, so a later unfocused call
   * returns 1.
   */
  final int takeResult()
  {
    HtmlField focused;
    if ((focused = getFocused()) != null)
    {
      return focused.itemId;
    }
    int result = savedResult;
    savedResult = 1;
    return result;
  }
}
