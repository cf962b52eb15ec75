/*
 * Decides whether a survey project may be opened, based on a licence file in its data folder. A
 * project not marked as secured is allowed at once. Otherwise the main constructor runs its checks
 * in a fixed order: file presence, activation, project ID, licence text, validation status,
 * expiry, disk serial, DNS domain and protection code. The first failure shows a French error
 * dialog and returns, leaving isProjectAllowed false. loadProjectLicenceFile reads and activates
 * the file through ProductLicense and copies its custom features into the LicenceInformation that
 * both constructors keep in m_licenceInfo.
 */
package license;

import app.project.MySurveyProject;

import com.license4j.ActivationStatus;
import com.license4j.License;
import com.license4j.ValidationStatus;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

import rv3D.Nullable;

import util.RvUtilFile;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

public class ProjectLicence {


	/**
	 * Threshold for the expiry warning: a remainingDays of 10 or fewer shows a dialog, so 10 warns
	 * and 11 does not.
	 */
	private final long m_remainingDaysWarning = 10;

	// debug
	public static final boolean listAvailableFeaturesOnCheck = false;

	// check if parent entity project is allowed, reacting if not allowed
	private boolean m_isProjectAllowed = false;

	/**
	 * Product handed to ProductLicense whenever a licence text is validated in
	 * loadProjectLicenceFile.
	 */
	private static final ProductLicense.Product PROJECT_PRODUCT = ProductLicense.Product.MYSURVEYPROJECT;

	public boolean isProjectAllowed() {
		return m_isProjectAllowed;
	}

	/**
	 * Private, so only the main constructor changes the allowed state.
	 */
	private void setProjectAllowed(boolean isProjectAllowed) {
		this.m_isProjectAllowed = isProjectAllowed;
	}

	

	// loaded license information, null if no license has been loaded

	private LicenceInformation m_licenceInfo;
	
	public LicenceInformation getLicenceInfo() {
		return m_licenceInfo;
	}

	public void setLicenceInfo(LicenceInformation licenceInfo) {
		this.m_licenceInfo = licenceInfo;
	}

