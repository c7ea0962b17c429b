import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The loss counter fills, "game over" and the prompt, fire reloads the save and replays
 * the saved wave.
 */
public class LoseTest extends Endings {
    @Test
    public void theTrapLosesAndFireReplaysTheSavedWave() throws Exception {
        play();
        // Wave 1 won as if it were wave 2: the save holds wave 3, played on wave 1's map too, and
        // the replay after the loss must be wave 3, not wave 1.
        game.stats[7] = 1;
        toGoal();
        frames(100);
        until("wave 3", () -> {
            press(FIRE);
            return state() == 2;
        });
        walk(LEFT, "column 1", () -> game.units[1][1] >> 13 <= 1);
        walk(DOWN, "lost on the trap at (1,17)", () -> state() == 13);
        assertEquals("the loss counted", 1, game.stats[6]);
        frames(100);
        assertTrue(shows(ResourceLoader.getText(136), Font.STYLE_BOLD, Font.SIZE_LARGE, 0xFFFFFF));
        assertTrue(shows(ResourceLoader.getText(148), Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0xFFFFFF));
        press(FIRE);
        until("the wave reloads", () -> state() == 1);
        until("its dialogue", () -> state() == 5);
        assertEquals("the saved wave", 2, game.stats[7]);
        assertEquals(0, game.stats[6]);
        assertEquals("the player back at the start", 14, game.units[1][1] >> 13);
        assertEquals(13, game.units[1][2] >> 13);
    }
}
