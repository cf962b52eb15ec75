package util.gen;

import java.util.ArrayList;
import java.util.Iterator;

import tuples.Points;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.geom.RvUtilGeom;

/**
 * Sphere given by a centre and radius; radius 0 until set or computed from points.
 */
public class RvBoundingSphere {

	// ATTRIBUTES 
	// =========================================================================================

	/**
	 * The center of the bounding sphere.
	 */
	private Points.Point3d m_center = new Points.Point3d();

	/**
	 * The radius  of the bounding sphere.
	 */
	private double m_radius = 0.;

	// GETTER/SETTER
	// =========================================================================================


	public Points.Point3d center(){
		return m_center;
	}
	
	public void setCenter(Points.Point3d center){
		// Coordinates are copied, so the caller's point stays independent of this sphere.
		m_center.set(center.x, center.y, center.z);
	}

	
	public double radius(){
		return m_radius;
	}
	
	public void setRadius(double radius) {
		m_radius = radius;
	}

	
	// CONSTRUCTORS
	// =========================================================================================

	/**
	 * An instance of the bounding sphere not initialized (radius=0).
	 */
	public RvBoundingSphere() {
	}

	/**
	 * An instance of the bounding sphere initialized based on list of points.
	 * Centered on the gravity center, with the largest distance to the points as radius.
	 */
	public RvBoundingSphere(ArrayList<Points . Point3d > points) {
		m_center.set(0,0,0);
		Iterator<Points.Point3d> itr = points.iterator();
		while (itr.hasNext()) {
			Points.Point3d P = itr.next();
			m_center.x+=P.x;
			m_center.y+=P.y;
			m_center.z+=P.z;
		}
		// An empty list divides by zero here, giving NaN coordinates.
		m_center.x/=points.size();
		m_center.y/=points.size();
		m_center.z/=points.size();
		m_radius = 0.;
		itr = points.iterator();
		while (itr.hasNext()) {
			// Squared distances are compared and the root is taken once after the loop.
			double d2 = RvUtilGeom.distanceCarree(itr.next(), m_center);
			if(d2 >m_radius)
				m_radius = d2;
		}
		m_radius = Math.sqrt(m_radius);
	}

	// METHODS
	// =========================================================================================

	/**
	 * @return  true if the cone intersects the sphere, false otherwise.
	 */
	public boolean intersectDirectionalCone(Point3d eye, Vector3d direction, double unitL, double radius) {
		
		Vector3d EM = new Vector3d(m_center.x - eye.x, m_center.y - eye.y, m_center.z - eye.z);
		double lambda = RvUtilGeom.produitScalaire(EM, direction);
		double norm2 = EM.lengthSquared();
		// A sphere behind the eye is rejected unless the eye lies inside it.
		if(lambda <= 0. && norm2 > m_radius*m_radius)
			return false;
		// val1 is the squared distance from the centre to the axis, compared with the sphere
		// radius plus the cone radius at depth lambda (radius per unitL of length).
		double val1 = norm2 - lambda*lambda;
		double val2 = (m_radius+Math.abs(lambda)*radius/unitL)*(m_radius+Math.abs(lambda)*radius/unitL);
		if(val1 <= val2)
			return true;
		return false;
	}
	
	public boolean contains(Point3d P){
		Vector3d PC = new Vector3d(m_center.x - P.x, m_center.y - P.y, m_center.z - P.z);
		if(RvUtilGeom.norme2(PC) > m_radius*m_radius){
			return false;
		}
		return true;
	}

}
