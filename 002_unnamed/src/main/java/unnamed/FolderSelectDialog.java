/*
 * Runs a modal dialog that lists the session root's immediate subdirectories, plus one localized
 * extra entry, as checkable rows whose ticks start from SourceTable.exportOptions.selectedFolders.
 * OK writes the ticked names back into that shared list, runs the registered close listeners and
 * disposes. Cancel only disposes.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class FolderSelectDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private final JPanel mainPanel;
	private JTable table;
	private List<FolderEntry> folders = new ArrayList<FolderEntry>();
	private FolderTableModel tableModel;
	/**
	 * Run in the order they were added, only when OK is pressed and before dispose.
	 */
	private List<Runnable> closeListeners = new ArrayList<Runnable>();

	public void addCloseListener(Runnable runnable) {
		closeListeners.add(runnable);
	}

	public FolderSelectDialog() {
		super((Frame) null, LocalizedMessage.format(FolderSelectDialog.strings[19]), true);
		mainPanel = new JPanel();
		// The folders are loaded before the table model is built on them.
		folders = loadFolders();
		tableModel = new FolderTableModel(folders);
		setBounds(100, 100, 542, 300);
		getContentPane().setLayout(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(mainPanel, FolderSelectDialog.strings[8]);
		mainPanel.setLayout(new MigLayout("", FolderSelectDialog.strings[1],
				FolderSelectDialog.strings[3]));
		JLabel lblNewLabel = new JLabel(LocalizedMessage.format(FolderSelectDialog.strings[11]));
		lblNewLabel.setFont(new Font(FolderSelectDialog.strings[20], Font.BOLD, 11));
		mainPanel.add(lblNewLabel, FolderSelectDialog.strings[5]);
		table = new JTable(tableModel);
		mainPanel.add(table, FolderSelectDialog.strings[4]);
		JPanel buttonPane = new JPanel();
		getContentPane().add(buttonPane, FolderSelectDialog.strings[7]);
		buttonPane.setLayout(new MigLayout("", FolderSelectDialog.strings[10], FolderSelectDialog.strings[15]));
		JButton okButton = new JButton(LocalizedMessage.format(FolderSelectDialog.strings[0]));
		okButton.setActionCommand(FolderSelectDialog.strings[17]);
		buttonPane.add(okButton, FolderSelectDialog.strings[2]);
		// Making OK the default button lets Enter confirm.
		getRootPane().setDefaultButton(okButton); {
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Keeps ticked rows; the localized extra entry is stored as a fixed table
					// value instead of its display name, so the stored list does not depend on the
					// locale. Stream.toList returns an unmodifiable list.
					List<String> selFolders = tableModel.getFolders().stream()
							.filter(f -> f.isSelected())
							.map(f -> (LocalizedMessage.format(FolderSelectDialog.strings[9])
									.equals(f.getName()) ? FolderSelectDialog.strings[16]
									: f.getName()))
							.toList();
					// Replaces the shared list, which loadFolders reads the next time the dialog
					// opens.
					SourceTable.exportOptions.selectedFolders = selFolders;
					for (Runnable runnable : closeListeners) {
						runnable.run();
					}
					dispose();
				}
			});
		} {
			JButton cancelButton = new JButton(LocalizedMessage.format(FolderSelectDialog.strings[12]));
			cancelButton.setActionCommand(FolderSelectDialog.strings[13]);
			// Leaves the export options and close listeners untouched.
			cancelButton.addActionListener(e -> dispose());
			buttonPane.add(cancelButton, FolderSelectDialog.strings[14]);
		}
	}

	/**
	 * Returns an empty list when the root is null, missing or not a directory. Otherwise the extra
	 * entry comes first, then one entry per subdirectory, ticked if its name is stored; for
	 * example, subdirectories a and b with [b] stored give the extra entry, a unticked, b ticked.
	 */
	private List<FolderEntry> loadFolders() {
		List<FolderEntry> folders = new ArrayList<FolderEntry>();
		Path p = SessionContext.current().getRootPath();
		if (p != null) {
			File f = p.toFile();
			if (f == null || !f.exists() || !f.isDirectory()) {
				return folders;
			}

			{
				folders.add(new FolderEntry(LocalizedMessage.format(FolderSelectDialog.strings[6]),
						SourceTable.exportOptions.selectedFolders.contains(FolderSelectDialog.strings[18])));
			}

			File[] folderList = f.listFiles(File::isDirectory);
			for (int index = 0; index < folderList.length; index++) {
				String fName = folderList[index].getName();
				folders.add(new FolderEntry(folderList[index].getName(),
						SourceTable.exportOptions.selectedFolders.contains(fName)));
			}
		}
		return folders;
	}

	private static final String[] strings;

	// decodes the XOR-encoded string table from two length-prefixed sources
	static {
		// Uses the same two-source scheme as BrowserDialog, filling 21 slots: the first source
		// starts with length 16 and key 112, the second with length 46 and key 64; for example,
		// key 112 with mask 92 gives 44.
		String[] decoded = new String[21];
		int count = 0;
		String source = "";
		int sourceLength = source.length();
		int segmentLength = 16;
		int xorKey = 112;
		boolean secondSource = false;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = source.substring(pos, pos + segmentLength).toCharArray();
			int k = 0;
			do {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 92;
						break;
					case 1:
						mask = 116;
						break;
					case 2:
						mask = 18;
						break;
					case 3:
						mask = 76;
						break;
					case 4:
						mask = 72;
						break;
					case 5:
						mask = 73;
						break;
					default:
						mask = 43;
						break;
				}
				chars[k] = (char) (chars[k] ^ (xorKey ^ mask));
				k++;
			} while (k < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((pos += segmentLength) < sourceLength) {
				segmentLength = source.charAt(pos);
				continue;
			}
			if (secondSource) {
				break;
			}
			source = "";
			sourceLength = source.length();
			segmentLength = 46;
			xorKey = 64;
			secondSource = true;
			pos = -1;
		}
		strings = decoded;
	}
}
