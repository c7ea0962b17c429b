/*
 * Runs menu, text, text-entry and branching scenes described by the resource stream "m", and keeps
 * the scene state in static fields shared by all instances. loadScene seeks to a scene's entry and
 * reads its mode and two linked scene ids. For menus and panels it sets needsLoad, so the next
 * update call builds the screen with buildScene from the rest of the stream. Key presses and
 * commands only latch input flags or edit the typed text. update consumes those flags once per
 * tick to move the selection, cycle choices or run the selected row's action bits through
 * runActions. Result scenes instead set a pending level that applyPending hands to Settings, and
 * onResult later resumes at one of the two linked scenes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScene implements ScreenListener {
    /**
     * Counts link openings in scene 13 and is sent as the clk parameter; it is reset when scene 2
     * leads to scene 13.
     */
    private int clickCount;
    /**
     * Nine header ints from the resource, filled once by the constructor and returned by
     * getValues.
     */
    private static int[] values;
    /**
     * One row of eight columns per shown menu item: 0 the item's first byte (replaced by the
     * choice slot when there are choices), 1 target scene, 2 action bits, 3 choice count, 4 first
     * label index, 5 setting byte count, 6 first setting index, 7 state; panels use row 0 only.
     */
    private static int[][] table;
    /**
     * Every choice label of the current menu in the form "text [choice]", grouped per item and
     * starting at the index in column 4.
     */
    private static String[] labels;
    /**
     * Slot and value pairs that action bit 5 writes into Settings.
     */
    private static int[] indices;
    /**
     * Counts only the rows actually shown, so it bounds the menu selection.
     */
    private static int itemCount;
    /**
     * The two scene ids read after the mode byte; secondScene is where back and the end of a text
     * box lead.
     */
    private static int startScene;
    private static int secondScene;
    /**
     * 0 menu, 1 text panel, 2 text box, 3 text entry, 4 to 6 result scenes, 7 branch.
     */
    private static int mode;
    /**
     * Positioned by loadScene at the scene body; buildScene closes it except for text-box scenes.
     */
    private static DataInputStream stream;
    /**
     * Set by loadScene for modes other than 4 to 7, so the next update builds the screen.
     */
    private static boolean needsLoad;
    /**
     * Input latched by keyPressed and commandAction and consumed by the next update; the two
     * directions are -1, 0 or 1.
     */
    private static boolean fireRequested;
    private static boolean backRequested;
    private static int verticalInput;
    private static int horizontalInput;
    private static ScreenManager screenManager;
    private static Command[] commands;
    /**
     * resultCode is the level applyPending hands to Settings when resultPending is set; 4 comes
     * from action bit 1.
     */
    private static boolean resultPending;
    private static int resultCode;
    /**
     * Multi-tap letters for each digit key 0-9, read by the constructor.
     */
    private static String[] keyLetters = new String[10];
    /**
     * Text being typed in a mode 3 scene, at most 20 characters, saved to the label of inputSlot
     * after each change.
     */
    private StringBuffer inputText;
    /**
     * Digit of the last press, or -1 once the multi-tap pause ends; pressing the same digit again
     * cycles its letters.
     */
    private int lastKey = -1;
    private int letterIndex;
    /**
     * Countdown set to 1200 by a digit press and lowered by update's delta.
     */
    private int keyTimeout;
    /**
     * False while the last multi-tap letter may still change; update sets it once the timeout ends
     * and the text is redrawn.
     */
    private boolean inputIdle = true;
    private int inputSlot;
    /**
     * 1 types digits directly; any other value uses multi-tap letters, and 0 also shows a '_'
     * cursor.
     */
    private int inputMode;
    /**
     * A CANCEL command shown in place of BACK while the typed text is not empty; it deletes the
     * last character.
     */
    private Command confirmCommand;

    /**
     * Reads the header and the multi-tap tables once, sizes savedRows to the scene count and loads
     * scene 2; read failures are swallowed.
     */
    public StoryScene(ScreenManager gameCanvas) {
        try {
            screenManager = gameCanvas;
            stream = new DataInputStream(this.getClass().getResourceAsStream("m"));
            values = new int[9];
            int sceneCount;
            // The file starts with a one-byte scene count and that many two-byte offset entries;
            // skipping them reaches the nine header ints.
            readValue(-(sceneCount = readValue(2)) * 2);
            for (int i = 0; i < 9; ++i) {
                values[i] = readValue(4);
            }
            // Skips a block whose length is the signed short just before it.
            readValue(-readValue(3));
            int i = 0;
            do {
                final StringBuffer sb = new StringBuffer();
                int j = 0;
                // Each string is a one-byte length followed by one byte per character.
                for (int length = readValue(2); j < length; ++j) {
                    sb.append((char) readValue(2));
                }
                keyLetters[i] = sb.toString();
            } while (++i < 10);
            stream.close();
            stream = null;
            // One saved selection per scene, indexed by scene id minus 1.
            Settings.savedRows = new int[sceneCount];
            loadScene(2);
        }
        catch (Exception ex) {}
    }

    public final int[] getValues() {
        return values;
    }

    /**
     * Sets up a scene given by the caller rather than read from the resource: the second argument
     * becomes itemCount and, in mode 3, the input mode, and the text starts from label slot 0.
     */
    public final void enterScene(final int sceneMode, final int inputMode, final Command[] sceneCommands) {
        mode = sceneMode;
        itemCount = inputMode;
        Settings.selectedRow = 0;
        if (mode == 3) {
            this.confirmCommand = new Command(ResourceLoader.getText(-1), Command.CANCEL, 1);
            this.inputMode = inputMode;
            this.inputSlot = 0;
            final String label = Settings.getLabel(0);
            this.inputText = new StringBuffer();
            if (label != null) {
                this.inputText.append(label);
            }
            TextRenderer.setText(this.inputText.toString() + "_");
        }
        commands = sceneCommands;
        if (sceneCommands != null) {
            refreshCommands();
        }
    }

    /**
     * Reads the scene header and leaves the stream open at the scene body, which buildScene reads
     * on the next update call. Scene 14 has no data and runs action bit 1 instead.
     */
    public final void loadScene(int scene) {
        if (scene == 14) {
            runActions(2);
            return;
        }
        // A stream that no buildScene closed (text, branch and result scenes) is closed here.
        try {
            stream.close();
        }
        catch (Exception ex) {}
        stream = new DataInputStream(this.getClass().getResourceAsStream("m"));
        // Scene ids start at 1: skipping the count byte plus 2(scene-1) entry bytes reaches its entry,
        // e.g. scene 3 skips 5 bytes.
        readValue(-(scene * 2 - 1));
        // The signed short at the entry is an offset, counted from just past the entry, to the
        // scene's data.
        readValue(-readValue(3));
        mode = readValue(2);
        // A branch scene skips one byte, then skips as many following one-byte scene ids as the
        // given settings slot holds, and loads the id it lands on; a slot holding 2 loads the
        // third id.
        if (mode == 7) {
            readValue(2);
            readValue(-Settings.getSlot(readValue(2)));
            loadScene(readValue(2));
        }
        else {
            startScene = readValue(2);
            secondScene = readValue(2);
            // Modes 4 to 6 are result scenes with codes 1 to 3 and build no screen; every other
            // mode gets code 0 and is built by the next update.
            switch (mode) {
                case 4:
                    resultCode = 1;
                    break;
                case 5:
                    resultCode = 2;
                    break;
                case 6:
                    resultCode = 3;
                    break;
                default:
                    resultCode = 0;
                    needsLoad = true;
                    break;
            }
            // The level change is applied in applyPending(), once the screen is shown.
            if (Settings.getLevel() != resultCode) {
                resultPending = true;
            }
            // Branch scenes are not recorded as the current scene.
            Settings.setScene(scene);
        }
        // The old scene's commands leave the screen here; buildScene creates the new ones.
        if (commands != null) {
            for (int j = 0; j < commands.length; ++j) {
                if (commands[j] != null) {
                    screenManager.removeCommand(commands[j]);
                }
            }
        }
        commands = null;
        this.confirmCommand = null;
    }

    /**
     * Reads the scene body from where loadScene left the stream: a style byte and title text id,
     * then, outside text-box mode, an image id, a hide-title flag and the commands, followed by
     * menu items or panel data.
     */
    private void buildScene() {
        final int style = readValue(2);
        final int titleId = readValue(3);
        table = new int[1][8];
        if (mode == 2) {
            // Text-box scenes fill the screen minus a 20-pixel margin, get no commands, and leave
            // the stream open for loadScene to close.
            TextRenderer.initTextBox(20, 20, GameMIDlet.screenWidth - 40, GameMIDlet.screenHeight - 40, 255, style, new int[]{-1, -1, -1});
            TextRenderer.setText(ResourceLoader.getText(titleId));
            return;
        }
        final Image image = ResourceLoader.loadImage(readValue(4));
        String title = ResourceLoader.getText(titleId);
        // A signed byte where any non-zero value hides the title; the language menu ignores it and
        // always shows the title.
        if (readValue(1) != 0) {
            title = null;
        }
        commands = new Command[readValue(2)];
        for (int i = 0; i < commands.length; ++i) {
            // Each command is a text id and a one-byte MIDP command type, and all get priority 1.
            commands[i] = new Command(ResourceLoader.getText(readValue(3)), readValue(2), 1);
        }
        if (mode == 0) {
            itemCount = 0;
            // Scene 10 lists the language names instead of items from the stream and starts on the
            // language kept in slot 2.
            if (Settings.getScene() == 10) {
                final String[] languageNames;
                final int length = (languageNames = ResourceLoader.getLanguageNames()).length;
                TextRenderer.initMenu(length, image, ResourceLoader.getText(titleId), style, 0, 0, -1, -1, null);
                for (int j = 0; j < languageNames.length; ++j) {
                    TextRenderer.setItem(j, null, languageNames[j], 0);
                    ++itemCount;
                }
                Settings.selectedRow = Settings.savedRows[Settings.getScene() - 1] = Settings.getSlot(2);
                TextRenderer.scroll(0);
            }
            else {
                final int rowCount = readValue(2);
                TextRenderer.initMenu(rowCount, image, title, style, 0, 0, -1, -1, null);
                table = new int[rowCount][8];
                // The label and index arrays are sized by counts stored in the stream, not by
                // counting the items.
                labels = new String[readValue(2)];
                indices = new int[readValue(2)];
                int labelCount = 0;
                int indexCount = 0;
                for (int k = 0; k < rowCount; ++k) {
                    int value = readValue(2);
                    int state;
                    // A non-zero flag replaces the state with Settings.getCount of the item's
                    // first byte. State 1 hides the item; other non-zero states show it, but fire
                    // and left/right then do nothing.
                    if ((state = readValue(2)) != 0) {
                        state = Settings.getCount(value);
                    }
                    // Rows are stored at itemCount, so hidden items leave no gap and the trailing
                    // rows of table stay zero.
                    table[itemCount][7] = state;
                    if (state != 1) {
                        table[itemCount][0] = value;
                        String s = ResourceLoader.getText(readValue(3));
                        Image itemImage = ResourceLoader.loadImage(readValue(4));
                        table[itemCount][1] = readValue(2);
                        table[itemCount][2] = readValue(2);
                        value = readValue(2);
                        table[itemCount][3] = value;
                        table[itemCount][4] = labelCount;
                        // With choices, column 0 becomes the settings slot that holds the chosen
                        // index, and the shown text is that choice's label; with labelCount 3 and
                        // a slot value of 1, labels[4] is shown.
                        if (value > 0) {
                            table[itemCount][0] = readValue(2);
                            int shownLabel = labelCount + Settings.getSlot(table[itemCount][0]);
                            for (int l = 0; l < value; ++l) {
                                labels[labelCount] = s + " [" + ResourceLoader.getText(readValue(3)) + "]";
                                ++labelCount;
                            }
                            s = labels[shownLabel];
                        }
                        // The pairs written by action bit 5 are copied into indices; column 5
                        // keeps their byte count and column 6 where they start.
                        if ((value = readValue(2)) > 0) {
                            for (int j = 0; j < value; ++j) {
                                indices[indexCount] = readValue(2);
                                ++indexCount;
                            }
                        }
                        table[itemCount][5] = value;
                        table[itemCount][6] = indexCount - value;
                        TextRenderer.setItem(itemCount, itemImage, s, state);
                        ++itemCount;
                    }
                    else {
                        // skip the data of an item that is not shown
                        readValue(-8);
                        final int choices = readValue(2);
                        // The 8 bytes skipped above are the text id (2), image id (4), target byte
                        // and action byte. Here 3 choices skip three 2-byte text ids plus the slot
                        // byte, 7 bytes in all, and then the index bytes are skipped by their
                        // count.
                        readValue(-(choices * 2 + Math.min(1, choices)));
                        readValue(-readValue(2));
                    }
                }
            }
        }
        else {
            String label = null;
            // Clearing inputIdle lets the first update redraw the text, with the cursor when the
            // input mode is 0.
            if (mode == 3) {
                this.confirmCommand = new Command(ResourceLoader.getText(-1), Command.CANCEL, 1);
                this.inputSlot = readValue(2);
                this.inputMode = readValue(2);
                final String savedLabel = Settings.getLabel(this.inputSlot);
                this.inputText = new StringBuffer();
                if (savedLabel != null) {
                    this.inputText.append(savedLabel);
                }
                label = this.inputText.toString();
                this.inputIdle = false;
            }
            else if (mode == 1) {
                label = ResourceLoader.getText(readValue(3));
            }
            table[0][7] = 0;
            // A panel acts as one fixed row, so firing runs its action bits with startScene as the
            // target.
            table[0][1] = startScene;
            table[0][2] = readValue(2);
            final int byteCount = readValue(2);
            table[0][5] = byteCount;
            // Only the first byteCount entries are filled; runActions reads them as pairs from
            // index 0.
            indices = new int[byteCount * 2];
            for (int j = 0; j < byteCount; ++j) {
                indices[j] = readValue(2);
            }
            TextRenderer.initPanel(image, title, style, 0, 0, -1, -1, null);
            TextRenderer.setText(label);
        }
        try {
            stream.close();
        }
        catch (Exception ex) {}
        stream = null;
        // Restores the row last selected in this scene; action bit 0 zeroes the target's saved
        // row, so a scene entered from an item starts on its first row.
        Settings.selectedRow = Settings.savedRows[Settings.getScene() - 1];
        refreshCommands();
        TextRenderer.scroll(0);
    }

    /**
     * Removes each command before adding it so none is added twice. While mode 3 text is not
     * empty, BACK is left off and the CANCEL command that deletes a character is added instead.
     */
    private void refreshCommands() {
        if (this.confirmCommand != null) {
            screenManager.removeCommand(this.confirmCommand);
        }
        for (int i = 0; i < commands.length; ++i) {
            screenManager.removeCommand(commands[i]);
            if (mode != 3 || this.inputText.length() == 0 || commands[i].getCommandType() != Command.BACK) {
                screenManager.addCommand(commands[i], null);
            }
        }
        if (mode == 3 && this.inputText.length() != 0) {
            screenManager.addCommand(this.confirmCommand, null);
        }
    }

    // each set bit of actions selects one action, highest bit first
    private void runActions(int actions) {
        // Bits are tested by subtraction, so actions must be in 0..255. Bits 3, 4, 6 and 7 are used up
        // with no action. Bit 5 applies settings and bit 2 cycles a choice before bit 0 loads the
        // target scene.
        for (int i = 7; i >= 0; --i) {
            int bit = 1;
            for (int j = 0; j < i; ++j) {
                bit <<= 1;
            }
            if (actions >= bit) {
                switch (i) {
                    case 1: {
                        GameMIDlet gameMIDlet;
                        String url;
                        // The link opens only in scene 13 when the app property holding it is set;
                        // in every other case just the result below applies.
                        if (Settings.getScene() == 13 && (url = (gameMIDlet = GameMIDlet.getInstance()).getAppProperty("DChoc-MoreGames-URL")) != null) {
                            // A link ending in '?' takes the parameters directly; any other link
                            // gets '&' first.
                            if (url.charAt(url.length() - 1) != '?') {
                                url += "&";
                            }
                            if (gameMIDlet.session != null) {
                                url = url + "tok=" + gameMIDlet.session.getToken();
                            }
                            // The counter rises before each opening, so each request carries a new
                            // clk value.
                            String clickUrl = url + "&clk=" + ++this.clickCount;
                            String carrier;
                            if ((carrier = gameMIDlet.getAppProperty("DChoc-Carrier-ID")) != null) {
                                clickUrl = clickUrl + "&car=" + carrier;
                            }
                            final String[] languageCodes = ResourceLoader.getLanguageCodes();
                            // The language code is chosen by the index in settings slot 2, the
                            // same slot the language menu writes.
                            String fullUrl = clickUrl + "&lng=" + languageCodes[Settings.getSlot(2)];
                            // Music is switched off, which closes the player, around
                            // platformRequest. If the request fails, the method returns before
                            // setting result 4 and before any lower bits run.
                            GameMIDlet.getInstance().midiPlayer.setEnabled(false);
                            try {
                                gameMIDlet.platformRequest(fullUrl);
                            }
                            catch (Exception ex) {
                                GameMIDlet.getInstance().midiPlayer.setEnabled(true);
                                return;
                            }
                            GameMIDlet.getInstance().midiPlayer.setEnabled(true);
                        }
                        // Result 4 is handed to Settings by the next applyPending.
                        resultCode = 4;
                        resultPending = true;
                        break;
                    }
                    case 0: {
                        // The target scene comes from column 1 of the selected row; zeroing its
                        // saved row makes it open at the top.
                        final int target = table[Settings.selectedRow][1];
                        if (Settings.getScene() == 2 && target == 13) {
                            this.clickCount = 0;
                        }
                        Settings.savedRows[target - 1] = 0;
                        loadScene(target);
                        break;
                    }
                    case 2: {
                        // Java's % keeps the sign, so a step left from 0 gives -1, which is mapped
                        // to the last choice: slot 0, step -1 and 3 choices give 2, and slot 2
                        // with step +1 gives 0.
                        int choice = (Settings.getSlot(table[Settings.selectedRow][0]) + horizontalInput) % table[Settings.selectedRow][3];
                        if (choice < 0) {
                            choice = table[Settings.selectedRow][3] - 1;
                        }
                        Settings.setSlot(table[Settings.selectedRow][0], choice);
                        // Redraws the row with the new choice's label, found by offsetting the
                        // item's first label in column 4.
                        TextRenderer.setItem(Settings.selectedRow, null, labels[table[Settings.selectedRow][4] + choice], 0);
                        TextRenderer.scroll(0);
                        break;
                    }
                    case 5: {
                        final int byteCount = table[Settings.selectedRow][5];
                        final int first = table[Settings.selectedRow][6];
                        // k runs in steps of 2 up to the byte count, so 4 bytes write 2 pairs.
                        for (int k = 0; k < byteCount; k += 2) {
                            Settings.setSlot(indices[first + k], indices[first + k + 1]);
                        }
                        break;
                    }
                }
                actions -= bit;
            }
        }
    }

    /**
     * Resets the level to 0; result 1 then loads startScene, 2 loads secondScene, and 3 only
     * resets the level.
     */
    public final void onResult(final int result) {
        Settings.setLevel(0);
        switch (result) {
            case 1: {
                loadScene(startScene);
                return;
            }
            case 2: {
                loadScene(secondScene);
                break;
            }
            case 3: {}
        }
    }

    /**
     * Applies a level change noted by loadScene or runActions, clearing the text first; it does
     * nothing when none is pending.
     */
    public final void applyPending() {
        if (resultPending) {
            TextRenderer.clear();
            Settings.setLevel(resultCode);
            resultPending = false;
        }
    }

    public final void activate() {
    }

    /**
     * The tick: delta is taken off the multi-tap timeout, which each key press sets
     * to 1200.
     */
    public final void update(final int delta, final int time) {
        this.keyTimeout -= delta;
        this.keyTimeout = Math.max(0, this.keyTimeout);
        // When the multi-tap pause ends the last letter is fixed, and lastKey -1 makes the next
        // press of the same digit add a new letter; text already at 20 characters skips this.
        if (this.keyTimeout == 0 && !this.inputIdle && mode == 3 && this.inputText.length() < 20) {
            this.lastKey = -1;
            if (this.inputMode == 0) {
                TextRenderer.setText(this.inputText.toString() + "_");
            }
            else {
                TextRenderer.setText(this.inputText.toString());
            }
            TextRenderer.scroll(0);
            this.inputIdle = true;
        }
        // Building happens here rather than in loadScene, and input latched before it is dropped
        // so it does not act on the new screen.
        if (needsLoad) {
            buildScene();
            needsLoad = false;
            verticalInput = 0;
            horizontalInput = 0;
            fireRequested = false;
        }
        if (verticalInput != 0) {
            if (mode == 0) {
                // Menu moves stay within 0..itemCount-1 and are saved per scene; up on row 0 is
                // ignored.
                if (Settings.selectedRow + verticalInput >= 0 && Settings.selectedRow + verticalInput < itemCount) {
                    Settings.selectedRow += verticalInput;
                    TextRenderer.scroll(verticalInput);
                    Settings.savedRows[Settings.getScene() - 1] = Settings.selectedRow;
                }
            }
            else if (mode == 2 && verticalInput == 1 && TextRenderer.isAtEnd()) {
                TextRenderer.clear();
                loadScene(secondScene);
            }
            else {
                TextRenderer.scroll(verticalInput);
            }
            verticalInput = 0;
        }
        if (horizontalInput != 0) {
            // Left and right cycle only rows whose action value is exactly 4 (bit 2 alone) and
            // whose state is 0.
            if (mode == 0 && Settings.selectedRow < table.length && table[Settings.selectedRow][2] == 4 && table[Settings.selectedRow][7] == 0) {
                runActions(4);
            }
            horizontalInput = 0;
        }
        if (fireRequested) {
            fireRequested = false;
            if (mode == 2) {
                TextRenderer.clear();
                loadScene(secondScene);
            }
            else if (Settings.getScene() == 10) {
                Settings.setSlot(2, Settings.selectedRow);
                TextRenderer.clear();
                loadScene(startScene);
            }
            else if (table[Settings.selectedRow][7] == 0) {
                // A row whose only action is bit 2 cycles forward on fire, with a step of +1 set
                // just for this call.
                if (table[Settings.selectedRow][2] == 4) {
                    horizontalInput = 1;
                    runActions(table[Settings.selectedRow][2]);
                    horizontalInput = 0;
                }
                else {
                    runActions(table[Settings.selectedRow][2]);
                }
            }
        }
        if (backRequested) {
            // Back is handled after the other inputs of this tick and goes to secondScene.
            loadScene(secondScene);
            backRequested = false;
        }
    }

    public final void paint(final Graphics graphics, final boolean force) {
        TextRenderer.paint(graphics);
    }

    /**
     * Codes 48-57 are the keys '0'-'9'.
     */
    public final void keyPressed(final int keyCode, final int gameAction) {
        // In text entry every key edits the text; in other modes the digit keys 2, 8, 5, 4 and 6
        // and the game actions become latched moves.
        if (mode == 3) {
            if (keyCode >= 48 && keyCode <= 57) {
                int digit = keyCode - 48;
                // Input mode 1 types the digit itself.
                if (this.inputMode == 1) {
                    this.editText((char) (digit + 48));
                }
                else if (digit == this.lastKey) {
                    // Pressing the same digit within the pause replaces the last letter with the
                    // key's next one; a key with 3 letters goes through indexes 0, 1, 2 and back
                    // to 0.
                    this.letterIndex = (this.letterIndex + 1) % keyLetters[digit].length();
                    this.inputText.setCharAt(this.inputText.length() - 1, keyLetters[digit].charAt(this.letterIndex));
                    Settings.setLabel(this.inputSlot, this.inputText.toString());
                }
                else {
                    this.letterIndex = 0;
                    this.editText(keyLetters[digit].charAt(0));
                }
                // The first character swaps BACK for the delete command.
                if (this.inputText.length() == 1) {
                    refreshCommands();
                }
                this.lastKey = digit;
                this.keyTimeout = 1200;
                TextRenderer.setText(this.inputText.toString());
                TextRenderer.scroll(0);
            }
            else if (keyCode == 35 || keyCode == 56 || gameAction == 6) {
                this.keyTimeout = 0;
                this.lastKey = -1;
            }
            this.inputIdle = false;
            // Key code -8 deletes the last character when there is one.
            if (keyCode == -8 && mode == 3 && this.inputText.length() != 0) {
                this.editText('\0');
            }
        }
        else if (keyCode == 50) {
            verticalInput = -1;
        }
        else if (keyCode == 56) {
            verticalInput = 1;
        }
        else if (keyCode == 53) {
            fireRequested = true;
        }
        else if (keyCode == 52) {
            horizontalInput = -1;
        }
        else if (keyCode == 54) {
            horizontalInput = 1;
        }
        else if ((keyCode >= 48 && keyCode <= 57) || keyCode == 35 || keyCode == 42) {
            return;
        }
        else if (gameAction == 1) {
            verticalInput = -1;
        }
        else if (gameAction == 6) {
            verticalInput = 1;
        }
        else if (gameAction == 8) {
            fireRequested = true;
        }
        else if (gameAction == 2) {
            horizontalInput = -1;
        }
        else if (gameAction == 5) {
            horizontalInput = 1;
        }
    }

    public final void keyReleased(final int keyCode, final int gameAction) {
    }

    /**
     * OK fires the selected row and EXIT runs action bit 1 at once. CANCEL deletes a character in
     * text entry, and BACK is latched only in menu, panel and text-entry scenes; every other case
     * does nothing.
     */
    public final void commandAction(final Command command) {
        switch (command.getCommandType()) {
            case Command.OK: {
                fireRequested = true;
                return;
            }
            case Command.EXIT: {
                runActions(2);
                break;
            }
            case Command.CANCEL: {
                if (mode == 3 && this.inputText.length() != 0) {
                    this.editText('\0');
                    return;
                }
                break;
            }
            case Command.BACK: {
                if (mode == 0 || mode == 1 || mode == 3) {
                    backRequested = true;
                    return;
                }
                break;
            }
        }
    }

    // '\0' deletes the last character
    private void editText(final char c) {
        if (c == '\0') {
            this.inputText.deleteCharAt(this.inputText.length() - 1);
            this.inputIdle = false;
            // The next key starts a new letter instead of cycling the deleted one.
            this.lastKey = -1;
            if (this.inputText.length() == 0) {
                refreshCommands();
            }
        }
        else if (this.inputText.length() < 20) {
            this.inputText.append(c);
        }
        else {
            this.inputText.setCharAt(this.inputText.length() - 1, c);
        }
        // Each change, deletions included, is saved to the label of inputSlot at once.
        Settings.setLabel(this.inputSlot, this.inputText.toString());
    }

    // reads a value of the given byte size; a negative size skips that many bytes
    private static int readValue(final int size) {
        int value = 0;
        try {
            // The size codes are 2 for one unsigned byte, 1 for one signed byte, 3 for a signed
            // two-byte short and 4 for a four-byte int.
            switch (size) {
                case 4: {
                    value = stream.readInt();
                    break;
                }
                case 3: {
                    value = stream.readShort();
                    break;
                }
                case 1: {
                    value = stream.readByte();
                    break;
                }
                case 2: {
                    value = stream.readUnsignedByte();
                    break;
                }
                default: {
                    stream.skipBytes(-size);
                    break;
                }
            }
        }
        catch (Exception ex) {}
        return value;
    }

}
