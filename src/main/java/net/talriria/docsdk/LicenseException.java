/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package net.talriria.docsdk;

public class LicenseException extends RuntimeException {
  public LicenseException(String message) {
    super(message);
  }
}
