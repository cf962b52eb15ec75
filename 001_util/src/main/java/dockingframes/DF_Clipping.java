/*
 * Builds a browser-type docking frame for the clipping module. The constructor hands the core,
 * placeholder path and configuration manager to the browser base class, then runs setupGUI.
 * setupGUI sets the title icon and text from the getters overridden here, builds the toolbar,
 * creates the tabbed browser viewer and adds the components. The toolbar is the base toolbar plus
 * a separator, an add button and a settings button, each built through ButtonFeatures at size 32,
 * and getClippingMan hands out the default clipping manager from the octree context.
 */
package dockingframes;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.util.Path;

import demolition.RvClippingManager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToolBar;

import main.MySurvey_Core;

import octree.RvOctreeContext;

import rv3D.NotNull;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.orga.RvConfigurationManager;

/**
 * Dockingframe of type BROWSER to contain only the clipping module.
 */
public class DF_Clipping extends DF_Browser {

	public DF_Clipping(@NotNull MySurvey_Core core, @NotNull Path placeHolder, @NotNull RvConfigurationManager paramManager) {
		super(core, placeHolder, paramManager);
		// setupGUI runs only after the base constructor has returned, so it can use and fill the
		// fields that the base class set up.
		setupGUI(paramManager);
	}

	protected final void setupGUI(RvConfigurationManager paramManager) {
		updateTitleIcon(); // icon
		updateTitleText(); // title text
		// createToolBar is final in this class, so the toolbar that setupGUI installs always has
		// the separator, add and settings buttons added below.
		m_toolbar = createToolBar();
		m_tabbedPane = createBrowserViewer(paramManager); // To be instantiated before addComponents()
		addComponents();

		DefaultDockActionSource actions = getDefActionOffers();//Buttons undocked
		setActionOffers(actions);
	}


	@Override
	protected java.nio.file.Path getIconPathRel() {
		return Paths.get("DAC/ICONS/clouddeviation.png");
	}

	@Override
	public String getTitleText() {
		return RvTranslation.getString("MySurvey_Core.ttc.moduleClipping.caption");
	}

	@Override
	public String getMenuText() {
		return  RvTranslation.getString("MySurvey_Core.ttc.moduleClipping");
	}

	public void updateStructures() {
	}


	/**
	 * Toolbar contains buttons for adding a new clipping and for the settings.
	 * @return Toolbar
	 */
	@Override
	protected final JToolBar createToolBar() {
		JToolBar toolbar = super.createToolBar();
		toolbar.add(new JToolBar.Separator());
		addButtonNew(toolbar);
		addButtonSettings(toolbar);
		return toolbar;
	}

	public void addButtonNew(JToolBar toolbar) {
		Action actionNew = new AbstractAction(null) {
			private static final long serialVersionUID = -5290487863856268655L;

			@Override
			public void actionPerformed (ActionEvent e) {
			}
		};
		RvTranslation trAdd = new RvTranslation("Clippings.ttc.addNew");
		List<String> listNew=ButtonFeatures.createIconStates("Clippings.ttc.new","Clippings.ttc.new2");
		// The label is RvTranslation.EMPTY and trAdd is passed with the two icon states; the icons
		// are looked up under the "Demolition/" folder at size 32.
		JButton btnNew = ButtonFeatures.createButton(RvTranslation.EMPTY, listNew, "Demolition/", null, actionNew, trAdd, 32);
		toolbar.add(btnNew);
	}

	public void addButtonSettings(JToolBar toolbar) {
		List<String> listSettings = ButtonFeatures.createIconStates("config");
		RvTranslation trToolTip = new RvTranslation("Clippings.ttc.settings");
		Action actionSettings = new AbstractAction (null) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed (ActionEvent e) {
			}
		};
		// The settings icon comes from the shared "icons/menus/" folder rather than the module
		// folder used by the add button.
		JButton btnSettings = ButtonFeatures.createButton(RvTranslation.EMPTY, listSettings, "icons/menus/",null,actionSettings, trToolTip, 32);
		toolbar.add(btnSettings, BorderLayout.EAST);
	}
	
	/**
	 * Returns the shared default manager from RvOctreeContext rather than one held by this frame,
	 * so every caller sees the same clipping manager.
	 */
	protected RvClippingManager getClippingMan() {
		return RvOctreeContext.getDefaultClippingMan();
	}
}
