package com.bribetra.commons.img;

/**
 * Raw 8-bit grayscale image: one byte a pixel, rows top-down.
 */
public class RawGrayscaleImage {
  public final int width;
  public final int height;
  public final byte[] pixelData;

  public RawGrayscaleImage(int width, int height, byte[] pixelData) {
    this.width = width;
    this.height = height;
    this.pixelData = pixelData;
  }
}
