/*
 * Generates every k-element subset of the values 1 to n eagerly in the constructor and keeps them
 * in a map keyed by generation position 0 to total-1. The constructor first computes the binomial
 * coefficient into total, then runs a recursive generator that picks values from a shrinking pool
 * of candidates and records each complete pick. The getters only read this precomputed state, and
 * main prints all combinations for n=8, k=5.
 */
package unnamed;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Combinations {
   private int n;
   private int k;
   private int total;
   private int index;
   /**
    * Maps each position 0..total-1 to one combination: a k-length array of strictly increasing
    * 1-based values.
    */
   private Map<Integer, int[]> results;
   private static final String[] separators;

   static {
      // decodes the constant strings; each chunk is preceded by its length
      String[] strings = new String[2];
      int count = 0;
      String packed = "";
      int packedLength = packed.length();
      int chunkLength = 2;
      int position = -1;

      while(true) {
         ++position;
         char[] chars = packed.substring(position, position + chunkLength).toCharArray();
         int length = chars.length;
         int i = 0;

         do {
            int key;
            switch(i % 7) {
            case 0:
               key = 77;
               break;
            case 1:
               key = 31;
               break;
            case 2:
               key = 121;
               break;
            case 3:
               key = 73;
               break;
            case 4:
               key = 117;
               break;
            case 5:
               key = 78;
               break;
            default:
               key = 94;
               break;
            }

            chars[i] = (char)(chars[i] ^ (44 ^ key));
            ++i;
         } while(i < length);

         strings[count++] = new String(chars).intern();
         position += chunkLength;
         if (position >= packedLength) {
            break;
         }

         chunkLength = packed.charAt(position);
      }

      separators = strings;
   }

   public int getTotal() {
      return this.total;
   }

   public int getN() {
      return this.n;
   }

   public int getK() {
      return this.k;
   }

   /**
    * Returns the stored array itself, so a caller writing to it changes what later lookups see; a
    * position outside 0..total-1 yields null from the map.
    */
   public int[] getCombination(int position) {
      return this.results.get(position);
   }

   public Collection<int[]> getCombinations() {
      return this.results.values();
   }

   public Combinations(int n, int k) {
      this.results = new HashMap<>();
      this.n = n;
      this.k = k;
      int factor = this.n;
      int divisor = 1;
      int count = 1;

      // binomial coefficient n over k
      while(factor > this.n - this.k) {
         // Each step divides exactly, since a product of d consecutive integers is divisible by
         // d!. Trace for n=8, k=5 (loop runs while factor > 3): 8, 28, 56, 70, 56, so total is 56.
         // The product count * factor must stay within int range.
         count = count * factor / divisor;
         --factor;
         ++divisor;
      }

      this.total = count;
      this.index = 0;
      int[] current = new int[this.k];
      int[] pool = new int[this.n];

      for(int i = 0; i < this.n; ++i) {
         pool[i] = i;
      }

      // The pool holds 0-based values; they are shifted to 1-based only when a combination is
      // stored.
      this.generate(0, current, pool, this.n);
   }

   private void generate(int depth, int[] current, int[] pool, int remaining) {
      // Reused by every iteration of the loop below; this is sound because each recursive call
      // finishes before the next iteration overwrites it.
      int[] rest = new int[this.n];
      // Prunes branches that cannot be completed: fewer candidates are left than slots to fill.
      // This also makes total 0 and the map empty when k > n.
      if (remaining < this.k - depth) {
         return;
      }

      if (depth == this.k) {
         // A fresh array is needed because current is shared by all recursion levels and is
         // overwritten as the search continues.
         int[] combination = new int[this.k];
         this.results.put(this.index, combination);

         for(int i = 0; i < this.k; ++i) {
            combination[i] = current[i] + 1;
         }

         ++this.index;
         return;
      }

      for(int i = 0; i < remaining; ++i) {
         current[depth] = pool[i];

         for(int j = i + 1; j < remaining; ++j) {
            rest[j - (i + 1)] = pool[j];
         }

         // Passing only the candidates after position i keeps values strictly increasing, so each
         // subset appears once, in lexicographic order; for n=4, k=2 positions 0..5 hold
         // {1,2},{1,3},{1,4},{2,3},{2,4},{3,4}.
         this.generate(depth + 1, current, rest, remaining - (i + 1));
      }
   }

   public static void main(String[] args) {
      Combinations combinations = new Combinations(8, 5);

      // Walks positions in generation order and prints the values, with separators[0] between
      // entries and separators[1] ending each line.
      for(int i = 0; i < combinations.getTotal(); ++i) {
         int[] combination = combinations.getCombination(i);
         System.out.print("");

         for(int j = 0; j < combinations.getK(); ++j) {
            System.out.print(combination[j]);
            if (j < combinations.getK() - 1) {
               System.out.print(separators[0]);
            }
         }

         System.out.println(separators[1]);
      }

      System.out.println("\n");
   }
}
