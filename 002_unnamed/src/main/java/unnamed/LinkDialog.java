/*
 * Builds a window that lists the records linked to one ClipVersion and lets the user link another
 * record from the same Sequence. The constructor fills a table from the item's existing links.
 * addSelectorSection fills a combo box and a name lookup map with every child of the root except
 * the item itself. Find appends the chosen record to the table, and OK links it to the item in
 * both directions before hiding the window. Labels and layout constraints are looked up by index
 * in the strings array that the static initializer fills.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

import net.miginfocom.swing.MigLayout;

public class LinkDialog extends JFrame implements KeyHandler, MouseListener {

	private JPanel contentPanel;
	DefaultTableModel tableModel;
	JTable table;
	ControllerBase owner = null;
	private ClipVersion item = null;
	Sequence root = null;
	/**
	 * Grows in step with tableModel: every row added in this class is also appended here, in the
	 * same order.
	 */
	ArrayList<DetailRecord> items = new ArrayList<>();
	/**
	 * Filled only by addSelectorSection. A repeated name overwrites the earlier entry, so two
	 * combo entries can resolve to one record.
	 */
	private HashMap<String, DetailRecord> itemsByName = new HashMap<>();
	private JTextField textField;
	private JComboBox comboBox;
	public ArrayList<DetailRecord> getItems() { return items; }

	public LinkDialog(String title, ControllerBase owner, ClipVersion item) {
		this.owner = owner;
		this.item = item;
		// The item's root must be a Sequence; otherwise the cast throws before any component is
		// built.
		root = (Sequence) this.item.getRoot();
		setTitle(title);
		setAlwaysOnTop(true);
		setBounds(100, 100, 450, 300);
		setPreferredSize(new Dimension(700,700));
		contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPanel);
		// strings is already filled here, because the static initializer runs at class
		// initialization, before any constructor.
		contentPanel.setLayout(new MigLayout("", strings[4], strings[17]));

		JPanel selectPanel = new JPanel();
		contentPanel.add(selectPanel, strings[48]);
		selectPanel.setLayout(new MigLayout("", strings[4], strings[2]));

		addWindowFocusListener(new linkFrameFocusHandler(this));
		// Creates comboBox and fills itemsByName, both of which the OK and Find handlers read when
		// they fire.
		addSelectorSection(selectPanel);

		JPanel panel_2 = new JPanel();
		JScrollPane panel_3 = new JScrollPane();
		
		panel_2.setLayout(new MigLayout("", strings[4], strings[2]));
		panel_2.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), strings[19], TitledBorder.CENTER, TitledBorder.TOP, null, null));
		panel_2.add(panel_3, strings[48]);
		contentPanel.add(panel_2, strings[36]);
		
		Object[] columnNames = { strings[34], strings[15], strings[25], strings[39],
				strings[27], strings[35], strings[20], strings[24]
		};
		 
	    // The model starts with no rows; existing links are appended below.
	    tableModel = new ReadOnlyTableModelB(this,null,columnNames);
	    
	    if (this.item.getLinks().size() > 0) {
	    	Iterator<Item8> itList = this.item.getLinks().iterator();
	    	while (itList.hasNext()) {
	    		// Each link must be a DetailRecord, or this cast throws.
	    		DetailRecord it = (DetailRecord) itList.next();
	    		items.add(it);
	    		// Eight values in the same order as columnNames; the last two read one attribute
	    		// key, once as a value and once as a label.
	    		tableModel.addRow(new Object[] { it.getId(), it.getName(), it.getGroup().getDisplayName(),  it.getType().getLabel(), it.getValue(), it.getDescription(),
	    				 it.getAttribute(strings[40]), it.getAttributeLabel(strings[40])});
	    		
	    	}
	    }
		table = new ResultTable(this, tableModel);
		panel_3.setViewportView(table);
		table.addMouseListener(new MouseHandler(this));

		JPanel buttonPane = new JPanel();
		contentPanel.add(buttonPane, strings[63]);

		JButton okButton = new JButton(strings[37]);
		// A null selection or an unknown name makes the map return null, so nothing is linked, but
		// the window is still hidden. Only the combo box's current choice is linked, not the rows
		// added by Find.
		okButton.addActionListener((e) -> {
				String name = (String) comboBox.getSelectedItem();
				DetailRecord ds = itemsByName.get(name);
				if (ds != null) { item.addLink(ds); ds.getBacklinks().add(item); };
				this.setVisible(false);
		});
		buttonPane.setLayout(new MigLayout("", strings[62], strings[38]));
		buttonPane.add(okButton, strings[28]);	

		JButton cancelButton = new JButton(strings[43]);
		// Only hides the frame, so its fields and rows stay as they are if it is shown again.
		cancelButton.addActionListener((e) -> { this.setVisible(false);});
		buttonPane.add(cancelButton, strings[42]);

		String iconImage = "", selectedIconImage = "", description = strings[32];

		String iconfield = null;
		String label = description;
		String tooltip = strings[49];
		String id = description;
		String shortcut = description;

		// The help text is the single string produced by buildSummary.
		Messages mm = new Messages(null, this.buildSummary());

		JButton helpButton = ButtonFactory.createButton(null, description, id, label, shortcut, tooltip, iconfield,
				new NoOpLinkDialogAction(this, iconImage), mm , 32);

		helpButton.setSelected(false);
		buttonPane.add(helpButton, strings[7]);
	}

	/**
	 * Joins fixed table entries in a fixed order. tag is itself a table entry, so the null check
	 * depends only on what the table holds; strings[68] recurs between groups.
	 */
	public String buildSummary() {
		String tag = strings[59];
		String s = strings[56] + strings[66];
		
		if (tag != null)
			s += strings[44] + tag + strings[47];

		s += strings[31];
		s += strings[41];
		s += strings[9];
		s += strings[21];
		s += strings[14];
		s += strings[22];
		s += strings[45];
		s += strings[68];
		s += strings[64];
		s += strings[33];
		s += strings[53];
		s += strings[68];
		s += strings[29]; 
		s += strings[60]; 
		s += strings[0]; 
		s += strings[68];
		s += strings[55]; 
		s += strings[11]; 
		s += strings[68];
		s += strings[30]; 
		s += strings[50];
		s += strings[68];
		s += strings[51]; 
		s += strings[3];

		return s;

	}

	private void addSelectorSection(JPanel selectPanel) {
		// Sized on the precondition that item is exactly one of root's children, so skipping it
		// leaves exactly enough slots.
		String[] names = new String[root.getChildren().size()-1];
		int i = 0;
		for (Item8 t : root.getChildren()) {
			DetailRecord rec = (DetailRecord) t;
			// Identity comparison: only this exact object is skipped, not an equal one.
			if (t != this.item) { 
				names[i++] = rec.getName();
				itemsByName.put(rec.getName(), rec);
			}
		}
		JPanel namePanel = new JPanel();
		namePanel.setLayout(new MigLayout("", strings[6], strings[12]));
		namePanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), strings[61], TitledBorder.CENTER, TitledBorder.TOP, null, null));
		selectPanel.add(namePanel, strings[5]);
		namePanel.add(new JLabel(strings[1]),strings[10] );
		textField = new JTextField();
		textField.setText(item.getName());
		namePanel.add(textField,strings[16] );
		textField.setColumns(10);
		
		JPanel catPanel = new JPanel();
		
		catPanel.setLayout(new MigLayout("", strings[4], strings[2]));
		catPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, Color.DARK_GRAY, null), strings[26], TitledBorder.CENTER, TitledBorder.TOP, null, null));
		selectPanel.add(catPanel, strings[57]);
		catPanel.add(new JLabel(strings[67]), strings[46] );
		
		// With an empty array the combo box has no selection, so getSelectedItem returns null and
		// both handlers find nothing in the map.
		if (names != null && names.length > 0) {
			comboBox = new JComboBox(names);
		} else  
			comboBox = new JComboBox();
		final JComboBox c = comboBox;
		c.addActionListener((e) -> {
		});
		catPanel.add(c,strings[18] );
		JButton cancelButton = new JButton(strings[52]);
		cancelButton.addActionListener((e) -> {	});
		catPanel.add(cancelButton,strings[65] );
		JButton findButton = new JButton(strings[23]);
		// Only shows the record in the table; it does not link it. Choosing the same name twice
		// adds two identical rows.
		findButton.addActionListener((e) -> {
			String name = (String) comboBox.getSelectedItem();
			DetailRecord it = itemsByName.get(name);
			if (it == null)
				return;
			items.add(it);
			tableModel.addRow(new Object[] { it.getId(), it.getName(), it.getGroup().getDisplayName(),  it.getType().getLabel(), it.getValue(), it.getDescription(),
    				        it.getAttribute(strings[13]), it.getAttributeLabel(strings[40])});
		});
		catPanel.add(findButton, strings[58]);
		JSeparator separator = new JSeparator();
		catPanel.add(separator, strings[54]);
		JSeparator separator1 = new JSeparator();
		catPanel.add(separator1, strings[8]);

	}

	@Override
	public void mouseClicked(MouseEvent e) {

	}

	@Override
	public void mousePressed(MouseEvent e) {

	}

	@Override
	public void mouseReleased(MouseEvent e) {

	}

	@Override
	public void mouseEntered(MouseEvent e) {

	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	@Override
	public boolean handleKey(KeyEvent e) {
		return false;
	}
	private static final String[] strings;
	// Decodes the packed string table: each part is XOR-ed with a key and a 7-entry mask.
	static {
	// 69 slots, matching the highest index used above, 68.
	String[] decoded = new String[69];
	int count = 0;
	String data = "";
	int dataLength = "".length();
	// The char literal's numeric value is the length of the first part.
	int partLength = ']';
	int position = -1;
	outer:
	while (true) {
	// Each outer pass decodes a part with key 55; the inner loop then decodes the following part
	// with key 28.
	int key = 55;
	position++;
	String part = data.substring(position, position + partLength);
	int phase = -1;
	while (true) {
	char[] chars = part.toCharArray();
	int length = chars.length;
	int index = 0;
	// False when the part has at most one character, so index 0 is processed before any bounds
	// check.
	boolean checkBounds = length > 1;
	while (true) {
	if (checkBounds && length <= index) { break; }
	int mask;
	switch (index % 7) {
	case 0:
	mask = 23;
	break;
	case 1:
	mask = 9;
	break;
	case 2:
	mask = 118;
	break;
	case 3:
	mask = 35;
	break;
	case 4:
	mask = 63;
	break;
	case 5:
	mask = 113;
	break;
	default:
	mask = 45;
	}
	// The mask cycles on index mod 7; for example, index 9 gives mask 118, and with key 55 each
	// char is XORed with 55 ^ 118 = 65.
	chars[index] = (char)(chars[index] ^ (key ^ mask));
	index++;
	checkBounds = true;
	}
	// Interned, so equal decoded values share one instance.
	String value = new String(chars).intern();
	switch (phase) {
	case 0:
	// After a key-28 part: store it, skip past it, stop once the data is used up, or else read the
	// next length char.
	decoded[count++] = value;
	position += partLength;
	if (position >= dataLength) { break outer; }
	partLength = data.charAt(position);
	break;
	default:
	// After a key-55 part: store it and, if data remains, read the next length and restart the
	// outer loop with key 55.
	decoded[count++] = value;
	position += partLength;
	if (position < dataLength) {
	partLength = data.charAt(position);
	continue outer;
	}
	// Once the data is used up, the fields are reset to a second source with part length '\f',
	// starting again at position -1.
	data = "";
	dataLength = "".length();
	partLength = '\f';
	position = -1;
	break;
	}
	key = 28;
	position++;
	part = data.substring(position, position + partLength);
	phase = 0;
	}
	}
	// Assigned only after the loop finishes, so readers see the complete table.
	strings = decoded;
	}
}
