/*
 * Carries the outcome of a liveness check: a validation status code and, when the status is OK, a
 * Value with probability, liveness score, quality score and quality warnings. The status acts as a
 * gate, since getValue throws for any other status and toString prints the value only when ok()
 * holds. The nested enums map their constants to integer codes and back, throwing on unknown
 * codes.
 */
package net.talriria.docsdk;

import java.util.Arrays;

public class LivenessPipelineResult {
  /**
   * OK is the only status for which getValue returns; the others leave the value unavailable.
   */
  public enum ValidationStatusCode {
    OK(0),
    DOCUMENT_TOO_CLOSE_TO_CAMERA(1),
    DOCUMENT_TOO_CLOSE_TO_BORDER(2),
    DOCUMENT_CROPPED(3),
    DOCUMENT_NOT_FOUND(4),
    DOCUMENT_TOO_SMALL(5),
    TOO_MANY_DOCUMENTS(6),
    DOCUMENT_IS_COLORLESS(7),
    DOCUMENT_PHOTO_NOT_FOUND(8);

    private final int code;

    ValidationStatusCode(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }

    public static ValidationStatusCode fromCode(int code) {
      for (ValidationStatusCode value : ValidationStatusCode.values()) {
        if (value.code == code) {
          return value;
        }
      }

      throw new RuntimeException("Invalid ValidationStatusCode code: " + code);
    }
  }

  public enum ImageQualityWarning {
    RELATIVE_DOCUMENT_SIZE_LOWER_THAN_10_PERCENT(0),
    DOCUMENT_BORDERS_OUTSIDE_OF_FRAME(1),
    MULTIPLE_DOCUMENTS_IN_FRAME(2),
    /**
     * Shares its name with a ValidationStatusCode constant but has a different code, 3 against 2,
     * so the two enums cannot be converted through their codes.
     */
    DOCUMENT_TOO_CLOSE_TO_BORDER(3),
    IMAGE_TOO_BLURRY(4),
    IMAGE_IS_TOO_COMPRESSED(5),
    POOR_IMAGE_EXPOSURE(6),
    GLARE_ON_IMAGE(7);

    private final int code;

    ImageQualityWarning(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }

    public static ImageQualityWarning fromCode(int code) {
      for (ImageQualityWarning value : ImageQualityWarning.values()) {
        if (value.code == code) {
          return value;
        }
      }

      throw new RuntimeException("Invalid ImageQualityWarning code: " + code);
    }
  }

  /**
   * The warnings array is stored and returned as given, so every caller of the getter shares the
   * same array.
   */
  public static class Value {
    private final float livenessProbability;
    private final float livenessScore;
    private final float qualityScore;
    private final ImageQualityWarning[] imageQualityWarnings;

    public Value(float livenessProbability, float livenessScore, float qualityScore, ImageQualityWarning[] imageQualityWarnings) {
      this.livenessProbability = livenessProbability;
      this.livenessScore = livenessScore;
      this.qualityScore = qualityScore;
      this.imageQualityWarnings = imageQualityWarnings;
    }

    public float getLivenessScore() {
      return livenessScore;
    }

    public float getLivenessProbability() {
      return livenessProbability;
    }

    public float getQualityScore() {
      return qualityScore;
    }

    public ImageQualityWarning[] getImageQualityWarnings() {
      return imageQualityWarnings;
    }

    @Override
    public String toString() {
      return "LivenessPipelineResult.Value{ " +
          "livenessProbability=" + livenessProbability +
          ", livenessScore=" + livenessScore +
          ", qualityScore=" + qualityScore +
          ", imageQualityWarnings=" + Arrays.toString(imageQualityWarnings) +
          '}';
    }
  }

  /**
   * Keeps whatever the constructor received even when the status is not OK; getValue and toString
   * hide it in that case.
   */
  private final Value value;
  private final ValidationStatusCode statusCode;

  public LivenessPipelineResult(Value value, ValidationStatusCode statusCode) {
    this.value = value;
    this.statusCode = statusCode;
  }

  public ValidationStatusCode getStatusCode() {
    return statusCode;
  }

  /**
   * Example: a result with DOCUMENT_NOT_FOUND throws here, so callers check ok() or
   * getStatusCode() first.
   */
  public Value getValue() {
    if (ok()) {
      return value;
    }
    throw new RuntimeException("value is not available, because statusCode is not OK");
  }

  public boolean ok() {
    return statusCode == ValidationStatusCode.OK;
  }

  @Override
  public String toString() {
    return "LivenessPipelineResult{" +
        "statusCode=" + statusCode +
        ", value=" + (ok() ? value.toString() : "unavailable") +
        '}';
  }
}
