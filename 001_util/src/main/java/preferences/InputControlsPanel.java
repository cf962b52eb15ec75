/*
 * Builds a scrollable Swing preferences panel for mouse camera controls and copies values between
 * its widgets and the static settings of the camera manipulator classes. The constructor stacks a
 * profile selector, three mouse-binding groups, a panorama section and a 3D section, then calls
 * restore to fill every widget. Each section registers a Synchronizer holding two callbacks: d2g
 * copies manipulator values into widgets and g2d copies widgets back. Picking a profile in the
 * combo box only rewrites widgets through applyOnGUI. Nothing reaches the manipulators until
 * apply, which refuses when any binding group reports duplicates.
 */
package preferences;

import input.InputBinding;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import main.MySurveyAppState;
import main.MySurvey_Core;

import net.miginfocom.swing.MigLayout;

import preferences.controller.CurrentInputProfile;
import preferences.controller.InputControlProfile;

import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import util.RvTranslation;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;

import view.gen.CameraManipulator;
import view.gen.ManipulatorFirstPerson;
import view.gen.ManipulatorPlanar;
import view.gen.ManipulatorStatic;

/**
 * Preferences panel for the mouse input controls of the camera manipulators.
 */
public class InputControlsPanel extends JPanel {
    private static final long   serialVersionUID    = 4624285160587398383L;
    /**
     * Bounds for the integer speed spinners, also passed to the tooltips so the displayed range
     * matches the spinner models.
     */
    private static final int    SPEED_SETTING_MAX   = 40;
    private static final int    SPEED_SETTING_MIN   = 1;

    //region *** Variables membres ***
    // ================================================================================================================

    @Nullable
    protected Runnable m_onChanged;

    /**
     * Filled by createSectionPanel, and walked by findDuplicates, d2g, g2d and
     * updateInputBindingUi, so every binding group must be registered here to take part in those
     * passes.
     */
    @NotNull
    private List<BindingGroupPanel> m_bindGroupPanels = new ArrayList<>();

    /**
     * One entry per section built by createPanelMousePano and createParamsView3D; d2g and g2d run
     * them in insertion order after the binding groups.
     */
    @NotNull
    List<Synchronizer> m_syncs = new ArrayList<>();

    //endregion

    //region *** Attributes  ***
    // ================================================================================================================

    @NotNull
    MySurvey_Core getCore() { return m_core; }

    @NotNull
    private MySurvey_Core m_core;

    @NotNull
    MySurveyAppState getAppState() { return m_core.appState(); }

    /**
     * Holds the total from the most recent findDuplicates call.
     */
    private int m_iDuplicates;

    private JComboBox<InputControlProfile> m_comboProfile;

    /**
     * Lets applyOnGUI find the widget for a parameter; mouse-button parameters are not stored here
     * because their widgets live inside the binding groups.
     */
    private EnumMap<CameraManipulator.CameraParameter, JComponent> m_components = new EnumMap<>(CameraManipulator.CameraParameter.class);

    //endregion

    //region *** *** *** Event Management ***
    // ================================================================================================================

    InputControlsPanel(MySurvey_Core core, @Nullable Runnable onChanged) {
        // A null core fails here with NullPointerException; the change callback may be null and is
        // then skipped by onChanged.
        m_core = Objects.requireNonNull(core);
        m_onChanged = onChanged;

        // A single growing cell lets the scroll pane take all the space of this panel.
        setLayout(new MigLayout("", "[fill, grow]", "[fill, grow]"));

        JScrollPane scrollPane = new JScrollPane();
        add(scrollPane, "cell 0 0,grow");

        JPanel panelMain = new JPanel();
        scrollPane.setViewportView(panelMain);
        // With wrap 1, each section added below sits on its own row of the single column.
        panelMain.setLayout(new MigLayout("wrap 1", "[fill, grow]", "[29px][29px]"));

        // Sections must be built before restore at the end, because restore runs the binding
        // groups and synchronizers registered during construction.
        m_syncs.clear();
        panelMain.add(createSectionSelectProfile());

        createMouseBindingGroups(panelMain);

        panelMain.add(createPanelMousePano());
        panelMain.add(createParamsView3D());

        // Spinner setValue notifies change listeners when the value differs, so this first fill
        // can already invoke onChanged and the external callback.
        restore();
    }

