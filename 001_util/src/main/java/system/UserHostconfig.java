package system;

import app.project.MySurveyProject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.logging.Rvlog;

/**
 * For one mySurvey User: its configuration on one specific host computer,
 * and the corresponding match to the current MySurvey version and Project (as property of {@link MySurveyProject})
 */
public class UserHostconfig {

	/** The Constant UNKNOWN_PROJECT_NAME. */
	public static final String UNKNOWN_PROJECT_NAME = "UNKNOWN PROJECT NAME";
	private static final String DATE_FORMAT="dd.MM.yyyy HH:mm:ss";
	private static final Date DEFAULT_LAST_DATE = RvUtilDate.getFromString("01/01/2000", "dd/MM/yyyy");
	
	protected String m_sFileversion=null;
	protected String m_sFileversionDate=null;
	protected String m_sGeneratorVersion=null;
	protected String m_sGeneratorDate=null;
	protected String m_sGeneratorMysurveyversion=null;
	/** reference to the XML file this UserHostConfig was sprung from */
	protected File m_fileUser = null;
	private MySurveyProject m_project = null;
	/** machine name (host computer) */
	protected String m_sHostMachineName ="";
	/** the project identifier (e.g. "AFRAMAX") */
	protected String m_projectID="";
	/** USERNAME: given in MS_USER.xml */
	protected String m_sUserName=null;
	/** user dir used for this host computer */
	protected Path m_pathUserDir=RvUtilFile.PATH_EMPTY;
	/** HOME: given mySurvey configuration on this host */
	protected String m_userHomeDir="";
	/** true when the USER_BASEPATH is inside the project_BASEPATH (recommended)  */
	protected boolean m_bUserPathInProject=true;
	/** roots the last time user used this project */
	protected Path m_lastProjectPath=RvUtilFile.PATH_EMPTY;
	/** date the last time user used this project */
	protected Date m_projectLastOpenDate=null;
	
	/** current mySurvey application path from execution */
	protected String m_lastApplicationpath="";

	/**
	 * Gets the user name.
	 *
	 * @return the user name
	 */
	public String getUserName() {
		return m_sUserName;
	}

	/**
	 * Gets the key.
	 *
	 * @return the key
	 */
	public String getKey() {
		// Host name and project ID joined by "@", e.g. "PC01@AFRAMAX"; this relies on the host
		// name holding no "@" of its own.
		return m_sHostMachineName+"@"+getProjectID();
	}
	
	/**
	 * User home dir.
	 *
	 * @return the string
	 */
	public String userHomeDir() {
		return m_userHomeDir;
	}
	/**
	 * Sets the user home dir.
	 *
	 * @param value the new user home dir
	 */
	public void setUserHomeDir(String value) {
		m_userHomeDir = value;
	}
	
	
	
	
	/**
	 * Gets the host machine name.
	 *
	 * @return the host machine name
	 */
	public String getHostMachineName() {
		return m_sHostMachineName;
	}

	/**
	 * Sets the host machine name.
	 *
	 * @param value the new host machine name
	 */
	public void setHostMachineName(String value) {
		m_sHostMachineName = value;
	}
	
	
	/**
	 * Gets the project.
	 *
	 * @return the project
	 */
	public MySurveyProject getProject() {
		return m_project;
	}

	/** Returns the related project, reading it if absent and desired 
	 * . */
	public MySurveyProject getProject(boolean bReadIfAbsent) {
		// Reads the project from the last project path only once; later calls return the cached
		// instance even if that path changes.
		if (bReadIfAbsent && Objects.isNull(m_project)) {
			m_project = MySurveyProject.readProjectAt(m_lastProjectPath,true);
		}
		return m_project;
	}
	
	public void setProject(MySurveyProject project) {
		this.m_project = project;
	}
	
	/** null if no project at all (no project configured) */
	public String getProjectID() {
		// A loaded project takes precedence over the stored ID, so the ID read from XML only
		// matters while no project is attached.
		return
				(m_project != null)?
				 m_project.getProjectID(true):
                m_projectID;
	}
	public void setProjectID(String value) {
		m_projectID = value;
	}
	
	public Path getUserPath() {
		return m_pathUserDir;
	}
	
	public void setPathUser(Path path) {
		this.m_pathUserDir = path;
	}

	
	/* true when the USER_BASEPATH is inside the project_BASEPATH (recommended) */
	public boolean isUserPathInProject() {
		return m_bUserPathInProject;
	}
	
	/* true when the USER_BASEPATH is inside the project_BASEPATH (recommended) */
	public void setUserPathInProject(boolean value) {
		m_bUserPathInProject = value;
	}
	
	public Path getlastProjectPath() {
		return m_lastProjectPath;
	}
	
