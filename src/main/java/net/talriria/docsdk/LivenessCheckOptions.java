/*
 * Holds per-call liveness options, a calibration level and a list of validation status codes to
 * ignore, which LivenessPipeline passes to native code. The no-argument constructor lets native
 * init fill the fields, and equality treats a null and an empty ignore list as the same.
 */
package net.talriria.docsdk;

import java.util.Arrays;
import java.util.Objects;

public class LivenessCheckOptions {
  static {
    System.loadLibrary("DocSdk");
  }

  public enum Calibration {
    REGULAR(0),
    SOFT(1),
    HARD(2);

    private final int code;

    Calibration(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }

    public static Calibration fromCode(int code) {
      for (Calibration value : Calibration.values()) {
        if (value.code == code) {
          return value;
        }
      }

      throw new RuntimeException("Invalid Calibration code: " + code);
    }
  }

  private Calibration calibration;
  /**
   * May be null; toString, equals and hashCode all treat null like an empty array.
   */
  private LivenessPipelineResult.ValidationStatusCode[] errorsToIgnore;

  /**
   * Neither field is set in Java here, so both values come from native init.
   */
  public LivenessCheckOptions() {
    init();
  }

  public LivenessCheckOptions(Calibration calibration) {
    this.calibration = calibration;
    this.errorsToIgnore = null;
  }

  public LivenessCheckOptions(
      Calibration calibration,
      LivenessPipelineResult.ValidationStatusCode[] errorsToIgnore
  ) {
    this.calibration = calibration;
    this.errorsToIgnore = errorsToIgnore;
  }

  public Calibration getCalibration() {
    return calibration;
  }

  public void setCalibration(Calibration calibration) {
    this.calibration = calibration;
  }

  public LivenessPipelineResult.ValidationStatusCode[] getErrorsToIgnore() {
    return errorsToIgnore;
  }

  public void setErrorsToIgnore(LivenessPipelineResult.ValidationStatusCode[] errorsToIgnore) {
    this.errorsToIgnore = errorsToIgnore;
  }

  private native void init();

  @Override
  public String toString() {
    return "LivenessCheckOptions{" +
        "calibration=" + calibration +
        ", errorsToIgnore=" + (errorsToIgnore == null ? "[]" : Arrays.toString(errorsToIgnore)) +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LivenessCheckOptions that = (LivenessCheckOptions) o;
    if (calibration != that.calibration) {
      return false;
    }
    // Example: null against new ValidationStatusCode[0] gives true here, so the two options are
    // equal once calibrations match.
    boolean arraysAreNullOrEmpty =
        (errorsToIgnore == null || errorsToIgnore.length == 0)
            && (that.errorsToIgnore == null || that.errorsToIgnore.length == 0);
    // Otherwise both arrays must be non-null with the same codes in the same order, so [OK,
    // DOCUMENT_CROPPED] differs from [DOCUMENT_CROPPED, OK].
    return arraysAreNullOrEmpty
        || (errorsToIgnore != null
        && that.errorsToIgnore != null
        && Arrays.equals(errorsToIgnore, that.errorsToIgnore));
  }

  @Override
  public int hashCode() {
    // null and empty arrays are equal in equals(), so they must hash alike
    return Objects.hash(calibration,
        errorsToIgnore == null || errorsToIgnore.length == 0 ? 0 : Arrays.hashCode(errorsToIgnore));
  }
}