    private void createMouseBindingGroups(JPanel panelMain) {
        // Clearing keeps the list at exactly the three groups added below.
        m_bindGroupPanels.clear();
        panelMain.add(createSectionPanel(ManipulatorFirstPerson.getBindings(), ManipulatorFirstPerson.getCaption().toString()));
        panelMain.add(createSectionPanel(ManipulatorStatic.getBindings(),      ManipulatorStatic.getCaption().toString()));
        panelMain.add(createSectionPanel(ManipulatorPlanar.getBindings(),      ManipulatorPlanar.getCaption().toString()));
    }

    /**
     * The external callback runs first, then duplicate flags are refreshed across all binding
     * groups.
     */
    private void onChanged() {
        if (m_onChanged != null) {
            m_onChanged.run();
        }
        findDuplicates();
    }

    /** For all BindingGroupPanel, find duplicates and update GUI.
     * Return the total duplicates. */
    protected int findDuplicates() {
        // Each group flags its own duplicates and returns a count; for example counts 2, 0 and 1
        // give a total of 3.
        m_iDuplicates = 0;
        for (BindingGroupPanel bindGroup : m_bindGroupPanels) {
            m_iDuplicates += bindGroup.flagDuplicates();
        }
        return m_iDuplicates;
    }

    private JPanel createSectionSelectProfile() {
        JPanel     profilePanel = new JPanel();
        profilePanel.setLayout(new MigLayout("ins 0", "[150px][fill,150px]", "[][]"));
        profilePanel.add(new JLabel(RvTranslation.getString("Configuration_Dialog.InputControlsPanel.Profile")),
                        "cell 0 0,alignx trailing");
        profilePanel.setToolTipText(RvTranslation.getString("Configuration_Dialog.InputControlsPanel.Profile.tooltip"));
        List<InputControlProfile> profiles = new ArrayList<>();
        // The configured profiles are copied into a list, then into an array, because the combo
        // model is built from an array.
        profiles.addAll(MySurveyConfiguration.getcurrent().getControlProfiles());
        InputControlProfile[] array = profiles.toArray(new InputControlProfile[profiles.size()]);
        InputControlModel model = new InputControlModel(array);
        m_comboProfile = new JComboBox<>(model);
        profilePanel.add(m_comboProfile);

        return profilePanel;
    }

    /** Change the value of the component from 'camParam'. Doesn't modify the {@link CameraManipulator} class.
     */
    public void applyOnGUI(CameraManipulator.CameraParameter camParam, String newValue) {
        JComponent uiComponent = m_components.get(camParam);
        // Mouse-button parameters pass even without a mapped widget, since updateInputBindingUi
        // looks them up in the binding groups instead.
        if (camParam.type() == TypeField.MOUSE_BUTTON || uiComponent != null) {
            switch (camParam.type()) {
                case INTEGER: {
                    JSpinner spinner = (JSpinner) uiComponent;
                    // A non-numeric value leaves the spinner unchanged without logging.
                    if (RvUtilParsing.isNumeric(newValue)) {
                        spinner.setValue(RvUtilParsing.parseInt(newValue));
                    }
                    break;
                }
                case SCALE: {
                    JSpinner spinnerScale = (JSpinner) uiComponent;
                    if (RvUtilParsing.isNumeric(newValue)) {
                        double num = RvUtilParsing.parseDouble(newValue);
                        spinnerScale.setValue(num);
                    }
                    break;
                }
                case ENUMERATION: {
                    updateEnumParameter(camParam, newValue);
                    break;
                }
                case BOOLEAN: {
                    Boolean value = RvUtilParsing.toBoolean(newValue);
                    // An unparsable boolean is logged and the checkbox keeps its current state.
                    if (value == null) {
                        Rvlog.errorf("error when we try parsing {}", newValue);
                        return;
                    }
                    JCheckBox cb = (JCheckBox) uiComponent;
                    cb.setSelected(value);
                    break;
                }
                case MOUSE_BUTTON: {
                    updateInputBindingUi(camParam, newValue);
                    break;
                }
                default: {
                    Rvlog.errorf("Don't handle following type {0}", camParam.type());
                    break;
                }
            }
        }
        else {
            Rvlog.debugf("Components don't contains {0} weird...", camParam);
        }
    }

