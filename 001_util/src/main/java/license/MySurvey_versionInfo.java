/*
 * Holds the application's name, version string, version date and full build data in static fields
 * that one of the initialize overloads fills in. The no-argument initialize picks the source: in a
 * development environment it reads two properties resources from the classpath and builds a
 * version marked " _DEV" with today's date; otherwise it opens the jar containing this class and
 * reads the "build-info" section of its manifest. The getters return whatever the last initialize
 * call left, or the built-in defaults if none ran, and getBuildInfo returns null until a manifest
 * with build info has been read.
 */
package license;

import io.util.RvUtilFormat;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import util.RvDebug;
import util.gen.RvUtil;

public class MySurvey_versionInfo {

    /**
     * The launch file name is "LAUNCH" plus the text extension, and PATH_LAUNCH is a relative path
     * under PROGRAMDATA, resolved against the working directory when it is used.
     */
    public static final String FILE_LAUNCH = "LAUNCH" + RvUtilFormat.EXT_TEXT.getDotExt();
    public static final String PROGRAM_DATA = "PROGRAMDATA";
    public static final Path PATH_LAUNCH = Paths.get(PROGRAM_DATA, FILE_LAUNCH);

    private static final String m_MySurveyName = "MySurvey";
    private static final String m_MySurveyPlatform = "";
    /**
     * These fields are not final because initialize overwrites them; the literals apply only until
     * initialize runs.
     */
    private static String m_MySurveyDate = "12/07/2018";
    private static String m_MySurveyVersion = "1.4.4.X";
    /**
     * Remains null unless the manifest has a build-info section.
     */
    private static String m_allBuildData;

    public final static boolean USE_REMOTE_ENABLED = true;

    public static String getBuildInfo() {
        return m_allBuildData;
    }

    public static String getMySurveyName() {
        return m_MySurveyName;
    }

    public static String getMySurveyPlatform() {
        return m_MySurveyPlatform;
    }

    public static String getMySurveyVersionDate() {
        return m_MySurveyDate;
    }

    // version without date
    public static String getMySurveyVersion() {
        return m_MySurveyVersion;
    }


    /**
     * The class holds only static state, so it is never instantiated.
     */
    private MySurvey_versionInfo() {
    }

    public static void initialize(Manifest aManifest) {

        System.out.println("MySurvey extracted version numbers :");

        // Reads the named "build-info" section rather than the manifest's main attributes.
        final Attributes attrs = aManifest.getEntries().get("build-info");
        // defaults used when the manifest carries no build info
        String maj_min_rev = "?.?.?";
        String build = "?";
        String name = null;
        // collect every build attribute as "key : value"
        if (attrs != null) {
            List<String> allData = new ArrayList<>(attrs.size());
            for (Map.Entry<Object, Object> attr : attrs.entrySet()) {
                final String key = attr.getKey().toString();
                final String val = attr.getValue().toString();
                allData.add(key + " : " + val);
                // Only ms-name, ms-version, build-day and build-number change state; the other
                // listed keys and any unknown keys still appear in the build data text but are
                // otherwise ignored.
                switch (key) {
                    case "ms-name":
                        name = val;
                        break;
                    case "ms-version":
                        maj_min_rev = val;
                        break;
                    case "build-day":
                        m_MySurveyDate = val;
                        break;
                    case "build-number":
                        build = val;
                        break;
                    case "build-commit":
                        break;
                    case "build-branch":
                        break;
                    case "built-by":
                        break;
                    case "built-on":
                        break;
                    case "build-time":
                        break;
                    case "build-tag":
                        break;
                    case "engine-version":
                        break;
                    default:
                }
            }
            // Sorting gives the build data text a fixed order regardless of the attribute map's
            // iteration order.
            allData.sort((a, b) -> a.compareTo(b));
            m_allBuildData = String.join("\n", allData);
            // now always show version number
            m_MySurveyVersion = String.format("%s.%s", maj_min_rev, build);
        }
        if (name != null && !name.equals("")) {
            m_MySurveyVersion = String.format("%s (%s)", m_MySurveyVersion, name);
        }
    }

    // version for development
    public static void initialize(Properties rvProps, Properties mySurveyProps, Properties buildProps) {
        // rvProps is not read; the call just delegates to the two-properties version.
        initialize(mySurveyProps, buildProps);
    }

    public static void initialize(Properties mySurveyProps, Properties buildProps) {
        final int maj = Integer.parseInt(mySurveyProps.getProperty("mysurvey.major", "0"));
        final int min = Integer.parseInt(mySurveyProps.getProperty("mysurvey.minor", "0"));
        final int rev = Integer.parseInt(mySurveyProps.getProperty("mysurvey.rev", "0"));
        final int build = Integer.parseInt(buildProps.getProperty("build.number", "0"));
        final String name = mySurveyProps.getProperty("mysurvey.name", "");

        m_MySurveyVersion = String.format("%s.%s.%s.%s", maj, min, rev, build);
        if (name != null && !name.equals("")) {
            m_MySurveyVersion = String.format("%s (%s)", m_MySurveyVersion, name);
        }
        // In development the date is the current day in dd/MM/yyyy, not a build date.
        final SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");
        m_MySurveyDate = fmt.format(new Date());
        m_MySurveyVersion = m_MySurveyVersion + " _DEV";
    }

    public static void initialize() throws URISyntaxException, IOException {
        if (RvDebug.isDevelopmentEnvironment()) {
            final Properties mySurveyProps = new Properties();
            mySurveyProps.load(MySurvey_versionInfo.class.getClassLoader().getResourceAsStream("mysurvey.properties"));
            final Properties buildProps = new Properties();
            buildProps.load(MySurvey_versionInfo.class.getClassLoader().getResourceAsStream("buildnumber.properties"));
            initialize(mySurveyProps, buildProps);
        } else {
            // The code source location is the jar containing this class; Path.of needs it to be a
            // file URI, and try-with-resources closes the jar afterwards.
            final URI uri = MySurvey_versionInfo.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            final Path path = Path.of(uri);
            try (JarFile jf = new JarFile(path.toFile())) {
                final Manifest manifest = jf.getManifest();
                initialize(manifest);
            } catch (Exception e) {
                // Any failure while opening the jar or reading its manifest is rethrown as an
                // IOException whose message includes the URI and wraps the cause.
                throw new IOException(RvUtil.sprintf("Impossible de se connecter au JAR avec le chemin %s", uri), e);
            }
        }

    }

}
