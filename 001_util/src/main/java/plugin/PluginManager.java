/*
 * Finds, loads and runs plugins, each a jar whose manifest names its main class under
 * "Plugin-Class", and keeps the live ones in a map keyed by their unique ID. Files reach
 * InitializePlugin(File) from scanned folders, from watch events polled by updateLivePlugins, or
 * directly; it builds the plugin in its own class loader, checks its licence, extracts bundled
 * DLLs, then registers and inits it. IsPluginInstalled can also build a plugin from a class
 * already on the classpath. In a development environment, plugins can also load from a project's
 * bin folder, with native libraries copied from nearby folders. The map then feeds plugin menu
 * items into contextual menus.
 */
package plugin;

import app.appstate.RvAppState;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.Watchable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import rv3D.Nullable;

import util.RvDebug;
import util.components.popup.IRvMenuItem;
import util.config.RvConfiguration;
import util.logging.Rvlog;
import util.orga.Feature;

import view.gen.RvPanelActionHelper;

public class PluginManager {

	/**
	 * Built with no app state and no folders, so it loads and watches nothing from disk.
	 */
	public static final PluginManager DEFAULT = new PluginManager(null, new File[0], new File[0]);
	@Nullable private RvAppState m_appState;
	private final Map<String, IPlugin> m_map;
	/**
	 * One slot per watched folder; a slot stays null if registration stopped before reaching it,
	 * and updateLivePlugins skips null slots.
	 */
	private final WatchKey[] m_watchers;

	/**
	 * In debug mode both "msplugin" and "mspluginD" extensions are accepted, otherwise only
	 * "msplugin"; the compare is case-sensitive, so "a.MSPLUGIN" is rejected in both modes.
	 */
	private FilenameFilter filter() {
		if (Feature.DebugMode.isAvailable()) {
			return (File dir, String name) -> {
				if (!"msplugin".equals(FilenameUtils.getExtension(name)) && !"mspluginD".equals(FilenameUtils.getExtension(name))) {
					return false;
				} else {
					return true;
				}
			};
		} else {
			return (File dir, String name) -> {
				return "msplugin".equals(FilenameUtils.getExtension(name));
			};
		}		
	}
	
	/**
	 * Throws on every call, so a manager can only come from the public constructor.
	 */
	private PluginManager() {
		throw new IllegalAccessError("PluginManager NEEDS an appstate");
	}
	
	/**
	 * Create a new PluginManager
	 * @param appState
	 * @param foldersToLoad folders which will be scanned for plugins to load
	 * @param FoldersToWatch folders which will be scanned for plugins to load and will be watched. any addition of a plugin to the folder will trigger the loading of that plugin.
	 */
	public PluginManager(@Nullable RvAppState appState, File[] foldersToLoad, File[] FoldersToWatch) {
		m_map = new HashMap<>();
		m_appState = appState;
		//first, load all files by scanning the directories
		for (File folderToLoad : foldersToLoad) {
			Rvlog.logger.debug("[PLUGINS] loading directory : " + folderToLoad);
			this.InitializeDirectory(folderToLoad);
		}

		//and then, watch directories for changes made in them
		WatchKey[] watchers = new WatchKey[FoldersToWatch.length];
		// All watched folders share one WatchService and register only create and modify events.
		// Each folder is also loaded once before it is registered.
		try {
			if (FoldersToWatch.length > 0) {
				WatchService service = FileSystems.getDefault().newWatchService();

				for(int i = 0; i < FoldersToWatch.length; i++) {
					File folderToWatch = FoldersToWatch[i];
					Rvlog.logger.debug("[PLUGINS] adding live directory : " + folderToWatch);
					this.InitializeDirectory(folderToWatch);
					watchers[i] = 
							folderToWatch.toPath().register(
									service,
									StandardWatchEventKinds.ENTRY_CREATE,
									StandardWatchEventKinds.ENTRY_MODIFY);
					
					// Runs once per watched folder, each time with the same method and a 500 ms
					// argument.
					RvPanelActionHelper.loopCall(this::updateLivePlugins, 500L);
				}
			}
		} catch (NoSuchFileException e) {
			// A missing folder surfaces here. Keys registered before it stay in the array, and
			// later folders are neither loaded nor watched.
			Rvlog.logger.warn("WARNING : plugin folder doesn't exist");
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			// Any other failure drops every key, so no live updates happen.
			watchers = new WatchKey[0];
		}
		m_watchers = watchers;
		
		if (RvDebug.isDevelopmentEnvironment()) {
			String[] debugPlugins = new String[]{

			};
			// Entries take the form "folder::class" or "folder::class::libs". For example,
			// "proj::a.B::lib" loads class a.B from ../../proj/bin, with jars and DLLs taken from
			// ../../proj/lib.
			for (String s : debugPlugins) {
				String[] split = s.split("::");
				String folderName = split[0];
				String pluginName = split[1];
				Path folder = Paths.get("../../"+folderName);
				String libPath = null;
				if (split.length == 3) {
					libPath = split[2];
				}
				GetDebugPlugin(folder, pluginName, libPath);				
			}
		}
	}

