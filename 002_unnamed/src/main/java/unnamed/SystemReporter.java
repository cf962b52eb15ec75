package unnamed;

import util.RvMemoryUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.logging.log4j.Level;

public class SystemReporter {
    public static final String label;
    private static final String title;
    private static final String[] strings;

    private SystemReporter() {
    }

    public static Path generateReportPath(ProfileStore store, final AppDirectories directories, final InstallableApp app, final Level level) {
        Path resolve = FileUtil.DEFAULT_PATH;
        try {
            final ProjectInfo profile = store.findProfile(directories.getName(), app);
            if (profile != null) {
                resolve = Log.prepareLog(profile.getFolderPath().resolve(SystemReporter.strings[68]), level);
            }
            logDiagnostics(store, directories, app);
        }
        catch (Exception ex) {
            Log.Logger2.error(Log.formatException(ex));
        }
        return resolve;
    }

    public static void logDiagnostics(final ProfileStore store, final AppDirectories directories, final InstallableApp app) {
        logSystemInfo(directories);
        logFileDetails(store, directories, app);
        Log.Logger2.info(SystemReporter.title);
        logSettings(app);
        Log.Logger2.info(SystemReporter.title);
        Log.Logger2.info(SystemReporter.strings[23]);
    }

    public static void logSystemInfo(final AppDirectories directories) {
        final String versionText = BuildInfo.getVersionText();
        final String buildTime = BuildInfo.getBuildTime();
        final String emptySuffix = BuildInfo.getEmptySuffix();
        final String s = new SimpleDateFormat(SystemReporter.strings[75]).format(new Date()).replace("", "").replace("", "");
        Log.Logger2.info(SystemReporter.title);
        final int[] values = IntArrayHolder.getValues();
        Log.Logger2.info(SystemReporter.strings[52] + s);
        Log.Logger2.info(SystemReporter.strings[38] + versionText + SystemReporter.strings[90] + buildTime);
        Log.Logger2.info(SystemReporter.strings[8] + emptySuffix);
        Log.Logger2.info(SystemReporter.title);
        Log.Logger2.info(SystemReporter.strings[61]);
        final long b = RvMemoryUtil.Get_OSTotalMemory_bytes();
        final int[] array = values;
        Log.Logger2.info(SystemReporter.strings[9] + RvMemoryUtil.bytesToStringMO(b) + SystemReporter.strings[65]);
        final long c = RvMemoryUtil.Get_OSFreeMemory_bytes();
        Log.Logger2.info(SystemReporter.strings[76] + RvMemoryUtil.bytesToStringMO(c) + SystemReporter.strings[92]);
        final String string = SystemReporter.strings[40];
        final long n = Runtime.getRuntime().freeMemory();
        final long maxMemory = Runtime.getRuntime().maxMemory();
        // Long.MAX_VALUE means the JVM has no memory limit
        final String s2 = string + SystemReporter.strings[14] + n / 1048576L + SystemReporter.strings[10] + ((maxMemory == Long.MAX_VALUE) ? SystemReporter.strings[73] : Long.toString(maxMemory / 1048576L));
        final String s3 = SystemReporter.strings[80];
        final long n2 = Runtime.getRuntime().totalMemory();
        Log.Logger2.info(s2 + s3 + n2 / 1048576L);
        Log.Logger2.info(SystemReporter.title);
        Log.Logger2.info(SystemReporter.strings[24]);
        Log.Logger2.info(SystemReporter.strings[93] + System.getProperty(SystemReporter.strings[67]));
        Log.Logger2.info(SystemReporter.strings[42] + System.getProperty(SystemReporter.strings[62]));
        Log.Logger2.info(SystemReporter.strings[94] + System.getProperty(SystemReporter.strings[53]));
        Log.Logger2.info(SystemReporter.strings[97] + System.getProperty(SystemReporter.strings[20]));
        Log.Logger2.info(SystemReporter.strings[99] + System.getProperty(SystemReporter.strings[69]));
        Log.Logger2.info(SystemReporter.strings[12] + System.getProperty(SystemReporter.strings[91]));
        Log.Logger2.info(SystemReporter.strings[13] + System.getProperty(SystemReporter.strings[15]));
        Log.Logger2.info(SystemReporter.strings[56] + System.getProperty(SystemReporter.strings[78]));
        Log.Logger2.info(SystemReporter.strings[57] + System.getProperty(SystemReporter.strings[18]));
        Log.Logger2.info(SystemReporter.strings[72] + System.getProperty(SystemReporter.strings[86]));
        Log.Logger2.info(SystemReporter.strings[79] + System.getenv(SystemReporter.strings[32]));
        if (directories == null) {
            Log.Logger2.info(SystemReporter.strings[43]);
            if (array == null) {
                Checks.checkExists("");
                Log.Logger2.info(SystemReporter.strings[36] + directories.getName());
            }
        }
        else {
            Log.Logger2.info(SystemReporter.strings[36] + directories.getName());
        }
        Log.Logger2.info(SystemReporter.title);
        Log.Logger2.info(SystemReporter.strings[45]);
        Log.Logger2.info(SystemReporter.strings[19] + System.getProperty(SystemReporter.strings[26]));
        Log.Logger2.info(SystemReporter.strings[49] + System.getProperty(SystemReporter.strings[31]));
        Log.Logger2.info(SystemReporter.strings[25] + System.getProperty(SystemReporter.strings[60]));
        Log.Logger2.info(SystemReporter.strings[95] + System.getProperty(SystemReporter.strings[33]));
        Log.Logger2.info(SystemReporter.strings[87] + System.getProperty(SystemReporter.strings[17]));
        Log.Logger2.info(SystemReporter.strings[51] + System.getProperty(SystemReporter.strings[41]));
        Log.Logger2.info(SystemReporter.strings[84] + System.getProperty(SystemReporter.strings[4]));
        Log.Logger2.info(SystemReporter.strings[50] + System.getProperty(SystemReporter.strings[81]));
        Log.Logger2.info(SystemReporter.strings[54] + System.getProperty(SystemReporter.strings[85]));
        Log.Logger2.info(SystemReporter.strings[82] + System.getProperty(SystemReporter.strings[39]));
        if (false) {
            final String andReadOutput = runAndReadOutput();
            Log.Logger2.info(SystemReporter.title);
            Log.Logger2.info(SystemReporter.strings[59]);
            Log.Logger2.info(SystemReporter.strings[3]);
            Log.Logger2.info(andReadOutput);
            Log.Logger2.info(SystemReporter.title);
        }
    }

