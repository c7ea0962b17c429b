/*
 * Runs the game as a MIDP MIDlet: an intro sequence, a loading state that fills a sprite table,
 * timed play in waves, scripted dialogue, win and game-over messages, a results screen in
 * difficulty 2 and an epilogue. The number in state picks what update and paint do each tick, and
 * most transitions only write nextState, which update applies through enterState before that
 * tick's logic. Every object is an int array in units with packed fields: word 0 holds the type in
 * bits 0 to 7, health in bits 8 to 15 (a lifetime for slots 300 and up) and a mode in bits 16 to
 * 23, and words 1 and 2 hold a position with 13 fraction bits per tile. updateUnits advances the
 * player, indexed units, effects, mobile objects and spawners, and it, attackUnit and the movement
 * code call runScript, whose opcodes start dialogue, open doors, count goals and end waves. Wave
 * number, deaths and play time persist in record store "s" and the best score in "e".
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Ally extends GameMIDlet implements ScreenListener {

    /**
     * Stages of updateIntro: waiting for IntroScreen to load, showing titleImage until
     * titleDeadline, then running the intro; a skip or the intro's end puts it back to the first
     * value, so a later call starts over.
     */
    private final int STATE_INTRO_LOAD_START = 0;
    private final int STATE_INTRO_LOAD_END = 1;
    private final int STATE_INTRO_MAIN = 2;

    /**
     * Wave count at which the closing wipe in state 3 clears stats[7], saves and enters the
     * epilogue state 15 instead of loading another level; activate also starts difficulty 2 at
     * this wave.
     */
    private final int MAX_WAVES = 14;

    private int introState;

    /**
     * Time, on the clock passed to updateIntro, after which the title gives way to the intro;
     * holds -1 until the intro has loaded once.
     */
    private int titleDeadline = -1;

    /**
     * Set by the skip command in commandAction and read, then cleared, by updateIntro at its next
     * stage change.
     */
    private boolean introSkipped;

    private Image titleImage;

    private Image backgroundImage;
    private Image iconImage;
    private Image dialogImage;
    private Image loreImage;
    /**
     * Asks the intro paint to draw; paint clears it after drawing the title once, and updateIntro
     * sets it again on every title-stage tick.
     */
    private boolean needRedraw;
    /**
     * Request for applyPending: 0 none, 1 or 2 passed to screen.onResult after the pause command
     * is removed; pauseGame, resetSave and the pause command queue 2.
     */
    private int pendingAction = 0;

    private Command pauseCommand;
    private Command retryCommand;

    private Command skipCommand;

    private Image helpImage;
    private boolean softKeysShown;

    /**
     * Vibration setting; applySettings derives it from settings slot 0, and vibrate passes
     * requests on only while it is true.
     */
    public boolean vibrationOn;
    /**
     * Wall-clock time of the last updateUnits call; the gap feeds play time and the 500 ms
     * accumulators, so resumeGame, activate and enterState(2) reset it to keep time away from the
     * game out of both.
     */
    private long lastTickTime;
    private GameEngine engine;
    /**
     * Image table filled during loading: slots 2 to 42 hold single images loaded by their own
     * index, and from 43 on each sprite group takes spriteCount slots from its spriteBase.
     */
    public Image[] sprites;
    /**
     * Per sprite slot: the low 4 bits are a load status (3 or more asks for the image, 1 marks it
     * loaded and tracked so the next level can drop it) and bits 4 to 11 an x offset stored with a
     * bias of 127; slot 0 also serves as the stage marker of state 1.
     */
    public int[] spriteFlags;
    /**
     * Level values read by index: 5 counts toward the target in 0 for the next wave and 6 toward 1
     * for loseGame, 2 and 3 are script ids run at level start and when the target is met, 7 is the
     * saved wave, 8 the help text id and 10 picks the third HUD slot.
     */
    public int[] stats;
    /**
     * Flat pairs copied from a dialogue script: even indices hold icon offsets from 138 and odd
     * indices text ids; progress points at the text of the current pair and moves by 2.
     */
    public int[] dialogueIds;

    /**
     * Chain set by script opcode 2, up to 20 ids with 0 ending it; scriptIndex is the entry to
     * resume and -1 when no chain is paused on a dialogue.
     */
    private int[] scriptIds;
    private int scriptIndex;
    /**
     * Per-type rows from loadUnitData: types 0 to 8 have eight columns (0 maximum health, 1 speed,
     * 2 and 3 ranges in position units, 4 cooldown in ms, 5 attack damage, 6 zero to quarter
     * knockback time, 7 one to allow a back attack) and types 9 to 44 have five, where column 2 of
     * 1 marks a mobile object and column 3 an explosion size on death.
     */
    public int[][] unitTypes;

    /**
     * Indexed by the player's level from the upper half of word 4: column 0 is the targeting
     * range, 1 the shot cooldown in ms, 2 the damage of an aimed shot, 3 the limit compared with
     * chaseCount, and 4 and 5 the knockback speed and time multiplier of the player's hits.
     */
    public int[][] upgradeTable;
    /**
     * Scripts by id; element 0 is the opcode runScript dispatches on and the rest are its
     * arguments.
     */
    public int[][] scripts;
    /**
     * Patrol rows used by mode 0x30000: 0 and 1 give an area's corner in position units, 2 and 3
     * its size, and 4, when nonzero, the next row to walk to.
     */
    public int[][] spawnData;
    /**
     * Maps an index from the level or a spawner to the slot of a type 1 to 8 unit; 0 marks an
     * empty index, and spawner j respawns into unitIds[j].
     */
    public int[] unitIds;

    /**
     * Slots of objects whose type has column 2 set, filled up to mobileCount, and slots of types
     * 39 and 40 by their index.
     */
    private int[] mobileIds;
    private int[] spawnerIds;
    public int[] tileSet;
    public int mobileCount;
    /**
     * 320 slots: 0 stays unused so 0 can mean none, 1 is the player, 2 to 299 hold units and
     * objects and 300 to 319 short-lived effects; createObject sets the word count each kind gets.
     */
    public int[][] units;

    /**
     * Current state; nextState, when nonzero, is entered at the start of the next update and then
     * reset to 0.
     */
    private int state;
    private int nextState;
    /**
     * Counter whose meaning follows the state: next sprite slot in state 1, position in
     * dialogueIds in state 5, and fade time in ms once started in state 15.
     */
    private int progress;
    /**
     * Milliseconds since a dialogue or message began; the dialogue box grows over the first 400 ms
     * and accepts scrolling after 1000.
     */
    private int elapsedTicks;
    /**
     * Text id of the speaker label, 138 plus the icon offset of the current pair; paint also picks
     * the box colour and portrait from it.
     */
    private int currentIcon;
    /**
     * Gathers tick time so game logic runs once more than 50 ms has passed rather than on every
     * update.
     */
    private int frameTicks;
    /**
     * repaintNeeded lets paint redraw the world; fullRepaint also redraws the HUD, which otherwise
     * stays as last drawn.
     */
    private boolean repaintNeeded;
    private boolean fullRepaint;
    /**
     * Set after a win so the next load first drops the tracked sprites of the previous level.
     */
    private boolean reloadSprites;
    /**
     * Score per type paid by attackUnit in difficulty 2, raised by 10 after each kill of that
     * type.
     */
    private int[] killScores;
    private int score;
    private int deaths;
    private long playTime;
    private int bestScore;
    private boolean firstFrame;
    /**
     * Milliseconds since the wipe of state 3 began.
     */
    private int transitionTimer;

    /**
     * Slot of the unit the player aims at, 0 for none, and its distance; updateUnits clears both
     * in a step that finds no candidate.
     */
    public int targetUnit;
    public int targetDist;
    /**
     * alertTimer runs down from each shot's cooldown plus 500 ms; when it reaches 0, chaseCount,
     * the sum of those cooldowns, is reset.
     */
    public int alertTimer;
    public int chaseCount;
    /**
     * Set to 1 by tryTarget for a unit in the player's fire cone and to 2 when the closest one is
     * taken from behind; attackUnit reads 2.
     */
    public int aimMode;
    /**
     * Real milliseconds summed by updateUnits; past 500, dtAccum runs the hazard and timer checks
     * and dtAccumStep the visibility pass, and each is then reset.
     */
    private int dtAccum;
    private int dtAccumStep;
    /**
     * Time since the win or game-over message began, driving its band and prompt in paint.
     */
    private int messageTimer;
    private String[] messageLines;
    private String[] messageLinesAlt;
    /**
     * Lets a type 28 pickup start the 10 s timer; set at level load and by script opcode 3 with
     * argument 2.
     */
    private boolean pausedFlag;
    /**
     * Countdown in ms shown in the HUD; what happens when it runs out depends on difficulty.
     */
    public int timer;
    /**
     * Tile and slot of the pickup that started the timer, which difficulty 0 explodes when the
     * timer ends.
     */
    public int rallyX;
    public int rallyY;
    private int rallyUnit;
    /**
     * Nonzero while state 3 opens a level from the middle, 0 while it closes one.
     */
    private int levelOpening;
    /**
     * Attacking soldiers seen in the current 500 ms visibility pass, read by soldiers deciding
     * whether to strike.
     */
    private int attackerCount;
    private int hudRepaintTimer;
    /**
     * First sprite slot and slot count of each sprite group, computed by loadSprites.
     */
    public short[] spriteBase;
    public short[] spriteCount;

    /**
     * actionPending means heldAction waits for applyAction; keyReady stays false until it has run,
     * blocking further presses.
     */
    private boolean actionPending;
    private int heldAction;
    private int releasedAction;
    private boolean keyReady;
    /**
     * keyPending asks the next tick to run processKeys after a release.
     */
    private boolean keyPending;
    private int keyHistoryCount;

    /**
     * Held actions in press order; at most 128 are recorded, while keyHistoryCount keeps counting
     * and is clamped back to 0 if it drops below.
     */
    private byte[] keyHistory;
    /**
     * 0, 1 or 2: in 2 kills score, the timer starts at 180 s and both death and expiry lead to
     * results (state 12); 1 starts it at 120 s and ends the wave on expiry; 0 keeps spawners idle
     * and explodes the rally tile on expiry.
     */
    public int difficulty;
    /**
     * Wrapped help text cached by drawMessage; null makes the next paint wrap it again.
     */
    private String[] helpLines;
    /**
     * Distance within which units can be marked visible, set from the screen size when a level
     * loads.
     */
    private int sightRange;

    /**
     * Grenades left; set to 5 at level start in timed modes or from wave 1 on, and refilled to 5
     * by a type 38 pickup.
     */
    private int grenadeCount = 0;
    private IntroScreen introScreen;

    /**
     * The help image becomes the icon of the pause command that activate adds.
     */
    public Ally() {
        helpImage = ResourceLoader.loadImage(-2147483645);
    }

    /**
     * Works out the slot layout before any image is loaded: slots 0 to 42 are single images, and
     * each group from slot 43 takes a count set by its kind in the high half of e[0]. Kinds
     * 0x10000 and 0x80000 double the frame count to hold mirrored copies, and kind 0x20000 adds 3
     * slots per 5 frames; 10 frames of kind 0x20000 take 10 + 6 = 16 slots.
     */
    protected final void loadSprites() {
        int idx = 43;
        spriteBase = new short[LevelData.spriteGroups.length];
        spriteCount = new short[LevelData.spriteGroups.length];

        for (int j = 0; j < LevelData.spriteGroups.length; j++) {
            int[] e = LevelData.spriteGroups[j];
            spriteBase[j] = (short) idx;

            int count = 0;
            // e[1] of -1 marks a group with no resource; it gets zero slots but still a base.
            if (e[1] != -1) {
                count = e[0] & 65535;
                int kind = e[0] & 0xFFFF0000;
                if (kind == 65536 || kind == 524288) {
                    count <<= 1;
                } else if (kind == 131072) {
                    count += (count / 5) * 3;
                }
            }

            spriteCount[j] = (short) count;
            idx += count;
        }

        // All tables sized by the loop's total are allocated here; stats must exist before
        // loadSettings writes stats[7].
        sprites = new Image[idx];
        keyHistory = new byte[128];
        spriteFlags = new int[idx];
        unitTypes = new int[45][];
        upgradeTable = new int[3][6];
        spawnData = new int[40][];
        tileSet = new int[10];
        stats = new int[11];
        scriptIds = new int[20];
        engine = new GameEngine(this);

        softKeysShown = true;
        vibrationOn = true;

        loadSettings();

        Settings.setCount(7, 1);
    }

    /**
     * Time away is dropped by resetting lastTickTime, and the player is put in mode 0xC0000, where
     * updateUnits only runs its cooldowns.
     */
    protected final void resumeGame() {
        repaintNeeded = true;
        firstFrame = true;
        fullRepaint = true;
        lastTickTime = System.currentTimeMillis();
        setPlayerMode(786432);
    }

    protected final void pauseGame() {
        resetInput();

        // Outside the results screen (12) and state 16 a pause also queues action 2 for
        // applyPending.
        if (state != 12 && state != 16) {
            pendingAction = 2;
        }
    }

    /**
     * Reads the save in the order saveSettings writes it: a wave byte, deaths as int and play time
     * as long; a missing or short record lands in the catch and resets all three to 0.
     */
    protected final void loadSettings() {
        DataInputStream in = Settings.openReader("s");

        Settings.setCount(9, 1);
        Settings.setSlot(7, 0);

        try {
            stats[7] = in.readByte();
            deaths = in.readInt();
            playTime = in.readLong();
            stats[8] = -1;

            // Settings slot 7 and count 9 reflect whether a save beyond wave 0 exists, set the
            // same way in saveSettings.
            if (stats[7] > 0) {
                Settings.setSlot(7, 1);
                Settings.setCount(9, 0);
            }
        } catch (Exception e) {
            stats[7] = 0;
            deaths = 0;
            playTime = 0;
        }

        in = Settings.openReader("e");

        // Best score from record store "e", 0 when it cannot be read.
        try {
            bestScore = in.readInt();
        } catch (Exception e) {
            bestScore = 0;
        }

        Settings.closeStreams();
    }

    /**
     * Errors, such as no store named "s", are ignored.
     */
    private void deleteSaveRecord() {
        try {
            RecordStore.deleteRecordStore("s");
        } catch (Exception e) {}
    }

    /**
     * Writes wave, deaths and play time in the order loadSettings reads them; write errors are
     * swallowed.
     */
    protected final void saveSettings() {
        DataOutputStream out = Settings.beginWrite("s");

        try {
            Settings.setCount(9, 1);
            Settings.setSlot(7, 0);

            if (stats[7] > 0) {
                Settings.setCount(9, 0);
                Settings.setSlot(7, 1);
            }

            out.writeByte(stats[7]);
            out.writeInt(deaths);
            out.writeLong(playTime);
        } catch (Exception e) {}

        Settings.closeStreams();
    }

    /**
     * Stores bestScore alone in record store "e"; called when a difficulty 2 run beats it.
     */
    protected final void saveScore() {
        DataOutputStream out = Settings.beginWrite("e");

        try {
            out.writeInt(bestScore);
        } catch (Exception e) {}

        Settings.closeStreams();
    }

    protected final void loadImages() {
        titleImage = ResourceLoader.loadImage(-2147483644);
        backgroundImage = ResourceLoader.loadImage(6);
        iconImage = ResourceLoader.loadImage(7);
        dialogImage = ResourceLoader.loadImage(8);
    }

    protected final void releaseImages() {
        titleImage = null;

        if (introScreen != null) {
            introScreen.release();
            introScreen = null;
        }
    }

    /**
     * Intro sequence: load the intro in stages, show the title for at least 2000 ms, then run the
     * intro. Returns false when the intro is finished or skipped, after removing its command and
     * soft keys.
     */
    protected final boolean updateIntro(int delta, int time) {
        boolean introRunning = true;

        if (skipCommand == null) {
            skipCommand = new Command(ResourceLoader.getText(155), Command.OK, 1);
            display.addCommand(skipCommand, null);
        }

        if (introScreen == null) {
            introScreen = new IntroScreen();
        }

        // Loading runs one stage per call so each tick stays short; a skip during loading ends the
        // intro at once.
        if (!introScreen.isLoaded()) {
            introScreen.loadStage();

            if (introSkipped) {
                introRunning = false;
            }
        } else if (introState == STATE_INTRO_LOAD_START) {
            // The title is held for 2000 ms from the moment loading finished.
            titleDeadline = time + 2000;
            introState = STATE_INTRO_LOAD_END;
            needRedraw = true;
        } else if (introState == STATE_INTRO_LOAD_END) {
            if (titleDeadline < time || introSkipped) {
                if (!introSkipped) {
                    introState = STATE_INTRO_MAIN;
                } else {
                    // A skip on the title resets the stage, so a later call begins the sequence
                    // again.
                    introState = STATE_INTRO_LOAD_START;
                    introRunning = false;
                }

                if (introSkipped) {
                    display.removeCommand(skipCommand);
                }

                introSkipped = false;

                // Settings slot 3 of 0 means soft keys are shown, the same test applySettings
                // uses.
                if (Settings.getSlot(3) == 0) {
                    softKeys.setSoftKey(196656, 1);
                }

                introScreen.lastTime = time;
            }

            needRedraw = true;
        } else if (introState == STATE_INTRO_MAIN) {
            if (introScreen.update(delta, time)) {
                introRunning = false;
            }

            if (introSkipped) {
                introRunning = false;
            }

            if (!introRunning) {
                introState = STATE_INTRO_LOAD_START;
                introSkipped = false;
            }
        }

        // Leaving the intro, by its end or a skip, removes the skip command and the soft keys it
        // used.
        if (!introRunning) {
            display.removeCommand(skipCommand);

            softKeys.clearSoftKeys();

            if (Settings.getSlot(3) == 0) {
                softKeys.setSoftKey(131115, 1);
            }
        }

        return introRunning;
    }

    /**
     * Paints only the intro: a loading view until IntroScreen reports loaded, then the title or
     * the intro screen as introState says.
     */
    protected final void paint(Graphics g) {
        if (introScreen == null) {
            return;
        }

        if (!introScreen.isLoaded()) {
            introScreen.drawLoading(g);
            return;
        }

        if (needRedraw) {
            if (introState == STATE_INTRO_LOAD_END) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(-1);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Anchor 3 centres the title horizontally and vertically.
                g.drawImage(titleImage, screenWidth >> 1, screenHeight >> 1, 3);
                needRedraw = false;
            } else if (introState == STATE_INTRO_MAIN) {
                introScreen.paint(g, this);
                // The intro is redrawn on every paint, while the title only once.
                needRedraw = true;
            }
        }
    }

    /**
     * Fills the screen black and draws a white panel sized to img plus a 4 px margin, centred;
     * imgR, when given, sits at the panel's inner bottom-right corner. For a 176 by 208 screen and
     * a 160 by 100 image, x is 4 and y 50, the panel spans 168 by 108 and the image starts at (8,
     * 54).
     */
    private void drawDialog(Graphics g, Image img, Image imgR) {
        int p = 0;
        int q = 0;
        int x = screenWidth - img.getWidth() - 8 >> 1;
        int y = screenHeight - img.getHeight() - 8 >> 1;

        if (imgR != null) {
            p = screenWidth - imgR.getWidth() - x - 4;
            q = screenHeight - imgR.getHeight() - y - 4;
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(16777215);
        g.fillRect(x, y, screenWidth - (x << 1), screenHeight - (y << 1));
        g.drawImage(img, x + 4, y + 4, 20);

        if (imgR != null) {
            g.drawImage(imgR, p, q, 20);
        }
    }

    /**
     * Picks the soft key: 131119 in difficulty 2 or while sprites still load, 131118 when the
     * saved wave is positive and odd, 131117 otherwise; resetInput then clears held keys.
     */
    private void showPauseSoftKey() {
        if (softKeysShown) {
            int p = 131118;

            if (difficulty == 2 || state == 1 && progress < sprites.length) {
                p = 131119;
            } else if (stats[7] <= 0 || stats[7] % 2 != 1) {
                p = 131117;
            }

            softKeys.clearSoftKeys();
            softKeys.setSoftKey(p, -1);
            resetInput();
        }
    }

    /**
     * Advances the current state by one tick, where dTime is the time since the last call; most
     * play states gather dTime in frameTicks and act once it exceeds 50 ms.
     */
    public final void update(int dTime, int t) {
        if (nextState != 0) {
            enterState(nextState);
        }

        switch (state) {
        case 1:
            // spriteFlags[0] steps -1, 0, 1: the first tick only lets paint show the loading
            // screen, the second does the blocking level load once, and from then on drawMessage
            // may show help text while advanceLoading fills sprites.
            if (spriteFlags[0] == -1) {
                spriteFlags[0] = 0;
                break;
            }

            if (spriteFlags[0] == 0) {
                dataStream = null;
                palette = null;

                try {
                    // Tracked images from slot 2 up are dropped and their status cleared;
                    // advanceLoading reloads only slots whose status is 3 or more.
                    if (reloadSprites) {
                        for (int k = 2; k < spriteFlags.length; k++) {
                            if ((spriteFlags[k] & 15) == 1) {
                                sprites[k] = null;
                                spriteFlags[k] &= -16;
                            }
                        }

                        reloadSprites = false;
                    }

                    // Unit tables are read before the level; helpLines is cleared so drawMessage
                    // wraps the new level's text.
                    loadUnitData();

                    helpLines = null;

                    engine.loadLevel(ResourceLoader.openStream(-2147483489), stats[7]);

                    // sightRange is a share of the play area above the 49 px HUD strip: for a 176
                    // by 208 screen approxDistance(176 << 12, 159 << 12) is 1046528, divided by 18
                    // gives 58140, plus 8192 gives 66332.
                    int w = screenWidth;
                    int h = screenHeight;
                    h -= 49;
                    sightRange = approxDistance(w << 12, h << 12);
                    sightRange /= 18;
                    sightRange += 8192;
                    ResourceLoader.release();
                } catch (Exception e) {}

                spriteFlags[0] = 1;
            }

            // Loading ends when progress has passed every sprite slot; the engine cache is built
            // and an opening wipe follows.
            if (progress == sprites.length) {
                showPauseSoftKey();
                ResourceLoader.release();
                engine.createCache();

                nextState = 3;
                levelOpening = 1;

                // Both branches give the player full health by OR-ing the type 0 maximum into the
                // health bits and set the visible mark in word 5's top nibble; timed modes also
                // set 5 grenades, the timer and fresh kill scores.
                if (difficulty != 0) {
                    units[1][0] |= unitTypes[0][0] << 8;
                    units[1][5] |= 268435456;
                    grenadeCount = 5;

                    if (difficulty == 2) {
                        timer = 180000;
                    } else {
                        timer = 120000;
                    }

                    score = 0;
                    killScores = new int[9];
                    killScores[2] = 100;
                    killScores[3] = 150;
                    killScores[4] = 200;
                    killScores[5] = 250;
                    unitIds = new int[50];

                    // In timed modes every placed soldier (type below 9) is removed, leaving units
                    // to the spawners, and a type 41 marker moves the player to its position,
                    // relinked in the engine.
                    for (int k = 2; k < 300; k++) {
                        if (units[k] != null) {
                            int probe = units[k][0] & 0x000000FF;

                            if (probe < 9) {
                                engine.unlinkObject(k);
                                units[k] = null;
                            } else if (probe == 41) {
                                engine.unlinkObject(1);
                                units[1][1] = units[k][1];
                                units[1][2] = units[k][2];
                                engine.linkObject(1);
                                engine.update(0);
                            }
                        }
                    }
                } else {
                    units[1][0] |= unitTypes[0][0] << 8;
                    units[1][5] |= 268435456;

                    if (stats[7] > 0) {
                        grenadeCount = 5;
                    } else {
                        grenadeCount = 0;
                    }
                }

                engine.random = new Random();
                System.gc();
            } else {
                advanceLoading();
            }

            break;

        case 2:
        case 14:
            // Time gathers until more than 50 ms has passed, and a step is capped at 200 ms so a
            // stall cannot move units far at once. The held action is applied before units move so
            // a new mode acts this step, and releases are processed after.
            frameTicks += dTime;

            if (frameTicks > 50) {
                if (actionPending) {
                    applyAction();
                }

                if (frameTicks > 200) {
                    frameTicks = 200;
                }

                updateUnits(frameTicks);
                engine.update(frameTicks);
                repaintNeeded = true;
                frameTicks = 0;

                if (keyPending) {
                    processKeys();
                }
            }

            break;

        case 3:
            frameTicks += dTime;
            transitionTimer += dTime;

            if (frameTicks > 50) {
                // After 1000 ms the wipe is complete: a closing wipe (levelOpening 0) leads to the
                // next level or, at MAX_WAVES, to the epilogue, and an opening wipe runs the start
                // script in stats[2] or begins play.
                if (transitionTimer > 1000) {
                    if (levelOpening == 0) {
                        if (stats[7] >= MAX_WAVES) {
                            stats[7] = 0;
                            saveSettings();
                            nextState = 15;
                        } else {
                            nextState = 1;
                        }
                    } else if (stats[2] != 0) {
                        runScript(stats[2]);
                    } else {
                        nextState = 2;
                    }
                }

                repaintNeeded = true;
                frameTicks = 0;
            }

            break;

        case 5:
            frameTicks += dTime;
            elapsedTicks += dTime;

            // While the dialogue box grows firstFrame stays set, so the engine advances with each
            // raw tick; afterwards only keys are handled and the world stands still.
            if (firstFrame) {
                engine.update(dTime);
                repaintNeeded = true;
                frameTicks = 0;
            } else if (frameTicks > 50) {
                if (actionPending) {
                    applyAction();
                }

                repaintNeeded = true;
                frameTicks = 0;

                if (keyPending) {
                    processKeys();
                }
            }

            break;

        case 9:
        case 13:
            frameTicks += dTime;
            elapsedTicks += dTime;
            messageTimer += dTime;

            if (frameTicks > 50) {
                if (actionPending) {
                    applyAction();
                }

                // Messages run the world at half speed, at least 1 ms per step: frameTicks of 60
                // gives a 30 ms step. Unit logic stops after 1000 ms while the engine keeps
                // animating.
                int k = frameTicks >> 1;

                if (k == 0) {
                    k = 1;
                }

                if (messageTimer < 1000) {
                    updateUnits(k);
                }

                engine.update(k);
                repaintNeeded = true;
                frameTicks = 0;

                if (keyPending) {
                    processKeys();
                }
            }

            break;

        case 12:
            if (actionPending) {
                applyAction();
            }

            // State 12 falls through to 16, so both pass the tick to the screen.
            TextRenderer.scroll(0);

            if (keyPending) {
                processKeys();
            }

        case 16:
            screen.update(dTime, t);
            TextRenderer.scroll(0);
            break;

        case 15:
            frameTicks += dTime;

            // progress stays 0 until fire sets it to 1; from then it counts ms, and past 2000 the
            // save is reset and the game leaves through pending action 2.
            if (progress > 0) {
                progress += dTime;
            }

            if (frameTicks > 50) {
                if (actionPending) {
                    applyAction();
                }

                if (progress > 2000) {
                    resetSave();
                }

                repaintNeeded = true;
                frameTicks = 0;

                if (keyPending) {
                    processKeys();
                }
            }

            break;

        default:
            break;
        }

        // hudRepaintTimer, set when health changes, forces a full HUD repaint after 300 ms.
        if (hudRepaintTimer > 0) {
            hudRepaintTimer -= dTime;

            if (hudRepaintTimer <= 0) {
                fullRepaint = true;
            }
        }
    }

    /**
     * Returns to wave 0 by clearing stats[7] and deleting record store "s", then queues pending
     * action 2.
     */
    private void resetSave() {
        Settings.setCount(7, 1);
        Settings.setCount(9, 1);
        stats[7] = 0;
        deleteSaveRecord();
        resetInput();
        pendingAction = 2;
    }

    /**
     * Passes a vibration length to the device only while vibration is on.
     */
    public final void vibrate(int i) {
        if (vibrationOn) {
            vibration.vibrate(i);
        }
    }

    /**
     * Settings slot 3 of 0 shows soft keys and slot 0 of 0 enables vibration; without a vibration
     * object vibrationOn keeps its value.
     */
    protected final void applySettings() {
        softKeysShown = false;

        if (Settings.getSlot(3) == 0) {
            softKeysShown = true;
        } else {
            softKeys.clearSoftKeys();
        }

        softKeys.setVisible(softKeysShown);

        if (vibration != null) {
            vibrationOn = false;

            if (Settings.getSlot(0) == 0) {
                vibrationOn = true;
            }

            vibration.vibrationEnabled = vibrationOn;
        }
    }

    /**
     * Called when the game screen becomes active. Settings slot 8 of 1 means resume: the text
     * panel is reopened from TextRenderer's saved fields and play continues in the current state.
     * Otherwise a new run starts: slot 10 selects difficulty 2 from wave MAX_WAVES, else
     * difficulty 0 continues the saved wave when slot 9 is 1 or starts over with a fresh save.
     * Both paths add a pause command and clear keys.
     */
    public final void activate() {
        releaseImages();

        if (softKeysShown) {
            softKeys.clearSoftKeys();
        }

        ResourceLoader.release();
        repaintNeeded = true;
        fullRepaint = true;

        if (Settings.getSlot(8) == 1) {
            Settings.setSlot(8, 0);

            if (TextRenderer.visible) {
                TextRenderer.open(TextRenderer.panelX, TextRenderer.panelY, TextRenderer.panelW, TextRenderer.panelH, TextRenderer.panelAlpha, TextRenderer.panelStyle, new int[] {16777215, 0, 0});
                TextRenderer.setText(TextRenderer.pendingText);
            }

            firstFrame = true;

            if (state != 1) {
                engine.createCache();
            }

            showPauseSoftKey();
            lastTickTime = System.currentTimeMillis();
        } else {
            if (Settings.getSlot(10) == 1) {
                difficulty = 2;
                stats[7] = MAX_WAVES;
                stats[8] = -1;
            } else {
                difficulty = 0;

                if (Settings.getSlot(9) == 1) {
                    loadSettings();
                } else {
                    stats[7] = 0;
                    deaths = 0;
                    playTime = 0;
                    saveSettings();
                }
            }

            // A new run enters state 1 directly rather than through nextState, and reloadSprites
            // drops the previous level's images.
            enterState(1);

            reloadSprites = true;
        }

        pendingAction = 0;
        // The pause command has an empty label and shows the help image loaded in the constructor.
        pauseCommand = new Command("", Command.BACK, 1);
        display.addCommand(pauseCommand, helpImage);
        clearKeys();
        setPlayerMode(786432);
        Settings.setCount(7, 0);
    }

    /**
     * Runs a queued action: the pause command is removed before the screen is told, and the queue
     * is cleared in every case.
     */
    public final void applyPending() {
        if (pendingAction == 1) {
            display.removeCommand(pauseCommand);
            screen.onResult(1);
        } else if (pendingAction == 2) {
            display.removeCommand(pauseCommand);
            screen.onResult(2);
        }

        pendingAction = 0;
    }

    /**
     * Loads the frames of one sprite group from its resource. With preserve false each frame is
     * built only into slots whose status is 3 or more and whose image is still missing; with
     * preserve true every slot is filled. track marks each filled slot with status 1.
     */
    private void loadSpriteGroup(int index, boolean preserve, boolean track) {
        int[] e = LevelData.spriteGroups[index];
        int resource = e[1];

        if (resource == -1) {
            return;
        }

        short start = spriteBase[index];
        short count = spriteCount[index];

        // The group is skipped before opening its resource when none of its slots asks for an
        // image.
        if (!preserve) {
            boolean done = true;

            for (int k = 0; k < count; k++) {
                if ((spriteFlags[start + k] & 15) >= 3) {
                    done = false;
                }
            }

            if (done) {
                return;
            }
        }

        // The palette from e[2] and e[3] and the stream stay in the dataStream and palette fields
        // until the group is done.
        palette = engine.loadPalette(e[2], e[3]);
        dataStream = ResourceLoader.openStream(resource);
        int kind = e[0] & 0xFFFF0000;
        int n = e[0] & 0x0000FFFF;
        int slot = start;

        // Frame k is read into slot start + k, and attempt 1 works out where its mirrored copy
        // goes. For kind 0x20000 with 5 frames (8 slots, segment 1), frames 1, 2 and 3 also fill
        // slots 7, 6 and 5.
        for (int k = 0; k < n; k++) {
            int dataIndex = 0;
            // set when no slot of this frame still needs an image
            boolean alreadyLoaded = true;

            if (!preserve) {
                for (int attempt = 0; attempt < 2; attempt++) {
                    int candidate = slot;

                    if (attempt == 1) {
                        int rel = slot - start;

                        // Kind 0x10000 mirrors to the opposite end: with 8 slots, frame 0 also
                        // fills slot 7. Kind 0x80000 uses LevelData.mirrorOrder from the middle. Kind
                        // 0x20000 mirrors the second to fourth eighths in reverse order within
                        // their segments.
                        if (kind == 65536) {
                            candidate = start + count - 1 - rel;
                        } else if (kind == 524288) {
                            candidate = start + (count >> 1) + LevelData.mirrorOrder[rel];
                        } else if (kind == 131072) {
                            int segment = count >> 3;

                            if (rel < (segment << 2) && rel >= segment) {
                                candidate = (start + count - 1) - (((rel - segment) / segment) * segment) - (segment - 1) + (rel % segment);
                            }
                        }
                    }

                    dataIndex = candidate;

                    // A mirror target counts only when it lies after the frame's own slot; for
                    // kinds without a mirror the candidate is the slot itself and is checked once.
                    if ((attempt == 0 || dataIndex > slot) && ((spriteFlags[dataIndex] & 15) >= 3 && sprites[dataIndex] == null)) {
                        alreadyLoaded = false;
                    }
                }
            } else {
                alreadyLoaded = false;
            }

            // decodeImage is still called when nothing is needed, so the stream advances past the
            // frame.
            byte[] png = engine.decodeImage(dataStream, palette, slot, alreadyLoaded, false);

            if (!alreadyLoaded) {
                for (int attempt = 0; attempt < 2; attempt++) {
                    int candidate = slot;

                    if (attempt == 1) {
                        int rel = slot - start;

                        if (kind == 65536) {
                            candidate = start + count - 1 - rel;
                        } else if (kind == 524288) {
                            candidate = start + (count >> 1) + LevelData.mirrorOrder[rel];
                        } else if (kind == 131072) {
                            int segment = count >> 3;

                            if (rel < (segment << 2) && rel >= segment) {
                                candidate = (start + count - 1) - (((rel - segment) / segment) * segment) - (segment - 1) + (rel % segment);
                            }
                        }
                    }

                    dataIndex = candidate;

                    // Attempt 0 creates the slot's own image first, and attempt 1 then calls
                    // mirrorImage on the same buffer for the copy, so the order of the two passes
                    // matters.
                    if (preserve || (spriteFlags[dataIndex] & 15) >= 3) {
                        if (sprites[dataIndex] == null) {
                            boolean mirrored = false;

                            // Mirror copies and kind 0x40000 frames are passed through
                            // mirrorImage before the image is built.
                            if (kind == 262144 || dataIndex > slot) {
                                mirrored = true;
                                engine.mirrorImage(png, 5);
                            }

                            sprites[dataIndex] = Image.createImage(png, 0, png.length);

                            if (mirrored) {
                                // mirrored frame: flip the stored x offset around the image width
                                spriteFlags[dataIndex] = spriteFlags[slot];
                                // Example: an offset of -4 is stored as 123; for a 20 px wide
                                // image the mirrored offset is -(-4 + 20) = -16, stored as 111.
                                int oldVal = ((spriteFlags[dataIndex] & 0xff0) >> 4) - 127;
                                int newVal = -(oldVal + sprites[dataIndex].getWidth());
                                newVal += 127;
                                spriteFlags[dataIndex] &= ~0xff0;
                                spriteFlags[dataIndex] |= newVal << 4;
                            }
                        }

                        // Status 1 marks the slot as loaded, which the next level's reload pass
                        // can drop.
                        if (track) {
                            spriteFlags[dataIndex] &= -16;
                            spriteFlags[dataIndex] |= 1;
                        }
                    }
                }
            }

            slot++;
        }

        try {
            dataStream.close();
        } catch (Exception ex) {}

        dataStream = null;
        palette = null;
    }

    /**
     * Loads one step per call. Below slot 43 a single image is loaded by its slot number when its
     * status is 3 or more. From 43 on, the group containing progress is loaded whole and progress
     * jumps to its last slot, so the increment lands on the next group's base.
     */
    private void advanceLoading() {
        if (progress >= 43) {
            for (int k = 0; k < LevelData.spriteGroups.length; k++) {
                int[] e = LevelData.spriteGroups[k];

                if (e[1] != -1 && progress >= spriteBase[k] && progress < spriteBase[k] + (e[0] & 0xFFFF)) {
                    loadSpriteGroup(k, false, true);
                    progress += spriteCount[k] - 1;
                }
            }
        } else {
            if ((spriteFlags[progress] & 15) >= 3) {
                sprites[progress] = ResourceLoader.loadImage(progress);
                spriteFlags[progress] &= -16;
                spriteFlags[progress] |= 1;
            }
        }

        progress++;
    }

    /**
     * Constant 2 used in drawMessage's text margin.
     */
    private static final int defaultMode() {
        return 2;
    }

    public final void paint(Graphics target, boolean skipBackground) {
        switch (state) {
        // Loading screen: the dialog frame, the help text once level data is in, and a 64 px bar
        // filling with progress.
        case 1: {
            target.setColor(-16777215);
            target.setClip(0, 0, screenWidth, screenHeight);
            target.fillRect(0, 0, screenWidth, screenHeight);

            drawDialog(target, backgroundImage, dialogImage);

            if (spriteFlags[0] == 1) {
                drawMessage(target, -1, true, -13425147);
            }

            // The bar sits at 110/128 of the screen height but keeps 10 px below it: a 208 px
            // screen puts it at y 178.
            int y = (110 * screenHeight) >> 7;

            if (y + 10 > screenHeight - 10) {
                y = screenHeight - 20;
            }

            target.setColor(-11848191);

            int x = (screenWidth - 65) >> 1;

            target.drawRect(x, y, 64, 9);
            target.setColor(-1392551);
            target.fillRect(x + 1, y + 1, 63, 8);

            // Example: with 200 slots and progress 100 the white fill is 31 of 63 px.
            int d = (63 * progress) / sprites.length;

            target.setColor(-1);
            target.fillRect(x + 1, y + 1, d, 8);

            return;
        }

        case 2:
            if (repaintNeeded) {
                // The HUD is redrawn only when asked and the engine cache is not dirty; otherwise
                // the request stays for a later frame.
                if (fullRepaint && !engine.cacheDirty) {
                    fullRepaint = false;
                    drawHud(target);
                }

                engine.paint(target);
                return;
            }

            break;

        case 3: {
            // At the very start of a closing wipe the frame is drawn without bars.
            if (levelOpening == 0 && transitionTimer < 4) {
                engine.paint(target);
                return;
            }

            // Black bars close in from all edges over 1000 ms (reaching the middle at half of
            // 2000). With levelOpening set they open from the middle instead.
            int fx = (transitionTimer * screenWidth) / 2000;
            int py = (transitionTimer * screenHeight) / 2000;

            if (levelOpening != 0) {
                fx = (screenWidth >> 1) - fx;
                py = (screenHeight >> 1) - py;
                engine.paint(target);
                drawHud(target);
                target.setClip(0, 0, screenWidth, screenHeight);
            }

            target.setColor(0);
            target.fillRect(0, 0, screenWidth, py);
            target.fillRect(0, 0, fx, screenHeight);
            target.fillRect(screenWidth - fx, 0, fx, screenHeight);
            target.fillRect(0, screenHeight - py, screenWidth, py);
            return;
        }

        case 5: {
            // The dialogue view is drawn only when firstFrame asks for it, so a waiting dialogue
            // does not repaint.
            if (!firstFrame) {
                return;
            }

            engine.paint(target);
            drawHud(target);
            firstFrame = false;

            // The box starts at y 61 and leaves room for both 49 px HUD strips: on a 208 px screen
            // h is 208 - 24 - 98 = 86.
            int textX = 2;
            int w = screenWidth - 4;
            int h = screenHeight - 24;
            h -= 49;
            h -= 49;

            // The box colour follows the speaker icon.
            switch (currentIcon) {
            case 139:
            case 143:
                target.setColor(-8882056);
                break;
            case 141:
                target.setColor(-6923676);
                break;
            case 142:
                target.setColor(-8878547);
                break;
            default:
                target.setColor(-7119831);
                break;
            }

            // Over the first 400 ms the box grows from 0 to h, keeping firstFrame set so later
            // frames repaint it; at 200 ms with h 86 it is 43 px tall.
            int dd = h;

            if (elapsedTicks < 400) {
                dd = (h * elapsedTicks) / 400;
                firstFrame = true;
            }

            target.setClip(2, 61, w, dd);
            target.fillRect(2, 61, w, dd);
            target.setColor(-13487546);
            target.drawRect(2, 61, w - 1, dd - 1);
            target.setColor(-328966);
            target.drawRect(3, 62, w - 3, dd - 3);
            target.drawRect(4, 63, w - 5, dd - 5);

            if (elapsedTicks >= 400) {
                TextRenderer.scroll(0);
                TextRenderer.paint(target);

                int si;

                // Icon ids 139 to 143 pick a portrait from sprite group 45; other ids draw none
                // and the label starts at x 17.
                switch (currentIcon) {
                case 139:
                    si = 4;
                    break;
                case 140:
                    si = 0;
                    break;
                case 141:
                    si = 1;
                    break;
                case 142:
                    si = 2;
                    break;
                case 143:
                    si = 3;
                    break;
                default:
                    si = -1;
                    break;
                }

                target.setClip(0, 0, screenWidth, screenHeight);

                if (si >= 0 && si < 6) {
                    int idx = spriteBase[45] + si;
                    int imgW = sprites[idx].getWidth();
                    target.drawImage(sprites[idx], 13, 55, 20);
                    textX = 12 + imgW;
                    textX += 8;
                } else {
                    textX += 15;
                }

                target.setColor(16777215);
                target.drawString(ResourceLoader.getText(currentIcon), textX, 71, 20);

                return;
            }

            break;
        }

        case 9:
        case 13:
            if (repaintNeeded) {
                engine.paint(target);

                if (fullRepaint) {
                    fullRepaint = false;
                    drawHud(target);
                }

                // The message appears after 1000 ms: a black band grows over the next 500 ms
                // around the centred text block, and the lines of messageLinesAlt join from 2000
                // ms.
                if (messageTimer > 1000) {
                    Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
                    Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    int lineH1 = boldFont.getHeight();
                    String[] lines = messageLines;
                    int total = lines.length + messageLinesAlt.length;
                    int textH = lineH1 * lines.length;
                    int textH2 = textH + plainFont.getHeight() * messageLinesAlt.length;
                    int baseX = screenWidth >> 1;
                    int baseY = screenHeight - textH2 >> 1;

                    target.setClip(0, 0, screenWidth, screenHeight);
                    target.setFont(boldFont);
                    target.setColor(0);

                    // Example: text 60 px tall at messageTimer 1250 gives a band of (70 × 250) /
                    // 500 = 35 px, centred on the text.
                    int bandH = textH2 + 10;

                    if (messageTimer < 1500) {
                        bandH = ((textH2 + 10) * (messageTimer - 1000)) / 500;
                    }

                    target.fillRect(0, baseY + (textH2 - bandH >> 1), screenWidth, bandH);
                    target.setColor(16777215);
                    target.fillRect(0, baseY + (textH2 - bandH >> 1), screenWidth, 1);
                    target.fillRect(0, baseY + (textH2 - bandH >> 1) + bandH, screenWidth, 1);

                    int li = 0;
                    int usedY = baseY;

                    while (li < total) {
                        lines = messageLines;

                        int li2 = li;

                        // Lines past messageLines come from messageLinesAlt in the plain font;
                        // before 2000 ms drawing stops there.
                        if (li >= messageLines.length) {
                            if (messageTimer < 2000) {
                                break;
                            }

                            lines = messageLinesAlt;
                            target.setFont(plainFont);
                            lineH1 = plainFont.getHeight();
                            li2 = li - messageLines.length;
                        }

                        // Four black copies offset by one pixel outline the white text; anchor 17
                        // centres each line horizontally at its top.
                        target.setColor(0);
                        target.drawString(lines[li2], baseX - 1, usedY, 17);
                        target.drawString(lines[li2], baseX, usedY - 1, 17);
                        target.drawString(lines[li2], baseX + 1, usedY, 17);
                        target.drawString(lines[li2], baseX, usedY + 1, 17);
                        target.setColor(16777215);
                        target.drawString(lines[li2], baseX, usedY, 17);
                        usedY += lineH1;
                        li++;
                    }
                }

                return;
            }

            break;

        case 12:
        case 16:
            drawTitle(target);
            target.setClip(0, 0, screenWidth, screenHeight);
            TextRenderer.paint(target);
            return;

        case 14:
            return;

        // Epilogue: the lore image in the dialog frame, with text fading from white to black as
        // progress counts to 2000 ms.
        case 15: {
            target.setClip(0, 0, screenWidth, screenHeight);
            drawDialog(target, loreImage, null);

            int tickA = progress;

            if (tickA > 2000) {
                tickA = 2000;
            }

            // Example: progress 1000 gives v = 255 - 127 = 128, a mid grey.
            int v = 255 - (255 * tickA) / 2000;
            Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);

            target.setFont(font);

            int cx = screenWidth >> 1;
            int ty = screenHeight - font.getHeight() * messageLines.length >> 1;
            int k = 0;

            while (k < messageLines.length) {
                target.setColor(0);
                target.drawString(messageLines[k], cx + 1, ty, 17);
                target.drawString(messageLines[k], cx, ty + 1, 17);
                target.setColor((v << 16) | (v << 8) | v);
                target.drawString(messageLines[k], cx, ty, 17);
                ty += font.getHeight();
                k++;
            }

            break;
        }

        default:
            break;
        }
    }

    /**
     * Draws both HUD strips: the bottom 49 px show one image, and the top 49 px show the strip
     * image laid out under three clips, a weapon icon in the right 102 px and three slots to the
     * left for health, grenades and a third value.
     */
    final void drawHud(Graphics target) {
        int iconW = sprites[spriteBase[23]].getWidth();
        int iconH = sprites[spriteBase[23]].getHeight();
        // Digit row y: 49 minus the digit height minus 12.
        int y = 49 - iconH - 4 - 8;
        Image img = sprites[spriteBase[56]];

        target.setClip(0, screenHeight - 49, screenWidth, 49);
        target.drawImage(img, 0, screenHeight - 49, 20);

        img = sprites[spriteBase[36]];

        if (img.getWidth() < screenWidth) {
            target.setClip(0, 0, screenWidth, 49);
            target.drawImage(img, screenWidth - img.getWidth() - 102, 0, 20);
        }

        target.setClip(0, 0, screenWidth - 102, 49);
        target.drawImage(img, -102, 0, 20);

        int right = screenWidth - 102;

        target.setClip(right, 0, screenWidth - 102, 49);
        target.drawImage(img, right, 0, 20);
        target.setClip(0, 0, screenWidth, 49);

        // Slot gap example: a 176 px screen with 20 px slots gives (176 - 102 - 60) / 4 = 3, plus
        // 1 is 4; slots start at 4, 30 and 54 because the health slot's 2 px bar inset carries
        // over.
        int iconSlotW = sprites[spriteBase[18] + 14].getWidth();
        int halfSlotW = iconSlotW >> 1;
        // The weapon field in bits 4 to 15 of word 4, counted from 1, picks the weapon icon in
        // group 18.
        int weaponIcon = (units[1][4] & 0x0000FFF0) >> 4;

        weaponIcon--;
        right += 4;
        target.drawImage(sprites[spriteBase[18] + weaponIcon], right, 7, 20);

        int slotGap = (screenWidth - 102 - iconSlotW * 3) / 4;

        slotGap++;

        int slotX = slotGap;
        int value = 0;
        int labelOffsetX = 0;
        // stats[10] picks the third slot: 0 shows only its icon, 2 or 4 the timer in seconds,
        // other values stats[5] and stats[0] as a pair.
        int thirdIcon = stats[10];

        if (thirdIcon == 4) {
            thirdIcon = 2;
        }

        boolean showThird = thirdIcon != 0;

        for (int k = 14; k <= 16; k++) {
            int iconX = slotX + halfSlotW - sprites[spriteBase[18] + k - 12].getWidth() / 2;
            int imgRef;

            if (k == 16) {
                imgRef = spriteBase[18] + k - 12 + thirdIcon;
            } else {
                imgRef = spriteBase[18] + k - 12;
            }

            target.drawImage(sprites[imgRef], iconX, 8, 20);

            if (k == 16 && !showThird) {
                return;
            }

            target.drawImage(sprites[spriteBase[18] + k], slotX, y, 20);

            int value2 = 0;

            if (k == 14) {
                int health = (units[1][0] & 0x0000FF00) >> 8;
                int barW = sprites[spriteBase[18] + k].getWidth() - 4;
                slotX += 2;
                // Example: a 40 px bar at 60 of 80 health fills 30 px, one column at a time, with
                // more green further right.
                int fill = barW * health / unitTypes[0][0];

                for (int px = slotX; px < slotX + fill; px++) {
                    target.setColor(255, (255 * px) / (slotX + 2 + barW), 0);
                    target.fillRect(px, y + 2, 1, iconH);
                }
            }

            if (k == 15) {
                labelOffsetX = sprites[spriteBase[18] + k].getWidth() / 2 - iconW / 2 - 1;
                value = grenadeCount;
            }

            if (k == 16) {
                labelOffsetX = sprites[spriteBase[18] + k].getWidth() / 2 - (iconW * 3) / 2 - 1;

                if (thirdIcon == 2) {
                    value = timer / 1000;
                } else {
                    value = stats[5];
                    value2 = stats[0];
                }
            }

            if (k > 14) {
                drawNumber(value, value2, slotX + labelOffsetX, y + 2, target);
            }

            slotX += iconSlotW + slotGap;
        }
    }

    /**
     * Draws a number with digit sprites from group 23, digit d at base + 1 + d. With value2 0 it
     * draws up to three digits, using the base image itself for a lone 0; otherwise it draws
     * value, the separator at base + 11 and value2, each capped at 9. Example: 205 draws 2, 0 and
     * 5.
     */
    public final void drawNumber(int value, int value2, int x, int y, Graphics target) {
        int tens = 0;
        int ones = 0;
        int hundreds = 0;
        int digitBase = spriteBase[23];

        if (value2 == 0) {
            if (value >= 100) {
                hundreds = value / 100;
                target.drawImage(sprites[hundreds + digitBase + 1], x, y, 20);
                x += sprites[digitBase].getWidth() + 1;
            }

            if (value >= 10) {
                tens = (value - hundreds * 100) / 10;
                ones = value % 10;

                if (tens > 9) {
                    tens = 9;
                    ones = 9;
                }

                target.drawImage(sprites[tens + digitBase + 1], x, y, 20);
                x += sprites[digitBase].getWidth() + 1;
            } else {
                ones = value;
            }

            if (value == 0) {
                digitBase--;
            }

            target.drawImage(sprites[ones + digitBase + 1], x, y, 20);
        } else {
            if (value > 9) {
                value = 9;
            }

            if (value2 > 9) {
                value2 = 9;
            }

            target.drawImage(sprites[value + digitBase + 1], x, y, 20);
            x += sprites[digitBase].getWidth() + 1;
            target.drawImage(sprites[digitBase + 11], x, y, 20);
            x += sprites[digitBase].getWidth() + 1;
            target.drawImage(sprites[value2 + digitBase + 1], x, y, 20);
        }
    }

    /**
     * A press is recorded only when it maps to an action, outside loading, and after the previous
     * one was applied; it goes on keyHistory and becomes heldAction.
     */
    public final void keyPressed(int keyCode, int gameAction) {
        int action = keyToAction(keyCode, gameAction);

        if (action != 12 && state != 1 && keyReady) {
            if (keyHistoryCount < 0) {
                keyHistoryCount = 0;
            }

            if (keyHistoryCount < 128) {
                keyHistory[keyHistoryCount] = (byte) action;
            }

            keyHistoryCount++;
            keyReady = false;
            heldAction = action;
            actionPending = true;
        }

        // State 16 forwards 2, 8, up and down to the screen, whatever keyReady holds.
        if (state == 16 && (keyCode == 50 || keyCode == 56 || gameAction == 1 || gameAction == 6)) {
            screen.keyPressed(keyCode, gameAction);
        }
    }

    /**
     * Every release sets keyPending for processKeys. With more than one key held, the released
     * action is removed from keyHistory and heldAction moves to a neighbouring held action,
     * re-armed through actionPending: with [up, right] held, releasing right leaves [up] and
     * heldAction up.
     */
    public final void keyReleased(int keyCode, int gameAction) {
        releasedAction = keyToAction(keyCode, gameAction);
        keyPending = true;

        if (releasedAction != 12) {
            if (state != 14 && nextState != 14) {
                if (keyHistoryCount > 1) {
                    int kept = 0;

                    // drop the released action from the held-key history and fall back to another held one
                    for (int k = 0; k < keyHistoryCount; k++) {
                        keyHistory[kept] = keyHistory[k];

                        if (releasedAction == keyHistory[kept]) {
                            if (k == keyHistoryCount - 1) {
                                heldAction = keyHistory[k - 1] & 255;
                            } else {
                                heldAction = keyHistory[kept + 1] & 255;
                            }
                        } else {
                            kept++;
                        }
                    }

                    keyReady = false;
                    actionPending = true;
                }

                keyHistoryCount--;
            } else if (releasedAction == 10) {
                clearKeys();
                return;
            }
        }
    }

    /**
     * Runs after a release once the last action was applied. With no key held the player stops:
     * modes 0x50000 and 0x20000 drop to 0x20000 at weapon level 2 and stay otherwise, and other
     * live modes except 0xF0000 become 0xC0000.
     */
    public final void processKeys() {
        if (!keyReady) {
            return;
        }

        if (keyHistoryCount <= 0) {
            clearKeys();

            int mode = units[1][0] & 0x00FF0000;

            if (mode != 0 && mode != 983040) {
                int levelBits = units[1][4] & 0xFFFF0000;

                if (mode == 327680 || mode == 131072) {
                    if (levelBits == 131072) {
                        units[1][0] &= -16711681;
                        units[1][0] |= 131072;
                    }
                } else {
                    units[1][0] &= -16711681;
                    units[1][0] |= 786432;
                }
            }
        }

        keyPending = false;
    }

    /**
     * During the results screen (12), retry restarts in difficulty 2 via activate(), and pause leaves
     * to the pause screen.
     */
    public final void commandAction(Command c) {
        if (c == skipCommand) {
            introSkipped = true;
            return;
        }

        if (state == 12) {
            if (c == retryCommand) {
                display.removeCommand(retryCommand);
                Settings.setSlot(8, 0);
                Settings.setSlot(10, 1);
                activate();
                return;
            } else if (c == pauseCommand) {
                Settings.setCount(7, 1);
                resetInput();
                pendingAction = 2;
            }
        } else if (c == pauseCommand) {
            resetInput();
            pendingAction = 2;
        }
    }

    /**
     * Outside loading the engine cache is rebuilt; soft keys and key state are cleared.
     */
    private void resetInput() {
        if (state != 1) {
            engine.createCache();
        }

        if (softKeysShown) {
            softKeys.clearSoftKeys();
        }

        clearKeys();
    }

    /**
     * Action 12 is the none value of keyToAction.
     */
    private void clearKeys() {
        keyReady = true;
        actionPending = false;
        heldAction = 12;
        keyHistoryCount = 0;
    }

    /**
     * Sets the player's mode bits to mode, but only while the player has nonzero health, so a dead
     * player stays in mode 0.
     */
    private void setPlayerMode(int mode) {
        if (units == null || (units[1][0] & 0x0000FF00) == 0) {
            return;
        }

        units[1][0] &= -16711681;
        units[1][0] |= mode;
    }

    // maps key codes, then game actions, to action slots; 12 means none
    private int keyToAction(int keyCode, int gameAction) {
        // Key codes are the ASCII digits, * and #; other keys fall back to MIDP game actions, so 2
        // and UP give 0, 4 and LEFT 6, 6 and RIGHT 2, 8 and DOWN 4, 5 and FIRE 8.
        switch (keyCode) {
        case 35:
            return 10;
        case 42:
            return 9;
        case 48:
            return 11;
        case 49:
            return 7;
        case 50:
            return 0;
        case 52:
            return 6;
        case 53:
            return 8;
        case 54:
            return 2;
        case 56:
            return 4;
        case 57:
            return 3;
        default:
            switch (gameAction) {
            case 1:
                return 0;
            case 2:
                return 6;
            case 5:
                return 2;
            case 6:
                return 4;
            case 8:
                return 8;
            default:
                return 12;
            }
        }
    }

    /**
     * Scene 2 adds iconImage to the frame.
     */
    protected final void drawTitle(Graphics target) {
        if (Settings.getScene() == 2) {
            drawDialog(target, backgroundImage, iconImage);
        } else {
            drawDialog(target, backgroundImage, null);
        }
    }

    /**
     * Only update applies nextState here, at the start of a tick, so a state change never
     * happens mid-frame.
     */
    private void enterState(int st) {
        switch (st) {
        // Loading resets per-level state; progress starts at 2, so advanceLoading never loads
        // slots 0 and 1.
        case 1:
            engine.releaseMap();
            progress = 2;
            spriteFlags[0] = -1;
            scriptIndex = -1;
            pausedFlag = true;
            timer = 0;
            fullRepaint = true;
            chaseCount = 0;
            alertTimer = 0;
            stats[5] = 0;
            stats[6] = 0;

            if (softKeysShown) {
                softKeys.setSoftKey(131119, -1);
            }

            break;

        case 2:
            resetInput();
            lastTickTime = System.currentTimeMillis();
            fullRepaint = true;
            break;

        case 3:
            progress = 0;
            transitionTimer = 0;
            break;

        case 5: {
            resetInput();
            // progress points into dialogueIds pairs: progress-1 is the icon offset and progress the
            // text id.
            currentIcon = 138 + dialogueIds[progress - 1];

            // Example on a 176 by 208 screen with a 30 px portrait: y 66 becomes 87, the height
            // 184 - 49 - 10 - 21 - 49 = 55 and the width 158, ending at 142, above the limit 198.
            int titleY = 12;
            int titleW = screenWidth - 4;
            int titleH = screenHeight - 24;
            titleY += 49;
            titleH -= 49;
            titleW -= 14;
            titleY += 5;
            titleH -= 10;

            if (currentIcon > 0) {
                int ib = spriteBase[45];
                int ih = (sprites[ib].getHeight() + 7) - 16;
                titleY = 66 + ih;
                titleH -= ih;
            }

            titleH -= 49;

            int bottomLimit = screenHeight - 10;

            if (titleY + titleH > bottomLimit) {
                titleH = bottomLimit - titleY;
            }

            TextRenderer.open(9, titleY, titleW, titleH, 0, 0, new int[] {16777215, 0, 0});

            if (currentIcon > 0) {
                TextRenderer.setText(ResourceLoader.getText(dialogueIds[progress]));
            } else {
                TextRenderer.setText(ResourceLoader.getText(dialogueIds[progress]));
            }

            elapsedTicks = 0;
            screen.enterScene(2, 0, null);
            firstFrame = true;
            fullRepaint = true;
            break;
        }

        // The win message (text 137) is wrapped in the bold font and the prompt (text 148)
        // separately in the plain font.
        case 9: {
            Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
            messageTimer = 0;
            messageLines = TextRenderer.wrap(ResourceLoader.getText(137), screenWidth, boldFont);

            String prompt = ResourceLoader.getText(148);
            String fullMsg = "\\n" + prompt;
            Font plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            messageLinesAlt = TextRenderer.wrap(fullMsg, screenWidth, plainFont);
            break;
        }

        // Results: score and best score are formatted into text 145, and the screen gets back and
        // retry commands, handled in commandAction.
        case 12:
            TextRenderer.initPanel(null, ResourceLoader.getText(29), 1, 0, 0, screenWidth, screenHeight, null);
            TextRenderer.setText(ResourceLoader.format(145, new String[] {
                "" + score, "" + bestScore
            }));
            screen.enterScene(1, 0, null);
            pauseCommand = new Command(ResourceLoader.getText(10), Command.BACK, 1);
            retryCommand = new Command(ResourceLoader.getText(9), Command.OK, 1);
            display.addCommand(pauseCommand, null);
            display.addCommand(retryCommand, null);
            break;

        case 13: {
            Font gameOverFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
            messageTimer = 0;
            messageLines = TextRenderer.wrap(ResourceLoader.getText(136), screenWidth, gameOverFont);

            String prompt = ResourceLoader.getText(148);
            String fullMsg = "\\n" + prompt;
            Font retryFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            messageLinesAlt = TextRenderer.wrap(fullMsg, screenWidth, retryFont);
            break;
        }

        case 15: {
            Font epilogueFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);

            // Example: playTime 185000 ms gives 3 minutes and 185 - 180 = 5 seconds.
            int playMin = (int) playTime / 60000;
            int playSec = (int) playTime / 1000 - playMin * 60;

            messageLines = TextRenderer.wrap(ResourceLoader.getText(135) + "\\n\\n" + ResourceLoader.getText(149) + " "
                    + playMin + " " + ResourceLoader.getText(151) + " " + playSec + " "
                    + ResourceLoader.getText(152) + "\\n" + ResourceLoader.getText(150) + " " + deaths + "\\n\\n"
                    + ResourceLoader.getText(148), screenWidth - 30, epilogueFont);
            progress = 0;
            loreImage = ResourceLoader.loadImage(9);
            break;
        }

        default:
            break;
        }

        state = st;
        nextState = 0;
    }

    /**
     * Fresh object tables for a level: unit slots, indexed units, mobile objects, scripts and
     * spawners.
     */
    public final void initUnits() {
        units = new int[320][];
        unitIds = new int[50];
        mobileIds = new int[50];
        mobileCount = 0;
        scripts = new int[64][];
        spawnerIds = new int[20];
    }

    /**
     * Puts a new object in the first free slot from 1, or from 300 for types 42 and up, and links
     * it into the engine's cell index. Types below 9 get 11 words, start in mode 0x20000 at a tile
     * centre and are registered in unitIds; types 9 to 41 get 7 words when mobile, 6 for types 39
     * and 40, else 4; effects get 8. Returns the slot.
     */
    public final int createObject(int type, int index, int cx, int cy) {
        int jMin = 1;
        int jMax = 300;

        // slots 300 and up hold short-lived effects and projectiles
        if (type >= 42) {
            jMin = 300;
            jMax = 320;
        }

        while (jMin < jMax && units[jMin] != null) {
            jMin++;
        }

        int j = jMin;
        boolean initFlag = false;

        if (type < 9) {
            if (type != 0) {
                unitIds[index] = j;
            }

            units[j] = new int[11];
            units[j][0] |= unitTypes[type][0] << 8;

            // Types 1 to 6 start with the player (slot 1) as target in the upper half of word 9.
            if ((type == 2 || type == 4) || type == 5 || type == 1 || type == 3 || type == 6) {
                units[j][9] |= 65536;
            }

            // (cx << 13) | 0x1000 puts the object half a tile into its tile: tile 3 gives 24576 +
            // 4096 = 28672.
            units[j][1] = (cx << 13) | 0x1000;
            units[j][2] = (cy << 13) | 0x1000;
            units[j][0] |= 131072;
            initFlag = true;
        } else if (type < 42) {
            if (unitTypes[type][2] == 1) {
                mobileIds[mobileCount++] = j;
                units[j] = new int[7];
                units[j][0] |= unitTypes[type][0] << 8;
                initFlag = true;
            } else if (type != 39 && type != 40) {
                units[j] = new int[4];
            } else {
                units[j] = new int[6];
                spawnerIds[index] = j;
                initFlag = true;
            }

            units[j][1] = (cx << 13) | 0x1000;
            units[j][2] = (cy << 13) | 0x1000;
            units[j][0] |= 131072;
        } else {
            units[j] = new int[8];

            // Type 42 gets a random offset within its tile and a lifetime of 56320 >> 8 = 220 ms
            // in the bits above the type.
            if (type == 42) {
                int sx = engine.nextRandom() & 8191;
                int sy = (engine.nextRandom() & 8191) >> 1;
                units[j][1] = (cx << 13) + (sx - (sx >> 1));
                units[j][2] = (cy << 13) + sy;
                units[j][0] |= 56320;
            } else if (type == 43 || type == 44) {
                units[j][1] = cx << 13;
                units[j][2] = cy << 13;
            }
        }

        units[j][0] |= type << 0;

        int h = engine.linkObject(j);

        if (initFlag) {
            // Units that track state keep the cell index returned by linkObject in the low bits
            // of word 5.
            units[j][5] |= h << 0;
        }

        return j;
    }

    /**
     * Applies the held action for the current state, then readies for the next key.
     */
    private void applyAction() {
        switch (state) {
        case 2: {
            // Fire with no cooldown running: a weapon field of 10 (160 >> 4) is reset to the level
            // in the upper half of word 4, and a live player enters mode 0x50000, where
            // updateUnits shoots.
            if (heldAction == 8) {
                if ((units[1][8] & 0xFFFF0000) == 0) {
                    if ((units[1][4] & 0x0000FFF0) == 160) {
                        units[1][4] &= -65521;
                        units[1][4] |= (units[1][4] & 0xFFFF0000) >> 16 << 4;
                        fullRepaint = true;
                    }

                    int p1y = units[1][0] & 0x00FF0000;

                    if (p1y != 0) {
                        units[1][0] &= -16711681;
                        units[1][0] |= 327680;
                    }
                }

                break;
            }

            if (heldAction == 10) {
                break;
            }

            if (heldAction == 11) {
                // A grenade needs a target, a count above 0 in grenadeCount and no running cooldown.
                if (targetUnit != 0 && grenadeCount > 0 && (units[1][8] & 0xFFFF0000) == 0) {
                    units[1][0] &= -16711681;
                    units[1][0] |= 983040;
                    units[1][8] &= 65535;
                    units[1][8] |= unitTypes[5][4] << 16;
                }

                break;
            }

            // Direction keys set move directions: up 5 (toward smaller y), right 7, down 1, left
            // 3; both the move and facing nibbles are set and the player enters mode 0x90000,
            // where updateUnits moves it.
            int d = 0;
            boolean ok = true;

            if (heldAction == 0) {
                d = 5;
            } else if (heldAction == 2) {
                d = 7;
            } else if (heldAction == 4) {
                d = 1;
            } else if (heldAction == 6) {
                d = 3;
            } else {
                ok = false;
            }

            if (ok) {
                units[1][3] &= -16;
                units[1][3] |= d;
                units[1][4] &= -16;
                units[1][4] |= d;
                units[1][0] &= -16711681;
                units[1][0] |= 589824;
            }

            break;
        }

        case 5:
            // After 1000 ms, down or fire scrolls the text; at its end fire moves to the next
            // pair, and on the last pair closes the dialogue and either resumes a paused script
            // chain or, when stats[5] has reached stats[0], starts the next wave.
            if (elapsedTicks > 1000 && (heldAction == 4 || heldAction == 8 || heldAction == 5)) {
                if (!TextRenderer.isAtEnd()) {
                    firstFrame = true;
                    TextRenderer.scroll(1);
                    break;
                }

                if (heldAction != 4) {
                    if (progress == dialogueIds.length - 1) {
                        TextRenderer.close();
                        nextState = 2;

                        if (scriptIndex >= 0) {
                            scriptIndex += 1;
                            runScriptLoop();
                            break;
                        }

                        if (stats[5] == stats[0]) {
                            nextWave();
                        }

                        break;
                    }

                    progress += 2;

                    if (dialogueIds[progress - 1] > 0) {
                        currentIcon = 138 + dialogueIds[progress - 1];
                        TextRenderer.setText(ResourceLoader.getText(dialogueIds[progress]));
                    } else {
                        TextRenderer.setText(ResourceLoader.getText(dialogueIds[progress]));
                    }

                    firstFrame = true;
                    TextRenderer.scroll(0);
                }

                break;
            }

            // Up scrolls back.
            if (heldAction != 0 && heldAction != 1) {
                break;
            }

            firstFrame = true;
            TextRenderer.scroll(-1);
            break;

        case 9:
        case 13:
            // After 2000 ms fire starts a closing wipe; after a game over the save is reread first
            // so the wave restarts from the saved number, and only a win reloads sprites.
            if (messageTimer > 2000 && heldAction == 8) {
                if (state == 13) {
                    loadSettings();
                }

                nextState = 3;
                levelOpening = 0;
                reloadSprites = state == 9;
            }

            break;

        case 12:
            if (heldAction != 4 && heldAction != 8 && heldAction != 5) {
                if (heldAction != 0 && heldAction != 1) {
                    break;
                }

                TextRenderer.scroll(-1);
                break;
            }

            TextRenderer.scroll(1);
            break;

        case 15:
            if (heldAction == 8 && progress == 0) {
                progress = 1;
            }

            break;

        default:
            break;
        }

        actionPending = false;
        keyReady = true;
    }

    /**
     * One game step for all objects, dt being its length in ms. It runs the player's mode, then
     * each indexed unit's mode, every effect slot, the mobile objects and, outside difficulty 0,
     * the spawners; meanwhile it picks the closest target in the player's fire cone and, every 500
     * ms of real time, refreshes visibility and applies hazard damage and the timer.
     */
    private void updateUnits(int dt) {
        // Real time is measured here instead of using dt, so play time and the 500 ms checks
        // follow the clock even when dt is capped at 200 or halved in message states.
        long s = System.currentTimeMillis() - lastTickTime;
        lastTickTime = System.currentTimeMillis();
        dtAccum = (int) (dtAccum + s);
        dtAccumStep = (int) (dtAccumStep + s);
        playTime += s;

        int[] p1 = units[1];

        playerUpdate:
        switch (p1[0] & 0x00FF0000) {
        case 0:
            break;

        // Mode 0x50000, shooting: while the cooldown in word 8's upper half runs it only counts
        // down, and at weapon levels other than 2 the player drops to 0x20000 when it ends.
        // Otherwise a shot starts a cooldown of upgradeTable column 1 and keeps alertTimer 500 ms
        // past it.
        case 327680: {
            int level = (p1[4] & ~0xffff) >> 16;

            if ((p1[8] & ~0xffff) > 0) {
                addCooldown(1, dt, 2);

                if (level != 2 && (p1[8] & ~0xffff) == 0) {
                    setPlayerMode(131072);
                }

                break;
            }

            p1[8] &= 0xffff;
            p1[8] |= upgradeTable[level][1] << 16;
            chaseCount += upgradeTable[level][1];
            alertTimer = upgradeTable[level][1] + 500;

            // With a target the player turns toward it and hits it, except that once chaseCount
            // passes column 3, a soldier target is missed on a coin flip and the shot is traced to
            // a tile one step off it on each axis.
            if (targetUnit != 0) {
                boolean ok = true;
                int dir = chooseDirection(1, targetDist, targetUnit);

                if (dir > -1) {
                    units[1][3] &= ~0xf;
                    units[1][3] |= dir << 0;
                }

                if (chaseCount > upgradeTable[level][3] && (units[targetUnit][0] & 0xff) < 9 && (engine.nextRandom() & 1) == 0) {
                    ok = false;
                }

                if (ok) {
                    attackUnit(1, targetUnit, upgradeTable[level][2], false);
                    break;
                }

                int tx = (units[targetUnit][1] >> 13) - 1 + (engine.nextRandom() & 2);
                int ty = (units[targetUnit][2] >> 13) - 1 + (engine.nextRandom() & 2);
                int cx1 = p1[1] >> 13;
                int cy1 = p1[2] >> 13;
                engine.traceShot(tx, ty, cx1, cy1);
                break;
            }

            // Without a target shots go along the facing by dirOffsets: level 0 fires one, level 1
            // three side by side at row 0's reach, and level 2 and up three at row 1's shorter
            // reach, skipping the single shot below.
            int cx1 = p1[1] >> 13;
            int cy1 = p1[2] >> 13;
            int idx = (p1[3] & 0xf) << 1;
            int ax = cx1 + dirOffsets[0][idx];
            int ay = cy1 + dirOffsets[0][idx + 1];
            int pattern = (p1[4] & ~0xffff) >> 16;

            switch (++pattern) {
            case 1:
                break;
            case 2:
                engine.traceShot(ax - 1, ay, cx1, cy1);
                engine.traceShot(ax + 1, ay, cx1, cy1);
                break;
            default: {
                int bx = cx1 + dirOffsets[1][idx];
                int by = cy1 + dirOffsets[1][idx + 1];
                engine.traceShot(bx, by, cx1, cy1);
                engine.traceShot(bx + 1, by, cx1, cy1);
                engine.traceShot(bx, by + 1, cx1, cy1);
                break playerUpdate;
            }
            }

            engine.traceShot(ax, ay, cx1, cy1);
            break;
        }

        // Mode 0x90000, walking: moveUnit returns the cell, and effects fire only when it changed:
        // a zone script outside difficulty 2, then each object chained on the new cell.
        case 589824: {
            int k3 = p1[5] & 0xffff;
            int j5 = moveUnit(1, unitTypes[0][1], dt);

            if (j5 != k3) {
                int i6;

                if (difficulty != 2 && (i6 = engine.zoneAt(j5)) != 0) {
                    runScript(i6);
                    engine.clearZone(j5);
                }

                for (int l6 = engine.occupantAt(j5); l6 != 0; l6 = engine.nextInChain(l6)) {
                    int i7 = units[l6][0] & 0xff;

                    // Type 26 heals 25 up to the type 0 maximum and is removed; at full health it
                    // stays. Example: 70 of 80 becomes 80.
                    if (i7 == 26) {
                        int j7 = (p1[0] & 0xff00) >> 8;

                        if (j7 < unitTypes[0][0]) {
                            j7 += 25;

                            if (j7 > unitTypes[0][0]) {
                                j7 = unitTypes[0][0];
                            }

                            p1[0] &= ~0xff00;
                            p1[0] |= j7 << 8;
                            hudRepaintTimer = 300;
                            fullRepaint = true;
                            engine.unlinkObject(l6);
                        }
                    } else if (i7 == 28 && pausedFlag && timer == 0) {
                        timer = 10000;
                        rallyX = units[l6][1] >> 13;
                        rallyY = units[l6][2] >> 13;
                        rallyUnit = l6;
                        fullRepaint = true;
                    } else if (i7 == 38 && grenadeCount < 5) {
                        grenadeCount = 5;
                        fullRepaint = true;
                        engine.unlinkObject(l6);
                    }
                }
            }

            addCooldown(1, dt, 3);
            break;
        }

        case 786432:
            addCooldown(1, dt, 3);
            break;

        // Mode 0xF0000, throwing: the grenade leaves on the tick the cooldown drops to 400 ms or
        // below, if it was at least 400 before the tick and the target still exists; the mode ends
        // when the cooldown reaches 0.
        case 983040:
            if ((p1[8] & ~0xffff) > 0) {
                boolean canThrow = false;

                if ((p1[8] & ~0xffff) >> 16 >= 400 && units[targetUnit] != null) {
                    canThrow = true;
                }

                addCooldown(1, dt, 2);

                int remaining = (p1[8] & ~0xffff) >> 16;

                if (remaining == 0) {
                    setPlayerMode(786432);
                    break;
                }

                if (remaining <= 400 && canThrow) {
                    int[] target = units[targetUnit];
                    int grenade = createObject(43, 0, p1[1] >> 13, p1[2] >> 13);
                    // The offset to the target, clamped to ±40000 per axis, becomes a velocity of
                    // up to 100 plus a jitter of nextRandom() % 30 - 15, scaled by 52/100 per ms;
                    // the fuse is distance / 52 + 78. A target 40000 to the right gives vx 52
                    // before jitter and a fuse of 769 + 78 = 847 ms.
                    int gdx = units[grenade][1] - target[1];

                    if (Math.abs(gdx) > 40000) {
                        if (gdx > 0) {
                            gdx = 40000;
                        } else {
                            gdx = -40000;
                        }
                    }

                    int gdy = units[grenade][2] - target[2];

                    if (Math.abs(gdy) > 40000) {
                        if (gdy > 0) {
                            gdy = 40000;
                        } else {
                            gdy = -40000;
                        }
                    }

                    int vx = -100 * gdx / 40000;
                    int vy = -100 * gdy / 40000;
                    vx += -15 + engine.nextRandom() % 30;
                    vy += -15 + engine.nextRandom() % 30;
                    units[grenade][6] = vx * 52 / 100;
                    units[grenade][7] = vy * 52 / 100;

                    int fuse = approxDistance(gdx, gdy) / 52;
                    fuse += 78;
                    units[grenade][0] &= 0xff;
                    units[grenade][0] |= fuse << 8;
                    units[grenade][4] = fuse;
                    grenadeCount--;
                    fullRepaint = true;
                }
            }

            break;

        default:
            addCooldown(1, dt, 2);
            break;
        }

        alertTimer -= dt;

        if (alertTimer < 0) {
            alertTimer = 0;
            chaseCount = 0;
        }

        // Every 500 ms of real time a hazard on the player's cell deals 5, and the timer counts
        // down by the whole accumulated time.
        if (dtAccum > 500) {
            if (engine.hazardAt((p1[5] & 0x0000FFFF) >> 0) > 0) {
                attackUnit(0, 1, 5, true);
            }

            if (timer > 0) {
                timer -= dtAccum;
                fullRepaint = true;

                if (timer <= 0) {
                    timer = 0;

                    // On timer end: difficulty 2 goes to results and keeps a higher score,
                    // difficulty 1 marks the target met and runs the completion script or the next
                    // wave, and difficulty 0 explodes the rally tile.
                    if (difficulty == 2) {
                        nextState = 12;

                        if (score > bestScore) {
                            bestScore = score;
                            saveScore();
                        }
                    } else if (difficulty == 1) {
                        if (stats[3] != 0) {
                            stats[5] = stats[0];
                            runScript(stats[3]);
                        } else {
                            nextWave();
                        }
                    } else {
                        engine.unlinkObject(rallyUnit);
                        engine.explode(rallyX, rallyY, 2, 0, rallyUnit);
                    }
                }
            }
        }

        boolean hasCandidate = false;
        targetDist = Integer.MAX_VALUE;
        boolean allowAttack = false;

        // Visibility flags are only recomputed every 500 ms. attackerCount counts the attacking
        // soldiers seen in that pass.
        if (dtAccumStep > 500) {
            attackerCount = 0;
            allowAttack = true;
        }

        // Per indexed unit: l7 is its mode, k8 its type, i8 its approximate distance to the player
        // and k1 its target slot.
        for (int j4 = 0; j4 < unitIds.length; j4++) {
            if (unitIds[j4] == 0) {
                continue;
            }

            int[] p2 = units[unitIds[j4]];
            boolean flag4 = false;
            int l7 = p2[0] & 0x00FF0000;
            int k8 = (p2[0] & 0x000000FF) >> 0;
            int i8 = approxDistance(p1[1] - p2[1], p1[2] - p2[2]);
            int k1 = (p2[9] & ~0xffff) >> 16;

            switch (l7) {
            // 0x20000: a unit given a patrol row in bits 16 to 27 of word 5 switches to 0x30000.
            case 131072:
                if ((p2[5] & 0x0FFF0000) != 0) {
                    p2[0] &= -16711681;
                    p2[0] |= 196608;
                }

                if (checkEngage(unitIds[j4], i8, true)) {
                    hasCandidate = true;
                }

                addCooldown(unitIds[j4], dt, 2);
                break;

            // 0x30000: walks to its patrol row's area; on arrival it follows the row's next link,
            // or picks a random point in the area and wanders there for 4000 plus nextRandom() %
            // 8000 ms in 0x90000, with x in bits 0 to 7 of word 10, y in 8 to 15 and the time
            // above.
            case 196608: {
                int i4;

                if ((i4 = p2[5] & 0x0FFF0000) != 0) {
                    i4 >>= 16;

                    if (steerTowards(unitIds[j4], spawnData[i4][0], spawnData[i4][1], spawnData[i4][2], spawnData[i4][2], dt)) {
                        if (spawnData[i4][4] != 0) {
                            p2[5] &= 0xf000ffff;
                            p2[5] |= spawnData[i4][4] << 16;
                        } else {
                            p2[10] = 0;

                            int l8 = spawnData[i4][0] + engine.nextRandom() % spawnData[i4][2] >> 13;
                            int k9 = spawnData[i4][1] + engine.nextRandom() % spawnData[i4][3] >> 13;
                            int k10 = 4000 + engine.nextRandom() % 8000;
                            p2[10] |= l8 << 0;
                            p2[10] |= k9 << 8;
                            p2[10] |= k10 << 16;
                            p2[0] &= -16711681;
                            p2[0] |= 589824;
                        }
                    }

                    i8 = approxDistance(p1[1] - p2[1], p1[2] - p2[2]);

                    if (checkEngage(unitIds[j4], i8, true)) {
                        hasCandidate = true;
                    }

                    addCooldown(unitIds[j4], dt, 3);
                }

                break;
            }

            // 0x40000 and 0xE0000 chase the target when the type has a speed; 0x40000 gives up
            // beyond column 2 plus 5000.
            case 262144:
            case 917504:
                if (k1 != 0 && unitTypes[k8][1] > 0) {
                    steerTowards(unitIds[j4], units[k1][1], units[k1][2], 8192, 8192, dt);
                }

                if (checkEngage(unitIds[j4], i8, true)) {
                    hasCandidate = true;
                }

                if (l7 != 917504 && i8 > unitTypes[k8][2] + 5000) {
                    p2[0] &= -16711681;
                    p2[0] |= 131072;
                }

                addCooldown(unitIds[j4], dt, 3);
                break;

            // 0x50000 and 0x80000: when the cooldown ends and the unit is visible with a target, a
            // new cooldown starts; type 5 then prepares a throw in 0xC0000 (or forgets a dead
            // target), others turn and aim in 0x50000, and without visibility or target the unit
            // idles in 0x20000.
            case 327680:
            case 524288: {
                int j9;

                if ((j9 = (p2[8] & ~0xffff) >> 16) == 0) {
                    if (k1 != 0 && (p2[5] & 0xf0000000) == 268435456) {
                        p2[8] &= 65535;
                        p2[8] |= unitTypes[k8][4] << 16;

                        if (k8 == 5) {
                            if ((units[k1][0] & 0x00FF0000) == 0) {
                                p2[9] &= 65535;
                            } else {
                                p2[0] &= -16711681;
                                p2[0] |= 786432;
                                p2[10] = 0;
                                j9 = unitTypes[k8][4];
                                p2[10] |= j9 << 16;
                            }
                        } else {
                            p2[0] &= -16711681;
                            p2[0] |= 327680;
                            int i3 = chooseDirection(unitIds[j4], i8, 1);

                            if (i3 > -1) {
                                p2[3] &= -16;
                                p2[3] |= i3 << 0;
                            }
                        }
                    } else {
                        p2[0] &= -16711681;
                        p2[0] |= 131072;
                    }
                }

                if (i8 > unitTypes[k8][2] + 5000) {
                    p2[0] &= -16711681;
                    p2[0] |= 131072;
                }

                // A 0x50000 unit acts once its cooldown has run 250 ms, then waits in 0x80000.
                if (l7 == 327680 && j9 < unitTypes[k8][4] - 250) {
                    p2[0] &= -16711681;

                    if (k1 != 0) {
                        boolean flag5 = false;

                        // The more soldiers already attacking in this 500 ms pass (attackerCount 1 or
                        // 2), the more likely this one strikes instead of repositioning: 2/3 at 1
                        // and 1/2 at 2, otherwise 1/3.
                        if (attackerCount <= 2 && attackerCount != 0) {
                            if (attackerCount > 1) {
                                if ((engine.nextRandom() & 3) < 2) {
                                    flag5 = true;
                                }
                            } else if (attackerCount > 0 && engine.nextRandom() % 3 < 2) {
                                flag5 = true;
                            }
                        } else if (engine.nextRandom() % 3 == 1) {
                            flag5 = true;
                        }

                        if (flag5) {
                            attackUnit(unitIds[j4], k1, unitTypes[k8][5], false);

                            if ((units[k1][0] & 0x00FF0000) == 0) {
                                p2[9] &= 65535;
                            }
                        } else {
                            // A unit that does not strike traces a shot to a tile one step off the
                            // player on each axis.
                            int l9 = (p1[1] >> 13) - 1 + (engine.nextRandom() & 2);
                            int l10 = (p1[2] >> 13) - 1 + (engine.nextRandom() & 2);
                            int i5 = p2[1] >> 13;
                            int j1 = p2[2] >> 13;
                            engine.traceShot(l9, l10, i5, j1);
                        }

                        p2[0] |= 524288;
                    } else {
                        p2[0] |= 131072;
                    }
                }

                if (checkEngage(unitIds[j4], i8, l7 != 327680)) {
                    hasCandidate = true;
                }

                addCooldown(unitIds[j4], dt, 2);
                break;
            }

            // 0x60000, knocked back: moves backward at word 6's speed until the cooldown ends; a
            // unit with no health is then left in mode 0 and runs its script from bits 4 to 15 of
            // word 4, a live one goes to 0xE0000 with a new cooldown, or 0x20000 for type 5.
            case 393216:
                if (checkEngage(unitIds[j4], i8, false)) {
                    hasCandidate = true;
                }

                moveUnit(unitIds[j4], -p2[6], dt);

                if ((p2[8] & ~0xffff) <= 0) {
                    if ((p2[0] & 0xff00) >> 8 == 0) {
                        p2[0] &= -16711681;
                        int script = p2[4] & 0xfff0;

                        if (script != 0) {
                            runScript(script >> 4);
                        }
                    } else {
                        p2[0] &= -16711681;

                        if (k8 != 5) {
                            p2[0] |= 917504;
                            p2[8] &= 65535;
                            p2[8] |= unitTypes[k8][4] << 16;
                        } else {
                            p2[0] |= 131072;
                        }
                    }
                }

                addCooldown(unitIds[j4], dt, 2);
                break;

            // 0x90000, 0xA0000 and 0xB0000 walk to the point in word 10 while its time runs down,
            // 0xB0000 at double time. On arrival type 5 goes to 0xE0000, others to 0x20000 if the
            // time is up or 0xC0000 otherwise.
            case 589824:
            case 655360:
            case 720896: {
                int l3 = (p2[10] & 0xff) >> 0;
                int j8 = (p2[10] & 0xff00) >> 8;
                int l5 = (p2[10] & ~0xffff) >> 16;
                int unitDt = dt;

                if (l7 == 720896) {
                    unitDt <<= 1;
                }

                int i9 = l5 - unitDt;

                if (steerTowards(unitIds[j4], l3 << 13, j8 << 13, 8192, 8192, unitDt)) {
                    p2[0] &= -16711681;

                    if (k8 == 5) {
                        p2[0] |= 917504;
                    } else if (i9 <= 0) {
                        p2[0] |= 131072;
                    } else {
                        p2[0] |= 786432;
                    }
                }

                if (i9 <= 0) {
                    // An expired 0xB0000 unit picks a random map tile, gets 500 ms more and takes
                    // 1 damage; flag4 then skips this step's hazard damage for it.
                    if (l7 == 720896) {
                        p2[10] = 0;
                        int i11 = engine.nextRandom() % engine.mapCols;
                        int l11 = engine.nextRandom() % engine.mapRows;
                        i9 = 500;
                        p2[10] |= i11 << 0;
                        p2[10] |= l11 << 8;
                        p2[10] |= 500 << 16;
                        attackUnit(0, unitIds[j4], 1, true);
                        flag4 = true;
                    } else {
                        p2[0] &= -16711681;

                        if (k8 == 5) {
                            p2[0] |= 917504;
                        } else {
                            p2[0] |= 131072;
                        }
                    }
                }

                p2[10] &= 65535;
                p2[10] |= i9 << 16;

                if (checkEngage(unitIds[j4], i8, l7 == 589824)) {
                    hasCandidate = true;
                }

                addCooldown(unitIds[j4], unitDt, 3);
                break;
            }

            // 0xC0000 counts the time in word 10 down; type 5 creates a bomb (type 44) as it falls
            // past half its cooldown, aimed like the player's grenade but clamped to column 3,
            // scaled by 26/100 and fused for distance / 26 + 157 ms. At 0 type 5 moves to
            // 0x100000, others to 0x20000.
            case 786432: {
                boolean flag1 = false;
                int j7 = (p2[10] & ~0xffff) >> 16;

                if (k8 == 5 && j7 > unitTypes[k8][4] >> 1) {
                    flag1 = true;
                }

                j7 -= dt;

                // throw a bomb when the fuse passes the halfway mark
                if (flag1 && k8 == 5 && j7 < unitTypes[k8][4] >> 1) {
                    int i12 = createObject(44, 0, p2[1] >> 13, p2[2] >> 13);
                    int i1 = units[i12][1] - p1[1];

                    if (Math.abs(i1) > unitTypes[k8][3]) {
                        if (i1 > 0) {
                            i1 = unitTypes[k8][3];
                        } else {
                            i1 = -unitTypes[k8][3];
                        }
                    }

                    int l1 = units[i12][2] - p1[2];

                    if (Math.abs(l1) > unitTypes[k8][3]) {
                        if (l1 > 0) {
                            l1 = unitTypes[k8][3];
                        } else {
                            l1 = -unitTypes[k8][3];
                        }
                    }

                    int vx = (-100 * i1) / unitTypes[k8][3];
                    int vy = (-100 * l1) / unitTypes[k8][3];
                    vx += -15 + engine.nextRandom() % 30;
                    vy += -15 + engine.nextRandom() % 30;
                    units[i12][6] = (vx * 26) / 100;
                    units[i12][7] = (vy * 26) / 100;
                    int k11 = approxDistance(i1, l1) / 26 + 157;
                    units[i12][0] &= 255;
                    units[i12][0] |= k11 << 8;
                    units[i12][4] = k11;
                }

                if (j7 <= 0) {
                    j7 = 0;
                    p2[0] &= -16711681;

                    if (k8 == 5) {
                        p2[0] |= 1048576;
                    } else {
                        p2[0] |= 131072;
                    }
                }

                p2[10] &= 65535;
                p2[10] |= j7 << 16;

                if (checkEngage(unitIds[j4], i8, true)) {
                    hasCandidate = true;
                }

                addCooldown(unitIds[j4], dt, 2);
                break;
            }

            // 0xD0000 steers to the player.
            case 851968:
                steerTowards(unitIds[j4], p1[1], p1[2], 8192, 8192, dt);
                checkEngage(unitIds[j4], i8, false);
                addCooldown(unitIds[j4], dt, 3);
                break;

            // 0x100000 picks a tile 5 away from the target on each axis where they differ and
            // walks there for 2000 ms in 0xA0000.
            case 1048576:
                if (k1 != 0) {
                    int j5 = 0;
                    int k5 = 0;

                    if (p2[1] < units[k1][1]) {
                        j5 = -5;
                    } else if (p2[1] > units[k1][1]) {
                        j5 = 5;
                    }

                    if (p2[2] < units[k1][2]) {
                        k5 = -5;
                    } else if (p2[2] > units[k1][2]) {
                        k5 = 5;
                    }

                    p2[10] = 0;
                    int i10 = p2[1] >> 13;
                    int k4 = p2[2] >> 13;
                    int l4 = i10 + j5;
                    int i5 = k4 + k5;
                    p2[10] |= l4 << 0;
                    p2[10] |= i5 << 8;
                    p2[10] |= 2000 << 16;
                    p2[0] &= -16711681;
                    p2[0] |= 655360;
                }

                if (checkEngage(unitIds[j4], i8, false)) {
                    hasCandidate = true;
                }

                addCooldown(unitIds[j4], dt, 3);
                break;

            // 0x110000 waits for its cooldown, then is left in mode 0 and runs its script.
            case 1114112: {
                if ((p2[8] & ~0xffff) >> 16 == 0) {
                    p2[0] &= -16711681;
                    int k7 = p2[4] & 65520;

                    if (k7 != 0) {
                        runScript(k7 >> 4);
                    }
                }

                addCooldown(unitIds[j4], dt, 2);
                break;
            }

            default:
                break;
            }

            // Hazard damage every 500 ms, except for a unit that took the wander damage this step.
            if (dtAccum > 500 && l7 != 0 && engine.hazardAt((p2[5] & 65535) >> 0) > 0 && !flag4) {
                attackUnit(0, unitIds[j4], 5, true);
            }

            if (allowAttack) {
                p2[5] &= 268435455;

                // Units in mode 0 or 0x110000 are always marked visible. Others only when within
                // sightRange and with a clear line to the player.
                if (l7 != 0 && l7 != 1114112) {
                    if (i8 < sightRange && hasClearLine(unitIds[j4])) {
                        p2[5] |= 268435456;

                        if (l7 == 327680 || l7 == 524288) {
                            attackerCount++;
                        }
                    }
                } else {
                    p2[5] |= 268435456;
                }
            }
        }

        // Effect slots: the bits above the type count the lifetime down in ms, and an expired slot
        // is unlinked and freed at the end of its pass.
        for (int l5 = 300; l5 < units.length; l5++) {
            int[] p3 = units[l5];

            if (p3 == null) {
                continue;
            }

            int j2 = ((p3[0] & ~0xff) >> 8) - dt;

            if (j2 <= 0) {
                engine.unlinkObject(l5);
            } else {
                p3[0] &= 255;
                p3[0] |= j2 << 8;
            }

            int k1 = (p3[0] & 0x000000FF) >> 0;

            // Grenades (43) and bombs (44) explode when the fuse ends, dealing 10 on their tile
            // and 5 on each of the 8 around it; until then they move by velocity × dt, each axis
            // only when its new cell is free, so they slide along walls.
            if (k1 == 43 || k1 == 44) {
                if (j2 <= 0) {
                    int i2 = p3[1] >> 13;
                    int k2 = p3[2] >> 13;
                    engine.explode(i2, k2, 0, 0, l5);
                    damageArea(i2, k2, 10, l5);
                    damageArea(i2 + 1, k2, 5, l5);
                    damageArea(i2 - 1, k2, 5, l5);
                    damageArea(i2, k2 + 1, 5, l5);
                    damageArea(i2, k2 - 1, 5, l5);
                    damageArea(i2 + 1, k2 + 1, 5, l5);
                    damageArea(i2 - 1, k2 + 1, 5, l5);
                    damageArea(i2 + 1, k2 - 1, 5, l5);
                    damageArea(i2 - 1, k2 - 1, 5, l5);
                } else {
                    engine.unlinkObject(l5);
                    int l2 = p3[6] * dt;
                    int i3 = p3[7] * dt;

                    int k10 = (p3[2] >> 13) * engine.mapCols + ((p3[1] + l2) >> 13);

                    if (!engine.isObstacle(k10) && !engine.hasWall(k10, 0)) {
                        p3[1] += l2;
                    }

                    int i11 = (p3[2] + i3 >> 13) * engine.mapCols + (p3[1] >> 13);

                    if (!engine.isObstacle(i11) && !engine.hasWall(i11, 0)) {
                        p3[2] += i3;
                    }

                    engine.linkObject(l5);
                }
            }

            if (j2 <= 0) {
                units[l5] = null;
            }
        }

        // Mobile objects share the visibility pass and become targets when visible and within the
        // weapon range, upgradeTable column 0.
        for (int i6 = 0; i6 < mobileCount; i6++) {
            int[] p4 = units[mobileIds[i6]];

            if ((p4[0] & 0x00FF0000) == 0) {
                continue;
            }

            int k7 = approxDistance(p1[1] - p4[1], p1[2] - p4[2]);

            if (allowAttack) {
                p4[5] &= 268435455;

                if (k7 < sightRange && hasClearLine(mobileIds[i6])) {
                    p4[5] |= 268435456;
                }
            }

            if ((p4[5] & 0xf0000000) == 268435456 && k7 < upgradeTable[(p1[4] & ~0xffff) >> 16][0] && tryTarget(mobileIds[i6], k7)) {
                hasCandidate = true;
                targetDist = k7;
            }

            if (dtAccum > 500 && engine.hazardAt((p4[5] & 65535) >> 0) > 0) {
                attackUnit(0, mobileIds[i6], 5, true);
            }
        }

        // Spawners run outside difficulty 0.
        if (difficulty != 0) {
            for (int j7 = 0; j7 < spawnerIds.length; j7++) {
                if (spawnerIds[j7] == 0) {
                    continue;
                }

                int[] p5 = units[spawnerIds[j7]];

                switch (p5[0] & 0x000000FF) {
                // Type 39 respawns the unit at unitIds of its own index. Its timer counts while
                // that unit is gone or dead, and once past 0 with the player more than 64000 away
                // (about 7.8 tiles) it creates a unit of the type in bits 8 to 15 with the patrol
                // row from bits 24 up. Each respawn shortens the interval in word 4's upper half
                // by 1000 while above 1000: 5000, 4000, 3000, 2000, 1000.
                case 39: {
                    boolean flag3 = false;
                    boolean flag6 = false;

                    if (units[unitIds[j7]] == null) {
                        flag3 = true;
                    } else if ((units[unitIds[j7]][0] & 0x00FF0000) == 0) {
                        flag3 = true;
                        flag6 = true;
                    }

                    if (flag3) {
                        int k12 = (p5[4] & 0xffff) - dt;

                        if (k12 < 0 && approxDistance(p1[1] - p5[1], p1[2] - p5[2]) > 64000) {
                            if (flag6) {
                                engine.unlinkObject(unitIds[j7]);
                                units[unitIds[j7]] = null;
                                unitIds[j7] = 0;
                            }

                            k12 = (p5[4] & ~0xffff) >> 16;

                            if (k12 > 1000) {
                                k12 -= 1000;
                                p5[4] &= 65535;
                                p5[4] |= k12 << 16;
                            }

                            int l3 = (p5[0] & 0xff00) >> 8;
                            int l12 = (p5[0] & ~0xffffff) >> 24;
                            int spawned = createObject(l3, j7, p5[1] >> 13, p5[2] >> 13);

                            if (l3 == 2) {
                                engine.setObjectSprite(spawned, 5, 0, false);
                            }

                            if (l3 == 3) {
                                engine.setObjectSprite(spawned, 6, 0, false);
                            } else if (l3 == 4) {
                                engine.setObjectSprite(spawned, 4, 0, false);
                            } else if (l3 == 5) {
                                engine.setObjectSprite(spawned, 31, 0, false);
                            }

                            units[spawned][5] |= l12 << 16;
                        }

                        // A timer run out near the player stays at 0 until the player is away.
                        p5[4] &= ~0xffff;
                        p5[4] |= Math.max(0, k12) << 0;
                    }

                    break;
                }

                // Type 40 keeps one type 26 object on its cell: with none present its timer
                // counts, and on expiry it creates one and lengthens the interval by 1000 ms.
                case 40: {
                    boolean flag2 = false;

                    for (int j1 = engine.occupantAt((p5[5] & 0xffff) >> 0); j1 != 0; j1 = engine.nextInChain(j1)) {
                        if ((units[j1][0] & 0x000000FF) == 26) {
                            flag2 = true;
                            break;
                        }
                    }

                    if (!flag2) {
                        int j12 = ((p5[4] & 0xffff) >> 0) - dt;

                        if (j12 < 0) {
                            int l12 = createObject(26, 0, p5[1] >> 13, p5[2] >> 13);
                            engine.setObjectSprite(l12, 10, 1, false);
                            j12 = ((p5[4] & ~0xffff) >> 16) + 1000;
                            p5[4] &= 65535;
                            p5[4] |= j12 << 16;
                        }

                        p5[4] &= ~0xffff;
                        p5[4] |= j12 << 0;
                    }

                    break;
                }

                default:
                    break;
                }
            }
        }

        // A step without a candidate clears the target.
        if (!hasCandidate) {
            targetUnit = 0;
            targetDist = Integer.MAX_VALUE;
        }

        if (dtAccum > 500) {
            dtAccum = 0;
        }

        if (dtAccumStep > 500) {
            dtAccumStep = 0;
        }
    }

    /**
     * Reads three tables as signed bytes and scales them: types 0 to 8 use 8 columns (2 and 3
     * ×1000, 4 ×100), types 9 to 44 use 5 unscaled, and upgradeTable column 0 ×1000, columns 1 and
     * 3 ×100. Example: a byte 12 in column 2 becomes a range of 12000. A read error stops reading
     * and is ignored.
     */
    private void loadUnitData() {
        try {
            DataInputStream in = ResourceLoader.openStream(-2147483488);

            int k;

            for (k = 0; k < 9; k++) {
                unitTypes[k] = new int[8];

                for (int j = 0; j < 8; j++) {
                    unitTypes[k][j] = in.readByte();

                    if (j == 4) {
                        unitTypes[k][j] *= 100;
                    } else if (j == 2 || j == 3) {
                        unitTypes[k][j] *= 1000;
                    }
                }
            }

            in.close();
            in = ResourceLoader.openStream(-2147483487);

            for (; k < 45; k++) {
                unitTypes[k] = new int[5];

                for (int l = 0; l < 5; l++) {
                    unitTypes[k][l] = in.readByte();
                }
            }

            in.close();
            in = ResourceLoader.openStream(-2147483486);

            for (int i = 0; i < 3; i++) {
                for (int i1 = 0; i1 < 6; i1++) {
                    upgradeTable[i][i1] = in.readByte();

                    if (i1 == 1 || i1 == 3) {
                        upgradeTable[i][i1] *= 100;
                    } else if (i1 == 0) {
                        upgradeTable[i][i1] *= 1000;
                    }
                }
            }

            in.close();
        } catch (Exception e) {}
    }

    /**
     * Octagonal estimate: the longer side plus half the shorter. (3, 4) gives 5, and (4, 4) gives
     * 6 against a true 5.66.
     */
    private int approxDistance(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int diff = Math.max(ax, ay);
        int diffMin = Math.min(ax, ay) >> 1;

        return diff + diffMin;
    }

    /**
     * Tests whether p lies in the region of dir seen from (x, y). Odd directions are 90 degree
     * wedges around an axis (1 +y, 3 -x, 5 -y, 7 +x); even ones are quadrants (0 +x +y, 2 -x +y, 6
     * +x -y, and any other value, such as 4, -x -y).
     */
    private boolean inOctant(int x, int y, int dir, int px, int py) {
        int dx = px - x;
        int dy = py - y;
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);

        switch (dir) {
        case 0:
            return dy >= 0 && dx >= 0;
        case 1:
            return dy >= 0 && absDy >= absDx;
        case 2:
            return dy >= 0 && dx <= 0;
        case 3:
            return dx <= 0 && absDx >= absDy;
        case 5:
            return dy <= 0 && absDy >= absDx;
        case 6:
            return dy <= 0 && dx >= 0;
        case 7:
            return dx >= 0 && absDx >= absDy;
        default:
            return dy <= 0 && dx <= 0;
        }
    }

    /**
     * The cone joins the two neighbouring regions: facing 1 joins quadrants 0 and 2, the whole +y
     * half plane, and facing 0 joins wedges 7 and 1.
     */
    private boolean inFireCone(int x, int y, int dir, int px, int py) {
        return inOctant(x, y, dir - 1 & 7, px, py) | inOctant(x, y, dir + 1 & 7, px, py);
    }

    /**
     * Dispatches one script by its opcode and returns the opcode, which runScriptLoop uses to
     * pause at a dialogue (0).
     */
    private int runScript(int id) {
        int[] script = scripts[id];

        // Opcode 0 turns the remaining values into dialogueIds pairs. Odd positions are icon offsets
        // from 138 and even positions are text ids, starting at progress 1.
        switch (script[0]) {
        case 0:
            nextState = 5;
            dialogueIds = new int[script.length - 1];

            for (int j = 1; j < script.length; j++) {
                dialogueIds[j - 1] = script[j];
            }

            progress = 1;
            break;

        // 1 sends each listed live unit to patrol row script[1], clearing bits 16 to 27 of word 5
        // before setting them.
        case 1:
            int flags = script[1];

            for (int j = 2; j < script.length; j++) {
                int[] p1 = units[unitIds[script[j]]];

                if ((p1[0] & 0x00FF0000) != 0) {
                    p1[5] &= -268369921;
                    p1[5] |= flags << 16;
                    p1[0] &= -16711681;
                    p1[0] |= 196608;
                }
            }

            break;

        // 2 starts a chain, replacing any earlier one.
        case 2:
            scriptIds = new int[20];

            for (int j = 1; j < script.length; j++) {
                scriptIds[j - 1] = script[j];
            }

            scriptIndex = 0;
            runScriptLoop();
            break;

        // 3 with 0 counts toward stats[0] and ends the wave when reached; 1 counts toward
        // stats[1], at which the game is lost; 2 re-enables the timer pickup.
        case 3:
            if (script[1] == 0) {
                nextState = 2;
                stats[5] += 1;
                fullRepaint = true;

                if (stats[5] == stats[0]) {
                    if (stats[3] != 0) {
                        runScript(stats[3]);
                    } else {
                        nextWave();
                    }
                }
            } else if (script[1] == 1) {
                nextState = 2;
                stats[6] += 1;

                if (stats[6] == stats[1]) {
                    loseGame();
                }
            } else if (script[1] == 2) {
                pausedFlag = true;
            }

            break;

        // 4 opens a door; 5 acts on the object at tile (script[1], script[2]): type 13 changes
        // sprite, others are removed.
        case 4:
            engine.openDoor(script[1], script[2]);
            break;

        case 5:
            int j1 = engine.occupantAt(script[2] * engine.mapCols + script[1]);

            if (j1 != 0) {
                int k2 = (units[j1][0] & 0x000000FF) >> 0;

                if (k2 == 13) {
                    engine.setObjectSprite(j1, 42, 1, false);
                } else {
                    engine.unlinkObject(j1);
                }
            }

            break;

        // 6 selects a tile set entry for the engine.
        case 6:
            engine.selectedIndex = tileSet[script[1]];
            break;

        // 7 keeps the facing in word 4's low 4 bits and writes script[1] into both the weapon
        // field and the level: 7 with 2 gives weapon 2 at level 2. The cooldown is cleared.
        case 7:
            units[1][4] &= 15;
            units[1][4] |= script[1] << 4;
            units[1][4] |= script[1] << 16;
            units[1][8] &= 65535;
            setPlayerMode(786432);
            fullRepaint = true;

            break;

        // 8 explodes at a tile with size script[3] + 1.
        case 8:
            engine.explode(script[1], script[2], script[3] + 1, 0, 0);
            damageArea(script[1], script[2], 99, 0);
            break;

        default:
            break;
        }

        return script[0];
    }

    /**
     * Runs scriptIds in order from scriptIndex. A 0 entry ends the chain and sets scriptIndex to
     * -1. After a dialogue the chain pauses and applyAction resumes it with the next entry.
     */
    private void runScriptLoop() {
        while (scriptIndex < scriptIds.length) {
            if (scriptIds[scriptIndex] == 0) {
                scriptIndex = -1;
                return;
            }

            if (runScript(scriptIds[scriptIndex]) == 0) {
                return;
            }

            scriptIndex += 1;
        }
    }

    /**
     * Makes a unit the player's target if it can be aimed at and is the closest so far. Units
     * below type 9 qualify only while targeting the player, and types 37 and 12 never do. The unit
     * must lie in the fire cone of the player's facing in word 4, and an equal distance goes to
     * the later unit.
     */
    private boolean tryTarget(int id, int dist) {
        int[] p = units[id];
        int type = p[0] & 0x000000FF;

        if (type < 9) {
            int pickI = (p[9] & ~0xffff) >> 16;

            if (pickI != 1) {
                return false;
            }
        } else if (type == 37 || type == 12) {
            return false;
        }

        boolean inCone = false;

        if (inFireCone(units[1][1], units[1][2], units[1][4] & 15, p[1], p[2])) {
            inCone = true;
        }

        boolean taken = false;

        if (inCone) {
            aimMode = 1;

            if (dist <= targetDist) {
                // A type with column 7 set that is not facing the player and is in a calm mode is
                // marked aimMode 2, which makes the player's next hit deal 500.
                if (type < 9 && unitTypes[type][7] == 1 && !inFireCone(p[1], p[2], p[3] & 15, units[1][1], units[1][2])) {
                    int mode = p[0] & 0x00FF0000;

                    if (mode == 131072 || mode == 655360 || mode == 589824 || mode == 196608 || mode == 786432) {
                        aimMode = 2;
                    }
                }

                targetUnit = id;
                targetDist = dist;
                taken = true;
            }
        }

        return taken;
    }

    /**
     * Moves a unit one step in the direction in word 3 and returns its new cell, also stored in
     * word 5's low half. The step is speed × dt in position units (8192 per tile); diagonals scale
     * speed by 46347/65536, about 0.707, so 10 becomes 7. A negative speed walks backward.
     */
    private int moveUnit(int id, int speed, int dt) {
        int[] p = units[id];
        int stepX = 0;
        int stepY = 0;
        int dir = p[3] & 15;
        int health = (p[0] & 0xff00) >> 8;

        int maxX = (engine.mapCols << 13) - 2048;
        int maxY = (engine.mapRows << 13) - 2048;

        if (dir % 2 == 0) {
            speed = speed * 46347 >> 16;
        }

        int step = speed * dt;

        // negative speed moves backwards
        if (step < 0) {
            dir += 4;
            dir &= 7;
            step = -step;
        }

        // Diagonal cases fall through to the next axis: 0 moves +x and +y, 2 +y and -x, 4 -x and
        // -y, 6 -y and +x; each axis stays 2048 inside the map edges.
        switch (dir) {
        case 0:
            if (p[1] + step < maxX) {
                stepX = step;
            }
        case 1:
            if (p[2] + step < maxY) {
                stepY = step;
            }
            break;

        case 2:
            if (p[2] + step < maxY) {
                stepY = step;
            }
        case 3:
            if (p[1] - step > 2048) {
                stepX = -step;
            }
            break;

        case 4:
            if (p[1] - step > 2048) {
                stepX = -step;
            }
        case 5:
            if (p[2] - step > 2048) {
                stepY = -step;
            }
            break;

        case 6:
            if (p[2] - step > 2048) {
                stepY = -step;
            }
        case 7:
            if (p[1] + step < maxX) {
                stepX = step;
            }
            break;

        default:
            break;
        }

        // The unit is taken off the cell index before moving and put back by linkObject below.
        // Without this the unit would block its own destination cell.
        engine.unlinkObject(id);

        int cellX = (p[2] >> 13) * engine.mapCols + (p[1] + stepX >> 13);

        // Each axis is tried on its own so a unit slides along a blocked side. The player ignores
        // hazards; other units avoid hazard cells except in mode 0xB0000, and a live one meeting
        // such a cell starts a detour.
        if (!engine.isBlocked(cellX)) {
            if (id == 1) {
                p[1] += stepX;
            } else if (engine.hazardAt(cellX) == 0) {
                p[1] += stepX;
            } else if ((p[0] & 0x00FF0000) == 720896) {
                p[1] += stepX;
            } else if (health > 0) {
                startDetour(p, p[1], p[2]);
            }
        }

        int cellY = (p[2] + stepY >> 13) * engine.mapCols + (p[1] >> 13);

        if (!engine.isBlocked(cellY)) {
            if (id == 1) {
                p[2] += stepY;
            } else if (engine.hazardAt(cellY) == 0) {
                p[2] += stepY;
            } else if ((p[0] & 0x00FF0000) == 720896) {
                p[2] += stepY;
            } else if (health > 0) {
                startDetour(p, p[1], p[2]);
            }
        }

        int x = p[1];
        int tileX = x >> 13;

        // keep a margin from the left wall
        if ((x & 0x1fff) < 2730 && (tileX == 0 || engine.isBlocked(cellY - 1))) {
            p[1] = (tileX << 13) + 2730;
        }

        int cell = engine.linkObject(id);

        p[5] &= ~0xffff;
        p[5] |= cell;
        return cell;
    }

    /**
     * Moves a unit toward the box at (ox, oy) of size dw by dh and returns true if it was inside
     * before the step. Otherwise it sets the next direction: a unit that did not move starts a
     * detour, and the axis with the smaller gap is taken, or the other one when a gap is 0. The
     * new direction applies from the next call.
     */
    private boolean steerTowards(int id, int ox, int oy, int dw, int dh, int dt) {
        int[] p = units[id];
        int gapX = 0;
        int gapY = 0;
        boolean insideX = false;
        boolean insideY = false;
        int dir = 0;
        int type = p[0] & 0xff;
        int speed = unitTypes[type][1];
        int oldX = p[1];
        int oldY = p[2];

        if (p[1] > ox) {
            if (p[1] < ox + dw) {
                insideX = true;
            } else {
                gapX = (ox + dw) - p[1];
            }
        } else if (p[1] < ox) {
            if (p[1] > ox + dw) {
                insideX = true;
            } else {
                gapX = (ox + dw) - p[1];
            }
        } else {
            insideX = true;
        }

        if (p[2] > oy) {
            if (p[2] < oy + dh) {
                insideY = true;
            } else {
                gapY = (oy + dh) - p[2];
            }
        } else if (p[2] < oy) {
            if (p[2] > oy + dh) {
                insideY = true;
            } else {
                gapY = (oy + dh) - p[2];
            }
        } else {
            insideY = true;
        }

        moveUnit(id, speed, dt);

        if (insideX && insideY) {
            return true;
        }

        if (p[1] == oldX && p[2] == oldY) {
            startDetour(p, ox, oy);
        }

        boolean useY = false;
        boolean useX = false;

        if (gapY == 0) {
            useX = true;
            useY = false;
        } else if (gapX == 0) {
            useX = false;
            useY = true;
        } else if (Math.abs(gapX) < Math.abs(gapY)) {
            useX = true;
        } else {
            useY = true;
        }

        if (useX) {
            if (gapX > 0) {
                dir = 7;
            } else if (gapX < 0) {
                dir = 3;
            } else {
                useY = true;
            }
        }

        if (useY) {
            if (gapY > 0) {
                dir = 1;
            } else if (gapY < 0) {
                dir = 5;
            }
        }

        p[3] &= -16;
        p[3] |= dir;
        return false;
    }

    /**
     * Advances the timers in words 8 and 9 by dt: mode 1 or 3 adds to the 16-bit up-time in word
     * 8's low half, wrapping, mode 2 or 3 lowers the cooldown in its upper half to no less than 0,
     * and invulnerability in word 9's low half always decreases. Example: a cooldown of 120 with
     * dt 50 goes 70, 20, 0.
     */
    private void addCooldown(int id, int dt, int mode) {
        int[] p = units[id];

        if (mode == 1 || mode == 3) {
            int upTime = (p[8] & 0xffff) + dt & 0xffff;
            p[8] &= ~0xffff;
            p[8] |= upTime;
        }

        if (mode == 2 || mode == 3) {
            int cooldown = ((p[8] & ~0xffff) >> 16) - dt;

            if (cooldown < 0) {
                cooldown = 0;
            }

            p[8] &= 65535;
            p[8] |= cooldown << 16;
        }

        int invulnerable = (p[9] & 0xffff) - dt;

        if (invulnerable < 0) {
            invulnerable = 0;
        }

        p[9] &= ~0xffff;
        p[9] |= invulnerable;
    }

    /**
     * Deals dmg from unit aid (0 for the surroundings) to unit vid unless vid is in mode 0. The
     * player is spared while invulnerable; a hit soldier alerts nearby visible idle or patrolling
     * soldiers of types 2 to 5 into 0xE0000.
     */
    private void attackUnit(int aid, int vid, int dmg, boolean noKnockback) {
        int[] p = units[vid];

        if ((p[0] & 0x00FF0000) == 0) {
            return;
        }

        int type = p[0] & 0xff;
        boolean knockback = false;

        // When tryTarget flagged the target as taken from behind (aimMode 2), a player attack deals
        // 500, more than any 8-bit health value.
        if (aimMode == 2 && aid == 1) {
            dmg = 500;
        }

        int health = ((p[0] & 0x0000FF00) >> 8) - dmg;

        if (vid == 1) {
            if ((p[9] & 0xffff) > 0) {
                return;
            }

            hudRepaintTimer = 300;
            fullRepaint = true;
        } else if (type < 9) {
            if (type == 6) {
                noKnockback = true;
            }

            // alert visible soldiers close to the victim
            for (int k2 = 0; k2 < unitIds.length; k2++) {
                int[] other;
                int otherType;
                int otherMode;

                if (unitIds[k2] != 0 && ((other = units[unitIds[k2]])[5] & 0xf0000000) == 268435456
                        && approxDistance(p[1] - other[1], p[2] - other[2]) < 32000
                        && ((otherType = other[0] & 0xff) == 2 || otherType == 5 || otherType == 4 || otherType == 3)
                        && ((otherMode = other[0] & 0xff0000) == 131072 || otherMode == 196608)) {
                    other[0] &= -16711681;
                    other[0] |= 917504;
                }
            }
        }

        // At 0 health the player ends a difficulty 2 run with results or goes to game over; any
        // other unit is set to mode 0 and scored in difficulty 2 or counted in deaths, and objects
        // of type 9 and up are removed, may explode by column 3 and run their script.
        if (health <= 0) {
            health = 0;

            if (aid == 1) {
                targetUnit = 0;
                targetDist = Integer.MAX_VALUE;
            }

            if (vid == 1) {
                if (difficulty == 2) {
                    nextState = 12;

                    if (score > bestScore) {
                        bestScore = score;
                        saveScore();
                    }
                } else {
                    p[0] &= -16711681;
                    nextState = 13;
                }
            } else {
                p[0] &= -16711681;

                // In difficulty 2 each kill of a type scores its current cost and raises that cost
                // by 10. For type 2 that is 100, then 110, 120 and so on; types 9 and up score
                // nothing.
                if (difficulty == 2) {
                    if (type < 9) {
                        score += killScores[type];
                        killScores[type] += 10;
                    }
                } else {
                    deaths += 1;
                }

                if (type >= 9) {
                    engine.unlinkObject(vid);

                    if (unitTypes[type][3] > 0) {
                        engine.explode(p[1] >> 13, p[2] >> 13, unitTypes[type][3] - 1, 0, aid);
                    }

                    int l2;

                    if ((l2 = p[4] & 0x0000FFF0) != 0) {
                        runScript(l2 >> 4);
                    }

                    // Both branches test type == 14, so the explode branch is never reached.
                    if (type == 14) {
                        l2 = createObject(15, 0, p[1] >> 13, p[2] >> 13);
                        engine.setObjectSprite(l2, 40, 1, true);
                    } else if (type == 14) {
                        engine.explode(p[1] >> 13, p[2] >> 13, 1, 0, aid);
                    }
                } else {
                    // A dying soldier that can be knocked back takes the knockback instead of
                    // running its script now; updateUnits runs it when mode 0x60000 ends at 0
                    // health.
                    if (vid != 1 && type < 9 && !noKnockback) {
                        knockback = true;
                    } else {
                        int l2;

                        if ((l2 = p[4] & 0x0000FFF0) != 0) {
                            runScript(l2 >> 4);
                        }
                    }

                    if (type == 6) {
                        int tileX = p[1] >> 13;
                        int tileY = p[2] >> 13;
                        engine.spreadEffect(tileX, tileY, 0, 536870912, 6000, 0);
                        engine.spreadEffect(tileX - 1, tileY, 0, 536870912, 5750, 0);
                        engine.spreadEffect(tileX, tileY - 1, 0, 536870912, 5500, 0);
                        engine.spreadEffect(tileX - 1, tileY - 1, 0, 536870912, 5250, 0);
                    }
                }
            }
        } else if (type < 9 && !noKnockback) {
            knockback = true;
        } else {
            // Hits without knockback leave a type 42 effect on the victim's tile.
            createObject(42, 0, p[1] >> 13, p[2] >> 13);
        }

        p[0] &= -65281;
        p[0] |= health << 8;

        // Soldiers, the player included, get 500 ms of invulnerability after a hit unless
        // knockback is off.
        if (type < 9 && !noKnockback) {
            p[9] &= ~0xffff;
            p[9] |= 500;
        }

        if (knockback) {
            if (vid == 1) {
                // push the player away from the attacker, then restore the facing
                int oldFacing = units[1][3] & 15;
                int attackerFacing = units[aid][3] & 15;
                attackerFacing += 4;
                int away = attackerFacing & 7;
                units[1][3] &= -16;
                units[1][3] |= away;
                // moveUnit reverses the direction for the negative speed, so the player moves
                // along the attacker's facing, 1500 units on a straight direction.
                moveUnit(1, -10, 150);
                units[1][3] &= -16;
                units[1][3] |= oldFacing;
                return;
            }

            // 0x60000 uses speed 10 for 500 ms by default; a player's hit uses upgradeTable
            // columns 4 and 5, so damage 20 with multiplier 30 gives 600 ms, and types with column
            // 6 of 0 keep a quarter.
            p[0] &= -16711681;
            p[0] |= 393216;
            int speed = 10;
            int duration = 500;

            if (aid == 1) {
                int level = (units[1][4] & ~0xffff) >> 16;
                int mult = upgradeTable[level][5];
                speed = upgradeTable[level][4];
                duration = dmg * mult;
            }

            if (unitTypes[type][6] == 0) {
                duration >>= 2;
            }

            p[6] = speed;
            p[7] = speed;

            // The victim faces away from the attacker so the backward step carries it along the
            // attacker's facing; a 500 damage hit gets no knockback time.
            if (dmg < 500) {
                int attackerFacing = units[aid][3] & 15;
                attackerFacing += 4;
                int dir = attackerFacing & 7;
                p[3] &= -16;
                p[3] |= dir;
            } else {
                duration = 0;
            }

            p[8] &= 65535;
            p[8] |= duration << 16;
        }
    }

    /**
     * Lets a unit react to the player and offers it as a target. react is forced off for types 1,
     * 7 and 8 and for type 5 in 0xC0000, 0x80000, 0x50000 or 0x100000. A visible reacting unit
     * within column 3 that faces the player attacks (0x80000), out of its cone it chases
     * (0x40000), and within column 2 facing the player it chases too. Within the weapon range the
     * result is tryTarget's.
     */
    private boolean checkEngage(int id, int dist, boolean react) {
        int[] p = units[id];
        boolean visible = (p[5] & 0xf0000000) == 268435456;
        int type = (p[0] & 0xff) >> 0;
        int mode = p[0] & 0xff0000;

        switch (type) {
        case 1:
        case 7:
        case 8:
            react = false;
            break;

        case 5:
            if (mode != 786432 && mode != 524288 && mode != 327680 && mode != 1048576) {
                break;
            }

            react = false;
            break;

        case 6: {
            if (mode != 262144 && mode != 524288 && mode != 327680) {
                break;
            }

            int facing = (p[4] & 0xf) >> 0;
            int dir = chooseDirection(id, dist, 1);

            // Type 6 in 0x40000, 0x80000 or 0x50000 turns within limits set by its base facing in
            // word 4: base 7 allows 6, 7 and 0, base 1 allows 0, 1 and 2.
            if (facing == 7) {
                if (dir < 7 && dir >= 4) {
                    dir = 6;
                } else if (dir < 4) {
                    dir = 0;
                }
            } else if (facing == 1) {
                if (dir > 2 && dir <= 4) {
                    dir = 2;
                } else if (dir > 4) {
                    dir = 0;
                }
            }

            if (dir >= 0) {
                p[3] &= ~0xf;
                p[3] |= dir;
            }

            break;
        }

        default:
            break;
        }

        if (visible) {
            if (react) {
                if (dist <= unitTypes[type][3]) {
                    if (inFireCone(p[1], p[2], p[3] & 0xf, units[1][1], units[1][2])) {
                        if (mode != 327680) {
                            p[0] &= ~0xff0000;
                            p[0] |= 0x80000;
                        }
                    } else if (mode == 524288 || mode == 327680) {
                        p[0] &= ~0xff0000;
                        p[0] |= 0x40000;
                    }
                } else if (dist < unitTypes[type][2] && inFireCone(p[1], p[2], p[3] & 0xf, units[1][1], units[1][2])) {
                    p[0] &= ~0xff0000;
                    p[0] |= 0x40000;
                }
            }

            if (dist < upgradeTable[(units[1][4] & ~0xffff) >> 16][0]) {
                return tryTarget(id, dist);
            }
        }

        return false;
    }

    // steps along the grid line from the unit towards the player, stopping at walls
    private boolean hasClearLine(int id) {
        // Checks major + 1 cells from the unit's own cell (word 5); an obstacle blocks the line
        // unless the unit is its occupant. Example: 4 tiles across and 2 down checks 5 cells, with
        // side steps after the first and third.
        int[] player = units[1];
        int[] other = units[id];
        int px = player[1] >> 13;
        int py = player[2] >> 13;
        int ox = other[1] >> 13;
        int oy = other[2] >> 13;
        int major = Math.abs(px - ox);
        int minorAbs = Math.abs(py - oy);
        int stepX = 1;

        if (px < ox) {
            stepX = -1;
        }

        int mainX = stepX;
        int stepY = engine.mapCols;

        if (py < oy) {
            stepY = -stepY;
        }

        int mainY = stepY;
        int minor;

        // The longer axis becomes the main step and the shorter one the occasional side step. A
        // step in y is one full map row (mapCols).
        if (major >= minorAbs) {
            stepX = 0;
            mainY = 0;
            minor = minorAbs;
        } else {
            mainX = 0;
            stepY = 0;
            minor = major;
            major = minorAbs;
        }

        int length = major;
        int error = major >> 1;
        int cell = (other[5] & 0xffff) >> 0;
        int sideStep = stepX + stepY;
        int mainStep = mainX + mainY;

        for (; major >= 0; major--) {
            if (engine.isObstacle(cell) && engine.occupantAt(cell) != id) {
                return false;
            }

            if ((error += minor) >= length) {
                error -= length;
                cell += sideStep;
            }

            cell += mainStep;
        }

        return true;
    }

    /**
     * Draws the help text centred, wrapped to the screen width minus 16; nothing is drawn during
     * the blocking load stage. With y of -1 it starts a quarter of the way down: 3 lines of 15 px
     * on a 208 px screen start at (198 - 45) >> 2 = 38.
     */
    public final void drawMessage(Graphics g, int y, boolean visible, int color) {
        if (state == 1 && spriteFlags[0] == 0) {
            return;
        }

        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);

        if (helpLines == null) {
            int textId = stats[8];
            int wrapWidth = (screenWidth - 4) - (8 + (defaultMode() << 1));

            if (difficulty == 2) {
                textId = 44;
            }

            helpLines = TextRenderer.wrap(ResourceLoader.getText(textId), wrapWidth, font);
        }

        int lineY = y;

        if (y == -1) {
            int h = screenHeight;
            h -= 10;
            lineY = (h - helpLines.length * font.getHeight()) >> 2;
        }

        g.setColor(color);

        if (visible) {
            g.setFont(font);

            for (int k = 0; k < helpLines.length; k++) {
                g.drawString(helpLines[k], screenWidth >> 1, lineY, 17);
                lineY += font.getHeight();
            }
        }
    }

    // sends the unit to a neighbouring tile towards the given point for a short while
    private void startDetour(int[] p, int x, int y) {
        int tileX = p[1] >> 13;
        int tileY = p[2] >> 13;
        int goalX = x >> 13;
        int goalY = y >> 13;
        int dx;

        // When already aligned on an axis the step is -1 or 1 at random, since nextRandom() & 2 is
        // 0 or 2.
        if (tileX < goalX) {
            dx = 1;
        } else if (tileX > goalX) {
            dx = -1;
        } else {
            dx = -1 + (engine.nextRandom() & 2);
        }

        int dy;

        if (tileY < goalY) {
            dy = 1;
        } else if (tileY > goalY) {
            dy = -1;
        } else {
            dy = -1 + (engine.nextRandom() & 2);
        }

        // The detour lasts 2000 ms in mode 0xA0000, which updateUnits walks like a wander point.
        p[10] = 0;
        int nx = tileX + dx;
        int ny = tileY + dy;
        p[10] |= nx << 0;
        p[10] |= ny << 8;
        p[10] |= 2000 << 16;
        p[0] &= ~0xff0000;
        p[0] |= 0xa0000;
    }

    /**
     * Returns a facing toward the target for a unit that keeps straight facings. A straight facing
     * in word 3 is stored in word 4, and a diagonal one falls back to the stored value. When the
     * target is off to one side by more than half of range the result turns to the diagonal on
     * that side; facing 0 stays 0 and 2, 4 and 6 give -1. Example: facing 1, range 20000 and the
     * target 12000 to the right yields 0.
     */
    private int chooseDirection(int id, int range, int targetId) {
        int dir;

        if ((dir = (units[id][3] & 0xf) >> 0) != 1 && dir != 3 && dir != 5 && dir != 7) {
            dir = (units[id][4] & 0xf) >> 0;
        } else {
            units[id][4] &= ~0xf;
            units[id][4] |= dir << 0;
        }

        int result = dir;
        int x = units[id][1];
        int y = units[id][2];
        int tx = units[targetId][1];
        int ty = units[targetId][2];
        int absX = Math.abs(x - tx);
        int absY = Math.abs(y - ty);

        switch (dir) {
        case 0:
            break;
        case 1:
            if (tx > x) {
                if (absX > range >> 1) {
                    result = 0;
                }
                break;
            }

            if (absX > range >> 1) {
                result = 2;
            }
            break;
        case 3:
            if (ty > y) {
                if (absY > range >> 1) {
                    result = 2;
                }
                break;
            }

            if (absY > range >> 1) {
                result = 4;
            }
            break;
        case 5:
            if (tx > x) {
                if (absX > range >> 1) {
                    result = 6;
                }
                break;
            }

            if (absX > range >> 1) {
                result = 4;
            }
            break;
        case 7:
            if (ty > y) {
                if (absY > range >> 1) {
                    result = 0;
                }
                break;
            }

            if (absY > range >> 1) {
                result = 6;
            }
            break;
        default:
            result = -1;
            break;
        }

        return result;
    }

    /**
     * Leads to the game-over message, whose fire key rereads the save.
     */
    private void loseGame() {
        nextState = 13;
        levelOpening = 0;
        reloadSprites = false;
    }

    /**
     * Counts the wave, saves it and shows the win message; the following wipe loads the next level
     * with sprites reloaded.
     */
    private void nextWave() {
        stats[7] += 1;
        stats[8] = -1;
        saveSettings();
        nextState = 9;
        levelOpening = 0;
        reloadSprites = true;
    }

    /**
     * Damages objects on tile (x, y); tiles off the map are ignored. It walks the tile's chain,
     * stopping at the first slot of 300 or more; soldiers are hit by any nonzero source and
     * objects with column 2 set only by sources below 300, and a live type 6 takes 100 instead of
     * dmg.
     */
    public final void damageArea(int x, int y, int dmg, int srcId) {
        if (x >= 0 && y >= 0 && x < engine.mapCols && y < engine.mapRows) {
            int tile = y * engine.mapCols + x;
            int obj = engine.occupantAt(tile);

            if (obj == 0) {
                return;
            }

            for (; obj != 0 && obj < 300; obj = engine.nextInChain(obj)) {
                int type;

                if ((type = units[obj][0] & 0x000000FF) < 9 || unitTypes[type][2] == 1 && srcId < 300) {
                    if (type == 6 && srcId != 0) {
                        if ((units[obj][0] & 0xff0000) != 0) {
                            attackUnit(srcId, obj, 100, false);
                        }
                    } else if (srcId != 0) {
                        attackUnit(srcId, obj, dmg, false);
                    }
                }
            }
        }
    }

    /**
     * Open resource and palette of the group loadSpriteGroup is loading, cleared when it finishes;
     * state 1 also clears them before loading a level.
     */
    private DataInputStream dataStream;
    private byte[] palette;

    /**
     * Shot offsets in tiles for each of the 8 directions as x, y pairs: row 0 reaches 3 tiles on
     * diagonals and 4 straight, row 1 reaches 2 and 3. Direction 1 gives (0, 4) and 7 gives (4,
     * 0).
     */
    private static final byte[][] dirOffsets = {
        {3, 3, 0, 4, -3, 3, -4, 0, -3, -3, 0, -4, 3, -3, 4, 0},
        {2, 2, 0, 3, -2, 2, -3, 0, -2, -2, 0, -3, 2, -2, 3, 0}
    };
}
