/*
 * Builds a Swing toolbar of project actions for one host Project2: export, scan, point-cloud
 * reload, a CSV importer view, recursive export from the site structure's operational root, and
 * two folder commands. A static initializer fills labels, a shared string table whose entries are
 * looked up by index for icon paths, tooltip messages, folder names and command templates. The
 * constructor stores the host and calls init, which adds the buttons in a fixed order. Some add
 * methods return early on feature flags, application state or a missing root, so the set of
 * buttons varies per host.
 */
package unnamed;

import app.RvInterface;
import app.appstate.RvAppState;
import app.site.RvSiteStructureNode;
import components.toolbars.ManagerToolBar;
import converter.MySurveyImportParameters;
import rv3D.NotNull;

import java.util.List;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JToolBar;

public class ReportToolBar extends BaseToolBar {

	private static final long serialVersionUID = 1L;

	private JButton saveButton;
	private JButton reloadButton;
	private JButton printButton;
	private JButton pendingButton;
	private JButton applyButton;
	private JButton exportCsvButton;
	private JButton openOutputButton;
	private JButton scanButton;

	/**
	 * Set once by the constructor after a null check, so the host != null tests further down take
	 * their first branch when reached through construction.
	 */
	@NotNull
	private Project2 host;

	/**
	 * Holds 21 entries from the static block; callers depend on fixed positions, so changing the
	 * table's order changes which icon, message or command each button gets.
	 */
	private static final String[] labels;

	// Decodes the string table used for icons, labels, folders and commands.
	static {
		// Entries are appended in decode order into this array, which is published to labels only
		// when the second source runs out.
		String[] decoded = new String[21];
		int index = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\t';
		int offset = -1;
		outer: while (true) {
			// The first source is decoded with key 30; the switch at the end of the first source
			// sets key 24 for the second.
			int key = 30;
			// Each chunk is preceded by one char giving its length, so offset first steps past
			// that char and then takes chunkLength chars.
			offset++;
			String chunk = encoded.substring(offset, offset + chunkLength);
			int pass = -1;
			while (true) {
				int mode = pass;
				int unusedMode = pass;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int position = 0;
				int limit = charCount;
				char[] buffer = chars;
				int salt = key;
				int checking;
				// checking alternates between testing whether every char is done and XOR-ing one
				// more char; a chunk longer than one char starts with the test.
				if (charCount <= 1) {
					checking = 0;
				} else {
					checking = 1;
				}
				while (true) {
					if (checking != 0) {
						int currentLimit = limit;
						char[] currentBuffer = buffer;
						int currentSalt = salt;
						limit = currentLimit;
						if (currentLimit <= position) {
							String value = new String(buffer).intern();
							int remaining = limit;
							// mode is -1 during the first source, so the default case runs; when
							// that source ends it resets offset and length to the second source,
							// whose pass 0 later stores the table and leaves the loop.
							switch (mode) {
								case 0:
									decoded[index++] = value;
									if ((offset += chunkLength) < encodedLength) {
										chunkLength = encoded.charAt(offset);
										break;
									}
									labels = decoded;
									break outer;
								default:
									decoded[index++] = value;
									if ((offset += chunkLength) < encodedLength) {
										chunkLength = encoded.charAt(offset);
										continue outer;
									}
									encoded = "";
									encodedLength = ""
											.length();
									chunkLength = '\u0015';
									offset = -1;
									break;
							}
							key = 24;
							offset++;
							chunk = encoded.substring(offset, offset + chunkLength);
							pass = 0;
							break;
						}
						checking = 0;
						continue;
					}
					int saltValue = salt;
					char[] target = buffer;
					int targetIndex = position;
					while (true) {
						char[] targetChars = target;
						int charIndex = targetIndex;
						int saltMask = saltValue;
						char original = target[targetIndex];
						int mask;
						// The mask cycles through seven values by position, so position 8 uses
						// mask 127.
						switch (position % 7) {
							case 0:
								mask = 122;
								break;
							case 1:
								mask = 127;
								break;
							case 2:
								mask = 61;
								break;
							case 3:
								mask = 92;
								break;
							case 4:
								mask = 120;
								break;
							case 5:
								mask = 30;
								break;
							default:
								mask = 109;
								break;
						}
						// Each char is XOR-ed with key ^ mask; at position 8 with key 30 that is
						// 30 ^ 127 = 97.
						targetChars[charIndex] = (char) (original ^ (saltMask ^ mask));
						position++;
						if (salt != 0) {
							checking = 1;
							break;
						}
						saltValue = salt;
						target = buffer;
						targetIndex = salt;
					}
				}
			}
		}
	}

