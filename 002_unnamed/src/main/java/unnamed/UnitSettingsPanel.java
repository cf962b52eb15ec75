package unnamed;

import rv3D.Nullable;

import java.util.Iterator;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.ListCellRenderer;
import javax.swing.SpinnerListModel;

/**
 * UI panel to configure general application preferences like Locale or units of
 * measurement.
 */
public class UnitSettingsPanel extends JPanel {

	private static final String titleKey;

	/** Layout of the general options panel */
	private static final ComponentSpec layouts;

	/** Values of the per-unit spinners */
	private static final String[] unitKeys;

	private static final String[] spinnerKeys;

	private static final ListCellRenderer<Unit> renderer;

    private static final String[] labels;

    static {
        final String[] decoded = new String[14];
        int count = 0;
        String encoded = "";
        int length = "".length();
        char chunkLength = '\r';
        int pos = -1;
        int seed = 113;
        boolean secondPart = false;
        while (true) {
            pos++;
            final char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                int key;
                switch (index % 7) {
                case 0: key = 102; break;
                case 1: key = 43; break;
                case 2: key = 34; break;
                case 3: key = 9; break;
                case 4: key = 23; break;
                case 5: key = 112; break;
                default: key = 24; break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ key));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < length) {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            /* The second encoded part is decoded with another seed */
            encoded = "";
            length = "".length();
            chunkLength = '\u0006';
            pos = -1;
            seed = 112;
            secondPart = true;
        }
        labels = decoded;
        titleKey = labels[13];
        layouts = new ComponentSpec().layout(labels[11]).columns(labels[3]);
        unitKeys = new String[] { labels[13], "", "", "", "", "", "", "", "", "", "", labels[4] };
        spinnerKeys = new String[] { "", "", "", "", "", "", "", "", "", "", labels[1] };
        renderer = new UnitCellRenderer();
    }

	/**
	 * Create the panel.
	 */
	public UnitSettingsPanel() {
		final JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
		    LocalizedMessage.format(labels[6])));
		final String marker = RuntimeState.getMarker();
		panel.setLayout(new ComponentSpec().layout(labels[2]).columns(labels[12])
		    .createLayout());
		panel.add(createGeneralPanel());

		final QuantityKind[] displayedTypes = new QuantityKind[] {QuantityKind.LENGTH,
		    QuantityKind.ANGLE, QuantityKind.SURFACE, QuantityKind.VOLUME};
		ComponentSpec spec = new ComponentSpec().layout(labels[5]).columns(labels[8]);
		if (marker != null) {
			Logger2.v("");
		}
		for (final QuantityKind quantityKind : displayedTypes) {
			addUnitPanel(panel, quantityKind, spec);
		}

		add(panel);
	}

	/** The panel arranging locale and numeric display related options */
	public final JPanel createGeneralPanel() {
		final JPanel topPanel = new JPanel();
		/* Apply LayoutManager */
		topPanel.setLayout(layouts.createLayout());

		/* Arrange numeric format and lang+loc selection panel */
		topPanel.add(new JLabel(LocalizedMessage.format(labels[0])));
		topPanel.add(createLocaleCombo());
		topPanel.add(new JLabel(LocalizedMessage.format(labels[7])));
		topPanel.add(createSpinner(spinnerKeys, null));

		return topPanel;
	}

	/** A disabled ComboBox listing the available Locales */
	public JComboBox<Locale> createLocaleCombo() {
		final Locale[] loclist = Locale.getAvailableLocales();
		final JComboBox<Locale> comboBox = new JComboBox<>();
		comboBox.setModel(new DefaultComboBoxModel<>(loclist));
		comboBox.setSelectedItem(LocaleManager.getCurrentLocale());

		comboBox.setEnabled(false);
		return comboBox;
	}

    /* Adds a titled panel with unit choice and precision spinner per format of the quantity kind */
    private void addUnitPanel(JPanel root, QuantityKind quantityKind,
            ComponentSpec layout) {
        final String marker = RuntimeState.getMarker();
        final Class<?> unitClass = quantityKind.getUnitClass();
        if (unitClass.isEnum()) {
            final JPanel jPanel = new JPanel();
            jPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), LocalizedMessage.format(
                    UnitSettingsPanel.labels[10] + quantityKind.name())));

            jPanel.setLayout(layout.createLayout());
            @SuppressWarnings("unchecked")
            final Unit[] units = (Unit[]) unitClass
                    .getEnumConstants();
            final Iterator<ValueFormat> formats = quantityKind.getFormats().iterator();
            // with a marker the first format is taken without checking for one
            boolean checkNext = marker == null;
            while (!checkNext || formats.hasNext()) {
                checkNext = true;
                final ValueFormat valueFormat = formats.next();
                jPanel.add(new JLabel(valueFormat.getLabel()));
                final JComboBox<Unit> comboBox = new JComboBox<>(units);
                comboBox.setRenderer(renderer);
                comboBox.setSelectedItem(valueFormat.getUnit());
                comboBox.addActionListener(ev -> valueFormat
                        .setUnit(units[comboBox.getSelectedIndex()], true));
                jPanel.add(comboBox);
                jPanel.add(UnitSettingsPanel.createSpinner(
                    UnitSettingsPanel.unitKeys, valueFormat));
                root.add(jPanel);
            }
        }
    }

    /** Construct a UI Spinner, given its values and the format it edits */
    private static JSpinner createSpinner(String[] titles,
            @Nullable ValueFormat valueFormat) {
        final SpinnerListModel spinnerModel = new SpinnerListModel(titles);
        spinnerModel.setValue(
            LocaleManager.toSpinnerValue(LocaleManager.getPrecision(valueFormat), valueFormat != null));
        spinnerModel.addChangeListener(e -> {
            final String key = (String) spinnerModel.getValue();
            final Integer newPrecision = labels[9].equals(key) ? null
                    : Integer.valueOf(key);
            LocaleManager.setPrecision(valueFormat, newPrecision);
        });
        return new JSpinner(spinnerModel);
    }
}
