package unnamed;

/**
 * This class implements a generic mutable float number object, since the
 * system float object can't be changed.
 *
 */
public class FloatValue
{
    public FloatValue()
    {
        this(0.0f);
    }

    /**
     * Create a float number.
     * 
     * @param n an initial Number value.
     */
    public FloatValue(Number n)
    {
        this(n.floatValue());
    }

    /**
     * Create a float number.
     * 
     * @param d the initial float value.
     */
    public FloatValue(float d)
    {
        setValue(d);
    }

    /**
     * My value.
     */
    private float value = 0.0f;

    /**
     * Return the value of me.
     * 
     * @return the value of me.
     */
    public float getValue()
    {
        return value;
    }

    /**
     * Set the value of me.
     * 
     * @param d my new value.
     */
    public void setValue(float d)
    {
        value = d;
    }

}
