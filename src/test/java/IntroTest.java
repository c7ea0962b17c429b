/*
 * Follows the start-up sequence by sampling screen pixels after each emulated frame against the
 * emulator clock. It checks the loading bar, the title colour held at the centre for at least 2000
 * ms, the planet and logo colours seen at some frame, and finally level 0 with scene 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loading bar, the title for at least 2 s, the intro stages, then the main menu.
 */
public class IntroTest extends Emulator {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
    }

    @Test
    public void introRunsFromTitleToMenu() {
        // The placeholder colours of the title, the planet surface and the logo.
        final int cx = GameMIDlet.screenWidth / 2;
        final int cy = GameMIDlet.screenHeight / 2;
        frames(1);
        // The bar is an eighth of half the screen width high, and the point sampled is a quarter
        // across at its top edge; a 240-wide screen gives height 15 and x 60.
        final int barHeight = GameMIDlet.screenWidth / 2 / 8;
        assertEquals("loading bar", 0xFFFFFF, pixel(GameMIDlet.screenWidth / 4, (GameMIDlet.screenHeight - barHeight) / 2));
        int start = clock;
        // The title must appear within 5000 ms of emulated time or the test fails.
        while (pixel(cx, cy) != 0x283C78) {
            frames(1);
            assertTrue("title shown", clock - start < 5000);
        }
        start = clock;
        while (pixel(cx, cy) == 0x283C78) {
            frames(1);
        }
        assertTrue("title for at least 2 s", clock - start >= 2000);
        start = clock;
        boolean planet = false;
        boolean logo = false;
        while (Settings.getLevel() != 0) {
            frames(1);
            // The flags are latched with |= because each stage shows for only some frames before
            // the menu.
            planet |= pixel(0, cy) == 0x465A32;
            logo |= pixel(cx, cy) == 0xC8A028;
            assertTrue("menu reached", clock - start < 60000);
        }
        assertTrue("the planet stage", planet);
        assertTrue("the logo stage", logo);
        assertEquals(2, Settings.getScene());
    }
}
