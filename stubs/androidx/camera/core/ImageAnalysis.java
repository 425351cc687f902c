// Stand-in for the camera (CameraX), which needs a camera device: see ProcessCameraProvider.
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
  public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

  Executor executor;
  Analyzer analyzer;

  private ImageAnalysis() {}

  public void setAnalyzer(Executor executor, Analyzer analyzer) {
    this.executor = executor;
    this.analyzer = analyzer;
  }

  public interface Analyzer {
    void analyze(ImageProxy image);
  }

  public static final class Builder {
    /**
     * Ignored here, as is setBackpressureStrategy; CameraX applies both when building.
     */
    public Builder setResolutionSelector(ResolutionSelector selector) { return this; }

    public Builder setBackpressureStrategy(int strategy) { return this; }

    public ImageAnalysis build() { return new ImageAnalysis(); }
  }
}
