/*
 * Pairs a Java 3D Geometry with an Appearance2 so both can be set and read together; the setters
 * store the given references, and neither field starts with a value.
 */
package unnamed;

import org.jogamp.java3d.Geometry;

public class GeometryBinding
{
    private Geometry geometry;
    private Appearance2 appearance;

    public void setGeometry(Geometry value)
    {
        this.geometry = value;
    }

    public Geometry getGeometry()
    {
        return this.geometry;
    }

    public void setAppearance(Appearance2 value)
    {
        this.appearance = value;
    }

    public Appearance2 getAppearance()
    {
        return this.appearance;
    }

    private boolean changed = false;
}
