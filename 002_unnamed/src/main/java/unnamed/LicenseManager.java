/*
 * Loads a product license from files in an application's store directory, reports its validation
 * state through Swing dialogs, and passes the resulting edition to FeatureLicence. checkLicense
 * drives the flow: prepareStorage fixes the cache and legacy file paths and, through
 * hasLicenseFile, may mark a saved edition. loadLicense then reads a standalone license file, the
 * legacy file or the cache file, parses the text with LicenseReader and applies an edition through
 * setEdition. Edition state is split over edition, savedEdition, loadedEdition and activeEdition.
 * prepareStorage must run before loadLicense, which dereferences legacyFile and cacheFile. Fixed
 * texts come from a table built once in the static initializer and read through s.
 */
package unnamed;

import com.license4j.License;
import com.license4j.LicenseText;
import com.license4j.LicenseValidator;
import com.license4j.ValidationStatus;

import java.awt.Component;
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

public class LicenseManager {

	/**
	 * Assigned once in the static initializer from entries of the string table, like the other
	 * static text fields of this class.
	 */
	public static final String vendorName;

	public static final String keyFileName;

	public static final String datePattern;
	public static final String productPrefix;

	/**
	 * Appended to the base path of the application directories in hasLicenseFile to locate the
	 * standalone license file.
	 */
	private static String licenseExtension;

	/**
	 * Parsed as a date-only value in loadLicense and compared with the license generation time.
	 */
	private static String buildDate;

	/**
	 * Chooses the file prefix in prepareStorage and is passed to every LicenseReader built here.
	 */
	private ProductType product;
	
	private License license;
	private File licenseFile = null;

	// Derniere edition valide activee
	Edition edition = Edition.UNDEFINED;

	/**
	 * False only when the data directory was missing and mkdirs failed.
	 */
	private boolean dirReady = false;
	/**
	 * Both files are null until prepareStorage runs; loadLicense dereferences them without a null
	 * check.
	 */
	private File cacheFile = null;
	private File legacyFile = null;
	/**
	 * Set by hasLicenseFile and read by loadLicense when savedEdition is a known edition.
	 */
	private String licenseFilePath = null;
	/**
	 * Filled only when the license body has more than four space-separated words and its second
	 * word matches a table entry; it then holds the third and fourth words.
	 */
	private String licenseDate = "";
	private String sourcePath = "";
	
	// Edition detectee
	private Edition loadedEdition = null;

	// Edition sauvegardee
	private Edition savedEdition = null;
	
	/**
	 * Edition taken from a file header or from savedEdition; loadLicense and activateLicense may
	 * replace it with the edition detected in the license itself.
	 */
	private Edition activeEdition = null;
	/**
	 * Set when a license generation time was compared with the build date; parseLicense clears it.
	 */
	private boolean dateChecked = false;
	/**
	 * True when the license generation date is strictly later than the build date; this selects
	 * the warning dialog and the legacy-file rewrite in loadLicense.
	 */
	private boolean clockTampered = false;
	
	private String cachedLicenseText;
	
	/**
	 * Loaded at size 24 in the static initializer and shown on the loadLicense dialogs.
	 */
	private static Icon dialogIcon;

	private Component owner = null;

	/**
	 * Never reset by checkLicense, so a true value from setForced or an earlier call still reaches
	 * SurveyLauncher.showMainWindow.
	 */
	private boolean forced = false;
	
	private String activationCode = null;

	/**
	 * Passed to LicenseReader.checkLicense after each load and activation.
	 */
	public boolean checkOnline = true;
	
	private String licenseKey = null;
	
	private String userCompany = null;
	
	private String userEmail = null;
	
	private String userFullName = null;

	public void setLicense(License license) {
		this.license = license;
	}

	public License getLicense() {
		return license;
	}

	public void setLicenseFile(File licenseFile) {
		this.licenseFile = licenseFile;
	}

	public File getLicenseFile() {
		return licenseFile;
	}

	public ProductType getProduct() {
		return product;
	}

	public Edition getEdition() {
		return edition;
	}

	/**
	 * Always go through this setter rather than the field, because it also pushes the edition to
	 * FeatureLicence.
	 */
	public void setEdition(Edition edition) {
		this.edition = edition;
		FeatureLicence.applyLicence(this.edition);
	}

