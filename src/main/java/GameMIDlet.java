/*
 * Runs the MIDlet's lifecycle and one loop thread that, about every 25 ms, ticks and draws the
 * active listener into the canvas's off-screen buffer and then repaints. The first startApp builds
 * the canvas and helpers, then calls loadSprites, applySettings and loadImages before the story
 * scene is made. The loop ends once the loop field stops naming its thread. Each frame runs under
 * the canvas lock, which the canvas's key and command handlers also take, so input never lands
 * mid-frame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Base of the MIDlet. Owns the canvas, the menu scene and the frame loop: the intro runs through
 * updateIntro and paint(Graphics) until updateIntro returns false, then the menu (screen) or the
 * game (the subclass, a ScreenListener) is the active listener, chosen by Settings.getLevel()
 * after each frame: 0 menu, 1-3 game, 4 exit.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Set by the constructor, so getInstance returns the MIDlet built last.
     */
    private static GameMIDlet instance;

    protected ScreenManager display;
    protected ScreenManager softKeys;
    protected StoryScene screen;
    protected VibrationController vibration;
    MidiPlayer midiPlayer;
    // No sign-in service here, so there is no session and no token.
    Session session;

    private Thread loop;
    private boolean intro = true;
    private long startTime;

    public GameMIDlet() {
        instance = this;
    }

    public static GameMIDlet getInstance() {
        return instance;
    }

    protected abstract void loadSprites();

    protected abstract void applySettings();

    protected abstract void loadImages();

    protected abstract boolean updateIntro(int delta, int time);

    protected abstract void paint(Graphics g);

    protected abstract void drawTitle(Graphics g);

    protected abstract void resumeGame();

    protected abstract void pauseGame();

    protected void startApp() {
        // Only the first start builds everything; a start after pauseApp resumes the game if it is
        // the active listener.
        if (display == null) {
            display = softKeys = ComponentFactory.newScreenManager();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
            midiPlayer = ComponentFactory.newMidiPlayer();
            vibration = ComponentFactory.newVibrationController();
            display.listener = (ScreenListener) this;
            loadSprites();
            applySettings();
            loadImages();
            screen = new StoryScene(display);
            startTime = System.currentTimeMillis();
            Display.getDisplay(this).setCurrent(display);
        } else if (display.listener == this) {
            resumeGame();
        }
        // Each start makes a fresh thread; an older one exits at its next check because loop no
        // longer names it.
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp() {
        loop = null;
        synchronized (display) {
            if (!intro && display.listener == this) {
                pauseGame();
            }
        }
    }

    protected void destroyApp(boolean unconditional) {
        loop = null;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            synchronized (display) {
                frame((int) (now - last), (int) (now - startTime), display.getBuffer());
            }
            last = now;
            display.repaint();
            display.serviceRepaints();
            try {
                // Keeps a 25 ms period: a frame taking 8 ms sleeps 17 ms, while one taking 30 ms
                // still sleeps 5.
                Thread.sleep(Math.max(5, 25 - (System.currentTimeMillis() - now)));
            } catch (InterruptedException e) {}
        }
    }

    /**
     * One frame: queued actions, the level hand-over, the tick and the drawing into g.
     */
    final void frame(int delta, int time, Graphics g) {
        if (intro) {
            if (updateIntro(delta, time)) {
                paint(g);
                return;
            }
            intro = false;
            display.listener = screen;
        }
        ScreenListener active = display.listener;
        // Pending actions go to the listener active before any level switch below.
        active.applyPending();
        final int level = Settings.getLevel();
        if (level == 4) {
            loop = null;
            notifyDestroyed();
            return;
        }
        // Level 2 while the menu is active picks the game, and level 0 during the game picks the
        // menu; any other level keeps the current listener.
        if (level == 0 && active != screen) {
            active = screen;
        } else if (level >= 1 && level <= 3 && active == screen) {
            active = (ScreenListener) this;
        }
        if (active != display.listener) {
            display.listener = active;
            // Settings are reapplied and activate is called only on a switch, not every frame.
            applySettings();
            active.activate();
        }
        active.update(delta, time);
        if (active == screen) {
            drawTitle(g);
        }
        active.paint(g, false);
    }
}
