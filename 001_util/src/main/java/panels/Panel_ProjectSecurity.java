package panels;

import admin.CryptHelper;
import admin.DataHelper;
import admin.MySurveyAdminConfiguration;

import app.project.MySurveyProject;

import com.license4j.ActivationStatus;
import com.license4j.License;

import dialogs.RequestLicence_Dialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import license.LicenceInformation;
import license.LicenceRequest;
import license.ProductLicense;
import license.ProductLicense.Product;
import license.ProductLicense.ProjectFeature;
import license.ProjectLicence;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FileUtils;

import projectlist.MySurveyAdminProject;

import util.RvFileChooser;
import util.RvTranslation;
import util.resource.Rv_Resourceloader;

public class Panel_ProjectSecurity extends JPanel {

	private static final long serialVersionUID = 1L;
	// Licensing information panel
	private JLabel lb_LicHardwareSerial, lb_LicGenerationDate, lb_LicDNS, lb_LicOriginRequest, lb_protectioncode, lb_LicOriginName, lb_licLimitDate;
	private JLabel lb_LicenceId, lb_LicStatus;

/**
 * Context set by updateLicenceState; the checkbox handlers call methods on currentProject
 * directly, so updateLicenceState must have run with a project before the user touches them.
 */
private Component parentFrame;
private MySurveyAdminConfiguration adminConfig;
private MySurveyAdminProject currentProject;
/**
 * Product passed to ProductLicense when a license file is validated in LoadProjectLicenceFile.
 */
private Product projectProduct = Product.MYSURVEYPROJECT;
/**
 * Reference request for checkLicenceConformity. Only the two request buttons assign it; while it
 * is null, any license file that loads is accepted.
 */
private LicenceRequest licenceRequest = null;
	private JCheckBox cb_LinkLicence;

	private JPanel panel_LicenceInfo;

	private JButton btn_LoadExistingLicence;


	private JButton btn_RequestNewLicence;

