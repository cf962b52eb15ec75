/*
 * Popup menu that tells its HoverPopupHost when it is hidden, by clearing the host's popupMenu
 * field.
 */
package unnamed;

import javax.swing.JPopupMenu;

class OwnerPopupMenu extends JPopupMenu{

	final HoverPopupHost owner;
	
	OwnerPopupMenu(final HoverPopupHost owner) {
		this.owner= owner;
	}

	@Override
	public void setVisible(final boolean result) {
		try {
			// Exceptions from showing or hiding are logged and not rethrown, so the owner
			// bookkeeping below still runs.
			super.setVisible(result);
		}catch(final Exception ex) {
			Log.logger.error(errorLabel);
			
			Log.logger.error(
					Log.format(ex));
		}
		
		// The field is cleared only if the owner still points at this menu, so hiding an older
		// menu leaves a newer one registered.
		if(!result && owner.popupMenu == this) {
			owner.popupMenu = null;
		}
	}


	private static final String errorLabel;

	// decodes the error message
	static {
		final char[] characters = "".toCharArray();

		final int key = 106;
		
		int index = 0;
		do {
			final int mask;
			switch(index % 7) {
			case 0: mask = 76; break;
			case 1: mask = 112; break;
			case 2: mask = 39; break;
			case 3: mask = 126; break;
			case 4: mask = 113; break;
			case 5: mask = 100; break;
			default: mask = 98; break;
			}
			
			characters[index] = (char) (characters[index] ^ (key ^ mask));
			index++;
		} while(index < characters.length);
		
		errorLabel = new String(characters).intern();
		
	}
}
