/*
 * Builds Image objects from a raw RGB888 buffer, a PNG file, BMP bytes in memory and a swapped
 * BGR888 buffer, and checks that one pipeline gives the same result text for each. stripes and
 * frame supply the synthetic 64x64 pictures shared with the other tests. The remaining tests check
 * that bad sizes, missing files, non-picture bytes, null paths and closed images are refused.
 */
package net.talriria.docsdk;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageTest {
  /** A 64x64 packed RGB888 frame of vertical stripes, 4 pixels wide, alternating colours a and b. */
  static byte[] stripes(int[] a, int[] b) {
    // 64 x 64 pixels at three bytes each is 12288 bytes, stored row by row.
    byte[] raw = new byte[64 * 64 * 3];
    for (int i = 0; i < 64 * 64; i++) {
      // Because rows are 64 wide, i % 64 is the column and dividing by 4 gives the stripe; for i =
      // 70, column 6 is stripe 1, which is odd, so colour b.
      int[] c = (i % 64 / 4) % 2 == 0 ? a : b;
      for (int k = 0; k < 3; k++) {
        raw[3 * i + k] = (byte) c[k];
      }
    }
    return raw;
  }

  static Image frame(byte[] raw) {
    return new Image(raw, 64, 64, Image.ColorEncoding.RGB888);
  }

  static final int[] WARM = {120, 100, 80};
  static final int[] COOL = {80, 100, 120};

  @Test
  void loadsAPictureEachWayWithTheSamePixels(@TempDir Path dir) throws Exception {
    byte[] raw = stripes(new int[] {200, 60, 30}, COOL);
    BufferedImage picture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    byte[] bgr = raw.clone();
    for (int i = 0; i < raw.length; i += 3) {
      // Masking each byte with 255 undoes sign extension before packing into 0xRRGGBB, so 200
      // stays 200 and does not become -56.
      picture.setRGB(i / 3 % 64, i / 3 / 64, (raw[i] & 255) << 16 | (raw[i + 1] & 255) << 8 | raw[i + 2] & 255);
      // Swapping the first and third byte of each pixel gives the same colours in BGR order.
      bgr[i] = raw[i + 2];
      bgr[i + 2] = raw[i];
    }
    File png = dir.resolve("stripes.png").toFile();
    ImageIO.write(picture, "png", png);
    ByteArrayOutputStream bmp = new ByteArrayOutputStream();
    ImageIO.write(picture, "bmp", bmp);

    try (LivenessPipeline pipeline = new LivenessPipeline("stubs/pipelines/screen_replay.conf")) {
      String expected = pipeline.checkLiveness(frame(raw)).toString();
      assertEquals(expected, pipeline.checkLiveness(new Image(png.getPath())).toString());
      assertEquals(expected, pipeline.checkLiveness(new Image(bmp.toByteArray())).toString());
      assertEquals(expected,
          pipeline.checkLiveness(new Image(bgr, 64, 64, Image.ColorEncoding.BGR888)).toString());
    }
  }

  @Test
  void refusesWhatIsNoPicture(@TempDir Path dir) throws Exception {
    // A 4x5 RGB888 frame needs 60 bytes, so 59 is one short.
    assertThrows(IllegalArgumentException.class, () -> new Image(new byte[59], 4, 5, Image.ColorEncoding.RGB888));
    assertThrows(IllegalArgumentException.class, () -> new Image(new byte[0], 0, 0, Image.ColorEncoding.RGB888));
    String missing = dir.resolve("missing.png").toString();
    RuntimeException e = assertThrows(RuntimeException.class, () -> new Image(missing));
    assertTrue(e.getMessage().contains(missing));
    assertThrows(RuntimeException.class, () -> new Image("not a picture".getBytes()));
    assertThrows(NullPointerException.class, () -> new Image((String) null));
  }

  @Test
  void aClosedImageIsRefused() {
    Image image = frame(stripes(WARM, COOL));
    image.close();
    // Closing twice is expected not to throw.
    image.close();
    try (LivenessPipeline pipeline = new LivenessPipeline("stubs/pipelines/screen_replay.conf")) {
      assertThrows(IllegalStateException.class, () -> pipeline.checkLiveness(image));
    }
  }
}
