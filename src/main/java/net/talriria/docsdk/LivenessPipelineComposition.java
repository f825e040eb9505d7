/*
 * Builds one native object from several config paths and runs a single image through it, returning
 * results keyed by string. The overload without options passes an empty map rather than null.
 */
package net.talriria.docsdk;

import java.util.HashMap;
import java.util.Map;

public class LivenessPipelineComposition extends NativePeer {
  public LivenessPipelineComposition(String[] pathToConfigs) {
    super(init(pathToConfigs));
  }

  public Map<String, LivenessPipelineResult> checkLiveness(Image image, Map<String, LivenessCheckOptions> options) {
    return checkLiveness1(image, options);
  }

  public Map<String, LivenessPipelineResult> checkLiveness(Image image) {
    return checkLiveness1(image, new HashMap<>());
  }

  private static native long init(String[] pathToConfigs);
  private native Map<String, LivenessPipelineResult> checkLiveness1(Image image, Map<String, LivenessCheckOptions> options);
  protected native void release();
}
