/*
 * Shows a modal dialog that lists the pairs of a ProjectDocument in a table and lets the user
 * choose one. The constructor builds the layout, fills the table, preselects the row matching the
 * document's current pair and registers the dialog as a listener on AppContext. OK writes the
 * table's current pair back to the document, saves ApplicationState and sets the confirmed flag.
 * Cancel, Escape and OK all end in dispose, which removes the listener again. Callers read
 * isConfirmed once the dialog has closed.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.List;

import javafx.util.Pair;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

/**
 * Dialog for selecting one of the pairs of the source document
 * 
 * @see ProjectDocument
 */
public class PairSelectionDialog extends JDialog implements DataHolderListener, KeyHandler {
	private static final long serialVersionUID = 1L;

	// controls
	private final JPanel mainPanel;
	private JPanel tablePanel;
	private JLabel titleLabel;
	private JLabel infoLabel;
	private ProjectDocument source;
	private PairTableController table;
	ActionListener escapeAction;
	private JButton okButton;
	private JButton cancelButton;
	private JPanel buttonPanel;

	/**
	 * Returns true if user selected a pair
	 */
	public boolean isConfirmed() {
		return confirmed;
	}

	/**
	 * Starts false, is reset to false by cancel and becomes true only in confirm.
	 */
	private boolean confirmed;

	private static final String[] texts;

