import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu of the scene file, with Resume and Continue hidden at a first start.
 */
public class MenuTest extends Emulator {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
        toMenu();
    }

    @Test
    public void menuMovesChoosesAndGoesBack() {
        assertEquals("the skip soft key ends the intro", 0, Settings.getLevel());
        assertEquals(2, Settings.getScene());
        press(DOWN);
        press(DOWN);
        press(FIRE);
        frames(2);
        // With Resume and Continue hidden the third row is Options.
        assertEquals(4, Settings.getScene());
        press(LEFT_SOFT);
        frames(2);
        assertEquals(2, Settings.getScene());
        assertEquals("back restores the row", 2, Settings.selectedRow);
        press(UP);
        press(UP);
        press(UP);
        assertEquals(0, Settings.selectedRow);
        press(DOWN);
        press(FIRE);
        frames(2);
        // The second row is Survival: the game starts in survival mode.
        assertEquals(1, Settings.getLevel());
        assertEquals(1, Settings.getSlot(10));
        assertEquals(0, Settings.getSlot(9));
    }
}
