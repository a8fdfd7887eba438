/*
 * Plays sounds whose Player objects already sit in the shared static players array, rewinding each
 * one instead of rebuilding it. stop only halts the player and leaves it allocated for reuse.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundEffectPlayer extends MidiPlayer {
  public SoundEffectPlayer(final int trackCount) {
    super(trackCount);
  }
  
  public void play(final int track, final int loopCount) {
    try {
      if (AudioPlayer.volume <= 0 || this.isPlaying()) return;
      if (this.currentTrack >= 0) this.stop();
      // players[track] must already exist, because play never creates it.
      final VolumeControl volumeControl = (VolumeControl)((Controllable)AudioPlayer.players[track]).getControl("VolumeControl");
      if (volumeControl != null) volumeControl.setLevel(AudioPlayer.volume);
      AudioPlayer.players[track].prefetch();
      try {
        // A failed rewind is ignored, and playback then starts from the player's current position.
        AudioPlayer.players[track].setMediaTime(0L);
      }
      catch (Exception ex) {}
      AudioPlayer.players[track].setLoopCount(loopCount);
      AudioPlayer.players[track].start();
      // currentTrack is set only after start succeeds, so a MediaException leaves it unchanged.
      this.currentTrack = track;
    }
    catch (MediaException ex) {
      ex.printStackTrace();
    }
  }
  
  public void stop() {
    try {
      if (this.isPlaying()) {
        AudioPlayer.players[this.currentTrack].stop();
        // Spins until the stop takes effect.
        while (AudioPlayer.players[this.currentTrack].getState() == Player.STARTED) {
        }
      }
      this.currentTrack = -1;
    }
    catch (MediaException ex) {
      ex.printStackTrace();
    }
  }
}