	// Decodes the string table used by this class.
	static {
		String[] decoded = new String[27];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char partLength = '\u001e';
		int position = -1;
		int key = 81;
		boolean lastPart = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + partLength).toCharArray();
			int index = 0;
			// at least one character is always decoded
			do {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 43;
					break;
				case 1:
					mask = 11;
					break;
				case 2:
					mask = 55;
					break;
				case 3:
					mask = 16;
					break;
				case 4:
					mask = 39;
					break;
				case 5:
					mask = 120;
					break;
				default:
					mask = 121;
					break;
				}
				// Each char is XORed with key XOR a mask picked by index mod 7, so the masks
				// repeat every seven chars.
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[count++] = new String(chars).intern();
			position += partLength;
			if (position < dataLength) {
				// The char just after a part holds the length of the next part.
				partLength = data.charAt(position);
				continue;
			}
			if (lastPart) {
				break;
			}
			// When the first data runs out, decoding switches once to a second segment with its
			// own key and part length, then stops after that segment.
			data = "";
			dataLength = data.length();
			partLength = '\r';
			position = -1;
			key = 65;
			lastPart = true;
		}
		texts = decoded;
	}

	public PairSelectionDialog(@NotNull ProjectDocument source, @Nullable Window owner) {
		super(owner, Dialog.ModalityType.APPLICATION_MODAL);
		// Read once at the start and used only to decide whether the first pass of the pair loop
		// checks bounds.
		boolean skipFirstCheck = Environment.isActive();

		mainPanel = new JPanel();
		// Kept in a field so the same action can be bound to Escape on the root pane below.
		escapeAction = e -> cancel();
		confirmed = false;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		setTitle(SwingMessages.lookupOrDefault(texts[17]));
		try {

			this.source = source;

			KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			this.getRootPane().registerKeyboardAction(escapeAction, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);

			setSize(666, 418);
			getContentPane().setLayout(new MigLayout(texts[7], texts[14], texts[22]));
			mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			getContentPane().add(mainPanel, texts[18]);
			mainPanel.setLayout(new MigLayout(texts[12], texts[8], texts[0]));

			titleLabel = new JLabel(SwingMessages.lookupOrDefault(texts[6]));
			titleLabel.setFont(new Font(texts[13], Font.BOLD, 12));
			mainPanel.add(titleLabel, texts[9]);

			tablePanel = new JPanel();
			tablePanel.setBounds(0, 115, 584, 326);
			mainPanel.add(tablePanel, texts[4]);
			tablePanel.setLayout(new MigLayout(texts[12], texts[22], texts[10]));

			JScrollPane scrollPane = new JScrollPane();
			tablePanel.add(scrollPane, texts[25]);

			table = new PairTableController();
			scrollPane.setViewportView(table.getTable());

			infoLabel = new JLabel(texts[19]);
			mainPanel.add(infoLabel, texts[3]);

			table.getTable().getSelectionModel().addListSelectionListener(selectionListener());
			TableColumnModel cm = table.getTable().getColumnModel();
			cm.getColumn(TableColumns.activeColumn.getIndex()).setPreferredWidth(30);
			cm.getColumn(TableColumns.inDataSysColumn.getIndex()).setPreferredWidth(30);
			cm.getColumn(TableColumns.itemNameColumn.getIndex()).setPreferredWidth(100);
			cm.getColumn(TableColumns.nameColumn.getIndex()).setPreferredWidth(100);
			cm.getColumn(TableColumns.commentColumn.getIndex()).setPreferredWidth(100);
			// With sorting on, view row order can differ from the order in which pairs are added
			// below.
			table.getTable().setAutoCreateRowSorter(true);

			// Called after setSize so the dialog is placed using its final size.
			this.setLocationRelativeTo(owner);

			Pair selected = source.getSelectedPair();
			int index = -1;
			List pairs = source.getPairs();
			if (!CollectionUtil.isEmpty((Collection) pairs)) {
				// the size check before the first element depends on the environment flag
				boolean checkBounds = !skipFirstCheck;
				for (int i = 0;; i++) {
					if (checkBounds && i >= pairs.size()) {
						break;
					}

					Pair pair = (Pair) pairs.get(i);
					table.addPair(pair);
					if (selected != null) {
						try {
							// Compares with ==, so only the same key and value objects match, not
							// merely equal ones. If several pairs match, the last one's index
							// wins. With no match, or no selected pair, index stays -1.
							if (pair.getKey() == selected.getKey() && pair.getValue() == selected.getValue()) {
								index = i;
							}
						} catch (Exception e) {
							// unwrap returns the exception unchanged, so it is rethrown as is,
							// caught by the outer catch and logged there.
							throw unwrap(e);
						}
					}
					// From the second pass on, the loop always stops once i reaches the list size.
					checkBounds = true;
				}
			}
			table.setIndex(index);

			buttonPanel = new JPanel();
			mainPanel.add(buttonPanel, texts[11]);
			buttonPanel.setLayout(new MigLayout(texts[12], texts[1], texts[22]));

			cancelButton = new JButton(SwingMessages.lookupOrDefault(texts[21]));
			cancelButton.addActionListener(e -> cancel());
			cancelButton.setIcon(IconLoader.getIcon(texts[16], texts[26], 16));
			buttonPanel.add(cancelButton, texts[23]);

			okButton = new JButton(SwingMessages.lookupOrDefault(texts[24]));
			okButton.addActionListener(e -> {
				confirm();
			});
			okButton.setIcon(IconLoader.getIcon(texts[15], texts[2], 16));
			buttonPanel.add(okButton, texts[20]);

			AppContext.getInstance().addListener(this);
		} catch (Exception e) {
			Log.logger.error(texts[5], e.getMessage());
		}

	}

	private ListSelectionListener selectionListener() {
		return e -> {
			// Adjusting events are skipped so the handler runs once per settled selection.
			if (!e.getValueIsAdjusting()) {
				onRowSelected();
			}
		};
	}

	protected void onRowSelected() {
		table.getTable().getSelectedRow();
	}

	public void cancel() {
		confirmed = false;
		dispose();
	}

	public void confirm() {
		// The pair comes from the table controller, not from the selection listener. It is stored
		// before the save so the saved state includes it, and confirmed is set before dispose.
		source.setSelectedPair(table.getCurrentPair());
		ApplicationState.getInstance().save();
		confirmed = true;
		dispose();
	}

	@Override
	public void handle(DataHolder t) {
		// Every notification clears the table, whatever DataHolder it carries.
		table.clear();
	}

	@Override
	public boolean handleKey(KeyEvent t) {
		// Claims every key event without looking at it.
		return true;
	}

	@Override
	public void dispose() {
		// Undoes the registration made in the constructor, so a closed dialog no longer receives
		// handle calls.
		AppContext.getInstance().removeListener(this);
		super.dispose();
	}

	private static Exception unwrap(Exception wrap) {
		return wrap;
	}
}
