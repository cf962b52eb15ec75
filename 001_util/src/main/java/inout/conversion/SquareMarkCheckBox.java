/*
 * Paints a check box with its usual mark suppressed, then fills a rectangle inset 7 pixels per
 * side when it is selected.
 */
package inout.conversion;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JCheckBox;

@SuppressWarnings({ "serial", "rawtypes" })
class SquareMarkCheckBox extends JCheckBox {
	
	final StructureDataHelpers.StructureDataListCellRenderer renderer;

	SquareMarkCheckBox(StructureDataHelpers.StructureDataListCellRenderer renderer) {
		super();
		this.renderer = renderer;
	}

	@Override
	public void paint(Graphics g) {
		boolean sel = isSelected();
		// Cleared so that super.paint draws the unchecked look, and restored afterwards so the
		// selection state is left unchanged.
		setSelected(false);
		super.paint(g);
		setSelected(sel);
		if (sel) {
			Dimension bounds = getSize();
			g.fillRect(7, 7, bounds.width - 14, bounds.height - 14);
		}
	}
}
