/*
 * Holds one user's identity fields and a map of per-host, per-project configurations, loads them
 * from ".msuser" XML files and writes them back. Configurations are stored under an upper-cased
 * "host" or "host@projectID" key, and a project lookup falls back to the host-only entry when no
 * project-specific one exists. getOrCreateConfig builds and stores a configuration from the global
 * configuration when the lookup finds nothing. writeMySurveyXMLUser serialises either every entry,
 * sorted by last-open date descending, or only the entry matching a host and project, into a file
 * named after the OS login and project ID. Read and write failures are logged at debug level and
 * not rethrown.
 */
package system;

import app.project.MySurveyProject;

import io.project.IRvProject;
import io.xml.RvXmlHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import license.MySurvey_versionInfo;

import main.launch.MySurvey_ProjectLaunchFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.LicenceVersion;

public final class MySurveyUser implements IRvUser
{

    /**
     * Orders configurations by project last-open date, latest first; a null date from any
     * configuration would make the sort throw.
     */
    private static final Comparator<UserHostconfig> COMPARATOR = Comparator.comparing(UserHostconfig::getProjectLastOpenDate).reversed();

    /**
     * Keys are the upper-cased result of UserHostconfig.getKey(), set only through addHostConfig,
     * so a second configuration with an equal key replaces the first.
     */
    private Map<String, UserHostconfig> m_mHostConfigs;

    public List<UserHostconfig> getHostconfigs()
    {
        // Returns a new sorted list on each call, so reordering it leaves the map untouched; the
        // configuration objects themselves are shared with the map.
        List<UserHostconfig> list = new ArrayList<>(m_mHostConfigs.values());
        list.sort(COMPARATOR);
        return list;
    }

    /**
     * Used to find files when scanning a folder; get_User_ProjectLaunchFileName writes the same
     * suffix as a literal, so the two must agree for written files to be found again.
     */
    public final static IRvFileExt EXT_MS_USER = new IRvFileExt.RvFileExt("msuser");

    private boolean m_alwaysAskForFolder = false;

    /**
     * Replaced by a random UUID in the constructor and changeable through userUUDI(UUID).
     */
    private UUID m_userUUDI = null;
    private String m_osLogin = "";
    private String m_mysurveyUserName = "";
    private String m_firstname = "";
    private String m_lastname = "";
    private String m_mail = "";
    private String m_description = "";
    private boolean m_validator = false;
    private LicenceVersion m_maxAllowedLicense;
    private boolean m_mainProjectWasNew;

    private boolean m_userSelectedANewPath;

    private static MySurveyUser[] getDebugUsers()
    {
        return new MySurveyUser[] {
                new MySurveyUser("TM2017", "Thomas", "Miller", "", "", false, LicenceVersion.EDFSTANDARD),
                new MySurveyUser("PH2017", "Peter", "Hill", "", "", false, LicenceVersion.EDFSTANDARD),
                new MySurveyUser("LW2017", "Laura", "White", "", "", true, LicenceVersion.EDFAVANCEE),
                new MySurveyUser("AG2017", "Anna", "Green", "", "", false, LicenceVersion.EDFAVANCEE),
                new MySurveyUser("MB2017", "Marie", "Baker", "", "", false, LicenceVersion.EDFSTANDARD),
                new MySurveyUser("TM2017", "Thomas", "Miller", "", "", false, LicenceVersion.EDFSTANDARD),
                new MySurveyUser("PH2017", "Peter", "Hill", "", "", false, LicenceVersion.EDFSTANDARD),
                new MySurveyUser("LW2017", "Laura", "White", "", "", true, LicenceVersion.EDFAVANCEE),
                new MySurveyUser("AG2017", "Anna", "Green", "", "", false, LicenceVersion.EDFAVANCEE),
                new MySurveyUser("MB2017", "Marie", "Baker", "", "", false, LicenceVersion.EDFSTANDARD),
                new MySurveyUser("TM2017", "Thomas", "Miller", "", "", false, LicenceVersion.EDFSTANDARD),
                new MySurveyUser("PH2017", "Peter", "Hill", "", "", false, LicenceVersion.EDFSTANDARD),
                new MySurveyUser("LW2017", "Laura", "White", "", "", true, LicenceVersion.EDFAVANCEE),
                new MySurveyUser("AG2017", "Anna", "Green", "", "", false, LicenceVersion.EDFAVANCEE),
                new MySurveyUser("MB2017", "Marie", "Baker", "", "", false, LicenceVersion.EDFSTANDARD)
        };
    }

