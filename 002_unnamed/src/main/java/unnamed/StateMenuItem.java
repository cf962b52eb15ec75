/*
 * Menu item that mirrors a ToggleMenuItem's icon, text and selection, and flips that state on a
 * single left press through the source's selectionHandler. Release events never reach the
 * superclass. When Settings2.commitsOnClick is true, the press is consumed as well.
 */
package unnamed;

import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;

final class StateMenuItem extends JMenuItem {
	
	final ToggleMenuItem source;
	
	StateMenuItem(ToggleMenuItem data) {
		super();
		this.source = data;
		
		syncFromSource();
	}
	
	private void syncFromSource() {
		this.setIcon(source.getIcon());
		this.setText( source.getText());
		this.setSelected(source.isSelected());	
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		
		boolean clickWhenMenuIsOpenCommitsDestructiveAction = Settings2.commitsOnClick();
		
		// toggle on press and swallow the release so the menu stays open
		if(e.getID() == MouseEvent.MOUSE_PRESSED && e.getClickCount() == 1) {
			if(e.getButton() == MouseEvent.BUTTON1) {
				boolean newState = !source.isSelected();
				if(source.selectionHandler != null) {
					source.selectionHandler.accept(newState);		
				}
				// Reads the source back, so the item shows whatever state the handler left, not
				// necessarily newState.
				syncFromSource();
				if(clickWhenMenuIsOpenCommitsDestructiveAction) {
					return;
				}
			}
		}
		if(e.getID() != MouseEvent.MOUSE_RELEASED) {
			super.processMouseEvent(e);
		}
	}

}