	/**
	 * Create a projectLicence reacting depending on license file present in the project data folder
	 * 
	 * @param parent : used for dialog parent
	 * @param config : configuration giving the host computer domain
	 * @param project : project to check
	 */
	public ProjectLicence(Window parent, RvConfiguration config, MySurveyProject project) {

		// Dialogs need an owner window, so one is made here unless the environment is headless,
		// where no frame can be created.
		if(parent==null && !GraphicsEnvironment.isHeadless()) {
			parent = new JFrame();
		}
		// Reset first so that every early return below leaves the project refused.
		setProjectAllowed(false);

		// Unsecured projects skip every check and fall straight through to setProjectAllowed(true)
		// at the end.
		if (project.isSecureWithLicence()) {

			Path projectDataPath = project.getPathData();

			File licenceFile = getLicenseFile(projectDataPath.toFile());
			
			if (licenceFile == null) { 

				// Project is protected, but no licence present

				String msg = "Ce projet nécessite la présence d'une licence spécifique.\r\n\r\n";
				msg += "Si vous disposez d'une licence, copiez le fichier correspondant dans le dossier DATA du projet :\r\n";
				msg += projectDataPath + "\r\n\r\n";
				msg += "Sinon, veuillez prendre contact avec le responsable du projet.\r\n";

				JOptionPane.showMessageDialog(parent, msg, "MySurvey - Absence de licence Projet", JOptionPane.ERROR_MESSAGE, Rv_Resourceloader.getKeyIcon());

				return;

			} else {

				// license file exists, try reading it

				m_licenceInfo = loadProjectLicenceFile(parent, licenceFile);
				// A null result covers read and activation failures, which already showed their
				// own dialog, and also a licence with no text.
				if (m_licenceInfo == null) {
					return;
				}

				// check if license concerns this project
				if (m_licenceInfo.getSecureProjectID() == null || !m_licenceInfo.getSecureProjectID().equals(project.getProjectID())) {
					// A licence without a project ID is refused like a mismatched one, and the
					// message then names it as an unknown project.
					String msg = "La licence sélectionnée ne concerne pas le projet en cours\r\n\r\n";
					msg += "La licence a été établie pour le projet : \r\n";
					if (m_licenceInfo.getSecureProjectID()==null) msg += "projet inconnu\r\n";
					else msg += m_licenceInfo.getSecureProjectID()+"\r\n";
					
					JOptionPane.showMessageDialog(parent, msg, "MySurvey - licence incompatible", JOptionPane.ERROR_MESSAGE, Rv_Resourceloader.getKeyIcon());

					return;
				}

				License l4jLicense = m_licenceInfo.getL4jLicense();

				// The expiry date is read further down, so a licence missing its text or its date
				// is refused here first.
				if (l4jLicense.getLicenseText() == null || l4jLicense.getLicenseText().getLicenseExpireDate() == null) {

					// License has problem

					String msg = "La licence présente un problème.\r\n\r\n";
					msg += "Veuillez prendre contact avec le responsable du projet.\r\n";

					JOptionPane.showMessageDialog(parent, msg, "MySurvey - Erreur de licence", JOptionPane.ERROR_MESSAGE, Rv_Resourceloader.getKeyIcon());

					return;

				}

				long licId = l4jLicense.getLicenseText().getLicenseID();

				ValidationStatus validationStatus = l4jLicense.getValidationStatus();

				if (!validationStatus.equals(ValidationStatus.LICENSE_VALID)) {

					String msg = "La licence (id " + licId + ") présente un problème. (Invalide ou Expirée)\r\n\r\n";

					msg += "Veuillez prendre contact avec le responsable du projet.\r\n";
					JOptionPane.showMessageDialog(parent, msg, "MySurvey - Erreur de licence", JOptionPane.ERROR_MESSAGE, Rv_Resourceloader.getKeyIcon());
					return;
				}

				// check remaining days before expiration time

				Date licenceLimitDate = l4jLicense.getLicenseText().getLicenseExpireDate();

				Date today = new Date();

				// daysBetween rounds up: an expiry 36 hours ahead gives ceil(1.5) = 2, and one 5
				// hours ahead gives 1, which shows the last-day message. An expiry up to a day in
				// the past gives 0 and takes the warning branch, not the expired one.
				int remainingDays = daysBetween(today, licenceLimitDate);

				// show warning if remaining days <= configured number

				if (remainingDays <= m_remainingDaysWarning) {

					// Only an expiry more than a full day past blocks the project here. The
					// warning branch below does not return, so the checks that follow still run.
					if (remainingDays < 0) {

						String msg = "La licence (id " + licId + ") du projet a expiré.\r\n\r\n";
						msg += "Veuillez prendre contact avec le responsable du projet afin de la prolonger.\r\n";

						JOptionPane.showMessageDialog(parent, msg, "MySurvey - Expiration de la licence projet", JOptionPane.ERROR_MESSAGE, Rv_Resourceloader.getKeyIcon());

						return;

					} else {

						String msg = "La licence projet (id " + licId + ") va bientôt arriver à échéance. \r\n\r\n";

						if (remainingDays == 1) {
							msg += "C'est le dernier jour avant l'expiration de la licence Projet.\r\n";
						} else {
							msg += "Il reste " + remainingDays + " jours avant l'expiration de la licence Projet.\r\n";
						}
						JOptionPane.showMessageDialog(parent, msg, "MySurvey - Date d'expiration de la licence projet", JOptionPane.WARNING_MESSAGE, Rv_Resourceloader.getKeyIcon());
					}
				}

				// ============ check HD serial =====================

				String lic_secure_hdserial = m_licenceInfo.getSecureWithHDSerial();

				// An empty value or "false" turns the disk check off. Any other value must equal,
				// case-sensitively, the 8-digit upper-case hex serial that getHDSerial returns for
				// the project path.
				if (lic_secure_hdserial != null && !lic_secure_hdserial.equals("") && !lic_secure_hdserial.equals("false")) {

					String drive = project.getPathAsString().substring(0, 2);

					String serial = getHDSerial(project.getPath());

					// getHDSerial returns null when the path is empty or the volume cannot be
					// read, and the project is then refused.
					if (serial == null || (!lic_secure_hdserial.equals(serial))) {

						String msg = "Le disque contenant le projet n'est pas compatible avec cette licence.\r\n\r\n";
						msg += "Veuillez prendre contact avec le responsable du projet afin d'obtenir un support adéquat.\r\n";

						JOptionPane.showMessageDialog(parent, msg, "MySurvey - Disque non autorisé", JOptionPane.ERROR_MESSAGE, Rv_Resourceloader.getKeyIcon());

						return;
					}

				}
				
				// ============ check domain =====================
				String allowedDomain = m_licenceInfo.getSecureWithDomain();
				
				// An empty value or "false" turns the domain check off. Otherwise the host DNS
				// domain from the configuration must match, ignoring case.
				if (allowedDomain != null && !allowedDomain.equals("") && !allowedDomain.equals("false")) {
					String computerDomain = config.get_HOSTCOMPUTER_DNSDOMAIN();
					// A missing host domain becomes empty, so equalsIgnoreCase is never called
					// with null and a non-empty licence domain can never match it.
					if(computerDomain==null) {
						computerDomain = "";
					}
					if(!(m_licenceInfo.getSecureWithDomain()).equalsIgnoreCase(computerDomain)) {

						String msg = "Cet ordinateur n'est pas autorisé par la licence du projet.\r\n\r\n";
						msg += "Veuillez prendre contact avec le responsable du projet afin d'obtenir une licence adéquate.\r\n";

						JOptionPane.showMessageDialog(parent, msg, "MySurvey - Poste non autorisé", JOptionPane.ERROR_MESSAGE, Rv_Resourceloader.getKeyIcon());

						return;
					}
				}

				// ============ check code =====================

				if (m_licenceInfo.isSecureWithCode()) {

					// ask for code ==========
					String codeString = "";

					// The entered code is only stored on the licence info here, not compared. A
					// cancelled or empty entry refuses the project.
					ProtectionCodeDialog codeDialog = new ProtectionCodeDialog(parent);
					codeString = codeDialog.showDialog();

					if(codeString==null || codeString.equals("")) {
						return;
					}

					m_licenceInfo.setSecureCode(codeString);

				}
		
			} 
		}
		
		// Reached only for an unsecured project or after every check above has passed.
		setProjectAllowed(true);

	}

