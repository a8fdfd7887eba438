/**
 * A SoundPlayer built from a key, adding nothing of its own.
 */
public final class Slot extends SoundPlayer
{
  public Slot(int key)
  {
    super(key);
  }
}
