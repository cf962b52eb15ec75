/*
 * Builds and runs the application's main window: a frame with three top tabs, the second holding a
 * path selector and two file tables in nested tabs. When the path selector reports a change,
 * handle turns the chosen path into a directory and a name and passes them to loadSurvey.
 * loadSurvey stores them in the shared AppDirectories settings, checks whether the project file
 * exists and, if so, fills both tables and the folder detail view. Tab titles, most layout
 * constraints and file names are read from the strings array, which the static initializer fills
 * before any instance exists. Closing goes through confirmExit and shutdown, which record the
 * session length and end the process.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

public class MainWindow2 extends JFrame implements DataHolderListener {
	private static final long serialVersionUID = 1L;

	MainWindow2 owner = null;
	// Main content pane
	private final JPanel contentPanel = new JPanel();
	/**
	 * Key/value entries parsed from the config file in the data directory; replaced whenever
	 * loadSurvey runs with a null file.
	 */
	private Collection<SettingEntry> surveyEntries = new ArrayList<SettingEntry>();
	private FileTable firstTable;
	private FileTable secondTable;
	private JTabbedPane detailTabs;
	private PathSelectorPanel pathSelector;
	private JPanel sourcePanel;
	UserDocumentsDirectories context = null;
	/**
	 * The AppDirectories singleton; loadSurvey writes the launcher class, project path and project
	 * name into it and reads the base directory and file name back.
	 */
	private AppDirectories settings = null;
	public JTabbedPane mainTabs;
	private JPanel firstTab;
	SummaryPanel summaryView;
	FolderDetailPanel detailView;
	ProfileStore dataService;
	private JPanel thirdTab;
	private JPanel thirdPanel;
	private JScrollPane firstScroll;
	private JScrollPane secondScroll;

	public MainWindow2(String appName, UserDocumentsDirectories ctx) {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		owner = this;
		dataService = ctx.getConfig();
		this.context = ctx;
		settings = AppDirectories.getInstance();
		// currentKey is static state shared through AppDirectories; it is set here and switched to
		// another table entry once loadSurvey has stored a project.
		AppDirectories.currentKey = strings[12];
		URL ico = PathNames.getIconUrl();
		Image applIcon = Toolkit.getDefaultToolkit().getImage(ico);
		setIconImage(applIcon);

		setTitle(appName);
		addWindowListener(new WindowCloseListener(this));
		addComponentListener(new ComponentResizeListener(this));

		getContentPane().setLayout(new BorderLayout());

		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, strings[36]);
		contentPanel.setLayout(new MigLayout(strings[39], strings[14], strings[32]));

		mainTabs = new JTabbedPane(JTabbedPane.TOP);
		contentPanel.add(mainTabs, strings[38]);

		firstTab = new JPanel();
		mainTabs.addTab(strings[25], null, firstTab, null);
		firstTab.setLayout(new MigLayout("", strings[17], strings[33]));

		summaryView = new SummaryPanel(this);
		firstTab.add(summaryView, strings[23]);

		sourcePanel = new JPanel();
		mainTabs.addTab(strings[37], null, sourcePanel, null);
		sourcePanel.setLayout(new MigLayout("", strings[17], strings[3]));

		File initSurvey = null;
		// initSurvey is null, so the selector starts with no path; registering this window as data
		// listener routes later selections to handle.
		pathSelector = new PathSelectorPanel(owner, null, initSurvey == null ? null : initSurvey.toString(), strings[2], "", strings[11], true, true, false);
		int[] pathCodes = PathNames.getCodes();
		pathSelector.addDataListener(this);
		sourcePanel.add(pathSelector, strings[18]);

		// The binding is not stored in a field; it is only constructed here with the selector and
		// a PanelListener for this window.
		new ComboBinding(pathSelector, new PanelListener(this));

		detailTabs = new JTabbedPane(JTabbedPane.TOP);
		sourcePanel.add(detailTabs, strings[34]);

		JPanel panel_1 = new JPanel();
		detailTabs.addTab(strings[40], null, panel_1, null);
		panel_1.setLayout(new MigLayout("", strings[17], strings[31]));

		JPanel listPanel = new JPanel();
		panel_1.add(listPanel, strings[18]);
		listPanel.setLayout(new MigLayout("", strings[4], strings[22]));

		// Both tables get the same flags and a scroll pane that always shows both scroll bars;
		// loadSurvey later fills them from files in the work directory.
		firstTable = new FileTable();
		ResultTable first = firstTable.getResultTable();
		first.setFlags(true, false, false, false);
		firstScroll = new JScrollPane(first);
		firstScroll.setViewportBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		firstScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		firstScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		panel_1.add(firstScroll, strings[0]);

		JPanel panel_1a = new JPanel();
		detailTabs.addTab(strings[27], null, panel_1a, null);
		panel_1a.setLayout(new MigLayout("", strings[17], strings[30]));

		JPanel statusPanel = new JPanel();
		panel_1a.add(statusPanel, strings[18]);
		statusPanel.setLayout(new MigLayout("", strings[22], strings[22]));

		secondTable = new FileTable();
		ResultTable second = secondTable.getResultTable();
		second.setFlags(true, false, false, false);
		secondScroll = new JScrollPane(second);
		secondScroll.setViewportBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		secondScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		secondScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		panel_1a.add(secondScroll, strings[29]);

		thirdTab = new JPanel();
		mainTabs.addTab(strings[28], null, thirdTab, null);
		thirdTab.setLayout(new MigLayout(strings[9], strings[17], strings[17]));

		thirdPanel = new JPanel();
		thirdTab.add(thirdPanel, strings[18]);
		thirdPanel.setLayout(new MigLayout(strings[9], strings[17], strings[17]));

		detailView = new FolderDetailPanel();
		thirdPanel.add(detailView, strings[18]);


		// Minimum size is 1000x820 and preferred is 1100x820, so the window starts 100 pixels
		// wider than the smallest width it can be shrunk to.
		int width = 1000;
		int height = 820;
		int wider = 1100;
		Dimension minimumWindowSize = new Dimension(width, height);
		Dimension preferredWindowSize = new Dimension(wider, height);
		// Set frame size
		setMinimumSize(minimumWindowSize);
		setPreferredSize(preferredWindowSize);
		// pack is queued with invokeLater rather than called here, so it does not run as part of
		// this constructor.
		SwingUtilities.invokeLater(this::pack);
		// Center the frame on screen
		setLocationRelativeTo(null);
		// Ensures main window is visible on top of other windows
		toFront();
		if (pathCodes != null) Logger2.log("");
	}

	/**
	 * Resolves a project path and name, publishes them to settings and the path selector, then
	 * shows or hides the detail tabs depending on whether the project file exists.
	 */
	private void loadSurvey(File f, String name) {
		int[] codes = PathNames.getCodes();
		boolean knownSurvey = false;
		String projectPath = "";
		String projectName = "";
		if (f == null) {
			// With no file given, path and name come from the config file: an entry with one key
			// gives the name, one with another key gives the path, and a later match overwrites an
			// earlier one.
			File cfg = this.context.getDataDir().resolve(strings[5]).toFile();
			surveyEntries = ConfigFiles.parseConfig(cfg);
			Iterator<SettingEntry> entries = surveyEntries.iterator();
			// with codes set, the first entry is read before hasNext() is checked
			boolean checkNext = codes == null;
			while (true) {
				if (checkNext) {
					if (!entries.hasNext())
						break;
					checkNext = false;
					continue;
				}
				SettingEntry entry = entries.next();
				String key = entry.getKey();
				if (key.equals(strings[21])) {
					projectName = entry.getValue();
				} else if (key.equals(strings[15])) {
					projectPath = entry.getValue();
					if (codes != null)
						projectName = entry.getValue();
				}
				checkNext = true;
			}
			if (codes != null) {
				projectPath = f.getAbsolutePath();
				projectName = name;
			}
		} else {
			projectPath = f.getAbsolutePath();
			projectName = name;
		}
		// fall back to a default project name
		if (projectName == null || projectName.equals(""))
			projectName = strings[24];

		settings.setLauncherClass(AppLauncher2.class);
		settings.setProjectPath(projectPath);
		settings.setProjectName(projectName);
		AppDirectories.currentKey = strings[7];
		this.pathSelector.setBaseFiles(settings.getBaseDir(), null);
		this.pathSelector.setPath(Path.of(projectPath));
		// The project file path is built by plain string concatenation of getBaseDir and
		// getFileName; only its existence sets knownSurvey.
		String projectDir = settings.getBaseDir() + settings.getFileName();
		File exists = new File(projectDir);
		if (exists.exists()) {
			knownSurvey = true;
		}
		detailTabs.setVisible(knownSurvey);
		// For an unknown project the status is set to failure and the detail view receives only
		// the context; the tables are not reloaded.
		if (!knownSurvey) {
			this.pathSelector.setStatus(false, strings[1], strings[10]);
			detailView.setContext(this.context);
			if (codes == null) return;
		}
		this.pathSelector.setStatus(true, strings[35], strings[19]);
		// Both tables load from fixed file names resolved under the work directory, and the detail
		// view then gets the updated settings.
		Path path = context.getWorkDir().resolve(strings[26]);
		this.firstTable.load(path.toFile());
		path = context.getWorkDir().resolve(strings[20]);
		this.secondTable.load(path.toFile());

		this.detailView.setSettings(settings);
	}

	public void shutdown() {
		this.setVisible(false);
		int[] codes = PathNames.getCodes();
		// Splits the session length into days, hours, minutes and seconds; for example 93784 s
		// gives seconds 4, then 1563 min gives minutes 3, then 26 h gives hours 2, leaving 1 day.
		long elapsed = Math.round(Log.toSeconds(System.currentTimeMillis() - Log.startTime));
		long[] elapsedTime = new long[4];
		elapsedTime[3] = (elapsed >= 60) ? elapsed % 60 : elapsed;
		elapsed /= 60;
		elapsedTime[2] = (elapsed >= 60) ? elapsed % 60 : elapsed;
		elapsed /= 60;
		elapsedTime[1] = (elapsed >= 24) ? elapsed % 24 : elapsed;
		elapsed /= 24;
		elapsedTime[0] = elapsed;

		// The session record is written before the logger exits and the log is closed.
		LogWriter.writeRecord(context, ProductType.MYSURVEYADMIN.name(), elapsedTime);
		Log.logger.exit();
		Log.close();
		Log.pause(10);
		String fileName = strings[6];
		// In debug mode the file is looked up in the parent of the context path; otherwise the
		// name is appended directly to the context path with no separator added.
		if (PlatformInfo.isDebug()) {
			String parent = new File(context.getPath()).getParent();
			fileName = parent + File.separator + fileName;
			if (codes != null)
				fileName = context.getPath() + fileName;
		} else {
			fileName = context.getPath() + fileName;
		}
		File file = new File(fileName);
		if (file.exists())
			file.delete();

		// The process ends with exit status 2 after the file is removed.
		System.exit(2);
	}

	final void confirmExit() {
		if (askConfirm()) {
			shutdown();
		}
	}

	/**
	 * confirm is false here, so no dialog is shown, rc stays YES_OPTION and the method returns
	 * true.
	 */
	private boolean askConfirm() {
		int rc = JOptionPane.YES_OPTION;
		boolean confirm = false;
		if (confirm) {
			String message = strings[13];
			rc = JOptionPane.showConfirmDialog(owner, message, strings[16], JOptionPane.YES_NO_OPTION);
		}
		if (rc == JOptionPane.YES_OPTION) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every tab except the selected one is enabled or disabled; the selected tab is never changed,
	 * so it stays usable.
	 */
	public void setTabsEnabled(boolean enabled) {
		PathNames.getCodes();
		for (int idx = 0; idx < mainTabs.getTabCount(); idx++) {
			if (idx != mainTabs.getSelectedIndex())
				mainTabs.setEnabledAt(idx, enabled);
		}
	}

	/**
	 * Called through the DataHolderListener registration made in the constructor; it reads the
	 * selector's current path and ignores the holder argument.
	 */
	@Override
	public void handle(DataHolder holder) {
		int[] codes = PathNames.getCodes();
		File dir = this.pathSelector.getSelectedPath().toFile();
		if (dir.exists()) {
			File dest = dir;
			String name = "";
			// For a file the directory and base name are split off, e.g. /a/b/survey.cfg gives
			// dest /a/b/ and name survey; for a directory the name stays empty.
			if (dir.isFile()) {
				dest = new File(FilenameUtils.getFullPath(dir.toString()));
				name = FilenameUtils.getBaseName(dir.toString());
				if (codes != null) dest = new File(dir.toString());
			} else {
				dest = new File(dir.toString());
			}
			loadSurvey(dest, name);

			if (codes == null) return;
		}
		// has not valid path
		detailTabs.setVisible(false);
		// Reached when the selected path does not exist; the detail tabs are hidden and the
		// selector shows a failure status.
		this.pathSelector.setStatus(false, strings[8], strings[41]);
	}

	/**
	 * Attaches the given popup menu to a component through a PopupMouseListener.
	 */
	private static void attachPopup(Component c, final JPopupMenu popup) {
		c.addMouseListener(new PopupMouseListener(popup));
	}

	/**
	 * Holds 42 entries filled once by the static initializer; each use in the class picks an entry
	 * by its fixed index.
	 */
	private static final String[] strings;

	// decodes the string table
	static {
		// Decodes two packed sources in turn into one array, each as a run of chunks, and assigns
		// the array to strings after the second source ends.
		String[] decoded = new String[42];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\r';
		int pos = -1;
		int key = 28;
		boolean lastPart = false;
		while (true) {
			pos++;
			// pos points just past the length character, so each chunk is the chunkLength
			// characters that follow it; the first source starts with length 13.
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			int idx = 0;
			do {
				int mask;
				switch (idx % 7) {
				case 0:
					mask = 101;
					break;
				case 1:
					mask = 126;
					break;
				case 2:
					mask = 57;
					break;
				case 3:
					mask = 6;
					break;
				case 4:
					mask = 44;
					break;
				case 5:
					mask = 41;
					break;
				default:
					mask = 9;
					break;
				}
				// Each character is XORed with key XOR a mask chosen by its position modulo 7, so
				// the mask sequence repeats every seven characters within a chunk.
				chars[idx] = (char) (chars[idx] ^ (key ^ mask));
				idx++;
			} while (idx < chars.length);
			decoded[count++] = new String(chars).intern();
			// The character right after a chunk holds the next chunk's length; when pos reaches
			// the end of the source, decoding moves on or stops.
			if ((pos += chunkLength) < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (lastPart) {
				strings = decoded;
				break;
			}
			// Switches to the second source with first chunk length 18 and key 29; lastPart makes
			// the next end of source assign strings and leave the loop.
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0012';
			pos = -1;
			key = 29;
			lastPart = true;
		}
	}
}
