package unnamed;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.ShortBuffer;
import java.util.function.Supplier;

import org.w3c.dom.Element;

class SampleSpec {
   String nodeName;
   private String type;
   private int bitWidth = 0;
   double scale = 1.0D;
   long offset = 0L;
   long length = 0L;
   private double gain = 0.0D;
   private boolean negative = false;
   private Number value;
   static final boolean assertionsDisabled = !Util.class.desiredAssertionStatus();
   private static final String[] strings;

   static {
      // Decodes the string table: two blobs of length-prefixed chunks, each XOR-masked.
      String[] decoded = new String[25];
      int count = 0;
      String blob = "";
      int blobLength = "".length();
      char chunkLength = '&';
      int pos = -1;
      int key = 105;
      boolean secondBlob = false;

      while(true) {
         ++pos;
         char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
         int index = 0;

         do {
            int mask;
            switch(index % 7) {
            case 0:
               mask = 118;
               break;
            case 1:
               mask = 91;
               break;
            case 2:
               mask = 121;
               break;
            case 3:
               mask = 49;
               break;
            case 4:
               mask = 98;
               break;
            case 5:
               mask = 38;
               break;
            default:
               mask = 118;
               break;
            }

            chars[index] = (char)(chars[index] ^ (key ^ mask));
            ++index;
         } while(index < chars.length);

         decoded[count++] = new String(chars).intern();
         if((pos += chunkLength) < blobLength) {
            chunkLength = blob.charAt(pos);
            continue;
         }

         if(secondBlob) {
            break;
         }

         blob = "";
         blobLength = "".length();
         chunkLength = '\u0007';
         pos = -1;
         key = 88;
         secondBlob = true;
      }

      strings = decoded;
   }

   public SampleSpec(Element element) {
      int[] flags = Util.branchFlags();
      this.nodeName = element.getNodeName();
      this.value = 0;
      if(!element.hasAttribute(strings[3])) {
         return;
      }

      this.type = element.getAttribute(strings[1]);
      String value = element.getTextContent();
      if(element.hasAttribute(strings[6])) {
         this.gain = Double.valueOf(element.getAttribute(strings[7])).doubleValue();
      }

      unknownType: {
         scaledType: {
            String typeName = this.type;
            switch(typeName.hashCode()) {
            case -1296765084:
               if(!typeName.equals(strings[18])) {
                  break unknownType;
               }
               break scaledType;
            case -672261858:
               if(!typeName.equals(strings[8])) {
                  break unknownType;
               }
               break;
            case 67973692: {
               if(!typeName.equals(strings[16])) {
                  break unknownType;
               }

               widthSet: {
                  if(element.hasAttribute(strings[15])) {
                     String bitwidthString = element.getAttribute(strings[2]);
                     if(bitwidthString.equals(strings[9])) {
                        this.bitWidth = 32;
                        if(flags == null) {
                           break widthSet;
                        }
                     }

                     if(bitwidthString.equals(strings[21])) {
                        this.bitWidth = 64;
                        if(flags == null) {
                           break widthSet;
                        }
                     }

                     this.bitWidth = 64;
                     Log.Logger2.warn(strings[13] + bitwidthString);
                     if(flags != null) {
                        this.bitWidth = 64;
                     }
                  } else {
                     this.bitWidth = 64;
                  }
               }

               this.value = Util.parseNumber(value, this.nodeName + strings[19], false);
               this.negative = true;
               if(flags != null) {
                  break;
               }
               return;
            }
            default:
               break unknownType;
            }

            if(element.hasAttribute(strings[14]) && element.hasAttribute(strings[10])) {
               this.offset = Long.parseLong(element.getAttribute(strings[23]));
               this.length = Long.parseLong(element.getAttribute(strings[24]));
               this.bitWidth = Util.bitsFor(this.offset, this.length);
               if(Long.parseLong(element.getAttribute(strings[23])) < 0L) {
                  this.negative = true;
               }
            }

            if(value == null || value.length() <= 0) {
               return;
            }

            this.value = Long.parseLong(value);
            if(flags == null) {
               return;
            }
         }

         if(element.hasAttribute(strings[23]) && element.hasAttribute(strings[24]) && element.hasAttribute(strings[22])) {
            this.offset = Long.parseLong(element.getAttribute(strings[23]));
            this.length = Long.parseLong(element.getAttribute(strings[24]));
            if(this.offset < 0L) {
               this.negative = true;
            }

            this.scale = Double.parseDouble(element.getAttribute(strings[20]));
            this.bitWidth = Util.bitsFor(this.offset, this.length);
            if(value == null || value.length() <= 0) {
               return;
            }

            this.value = this.gain * Long.parseLong(value) * this.scale;
            if(flags == null) {
               return;
            }
         }

         Log.Logger2.warn(strings[0] + element.toString());
         if(flags == null) {
            return;
         }
      }

      Log.Logger2.warn(strings[12] + this.type);
   }

