import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Receives lifecycle, update, paint, key and command events for a screen.
 */
public interface ScreenListener
{
  public abstract void applyPending();

  public abstract void activate();

  public abstract void update(int delta, int time);

  /**
   * force asks for a full redraw.
   */
  public abstract void paint(Graphics graphics, boolean force);

  public abstract void keyPressed(int keyCode, int gameAction);

  public abstract void keyReleased(int keyCode, int gameAction);

  public abstract void commandAction(Command command);
}
