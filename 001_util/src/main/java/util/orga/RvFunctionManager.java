/*
 * Holds, in static state, which program features the current licence allows and a set of
 * launch-mode flags, plus a small key/value store for each instance. set_versiontype disallows
 * every Feature, grants a few base ones, then calls one includeFeatures_ method for the licence
 * tier. The tiers build on each other: each calls a lower tier first and then grants or revokes
 * more, so for any feature both touch, the later call wins. updateFeaturesFromLaunchFileMode can
 * only withdraw what the licence granted, so it has to run after set_versiontype.
 */
package util.orga;

import java.util.HashSet;
import java.util.Set;

import util.logging.Rvlog;

public class RvFunctionManager {


    /**
     * True for every tier except DISCOVERPLUS: set_versiontype sets it back to true on each call,
     * and only the DISCOVERPLUS branch turns it off.
     */
    private static boolean s_bHideDisabledFeatures = true;


    public static boolean isHideDisabledFeatures() {
        return s_bHideDisabledFeatures;
    }




    /**
     * Empty until set_LicencedDomainName is called; the setter stores whatever it gets, null
     * included, without checking.
     */
    private static String m_LicencedDomainName = "";
    public static String get_LicencedDomainName() {
        return m_LicencedDomainName;
    }
    public static void set_LicencedDomainName(String sName) {
        m_LicencedDomainName=sName;
    }





    /**
     * UNDEFINED until set_versiontype runs. The field is package-visible, but set_versiontype is
     * the public way to change it and it also rebuilds the feature grants.
     */
    static LicenceVersion m_LicencedVersion = LicenceVersion.UNDEFINED;
    public static LicenceVersion get_LicencedVersion() {
        return m_LicencedVersion;
    }

    /**
     * Read by updateFeaturesFromLaunchFileMode to keep or withdraw Feature.DebugMode.
     */
    private static boolean s_debugConfig = false;

    public static boolean isDebugConfig() {
        return s_debugConfig;
    }
    public static void setDebugConfig(boolean debugMode) {
        s_debugConfig=debugMode;
    }

    /**
     * Calls resetAvailability on every Feature; the licence version and the mode flags stay as
     * they are.
     */
    public static void recheck_features() {

        for (Feature feature:Feature.values())
        {
            feature.resetAvailability();
        }
    }

    /**
     * The planning, three My4D, DAC and tag flags only act on features when
     * updateFeaturesFromLaunchFileMode maps each onto its feature. Changing one later has no
     * effect on the grants until that method runs again.
     */
    private static boolean s_planningMode = false;
    public static boolean isSetPlanningMode() {
        return s_planningMode;
    }
    public static void setPlanningMode(boolean val) {
        s_planningMode=val;
    }

    private static boolean s_my4DExtended = false;
    public static boolean isSetMy4DExtended() {
        return s_my4DExtended;
    }
    public static void setMy4DExtendedMode(boolean val) {
    	s_my4DExtended = val;
    }

    private static boolean s_my4DSimple = false;
    public static boolean isSetMy4DSimple() {
        return s_my4DSimple;
    }
    public static void setMy4DSimpleMode(boolean val) {
        s_my4DSimple = val;
    }

    private static boolean s_my4DStatic = false;
    public static boolean isSetMy4DStatic() {
        return s_my4DStatic;
    }
    public static void setMy4DStaticMode(boolean val) {
        s_my4DStatic = val;
    }

    /**
     * Governs Feature.PLATINE_DETECTION in updateFeaturesFromLaunchFileMode; it has no getter.
     */
    private static boolean s_DACMode = false;
    public static void setDACMode(boolean val) {
    	s_DACMode = val;
    }

    private static boolean s_DeviationMode = false;
    public static void setDeviationMode(boolean val) {
        s_DeviationMode = val;
    }

    /**
     * Governs Feature.RFTAG in updateFeaturesFromLaunchFileMode.
     */
    private static boolean s_TagMode = false;
    public static void setTagMode(boolean val) {
    	s_TagMode = val;
    }




