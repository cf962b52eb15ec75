package unnamed;

/**
 * This class implements a generic mutable boolean object, since the system
 * boolean object can't be changed.
 *
 */
public class BooleanValue
{
    public BooleanValue()
    {
        this(false);
    }

    /**
     * Create a Boolean value.
     * 
     * @param d the initial boolean value.
     */
    public BooleanValue(boolean d)
    {
        setValue(d);
    }

    /**
     * My value.
     */
    private boolean value = false;

    /**
     * Return the value of me.
     * 
     * @return the value of me.
     */
    public boolean getValue()
    {
        return value;
    }

    /**
     * Set the value of me.
     * 
     * @param l my new Boolean value.
     */
    public void setValue(boolean l)
    {
        value = l;
    }

}
