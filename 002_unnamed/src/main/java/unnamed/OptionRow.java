package unnamed;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/** The controls of one option row of a settings panel: on/off, range on/off, minimum, maximum and step. */
public class OptionRow {

	public String name;
	public JCheckBox enabledBox;
	public JCheckBox rangeBox;
	public JTextField minField;
	public JTextField maxField;
	public JTextField stepField;
}
