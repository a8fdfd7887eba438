/*
 * Plays MIDI tracks by building a new Player for each play call and destroying it on stop. load
 * only records the path and sets the bundled flag. The constructor replaces the static players
 * array with one sized to trackCount, which every AudioPlayer shares.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiSoundPlayer extends AudioPlayer {
  public MidiSoundPlayer(final int trackCount) {
    super();
    this.trackCount = trackCount;
    this.currentTrack = -1;
    AudioPlayer.players = new Player[trackCount];
  }
  
  @Override
  public boolean load(final String resourcePath) {
    this.resourcePath = resourcePath;
    AudioPlayer.bundled = true;
    return true;
  }
  
  public void play(final int track, final int loopCount) {
    // Play is ignored at zero volume or while something is playing, so a new track never
    // interrupts the current one. If an earlier track has finished but is still allocated, stop
    // releases it first.
    if (AudioPlayer.volume <= 0 || this.isPlaying()) {
      return;
    }
    if (this.currentTrack >= 0) {
      this.stop();
    }
    try {
      final InputStream stream = this.openTrack(track);
      AudioPlayer.players[track] = Manager.createPlayer(stream, "audio/midi");
      // currentTrack is set before realize, so if a later step throws, stop can still find and
      // release the partly set-up player.
      this.currentTrack = track;
      AudioPlayer.players[track].realize();
      AudioPlayer.players[track].prefetch();
      // The volume control is optional, and the level is applied only when the player provides
      // one.
      final VolumeControl volumeControl = (VolumeControl)((Controllable)AudioPlayer.players[track]).getControl("VolumeControl");
      if (volumeControl != null) {
        volumeControl.setLevel(AudioPlayer.volume);
      }
      AudioPlayer.players[track].setLoopCount(loopCount);
      AudioPlayer.players[track].start();
    }
    catch (Exception ex) {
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
      // The slot is deallocated, closed and nulled, so the next play builds a fresh player.
      if (this.currentTrack >= 0 && AudioPlayer.players[this.currentTrack] != null) {
        AudioPlayer.players[this.currentTrack].deallocate();
        AudioPlayer.players[this.currentTrack].close();
        AudioPlayer.players[this.currentTrack] = null;
      }
      this.currentTrack = -1;
    }
    catch (MediaException ex) {
      ex.printStackTrace();
    }
  }
}
