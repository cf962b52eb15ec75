package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * An object whose properties (its settings) the property editors and menus read and write: the values, how
 * each can be edited, the settings it offers, and the observers of their changes.
 */
@SuppressWarnings("rawtypes")
public interface Accessor {

	/** The bus key under which a change of any property of an accessor is published. */
	Object CHANGE_KEY = new Object();

	/** The setting of a menu entry that stands for none of the accessor's own. */
	Setting<Object> DEFAULT_ACCESS = Setting.NONE;

	/**
	 * The value of a setting; null when the accessor has none. The read methods lead to {@link #getValue}, the
	 * write methods to {@link #setValue}: an accessor overrides one of each chain.
	 */
	default Object getOptionValue(Setting setting) {
		return getValue(setting);
	}

	default Object get(Setting setting) {
		return getOptionValue(setting);
	}

	default Object getValue(Setting setting) {
		return null;
	}

	default Object getOrDefault(Setting setting, Object fallback) {
		Object value = getOptionValue(setting);
		return value != null ? value : fallback;
	}

	/** The value of a setting as text, empty when there is none. */
	default String getText(Setting setting) {
		Object value = getOptionValue(setting);
		return value == null ? "" : value.toString();
	}

	default String resolveSetting(Setting setting) {
		return getText(setting);
	}

	/** The value of a property of the accessor as text, empty when there is none. */
	default String resolve(Property property) {
		Object value = property.readValue(this);
		return value == null ? "" : value.toString();
	}

	default String formatValue(Property property) {
		return resolve(property);
	}

	/** Writes the value of a setting ({@code notify}: the observers are told); false when it was refused. */
	default boolean setOptionValue(Setting setting, Object value, boolean notify) {
		return applyValue(setting, value, notify);
	}

	default boolean applyValue(Setting setting, Object value, boolean notify) {
		return setValue(setting, value, notify);
	}

	/** Writes the value of a setting; an accessor that writes none refuses it. */
	default boolean setValue(Setting setting, Object value, boolean notify) {
		return false;
	}

	/** How a setting can be edited while it has the given value. */
	default EditMode getOptionState(Setting setting, Object value) {
		return getEnabledState(setting, value);
	}

	/** Editable unless the accessor says otherwise (see {@link #validateSetting}). */
	default EditMode getEnabledState(Setting setting, Object value) {
		return validateSetting(setting, value);
	}

	default EditMode validateSetting(Setting setting, Object value) {
		return EditMode.ENABLED;
	}

	/** The settings the accessor offers. */
	default Stream<Setting> getOptionKeys() {
		return streamOptions();
	}

	/** None unless the accessor lists them (see {@link #getSettings}). */
	default Stream<Setting> streamOptions() {
		return getSettings();
	}

	default Stream<Setting> getSettings() {
		return Stream.empty();
	}

	/** The name of the accessor: the value of its name setting. */
	default String getName() {
		Object name = getOptionValue(CoreKey.NAME);
		return name == null ? "" : name.toString();
	}

	default String getFullName() {
		return getName();
	}

	/** The text the accessor is shown under: its name unless it says otherwise. */
	default String getLabel() {
		return getName();
	}

	/** The menu entries of the accessor: one for each of its settings. */
	default MenuNode[] buildOptionItems() {
		return getOptionKeys().map(s -> new BooleanOption(new PlainMessage(s.name()), s, this)).toArray(MenuNode[]::new);
	}

	/** The observer is told of each change of the setting on this accessor. */
	default void addObserver(Setting setting, Observer observer) {
		synchronized (Observers.MAP) {
			Observers.MAP.computeIfAbsent(this, a -> new HashMap<>()).computeIfAbsent(setting, s -> new ArrayList<>()).add(observer);
		}
	}

	default void removeObserver(Setting setting, Observer observer) {
		synchronized (Observers.MAP) {
			Map<Setting, List<Observer>> bySetting = Observers.MAP.get(this);
			if (bySetting != null && bySetting.get(setting) != null) {
				bySetting.get(setting).remove(observer);
			}
		}
	}

	/** Tells the observers of the setting that it now has the value. */
	default void fireChanged(Setting setting, Object value) {
		List<Observer> observers;
		synchronized (Observers.MAP) {
			Map<Setting, List<Observer>> bySetting = Observers.MAP.get(this);
			observers = bySetting == null || bySetting.get(setting) == null ? List.of() : new ArrayList<>(bySetting.get(setting));
		}
		for (Observer o : observers) {
			o.update(null, value);
		}
	}

