import javax.microedition.lcdui.Display;

/**
 * Turns vibration requests on or off depending on a user setting.
 */
public final class VibrationController
{
      public boolean vibrationEnabled = true;

      /**
       * i is the duration in milliseconds; nothing happens when vibration is disabled.
       */
      public final void vibrate2(int i) {
            if (vibrationEnabled)
                  Display.getDisplay(GameMIDlet.getInstance()).vibrate(i);
      }
}
