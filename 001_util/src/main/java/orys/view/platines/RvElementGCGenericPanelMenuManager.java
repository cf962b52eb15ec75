/*
 * Builds and keeps in sync the icon toolbar for an element panel. The toolbar holds view-direction
 * radio buttons, display toggles, edit actions, a technical-folder button and a label with the
 * current item's name. The constructor builds the toolbar once with createToolBar. Every button
 * action calls back into the panel passed in, and the panel holds all view and display state.
 * updateToolbar reads the panel's current item and display settings to set each control's
 * visibility, enabled state, selection, tooltip and label text. setviewFromButtons pushes a chosen
 * view into the panel, refreshes it, then calls updateToolbar so the buttons follow the new state.
 */
package orys.view.platines;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import orys.object.RvElementGCItem;

import tuples.Vectors;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvIconHelper;
import util.components.RvProgressBar;
import util.orga.Feature;

/**
 * Holds no view state of its own: every selection shown by its buttons comes from the panel, so a
 * change to the panel's item or display settings only shows on the buttons once updateToolbar
 * runs.
 */
public class RvElementGCGenericPanelMenuManager {

    /**
     * Panel whose state every button reads and changes; set once in the constructor before the
     * toolbar is built.
     */
    private RvElementGCGenericPanel m_panel;
    /**
     * Built once in the constructor and returned unchanged by getToolBar.
     */
    private JToolBar m_toolBar;
    
    /**
     * View-direction radio buttons; their selection is not kept by click order but recomputed in
     * updateToolbar from the panel's display mode, side and up mode.
     */
    private JRadioButton m_Button_frontview = null;
    private JRadioButton m_Button_backview = null;
    private JRadioButton m_Button_sideview = null;
    private JRadioButton m_Button_topview = null;
    /**
     * Display toggles; each click negates a flag held by the panel, and updateToolbar hides them
     * all when the item is not localized.
     */
    private JRadioButton m_switchShowGridButton = null;
    private JRadioButton m_switchShowTheoricButton = null;
    private JRadioButton m_switchShowImageButton = null;
    private JRadioButton m_switchShowEcartsZButton = null;
    private JRadioButton m_switchWithContrastButton = null;
    private JRadioButton m_preferAsBuiltButton = null;
    /**
     * Edit buttons; their enabled state comes first from the platine detection feature at build
     * time and later from the item's lock state in updateToolbar.
     */
    private JButton m_detectButton = null;
    private JButton m_manualButton = null;
    private JButton m_fitToPointCloudButton = null;
    private JButton m_eraseAsBuiltVersion = null;
    private JButton m_openFolderButton = null;
    /**
     * Shows "family: name" for the current item and carries the right-click copy menu.
     */
    private JLabel m_labelNomItem = null;
    private RvProgressBar m_itemProgressBar = new RvProgressBar();
    /**
     * Set only at the very end of createToolBar; updateToolbar returns at once while it is false,
     * because the button fields are still null until the build finishes.
     */
    private boolean toolbarFullyCreated = false;

    public JToolBar getToolBar() {
        return m_toolBar;
    }

    /**
     * Fetched again from the toolkit on every copy, so this field only keeps the clipboard used by
     * the last copy.
     */
    private Clipboard clipboard = null;

    // creates ContextMenu where a click with the right mouse button opens it
    private void Copy_ContextMenu(JLabel label, String Menuitemtext, final boolean formatDisplayedName) {
        // Attaches a one-item popup to the label; the item reads the label text when clicked, not
        // when the menu is made, so it copies whatever name is shown at that moment.
        JPopupMenu popupMenu = new JPopupMenu();
        addPopup(label, popupMenu);

        JMenuItem mntmCopierVersPressepapier = new JMenuItem(Menuitemtext);
        mntmCopierVersPressepapier.addActionListener((e) -> {
            String text = label.getText();
            // With formatting on, the shown text "PLATINE: P12 (x)" becomes " P12 (x)" after the
            // prefix step, " P12 " after the suffix step, and "P12" after the trim.
            if (formatDisplayedName) {
                // removing the prefix
                if (text.contains(": ")) {
                    // The +1 skips only the colon and keeps the following space; the trim below
                    // removes that space.
                    text = text.substring(text.indexOf(": ") + 1);
                }
                // removing the postfix
                if (text.contains("(")) {
                    // Cuts at the first '(' so a parenthesised suffix is dropped; a name that
                    // itself contains '(' is cut at that point as well.
                    text = text.substring(0, text.indexOf("("));
                }
            }
            // removing the whitespaces
            text = text.trim();
            StringSelection stringSelection = new StringSelection(text);
            clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // The owner is null, so no lost-ownership callback is made when another program
            // replaces the clipboard contents.
            clipboard.setContents(stringSelection, null);
        });

        popupMenu.add(mntmCopierVersPressepapier);
    }

