/*
 * Runs liveness checks on one image or a sequence of images through a native pipeline built from a
 * config file path. Overloads without options pass a fresh LivenessCheckOptions, whose defaults
 * come from its native init.
 */
package net.talriria.docsdk;

public class LivenessPipeline extends NativePeer {
  public LivenessPipeline(String pathToConfig) {
    super(init(pathToConfig));
  }

  public LivenessPipelineResult checkLiveness(Image image, LivenessCheckOptions options) {
    return checkLiveness1(image, options);
  }

  public LivenessPipelineResult checkLiveness(Image image) {
    return checkLiveness1(image, new LivenessCheckOptions());
  }

  /**
   * The whole array goes to native code in one call and yields a single result, not one per image.
   */
  public LivenessPipelineResult checkLivenessSequence(Image[] images, LivenessCheckOptions options) {
    return checkLivenessSequence1(images, options);
  }

  public LivenessPipelineResult checkLivenessSequence(Image[] images) {
    return checkLivenessSequence1(images, new LivenessCheckOptions());
  }

  private static native long init(String pathToConfig);
  private native LivenessPipelineResult checkLiveness1(Image image, LivenessCheckOptions options);
  private native LivenessPipelineResult checkLivenessSequence1(Image[] images, LivenessCheckOptions options);
  protected native void release();
}
