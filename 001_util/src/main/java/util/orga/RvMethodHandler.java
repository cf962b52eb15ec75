package util.orga;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import rv3D.Reflect;

import util.RvDebug;
import util.logging.Rvlog;

public class RvMethodHandler {

	private static final Class<?>[] ZERO_CLASSES = new Class[0];
	private static final boolean DEBUG_REFLECTION = true;
	String m_methodName = "";
	String m_meth = "";
	String m_methArg = null;
	Object m_staticMethodClassNameOrObjectInstance = null;

	/**
	 * Checks if is static.
	 *
	 * @return true, if is static
	 */
	public boolean isStatic() {
		if (m_staticMethodClassNameOrObjectInstance == null) {
			return false;
		}
		if (m_staticMethodClassNameOrObjectInstance instanceof String) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if static class and object instance embedded.
	 *
	 * @return true, if static class and object instance embedded
	 */
	public boolean isEmbeddingMethodClassAndObjectInstance() { // if not embedding we are not static
		if (m_staticMethodClassNameOrObjectInstance == null) {
			return false;
		}
		return true;
	}

	/**
	 * Instantiates a new rv method handler.
	 *
	 * @param methodName the method name
	 */
	public RvMethodHandler(String methodName) {
		setMethodName(methodName);
	}

	public RvMethodHandler(String methodName, Object staticMethodClassNameOrObjectInstance) {
		setMethodName(methodName);
		m_staticMethodClassNameOrObjectInstance = staticMethodClassNameOrObjectInstance;
	}

        /**
         * Sets the method name for this handler; a "method#argument" name
         * is split into the method name and its string argument.
         *
         * @param methodName the new method name
         */
        private void setMethodName(String methodName) {
		m_methodName = methodName;
		m_meth = m_methodName;

		// With no "#", m_meth equals the full name and m_methArg stays null, which selects the
		// no-argument signature during lookup.
		if (m_methodName == null || m_methodName.equals("")) return;

		if (!m_methodName.contains("#")) return;

		// Only the first "#" separates the name; later pieces are rejoined, so "m#a#b" gives
		// method "m" with argument "a#b". A name ending in "#" splits to one piece and fails on
		// index 1.
		String[] splitTmp = m_methodName.split("#");
		m_meth = splitTmp[0];
		m_methArg = splitTmp[1];
		for (int i = 2; i < splitTmp.length; i++) {
			m_methArg += "#" + splitTmp[i];
		}
	}

	/**
	 * Gets the method.
	 *
	 * @return the method
	 */
	private Method getMethod() {

		Method m = null;

		if (m_staticMethodClassNameOrObjectInstance == null) return m;
		boolean bKeepSearching = true;

		Class<?> staticClass = null;
		Class[] dumParamClasses = new Class[1];
		dumParamClasses[0] = String.class;
		// A String target is taken as a class name for a static call, and any other object as the
		// receiver instance.
		if (m_staticMethodClassNameOrObjectInstance instanceof String) {
			try {
				staticClass = Class.forName((String) m_staticMethodClassNameOrObjectInstance);
			} catch (ClassNotFoundException e1) {
				Rvlog.logger.debug(Rvlog.toString(e1));
			}
			if (staticClass != null)
			{
				// the search below walks up to null when the method is not found
				Class<?> requestedClass = staticClass;
				// getDeclaredMethod only sees methods declared on that exact class, so the search
				// climbs superclasses until the method is found or the hierarchy ends at null.
				while (bKeepSearching) {
					try {
						// With an argument only a single String parameter is accepted, matching
						// how invokeMethod passes m_methArg.
						if (m_methArg != null) m = staticClass.getDeclaredMethod(m_meth, dumParamClasses);
						else m = staticClass.getDeclaredMethod(m_meth);
						bKeepSearching = false;
					} catch (NoSuchMethodException | SecurityException e) {// super method definition
						staticClass = staticClass.getSuperclass();
						if (staticClass == null) {
							bKeepSearching = false;
						}
					}
				}
				if(isDebug())
				{
					Class[] args;
					if (m_methArg == null) {
						args = ZERO_CLASSES;
					} else {
						args = dumParamClasses;
					}
					// requestedClass keeps the class first asked for, so the record names it even
					// after the search has climbed to a superclass.
					CallResult r = new CallResult(requestedClass, m_meth, true, args);
					if (m == null)
					{
						r.fail();
						Rvlog.logger.debug("[REFLECTION] : impossible de trouver la méthode \"" + m_meth + "\" sur " + requestedClass.getCanonicalName());
					} else
					{
						r.succeed();
					}
				}
			} else if(isDebug())
			{
				Rvlog.logger.debug("[REFLECTION] : impossible de trouver la classe pour appel statique : " + m_staticMethodClassNameOrObjectInstance);
			}
			// In a development environment, a method found by reflection that is neither annotated
			// nor listed in the exceptions triggers a warning.
			if(m != null && RvDebug.isDevelopmentEnvironment() && !methodWillObfuscate(m, null))
			{
			    Rvlog.logger.warn("[REFLECT] Attention on appelle la méthode " + m.toGenericString() + " en réflection, mais ZKM ne le sait pas. ajoutez l'annotation @Reflect, ou contactez Martin !");
			}
			return m;
		}
		return getMethod(m_staticMethodClassNameOrObjectInstance);
	}

	public Method getMethod(Object instance) {
		// A null instance falls back to the stored target, so a static class name still resolves
		// here.
		if (instance == null) return this.getMethod();

		Class[] dumParamClasses = new Class[1];
		dumParamClasses[0] = String.class;
		Method m = null;
		boolean bKeepSearching = true;
		Class itemClass = instance.getClass();
		while (bKeepSearching) {
			try {
				if (m_methArg != null) m = itemClass.getDeclaredMethod(m_meth, dumParamClasses);
				else m = itemClass.getDeclaredMethod(m_meth);
				bKeepSearching = false;
			} catch (NoSuchMethodException | SecurityException e) {// super method definition
				itemClass = itemClass.getSuperclass();
				if (itemClass == null)
				{
					bKeepSearching = false;
				}
			}
		}

		if (isDebug())
		{
			Class[] args;
			if (m_methArg == null) {
				args = ZERO_CLASSES;
			} else {
				args = dumParamClasses;
			}
			CallResult r = new CallResult(instance.getClass(), m_meth, true, args);
			if (m == null)
			{
				r.fail();
			} else
			{
				r.succeed();
			}
			// This warning fires only in debug mode, and only when the call is in neither the
			// successes nor the misses set.
			if(m != null && RvDebug.isDevelopmentEnvironment() && !methodWillObfuscate(m, instance) && !successes.contains(r) && !misses.contains(r))
			{
				Rvlog.logger.warn("[REFLECT] Attention on appelle la méthode " + m.toGenericString() + " en réflection, mais ZKM ne le sait pas. ajoutez l'annotation @Reflect, ou contactez Martin !");
			}
		}
		return m;
	}

	/**
	 * @return true if the debug mode feature is available
	 */
	private static boolean isDebug() {
		if(Feature.DebugMode.isAvailable()){
			return true;
		}
		return false;
	}

	public Method getMethod(Object instance, Object param) {
		if (param == null) return this.getMethod(instance);


		final boolean isDebug = Feature.DebugMode.isAvailable();

		Method m = null;
		Class[] paramClasses = new Class[1];
		paramClasses[0] = param.getClass();
		Class[] paramSuperClasses = new Class[1];
		paramSuperClasses[0] = param.getClass();
		boolean bKeepSearching = true;
		// The instance is dereferenced without a check, so a null instance with a non-null param
		// throws.
		Class itemClass = instance.getClass();
		// Parameter types are searched from the concrete class up through its superclasses for
		// each declaring class, then the declaring class moves up and the parameter type restarts.
		// Interface parameter types are never tried.
		while (bKeepSearching) {// paramètres
			try {
				m = itemClass.getDeclaredMethod(m_meth, paramSuperClasses);
				bKeepSearching = false;
			} catch (NoSuchMethodException | SecurityException e) {
				// Example: for an Integer parameter, Integer is tried, then Number, then Object,
				// on the same class before its superclass.
				paramSuperClasses[0] = paramSuperClasses[0].getSuperclass();
				if (paramSuperClasses[0] == null) {
					itemClass = itemClass.getSuperclass();
					paramSuperClasses[0] = paramClasses[0];
					if (itemClass == null)
					{
						bKeepSearching = false;
					}
				}
			}
		}
		if (isDebug)
		{
			CallResult r ;
			r = new CallResult(instance.getClass(), m_meth, true, paramClasses);
			if (m == null)
			{
				r.fail();
				Rvlog.logger.debug("[REFLECTION] : impossible de trouver la méthode \"" + m_meth + "\" sur un " + instance.getClass().getCanonicalName());
			} else
			{
				r.succeed();
			}
		}
		if(m != null && RvDebug.isDevelopmentEnvironment() && !methodWillObfuscate(m, instance))
		{
			Rvlog.logger.warn("[REFLECT] Attention on appelle la méthode " + m.toGenericString() + " en réflection, mais ZKM ne le sait pas. ajoutez l'annotation @Reflect, ou contactez Martin !");
		}
		return m;
	}

	/**
	 * Checks if static method exists.
	 *
	 * @return true, if successful
	 */
	public boolean methodExists() {
		if (m_staticMethodClassNameOrObjectInstance instanceof String) {
			if (getMethod() == null) {
				return false;
			}
			return true;
		}
		return this.methodExists(m_staticMethodClassNameOrObjectInstance);
	}

	/**
	 * Checks if method exists.
	 *
	 * @param instance the instance
	 * @return true, if successful
	 */
	public boolean methodExists(Object instance) {
		Method m = getMethod(instance);
		if (m == null) {
			return false;
		}
		if (RvDebug.isDevelopmentEnvironment() && !methodWillObfuscate(m, instance)) {
		    Rvlog.logger.warn("[REFLECT] Attention on appelle la méthode " + m.toGenericString() + " en réflection, mais ZKM ne le sait pas. ajoutez l'annotation @Reflect, ou contactez Martin !");
		}
		return true;
	}

	/**
	 * Checks if method exists.
	 *
	 * @param instance the instance
	 * @param param    the param
	 * @return true, if successful
	 */
	public boolean methodExists(Object instance, Object param) {
		Method m = getMethod(instance, param);
		if (m == null) {
			return false;
		}

		return true;
	}

	/**
	 * Invoke static/anonymous method.
	 *
	 * @return the object
	 */
	public Object invokeMethod() {

		if (m_staticMethodClassNameOrObjectInstance instanceof String) {
			Method m = getMethod();
			if (m == null) {
				return null;
			}
			try {
				if (m_methArg != null) {
					return m.invoke(null, m_methArg);
				}
				return m.invoke(null);
			} catch (IllegalAccessException e1) {
				return null;
			} catch (IllegalArgumentException e1) {
				return null;
			} catch (InvocationTargetException e1) {
				return null;
			} catch (SecurityException e1) {
				return null;
			}

		}

		return this.invokeMethod(m_staticMethodClassNameOrObjectInstance);
	}

	/**
	 * Invoke method.
	 *
	 * @param instance the instance
	 * @return the object
	 */
	public Object invokeMethod(Object instance) {
		Method m = getMethod(instance);
		if (m == null) {
			return null;
		}
		try {
			if (m_methArg != null) {
				// The string argument parsed from "method#argument" is passed as the only
				// parameter.
				return m.invoke(instance, m_methArg);
			} else {
				return m.invoke(instance);
			}
		} catch (IllegalAccessException e1) {
			return null;
		} catch (IllegalArgumentException e1) {
			return null;
		} catch (InvocationTargetException e1) {
			return null;
		} catch (SecurityException e1) {
			return null;
		}
	}

	/**
	 * Invoke method.
	 *
	 * @param instance the instance
	 * @param param    the param
	 * @return the object
	 */
	public Object invokeMethod(Object instance, Object param) {
            // param is dereferenced before the lookup, so a null param throws here before the null
            // fallback in getMethod can run.
            if(param.toString().contains("Drawn"))
            {
                    System.out.println("test");
            }
		Method m = getMethod(instance, param);
		if (m == null) {
			return null;
		}

		try {
			return m.invoke(instance, param);
		} catch (IllegalAccessException e1) {
			return null;
		} catch (IllegalArgumentException e1) {
			return null;
		} catch (InvocationTargetException e1) {
                        Rvlog.logger.error ("error while invoking method handler : " + m_meth + " on " + instance + "(" + instance.getClass() + ")");
                        Rvlog.logger.error (Rvlog.toString(e1.getCause ())); // getting the root cause
                        return null;
		} catch (SecurityException e1) {
			return null;
		}
	}

	/**
	 * Invoke static/anonymous method with parameter.
	 *
	 * @param param the param
	 * @return the object
	 */
	public Object invokeMethodWithParameter(Object param) {

		if (m_staticMethodClassNameOrObjectInstance instanceof String) {
			RvMethodHandler withArg = new RvMethodHandler(m_meth, m_staticMethodClassNameOrObjectInstance);
			withArg.m_methArg = String.valueOf(param);
			Method m = withArg.getMethod();
			if (m == null) {
				return null;
			}

			try {
				// The static method taking one String parameter is invoked with param as its
				// argument.
				return m.invoke(null, param);
			} catch (IllegalAccessException e1) {
				return null;
			} catch (IllegalArgumentException e1) {
				return null;
			} catch (InvocationTargetException e1) {
				return null;
			} catch (SecurityException e1) {
				return null;
			}
		}
		return this.invokeMethod(m_staticMethodClassNameOrObjectInstance, param);

	}

		/**
		 * Invoke a method by reflection.
		 *
		 * @param methodNameWithPossibleStringArgument the method name, possibly as "method#argument"
		 * @param obj the obj
		 * @return the object
		 */
		// call une méthode en réflection
		// voici les cas possibles :
		// 1- pas de nom de méthode
		// => renvoie l'obj
		// 2- methode#argument
		// => méthode appelée avec l'argument chaîne
		// 3- nom de méthode seul
		// => méthode sans argument de l'obj (ou statique si l'obj est un nom de classe)
		public static Object invokeMethod(String methodNameWithPossibleStringArgument, Object obj) {
			Object res = null;
			if (methodNameWithPossibleStringArgument == null) {
				res = obj;
			} else if (methodNameWithPossibleStringArgument.contains("#")) {
				String[] splitTmp = methodNameWithPossibleStringArgument.split("#");
				String meth = splitTmp[0];
				String arg = splitTmp[1];
				for (int i = 2; i < splitTmp.length; i++) {
					arg += "#" + splitTmp[i];
				}
				RvMethodHandler mh = new RvMethodHandler(meth, obj);
				res = mh.invokeMethodWithParameter(arg);
				return res;
			} else {
				RvMethodHandler mh = new RvMethodHandler(methodNameWithPossibleStringArgument, obj);
				res = mh.invokeMethod();
			}
			return res;
		}

	public static String logMisses() {
		Stream<String> test = misses.stream().map(CallResult::toString);
		return String.join("\n", test.collect(Collectors.toList()));

	}
	public static String logSuccesses() {
		Stream<String> test = successes.stream().map(CallResult::toString);
		return String.join("\n", test.collect(Collectors.toList()));

	}

    /**
     * Checks if the method is known to the obfuscator, either annotated with {@link Reflect}
     * or listed in the exceptions (optionally restricted to instances of a given class).
     * @param m
     *            the m
     * @param instance the instance
     * @return true if the method is annotated or listed in the exceptions, false otherwise.
     */
	public static boolean methodWillObfuscate(Method m, Object instance) {
		if(m.isAnnotationPresent(Reflect.class))
		{
			return true;
		}
		try {
			for (String s: exceptions)
			{
				// An entry "name|class" matches only when the instance is of that class; a bare
				// name matches any instance. Names match by prefix, so "createPropertyPanel_" also
				// covers longer names.
				String[] spl = s.split("\\|");
				if(spl.length == 2)
				{
					// An unknown class name throws out of the whole loop, so later entries are not
					// checked and false is returned.
					Class<?> c = Class.forName(spl[1]);
					if(c == null || !c.isInstance(instance)) continue; // not the expected class
				}
				if(m.getName().startsWith(spl[0])) return true; // same method name, and same class if it was specified
			}
		} catch (ClassNotFoundException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return false;
	}
	private static final String[] exceptions = new String[] {
		"updatePropertyPanel", 
		"getTranslatedName",
		"getAttributeString",
		"addContextualMenuItems_",
		"updatePropertyPanel",
		"createPropertyPanel_",
		"invoke|util.components.treeTable.IRvTableDisplayable",
		"invoke|decision.IRvFilterable",
		"getContextualMenuItems|view.pov.IRvMenuProvider"
	};
	/**
	 * Concurrent key sets let several threads record calls at once.
	 */
	private static Set<CallResult> successes = Collections.newSetFromMap(new ConcurrentHashMap<>()), misses = Collections.newSetFromMap(new ConcurrentHashMap<>());

	static class CallResult {
		CallResult(String target, String methodName, boolean isStatic, Class<?>[] arguments)
		{
			this.targetClassName = target;
			this.methodName = methodName;
			this.isStatic = isStatic;
			StringBuilder b = new StringBuilder(200);
			argumentClasses = new String[arguments.length];
			for (int i = 0;i<arguments.length; i++) {
				Class<?> c = arguments[i];
				argumentClasses[i] = c.getSimpleName();
			}
			b.append((isStatic ? "[S]" : "") + targetClassName + ":"+methodName+"(");
			b.append(String.join(", ",argumentClasses));
			b.append(")");
			m_stringed = b.toString();
		}
		CallResult(Class<?> target, String methodName, boolean isstatic, Class<?>[] arguments)
		{
			this(target.getCanonicalName(), methodName, isstatic, arguments);
		}
		final boolean isStatic;
		boolean success = false;

		/** The  target class name. */
		final String targetClassName;

		/** The  method name. */
		final String methodName;

		/** The argument classes. */
		final String[] argumentClasses;
		
		
		private final String m_stringed;
		@Override
		public String toString()
		{
			return m_stringed;
		}


		public String log() {
			return m_stringed;
		}
		@Override
		public int hashCode() {
			// Identity rests on the rendered signature text; equals(Object) is not overridden, so
			// the set matches by reference and equal signatures from separate calls are all
			// stored.
			return m_stringed.hashCode();
		}

		/**
		 * Marks the call as failed and records it in the misses (up to 100).
		 */
		public void fail() {
			this.success = false;
			// The size check and the add are not atomic, so under concurrency the set can slightly
			// exceed 100 entries.
			if(misses.size() < 100)
			misses.add(this);
		}
		/**
		 * Marks the call as successful and records it in the successes (up to 100).
		 */
		public void succeed() {
			this.success = true;
			if(successes.size() < 100)
				successes.add(this);
		}

		public boolean equals(CallResult other)
		{
			return m_stringed.equals(other.m_stringed);
		}
		public boolean equals(String other)
		{
			return m_stringed.equals(other);
		}
	}


}
