package preferences;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JComponent;

import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;

/**
 * =======================================================
 * Translation (through Locales) for the application
 * -Centralises the data in PROGRAMDATA/locales/lang_X.properties
 *======================================================== */
public class Translation extends RvTranslation {

    /*-------------- constants  ------------------------*/

    //the way the locales are represented
    private static final String BUNDLE_NAME = "PROGRAMDATA.locales.lang";
    /*-------------  member data  -------------------------*/

    //where to get the data
    private static ResourceBundle s_bundle;



    /*----------- methods ---------------------*/
    public static void init() {
        // When the bundle is missing, no lookup function is registered and s_bundle stays null, so
        // lookups through this class return null.
        try {
            //the bundle
            s_bundle = ResourceBundle.getBundle(BUNDLE_NAME, s_locale);
            //function to add
            addFunction(Translation::internalGet);
        } catch (MissingResourceException e) {
            Rvlog.logger.error("can't init Translations :" + e.getMessage());
        }
    }




    /**
     * Calling this before init() only loads the bundle; it does not register internalGet.
     */
    public static void setLocalemsg(Locale locale) {
        //set the default
        Locale.setDefault(locale);
        // This affects Swing components created afterwards; existing ones keep their locale.
        JComponent.setDefaultLocale(locale);
        //that's for RvTranslation
        RvTranslation.setLocale(locale);
        //new locales for RvTranslation
        s_bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }




    //get a value, almost same as default version
    private static String internalGet(String key) {
        //no hope
        if (s_bundle == null) return null ;
        //decent hope
        try {
            // Returning null for a missing key lets other registered lookup functions answer it.
            return s_bundle.getString(key);
            //problem to fix
        } catch (MissingResourceException e) {
            return null;
        }
    }


    /** overloads get method of RvTranslation, returning "!key!" when the key is missing
     * @param key The key */
    @Deprecated
    public static String getString(String key) {
        //no hope
        if (s_bundle == null)
            return null;

        try {
            return s_bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key shows up as "!key!"; a null key gives "!!".
            return "!" + RvUtil.defaultIfNull(key, "") + "!";
        }
    }




}
