/**
 * Adds nothing to SoundPlayer; it only forwards its sound bank to the parent constructor.
 */
public final class AmbientSoundPlayer extends SoundPlayer {
    public AmbientSoundPlayer(int soundBank) {
        super(soundBank);
    }
}
