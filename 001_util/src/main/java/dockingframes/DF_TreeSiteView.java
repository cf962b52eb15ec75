/*
 * Dockable view that shows the app state's site browser in a scroll pane, with a filter box above
 * it except on touch screens. The filter box notifies the site browser and is stored in it, so
 * typed filters reach the tree. A home button, also left out on touch screens, sends the browser's
 * node container to the operational root of the active site structure.
 */
package dockingframes;

import app.appstate.RvSelectionManager;
import app.site.RvSiteBrowser;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.util.Path;

import java.awt.BorderLayout;
import java.nio.file.Paths;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import main.MySurvey_Core;

import preferences.Translation;

import rv3D.NotNull;

import util.components.RvIconHelper;
import util.components.filterbox.RvFilterBox;
import util.orga.Feature;

import view.sitelevel.RvSiteNodeContainer;

public class DF_TreeSiteView extends DF_Background
{
	/**
	 * Returns the browser held by the app state; this view creates no browser of its own.
	 */
	@Override
	@NotNull
	public RvSiteBrowser component() {return getAppState().siteBrowser();}

	@NotNull
	public RvSiteBrowser getSiteBrowser()
	{
		return component();
	}

	@Override
	protected final DefaultDockActionSource getDefActionOffers()
	{
		// Hints that these actions come from the dockable itself and belong left of all others.
		return new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT_OF_ALL));
	}

	public DF_TreeSiteView(@NotNull MySurvey_Core _myC, Path path)
	{
		super(_myC, path);
		setLayout(new BorderLayout());
		updateTitleIcon();
		// The GUI, including the title text, is built before the action source is set.
		setupGUI();
		DefaultDockActionSource dda = getDefActionOffers();
		if (!Feature.TOUCH_SCREEN.isAvailable())
			addActionHome(dda);
		setActionOffers(dda);
	}

	private void setupGUI()
	{
		JPanel panel = new JPanel(new BorderLayout());

		// The filter box reports to the site browser, and the browser keeps a reference to it.
		if (!Feature.TOUCH_SCREEN.isAvailable())
		{
			RvFilterBox panelSearch = new RvFilterBox(getAppState(), getAppState().getSiteBrowserFilterConditions());
			panelSearch.addListener(getAppState().siteBrowser());
			getSiteBrowser().setFilterBox(panelSearch);
			panel.add(panelSearch, BorderLayout.NORTH);
		}
		JScrollPane siteBrowserScrollPane = new JScrollPane(getSiteBrowser());
		getSiteBrowser().setHorizontalScrollEnabled(true);
		panel.add(siteBrowserScrollPane, BorderLayout.CENTER);
		add(panel);
		setTitleText(Translation.getString("DF_TreeSiteView.ttc.2"));
	}

	// Home button ===========================================================
	private void addActionHome(DefaultDockActionSource dda)
	{
		SimpleButtonAction btnHome = new SimpleButtonAction();
		btnHome.setText(Translation.getString("DF_TreeSiteView.ttc.3"));
		btnHome.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "home", 14));
		// Does nothing when the site browser has no node container.
		btnHome.addActionListener(e ->
		{
			RvSiteBrowser siteBrowser = component();
			RvSiteNodeContainer nodeContainer = siteBrowser.siteNodeContainer();
			if (nodeContainer != null)
			{
				RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
				RvSiteStructureNode chosenNode = null;
				chosenNode = siteStructure.operationalRoot();
				nodeContainer.goToSiteLevel(chosenNode, null, null, true);
			}
		});

		dda.add(btnHome);
	}

	// docking frames
	@Override
	protected java.nio.file.Path getIconPathRel()
	{
		// The title icon is the home image from the title bar icons.
		return Paths.get("icons/titlebars/s18/", "home");
	}
}
