import javax.microedition.lcdui.Display;

/**
 * Turns vibration requests on or off depending on a user setting.
 */
public final class VibrationController
{
      public boolean vibrationEnabled = true;

      /**
       * duration is in milliseconds; nothing happens when vibration is disabled.
       */
      public final void vibrate(int duration) {
            if (vibrationEnabled)
                  Display.getDisplay(GameMIDlet.getInstance()).vibrate(duration);
      }
}
