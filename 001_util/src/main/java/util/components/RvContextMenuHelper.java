/*
 * Adds right-click popup menus to Swing text fields, text areas, labels and tables that copy their
 * contents to the system clipboard, often reshaped into tab-separated columns. Each constructor or
 * the table factory builds a JPopupMenu, attaches it through addPopup or addContextMenuOnTable,
 * and adds menu items whose listeners read the component only when clicked. The two static flags
 * are read at click time by the one-argument formatter, so changing them also affects menus built
 * earlier.
 */
package util.components;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.IntFunction;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import preferences.Translation;

import tuples.Tuple3;

import util.gen.RvUtilClipboard;
import util.gen.RvUtilFrom;
import util.units.UnitOfLength;

public class RvContextMenuHelper {
	
	/**
	 * When true, the short name of the current length unit is removed from copied text.
	 */
	public static boolean clearUnitsforClipboard = true;
	public static boolean decimalPointforClipboard = false; //false if comma, true if dot
	
	public static String getStringCoordinatesForClipboard (Tuple3 tuple) {
		return RvUtilFrom.toString(tuple);
	}

	/**
	 * Uses the current clipboard settings (units removal, decimal point)
	 */
	public static String getStringCoordinatesForClipboard (String str) {
		return getStringCoordinatesForClipboard(str, clearUnitsforClipboard, decimalPointforClipboard );
	}

	/**
	 * Example with both flags true and unit name "m": "1,5 m; 2,0 m" becomes "1,5 ; 2,0 ", then
	 * "1.5 ; 2.0 ", is trimmed, and the semicolon turns "1.5 ; 2.0" into three spaces between the
	 * numbers. The unit name is passed to replaceAll as a regular expression.
	 */
	public static String getStringCoordinatesForClipboard (String str, boolean clearUnitsforClipboard, boolean decimalPointforClipboard) {
		String result = str;
		if (clearUnitsforClipboard)
			result = result.replaceAll(UnitOfLength.current().shortTranslatedName(), "");
		if (decimalPointforClipboard)
			result = result.replace(",",".");
		result = result.trim();
		result = result.replaceAll("\u00A0", ""); //char unicode 00A0 found sometimes on number strings !
		result = result.replaceAll(";", " ");
		// Each pass halves runs of spaces, so the two passes reduce runs of up to four spaces to
		// one; the example's three spaces become two, then one, then a tab: "1.5\t2.0".
		result = result.replaceAll("  ", " ");
		result = result.replaceAll("  ", " ");
		result = result.replaceAll(" ", "\t");
		return result;
	}

	/**
	 * Copies the field text through the flag-driven formatter; a non-empty prefix is put first and
	 * followed by a tab, so it becomes an extra leading column.
	 */
	public RvContextMenuHelper(JTextField textfield, String Menuitemtext, String prefix) {
		
		JPopupMenu popupMenu = new JPopupMenu();
		addPopup(textfield, popupMenu);
		
		JMenuItem mntmCopierVersPressepapier = new JMenuItem(Menuitemtext);
		mntmCopierVersPressepapier.addActionListener(event-> {
			String str  = getStringCoordinatesForClipboard(textfield.getText());
			StringSelection stringSelection;
			if (prefix.equals("")) {
				stringSelection = new StringSelection(str);
			} else {
				stringSelection = new StringSelection(prefix+"\t" + str);
			}
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(stringSelection, null);
		});
		popupMenu.add(mntmCopierVersPressepapier);
		
	}

	/**
	 * Unlike the text field version, the area text is copied unchanged; only the optional
	 * tab-separated prefix is added.
	 */
	public RvContextMenuHelper(JTextArea textarea, String Menuitemtext, String prefix) {
		
		JPopupMenu popupMenu = new JPopupMenu();
		addPopup(textarea, popupMenu);
		
		JMenuItem mntmCopierVersPressepapier = new JMenuItem(Menuitemtext);
		mntmCopierVersPressepapier.addActionListener(event-> {
			String str  = textarea.getText();
			StringSelection stringSelection;
			if (prefix.equals("")) {
				stringSelection = new StringSelection(str);
			} else {
				stringSelection = new StringSelection(prefix+"\t" + str);
			}
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(stringSelection, null);
		});
		popupMenu.add(mntmCopierVersPressepapier);
		
	}

