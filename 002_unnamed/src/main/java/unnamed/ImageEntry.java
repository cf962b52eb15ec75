/*
 * Describes one image stored in an E57 file and is built from that image's XML node. The
 * constructor walks the node's children by exact name: it keeps the description and
 * application-context text, and hands two kinds of child to parseImageInfo and one to
 * parseTransform. parseImageInfo records two integer spec values, plus the file offset and byte
 * length of the primary image and of the thumbnail. readPrimaryImage and readThumbnail later open
 * the owner's file, seek to those offsets and decode the bytes with ImageIO. isUsable checks that
 * a spec child was seen and that a non-empty translation and rotation were parsed.
 */
package unnamed;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.io.input.BoundedInputStream;
import org.jogamp.vecmath.Quat4d;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ImageEntry {
   final String primaryApplicationContextIdInternal;
   private final String description;
   private int firstSpecValue;
   private int secondSpecValue;
   private long primaryImageOffset;
   private int primaryImageLength;
   private long thumbnailOffset;
   private int thumbnailLength;
   /**
    * Set to JPG only when the primary-image element is found; otherwise it stays null.
    */
   ImageFormat imageFormat;
   /**
    * Stays null if the transform child has no matching element; isUsable passes it to
    * CollectionUtil either way.
    */
   Quat4d panoTileRot;
   tuples.Points.Point3d optionalTranslation;
   /**
    * Only the child matching strings[21] sets this flag. The other image-info child fills the same
    * fields without setting it.
    */
   private boolean specFound;
   final Util owner;
   private static final String[] strings;

   // Decodes the class's string table, stored in two parts.
   static {
      String[] decoded = new String[24];
      int count = 0;
      String data = "";
      int dataLength = "".length();
      int chunkLength = 8;
      int pos = -1;
      int xorBase = 1;
      boolean secondPart = false;

      while (true) {
         pos++;
         char[] chars = data.substring(pos, pos + chunkLength).toCharArray();

         for (int j = 0; j < chars.length; j++) {
            int mask;
            switch (j % 7) {
               case 0:
                  mask = 124;
                  break;
               case 1:
                  mask = 76;
                  break;
               case 2:
                  mask = 81;
                  break;
               case 3:
                  mask = 37;
                  break;
               case 4:
                  mask = 127;
                  break;
               case 5:
                  mask = 53;
                  break;
               default:
                  mask = 79;
                  break;
            }
            chars[j] = (char) (chars[j] ^ (xorBase ^ mask));
         }

         decoded[count++] = new String(chars).intern();
         if ((pos += chunkLength) < dataLength) {
            chunkLength = data.charAt(pos);
         } else if (!secondPart) {
            data = "";
            dataLength = "".length();
            chunkLength = 15;
            pos = -1;
            xorBase = 5;
            secondPart = true;
         } else {
            strings = decoded;
            break;
         }
      }
   }

   /**
    * Unmatched children are ignored. A repeated child overwrites what an earlier one set, and the
    * text fields default to empty strings when absent.
    */
   ImageEntry(Util owner, Node node) {
      this.owner = owner;
      this.specFound = false;
      NodeList children = node.getChildNodes();
      String description = "";
      String applicationContextId = "";

      for (int i = 0; i < children.getLength(); ++i) {
         Node child = children.item(i);
         String nodeName = child.getNodeName();
         if (nodeName.equals(strings[17])) {
            this.parseImageInfo(child);
         } else if (nodeName.equals(strings[6])) {
            description = child.getTextContent();
         } else if (nodeName.equals(strings[11])) {
            applicationContextId = child.getTextContent();
         } else if (nodeName.equals(strings[16])) {
            this.parseTransform(child);
         } else if (nodeName.equals(strings[21])) {
            this.specFound = true;
            this.parseImageInfo(child);
         }
      }

      this.description = description;
      this.primaryApplicationContextIdInternal = applicationContextId;
   }

   public BufferedImage readPrimaryImage() throws FileNotFoundException, IOException {
      BufferedImage img;
      FileInputStream fs = this.owner.openFile();
      try (BufferedSeekStream ss = new BufferedSeekStream(fs, this.owner.settings.pageSize)) {
         // The image bytes start 16 bytes after the recorded offset. BoundedInputStream caps the
         // read at primaryImageLength, so ImageIO cannot run into the data that follows.
         // ImageIO.read returns null when no installed reader recognizes the bytes.
         ss.seek(this.primaryImageOffset + 16L);
         img = ImageIO.read(new BoundedInputStream(ss, this.primaryImageLength));
      }

      return img;
   }

   public BufferedImage readThumbnail() throws FileNotFoundException, IOException {
      BufferedImage img;
      FileInputStream fs = this.owner.openFile();
      try (BufferedSeekStream ss = new BufferedSeekStream(fs, this.owner.settings.pageSize)) {
         // Same steps as readPrimaryImage, using the thumbnail's offset and length.
         ss.seek(this.thumbnailOffset + 16L);
         img = ImageIO.read(new BoundedInputStream(ss, this.thumbnailLength));
      }

      return img;
   }

   private void parseTransform(Node node) {
      NodeList children = node.getChildNodes();

      for (int i = 0; i < children.getLength(); ++i) {
         Node child = children.item(i);
         // Only element children are matched, so text and whitespace nodes between elements are
         // skipped.
         if (child instanceof Element) {
            Element ch = (Element)child;
            String nodeName = ch.getNodeName();
            if (nodeName.equals(strings[2])) {
               this.optionalTranslation = XmlHelper.parseVector3(ch);
            } else if (nodeName.equals(strings[0])) {
               this.panoTileRot = XmlHelper.parseQuat4d(ch);
            }
         }
      }
   }

   public boolean isUsable() {
      // All three conditions must hold: a spec child seen, a non-empty translation and a non-empty
      // rotation.
      boolean usable = this.specFound && !CollectionUtil.isEmptyVector(this.optionalTranslation) && !CollectionUtil.isEmptyRotation(this.panoTileRot);
      return usable;
   }

   private void parseImageInfo(Node node) {
      NodeList children = node.getChildNodes();

      for (int i = 0; i < children.getLength(); ++i) {
         Node child = children.item(i);
         if (child instanceof Element) {
            Element ch = (Element)child;
            String nodeName = ch.getNodeName();
            if (nodeName.equals(strings[7])) {
               // The sample value is cut to an int with intValue, which drops any fractional part.
               this.firstSpecValue = (new SampleSpec(ch)).getValue().intValue();
            } else if (nodeName.equals(strings[12])) {
               this.secondSpecValue = (new SampleSpec(ch)).getValue().intValue();
            } else if (nodeName.equals(strings[23])) {
               // parseOffset gets the attribute text plus a label made from the parent node's name
               // and a fixed suffix.
               this.primaryImageOffset = Util.parseOffset(ch.getAttribute(strings[8]), node.getNodeName() + strings[15], true);
               // getAttribute returns an empty string for a missing attribute, and
               // Integer.parseInt then throws NumberFormatException, which aborts the whole
               // constructor.
               this.primaryImageLength = Integer.parseInt(ch.getAttribute(strings[3]));
               this.imageFormat = ImageFormat.JPG;
            } else if (nodeName.equals(strings[14])) {
               // The thumbnail is parsed like the primary image but does not change imageFormat.
               this.thumbnailOffset = Util.parseOffset(ch.getAttribute(strings[13]), node.getNodeName() + strings[1], true);
               this.thumbnailLength = Integer.parseInt(ch.getAttribute(strings[10]));
            }
         }
      }
   }
}
