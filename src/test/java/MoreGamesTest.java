import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With the more-games URL property set, scene 13 makes a platform request with its
 * parameters, then the MIDlet exits.
 */
public class MoreGamesTest extends Emulator {
    @BeforeClass
    public static void setUp() throws Exception {
        start();
        toMenu();
    }

    @Test
    public void moreGamesRequestsTheUrlThenExits() {
        moreGamesUrl = "http://localhost/more?";
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        frames(2);
        assertEquals(13, Settings.getScene());
        press(FIRE);
        frames(2);
        assertEquals("http://localhost/more?&clk=1&lng=en", request);
        assertTrue(exited);
    }
}
