package main.launch;

import app.project.MySurveyProject;
import app.project.RvMultiCampaign;
import app.project.RvProjectManager;

import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import rv3D.Nullable;

import system.MySurveyConfiguration;

import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.LicenceVersion;
import util.orga.RvConfigurationManager;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

/**
 * The launch file of a project: the file in the project folder that describes the project (id, name, owner, site,
 * dates...) and, for a site, the projects and multi-campaigns it gathers. It is read from a MYP file, one
 * "KEY=value" line per field, or from a legacy XML file, one element per field; it is always written as MYP.
 */
public class MySurvey_ProjectLaunchFile {

	/** The form a launch file is written in. */
	public enum OutputFormat {
		MYP, SITE_MYP;

		/** @return the name of the launch file of a project folder in this format */
		public String getDefaultFileName() {
			String prefix = this == SITE_MYP ? MySurveyConfiguration.getMySurveySiteLaunchPrefix() : MySurveyConfiguration.getMySurveyLaunchPrefix();
			return RvUtilFormat.EXT_MYP.ensureAppend(prefix, false);
		}
	}

	/** Key of a project of a site, one line each: the project folder, relative to the site folder or absolute. */
	public static final String KEY_SITE_PROJECT = "SITE_PROJECT";
	/** Key of a multi-campaign of a site, one line each: "name|index,index..." of its projects in the site. */
	public static final String KEY_MULTI_CAMPAIGN = "MULTI_CAMPAIGN";
	private static final String KEY_UPGRADE = "PROJECT_UPGRADE_";

	/** The fields of a project, in the order they are written. */
	private static final String[] PROJECT_KEYS = {"PROJECT_ID", "PROJECT_NAME", "PROJECT_OWNER", "PROJECT_CUSTOMER", "PROJECT_CUSTOMERMAIL",
			"PROJECT_TRIPODHEIGHT", "PROJECT_PRODUCER", "PROJECT_PRODUCERMAIL", "GENERATOR_MYSURVEYVersion", "GENERATOR_VERSION", "GENERATOR_DATE",
			"PROJECT_SITEPATH", "PROJECT_DATAFOLDER", "PROJECT_STATIONSQUANTITY", "PROJECT_SURVEYDATE", "PROJECT_SITE", "PROJECT_SITEOWNER",
			"PROJECT_SITEAREA", "PROJECT_SITEPALIER", "PROJECT_DESCRIPTION", "PROJECT_SURVEYORNAME", "PROJECT_UHD", "PROJECT_PARENT_ID",
			"PROJECT_VERSION", "PROJECT_MODIFIEDDATE", "PROJECT_MODIFIEDBY", "PROJECT_ISLICENCED", "PROJECT_ISOBFUSCATED",
			"PROJECT_LINKED_PROJECTID", "PROJECT_LINKED_DOMAINNAME", "PROJECT_LINKED_LICENSEINDEX", "PROJECT_LINKED_LICENSEFEATURE"};

	@Nullable
	private File m_file;
	private final boolean m_bSiteMode;
	/** True once the fields of the file were read into this object. */
	private boolean m_bRead;
	/** The fields read, or to be written, by key. */
	private final Map<String, String> m_values = new LinkedHashMap<>();
	private final List<String> m_siteProjects = new ArrayList<>();
	private final List<String> m_multiCampaigns = new ArrayList<>();

	/**
	 * @param file the launch file, or the project folder holding it
	 * @param bRead true to read it now
	 * @param bSiteMode true for the launch file of a site
	 */
	public MySurvey_ProjectLaunchFile(File file, boolean bRead, boolean bSiteMode) {
		m_bSiteMode = bSiteMode;
		m_file = bRead ? getLaunchFileFromPath(file, bSiteMode) : file;
		m_bRead = bRead && m_file != null;
		if (m_bRead)
			read(m_file);
	}

	// Finding launch files

