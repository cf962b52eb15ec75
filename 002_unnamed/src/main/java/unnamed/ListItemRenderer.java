/*
 * Draws each Document in a JList as a centered text field holding its display name, optionally
 * framed by a matte border in the document's color. One instance serves every cell, so a value
 * that is not a Document gets the component back with whatever text and border the previous cell
 * left.
 */
package unnamed;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

@SuppressWarnings("rawtypes")
class ListItemRenderer extends JPanel implements ListCellRenderer{
	private static final long serialVersionUID = 1L;
	private JTextField textField;
    private boolean bordered;
    
    final ListOwner owner;
    
    public ListItemRenderer(ListOwner owner,  boolean bordered){
        super();
        this.owner=owner;
        this.bordered=bordered;
        textField=new JTextField();
        textField.setHorizontalAlignment(JTextField.CENTER);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(textField);
    }
    
    @Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean hasFocus) {
    	if(value instanceof Document d) {
    		if(d==null) {
    			return this;
    		}
    	    if(bordered) {
    	        int insetL=2;
    	        int insetR=2;
    	        // Selection widens the left and right border from 2 to 10 pixels; top and bottom
    	        // stay at 2.
    	        if(selected) {
    	            insetL=10;
    	            insetR=10;
    	        }
    	        textField.setBorder(BorderFactory.createMatteBorder(2, insetL, 2, insetR,d.getColor()));
    	    }
    	    textField.setText(d.getDisplayName());
    	}
        return this;
    }
    
    }
