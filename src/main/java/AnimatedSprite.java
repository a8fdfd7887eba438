/*
 * Reads a sprite resource from a stream into per-part regions and flags, a table of shorts for
 * each frame, and a block of pixel bytes. unload frees all of them again. The constructor parses
 * straight away, so a new object is either fully loaded or the constructor throws.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class AnimatedSprite extends Sprite {
  private byte[] flags;
  private byte[] pixelData;
  private short[][] frameData;
  private static short[] buffer;
  
  static {
	  AnimatedSprite.buffer = new short[1024];
  }
  
  public AnimatedSprite(final InputStream inputStream, final int level) throws Exception {
    this.loadData(inputStream, level);
  }
  
  @Override
  public void drawFrame(final Graphics graphics, final int x, final int y, final int frame, final int mode) {
  }
  
  @Override
  public void unload() {
    super.regionX = null;
    super.regionY = null;
    super.regionW = null;
    super.regionH = null;
    this.flags = null;
    this.pixelData = null;
    for (int i = 0; i < super.frameCount; ++i) {
      this.frameData[i] = null;
    }
    this.frameData = null;
  }
  
  private void loadData(final InputStream inputStream, final int level) throws Exception {
    super.partCount = ResourceLoader.readShort(inputStream);
    super.regionX = new short[super.partCount];
    super.regionY = new short[super.partCount];
    super.regionW = new short[super.partCount];
    super.regionH = new short[super.partCount];
    this.flags = new byte[super.partCount];
    // Each part is read as a flag byte, x and y shorts, then width and height bytes, and this
    // order must match the resource exactly.
    for (int i = 0; i < super.partCount; ++i) {
      this.flags[i] = ResourceLoader.readByte(inputStream);
      super.regionX[i] = ResourceLoader.readShort(inputStream);
      super.regionY[i] = ResourceLoader.readShort(inputStream);
      super.regionW[i] = (short)ResourceLoader.readByte(inputStream);
      // Width and height are unsigned bytes, but the signed read gives -128..-1 for 128..255, so
      // adding 256 restores them; for example, -56 becomes 200.
      if (super.regionW[i] < 0) {
        final short[] regionW = super.regionW;
        final int index = i;
        regionW[index] += 256;
      }
      super.regionH[i] = (short)ResourceLoader.readByte(inputStream);
      if (super.regionH[i] < 0) {
        final short[] regionH = super.regionH;
        final int index = i;
        regionH[index] += 256;
      }
    }
    super.frameCount = ResourceLoader.readByte(inputStream);
    final byte rowBlocks = ResourceLoader.readByte(inputStream);
    // Each frame holds rowBlocks × 16 shorts, so a rowBlocks of 3 gives 48 shorts per frame.
    this.frameData = new short[super.frameCount][rowBlocks << 4];
    for (int j = 0; j < super.frameCount; ++j) {
      for (int k = 0; k < rowBlocks << 4; ++k) {
        this.frameData[j][k] = ResourceLoader.readShort(inputStream);
      }
    }
    super.width = ResourceLoader.readShort(inputStream);
    super.height = ResourceLoader.readShort(inputStream);
    // Width is halved before pixelData is sized, so width 64 and height 32 need 32 × 32 = 1024
    // bytes; an odd width rounds down.
    super.width /= 2;
    this.pixelData = new byte[super.width * super.height];
    // readFully either fills the whole array or throws, so a truncated stream makes the
    // constructor fail.
    new DataInputStream(inputStream).readFully(this.pixelData);
  }
}
