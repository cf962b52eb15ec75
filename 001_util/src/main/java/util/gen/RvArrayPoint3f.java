/*
 * Wraps a list of Point3f for indexed reads, appends, counting and clearing; the list given to the
 * constructor or set is stored as is, so the caller and this wrapper share its changes.
 */
package util.gen;

import java.util.ArrayList;
import java.util.List;

import tuples.Points;

/**
 * gestion d'une array de points
 * <br>limitation aux 3 coordonnées
 */
public class RvArrayPoint3f
{
	// array des points
	private List<Points.Point3f>		m_arrayList = null;
	
	public RvArrayPoint3f()
	{
		m_arrayList = new ArrayList<>();
	}
	
	public RvArrayPoint3f(List<Points.Point3f> arrayLst)
	{
		m_arrayList = arrayLst;
	}
	
	public void set(List<Points.Point3f> arrayLst)
	{
		// Replacing with null makes every later list call throw.
		m_arrayList = arrayLst;
	}	
	
	public void add(Points.Point3f pt)
	{
		m_arrayList.add(pt);
	}
	
	public Points.Point3f get(int i)
	{
		return m_arrayList.get(i);
	}
	
	public List<Points.Point3f> get()
	{
		return m_arrayList;
	}
	
	public int size()
	{
		return m_arrayList.size();
	}
	
	public void clear()
	{
		m_arrayList.clear();
	}
}
