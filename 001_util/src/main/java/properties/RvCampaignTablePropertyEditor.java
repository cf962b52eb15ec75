/*
 * Shows the provider's campaign list as a Swing table, with one row per project and one column per
 * column property of the descriptor, each cell filled from the project's getValue. createTable
 * builds the table, attaches the mouse adapter and fills it. informGUI creates the table on its
 * first call and refills the model in place after that. The mouse adapter maps a left-button
 * release to the project of the selected row. Depending on the selected column, it toggles that
 * project's loaded state or its active state, then calls informGUI again so the rows show the new
 * values.
 */
package properties;

import app.appstate.RvSelectionManager;
import app.project.RvMultiCampaign;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

import rv3D.NotNull;

import tasks.RvTask;

import util.graphics.RvColorHelper;

public class RvCampaignTablePropertyEditor extends RvTablePropertyEditor {
	protected RvCampaignTablePropertyEditor(PM_TableFieldDescriptor desc) {
		super(desc);
	}
	@Override
	protected JTable createTable() {
		JTable table = new ProviderTable(this);
		// Turning the grid off and then horizontal lines back on leaves only the row separators
		// drawn.
		table.setShowGrid(false);
		table.setShowHorizontalLines(true);
		table.setRowSelectionAllowed(true);

		table.addMouseListener(new CampaignTableMouseAdapter());

		feedTableContent(table);

		return table;
	}
	private void feedTableContent(JTable table) {
		IRvPropertyProvider provider = getProvider();
		// The provider's CAMPAIGN_LIST value is taken to be a list of projects, and its order
		// becomes the row order.
		List<RvProject> campaigns = (List<RvProject>) provider.getValue(RvMultiCampaign.MultiCampaignProperty.CAMPAIGN_LIST);
		List<IProperty> propertiesList = getDescriptor().getColProps();

		// One row per campaign and one column per column property; for example, 3 campaigns and 4
		// properties give a 3×4 array.
		Object[][] datas = new Object[campaigns.size()][propertiesList.size()];

		for (int c = 0; c < campaigns.size(); c++) {
			addCampaignData(datas, campaigns.get(c), c);
		}

		DefaultTableModel tableModel = createTableModel(datas, propertiesList);
		table.setModel(tableModel);

		// Each manage method looks its column up through JTable.getColumn by the property's
		// name(), which throws IllegalArgumentException if no column matches. The setup runs after
		// every setModel, so each refill sets widths, renderer and headers again on the new
		// columns.
		manageNameColumn(table);
		manageColorColumn(table);
		manageIsActiveColumn(table);

		// The IS_LOADED column is sized and titled only when the provider is a multi-campaign.
		if (provider instanceof RvMultiCampaign) {
			manageIsLoadedColumn(table);
		}
	}

	private void manageIsLoadedColumn(JTable table) {
		RvProject.ProjectProperty isLoaded = RvProject.ProjectProperty.IS_LOADED;
		table.getColumn(isLoaded.name()).setPreferredWidth(23);
		table.getColumn(isLoaded.name()).setHeaderValue(isLoaded.getTranslation().toString());
	}

	private void manageIsActiveColumn(JTable table) {
		RvProject.ProjectProperty isActive = RvProject.ProjectProperty.IS_ACTIVE;
		table.getColumn(isActive.name()).setPreferredWidth(12);
		table.getColumn(isActive.name()).setHeaderValue(isActive.getTranslation().toString());
	}

	private void manageColorColumn(JTable table) {
		RvProject.ProjectProperty color = RvProject.ProjectProperty.COLOR;
		table.getColumn(color.name()).setPreferredWidth(12);
		table.getColumn(color.name()).setCellRenderer(customTableCellRenderer());
		table.getColumn(color.name()).setHeaderValue(color.getTranslation().toString());
	}

	private void manageNameColumn(JTable table) {
		RvProject.ProjectProperty displayName = RvProject.ProjectProperty.DISPLAY_NAME;
		table.getColumn(displayName.name()).setPreferredWidth(100);
		table.getColumn(displayName.name()).setHeaderValue(displayName.getTranslation().toString());
	}

	private TableCellRenderer customTableCellRenderer() {
		// Builds a new centered JLabel for each cell. A colour is shown as the label's filled
		// background with its RGB text as tooltip and a thin rounded black border; a null cell
		// shows the N/C text instead.
		return (table, value, isSelected, hasFocus, row, column) -> {
			Color color = (Color) value;
			JLabel label = new JLabel("", SwingConstants.CENTER);

			label.setOpaque(true);
			if (color != null) {
				label.setBackground(color);
				label.setVisible(true);
				label.setToolTipText(RvColorHelper.rgbToString(color));

				Border border = BorderFactory.createLineBorder(Color.BLACK, 1, true);
				label.setBorder(border);
			} else {
				label.setText("N/C");
				label.setToolTipText("Aucune couleur");
			}

			return label;
		};
	}

