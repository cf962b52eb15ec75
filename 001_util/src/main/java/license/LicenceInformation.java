/*
 * Works out where the licence files for the current product live, reads and validates the licence
 * they hold, and publishes the resulting licensed version to RvFunctionManager. On launch,
 * check_Licence_ONLAUNCH calls checkLicense_FromDisk to fix the file paths and detect a licence
 * file in the application data path, then checkLicense reads the text file (or, failing that, the
 * key file) and validates it through ProductLicense. The instance holds the state shared by these
 * steps: the chosen file paths, the on-disk, program-path and selected versions, the validated
 * License and the forced flag. activateLicence and manageNewKey then work on that stored state for
 * online activation or a newly typed key, and writeLicencefile persists a version header plus
 * licence string.
 */
package license;

import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;

import license.ProductLicense.Product;

import preferences.Translation;

import system.MySurveyConfiguration;

import util.RvUtilFile;
import util.components.RvIconHelper;
import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.LicenceVersion;
import util.orga.RvFunctionManager;

public class LicenceInformation
{
	/**
	 * Loaded once per class and shared by every instance; it is only shown on the two
	 * version-mismatch dialogs in checkLicense.
	 */
	private static Icon keyIcon = RvIconHelper.setImageIcon("icons/dialogues/", "key-icon.png", 24);

	public void setL4jLicense(License lic)
	{
		l4jLicense = lic;
	}

	public License getL4jLicense()
	{
		return l4jLicense;
	}

	public void setlicenceFile(File file)
	{
		licenceFile = file;
	}

	public File getlicenceFile()
	{
		return licenceFile;
	}

	public Product getCurrentProduct()
	{
		return currentProduct;
	}

	public LicenceVersion get_LicencedVersion()
	{
		return m_LicencedVersion;
	}

	public void set_LicencedVersion(LicenceVersion licencedVersion)
	{
		m_LicencedVersion = licencedVersion;
		// Every change of licensed version made through this setter is also pushed to
		// RvFunctionManager; assigning m_LicencedVersion directly skips that step.
		RvFunctionManager.set_versiontype(m_LicencedVersion);
	}

	public boolean isLicenceFolderIswritable()
	{
		return licenceFolderIswritable;
	}

	public File getLicenceKeyFileOnDisk()
	{
		return licenceKeyFileOnDisk;
	}

	public File getLicenceTextFileOnDisk()
	{
		return licenseTextFileOnDisk;
	}

	public String getLicenseDescription()
	{
		return licenseDescription;
	}

	public String getLicenceFileName()
	{
		return m_licenceFileName;
	}

	public LicenceVersion getVersionFromProgramPath()
	{
		return versionType_fromProgramPath;
	}

	public LicenceVersion getVersionTypeSelected()
	{
		return versionType_selected;
	}

	public void setVersionTypeSelected(LicenceVersion version)
	{
		versionType_selected = version;
	}

	/**
	 * Only checkLicense sets this flag, when the feature version differs from the file version and
	 * the licence carries a generation date; manageNewKey clears it.
	 */
	public boolean licenseNeedsUpdate()
	{
		return licenseNeedsUpdate;
	}

	public String getLicenceKeyString()
	{
		return licenceKeyString;
	}

	public enum LicenseUserField
	{
		USER_NAME, USER_MAIL, USER_COMPANY
	};

	public static final String LICFILEEXT = ".MSlic";
	public static final String LICSUFFIX_KEY = "_Key" + LICFILEEXT; // MySurvey_Key.MSlic ou MySurvey_MACHINE_Key.MSlic
	public static final String LICSUFFIX_TEXT = "_Text" + LICFILEEXT;// = FILEHEADER+ licence string
	/**
	 * Inserted between the licence prefix and the key or text suffix when a licence file exists in
	 * the application data path, giving separate file names for that case.
	 */
	public static final String LICSUFFIX_TRUSTED = "_Trust";
	/**
	 * Appended to the application data path string without a separator, so that string has to end
	 * with one for the file to be found.
	 */
	private static String m_LicenseApplicationName = "MySurvey.lic"; 
	private Component parentFrame = null;
	/**
	 * Passed to ProductLicense.checkCustomFeatures after each successful validation or activation.
	 */
	public boolean listAvailableFeaturesOnCheck = true;
	private License l4jLicense;
	private File licenceFile = null;
	private Product currentProduct;