    /**
     * Rebuilds every grant from scratch for v, so a second call drops the earlier tier's grants
     * and any launch-file withdrawals. Example: for EXPERT it disallows all features and keeps
     * Viewport, the survey-file browser and the licence agreement. EXPERT then runs STANDARD,
     * which runs DISCOVERPLUS, and each adds its features on top. UNDEFINED and any version
     * without a case reach default and keep just those three.
     */
    public static void set_versiontype(LicenceVersion v) {

        // Reset on every call so that an earlier DISCOVERPLUS choice does not carry over.
        s_bHideDisabledFeatures=true;
        m_LicencedVersion=v;

        // remember the POC state before all features are reset below
        s_pocModeStateFromProgramArguments = Feature.POCFeatures.isAvailable();


        // Disallows everything first, so a grant from the previous tier cannot survive a switch to
        // a smaller tier.
        for (Feature feature:Feature.values())
        {
            feature.setAllowed(false);
        }

        // Base grants that every tier starts with; SWITCH later revokes the survey-file browser
        // and the licence agreement.
        Feature.Viewport.setAllowed(true);
        Feature.BrowseFor_MySurveyXMLFile.setAllowed(true);

        Feature.LICENCE_AGREEMENT.setAllowed(true);


        // If v is null, it has already been stored and every feature disallowed by the time this
        // switch throws NullPointerException.
        switch (m_LicencedVersion)
        {
            case EVAL:
                includeFeatures_EVAL();
                break;
            case DISCOVERPLUS:
                includeFeatures_DISCOVERPPLUS();
                // Only this tier shows disabled features instead of hiding them.
                s_bHideDisabledFeatures=false;

                break;
            case STANDARD:          includeFeatures_STANDARD();        break;
            case EXPERT:            includeFeatures_EXPERT();          break;
            case MANAGER:           includeFeatures_MANAGER();         break;
            case EDFSTANDARD:       includeFeatures_EDFSTANDARD();     break;
            case EDFAVANCEE:        includeFeatures_EDFAVANCEE();      break;
            case SWITCH:            includeFeatures_SWITCH();          break;
            case DAC:               includeFeatures_DAC();             break;
            case DACVIEWER:         includeFeatures_DACVIEWER();             break;
            case DISTRIB:           includeFeatures_DISTRIB();         break;
            case ADMIN:             includeFeatures_ADMIN();           break;
            default:
                break;
        }
    }

    /**
     * Lowest granting tier. It is the base of STANDARD and, through STANDARD, of every tier above,
     * and it only grants, never revokes.
     */
    private static void includeFeatures_DISCOVERPPLUS() {
    	Feature.BrowseFor_MySurveyXMLFile.setAllowed(true);

        Feature.ObjectCreation.setAllowed(true);
        Feature.GroupOrganization.setAllowed(true);
        Feature.ReadFromDatabase.setAllowed(true);
        Feature.EPCMode.setAllowed(true);
        Feature.VolumeObjectCreation.setAllowed(true);

        Feature.AnnotationLibrary.setAllowed(true);
        Feature.TOUCH_SCREEN.setAllowed(true);
        Feature.PROP_MAN.setAllowed(true);

        Feature.UHDMode.setAllowed(true);
        Feature.ImportAutoload.setAllowed(true);
        Feature.ReadUserFrontend.setAllowed(true);

        Feature.DEMOL_VIEW.setAllowed(true);
        Feature.attribute_rules_assemblies.setAllowed(true);
    }

    /**
     * Grants the DISCOVERPLUS set, which includes UHD mode, autoload import and the touch screen.
     */
    private static void includeFeatures_TOUCH() {
        includeFeatures_DISCOVERPPLUS();
        Feature.UHDMode.setAllowed(true);
        Feature.ImportAutoload.setAllowed(true);
        Feature.TOUCH_SCREEN.setAllowed(true);
    }

