/*
 * Checks that Settings refuses every licence string tried, including empty and null, reports no
 * licence entries, and rejects a thread count of zero.
 */
package net.talriria.docsdk;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SettingsTest {
  @Test
  void refusesEveryLicenceAndReportsNoFeatures() {
    assertThrows(LicenseException.class, () -> Settings.setRuntimeLicense("any licence"));
    assertThrows(LicenseException.class, () -> Settings.setRuntimeLicense(""));
    assertThrows(LicenseException.class, () -> Settings.setRuntimeLicense(null));
    assertEquals(0, Settings.getLicenseInfo().length);
  }

  @Test
  void refusesFewerThanOneThread() {
    assertThrows(IllegalArgumentException.class, () -> Settings.setNumThreads(0));
  }
}
