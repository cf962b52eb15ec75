/*
 * Shows a modal dialog that edits a ClashConfig (a chain of distance ranges, each with a colour,
 * plus a blend flag and a granularity) and applies it to an RvClashManager. The inner Model owns
 * the Swing models for the two sliders, the blend box, the preset combo and the list of
 * ColorSettingModel rows. It sends every change through one locked handler that keeps the
 * threshold, the per-range lengths and the selected preset in step. Each ColorSettingModel listens
 * to the row before it, so a length change ripples down the chain and keeps every row's start and
 * end label current. Outer listeners enable Apply only while the exported config differs from the
 * manager's, and rebuild the row panel when the list or preset changes; Escape or the close button
 * asks for confirmation if changes are unapplied.
 */
package preferences;

import app.appstate.RvAppState;

import clash.ClashConfig;
import clash.RvClashManager;

import components.ColorPickingUtils;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.colorchooser.DefaultColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.text.DefaultFormatter;

import properties.RvConstraints;
import properties.Util_PanelLayout;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.components.RvUtilComponent;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.units.Measurable;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

import view.gen.IEventConsumer;
import view.gen.RvPanelActionHelper;

/**
 * a simple dialog to specify color settings for distance (and collision) display
 */
public class ClashSettingsDialog extends JDialog {

    /**
     * Font family used for the titled borders made in setCompoundBorder.
     */
    private static final String FONT = "Arial";
    private static final long serialVersionUID = 769709330882753689L;

    /**
     * Presets offered in the combo box; selecting one reloads the whole model from the config its
     * get returns.
     */
    enum Presets {
        DEFAULT {
            @Override
            ClashConfig get() {
                return RvClashManager.defaultConfig();
            }
        }, TRICOLOR {
            @Override
            ClashConfig get() {
                return TRICOLOR_CONF;
            }
        },
        /**
         * USER returns the static s_userColors. It is replaced when a dialog loads the manager's
         * config, whenever an edit matches neither other preset, and on Apply, so it holds the
         * latest custom settings.
         */
        USER {
            @Override
            ClashConfig get() {
                return s_userColors;
            }
        };

        abstract ClashConfig get();
    }

    @NotNull
    private final Model m_model = new Model();
    
    /**
     * Value returned by doModal; showModal counts only JOptionPane.OK_OPTION as success, and the
     * initial 2 equals JOptionPane.CANCEL_OPTION.
     */
    private int mResult = 2;
    @NotNull
    private transient RvClashManager mClashMan;
    /**
     * True while the exported config differs from the manager's current one; set by updateBtn,
     * cleared by saveParams and checked before closing without saving.
     */
    private boolean bParamChanges = false;

    /**
     * Set when the threshold or the rows change, so the next Apply passes true to
     * clearCollHistory; reset after each Apply.
     */
    private boolean bMustClearHistory = false;

    @NotNull
    private final IEventConsumer eventConsumer = new EventConsumerAll();

    /**
     * Consumer pushed onto the app state while the dialog is open. It reports every key event and
     * mouse-down as consumed, refuses focus stealing, and turns Escape into the same confirmed
     * close as the window button.
     */
    private final class EventConsumerAll implements IEventConsumer {
        @Override
        public boolean consumeKeyEvent(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                discardAndCloseDialog();
            }
            return true;
        }

        @Override
        public boolean allowStealFocus() {
            return false;
        }

        @Override
        public void acknowledgeUp(RvPanelActionHelper.RvPanelMouseEvent e) {
            // dont care here.
        }

