/*
 * Holds an animation set read from entry id of "/a.bin". Each part is a list of (frame, dx, dy)
 * placements onto a linked Sprite, and each frame is a list of part indexes. load caches sets in a
 * 50-slot static table by id and links the Sprite; a later load of the same id returns the cached
 * set. draw renders one frame part through the Sprite. release frees the arrays, unloads the
 * Sprite and clears its Sprite.sprites slot, and releaseUnused applies release to the listed ids.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteSet {
  private static int[] loadedLevels;
  private static SpriteSet[] cache;
  private short partCount;
  private short[] partFrameCounts;
  private short[][] partPixels;
  private byte[][] partDx;
  private byte[][] partDy;
  private short frameCount;
  private short[] frameParts;
  private short[][] frameSubparts;
  public byte[] frameTimes;
  public byte[] frameSounds;
  public byte[] frameEvents;
  public byte[] frameFlags;
  public short originX;
  public short originY;
  public short hitWidth;
  public short hitHeight;
  private short spriteId;
  private Sprite library;
  
  static {
	  SpriteSet.loadedLevels = new int[50];
	  SpriteSet.cache = new SpriteSet[50];
   // 加载的等级数组，记录特殊图片信息
  }
  
  private SpriteSet() {}
  
  public final short getFrameCount() {
    return this.frameCount;
  }
  
  public final short getFramePart(final int index) {
    return this.frameParts[index];
  }
  
  public final void draw(final Graphics graphics, final int x, final int y, final boolean flipX, final boolean flipY, final int frame, final int part, final int mode) {
    // The flip flags occupy bit 31 (Integer.MIN_VALUE) and bit 30 (1073741824) and are OR'd into
    // the frame value passed to drawFrame.
    final int flipXFlag = flipX ? Integer.MIN_VALUE : 0;
    final int flipYFlag = flipY ? 1073741824 : 0;
    // Only the low 16 bits of frame are used; part chooses which of that frame's part indexes to
    // draw.
    final int partIndex = this.frameSubparts[frame & 0xFFFF][part];
    final int count = this.partFrameCounts[partIndex];
    try {
      for (int i = 0; i < count; ++i) {
        // The 24-bit mask clears bits 24 to 31 so only the flags set the top bits; a negative
        // short still keeps bits 16 to 23.
        int pixel = this.partPixels[partIndex][i] & 0xFFFFFF;
        int dx = this.partDx[partIndex][i];
        // Flipping negates the offsets, which mirrors every placement around (x, y).
        if (flipXFlag != 0) dx = -dx;
        int dy = this.partDy[partIndex][i];
        if (flipYFlag != 0) dy = -dy;
        this.library.drawFrame(graphics, x + dx, y + dy, pixel | flipXFlag | flipYFlag, mode);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  public final void release() {
    this.frameTimes = null;
    this.frameSounds = null;
    this.frameEvents = null;
    this.frameFlags = null;
    for (int i = 0; i < this.frameSubparts.length; ++i) {
      this.frameSubparts[i] = null;
    }
    this.frameSubparts = null;
    for (int j = 0; j < this.partPixels.length; ++j) {
      this.partPixels[j] = null;
      this.partDx[j] = null;
      this.partDy[j] = null;
    }
    this.partPixels = null;
    this.partDx = null;
    this.partDy = null;
    this.partFrameCounts = null;
    this.frameParts = null;
    if (this.library != null) {
      this.library.unload();
    }
    this.library = null;
    Sprite.sprites[this.spriteId] = null;
  }
  
  /**
   * Releases exactly the ids listed. A duplicate id is harmless because the slot is already null
   * after the first release, and ids outside 0 to 49 never match.
   */
  public static void releaseUnused(final byte[] ids) {
    for (int i = 0; i < SpriteSet.cache.length; ++i) {
      for (int j = 0; j < ids.length; ++j) {
        if (SpriteSet.cache[i] != null && i == ids[j]) {
          SpriteSet.cache[i].release();
          SpriteSet.cache[i] = null;
        }
      }
    }
  }
  
  public static SpriteSet getCached(final int id) {
    return SpriteSet.cache[id];
  }
  
  public static void updateLevel(final int id, final int level) {
	  //这种特殊图片再load就不会解锁了
    if (SpriteSet.loadedLevels[id] != 1) {
      SpriteSet.loadedLevels[id] = level;
    }
    // cache[id] must be non-null here; load calls this only on a cache hit.
    Sprite.touch(SpriteSet.cache[id].spriteId, level);
  }
  
  public static SpriteSet load(final int id, final int level) {
    if (SpriteSet.cache[id] != null) {
      updateLevel(id, level);
      return SpriteSet.cache[id];
    }
    final SpriteSet set = new SpriteSet();
    try {
      final InputStream openEntryStream = ResourceLoader.openEntryStream("/a.bin", id);
      // The first byte is skipped, and the second is the id of the linked Sprite.
      ResourceLoader.readByte(openEntryStream);
      set.spriteId = (short)ResourceLoader.readByte(openEntryStream);
      set.partCount = ResourceLoader.readShort(openEntryStream);
      set.partFrameCounts = new short[set.partCount];
      set.partPixels = new short[set.partCount][];
      set.partDx = new byte[set.partCount][];
      set.partDy = new byte[set.partCount][];
      for (int i = 0; i < set.partCount; ++i) {
        set.partFrameCounts[i] = ResourceLoader.readShort(openEntryStream);
        set.partPixels[i] = new short[set.partFrameCounts[i]];
        set.partDx[i] = new byte[set.partFrameCounts[i]];
        set.partDy[i] = new byte[set.partFrameCounts[i]];
        // Each placement is a short frame value and two signed byte offsets, so dx and dy range
        // from -128 to 127.
        for (int j = 0; j < set.partFrameCounts[i]; ++j) {
          set.partPixels[i][j] = ResourceLoader.readShort(openEntryStream);
          set.partDx[i][j] = ResourceLoader.readByte(openEntryStream);
          set.partDy[i][j] = ResourceLoader.readByte(openEntryStream);
        }
      }
      set.frameCount = ResourceLoader.readShort(openEntryStream);
      set.frameTimes = new byte[set.frameCount];
      set.frameSounds = new byte[set.frameCount];
      set.frameEvents = new byte[set.frameCount];
      set.frameFlags = new byte[set.frameCount];
      set.frameParts = new short[set.frameCount];
      set.frameSubparts = new short[set.frameCount][];
      for (int k = 0; k < set.frameCount; ++k) {
        set.frameParts[k] = ResourceLoader.readShort(openEntryStream);
        set.frameSubparts[k] = new short[set.frameParts[k]];
        for (int l = 0; l < set.frameParts[k]; ++l) {
          set.frameSubparts[k][l] = (short)ResourceLoader.readByte(openEntryStream);
          // Part indexes are stored as unsigned bytes; for example, -3 becomes 253, so a frame can
          // reference up to 256 parts.
          if (set.frameSubparts[k][l] < 0) {
            final short[] row = set.frameSubparts[k];
            final int col = l;
            row[col] += 256;
          }
        }
      }
      set.originX = ResourceLoader.readShort(openEntryStream);
      set.originY = ResourceLoader.readShort(openEntryStream);
      set.hitWidth = ResourceLoader.readShort(openEntryStream);
      set.hitHeight = ResourceLoader.readShort(openEntryStream);
      // The set is cached before its Sprite is loaded, and loadedLevels records the level of this
      // first load.
      SpriteSet.cache[id] = set;
      openEntryStream.close();
      set.library = Sprite.load(set.spriteId, level);
      SpriteSet.loadedLevels[id] = level;
      return set;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }
}