    /**
     * Builds on DISCOVERPLUS. It turns Sharing2All and Subscribe2All off explicitly, so a tier
     * that wants them must grant them after calling this, as EXPERT does.
     */
    private static void includeFeatures_STANDARD() {

        includeFeatures_DISCOVERPPLUS();

        Feature.ProtectedProjectReading.setAllowed(true);
        Feature.SaveInDatabase.setAllowed(true);

        Feature.view3D.setAllowed(true);

        Feature.POINT_CLOUD.setAllowed(true);

        Feature.Export.setAllowed(true);
        Feature.Import.setAllowed(true);

        Feature.Sharing.setAllowed(true);
        Feature.Sharing2All.setAllowed(false);
        Feature.Subscription.setAllowed(true);
        Feature.Subscribe2All.setAllowed(false);

        Feature.VolumeObjectCreation.setAllowed(true);

        Feature.AnnotationLibrary.setAllowed(true);
        Feature.SitemapEditing.setAllowed(true);
        Feature.VIDEORECORDING.setAllowed(true);

        Feature.ExportFormat_CSV.setAllowed(true);

        Feature.ENHANCED_SCREENSHOT.setAllowed(true);

    }

    /**
     * STANDARD plus the expert tools. MANAGER, EDFAVANCEE, DAC, ADMIN, EVAL and DACVIEWER each
     * call it first and then adjust.
     */
    private static void includeFeatures_EXPERT()
    {
        includeFeatures_STANDARD();

        Feature.Model3DLibrary.setAllowed(true);
        Feature.AllowModuleIntegration.setAllowed(true);

        Feature.ImportPanoramicImages.setAllowed(true);
        Feature.ImportPointList.setAllowed(true);

        Feature.ImportBoxList.setAllowed(true);

        // Reverses the off setting that STANDARD just applied.
        Feature.Sharing2All.setAllowed(true);
        Feature.Subscribe2All.setAllowed(true);


        Feature.OCL.setAllowed(true);
        Feature.OCR.setAllowed(true);
        Feature.COLLISION.setAllowed(true);
        Feature.Piping.setAllowed(true);

        Feature.AutoDetection.setAllowed(true);
        Feature.ObjectConstruction.setAllowed(true);

        Feature.CloudSegmentation.setAllowed(true);

        Feature.MY4D_EXTENDED.setAllowed(true);

        Feature.PLANNING.setAllowed(true);
        Feature.ALL_FORMATS_IO.setAllowed(true);

        // Follows the POC state that set_versiontype captured before its reset, so POCFeatures
        // stays off if it was not available then.
        Feature.POCFeatures.setAllowed(s_pocModeStateFromProgramArguments);
    }


    /**
     * EXPERT plus demolition editing and the two MSCREATOR features.
     */
    private static void includeFeatures_MANAGER()
    {
        includeFeatures_EXPERT();
        Feature.DEMOL_EDIT.setAllowed(true);

        Feature.MSCREATOR.setAllowed(true);

        Feature.MSCREATOR_SCAN.setAllowed(true);

    }

    /**
     * STANDARD with part of it taken back. view3D and SitemapEditing are granted by STANDARD and
     * revoked here; the other revoked features stay off, as set_versiontype left them. Base of
     * SWITCH.
     */
    private static void includeFeatures_EDFSTANDARD()
    {
        includeFeatures_STANDARD();

        Feature.Model3DLibrary.setAllowed(false);

        Feature.view3D.setAllowed(false);

        Feature.ObjectConstruction.setAllowed(false);

        Feature.CloudSegmentation.setAllowed(false);

        Feature.SitemapEditing.setAllowed(false);

        Feature.DEMOL_EDIT.setAllowed(false);



        Feature.AllowModuleIntegration.setAllowed(false);


        Feature.EXPORT_EDF_DIPDE.setAllowed(true);

    }

    /**
     * EXPERT plus RFTAG and demolition editing, with IMPORT_DATAL set off.
     */
    private static void includeFeatures_EDFAVANCEE()
    {
        includeFeatures_EXPERT();

        Feature.DEMOL_EDIT.setAllowed(true);

        Feature.VIDEORECORDING.setAllowed(true);

        Feature.RFTAG.setAllowed(true);

        Feature.IMPORT_DATAL.setAllowed(false);

        Feature.EXPORT_EDF_DIPDE.setAllowed(true);
    }

