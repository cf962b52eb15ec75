/*
 * Shows the entries of a HoverPopupHost in a popup above its button, with an editable combo box of
 * entry names acting as the filter. The constructor measures the screen, stores a shared preferred
 * size on HoverPopupHost, and wires two actions. The editor's action clears the host's entries,
 * and the combo's action stores the chosen text in the host. Both then ask the host to refresh.
 * populate shows the popup, lays out the panels of matching entries, and refills the combo with
 * every name it found.
 */
package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * SearchBox - popup listing the entries of a HoverPopupHost, filtered by an
 * editable combo box holding the names of those entries.
 */
public class SearchBox {

    JPopupMenu popupMenu;
    /**
     * A TreeSet keeps the combo's names sorted and without duplicates, and the empty string sorts
     * first.
     */
    private final Set<String> items;
    private JPanel resultsPanel;
    private JComboBox<String> comboBox;
    private DebugFlags view;

    final HoverPopupHost owner;

    SearchBox(HoverPopupHost host) {
        this.owner = host;
        this.items = new TreeSet<>();
        this.view = new DebugFlags();

        host.screenSize.setSize(Toolkit.getDefaultToolkit().getScreenSize());
        // The size is static, so every host shares the last computed value.
        HoverPopupHost.preferredSize = host.computeSize();

        this.comboBox = view.createComboBox();
        this.resultsPanel = view.createResultsPanel();

        view.createEditor().addActionListener(e -> {
            owner.entriesByIndex.clear();
            items.clear();
            comboBox.removeAll();
            resultsPanel.removeAll();
            owner.refreshPopup();
        });

        items.add("");
        items.add(strings[0]);

        String[] array = new String[items.size()];
        items.toArray(array);

        comboBox.removeAllItems();
        for (String item : array) {
            comboBox.addItem(item);
        }

        comboBox.setEditable(true);
        comboBox.setEditor(new BasicComboBoxEditor());
        comboBox.addActionListener(e -> {
            // The chosen text becomes the host's filter before the refresh runs.
            owner.currentText = comboBox.getSelectedItem().toString();
            owner.refreshPopup();
        });

        populate(host.currentText);
    }

    void populate(String text) {
        resultsPanel.removeAll();
        items.clear();

        // x lines up the popup's right edge with the button's right edge, and the negative y
        // places it above the button. A 100-pixel button with a 300-pixel popup gives x = -200.
        int x = owner.button.getWidth() - (int) HoverPopupHost.preferredSize.getWidth();
        int y = (int) -HoverPopupHost.preferredSize.getHeight();

        // The menu is reused, but new content is added to it on each call.
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();
        }
        popupMenu.add(view.createPopupContent(HoverPopupHost.preferredSize));
        popupMenu.setPopupSize(HoverPopupHost.preferredSize);
        popupMenu.show(owner.button, x, y);

        JScrollPane scroll = view.createScroll();
        int width = scroll.getViewport().getWidth();
        Component glue = Box.createVerticalGlue();

        for (Map.Entry<Integer, MessageEntry> entry : owner.entriesByIndex.entrySet()) {
            MessageEntry item = entry.getValue();
            // Names are collected before filtering, so the combo offers the names of hidden
            // entries too.
            collectNames(item);
            // An empty text shows every entry. Otherwise an entry shows only if one of its names
            // equals the host's current text.
            boolean matchesFilter = "".equals(text) || matchesFilter(item);
            if (!matchesFilter) {
                continue;
            }

            // A 2-pixel strut separates consecutive entry panels.
            if (resultsPanel.getComponentCount() > 0) {
                resultsPanel.add(Box.createVerticalStrut(2));
            }
            Component panel = entry.getValue().createComponent(DisplayMode.LIST);
            panel.setMaximumSize(new Dimension(width, (int) panel.getPreferredSize().getHeight()));
            resultsPanel.add(panel);
            view.validate();
            // The same glue instance is added again on each pass. Swing moves it from its previous
            // position, so it always ends up last.
            resultsPanel.add(glue);
            panel.repaint();
        }
        items.add("");
        items.add(strings[1]);

        String[] array = new String[items.size()];
        items.toArray(array);

        comboBox.setModel(new DefaultComboBoxModel<>(array));
        comboBox.setEditable(true);
        // Restores the host's text, since replacing the model resets the selection.
        comboBox.setSelectedItem(owner.currentText);
        view.revalidate();
        view.repaint();
    }

    private void collectNames(MessageEntry item) {
        for (String name : item.getNames()) {
            items.add(name);
        }
    }

    private boolean matchesFilter(MessageEntry item) {
        for (String name : item.getNames()) {
            // Exact, case-sensitive equality; partial matches do not count.
            if (name.equals(owner.currentText)) {
                return true;
            }
        }
        return false;
    }

    private static final String[] strings;

    // Decodes the string table
    static {
        // Two entries. The first chunk is 3 characters long, and the character after each chunk
        // gives the next length. The loop ends when the source is used up.
        String[] result = new String[2];
        int index = 0;
        String text = "";
        int textLength = "".length();
        char step = 0x03;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = text.substring(pos, pos + step).toCharArray();
            int off = 0;
            do {
                chars[off] = (char) (chars[off] ^ (0x36 ^ switch (off % 7) {
                    case 0 -> 0x46;
                    case 1 -> 0x02;
                    case 2 -> 0x02;
                    case 3 -> 0x64;
                    case 4 -> 0x4D;
                    case 5 -> 0x5A;
                    default -> 0x4C;
                }));
                off++;
            } while (off < chars.length);
            result[index++] = new String(chars).intern();
            if ((pos += step) < textLength) {
                step = text.charAt(pos);
            } else {
                break;
            }
        }
        strings = result;
    }
}
