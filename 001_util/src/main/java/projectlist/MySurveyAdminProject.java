/*
 * An admin-side copy of a survey project, kept in a folder under the admin configuration's user
 * documents path. It wraps either a real project, which supplies the data folder, site structure
 * and crypt flags, or a parent admin project it nests under as a sub project. Constructors check
 * that the path lies under that root and load the admin project file, then link the real or parent
 * project, which can move the path and copy data across. setCopyOptions must run before
 * getSpecificMYPBeacon, which writes those options and any origin project into XML. A parent id
 * saved by setParentAdminProjectID is only linked when findParent gets the map of loaded admin
 * projects.
 */
package projectlist;

import admin.CryptHelper;
import admin.DataHelper;
import admin.Definitions;
import admin.MySurveyAdminConfiguration;

import app.project.MySurveyProject;
import app.site.RvSiteStructure;

import inout.conversion.ProjectCryptingWorkOrder;

import io.project.IRvProject;
import io.xml.RvXmlHelper;

import java.awt.Component;
import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import license.LicenceRequest;
import license.MySurvey_versionInfo;

import main.launch.MySurvey_ProjectLaunchFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import rv3D.NotNull;

import system.MySurveyConfiguration;

import util.RvUtilFile;
import util.gen.RvUtilDate;
import util.logging.Rvlog;

public class MySurveyAdminProject extends MySurveyProject
{
    /**
     * Encryption defaults to NONE and settings stays null until setCopyOptions, while
     * getSpecificMYPBeacon reads settings fields directly.
     */
    private ProjectCryptingWorkOrder.EncryptionLevel encryption = ProjectCryptingWorkOrder.EncryptionLevel.NONE;
    private ProjectCryptingWorkOrder.SelectionSettings settings = null;

    /**
     * When set, this overrides the inherited parent ID and makes isSubProject true.
     */
    private MySurveyAdminProject m_parentProject;


    @Override
    public String getParentProjectID()
    {
        // The parent ID comes from the linked parent, because the stored field can't be set on
        // admin projects.
        if (m_parentProject != null) return m_parentProject.getProjectID();
        return super.getParentProjectID();
    }