	/** The observers registered through the default {@link #addObserver}, by accessor and setting. */
	final class Observers {
		static final Map<Accessor, Map<Setting, List<Observer>>> MAP = Collections.synchronizedMap(new WeakHashMap<>());

		private Observers() {
		}
	}

	/**
	 * A named setting of an owner of type O: the kind of its value, how it is read and written on the owner,
	 * and how it can be edited in a context.
	 */
	final class Option<O, T> implements Setting<T> {
		private final ColumnKind kind;
		private final String name;
		private final Function<? super O, ? extends T> getter;
		private final BiConsumer<? super O, ? super T> setter;
		private final Function<Object, EditMode> mode;

		Option(ColumnKind kind, String name, Function<? super O, ? extends T> getter,
				BiConsumer<? super O, ? super T> setter, Function<Object, EditMode> mode) {
			this.kind = kind;
			this.name = name;
			this.getter = getter;
			this.setter = setter;
			this.mode = mode;
		}

		@Override
		public ColumnKind getKind() {
			return kind;
		}

		@Override
		public String name() {
			return name;
		}

		public T get(O owner) {
			return getter.apply(owner);
		}

		/** Writes the value on the owner; false when the setting is read only. */
		public boolean set(O owner, T value) {
			if (setter == null || getMode(owner) != EditMode.ENABLED) {
				return false;
			}
			setter.accept(owner, value);
			return true;
		}

		public EditMode getMode(Object context) {
			return mode == null ? EditMode.READ_ONLY : mode.apply(context);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** A setting read and written on its owner through the given methods. */
	static <O, T> Option<O, T> create(ColumnKind kind, String name, Function<? super O, ? extends T> getter,
			BiConsumer<? super O, ? super T> setter, Function<Object, EditMode> mode) {
		return new Option<>(kind, name, getter, setter, mode);
	}

	static <O, T> Option<O, T> of(ColumnKind kind, String name, Function<? super O, ? extends T> getter,
			BiConsumer<? super O, ? super T> setter, Function<Object, EditMode> mode) {
		return create(kind, name, getter, setter, mode);
	}

	/** A binding of a field to the value of its model, read and written through the getter and setter. */
	static <T> ComponentBinding<T> readWrite(ColumnKind kind, String name, Function<NullHandler<T>, T> getter,
			BiConsumer<NullHandler<T>, T> setter, Function<NullHandler<T>, EditMode> mode) {
		return new FieldBinding<>(kind, name, getter, setter, mode);
	}

	/** A binding of a field to the value of its model, only read. */
	static <T> ComponentBinding<T> readOnly(ColumnKind kind, String name, Function<NullHandler<T>, T> getter) {
		return new FieldBinding<>(kind, name, getter, null, null);
	}

	/** Binds a field's component to the value of a model: the kind of the value and how it is read and written. */
	final class FieldBinding<T> extends ComponentBinding<T> {
		private final ColumnKind kind;
		private final Function<NullHandler<T>, T> getter;
		private final BiConsumer<NullHandler<T>, T> setter;
		private final Function<NullHandler<T>, EditMode> mode;
		private javax.swing.JComponent component;

		FieldBinding(ColumnKind kind, String name, Function<NullHandler<T>, T> getter,
				BiConsumer<NullHandler<T>, T> setter, Function<NullHandler<T>, EditMode> mode) {
			super(name);
			this.kind = kind;
			this.getter = getter;
			this.setter = setter;
			this.mode = mode;
		}

		public ColumnKind getKind() {
			return kind;
		}

		@Override
		public javax.swing.JComponent getComponent() {
			return component;
		}

		public void setComponent(javax.swing.JComponent component) {
			this.component = component;
		}

		public T read(NullHandler<T> model) {
			return getter.apply(model);
		}

		/** Writes the value to the model; false when the binding is read only or editing is not enabled. */
		public boolean write(NullHandler<T> model, T value) {
			if (setter == null || getMode(model) != EditMode.ENABLED) {
				return false;
			}
			setter.accept(model, value);
			return true;
		}

		public EditMode getMode(NullHandler<T> model) {
			return mode == null ? EditMode.READ_ONLY : mode.apply(model);
		}
	}
}