	/**
	 * Create a project licence, after loading the given licence file (no actions taken depending on information, no dialogs to inform user) -- Used at license file
	 * selection to get product informations
	 * 
	 * @param file
	 */
	public ProjectLicence(File file) {
		// With no parent, any dialog shown while loading has no owner. This constructor never sets
		// the allowed flag, so isProjectAllowed stays false and only getLicenceInfo is meaningful.
		m_licenceInfo = loadProjectLicenceFile(null, file);
	}

	// =======================================================================
	// =========================== functions =================================
	// =======================================================================

	public int daysBetween(Date d1, Date d2) {
		// Divides the millisecond gap by one day and rounds up, positive when d2 is later. For
		// example, d2 = d1 + 30 hours gives 1.25, which becomes 2, and d2 = d1 - 30 hours gives
		// -1.
		return (int) Math.ceil(((d2.getTime() - d1.getTime()) / (1000.0 * 60 * 60 * 24)));
	}

	// ==========================================================================================
	public static final IRvFileExt EXT_LIC = new IRvFileExt.RvFileExt("lic");
	/**
	 * Find license file inside project data folder
	 * 
	 * @return the first license file found, or null if none
	 */
	private static File getLicenseFile(File projectDataFolder) {

		List<File> vFiles = RvUtilFile.findFilesByExt(projectDataFolder, EXT_LIC, false);

		// Only the first .lic file in the returned list is used; any others are ignored.
		return vFiles.isEmpty()?null:vFiles.get(0);

	}

