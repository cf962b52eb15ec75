/*
 * A Swing panel for building a project licence request: the user sets duration, a limit date, DNS
 * domain, disk serial and code protection, then sends the request by mail or copies it to the
 * clipboard. The parent must call updatePanelForRequest before either button is used, because it
 * stores the window, configuration and project that formatLicenceRequest passes to LicenceRequest
 * and DataHelper. The day count and the date picker stay in step through two listeners: editing
 * the days moves the date, and picking a date rewrites the days. The last request that was built
 * and saved is kept and returned by getLicenceRequest.
 */
package panels;

import admin.CryptHelper;
import admin.DataHelper;
import admin.MySurveyAdminConfiguration;

import app.project.MySurveyProject;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;

import license.LicenceInformation;
import license.LicenceRequest;
import license.LicenseManager;
import license.MySurvey_versionInfo;
import license.ProjectLicence;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.swingx.JXDatePicker;

import projectlist.MySurveyAdminProject;

import util.components.RvUtilComponent;
import util.gen.RvUtil;
import util.gen.RvUtilDate;

public class Panel_LicenceRequest extends JPanel {

	/**
	 * Regex-escaped form of the platform file separator, so it can be used as a literal in
	 * String.split or Pattern matching.
	 */
	private final static String QUOTE = Pattern.quote(File.separator);


	private static final long serialVersionUID = 1L;
	private JButton btn_SendRequest;
	/**
	 * The next three fields are null until updatePanelForRequest sets them, and
	 * formatLicenceRequest hands them to LicenceRequest and DataHelper.
	 */
	Component parentWindow=null;
	MySurveyAdminConfiguration mySurveyConfig=null;
	MySurveyProject mproject=null;
	private LabeledTextField lf_origineLicence;
	private LabeledTextField lf_LicenceContactName;
	private JCheckBox cb_protectProjectWithCode;
	private JButton btn_RequestbyWeb;
	private JLabel lblPourContacterLe;
	private JLabel lblSupportquadricafr;
	private JLabel lblNewLabel;
	private LabeledTextField lf_ProjectID;
	private LabeledTextField lf_LicenceContactCompany;
	private JPanel panel_originofRequest;
	private LabeledTextField lf_ComputerName;
	private JPanel panel_licenceProperties;
	private JXDatePicker datePicker;
	private JCheckBox cb_linktoDomain;
	private JCheckBox cb_linkToHardDisk;
	private JTextField tf_DNSLink;
	private JCheckBox cb_LimitDate;
	private JTextField tf_durationDays;
	private JPanel panel_2;
	private JLabel lblNewLabel_1;
	private JLabel lblDate;
	private JLabel lb_licenceState;
	private JPanel panel_state;
	/**
	 * Set to true by updatePanelForRequest, which uses it to enable the editing controls and show
	 * the request-origin panel.
	 */
	private boolean requestLicenceMode;
	


	/**
	 * Stays null until formatLicenceRequest completes once without an exception, and is then
	 * replaced on each later success.
	 */
	private LicenceRequest licenceRequest=null;
	private JLabel label;
	private JButton btnCopierLaDemande;
	private JComboBox<Path> cb_HardDiskRoot;


	/**
	 * Callers get null if no request has yet been built and saved.
	 */
	public LicenceRequest getLicenceRequest() {
		return licenceRequest;
	}

	/**
	 * Create a Panel to request a Licence.
	 */
	public Panel_LicenceRequest()
	{
		initializeGUI();
	}

