import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Receives lifecycle, paint, pointer and command events for a screen.
 */
public interface ScreenListener
{
  public abstract void start();

  public abstract void stop();

  public abstract void pointerDragged(int x, int y);

  /**
   * force asks for a full redraw.
   */
  public abstract void paint(Graphics graphics, boolean force);

  public abstract void pointerPressed(int x, int y);

  public abstract void pointerReleased(int x, int y);

  public abstract void commandAction(Command command);
}
