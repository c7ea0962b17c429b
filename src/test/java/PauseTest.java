import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pause soft key goes to the menu with Resume shown, and Resume returns to the same
 * game, reopening the dialogue that was open.
 */
public class PauseTest extends Emulator {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
        newGame();
    }

    @Test
    public void pauseAndResume() {
        final String text = TextRenderer.pendingText;
        frames(40);
        final int shown = whiteInTheBox();
        pause();
        resume();
        assertEquals("the dialogue is open again", 5, state());
        assertTrue(TextRenderer.visible);
        assertEquals(text, TextRenderer.pendingText);
        assertTrue(shown > 0);
        assertEquals("its text is shown again", shown, whiteInTheBox());
        until("play", () -> {
            press(FIRE);
            return state() == 2;
        });
        hold(LEFT, 600);
        final int[] player = game.units[1].clone();
        pause();
        final int[] soldier = game.units[7].clone();
        frames(100);
        assertArrayEquals("the game stands still", soldier, game.units[7]);
        resume();
        assertEquals("the same game goes on", 2, state());
        assertEquals(player[1], game.units[1][1]);
        assertEquals(player[2], game.units[1][2]);
        assertFalse(TextRenderer.visible);
    }

    // the white of the dialogue's text: open keeps the box's x, y, width and height in these
    private static int whiteInTheBox() {
        return count(pixels(TextRenderer.panelX, TextRenderer.panelY, TextRenderer.panelW, TextRenderer.panelH), 0xFFFFFF);
    }

    private static void pause() {
        press(LEFT_SOFT);
        assertEquals("the menu", 0, Settings.getLevel());
        assertEquals(2, Settings.getScene());
        assertEquals("Resume is shown", 0, Settings.getCount(7));
        assertEquals(0, Settings.selectedRow);
    }

    private static void resume() {
        press(FIRE);
        frames(2);
        assertEquals(1, Settings.getLevel());
    }
}
