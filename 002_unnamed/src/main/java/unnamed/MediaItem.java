/*
 * Abstract base for media entries backed by a MediaSource, which supplies the name, location and
 * type; subclasses supply loadImage. Equality and hashing use the location captured when the item
 * is built, and two items are equal only if they are of the same concrete class. A static Logger2
 * array is shared by all items through setContext and getContext.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.util.Objects;

public abstract class MediaItem {
   private final MediaSource source;
   private Explorer identity;
   protected ConfigEvent resolver;
   private static Logger2[] context;
   private static final String FORMAT;

   static {
      if (getContext() != null) {
         setContext(new Logger2[2]);
      }
      FORMAT = decode("", 5);
   }

   private static String decode(String encoded, int seed) {
      int[] keys = {112, 18, 54, 5, 76, 92, 119};
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         chars[i] = (char) (chars[i] ^ (seed ^ keys[i % 7]));
      }
      return new String(chars).intern();
   }

   MediaItem(MediaSource media, ConfigEvent parent) {
      Logger2[] current = getContext();
      this.source = Objects.requireNonNull(media);
      // Both the source and its location must be non-null, or construction throws
      // NullPointerException; the location is kept as the item's identity.
      this.identity = Objects.requireNonNull(media.getLocation());
      this.resolver = parent;
      if (current != null) {
         Logger2.log("");
      }
   }

   public Explorer getLocation() {
      return this.source.getLocation();
   }

   public String getName() {
      return this.source.getLabel();
   }

   public String getLocationText() {
      return this.source.getLocation().toString();
   }

   public String describe() {
      // Combines the source type and location through the FORMAT pattern.
      return String.format(FORMAT, this.source.getType(), this.source.getLocation());
   }

   public abstract BufferedImage loadImage();

   @Override
   public int hashCode() {
      return this.identity.hashCode();
   }

   @Override
   public boolean equals(Object object) {
      if (object instanceof MediaItem) {
         MediaItem item = (MediaItem)object;
         return this.getClass() == object.getClass() && this.identity.equals(item.getLocation());
      } else {
         return false;
      }
   }

   public static void setContext(Logger2[] value) {
      context = value;
   }

   public static Logger2[] getContext() {
      return context;
   }

   /** The loggers kept by the media items (see getContext). */
   public static Logger2[] getLoggers() {
      return getContext();
   }
}
