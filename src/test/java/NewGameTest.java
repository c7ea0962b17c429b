import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * New game shows the loading screen with its bar and the level's hint, opens with the
 * transition, runs the start dialogue (down scrolls, fire advances) and then starts play.
 */
public class NewGameTest extends Emulator {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
        toMenu();
    }

    @Test
    public void loadingTransitionDialogueThenPlay() {
        press(FIRE);
        until("the loading screen", () -> state() == 1);
        frames(5);
        assertEquals("wave 1's hint", 30, game.stats[8]);
        final int w = GameMIDlet.screenWidth;
        final int h = GameMIDlet.screenHeight;
        assertTrue("the hint is drawn", count(pixels(0, 0, w, h / 2), 0x332605) > 100);
        // the inside of the progress bar
        final int x = (w - 65) / 2 + 1;
        final int y = 110 * h / 128 + 1;
        final int filled = count(pixels(x, y, 63, 1), 0xFFFFFF);
        frames(40);
        assertTrue("the bar fills", count(pixels(x, y, 63, 1), 0xFFFFFF) > filled);
        until("the transition", () -> state() == 3);
        assertTrue("it starts black", count(pixels(0, 0, w, h), 0) > w * h * 9 / 10);
        until("the start dialogue", () -> state() == 5);
        assertEquals(1, Settings.getLevel());
        assertTrue(TextRenderer.visible);
        assertEquals(ResourceLoader.getText(50), TextRenderer.pendingText);
        frames(20);
        press(FIRE);
        assertEquals("input is ignored for a second", ResourceLoader.getText(50), TextRenderer.pendingText);
        frames(20);
        // the start texts fit the 240x320 screen's box, so a text longer than the box is put in
        final String longer = "1\\n2\\n3\\n4\\n5\\n6\\n7\\n8\\n9\\n10\\n11\\n12\\n13\\n14\\n15\\n16\\n17\\n18\\n19\\n20";
        TextRenderer.setText(longer);
        assertFalse(TextRenderer.isAtEnd());
        for (int i = 0; i < 20 && !TextRenderer.isAtEnd(); i++) {
            press(DOWN);
        }
        assertTrue("down scrolls", TextRenderer.isAtEnd());
        press(DOWN);
        assertEquals("down does not advance", longer, TextRenderer.pendingText);
        press(FIRE);
        assertEquals(ResourceLoader.getText(51), TextRenderer.pendingText);
        until("the dialogue's end", () -> {
            press(FIRE);
            return !TextRenderer.visible;
        });
        frames(3);
        assertEquals("play", 2, state());
        assertEquals("no pause menu", 1, Settings.getLevel());
    }
}