   public NumberSupplier read(ByteBuffer byteBuffer, NumberSupplier prev) throws IOException {
      int[] flags = Util.branchFlags();
      String typeName = this.type;

      integerType: {
         plainInteger: {
            switch(typeName.hashCode()) {
            case -1296765084:
               if(!typeName.equals(strings[11])) {
                  return null;
               }
               break integerType;
            case -672261858:
               break plainInteger;
            case 67973692:
               break;
            default:
               return null;
            }

            if(!typeName.equals(strings[4])) {
               return null;
            }

            if(this.bitWidth == 32) {
               FloatBuffer fb = byteBuffer.asFloatBuffer();
               return new NumberSupplier(() -> {
                  return this.applyScale(Float.valueOf(fb.get()));
               }, fb.capacity());
            }

            if(this.bitWidth == 64) {
               DoubleBuffer db = byteBuffer.asDoubleBuffer();
               return new NumberSupplier(() -> {
                  return this.applyScale(Double.valueOf(db.get()));
               }, db.capacity());
            }

            if(!assertionsDisabled) {
               throw new AssertionError(strings[17]);
            }

            return null;
         }

         if(!typeName.equals(strings[5])) {
            return null;
         }
      }

      Supplier supplier;
      int limit;
      standardWidth: {
         oddWidth: {
            width64: {
               width32: {
                  switch(this.bitWidth) {
                  case 8:
                     supplier = () -> {
                        return Integer.valueOf(byteBuffer.get() & 255);
                     };
                     limit = byteBuffer.limit();
                     if(flags != null) {
                        break;
                     }
                     break standardWidth;
                  case 16:
                     break;
                  case 32:
                     break width32;
                  case 64:
                     break width64;
                  default:
                     break oddWidth;
                  }

                  ShortBuffer lb = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                  supplier = () -> {
                     return Integer.valueOf(lb.get() & '\uffff');
                  };
                  limit = lb.limit();
                  if(flags == null) {
                     break standardWidth;
                  }
               }

               IntBuffer ib = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
               supplier = () -> {
                  return Long.valueOf(Integer.toUnsignedLong(ib.get()));
               };
               limit = ib.limit();
               if(flags == null) {
                  break standardWidth;
               }
            }

            LongBuffer limb = byteBuffer.asLongBuffer();
            supplier = () -> {
               return Long.valueOf(limb.get());
            };
            limit = limb.limit();
            if(flags == null) {
               break standardWidth;
            }
         }

         // Widths that are not a whole word are read from the next larger word and unpacked as bits.
         Supplier packedSupplier;
         int wordBits;
         word: {
            if(this.bitWidth < 8) {
               packedSupplier = () -> {
                  return Integer.valueOf(byteBuffer.get() & 255);
               };
               wordBits = 8;
               if(flags == null) {
                  break word;
               }
            }

            if(this.bitWidth < 16) {
               ShortBuffer ls = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
               packedSupplier = () -> {
                  return Integer.valueOf(ls.get() & '\uffff');
               };
               wordBits = 16;
               if(flags == null) {
                  break word;
               }
            }

            if(this.bitWidth < 32) {
               IntBuffer is = byteBuffer.asIntBuffer();
               packedSupplier = () -> {
                  return Integer.valueOf(is.get() & -1);
               };
               wordBits = 32;
               if(flags == null) {
                  break word;
               }
            }

            LongBuffer ls2 = byteBuffer.asLongBuffer();
            packedSupplier = () -> {
               return new BigInteger(Long.toUnsignedString(ls2.get()));
            };
            wordBits = 64;
         }

         BitSeries bitSeries = null;
         int total;
         if(prev instanceof BitSeries) {
            bitSeries = (BitSeries)prev;
            total = (8 * byteBuffer.limit() + bitSeries.bitOffset) / this.bitWidth + (this.negative ? 1 : 0);
         } else {
            total = 8 * byteBuffer.limit() / this.bitWidth + (this.negative ? 1 : 0);
         }

         return new BitSeries(this.bitWidth, packedSupplier, total, wordBits, bitSeries, this.gain, this.scale);
      }

      NumberSupplier result;
      if(strings[11].equals(this.type)) {
         Supplier gainSupply = supplier;
         result = new NumberSupplier(() -> {
            return this.applyGain(this.applyScale((Number)gainSupply.get()));
         }, limit);
         if(flags == null) {
            return result;
         }
      }

      Supplier scaleSupply = supplier;
      result = new NumberSupplier(() -> {
         return this.applyScale((Number)scaleSupply.get());
      }, limit);
      return result;
   }

   public Number applyScale(Number num) {
      return (Number)Double.valueOf((this.offset + num.doubleValue()) * this.scale);
   }

   public Number applyGain(Number num) {
      return Double.valueOf(num.doubleValue() + this.gain);
   }

   public Number getValue() {
      return this.value;
   }
}
