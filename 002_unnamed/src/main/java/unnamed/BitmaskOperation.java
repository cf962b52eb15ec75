/*
 * Base for word-level bit operations: each subclass reports a width built from the FLAG bits,
 * decides which masks it accepts, and updates target long arrays either one masked word at a time
 * or across a range of whole words.
 */
package unnamed;

public abstract class BitmaskOperation {
 static final int FLAG_1 = (1 << 0);

 static final int FLAG_2 = (1 << 1);

 static final int FLAG_4 = (1 << 2);

 static final int FLAG_8 = (1 << 3);

 protected BitmaskOperation() {
 }

 protected abstract int getWidth();

 protected abstract boolean accept(Mask mask);

 protected abstract boolean applyMask(int j, int mi, long[] ii, long[] px, long pwi);

 protected abstract boolean applyMaskRange(int j, int from, int to, long[] ii, long[] px);

 protected void onRange(int j, int to) {
 }

 /**
  * Returns true for an empty array as well as for an all-zero one.
  */
 protected final boolean isZero(long[] ii) {
  for (int i = 0, length = ii.length; i < length; i++) {
   if (ii[i] != 0L) {
    return false;
   }
  }
  return true;
 }
 private static String key;
 static {
  // Makes getKey non-null right after class loading; setKey can still store null later.
  if (getKey() == null) {
   setKey("");
  }
 }

 public static void setKey(String key) {
  BitmaskOperation.key = key;
 }

 public static String getKey() {
  return key;
 }
}