	private JCheckBox cb_ConvertMSL;
	private JCheckBox cb_ObfuscateImages;
	private JLabel lbl_CompactingIcon;
	private JPanel panel_Compacting;
	private JPanel panel_Obfuscation;
	private JPanel panel_2;
	private JLabel lbl_LogoIcon;
	private JLabel lbl_ObfuscationIcon;
	private JCheckBox checkBox;
	private JButton btn_LoadLicenceRequest;
	private JLabel lb_generatedDateTitle;
	/**
	 * Create the panel.
	 */
	public Panel_ProjectSecurity() {
		setLayout(new MigLayout("", "[grow]", "[][][][][grow]"));
		JPanel panel_LinkLicence = new JPanel();
		panel_LinkLicence.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
		add(panel_LinkLicence, "cell 0 0,grow");
		panel_LinkLicence.setLayout(new MigLayout("", "[][245.00px,grow][][]", "[23px]"));
		
		cb_LinkLicence = new JCheckBox(RvTranslation.getString("security.license"));
		cb_LinkLicence.setFont(new Font("Tahoma", Font.PLAIN, 12));
		cb_LinkLicence.setToolTipText(RvTranslation.getString("security.license.tooltip"));
		cb_LinkLicence.addActionListener((ActionEvent e) -> {
			updateLicencePanel(currentProject,true);});
		
		JLabel lb_LicIcon = new JLabel("");
		panel_LinkLicence.add(lb_LicIcon, "cell 0 0,alignx center");
		Border lb_border = lb_LicIcon.getBorder();
		lb_LicIcon.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/key-icon.png")));
		lb_LicIcon.setBorder(BorderFactory.createCompoundBorder(lb_border, BorderFactory.createEmptyBorder(0, 3, 0, 10)));
		panel_LinkLicence.add(cb_LinkLicence, "cell 1 0,alignx left,aligny center");
		
		btn_RequestNewLicence = new JButton("Emettre une demande de licence");
		// The request is read back from the dialog after setVisible returns; a null request leaves
		// the field, the labels and the project unchanged.
		btn_RequestNewLicence.addActionListener((ActionEvent event) -> {
			RequestLicence_Dialog requestLicenceDialog = new RequestLicence_Dialog();
			requestLicenceDialog.updateFields(parentFrame, adminConfig, currentProject);
			requestLicenceDialog.setVisible(true);
			if (requestLicenceDialog.getLicenceRequest() != null){
				licenceRequest = requestLicenceDialog.getLicenceRequest();
				updatePanelFromLicenceRequest(licenceRequest);
				currentProject.setLicenceRequest(licenceRequest);
			}
	});
		panel_LinkLicence.add(btn_RequestNewLicence, "flowy,cell 2 0,grow");
		
		btn_LoadLicenceRequest = new JButton("Charger une demande licence");
		btn_LoadLicenceRequest.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// The field is assigned even when the result is null (chooser cancelled or project
				// ID mismatch), so a cancelled load also clears the reference used by the
				// conformity check; the labels and project keep their earlier content.
				licenceRequest = LoadLicenceRequest(parentFrame,adminConfig,currentProject,null);// null = prompt dialog
				if (licenceRequest!=null){
					updatePanelFromLicenceRequest(licenceRequest);
					currentProject.setLicenceRequest(licenceRequest);
				}
			}
		});
		panel_LinkLicence.add(btn_LoadLicenceRequest, "cell 2 0,growx");

		btn_LoadExistingLicence = new JButton("Attacher une licence existante");
		btn_LoadExistingLicence.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				// On a mismatch, checkLicenceConformity has already shown the error dialog, and
				// nothing is stored on the project.
				LicenceInformation licenceInfo = LoadProjectLicenceFile(parentFrame,adminConfig,currentProject,null); // null = prompt dialog
					// verification de cohérence
					if (licenceInfo!=null && checkLicenceConformity(licenceRequest,licenceInfo)){
						updatePanelFromLicence(licenceInfo);
						currentProject.setLicenceInfo(licenceInfo);
					}
			}
		});
		panel_LinkLicence.add(btn_LoadExistingLicence, "cell 3 0,growy");
		
		panel_LicenceInfo = new JPanel();
		panel_LicenceInfo.setBorder(new TitledBorder(null, "Propriétés de la licence rattachée", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		// hidemode 3 makes the panel take no space while hidden, so the rows below move up when
		// the link box is unchecked.
		add(panel_LicenceInfo, "hidemode 3,cell 0 1,grow");
		// Rows 0 and 2 to 5 hold caption/value pairs in columns 0-1 and 2-3; row 1 is a 5px
		// spacer.
		panel_LicenceInfo.setLayout(new MigLayout("", "[][220px:n][][206.00,grow]", "[20px:n][5px:n][][][][]"));
		
		JLabel lblLicenceId = new JLabel("id de licence :");
		panel_LicenceInfo.add(lblLicenceId, "cell 0 0");
		
		JLabel lblStatut = new JLabel("Statut");
		panel_LicenceInfo.add(lblStatut, "cell 2 0");
		
		lb_LicStatus = new JLabel("");
		panel_LicenceInfo.add(lb_LicStatus, "cell 3 0");
		
		JLabel lblDateDeValidit = new JLabel("Date de validité");
		panel_LicenceInfo.add(lblDateDeValidit, "cell 0 2");
		
		lb_licLimitDate = new JLabel("");
		panel_LicenceInfo.add(lb_licLimitDate, "cell 1 2");
		
		lb_generatedDateTitle = new JLabel("Générée le");
		panel_LicenceInfo.add(lb_generatedDateTitle, "cell 2 2");
		
		lb_LicGenerationDate = new JLabel("");
		panel_LicenceInfo.add(lb_LicGenerationDate, "cell 3 2");
		
		JLabel lblProtectionCode = new JLabel("Code de protection :");
		panel_LicenceInfo.add(lblProtectionCode, "cell 0 3");
		
		lb_protectioncode = new JLabel("");
		panel_LicenceInfo.add(lb_protectioncode, "cell 1 3");
		
		JLabel lblDemandeur = new JLabel("Demandeur");
		panel_LicenceInfo.add(lblDemandeur, "cell 2 3");
		
		lb_LicOriginName = new JLabel("");
		panel_LicenceInfo.add(lb_LicOriginName, "cell 3 3");
		
		JLabel lblRestrictionDns = new JLabel("Restriction DNS:");
		panel_LicenceInfo.add(lblRestrictionDns, "cell 0 4");
		
		lb_LicDNS = new JLabel("");
		panel_LicenceInfo.add(lb_LicDNS, "cell 1 4");
		
		JLabel lblOrigine = new JLabel("Origine :");
		panel_LicenceInfo.add(lblOrigine, "cell 2 4");
		
		lb_LicOriginRequest = new JLabel("");
		panel_LicenceInfo.add(lb_LicOriginRequest, "cell 3 4");
		
		JLabel lblRestrictionMaterielle = new JLabel("Restriction matérielle:");
		panel_LicenceInfo.add(lblRestrictionMaterielle, "cell 0 5");
		
		lb_LicHardwareSerial = new JLabel("");
		panel_LicenceInfo.add(lb_LicHardwareSerial, "cell 1 5");
		
		// Added last but placed by its cell constraint, next to the "id de licence" caption in row
		// 0.
		lb_LicenceId = new JLabel("");
		panel_LicenceInfo.add(lb_LicenceId, "cell 1 0");
		
		panel_Obfuscation = new JPanel();
		panel_Obfuscation.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
		add(panel_Obfuscation, "cell 0 2,growx");
		panel_Obfuscation.setLayout(new MigLayout("", "[40px:n][115px]", "[24px]"));
		
		lbl_ObfuscationIcon = new JLabel("");
		panel_Obfuscation.add(lbl_ObfuscationIcon, "cell 0 0,alignx center,aligny top");
		Border lb_ObfuscationBorder = lbl_ObfuscationIcon.getBorder();
		lbl_ObfuscationIcon.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/picture.png")));
		lbl_ObfuscationIcon.setBorder(BorderFactory.createCompoundBorder(lb_ObfuscationBorder, BorderFactory.createEmptyBorder(0, 3, 0, 10)));
		
		cb_ObfuscateImages = new JCheckBox(RvTranslation.getString("security.obfuscate"));
		cb_ObfuscateImages.setToolTipText(RvTranslation.getString("security.obfuscate.tooltip"));
		cb_ObfuscateImages.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				currentProject.setObfuscated(cb_ObfuscateImages.isSelected());
				if (cb_ObfuscateImages.isSelected()){
					cb_ConvertMSL.setEnabled(false);
					cb_ConvertMSL.setSelected(true);
					currentProject.setMSL(true);
				} else {
					cb_ConvertMSL.setEnabled(true);
					cb_ConvertMSL.setSelected(currentProject.isMSL());
				}
			}
		});
		panel_Obfuscation.add(cb_ObfuscateImages, "cell 1 0,alignx left,aligny top");
		
		panel_Compacting = new JPanel();
		panel_Compacting.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
		add(panel_Compacting, "cell 0 3,growx");
		panel_Compacting.setLayout(new MigLayout("", "[40px:n][115px]", "[24px]"));
		
		lbl_CompactingIcon = new JLabel("");
		panel_Compacting.add(lbl_CompactingIcon, "cell 0 0,alignx center,aligny top");
		Border lb_border2 = lbl_CompactingIcon.getBorder();
		lbl_CompactingIcon.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/groups.png")));
		lbl_CompactingIcon.setBorder(BorderFactory.createCompoundBorder(lb_border2, BorderFactory.createEmptyBorder(0, 3, 0, 10)));
		
		cb_ConvertMSL = new JCheckBox(RvTranslation.getString("security.compact"));
		cb_ConvertMSL.setToolTipText(RvTranslation.getString("security.compact.tooltip"));
		cb_ConvertMSL.addActionListener((ActionEvent e) -> {currentProject.setMSL(cb_ConvertMSL.isSelected());});
		panel_Compacting.add(cb_ConvertMSL, "cell 1 0,alignx left,aligny top");
		
		panel_2 = new JPanel();
		panel_2.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null, null));
		add(panel_2, "cell 0 4,grow");
		panel_2.setLayout(new MigLayout("", "[40px:n][]", "[]"));
		// checkBox in this row has no listener and its state is not read anywhere in this class.
		panel_2.setVisible(false); // invisible pour l'instant
		
		lbl_LogoIcon = new JLabel("");
		lbl_LogoIcon.setIcon(new ImageIcon(Rv_Resourceloader.getResource("icons/admin/logo16.png")));
		Border lb_border3 = lbl_LogoIcon.getBorder();
		lbl_LogoIcon.setBorder(BorderFactory.createCompoundBorder(lb_border3, BorderFactory.createEmptyBorder(0, 3, 0, 10)));
		panel_2.add(lbl_LogoIcon, "cell 0 0,alignx center");
		
		checkBox = new JCheckBox("intégrer le logiciel MySurvey au projet");
		panel_2.add(checkBox, "cell 1 0");
	}


	/**
	 * Met à jour l'affichage suivant licence/pas de licence
	 */
	public void updateLicencePanel(MySurveyProject project, boolean enabled){
			// The link checkbox alone decides the visibility of the properties panel and the three
			// license buttons.
			panel_LicenceInfo.setVisible(cb_LinkLicence.isSelected());
			// montre le bouton de déclaration de demande de licence uniquement lorsque le bouton "rattacher une licence "a été activé
			btn_LoadExistingLicence.setVisible(cb_LinkLicence.isSelected());
			btn_RequestNewLicence.setVisible(cb_LinkLicence.isSelected());
			btn_LoadLicenceRequest.setVisible(cb_LinkLicence.isSelected());
			// The enabled argument is applied first; the branches below may then disable the boxes
			// again.
			cb_ObfuscateImages.setEnabled(enabled);
			cb_ConvertMSL.setEnabled(enabled);
			if (cb_LinkLicence.isSelected()){
				// a priori lorsque l'on rattache un projet à une licence, le projet est TOUJOURS obfusqué
				cb_ObfuscateImages.setSelected(true);
				cb_ObfuscateImages.setEnabled(false);
			} else if (project!=null){
				// dans les autre cas, on positionne le projet suivant l'état de l'objet projet
				cb_ObfuscateImages.setSelected(project.isObfuscated());
				cb_ConvertMSL.setSelected(project.isMSL());
				project.setSecureWithLicence(false);
			} else {
				cb_ObfuscateImages.setSelected(false);
				cb_ConvertMSL.setSelected(false);
				
			}
			// SPECIAL CASE : OBFUSCATION REQUIRES COMPACTING
			if (cb_ObfuscateImages.isSelected() ){
				// lorsque l'on sélectionne l'obfuscation, la compaction doit OBLIGATOIREMENT être activée
				cb_ConvertMSL.setSelected(true);
				cb_ConvertMSL.setEnabled(false);
			}
	}

	
	/**
	 * Order matters: the three fields are set first, because the loaders and the later handlers
	 * read them. For a secured project, the request file is loaded before the license file, so the
	 * license labels overwrite the request labels when both exist. updateLicencePanel runs last,
	 * so visibility follows the link box state that the update methods have just set. A project
	 * that is not secured resets the labels and unchecks the link box.
	 */
	public void updateLicenceState(Component parentFrame, MySurveyAdminConfiguration adminConfig, MySurveyAdminProject project, boolean enabled){
		this.parentFrame = parentFrame;
		this.adminConfig = adminConfig;
		this.currentProject = project;
		if (project == null){
			updatePanelFromLicenceRequest(null); // reset
		}
		else if ( project.isSecureWithLicence()){
			/******************************************************
			 * CHARGEMENT DE LA REQUETE DE LICENCE SI UN FICHIER (rq) existe
			 ******************************************************/
			if (project.getSecureLicenceRequestFile() != null ){
				// charge la requete de licence et met à jour les champs info REQUETE de licence
				LicenceRequest licenceRequest = LoadLicenceRequest(parentFrame,adminConfig,project,project.getSecureLicenceRequestFile());
				if (licenceRequest!=null){
					updatePanelFromLicenceRequest(licenceRequest);
					project.setLicenceRequest(licenceRequest);
					// Same key derivation as LoadLicenceRequest (request date, origin license ID,
					// project ID), stored on currentProject, which equals project since it was
					// assigned above.
					String secureString = CryptHelper.createCryptokey(licenceRequest.getRequestDateStr(), licenceRequest.getOriginlicenceID(), licenceRequest.getProjectID());
					currentProject.setSecureString(secureString);
				}
			}
			/******************************************************
			 * CHARGEMENT DE LA LICENCE DE PROJET SI UN FICHIER existe
			 ******************************************************/
			if (project.getSecureLicenceFile() != null){
				// charge le fichier Licence de Projet (l4j, lic) existant dans les données admin du projet et met à jour les champs info LICENCE de projet
				LicenceInformation licenceInfo = LoadProjectLicenceFile(parentFrame,adminConfig,project, project.getSecureLicenceFile());
				if (licenceInfo !=null){
					updatePanelFromLicence(licenceInfo);
					project.setLicenceInfo(licenceInfo);
				}
			}
		} 
		else updatePanelFromLicenceRequest(null);
		
		updateLicencePanel(project, enabled);
	}

