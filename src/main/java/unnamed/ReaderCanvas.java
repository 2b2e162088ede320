/*
 * Hosts the app's list widgets on one canvas. The widgets form a chain linked through parentList
 * and stacked top to bottom, with overlay widgets (style bit 0x100) pushed to the front.
 * layoutWidgets gives each enabled widget a top and a height, and paint draws the chain within the
 * clip. Key and pointer callbacks route input to the app, to the focused widget or to the widget
 * under the pointer. Alerts wait in a queue while another screen is current, and applyColorTheme
 * writes the static colour fields of ListView, HtmlField and Theme.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ReaderCanvas extends Canvas
{
  /**
   * Screen size shared statically; set by the constructor and updated by sizeChanged.
   */
  static short screenWidth;
  static short screenHeight;

  /**
   * At most one pending repeat task. While it is non-null no new repeat starts, and keyReleased
   * cancels and clears it.
   */
  PollingTask repeatTask;

  Hashtable cache = new Hashtable();

  /**
   * Time of the last '#' that opened the shortcut window. A value of 0 means the window is closed,
   * and it returns to 0 when the app takes a key.
   */
  private long lastPoundTime = 0L;

  /**
   * Head of the widget chain, linked through each widget's parentList; an overlay added later
   * becomes the head.
   */
  private ListView firstWidget;

  /**
   * Tail of the chain, where addWidget appends non-overlay widgets.
   */
  private ListView lastWidget;

  /**
   * Widget whose focused field receives key input; the key handlers read it but never set it.
   */
  ListView focusedWidget;

  /**
   * Alerts waiting for this canvas to become current, shown oldest first.
   */
  private Vector pendingAlerts = new Vector();

  App app;

  public ReaderCanvas(App app)
  {
    this.app = app;
    // The app handles this canvas's commands.
    setCommandListener(app);
    screenWidth = (short)getWidth();
    screenHeight = (short)getHeight();
  }

  public final void applyFullScreen(byte mode)
  {
    // Modes above 1 select full screen. sizeChanged is called directly so the layout follows the
    // new size at once.
    super.setFullScreenMode(mode > 1);
    sizeChanged(getWidth(), getHeight());
  }

  protected final void sizeChanged(int width, int height)
  {
    // Only a width change asks layoutWidgets to re-lay out widget contents; a height-only change
    // just moves and resizes the widgets.
    boolean changed = screenWidth != width;

    screenWidth = (short)width;
    screenHeight = (short)height;

    App app = this.app;
    boolean widthChanged = changed;
    App owner = app;

    app.canvas.layoutWidgets(widthChanged);
    ((Canvas)owner.canvas).repaint();
  }

  /**
   * When the canvas becomes visible it shows one queued alert, which returns to this canvas when
   * dismissed. The next alert then waits for the following showNotify. This method is synchronized
   * with showAlert, so the queue is not changed by both at once.
   */
  protected final synchronized void showNotify()
  {
    if (pendingAlerts.size() > 0)
    {
      Alert alert = (Alert)pendingAlerts.elementAt(0);
      pendingAlerts.removeElementAt(0);

      AppState.display.setCurrent(alert, this);
    }
  }

  public final synchronized void showAlert(Alert alert)
  {
    // The alert is shown at once when this canvas is current; otherwise it is queued for
    // showNotify.
    if ((AppState.display.getCurrent() instanceof ReaderCanvas))
    {
      AppState.display.setCurrent(alert, this);
    }
    else
    {
      pendingAlerts.addElement(alert);
    }
  }

  /**
   * Normal widgets are appended at the tail. Overlays (style 0x100) are put at the head, so
   * layout, paint and pointer handling meet them first. Every added widget is given this canvas.
   */
  public final void addWidget(ListView widget)
  {
    if ((widget.style & 0x100) == 0)
    {
      if (this.firstWidget == null)
      {
        this.lastWidget = widget;
        this.firstWidget = widget;
      }
      else
      {
        lastWidget.parentList = widget;
        lastWidget = widget;
      }
    }
    else
    {
      widget.parentList = this.firstWidget;
      this.firstWidget = widget;
    }
    widget.canvas = this;
  }

  /**
   * Positions the chain in two passes. The first totals the heights of fixed widgets; the second
   * stacks enabled widgets from the top and gives flexible widgets (style 0x1) the leftover space.
   */
  public final void layoutWidgets(boolean relayout)
  {
    int offset = 0;
    int fixedTotal = 0;
    int flexCount = 0;
    // An overlay at the head is centred and sized to its content, and the rest of the chain is
    // left untouched.
    if ((this.firstWidget != null) && ((this.firstWidget.style & 0x100) > 0))
    {
      // For example, screen height 320 and content height 100 give top 110.
      int centeredTop = (screenHeight - this.firstWidget.contentHeight) >> 1;
      this.firstWidget.top = (short)centeredTop;
      this.firstWidget.height = this.firstWidget.contentHeight;
      return;
    }
    ListView widget = this.firstWidget;
    while (true)
    {
      if (widget == null)
        break;
      if (widget.enabled)
      {
        if ((widget.style & 0x1) == 0)
        {
          fixedTotal += widget.contentHeight;
          // Style 0x400 reserves a 5-pixel gap below the widget; the second pass adds the same gap
          // to offset.
          if ((widget.style & 0x400) > 0) fixedTotal += 5;
        }
        else
        {
          flexCount++;
        }
      }
      widget = widget.parentList;
    }
    // With no flexible widget nothing is repositioned, so earlier tops and heights stay in place.
    if (flexCount == 0) return;

    int[] flexHeights = new int[flexCount];
    // One flexible widget takes all the leftover space. With more, the first gets 40% and the
    // second the rest. For example, 320 minus 40 fixed leaves 280, split into 112 and 168.
    if (flexCount == 1)
    {
      flexHeights[0] = (screenHeight - fixedTotal);
    }
    else
    {
      flexHeights[0] = ((screenHeight - fixedTotal) * 40 / 100);
      flexHeights[1] = (screenHeight - fixedTotal - flexHeights[0]);
    }
    int flexIndex = 0;
    ListView widget1 = this.firstWidget;
    while (widget1 != null)
    {
      if (widget1.enabled)
      {
        widget1.offsetX = 0;
        widget1.top = (short)offset;
        widget1.width = screenWidth;

        if ((widget1.style & 0x1) != 0)
          widget1.height = flexHeights[(flexIndex++)];
        else widget1.height = widget1.contentHeight;

        offset += widget1.height;

        if ((widget1.style & 0x400) > 0) offset += 5;
      }
      else
      {
        // Disabled widgets collapse to zero height at the top, so they take no space in the stack.
        widget1.top = 0;
        widget1.height = 0;
      }
      widget1.width = screenWidth;
      // Contents are re-laid out only when the caller asks, as sizeChanged does on a width change,
      // and only for enabled widgets that hold items.
      if ((relayout) && (widget1.enabled) && (widget1.getItemCount() > 0))
        widget1.relayout();
      widget1 = widget1.parentList;
    }
  }

  /**
   * Routes a key press in stages. The '#' shortcut and QWERTY handling decide whether the key
   * carries a character, and the app gets the first chance at character and digit keys. LEFT and
   * RIGHT then go to the focused field's handleFire, UP and DOWN may start software repeat, and
   * the remaining game actions reach the focused field or the app.
   */
  public final void keyPressed(int keyCode)
  {
    char keyChar = '\000';

    // '#' opens a shortcut: keys pressed within two seconds go to the app as characters
    if ((keyCode == 35) && (System.currentTimeMillis() - this.lastPoundTime > 1000L))
    {
      // A '#' more than a second after the last one only opens the window and is swallowed; a
      // second '#' within that second is passed on as a character.
      this.lastPoundTime = System.currentTimeMillis();
      return;
    }
    int spaceKey = 0;
    boolean savedModifier = false;
    // In QWERTY mode, letters, digits, space and '*' carry their own character. Space instead
    // becomes the down game key, with inputModifier cleared while it is handled and restored at
    // the end.
    if ((AppState.qwertyInput) && (((keyCode >= 97) && (keyCode <= 122)) || ((keyCode >= 65) && (keyCode <= 90)) || 
      (keyCode == 32) || ((keyCode >= 48) && (keyCode <= 57)) || (keyCode == 42)))
    {
      keyChar = (char)keyCode;
      if (keyCode == 32)
      {
        spaceKey = 1;
        savedModifier = AppState.inputModifier;
        AppState.inputModifier = false;
        keyCode = getKeyCode(6);
        keyChar = '\000';
      }
    }
    else if ((keyCode == 35) || ((keyCode >= 42) && (System.currentTimeMillis() - this.lastPoundTime < 2000L)))
    {
      // Reached for '#' itself, or for any code from 42 up within two seconds of the last '#'.
      keyChar = (char)keyCode;
    }

    // The app gets first chance at keys carrying a character, at '*' and at digits 1 to 9. If it
    // consumes one, the '#' window closes.
    if ((keyChar >= '#') || (keyCode == 42) || ((keyCode >= 49) && (keyCode <= 57)))
    {
      // Tells processKey whether keyChar holds a character.
      int hasChar = keyChar == 0 ? 0 : 1;
      if (this.app.processKey(keyCode, hasChar))
      {
        this.lastPoundTime = 0L;
        return;
      }
    }
    int gameAction = 0;
    if (keyCode != 0)
      gameAction = getGameAction(keyCode);
    // Fallback when the platform gives no game action: codes -11 and 8 act as LEFT, and code 10 as
    // RIGHT.
    if (gameAction == 0)
    {
      if (keyCode == -11)
        gameAction = 2;
      else if (keyCode == 10)
        gameAction = 5;
      else if (keyCode == 8) gameAction = 2;
    }
    // FIRE from any key but '5' becomes RIGHT carrying a backspace character; FIRE from the '5'
    // key stays FIRE.
    if ((gameAction == 8) && (keyCode != 53) && (keyChar != '5'))
    {
      gameAction = 5;
      keyChar = '\b';
    }
    // LEFT and RIGHT are offered to the focused field first; if it handles them, nothing else
    // runs.
    if (((gameAction == 2) || (gameAction == 5)) && (this.focusedWidget != null))
    {
      HtmlField current;
      if ((current = this.focusedWidget.getFocused()) != null)
      {
        if (current.handleFire(gameAction, keyChar)) return;
      }
    }
    switch (gameAction)
    {
    case 1:
    case 6:
      boolean hasRepeatEvents;
      // When the platform sends repeat events, an existing repeat task blocks this path. Without
      // platform repeats, a task starting after 250 ms supplies them, with kind 2 for UP and 3 for
      // DOWN.
      if ((hasRepeatEvents = hasRepeatEvents()) && (this.repeatTask != null))
        break;
      if ((!hasRepeatEvents) && (this.focusedWidget != null))
      {
        this.repeatTask = new PollingTask(gameAction == 1 ? 2 : 3, null, this.focusedWidget, null);

        AppState.timer.schedule(this.repeatTask, 250L);
      }
      // falls through to pass the key to the focused field
    default:
      HtmlField current;
      if ((this.focusedWidget != null) && (gameAction != 0) && 
        ((current = this.focusedWidget.getFocused()) != null))
      {
        current.handleKey(keyCode);
      }
      break;
    // LEFT and RIGHT not taken by the field go to the app as their game-action codes.
    case 2:
      this.app.processKey(2, 1);
      break;
    case 5:
      this.app.processKey(5, 0);
      break;
    }
    // Restores the modifier that was cleared for a space key.
    if (spaceKey != 0) AppState.inputModifier = savedModifier;
  }

  /**
   * Platform repeats start one immediate repeat task unless one is already running. UP, DOWN, LEFT
   * and RIGHT map to kinds 2, 3, 4 and 5; other actions keep kind 0.
   */
  public final void keyRepeated(int keyCode)
  {
    int gameAction;
    if (((gameAction = getGameAction(keyCode)) != 0) && (this.repeatTask == null))
    {
      int kind = 0;
      switch (gameAction)
      {
      case 1:
        kind = 2;
        break;
      case 2:
        kind = 4;
        break;
      case 5:
        kind = 5;
        break;
      case 6:
        kind = 3;
      }

      this.repeatTask = new PollingTask(kind, null, this.focusedWidget, null);
      
      AppState.timer.schedule(this.repeatTask, 0L);
    }
  }

  /**
   * Ends any repeat: the task is flagged cancelled, cancelled, then dropped so the next press can
   * start a new one.
   */
  public final void keyReleased(int keyCode)
  {
    if (this.repeatTask != null)
    {
      this.repeatTask.cancelled = true;
      this.repeatTask.cancel();
      this.repeatTask = null;
    }
    if (this.focusedWidget != null) this.focusedWidget.getFocused();
  }

  /**
   * Bounds are inclusive at both ends, so a y on the line between two widgets goes to the earlier
   * one in the chain. Only that widget gets the press, with y made relative to its top.
   */
  public final void pointerPressed(int x, int y)
  {
    ListView widget = this.firstWidget;
    while (widget != null)
    {
      if ((widget.enabled) && (y >= widget.top) && (y <= widget.top + widget.height))
      {
        widget.pointerEvent(x, y - widget.top, 0);
        return;
      }
      widget = widget.parentList;
    }
  }

  /**
   * Unlike press and drag, every matching enabled widget is told, and y is passed unchanged rather
   * than relative.
   */
  public final void pointerReleased(int x, int y)
  {
    ListView widget = this.firstWidget;
    while (widget != null)
    {
      if ((widget.enabled) && (y >= widget.top) && (y <= widget.top + widget.height))
      {
        widget.pointerReleased(x, y);
      }
      widget = widget.parentList;
    }
  }

  /**
   * Only the first widget under y gets the drag, with y relative to its top.
   */
  public final void pointerDragged(int x, int y)
  {
    ListView widget = this.firstWidget;
    while (widget != null)
    {
      if ((widget.enabled) && (y >= widget.top) && (y <= widget.top + widget.height))
      {
        widget.pointerDragged(x, y - widget.top);
        return;
      }
      widget = widget.parentList;
    }
  }

  /**
   * Paints each enabled widget that meets the clip, with the clip narrowed to that widget. It
   * stops once a widget reaches the bottom of the clip.
   */
  protected final void paint(Graphics graphics)
  {
    ListView footer = null;
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();

    // Only a clip covering the whole screen counts as a full repaint.
    boolean fullClip = (clipWidth == screenWidth) && (clipHeight == screenHeight);

    int clipTop = clipY;

    int clipBottom = clipY + clipHeight;
    try
    {
      ListView widget = this.firstWidget;
      while (widget != null)
      {
        // on a full repaint the overlay widget is painted last, on top of the others
        if (((widget.style & 0x100) > 0) && (fullClip))
        {
          footer = widget;
          widget = widget.parentList;
          continue;
        }
        if (widget.enabled)
        {
          short top = widget.top;
          int itemBottom;
          if (((itemBottom = widget.top + widget.height) > clipTop) && (clipBottom > top))
          {
            // Example: a clip from y 100 to 200 and a widget at top 150 with height 30 give
            // drawTop 150 and drawHeight 100, which is cut to 30 by the widget's bottom at 180.
            int drawTop = top > clipTop ? (int)top : clipTop;
            int drawHeight = clipHeight;
            if (drawTop + clipHeight > itemBottom) drawHeight = itemBottom - drawTop;
            // When the whole widget fits, the clip grows by 2 pixels for style 0x200 or 5 for
            // 0x400, so drawing just below the widget is kept.
            if (drawHeight == widget.height)
            {
              if ((widget.style & 0x200) > 0) drawHeight += 2;
              else if ((widget.style & 0x400) > 0) drawHeight += 5;
            }
            graphics.setClip(clipX, drawTop, clipWidth, drawHeight);

            widget.paint(graphics);

            // Later widgets lie lower, so once this one reaches the clip bottom none remain to
            // paint.
            if (itemBottom >= clipBottom) break;
          }
        }
        // On a partial repaint the walk ends at an overlay. Overlays lead the chain, so only the
        // overlay is painted then.
        if ((widget.style & 0x100) > 0) break;
        widget = widget.parentList;
      }
      if (footer != null)
      {
        // The deferred overlay gets its own clip, 2 pixels taller than the widget.
        graphics.setClip(clipX, footer.top, clipWidth, footer.height + 2);

        footer.paint(graphics);
      }
      return;
    }
    catch (Exception gx)
    {
      // a failed paint is skipped
    }
  }

  /**
   * Copies one of five fixed palettes, chosen by AppState.colorTheme 0 to 4, into the static
   * colour fields; any other value changes nothing. A field that a branch does not set keeps its
   * earlier value, as theme 0 does with HtmlField.focusColor.
   */
  public static void applyColorTheme()
  {
    if (AppState.colorTheme == 0)
    {
      HtmlField.textColor = 0;
      Theme.primaryColor = 13684944;

      Theme.secondaryColor = 16777215;
      ListView.idleA = 0;

      ListView.idleB = 16777215;
      ListView.focusBackground = 16382457;
      ListView.background = 1256636;

      ListView.highlight = 12632256;
      ListView.thumbColor = 9474192;
      ListView.lineColor = 0;
      HtmlField.textColor = 0;
      HtmlField.shadeColor = 9474192;
      HtmlField.borderColor = 0;
      HtmlField.highlightColor = 0;
      HtmlField.backgroundColor = 16311847;
      HtmlField.whiteColor = 0;
      HtmlField.shadowColor = 15395562;
    }
    else if ( AppState.colorTheme == 1)
    {
      Theme.primaryColor = 4210752;
      Theme.secondaryColor = 16777215;
      ListView.idleA = 16777215;
      ListView.idleB = 16777215;
      ListView.focusBackground = 0;
      ListView.background = 5263440;
      ListView.highlight = 7368816;
      ListView.thumbColor = 11579568;
      ListView.lineColor = 16777215;
      HtmlField.textColor = 0;
      HtmlField.shadeColor = 5263440;
      HtmlField.focusColor = 6579455;
      HtmlField.backgroundColor = 13684944;
      HtmlField.borderColor = 16777215;
      HtmlField.highlightColor = 16777215;
      HtmlField.whiteColor = 16777215;
      HtmlField.shadowColor = 5263440;
    }
    else if (  AppState.colorTheme == 2)
    {
      Theme.primaryColor = 5273841;
      Theme.secondaryColor = 6578168;
      ListView.idleA = 16777215;
      ListView.idleB = 16777215;
      ListView.focusBackground = 5143546;
      ListView.background = 3099801;
      ListView.highlight = 2891236;
      ListView.thumbColor = 11513775;
      ListView.lineColor = 16777215;
      HtmlField.textColor = 0;
      HtmlField.shadeColor = 9474192;
      HtmlField.focusColor = 13684944;
      HtmlField.backgroundColor = 16777215;
      HtmlField.borderColor = 16777215;
      HtmlField.highlightColor = 13031672;
      HtmlField.whiteColor = 16777215;
      HtmlField.shadowColor = 3099801;
    }
    else if ( AppState.colorTheme == 3)
    {
      Theme.primaryColor = 16377950;
      Theme.secondaryColor = 10326585;
      ListView.idleA = 16777215;
      ListView.idleB = 16777215;
      ListView.focusBackground = 15628801;
      ListView.background = 10573824;
      ListView.highlight = 16777215;
      ListView.thumbColor = 13684944;
      ListView.lineColor = 0;
      HtmlField.textColor = 16777215;
      HtmlField.shadeColor = 11513775;
      HtmlField.focusColor = 13684944;
      HtmlField.backgroundColor = 8021560;
      HtmlField.borderColor = 7761194;
      HtmlField.highlightColor = 16777215;
      HtmlField.whiteColor = 16777215;
      HtmlField.shadowColor = 11432771;
    }
    else if (  AppState.colorTheme == 4)
    {
      Theme.primaryColor = 7010159;
      Theme.secondaryColor = 1943848;
      ListView.idleA = 16777215;
      ListView.idleB = 16777215;
      ListView.focusBackground = 1943848;
      ListView.background = 4049224;
      ListView.highlight = 16777215;
      ListView.thumbColor = 12632256;
      HtmlField.shadeColor = 12632256;
      ListView.lineColor = 0;
      HtmlField.textColor = 0;
      HtmlField.shadeColor = 8421504;
      HtmlField.focusColor = 13684944;
      HtmlField.backgroundColor = 7010159;
      HtmlField.borderColor = 3102253;
      HtmlField.highlightColor = 3102253;
      HtmlField.whiteColor = 0;
      HtmlField.shadowColor = 2278703;
    }
  }
}
