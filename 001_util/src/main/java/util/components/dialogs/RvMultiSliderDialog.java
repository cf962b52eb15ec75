/*
 * Shows a set of labelled integer sliders in an OK/Cancel option pane and returns their final
 * values. The constructor builds a vertical panel headed by a centred message. show appends one
 * RvSingleSliderPanel per title, taking bounds and starting values from optional arrays, and reads
 * the sliders back only when the user confirms.
 */
package util.components.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import util.logging.Rvlog;

public class RvMultiSliderDialog {

	public final static Dimension minimunSize = new Dimension(500,600); 
	/**
	 * Derived from minimunSize: 500x600 less 100 and 200 gives 400x500.
	 */
	public final static Dimension miniScrollSize = new Dimension(minimunSize.width-100,minimunSize.height-200); 

	private JPanel m_dialog = null;
	private JFrame m_parent = null;
	private String m_title;
	private JLabel m_enteteLabel = null;

	
	public RvMultiSliderDialog(String title, boolean bAlwaysOnTop, String message,JFrame parent) {

		m_parent = parent;
		m_title = title;
		m_enteteLabel = new JLabel();
		m_enteteLabel.setHorizontalAlignment(JLabel.CENTER);
		m_enteteLabel.setAlignmentX(Component.CENTER_ALIGNMENT);		
		
		// Before each layout pass, the header's minimum width is set to the panel width minus 25
		// so the centred text spans the panel as it resizes; for example, a 400px panel gives a
		// 375x25 minimum.
		m_dialog = new JPanel() {
			private static final long serialVersionUID = -5480653629449387824L;

			@Override
			public void doLayout() {
					m_enteteLabel.setMinimumSize(new Dimension(m_dialog.getWidth()-25,25));
					super.doLayout();
			}
		};
		m_dialog.setLayout(new BoxLayout(m_dialog, BoxLayout.PAGE_AXIS));
		
		// An HTML label ignores newline characters, so each one becomes a br and every line is
		// centred.
		if (message != null)
			m_enteteLabel.setText("<html><center>"+message.replace("\n", "<br>")+"</center></html>");
		else
			m_enteteLabel.setText("");
	
		m_dialog.add(m_enteteLabel,BorderLayout.NORTH);
	}


	public Integer[] show(String[] titles,Integer[] startValues,Integer[] minValues, Integer[] maxValues) {
		
    	// titles sets the slider count, so without it there is nothing to show; the error is
    	// logged and null returned.
    	if (titles == null) {
        	Rvlog.logger.error("Cant't create dialog with no values to edit!");
        	return null;
    	}

    	Integer[] ret = new Integer[titles.length];
    	
    	if (startValues == null) {
    		// Treated as empty, so every slider falls back to its minimum.
    		startValues = new Integer[0];
    	}
    	
    	if (titles.length != startValues.length)
        	Rvlog.logger.debug("WARNING : different array sizes in dialog!");
    	
    	RvSingleSliderPanel[] theList = new RvSingleSliderPanel[titles.length];
    	
	    for (int i=0 ; i<titles.length ; i++) {
	    	    	
	    	// Per-slider defaults are min 0, max 100 and a start equal to min. For index 2 with
	    	// minValues null, startValues {2,25,0} and maxValues {200,50}, the slider gets min 0,
	    	// start 0 and max 100.
	    	int v = 0;
	    	if (minValues != null && i < minValues.length)
	    		v = minValues[i];
	            
	    	int minI = v;
	    	
	    	int value = minI;
	    	
	    	if (startValues != null && i < startValues.length) {
	    		value = startValues[i];
	    	}
	        
	    	int m = 100;
	    	if (maxValues != null && i < maxValues.length)
	    		m = maxValues[i];
	        
	    	int maxI = m;
	        
	     	RvSingleSliderPanel slider = new RvSingleSliderPanel(titles[i],minI,maxI,value);
	        // ret holds the start values for now and is overwritten from the sliders only on OK.
	        ret[i] = value;
	        
	        theList[i] = slider;       
	        
	        // Adds a 5px vertical gap between consecutive sliders, none above the first.
	        if (i > 0)
	        	m_dialog.add(Box.createRigidArea(new Dimension(0, 5)));

			m_dialog.add(slider);
	    }
	    
		int response = JOptionPane.showConfirmDialog(m_parent, m_dialog, m_title,
		        JOptionPane.OK_CANCEL_OPTION, 
		        JOptionPane.PLAIN_MESSAGE); 
	    
		// Only OK reads every slider's current value. Cancel or closing the window (CLOSED_OPTION)
		// returns null.
		if (response != JOptionPane.OK_OPTION)
			return null;		
		
		// Sliders were created in title order, so theList[i] matches ret[i].
		for (int i=0 ; i<theList.length ; i++) {
			ret[i] = theList[i].getValue();
		}
		
		return ret;
    }


    public static void main(String []args){
    	    	    	    	
    	Rvlog.initialize("logs/");

    	Integer[] ret = new Integer[] {2,25,0};
    	
    	// The demo reopens the dialog with the previous results as start values until the user
    	// cancels. On the first pass only three start values exist for four titles, so the fourth
    	// slider starts at 0 and the size warning is logged.
    	while (ret != null) {
    	
    		RvMultiSliderDialog frame = new RvMultiSliderDialog("test", true, "Salut bonjour\n c xwcw sdsdgdqsgsqg\n qdgqgqgqgq",null); 
    		ret = frame.show(new String[] {"One, ", "Two,","Three, ","MURDER!!!\n@_@"}, ret,null,new Integer[] {200,50});

    		System.out.println(Arrays.toString(ret));
    	}
        
    }

}
