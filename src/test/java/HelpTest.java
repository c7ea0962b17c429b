/*
 * Opens menu row 3, the help text in scene 5, and pages down until the text reports its end. It
 * then checks that up leaves the end, down returns to it, and one more down goes back to menu
 * scene 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The help text scrolls with up and down and returns to the menu at its end.
 */
public class HelpTest extends Emulator {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
        toMenu();
    }

    @Test
    public void helpScrollsToItsEndAndReturns() {
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        frames(2);
        assertEquals(5, Settings.getScene());
        assertFalse(TextRenderer.isAtEnd());
        int steps = 0;
        while (!TextRenderer.isAtEnd()) {
            press(DOWN);
            steps++;
        }
        press(UP);
        assertFalse("up scrolls back", TextRenderer.isAtEnd());
        press(DOWN);
        assertTrue(TextRenderer.isAtEnd());
        assertEquals(5, Settings.getScene());
        // At the end, down leaves the help instead of scrolling.
        press(DOWN);
        frames(2);
        assertEquals(2, Settings.getScene());
        // More than one step shows the text is longer than one box.
        assertTrue(steps > 1);
    }
}
