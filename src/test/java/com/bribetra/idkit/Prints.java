package com.bribetra.idkit;

import com.bribetra.commons.img.RawBGRImage;
import com.bribetra.commons.img.RawGrayscaleImage;

/**
 * Synthetic images for the tests: ridge patterns inside an oval on a white ground.
 */
final class Prints {
  static final int SIZE = 256;

  private Prints() {
  }

  /** Rings around (cx, cy) with the given period; whorl = true, else ridges bent over a flat arch. */
  static RawGrayscaleImage finger(double cx, double cy, double period, boolean whorl) {
    byte[] px = new byte[SIZE * SIZE];
    for (int y = 0; y < SIZE; y++) {
      for (int x = 0; x < SIZE; x++) {
        double ox = (x - SIZE / 2.0) / (SIZE * 0.4), oy = (y - SIZE / 2.0) / (SIZE * 0.48);
        double phase = whorl ? Math.hypot(x - cx, y - cy) : y + 12 * Math.sin(x * Math.PI / SIZE) + cx / 8;
        int v = ox * ox + oy * oy > 1 ? 255 : (int) (128 + 100 * Math.cos(2 * Math.PI * phase / period));
        px[y * SIZE + x] = (byte) v;
      }
    }
    return new RawGrayscaleImage(SIZE, SIZE, px);
  }

  static RawGrayscaleImage finger(int which) {
    return finger(SIZE / 2.0 + 30 * Math.cos(which), SIZE / 2.0 + 40 * Math.sin(which), 7 + which % 3, true);
  }

  static RawBGRImage colour(RawGrayscaleImage grey) {
    byte[] px = new byte[grey.pixelData.length * 3];
    for (int i = 0; i < grey.pixelData.length; i++) {
      px[3 * i] = px[3 * i + 1] = px[3 * i + 2] = grey.pixelData[i];
    }
    return new RawBGRImage(grey.width, grey.height, px);
  }
}
