/*
 * Video media item. createMedia builds a JavaFX Media from the location URI, and loadImage returns
 * the first frame read through OpenCV as a BufferedImage. Both return null when DocumentCatalog
 * reports the resolver missing, but only createMedia logs a warning in that case.
 */
package unnamed;

import java.awt.image.BufferedImage;

import javafx.scene.media.Media;

import org.opencv.core.Mat;
import org.opencv.videoio.VideoCapture;

public class VideoItem extends MediaItem {
   private static final String[] MESSAGES;

   static {
      String[] strings = new String[2];
      unpack("", 26, 44, strings);
      MESSAGES = strings;
   }

   /** Splits a packed constant into length-prefixed chunks and decodes each one. */
   private static void unpack(String packed, int firstLength, int seed, String[] out) {
      // Same chunk layout as the unpack in DocumentArchiveWriter, but it always fills from index 0
      // and returns no count.
      int count = 0;
      int length = firstLength;
      int pos = 0;
      while (true) {
         out[count++] = decode(packed.substring(pos, pos + length), seed);
         pos += length;
         if (pos >= packed.length()) {
            return;
         }
         length = packed.charAt(pos);
         pos++;
      }
   }

   private static String decode(String chunk, int seed) {
      int[] keys = {111, 107, 18, 77, 37, 66, 25};
      char[] chars = chunk.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         chars[i] = (char) (chars[i] ^ (seed ^ keys[i % 7]));
      }
      return new String(chars).intern();
   }

   public VideoItem(MediaSource source, ConfigEvent resolver) {
      super(source, resolver);
   }

   public Media createMedia() {
      if (DocumentCatalog.isMissing(this.resolver)) {
         Log.warn(MESSAGES[1], this.getLocation().getDisplayName());
         return null;
      } else {
         return new Media(this.getLocation().getUri().toString());
      }
   }

   @Override
   public BufferedImage loadImage() {
      if (DocumentCatalog.isMissing(this.resolver)) {
         return null;
      } else {
         BufferedImage image = null;
         // The path is made absolute before being passed to VideoCapture as a file name.
         VideoCapture cap = new VideoCapture(this.getLocation().getPath().toAbsolutePath().toString());
         // A failed open is only logged; the read is still attempted, and null is returned unless
         // it yields a non-empty frame.
         if (!cap.isOpened()) {
            Log.logger.error(new LocalizedMessage(MESSAGES[0]));
         }

         Mat mat = new Mat();
         if (cap.read(mat) && !mat.empty()) {
            image = ImageCanvas.toBufferedImage(mat);
         }

         return image;
      }
   }
}