	/**
	 * Package-private and UNDEFINED by default, so check_Licence_ONLAUNCH refuses to continue
	 * until some check sets a real version.
	 */
	LicenceVersion m_LicencedVersion = LicenceVersion.UNDEFINED;

	// licenceFolderWritable garantit un droit d'écriture dans la clé
	private boolean licenceFolderIswritable = false;
	private File licenceKeyFileOnDisk = null; // le lien fichier licence : projet : MySurvey_KEY.MSlic ou {APPLICATION_DATAPATH} : MySurvey_Key.MSlic

	private File licenseTextFileOnDisk = null;// le lien fichier licence : projet : MySurvey_Text.MSlic ou {APPLICATION_DATAPATH} : MySurvey_Text.MSlic
	private String m_licenseTextFileOnProgramPath = null;// le lien fichier licence : {APPLICATION_DATAPATH} : MySurvey.lic
	private String licenseDescription = "";

	private String m_licenceFileName = "";
	private LicenceVersion versionType_onDISK = null;
	private LicenceVersion versionType_fromProgramPath = null;
	private LicenceVersion versionType_selected = null;
	private boolean licenseNeedsUpdate = false;
	/**
	 * Keeps its value between calls: checkLicense only assigns it when the licence reports a
	 * generation date.
	 */
	private boolean licenseUpdateIsMandatory = false;
	/**
	 * Cutoff compared with the licence generation date; it is parsed with RvUtilDate's short
	 * French format, and a parse failure leaves the comparison against the current time.
	 */
	private static String DateString_AddedVersionCheckFromLicence = "23.04.2017 00:00";

	private String licenceKeyString;
	// les propriétés secures

	private boolean secureWithCode = false;

	private String secureCode = null;
	private String secureProjectID = null;
	private String secureWithHDSerial = null;
	private String secureWithDomain = null;
	private String secureString = null;

	/**
	 * Set only by forceLicense; while true, writeLicencefile reports success without touching the
	 * disk.
	 */
	private boolean m_isForced;// if forced, do not write

	public LicenceInformation(Product product, License l4jLicense, File licenceFile)
	{
		currentProduct = product;
		this.l4jLicense = l4jLicense;
		this.licenceFile = licenceFile;
	}

	/**
	 * Leaves the License and licence file null until a check or setter fills them.
	 */
	public LicenceInformation(Product product)
	{
		currentProduct = product;
	}