	/**
	 * @return the launch file at the path: the path itself if it is a launch file, else the MYP launch file of the
	 * folder, else its legacy XML launch file; null if there is none
	 */
	@Nullable
	public static File getLaunchFileFromPath(@Nullable File path, boolean bSiteMode) {
		if (path == null || !path.exists())
			return null;
		if (path.isFile())
			return isLaunchFile(path) ? path : null;
		OutputFormat format = bSiteMode ? OutputFormat.SITE_MYP : OutputFormat.MYP;
		File fileMyp = new File(path, format.getDefaultFileName());
		if (fileMyp.isFile())
			return fileMyp;
		File fileXml = new File(path, bSiteMode ? MySurveyConfiguration.getMySurveySiteLaunchFileNameXML() : MySurveyConfiguration.getMySurveyLaunchFileNameXML());
		return fileXml.isFile() ? fileXml : null;
	}

	/** @return the MYP launch file of the folder, whether it exists or not */
	public static File getLaunchFileFromPath(String folder) {
		return new File(folder, OutputFormat.MYP.getDefaultFileName());
	}

	/** @return the user configuration file of a project, in the user's application data folder */
	public static File get_XML_File(Path userApplicationDataPath, String launchFileName) {
		return userApplicationDataPath.resolve(launchFileName).toFile();
	}

	/** @return the paths of the MYP files found in the folder and below it */
	public static List<String> get_mypFilesInDirRecursive(String folder) {
		try (Stream<Path> paths = Files.walk(Paths.get(folder))) {
			return paths.filter(p -> Files.isRegularFile(p) && RvUtilFormat.EXT_MYP.isFileExtension(p)).map(Path::toString)
					.collect(Collectors.toList());
		} catch (IOException e) {
			Rvlog.logger.error("Unable to list the MYP files of " + folder + ": " + e.getMessage());
			return new ArrayList<>();
		}
	}

	private static boolean isLaunchFile(File file) {
		String name = file.getName();
		return RvUtilFormat.EXT_MYP.isFileExtension(file) || name.equalsIgnoreCase(MySurveyConfiguration.getMySurveyLaunchFileNameXML())
				|| name.equalsIgnoreCase(MySurveyConfiguration.getMySurveySiteLaunchFileNameXML());
	}

	// Reading

	private void read(File file) {
		try {
			if (RvUtilFormat.EXT_MYP.isFileExtension(file))
				readMYP(file);
			else
				readXML(file);
		} catch (Exception e) {
			m_bRead = false;
			Rvlog.logger.error("Unable to read the launch file " + file + ": " + e.getMessage());
		}
	}

