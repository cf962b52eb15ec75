package unnamed;

import javax.swing.JPanel;

/**
 * A panel shown in a context (a view or dialog) it can reach.
 */
public class BasePanel extends JPanel {

	private final PanelContext context;

	public BasePanel(PanelContext context) {
		this.context = context;
	}

	public PanelContext getContext() {
		return context;
	}
}
