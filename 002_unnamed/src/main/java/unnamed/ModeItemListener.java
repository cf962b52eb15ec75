package unnamed;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Drives the side panel from the tool bar's mode toggle: selecting it clicks the split pane divider's
 * first one-touch button, deselecting restores the toggle's text and tip and clicks the second one.
 */
public class ModeItemListener implements ItemListener {

	private final ToolbarPanel owner;
	private final JSplitPane splitPane;
	private final String fieldName;
	private final JToggleButton toggle;
	private final LocalizedMessage text;
	private final LocalizedMessage tip;

	public ModeItemListener(ToolbarPanel owner, JSplitPane splitPane, String fieldName, JToggleButton toggle,
			LocalizedMessage text, LocalizedMessage tip) {
		this.owner = owner;
		this.splitPane = splitPane;
		this.fieldName = fieldName;
		this.toggle = toggle;
		this.text = text;
		this.tip = tip;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			BasicSplitPaneUI ui = (BasicSplitPaneUI) splitPane.getUI();
			if (toggle.isSelected()) {
				((JButton) ui.getDivider().getComponent(0)).doClick();
			} else {
				toggle.setText(text.toString());
				toggle.setToolTipText(tip.toString());
				((JButton) ui.getDivider().getComponent(1)).doClick();
			}
		} catch (Exception ex) {
			Log.logger.error(ex.getLocalizedMessage());
		}
	}
}
