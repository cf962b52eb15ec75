/*
 * Loads plugin classes from jar files, directories or the application's own class path, creates
 * them by reflection and registers them by id so that menu items can later be gathered from each.
 * A jar goes through scan or loadPluginFile: loadJarPlugin reads the class name from the manifest
 * and builds the plugin in a fresh URLClassLoader, instantiatePlugin swaps the thread's context
 * class loader around construction, extractResources copies matching entries into the plugin
 * directory, and registerPlugin stores and initializes the plugin. The constructor scans the given
 * directories first and then registers watched ones with a WatchService, whose pending create
 * events pollWatchEvents turns into further loads. All registered plugins share the one plugins
 * map and the host.
 */
package unnamed;

import rv3D.Nullable;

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
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class PluginLoader {

	/**
	 * Built at the end of the static initializer with a null host and no directories, so it starts
	 * with no plugins registered.
	 */
	public static final PluginLoader instance;

	/**
	 * Every log message, file suffix and path prefix in the class is looked up here by index, so
	 * indexes must keep their meaning.
	 */
	private static final String[] STRINGS;

	/**
	 * Passed to each plugin's initialize; it is null for the shared instance and for main.
	 */
	@Nullable
	private ApplicationState host;
	/**
	 * Holds one key per watched directory, in the same order as the constructor's watchedDirs
	 * argument.
	 */
	private final WatchKey[] watchKeys;

	/**
	 * Keyed by Plugin.getId. registerPlugin overwrites an existing entry; only loadPluginFile and
	 * loadNamedPlugin check for duplicates first.
	 */
	private final Map<String, Plugin> plugins;

	/**
	 * The test compares the text after the last dot, case-sensitively: debug mode accepts two
	 * extensions, otherwise only one is accepted.
	 */
	private FilenameFilter getPluginFilter() {
		if (Feature2.DebugMode.isEnabled()) {
			return (dir, name) -> {
				String ext = FilenameUtils.getExtension(name);
				if (STRINGS[0].equals(ext))
					return true;
				if (STRINGS[41].equals(ext))
					return true;

				return false;
			};
		} else {
			return (dir, name) -> {
				String ext = FilenameUtils.getExtension(name);
				return STRINGS[47].equals(ext);
			};
		}
	}

	static {
		// decodes the XOR-encoded string table
		String[] decoded = new String[57];
		// Both table parts are read as a run of chunks, each followed by a character whose value
		// is the next chunk's length.
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = 8;
		int index = -1;
		int key = 40;
		while (true) {
			index++;
			char[] chars = packed.substring(index, index + chunkLength).toCharArray();
			int pos = 0;
			do {
				int mask;
				switch (pos % 7) {
					case 0:
						mask = 98;
						break;
					case 1:
						mask = 87;
						break;
					case 2:
						mask = 65;
						break;
					case 3:
						mask = 111;
						break;
					case 4:
						mask = 89;
						break;
					case 5:
						mask = 44;
						break;
					default:
						mask = 72;
						break;
				}
				// Each character is flipped with the current key combined with a mask chosen by
				// the character's position modulo 7.
				chars[pos] = (char) (chars[pos] ^ (key ^ mask));
				pos++;
			} while (pos < chars.length);
			decoded[count++] = new String(chars).intern();
			index += chunkLength;
			// index now points at the length character; the next loop pass steps past it with
			// index++.
			if (index < packedLength) {
				chunkLength = packed.charAt(index);
				continue;
			}
			// The first part runs with key 40, then the second part with key 18, after which the
			// loop ends.
			if (key == 18) {
				break;
			}
			// second part of the table
			packed = "";
			packedLength = packed.length();
			chunkLength = ')';
			index = -1;
			key = 18;
		}
		STRINGS = decoded;
		// This must come after STRINGS is set, since the constructor reads table entries for its
		// log messages.
		instance = new PluginLoader(null, new File[0], new File[0]);
	}

	@SuppressWarnings("unused")
	private PluginLoader() {
		// Throws on any call, so this constructor is only reachable by reflection and never yields
		// an instance.
		throw new IllegalAccessError(STRINGS[33]);
	}

	/**
	 * Plugin directories are loaded before watched ones, so a jar in both is registered from
	 * pluginDirs and its later copy is refused as a duplicate id.
	 */
	public PluginLoader(@Nullable ApplicationState host, File[] pluginDirs, File[] watchedDirs) {
		plugins = new HashMap<>();
		this.host = host;

		for (final File folder : pluginDirs) {
			Log.logger.debug(STRINGS[10] + folder);
			scan(folder);
		}

		WatchKey[] watchKeys = new WatchKey[watchedDirs.length];

		try {

			// A WatchService is opened only when there is at least one watched directory.
			if (watchedDirs.length > 0) {
				WatchService watchService = FileSystems.getDefault().newWatchService();
				for (int i = 0; i < watchedDirs.length; i++) {
					File dir = watchedDirs[i];
					Log.logger.debug(STRINGS[38] + dir);
					scan(dir);
					// Each directory is scanned before being registered, so jars already present
					// are loaded once and later creations arrive as events.
					watchKeys[i] = dir.toPath().register(watchService,
							StandardWatchEventKinds.ENTRY_CREATE,
							StandardWatchEventKinds.ENTRY_MODIFY
					);

					Scheduler.schedule(this::pollWatchEvents, 500L);
				}
			}
		} catch (NoSuchFileException e) {
			// No directory, ok
			Log.logger.warn(STRINGS[12]);
		} catch (Exception e) {
			Log.logger.error(Log.trace(e));
			// Any failure other than a missing directory replaces the keys with an empty array, so
			// pollWatchEvents then polls nothing.
			watchKeys = new WatchKey[0];
		}

		this.watchKeys = watchKeys;

		if (PlatformInfo.isDevelopment()) {
			for (final String psplit : new String[0]) {
				// Each entry has the form file, class and optional third part; the third part is
				// passed on as the list of sub-paths to loadDirectoryPlugin.
				final String[] split = psplit.split(STRINGS[40]);
				final String file = split[0];
				final String clas = split[1];
				final Path p = Paths.get(STRINGS[52] + file);
				String id = null;
				if (split.length == 3) {
					id = split[2];
				}
				loadDirectoryPlugin(p, clas, id);
			}
		}
	}

	/**
	 * Drains the events queued on each key without blocking; a created file is loaded through
	 * loadPluginFile, with the same validity and duplicate checks as a scan.
	 */
	private void pollWatchEvents() {
		if (watchKeys == null)
			return;

		for (final WatchKey watchKey : watchKeys) {
			for (final WatchEvent<?> event : watchKey.pollEvents()) {

				// The event context is relative to the watched directory, so it is resolved
				// against the key's watchable path.
				Path fullPath = ((Path) watchKey.watchable()).resolve(((Path) event.context()));

				if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
					loadPluginFile(fullPath.toAbsolutePath().toFile());
				}
				if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
					unloadPlugin(loadPluginName(fullPath.toAbsolutePath().toFile()));
				}
			}
		}
	}

	/**
	 * Returns true only if the id is already registered, or if the class loads from this class's
	 * own loader, registers under an id equal to clas and reports itself active. For example, a
	 * plugin whose id differs from its class name is still registered, yet the call returns false.
	 */
	public boolean loadNamedPlugin(String clas) {
		if (isRegistered(clas))
			return true;

		Class<?> pluginClass = null;
		ClassLoader classLoader = this.getClass().getClassLoader();

		try {
			// The name passes through MemberLookup.mapTypeName before loading.
			pluginClass = classLoader.loadClass(MemberLookup.mapTypeName(clas));
			if (pluginClass != null) {
				Plugin plugin = instantiatePlugin(pluginClass, classLoader);
				if (clas.equals(registerPlugin(plugin, classLoader))) {
					if (plugin.isActive())
						return true;
				}
			}
		} catch (ClassNotFoundException e) {
			Log.logger.debug(STRINGS[6] + clas);
		} catch (InstantiationException e) {
			Log.logger.debug(STRINGS[44] + clas);
		} catch (IllegalAccessException e) {
			Log.logger.debug(STRINGS[8] + clas);
		} catch (SecurityException e) {
			Log.logger.debug(STRINGS[23] + clas);
		} catch (IllegalArgumentException | InvocationTargetException e) {
			Log.logger.debug(STRINGS[21] + clas);
		}
		return false;
	}

	/**
	 * Creates the plugin without registering it. It returns null with no error log when the
	 * manifest lacks the class attribute; after any caught exception it logs errors and returns
	 * null. A jar with no manifest reaches the generic catch through getMainAttributes on null.
	 */
	private Plugin loadJarPlugin(File jarFile) {
		try (JarFile jar = new JarFile(jarFile)) {
			Manifest man = jar.getManifest();
			Attributes attrs = man.getMainAttributes();
			String clas = attrs.getValue(STRINGS[11]);
			if (clas != null) {
				ClassLoader parentCLdr = Thread.currentThread().getContextClassLoader();
				// The new loader has the context class loader as parent, so it looks to the parent
				// first and a class already visible there is not taken from the jar.
				URLClassLoader cldr = URLClassLoader.newInstance(new URL[]{new URL(STRINGS[9] + jarFile.getAbsolutePath() + STRINGS[39])}, parentCLdr);
				if (clas != null) {
					Class<?> pluginClass = cldr.loadClass(MemberLookup.mapTypeName(clas));
					Log.logger.debug(STRINGS[22] + classDescription(pluginClass));
					Plugin plugin = instantiatePlugin(pluginClass, cldr);
					return plugin;
				} else {
					Log.logger.error(String.format(STRINGS[29]));
				}
			} else {
				return null;
			}
		} catch (ClassNotFoundException e) {
			Log.logger.error(String.format(STRINGS[30]));
		} catch (IOException e) {
			Log.logger.error(String.format(STRINGS[17]));
		} catch (InstantiationException e) {
			Log.logger.error(String.format(STRINGS[53]));
			Log.logger.error(Log.trace(e));
		} catch (IllegalAccessException e) {
			Log.logger.error(String.format(STRINGS[7]));
			Log.logger.error(Log.trace(e));
		} catch (Exception e) {
			Log.logger.error(String.format(STRINGS[45]));
			Log.logger.error(Log.trace(e));
		}
		Log.logger.error(String.format(STRINGS[24]));
		return null;
	}

	/**
	 * Unlike loadJarPlugin, this registers the plugin itself. Its class path is one fixed
	 * subfolder of dir plus the jars that collectJarUrls finds under each sub-path; errors are
	 * printed to standard error and give null.
	 */
	private Plugin loadDirectoryPlugin(Path dir, String clas, String path) {
		try {
			List<URL> urls = new ArrayList<>();

			urls.add(dir.resolve(STRINGS[49]).toUri().toURL());
			if (path != null) {
				String[] paths = path.split("");
				for (final String p : paths) {
					urls.addAll(collectJarUrls(dir.resolve(p).toFile(), dir.resolve(STRINGS[19]).toFile()));
				}
			}

			// URLClassLoader.newInstance takes an array, so the list is copied across in order.
			URL[] urlarr = new URL[urls.size()];
			for (int i = 0; i < urls.size(); i++) {
				urlarr[i] = urls.get(i);
			}

			ClassLoader parentCl = Thread.currentThread().getContextClassLoader();
			URLClassLoader cldr = URLClassLoader.newInstance(urlarr, parentCl);
			Class<?> pluginClass = cldr.loadClass(MemberLookup.mapTypeName(clas));
			Plugin plugin = instantiatePlugin(pluginClass, cldr);
			registerPlugin(plugin, cldr);
			return plugin;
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
		} catch (SecurityException e) {
			e.printStackTrace(System.err);
		} catch (IllegalArgumentException e) {
			e.printStackTrace(System.err);
		} catch (InvocationTargetException e) {
			e.printStackTrace(System.err);
		}
		return null;
	}

	/**
	 * Suffixes are matched on the lower-cased name. Files with the first suffix are copied into
	 * the plugin directory, while those with the second are returned as URLs in place; a source
	 * that is missing or not a directory yields an empty list.
	 */
	public Collection<? extends URL> collectJarUrls(File src, File dest) throws IOException {
		List<URL> urls = new ArrayList<>();
		if (src.isDirectory()) {

			String[] dbpapis = src.list((d, name) -> {
				return name.toLowerCase().endsWith(STRINGS[4]);
			});
			String[] lib = src.list((d, name) -> {
				return name.toLowerCase().endsWith(STRINGS[2]);
			});

			Path libpath = getPluginDir();
			if (!libpath.toFile().exists()) {
				libpath.toFile().mkdirs();
			}
			Path path = src.toPath();
			for (String file : dbpapis) {
				File f = path.resolve(file).toFile();
				File d = libpath.resolve(file).toFile();
				// A file already in the plugin directory is never overwritten, even if the source
				// is newer.
				if (!d.exists()) {
					FileUtils.copyFile(f, d);
				}
			}

			Path destPath = dest.toPath();
			for (String file : lib) {
				urls.add(path.resolve(file).toUri().toURL());
			}
		}

		return urls;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private Plugin instantiatePlugin(Class<?> pluginClass, ClassLoader cldr) throws InstantiationException, IllegalAccessException, SecurityException, IllegalArgumentException, InvocationTargetException {
		Plugin plugin = null;
		final ClassLoader ccl = Thread.currentThread().getContextClassLoader();

		try {
			// In development the folders named by a PluginDirs annotation are copied into the
			// plugin directory first; an I/O failure there is only logged at debug level.
			if (PlatformInfo.isDevelopment() && pluginClass.isAnnotationPresent(PluginDirs.class)) {
				File libDir = getPluginDir().toFile();

				for (String s : pluginClass.getAnnotation(PluginDirs.class).value()) {
					Path f = Paths.get(STRINGS[34] + s);
					File file = f.toFile();
					try {
						collectJarUrls(file, libDir);
					} catch (IOException e) {
						Log.logger.debug(String.format(STRINGS[54], file, libDir));
					}
				}
			}
			final Class<?> _pluginClass = pluginClass;
			final Class<Plugin> _basePluginClass = Plugin.class;

			// A class that is not a Plugin is only logged here; instantiation is still attempted
			// and handled below.
			if (!_basePluginClass.isAssignableFrom(pluginClass)) {
				Log.logger.error(String.format(STRINGS[25], classDescription(_pluginClass)));
			}

			Thread.currentThread().setContextClassLoader(cldr);
			// Class.newInstance needs an accessible no-argument constructor, and it passes on
			// whatever that constructor throws.
			final Object tmpPluginObj = _pluginClass.newInstance();

			if (_basePluginClass.isInstance(tmpPluginObj)) {
				plugin = _basePluginClass.cast(tmpPluginObj);
			} else {
				Log.logger.warn(String.format(STRINGS[48], classDescription(_pluginClass)));
			}
		} catch (Throwable t) {
			// restore to previous ccl
			Thread.currentThread().setContextClassLoader(ccl);
			// The dump lists declared methods, interfaces and each superclass up to Object before
			// the throwable is thrown on.
			if (plugin == null) {
				Log.logger.debug(STRINGS[46]);
				final Method[] ms = pluginClass.getDeclaredMethods();
				for (Method m : ms) {
					Log.logger.debug(STRINGS[42] + methodDescription(m));
				}
				Log.logger.debug(STRINGS[43]);
				for (Class<?> i : pluginClass.getInterfaces()) {
					Log.logger.debug(STRINGS[35] + classDescription(i));
				}
				while (true) {
					if (pluginClass == null) {
						break;
					} else if (pluginClass.equals(Object.class)) {
						break;
					}
					pluginClass = pluginClass.getSuperclass();
					Log.logger.debug(STRINGS[15] + classDescription(pluginClass));
				}
			} else {
				Log.logger.debug(STRINGS[5]);
			}
			// Rethrowing a Throwable compiles because Java's precise rethrow limits it to the
			// checked exceptions this method declares.
			throw t;
		}

		// restore to previous ccl
		Thread.currentThread().setContextClassLoader(ccl);
		if (plugin == null) {
			Log.logger.debug(STRINGS[26]);
			final Method[] ms = pluginClass.getDeclaredMethods();
			for (Method m : ms) {
				Log.logger.debug(STRINGS[35] + methodDescription(m));
			}
			Log.logger.debug(STRINGS[51]);
			for (Class<?> i : pluginClass.getInterfaces()) {
				Log.logger.debug(STRINGS[35] + classDescription(i));
			}
			while (true) {
				if (pluginClass == null) {
					break;
				} else if (pluginClass.equals(Object.class)) {
					break;
				}
				pluginClass = pluginClass.getSuperclass();
				Log.logger.debug(STRINGS[3] + classDescription(pluginClass));
			}
		} else {
			Log.logger.debug(STRINGS[36]);
		}

		return plugin;
	}

	private static String methodDescription(Method c) {
		return MessageFormat.format(STRINGS[50], c.toGenericString());
	}

	private static String classDescription(Class<?> c) {
		// The pattern gets the simple name, canonical name and the class itself as arguments zero
		// to two.
		return MessageFormat.format(STRINGS[56], c.getSimpleName(), c.getCanonicalName(), c);
	}

	/**
	 * Loads the jar again in a fresh class loader just to read its id; that instance is not
	 * registered.
	 */
	private String loadPluginName(File jarFile) {
		Plugin plugin = loadJarPlugin(jarFile);
		if (plugin != null) {
			return plugin.getId();
		} else {
			return null;
		}
	}

	/**
	 * Development uses a fixed relative path; otherwise the folder lies under the application base
	 * directory.
	 */
	private Path getPluginDir() {
		if (PlatformInfo.isDevelopment()) {
			return new File(STRINGS[32]).toPath();
		}
		return Paths.get(AppPaths.getInstance().getBaseDir()).resolve(STRINGS[20]);
	}

	public void unloadPlugin(String name) {
		// TODO: unload plugin
	}

	@SuppressWarnings("unchecked")
	private String registerPlugin(Plugin plugin, ClassLoader cldr) {
		if (plugin == null)
			return null;
		plugins.put(plugin.getId(), plugin);
		plugin.setClassLoader(cldr);
		plugin.initialize(host, this);
		Log.logger.debug(STRINGS[37] + plugin.getClass().getSimpleName());
		return plugin.getId();
	}

	/**
	 * Returns the plugin id on success or on a duplicate id, where the new instance is dropped and
	 * the existing one kept. It returns null for an invalid plugin or a failed extraction, and
	 * registers nothing in those cases.
	 */
	public String loadPluginFile(File jarFile) {
		Log.logger.debug(STRINGS[27] + jarFile);

		Plugin plugin = loadJarPlugin(jarFile);

		if (!isValidPlugin(plugin)) {
			Log.logger.error(String.format(STRINGS[18], jarFile.toString()));
			return null;
		}

		if (isRegistered(plugin.getId())) {
			Log.logger.error(String.format(STRINGS[55], plugin.getId())
			);
			return plugin.getId();
		}

		if (!extractResources(jarFile)) {
			Log.logger.error(String.format(STRINGS[16], plugin.getId()));
			return null;
		}

		// The class's own loader is the URLClassLoader from loadJarPlugin unless the parent
		// already defined that class.
		return registerPlugin(plugin, plugin.getClass().getClassLoader());
	}

	private boolean isRegistered(String id) {
		// HashMap allows a null key, so a null id is just looked up and gives false unless one was
		// stored.
		if (plugins.getOrDefault(id, null) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns false only when the jar cannot be opened or read. mkdir makes only the last folder
	 * level, and a failure to copy one entry is logged and skipped.
	 */
	private boolean extractResources(File jarFile) {
		try (JarFile jf = new JarFile(jarFile);) {
			final Enumeration<JarEntry> entries = jf.entries();
			Path pluginDirPath = getPluginDir();

			File dir = pluginDirPath.toFile();
			try {
				if (!dir.exists()) {
					dir.mkdir();
				}
			} catch (Exception e) {
				// cannot create directory
				throw e;
			}

			while (entries.hasMoreElements()) {
				JarEntry e = entries.nextElement();
				String name = e.getName();
				if (name.endsWith(STRINGS[31])) {
					// Entry paths are flattened to their file name, so when two entries share a
					// name only the first is written, and an existing file is kept.
					File f = pluginDirPath.resolve(FilenameUtils.getName(name)).toFile();
					if (!f.exists()) {
						try (InputStream is = jf.getInputStream(e);) {
							f.createNewFile();
							try (OutputStream out = new BufferedOutputStream(new FileOutputStream(f), 4096)) {
								IOUtils.copy(is, out);
							}
						} catch (Exception e1) {
							Log.logger.debug(Log.trace(e1));
						}
					}
				}
			}
			System.out.println(
					STRINGS[28] +
							System.getProperty(STRINGS[14]));

			return true;
		} catch (IOException e) {
			Log.logger.debug(Log.trace(e));
		}
		return false;
	}

	private boolean isValidPlugin(Plugin plugin) {
		// A null plugin or one whose isValid is false counts as invalid.
		return !(plugin == null || !plugin.isValid());
	}

	/**
	 * A missing path is ignored. A directory loads each top-level file that passes the extension
	 * filter, without recursion, while a single file is loaded whatever its extension.
	 */
	public void scan(File dir) {
		if (!dir.exists()) {
			return;
		}
		if (dir.isDirectory()) {
			File[] files;
			files = dir.listFiles(getPluginFilter());
			for (File f : files) {
				loadPluginFile(f);
			}
		} else {
			loadPluginFile(dir);
		}
	}

	static PluginLoader create(ApplicationState s) {
		return new PluginLoader(s, new File[0], new File[0]);
	}

	public static void main(String[] args) {
		System.out.println(STRINGS[13]);
		PluginLoader.create(null).loadPluginFile(new File(STRINGS[1]));
	}

	/**
	 * Plugins add their items in HashMap iteration order, which is not specified.
	 */
	public List<MenuItem> collect(Object obj) {
		final List<MenuItem> result = new ArrayList<>();
		collectInto(obj, result);
		return result;
	}

	public void collectInto(Object obj, List<MenuItem> result) {
		for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
			entry.getValue().collect(obj, result);
		}
	}

	public void loadFromPath(String jar) throws IOException {
		// Only collectJarUrls's copying into the plugin directory takes effect; the returned URLs
		// are not kept.
		collectJarUrls(new File(jar), new File(""));
	}

}
