/*
 * A search bar panel with a text field, search, reset and expand buttons, and a hidden row of
 * checkboxes built from option maps parsed from the searchable field descriptions. A search turns
 * the trimmed text into a chain of conditions, one for each checked option, linked by OR. The
 * chain is wrapped in a FilterQuery and passed to the registered Selectable listeners through
 * onFilter, while reset sends onClear and restores the placeholder look. The active flag records
 * whether a search is applied and gates the bold styling, the Escape binding and the reset button.
 * A static mode value, set to 0 in the static block and changed by reset, flips several loop and
 * switch conditions shared by all instances.
 */
package unnamed;

import rv3D.NotNull;

import decision.RvBooleCondition;
import decision.RvBooleCondition.BooleOperator;
import decision.RvBooleCondition.BooleValueType;
import decision.RvBooleNode.LogicalOperator;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.event.EventListenerList;

import net.miginfocom.swing.MigLayout;

public class SearchFilterPanel extends JPanel
{

	/**
	 * Assigned in the static block; it is the plain font the field returns to on reset, while
	 * search swaps in a bold one.
	 */
	private static final Font labelFont;

	/**
	 * Map key under which parseOptions stores an option's value; like the other keys it is read
	 * from the string table after that table is built.
	 */
	private static final String valueKey;

	private static final String nameKey;

	private static final String ruleKey;

	private static final String ruleOptionKey;

	private static final String checkBoxKey;

	private static final String iconDir;

	// Cell Values
	ApplicationState host;

	// Components
	private JButton resetButton;

	/**
	 * Enabled from the start and disabled only through disableFields.
	 */
	private JButton searchButton;

	/**
	 * Toggles the visibility of the options row; it is created inside buildOptionBoxes, not
	 * buildSearchButton.
	 */
	private JToggleButton expandButton;

	JTextField searchField;
	
	//UI; 
	String placeholder = LocalizedMessage.format(strings[10]);

	Color highlightColor ;

	private Color placeholderColor = Color.GRAY;

	private Color activeColor = Color.BLUE;

	//
	private boolean active = false; // track if search was applied

	/**
	 * One PropertyMap per searchable field entry; buildOptionBoxes later stores each option's
	 * checkbox back into its map.
	 */
	private ArrayList<PropertyMap> options = null;

	private final EventListenerList listenerList = new EventListenerList();

	/**
	 * Null or empty means every option checkbox starts checked, as isValueSelected returns true in
	 * that case.
	 */
	private String[] selectedValues = null;

	//Key actions
	ActionListener escapeAction = e -> {
		// The Escape binding exists only while a search is active, so this handler runs after
		// search registered it and before reset removed it.
		if (!searchField.getText().equals(placeholder))
		{
			reset();
			searchField.setText(placeholder);
		}

		if (host != null)
		{
			host.refresh();
		}
	};

	/**
	 * Adds a listener only if the same instance, compared by identity, is not already registered,
	 * so repeated binds don't deliver each query twice.
	 */
	public void addFilterListener(Selectable fa)
	{
		Selectable[] listeners = listenerList.getListeners(Selectable.class);
		int mode = getMode(); 
		// with a non-zero mode the first element is read without a bounds check
		for (int i = 0; (mode != 0 && i == 0) || i < listeners.length; i++)
		{
			if (listeners[i] == fa)
			{ return; }
		}
		listenerList.add(Selectable.class, fa);
	}

	public void removeFilterListener(Selectable fa)
	{
		listenerList.remove(Selectable.class, fa);
	}

	public Selectable[] getFilterListeners()
	{
		return listenerList.getListeners(Selectable.class);
	}

	/**
	 * WHEN_IN_FOCUSED_WINDOW lets Escape act anywhere in the focused window, not only inside the
	 * text field.
	 */
	private void registerEscapeKey()
	{
		KeyStroke escapeStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		registerKeyboardAction(escapeAction, escapeStroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	private void unregisterEscapeKey()
	{ unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)); }

	/**
	 * With no selectable fields, every option checkbox starts checked.
	 */
	public SearchFilterPanel(ApplicationState hoster, @NotNull String[] searchableFields)
	{
		this(hoster, searchableFields, null);
	}

