/*
 * Contract each loaded plugin implements: the manager creates it by reflection, hands it its class
 * loader, then calls init; the defaults derive the ID from the canonical class name, accept the
 * licence and add no menu items.
 */
package plugin;

import app.appstate.RvAppState;

import java.io.File;
import java.util.List;

import rv3D.Reflect;

import util.components.popup.IRvMenuItem;
import util.gen.VersionNumber;

@Reflect
public interface IPlugin {

	boolean init(RvAppState appState, PluginManager pluginManager);
	boolean Install(File jarPath);
	default String getUniqueID() {return this.getClass().getCanonicalName();}
	VersionNumber getPluginVersion();
	VersionNumber checkMinMySurveyVersion();
	default boolean checkLicence() {return true;}
	
	void setClassLoader(ClassLoader classLoader);
	
	default void appendContextualMenu(Object instance, List<IRvMenuItem> m_items) {}
	boolean isInitialized();
	
}
