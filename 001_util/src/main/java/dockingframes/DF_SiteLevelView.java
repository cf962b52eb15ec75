/*
 * Dockable view that shows the main component of a site node container, wrapping HTML content in a
 * scroll pane and swapping between that pane and the ortho panel as the content changes. It
 * registers as a site structure listener with the current project on construction and with the app
 * state through IRvDF.init. Of the listener callbacks, only node selection and node modification
 * act. panel(), updateCurrentPanel, doShow and doClose read the container without a null check, so
 * setSiteNodeContainer needs to run first.
 */
package dockingframes;

import app.appstate.RvAppState;
import app.project.RvProjectManager;
import app.site.RvSiteStructureEvent;
import app.site.RvSiteStructureListener;
import app.site.RvSiteStructureNode;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.util.Path;

import java.awt.BorderLayout;
import java.awt.Component;
import java.nio.file.Paths;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

import main.MySurvey_Core;

import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.RvIconHelper;
import util.logging.Rvlog;
import util.orga.Feature;

import view.html.RvPanelSiteLevelHTML;
import view.ortho.RvPanelOrtho;
import view.sitelevel.RvSiteNodeContainer;

public class DF_SiteLevelView extends DF_Background.WithPanel implements RvSiteStructureListener, IRvDF
{
	/**
	 * Source of the displayed component and the ortho panel; stays null until setSiteNodeContainer
	 * is called.
	 */
	@Nullable
	private RvSiteNodeContainer m_siteNodeContainer = null;
	@Deprecated
	private boolean m_selfIgnoreEvent = false;

	@Nullable
	public RvSiteNodeContainer getSiteNodeContainer() {return m_siteNodeContainer;}

	/**
	 * Returns null while no container is set, which setSiteNodeContainer checks before adding
	 * anything.
	 */
	@Override
	@Nullable
	public JComponent component() {return m_siteNodeContainer == null ? null : m_siteNodeContainer.getMainComponent();}

	@NotNull
	public RvAppState appState() {return getAppState();};
	@Override
	public RvPanelOrtho panel() {return getSiteNodeContainer().panelOrtho();}

	/**
	 * Holds HTML content; setSiteNodeContainer replaces it with a new pane, and updateCurrentPanel
	 * reuses it by setting its viewport.
	 */
	@NotNull
	private JScrollPane m_scrollPaneForHTML = new JScrollPane();

	@Override
	@NotNull
	protected final DefaultDockActionSource getDefActionOffers()
	{
		// Hints that these actions come from an action guard and belong left of all others.
		return new DefaultDockActionSource(new LocationHint(LocationHint.ACTION_GUARD, LocationHint.LEFT_OF_ALL));
	}

	/**
	 * Registers the listener before building the title, icon and actions; init at the end adds the
	 * view to the app state.
	 */
	public DF_SiteLevelView(MySurvey_Core _myC, Path path)
	{
		super(_myC, path);
		RvProjectManager.getCurrent().addSiteStructureListener(this);

		setLayout(new BorderLayout());

		updateTitleIcon();

		DefaultDockActionSource dda = getDefActionOffers();
		addActions(dda);

		setActionOffers(dda);
		init(getAppState());
	}

	private void addActions(DefaultDockActionSource dda)
	{
		if (Feature.TOUCH_SCREEN.isAvailable()) return;
		addActionScreenshot(dda);
	}

	public void setSiteNodeContainer(RvSiteNodeContainer nodeContainer)
	{
		m_siteNodeContainer = nodeContainer;

		// Without a main component nothing is added and the title is left unchanged.
		if (component() == null) return;

		// An HTML panel is wrapped in a fresh scroll pane; any other component is added directly,
		// to the center of the BorderLayout.
		if (component() instanceof RvPanelSiteLevelHTML)
		{
			m_scrollPaneForHTML = new JScrollPane(component());
			add(m_scrollPaneForHTML);
		}
		else
			add(component());
		setTitleAccordingToCurrentUrl();
	}

	/**
	 * Swaps the shown child to match the container's content: for HTML the scroll pane is added,
	 * the ortho panel removed and the new component set as its viewport; otherwise the main
	 * component is added and the scroll pane removed.
	 */
	public void updateCurrentPanel()
	{
		Component cmpAdd = null, cmpRemove = null;
		JComponent cmpNext = m_siteNodeContainer.getMainComponent();

		if (m_siteNodeContainer.isHTML()) // HTML content is shown inside the scroll pane
		{
			cmpAdd = m_scrollPaneForHTML;
			cmpRemove = m_siteNodeContainer.panelOrtho();
			m_scrollPaneForHTML.setViewportView(cmpNext);
		}
		else
		{
			cmpAdd = cmpNext;
			cmpRemove = m_scrollPaneForHTML;
		}

		// If both resolve to the same component it has to stay, so nothing is removed.
		if (cmpAdd == cmpRemove)
			cmpRemove = null;

		Rvlog.logger.debug("switching to panel");
		boolean containsToAdd = false, containsToRemove = false;
		// Scans the children so a component already present is not added twice and an absent one
		// is not removed.
		for (int i = getComponentCount() - 1; i >= 0; i--) // check which of the two components are present
		{
			Component c = getComponent(i);
			if (c == cmpRemove)
				containsToRemove = true;
			else if (c == cmpAdd)
				containsToAdd = true;
		}

		if (cmpAdd != null && !containsToAdd) add(cmpAdd);
		if (cmpRemove != null && containsToRemove) remove(cmpRemove);

	}

