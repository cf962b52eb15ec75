/*
 * Shows a raised-bevel banner panel holding one logo label. The no-argument constructor uses the
 * default logo; passing false loads the alternate logo path instead.
 */
package license.gui;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import net.miginfocom.swing.MigLayout;

import util.resource.Rv_Resourceloader;

public class LicensingTitlePanel extends JPanel {
    private static final String LOGO_MS_LICENCE_DIPDE_PATH = "icons/logo_mysurvey_licence_DIPDE.png";
    public static final String LOGO_MS_LICENCE_PATH = "icons/logo_mysurvey_licence.png";

    public LicensingTitlePanel() {
        this(true);
    }

    public LicensingTitlePanel(boolean useDefaultBanner) {
        initializeContentPanel(useDefaultBanner);
    }

    private void initializeContentPanel(boolean useDefaultBanner) {
        setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
        // "ins 0" removes MigLayout's insets, and the single growing column lets the logo cell
        // span the panel's width.
        setLayout(new MigLayout("ins 0", "[grow]", "[]"));

        JLabel lblLogo = new JLabel("");
        lblLogo.setHorizontalAlignment(SwingConstants.CENTER);
        if (useDefaultBanner) {
            lblLogo.setIcon(new ImageIcon(Rv_Resourceloader.getResource(LOGO_MS_LICENCE_PATH)));
        } else {
            lblLogo.setIcon(new ImageIcon(Rv_Resourceloader.getResource(LOGO_MS_LICENCE_DIPDE_PATH)));
        }

        // The cell aligns left and grows vertically, while the label's own centre alignment places
        // the icon within the label's bounds.
        add(lblLogo, "cell 0 0,alignx left,growy");
    }
}