	// ==========================================================================================
	//
	public static LicenceInformation loadProjectLicenceFile(Component parentFrame, File fileSelection) {

		License l4jLicense = null;

		if (fileSelection != null) {

			String licenseTextInFile = null;

			try {

				String activationStatus = "LICENCE VIDE";

				// Uses the single-argument FileUtils overload, so the file is decoded with the
				// platform default charset.
				licenseTextInFile = FileUtils.readFileToString(fileSelection);

				// When validateLicense returns null, the status text stays at its initial value
				// and fails the activation check below.
				l4jLicense = (new ProductLicense(licenseTextInFile, PROJECT_PRODUCT)).validateLicense();

				if (l4jLicense != null) {
					activationStatus = l4jLicense.getActivationStatus().toString();
				}

				// Statuses are compared by their string form; only a completed activation or one
				// not required is accepted.
				if (activationStatus.equals(ActivationStatus.ACTIVATION_COMPLETED.toString()) || activationStatus.equals(ActivationStatus.ACTIVATION_NOT_REQUIRED.toString())) {

					// activation succeeded, nothing to report

				} else {

					String msg = "Erreur lors de l'activation de la licence : " + activationStatus + "\r\n";
					JOptionPane.showMessageDialog(parentFrame, msg, "MySurvey - Erreur d'activation", JOptionPane.ERROR_MESSAGE);
					return null;
				}

			} catch (IOException ex) {
				// Read errors get a generic message, while any other exception has its Rvlog text
				// appended to the dialog.
				JOptionPane.showMessageDialog(parentFrame, "Erreur lors de la lecture de la licence ", "Erreur de licence", JOptionPane.ERROR_MESSAGE);
				return null;
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(parentFrame, "Erreur de lecture de licence \n" + Rvlog.toString(ex), "Erreur de licence", JOptionPane.ERROR_MESSAGE);
				return null;
			}

		}

		LicenceInformation licenceInfo = null;
		// Custom features are extracted before the licence text is checked, and are only used if a
		// LicenceInformation is built below.
		String licProjectID = ProductLicense.getCustomFeatureString(l4jLicense, ProductLicense.ProjectFeature.PROJECTID.name());
		String licCode = ProductLicense.getCustomFeatureString(l4jLicense, ProductLicense.ProjectFeature.LICCODE.name());
		String licDNS = ProductLicense.getCustomFeatureString(l4jLicense, ProductLicense.ProjectFeature.LICDNS.name());
		String licHWID = ProductLicense.getCustomFeatureString(l4jLicense, ProductLicense.ProjectFeature.LICHWID.name());
		String licKeyString = ProductLicense.getCustomFeatureString(l4jLicense, ProductLicense.ProjectFeature.KEYSTRING.name());

		l4jLicense.getValidationStatus().toString();

		// Without a licence text, licenceInfo stays null and null is returned.
		if (l4jLicense.getLicenseText() != null) {

			licenceInfo = new LicenceInformation(ProductLicense.Product.MYSURVEYPROJECT, l4jLicense, fileSelection);
			licenceInfo.setSecureProjectID(licProjectID);
			// "true" or "yes", in any case, turns the code prompt on; any other value turns it
			// off.
			licenceInfo.setSecureWithCode((licCode.equalsIgnoreCase("true") || licCode.equalsIgnoreCase("yes")));

			// The disk and domain restrictions are set only when the licence carries those
			// features; otherwise they are left unset.
			if (licHWID != null) {
				licenceInfo.setSecureWithHDSerial(licHWID);
			}

			if (licDNS != null) {
				licenceInfo.setSecureWithDomain(licDNS);
			}

			// Padded to at least 44 characters before it is stored; see
			// formatSecureStringtoMatchL4Jlimits.
			licKeyString = formatSecureStringtoMatchL4Jlimits((licKeyString));
			licenceInfo.setSecureString(licKeyString);

		}

		// listAvailableFeaturesOnCheck is passed along as a debug flag and is false here.
		ProductLicense.checkCustomFeatures(l4jLicense, listAvailableFeaturesOnCheck);

		return licenceInfo;

	}

	// ============================================================================
	/**
	 * Pads the secure string with '=' until it is at least 44 characters long
	 * 
	 * @param inputString
	 */
	public static String formatSecureStringtoMatchL4Jlimits(String inputString) {
		// A missing key string passes through as null.
		if (inputString == null) {
			return null;
		}

		// One '=' is appended per pass, so "abc" gains 41 of them to reach 44 characters. A string
		// of 44 or more characters is returned unchanged.
		while (inputString.length() < 44) {
			StringBuilder stringBuilderForInputString = new StringBuilder();
			stringBuilderForInputString.append(inputString);
			stringBuilderForInputString.append("=");
			inputString = stringBuilderForInputString.toString();
		}
		return inputString;
	}

	// ==============================================================================================
	@Nullable
	public static String getHDSerial(Path path) {
		// An empty or null path gives null, and the constructor treats that as a non-matching
		// disk.
		if (RvUtil.isNullOrEmpty(path)) {
			return null;
		}
		try {
			// Uses the file store of the path's root, so every project on the same volume yields
			// the same serial.
			FileStore fileStore = Files.getFileStore(path.getRoot());
			if (fileStore==null) {
				return null;
			}
			// The attribute value is read as text and parsed below as a decimal integer.
			String result = fileStore.getAttribute("volume:vsn").toString();
			if (result==null) {
				return null;
			}			
			
			// volume serial number as 8 upper-case hex digits
			String hex = Integer.toHexString(Integer.parseInt(result.trim())).toUpperCase();
			// Left-pads with zeros to 8 digits, so "255" becomes "FF" and then "000000FF". A
			// negative value such as "-1" already gives "FFFFFFFF".
			while (hex.length() < 8) {
				StringBuilder stringBuilderForHex = new StringBuilder();
				stringBuilderForHex.append("0");
				stringBuilderForHex.append(hex);
				hex = stringBuilderForHex.toString();

			}
			return hex;

		} catch (IOException e1) {
			// The IOException is logged and null is returned, which the constructor treats as a
			// disk mismatch.
			Rvlog.logger.error(e1);
		}
		return null;
	}
}
