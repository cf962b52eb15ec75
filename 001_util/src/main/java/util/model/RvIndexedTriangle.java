/*
 * Stores a triangle as three point indices in a fixed array plus a key/value store.
 */
package util.model;

import util.orga.RvConfigurationManager;

public class RvIndexedTriangle {
	private int [] m_indices = new int[3];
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
	
	public RvIndexedTriangle() {
	}
	
	public RvIndexedTriangle(int i1,int i2,int i3) {
		setIndices(i1,i2,i3);
	}
	
	public void setIndex(int where,int value) {
		// where must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
		m_indices [where] = value;
	}
	
	public void setIndices(int i1,int i2,int i3) {
		m_indices [0] = i1;
		m_indices [1] = i2;
		m_indices [2] = i3;
	}
	
	public int index(int i) {
		return m_indices [i];
	}
	
	public int[] indices() {
		// Returns the internal array itself, so writing into it changes the triangle.
		return m_indices;
	}
	
	public void setUserData(Object key,Object userData) {
		m_userDataManager.setConfigurationItem(key,userData);
	}
}
