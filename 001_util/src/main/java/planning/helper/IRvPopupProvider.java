package planning.helper;

/**
 * Un élément qui possède une description pour l'infobulle ou fenêtre d'aide
 *
 */
public interface IRvPopupProvider {


	/**
	 * Implementations in this package return HTML text.
	 */
	public String getPopupDescription();
	
}