	/**
	 * Returns false when the host domain is refused, when no licensed version was set, or when the
	 * licence manager disallows the licence; otherwise true, after any warning and licensing
	 * dialogs.
	 */
	public boolean check_Licence_ONLAUNCH(MySurveyConfiguration mySurveyConfig, boolean forcedisplayLicensingDialog)
	{
		// Without a display no window is built: the check answers through its result alone.
		JFrame parent = GraphicsEnvironment.isHeadless() ? null : new JFrame();
		parentFrame = parent;

		// Must run before checkLicense: it sets the key and text file paths and the program-path
		// version that checkLicense reads.
		checkLicense_FromDisk(parent, mySurveyConfig);
		boolean allowedtoContinue = true;
		boolean bDisplayLicensingDialog = false;
		l4jLicense = checkLicense(parent);
		bDisplayLicensingDialog = forcedisplayLicensingDialog;
		if (l4jLicense != null)
		{
			// The logged licence string is cut after its first closing parenthesis, e.g.
			// "abc(def)ghi" is logged as "abc(def)".
			String str = l4jLicense.getLicenseString();
			if (str == null)
			{
				str = "null string !";
			}
			else if (str.indexOf(")") > -1)
			{
				str = str.substring(0, str.indexOf(")") + 1);
			}
			Rvlog.logger.info("Licensing: " + str);
			// Returns before any dialog, so a refused domain never reaches the licensing dialog.
			if (!LicenseManager.domainIsAllowed(mySurveyConfig.get_HOSTCOMPUTER_DNSDOMAIN()))
			{
				return false;// unlicensed domain
			}

			if (l4jLicense.getValidationStatus() == ValidationStatus.LICENSE_VALID) // si une clé est présente
			{
				// A valid licence still forces the dialog when activation is pending or no
				// activation days remain.
				if (l4jLicense.isActivationRequired() || (l4jLicense.getLicenseActivationDaysRemaining(null) == 0))
				{
					bDisplayLicensingDialog = true;
					Rvlog.logger.info("License needs activation...");
					JOptionPane.showMessageDialog(parent, Translation.getString("MySurvey_Application.ttc.28"), Translation.getString("MySurvey_Application.ttc.25"), 2);
				}
			}
			else if (l4jLicense.getValidationStatus() == null) // si aucune clé n'est présente
			{
				// A licence object with no validation status is treated like an absent or
				// unreadable licence.
				Rvlog.logger.info("License is not valid.");
				// les licences n'ont pas pu etre checkee : le fichier de licence
				// n'est pas present ou le contenu du fichier n'est pas bon
				JOptionPane.showMessageDialog(parent, Translation.getString("MySurvey_Application.ttc.30"), Translation.getString("MySurvey_Application.ttc.licenceError2"), 0);
				bDisplayLicensingDialog = true;
			}
			else
			{
				ValidationStatus validationStatus = l4jLicense.getValidationStatus();
				
				String message = "";
				String title = "";
				// quelles sont les causes possibles :
				if ((validationStatus == ValidationStatus.LICENSE_EXPIRED)
						|| (validationStatus == ValidationStatus.LICENSE_MAINTENANCE_EXPIRED))
				{
					// La licence est bonne mais a expiré : message pour le leur demander de
					// renouveler
					String dstr = (new SimpleDateFormat("dd-MM-yyyy"))
							.format(l4jLicense.getLicenseText().getLicenseExpireDate());
					// Expired and maintenance-expired licences report the expiry date as
					// dd-MM-yyyy; any other status is shown raw inside the message.
					message = Translation.getString("MySurvey_Application.ttc.32") + " " + dstr + ". \r\n\r\n";
					title = Translation.getString("MySurvey_Application.ttc.34");
					Rvlog.logger.info("License has expired on " + dstr);
				}
				else
				{
					message = Translation.getString("MySurvey_Application.ttc.35") + l4jLicense.getValidationStatus()
							+ ")";
					title = Translation.getString("MySurvey_Application.ttc.licenceError2");
					Rvlog.logger.info(message);
				}
				Rvlog.logger.info("No fallback allowed.");
				message += Translation.getString("Licensing.ttc.Error1");
				JOptionPane.showMessageDialog(parent, message, title, 2);
				bDisplayLicensingDialog = true;
			}
		}
		else
		{
			// la licence n'est pas presente
			// PROMPT_FORLICENCE contrôle si on informe l'utilisateur
			if (mySurveyConfig.get_PROMPT_FORLICENCE())
			{
				bDisplayLicensingDialog = true;
			}
		}

		// The dialog needs a window, so a headless run skips it and relies on the version check
		// below.
		if (bDisplayLicensingDialog && parent != null)
		{
			MySurveyLicenceUtility.displayLicenseDialog(parent, mySurveyConfig);
		}

		boolean licenseAllowed =  mySurveyConfig.getLicenseManager().isLicenseAllowed();
		if ((get_LicencedVersion() == null) || (get_LicencedVersion() == LicenceVersion.UNDEFINED)|| !licenseAllowed)
		{
			allowedtoContinue = false;
			Rvlog.logger.info("Licensing failed. Closing");
		}
		return allowedtoContinue;
	}
	