	public SearchFilterPanel(ApplicationState hoster, @NotNull String[] searchableFields,
			String[] selectableFields)
	{	int mode = getDefaultMode(); 

		// These fields must be set before buildLayout, because buildOptionBoxes sizes its checkbox
		// array from options and reads selectedValues through isValueSelected.
		this.host = hoster;
		this.options = parseOptions(searchableFields);
		this.selectedValues = selectableFields;

		buildLayout();

		if (mode == 0)
		{ Logger2.log(""); }
	}

	/**
	 * Builds one map for each input entry, even when none of its tokens match a known key, so
	 * options.size() equals the number of entries processed. Two-token parts are sorted by key
	 * into value, name, rule or rule option; any other key is logged as a warning.
	 */
	private static ArrayList<PropertyMap> parseOptions(@NotNull String[] fields)
	{	int mode = getDefaultMode(); 
		ArrayList<PropertyMap> options = new ArrayList<>();
		for (int i = 0; (mode == 0 && i == 0) || i < fields.length; i++)
		{
			String entry = fields[i].trim();
			String[] fieldParts = entry.split("");
			PropertyMap data = new PropertyMap();
			for (int j = 0; (mode == 0 && j == 0) || j < fieldParts.length; j++)
			{
				String part = fieldParts[j].trim();
				String[] tokens = part.split("");
				if (tokens.length == 2)
				{
					String key = tokens[0].trim();
					String value = tokens[1].trim();
					int kind;
					if (key.equals(strings[36]))
					{ kind = 0; }
					else if (key.equals(strings[20]))
					{ kind = 1; }
					else if (key.equals(strings[42]))
					{ kind = 2; }
					else if (key.equals(strings[27]))
					{ kind = 3; }
					else
					{ kind = 4; }
					// with a zero mode each case falls through into the next one
					switch (kind)
					{
					case 0:
					{
						String ip = LocalizedMessage.format(strings[26] + value);
						if (ip.startsWith(""))
						{ ip = value; }
						data.put((Object) valueKey, (Object) ip);
						if (mode != 0)
						{ break; }
					}
					case 1:
						data.put((Object) nameKey, (Object) value);
						if (mode != 0)
						{ break; }
					case 2:
						// The rule text becomes a BooleOperator and the rule option text a
						// BooleValueType; applyFilter casts the map values back to these types.
						data.put(ruleKey, RvBooleCondition.toOperator(value));
						if (mode != 0)
						{ break; }
					case 3:
						data.put(ruleOptionKey, RvBooleCondition.toValueType(value));
						if (mode != 0)
						{ break; }
					default:
						Log.logger.warn(strings[34], key);
						break;
					}
				}
			}
			options.add(data);
		}
		return options;
	}

	/**
	 * The build order fixes the order of components in the search row: field, expand toggle (added
	 * inside buildOptionBoxes), search button, reset button.
	 */
	private void buildLayout()
	{
		setLayout(
				new MigLayout(strings[16], strings[37], strings[9]));

		JPanel searchRow = new JPanel();
		add(searchRow, strings[2]);
		searchRow.setLayout(new MigLayout(strings[24], strings[38], strings[30]));

		buildSearchField(searchRow);
		buildOptionBoxes(searchRow);
		buildSearchButton(searchRow);
		buildResetButton(searchRow);
	}

	/**
	 * The field starts out showing the placeholder in the placeholder colour; focus and key
	 * handling live in separate listener classes that receive this panel.
	 */
	private void buildSearchField(JPanel searchRow)
	{
		searchField = new JTextField();
		searchField.setFont(labelFont);
		searchField.setText(placeholder);
		searchField.setToolTipText(LocalizedMessage.format(strings[12]));
		searchField.setForeground(placeholderColor);
		searchRow.add(searchField, strings[5]);
		searchField.setColumns(10);

		searchField.addFocusListener(createFocusListener());
		searchField.addKeyListener(new SearchKeyListener(this));

	}

	private FocusAdapter createFocusListener()
	{ return new SearchFocusListener(this); }

	private void buildSearchButton(JPanel searchRow)
	{
		searchButton = new JButton();
		searchButton.setFocusPainted(false);
		searchButton.setIcon(
				IconLoader.load(iconDir, strings[8], 12));
		searchButton.setToolTipText(LocalizedMessage.format(strings[33]));
		searchButton.setEnabled(true);
		searchButton.addActionListener (e -> search());
		searchRow.add(searchButton, strings[0]);
	}

