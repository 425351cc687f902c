// Stand-in for the camera (CameraX), which needs a camera device: see ProcessCameraProvider.
package androidx.camera.core.resolutionselector;

public final class ResolutionSelector {
  private ResolutionSelector() {}

  public static final class Builder {
    /**
     * The strategy is ignored here; CameraX uses it to pick the resolution.
     */
    public Builder setResolutionStrategy(ResolutionStrategy strategy) { return this; }

    public ResolutionSelector build() { return new ResolutionSelector(); }
  }
}
