package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Profiler implements AutoCloseable {
   final long[] times;
   private long startTime;
   private int index = 0;
   final String[] labels;
   private long threshold = 0L;
   private static String title;
   private long elapsed = 0L;
   private static boolean debugEnabled = false;
   private static final boolean trace = false;
   private static final String[] debugNames;

   public static void setDebugEnabled(boolean value) {
      debugEnabled = value;
   }

   public static boolean isDebugEnabled() {
      return debugEnabled;
   }

   public static boolean isDebugDisabled() {
      return isDebugEnabled() ^ true;
   }

   static final boolean enabled;
   static boolean active = false;

   // Decodes the packed string table, split into length-prefixed chunks.
   static {
      String[] decoded = new String[2];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = '\u0003';
      setDebugEnabled(false);
      int offset = -1;
      while (true) {
         offset++;
         char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
         int i = 0;
         do {
            int mask;
            switch (i % 7) {
               case 0:
                  mask = 24;
                  break;
               case 1:
                  mask = 62;
                  break;
               case 2:
                  mask = 41;
                  break;
               case 3:
                  mask = 114;
                  break;
               case 4:
                  mask = 98;
                  break;
               case 5:
                  mask = 76;
                  break;
               default:
                  mask = 41;
                  break;
            }
            chars[i] = (char)(chars[i] ^ (19 ^ mask));
            i++;
         } while (i < chars.length);
         decoded[count++] = new String(chars).intern();
         offset += chunkLength;
         if (offset >= packedLength) {
            break;
         }
         chunkLength = packed.charAt(offset);
      }
      debugNames = decoded;
      active = false;
      enabled = false;
   }

   public static void setActive(boolean value) {
      active = value;
   }

   public Profiler(String title, int size) {
      Profiler.title = title;
      this.times = new long[size];
      this.reset();
      this.labels = new String[size];
      Arrays.setAll(this.labels, Integer::toString);
   }

   private static List<Long> newTimeList() {
      return Collections.synchronizedList(new ArrayList());
   }

   private Profiler(String title, String... names) {
      this(title, names.length);
      boolean debug = isDebugEnabled();

      int i = 0;
      // In debug mode the first label is copied before the bounds check.
      if (debug) {
         this.labels[i] = names[i];
         i++;
      }

      for (; i < names.length; i++) {
         this.labels[i] = names[i];
      }
   }

   public void setThreshold(long threshold) {
      this.threshold = threshold;
   }

   public void reset() {
      this.startTime = System.currentTimeMillis();
      this.index = 0;
   }

   public void mark(String label) {
      if (this.index < this.times.length) {
         this.labels[this.index] = label;
         this.stamp();
      }
   }

   public void stamp() {
      if (this.index < this.times.length) {
         long now = System.currentTimeMillis();
         this.times[this.index++] = now;
      }
   }

   private boolean exceeded() {
      return this.elapsed >= this.threshold;
   }

   @Override
   public void close() {
      boolean debugDisabled = isDebugDisabled();
      if (enabled) {
         this.elapsed = System.currentTimeMillis() - this.startTime;
         if (this.exceeded()) {
            StringBuilder builder = new StringBuilder(title);
            long previous = this.startTime;
            int i = 0;
            // In debug mode the first entry is written before the bounds check.
            boolean checkEnd = debugDisabled;
            while (true) {
               if (checkEnd) {
                  if (i >= this.labels.length) {
                     builder.append(debugNames[1]);
                     builder.append(Log.formatDuration(this.elapsed));
                     Log.logger.debug(builder.toString());
                     return;
                  }

                  checkEnd = false;
               } else {
                  String label = this.labels[i];
                  builder.append('\n');
                  builder.append(label);
                  builder.append(debugNames[0]);
                  long time = this.times[i];
                  builder.append(Log.formatInterval(previous, time));
                  previous = time;
                  i++;
                  checkEnd = true;
               }
            }
         }
      }
   }
}