	public void setTitleAccordingToCurrentUrl()
	{
		// The title follows the container's current text, or is empty when no container is set.
		if (m_siteNodeContainer != null)
			setTitleText(m_siteNodeContainer.getCurrentText());
		else
			setTitleText("");
	}

	// Screenshot ==================================================================================
	private void addActionScreenshot(DefaultDockActionSource dda)
	{
		// Title-bar button that calls screenShot when pressed, with a translated label and the
		// export icon at size 18.
		SimpleButtonAction btnScreenshot = new SimpleButtonAction();
		btnScreenshot.setText(Translation.getString("DF_SiteLevelView.ttc.Screenshot"));
		btnScreenshot.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "export", 18));
		btnScreenshot.addActionListener(this::screenShot);
		dda.add(btnScreenshot);
	}

	// docking frames
	@Override
	public void doClose()
	{
		// After the dock's own close handling, the container and its ortho panel, if any, are
		// marked hidden; doShow mirrors this with shown.
		super.doClose();
		m_siteNodeContainer.setShown(false);
		if (panel() != null)
			panel().setShown(false);
	}

	@Override
	public void doShow()
	{
		super.doShow();
		m_siteNodeContainer.setShown(true);
		if (panel() != null)
			panel().setShown(true);
	}

	// RvSiteStructureListener implementation ======================================================
	@Override
	public void DEItemAdded(RvSiteStructureEvent e)
	{}

	/**
	 * Like DEItemAdded, this and the other empty callbacks here ignore their events.
	 */
	@Override
	public void DEItemRemoved(RvSiteStructureEvent e)
	{}

	@Override
	public void DEItemModified(RvSiteStructureEvent e)
	{}

	@Override
	public void DEItemGroupModified(RvSiteStructureEvent e)
	{}

	@Override
	public void DEItemSourceLocatorModified(RvSiteStructureEvent e)
	{}

	@Override
	public void siteStructureNodeSelectionModified(RvSiteStructureEvent e)
	{
		// Only site structure nodes count; a hidden view is shown, a visible one is brought to the
		// front of its dock parent.
		if (!(e.node() instanceof RvSiteStructureNode)) return;

		if (!isDockableShowing())
			doShow();
		else
			getDockParent().setFrontDockable(this);
	}

	@Override
	public void siteStructureNodeModified(RvSiteStructureEvent e)
	{
		// Ignored until a container with an ortho panel exists; the modified node is then applied
		// to that panel.
		if (m_siteNodeContainer == null || panel() == null) return;
		panel().applySiteLevel((RvSiteStructureNode) e.node());
	}

	@Override
	public void siteStructurePovModified(RvSiteStructureEvent e)
	{}

	@Override
	public void siteStructureNodeUserNameModified(RvSiteStructureEvent e)
	{}

	@Override
	public void siteStructureNodePovAdded(RvSiteStructureEvent e)
	{}

	@Override
	public void siteStructureNodePovRemoved(RvSiteStructureEvent e)
	{}

	@Override
	public void siteStructureNodeDisplayParametersModified(RvSiteStructureEvent e)
	{}

	@Override
	public void metadataSetModified(RvSiteStructureEvent e)
	{}

	@Override
	public void structureModified(RvSiteStructureEvent e)
	{}

	@Override
	public void siteStructureNodeAdded(RvSiteStructureEvent e)
	{}

	@Override
	public void siteStructureNodeRemoved(RvSiteStructureEvent e)
	{}

	@Override
	public void pointCloudOctreeSelectionModified(RvSiteStructureEvent e)
	{}

	@Override
	public void octreeContextSelectionModified(RvSiteStructureEvent e)
	{}

	@Override
	public void transientDataManagerSelectionModified(RvSiteStructureEvent e)
	{}

	@Override
	public void transientDataSelectionModified(RvSiteStructureEvent e)
	{}

	//=====
	//docking frames
	@Override
	protected java.nio.file.Path getIconPathRel()
	{
		return Paths.get("icons/menus/", "map");
	}
}
