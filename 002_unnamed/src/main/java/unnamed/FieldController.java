package unnamed;

/**
 * The model of one edited field: its key (property), label, the binding or accessor that reads and
 * writes the value, the value (or its handler), and its component spec or attributes.
 */
public class FieldController extends MenuNode {
	private final Object key;
	private final Object label;
	private final Object binding;
	private final Object value;
	private final Object spec;

	/** A field bound by the binding, its value kept by the handler. */
	public FieldController(LocalizedMessage label, ComponentBinding<?> binding, Object valueHandler, ComponentSpec spec) {
		this(null, label, binding, valueHandler, spec);
	}

	/** A field of the item property, read and written through the accessor. */
	public FieldController(LocalizedMessage label, ItemProperty property, Accessor accessor, ComponentSpec spec) {
		this(property, label, accessor, null, spec);
	}

	/** A field of a property holder: its key, label, value and attributes. */
	public FieldController(Object key, Object label, Object value, Object attributes) {
		this(key, label, null, value, attributes);
	}

	private FieldController(Object key, Object label, Object binding, Object value, Object spec) {
		this.key = key;
		this.label = label;
		this.binding = binding;
		this.value = value;
		this.spec = spec;
	}

	@Override
	public String getKey() {
		return String.valueOf(key);
	}

	public Object getLabel() {
		return label;
	}

	public Object getBinding() {
		return binding;
	}

	public Object getValue() {
		return value;
	}

	/** The component spec, or the attributes of a holder's field. */
	public Object getSpec() {
		return spec;
	}
}
