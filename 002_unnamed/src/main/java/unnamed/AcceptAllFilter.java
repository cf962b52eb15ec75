/*
 * Filter whose two accept overloads return true for every argument, null included.
 */
package unnamed;

import rv3D.Nullable;

class AcceptAllFilter implements Filter {
   @Override
   public boolean accept(@Nullable Object value) {
      return true;
   }

   @Override
   public boolean accept(@Nullable Filter other) {
      return true;
   }
}
