/*
 * Image media item that resolves its location to a file through the resolver and reads it with
 * ImageBytesReader, returning null if the location or the resolved file is null.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;

public class MediaImageItem extends MediaItem {
   private static final String WARNING;

   static {
      WARNING = decode("", 10);
   }

   private static String decode(String encoded, int seed) {
      int[] keys = {25, 96, 39, 69, 47, 122, 116};
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         chars[i] = (char) (chars[i] ^ (seed ^ keys[i % 7]));
      }
      return new String(chars).intern();
   }

   public MediaImageItem(MediaSource source, ConfigEvent resolver) {
      super(source, resolver);
   }

   @Override
   public BufferedImage loadImage() {
      Explorer location = this.getLocation();
      // The missing-catalog case only logs a warning; loading still goes on.
      if (DocumentCatalog.isMissing(this.resolver)) {
         Log.warn(WARNING, location);
      }

      if (location == null) {
         return null;
      } else {
         File file = this.resolver.resolveFile(location.getPath());
         if (file == null) {
            return null;
         } else {
            BufferedImage image = ImageBytesReader.read(file);
            return image;
         }
      }
   }
}
