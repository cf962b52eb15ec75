/*
 * Builds an always-on-top frame for editing a scenario's top chrono anchor, with a name field, a
 * button that opens a date-time picker, and OK, cancel and help buttons. The constructor lays out
 * and shows the frame itself. While the frame has focus it is registered as a keyboard consumer
 * with the application state, and it is removed again when focus is lost. On OK the anchor, new or
 * existing, is written back into the scenario, and the picker's date is read only at that moment.
 */
package planning.IHM;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import planning.RvMy4DPlanning;
import planning.helper.RvTopChrono;
import planning.my4DElement.scenario.My4DynScenario;

import util.RvTranslation;
import util.components.ButtonFeatures;

import view.gen.IEventConsumer;

public class My4DTopChronoAnchorFreePanel extends JFrame implements IEventConsumer.KeyboardOnly, MouseListener {

	private JPanel contentPane;

	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
			}
		});
	}

	private RvMy4DPlanning m_my4DPlanning = null;
	/**
	 * Each click on the top chrono button replaces this with a new picker, and the OK handler
	 * reads the date from the latest one.
	 */
	private RvDateTimePicker m_dateTimePicker;
	My4DynScenario m_scenario = null;
	/**
	 * The anchor being edited: the scenario's existing anchor when its anchor type is 1, otherwise
	 * null until OK creates one.
	 */
	private RvTopChrono m_topChronoAnchor = null;


	public My4DTopChronoAnchorFreePanel(RvMy4DPlanning my4DPlanning, My4DynScenario scenario)
	{
		setTitle("Top Chrono");
		contentPane = new JPanel();
		JPanel mainPanel;

		m_my4DPlanning = my4DPlanning;
		m_scenario = scenario;

		// With no scenario the constructor stops here, leaving a frame with no components that is
		// never sized or shown.
		if(m_scenario == null)
		{
			return;
		}

		mainPanel = new JPanel();
		contentPane.setLayout(new MigLayout("", "[grow]", "[][grow][grow]"));
		contentPane.add(mainPanel, "cell 0 0,grow");
		setContentPane(contentPane);
		addWindowFocusListener(new WindowFocusListener() {
			@Override
			public void windowLostFocus(WindowEvent e) {
				my4DPlanning.getAppState().removeConsumer(My4DTopChronoAnchorFreePanel.this);
			}
			@Override
			public void windowGainedFocus(WindowEvent e) {
				my4DPlanning.getAppState().pushConsumer(My4DTopChronoAnchorFreePanel.this);
			}
		});

		// For any other anchor type the field stays null, so the form starts blank and OK builds a
		// fresh RvTopChrono that replaces the scenario's anchor.
		if(m_scenario.getTopChronoAnchorType() == 1)
			m_topChronoAnchor = (RvTopChrono)m_scenario.getTopChronoAnchor();

		mainPanel.setLayout(new MigLayout("", "[grow]", "[][35.00][grow]"));
		mainPanel.setBorder(
				new TitledBorder(
						new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), "Paramètres Top Chrono",
						TitledBorder.CENTER, TitledBorder.TOP, null, null));

		JLabel nameLabel = new JLabel("Nom:");
		mainPanel.add(nameLabel, "cell 0 0,growx");

		JTextField nameTF = new JTextField();
		nameTF.setText((m_topChronoAnchor != null) ? m_topChronoAnchor.getName() : "");

		nameTF.setColumns(10);
		mainPanel.add(nameTF, "cell 1 0,growx");

		JLabel startDateLabel = new JLabel("Top Chrono:");
		mainPanel.add(startDateLabel, "cell 0 1,growx");

		final JButton startDateButton = new JButton("Choisir top chrono");
		startDateButton.addActionListener(
				(l) -> {
					// Seeds the picker with the existing anchor's start date, or with the current
					// time when there is no anchor yet.
					Date date = null;
					if(m_topChronoAnchor != null)
					{
						date = m_topChronoAnchor.getStartDate().getTime();
					}
					else
					{
						date = new Date();
					}
					m_dateTimePicker = new RvDateTimePicker(RvDateTimePicker.DATETIME, date);}
				);

		mainPanel.add(startDateButton, "flowx,cell 1 1,growx");

		JPanel footerPanel = new JPanel();
		contentPane.add(footerPanel, "cell 0 1,alignx right,growy");
		JButton okButton = new JButton("OK");
		okButton.addActionListener((l)->
			{
				String name = nameTF.getText();
				if(m_topChronoAnchor == null)
					m_topChronoAnchor = new RvTopChrono();
				m_topChronoAnchor.setName(name);
				// Dates are only updated when a top chrono has been picked
				if(m_dateTimePicker != null)
				{
					m_topChronoAnchor.getStartDate().setTime(m_dateTimePicker.getDate());
					// Start and end both receive the same picked instant.
					m_topChronoAnchor.getEndDate().setTime(m_dateTimePicker.getDate());
				}
				// The anchor is stored back even if it was already the scenario's, so that a newly
				// created one gets attached.
				m_scenario.setTopChronoAnchor(m_topChronoAnchor);
				// The frame is hidden, not disposed, so its fields and picker persist.
				this.setVisible(false);
			}
				);

		// Three cells in one row: help at column 0, OK at column 1 and cancel at column 2.
		footerPanel.setLayout(new MigLayout("", "[89px][89px]", "[23px]"));
		footerPanel.add(okButton, "cell 1 0,growx,aligny top");

		JButton cancelButton = new JButton("ANNULER");
		cancelButton.addActionListener((l)-> {this.setVisible(false);});
		footerPanel.add(cancelButton, "cell 2 0,alignx left,aligny top");

		{
			String iconName = "";
			String iconPath = "";
			int iconSize = 32;


			iconName = "infos.png";
			iconPath = "PROGRAMDATA/RESOURCES/icons/";

			// The same icon file is used for all four button states.
			String iconStd = iconName;
			String iconSelected = iconName;
			String iconHovered = iconName;
			String iconSelectedHovered = iconName;

			String actionCmd = null;
			// The help button's tooltip is the HTML text built by getPopupDescription.
			RvTranslation tooltip = new RvTranslation(getPopupDescription());
			Action action = new AbstractAction("") {
				public void actionPerformed(ActionEvent e) {
				}
			};

			JButton m_helpButton = ButtonFeatures.createButton(null,iconStd, iconSelected, iconHovered, iconSelectedHovered, iconPath, actionCmd, action, tooltip, iconSize);
			m_helpButton.setSelected(false);

			footerPanel.add(m_helpButton, "cell 0 0,alignx left,aligny top");

		}

		setAlwaysOnTop(true);
		setBounds(100, 100, 450, 300);
		setPreferredSize(new Dimension(400,200));
		setLocationRelativeTo(null);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		setVisible(true);
		pack();
	}



	/**
	 * Builds the HTML help text for the tooltip. The title is a fixed non-null string, so the
	 * heading is always included.
	 */
	public String getPopupDescription()
	{
		String title = "Aide";

		String content = "<HTML>";
		content += "  <BODY>";
		if(title != null)
		{
			content += "<H2><font color=\"black\">" + title + "</H2></font>";
		}
		content += "<p>Nom:</p>";
		content += "<p>- Choisir un nom de Top Chrono (Optionnel).</p>";
		content += "<p></p>";
		content += "<p>Top Chrono:</p>";
		content += "<p>- Cliquez sur le bouton Top Chrono pour en définir un.</p>";
		content += "<p></p>";
		content += "  </BODY>";
		content += "</HTML>";
		return content;
	}


	/**
	 * Returns true for every key, Control included, so each key event that reaches this consumer
	 * is reported as consumed.
	 */
	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		switch(e.getKeyCode()){
			case (KeyEvent.VK_CONTROL) : {

				break;}
			default:
				return true;
		}
		return true;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

}
