package unnamed;

import license.gui.LicensingTitlePanel;

/**
 * Banner shown at the top of the licence dialogs.
 */
public class HeaderPanel extends LicensingTitlePanel {

	private static final long serialVersionUID = 1L;
}
