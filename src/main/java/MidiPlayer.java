/*
 * Plays MIDI data looked up by number through a single MIDP Player, and has an enabled switch that
 * turns playback off. play stops any current player before it creates a new one. The playing flag
 * tells stop and closeIfIdle whether the player still held belongs to a started track.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {
    private Player player;
    private boolean enabled = true;
    private boolean playing;

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        if (!this.enabled) {
            this.reset();
        }
    }

    public final void play(final int n, final int loopCount) {
        // -1 means no track; nothing changes when -1 is passed or when playback is disabled.
        if (this.enabled && n != -1) {
            this.stop();
            this.playing = true;
            this.startPlayer(n, loopCount);
        }
    }

    public final void closeIfIdle() {
        if (this.player != null && !this.playing) {
            this.closePlayer();
        }
    }

    public final void stop() {
        if (this.player != null && this.playing) {
            this.closePlayer();
        }
        this.playing = false;
    }

    public final void reset() {
        // After stop the playing flag is false, so closeIfIdle then releases any player still
        // held.
        this.stop();
        this.closeIfIdle();
    }

    public final void playerUpdate(final Player player, final String s, final Object o) {
    }

    private void startPlayer(final int n, final int loopCount) {
        // Any failure while creating, prefetching or starting is swallowed, and player may stay
        // set to a player that never started.
        try {
            this.player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.getData(n)), "audio/midi");
            this.player.addPlayerListener(this);
            this.player.prefetch();
            final VolumeControl volumeControl;
            // The volume is set to 90 on VolumeControl's 0-100 scale, and only when the prefetched
            // player offers that control.
            if ((volumeControl = (VolumeControl) this.player.getControl("VolumeControl")) != null) {
                volumeControl.setLevel(90);
            }
            this.player.setLoopCount(loopCount);
            this.player.start();
        }
        catch (Exception ex) {}
    }

    private void closePlayer() {
        try {
            this.player.close();
        }
        catch (Exception ex) {}
        // Cleared even when close throws, so later calls see no player.
        this.player = null;
    }

}
