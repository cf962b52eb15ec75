/*
 * Holds static constants for the admin module: feature switches, the file names that DataHelper
 * reads and writes, and resource names of admin icons. It also has accessors that resolve
 * application icons through Rv_Resourceloader.
 */
package admin;

import java.net.URL;

import javax.swing.Icon;

import util.resource.Rv_Resourceloader;

public class Definitions {

    /**
     * These are compile-time constants, so classes that test them must be recompiled after a
     * change.
     */
    public static final boolean enableCode = true;

    public static final boolean enableHWID = true;
    public static final boolean enableDNS = true;

    /**
     * These names are not final and can be changed at run time. DataHelper appends
     * userAdmin_configFileName to the user data path and resolves adminProjectFileName inside each
     * project folder.
     */
    public static String userAdmin_configFileName = "admin.conf";
    public static String adminProjectFileName = "project.admin";

    /**
     * Resource names relative to the resource root, in the same form passed to
     * Rv_Resourceloader.getResource below.
     */
    public final static String iconOK = "icons/admin/check_ok_small.png";
    public final static String iconNew = "icons/admin/plus_orange_small.png";
    public final static String iconWarning = "icons/admin/warning_small.png";
    public final static String iconCancel = "icons/admin/check_cancel_small.png";
    public final static String iconCancel16 = "icons/admin/check_cancel_medium.png";
    public final static String iconImport = "icons/admin/import16.png";
    public final static String iconInfo = "icons/admin/infos_16.png";
    public final static String iconBig = "icons/admin/warning.png";
    public final static String iconDeleted = "icons/admin/deleted.png";
    public final static String iconIgnored = "icons/admin/ignored.png";
    public final static String iconUser = "icons/admin/user16.png";
    public final static String iconEdit = "icons/admin/edit.png";
    public final static String iconEditSmall = "icons/admin/edit16.png";
    public final static String iconEditGray = "icons/admin/editgray.png";
    public final static String iconCopy = "icons/admin/copy.png";
    public final static String iconKey = "icons/admin/key-icon.png";
    public final static String iconPicture = "icons/admin/picture.png";
    public final static String iconGroup = "icons/admin/groups.png";
    public final static String iconSave = "icons/admin/save16.png";
    public final static String iconSaveTemplate = "icons/admin/paste16.png";
    public final static String iconApplyTemplate = "icons/admin/applypaste16.png";
    public final static String iconLaunch = "icons/admin/logo16.png";
    public final static String iconDelete = "icons/admin/poub16.png";
    public final static String iconArrowR = "icons/admin/arrowblueright16.png";

    public final static String msExport = "icons/admin/msexport24.png";

    /**
     * Each getter delegates to Rv_Resourceloader on every call; nothing is cached here.
     */
    public static URL getmySurveyAdminIconPath () {
        return Rv_Resourceloader.getResource("icons/MySurveyAdmin.png");

    }

    public static URL getmySurveyAdminLicenceIconPath () {
        return Rv_Resourceloader.getResource("icons/MySurveyLicence.png");

    }

    public static Icon getmySurveyIcon () {
        return Rv_Resourceloader.getmySurveyIcon();

    }

}