    /**
     * The user name also fills the first and last name; mail and description are empty, the
     * validator flag is false and the licence is UNDEFINED.
     */
    public MySurveyUser(String osLogin, String msUsername)
    {
        this(osLogin, msUsername, msUsername, "", "", "", false, LicenceVersion.UNDEFINED);
    }

    /**
     * The OS login doubles as the user name here.
     */
    private MySurveyUser(String osLogin, String firstname, String lastname, String mail, String description, boolean validator, LicenceVersion maxAllowedLicense)
    {
        this(osLogin, osLogin, firstname, lastname, mail, description, validator, maxAllowedLicense);
    }

    /**
     * Every other constructor ends here, so each instance gets a fresh random UUID and an empty
     * host-config map.
     */
    private MySurveyUser(String osLogin, String msUsername, String firstname, String lastname, String mail, String description, boolean validator, LicenceVersion maxAllowedLicense)
    {
        setMSUserName(msUsername);
        setOSLogin(osLogin);
        setFirstname(firstname);
        setLastname(lastname);
        setMail(mail);
        setDescription(description);
        setValidator(validator);
        setMaxallowedLicense(maxAllowedLicense);
        m_userUUDI = UUID.randomUUID();
        m_mHostConfigs = new HashMap<>();
    }

    public void setMainProjectWasNew(boolean newUserCreated)
    {
        m_mainProjectWasNew = newUserCreated;
    }

    public boolean wasMainProjectNew()
    {
        return m_mainProjectWasNew;
    }

    public void setUserSelectedPath(boolean value)
    {
        m_userSelectedANewPath = value;
    }

    public boolean didUserSelectANewPath()
    {
        return m_userSelectedANewPath;
    }

    /**
     * Gets the OS login name of the user.
     * 
     * @return the OS login of the user.
     */
    public String getOSLogin()
    {
        return m_osLogin;
    }

    public void setOSLogin(String osLogin)
    {
        m_osLogin = osLogin;
    }

    /**
     * Gets the MySurvey login name of the user.
     * 
     * @return the user given alias.
     */
    public String getMSUserName()
    {
        return m_mysurveyUserName;
    }

    public void setMSUserName(String msLogin)
    {
        // Only the formatted form is kept, so getMSUserName never returns the raw argument.
        m_mysurveyUserName = MySurveyConfiguration.get_UserformattedName(msLogin);
    }

    public String getFirstname()
    {
        return m_firstname;
    }

    public void setFirstname(String firstname)
    {
        this.m_firstname = firstname;
    }

    public String getLastname()
    {
        return m_lastname;
    }

    public void setLastname(String name)
    {
        this.m_lastname = name;
    }

    public String getMail()
    {
        return m_mail;
    }

    public void setMail(String mail)
    {
        this.m_mail = mail;
    }

    public String getDescription()
    {
        return m_description;
    }

    public void setDescription(String description)
    {
        this.m_description = description;
    }

    public boolean isValidator()
    {
        return m_validator;
    }

    public void setValidator(boolean isValidator)
    {
        this.m_validator = isValidator;
    }

    public LicenceVersion getMaxallowedLicense()
    {
        return m_maxAllowedLicense;
    }

    public void setMaxallowedLicense(LicenceVersion maxallowedLicense)
    {
        this.m_maxAllowedLicense = maxallowedLicense;
    }

    public boolean alwaysAskForFolder()
    {
        return m_alwaysAskForFolder;
    }

    public void alwaysAskForFolder(boolean s)
    {
        m_alwaysAskForFolder = s;
    }

    public UUID userUUDI()
    {
        return m_userUUDI;
    }

    public void userUUDI(UUID s)
    {
        m_userUUDI = s;
    }

    public String get_User_ProjectLaunchFileName(IRvProject projet)
    {
        // Names the file after the OS login, not the formatted user name field.
        String userLaunchFileName = get_User_ProjectLaunchFileName(m_osLogin, projet);
        return userLaunchFileName;
    }

    public static String get_User_ProjectLaunchFileName(String userName, IRvProject projet)
    {
        userName = MySurveyConfiguration.get_UserformattedName(userName);
        if (projet != null)
            return userName + "@" + projet.getProjectID(true) + ".msuser";
        else
            return userName + "@noProject" + ".msuser";
    }

    public static boolean doesUserExist(Path appdataPath, String userName, IRvProject projet)
    {
        // Only tests whether the file exists in appdataPath; the file is not read.
        File f = appdataPath.resolve(get_User_ProjectLaunchFileName(userName, projet)).toFile();
        return f.exists();
    }

