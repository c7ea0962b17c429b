import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A wave won is saved, and after the program is started again Continue is shown and
 * loads it. The record stores are files under a fresh home folder, so they outlive the first run.
 */
public class ContinueTest extends Emulator {
    @BeforeClass
    public static void setUp() throws Exception {
        final File home = File.createTempFile("ally", "home");
        home.delete();
        home.mkdir();
        System.setProperty("user.home", home.getPath());
        start("--rms", "file");
    }

    @Test
    public void continueLoadsTheSavedWaveAfterARestart() throws Exception {
        newGame();
        until("play", () -> {
            press(FIRE);
            return state() == 2;
        });
        hold(UP, 7000);
        hold(RIGHT, 2000);
        until("wave won", () -> state() == 9);
        start("--rms", "file");
        toMenu();
        assertEquals("Continue shown", 0, Settings.getCount(9));
        press(DOWN);
        press(FIRE);
        until("wave loaded", () -> state() == 5);
        assertEquals(1, Settings.getSlot(9));
        assertEquals("the saved wave", 1, game.stats[7]);
    }
}
