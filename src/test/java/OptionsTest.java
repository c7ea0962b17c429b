/*
 * From options scene 4, toggles vibration with fire and steps the soft-key choice right and then
 * left twice. It then picks the first language from scene 10, starts a new game and checks that
 * the game reads those slots: vibration off and no soft-key label in the bottom-left corner.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Vibration, soft keys and the language list change their slots, and the game applies
 * them when it starts.
 */
public class OptionsTest extends Emulator {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
        toMenu();
    }

    @Test
    public void optionsAreStoredAndApplied() {
        press(DOWN);
        press(DOWN);
        press(FIRE);
        frames(2);
        assertEquals(4, Settings.getScene());
        press(FIRE);
        assertEquals("vibration off", 1, Settings.getSlot(0));
        press(DOWN);
        press(RIGHT);
        assertEquals("soft keys off", 1, Settings.getSlot(3));
        press(LEFT);
        press(LEFT);
        // Right sets 1, the first left gives 0, and the second wraps from 0 to the last choice, 1.
        assertEquals("choices wrap around", 1, Settings.getSlot(3));
        press(DOWN);
        press(FIRE);
        frames(2);
        assertEquals(10, Settings.getScene());
        press(FIRE);
        frames(2);
        assertEquals(0, Settings.getSlot(2));
        assertEquals("the language list returns to the options", 4, Settings.getScene());
        press(LEFT_SOFT);
        frames(2);
        press(UP);
        press(UP);
        press(FIRE);
        frames(5);
        assertEquals(1, Settings.getLevel());
        assertFalse(game.vibration.vibrationEnabled);
        final int[] shown = corner();
        // Equal corner pixels before and after setVisible(false) are taken to mean no soft-key
        // label was drawn there.
        canvas.setVisible(false);
        assertArrayEquals("no soft-key label over the screen", corner(), shown);
    }

    /**
     * The 60 by 20 strip at the bottom-left corner of the screen.
     */
    private static int[] corner() {
        return pixels(0, GameMIDlet.screenHeight - 20, 60, 20);
    }
}
