/*
 * Modal dialog that asks which element families to export and whether to write into an existing
 * template or a new file. The constructor builds the family checkboxes, two mutually exclusive
 * mode radio buttons and OK/Cancel buttons. showDialog blocks until OK or Cancel hides the dialog.
 * It returns JOptionPane.OK_OPTION only after OK; any other close keeps CANCEL_OPTION. Callers
 * then read getSelectedFamilies and isExportIntoExistingTemplate, which still work because the
 * dialog is hidden, not disposed.
 */
package orys.view;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import util.RvTranslation;
import util.logging.Rvlog;

public class RvDACOptionsDialog extends JDialog {
	private final JPanel contentPanel = new JPanel();
	private JCheckBox m_cb_platinesRails;
	private JCheckBox m_cb_Sleeves;
	private JCheckBox m_cb_EarthingTerminals;
	private JCheckBox m_cb_DoorFrames;
	private JRadioButton m_rb_exportIntoExistingTemplate;
	private JRadioButton	m_rb_ExportIntoNewFile;
	
	/**
	 * Starts as cancel and is reset to cancel on every showDialog, so only an OK click yields
	 * OK_OPTION.
	 */
	private int	dialogresult	= JOptionPane.CANCEL_OPTION;
	/**
	 * Groups the two export-mode radio buttons so that exactly one stays selected.
	 */
	private final ButtonGroup buttonGroup = new ButtonGroup();
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Opens the dialog without a parent window for standalone display.
		try {
			RvDACOptionsDialog dialog = new RvDACOptionsDialog(null);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
	/**
	 * Any family outside the four known names returns false; a null family throws
	 * NullPointerException, because a switch on a null String does.
	 */
	public boolean isFamilySelected(String family) {
		switch(family) {
		case "PLATINE ANCRAGE": return m_cb_platinesRails.isSelected();
		case "SLEEVE": return m_cb_Sleeves.isSelected();
		case "EARTHING TERMINAL" : return m_cb_EarthingTerminals.isSelected();
		case "DOOR" : return m_cb_DoorFrames.isSelected();
		}
		return false;
	}
	/**
	 * Families are listed in a fixed order; the list is empty when no box is checked.
	 */
	public List<String> getSelectedFamilies(){
		List<String> selectedFamiliesLst = new ArrayList<>();
		if(isFamilySelected("PLATINE ANCRAGE")) selectedFamiliesLst.add("PLATINE ANCRAGE");
		if(isFamilySelected("SLEEVE")) selectedFamiliesLst.add("SLEEVE");
		if(isFamilySelected("EARTHING TERMINAL")) selectedFamiliesLst.add("EARTHING TERMINAL");
		if(isFamilySelected("DOOR")) selectedFamiliesLst.add("DOOR");
		return selectedFamiliesLst;
	}
	/**
	 * True unless the new-file option was chosen, since the existing-template option is
	 * preselected.
	 */
	public boolean isExportIntoExistingTemplate() {
		return m_rb_exportIntoExistingTemplate.isSelected();
	}
	/**
	 * Create the dialog.
	 */
	public RvDACOptionsDialog(Window parent) {
		// Application modality makes setVisible(true) block until the dialog is hidden again.
		super(parent,Dialog.ModalityType.APPLICATION_MODAL);		
		setLocationRelativeTo(parent);
		setTitle(RvTranslation.getString("RvElementGCFrame.ttc.optionDialog"));
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new MigLayout("", "[400px:270px,grow]", "[][]"));
		{
			JPanel panel = new JPanel();
			panel.setBorder(new TitledBorder(null, (new RvTranslation("RvElementGCFrame.ttc.objectExportSelection")).toString(), TitledBorder.LEADING, TitledBorder.TOP, null, null));
			contentPanel.add(panel, "cell 0 0,grow");
			panel.setLayout(new MigLayout("", "[grow]", "[][][]"));
			{
				m_cb_platinesRails = new JCheckBox((new RvTranslation("RvElementGCFrame.ttc.exportAnalysisResultPlatinesRails")).toString());
				panel.add(m_cb_platinesRails, "cell 0 0");
			}
			{
				m_cb_Sleeves = new JCheckBox((new RvTranslation("RvElementGCFrame.ttc.exportResultSleeves")).toString());
				panel.add(m_cb_Sleeves, "cell 0 2");
			}
			{
				m_cb_EarthingTerminals = new JCheckBox((new RvTranslation("RvElementGCFrame.ttc.exportResultEATR")).toString());
				panel.add(m_cb_EarthingTerminals, "cell 0 2");
			}
			{
				m_cb_DoorFrames = new JCheckBox((new RvTranslation("RvElementGCFrame.ttc.exportResultDoorFrames")).toString());
				panel.add(m_cb_DoorFrames, "cell 0 2");
			}
		}
		{
			JPanel panel = new JPanel();
			contentPanel.add(panel, "cell 0 1,grow");
			panel.setLayout(new MigLayout("", "[grow]", "[][]"));
			{
				m_rb_exportIntoExistingTemplate = new JRadioButton((new RvTranslation("RvElementGCFrame.ttc.exportModeExistingFile")).toString());
				buttonGroup.add(m_rb_exportIntoExistingTemplate);
				panel.add(m_rb_exportIntoExistingTemplate, "cell 0 0");
			}
			{
				m_rb_ExportIntoNewFile = new JRadioButton((new RvTranslation("RvElementGCFrame.ttc.exportModeNewFile")).toString());
				buttonGroup.add(m_rb_ExportIntoNewFile);
				panel.add(m_rb_ExportIntoNewFile, "cell 0 1,growx");
			}
			// Preselects the existing-template mode so the group never starts with neither option
			// selected.
			m_rb_exportIntoExistingTemplate.setSelected(true);
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				// Sets OK and hides without disposing, so a caller can read the selections and
				// show the dialog again.
				okButton.addActionListener((ActionEvent e) -> applyAndClose());
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Pressing Enter anywhere in the dialog triggers OK.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Cancel");
				cancelButton.addActionListener((ActionEvent e) -> cancelAndClose());
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
		pack();
	}
	public int showDialog(Component parent) {
		setLocationRelativeTo(parent);
		// Without this reset, a reused dialog could return a previous OK when closed from the
		// window frame.
		dialogresult = JOptionPane.CANCEL_OPTION;
		// Returns only after applyAndClose or cancelAndClose hides the dialog, or the window is
		// closed.
		setVisible(true);
		return dialogresult;
	}
	public void applyAndClose() {
		dialogresult = JOptionPane.OK_OPTION;
		// Hiding the dialog unblocks the setVisible(true) call in showDialog, which then returns
		// the stored result.
		setVisible(false);
	}
	public void cancelAndClose() {
		dialogresult = JOptionPane.CANCEL_OPTION;
		setVisible(false);
	}
}
