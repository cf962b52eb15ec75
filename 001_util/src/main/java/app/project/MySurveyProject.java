package app.project;

import app.appstate.RvAppState;
import app.de.RvTransientData;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.site.RvSiteStructure;

import components.notification.NotifMessage;
import components.notification.ProgressBarNotification;

import io.files.RvCrypt;
import io.files.RvCryptoException;
import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import license.LicenceInformation;
import license.LicenceRequest;
import license.ProjectLicence;

import main.launch.MySurvey_ProjectLaunchFile;
import main.launch.MySurvey_ProjectLaunchFile.OutputFormat;
import main.launch.ProjectLaunchControl;

import notifications.RvNotificationsManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.ShareState;
import subscriptions.SubscriptionObject;
import subscriptions.SubscriptionsManager;

import system.MySurveyConfiguration;

import tasks.RvTask;

import util.RvDebug;
import util.RvMetadataDefinitions;
import util.RvNonTranslation;
import util.RvSystemDef;
import util.RvUtilFile;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;

/**
 * MySurveyProject is the specialization of an {@link RvProject} read from a MySurvey project located somewhere on disk.
 * 
 * It also encompassed the tools and data necessary for dealing with older MySurvey project version, ensuring retro-compatibility.
 */
public class MySurveyProject extends RvProject
{
	/** MS Project template path */
	public static final Path MS_TEMPLATE_PATH = Paths.get("MySurveyProject_template.zip");

	private MySurvey_ProjectLaunchFile projectLaunchFile;

	private Date	lastOpenedDate			= null;

	private String modifiedOrigin			= "";

	private String msProject_GENERATOR_VERSION = "";
	private String msProject_GENERATION_DATE = "";
	private String msProject_GENERATOR_MYSURVEYVersion = null;	// only filled if explicitly set with a string

	/**
	 * @param secureWithLicence
	 *            the secureWithLicence to set
	 */
	public void setSecureWithLicence(boolean secureWithLicence)
	{
		this.secureWithLicence = secureWithLicence;
	}

	/**
	 * @param secureWithCode
	 *            the secureWithCode to set
	 */
	protected void setSecureWithCode(boolean secureWithCode)
	{
		this.secureWithCode = secureWithCode;
	}

	/**
	 * @param secureWithHDSerial
	 *            the secureWithHDSerial to set
	 */
	protected void setSecureWithHDSerial(String secureWithHDSerial)
	{
		this.secureWithHDSerial = secureWithHDSerial;
	}

	/**
	 * @param secureWithDomain
	 *            the secureWithDomain to set
	 */
	protected void setSecureWithDomain(String secureWithDomain)
	{
		this.secureWithDomain = secureWithDomain;
	}

	/**
	 * @param secureString
	 *            the secureString to set
	 */
	public void setSecureString(String secureString)
	{
		this.secureString = secureString;
	}

	/**
	 * @param secureCode
	 *            the secureCode to set
	 */
	public void setSecureCode(String secureCode)
	{
		this.secureCode = secureCode;
	}

	public boolean isSecureWithLicence()
	{
		// A project whose site structure is crypted always counts as licence-secured, whatever the
		// stored flag says.
		return secureWithLicence || this.isCrypted();
	}

	public boolean isSecureWithCode()
	{
		return secureWithCode;
	}

	public String getSecureWithHDSerial()
	{
		return secureWithHDSerial;
	}

	public String getSecureWithDomain()
	{
		return secureWithDomain;
	}

	public String getSecureString()
	{
		return secureString;
	}

	public String getSecureCode()
	{
		return secureCode;
	}

	public Date getLastOpenedDate()
	{
		return lastOpenedDate;
	}

	public void setLastOpenedDate(Date lastOpenedDate)
	{
		this.lastOpenedDate = lastOpenedDate;
	}

	public String getGENERATOR_VERSION()
	{
		return msProject_GENERATOR_VERSION;
	}

	public void setGENERATOR_VERSION(String s)
	{
		msProject_GENERATOR_VERSION = s;
	}

	public String getGENERATION_DATE()
	{
		return msProject_GENERATION_DATE;
	}

	public void setGENERATION_DATE(String s)
	{
		msProject_GENERATION_DATE = s;
	}

	public String getGENERATOR_MYSURVEYVersion()
	{
		return msProject_GENERATOR_MYSURVEYVersion;
	}

	public void setGENERATOR_MYSURVEYVersion(String s)
	{
		msProject_GENERATOR_MYSURVEYVersion = s;
	}

	public File getSecureLicenceFile()
	{
		return secureLicenceFile;
	}

	public void setSecureLicenceFile(File secureLicenceFile)
	{
		this.secureLicenceFile = secureLicenceFile;
	}

	public File getSecureLicenceRequestFile()
	{
		return secureLicenceRequestFile;
	}

	public void setSecureLicenceRequestFile(File secureLicenceRequestFile)
	{
		this.secureLicenceRequestFile = secureLicenceRequestFile;
	}

