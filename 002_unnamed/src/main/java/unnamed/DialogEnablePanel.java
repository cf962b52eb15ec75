/*
 * A panel whose enable state cascades one level down: setEnabled also gives each direct child
 * component the same value.
 */
package unnamed;

import java.awt.Component;

import javax.swing.JPanel;

class DialogEnablePanel extends JPanel {
				final CameraEditDialog builder;
				DialogEnablePanel(CameraEditDialog builder) { this.builder = builder; }
				@Override
				public void setEnabled(boolean enabled) {
								super.setEnabled(enabled);
								for (Component component : getComponents()) {
												component.setEnabled(enabled);
								}
				}
}
