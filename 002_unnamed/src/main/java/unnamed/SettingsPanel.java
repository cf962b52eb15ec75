/*
 * Builds a Swing settings panel for mouse camera controls: a profile combo box, one GroupPanel
 * section per manipulator's input bindings, and two titled panels for rotation and for zoom and 3D
 * movement. Each editable widget is registered in components under its PropertyKey, so
 * applySetting can push a string value into it. Each titled panel also registers a Synchronizer
 * made of two lambdas: one loads widgets from the manipulators' static settings, the other writes
 * widget values back to them and to the session context. Widget listeners call notifyChanged,
 * which runs the optional callback and recounts section matches; confirmAndSave refuses to save
 * while that count is positive.
 */
package unnamed;

import input.InputBinding;
import rv3D.NotNull;
import rv3D.Nullable;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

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

import net.miginfocom.swing.MigLayout;
import view.gen.CameraManipulator.MouseRotationType;
import view.gen.ManipulatorFirstPerson;
import view.gen.ManipulatorPlanar;
import view.gen.ManipulatorStatic;

public class SettingsPanel
        extends JPanel {
    private static final long serialVersionUID = 4624285160587398383L;
    /**
     * Upper bound of every integer speed spinner, also shown in their tooltips.
     */
    private static final int MAX_SPEED = 40;
    /**
     * Lower bound of every integer speed spinner, also shown in their tooltips.
     */
    private static final int MIN_SPEED = 1;
    @Nullable
    protected Runnable       onChange;
    @NotNull
    private List<GroupPanel> sections      = new ArrayList<>();
    @NotNull
    List<Synchronizer>       synchronizers = new ArrayList<>();
    @NotNull
    private ProjectContext   model;
    /**
     * Last sum computed by computeTotal; reset to zero at the start of every computation.
     */
    private int              total;
    /**
     * The profile combo box
     */
    JComboBox<ComboItem> profileBox;
    /**
     * Widget for each property key, read by applySetting and syncSmoothRotation; a key put twice
     * keeps only the widget put last.
     */
    private EnumMap<PropertyKey, JComponent> components = new EnumMap<>(
            PropertyKey.class);
    /**
     * Layout constraints, UI property keys and message keys, looked up by fixed index and filled
     * once by the static initializer.
     */
    private static final String[] TEXTS;

    static {
        // Sized for both decode calls; the second call starts writing at the count returned by the
        // first, so its entries follow on directly.
        String[] texts = new String[58];
        int count = decodeStrings(texts, 0, "", 24, 3);
        decodeStrings(texts, count, "", 25, 1);
        TEXTS = texts;
    }

    /**
     * Decodes packed, length-prefixed string chunks into the given array.
     *
     * @return the number of filled entries
     */
    private static int decodeStrings(String[] target, int count, String packed,
            int firstLength, int key) {
        int length = packed.length();
        // The first chunk's length is passed in; each later chunk's length is the single char
        // value that precedes that chunk.
        int chunkLength = firstLength;
        // Starting at -1 with a pre-increment makes the first chunk begin at 0, while on later
        // passes the same increment steps over the length char.
        int index = -1;
        while (true) {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            int pos = 0;
            do {
                int mask;
                // The mask cycles through seven fixed values by position within the chunk and
                // restarts at position 0 for every chunk.
                switch (pos % 7) {
                    case 0:
                        mask = 77;
                        break;
                    case 1:
                        mask = 45;
                        break;
                    case 2:
                        mask = 62;
                        break;
                    case 3:
                        mask = 92;
                        break;
                    case 4:
                        mask = 52;
                        break;
                    case 5:
                        mask = 115;
                        break;
                    default:
                        mask = 127;
                        break;
                }
                // Each char is XORed with key ^ mask; for example, with key 3 at position 8, 8 % 7
                // = 1 selects mask 45, and 45 ^ 3 = 46 is the value XORed in.
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);
            // Interning makes equal decoded texts share one String instance.
            target[count++] = new String(chars).intern();
            index += chunkLength;
            // Decoding stops once the index reaches the end of the packed text; the return value
            // tells the next call where to continue.
            if (index >= length) {
                return count;
            }
            chunkLength = packed.charAt(index);
        }
    }

    @NotNull
    ProjectContext getModel() {
        return this.model;
    }

    @NotNull
    SessionContext getViewModel() {
        return this.model.getContext();
    }

    /**
     * The model must be non-null or requireNonNull throws a NullPointerException. The children are
     * added top to bottom: profile, three binding sections, rotation, zoom.
     */
    SettingsPanel(ProjectContext model, @Nullable Runnable onChange) {
        this.model = Objects.requireNonNull(model);
        this.onChange = onChange;
        setLayout(new MigLayout("", TEXTS[15], TEXTS[32]));
        final JScrollPane scrollPane = new JScrollPane();
        add(scrollPane, TEXTS[3]);
        final JPanel scrollPanel = new JPanel();
        scrollPane.setViewportView(scrollPanel);
        scrollPanel
                .setLayout(new MigLayout(TEXTS[21], TEXTS[32], TEXTS[48]));
        // Emptied before the rotation and zoom panels append their synchronizers, so the list
        // holds exactly the two this constructor creates.
        synchronizers.clear();
        scrollPanel.add(createProfilePanel());
        addSections(scrollPanel);
        scrollPanel.add(createRotationPanel());
        scrollPanel.add(createZoomPanel());
        // Runs only after both synchronizers exist, so every widget gets its first values from the
        // current settings.
        reload();
    }

    /**
     * @param scrollPanel
     */
    private void addSections(final JPanel scrollPanel) {
        sections.clear();
        scrollPanel
                .add(createSection(ManipulatorFirstPerson.getBindings(),
                        ManipulatorFirstPerson.getCaption().toString()));
        scrollPanel
                .add(createSection(ManipulatorStatic.getBindings(),
                        ManipulatorStatic.getCaption().toString()));
        scrollPanel
                .add(createSection(ManipulatorPlanar.getBindings(), ManipulatorPlanar.getCaption().toString()));
    }

    /**
     * Runs the callback first, then refreshes total; the count returned by computeTotal is stored
     * in total but not used here.
     */
    private void notifyChanged() {
        if (this.onChange != null) {
            this.onChange.run();
        }
        computeTotal();
    }

    /**
     * Sums countMatches over all sections into total and returns it; hasErrors treats any positive
     * result as blocking a save.
     */
    protected int computeTotal() {
        final int running = ModeFlags.getMode();
        this.total = 0;
        Iterator<GroupPanel> iterator = this.sections.iterator();
        // a non-zero mode takes the first element without checking
        boolean skipCheck = running != 0;
        while (skipCheck || iterator.hasNext()) {
            skipCheck = false;
            this.total += iterator.next().countMatches();
        }
        return this.total;
    }

    /**
     * Lists the tasks from the AppDirectories instance in a combo box whose model also receives
     * this panel; the combo is kept in profileBox.
     */
    private JPanel createProfilePanel() {
        JPanel result = new JPanel();
        result.setLayout(new MigLayout(TEXTS[5],
                TEXTS[16], TEXTS[23]));
        JLabel label = new JLabel(Messages.format(TEXTS[25], new Object[0]));
        result.add(label, TEXTS[0]);
        result.setToolTipText(Messages.format(TEXTS[49], new Object[0]));
        List<ComboItem> items = new ArrayList<>();
        items.addAll(AppDirectories.getInstance().getTasks());
        ComboItem[] data = items
                .toArray(new ComboItem[items.size()]);
        ComboItemModel model = new ComboItemModel(this, data);
        this.profileBox = new JComboBox<>(model);
        result.add(this.profileBox);
        return result;
    }

    /**
     * Updates UI for changed parameter of the model
     *
     * @param key   key of the property to apply
     * @param value string value to apply
     */
    public void applySetting(PropertyKey key, String value) {
        final int running = ModeFlags.getMode();
        final JComponent component = components.get(key);
        // Mouse-button keys have no widget in components, because they are routed to the sections,
        // so only they may pass with a null component; any other key without a widget is logged as
        // a warning and ignored.
        if (key.getType() != PositionMode.MOUSE_BUTTON && component == null) {
            Log2.logWarning(TEXTS[27], key);
            return;
        }
        switch (key.getType()) {
            case BOOLEAN: {
                // A value that does not parse as a boolean gives null, which is logged as an error
                // and leaves the check box unchanged.
                Boolean enumValue = Parser.parseBoolean(value);
                if (enumValue == null) {
                    Log2.logError(TEXTS[24], value);
                    return;
                }
                // The cast assumes a BOOLEAN key is registered with a JCheckBox; any other widget
                // type throws ClassCastException.
                final JCheckBox checkBox = (JCheckBox) component;
                checkBox.setSelected(enumValue);
                if (running == 0) {
                    return;
                }
            }
            case INTEGER: {
                JSpinner spinner = (JSpinner) component;
                // An invalid number string leaves the spinner unchanged without logging anything.
                if (!Parser.isValid(value)) {
                    return;
                }
                spinner.setValue(Parser.parseInteger(value));
                if (running == 0) {
                    return;
                }
            }
            case SCALE: {
                JSpinner spinner = (JSpinner) component;
                if (!Parser.isValid(value)) {
                    return;
                }
                // SCALE values are set as Double, matching the double-based spinner models such as
                // linear speed and height.
                spinner.setValue(Parser.parseDouble(value));
                if (running == 0) {
                    return;
                }
            }
            case ENUMERATION:
                // Only MOUSE_ROTATION_IN_PANEL_MODE changes anything here; every other enumeration
                // key returns from syncSmoothRotation untouched.
                syncSmoothRotation(key, value);
                if (running == 0) {
                    return;
                }
            case MOUSE_BUTTON:
                applyToSections(key, value);
                if (running == 0) {
                    return;
                }
            default:
                Log2.logError(TEXTS[18], key.getType());
                return;
        }
    }

    /**
     * Applies a rotation mode value to the smooth rotation check box
     *
     * @param key   property key
     * @param value rotation mode name
     */
    private
    void syncSmoothRotation(PropertyKey key, String value) {
        // Every key except the rotation mode is ignored.
        if (key != PropertyKey.MOUSE_ROTATION_IN_PANEL_MODE) {
            return;
        }
        JCheckBox checkBox = (JCheckBox) components.get(key);
        // valueOf throws IllegalArgumentException for a name that is not a MouseRotationType
        // constant. The box is ticked only for SMOOTH, so "MANUAL" clears it.
        checkBox.setSelected(MouseRotationType.valueOf(value) == MouseRotationType.SMOOTH);
    }

    /**
     * @param key
     * @param value
     */
    private void applyToSections(PropertyKey key, String value) {
        final int running = ModeFlags.getMode();
        if (key != null) {
            if (key.getType() == PositionMode.MOUSE_BUTTON) {
                Iterator<GroupPanel> iterator = this.sections.iterator();
                boolean skipCheck = running != 0;
                while (skipCheck || iterator.hasNext()) {
                    skipCheck = false;
                    // The key is mapped to a CameraParameter by its constant name, and valueOf
                    // throws if no constant has that name. The loop stops at the first section
                    // whose setValue returns true, so a value lands in at most one section.
                    if (iterator.next().setValue(view.gen.CameraManipulator.CameraParameter.valueOf(key.name()), value)) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * @param items
     * @param caption
     */
    private GroupPanel createSection(@NotNull List<InputBinding> items,
            @NotNull String caption) {
        // Shares this panel's onChange callback with the section, then records the section so the
        // panel-wide loops reach it.
        GroupPanel section = new GroupPanel(items, caption,
                this.onChange);
        this.sections.add(section);
        return section;
    }

    /**
     * Every section must pass allValid first; the first failing section returns false before any
     * synchronizer runs. Otherwise each synchronizer's apply runs in registration order, rotation
     * then zoom.
     */
    public boolean applyChanges() {
        final int running = ModeFlags.getSystemFlag();
        Iterator<GroupPanel> iterator = this.sections.iterator();
        // a zero flag takes the first element without checking
        boolean skipCheck = running == 0;
        while (skipCheck || iterator.hasNext()) {
            skipCheck = false;
            if (!iterator.next().allValid()) {
                return false;
            }
        }
        Iterator<Synchronizer> syncIterator = this.synchronizers.iterator();
        skipCheck = running == 0;
        while (skipCheck || syncIterator.hasNext()) {
            skipCheck = false;
            syncIterator.next().apply();
        }
        return true;
    }

    /**
     * Works like applyChanges, but checks allCorrect and calls save; a failed check returns false
     * before any synchronizer saves.
     */
    public boolean saveChanges() {
        final int running = ModeFlags.getSystemFlag();
        Iterator<GroupPanel> iterator = this.sections.iterator();
        // a zero flag takes the first element without checking
        boolean skipCheck = running == 0;
        while (skipCheck || iterator.hasNext()) {
            skipCheck = false;
            if (!iterator.next().allCorrect()) {
                return false;
            }
        }
        Iterator<Synchronizer> syncIterator = this.synchronizers.iterator();
        skipCheck = running == 0;
        while (skipCheck || syncIterator.hasNext()) {
            skipCheck = false;
            syncIterator.next().save();
        }
        return true;
    }

    /**
     * A positive match count shows a warning dialog parented to the project frame and returns
     * false without saving; otherwise the result of saveChanges is returned.
     */
    public final boolean confirmAndSave() {
        if (hasErrors()) {
            JOptionPane.showMessageDialog(getModel().getFrame(),
                    Messages.format(TEXTS[4], new Object[0]),
                    Messages.format(TEXTS[53], new Object[0]),
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }
        return saveChanges();
    }

    /**
     * Recomputes the count rather than reading the stored total, so edits since the last
     * notification are included.
     */
    private boolean hasErrors() {
        if (computeTotal() > 0) {
            return true;
        }
        return false;
    }

    /**
     * The result of applyChanges is discarded, so this reports true even when a section fails
     * validation.
     */
    public final boolean reload() {
        applyChanges();
        return true;
    }

    public final JPanel createRotationPanel() {
        JPanel result = new JPanel();
        // The border style is taken from the Swing UIManager under a key from TEXTS; the title is
        // a formatted message.
        result.setBorder(new TitledBorder(UIManager.getBorder(TEXTS[33]),
                Messages.format(TEXTS[20], new Object[0]),
                TitledBorder.LEADING,
                TitledBorder.TOP,
                null));
        result.setLayout(new MigLayout("", TEXTS[8],
                TEXTS[9]));
        JCheckBox smoothCheck = new JCheckBox(Messages.format(TEXTS[19], new Object[0]));
        smoothCheck.addActionListener(e -> notifyChanged());
        result.add(smoothCheck, TEXTS[34]);
        // Registered so applySetting and syncSmoothRotation can reach this box by its key.
        components.put(PropertyKey.MOUSE_ROTATION_IN_PANEL_MODE, smoothCheck);
        JLabel label = new JLabel(Messages.format(TEXTS[17], new Object[0]));
        result.add(label, TEXTS[54]);
        JSpinner smoothilitySpin = new JSpinner();
        smoothilitySpin.setToolTipText(
                Messages.format(TEXTS[1], Integer.valueOf(MIN_SPEED),
                        Integer.valueOf(MAX_SPEED)));
        smoothilitySpin.addChangeListener(e -> notifyChanged());
        // Starts at 5 within the range 1 to 40, stepping by 1; the real value arrives when the
        // synchronizers load.
        smoothilitySpin.setModel(new SpinnerNumberModel(5, MIN_SPEED, MAX_SPEED, 1));
        result.add(smoothilitySpin, TEXTS[2]);
        components.put(PropertyKey.MOUSE_ROTATION_DIRECTION_SPEED, smoothilitySpin);
        // This box is never put into components, so applySetting cannot reach it; only the
        // synchronizer sets it, from the sign of the stored speed.
        JCheckBox invertCheckBox = new JCheckBox(Messages.format(TEXTS[28], new Object[0]));
        invertCheckBox.addActionListener(e -> notifyChanged());
        result.add(invertCheckBox, TEXTS[56]);
        JCheckBox checkBoxInvertZoom2D = new JCheckBox(Messages.format(TEXTS[22], new Object[0]));
        checkBoxInvertZoom2D.setEnabled(true);
        checkBoxInvertZoom2D.addActionListener(e -> notifyChanged());
        // Its key is also the one applySetting uses to find this box.
        components.put(PropertyKey.MOUSE_ZOOM_CONTROL_INVERT, checkBoxInvertZoom2D);
        result.add(checkBoxInvertZoom2D, TEXTS[36]);
        JLabel labelSpeedZoom2D = new JLabel(Messages.format(TEXTS[6], new Object[0]));
        result.add(labelSpeedZoom2D, TEXTS[39]);
        JSpinner spinnerSpeedZoom2D = new JSpinner();
        spinnerSpeedZoom2D.setEnabled(true);
        spinnerSpeedZoom2D.setToolTipText(
                Messages.format(TEXTS[13], Integer.valueOf(MIN_SPEED),
                        Integer.valueOf(MAX_SPEED)));
        spinnerSpeedZoom2D.addChangeListener(e -> notifyChanged());
        spinnerSpeedZoom2D.setModel(new SpinnerNumberModel(5, MIN_SPEED, MAX_SPEED, 1));
        components.put(PropertyKey.MOUSE_ZOOM_SPEED, spinnerSpeedZoom2D);
        // The inversion is encoded in the sign of the POV speed: a stored -7 ticks the invert box
        // and shows 7 in the spinner, and writing back with the box ticked stores -7 again.
        synchronizers.add(new Synchronizer(() -> {
            smoothCheck.setSelected(ManipulatorStatic.getModePOVS() == MouseRotationType.SMOOTH);
            // The cast to int drops any fractional part of the stored speed.
            int speed = (int) ManipulatorStatic.getSpeedPOV();
            invertCheckBox.setSelected(speed < 0);
            smoothilitySpin.setValue(Integer.valueOf(Math.abs(speed)));
            // The zoom spinner shows the absolute value; its sign is not carried by any check box.
            spinnerSpeedZoom2D.setValue(Integer.valueOf(Math.abs(ManipulatorStatic.getZoomSpeed())));
            checkBoxInvertZoom2D.setSelected(ManipulatorStatic.getMouseZoomControlInvert());
        }, () -> {
            final int running = ModeFlags.getMode();
            MouseRotationType mode = null;
            if (smoothCheck.isSelected()) {
                mode = MouseRotationType.SMOOTH;
                if (running != 0) {
                    mode = MouseRotationType.MANUAL;
                }
            } else {
                mode = MouseRotationType.MANUAL;
            }
            ManipulatorStatic.setModePOVS(mode);
            // The cast assumes the spinner still uses an Integer-based SpinnerNumberModel.
            int speed = (Integer) smoothilitySpin.getValue();
            if (invertCheckBox.isSelected()) {
                speed = -speed;
            }
            ManipulatorStatic.setSpeedPOV(speed);
            int zoomSpeed = (Integer) spinnerSpeedZoom2D.getValue();
            ManipulatorStatic.setZoomSpeed(zoomSpeed);
            // The zoom speed is written both to the static manipulator and to the session context
            // so both stay in step.
            getViewModel().setZoomSpeed(zoomSpeed);
            ManipulatorStatic.setMouseZoomControlInvert(checkBoxInvertZoom2D.isSelected());
            getViewModel().setZoomInverted(checkBoxInvertZoom2D.isSelected());
        }));
        result.add(spinnerSpeedZoom2D, TEXTS[14]);
        return result;
    }

    public final JPanel createZoomPanel() {
        JPanel result = new JPanel();
        // Built the same way as the rotation panel's border, with its own UI key and title
        // message.
        result.setBorder(new TitledBorder(UIManager.getBorder(TEXTS[41]),
                Messages.format(TEXTS[37], new Object[0]),
                TitledBorder.LEADING,
                TitledBorder.TOP,
                null));
        result.setLayout(new MigLayout("",
                TEXTS[43], TEXTS[35]));
        JCheckBox invertCameraControl = new JCheckBox(Messages.format(TEXTS[30], new Object[0]));
        invertCameraControl.addActionListener(e -> notifyChanged());
        result.add(invertCameraControl, TEXTS[10]);
        components.put(PropertyKey.MOUSE_ZOOM_CONTROL_INVERT_IN_3D,
                invertCameraControl);
        JLabel labelSpeed3D = new JLabel(Messages.format(TEXTS[38], new Object[0]));
        result.add(labelSpeed3D, TEXTS[12]);
        JSpinner spinnerSpeed3D = new JSpinner();
        spinnerSpeed3D.setToolTipText(
                Messages.format(TEXTS[7], Integer.valueOf(MIN_SPEED),
                        Integer.valueOf(MAX_SPEED)));
        spinnerSpeed3D.addChangeListener(e -> notifyChanged());
        // Integer model from 1 to 40 with start value 5, later replaced by the stored value when
        // the synchronizer loads.
        spinnerSpeed3D.setModel(new SpinnerNumberModel(5, MIN_SPEED, MAX_SPEED, 1));
        result.add(spinnerSpeed3D, TEXTS[52]);
        components.put(PropertyKey.MOUSE_ROTATION_DIRECTION_SPEED_IN_3D,
                spinnerSpeed3D);
        JCheckBox chckbxzoomCameraInvert = new JCheckBox(Messages.format(TEXTS[31], new Object[0]));
        chckbxzoomCameraInvert
                .setEnabled(true);
        chckbxzoomCameraInvert.addActionListener(e -> notifyChanged());
        result.add(chckbxzoomCameraInvert, TEXTS[45]);
        // This put uses the same key as invertCameraControl above, so components keeps this box
        // for that key.
        components.put(PropertyKey.MOUSE_ZOOM_CONTROL_INVERT_IN_3D,
                chckbxzoomCameraInvert);
        JLabel lblzoomSpeed = new JLabel(Messages.format(TEXTS[46], new Object[0]));
        result.add(lblzoomSpeed, TEXTS[29]);
        JSpinner spinnerZoomSpeed = new JSpinner();
        spinnerZoomSpeed.setToolTipText(
                Messages.format(TEXTS[40], Integer.valueOf(MIN_SPEED),
                        Integer.valueOf(MAX_SPEED)));
        spinnerZoomSpeed
                .setEnabled(true);
        spinnerZoomSpeed.addChangeListener(e -> notifyChanged());
        spinnerZoomSpeed.setModel(new SpinnerNumberModel(5, MIN_SPEED, MAX_SPEED, 1));
        result.add(spinnerZoomSpeed, TEXTS[50]);
        components.put(PropertyKey.MOUSE_ZOOM_SPEED_IN_3D,
                spinnerZoomSpeed);
        JLabel labellinearSpeed3D = new JLabel(Messages.format(TEXTS[47], new Object[0]));
        result.add(labellinearSpeed3D, TEXTS[26]);
        JSpinner spinnerlinearSpeed3D = new JSpinner();
        spinnerlinearSpeed3D.setToolTipText(
                Messages.format(TEXTS[55], Integer.valueOf(MIN_SPEED),
                        Integer.valueOf(MAX_SPEED)));
        spinnerlinearSpeed3D.setEnabled(true);
        spinnerlinearSpeed3D.addChangeListener(e -> notifyChanged());
        // A double-based model starting at the current first-person linear speed;
        // SpinnerNumberModel throws IllegalArgumentException if that value lies outside 0.001 to
        // 40.0.
        spinnerlinearSpeed3D.setModel(new SpinnerNumberModel(ManipulatorFirstPerson.getLinearSpeed3D(),
                0.001, 40.0, 1.0));
        result.add(spinnerlinearSpeed3D, TEXTS[11]);
        components.put(PropertyKey.LINEAR_SPEED_3D,
                spinnerlinearSpeed3D);
        JSpinner spinnerHeigth = new JSpinner();
        // Starts at the current human height, between 0.1 and 10.0 with step 0.2; a stored value
        // outside that range makes the constructor throw IllegalArgumentException.
        spinnerHeigth.setModel(new SpinnerNumberModel(ManipulatorFirstPerson.getHeightHuman(),
                0.1, 10.0, 0.2));
        JLabel lblHeight = new JLabel(Messages.format(TEXTS[51], new Object[0]));
        result.add(lblHeight, TEXTS[57]);
        result.add(spinnerHeigth, TEXTS[42]);
        spinnerHeigth.setToolTipText(Messages.format(TEXTS[44], new Object[0]));
        spinnerHeigth.addChangeListener(e -> notifyChanged());
        components.put(PropertyKey.HEIGHT_HUMAN_METERS, spinnerHeigth);
        synchronizers.add(new Synchronizer(() -> {
            // The invert box is ticked when the stored rotation speed is positive, and the spinner
            // shows its absolute value; for example, 12 shows 12 with the box ticked, and -12
            // shows 12 with it cleared.
            int rot = ManipulatorFirstPerson.getRotationSpeed3D();
            spinnerSpeed3D.setValue(Integer.valueOf(Math.abs(rot)));
            invertCameraControl
                    .setSelected(rot > 0);
            // Shows the absolute zoom speed; zoom inversion is loaded from its own flag instead.
            spinnerZoomSpeed.setValue(Integer.valueOf(Math.abs(ManipulatorFirstPerson.getZoomSpeed3D())));
            chckbxzoomCameraInvert.setSelected(ManipulatorFirstPerson.isZoomControlInvert());
        }, () -> {
            final int running = ModeFlags.getMode();
            int rot3d = (Integer) spinnerSpeed3D.getValue();
            if (invertCameraControl.isSelected()) {
                ManipulatorFirstPerson.setRotationSpeed3D(rot3d);
                if (running != 0) {
                    ManipulatorFirstPerson.setRotationSpeed3D(-rot3d);
                }
            } else {
                ManipulatorFirstPerson.setRotationSpeed3D(-rot3d);
            }
            // The 3D zoom speed and its inversion flag are written to both the manipulator and the
            // session context.
            ManipulatorFirstPerson.setZoomSpeed3D((Integer) spinnerZoomSpeed.getValue());
            getViewModel().setZoomSpeed3D((Integer) spinnerZoomSpeed.getValue());
            ManipulatorFirstPerson.setZoomControlInvert(chckbxzoomCameraInvert.isSelected());
            getViewModel().setZoomInverted3D(chckbxzoomCameraInvert.isSelected());
            // The cast assumes the double-based model set above; an Integer value here would throw
            // ClassCastException.
            ManipulatorFirstPerson.setLinearSpeed3D(((Double) spinnerlinearSpeed3D.getValue()).doubleValue());
            // The height is narrowed from double to float for the manipulator.
            ManipulatorFirstPerson.setHeightHuman((float) ((Double) spinnerHeigth.getValue()).doubleValue());
        }));
        return result;
    }
}
