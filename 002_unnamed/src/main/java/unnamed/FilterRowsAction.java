/*
 * Action that filters a table's rows by the regular expression typed into a text field, matched
 * against column index 0.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.sort.RowFilters;

class FilterRowsAction extends AbstractAction {
	
	private static final long serialVersionUID = 1L;
	
	final DemoSetup owner;
	private final JTextField tf;
	private final JXTable table;

	FilterRowsAction(DemoSetup i, String name, JTextField tf,
			JXTable table) {
		super(name);
		this.owner = i;
		this.tf = tf;
		this.table = table;
	}
    
    @Override
	public void actionPerformed(ActionEvent e) {
        Logger2[] cache = DemoSetup.getCache();
        String text = tf.getText().trim();
        // Non-blank trimmed text installs the regex filter, but it stays only while DemoSetup's
        // cache is non-null; otherwise control falls through and the filter is removed.
        if (text.length() > 0) {
            table.setRowFilter(RowFilters.regexFilter(0, text));
            if (cache != null) {
                return;
            }
        }
        // Reached when the text is empty or blank, or when the cache is null; a null filter shows
        // all rows.
        table.setRowFilter(null);
    }
}
