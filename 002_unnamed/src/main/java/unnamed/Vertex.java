/*
 * A point of three doubles with an integer index, an optional PropertyMap and a list of Step
 * segments that is created on demand.
 */
package unnamed;

import tuples.Points.Point3d;

import java.util.ArrayList;

public class Vertex {
    private int index;
    /**
     * Length stays 3; both setValues overloads copy into this array rather than replacing it.
     */
    private double[] values = new double[ 3 ];
    private PropertyMap map = null;
    private ArrayList<Step> segments = null;

    public void setValues( double x, double y, double z ) {
        values[ 0 ] = x;
        values[ 1 ] = y;
        values[ 2 ] = z;
    }
    /**
     * Copies only the first three entries, and a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setValues(double [] values ) {
        this.values[ 0 ] = values[ 0 ];
        this.values[ 1 ] = values[ 1 ];
        this.values[ 2 ] = values[ 2 ];
    }

    public void setMap(final PropertyMap map ) {
        this.map = map;
    }

    public void setIndex(int index ) {
        this.index = index;
    }

    /**
     * The list is created on the first add, so getSegments returns null until a segment is added.
     */
    public void addSegment(final Step seg ) {
        if (segments == null) {
            segments = new ArrayList<Step>();
        }
        this.segments.add( seg );
    }

    public ArrayList<Step> getSegments() {
        return this.segments;
    }

    public double[] getValues() {
        return values;
    }

    /**
     * Builds a new Point3d on each call, so changing it leaves the vertex unchanged.
     */
    public Point3d toVector() {
        return new Point3d(values[0], values[1], values[2]);
    }

    public PropertyMap getMap() {
        return  map;
    }

    public int getIndex() {
        return index;
    }


    public double getX() {
        return values[ 0 ];
    }

    public double getY() {
        return values[ 1 ];
    }

    public double getZ() {
        return values[ 2 ];
    }

    public Vertex() {
        segments = null;
        values = new double[ 3 ];
        this.map = null;
    }

    public Vertex(double x, double y, double z) {
        segments = null;
        values = new double[ 3 ];
        this.map = null;
        setValues( x, y, z );
    }
    public Vertex(double [] values ) {
        segments = null;
        this.values = new double[ 3 ];
        this.map = null;
        setValues(values );
    }
    /**
     * Unlike the other constructors, this one always creates a map holding the one given pair. It
     * also sets an empty Logger2 tag when MeshGroup's shared default value is null.
     */
    public Vertex(double [] xyz, final Object key, final Object value ) {
        String defaultValue = MeshGroup.getDefaultValue();
        segments = null;
        values = new double[ 3 ];
        this.map = null;
        setValues(xyz);
        if (map == null) {
            map = new PropertyMap();
        }
        map.put( key, value );
        if (defaultValue == null) {
            Logger2.setTag( "" );
        }
    }
}