	public void setLastProjectPath(Path value) {
		m_lastProjectPath = value;
	}

	/**
	 * Gets the last open date.
	 *
	 * @return the last open date
	 */
	public String getProjectLastOpenDateString() {
		return RvUtilDate.getDateTimeString(getProjectLastOpenDate(), DATE_FORMAT);
	}
	
	/* The Date that user used this project the last time
	 * */
	public Date getProjectLastOpenDate() {
		// A missing date falls back to 01.01.2000, so callers comparing or formatting dates never
		// see null.
		return m_projectLastOpenDate!=null?m_projectLastOpenDate: DEFAULT_LAST_DATE;
	}
	public void setProjectLastOpenDate(Date date) {
		m_projectLastOpenDate = date;
	}
	/** Updates DATE_LAST_OPEN for now 
	 */
	public void setProjectLastOpenDateToNow() {
		setProjectLastOpenDate(Calendar.getInstance().getTime());
	}

	public String getXmlUserFilemySurveyVersion() {
		return m_sFileversionDate;
	}
	/**
	 * Sets the xml user filemy survey version.
	 * @param version version
	 */
	public void setXmlUserFilemySurveyVersion(String version) {
		m_sFileversionDate = version;
	}

	public String getLastApplicationpath() {
		return m_lastApplicationpath;
	}
	public void setLastApplicationpath(String applicationPath) {
		m_lastApplicationpath = applicationPath;
	}
	
	/**
	 * Gets the Path to the file from which this object was read from
	 *
	 * @return the path
	 */
	public File getXmlUserFilePath() {
		return m_fileUser;
	}
	/**
	 * Sets the Path to the file from which this object was read from
	 * 
	 * @param file  file   
	 */
	public void setXmlUserFilePath(File file) {
		this.m_fileUser = file;
	}
	
	
	public UserHostconfig(String sHostMachineName, MySurveyProject project) {
		m_sHostMachineName = sHostMachineName;
		m_project = project;
		if (project != null) {
			setProjectID(project.getProjectID(true));
		}
	}
	
	
	
	/**
	 * Constructs a UserHostConfig
	 *
	 * @param eElement eElement
	 * @param projectName projectName
	 * @param projectTarget projectTarget
	 */
	public UserHostconfig(
			Element eElement, 
			String projectName, 
			MySurveyProject projectTarget) {
		
		String sHostMachineName="";
		String sProjectKey="";
		String sProjectID="";
		String attVal = eElement.getAttribute("HostName");
		if (!attVal.isEmpty()) {
			sHostMachineName = attVal;
		}
		
		
		// process ProjectID or alternatively Project Key (older string)
		attVal = eElement.getAttribute("ProjectID");
		if (!attVal.isEmpty()) {
			sProjectID = attVal;
		}
		attVal = eElement.getAttribute("ProjectKey");
		if (!attVal.isEmpty()) {
			sProjectKey = attVal;
		}
		
		
		// Child elements are read after the attributes of the same name, so a child element wins
		// over an attribute when both are present.
		String sElement = getElementString(eElement, "ProjectKey");
		if (sElement != null) {
			sProjectKey  = sElement;
		}
		sElement = getElementString(eElement, "ProjectID");
		if (sElement != null) {
			sProjectID  = sElement;
		}
		System.out.println("ProjectID: "+sProjectID);
		
		// If no mySurvey conf (project == null): the key is the old key or the new ID (if the old key is absent)
		// Project is itself unreadable/doesn't exist
		if ((projectTarget == null) && (sProjectID.equals("")) && !(sProjectKey.equals(""))) {
			sProjectID = sProjectKey;
		}
		
		sElement = getElementString(eElement, "HostName");
		if (sElement != null) {
			sHostMachineName = sElement;
		}
		
		String sUserName =  getElementString(eElement, "MySurvey_UserName");
		// Note: hostname can't be found in the xml every time ... (user specific info)
		String sHomePath =  getElementString(eElement, "HomePath");
		// Unlike lastProjectPath, a missing "Path" element passes null to Paths.get, so every
		// config element is expected to carry it; the same holds for "UserPath_isInProject" on the
		// next line.
		Path sMySurveyUSER_BASEPATH =  Paths.get(getElementString(eElement, "Path"));
		String isinProjectPath   =  getElementString(eElement, "UserPath_isInProject");
		boolean bUserPath_isInProject = isinProjectPath.toUpperCase().equals("TRUE");
		String sLastProjectPathPathStr = getElementString(eElement, "lastProjectPath");
		// When the element is absent the path becomes empty rather than null, so toString and
		// calcProjectName can call methods on it without a null check.
		Path sLastProjectPath = Paths.get((sLastProjectPathPathStr == null) ? "" : sLastProjectPathPathStr);
		String sProjectLastOpenDate = getElementString(eElement, "ProjectLastOpenDate");
		sProjectLastOpenDate = (sProjectLastOpenDate == null) ? "" : sProjectLastOpenDate;  
		String sApplicationPath = getElementString(eElement, "ApplicationPath");
		sApplicationPath = (sApplicationPath == null) ? "" : sApplicationPath;
		
		// Only the part before the first "@" is kept, e.g. "PC01@AFRAMAX" becomes "PC01", so
		// getKey can append "@" and the project ID again without doubling it.
		if (sHostMachineName.contains("@")) {
			sHostMachineName = sHostMachineName.substring(0, sHostMachineName.indexOf("@"));
		}
		this.m_sHostMachineName = sHostMachineName;
		if (projectTarget != null) {
			this.setProject(projectTarget);
			this.setProjectID(projectTarget.getProjectID(true));
		} else
			this.setProjectID(sProjectID);
		this.m_sUserName = sUserName;
		
		this.setPathUser(sMySurveyUSER_BASEPATH);
		this.setHostMachineName(sHostMachineName);
		this.setUserPathInProject(bUserPath_isInProject);
		this.setUserHomeDir(sHomePath);
		this.setLastProjectPath(sLastProjectPath);
		this.setProjectLastOpenDate(stringToDate(sProjectLastOpenDate));
		this.setLastApplicationpath(sApplicationPath);
		// m_sFileversion is still null while the constructor runs; readMySurveyUSERXML assigns the
		// file version fields only after construction.
		this.setXmlUserFilemySurveyVersion(m_sFileversion);
		
	}
	
		
	public static UserHostconfig create(MySurveyProject project, String sHostMachineName, 
			Path sMySurveyUSER_BASEPATH,
			boolean isinProjectPath, String sHomePath,
			Path sLastProjectPath,
			String sProjectLastOpenDate ) {
		
		UserHostconfig instance = new UserHostconfig(sHostMachineName, project);
		instance.setUserHomeDir(sHomePath);
		instance.setPathUser(sMySurveyUSER_BASEPATH);
		instance.setHostMachineName(sHostMachineName);
		instance.setUserPathInProject(isinProjectPath);
		instance.setLastProjectPath(sLastProjectPath);
		instance.setProjectLastOpenDate(stringToDate(sProjectLastOpenDate));
		return instance;
	}
	    
