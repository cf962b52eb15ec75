/*
 * Builds and refreshes a horizontal, non-floatable toolbar for a FerraillageElementPanel. It holds
 * four radio toggles that flip the panel's display flags and three buttons that run detection,
 * manual input or erasing on the current item. It also holds a label with the selected item's type
 * and name, which has a right-click copy menu, and a slider that picks a layer index. The
 * constructor builds every widget once. After that, updateToolbar reads the selection from
 * FerraillageModule and sets visibility, enablement, label text and slider position, but only
 * after the build has finished.
 */
package gallerix.epr2;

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

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import rv3D.NotNull;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvIconHelper;

public class FerraillagePanelMenuManager {
	private final FerraillageElementPanel m_panel;
	private JToolBar m_toolBar;

	public JToolBar getToolBar() {
		return m_toolBar;
	}

	/**
	 * Stays null until the copy menu item is first used; each copy then fetches the system
	 * clipboard into it again.
	 */
	private Clipboard clipboard = null;

	public FerraillagePanelMenuManager(@NotNull FerraillageElementPanel panel) {
		m_panel = panel;
		// Instance field initializers, including the "= null" widget fields declared further down,
		// run before this body, so the widgets that createToolBar assigns are not reset
		// afterwards.
		m_toolBar = createToolBar();
	}

