/*
 * Starts the MIDlet, skips to the main menu and checks that the left soft key there sets level 4
 * and raises the emulator's exited flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Exit command ends the MIDlet.
 */
public class ExitTest extends Emulator {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
        toMenu();
    }

    @Test
    public void exitCommandEndsTheMidlet() {
        press(LEFT_SOFT);
        frames(2);
        assertEquals(4, Settings.getLevel());
        assertTrue(exited);
    }
}
