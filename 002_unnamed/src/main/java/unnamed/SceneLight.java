/*
 * Wraps one Java 3D light with a name, a type code, a priority and an active flag. configure()
 * builds an ambient, directional or point light according to the type code, grants read and write
 * capabilities for that light's properties, and then applies position, direction, colour and
 * influencing radius. Every later setter does nothing while no light has been built, so
 * configure() has to be called first for them to have any effect.
 */
package unnamed;

import tuples.Vectors.Vector3f;
import tuples.Col3f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.PointLight;

public class SceneLight
{
    public static final int AMBIENT_TYPE = 1;
    public static final int DIRECTIONAL_TYPE = 2;
    public static final int POINT_TYPE = 3;

    private String name = "";
    private Light light = null;
    /**
     * Holds one of AMBIENT_TYPE, DIRECTIONAL_TYPE or POINT_TYPE after configure(), and 0 before it
     * is called.
     */
    private int lightType = 0;
    private boolean active = false;
    /**
     * Starts at -1. This class only stores the value and never reads it.
     */
    private int priority = -1;
    private Point3f anchor = null;

    public int getPriority() { return priority; }

    public void setPriority(int p)
    {
      priority = p;
    }

    public String getName()
    {
      return name;
    }

    public Light getLight() { return light; }

    public SceneLight()
    {
        light = null;
    }

    /**
     * The light is cleared before the switch, so an unknown type code returns with no light and
     * skips every setter that follows. Whether each case stops after building its light depends on
     * TextFormatter.controlFlag().
     */
    public void configure(String name, int type, Col3f c, Point3f pos, Vector3f dir, double radius)
    {
        boolean _flow = TextFormatter.controlFlag();
        this.name = name;
        this.light = null;
        this.lightType = type;
        switch (lightType) {
            case 1:
                light = new AmbientLight();
                // These capabilities let colour and influencing bounds be read and changed once
                // the light is live in a scene graph.
                light.setCapability(Light.ALLOW_COLOR_READ);
                light.setCapability(Light.ALLOW_COLOR_WRITE);
                light.setCapability(Light.ALLOW_INFLUENCING_BOUNDS_READ);
                light.setCapability(Light.ALLOW_INFLUENCING_BOUNDS_WRITE);
                if (_flow) break;
            case 2:
                light = new DirectionalLight();
                light.setCapability(DirectionalLight.ALLOW_DIRECTION_READ);
                light.setCapability(DirectionalLight.ALLOW_DIRECTION_WRITE);

                light.setCapability(Light.ALLOW_COLOR_READ);
                light.setCapability(Light.ALLOW_COLOR_WRITE);
                light.setCapability(Light.ALLOW_INFLUENCING_BOUNDS_READ);
                light.setCapability(Light.ALLOW_INFLUENCING_BOUNDS_WRITE);
                if (_flow) break;
            case 3:
                light = new PointLight();
                light.setCapability(PointLight.ALLOW_POSITION_READ);
                light.setCapability(PointLight.ALLOW_POSITION_WRITE);

                light.setCapability(Light.ALLOW_COLOR_READ);
                light.setCapability(Light.ALLOW_COLOR_WRITE);
                light.setCapability(Light.ALLOW_INFLUENCING_BOUNDS_READ);
                light.setCapability(Light.ALLOW_INFLUENCING_BOUNDS_WRITE);
                if (_flow) break;
            default:
                return;
        }

        setPosition2(pos);
        setDirection2(dir);
        setColor(c);
        setInfluenceRadius(radius);
    }

    /**
     * Returns early when there is no light or dir is null. A direction is applied only by casting
     * the light to DirectionalLight.
     */
    public void setDirection2(Vector3f dir)
    {
        boolean _flow = TextFormatter.branchFlag();
        if (light == null)
        {
            return;
        }

        if (dir == null) {
            return;
        }

        switch (lightType) {
            case 1:
                if (!_flow) {
                    return;
                }
            case 2:
                ((DirectionalLight)light).setDirection(dir);
                if (!_flow) {
                    return;
                }
            case 3:
                if (!_flow) {
                    return;
                }
                break;
            default:
                return;
        }
    }

    /**
     * Returns early when there is no light or pos is null. A position is applied only by casting
     * the light to PointLight.
     */
    public void setPosition2(Point3f pos)
    {
        boolean _flow = TextFormatter.controlFlag();
        if (light == null) {
            return;
        }
        if (pos == null) {
            return;
        }
        switch (lightType) {
            case 1:
                if (_flow) return;
            case 2:
                if (_flow) return;
            case 3:
                ((PointLight)light).setPosition(pos);
                if (!_flow) break;
            default:
                return;
        }
    }

    public void setColor(Col3f c)
    {
        if (light == null)
        {
            return;
        }

        if (c != null)
        {
            light.setColor(c);
        }
    }

    /**
     * The influencing bounds are always a sphere centred at (0, 0, 0). For example, a radius of 10
     * limits the light to objects within 10 units of the origin.
     */
    public void setInfluenceRadius(double radius)
    {
        if (light == null)
        {
            return;
        }

        light.setInfluencingBounds(
            new BoundingSphere(new Point3d(0.0, 0.0, 0.0), radius));
    }

    public void setEnabled(boolean value)
    {
        if (light == null)
        {
            return;
        }
        light.setEnable(value);
    }

    /**
     * Reports false when no light has been built; otherwise it returns the light's own enable
     * state.
     */
    public boolean isEnabled() {
        if (light == null)
        {
            return false;
        }
        return light.getEnable();
    }

    /**
     * This flag is kept separately from the light's enable state and does not change the light.
     */
    public void setActive(boolean value)
    {
      active = value;
    }

    public boolean isActive()
    {
      return active;
    }
}
