/*
 * Wraps an AWT Cursor with a label, built either from a standard cursor code or from an image URL
 * scaled to 32 by 32. The class also holds a static Logger2 array that Cursor3D reads and may
 * replace. It also holds a shared default instance made with the default cursor once the static
 * block has filled the string table.
 */
package unnamed;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

public class CursorHolder {
 private String label = "";
 private Cursor cursor = null;
 private Dimension size = new Dimension();
 public static CursorHolder instance;
 private static Logger2[] registry;
 private static final String[] strings;

 // decodes the string table and creates the default instance
 static {
  // Uses the same chunked XOR decoding as Cursor3D's string table, with its own constants; the
  // registry is set before decoding starts.
  String[] values = new String[4];
  int top = 0;
  setRegistry(new Logger2[2]);
  String string = "";
  int length = "".length();
  char delimiter = (char) 19;
  int position = -1;
  outer:
  while (true) {
   int cipher = 99;
   position++;
   String stringChunk = string.substring(position, position + delimiter);
   int localPosition = -1;
   while (true) {
    char[] charArray = stringChunk.toCharArray();
    int i = 0;
    do {
     int mask;
     switch (i % 7) {
      case 0:
       mask = 51;
       break;
      case 1:
       mask = 55;
       break;
      case 2:
       mask = 118;
       break;
      case 3:
       mask = 115;
       break;
      case 4:
       mask = 117;
       break;
      case 5:
       mask = 28;
       break;
      default:
       mask = 68;
       break;
     }
     charArray[i] = (char) (charArray[i] ^ (cipher ^ mask));
     i++;
    } while (i < charArray.length);
    String value = new String(charArray).intern();
    switch (localPosition) {
     case 0:
      values[top++] = value;
      if ((position += delimiter) < length) {
       delimiter = string.charAt(position);
       break;
      }
      strings = values;
      // The default instance is created only here, once decoding has finished.
      instance = new CursorHolder(Cursor.DEFAULT_CURSOR);
      break outer;
     default:
      values[top++] = value;
      if ((position += delimiter) < length) {
       delimiter = string.charAt(position);
       continue outer;
      }
      string = "";
      length = "".length();
      delimiter = (char) 6;
      position = -1;
      break;
    }
    cipher = 62;
    position++;
    stringChunk = string.substring(position, position + delimiter);
    localPosition = 0;
   }
  }
 }

 public void setLabel(String label) {
  this.label = label;
 }

 public String getLabel() {
  return label;
 }

 public Cursor getCursor() {
  return cursor;
 }

 public CursorHolder(int code) {
  cursor = new Cursor(code);
 }

 /**
  * Toolkit.getImage returns at once and loads lazily, so the image may not be ready yet; failures
  * are logged and yield null.
  */
 private static Image loadImage(URL url) {
  try {
   Toolkit tk = Toolkit.getDefaultToolkit();
   Image img = tk.getImage(url);
   return img;
  } catch (Exception ex) {
   Log.logger.error(strings[3] + url + "");
   Log.logger.error(Log.stackTraceOf(ex));
  }
  return null;
 }

 public CursorHolder(URL url, Point hotSpot, String label) {
  // A null URL only logs a warning, leaving cursor null and label at its initial value.
  if (url != null) {
   Toolkit tk = Toolkit.getDefaultToolkit();

   BufferedImage img = null;
   try {
    img = ImageIO.read(url);
   } catch (IOException ex) {
    ex.printStackTrace();
   }
   // Every source image is scaled to 32 by 32 before it becomes the cursor, so hotSpot is read in
   // those scaled pixel coordinates.
   Image image = img.getScaledInstance(32, 32, Image.SCALE_DEFAULT);
   cursor = tk.createCustomCursor(image, hotSpot, strings[2]);
   this.label = label;
  } else {
   Log.logger.warn(strings[1] + label + strings[0]);
  }
 }

 /**
  * Replaces the shared array for every user, including Cursor3D, which reads it when building
  * graphics.
  */
 public static void setRegistry(Logger2[] object) {
  CursorHolder.registry = object;
 }

 public static Logger2[] getRegistry() {
  return CursorHolder.registry;
 }
}
