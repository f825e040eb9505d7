/*
 * Runs a pipeline from the printed_copy stub config on the synthetic stripe frames from ImageTest
 * and pins the exact scores, warnings and status codes it returns. The tests cover a single
 * picture, options that skip failing checks, calibration ordering, sequences of pictures, config
 * files that cannot be used, and a composition of two pipelines whose results are keyed by name.
 * JUnit creates a fresh test instance for each test method, so each test gets its own pipeline
 * field.
 */
package net.talriria.docsdk;

import static net.talriria.docsdk.ImageTest.*;
import static net.talriria.docsdk.LivenessCheckOptions.Calibration.*;
import static net.talriria.docsdk.LivenessPipelineResult.ImageQualityWarning.*;
import static net.talriria.docsdk.LivenessPipelineResult.ValidationStatusCode.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import net.talriria.docsdk.LivenessPipelineResult.ImageQualityWarning;
import net.talriria.docsdk.LivenessPipelineResult.ValidationStatusCode;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LivenessPipelineTest {
  static final String CONFIG = "stubs/pipelines/printed_copy.conf";
  final LivenessPipeline pipeline = new LivenessPipeline(CONFIG);

  @Test
  void checksOnePicture() {
    Image colourful = frame(stripes(WARM, COOL));
    LivenessPipelineResult result = pipeline.checkLiveness(colourful);
    LivenessPipelineResult.Value value = result.getValue();
    assertEquals(OK, result.getStatusCode());
    assertEquals(0f, value.getLivenessScore());
    assertEquals(0.5f, value.getLivenessProbability());
    // 1.640625 is 105/64, so dividing by 16 is exact in float, and exact equality can be asserted.
    assertEquals(1.640625f / 16, value.getQualityScore());
    assertArrayEquals(new ImageQualityWarning[] {IMAGE_TOO_BLURRY}, value.getImageQualityWarnings());
    // Settings is static shared state, so the finally block restores one thread for the other
    // tests; the result text must not change with the thread count.
    try {
      Settings.setNumThreads(2);
      assertEquals(result.toString(), pipeline.checkLiveness(colourful).toString());
    } finally {
      Settings.setNumThreads(1);
    }

    // WARM on WARM has no stripes, so the frame is one flat colour; its result has no value, and
    // the text says it is unavailable.
    LivenessPipelineResult blank = pipeline.checkLiveness(frame(stripes(WARM, WARM)));
    assertEquals(DOCUMENT_NOT_FOUND, blank.getStatusCode());
    assertThrows(RuntimeException.class, blank::getValue);
    assertTrue(blank.toString().contains("unavailable"));
  }

  @Test
  void listsItsWarningsInCodeOrder() {
    LivenessPipelineResult.Value value =
        pipeline.checkLiveness(frame(stripes(new int[] {255, 255, 255}, new int[] {255, 250, 240}))).getValue();
    // The array is compared in order, so these three warnings must come back in exactly this
    // sequence.
    assertArrayEquals(new ImageQualityWarning[] {IMAGE_TOO_BLURRY, POOR_IMAGE_EXPOSURE, GLARE_ON_IMAGE},
        value.getImageQualityWarnings());
    assertEquals(0f, value.getQualityScore());
    assertEquals(-1.625f, value.getLivenessScore());
  }

  @Test
  void takesTheFirstFailingCheckThatIsNotIgnored() {
    // 300 zero bytes make a black 10x10 frame, since 10 x 10 x 3 = 300.
    Image smallBlank = new Image(new byte[300], 10, 10, Image.ColorEncoding.RGB888);
    Image grey = frame(stripes(new int[] {100, 100, 100}, new int[] {150, 150, 150}));
    // The black frame fails more than one check: DOCUMENT_TOO_SMALL is reported, and ignoring it
    // brings up DOCUMENT_NOT_FOUND.
    assertEquals(DOCUMENT_TOO_SMALL, pipeline.checkLiveness(smallBlank).getStatusCode());
    assertEquals(DOCUMENT_NOT_FOUND, pipeline.checkLiveness(smallBlank, ignoring(DOCUMENT_TOO_SMALL)).getStatusCode());
    // Equal channels in both stripes make the frame grey, so the colour check fails; ignoring that
    // check lets the same frame pass as OK.
    assertEquals(DOCUMENT_IS_COLORLESS, pipeline.checkLiveness(grey).getStatusCode());
    assertEquals(OK, pipeline.checkLiveness(grey, ignoring(DOCUMENT_IS_COLORLESS)).getStatusCode());
  }

  /**
   * Keeps REGULAR calibration and ignores only the one given code.
   */
  static LivenessCheckOptions ignoring(ValidationStatusCode code) {
    return new LivenessCheckOptions(REGULAR, new ValidationStatusCode[] {code});
  }

  @Test
  void calibrationShiftsTheProbability() {
    assertEquals(new LivenessCheckOptions(REGULAR), new LivenessCheckOptions());
    Image image = frame(stripes(WARM, COOL));
    float soft = pipeline.checkLiveness(image, new LivenessCheckOptions(SOFT)).getValue().getLivenessProbability();
    // A null calibration is expected to give the same 0.5 probability as the default options in
    // checksOnePicture.
    float regular = pipeline.checkLiveness(image, new LivenessCheckOptions(null)).getValue().getLivenessProbability();
    float hard = pipeline.checkLiveness(image, new LivenessCheckOptions(HARD)).getValue().getLivenessProbability();
    assertTrue(soft > regular && regular > hard, soft + " " + regular + " " + hard);
    assertEquals(0.5f, regular);
  }

  @Test
  void checksASequenceAsOne() {
    Image colourful = frame(stripes(WARM, COOL));
    Image small = new Image(new byte[300], 10, 10, Image.ColorEncoding.RGB888);
    // Two identical frames must give the same result text as checking one of them alone.
    assertEquals(pipeline.checkLiveness(colourful).toString(),
        pipeline.checkLivenessSequence(new Image[] {colourful, colourful}).toString());
    // One small frame in the sequence makes the whole sequence fail with its code.
    assertEquals(DOCUMENT_TOO_SMALL, pipeline.checkLivenessSequence(new Image[] {colourful, small}).getStatusCode());
    assertThrows(IllegalArgumentException.class, () -> pipeline.checkLivenessSequence(new Image[0]));
  }

  @Test
  void refusesAConfigWithoutAName(@TempDir Path dir) throws Exception {
    String missing = dir.resolve("missing.conf").toString();
    RuntimeException e = assertThrows(RuntimeException.class, () -> new LivenessPipeline(missing));
    assertTrue(e.getMessage().contains(missing));
    // The file holds only a comment and a blank line, so it declares no name and the constructor
    // must throw.
    Path comments = Files.writeString(dir.resolve("comments.conf"), "# only a comment\n\n");
    assertThrows(RuntimeException.class, () -> new LivenessPipeline(comments.toString()));
  }

  @Test
  void compositionChecksWithEachPipelinesOptions() {
    String[] configs = {CONFIG, "stubs/pipelines/screen_replay.conf"};
    try (LivenessPipelineComposition composition = new LivenessPipelineComposition(configs)) {
      var results = composition.checkLiveness(frame(stripes(WARM, COOL)),
          java.util.Map.of("printed_copy", new LivenessCheckOptions(SOFT)));
      assertEquals(java.util.Set.of("printed_copy", "screen_replay"), results.keySet());
      assertTrue(results.get("printed_copy").getValue().getLivenessProbability()
          > results.get("screen_replay").getValue().getLivenessProbability());
    }
  }
}
