package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class LogWriter {
   private static final String[] strings;

   static {
      // Decodes the string table: two blobs of length-prefixed chunks, each XOR-masked.
      String[] decoded = new String[5];
      int count = 0;
      String blob = "";
      int blobLength = "".length();
      char chunkLength = '\u0004';
      int pos = -1;
      int key = 5;
      boolean secondBlob = false;

      while(true) {
         ++pos;
         char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
         int index = 0;

         do {
            int mask;
            switch(index % 7) {
            case 0:
               mask = 98;
               break;
            case 1:
               mask = 26;
               break;
            case 2:
               mask = 57;
               break;
            case 3:
               mask = 54;
               break;
            case 4:
               mask = 33;
               break;
            case 5:
               mask = 30;
               break;
            default:
               mask = 83;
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
         chunkLength = '\u001b';
         pos = -1;
         key = 65;
         secondBlob = true;
      }

      strings = decoded;
   }

   private LogWriter() {
   }

   public static boolean writeRecord(AppDirectories directories, String instances, long[] ts) {
      return writeToFile(directories, ts, (Date)null, instances);
   }

   public static boolean writeRecord(AppDirectories directories, InstallableApp app, long[] ts) {
      if(app != null && !app.getLocation().equals("")) {
         Date updateTime = app.getLastUpdated();
         String mc = app.getRecordName();
         if(mc == strings[1]) {
            mc = util.RvUtilFile.sanitizeForName(app.getLocation()).toString();
         }

         return writeToFile(directories, ts, updateTime, mc);
      } else {
         return false;
      }
   }

   private static boolean writeToFile(AppDirectories directories, long[] ts, Date updateTime, String mc) {
      ProfileStore profile = directories.getConfig();
      String recordPath = directories.getRecordDirectory();
      File logDir = new File(recordPath);
      String fileName = profile.getName() + "" + directories.getType() + "" + mc;
      File recordFile = new File(recordPath, fileName + strings[0]);
      Log.Logger2.debug(String.format(strings[3], recordFile.getAbsolutePath()));
      if(ensureDirectory(logDir) && appendLine(directories, updateTime, mc, ts, recordFile, profile, directories.getType())) {
         return true;
      }

      Log.Logger2.error(String.format(strings[2], recordFile.getAbsolutePath()));
      return false;
   }

   private static boolean ensureDirectory(File logDir) {
      boolean exists = true;
      if(!logDir.exists()) {
         exists = logDir.mkdirs();
      }

      return exists;
   }

   private static boolean appendLine(AppDirectories directories, Date updateTime, String mc, long[] ts, File recordFile, ProfileStore profile, String type2) {
      int[] flags = BranchFlags.get();
      String now = DateTimeUtils.dateTimeNow();
      String sep = "";
      boolean hasTimestamps = ts != null;

      String line;
      composed: {
         recordLine: {
            if(hasTimestamps) {
               break recordLine;
            }

            String account;
            if(directories.getAccount() != null) {
               account = directories.getAccount().getPlanName();
            } else {
               account = Edition.UNDEFINED.getLabel();
            }

            line = now + sep + profile.getPath() + sep + type2 + sep + account + sep + mc;
            if(flags != null) {
               break composed;
            }
         }

         line = sep + now + sep + String.format(strings[4], new Object[]{Long.valueOf(ts[0]), Long.valueOf(ts[1]), Long.valueOf(ts[2]), Long.valueOf(ts[3])});
      }

      try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(recordFile.getAbsolutePath(), true)))) {
         if(!hasTimestamps) {
            writer.println("");
         }

         writer.print(line);
      } catch (IOException e) {
         return false;
      }

      return true;
   }
}