    public UserHostconfig getHostConfigForProject(String hostMachineName, MySurveyProject project)
    {
        if (project != null)
        {
            return getHostConfigForProject(hostMachineName, project.getProjectID(true));
        }
        // A null project uses an empty ID, so only the host-only key is tried.
        return getHostConfigForProject(hostMachineName, "");
    }

    public UserHostconfig getHostConfigForProject(String hostMachineName, String projectID)
    {
        // Without a project ID the key is the upper-cased host name; with one, the host name is
        // joined to the ID with "@" and the whole key is upper-cased.
        String key = hostMachineName.toUpperCase();
        if (!RvUtil.isNullOrEmpty(projectID))
        {
            key = (hostMachineName + "@" + projectID).toUpperCase();
        }

        // The fallback lookup upper-cases the host name, matching the keys stored by addHostConfig.
        UserHostconfig defaultConfig = m_mHostConfigs.get(hostMachineName.toUpperCase());

        // Example: host "pc1" and ID "abc" look up "PC1@ABC"; if that is absent the "PC1" entry is
        // returned, or null when it is missing too.
        return m_mHostConfigs.getOrDefault(key, defaultConfig);
    }

    public UserHostconfig getOrCreateConfig(MySurveyConfiguration config, MySurveyProject project)
    {
        UserHostconfig theConfig = getHostConfigForProject(config.get_HOSTCOMPUTER_NAME(), project);
        // Null only when neither a project-specific nor a host-only entry exists; a host-only
        // entry satisfies the lookup, so no project-specific configuration is created in that
        // case.
        if (theConfig == null)
        {
            String hostMachineName = config.get_HOSTCOMPUTER_NAME();
            theConfig = new UserHostconfig(hostMachineName, project);
            // Both paths are computed by the configuration for this project, before the
            // configuration is stored.
            theConfig.setPathUser(config.get_COMPUTED_USER_PATH(project, true));
            theConfig.setUserHomeDir(config.get_USER_BASEPATH(project));
            theConfig.setHostMachineName(hostMachineName);
            theConfig.setUserPathInProject(config.get_USER_BASEPATH_isInProjectPath(project));
            addHostConfig(theConfig);
        }
        return theConfig;
    }

    public UserHostconfig addHostConfig(UserHostconfig newConfig)
    {
        // Replaces any configuration with the same upper-cased key; the argument is returned, not
        // the replaced entry.
        UserHostconfig previous = m_mHostConfigs.put(newConfig.getKey().toUpperCase(), newConfig);
        return newConfig;
    }

    /**
     * Init list of last opened projects
     * 
     * @param config
     */
    public void initlastOpenedProjectList(MySurveyConfiguration config)
    {
        // Scans only the application-data folder itself, without subfolders.
        initlastOpenedProjectList(config.get_OS_USER_APPLICATION_DATAPATH(), false);
    }

    /**
     * Init list of last opened projects
     * 
     * @param path
     */
    public void initlastOpenedProjectList(Path path, boolean subfolders)
    {
        // A null or empty path returns silently, without logging.
        if (RvUtil.isNullOrEmpty(path))
            return;
        List<File> vFiles = RvUtilFile.findFilesByExt(path.toFile(), EXT_MS_USER, subfolders);
        if (RvUtil.isNullOrEmpty(vFiles))
        {
            Rvlog.logger.info("No {} files found into following folder : {}", EXT_MS_USER, path);
            return;
        }
        for (File msUserFile : vFiles)
        {
            // Every file's configurations merge into the same map, so later files overwrite
            // earlier entries with equal keys, and the user name ends up as that of the last file
            // that yielded any configuration.
            readMySurveyUserXML(msUserFile);
        }
    }

    public void readMySurveyUserXML(File fileMSUser)
    {
        readMySurveyUserXML(fileMSUser, null);
    }

