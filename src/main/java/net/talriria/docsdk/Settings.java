/*
 * Static entry points into the native library for setting thread count and setting or reading
 * license data.
 */
package net.talriria.docsdk;

public class Settings {
  static {
    System.loadLibrary("DocSdk");
  }

  public static native void setNumThreads(int numThreads);
  public static native DocSdkFeature[] getLicenseInfo();
  public static native void setRuntimeLicense(String license);
}
