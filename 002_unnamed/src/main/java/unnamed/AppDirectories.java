package unnamed;

import rv3D.NotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** directory and file path management
 */
public class AppDirectories extends AppPaths
{

    private static final String rootDirName;

    public static final String storeFileName;

    private static final String labelKey;

    @Deprecated
    private static String dataDirPath;

    private static String configDirPath;

    public static String getDataDirName()
    {
        return texts[15];
    }

    public static String getConfigDirName()
    {
        return texts[5];

    }

    @Deprecated
    public static String getDataDirPath()
    {
        return dataDirPath;
    }

    public static String getConfigDirPath()
    {
        return configDirPath;
    }

    public static NameFilter getSettings()
    {
        return ReportWriter.groupLabelM;
    }

    @NotNull
    private static AppDirectories instance;

    @NotNull
    public static AppDirectories getInstance()
    {
        return instance;
    }

    private ProfileStore config = null;

    private LicenseManager2 account;

    private List<Profile> tasks;

    protected AppDirectories()
    {
        instance = this;
        tasks = new ArrayList<Profile>();
    }

    public LicenseManager2 getAccount()
    {
        return account;
    }

    public String getUserName()
    {
        return this.getAccount()
            .getPlanName();
    }

    public void setAccount(LicenseManager2 account)
    {
        this.account = account;
    }

    public String getLabel()
    {
        return this.getDisplayName();
    }

    /**
     * Root application directory
     * 
     * @return path with trailing separator
     */
    public String getRootDirectory()
    {
        if(PlatformInfo.isBundled())
        {
            return new File(getInstallPath()).getParent() + File.separator + texts[21] + File.separator;
        }
        return getBasePath() + texts[16] + File.separator;
    }

    public Path getStorePath()
    {
        return this.getWorkDirectory().resolve(texts[7]);
    }

    public ProfileStore getConfig()
    {
        return this.config;
    }

    public void setConfig(ProfileStore config)
    {
        this.config = config;
    }

    public String describe(boolean showLicence)
    {
        ProjectInfo2 info = OpenProjects.getInstance()
            .getProjectInfo();
        String license = "";
        if(this.getAccount() != null && this.getAccount()
            .getPlan() != null)
        {
            if(showLicence)
            {
                final String type = this.getAccount()
                    .getPlan()
                    .getTypeName();
                license = texts[13] + type + texts[0];
            }
        }
        final String reportVersion = LocalizedMessage.format(ApplicationState.getInstance()
            .isEnabled() ? texts[11] : texts[22]);
        String instance = getInstanceName(info);
        String version = getVersion();

        String result = reportVersion + texts[14] + instance + texts[9] + version + license;
        if(showLicence && Feature2.SafeMode.isActive())
        {
            String safeMode = LocalizedMessage.format(texts[12]);
            result += texts[4] + safeMode + "";
        }
        return result;
    }

    /** The name of this instance of the program: the name of the project it runs, else its own. */
    public String getInstanceName(ProjectInfo2 info)
    {
        return info != null && info.getName() != null ? info.getName() : this.getDisplayName();
    }
    /** The key of the running configuration, set by the launcher. */
    public static String currentKey;
    private Class<?> launcherClass;
    private String projectPath;
    private String projectName;
    private String location;
    private String viewMode;

    public void setLauncherClass(Class<?> launcherClass)
    {
        this.launcherClass = launcherClass;
    }

    public Class<?> getLauncherClass()
    {
        return launcherClass;
    }

    /** The project folder given at launch; it fixes the location of the project. */
    public void setProjectPath(String projectPath)
    {
        this.projectPath = projectPath;
    }

    /** The project name given at launch; it fixes the name of the project. */
    public void setProjectName(String projectName)
    {
        this.projectName = projectName;
    }

    public boolean isNameFixed()
    {
        return projectName != null && !projectName.isEmpty();
    }

    public boolean isLocationFixed()
    {
        return projectPath != null && !projectPath.isEmpty();
    }

    /** The project folder given at launch, else the user's home folder; with a trailing separator. */
    @Override
    public String getBaseDir()
    {
        if(!isLocationFixed())
        {
            return super.getBaseDir();
        }
        return projectPath.endsWith(File.separator) ? projectPath : projectPath + File.separator;
    }

    /** The project name given at launch, or an empty one. */
    public String getFileName()
    {
        return projectName == null ? "" : projectName;
    }

    /** The name new projects get: the one given at launch, else the program's. */
    public String getDefaultProjectName()
    {
        return isNameFixed() ? projectName : this.getDisplayName();
    }

