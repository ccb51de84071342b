package com.bribetra.commons.img;

/**
 * Raw 24-bit colour image: three bytes a pixel (blue, green, red), rows top-down.
 */
public class RawBGRImage {
  public final int width;
  public final int height;
  public final byte[] pixelData;

  public RawBGRImage(int width, int height, byte[] pixelData) {
    this.width = width;
    this.height = height;
    this.pixelData = pixelData;
  }
}
