/*
 * Swing panel that shows a numeric field between decrease and increase buttons, with a lock
 * toggle, three mutually exclusive mode toggles and a value label. The constructor builds the
 * nested layouts and calls initControl, which makes the field a length or an angle field according
 * to the panel's Registry3 kind. The mode toggles set the mode string and refresh the label. The
 * step buttons call applyStep, which reads the workspace handle, the active session configuration
 * and the controller mode, picks an axis of the handle's frame from the mode, and applies the
 * field value times the direction. Static state shared by every instance includes the string
 * table, the enum switch map, the ready flag, the lock default and the lock action.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.HierarchyEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.EventListenerList;

import tuples.Vectors.Vector3d;

import net.miginfocom.swing.MigLayout;

/**
 * Panel with a number control and step buttons for translating or rotating along a selectable axis.
 */
public class TransformPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private JPanel innerPanel;

    /**
     * Re-entrancy guard for fireListeners, so a listener that triggers another change notification
     * does not recurse.
     */
    private boolean notifying = false;

    public static final String MODE_DEFAULT;

    public static final String MODE_ALT;

    public static final String MODE_TRANSLATE;

    public static final int STEP_UP = 1;

    public static final int STEP_DOUBLE = 2;

    /**
     * Current mode string; the mode buttons set it, updateLabel shows it, and applyStep compares
     * it to choose the movement axis.
     */
    private String mode = MODE_DEFAULT;

    private int displayMode = 1;

    private ApplicationState workspace = null;

    private final EventListenerList listenerList = new EventListenerList();

    public BoundField control;

    private JButton increaseButton;

    private JButton decreaseButton;

    private int margin = 1;

    private double scale = 1;

    private JPanel modePanel;

    private JToggleButton defaultButton;

    private JToggleButton rotateButton;

    private JToggleButton translateButton;

    private final ButtonGroup modeGroup = new ButtonGroup();

    private JPanel valuePanel;

    private JLabel valueLabel;

    private final Registry3 kind;

    private Settings settings = AppDirectories.loadSettings();

    private JToggleButton lockButton;

    /**
     * Lock state shared by every panel; each panel copies it into its lock button at construction
     * and again whenever it becomes showing.
     */
    public static boolean defaultSelected;

    /**
     * One action instance shared by the lock buttons of all panels.
     */
    private static Action toggleAction;

    /**
     * Lazily built map from Registry3 ordinal to a switch case number; it is volatile so a map
     * published by one thread is seen whole by others.
     */
    private static volatile int[] switchMap;

    /**
     * Static flag read through isNotReady; getValue and updateLabel branch on it.
     */
    private static boolean readyFlag;

    /**
     * Table of strings filled by the static initializer below and looked up by index for mode
     * names, layout constraints, icon names, tooltips and log text.
     */
    private static final String[] decodedStrings;
    static {
        // Each segment read from the source string becomes one interned entry of a 57-slot table,
        // stored in the order read.
        String[] dec = new String[57];
        int n = 0;
        String str = "";
        int len = str.length();
        // Length of the first segment; every later segment's length is the character that precedes
        // it in the source string.
        char partLength = 24;
        int idx = -1;
        setReadyFlag(false);
        outer:
        while (true) {
            String part = str.substring(++idx, idx + partLength);
            int pass = -1;
            while (true) {
                char[] buf = part.toCharArray();
                int i = 0;
                do {
                    int key;
                    // The key cycles with period 7 over the character position, and each character
                    // is XORed with 35 ^ key, so the same position always uses the same mask.
                    switch (i % 7) {
                        case 0:
                            key = 76;
                            break;
                        case 1:
                            key = 125;
                            break;
                        case 2:
                            key = 87;
                            break;
                        case 3:
                            key = 103;
                            break;
                        case 4:
                            key = 75;
                            break;
                        case 5:
                            key = 32;
                            break;
                        default:
                            key = 23;
                            break;
                    }
                    buf[i] = (char) (buf[i] ^ (35 ^ key));
                    i++;
                } while (i < buf.length);
                dec[n++] = new String(buf).intern();
                // pass is -1 while the first source string is read and 0 once the second one is;
                // segments are taken until the current string's length is exhausted.
                if (pass == 0) {
                    if ((idx += partLength) < len) {
                        partLength = str.charAt(idx);
                    } else {
                        break outer;
                    }
                } else {
                    if ((idx += partLength) < len) {
                        partLength = str.charAt(idx);
                        continue outer;
                    }
                    // switch to the second chunk of encoded strings
                    str = "";
                    len = str.length();
                    partLength = 26;
                    idx = -1;
                }
                part = str.substring(++idx, idx + partLength);
                pass = 0;
            }
        }
        decodedStrings = dec;
        // The public mode constants are filled only after the table is complete, because they are
        // read from it.
        MODE_DEFAULT = decodedStrings[47];
		MODE_ALT = decodedStrings[32];
		MODE_TRANSLATE = decodedStrings[1];
		defaultSelected = false;
		// Created last, after the mode constants it may depend on have been assigned.
		toggleAction = new ToggleAction(null);
    }

    public void addValueListener(ValueListener l) {
        listenerList.add(ValueListener.class, l);
    }

    public void removeValueListener(ValueListener l) {
        listenerList.remove(ValueListener.class, l);
    }

    public ValueListener[] getValueListeners() {
        return listenerList.getListeners(ValueListener.class);
    }

    /**
     * Gets Settings of this object.
     *
     * @return the Settings value
     */
    public Settings getSettings() {
        return settings;
    }

    /**
     * Sets the Settings for this object.
     *
     * @param settings to set.
     */
    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    /**
     * Retrieves the current value.
     *
     * @return internally represented value.
     */
    public Double getValue() {
	   
		boolean notReady = isNotReady(); 
		NumberUnit bounded;
		bounded = control.getBounded();
		NumberUnit value = bounded;
		switch (getSwitchMap()[kind.ordinal()]) {
		case 1:
			value = value.convert(LengthUnit.METRE);
			break;
		case 2:
			value = value.convert(AngleUnit.RADIAN);

			if (!notReady) {
				// convert to metre
				value = value.convert( LengthUnit.METRE );
			}
			break;
		case 3:
			break;
		}
		return value != null? Double.valueOf(value.doubleValue()):null;
    }




    /**
     * get current scale.
     *
     * @return current scale
     */
    public double getScale() {
        return scale;
    }

    /**
     * Creates a new instance of TransformPanel.
     *
     * @param workspace2 the workspace
     * @param space      unused
     * @param i          unused
     * @param j          unused
     * @param kind       the Kind of Controller
     */
    public TransformPanel(ApplicationState workspace2, String space, int i, int j, Registry3 kind) {
        // The space, i and j parameters are not read. Any exception during construction is logged
        // at debug level and swallowed, so fields created after the failing step stay null.
        super();

        setBorder(null);
        this.kind = kind;
        this.workspace = workspace2;

        try {
            innerPanel = new JPanel();
            setLayout(new MigLayout(decodedStrings[2],
                    decodedStrings[36],
                    decodedStrings[7]));
            // Fixed preferred size of 159 by 86 pixels.
            setPreferredSize(new Dimension(159, 86));

            innerPanel.setLayout(new MigLayout(
                    decodedStrings[5],
                    decodedStrings[54],
                    decodedStrings[39]));
            add(innerPanel, decodedStrings[24]);

            decreaseButton = new JButton("");
            decreaseButton.setIcon(IconLoader.load(decodedStrings[38], decodedStrings[31], 16));
            // A margin of 1 pixel left and right keeps the step buttons narrow; the increase
            // button gets the same insets.
            decreaseButton.setMargin(new Insets(0, margin, 0, margin));
            // The decrease button steps by -1 and the increase button by +1; applyStep multiplies
            // the field value by this direction.
            decreaseButton.addActionListener(e -> applyStep(-1));

            modePanel = new JPanel();
            innerPanel.add(modePanel, decodedStrings[41]);
            modePanel.setLayout(new MigLayout(decodedStrings[5],
                    decodedStrings[35],
                    decodedStrings[34]));

            String group = decodedStrings[55];
            lockButton = new JToggleButton("");

            lockButton.setToolTipText(new LocalizedMessage(decodedStrings[16]).toString());
            lockButton.setSelected(false);
            lockButton.setOpaque(true);
            lockButton.setMargin(new Insets(0, 0, 0, 0));
            lockButton.setContentAreaFilled(true);
            lockButton.setBorderPainted(true);
            lockButton.setIcon(IconLoader.load(group, decodedStrings[3], 24));
            lockButton.setSelectedIcon(IconLoader.load(group, decodedStrings[15], 24));
            modePanel.add(lockButton, decodedStrings[50]);
            // The lock button takes its selection from the shared static default rather than from
            // the false set just above, so a new panel matches the current lock state.
            lockButton.addActionListener(toggleAction);
            lockButton.setSelected(defaultSelected);

            defaultButton = new JToggleButton("");
            // The default button starts selected, and mode is set to match it so the label and
            // applyStep agree with the visible selection.
            defaultButton.setSelected(true);
            mode = decodedStrings[47];

            // Putting the three mode toggles in one ButtonGroup makes selecting one deselect the
            // others.
            modeGroup.add(defaultButton);
            defaultButton.setIcon(IconLoader.load(group, decodedStrings[23], 24));
            defaultButton.setSelectedIcon(IconLoader.load(group, decodedStrings[6], 24));
            defaultButton.setToolTipText(decodedStrings[42]);
            defaultButton.setMargin(new Insets(0, 0, 0, 0));
            defaultButton.setBorderPainted(false);
            defaultButton.setOpaque(true);
            defaultButton.setContentAreaFilled(false);
            defaultButton.addActionListener(e -> {
                mode = decodedStrings[47];
                updateLabel();
            });
            modePanel.add(defaultButton, decodedStrings[44]);

            rotateButton = new JToggleButton("");
            modeGroup.add(rotateButton);
            rotateButton.setIcon(IconLoader.load(group, decodedStrings[37], 24));
            rotateButton.setSelectedIcon(IconLoader.load(group, decodedStrings[46], 24));
            rotateButton.setToolTipText(decodedStrings[8]);
            rotateButton.setMargin(new Insets(0, 0, 0, 0));
            rotateButton.setBorderPainted(false);
            rotateButton.setFocusPainted(true);
            rotateButton.setOpaque(true);
            rotateButton.setContentAreaFilled(false);
            rotateButton.addActionListener(e -> {
                mode = decodedStrings[32];
                updateLabel();
            });
            modePanel.add(rotateButton, decodedStrings[26]);

            translateButton = new JToggleButton("");
            modeGroup.add(translateButton);
            translateButton.setIcon(IconLoader.load(group, decodedStrings[9], 24));
            translateButton.setSelectedIcon(IconLoader.load(group, decodedStrings[51], 24));
            translateButton.setToolTipText(decodedStrings[29]);
            translateButton.setMargin(new Insets(0, 0, 0, 0));
            translateButton.setBorderPainted(false);
            translateButton.setFocusPainted(true);
            translateButton.setOpaque(true);
            translateButton.setContentAreaFilled(false);
            translateButton.addActionListener(e -> {
                mode = decodedStrings[1];
                updateLabel();
            });
            modePanel.add(translateButton, decodedStrings[43]);

            // Components are added to innerPanel in this order: mode panel, decrease button, the
            // editor added by initControl, increase button, value panel.
            innerPanel.add(decreaseButton, decodedStrings[27]);

            SessionContext.prepare();
 
            // The field starts with a value of 1.0 in the default unit for its kind.
            initControl(1.0f);
            
            increaseButton = new JButton("");

            increaseButton.addActionListener(e -> applyStep(1));
            increaseButton.setMargin(new Insets(0, margin, 0, margin));
            increaseButton.setIcon(IconLoader.load(decodedStrings[49], decodedStrings[33], 16));

            innerPanel.add(increaseButton, decodedStrings[40]);

            valuePanel = new JPanel();
            innerPanel.add(valuePanel, decodedStrings[25]);
            valuePanel.setLayout(new MigLayout(decodedStrings[5],
                    decodedStrings[56],
                    decodedStrings[22]));

            valueLabel = new JLabel("");
            valuePanel.add(valueLabel, decodedStrings[13]);

            // A change of the length or angle unit setting rebuilds the field through
            // onUnitChanged, so the displayed unit follows the setting.
            LocaleManager.addObserver((Observer) this::onUnitChanged, QuantityKind.LENGTH.key());
            LocaleManager.addObserver((Observer) this::onUnitChanged, QuantityKind.ANGLE.key());

            // Called after valueLabel exists, because updateLabel writes to it.
            updateLabel();

            // Each time the panel becomes visible, the lock button is set again from the shared
            // static, picking up any change made while the panel was hidden.
            addHierarchyListener(e -> {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
                        && isShowing()) {
                    lockButton.setSelected(defaultSelected);
                }
            });
        } catch (Exception e1) {
            Log.Logger2.debug(Log.describe(e1));
        }

    }

    /**
     * Runs as a unit-setting observer and writes the bounded number's text into every text field
     * inside the editor, so the text matches the value after a unit change.
     */
    public void updateFields(Observable o, Object arg) {
        for (Component c : control.getEditor().getComponents()) {
            if (c instanceof JTextField) {
                ((JTextField) c).setText(control.getBounded().getNumber().getText());
            }
        }
    }

    /**
     * Rebuilds the field in the newly chosen unit and keeps its current number (narrowed to float)
     * as the starting value. The old widget has to be removed first, or innerPanel would hold two
     * editors.
     */
    public void onUnitChanged(Observable o, Object arg) {
    	
    	innerPanel.remove( control.getWidget() );
		initControl(control.getBounded().getNumber().floatValue());
		updateLabel();
		
    	
    }

    /**
     * Constructs a new Controller.According to Registry3.
     *
     * @param f Value
     */
    private void initControl(float f) {
		// A TRANSLATE panel gets a length field in the default length unit and follows length-unit
		// changes.
		if (kind == Registry3.TRANSLATE) {
			control = SwingStyles.createBoundField(ColumnKind.LENGTH,
					LengthUnit.getDefault(), f,
					decodedStrings[19], null);
			LocaleManager.addObserver((Observer) this::updateFields,
					QuantityKind.LENGTH.key());
		}

		// A ROTATE panel gets an angle field in the default angle unit and follows angle-unit
		// changes.
		if (kind == Registry3.ROTATE) {
			control = SwingStyles.createBoundField(ColumnKind.ANGLE,
					AngleUnit.getDefault(), f,
					decodedStrings[11], null);
			LocaleManager.addObserver(
					(Observer) this::updateFields,
					QuantityKind.ANGLE.key());
		}

		control.getEditor().addChangeListener(new ChangeHandler(this));
		innerPanel.add(control.getEditor(), decodedStrings[4]);
	

    }

    /**
     * Updates the Text.
     */
    public void updateLabel() {

        boolean notReady = isNotReady();
        
        
        TransformController controller = TransformController.getInstance();
        String tooltip = "";
        Registry3 controllerMode = controller.mode;
        // Through the switch map, TRANSLATE (case 1) and ROTATE (case 2) each pick their own
        // tooltip entry; DEFAULT maps to 3 and, like any unmapped mode (0), falls to the default
        // case, which empties the tooltip.
        switch (getSwitchMap()[controllerMode.ordinal()]) {
       

        case 1:
            tooltip += decodedStrings[53];
            break;
        case 2:
            tooltip += decodedStrings[20];
            break;
        default:
            tooltip = "";
        }
        NumberUnit bound = control.getBounded();
		String bounded = bound.getNumber().getText();
        String unit = bound.getKind().name();
        String fmt = SwingMessages.lookupOrDefault(decodedStrings[14]);
        String title = decodedStrings[10] + fmt + decodedStrings[21];
        // Before the mode string is shown in the label, one table entry is removed from it.
        String value = mode.replace(decodedStrings[45], "");
        String s = String.format(title, bounded, value);
        valueLabel.setText(s);
        // The tooltip is localized with the name of the number's unit kind as its argument.
        String text = new LocalizedMessage(tooltip, unit).toString();

        setToolTipText(text);
        if (!notReady) Logger2.log("");
    	

    }

    /**
     * Returns the spinner's text field only when the editor is a JSpinner.DefaultEditor; for any
     * other editor it prints the editor class to standard error and returns null, so callers must
     * check for null.
     */
    public JFormattedTextField findTextField(JSpinner spinner) {
        JComponent editor = spinner.getEditor();
        if (editor instanceof JSpinner.DefaultEditor) {
            return ((JSpinner.DefaultEditor) editor).getTextField();
        } else {
            System.err.println(decodedStrings[0] + spinner.getEditor().getClass()
                    + decodedStrings[18]);
            return null;
        }
    }

    /**
     * Performs translation/rotation based on a step.
     *
     * @param direction Factor
     */
    public void applyStep(int direction) {
        HandleBase handler = workspace.getHandle();
        if (handler == null) {
            return;
        }
        HandleState state = HandleState.getCurrent();
        if (state == null) {
            return;
        }
        TransformController controller = TransformController.getInstance();
        ConfigEvent cnf = SessionContext.active();
        if (cnf == null) {
            return;
        }
        Log.Logger2.debug(decodedStrings[28] + cnf.getName());
        // prepare() is called twice here: once for the null check and once for the description.
        Log.Logger2.debug(decodedStrings[30] + (SessionContext.prepare() != null? SessionContext.prepare().getDescription():""));
        Registry3 controllerMode = controller.mode;
        if (controllerMode == Registry3.DEFAULT) {
            return;
        }

        AxisFrame frame = handler.getFrame();

        Vector3d toMove = null;
        // One mode moves along the negated X axis of the handle frame, one along Y and one along
        // Z. The axis is copied into a new Vector3d before it is negated.
        if (mode.equals(decodedStrings[52])) {
            toMove = new Vector3d(frame.getAxisX());
            toMove.negate();
        } else if (mode.equals(decodedStrings[48])) {
            toMove = new Vector3d(frame.getAxisY());
        } else if (mode.equals(decodedStrings[12])) {
            toMove = new Vector3d(frame.getAxisZ());
        }
        if (toMove == null) {
            return;
        }
        Registry3 mode = controllerMode;

        // The configuration can refuse the mode; in that case nothing is applied or committed.
        if (!cnf.accepts(mode, null)) {
            return;
        }

        Double value = this.getValue();
        if (value == null) {
            return;
        }

        double delta = value.doubleValue() * direction;
        // The mode and axis limits are applied before the move so that the move is made under
        // them.
        handler.apply(cnf, mode, controller.getAxisLimits());

        handler.apply(cnf, toMove, delta, state);
        // Commits the state's values to the configuration; nothing is committed on any of the
        // early returns above.
        HandleBase.commit(cnf, state.getValues(), true);
        return;
    }

    /**
     * Notifies subscribed Observers.
     */
    @SuppressWarnings("null")
    void fireListeners() {

        try {

            if (!this.notifying) {
                notifying = true;

                Forwarder fwd = null;

                for (ValueListener l : getValueListeners()) {
                    if (fwd == null) {
                        fwd = new Forwarder(this);
                    }
                    l.onValueChanged(fwd);
                }
                notifying = false;
            }
        } catch (Exception e) {

            Log.Logger2.error(decodedStrings[17] + e.getMessage());
        }
        notifying = false;

    }

    /**
     * Builds the ordinal-to-case map on first use and caches it in the volatile field; two threads
     * may build it at the same time, but they produce identical maps. Each constant is assigned
     * inside its own NoSuchFieldError handler, so a missing constant leaves its slot at 0, which
     * the callers' switches treat as the default case.
     */
    static int[] getSwitchMap() {
        try {
            int[] switchMap2 = switchMap;
            if (switchMap2 != null) {
                return switchMap2;
            }
        } catch (NoSuchFieldError e) {
            throw asError(e);
        }
        // Example: if ROTATE has ordinal 1, then slot 1 holds 2, and both getValue and updateLabel
        // take their case 2 branch for it.
        int[] switchMap2 = new int[Registry3.values().length];
        try {
            switchMap2[Registry3.DEFAULT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            switchMap2[Registry3.ROTATE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            switchMap2[Registry3.TRANSLATE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        switchMap = switchMap2;
        return switchMap2;
    }

	public static void setReadyFlag(boolean b) {
		readyFlag = b;
	}
	
	public static boolean getReadyFlag() {
		return readyFlag;
	}

	private static NoSuchFieldError asError(NoSuchFieldError e) {
		return e;
	}

	/**
	 * True until setReadyFlag(true) is called. The static initializer sets the flag to false
	 * first.
	 */
	public static boolean isNotReady() {
		return !getReadyFlag();
	}

}