/**
 * All five fields must match for a true result: project ID, code flag, hardware serial, DNS and
 * secure string. The message lists every field that differs, and a mismatch returns false after an
 * error dialog. Without a request, the result only depends on licenceInfo being non-null.
 */
public boolean checkLicenceConformity(LicenceRequest licenceRequest, LicenceInformation licenceInfo){
	// Ici on teste la conformité
	// il faut que la licence chargé soit cohérente avec la requete de licence stockées dans le projet.
	if (licenceRequest!=null){
		boolean licProjectIDiSok = licenceRequest.getProjectID().equals(licenceInfo.getSecureProjectID());
		boolean licCodeiSok = licenceRequest.isLichasCode() == licenceInfo.isSecureWithCode();
		boolean licHWIDisOK = licenceRequest.getLicHDSerial().equals(licenceInfo.getSecureWithHDSerial());
		boolean licDNSisOK =  licenceRequest.getLicDNS().equals(licenceInfo.getSecureWithDomain());
		boolean licKeyStringisOK = licenceRequest.getSecureString().equals(licenceInfo.getSecureString());
		if (!licProjectIDiSok || !licCodeiSok || !licHWIDisOK || !licDNSisOK || ! licKeyStringisOK ){
			String msg = "la licence sélectionnée présente des différences avec la requete de licence : \r\n\r\n";
			if (!licProjectIDiSok )msg += " - La licence concerne le projet : " + licenceInfo.getSecureProjectID() + "\r\n,  le projet conerné par la requête étant " + licenceRequest.getProjectID()+"\r\n";
			if (!licCodeiSok)msg+= " - La licence requiert un code: " + licenceInfo.isSecureWithCode() + ", et la requête de licence: "+ licenceRequest.isLichasCode() + "\r\n";
			if (!licHWIDisOK)msg+= " - La licence est attachée au disque: " + licenceInfo.getSecureWithHDSerial() + ", et la requête au disque: "+ licenceRequest.getLicHDSerial()+ "\r\n";
			if (!licDNSisOK) msg += " - La licence est attachée au domaine: " + licenceInfo.getSecureWithDomain() + ",  et la requête à: "+ licenceRequest.getLicDNS()+ "\r\n";
			if (!licKeyStringisOK) msg += " - La licence possède une chaine de cryptage différente de celle de la requête" + "\r\n";
			
			// The dialog is parented to the parentFrame field, not to a parameter.
			JOptionPane.showMessageDialog(parentFrame, msg, "MySurvey - licence incompatible",JOptionPane.ERROR_MESSAGE);
			return false;
		}
		else 
			return true;
	} 
	else 
		return licenceInfo!=null; // sans requête, toute licence chargée est acceptée
	
}
	/**
	 * Returns a LicenceInformation only when the file reads, its activation status is accepted,
	 * its PROJECTID feature equals the project's ID, and it carries a license text. Every other
	 * case returns null; most cases show an error dialog, but a cancelled chooser does not. As a
	 * side effect it writes the validation status into lb_LicStatus before the caller refreshes
	 * the labels.
	 */
	public LicenceInformation LoadProjectLicenceFile(Component parentFrame, MySurveyAdminConfiguration adminConfig, MySurveyProject project, File fileSelection) {
		LicenceInformation licenceInfo = null;
		/************************************************************************************************************************************************
		 * Si aucun paramètre n'a été envoyé (pas de fichier) on déclenche
		 * un sélecteur de fichier pour charger la licence
		 ************************************************************************************************************************************************/
		if (fileSelection == null){
			RvFileChooser fdialog = new RvFileChooser();
			// The chooser opens in the project's admin folder and offers only .l4j and .lic files.
			File adminFolderForProject =  DataHelper.getAdminFolderForProject(parentFrame,adminConfig,project);
			fdialog.setCurrentDirectory(adminFolderForProject);
			fdialog.setMultiSelectionEnabled(false);
			fdialog.setDialogTitle("Sélectionnez le fichier");
			fdialog.setFileSelectionMode(RvFileChooser.FILES_ONLY);
			fdialog.setAcceptAllFileFilterUsed(false);
			fdialog.setDialogType(RvFileChooser.OPEN_DIALOG);
			FileFilter filter_L4J = new FileNameExtensionFilter("Fichiers licence (L4J,LIC)", "l4j", "lic");
			fdialog.addChoosableFileFilter(filter_L4J);
			
			// Cancelling breaks out with fileSelection still null, so nothing is read and null is
			// returned silently.
			while (fileSelection ==null ) {
			  // Browse only for files
			  int returnVal = fdialog.showOpenDialog(parentFrame);
			  if (returnVal != RvFileChooser.APPROVE_OPTION)  break;
			  else			  
				  // If the user selection is valid then we quit the loop, otherwise we loop until a valid
				  // file is selected
				  fileSelection = fdialog.getSelectedFile();
			}
		}
		/************************************************************************************************************************************************
		 * CHARGEMENT permet de charger la licence associée au projet, lors du chargement ou si le menu contextuel est utilisé --> 
		 ************************************************************************************************************************************************/
		License l4jLicense = null;
		boolean licenceiSValid = false;
		if (fileSelection != null) {
			String licenseTextInFile = null;
			try {
				// This overload of readFileToString uses the platform default charset.
				licenseTextInFile = FileUtils.readFileToString(fileSelection);
				// validateLicense checks the text for projectProduct; the activation statuses are
				// compared as strings below.
				l4jLicense = new ProductLicense(licenseTextInFile, projectProduct).validateLicense();
				String activationStatus = l4jLicense.getActivationStatus().toString();
				// Only ACTIVATION_COMPLETED or ACTIVATION_NOT_REQUIRED is accepted; any other
				// status shows its name in an error dialog and leads to a null result.
				if  (activationStatus.equals(ActivationStatus.ACTIVATION_COMPLETED.toString()) || activationStatus.equals(ActivationStatus.ACTIVATION_NOT_REQUIRED.toString())){
					// la licence est valide si elle est complètement activée OU activée mais non requise.
					licenceiSValid = true;
				} else {
					String msg="Erreur lors de l'activation de la license : " + activationStatus + "\r\n";
					JOptionPane.showMessageDialog(parentFrame, msg, "MySurvey - Erreur d'activation",JOptionPane.ERROR_MESSAGE);
					}
			} catch (IOException ex){
				JOptionPane.showMessageDialog(parentFrame, "Erreur lors de la lecture de la licence ", "Erreur de licence",JOptionPane.ERROR_MESSAGE);
			}
		}				
		if (licenceiSValid){
			// Propriétés de la licence de projet : si elles sont nulles, cela signifie qu'il ne s'agit pas d'une licence de projet MySurvey
			String licProjectID = ProductLicense.getCustomFeatureString(l4jLicense, ProjectFeature.PROJECTID.name());
			String licCode = 	ProductLicense.getCustomFeatureString(l4jLicense, ProjectFeature.LICCODE.name());
			String licDNS = 	ProductLicense.getCustomFeatureString(l4jLicense, ProjectFeature.LICDNS.name());
			String licHWID = 	ProductLicense.getCustomFeatureString(l4jLicense, ProjectFeature.LICHWID.name());
			String licKeyString=ProductLicense.getCustomFeatureString(l4jLicense, ProjectFeature.KEYSTRING.name());
			if (licProjectID!=null&&licProjectID.equals(project.getProjectID())){
				licenceiSValid = true;
				lb_LicStatus.setText(l4jLicense.getValidationStatus().toString());
				// Without a license text, licenceInfo stays null and no dialog is shown, even
				// though the status label was already set.
				if (l4jLicense.getLicenseText() != null){
					if (l4jLicense.getLicenseText().getLicenseExpireDate() != null) 
						l4jLicense.getLicenseText().getLicenseExpireDate() ;
					licenceInfo = new LicenceInformation(Product.MYSURVEYPROJECT,l4jLicense,fileSelection);
					licenceInfo.setSecureProjectID(licProjectID);
					// The code flag is true only for the exact feature text "true".
					licenceInfo.setSecureWithCode(licCode.equals("true"));
					// Hardware serial and DNS are set only when the features exist; otherwise
					// LicenceInformation keeps its own defaults for them.
					if (licHWID!=null){
						licenceInfo.setSecureWithHDSerial(licHWID);
					}
					if (licDNS!= null) licenceInfo.setSecureWithDomain(licDNS);
					// The key string is normalised by ProjectLicence before it is stored;
					// checkLicenceConformity compares this stored value with the request's secure
					// string using equals.
					licKeyString = ProjectLicence.formatSecureStringtoMatchL4Jlimits(licKeyString);
					licenceInfo.setSecureString(licKeyString);
				}
			} else {
				String msg="Erreur: la licence sélectionnée ne concerne pas le projet en cours\r\n";
				msg += "La licence a été établie pour le projet : \r\n";
				msg += licProjectID+"\r\n";
				JOptionPane.showMessageDialog(parentFrame, msg, "MySurvey - licence incompatible",JOptionPane.ERROR_MESSAGE);
			}
		}
		return licenceInfo;
	}

	
	/**
	 * Returns the request read from the given file, or from a file chosen in an .lre-only chooser
	 * when fileSelection is null. Cancelling the chooser returns null without a message. A request
	 * whose project ID differs from the project's returns null after an error dialog.
	 */
	public LicenceRequest LoadLicenceRequest(Component parentFrame, MySurveyAdminConfiguration adminConfig, MySurveyProject project, File fileSelection) {
		/********************************************************
		 * chargement du fichier de requete
		 */
		if (fileSelection == null){
			RvFileChooser fdialog = new RvFileChooser();
			// The starting folder is resolved from the currentProject field, while the project-ID
			// check below uses the project parameter.
			File adminFolderForProject =  DataHelper.getAdminFolderForProject(parentFrame,adminConfig,currentProject);
			fdialog.setCurrentDirectory(adminFolderForProject);
			fdialog.setMultiSelectionEnabled(false);
			fdialog.setDialogTitle("Sélectionnez le fichier de requête");
			fdialog.setFileSelectionMode(RvFileChooser.FILES_ONLY);
			fdialog.setAcceptAllFileFilterUsed(false);
			fdialog.setDialogType(RvFileChooser.OPEN_DIALOG);
			FileFilter filter_L4J = new FileNameExtensionFilter("Fichiers requêtes de licence (LRE)", "lre");
			fdialog.addChoosableFileFilter(filter_L4J);
			
			while (fileSelection ==null ) {
			  // Browse only for files
			int returnVal = fdialog.showOpenDialog(parentFrame);
			  if (returnVal != RvFileChooser.APPROVE_OPTION) 
				  return null;
			  else
			  // If the user selection is valid then we quit the loop, otherwise we loop until a valid
			  // file is selected
			  fileSelection = fdialog.getSelectedFile();
			}
		}
		
		//charger le fichier dans une demande de licence
		LicenceRequest licRequest = new LicenceRequest(fileSelection);
		/******************************
		 *  VERIF : le PROJECTID de la requête doit correspondre au projet courant. 
		 ******************************/
		if ( licRequest.getProjectID().equals(project.getProjectID())){
			// The secure string is derived from the request date, origin license ID and project
			// ID. checkLicenceConformity later compares it with the string carried by the license.
			String secureString = CryptHelper.createCryptokey(licRequest.getRequestDateStr(), licRequest.getOriginlicenceID(), licRequest.getProjectID());
			licRequest.setSecureString(secureString);
			return licRequest;
		} else {
			String msg="Erreur: le fichier sélectionné ne concerne pas le projet en cours\r\n";
			msg += "La requête de licence a été établie pour le projet : \r\n";
			msg += licRequest.getProjectID()+"\r\n";
			JOptionPane.showMessageDialog(parentFrame, msg, "MySurvey - licence incompatible",JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	
	/**
	 * A null request resets every value label and unchecks the link box. A request checks the link
	 * box and shows the requested properties with a pending status, because no license ID exists
	 * yet.
	 */
	protected void updatePanelFromLicenceRequest(LicenceRequest licRequest) {
		if (licRequest==null){
			cb_LinkLicence.setSelected(false);
			lb_LicStatus.setText("Aucune licence attachée");
			lb_LicenceId.setText("non défini");
			lb_LicDNS.setText("");
			lb_licLimitDate.setText("");
			lb_protectioncode.setText("");
			lb_LicHardwareSerial.setText("");
			lb_LicGenerationDate.setText("");
			lb_LicOriginName.setText("");
			lb_LicOriginRequest.setText("");
		}
		else {
			cb_LinkLicence.setSelected(true);
			lb_LicStatus.setText("Demande de licence en cours");
			lb_LicenceId.setText("non défini");
			String limiDateStr = "";
			// The limit date is shown only for a positive day count, for example 30 days gives
			// "<formatted limit date> (30)"; zero or negative days leave the label empty.
			if ( licRequest.getLicDays()>0)
				limiDateStr = LicenceRequest.licDateFormat.format(licRequest.getLicLimitDate()) + " ("+licRequest.getLicDays()+")";
			lb_licLimitDate.setText(limiDateStr);
			lb_LicDNS.setText(licRequest.getLicDNS());
			lb_protectioncode.setText(String.valueOf(licRequest.isLichasCode()));
			lb_LicHardwareSerial.setText(licRequest.getLicHDSerial());
			lb_LicGenerationDate.setText(licRequest.getRequestDateStr());
			// The null branch never restores this caption, so after a reset it keeps whichever
			// caption was set last.
			lb_generatedDateTitle.setText("Demande émise le");
			lb_LicOriginName.setText(licRequest.getHostUserName());
			// The origin is shown as domain\computer name.
			lb_LicOriginRequest.setText(licRequest.getHostDomain() +"\\"+ licRequest.getHostComputerName());
		}
	}

	/**
	 * Resets the panel unless all three exist: the info, its license and the license text.
	 * Otherwise it shows the license ID, the validation status, the secured properties and the
	 * dates taken from the license text.
	 */
	protected void updatePanelFromLicence(LicenceInformation licInfo) {
		if (licInfo==null || licInfo.getL4jLicense()==null || licInfo.getL4jLicense().getLicenseText()==null){
			cb_LinkLicence.setSelected(false);
			lb_LicStatus.setText("Aucune licence attachée");
			lb_LicenceId.setText("non défini");
			lb_LicDNS.setText("");
			lb_licLimitDate.setText("");
			lb_protectioncode.setText("");
			lb_LicHardwareSerial.setText("");
			lb_LicGenerationDate.setText("");
			lb_LicOriginName.setText("");
			lb_LicOriginRequest.setText("");
		}
		else {
			cb_LinkLicence.setSelected(true);
			License l4jLicense = licInfo.getL4jLicense();
			lb_LicStatus.setText(l4jLicense.getValidationStatus().toString());
			long licId = l4jLicense.getLicenseText().getLicenseID();
			lb_LicenceId.setText(Long.toString(licId));
			// The label colour is set only when an expiry date exists, so a license without one
			// keeps the colour left by the previous display.
			String limiDateStr = "pas de limite de durée";
			if (l4jLicense.getLicenseText().getLicenseExpireDate() != null) {
				Date dt = l4jLicense.getLicenseText().getLicenseExpireDate();
				// EEEE and MMMM produce day and month names in the default locale.
				limiDateStr = new SimpleDateFormat("EEEE dd MMMM yyyy à HH:mm").format(dt);
				// si la licence a une limite et que la date limite est dépassée, cela s'affiche en rouge
				if (l4jLicense.getLicenseText().getLicenseExpireDate().before(new Date())) {
					lb_licLimitDate.setForeground(Color.red);
				} else {
					lb_licLimitDate.setForeground(Color.BLUE);
				}
			}
			lb_licLimitDate.setText(limiDateStr);
			lb_LicDNS.setText(licInfo.getSecureWithDomain());
			lb_protectioncode.setText(String.valueOf(licInfo.isSecureWithCode()));
			lb_LicHardwareSerial.setText(licInfo.getSecureWithHDSerial());
			// The displayed generation date is the activation completion time from the license
			// text.
			String genDateStr = new SimpleDateFormat("dd-MM-yyyy à HH:mm").format(l4jLicense.getLicenseText().getActivationCompletedDateTime());
			lb_LicGenerationDate.setText(genDateStr);
			lb_generatedDateTitle.setText("***************");
		}
	}


	
}