    private static void logFileDetails(final ProfileStore store, final AppDirectories directories, final InstallableApp app) {
        final int[] values = IntArrayHolder.getValues();
        if (directories == null || store == null) {
            Log.Logger2.info(SystemReporter.strings[37]);
            Log.Logger2.info(SystemReporter.strings[30]);
            if (values != null) {
                return;
            }
        }
        if (directories.isDebug()) {
            Log.Logger2.info(SystemReporter.title);
            Log.Logger2.info(SystemReporter.strings[98]);
            Log.Logger2.info(SystemReporter.strings[66]);
            Log.Logger2.info(SystemReporter.strings[46]);
        }
        final File resolveFile = ProjectLaunchFile.resolveFile(directories.getBaseDir(), store.getFileName(app));
        Log.Logger2.info(SystemReporter.title);
        Log.Logger2.info(SystemReporter.strings[96]);
        Log.Logger2.info(SystemReporter.strings[35] + resolveFile.getAbsolutePath());
        final String s = store.isReadOnly() ? SystemReporter.strings[70] : SystemReporter.strings[89];
        Log.Logger2.info(s + store.getPath() + SystemReporter.strings[0] + store.getName() + "");
    }

    private static void logSettings(final InstallableApp installableApp) {
        final int[] values = IntArrayHolder.getValues();
        if (installableApp != null) {
            Log.Logger2.info(SystemReporter.strings[71] + String.valueOf(installableApp.getPath()));
            Log.Logger2.info(SystemReporter.strings[5] + installableApp.getCategory());
            Log.Logger2.info(SystemReporter.strings[2] + String.valueOf(installableApp.getProductionDate()));
            Log.Logger2.info(SystemReporter.strings[27] + installableApp.getChannel());
            Log.Logger2.info(SystemReporter.strings[44] + installableApp.getLocation());
            Log.Logger2.info(SystemReporter.strings[28] + installableApp.getVersion());
            Log.Logger2.info(SystemReporter.strings[83] + installableApp.getCustomer());
            Log.Logger2.info(SystemReporter.strings[6] + installableApp.getProducer());
            Log.Logger2.info(SystemReporter.strings[47] + installableApp.getSurveyDate());
            Log.Logger2.info(SystemReporter.strings[22] + installableApp.getStations());
            if (values != null) {
                return;
            }
        }
        Log.Logger2.info(SystemReporter.strings[58]);
    }

