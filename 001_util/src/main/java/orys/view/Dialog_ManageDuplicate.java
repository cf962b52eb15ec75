/*
 * Modal dialog that asks how to handle an element whose identifier already exists during an
 * import. The four action buttons (skip, replace, skip all, replace all) and the cancel button
 * each store one RvIoElementGC.RESPONSE value and dispose the dialog. Closing the window or
 * pressing Escape goes through the window-closing event, which records CANCEL. Because the dialog
 * is application-modal, making it visible blocks until it closes, so the caller reads getResponse
 * afterwards.
 */
package orys.view;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import orys.io.RvIoElementGC;

import util.RvTranslation;

public class Dialog_ManageDuplicate extends JDialog {
	private final JPanel	contentPanel	= new JPanel();
	private JLabel			lblduplicateObject;

	/**
	 * Overwrites the headline with the duplicate notification built from the identifier alone; the
	 * name argument does not reach the text.
	 */
	public void setabelDuplicateObject(String ObjectID, String ObjectName) {
		lblduplicateObject
				.setText(RvTranslation.getString("Dialog_DACImport.ttc.DuplicateNotif1", ObjectID));
	}

	/**
	 * Starts as NOTHING; the buttons and window closing replace it with a concrete choice.
	 */
	private RvIoElementGC.RESPONSE m_response = RvIoElementGC.RESPONSE.NOTHING;

	public RvIoElementGC.RESPONSE getResponse() {
		return m_response;
	}

	public Dialog_ManageDuplicate(Frame parent, String ObjectName, String ObjectFamily) {
		super(parent, "", true);
		initUI(ObjectName, ObjectFamily);
	}

	/**
	 * Escape is turned into a WINDOW_CLOSING event rather than a direct dispose, so it passes
	 * through the window listener and records CANCEL like the title-bar close.
	 */
	ActionListener escapeKeyActionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent actionEvent) {
			dispatchEvent(new WindowEvent(Dialog_ManageDuplicate.this, WindowEvent.WINDOW_CLOSING));
		}
	};

	public void initUI(String ObjectName, String ObjectFamily) {
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component inside the dialog has
		// focus.
		rootPane.registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		setType(Type.UTILITY);
		setModalityType(ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle(RvTranslation.getString("Dialog_DACImport.ttc.DuplicateIDFound"));
		// setModal(true) keeps the application-wide modality set just above, since a modal
		// dialog's default modality type is application-modal.
		setModal(true);
		setBounds(100, 100, 447, 357);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Ten single-column rows. Rows 2 and 6 are never filled and have a 15-pixel minimum, so
		// they act as gaps between the headline labels, the single-element actions and the
		// apply-to-all actions.
		contentPanel.setLayout(new MigLayout("", "[grow]", "[][][15px:n][][][][15px:n][][][]"));
		{
			// The initial text is formatted with the name and family; setabelDuplicateObject can
			// later replace it.
			lblduplicateObject = new JLabel(RvTranslation.getString("Dialog_DACImport.ttc.DuplicateNotif1",
					ObjectName, ObjectFamily));
			lblduplicateObject.setFont(new Font("Tahoma", Font.BOLD, 11));
			contentPanel.add(lblduplicateObject, "cell 0 0");
		}
		{
			JLabel lblNewLabel_1 = new JLabel(
					RvTranslation.getString("Dialog_DACImport.ttc.DuplicateNotif2"));
			contentPanel.add(lblNewLabel_1, "cell 0 1");
		}
		{
			JLabel lblNewLabel_2 = new JLabel(
					RvTranslation.getString("Dialog_DACImport.ttc.DuplicateNotif3"));
			lblNewLabel_2.setFont(new Font("Tahoma", Font.BOLD, 11));
			contentPanel.add(lblNewLabel_2, "cell 0 3");
		}
		{
			JButton btnSkip = new JButton(RvTranslation.getString("Dialog_DACImport.ttc.btnSkip"));
			btnSkip.setHorizontalAlignment(SwingConstants.LEFT);
			btnSkip.setIcon(util.components.RvIconHelper.setImageIcon("icons/dialogues/importduplicate",
					"skip.png", 32));
			contentPanel.add(btnSkip, "cell 0 4,growx");
			// Each action listener sets the response before dispose, so the value is in place when
			// the blocked caller resumes.
			btnSkip.addActionListener((ActionEvent e) -> {
				m_response = RvIoElementGC.RESPONSE.SKIP;
				dispose();
			});
		}
		{
			JButton btnReplace = new JButton(
					RvTranslation.getString("Dialog_DACImport.ttc.btnReplace"));
			btnReplace.setHorizontalAlignment(SwingConstants.LEFT);
			btnReplace.setIcon(util.components.RvIconHelper.setImageIcon("icons/dialogues/importduplicate",
					"replace.png", 32));
			contentPanel.add(btnReplace, "cell 0 5,growx");
			btnReplace.addActionListener((ActionEvent e) -> {
				m_response = RvIoElementGC.RESPONSE.REPLACE;
				dispose();
			});
		}
		{
			JLabel lbl_actionAll = new JLabel(
					RvTranslation.getString("Dialog_DACImport.ttc.DuplicateNotif4"));
			lbl_actionAll.setFont(new Font("Tahoma", Font.BOLD, 11));
			contentPanel.add(lbl_actionAll, "cell 0 7");
		}
		{
			JButton btnPassAll = new JButton(RvTranslation.getString("Dialog_DACImport.ttc.btnSkipAll"));
			btnPassAll.setHorizontalAlignment(SwingConstants.LEFT);
			btnPassAll.setIcon(util.components.RvIconHelper.setImageIcon("icons/dialogues/importduplicate",
					"skipall.png", 32));
			contentPanel.add(btnPassAll, "cell 0 8,growx");
			btnPassAll.addActionListener((ActionEvent e) -> {
				m_response = RvIoElementGC.RESPONSE.SKIPALL;
				dispose();
			});
		}
		{
			JButton btnReplaceAll = new JButton(
					RvTranslation.getString("Dialog_DACImport.ttc.btnReplaceAll"));
			btnReplaceAll.setHorizontalAlignment(SwingConstants.LEFT);
			btnReplaceAll.setIcon(util.components.RvIconHelper.setImageIcon("icons/dialogues/importduplicate",
					"replaceall.png", 32));
			contentPanel.add(btnReplaceAll, "cell 0 9,growx");
			btnReplaceAll.addActionListener((ActionEvent e) -> {
				m_response = RvIoElementGC.RESPONSE.REPLACEALL;
				dispose();
			});
		}
		{
			JPanel buttonPane = new JPanel();
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton cancelButton = new JButton(
						RvTranslation.getString("Dialog_DACImport.ttc.cancelImport"));
				cancelButton.setIcon(util.components.RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel.png", 32));
				// Cancel stores CANCEL and disposes, the same result as closing the window.
				cancelButton.addActionListener((ActionEvent e) -> {
					m_response = RvIoElementGC.RESPONSE.CANCEL;
					dispose();
				});
				buttonPane.setLayout(new MigLayout("", "[173px,grow]", "[23px]"));
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton, "cell 0 0,alignx center,aligny top");
			}
		}

		// With DISPOSE_ON_CLOSE the window closes after this handler, so closing always ends with
		// CANCEL whatever was chosen before.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {

				m_response = RvIoElementGC.RESPONSE.CANCEL;
			}
		});
		// pack resizes the dialog to its preferred size, replacing the width and height from
		// setBounds while keeping its position.
		pack();
	}
}
