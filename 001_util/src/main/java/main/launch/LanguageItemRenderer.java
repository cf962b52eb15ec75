/*
 * Renders each list entry as a white, left-aligned label inside a light-gray panel, so a thin gray
 * frame shows around the label. One renderer instance is reused for every cell:
 * getListCellRendererComponent rewrites the label's text and border and returns the panel itself.
 * The selection and focus flags are ignored.
 */
package main.launch;

import app.project.MySurveyProject;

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
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

class LanguageItemRenderer extends JPanel implements ListCellRenderer<Object> {
	private static final long	serialVersionUID	= 1L;
	private JLabel				labelItem			= new JLabel();

	public LanguageItemRenderer() {
		setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;
		// The one-pixel insets let the gray panel background show as a border around the opaque
		// label.
		constraints.insets = new Insets(1, 1, 1, 1);

		labelItem.setOpaque(true);
		labelItem.setHorizontalAlignment(SwingConstants.LEFT);
		add(this.labelItem, constraints);
		setBackground(Color.LIGHT_GRAY);
	}

	@Override
	public Component getListCellRendererComponent(JList<? extends Object> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

		if (value instanceof MySurveyProject proj) {
			String name = proj.getDisplayName();
			// Projects show their display name, and the two leading spaces plus the 10-pixel left
			// border set the indent.
			this.labelItem.setText("  " + name);

		} else {
			// Entries that are not projects are shown by their string form in the same panel.
			this.labelItem.setText(value == null ? "" : "  " + value);
		}

		Border margin = new EmptyBorder(0, 10, 0, 0);

		this.labelItem.setBorder(margin);
		this.labelItem.setBackground(Color.WHITE);

		return this;
	}

}
