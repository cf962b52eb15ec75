/*
 * Holds application-wide settings on top of RvConfiguration and exposes the most recently
 * constructed instance through getcurrent. It keeps the license manager, the current user and the
 * list of input control profiles. It builds the window title, and on Windows it detects a running
 * instance by matching window titles in tasklist output. loadBindingFiles must run before
 * writeUserConfig can save the current input profile, because that method only writes the profile
 * at index 0 when it is a CurrentInputProfile, and loadBindingFiles places one there.
 */
package system;

import app.appstate.RvAppState;
import app.project.RvProjectManager;

import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import license.LicenseManager;

import preferences.controller.CurrentInputProfile;
import preferences.controller.InputControlProfile;
import preferences.controller.MySurveyControlProfile;

import rv3D.NotNull;

import util.RvDebug;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.parsing.RvRuleManager;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.Feature;

public class MySurveyConfiguration extends RvConfiguration
{

    public static final String BINDINGS_FOLDER_NAME = "bindings";

    /**
     * Set when the class loads, and replaced by every later construction of this class or a
     * subclass, because the constructor assigns itself here.
     */
    private static @NotNull MySurveyConfiguration s_currentConfiguration = new MySurveyConfiguration();

    private static final String s_mySurveyLaunchPrefix = "MySurvey";
    private static final String s_mySurveySiteLaunchPrefix = "MySurveySite";


    public static @NotNull MySurveyConfiguration getcurrent()
    {
        return s_currentConfiguration;
    }

    /**
     * Registers the new instance as current before the profile list exists, so code reading
     * getcurrent() during super() sees the previous instance.
     */
    protected MySurveyConfiguration()
    {
        super();
        s_currentConfiguration = this;
        m_controlProfiles = new ArrayList<InputControlProfile>();
    }

    public static String getMySurveyLaunchPrefix()
    {
        return s_mySurveyLaunchPrefix;
    }

    public static String getMySurveySiteLaunchPrefix()
    {
        return s_mySurveySiteLaunchPrefix;
    }

    @Deprecated
    private static String s_mySurveyLaunchFileNameXML = getMySurveyLaunchPrefix() + RvUtilFormat.EXT_XML;

    private static String s_mySurveySiteLaunchFileNameXML = getMySurveySiteLaunchPrefix() + RvUtilFormat.EXT_XML;

    @Deprecated
    public static String getMySurveyLaunchFileNameXML()
    {
        return s_mySurveyLaunchFileNameXML;
    }

    public static String getMySurveySiteLaunchFileNameXML()
    {
        return s_mySurveySiteLaunchFileNameXML;
    }

    public static IRvFileExt.RvFileExt getMySurveyLaunchFileExt()
    {
        return RvUtilFormat.EXT_MYP;
    }

    private MySurveyUser mySurveyUser = null;

    private LicenseManager licenseManager;

    /**
     * Built-in profiles come first, then profiles found on disk. writeUserConfig relies on index 0
     * being the CurrentInputProfile.
     */
    private List<InputControlProfile> m_controlProfiles;

    public LicenseManager getLicenseManager()
    {
        return licenseManager;
    }

    /**
     * Requires setLicenseManager to have been called; until then getLicenseManager returns null.
     */
    public String getLicenseManagerName()
    {
        return getLicenseManager().getLicenseVersionName();
    }

    public void setLicenseManager(LicenseManager manager)
    {
        licenseManager = manager;
    }

    public String getLicensePrefix()
    {
        return get_HOSTCOMPUTER_NAME();
    }

    /**
     * In development the Licenses folder sits next to the application folder, for example
     * /opt/app/bin gives /opt/app/Licenses/. Otherwise the data-path string is concatenated
     * directly, so it must already end with a separator. Both results end with a separator.
     */
    public String getOldLicensePath()
    {
        if (RvDebug.isDevelopmentEnvironment())
        {
            File f = new File(get_APPLICATION_PATH());
            String parentFolder = f.getParent();
            String licFolder = parentFolder + File.separator + "Licenses" + File.separator;
            return licFolder;
        }
        return get_APPLICATION_DATAPATH_STRING() + "Licenses" + File.separator;
    }

    public Path get_LICENSE_PATH()
    {
        return get_OS_USER_APPLICATION_DATAPATH().resolve("License");
    }

    public MySurveyUser getUser()
    {
        return mySurveyUser;
    }

    public void setUser(MySurveyUser mySurveyUser)
    {
        this.mySurveyUser = mySurveyUser;
    }

