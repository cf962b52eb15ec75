/*
 * Implements the close button on docking-frame title bars as an action guard. react picks the
 * dockables that receive the button, and getSource gives each of them one shared source that holds
 * only this action, placed right of all others. action then branches on the dockable's concrete
 * type. Point-of-view windows go through a two-step application-state operation whose first step
 * must confirm. Search views export their selected request before closing, and background frames
 * close directly.
 */
package dockingframes;

import app.appstate.RvAppState;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.StackDockStation;
import bibliothek.gui.dock.action.ActionGuard;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.DockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import util.RvTranslation;
import util.components.RvIconHelper;
import util.orga.RvConfigurationManager;

/**
 * Action representing the close-button on the Docking Frames.
 * Depending on the nature of the implied Dockable, a distinct behaviour takes place.
 */
public class DF_CloseAction extends SimpleButtonAction implements ActionGuard {

	/** Source of action is always the same */
	private DockActionSource source;

	/**
	 * Constructor.
	 */
	public DF_CloseAction() {
		super.setText(RvTranslation.getString("DF_PovView_CloseAction.ttc.0"));
		super.setIcon(RvIconHelper.setImageIcon(DF_Helper.ICONS_ROOT, "close", 18));

		// Built once in the constructor, so getSource returns the same source for every dockable
		// the guard reacts to.
		source = new DefaultDockActionSource(new LocationHint(LocationHint.ACTION_GUARD, LocationHint.RIGHT_OF_ALL), new DockAction[]{this});
	}

	@Override
	public void action (Dockable dockable) {
		// Calling the base action first lets SimpleButtonAction notify its own listeners before
		// the type-specific close logic runs.
		super.action (dockable);
		if (dockable instanceof DF_PovView concernedPovViewDF) 
			closePovView(concernedPovViewDF);
		else if (dockable instanceof DF_Search searchView) 
			closeSearchView(searchView);
		else if (dockable instanceof DF_Background view) 
			view.doClose(); 
	}

	private void closeSearchView(DF_Search searchView) {
		// Export the selected search request to json before closing the view.
		searchView.exportRequestsToJson(searchView.getRequestList().getSelectedValue());
		searchView.doClose();
	}

	private void closePovView(DF_PovView concernedPovViewDF) {
		RvConfigurationManager mgr = new RvConfigurationManager();
		// The pov view's panel reaches the application state inside a configuration manager, under
		// the key "COMPONENT".
		mgr.setConfigurationItem("COMPONENT", concernedPovViewDF.panel());
		// The result is cast to Boolean, and the CLOSE_POV_WINDOW step runs only when the
		// BEFORE_CLOSE_POV_WINDOW step returned true.
		boolean bConfirm = (Boolean)RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.BEFORE_CLOSE_POV_WINDOW, mgr);
		if (bConfirm)
			RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.CLOSE_POV_WINDOW, mgr);
	}

	@Override
	public DockActionSource getSource (Dockable dockable) {
		return source;
	}


	@Override
	public boolean react (Dockable dockable) {
		// Tree site views, tree group views, property views and stack stations get no close
		// button, because react returns false for them.
		return !(dockable instanceof DF_TreeSiteView) && !(dockable instanceof DF_TreeGroupView) &&
			   !(dockable instanceof DF_PropertyView) && !(dockable instanceof StackDockStation);
	}
}
