/*
 * A modal dialog that binds a survey project to a project key, a DNS domain, a licence version and
 * a licence feature, and can encrypt the project's site structure. The constructor builds the
 * layout and wires listeners; each time the dialog is shown, componentShown resets the change flag
 * and fills the controls from the project and its launch file. OK runs applyChanges, which writes
 * the link data into the launch file, optionally encrypts the plain site-structure file, then
 * writes the project. Cancel, Escape and window closing all go through DiscardAndCloseDialog,
 * which hides the dialog rather than disposing it.
 */
package panels;

import app.project.MySurveyProject;
import app.site.RvSiteStructure;

import io.files.RvCrypt;
import io.files.RvCryptoException;
import io.files.RvFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import main.launch.MySurvey_ProjectLaunchFile;
import main.launch.ProjectLaunchControl;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

import system.MySurveyConfiguration;

import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.LicenceVersion;
import util.resource.Rv_Resourceloader;

public class SecureProject_Dialog extends JDialog {

	
	
	private static final long serialVersionUID = 1L;

	/**
	 * Starts the dialog on its own with no parent, configuration or project; any exception is only
	 * logged at debug level.
	 */
	public static void main(String[] args) {
		try {
			SecureProject_Dialog dialog = new SecureProject_Dialog(null,null,null);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}
		
	/* closes the dialog with ESCAPE Key */
	ActionListener escapeKeyActionListener = e -> DiscardAndCloseDialog();


	/**
	 * Stays null unless a parent is passed; when set, the dialog is centred on it each time it is
	 * shown.
	 */
	private Window m_parent;
	
	
	/**
	 * Used here only to prefill the domain field with the host's DNS domain.
	 */
	private MySurveyConfiguration m_MySurvey_Config;
	
	private JDialog currentDialog;	
	/**
	 * Reset when the dialog is shown, accepted or discarded; when true, discarding first asks the
	 * user to confirm.
	 */
	private boolean SomeOptionshaveChanged=false;
	private final JPanel contentPanel = new JPanel();
	private JPanel panel_Fields;
	private JCheckBox cb_modifyFields;
	private JTextField tf_ProjectDisplayName;
	private JTextField tf_ProjectKEY;
	private JTextField tf_ProjectName;
	private JTextField tf_SiteOwner;
	private JTextField tf_ProjectCustomer;
	private JTextField tf_SurveyDate;
	private JTextField tf_Producer;
	private JTextField tf_Producermail;
	private JTextField tf_creationDate;
	private JTextField tf_Stations;
	private JTextField tf_DomainName;
	private JTextField tf_LicenceFeature;
	

	private JCheckBox cb_LinkToProjects=null;
	private JCheckBox cb_LinkToDomain=null;
	private JCheckBox cb_LinkToLicence=null;
	private JCheckBox cb_LinkToLicenceFeature=null;
	private JComboBox comboBox_licence ;

	private JCheckBox cb_GenerateMypProject;
	private JPanel panel_1;
	private JCheckBox cb_encryptTheSitestructure;
	private JPanel panel_2;
	private JButton okButton;
	
	/**
	 * The listeners below capture currentProject, so the project read when the dialog is shown is
	 * the same one written on OK.
	 */
	public SecureProject_Dialog(Window parent, MySurveyConfiguration mySurveyConfigParam, MySurveyProject currentProject) {
		super(parent,ModalityType.APPLICATION_MODAL);
		setResizable(false);		
		setType(Type.POPUP);
		setIconImage(Toolkit.getDefaultToolkit().getImage(SecureProject_Dialog.class.getResource("/PROGRAMDATA/RESOURCES/icons/dialogues/key_16.png")));
		
		currentDialog=this;		
		m_MySurvey_Config=mySurveyConfigParam;
		if (parent!=null)m_parent=parent;
		// Keeps this dialog from being blocked by other application-modal dialogs.
		setModalExclusionType(ModalExclusionType.APPLICATION_EXCLUDE);
		
		setTitle(Translation.getString("SecureProject_Dialog.ttc.1"));			
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent arg0) {
				DiscardAndCloseDialog();					
			}				
		});	
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
			}
			@Override
			public void componentShown(ComponentEvent e) {
				// Refilling on every show replaces edits left over from an earlier, discarded
				// session.
				SomeOptionshaveChanged=false;
				if (m_parent!=null)setLocationRelativeTo(m_parent);								
				setvaluestoFields(currentProject);							
			}
		});
		// Escape Key Listener		
		final KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// Escape anywhere in the focused window takes the same discard path as Cancel and window
		// closing.
		rootPane.registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
	
			
		setBounds(100, 100, 530, 718);		
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Row 0 holds the top option strip, row 1 the fields, row 2 the link controls and row 3
		// the encryption option; panels are added out of order, but these cells fix their
		// positions.
		contentPanel.setLayout(new MigLayout("", "[:500px:500px,grow]", "[][][123.00][]"));
		
		
		//***********************************************************
		//*  Fields 
		//***********************************************************	
			panel_Fields = new JPanel();
			contentPanel.add(panel_Fields, "cell 0 1,grow");
			panel_Fields.setLayout(new MigLayout("", "[][grow][][117.00]", "[][][][][][][][]"));
		
		
			JLabel lblProjectDisplayName = new JLabel(Translation.getString("Project.ttc.labelDisplayName"));
			panel_Fields.add(lblProjectDisplayName, "cell 0 1,alignx trailing");
			
			tf_ProjectDisplayName = new JTextField();
			// "cell 1 1 3 1" spans three columns, so the field runs under both the field and value
			// columns of the paired rows below.
			panel_Fields.add(tf_ProjectDisplayName, "cell 1 1 3 1,growx");
			tf_ProjectDisplayName.setColumns(10);
			
			JLabel lblProjectName = new JLabel(Translation.getString("Project.ttc.labelName"));
			panel_Fields.add(lblProjectName, "cell 0 2,alignx trailing");
			
			tf_ProjectName = new JTextField();
			tf_ProjectName.setColumns(10);
			panel_Fields.add(tf_ProjectName, "flowx,cell 1 2,growx");
			
			JLabel lblSiteOwner = new JLabel(Translation.getString("Project.ttc.labelOwner"));
			panel_Fields.add(lblSiteOwner, "cell 2 2,alignx trailing");
			
			tf_SiteOwner = new JTextField();
			tf_SiteOwner.setColumns(10);
			panel_Fields.add(tf_SiteOwner, "cell 3 2,growx");
			
			JLabel lblCustomer = new JLabel(Translation.getString("Project.ttc.labelCustomer"));
			panel_Fields.add(lblCustomer, "cell 0 3,alignx trailing");
			
			tf_ProjectCustomer = new JTextField();
			tf_ProjectCustomer.setColumns(10);
			panel_Fields.add(tf_ProjectCustomer, "cell 1 3 3 1,growx");
			
			JLabel lblSurveyDate = new JLabel(Translation.getString("Project.ttc.labelSurveyDate"));
			panel_Fields.add(lblSurveyDate, "cell 0 4,alignx trailing");
			
			tf_SurveyDate = new JTextField();
			tf_SurveyDate.setColumns(10);
			panel_Fields.add(tf_SurveyDate, "flowx,cell 1 4,growx");
			
			JLabel lblStations = new JLabel(Translation.getString("Project.ttc.labelStationsQuantity"));
			panel_Fields.add(lblStations, "cell 2 4,alignx trailing");
			
			tf_Stations = new JTextField();
			tf_Stations.setColumns(10);
			panel_Fields.add(tf_Stations, "cell 3 4,growx");
			
			JLabel lblProducer = new JLabel(Translation.getString("Project.ttc.labelProducer"));
			panel_Fields.add(lblProducer, "cell 0 5,alignx trailing");
			
			tf_Producer = new JTextField();
			tf_Producer.setColumns(10);
			panel_Fields.add(tf_Producer, "cell 1 5 3 1,growx");
			
			JLabel lblProducerEmail = new JLabel(Translation.getString("Project.ttc.labelProducerMail"));
			panel_Fields.add(lblProducerEmail, "cell 0 6,alignx trailing");
			
			tf_Producermail = new JTextField();
			tf_Producermail.setColumns(10);
			panel_Fields.add(tf_Producermail, "cell 1 6 3 1,growx");
			
			JLabel lblCreationDate = new JLabel(Translation.getString("Project.ttc.labelCreationDate"));
			panel_Fields.add(lblCreationDate, "cell 0 7,alignx trailing");
			
			tf_creationDate = new JTextField();
			tf_creationDate.setColumns(10);
			panel_Fields.add(tf_creationDate, "cell 1 7 3 1,growx");
		
			
	
		//***********************************************************
		//*  Linking infos 
		//***********************************************************	
			JPanel panel = new JPanel();
			contentPanel.add(panel, "cell 0 2,grow");
			panel.setLayout(new MigLayout("", "[][grow]", "[][][][][]"));
			
			cb_LinkToProjects=new JCheckBox(Translation.getString("SecureProject_Dialog.ttc.40"));
			panel.add(cb_LinkToProjects, "cell 0 1");
			
			tf_ProjectKEY = new JTextField();
			// Read-only: its text comes from the project ID or from a linked ID stored in the
			// launch file.
			tf_ProjectKEY.setEditable(false);
			tf_ProjectKEY.setColumns(10);
			panel.add(tf_ProjectKEY, "cell 1 1,growx");
			
			cb_LinkToDomain=new JCheckBox(Translation.getString("SecureProject_Dialog.ttc.43"));
			// Enables the domain field to match the checkbox. It prefills the host DNS domain only
			// when the field is empty, so a value the user typed is kept.
			cb_LinkToDomain.addActionListener(e->{
				tf_DomainName.setEnabled(cb_LinkToDomain.isSelected());
				if (cb_LinkToDomain.isSelected()){
					if (tf_DomainName.getText().isEmpty()){
						String str=m_MySurvey_Config.get_HOSTCOMPUTER_DNSDOMAIN();
						if (str!=null)tf_DomainName.setText(str);
					}
				}
			});
			panel.add(cb_LinkToDomain, "cell 0 2");
			
			tf_DomainName = new JTextField();
			tf_DomainName.setColumns(10);
			panel.add(tf_DomainName, "cell 1 2,growx");
			
			
			cb_LinkToLicence=new JCheckBox(Translation.getString("SecureProject_Dialog.ttc.46"));
			panel.add(cb_LinkToLicence, "cell 0 3");
			
			// Lists every LicenceVersion value in enum order; setvaluestoFields maps a stored
			// index onto these positions.
			comboBox_licence = new JComboBox<LicenceVersion>(new DefaultComboBoxModel<LicenceVersion>(LicenceVersion.values()));
			panel.add(comboBox_licence, "cell 1 3,growx");
			
			
			
			cb_LinkToLicenceFeature=new JCheckBox(Translation.getString("SecureProject_Dialog.ttc.49"));
			panel.add(cb_LinkToLicenceFeature, "cell 0 4");
			
			tf_LicenceFeature = new JTextField();
			tf_LicenceFeature.setColumns(10);
			panel.add(tf_LicenceFeature, "cell 1 4,growx");
		
			
			//***********************************************************
			//*  Encrypt options
			//***********************************************************		
			
				panel_1 = new JPanel();
				panel_1.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"), Translation.getString("SecureProject_Dialog.ttc.53"), TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
				contentPanel.add(panel_1, "cell 0 3,grow");
				panel_1.setLayout(new MigLayout("", "[]", "[]"));
						
				cb_encryptTheSitestructure = new JCheckBox(Translation.getString("SecureProject_Dialog.ttc.58"));
				// This default is overwritten on every show, depending on whether the project is
				// already encrypted.
				cb_encryptTheSitestructure.setSelected(true);
				panel_1.add(cb_encryptTheSitestructure, "cell 0 0");
					
					
					
					
			
			

		panel_2 = new JPanel();
		contentPanel.add(panel_2, "cell 0 0,growx");
		panel_2.setLayout(new MigLayout("", "[185.00][]", "[]"));
		
		cb_GenerateMypProject = new JCheckBox(Translation.getString("SecureProject_Dialog.ttc.64"));
		panel_2.add(cb_GenerateMypProject, "flowx,cell 0 0");
		// Fixed on and disabled, so the user cannot turn it off.
		cb_GenerateMypProject.setEnabled(false);
		cb_GenerateMypProject.setSelected(true);
		
		
		cb_modifyFields = new JCheckBox(Translation.getString("SecureProject_Dialog.ttc.66"));
		panel_2.add(cb_modifyFields, "cell 1 0");
		// Toggles whether the descriptive project fields can be edited.
		cb_modifyFields.addActionListener(e->set_panel_FieldsEnabledState());		
	
		
		
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);        
		okButton = new JButton(Translation.getString("SecureProject_Dialog.ttc.68"));
		okButton.addActionListener(e->AcceptAndCloseDialog(currentProject));					
        okButton.setActionCommand(Translation.getString("SecureProject_Dialog.ttc.69"));
        buttonPane.add(okButton);
        // Pressing Enter triggers OK, which applies the changes without confirmation.
        getRootPane().setDefaultButton(okButton);
        JButton cancelButton = new JButton(Translation.getString("SecureProject_Dialog.ttc.70"));
        cancelButton.addActionListener(e->DiscardAndCloseDialog());			
        cancelButton.setActionCommand(Translation.getString("SecureProject_Dialog.ttc.71"));
        buttonPane.add(cancelButton);
		
				
		// pack resizes the dialog to its preferred size, replacing the size given to setBounds.
		pack();
	}
	
	//*************************************************************************
	private void setvaluestoFields(MySurveyProject currentProject) {
				
		// On a read-only project path, OK and field editing are disabled and an error is shown,
		// but the fields are still filled so the values can be viewed.
		if (RvFile.isPathWritable(currentProject.getPath())){
			this.cb_modifyFields.setEnabled(true);
			okButton.setEnabled(true);
		}else{
			this.cb_modifyFields.setEnabled(false);
			okButton.setEnabled(false);
					
			Icon mySurveyIcon = new ImageIcon(Rv_Resourceloader.getmySurveyIconPath());
			String dialogmsg=Translation.getString("SecureProject_Dialog.ttc.72");
			dialogmsg=dialogmsg+Translation.getString("SecureProject_Dialog.ttc.73");
			String dialogtitle=Translation.getString("SecureProject_Dialog.ttc.74");
			JOptionPane.showMessageDialog(currentDialog, dialogmsg, dialogtitle, JOptionPane.ERROR_MESSAGE, mySurveyIcon);		
		}
	
		
		
		// Applies the modify-fields checkbox state before filling, so fields start enabled or
		// disabled to match it.
		set_panel_FieldsEnabledState();
		// Both the display name and the project name come from getName.
		tf_ProjectDisplayName.setText(currentProject.getName());
		// Starts as the project's own ID; a non-empty linked ID in the launch file replaces it
		// below.
		tf_ProjectKEY.setText(currentProject.getProjectID(true));
			
		tf_ProjectName.setText(currentProject.getName());
		tf_SiteOwner.setText(currentProject.getProjectOwner());
		tf_ProjectCustomer.setText(currentProject.getCustomer());
		tf_SurveyDate.setText(currentProject.getSurveyDate());
		
		tf_Producer.setText(currentProject.getProducer());
		tf_Producermail.setText(currentProject.getProducerMail());
		tf_creationDate.setText(RvUtilDate.getDateTimeString(currentProject.getProductionDate(), "yyyy-MM-dd HH:mm:ss"));
		
		tf_Stations.setText(String.valueOf(currentProject.getStations()));
		
		MySurvey_ProjectLaunchFile mySurveyLaunchFile = currentProject.readProjectLaunchFile();
		// With no launch file, the link checkboxes and fields keep whatever state they already
		// had.
		if (mySurveyLaunchFile!=null){
			
			
			cb_LinkToProjects.setSelected(!mySurveyLaunchFile.get_XML_PROJECT_LINKED_PROJECTID().isEmpty());
			if (!mySurveyLaunchFile.get_XML_PROJECT_LINKED_PROJECTID().isEmpty())tf_ProjectKEY.setText(mySurveyLaunchFile.get_XML_PROJECT_LINKED_PROJECTID());
			
			cb_LinkToDomain.setSelected(!mySurveyLaunchFile.get_XML_PROJECT_LINKED_DOMAINNAME().isEmpty());
			// The domain text is copied even when empty, which clears any earlier value.
			tf_DomainName.setText(mySurveyLaunchFile.get_XML_PROJECT_LINKED_DOMAINNAME());
				
			cb_LinkToLicence.setSelected(!mySurveyLaunchFile.get_XML_PROJECT_LINKED_LICENSEINDEX().isEmpty());			
			if (!mySurveyLaunchFile.get_XML_PROJECT_LINKED_LICENSEINDEX().isEmpty()){
				// The stored index is shifted by one. For example, stored "0" selects combo
				// position 1 and "-1" selects position 0, while anything lower is clamped to 0.
				// Non-numeric text throws NumberFormatException, and a position past the last
				// entry makes setSelectedIndex throw IllegalArgumentException.
				int i=Integer.parseInt(mySurveyLaunchFile.get_XML_PROJECT_LINKED_LICENSEINDEX())+1;
				if (i<0) i=0;
				comboBox_licence.setSelectedIndex(i);
			}
			
			cb_LinkToLicenceFeature.setSelected(!mySurveyLaunchFile.get_XML_PROJECT_LINKED_LICENSEFEATURE().isEmpty());
			tf_LicenceFeature.setText(mySurveyLaunchFile.get_XML_PROJECT_LINKED_LICENSEFEATURE());
		

		}
		
		
		// An already encrypted project gets the checkbox cleared and disabled, so OK will not
		// encrypt it again; otherwise encryption is preselected and can be turned off.
		if (currentProject.isCrypted()){
			cb_encryptTheSitestructure.setSelected(false);
			cb_encryptTheSitestructure.setEnabled(false);
			cb_encryptTheSitestructure.setText(Translation.getString("SecureProject_Dialog.ttc.75"));
		}else{
			cb_encryptTheSitestructure.setSelected(true);
			cb_encryptTheSitestructure.setEnabled(true);
			cb_encryptTheSitestructure.setText(Translation.getString("SecureProject_Dialog.ttc.76"));
		}

		
	
	
	}
	
	/**
	 * Only JTextField children change state; labels stay enabled.
	 */
	private void set_panel_FieldsEnabledState() {		
		boolean state=cb_modifyFields.isSelected();		
		for (Component c:panel_Fields.getComponents()){
			if (c instanceof JTextField){	
				((JTextField) c).setEnabled(state);						
			}	
		}
		
		
		panel_Fields.setEnabled(state);
		
	}		
	
	//*************************************************************************
	private void DiscardAndCloseDialog() {
		
		int result = JOptionPane.OK_OPTION; // closes without asking when nothing has changed
		
		if (SomeOptionshaveChanged){
			String confirmDialog=Translation.getString("Configuration_Dialog.ttc.11");
			result = JOptionPane.showConfirmDialog(currentDialog,confirmDialog,Translation.getString("Configuration_Dialog.ttc.12"),JOptionPane.OK_CANCEL_OPTION);
		}
		
		// On cancel the dialog stays open, and DO_NOTHING_ON_CLOSE keeps a window close from
		// hiding it. Any other answer, such as closing the confirmation box, matches neither
		// branch and also leaves the dialog open.
		if (result==JOptionPane.CANCEL_OPTION){
			// cancel 
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		}else if (result==JOptionPane.OK_OPTION){
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);	
			SomeOptionshaveChanged=false;
			// Hidden rather than disposed, so it can be shown again and refilled by
			// componentShown.
			setVisible(false);
		}			
	}
	
	
	
	/**
	 * Each unchecked link passes an empty string, or null for the licence, to
	 * build_PROJECT_CRYPTEDDATA.
	 */
	private void applyChanges(MySurveyProject currentProject) {
		String linktoUUID="";
		String linktoDomain="";
		String linktolicenceFeature="";
		
		// The domain is lowercased, so "Corp.Example" is stored as "corp.example".
		if (cb_LinkToDomain.isSelected())linktoDomain=tf_DomainName.getText().toLowerCase();
		if (cb_LinkToProjects.isSelected())linktoUUID=tf_ProjectKEY.getText();					
		LicenceVersion linktolicence=null;		
		if (cb_LinkToLicence.isSelected())linktolicence=(LicenceVersion) comboBox_licence.getSelectedItem();
		if (cb_LinkToLicenceFeature.isSelected())linktolicenceFeature=tf_LicenceFeature.getText();
		
		
		// The launch file is read again here rather than reusing the copy read when the dialog was
		// shown.
		MySurvey_ProjectLaunchFile mySurveyLaunchFile=currentProject.readProjectLaunchFile();
		mySurveyLaunchFile.build_PROJECT_CRYPTEDDATA(linktolicence, linktoUUID, linktoDomain, linktolicenceFeature);		
		
		boolean selected=cb_encryptTheSitestructure.isSelected();
		if (selected){ 
			// Records the site-structure encryption as the upgrade reason before the file is
			// encrypted.
			mySurveyLaunchFile.setUpgradefeatureDate(ProjectLaunchControl.ProjectUpdateReasonEnum.CRYPTING_SITESTRUCTURE.getName());	
			File plainFile=RvSiteStructure.getSiteStructurePlainFile(currentProject,false);
			File cryptedFile=RvSiteStructure.getSiteStructureCryptedFile(currentProject,false);
			// Encrypts the plain file into the encrypted file only if the plain file exists.
			// Failures are only logged, and the project is still written afterwards.
			if (plainFile.exists()){		
				try {					
					RvCrypt.encryptFile(RvCrypt.getkey(), plainFile, cryptedFile);
				} catch (RvCryptoException e) {
					Rvlog.logger.error(Translation.getString("SecureProject_Dialog.ttc.80")+e.getMessage());
				}				
			}else{
				Rvlog.logger.error(Translation.getString("SecureProject_Dialog.ttc.81"));
			}				
		}
		// Runs whether or not encryption was chosen or succeeded, so the link data set above is
		// always saved.
		currentProject.writeProject();
				
	}
	/**
	 * Applies without confirmation, then clears the change flag so a later discard will not ask.
	 */
	private void AcceptAndCloseDialog(MySurveyProject currentProject) {
		applyChanges(currentProject);
		SomeOptionshaveChanged=false;
		setVisible(false);		
	}
}
