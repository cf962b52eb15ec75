/*
 * Writes a project document tree into an archive file. save removes any existing file, opens an
 * ArchiveFileSystem that creates it, and passes a ProjectDocument to writePages. writePages writes
 * the document's own data, then recurses into each child document under a numbered subpath, then
 * writes each item through writePage. Every stream gets a fresh DataWriter from createContext.
 * Write failures are wrapped in ExportException, which save catches and logs, so only a fully
 * written tree makes save return true.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class DocumentArchiveWriter {
   private static final String[] STRINGS;

   static {
      String[] strings = new String[9];
      int count = unpack("", 31, 54, strings, 0);
      unpack("", 4, 125, strings, count);
      STRINGS = strings;
   }

   /** Splits a packed constant into length-prefixed chunks and decodes each one. */
   private static int unpack(String packed, int firstLength, int seed, String[] out, int count) {
      // The first chunk's length is given; each later chunk is preceded by one char whose code is
      // its length. With firstLength 31, chars 0 to 30 form the first chunk, char 31 gives the
      // next length, and reading resumes at 32. The returned count lets the second call fill the
      // array after the first.
      int length = firstLength;
      int pos = 0;
      while (true) {
         out[count++] = decode(packed.substring(pos, pos + length), seed);
         pos += length;
         if (pos >= packed.length()) {
            return count;
         }
         length = packed.charAt(pos);
         pos++;
      }
   }

   /**
    * XORs each char with seed ^ keys[i % 7], so the key pattern repeats every seven chars.
    */
   private static String decode(String chunk, int seed) {
      int[] keys = {51, 39, 85, 88, 37, 95, 93};
      char[] chars = chunk.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         chars[i] = (char) (chars[i] ^ (seed ^ keys[i % 7]));
      }
      return new String(chars).intern();
   }

   public boolean save(File file, ConfigEvent context, HelpInfo source, tuples.Matrices.Mat4d target) {
      new HashMap<>();
      Path p = file.toPath();
      if (file.exists()) {
         Log.info(STRINGS[6], p);
         FileUtil.delete(file);
      }

      try {
         try (ArchiveFileSystem fs = new ArchiveFileSystem(p, MountOption.AUTO_MOUNT, MountOption.CREATE)) {
            // Only a ProjectDocument is written; any other context logs a warning and falls
            // through to return false.
            if (context instanceof ProjectDocument document) {
               this.writePages(fs, fs.getPath(new String[0]), document);
               return true;
            }

            Log.warn(STRINGS[3]);
         }
      } catch (ExportException e) {
         // Logs the wrapped cause, i.e. the exception raised inside writePages or writePage.
         Log.error(e.getCause(), STRINGS[2]);
      } catch (IOException e) {
         Log.error(e, STRINGS[0]);
      } catch (Exception e) {
         Log.error(e, STRINGS[0]);
      }

      return false;
   }

   private void writePages(ArchiveFileSystem fileSystem, Path dir, ProjectDocument document) {
      try (DataOutputStream dout = new DataOutputStream(fileSystem.newOutputStream(WriteOption.CREATE_OR_TRUNCATE, dir.resolve(STRINGS[8])))) {
         document.write(createContext(dout));
      } catch (Exception e) {
         throw new ExportException(e);
      }

      // Lambdas may only capture effectively final locals, hence AtomicInteger; documents and
      // items are numbered separately, each starting from 1 at every level.
      AtomicInteger counter = new AtomicInteger();
      AtomicInteger itemCounter = new AtomicInteger();
      document.forEachDocument(child -> {
         int id = counter.incrementAndGet();
         this.writePages(fileSystem, dir.resolve(String.format(STRINGS[1], id, child.getName())), child);
      });
      document.forEachItem(page -> {
         int id = itemCounter.incrementAndGet();
         this.writePage(fileSystem, dir.resolve(String.format(STRINGS[4], id, page.getName())), page);
      });
   }

   private void writePage(ArchiveFileSystem fileSystem, Path dir, ProjectItem page) {
      try (DataOutputStream dout = new DataOutputStream(fileSystem.newOutputStream(WriteOption.CREATE_OR_TRUNCATE, dir.resolve(STRINGS[5] + page.getNumber())))) {
         page.write(createContext(dout));
      } catch (Exception e) {
         throw new ExportException(e);
      }
   }

   private DataWriter createContext(DataOutputStream dout) {
      DataWriter context = new DataWriter();
      context.setStream(dout);
      context.setFormat(STRINGS[7]);
      context.setVersion(StringConstants.fallback);
      return context;
   }
}
