/*
 * Groups the Swing controls for choosing and viewing a kinematic with the kinematic that is
 * currently selected; its fields are public and it has no methods.
 */
package planning.helper;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import planning.my4DElement.kinematics.My4DynKinematic;

public class DrivingSpecialCapacity {
	public JCheckBox kinematicCB;
	public JComboBox kinematicNameComboBox;
	public JButton visualizationButton;
	public My4DynKinematic kinematic;
}