	public boolean isDirReady() {
		return dirReady;
	}

	public File getCacheFile() {
		return cacheFile;
	}

	public File getLegacyFile() {
		return legacyFile;
	}

	public String getLicenseDate() {
		return licenseDate;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public Edition getSavedEdition() {
		return savedEdition;
	}

	public Edition getActiveEdition() {
		return activeEdition;
	}

	public void setActiveEdition(Edition activeEdition) {
		this.activeEdition = activeEdition;
	}

	public boolean isDateChecked() {
		return dateChecked;
	}

	public String getCachedLicenseText() {
		return cachedLicenseText;
	}

	public LicenseManager(ProductType product, License license, File licenseFile) {
		this.product = product;
		this.license = license;
		this.licenseFile = licenseFile;
	}

	public LicenseManager(ProductType product) {
		this.product = product;
	}

	/**
	 * Controle la validite d'une licence pour un {@link AppDirectories} donne
	 *
	 * @param gy repertoires de l'application
	 * @return vrai si la licence est acceptee
	 */
	@SuppressWarnings("null")
	public boolean checkLicense(AppDirectories gy, boolean forced) {

		// A new frame is created on each call and serves as parent for every dialog of this check.
		JFrame frame = new JFrame();
		owner = frame;

		// Must precede loadLicense, which reads cacheFile, legacyFile and savedEdition set here; a
		// failed directory creation only shows a dialog, and the return value is ignored.
		prepareStorage(frame, gy);
		boolean accepted = true;

		license = loadLicense(frame);

		if (license != null) {
			String licenseText = license.getLicenseString();

			// A null license string is replaced by a table text so that the log line below still
			// has content.
			if (licenseText == null) {
				licenseText = s(43);
			} else if (licenseText.indexOf("") > -1) {
				licenseText = licenseText.substring(0, licenseText.indexOf("") + 1);
			}

			Log.Logger2.info(s(33) + licenseText);

			// A rejected domain returns false before any status dialog is shown or forced is
			// changed.
			if (!LicenseManager2.isDomainAllowed(gy.getDomain())) {
				return false;
			}

			// Three outcomes: a valid status only forces when activation is still required or zero
			// activation days remain; a null status and every other status show an error or
			// warning and force.
			if (license.getValidationStatus() == ValidationStatus.LICENSE_VALID) {
				
				if (license.isActivationRequired() || license.getLicenseActivationDaysRemaining(null) == 0) {
					forced = true;
					Log.Logger2.info(s(32));
					JOptionPane.showMessageDialog(frame, SwingMessages.lookupOrDefault(s(50)),
							SwingMessages.lookupOrDefault(s(26)), JOptionPane.WARNING_MESSAGE);
				}
			} else if (license.getValidationStatus() == null) {
				Log.Logger2.info(s(40));
				JOptionPane.showMessageDialog(frame, SwingMessages.lookupOrDefault(s(35)),
						SwingMessages.lookupOrDefault(s(27)), JOptionPane.ERROR_MESSAGE);
				forced = true;
			} else {

				String message = "";
				String messageTitle = "";

				// Both expiry statuses share one message built from the formatted expiry date; any
				// other status appends its name to a generic message.
				if (license.getValidationStatus() == ValidationStatus.LICENSE_EXPIRED
						|| license.getValidationStatus() == ValidationStatus.LICENSE_MAINTENANCE_EXPIRED) {
					
					String expireDate = new SimpleDateFormat(s(59)).format(license.getLicenseText().getLicenseExpireDate());
					
					message = SwingMessages.lookupOrDefault(s(1)) + " " + expireDate + s(5);
					
					messageTitle = SwingMessages.lookupOrDefault(s(7));
					
					Log.Logger2.info(s(51) + expireDate);
				} else {
					message = SwingMessages.lookupOrDefault(s(48))
							+ license.getValidationStatus() + "";
					messageTitle = SwingMessages.lookupOrDefault(s(14));
					Log.Logger2.info(message);
				}

				Log.Logger2.info(s(8));
				
				JOptionPane.showMessageDialog(frame, message + SwingMessages.lookupOrDefault(s(28)),
						messageTitle, JOptionPane.WARNING_MESSAGE);
				
				forced = true;
			}
		} else if (gy.isPendingCheck()) {
			forced = true;
		}

		if (forced) {
			SurveyLauncher.showMainWindow(frame, gy);
		}

		// The branches above only show dialogs and set forced; acceptance is decided here from the
		// edition as it stands after them together with the account check, so, for example, an
		// expired license with a known edition and a passing account check still returns true.
		boolean licenseVerified = gy.getAccount().verifyLicense();
		if (getEdition() == null || getEdition() == Edition.UNDEFINED || !licenseVerified) {
			accepted = false;
			Log.Logger2.info(s(22));
		}

		return accepted;
	}

	@SuppressWarnings("null")
	public boolean prepareStorage(Component owner, AppDirectories pGy) {
		this.owner = owner;

		// Reset on every call, so only a standalone license file found in this call leaves a known
		// saved edition.
		savedEdition = Edition.UNDEFINED;

		String prefix = "";
		String suffix = "";

		Path dataPath = FileUtil.root;

		// MYSURVEYADMIN uses the product prefix and never looks for a standalone file; other
		// products use the directory label and add a suffix when that file exists, which gives
		// their cache and legacy files distinct names.
		switch (getProduct()) {
		case MYSURVEYADMIN:
			prefix = ProductType.MYSURVEYADMIN.getPrefix();
			dataPath = pGy.getStorePath();
			break;
		default:
			prefix = pGy.getLabel();
			dataPath = pGy.getStorePath();
			if (hasLicenseFile(pGy)) {
				suffix = s(4);
			}
			break;
		}

		File dataDirectory = dataPath.toFile();
		// An existing path is accepted as is; only a failed mkdirs clears the flag.
		dirReady = true;

		if (!dataDirectory.exists()) {
			boolean create = dataDirectory.mkdirs();
			if (!create) {
				JOptionPane.showMessageDialog(owner, SwingMessages.lookupOrDefault(s(0)) + dataPath,
						SwingMessages.lookupOrDefault(s(25)), JOptionPane.ERROR_MESSAGE);
				dirReady = false;
			}
		}

		// Both paths are computed even when the directory could not be created.
		cacheFile = dataPath.resolve(prefix + suffix + s(42)).toFile();
		legacyFile = dataPath.resolve(prefix + suffix + s(3)).toFile();

		return isDirReady();
	}

	public boolean hasLicenseFile(AppDirectories gy) {
		// The computed path is kept in licenseFilePath for loadLicense to read.
		licenseFilePath = gy.getBasePath() + licenseExtension;

		if (new File(licenseFilePath).exists()) {
			// Finding the file sets savedEdition as a side effect; a missing file leaves it
			// unchanged.
			savedEdition = Edition.EDFAVANCEE;
			return true;
		}

		return false;
	}

	/**
	 * Rend la licence chargee
	 * - Recupere l'edition de la licence dans le fichier
	 *
	 * @param owner composant parent des boites de dialogue
	 * @return licence chargee, ou nulle si aucune licence n'a ete trouvee.
	 */
	public License loadLicense(Component owner) {

		String fileContent = "";
		String licenseBody = "";

		sourcePath = "";
		boolean fileFound = false;
		boolean fromLicenseFile = false;
		
		try {

			// With a standalone file, its whole content is the body and the edition starts as
			// savedEdition; a present legacy file then overrides the edition from its header
			// (unknown values become EDFSTANDARD) or, when headerless, replaces the body.
			if (Edition.isKnown(savedEdition)) {
				fromLicenseFile = true;
				fileFound = true;
				sourcePath = licenseFilePath;
				licenseBody = FileUtils.readFileToString(new File(licenseFilePath));
				activeEdition = savedEdition;
				
				if (legacyFile.exists()) {
					
					String legacyContent = FileUtils.readFileToString(legacyFile);
					loadedEdition = Edition.EDFSTANDARD;
					// Format avec en-tete
					if (legacyContent.startsWith(s(52))) {
						loadedEdition = Edition.parseEdition(legacyContent);
						if (!Edition.isKnown(loadedEdition)) {
							loadedEdition = Edition.EDFSTANDARD;
						}
					} else {
						licenseBody = legacyContent;
					}
					
					activeEdition = loadedEdition;
					Log.Logger2.info(s(31) + activeEdition.getCode() + s(63) + sourcePath);
				}
				
			} else {
				// Without a standalone file, only the legacy file is tried here; sourcePath names
				// it even when it does not exist.
				loadedEdition = Edition.UNDEFINED;
				sourcePath = legacyFile.getAbsolutePath();
				
				if (legacyFile.exists()) {
				fileFound = true;
				fileContent = FileUtils.readFileToString(legacyFile);
				
				// Format avec en-tete
				if (fileContent.startsWith(s(52))) {
					loadedEdition = Edition.parseEdition(fileContent);
					
					// The body starts four characters past the last header marker; for example, a
					// marker found last at index 10 gives a body from index 14, and an empty body
					// when the content ends there.
					int headerEnd = fileContent.lastIndexOf(s(52)) + 4;
					if (fileContent.length() > headerEnd) {
						licenseBody = fileContent.substring(headerEnd);
					} else {
						licenseBody = "";
					}
				} else {
					licenseBody = fileContent;
				}
				
				activeEdition = loadedEdition;
				
				Log.Logger2.info(s(17) + activeEdition.getCode() + s(16) + sourcePath);
			}
			}
			
			// When no file was read, control falls through to the cache-file path below.
			if (fileFound) {
				
				if (licenseBody.startsWith("")) {
					String[] lines = licenseBody.split(" ");
					if (lines.length > 4) {
					if (lines[1].equals(s(13))) {
							licenseDate = lines[2] + " " + lines[3];
						}
					}
				}
				
				// An empty body yields no license, which resets the editions further down.
				if (licenseBody.equals("")) {
					license = null;
				} else {
					license = new LicenseReader(licenseBody, product).load(false);

					// The edition consistency check runs only for a license taken from the legacy
					// file; a standalone-file license keeps savedEdition as its edition.
					if (!fromLicenseFile) {
					final Edition licenseEdition = LicenseReader.detectEdition(license);
										
					if (licenseEdition != activeEdition) {
						if (licenseEdition != null) {
							Log.Logger2.error(s(38) + activeEdition.getCode() + s(36) + licenseEdition.getCode() + "");
						} else {
							Log.Logger2.error(s(20));
						}
					
					if (license != null && license.getLicenseText() != null) {
					
					Long timeLong = license.getLicenseText().getLicenseGenerationDateTime();
					
					if (timeLong != null) {
						// Licence generee apres la date de build de l'application ?
						Date date = new Date(timeLong);
						Log.Logger2.error(s(12) + date);
						
						Date buildTime = new Date();
						
						// If the build date cannot be parsed, buildTime keeps the current time, so
						// the generation date is compared with now.
						try {
							buildTime = DateTimeUtils.createDateOnlyFormat().parse(buildDate);
						} catch (ParseException e) {
							Log.Logger2.error(s(24) + buildDate);
						}
						
						dateChecked = true;
						
						// Strictly later only: a generation time equal to the build time leaves
						// the flag false.
						if (date.compareTo(buildTime) > 0) {
							clockTampered = true;
						} else {
							clockTampered = false;
						}
						
					}
						
					if (clockTampered) {
						String title = SwingMessages.lookupOrDefault(s(29));
						JOptionPane.showMessageDialog(owner, MessageFormat.format(SwingMessages.lookupOrDefault(s(53)), activeEdition, licenseEdition), title, JOptionPane.WARNING_MESSAGE, dialogIcon);
						Log.Logger2.error(MessageFormat.format(s(62), activeEdition, licenseEdition));
						// The detected edition replaces the header edition, and the legacy file is
						// rewritten with that edition's header unless a license was already
						// accepted.
						activeEdition = licenseEdition;
						writeLicenseFile(legacyFile, activeEdition.getCode(), license.getLicenseString());
					} else {
						String boxTitle = SwingMessages.lookupOrDefault(s(15));
						JOptionPane.showMessageDialog(owner, SwingMessages.lookupOrDefault(s(18)), boxTitle, JOptionPane.INFORMATION_MESSAGE, dialogIcon);
					}

					} else {
						Log.Logger2.error(s(21) + licenseBody);
					}
					}
					}

					// Read after a successful legacy load too, so cachedLicenseText always
					// reflects the cache file when it exists.
					if (cacheFile.exists()) {
						cachedLicenseText = stripHeader(FileUtils.readFileToString(cacheFile));
					}
				}

				// The edition is applied before the online check, and the license field is
				// assigned only after it.
				if (license != null) {
					setEdition(activeEdition);
					LicenseReader.checkLicense(license, this.checkOnline);
					setLicense(license);
				} else {
					setLicense(null);
					// Editions are reset only when a saved edition was known; otherwise
					// activeEdition keeps its header value, e.g. a header naming EDFSTANDARD with
					// an empty body still applies EDFSTANDARD.
					if (savedEdition != Edition.UNDEFINED) {
						savedEdition = Edition.UNDEFINED;
						activeEdition = Edition.UNDEFINED;
					}
					setEdition(activeEdition);
				}

				return license;
			}

		} catch (IOException e) {
			Log.Logger2.warn(e);
		}

		// Cache path: the edition comes from the cache header and the license from the stripped
		// text; when the cache file is missing, the current license field is returned unchanged,
		// which may hold a value set earlier.
		try {
			if (cacheFile.exists()) {
				fileContent = FileUtils.readFileToString(cacheFile);
				loadedEdition = Edition.parseEdition(fileContent);
				activeEdition = loadedEdition;
				cachedLicenseText = stripHeader(fileContent);
				Log.Logger2.info(s(6) + activeEdition.getCode() + s(16) + cacheFile);
				license = new LicenseReader(cachedLicenseText, 3, LicenseReader.DEFAULT_SOURCE, getProduct()).read();
				setEdition(activeEdition);
			}
			return license;
		} catch (IOException e) {
			Log.Logger2.error(e);
			return null;
		}
	}

	/**
	 * Sets every edition field to e; from then on writeLicenseFile writes nothing and reports
	 * success.
	 */
	public void acceptLicense(License l, Edition e) {
		this.license = l;
		savedEdition = e;
		setActiveEdition(e);

		loadedEdition = e;
		setEdition(e);
		licenseAccepted = true;
	}

	private boolean licenseAccepted = false;

	/**
	 * Overwrites the file with a header line followed by the license string, with no trailing
	 * newline; on an IO error it logs, shows a dialog and returns false.
	 */
	public boolean writeLicenseFile(File file, String editionName, String licenceString) {
		if (licenseAccepted) return true;
		
		try (FileWriter f = new FileWriter(file, false); PrintWriter p = new PrintWriter(f);) {
			p.println(wrapHeader(editionName));
			p.print(licenceString);
			p.close();
			Log.Logger2.info(s(23) + editionName + s(58) + file.getAbsolutePath());
		} catch (IOException e) {
			Log.Logger2.error(s(55) + editionName + s(30) + file.getAbsolutePath());
			Log.Logger2.error(e);
			String message = SwingMessages.lookupOrDefault(s(9)) + "\n" + file.getAbsolutePath();
			JOptionPane.showMessageDialog(owner, message, SwingMessages.lookupOrDefault(s(41)), JOptionPane.ERROR_MESSAGE);
			
			return false;
		}
		
		return true;
	}

	public static String wrapHeader(String editionName) {
		return s(46) + editionName + s(19);
	}
	
	/**
	 * Skips a header of the length of one table entry and keeps text up to the next terminator
	 * entry; a missing terminator makes indexOf return -1, and substring then throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String extractLicenseBody(String text) {
		int headerLength = s(56).length();
		text = text.substring(headerLength, text.indexOf(s(60), headerLength));
		return text;
	}
	
	/**
	 * Null gives an empty string; headed content keeps the text four characters past the last
	 * header marker, or an empty string when nothing follows it; other content is returned whole.
	 */
	public String stripHeader(String fileContent) {
		String licenseText = "";
		if (fileContent == null) {
			return "";
		}
		if (fileContent.startsWith(s(11))) {
			int headerEnd = fileContent.lastIndexOf(s(52)) + 4;
			if (fileContent.length() > headerEnd) {
			licenseText = fileContent.substring(headerEnd);
			}
		} else {
			licenseText = fileContent;
		}
		
		return licenseText;
	}

	public boolean isForced() {
		return forced;
	}

	public void setForced(boolean forced) {
		this.forced = forced;
	}

	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	public String getUserCompany() {
		return userCompany;
	}
	
	public void setUserCompany(String userCompany) {
		this.userCompany = userCompany;
	}
	
	public String getUserEmail() {
		return userEmail;
	}
	
	public void setUserEmail(String userEmail) {
		this.userEmail = userEmail;
	}
	
	public String getUserFullName() {
		return userFullName;
	}
	
	public void setUserFullName(String userFullName) {
		this.userFullName = userFullName;
	}
	
	public String getLicenseKey() {
		return licenseKey;
	}
	
	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}
	
