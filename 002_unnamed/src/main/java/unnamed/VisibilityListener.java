/*
 * Records whether a component is shown or hidden. Showing runs the two callbacks in order; hiding
 * deselects both radio items and clears the holder's selection.
 */
package unnamed;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JRadioButtonMenuItem;

class VisibilityListener extends ComponentAdapter {
	
	final SettingsDialog3 owner;
	private final Runnable onShown;
	private final Runnable onShownExtra;
	private final JRadioButtonMenuItem radioOne;
	private final JRadioButtonMenuItem radioTwo;
	private final StateHolder holder;
	/** Whether the component was last shown (true) or hidden (false); null before either. */
	Boolean visible = null;
	
	VisibilityListener(SettingsDialog3 owner, Runnable onShown, Runnable onShownExtra, JRadioButtonMenuItem radioOne, JRadioButtonMenuItem radioTwo, StateHolder holder) {
		this.owner = owner;
		this.onShown = onShown;
		this.onShownExtra = onShownExtra;
		this.radioOne = radioOne;
		this.radioTwo = radioTwo;
		this.holder = holder;
	}

	@Override
	public void componentShown(ComponentEvent e) {
		super.componentShown(e);
		// Set before the callbacks run, so they already see visible as true.
		visible = Boolean.TRUE;
		onShown.run();
		onShownExtra.run();
	}
	
	@Override
	public void componentHidden(ComponentEvent e) {
		visible = Boolean.FALSE;
		// Reset on hide so the next show starts with no radio item chosen and a null selection.
		radioOne.setSelected(false);
		radioTwo.setSelected(false);
		holder.selection = null;
		super.componentHidden(e);
	}

}