    /**
     * Starts from EDFSTANDARD and gives back view3D. It then revokes point clouds, autoload import
     * and two base grants from set_versiontype, so a SWITCH licence has neither the licence
     * agreement nor the survey-file browser.
     */
    private static void includeFeatures_SWITCH()
    {
        includeFeatures_EDFSTANDARD();

        Feature.SafeMode.setAllowed(false);

        Feature.view3D.setAllowed(true);

        Feature.POINT_CLOUD.setAllowed(false);

        Feature.LICENCE_AGREEMENT.setAllowed(false);

        Feature.ImportAutoload.setAllowed(false);

        Feature.BrowseFor_MySurveyXMLFile.setAllowed(false);
    }

    /**
     * Union of MANAGER, EDFAVANCEE, ADMIN and DAC. Each of these re-runs EXPERT, which re-grants
     * Sharing2All and Subscribe2All after STANDARD turns them off and sets POCFeatures to the same
     * captured value, so no earlier grant is lost. The last four lines run after all tiers and
     * override them; IMPORT_DATAL, for example, ends off.
     */
    private static void includeFeatures_DISTRIB()
    {
        includeFeatures_MANAGER();

        includeFeatures_EDFAVANCEE();

        includeFeatures_ADMIN();

        includeFeatures_DAC();

        Feature.DebugMode.setAllowed(true);

        Feature.SVGIconDisplay.setAllowed(false);

        Feature.IMPORT_DATAL.setAllowed(false);

        Feature.CADDEVIATION.setAllowed(true);
    }

    /**
     * EXPERT plus PLATINE_DETECTION, which updateFeaturesFromLaunchFileMode still withdraws unless
     * s_DACMode is set.
     */
    private static void includeFeatures_DAC()
    {
        includeFeatures_EXPERT();

        Feature.PLATINE_DETECTION.setAllowed(true);
    }

    /**
     * EXPERT plus the project editing, creation, encryption and protected-reading features.
     */
    private static void includeFeatures_ADMIN()
    {
        includeFeatures_EXPERT();

        Feature.ProjectEditing.setAllowed(true);
        Feature.ProjectCreation.setAllowed(true);
        Feature.ProjectCrypting.setAllowed(true);
        Feature.ProjectUnCrypting.setAllowed(true);
        Feature.ProtectedProjectReading.setAllowed(true);
    }


    /**
     * EXPERT with Sharing2All and Export taken back.
     */
    private static void includeFeatures_EVAL()
    {
        includeFeatures_EXPERT();


        Feature.Sharing2All.setAllowed(false);

        Feature.Export.setAllowed(false);
    }

    /**
     * Sets every external-format import and export feature, plus CUSTOM_RULES, to the same value,
     * so it can grant or revoke the whole group. set_versiontype does not call it and disallows
     * all features, so the effect lasts only until the next set_versiontype.
     */
    static void includeFeatures_ExternalFormatIO(boolean isallowed) {
        Feature.ImportFormat_DXF.setAllowed(isallowed);

        Feature.ImportFormat_FBX.setAllowed(isallowed);
        Feature.ExportFormat_FBX.setAllowed(isallowed);

        Feature.ImportFormat_OBJ.setAllowed(isallowed);
        Feature.ExportFormat_OBJ.setAllowed(isallowed);

        Feature.ImportFormat_RVM.setAllowed(isallowed);

        Feature.CUSTOM_RULES.setAllowed(isallowed);

        Feature.ExportFormat_RVM.setAllowed(isallowed);
        Feature.ExportFormat_PDMS_RF.setAllowed(isallowed);

        Feature.ImportFormat_STEP.setAllowed(isallowed);
        Feature.ExportFormat_STEP.setAllowed(isallowed);

        Feature.ImportFormat_STL.setAllowed(isallowed);
        Feature.ExportFormat_STL.setAllowed(isallowed);

        Feature.ImportFormat_VRML.setAllowed(isallowed);
        Feature.ExportFormat_VRML.setAllowed(isallowed);

        Feature.ImportFormat_COLLADA.setAllowed(isallowed);
        Feature.ExportFormat_COLLADA.setAllowed(isallowed);

        Feature.ImportFormat_PARASOLID.setAllowed(isallowed);
        Feature.ExportFormat_PARASOLID.setAllowed(isallowed);

        Feature.ImportFormat_SOLIDWORKS.setAllowed(isallowed);

        Feature.ImportFormat_E57.setAllowed(isallowed);


    }

