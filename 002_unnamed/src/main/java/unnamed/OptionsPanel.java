/*
 * Edits one MouseGesture: a seven-entry button combo plus four checkboxes for Ctrl, Shift, Alt and
 * Meta. Building the panel loads the gesture into the controls, and saveToSettings writes the
 * controls back. Every user edit calls the optional onChange callback. isSameAs compares two
 * panels control by control, and setSettings shows another gesture without writing to the one held
 * here.
 */
package unnamed;

import input.MouseGesture;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Color;
import java.util.Objects;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class OptionsPanel extends JPanel {
	private static final long serialVersionUID = -6351478280801270029L;
	private static final int LIMIT = 6;
	private JLabel label;
	/**
	 * The gesture this panel loads from and saves to. It is fixed at construction and never null.
	 */
	protected final MouseGesture settings;
	protected JCheckBox firstBox;
	protected JCheckBox secondBox;
	protected JCheckBox thirdBox;
	protected JCheckBox fourthBox;
	protected JComboBox<String> modeCombo;
	@NotNull
	protected final Runnable onChange;
	private static final String[] STRINGS;

	// Decodes the string table from its two encoded literals of length-prefixed chunks.
	static {
		final String[] decoded = new String[15];
		int count = 0;
		String data = "";
		int chunkLength = 25;
		int key = 101;
		int pos = 0;
		boolean lastPart = false;
		while (true) {
			final char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int k = 0;
			do {
				final int mask;
				switch (k % 7) {
				case 0:
					mask = 16;
					break;
				case 1:
					mask = 90;
					break;
				case 2:
					mask = 15;
					break;
				case 3:
					mask = 103;
					break;
				case 4:
					mask = 103;
					break;
				case 5:
					mask = 117;
					break;
				default:
					mask = 24;
					break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
				k++;
			} while (k < chars.length);
			decoded[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < data.length()) {
				chunkLength = data.charAt(pos);
				pos++;
			} else if (!lastPart) {
				lastPart = true;
				data = "";
				chunkLength = 3;
				key = 31;
				pos = 0;
			} else {
				break;
			}
		}
		STRINGS = decoded;
	}

	@NotNull
	public MouseGesture getSettings() {
		return this.settings;
	}

	OptionsPanel(@NotNull final MouseGesture choice, @NotNull final String str, @Nullable final Runnable runnable) {
		super(new MigLayout(STRINGS[9], STRINGS[14], STRINGS[11]));
		this.settings = Objects.requireNonNull(choice);
		// Assigned before buildUi, so fireChange already sees the callback if the combo listener
		// runs while loadFromSettings selects an index.
		this.onChange = runnable;
		this.buildUi(str);
	}

	/**
	 * Creates the combo before loadFromSettings runs, since loading dereferences modeCombo. Each
	 * checkbox's listener is attached when it is created.
	 */
	protected final void buildUi(final String str) {
		this.add(this.label = new JLabel(str), STRINGS[4]);
		this.add(this.createModeCombo());
		(this.firstBox = new JCheckBox(STRINGS[3])).addActionListener(e -> this.fireChange());
		this.add(this.firstBox);
		(this.secondBox = new JCheckBox(STRINGS[1])).addActionListener(e -> this.fireChange());
		this.add(this.secondBox);
		(this.thirdBox = new JCheckBox(STRINGS[13])).addActionListener(e -> this.fireChange());
		this.add(this.thirdBox);
		(this.fourthBox = new JCheckBox(STRINGS[6])).addActionListener(e -> this.fireChange());
		this.add(this.fourthBox);
		this.loadFromSettings();
	}

	/**
	 * JComboBox.setSelectedIndex throws IllegalArgumentException for a button index of 7 or more,
	 * because the combo holds seven items. Always returns true.
	 */
	public final boolean loadFromSettings() {
		this.modeCombo.setSelectedIndex(settings.getFirstMouseButton());
		this.firstBox.setSelected(settings.isControlDown());
		this.secondBox.setSelected(settings.isShiftDown());
		this.thirdBox.setSelected(settings.isAltDown());
		this.fourthBox.setSelected(settings.isMetaDown());
		return true;
	}

	public final boolean saveToSettings() {
		// Writes the combo's index as the gesture's mouse button, so a combo with no selection
		// would pass -1.
		this.settings.setMouseButtonDown(this.modeCombo.getSelectedIndex(), true, true);
		this.settings.setCtrlButtonDown(this.firstBox.isSelected());
		this.settings.setShiftButtonDown(this.secondBox.isSelected());
		this.settings.setAltButtonDown(this.thirdBox.isSelected());
		this.settings.setMetaButtonDown(this.fourthBox.isSelected());
		return true;
	}

	protected void fireChange() {
		if (this.onChange != null) {
			this.onChange.run();
		}
	}

	/**
	 * Holds four localized entries at indexes 0 to 3 and three formatted entries for i = 4, 5 and
	 * 6. That makes seven items, so the indexes line up with button numbers 0 to 6.
	 */
	private JComboBox<String> createModeCombo() {
		this.modeCombo = new JComboBox<String>();
		this.modeCombo.addItem(LocalizedMessage.format(STRINGS[12], new Object[0]));
		this.modeCombo.addItem(LocalizedMessage.format(STRINGS[2], new Object[0]));
		this.modeCombo.addItem(LocalizedMessage.format(STRINGS[7], new Object[0]));
		this.modeCombo.addItem(LocalizedMessage.format(STRINGS[8], new Object[0]));
		final String format = LocalizedMessage.format(STRINGS[0], new Object[0]);
		for (int i = 4; i <= 6; ++i) {
			this.modeCombo.addItem(String.format(STRINGS[5], format, i));
		}
		this.modeCombo.addActionListener(e -> this.fireChange());
		return this.modeCombo;
	}

	/**
	 * JPanel keeps Object identity equality, so the first test is true only for the same instance.
	 * Otherwise a non-null panel matches when its combo index and all four checkbox states are
	 * equal, and null never matches.
	 */
	boolean isSameAs(@Nullable final OptionsPanel optionsPanel) {
		return Objects.equals(this, optionsPanel)
				|| (optionsPanel != null && this.modeCombo.getSelectedIndex() == optionsPanel.modeCombo.getSelectedIndex()
						&& this.firstBox.isSelected() == optionsPanel.firstBox.isSelected()
						&& this.secondBox.isSelected() == optionsPanel.secondBox.isSelected()
						&& this.thirdBox.isSelected() == optionsPanel.thirdBox.isSelected()
						&& this.fourthBox.isSelected() == optionsPanel.fourthBox.isSelected());
	}

	/**
	 * Passing false restores the label to the panel's own foreground colour.
	 */
	public void setHighlighted(final boolean b) {
		this.label.setForeground(b ? Color.RED : this.getForeground());
	}

	/**
	 * Null clears every control to index 0 and unticked. For example, with seven items m = 3
	 * selects index 3, but when SettingsDialog3.getMode() is nonzero it is logged and reset to 0.
	 * m = 9 is logged and shown as 0 in either mode.
	 */
	public void setSettings(final MouseGesture settings) {
		final boolean b = SettingsDialog3.getMode() != 0;
		if (settings == null) {
			this.modeCombo.setSelectedIndex(0);
			this.firstBox.setSelected(false);
			this.secondBox.setSelected(false);
			this.thirdBox.setSelected(false);
			this.fourthBox.setSelected(false);
			return;
		}
		final int m = settings.getFirstMouseButton();
		if (m < this.modeCombo.getItemCount()) {
			this.modeCombo.setSelectedIndex(m);
			if (b) {
				Log.i(STRINGS[10], m);
				this.modeCombo.setSelectedIndex(0);
			}
		} else {
			Log.i(STRINGS[10], m);
			this.modeCombo.setSelectedIndex(0);
		}
		this.firstBox.setSelected(settings.isControlDown());
		this.secondBox.setSelected(settings.isShiftDown());
		this.thirdBox.setSelected(settings.isAltDown());
		this.fourthBox.setSelected(settings.isMetaDown());
	}
}
