package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

public class ModelEditorDialog extends JDialog implements KeyHandler, Attributed, Listener, @NotNull Partition, SelectionObserver {
    private static final long serialVersionUID = 1L;
    private static final String[] strings;
    private static final String buttonName;
    private static final String toggleName;
    private static final String[] columnNames;
    private static final String comboName;
    private static final String fontName;
    private static ModelEditorDialog instance;
    int checkColumn = 2;
    private transient ActionListener escapeAction = event -> confirmClose();
    private boolean visible = false;
    private JTable table;
    private boolean displayMode = true;
    private JButton applyButton;
    private JLabel statusLabel;
    private JPanel buttonPanel;
    private boolean hasChanges = false;
    private JScrollPane scrollPane;
    private ConfigEvent selected;
    private final Map<ConfigEvent, Clip> entryMap = new HashMap<>();
    private Object[][] rows;
    private JButton actionButton;
    private DefaultTableModel tableModel;
    private List<Placement> backup;
    private List<Route> models = new ArrayList<>();
    Route currentModel;

    public ModelEditorDialog(Window parent) {
        super(parent, Dialog.ModalityType.APPLICATION_MODAL);
        setLocationRelativeTo(parent);
        setModal(false);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        registerWindowListener();
        registerEscapeKey();
        Workspace.getInstance().addListener((Listener) this);
        registerListeners();
    }

    public static ModelEditorDialog getInstance() {
        if (instance == null) {
            instance = new ModelEditorDialog(Workspace.getInstance().getMainFrame());
        }
        return instance;
    }

    public static void showDialogFor(@Nullable ConfigEvent entryData) {
        MainFrame2 editor = MainFrame2.getInstance();
        if (editor == null) {
            JOptionPane.showMessageDialog(Workspace.getInstance().getMainFrame(), LocalizedMessage.format(strings[55]), LocalizedMessage.format(strings[34]), JOptionPane.WARNING_MESSAGE);
            return;
        }
        ModelEditorDialog dialog = getInstance();
        if (dialog.isShowing()) {
            PlaybackTimeline timelineBar = MainFrame2.getInstance().getAutoSaver();
            DurationFrame clipDialog = timelineBar.getFrame();
            if (clipDialog.isShowing()) {
                timelineBar.notifyItemChanged();
                timelineBar.getFrame().dispose();
            }
            dialog.confirmClose();
        }
        if (entryData != null) {
            dialog.buildContent(entryData);
            return;
        }
        Log.Logger2.error(strings[36]);
    }

    private void setCurrent(ConfigEvent candidate) {
        // 1. Deselect previous entry
        if (selected != null) {
            selected.setHighlighted(false);
        }
        // 2. Assign new selection
        selected = candidate;
        // 3. Highlight new entry
        if (selected != null) {
            selected.setHighlighted(true);
        }
        // 4. Apply group-specific actions (if applicable)
        if (selected instanceof ProjectDocument) {
            ProjectDocument group = (ProjectDocument) selected;
            group.activate(true, true);
            group.updateView();
        }
    }