	public String getUserInfo(PropertyKey2 keyEnum) {
		
		// Empty string for a missing license, license text, user field or unhandled key, so
		// callers never receive null.
		if (license == null) return "";
		
		LicenseText licenseText = license.getLicenseText();
		
		if (licenseText == null) return "";
		
		switch (keyEnum) {
		case USER_COMPANY:
			return licenseText.getUserCompany() != null ? licenseText.getUserCompany() : "";
		case USER_MAIL:	
			return licenseText.getUserEMail() != null ? licenseText.getUserEMail() : "";
		case USER_NAME:	
			return licenseText.getUserFullName() != null ? licenseText.getUserFullName() : "";
		default:
			return "";
		}
	 
	}
	
	/**
	 * Only parses: the license field and the applied edition stay unchanged, while dateChecked and
	 * activeEdition are cleared.
	 */
	public License parseLicense(String licenseString) {
		dateChecked = false;
		activeEdition = Edition.UNDEFINED;
		licenseString = licenseString.trim();
		License license = new LicenseReader(licenseString, 3, LicenseReader.DEFAULT_SOURCE, getProduct()).read();
		return license;
	}
	
	public void activateLicense() {
		License cachedLicense = getLicense();
		if (cachedLicense != null) {
			License newLicense = LicenseValidator.autoActivate(cachedLicense);
			// Continues only when activation completed or was not needed; otherwise nothing
			// changes.
			if (newLicense.isActivationCompleted() || !newLicense.isActivationRequired()) {
				// édition modifiée
				setLicense(newLicense);
				Edition licenceEdition = LicenseReader.detectEdition(newLicense);
				// A differing detected edition overrides the active one before it is applied and
				// written.
				if (licenceEdition != getActiveEdition()) {
					Log.Logger2.error(s(57) + getActiveEdition().getCode() + s(54) + licenceEdition.getCode() + "");
					Log.Logger2.error(s(39) + licenceEdition.getCode());
					setActiveEdition(licenceEdition);
				}
				setEdition(getActiveEdition());
				String licenceString = s(37);
				if (newLicense.isActivationCompleted()) {
					// setLicense above made the license field the new license, so this is the
					// activated license string.
					licenceString = license.getLicenseString();
				}
				writeLicenseFile(getLegacyFile(), getActiveEdition().getCode(), licenceString);
				LicenseReader.checkLicense(license, checkOnline);
			}
		}
	}
	
