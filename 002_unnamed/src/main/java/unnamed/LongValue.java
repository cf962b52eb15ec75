package unnamed;

/**
 * This class implements a generic mutable long object, since the system
 * long object can't be changed.
 *
 */
public class LongValue
{
    public LongValue()
    {
        this(0L);
    }

    /**
     * Create a Long number.
     * 
     * @param n number to set.
     */
    public LongValue(Number n)
    {
        this(n.longValue());
    }

    /**
     * Create a Long number.
     * 
     * @param d the initial long value.
     */
    public LongValue(long d)
    {
        setValue(d);
    }

    /**
     * My value.
     */
    private long value = 0L;

    /**
     * Return the value of me.
     * 
     * @return the value of me.
     */
    public long getValue()
    {
        return value;
    }

    /**
     * Set the value of me.
     * 
     * @param l my new Long value.
     */
    public void setValue(long l)
    {
        value = l;
    }

    /**
     * Increment value.
     */
    public void increment()
    {
        value++;
    }
}