	/**
	 * Resolves the licence folder, creating it if needed, and fixes the key and text file paths;
	 * returns whether the folder could be prepared.
	 */
	public boolean checkLicense_FromDisk(Component parentFrame, MySurveyConfiguration mySurveyConfig)
	{
		// détermine les fichiers de licence sur le disque :
		// 1) le fichier texte {prefix}_Text.MSlic
		// 2) le fichier clé {prefix}_Key.MSlic

		this.parentFrame = parentFrame;
		// Reset each call; only the default branch's application-path check can set it again, so
		// the admin product never reads the program-path licence.
		versionType_fromProgramPath = LicenceVersion.UNDEFINED;
		String licenseDependencyName="";
		Path licensePath = RvUtilFile.PATH_EMPTY;
		String trustedLicenceSuffix = "";
		switch (getCurrentProduct())
		{
			case MYSURVEYADMIN:
				licenseDependencyName = Product.MYSURVEYADMIN.getLicFilePrefix();
				licensePath = mySurveyConfig.get_LICENSE_PATH();//ROAMING DIR
				break;
			default:
				licenseDependencyName = mySurveyConfig.getLicensePrefix();
				licensePath = mySurveyConfig.get_LICENSE_PATH();//ROAMING DIR
				if(isLicenseFileInApplicationPath(mySurveyConfig))
				{
					trustedLicenceSuffix = LicenceInformation.LICSUFFIX_TRUSTED;
				}
				break;
		}
		
		
		
		File fileTest = licensePath.toFile();
		// Assumed true; only a failed mkdirs on a missing folder clears it.
		licenceFolderIswritable = true;
		
		if (fileTest.exists() == false)// le répertoire n'existe pas
		{
			boolean isCreated = fileTest.mkdirs();
			if (isCreated == false)
			{
				// on n'a pas pu créer le répertoire;
				JOptionPane.showMessageDialog(parentFrame,
						Translation.getString("LicenseKeyGUI.ttc.0") + licensePath,
						Translation.getString("LicenseKeyGUI.ttc.1"),
						JOptionPane.ERROR_MESSAGE);
				licenceFolderIswritable = false;
			}
		}

		// With prefix P and a file in the application data path this becomes P_Trust_Key.MSlic,
		// otherwise P_Key.MSlic.
		licenceKeyFileOnDisk = licensePath.resolve(licenseDependencyName+trustedLicenceSuffix + LICSUFFIX_KEY).toFile(); //MySurvey_Project_Key.MSlic
		licenseTextFileOnDisk = licensePath.resolve(licenseDependencyName+trustedLicenceSuffix + LICSUFFIX_TEXT).toFile();//MySurvey_project_Text.MSlic
		return isLicenceFolderIswritable();
	}
	
	public boolean isLicenseFileInApplicationPath(MySurveyConfiguration mySurveyConfig)
	{
		// Remembers the full path so checkLicense can read the same file later.
		m_licenseTextFileOnProgramPath = mySurveyConfig.get_APPLICATION_DATAPATH_STRING() + m_LicenseApplicationName;
		File fileTest = new File(m_licenseTextFileOnProgramPath);
		if (fileTest.exists())
		{
			versionType_fromProgramPath = LicenceVersion.EDFAVANCEE;
			return true;
		}
		return false;

	}

