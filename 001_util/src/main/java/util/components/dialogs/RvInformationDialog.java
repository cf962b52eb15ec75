/*
 * Builds a modal, fixed-size utility dialog that shows a message, optionally preceded by a
 * 16-pixel icon, above a bar holding a check box and OK and Annuler buttons. The constructor lays
 * everything out with MigLayout. Both buttons and the window's close action just dispose the
 * dialog, so a caller that needs the user's choice reads the check box through its getter once the
 * dialog has closed.
 */
package util.components.dialogs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

import util.components.RvIconHelper;

@SuppressWarnings("serial")
public class RvInformationDialog extends JDialog {
	private JPanel contentPane;
	static Point mouseDownCompCoords = null;
	private JLabel labelMessage;
	private JPanel panel_Information;
	private JLabel label_icon;
    private JPanel panel;
    private JButton btn_OK;
    private JCheckBox cb_dontAskAgain;
    private JButton btn_cancel;

    
    /**
	 * @return the labelMessage
	 */
	public JLabel getLabelMessage() {
		return labelMessage;
	}

	/**
	 * @param labelMessage the labelMessage to set
	 */
	public void setLabelMessage(String labelMessage) {
		// Only the text of the label built in the constructor changes, so the component returned
		// by getLabelMessage stays the same object.
		this.labelMessage.setText(labelMessage);
	}
	

	/**
	 * @return the cb_dontAskAgain
	 */
	public JCheckBox getcheckBoxDontAskAgain() {
		return cb_dontAskAgain;
	}

    /**
	 * Constructor
	 */
	public RvInformationDialog(Window parentFrame, String message, boolean displayCancelButton, boolean displayDontAskAgain, String iconPath) {
		// APPLICATION_MODAL blocks input to the application's other windows until this dialog is
		// disposed.
		super(parentFrame, ModalityType.APPLICATION_MODAL);
		this.setType(Type.UTILITY);
		this.setResizable(false);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		contentPane = new JPanel();
		contentPane.setBorder(new LineBorder(new Color(0, 0, 0)));
		setContentPane(contentPane);
		
		// One growing column with two rows: row 0 holds the message area and grows, and row 1
		// holds the button bar with a minimum height of 10px.
		contentPane.setLayout(new MigLayout("ins 0", "[grow]", "[grow][10px:n]"));
		
		panel_Information = new JPanel();
		panel_Information.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		contentPane.add(panel_Information, "cell 0 0,grow");
		panel_Information.setLayout(new MigLayout("", "[][393px]", "[79px,grow]"));
		
		// The icon cell is filled only when a non-empty path is given; otherwise column 0 stays
		// empty and label_icon remains null.
		if (iconPath != null && !iconPath.equals("")) {
			ImageIcon icon = RvIconHelper.setImageIcon("", iconPath, 16);
			label_icon = new JLabel("");

			label_icon.setIcon(icon);
		
			panel_Information.add(label_icon, "cell 0 0");
		}

		labelMessage = new JLabel(message);
		labelMessage.setHorizontalAlignment(SwingConstants.CENTER);
		panel_Information.add(labelMessage, "cell 1 0,grow");
		panel_Information.setVisible(true);
		
	    panel = new JPanel();
	    // hidemode 3 makes MigLayout reserve no space for this bar while it is hidden.
	    contentPane.add(panel, "hidemode 3,cell 0 1,grow");
	    panel.setLayout(new MigLayout("", "[][307.00,grow]", "[]"));
	    
			
		cb_dontAskAgain = new JCheckBox("Ne plus afficher cette information");
		panel.add(cb_dontAskAgain, "cell 0 0");
		
		btn_OK = new JButton("OK");
		btn_OK.setFont(new Font("Tahoma", Font.PLAIN, 12));
		// flowx lets OK and Annuler share cell 1 0 side by side, both aligned to the right edge.
		panel.add(btn_OK, "flowx,cell 1 0,alignx right,growy");
		btn_OK.addActionListener(e -> dispose());
		
		btn_cancel = new JButton("Annuler");
		btn_cancel.setFont(new Font("Tahoma", Font.PLAIN, 12));
		panel.add(btn_cancel, "cell 1 0,alignx right,growy");
		btn_cancel.addActionListener(e -> dispose());
		
        // Centres the dialog over the parent; with a null parent Swing centres it on the screen.
        this.setLocationRelativeTo(parentFrame);
	}


}
