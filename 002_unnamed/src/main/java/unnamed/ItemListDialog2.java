/*
 * Shows a modal dialog that lists items in a scrolling column, each drawn as a MainPanel built
 * from licenseManager.getFeatureDetails(item) and followed by a separator, with a Close button
 * underneath. The constructor stores the items, then layoutDialog sizes the window and calls
 * createListPane to build the rows. Both read flags from ValuePanel, so the layout can differ by
 * state. After layout, the constructor sets ValuePanel's verbose flag to the opposite of the quiet
 * value it read first, but only when LicenseHolder has no current license. Titles and layout
 * constraints come from the decoded string table.
 */
package unnamed;

import java.awt.Dialog;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

public class ItemListDialog2 extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Held as given; the varargs constructor passes Arrays.asList, a fixed-size view backed by the
	 * caller's array.
	 */
	private List<String> items;
	private static final String[] strings;
	
	// Decodes the string table when the class is loaded: the packed sources are cut into
	// chunks, each following chunk length is read from the character after a chunk
	static {
		String[] decoded = new String[11];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		int chunkLength = 4;
		int position = -1;
		int key = 3;
		boolean lastSource = false;
		while (true) {
			position++;
			char[] chars = source.substring(position, position + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				// Each character is XORed with key ^ mask, and the mask cycles through seven
				// values by index % 7. Because XOR undoes itself, applying the same key and mask
				// again restores the input.
				switch (index % 7) {
				case 0:
					mask = 0x63;
					break;
				case 1:
					mask = 0x31;
					break;
				case 2:
					mask = 0x5D;
					break;
				case 3:
					mask = 0x1B;
					break;
				case 4:
					mask = 0x51;
					break;
				case 5:
					mask = 0x01;
					break;
				default:
					mask = 0x4D;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			// Interning makes equal decoded strings share one instance.
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < sourceLength) {
				chunkLength = source.charAt(position);
				continue;
			}
			if (lastSource) {
				break;
			}
			// Starts the second and final pass with its own key and first chunk length; lastSource
			// stops the loop once that pass is exhausted.
			source = "";
			sourceLength = "".length();
			chunkLength = 2;
			position = -1;
			key = 126;
			lastSource = true;
		}
		strings = decoded;
	}
	
	public ItemListDialog2(JFrame owner, LicenseManager2 licenseManager, String... items) {
		this(owner, licenseManager, Arrays.asList(items));
	}

	public ItemListDialog2(JFrame owner, LicenseManager2 licenseManager, List<String> items) {
		super(owner, Dialog.ModalityType.APPLICATION_MODAL);
		this.items = items;
        // The quiet value is taken before layoutDialog runs, so the flag set below depends on the
        // state at construction.
        boolean quiet = ValuePanel.isQuiet();
		layoutDialog(licenseManager);
        if (LicenseHolder.currentLicense() == null) {
            ValuePanel.setVerbose(!quiet);
        }
	}
	
	private void layoutDialog(LicenseManager2 licenseManager) {
        boolean quiet = ValuePanel.isQuiet();
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle(strings[3]);
		getContentPane().setLayout(new MigLayout("", strings[10], strings[0]));
		setResizable(false);
		
		// With a parent, the dialog starts at the parent's corner. For example, a parent at
		// (50,40) sized 800x600 gives bounds (50,40,356,356) and a maximum of 400x300.
		if (getParent() != null) {
			setBounds(getParent().getX(), getParent().getY(), 356, 356);
			setMaximumSize(new Dimension(getParent().getWidth() / 2, getParent().getHeight() / 2));
		}
		
		// This runs after the parent case, so when quiet is set it overrides the parent placement
		// with the fixed position and the 512x512 cap.
		if (quiet ||
			getParent() == null) {
			setBounds(100, 100, 356, 356);
			setMaximumSize(new Dimension(512, 512));
		}
		
		JScrollPane scrollPane = createListPane(licenseManager);
		getContentPane().add(scrollPane, strings[4]);
		
		final JButton btnClose = new JButton(strings[6]);
		btnClose.addActionListener(arg0 -> dispose());
		getContentPane().add(btnClose, strings[1]);
		
		// pack replaces the size from setBounds with the preferred size but keeps the location.
		pack();
	}

	private JScrollPane createListPane(LicenseManager2 licenseManager) {
		JPanel productPanel = new JPanel();
			
		StringBuilder rowSpec = new StringBuilder(strings[9]);
        boolean enabled = ValuePanel.isVerbose();
		int rowRunner = 0;
		// Without the flag the first row is appended before the size check
		if (!enabled) {
			// Example: with 3 items the row spec gets 3 segments either way; with 0 items it gets
			// 1 segment when the flag is off and none when it is on.
			rowSpec.append(strings[5]);
			++rowRunner;
		}
		for (; rowRunner < items.size(); ++rowRunner) {
			rowSpec.append(strings[5]);
		}
		
		productPanel.setLayout(new MigLayout("", strings[2], rowSpec.toString()));
		// Each item takes two rows: item k goes to row 2k and its separator to row 2k+1, so 3
		// items fill rows 0 to 5.
		int rowPosition = 0;
		
		Iterator<String> iterator = items.iterator();
		if (iterator.hasNext()) {
			do {
				String item = iterator.next();
				MainPanel featurePanel = new MainPanel(licenseManager.getFeatureDetails(item));
				productPanel.add(featurePanel, String.format(strings[7], rowPosition++));
				JSeparator separator = new JSeparator();
				productPanel.add(separator, String.format(strings[8], rowPosition++));
			} while (iterator.hasNext());
		}
		
		JScrollPane scrollPane = new JScrollPane(productPanel);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // The vertical bar is always shown and there is never a horizontal bar, so long lists
        // scroll only vertically.
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		
		// With a parent and the flag on, the result keeps the parent-based cap of full width and
		// half height; in every other case that cap is overwritten with 356x356.
		if (getParent() != null) {
			scrollPane.setMaximumSize(new Dimension(getParent().getWidth(), getParent().getHeight() / 2));
            if (enabled) {
                return scrollPane;
            }
		}
			
		scrollPane.setMaximumSize(new Dimension(356, 356));
		
		return scrollPane;
	}
}
