package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import tuples.Matrices.Mat4d;
import tuples.Vectors.Vector3d;

import javafx.stage.FileChooser;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

/** Dialog for importing one or more files. */
public class ImportDialog extends FileChooserDialog implements KeyHandler
{
    private static final boolean verbose = false;

    private static final boolean autoSelect = true;

    public static final DefaultItem DEFAULT_PROFILE;

    private static boolean objectsAllowed = true;

    private static final long serialVersionUID = 1L;

    /** Progress dialog shown while the import runs. */
    @Nullable
    public ProgressDialog progressDialog = null;

    /** Instance of the file processing class. */
    @Nullable
    QueueRunner importWorker = null;
    private JButton importButton, cancelButton;

    private JTextField pathField;
    private JLabel countLabel;

    private JCheckBox subfoldersBox, overwriteBox, useDefaultBox;
    @Nullable
    private JCheckBox preferenceBox;
    private JComboBox<LengthUnit> unitBox;
    private JComboBox<Element2> profileBox;
    private JCheckBox alwaysBox;

    /** Directories passed to the file chooser. */
    private AppDirectories settings;

    private AppContext context;

    private JPanel fieldsPanel = null, optionsPanel = null;

    private static LicenseSource sharedState = null;

    /** Reference to the dialog escape logic. */
    ActionListener escapeAction = event -> dispose();

    private Vector3d startOffset, endOffset;

    /** Previously selected file or folder. */
    @Nullable
    protected static File selectedFile = null;

    /** Previously selected file type filter. */
    @Nullable
    protected static FileChooser.ExtensionFilter selectedFilter = null;

    /** Items whose results are summarized after the import. */
    private List<FileTransfer> importedItems;
    private static final String[] strings;

