import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import static org.junit.Assert.fail;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Starts the MIDlet Ally in MicroEmulator without a window, as the host starts it, then stops its
 * frame loop and runs the frames itself, 25 ms each, so that a test is repeatable. Keys go to the
 * canvas as the host sends them. The host is wrapped to answer the more-games URL property and to
 * record platform requests, the exit and vibration. Each test class runs in a JVM of its own.
 */
public abstract class Emulator {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = 50;
    static final int LEFT = 52;
    static final int FIRE = 53;
    static final int RIGHT = 54;
    static final int DOWN = 56;

    static Ally game;
    static ScreenManager canvas;
    static int clock;
    static String moreGamesUrl;
    static String request;
    static boolean exited;
    static int vibrations;

    /**
     * Starts the MIDlet on MicroEmulator's 240x320 device, as the README's start command does;
     * options go to MicroEmulator before the MIDlet's name. A second call starts the program
     * again in the same JVM.
     */
    static void start(String... options) throws Exception {
        System.setProperty("java.awt.headless", "true");
        final String[] args = new String[options.length + 5];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--device";
        args[options.length + 1] = "org/microemu/device/large/device.xml";
        args[options.length + 2] = "--appclassloader";
        args[options.length + 3] = "system";
        args[options.length + 4] = "Ally";
        final GameMIDlet before = GameMIDlet.getInstance();
        Headless.main(args);
        while (GameMIDlet.getInstance() == before || GameMIDlet.getInstance().screen == null) {
            Thread.sleep(10);
        }
        game = (Ally) GameMIDlet.getInstance();
        canvas = game.display;
        game.pauseApp();
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() {
                return host.getRecordStoreManager();
            }

            public Launcher getLauncher() {
                return host.getLauncher();
            }

            public String getAppProperty(String key) {
                return key.endsWith("MoreGames-URL") ? moreGamesUrl : host.getAppProperty(key);
            }

            public InputStream getResourceAsStream(String name) {
                return host.getResourceAsStream(name);
            }

            public void notifyDestroyed(MIDletContext context) {
                exited = true;
            }

            public void destroyMIDletContext(MIDletContext context) {
                host.destroyMIDletContext(context);
            }

            public int checkPermission(String permission) {
                return host.checkPermission(permission);
            }

            public boolean platformRequest(String url) {
                request = url;
                return false;
            }
        });
        final Device device = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                if (method.getName().equals("vibrate")) {
                    vibrations++;
                }
                return method.invoke(device, args);
            }
        }));
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            synchronized (canvas) {
                clock += 25;
                game.frame(25, clock, canvas.getBuffer());
            }
        }
    }

    /**
     * Holds the key down for ms of game time.
     */
    static void hold(int keyCode, int ms) {
        canvas.keyPressed(keyCode);
        frames(ms / 25);
        canvas.keyReleased(keyCode);
        frames(3);
    }

    /**
     * Runs frames until done, for at most two minutes of game time.
     */
    static void until(String what, BooleanSupplier done) {
        for (int i = 0; i < 4800; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            frames(1);
        }
        fail(what);
    }

    // the game's state: 1 loading, 2 play, 3 transition, 5 dialogue, 9 wave won, 12 survival
    // results, 13 game over, 15 epilogue
    static int state() {
        try {
            final java.lang.reflect.Field field = Ally.class.getDeclaredField("state");
            field.setAccessible(true);
            return field.getInt(game);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * From the main menu, New game, up to the level's start dialogue.
     */
    static void newGame() {
        toMenu();
        press(FIRE);
        until("the start dialogue", () -> state() == 5);
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(3);
        canvas.keyReleased(keyCode);
        frames(3);
    }

    /**
     * Runs the intro to its end, pressing the skip soft key once it is up.
     */
    static void toMenu() {
        frames(20);
        press(RIGHT_SOFT);
        frames(10);
    }

    // colours of a rectangle of what the canvas shows
    static int[] pixels(int x, int y, int w, int h) {
        final Image shot = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        canvas.paint(shot.getGraphics());
        final int[] rgb = new int[w * h];
        shot.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static int count(int[] rgb, int colour) {
        int n = 0;
        for (int c : rgb) {
            n += c == colour ? 1 : 0;
        }
        return n;
    }

    static int pixel(int x, int y) {
        return pixels(x, y, 1, 1)[0];
    }
}
