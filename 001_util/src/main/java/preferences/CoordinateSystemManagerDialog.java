package preferences;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;

import components.panelStatus.PanelCoordinates;

import event.RvContextMenuEvent;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

import object.misc.RvTrihedronItem;

import properties.IRvPropertyProvider;
import properties.MySurveyPropertyComponent;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCoordinateSystem;

import view.gen.IEventConsumer;
import view.pov.IRvMenuProvider;

/**
 * A dialog to select the coordinatesystem.
 */
public class CoordinateSystemManagerDialog extends JDialog implements IEventConsumer.KeyboardOnly {
	private static final long serialVersionUID = 1L;
	private JList<IRvCoordinateSystem> m_list;
	private JComponent m_panelPM;
	private IRvPropertyProvider m_csSelected;

	/**
	 * Create the dialog.
	 * 
	 * @param owner
	 * @param sTitle
	 * @param bModal
	 */
	public CoordinateSystemManagerDialog(Frame owner, String sTitle, boolean bModal) {
		super(owner, sTitle, bModal);
		// Column 0 holds the list, column 1 the property panel that refreshPanelPM swaps in.
		getContentPane().setLayout(new MigLayout("", "[150px:200px:250px,grow][grow]", "[100px:500px:900px,grow,shrink 200,top]"));

		m_list = new JList<>();
		JScrollPane pnList = new JScrollPane(m_list);
		getContentPane().add(pnList, "cell 0 0,grow");
		m_list.setCellRenderer(new PanelCoordinates.CoordSysListRender());
		// Every selection change, including the one made by initList, rebuilds the property panel.
		m_list.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				refreshPanels();
			}
		});
		m_list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				// A double click makes the clicked system the active one.
				if (evt.getClickCount() == 2) {
					refreshList();
					refreshPanels();
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// some platforms report the popup trigger on press rather than release
				mouseReleased(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Popup trigger is checked on release (and on press); the row under the cursor is
				// selected first so the menu acts on it.
				if (!e.isPopupTrigger())
					return;
				e.consume();
				int index = m_list.locationToIndex(e.getPoint());
				m_list.setSelectedIndex(index);
				showListPopup(e);
			}
		});
		setPreferredSize(new Dimension(600, 600));

		// Filled after the listeners are attached so the initial selection also builds the
		// property panel.
		initList();
		setLocationRelativeTo(owner);
	}

	/**
	 * Set the contextual menu of the list.
	 * @param e the mouse event that triggered the popup
	 * 
	 * @return always true
	 */
	protected final boolean showListPopup(MouseEvent e) {
		// get selected CS
		IRvCoordinateSystem csSelected = m_list.getSelectedValue();

		RvTranslation tr = new RvTranslation("ContextualMenuManager.coordsys.duplicate");
		RvMenuItem miDuplicate = new RvMenuItem(tr, false, "icons/dialogues/copy.png", () -> duplicateCS(csSelected));

		tr = new RvTranslation("ContextualMenuManager.coordsys.setActive");
		RvMenuItem miSetActive = new RvMenuItem(tr, true, "icons/contextmenu/check.png", () -> setActive(csSelected));

		// create menu
		List<IRvMenuItem> listMenu = new ArrayList<>();
		listMenu.add(miDuplicate);
		listMenu.add(miSetActive);

		// Only trihedron items are offered for deletion; plain coordinate systems are not.
		if (csSelected instanceof RvTrihedronItem item) {
			tr = new RvTranslation("ContextualMenuManager.coordsys.delete");
			RvMenuItem miDelete = new RvMenuItem(tr, false, "icons/contextmenu/pouby.png", () -> RvAppState.getCurrent().askToDeleteItem(item));
			listMenu.add(miDelete);
		}

		RvContextMenuEvent menuEvent = new RvContextMenuEvent(m_list, IRvMenuProvider.fromList(listMenu), e.getPoint(), false);
		menuEvent.showPopupMenu();
		return true;
	}

	/**
	 * Duplicates the csSelected coordinate system.
	 * 
	 * @param csSelected
	 */
	protected void duplicateCS(IRvCoordinateSystem csSelected) {
		RvDEItemGroup activeGroup = RvSelectionManager.getActiveGroup();
		RvGroupStructureNode activeGroupNode = activeGroup.getGroupStructureNode();
		// A trihedron is copied under its own name; a plain coordinate system becomes a new
		// trihedron; both go into the active group.
		if (csSelected instanceof RvTrihedronItem trihedron)
			RvDE.copyItem(trihedron, activeGroupNode, trihedron.name());
		else if (csSelected instanceof RvCoordinateSystem)
			RvTrihedronItem.createFromCS((RvCoordinateSystem) csSelected, activeGroupNode);
		synchronizeCoordSystemList();
	}

	/**
	 * Shows the dialog while it is registered as an event consumer.
	 */
	public void doModal() {
		// The consumer is removed only after setVisible returns, which for a modal dialog is after
		// it closes.
		RvAppState.getCurrent().pushConsumer(this);
		setVisible(true);
		RvAppState.getCurrent().removeConsumer(this);
	}

	/**
	 * Fill the list of coordinate system.
	 */
	void initList() {
		// getting the selected value
		IRvCoordinateSystem csPreSelected = null;
		// The previous selection is read before the model is replaced, since setModel clears it.
		if (!m_list.isSelectionEmpty())
			csPreSelected = m_list.getSelectedValue();

		// getting the current coordinate system
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
		IRvCoordinateSystem currentCoordSys = selectionManager.getCopyCurrentCoordinateSystem();

		IRvCoordinateSystem[] listData = RvSelectionManager.getAllCoordinateSystems(true);
		DefaultListModel<IRvCoordinateSystem> model = new DefaultListModel<>();
		for (IRvCoordinateSystem cs : listData)
			model.addElement(cs);
		m_list.setModel(model);

		if (csPreSelected == null) {
			// we force the new current coordinate system to be selected
			for (int i = 0; i < m_list.getModel().getSize(); i++) {
				IRvCoordinateSystem coordSys = m_list.getModel().getElementAt(i);
				// With nothing selected before, the current coordinate system is selected instead;
				// if it is not in the list, nothing is selected.
				if (!currentCoordSys.equals(coordSys))
					continue;
				m_list.setSelectedIndex(i);
				break;
			}
		} else
			// We select the first selected value
			m_list.setSelectedValue(csPreSelected, false);
	}

	/**
	 * Refresh the coordinate system panel.
	 */
	private void refreshPanelPM() {
		// getting the coordinate system
		IRvPropertyProvider csSelected = m_list.getSelectedValue();
		// Skipped when the selection is unchanged, compared by reference, or empty, so the panel
		// is not rebuilt needlessly and stays on the last system when the list is cleared.
		if ((m_csSelected == csSelected) || (csSelected == null))
			return;

		// adding the new panel
		Container contentPane = getContentPane();

		// if there's already a panel, we remove it
		if (m_panelPM != null)
			contentPane.remove(m_panelPM);

		// we save the selection coordinate system
		m_csSelected = csSelected;

		// we create the sub panel
		m_panelPM = MySurveyPropertyComponent.createAndUpdatePropertyPanel(m_csSelected);
		contentPane.add(m_panelPM, "cell 1 0 1 1,grow");
		// pack resizes the dialog to the new panel before it is laid out and repainted.
		pack();
		contentPane.validate();
		contentPane.repaint();
	}

	/**
	 * Sets the currently selected cs as the active one.
	 */
	private void refreshList() {
		IRvCoordinateSystem csSelected = m_list.getSelectedValue();
		setActive(csSelected);
	}

	/**
	 * Sets the csActive.
	 * @param csActive 
	 */
	private void setActive(IRvCoordinateSystem csActive) {
		RvSelectionManager.getCurrent().setCurrentCoordinateSystem(csActive);
		// Redraws the rows so the renderer can show the new active system.
		m_list.updateUI();
	}

	/**
	 * Refresh the TopLevel panel.
	 */
	private void refreshPanels() {
		refreshPanelPM();
	}

	/*
	 * (non-Javadoc)
	 * @see view.gen.IEventConsumer#consumeKeyEvent(java.awt.event.KeyEvent)
	 */
	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		// Returning false leaves every key event to other consumers.
		return false;
	}

	/**
	 * Refills the list and refreshes the panels.
	 */
	public void synchronizeCoordSystemList() {
		initList();
		refreshPanels();
	}
}
