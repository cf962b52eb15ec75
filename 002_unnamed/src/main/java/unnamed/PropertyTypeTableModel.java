package unnamed;

import java.awt.Color;
import java.util.List;

import javax.swing.table.DefaultTableModel;

/**
 * Table model whose column types come from a list of Setting objects, one class per setting in
 * list order, fixed at construction. BOOLEAN maps to Boolean, COLOR to Color, STRING to String and
 * any other kind to Object. Only a column whose identifier is the IS_LOADED project property can
 * be edited.
 */
class PropertyTypeTableModel extends DefaultTableModel {

	private static final long serialVersionUID = 1L;

	final SettingsPanel owner;
	Class<?>[] columnClasses;

	PropertyTypeTableModel(SettingsPanel owner, Object[][] rows, Object[] columnNames, List<Setting> properties) {
		super(rows, columnNames);
		this.owner = owner;
		this.columnClasses = toColumnClasses(properties);
	}

	private Class<?>[] toColumnClasses(List<Setting> properties) {
		// Column i takes its class from properties.get(i), so the list needs at least one entry
		// per table column or getColumnClass throws.
		return properties.stream().map(this::classOf).toArray(Class<?>[]::new);
	}

	private Class<?> classOf(Setting property) {
		switch(property.getKind()) {
			case BOOLEAN:
				return Boolean.class;
			case COLOR:
				return Color.class;
			case STRING:
				return String.class;
			default:
				return Object.class;
		}
	}

	@Override
	public Class<?> getColumnClass (int iCol) {
		return columnClasses[iCol];
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// The comparison uses ==, so the identifier passed in columnNames must be that very
		// object.
		return (columnIdentifiers.elementAt(columnIndex) == app.project.RvProject.ProjectProperty.IS_LOADED);
	}
}