    // constructor
    public RvElementGCGenericPanelMenuManager(RvElementGCGenericPanel panel) {
        // The panel must be stored before createToolBar runs, because the build reads it, for
        // example for the deviation toggle's initial selection.
        m_panel = panel;
        m_toolBar = createToolBar();
    }

    // toolbar creation
    private JToolBar createToolBar() {
        // Left to right, the bar holds the grouped view buttons, a separator, the grouped edit
        // buttons, then glue that pushes the folder button and the name label to the right end. It
        // is not floatable, so it stays fixed in place.
        JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);
        toolbar.setFloatable(false);
        String iconPath = "DAC/ICONS/";
        int iconSize = 26;

        JToolBar viewButtonsBar = new JToolBar();
        // An etched outer border with one pixel of padding on each side frames this group; the
        // edit group below uses the same border.
        viewButtonsBar.setBorder(BorderFactory.createCompoundBorder(new EtchedBorder(), new EmptyBorder(0, 1, 0, 1)));

        JButton button = null;
        JRadioButton radio = null;

        // Empty text on every button, so each shows only its icon and translated tooltip.
        RvTranslation tr = RvTranslation.EMPTY;
        RvTranslation tooltip;

        String iconStd;
        String iconSelected;
        String iconHovered;
        String iconSelectedHovered;
        String actionCmd;
        Action action;

        // == displayed view ========================================

        String cubeIconPath = iconPath + "cube/";
        tooltip = new RvTranslation("RvElementGCPanel.ttc.frontView");
        List<String> frontIconStates = ButtonFeatures.createIconStates(
                "front.png", "front_sel.png", "front_hov.png");
        radio = ButtonFeatures.createRadioButton(
                tr,
                frontIconStates, cubeIconPath, null, null,
                tooltip,
                iconSize);
        // Front asks for mode 1, side 1 and keeps the panel's current up mode, so leaving and
        // returning to the front view keeps that setting.
        radio.addActionListener((e) -> setviewFromButtons(1, 1, m_panel.getDisplayModeUp()));
        viewButtonsBar.add(radio);
        m_Button_frontview = radio;

        tooltip = new RvTranslation("RvElementGCPanel.ttc.backView");
        List<String> backIconStates = ButtonFeatures.createIconStates(
                "back.png", "back_sel.png", "back_hov.png");
        radio = ButtonFeatures.createRadioButton(
                tr,
                backIconStates, cubeIconPath, null, null,
                tooltip,
                iconSize);
        // Back asks for side 2. setviewFromButtons turns that into side 1 for the families it
        // lists, and updateToolbar disables this button for the same families, which is why it
        // needs an inactive icon.
        radio.addActionListener((e) -> setviewFromButtons(1, 2, m_panel.getDisplayModeUp()));
        radio.setDisabledIcon(RvIconHelper.setImageIcon(cubeIconPath, "back_inactive.png", iconSize));
        viewButtonsBar.add(radio);
        m_Button_backview = radio;

        tooltip = new RvTranslation("RvElementGCPanel.ttc.sideView");
        List<String> sideIconStates = ButtonFeatures.createIconStates(
                "right.png", "right_sel.png", "right_hov.png");
        radio = ButtonFeatures.createRadioButton(
                tr,
                sideIconStates, cubeIconPath, null, null,
                tooltip,
                iconSize);
        // Side and top both switch to mode 2 and keep the panel's current side; they differ only
        // in the up mode they pass: 2 for side, 1 for top.
        radio.addActionListener((e) -> setviewFromButtons(2, m_panel.displaySide(), 2));
        viewButtonsBar.add(radio);
        m_Button_sideview = radio;

