/*
 * Records the first two clicks it gets as the start and end points; any later clicks are ignored.
 */
package welrovik;

import java.awt.geom.Point2D;

public abstract class AnnotationWith2Clicks implements WelroVik.MouseWelroVik
{
	Point2D m_i_start;
	Point2D m_i_end;
	
	{
		 m_i_start = null;
		 m_i_end = null;
	}
	
	@Override
	public void acceptClick(Point2D where)
	{
		if(m_i_start == null) 	m_i_start = where;
		else if (m_i_end == null) m_i_end = where;
	}
	
}
