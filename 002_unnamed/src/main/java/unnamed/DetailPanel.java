/*
 * Shows the details of the selected SelectableObject as rows of Swing labels inside the inner
 * panel jPanel1. rebuild clears jPanel1, gives it a new MigLayout, and sets the status icons from
 * the item and the owner's sub-mode. It then adds a block of caption/value and caption/icon rows
 * chosen by the item's mode, a check table, and, when a matching QuadPlate entry exists, a summary
 * table. setItem stores the item and schedules rebuild on the Swing event thread, while refresh
 * and onItemEvent call rebuild directly. The icon fields are shared state: rebuild writes them and
 * the row builders compare them by identity to choose cell colours.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

import net.miginfocom.swing.MigLayout;

/**
 * Every visible row lives in jPanel1, which is the only child this panel adds itself. The
 * constructor registers the instance with ApplicationState, and with the owner when there is one.
 */
public class DetailPanel extends JPanel implements SelectionObserver, CompliancePanel
{
	/**
	 * Loaded by the constructor; each stays null if its load or an earlier one throws.
	 */
	private ImageIcon iconDefault;
	private ImageIcon iconOk;
	private ImageIcon iconWarning;
	private ImageIcon iconError;
	private ImageIcon iconEnabled;
	private ImageIcon iconDisabled;
	/**
	 * Set to null and never reassigned, so an icon equal to iconNone means no icon, and the
	 * identity checks in addSummaryEntry and addDetailEntry leave that cell empty.
	 */
	private ImageIcon iconNone;
	private JPanel jPanel1;
	/**
	 * Null until setItem is called; rebuild stops after resetting the layout while this is null.
	 */
	private SelectableObject item;	
	/**
	 * Only applyStyles reads this kit, adding rules to its style sheet.
	 */
	private HTMLEditorKit editorKit;	
	/**
	 * rebuild returns immediately while this is null, so a panel built without an owner never
	 * shows rows.
	 */
	private EditorPanel3D owner;
	/**
	 * Written by rebuild before any row builder runs; addBaseRows and the other builders only read
	 * them. A branch in rebuild that matches no case leaves the previous value in place.
	 */
	private ImageIcon statusIcon;
	private ImageIcon primaryIcon;
	private ImageIcon secondaryIcon;
	private ImageIcon tertiaryIcon;
	private ImageIcon quaternaryIcon;
	/**
	 * Set by rebuild from the owner's sub-mode and shown only by addAltRows.
	 */
	private String modeText = null;

	/**
	 * Registration runs before the icons load, and the first rebuild runs last, after layout and
	 * icons are in place.
	 */
	public DetailPanel(String path, MainFrame root, EditorPanel3D owner) 
	{	
		jPanel1 = new JPanel();			
		editorKit = new HTMLEditorKit();
		this.owner = null;
		
		iconNone = null;
		statusIcon = iconError;
		primaryIcon = iconError;
		secondaryIcon = iconDefault;
		tertiaryIcon = iconDefault;
		quaternaryIcon = iconDefault;
				
		this.owner = owner;
		
		// Registers with the ApplicationState singleton, which is presumably how onItemEvent
		// receives workspace events.
		ApplicationState.getInstance().addSelectionObserver(this);	
	
		if (this.owner != null)
		{
			// Only when an owner is supplied is this panel also set as its selection listener.
			this.owner.setSelectionListener(this);
		}
		
		// Dienst-Ikonen...
		String ICON_FOLDER = strings[90];	
		// The icons are assigned in order, so if one load throws, the icons before it stay loaded
		// and the later ones stay null. Rows that use a null icon then show no image.
		try
		{
			iconEnabled = IconLoader.load(ICON_FOLDER, strings[170], 16);
			iconDefault = IconLoader.load(ICON_FOLDER, strings[145], 16);
			iconOk = IconLoader.load(ICON_FOLDER, strings[70], 16);
			iconWarning = IconLoader.load(ICON_FOLDER, strings[12], 16);
			iconError = IconLoader.load(ICON_FOLDER, strings[88], 16);
			iconDisabled = IconLoader.load(ICON_FOLDER, strings[16], 16);
		}
		catch (Exception ex)
		{
			Log.Logger2.error(strings[23] + ex.getMessage());
		}

		// Outer layout holding the single inner panel jPanel1.
		this.setLayout(new MigLayout(strings[52]));		
		
		this.add(jPanel1, strings[99]);			

		item = null;
		
		addComponentListener(new ResizeListener(this));			
		
		try
		{
			// Any exception from the first build is logged so construction still completes. With
			// no item yet, this only resets jPanel1's layout, or does nothing when owner is null.
			rebuild();
		}
		catch (Exception ec)
		{
			Log.Logger2.error(Log.stackTrace(ec));
		}
	}		

	// Summaries oder Details neu bauen...
	public void refresh()
	{
		// Runs synchronously on the caller's thread, unlike setItem, which defers to the event
		// thread.
		rebuild();
	}
	
	public void setItem(SelectableObject item)
	{
		// The item is stored immediately, but rows are rebuilt later. Several calls in a row each
		// schedule a rebuild, and every one of them reads whatever item is current when it runs.
		this.item = item;
		
		// Die Details-Panels müssen ja erst nachgebildet werden.
		SwingUtilities.invokeLater(this::rebuild);
	}
		
