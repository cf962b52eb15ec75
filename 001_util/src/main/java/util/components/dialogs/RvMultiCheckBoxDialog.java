/*
 * Shows a list of labelled check boxes inside a standard OK/Cancel option pane and returns their
 * states. The constructor prepares a vertical panel topped by the message. show then appends one
 * check box per title and opens a titled group whenever a title starts with "panel". Each box
 * writes its state into the result array as the user clicks, and that array is returned only when
 * the user confirms.
 */
package util.components.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import util.components.TitleBorderComponent;
import util.logging.Rvlog;

public class RvMultiCheckBoxDialog {

    public final static Dimension minimunSize = new Dimension(500,600); 
    /**
     * Derived from minimunSize: 500x600 less 100 and 200 gives 400x500.
     */
    public final static Dimension miniScrollSize = new Dimension(minimunSize.width-100,minimunSize.height-200); 

    private JPanel m_dialog = null;
    private JFrame m_parent = null;
    private String m_title;

	public RvMultiCheckBoxDialog(String title, boolean bAlwaysOnTop, String message,JFrame parent) {

		m_parent = parent;
		m_title = title;
    	m_dialog = new JPanel();
    	m_dialog.setLayout(new BoxLayout(m_dialog, BoxLayout.PAGE_AXIS));
		
		JLabel enteteLabel = new JLabel();
		// Wrapping the message in pre keeps its line breaks and spacing in the label.
		if (message != null)
			enteteLabel.setText("<html><pre>"+message+"</pre></html>");
		else
			enteteLabel.setText("");
	
		m_dialog.add(enteteLabel,BorderLayout.NORTH);
	}


	public Boolean[] show(String[] titles, Boolean[] checkedValues) {

    	// One entry per title, group headers included, so result indexes match title indexes.
    	Boolean[] ret = new Boolean[titles.length];
    	
    	// Mismatched lengths are only logged. Titles past the end of checkedValues start
    	// unchecked, and extra checked values are ignored.
    	if (titles.length != checkedValues.length)
        	Rvlog.logger.debug("WARNING : different array sizes in dialog!");
    	
    	JPanel currentcontainer = m_dialog;
    	
	    for (int i=0 ; i<titles.length ; i++) {
	    	
	    	String title = titles[i];
	    	
	    	if (title.startsWith("panel")) {
	    		
	    		ret[i] = false;
	    		
	    		// The group title is the text after the first '#'. With no '#', indexOf gives -1
	    		// and the whole title, for example "panel", is used.
	    		String panelTitleString = title.substring(title.indexOf("#")+1);
	    		
		    	JLabel panelLabel = new JLabel(panelTitleString);
		    	panelLabel.setOpaque(true);
		        final Font f = panelLabel.getFont();
		        panelLabel.setFont(f.deriveFont(Font.BOLD | Font.ITALIC));
	    		
	    		JPanel subPanel = new JPanel();
			    subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.PAGE_AXIS));
	    		TitleBorderComponent tborder = new TitleBorderComponent(panelLabel, subPanel, BorderFactory.createEtchedBorder());
	    		subPanel.setBorder(tborder);
			    m_dialog.add(subPanel);
			    
			    // Every later check box goes into this group until the next "panel" title; boxes
			    // before the first group go straight into the main panel.
			    currentcontainer = subPanel;
	    	}
	    	else {
	    	
		        JCheckBoxMenuItem c = new JCheckBoxMenuItem(titles[i]); 
		        // Copied to an effectively final local so the listener lambda can capture it.
		        final int index = i;
		        
		        if (i < checkedValues.length)
		        	ret[i] = checkedValues[i];
		        else
		        	ret[i] = false;
		        
		        // The box starts from ret[i], and its listener keeps ret in step with each click,
		        // so the array already holds the final states when the pane closes.
		        c.setSelected(ret[i]);
		        
		        // ajout de l'écouteur
		        c.addActionListener(
		            e -> ret[index] = c.isSelected()
		        );
		        
		        currentcontainer.add(c);
	    	}
	    }
	    
		// showConfirmDialog blocks until the user answers or closes the pane.
		int response = JOptionPane.showConfirmDialog(m_parent, m_dialog, m_title,
		        JOptionPane.OK_CANCEL_OPTION, 
		        JOptionPane.PLAIN_MESSAGE); 
	    
		// Only OK returns the edited values. Cancel or closing the window (CLOSED_OPTION)
		// returns null.
		if (response != JOptionPane.OK_OPTION)
			return null;
		
		return ret;
    }


    public static void main(String []args){
    	
    	Rvlog.initialize("log");

    	// Demo with A and C checked; it prints the edited states, or null on cancel.
    	RvMultiCheckBoxDialog frame = new RvMultiCheckBoxDialog("test", true, "Salut bonjour\n c xwcw sdsdgdqsgsqg\n qdgqgqgqgq",null); 
    	Boolean[] ret = frame.show(new String[] {"A", "B", "C"}, new Boolean[] {true, false, true});

    	System.out.println(Arrays.toString(ret));
        
    }

}
