package unnamed;

/**
 * This class implements a generic mutable double number object, since the
 * system double object can't be changed.
 *
 */
public class DoubleValue
{
    public DoubleValue()
    {
        this(0.0);
    }

    /**
     * Create a double number.
     * 
     * @param n an initial Number value.
     */
    public DoubleValue(Number n)
    {
        this(n.doubleValue());
    }

    /**
     * Create a double number.
     * 
     * @param d an initial double value.
     */
    public DoubleValue(double d)
    {
        setValue(d);
    }

    /**
     * My value.
     */
    private double value = 0.0;

    /**
     * Return the value of me.
     * 
     * @return the value of me.
     */
    public double getValue()
    {
        return value;
    }

    /**
     * Set the value of me.
     * 
     * @param d my new value.
     */
    public void setValue(double d)
    {
        value = d;
    }

}
