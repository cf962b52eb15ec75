package unnamed;

import org.jogamp.java3d.ShaderAttributeValue;

/**
 * A uniform variable of a shader program, of one value type: its value is held and written to the
 * shader attribute of the appearance, where one is bound.
 */
public class Uniform {

	private final String name;
	private final Class<?> type;
	private final ShaderAttributeValue attribute;
	private Object value;

	public Uniform(String name, Class<?> type, ShaderAttributeValue attribute) {
		this.name = name;
		this.type = type;
		this.attribute = attribute;
		if (attribute != null) {
			this.value = attribute.getValue();
		}
	}

	public String getName() {
		return name;
	}

	public Class<?> getType() {
		return type;
	}

	public ShaderAttributeValue getAttribute() {
		return attribute;
	}

	public Object get() {
		return value;
	}

	/** Sets the value, written to the shader attribute at once. */
	public void set(Object value) {
		this.value = type.cast(value);
		if (attribute != null && value != null) {
			attribute.setValue(value);
		}
	}

	/** Sets the value the shader starts from, unless one was set already. */
	public void setDefault(Object value) {
		if (this.value == null) {
			set(value);
		}
	}
}