	private void readMYP(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			int index = line.indexOf(RvConfiguration.KEY_EQUALS);
			if (index <= 0)
				continue;
			String key = line.substring(0, index).trim();
			String value = line.substring(index + RvConfiguration.KEY_EQUALS.length()).trim();
			if (key.equals(KEY_SITE_PROJECT))
				m_siteProjects.add(value);
			else if (key.equals(KEY_MULTI_CAMPAIGN))
				m_multiCampaigns.add(value);
			else
				m_values.put(key, value);
		}
	}

	private void readXML(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
		readXMLElement(root);
	}

	/** Each element holding only text is a field: its tag is the key, its text the value. */
	private void readXMLElement(Element element) {
		NodeList children = element.getChildNodes();
		boolean bHasElements = false;
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				bHasElements = true;
				readXMLElement((Element) child);
			}
		}
		if (!bHasElements) {
			String key = element.getTagName();
			String value = element.getTextContent().trim();
			if (key.equals(KEY_SITE_PROJECT))
				m_siteProjects.add(value);
			else if (key.equals(KEY_MULTI_CAMPAIGN))
				m_multiCampaigns.add(value);
			else
				m_values.put(key, value);
		}
	}

	// Writing

	/**
	 * Writes the launch file of the project, with the fields of the project (and, for a site, its projects and
	 * multi-campaigns as read) and the upgrade reasons recorded.
	 * @return true upon success
	 */
	public boolean writeMySurveyProjectLaunchFile(MySurveyProject project, File file, OutputFormat format) {
		Map<String, String> values = new LinkedHashMap<>();
		values.put("PROJECT_ID", project.getProjectID());
		values.put("PROJECT_NAME", project.name());
		values.put("PROJECT_OWNER", project.getProjectOwner());
		values.put("PROJECT_CUSTOMER", project.getCustomer());
		values.put("PROJECT_CUSTOMERMAIL", project.getCustomerMail());
		values.put("PROJECT_TRIPODHEIGHT", project.getTripodHeight() != null ? String.valueOf(project.getTripodHeight().doubleValue()) : "");
		values.put("PROJECT_PRODUCER", project.getProducer());
		values.put("PROJECT_PRODUCERMAIL", project.getProducerMail());
		values.put("GENERATOR_MYSURVEYVersion", project.getGENERATOR_MYSURVEYVersion());
		values.put("GENERATOR_VERSION", project.getGENERATOR_VERSION());
		// the production date in the form the project reads it back (dd/MM/yyyy); the project path, relative to
		// the folder the file is written to, so that a copy of the folder opens the copy
		values.put("GENERATOR_DATE", RvUtilDate.getDateTimeString(project.getProductionDate(), RvUtilDate.format_FR_Short_NoHours));
		values.put("PROJECT_SITEPATH", ".");
		values.put("PROJECT_DATAFOLDER", project.getDataFolderName());
		values.put("PROJECT_STATIONSQUANTITY", String.valueOf(project.getStations()));
		values.put("PROJECT_SURVEYDATE", project.getSurveyDate());
		values.put("PROJECT_SITE", project.getSitename());
		values.put("PROJECT_SITEOWNER", project.getSiteowner());
		values.put("PROJECT_SITEAREA", project.getSiteAreaName());
		values.put("PROJECT_SITEPALIER", project.getSitePalier());
		values.put("PROJECT_DESCRIPTION", project.getDescription());
		values.put("PROJECT_SURVEYORNAME", project.getSurveyorName());
		values.put("PROJECT_UHD", String.valueOf(project.getCountUHD()));
		values.put("PROJECT_PARENT_ID", project.getParentProjectID());
		values.put("PROJECT_VERSION", project.getVersion());
		values.put("PROJECT_MODIFIEDDATE", RvUtilDate.getDateTimeString(project.getDateModified(), RvUtilDate.format_sorting));
		values.put("PROJECT_MODIFIEDBY", project.getModifiedOrigin());
		values.put("PROJECT_ISLICENCED", String.valueOf(project.isSecureWithLicence()));
		values.put("PROJECT_ISOBFUSCATED", String.valueOf(project.isObfuscated()));
		// fields of the file not held by the project (links, added variables, upgrades) are kept, also those of the
		// file replaced when this launch file was not read
		if (!m_bRead && file.isFile()) {
			MySurvey_ProjectLaunchFile replaced = new MySurvey_ProjectLaunchFile(file, true, m_bSiteMode);
			replaced.m_values.forEach(m_values::putIfAbsent);
			if (m_siteProjects.isEmpty())
				m_siteProjects.addAll(replaced.m_siteProjects);
			if (m_multiCampaigns.isEmpty())
				m_multiCampaigns.addAll(replaced.m_multiCampaigns);
		}
		for (Map.Entry<String, String> entry : m_values.entrySet())
			values.putIfAbsent(entry.getKey(), entry.getValue());
		if (!write(file, values, format))
			return false;
		m_file = file;
		m_bRead = true;
		m_values.clear();
		m_values.putAll(values);
		return true;
	}

	/** Writes the fields, and for a site its projects and multi-campaigns, to the file in MYP form. */
	private boolean write(File file, Map<String, String> values, OutputFormat format) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet())
			sb.append(entry.getKey()).append(RvConfiguration.KEY_EQUALS).append(entry.getValue() != null ? entry.getValue() : "").append(RvConfiguration.DELIM_LINE);
		if (format == OutputFormat.SITE_MYP) {
			for (String siteProject : m_siteProjects)
				sb.append(KEY_SITE_PROJECT).append(RvConfiguration.KEY_EQUALS).append(siteProject).append(RvConfiguration.DELIM_LINE);
			for (String multiCampaign : m_multiCampaigns)
				sb.append(KEY_MULTI_CAMPAIGN).append(RvConfiguration.KEY_EQUALS).append(multiCampaign).append(RvConfiguration.DELIM_LINE);
		}
		try {
			Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			Rvlog.logger.error("Unable to write the launch file " + file + ": " + e.getMessage());
			return false;
		}
		return true;
	}

	/** Records that the project was upgraded for the given reason, now; written with the launch file. */
	public void setUpgradefeatureDate(String reason) {
		m_values.put(KEY_UPGRADE + reason, RvUtilDate.getCurDateTimeString(RvUtilDate.format_sorting));
	}

	/**
	 * Sets the links of a secured project, written with the launch file: the licence (by its index), the project key,
	 * the domain name and the licence feature; a null licence or an empty text means no such link.
	 */
	public void build_PROJECT_CRYPTEDDATA(@Nullable LicenceVersion licence, String projectId, String domainName, String licenceFeature) {
		m_values.put("PROJECT_LINKED_LICENSEINDEX", licence != null ? String.valueOf(licence.getIndex()) : "");
		m_values.put("PROJECT_LINKED_PROJECTID", projectId != null ? projectId : "");
		m_values.put("PROJECT_LINKED_DOMAINNAME", domainName != null ? domainName : "");
		m_values.put("PROJECT_LINKED_LICENSEFEATURE", licenceFeature != null ? licenceFeature : "");
		// written at once into a MYP launch file read, so that the project written next keeps them
		if (m_bRead && RvUtilFormat.EXT_MYP.isFileExtension(m_file))
			write(m_file, m_values, m_bSiteMode ? OutputFormat.SITE_MYP : OutputFormat.MYP);
	}

	// Fields

	/** @return the launch file read or written, null if none */
	@Nullable
	public File getMySurveyLaunchFile() {
		return m_file;
	}

	private String get(String key) {
		String value = m_values.get(key);
		return value != null ? value : "";
	}

	private int getInt(String key) {
		try {
			return Integer.parseInt(get(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** @return the fields of the project as launch variables, by key */
	public RvConfigurationManager get_LaunchVariables() {
		RvConfigurationManager variables = new RvConfigurationManager();
		for (String key : PROJECT_KEYS)
			if (m_values.containsKey(key))
				variables.setConfigurationItem(key, m_values.get(key));
		return variables;
	}

	/** @return the other fields of the file, added to the launch variables */
	public RvConfigurationManager get_addedLaunchVariables() {
		RvConfigurationManager variables = new RvConfigurationManager();
		List<String> projectKeys = List.of(PROJECT_KEYS);
		for (Map.Entry<String, String> entry : m_values.entrySet())
			if (!projectKeys.contains(entry.getKey()) && !entry.getKey().startsWith(KEY_UPGRADE))
				variables.setConfigurationItem(entry.getKey(), entry.getValue());
		return variables;
	}

	public String get_XML_PROJECT_ID() { return get("PROJECT_ID"); }
	public String get_XML_PROJECT_NAME() { return get("PROJECT_NAME"); }
	public String get_XML_PROJECT_OWNER() { return get("PROJECT_OWNER"); }
	public String get_XML_PROJECT_CUSTOMER() { return get("PROJECT_CUSTOMER"); }
	public String get_XML_PROJECT_CUSTOMERMAIL() { return get("PROJECT_CUSTOMERMAIL"); }
	public String get_XML_PROJECT_PRODUCER() { return get("PROJECT_PRODUCER"); }
	public String get_XML_PROJECT_PRODUCERMAIL() { return get("PROJECT_PRODUCERMAIL"); }
	public String get_XML_GENERATOR_MYSURVEYVersion() { return get("GENERATOR_MYSURVEYVersion"); }
	public String get_XML_GENERATOR_VERSION() { return get("GENERATOR_VERSION"); }
	public String get_XML_GENERATOR_DATE() { return get("GENERATOR_DATE"); }
	public String get_XML_PROJECT_SITEPATH() { return get("PROJECT_SITEPATH"); }
	public String get_XML_PROJECT_DATAFOLDER() { return get("PROJECT_DATAFOLDER"); }
	public int get_XML_PROJECT_STATIONSQUANTITY() { return getInt("PROJECT_STATIONSQUANTITY"); }
	public String get_XML_PROJECT_SURVEYDATE() { return get("PROJECT_SURVEYDATE"); }
	public String get_XML_PROJECT_SITE() { return get("PROJECT_SITE"); }
	public String get_XML_PROJECT_SITEOWNER() { return get("PROJECT_SITEOWNER"); }
	public String get_XML_PROJECT_SITEAREA() { return get("PROJECT_SITEAREA"); }
	public String get_XML_PROJECT_SITEPALIER() { return get("PROJECT_SITEPALIER"); }
	public String get_XML_PROJECT_DESCRIPTION() { return get("PROJECT_DESCRIPTION"); }
	public String get_XML_PROJECT_SURVEYORNAME() { return get("PROJECT_SURVEYORNAME"); }
	public int get_XML_PROJECT_UHD() { return getInt("PROJECT_UHD"); }
	public String get_XML_PROJECT_PARENT_ID() { return get("PROJECT_PARENT_ID"); }
	public String get_XML_PROJECT_VERSION() { return get("PROJECT_VERSION"); }
	public String get_XML_PROJECT_MODIFIEDDATE() { return get("PROJECT_MODIFIEDDATE"); }
	public String get_XML_PROJECT_MODIFIEDBY() { return get("PROJECT_MODIFIEDBY"); }
	public boolean get_XML_PROJECT_ISLICENCED() { return Boolean.parseBoolean(get("PROJECT_ISLICENCED")); }
	public boolean get_XML_PROJECT_ISOBFUSCATED() { return Boolean.parseBoolean(get("PROJECT_ISOBFUSCATED")); }
	public String get_XML_PROJECT_LINKED_PROJECTID() { return get("PROJECT_LINKED_PROJECTID"); }
	public String get_XML_PROJECT_LINKED_DOMAINNAME() { return get("PROJECT_LINKED_DOMAINNAME"); }
	public String get_XML_PROJECT_LINKED_LICENSEINDEX() { return get("PROJECT_LINKED_LICENSEINDEX"); }
	public String get_XML_PROJECT_LINKED_LICENSEFEATURE() { return get("PROJECT_LINKED_LICENSEFEATURE"); }

	/** @return the tripod height in metres, the default height (0 m) when not given */
	public RvMeasurement<UnitOfLength> get_XML_PROJECT_TRIPODHEIGHT() {
		try {
			return new RvMeasurement<>(UnitOfLength.METRE, Double.parseDouble(get("PROJECT_TRIPODHEIGHT")));
		} catch (NumberFormatException e) {
			return new RvMeasurement<>(UnitOfLength.METRE, 0.0);
		}
	}

	// Site

	/** @return the projects of the site, each loaded when first asked for */
	public List<RvProjectManager.ProjectInfo> getSiteProjects() {
		List<RvProjectManager.ProjectInfo> projects = new ArrayList<>();
		Path folderSite = m_file != null ? m_file.toPath().toAbsolutePath().getParent() : null;
		for (String siteProject : m_siteProjects) {
			Path path = Paths.get(siteProject);
			Path pathProject = folderSite != null && !path.isAbsolute() ? folderSite.resolve(path) : path;
			projects.add(new RvProjectManager.ProjectInfo(() -> (IRvProject) new MySurveyProject(pathProject), false, false));
		}
		return projects;
	}

	/** @return the multi-campaigns of the site, each over the projects of the site whose indices it gives */
	public List<RvMultiCampaign> getMultiCampaigns() {
		List<RvMultiCampaign> multiCampaigns = new ArrayList<>();
		for (String multiCampaign : m_multiCampaigns) {
			int index = multiCampaign.lastIndexOf('|');
			String name = index < 0 ? multiCampaign : multiCampaign.substring(0, index);
			List<Integer> indices = new ArrayList<>();
			if (index >= 0)
				for (String sIndex : multiCampaign.substring(index + 1).split(","))
					if (!RvUtil.isNullOrEmpty(sIndex.trim()))
						indices.add(Integer.parseInt(sIndex.trim()));
			multiCampaigns.add(new RvMultiCampaign(name, indices));
		}
		return multiCampaigns;
	}

	public boolean isSiteMode() {
		return m_bSiteMode;
	}
}
