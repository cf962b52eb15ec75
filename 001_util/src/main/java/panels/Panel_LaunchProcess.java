/*
 * Empty placeholder panel with a single growing MigLayout cell.
 */
package panels;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class Panel_LaunchProcess extends JPanel {
	public Panel_LaunchProcess() {
		setLayout(new MigLayout("", "[grow]", "[grow]"));
	}

}
