/*
 * Dock view that puts the app state's group browser in a scroll pane under a filter box, and adds
 * a title-bar button that creates a numbered group under the active group. The browser is fetched
 * once when the field is initialized, and the constructor installs the action source before
 * filling it. doShow and doClose switch the browser's visibility on and off.
 */
package dockingframes;

import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupBrowser;
import app.group.RvGroupStructure;
import app.project.RvProject;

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
import rv3D.Nullable;

import util.components.RvIconHelper;
import util.components.filterbox.RvFilterBox;

public class DF_TreeGroupView extends DF_Background
{
	/**
	 * Runs right after the superclass constructor returns, so it sees the app state that
	 * constructor left; with no app state the field stays null.
	 */
	@Nullable
	private final RvGroupBrowser rvGroupBrowser = getAppState() != null ? getAppState().groupBrowser() : null;

	@Override
	@Nullable
	public RvGroupBrowser component() {return rvGroupBrowser; }

	@Override
	protected final DefaultDockActionSource getDefActionOffers()
	{
		// Places the view's actions on the dockable, left of all others.
		return new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT_OF_ALL));
	}

	public DF_TreeGroupView(@NotNull MySurvey_Core _myC, @NotNull Path path)
	{
		super(_myC, path);

		DefaultDockActionSource dda = getDefActionOffers();
		setActionOffers(dda);

		updateTitleIcon();
		setLayout(new BorderLayout());
		setupGUI();
		// The button goes into the source already given to setActionOffers, so it shows up through
		// that source.
		addAction_newGroup(dda);
	}

	private void setupGUI()
	{
		// Without an app state or browser, the view stays empty and keeps its default title.
		if (getAppState() != null && rvGroupBrowser != null)
		{
			// The filter box is both listened to by the browser and stored in it, linking
			// filtering and browser both ways.
			RvFilterBox panelSearch = new RvFilterBox(getAppState(), getAppState().getGroupBrowserFilterConditions(),
					RvGroupBrowser.defaultSelectedFilters);
			panelSearch.addListener(rvGroupBrowser);
			rvGroupBrowser.setFilterBox(panelSearch);

			JPanel panel = new JPanel(new BorderLayout());
			panel.add(panelSearch, BorderLayout.NORTH);
			JScrollPane scrollPane = new JScrollPane(rvGroupBrowser);

			rvGroupBrowser.setHorizontalScrollEnabled(true);
			panel.add(scrollPane, BorderLayout.CENTER);
			add(panel);
			setTitleText(Translation.getString("DF_TreeGroupView.ttc.2"));
		}
	}

	public void addAction_newGroup(DefaultDockActionSource dda)
	{
		SimpleButtonAction button = new SimpleButtonAction();
		button.setText(Translation.getString("DF_TreeGroupView.ttc.3"));
		button.setIcon(RvIconHelper.setImageIcon("icons/titlebars/s18/", "group_add", 18));
		button.addActionListener(e ->
		{
			// Project, DE and active group are looked up at click time, so each click uses the
			// current selection.
			RvProject project = RvSelectionManager.getActiveProject();
			RvDE de = project.getDE();
			String groupPrefix = Translation.getString("DF_TreeGroupView.ttc.0");
			int currMaxId = de.getDBGroupLastId_forUserPurpose();
			// Worked example: if the last user-purpose id is 7, the new group is named the prefix
			// followed by 8.
			String groupName = groupPrefix + (currMaxId + 1);
			RvDEItemGroup parent = RvSelectionManager.getActiveGroup(true);
			// The parent is dereferenced here, so the later null check for it never gets a null
			// parent.
			RvGroupStructure groupStructure = parent.getRelatedGroupStructure();
			groupStructure.createGroupStructureNode(groupName, 0, parent != null ? parent.id() : 0L, null);
		});
		dda.add(button);
	}

	// docking frames
	@Override
	public void doShow()
	{
		super.doShow();
		// Assumes the browser exists; with no app state at construction this would throw.
		rvGroupBrowser.setVisible(true);
	}

	@Override
	public void doClose()
	{
		super.doClose();
		// Mirrors doShow, hiding the browser while the view is closed.
		rvGroupBrowser.setVisible(false);
	}

	@Override
	protected java.nio.file.Path getIconPathRel()
	{
		return Paths.get("icons/titlebars/s18/", "groups");
	}
}