        @Override
        public boolean consumeDown(RvPanelActionHelper.RvPanelMouseEvent e) {
            return true;
        }
    }

    /**
     * The packed size becomes the minimum size, so the dialog can grow but not shrink below its
     * initial layout.
     */
    public ClashSettingsDialog(@Nullable Window window, @NotNull RvClashManager clashMan) {
        super(window, RvTranslation.getString(WIN_TITLE_I18N), Dialog.ModalityType.APPLICATION_MODAL);
        mClashMan = Objects.requireNonNull(clashMan);
        clashPanelSettings(clashMan);
        setLocationRelativeTo(window);
        pack();
        setMinimumSize(getSize());
    }

    @Override
    protected void processWindowEvent(WindowEvent e) {
        // WINDOW_CLOSING is not passed to super, so the default close operation never runs and the
        // close button goes through the unsaved-changes confirmation.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            discardAndCloseDialog();
        } else {
            super.processWindowEvent(e);
        }
    }

    private static final Color[] DEFAULT_COLORS = {Color.red, Color.yellow, Color.green};
    private static final float[] DEFAULT_THRESHOLDS = {0.02f, 0.03f, 0.1f};
    /**
     * TRICOLOR preset: ranges of 0.02, 0.03 and 0.1 m (20, 30 and 100 mm) coloured red, yellow and
     * green, no blending, granularity 0.015 m (15 mm); the first array is read as per-range
     * lengths, as in export.
     */
    private static final ClashConfig TRICOLOR_CONF = new ClashConfig(DEFAULT_THRESHOLDS, DEFAULT_COLORS, false, 0.015f);

    /**
     * Static, so it is shared by all dialog instances; it holds the tricolour config until a
     * dialog loads the manager's current one.
     */
    private static ClashConfig s_userColors = TRICOLOR_CONF;

    private static final String COLLISION_PARAMS_I18N = "OCLSettingsDialog.ttc.collisionDisplayParam";
    private static final String COLOR_SETTINGS_I18N = "OCLSettingsDialog.ttc.colorSettings";
    private static final String CHANGE_COLOR_I18N = "OCLSettingsDialog.ttc.changeColor";
    private static final String DENSITY_MIN_I18N = "OCLSettingsDialog.ttc.minGranularity";
    private static final String USE_PRESET_I18N = "OCLSettingsDialog.ttc.usePreset";
    private static final String DESC_RANGE_I18N = "OCLSettingsDialog.ttc.descRange";
    private static final String THRESHOLD_I18N = "OCLSettingsDialog.ttc.distanceThreshold";
    private static final String WIN_TITLE_I18N = "OCLSettingsDialog.ttc.collisionDetection";
    private static final String ADD_RANGE_I18N = "OCLSettingsDialog.ttc.addRange";
    private static final String DO_BLEND_I18N = "OCLSettingsDialog.ttc.doBlend";
    private static final String CONFIRM_CANCEL_I18N = "Base.CONFIRM_CANCEL";
    private static final String REMOVE_I18N = "Base.REMOVE";
    private static final String APPLY_I18N = "Base.APPLY";

    /**
     * Loads the manager's config into the model before building the panels, because the renderers
     * read the model's state. The listener added after rendering re-evaluates Apply on each edit.
     */
    protected void clashPanelSettings(RvClashManager clashMan) {

        s_userColors = clashMan.getCurrentConfig();
        m_model.init(s_userColors);
        
        JPanel mainPanel = new JPanel();
        RvConstraints.Mig mainMig = new RvConstraints.Mig("fill, wrap 1", "[grow]", "[]10[]10[]");
        mainMig.apply(mainPanel);

        JButton btnApply = new JButton(RvTranslation.getString(APPLY_I18N));
        // Apply saves the model, then compares the model with the manager's config again to set
        // the button state.
        btnApply.addActionListener(ae -> {
            saveParams(clashMan);
            updateBtn(btnApply, clashMan);
        });

        mainPanel.add(m_model.renderDisplay(), "growx");
        // pack is passed as the repack callback, so the dialog resizes each time rows are added or
        // removed.
        mainPanel.add(m_model.renderColors(this::pack), "growx");

        mainPanel.add(btnApply, "align right");

        m_model.addChangeListener(ev -> updateBtn(btnApply, clashMan));

        updateBtn(btnApply, clashMan);
        setContentPane(mainPanel);
    }

    /**
     * Enables Apply only when the model's export is not equal (by ClashConfig.equals) to the
     * manager's current config; the same flag drives the confirmation in discardAndCloseDialog.
     * Exceptions from exporting or comparing are logged and leave the button unchanged.
     */
    private void updateBtn(JButton btnApply, RvClashManager clashMan) {
        try {
            ClashConfig next = m_model.export();
            boolean sameConfig = next.equals(clashMan.getCurrentConfig());
            this.bParamChanges = !sameConfig;
            btnApply.setEnabled(bParamChanges);
        } catch (Exception e) {
            Rvlog.logError("problem on event",e);
        }
    }

    /**
     * Sets a titled border surrounded by an empty margin on the given panel.
     */
    public void setCompoundBorder(JPanel panel, String titleKey, int top, int left, int bottom, int right) {
        // Title is drawn gray in bold 14-point Arial, and the empty margin sits outside the titled
        // border.
        TitledBorder titleBorder = RvUtilComponent.createCustomTitledBorder(titleKey, Color.GRAY, 2, new Font(FONT, Font.BOLD, 14));
        Border margin = BorderFactory.createEmptyBorder(top, left, bottom, right);
        panel.setBorder(BorderFactory.createCompoundBorder(margin, titleBorder));
    }

    /**
     * s_userColors is updated before the config goes to the manager, so the USER preset holds what
     * was applied. The history flag gathered since the last Apply is passed to the singleton
     * manager's clearCollHistory and then reset.
     */
    public void saveParams(RvClashManager clashMan) {
        bParamChanges = false;
        s_userColors = m_model.export();
        clashMan.setCurrentConfig(s_userColors, true);
        RvClashManager.getInstance().clearCollHistory(bMustClearHistory);
        this.bMustClearHistory = false;
    }

    /**
     * Asks only when bParamChanges is set; without unapplied changes the dialog closes at once,
     * and any answer other than OK keeps it open.
     */
    private void discardAndCloseDialog() {
        int result = JOptionPane.OK_OPTION;
        if (bParamChanges) {
            String translation = RvTranslation.getString(CONFIRM_CANCEL_I18N);
            result = JOptionPane.showConfirmDialog(this, translation, Translation.getString("MySurveyAppState.ttc.Cancel"), JOptionPane.OK_CANCEL_OPTION);
        }
        if (result == JOptionPane.OK_OPTION) {
            closeWindow();
        }
    }

    /**
     * Returns false without building a dialog when the collision feature is unavailable or no
     * manager is given; otherwise blocks in doModal and reports whether that returned
     * JOptionPane.OK_OPTION.
     */
    public static boolean showModal(@Nullable Window window, @Nullable RvClashManager clashMan) {
        if (!Feature.COLLISION.isAvailable()) {
            return false;
        }
        if (clashMan == null) {
            return false;
        }
        ClashSettingsDialog dlg = new ClashSettingsDialog(window, clashMan);
        if (dlg.doModal() == JOptionPane.OK_OPTION) {
            return true;
        }
        return false;
    }

    /**
     * The consumer is pushed before setVisible because application-modal setVisible(true) blocks
     * until the dialog is hidden. The finally block removes it even if showing throws, so the app
     * gets its input handling back.
     */
    public int doModal() {
        try {
            RvAppState.ifCurrent(as -> as.pushConsumer(eventConsumer));

            setVisible(true);
            return mResult;
        } finally {
            RvAppState.ifCurrent(as -> as.removeConsumer(eventConsumer));
        }
    }

    /**
     * Hiding ends the blocking setVisible call in doModal; dispose then releases the window's
     * native resources.
     */
    public void closeWindow() {
        setVisible(false);
        dispose();
    }

    /**
     * Holds the dialog's editable state as Swing models, listens to all of them, and republishes
     * each accepted change to its own ChangeListeners.
     */
    public final class Model implements ListDataListener {
        private final JToggleButton.ToggleButtonModel m_blend;
        private final JToggleButton.ToggleButtonModel m_useDefault;
        /**
         * Threshold slider value in whole millimetres, range 0 to 1000, starting at 300;
         * DefaultBoundedRangeModel clamps values set outside that range.
         */
        private final BoundedRangeModel m_threshold;
        /**
         * Granularity slider in whole millimetres, range 10 to 50, starting at 30.
         */
        private final BoundedRangeModel m_granularity;
        private final DefaultListModel<ColorSettingModel> m_colors;
        private final ComboBoxModel<Presets> m_preset;
        /**
         * Outer listeners, in the shown code the Apply button updater and the row panel rebuilder.
         */
        private EventListenerList listenerList = new EventListenerList();

        public void addChangeListener(ChangeListener l) {
            listenerList.add(ChangeListener.class, l);
        }

        /**
         * Set while onAnyChange runs. Events raised by the handler's own updates (slider, row
         * lengths, preset selection, list refill) arrive while it is set and are dropped, which
         * stops the models from feeding back into each other.
         */
        private boolean m_lock;
        /**
         * A single stored instance, so updateThreshold can remove and re-add it on each row; a
         * fresh method reference would not match the registered one on removal.
         */
        private final ChangeListener asListener = this::onAnyChange;

        /**
         * Adapts action events from the toggle models to the common handler.
         */
        private void onAnyChange(ActionEvent e) {
            onAnyChange(new ChangeEvent(e.getSource()));
        }

        /**
         * Row or list changes recompute the threshold slider from the rows, and a threshold move
         * resizes the rows. A preset change reloads the model from that preset; any other change
         * reselects the preset that matches.
         */
        private void onAnyChange(ChangeEvent e) {
            if (m_lock)
                return;
            try {
                m_lock = true;
                Object source = e.getSource();
                // A moved threshold marks history for clearing on the next Apply, as does any row
                // change below.
                if (m_threshold == e.getSource()) {
                    bMustClearHistory = true;
                }
                if (source == m_colors || source instanceof ColorSettingModel) {
                    bMustClearHistory = true;
                    updateThreshold();
                } else if (source == m_threshold) {
                    updateRanges();
                }
                // A new combo selection arrives as contentsChanged with the combo model as source.
                // Because the lock is held, init's list events and updatePreset's setSelectedItem
                // cannot start another round.
                if (source == m_preset) {
                    init((Presets) m_preset.getSelectedItem());
                } else
                    updatePreset();
                // The original event is forwarded, so listeners can check whether the source is
                // m_colors or m_preset before re-rendering rows.
                RvUtilComponent.fireStateChanged(listenerList, e); // "real" parent.
            } finally {
                m_lock = false;
            }
        }

        /**
         * Listeners are attached to every model here; rows and their listeners arrive only through
         * init or the add button.
         */
        public Model() {
            m_threshold = new DefaultBoundedRangeModel(300, 0, 0, 1000);
            m_threshold.addChangeListener(this::onAnyChange);
            m_granularity = new DefaultBoundedRangeModel(30, 0, 10, 50);
            m_granularity.addChangeListener(this::onAnyChange);
            m_blend = new JToggleButton.ToggleButtonModel();
            m_blend.addActionListener(this::onAnyChange);
            m_useDefault = new JToggleButton.ToggleButtonModel();
            m_useDefault.addActionListener(this::onAnyChange);
            m_colors = new DefaultListModel<>();
            m_colors.addListDataListener(this);
            // The combo model lists all three presets, and selection changes reach the handler
            // through contentsChanged.
            m_preset = new DefaultComboBoxModel<>(Presets.values());
            m_preset.addListDataListener(this);
        }

        /**
         * The slider stores whole millimetres, so granularity has 1 mm resolution.
         */
        public RvMeasurement<UnitOfLength> getGranularity() {
            Number mm = m_granularity.getValue();
            return UnitOfLength.MILLIMETER.measure(mm);
        }

        public RvMeasurement<UnitOfLength> getThreshold() {
            Number value = m_threshold.getValue();
            return UnitOfLength.MILLIMETER.measure(value);
        }

        /**
         * Builds the parameters panel: threshold and granularity sliders, preset combo and blend
         * checkbox, each bound directly to the model's Swing model.
         */
        public JPanel renderDisplay() {
            JPanel displaySettings = new JPanel();

            RvConstraints.Mig migDisplay = new RvConstraints.Mig("fill", "[]25[grow]", "[]20[]");
            migDisplay.apply(displaySettings);
            setCompoundBorder(displaySettings, COLLISION_PARAMS_I18N, 10, 10, 0, 10);

            addThresholdSlider(displaySettings);
            addGranularitySlider(displaySettings);

            JCheckBox check = new JCheckBox();
            check.setModel(m_blend);
            m_blend.setEnabled(true);
            displaySettings.add(new JLabel(RvTranslation.getString(USE_PRESET_I18N)), "split 2");
            displaySettings.add(new JComboBox<>(m_preset));
            displaySettings.add(new JLabel(RvTranslation.getString(DO_BLEND_I18N)), "split 2");
            displaySettings.add(check);

            return displaySettings;
        }

        /**
         * Builds the ranges panel; repack runs after every rebuild, so the dialog height follows
         * the row count.
         */
        public JPanel renderColors(Runnable repack) {
            JPanel colorationPanel = new JPanel();
            RvConstraints.Mig migColor = new RvConstraints.Mig("fillx", "[40]10[grow]10[25]", "[25]");
            migColor.apply(colorationPanel);
            setCompoundBorder(colorationPanel, COLOR_SETTINGS_I18N, 0, 10, 0, 10);

            JButton btnAdd = new JButton(RvTranslation.getString(ADD_RANGE_I18N));
            updateColoration(colorationPanel, btnAdd, repack);

            // New rows are 10 cm (100 mm) long, green, and chained after the last row. Adding
            // fires intervalAdded, which recomputes the threshold and registers the handler on the
            // new row.
            btnAdd.addActionListener(a -> {
                ColorSettingModel prev = m_colors.lastElement();
                RvMeasurement<UnitOfLength> value = UnitOfLength.CENTIMETER.measure(10);
                ColorSettingModel newM = new ColorSettingModel(value, Color.GREEN, prev);
                m_colors.addElement(newM);
                updateColoration(colorationPanel, btnAdd, repack);
            });
            // Rebuilds rows only when the handler forwards a list or preset change; slider and
            // per-row edits leave the panel as is, since row labels update through their own
            // listeners.
            addChangeListener(a -> {
                if (a.getSource() == m_colors || a.getSource() == m_preset)
                    updateColoration(colorationPanel, btnAdd, repack);
            });
            return colorationPanel;
        }

        /**
         * Rebuilds from scratch: the add button on its own line, then one line per row. A row gets
         * a remove action only when more than one exists, so one range always stays, and the add
         * button is disabled at six rows.
         */
        private void updateColoration(JPanel colorationPanel, JButton btnAdd, Runnable repack) {
            colorationPanel.removeAll();
            colorationPanel.add(btnAdd, "span, growx");
            btnAdd.setText(RvTranslation.getString(ADD_RANGE_I18N));
            int size = m_colors.size();
            for (int i = 0; i < size; i++) {
                // Copy of i for the remove lambda, which needs an effectively final variable.
                int index = i;
                ColorSettingModel element = m_colors.elementAt(index);

                Runnable remove = size > 1 ? () -> removeAt(index) : null;

                element.render(colorationPanel, remove);
            }

            btnAdd.setEnabled(size < 6);
            repack.run();
        }

        /**
         * The row that moves into index i is relinked to its new predecessor (null at the front),
         * keeping the chain of ends continuous; removing index 1 of [A, B, C] leaves [A, C] with C
         * chained to A.
         */
        private void removeAt(int i) {
            m_colors.remove(i);
            ColorSettingModel prev = i > 0 ? m_colors.elementAt(i - 1) : null;
            if (i < m_colors.getSize()) {
                ColorSettingModel replacement = m_colors.elementAt(i);
                replacement.setPrevious(prev);
            }
        }

        private void init(Presets selectedItem) {
            init(selectedItem.get());
        }

        /**
         * Replaces every row from the config, converting metres to millimetres and chaining each
         * row to the one before it. When called from the handler, the list events it raises are
         * dropped by the lock.
         */
        private void init(@NotNull ClashConfig from) {
            m_colors.clear();
            m_blend.setSelected(from.blend());
            // Granularity arrives in metres and is rounded to whole millimetres, e.g. 0.015 m
            // becomes 15.
            float grMM = UnitOfLength.METRE.measure(from.granularity()).convertTo(UnitOfLength.MILLIMETER).floatValue();
            m_granularity.setValue(Math.round(grMM));
            ColorSettingModel prev = null;
            Color[] colors = from.awtColors();
            float[] lengths = from.lengths();
            for (int i = 0; i < from.numColors(); i++) {
                Color c = colors[i];
                RvMeasurement<UnitOfLength> v = UnitOfLength.METRE.measure(lengths[i]);
                ColorSettingModel newM = new ColorSettingModel(v, c, prev);
                m_colors.addElement(newM);
                newM.addChangeListener(asListener);
                prev = newM;
            }
            // Syncs the threshold slider with the loaded rows, then selects the matching preset.
            updateThreshold();
            updatePreset();
        }

        /**
         * Checks the default config first, then the tricolour one. Any other state becomes the new
         * USER config, so selecting USER later restores it.
         */
        private void updatePreset() {
            ClashConfig export = export();
            if (export.equals(RvClashManager.defaultConfig())) {
                m_preset.setSelectedItem(Presets.DEFAULT);
            } else if (export.equals(TRICOLOR_CONF)) {
                m_preset.setSelectedItem(Presets.TRICOLOR);
            } else {
                s_userColors = export;
                m_preset.setSelectedItem(Presets.USER);
            }
        }

        /**
         * Sets the slider from the config's threshold, converted from metres to millimetres. It
         * then removes and re-adds the shared listener on each row, so a row appended without it
         * gains it and a row that has it gets no second copy.
         */
        private void updateThreshold() {
            ClashConfig export = export();
            RvMeasurement<UnitOfLength> maxMetres = UnitOfLength.METRE.measure(export.threshold());
            m_threshold.setValue(maxMetres.convertTo(UnitOfLength.MILLIMETER).intValue());
            Iterator<ColorSettingModel> iterator = m_colors.elements().asIterator();
            while (iterator.hasNext()) {
                ColorSettingModel model = iterator.next();
                model.removeChangeListener(asListener);
                model.addChangeListener(asListener);
            }
        }

        /**
         * With 100 mm over 3 rows, each row gets 33 mm and the remainder 1 goes to the first,
         * giving 34, 33, 33. The rows' events are dropped by the handler lock but still redraw
         * their own labels.
         */
        private void updateRanges() {
            // Threshold to mm, split evenly over the ranges
            ClashConfig export = export();
            int length = Math.round(getThreshold().convertTo(UnitOfLength.MILLIMETER).floatValue());
            int numColors = export.numColors();
            int measurePerRange = length / numColors;
            int measureFirstRange = measurePerRange + length % numColors;
            for (int i = 0; i < numColors; i++) {
                Number measure = i == 0 ? measureFirstRange : measurePerRange;
                m_colors.elementAt(i).setLength(UnitOfLength.MILLIMETER.measure(measure));
            }
        }

        /**
         * With no rows, returns the static USER config. Otherwise builds a config from the rows in
         * list order, converting lengths from millimetres to metres (a 20 mm row exports as 0.02).
         */
        public ClashConfig export() {
            int size = m_colors.size();
            if (size == 0)
                return Presets.USER.get();
            Color[] colors = new Color[size];
            float[] lengths = new float[size];
            for (int i = 0; i < size; i++) {
                ColorSettingModel element = m_colors.elementAt(i);
                colors[i] = element.getColor();
                lengths[i] = element.getLength().convertTo(UnitOfLength.METRE).floatValue();
            }
            float gr = getGranularity().convertTo(UnitOfLength.METRE).floatValue();
            return new ClashConfig(lengths, colors, m_blend.isSelected(), gr);
        }

        protected void addThresholdSlider(JPanel panel) {
            JLabel label = new JLabel(RvTranslation.getString(THRESHOLD_I18N));

            panel.add(label);

            JSlider sldThreshold = new JSlider(m_threshold);
            // Slider labels show the millimetre value converted to the user's current small length
            // unit, without decimals.
            Util_PanelLayout.setUI_invokelater(sldThreshold, val -> UnitOfLength.MILLIMETER.measure(val).convertTo(Measurable.LENGTH_SMALL.getCurrent()).prettyPrint(0));
            panel.add(sldThreshold, "growx, wrap");
        }

        protected void addGranularitySlider(JPanel panelColl) {
            JLabel label = new JLabel(RvTranslation.getString(DENSITY_MIN_I18N));
            panelColl.add(label, "cell 0 1");

            JSlider sldGranularity = new JSlider(m_granularity);
            // Granularity labels stay in millimetres.
            Util_PanelLayout.setUI_invokelater(sldGranularity, val -> UnitOfLength.MILLIMETER.measure(val).prettyPrint(0));
            panelColl.add(sldGranularity, "growx, wrap");
        }

        /**
         * Every list change, from the row list or the preset combo, goes through the common
         * handler with the list model as source.
         */
        @Override
        public void intervalAdded(ListDataEvent e) {
            onAnyChange(new ChangeEvent(e.getSource()));
        }

        @Override
        public void intervalRemoved(ListDataEvent e) {
            onAnyChange(new ChangeEvent(e.getSource()));
        }

        @Override
        public void contentsChanged(ListDataEvent e) {
            onAnyChange(new ChangeEvent(e.getSource()));
        }
    }

    /**
     * One range row: a colour and a length in millimetres, linked to the previous row so its start
     * is the sum of all earlier lengths. It re-fires changes of its own models and of its
     * predecessor with itself as source, so an edit in one row reaches every later row.
     */
    private class ColorSettingModel {
        private ColorSelectionModel m_color;
        private SpinnerNumberModel m_length;
        private EventListenerList listenerList = new EventListenerList();
        private ColorSettingModel m_previous;
        private final ChangeListener thisAsListener = this::onAnyChange;
        /**
         * Set while this row notifies; a nested change raised by one of its listeners is dropped
         * instead of re-firing.
         */
        private boolean m_lock;

        public void addChangeListener(ChangeListener l) {
            listenerList.add(ChangeListener.class, l);
        }

        public void removeChangeListener(ChangeListener l) {
            listenerList.remove(ChangeListener.class, l);
        }

        private void onAnyChange(ChangeEvent e) {
            if (m_lock)
                return;
            try {
                m_lock = true;
                RvUtilComponent.fireStateChanged(listenerList, new ChangeEvent(this));
            } finally {
                m_lock = false;
            }
        }

        /**
         * The length model starts at 1 with minimum 1, no maximum and step 1, all float. setLength
         * runs before any listener is attached, so construction fires nothing; setPrevious then
         * subscribes to the predecessor.
         */
        ColorSettingModel(RvMeasurement<UnitOfLength> length, Color color, ColorSettingModel previous) {
            m_color = new DefaultColorSelectionModel(color);
            m_length = new SpinnerNumberModel(1f, 1f, null, 1f);
            setLength(length);
            m_length.addChangeListener(thisAsListener);
            m_color.addChangeListener(thisAsListener);
            setPrevious(previous);
        }

        /**
         * The spinner stores millimetres as a float, e.g. 10 cm becomes 100.0.
         */
        public void setLength(RvMeasurement<UnitOfLength> length) {
            m_length.setValue(length.convertTo(UnitOfLength.MILLIMETER).floatValue());
        }

        /**
         * Moving the subscription from the old predecessor to the new one keeps each row listening
         * only to the row directly before it.
         */
        private void setPrevious(ColorSettingModel previous) {
            if (m_previous != null)
                m_previous.removeChangeListener(thisAsListener);
            m_previous = previous;
            if (m_previous != null)
                m_previous.addChangeListener(thisAsListener);
        }

        public Color getColor() {
            return m_color.getSelectedColor();
        }

        /**
         * Recursive sum of lengths from the first row to this one, in millimetres; with rows of
         * 20, 30 and 100 mm, the third row ends at 150 mm.
         */
        private RvMeasurement<UnitOfLength> getEnd() {
            RvMeasurement<UnitOfLength> length = getLength();
            if (m_previous == null) {
                return length;
            }
            return UnitOfLength.MILLIMETER.measure(m_previous.getEnd().floatValue() + length.floatValue());
        }

        /**
         * @return the previous end (including start) or zero if no previous element.
         */
        private RvMeasurement<UnitOfLength> getPrevEnd() {
            if (m_previous == null)
                return UnitOfLength.MILLIMETER.measure(0);
            return m_previous.getEnd();
        }

        /**
         * @return this elements length.
         */
        private RvMeasurement<UnitOfLength> getLength() {
            float currentValue = m_length.getNumber().floatValue();
            return UnitOfLength.MILLIMETER.measure(currentValue);
        }

        /**
         * Adds four cells to the parent's current line: spinner, range label, colour button and
         * remove button, which ends the line. A null remove disables the remove button.
         */
        public void render(JPanel parent, Runnable remove) {
            JLabel lbl = new JLabel("");

            // editor with adjustment dependent on formatter.
            JSpinner spinner = new JSpinner(m_length);

            // Relies on the default spinner editor having its formatted text field as first child.
            // Committing on valid edit pushes each valid keystroke into the model, so labels and
            // the Apply state update while typing.
            JComponent comp = spinner.getEditor();
            JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
            DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
            formatter.setCommitsOnValidEdit(true);

            parent.add(spinner, "wmin 60, wmax 100, growx");
            parent.add(lbl);
            JButton btnColor = new JButton(RvTranslation.getString(CHANGE_COLOR_I18N));

            // The colour button edits m_color, whose changes reach this row's listeners.
            ColorPickingUtils.setupAsColorPicker(btnColor, m_color, ClashSettingsDialog.this.rootPane, null);

            drawText(lbl);
            // The label is redrawn on every change of this row or of any earlier row, because
            // those events are re-fired here.
            addChangeListener(e -> drawText(lbl));
            parent.add(btnColor);
            JButton btnRemove = new JButton(RvTranslation.getString(REMOVE_I18N));
            if (remove != null) {
                btnRemove.addActionListener(e -> remove.run());
            } else {
                btnRemove.setEnabled(false);
            }
            parent.add(btnRemove, "wrap");
        }

        /**
         * Fills the range description with three arguments (length, start as the previous end, end
         * as start plus length) in the user's current small unit. For the third of rows 20, 30,
         * 100 mm these are 100, 50 and 150 mm.
         */
        private void drawText(JLabel lbl) {
            RvMeasurement<UnitOfLength> length = getLength();
            RvMeasurement<UnitOfLength> prev = getPrevEnd();
            float totalValue = length.floatValue() + prev.floatValue();
            RvMeasurement<UnitOfLength> total = new RvMeasurement<>(UnitOfLength.MILLIMETER, totalValue);
            String string = RvTranslation.getString(DESC_RANGE_I18N);
            lbl.setText(RvUtil.fmt(string, length.convertTo(Measurable.LENGTH_SMALL.getCurrent()).prettyPrint(0), prev.convertTo(Measurable.LENGTH_SMALL.getCurrent()).prettyPrint(0), total
                    .convertTo(Measurable.LENGTH_SMALL.getCurrent()).prettyPrint(0)));
        }
    }
}
