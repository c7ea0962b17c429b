import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 1: loading bar, the title for at least 2 s, the intro stages, then the main menu.
 */
public class IntroTest extends Emulator {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
    }

    @Test
    public void introRunsFromTitleToMenu() {
        final int cx = GameMIDlet.screenWidth / 2;
        final int cy = GameMIDlet.screenHeight / 2;
        frames(1);
        int start = clock;
        while (pixel(cx, cy) != 0x283C78) {
            frames(1);
            assertTrue("title shown", clock - start < 5000);
        }
        start = clock;
        while (pixel(cx, cy) == 0x283C78) {
            frames(1);
        }
        System.out.println("title for " + (clock - start));
        assertTrue("title for at least 2 s", clock - start >= 2000);
        start = clock;
        while (Settings.getLevel() != 0) {
            frames(1);
            assertTrue("menu reached", clock - start < 60000);
        }
        System.out.println("intro for " + (clock - start));
        assertEquals(2, Settings.getMode());
    }
}
