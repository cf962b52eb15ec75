/*
 * Builds a modal dialog with one button per point-of-view view held by the core, plus a single
 * Cancel option, and records which view the user picked. The buttons sit inside a JOptionPane that
 * serves as the content pane. A button click parses its index from the action command into
 * selectedViewIndex and disposes the dialog. Cancel or the close box only hide the dialog and
 * leave the index at -1, so callers show the dialog, which blocks while modal, and then read
 * selectedViewIndex().
 */
package main;

import dockingframes.DF_PovView;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import preferences.Translation;

import util.HTMLformat;
import util.resource.Rv_Resourceloader;

class MySurveyViewSelectionCustomDialog extends JDialog implements ActionListener, PropertyChangeListener {
	private static final long serialVersionUID = 1L;
	private MySurveyAppState appState;
	
	private JOptionPane optionPane;
	/**
	 * -1 means no view was chosen, and it stays -1 after Cancel or after closing the window.
	 */
	private int selectedViewIndex =-1;
	public int selectedViewIndex () {
		return this.selectedViewIndex;
	}
	/**
	 * This is the only option label, padded with spaces to widen the Cancel button.
	 */
	private Object[] options = {"     "+Translation.getString("MySurveyAppState.ttc.Cancel")+"     "};//entry in localized language in .properties file /resource folder

	public MySurveyViewSelectionCustomDialog(Frame aFrame, MySurveyAppState appState) {
		super(aFrame, true);

		this.appState = appState;
		setTitle(Translation.getString("MySurveyAppState.ttc.viewSelect"));
		JPanel pane = new JPanel();
		setResizable(false);
		DF_PovView[] povviews = this.appState.getCore().df_PovViews();
		if (povviews != null) {
			
			// ctr always equals i, so each button's action command ends with the array index of
			// its view.
			int ctr = 0;
			int length = povviews.length;
			// When a second view can't be shown, only the first view gets a button, and a wrapped
			// explanatory label is added before it.
			if (!appState.canDisplaySecondPovView()) {
				length = Math.min(length, 1);
			
				JLabel lbl = new JLabel();
					String text = HTMLformat.wrap(Translation.getString("MySurveyAppState.ttc.disabledSecondView"));

				lbl.setText(text);
				this.setMaximumSize(new Dimension(350, 350));
				pane.add(lbl);
			}		

			for (int i = 0; i < length; i++) {
				DF_PovView povview = povviews[i];
				JButton button = new JButton(povview.panel().customName());
				button.setFont(new Font("Verdana", Font.BOLD, 14));
				button.setBackground(povview.panel().customColor());
				button.setActionCommand("SELECT VIEW" + ctr);
				button.setPreferredSize(new Dimension(100, 50));
				button.addActionListener(this);
				pane.add(button);
				ctr++;
			}
		}

		
		Icon icn = new ImageIcon(Rv_Resourceloader.getResource("noicon.png"));
		optionPane = new JOptionPane(pane, JOptionPane.WARNING_MESSAGE, JOptionPane.DEFAULT_OPTION, icn, options, options[0]);

		setContentPane(optionPane);

		// Handle window closing correctly.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// Closing through the title bar sets the pane value, which fires propertyChange to hide
		// the dialog without touching selectedViewIndex.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				// Instead of directly closing the window,
				// we're going to change the JOptionPane's
				// value property.

				optionPane.setValue(new Integer(-1));
			}
		});

		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent ce) {
			}
		});

		// Register an event handler that reacts to option pane state changes.
		optionPane.addPropertyChangeListener(this);
	}

	/** This method handles events for the buttons. */
	public void actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();

		if ((actionCommand.contains("SELECT VIEW"))) {
			// For example, "SELECT VIEW1" splits into ["", "1"], so the last part gives index 1.
			String[] tmpSplit = actionCommand.split("SELECT VIEW");
			String indexText= tmpSplit[tmpSplit.length -1].trim();
			selectedViewIndex  = Integer.parseInt(indexText);
			setVisible(false);
			dispose();
			return;
		}
	}

	/** This method reacts to state changes in the option pane. */
	public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();
		if (isVisible() && (e.getSource() == optionPane) && (JOptionPane.VALUE_PROPERTY.equals(prop) || JOptionPane.INPUT_VALUE_PROPERTY.equals(prop))) {
			optionPane.getValue();
			// Hiding returns control to the caller of setVisible, but unlike a button click the
			// dialog is not disposed here.
			setVisible(false);
		}
	}

}
