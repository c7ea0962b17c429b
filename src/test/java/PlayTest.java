import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * In play the player walks and faces with 2/4/6/8, picks up grenades, throws one with 0
 * (its explosion vibrates) and attacks the target with 5; the HUD shows the health bar whole.
 */
public class PlayTest extends Emulator {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
        newGame();
        until("play", () -> {
            press(FIRE);
            return state() == 2;
        });
    }

    @Test
    public void moveCollectThrowAndAttack() throws Exception {
        final int[] player = game.units[1];
        assertEquals("the whole health bar: the slot's 40 pixels less 4", 36, healthBar());
        walk(RIGHT, 15, 13);
        walk(DOWN, 15, 14);
        walk(UP, 15, 13);
        walk(LEFT, 14, 13);
        assertEquals(0, grenades());
        walk(LEFT, 13, 13);
        assertEquals("5 grenades picked up", 5, grenades());
        hold(UP, 100);
        assertEquals("2 faces up", 5, player[3] & 15);
        assertEquals(13, player[2] >> 13);
        look();
        final int target = game.targetUnit;
        assertNotEquals("the barrel 4 tiles up is in range", 0, target);
        press(48);
        until("a grenade flies", () -> grenade() != 0);
        assertEquals(4, grenades());
        until("it explodes", () -> grenade() == 0);
        frames(3);
        assertTrue("the explosion vibrates", vibrations > 0);
        final int health = health(game.units[target]);
        press(FIRE);
        frames(10);
        assertTrue("5 hits the target", health(game.units[target]) < health);
        final int most = game.unitTypes[0][0];
        final Method attack = Ally.class.getDeclaredMethod("attackUnit", int.class, int.class, int.class, boolean.class);
        attack.setAccessible(true);
        attack.invoke(game, 7, 1, health(player) - most / 2, false);
        frames(1);
        assertEquals("a hit to half health halves the bar", 18, healthBar());
    }

    // the widest row of the health bar's red to yellow in the top bar
    private static int healthBar() {
        int widest = 0;
        for (int y = 0; y < 49; y++) {
            int n = 0;
            for (int c : pixels(0, y, GameMIDlet.screenWidth, 1)) {
                n += c >> 16 == 0xFF && (c & 0xFF) == 0 ? 1 : 0;
            }
            widest = Math.max(widest, n);
        }
        return widest;
    }

    // holds the key for about a tile's walk and checks the tile reached
    private static void walk(int key, int column, int row) {
        hold(key, 600);
        assertEquals(column, game.units[1][1] >> 13);
        assertEquals(row, game.units[1][2] >> 13);
    }

    private static int health(int[] unit) {
        return unit[0] >> 8 & 0xFF;
    }

    private static int grenade() {
        for (int k = 300; k < 320; k++) {
            if (game.units[k] != null && (game.units[k][0] & 0xFF) == 43) {
                return k;
            }
        }
        return 0;
    }

    private static int grenades() throws Exception {
        final Field field = Ally.class.getDeclaredField("grenadeCount");
        field.setAccessible(true);
        return field.getInt(game);
    }

    // The game looks for what the player can see every 500 ms of wall-clock time
    // (System.currentTimeMillis in updateUnits); the harness runs frames faster, so wait once.
    private static void look() throws InterruptedException {
        Thread.sleep(510);
        frames(3);
    }
}
