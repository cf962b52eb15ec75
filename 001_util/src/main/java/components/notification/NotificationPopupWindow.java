/*
 * The popup frame that holds the notification list: an etched title bar, a vertically scrolling
 * display area and a footer with a filter combo and a "remove all" button. The class holds no
 * notification logic. Callers reach the display area, scroll pane, combo and button through the
 * getters, put rendered notifications into the display area and attach their own listeners. render
 * sizes the frame to a given window dimension and lays it out again.
 */
package components.notification;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

import util.RvTranslation;

public class NotificationPopupWindow extends JPanel
{
	private JButton	m_btnClearAll;
	private JComboBox m_comboBoxFilters;
	private JPanel m_notificationDisplayArea;
	private JPanel m_titleBar;
	private JPanel panel;
	private JScrollPane m_scrollPane;

	/**
	 * Create the panel.
	 */
	public NotificationPopupWindow()
	{
		setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
		
		// One column capped at 500 pixels; the middle row, which holds the scroll pane, takes the
		// extra height.
		setLayout(new MigLayout("", "[::500px,grow]", "[][grow][]"));
		
		m_titleBar = new JPanel();
		m_titleBar.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		add(m_titleBar, "cell 0 0,alignx right,growy");
		
		m_scrollPane = new JScrollPane();
		// With horizontal scrolling turned off and a vertical bar always shown, notifications must
		// fit the viewport width and can only overflow downward.
		m_scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		m_scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		add(m_scrollPane, "cell 0 1,grow");
		
		m_notificationDisplayArea = new JPanel();
		m_scrollPane.setViewportView(m_notificationDisplayArea);
		// Notifications stack top to bottom in the order they are added.
		m_notificationDisplayArea.setLayout(new BoxLayout(m_notificationDisplayArea, BoxLayout.Y_AXIS));
		
		panel = new JPanel();
		add(panel, "cell 0 2,grow");
		panel.setLayout(new MigLayout("", "[165.00][grow][]", "[]"));
		
		m_comboBoxFilters = new JComboBox();
		panel.add(m_comboBoxFilters, "flowx,cell 0 0,growx");
		
		// The button label is looked up through RvTranslation.
		m_btnClearAll = new JButton(RvTranslation.getString("MySurveyAppState.ttc.removeAll")); //NON-NLS
		panel.add(m_btnClearAll, "cell 2 0");
		
		JLabel lblNotificationsNouvelles = new JLabel("Notifications");
		lblNotificationsNouvelles.setToolTipText("Notifications");
		m_titleBar.add(lblNotificationsNouvelles);
	}

	public Component render(Dimension windowSize)
	{
		setPreferredSize(windowSize);
		setMaximumSize(windowSize);
		// The scroll pane is held to the window width but may grow to any height.
		m_scrollPane.setMaximumSize(new Dimension((int)windowSize.getWidth(), Integer.MAX_VALUE));
		// Reads the viewport's current width, so this cap follows the width from the most recent
		// layout pass rather than the new windowSize.
		m_notificationDisplayArea.setMaximumSize(new Dimension(m_scrollPane.getViewport().getWidth(), Integer.MAX_VALUE));
		m_notificationDisplayArea.getPreferredSize();
		this.getPreferredSize();
		// Revalidating after the size changes makes Swing lay out the frame again with the new
		// bounds.
		revalidate();
		repaint();
		
		return this;
	}

	public JButton getClearAllButton()
	{
		return m_btnClearAll;
	}

	public JComboBox<String> getFiltersCombo()
	{
		return m_comboBoxFilters;
	}

	public JPanel getDisplayArea()
	{
		return m_notificationDisplayArea;
	}
	
	public JScrollPane getDisplayScrollPane()
	{
		return m_scrollPane;
	}
}