	/**
	 * Prefers a licence text, from the program path or the text file on disk, validates it and
	 * reconciles its version; without any text file it falls back to the key file. Returns null
	 * when nothing validates.
	 */
	public License checkLicense(Component parentFrame)
	{
		
		
		try
		{
			boolean licenseFileExist = false;
			String licFileString = "";

			String licenseTextString = "";
			m_licenceFileName = "";
			boolean readLicenceFromprogramPath = false;
			// ======Licence Text file : check the existence of the two files
			if (LicenceVersion.isEDFLicenceVersion(versionType_fromProgramPath))
			{
				// le fichier MySurvey.lic dans l'installation
				readLicenceFromprogramPath = true;
				// In this branch the program-path licence text is used even if no text file exists
				// on disk.
				licenseFileExist = true;
				m_licenceFileName = m_licenseTextFileOnProgramPath;
				File progamPathlicfile = new File(m_licenseTextFileOnProgramPath);
				licFileString = FileUtils.readFileToString(progamPathlicfile);
				licenseTextString = licFileString;
				versionType_selected = versionType_fromProgramPath;

				// si un fichier AppData existe, on va vérifier que le contenu correspond
				if (licenseTextFileOnDisk.exists())
				{
					// A text file on disk overrides the selected version; with a header its
					// version is kept only if it belongs to the program-path family, else the
					// family's standard version is used.
					licFileString = FileUtils.readFileToString(licenseTextFileOnDisk);
					versionType_onDISK = LicenceVersion.EDFSTANDARD;

					if (licFileString.startsWith("**"))
					{
						versionType_onDISK = LicenceVersion.getFromHeaderString(licFileString);
						if (!(LicenceVersion.isEDFLicenceVersion(versionType_onDISK)))
						{
							versionType_onDISK = LicenceVersion.EDFSTANDARD;
						}
					}
					else
					{
						// Only a headerless disk file replaces the licence text; with a header the
						// program-path text stays in use.
						licenseTextString = licFileString;
					}

					versionType_selected = versionType_onDISK;

					Rvlog.logger.info("Licence text file check " + versionType_selected.getName() + " found : " + m_licenceFileName);

				}
			}
			else
			{
				// UNDEFINED stays selected if the disk text file is missing, and the key-file
				// branch below then takes over.
				versionType_onDISK = LicenceVersion.UNDEFINED;
				// check le fichier licence dans {APPLICATION_DATAPATH}/{Software}_Text.MSlic
				{
					m_licenceFileName = licenseTextFileOnDisk.getAbsolutePath();
					// on check le contenu de la clé

					if (licenseTextFileOnDisk.exists()) // contrôle d'existence : MySurvey_Text.MSlic
					{
						licenseFileExist = true;
						licFileString = FileUtils.readFileToString(licenseTextFileOnDisk);

						if (licFileString.startsWith("**"))
						{
							versionType_onDISK = LicenceVersion.getFromHeaderString(licFileString);
							// il faut enlever le header pour il ait pu etre check a cause des espaces de la
							// version secure

							int beginIndex = licFileString.lastIndexOf("**");
							// For "** VERSION=A **" followed by CR LF, lastIndexOf gives 13 and
							// the text starts at 17, after the two closing stars and the line
							// break; a header with nothing after it yields empty text.
							if (licFileString.length() > (beginIndex + 4))
							{
								licenseTextString = licFileString.substring(beginIndex + 4);
							}
							else
								licenseTextString = "";
						}
						else
						{
							licenseTextString = licFileString;
						}

						versionType_selected = versionType_onDISK;

						Rvlog.logger.info("License text file check " + versionType_selected.getName() + " found : " + m_licenceFileName);
					}
				}
			}

			// ======Validation des licences
			if (licenseFileExist)
			{
				// recherche des propriétés de la licence
				if (licenseTextString.startsWith("#"))// version premium ou secure
				{
					String[] tmpSplit = licenseTextString.split(" ");

					// For text split on spaces into more than four tokens whose second token is
					// the product word, the description joins tokens 2 and 3.
					if ((tmpSplit.length > 4) && (tmpSplit[1].equals("MySurvey")))
					{
						licenseDescription = tmpSplit[2] + " " + tmpSplit[3];
					}
				}

				// Empty text yields no licence, leaving the user free to enter a new one.
				if (licenseTextString.equals("")) // a licence is present, but it is empty. The user is free to put a new
													// one.
				{
					l4jLicense = null;
				}
				else
				{
					// on check la licence du TEXTE
					ProductLicense prodLicense = new ProductLicense(licenseTextString, currentProduct);

					l4jLicense = prodLicense.validateLicense(false);
					// Only licences read from disk are reconciled against the version encoded in
					// the licence's custom feature.
					if (readLicenceFromprogramPath == false)
					{
						LicenceVersion checklicenceFromFeature = ProductLicense
								.CheckLicenceFromCustomFeature(l4jLicense);

						if (checklicenceFromFeature != versionType_selected)
						{
							if (checklicenceFromFeature != null)
							{
								Rvlog.logger.error(
										"Warning : the local licence " + versionType_selected.getName()
												+ " does not match the one from the feature ("
												+ checklicenceFromFeature.getName() + ")");
							}
							else
							{
								Rvlog.logger.error("Warning : there was no previous licence");
							}
							// The update is mandatory only for licences generated after the cutoff
							// date; older ones just get an informational dialog and keep the file
							// version.
							if ((l4jLicense != null) && (l4jLicense.getLicenseText() != null))
							{
								Long generationDateLong = l4jLicense.getLicenseText()
										.getLicenseGenerationDateTime();
								if (generationDateLong != null)
								{
									Date generationDate = new Date(generationDateLong);
									Rvlog.logger.error("generationDate : " + generationDate);
									Date dateAddedVersionCheckFromLicence = new Date();

									try
									{
										dateAddedVersionCheckFromLicence = RvUtilDate.getFormatShortFR().parse(DateString_AddedVersionCheckFromLicence);
									}
									catch (ParseException e)
									{
										Rvlog.logger.error("error while parsing the date : "+DateString_AddedVersionCheckFromLicence);
									}

									licenseNeedsUpdate = true;
									if (generationDate.compareTo(dateAddedVersionCheckFromLicence) > 0)
									{
										licenseUpdateIsMandatory = true;// licence generated after the version check was added
									}
									else
									{
										licenseUpdateIsMandatory = false;// older licence : no mandatory upgrade
									}
								}

								if (licenseUpdateIsMandatory)
								{
									// update the local licence information
									String title = Translation.getString("LicenseKeyGUI.ttc.licenceMismatch1");
									String msg = MessageFormat.format(
											Translation.getString("LicenseKeyGUI.ttc.licenceMismatch2"),
											versionType_selected, checklicenceFromFeature);
									JOptionPane.showMessageDialog(parentFrame, msg, title,
											JOptionPane.WARNING_MESSAGE, keyIcon);
									Rvlog.logger.error(MessageFormat.format("The licence is updated from {0} to {1} ",
											versionType_selected, checklicenceFromFeature));
									versionType_selected = checklicenceFromFeature;
									// Rewrites the text file with the feature version as header so
									// the next launch reads a matching version.
									writeLicencefile(licenseTextFileOnDisk, versionType_selected.getName(),
											l4jLicense.getLicenseString());
								}
								else
								{
									String title = Translation.getString("LicenseKeyGUI.ttc.licenceUpdate1");
									String msg = Translation.getString("LicenseKeyGUI.ttc.licenceUpdate2");
									JOptionPane.showMessageDialog(parentFrame, msg, title,
											JOptionPane.INFORMATION_MESSAGE, keyIcon);
								}

							}
							else
							{
								Rvlog.logger.error("Error : Not able to get licence feature ! textString= " + licenseTextString);
							}
						}
					}
					// The key string is also kept when a text licence exists, so it can be read
					// through getLicenceKeyFromHeader later.
					if (licenceKeyFileOnDisk.exists())
					{
						String keyFileString = FileUtils.readFileToString(licenceKeyFileOnDisk);
						licenceKeyString = getLicenceKeyFromHeader(keyFileString);
					}
				}
				// A failed validation also drops a program-path version, so the launch check sees
				// UNDEFINED and stops.
				if (l4jLicense == null)
				{
					setL4jLicense(null);
					if(versionType_fromProgramPath!=LicenceVersion.UNDEFINED )
					{
						versionType_fromProgramPath = LicenceVersion.UNDEFINED ;
						versionType_selected = LicenceVersion.UNDEFINED;
					}
					
					set_LicencedVersion(versionType_selected);
				}
				else
				{
					set_LicencedVersion(versionType_selected);
					ProductLicense.checkCustomFeatures(l4jLicense, listAvailableFeaturesOnCheck);
					setL4jLicense(l4jLicense);
				}
				// Returning here means the key-file branch is used only when no text file was
				// found or reading it threw an IOException.
				return l4jLicense;
			}
		}
		catch (IOException ex)
		{
			Rvlog.logger.warn(ex);
		}

		// ======Validation des clés

		try
		{
			// Key files always carry a header; the version comes from it and the key itself is
			// validated with the hardware-ID settings.
			if (licenceKeyFileOnDisk.exists()) // si une licence est présente
			{
				String keyFileString = FileUtils.readFileToString(licenceKeyFileOnDisk);
				versionType_onDISK = LicenceVersion.getFromHeaderString(keyFileString);
				versionType_selected = versionType_onDISK;

				licenceKeyString = getLicenceKeyFromHeader(keyFileString);

				Rvlog.logger.info("Licence key file check :  " + versionType_selected.getName() + " found : " + licenceKeyFileOnDisk);
				// La licence est présente
				{
					ProductLicense productLicense = new ProductLicense(licenceKeyString, 3,
							ProductLicense.hardwareIDMethod, getCurrentProduct());
					l4jLicense = productLicense.validateLicense();
					set_LicencedVersion(versionType_selected);
				}
			}

			return l4jLicense;
		}
		catch (IOException ex)
		{
			Rvlog.logger.error(ex);
		}
		return null;
	}

