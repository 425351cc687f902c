// Stand-in for the camera (CameraX), which needs a camera device. The camera plays the image
// files of the folder named by the system property "camera.frames", in name order, one analysis
// frame each every 100 ms of SystemClock's clock, as a camera at 10 frames a second would: each
// comes as a JPEG android.media.Image with rotation 0. A frame that comes while the analyzer is
// still busy is dropped, as with STRATEGY_KEEP_ONLY_LATEST. It has a flash unit. With no folder
// set there is no camera, and binding fails as it does on a device without one.
package androidx.camera.lifecycle;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FolderCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.Arrays;

public final class ProcessCameraProvider {
  private FolderCamera bound;

  private ProcessCameraProvider() {}

  public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
    // A fresh provider on each call; CameraX hands out one shared per process.
    return Futures.immediateFuture(new ProcessCameraProvider());
  }

  public void unbindAll() {
    if (bound != null) bound.stop();
    bound = null;
  }

  public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
    String folder = System.getProperty("camera.frames");
    File[] frames = folder == null ? null : new File(folder).listFiles(File::isFile);
    if (frames == null) throw new IllegalArgumentException("No available camera can be found");
    Arrays.sort(frames);
    FolderCamera camera = new FolderCamera(frames, useCases, new Handler(Looper.getMainLooper()));
    owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
      // Frames run from binding until ON_DESTROY whatever the lifecycle state; CameraX runs the
      // camera only while the owner is started.
      if (event == Lifecycle.Event.ON_DESTROY) camera.stop();
    });
    bound = camera;
    camera.start();
    return camera;
  }
}