    /**
     * Null or empty text yields the default date instead of a parse attempt; non-empty text must
     * match DATE_FORMAT.
     */
    private static Date stringToDate(String sProjectLastOpenDate) {
    	if (!RvUtil.isNullOrEmpty(sProjectLastOpenDate))
 		   return RvUtilDate.getFromString(sProjectLastOpenDate, DATE_FORMAT);
    	else
    		return DEFAULT_LAST_DATE;
	}

	static public UserHostconfig create(MySurveyProject project, MySurveyConfiguration mySurveyConfig) {
		
    	Path sMySurveyUSER_BASEPATH = mySurveyConfig.get_COMPUTED_USER_PATH(project,false);
    	String sHomePath = mySurveyConfig.get_USER_BASEPATH(project);
    	String sHostMachineName = mySurveyConfig.get_HOSTCOMPUTER_NAME();
    	boolean isinProjectPath = mySurveyConfig.get_USER_BASEPATH_isInProjectPath(project);
    	// Without a project the last project path stays empty, like the empty path used
    	// elsewhere, so toString on such an instance still works.
    	Path sLastProjectPath = RvUtilFile.PATH_EMPTY;
    	if (project!=null) sLastProjectPath = project.getPath();
    	
		// The empty date string makes the new config start at the default last-open date.
		return UserHostconfig.create (project, sHostMachineName, sMySurveyUSER_BASEPATH, isinProjectPath, sHomePath, sLastProjectPath, "");
	}
	/**
	 * Returns the text of the first matching descendant at any depth, or null when there is none;
	 * later matches are ignored.
	 */
	private static String getElementString(Element el, String key){
		String str=null;
		NodeList nl =  el.getElementsByTagName(key);
		if(nl!=null){
			Node n = nl.item(0);
			if(n!=null)
				str = n.getTextContent();
		}
		return str;	
	}
	
	
	/**
	 * The name comes from the attached project first, then from the leaf of the last project path,
	 * and only then from the user directory.
	 */
	public String calcProjectName() {
		if (m_project != null)
			return m_project.getName();
		else if (!RvUtil.isNullOrEmpty(m_lastProjectPath))
			return RvUtilFile.getPathNameLeaf(m_lastProjectPath); 
		else if (m_pathUserDir==null) {
			Rvlog.logger.warn("calcProjectName couldn't find a proper name.");
			return UNKNOWN_PROJECT_NAME;
		}
		else {
			// Steps up past a folder named after the user and then past "USERSDATA", so a user
			// path under <project>/USERSDATA/<user> yields the project folder name.
			Path pathParent = m_pathUserDir.getParent().getFileName();
			if (pathParent!=null && m_sUserName!=null && pathParent.endsWith(m_sUserName)) {
				pathParent = pathParent.getParent();
			}
			if (pathParent!=null && pathParent.endsWith("USERSDATA")) {
				    pathParent = pathParent.getParent();
			}
			if (pathParent==null) {
				Rvlog.logger.warn("Could not determine project name from path: "+m_pathUserDir);
				return UNKNOWN_PROJECT_NAME;
			}
			else
			    return pathParent.toString();
		}		
	}


