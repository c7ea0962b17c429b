/*
 * Reaches the first wave's goal and checks the objective and win counters, the saved wave in store
 * s, and the wave-complete text. It also checks that the prompt and fire both wait about 2 s, and
 * that fire then loads wave 2's map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The objective reached, "wave complete" and the prompt, the wave saved, fire goes on to
 * the next wave.
 */
public class WinTest extends Endings {
    @Test
    public void reachingTheGoalWinsSavesAndGoesOn() throws Exception {
        play();
        toGoal();
        assertEquals("the objective counted", 1, game.stats[5]);
        assertEquals("waves won", 1, game.stats[7]);
        assertEquals("the saved wave", 1, record("s")[0]);
        // After 60 frames the heading shows but the prompt does not yet; 30 more frames pass the
        // delay.
        frames(60);
        assertTrue(shows(ResourceLoader.getText(137), Font.STYLE_BOLD, Font.SIZE_LARGE, 0xFFFFFF));
        assertFalse("the prompt waits 2 s", shows(ResourceLoader.getText(148), Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0xFFFFFF));
        press(FIRE);
        // Fire before the prompt is ignored, so the state stays 9.
        assertEquals("fire waits for the prompt", 9, state());
        frames(30);
        assertTrue(shows(ResourceLoader.getText(148), Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0xFFFFFF));
        press(FIRE);
        until("the next wave loads", () -> state() == 1);
        until("its dialogue", () -> state() == 5);
        assertEquals("wave 2's map, with two objectives", 2, game.stats[0]);
    }
}
