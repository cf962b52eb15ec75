/*
 * Builds a Swing preferences panel for units and decimals. It has a top block with a read-only
 * locale combo and a spinner for the global default decimal count. Below that come titled sections
 * for length, angle, surface and volume, with one row per measurable: a label, a combo of that
 * dimension's enum units, and a decimals spinner. Every listener writes its change at once through
 * Measurable.setUnit or RvUtilUnits.setDisplayedDecimals, and the latter broadcasts to the
 * registered observers.
 */
package util.units;

import java.awt.Component;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerListModel;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;

import properties.RvConstraints;

import rv3D.Nullable;

import util.RvTranslation;

public class RvUnitConfigPanel extends JPanel {

	private static final String DEFAULT = "default";

	private static final RvConstraints.Mig s_migDef = new RvConstraints.Mig()
			.gen("wrap 2, ins 0").horiz("[160px,fill]");

	/**
	 * The leading "default" entry becomes a null decimal count, which setDisplayedDecimals
	 * replaces with the global default for a measurable. The global spinner uses s_vNumDec, which
	 * has no such entry, because a null count for the global default is ignored.
	 */
	private static final String[] NUM_DEC_AND_DEF = {
			DEFAULT, "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
	private static final String[] s_vNumDec = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };

	public RvUnitConfigPanel() {
		JPanel panel = new JPanel();
		Border line = BorderFactory.createEtchedBorder();
		panel.setBorder(BorderFactory.createTitledBorder(line, RvTranslation.getString("RvUnit.titleUnitSection")));
		RvConstraints.Mig migColumn = new RvConstraints.Mig().gen("wrap 1, ins 0").horiz("[fill]");
		panel.setLayout(migColumn.construct());

		panel.add(getSectionDecimals());

		DimensionUniverse[] unittypes = { DimensionUniverse.LENGTH
				, DimensionUniverse.ANGLE
				, DimensionUniverse.SURFACE
				, DimensionUniverse.VOLUME
		};

		// Three columns with "wrap 3" put each measurable's label, unit combo and spinner on one
		// row.
		RvConstraints.Mig mig = new RvConstraints.Mig().gen("wrap 3, ins 1").horiz("[90px, fill][140px, fill][80px, fill]");
		for (DimensionUniverse type : unittypes) {
			addSection(panel, type, mig);
		}
		add(panel);
	}

	public final JPanel getSectionDecimals() {
		JPanel secDefault = new JPanel();
		secDefault.setLayout(s_migDef.construct());
		secDefault.add(new JLabel(RvTranslation.getString("RvUnit.locale")));
		secDefault.add(this.getLocalesCBB());
		secDefault.add(new JLabel(RvTranslation.getString("RvUnit.defaultDecimalNumber")));
		secDefault.add(createDecimalSpinner(s_vNumDec, null));
		return secDefault;
	}

	public JComboBox<Locale> getLocalesCBB() {
		JComboBox<Locale> cbbLocales = new JComboBox<Locale>();

		Locale[] aLocales = Locale.getAvailableLocales();

		cbbLocales.setModel(new DefaultComboBoxModel<Locale>(aLocales));
		cbbLocales.setSelectedItem(RvUtilUnits.getLocaleUnits());
		// No listener is attached, so the combo only displays the current units locale.
		cbbLocales.setEnabled(false);
		return cbbLocales;
	}

	private void addSection(JPanel panel, final DimensionUniverse type, RvConstraints.Mig mig) {
		Class<? extends IRvUnit> unit = type.getUnitClass();
		// Units are read with getEnumConstants, so a dimension whose unit class is not an enum
		// gets no section.
		if (!unit.isEnum())
			return;
		JPanel section = new JPanel();

		String name = RvTranslation.getString("RvUnit." + type.name());
		section.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), name));
		section.setLayout(mig.construct());

		IRvUnit[] units = (IRvUnit[]) unit.getEnumConstants();
		for (final Measurable eMable : type.getMeasurables()) {
			section.add(new JLabel(eMable.title()));
			final JComboBox<IRvUnit> cb = new JComboBox<IRvUnit>(units);
			cb.setRenderer(translatorRenderer);
			cb.setSelectedItem(eMable.getCurrent());
			cb.addActionListener(ae -> {
				// The selected index maps straight into units because the combo model was built
				// from that same array in the same order.
				IRvUnit val = units[cb.getSelectedIndex()];
				eMable.setUnit(val, true);
			});
			section.add(cb);
			section.add(createDecimalSpinner(NUM_DEC_AND_DEF, eMable));
			panel.add(section);
		}
	}

	private static JSpinner createDecimalSpinner(String[] values, @Nullable final Measurable eMable) {
		final SpinnerListModel model = new SpinnerListModel(values);
		// With a null measurable this yields the global default, and bDefault false prints it as a
		// number, for example "2", which s_vNumDec contains. For a measurable whose count equals
		// that default, the string is "default".
		Integer currentVal = RvUtilUnits.getDisplayedDecimalsOrNull(eMable);
		String strVal = RvUtilUnits.getStringNumDecimals(currentVal, eMable != null);
		model.setValue(strVal);
		model.addChangeListener((ChangeEvent ce) -> {
			String sSelected = (String) model.getValue();
			Integer iNumDec = null;
			if (!DEFAULT.equals(sSelected))
				iNumDec = Integer.valueOf(sSelected);
			RvUtilUnits.setDisplayedDecimals(eMable, iNumDec);
		});
		return new JSpinner(model);
	}

	private static final ListCellRenderer<IRvUnit> translatorRenderer = new ListCellRenderer<IRvUnit>() {
		@Override
		public Component getListCellRendererComponent(JList<? extends IRvUnit> list, IRvUnit value, int index,
				boolean isSelected, boolean cellHasFocus) {

			// Each unit is shown by its translated full name rather than by toString.
			String name = value.fullTranslatedName();
			return new JLabel(name);
		}
	};
}
