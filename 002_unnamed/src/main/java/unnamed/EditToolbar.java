/*
 * Builds a two-row toolbar of icon buttons and places them according to which tab is active. Eight
 * shared button models are created once and keep their action commands. Each call to buildButtons
 * makes fresh buttons bound to those models, so anything attached to a model carries over when the
 * buttons are rebuilt. Texts, icons, tooltips and layout constraints are looked up by index in a
 * string table filled by the static initializer. After setEditMode, a call to updateVisibility
 * shows only one of the two panels.
 */
package unnamed;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class EditToolbar extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Public so callers can attach listeners once; each rebuilt button reuses the same model
	 * instance.
	 */
	public final ButtonModel primaryModel;
	public final ButtonModel fourthModel;
	public final ButtonModel fifthModel;
	public final ButtonModel sixthModel;
	public final ButtonModel quaternaryModel;
	public final ButtonModel secondaryModel;
	public final ButtonModel tertiaryModel;
	public final ButtonModel seventhModel;
	public final JPanel topPanel = new JPanel();
	public final JPanel bottomPanel;
	/**
	 * Read only by updateVisibility, so changing it has no visible effect until that method runs.
	 */
	private boolean editMode = false;

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	private static final String[] STRINGS;

	static {
		// Decodes the length-prefixed chunks of two encoded blocks into the string table
		String[] s = new String[47];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = '\u0013';
		int pos = -1;
		int seed = 80;
		boolean secondBlock = false;
		while (true) {
			pos++;
			// Each chunk starts one character after the length character read at the previous pos,
			// which is why pos is incremented before the substring.
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			do {
				int key;
				// The key cycles with period 7, so index 7 uses the same key as index 0; with seed
				// 80 and key 39 every such character is XORed with 80 ^ 39 = 119.
				switch (index % 7) {
				case 0:
					key = 39;
					break;
				case 1:
					key = 59;
					break;
				case 2:
					key = 106;
					break;
				case 3:
					key = 23;
					break;
				case 4:
					key = 99;
					break;
				case 5:
					key = 103;
					break;
				default:
					key = 39;
					break;
				}
				chars[index] = (char) (chars[index] ^ (seed ^ key));
				index++;
			} while (index < chars.length);
			s[count++] = new String(chars).intern();
			pos += chunkLength;
			// The character just past the chunk gives the next chunk's length; when none remains,
			// the first block hands over to the second block with its own start length and seed.
			if (pos < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (secondBlock)
				break;
			secondBlock = true;
			data = "";
			dataLength = data.length();
			chunkLength = '\u001a';
			pos = -1;
			seed = 98;
		}
		STRINGS = s;
	}

	// Creates the toolbar buttons and lays them out for the given tab
	public void buildButtons(Component activeTab) {

		String[] s = STRINGS;
		JButton primaryButton = new JButton(s[12]);
		primaryButton.setModel(this.primaryModel);
		// Wraps the look-and-feel border with 3 pixels of extra left and right padding; every
		// button below repeats this.
		primaryButton.setBorder(BorderFactory.createCompoundBorder(primaryButton.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		ImageIcon icon = new ImageIcon(ResourceLoader.toUrl(s[37]));
		primaryButton.setIcon(icon);
		primaryButton.setIconTextGap(7);
		JButton secondaryButton = new JButton(s[21]);
		secondaryButton.setModel(this.secondaryModel);
		secondaryButton.setToolTipText(LocalizedMessage.format(s[38], new Object[0]));
		secondaryButton.setBorder(BorderFactory.createCompoundBorder(secondaryButton.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		ImageIcon secondaryIcon = new ImageIcon(ResourceLoader.toUrl(s[18]));
		secondaryButton.setIcon(secondaryIcon);
		boolean have = TextAnalysisPanel.getSharedText() != null; // Has Shared Text
		secondaryButton.setIconTextGap(7);
		JButton tertiaryButton = new JButton(LocalizedMessage.format(s[8], new Object[0]));
		tertiaryButton.setModel(this.tertiaryModel);
		tertiaryButton.setToolTipText(s[17]);
		tertiaryButton.setBorder(BorderFactory.createCompoundBorder(tertiaryButton.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		ImageIcon tertiaryIcon = new ImageIcon(ResourceLoader.toUrl(s[45]));
		tertiaryButton.setIcon(tertiaryIcon);
		tertiaryButton.setIconTextGap(7);
		JButton quaternaryButton = new JButton(s[4]);
		quaternaryButton.setModel(this.quaternaryModel);
		quaternaryButton.setBorder(BorderFactory.createCompoundBorder(quaternaryButton.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		ImageIcon quaternaryIcon = new ImageIcon(ResourceLoader.toUrl(s[32]));
		quaternaryButton.setIcon(quaternaryIcon);
		quaternaryButton.setIconTextGap(7);
		JButton fourthButton = new JButton(s[36]);
		fourthButton.setModel(this.fourthModel);
		fourthButton.setIconTextGap(7);
		fourthButton.setBorder(BorderFactory.createCompoundBorder(fourthButton.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		ImageIcon fourthIcon = new ImageIcon(ResourceLoader.toUrl(s[33]));
		fourthButton.setIcon(fourthIcon);
		JButton fifthButton = new JButton(s[40]);
		fifthButton.setModel(this.fifthModel);
		fifthButton.setToolTipText(s[1]);
		fifthButton.setIconTextGap(7);
		fifthButton.setBorder(BorderFactory.createCompoundBorder(fifthButton.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		ImageIcon fifthIcon = new ImageIcon(ResourceLoader.toUrl(s[7]));
		fifthButton.setIcon(fifthIcon);
		JButton sixthButton = new JButton(s[39]);
		sixthButton.setModel(this.sixthModel);
		sixthButton.setToolTipText(s[3]);
		sixthButton.setIconTextGap(7);
		sixthButton.setBorder(BorderFactory.createCompoundBorder(sixthButton.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		ImageIcon sixthIcon = new ImageIcon(ResourceLoader.toUrl(s[14]));
		sixthButton.setIcon(sixthIcon);
		JButton seventhButton = new JButton(s[19]);
		seventhButton.setModel(this.seventhModel);
		seventhButton.setToolTipText(s[9]);
		seventhButton.setIconTextGap(7);
		seventhButton.setBorder(BorderFactory.createCompoundBorder(seventhButton.getBorder(), BorderFactory.createEmptyBorder(0, 3, 0, 3)));
		ImageIcon seventhIcon = new ImageIcon(ResourceLoader.toUrl(s[34]));
		seventhButton.setIcon(seventhIcon);
		// The method may run again on an existing toolbar, so both panels are cleared first;
		// otherwise old buttons would pile up beside the new ones.
		this.topPanel.removeAll();
		this.bottomPanel.removeAll();
		// Breaking out of this block skips the secondary and tertiary placements but still reaches
		// the common buttons added after it.
		check: {
			if (activeTab instanceof SummaryPanel) {
				primaryButton.setText(s[26]);
				fifthButton.setText(s[16]);
				// On the summary tab without shared text, only the common four buttons are placed,
				// with the primary and fifth labels changed.
				if (!have)
					break check;
			}
			if (activeTab instanceof FolderDetailPanel detailPanel && detailPanel.isExpanded()) {
				tertiaryButton.setText(LocalizedMessage.format(s[43], new Object[0]));
				this.topPanel.add(tertiaryButton, s[15]);
				this.bottomPanel.add(sixthButton, s[27]);
				this.bottomPanel.add(seventhButton, s[28]);
				// Without shared text the block ends here, so the tertiary button keeps its first
				// slot. With shared text, Container.add moves it to the slot given at the later
				// add call.
				if (!have)
					break check;
			}
			this.topPanel.add(secondaryButton, s[13]);
			this.topPanel.add(tertiaryButton, s[20]);
		}
		// These four buttons are placed on every path, after any tab-specific ones.
		this.topPanel.add(primaryButton, s[6]);
		this.topPanel.add(quaternaryButton, s[44]);
		this.bottomPanel.add(fourthButton, s[22]);
		this.bottomPanel.add(fifthButton, s[0]);
	}

	/**
	 * editMode true shows only the bottom panel, and false shows only the top panel. The
	 * constructor never calls this, so both panels stay visible until it is called.
	 */
	public void updateVisibility() {
		if (bottomPanel != null)
			bottomPanel.setVisible(editMode);
		if (topPanel != null)
			topPanel.setVisible(!editMode);
	}

	/**
	 * The models must exist before buildButtons runs, because that call binds each new button to
	 * its model.
	 */
	public EditToolbar(Component activeTab) {
		this.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
		this.topPanel.setBorder(null);
		// MigLayout takes layout, column and row constraints in that order.
		this.topPanel.setLayout(new MigLayout(STRINGS[41], STRINGS[23], STRINGS[30]));
		this.add(this.topPanel);
		this.bottomPanel = new JPanel();
		this.bottomPanel.setBorder(null);
		this.bottomPanel.setLayout(new MigLayout(STRINGS[11], STRINGS[46], STRINGS[31]));
		this.add(this.bottomPanel);
		this.primaryModel = new DefaultButtonModel();
		this.primaryModel.setActionCommand(STRINGS[24]);
		this.secondaryModel = new DefaultButtonModel();
		this.secondaryModel.setActionCommand(STRINGS[2]);
		this.tertiaryModel = new DefaultButtonModel();
		this.tertiaryModel.setActionCommand(STRINGS[29]);
		this.quaternaryModel = new DefaultButtonModel();
		this.quaternaryModel.setActionCommand(STRINGS[10]);
		this.fourthModel = new DefaultButtonModel();
		this.fourthModel.setActionCommand(STRINGS[5]);
		this.fifthModel = new DefaultButtonModel();
		this.fifthModel.setActionCommand(STRINGS[25]);
		this.sixthModel = new DefaultButtonModel();
		this.sixthModel.setActionCommand(STRINGS[42]);
		this.seventhModel = new DefaultButtonModel();
		this.seventhModel.setActionCommand(STRINGS[35]);
		this.buildButtons(activeTab);
	}
}
