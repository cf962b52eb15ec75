package planning.helper;

import view.pov.IRvMenuProvider;

/**
 * Une incohérence détectée dans le planning 4D
 *
 */
public interface IRvMy4DInconsistency extends IRvMenuProvider {


	/**
	 *  Pour les scénarios, c'est le type de la source origine
	 */
	String getOriginSourceType();
	
	/**
	 * Pour les scénarios, c'est le nom de la source origine
	 */
	String getOriginSourceName();

}
