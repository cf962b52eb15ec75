/*
 * Records timing samples in two ring buffers, durations in nanoseconds and the weight each was
 * taken with, indexed by count modulo the window size. A single timing runs from startAt to stop,
 * while startBatchAt reserves a slot under a lock and hands it to a TimerScope. summarize turns
 * recorded slots into milliseconds per weight unit. create returns the shared fallback instance
 * unless profiling is requested and switched on.
 */
package unnamed;

import java.util.DoubleSummaryStatistics;
import java.util.stream.IntStream;

public class Stopwatch {
   final long[] durations;
   private final long[] weights;
   private final int window;
   private int overflow = 0;
   private int count = 0;
   /**
    * -1 means no timing is running; startAt refuses to begin while it holds anything else.
    */
   private long startNanos = -1L;
   protected final ScopeGuard timer = this::stop;
   /**
    * Static, so each constructor, the fallback's included, overwrites it and getName returns the
    * latest name for every instance.
    */
   private static String name;
   private static Stopwatch instance;
   private static final String[] strings;

   Stopwatch(String name, int size) {
      this.durations = new long[size];
      this.weights = new long[size];
      this.window = size;
      Stopwatch.name = name;
   }

   public String getName() {
      return name;
   }

   /**
    * With count 10 and interval 5 this gives true; interval 0 throws ArithmeticException.
    */
   public boolean isSampleDue(int interval) {
      return this.count % interval == 0;
   }

   public final ScopeGuard start() {
      return this.startAt(1L);
   }

   public ScopeGuard startAt(long weight) {
      if (this.startNanos != -1L) {
         throw new IllegalStateException(strings[0]);
      } else {
         this.startNanos = System.nanoTime();
         this.weights[this.count % this.durations.length] = weight;
         // Subtracting the window from both counters leaves count - overflow and the slot index
         // count % window unchanged.
         if (this.overflow > this.window) {
            this.overflow -= this.window;
            this.count -= this.window;
         }

         return this.timer;
      }
   }

   public void stop() {
      long duration = System.nanoTime() - this.startNanos;
      boolean debugDisabled = Profiler.isDebugDisabled();
      this.durations[this.count % this.durations.length] = duration;
      this.count++;
      if (this.count >= this.window) {
         ++this.overflow;
      }

      this.startNanos = -1L;
      if (Logger2.current() == null) {
         Profiler.setDebugEnabled(debugDisabled ^ true);
      }
   }

   public void reset() {
      this.count = 0;
      this.overflow = 0;
   }

   public DoubleSummaryStatistics summarize() {
      // Skips slots marked -1 or weighted zero; 6,000,000 ns with weight 3 gives 2.0 ms. Returns
      // empty statistics when count does not exceed overflow.
      return IntStream.range(0, this.count - this.overflow).filter((i) -> {
         return this.durations[i] != -1L && this.weights[i] != 0L;
      }).mapToDouble((i) -> {
         return (double)this.durations[i] / (1000000.0D * (double)this.weights[i]);
      }).summaryStatistics();
   }

   public static Stopwatch create(String name, int size, boolean requested) {
      // Falls back to the shared instance when not requested, when profiling is neither enabled
      // nor active, or when size is not positive.
      if (requested && (Profiler.enabled || Profiler.active) && size > 0) {
         return new Stopwatch(name, size);
      } else {
         return instance;
      }
   }

   public final ScopeGuard startBatch() {
      return this.startBatchAt(1L);
   }

   public ScopeGuard startBatchAt(long weight) {
      boolean debugDisabled = Profiler.isDebugDisabled();
      int slot;
      // The lock makes concurrent batches reserve distinct slots; the slot itself is written
      // outside it.
      synchronized (this.durations) {
         slot = this.count % this.window;
         this.count++;
         if (this.overflow > this.window) {
            this.overflow -= this.window;
            this.count -= this.window;
         }

         if (this.count >= this.window) {
            ++this.overflow;
         }
      }

      // -1 keeps summarize from reading this slot until a duration replaces it.
      this.durations[slot] = -1L;
      this.weights[slot] = weight;
      TimerScope scope = new TimerScope(this, slot);
      if (!debugDisabled) {
         Logger2.log("");
      }

      return scope;
   }

   // Decodes the packed string table, split into length-prefixed chunks.
   static {
      String[] decoded = new String[2];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = '\u0019';
      int offset = -1;
      while (true) {
         offset++;
         char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
         int i = 0;
         do {
            int mask;
            switch (i % 7) {
               case 0:
                  mask = 64;
                  break;
               case 1:
                  mask = 14;
                  break;
               case 2:
                  mask = 38;
                  break;
               case 3:
                  mask = 81;
                  break;
               case 4:
                  mask = 65;
                  break;
               case 5:
                  mask = 64;
                  break;
               default:
                  mask = 30;
                  break;
            }
            chars[i] = (char)(chars[i] ^ (95 ^ mask));
            i++;
         } while (i < chars.length);
         decoded[count++] = new String(chars).intern();
         offset += chunkLength;
         if (offset >= packedLength) {
            break;
         }
         chunkLength = packed.charAt(offset);
      }
      strings = decoded;
      // Must follow the decoding, since the fallback's name comes from the table.
      instance = new FallbackStopwatch(strings[1], 0);
   }
}
