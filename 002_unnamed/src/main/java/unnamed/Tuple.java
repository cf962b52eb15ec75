/*
 * Holds one row of Number values aligned by position with the table's names, read by name or by
 * index. toString lists each name with its value, joining the pairs with separators from a static
 * string table and wrapping them in opening and closing strings from that table.
 */
package unnamed;

public class Tuple {
   final Table schema;
   final Number[] values;
   /**
    * Filled once in the static block below and used only by toString, as the opening, separator,
    * name/value joiner and closing strings.
    */
   private static final String[] texts;

   // decodes the string table
   static {
      String[] decoded = new String[4];
      int count = 0;
      String data = "";
      int length = data.length();
      char chunkLength = 2;
      int pos = -1;
      int key = 48;
      boolean lastPart = false;
      while (true) {
         pos++;
         // The first chunk uses the starting length of 2; each later chunk is preceded by one char
         // holding its length, which the pos++ at the top of the loop steps over.
         char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
         int j = 0;
         do {
            int mask;
            switch (j % 7) {
               case 0:
                  mask = 101;
                  break;
               case 1:
                  mask = 24;
                  break;
               case 2:
                  mask = 36;
                  break;
               case 3:
                  mask = 80;
                  break;
               case 4:
                  mask = 64;
                  break;
               case 5:
                  mask = 48;
                  break;
               default:
                  mask = 95;
                  break;
            }
            // Each char is XORed with the key combined with one of seven masks, chosen by the
            // char's position modulo 7.
            chars[j] = (char) (chars[j] ^ (key ^ mask));
            j++;
         } while (j < chars.length);
         decoded[count++] = new String(chars).intern();
         pos += chunkLength;
         if (pos < length) {
            chunkLength = data.charAt(pos);
         } else if (lastPart) {
            break;
         } else {
            data = "";
            length = data.length();
            chunkLength = 3;
            pos = -1;
            key = 54;
            lastPart = true;
         }
      }
      texts = decoded;
   }

   public Tuple(Table table) {
      this.schema = table;
      // The array length follows the number of names, so positions match schema.names.
      this.values = new Number[table.names.size()];
   }

   public Number getValue(String name) {
      // An unknown name gives index -1, so the lookup throws instead of returning null.
      return this.values[this.schema.names.indexOf(name)];
   }

   public Number getValue(int index) {
      return this.values[index];
   }

   @Override
   public String toString() {
      int[] flags = Util.getFlags();
      // The table's recordSize is only the buffer's initial capacity; the buffer grows if the text
      // is longer.
      StringBuffer buffer = new StringBuffer(this.schema.recordSize);
      buffer.append(texts[0]);
      int index = 0;
      // with flags set, the first entry is written before the bound is checked
      boolean check = flags == null;
      while (!check || index < this.schema.getColumnCount()) {
         // The separator goes before every pair but the first, so none trails the last value.
         if (index > 0) {
            buffer.append(texts[1]);
         }

         buffer.append(this.schema.names.get(index));
         buffer.append(texts[2]);
         buffer.append(this.values[index]);
         ++index;
         check = true;
      }

      buffer.append(texts[3]);
      return buffer.toString();
   }
}
