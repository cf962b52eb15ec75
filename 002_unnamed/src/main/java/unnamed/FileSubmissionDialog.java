package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

import subscriptions.SubscriptionMode;
import subscriptions.ValidationWorkflowManager.ValidationStatus;

public class FileSubmissionDialog extends JDialog implements KeyHandler {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final AppPaths workspace;

	ActionListener cancelListener = event -> cancel();

	private boolean dirty = false;
	private JButton submitButton;
	private JTextField pathField;
	private JTextField nameField;

	@NotNull
	private final ProjectDocument document;
	private JTextField folderField;

	private JTextField infoField;

	@NotNull
	private ExportResult result = new ExportResult();

	private JTextArea descriptionArea;

	private String baseName = "";

	private JButton removeButton;

	private JButton saveButton;
	private final ButtonGroup modeGroup = new ButtonGroup();
	private SubscriptionMode validationMode = SubscriptionMode.DEFAULT;
	private ProjectRef config;
	private ShareHandler registry;
	private boolean pending;

	private boolean readOnly = false;

	@Nullable
	private FileItem currentItem;
	JComboBox<File> folderCombo;
	JTextField placeholderField = new JTextField();

	private static volatile int[] modeOrdinalMap;
	private static final String[] strings;

	static {
		String[] decoded = new String[111];
		int count = 0;
		// each part is a sequence of length-prefixed chunks, the first chunk's length is given separately
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\f';
		int position = -1;
		int key = 53;
		boolean secondPart = false;
		while (true) {
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			char[] chars = chunk.toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 25;
					break;
				case 1:
					mask = 19;
					break;
				case 2:
					mask = 14;
					break;
				case 3:
					mask = 67;
					break;
				case 4:
					mask = 32;
					break;
				case 5:
					mask = 15;
					break;
				default:
					mask = 55;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < encodedLength) {
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0006';
			position = -1;
			key = 75;
			secondPart = true;
		}
		strings = decoded;
	}

	public FileSubmissionDialog(@Nullable Window window, @NotNull AppDirectories directories,
			@NotNull ProjectDocument document) {
		this(window, directories, false, document);
		currentItem = loadRecord(this.document);
		buildLayout(window);
	}

	public FileSubmissionDialog(@Nullable Window window, @NotNull AppPaths paths, @NotNull FileItem item,
			boolean readOnly) {
		this(window, paths, readOnly, item.getDocument(true));
		currentItem = item;
	}