	/**
	 * Reads the table built in the static initializer; indexes run from 0 to 63.
	 */
	private static String s(int i) {
		return stringTable[i];
	}
	
	private static final String[] stringTable;
	
	static {
		// Each entry is a chunk of the data string whose characters are XORed with key ^ mask, the
		// mask cycling through seven values by character position; the character after a chunk
		// gives the next chunk length. The first pass ends when the data is used up, the second
		// starts with a new key and chunk length, and the loop stops after it.
		String[] table = new String[64];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkSize = 19;
		int pos = -1;
		int key = 87;
		boolean secondBlock = false;
		
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkSize).toCharArray();
			
			// le premier caractere est toujours traite
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0: mask = 87; break;
				case 1: mask = 91; break;
				case 2: mask = 45; break;
				case 3: mask = 41; break;
				case 4: mask = 34; break;
				case 5: mask = 1; break;
				default: mask = 104; break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			
			table[count++] = new String(chars).intern();
			
			pos += chunkSize;
			if (pos < dataLength) {
				chunkSize = data.charAt(pos);
				continue;
			}
			if (secondBlock) {
				break;
			}
			data = "";
			dataLength = data.length();
			chunkSize = 37;
			pos = -1;
			key = 106;
			secondBlock = true;
		}
		
		// The table must be assigned before the named fields below and before any call to s.
		stringTable = table;
		datePattern = stringTable[34];
		vendorName = stringTable[44];
		keyFileName = stringTable[47];
		productPrefix = stringTable[2];
		licenseExtension = stringTable[10];
		buildDate = stringTable[61];
		dialogIcon = IconLoader.loadIcon(stringTable[49], stringTable[45], 24);
	}
}
