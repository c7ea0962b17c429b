import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The one canvas, full screen. Listeners draw into an off-screen buffer that keeps its content
 * from frame to frame; paint shows it with the soft-key labels on top. Keys and commands go to
 * the active listener under this object's lock, which the frame loop also holds.
 */
public final class ScreenManager extends Canvas implements CommandListener {
    ScreenListener listener;
    private final Image buffer;
    // Label of the left (side 1) and right (side -1) soft key.
    private final String[] labels = new String[2];
    private boolean labelsVisible = true;

    public ScreenManager() {
        setFullScreenMode(true);
        buffer = Image.createImage(getWidth(), getHeight());
        setCommandListener(this);
    }

    final Graphics getBuffer() {
        return buffer.getGraphics();
    }

    public final void addCommand(Command command, Image image) {
        addCommand(command);
    }

    /**
     * id is a resource id whose low 16 bits are the text id of the label.
     */
    public final void setSoftKey(int id, int side) {
        labels[side == 1 ? 0 : 1] = ResourceLoader.getText(id & 0xFFFF);
    }

    public final void clearSoftKeys() {
        labels[0] = null;
        labels[1] = null;
    }

    public final void setVisible(boolean visible) {
        labelsVisible = visible;
    }

    protected final void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (labelsVisible) {
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            g.setFont(font);
            for (int i = 0; i < 2; i++) {
                if (labels[i] != null) {
                    int w = font.stringWidth(labels[i]) + 4;
                    int x = i == 0 ? 0 : getWidth() - w;
                    int y = getHeight() - font.getHeight() - 2;
                    g.setColor(0);
                    g.fillRect(x, y, w, font.getHeight() + 2);
                    g.setColor(0xFFFFFF);
                    g.drawString(labels[i], x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    protected final synchronized void keyPressed(int keyCode) {
        if (listener != null) {
            listener.pointerPressed(keyCode, gameAction(keyCode));
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        if (listener != null) {
            listener.pointerReleased(keyCode, gameAction(keyCode));
        }
    }

    public final synchronized void commandAction(Command command, Displayable displayable) {
        if (listener != null) {
            listener.commandAction(command);
        }
    }

    private int gameAction(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