	/**
	 * Disabled until search makes the panel active; reset disables it again.
	 */
	private void buildResetButton(JPanel searchRow)
	{ 
		resetButton = new JButton();
		resetButton.setFocusPainted(false);
		resetButton.setIcon(
				IconLoader.load(iconDir, strings[29], 12));
		resetButton.setToolTipText(LocalizedMessage.format(strings[32]));
		resetButton.setEnabled(false);

		// Create reset listener
		resetButton.addActionListener(e ->
		{
			reset();
			searchField.setText(placeholder);
			searchField.setForeground(placeholderColor);
		});
		searchRow.add(resetButton, strings[22]);
	}

	/**
	 * The options row is added to this panel itself and hidden until the expand toggle is
	 * selected.
	 */
	private void buildOptionBoxes(JPanel searchRow)
	{
		JPanel optionsRow = new JPanel();
		int mode = getDefaultMode();
		optionsRow.setBorder(null);
		optionsRow.setVisible(false);
		optionsRow
				.setLayout(new MigLayout("", strings[3], strings[11]));
		add(optionsRow, strings[35]);

		// Create checkbox array
		JCheckBox[] optionBoxes = new JCheckBox[options.size()];
		int optionIndex = 0; 
		
		Iterator<PropertyMap> iterator = options.iterator();
		// with a zero mode the first element is read without checking hasNext
		boolean skipCheck = mode == 0;
		while (skipCheck || iterator.hasNext())
		{
			skipCheck = false;
			PropertyMap data = iterator.next();
			String name = (String) data.get(strings[28]);
			String value = (String) data.get(strings[6]);

			// The checkbox is stored in its option map so applyFilter can read its selection
			// state.
			optionBoxes[optionIndex] = new JCheckBox(name);
			data.put(strings[46], optionBoxes[optionIndex]);

			// Search again when the option changes
			optionBoxes[optionIndex].addActionListener(e ->
			{
				// Any change to an option reruns the search, so the filter follows the current
				// selection without pressing the search button.
				search();
			});

			// Check box if option is in selectedValues
			optionBoxes[optionIndex].setSelected(isValueSelected(value));

			// Add search option 
			optionsRow.add(optionBoxes[optionIndex],
					strings[18] + optionIndex + strings[45]);

			optionIndex++;
		}

		// Create expansion button
		expandButton = new JToggleButton();
		expandButton.setFocusPainted(false);

		expandButton.setIcon(
				IconLoader.load(strings[43], strings[14], 12));
		expandButton.setRolloverIcon(
				IconLoader.load(iconDir, strings[7], 12));
		expandButton.setSelectedIcon(
				IconLoader.load(iconDir, strings[23], 12));
		expandButton
				.setToolTipText(LocalizedMessage.format(strings[40]));

		// Add expansion action
		expandButton.addActionListener(
				e -> optionsRow.setVisible(expandButton.isSelected()));

		searchRow.add(expandButton, strings[41]);

	}

	/**
	 * Matches by equals against the configured values; for example, with {"a", "b"} the value "b"
	 * gives true and "c" gives false.
	 */
	private boolean isValueSelected(String value)
	{ 
		if (CollectionUtil.isEmpty(selectedValues))
		{ return true; }
		if (Arrays.asList(selectedValues).indexOf(value) != -1)
		{ return true; }
		return false;
	}

	/**
	 * Placeholder text and whitespace count as no input; enableFields uses this to decide whether
	 * the reset button comes back.
	 */
	private boolean hasUserText()
	{
		return (!searchField.getText().isBlank() &&
				!searchField.getText().equals(placeholder));
	}

	/**
	 * Blank or placeholder text first clears the filter; whether the method then stops depends on
	 * the static mode.
	 */
	final void search()
	{	int mode = getMode();

		if (searchField.getText().equals(placeholder) ||
				searchField.getText().isBlank())
		{
			reset();
			if (mode == 0)
			{ return; }
		}

		String query = searchField.getText().trim();
		applyFilter(query);

		// The active flag makes the styling, Escape registration and reset enabling happen once
		// per active period, not on every repeated search.
		if (!active)
		{
			searchField.setForeground(activeColor);
			searchField.setFont(new Font(strings[15], Font.BOLD, 11));
			active = true;

			// Re-register escape hook
			registerEscapeKey();
			resetButton.setEnabled(true);
		}
		// Runs after the listeners have received the new query.
		if (host != null)
		{ host.notifyChange((Object) null); }
	}

