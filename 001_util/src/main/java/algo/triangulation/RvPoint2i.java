package algo.triangulation;

import java.awt.Point;

/**
 * Point subclass that can carry one extra object alongside its integer coordinates; the
 * no-argument and two-argument constructors leave it null.
 */
public class RvPoint2i extends Point 
{
	//TODO Ca sert à quoi de stocker des données ici
	// Potentiellement à enlever
	private Object m_userData = null;
	
	public Object userData() { return m_userData; }
	
	public RvPoint2i() {}
	public RvPoint2i(int x, int y) 
	{
		super(x, y);
	}
	public RvPoint2i(int x, int y, Object o)
	{
		super(x, y);
		m_userData = o;
	}
}
