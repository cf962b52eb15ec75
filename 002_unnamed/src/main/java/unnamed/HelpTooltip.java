package unnamed;

import javax.swing.JComponent;

/** The help shown as the tool tip of a component: its text, followed by a detail when there is one. */
class HelpTooltip {
	final JComponent component;
	final String text;
	final String detail;

	HelpTooltip(JComponent component, String text, String detail) {
		this.component = component;
		this.text = text;
		this.detail = detail;
		component.setToolTipText(detail == null || detail.isEmpty() ? text : text + " " + detail);
	}
}
