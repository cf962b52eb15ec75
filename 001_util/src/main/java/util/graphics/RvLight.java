/*
 * Wraps one Java 3D light whose kind is chosen by a type constant, together with an id, an index
 * set by its owner and a headlight flag. setLight builds an ambient, directional or point light
 * and grants the capabilities that let its colour, influencing bounds, on/off state and either its
 * direction or its position be changed later. It then applies the given values through the
 * individual setters. Every setter and getEnable treat a missing light as a no-op (getEnable
 * returns false). This covers the state before setLight is called and after it is called with an
 * unknown type.
 */
package util.graphics;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.Light;
import org.jogamp.java3d.PointLight;

import tuples.Col3f;
import tuples.Points;
import tuples.Vectors;

public class RvLight
{
	/**
     * Ambient light type
     */
    public static final int TYPE_AMBIENT = 1;

    /**
     * Directional light type
     */
    public static final int TYPE_DIRECTIONAL = 2;

    /**
     * Point light type
     */
    public static final int TYPE_POINT = 3;
    
    /**
     * The id of the light
     */
    private String m_id = "";
    
    /**
     * Wrapped java 3D light.
     */
    private Light m_light = null;
    
    /**
     * The light type
     */
    private int m_type = 0;

    /**
     * Always hook this light to the viewer to have a headlight look
     */
    private boolean m_bHookLightToViewer = false;

    /**
     * The index in the parents array
     */
    private int m_indexInParent = -1;
    
    /**
     * Relative position of the light
     */
    private Points.Point3f m_relativePosition = null;
    
    // Getters
    public int indexInParent() {return m_indexInParent;}
    
    /**
     * Stored as given. It stays -1 until the owner assigns a position.
     */
    public void setIndexInParent(int i) {m_indexInParent = i;}
    
    public String id() {return m_id;}
    
    /**
     * Gets the wrapped light object
     */
    public Light getLight() {return m_light;}
    
    public RvLight()
    {
    	m_light = null;
    }
    
    
    /**
     * 
     * @param type The type of the light. See static variables
     * @param direction Direction
     * @param color Color value
     */
    public void setLight(String id, int type, Col3f color, Points.Point3f position, Vectors.Vector3f direction, double influenceRange)
    {
    	// The id is stored even when the type turns out to be unknown and the method returns
    	// without a light.
    	m_id = id;
    	
        // Any earlier light is dropped, so calling this again replaces the wrapped object rather
        // than updating it.
        m_light = null;
        
        // Create light and set its capability bits
        m_type = type;
        // Java 3D only allows a property to be changed on a live or compiled node if its
        // capability bit was set beforehand. The bits therefore have to be set here, before the
        // light is attached anywhere.
        switch(m_type)
        {
            case TYPE_AMBIENT:
                m_light = new AmbientLight();
                m_light.setCapability(Light.ALLOW_COLOR_READ);
                m_light.setCapability(Light.ALLOW_COLOR_WRITE);
                m_light.setCapability(Light.ALLOW_INFLUENCING_BOUNDS_READ);
                m_light.setCapability(Light.ALLOW_INFLUENCING_BOUNDS_WRITE);
                
                break;
                
            case TYPE_DIRECTIONAL:
                m_light = new DirectionalLight();
                m_light.setCapability(DirectionalLight.ALLOW_DIRECTION_READ);
                m_light.setCapability(DirectionalLight.ALLOW_DIRECTION_WRITE);
                m_light.setCapability(Light.ALLOW_COLOR_READ);
                m_light.setCapability(Light.ALLOW_COLOR_WRITE);
                m_light.setCapability(Light.ALLOW_INFLUENCING_BOUNDS_READ);
                m_light.setCapability(Light.ALLOW_INFLUENCING_BOUNDS_WRITE);
                                
                break;
                
            case TYPE_POINT:
                m_light = new PointLight();
                m_light.setCapability(PointLight.ALLOW_POSITION_READ);
                m_light.setCapability(PointLight.ALLOW_POSITION_WRITE);
                m_light.setCapability(Light.ALLOW_COLOR_READ);
                m_light.setCapability(Light.ALLOW_COLOR_WRITE);
                m_light.setCapability(Light.ALLOW_INFLUENCING_BOUNDS_READ);
                m_light.setCapability(Light.ALLOW_INFLUENCING_BOUNDS_WRITE);
                
                break;
                
            default:
                // An unknown type leaves m_light null. After that, every setter does nothing and
                // getEnable returns false.
                return;
        }
      	      
        // This is needed so that setEnable can switch the light on and off after it is live.
        m_light.setCapability(Light.ALLOW_STATE_WRITE);

        // The light and its type must already be set before these calls. setPosition only acts on
        // point lights, setDirection only on directional lights, and a null position, direction or
        // colour is skipped.
        setPosition(position);
        setDirection(direction);
        setColor(color);
        setInfluenceRange(influenceRange);
    }

    
    public void setDirection(Vectors.Vector3f direction)
    {
    	if (m_light == null) return;
    	if (direction == null) return;
    	
        // Only a directional light takes a direction. Ambient and point lights ignore it.
        switch (m_type)
        {
            case TYPE_AMBIENT: return;
                
            case TYPE_DIRECTIONAL:      
                ((DirectionalLight)m_light).setDirection(direction);
                break;
                
            case TYPE_POINT:
                return;
                            
            default:
                return;
        }
    }
    
    public void setPosition(Points.Point3f position)
    {
    	if (m_light == null) return;
    	if (position == null) return;

        // Only a point light takes a position. Ambient and directional lights ignore it.
        switch (m_type)
        {
            case TYPE_AMBIENT: return;
                
            case TYPE_DIRECTIONAL: return;
                
            case TYPE_POINT:
                ((PointLight)m_light).setPosition(position);
                break;
                            
            default:
                return;
        }
    }
    
    public void setColor(Col3f color)
    {
    	if (m_light == null) return;

    	if (color != null)
    		m_light.setColor(color);
    }
    
    /**
     * Set influence range
     */
    public void setInfluenceRange(double influenceRange)
    {
    	if (m_light == null) return;

    	// The light only affects geometry inside its influencing bounds. These are a sphere of
    	// radius influenceRange around the origin of the light's local coordinates, so a range of
    	// 100 reaches shapes within 100 units of that origin.
    	m_light.setInfluencingBounds(new BoundingSphere(new Points.Point3d(0, 0, 0), influenceRange));
    }
    
    public void setEnable(boolean val)
    {
    	if (m_light == null) return;
    	
    	this.m_light.setEnable(val);
    }
    
    public boolean getEnable()
    {
    	if (m_light == null) return false;
    	
    	return this.m_light.getEnable();
    }
    
    public void setHookedToViewer(boolean val)
    {
    	// Only stored and returned here. This class does not act on the flag itself.
    	m_bHookLightToViewer = val;    	
    }
    
    public boolean getHookedToViewer()
    {
    	return m_bHookLightToViewer;
    }
}
