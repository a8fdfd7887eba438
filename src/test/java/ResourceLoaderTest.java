/*
 * Reads packed resource files through ResourceLoader, both as whole byte entries and as a stream
 * opened partway into the file. The sound pack test checks that both entries start with the
 * Standard MIDI File header and that the sizes add up to the file length.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;

import org.junit.Test;

public class ResourceLoaderTest {
  @Test
  public void readsEachEntryOfAPackUpToTheNextOffset() throws Exception {
    byte[] first = ResourceLoader.loadEntry("/sound.bin", 0);
    byte[] last = ResourceLoader.loadEntry("/sound.bin", 1);
    byte[] header = { 'M', 'T', 'h', 'd' };
    assertArrayEquals(header, java.util.Arrays.copyOf(first, 4));
    assertArrayEquals(header, java.util.Arrays.copyOf(last, 4));
    // available() is taken here as the full length of the resource, so header plus offsets plus
    // both entries must account for every byte.
    InputStream whole = "/sound.bin".getClass().getResourceAsStream("/sound.bin");
    // LE32 count 3 (two tracks and the sentinel), three LE32 offsets, then the two tracks.
    assertEquals(4 + 3 * 4 + first.length + last.length, whole.available());
  }

  @Test
  public void opensAStreamAtAnEntryPastTheFirstBuffer() throws Exception {
    // Entry 39 lies past the loader's first buffer. The stream must start at that entry's own
    // bytes, two zero bytes followed by a short of 128.
    InputStream stream = ResourceLoader.openEntryStream("/t.bin", 39);
    assertEquals(0, ResourceLoader.readByte(stream));
    assertEquals(0, ResourceLoader.readByte(stream));
    assertEquals(128, ResourceLoader.readShort(stream));
  }
}