	private JToolBar createToolBar() {
		JToolBar toolbar = new JToolBar(SwingConstants.HORIZONTAL);
		toolbar.setFloatable(false);
		// Every factory call below uses this icon folder prefix and a size of 26.
		String iconPath = "DAC/ICONS/";
		int iconSize = 26;

		JToolBar viewButtonsBar = new JToolBar();
		viewButtonsBar.setBorder(BorderFactory.createCompoundBorder(new EtchedBorder(), new EmptyBorder(0, 1, 0, 1)));
		// This empty translation is the first argument of every button factory call; each button's
		// meaning is carried by its icon and tooltip key.
		RvTranslation tr = RvTranslation.EMPTY;

		String iconStd = "grille.png";
		String iconSelected = iconStd;
		String iconHovered = iconStd;
		String iconSelectedHovered = iconStd;
		String actionCmd = null;
		RvTranslation tooltip = new RvTranslation("RvElementGCPanel.ttc.displayOrHideGrid");
		// Toggles from the panel's own flag rather than from the radio's selected state, then
		// forces a redraw; the other three toggles do not request a redraw here.
		Action action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_panel.setIsGridShown_DUM(!m_panel.isGridShown());
				m_panel.forcePanelToRedraw();
			}
		};
		JRadioButton radio = ButtonFeatures.createRadioButton(tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath,
				actionCmd, action, tooltip, iconSize);
		viewButtonsBar.add(radio);
		m_switchShowGridButton = radio;
		// setSelected on a toggle button fires no ActionEvent, so this only sets the initial look
		// and leaves the panel flag untouched.
		m_switchShowGridButton.setSelected(true);

		// The layer toggles share one scheme: gray when off, orange when selected or hovered.
		iconStd = "square_gray.png";
		iconSelected = "square_orange.png";
		iconHovered = iconSelected;
		iconSelectedHovered = iconSelected;
		tooltip = new RvTranslation("RvElementGCPanel.ttc.displayOrHideTheoricalRepresentation");
		action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_panel.showTheoric(!m_panel.isTheoricShown());
			}
		};
		radio = ButtonFeatures.createRadioButton(tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd,
				action, tooltip, iconSize);
		viewButtonsBar.add(radio);
		m_switchShowTheoricButton = radio;
		m_switchShowTheoricButton.setSelected(true);

		iconStd = "square_gray.png";
		iconSelected = "square_orange.png";
		iconHovered = iconSelected;
		iconSelectedHovered = iconSelected;
		tooltip = new RvTranslation("FerraillageModule.ttc.displayOrHideAsBuiltDetection");
		action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_panel.showAsBuiltDetection(!m_panel.isAsBuiltDetectionShown());
			}
		};
		radio = ButtonFeatures.createRadioButton(tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action,
				tooltip, iconSize);
		viewButtonsBar.add(radio);
		m_switchShowAsBuiltButton = radio;
		m_switchShowAsBuiltButton.setSelected(true);

		iconStd = "square_gray.png";
		iconSelected = "square_orange.png";
		iconHovered = iconSelected;
		iconSelectedHovered = iconSelected;
		tooltip = new RvTranslation("FerraillageModule.ttc.displayOrHideAsBuiltLocalMatch");
		action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_panel.showAsBuiltLocalMatch(!m_panel.isAsBuiltLocalMatchShown());
			}
		};
		radio = ButtonFeatures.createRadioButton(tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action,
				tooltip, iconSize);
		viewButtonsBar.add(radio);
		m_switchShowAsBuiltLocalMatchButton = radio;
		m_switchShowAsBuiltLocalMatchButton.setSelected(true);

		toolbar.add(viewButtonsBar);
		toolbar.addSeparator();

		// The second group holds the edit buttons, each followed by a separator.
		JToolBar editpanelButtons = new JToolBar();

		editpanelButtons.setBorder(BorderFactory.createCompoundBorder(new EtchedBorder(), new EmptyBorder(0, 1, 0, 1)));
		editpanelButtons.addSeparator();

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
		JButton button = ButtonFeatures.createButton(tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action,
				tooltip, iconSize);
		button.setEnabled(true);
		editpanelButtons.add(button);
		editpanelButtons.addSeparator();

		m_detectButton = button;
		// A distinct disabled icon makes the disabled state visible when updateToolbar or other
		// code disables detection.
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
		button = ButtonFeatures.createButton(tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action,
				tooltip, iconSize);

		button.setEnabled(true);
		editpanelButtons.add(button);
		editpanelButtons.addSeparator();

		m_manualButton = button;
		m_manualButton.setDisabledIcon(RvIconHelper.setImageIcon(iconPath, "manual_inactive", iconSize));

		iconStd = "erase.png";
		iconSelected = "eraseselect.png";
		iconHovered = "eraseselect.png";
		iconSelectedHovered = "erase.png";
		tooltip = new RvTranslation("RvElementGCPanel.ttc.eraseAsBuilt");
		action = new AbstractAction("") {
			@Override
			public void actionPerformed(ActionEvent e) {
				m_panel.clearRealDataCurrentItem();
			}
		};
		button = ButtonFeatures.createButton(tr, iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action,
				tooltip, iconSize);
		button.setEnabled(true);
		editpanelButtons.add(button);
		editpanelButtons.addSeparator();

		m_eraseAsBuiltVersion = button;
		// Unlike the other two buttons, the disabled icon here is the normal erase icon, so
		// disabling it does not change its look.
		m_eraseAsBuiltVersion.setDisabledIcon(RvIconHelper.setImageIcon(iconPath, "erase", iconSize));

		toolbar.add(editpanelButtons);

		// The run of spaces gives the label a non-trivial preferred width before any item name is
		// set.
		m_labelNomItem = new JLabel("                                   .");
		m_labelNomItem.setFont(new Font("Tahoma", Font.BOLD, 14));
		m_labelNomItem.setBorder(new EmptyBorder(5, 20, 5, 10));
		// Formatting is enabled, so the copy item strips the "type: " prefix and any bracketed
		// suffix from the label text.
		Copy_ContextMenu(m_labelNomItem, RvTranslation.getString("RvElementGCPanel.ttc.copyName"), true);
		toolbar.add(m_labelNomItem);

		// Thirty positions, 0 to 29, starting at 0.
		m_sliceSlider = new JSlider(0, 29, 0);
		// Fires for user drags and also for the setValue call in updateToolbar, which results in a
		// selectCouche call on the selected nappe.
		m_sliceSlider.addChangeListener(e -> {
			// sélectionne la couche correspondante dans la nappe sélectionnée
			int sliceIndex = m_sliceSlider.getValue();
			FerraillageNappe selectedNappe = FerraillageModule.getSelectedElemNappeWhenRelevant();
			// With no relevant nappe selected, moving the slider has no effect.
			if (selectedNappe != null) {
				selectedNappe.selectCouche(sliceIndex, true);
			}
		});
		toolbar.add(m_sliceSlider);

		// Set last so that updateToolbar, if called during construction, returns before reading
		// fields that are still null.
		toolbarFullyCreated = true;
		toolbar.invalidate();
		return toolbar;
	}

	/**
	 * Attaches a popup to the label whose single item copies the label text to the system
	 * clipboard, optionally reduced to the item name.
	 */
	private void Copy_ContextMenu(JLabel label, String Menuitemtext, boolean formatDisplayedName) {
		// Create Popup Menu and copy the content of the JLabel to Clipboard
		JPopupMenu popupMenu = new JPopupMenu();
		addPopup(label, popupMenu);

		// Create Menu Item
		JMenuItem mntmCopierVersPressepapier = new JMenuItem(Menuitemtext);

		// add action listener
		mntmCopierVersPressepapier.addActionListener((event) -> {
			// Worked example: "Mur: M12 (3)" contains ": ", so substring from the colon plus one
			// gives " M12 (3)". The "(" cut then gives " M12 ", and trim gives "M12". Text with
			// neither marker is only trimmed.
			String str = label.getText();
			if (formatDisplayedName) {
				if (str.contains(": ")) {
					str = str.substring(str.indexOf(": ") + 1);
				}
				if (str.contains("(")) {
					str = str.substring(0, str.indexOf("("));
				}

			}
			str = str.trim();
			StringSelection stringSelection = new StringSelection(str);
			clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// A null owner means no lostOwnership notification is requested.
			clipboard.setContents(stringSelection, null);
		});

		// add ToMenu
		popupMenu.add(mntmCopierVersPressepapier);
	}

	// Listener defined to make PopUp menu appear
	private static void addPopup(Component component, final JPopupMenu popup) {
		// Both press and release are checked because platforms differ on which mouse event is the
		// popup trigger.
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
				// Places the menu at the click point in the clicked component's coordinates.
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}

	/**
	 * These widget fields are assigned only in createToolBar; updateToolbar relies on them being
	 * non-null once toolbarFullyCreated is true.
	 */
	private JRadioButton m_switchShowGridButton = null;
	private JRadioButton m_switchShowTheoricButton = null;
	private JRadioButton m_switchShowAsBuiltButton = null;
	private JRadioButton m_switchShowAsBuiltLocalMatchButton = null;

	private JButton m_detectButton = null;
	private JButton m_manualButton = null;
	private JButton m_eraseAsBuiltVersion = null;

	private JLabel m_labelNomItem = null;

	private boolean toolbarFullyCreated = false;
	public void updateToolbar() {
		if (!toolbarFullyCreated) {
			return;
		}
		// Always true, so every setVisible call below shows its widget.
		boolean bdisplayButtons = true;
		FerraillageStructureNode selectedNode = FerraillageModule.getSelectedNode();
		// item is null when nothing is selected or when the selected node carries no element, as
		// with the root.
		FerraillageElement item = selectedNode != null ? selectedNode.getFerraillageElement() : null;
		FerraillageNappe selectedNappe = FerraillageModule.getSelectedElemNappeWhenRelevant();
		FerraillageCouche selectedCouche = selectedNappe != null ? selectedNappe.getSelectedCouche() : null;
		{
			m_switchShowGridButton.setVisible(bdisplayButtons);
			m_switchShowTheoricButton.setVisible(bdisplayButtons);
			m_switchShowAsBuiltButton.setVisible(bdisplayButtons);
			m_switchShowAsBuiltLocalMatchButton.setVisible(bdisplayButtons);

			m_detectButton.setVisible(bdisplayButtons);
			m_manualButton.setVisible(bdisplayButtons);
			m_eraseAsBuiltVersion.setVisible(bdisplayButtons);

			m_labelNomItem.setVisible(bdisplayButtons);
		}

		// With no item, the label text, tooltips, enabled states and slider keep their previous
		// values.
		if (item == null) {
			return;
		}

		// from here : an item (and possibly a nappe)

		{
			m_switchShowGridButton.setVisible(bdisplayButtons);
			m_switchShowTheoricButton.setVisible(bdisplayButtons);
			m_switchShowAsBuiltButton.setVisible(bdisplayButtons);
			m_switchShowAsBuiltLocalMatchButton.setVisible(bdisplayButtons);

			m_manualButton.setVisible(bdisplayButtons);
			m_eraseAsBuiltVersion.setVisible(bdisplayButtons);
		}

		// The minimum size is set to 50 by 40 here and overwritten with 100 by 40 below, so each
		// call ends at 100 by 40.
		m_manualButton.setMinimumSize(new Dimension(50, 40));
		{
			m_detectButton.setEnabled(true);
			m_detectButton.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.(re)Detect"));
			m_manualButton.setEnabled(true);
			m_manualButton.setToolTipText(RvTranslation.getString("RvElementGCPanel.ttc.manualInput"));
			m_eraseAsBuiltVersion.setEnabled(true);

			// Produces the "type: name" form that the label's copy menu parses back into the name.
			m_labelNomItem.setText(item.type() + ": " + item.name());
			m_labelNomItem.setToolTipText(m_labelNomItem.getText());
			m_labelNomItem.setFont(new Font("Tahoma", Font.BOLD, 14));
			m_labelNomItem.setForeground(Color.BLACK);

		}

		// After this, the slider is moved to the selected layer's index, or to 0 when no layer is
		// selected.
		m_manualButton.setMinimumSize(new Dimension(100, 40));

		// sliders
		m_sliceSlider.setValue(selectedCouche != null ? selectedCouche.getIndex() : 0);
	}

	/**
	 * Its model clamps values outside 0 to 29, so a layer index of 35 shows as 29. Any actual
	 * value change fires the listener, which selects that layer again in the selected nappe.
	 */
	private JSlider m_sliceSlider = null;
}
