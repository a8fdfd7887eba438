/*
 * Plays MIDI tracks through the media Manager, one realized Player per track. load puts the shared
 * audio state in bundled mode so openTrack reads each track from the single resource. play starts
 * a track only when nothing is running, and stop halts the current one and clears currentTrack.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer extends AudioPlayer {

	public MidiPlayer(int maxTracks) {
		trackCount = maxTracks;
		currentTrack = -1;
		// Replaces the static players array that every AudioPlayer shares.
		players = new Player[trackCount];
	}

	public boolean load(String resource) {
		bundled = true;
		resourcePath = resource;
		try {
			for (int t = 0; t < trackCount; t++) {
				InputStream is = openTrack(t);
				// Any failure stops the loop, so the tracks after it keep null players.
				players[t] = Manager.createPlayer(is, "audio/midi");
				players[t].realize();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void play(int music, int loops) {
		try {
			// When muted or while a track runs, nothing starts, so stop must come first to switch
			// tracks.
			if (volume <= 0 || isPlaying())
				return;
			VolumeControl vc = (VolumeControl) ((Controllable) players[music])
					.getControl("VolumeControl");
			if (vc != null) {
				vc.setLevel(volume);
			}
			players[music].setLoopCount(loops);
			players[music].start();
			currentTrack = music;
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		try {
			if (isPlaying()) {
				players[currentTrack].stop();
				// Busy-waits until the player leaves STARTED, so isPlaying is false before a new
				// play.
				while (players[currentTrack].getState() == Player.STARTED) {
				}
				currentTrack = -1;
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
}