    /**
     * EXPERT plus DAC_VIEWER; unlike DAC, it does not grant PLATINE_DETECTION.
     */
    private static void includeFeatures_DACVIEWER() {
        includeFeatures_EXPERT();
        Feature.DAC_VIEWER.setAllowed(true);
    }

    /**
     * Written by set_versiontype just before its reset and read by includeFeatures_EXPERT; false
     * until the first set_versiontype call.
     */
    private static boolean s_pocModeStateFromProgramArguments;

    /**
     * Only takes features away, never grants them, so it must follow set_versiontype, or the next
     * set_versiontype undoes it. Example: with an EXPERT licence and planning mode off, PLANNING
     * ends disallowed and a warning is logged; with planning mode on, PLANNING stays allowed with
     * no message.
     */
    public static void updateFeaturesFromLaunchFileMode() {
        updateFeaturefromLaunchFileMode(Feature.DebugMode,          isDebugConfig());
        updateFeaturefromLaunchFileMode(Feature.PLATINE_DETECTION,  s_DACMode);
        updateFeaturefromLaunchFileMode(Feature.PLANNING,           s_planningMode);
        updateFeaturefromLaunchFileMode(Feature.MY4D_EXTENDED,      s_my4DExtended);
        updateFeaturefromLaunchFileMode(Feature.MY4D_SIMPLE,        s_my4DSimple);
        updateFeaturefromLaunchFileMode(Feature.MY4D_STATIC,        s_my4DStatic);
        updateFeaturefromLaunchFileMode(Feature.RFTAG,              s_TagMode);
    }

    /**
     * A mode that is off always revokes the feature, warning only when the licence had allowed it.
     * A mode that is on leaves the grant as it is and only warns when the licence lacks the
     * feature.
     */
    private static void updateFeaturefromLaunchFileMode(final Feature feature, final boolean isModeEnableInLaunch) {
        if (!isModeEnableInLaunch) {
            if (feature.isAllowed()) {
                Rvlog.logger.warn("Allowed Feature " + feature.getName() + " is deactivated from LAUNCH.TXT file.");
            }
            feature.setAllowed(false);
        } else if (!feature.isAllowed()) {
            Rvlog.logger.warn("Unavailable feature " + feature.getName());
        }
    }


    /**
     * Stores val under key in this instance's store; the static feature state is not touched.
     */
    public void addKey( String key, Object val) {
        dataManager.setConfigurationItem(key,val);
    }

    /**
     * Returns null when key is absent; otherwise returns the stored value's toString().
     */
    public String getString(String key) {
        if (!dataManager.containsConfigurationItem(key)) {
            return null;
        }
        Object value = dataManager.getConfigurationItem(key);
        return value.toString();
    }

    public Object getData(String key) {
        if (!dataManager.containsConfigurationItem(key)) {
            return null;
        }
        return dataManager.getConfigurationItem(key);
    }

    /**
     * True when the store reports zero or fewer items.
     */
    public boolean isEmpty() {
        if (dataManager.nbConfigurationItems()>0) {
            return false;
        }
        return true;
    }

    /**
     * Returns a new set on each call: true gives the allowed features, false the disallowed ones,
     * and together the two cover every Feature once.
     */
    public static Set<Feature> listFeatures(boolean listFeatureAllowed) {
        Set<Feature> result = new HashSet<>();
        for (Feature feat : Feature.values()) {
            if (feat.isAllowed() == listFeatureAllowed) {
                result.add(feat);
            }
        }
        return result;
    }

    /**
     * Each RvFunctionManager has its own key/value store, while all instances share the feature
     * state.
     */
    private RvConfigurationManager dataManager = new RvConfigurationManager();




    static final String PLUGIN_CADEX_CAD_EX_PLUGIN = "plugin.cadex.CadExPlugin";

}
