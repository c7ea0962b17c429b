/**
 * Creates a new ScreenManager, VibrationController or MidiPlayer on each call and keeps no state
 * of its own.
 */
public final class ComponentFactory {

    public static final ScreenManager newScreenManager() {
        return new ScreenManager();
    }

    public static final VibrationController newVibrationController() {
        return new VibrationController();
    }

    public static final MidiPlayer newMidiPlayer() {
        return new MidiPlayer();
    }

}