	private final void initializeGUI() 
	{
		setLayout(new MigLayout("", "[grow,left]", "[185px][]"));

		Font fieldSmallFont = new Font("Arial", Font.BOLD, 10);

		



		JPanel panelLicenceRequest = new JPanel();
		panelLicenceRequest.setLayout(new MigLayout("", "[grow][244.00px:n:450px,grow]", "[][][]"));
		add( panelLicenceRequest, "hidemode 3,cell 0 0,grow");
		

		panel_licenceProperties = new JPanel();
		panel_licenceProperties.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Propriétés de la licence Projet", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelLicenceRequest.add(panel_licenceProperties, "cell 0 0,grow");
		
		
		// Four columns: checkbox, label, a fixed 70px field for the day count and the date or
		// serial field, which grows.
		panel_licenceProperties.setLayout(new MigLayout("", "[250px:n][][70px:70px:70px][200px:n,grow]", "[][10px:n][][][][][][]"));
		
		
				lf_ProjectID = new LabeledTextField("getProjectID", "ID du projet", "", "ID du projet", 100, fieldSmallFont, true, true, LabeledTextField.FieldType.TEXT); 
				panel_licenceProperties.add(lf_ProjectID, "cell 0 0 4 1,growx");
		
				cb_LimitDate = new JCheckBox("Limiter la durée de la licence");
				cb_LimitDate.addActionListener(eventUnused -> 
				{
					tf_durationDays.setEnabled(cb_LimitDate.isSelected());
					datePicker.setEnabled(cb_LimitDate.isSelected());
				});
		
				panel_licenceProperties.add(cb_LimitDate, "flowx,cell 0 2");
		
		lblNewLabel_1 = new JLabel("jours: ");
		panel_licenceProperties.add(lblNewLabel_1, "cell 1 2");
		
		tf_durationDays = new JTextField();
		// Disabled until cb_LimitDate is checked, but its value of 30 is still parsed and sent by
		// formatLicenceRequest either way.
		tf_durationDays.setEnabled(false);
		// Each edit of the day count goes to onTextFieldChange, which recomputes the picker date
		// and enables or disables the mail button.
		RvUtilComponent.addChangeListener(tf_durationDays, this::onTextFieldChange);
		
		tf_durationDays.setHorizontalAlignment(SwingConstants.CENTER);
		tf_durationDays.setText("30");
		tf_durationDays.setFont(new Font("Tahoma", Font.BOLD, 16));
		panel_licenceProperties.add(tf_durationDays, "cell 2 2,grow");
		tf_durationDays.setColumns(10);
		
		lblDate = new JLabel(" date: ");
		panel_licenceProperties.add(lblDate, "flowx,cell 3 2,alignx right");
		
		
		cb_protectProjectWithCode = new JCheckBox("Protéger le projet avec un code lors du chiffrement");
		panel_licenceProperties.add(cb_protectProjectWithCode, "cell 0 3 4 1");





		

		int labelW=100;



		panel_originofRequest = new JPanel();
		panel_originofRequest.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Origine de la demande", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelLicenceRequest.add(panel_originofRequest, "hidemode 3,cell 1 0,grow");
		panel_originofRequest.setLayout(new MigLayout("", "[244.00px:n:450px,grow]", "[][][][]"));


		lf_origineLicence = new LabeledTextField("OriginLic", "Licence origine", "", "Licence origine", labelW, new Font("Arial", Font.BOLD, 10), true, true, LabeledTextField.FieldType.TEXT); 
		panel_originofRequest.add(lf_origineLicence, "cell 0 0,grow");
		lf_origineLicence.setTooltip("");

		lf_LicenceContactName = new LabeledTextField("LicContactName", "Contact licence", "", "Contact licence", labelW, new Font("Arial", Font.BOLD, 10), true, true, LabeledTextField.FieldType.TEXT); 
		panel_originofRequest.add(lf_LicenceContactName, "cell 0 1,growx");
		lf_LicenceContactName.setTooltip("Demandeur");


		lf_LicenceContactCompany = new LabeledTextField("LicCompany", "Société", "", "Société", labelW, new Font("Arial", Font.BOLD, 10), true, true, LabeledTextField.FieldType.TEXT); 
		panel_originofRequest.add(lf_LicenceContactCompany, "cell 0 2,growx");
		lf_LicenceContactCompany.setTooltip("Demandeur");

		lf_ComputerName = new LabeledTextField("originComputer", "Demandeur", "", "Demandeur", labelW, new Font("Arial", Font.BOLD, 10), true, true, LabeledTextField.FieldType.TEXT); 
		lf_ComputerName.setTooltip("Demandeur");
		panel_originofRequest.add(lf_ComputerName, "cell 0 3,grow");






		JPanel panelLicenceButtons = new JPanel();
		add(panelLicenceButtons, "cell 0 1,alignx center,growy");

		btn_SendRequest = new JButton("Demande de licence par mail");
		// true sends the request by mail, while the clipboard button below passes false. Both
		// paths save the request and build the secure string.
		btn_SendRequest.addActionListener(event -> formatLicenceRequest(true ));
		panelLicenceButtons.setLayout(new MigLayout("", "[165px][221px][]", "[40px:n]"));
		panelLicenceButtons.add(btn_SendRequest, "cell 0 0,grow");


		btn_RequestbyWeb = new JButton("Demande de licence via formulaire Web");
		btn_RequestbyWeb.setEnabled(false);
		btn_RequestbyWeb.setVisible(true);
		panelLicenceButtons.add(btn_RequestbyWeb, "flowx,cell 1 0,alignx left,growy");



		btnCopierLaDemande = new JButton("Copier la demande dans le presse-papier");
		btnCopierLaDemande.addActionListener(event -> formatLicenceRequest(false));
		panelLicenceButtons.add(btnCopierLaDemande, "cell 2 0,grow");

		cb_linkToHardDisk = new JCheckBox("Restreindre l'utilisation du projet au support physique");
		panel_licenceProperties.add(cb_linkToHardDisk, "cell 0 4 2 1");

		JTextField tfHardDiskSerial = new JTextField();
				// Lists the file system roots so the user can choose which disk's serial the
				// licence is bound to.
				cb_HardDiskRoot = new JComboBox<Path>(createRootModel());
						tfHardDiskSerial.setEditable(false);
						tfHardDiskSerial.setFont(new Font("Monospac821 BT", Font.BOLD, 11));
						tfHardDiskSerial.setHorizontalAlignment(SwingConstants.CENTER);
						tfHardDiskSerial.setColumns(10);

						// Shared by the checkbox and the root combo, so changing either one
						// refreshes the serial. The serial field is shown only while the checkbox
						// is checked.
						ActionListener l = eventUnused -> 
						{
							tfHardDiskSerial.setVisible(cb_linkToHardDisk.isSelected());
							tfHardDiskSerial.setText(getHDSerial());
						};
						cb_linkToHardDisk.addActionListener(l);
						cb_HardDiskRoot.addActionListener(l);
						
						
								panel_licenceProperties.add( cb_HardDiskRoot, "cell 2 4,grow");
								panel_licenceProperties.add( tfHardDiskSerial, "cell 3 4,grow");

		cb_linktoDomain = new JCheckBox("Associer la licence à un domaine DNS");
		// The DNS text is used only while this box is checked; otherwise formatLicenceRequest
		// sends an empty string.
		cb_linktoDomain.addActionListener(e -> tf_DNSLink.setEnabled(cb_linktoDomain.isSelected()));
		panel_licenceProperties.add(cb_linktoDomain, "flowx,cell 0 5");

		tf_DNSLink = new JTextField();
		tf_DNSLink.setFont(new Font("Monospac821 BT", Font.BOLD, 11));
		tf_DNSLink.setHorizontalAlignment(SwingConstants.CENTER);
		tf_DNSLink.setText("");
		panel_licenceProperties.add(tf_DNSLink, "cell 3 5,grow");
		tf_DNSLink.setColumns(10);
		
		datePicker = new JXDatePicker();
		datePicker.setEnabled(false);
		panel_licenceProperties.add(datePicker, "cell 3 2,alignx right,growy");
		datePicker.getEditor().setFont(new Font("Tahoma", Font.PLAIN, 14));
		// Both the popup selection and Enter in the editor recompute the day count from the chosen
		// date.
		datePicker.addActionListener(e -> 	updateDurationDaysFromDatePicker());
		datePicker.getEditor().addActionListener(e -> 	updateDurationDaysFromDatePicker());

		datePicker.getEditor().setHorizontalAlignment(SwingConstants.CENTER);
		// Starts at the current time, so the computed day count starts at 0 until a later date is
		// picked.
		datePicker.setDate(Calendar.getInstance().getTime());
		datePicker.setFormats(new DateFormat[] {new SimpleDateFormat("dd.MM.yyyy")});
		
		panel_state = new JPanel();
		panel_state.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), "Etat de la licence", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelLicenceRequest.add(panel_state, "cell 0 1,grow");
		panel_state.setLayout(new MigLayout("", "[grow]", "[]"));
		
