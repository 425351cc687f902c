/*
 * Builds test image bytes in plain Java: labels drawn with AWT and encoded through ImageIO, and a
 * JPEG with an extra EXIF segment.
 */
package com.valrotix.eyeclinic;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/** Test images: lens labels and barcodes as a camera or the gallery would give them. */
final class Images {
  private Images() {}

  /** A white 640x360 image with the text and, if given, a Code 128 barcode below it. */
  static byte[] label(String text, String code) throws IOException {
    BufferedImage img = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 640, 360);
    g.setColor(Color.BLACK);
    g.setFont(new Font("DejaVu Sans", Font.BOLD, 40));
    // The text's baseline starts at x 40, y 140.
    g.drawString(text, 40, 140);
    if (code != null) {
      // The barcode is drawn from x 120, y 220, below the text.
      BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, 400, 80);
      for (int x = 0; x < bars.getWidth(); x++) {
        // Only set modules are painted, with RGB 0 (black); all other pixels stay white.
        for (int y = 0; y < bars.getHeight(); y++) if (bars.get(x, y)) img.setRGB(120 + x, 220 + y, 0);
      }
    }
    return encode(img, "png");
  }

  /**
   * Serves both PNG and JPEG; the format name selects ImageIO's writer.
   */
  static byte[] encode(BufferedImage img, String format) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, format, out);
    return out.toByteArray();
  }

  /** A JPEG whose EXIF orientation says "rotate 90" (6). */
  static byte[] jpegRotated90(int w, int h) throws IOException {
    // A new BufferedImage is all black, so only the size and the added segment matter.
    byte[] jpeg = encode(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg");
    ByteBuffer exif = ByteBuffer.allocate(36);
    exif.put(new byte[] { (byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'I', 'I', 42, 0,
        8, 0, 0, 0, 1, 0, 0x12, 0x01, 3, 0, 1, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0 });
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The segment goes right after the two-byte JPEG start marker, ahead of the encoder's own
    // segments.
    out.write(jpeg, 0, 2);
    out.write(exif.array());
    out.write(jpeg, 2, jpeg.length - 2);
    return out.toByteArray();
  }
}
