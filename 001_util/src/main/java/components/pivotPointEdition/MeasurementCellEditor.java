/*
 * Edits a table cell as a length measurement in metres through a measurement property editor,
 * whose spinner text field is the component the table shows. When editing starts, the cell's
 * Double is wrapped in a metre measurement, loaded into the editor, and the field border is reset
 * to black. When editing stops, a null or NaN value gives the field a red border and keeps the
 * editor open. Otherwise the value is pushed into the editor and its provider before the normal
 * stop.
 */
package components.pivotPointEdition;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import properties.RvMeasureSpinner;
import properties.RvMeasurementPropertyEditor;
import properties.TypeField;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.units.IRvUnit;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

public class MeasurementCellEditor extends DefaultCellEditor
{
	private static final long serialVersionUID = -226489301021264032L;

	protected RvMeasurementPropertyEditor m_editor = RvUtilComponent.createMeasurementEditor(TypeField.LENGTH, UnitOfLength.METRE, 0.0, "LENGTH", RvTranslation.EMPTY);

	public MeasurementCellEditor()
	{
		super(new JTextField());
		// m_editor is already set by this point, because field initialisers run after super
		// returns. This swaps the placeholder text field for the spinner's field so that
		// DefaultCellEditor works on it.
		this.editorComponent = (JComponent) getComponent();
	}

	@Override
	public Object getCellEditorValue()
	{
		return m_editor.getValueFromGUI();
	}

	@Override
	public boolean stopCellEditing()
	{
		@SuppressWarnings("unchecked")
		RvMeasurement<IRvUnit> measurement = (RvMeasurement<IRvUnit>) getCellEditorValue();

		if (measurement == null || Double.isNaN(measurement.doubleValue()))
		{
			JComponent comp = m_editor.getSubComp();
			comp.setBorder(new LineBorder(Color.red));
			// Returning false tells the table to keep the cell in editing mode.
			return false;
		}

		m_editor.accept(measurement);

		m_editor.acceptFromGUI(measurement);

		// This passes the accepted value on to the editor's provider after the editor itself has
		// been updated.
		m_editor.getProvider().setValue(null, measurement, true);

		return super.stopCellEditing();
	}

	@Override
	public Component getComponent()
	{
		RvMeasureSpinner spinner = ((RvMeasureSpinner) m_editor.getSubComp());

		return spinner.getTextField();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column)
	{
		Component c = super.getTableCellEditorComponent(table, value, isSelected, row,
				column);

		// The cell value must be a Double, or this cast throws. For example, 2.5 becomes a
		// measurement of 2.5 metres.
		RvMeasurement<IRvUnit> measurement = new RvMeasurement<IRvUnit>(UnitOfLength.METRE,
				((Double) value).doubleValue());
		m_editor.accept(measurement);
		JComponent comp = (JComponent) c;

		comp.setBorder(new LineBorder(Color.BLACK));

		return c;
	}
}
