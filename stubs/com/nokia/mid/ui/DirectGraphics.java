/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves:
 * fillPolygon fills with an ARGB colour, alpha included, one scanline at a time; each span
 * is drawn as an image so that it is blended over the screen, translated and clipped.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
  private final Graphics g;

  DirectGraphics(Graphics g) {
    this.g = g;
  }

  public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
    int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
    for (int i = 0; i < n; i++) {
      top = Math.min(top, ys[yOff + i]);
      bottom = Math.max(bottom, ys[yOff + i]);
    }
    int[] cross = new int[n];
    int[] line = new int[0];
    for (int y = top; y < bottom; y++) {
      int count = 0;
      for (int i = 0; i < n; i++) {
        int x0 = xs[xOff + i], y0 = ys[yOff + i];
        int x1 = xs[xOff + (i + 1) % n], y1 = ys[yOff + (i + 1) % n];
        if ((y0 <= y && y < y1) || (y1 <= y && y < y0)) {
          cross[count++] = x0 + (y - y0) * (x1 - x0) / (y1 - y0);
        }
      }
      java.util.Arrays.sort(cross, 0, count);
      for (int i = 0; i + 1 < count; i += 2) {
        int w = cross[i + 1] - cross[i];
        if (w <= 0) continue;
        if (line.length < w) {
          line = new int[w];
          java.util.Arrays.fill(line, argb);
        }
        g.drawImage(Image.createRGBImage(line, w, 1, true), cross[i], y, Graphics.TOP | Graphics.LEFT);
      }
    }
  }
}
