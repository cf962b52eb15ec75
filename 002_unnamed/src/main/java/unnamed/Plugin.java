package unnamed;

import java.util.List;

/** An add-on loaded from a jar or folder: it names itself and adds its menu entries. */
public interface Plugin {
	String getId();
	boolean isActive();
	boolean isValid();
	void setClassLoader(ClassLoader loader);
	/** Called once the plugin is registered: the settings of the host application and the loader holding it. */
	void initialize(ApplicationState host, PluginLoader loader);
	/** Adds the menu entries this plugin offers for the given object. */
	void collect(Object target, List<MenuItem> items);
}
