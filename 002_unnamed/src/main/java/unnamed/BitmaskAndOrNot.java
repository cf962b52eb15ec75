/*
 * Intersects target words with operand words and reports whether the result is zero; applyMask
 * only narrows the pwi bits of a word and leaves bits outside pwi as they were.
 */
package unnamed;

public class BitmaskAndOrNot extends BitmaskOperation {
 protected BitmaskAndOrNot() {
 }

 @Override
 protected int getWidth() {
  return FLAG_1 | FLAG_2 | FLAG_4;
 }

 @Override
 protected boolean accept(Mask mask) {
  if (mask == null) {
   throw new NullPointerException();
  }
  return true;
 }
 @Override
 protected boolean applyMask(int j, int mi, long[] ii, long[] px, long pwi) {
  // For example, pwi 0b1100, px 0b0100 and ii 0b1111 give px | ~pwi ending in 0b0111, so ii
  // becomes 0b0111.
  return (ii[mi] &= px[mi] | ~pwi) == 0;
 }

 @Override
 protected boolean applyMaskRange(int j, int from, int to, long[] ii, long[] px) {
  boolean bs = true;
  for (int mi = from; mi != to; mi++) {
   bs &= (ii[mi] &= px[mi]) == 0;
  }
  return bs;
 }

}
