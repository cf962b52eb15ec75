/*
 * Media entry without an image: loadImage always returns null, and the location text prefers the
 * source label when that label is non-empty.
 */
package unnamed;

import java.awt.image.BufferedImage;

public class PlaceholderItem extends MediaItem {

   public PlaceholderItem(MediaSource source, ConfigEvent resolver) {
      super(source, resolver);
   }

   @Override
   public BufferedImage loadImage() {
      return null;
   }

   @Override
   public String getLocationText() {
      return CollectionUtil.isEmpty(this.getName()) ? super.getLocationText() : this.getName();
   }
}
