/*
 * A panel that passes setEnabled on to each of its direct children, so enabling or disabling it
 * toggles its contents too.
 */
package unnamed;

import java.awt.Component;

import javax.swing.JPanel;

class PointTableEnablePanel extends JPanel {
				final PointTablePanel owner;
				PointTableEnablePanel(PointTablePanel owner) { this.owner = owner; }
				@Override
				public void setEnabled(boolean enabled) {
								super.setEnabled(enabled);
								for (Component component : getComponents()) {
												component.setEnabled(enabled);
								}
				}
}
