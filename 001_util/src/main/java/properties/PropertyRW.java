/*
 * Extends a read-only property with a write function and an optional editability function, both
 * supplied by the caller. The provider type is narrowed to IRvPropertyProvider, so the property
 * can be written back.
 */
package properties;

import java.util.function.BiPredicate;
import java.util.function.Function;

public class PropertyRW<P extends IRvPropertyProvider,V> extends PropertyRO<P,V> implements ISettable<P, V> {


    /**
     * Writes the value to the object.
     * @see #setValue(IRvPropertyProvider, Object, boolean) */
    private BiPredicate<P, V> m_setValue;

    private final Function<P, IProperty.EditableState> m_getEditable;

    /** @see PropertyRO#PropertyRO(TypeField, String, Function)
     *
     * @param setValue
     * @param getEditable
     */
    protected PropertyRW(TypeField type,
            String name,
            Function<P, V> getValue,
            BiPredicate<P, V> setValue,
            Function<P, IProperty.EditableState> getEditable)
    {
        super(type, name, getValue);
        m_setValue = setValue;
        m_getEditable = getEditable;
    }

    @Override
    public boolean setValue(P provider, V value, boolean bInformWorld) {
        // The result is whatever the supplied predicate returns for this provider and value.
        return m_setValue.test(provider, value);
    }

    /** @see ISettable#getEditable(IRvPropertyProvider) */
    @Override
    public IProperty.EditableState getEditable(P provider) {
        // When no editability function is supplied, the property is always reported as READ_ONLY.
        return m_getEditable == null ? IProperty.EditableState.READ_ONLY : m_getEditable.apply(provider);
    }

}
