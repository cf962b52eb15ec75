/*
 * Checks plug-in discovery: an internal plug-in class is found by name and initialised once, while
 * a plug-in jar is refused when its licence check fails or its manifest names no Plugin-Class.
 */
package plugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.appstate.RvAppState;
import util.gen.VersionNumber;

/** Plug-ins: an internal plug-in found by its id, a plug-in jar whose licence check refuses. */
class PluginManagerTest {

	@Test
	void internalPluginIsLoadedAndInitializedById() {
		// Empty directory arrays, so only classes already on the class path can be found.
		PluginManager manager = new PluginManager(null, new File[0], new File[0]);
		int before = CountingPlugin.inits;
		// The first ask loads the class by its name and calls init once.
		assertTrue(manager.IsPluginInstalled("plugin.CountingPlugin"));
		assertEquals(before + 1, CountingPlugin.inits);
		// a second ask finds it live, no second init
		assertTrue(manager.IsPluginInstalled("plugin.CountingPlugin"));
		assertEquals(before + 1, CountingPlugin.inits);
		assertFalse(manager.IsPluginInstalled("plugin.NoSuchPlugin"));
	}

	@Test
	void pluginJarWhoseLicenceRefusesIsNotLoaded(@TempDir Path dir) throws Exception {
		File jar = dir.resolve("refused.msplugin").toFile();
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The manifest's Plugin-Class entry names the class to load from the jar.
		mf.getMainAttributes().putValue("Plugin-Class", "plugin.UnlicensedPlugin");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf);
				InputStream cls = UnlicensedPlugin.class.getResourceAsStream("UnlicensedPlugin.class")) {
			// Copies the compiled test class into the jar under its package path.
			out.putNextEntry(new JarEntry("plugin/UnlicensedPlugin.class"));
			out.write(cls.readAllBytes());
		}
		PluginManager manager = new PluginManager(null, new File[] { dir.toFile() }, new File[0]);
		// checkLicence returns false, so InitializePlugin returns null and init is never called.
		assertNull(manager.InitializePlugin(jar));
		assertEquals(0, UnlicensedPlugin.inits);

		// a jar without the Plugin-Class entry is no plug-in
		File noClass = dir.resolve("empty.msplugin").toFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(noClass), new Manifest())) {
			out.putNextEntry(new JarEntry("readme.txt"));
		}
		// Without a Plugin-Class entry there is nothing to load, so null comes back.
		assertNull(manager.InitializePlugin(noClass));
	}
}

/**
 * Counts init calls in a static field shared by all instances, so the test compares counts before
 * and after instead of expecting a fixed number.
 */
class CountingPlugin implements IPlugin {
	static int inits;
	private boolean initialized;

	@Override public boolean init(RvAppState appState, PluginManager pluginManager) { inits++; initialized = true; return true; }
	@Override public boolean Install(File jarPath) { return true; }
	@Override public VersionNumber getPluginVersion() { return null; }
	@Override public VersionNumber checkMinMySurveyVersion() { return null; }
	@Override public void setClassLoader(ClassLoader classLoader) { }
	@Override public boolean isInitialized() { return initialized; }
}

/**
 * Its own static counter hides the parent's, so refused loads are counted apart from
 * CountingPlugin's.
 */
class UnlicensedPlugin extends CountingPlugin {
	static int inits;

	@Override public boolean init(RvAppState appState, PluginManager pluginManager) { inits++; return true; }
	@Override public boolean checkLicence() { return false; }
}
