/*
 * Wraps a native image handle built from an encoded byte buffer, a file path or raw pixel data;
 * each constructor hands the handle from its native init call to NativePeer, which frees it
 * through release.
 */
package net.talriria.docsdk;

public class Image extends NativePeer {
  public enum ColorEncoding {
    RGB888(0),
    BGR888(1);

    private final int code;

    ColorEncoding(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }

    public static ColorEncoding fromCode(int code) {
      for (ColorEncoding value : ColorEncoding.values()) {
        if (value.code == code) {
          return value;
        }
      }

      throw new RuntimeException("Invalid ColorEncoding code: " + code);
    }
  }

  public Image(byte[] bytes) {
    super(init2(bytes));
  }

  public Image(String path) {
    super(init1(path));
  }

  /**
   * Raw pixels are described by row and column counts plus channel order, and the encoding enum
   * object itself is passed to native code.
   */
  public Image(byte[] rawData, long numRows, long numCols, ColorEncoding colorEncoding) {
    super(init3(rawData, numRows, numCols, colorEncoding));
  }

  private static native long init1(String path);
  private static native long init2(byte[] bytes);
  private static native long init3(byte[] rawData, long numRows, long numCols, ColorEncoding colorEncoding);

  protected native void release();
}
