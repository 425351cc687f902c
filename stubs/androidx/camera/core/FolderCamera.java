// Stand-in for the camera (CameraX): the camera that ProcessCameraProvider binds, playing the
// frames of a folder, every 100 ms, to the bound ImageAnalysis.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Handler;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FolderCamera implements Camera, CameraInfo, CameraControl {
  static final long FRAME_MS = 100;

  private final File[] frames;
  private final UseCase[] useCases;
  private final Handler clock;
  private final AtomicBoolean busy = new AtomicBoolean();
  private final Runnable tick = this::nextFrame;
  private int next;
  private volatile boolean torch;

  public FolderCamera(File[] frames, UseCase[] useCases, Handler clock) {
    this.frames = frames;
    this.useCases = useCases;
    this.clock = clock;
  }

  public void start() { if (frames.length > 0) clock.postDelayed(tick, FRAME_MS); }

  public void stop() { clock.removeCallbacks(tick); }

  /** Whether the flash is lit as a torch. */
  public boolean isTorchOn() { return torch; }

  @Override public CameraInfo getCameraInfo() { return this; }

  @Override public CameraControl getCameraControl() { return this; }

  /**
   * Always true here; CameraX reports whether the bound camera really has a flash.
   */
  @Override public boolean hasFlashUnit() { return true; }

  @Override public ListenableFuture<Void> enableTorch(boolean on) {
    torch = on;
    return Futures.immediateVoidFuture();
  }

  private void nextFrame() {
    File file = frames[next++];
    // The folder plays once: after the last file no tick is posted, while a real camera keeps
    // streaming until unbound.
    if (next < frames.length) clock.postDelayed(tick, FRAME_MS);
    for (UseCase u : useCases) {
      if (!(u instanceof ImageAnalysis)) continue;
      ImageAnalysis analysis = (ImageAnalysis) u;
      // A frame arriving while the last one is still open is dropped; CameraX's KEEP_ONLY_LATEST
      // would instead hold the newest and deliver it once the old one closes.
      if (analysis.analyzer == null || !busy.compareAndSet(false, true)) continue;
      Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
      if (bitmap == null) { busy.set(false); continue; }
      ImageProxy proxy = new Frame(bitmap);
      analysis.executor.execute(() -> analysis.analyzer.analyze(proxy));
    }
  }

  /** One camera frame: a JPEG image with rotation 0. */
  private final class Frame implements ImageProxy, ImageInfo {
    private final JpegImage image;

    Frame(Bitmap bitmap) { image = new JpegImage(bitmap); }

    @Override public Image getImage() { return image; }

    @Override public ImageInfo getImageInfo() { return this; }

    @Override public int getRotationDegrees() { return 0; }

    @Override public void close() { busy.set(false); }
  }

  private static final class JpegImage extends Image {
    private final int width, height;
    private final Plane[] planes;

    JpegImage(Bitmap bitmap) {
      width = bitmap.getWidth();
      height = bitmap.getHeight();
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
      ByteBuffer data = ByteBuffer.wrap(jpeg.toByteArray());
      planes = new Plane[] { new Plane() {
        @Override public int getRowStride() { return 0; }

        @Override public int getPixelStride() { return 0; }

        @Override public ByteBuffer getBuffer() { return data; }
      } };
    }

    /**
     * CameraX's ImageAnalysis gives YUV_420_888 frames by default.
     */
    @Override public int getFormat() { return ImageFormat.JPEG; }

    @Override public int getWidth() { return width; }

    @Override public int getHeight() { return height; }

    @Override public long getTimestamp() { return 0; }

    @Override public int getTransform() { return 0; }

    @Override public int getScalingMode() { return 0; }

    @Override public Plane[] getPlanes() { return planes; }

    @Override public void close() {}
  }
}