        tooltip = new RvTranslation("RvElementGCPanel.ttc.topView");
        List<String> topIconStates = ButtonFeatures.createIconStates(
                "top.png", "top_sel.png", "top_hov.png");
        radio = ButtonFeatures.createRadioButton(
                tr,
                topIconStates, cubeIconPath, null, null,
                tooltip,
                iconSize);
        radio.addActionListener((e) -> setviewFromButtons(2, m_panel.displaySide(), 1));
        viewButtonsBar.add(radio);
        m_Button_topview = radio;

        // == displayed views elements ===============================

        iconStd = "grille.png";
        iconSelected = iconStd;
        iconHovered = iconStd;
        iconSelectedHovered = iconStd;
        actionCmd = null;
        tooltip = new RvTranslation("RvElementGCPanel.ttc.displayOrHideGrid");
        // Each toggle action negates the panel's own flag instead of reading the button's
        // selection, so the button's look and the panel flag only agree while they start equal and
        // are changed only through this button.
        action = new AbstractAction("") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The grid toggle forces a redraw after flipping its flag, where the image,
                // deviation and contrast toggles call updateMySupport(false) instead.
                m_panel.setIsGridShown_DUM(!m_panel.isGridShown());
                m_panel.forcePanelToRedraw();
            }
        };
        radio = ButtonFeatures.createRadioButton(
                tr,
                iconStd, iconSelected, iconHovered, iconSelectedHovered,
                iconPath, actionCmd, action,
                tooltip,
                iconSize);
        viewButtonsBar.add(radio);
        m_switchShowGridButton = radio;

        // The grid, theoretical and image toggles start selected; the deviation toggle instead
        // copies the panel's flag at build time.
        m_switchShowGridButton.setSelected(true);

        iconStd = "square_gray.png";
        iconSelected = "square_orange.png";
        iconHovered = iconSelected;
        iconSelectedHovered = iconSelected;
        tooltip = new RvTranslation("RvElementGCPanel.ttc.displayOrHideTheoricalRepresentation");
        action = new AbstractAction("") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // No refresh call follows here, unlike the toggles that call
                // updateMySupport(false) after changing their flag.
                m_panel.showTheoric(!m_panel.isTheoricShown());
            }
        };
        radio = ButtonFeatures.createRadioButton(
                tr,
                iconStd, iconSelected, iconHovered, iconSelectedHovered,
                iconPath, actionCmd, action,
                tooltip,
                iconSize);
        viewButtonsBar.add(radio);
        m_switchShowTheoricButton = radio;

        m_switchShowTheoricButton.setSelected(true);

        iconStd = "img.png";
        iconSelected = iconStd;
        iconHovered = iconStd;
        iconSelectedHovered = iconStd;
        tooltip = new RvTranslation("RvElementGCPanel.ttc.displayOrHideImage");
        action = new AbstractAction("") {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_panel.setIsImageShown_DUM(!m_panel.isImageShown());
                // updateMySupport(false) is called after the flag change; the deviation and
                // contrast toggles follow the same two-step pattern.
                m_panel.updateMySupport(false);
            }
        };
        radio = ButtonFeatures.createRadioButton(
                tr,
                iconStd, iconSelected, iconHovered, iconSelectedHovered,
                iconPath, actionCmd, action,
                tooltip,
                iconSize);
        viewButtonsBar.add(radio);
        m_switchShowImageButton = radio;

        m_switchShowImageButton.setSelected(true);

        iconStd = "clouddeviation.png";
        iconSelected = "clouddeviationselect.png";
        iconHovered = "clouddeviationselect.png";
        iconSelectedHovered = "clouddeviation.png";
        tooltip = new RvTranslation("RvElementGCPanel.ttc.afficherEcartsPlaneite");
        action = new AbstractAction("") {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_panel.setAreEcartsZShown_DUM(!m_panel.areEcartsZShown());
                m_panel.updateMySupport(false);
            }
        };
        radio = ButtonFeatures.createRadioButton(
                tr,
                iconStd, iconSelected, iconHovered, iconSelectedHovered,
                iconPath, actionCmd, action,
                tooltip,
                iconSize);
        viewButtonsBar.add(radio);
        m_switchShowEcartsZButton = radio;
        // This is the only toggle whose initial selection is read from the panel rather than set
        // to a fixed value.
        m_switchShowEcartsZButton.setSelected(m_panel.areEcartsZShown());

        iconStd = "contrastes.png";
        iconSelected = iconStd;
        iconHovered = iconStd;
        iconSelectedHovered = iconStd;
        tooltip = new RvTranslation("RvElementGCPanel.ttc.withOrWithoutContrast");
        action = new AbstractAction("") {
            @Override
            public void actionPerformed(ActionEvent e) {
                m_panel.setIsContrastAdjusted_DUM(!m_panel.isContrastAdjusted());
                m_panel.updateMySupport(false);
            }
        };
        radio = ButtonFeatures.createRadioButton(
                tr,
                iconStd, iconSelected, iconHovered, iconSelectedHovered,
                iconPath, actionCmd, action,
                tooltip,
                iconSize);
        viewButtonsBar.add(radio);
        m_switchWithContrastButton = radio;

        iconStd = "triedre.png";
        iconSelected = iconStd;
        iconHovered = iconStd;
        iconSelectedHovered = iconStd;
        tooltip = new RvTranslation("RvElementGCPanel.ttc.Asbuilt-theoricPlane");
        action = new AbstractAction("") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the preference flag changes here; no redraw or updateMySupport call
                // follows.
                m_panel.setPreferAsBuiltWhenRelevant(!m_panel.preferAsBuiltWhenRelevant());
            }
        };
        radio = ButtonFeatures.createRadioButton(
                tr,
                iconStd, iconSelected, iconHovered, iconSelectedHovered,
                iconPath, actionCmd, action,
                tooltip,
                iconSize);
        viewButtonsBar.add(radio);
        m_preferAsBuiltButton = radio;

        // add grouped buttons to toolbar
        toolbar.add(viewButtonsBar);

        // The separator keeps the view group and the edit group apart on the bar.
        toolbar.addSeparator();

        JToolBar editpanelButtons = new JToolBar();

        {
            editpanelButtons.setBorder(BorderFactory.createCompoundBorder(new EtchedBorder(), new EmptyBorder(0, 1, 0, 1)));

            editpanelButtons.addSeparator();

            m_panel.getItem();

            // == edit buttons ========================================

            iconStd = "refresh_blue_big.png";
            iconSelected = iconStd;
            iconHovered = iconStd;
            iconSelectedHovered = iconStd;
            tooltip = new RvTranslation("RvElementGCPanel.ttc.(re)Detect");
            action = new AbstractAction("") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    m_panel.performDetectionCurrentItem();
                }
            };
            button = ButtonFeatures.createButton(
                    tr,
                    iconStd, iconSelected, iconHovered, iconSelectedHovered,
                    iconPath, actionCmd, action,
                    tooltip,
                    iconSize);
            // The detect, manual, fit and erase buttons all start enabled only when platine
            // detection is available. updateToolbar later sets detect, manual and erase from the
            // item's lock state, and sets fit from its own rule.
            button.setEnabled(Feature.PLATINE_DETECTION.isAvailable());
            editpanelButtons.add(button);
            editpanelButtons.addSeparator();
            m_detectButton = button;
            // The disabled icon is shown whenever updateToolbar disables this button for a locked
            // item.
            m_detectButton.setDisabledIcon(RvIconHelper.setImageIcon(iconPath, "refresh_inactive", iconSize));

            iconStd = "manual.png";
            iconSelected = iconStd;
            iconHovered = iconStd;
            iconSelectedHovered = iconStd;
            tooltip = new RvTranslation("RvElementGCPanel.ttc.manualInput");
            action = new AbstractAction("") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    m_panel.initializeRealFromTheoricCurrentItem();
                }
            };
            button = ButtonFeatures.createButton(
                    tr,
                    iconStd, iconSelected, iconHovered, iconSelectedHovered,
                    iconPath, actionCmd, action,
                    tooltip,
                    iconSize);
            button.setEnabled(Feature.PLATINE_DETECTION.isAvailable());
            editpanelButtons.add(button);
            editpanelButtons.addSeparator();
            m_manualButton = button;
            m_manualButton.setDisabledIcon(RvIconHelper.setImageIcon(iconPath, "manual_inactive", iconSize));

            iconStd = "cloudfit.png";
            iconSelected = "cloudfitselect.png";
            iconHovered = "cloudfitselect.png";
            iconSelectedHovered = "cloudfit.png";
            tooltip = new RvTranslation("RvElementGCPanel.ttc.fitToPointCloud");
            action = new AbstractAction("") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Fitting acts on the panel's current item; updateToolbar enables this button
                    // only for PLATINE ANCRAGE and DOOR items that have real data.
                    m_panel.fitToPointCloudCurrentItem();
                }
            };
            button = ButtonFeatures.createButton(
                    tr,
                    iconStd, iconSelected, iconHovered, iconSelectedHovered,
                    iconPath, actionCmd, action,
                    tooltip,
                    iconSize);
            button.setEnabled(Feature.PLATINE_DETECTION.isAvailable());
            editpanelButtons.add(button);
            editpanelButtons.addSeparator();
            m_fitToPointCloudButton = button;
            m_fitToPointCloudButton.setDisabledIcon(RvIconHelper.setImageIcon(iconPath, "cloudfit", iconSize));

            iconStd = "erase.png";
            iconSelected = "eraseselect.png";
            iconHovered = "eraseselect.png";
            iconSelectedHovered = "erase.png";
            tooltip = new RvTranslation("RvElementGCPanel.ttc.eraseAsBuilt");
            action = new AbstractAction("") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Clears the current item's real data; updateToolbar disables this button when
                    // the item refuses operation 2.
                    m_panel.clearRealDataCurrentItem();
                }
            };
            button = ButtonFeatures.createButton(
                    tr,
                    iconStd, iconSelected, iconHovered, iconSelectedHovered,
                    iconPath, actionCmd, action,
                    tooltip,
                    iconSize);
            button.setEnabled(Feature.PLATINE_DETECTION.isAvailable());
            editpanelButtons.add(button);
            editpanelButtons.addSeparator();
            m_eraseAsBuiltVersion = button;
            m_eraseAsBuiltVersion.setDisabledIcon(RvIconHelper.setImageIcon(iconPath, "erase", iconSize));
        }

        // add grouped buttons to toolbar
        toolbar.add(editpanelButtons);

        // FOLDER BUTTON & CURRENT ITEM NAME

        {
            // == folder button ========================================

            iconStd = "folder.png";
            iconSelected = iconStd;
            iconHovered = iconStd;
            iconSelectedHovered = iconStd;
            tooltip = new RvTranslation("RvElementGCPanel.ttc.openTechnicalFolder");
            action = new AbstractAction("") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The folder button stays enabled; updateToolbar only hides it when the item
                    // is not localized.
                    m_panel.openTechnicalFolderCurrentItem();
                }
            };
            button = ButtonFeatures.createButton(
                    tr,
                    iconStd, iconSelected, iconHovered, iconSelectedHovered,
                    iconPath, actionCmd, action,
                    tooltip,
                    iconSize);
            // The glue takes up all free width, so the folder button and the label after it sit at
            // the right end of the bar.
            toolbar.add(Box.createHorizontalGlue());
            toolbar.add(button);
            m_openFolderButton = button;

            // == label name ==========================================

            m_labelNomItem = new JLabel("                                   .");

            // Bold black is the unlocked look; updateToolbar switches to italic gray for a locked
            // item and back again. Until then the label shows its padded placeholder text.
            m_labelNomItem.setFont(new Font("Tahoma", Font.BOLD, 14));

            // Twenty pixels on the left keep the name clear of the folder button.
            m_labelNomItem.setBorder(new EmptyBorder(5, 20, 5, 10));

            // Passing true strips the family prefix and any parenthesised suffix when copying, so
            // only the item name reaches the clipboard.
            Copy_ContextMenu(m_labelNomItem, RvTranslation.getString("RvElementGCPanel.ttc.copyName"), true);

            toolbar.add(m_labelNomItem);

        }
        // From here on updateToolbar may use every button field.
        toolbarFullyCreated = true;


        // Marks the new bar for layout before it is returned to the constructor.
        toolbar.invalidate();
        return toolbar;
    }

    /**
     * Opens the popup on whichever of press or release the platform reports as the popup trigger,
     * since platforms differ on which of the two events it is.
     */
    private static void addPopup(Component component, final JPopupMenu popup) {
        component.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showMenu(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    showMenu(e);
                }
            }

            private void showMenu(MouseEvent e) {
                // Shows the menu at the pointer position, relative to the component that was
                // clicked.
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        });
    }

    /**
     * Runs in a fixed order: show every control, stop if there is no item, set the view tooltips
     * and selection, hide item-dependent controls for an unlocalized item, apply the lock state to
     * the edit buttons and label, then decide the fit button.
     */
    public void updateToolbar() {

        // Called before the build has finished, the button fields would still be null.
        if (!toolbarFullyCreated) {
            return;
        }

        // Starts true so the first pass shows every control; it is reused further down to hold the
        // item's localization result.
        boolean bdisplayButtons = true;

        RvElementGCItem item = m_panel.getItem();

        m_Button_frontview.setVisible(bdisplayButtons);
        m_Button_backview.setVisible(bdisplayButtons);
        m_Button_sideview.setVisible(bdisplayButtons);
        m_Button_topview.setVisible(bdisplayButtons);

        m_switchShowGridButton.setVisible(bdisplayButtons);
        m_switchShowTheoricButton.setVisible(bdisplayButtons);
        m_switchShowImageButton.setVisible(bdisplayButtons);
        m_switchShowEcartsZButton.setVisible(bdisplayButtons);
        m_switchWithContrastButton.setVisible(bdisplayButtons);
        m_preferAsBuiltButton.setVisible(bdisplayButtons);
        m_detectButton.setVisible(bdisplayButtons);
        m_manualButton.setVisible(bdisplayButtons);
        m_eraseAsBuiltVersion.setVisible(bdisplayButtons);
        m_fitToPointCloudButton.setVisible(bdisplayButtons);
        m_openFolderButton.setVisible(bdisplayButtons);

        m_labelNomItem.setVisible(bdisplayButtons);

        // With no item, every control stays visible and keeps its previous selection, tooltip,
        // enabled state and label text.
        if (item == null) {
            return;
        }

        Vectors.Vector3d theoricCartesianAxisZ = item.getTheoricAxisZ();
        boolean bItemIsHorizontal = false;
        // Only an exact ±1 Y component counts: a theoretical Z axis of (0, -1, 0) marks the item
        // horizontal and switches the side and top tooltips, while (0, 0.9999, 0) does not.
        if (Math.abs(theoricCartesianAxisZ.y) == 1) {
            bItemIsHorizontal = true;
        }

        if (bItemIsHorizontal) {
            m_Button_sideview.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.sideViewU"));
            m_Button_topview.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.sideViewTextV"));
        } else {
            m_Button_sideview.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.sideViewText"));
            m_Button_topview.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.topView"));
        }

        // Mode 1 is the front/back view set by the front and back buttons; any other mode selects
        // side or top from up mode 2 or 1.
        if (m_panel.displayMode() == 1) {
            String family = item.detailedFamily();

            // This family list must stay the same as the one in setviewFromButtons, which forces
            // side 1 for these items.
            if (family.equals("PLATINE ANCRAGE") || family.equals("RAIL") || family.equals("SLEEVE") || family.equals("DOOR")
                    || family.equals("EARTHING TERMINAL")) {
                m_Button_backview.setEnabled(false);
            } else {
                m_Button_backview.setEnabled(true);
            }
            m_Button_frontview.setSelected(m_panel.displaySide() == 1);
            // Any side other than 1 counts as back, so exactly one of front and back is selected
            // in mode 1.
            m_Button_backview.setSelected(m_panel.displaySide() != 1);
            m_Button_sideview.setSelected(false);
            m_Button_topview.setSelected(false);
        } else {
            m_Button_frontview.setSelected(false);
            m_Button_backview.setSelected(false);

            m_Button_sideview.setSelected(m_panel.getDisplayModeUp() == 2);
            m_Button_topview.setSelected(m_panel.getDisplayModeUp() == 1);
        }

        // Hides the toggles and the manual, erase, fit and folder buttons for an unlocalized item;
        // the view buttons, the detect button and the label stay visible.
        bdisplayButtons = item.isLocalized();
        m_switchShowGridButton.setVisible(bdisplayButtons);
        m_switchShowTheoricButton.setVisible(bdisplayButtons);
        m_switchShowImageButton.setVisible(bdisplayButtons);
        m_switchShowEcartsZButton.setVisible(bdisplayButtons);
        m_switchWithContrastButton.setVisible(bdisplayButtons);
        m_preferAsBuiltButton.setVisible(bdisplayButtons);

        m_manualButton.setVisible(bdisplayButtons);
        m_eraseAsBuiltVersion.setVisible(bdisplayButtons);
        m_fitToPointCloudButton.setVisible(bdisplayButtons);
        m_openFolderButton.setVisible(bdisplayButtons);

        // Any family starting with "PLATINE" is shortened, so a "PLATINE ANCRAGE" item named P12
        // is labelled "PLATINE: P12".
        String typ = item.family();
        if (item.family().startsWith("PLATINE")) {
            typ = "PLATINE";
        }

        // The manual button's minimum width is 50 by default and is widened to 100 only in the
        // unlocked branch.
        m_manualButton.setMinimumSize(new Dimension(50, 40));
        // Operation code 2 decides both this lock state and the fit button below. When it is
        // refused, detect, manual and erase are disabled, and the label gets the locked suffix in
        // italic gray.
        if (!item.allowsOperation((byte) 2)) {
            m_detectButton.setEnabled(false);
            m_detectButton.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.objectLocked_impossibleDetection"));
            m_manualButton.setEnabled(false);
            m_manualButton.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.objectLocked_impossibleInput"));
            m_eraseAsBuiltVersion.setEnabled(false);

            m_labelNomItem.setText(typ + ": " + item.getName() + RvTranslation.getString("RvElementGCPanel.ttc.locked"));
            // The tooltip repeats the full label text, so a name cut short by the toolbar width
            // can still be read.
            m_labelNomItem.setToolTipText(m_labelNomItem.getText());
            m_labelNomItem.setFont(new Font("Tahoma", Font.ITALIC, 14));
            m_labelNomItem.setForeground(Color.GRAY);

        } else {

            // The tooltips are reset here because the locked branch replaced them with the reasons
            // for refusal.
            m_detectButton.setEnabled(true);
            m_detectButton.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.(re)Detect"));
            m_manualButton.setEnabled(true);
            m_manualButton.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.manualInput"));
            m_eraseAsBuiltVersion.setEnabled(true);

            m_labelNomItem.setText(typ + ": " + item.getName());
            m_labelNomItem.setToolTipText(m_labelNomItem.getText());
            m_labelNomItem.setFont(new Font("Tahoma", Font.BOLD, 14));
            m_labelNomItem.setForeground(Color.BLACK);

            m_manualButton.setMinimumSize(new Dimension(100, 40));

        }


        // the button for fitting to point cloud is only activated if this is relevant anyway
        m_fitToPointCloudButton.setMinimumSize(new Dimension(50, 40));
        // The fit rule below checks the detailed family, while the label above uses the shorter
        // family value.
        String family = item.detailedFamily();
        // The fit button is disabled first and only enabled again below when fitting applies to
        // the current item.
        m_fitToPointCloudButton.setEnabled(false);
        // Fitting needs operation 2 allowed, real data, and a detailed family of PLATINE ANCRAGE
        // or DOOR; a RAIL item with real data, for example, keeps the button disabled.
        if (item.allowsOperation((byte) 2)) {
            if (item.realDataAvailable() && (family.equals("PLATINE ANCRAGE") || family.equals("DOOR"))) {
                m_fitToPointCloudButton.setEnabled(true);
                m_fitToPointCloudButton.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.fitToPointCloud"));
                m_fitToPointCloudButton.setMinimumSize(new Dimension(100, 40));
            }
        }
    }

    // reactions when a button is clicked 
    public void setviewFromButtons(int displayMode, int displaySide, int displayModeUp) {
        // Every view button lands here. In mode 1 the side is forced to 1 for the listed families,
        // so clicking back on such an item shows the front view.
        RvElementGCItem item = m_panel.getItem();
        if (item != null) {
            if (displayMode == 1) {
                String family = item.detailedFamily();
                if (family.equals("PLATINE ANCRAGE") || family.equals("RAIL") || family.equals("SLEEVE") || family.equals("DOOR")
                        || family.equals("EARTHING TERMINAL")) {
                    displaySide = 1;
                }
            }
        }
        // Mode, side and up mode are all written before updateDisplay, so the refresh sees one
        // consistent view. updateToolbar runs last so the button selection matches what the panel
        // now holds.
        m_panel.setDisplayMode_DUM(displayMode);
        m_panel.setDisplaySide_DUM(displaySide);
        m_panel.setDisplayModeUp_DUM(displayModeUp);
        m_panel.updateDisplay();
        updateToolbar();
    }

}