    static
    {
        // Decodes the string table from two packed sources.
        final String[] decoded = new String[77];
        final int[] mask = {113, 101, 94, 20, 96, 53, 16};
        int count = 0;
        String source = "";
        int length = source.length();
        char chunk = '\f';
        int key = 105;
        boolean lastSource = false;
        int pos = -1;

        while (true) {
            pos++;
            final char[] chars = source.substring(pos, pos + chunk).toCharArray();
            int index = 0;
            do {
                chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();

            if ((pos += chunk) < length) {
                chunk = source.charAt(pos);
                continue;
            }
            if (lastSource) {
                break;
            }
            lastSource = true;
            source = "";
            length = source.length();
            chunk = '\'';
            key = 126;
            pos = -1;
        }
        strings = decoded;

        DEFAULT_PROFILE = new DefaultItem(null, null, ItemOrigin.USER_DEFINED, strings[12], null);
        objectsAllowed = true;
        sharedState = null;
        selectedFile = null;
        selectedFilter = null;
    }

    /** Shows the import dialog for a number of files or a whole folder.
      * Initiates the import when the import button is pressed inside the dialog.
      *
      * @param source Owner window.
      * @param source2 Context manager instance.
      * @param source3 Directories passed to the file chooser.
      */
    public static void show(ManagedFrame source, AppContext source2, AppDirectories source3) {
        new ImportDialog(source,source2, source3).reopen(true, true);
    }


    /** Initializes a new dialog using the given owner and its location. */
    public ImportDialog(final Window owner, AppContext context2, AppDirectories settings2)
    {
        super(owner, context2);

        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.setResizable(true);
        this.setIconImage(Toolkit.getDefaultToolkit().getImage(ResourceLoader.toUrl(strings[46])));
        this.setTitle(SwingMessages.lookupOrDefault(strings[47]));

        this.settings = settings2;
        context = context2;
        startOffset = new Vector3d(0.0,0.0,0.0);
        endOffset = new Vector3d(0.0,0.0,0.0);

        final KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        this.rootPane.registerKeyboardAction(escapeAction, escape, JComponent.WHEN_IN_FOCUSED_WINDOW);

        this.getContentPane().setLayout(new net.miginfocom.swing.MigLayout
            (strings[62],strings[30],strings[63]));

        initialize();
        context.addDialog(this);
    }


    /** Initializes the field and button rows. */
    public void initialize()
    {
        buildInputRow();
        buildUnitRow();
        buildOptionsRow();
        buildButtonRow();

        this.pack();
    }


    public void showFiles(List<File> files) {
        this.m_vFiles = files;
        this.initialize();
        this.refreshFileList();
        this.setLocationRelativeTo(this);
        this.setVisible(true);
    }


    /** @return Import formats suitable for all the selected files. */
    protected Set<ExportFormat> matchingFormats() {
        Set<ExportFormat> result = new HashSet<>();

        for (File file : getFiles()) {
            for (ExportFormat format : ExportFormat.values()) {

                if (format.matches(file)) {
                    result.add(format);
                }
            }
        }
        return result;
    }


    /** Creates the textbox for all the currently selected paths. */
    private void buildInputRow()
    {
        if (countLabel != null) {
            return;
        }

        final JPanel inputPanel = new JPanel();
        inputPanel.setBorder(null);
        this.getContentPane().add(inputPanel, strings[14]);

        inputPanel.setLayout(new net.miginfocom.swing.MigLayout
            ("",strings[6],strings[52]));

        countLabel = new JLabel();
        inputPanel.add(countLabel, strings[2]);

        pathField = new JTextField();
        pathField.addKeyListener(new PathKeyListener(this::updateImportButton));
        inputPanel.add(pathField, strings[49]);
        pathField.setEditable(false);

        final JButton browseButton = new JButton();

        browseButton.addActionListener(event -> {
            showAt(ImportDialog.this,false);
        });

        browseButton.setIcon(IconLoader.getIcon(strings[33], strings[3], 16));
        browseButton.setMaximumSize(new java.awt.Dimension(30, 30));
        browseButton.setFocusPainted(false);

        inputPanel.add(browseButton, strings[23]);
        inputPanel.revalidate();
    }


    private void buildUnitRow() {
        if (fieldsPanel != null) {
            return;
        }
        this.fieldsPanel = new JPanel();
        this.getContentPane().add(fieldsPanel, strings[64]);
        fieldsPanel.setLayout(new MigLayout
            ("",strings[39],strings[48]));

        final JLabel unitsLabel = new JLabel(SwingMessages.lookupOrDefault(strings[13]));
        fieldsPanel.add(unitsLabel,strings[70]);

        unitBox = new JComboBox<>();
        unitBox.setModel(new DefaultComboBoxModel<>(LengthUnit.values()));
        unitBox.setSelectedItem(LengthUnit.METRE);
        fieldsPanel.add(unitBox, strings[9]);

        final JLabel profileLabel = new JLabel(LocalizedMessage.format(strings[36]));
        fieldsPanel.add(profileLabel,strings[45]);
        profileLabel.setToolTipText(LocalizedMessage.format(strings[72]));

        refreshProfiles(null);
        fieldsPanel.add(profileBox, strings[11]);
    }


    /** Method to (re)build the profile combo box.
      *
      * @param recall <code>true</code> to offer and select the default profile first,
      * <code>null</code> to create an empty box if none exists yet.
      */
    private void refreshProfiles(final Boolean recall) {
        Element2[] items = new Element2[]{DEFAULT_PROFILE};

        if (!Boolean.TRUE.equals(recall)) {
            items = new Element2[0];
        }

        if (profileBox == null) {
            profileBox = (recall == null) ? new JComboBox<>() : createProfileBox(items);
        }
        else {
            fillProfileBox(profileBox, items);
        }
        profileBox.setSelectedItem((items.length == 0) ? SessionContext.getInstance().getDefaultProfile() : items[0]);
    }


    protected boolean allFilesMatch(final ExportFormat format) {

        final Set<ExportFormat> set = matchingFormats();
        return ((set.size() == 1) && set.contains(format));
    }


    /** Displays the transform settings dialog. */
    private void openSettingsDialog()
    {
        final JFrame owner = ApplicationState.getInstance().getFrame();
        Project2 project = SessionContext.getProject();
        final TransformDialog dialog = new TransformDialog(owner, null, project, TransformMode.IMPORT);
        dialog.setOffset(startOffset);
        dialog.setPoint(endOffset);
        dialog.setOriginFrame((Element2)profileBox.getSelectedItem());
        dialog.setOriginUnit((LengthUnit)unitBox.getSelectedItem());
        dialog.setVisible(true);

        if (dialog.getState() == 2)
            {
            return;
        }
        startOffset = dialog.getOffset();
        endOffset = dialog.getPoint();
        profileBox.setSelectedItem(dialog.getOriginFrame());
        unitBox.setSelectedItem(dialog.getOriginUnit());
    }


    /** @return Initial location offset vector. */
    public Vector3d getStartOffset() {
        return startOffset;
    }


    /** @return Final location offset vector. */
    public Vector3d getEndOffset() {
        return endOffset;
    }


    /** Creates a new drop-down with the available profiles only.
      *
      * @return The filled input component.
      */
    public static JComboBox<Element2> createDefaultProfileBox() {
        return createProfileBox(new Element2[0]);
    }


    /** Creates a new drop-down for profile items.
      *
      * @param settings Extra items listed first, if available.
      *
      * @return The filled input component.
      */
    public static JComboBox<Element2> createProfileBox(Element2[] settings) {
        JComboBox<Element2> result = new JComboBox<>();
        fillProfileBox(result, settings);
        return result;
    }


    /** Combines the given items with the available profiles.
      *
      * @param settings Extra items listed first, if available.
      *
      * @return The combined entries.
      */
    public static Element2[] resolveProfiles(final Element2[] settings) {

        Element2[] defaults = SessionContext.getProfiles(true);

        if (settings == null) {
            return defaults;
        }
        return CollectionUtil.concat(settings,defaults);
    }


    /** Fills an existing drop-down with profile items.
      *
      * @param inputBox Drop-down to fill.
      * @param settings Extra items listed first, if available.
      */
    public static void fillProfileBox(JComboBox<Element2> inputBox, Element2[] settings) {

        inputBox.setRenderer(new DeviceRenderer());
        inputBox.setModel(new DefaultComboBoxModel<>(resolveProfiles(settings)));
    }


    /** Constructs the element displaying the import parameter checkboxes. */
    private void buildOptionsRow()
    {
        if (optionsPanel == null) {
            this.optionsPanel = new JPanel();
        }
        else {
            optionsPanel.removeAll();
        }
        this.getContentPane().add(optionsPanel, strings[60]);
        optionsPanel.setLayout(new MigLayout
            (strings[25], strings[37], ""));

        this.subfoldersBox = new JCheckBox(SwingMessages.lookupOrDefault(strings[18]));
        optionsPanel.add(this.subfoldersBox);

        this.alwaysBox = new JCheckBox(SwingMessages.lookupOrDefault(strings[54]));

        if (autoSelect) {
            alwaysBox.setSelected(true);
            alwaysBox.setEnabled(false);
        }
        optionsPanel.add(this.alwaysBox);

        this.overwriteBox = new JCheckBox(SwingMessages.lookupOrDefault(strings[22]));

        if (!verbose) {
            optionsPanel.add(this.overwriteBox);
            overwriteBox.setSelected(true);

            overwriteBox.setEnabled(objectsAllowed);
        }

        this.useDefaultBox = new JCheckBox(SwingMessages.lookupOrDefault(strings[73]));
        useDefaultBox.setSelected(true);
        optionsPanel.add(this.useDefaultBox);

        this.preferenceBox = new JCheckBox((Icon)null, RuleSetManager.getInstance().isEnabled());
        preferenceBox.setText(LocalizedMessage.format(strings[21]));
        preferenceBox.setToolTipText(LocalizedMessage.format(strings[19]));
        optionsPanel.add(this.preferenceBox);
    }


    /** Constructs the element displaying the confirm and cancel buttons. */
    private void buildButtonRow()
    {
        if (cancelButton != null) {
            return;
        }
        final JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(null);
        this.getContentPane().add(buttonPanel, strings[35]);

        buttonPanel.setLayout(new MigLayout
            ("", strings[58], strings[74]));

        this.cancelButton = new JButton(SwingMessages.lookupOrDefault(strings[76]));
        cancelButton.setIcon(IconLoader.getIcon(strings[67],
            strings[20], 12));
        buttonPanel.add(cancelButton, strings[17]);

        cancelButton.addActionListener((event) -> {
            this.dispose();
        });

        cancelButton.setActionCommand(strings[1]);
        this.importButton = new JButton(SwingMessages.lookupOrDefault(strings[50]));

        importButton.setIcon(IconLoader.getIcon(strings[0], strings[4], 16));
        buttonPanel.add(this.importButton, strings[51]);

        importButton.addActionListener((event) -> {
            this.startImport();
        });

        this.importButton.setActionCommand(strings[27]);
        this.getRootPane().setDefaultButton(this.importButton);
    }


    /** Enables the confirm button only if the first listed path exists. */
    final void updateImportButton()
    {
        boolean empty = false;
        String first = pathField.getText().trim();
        final String[] paths = pathField.getText().trim().split("");

        if ((paths != null) && (paths.length > 0)) {
            first = paths[0];
        }
        File file = new File(first);

        if (file.exists()) {
            empty = true;
        }
        this.importButton.setEnabled(empty);
    }


    /** Resets and possibly reopens the import dialog.
      * @param display <code>true</code> to choose files and show the dialog window.
      * @param clearList <code>true</code> to clear the input path.
      */
    public void reopen(final boolean display, final boolean clearList)
    {
        if (clearList) {
            pathField.setText("");
        }

        if (display) {
            showAt(this.getParent(), true);
        }
    }


    /** Lets the user choose files, then displays the dialog or disposes it if nothing was chosen.
      * @param parent Component the dialog is placed relative to, or <code>null</code> for the main frame.
      */
    private void showAt(Component parent, boolean immediate) {
        ProjectInfo2 info = OpenProjects.getInstance().getProjectInfo();

        final JFrame frame = context.getMainWindow();
        frame.setCursor(Cursor.getDefaultCursor());

        if (parent == null) {
            parent = frame;
        }
        selectedFile = FileChooserDialog.chooseFiles(selectedFile, settings, info);

        if (!hasSelection()) {
            dispose();
            return;
        }
        this.initialize();
        refreshFileList();
        this.setLocationRelativeTo(parent);
        this.setVisible(true);
    }


    /** Uses the current file list to refresh the path field, option boxes,
      * profile choices, file counter and button label.
      */
    public void refreshFileList()
    {
        overwriteBox.setEnabled(false);
        useDefaultBox.setEnabled(false);
        subfoldersBox.setEnabled(false);
        final StringBuilder builder = new StringBuilder();

        boolean filesImportable = true;
        boolean allowSubfolders = true;
        boolean allowDefaults = true;
        boolean mustBoundaries = true;
        boolean filesRecall = true;

        for (File file : getFiles()) {
            NameFilter filter = new NameFilter(file);

            // Options of the last file with known options decide most settings:
            ImportCapabilities capabilities = FileTypeRegistry.GROUP.findOptions(filter);
            if (capabilities != null) {
                allowSubfolders = capabilities.supportsSubfolders();

                if (filesRecall) {
                    filesRecall = capabilities.supportsRecall(file);
                }
                filesImportable = capabilities.supportsUnits();
                mustBoundaries = capabilities.supportsOverwrite();
            }
            builder.append(file.getPath());
            builder.append(strings[26]);
        }

        subfoldersBox.setEnabled(allowSubfolders);
        overwriteBox.setVisible(mustBoundaries);
        overwriteBox.setEnabled(mustBoundaries);
        useDefaultBox.setEnabled(allowDefaults);
        pathField.setText(builder.toString());
        refreshProfiles(filesRecall);

        // Show the summary of currently selected files for user review:
        final int fileCount = getFiles().size();
        countLabel.setText(SwingMessages.lookupOrDefault((fileCount == 1) ? strings[44] : strings[41]));
        importButton.setText(String.format(SwingMessages.lookupOrDefault((fileCount == 1) ?
            strings[28] : strings[71]), Integer.valueOf(fileCount)));

        boolean allowCustom = true;

        for (File file : getFiles()) {

            if (!FileTransfer.supportsDefaults(file)) {
                allowCustom = false;
                break;
            }
        }
        useDefaultBox.setEnabled(allowCustom);
        useDefaultBox.setSelected(true);
        SwingStyles.setEnabledRecursive(fieldsPanel, filesImportable);

        if (preferenceBox != null) {
            preferenceBox.setSelected(RuleSetManager.getInstance().isEnabled());
        }
        importButton.requestFocus();
        importButton.setEnabled(true);
    }


    /** Determines if any listed file can be imported.
      * @return <code>true</code> if any file can be imported, <code>false</code> if no file is suitable.
      */
    private boolean hasValidFiles()
    {
        final String pathText = pathField.getText().trim();
        int validCount = 0;

        for (String filename : pathText.split("")) {
            filename = filename.trim();
            NameFilter filter = new NameFilter(filename);

            if (FormatSupport.isImportable(filter)) {
                try {
                    if (ExtensionChecker.isValid(filename)) {
                        validCount++;
                    }
                }
                catch (IOException ex) {
                    Logger2.LOG.error(strings[57] + filename +
                        strings[56] + ex.getMessage());
                }
            }
        }
        return (validCount > 0);
    }


    public void onImportFinished()
    {
        progressDialog.setVisible(false);
        Logger2.LOG.info(strings[65]);
        showSummary();
    }


    /** Creates an import item for each listed path and starts the import
      * with a progress dialog.
      */
    private void startImport()
    {
        RuleSetManager.getInstance().setEnabled(this.preferenceBox.isSelected());
        context.register((Object)this);
        Thread.yield();
        importButton.setEnabled(false);
        cancelButton.setEnabled(false);
        SwingUtilities.invokeLater(() -> importButton.setText(strings[32]));
        Thread.yield();
        final String[] paths = pathField.getText().trim().split("");
        final ProjectInfo2 project = SessionContext.getProject();
        final DocumentCatalog catalog = project.getCatalog();
        final ProjectDocument importedDocument = catalog.getDocument(ElementType.ImportedFiles);
        final ProjectDocument defaultDocument = catalog.getDefaultDocument();
        importedItems = new ArrayList<>();

        progressDialog = new ProgressDialog(this, Dialog.ModalityType.APPLICATION_MODAL, LocalizedMessage.format
            (strings[68], paths.length), true, true, strings[53]);

        final BiConsumer<Float,String> callback = (value, text) ->
        {
            if (progressDialog == null) {
                return;
            }

            if (value != null) {
                progressDialog.setProgress(value / 100.0F);
            }
            if (text != null) {
                progressDialog.getStatusLabel().setText(text);
            }
        };
        importWorker = new QueueRunner(null, progressDialog, callback, this::onImportFinished);

        Reporter appTask = ((Reporter)MessageHost.createTask
            (strings[61], strings[42], 0.0f)).withCallback(callback);

        importWorker.setReporter(appTask);
        List<FileTransfer> promises = importWorker.getItems();

        boolean ignore = (useDefaultBox.isSelected() == false);
        final ProjectDocument selectedList = (ignore ? defaultDocument : importedDocument);
        final Cache bundle = selectedList.getCache();

        for (String fileName : paths) {
            fileName = fileName.trim();
            promises.add(this.createItem(project, importedItems, ignore, bundle, fileName));
        }

        this.dispose();

        if (importedItems.isEmpty() && promises.isEmpty()) {
            Logger2.LOG.error(strings[8]);
            return;
        }

        if (!importWorker.getItems().isEmpty()) {
            final String message = LocalizedMessage.format(strings[16],
                Integer.valueOf(importWorker.getItems().size()));

            appTask.setMessage(message);
            importWorker.execute();
            progressDialog.setVisible(true);
        }
    }


    /** Creates an import item for the given file.
      *
      * @param project Project the item is imported into.
      * @param importedItems Items whose results are summarized later.
      * @param skipRecall <code>true</code> to use custom import settings instead of deriving them from
      * user preferences or defaults.
      * @param params Shared parameter cache for the process invocation.
      * @param filePath File or folder path.
      *
      * @return Item import attempt.
      */
    public FileTransfer createItem(ProjectInfo2 project, List<FileTransfer> importedItems, boolean skipRecall, Cache params, String filePath)
    {
        String singleMessage;
        final String fileName = new File(filePath).getName();

        File file = new File(filePath);
        FileTransfer taskItem = new FileTransfer(context, file);

        taskItem.setSkipRecall(skipRecall);
        taskItem.setMerge(false);
        taskItem.setOpenOptions(false, false, false);
        taskItem.setSilent(false);
        taskItem.setImportGeometry(true);
        taskItem.setImportProperties(true);
        taskItem.setRecall(skipRecall == false);
        taskItem.setKeepStructure(true);
        taskItem.setCache(params);

        boolean temp = false;
        taskItem.setDebug(temp);
        taskItem.setDryRun(temp);
        taskItem.setOverwrite(overwriteBox.isSelected());

        final ImportCapabilities options = taskItem.getFormat();
        Reporter handler = this.getProgressHandler();
        final String fabAction = options.getType().getName();
        singleMessage = strings[31] + fabAction;
        handler.setStatus(singleMessage);

        if (options instanceof ExportFormat) {
            addByFormat(importedItems, fileName, taskItem, (ExportFormat)options);
        }

        final double scale = getSelectedUnit();

        Mat4d customMatrix = CsvExporter.computeTransform(options, taskItem.getFile().toPath(), (Element2)profileBox.getSelectedItem(), scale, project);

        if (FormatSupport.needsCorrection(options) == subfoldersBox.isSelected()) {
            customMatrix = MatUtil.multiply(new Mat4d[]{customMatrix,
                Filters.CORRECTION});
        }
        taskItem.setTransform(customMatrix);
        return taskItem;
    }


    @Nullable
    public Reporter getProgressHandler()
    {
        return (importWorker == null) ? null :
            importWorker.getReporter();
    }


    /** Arranges import options and actions for the given file
      * based on its export format.
      *
      * @param importedItems Items whose results are summarized later.
      * @param filename File name without the path component.
      * @param taskItem Import attempt and result representative.
      * @param format Format of the file.
      */
    private void addByFormat(List<FileTransfer> importedItems, String filename, FileTransfer taskItem
        , ExportFormat format)
    {
        switch (format)
        {
        case MSZ:
            checkNameCase(taskItem);
            return;

        case OBJ:
            if (!overwriteBox.isSelected() || !objectsAllowed) {
                return;
            }
            taskItem.setObjectMode(Boolean.TRUE);
            return;

        case RVM:
            showItemDetails(filename, taskItem);
            importedItems.add(taskItem);
            return;

        default:
            return;
        }
    }


    /** Marks the item if its name differs from the stored one in letter case.
      *
      * @param taskItem Import attempt and result representative.
      */
    private void checkNameCase(FileTransfer taskItem) {
        final String loadName = taskItem.getFile().getName();
        final FileItem existing = FileItem.find
            (taskItem.getFile().toPath(), ElementType.ImportedFiles);
        String realName = (existing == null) ? loadName.toLowerCase() : existing.getName();

        boolean doCheck = !realName.equalsIgnoreCase(loadName);
        taskItem.setCaseMismatch(doCheck);
    }


    /** Prepares a callback that shows extra information about the import result.
      *
      * @param filename File name without the path component.
      * @param taskItem Import attempt and result representative.
      */
    private void showItemDetails(String filename, final FileTransfer taskItem) {
        final Consumer<ProjectDocument> callback = (final ProjectDocument newRoot) -> {

            int[] totalItems = new int[1];
            totalItems[0] = 0;
            newRoot.forEachElement(entity -> {

                if ((entity instanceof LineSegment) && (entity instanceof TickConfig)) {
                    totalItems[0]++;
                }
            });
            Logger2.LOG.debug(String.format(strings[7], totalItems[0], filename, totalItems));

            final String format = String.format(strings[43], strings[24], strings[29]);

            inout.DialogResultOfProcess dlg = new inout.DialogResultOfProcess(ImportDialog.this, strings[69],
                format, taskItem.getReport().getText());
            dlg.setVisible(true);
            final Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            dlg.setLocation(d.width / 2 - dlg.getSize().width / 2, d.height / 2 - dlg.getSize().height / 2);
        };
    }


    /** Shows the import summary dialog. */
    private void showSummary()
    {
        final int count = importedItems.size();

        if (importedItems.size() <= 0) {
            return;
        }
        LocalizedMessage summary;
        String details = "";

        int allFixed = 0;
        int allRemoved = 0;
        int allErrors = 0;
        for (final FileTransfer result : importedItems) {
            allFixed += result.getFixedCount();
            allRemoved += result.getRemovedCount();

            details += "\n" + SwingMessages.lookupOrDefault
                (strings[10]) + result.getFile().getAbsolutePath() + strings[59];
            details += result.getReport().getText() + strings[15];
            details += strings[66];
            List<?> errors = result.getReport().getMessages(Severity.ERROR.getLevel());

            if (!CollectionUtil.isEmpty(errors)) {
                allErrors += errors.size();
            }
        }

        if (count == 1) {
            final String name = importedItems.get(0).getFile().getName();
            summary = new LocalizedMessage(strings[34], name);
        }
        else {
            summary = new LocalizedMessage(strings[55]);
        }
        String text = strings[5];

        if (allErrors <= 0) {
            text = strings[75];
        }
        summary = new LocalizedMessage(text, Integer.valueOf(count), summary,
            Integer.valueOf(allFixed), Integer.valueOf(allRemoved), Integer.valueOf(allErrors));
        final LocalizedMessage title = new LocalizedMessage(strings[38]);

        context.showReport(this, title, summary, details);
    }


    /** Answers the scale of the selected import unit.
      *
      * @return Scale factor of the selected length unit.
      */
    private double getSelectedUnit() {
        return ((LengthUnit)unitBox.getSelectedItem()).getScale();
    }


    @Override
    public void dispose()
    {
        context.unregister((Object)this);
        context.removeDialog(this);
        super.dispose();
    }


    @Override
    public boolean handleKey(final KeyEvent event)
    {
        return true;
    }


    /** Checks if any file in the set of selected files matches the given file filter.
      *
      * @param filter File filter to run.
      *
      * @return <code>true</code> if the filter accepted at least one file, <code>false</code> otherwise.
      */
    protected boolean anyFileAccepted(@NotNull final FileExtension filter) {

        for (File file : getFiles()) {

            if (filter.accepts(file)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<FileChooser.ExtensionFilter> getFilters() {
          return FileTypeRegistry.GROUP.
            getExtensionFilters(false, false);
    }


    @Override
    public ChooserMode getSelectionMode()
    {
        return ChooserMode.OPEN_MULTIPLE;
    }


    @Override
    public File getSelectedFile() {
        return selectedFile;
    }


    @Override
    public boolean setSelectedFile(File selectedFile2) {
        selectedFile = selectedFile2;
        return true;
    }


    @Override
    public FileChooser.ExtensionFilter getSelectedFilter() {
        return selectedFilter;
    }


    @Override
    protected boolean setSelectedFilter(FileChooser.ExtensionFilter selectedFilter2) {
        selectedFilter = selectedFilter2;
        return true;
    }


    @Override
    protected LocalizedMessage getEmptyMessage() {
        return new LocalizedMessage(strings[40]);
    }

}
