/*
 * Static factory helpers that build DockingFrames title-bar actions. Every action gets its text
 * from a translation key and its icon from ICONS_ROOT at the given size through setBtnValues. A
 * plain button then gets an ActionListener, and a check button also gets a selected icon and a
 * selectable listener. The add variants create the action, append it to the given
 * DefaultDockActionSource and return it, so callers can keep a reference for later changes.
 */
package dockingframes;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.action.actions.SimpleDockAction;
import bibliothek.gui.dock.action.actions.SimpleSelectableAction;
import bibliothek.gui.dock.event.SelectableDockActionListener;

import java.awt.event.ActionListener;

import util.RvTranslation;
import util.components.RvIconHelper;

public class DF_Helper {

    /**
     * Every icon loaded here, plain and selected, is looked up under this folder whatever size is
     * passed in.
     */
    final static String ICONS_ROOT = "icons/titlebars/s18/";
    final static String DF_TTC_TOGGLEFOREIGN = "DF.ttc.btnForeign";
    final static String DF_TTC_CREATESNAPSHOT = "DF.ttc.createSnapshot";

	/**
	 * The private constructor means the class is used only through its static members.
	 */
	private DF_Helper() {}
    
    /**
     * Creates a (checkbox-) button with the specified icons and text,
     * adds it to the given actions and returns it.
     */
    static SimpleSelectableAction.Check addCheckBtn(DefaultDockActionSource actions, String icon, String iconSelected, 
    				String	key, int size, SelectableDockActionListener action) {
    	SimpleSelectableAction.Check btn = createCheckBtn(icon, iconSelected, key, size, action);
		// Wrapped in a one-element array because DefaultDockActionSource.add takes an array of
		// actions.
		actions.add(new DockAction[]{btn});
		return btn;
	}

	static SimpleButtonAction addActionBtn(DefaultDockActionSource actions, String icon, String key, int size, ActionListener actionListener) {
    	SimpleButtonAction btn = createActionBtn(icon, key, size, actionListener);
		actions.add(new DockAction[]{btn});
		return btn;
	}

	static SimpleButtonAction createActionBtn(String icon, String key, int size, ActionListener actionListener) {
		SimpleButtonAction btn = new SimpleButtonAction();
    	setBtnValues(icon, key, size, btn);
    	btn.addActionListener(actionListener);
		return btn;
	}
	
	static SimpleSelectableAction.Check createCheckBtn(String icon, String iconSelected, String key, int size, SelectableDockActionListener listener) {
    	SimpleSelectableAction.Check check = new SimpleSelectableAction.Check();
    	setBtnValues(icon, key, size, check);
    	// Only the check variant sets a selected icon, taken from the same folder and at the same
    	// size as its normal icon.
    	check.setSelectedIcon(RvIconHelper.setImageIcon(ICONS_ROOT, iconSelected, size));
    	check.addSelectableListener(listener);
    	return check;
	}
	
	private static void setBtnValues(String icon, String key, int size, SimpleDockAction btn) {
		btn.setText(RvTranslation.getString(key));
    	btn.setIcon(RvIconHelper.setImageIcon(ICONS_ROOT, icon, size));
	}

}
