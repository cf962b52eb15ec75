package unnamed;

import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import app.deitem.RvPivot;
import net.miginfocom.swing.MigLayout;

/**
 * The options of the 3D model chosen in a {@link BrowserDialog} (001 preferences.PanelModelOptions): its path and
 * name, and, for a model with a shape, its pivot, whether its Z axis is vertical and its unit of length. A change
 * made by the user is passed on to the dialog, which applies the options to the model.
 */
public class ResultsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** The pivot ids offered, index-aligned with the entries of the pivot list. */
	private static final long[] PIVOTS = { 1L, 2L, 3L };

	private final JLabel pathCaption = new JLabel("Chemin :");
	private final JLabel path = new JLabel();
	private final JLabel nameCaption = new JLabel("Nom :");
	private final JLabel name = new JLabel();
	private final JLabel pivotCaption = new JLabel("Pivot :");
	private final JComboBox<String> pivots = new JComboBox<>();
	private final JCheckBox verticalZ = new JCheckBox("Z vertical");
	private final JLabel unitCaption = new JLabel("Units :");
	private final JComboBox<LengthUnit> units = new JComboBox<>(LengthUnit.values());
	/** Set while the fields are filled from a layer, so that these changes are not passed on. */
	private boolean updating;

	public ResultsPanel(BrowserDialog parent) {
		setLayout(new MigLayout("", "[][grow][grow]", "[][][][]"));
		for (long id : PIVOTS) {
			pivots.addItem(RvPivot.getStandardPivotName(id));
		}
		units.setSelectedItem(LengthUnit.METRE);
		ActionListener changed = e -> {
			if (!updating) {
				parent.refreshSelection();
			}
		};
		pivots.addActionListener(changed);
		verticalZ.addActionListener(changed);
		units.addActionListener(changed);
		add(pathCaption, "cell 0 0");
		add(path, "cell 1 0 2 1");
		add(nameCaption, "cell 0 1");
		add(name, "cell 1 1 2 1");
		add(pivotCaption, "cell 0 2,alignx left");
		add(pivots, "cell 1 2,growx");
		add(verticalZ, "cell 2 2");
		add(unitCaption, "cell 0 3,alignx left");
		add(units, "cell 1 3");
		setLayer(null);
	}

	/** Whether the Z axis of the model is vertical (shown without the default transform). */
	public boolean getRowFilter() {
		return verticalZ.isSelected();
	}

	/** The pivot id chosen; the first when none is. */
	public long getColumnFilter() {
		int i = pivots.getSelectedIndex();
		return PIVOTS[i < 0 ? 0 : i];
	}

	/** The unit of length chosen. */
	public LengthUnit getSortOrder() {
		return (LengthUnit) units.getSelectedItem();
	}

	/** Shows the options of the layer; with none, all fields are hidden. Pivot, Z and unit show only for a layer with a shape. */
	public void setLayer(Layer layer) {
		boolean shown = layer != null;
		boolean shape = shown && layer.hasShape();
		pathCaption.setVisible(shown);
		path.setVisible(shown);
		nameCaption.setVisible(shown);
		name.setVisible(shown);
		for (javax.swing.JComponent c : new javax.swing.JComponent[] { pivotCaption, pivots, verticalZ, unitCaption, units }) {
			c.setVisible(shape);
		}
		if (!shown) {
			return;
		}
		path.setText(layer.getFilePath() != null ? layer.getFilePath() : "");
		name.setText(layer.getLabel() != null ? layer.getLabel() : "");
		updating = true;
		int index = 0;
		for (int i = 0; i < PIVOTS.length; i++) {
			if (PIVOTS[i] == layer.getStyle()) {
				index = i;
			}
		}
		pivots.setSelectedIndex(index);
		verticalZ.setSelected(layer.isRelative());
		units.setSelectedItem(layer.getUnit());
		updating = false;
	}
}
