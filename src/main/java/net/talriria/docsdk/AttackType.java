/*
 * Maps each attack kind to a fixed integer code and back, so values can move between Java and
 * numeric form.
 */
package net.talriria.docsdk;

public enum AttackType {
  SCREEN_REPLAY(0),
  PRINTED_COPY(1),
  PORTRAIT_SUBSTITUTION(2),
  DIGITAL_MANIPULATIONS(3),
  OTHER(4);

  private final int code;

  AttackType(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  /**
   * Scans every constant in turn, and an unknown code throws instead of returning null.
   */
  public static AttackType fromCode(int code) {
    for (AttackType value : AttackType.values()) {
      if (value.code == code) {
        return value;
      }
    }
    throw new RuntimeException("Invalid AttackType code: " + code);
  }
}
