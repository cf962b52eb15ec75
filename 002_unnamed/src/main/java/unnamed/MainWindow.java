package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import quantum.RvQuantumCategories;
import quantum.RvTagRecord;
import util.RvSystemDef;
import util.orga.RvConfigurationManager;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class MainWindow implements KeyHandler, Supplier<JFrame> {
    private static File lastDirectory;
    static boolean alwaysOnTop;
    static Dimension windowSize;
    private static final String[] defaultFields;
    private AppContext target = null;
    boolean navigating = false;
    private static MainWindow instance;
    JFrame frame;
    private FileEntry controller;
    private JToolBar toolBar;
    private boolean checkboxSelected;
    JTextField inputField = new JTextField(20);
    private static Logger2[] settings;
    private static final String[] strings;

    static {
        // Decodes the packed string table: each entry is prefixed by its length and XOR-masked.
        String[] decoded = new String[112];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\n';
        int position = -1;
        setSettings(null);
        int xorKey = 79;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 113;
                        break;
                    case 1:
                        mask = 21;
                        break;
                    case 2:
                        mask = 54;
                        break;
                    case 3:
                        mask = 60;
                        break;
                    case 4:
                        mask = 26;
                        break;
                    case 5:
                        mask = 17;
                        break;
                    default:
                        mask = 65;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (xorKey ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u001e';
            position = -1;
            xorKey = 1;
            lastBlock = true;
        }
        strings = decoded;
        lastDirectory = null;
        alwaysOnTop = false;
        windowSize = new Dimension(1000, 800);
        defaultFields = new String[] { strings[40] };
    }

    public AppContext getTarget() {
        return this.target;
    }

    public static void show(Workspace workspace) {
        if (instance == null) {
            instance = new MainWindow(workspace);
            Application.setWindow(instance);
        }
        instance.display();
    }

    private MainWindow(Workspace workspace) {
        Project2 activeProject = SessionContext.getProject();
        DocumentCatalog workspaceCatalog = activeProject.getCatalog();
        activeProject.prepare();
        activeProject.checkState();
        JFrame parent = workspace.getFrame();
        this.frame = new KeyAwareFrame(this);
        this.target = (AppContext) workspace;
        this.frame.addWindowFocusListener(new MainWindowFocusListener(this));
        this.controller = new FileEntry(this.target, activeProject);
        URL value = ResourceLoader.toUrl(strings[29]);
        ArrayList<Image> iconImages = new ArrayList<>();
        iconImages.add(SvgRenderer.renderUrlSquare(value, 10));
        iconImages.add(SvgRenderer.renderUrlSquare(value, 12));
        iconImages.add(SvgRenderer.renderUrlSquare(value, 14));
        iconImages.add(SvgRenderer.renderUrlSquare(value, 16));
        iconImages.add(SvgRenderer.renderUrlSquare(value, 18));
        iconImages.add(SvgRenderer.renderUrlSquare(value, 20));
        this.frame.setIconImages(iconImages);
        String title = LocalizedMessage.format(strings[93]);
        String icon = strings[110];
        CatalogNode treatRoot = workspaceCatalog.getRootNode();
        treatRoot.setExpanded(true);
        ExportedTreeNode workspaceRoot = treatRoot.getTreeNode();
        String[] root = Settings.getNames();
        boolean rootBold = Settings.isEnabled();
        int rowHeight = Settings.getSize();
        PropertyMap names = ConfigParser.parseNames(root);
        PropertyMap widths = ConfigParser.parseWidths(root);
        ArrayList columns = Settings.getLayers();
        PropertyMap widthStrings = Settings.getOptions();
        FileTreeModel model = new FileTreeModel(workspaceRoot, root);
        model.addTreeModelListener(new TreeModelWatcher());
        SearchableTreeTable table = new SearchableTreeTable(treatRoot, model, Settings.defaults, rootBold, rowHeight, names, widths, columns, widthStrings);
        SessionContext.getInstance().registerPanel(table);
        OpenProjects.getInstance().registerTable(table);
        table.onOpen(this.target.getOpenedItem());
        table.setAutoCreateRowSorter(true);
        table.setHorizontalScrollEnabled(true);
        table.expandAll();
        String[] activeFilters = defaultFields;
        String base = Settings.getSourceName();
        if (base != null) {
            activeFilters = base.split("");
        }
        SearchFilterPanel filterPanel = new SearchFilterPanel(this.target, activeFilters);
        filterPanel.addFilterListener(table);
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add((Component) filterPanel, strings[81]);
        mainPanel.add((Component) new JScrollPane(table), strings[5]);
        PropertyMap extra = new PropertyMap();
        extra.put(strings[68], treatRoot);
        extra.put(strings[74], table);
        extra.put(strings[46], mainPanel);
        extra.put((Object) strings[109], (Object) title);
        extra.put((Object) strings[95], (Object) icon);
        Settings.extra = extra;
        treatRoot.setListener((CatalogNodeListener) null);
        JToolBar toolbar = createToolBar();
        this.toolBar = toolbar;
        if (this.controller.getSource() == null) {
            for (Component component : toolbar.getComponents()) {
                if (component.getName() == strings[88]) {
                    component.setEnabled(false);
                }
            }
        }
        this.frame.getContentPane().add(strings[83], toolbar);
        this.frame.getContentPane().add(strings[3], mainPanel);
        this.frame.setTitle(LocalizedMessage.format(strings[64]));
        this.frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.frame.pack();
        this.frame.setSize(windowSize);
        this.frame.setLocationRelativeTo(parent);
        this.frame.setAlwaysOnTop(alwaysOnTop);
        this.frame.toFront();
    }

    final void refreshToolBar() {
        if (this.toolBar != null) {
            this.frame.getContentPane().remove(this.toolBar);
        }
        this.toolBar = createToolBar();
        this.frame.getContentPane().add(strings[83], this.toolBar);
    }

    public void display() {
        this.frame.setVisible(true);
        this.frame.revalidate();
        this.frame.repaint();
    }

    private JToolBar createToolBar() {
        JToolBar retval = new JToolBar(SwingConstants.HORIZONTAL);
        retval.setFloatable(false);
        int iconSize = AppPaths.getIconSize();
        if (iconSize <= 0) {
            iconSize = 32;
        }
        LocalizedMessage toolTip = new LocalizedMessage(strings[62]);
        JRadioButton setAlwaysTopButton = ButtonFactory.createRadioButton(LocalizedMessage.EMPTY, strings[20], strings[70], strings[13], strings[38], strings[34], null, new MainWindowAlwaysOnTopAction(this, ""), toolTip, iconSize);
        setAlwaysTopButton.setSelected(alwaysOnTop);
        retval.add((Component) setAlwaysTopButton);
        retval.add(createSeparator());
        String name = strings[106];
        String text = strings[63];
        String icon16 = strings[79];
        String title = strings[101];
        LocalizedMessage tooltip2 = new LocalizedMessage(strings[108]);
        retval.add((Component) ButtonFactory.createButton(null, name, text, icon16, title, strings[34], null, ButtonFactory.toAction(this::openFiles), tooltip2, iconSize));
        if (PlatformInfo.isEnabled()) {
            LocalizedMessage importTooltip = new LocalizedMessage(strings[47]);
            retval.add((Component) ButtonFactory.createButton(null, name, text, icon16, title, strings[34], null, ButtonFactory.toAction(this::importFromFile), importTooltip, iconSize));
        }
        retval.add(createSeparator());
        LocalizedMessage resultsTooltip = new LocalizedMessage(strings[45]);
        JButton resultsButton = ButtonFactory.createButton(null, strings[14], strings[76], strings[55], strings[71], strings[34], null, ButtonFactory.toAction(() -> new Dashboard(this.frame, this.controller).show()), resultsTooltip, iconSize);
        resultsButton.setName(strings[0]);
        if (this.controller.getSource() == null) {
            resultsButton.setEnabled(false);
        }
        retval.add((Component) resultsButton);
        this.checkboxSelected = false;
        JCheckBox extractAll = new JCheckBox(strings[1]);
        extractAll.addActionListener(e -> this.checkboxSelected = extractAll.isSelected());
        retval.add((Component) extractAll);
        retval.add(Box.createHorizontalGlue());
        double d = Report.getSpinnerValue();
        SpinnerNumberModel spinnerModel = new SpinnerNumberModel(d, 1.0d, 10.0d, 1.0d);
        spinnerModel.addChangeListener(e -> applySecondSpinner(spinnerModel.getValue().toString()));
        retval.add((Component) new JLabel(strings[58]));
        JSpinner spinner = new JSpinner(spinnerModel);
        spinner.setMaximumSize(new Dimension(150, 25));
        retval.add((Component) spinner);
        double e2 = Report.getSpinnerValue2();
        SpinnerNumberModel spinnerModel2 = new SpinnerNumberModel(e2, 1.0d, 20.0d, 1.0d);
        spinnerModel2.addChangeListener(e -> applyFirstSpinner(spinnerModel2.getValue().toString()));
        retval.add((Component) new JLabel(strings[10]));
        JSpinner spinner2 = new JSpinner(spinnerModel2);
        spinner2.setMaximumSize(new Dimension(150, 25));
        retval.add((Component) spinner2);
        retval.add((Component) ButtonFactory.createButton(LocalizedMessage.EMPTY, strings[99], strings[105], strings[105], strings[105], strings[34], null, null, new PlainMessage(buildAboutText()), iconSize));
        return retval;
    }

    private void applyFirstSpinner(String a) {
        try {
            Report.setScale(Double.parseDouble(a));
        } catch (NumberFormatException e) {
            Log.LOGGER.error(strings[92] + a + strings[27]);
        }
    }

    private void applySecondSpinner(String a) {
        try {
            Report.setRatio(Double.parseDouble(a));
        } catch (NumberFormatException e) {
            Log.LOGGER.error(strings[39] + a + strings[94]);
        }
    }

    private JToolBar.Separator createSeparator() {
        return new JToolBar.Separator(new Dimension(30, 10));
    }

    @Override
    public boolean handleKey(KeyEvent event) {
        if (this.navigating) {
            switch (event.getKeyCode()) {
                case KeyEvent.VK_END:
                case KeyEvent.VK_HOME:
                case KeyEvent.VK_LEFT:
                case KeyEvent.VK_UP:
                case KeyEvent.VK_RIGHT:
                case KeyEvent.VK_DOWN:
                    return true;
                default:
                    return false;
            }
        }
        return this.inputField.hasFocus();
    }

    @Override
    public boolean isEditable() {
        return !this.navigating;
    }

    @Override
    public JFrame get() {
        return this.frame;
    }

    private void importFromFile() {
        Logger2[] arsetting = getSettings();
        List extensions = new ArrayList<>();
        extensions.add(new FileChooser.ExtensionFilter(strings[53], new String[] { strings[23], strings[11] }));
        FileChooserResult result = FileDialogs.choose(ChooserMode.OPEN_ONE, lastDirectory, null, extensions, null, new LocalizedMessage(strings[15]));
        if (result.isConfirmed()) {
            Project2 project = SessionContext.getProject();
            File file = result.getFile();
            String tag = promptText();
            if (file == null || !file.isFile()) {
                return;
            }
            if (!file.exists()) {
                return;
            }
            List files = RvTagRecord.parseResultCSV(file.toPath());
            if (!CollectionUtil.isEmpty((Collection) files)) {
                Map categoryMap = new HashMap<>();
                RvGroupStructureNode cache = lookupCache(project, tag);
                List brokenFiles = new ArrayList<>();
                int unknownFiles = 0;
                for (Object element : files) {
                    RvTagRecord wrappedFile = (RvTagRecord) element;
                    if (wrappedFile == null) {
                        unknownFiles++;
                        if (arsetting == null) {
                            continue;
                        }
                    }
                    if (!this.controller.addRfFromTag(wrappedFile, project, categoryMap)) {
                        brokenFiles.add(wrappedFile.getTagNumber());
                    }
                }
                for (RvQuantumCategories category : RvQuantumCategories.values()) {
                    this.controller.addGroupToHold(category, cache, (List) categoryMap.get(category));
                }
                if (unknownFiles > 0) {
                    Log.LOGGER.warn(unknownFiles + strings[4]);
                }
                int size = brokenFiles.size();
                if (size > 0) {
                    Log.LOGGER.warn(size + strings[82]);
                    String list = (String) brokenFiles.stream().limit(5L).collect(Collectors.joining(strings[87]));
                    if (size > 5) {
                        Log.LOGGER.warn(CollectionUtil.format(strings[75], new Object[] { list, Integer.valueOf(size - 5) }));
                    }
                    if (size <= 5 || arsetting != null) {
                        Log.LOGGER.warn(strings[24] + list + "");
                    }
                }
                Log.LOGGER.info(strings[7] + file.toString());
                RvGroupStructure manager = cache.structure();
                manager.fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, cache, false, null);
                if (arsetting == null) {
                    return;
                }
            }
            Log.LOGGER.error(CollectionUtil.format(strings[67], new Object[] { file }));
        }
    }

    private String promptText() {
        JPanel panel = new JPanel();
        panel.add((Component) new JLabel(LocalizedMessage.format(strings[26])));
        this.inputField.setText("");
        panel.add((Component) this.inputField);
        String result = LocalizedMessage.format(strings[48]);
        int returnValue = JOptionPane.showConfirmDialog(this.frame, panel, result, JOptionPane.YES_NO_OPTION);
        if (returnValue == JOptionPane.YES_OPTION) {
            return this.inputField.getText();
        }
        return "";
    }

    private void openFiles() {
        List extensions = new ArrayList<>();
        extensions.add(new FileChooser.ExtensionFilter(strings[49], new String[] { strings[60] }));
        FileChooserResult retval = FileDialogs.choose(ChooserMode.OPEN_MULTIPLE, lastDirectory, null, extensions, null, new LocalizedMessage(strings[31]));
        if (retval.isConfirmed() && retval.getFile() != null) {
            Project2 project = SessionContext.getProject();
            lastDirectory = retval.getFile().getParentFile();
            RvGroupStructureNode cache = lookupCache(project, promptText());
            HoverPopupHost popupHost = this.target.getPopupHost();
            ProgressRow progressRow = new ProgressRow(popupHost);
            progressRow.setTitle(LocalizedMessage.format(strings[56]));
            Consumer<Float> progress = value -> {
                progressRow.setProgress(value);
                progressRow.setDetails(LocalizedMessage.format(strings[77]));
            };
            if (this.controller != null) {
                popupHost.addEntry(progressRow);
                popupHost.showHoverPreview(progressRow);
                CompletableFuture.runAsync(() -> this.controller.load(retval.getFiles(), cache, this.checkboxSelected, progress))
                        .thenApplyAsync(v -> finishImport(progressRow, popupHost, v), SwingUtilities::invokeLater);
            }
        }
    }

    private RvGroupStructureNode lookupCache(Project2 project, String interactionTag2) {
        RvSystemDef.SystemGroup wrapper = RvSystemDef.SystemGroup.TagElements;
        RvConfigurationManager types = RvSystemDef.getSystemGroupCapabilities(wrapper);
        RvDEItemGroup diversionArchive = project.getDE().getGroup_createIfNeeded(wrapper.groupName(), wrapper.id(), 0L, types);
        if (CollectionUtil.isBlank(interactionTag2)) {
            return diversionArchive.getGroupStructureNode();
        }
        return diversionArchive.getRelatedGroupStructure().createGroupStructureNode(interactionTag2, 0, diversionArchive.id(), null);
    }

    public String buildAboutText() {
        String textLink = LocalizedMessage.format(strings[16]);
        String footer = strings[61] + strings[103];
        String buf = strings[22] + strings[50];
        String reset = buf + strings[6];
        String buf2 = reset + strings[98];
        String open = buf2 + strings[35];
        String bold = open + strings[2];
        String buf3 = bold + strings[57];
        String buf4 = buf3 + strings[18];
        String header = buf4 + strings[32] + textLink + strings[9];
        String buf5 = header + strings[104];
        String resource = buf5 + strings[65];
        String buf6 = resource + LocalizedMessage.format(strings[73]);
        String spacer = buf6 + footer;
        String spacer2 = spacer + strings[78];
        String highLimit = String.format(strings[84], Double.valueOf(Settings.getLowLimit()));
        String newLine = String.format(strings[91], Double.valueOf(Settings.getHighLimit()));
        String addend = lookupDescription(strings[80]);
        String longMsg = spacer2 + strings[72] + addend + strings[36];
        String spacer3 = longMsg + strings[61];
        String buf7 = spacer3 + LocalizedMessage.format(strings[102], strings[97], newLine);
        String spacer4 = buf7 + footer;
        String subtitle = lookupDescription(strings[17]);
        String buf8 = spacer4 + strings[100] + subtitle + strings[19];
        String buf9 = buf8 + strings[61];
        String paragraph = buf9 + LocalizedMessage.format(strings[59], strings[96], highLimit, newLine);
        String spacer5 = paragraph + footer;
        String buf10 = lookupDescription(strings[43]);
        String insertText = spacer5 + strings[100] + buf10 + strings[19];
        String buf11 = insertText + strings[61];
        String paragraph2 = buf11 + LocalizedMessage.format(strings[37], strings[89], highLimit);
        String spacer6 = paragraph2 + footer;
        String buf12 = spacer6 + strings[107];
        String open2 = buf12 + strings[85];
        String paragraph3 = open2 + strings[28];
        String buf13 = paragraph3 + strings[90];
        String closed = buf13 + LocalizedMessage.format(strings[86]);
        String spacer7 = closed + footer;
        Logger2[] arsetting = getSettings();
        String spacer8 = spacer7 + strings[12];
        String jodaTime = lookupDescription(strings[30]);
        String insertText2 = spacer8 + strings[100] + jodaTime + strings[19];
        String buf14 = insertText2 + strings[61];
        String line = buf14 + LocalizedMessage.format(strings[25], strings[41]);
        String spacer9 = line + footer;
        String administrativeMetadata = lookupDescription(strings[51]);
        String resource2 = spacer9 + strings[100] + administrativeMetadata + strings[19];
        String buf15 = resource2 + strings[61];
        String buf16 = buf15 + LocalizedMessage.format(strings[21], strings[33]);
        String spacer10 = buf16 + footer;
        String buf17 = spacer10 + strings[85];
        String open3 = buf17 + strings[85];
        String paragraph4 = open3 + strings[28];
        String buf18 = paragraph4 + strings[90];
        String closed2 = buf18 + LocalizedMessage.format(strings[66]);
        String buf19 = closed2 + strings[85];
        String resource3 = buf19 + LocalizedMessage.format(strings[42]);
        String spacer11 = resource3 + footer;
        String openTag = spacer11 + strings[44];
        String buf20 = openTag + strings[111];
        if (arsetting != null) {
            Logger2.initialize("");
        }
        return buf20;
    }

    private String lookupDescription(String interactionTag2) {
        Logger2[] settings2 = getSettings();
        String subTitle = IconLoader.load("", (String) Settings.defaults.get(interactionTag2), 32).getDescription();
        if (subTitle != null) {
            String replaced = subTitle.replace(strings[52], strings[54]);
            if (settings2 == null) {
                return replaced;
            }
        }
        Log.LOGGER.error(strings[8] + interactionTag2);
        return "";
    }

    private Boolean finishImport(ProgressRow progressRow, HoverPopupHost popupHost, Void v) {
        new Dashboard(this.frame, this.controller).show();
        this.controller.getSource().showResults(this.controller.getImportedItems(), this.controller.getImportedGroups(), this.controller.getImportTarget());
        for (Component component : this.toolBar.getComponents()) {
            if (strings[0].equals(component.getName())) {
                if (!component.isEnabled()) {
                    component.setEnabled(true);
                }
            }
        }
        progressRow.setDetails(LocalizedMessage.format(strings[69]));
        popupHost.dismissEntry(progressRow);
        return true;
    }

    public static void setSettings(Logger2[] logger2Arr) {
        settings = logger2Arr;
    }

    public static Logger2[] getSettings() {
        return settings;
    }
}
