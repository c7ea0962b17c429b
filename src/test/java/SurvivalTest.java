import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * Job 12: the survival run from the main menu, with its timer and spawners and nothing that can
 * be destroyed but the spawned units; the results panel with the score and the best score, the
 * best saved in store "e"; Retry and Menu.
 */
public class SurvivalTest extends Endings {
    // the timer counts wall-clock time, in steps of 500 ms
    static void runOut() throws Exception {
        game.timer = 1;
        for (int i = 0; i < 100 && state() != 12; i++) {
            frames(1);
            Thread.sleep(20);
        }
        assertEquals("the results", 12, state());
        assertEquals(0, game.timer);
        frames(2);
    }

    static void showsResults(int score, int best) {
        assertTrue(shows(ResourceLoader.getText(29), Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xFFFF80));
        for (String line : ResourceLoader.format(145, new String[] {"" + score, "" + best}).split("\\\\n")) {
            assertTrue(line, shows(line, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0xFFFFFF));
        }
    }

    @Test
    public void survivalRunsToItsResults() throws Exception {
        toMenu();
        press(DOWN);
        press(FIRE);
        until("survival", () -> state() == 2);
        assertEquals(1, Settings.getSlot(10));
        assertEquals("the level record", 14, game.stats[7]);
        assertEquals(180000, game.timer);
        assertEquals("spawners", 4, Arrays.stream(game.units).filter(u -> u != null && (u[0] & 0xFF) == 39).count());
        // survival scores the kills of types 0-8 only: no object of another type may be destroyable
        assertTrue("nothing destroyable", Arrays.stream(game.units).noneMatch(u -> u != null && (u[0] & 0xFF) >= 9 && game.unitTypes[u[0] & 0xFF][2] == 1));
        frames(400);
        assertEquals("one enemy from each", 4, Arrays.stream(game.unitIds).filter(id -> id != 0).count());
        // As after kills worth 250: kills wait for the wall clock too.
        final Field score = Ally.class.getDeclaredField("score");
        score.setAccessible(true);
        score.setInt(game, 250);
        runOut();
        showsResults(250, 250);
        assertEquals("the best saved", 250, ByteBuffer.wrap(record("e")).getInt());
        press(RIGHT_SOFT);
        until("Retry", () -> state() == 2);
        assertEquals(180000, game.timer);
        runOut();
        showsResults(0, 250);
        press(LEFT_SOFT);
        frames(10);
        assertEquals("Menu", 0, Settings.getLevel());
    }
}
