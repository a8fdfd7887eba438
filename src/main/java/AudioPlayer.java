/*
 * Selects a playback subclass by codec number, loads its tracks, and provides shared helpers for
 * reading and checking them. Tracks come either from one bundled resource holding an offset table
 * or from separate files under /res/. The players array and volume are static, so every instance
 * shares them.
 */
import java.io.InputStream;

import javax.microedition.media.Player;

public abstract class AudioPlayer {
	public static boolean bundled;

	public String resourcePath;

	public String[] resourceNames;

	public static int volume = 80;

	public int currentTrack;

	/**
	 * Builds the subclass for codec 0 to 7, then calls load on it. The boolean that load returns
	 * is dropped.
	 */
	public static final AudioPlayer createPlayer(int codec, String resource, int tracks) {
		AudioPlayer player = null;
		switch (codec) {
			case 0:
				player = new MidiPlayer(tracks);
				break;
			case 1:
				player = new MidiSoundPlayer(tracks);
				break;
			case 2:
				player = new SoundPlayer(tracks);
				break;
			case 3:
				player = new Slot(tracks);
				break;
			case 4:
				player = new WavPlayer(tracks);
				break;
			case 5:
				player = new PageFrame(tracks);
				break;
			case 6:
				player = new AmbientSoundPlayer(tracks);
				break;
			case 7:
				player = new SoundEffectPlayer(tracks);
				break;
		}
		player.load(resource);
		return player;
	}

	public int trackCount;

	public static Player[] players;

	public abstract boolean load(String resource);

	/**
	 * The last byte is most significant. Lower bytes are masked to 0..255, but the top byte keeps
	 * its sign, so 01 00 00 00 gives 1 and FF FF FF FF gives -1.
	 */
	public final int readLittleEndian(byte[] b, int off, int len) {
		int n = 0;
		for (int i = len - 1; i >= 0; i--) {
			n <<= 8;
			if (i == len - 1) {
				n |= b[i + off];
			} else {
				int u = b[i + off];
				if (u < 0) {
					u = (u & 255);
				}
				n |= u;
			}
		}
		return n;
	}

	/**
	 * A bundled stream starts with a 4-byte count n and then n 4-byte offsets. Every entry is read
	 * so the stream ends up past the table, and the chosen offset is skipped from there. On an
	 * exception, whatever stream was opened, possibly null, is returned.
	 */
	public final InputStream openTrack(int track) {
		InputStream is = null;
		try {
			if (bundled) {
				int offset = 0;
				byte[] temp = new byte[4];
				is = getClass().getResourceAsStream(resourcePath);
				is.read(temp);
				int n = readLittleEndian(temp, 0, 4);
				for (int a = 0; a < n; a++) {
					is.read(temp);
					if (a == track)
						offset = readLittleEndian(temp, 0, 4);
				}
				is.skip(offset);
			} else {
				StringBuffer sb = new StringBuffer();
				sb.append("/res/");
				sb.append(resourceNames[track]);
				is = getClass().getResourceAsStream(sb.toString());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return is;
	}

	public final boolean isPlaying() {
		// A currentTrack of -1 fails the first test, so players is never indexed at -1.
		return currentTrack >= 0 && players[currentTrack] != null && players[currentTrack].getState() == Player.STARTED;
	}

	public abstract void play(int track, int loops);

	public abstract void stop();
}
