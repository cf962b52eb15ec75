package properties;

import java.util.Objects;

import rv3D.NotNull;

/**
 * Property class for meta data, not regarding values in an RvDEProvider. The key represents the value in the resource file that will be used.
 *
 */
public class PropertyMeta implements IProperty {
	/**
	 * The method <code> name() </code> will represent the key in the resource file which holds the value of this property.
	 */
	String m_sKey;
	
	/**
	 * A null key throws NullPointerException immediately, so name() never returns null.
	 */
	public PropertyMeta(@NotNull String sKey) {
		m_sKey = Objects.requireNonNull(sKey);
	}
	
	/** @return the key, same as <code>name()</code> */
	public String getKey() {
		return name();
	}
	
	@Override
	public String toString() {
		return "Meta Property, key=" + getKey();
	}
	
	@Override
	public TypeField getTypeField() {
		// Meta properties are always typed as strings, because they resolve to resource-file
		// entries.
		return TypeField.STRING;
	}
	
	@Override
    public String name() {
		return m_sKey;
	}


}
