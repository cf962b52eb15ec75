/*
 * Runs the application's startup sequence on a SwingWorker thread and keeps that worker running
 * until the main window is hidden. main starts the worker and blocks on get(), so the process
 * exits once doInBackground returns or fails. doInBackground sets theme and translations, creates
 * the documents folder and starts logging there, loads build info, creates the application
 * directories, loads or asks for a configuration, attaches a profile store and license manager,
 * then opens MainWindow2. The static fields hold state shared by these steps, and strings holds
 * the texts decoded once by the static initializer.
 */
package unnamed;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

/**
 * AppStartupWorker
 * Performs application startup tasks (e.g., environment setup,
 * directory creation, license check) in a background SwingWorker.
 */
public class AppStartupWorker extends SwingWorker<Integer, Void>
{

	private static UserDocumentsDirectories context;
    private static MainWindow2 mainWindow;
    private static final Log log;
    private static String message;
    private static String title;
    // decoded string table
    private static final String[] strings;
/**
 * Decodes two blocks of entries into the 19-slot table. The char before each entry gives its
 * length, and each char is XORed with key ^ mask, where mask cycles through seven values by
 * position; the first block uses key 50, the second key 17.
 */
static
{
	String[] table = new String[19];
	int count = 0;
	String str = "";
	int passLength = "".length();
	char c = '\u001a';
	int i = -1;
	int key = 50;
	boolean lastBlock = false;
	while (true)
	{
		i++;
		char[] decodedChars = str.substring(i, i + c).toCharArray();
		int k = 0;
		do
		{
			int mask;
			switch (k % 7)
			{
				case 0:
					mask = 87;
					break;
				case 1:
					mask = 49;
					break;
				case 2:
					mask = 59;
					break;
				case 3:
					mask = 38;
					break;
				case 4:
					mask = 107;
					break;
				case 5:
					mask = 4;
					break;
				default:
					mask = 9;
					break;
			}
			decodedChars[k] = (char) (decodedChars[k] ^ (key ^ mask));
			k++;
		}
		while (k < decodedChars.length);
		table[count++] = new String(decodedChars).intern();
		// Moves i onto the next length char; the i++ at the top of the loop then steps past it to
		// the entry's first char.
		if ((i += c) < passLength)
		{
			c = str.charAt(i);
			continue;
		}
		// The first block is used up, so the loop switches to the second block, and lastBlock
		// makes the next exhaustion end the loop.
		if (lastBlock)
		{
			break;
		}
		// continue with the second encoded block
		str = "";
		passLength = "".length();
		c = '#';
		i = -1;
		key = 17;
		lastBlock = true;
	}
    strings = table;
    message = "";
    title = "";
    log = Log.create();
}

    /**
     * Entry point for starting the background startup worker.
     */
    public static void main(String[] args)
    {
        ConflictChecker.configure(false);
        AppStartupWorker worker = new AppStartupWorker();
        worker.execute();
        
        try
        {
            // Any exception thrown in doInBackground arrives here wrapped in ExecutionException
            // and leads to exit code -1.
            worker.get();
        }
        catch (InterruptedException | java.util.concurrent.ExecutionException e)
        {
            log.error(e, "Startup failed : {0}", e);
            System.exit(-1);
        }
        
        // Exit code is 0 whatever doInBackground returned, including the 1 returned when folder
        // setup ends without a folder.
        System.exit(0);
    }

    /**
     * Background task performing application startup steps.
     */
    @Override
    protected Integer doInBackground() throws Exception
    {
        ThemeManager.initializeTheme(Theme.GRAPHITE);
        preferences.Translation.init();
        BundleMessages.install();
        context = new UserDocumentsDirectories();
        context.init(AppStartupWorker.class);
        Path resolved = FolderSetupDialog.resolvePath(context.getDocumentsPath(), ProductType.MYSURVEYADMIN.toString());
        // The folder must exist before Log.init, because the log file is placed inside it.
        resolved.toFile().mkdirs();
        Path logPath = resolved.resolve(strings[11]);
        Log.init(logPath.toString());
        try {
            log.info(strings[8]);
            BuildInfo.loadFromJar();
        } catch (IOException | URISyntaxException ex) {
            log.error(ex, strings[18], ex);
            System.exit(-1);
        }
        log.info(strings[14]);
        String version = String.format(strings[5], BuildInfo.getVersionText());
        // If the formatted version text is reported here, startup stops with an error dialog and
        // exit code 0.
        if (AppDirectories.isInCommandOutput(version)) {
            message = strings[13];
            title = strings[6];
            JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE, ResourceLoader.getDefaultIcon());
            System.exit(0);
        }
        context.setupDirectory(context.getAppRoot(), strings[15]);
        if (PlatformInfo.isDevelopment()) {
            log.info(strings[3]);
            context.setupDirectory(context.getAppRoot(), strings[10]);
        }
        log.info(strings[9]);
        context.setupDirectory(context.getAppRoot(), strings[7]);
        log.info(strings[1]);
        Path configPath = context.getConfigPath().resolve(PathNames.defaultName);
        // An existing config file is loaded; otherwise the folder dialog runs, and a null
        // folderPath afterwards ends startup with result 1 before the license check.
        if (configPath.toFile().exists()) {
            context.loadConfig(configPath);
        } else {
            FolderSetupDialog dialog = new FolderSetupDialog(null, context, ProductType.MYSURVEYADMIN.toString());
            dialog.setVisible(true);
            if (dialog.folderPath == null) {
                return 1;
            }
        }
        log.info(strings[0], context.getAppRoot());
        log.info(strings[4], resolved);
        ProfileStore profileStore = new ProfileStore(context.getWorkspaceName(), context.getWorkspaceName());
        log.info(strings[17]);
        context.setProfileStore(profileStore);
        log.info(strings[16]);
        LicenseManager2 lm = new LicenseManager2(context, ProductType.MYSURVEYADMIN);
        context.setLicenseManager(lm);
        // A failed verifyLicense shows a warning and exits with 0, so MainWindow2 is never
        // created.
        lm.validate(false);
        boolean licensed = lm.verifyLicense();
        if (!licensed) {
            JOptionPane.showMessageDialog(null, strings[12], strings[2], JOptionPane.WARNING_MESSAGE);
            System.exit(0);
        }
        mainWindow = new MainWindow2(version, context);
        mainWindow.setVisible(true);
        // Spins with Thread.yield while the window is visible, which holds back the return of
        // doInBackground and so main's get().
        while (mainWindow.isVisible()) {
            Thread.yield();
        }
        return 0;
    }
}
