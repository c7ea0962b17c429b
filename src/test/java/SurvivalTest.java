import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The survival run from the main menu, with its timer and spawners and nothing that can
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
        // the map holds nothing destroyable but the spawned units
        assertTrue("nothing destroyable", Arrays.stream(game.units).noneMatch(u -> u != null && (u[0] & 0xFF) >= 9 && game.unitTypes[u[0] & 0xFF][2] == 1));
        frames(400);
        assertEquals("one enemy from each", 4, Arrays.stream(game.unitIds).filter(id -> id != 0).count());
        // A spawner whose enemy is dead waits while the player stands by it, and spawns at once
        // when the player is away.
        final Field towers = Ally.class.getDeclaredField("spawnerIds");
        towers.setAccessible(true);
        final int[] spawner = game.units[((int[]) towers.get(game))[0]];
        final int interval = spawner[4] >> 16;
        final int x = spawner[1];
        final int y = spawner[2];
        spawner[1] = game.units[1][1];
        spawner[2] = game.units[1][2];
        game.units[game.unitIds[0]][0] &= ~0xFF0000;
        frames(interval / 25 + 4);
        assertEquals("the interval kept", interval, spawner[4] >> 16);
        spawner[1] = x;
        spawner[2] = y;
        frames(1);
        assertTrue("a new enemy", (game.units[game.unitIds[0]][0] & 0xFF0000) != 0);
        // A barrel blown up scores nothing.
        final Field score = Ally.class.getDeclaredField("score");
        score.setAccessible(true);
        final int barrel = game.createObject(9, 0, 16, 10);
        game.damageArea(16, 10, 100, 1);
        assertEquals("blown up", 0, game.units[barrel][0] & 0xFF0000);
        assertEquals(0, score.getInt(game));
        // As after kills worth 250: kills wait for the wall clock too.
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
