import java.util.Vector;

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
 * the active listener under this object's lock, which the frame loop also holds. A full-screen
 * canvas gets its soft keys as key codes, so the left one (-6) invokes a BACK, EXIT, CANCEL or
 * STOP command and the right one (-7) an OK, SCREEN, ITEM or HELP command, as the host's soft
 * keys do outside full-screen mode.
 */
public final class ScreenManager extends Canvas implements CommandListener {
    ScreenListener listener;
    private final Image buffer;
    private final Vector commands = new Vector();
    // Label of the left and right soft key.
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
        if (!commands.contains(command)) {
            commands.addElement(command);
        }
        addCommand(command);
    }

    public final void removeCommand(Command command) {
        commands.removeElement(command);
        super.removeCommand(command);
    }

    // the command of the soft key: of those on its side, the one of highest priority, the newest of
    // equal ones, as a command added later takes the key; null for other keys
    private Command softKeyCommand(int keyCode) {
        Command found = null;
        for (int i = 0; i < commands.size(); i++) {
            final Command command = (Command) commands.elementAt(i);
            final int type = command.getCommandType();
            final boolean left = type == Command.BACK || type == Command.EXIT || type == Command.CANCEL || type == Command.STOP;
            if ((keyCode == -6 && left || keyCode == -7 && !left) && (found == null || command.getPriority() <= found.getPriority())) {
                found = command;
            }
        }
        return found;
    }

    /**
     * id is a resource id whose low 16 bits are the text id of the label. Side 1 is the right
     * soft key, where OK commands are, and -1 the left one, where BACK commands are.
     */
    public final void setSoftKey(int id, int side) {
        labels[side == 1 ? 1 : 0] = ResourceLoader.getText(id & 0xFFFF);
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
        final Command command = softKeyCommand(keyCode);
        if (listener == null) {
            return;
        }
        if (command != null) {
            listener.commandAction(command);
        } else {
            listener.keyPressed(keyCode, gameAction(keyCode));
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        if (listener != null) {
            listener.keyReleased(keyCode, gameAction(keyCode));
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
