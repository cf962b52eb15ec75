package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

import rv3D.NotNull;
import rv3D.Nullable;

/** Named text values (styles, tokens), kept in the order they were set. */
public class PropertySource extends LinkedHashMap<String, String> {
	public PropertySource() {}

	public PropertySource(Map<String, String> other) { super(other); }

	/** Takes over the values of the other source, replacing those of the same name. */
	public void merge(@Nullable PropertySource other) {
		if (other != null) putAll(other);
	}

	/** The value of the name, or the name itself when it has none. */
	@NotNull
	public String resolve(@Nullable String name) {
		if (name == null) return "";
		String value = get(name);
		return value != null ? value : name;
	}
}
