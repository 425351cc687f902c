// Stand-in for ML Kit's on-device barcode scanning. It hands the work on to ZXing, looking only
// for the formats asked for.
package com.google.mlkit.vision.barcode;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BarcodeScanning {
  private static final ExecutorService WORK = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "barcode-scanning");
    t.setDaemon(true);
    return t;
  });

  private static final Map<Integer, BarcodeFormat> FORMATS = Map.of(
      Barcode.FORMAT_CODE_128, BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_39, BarcodeFormat.CODE_39,
      Barcode.FORMAT_CODE_93, BarcodeFormat.CODE_93, Barcode.FORMAT_EAN_13, BarcodeFormat.EAN_13,
      Barcode.FORMAT_EAN_8, BarcodeFormat.EAN_8, Barcode.FORMAT_ITF, BarcodeFormat.ITF,
      Barcode.FORMAT_UPC_A, BarcodeFormat.UPC_A, Barcode.FORMAT_UPC_E, BarcodeFormat.UPC_E);

  private BarcodeScanning() {}

  public static BarcodeScanner getClient(BarcodeScannerOptions options) {
    EnumSet<BarcodeFormat> wanted = EnumSet.noneOf(BarcodeFormat.class);
    // Only these eight linear formats are read; a flag such as FORMAT_QR_CODE, which ML Kit reads,
    // is dropped here.
    FORMATS.forEach((flag, format) -> { if ((options.formats & flag) != 0) wanted.add(format); });
    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    return new BarcodeScanner() {
      @Override public Task<List<Barcode>> process(InputImage image) {
        return Tasks.call(WORK, () -> read(image.getBitmap(), hints));
      }

      @Override public void close() {}
    };
  }

  private static List<Barcode> read(Bitmap bitmap, Map<DecodeHintType, Object> hints) {
    int w = bitmap.getWidth(), h = bitmap.getHeight();
    int[] pixels = new int[w * h];
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
    BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
    List<Barcode> found = new ArrayList<>();
    try {
      for (Result r : new GenericMultipleBarcodeReader(new MultiFormatReader())
          .decodeMultiple(image, hints)) {
        // Only the decoded text is carried over from ZXing's result.
        found.add(new Barcode(r.getText()));
      }
    } catch (NotFoundException none) {
      // no barcode in the image
    }
    return found;
  }
}
