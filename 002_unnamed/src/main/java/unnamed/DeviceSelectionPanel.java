/*
 * Builds a Swing panel with two titled sections: one to choose the OpenCL compute device, and one
 * of buttons that open PatchDialog in different projection modes. The constructor fetches the
 * singleton managers and then builds the two sections in a fixed order. The device list is loaded
 * once by addDeviceSelector and kept in a field. Both the combo listener and the button section
 * read that list, and an empty list disables both sections.
 */
package unnamed;

import com.jogamp.opencl.CLDevice;

import gpu.computing.RvGPUManager;

import demolition.RvDemoManager;
import demolition.RvDemoManager.OctreeProjectionType;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class DeviceSelectionPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	RvGPUManager manager;
	RvDemoManager config;
	ActionHub helper;
	/**
	 * Filled once by addDeviceSelector; combo item i names devices.get(i), so the listener can map
	 * a selected index straight back to a device.
	 */
	private transient List<CLDevice> devices;
	private static final String[] STRINGS;

	// Decodes the string table from its two encoded literals of length-prefixed chunks.
	static {
		final String[] decoded = new String[31];
		int count = 0;
		String data = "";
		int chunkLength = 31;
		int key = 116;
		int pos = 0;
		boolean lastPart = false;
		while (true) {
			final char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int k = 0;
			do {
				final int mask;
				switch (k % 7) {
				case 0:
					mask = 86;
					break;
				case 1:
					mask = 120;
					break;
				case 2:
					mask = 96;
					break;
				case 3:
					mask = 64;
					break;
				case 4:
					mask = 1;
					break;
				case 5:
					mask = 87;
					break;
				default:
					mask = 111;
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
				chunkLength = 12;
				key = 34;
				pos = 0;
			} else {
				break;
			}
		}
		STRINGS = decoded;
	}

	public DeviceSelectionPanel() {
		// MigLayout takes layout, column and row constraints in that order. The singletons must be
		// fetched before the sections are built, and addDeviceSelector must run before
		// addActionButtons because the second reads the devices field set by the first.
		this.setLayout(new MigLayout(STRINGS[10], STRINGS[25], STRINGS[6]));
		this.config = RvDemoManager.getInstance();
		this.manager = RvGPUManager.getInstance();
		this.helper = ActionHub.getInstance();
		this.addDeviceSelector();
		this.addActionButtons();
	}

	/**
	 * Lists every device the GPU manager reports, or none when it is not ready, and preselects the
	 * device that is currently active.
	 */
	private void addDeviceSelector() {
		final boolean b = SettingsDialog3.getMode() != 0;
		// Stays -1 when the active device is not in the list, and setSelectedIndex(-1) then shows
		// an empty selection.
		int n = -1;
		this.devices = (this.manager.isReady() ? this.manager.getAllDevices()
				: new ArrayList<CLDevice>());
		final Vector<String> vector = new Vector<String>();
		for (int i = 0; i < this.devices.size(); ++i) {
			vector.add(this.devices.get(i).getName());
			// Compares by reference, so only the same CLDevice object returned by getDevice counts
			// as the current one.
			if (this.devices.get(i) == this.manager.getDevice()) {
				n = i;
			}
		}
		final JPanel panel = new JPanel();
		panel.setBorder(
				new TitledBorder(null, STRINGS[4], TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panel.setLayout(new MigLayout("", STRINGS[15], STRINGS[6]));
		this.add(panel, STRINGS[3]);
		final JLabel label = new JLabel(LocalizedMessage.format(STRINGS[19], new Object[0]) + "");
		panel.add(label, STRINGS[26]);
		final JComboBox<String> comboBox = new JComboBox<String>(vector);
		panel.add(comboBox, STRINGS[16]);
		final int selectedIndex = n;
		// The index is set before the listener is attached, so this initial selection does not
		// call selectDevice.
		comboBox.setSelectedIndex(selectedIndex);
		comboBox.addActionListener(e -> {
			// Readiness is checked again at event time because the list was built earlier and the
			// manager's state may have changed since.
			if (!this.manager.isReady()) {
				return;
			}
			final int selectedIndex2 = comboBox.getSelectedIndex();
			// Guards against -1, which means no selection, and against any index past the captured
			// list.
			if (selectedIndex2 < 0 || selectedIndex2 >= this.devices.size()) {
				return;
			}
			final AppContext context = AppContext.getInstance();
			// On success only a Workspace context has its views repainted. On failure a warning
			// dialog opens over the context frame, since message type 2 is
			// JOptionPane.WARNING_MESSAGE.
			if (this.manager.selectDevice(this.devices.get(selectedIndex2))) {
				if (context instanceof Workspace workspace) workspace.repaintViews();
				return;
			}
			JOptionPane.showMessageDialog(context.getFrame(), STRINGS[1], STRINGS[14], 2);
		});
		// With no devices the whole section, label and combo included, is disabled.
		if (this.devices.isEmpty()) {
			SwingStyles.setEnabledRecursive(panel, false);
		}
	}

	/**
	 * Adds four buttons that each open PatchDialog over this panel's window with a different
	 * OctreeProjectionType. The first two pass true as the last argument and the other two pass
	 * false.
	 */
	private void addActionButtons() {
		final JPanel panel = new JPanel();
		panel.setBorder(
				new TitledBorder(null, LocalizedMessage.format(STRINGS[20], new Object[0]), TitledBorder.LEADING, TitledBorder.TOP, null, null));
		this.add(panel, STRINGS[8]);
		panel.setLayout(new MigLayout("", STRINGS[0], STRINGS[9]));
		final JLabel label = new JLabel(LocalizedMessage.format(STRINGS[30], new Object[0]) + "");
		panel.add(label, STRINGS[13]);
		final JButton button = new JButton(
				LocalizedMessage.format(STRINGS[29], new Object[0]) + STRINGS[2]);
		panel.add(button, STRINGS[11]);
		button.addActionListener(e -> PatchDialog.showPatchDialog(
				SwingUtilities.getWindowAncestor(this), OctreeProjectionType.DEMO_PATCH, true));
		final JButton button2 = new JButton(
				LocalizedMessage.format(STRINGS[17], new Object[0]) + STRINGS[27]);
		panel.add(button2, STRINGS[18]);
		button2.addActionListener(e -> PatchDialog.showPatchDialog(
				SwingUtilities.getWindowAncestor(this), OctreeProjectionType.DEMO_HQ_FLATTEN, true));
		// Only the first three buttons follow the DEMOL_EDIT feature flag.
		final boolean d = Feature2.DEMOL_EDIT.isEnabled();
		button.setEnabled(d);
		button2.setEnabled(d);
		panel.add(new JLabel(LocalizedMessage.format(STRINGS[21], new Object[0]) + ""), STRINGS[22]);
		final JButton button3 = new JButton(
				LocalizedMessage.format(STRINGS[23], new Object[0]) + STRINGS[27]);
		button3.setEnabled(d);
		panel.add(button3, STRINGS[5]);
		button3.addActionListener(e -> PatchDialog.showPatchDialog(
				SwingUtilities.getWindowAncestor(this), OctreeProjectionType.VIRTUAL, false));
		final JLabel label2 = new JLabel(LocalizedMessage.format(STRINGS[24], new Object[0]) + "");
		panel.add(label2, STRINGS[28]);
		final JButton button4 = new JButton(
				LocalizedMessage.format(STRINGS[7], new Object[0]) + STRINGS[27]);
		panel.add(button4, STRINGS[12]);
		button4.addActionListener(e -> PatchDialog.showPatchDialog(
				SwingUtilities.getWindowAncestor(this), OctreeProjectionType.AUGMENT, false));
		// The fourth button and its label are disabled whatever the flag says.
		label2.setEnabled(false);
		button4.setEnabled(false);
		// Runs after the flag-based enabling, so having no devices overrides it and leaves every
		// control in this section disabled.
		if (this.devices.isEmpty()) {
			SwingStyles.setEnabledRecursive(panel, false);
		}
	}
}
