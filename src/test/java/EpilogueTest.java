/*
 * Plays the final wave through to the epilogue and checks its title, a play-time line and a
 * zero-kill line, then that fire deletes every record store and returns to the main menu with
 * Resume and Continue hidden. Setting the won-wave stat to 13 before reaching the goal makes this
 * win the last one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.stream.IntStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * After wave 14 the epilogue shows the play time and the enemy deaths; fire wipes the save
 * and returns to the main menu.
 */
public class EpilogueTest extends Endings {
    @Test
    public void theLastWaveEndsInTheEpilogue() throws Exception {
        play();
        // Played as wave 14: its win is the last.
        game.stats[7] = 13;
        toGoal();
        frames(100);
        press(FIRE);
        until("the epilogue", () -> state() == 15);
        frames(3);
        final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // Only the first wrapped line of the title is matched, wrapped at the screen width less 30
        // as the epilogue draws it.
        assertTrue(shows(TextRenderer.wrap(ResourceLoader.getText(135), GameMIDlet.screenWidth - 30, font)[0], Font.STYLE_BOLD, Font.SIZE_LARGE, 0xFFFFFF));
        // The play time comes from the clock, so any seconds value from 0 to 59 after 0 minutes is
        // accepted.
        assertTrue("the play time", IntStream.range(0, 60).anyMatch(s -> shows(ResourceLoader.getText(149) + " 0 " + ResourceLoader.getText(151) + " " + s + " " + ResourceLoader.getText(152), Font.STYLE_BOLD, Font.SIZE_LARGE, 0xFFFFFF)));
        assertTrue("no enemy killed", shows(ResourceLoader.getText(150) + " 0", Font.STYLE_BOLD, Font.SIZE_LARGE, 0xFFFFFF));
        assertEquals("saved until the fire", 0, record("s")[0]);
        press(FIRE);
        until("the main menu", () -> Settings.getLevel() == 0);
        // MIDP's listRecordStores returns null when the MIDlet owns no record stores, so store s
        // and every other store must have been deleted.
        assertNull("the save wiped", RecordStore.listRecordStores());
        assertEquals("Resume hidden", 1, Settings.getCount(7));
        assertEquals("Continue hidden", 1, Settings.getCount(9));
    }
}
