package util.components.popup;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import properties.IRvPropertyProvider;

import rv3D.Nullable;

/**
 * Séparation entre des {@link IRvMenuItem}.<br>
 * 
 * <p>
 * Comme les Separator ne sont pas de reels elements de menu
 * ils ne comportent pas d'action.
 * </p>
 * 
 */ 
public class Separator extends RvPopupMenuItems.Inactive {

	public Separator() {
		// This creates a separator with no provider, and it is never advanced.
		this(null);
	}
	
	public Separator(@Nullable IRvPropertyProvider prov) {
		setProvider(prov);
		
	}
	
	public Separator(boolean isAdvanced) {
		// No provider is set here; it stays null.
		m_isAdvanced = isAdvanced;
		
	}

	/** {@inheritDoc} */
	@Override
	public JComponent render() {
		// It renders as a plain Swing separator. The title and icon from Inactive are never shown.
		return new JPopupMenu.Separator();
	}

	/**
	 * Fait parti du code d'heritage
	 * Ne sert rien dans le cas du {@link Separator}
	 * @param translationID
	 * 		id de la traduction a appliquer
	 * @param translationParams
	 * 		parametres
	 */
	public void updateText(String translationID, Object... translationParams) {}

}