    private void updateEnumParameter(CameraManipulator.CameraParameter camParam, String newValue) {
        switch (camParam) {
            case MOUSE_ROTATION_IN_PANEL_MODE: {
                JCheckBox checkBox = (JCheckBox) m_components.get(camParam);
                // The checkbox is selected only when the value names SMOOTH; Enum.valueOf throws
                // IllegalArgumentException for a name that matches no constant.
                checkBox.setSelected(CameraManipulator.MouseRotationType.valueOf(newValue) == CameraManipulator.MouseRotationType.SMOOTH);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void updateInputBindingUi(CameraManipulator.CameraParameter camParam, String newValue) {
        // Only mouse-button parameters are routed to the binding groups.
        if (camParam != null && camParam.type() == TypeField.MOUSE_BUTTON) {
            for (BindingGroupPanel bg : m_bindGroupPanels) {
                // The first group that reports it handled the parameter stops the search, so later
                // groups are not asked.
                if (bg.setDisplayedValue(camParam, newValue)) {
                    break;
                }
            }
        }
    }

    private BindingGroupPanel createSectionPanel(@NotNull List<InputBinding> bindings, @NotNull String sTitle) {
        // The group receives the caller's callback directly rather than this panel's onChanged.
        BindingGroupPanel panelSection = new BindingGroupPanel(bindings, sTitle, m_onChanged);
        m_bindGroupPanels.add(panelSection);
        return panelSection;
    }

    //endregion  ============================================================================================= //region

    /** Transfer current values to the associated GUI components. Doesn't update the references
     *  values.
     */
    public boolean d2g() {
        // The first group that fails stops the transfer, and then no synchronizer runs.
        for (BindingGroupPanel m_bindGroup : m_bindGroupPanels) {
            if (!m_bindGroup.d2g()) {
                return false;
            }
        }
        for (Synchronizer m_sync : m_syncs) {
            m_sync.d2g();
        }
        return true;
    }

    /** Transfer GUI components values to the associated variables. */
    public boolean g2d() {
        // Same order as d2g; a failing group returns false before any synchronizer writes to the
        // manipulators.
        for (BindingGroupPanel m_bindGroup : m_bindGroupPanels) {
            if (!m_bindGroup.g2d()) {
                return false;
            }
        }
        for (Synchronizer m_sync : m_syncs) {
            m_sync.g2d();
        }
        return true;
    }

    /**
     * Apply changes to the {@link CameraManipulator} class.
     * If found duplicates mouse binding, then isn't applied and return false;
     * Return true if success.
     */
    public final boolean apply() {
        // The check recomputes duplicates, so it reflects the widgets as they are now, and a
        // warning dialog is shown over the core's frame before refusing.
        if (hasDuplicates()) {
            JOptionPane.showMessageDialog(getCore().getFrame(),
                                          RvTranslation.getString("Configuration_Dialog.duplicateBindings"),
                                          RvTranslation.getString("Configuration_Dialog.duplicateBindings.title"),
                                          JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // The result of g2d is returned, so a failing binding group also makes apply return false.
        return g2d();
    }

    /** Return true if found duplicates in mouse binding.
     */
    private boolean hasDuplicates() {
        if (findDuplicates() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Restore GUI to initial values.
     * @return true si pas d'erreur
     */
    public final boolean restore() {
        // The result of d2g is ignored, so this method returns true even when a binding group
        // fails.
        d2g();
        return true;
    }

    // panel 3 = mouse rotation
    public final JPanel createPanelMousePano() {
        JPanel mouseInPanoPanel = new JPanel();
        mouseInPanoPanel.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"),
                                                    RvTranslation.getString("Configuration_Dialog.ttc.panel_3.borderTitle"),
                                                    TitledBorder.LEADING,
                                                    TitledBorder.TOP,
                                                    null));
        mouseInPanoPanel.setLayout(new MigLayout("",
                                                 "[150px,grow][130px][80px]",
                                                 "[][23px][23px]"));

        JCheckBox rotationModeCheckBox = new JCheckBox(RvTranslation.getString("Configuration_Dialog.ttc.cb_MouseRotationInPanelMode"));
        rotationModeCheckBox.addActionListener(a -> onChanged());
        mouseInPanoPanel.add(rotationModeCheckBox, "cell 0 0");
        // The rotation-mode checkbox is the widget updateEnumParameter targets for a profile's
        // enumeration value.
        m_components.put(CameraManipulator.CameraParameter.MOUSE_ROTATION_IN_PANEL_MODE, rotationModeCheckBox);

        JLabel lblVitesse = new JLabel(RvTranslation.getString("Configuration_Dialog.ttc.labelRotateSpeed"));
        mouseInPanoPanel.add(lblVitesse, "cell 1 1,growx,aligny center");

        JSpinner rotationSpeedSpinner = new JSpinner();
        rotationSpeedSpinner.setToolTipText(RvTranslation.getString("Configuration_Dialog.ttc.labelRotateSpeed.tooltip", SPEED_SETTING_MIN, SPEED_SETTING_MAX));
        rotationSpeedSpinner.addChangeListener(a -> onChanged());
        // Starts at 5 inside the 1 to 40 range; the model holds Integer values, which the g2d
        // callback below relies on when it casts.
        rotationSpeedSpinner.setModel(new SpinnerNumberModel(5, SPEED_SETTING_MIN, SPEED_SETTING_MAX, 1));
        mouseInPanoPanel.add(rotationSpeedSpinner, "cell 2 1,growx,aligny center");
        m_components.put(CameraManipulator.CameraParameter.MOUSE_ROTATION_DIRECTION_SPEED, rotationSpeedSpinner);

        JCheckBox invertRotationCheckBox = new JCheckBox(RvTranslation.getString("Configuration_Dialog.ttc.cb_MouseRotationInPanel"));
        invertRotationCheckBox.addActionListener(a -> onChanged());
        mouseInPanoPanel.add(invertRotationCheckBox, "cell 0 1,growx,aligny top");


        JCheckBox invertZoomCheckBox = new JCheckBox(RvTranslation.getString("Configuration_Dialog.ttc.cb_MouseZoomInPanel"));
        invertZoomCheckBox.setEnabled(true);
        invertZoomCheckBox.addActionListener(a -> onChanged());
        m_components.put(CameraManipulator.CameraParameter.MOUSE_ZOOM_CONTROL_INVERT, invertZoomCheckBox);
        mouseInPanoPanel.add(invertZoomCheckBox, "cell 0 2,growx,aligny top");


        JLabel lblVitesseDeZoom = new JLabel(RvTranslation.getString("Configuration_Dialog.ttc.labelZoomSpeed"));
        mouseInPanoPanel.add(lblVitesseDeZoom, "cell 1 2,growx,aligny center");

        final JSpinner zoomSpeedSpinner = new JSpinner();
        zoomSpeedSpinner.setEnabled(true);
        zoomSpeedSpinner.setToolTipText(RvTranslation.getString("Configuration_Dialog.ttc.labelZoomSpeed.tooltip", SPEED_SETTING_MIN, SPEED_SETTING_MAX));
        zoomSpeedSpinner.addChangeListener(a -> onChanged());
        zoomSpeedSpinner.setModel(new SpinnerNumberModel(5, SPEED_SETTING_MIN, SPEED_SETTING_MAX, 1));
        m_components.put(CameraManipulator.CameraParameter.MOUSE_ZOOM_SPEED, zoomSpeedSpinner);

        // The panorama synchronizer keeps the rotation direction in the sign of one speed value,
        // shown as a positive spinner plus an invert checkbox.
        m_syncs.add(new Synchronizer(() -> {
            rotationModeCheckBox.setSelected(ManipulatorStatic.getModePOVS() == CameraManipulator.MouseRotationType.SMOOTH);

            // The speed is cast to int before its sign is read; for example -7 ticks the invert
            // box and shows 7 in the spinner.
            int valInt = (int) ManipulatorStatic.getSpeedPOV();
            invertRotationCheckBox.setSelected(valInt < 0);
            rotationSpeedSpinner.setValue(Math.abs(valInt));

            zoomSpeedSpinner.setValue(Math.abs(ManipulatorStatic.getZoomSpeed()));
            invertZoomCheckBox.setSelected(ManipulatorStatic.getMouseZoomControlInvert());
        }, () -> {
            CameraManipulator.MouseRotationType val;
            if (rotationModeCheckBox.isSelected()) {
                val = CameraManipulator.MouseRotationType.SMOOTH;
            }
            else {
                val = CameraManipulator.MouseRotationType.MANUAL;
            }
            ManipulatorStatic.setModePOVS(val);

            // The reverse of the mapping above: spinner 7 with the invert box ticked is stored as
            // -7.
            int valInt = (Integer) rotationSpeedSpinner.getValue();
            if (invertRotationCheckBox.isSelected()) {
                valInt = -valInt;
            }
            ManipulatorStatic.setSpeedPOV(valInt);

            /* Mise à jour de la vitesse Panel standard  */
            valInt = (Integer) zoomSpeedSpinner.getValue();
            // The zoom speed and, below, the zoom inversion go both to the static manipulator and
            // to the application state.
            ManipulatorStatic.setZoomSpeed(valInt);
            getAppState().setMouseZoomDirectionSpeedInPanel(valInt);

            ManipulatorStatic.setMouseZoomControlInvert(invertZoomCheckBox.isSelected());
            getAppState().setMouseZoomIsInvertInPanel(invertZoomCheckBox.isSelected());
        }));

        mouseInPanoPanel.add(zoomSpeedSpinner, "cell 2 2,growx,aligny center");
        return mouseInPanoPanel;
    }

    // ================================================================================================= //region
    public final JPanel createParamsView3D() {
        JPanel panelParamsView3D = new JPanel();
        panelParamsView3D.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"),
                                                     RvTranslation.getString("Configuration_Dialog.ttc.panel_4.borderTitle"),
                                                     TitledBorder.LEADING,
                                                     TitledBorder.TOP,
                                                     null));
        panelParamsView3D.setLayout(new MigLayout("", "[150px,grow][130px][80px]", "[][]"));



        JCheckBox invertRotationCheckBox = new JCheckBox(RvTranslation.getString("Configuration_Dialog.ttc.cb_MouseRotationInPanel3D"));
        invertRotationCheckBox.addActionListener(a -> onChanged());
        panelParamsView3D.add(invertRotationCheckBox, "cell 0 0");
        m_components.put(CameraManipulator.CameraParameter.MOUSE_ZOOM_CONTROL_INVERT_IN_3D, invertRotationCheckBox);

        JLabel lblRotSpeed = new JLabel(RvTranslation.getString("Configuration_Dialog.ttc.labelRotateSpeed"));
        panelParamsView3D.add(lblRotSpeed, "cell 1 0");

        JSpinner rotationSpeedSpinner = new JSpinner();
        rotationSpeedSpinner.setToolTipText(RvTranslation.getString("Configuration_Dialog.ttc.labelRotateSpeed.tooltip", SPEED_SETTING_MIN, SPEED_SETTING_MAX));
        rotationSpeedSpinner.addChangeListener(a -> onChanged());
        rotationSpeedSpinner.setModel(new SpinnerNumberModel(5, SPEED_SETTING_MIN, SPEED_SETTING_MAX, 1));
        panelParamsView3D.add(rotationSpeedSpinner, "cell 2 0,growx");
        m_components.put(CameraManipulator.CameraParameter.MOUSE_ROTATION_DIRECTION_SPEED_IN_3D, rotationSpeedSpinner);

        JCheckBox invertZoomCheckBox = new JCheckBox(RvTranslation.getString("Configuration_Dialog.ttc.cb_MouseZoomInPanel3D"));
        invertZoomCheckBox.setEnabled(true);
        invertZoomCheckBox.addActionListener(a -> onChanged());
        panelParamsView3D.add(invertZoomCheckBox, "cell 0 1");
        m_components.put(CameraManipulator.CameraParameter.MOUSE_ZOOM_CONTROL_INVERT_IN_3D, invertZoomCheckBox);

        JLabel lblZoomSpeed = new JLabel(RvTranslation.getString("Configuration_Dialog.ttc.labelZoomSpeed"));
        panelParamsView3D.add(lblZoomSpeed, "cell 1 1");

        JSpinner zoomSpeedSpinner = new JSpinner();
        zoomSpeedSpinner.setToolTipText(RvTranslation.getString("Configuration_Dialog.ttc.labelZoomSpeed.tooltip", SPEED_SETTING_MIN, SPEED_SETTING_MAX));
        zoomSpeedSpinner.setEnabled(true);
        zoomSpeedSpinner.addChangeListener(a -> onChanged());
        zoomSpeedSpinner.setModel(new SpinnerNumberModel(5, SPEED_SETTING_MIN, SPEED_SETTING_MAX, 1));
        panelParamsView3D.add(zoomSpeedSpinner, "cell 2 1,growx");
        m_components.put(CameraManipulator.CameraParameter.MOUSE_ZOOM_SPEED_IN_3D, zoomSpeedSpinner);

        // Linear speed
        JLabel lblLinear = new JLabel(RvTranslation.getString("Configuration_Dialog.ttc.labelLinearSpeed"));
        panelParamsView3D.add(lblLinear, "cell 1 2");
        final JSpinner spinLinearSpeed3D = new JSpinner();
        spinLinearSpeed3D.setToolTipText(RvTranslation.getString("Configuration_Dialog.ttc.labelLinearSpeed.tooltip", SPEED_SETTING_MIN, SPEED_SETTING_MAX));
        spinLinearSpeed3D.setEnabled(true);
        spinLinearSpeed3D.addChangeListener(a -> onChanged());

        // This model holds doubles and starts from the current linear speed; the
        // SpinnerNumberModel constructor throws IllegalArgumentException when that start value
        // lies outside 0.001 to 40.
        spinLinearSpeed3D.setModel(new SpinnerNumberModel(ManipulatorFirstPerson.getLinearSpeed3D(), 0.001, SPEED_SETTING_MAX, 1.0));
        panelParamsView3D.add(spinLinearSpeed3D, "cell 2 2,growx");
        m_components.put(CameraManipulator.CameraParameter.LINEAR_SPEED_3D, spinLinearSpeed3D);

        // Human size
        JSpinner spinHeightHuman = new JSpinner();
        // Starts from the current height; the constructor throws IllegalArgumentException if it
        // lies outside 0.1 to 10.0 metres.
        spinHeightHuman.setModel(new SpinnerNumberModel(ManipulatorFirstPerson.getHeightHuman(), 0.1,10.0, 0.2));
        panelParamsView3D.add(new JLabel(RvTranslation.getString("Configuration_Dialog.ttc.labelHumanHeigth")), "cell 1 3,growx");
        panelParamsView3D.add(spinHeightHuman, "cell 2 3,growx");
        spinHeightHuman.setToolTipText(RvTranslation.getString("Configuration_Dialog.ttc.labelHumanHeigth.tooltip"));
        spinHeightHuman.addChangeListener(a -> onChanged());
        m_components.put(CameraManipulator.CameraParameter.HEIGHT_HUMAN_METERS, spinHeightHuman);

        // syncro
        m_syncs.add(new Synchronizer(()->{
            // In 3D the sign convention is reversed from the panorama section: a positive speed
            // ticks the invert box, so 5 shows as 5 ticked and 0 shows unticked.
            int valInt = ManipulatorFirstPerson.getRotationSpeed3D();
            rotationSpeedSpinner.setValue(Math.abs(valInt));
            invertRotationCheckBox.setSelected(valInt > 0);
            zoomSpeedSpinner.setValue(Math.abs(ManipulatorFirstPerson.getZoomSpeed3D()));
            invertZoomCheckBox.setSelected(ManipulatorFirstPerson.isZoomControlInvert());
            spinLinearSpeed3D.setValue(ManipulatorFirstPerson.getLinearSpeed3D());
            // The cast makes the spinner hold a Double, matching the cast to Double in the g2d
            // callback below.
            spinHeightHuman.setValue((double) ManipulatorFirstPerson.getHeightHuman());
        }, ()->{
            // Ticked writes the positive spinner value and unticked writes its negation, so
            // spinner 5 unticked is stored as -5.
            int valInt = (Integer) rotationSpeedSpinner.getValue();
            if (invertRotationCheckBox.isSelected()) {
                ManipulatorFirstPerson.setRotationSpeed3D(valInt);
            }
            else {
                ManipulatorFirstPerson.setRotationSpeed3D(-valInt);
            }
            /* Mise à jour de la vitesse Panel 3D */
            ManipulatorFirstPerson.setZoomSpeed3D((Integer) zoomSpeedSpinner.getValue());
            getAppState().setMouseZoomDirectionSpeedInPanel3D((Integer) zoomSpeedSpinner.getValue());
            ManipulatorFirstPerson.setZoomControlInvert(invertZoomCheckBox.isSelected());
            getAppState().setMouseZoomIsInvertInPanel3D(invertZoomCheckBox.isSelected());
            ManipulatorFirstPerson.setLinearSpeed3D((Double) spinLinearSpeed3D.getValue());
            // The spinner's double is narrowed to float for the manipulator.
            ManipulatorFirstPerson.setHeightHuman(((Double) spinHeightHuman.getValue()).floatValue());
        }));
        return panelParamsView3D;
    }

    // ================================================================================================== //endregion

    /** Class that store two callback for synchronize GUI <-> internal Data  */
    public static class Synchronizer {
        @NotNull protected Runnable m_d2g;
        @NotNull protected Runnable m_g2d;

        /** Construct the synchronizer with two callbacks.  */
        Synchronizer(@Nullable Runnable d2g, @Nullable Runnable g2d) {
            // Null callbacks are rejected with NullPointerException at construction, so d2g and
            // g2d can run them without checks.
            m_d2g = Objects.requireNonNull(d2g,"");
            m_g2d = Objects.requireNonNull(g2d,"");
        }

        /** Apply the 'data to GUI' callback */
        public void d2g() { m_d2g.run(); }

        /** Apply the 'GUI to data' callback  */
        public void g2d() { m_g2d.run(); }
    }

    /**
     * An inner class, so selecting a profile can reach this panel's combo box, restore and
     * applyOnGUI.
     */
    public class InputControlModel extends DefaultComboBoxModel<InputControlProfile> {
        private static final long   serialVersionUID    = 6799329061698469646L;

        public InputControlModel(InputControlProfile[] profiles) {
            super(profiles);
        }

        @Override
        public InputControlProfile getSelectedItem() {
            return (InputControlProfile) super.getSelectedItem();
        }

        @Override
        public void setSelectedItem(Object anObject) {
            super.setSelectedItem(anObject);
            // Choosing an item applies it to the widgets at once; clearing the selection with null
            // does nothing more.
            if (anObject != null) {
                applyProfile();
            }
        }

        private void applyProfile() {
            // Reads through the combo box, which uses this same model, so it sees the item just
            // stored by setSelectedItem.
            InputControlProfile profile = (InputControlProfile) m_comboProfile.getSelectedItem();
            if (profile == null) {
                // Do nothing...
                return;
            }
            // The current-settings profile reloads the widgets from the manipulators rather than
            // from a stored parameter map.
            if (profile instanceof CurrentInputProfile) {
                InputControlsPanel.this.restore();
                return;
            }

            // Each stored parameter is pushed onto its widget only; the manipulators change only
            // when apply runs g2d.
            Map<CameraManipulator.CameraParameter, String> params = profile.getParameters();
            params.forEach(InputControlsPanel.this::applyOnGUI);
        }
    }
}
