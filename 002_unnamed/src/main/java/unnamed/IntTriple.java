/*
 * Three ints kept in a fixed array, plus a PropertyMap for extra key-value data.
 */
package unnamed;

public class IntTriple {
    public IntTriple() {
    }

    public IntTriple(int i1, int i2, int i3) {
        setAll(i1, i2, i3);
    }

    /**
     * Length stays 3, so getCoord and setCoord accept only 0 to 2 and any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private int[] coords = new int[ 3 ];
    private PropertyMap map = new PropertyMap();

    public void setMap(final PropertyMap map ) {
        this.map = map;
    }

    public PropertyMap getMap() {
        return map;
    }

    public Object lookup(final Object key ) {
        return map.get( key );
    }

    public void setCoord(int i, int value) {
        coords[ i ] = value;
    }

    public void setAll(int i1, int i2, int i3) {
        coords[ 0 ] = i1;
        coords[ 1 ] = i2;
        coords[ 2 ] = i3;
    }

    public int getCoord(int i) {
        return coords[ i ];
    }

    /**
     * Returns the backing array, so writes through it change this triple.
     */
    public int[] getCoords() {
        return coords;
    }

    public void put(final Object key, final Object value ) {
        map.put( key, value );
    }
}
