/*
 * Sprite built from region tables and one or more images, drawn with MIDP drawRegion. readData
 * reads region bounds and decodes each image from a /actorPng.bin entry; every image after the
 * first is decoded after patching a byte range with bytes from the stream. drawFrame decodes the
 * flip, rotation and anchor bits packed into its frame argument, and picks the image by part.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledSprite extends Sprite {

  /**
   * Maps a two-bit flip code (bit 0 horizontal, bit 1 vertical) to a MIDP Sprite transform, with
   * one row per rotation mode chosen in drawFrame. In row 0, codes 0 to 3 give none, mirror,
   * mirror plus 180 (a vertical flip) and 180.
   */
  private static final int[][] ORIENT_TABLE = {
    { 0, 2, 1, 3 },
    { 5, 4, 7, 6 },
    { 3, 1, 2, 0 },
    { 6, 7, 4, 5 }
  };

  private Image[] frames;
  private short flags;


  public TiledSprite(InputStream is, int spriteType)
      throws Exception {
    readData(is, spriteType);
  }


  public void drawFrame(Graphics g, int x, int y, int frame, int part) {

    int xform = 0;

    // Bits 31 and 15 each toggle a horizontal flip, and bits 30 and 14 each toggle a vertical
    // flip, so setting both bits of a pair cancels out.
    if ((frame >> 31 & 0x01) != 0)
      xform ^= 0x01;
    if ((frame >> 15 & 0x01) != 0)
      xform ^= 0x01;

    if ((frame >> 30 & 0x01) != 0)
      xform ^= 0x02;
    if ((frame >> 14 & 0x01) != 0)
      xform ^= 0x02;

    int actFrame = frame;
    // The low 12 bits index the region.
    frame &= 0x0FFF;

    int width = regionW[frame];
    int height = regionH[frame];
    int transform = -1;

    // Bits 12 and 13 choose the rotation row; 0x1000 and 0x3000 swap width and height because they
    // turn the region by 90 degrees.
    switch (actFrame & 0x3000) {
      case 0x1000:
        width = regionH[frame];
        height = regionW[frame];
        transform = ORIENT_TABLE[3][xform];
        break;
      case 0x0000:
        transform = ORIENT_TABLE[0][xform];
        break;
      case 0x3000:
        width = regionH[frame];
        height = regionW[frame];
        transform = ORIENT_TABLE[1][xform];
        break;
      case 0x2000:
        transform = ORIENT_TABLE[2][xform];
    }

    // Bits 31 and 30 also anchor the sprite at its right or bottom edge by moving x or y back by
    // the drawn size.
    if ((actFrame & 0x80000000) != 0)
      x -= width;
    if ((actFrame & 0x40000000) != 0) {
      y -= height;
    }

    g.setClip(x, y, width, height);
    // Anchor 4|0x10 is Graphics.LEFT|TOP.
    g.drawRegion(this.frames[part], this.regionX[frame],
        this.regionY[frame], regionW[frame],
        regionH[frame], transform, x, y, 4 | 0x10);
  }


  public void unload() {
    this.regionX = null;
    this.regionY = null;
    this.regionW = null;
    this.regionH = null;

    if (this.frames != null) {
      for (int i = 0; i < this.frames.length; ++i)
        this.frames[i] = null;
      this.frames = null;
    }
  }

  private void readData(InputStream is, int spriteType)
      throws Exception {
    this.flags = (short) ResourceLoader.readByte(is);

    this.partCount = ResourceLoader.readShort(is);
    this.regionX = new short[this.partCount];
    this.regionY = new short[this.partCount];
    this.regionW = new short[this.partCount];
    this.regionH = new short[this.partCount];

    for (int i = 0; i < this.partCount; ++i) {
      this.regionX[i] = ResourceLoader.readShort(is);
      this.regionY[i] = ResourceLoader.readShort(is);

      // Width and height bytes are read unsigned, from 0 to 255.
      this.regionW[i] = (short) ResourceLoader.readByte(is);
      if (this.regionW[i] < 0)
        this.regionW[i] = (short) (this.regionW[i] + 256);
      this.regionH[i] = (short) ResourceLoader.readByte(is);
      if (this.regionH[i] < 0) {
        this.regionH[i] = (short) (this.regionH[i] + 256);
      }
    }

    super.frameCount = ResourceLoader.readByte(is);
    short cmpOffset = 0;
    short cmpLength = 0;
    byte[] buffer = null;

    this.frames = new Image[super.frameCount];
    // Only sprites with more than one image carry a patch offset and length.
    if (super.frameCount > 1) {
      cmpOffset = ResourceLoader.readShort(is);
      cmpLength = ResourceLoader.readShort(is);
    }
    byte[] data = ResourceLoader.loadEntry("/actorPng.bin", spriteType);
    for (int i = 0; i < super.frameCount; ++i) {
      // Image 0 decodes the entry as stored. Each later image copies its own cmpLength bytes from
      // the stream over data at cmpOffset and decodes again, so every image is the base data with
      // that one patch.
      if (i > 0) {
        if (buffer == null) {
          buffer = new byte[cmpLength];
        }

        new DataInputStream(is).readFully(buffer);
        System.arraycopy(buffer, 0, data, cmpOffset, cmpLength);
      }

      this.frames[i] = Image.createImage(data, 0, data.length);
    }

    data = null;
    buffer = null;

    // The sprite's size is taken from the first image.
    super.width = this.frames[0].getWidth();
    super.height = this.frames[0].getHeight();
  }
}