	/**
	 * Listeners are told to clear before the UI is restored; the default cursor is applied to both
	 * the host frame and this panel.
	 */
	public void reset()
	{	int mode = getMode(); 
		notifyFilterCleared();
		active = false;
		searchField.setText(placeholder);
		unregisterEscapeKey();
		resetButton.setEnabled(false);
		searchField.setForeground(placeholderColor);
		searchField.setFont(labelFont);
		Cursor cursor = new Cursor(Cursor.DEFAULT_CURSOR);

		if (host != null && host.getFrame() != null)
		{ host.getFrame().setCursor(cursor); }

		setCursor(cursor);
		// Changes the static mode shared by all panels, which alters later calls to getMode and
		// getDefaultMode.
		if (Logger2.getInstance() == null)
		{
			mode++;
			setMode(mode);
		}
	}

	/**
	 * Chains conditions by combining each new part onto the previous one, not onto the root. With
	 * a non-zero mode and checked options A, B and C: A becomes root, then A.combine(B, OR) and
	 * B.combine(C, OR). An empty query or no checked boxes leaves the root null, and listeners
	 * still receive a query holding null.
	 */
	private void applyFilter(String query)
	{	int mode = getDefaultMode();

		CompositeFilter rootFilter = null;
		CompositeFilter current = null;

		if (!CollectionUtil.isEmpty(query))
		{ for (PropertyMap mapping : options)
		{
			String field = (String) mapping.get(nameKey);
			BooleOperator mode2 = (BooleOperator) mapping.get(strings[31]);
			BooleValueType option = (BooleValueType) mapping.get(strings[39]);
			JCheckBox check = (JCheckBox) mapping.get(checkBoxKey);
			if (check != null && check.isSelected())
			{
				RvBooleCondition condition2 = new RvBooleCondition(field, mode2, query, option);
				CompositeFilter part = new CompositeFilter(condition2);
				if (rootFilter == null)
				{
					rootFilter = part;
					current = rootFilter;
					if (mode != 0)
					{ continue; }
				}

				current.combine(part, LogicalOperator.L_OR);
				current = part;
			}
		} }

		PropertyMap map = new PropertyMap();
		map.put(strings[1], rootFilter);

		FilterQuery query0 = new FilterQuery(map);
		Selectable[] array;
		int l0 = (array = getFilterListeners()).length;

		// with a zero mode the first listener is read without a bounds check
		for (int index = 0; (mode == 0 && index == 0) || index < l0; index++)
		{
			Selectable entry = array[index];
			entry.onFilter(query0);
		}
	}

	private void notifyFilterCleared()
	{	int mode = getMode();

		// The clear query carries a null map instead of a map with a null root.
		FilterQuery clearQuery = new FilterQuery(null);
		Selectable[] array;
		int l0 = (array = getFilterListeners()).length;

		// with a non-zero mode the first listener is read without a bounds check
		for (int index = 0; (mode != 0 && index == 0) || index < l0; index++)
		{
			Selectable entry = array[index];
			entry.onClear(clearQuery);
		}
	}

	/**
	 * The reset button returns only when the field holds real text, not merely because it was
	 * enabled before disableFields.
	 */
	public void enableFields()
	{
		{
			searchField.setEditable(true);
			searchField.setEnabled(true);
			searchButton.setEnabled(true);
			expandButton.setEnabled(true);
			if (hasUserText())
			{
				resetButton.setEnabled(true);
			}

		}
	}

	public void disableFields()
	{
		{
			searchField.setEditable(false);
			searchField.setEnabled(false);
			searchButton.setEnabled(false);
			expandButton.setEnabled(false);
			resetButton.setEnabled(false);
		}
	}

	/**
	 * Static, so the value is shared by every panel instance and changed by reset in any of them.
	 */
	private static int mode;
 
	public static void setMode( int paramint )
	{
		mode = paramint;
	}

	public static int getMode()
	{
		return mode;
	}

