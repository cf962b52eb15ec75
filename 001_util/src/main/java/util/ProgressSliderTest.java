/*
 * Opens a frame for trying ProgressSlider by hand: a null-layout panel of 500 by 400 holding a
 * label, a text field and one slider, all at fixed bounds. The frame is built on the event
 * dispatch thread.
 */
package util;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

class ProgressSliderTest
{
	
    public ProgressSliderTest() 
    {
        createAndShowGui();
    }

    public static void main(String[] args) 
    {
        SwingUtilities.invokeLater(new Runnable() 
        {
            @Override
            public void run() 
            {
                new ProgressSliderTest();
            }
        });
    }

    private void createAndShowGui() 
    {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JPanel dummyPanel = new JPanel();
        dummyPanel.setPreferredSize(new Dimension(500, 400));
        dummyPanel.setLayout(null);
        JLabel label = new JLabel("DummyPanel");
        label.setBounds(28, 31, 61, 14);
        dummyPanel.add(label);
        frame.getContentPane().add(dummyPanel);
        JTextField textField = new JTextField();
        textField.setBounds(103, 23, 87, 31);
        dummyPanel.add(textField);
        textField.setColumns(10);
     
        // Range 1 to 100 in steps of 1 with a fixed lower end, so both mouse buttons move the
        // upper value. The label shows the raw number rather than a percentage.
        ProgressSlider myProgressBar = new ProgressSlider(1,100,1,false,true,false);
        myProgressBar.setBounds(208, 169, 166, 20);
        dummyPanel.add(myProgressBar);
        myProgressBar.setProgressColor (new Color (145, 168, 172, 100));
       
        frame.pack();
        frame.setVisible(true);
    }
    
}
