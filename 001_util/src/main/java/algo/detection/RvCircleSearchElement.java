/*
 * Holds one circle candidate: its radius, its centre in the local plane (cu, cv), an optional
 * cartesian system that maps that plane to global coordinates, the fit results and the indices of
 * its supporting points. The centre accessors convert to global coordinates on demand, and
 * attachPoints turns the indices into records. isSimilar compares two candidates against a
 * tolerance scaled by the radius of the one that has more points, which getMoreTrusty chooses.
 */
package algo.detection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rv3D.NotNull;

import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;

public class RvCircleSearchElement {
	
	/**
	 * cu and cv are global coordinates only when cartesian is null; cx, cy and cz do the
	 * conversion.
	 */
	public double r, cu, cv; // cu, cv : centre dans le repère cartésien
	private RvCartesianSystem cartesian;
	public IRvMeanSquareFitter params;
	public List<IRvSpatialIndexingRecord> points;
	public List<Integer> pointsIndices;
	public Object userData;
	
	
//	Getters
	public RvCartesianSystem getCartesian() {return cartesian;}

	
//	Setters
	public void setCartesian(RvCartesianSystem cart) {this.cartesian = cart;}

	
	public RvCircleSearchElement(RvCartesianSystem cart, double cxInCart, double cyInCart, double circleRadius, List<Integer> pointsIndices, IRvMeanSquareFitter fitParams) {
		this.cu = cxInCart;
		this.cv = cyInCart;
		this.r = circleRadius;
		this.params = fitParams;
		this.setCartesian(cart);
		// The index list is stored as passed, not copied, and attachPoints later reads it.
		this.pointsIndices = pointsIndices;
	}
	
	public double cx() {return (this.cartesian == null) ? this.cu : this.cartesian.getGlobalX(this.cu, this.cv, 0);}
	public double cy() {return (this.cartesian == null) ? this.cv : this.cartesian.getGlobalY(this.cu, this.cv, 0);}
	/**
	 * Without a cartesian system the circle lies in the plane z = 0.
	 */
	public double cz() {return (this.cartesian == null) ? 0 : this.cartesian.getGlobalZ(this.cu, this.cv, 0);} // repère LOCAL 0 0
	
	public Points.Point3d getCenter() {
		return new Points.Point3d(cx(), cy(), cz());
	}
	
	/**
	 * Rebuilds points from srcList in the order of pointsIndices. A null pointsIndices throws
	 * NullPointerException, and an index outside srcList throws IndexOutOfBoundsException.
	 */
	public void attachPoints(List<IRvSpatialIndexingRecord> srcList) {
		this.points = new ArrayList<>();
		for (Integer index : this.pointsIndices)
			this.points.add(srcList.get(index));
	}
	
	
	@Override
	public String toString() {
		
		String strRadius = String.format(Locale.US,"%.2f", this.r);
		String strCu = String.format(Locale.US,"%.2f", this.cu);
		String strCv = String.format(Locale.US,"%.2f", this.cv);


		String strCx = String.format(Locale.US, "%.2f", this.cx());
		String strCy = String.format(Locale.US, "%.2f", this.cy());
		String strCz = String.format(Locale.US, "%.2f", this.cz());
		
		String strNormal = "n = 0 0 1";
		if (cartesian != null) {
			Vectors.Vector3d n = cartesian.axisZ_double();
			String nx = String.format(Locale.US, "%.2f", n.x);
			String ny = String.format(Locale.US, "%.2f", n.y);
			String nz = String.format(Locale.US, "%.2f", n.z);
			strNormal = "n = "+nx+" "+ny+" "+nz;
		}
		
		
		String strScore = "score = ?";
		String strNbPts = "nb pts = ?";
		if (this.params != null) {
			strScore = "score = "+String.format(Locale.US, "%.8f", this.params.getScore());
			strNbPts = "nb pts = "+this.params.getNbPoints();
		}
		
		
		String str = "r = "+strRadius+", c(u, v) = "+strCu+" "+strCv+", c(x, y, z) = "+strCx+" "+strCy+" "+strCz;
		str += ", "+strNormal+", "+strScore+", "+strNbPts;

		return str;
	}
	
	
	/**
	 * Radii 10 and 10.4 with tolerance 0.05 and equal point counts use 10.4, so the limit is 0.52.
	 * The radius gap of 0.4 passes, but centres 0.6 apart fail.
	 */
	public boolean isSimilar(@NotNull RvCircleSearchElement cse, double ratioToleranceRadius) {
		
		RvCircleSearchElement trustiest = getMoreTrusty(this, cse);
		
		double bestRadiusEstimates = (trustiest != null) ? trustiest.r :  Math.max(this.r, cse.r);
			
		// les rayons et les centres des deux cercles doivent être proches, à la tolérance près
		if (Math.abs(this.r - cse.r) > ratioToleranceRadius * bestRadiusEstimates)
			return false;
		
		if (RvUtilGeom.distance(this.cx(), this.cy(), this.cz(), cse.cx(), cse.cy(), cse.cz()) > ratioToleranceRadius * bestRadiusEstimates)
			return false;
		
		return true;
	}
	
	
	public static RvCircleSearchElement getMoreTrusty(@NotNull RvCircleSearchElement cse1, @NotNull RvCircleSearchElement cse2) {
		
		int nbPts1 = !RvUtil.isNullOrEmpty(cse1.pointsIndices) ? cse1.pointsIndices.size() : 0;
		int nbPts2 = !RvUtil.isNullOrEmpty(cse2.pointsIndices) ? cse2.pointsIndices.size() : 0;
		
		// A tie, including two empty or null lists, returns null, and isSimilar then uses the
		// larger radius.
		return (nbPts2 == nbPts1) ? null : ((nbPts2 > nbPts1) ? cse2 : cse1);
	}

	
	public static RvCircleSearchElement getMoreTrusty(@NotNull List<RvCircleSearchElement> list) {
		
		if (RvUtil.isNullOrEmpty(list))
			return null;

		RvCircleSearchElement trustiest = list.get(0);
		
		// Stays false when every comparison ties, so null is returned instead of the first
		// element.
		boolean bFoundAtLeastATrustyOne = false;
		for (int i=1; i<list.size(); i++) {
			RvCircleSearchElement trustiestAmongTheseTwo = getMoreTrusty(trustiest, list.get(i));
			
			if (trustiestAmongTheseTwo != null) {
				bFoundAtLeastATrustyOne = true;
				trustiest = trustiestAmongTheseTwo;
			}
		}
		
		return (bFoundAtLeastATrustyOne) ? trustiest : null;
	}
}
