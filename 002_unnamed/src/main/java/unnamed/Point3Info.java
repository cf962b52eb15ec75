/*
 * Carries a 3D point with a colour, an optional weight, and an index and flags set within the
 * package. getPosition returns the live position object, so a caller that changes it moves the
 * point.
 */
package unnamed;

import java.awt.Color;

import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

public class Point3Info {
    final tuples.Points.Point3d position = new tuples.Points.Point3d();
    /**
     * Defaults to black, so hasColor stays true until setColor(null) is called.
     */
    private Color       color = Color.black;
    private Double      weight;
    /*package*/ int index;
    /*package*/ int flags;

    Point3Info(double x, double y, double z) {
    }

    /**
     * Copies the position, weight and colour but not the index or flags; the colour is rebuilt
     * from getRGB with new Color(int), which makes it opaque.
     */
    Point3Info(Point3Info info) {
        this.position.set(info.position);
        setWeight(info.getWeight());
        this.setColor(info.hasColor() ? new Color(info.getColor().getRGB()) : null);
    }

    public Point3Info() {
    }

    public double getX() {
        return this.position.x;
    }

    public double getY() {
        return this.position.y;
    }

    public double getZ() {
        return this.position.z;
    }

    public int getIndex() {
        return this.index;
    }

    public int getFlags() {
        return this.flags;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public void setPosition(double x, double y, double z) {
        this.position.set(x, y, z);
    }

    /*package*/
    void copyFrom(Point3Info info) {
        this.position.set(info.position);
    }

    /*package*/
    void setPositionTuple3d(Tuple3d tuple3d) {
        this.position.set(tuple3d);
    }

    /*package*/
    void setPositionTuple3f(Tuple3f tuple3f) {
        this.position.set(tuple3f);
    }

    /*package*/
    boolean hasColor() {
        // Same test as isColored.
        return this.getColor() != null ? true : false;
    }

    /*package*/
    boolean isColored() {
        return this.getColor() != null ? true : false;
    }

    public boolean isOrigin() {
        return this.position.equals(new tuples.Points.Point3d(0.0, 0.0, 0.0)) ? true : false;
    }

    public tuples.Points.Point3d getPosition() {
        return this.position;
    }


}
