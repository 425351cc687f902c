// Stand-in for the camera (CameraX), which needs a camera device: see ProcessCameraProvider.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
  ListenableFuture<Void> enableTorch(boolean torch);
}
