/*
 * Represents a point with double coordinates, an int color, an optional list of the faces that use
 * it, and an optional key/value store.
 */
package util.model;

import java.util.ArrayList;

import tuples.Points;

import util.orga.RvConfigurationManager;

public class RvPoint {
	/**
	 * Created on the first addLinkedFace, so linkedFaces returns null for a point that has no
	 * faces.
	 */
	private ArrayList<RvIndexedFace> m_linkedFaces = null;
	private double [] m_coord = new double[3];
	private int m_color;
	/**
	 * Stays null unless setUserDataManager or the constructor taking user data sets it, so
	 * userDataManager may return null.
	 */
	private RvConfigurationManager m_userDataManager = null;
	
	public void setCoord(double x,double y,double z) {
		m_coord[0] = x; m_coord[1] = y; m_coord[2] = z;
	}
	
	public void setCoord(final double [] P) {
		// Reads only the first three entries of P; a shorter array throws.
		m_coord[0] = P[0]; m_coord[1] = P[1]; m_coord[2] = P[2];
	}
	
	public void setUserDataManager(RvConfigurationManager userDataMgr) {
		m_userDataManager = userDataMgr;
	}
	
	public void setColor(int c) {
		m_color = c;
	}
	
	public void addLinkedFace(RvIndexedFace face) {
		if (m_linkedFaces == null)
			m_linkedFaces = new ArrayList<RvIndexedFace>();
		m_linkedFaces.add(face);
	}
	
	public ArrayList<RvIndexedFace> linkedFaces() {
		return m_linkedFaces;
	}
	
	public double[] coord() {
		// Returns the internal array, so writes change the point; coord3d instead builds a new
		// object.
		return m_coord;
	}
	
	public Points.Point3d coord3d() {
		return new Points.Point3d(m_coord[0], m_coord[1], m_coord[2]);
	}
	
	public RvConfigurationManager userDataManager() {
		return m_userDataManager;
	}
	
	public int color() {
		return m_color;
	}
	
	public double x() {
		return m_coord[0];
	}
	
	public double y() {
		return m_coord[1];
	}
	
	public double z() {
		return m_coord[2];
	}
	
	public RvPoint() {
	}
	
	public RvPoint(double x,double y,double z) {
		setCoord(x,y,z);
	}
	
	public RvPoint(final double [] coord) {
		setCoord(coord);
	}
	
	public RvPoint(final double [] coord,Object key,Object userData) {
		setCoord(coord);
		// The field starts null, so the manager must be created before the first item is stored.
		if (m_userDataManager == null)
			m_userDataManager = new RvConfigurationManager();
		m_userDataManager.setConfigurationItem(key,userData);
	}
}