    private void buildContent(@NotNull ConfigEvent entryData) {
        setTitle(LocalizedMessage.format(strings[44]));
        JPanel mainPanel = new JPanel(new BorderLayout());
        ComponentSpec spec = new ComponentSpec(strings[41], strings[45], strings[19]);
        JPanel formPanel = new JPanel(spec.createLayout());
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 10));
        // Set current and reuse or create the model tied to it
        setCurrent(entryData);
        currentModel = null;
        for (Route model : models) {
            if (selected.equals(model.getLayer())) {
                currentModel = model;
                break;
            }
        }
        if (currentModel == null) {
            currentModel = new Route();
            currentModel.addWaypoint(new Placement());
            currentModel.setLayer(selected);
            currentModel.setSession(selected.getSession());
            models.add(currentModel);
        }

        rows = buildRows(currentModel);
        tableModel = createTableModel(rows);
        table = new JTable(tableModel);

        // Use a dedicated listener to react to checkbox changes
        tableModel.addTableModelListener(e -> {
            int row = e.getFirstRow();
            int column = e.getColumn();
            if (column == checkColumn) {
                Boolean checked = (Boolean) tableModel.getValueAt(row, column);
                Placement entry = currentModel.getWaypoint(row);
                if (entry != null) {
                    entry.setReversed(checked.booleanValue());
                    Workspace.getInstance().repaintViews();
                }
            }
        });

        table.getSelectionModel().addListSelectionListener(e -> Workspace.getInstance().repaintViews());

        createReleaseButton();

        addTitleLabel(formPanel, strings[29]);
        // item list
        List<ConfigEvent> items = new ArrayList<>();
        items.add(entryData);
        addItemCombo(formPanel, strings[21], items);
        addApplyButton(formPanel, strings[27]);
        setupTable(table, formPanel, strings[15]);
        addRowButton(formPanel, strings[32]);
        addToggleButton(formPanel, strings[10]);
        createStatusLabel();
        buttonPanel.add(actionButton);

        TitledBorder titledBorder = SwingStyles.createTitledBorder(strings[51], Color.GRAY, 2, new Font(fontName, Font.BOLD, 14));
        formPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10), titledBorder));

        mainPanel.add(formPanel);
        mainPanel.add(buttonPanel, strings[20]);

        setContentPane(mainPanel);
        pack();
        setMinimumSize(getSize());
        toggleVisibility();
        Workspace.getInstance().repaintViews();
    }

    private void addToggleButton(JPanel panel, String s) {
        LocalizedMessage toolTip = new LocalizedMessage(strings[42]);
        String firstIcon = displayMode ? strings[46] : strings[28];
        String secondIcon = !displayMode ? strings[2] : strings[35];

        List icons = ButtonFactory.stateIcons(firstIcon, secondIcon, secondIcon, firstIcon);
        JToggleButton shading = ButtonFactory.createToggleButton(LocalizedMessage.EMPTY, icons, "", null, null, toolTip, 32);
        shading.setName(toggleName);
        shading.addActionListener(e -> {
            displayMode = !displayMode;
            Workspace.getInstance().repaintViews();
        });
        panel.add(shading, s);
    }

    private void createStatusLabel() {
        statusLabel = new JLabel();
        Font statusFont = statusLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC, 12f);
        statusLabel.setFont(statusFont);
        setStatus(isAllChecked());
        buttonPanel.add(statusLabel);
    }

    private DefaultTableModel createTableModel(Object[][] rows4) {
        return new CheckboxTableModel(this, rows4, columnNames);
    }

    private void createReleaseButton() {
        actionButton = new JButton(LocalizedMessage.format(strings[18]));
        actionButton.setName(buttonName);
        actionButton.setEnabled(false);
        actionButton.addActionListener(e -> onRelease());
    }

    private void refreshTable() {
        tableModel.setDataVector(buildRows(currentModel), columnNames);
        resizeTable(table, scrollPane);
        setColumnWidths();
        saveToFile();
    }

    private void setColumnWidths() {
        table.getColumnModel().getColumn(1).setPreferredWidth(100);
    }

    @Override
    public boolean isTarget(BaseViewPanel view) {
        return visible;
    }

    @Override
    public boolean handleKey(KeyEvent event) {
        return false;
    }

    protected void registerEscapeKey() {
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane.registerKeyboardAction(escapeAction, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    @Override
    public List<MenuItem> getItems(PointerContext pc) {
        List<MenuItem> list = new ArrayList<>();
        addDetailsItem(list);
        addMenuItems(list);
        addInsertItem(list);
        addRemoveItem(list);
        return list;
    }

    /** Shows the menu of the selected row (see {@link #getItems}) where the table was clicked. */
    public void showPopup(MouseEvent event) {
        handleClick(event);
    }

    private void addMenuItems(List<MenuItem> menuItems) {
        addMenuItem(menuItems, strings[56], strings[11], this::applySelectedValue);
    }

    private void toggleRowSelection(boolean refresh) {
        int row = table.getSelectedRow();
        Placement entry = currentModel.getWaypoint(row);
        if (entry != null) {
            entry.setPosition(selected.captureState(selected.getSession()));
            entry.lock();
            if (refresh) {
                refreshTable();
            }
        }
    }

    private Mat4f computeValue() {
        PropertyMap values = selected.getSession();
        Mat4f runtimeRotation;
        ConfigEvent cachePart = selected;
        if (cachePart instanceof ProjectDocument) {
            ProjectDocument group = (ProjectDocument) cachePart;
            runtimeRotation = new Mat4f(group.getTransformMatrix());
        } else {
            Mat4f storedRotation = (Mat4f) values.get(strings[0]);
            Mat4f localTransform = MatUtil.invert((Mat4f) currentModel.getSession().get(strings[6]));
            runtimeRotation = MatUtil.multiply(new Mat4f[]{storedRotation, localTransform});
        }
        return runtimeRotation != null ? runtimeRotation : MatUtil.identity();
    }

    private void applySelectedValue() {
        int row = table.getSelectedRow();
        Placement entry = currentModel.getWaypoint(row);
        Mat4f valueMat = computeValue();
        entry.setRotation(valueMat);
        entry.markFinished();
        toggleRowSelection(false);
        refreshTable();
        setSaveEnabled(true);
        setStatus(isAllChecked());
        Workspace.getInstance().repaintViews();
    }

    private void addInsertItem(List<MenuItem> menuItems) {
        int row = table.getSelectedRow();
        if (row == table.getRowCount() - 1) {
            addMenuItem(menuItems, strings[22], strings[3], this::appendRow);
        } else {
            addMenuItem(menuItems, strings[22], strings[3], this::insertRowBelow);
        }
    }

    private void addRemoveItem(List<MenuItem> menuItems) {
        int row = table.getSelectedRow();
        if (row > 0) {
            addMenuItem(menuItems, strings[30], strings[31], this::removeSelectedRow);
        }
    }

    private void addDetailsItem(List<MenuItem> menuItems) {
        int row = table.getSelectedRow();
        Placement entry = currentModel.getWaypoint(row);
        if (entry != null) {
            if (entry.isFinished()) {
                addMenuItem(menuItems, strings[54], strings[26], this::showDetails);
            }
        }
    }

    public void addMenuItem(List<MenuItem> list, String context, String iconName, Runnable action) {
        LocalizedMessage tip = new LocalizedMessage(context);
        list.add(new ActionItem(tip, iconName, action));
    }

    private void showDetails() {
        int row = table.getSelectedRow();
        Mat4f value = currentModel.getWaypoint(row).getRotation();
        if (value == null) {
            return;
        }
        Mat4d matrix4 = new Mat4d(value);
        ClipVersion.showPreview(selected, matrix4, currentModel.getSession());
    }

    private void removeSelectedRow() {
        int row = table.getSelectedRow();
        currentModel.removeWaypoint(row);
        refreshTable();
        setStatus(isAllChecked());
        setSaveEnabled(true);
        Workspace.getInstance().repaintViews();
    }

    private void insertRowBelow() {
        Placement entry = new Placement();
        int row = table.getSelectedRow();
        currentModel.insertWaypoint(row + 1, entry);
        refreshTable();
        setSaveEnabled(true);
        applyButton.setEnabled(false);
        setStatus(false);
        Workspace.getInstance().repaintViews();
    }

    private void appendRow() {
        Placement entry = new Placement();
        currentModel.addWaypoint(entry);
        refreshTable();
        setSaveEnabled(true);
        applyButton.setEnabled(false);
        setStatus(false);
        Workspace.getInstance().repaintViews();
    }

    private void addRowButton(JPanel panel, String orientation) {
        JButton button = new JButton(LocalizedMessage.format(strings[37]));
        button.addActionListener(e -> {
            appendRow();
        });
        panel.add(button, orientation);
    }

    public void setEnabledRecursive(Container parent, boolean enabled) {
        for (Component c : parent.getComponents()) {
            if (c instanceof Container) {
                setEnabledRecursive((Container) c, enabled);
            }
            if (strings[16].equals(c.getName())) {
                c.setEnabled(false);
                continue;
            }
            if (strings[40].equals(c.getName())) {
                c.setEnabled(true);
                continue;
            }
            if (strings[5].equals(c.getName())) {
                c.setEnabled(this.hasChanges);
            } else {
                c.setEnabled(enabled);
            }
        }
    }

    public void apply() {
        // Clear any active editing state
        TransformController controller = TransformController.getInstance();
        PropertyMap overrideValues = controller != null ? controller.getOverrideValues() : null;
        if (overrideValues != null) {
            overrideValues.clear();
        }

        HandleState state = HandleState.getInstance();
        state.reset();
        Workspace.getInstance().fireEvent(EventType.RELEASE_MANIPULATOR, null);
        MainFrame2 control = MainFrame2.getInstance();
        Controller activeAutomation = control.getController();
        PlaybackTimeline activeTimeline = control.getAutoSaver();
        Clip clip = currentModel.buildPreview();
        activeTimeline.select(clip);
        if (clip != null) {
            activeTimeline.validateSelection(clip, true, activeAutomation.getRanges(), activeAutomation.getRangeStart(), activeAutomation.getRangeEnd());
        }
        activeTimeline.showFrame();
        activeTimeline.setRange(activeAutomation.getRanges(), activeAutomation.getRangeStart(), activeAutomation.getRangeEnd());
        setEnabledRecursive(this, false);
    }

    public void addTitleLabel(JPanel panel, String constraints) {
        JLabel lblTitle = new JLabel(LocalizedMessage.format(strings[43]));
        lblTitle.setFont(new Font(strings[53], Font.BOLD, 14));
        panel.add(lblTitle, constraints);
    }

    public void addItemCombo(JPanel panel, String constraints, List<ConfigEvent> items) {
        JComboBox<String> combo = new JComboBox<>();
        combo.setName(comboName);
        items.forEach(i -> combo.addItem(i.getName()));
        combo.setPreferredSize(new Dimension(150, 25));
        combo.setEnabled(items.size() != 1);
        panel.add(combo, constraints);
    }

    private static Object[][] buildRows(@NotNull Route model) {
        int rows = model.waypointCount();
        Object[][] data = new Object[rows][3];
        for (int i = 0; i < rows; i++) {
            int column = 0;
            Placement entry = model.getWaypoint(i);
            data[i][column++] = strings[9] + (i + 1);
            data[i][column++] = model.describeWaypoint(i);
            boolean reversed = entry.isReversed();
            data[i][column++] = reversed;
        }
        return data;
    }

    private void onRelease() {
        // Clear any active editing state
        TransformController controller = TransformController.getInstance();
        PropertyMap overrideValues = controller != null ? controller.getOverrideValues() : null;
        if (overrideValues != null) {
            overrideValues.clear();
        }

        HandleState state = HandleState.getInstance();
        state.reset();
        Workspace.getInstance().fireEvent(EventType.RELEASE_MANIPULATOR, null);

        backupRows();
        setSaveEnabled(false);
        applyButton.setEnabled(isAllChecked());
    }

    private boolean isAllChecked() {
        boolean allChecked = true;
        for (Placement entry : currentModel.getWaypoints()) {
            boolean finished = entry.isFinished() && entry.isLocked();
            if (!finished) {
                allChecked = false;
            }
        }
        return allChecked;
    }

    private void setStatus(boolean allChecked) {
        if (allChecked) {
            Icon check = CollectionUtil.loadIcon(strings[17]);
            statusLabel.setIcon(check);
            statusLabel.setText(LocalizedMessage.format(strings[4]));
            statusLabel.setForeground(Color.GREEN);
            buttonPanel.revalidate();
            buttonPanel.repaint();
            return;
        }
        Icon warning = CollectionUtil.loadIcon(strings[57]);
        statusLabel.setIcon(warning);
        statusLabel.setText(LocalizedMessage.format(strings[8]));
        statusLabel.setForeground(Color.WHITE);
        buttonPanel.revalidate();
        buttonPanel.repaint();
    }

    private void backupRows() {
        backup = new ArrayList<>();
        for (Placement entry : currentModel.getWaypoints()) {
            backup.add(new Placement(entry));
        }
        saveToFile();
    }

    private void restoreRows() {
        if (backup != null) {
            currentModel.setWaypoints(backup);
        }
    }

    private void setSaveEnabled(boolean enable) {
        hasChanges = enable;
        actionButton.setEnabled(enable);
    }

    private void setupTable(JTable table4, JPanel panel, String orientation) {
        table4.setFillsViewportHeight(true);
        table4.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table4.setRowHeight(30);
        table4.getTableHeader().setFont(new Font(fontName, Font.BOLD, 12));
        table4.getTableHeader().setBackground(Color.GRAY);
        table4.getTableHeader().setForeground(Color.WHITE);
        table4.addMouseListener(createMouseAdapter(table4));

        // CENTER all column contents
        DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
        centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        for (int i = 0; i < table4.getColumnModel().getColumnCount(); i++) {
            table4.getColumnModel().getColumn(i).setCellRenderer(centerRenderer);
        }

        scrollPane = new JScrollPane(table4);
        refreshTable();
        backupRows();
        panel.add(scrollPane, orientation);
    }

    private MouseAdapter createMouseAdapter(JTable table2) {
        return new RowPopupListener(this, table2);
    }

    private void resizeTable(JTable table, JScrollPane scrollPane2) {
        int totalRowHeight = table.getRowCount() * table.getRowHeight();
        int headerHeight = table.getTableHeader().getPreferredSize().height;
        int desiredHeight = totalRowHeight + headerHeight;
        scrollPane2.setPreferredSize(new Dimension(scrollPane2.getWidth(), desiredHeight));
        scrollPane2.revalidate();
        scrollPane2.repaint();
        pack();
    }

    private void addApplyButton(JPanel panel, String orientation) {
        List icons = ButtonFactory.iconNames(new String[]{strings[12]});
        applyButton = ButtonFactory.createButton(new LocalizedMessage(strings[49]), icons, "", null, null, null, 16);
        applyButton.setEnabled(isAllChecked());
        applyButton.addActionListener(e -> apply());
        panel.add(applyButton, orientation);
    }

    private void toggleVisibility() {
        if (visible) {
            hideDialog();
        } else {
            showDialog();
        }
    }

    private void showDialog() {
        visible = true;
        setVisible(visible);
    }

    private void hideDialog() {
        visible = false;
        setVisible(visible);
    }

    @Override
    public void dispose() {
        hideDialog();
        ClipVersion.showPreview(selected, null, currentModel.getSession());
        if (selected != null) {
            selected.setHighlighted(false);
        }
        Workspace.getInstance().repaintViews();
        super.dispose();
    }

    @Override
    public boolean paintOverlay(Graphics2D g, ViewType type, BaseViewPanel p) {
        if (!isShowing()) {
            return false;
        }
        if (p != null) {
            if (p.getCamera() == null) {
                return false;
            }
            if (!displayMode) {
                return false;
            }
            Vector3d direction = new Vector3d();
            Point3d position = new Point3d();
            Vector3d eye = new Vector3d();
            p.getCamera().computeFrame(direction, position, eye, null);
            if (currentModel != null) {
                currentModel.draw(g, type, p, table.getSelectedRow());
            }
        } else {
            return false;
        }
        return true;
    }

    private void confirmClose() {
        int result = 0;
        if (hasChanges) {
            result = JOptionPane.showConfirmDialog(this, LocalizedMessage.format(strings[24]), LocalizedMessage.format(strings[47]), JOptionPane.OK_CANCEL_OPTION);
        }
        if (result == 0) {
            this.dispose();
            setSaveEnabled(false);
            restoreRows();
            saveToFile();
        }
    }

    public void removeEntry(MainFrame2 mainFrame, Clip previous) {
        PlaybackTimeline autoSaver = mainFrame.getAutoSaver();
        Controller control = mainFrame.getController();
        autoSaver.deselect(previous);
        previous.getVersions().forEach(e -> {
            ClipVersion currentElement = e;
            Detail data = currentElement.getDetail();
            if (data != null) {
                control.removeDetail(data);
            }
        });
        control.removeClip(previous);
        control.refreshItem(currentModel.getLayer());
    }

    protected void registerWindowListener() {
        addWindowListener(new CloseDisposeListener(this));
    }

    public void onItemDeleted(@NotNull ConfigEvent item) {
        if (currentModel == null) {
            return;
        }
        PlaybackTimeline autoSaver = MainFrame2.getInstance().getAutoSaver();
        DurationFrame clipDialog = autoSaver.getFrame();
        if (item.equals(currentModel.getLayer())) {
            if (clipDialog.isShowing()) {
                autoSaver.notifyItemChanged();
                autoSaver.getFrame().dispose();
            }
            if (isShowing()) {
                confirmClose();
            }
        }
    }

    @Override
    public boolean covers(long start, long stop) {
        return false;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public void setBounds(TimelineMarker marker, TimelineMarker marker2) {
    }

    @Override
    public void merge(Partition p) {
        if (p instanceof Clip) {
            Clip clip = (Clip) p;
            PlaybackTimeline autoSaver = MainFrame2.getInstance().getAutoSaver();
            Clip previous = currentModel.getLastRecording();
            if (clip.equals(previous)) {
                ConfigEvent entry = currentModel.getLayer();
                boolean wasHighlighted = entry != null && entry.isHighlighted();
                if (entry != null) {
                    entry.setHighlighted(true);
                }
                removeEntry(MainFrame2.getInstance(), clip);
                if (entry != null) {
                    entry.setHighlighted(wasHighlighted);
                }
                setEnabledRecursive(this, autoSaver.isFrameVisible());
            }
        }
    }

    public boolean saveToFile() {
        File file = Paths.get(String.format(strings[50], SessionContext.getInstance().getPaths().getDataDirectory(), strings[38])).toFile();
        Map<String, Boolean> stats = new HashMap<>(1);
        stats.put(strings[7], true);
        SequenceData spec = null;
        try {
            spec = new SequenceData(1, getModels());
            return DataUtil.writeSequence(file.toPath(), spec);
        } catch (IOException e) {
            Log.Logger2.error(e.getMessage());
        }
        return false;
    }

    public List<Route> getModels() {
        return models;
    }

    public void setModels(List<Route> models2) {
        this.models = models2;
    }

    private void registerListeners() {
        Workspace.getInstance().addSelectionObserver((SelectionObserver) this);
        FilterMatcher.getInstance().register(this);
    }

    private Route findModel(ConfigEvent candidate) {
        if (candidate == null) {
            return null;
        }
        Route model = null;
        if (!CollectionUtil.isEmpty(models)) {
            for (Route m : models) {
                if (m.getLayer() == candidate) {
                    model = m;
                    break;
                }
            }
        }
        if (model == null && currentModel != null && currentModel.getLayer() == candidate) {
            model = currentModel;
        }
        return model;
    }

    public boolean removeItem(@NotNull ConfigEvent item) {
        Route m = findModel(item);
        if (m == null) {
            return false;
        }
        if (!CollectionUtil.isEmpty(models)) {
            models.remove(m);
        }
        MainFrame2 control = MainFrame2.getInstance();
        Controller activeAutomation = control.getController();
        List<Clip> collected = activeAutomation.findClips((Clip predicate) -> predicate.equals(m.getLastRecording()));
        for (Clip c : collected) {
            removeEntry(MainFrame2.getInstance(), c);
        }

        if (currentModel == m) {
            if (visible) {
                hideDialog();
                currentModel = null;
                selected = null;
            }
        }
        saveToFile();
        return true;
    }

    @Override
    public void onModifyEvent(WorkspaceEvent event) {
        switch (event.getType()) {
            case ITEM_DELETED:
                ProjectItem entityConfig = event.getItem();
                if (entityConfig == null) {
                    return;
                }
                onItemDeleted(entityConfig);
                removeItem(entityConfig);
                break;
            case MATRIX_MODIFIED:
                ProjectItem cached = event.getItem();
                if (cached == null) {
                    return;
                }
                if (cached.isHighlighted()) {
                    return;
                }
                Route model = findModel(cached);
                if (model == null) {
                    return;
                }
                Mat4f initial = cached.computeMatrix(model.getSession());
                Mat4f current2 = cached.computeMatrix(cached.getProperties());
                Mat4f result = MatUtil.multiply(new Mat4f[]{current2, MatUtil.invert(initial)});
                if (result != null) {
                    Log.Logger2.debug(strings[14] + cached.getName() + strings[48] + result);
                    model.applyTransform(MatUtil.invert(result));
                    model.setSession(cached.getProperties());
                    saveToFile();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStructureEvent(StructureChangeEvent tm) {
        switch (tm.getType()) {
            case MATRIX_MODIFIED:
                Cache cachedElement = tm.getCache();
                ConfigEvent element = cachedElement != null ? cachedElement.getGroup() : null;
                if (element == null) {
                    return;
                }
                if (element.isHighlighted()) {
                    return;
                }
                Route model = findModel(element);
                if (model == null) {
                    return;
                }
                if (tm.getType() == ChangeType.MATRIX_MODIFIED) {
                    switch (tm.getPhase()) {
                        case END:
                            Mat4d matrix4 = tm.hasMatrix() ? tm.getMatrix() : null;
                            Mat4f matrix42 = matrix4 != null ? new Mat4f(matrix4) : null;
                            if (matrix42 != null) {
                                model.applyTransform(MatUtil.invert(matrix42));
                                model.setSession(element.getSession());
                                saveToFile();
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;

            case GROUP_REMOVED:
                Cache cached = tm.getCache();
                if (cached == null) {
                    return;
                }
                ProjectDocument group = cached.getGroup();
                if (group == null) {
                    return;
                }
                onItemDeleted((ConfigEvent) group);
                removeItem((ConfigEvent) group);
                break;
            case GROUPS_REMOVED:
                List<ConfigEvent> removed = tm.getRemovedItems();
                List<ConfigEvent> members = tm.getMembers();
                // Merge both lists without duplicates
                Set<ConfigEvent> allItems = new HashSet<>();
                if (!CollectionUtil.isEmpty(removed)) {
                    allItems.addAll(removed);
                }
                if (!CollectionUtil.isEmpty(members)) {
                    allItems.addAll(members);
                }
                // Stop tracking each item
                for (ConfigEvent c : allItems) {
                    onItemDeleted(c);
                    removeItem(c);
                }
                break;
            default:
                break;
        }
    }

    static {
        // Decodes the obfuscated string table
        String[] decoded = new String[58];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = '\u0005';
        int index = -1;
        int key = 36;
        boolean lastBlock = false;
        while (true) {
            index++;
            char[] chars = data.substring(index, index + chunkLength).toCharArray();
            int position = 0;
            do {
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 115;
                        break;
                    case 1:
                        mask = 102;
                        break;
                    case 2:
                        mask = 15;
                        break;
                    case 3:
                        mask = 74;
                        break;
                    case 4:
                        mask = 16;
                        break;
                    case 5:
                        mask = 103;
                        break;
                    default:
                        mask = 17;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (key ^ mask));
                position++;
            } while (position < chars.length);
            decoded[count++] = new String(chars).intern();
            if ((index += chunkLength) < dataLength) {
                chunkLength = data.charAt(index);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = data.length();
            chunkLength = '2';
            index = -1;
            key = 23;
            lastBlock = true;
        }
        strings = decoded;
        buttonName = strings[39];
        fontName = strings[13];
        toggleName = strings[33];
        comboName = strings[23];
        columnNames = new String[]{LocalizedMessage.format(strings[25]), LocalizedMessage.format(strings[1]), LocalizedMessage.format(strings[52])};
    }
}