		lb_licenceState = new JLabel("En cours de création");
		panel_state.add(lb_licenceState, "cell 0 0");
		
		panel_2 = new JPanel();
		panelLicenceRequest.add(panel_2, "cell 0 2 2 1,alignx left,growy");
		panel_2.setLayout(new MigLayout("", "[94.00]", "[grow]"));
		lblPourContacterLe = new JLabel("Pour contacter le support:");
		panel_2.add(lblPourContacterLe, "flowx,cell 0 0");

		lblSupportquadricafr = new JLabel("support@vendor.example");
		panel_2.add(lblSupportquadricafr, "cell 0 0");
		lblSupportquadricafr.setFont(new Font("Tahoma", Font.BOLD, 11));

		lblNewLabel = new JLabel(" ou téléphone :");
		panel_2.add(lblNewLabel, "cell 0 0");
		
		label = new JLabel("+33(0) 100 000 000");
		label.setFont(new Font("Tahoma", Font.BOLD, 11));
		panel_2.add(label, "cell 0 0");


	}

	/**
	 * Returns "" when disk binding is off, so both the display and the request carry an empty
	 * serial. A null serial from ProjectLicence is also mapped to "".
	 */
	private String getHDSerial() {
		if(!cb_linkToHardDisk.isSelected()) return "";
		
		Path diskLetter = (Path) cb_HardDiskRoot.getSelectedItem();
		String serial = ProjectLicence.getHDSerial( diskLetter );
		return RvUtil.defaultIfNull(serial, "");
	}

	 /**
	  * Converts each File root to a Path with File::toPath into an array the same size as
	  * File.listRoots, and wraps it in a combo model.
	  */
	 private static ComboBoxModel<Path> createRootModel() {
		
		var roots = File.listRoots();
		Path[] listRoots = RvUtil.convertArray(roots,File::toPath,new Path[roots.length]); 
		
		return new DefaultComboBoxModel<Path>(listRoots);
	}
	 
	/**
	 * The mail button is re-enabled first and disabled again on bad input. Non-numeric text such
	 * as "3x" leaves days at 0, so the picker is still moved using a delay of 0. Any other failure
	 * while setting the date also disables the button.
	 */
	private void onTextFieldChange(ChangeEvent e) {

		try {
			btn_SendRequest.setEnabled(true);
			int days=0;
			try {
				days = Integer.valueOf(tf_durationDays.getText());
			} catch (NumberFormatException e1) {
				btn_SendRequest.setEnabled(false);
			}
			datePicker.setDate(RvUtilDate.getCalendarDelay(days));

		} catch (Exception e1) {
			btn_SendRequest.setEnabled(false);

		}

	}
	private void updateDurationDaysFromDatePicker()
	{
		Date limitDate = datePicker.getDate();
		Date now = new Date();
		// Milliseconds from now to the chosen date. Negative if the date is in the past.
		long diff = limitDate.getTime() - now.getTime();

		// Truncates toward zero: 36 hours gives 1 day, and -20 hours gives 0.
		long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);

		tf_durationDays.setText(String.valueOf(days));
	}

	/**
	 * Builds a LicenceRequest from the form, delivers it, saves it under the project's admin
	 * folder, then computes and stores the secure string. The panel keeps the request only after
	 * all of these steps succeed. A non-numeric day count disables the mail button and builds
	 * nothing. I/O or URI failures are printed and leave the previous request in place.
	 */
	protected void formatLicenceRequest(boolean sendMail) {

		try {

			int days=0;
				// Parsed before anything is built, so bad text stops the whole request at this
				// line.
				days = Integer.valueOf(tf_durationDays.getText());


			LicenceRequest licRequest = new LicenceRequest(parentWindow, mySurveyConfig, MySurvey_versionInfo.getMySurveyVersion(), mproject);



			licRequest.setLicDays( days);
			// The day count and the picker date are sent whatever the state of cb_LimitDate.
			licRequest.setLicLimitDate( datePicker.getDate());

			licRequest.setLicDNS( cb_linktoDomain.isSelected()?tf_DNSLink.getText():"");
			licRequest.setLicHDSerial(getHDSerial());
			licRequest.setLichasCode( cb_protectProjectWithCode.isSelected());
			if(sendMail)
			{
				licRequest.sendMail();
			}
			else // PressePapier
			{
				licRequest.copyToClipboard();
			}
			
			// The save happens after mail or clipboard delivery, so a delivery exception skips
			// both the save and the secure string.
			File fbasePath = DataHelper.getAdminFolderForProject(parentWindow, mySurveyConfig, mproject);
			licRequest.saveLicenceRequestWithAutomatedName(fbasePath.toPath());
			
			// Derived from the request date, origin licence ID and project ID, which all come from
			// the request just built.
			String secureString = CryptHelper.createCryptokey(licRequest.getRequestDateStr(),licRequest.getOriginlicenceID(),licRequest.getProjectID());
			licRequest.setSecureString(secureString);
			
			this.licenceRequest = licRequest;

		} catch (NumberFormatException e) {

			btn_SendRequest.setEnabled(false);
		} catch (IOException | URISyntaxException e) {
			e.printStackTrace();
		}


	}



	/**
	 * Stores the context needed by formatLicenceRequest, enables the editing controls and fills
	 * the read-only origin fields. Call it before any request button is used. The project must be
	 * a MySurveyProject, because it is stored in mproject.
	 */
	public void updatePanelForRequest(Component parentFrame, MySurveyAdminConfiguration mySurveyConfig, MySurveyAdminProject project ) {


		requestLicenceMode=true;
		this.parentWindow=parentFrame;
		this.mySurveyConfig=mySurveyConfig;
		this.mproject=project;

		panel_originofRequest.setVisible(requestLicenceMode);
		tf_durationDays.setEditable(requestLicenceMode);
		cb_LimitDate.setEnabled(requestLicenceMode);
		cb_linktoDomain.setEnabled(requestLicenceMode);
		cb_linkToHardDisk.setEnabled(false);
		cb_protectProjectWithCode.setEnabled(requestLicenceMode);

		cb_linkToHardDisk.setEnabled(requestLicenceMode);
		cb_linkToHardDisk.setToolTipText("Permet de limiter l'utilisation du projet sur le support sur lequel il aura été généré.");

		
		// Keeps the day field, date picker and DNS field in step with their checkboxes, whose
		// state may already be set from an earlier call.
		tf_durationDays.setEnabled(cb_LimitDate.isSelected());
		datePicker.setEnabled(cb_LimitDate.isSelected());
		
		tf_DNSLink.setEnabled(cb_linktoDomain.isSelected());

		// The project field is always filled. The licence origin, contact, company and "user @
		// host" fields are filled only when the configuration has a licence manager.
		lf_ProjectID.setInitialText(mproject.getProjectID(true));
		LicenseManager lic= mySurveyConfig.getLicenseManager();
		if(lic!=null)
		{
			String hostComputerName = mySurveyConfig.get_HOSTCOMPUTER_NAME();
			String hostUserName = mySurveyConfig.get_HOSTUSER_NAME();
			lf_origineLicence.setInitialText(lic.getLicenseID());
			lf_LicenceContactName.setInitialText(lic.getUserField(LicenceInformation.LicenseUserField.USER_NAME));
			lf_LicenceContactCompany.setInitialText(lic.getUserField(LicenceInformation.LicenseUserField.USER_COMPANY));
			lf_ComputerName.setInitialText(hostUserName+" @ "+hostComputerName);
		}
	}



}
