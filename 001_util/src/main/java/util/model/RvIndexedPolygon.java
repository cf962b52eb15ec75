/*
 * Stores a polygon as a list of point indices plus a key/value store kept in a configuration
 * manager.
 */
package util.model;

import java.util.ArrayList;

import util.orga.RvConfigurationManager;

public class RvIndexedPolygon {
	private ArrayList<Integer> m_indices = new ArrayList<Integer>();
	private RvConfigurationManager m_userDataManager = new RvConfigurationManager();
	
	public void setUserDataManager(RvConfigurationManager userDataMgr) {
		m_userDataManager = userDataMgr;
	}
	
	public RvConfigurationManager userDataManager() {
		return m_userDataManager;
	}
	
	public Object userData(Object key) {
		return m_userDataManager.getConfigurationItem(key);
	}
	
	public RvIndexedPolygon() {
	}
	
	public RvIndexedPolygon(ArrayList<Integer> pointIndices) {
		setIndices(pointIndices);
	}
	
	public void setIndex(int where,int value) {
		// Only replaces an existing entry; where must be below the current size, because the list
		// is not grown.
		m_indices.set(where,value);
	}
	
	public void setIndices(ArrayList<Integer> pointIndices) {
		// The caller's list is kept by reference, so later changes on either side are shared, and
		// indices() returns that same list.
		this.m_indices = pointIndices;
	}
	
	public int index(int i) {
		return m_indices.get(i);
	}
	
	public ArrayList<Integer> indices() {
		return m_indices;
	}
	
	public void setUserData(Object key,Object userData) {
		m_userDataManager.setConfigurationItem(key,userData);
	}
}