	@Override
	public String toString() {
		// The root of the last project path, e.g. "(C:\) AFRAMAX"; a relative or empty path shows
		// "(null)".
		return "("+getlastProjectPath().getRoot()+") "+calcProjectName();
	}




	public static List<UserHostconfig> readMySurveyUSERXML(File fileMsUserXml, MySurveyProject project) throws SAXException, IOException,
	ParserConfigurationException {

		
		List<UserHostconfig> vConfigs = new ArrayList<UserHostconfig>();
		// A missing file is not an error and yields an empty list.
		if (!fileMsUserXml.exists())
			return vConfigs;
    	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
    	// external entities and external DTDs are not resolved
    	dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    	dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	dbFactory.setExpandEntityReferences(false);
    	DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(fileMsUserXml);
        
        // Could throw a "NullPointerException " on inconsistent input
        doc.getDocumentElement().normalize();
        String sGeneratorVersion  = null;
        String sGeneratorDate     = null;
        String sGeneratorMysurveyversion = null;
        Node nNode;
        NodeList childNodes = doc.getDocumentElement().getChildNodes();
        String nodename, nodetext;
        // Generator values may appear as direct child elements of the root; root attributes read
        // further down override them.
        for (int temp = 0; temp < childNodes.getLength(); temp++)  {
           nNode = childNodes.item(temp);
           nodename=nNode.getNodeName();
           nodetext=  nNode.getTextContent();
           switch (nodename){
           case "generatorversion": sGeneratorVersion=nodetext;break;
           case "generationDate":  sGeneratorDate=nodetext;break;
           case "mySurvey_version":  sGeneratorMysurveyversion=nodetext;break;
           }
        }
        String attVal = doc.getDocumentElement().getAttribute("version");
		String sFileversion = null;
	    String sFileversionDate = null;
        if (!attVal.isEmpty()) {
        	sFileversion = attVal;
    	}
        
        attVal = doc.getDocumentElement().getAttribute("versiondate");
        if (!attVal.isEmpty()) {
        	sFileversionDate = attVal;
    	}
        
        
        attVal = doc.getDocumentElement().getAttribute("generatorversion");
        if (!attVal.isEmpty()) {
        	sGeneratorVersion = attVal;
    	}
        attVal = doc.getDocumentElement().getAttribute("generationDate");
        if (!attVal.isEmpty()) {
        	sGeneratorDate = attVal;
    	}
        attVal = doc.getDocumentElement().getAttribute("mySurvey_version");
        if (!attVal.isEmpty()) {
        	sGeneratorMysurveyversion = attVal;
    	}
        
        
        
        String fileName = fileMsUserXml.getName();
        int idx = fileName.indexOf('@');
        String projectNameFromFileName = "";
        if (idx > -1)
        	projectNameFromFileName = FilenameUtils.removeExtension(fileMsUserXml.getName()).substring(idx + 1);
        
        
        if (projectNameFromFileName.equals("AFRAMAX")) {
        	System.out.println("ahah");
        }
        // Every "config" element in the document becomes one entry, with the same file-level
        // version and generator values copied into each.
        NodeList nList = doc.getElementsByTagName("config");
        UserHostconfig config;
        for (int temp = 0; temp < nList.getLength(); temp++)  {
           nNode = nList.item(temp);
           // Non-element nodes are skipped so the cast to Element cannot fail.
           if (nNode.getNodeType() == Node.ELEMENT_NODE) {
        	   config = new UserHostconfig((Element) nNode, projectNameFromFileName, project);
           	   config.m_sGeneratorVersion = sGeneratorVersion;
               config.m_sGeneratorDate    = sGeneratorDate;
               config.m_sGeneratorMysurveyversion = sGeneratorMysurveyversion;
               config.m_sFileversion      = sFileversion;
               config.m_sFileversionDate  = sFileversionDate;
               config.setXmlUserFilePath(fileMsUserXml);
               vConfigs.add(config);
        	  }
        }

        return vConfigs;
	}
	
	

}
