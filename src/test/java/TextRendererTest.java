/*
 * Calls TextRenderer directly, without key input, to check wrapping, scrolling, which menu rows
 * are drawn, and that an open dialogue survives menu and help use. The tests share TextRenderer's
 * static state and setUp does not reset it, so each test sets up its own box or menu first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the menus, text boxes and the dialogue rest on.
 */
public class TextRendererTest extends Emulator {
    private static Font font;

    @BeforeClass
    public static void setUp() throws Exception {
        start();
        // In MIDP these values are FACE_MONOSPACE, STYLE_PLAIN and SIZE_MEDIUM.
        font = Font.getFont(32, 0, 0);
    }

    @Test
    public void wrapKeepsLinesWithinWidthAndBreaksAtTheMarker() {
        final String text = "the quick brown fox jumps over the lazy dog";
        // The line width fits exactly "the quick brown", so wrapping must split the sentence over
        // several lines.
        final int width = font.stringWidth("the quick brown");
        final String[] lines = TextRenderer.wrap(text, width, font);
        final StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
            joined.append(i == 0 ? "" : " ").append(lines[i]);
        }
        // Joining with single spaces restores the text only if every break fell on a space and no
        // word was lost.
        assertEquals(text, joined.toString());
        // The two-character \n marker (a backslash and n, not a newline) forces a break: a leading
        // marker gives an empty first line, two in a row give an empty line, and empty text gives
        // one empty line.
        assertArrayEquals(new String[] {"", "press"}, TextRenderer.wrap("\\npress", 200, font));
        assertArrayEquals(new String[] {"a", "", "b"}, TextRenderer.wrap("a\\n\\nb", 200, font));
        assertArrayEquals(new String[] {""}, TextRenderer.wrap("", 200, font));
        final String[] cut = TextRenderer.wrap("abcdefghij", font.stringWidth("abc"), font);
        // In the monospaced font the width holds exactly three characters.
        assertEquals("a word wider than the line is cut", "abc", cut[0]);
    }

    @Test
    public void textScrollsToItsEndAndBack() {
        // The box is three lines high, so five lines leave two scroll steps and the end is reached
        // after the second scroll(1).
        TextRenderer.initTextBox(0, 0, 100, font.getHeight() * 3, 255, 0, null);
        TextRenderer.setText("1\\n2\\n3\\n4\\n5");
        assertFalse(TextRenderer.isAtEnd());
        TextRenderer.scroll(1);
        assertFalse(TextRenderer.isAtEnd());
        TextRenderer.scroll(1);
        assertTrue(TextRenderer.isAtEnd());
        // A scroll past the end is not counted, so a single step back leaves the end.
        TextRenderer.scroll(1);
        TextRenderer.scroll(-1);
        assertFalse("scrolling past the end stops there", TextRenderer.isAtEnd());
        // Text that fits in the box is at its end at once.
        TextRenderer.setText("short");
        assertTrue(TextRenderer.isAtEnd());
    }

    @Test
    public void menuDrawsOnlyTheRowsSet() {
        // Four rows are allotted, but only rows 0 and 1 are given items.
        TextRenderer.initMenu(4, null, null, 0, 0, 0, -1, -1, null);
        TextRenderer.setItem(0, null, "first", 0);
        TextRenderer.setItem(1, null, "second", 1);
        Settings.selectedRow = 1;
        assertTrue(highlightDrawn());
        Settings.selectedRow = 2;
        assertFalse("a row past the last one set is not drawn", highlightDrawn());
    }

    private static boolean highlightDrawn() {
        final Image image = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        TextRenderer.paint(image.getGraphics());
        final int[] rgb = new int[GameMIDlet.screenWidth * GameMIDlet.screenHeight];
        image.getRGB(rgb, 0, GameMIDlet.screenWidth, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        for (int i = 0; i < rgb.length; i++) {
            // The test treats this colour as the highlight; any such pixel means the selected row
            // was drawn.
            if ((rgb[i] & 0xFFFFFF) == 0x803020) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void dialogueIsKeptForResumeUntilClosed() {
        // A dialogue is opened and given text, then the renderer is reused for a menu and a text
        // box. visible, pendingText and the panel geometry must keep the dialogue's values, which
        // PauseTest relies on to reopen it.
        TextRenderer.open(9, 66, 150, 80, 0, 0, new int[] {0xFFFFFF, 0, 0});
        TextRenderer.setText("hello");
        TextRenderer.clear();
        TextRenderer.initMenu(1, null, "menu", 0, 0, 0, -1, -1, null);
        TextRenderer.initTextBox(20, 20, 100, 100, 255, 0, null);
        TextRenderer.setText("help");
        assertTrue(TextRenderer.visible);
        assertEquals("hello", TextRenderer.pendingText);
        assertEquals(9, TextRenderer.panelX);
        assertEquals(66, TextRenderer.panelY);
        assertEquals(150, TextRenderer.panelW);
        assertEquals(80, TextRenderer.panelH);
        // Only close clears visible, here after a further open without colours.
        TextRenderer.open(9, 66, 150, 80, 0, 0, null);
        TextRenderer.close();
        assertFalse(TextRenderer.visible);
    }
}
