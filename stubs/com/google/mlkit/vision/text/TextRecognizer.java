// Stand-in for ML Kit's text recognizer: reads the text of an image with its boxes.
package com.google.mlkit.vision.text;

import com.google.android.gms.common.api.OptionalModuleApi;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;

public interface TextRecognizer extends OptionalModuleApi, Closeable {
  Task<Text> process(InputImage image);

  @Override
  void close();
}
