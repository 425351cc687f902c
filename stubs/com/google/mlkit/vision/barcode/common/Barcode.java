// Stand-in for ML Kit's barcode: one code read from an image.
package com.google.mlkit.vision.barcode.common;

public final class Barcode {
  public static final int FORMAT_CODE_128 = 1;
  public static final int FORMAT_CODE_39 = 2;
  public static final int FORMAT_CODE_93 = 4;
  public static final int FORMAT_EAN_13 = 32;
  public static final int FORMAT_EAN_8 = 64;
  public static final int FORMAT_ITF = 128;
  public static final int FORMAT_UPC_A = 512;
  public static final int FORMAT_UPC_E = 1024;

  /**
   * Only the raw value is kept; ML Kit's Barcode also gives format, value type and bounding box.
   */
  private final String rawValue;

  public Barcode(String rawValue) { this.rawValue = rawValue; }

  public String getRawValue() { return rawValue; }
}
