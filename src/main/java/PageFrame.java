/**
 * Adds nothing; the argument goes straight to MidiSoundPlayer.
 */
public final class PageFrame extends MidiSoundPlayer {

	public PageFrame(int i) {
		super(i);
	}
}