	/**
	 * Inverts the stored mode: a stored 0 yields 46 and any other value yields 0, so methods
	 * reading getDefaultMode take the opposite branch from those reading getMode.
	 */
	public static int getDefaultMode() {
	    return getMode() == 0 ? 46 : 0;
	}

	private static final String[] strings;

	// Decodes the string table from two length-prefixed blobs
	static
	{
		String[] decoded = new String[47];
		int count = 0;
		// Runs when the class loads, before any instance exists, so a fresh panel sees getMode() 0
		// and getDefaultMode() 46.
		setMode(0);

		String blob = "";
		int blobLength = blob.length();
		char partLength = '\r';
		int pos = -1;
		int key = 6;
		boolean lastBlob = false;

		// Each pass reads partLength characters after pos and XORs each one with key combined with
		// a value that cycles by position modulo 7. It then interns the result and takes the next
		// character as the length of the following piece, and switches to the second blob once the
		// first is used up.
		while (true)
		{
			pos++;
			char[] data = blob.substring(pos, pos + partLength).toCharArray();
			int ptr = 0;
			do
			{
				int m;
				switch (ptr % 7)
				{
				case 0:
					m = 111;
					break;
				case 1:
					m = 99;
					break;
				case 2:
					m = 96;
					break;
				case 3:
					m = 63;
					break;
				case 4:
					m = 80;
					break;
				case 5:
					m = 96;
					break;
				default:
					m = 31;
					break;
				}
				data[ptr] = (char) (data[ptr] ^ (key ^ m));
				ptr++;
			}
			while (ptr < data.length);

			decoded[count++] = new String(data).intern();

			if ((pos += partLength) < blobLength)
			{
				partLength = blob.charAt(pos);
				continue;
			}
			if (lastBlob)
			{ break; }

			// the second blob uses its own key
			blob = "";
			blobLength = blob.length();
			partLength = '\u0019';
			pos = -1;
			key = 30;
			lastBlob = true;
		}

		// The key and font constants index the table, so they can only be assigned after it is
		// filled.
		strings = decoded;
		ruleOptionKey = strings[44];
		ruleKey = strings[19];
		iconDir = strings[17];
		nameKey = strings[4];
		valueKey = strings[21];
		checkBoxKey = strings[25];
		labelFont = new Font(strings[13], Font.PLAIN, 11);
	} // static

	/**
	 * Filters the table with this panel: a filtered view gets the searches itself; the rows of a plain
	 * table are narrowed to those holding the searched text (in any case), all shown again once cleared.
	 */
	public void bindTable(javax.swing.JTable table)
	{
		if (table instanceof Selectable)
		{
			addFilterListener((Selectable) table);
			return;
		}
		addFilterListener(new Selectable()
		{
			@Override
			public void onFilter(FilterQuery query)
			{
				// Reads the field directly at notification time rather than from the query, so the
				// row filter uses the raw text, not the option conditions.
				String text = searchField.getText();
				filterRows(table, text == null || text.equals(placeholder) ? null : text);
			}

			@Override
			public void onClear(FilterQuery query)
			{
				filterRows(table, null);
			}
		});
	}

	/**
	 * Same as bindTable.
	 */
	public void attach(javax.swing.JTable table)
	{
		bindTable(table);
	}

	/**
	 * Same as bindTable.
	 */
	public void setTable(javax.swing.JTable table)
	{
		bindTable(table);
	}

	/**
	 * Acts only when the table's sorter is a DefaultRowSorter, such as TableRowSorter; otherwise
	 * the rows are left as they are. Pattern.quote makes the text literal and (?i) ignores case
	 * across all columns, so "a.b" matches "A.B" but not "axb". Null or empty text removes the row
	 * filter.
	 */
	private static void filterRows(javax.swing.JTable table, String text)
	{
		if (table.getRowSorter() instanceof javax.swing.DefaultRowSorter)
		{
			javax.swing.DefaultRowSorter<?, ?> sorter = (javax.swing.DefaultRowSorter<?, ?>) table.getRowSorter();
			sorter.setRowFilter(text == null || text.isEmpty() ? null
					: javax.swing.RowFilter.regexFilter("(?i)" + java.util.regex.Pattern.quote(text)));
		}
	}
}