    public void readMySurveyUserXML(File fileMSUser, MySurveyProject project)
    {
        List<UserHostconfig> vConfigs = null;
        try
        {
            // The project is attached afterwards through setProject rather than passed to the
            // reader.
            vConfigs = UserHostconfig.readMySurveyUSERXML(fileMSUser, null);
        }
        catch (SAXException | IOException | ParserConfigurationException e)
        {
            // After a parse failure vConfigs stays null, so no configuration is added and the user
            // name is left unchanged.
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        if (!RvUtil.isNullOrEmpty(vConfigs))
        {
            // The user name is taken from the first configuration only.
            setMSUserName(vConfigs.get(0).getUserName());
        }

        if (vConfigs != null)
        {
            for (UserHostconfig cfgFromXML : vConfigs)
            {
                // Overwrites the project of every configuration read, with null when called
                // through the one-argument overload.
                cfgFromXML.setProject(project);
                addHostConfig(cfgFromXML);
            }
        }
    }

    public void writeMySurveyXMLUser(MySurveyProject project, boolean writeAllEntries, String hostComputerName, Path userApplicationDataPath)
    {
        try
        {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder;
            docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Element xmlApplicationContext = doc.createElement("MySurvey");
            doc.appendChild(xmlApplicationContext);
            xmlApplicationContext.setAttribute("version", MySurvey_versionInfo.getMySurveyVersion());
            xmlApplicationContext.setAttribute("versiondate", MySurvey_versionInfo.getMySurveyVersionDate());

            // With writeAllEntries every configuration is written, latest first; otherwise only
            // the one the lookup finds, which may be the host-only fallback.
            if (writeAllEntries)
            {
                for (UserHostconfig hostConfig : getHostconfigs())
                {
                    populate_XMLHostConfig(doc, xmlApplicationContext, hostConfig, "");
                }
            }
            else
            {
                UserHostconfig userHostConfig = getHostConfigForProject(hostComputerName, project);
                if (userHostConfig != null)
                {
                    populate_XMLHostConfig(doc, xmlApplicationContext, userHostConfig, "");
                }
                else if (project != null)
                {
                    // When both the configuration and the project are null nothing is logged, and
                    // the file is still written with only the root element.
                    Rvlog.errorf("Error while writing msuser file for project : {0} (userHostConfig was null)", project.getProjectID(true));
                }
            }

            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This indent-amount key is understood by the JDK's built-in transformer; other
            // transformer implementations may ignore it.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "6");
            DOMSource source = new DOMSource(doc);
            // One file per OS login and project; each write overwrites the previous file.
            File userXmlFile = MySurvey_ProjectLaunchFile.get_XML_File(userApplicationDataPath, get_User_ProjectLaunchFileName(project));
            StreamResult result = new StreamResult(userXmlFile);

            // I/O failures during output surface as TransformerException and are only logged
            // below.
            transformer.transform(source, result);
        }
        catch (ParserConfigurationException pce)
        {
            Rvlog.logger.debug(Rvlog.toString(pce));
        }
        catch (TransformerException tfe)
        {
            Rvlog.logger.debug(Rvlog.toString(tfe));
        }
    }

    protected void populate_XMLHostConfig(Document doc, Element xml_ApplicationContext, UserHostconfig user_hostconfig, String applicationPath)
    {
        // Each configuration becomes one "config" element under the root, with host and project ID
        // as attributes and the rest as child elements.
        Element xml_User = doc.createElement("config");
        xml_ApplicationContext.appendChild(xml_User);

        xml_User.setAttribute("HostName", user_hostconfig.getHostMachineName());
        xml_User.setAttribute("ProjectID", user_hostconfig.getProjectID());

        // Writes this user's current name, not a name held by the configuration.
        RvXmlHelper.addElementToXML(doc, xml_User, "MySurvey_UserName", getMSUserName());
        RvXmlHelper.addElementToXML(doc, xml_User, "HomePath", user_hostconfig.userHomeDir());
        // getUserPath() and getlastProjectPath() below must not return null, since toString() is
        // called on them directly.
        RvXmlHelper.addElementToXML(doc, xml_User, "Path", user_hostconfig.getUserPath().toString());
        RvXmlHelper.addElementToXML(doc, xml_User, "UserPath_isInProject", String.valueOf(user_hostconfig.isUserPathInProject()));
        RvXmlHelper.addElementToXML(doc, xml_User, "lastProjectPath", user_hostconfig.getlastProjectPath().toString());

        RvXmlHelper.addElementToXML(doc, xml_User, "ProjectLastOpenDate", user_hostconfig.getProjectLastOpenDateString());

        // Null or empty falls back to the current configuration's application path; every call in
        // this class passes "", so the fallback is always taken here.
        if (applicationPath == null || applicationPath.equals(""))
        {
            applicationPath = MySurveyConfiguration.getcurrent().get_APPLICATION_PATH();
        }
        RvXmlHelper.addElementToXML(doc, xml_User, "ApplicationPath", applicationPath);
    }
}