    public String getDefaultName()
    {
        return getDefaultProjectName();
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    /** Where new projects go: the location chosen last, else the base folder. */
    public String getDefaultLocation()
    {
        return location != null && !location.isEmpty() ? location : getBaseDir();
    }

    public Path getDefaultPath()
    {
        return Paths.get(getDefaultLocation());
    }

    /**
     * The folder of a project: {@code text} when given (absolute, or under the default location), else the
     * default location; {@code create}: the folder is made when missing.
     */
    public Path resolvePath(Project2 project, boolean create, String text)
    {
        Path p = text == null || text.trim().isEmpty() ? getDefaultPath() : Paths.get(text.trim());
        if(!p.isAbsolute())
        {
            p = getDefaultPath().resolve(p);
        }
        p = p.normalize();
        if(create)
        {
            p.toFile().mkdirs();
        }
        return p;
    }

    /** The user's working folder of the project (see RvConfiguration#get_COMPUTED_USER_PATH). */
    public Path installPathFor(Project2 project, boolean strict)
    {
        return util.config.RvConfiguration.getcurrent().get_COMPUTED_USER_PATH(project, strict);
    }

    /** Whether the project has been saved: its folder exists. */
    public boolean isExistingProject(Project2 project)
    {
        return project != null && project.getPath() != null && project.getPath().toFile().isDirectory();
    }

    /** When the project was last changed: the date of its folder, else now. */
    public Date getDate(Project2 project)
    {
        File dir = project == null || project.getPath() == null ? null : project.getPath().toFile();
        return dir != null && dir.exists() ? new Date(dir.lastModified()) : new Date();
    }

    /** The folder of the annotation icons of a project (see RvConfiguration#get_ANNOTATIONFOLDER_PATH). */
    public Path getOverlayDirectory(ProjectInfo2 info)
    {
        return util.config.RvConfiguration.getcurrent().get_ANNOTATIONFOLDER_PATH(info);
    }

    /** The folder of a project. */
    public Path getDirectory(ProjectInfo2 info)
    {
        return info == null ? null : info.getPath();
    }

    /** Makes the user's data folder; false when it cannot be made. */
    public boolean prepare()
    {
        File dir = this.getDataDirectory().toFile();
        return dir.isDirectory() || dir.mkdirs();
    }

    /** The folder of the log records, with a trailing separator. */
    public String getRecordDirectory()
    {
        return this.getDataDirectory().toString() + File.separator;
    }

    public String getViewMode()
    {
        return viewMode;
    }

    public void setViewMode(String viewMode)
    {
        this.viewMode = viewMode;
    }

    public String getName()
    {
        return this.getDisplayName();
    }

    public String getVersionLabel()
    {
        return this.getVersion();
    }

    public LicenseManager2 getLicense()
    {
        return this.getAccount();
    }

    public boolean isDebug()
    {
        return Log.logger.isDebugEnabled();
    }

    /** The path made absolute and without redundant parts; empty for none. */
    public static String normalize(String path)
    {
        return path == null || path.trim().isEmpty() ? "" : Paths.get(path.trim()).toAbsolutePath().normalize().toString();
    }

    /** Sets the language of the program's texts, such as "fr" or "en-GB". */
    public static void setLanguage(String language)
    {
        Locale.setDefault(Locale.forLanguageTag(language));
    }

    /** Sets the language of the program's texts and keeps it in the user's preferences for the next start. */
    public static void saveLocale(String language)
    {
        setLanguage(language);
        java.util.prefs.Preferences.userNodeForPackage(AppDirectories.class).put(Locale.class.getName(), language);
    }

    /** Writes the kept preferences out now. */
    public void flush()
    {
        try
        {
            java.util.prefs.Preferences.userNodeForPackage(AppDirectories.class).flush();
        }
        catch(java.util.prefs.BackingStoreException e)
        {
            Log.Logger2.debug(Log.stackTrace(e));
        }
    }
    private static final String[] texts;

    /**
     * Checks whether the output of the configured commands contains the specified text.
     * 
     * @param text Text to search for
     * 
     * @return True if a matching output line was found
     */
    public static boolean isInCommandOutput(String text)
    {
        if(PlatformInfo.isSupported())
        {
            return searchCommandOutput(text);
        }
        else
        {
            return fallbackSearch(text);
        }
    }

    private static boolean searchCommandOutput(String text)
    {
        boolean found = false;
        try
        {
            String[] command = new String[]{texts[2], texts[6]};
            for(String s : command)
            {
                Process p = Runtime.getRuntime()
                    .exec(texts[17] + s + "");
                BufferedReader rdr = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String line = "";
                while((line = rdr.readLine()) != null)
                {
                    line = line.trim();
                    if(!line.equals(""))
                    { // Avoid blank lines
                        int i = line.indexOf(texts[20]);
                        if(i > -1)
                        {
                            String s2 = line.substring(i);
                            if(s2.startsWith(text))
                            {
                                return true;
                            }
                        }
                        else if(line.contains(text))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.Logger2.debug(Log.stackTrace(e));
            found = false;
        }
        return found;
    }

    private static boolean fallbackSearch(String text)
    {
        return false;
    }

    public boolean isInstalled()
    {
        File dir = this.getProgramDirectory()
            .resolve(RuleSetManager.RULES_FILE)
            .toFile();
        return RuleSetManager.getInstance()
            .load(dir);
    }

    public void reloadTasks()
    {
        this.checkTaskFile();
        tasks.clear();
        tasks.add(new ProfilePlaceholder());
        tasks.add(new ProfileSaveEntry());

        List<Profile> loaded = Profile.loadAll(this.getTaskPath());
        if(CollectionUtil.isEmpty(loaded))
        {
            Log.error(texts[3]);
        }
        tasks.addAll(loaded);
    }

    public Path getTaskPath()
    {
        return this.getWorkDirectory()
            .resolve(texts[1]);
    }

    public boolean checkTaskFile()
    {
        Path dir = this.getProgramDirectory();

        final Path target = dir.resolve(storeFileName);
        final boolean copied = FileUtil.copy(target, this.getTaskPath());
        if(!copied)
        {
            Log.info(texts[10]);
        }
        return copied;
    }

    /** Whether the licence dialog opens at start when no licence is found (the PROMPT_FORLICENCE setting of the configuration). */
    public boolean isPendingCheck()
    {
        return util.config.RvConfiguration.getcurrent().get_PROMPT_FORLICENCE();
    }

    /** The folder of the users' project files (the OS_USER_APPLICATION_DATAPATH of the configuration). */
    public Path getWorkspaceRoot()
    {
        return config().get_OS_USER_APPLICATION_DATAPATH();
    }

    /** The name of the user on this computer (the HOSTUSER_NAME of the configuration). */
    public String getWorkspaceName()
    {
        return config().get_HOSTUSER_NAME();
    }

    /** Whether to ask before using a folder that already holds files (the WARN_USERFOLDER_EXIST setting of the configuration). */
    public boolean isNonEmptyWarningEnabled()
    {
        return config().get_WARN_USERFOLDER_EXIST();
    }

    /** The name of the computer, sent with a licence activation request. */
    public String getHostId()
    {
        return PlatformInfo.getHostName();
    }

    public List<Profile> getTasks()
    {
        return tasks;
    }

    @Override
    public boolean shutdown()
    {
        if(!CollectionUtil.isEmpty(tasks))
        {
            final Profile entry0 = tasks.get(0);
            if(entry0 instanceof ProfilePlaceholder)
            {
                ((ProfilePlaceholder)entry0).dispose();
            }
        }
        return super.shutdown();
    }

    static
    {
        // decodes the string table, stored in two packed parts
        String[] table = new String[23];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0002';
        int position = -1;
        int key = 56;
        boolean secondPart = false;
        while(true)
        {
            position++;
            char[] chars = packed.substring(position, position + chunkLength)
                .toCharArray();
            for(int i = 0; i < chars.length; i++)
            {
                int mask;
                switch(i % 7)
                {
                    case 0:
                        mask = 90;
                        break;
                    case 1:
                        mask = 2;
                        break;
                    case 2:
                        mask = 118;
                        break;
                    case 3:
                        mask = 21;
                        break;
                    case 4:
                        mask = 81;
                        break;
                    case 5:
                        mask = 45;
                        break;
                    default:
                        mask = 1;
                        break;
                }
                chars[i] = (char)(chars[i] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            position += chunkLength;
            if(position < packedLength)
            {
                chunkLength = packed.charAt(position);
                continue;
            }
            if(secondPart)
            {
                break;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\b';
            position = -1;
            key = 52;
            secondPart = true;
        }
        texts = table;
        labelKey = texts[18];
        storeFileName = texts[19];
        rootDirName = texts[8];
        instance = new AppDirectories();
        dataDirPath = getDataDirName() + ReportWriter.groupLabelL;
        configDirPath = getConfigDirName() + ReportWriter.groupLabelL;
    }

    /** The settings of the catalog window (Settings holds them for the whole program). */
    public static Settings loadSettings() {
        return new Settings();
    }

    /** The folder the shared sources are loaded from (see RvConfiguration#get_SHAREFOLDERLOAD_PATH). */
    public Path getCachePath() {
        return util.config.RvConfiguration.getcurrent().get_SHAREFOLDERLOAD_PATH();
    }

    /** The user name that filters the sources by owner (see RvConfiguration#get_USER_NAME). */
    public String getFilterPattern() {
        return util.config.RvConfiguration.getcurrent().get_USER_NAME();
    }

    /* The folder and sharing settings below are kept by the 001 configuration (RvConfiguration). */
    private static util.config.RvConfiguration config() {
        return util.config.RvConfiguration.getcurrent();
    }

    /** The installation folder (APPLICATION_PATH). */
    public String getBaseFolder() {
        return config().get_APPLICATION_PATH();
    }

    /** The user's working folder of the project (COMPUTED_USER_PATH). */
    public Path describeStorage(ProjectInfo2 info, boolean strict) {
        return config().get_COMPUTED_USER_PATH(info, strict);
    }

    /** The documents folder of the project (USER_DOCUMENTSPATH). */
    public String getPrimaryPath(ProjectInfo2 info) {
        return config().get_USER_DOCUMENTSPATH(info);
    }

    public void setPrimaryPath(String path) {
        config().set_USER_DOCUMENTSPATH_AS_STRING(path);
    }

    /** Whether linked documents are copied into the documents folder (CopylinksIntoDOCUMENTSPATH). */
    public boolean isCustomPath() {
        return config().get_CopylinksIntoDOCUMENTSPATH();
    }

    public void setCustomPath(String flag) {
        config().set_CopylinksIntoDOCUMENTSPATH(flag);
    }

    /** The export folder of the project (EXPORTFOLDER_PATH). */
    public Path getSecondaryPath(ProjectInfo2 info) {
        return config().get_EXPORTFOLDER_PATH(info);
    }

    public boolean isSecondaryPathLocked() {
        return config().get_EXPORTFOLDER_PATH_isReadOnly();
    }

    public void setSecondaryPath(String path) {
        config().set_EXPORTFOLDER_PATH(path);
    }

    /** The folder shares are written to (SHAREFOLDER_PATH). */
    public Path getSharingPath() {
        return config().get_SHAREFOLDER_PATH();
    }

    public boolean isSharingPathLocked() {
        return config().get_SHAREFOLDER_PATH_isReadOnly();
    }

    public void setSharingPath(String path) {
        config().set_SHAREFOLDER_PATH(path);
    }

    /** Whether linked documents are copied into the share folder (CopylinksIntoSHAREFOLDER). */
    public boolean isSyncEnabled() {
        return config().get_CopylinksIntoSHAREFOLDER();
    }

    public void setAutoUpdateFlag(String flag) {
        config().set_CopylinksIntoSHAREFOLDER(flag);
    }

    /** The name shares are made under (SHAREASUSER). */
    public String getSyncFolder() {
        return config().get_SHAREASUSER();
    }

    public boolean isSyncFolderLocked() {
        return config().get_SHAREASUSER_isReadOnly();
    }

    public void setSyncFolder(String name) {
        config().set_SHAREASUSER(name);
    }

    /** The folder shares are loaded from (SHAREFOLDERLOAD_PATH). */
    public Path getBindingsPath() {
        return config().get_SHAREFOLDERLOAD_PATH();
    }

    public boolean isBindingsPathLocked() {
        return config().get_SHAREFOLDERLOAD_PATH_isReadOnly();
    }

    public void setBindingsPath(String path) {
        config().set_SHAREFOLDERLOAD_PATH(path);
    }

    /** Whether the view follows the selection (auto focus). */
    public boolean isAutoUpdate() {
        return config().isAutoFocus();
    }

    public void setAutoUpdate(boolean on) {
        config().setAutoFocus(on);
    }

    /** Stores the look and feel to use (LOOKANDFEELNAME). */
    public void getTheme(String lookAndFeel) {
        config().set_LOOKANDFEELNAME(lookAndFeel);
    }

    /** Writes the user's settings of the project. */
    public void applySettings(ProjectInfo2 info) {
        config().writeProjectUserConfig(info);
    }

    /** The user's language (USERLANGUAGE). */
    public static String getPreferredPath() {
        return util.config.RvConfiguration.get_USERLANGUAGE();
    }

    public static void relocate(String language) {
        util.config.RvConfiguration.set_USERLANGUAGE(language);
    }

    /** Stores the size of the toolbar icons in the configuration (USERICONSIZE). */
    public static void applyFlags(int iconSize) {
        util.config.RvConfiguration.set_USERICONSIZE(iconSize);
    }

    /** Writes the user configuration to the stream, which stays open (see RvConfiguration#writeUserConfig). */
    public boolean writeConfiguration(java.io.DataOutputStream stream) {
        return config().writeUserConfig(stream);
    }

    /** Reads the user configuration from the stream; the path names the source in error messages. */
    public void load(java.io.InputStream stream, String path) throws java.io.IOException {
        config().loadAppdataConfig(stream, path);
    }

    /** The name of this computer, written into the access records (see RvConfiguration#get_HOSTCOMPUTER_NAME). */
    public String getType() {
        return config().get_HOSTCOMPUTER_NAME();
    }
}
