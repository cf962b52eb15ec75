/*
 * Shows the session's items in a list and swaps a detail panel to match the selected entry.
 * reloadItems fills the list from SessionContext and restores a selection, and the list listeners
 * call back into refreshPanel and showContextMenu. The context menu and openItem act on the
 * session through SessionContext, then call removeSelected, which passes the selection to the
 * session's select. showDialog registers the dialog with the session only while it is shown.
 */
package unnamed;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class ItemListDialog extends JDialog implements KeyHandler {
	private static final long serialVersionUID = 1L;

	private JComponent detailPanel;
	/**
	 * The Accessor whose panel is shown in detailPanel; compared by identity so the same selection
	 * does not rebuild the panel.
	 */
	private Accessor currentPanel;

	protected final boolean showContextMenu(final MouseEvent event) {
		// The selection is read once, so each menu action works on this item even if the selection
		// changes while the menu is open.
		Element2 activeItem = list.getSelectedValue();
		LocalizedMessage label = new LocalizedMessage(ItemListDialog.strings[5]);
		ActionItem item1 = new ActionItem(label, false, ItemListDialog.strings[4], () -> {
			this.openItem(activeItem);
		});
		LocalizedMessage label1 = new LocalizedMessage(ItemListDialog.strings[8]);
		ActionItem item2 = new ActionItem(label1, true, ItemListDialog.strings[7], () -> {
			this.removeItem(activeItem);
		});
		List actionItems = new ArrayList<>();
		actionItems.add(item1);
		actionItems.add(item2);
		// Only OwnedItem entries get a third entry, which unregisters the item from the session.
		if (activeItem instanceof OwnedItem) {
			OwnedItem specialItem = (OwnedItem) activeItem;
			LocalizedMessage label2 = new LocalizedMessage(ItemListDialog.strings[2]);
			ActionItem item3 = new ActionItem(label2, false, ItemListDialog.strings[9], () -> {
				SessionContext.getInstance().unregister(specialItem);
			});
			actionItems.add(item3);
		}
		new PointerContext(list, Attributed.fromList(actionItems), event.getPoint(), false).show();
		// Always reports the event as handled, whatever is selected.
		return true;
	}

	protected void openItem(final Element2 item) {
		// A non-zero flag makes an OwnedItem stop after its owned open, so it is never also opened
		// as a DefaultItem.
		int recursive = SettingsDialog3.getSystemFlag();
		Cache cache = SessionContext.getProjectInfo().getCache();
		if (item instanceof OwnedItem) {
			OwnedItem ownedItem = (OwnedItem) item;
			DocumentCatalog.openOwned(ownedItem, cache, ownedItem.getOwnerId());
			if (recursive != 0) {
				removeSelected();
				return;
			}
		}
		if (item instanceof DefaultItem) {
			DefaultItem defaultItem = (DefaultItem) item;
			OwnedItem.openDefault(defaultItem, cache);
		}
		// Acts on the list's current selection, not on the item argument.
		removeSelected();
	}

	public void showDialog() {
    	SessionContext.getInstance().register(this);
        // For a modal dialog this call blocks until the dialog is hidden, so unregistering runs
        // after the user closes it; for a non-modal one it runs at once.
        this.setVisible(true);
    	SessionContext.getInstance().unregister(this);
	}
	
	void reloadItems() {
		int isRecursive = SettingsDialog3.getMode();
		Element2 selectedItem = null;
		// The selection is saved before setModel, because replacing the model clears it.
		if (!list.isSelectionEmpty()) {
			selectedItem = list.getSelectedValue();
		}
		DefaultItem currentItem = SessionContext.getInstance().getDefaultItem();
		Element2[] items = SessionContext.getItems(true);
		DefaultListModel<Element2> updatedElements = new DefaultListModel<>();
		for (Element2 item : items) {
			updatedElements.addElement(item);
		}
		this.list.setModel(updatedElements);
		// With no earlier selection, the session's default item is selected instead. When getMode
		// returns 0 the first match wins; otherwise the loop goes on and the last match stays
		// selected, e.g. matches at 1 and 4 leave index 4.
		if (selectedItem == null) {
			for (int i = 0; i < this.list.getModel().getSize(); i++) {
				Element2 value = this.list.getModel().getElementAt(i);
				if (currentItem.equals(value)) {
					this.list.setSelectedIndex(i);
					if (isRecursive == 0) return;
				}
			}
		} else {
			this.list.setSelectedValue(selectedItem, false);
		}
	}

	public ItemListDialog(final Frame parent, final String title, final boolean modal) {
		super(parent, title, modal);
		this.getContentPane().setLayout(new MigLayout("", ItemListDialog.strings[6], ItemListDialog.strings[3]));

		// The list must exist before reloadItems runs below, which fills and selects in it.
		list = new JList<>();
		JScrollPane scrollPane = new JScrollPane(list);
		this.getContentPane().add(scrollPane, ItemListDialog.strings[0]);

		ItemListDialogCellRenderer renderer = new ItemListDialogCellRenderer();
		list.setCellRenderer(renderer);
		list.addListSelectionListener(new ItemListSelectionListener(this));
		list.addMouseListener(new ItemListMouseHandler(this));
		this.setPreferredSize(new Dimension(600, 600));
		this.reloadItems();
		this.setLocationRelativeTo(parent);
	}
	
	private void updatePanel() {
		// Non-Accessor selections map to null and leave the current panel in place.
		Accessor selectedPanel = list.getSelectedValue() instanceof Accessor a ? a : null;
		if (currentPanel != selectedPanel && selectedPanel != null) {
			Container contentPane = this.getContentPane();
			if (detailPanel != null) contentPane.remove(detailPanel);
			currentPanel = selectedPanel;
			detailPanel = ItemPanelFactory.createPanel(currentPanel);
			// The factory may return null, in which case the old panel is gone and none replaces
			// it.
			if (detailPanel != null) contentPane.add(detailPanel, ItemListDialog.strings[1]);
			// pack resizes the dialog to fit the new panel before the content pane is laid out and
			// repainted again.
			pack();
			contentPane.validate();
			contentPane.repaint();
		}
	}

	final void removeSelected() {
		Element2 item = list.getSelectedValue();
		removeItem(item);
	}
	
	private void removeItem(final Element2 item) {
		SessionContext.getInstance().select(item);
		this.list.updateUI();
	}

	/**
	 * Its model is replaced wholesale on each reloadItems call rather than edited in place.
	 */
	JList<Element2> list;

	final void refreshPanel() {
		updatePanel();
	}
	
	@Override
	public boolean handleKey(final KeyEvent event) {
		// Consumes no key events.
		return false;
	}
	
	public void reloadAll() {
		// Reloading first lets the panel follow the restored selection.
		reloadItems();
		refreshPanel();
	}
    
	/**
	 * Ten strings used as layout constraints, menu labels and menu keys, filled once by the static
	 * block below.
	 */
	private static final String[] strings;

	// Decodes the obfuscated string table
	static {
		// Each chunk's characters are XORed with the stage key and a mask picked by the
		// character's index modulo 7; the first char after a chunk gives the next chunk's length.
		String[] decoded = new String[10];
		int count = 0;
		String source = "";
		int sourceLength = ""
				.length();
		char chunkLength = '\r';
		int position = -1;
		outer: while (true) {
			int key = 97;
			position++;
			String chunk = source.substring(position, position + chunkLength);
			int nextStage = -1;
			while (true) {
				int stage = nextStage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				int chunkKey = key;
				boolean checkEnd = charCount > 1;
				while (true) {
					if (checkEnd) {
						if (charCount <= index) {
							String value = new String(chars).intern();
							switch (stage) {
								case 0:
									decoded[count++] = value;
									if ((position += chunkLength) < sourceLength) {
										chunkLength = source.charAt(position);
										break;
									}
									strings = decoded;
									break outer;
								default:
									decoded[count++] = value;
									if ((position += chunkLength) < sourceLength) {
										chunkLength = source.charAt(position);
										continue outer;
									}
									source = "";
									sourceLength = ""
											.length();
									chunkLength = '(';
									position = -1;
									break;
							}
							key = 44;
							position++;
							chunk = source.substring(position, position + chunkLength);
							nextStage = 0;
							break;
						}
						checkEnd = false;
						continue;
					}
					int xorKey = chunkKey;
					int target = index;
					while (true) {
						int mask;
						switch (index % 7) {
							case 0:
								mask = 2;
								break;
							case 1:
								mask = 48;
								break;
							case 2:
								mask = 67;
								break;
							case 3:
								mask = 93;
								break;
							case 4:
								mask = 22;
								break;
							case 5:
								mask = 94;
								break;
							default:
								mask = 48;
								break;
						}
						chars[target] = (char) (chars[target] ^ (xorKey ^ mask));
						index++;
						if (chunkKey != 0) {
							checkEnd = true;
							break;
						}
						xorKey = chunkKey;
						target = chunkKey;
					}
				}
			}
		}
	}
}