	private DefaultTableModel createTableModel(Object[][] datas, List<IProperty> list) {

		// The IProperty objects themselves become the column identifiers, which lets
		// isCellEditable compare them by identity with the enum constant.
		DefaultTableModel tableModel = new DefaultTableModel(datas, list.toArray()) {

			private static final long serialVersionUID = 1L;

			// Computed once, when the model is built, from the same list that gave the
			// identifiers, so entry i gives the class of column i.
			Class<?>[] columnTypes = determineColumnTypes(list);

			private Class<?>[] determineColumnTypes(List<IProperty> list) {
				return list.stream().map(this::determineContentClass).toArray(i -> new Class[i]);
			}

			private Class<?> determineContentClass(IProperty p) {
				// A Boolean class lets JTable's default Boolean renderer draw a checkbox. Color
				// goes with the custom renderer set in manageColorColumn.
				switch (p.getTypeField()) {
					case COLOR:
						return Color.class;
					case STRING:
						return String.class;
					case BOOLEAN:
						return Boolean.class;
					default:
						return Object.class;
				}
			}

			@Override
			public Class<?> getColumnClass(int columnIndex) {
				return columnTypes[columnIndex];
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				// Only IS_LOADED cells are editable; every other column is read-only.
				if (columnIdentifiers.elementAt(column) == RvProject.ProjectProperty.IS_LOADED)
					return true;
				return false;
			}
		};
		return tableModel;
	}

	/**
	 * Fills row c in descriptor column order, the same order used for the headers and column
	 * types.
	 */
	private void addCampaignData(Object[][] datas, RvProject rvProject, int c) {
		List<IProperty> props = getDescriptor().getColProps();
		for (int i = 0; i < props.size(); i++) {
			IProperty property = props.get(i);
			datas[c][i] = rvProject.getValue(property);
		}
	}

	@Override
	protected void informGUI(PM_Helper.ListAction valueFromProvider) {
		// The argument is not read; each call reloads everything from the provider.
		if (m_table == null) {
			m_table = createTable();
		} else {
			feedTableContent(m_table);
		}

		// Scrolls the table so that the cell at the current selection is visible.
		Rectangle rect = m_table.getCellRect(m_table.getSelectedRow(), m_table.getSelectedRow(), true);
		m_table.scrollRectToVisible(rect);
	}
	@Override
	protected PM_Helper.ListAction getTypedValueFromProvider() {
		// Any provider other than a multi-campaign yields null. A multi-campaign yields a
		// FULL_LIST action that wraps it.
		if (!(getProvider() instanceof RvMultiCampaign))
			return null;

		RvMultiCampaign multiCampaign = (RvMultiCampaign) getProvider();
		return new PM_Helper.ListAction(PM_Helper.ListAction.TYPE.FULL_LIST, multiCampaign);
	}

	class CampaignTableMouseAdapter extends MouseAdapter {
		public CampaignTableMouseAdapter() {}

		@Override
		public void mouseReleased(MouseEvent e) {

			// Only the left button is handled, and only once the table exists.
			if (!(e.getButton() == MouseEvent.BUTTON1) || m_table == null)
				return;

			int selectedRow = m_table.getSelectedRow();

			// The row index is used directly as the list index, so rows must stay in campaign-list
			// order.
			RvProject project = determineSelectedProject(selectedRow);
			if (project == null) {
				return;
			}

			// IS_LOADED is checked before IS_ACTIVE. A release on any other column does nothing.
			if (isPropertySelected(RvProject.ProjectProperty.IS_LOADED)) {
				changeLoadedProject(project);
			} else if (isPropertySelected(RvProject.ProjectProperty.IS_ACTIVE)) {
				changeActiveProject(project);
			}
		}
		private void changeLoadedProject(@NotNull RvProject project) {
			// A loaded project is unloaded, and an unloaded one is reloaded. Either way the table
			// is then rebuilt from the provider.
			if (((boolean) project.getValue(RvProject.ProjectProperty.IS_LOADED))) {
				RvProjectManager.getCurrent().unloadProject(project, true, RvTask.NULL());
			} else {
				RvProjectManager.getCurrent().reloadProject(project, RvTask.NULL(), 0, true);
			}

			informGUI(null);
		}
		private RvProject determineSelectedProject(int selectedRow) {
			// No selection (-1), or a provider value that is not a List, gives null, and
			// mouseReleased then stops.
			if (selectedRow < 0)
				return null;

			Object obj = getProvider().getValue(RvMultiCampaign.MultiCampaignProperty.CAMPAIGN_LIST);
			if (obj instanceof List<?>) {
				List<RvProject> campaigns = (List<RvProject>) obj;
				return campaigns.get(selectedRow);
			}
			return null;
		}
		private void changeActiveProject(RvProject project) {
			// A project that is not loaded cannot become active. Clicking the project that is
			// already active hands the active role back to the project manager's main project.
			if (!((boolean) project.getValue(RvProject.ProjectProperty.IS_LOADED)))
				return;

			RvSelectionManager crtSelectionManager = RvSelectionManager.getCurrent();
			if (RvSelectionManager.getActiveProject() == project)
				crtSelectionManager.setActiveProject(RvProjectManager.getCurrent().getMainProject());
			else
				crtSelectionManager.setActiveProject(project);

			informGUI(null);
		}
		private boolean isPropertySelected(IProperty property) {
			if (m_table == null || property == null)
				return false;

			// Matches when the selected column's name is the very String returned by
			// property.name(); a missing table or property gives false.
			String propertyName = m_table.getColumnName(m_table.getSelectedColumn());
			if (propertyName == property.name())
				return true;

			return false;
		}
	}
}
