/*
 * Table cell editor for lengths in metres that edits through a bound numeric field rather than the
 * text field given to the superclass. When editing starts, the cell's Double is wrapped as a metre
 * value and loaded into the field. When editing stops, a missing or NaN value marks the field red
 * and keeps the editor open. Otherwise the value is committed to the field and its model before
 * normal stopping.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

public class QuantityCellEditor extends DefaultCellEditor {

	private static final long serialVersionUID = -226489301021264032L;

	protected BoundField quantity;
	private static final String decodedText;

	public QuantityCellEditor() {
		super(new JTextField());
		// The bound field starts at 0.0 metres.
		quantity = SwingStyles.createBoundField(ColumnKind.LENGTH, LengthUnit.METRE, 0.0, decodedText,
				LocalizedMessage.EMPTY);
		// editorComponent, which the superclass returns when editing starts, is pointed at the
		// bound field's text field, obtained through the overridden getComponent.
		editorComponent = (JComponent) getComponent();
	}

	@Override
	public Object getCellEditorValue() {
		return quantity.getValue();
	}

	@Override
	public boolean stopCellEditing() {
		BoundedValue quantityValue = (BoundedValue) getCellEditorValue();
		// Returning false keeps the cell in editing mode so the entry can be corrected; the red
		// border is the only feedback given.
		if (quantityValue == null || Double.isNaN(quantityValue.doubleValue())) {
			quantity.getComponent().setBorder(new LineBorder(Color.red));
			return false;
		}
		// The value is accepted by the field, set as its value, and announced to the model with a
		// null old value before the superclass ends editing and notifies listeners.
		quantity.accept(quantityValue);
		quantity.setValue(quantityValue);
		quantity.getModel().notifyChange(null, quantityValue, true);
		return super.stopCellEditing();
	}

	@Override
	public Component getComponent() {
		NumberSpinner spinner = quantity.getComponent();
		return spinner.getTextField2();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);
		// The incoming cell value must be a Double: any other type throws ClassCastException, and
		// null throws NullPointerException on unboxing.
		BoundedValue bounded = new BoundedValue(LengthUnit.METRE, ((Double) value).doubleValue());
		boolean isGlobal = Environment.isActive();
		quantity.accept(bounded);
		((JComponent) component).setBorder(new LineBorder(Color.BLACK));
		Logger2 logger = Logger2.getLogger();
		if (logger == null) {
			Environment.setActive(!isGlobal);
		}
		return component;
	}

	static {
		// XOR-decodes the text with a position-dependent mask
		char[] buffer = "".toCharArray();
		int key = 112;
		int i0 = 0;
		do {
			int mask;
			switch (i0 % 7) {
			case 0:
				mask = 81;
				break;
			case 1:
				mask = 2;
				break;
			case 2:
				mask = 23;
				break;
			case 3:
				mask = 100;
				break;
			case 4:
				mask = 43;
				break;
			case 5:
				mask = 111;
				break;
			default:
				mask = 16;
				break;
			}
			buffer[i0] = (char) (buffer[i0] ^ (key ^ mask));
			i0++;
		} while (i0 < buffer.length);
		decodedText = (new String(buffer)).intern();
	}
}
