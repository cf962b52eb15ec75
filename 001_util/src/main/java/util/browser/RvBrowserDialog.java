/*
 * Builds an abstract Swing dialog with a toolbar that can hold a pin toggle, leaves the main
 * viewer to subclasses, and registers itself as a key-event consumer with the current app state
 * while it is shown. The constructor fixes the build order: window setup, icon, toolbar, subclass
 * viewer, layout, then sizing. A focus flag kept by a window listener decides whether navigation
 * keys are claimed.
 */
package util.browser;

import app.appstate.RvAppState;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;

import resource.IOwner;
import resource.ImageResource;
import resource.ResourceManager;

import rv3D.NotNull;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.orga.RvConfigurationManager;

import view.gen.IEventConsumer;

/**
 * Base class for a browser dialog with a toolbar and a browser viewer.<br>
 */
@Deprecated
public abstract class RvBrowserDialog extends JDialog implements IEventConsumer {

    protected JToolBar                  m_toolbar;

    protected RvTabbedPane              m_tabbedPane;

    /**
     * Written only by the focus listener added in initDialog and read by consumeKeyEvent.
     */
    protected boolean                   m_isCurrentDialogFocused = false; // indicates if the window of the frame is focused

    /**
     * Stays null unless createToolBar ran with bSticky true, so isOnTop relies on that.
     */
    protected JRadioButton              m_btnAlwaysOnTop = null;

    public boolean isOnTop() {
        return m_btnAlwaysOnTop.isSelected();
    }

    protected RvBrowserDialog(final Window parent, RvConfigurationManager paramManager) {
        this(parent, paramManager, "PROGRAMDATA/RESOURCES/DAC/ICONS/conformity.png"); // use default icon for browser dialogs
    }

    /**
     * createBrowserViewer is abstract and runs inside this constructor, so subclass fields with
     * initialisers are not yet assigned when it executes.
     */
    protected RvBrowserDialog(final Window parent, RvConfigurationManager paramManager, @NotNull String iconPath) {
        super(parent);

        initDialog();
        setIcon(iconPath);
        createToolBar(true);
        createBrowserViewer(paramManager);
        addComponents();
        finalizeDialog();
    }

    private void setIcon(String iconPath) {
        ImageResource res = ResourceManager.DEFAULT.getImageApp(iconPath);
        BufferedImage icon = res.addOwner(IOwner.permanent()).tryToLoadNow();
        setIconImage(icon);
    }

    protected void initDialog() {
        setAlwaysOnTop(false);
        addWindowFocusListener(new WindowFocusListener() {
            @Override public void windowGainedFocus(WindowEvent e) {
                m_isCurrentDialogFocused = true;
            }

            @Override public void windowLostFocus(WindowEvent e) {
                m_isCurrentDialogFocused = false;
            }
        });
        setTitle("VOLUME MANAGER MODULE");
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    protected void createToolBar(boolean bSticky) {
        // TOOLBAR CREATION
        m_toolbar = new JToolBar(JToolBar.HORIZONTAL);
        m_toolbar.setFloatable(false);

        // A non-sticky toolbar gets no pin button.
        if (!bSticky)
            return;

        // always-on-top toggle button
        String actionCmd = null;
        Action action = new AbstractAction("") {
            @Override public void actionPerformed(ActionEvent e) {
                // The radio button's selection has already toggled when the action fires, so the
                // window simply mirrors it.
                RvBrowserDialog.this.setAlwaysOnTop(m_btnAlwaysOnTop.isSelected());
            }
        };

        List<String> m_iconsAlwaysOnTop = ButtonFeatures.createIconStates("pin_gray", "pin_green", "pin_gray", "pin_green");
        RvTranslation trToolTip    = new RvTranslation("RvRFitemFrame.ttc.stickframe");
        m_btnAlwaysOnTop = ButtonFeatures.createRadioButton(RvTranslation.EMPTY, m_iconsAlwaysOnTop, "DAC/ICONS/", actionCmd, action, trToolTip, 32);
        // Syncs the pin with the window state, which initDialog set to false.
        m_btnAlwaysOnTop.setSelected(isAlwaysOnTop());
        m_toolbar.add(m_btnAlwaysOnTop);
    }

    protected abstract void createBrowserViewer(RvConfigurationManager paramManager);

    protected void addComponents() {
        getContentPane().add("North", m_toolbar);
    }

    /**
     * The fixed 500x400 size replaces the packed size, and centering on the parent comes last so
     * it uses the final size and overrides the platform placement.
     */
    protected void finalizeDialog() {
        pack();
        setLocationByPlatform(true);
        setSize(500, 400);
        setLocationRelativeTo(getParent());
    }

    @Override
    public void setVisible(boolean visible) {
        // Showing pushes this dialog onto the app state's consumers and hiding removes it.
        if (visible)
            RvAppState.getCurrent().pushConsumer(this);
        else
            RvAppState.getCurrent().removeConsumer(this);

        super.setVisible(visible);
    }

    @Override
    public void dispose() {
        // Closing via DISPOSE_ON_CLOSE need not pass through setVisible(false), so the consumer is
        // also removed here.
        RvAppState.getCurrent().removeConsumer(this);
        super.dispose();
    }

    @Override
    public boolean consumeKeyEvent(KeyEvent e) {
        // The dialog claims keys only while its window has focus.
        if (!m_isCurrentDialogFocused) {
            return false;
        }
        switch (e.getKeyCode()) {
            case KeyEvent.VK_LEFT:
            case KeyEvent.VK_RIGHT:
            case KeyEvent.VK_UP:
            case KeyEvent.VK_DOWN:
            case KeyEvent.VK_HOME:
            case KeyEvent.VK_END:
                // Arrow, Home and End keys are claimed; every other key returns false.
                return true;
            default:
                return false;
        }
    }

}
