/*
 * A modal Swing dialog that edits a Stroke2 style record for one OctreeProjectionType mode and can
 * write it back into the current Document2. The constructor builds the widgets, then loads the
 * stored settings for the mode and sets which controls are enabled. loadSettings copies Stroke2
 * fields into the widgets, and applySettings copies them back, checks the two text fields and asks
 * for confirmation. showPatchDialog opens the dialog and blocks until it is hidden. If Apply
 * closed it (result 0), the current document is reset and the edited Stroke2 is stored.
 */
package unnamed;

import demolition.RvDemoManager.OctreeProjectionType;
import app.filter.Document2;
import app.filter.Stroke2;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class PatchDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Null until the constructor calls loadSettings. After that it is the Stroke2 that
	 * applySettings and the colour chooser write into.
	 */
	private Stroke2 settings = null;
	/**
	 * One chooser is shared by both colour buttons, so the colour picked last is preselected the
	 * next time either button opens it.
	 */
	private JColorChooser colorChooser;
	private JButton primaryColorButton;
	private JButton secondaryColorButton;
	/**
	 * 0 means the fill colour button opened the chooser and 1 means the stroke colour button did.
	 * The shared apply listener reads it to decide which colour to set.
	 */
	private int colorTarget;
	private final ButtonGroup styleGroup = new ButtonGroup();
	/**
	 * Stays 2 unless the Apply handler sets it to 0 before hiding. A dialog closed by Cancel or by
	 * the window frame therefore reports 2, and showPatchDialog returns false.
	 */
	private int result = 2;
	private OctreeProjectionType mode = OctreeProjectionType.VIRTUAL;
	private JSlider levelSlider;
	private JRadioButton noneRadio;
	private JRadioButton fadeRadio;
	private JRadioButton blendRadio;
	private JRadioButton fullRadio;
	private JTextField valueField;
	private JLabel valueLabel;
	private JTextField ratioField;
	private JLabel ratioLabel;
	private ScaledSlider offsetSlider;
	private ScaledSlider scaleSlider;
	private ScaledSlider exponentSlider;
	private JSlider typeSlider;
	private JTextArea infoArea;
	private JLabel levelLabel;
	/**
	 * 0 enables every control. 1 disables Apply and changes how Cancel behaves in DEMO_HQ_FLATTEN
	 * mode. 2 disables Cancel. Read by updateEnabledState and the Cancel handler.
	 */
	private int state = 0;
	private JButton applyButton;
	private JButton cancelButton;
	private JButton resetButton;
	private String okLabel;
	private String cancelLabel;
	private Document2 dataManager;
	/**
	 * Indexed string table filled once by the static initializer. The widget labels, layout
	 * constraints and format patterns below are all read from it by index.
	 */
	private static final String[] strings;

	static {
		// decodes the packed string table
		String[] decoded = new String[84];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = ' ';
		int pos = -1;
		int seed = 100;
		boolean lastBlock = false;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 27;
					break;
				case 1:
					mask = 48;
					break;
				case 2:
					mask = 47;
					break;
				case 3:
					mask = 115;
					break;
				case 4:
					mask = 94;
					break;
				case 5:
					mask = 100;
					break;
				default:
					mask = 92;
					break;
				}
				chars[index] = (char) (chars[index] ^ (seed ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			// A character after a chunk gives the length of the next chunk. When the block is used
			// up, either the second block starts or the loop ends.
			if ((pos += chunkLength) < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (lastBlock) {
				break;
			}
			packed = "";
			packedLength = "".length();
			chunkLength = '&';
			pos = -1;
			seed = 126;
			lastBlock = true;
		}
		strings = decoded;
	}

	/**
	 * Builders run in this order because MigLayout places components in the order they are added.
	 * loadSettings must come after all builders because it writes into their widgets.
	 */
	public PatchDialog(Window owner, OctreeProjectionType mode) {
		super(owner, mode.getTitle() + LocalizedMessage.format(strings[25], new Object[0]),
				Dialog.ModalityType.APPLICATION_MODAL);
		this.mode = mode;
		this.dataManager = Document2.current();
		this.okLabel = LocalizedMessage.format(strings[57], new Object[0]);
		this.cancelLabel = LocalizedMessage.format(strings[60], new Object[0]);
		colorChooser = new JColorChooser();
		colorChooser.setPreviewPanel(new JPanel());
		getContentPane().setLayout(new MigLayout("", strings[67], strings[5]));
		buildInfoArea();
		buildLevelRow();
		buildValueFields();
		buildModeRadios();
		buildColorButtons();
		buildScaleSlider();
		buildExponentSlider();
		buildTypeSlider();
		buildOffsetSlider();
		buildActionButtons();
		pack();
		setLocationRelativeTo(owner);
		// loadSettings calls updateCount, which may fill infoArea. updateInfoText then replaces
		// that text whenever the render style has a description.
		loadSettings(new Stroke2(AppPaths.instance().forMode(this.mode)));
		updateInfoText();
		updateEnabledState();
	}

	private void buildLevelRow() {
		String tip = LocalizedMessage.format(strings[64], new Object[0]);
		levelLabel = new JLabel(LocalizedMessage.format(strings[65], new Object[0]) + "");
		getContentPane().add(levelLabel, strings[29]);
		levelLabel.setToolTipText(tip);
		// The range is 1 to 128, so setValue(0) is clamped by the slider model to 1 until
		// loadSettings sets the stored join value.
		levelSlider = new JSlider(1, 128);
		levelSlider.setToolTipText(tip);
		levelSlider.setValue(0);
		getContentPane().add(levelSlider, strings[31]);
		FormPanels.installSliderUi(levelSlider, v -> v + strings[80]);
		levelSlider.addChangeListener(new ValueChangeListener(this));
	}

	private void buildValueFields() {
		String wfTip = LocalizedMessage.format(strings[55], new Object[0]);
		valueLabel = new JLabel(LocalizedMessage.format(strings[22], new Object[0]) + strings[2]);
		getContentPane().add(valueLabel, strings[45]);
		valueLabel.setToolTipText(wfTip);
		valueField = new JTextField();
		valueField.setToolTipText(wfTip);
		valueField.setColumns(10);
		getContentPane().add(valueField, strings[76]);
		String srTip = LocalizedMessage.format(strings[10], new Object[0]);
		ratioLabel = new JLabel(LocalizedMessage.format(strings[8], new Object[0]) + strings[61]);
		ratioLabel.setToolTipText(srTip);
		getContentPane().add(ratioLabel, strings[24]);
		ratioField = new JTextField();
		ratioField.setToolTipText(srTip);
		ratioField.setColumns(10);
		getContentPane().add(ratioField, strings[54]);
	}

	private void buildModeRadios() {
		JLabel typeLabel = new JLabel(LocalizedMessage.format(strings[32], new Object[0]) + "");
		getContentPane().add(typeLabel, strings[37]);
		noneRadio = new JRadioButton(LocalizedMessage.format(strings[7], new Object[0]));
		noneRadio.setToolTipText(LocalizedMessage.format(strings[26], new Object[0]));
		styleGroup.add(noneRadio);
		noneRadio.addActionListener(e -> updateButtonStates());
		getContentPane().add(noneRadio, strings[52]);
		fadeRadio = new JRadioButton(LocalizedMessage.format(strings[53], new Object[0]));
		fadeRadio.setToolTipText(LocalizedMessage.format(strings[23], new Object[0]));
		styleGroup.add(fadeRadio);
		fadeRadio.addActionListener(e -> updateButtonStates());
		getContentPane().add(fadeRadio, strings[83]);
		blendRadio = new JRadioButton(LocalizedMessage.format(strings[63], new Object[0]));
		blendRadio.setToolTipText(LocalizedMessage.format(strings[43], new Object[0]));
		styleGroup.add(blendRadio);
		blendRadio.addActionListener(e -> updateButtonStates());
		getContentPane().add(blendRadio, strings[36]);
		fullRadio = new JRadioButton(LocalizedMessage.format(strings[11], new Object[0]));
		fullRadio.setToolTipText(LocalizedMessage.format(strings[21], new Object[0]));
		styleGroup.add(fullRadio);
		fullRadio.addActionListener(e -> updateButtonStates());
		getContentPane().add(fullRadio, strings[36]);
	}

	private void buildColorButtons() {
		JLabel colorLabel = new JLabel(LocalizedMessage.format(strings[66], new Object[0]) + "");
		getContentPane().add(colorLabel, strings[44]);
		// Builds a colour from the chosen RGB with an alpha from ImageBytesReader.toByteCount,
		// floored at 1. It stores the colour in the Stroke2 and paints it on the button chosen by
		// colorTarget.
		ActionListener applyListener = e -> {
			int flag = ModeFlags.getMode();
			Color chosen = colorChooser.getColor();
			if (chosen != null) {
				int scaledAlpha = Math.max(1,
						ImageBytesReader.toByteCount(chosen));
				Color result = new Color(chosen.getRed(), chosen.getGreen(),
						chosen.getBlue(), scaledAlpha);
				if (colorTarget == 0) {
					settings.setFillColor(result);
					primaryColorButton.setBackground(result);
					if (flag == 0) {
						return;
					}
				}
				settings.setStrokeColor(result);
				secondaryColorButton.setBackground(result);
			}
		};
		primaryColorButton = new JButton(LocalizedMessage.format(strings[81], new Object[0]));
		primaryColorButton.setToolTipText(LocalizedMessage.format(strings[47], new Object[0]));
		// Sets colorTarget before the modal chooser opens, because the shared applyListener reads
		// it when OK is pressed.
		primaryColorButton.addActionListener(e -> {
			colorTarget = 0;
			JColorChooser.createDialog(this, strings[62], true, colorChooser,
					applyListener, null).setVisible(true);
		});
		getContentPane().add(primaryColorButton, strings[6]);
		secondaryColorButton = new JButton(LocalizedMessage.format(strings[1], new Object[0]));
		secondaryColorButton.setToolTipText(LocalizedMessage.format(strings[9], new Object[0]));
		secondaryColorButton.addActionListener(e -> {
			colorTarget = 1;
			JColorChooser.createDialog(this, strings[4], true, colorChooser,
					applyListener, null).setVisible(true);
		});
		getContentPane().add(secondaryColorButton, strings[70]);
		SwingStyles.resetDefaultForeground();
	}

	private void buildScaleSlider() {
		String tip = LocalizedMessage.format(strings[18], new Object[0]);
		JLabel scaleLabel = new JLabel(LocalizedMessage.format(strings[28], new Object[0]) + "");
		scaleLabel.setToolTipText(tip);
		getContentPane().add(scaleLabel, strings[79]);
		scaleSlider = new ScaledSlider(0.1f, 4.1f, 0.1f);
		scaleSlider.setToolTipText(tip);
		getContentPane().add(scaleSlider, strings[42]);
		FormPanels.installSliderUi(scaleSlider,
				scaleSlider.getConverter().andThen(n -> String.format(
						strings[27], n)));
	}

	private void buildExponentSlider() {
		String tip = LocalizedMessage.format(strings[39], new Object[0]);
		JLabel expLabel = new JLabel(LocalizedMessage.format(strings[38], new Object[0]) + "");
		expLabel.setToolTipText(tip);
		getContentPane().add(expLabel, strings[59]);
		exponentSlider = new ScaledSlider(0.1f, 6.1f, 0.1f);
		exponentSlider.setToolTipText(tip);
		getContentPane().add(exponentSlider, strings[12]);
		FormPanels.installSliderUi(exponentSlider,
				exponentSlider.getConverter().andThen(n -> String.format(
						strings[56], n)));
	}

	private void buildTypeSlider() {
		String tip = LocalizedMessage.format(strings[48], new Object[0]);
		JLabel typeLabel = new JLabel(LocalizedMessage.format(strings[74], new Object[0]) + "");
		typeLabel.setToolTipText(tip);
		getContentPane().add(typeLabel, strings[15]);
		typeSlider = new JSlider(1, 2);
		typeSlider.setToolTipText(tip);
		typeSlider.setValue(1);
		getContentPane().add(typeSlider, strings[16]);
		FormPanels.installSliderUi(typeSlider, v -> "" + v);
	}

	private void buildOffsetSlider() {
		String tip = LocalizedMessage.format(strings[72], new Object[0]);
		JLabel offsetLabel = new JLabel(LocalizedMessage.format(strings[13], new Object[0]) + "");
		offsetLabel.setToolTipText(tip);
		getContentPane().add(offsetLabel, strings[51]);
		// The label table keys are the slider's integer positions, not the scaled double values
		// returned by getDoubleValue.
		offsetSlider = new ScaledSlider(-1.0, 1.0, 0.1);
		offsetSlider.setToolTipText(tip);
		Hashtable<Integer, JLabel> offsetLabels = new Hashtable<>();
		offsetLabels.put(0, new JLabel(LocalizedMessage.format(strings[14], new Object[0])));
		offsetLabels.put(20, new JLabel(LocalizedMessage.format(strings[75], new Object[0])));
		offsetSlider.setLabelTable(offsetLabels);
		offsetSlider.setPaintLabels(true);
		getContentPane().add(offsetSlider, strings[58]);
		FormPanels.installSliderUi(offsetSlider,
				offsetSlider.getConverter().andThen(n -> String.format(
						strings[41], n)));
	}

	private void buildInfoArea() {
		infoArea = new JTextArea();
		infoArea.setWrapStyleWord(true);
		infoArea.setLineWrap(true);
		infoArea.setEditable(false);
		getContentPane().add(infoArea, strings[69]);
	}

	private void buildActionButtons() {
		resetButton = new JButton(LocalizedMessage.format(strings[71], new Object[0]));
		resetButton.addActionListener(e -> resetSettings());
		getContentPane().add(resetButton, strings[17]);
		applyButton = new JButton(okLabel);
		applyButton.setIcon(IconLoader.load(strings[3], strings[77], 12));
		// After a confirmed apply, stores the settings with the document's flags and sets result
		// to 0. Hiding the modal dialog then lets showAndGetResult return.
		applyButton.addActionListener(e -> {
			if (applySettings()) {
				boolean atVirtual = true;
				saveSettings(settings, dataManager.getFlags());
				updateEnabledState();
				if (atVirtual) {
					result = 0;
					setVisible(false);
				}
			}
		});
		getContentPane().add(applyButton, strings[33]);
		cancelButton = new JButton(cancelLabel);
		cancelButton.setIcon(IconLoader.load(strings[30], strings[78],
				12));
		// The button relabels and disables itself first, so it cannot be pressed again. Unless the
		// mode is DEMO_HQ_FLATTEN in state 1, it hides the dialog with result left at 2. Clearing
		// the current document depends on that case and on the system flag.
		cancelButton.addActionListener(e -> {
			cancelButton.setText(LocalizedMessage.format(strings[49], new Object[0]));
			int flag = ModeFlags.getSystemFlag();
			cancelButton.setEnabled(false);
			if (mode != OctreeProjectionType.DEMO_HQ_FLATTEN || state != 1) {
				setVisible(false);
				if (flag != 0) {
					return;
				}
			}
			Document2.current().clear();
		});
		getContentPane().add(cancelButton, strings[46]);
	}

	/**
	 * Shows a warning when the document has no render style, but still passes the null style to
	 * describe. The three extra messages are added only for ORIG style in DEMO_PATCH mode.
	 */
	private void updateInfoText() {
		PanoramaSize style = dataManager.getRenderStyle();
		if (style == null) {
			JOptionPane.showMessageDialog(null,
					LocalizedMessage.format(strings[68], new Object[0]), "", JOptionPane.WARNING_MESSAGE);
		}
		String desc = Document2.describe(style);
		if (desc != null) {
			if (style == PanoramaSize.ORIG && mode == OctreeProjectionType.DEMO_PATCH) {
				desc = desc + LocalizedMessage.format(strings[0], new Object[0])
						+ LocalizedMessage.format(strings[82], new Object[0])
						+ LocalizedMessage.format(strings[40], new Object[0]);
			}
			infoArea.setText(desc);
			SwingStyles.applyForeground(infoArea, 2);
		}
	}

	/**
	 * Enables or disables the whole dialog recursively from state, then overrides single controls.
	 * Cancel is disabled while the document is dirty. The level controls are disabled in VIRTUAL
	 * mode, and the offset slider is disabled while Document2 is read-only.
	 */
	private void updateEnabledState() {
		boolean flag = state == 0;
		SwingStyles.setEnabledRecursive(this, flag);
		applyButton.setEnabled(state != 1);
		resetButton.setEnabled(flag);
		cancelButton.setEnabled(!Document2.current().isDirty()
				&& state != 2);
		// The recursive enable would otherwise undo the per-style enabling of the colour and text
		// fields.
		if (flag) {
			updateButtonStates();
		}
		boolean enableLevels = mode != OctreeProjectionType.VIRTUAL;
		levelLabel.setEnabled(enableLevels);
		levelSlider.setEnabled(enableLevels);
		offsetSlider.setEnabled(!Document2.readOnly);
	}

	/**
	 * Passing null makes loadSettings start from a fresh Stroke2 built for the current mode
	 * instead of the stored one.
	 */
	private void resetSettings() {
		loadSettings(null);
	}

	private void loadSettings(Stroke2 settings) {
		int flag = ModeFlags.getSystemFlag();
		this.settings = settings != null ? settings
				: new Stroke2(mode);
		// Clearing first means a stored type outside 0 to 3 leaves no style radio selected.
		styleGroup.clearSelection();
		switch (this.settings.getType()) {
		case 0:
			noneRadio.setSelected(true);
			if (flag != 0) {
				break;
			}
		case 1:
			fadeRadio.setSelected(true);
			if (flag != 0) {
				break;
			}
		case 2:
			blendRadio.setSelected(true);
			if (flag != 0) {
				break;
			}
		case 3:
			fullRadio.setSelected(true);
			break;
		}
		updateButtonStates();
		primaryColorButton.setBackground(this.settings.getFillColor());
		secondaryColorButton.setBackground(this.settings.getStrokeColor());
		valueField.setText(String.format(strings[50],
				this.settings.getWidth()));
		ratioField.setText(String.format(strings[19],
				this.settings.getSpacing()));
		// Widgets map to Stroke2 fields here in the same pairs applySettings writes back: offset
		// to offsetX, scale to offsetY, exponent to opacity, type to cap, and level to join. Keep
		// both sides in step.
		offsetSlider.setDoubleValue(this.settings.getOffsetX());
		scaleSlider.setDoubleValue(this.settings.getOffsetY());
		exponentSlider.setDoubleValue(this.settings.getOpacity());
		typeSlider.setValue(this.settings.getCap());
		levelSlider.setValue(this.settings.getJoin());
		updateCount();
	}

	/**
	 * Does nothing except in DEMO_PATCH and DEMO_HQ_FLATTEN modes. Otherwise it counts the patches
	 * found at the current level slider value and shows that number in infoArea.
	 */
	final void updateCount() {
		int flag = ModeFlags.getMode();
		if (mode != OctreeProjectionType.DEMO_PATCH
				&& mode != OctreeProjectionType.DEMO_HQ_FLATTEN) {
			return;
		}
		float levels = levelSlider.getValue();
		int count = dataManager.findPatches(null, levels).size();
		int foreground;
		// Zero patches colours the level label and info area with style 2 in DEMO_PATCH mode and
		// style 3 in DEMO_HQ_FLATTEN mode. A nonzero system mode flag forces style 0.
		if (count <= 0) {// parameters result in no patches
			foreground = mode == OctreeProjectionType.DEMO_PATCH ? 2 : 3;
			if (flag != 0) {
				foreground = 0;
			}
		} else {
			foreground = 0;
		}
		SwingStyles.applyForeground(levelLabel, foreground);
		SwingStyles.applyForeground(infoArea, foreground);
		infoArea.setText(count + LocalizedMessage.format(strings[35], new Object[0]));
	}

	/**
	 * "None" disables the stroke colour and the width field, and only the fade style enables the
	 * spacing field. For example, choosing blend enables the width field but disables spacing.
	 */
	private void updateButtonStates() {
		secondaryColorButton.setEnabled(!noneRadio.isSelected());
		valueField.setEnabled(!noneRadio.isSelected());
		valueLabel.setEnabled(!noneRadio.isSelected());
		ratioField.setEnabled(fadeRadio.isSelected());
		ratioLabel.setEnabled(fadeRadio.isSelected());
	}

	// Invoked by Apply button
	public boolean applySettings() {
		// Writes into the live settings object before any check. A failed parse or a No answer
		// still leaves the type and any fields set before it changed.
		int flag = ModeFlags.getSystemFlag();
		applyType: {
			if (noneRadio.isSelected()) {
				settings.setType((byte) 0);
				if (flag != 0) {
					break applyType;
				}
			}
			if (fadeRadio.isSelected()) {
				settings.setType((byte) 1);
				if (flag != 0) {
					break applyType;
				}
			}
			if (blendRadio.isSelected()) {
				settings.setType((byte) 2);
				if (flag != 0) {
					break applyType;
				}
			}
			if (fullRadio.isSelected()) {
				settings.setType((byte) 3);
			}
		}
		try {
			// Width must parse within 0 to 100 and spacing within 0 to 1. Any exception from
			// either parse beeps, logs and returns false, so Apply keeps the dialog open.
			settings.setWidth(DataUtil
					.parseBounded(valueField.getText(), 0.0, 100.0)
					.floatValue());
			settings.setSpacing(DataUtil
					.parseBounded(ratioField.getText(), 0.0, 1.0)
					.floatValue());
		} catch (Exception parseException) {
			Toolkit.getDefaultToolkit().beep();
			Log.Logger2.error(Log.describe(parseException));
			return false;
		}
		settings.setOffsetX((float) offsetSlider.getDoubleValue());
		settings.setOffsetY((float) scaleSlider.getDoubleValue());
		settings.setOpacity((float) exponentSlider.getDoubleValue());
		settings.setCap((byte) typeSlider.getValue());
		settings.setJoin((byte) levelSlider.getValue());
		Document2.current();
		Window window = SwingUtilities.getWindowAncestor(this);
		String msg = LocalizedMessage.format(strings[34], new Object[0]);
		String title = LocalizedMessage.format(strings[73], new Object[0]);
		int choice = JOptionPane.showConfirmDialog(window, msg, title,
				JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
		// Only an explicit No rejects the change. Closing the confirmation window returns
		// CLOSED_OPTION, which counts as yes.
		return choice != JOptionPane.NO_OPTION;
	}

	/**
	 * Returns the object the dialog edited, so the caller sees every change made through the
	 * widgets.
	 */
	public Stroke2 getSettings() {
		return settings;
	}

	/**
	 * setVisible blocks because the dialog is application-modal, so result is read only after the
	 * dialog has been hidden.
	 */
	public int showAndGetResult() {
		setVisible(true);
		return result;
	}

	public static boolean showPatchDialog(Window owner, OctreeProjectionType mode,
			boolean force) {
		int flag = ModeFlags.getSystemFlag();
		switch (mode) {
		case VIRTUAL:
		case DEMO_PATCH:
		case DEMO_HQ_FLATTEN:
			if (flag != 0) {
				break;
			}
		default:
			Log.Logger2
					.error(strings[20] + String.valueOf(mode));
			return false;
		}
		// Each call builds a new dialog, so the widgets always start from the settings stored for
		// this mode.
		PatchDialog dialog = new PatchDialog(owner, mode);
		int result = dialog.showAndGetResult();
		if (result == 0) {
			Stroke2 patch = dialog.getSettings();
			// The document is reset before the new settings are stored, with byPatch set to false.
			Document2.current().reset();
			saveSettings(patch, false);
			return true;
		}
		return false;
	}

	/**
	 * Every store is followed by an application refresh so other views pick up the new settings.
	 */
	private static void saveSettings(Stroke2 settings, boolean byPatch) {
		Document2.current().store(settings, byPatch);
		AppContext.current().refresh();
	}
}
