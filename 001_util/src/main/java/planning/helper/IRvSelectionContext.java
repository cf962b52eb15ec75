package planning.helper;

/**
 * Un contexte de sélection
 *
 */
public interface IRvSelectionContext {

	
	/*
	 * Vide la sélection courante
	 */
	void clear();
}
