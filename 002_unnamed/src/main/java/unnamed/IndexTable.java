/*
 * Pairs a list of integer indices with a PropertyMap. Positional get and set go straight to the
 * list, and lookup and put go straight to the map.
 */
package unnamed;

import java.util.ArrayList;

public class IndexTable {
    private ArrayList<Integer> indices = new ArrayList<Integer>();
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

    public IndexTable() {
    }

    /**
     * Keeps the caller's list itself, so later changes by either side are shared.
     */
    public IndexTable(final ArrayList<Integer> indices ) {
        setIndices( indices );
    }

    /**
     * Replaces an existing element; i must be below the current size, or ArrayList throws
     * IndexOutOfBoundsException.
     */
    public void setIndex(int i, final int value ) {
        indices.set( i, value );
    }

    public void setIndices(final ArrayList<Integer> indices ) {
        this.indices = indices;
    }

    /**
     * The element is unboxed, so a null entry throws NullPointerException.
     */
    public int getIndex(final int i ) {
        return indices.get( i );
    }

    public ArrayList<Integer> getIndices() {
        return indices;
    }

    public void put(final Object key, final Object value ) {
        map.put( key, value );
    }
}
