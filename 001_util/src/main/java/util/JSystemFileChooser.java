package util;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

import util.resource.Rv_Resourceloader;

public class JSystemFileChooser extends JFileChooser {

    private static final long serialVersionUID = 1L;
    private JDialog m_dialog;
    private Image m_iconImage;

    public JSystemFileChooser() {
        super();
        addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                // Resets any wait cursor left over from the action that opened the chooser.
                setCursor(Cursor.getDefaultCursor()); // Switch cursor on dialog open
            }
        });
    }

    static Rv_Resourceloader m_resourceloader = new Rv_Resourceloader();

    /**
     * Overwritten createDialog method to set icon for dialog
     */
    @Override
    protected JDialog createDialog(Component parent) throws HeadlessException {
        JDialog dialog = super.createDialog(parent);
        Image image = m_iconImage != null ? m_iconImage
                : Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getmySurveyIconPath());
        dialog.setIconImage(image);
        // Kept so setIconImage can also update the dialog that is currently shown.
        m_dialog = dialog;
        return dialog;
    }

    /**
     * Deactivates the global key processing of the application while the open dialog is shown
     */
    @Override
    public int showOpenDialog(Component parent) {
        // Only the open dialog suspends app key handling; an exception thrown by the dialog skips
        // the re-enable below.
        RvSystemDef.setProcessKeyForApplication(false);
        int rvalue = super.showOpenDialog(parent);
        RvSystemDef.setProcessKeyForApplication(true);
        return rvalue;
    }

    public void setIconImage(String iconname) {
        Image image = Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getResource(iconname));
        m_iconImage = image;
        if (m_dialog != null) {
            m_dialog.setIconImage(image);
        }
    }


}