	/**
	 * pollEvents drains whatever events are pending without blocking. A created or modified file
	 * goes to InitializePlugin(File), which returns early if that plugin's ID is already in the
	 * map.
	 */
	private void updateLivePlugins() {
		if (m_watchers == null) return;
		for(WatchKey watchkey : m_watchers) {
			if (watchkey == null) continue;
			for (WatchEvent<?> event : watchkey.pollEvents()) {
				@SuppressWarnings("unchecked") WatchEvent<Path> ev = (WatchEvent<Path>) event;
					Watchable w = watchkey.watchable();
					Path dir = (Path) w;
				// The event context is a file name relative to the watched folder, so it is
				// resolved against that folder.
				Path path = dir.resolve(ev.context());
				if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE || event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
					this.InitializePlugin(path.toAbsolutePath().toFile());
				} else if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
					String uniqueID = this.GetPluginIDFromFile(path.toAbsolutePath().toFile());
					this.DetachPlugin(uniqueID);
				}
			}
		}
	}
	
	/**
	 * Checks the map first. Otherwise it treats the ID as a fully qualified class name on this
	 * class's loader, then builds and initializes that class. It returns true only if the ID the
	 * plugin reports matches the requested one and the plugin says it is initialized. A plugin
	 * that initializes under another ID is still registered in the map, even though this returns
	 * false.
	 */
	public boolean IsPluginInstalled(String ID) {
		if (this.PluginIsLive(ID)) {
			return true;
		}
		
		ClassLoader classLoader = this.getClass().getClassLoader();
		try {
			Class<?> clazz = classLoader.loadClass(ID);
			if (clazz == null) {
				return false;
			}
			IPlugin p = this.pluginFromClass(clazz, classLoader);
			if (ID.equals(InitializePlugin(p, classLoader)) && p.isInitialized()) {
				return true;
			} 
			return false;
		} catch (ClassNotFoundException e) {
			Rvlog.logger.debug("[PLUGINS] could not find internal plugin : " + ID);
			return false;
		} catch (InstantiationException  e) {
			Rvlog.logger.debug("[PLUGINS] could not instanciate internal plugin : " + ID);
			return false;
		} catch (IllegalAccessException e) {
			Rvlog.logger.debug("[PLUGINS] could not access internal plugin : " + ID);
			return false;
		} catch (SecurityException e) {
			Rvlog.logger.debug("[PLUGINS] no right to access internal plugin : " + ID);
			return false;
		}catch (IllegalArgumentException|InvocationTargetException e) {
			Rvlog.logger.debug("[PLUGINS] internal plugin initialization failed : " + ID);
			return false;
		}
	}
	
	/**
	 * Each call creates a new class loader for the jar, whose parent is the thread's context
	 * loader, and a new plugin instance. It returns null if the "Plugin-Class" attribute is absent
	 * or if anything fails. A jar with no manifest ends up in the generic catch.
	 */
	private IPlugin GetPluginFromFile(File file) {
		
		IPlugin plugin;
		String mainClassName;
		try (JarFile jarfile = new JarFile(file);) {
			
			Manifest manifest = jarfile.getManifest();
			mainClassName = manifest.getMainAttributes().getValue("Plugin-Class");
			if (mainClassName == null) {
				return null;
			}
			
			// The "jar:file:...!/" form points the loader at the root of the jar's contents.
			URL[] urls = { new URL("jar:file:" + file.getAbsolutePath()+"!/") };
			URLClassLoader classLoaderForThisJar = URLClassLoader.newInstance(urls, Thread.currentThread().getContextClassLoader());
			if (mainClassName == null) {
				Rvlog.logger.error(String.format("plugin invalid : no class name !"));
			} else {
				Class<?> c = classLoaderForThisJar.loadClass(mainClassName);
				Rvlog.logger.debug("[PLUGINS] got plugin class : "+ printClass(c));
				
				plugin = pluginFromClass(c, classLoaderForThisJar);
				
				return plugin;
			}
			
		} catch (ClassNotFoundException e) {
			Rvlog.logger.error(String.format("plugin invalid : class not found !"));
		} catch (IOException e) {
			Rvlog.logger.error(String.format("plugin invalid : error reading file !"));
		} catch (InstantiationException  e) {
			Rvlog.logger.error(String.format("plugin invalid : error instanciating class !"));
			Rvlog.logger.error(Rvlog.toString(e));
		} catch (IllegalAccessException e) {
			Rvlog.logger.error(String.format("plugin invalid : illegal access error !"));
			Rvlog.logger.error(Rvlog.toString(e));
		} catch (Exception e) {
			Rvlog.logger.error(String.format("plugin invalid : other error !"));
			Rvlog.logger.error(Rvlog.toString(e));
		}
		Rvlog.logger.error(String.format("plugin invalid : not a plugin ! "));
		
		return null;
	}

	/**
	 * Uses folder/bin as the classpath, plus the jars found in each ';'-separated lib subfolder.
	 * For example, "lib;ext" scans folder/lib and folder/ext, and their DLLs are copied by
	 * addLibDir. Unlike InitializePlugin(File), it skips the licence check and the live check.
	 */
	private IPlugin GetDebugPlugin(Path folder, String className, String libPath) {
		try {
			List<URL> urls = new ArrayList<>();
			urls.add(folder.resolve("bin").toUri().toURL());
			if (libPath != null) {
				for(String f : libPath.split(";")){
					urls.addAll(this.addLibDir(folder.resolve(f).toFile(), folder.resolve("bin").toFile()));
				}
			}
			
			URL[] urlArray = new URL[urls.size()];
			for(int i=0; i<urls.size(); i++) {
				urlArray[i] = urls.get(i);
			}
			URLClassLoader loader = URLClassLoader.newInstance(urlArray, Thread.currentThread().getContextClassLoader());
			Class<?> theClass = loader.loadClass(className);
			IPlugin p = this.pluginFromClass(theClass, loader);
			this.InitializePlugin(p, loader);
			return p;
		} catch (MalformedURLException e) {
			e.printStackTrace(System.err);
		} catch (ClassNotFoundException e) {
			e.printStackTrace(System.err);
		} catch (InstantiationException e) {
			e.printStackTrace(System.err);
		} catch (IllegalAccessException e) {
			e.printStackTrace(System.err);
		} catch (IOException e) {
			e.printStackTrace(System.err);
		} catch (SecurityException  e) {
			e.printStackTrace(System.err);
		} catch (IllegalArgumentException e)  {
			e.printStackTrace(System.err);
		} catch (InvocationTargetException e) {
			e.printStackTrace(System.err);
		} 
		return null;
	}
	
	
	
	/**
	 * Copies every file ending in ".dll" (any case) from the folder into the plugin DLL folder,
	 * leaving files that already exist there untouched. It returns URLs for the ".jar" files in
	 * the same folder. A path that is not a directory yields an empty list.
	 */
	public Collection<? extends URL> addLibDir(File folder, File jarDest) throws IOException {
		List<URL> ret = new ArrayList<>();

		if (folder.isDirectory()) {
			String[] list = folder.list((File dir, String name) -> (name.toLowerCase().endsWith(".dll")));
			

			Path dest = getPluginDLLFolder();
			if (!dest.toFile().exists()) {
				dest.toFile().mkdirs();
			}
			Path p = folder.toPath();
			for (String s : list) {
				File child = p.resolve(s).toFile();
				File destinyChild = dest.resolve(s).toFile();
				if (!destinyChild.exists()) {
					FileUtils.copyFile(child, destinyChild);				
				}
			}
			
			list = folder.list((File dir, String name) -> (name.toLowerCase().endsWith(".jar")));
			dest = jarDest.toPath();

			for (String s : list) {
				Path child = p.resolve(s);
				ret.add(child.toUri().toURL());
			}
			
		}
		return ret;
	}

	/**
	 * Needs a no-argument constructor reachable by newInstance. While the constructor runs, the
	 * thread's context loader is the plugin's loader, and it is restored afterwards whether
	 * construction succeeds or throws. Returns null if the object is not an IPlugin, after logging
	 * the class's methods, interfaces and superclass chain.
	 */
	private IPlugin pluginFromClass(Class<?> theClass, ClassLoader classLoader)
			throws InstantiationException, IllegalAccessException, SecurityException, IllegalArgumentException, InvocationTargetException {
		IPlugin p = null;
		ClassLoader prev = Thread.currentThread().getContextClassLoader();
		try {
			// In development, folders listed in the class's RvPlugin annotation are resolved two
			// levels up from the working directory, and their DLLs are copied before construction.
			if (RvDebug.isDevelopmentEnvironment() && theClass.isAnnotationPresent(RvPlugin.class)) {
				File jarDest = this.getPluginDLLFolder().toFile();
				RvPlugin libraryInfo = theClass.getAnnotation(RvPlugin.class);
				for (String dllLoc : libraryInfo.dllLocations()) {
					File dllLocF = Paths.get("../../" + dllLoc).toFile();
					try {
						this.addLibDir(dllLocF, jarDest);
					} catch (IOException e) {
						Rvlog.logger.debug(String.format("[PLUGINS] impossible de copier les dll de %s vers %s",dllLocF, jarDest));
					}				
				}
			}
			
			Class<IPlugin> pluginClass = IPlugin.class;
			if (!pluginClass.isAssignableFrom(theClass)  ) {
				Rvlog.logger.error(String.format("plugin seems invalid B: class %s not assignable ! ", printClass(theClass)));
				// continue anyways
			}
			Thread.currentThread().setContextClassLoader(classLoader);
			Object o = theClass.newInstance();
			if (!pluginClass.isInstance(o)) {
				Rvlog.logger.warn(String.format("plugin invalid : not castable ! %s ", printClass(theClass)));
			} else {
				p = pluginClass.cast(o);
			}
		} catch (Throwable e) {
			
			
				
			Thread.currentThread().setContextClassLoader(prev);
			if (p == null) {
				Rvlog.logger.debug("[PLUGINS] couldn't create. here are all the methods");
				for (Method m : theClass.getDeclaredMethods()) {
					Rvlog.logger.debug("   "+ printMethod(m));
				}
				Rvlog.logger.debug("[PLUGINS] here are all the interfaces");
				for (Class<?> iface : theClass.getInterfaces()) {
					Rvlog.logger.debug("   "+ printClass(iface));
				}
				while (theClass != null && !theClass.equals(Object.class)) {
					theClass = theClass.getSuperclass();
					Rvlog.logger.debug("  parent class : "+ printClass(theClass));
				}
			} else {
				Rvlog.logger.debug("[PLUGINS] the plugin was correctly created");
			}
			// The original failure is rethrown once the context loader is restored and the class
			// has been logged.
			throw e;
		}
		Thread.currentThread().setContextClassLoader(prev);

		if (p == null) {
			Rvlog.logger.debug("[PLUGINS] couldn't create. here are all the methods");
			for (Method m : theClass.getDeclaredMethods()) {
				Rvlog.logger.debug("   "+ printMethod(m));
			}
			Rvlog.logger.debug("[PLUGINS] here are all the interfaces");
			for (Class<?> iface : theClass.getInterfaces()) {
				Rvlog.logger.debug("   "+ printClass(iface));
			}
			while (theClass != null && !theClass.equals(Object.class)) {
				theClass = theClass.getSuperclass();
				Rvlog.logger.debug("  parent class : "+ printClass(theClass));
			}
		} else {
			Rvlog.logger.debug("[PLUGINS] the plugin was correctly created");
		}
		return p;
	}


	private static String printMethod(Method m) {
		return MessageFormat.format("{0}", m.toGenericString());
	}

	/**
	 * Logs the simple name, canonical name and toString form of the class side by side.
	 */
	private static String printClass(Class<?> clazz) {
		return MessageFormat.format("{0}  {1}  {2}", clazz.getSimpleName(), clazz.getCanonicalName(), clazz);
	}


	/**
	 * Builds a fresh plugin from the file only to read its ID; that instance is neither registered
	 * nor initialized.
	 */
	private String GetPluginIDFromFile(File file) {
		IPlugin p = GetPluginFromFile(file);
		if (p != null) {
			return p.getUniqueID();
		}
		return null;
	}

	/**
	 * In development this is "pluginLibraries/" relative to the working directory; otherwise it is
	 * JRE/bin under the configured application data path.
	 */
	private Path getPluginDLLFolder() {
		if (RvDebug.isDevelopmentEnvironment()) {
			return new File("pluginLibraries/").toPath();
		} else {
			return Paths.get(RvConfiguration.getcurrent().get_APPLICATION_DATAPATH_STRING()).resolve("JRE/bin");
		}
	}
	
	/** TODO : implémenter */
	public void DetachPlugin(String uniqueID) {
		
	}
	
	/**
	 * The plugin is put in the map before init runs, keyed by the ID it reports at that moment. A
	 * second plugin with the same ID replaces the first. Returns that ID, or null for a null
	 * plugin.
	 */
	private String InitializePlugin(IPlugin plugin, ClassLoader loader) {
		if (plugin == null) return null;
		this.m_map.put(plugin.getUniqueID(), plugin);
		plugin.setClassLoader(loader);
		plugin.init(m_appState, this);
		Rvlog.logger.debug("[PLUGINS] plugin initialized " + plugin.getClass().getSimpleName());

		return plugin.getUniqueID();
	}
	
	/**
	 * Runs in this order: load, licence check, skip if live, extract DLLs, then register and init.
	 * A plugin whose ID is already live returns that ID without initializing the new instance. The
	 * class's own loader is passed on, which for jar plugins is the one created in
	 * GetPluginFromFile.
	 */
	public String InitializePlugin(File pluginFile) {
		Rvlog.logger.debug("[PLUGINS] loading "+pluginFile);
		IPlugin p = this.GetPluginFromFile(pluginFile);
		if (!this.CheckPluginValidity(p)) {
			Rvlog.logger.error(String.format("sorry, but the plugin at %s isn't valid!", pluginFile.toString()));
			return null;
		}
		if (this.PluginIsLive(p.getUniqueID())) {
			Rvlog.logger.error(String.format("The plugin %s is already live, continuing", p.getUniqueID()));
			return p.getUniqueID();
		}
		if (!this.InstallPlugin(pluginFile)) {
			Rvlog.logger.error(String.format("The plugin could not be installed", p.getUniqueID()));
			return null;
		}
		
		return this.InitializePlugin(p, p.getClass().getClassLoader());
	}

	private boolean PluginIsLive(String uniqueID) {
		if (this.m_map.getOrDefault(uniqueID, null) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Writes each jar entry ending in ".dll" straight into the DLL folder, dropping its path
	 * inside the jar, so "natives/x64/a.dll" becomes "a.dll". Files already present are kept as
	 * they are. A failing entry is logged and skipped, and the method returns false only when the
	 * jar itself cannot be read.
	 */
	private boolean InstallPlugin(File file) {
		try (JarFile jarfile = new JarFile(file);) {
			Enumeration<JarEntry> entries = jarfile.entries();
			
			Path libFolderPath = this.getPluginDLLFolder();
			File libFolder = libFolderPath.toFile();
			if (!libFolder.exists()) {
				// mkdir creates only the last folder level.
				libFolder.mkdir();
			} 
			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				String name = entry.getName();
				boolean isDll = name.endsWith(".dll");
				if (isDll) {
					name = FilenameUtils.getName(name);
					File f = libFolderPath.resolve(name).toFile();
					if (!f.exists()) {
						try (InputStream is = jarfile.getInputStream(entry)) {
							f.createNewFile();
							OutputStream fos = new BufferedOutputStream(new FileOutputStream(f), 4096);
							IOUtils.copy(is, fos);
							fos.close();
						} catch (Exception e1) {
							Rvlog.logger.debug(Rvlog.toString(e1));
						}
					} 
				}
			}
			System.out.println("java library path : " +System.getProperty("java.library.path"));
			return true;
		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		return false;
	}
	
	private boolean CheckPluginValidity(IPlugin p) {
		if (p == null || false == p.checkLicence()) { 
			return false;
		}
		return true;
	}

	/**
	 * A missing path does nothing. A directory loads each file that passes filter(). A plain file
	 * is loaded directly, whatever its extension.
	 */
	public void InitializeDirectory(File directory) {
		if (!directory.exists()) return;
		if (directory.isDirectory()) {
			for(File file : directory.listFiles(this.filter() )) {
				this.InitializePlugin(file);
			}
		} else {
			this.InitializePlugin(directory);
		}
	}
	
	/**
	 * Both arrays are empty, so the result starts with no plugins and no watchers.
	 */
	static PluginManager CreatePluginManager(RvAppState appState) {
		File[] watch = new File[]{};
		File[] load = new File[] {};
		
		return new PluginManager(appState, load, watch);
	}

	public static void main(String[] args) {
		System.out.println("initializing default plugin manager");
		// With a null app state, each plugin's init receives null.
		PluginManager man = PluginManager.CreatePluginManager(null);
		man.InitializePlugin(new File("E:\\Build_Sample\\Pluginize\\Step.msplugin"));
	}

	public List<IRvMenuItem> getContextualMenutems(Object instance) {
		List<IRvMenuItem> list = new ArrayList<>();
		this.appendContextualMenu(instance, list);
		return list;
	}

	/**
	 * Every live plugin appends its items to the same list, in the map's iteration order, which
	 * HashMap does not fix.
	 */
	public void appendContextualMenu(Object instance, List<IRvMenuItem> list) {
		
		Iterator<Entry<String, IPlugin>> it = this.m_map.entrySet().iterator();
		while(it.hasNext()) {
			Entry<String, IPlugin> e = it.next();
			IPlugin p = e.getValue();
			p.appendContextualMenu(instance, list);
		}
	}

	/**
	 * Copies the DLLs found in the given folder into the plugin DLL folder; the jar URLs returned
	 * by addLibDir are discarded.
	 */
	public void copyNatives(String path) throws IOException {
		this.addLibDir(new File(path), new File("."));
	}

}
