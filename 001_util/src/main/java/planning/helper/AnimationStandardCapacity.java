package planning.helper;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * définit les capacités générique d'animation
 *
 */
public class AnimationStandardCapacity {

	public String name = "";
	public JCheckBox enableCB = null;
	public JCheckBox constraintCB = null;
	public JTextField minTF = null;
	public JTextField maxTF = null;
	public JTextField stepTF = null;

	/**
	 * coche ou décoche la case d'activation
	 */
	void selectEnable(boolean bValue) {
		// enableCB is null by default, so it must be assigned before this is called.
		enableCB.setSelected(bValue);
	}
}