	private FileSubmissionDialog(@Nullable Window window, @NotNull AppPaths paths, boolean readOnly,
			@NotNull ProjectDocument document) {
		super(window, Dialog.ModalityType.APPLICATION_MODAL);
		this.document = Objects.requireNonNull(document);
		workspace = Objects.requireNonNull(paths);

		setIconImage(Toolkit.getDefaultToolkit().getImage(FileSubmissionDialog.class.getResource(strings[34])));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		config = AppContext.current().projectRef();
		validationMode = config.getValidationMode();
		registry = config.getShareHandler();

		this.readOnly = readOnly;
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		rootPane.registerKeyboardAction(cancelListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		addWindowListener(new MainCloseListener<>(this));
	}

	protected static FileItem loadRecord(ProjectDocument document) {
		FileItem item = null;
		if (document != null) {
			Object path = document.getValue(DateField.PATH_KEY);
			if (path != null) {
				Path location = Paths.get(path.toString());
				item = FileItem.find(location, null);
			}
		}
		return item;
	}

	public final void buildLayout(Window window) {
		try {
			setBounds(100, 100, 550, 400);

			ComponentSpec spec = new ComponentSpec(strings[83], strings[0], strings[84]);
			getContentPane().setLayout(spec.build());

			JPanel modePanel = new JPanel();
			modePanel.setFocusTraversalKeysEnabled(false);
			modePanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			getContentPane().add(modePanel, strings[98]);
			modePanel.setLayout(new MigLayout("", strings[89], strings[81]));

			JLabel modeLabel = new JLabel(LocalizedMessage.format(strings[108]));
			modePanel.add(modeLabel, strings[69]);

			JRadioButton rdbtnPending = new JRadioButton(LocalizedMessage.format(strings[94]));
			JRadioButton rdbtnDefault = new JRadioButton(LocalizedMessage.format(strings[21]));

			pathField = new JTextField();
			pathField.setEnabled(false);
			pathField.setEditable(false);

			ActionListener syncModeSelection = event -> {
				if (rdbtnPending.isSelected()) {
					pending = true;
					pathField.setEnabled(false);
				}
				if (rdbtnDefault.isSelected()) {
					pending = false;
					pathField.setEnabled(false);
				}
			};

			modeGroup.add(rdbtnPending);
			modePanel.add(rdbtnPending, strings[25]);
			rdbtnPending.addActionListener(syncModeSelection);

			rdbtnDefault.setSelected(true);
			modeGroup.add(rdbtnDefault);
			modePanel.add(rdbtnDefault, strings[36]);
			rdbtnDefault.addActionListener(syncModeSelection);

			// initial state based on the configured validation mode
			switch (getModeOrdinalMap()[validationMode.ordinal()]) {
			case 1: // DEFAULT
				if (!rdbtnDefault.isSelected()) {
					rdbtnDefault.setSelected(true);
				}
				rdbtnDefault.setEnabled(true);
				rdbtnPending.setEnabled(false);
				pending = false;
				break;
			case 2: // VALIDATION
				rdbtnDefault.setEnabled(true);
				rdbtnPending.setEnabled(true);
				pending = false;
				if (hasInFlightStatus(document)) {
					rdbtnDefault.setEnabled(false);
					rdbtnDefault.setSelected(false);
					rdbtnPending.doClick();
				}
				break;
			case 3: // MANDATORYVALIDATION
				if (!rdbtnPending.isSelected()) {
					rdbtnPending.setSelected(true);
				}
				rdbtnDefault.setEnabled(false);
				pending = true;
				break;
			default:
				if (Log.Logger2 != null) {
					Log.Logger2.error(strings[59]);
				}
				break;
			}

			if (readOnly) {
				rdbtnPending.doClick();
				rdbtnPending.setVisible(false);
				rdbtnDefault.setVisible(false);
				modeLabel.setText(strings[110]);
			}

			JPanel folderDisplayPanel = new JPanel();
			getContentPane().add(folderDisplayPanel, strings[95]);
			folderDisplayPanel.setLayout(new MigLayout("", strings[5], strings[1]));

			JLabel iconLabel = new JLabel("");
			iconLabel.setIcon(IconLoader.load(strings[75], strings[7], 18));
			folderDisplayPanel.add(iconLabel, strings[50]);

			folderDisplayPanel.add(pathField, strings[104]);
			Path defaultPath = defaultFolder();
			if (!CollectionUtil.isEmptyPath(defaultPath)) {
				pathField.setText(defaultPath.toString());
			}
			populateFolders();

			JPanel metadataPanel = new JPanel();
			getContentPane().add(metadataPanel, strings[102]);
			metadataPanel.setLayout(new MigLayout("", strings[48], strings[68]));

			metadataPanel.add(new JLabel(LocalizedMessage.format(strings[13])), strings[15]);

			nameField = new JTextField();
			metadataPanel.add(nameField, strings[76]);

			metadataPanel.add(new JLabel(LocalizedMessage.format(strings[33])), strings[46]);

			metadataPanel.add(new JLabel(LocalizedMessage.format(strings[86])), strings[77]);

			infoField = new JTextField();
			infoField.setEditable(false);
			metadataPanel.add(infoField, strings[71]);

			metadataPanel.add(folderField = new JTextField(), strings[8]);

			JPanel prerequisitesPanel = new JPanel();
			prerequisitesPanel.setBorder(new TitledBorder(null, LocalizedMessage.format(strings[18]),
					TitledBorder.LEADING, TitledBorder.TOP, null, null));
			getContentPane().add(prerequisitesPanel, strings[19]);
			prerequisitesPanel.setLayout(new MigLayout(strings[61], strings[43], strings[43]));

			descriptionArea = new JTextArea();
			SwingStyles.listenTextChanges(descriptionArea, event -> updateSaveButton());
			prerequisitesPanel.add(descriptionArea, strings[104]);

			JPanel accessPanel = new JPanel();
			getContentPane().add(accessPanel, strings[52]);
			accessPanel.setLayout(new MigLayout("", strings[23], strings[65]));

			JCheckBox isPrivate = new JCheckBox(LocalizedMessage.format(strings[42]));
			isPrivate.setEnabled(false);
			accessPanel.add(isPrivate, strings[15]);

			JPanel lowerActionsPanel = new JPanel();
			getContentPane().add(lowerActionsPanel, strings[100]);
			lowerActionsPanel.setLayout(new MigLayout(strings[105], strings[106], strings[43]));

			if (!readOnly) {
				submitButton = new JButton(LocalizedMessage.format(strings[47]));
				submitButton.setIcon(IconLoader.load(strings[24], strings[80], 16));
			} else {
				submitButton = new JButton(LocalizedMessage.format(strings[10]));
				submitButton.setIcon(IconLoader.load(strings[38], strings[82], 16));
			}

			submitButton.setToolTipText(strings[6]);
			submitButton.setActionCommand(strings[53]);
			submitButton.setEnabled(true);
			submitButton.addActionListener(event -> {
				if (!nameField.getText().isEmpty()) {
					submit();
				} else {
					JOptionPane.showMessageDialog(this, strings[27], strings[17], JOptionPane.ERROR_MESSAGE);
				}
			});
			lowerActionsPanel.add(submitButton, strings[20]);

			JButton cancelButton = new JButton(LocalizedMessage.format(strings[26]));
			cancelButton.setIcon(IconLoader.load(strings[24], strings[72], 16));
			cancelButton.setActionCommand(strings[109]);
			cancelButton.addActionListener(event -> cancel());

			cancelButton.setToolTipText(strings[103]);
			lowerActionsPanel.add(cancelButton, strings[104]);
			if (!readOnly) {
				removeButton = new JButton(LocalizedMessage.format(strings[9]));
				removeButton.setIcon(IconLoader.load(strings[24], strings[79], 24));
				removeButton
						.setRolloverIcon(IconLoader.load(strings[24], strings[2], 24));

				removeButton.setActionCommand(strings[85]);
				removeButton.addActionListener(event -> remove());
				lowerActionsPanel.add(removeButton, strings[73]);
			} else {
				saveButton = new JButton(LocalizedMessage.format(strings[39]));
				saveButton.setEnabled(!descriptionArea.getText().isEmpty());
				saveButton.setIcon(IconLoader.load(strings[62], strings[78], 24));
				saveButton.setRolloverIcon(IconLoader.load(strings[62], strings[3], 24));

				saveButton.setActionCommand(strings[60]);
				saveButton.addActionListener(event -> {
					if (currentItem != null) {
						currentItem.setDescription(descriptionArea.getText());
						registry.refuseFile(currentItem);
						currentItem.saveItem();
						close();
					} else if (Log.Logger2 != null) {
						Log.Logger2.error(strings[101]);
					}
				});
				lowerActionsPanel.add(saveButton, strings[107]);
			}
			if (removeButton != null && pending) {
				removeButton.setEnabled(false);
			}

			setLocationRelativeTo(window);
			refreshFields();
		} catch (Exception e) {
			Log.Logger2.error(Log.stackTraceOf(e));
		}
	}

	private void populateFolders() {
		// get all folders in app path
		File[] archiveFolders = listFolders(new File[0]);

		JPanel folderSelectionPanel = new JPanel();
		getContentPane().add(folderSelectionPanel, strings[29]);
		folderSelectionPanel.setLayout(new MigLayout("", strings[51], strings[23]));

		folderSelectionPanel.add(new JLabel(LocalizedMessage.format(strings[45])), strings[28]);
		folderCombo = new JComboBox<>(archiveFolders);
		folderCombo.setRenderer((list, value, index, isSelected, cellHasFocus) -> {
			JLabel label = new JLabel();
			if (value != null) {
				if ((index == -1 && folderCombo.getSelectedIndex() == 0) || index == 0) {
					label.setText(" ");
				} else
					label.setText(value.getName());
			}
			return label;
		});

		folderCombo.addActionListener(event -> {
			if (folderCombo.getSelectedItem() != null) {
				pathField.setText(folderCombo.getSelectedItem().toString());
			}
		});

		File defaultSelection = defaultFolder().toFile();
		folderCombo.setSelectedItem(defaultSelection);

		folderSelectionPanel.add(folderCombo, strings[107]);

		JButton addFolderButton = new JButton(strings[37]);
		addFolderButton.addActionListener(event -> {
			Path created = createFolder();
			if (created != null) {
				DefaultComboBoxModel<File> model = (DefaultComboBoxModel<File>) folderCombo.getModel();
				model.removeAllElements();
				for (File f : listFolders(archiveFolders)) {
					model.addElement(f);
				}
				model.setSelectedItem(created.toFile());
			}
		});
		folderSelectionPanel.add(addFolderButton, strings[58]);

		folderCombo.setEnabled(!document.isLocked());
		addFolderButton.setEnabled(!document.isLocked());
	}

	private Path defaultFolder() {

		Path filePath = Paths.get(document.getField(DateField.PATH_KEY));
		Path result = null;
		if (filePath != null) {
			result = filePath.getParent();
		}
		if (result == null) {
			result = workspace.getRoot();
		}
		return result;
	}

	public Path createFolder() {
		Consumer<FilterPanel> callback = panel -> {
			String input = panel.getInput();
			if (Pattern.compile(strings[56]).matcher(input).find()) {
				panel.setMessage(LocalizedMessage.format(strings[88]));
				SwingUtilities.invokeLater(panel::pack);
				return;
			} else {
				Path subDir = workspace.getRoot().resolve(input);
				if (CollectionUtil.isBlank(input)) {
					panel.setMessage(LocalizedMessage.format(strings[92]));
				} else  if (FileUtil.exists(subDir)) {
					panel.setMessage(LocalizedMessage.format(strings[70]));
					SwingUtilities.invokeLater(panel::pack);
				} else {
					panel.dispose();
				}
			}
		};
		FilterPanel dialog = new FilterPanel(LocalizedMessage.format(strings[87]),
				LocalizedMessage.format(strings[14]), callback);
		String folderName = FileUtil.sanitize(dialog.showFor(this)).toString();
		Path result = null;

		if (!CollectionUtil.isBlank(folderName)) {
			try {
				if (FileUtil.exists(result)) {
					Log.Logger2.error(LocalizedMessage.format(strings[66]));
				} else {
					result = Files.createDirectories(workspace.getRoot().resolve(folderName));
				}

			} catch (Exception e) {
				Log.Logger2.error(LocalizedMessage.format(strings[32]));
			}
		}

		return result;
	}

	private File[] listFolders(@NotNull File[] archiveFolders) {

		Path workspaceDir = workspace.getRoot();
		if (workspaceDir != null) {
			File workspaceFile = workspaceDir.toFile();
			if (workspaceFile != null && workspaceFile.exists() && workspaceFile.isDirectory()) {
				File[] dirs = workspaceFile.listFiles(File::isDirectory);
				if (dirs != null) {
					archiveFolders = new File[dirs.length + 1];
					archiveFolders[0] = workspace.getRoot().toFile();
					for (int i = 1; i <= dirs.length; i++) {
						archiveFolders[i] = dirs[i - 1];
					}
				}
			}
		}
		return archiveFolders;
	}

	private void updateSaveButton() {
		if (saveButton != null)
			saveButton.setEnabled(!descriptionArea.getText().isEmpty());
	}

	private void refreshFields() {
		try {
			dirty = false;
			if (removeButton != null)
				removeButton.setVisible(false);
			String description = document.getInfo();
			String metadata;
			String fileName;

			if (currentItem != null) {
				setTitle(LocalizedMessage.format(strings[99]));
				metadata = currentItem.getFolder();
				fileName = FileUtil.stripExtension(currentItem.getLocation().getFileName().toString());
				if (removeButton != null) {
					if (document.isLocked())
						removeButton.setVisible(true);
				}
			} else {
				setTitle(LocalizedMessage.format(strings[12]));
				metadata = resolveFolderName();
				String defaultFolderName = workspace.getUserName();
				String append = strings[67] + metadata;
				if (!metadata.equals(defaultFolderName)) {
					append += strings[64] + defaultFolderName + "";
				}
				fileName = document.getInfo() + append;
				String path = document.getField(DateField.PATH_KEY);
				if (!CollectionUtil.isBlank(path)) {
					baseName = FilenameUtils.getBaseName(path);
					// document has a renamed file, don't change name
					fileName = baseName;
					if (!readOnly) {
						metadata = document.getField(DateField.ALT_KEY);
					}
					if (removeButton != null)
						removeButton.setVisible(true);
					submitButton.setText(LocalizedMessage.format(strings[55]));
				}
			}

			infoField.setText(description);
			infoField.setToolTipText(strings[90]);
			folderField.setText(metadata);
			folderField.setToolTipText(strings[40]);
			String sanitizedName = FileUtil.sanitize(fileName).toString();
			nameField.setText(sanitizedName);
			nameField.setToolTipText(strings[96]);
			descriptionArea.setText(currentItem != null ? currentItem.getDescription() : "");
			descriptionArea.setToolTipText(strings[22]);
			Path defaultPath = defaultFolder();
			if (!CollectionUtil.isEmptyPath(defaultPath)) {
				pathField.setText(defaultPath.toString());
			}
			pathField.setToolTipText(strings[41]);

		} catch (Exception e) {
			Log.Logger2.error(strings[35] + Log.stackTraceOf(e));
		}

	}

	private String resolveFolderName() {
		String archiveName = workspace.getFolderName();
		if (CollectionUtil.isBlank(archiveName)) {
			archiveName = workspace.getUserName();
		}
		return archiveName;
	}

	public void submit() {
		if (folderCombo.getSelectedItem() == null) {
			return;
		}
		Path targetFolder = ((File) folderCombo.getSelectedItem()).toPath();
		String cleanedSuffix = FileUtil.sanitize(nameField.getText()).toString();
		Path resolvedName = targetFolder.resolve(ReportWriter.groupLabelX.toFileName(cleanedSuffix, false));

		currentItem = FileItem.find(resolvedName, null);
		if (currentItem == null) {
			createRecord(targetFolder, cleanedSuffix);
		}
		touchRecord();
		if (!canProceed()) {
			return;
		}

		String fileInfo = buildStatus();
		String metadata = folderField.getText();
		String annotations = "";
		boolean pendingFile = pending || readOnly;

		ExportResult exportResult = ExportTasks.runExport(this, document, workspace, cleanedSuffix, targetFolder,
				metadata, annotations, descriptionArea.getText(), currentItem, pendingFile, fileInfo);
		if (currentItem.getState() != null && currentItem.getState().equals(SubmissionState.ERROR)) {
			if (FileUtil.isFile(resolvedName)) {
				currentItem.setState(null, true);
			}
			currentItem.saveItem();
		}
		handleResult(exportResult);
		close();
	}

	public void close() {
		setVisible(false);
		dispose();
	}

	public void createRecord(Path targetFolder, String currentFileName) {
		Project2 project = document.getProject();
		String dirName = targetFolder != null && targetFolder.getFileName() != null
				? targetFolder.getFileName().toString()
				: "";
		currentItem = FileItem.create(targetFolder.resolve(currentFileName + strings[16]),
				ElementType.Subscriptions, project);
		if (readOnly) {
			currentItem.setState(SubmissionState.PENDING, true);
		}
		currentItem.setName(currentFileName);
		currentItem.setOwner(document.getOwner());
		currentItem.setCreator(AppPaths.current().getUserName());
		currentItem.setModifier(AppPaths.current().getUserName());
		currentItem.setFolder(workspace.getDirectoryName());
		currentItem.setMachineId(SettingsRegistry.getSuffix());
		currentItem.setParent(dirName);
	}

	private void touchRecord() {
		document.setTimestamp(new Date(), false);
		currentItem.setOwner(document.getOwner());
		currentItem.setDescription(descriptionArea.getText());
		currentItem.setStatus(ItemStatus.UP_TO_DATE);
	}

	public boolean hasRecord() {

		if (currentItem != null) {
			return currentItem.isValid();
		} else {
			return false;
		}
	}

	private boolean canProceed() {
		if (baseName.isEmpty())
			return true;
		if (registry == null) {
			hasRecord();
			return true;
		}
		if (pending && document.getParent().getTypeId() == ElementType.ValidationProcess.code()) {
			submitButton.setEnabled(false);
			JOptionPane.showMessageDialog(this, strings[11],
					strings[54], JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	private String buildStatus() {
		String fileStatus = "";
		if (pending) {
			String validationState = String.valueOf(ValidationStatus.Pending);
			fileStatus = strings[30] + validationState;
		}
		if (readOnly) {
			String validationState = String.valueOf(ValidationStatus.Validated);
			long revision = currentItem.getRevision();
			fileStatus = strings[63] + validationState + strings[93]
					+ revision;
			currentItem.saveItem();
		}
		return fileStatus;
	}

	private void handleResult(@NotNull ExportResult copy) {
		if (copy.getOutcome() == ExportOutcome.FILEOK) {
			result = copy;
			currentItem.saveItem();
			if (!readOnly)
				return;
			registry.exportFile(currentItem);
			return;
		}
		copy.getReporter().report(LocalizedMessage.format(strings[97]));
		JOptionPane.showMessageDialog(this,
				LocalizedMessage.format(strings[4]),
				LocalizedMessage.format(strings[31]), JOptionPane.ERROR_MESSAGE);
	}

	final void cancel() {
		int option = 0;
		if (dirty) {
			option = JOptionPane.showConfirmDialog(this, LocalizedMessage.format(strings[91]),
					LocalizedMessage.format(""), JOptionPane.OK_CANCEL_OPTION);
		}
		if (option == JOptionPane.OK_OPTION) {
			result.setOutcome(ExportOutcome.CANCELED);
			close();
		}
	}

	private MigrationResult remove() {
		int option = JOptionPane.showConfirmDialog(this, LocalizedMessage.format(strings[44]),
				LocalizedMessage.format(strings[74]), JOptionPane.OK_CANCEL_OPTION);
		if (option != JOptionPane.OK_OPTION)
			return MigrationResult.SKIP;
		if (hasRecord()) {
			result.setOutcome(ExportOutcome.REMOVED);
			close();
			return MigrationResult.SUCCESS;
		} else {
			JOptionPane.showMessageDialog(this,
					strings[57],
					strings[49],
					JOptionPane.WARNING_MESSAGE);
			return MigrationResult.FAIL;
		}
	}

	private static boolean hasInFlightStatus(ProjectDocument document) {
		if (document.getStatusText() == null)
			return false;
		if (document.getStatusText().toUpperCase().contains(ExportOutcome.INPENDING.name())
				|| document.getStatusText().toUpperCase().contains(ExportOutcome.INREFUSED.name())
				|| document.getStatusText().toUpperCase().contains(ExportOutcome.INVALIDATED.name())
				|| document.getStatusText().toUpperCase().contains(ExportOutcome.OUTPENDING.name())
				|| document.getStatusText().toUpperCase().contains(ExportOutcome.OUTREFUSED.name())
				|| document.getStatusText().toUpperCase().contains(ExportOutcome.OUTVALIDATED.name()))
			return true;
		return false;
	}

	public ExportResult showAndGet() {
		setVisible(true);
		return result;
	}

	@Override
	public void setVisible(boolean add) {
		if (add) {
			ApplicationState.instance().register(this);
		} else {
			ApplicationState.instance().unregister(this);
		}
		super.setVisible(add);
	}

	@Override
	public boolean handleKey(KeyEvent event) {
		return true;
	}

	static int[] getModeOrdinalMap() {
		int[] arr;
		return (arr = modeOrdinalMap) == null ? setOrdinalArray() : arr;
	}

	private static int[] setOrdinalArray() {
		int[] iArr = new int[SubscriptionMode.values().length];
		try {
			iArr[SubscriptionMode.DEFAULT.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			iArr[SubscriptionMode.MANDATORYVALIDATION.ordinal()] = 3;
		} catch (NoSuchFieldError e2) {
		}
		try {
			iArr[SubscriptionMode.VALIDATION.ordinal()] = 2;
		} catch (NoSuchFieldError e3) {
		}
		modeOrdinalMap = iArr;
		return iArr;
	}
}
