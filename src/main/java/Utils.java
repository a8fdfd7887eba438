/*
 * Static helpers for drawing text and numbers, plus small integer maths. drawWrapped and
 * drawWrappedSub draw text paged from a start line, and splitLines breaks text at separators or at
 * Utils.font width. drawOutlined draws outlined text, and drawNumber draws sprite digit glyphs.
 * The remaining helpers draw from the shared Random or compute powers, digits and byte lookups.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Utils
{
  public static Random random  = new Random( System.currentTimeMillis() );

  public static Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );


  public static boolean drawWrapped(Graphics g, String str, int startLine, int maxLines, int x, int y, int lineHeight, int anchor)
  {
    int lineCount = 0;
    int start = 0, newline;

    do {
      // Lines end at '\r'; the first startLine lines are skipped without counting against
      // maxLines.
      newline = str.indexOf( '\r', start );

      --startLine;

      if( startLine < 0 )
      {
        if( newline == -1 )
          g.drawString( str.substring( start ), x, y, anchor );
        else
          g.drawString( str.substring( start, newline ), x, y, anchor );

        --maxLines;
        y += lineHeight;
      }

      // skip the "\r\n" pair
      start = newline + 2;
    } while ( newline >= 0 && maxLines > 0 );

    // Returns true once the text is used up, and false when lines remain after maxLines.
    if( start >= str.length() )
      return true;

    if( newline < 0 )
      return true;

    return false;

  }




  public static boolean drawWrappedSub(Graphics g, String str, int startLine, int maxLines, int x, int y, int wrapWidth, int lineHeight, boolean simulate, int color, int flags)
  {
    int start = 0;
    int lineCount = 0;
    int len = str.length();

    // Each pass grows the line until its width stops fitting under wrapWidth, then steps back one
    // character: at 6 px per character and wrapWidth 20, three characters fit (18) and a fourth
    // does not (24). Every single character must fit within wrapWidth, or pos falls back to start.
    while( start < len && maxLines > 0 )
    {
      int startX = x;
      int pos = start + 1;

      while( pos <= len )
      {
        if( ( startX + g.getFont().substringWidth( str, start, pos -start ) ) < ( x + wrapWidth ) )
          ++pos;
        else
        {
          --pos;
          break;
        }
      }
      pos = Math.min( pos, len );

      ++lineCount;

      // Lines before startLine are measured but not drawn, and do not use up maxLines.
      if( lineCount > startLine )
      {
        // In simulate mode nothing is drawn, but y and maxLines still advance, so the result shows
        // whether the text fits.
        if( !simulate )
          g.drawSubstring( str, start, pos -start, x, y, Graphics.TOP | Graphics.LEFT );
        else
        {
          String tstr = null;

          try
          {
            tstr = str.substring( start, pos );
          } catch ( Exception ex ) { ex.printStackTrace(); }
        }

        y += lineHeight;
        --maxLines;
      }

      start = pos;
    }

    return ( start >= len );
  }

  /**
   * Eight copies offset by one pixel in outlineColor form the outline before the text is drawn on
   * top; g keeps Utils.font and textColor afterward.
   */
  public static final void drawOutlined(Graphics g, int textColor, int outlineColor, String text, int x, int y, int anchor)
  {
    g.setColor( outlineColor );
    g.setFont( Utils.font );

    g.drawString( text, x -1, y, anchor );
    g.drawString( text, x +1, y, anchor );
    g.drawString( text, x, y -1, anchor );
    g.drawString( text, x, y +1, anchor );

    g.drawString( text, x -1, y -1, anchor );
    g.drawString( text, x +1, y +1, anchor );
    g.drawString( text, x +1, y -1, anchor );
    g.drawString( text, x -1, y +1, anchor );

    g.setColor( textColor );
    g.drawString( text, x, y, anchor );
  }


  public static int drawNumber(Graphics g, Sprite sprite, int frame, int negativeFrame, int x, int y, int value, int digits, boolean leadingZeros, int align)
  {
    int currentX = x;
    int currentFrame = frame;

    // Digits are drawn right to left ending at x; negative values use glyphs from negativeFrame,
    // and no minus sign is drawn.
    int absValue = Math.abs( value );

    int alignOffset = 0;

    // Without leading zeros, align 1 shifts left by half the unused digit slots and align 4 by all
    // of them, a slot being the width of glyph frame plus 1. For value 7, 3 digits, align 1 and
    // glyph width 5 there is one digit, so the offset is 6*2/2 = 6.
    if( !leadingZeros )
    {
      int temp = absValue;
      int decimalDigits = 0;

      switch( align )
      {
        case 0:
          break;
        case 1:
          decimalDigits = digits;

          for( int i = 0; i < digits; ++i )
          {
            // Counts decimal digits, capped at digits; a value of 0 counts as one digit.
            if( ( temp /= 10 ) == 0 )
            {
              decimalDigits = i +1;
              break;
            }

          }

          alignOffset = ( 1 +sprite.getRegionW( currentFrame ) ) * ( digits -decimalDigits ) / 2;
          break;
        case 4:
          decimalDigits = digits;

          for( int i = 0; i < digits; ++i )
          {
            if( ( temp /= 10 ) == 0 )
            {
              decimalDigits = i +1;
              break;
            }

          }

          alignOffset = ( 1 +sprite.getRegionW( currentFrame ) ) * ( digits -decimalDigits );
          break;
      }

    }

    currentX -= alignOffset;

    for( int i = 0; i < digits; ++i )
    {
      int digit = absValue % 10;
      absValue /= 10;

      currentX -= ( 1 +sprite.getRegionW( currentFrame +digit ) );

      if( value >= 0 )
        sprite.draw( g, currentX, y, currentFrame +digit );
      else
        sprite.draw( g, currentX, y, negativeFrame +digit );

      // Stops after the highest nonzero digit unless leadingZeros is set; a value with more digits
      // than digits keeps only its lowest ones.
      if( absValue == 0 && !leadingZeros )
        break;

    }

    // Returns the left x of the leftmost drawn digit.
    return currentX;
  }


  public static int nextIndex(int size)
  {
    // Negates a negative value, then takes the remainder by size; size must be positive.
    int val = random.nextInt();

    if( val < 0 )
      val = -val;

    return ( val % size );
  }


  public static int randomRange(int min, int max)
  {
    if( min > max )
    {
      int temp = min;
      min = max;
      max = temp;
    }

    int val = random.nextInt();

    // Math.abs cannot make Integer.MIN_VALUE positive, so it is replaced by 0. The result runs
    // from min to max inclusive: for 3 to 5, val % 3 lies in -2 to 2, its absolute value in 0 to
    // 2, plus 3.
    if( val == Integer.MIN_VALUE )
      val = 0;

    return ( Math.abs( val % ( max -min +1 ) ) + min );
  }


  public static int indexOfByte(byte b, byte[] array)
  {
    // A null array is treated as not containing b.
    if( array == null )
      return -1;

    for( int i = 0; i < array.length; ++i )
    {
      if( b == array[i] )
        return i;
    }

    return -1;
  }


  public static int powInt(int base, int exp)
  {
    // exp must be non-negative; int overflow wraps.
    if( exp == 0 )
      return 1;

    int result = base;

    for( int i = 1; i < exp; ++i )
      result *= base;

    return result;
  }


  public static int digitAt(int value, int position)
  {
    // Position 0 is the units digit, so digitAt(4321, 2) gives 3; a negative value gives a
    // negative digit.
    for( int i = 0; i < position; ++i )
      value /= 10;

    return value % 10;
  }


  /**
   * Two passes that must share one break rule. The first only counts lines to size the array; the
   * second fills it. A line breaks at '|' or '\n', which are dropped, or before a character that
   * would reach maxWidth. An empty string yields one empty entry.
   */
  public static String[] splitLines(String str, int maxWidth)
  {
    int totalLines = 1;
    int lineWidth = 0;

    // Counting pass: each break adds a line. A separator adds no width, while a width break starts
    // the new line with that character's width.
    for(int i = 0 ; i < str.length(); i++) {
      if( str.charAt( i ) == '|' || str.charAt( i ) == '\n' || ( lineWidth + Utils.font.charWidth( str.charAt( i ) ) ) >= maxWidth )
      {
        ++totalLines;
        lineWidth = 0;
      }
      if( str.charAt( i ) != '|' && str.charAt( i ) != '\n' )
        lineWidth += Utils.font.charWidth( str.charAt( i ) );
    }


    String[] lines = new String[totalLines];
    int currentLine = 0;
    int beginIndex = 0;
    int i2 = 0;
    lineWidth = 0;

    while ( currentLine < totalLines )
    {
        // Fill pass: stops at a separator, at the end, or at the character that would reach
        // maxWidth, leaving that character to start the next line.
        while (  i2 < str.length() && str.charAt( i2 ) != '|' && str.charAt( i2 ) != '\n' && lineWidth + Utils.font.charWidth( str.charAt( i2 ) ) < maxWidth )
        {
          lineWidth += Utils.font.charWidth( str.charAt( i2 ) );
          i2++;
        }
        lines[currentLine] = str.substring( beginIndex, i2 );
        ++currentLine;
        lineWidth = 0;

        // Only a separator is consumed, so a trailing separator leaves a final empty line.
        if( i2 < str.length() )
          if( str.charAt( i2 ) == '|' || str.charAt( i2 ) == '\n' )
              ++i2;

        beginIndex = i2;
    }

    return lines;
  }

  private Utils()
  {
  }
}