	/**
	 * Row set for one item mode: description, kind, two optional property rows, then four icon
	 * rows. The last row passes a span of 2 and addLn true. Any exception is logged, and the rows
	 * added before it remain.
	 */
	private void addBaseRows()
	{		
		try
		{			
			addRow(strings[112], item.getDescription());
			addRow(strings[143], item.getKind());			
			
			// The property is fetched twice, once to test for null and once to read it, and
			// toString is called only on a non-null value.
			if (item.getProperty(strings[91]) != null)
				addRow(LocalizedMessage.format(strings[68]), item.getProperty(strings[91]).toString());

			if (item.getProperty(strings[87]) != null)
				addLabeledRow(LocalizedMessage.format(strings[76]), item.getProperty(strings[87]).toString(), 2, true);
			
			addIconRow(LocalizedMessage.format(strings[93]), statusIcon);
			addIconRow(LocalizedMessage.format(strings[38]), primaryIcon);
			addIconRow(LocalizedMessage.format(strings[59]), secondaryIcon);
			addIconRow(LocalizedMessage.format(strings[78]), tertiaryIcon, 2, true);
		}
		catch (Exception ex)
		{
			Log.Logger2.error(Log.stackTrace(ex));
		}		
	}
	
	/**
	 * Same text rows as addBaseRows but only two icon rows, the last with addLn. It has no try
	 * block, so an exception propagates to rebuild's caller.
	 */
	private void addAdditionalRows()
	{				
		addRow(strings[112], item.getDescription());
		addRow(strings[143], item.getKind());
		if (item.getProperty(strings[91]) != null) 
			addRow(LocalizedMessage.format(strings[68]), item.getProperty(strings[91]).toString());
		if (item.getProperty(strings[87]) != null)
			addLabeledRow(LocalizedMessage.format(strings[76]), item.getProperty(strings[87]).toString(), 2, true);
		
		addIconRow(LocalizedMessage.format(strings[93]), statusIcon);
		addIconRow(LocalizedMessage.format(strings[78]), tertiaryIcon, true);
	}

	/**
	 * Like addAdditionalRows, with a third icon row showing quaternaryIcon.
	 */
	private void addDetailRows()
	{				
		addRow(strings[112], item.getDescription());
		addRow(strings[143], item.getKind());
		if (item.getProperty(strings[91]) != null) 
			addRow(LocalizedMessage.format(strings[68]), item.getProperty(strings[91]).toString());
		if (item.getProperty(strings[87]) != null)
			addLabeledRow(LocalizedMessage.format(strings[76]), item.getProperty(strings[87]).toString(), 2, true);
		
		addIconRow(LocalizedMessage.format(strings[93]), statusIcon);
		addIconRow(LocalizedMessage.format(strings[78]), tertiaryIcon, true);
		addIconRow(LocalizedMessage.format(strings[36]), quaternaryIcon, true);
	}

	/**
	 * Same shape as addDetailRows; only the caption of the final quaternaryIcon row differs.
	 */
	private void addFullRows()
	{				
		addRow(strings[112], item.getDescription());
		addRow(strings[143], item.getKind());
		if (item.getProperty(strings[91]) != null)
			addRow(LocalizedMessage.format(strings[68]), item.getProperty(strings[91]).toString());
		if (item.getProperty(strings[87]) != null)
			addLabeledRow(LocalizedMessage.format(strings[76]), item.getProperty(strings[87]).toString(), 2, true);
		
		addIconRow(LocalizedMessage.format(strings[93]), statusIcon);
		addIconRow(LocalizedMessage.format(strings[78]), tertiaryIcon, true);
		addIconRow(LocalizedMessage.format(strings[28]), quaternaryIcon, true);
	}

	/**
	 * Used for two item modes. It adds up to three optional property rows and then a row with
	 * modeText, which rebuild set from the owner's sub-mode.
	 */
	private void addAltRows()
	{		
		addRow(strings[112], item.getDescription());
		addRow(strings[143], item.getKind());
		if (item.getProperty(strings[113]) != null)
			addRow(LocalizedMessage.format(strings[54]), (String) item.getProperty(strings[51]));
		if (item.getProperty(strings[61]) != null)
			addRow(LocalizedMessage.format(strings[58]), (String) item.getProperty(strings[29]));
		if (item.getProperty(strings[37]) != null)
			addRow(LocalizedMessage.format(strings[50]), (String) item.getProperty(strings[81]), true);

		addRow(LocalizedMessage.format(strings[6]), modeText);
		addIconRow(LocalizedMessage.format(strings[93]), statusIcon);
		addIconRow(LocalizedMessage.format(strings[5]), primaryIcon, 2);
		addIconRow(LocalizedMessage.format(strings[78]), tertiaryIcon, 2, true);
	}
	
	/**
	 * Wrapped in try, so a failing row is logged; the rows added before it stay, and the rest are
	 * skipped.
	 */
	private void addMinimalRows()
	{
		try
		{
			addRow(strings[57], item.getDescription());
			addRow(strings[21], item.getKind());
			if (item.getProperty(strings[62]) != null)
				addRow(LocalizedMessage.format(strings[35]), item.getProperty(strings[91]).toString());
			if (item.getProperty(strings[162]) != null)
				addLabeledRow(LocalizedMessage.format(strings[27]), item.getProperty(strings[87]).toString(), 2, true);

			// Hier muss der Status rein...
			addIconRow(LocalizedMessage.format(strings[26]), statusIcon);
			addIconRow(LocalizedMessage.format(strings[141]), tertiaryIcon, 2, true);
		}
		catch (Exception ex)
		{
			Log.Logger2.error(Log.stackTrace(ex));
		}
	}
				