	/**
	 * Reads either the tooltip or the visible text when clicked, strips the html wrapper and turns
	 * each br tag into a newline.
	 */
	public RvContextMenuHelper(JLabel label, String Menuitemtext, String excludetochar, boolean fromTooltip) {
		
		JPopupMenu popupMenu = new JPopupMenu();
		addPopup(label, popupMenu);
		
		JMenuItem mntmCopierVersPressepapier = new JMenuItem(Menuitemtext);
		mntmCopierVersPressepapier.addActionListener(event-> {
			String str = "";
			 
			if (fromTooltip) {
				str = label.getToolTipText();
			} else {
				str  = label.getText();
			}
			
			str = str.replace("<html>", "");
			str = str.replace("</html>", "");
			str = str.replace("<br>", "\n");
			
			// Keeps the text from the first occurrence of excludetochar onward, the marker
			// included: with ":" the text "Pos: 1 2" becomes ": 1 2".
			if (excludetochar != null && !excludetochar.equals("") && str.contains(excludetochar))
				str = str.substring(str.indexOf(excludetochar));
			
			StringSelection stringSelection = new StringSelection(str);
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(stringSelection, null);
		});
		popupMenu.add(mntmCopierVersPressepapier);
		
	}
	


	/**
	 * Adds two items: one copies the value for the selected row, the other the header followed by
	 * every row of the model.
	 */
	public static void createForTable(JTable table, IntFunction<Tuple3> rowToValue, String header) {
		JPopupMenu popupMenu = new JPopupMenu();
		addContextMenuOnTable(table, popupMenu);
		
		JMenuItem mntmCopierLigneVersPressepapier = new JMenuItem(Translation.getString("ContextualMenuManager.ttc.copyLine"));
		mntmCopierLigneVersPressepapier.addActionListener(event-> {
			// getSelectedRow gives a view index of the first selected row.
			int row = table.getSelectedRow();
			RvUtilClipboard.setClipboardContents(rowToValue.apply(row));
		});
		popupMenu.add(mntmCopierLigneVersPressepapier);
	
		JMenuItem mntmCopierVersPressepapier = new JMenuItem(Translation.getString("ContextualMenuManager.ttc.copyTable"));
		mntmCopierVersPressepapier.addActionListener(event-> {
			// The cast requires the table model to be a DefaultTableModel.
			DefaultTableModel tablemodel = ((DefaultTableModel) table.getModel());
			int rowCount = tablemodel.getRowCount();
			// Each row is preceded by the platform line separator, so the text starts with the
			// header and has no trailing newline.
			StringBuilder bld = new StringBuilder(header);
			for (int row=0; row<rowCount; row++) {
				Tuple3 t = rowToValue.apply(row);
				bld.append(String.format("%n"));
				bld.append(RvContextMenuHelper.getStringCoordinatesForClipboard(t));
			}
			RvUtilClipboard.setClipboardContents(bld.toString());
		});
		popupMenu.add(mntmCopierVersPressepapier);
	}
	
	
	
	/*--- Gestion des menus contextuels----------------------------------------------------------------------------------*/
	
	protected static void addContextMenuOnTable(JTable table, final JPopupMenu popup) {
		table.addMouseListener(new MouseAdapter() {
			// The menu is shown only on a popup trigger, checked on both press and release
			// because the trigger fires on press on some platforms and on release on others.
			public void mousePressed(MouseEvent e) {
				mouseReleased(e);
			}
			public void mouseReleased(MouseEvent e) {
				if (e.isPopupTrigger()) {  
			          // A right-click on an unselected row selects only that row first, so the
			          // copy-line item acts on the row under the pointer; a click inside an
			          // existing selection keeps it.
			          int row = table.rowAtPoint(e.getPoint());  
			          int column = table.columnAtPoint(e.getPoint());  
			          if (!table.isRowSelected(row))  
			              table.changeSelection(row, column, false, false);  
			          showMenu(e);
			     }  
			}
			private void showMenu(MouseEvent e) {
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
	}
	
	
	
	/**
	 * Shows the menu at the pointer position whenever the press or release is the platform popup
	 * trigger.
	 */
	protected static void addPopup(Component component, final JPopupMenu popup) {
	    component.addMouseListener(new MouseAdapter() {
	        public void mousePressed(MouseEvent e) {
	            if (e.isPopupTrigger()) {
	                showMenu(e);
	            }
	        }
	        public void mouseReleased(MouseEvent e) {
	            if (e.isPopupTrigger()) {
	                showMenu(e);
	            }
	        }
	        private void showMenu(MouseEvent e) {
	            popup.show(e.getComponent(), e.getX(), e.getY());
	        }
	    });
	}


}