	public ReportToolBar(WindowController appContext, int iconSize, Project2 host) {
		super(appContext, iconSize);
		// A null host throws NullPointerException here, before any button is built.
		this.host = Objects.requireNonNull(host);
		init();
	}

	@Override
	public final boolean init() {
		// Call order fixes the button order; the separators added inside addApplyButton and
		// addOpenOutputButton sit directly before those buttons.
		addSaveButton();
		addReloadButton();
		addPrintButton();
		addShareButton();
		addApplyButton();
		addExportCsvButton();
		addOpenOutputButton();
		addScanButton();
		return true;
	}

	private void addSaveButton() {
		final List enabledIconPaths =   ButtonFactory.iconPaths(new String[]{labels[15]});
		saveButton = ButtonFactory.createButton(LocalizedMessage.EMPTY, enabledIconPaths, getIcon(), null, null,
				new LocalizedMessage(labels[14]), getIconSize());
		saveButton.addActionListener(event -> {

			final LocalizedMessage ef = new LocalizedMessage(labels[10]);

			OpenProjects.getInstance().exportTo(host, ef);

		});
		add(saveButton);
	}

	private void addReloadButton() {
		final List enabledIconPaths =   ButtonFactory.iconPaths(new String[]{labels[12]});
		reloadButton = ButtonFactory.createButton(LocalizedMessage.EMPTY, enabledIconPaths, getIcon(), null, null,
				new LocalizedMessage(labels[20]), getIconSize());
		reloadButton.addActionListener(event -> OpenProjects.getInstance().scan(host));
		add(reloadButton);
	}

	private void addPrintButton() {

		// With the flag off, printButton stays null and nothing is added.
		if (!Feature2.MSCREATOR.isEnabled()) {
			return;
		}
		final List enabledIconPaths = ButtonFactory.iconPaths(new String[]{labels[4]});
		printButton = ButtonFactory.createButton(LocalizedMessage.EMPTY, enabledIconPaths, "", null, null,
				new LocalizedMessage(labels[3]), getIconSize());
		// The handler casts host to ProjectInfo2 on each click, not at construction.
		printButton.addActionListener(event -> DataSet.open((ProjectInfo2) host));
		add(printButton);
	}

	private void addShareButton() {
		final ApplicationState settings = ApplicationState.get();
		// && binds tighter than ||, so this returns when settings is null, or when it is not
		// loaded and the flag is off; a loaded state adds the button whatever the flag.
		if (settings == null || !settings.isLoaded() && !Feature2.MSCREATOR.isEnabled()) {
			return;
		}
		final List enabledIconPaths = ButtonFactory.iconPaths(new String[]{labels[16]});
		printButton = ButtonFactory.createButton(LocalizedMessage.EMPTY, enabledIconPaths, "", null, null,
				new LocalizedMessage(labels[2]), getIconSize());
		printButton.addActionListener(event -> host.reloadPointCloud());
		add(printButton);
	}