    /**
     * Result is name + "  .  " + normalized project name + "  .  " + user name, plus the optional
     * suffixes. onWindows looks for the same "  ." separator in window titles.
     */
    public String get_ApplicationTitle(boolean includeLicenceInfo)
    {
        IRvProject mainproject = RvProjectManager.getCurrent().getMainProject();
        String lic = "";
        // The licence suffix needs a manager, a non-null version and includeLicenceInfo all at
        // once; otherwise lic stays empty.
        if (getLicenseManager() != null && getLicenseManager().getLicenseVersion() != null)
        {

            if (includeLicenceInfo)
            {
                lic = " ( Licence " + getLicenseManager().getLicenseVersion().gettranslatedName() + " )";
            }
        }
        String sName = RvTranslation.getString(RvAppState.getCurrent().getEditorMode() ? "MySurvey_Application.ttc.nameGenerator" : "MySurvey_Application.ttc.name");
        String applicationTitle = sName + "  .  " + get_Normalized_PROJECT_NAME(mainproject) + "  .  " + get_USER_NAME() + lic;
        // The safe-mode suffix depends only on the flag and the feature, so it can appear even
        // when no licence is known.
        if (includeLicenceInfo && Feature.SafeMode.isAvailable())
        {
            applicationTitle += " (" + RvTranslation.getString("RvFunctionManager.ttc.safeMode") + ")";
        }
        return applicationTitle;
    }

    /**
     * Non-Windows systems always report false, because onLinux returns false unconditionally.
     */
    public static boolean isApplicationRunning(String appName)
    {
        if (RvUtil.OperatingSystem.isWindows())
        {
            return onWindows(appName);
        }
        else
        {
            return onLinux(appName);
        }

    }

    /**
     * Queries tasklist once per image name and stops at the first matching line. Any exception is
     * logged at debug level and yields false.
     */
    private static boolean onWindows(String appName)
    {
        BufferedReader input = null;

        try
        {
            String[] processNames = new String[] {"javaw.exe", "MySurvey.exe"};

            for (String name : processNames)
            {
                // /V adds the window-title column, /NH drops the header row and /FI limits the
                // rows to one image name.
                Process p = Runtime.getRuntime().exec("tasklist.exe /V /NH /FI \"IMAGENAME eq " + name + "\"");
                input = new BufferedReader(new InputStreamReader(p.getInputStream()));

                String line = "";
                while ((line = input.readLine()) != null)
                {
                    line = line.trim();
                    if (!line.equals(""))
                    {
                        // When a line holds a title such as "MySurvey  .  proj  .  user", only the
                        // text from there on is compared as a prefix of appName. Other lines match
                        // if appName occurs anywhere in them.
                        int idx = line.indexOf("MySurvey" + "  .");
                        if (idx > -1)
                        {
                            String substring = line.substring(idx);
                            if (substring.startsWith(appName))
                            {
                                return true;
                            }
                        }
                        else
                        {
                            if (line.contains(appName))
                            {
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        }
        catch (Exception e)
        {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        return false;
    }

    private static boolean onLinux(String appName)
    {
        return false;
    }

    public boolean readCustomRules()
    {
        RvRuleManager man = RvRuleManager.getCurrent();
        File fileSource = get_APPLICATION_DATAPATH().resolve(RvRuleManager.SOURCE_FILE_CUSTOM_RULES).toFile();
        // Returns whatever the rule manager reports for the custom rules file under the
        // application data path.
        return man.readCustomRules(fileSource);
    }

    public void loadBindingFiles()
    {
        // Copy the bindings shipped with the application into the user appdata folder
        copyBindingFilesFromExeFolder();

        // Clearing first keeps repeated calls from stacking duplicate profiles.
        m_controlProfiles.clear();

        // Added before the scanned profiles so it stays at index 0 for writeUserConfig.
        m_controlProfiles.add(new CurrentInputProfile());
        m_controlProfiles.add(new MySurveyControlProfile());

        // Runs even when the copy failed, so profiles already present in the user folder are still
        // loaded.
        List<InputControlProfile> profiles = InputControlProfile.searchBindingProfiles(getUserBindingFolderPath());

        if (RvUtil.isNullOrEmpty(profiles))
        {
            Rvlog.logf("No binding profiles found into MySurvey appdata folder");
        }
        else
        {
            m_controlProfiles.addAll(profiles);
        }
    }

    public Path getUserBindingFolderPath()
    {
        return get_OS_USER_APPLICATION_DATAPATH().resolve(BINDINGS_FOLDER_NAME);
    }

    /**
     * Copies the bindings folder from the application data path into the user data path. It logs
     * and returns false on failure; loadBindingFiles ignores this result.
     */
    public boolean copyBindingFilesFromExeFolder()
    {
        if (!RvUtilFile.copyFolder(get_APPLICATION_DATAPATH().resolve(BINDINGS_FOLDER_NAME), getUserBindingFolderPath()))
        {
            Rvlog.errorf("Problem when we try creating bindings folder into MySurvey appdata folder!");
            return false;
        }
        return true;
    }

    public List<InputControlProfile> getControlProfiles()
    {
        // Returns the internal list itself, so changes made by callers alter the stored profiles.
        return m_controlProfiles;
    }

    @Override
    public boolean writeUserConfig()
    {
        // Writes nothing extra when the list is empty or index 0 holds another profile type;
        // super.writeUserConfig still runs in every case.
        if (!RvUtil.isNullOrEmpty(m_controlProfiles))
        {
            InputControlProfile profile = m_controlProfiles.get(0);
            if (profile instanceof CurrentInputProfile)
            {
                CurrentInputProfile currentProfile = (CurrentInputProfile) profile;
                currentProfile.writeFile();
            }
        }
        return super.writeUserConfig();
    }
}