	/**
	 * Constructor
	 * 
	 * @param sName
	 *            -
	 * @param pathtoFolder
	 *            path to folder
	 */
	public MySurveyProject(String sName, Path pathtoFolder)
	{
		super(sName, pathtoFolder, false);
	}

	/**
	 * Constructor
	 * 
	 * @param sName
	 *            -
	 * @param pathtoFolder
	 *            path to folder
	 * @param readConf
	 *            performs imports of configurations
	 */
	public MySurveyProject(String sName, Path pathtoFolder, boolean readConf)
	{
		super(sName, pathtoFolder, readConf);
	}

	/**
	 * Constructor
	 * 
	 * @param pathtoFolder
	 *            path to folder
	 */
	public MySurveyProject(Path pathtoFolder)
	{
		this("", pathtoFolder);
	}

	/**
	 * Constructor for external subscriptions, take the projectID to initialize the project
	 */
	public MySurveyProject(String projectKeyParam)
	{
		// Key-based constructor for external subscriptions. It builds an empty project with no
		// folder (the empty path) and derives name, owner, production date and station count from
		// the key alone. Example: "1_Site_Owner_ABCD2301157" gives name "Site", owner "Owner",
		// creator "ABCD", production date "230115" and stations "7".
		this(projectKeyParam, RvUtilFile.PATH_EMPTY);
		try
		{
			projectLaunchFile = null;
			this.setKey(projectKeyParam);
			String key = this.getKey();
			// A key with no underscore is only logged and the project keeps its raw key, also as
			// its name.
			if (!key.contains("_"))
			{
				Rvlog.logger.error("Error while creating instance of Project from bad projectID (" + key + ")");
				return;
			}
			if (!key.equals(""))
			{
				// The whole key is the name unless the version-1 layout below replaces it. Keys of
				// any other leading version keep the full key as name.
				this.setName(key);

				String tmpSplit[] = key.split(Pattern.quote("_"));
				if (tmpSplit.length > 0)
				{
					this.setInitialKeyVersion(tmpSplit[0]);
					// A version-1 key needs at least four underscore-separated parts. With fewer,
					// indexing throws and the catch below logs the key.
					if (this.getInitialKeyVersion().equals("1"))
					{
						this.setName(tmpSplit[1]);
						this.setProjectOwner(tmpSplit[2]);
						String creatorDateStation = tmpSplit[3];
						// The fourth part packs creator (chars 0-3), production date (chars 4-9)
						// and station count (char 10 on). Each piece falls back when the part is
						// too short: a short creator is kept whole, the date becomes "" and the
						// stations become "0".
						String creator = (creatorDateStation.length() > 3) ? creatorDateStation.substring(0, 4) : creatorDateStation;
						String prodDate = (creatorDateStation.length() > 9) ? creatorDateStation.substring(4, 10) : "";
						String stations = (creatorDateStation.length() > 10) ? creatorDateStation.substring(10, creatorDateStation.length()) : "0";
						this.setProductionDate(prodDate);
						this.setStations(stations);
					}
				}
				else
					Rvlog.logger.error("Error while creating instance of Project from bad projectID (" + key + ")");
			}
		}
		catch (Exception e)
		{
			Rvlog.logger.error("Error while creating instance of Project from bad projectID (" + this.getKey() + ")");
		}
	}

	// ____Encryption management__________________________________________________

	/** {@inheritDoc} */
	@Override
	public boolean isCrypted()
	{
		// The crypted state is computed once and cached. Adding or removing the site-structure
		// files later does not change the result for this instance.
		if (m_bCrypted == null)
			m_bCrypted = checkCrypted();
		return m_bCrypted;
	}

