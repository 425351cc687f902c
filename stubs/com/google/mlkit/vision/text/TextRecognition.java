// Stand-in for ML Kit's on-device text recognition. It hands the work on to Tesseract (the
// tesseract command, Debian's tesseract-ocr), whose TSV output gives blocks, lines and words
// with their boxes. When Tesseract fails or is absent, the task fails.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TextRecognition {
  private static final ExecutorService WORK = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "text-recognition");
    t.setDaemon(true);
    return t;
  });

  private TextRecognition() {}

  public static TextRecognizer getClient(TextRecognizerOptions options) {
    return new TextRecognizer() {
      @Override public Task<Text> process(InputImage image) {
        return Tasks.call(WORK, () -> read(image.getBitmap()));
      }

      @Override public void close() {}
    };
  }

  static Text read(Bitmap bitmap) throws IOException, InterruptedException {
    File png = File.createTempFile("ocr", ".png");
    try {
      try (FileOutputStream out = new FileOutputStream(png)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      // An outside tesseract process is started on a temporary PNG for every image, and its error
      // output is dropped, so a failure shows only as the exit code.
      Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout", "tsv")
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      Map<String, Text.TextBlock> blocks = new LinkedHashMap<>();
      Map<String, Text.Line> lines = new LinkedHashMap<>();
      try (BufferedReader in = new BufferedReader(
          new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
        // level page block par line word left top width height conf text
        for (String row; (row = in.readLine()) != null; ) {
          String[] c = row.split("\t", -1);
          if (c.length < 12 || !"5".equals(c[0]) || c[11].trim().isEmpty()) continue;
          String lineKey = c[2] + "/" + c[3] + "/" + c[4];
          Text.Line line = lines.get(lineKey);
          if (line == null) {
            line = new Text.Line();
            lines.put(lineKey, line);
            blocks.computeIfAbsent(c[2], k -> new Text.TextBlock()).lines.add(line);
          }
          int left = Integer.parseInt(c[6]), top = Integer.parseInt(c[7]);
          // Upright boxes from left, top, width and height; ML Kit also gives corner points that
          // follow slanted text.
          line.elements.add(new Text.Element(c[11].trim(), new Rect(left, top,
              left + Integer.parseInt(c[8]), top + Integer.parseInt(c[9]))));
        }
      }
      if (p.waitFor() != 0) throw new IOException("tesseract exited with " + p.exitValue());
      return new Text(new ArrayList<>(blocks.values()));
    } finally {
      png.delete();
    }
  }
}
