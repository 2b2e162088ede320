/*
 * Each run maps the stored game key to a key code on the owner's canvas and passes it to the
 * field. Once the field returns false, the timer is cancelled and the repeat stops.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

final class KeyRepeatTask implements Runnable
{
  private final ListView owner;

  private final int gameKey;

  private final HtmlField field;
  private final PollingTask timer;

  KeyRepeatTask(PollingTask timer, ListView owner, int gameKey, HtmlField field)
  {
    this.timer=timer;
    this.owner = owner;
    this.gameKey = gameKey;
    this.field = field;
  }

  public final void run()
  {
    int keyCode = ((Canvas)owner.canvas).getKeyCode(gameKey);
    if (!field.handleKey(keyCode)) timer.cancel();
  }
}
