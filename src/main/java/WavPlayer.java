/**
 * Inherits all behaviour from SoundPlayer; createPlayer builds it for codec 4.
 */
public final class WavPlayer extends SoundPlayer {

    public WavPlayer(int maxTracks){
        super(maxTracks);
    }
}
