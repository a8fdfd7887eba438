/*
 * Keeps a static cache of 40 sprites, loaded on demand from entries of /t.bin, with a last-used
 * tick for each slot. load returns a cached sprite after calling touch. Otherwise it reads a flag
 * byte and builds an AnimatedSprite when bit 0x04 is set, or a TiledSprite when it is not.
 * Subclasses supply the region arrays and the frame drawing.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
  public short partCount;
  public short[] regionX;
  public short[] regionY;
  public short[] regionW;
  public short[] regionH;
  public int width;
  public int height;
  public int frameCount;
  public static Sprite[] sprites = new Sprite[40];
  /**
   * Tick of last use for each cache slot, set by load and touch.
   */
  public static int[] lastUsed = new int[sprites.length];




  public final int getRegionW(int frame) {
    return regionW[frame];
  }


  public final int getRegionH(int frame) {
    return regionH[frame];
  }


  public void draw(Graphics g, int x, int y, int frame) {
    drawFrame(g, x, y, frame, 0);
  }


  public abstract void drawFrame(Graphics g, int x, int y, int frame, int part);



  public abstract void unload();




  public static final Sprite getSprite(int index) {
    return sprites[index];
  }


  public static final void touch(int index, int currentTick) {
    // touch never overwrites a stored value of 1.
    if (lastUsed[index] != 1) {
      lastUsed[index] = currentTick;
    }
  }


  /**
   * If building fails, the exception is printed and the slot stays null, so null is returned and a
   * later call tries again.
   */
  public static Sprite load(int index, int currentTick) {
    if (sprites[index] != null) {
      touch(index, currentTick);
      return sprites[index];
    }

    try {
      InputStream stream = ResourceLoader.openEntryStream("/t.bin", index);

      // The flag byte is consumed here, before the subclass constructor reads the rest of the
      // stream.
      if ((ResourceLoader.readByte(stream) & 0x04) != 0) {
        sprites[index] = new AnimatedSprite(stream, index);
      } else {
        sprites[index] = new TiledSprite(stream, index);
      }

      stream.close();
      lastUsed[index] = currentTick;
    } catch (Exception exception) {
      exception.printStackTrace();
    }

    return sprites[index];
  }
}
