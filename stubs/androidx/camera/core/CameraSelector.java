// Stand-in for the camera (CameraX), which needs a camera device: see ProcessCameraProvider.
package androidx.camera.core;

public final class CameraSelector {
  /**
   * Only the back camera exists here; CameraX also has DEFAULT_FRONT_CAMERA and a Builder.
   */
  public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

  private CameraSelector() {}
}
