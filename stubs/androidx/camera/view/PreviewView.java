// Stand-in for the camera (CameraX), which needs a camera device: see ProcessCameraProvider.
// The preview shows no picture: a plain view.
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
  private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {};

  public PreviewView(Context context) { super(context); }

  /**
   * Ignored here; CameraX picks SurfaceView or TextureView by this mode.
   */
  public void setImplementationMode(ImplementationMode mode) {}

  public Preview.SurfaceProvider getSurfaceProvider() { return surfaceProvider; }

  public enum ImplementationMode { PERFORMANCE, COMPATIBLE }
}
