package properties;

import java.util.function.Function;

/**
 * An IProperty implementation with read only access to the value.
 * @see #getValue(IRvPropertyGetter)
 */
public class PropertyRO<P extends IRvPropertyGetter, V> implements IProperty.IGettable<P, V> {


    /**
     * The type, the name and the getter are fixed at construction and never change afterwards.
     */
    private final TypeField m_type;

    /** Read the current value. */
    private final Function<P, V> m_getValue;

    private final String m_name;

    @Override
    public String name() {
        return m_name;
    }

    /**
     * Constructor for Read-Only Properties. If the Property should be editable,
     * use the subclass <code>PropertyRW</code> instead.
     * @param type
     * @param name
     * @param getValue
     */
    protected PropertyRO(TypeField type, String name,
            Function<P, V> getValue)
    {
        m_type = type;
        m_name = name;
        m_getValue = getValue;
    }

    @Override
    public TypeField getTypeField() {
        return m_type;
    }

    @Override
    public V getValue(P provider) {
        // This delegates to the getter supplied by the subclass or factory. Null handling depends
        // on that function.
        return m_getValue.apply(provider);
    }


}
