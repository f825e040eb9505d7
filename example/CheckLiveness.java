import java.util.Arrays;
import net.talriria.docsdk.Image;
import net.talriria.docsdk.LivenessPipeline;

/** Checks the liveness of one picture, or of several as a sequence: CheckLiveness CONFIG IMAGE... */
public class CheckLiveness {
  public static void main(String[] args) {
    if (args.length < 2) {
      System.err.println("usage: CheckLiveness CONFIG IMAGE...");
      System.exit(2);
    }
    Image[] images = Arrays.stream(args, 1, args.length).map(Image::new).toArray(Image[]::new);
    try (LivenessPipeline pipeline = new LivenessPipeline(args[0])) {
      System.out.println(images.length == 1
          ? pipeline.checkLiveness(images[0])
          : pipeline.checkLivenessSequence(images));
    }
  }
}
