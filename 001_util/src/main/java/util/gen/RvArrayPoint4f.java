/*
 * Holds a list of Point4f with add, get, size and clear access, plus optional keyed user data kept
 * in a configuration manager that is only created by the first addUserData call.
 */
package util.gen;

import java.util.ArrayList;

import tuples.Points;

import util.orga.RvConfigurationManager;

/**
 * gestion d'une array de points à 4 coordonnées, avec données utilisateur associées
 *
 */
public class RvArrayPoint4f
{
	// array des points
	private ArrayList<Points.Point4f>		m_arrayList = null;
	
	
	private RvConfigurationManager m_userData = null;
	public void addUserData(Object key, Object data)
	{
		// Created lazily so arrays that never get user data hold no manager.
		if (m_userData == null)
			m_userData = new RvConfigurationManager();
		
		m_userData.setConfigurationItem(key, data);
	}
	
	public Object getUserData(Object key)
	{
		// Returns null when no user data has ever been added.
		return m_userData != null ? m_userData.getConfigurationItem(key) : null;
	}
	
	public ArrayList<Points.Point4f> arrayList()
	{
		return m_arrayList;
	}
	
	public RvArrayPoint4f()
	{
		m_arrayList = new ArrayList<>();
	}
	
	public void set(ArrayList<Points.Point4f> arrayLst)
	{
		// The given list itself is kept, so later changes to it show here.
		m_arrayList = arrayLst;
	}	
	
	public void add(Points.Point4f pt)
	{
		m_arrayList.add(pt);
	}
	
	public Points.Point4f get(int i)
	{
		return m_arrayList.get(i);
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