	/** @return true if the site structure is crypted */
	private @NotNull Boolean checkCrypted()
	{
		File cryptedFile = RvSiteStructure.getSiteStructureCryptedFile(this);
		File plainFile = RvSiteStructure.getSiteStructurePlainFile(this, false);
		// The crypted file wins when both crypted and plain files exist. A crypted structure
		// without licence info is still reported as crypted, with only a warning.
		if (cryptedFile.exists())
		{
			if (licenceInfo == null)
			{
				Rvlog.logger.warn("The site structure at \"" +
						cryptedFile.toString() +
						"\" is crypted but has no license.");
			}
			return true; // Exists and is the cryptedFile !
		}
		else if (plainFile.exists())
			return false; // Exists and is the plainFile !
		else
			Rvlog.logger.warn("Project file \"" + plainFile.toString() + "\" doesn't exist.");
		// If neither file exists, the project counts as plain. Reads will then go through
		// translateStream untouched.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public InputStream translateStream(InputStream stream) throws RvCryptoException
	{
		// Decryption uses the secure string followed by the secure code. A licence must therefore
		// be applied, through setLicenceInfo or setLicenceRequest, before crypted content is read.
		if (isCrypted())
		{
			String key = getFullSecureString();
			return RvCrypt.decryptStreamtoStream(key, stream);
		}

		return stream;
	}

	// ____Path Generator Management__________________________________________________________

	/** TEMPORARY generator zip file. Not Null during a publication. */
	private Path m_publicationPath = null;

	/** {@inheritDoc} */
	@Override
	public Path getPublicationPath()
	{
		return m_publicationPath;
	}

	/**
	 * Set the TEMPORARY publicationPath
	 * 
	 * @param publicationPath
	 */
	private void setPublicationPath(Path publicationPath)
	{
		m_publicationPath = publicationPath;
	}

	// _Equals/hascode________________________________________________________________________

	@Override
	public int hashCode()
	{
		// The hash uses only class name and path. Equal projects must share a path, which equals
		// also requires, so the contract between the two holds.
		return (getClass().getCanonicalName() + "::" + getPath()).hashCode();
	}

	@Override
	public boolean equals(Object other)
	{
		if (other instanceof MySurveyProject)
		{
			final String projectId = this.m_projectId;
			final MySurveyProject project = (MySurveyProject) other;
			// Two projects are equal only if this one has a non-empty ID, both IDs match and both
			// paths match. The ID compared on the other side is read with getProjectID(false).
			if (RvUtil.isNullOrEmpty(projectId) || !projectId.equals(project.getProjectID(false)) || !this.getPath().equals(project.getPath()))
				return false;
			else
				return true;
		}
		else
			return false;
	}

	// ____Launch file Management____________________________________________________________

	/**
	 * Get the specific MS information (launch files, specific...)
	 */
	public MySurvey_ProjectLaunchFile getProjectLaunchFile()
	{
		return projectLaunchFile;
	}

	/**
	 * Read the project launch file
	 * 
	 * @return the specific MS information (launch file...)
	 */
	public MySurvey_ProjectLaunchFile readProjectLaunchFile()
	{
		// The launch file is parsed only on first call. The access configuration, however, is
		// reloaded on every call.
		if (projectLaunchFile == null)
			initializeProjectFromLaunchPath(m_path);
		getAccessConfig().load(false);
		return projectLaunchFile;
	}

	@Override
	public void hydrate(boolean bLoadSiteStructure, boolean bLoadSIOC, boolean bLoadDE, @Nullable RvTask task, int dedicatedTaskProgression)
	{
		// Launch-file data such as path, data folder and ID must be in place before the base class
		// hydrates, because it loads from those values.
		readProjectLaunchFile();
		super.hydrate(bLoadSiteStructure, bLoadSIOC, bLoadDE, task, dedicatedTaskProgression);
	}

	/**
	 * Search for project launch files at the given path
	 */
	public boolean initializeProjectFromLaunchPath(Path path)
	{
		// Returns true even when no valid launch file is found. Only a null or empty path gives
		// false.
		if (RvUtil.isNullOrEmpty(path))
			return false;

		projectLaunchFile = new MySurvey_ProjectLaunchFile(path.toFile(), true, this.isSiteMode());
		if (this.hasValidLaunchFile())
		{
			fillProjectFromLaunchFile();

			File fileLaunch = this.getLaunchFile();
			// A legacy, non-MYP launch file is rewritten at once in MYP format. After that write,
			// the legacy XML is renamed to a backup outside site mode.
			if (!RvUtilFormat.EXT_MYP.isFileExtension(fileLaunch))
			{
				Rvlog.logger.info("Project is using a legacy launch file: " + fileLaunch);
				// Upgrade to MYP if legacy
				if (this.isSiteMode())
					this.saveLaunchFile(m_path, OutputFormat.SITE_MYP);
				else
					this.saveLaunchFile(m_path, OutputFormat.MYP);
			}
		}
		return true;
	}

	/**
	 * Rename and deprecate a launchfile xml.
	 * 
	 * @return false if the file could not be renamed
	 */
	private boolean deprecateLaunchXML(File f)
	{
		if (RvUtil.isNullOrEmpty(f))
			return false;

		// An MYP file is never renamed. A missing legacy file counts as success, and false means
		// only that the rename to backup failed.
		if (RvUtilFormat.EXT_MYP.isFileExtension(f) ) // Already MYP
			return true;
		else
		{
			Rvlog.logger.info("Renaming legacy file to backup: "+f);
			// No solution but to rename it
			if (f.exists() && !RvUtilFile.renameToBackup(f))
			{
				Rvlog.logger.warn("Unable to rename file to backup: "+f);
				return false;
			}
		}
		return true;
	}

	public File getLaunchFile()
	{
		return projectLaunchFile == null ? null : projectLaunchFile.getMySurveyLaunchFile();
	}

	public boolean hasValidLaunchFile()
	{
		if (this.getLaunchFile() != null)
			return true;
		else
			return false;
	}

	/**
	 * Used to manage launch variable. Substitutes each "<variableName>" of the string with its launch variable value.
	 */
	@Override
	public String solveVariablesFromLaunch(String strOrig)
	{
		// Without a parsed launch file, no launch variables are substituted, and the base-class
		// substitution is skipped as well.
		if (projectLaunchFile == null)
			return strOrig;

		// First, substitute the launch variables
		RvConfigurationManager userVariables = projectLaunchFile.get_LaunchVariables();

		// Substitution runs in order: launch variables, then variables added from file, then the
		// base class. A placeholder already replaced by an earlier pass is no longer visible to
		// later ones. Non-string keys or values are ignored.
		for (Map.Entry<Object, Object> entry : userVariables.getiterableSet())
		{
			Object key = entry.getKey();
			Object val = entry.getValue();

			if (key instanceof String && val instanceof String)
				strOrig = strOrig.replace("<" + (String) key + ">", (String) val);
		}

		// Second, add/override launch variables coming from file
		RvConfigurationManager addedVariables = projectLaunchFile.get_addedLaunchVariables();

		for (Map.Entry<Object, Object> entry : addedVariables.getiterableSet())
		{
			Object key = entry.getKey();
			Object val = entry.getValue();

			if (key instanceof String && val instanceof String)
				strOrig = strOrig.replace("<" + (String) key + ">", (String) val);
		}

		// Third, try to substitute other variables typically sites/project root
		strOrig = super.solveVariablesFromLaunch(strOrig);

		return strOrig;
	}

	/**
	 * Override the usual getXXX method to fill with values from this project (instead of MetadataSet).
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String invokeGetter(String fieldName)
	{
		// "ModifiedOrigin" and "ModifiedDate" are answered from this project's fields.
		// ModifiedDate is formatted as "yyyy-MM-dd HH:mm:ss". Every other name falls through to
		// the base class.
		switch (fieldName)
		{
		case "ModifiedOrigin":
			return getModifiedOrigin();
		case "ModifiedDate":
			return RvUtilDate.getDateTimeString( getDateModified(), "yyyy-MM-dd HH:mm:ss");
		default:
			break;
		}

		return super.invokeGetter(fieldName);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void invokeSetter(String fieldName, String param)
	{
		// Both the bare field name and its "set"-prefixed form are accepted for these two fields.
		switch (fieldName)
		{
		case "ModifiedDate":
		case "setModifiedDate":
			setDateModified(param);
			return;
		case "ModifiedOrigin":
		case "setModifiedOrigin":
			setModifiedOrigin(param);
			return;
		}
		super.invokeSetter(fieldName, param);
	}

	public boolean isValidSiteStructurePath()
	{
		return ProjectLaunchControl.is_ProjectPathValid(this);
	}

	public boolean isValidPath()
	{
		Path path = this.getPath();
		if (!RvUtil.isNullOrEmpty(path))
			return (path).toFile().exists();
		else
			return false;
	}

	private void fillProjectFromLaunchFile()
	{
		if (projectLaunchFile == null)
			return;

		// A launch file object whose file is missing leaves every project field untouched.
		if (projectLaunchFile.getMySurveyLaunchFile() == null || !projectLaunchFile.getMySurveyLaunchFile().exists())
			return;

		String id = projectLaunchFile.get_XML_PROJECT_ID();

		this.setName(projectLaunchFile.get_XML_PROJECT_NAME());
		this.setProjectOwner(projectLaunchFile.get_XML_PROJECT_OWNER());
		this.setCustomer(projectLaunchFile.get_XML_PROJECT_CUSTOMER());
		this.setCustomerMail(projectLaunchFile.get_XML_PROJECT_CUSTOMERMAIL());
		this.setTripodHeight(projectLaunchFile.get_XML_PROJECT_TRIPODHEIGHT());
		this.setProducer(projectLaunchFile.get_XML_PROJECT_PRODUCER());
		this.setProducerMail(projectLaunchFile.get_XML_PROJECT_PRODUCERMAIL());
		this.setGENERATOR_MYSURVEYVersion(projectLaunchFile.get_XML_GENERATOR_MYSURVEYVersion());
		this.setGENERATOR_VERSION(projectLaunchFile.get_XML_GENERATOR_VERSION());
		this.setProductionDate(projectLaunchFile.get_XML_GENERATOR_DATE());
		// In site mode, the project path stays the folder it was opened from and is not replaced
		// by the path stored in the file, which is taken relative to the launch file's folder.
		if (!this.isSiteMode())
			this.setPath(projectLaunchFile.getMySurveyLaunchFile().getAbsoluteFile().toPath().getParent().resolve(projectLaunchFile.get_XML_PROJECT_SITEPATH()).normalize());
		this.setDataFolder(projectLaunchFile.get_XML_PROJECT_DATAFOLDER());
		this.setStations(projectLaunchFile.get_XML_PROJECT_STATIONSQUANTITY());
		this.setSurveyDate(projectLaunchFile.get_XML_PROJECT_SURVEYDATE());
		this.setSiteName(projectLaunchFile.get_XML_PROJECT_SITE());
		this.setSiteOwner(projectLaunchFile.get_XML_PROJECT_SITEOWNER());
		this.setSiteAreaName(projectLaunchFile.get_XML_PROJECT_SITEAREA());
		this.setSitePalier(projectLaunchFile.get_XML_PROJECT_SITEPALIER());
		this.setDescription(projectLaunchFile.get_XML_PROJECT_DESCRIPTION());
		this.setSurveyorName(projectLaunchFile.get_XML_PROJECT_SURVEYORNAME());
		this.setCountUHD(projectLaunchFile.get_XML_PROJECT_UHD());
		this.setParentProjectID(projectLaunchFile.get_XML_PROJECT_PARENT_ID());
		this.setVersion(projectLaunchFile.get_XML_PROJECT_VERSION());
		this.setDateModified(RvUtilDate.toDate(projectLaunchFile.get_XML_PROJECT_MODIFIEDDATE()));
		this.setModifiedOrigin(projectLaunchFile.get_XML_PROJECT_MODIFIEDBY());
		this.setSecureWithLicence(projectLaunchFile.get_XML_PROJECT_ISLICENCED());
		this.setObfuscated(projectLaunchFile.get_XML_PROJECT_ISOBFUSCATED());
		// The ID is set last so the stored ID replaces any ID generated by the setters above.
		this.setProjectID(id); /* Call to this setter forces the loaded "id" instead of the system generated one */
	}

