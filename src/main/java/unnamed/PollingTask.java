package unnamed;

import java.util.TimerTask;

/**
 * Repeats a scroll key on a widget (kinds 2 up, 3 down, 4 left, 5 right) until cancelled, or
 * repaints the widget while its scroll thumb is dragged (kind 6, run at a fixed period).
 */
final class PollingTask extends TimerTask
{
  private static final int[] GAME_ACTIONS = { 0, 0, 1, 6, 2, 5 };

  volatile boolean cancelled;

  private final int kind;

  private final ListView widget;

  PollingTask(int kind, Object unused, ListView widget, Object unused2)
  {
    this.kind = kind;
    this.widget = widget;
  }

  public final boolean cancel()
  {
    this.cancelled = true;
    return super.cancel();
  }

  public final void run()
  {
    if (this.kind == 6)
    {
      if (!this.cancelled) this.widget.repaint();
      return;
    }
    while (!this.cancelled)
    {
      HtmlField focused = this.widget.getFocused();
      if (focused == null) break;
      AppState.display.callSerially(new KeyRepeatTask(this, this.widget, GAME_ACTIONS[this.kind], focused));
      try
      {
        Thread.sleep(100L);
      }
      catch (InterruptedException e)
      {
        break;
      }
    }
  }
}