	private void addApplyButton() {
		add(new JToolBar.Separator());

		final List enabledIconPaths = ButtonFactory.iconPaths(new String[]{labels[6]});
		applyButton = ButtonFactory.createButton(LocalizedMessage.EMPTY, enabledIconPaths, getIcon(), null, null,
				new LocalizedMessage(labels[5]), getIconSize());
		applyButton.addActionListener(event -> {
			// The importer is fetched or created on each click and then shown through the current
			// application state.
			final RvInterface d1 = host.getOrCreateCSVImporter();
			RvAppState.getCurrent().showInterface(d1);
		});
		add(applyButton);
	}

	private void addExportCsvButton() {

		// The root is read once here; the handler keeps this node, so a later change to the site
		// structure does not reach the button.
		final RvSiteStructureNode o = host.getSiteStructure().operationalRoot();
		if (o == null) {
			return;
		}

		final LocalizedMessage ef = new LocalizedMessage(labels[1]);
		final List enabledIconPaths = ButtonFactory.iconPaths(new String[]{labels[11]});
		exportCsvButton = ButtonFactory.createButton(LocalizedMessage.EMPTY, enabledIconPaths, getIcon(), null,
				null,
				ef, getIconSize());
		exportCsvButton.addActionListener(event -> exportCsv(o, ef));
		add(exportCsvButton);
	}




	private void addScanButton() {

		final LocalizedMessage ef = new LocalizedMessage(labels[7]);
		final List enabledIconPaths = ButtonFactory.iconPaths(new String[]{labels[18]});
		scanButton = ButtonFactory.createButton(LocalizedMessage.EMPTY, enabledIconPaths, "", null, null,
				ef, getIconSize());

		// Both folder paths are resolved once at construction under the project data dir obtained
		// with false, using folder names from the table.
		final String inputPath = host != null
				? host.getProjectDataDir(false).
						resolve(labels[0]).toAbsolutePath().toString()
				: "";

		final String outputPath = host != null
				? host.getProjectDataDir(false).
						resolve(labels[8]).toAbsolutePath().toString()
				: "";

		scanButton.addActionListener(event -> {
			final String command =
					labels[9];
			// The command template is formatted with two key and value pairs, the input folder key
			// with inputPath and the output folder key with outputPath.
			CollectionUtil.format(command, new String[]{MySurveyImportParameters.FOLDER_INPUT_PATH.defaultKey(), inputPath, MySurveyImportParameters.FOLDER_OUTPUT_PATH.defaultKey(), outputPath});
		});

		// The button is always added but stays disabled on a read-only platform or when the scan
		// flag is off.
		scanButton.setEnabled(!PlatformInfo.isReadOnly() && Feature2.MSCREATOR_SCAN.isEnabled());
		add(scanButton);

	}

	private void addOpenOutputButton() {
		add(new JToolBar.Separator());

		final LocalizedMessage ef = new LocalizedMessage(labels[13]);
		final List enabledIconPaths = ButtonFactory.iconPaths(new String[]{labels[19]});
		openOutputButton = ButtonFactory.createButton(LocalizedMessage.EMPTY, enabledIconPaths, "", null, null, ef, getIconSize());
		// This path is the data dir obtained with true, used as is without a sub-folder.
		final String outputPath = host != null
				? host.getProjectDataDir(true).toAbsolutePath().toString()
				: "";
		openOutputButton.addActionListener(event -> {
			final String command =
					labels[17];
			CollectionUtil.format(command, new String[]{MySurveyImportParameters.FOLDER_OUTPUT_PATH.defaultKey(), outputPath});

		});
		openOutputButton.setEnabled(!PlatformInfo.isReadOnly() && Feature2.MSCREATOR_SCAN.isEnabled());
		add(openOutputButton);
	}

	/**
	 * Static, so the same export is usable without a toolbar instance; it passes the node and
	 * message straight to ManagerToolBar.
	 */
	public static void exportCsv(RvSiteStructureNode o, LocalizedMessage ef) {
		ManagerToolBar.exportPovsRecursively(o, ef);
	}

}