	/**
	 * Builds one two-cell row. The caption is bold, right-aligned, light grey, with a border on
	 * the top, left and bottom. The value cell has a border on the top, bottom and right, so the
	 * two cells read as one boxed row. The value cell's constraint is TD2, then strings[56] if
	 * addLn is true, then TBC plus the span if iconSpanX is positive. For example, span 2 with
	 * addLn gives TD2 + strings[56] + TBC + "2", and span 0 without addLn gives TD2 alone.
	 */
	private void addLabeledRow(String key, String value, int iconSpanX, boolean addLn)
	{
		try
		{	
			JLabel label = new JLabel("");
			JLabel valueLabel = new JLabel("");
			String TD2 = strings[45], TBC = strings[123];			
			String k = key, v = value;			
			String rc = "";

			// A null value is shown as an empty cell instead of the text "null".
			if (v == null) v = "";	
			
			label.setText(k);
			label.setOpaque(true);
			label.setBackground(new Color(240, 240, 240));
			label.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, Color.gray));
			label.setHorizontalAlignment(SwingConstants.RIGHT);
			makeBold(label);
			this.jPanel1.add(label, strings[167]);			
			
			// The leading space keeps the value text off the left border.
			valueLabel.setText(" " + v);
			valueLabel.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, Color.gray));
			valueLabel.setOpaque(true);
			valueLabel.setBackground(new Color(240, 240, 240));

			if (addLn == true)
			{
				 rc += strings[56];
			}			
			// A zero or negative span adds no span constraint.
			if (iconSpanX > 0)
			{
				rc += (TBC + iconSpanX);
			}
			
			this.jPanel1.add(valueLabel, TD2 + rc);
		}
		catch (Exception ex)
		{
			Log.Logger2.error(Log.stackTrace(ex));
		}	
	}
		
	/**
	 * Convenience form with no span and no addLn. An exception is logged here instead of
	 * propagating.
	 */
	private void addRow(String key, String value)
	{
		try
		{		
			addLabeledRow(key, value, 0, false);
		}
		catch (Exception ex)
		{
			Log.Logger2.error(Log.stackTrace(ex));
		}		
	}
	
	private void addRow(String key, String value, boolean addLn)
	{	
		addLabeledRow(key, value, 0, addLn);
	}
	
	/**
	 * The parameter order is span then addLn, which the three overloads below rely on. Both cells
	 * share one background: light grey by default, pink for iconError, green for iconOk, yellow
	 * for iconWarning. Unlike addLabeledRow, the span constraint comes before the addLn
	 * constraint.
	 */
	private void addIconRow(String key, ImageIcon icon, int iconSpanX, boolean addLn)
	{
		JLabel labelIcon = new JLabel();
		JLabel valueIcon = new JLabel();
		String k = key;
		String TD2 = strings[41], TBC = strings[77];
		String rc = "";
		
		labelIcon.setText(k);
		labelIcon.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, Color.gray));
		labelIcon.setHorizontalAlignment(SwingConstants.RIGHT);
		labelIcon.setOpaque(true);
		// Default background, kept when the icon matches none of the three identity checks below,
		// such as iconNone or iconEnabled.
		Color LC = new Color(240, 240, 240);
		makeBold(labelIcon);		
		this.jPanel1.add(labelIcon, TD2);
		
		// A null icon, such as iconNone, leaves the value cell blank but still coloured and
		// bordered.
		valueIcon.setIcon(icon);
		valueIcon.setOpaque(true);
		
		// The checks are identity comparisons run in sequence, so the last match wins. If the
		// icons failed to load and are all null, a null icon matches all three and ends up yellow.
		if (icon == iconError)
			LC = new Color(255, 220, 220);
				
		if (icon == iconOk)
			LC = new Color(230, 255, 230);

		if (icon == iconWarning)
			LC = new Color(255, 255, 230);
		
		labelIcon.setBackground(LC);
		valueIcon.setBackground(LC);
        valueIcon.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, Color.gray));

		if (iconSpanX > 0) 
		{
			rc += (TBC + iconSpanX);
		}
		if (addLn == true) 
		{
			rc += strings[60];
		}
		
		this.jPanel1.add(valueIcon, strings[53] + rc);
	}

	/**
	 * No span and no addLn.
	 */
	private void addIconRow(String key, ImageIcon icon)
	{
		addIconRow(key, icon, 0, false);
	}
	
	/**
	 * No span, with the caller's addLn.
	 */
	private void addIconRow(String key, ImageIcon icon, boolean addLn)
	{
		addIconRow(key, icon, 0, addLn);
	}
	
	/**
	 * The caller's span, without addLn.
	 */
	private void addIconRow(String key, ImageIcon icon, int iconSpanX)
	{
		addIconRow(key, icon, iconSpanX, false);
	}
	
	/**
	 * Each CSS rule is added to editorKit's style sheet in array order.
	 */
	public void applyStyles(String[] styles)
	{
		StyleSheet styleSheet = editorKit.getStyleSheet();
		for (String style : styles)
		{
			styleSheet.addRule(style);
		}
	}
	        
	// Pauschales Checkteil...
	private JPanel buildCheckPanel(int owner, int area)
	{
		// Headers...
		JLabel k = new JLabel();
		// Builds the check table inside jPanel1: five header cells, then one addDetailEntry row
		// per key allowed by Settings4 for the item, in the fixed order below. The int parameter
		// named owner hides the owner field inside this method. The returned panel is jPanel1
		// itself, so rebuild can ignore the return value.
		JLabel l = new JLabel();
		JLabel m = new JLabel();
		JLabel n = new JLabel();
		JLabel o = new JLabel();
		
		// The font of a fresh JLabel is the look-and-feel default; styleHeaderLabel derives each
		// header font from it.
		Font font = k.getFont();
		styleHeaderLabel(k, font, strings[122]);
		styleHeaderLabel(l, font, strings[149]);
		styleHeaderLabel(m, font, strings[75]);
		styleHeaderLabel(n, font, strings[83]);
		styleHeaderLabel(o, font, strings[146]);
		
		jPanel1.add(k, strings[152]);
		jPanel1.add(l, strings[82]);
		jPanel1.add(m, strings[82]);
		jPanel1.add(n, strings[82]);
		jPanel1.add(o, strings[105]);
		
		// With no item, only the header row is added. rebuild never reaches this method without an
		// item.
		if (item == null)
		{	
			return jPanel1;
		}
		
		// The mode must be non-null, because equalsIgnoreCase is called on it below.
		String subMode = item.getMode();
			
		// The order of these checks is the order of the rows in the table; moving a block moves
		// its row.
		if (Settings4.isAllowedFor(strings[106], item))
			jPanel1 = addDetailEntry(strings[67], owner, area, jPanel1);
		
		if (Settings4.isAllowedFor(strings[169], item))
			jPanel1 = addDetailEntry(strings[89], owner, area, jPanel1);
		
		if (Settings4.isAllowedFor(strings[154], item))
			jPanel1 = addDetailEntry(strings[18], owner, area, jPanel1);
		
		if (Settings4.isAllowedFor(strings[115], item))
			jPanel1 = addDetailEntry(strings[125], owner, area, jPanel1);
		
		if (Settings4.isAllowedFor(strings[138], item))
			jPanel1 = addDetailEntry(strings[98], owner, area, jPanel1);
		
		if (Settings4.isAllowedFor(strings[150], item))
			jPanel1 = addDetailEntry(strings[2], owner, area, jPanel1);
		
		if (Settings4.isAllowedFor(strings[85], item))
			jPanel1 = addDetailEntry(strings[126], owner, area, jPanel1);
	
		if (Settings4.isAllowedFor(strings[111], item))
			jPanel1 = addDetailEntry(strings[163], owner, area, jPanel1);
		
		if (Settings4.isAllowedFor(strings[155], item))
			jPanel1 = addDetailEntry(strings[71], owner, area, jPanel1);
		
		if (Settings4.isAllowedFor(strings[136], item))
			jPanel1 = addDetailEntry(strings[156], owner, area, jPanel1);
		
		if (Settings4.isAllowedFor(strings[140], item))
			jPanel1 = addDetailEntry(strings[119], owner, area, jPanel1);

		if (Settings4.isAllowedFor(strings[14], item))
			jPanel1 = addDetailEntry(strings[128], owner, area, jPanel1);
	
		if (Settings4.isAllowedFor(strings[47], item))
			jPanel1 = addDetailEntry(strings[151], owner, area, jPanel1);
		
		if (Settings4.isAllowedFor(strings[129], item))
			jPanel1 = addDetailEntry(strings[22], owner, area, jPanel1);
		
		if (Settings4.isAllowedFor(strings[161], item))
			jPanel1 = addDetailEntry(strings[139], owner, area, jPanel1);

		if (Settings4.isAllowedFor(strings[124], item))
			jPanel1 = addDetailEntry(strings[0], owner, area, jPanel1);

		if (Settings4.isAllowedFor(strings[34], item))
			jPanel1 = addDetailEntry(strings[142], owner, area, jPanel1);
		
		// This pair of entries depends on the item's mode, matched without regard to case, instead
		// of on a Settings4 check.
		if (subMode.equalsIgnoreCase(strings[116]) || subMode.equalsIgnoreCase(strings[24]))
		{
			jPanel1 = addDetailEntry(strings[73], owner, area, jPanel1);
			jPanel1 = addDetailEntry(strings[164], owner, area, jPanel1);
		}
		
		if (Settings4.isAllowedFor(strings[130], item))
			jPanel1 = addDetailEntry(strings[131], owner, area, jPanel1);
		
		if (Settings4.isAllowedFor(strings[4], item))
			jPanel1 = addDetailEntry(strings[13], owner, area, jPanel1);

		if (Settings4.isAllowedFor(strings[39], item))
			jPanel1 = addDetailEntry(strings[158], owner, area, jPanel1);
		
		if (Settings4.isAllowedFor(strings[100], item))
			jPanel1 = addDetailEntry(strings[80], owner, area, jPanel1);
		
		return jPanel1;
	}
			
	// Kopfzeile...
	private void styleHeaderLabel(JLabel label, Font font, String localizedText)
	{
		// The argument is a message key passed through LocalizedMessage.format, not display text.
		String l = LocalizedMessage.format(localizedText);
		label.setText(l); 
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setBorder(BorderFactory.createLineBorder(Color.gray));
		label.setBackground(Color.white);
		label.setOpaque(true);		
		// XOR toggles bold, so a plain default font becomes bold and an already bold font becomes
		// plain. makeBold uses OR and never removes bold.
		label.setFont(font.deriveFont(font.getStyle() ^ Font.BOLD));
	}
	
	// Pauschales Summarypanel
	private JPanel buildSummaryPanel(JPanel panel)
	{
		// Headers...
		JLabel k = new JLabel();
		// Header cells always go into jPanel1, while entries go into the panel argument. rebuild
		// passes jPanel1, so both end up in one grid.
		JLabel l = new JLabel();
		JLabel m = new JLabel();
		JLabel n = new JLabel();
		JLabel o = new JLabel();
		
		Font font = k.getFont();
		styleHeaderLabel(k, font, strings[43]);
		styleHeaderLabel(l, font, strings[86]);
		styleHeaderLabel(m, font, strings[15]);
		styleHeaderLabel(n, font, strings[17]);
		styleHeaderLabel(o, font, strings[1]);		
		jPanel1.add(k, strings[82]);
		jPanel1.add(l, strings[33]);
		jPanel1.add(n, strings[82]);
		jPanel1.add(o, strings[97]);
		
		// With no item, only the header cells are added.
		if (item == null)
		{
			return panel;
		}
		else
		{
			String kind = item.getKind();
		
			// Each allowed key is passed on; addSummaryEntry adds nothing for a key that matches
			// none of its branches.
			if (Settings4.isAllowedFor(strings[3], item))
				addSummaryEntry(panel, strings[3]);
			
			if (Settings4.isAllowedFor(strings[40], item))
				addSummaryEntry(panel, strings[40]);
			
			if (Settings4.isAllowedFor(strings[44], item))
				addSummaryEntry(panel, strings[44]);
		
			if (Settings4.isAllowedFor(strings[135], item))				
				addSummaryEntry(panel, strings[135]);

			if (Settings4.isAllowedFor(strings[132], item))				
				addSummaryEntry(panel, strings[132]);

			if (Settings4.isAllowedFor(strings[134], item))				
				addSummaryEntry(panel, strings[134]);
		}
		
		return panel;
	}
	
	/**
	 * Adds one four-cell summary row: a bold caption, the formatted step text, the item's value,
	 * and a status icon cell. The value and status are looked up with a fixed areaCode of 1 and
	 * ownerCode of -1. A null item or an unrecognised key returns the panel unchanged.
	 */
	private JPanel addSummaryEntry(JPanel scrollPanel, String key)
	{
		if (item == null)
		{
			return scrollPanel;
		}

		String formattedValue = null, x = null, v = null, value = null;
		
		int statusValue = -1;
		int areaCode = 1;
		int ownerCode = -1;
		
		ImageIcon icon;
		// Localized prefix placed before a non-empty step text.
		String format = LocalizedMessage.format(strings[46]);
		
		if (key.equals(strings[25]))
		{
			x = strings[74]; 
			formattedValue = Settings4.formatNormalStep();
			// "".equals is null-safe, so both a null and an empty step give an empty cell. Step
			// text "abc" gives the prefix followed by "abc".
			v = (!"".equals(formattedValue) && formattedValue != null) ? format + formattedValue + "" : "";
			value = item.getValueOf(ItemKey.buildKey(key, -1, -1, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[69]))
		{
			x = strings[171]; 
			formattedValue = Settings4.formatAngleStep();
			v = (!"".equals(formattedValue) && formattedValue != null) ? format + formattedValue + "" : "";
			value = item.getValueOf(ItemKey.buildKey(key, -1, -1, false, false, false, false, false));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[110]))
		{
			x = strings[55]; 
			formattedValue = Settings4.formatScaleStep();
			v = (!"".equals(formattedValue) && formattedValue != null) ? format + formattedValue + "" : "";
			value = item.getValueOf(ItemKey.buildKey(key, -1, -1, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[64]))
		{
			x = strings[30]; 
			formattedValue = Settings4.formatPointStep();
			v = (!"".equals(formattedValue) && formattedValue != null) ? format + formattedValue + "" : "";
			value = item.getValueOf(ItemKey.buildKey(key, -1, -1, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[104]))
		{
			x = strings[20]; 
			formattedValue = Settings4.formatNormalStep();
			v = (!"".equals(formattedValue) && formattedValue != null) ? format + formattedValue + "" : "";
			value = item.getValueOf(ItemKey.buildKey(key, -1, -1, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[153]))
		{
			x = strings[32];
			formattedValue = Settings4.formatNormalStep();
			v = (!"".equals(formattedValue) && formattedValue != null) ? format + formattedValue + "" : "";
			value = item.getValueOf(ItemKey.buildKey(key, -1, -1, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else
		{
			return scrollPanel;
		}

		// 1 maps to iconOk and 0 to iconError. Any other value, including the initial -1, maps to
		// iconNone and leaves the cell empty.
		if (statusValue == 1)
		{
			icon = iconOk;
		}
		else if (statusValue == 0)
		{
			icon = iconError;
		}
		else
		{
			icon = iconNone;
		}
		
		// The first three cells share constraint strings[82] except the second, and the last cell
		// uses strings[97], as the last summary header does.
		JLabel label = createLabel(x, true);
		scrollPanel.add(label, strings[82]);
	
		JLabel label2 = createLabel(v, false);
		scrollPanel.add(label2, strings[94]);
		
		JLabel label3 = createLabel(value, false);
		scrollPanel.add(label3, strings[82]);
		
		JLabel label4 = createLabel("", false);
		
		// iconNone is null, so this test keeps setIcon from being called with no image.
		if (icon != iconNone)
		{
			label4.setIcon(icon);			
		}

		scrollPanel.add(label4, strings[97]);	
		return scrollPanel;
	}
	
	// Eine Detailzeile pro Schlüssel...
	public JPanel addDetailEntry(String key, int owner, int area, JPanel scrollPanel) 
	{
		
		// Adds one five-cell row: caption, target or step text (t), a second value (r), the item's
		// stored value (s) and a status icon. It requires a non-null item, which buildCheckPanel
		// guarantees by returning early. A key that matches no branch still adds a row, with empty
		// text cells and no icon.
		String label = null, t = null, r = null, s = null;

		// Localized prefix placed before a non-empty formatted setting in t.
		String format = LocalizedMessage.format(strings[101]);

		// The parameter named owner becomes areaCode, and area becomes ownerCode. Because rebuild
		// calls buildCheckPanel(areaCode, -1), every key here uses the owner's sub-mode as
		// areaCode and -1 as ownerCode.
		int statusValue = -1, areaCode = owner, ownerCode = area;

		ImageIcon icon;

		if (key.equals(strings[96]))
		{
			label = strings[137];
			// The same key is built twice, once with the first flag true for t and once with it
			// false for r. The two lookups give different values for one entry.
			t = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, true, false, false, false, true))
					+ strings[72] + Settings4.formatGridStep() + "";
			r = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, false, false, false, false, true));
			s = item.getValueOf(ItemKey.buildKey(strings[117], areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[9]))
		{
			label = strings[102];
			t = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, true, false, false, false, true))
					+ strings[72] + Settings4.formatGridStep() + "";
			r = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, false, false, false, false, true));
			s = item.getValueOf(ItemKey.buildKey(strings[19], areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[142]))
		{
			label = LocalizedMessage.format(strings[84]);
			
			t = Settings4.formatStepDegrees();
			// The same null-safe empty test as in addSummaryEntry; an empty or null setting leaves
			// the cell empty instead of showing only the prefix.
			t = (!"".equals(t) && t != null) ? format + t + "" : "";
			
			// A single space instead of null, so the r cell keeps a blank line of height like its
			// neighbours.
			r = " ";

			s = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, false, false, false, false, false));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[0]))
		{
			label = LocalizedMessage.format(strings[168]);
			
			t = Settings4.formatDegrees(item.getAngle());
			t = (!"".equals(t) && t != null) ? format + t + "" : "";
			
			r = " ";

			s = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, false, false, false, false, false));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[119]))
		{
			label = strings[119];
			
			t = Settings4.formatNamedPoint(item.getPoint());
			t = (!"".equals(t) && t != null) ? format + t + "" : "";
			
			r = " ";
			s = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[163]))
		{
			label = strings[163];
			
			t = Settings4.formatRange(strings[125], item.getType());
			t = (!"".equals(t) && t != null) ? format + t + "" : "";
			
			r = " ";
			s = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[71]))
		{
			label = strings[71];
			
			t = Settings4.formatRange(strings[98], item.getType());
			t = (!"".equals(t) && t != null) ? format + t + "" : "";
			
			r = " ";
			s = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[139]))
		{
			label = strings[139];
			
			t = Settings4.formatNamedPoint(item.getPoint());
			t = (!"".equals(t) && t != null) ? format + t + "" : ""; 
			
			r = " ";
			s = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[128]))
		{
			label = strings[128];
			
			t = Settings4.formatRange(strings[125], item.getType());
			t = (!"".equals(t) && t != null) ? format + t + "" : "";
			
			r = " ";
			s = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[151]))
		{
			label = strings[151];
			
			t = Settings4.formatRange(strings[98], item.getType());
			t = (!"".equals(t) && t != null) ? format + t + "" : "";
			
			r = " ";
			s = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[156]))
		{
			label = LocalizedMessage.format(strings[165]);
			
			t = Settings4.formatRange(strings[2], item.getType());
			t = (!"".equals(t) && t != null) ? format + t + "" : "";
			
			r = " ";
			s = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[22]))
		{
			label = strings[22];
			
			t = Settings4.formatRange(strings[2], item.getType());
			t = (!"".equals(t) && t != null) ? format + t + "" : "";
			
			r = " ";
			s = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[131]))
		{
			label = strings[108];
			
			t = Settings4.formatRangeOf(item.getScale());
			t = (!"".equals(t) && t != null) ? format + t + "" : "";
			
			r = " ";
			s = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[13]))
		{
			label = LocalizedMessage.format(strings[49]);
			
			t = Settings4.formatEntryRange(item);
			t = (!"".equals(t) && t != null) ? format + t + "" : "";
			
			r = " ";
			s = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[158]))
		{
			label = LocalizedMessage.format(strings[118]);
			
			t = Settings4.formatEntryRange(item);
			t = (!"".equals(t) && t != null) ? format + t + "" : "";
			
			r = " ";
			s = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[80]))
		{
			label = LocalizedMessage.format(strings[31]);
			
			t = Settings4.formatEntryRange(item);
			t = (!"".equals(t) && t != null) ? format + t + "" : "";
			
			r = " ";
			s = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[126]))
		{
			// An empty caption makes the row look like a continuation of the row above it.
			label = "";
			
			t = Settings4.formatNamedPoint(item.getPoint());
			t = (!"".equals(t) && t != null) ? format + t + "" : "";
			
			r = " ";
			// The stored value comes from a different key than the one being matched. The status,
			// however, still uses the matched key.
			s = item.getValueOf(ItemKey.buildKey(strings[48], areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[125]))
		{
			label = "";
			
			t = Settings4.formatRange(key, item.getType());
			t = (!"".equals(t) && t != null) ? format + t + "" : "";
			
			r = " ";
			s = item.getValueOf(ItemKey.buildKey(strings[66], areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[98]))
		{
			label = "";
			
			t = Settings4.formatRange(key, item.getType());
			t = (!"".equals(t) && t != null) ? format + t + "" : "";
			
			r = " ";
			s = item.getValueOf(ItemKey.buildKey(strings[42], areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[67]))
		{
			label = "";
			
			// The suffix comes from the item for this key, not from Settings4 as in the grid-step
			// branches.
			t = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, true, false, false, false, true))
					+ strings[107] + item.getSuffix(key) + "";
			r = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, false, false, false, false, true));
			s = item.getValueOf(ItemKey.buildKey(strings[159], areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[89]))
		{
			label = "";
			
			t = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, true, false, false, false, true))
					+ strings[72] + item.getSuffix(key) + "";
			r = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, false, false, false, false, true));
			s = item.getValueOf(ItemKey.buildKey(strings[63], areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[18]))
		{
			label = "";
			
			t = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, true, false, false, false, true))
					+ strings[72] + item.getSuffix(key) + "";
			r = item.getValueOf(ItemKey.buildKey(key, areaCode, ownerCode, false, false, false, false, true));
			s = item.getValueOf(ItemKey.buildKey(strings[8], areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}
		else if (key.equals(strings[2]))
		{
			label = LocalizedMessage.format(strings[114]);
			
			t = Settings4.formatRange(key, item.getType());
			t = (!"".equals(t) && t != null) ? format + t + "" : "";
			
			r = " ";
			s = item.getValueOf(ItemKey.buildKey(strings[160], areaCode, ownerCode, false, false, false, false, true));
			statusValue = item.getStatusOf(ItemKey.buildSuffixedKey(key, areaCode, ownerCode));
		}

		// The same mapping as in addSummaryEntry: 1 gives ok, 0 gives error, and anything else
		// gives no icon.
		if (statusValue == 1)
		{
			icon = iconOk;
		}
		else if (statusValue == 0)
		{
			icon = iconError;
		}
		else
		{
			icon = iconNone;
		}

		// Five cells to match the five headers of buildCheckPanel. The first four use strings[82],
		// and the last uses strings[97], the constraint that ends a summary row.
		JLabel label1 = createLabel(label, true);
		scrollPanel.add(label1, strings[82]);

		JLabel label2 = createLabel(t, false);
		scrollPanel.add(label2, strings[82]);

		JLabel label3 = createLabel(r, false);
		scrollPanel.add(label3, strings[82]);

		JLabel label4 = createLabel(s, false);
		scrollPanel.add(label4, strings[82]);

		JLabel label5 = createLabel("", false);

		if (icon != iconNone)
		{
			label5.setIcon(icon);
		}

		scrollPanel.add(label5, strings[97]);
		return scrollPanel;
	}
	
	private JLabel createLabel(String text, boolean bold)
	{	
		// Every table cell is white, opaque, centred and outlined in light grey. Only captions are
		// bold.
		JLabel label = new JLabel();
		label.setText(text);
		label.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		label.setHorizontalAlignment(SwingConstants.CENTER);
		
		if (bold)
		{
			makeBold(label);
		}
		
		label.setOpaque(true);
		label.setBackground(Color.white);
		
		return label;
	}
	
	private void makeBold(JLabel L)
	{
		// OR keeps any existing style, such as italic, while adding bold.
		Font f = L.getFont();
		L.setFont(f.deriveFont(f.getStyle() | Font.BOLD));
	}
	
	// Das Paneel neu bauen...
	public final void rebuild()
	{
		// Rebuilds the whole panel from the current item. It clears jPanel1 and gives it a new
		// layout. It then sets modeText and the icon fields, and adds the row block that matches
		// the item's mode. Last it adds the check table, and a summary table when a linked
		// QuadPlate entry is found. Without an owner, nothing happens; without an item, jPanel1 is
		// left empty.
		if (owner == null)
		{
			return;
		}
			
		// The old rows must be removed first, because every builder below only appends.
		jPanel1.removeAll();
		jPanel1.revalidate();
		jPanel1.repaint();
		// A fresh layout is installed on each rebuild, so no constraints are left over from the
		// previous content.
		jPanel1.setLayout(new MigLayout(strings[166], strings[157], strings[127]));
				
		int areaCode = owner.getSubMode();

		// Sub-mode 2 selects one mode text; every other value selects the other.
		if (areaCode == 2)
		{
			modeText = strings[95];
		}
		else
		{
			modeText = strings[7];	
		}
		
		if (item == null)
		{	
			return;
		}
			
		String kind = item.getMode();

		// The status icon shows ok only when the item is required for this area code; otherwise it
		// shows no icon.
		if (item.isRequiredFor(areaCode))
		{
			statusIcon = iconOk;
		}
		else
		{
			statusIcon = iconNone;
		}
		
		int state = item.getCreationMode();
		// Creation mode 1 marks the item enabled, and its fit flag then sets secondaryIcon: 1
		// gives a warning and 0 an error. Any other fit flag, or any creation mode besides 0 and
		// 1, leaves the icon from the previous rebuild.
		if (state == 1)
		{
			primaryIcon = iconEnabled;
			
			if (item.getFitFlag() == 1)
			{
				secondaryIcon = iconWarning;
			}
			else if (item.getFitFlag() == 0)
			{
				secondaryIcon = iconError;
			}
		}
		else if (state == 0)
		{
			primaryIcon = iconDisabled;
		}
		
		int level = item.getLevelFor(areaCode);
		// Only levels 1 and 0 update tertiaryIcon; other levels keep the previous value.
		if (level == 1)
		{
			tertiaryIcon = iconOk;
		}
		else if (level == 0)
		{
			tertiaryIcon = iconError;
		}

		// Only a count of exactly 1 gives ok; 0, 2 or any other count gives an error.
		if (item.getCountFor(strings[144]) == 1)
		{
			quaternaryIcon = iconOk;
		}
		else
		{
			quaternaryIcon = iconError;
		}

		// The item's mode, not its kind, selects the row builder. An unrecognised mode gives one
		// row with an empty caption and a localized message.
		if (kind.equals(strings[103]))
		{
			addBaseRows();
		}
		else if (kind.equals(strings[148]))
		{
			addAdditionalRows();
		}
		// Views (Alternative Sichten)...
		else if (kind.equals(strings[120]) || kind.equals(strings[147]))
		{
			addAltRows();
		}
		else if (kind.equals(strings[65]))
		{
			addMinimalRows();
		}
		else if (kind.equals(strings[133]))
		{
			addDetailRows();
		}
		else if (kind.equals(strings[109]))
		{
			addFullRows();
		}
		else
		{
			addRow("", LocalizedMessage.format(strings[79]));
		}
		
		// The check table always follows the rows. The caller passes the owner's sub-mode as the
		// first argument and -1 as the second, and addDetailEntry swaps them into areaCode and
		// ownerCode.
		buildCheckPanel(areaCode, -1);
				
		SelectableObject other = Settings4.findOtherEntry(item);
		
		// The summary is shown only when Settings4 finds another entry that is a QuadPlate of one
		// specific kind. A null result fails the instanceof test.
		if (other != null && other instanceof QuadPlate)
		{
			if (strings[10].equals(other.getKind()))
			{
				String lbl = LocalizedMessage.format(strings[92]);
				
				String quadParam = item.getFullName();
				String quadID = other.getFullName();
				
				// The message joins the item's full name and the other entry's full name with a
				// fixed separator.
				String msg = quadParam + strings[121] + quadID;
				addRow(lbl, msg, true);
				// jPanel1 is passed, so the summary rows join the same grid as the headers
				// buildSummaryPanel adds to jPanel1.
				buildSummaryPanel(jPanel1);
			}
		}
	}
	
	/**
	 * Rebuilds synchronously on the calling thread for the event types listed below and ignores
	 * every other type.
	 */
	@Override
	public void onItemEvent(WorkspaceEvent e)
	{
		switch (e.getType())
		{
			// Any of these changes triggers an immediate rebuild.
			case NAME_MODIFIED:
			case SRC_LOCATOR_NAME_MODIFIED:
			case ITEM_GROUP_MODIFIED:
			case COMMENTS_MODIFIED:
			case HYPERLINK_MODIFIED:
			case CREATE_MODE_TERMINATED:
			{
				rebuild();

				break;
			}

			case STRUCTURE_MODIFIED:			
			case MATRIX_MODIFIED:
			{				
				// Structure and matrix changes trigger a rebuild only while the event is not yet
				// completed; completed events of these types are ignored.
				if (e.isCompleted() == false)
				{
					rebuild();		
				}
				
				break;
			}
			
			default:
			{
				break;
			}			
		}		
	}	
			
	// Zeichenketten-Tabelle dekodieren...
	static 
	{
		// Fills the 172-entry strings table once, before any instance uses it. The data is read in
		// chunks: the first chunk is 8 characters long, and each later chunk's length is the
		// character just before it. Every character of a chunk is XORed with key ^ offset, where
		// the offset cycles through seven constants by index mod 7, so index 7 reuses the offset
		// of index 0. After the first data source runs out, a second pass runs with key 3 and
		// appends to the same table.
		String[] decoded = new String[172];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		// chunkLength is a char, so a length character read with charAt can be stored in it
		// directly.
		char chunkLength = 8;
		int pos = -1;
		int key = 102;
		boolean secondPart = false;

		while (true)
		{
			// The increment skips the length character, or from -1 reaches 0 at the start of a
			// pass.
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;

			do
			{
				int offset;

				switch (index % 7)
				{
					case 0:
						offset = 125;
						break;
						
					case 1:
						offset = 77;
						break;								
					
					case 2:
						offset = 57;
						break;
						
					case 3: 
						offset = 114;
						break;
						
					case 4:
						offset = 123;
						break;
						
					case 5:
						offset = 8;
						break;
						
					default:
						offset = 90;
						break;
				}

				chars[index] = (char) (chars[index] ^ (key ^ offset));
				index++;
			}
			while (index < chars.length);

			// Entries are interned, so equal strings in the table are the same instance.
			decoded[count++] = new String(chars).intern();

			// More data remains, so the character at pos gives the length of the next chunk.
			if ((pos += chunkLength) < dataLength)
			{
				chunkLength = data.charAt(pos);
				continue;
			}

			// The second pass ends the loop; the first pass falls through and resets the state for
			// the second.
			if (secondPart)
			{
				break;
			}

			data = "";
			dataLength = "".length();
			chunkLength = 8;
			pos = -1;
			key = 3;
			secondPart = true;
		}
	
		// The final field is assigned once, after both passes have finished.
		strings = decoded;				
		// The qualified name DetailPanel.strings is needed because Java forbids reading a field by
		// its simple name before its declaration, and this block comes before the declaration
		// below.
		TEMPLATE_SCORE = DetailPanel.strings[11];
	}
	
	/**
	 * Filled only by the static block above; every caption, key and layout constraint in this
	 * class is an index into it.
	 */
	private static final String[] strings;

	// Privat...
	private static final String TEMPLATE_SCORE;
}
