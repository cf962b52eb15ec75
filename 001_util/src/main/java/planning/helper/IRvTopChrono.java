package planning.helper;

import java.util.Calendar;

/**
 * gestion d'un TopChrono dans un planning 4D : il possède une date de début et
 * de fin
 *
 */
public interface IRvTopChrono {

	
	/**
	 * @return la date Absolue de début du top. c'est à la scène de calculer l'offset
	 * courant pour le "faire vivre" 
	 */
	Calendar getStartDate();
	
	/**
	 * @return la date Absolue de fin du top. c'est à la scène de calculer l'offset
	 * courant pour le "faire vivre" 
	 */
	Calendar getEndDate();
	
	/**
	 * @return la durée calculée depuis la date absolue de départ et la date Absolue de fin 
	 */
	long getDurationMillisecond();
	
	/**
	 * @return le nom du scénario sous-jacent
	 */
	String getName();

	/**
	 * @return id du scénario sous-jacent
	 */
	String getId();

	
}
