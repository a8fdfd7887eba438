/*
 * Draws a scrolling tile map through one static ring-buffer image, so each frame redraws only the
 * tiles newly in view. load reads a map entry from /m.bin, loads its tile sheet and per-row block
 * data, then creates the buffer sized from the screen size the constructor received as mapX and
 * mapY. draw renders at the camera set by setCamera. render repaints the whole buffer after
 * invalidate, or otherwise only the strips that came into view since the last frame. It then
 * copies the view out in up to four pieces where the view wraps past the buffer edge. Tile lookups
 * wrap around the map, so the map repeats beyond its size.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
  /**
   * Width and height of the view: they size the buffer and set how much render copies out.
   */
  public int mapX;
  public int mapY;
  public int cameraX;
  public int cameraY;

  /**
   * One array per block row; element 0 holds the mode read in load (0, 1 or 2) and the rest holds
   * that row's bytes.
   */
  private byte[][] blockData;
  public int blockCols;
  public int blockRows;

  private int mapCols;
  private int mapRows;

  private int tileW;
  private int tileH;

  private static Image tileSheet;
  private int tilesPerRow;
  /**
   * Tile index per cell in row-major order, read as unsigned bytes by getTile.
   */
  private byte[] tiles;



  public int step;

  /**
   * Tile-aligned world bounds already painted into the buffer; a lastX below 0 forces a full
   * repaint.
   */
  private int lastX;
  private int lastY;
  private int lastRight;
  private int lastBottom;

  /**
   * Shared by all instances and created only once, so the first map loaded fixes its size.
   */
  private static Image buffer;
  private static Graphics bufferGraphics;


  public TileMap(int mapX, int mapY)
  {
    this.mapX = mapX;
    this.mapY = mapY;
    this.step = 1;
  }


  public void setCamera(int cameraX, int cameraY)
  {
    this.cameraX = cameraX;
    this.cameraY = cameraY;
  }


  public void invalidate()
  {
    this.lastX = -1;
    this.lastY = -1;
  }


  public int getWidth()
  {
    return tileW * mapCols;
  }

  public int getHeight()
  {
    return tileH * mapRows;
  }


  public void draw(Graphics g)
  {

    try
    {
      this.render(g, this.cameraX, this.cameraY, this.mapX, this.mapY);
    } catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }


  public int getTile(int x, int y) throws Exception
  {
    int tileIndex = -1;

    // Wrapping makes the map repeat: with tileW 16 and 10 columns, x 170 becomes 10, which is
    // column 0. Coordinates must be non-negative, since % keeps the sign.
    x %= this.tileW * this.mapCols;
    y %= this.tileH * this.mapRows;

    tileIndex = y / this.tileH * this.mapCols + x / this.tileW;

    int tile = this.tiles[tileIndex];

    // Java bytes are signed, so stored values 0x80 to 0xFF are shifted into 128 to 255.
    if(this.tiles[tileIndex] < 0) {
      tile +=256;
    }

    if (tile < 0)
    {
      throw new Exception("getBKTile() : error index");
    }

    return tile;
  }


  private void createBuffer(int screenWidth, int screenHeight)
  {
    if (buffer == null)
    {
      int bufferWidth;
      int bufferHeight;


      // Widths stay a multiple of tileW with at least one spare column, so drawTiles can wrap x to
      // 0 at the edge. With tileW 16, a width of 240 gives 256, and 250 gives 240+32 = 272.
      if ((screenWidth % this.tileW) == 0)
      {
        bufferWidth = screenWidth + this.tileW;
      }
      else
      {
        bufferWidth = screenWidth - screenWidth % this.tileW + 2 * this.tileW;
      }


      if ((screenHeight % this.tileH) == 0)
      {
        // load passes mapY as screenHeight, so this is also a multiple of tileH plus one spare
        // row.
        bufferHeight = this.mapY + this.tileH;
      }
      else
      {
        bufferHeight = screenHeight - screenHeight % this.tileH + 2 * this.tileH;
      }

      buffer = Image.createImage(bufferWidth, bufferHeight);
      bufferGraphics = buffer.getGraphics();
      // A new buffer is blank, so the next render must repaint all of it.
      invalidate();
    }
  }


  public void drawTiles(Graphics g, int startX, int startY, int endX, int endY, int bufferWidth, int bufferHeight)
  {
    int tileIndex = 0;
    // World coordinates map into the buffer modulo its size, and render passes tile-aligned
    // starts, so each world tile lands on a fixed cell of the ring.
    int screenY = startY % bufferHeight;


    for (int y = startY; y <= endY; y += this.tileH)
    {
      int screenX = startX % bufferWidth;

      for (int x = startX; x <= endX; x += this.tileW)
      {

        try
        {
          tileIndex = this.getTile(x, y);
        } catch (Exception ex)
        {
          System.out.println("Exception: draw back error :" + ex);
          ex.printStackTrace();
          tileIndex = -1;
        }

        if (tileIndex != -1)
        {
          // The clip limits drawing to one cell while the whole sheet is offset so the wanted tile
          // sits under it: with 8 tiles per row, tile 10 is column 2 of row 1.
          g.setClip(screenX, screenY, this.tileW, this.tileH);
          g.drawImage(this.tileSheet, screenX - (tileIndex % this.tilesPerRow) * this.tileW,
                      screenY - (tileIndex / this.tilesPerRow) * this.tileH,
                      Graphics.TOP | Graphics.LEFT);
        }

        screenX += this.tileW;

        // Wrapping to 0 relies on bufferWidth being a multiple of tileW, which createBuffer
        // ensures.
        if (screenX >= bufferWidth)
        {
          screenX = 0;
        }
      }

      screenY += this.tileH;

      if (screenY >= bufferHeight)
      {
        screenY = 0;
      }
    }
  }


  /**
   * Copies a width-by-height block from buffer position (bufferX, bufferY) to (screenX, screenY)
   * by clipping and offsetting the whole buffer.
   */
  public void drawBufferPart(Graphics g, int bufferX, int bufferY, int width, int height, int screenX, int screenY)
  {
    g.setClip(screenX, screenY, width, height);
    g.drawImage(buffer, screenX - bufferX, screenY - bufferY, Graphics.TOP | Graphics.LEFT);
  }


  public void render(Graphics g, int startX, int startY, int screenWidth, int screenHeight)
  {
    // load must have created the buffer first.
    int bufferWidth = buffer.getWidth();
    int bufferHeight = buffer.getHeight();

    bufferGraphics.setColor(0xFFFFFF);

    // Tile-aligned bounds of what the buffer can hold for this view: with tileW 16, bufferWidth
    // 256 and startX 37, alignedX is 32 and alignedRight is 272, covering 32 to 287.
    int alignedX = startX - (startX % this.tileW);
    int alignedY = startY - (startY % this.tileH);
    int alignedRight = startX + bufferWidth -this.tileW - ((startX + bufferWidth -this.tileW) % this.tileW);
    int alignedBottom = startY + bufferHeight -this.tileH - ((startY + bufferHeight -this.tileH) % this.tileH);


    if (this.lastX < 0)
    {
      drawTiles(bufferGraphics, alignedX, alignedY, alignedRight, alignedBottom, bufferWidth, bufferHeight);
      this.lastX = alignedX;
      this.lastY = alignedY;
      this.lastRight = alignedRight;
      this.lastBottom = alignedBottom;
    }
    else
    {

      // On a horizontal move only the newly entered columns are drawn, over the full current
      // height; they reuse the buffer cells of the columns that left the view.
      if (this.lastX != alignedX)
      {
        int drawStartX, drawEndX;

        if (this.lastX < alignedX)
        {
          drawStartX = this.lastRight +this.tileW;
          drawEndX = alignedRight;
        }
        else
        {
          drawStartX = alignedX;
          drawEndX = this.lastX -this.tileW;
        }


        drawTiles(bufferGraphics, drawStartX, alignedY, drawEndX, alignedBottom, bufferWidth, bufferHeight);

        this.lastX = alignedX;
        this.lastRight = alignedRight;
      }


      // Vertical moves are handled next and draw the new rows across the full current width.
      if (this.lastY != alignedY)
      {
        int drawStartY, drawEndY;

        if (this.lastY < alignedY)
        {
          drawStartY = this.lastBottom+this.tileH;
          drawEndY = alignedBottom;
        }
        else
        {
          drawStartY = alignedY;
          drawEndY = this.lastY -this.tileH;
        }


        drawTiles(bufferGraphics, alignedX, drawStartY, alignedRight, drawEndY, bufferWidth, bufferHeight);

        this.lastY = alignedY;
        this.lastBottom = alignedBottom;
      }
    }


    // Buffer positions of the view's start and end; an end not greater than its start means the
    // view wraps past that buffer edge.
    int bufferStartX = startX % bufferWidth;
    int bufferStartY = startY % bufferHeight;
    int bufferEndX = (startX + screenWidth) % bufferWidth;
    int bufferEndY = (startY + screenHeight) % bufferHeight;


    if( bufferEndX > bufferStartX )
    {
      if( bufferEndY > bufferStartY )
      {
        drawBufferPart( g, bufferStartX, bufferStartY, screenWidth, screenHeight, 0, 0 );
      }
      else
      {
        // Wraps vertically only: the lower part of the view comes from the top rows of the buffer.
        drawBufferPart( g, bufferStartX, bufferStartY, screenWidth, screenHeight - bufferEndY, 0, 0 );
        drawBufferPart( g, bufferStartX, 0, screenWidth, bufferEndY, 0, screenHeight - bufferEndY );
      }
    }
    else
    {
        if( bufferEndY > bufferStartY )
        {
          // Wraps horizontally only: with bufferWidth 256, width 240 and startX 100, buffer x 100
          // to 255 fills screen x 0 to 155 and buffer x 0 to 83 fills the rest.
          drawBufferPart( g, bufferStartX, bufferStartY, screenWidth - bufferEndX, screenHeight, 0, 0 );
          drawBufferPart( g, 0, bufferStartY, bufferEndX, screenHeight, screenWidth - bufferEndX, 0 );
        }
        else
        {
          // Wraps both ways, so the view's four corners come from the buffer's four corners.
          drawBufferPart( g, bufferStartX, bufferStartY, screenWidth - bufferEndX, screenHeight - bufferEndY, 0, 0 );
          drawBufferPart( g, bufferStartX, 0, screenWidth - bufferEndX, bufferEndY, 0, screenHeight - bufferEndY );
          drawBufferPart( g, 0, bufferStartY, bufferEndX, screenHeight - bufferEndY, screenWidth - bufferEndX, 0 );
          drawBufferPart( g, 0, 0, bufferEndX, bufferEndY, screenWidth - bufferEndX, screenHeight - bufferEndY );
        }
    }

    // Leaves the clip at the full view for whatever is drawn next.
    g.setClip( 0, 0, screenWidth, screenHeight );
  }




  public void release()
  {
    for (int i = 0; i < this.blockData.length; ++i)
    {
      this.blockData[i] = null;
    }

    this.blockData = null;
    this.tiles = null;
    // tileSheet is static, so this clears it for every instance; the buffer is kept.
    this.tileSheet = null;

    System.gc();
  }


  public void load( int index)  {

    try{
      InputStream stream = ResourceLoader.openEntryStream( "/m.bin", index );

      // A nonzero leading byte ends the load, and nothing is read into this map.
      if( ResourceLoader.readByte(stream) != 0 )
      {
        stream.close();
        return;
      }

      // Selects which /fpng.bin entry is the tile sheet.
      byte tileIndex = ResourceLoader.readByte( stream );

      this.mapCols = ResourceLoader.readShort( stream );
      this.mapRows = ResourceLoader.readShort( stream );

      this.tileW = ResourceLoader.readByte( stream );
      this.tileH = ResourceLoader.readByte( stream );

      this.tiles = new byte[this.mapCols * this.mapRows];
      new DataInputStream( stream ).readFully( this.tiles );

      this.tileSheet = ResourceLoader.loadImage( "/fpng.bin", tileIndex );
      // Sheet width in tiles, which drawTiles uses to find a tile's column and row.
      this.tilesPerRow = this.tileSheet.getWidth() / this.tileW;



      this.blockCols = ResourceLoader.readByte( stream );
      this.blockRows = ResourceLoader.readByte( stream );

      // The map's pixel size divided by blockCols and blockRows gives the bytes per mode-1 row and
      // the number of rows read.
      int blockX = tileW * this.mapCols / this.blockCols;
      int blockY = tileH * this.mapRows / this.blockRows;
      this.blockData = new byte[blockY][];

      for( int y = 0; y < blockY; ++y )
      {
        byte mode = ResourceLoader.readByte( stream );

        // Mode 0 stores only the marker and mode 1 stores blockX bytes after it. Any other mode
        // reads an unsigned count, then that many two-byte entries from element 2, leaving element
        // 1 at 0.
        if( mode == 0 )
        {
          this.blockData[y] = new byte[1];
          this.blockData[y][0] = 0;
        }
        else if( mode == 1 )
        {
          this.blockData[y] = new byte[1 + blockX];
          new DataInputStream( stream ).readFully( this.blockData[y], 1, blockX );
          this.blockData[y][0] = 1;
        }
        else
        {
          int entryCount = ResourceLoader.readByte( stream );

          if( entryCount < 0 )
            entryCount += 256;

          this.blockData[y] = new byte[2 +2 * entryCount];
          new DataInputStream( stream ).readFully( this.blockData[y], 2, 2 * entryCount );
          this.blockData[y][0] = 2;
        }
      }

      // Passes the view size; nothing happens if a buffer already exists.
      this.createBuffer( this.mapX, this.mapY );
      stream.close();
    }catch(Exception e){ e.printStackTrace(); }
  }
}