	/**
	 * Installs a licence and version without reading files; all three version slots and the
	 * published version take the same value, and later writes are suppressed.
	 */
	public void forceLicense(License lic, LicenceVersion val)
	{
		l4jLicense = lic;
		versionType_fromProgramPath = val;
		versionType_selected = val;
		versionType_onDISK = val;
		this.set_LicencedVersion(val);
		this.m_isForced = true;
	}

	/**
	 * Ecriture dans les fichiers clés licences
	 * 
	 * @param file
	 * @param versiontype
	 * @param key
	 * @return bsuccess
	 */
	public boolean writeLicencefile(File file, String versiontype, String key)
	{
		if(this.m_isForced)
		{
			return true;
		}
		// on définit le lien vers les fichiers
		try (FileWriter licFile = new FileWriter(file, false))
		{
			PrintWriter outLicFile = new PrintWriter(licFile);
			// Writes the header line, then the key without a trailing line break, the layout
			// getLicenceKeyFromHeader expects.
			outLicFile.println(getFileHeaderFromLicenceString(versiontype));
			outLicFile.print(key);

			outLicFile.close();
			Rvlog.logger.info("Ecriture du fichier de licence " + versiontype + " : " + file.getAbsolutePath());
		}
		catch (IOException e)
		{
			Rvlog.logger.error("Erreur à l'écriture du fichier de licence " + versiontype + " : " + file.getAbsolutePath());
			Rvlog.logger.error(e);
			String msg=Translation.getString("MySurvey_Application.ttc.licenceError3")+"\n" +file.getAbsolutePath();
			JOptionPane.showMessageDialog(parentFrame, msg,
					Translation.getString("LicenseKeyGUI.ttc.1"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
		
	}

	/**
	 * Example: "A" gives "** VERSION=A **".
	 */
	public static String getFileHeaderFromLicenceString(String versiontype)
	{
		return "** VERSION=" + versiontype + " **";
	}

	public static String getLicenceStringFromFileHeader(String fileHeader)
	{
		// Skips the 11-character prefix; for "** VERSION=A **" the end is 12 and the result is
		// "A". A header without a closing " **" makes substring throw.
		int start = "** VERSION=".length();
		int end = fileHeader.indexOf(" **", start);
		String str = fileHeader.substring(start, end);
		return str;
	}

	public String getLicenceKeyFromHeader(String licFileString)
	{
		// il faut enlever le header pour il ait pu etre check a cause des espaces de la
		// version secure

		String licFileKey = "";
		// Null gives empty text; a header with nothing after it also gives empty text.
		if (licFileString == null)
		{
			return "";
		}
		if (licFileString.startsWith("**"))
		{
			int beginIndex = licFileString.lastIndexOf("**");

			if (licFileString.length() > (beginIndex + 4))
			{
				licFileKey = licFileString.substring(beginIndex + 4);
			}

		}
		else
		{
			licFileKey = licFileString;
		}

		return licFileKey;
	}

	// secured licence properties
	public boolean isSecureWithCode()
	{
		return secureWithCode;
	}

	public void setSecureWithCode(boolean secureWithCode)
	{
		this.secureWithCode = secureWithCode;
	}

	public String getSecureWithHDSerial()
	{
		return secureWithHDSerial;
	}

	public void setSecureWithHDSerial(String secureWithHDSerial)
	{
		this.secureWithHDSerial = secureWithHDSerial;
	}

	public String getSecureWithDomain()
	{
		return secureWithDomain;
	}

	public void setSecureWithDomain(String secureWithDomain)
	{
		this.secureWithDomain = secureWithDomain;
	}

	public String getSecureString()
	{
		return secureString;
	}

	public void setSecureString(String secureString)
	{
		this.secureString = secureString;
	}

	public String getSecureProjectID()
	{
		return secureProjectID;
	}

	public void setSecureProjectID(String secureProjectID)
	{
		this.secureProjectID = secureProjectID;
	}

	public String getSecureCode()
	{
		return secureCode;
	}

	public void setSecureCode(String secureCode)
	{
		this.secureCode = secureCode;
	}

	// User Field accessor
	public String getUserInfoField(LicenseUserField field)
	{
		// Every missing piece, whether licence, licence text or field value, yields an empty
		// string rather than null.
		if (l4jLicense == null)
			return "";
		final LicenseText text = l4jLicense.getLicenseText();
		if (text == null)
			return "";

		switch (field)
		{
			case USER_NAME:
				return text.getUserFullName() != null ? text.getUserFullName() : "";
			case USER_MAIL:
				return text.getUserEMail() != null ? text.getUserEMail() : "";
			case USER_COMPANY:
				return text.getUserCompany() != null ? text.getUserCompany() : "";
			default:
				return "";
		}
	}

	/**
	 * Validates a typed key with the same settings as the key-file path and returns the result
	 * without storing it; the caller decides whether to adopt it.
	 */
	public License manageNewKey(String key)
	{
		// new licence
		licenseNeedsUpdate = false;
		versionType_selected = LicenceVersion.UNDEFINED;
		key = key.trim();
		ProductLicense productLicense = new ProductLicense(key,
				3, ProductLicense.hardwareIDMethod, getCurrentProduct());
		return productLicense.validateLicense();
	}

	public void activateLicence()
	{
		License currentL4jLicense = getL4jLicense();
		if (currentL4jLicense != null)
		{
			// Only a completed activation, or a licence that needs none, is adopted; otherwise the
			// stored licence and files stay unchanged.
			License license1 = LicenseValidator.autoActivate(currentL4jLicense);
			if ((license1.isActivationCompleted()) || !license1.isActivationRequired())
			{
				this.setL4jLicense(license1);
				LicenceVersion checklicenceFromFeature = ProductLicense.CheckLicenceFromCustomFeature(license1);
				if (checklicenceFromFeature != getVersionTypeSelected())
				{
					Rvlog.logger.error("Warning : the local licence "+ getVersionTypeSelected().getName()+" does not match the one from the feature " + "(" + checklicenceFromFeature.getName()+")");
					Rvlog.logger.error("The licence is updated to " + checklicenceFromFeature.getName());
					setVersionTypeSelected(checklicenceFromFeature);
				}
				this.set_LicencedVersion(getVersionTypeSelected());
				// When no activation was needed the text file stores this marker instead of the
				// licence string.
				String key = "ACTIVATION_NOT_REQUIRED";
				if(license1.isActivationCompleted())
					key = l4jLicense.getLicenseString();
				writeLicencefile(this.getLicenceTextFileOnDisk(), getVersionTypeSelected().getName(), key);
				ProductLicense.checkCustomFeatures(l4jLicense, listAvailableFeaturesOnCheck);
			}

		}
		
		
	}

}
