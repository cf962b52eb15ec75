/*
 * Wraps another Number supplier and forwards each get call to it; the count, total and hits fields
 * play no part in get.
 */
package unnamed;

import java.util.function.Supplier;

public class NumberSupplier implements Supplier<Number>
{
   private final Supplier<Number> source;
   protected int count;
   long total = 0L;
   int hits = 0;
   
   NumberSupplier(Supplier<Number> source,int count)
   {
     this.source = source;
     this.count = count;
   }

   @Override
   public Number get()
   {
     return source.get();
   }
}