    public static String runAndReadOutput() {
        final int[] values = IntArrayHolder.getValues();
        String s = "";
        final String s2 = SystemReporter.strings[7];
        try {
            final ProcessBuilder builder = new ProcessBuilder(SystemReporter.strings[74], SystemReporter.strings[29], SystemReporter.strings[77], SystemReporter.strings[55], s2);
            System.out.println(SystemReporter.strings[63]);
            builder.start().waitFor();
        }
        catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return null;
        }
        catch (IOException ex2) {
            Log.Logger2.debug(Log.formatException(ex2));
            return null;
        }
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(s2))) {
            System.out.println(String.format(SystemReporter.strings[1], s2));
            String s4;
            while ((s4 = bufferedReader.readLine()) != null) {
                if (s4.trim().startsWith(SystemReporter.strings[48])) {
                    s = s + s4 + "\n";
                    s = s + bufferedReader.readLine() + "\n";
                    String line = bufferedReader.readLine();
                    boolean readNext = values != null;
                    // Collects the following lines until a terminating line or the end of the file, skipping filtered lines
                    while (true) {
                        if (readNext) {
                            line = bufferedReader.readLine();
                            if (line == null || line.trim().startsWith(SystemReporter.strings[16])) {
                                break;
                            }
                        }
                        if (!line.trim().startsWith(SystemReporter.strings[34]) && !line.trim().startsWith(SystemReporter.strings[64])) {
                            s = s + line + "\n";
                        }
                        readNext = true;
                    }
                    System.out.println(SystemReporter.strings[11]);
                }
            }
            return s;
        }
        catch (IOException ex2) {
            Log.Logger2.debug(Log.formatException(ex2));
            return null;
        }
    }

    // Decodes the string table used by this class
    static {
        final String[] decoded = new String[100];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u0002';
        int position = -1;
        outer:
        while (true) {
            int key = 13;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                final char[] chars = chunk.toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 68;
                            break;
                        case 1:
                            mask = 10;
                            break;
                        case 2:
                            mask = 109;
                            break;
                        case 3:
                            mask = 25;
                            break;
                        case 4:
                            mask = 90;
                            break;
                        case 5:
                            mask = 80;
                            break;
                        default:
                            mask = 75;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                } while (index < chars.length);
                final String value = new String(chars).intern();
                switch (stage) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue outer;
                        }
                        data = "";
                        dataLength = data.length();
                        chunkLength = 'W';
                        position = -1;
                        break;
                }
                key = 7;
                position++;
                chunk = data.substring(position, position + chunkLength);
                stage = 0;
            }
        }
        strings = decoded;
        title = SystemReporter.strings[88];
        label = SystemReporter.strings[21];
    }
}
