package unnamed;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import util.units.IRvUnit;

/** Displays each unit by its translated full name instead of toString(). */
public class UnitCellRenderer implements ListCellRenderer<Unit> {
	@Override
	public Component getListCellRendererComponent(JList<? extends Unit> list, Unit value, int index,
			boolean isSelected, boolean cellHasFocus) {
		final IRvUnit unit = value == null ? null : ValueFormat.toRvUnit(value, null);
		return new JLabel(unit != null ? unit.fullTranslatedName() : String.valueOf(value));
	}
}
