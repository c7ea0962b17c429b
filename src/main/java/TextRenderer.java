import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the one text content on screen: a text box or panel (optional image and title over
 * wrapped, scrollable text) or a menu (rows set by setItem, the highlighted row being
 * Settings.selectedRow). The box that open makes is the in-game dialogue: open records its place in
 * the resume fields, and setText keeps its text in pendingText, until close.
 */
public final class TextRenderer {
    public static boolean visible;
    public static String pendingText;
    public static int panelX;
    public static int panelY;
    public static int panelW;
    public static int panelH;
    public static int panelAlpha;
    public static int panelStyle;

    private static final int NONE = 0;
    private static final int TEXT = 1;
    private static final int MENU = 2;

    private static int kind = NONE;
    // set while the content is the box made by open
    private static boolean dialogue;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int textColor;
    private static Image image;
    private static String title;
    private static String[] lines = new String[0];
    private static String[] items;
    private static Image[] icons;
    private static int[] states;
    // first line or row shown
    private static int top;

    private static Font font() {
        return Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    /**
     * Breaks text into lines no wider than width; the two characters backslash and n force a
     * break, so "\\n\\n" gives an empty line. A word wider than width is cut.
     */
    public static String[] wrap(String text, int width, Font font) {
        final Vector result = new Vector();
        int start = 0;
        while (true) {
            final int mark = text.indexOf("\\n", start);
            final String part = text.substring(start, mark < 0 ? text.length() : mark);
            int from = 0;
            do {
                int end = from;
                int next;
                // longest run of whole words that fits
                while (end < part.length()) {
                    next = part.indexOf(' ', end + 1);
                    if (next < 0) {
                        next = part.length();
                    }
                    if (font.substringWidth(part, from, next - from) > width) {
                        break;
                    }
                    end = next;
                }
                if (end == from) {
                    // the first word alone is too wide: as many characters as fit, at least one
                    end = from + 1;
                    while (end < part.length() && font.substringWidth(part, from, end + 1 - from) <= width) {
                        end++;
                    }
                }
                result.addElement(part.substring(from, Math.min(end, part.length())));
                from = end;
                while (from < part.length() && part.charAt(from) == ' ') {
                    from++;
                }
            } while (from < part.length());
            if (mark < 0) {
                break;
            }
            start = mark + 2;
        }
        final String[] array = new String[result.size()];
        result.copyInto(array);
        return array;
    }

    private static void init(int newKind, Image img, String heading, int x, int y, int w, int h, int[] colors) {
        kind = newKind;
        dialogue = false;
        image = img;
        title = heading;
        // -1 stands for the whole screen
        boxX = x;
        boxY = y;
        boxW = w < 0 ? GameMIDlet.screenWidth - x : w;
        boxH = h < 0 ? GameMIDlet.screenHeight - y : h;
        textColor = colors == null ? 0xFFFFFF : colors[0] & 0xFFFFFF;
        lines = new String[0];
        top = 0;
    }

    public static void initTextBox(int x, int y, int w, int h, int alpha, int style, int[] colors) {
        init(TEXT, null, null, x, y, w, h, colors);
    }

    /**
     * The in-game dialogue box: a text box whose arguments are kept in the resume fields, in
     * order, so that it can be opened again after a pause.
     */
    public static void open(int x, int y, int w, int h, int alpha, int style, int[] colors) {
        panelX = x;
        panelY = y;
        panelW = w;
        panelH = h;
        panelAlpha = alpha;
        panelStyle = style;
        visible = true;
        initTextBox(x, y, w, h, alpha, style, colors);
        dialogue = true;
    }

    public static void initPanel(Image img, String heading, int style, int x, int y, int w, int h, int[] colors) {
        init(TEXT, img, heading, x, y, w, h, colors);
    }

    public static void initMenu(int count, Image img, String heading, int style, int x, int y, int w, int h, int[] colors) {
        init(MENU, img, heading, x, y, w, h, colors);
        items = new String[count];
        icons = new Image[count];
        states = new int[count];
    }

    /**
     * A null image keeps the row's image; a state other than 0 shows the row as not available.
     */
    public static void setItem(int row, Image img, String label, int state) {
        items[row] = label;
        if (img != null) {
            icons[row] = img;
        }
        states[row] = state;
    }

    public static void setText(String text) {
        if (dialogue) {
            pendingText = text;
        }
        lines = text == null ? new String[0] : wrap(text, boxW - 4, font());
        top = 0;
    }

    // height of the image and title above the text or rows
    private static int headerHeight() {
        int h = 0;
        if (image != null) {
            h += image.getHeight() + 2;
        }
        if (title != null) {
            h += font().getHeight() + 4;
        }
        return h;
    }

    private static int rowHeight() {
        return kind == MENU ? font().getHeight() + 4 : font().getHeight();
    }

    private static int rowsShown() {
        return Math.max(1, (boxH - headerHeight()) / rowHeight());
    }

    private static int rowCount() {
        if (kind != MENU) {
            return lines.length;
        }
        int n = 0;
        while (n < items.length && items[n] != null) {
            n++;
        }
        return n;
    }

    /**
     * Moves the text by d lines at once. In a menu the highlighted row, Settings.selectedRow, is
     * brought into view instead.
     */
    public static void scroll(int d) {
        if (kind == MENU) {
            top = Math.min(top, Settings.selectedRow);
            top = Math.max(top, Settings.selectedRow - rowsShown() + 1);
        } else {
            top = Math.max(0, Math.min(top + d, lines.length - rowsShown()));
        }
    }

    public static boolean isAtEnd() {
        return top + rowsShown() >= lines.length;
    }

    /**
     * Ends the current content before the next one; the resume fields stay.
     */
    public static void clear() {
        kind = NONE;
        dialogue = false;
    }

    /**
     * Ends the in-game dialogue, so that a resume does not open it again.
     */
    public static void close() {
        visible = false;
        clear();
    }

    // white text with a one pixel black outline, readable on any backdrop
    private static void drawOutlined(Graphics g, String s, int x, int y, int anchor, int color) {
        g.setColor(0);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public static void paint(Graphics g) {
        if (kind == NONE) {
            return;
        }
        final Font font = font();
        final int centre = boxX + boxW / 2;
        int y = boxY;
        g.setClip(boxX, boxY, boxW, boxH);
        if (image != null) {
            g.drawImage(image, centre, y, Graphics.TOP | Graphics.HCENTER);
            y += image.getHeight() + 2;
        }
        if (title != null) {
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            drawOutlined(g, title, centre, y + 2, Graphics.TOP | Graphics.HCENTER, 0xFFFF80);
            y += font.getHeight() + 4;
        }
        g.setFont(font);
        final int end = Math.min(rowCount(), top + rowsShown());
        for (int i = top; i < end; i++) {
            if (kind == MENU) {
                if (i == Settings.selectedRow) {
                    g.setColor(0x803020);
                    g.fillRect(boxX + 4, y, boxW - 8, rowHeight());
                }
                if (icons[i] != null) {
                    g.drawImage(icons[i], boxX + 6, y + rowHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                }
                drawOutlined(g, items[i], centre, y + 2, Graphics.TOP | Graphics.HCENTER, states[i] == 0 ? textColor : 0x808080);
            } else {
                drawOutlined(g, lines[i], boxX + 2, y, Graphics.TOP | Graphics.LEFT, textColor);
            }
            y += rowHeight();
        }
    }
}
