// Stand-in for ML Kit's InputImage: the upright pixels that the stand-in readers in stubs/ read.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.media.Image;

import java.nio.ByteBuffer;

public final class InputImage {
  private final Bitmap bitmap;

  private InputImage(Bitmap bitmap, int rotationDegrees) {
    // Any angle is applied to the pixels here; ML Kit accepts only 0, 90, 180 or 270.
    if (rotationDegrees == 0) {
      this.bitmap = bitmap;
    } else {
      Matrix m = new Matrix();
      m.postRotate(rotationDegrees);
      this.bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
    }
  }

  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    return new InputImage(bitmap, rotationDegrees);
  }

  /** Reads a JPEG camera frame, as the stand-in camera in stubs/ gives. */
  public static InputImage fromMediaImage(Image image, int rotationDegrees) {
    // ML Kit also takes YUV_420_888 frames.
    if (image.getFormat() != ImageFormat.JPEG) {
      throw new IllegalArgumentException("unsupported image format " + image.getFormat());
    }
    ByteBuffer buffer = image.getPlanes()[0].getBuffer().duplicate();
    byte[] jpeg = new byte[buffer.remaining()];
    buffer.get(jpeg);
    return new InputImage(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length), rotationDegrees);
  }

  /** The upright pixels. */
  public Bitmap getBitmap() { return bitmap; }
}
