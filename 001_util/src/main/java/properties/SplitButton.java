package properties;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.plaf.basic.BasicArrowButton;

import util.components.ButtonFeatures;
import util.components.RvIconHelper;

/**
 * A main button doing the current entry's action, beside an arrow opening the list of all entries;
 * choosing an entry there makes it the current one and runs it.
 */
public class SplitButton extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JButton m_mainButton = new JButton();
	private final BasicArrowButton m_arrowButton = new BasicArrowButton(BasicArrowButton.SOUTH);
	private JPopupMenu m_popup = new JPopupMenu();

	public SplitButton(List<ButtonFeatures> entries, Dimension size) {
		super(new BorderLayout(0, 0));
		setPreferredSize(size);
		m_mainButton.setMargin(new Insets(0, 0, 0, 0));
		add(m_mainButton, BorderLayout.CENTER);
		add(m_arrowButton, BorderLayout.EAST);
		m_arrowButton.addActionListener(e -> m_popup.show(this, 0, getHeight()));
		mapEntries(entries);
		createPopupFromButtons(entries);
	}

	public JButton getMainButton() {
		return m_mainButton;
	}

	/** Makes the first entry the current one; with no entry the button is disabled. */
	public void mapEntries(List<ButtonFeatures> entries) {
		if (entries == null || entries.isEmpty())
			m_mainButton.setEnabled(false);
		else
			select(entries.get(0));
	}

	/** The main button takes the entry's icons, tooltip and action; its caption is left to the list. */
	private void select(ButtonFeatures features) {
		features.applyFeaturesTo(m_mainButton);
		m_mainButton.setText("");
	}

	/** Rebuilds the drop-down list: one item per entry, with its caption and first icon. */
	public void createPopupFromButtons(List<ButtonFeatures> entries) {
		m_popup = new JPopupMenu();
		if (entries != null)
			for (ButtonFeatures features : entries) {
				JMenuItem item = new JMenuItem(features.m_trCaption == null ? "" : features.m_trCaption.toString());
				if (features.m_vIconNames != null && !features.m_vIconNames.isEmpty())
					item.setIcon(RvIconHelper.setImageIcon(features.m_pathIcons, features.m_vIconNames.get(0), features.m_iIcon == null ? 16 : features.m_iIcon));
				item.addActionListener(e -> {
					select(features);
					m_mainButton.doClick();
				});
				m_popup.add(item);
			}
		m_arrowButton.setEnabled(isEnabled() && m_popup.getComponentCount() > 0);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		m_mainButton.setEnabled(enabled);
		m_arrowButton.setEnabled(enabled);
	}

	/** Enables or disables the choice of another entry only; the main button keeps its state. */
	public void setEnabledDropDown(boolean enabled) {
		m_arrowButton.setEnabled(enabled);
	}
}
