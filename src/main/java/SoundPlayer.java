/*
 * Plays one sound from the inherited players array at the inherited volume, skipping the request
 * when the volume is zero or below or when a sound is already playing. stop halts the current
 * player, waits until it leaves STARTED, deallocates it and clears currentTrack; play calls it
 * first to release a track that was left set.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer extends MidiPlayer {
    public SoundPlayer(int soundBank) {
        super(soundBank);
    }

    public void play(int soundIndex, int repeatCount) {
        try {
            if (this.volume <= 0 || isPlaying()) {
                return;
            }
            if (currentTrack >= 0) {
                stop();
            }
            VolumeControl volumeControl = (VolumeControl)((Controllable)players[soundIndex]).getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(this.volume);
            }
            players[soundIndex].prefetch();
            // The loop count is set after prefetch and before start, as MMAPI requires of a player
            // that is not started; currentTrack changes only once start succeeds.
            players[soundIndex].setLoopCount(repeatCount);
            players[soundIndex].start();
            currentTrack = soundIndex;
        }
        catch (MediaException ex) {
            ex.printStackTrace();
        }
    }

    public void stop() {
        try {
            if (isPlaying()) {
                players[currentTrack].stop();
                while (players[currentTrack].getState() == Player.STARTED) {
                }
            }
            if (currentTrack >= 0 && players[currentTrack] != null) {
                players[currentTrack].deallocate();
            }
            currentTrack = -1;
        }
        catch (MediaException ex) {
            ex.printStackTrace();
        }
    }
}
