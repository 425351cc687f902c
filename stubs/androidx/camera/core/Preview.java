// Stand-in for the camera (CameraX), which needs a camera device: see ProcessCameraProvider.
package androidx.camera.core;

public final class Preview extends UseCase {
  private Preview() {}

  /**
   * Empty here, so no frames reach the preview, unlike CameraX.
   */
  public void setSurfaceProvider(SurfaceProvider provider) {}

  public interface SurfaceProvider {
  }

  public static final class Builder {
    public Preview build() { return new Preview(); }
  }
}
