import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.FontManagerImpl;

/**
 * Moves and reads shared by the tests of how a wave or a run ends: winning, losing, the epilogue
 * and survival.
 */
public abstract class Endings extends Emulator {
    /**
     * Starts the game, with text drawn without anti-aliasing, so that shows can match its pixels.
     */
    @BeforeClass
    public static void startCrisp() throws Exception {
        start();
        ((FontManagerImpl) DeviceFactory.getDevice().getFontManager()).setAntialiasing(false);
    }

    /**
     * New game, through the start dialogue, to play.
     */
    static void play() {
        newGame();
        until("play", () -> {
            press(FIRE);
            return state() == 2;
        });
    }

    static void walk(int key, String what, BooleanSupplier done) {
        canvas.keyPressed(key);
        until(what, done);
        canvas.keyReleased(key);
    }

    /**
     * In wave 1's map, to the green goal zone at column 17, rows 1-2.
     */
    static void toGoal() {
        walk(UP, "row 1", () -> game.units[1][2] >> 13 <= 1);
        walk(RIGHT, "wave won", () -> state() == 9);
    }

    static byte[] record(String store) throws Exception {
        final RecordStore open = RecordStore.openRecordStore(store, false);
        try {
            return open.getRecord(1);
        } finally {
            open.closeRecordStore();
        }
    }

    /**
     * Whether the canvas shows text in the game's font of that style and size and in colour: some
     * box of the canvas has the colour wherever the text drawn alone has it, and in few (under a
     * tenth) of its other pixels.
     */
    static boolean shows(String text, int style, int size, int colour) {
        final Font font = Font.getFont(Font.FACE_MONOSPACE, style, size);
        final int w = font.stringWidth(text);
        final int h = font.getHeight();
        final Image alone = Image.createImage(w, h);
        final Graphics g = alone.getGraphics();
        g.setColor(~colour);
        g.fillRect(0, 0, w, h);
        g.setColor(colour);
        g.setFont(font);
        g.drawString(text, 0, 0, Graphics.TOP | Graphics.LEFT);
        final int[] mask = new int[w * h];
        alone.getRGB(mask, 0, w, 0, 0, w, h);
        final int sw = GameMIDlet.screenWidth;
        final int[] screen = pixels(0, 0, sw, GameMIDlet.screenHeight);
        for (int y = 0; (y + h) * sw <= screen.length; y++) {
            for (int x = 0; x + w <= sw; x++) {
                int others = 0;
                int i = 0;
                for (; i < mask.length; i++) {
                    final boolean want = (mask[i] & 0xFFFFFF) == colour;
                    final boolean got = screen[(y + i / w) * sw + x + i % w] == colour;
                    if (want && !got) {
                        break;
                    }
                    if (got && !want) {
                        others++;
                    }
                }
                if (i == mask.length && others * 10 < mask.length) {
                    return true;
                }
            }
        }
        return false;
    }
}
