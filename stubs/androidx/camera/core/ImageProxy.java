// Stand-in for the camera (CameraX), which needs a camera device: see ProcessCameraProvider.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
  Image getImage();

  ImageInfo getImageInfo();

  @Override
  void close();
}
