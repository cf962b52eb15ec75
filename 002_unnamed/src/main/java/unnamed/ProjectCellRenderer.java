/*
 * A list cell renderer that returns this same panel for every cell: one left-aligned label that
 * fills the width over a light gray background. An InstallableApp shows its name after a fixed
 * prefix, with 10-pixel left padding and a white label background. Any other value shows its
 * toString, or an empty string for null.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * 
 * Permet d'ajuster l'apparence des cellules d'une JList
 * 
 */
class ProjectCellRenderer extends JPanel implements ListCellRenderer<Object> {
    private static final long serialVersionUID = 1L;

    private JLabel label;
    /**
     * Built once at class load by XOR-ing each character with 19 combined with mask[index % 7].
     */
    private static final String prefix;

    static {
        int[] mask = { 2, 112, 86, 63, 12, 97, 93 };
        char[] chars = "".toCharArray();
        int index = 0;
        do {
            chars[index] = (char) (chars[index] ^ (19 ^ mask[index % 7]));
            index++;
        } while (index < chars.length);
        prefix = new String(chars).intern();
    }

    public ProjectCellRenderer() {
		this.label = new JLabel();
		// Contruction du panel ci-dessous
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		// The 1-pixel insets leave a thin gray edge of the panel around the label.
		gbc.insets = new Insets(1, 1, 1, 1);
		this.label.setOpaque(true);
		this.label.setHorizontalAlignment(SwingConstants.LEFT);
		add(this.label, gbc);
		setBackground(Color.LIGHT_GRAY);
    }

    @Override
    public Component getListCellRendererComponent(
    		final JList<?> list,
    		final Object value,
    		final int index,
    		final boolean isSelected,
    		final boolean cellHasFocus) {
    	// The label is shared across cells, so such values keep the border and background set by
    	// the last app cell drawn.
    	if (! (value instanceof InstallableApp)) { // objet inconnu, ne pas différentier ici
    		label.setText(value == null ? "" : value.toString());
    		return this;
    	}

    	final InstallableApp app = (InstallableApp) value;
    	
    	if (app != null) { // l'objet doit être une InstallableApp
			final String appName = app.getName();
			label.setText(prefix + appName); // ajoute le préfixe au nom
        }
    	
    	EmptyBorder eb = new EmptyBorder(0, 10, 0, 0); // ajoute empty border
    	label.setBorder(eb);
    	label.setBackground(Color.WHITE);
    	return this;
    }
}
