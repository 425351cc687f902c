// Stand-in for the camera (CameraX), which needs a camera device: see ProcessCameraProvider.
package androidx.camera.core;

public interface ImageInfo {
  int getRotationDegrees();
}
