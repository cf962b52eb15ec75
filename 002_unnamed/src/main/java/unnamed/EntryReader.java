/*
 * Reads the header of one record in an E57 file at a given physical offset and splits the record's
 * payload into one byte buffer per schema column. The constructor does all the file I/O and closes
 * its stream before returning. Callers then take each column's bytes once through takeBuffer. The
 * offset field holds the aligned position where the following record starts.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

import io.files.E57IO;

class EntryReader {
   /**
    * Aligned end of this record, as computed by Offsets.alignedEnd, which is where a following
    * record would be read from.
    */
   long offset;
   final int[] sizes;
   final long alignedSize;
   final ByteBuffer[] buffers;
   final long startOffset;
   final int entrySize;
   final ChunkIterator owner;
   private static final String[] strings;

   // Decodes the class's string table.
   static {
      String[] decoded = new String[2];
      int count = 0;
      String data = "";
      int dataLength = "".length();
      int chunkLength = 29;
      int pos = -1;

      while (true) {
         pos++;
         char[] chars = data.substring(pos, pos + chunkLength).toCharArray();

         for (int j = 0; j < chars.length; j++) {
            int mask;
            switch (j % 7) {
               case 0:
                  mask = 47;
                  break;
               case 1:
                  mask = 94;
                  break;
               case 2:
                  mask = 105;
                  break;
               case 3:
                  mask = 68;
                  break;
               case 4:
                  mask = 4;
                  break;
               case 5:
                  mask = 41;
                  break;
               default:
                  mask = 83;
                  break;
            }
            chars[j] = (char) (chars[j] ^ (42 ^ mask));
         }

         decoded[count++] = new String(chars).intern();
         if ((pos += chunkLength) < dataLength) {
            chunkLength = data.charAt(pos);
         } else {
            strings = decoded;
            break;
         }
      }
   }

   public EntryReader(ChunkIterator owner, long offset) throws IOException {
      this.owner = owner;
      this.startOffset = offset;

      // The stream is opened and closed inside the constructor, so no file handle outlives it.
      try (E57IO.E57InputStream reader = new E57IO.E57InputStream(new FileInputStream(owner.file), owner.blockSize)) {
         byte[] chunkIndexBuffer = new byte[6];
         // The 6-byte header holds byte 0, which must equal 1, then a skipped byte, then an
         // unsigned short with the record length minus one, then a short with the column count.
         reader.skipPhysical(offset);
         reader.read(chunkIndexBuffer);
         ByteBuffer bb = ByteBuffer.wrap(chunkIndexBuffer).order(Util.byteOrder);
         byte one = bb.get();
         bb.get();
         ShortBuffer wrappedId = bb.asShortBuffer();
         // The stored value is the length minus one, so a stored 99 gives an entrySize of 100. The
         // unsigned read keeps values above 32767 positive.
         this.entrySize = Short.toUnsignedInt(wrappedId.get()) + 1;
         this.offset = Offsets.alignedEnd(offset, this.entrySize, owner.blockSize);
         this.alignedSize = this.offset - offset;
         short guid = wrappedId.get();
         // The checks run after offset is set but throw before any column is read.
         if (one != 1) {
            throw new IOException(strings[1]);
         }

         if (guid != owner.schema.getColumnCount()) {
            throw new IOException(strings[0]);
         }

         this.sizes = new int[guid];
         this.buffers = new ByteBuffer[guid];
         byte[] sizeData = new byte[2 * guid];
         // The payload follows the header and one 2-byte length per column. With entrySize 100 and
         // 3 columns it is 100 - 6 - 6 = 88 bytes.
         int dataSize = this.entrySize - 6 - 2 * guid;
         if (dataSize < 0) {
            throw new IOException();
         }

         byte[] idData = new byte[dataSize];
         int outOff = 0;
         reader.read(sizeData);
         reader.read(idData);
         ShortBuffer sizeBuf = ByteBuffer.wrap(sizeData).order(Util.byteOrder).asShortBuffer();

         // Columns lie back to back: column i starts at the sum of the earlier lengths. A length
         // that runs past the payload is only logged, and buffers[i] stays null.
         for(int i = 0; i < guid; ++i) {
            int length = Short.toUnsignedInt(sizeBuf.get());
            this.sizes[i] = length;

            try {
               this.buffers[i] = ByteBuffer.wrap(idData, outOff, length).slice().order(Util.byteOrder);
            } catch (IndexOutOfBoundsException e) {
               Log.Logger2.debug(Log.formatException(e));
            }

            outOff += length;
         }
      }
   }

   /**
    * Hands over a column's buffer and clears its slot, so each column can be taken once. A second
    * call for the same index returns null.
    */
   public ByteBuffer takeBuffer(int count) throws FileNotFoundException, IOException {
      ByteBuffer byteBuffer = this.buffers[count];
      this.buffers[count] = null;
      return byteBuffer;
   }
}
