/*
 * Holds a shared static int array; the static block installs a two-element array at class load
 * when none is set, so getValues is non-null until setValues(null).
 */
package unnamed;

public class IntArrayHolder {

    private static int[] values = null;

    static {
        if (IntArrayHolder.getValues() == null) {

            IntArrayHolder.setValues(new int[2]);
        }
    }

    public static void setValues(int[] val) {
        values = val;
    }

    public static int[] getValues() {
        return values;
    }
}
