/*
 * Panel pairing a 1 to 100 slider, drawn by CustomSliderUI, with an empty text field beside it.
 */
package util;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

public class WrapSlider extends JPanel 
{
	private JSlider slider;
	private JTextField maxText;
	
	
	public WrapSlider()
	{
		
		slider =new JSlider(1, 100);
		slider.setUI(new CustomSliderUI(slider));
		this.add(slider);
		
		maxText= new JTextField();
		this.add(maxText);
		
	}

}
