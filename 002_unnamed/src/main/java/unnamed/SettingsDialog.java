/*
 * A modal Swing dialog that edits one CacheSettings object. The constructor builds two titled
 * MigLayout panels of checkboxes, spinners and a radio group, plus OK and Cancel buttons, and then
 * copies the current settings into the controls through loadSettings. OK runs saveSettings, which
 * writes every control back into the same settings instance and hides the dialog. Cancel and
 * Escape only hide it, but the enable box's listener writes into settings as soon as it is
 * clicked. All labels, tooltips and layout constraints are indexed from the strings table, which
 * the static initializer fills before any constructor can run.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class SettingsDialog extends JDialog {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Registered on the root pane in the constructor, so Escape hides the dialog without saving,
	 * the same as Cancel.
	 */
	ActionListener escapeListener = (e) -> hideDialog();

	private final JPanel contentPanel = new JPanel();


	/**
	 * The single settings instance: loadSettings reads it, while saveSettings and the enable-box
	 * listener write it. getSettings hands out this same reference, so callers see the edits in
	 * place after the dialog closes.
	 */
	private CacheSettings settings = new CacheSettings();

	public CacheSettings getSettings() {
		return settings;
	}	
	
	
	private JCheckBox dashedBox;
	private JCheckBox visibleBox;
	private JCheckBox outlineBox;
	private JPanel optionsPanel;
	private JPanel sizePanel;
	private JSpinner cacheSizeSpinner;
	private JCheckBox secondaryCacheBox;
	private JCheckBox layerBox;
	private JCheckBox mergeBox;
	private JCheckBox packBox;
	private JCheckBox filterBox;
	private JSpinner filterWidthSpinner;
	private JCheckBox disabledBox;
	private JSpinner sizeSpinner;
	private JCheckBox primaryCacheBox;
	private JCheckBox enableBox;
	private JCheckBox quantizeBox;
	private JCheckBox orderBox;
	private JCheckBox reduceBox;
	private JCheckBox normalizeBox;
	private JCheckBox labelBox;
	private JTextField textField;
	private JLabel label;
	private JCheckBox ditherBox;
	private JCheckBox extendedBox;
	private JPanel radioPanel;
	private JRadioButton radioFirst;
	private JRadioButton radioSecond;
	private JLabel radioLabel;
	private JRadioButton radioThird;
	private JRadioButton radioFourth;
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JCheckBox thresholdBox;
	private JSpinner thresholdSpinner;
	private JCheckBox memoryLimitBox;
	private JSpinner memoryLimitSpinner;
	private JLabel alphaLabel;
	private JSpinner alphaSpinner;
	private JCheckBox advancedBox;
	private JLabel colorMapLabel;
	private JSpinner colorMapSizeSpinner;
	private JCheckBox strictBox;
	private JCheckBox reservedBox;
	private JSpinner reservedSpinner;
	/**
	 * Holds 143 entries filled once by the static initializer; every caption, tooltip and layout
	 * constraint below is looked up in it by index.
	 */
	private static final String[] strings;
	


	
	/**
	 * Create the dialog.
	 */
	public SettingsDialog(Window parent) {
		// With APPLICATION_MODAL, a caller's setVisible(true) blocks until saveSettings or
		// hideDialog calls setVisible(false).
		super(parent, ModalityType.APPLICATION_MODAL);
		addComponentListener(new VisibilityAdapter(this));
	    KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
	    // WHEN_IN_FOCUSED_WINDOW makes the Escape binding fire whichever child control has focus.
	    this.getRootPane().registerKeyboardAction(escapeListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		
		setBounds(100, 100, 642, 779);
		getContentPane().setLayout(new BorderLayout());
		this.contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		int vt = FileTableRow.currentMode();
		getContentPane().add(contentPanel, strings[77]);
		// The three MigLayout arguments are the layout, column and row constraints, in that order.
		this.contentPanel.setLayout(new MigLayout(strings[33], strings[72], strings[4]));
		{
			optionsPanel = new JPanel();
			optionsPanel.setBorder(new TitledBorder(UIManager.getBorder(strings[113]), strings[117], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));


			contentPanel.add(optionsPanel, strings[19]);
			optionsPanel.setLayout(new MigLayout("", strings[87], strings[85]));
			{
				enableBox = new JCheckBox(strings[107]);
				enableBox.setToolTipText(strings[129]);
				// Ticking the box disables ten option boxes and clears ten flags in settings at
				// once, so these changes survive even if the user later cancels. orderBox's flag
				// is cleared, but the box itself stays enabled. Unticking re-enables the ten boxes
				// and copies fourteen flags from the current box states.
				enableBox.addActionListener((e) -> {

					int vt4 = FileTableRow.alternateMode();
					settings.exclusiveMode = enableBox.isSelected();

					dashedBox.setEnabled(!settings.exclusiveMode);
					visibleBox.setEnabled(!settings.exclusiveMode);
					outlineBox.setEnabled(!settings.exclusiveMode);
					layerBox.setEnabled(!settings.exclusiveMode);
					mergeBox.setEnabled(!settings.exclusiveMode);
					packBox.setEnabled(!settings.exclusiveMode);
					filterBox.setEnabled(!settings.exclusiveMode);
					quantizeBox.setEnabled(!settings.exclusiveMode);
					normalizeBox.setEnabled(!settings.exclusiveMode);
					labelBox.setEnabled(!settings.exclusiveMode);

					if (settings.exclusiveMode)
					{
						settings.dashed = false;
						settings.visible = false;
						settings.labelEnabled = false;
						settings.outlined = false;
						settings.layered = false;
						settings.merged = false;
						settings.ordered = false;
						settings.packed = false;
						settings.quantized = false;
						settings.normalized = false;
						// When vt4 is 0, the method returns here and the ten flags stay false.
						if (vt4 == 0)
							return;
					}
					// In every other case control falls through to here. That includes a ticked
					// enable box when vt4 is not 0, where the cleared flags are overwritten by the
					// box states; for example, a still-ticked dashedBox sets dashed back to true.
					settings.dashed = dashedBox.isSelected();					
					settings.visible = visibleBox.isSelected();
					settings.labelEnabled = labelBox.isSelected();					
					settings.outlined = outlineBox.isSelected();
					settings.normalized = normalizeBox.isSelected();
					settings.layered = layerBox.isSelected();
					settings.merged = mergeBox.isSelected();
					settings.ordered = orderBox.isSelected();
					settings.packed = packBox.isSelected();
					settings.quantized = quantizeBox.isSelected();
					settings.reduced = reduceBox.isSelected();
					settings.extended = extendedBox.isSelected();
					settings.advanced = advancedBox.isSelected();
					settings.strict = strictBox.isSelected();

				});
				optionsPanel.add(enableBox, strings[97]);
			}
			
			
			{
				extendedBox = new JCheckBox(strings[26]);
				extendedBox.setToolTipText(strings[74]);
				optionsPanel.add(extendedBox, strings[39]);
			}
			{
				layerBox = new JCheckBox(strings[43]);
				optionsPanel.add(layerBox, strings[130]);
			}
			{
				dashedBox = new JCheckBox(strings[12]);
				dashedBox.setForeground(new Color(25, 25, 112));
				dashedBox.setToolTipText(strings[29]);
				optionsPanel.add(dashedBox, strings[78]);
			}
	
			{
				visibleBox = new JCheckBox(strings[140]);
				optionsPanel.add(visibleBox, strings[61]);
				visibleBox.setSelected(true);
			}
			{
				advancedBox = new JCheckBox(strings[88]);
				// The tooltip is four table entries joined together and then placed in the middle
				// of buildHelpText's fixed prefix and suffix.
				String tipStr = strings[49] + strings[44];
				tipStr += strings[35];
				tipStr += strings[124];
				advancedBox.setToolTipText(buildHelpText(tipStr));
				advancedBox.setSelected(false);
				optionsPanel.add(advancedBox, strings[93]);
			}
			{
				strictBox = new JCheckBox(strings[9]);
				strictBox.setToolTipText(strings[89]);
				strictBox.setSelected(false);
				optionsPanel.add(strictBox, strings[109]);
			}
			{
				radioPanel = new JPanel();
				radioPanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
				optionsPanel.add(radioPanel, strings[75]);
				// Groups the label checkbox, the label text and four radio buttons. buttonGroup
				// lets at most one radio button be selected, and saveSettings turns that choice
				// into labelRotation.
				radioPanel.setLayout(new MigLayout("", strings[10], strings[90]));
				{
					labelBox = new JCheckBox(strings[13]);
					radioPanel.add(labelBox, strings[8]);
					labelBox.setSelected(true);
				}
				{
					textField = new JTextField();
					radioPanel.add(textField, strings[28]);
					textField.setHorizontalAlignment(SwingConstants.CENTER);
					textField.setText(strings[111]);
					textField.setColumns(10);
				}
				{
					radioLabel = new JLabel(strings[120]);
					radioPanel.add(radioLabel, strings[94]);
				}
				{
					radioFirst = new JRadioButton(strings[135]);
					buttonGroup.add(radioFirst);
					radioPanel.add(radioFirst, strings[76]);
				}
				{
					radioSecond = new JRadioButton(strings[5]);
					buttonGroup.add(radioSecond);
					// radioSecond has no branch in saveSettings, so this default yields a rotation
					// of 0. loadSettings does not restore the radio choice from labelRotation, so
					// the selection persists only within this dialog instance.
					radioSecond.setSelected(true);
					radioPanel.add(radioSecond, strings[84]);
				}
				{
					radioThird = new JRadioButton(strings[40]);
					buttonGroup.add(radioThird);
					radioPanel.add(radioThird, strings[128]);
				}
				{
					radioFourth = new JRadioButton(strings[58]);
					buttonGroup.add(radioFourth);
					radioPanel.add(radioFourth, strings[73]);
				}
			}
			{
				outlineBox = new JCheckBox(strings[86]);
				outlineBox.setSelected(true);
				optionsPanel.add(outlineBox, strings[67]);
			}
			{
				normalizeBox = new JCheckBox(strings[71]);
				normalizeBox.setForeground(Color.BLACK);
				optionsPanel.add(normalizeBox, strings[65]);
			}
			{
				mergeBox = new JCheckBox(strings[114]);
				mergeBox.setToolTipText(strings[81]);
				mergeBox.setSelected(true);
				optionsPanel.add(mergeBox, strings[79]);
			}
			{
				orderBox = new JCheckBox(strings[17]);
				orderBox.setForeground(Color.BLACK);
				orderBox.setToolTipText(strings[101]);
				optionsPanel.add(orderBox, strings[68]);
			}
			{
				packBox = new JCheckBox(strings[132]);
				packBox.setToolTipText(strings[91]);
				optionsPanel.add(packBox, strings[119]);
			}
			{
				memoryLimitBox = new JCheckBox(strings[54]);
				// Starts disabled and unselected, so saveSettings stores -1 for memoryLimit unless
				// the box becomes ticked.
				memoryLimitBox.setEnabled(false);
				memoryLimitBox.setToolTipText(strings[96]);
				optionsPanel.add(memoryLimitBox, strings[2]);
			}
			{
				reservedBox = new JCheckBox(strings[102]);
				reservedBox.setToolTipText(strings[141]);
				reservedBox.setEnabled(false);
				optionsPanel.add(reservedBox, strings[27]);
			}

			{
				filterBox = new JCheckBox(strings[42]);
				filterBox.setToolTipText(strings[3]);
				optionsPanel.add(filterBox, strings[41]);
			}
			{
				filterWidthSpinner = new JSpinner();
				// Starts at 512 and steps by 512 up to 4096; loadSettings then replaces the start
				// value with settings.filterWidth.
				filterWidthSpinner.setModel(new SpinnerNumberModel(512, 512, 4096, 512));
				filterWidthSpinner.setToolTipText(strings[121]);
				optionsPanel.add(filterWidthSpinner, strings[50]);
			}
			{
				quantizeBox = new JCheckBox(strings[22]);
				quantizeBox.setForeground(new Color(25, 25, 112));
				// An ActionListener fires on user clicks, not on setSelected calls. The initial
				// selection below therefore leaves ditherBox disabled until the user clicks
				// quantizeBox and it ends up ticked.
				quantizeBox.addActionListener((e) -> {
					ditherBox.setEnabled(quantizeBox.isSelected());
				});
				quantizeBox.setToolTipText(strings[118]);
				quantizeBox.setSelected(true);
				optionsPanel.add(quantizeBox, strings[59]);
			}
			{
				ditherBox = new JCheckBox(strings[60]);
				ditherBox.setEnabled(false);
				ditherBox.setSelected(false);
				optionsPanel.add(ditherBox, strings[142]);
			}
			{
				reduceBox = new JCheckBox(strings[125]);
				reduceBox.setForeground(new Color(25, 25, 112));
				optionsPanel.add(reduceBox, strings[134]);
			}
			{
				label = new JLabel(strings[18]);
				label.setForeground(new Color(25, 25, 112));
				optionsPanel.add(label, strings[131]);
			}
			{
				thresholdBox = new JCheckBox(strings[69]);
				thresholdBox.setToolTipText(strings[48]);
				optionsPanel.add(thresholdBox, strings[106]);
			}
			{
				thresholdSpinner = new JSpinner();
				// Starts at 74 with a floor of 0; the null maximum leaves it without an upper
				// bound.
				thresholdSpinner.setModel(new SpinnerNumberModel(74, 0, null, 1));
				thresholdSpinner.setToolTipText(strings[138]);
				optionsPanel.add(thresholdSpinner, strings[103]);
			}
			{
				memoryLimitSpinner = new JSpinner();
				memoryLimitSpinner.setEnabled(false);
				// Ranges from 2048 to 32768 in steps of 1024 and starts at the top; saveSettings
				// reads it only when memoryLimitBox is ticked.
				memoryLimitSpinner.setModel(new SpinnerNumberModel(32768, 2048, 32768, 1024));
				memoryLimitSpinner.setToolTipText(strings[104]);
				optionsPanel.add(memoryLimitSpinner, strings[98]);
			}
			{
				alphaLabel = new JLabel(strings[108]);
				optionsPanel.add(alphaLabel, strings[14]);
			}
			{
				alphaSpinner = new JSpinner();
				// Alpha is limited to the byte range 0 to 255 and starts fully opaque at 255.
				alphaSpinner.setModel(new SpinnerNumberModel(255, 0, 255, 1));
				alphaSpinner.setToolTipText(strings[52]);
				optionsPanel.add(alphaSpinner, strings[62]);
			}
			{
				reservedSpinner = new JSpinner();
				reservedSpinner.setEnabled(false);
				reservedSpinner.setToolTipText(strings[45]);
				optionsPanel.add(reservedSpinner, strings[115]);
			}
		}
		{
			sizePanel = new JPanel();
			sizePanel.setBorder(new TitledBorder(UIManager.getBorder(strings[38]), strings[57], TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
			contentPanel.add(sizePanel, strings[127]);
			sizePanel.setLayout(new MigLayout("", strings[105], strings[137]));
			{
				primaryCacheBox = new JCheckBox(strings[47]);
				primaryCacheBox.setSelected(true);
				sizePanel.add(primaryCacheBox, strings[46]);
			}
			{
				secondaryCacheBox = new JCheckBox(strings[37]);
				secondaryCacheBox.setSelected(true);
				sizePanel.add(secondaryCacheBox, strings[53]);
			}
			{
				cacheSizeSpinner = new JSpinner();
				cacheSizeSpinner.setToolTipText(strings[123]);
				// Starts at 4096 and steps by 1024 within 1024 to 20480; loadSettings replaces the
				// start value with settings.cacheSize.
				cacheSizeSpinner.setModel(new SpinnerNumberModel(4096, 1024, 20480, 1024));
				sizePanel.add(cacheSizeSpinner, strings[31]);
			}
			{
				disabledBox = new JCheckBox(strings[11]);
				disabledBox.setEnabled(false);
				disabledBox.setSelected(true);
				sizePanel.add(disabledBox, strings[23]);
			}
			{
				sizeSpinner = new JSpinner();
				sizeSpinner.setEnabled(false);
				// Disabled, and neither loadSettings nor saveSettings touches it, so it keeps
				// 1024.
				sizeSpinner.setModel(new SpinnerNumberModel(1024, 512, 4096, 512));
				sizeSpinner.setToolTipText(strings[55]);
				sizePanel.add(sizeSpinner, strings[21]);
			}
			{
				colorMapLabel = new JLabel(strings[24]);
				sizePanel.add(colorMapLabel, strings[15]);
			}
			{
				colorMapSizeSpinner = new JSpinner();
				// Starts at 8192 and steps by 512 within 4096 to 16384; saveSettings stores its
				// value in colorMapSize.
				colorMapSizeSpinner.setModel(new SpinnerNumberModel(8192, 4096, 16384, 512));
				colorMapSizeSpinner.setToolTipText(strings[95]);
				sizePanel.add(colorMapSizeSpinner, strings[16]);
			}
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, strings[122]);
			{
				JButton okButton = new JButton(strings[136]);
				// OK is also made the root pane's default button below, so Enter saves and closes
				// the same way a click does.
				okButton.addActionListener((e) -> {
					
					saveSettings();					
					});
				okButton.setActionCommand(strings[70]);
				buttonPane.add(okButton);
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton(strings[116]);
				cancelButton.addActionListener((e) -> {
					hideDialog();
					});
				cancelButton.setActionCommand(strings[6]);
				buttonPane.add(cancelButton);
			}
		}
		
		// Must run after every control above exists, because loadSettings dereferences them. It
		// overrides the construction defaults for the fields it covers, such as visibleBox and
		// mergeBox.
		loadSettings();
		if (vt == 0)
			Log3.v("");

	}

	/**
	 * Copies settings into the controls. labelRotation, filtered, dithered, threshold, reduced and
	 * memoryLimit are not restored, so their controls keep their construction defaults.
	 * setSelected fires no action events, so the enable-box and quantize listeners are not rerun
	 * here.
	 */
	final void loadSettings() {
				
		dashedBox.setSelected(settings.dashed);
		visibleBox.setSelected(settings.visible);
		labelBox.setSelected(settings.labelEnabled);
		textField.setText(settings.labelText);
		outlineBox.setSelected(settings.outlined);
		normalizeBox.setSelected(settings.normalized);
		layerBox.setSelected(settings.layered);
		mergeBox.setSelected(settings.merged);
		orderBox.setSelected(settings.ordered);
		packBox.setSelected(settings.packed);
		filterWidthSpinner.setValue(settings.filterWidth);
		colorMapSizeSpinner.setValue(settings.colorMapSize);
		advancedBox.setSelected(settings.advanced);
		strictBox.setSelected(settings.strict);
		quantizeBox.setSelected(settings.quantized);
		thresholdBox.setSelected(settings.thresholdEnabled);
		alphaSpinner.setValue(settings.alpha);
		primaryCacheBox.setSelected(settings.primaryCache);
		secondaryCacheBox.setSelected(settings.secondaryCache);
		cacheSizeSpinner.setValue(settings.cacheSize);
		extendedBox.setSelected(settings.extended);
		

		
	}
	

	

	/**
	 * Writes every control into settings, including the fields loadSettings skips. The spinner
	 * casts unbox the Integer values produced by the int-based models. Hiding the dialog at the
	 * end releases a caller blocked in setVisible(true).
	 */
	private void saveSettings()
	{
			
		settings.dashed = dashedBox.isSelected();					
		settings.visible = visibleBox.isSelected();
		settings.labelEnabled = labelBox.isSelected();					
		settings.labelText = textField.getText();
		settings.outlined = outlineBox.isSelected();
		settings.normalized = normalizeBox.isSelected();
		settings.layered = layerBox.isSelected();
		settings.merged = mergeBox.isSelected();
		settings.ordered = orderBox.isSelected();
		settings.packed = packBox.isSelected();
		settings.advanced = advancedBox.isSelected();
		settings.strict = strictBox.isSelected();
		settings.filtered = filterBox.isSelected();
		settings.filterWidth = (int)filterWidthSpinner.getValue();

		settings.colorMapSize = (int)colorMapSizeSpinner.getValue();
		settings.quantized = quantizeBox.isSelected();
		settings.dithered = ditherBox.isSelected();
		settings.thresholdEnabled = thresholdBox.isSelected();
		settings.threshold = (int)thresholdSpinner.getValue();
		settings.alpha = (int)alphaSpinner.getValue();
		settings.reduced = reduceBox.isSelected();
		settings.primaryCache = primaryCacheBox.isSelected();
		settings.secondaryCache = secondaryCacheBox.isSelected();
		settings.cacheSize = (int)cacheSizeSpinner.getValue();
		settings.extended = extendedBox.isSelected();
		// rotation in radians picked by the radio buttons
		settings.labelRotation = 0.0;
		if (radioFirst.isSelected())
			settings.labelRotation = -0.5 * Math.PI;
		if (radioThird.isSelected())
			settings.labelRotation = 0.5 * Math.PI;
		if (radioFourth.isSelected())
			settings.labelRotation = 1.0 * Math.PI;


		// A ticked box with the spinner at 32768 stores 32768; an unticked box stores -1.
		settings.memoryLimit = memoryLimitBox.isSelected() ? (int)memoryLimitSpinner.getValue() : -1;
		
		
		setVisible(false);

	}

	/**
	 * Only hides the dialog and writes nothing back; Cancel and Escape both end here.
	 */
	private void hideDialog() {
		setVisible(false);
		
	}

	
	/**
	 * Builds the result as twenty-two fixed table entries, then extraInfo, then three more
	 * entries. It is static and reads only strings, which is filled before first use.
	 */
	private static String buildHelpText(String extraInfo)
	{
		String tipStr = "";
		tipStr += strings[126];
		tipStr += strings[7];
		tipStr += strings[1];
		tipStr += strings[112];
		tipStr += strings[63];
		tipStr += strings[51];
		tipStr += strings[34];
		tipStr += strings[92];
		tipStr += strings[56];
		tipStr += strings[100];
		tipStr += strings[20];
		tipStr += strings[32];
		tipStr += strings[110];
		tipStr += strings[64];
		tipStr += strings[82];
		tipStr += strings[25];
		tipStr += strings[0];
		tipStr += strings[30];
		tipStr += strings[36];
		tipStr += strings[99];
		tipStr += strings[66];
		tipStr += strings[83];
		tipStr += extraInfo;
		tipStr += strings[80];
		tipStr += strings[133];
		tipStr += strings[139];

		return tipStr;

	}
	// Decodes the packed string table: length-prefixed chunks, XOR-masked per character.
	static {
		// The array size of 143 covers the highest index used in this class, 142.
		String[] tempStrings = new String[143];
		int stringsIndex = 0;
		String _mStr = "";

		String _extra = "";
		int _mLen = _mStr.length();
		// _cc holds the length of the next chunk and is 57 for the first one. Starting from -1,
		// the pre-increment reads characters 0 to 56. _mPos then moves to 57, where the character
		// gives the next length, and the next ++_mPos skips that length character.
		char _cc = 57;
		int key = 17;
		boolean inExtra = false;
		int _mPos = -1;
		while (true) {
			String _mStrSub = _mStr.substring(++_mPos, _mPos + _cc);
			final char[] cArr = _mStrSub.toCharArray();
			int i = 0;
			do {
				// Each character is XORed with key and with one of seven constants chosen by i %
				// 7. The cycle restarts for every chunk because i resets; for example, at i = 8
				// the constant is 2, so with key 17 the mask is 19.
				cArr[i] ^= key ^ (i % 7 == 0 ? 87 : i % 7 == 1 ? 2 : i % 7 == 2 ? 115 : i % 7 == 3 ? 38 : i % 7 == 4 ? 101 : i % 7 == 5 ? 5 : 62);
				i++;
			} while (i < cArr.length);
			// Interning makes equal entries share one String instance.
			tempStrings[stringsIndex++] = new String(cArr).intern();
			if ((_mPos += _cc) < _mLen) {
				_cc = _mStr.charAt(_mPos);
				continue;
			}
			// After the first source runs out, the loop switches once to _extra with a first chunk
			// length of 40 and key 116. inExtra makes the second exhaustion end the loop.
			if (inExtra)
				break;
			_mStr = _extra;
			_mLen = _mStr.length();
			_cc = 40;
			_mPos = -1;
			key = 116;
			inExtra = true;
		}
		// strings is assigned only after every chunk has been decoded into tempStrings.
		strings = tempStrings;
	}
	
}