	/** {@inheritDoc} */
	@Override
	public IProperty.EditableState getEditable()
	{
		return RvAppState.ifCurrent(RvAppState::getEditorMode, false) ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
	}

	// ____Write management__________________________________________________

	public boolean saveLaunchFile(Path pathParent, OutputFormat format)
	{
		Path publicationPath = getPublicationPath();
		final String currentId = getProjectID(true);
		String writtenId = null;
		// During a publication, any target other than the publication path is redirected to it.
		// The project is then marked as modified by the current user, and the user chooses whether
		// to keep the ID or generate a new one.
		if (!RvUtil.isNullOrEmpty(publicationPath) && !RvUtil.isNullOrEmpty(currentId) && !pathParent.toString().equals(publicationPath.toString()))
		{
			// Should not overide path for a generated project
			pathParent = publicationPath;
			// write as being modified instead to generate a new ID
			setModifiedOrigin(getAppState().userName());
			setDateModified(new Date());
			// This dialog blocks the calling thread, so the method must run where a modal Swing
			// dialog is allowed.
			if (JOptionPane.showConfirmDialog(null,
					new RvNonTranslation("Do you want to keep the current ID for the new project ?"),
					"What ID should be used ?", JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
			{
				writtenId = createProjectID(IRvProject.ProjectType.MY_SURVEY, true);
				setProjectID(writtenId); // Will store to memory
			}
		}

		File file = pathParent.resolve( format.getDefaultFileName()).toFile();
		MySurvey_ProjectLaunchFile launchFile = new MySurvey_ProjectLaunchFile(file, false, this.isSiteMode());
		// currentId was read with getProjectID(true) before any change. Storing it here makes a
		// generated ID persistent when the project had none.
		if (!hasID())
		{
			Rvlog.logger.info("Generated new ID for project: " + currentId);
			setProjectID(currentId);
		}

		// The legacy XML is renamed only after the new launch file was written, so a failed write
		// leaves the old file in place.
		if (!launchFile.writeMySurveyProjectLaunchFile(this, file, format))
			return false;

		renameLegacyXML(pathParent);

		return true;
	}

	/**
	 * Rename the legacy XML launch file to a backup (not done in site mode)
	 * @param pathParent
	 */
	private void renameLegacyXML(Path pathParent)
	{
		if (this.isSiteMode())
		{
			String launchFileName = MySurveyConfiguration.getMySurveySiteLaunchFileNameXML();
		}
		else
		{
			String launchFileName = MySurveyConfiguration.getMySurveyLaunchFileNameXML();
			Path pathXML = pathParent.resolve(launchFileName);
			deprecateLaunchXML(pathXML.toFile()); // Rename/deprecate,
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean publish(@NotNull RvTask task, Path outputPath)
	{
		try
		{
			// The publication path must be set before super.publish, because saveLaunchFile called
			// during publication relies on it. The finally block clears it again on every exit,
			// including exceptions.
			setPublicationPath(outputPath); // TO trick rvproject.publish

			if (!super.publish(task, outputPath))
				return false;

			// Confirm launchfile after everything else is done
			String currentId = getProjectID();

			// The published project is marked read-only before its launch file is written.
			setEditable(IProperty.EditableState.READ_ONLY);

			saveLaunchFile();

			// Print ID after launchfile. This can force the project to generate : A new ID.
			String sID = getProjectID();
			// The ID is read after saveLaunchFile because saving may have generated a new one.
			task.getNotif().addInfo("Generating a new project ID: " + sID); // Use the getter even if its ugly...
			if (RvUtil.isNullOrEmpty(currentId)) // Set ID if none at the end of export.
				setProjectID(currentId);
		}
		catch (Exception e)
		{
			// Any exception is reported to the task notification and turned into a false result
			// instead of being thrown.
			task.getNotif().addError("An unexpected error happenend : " + e.getMessage());
			return false;
		}
		finally
		{
			setPublicationPath(null); // TO trick rvproject.publish
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean saveLaunchFile()
	{
		return saveLaunchFile(m_path, OutputFormat.MYP);
	}

	/**
	 * @return secure string, or default DEBUG String (if no secure string has been defined)
	 */
	public String getFullSecureString()
	{
		// Only in a development environment with no secure string set is a fixed key returned.
		// Otherwise a null secure string is concatenated as the text "null".
		if (RvDebug.isDevelopmentEnvironment() && getSecureString() == null)
			return "DEV_SECURE_STRING_PLACEHOLDER";

		// The secure code is appended only when present. With no code, the key is the secure
		// string alone.
		return getSecureString() + (getSecureCode() != null ? getSecureCode() : "");
	}

	// ____Licence management____________________________________________________________

	/** Dans le cas d'un site, structure de donnée sous une forme chiffré */
	protected boolean secureWithLicence = false;

	/**
	 * Dans le cas ou l'accès est à partir d'un secure string, un code sécurité reste à fournir ...
	 */
	protected boolean secureWithCode = false;

	/**
	 * Nom de la machine utilisée pour le chiffrement du projet
	 */
	protected String secureWithDomain = null;

	/**
	 * NumeroSerieAdresseMac de la machine utilisée pour le chiffrement du projet
	 */
	protected String secureWithHDSerial = null;

	/**
	 * securestring utilisé pour le chiffrement du projet
	 */
	protected String secureString = null;

	/**
	 * secureCode utilisé pour le chiffrement du projet
	 */
	protected String secureCode = null;

	protected LicenceRequest licenceRequest = null;
	private File secureLicenceRequestFile = null;

	protected LicenceInformation licenceInfo = null;
	private File secureLicenceFile = null;

	public LicenceRequest getLicenceRequest()
	{
		return licenceRequest;
	}

	public void setLicenceRequest(LicenceRequest licRequest)
	{
		this.licenceRequest = licRequest;
		this.licenceInfo = null;
		if (licRequest == null)
		{
			setSecureWithLicence(false);
			setSecureLicenceRequestFile(null);
			setSecureWithCode(false);
			setSecureWithHDSerial(null);
			setSecureWithDomain(null);
			setSecureString(null);
		}
		else
		{
			setSecureWithLicence(true);
			setSecureLicenceRequestFile(licRequest.getLicRequestFile());
			setSecureWithCode(licRequest.isLichasCode());
			setSecureWithHDSerial(licRequest.getLicHDSerial());
			setSecureWithDomain(licRequest.getLicDNS());
			setSecureString(licRequest.getSecureString());
			this.setObfuscated(true);
			this.setMSL(true);
		}
	}

	/**
	 * Checks that a valid licence allows the opening of the project
	 * 
	 * @throws ForbiddenProjectError
	 *             If the project is not allowed
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean checkSecurity(RvConfiguration mySurveyConfig) throws ForbiddenProjectError
	{
		// Only a MySurveyConfiguration is checked. Any other configuration returns false without
		// throwing.
		if (mySurveyConfig instanceof MySurveyConfiguration)
		{
			/* *****************************************************************
			 * NOTE :
			 * If no valid licence is found, that's it, no opening of the project
			 ********************************************************************/

			ProjectLicence projectLicence = new ProjectLicence(null, mySurveyConfig, this);
			// On success, the licence info is applied, which fills the secure string and code
			// needed for decryption.
			if (projectLicence.isProjectAllowed())
			{
				this.setLicenceInfo(projectLicence.getLicenceInfo());
				return true;
			}
			else
				throw new ForbiddenProjectError(this);
		}
		return false;
	}

	/**
	 * @return the licenceInfo
	 */
	public LicenceInformation getLicenceInfo()
	{
		return licenceInfo;
	}

	/**
	 * @param licInfo
	 *            the licenceInfo to set
	 */
	@SuppressWarnings("unchecked")
	public void setLicenceInfo(LicenceInformation licInfo)
	{
		this.licenceInfo = licInfo;
		// A null licence clears only licenceInfo. The secure flags and strings set earlier are
		// kept.
		if (licInfo != null)
		{
			setSecureWithLicence(true);
			setSecureLicenceFile(licInfo.getlicenceFile());
			setSecureWithCode(licInfo.isSecureWithCode());
			setSecureCode(licInfo.getSecureCode());
			setSecureWithHDSerial(licInfo.getSecureWithHDSerial());
			setSecureWithDomain(licInfo.getSecureWithDomain());
			setSecureString(licInfo.getSecureString());
		}
	}

	/** Constant for a undefined ID */
	public static final String UNDEFINED_ID = "undefined";

	/** Internal use only : Define the crypted state of the project. Null until computed. */
	private Boolean m_bCrypted = null;

	/**
	 * A site project reads its launch file in the constructor and keeps copies of the listed
	 * projects and multi-campaigns. The getters return new lists, so callers cannot change them.
	 */
	private static class Site extends MySurveyProject implements IRvSiteProject
	{
		private List<RvProjectManager.ProjectInfo> m_projects = new ArrayList<>();
		private List<RvMultiCampaign> m_multiCampaigns = new ArrayList<>();

		protected Site(Path pathtoFolder)
		{
			super(pathtoFolder);
			MySurvey_ProjectLaunchFile projectLaunchFile = readProjectLaunchFile();

			if (projectLaunchFile == null)
				Rvlog.logger.error("Null Project launch file.");
			else
			{
				m_projects.addAll(projectLaunchFile.getSiteProjects());
				m_multiCampaigns.addAll(projectLaunchFile.getMultiCampaigns());
			}
		}

		/** {@inheritDoc} */
		@Override
		public List<RvProjectManager.ProjectInfo> getProjects()
		{
			return new ArrayList<>(m_projects);
		}

		/** {@inheritDoc} */
		@Override
		public List<RvMultiCampaign> getMultiCampaigns()
		{
			return new ArrayList<>(m_multiCampaigns);
		}

		public static boolean isReadable(Path path)
		{
			if (MySurvey_ProjectLaunchFile.getLaunchFileFromPath(path.toFile(), true) != null)
				return true;
			else
				return false;
		}

		@Override
		public void init()
		{
			getAccessConfig().load(false);

		}

		@Override
		public boolean equals(Object other)
		{
			// A Site is never equal to a plain MySurveyProject, even with the same ID and path.
			if (other instanceof Site)
				return super.equals(other);
			return false;
		}
	}

	/**
	 * Read a project
	 */
	public static MySurveyProject readProjectAt(Path path, boolean readConf)
	{
		File file = path.toFile();
		boolean exists = file.exists();
		boolean isDirectory = file.isDirectory();
		// An existing file path is resolved to its parent folder. A missing path is used as is and
		// treated as a folder.
		Path folderPath = (!isDirectory && exists) ? path.getParent() : path;
		// Site detection comes first. A folder with a site launch file always becomes a Site, and
		// readConf is ignored for it.
		if (Site.isReadable(folderPath))
		{
			return new Site(folderPath);
		}
		else
		{
			MySurveyProject mySurveyProject = new MySurveyProject(folderPath);
			// Read for no GUI
			if (readConf)
				mySurveyProject.readProjectLaunchFile();
			return mySurveyProject;
		}
	}

	public void setIsSubProject(boolean b)
	{
		isSubProject = b;
	}

	// _ProjectId_____________________________________________________________________________
	/**
	 * @return if the project has a Valid ID. An ID can be invalid if null or its representation is "undefined"
	 */
	public final boolean hasID()
	{
		// Both null or empty IDs and the literal "undefined" count as no ID.
		if (RvUtil.isNullOrEmpty(m_projectId))
			return false;
		// Return false for its default representation : "undefined"
		return !(UNDEFINED_ID.equals(m_projectId));
	}

	// _Imported transient management__________________________________________________________
	@Override
	protected void finalizeTransientFileImport(@NotNull RvTransientData data, @Nullable RvDEItemGroup highestLevelGroup)
	{
		if (highestLevelGroup == null)
			return;
		RvMetadataSet metadataSet = highestLevelGroup.getMetadataSet();
		// A subscription found in the group's metadata is preferred over the one attached to the
		// data. Without either, nothing is finalized.
		Object userData = metadataSet.getMetadata("USER_DATA");
		if(!(userData instanceof	SubscriptionObject))
			userData = data.getSubscription();

		if (!(userData instanceof SubscriptionObject))
			return;

		SubscriptionObject subObj = (SubscriptionObject) userData;
		metadataSet.addMetadata("USER_DATA", subObj);
		String path = subObj.getPath().toString();
		metadataSet.addMetadata("SUBSCRIPTIONPATH", path);

		highestLevelGroup.setDateCreation(subObj.getDateCreated(false));
		// The imported-published and shared dates both come from the subscription's group
		// modification date. Only the last metadata call passes true.
		highestLevelGroup.addMetadata(RvMetadataDefinitions.group_Metadata_IMPORTEDPUBLISHEDDATE, subObj.getDateModifiedGroup(false).getTime(), false);
		highestLevelGroup.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE, subObj.getFileName(), false);
		highestLevelGroup.addMetadata(RvMetadataDefinitions.group_Metadata_SHAREDDATE, subObj.getDateModifiedGroup(false).getTime(), true);
		highestLevelGroup.fireEvent(RvDEItemEvent.Type.GROUP_MODIFIED_LIGHT, false, RvDEItemGroup.GroupModificationDetail.globally);

		// If 1 child, the real group is the child.
		long id = highestLevelGroup.id();
		// When the top group wraps a single child, the child's ID is stored as the imported group,
		// since that child is the real content.
		if (highestLevelGroup.nbChildren() == 1)
		{
			id = highestLevelGroup.getChild(0).id();
		}
		subObj.setImportedGroupID(id);
		subObj.setStatePull(ShareState.UP_TO_DATE);

		// override settings
		overrideSettings(subObj);

		Rvlog.logger.debug("End loading subscription file");

		// _ PROGRESS
		Rvlog.logger.debug("Finishing the loading process");
		// The progress notification is optional metadata. When present, it is completed at 100%
		// and replaced by a hover text message.
		ProgressBarNotification notification = (ProgressBarNotification) metadataSet.getMetadata("NOTIFICATION");
		if (notification != null)
		{
			notification.setPercent(100f);
			RvNotificationsManager notificationManager = RvAppState.getCurrent().getNotificationManager();
			NotifMessage textNotif = new NotifMessage(notificationManager);
			textNotif.setText("Abonnement(s) terminé(s)");
			notificationManager.replaceNotification(notification, textNotif);
			notificationManager.makeNotificationHover(textNotif);
		}
	}

	/**
	 * Override the setting
	 */
	private boolean overrideSettings(@NotNull SubscriptionObject subObj)
	{
		RvTransientData subObjData = subObj.getTransientData();
		if (subObjData != null)
		{
			Path subObjDataPath = subObjData.getPathFull();
			SubscriptionsManager man = RvAppState.getCurrent().getSubscriptionMan();

			// Custom settings are copied from the first non-ignored subscription whose data path
			// equals this one's. The return only leaves the current lambda call, so later matching
			// subscriptions are still visited and the last match wins.
			man.forEach(subscription -> {
				if (subscription.isIgnored())
					return;

				RvTransientData customData = subscription.getTransientData();
				if (customData == null)
					return;
				Path dataPath = customData.getPathFull();

				if (subObjDataPath.equals(dataPath))
				{
					subObjData.setCustomSettings(customData.getCustomSettings(), true);
					return;
				}
			});
		}
		// Always returns false, whether or not settings were copied.
		return false;
	}

	// ____TransientData Management_______________________________________________
	/** {@inheritDoc} */
	@Override
	public void removeAllTransientData()
	{
		super.removeAllTransientData();
		// After the base class clears its data, transient data of this project's active
		// subscriptions is cleared as well. The data objects are kept, only emptied.
		List<SubscriptionObject> subsTransientToClearThisProject = getAppState().getSubscriptionMan().getActiveSubscriptionObjects(this, false, true);
		if (RvUtil.isNullOrEmpty(subsTransientToClearThisProject))
			return;
		for (SubscriptionObject so : subsTransientToClearThisProject)
		{
			RvTransientData data = so.getTransientData();
			if (data != null)
				data.clear();
		}

	}

	/** {@inheritDoc} */
	@Override
	public void writeTransientData()
	{
		super.writeTransientData();
		writeSubscriptionData();
	}

	/**
	 * Write the transient data of the active subscriptions of this project
	 */
	private void writeSubscriptionData()
	{
		String transientVersionId = RvSystemDef.get_Version_File_TransientDataConfFile();
		// Subscription data is written to "Autoloads.conf" in the user root directory. Only data
		// with a root group is included, and the file is written even when the list is empty.
		Path path = userRootDirectory().resolve("Autoloads.conf");
		File destinationFileName = new File(path.toString());
		// Export TransientData

		List<SubscriptionObject> subsTransientLoadedThisProject = getAppState().getSubscriptionMan().getActiveSubscriptionObjects(this, false, true);
		List<RvTransientData> transientFiles = new ArrayList<>();
		for (SubscriptionObject so : subsTransientLoadedThisProject)
		{
			RvTransientData data = so.getTransientData();
			if (data != null && data.getRootGroup() != null)
				transientFiles.add(data);
		}

		RvTransientDataManager.writeTransientData(transientFiles, destinationFileName, transientVersionId);
	}

	// ____Write_(save/publish)_____________________________________________________
	@Override
	public boolean writeProject()
	{
		return writeLaunchFile(OutputFormat.MYP, getPath());
	}

	public boolean writeLaunchFile(OutputFormat format, Path pathParent)
	{
		File file = pathParent.resolve(format.getDefaultFileName()).toFile();
		MySurvey_ProjectLaunchFile mySurveyLaunch = new MySurvey_ProjectLaunchFile(file, false, this.isSiteMode());
		// Unlike saveLaunchFile, this writes straight to the given folder. It does not use the
		// publication path, generates no ID and does not rename the legacy XML.
		mySurveyLaunch.setUpgradefeatureDate(ProjectLaunchControl.ProjectUpdateReasonEnum.SECUREDLAUNCHFILE.getName());
		return mySurveyLaunch.writeMySurveyProjectLaunchFile(this, file, format);
	}

	/**
	 * Returns a map of the additional launch variables.
	 * 
	 * @return Map containing variables names and values.
	 */
	public @NotNull Map<String, String> getAdditionalLaunchVariables()
	{
		if (getProjectLaunchFile() != null)
		{
			return getProjectLaunchFile().get_addedLaunchVariables().toMap();
		}
		// Returns an empty map when no launch file was read, never null.
		return new HashMap<>();
	}

	/** Obtain a node specific to MYP */
	public Element getSpecificMYPBeacon(Document doc)
	{
		return null;
	}
}