    public MySurveyAdminProject getParentProject()
    {
        return m_parentProject;
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public void invokeSetter(String fieldName, String param) {
        // Parent-ID setter names are logged at debug level and dropped rather than passed to the
        // superclass, so loaded values for that field are ignored.
        switch (fieldName) {
            default -> super.invokeSetter(fieldName, param);
            case "ParentProjectID", "setParentProjectID" -> Rvlog.logger.debug("parent project ID is a dead field. use Parent project.");
        }
    }

    /**
     * Internal code clears the inherited field through super.setParentProjectID, which this
     * override doesn't block.
     */
    @Override
    public final void setParentProjectID(String parentProjectID) {
        throw new UnsupportedOperationException("Admin projects can not accept parentID, use setParent() instead.");
    }

    /**
     * Null when no real project is linked; getDataFolderName, isSecureWithCode and isCrypted then
     * use their fallbacks.
     */
    private MySurveyProject m_realProject;

    @Override
    public boolean hasValidLaunchFile()
    {
        return false;
    }
    
    @Override
    public Element getSpecificMYPBeacon(Document doc)
    {
        Element xmlAdmin = doc.createElement("MySurveyAdmin");        
        xmlAdmin.setAttribute("dateCopy", RvUtilDate.getDateShortNoHoursFR());        
        xmlAdmin.setAttribute("version", MySurvey_versionInfo.getMySurveyVersion());

        // LicType is written only when the encryption level reports itself as crypted.
        if (this.encryption.crypted()) {
            RvXmlHelper.addElementToXML(doc, xmlAdmin, "LicType", "LICENCE4J");
        }
        
        Element copyOptions = doc.createElement("copyOptions");
        copyOptions.setAttribute("SIOC", Boolean.toString(this.settings.takeSpatialIndex));
        copyOptions.setAttribute("scanColor", Boolean.toString(this.settings.takeColorImg));
        copyOptions.setAttribute("scanQuality", this.settings.resolution.toString());
        copyOptions.setAttribute("encryption", this.encryption.name());
        copyOptions.setAttribute("template", "Custom");

        xmlAdmin.appendChild(copyOptions);
        
        // The originProject block is written only for sub projects; station and UHD counts come
        // from the parent's stations and UHD count through LocatorsCount.
        MySurveyAdminProject parent = getParentProject();
        if (parent != null)
        {
            Element originProject = doc.createElement("originProject");

            RvSiteStructure.LocatorsCount locs = new RvSiteStructure.LocatorsCount(parent.getStations(), parent.getCountUHD());
            
            RvXmlHelper.addElementToXML(doc, originProject, "id", parent.getProjectID());
            RvXmlHelper.addElementToXML(doc, originProject, "name", parent.getName());
            RvXmlHelper.addElementToXML(doc, originProject, "stations", Integer.toString(locs.scans()));
            RvXmlHelper.addElementToXML(doc, originProject, "panosUHD", Integer.toString(locs.uhds()));
            
            xmlAdmin.appendChild(originProject);
        }
        
        
        return xmlAdmin;
    }


    /**
     * With a parent, this takes the parent's real project without its ID or name, nests the path
     * under the parent, then copies the parent's data without overwriting the ID. For example,
     * parent at root/A and own ID B gives root/A/B. Without a parent, the real project is dropped
     * and the path goes back to root/ID.
     */
    public final void setParentProject(MySurveyAdminProject parentProject)
    {
        m_parentProject = parentProject;
        if (parentProject != null)
        {
            setRealProject(parentProject.getRealProject(), false, false);
            //name will stay the real project's as it is a sub project.
            //but the path is changed.
            setPath(parentProject.getPath().resolve(getProjectID(true)));
            //copy without overwriting some pieces of information
            //(such as projectID)
            parentProject.copyTo(this, false, false, false);
            
        } else {
            setRealProject(null, false);
            setPath(createAdminPath(this.getProjectID()));
            //we keep our current name.
        }
        // Always cleared through super, since the overriding setter throws.
        super.setParentProjectID("");
    }

    public MySurveyProject getRealProject() {
        return m_realProject;
    }

    public final void setRealProject(MySurveyProject realProject, boolean copyID)
    {
        setRealProject(realProject, copyID, true);
    }
    
    public final void setRealProject(MySurveyProject realProject, boolean copyID, boolean copyName) {
        
        m_realProject = realProject;

        if (realProject != null)
        {
            // The flags pass through to copyTo, so callers choose whether the real project's ID
            // and name replace this project's.
            realProject.copyTo(this, copyID, false, copyName);
        }
    }

    /**
     * The path is checked before the superclass sees it, then the admin project file fills in the
     * core data.
     */
    public MySurveyAdminProject(Path pathtoAdmin)
    {
        super(requireAdminPath(pathtoAdmin));

        DataHelper.loadAdminProjectFile(this); // core data written on the admin files
    }

    private static Path requireAdminPath(Path pathtoAdmin)
    {
        Path root = adminConfiguration().get_USER_DOCUMENTSPATH();

        // Path.startsWith compares whole name elements, so root/AdminX/P is rejected when the root
        // is root/Admin.
        if (!pathtoAdmin.startsWith(root)) {
            throw new IllegalArgumentException("");
        }

        return pathtoAdmin;
    }

    public MySurveyAdminProject(MySurveyAdminProject parentProject, String id)
    {
        // createAdminPath on an admin parent returns the parent's own path, so the folder is
        // parentPath/id, the same path setParentProject later sets.
        this(createAdminPath(parentProject).resolve(id));

        setMSL(true);
        setProjectID(id);
        setParentProject(parentProject);
    }

    public MySurveyAdminProject(MySurveyProject realOrParentProject)
    {
        this(createAdminPath(realOrParentProject));

        // The path is saved because setParentProject moves it; it is restored after linking either
        // way.
        Path path = getPath();

        if (realOrParentProject instanceof MySurveyAdminProject parentProject)  setParentProject(parentProject);
        else setRealProject(realOrParentProject, !hasID());

        setPath(path);
        
        // If there is still no ID, for example with a parent link, a new MY_SURVEY ID is
        // generated.
        if (!hasID()) setProjectID(createProjectID(IRvProject.ProjectType.MY_SURVEY));
    }

    @Override
    @NotNull
    public String getDataFolderName()
    {
        MySurveyProject project = getRealProject();
        if (project != null) return project.getDataFolderName();

        return "DATA";
    }


    private static Path createAdminPath(MySurveyProject realProject)
    {
        // Admin projects keep their own path; any other project maps to root/projectID.
        if (realProject instanceof MySurveyAdminProject) return realProject.getPath();

        String projectID = realProject.getProjectID(true);
        return createAdminPath(projectID);
    }

    /** The admin start's configuration, which holds the chosen save folder. */
    private static MySurveyAdminConfiguration adminConfiguration()
    {
        // When the current configuration isn't an admin one, each call builds a new default
        // MySurveyAdminConfiguration.
        return MySurveyConfiguration.getcurrent() instanceof MySurveyAdminConfiguration config ? config : new MySurveyAdminConfiguration();
    }

    private static Path createAdminPath(String projectID)
    {
        Path root = adminConfiguration().get_USER_DOCUMENTSPATH();

        // folder of the admin
        return root.resolve(projectID);
    }

    @Override
    public boolean isSubProject()
    {
        if (getParentProject() != null) return true;

        return false;
    }

    @Override
    public boolean isSecureWithCode()
    {
        // Without a real project, secure-with-code falls back to the superclass, while isCrypted
        // below returns false.
        if (m_realProject == null) return super.isSecureWithCode();

        return this.m_realProject.isSecureWithCode();
    }

    @Override
    public boolean isCrypted()
    {
        if (m_realProject == null) return false;

        return m_realProject.isCrypted();
    }

    @Override
    protected boolean doesHaveAccessConfig()
    {
        return false;
    }

    @Override
    public boolean isValidSiteStructurePath()
    {
        return m_realProject.isValidSiteStructurePath();
    }

    @Override
    public boolean isValidPath()
    {
        // Valid only when the real project is valid and this folder holds the admin project file.
        Path pathToSave =  getPath().resolve(Definitions.adminProjectFileName);
        if (getRealProject().isValidPath() && RvUtilFile.isExistingFile(pathToSave)) {
            return true;
        }
        return false;
    }

    @Override
    public File getSiteStructureFile(boolean bWorkspace)
    {
        return m_realProject.getSiteStructureFile(bWorkspace);
    }

    @Override
    public boolean saveLaunchFile()
    {
        // Admin projects need an explicit destination; use the Path overload, which writes MYP
        // format.
        throw new UnsupportedOperationException("admin projects only write to a destination path");
    }

    public boolean saveLaunchFile(@NotNull Path destPathFolder)
    {
        return super.saveLaunchFile(destPathFolder,MySurvey_ProjectLaunchFile.OutputFormat.MYP);
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals, which also requires super.equals to hold.
        return super.hashCode();
    }

    @Override
    public boolean equals(Object other)
    {
        // Equal only when both are admin projects, the superclass comparison holds, and both real
        // projects are null or equal.
        if (other instanceof MySurveyAdminProject)
        {
            if (m_realProject == null)
            {
                if (super.equals(other))
                {
                    if (((MySurveyAdminProject)other).m_realProject == null) return true;
                }
            }
            else
            {
                if (super.equals(other))
                {
                    if (m_realProject.equals(((MySurveyAdminProject)other).m_realProject)) return true;
                }
            }
        }

        return false;
    }

    public static MySurveyAdminProject from(MySurveyProject project)
    {
        // Returns an admin project as is; anything else is wrapped, which creates an admin path
        // for it.
        if (project instanceof MySurveyAdminProject) return (MySurveyAdminProject)project;

        return new MySurveyAdminProject(project);
    }

    /**
     * Held until findParent runs, so linking waits until all admin projects are in the map.
     */
    private String m_requestedParentId;

    public void setParentAdminProjectID(String id)
    {
        m_requestedParentId = id;
    }

    public void findParent(Map<String, MySurveyAdminProject> parents)
    {
        if (m_requestedParentId != null)
        {
            // An ID missing from the map gives null, which detaches this project and moves its
            // path back to root/ID.
            MySurveyAdminProject parent = parents.get(m_requestedParentId);
            setParentProject(parent);
        }
    }

    public Path getDefaultDestination()
    {
        return getDefaultDestination(null);
    }
    public Path getDefaultDestination(Path rootFolder)
    {
        if (rootFolder == null) {
            // Defaults to the grandparent folder of the real project's launch file, for example
            // .../Site/Launch/x.myp gives .../Site.
            rootFolder = getRealProject().getLaunchFile().toPath().getParent().getParent();
        }
        // endsWith compares whole trailing names, so /out becomes /out/MySurvey_Name, while
        // /out/MySurvey_Name stays as it is.
        if(!rootFolder.endsWith(getDefaultExportFolderName() )){
            return rootFolder.resolve(getDefaultExportFolderName());
        }
        return rootFolder;
    }

    public String getDefaultExportFolderName()
    {
        // For example, the name "A/B:C" gives "MySurvey_ABC".
        return "MySurvey_"+ this.getName().replaceAll("[\\\\/:*?\"<>|]","");  //remove the illegal characters of the Windows folder names.
    }

    public void setCopyOptions(ProjectCryptingWorkOrder.EncryptionLevel encryption, ProjectCryptingWorkOrder.SelectionSettings settings)
    {
        this.encryption = encryption;
        this.settings = settings;
    }

    public void setLicenceInfoFromTemplate(Component parent, LicenceRequest licRequest, MySurveyAdminConfiguration config)
    {
        LicenceRequest updatedRequest = null;
        // A null template leaves the request null, so setLicenceRequest clears it. Otherwise a new
        // request is built for this project, the secure string is derived from its date, origin
        // licence ID and project ID, and the request is saved in the project's admin folder.
        if (licRequest != null)
        {
            updatedRequest = new LicenceRequest(parent,config, MySurvey_versionInfo.getMySurveyVersion(), this);
            updatedRequest.copyRequestParameters(licRequest); // add the licence parameters from template LR, without erasing other info
            setSecureString(CryptHelper.createCryptokey(updatedRequest.getRequestDateStr(), updatedRequest.getOriginlicenceID(), updatedRequest.getProjectID()));

            File fbasePath = DataHelper.getAdminFolderForProject(parent, config, this);
            updatedRequest.saveLicenceRequestWithAutomatedName(fbasePath.toPath());
        }
        setLicenceRequest(updatedRequest);
    }

}
