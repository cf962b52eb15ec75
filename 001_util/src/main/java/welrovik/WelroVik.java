package welrovik;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/** @implNote before implementing this class correctly, 
 *	you'll have to check the ToolSelect and any part 
 *	of the code that is concerned by MouseWelroVik itself since it can be dangerous.
 */
public interface WelroVik
{

	/**
	 * Pulls color, thickness and similar settings from the owning manager into the annotation.
	 */
	public void updateProperties();

	@Deprecated
	public void updateParentWithProperties() ;
	
	/** 
	 * @param screenToBuffer is applied to the raw coordinates of the saved points (m_i_start and m_i_end).
	 * It changes those coordinates to match the screen coordinates.
	 */
	public void draw(Graphics g, AffineTransform screenToBuffer, boolean drawSelectionCircles);
	
	/**
	 * Identifies which tool produced the annotation, so callers can compare it against the current
	 * annotation mode.
	 */
	public ToolProperties getType();

	/**@return  <br \> true if the annotation is finished 
	 *  (Usually, if a point of type Point2Df is not null), <br \>
	 *	false otherwise
	 */
	public boolean isFinished() ;
	
	/** @return  <br \>
	 * 	true if the annotation is being altered
	 * (Usually, if a point of type Point2Df is not null but the last one), <br \>
	 * 	false otherwise
	 */
	public boolean amIConcernedByClick() ;
	
	/** @param screenToBuffer is applied to the raw coordinates of the saved points.*/
	public boolean drawSelectionCircles(Graphics2D g, AffineTransform screenToBuffer, boolean justCheckingRolloverStuff);
	
	
	/**
	 * Annotations that do not override this keep the standard arrow cursor.
	 */
	public default int getPreferredCursor() { return Cursor.DEFAULT_CURSOR; }
	

	/** See {@link WelroVik}.*/
	interface MouseWelroVik extends WelroVik
	{
		/**
		 * Called on mouse moves so an unfinished annotation can preview its second point.
		 */
		public void setCurrentMousePosition(final Point2D currentPosition) ;
		/**
		 * Each click fills the next missing point; what happens once all points are set is up to
		 * the implementation.
		 */
		public void acceptClick(Point2D where);
	}
}
