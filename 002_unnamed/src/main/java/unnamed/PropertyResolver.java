package unnamed;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import util.orga.RvMethodHandler;

/**
 * Resolves a named method of a target object by reflection (as 001 RvMethodHandler): methods called by
 * name, with or without arguments.
 */
public class PropertyResolver {

	/** Member signatures given back or kept by their users (at most 100 each). */
	static final List<MemberSignature> releasedSignatures = new ArrayList<>();
	static final List<MemberSignature> retainedSignatures = new ArrayList<>();

	private final String key;
	private final Object target;
	private Method method;
	private Object value;
	private boolean resolved;

	public PropertyResolver(String key, Object target) {
		this.key = key;
		this.target = target;
	}

	/** A resolver applying values of the given context to the target. */
	public PropertyResolver(Object context, Object target) {
		this.key = null;
		this.target = target;
	}

	/** Calls the method named by the path ("method#argument" for a string argument) on the target; the target when the path is null. */
	@SuppressWarnings("unchecked")
	public static <T> T resolve(String path, Object target) {
		return (T) RvMethodHandler.invokeMethod(path, target);
	}

	private static Method findMethod(Class<?> type, String name, int count, Object... args) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (!m.getName().equals(name) || m.getParameterCount() != count) continue;
				Class<?>[] types = m.getParameterTypes();
				boolean fits = true;
				for (int i = 0; i < count && fits; i++) {
					fits = args[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(args[i]);
				}
				if (fits) return m;
			}
		}
		return null;
	}

	private static Class<?> wrap(Class<?> c) {
		if (!c.isPrimitive()) return c;
		if (c == int.class) return Integer.class;
		if (c == boolean.class) return Boolean.class;
		if (c == double.class) return Double.class;
		if (c == long.class) return Long.class;
		if (c == float.class) return Float.class;
		if (c == char.class) return Character.class;
		if (c == short.class) return Short.class;
		return Byte.class;
	}

	private static Object invoke(Method m, Object target, Object... args) {
		try {
			m.setAccessible(true);
			return m.invoke(target, args);
		} catch (Exception e) {
			return null;
		}
	}

	/** The method named by the key that the target accepts with the given arguments, or null. */
	public Method matches(Object target, Object... args) {
		if (target == null || key == null) return null;
		method = findMethod(target.getClass(), key, args.length, args);
		return method;
	}

	/** Finds the method named by the key on the target taking the pointer context. */
	public Method resolve(Object target, PointerContext context) {
		return matches(target, context);
	}

	/** Calls the method named by the key on the target with the argument, else with none; the result or null. */
	public Object resolve(Object argument) {
		Method m = matches(target, argument);
		if (m == null) m = matches(target);
		if (m == null) return null;
		value = m.getParameterCount() == 0 ? invoke(m, target) : invoke(m, target, argument);
		resolved = true;
		return value;
	}

	/** Calls the method found last on its target with the argument. */
	public Object apply(Object argument) {
		if (method == null && matches(target, argument) == null) return null;
		value = invoke(method, target, argument);
		resolved = true;
		return value;
	}

	/** Sets each of the values on the target through its setter (set + key). */
	public void apply(Object target, XmlProperties values) {
		if (target == null || values == null) return;
		for (Map.Entry<Object, Object> e : values.entrySet()) {
			String name = String.valueOf(e.getKey());
			if (name.isEmpty()) continue;
			Method m = findMethod(target.getClass(), "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1), 1, e.getValue());
			if (m != null) invoke(m, target, e.getValue());
		}
	}

	/** The value found by the last call, else the key's method called on the target. */
	public Object getValue() {
		return resolved ? value : resolve(key, target);
	}
}
