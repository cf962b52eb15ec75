package util.gen;

import algo.IRvRegion.IntersectState;
import algo.primitives.RvAlgoSegment;

import java.text.MessageFormat;
import java.util.List;
import java.util.function.BiPredicate;

import tuples.Point2;
import tuples.Points;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Points.Point4f;
import tuples.Vectors.Vector2d;

import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * Defines a 2D bounding box.
 * <p>
 * The purpose of this class is define the smallest rectangle that has its sides parallel with the global X,Y 2D axis.
 * </p>
 *
 */
public class RvBoundingBox2D
{

	// FIELDS
	// =========================================================================================

	/**
	 * The minimum point 
	 */
	private Point2d m_BBmin = new Point2d();
	
	/**
	 * The maximum point
	 */
	private Point2d m_BBmax = new Point2d();
	

	// METHODS 
	// =========================================================================================

	/**
	 * @return the point corresponding of a corner of the bounding box.
	 * <p> The point "min" is for the corner number 0
	 * </p>
	 * <p> The point "max" is for the corner number 2
	 * </p>
	 * @param cpt the corner index (0 or 1 or 2 or 3)
	 */	
	public Point2d corner(int cpt)
	{
		// An empty box has no corners; any index other than 0 to 3 also yields null.
		if ( ! isValid() ) return null;
		Point2d corner=null;
		if(cpt==0)
		{
			corner=new Point2d(m_BBmin.x, m_BBmin.y);
		}
		else if(cpt==1)
		{
			corner=new Point2d(m_BBmax.x, m_BBmin.y);
		}
		else if(cpt==2)
		{
			corner=new Point2d(m_BBmax.x, m_BBmax.y);
		}
		else if(cpt==3)
		{
			corner=new Point2d(m_BBmin.x, m_BBmax.y);
		}
		return corner;
	}


	public Point2d min(){
		if ( ! isValid() ) return null;
		// Returns the internal point, so changes made by the caller alter this box.
		return m_BBmin;
	}
	
	public Point2d max(){
		if ( ! isValid() ) return null;
		return m_BBmax;
	}

	public Point2d center(){
		if ( ! isValid() ) return null;
		return RvUtilGeom.centre(m_BBmin,m_BBmax);
	}

	public double lengthX() {
		// On an empty box this is negative infinity, since no validity check is made.
		return m_BBmax.x - m_BBmin.x;
	}

	public double lengthY() {
		return m_BBmax.y - m_BBmin.y;
	}

	public double lengthMax() {
		return Math.max(lengthX(), lengthY());
	}
	
	public double getBoundingRadius() {
		// An empty box gets radius 0 instead of a distance between null points.
		if(!isValid(this) )
			return 0.;
		return RvUtilGeom.distance(center(),corner(0));
	}

	/**
	 * The empty state set by clear() is recognised by any one infinite bound left untouched by
	 * add().
	 */
	public boolean isValid() {
		if (m_BBmin.x == Double.POSITIVE_INFINITY ) return false;
		if (m_BBmin.y == Double.POSITIVE_INFINITY ) return false;
		if (m_BBmax.x == Double.NEGATIVE_INFINITY ) return false;
		if (m_BBmax.y == Double.NEGATIVE_INFINITY ) return false;
		return true;
	}

	static public boolean isValid(RvBoundingBox2D BB) {
		if( BB == null || ! BB.isValid() )
			return false;
		return true;
	}
	
	/**
	 * Inflates the bounding box by the same value along X and Y.
	 * 
	 * @param val the inflation gap between the min and max points of the bounding box 
	 */	
	public void inflate(double val){
		Vector2d inflater = new Vector2d(val, val);
		inflate(inflater);
	}

	/**
	 * Inflates the bounding box along X and Y.
	 * 
	 * @param valX the inflation gap along X between the min and max points of the bounding box  
	 * @param valY the inflation gap along Y between the min and max points of the bounding box
	 */
	public void inflate(double valX, double valY) {
		Vector2d inflater = new Vector2d(valX, valY);
		inflate(inflater);
	}

	/**
	 * Inflates the bounding box along X and Y.
	 * 
	 * @param inflater : the vector with the different values of growth for the couple points min / max
	 */
	public void inflate(Vector2d inflater) {
		// A negative inflater shrinks the box and can make min exceed max; isValid() does not
		// detect that.
		m_BBmin.sub(inflater);
		m_BBmax.add(inflater);
	}

	// CONSTRUCTORS 
	// =========================================================================================

	/**
	 * An instance of "BBox", cleared
	 */
	public RvBoundingBox2D() {
		// Starting from +inf/-inf bounds lets the first add() set both min and max to the added
		// point.
		clear();
	}	

	/**
	 * An instance of "BBox", setting min and max values to another one
	 * @param from the other "Bbox" instance
	 */
	public RvBoundingBox2D(RvBoundingBox2D from) {
		m_BBmin.set(from.m_BBmin);
		m_BBmax.set(from.m_BBmax);
	}

	/**
	 * An instance of "BBox", setting min and max values to : center +/- half the size of the side of the box
	 * @param C the center of the box
	 * @param size the side of the box
	 */
	public RvBoundingBox2D(Point2 C, double size) {
		this();
		double hs = 0.5 * size;
		add( C.xd()-hs, C.yd()-hs );
		add( C.xd()+hs, C.yd()+hs );
	}

	/**
	 * Clears a bounding box by setting the min point to infinity and the max point to minus infinity
	 */
	public void clear() {
		m_BBmin.set( Double.POSITIVE_INFINITY , Double.POSITIVE_INFINITY);
		m_BBmax.set( Double.NEGATIVE_INFINITY , Double.NEGATIVE_INFINITY);
	}

	
	// ADD
	// -----------------------------------------------------------------------------------------
	
	/**
	 * Adds a point with its 2 coordinates (x and y)
	 * <p>
	 * A coordinate replaces the one of the min point if it is lower, and the one of the max point if it is greater.
	 * </p>
	 * @param x : the point coordinate along X
	 * @param y : the point coordinate along Y
	 */
	public void add( double x, double y ) {
		// Comparisons are false for NaN, so a NaN coordinate leaves the bounds unchanged.
		if ( x < m_BBmin.x ) m_BBmin.x = x;
		if ( y < m_BBmin.y ) m_BBmin.y = y;

		if ( x > m_BBmax.x ) m_BBmax.x = x;
		if ( y > m_BBmax.y ) m_BBmax.y = y;
	}

	/**
	 * Adds a Point2d
	 * @param P Point2d
	 */
	public void add( Points.Point2d P ) {
		add(P.x,P.y);
	}

	/**
	 * Adds a Point2f
	 * @param P Point2f
	 */
	public void add( Points.Point2f P ) {
		add(P.x, P.y);
	}

	/**
	 * Adds a Point3d
	 * @param P Point3d
	 */
	public void add( Points.Point3d P ) {
		add(P.x, P.y);
	}

	public void add( Points.Point3f P ) {
		add(P.x, P.y);
	}

	/**
	 * Adds a Point4f
	 * @param P Point4f
	 */
	public void add(Points.Point4f P ) {
		add(P.x, P.y);
	}

	public void add(Iterable<?> points ) {
		this.add(points, (short[])null, (RvCartesianSystem)null);
	}

	/**
	 * 
	 * @param points
	 * @param cartesian ="le repere general" => le "systeme global" vaut null 
	 */
	public void add(Iterable<?> points, RvCartesianSystem cartesian) {
		this.add(points, (short[])null, cartesian);
	}
	public void add(
			Iterable<?> points,
			short[] pointsActifs, // "filtre reseau"
			RvCartesianSystem cartesian // systeme cartesian associe aux points, par defaut c'est le systeme "global" 
			) {
		
		if(RvUtil.isNullOrEmpty(points))
			return;
		
		BiPredicate<Object,double[]> visitor = RvUtil.getPointParser(points) ;
		if(visitor == null)
			return;
		
		int ctr = 0 ;
		double[] coord = new double[3];
		for(Object record : points) {
			// pointsActifs, when given, must be at least as long as points; only entries equal to
			// 1 are kept, and ctr advances for every record.
			if(pointsActifs == null || pointsActifs[ctr] == 1) { 
				if(visitor.test(record, coord)) {
					
					// Both local coordinates are taken from the same global triple, so x and y
					// stay in one system.
					double x = (cartesian!=null)?cartesian.getLocalX(coord[0],coord[1],coord[2]):coord[0];
					double y = (cartesian!=null)?cartesian.getLocalY(coord[0],coord[1],coord[2]):coord[1];
					
					add(x, y);
				}
			}
			ctr++;
		}
	
	}


	/**
	 * adds a Bounding Box
	 * @param BB : a Bounding Box
	 */
	public void add(RvBoundingBox2D BB )
	{
		// Adding an empty box is a no-op; otherwise its two corners suffice to enclose it.
		if( !RvBoundingBox2D.isValid(BB) ) return;
		add( BB.min() );
		add( BB.max() );
	}

	
	/**
	 * Gets the distance to an other bbox (special bbox updated/ extruded)
	 */	
	public double distanceTo_raw(RvBoundingBox2D bb )
	{
		// Only axes with a positive gap contribute, so overlapping boxes are at distance 0 and
		// boxes apart on both axes get the corner-to-corner length.
		Point2d vOverlap = signedOverlap_raw(bb);

		vOverlap.x = Math.max(0, vOverlap.x);
		vOverlap.y = Math.max(0, vOverlap.y);

		return Math.sqrt(vOverlap.x*vOverlap.x + vOverlap.y*vOverlap.y);
	}	

	/**
	 * @param x
	 * @param y
	 * @return la distance positive au bord du box
	 */
	public double distanceTo_raw(double x, double y ){
		
		return Math.max(distanceToSigned_raw( x,  y ), 0);
	}

	/**
	 * 
	 * @param x
	 * @param y
	 * @return la distance signe au bord du box
	 */
	public double distanceToSigned_raw(double x, double y )
	{
		// An empty box is infinitely far from any point, so distanceTo_raw also returns infinity
		// for it.
		if (!isValid())
			return Double.POSITIVE_INFINITY;

		double xmin = m_BBmin.x;
		double ymin = m_BBmin.y;
		double xmax = m_BBmax.x;
		double ymax = m_BBmax.y;

		double x_xmax = x-xmax;
		double x_xmin = x-xmin;
		double y_ymax = y-ymax;
		double y_ymin = y-ymin;

		double mindx = Math.min( Math.abs(x_xmax), Math.abs(x_xmin) );
		double mindy = Math.min( Math.abs(y_ymax), Math.abs(y_ymin) );

		// si a l'interieur du box
		if ((	x_xmin >= 0.0	&&
				x_xmax <= 0.0	&&
				y_ymin >= 0.0	&&
				y_ymax <= 0.0	))
		{
			// Inside (borders included) the result is minus the distance to the nearest side, so a
			// point on a side gives 0.
			return -Math.min(mindx, mindy);
		}
		else
		{
			// An axis only contributes when the point lies outside the slab on that axis;
			// otherwise the nearest side on that axis does not matter.
			double dx = ( (x_xmax > 0.0) || (x_xmin < 0.0) ) ? (mindx) : (0.0);
			double dy = ( (y_ymax > 0.0) || (y_ymin < 0.0) ) ? (mindy) : (0.0);
			return Math.sqrt( dx*dx + dy*dy );
		}

	}

	/**
	 * Gets the signed overlap between two bounding boxes.
	 * @param bb the other/second bounding box
	 * @return a Point2d where x is the gap between the bounding boxes along the x axis, same for y axis <br/>
	 * For each, value is positive if the bounding boxes do not overlap along that axis. It is negative (minus the overlap length) if they do
	 */
	public Point2d signedOverlap_raw( RvBoundingBox2D bb )
	{
		// The union's extent minus both extents gives the gap per axis: boxes [0,2] and [5,6] on X
		// give 6-2-1=3 (gap), while [0,4] and [3,6] give 6-4-3=-1 (overlap of 1).
		RvBoundingBox2D outerBB = new RvBoundingBox2D(this);
		outerBB.add(bb);
		Point2d vOverlap = new Point2d();

		vOverlap.x = outerBB.lengthX() - this.lengthX() - bb.lengthX();
		vOverlap.y = outerBB.lengthY() - this.lengthY() - bb.lengthY();

		return vOverlap;		
	}
	
	// TOPOLOGY
	// -----------------------------------------------------------------------------------------
	
	/**
	 * Tests the interior of a bounding box.
	 * @param x  coordinate
	 * @param y  coordinate
	 * @return true if the point is contained by the bounding box (borders included). <br>
	 */
	public boolean contains (double x, double y ) {

		if (!isValid())
			return false;

		if ( x < m_BBmin.x ) return false;
		if ( y < m_BBmin.y ) return false;
		if ( x > m_BBmax.x ) return false;
		if ( y > m_BBmax.y ) return false;
		return true;
	}

	/**
	 * Returns the presence or not of the bounding box is within an alternative bounding box.
	 * @param bb second bounding box
	 * @return one uses the information of {@link IntersectState} enum:
	 * <p> * INCLUDED : the second bounding box is entirely inside this bounding box
	 * <p> * EXCLUDED : the second bounding box is entirely outside this bounding box
	 * <p> * PARTIALLY : the second bounding box crosses this bounding box,
	 */
	public IntersectState contains3_raw ( RvBoundingBox2D bb )
	{
		// Both boxes must be valid: min() and max() return null on an empty box and the field
		// reads below would then throw.
		Point2d vMin = bb.min(); 
		Point2d vMax = bb.max();

		// Checked first because an included box also passes the per-axis tests below and would
		// otherwise be reported as PARTIALLY.
		if( vMin.x >= m_BBmin.x && vMax.x <= m_BBmax.x && 
				vMin.y >= m_BBmin.y && vMax.y <= m_BBmax.y	){ 
			return IntersectState.INCLUDED;
		}

		
		// on peut sortir des que l'un des axes d'intersection est vide
		double maxgauche = Math.max(m_BBmin.x, vMin.x);						// plus a gauche ( le + grand des extremes de gauche )
		double mindroit = Math.min(m_BBmax.x, vMax.x);								// plus a droite ( le + petit des extremes de droite )
		// Boxes that only touch on a side have maxgauche equal to mindroit and are reported
		// PARTIALLY, not EXCLUDED.
		if(maxgauche > mindroit){// si le + a gauche est + a droite que le + a droite => vide 
			return IntersectState.EXCLUDED;
		}

		maxgauche = Math.max(m_BBmin.y, vMin.y);						// plus a gauche ( le + grand des extremes de gauche )
		mindroit = Math.min(m_BBmax.y, vMax.y);								// plus a droite ( le + petit des extremes de droite )
		if(maxgauche > mindroit){// si le + a gauche est + a droite que le + a droite => vide 
			return IntersectState.EXCLUDED;
		}

		return IntersectState.PARTIALLY;
	}

	/**
	 * Returns if a line intersects a bounding box.
	 * @param line a closed line can be given by repeating the first point
	 * @param bCloseLine is the line polygonal closed ? 
	 * @return true if the line and the bb intersect
	 */
	public boolean intersectsLine_raw( List<Point2d> line, boolean bCloseLine) {

		if( !isValid() )
			return false;

		if(RvUtil.isNullOrEmpty(line))
			return false;

		// A single point has no segment, so it counts as intersecting only when the box contains
		// it.
		if(line.size() == 1) {
			Point2d P = line.get(0);
			return contains(P.x,P.y);
		}

		int nbVertices = line.size();
		// A closed line adds the segment from the last vertex back to the first through the modulo
		// below; an open one stops one short.
		int n = (bCloseLine) ? nbVertices : nbVertices - 1;
		for(int i = 0 ; i< n ; i++) {
			Point2d P1 = line.get(i);
			Point2d P2 = line.get((i + 1) % nbVertices) ;
			if(intersectsSegment_raw(P1.x, P1.y, P2.x, P2.y)) {
				return true ;
			}
		}

		return false;
	}

	/**
	 * Returns if a segment intersects a bounding box.
	 * @param x1,y1,x2,y2 the coordinates of both vertices of the segment
	 * @return true if the segment and the bb intersect
	 */
	public boolean intersectsSegment_raw(double x1, double y1, double x2, double y2) {

		if( !isValid() )
			return false;

		// A segment wholly inside crosses no side, so the end-point tests are needed before the
		// four side tests.
		if(this.contains(x1,y1)) // les extremites sont a l'interieur
			return true;

		if(this.contains(x2,y2)) // les extremites sont a l'interieur
			return true;

		// inters sur l'axe x a gauche
		if( RvAlgoSegment.intersectionEntreSegments(x1,y1,x2,y2,
					m_BBmin.x, m_BBmin.y, // vertice min
					m_BBmin.x, m_BBmax.y) // vertice max
			)
		{
			return true;
		}

		// inters sur l'axe x a droite
		if(RvAlgoSegment.intersectionEntreSegments(x1,y1,x2,y2,
					m_BBmax.x, m_BBmin.y, // vertice min
					m_BBmax.x, m_BBmax.y) // vertice max
		)
		{
			return true;
		}

		// inters sur l'axe y en haut
		if(RvAlgoSegment.intersectionEntreSegments(x1,y1,x2,y2,
					m_BBmin.x, m_BBmax.y, // vertice min
					m_BBmax.x, m_BBmax.y) // vertice max
			)
		{
			return true;
		}

	// inters sur l'axe y en bas	
		if(RvAlgoSegment.intersectionEntreSegments(x1,y1,x2,y2,
						m_BBmin.x, m_BBmin.y, // vertice min
						m_BBmax.x, m_BBmin.y) // vertice max
			)
		{
			return true;
		}

		return false;
	}


	// ADDLIST
	// -----------------------------------------------------------------------------------------

	/**
	 * Enriches the bounding box from a set of points
	 * <p>
	 * The points are supposed to be in the local cartesian system.
	 * </p>
	 *
	 * @param points : a list of points
	 */
	public void addList2d( List<Point2d> points) {
		for (Point2d P : points ) {
			this.add(P.x, P.y);
		}
	}

	public void addList2f( List<Point2f> points) {
		for (Point2f P : points ) {
			this.add(P);
		}
	}

	
	/**
	 * Enriches the bounding box from a set of points
	 * cartesian is the local cartesian system and corresponding local bounding box
	 * points have to be in cartesian system
	 * @param points
	 * @param cartesian ="le repere general" => le "systeme global" vaut null 
	 */
	public void addList3d( List<Point3d> points,  RvCartesianSystem cartesian)	
	{
		if(cartesian==null)
		{
			for (Point3d P : points ) 
			{
				this.add( P);
			}
			return;
		}

		Point3d Plocal=new Point3d();
		for ( Point3d P : points)
		{
			// Plocal is reused for every point; add copies only its x and y, so overwriting it is
			// harmless.
			cartesian.globalToLocal( P.x, P.y, P.z, Plocal);
			this.add( Plocal);
		}
	}


	/**
	 * Enriches the bounding box from a set of points
	 * <p>
	 * The points are supposed to be in the local cartesian system.
	 * </p>
	 * 
	 * @param points   : a list of points * <p> If "cartesian" in null, the points are supposed to be in the global cartesian system. </p>
	 * @param cartesian : the local cartesian system
	 */	
	public void addList3f( List<Point3f> points, RvCartesianSystem cartesian )
	{
		if(cartesian==null)
		{
			for (Point3f P : points ) 
			{
				this.add( P);
			}
			return;
		}

		Point3d Plocal=new Point3d();
		for ( Point3f P : points)
		{
			cartesian.globalToLocal( P.x, P.y, P.z, Plocal);
			this.add( Plocal);
		}
	}


	/**
	 * Enriches the bounding box from a set of points
	 * <p>
	 * The points are supposed to be in the local cartesian system.
	 * </p>
	 * 
	 * @param points   : a list of points * <p> If "cartesian" in null, the points are supposed to be in the global cartesian system. </p>
	 * @param cartesian : the local cartesian system
	 */	
	public void addList4f( List<Point4f> points, RvCartesianSystem cartesian ){

		if(cartesian==null){
			for (Point4f P : points ) {
				this.add(P);
			}
			return;
		}

		Point3d Plocal=new Point3d();
		for ( Point4f P : points){
			cartesian.globalToLocal(P.x, P.y, P.z, Plocal);
			this.add(Plocal);
		}
	}

	/**
	 * Enriches the bounding box from a set of points
	 * 
	 * <p>
	 * The points are supposed to be in the local cartesian system.
	 * </p>
	 * 
	 * @param points   : a list of points * <p> If "cartesian" in null, the points are supposed to be in the global cartesian system. </p>
	 * @param cartesian : the local cartesian system
	 */	
	public void addListSpatialIndexingRecord( List<IRvSpatialIndexingRecord> points, RvCartesianSystem cartesian ){

		if(cartesian==null){
			for (IRvSpatialIndexingRecord P : points ) {
				this.add( P.getX(), P.getY());
			}
			return;
		}

		Point3d Plocal=new Point3d();
		for ( IRvSpatialIndexingRecord P : points){
			cartesian.globalToLocal( P.getX(), P.getY(),P.getZ(), Plocal);
			this.add( Plocal );
		}
	}

	@Override
	public String toString() {
		// Prints null bounds for an empty box.
		return MessageFormat.format("from {0} to {1}", min(), max());
	}
	
	public void getMinMax( Point2d min, Point2d max )
	{
		min.set( min());
		max.set( max());
	}

	/**
	 * @return the area of the bb
	 */
	public double area() {
		// Throws on an empty box because min() and max() return null.
		Vector2d ext = this.extant();
		return ext.x * ext.y ;
	}

	/**
	 * Returns the vector which gather max and min values.
	 * @return Vector2d
	 */
	public Vector2d extant() {
		return RvUtilGeom.soustrait(max(), min());
	}
	
	/**
	 * Calculates the area of the overlap between two bounding boxes. 
	 * @param bbA first bounding box
	 * @param bbB second bounding box
	 * @return the area of intersection between the two bounding boxes. Zero if they are not overlapping or if one of them is not valid.
	 */
	static public double calculateOverlapArea(RvBoundingBox2D bbA, RvBoundingBox2D bbB)
	{
		if(!RvBoundingBox2D.isValid(bbA) || !RvBoundingBox2D.isValid(bbB))
			return 0.;

		final Point2d minA = bbA.min();
		final Point2d minB = bbB.min();
		final Point2d maxA = bbA.max();
		final Point2d maxB = bbB.max();

		double dX = Math.min(maxB.x, maxA.x) - Math.max(minB.x, minA.x);
		double dY = Math.min(maxB.y, maxA.y) - Math.max(minB.y, minA.y);

		// Negative extents mean disjoint boxes; clamping keeps the area at 0, and touching boxes
		// also give 0.
		return Math.max(dX, 0.0)*Math.max(dY, 0.0);
	}
	
	/**
	 * @return the bounding box that is the overlap between two bounding boxes. 
	 * Null if they are not overlapping.
	 * @param bbA first bounding box
	 * @param bbB second bounding box
	 */
	public static RvBoundingBox2D overlap(RvBoundingBox2D bbA, RvBoundingBox2D bbB)
	{
		RvBoundingBox2D overlap = new RvBoundingBox2D();
		
		if(!RvBoundingBox2D.overlap(bbA, bbB , overlap))
			return null;
		
		return overlap;
	}

	/**
	 * @return true If the bounding boxes have an overlap. 
	 * @param bbA first bounding box
	 * @param bbB second bounding box
	 * @param overlap : the overlap bounding box of the two ones
	 */
	public static boolean overlap(RvBoundingBox2D bbA, RvBoundingBox2D bbB, RvBoundingBox2D overlap)
	{
		// Cleared first so that on a false return the output box is left empty rather than holding
		// stale bounds.
		overlap.clear();
		if(!RvBoundingBox2D.isValid(bbA) || !RvBoundingBox2D.isValid(bbB))
			return false;

		final Point2d minA = bbA.min();
		final Point2d minB = bbB.min();
		final Point2d maxA = bbA.max();
		final Point2d maxB = bbB.max();

		double overlapminX = Math.max(minB.x, minA.x);
		double overlapminY = Math.max(minB.y, minA.y);
		double overlapmaxX = Math.min(maxB.x, maxA.x);
		double overlapmaxY = Math.min(maxB.y, maxA.y);

		double dX = overlapmaxX-overlapminX;
		double dY = overlapmaxY-overlapminY;

		// Zero width or height is still an overlap, so touching boxes yield a degenerate box.
		if((dX<0) || dY<0)return false;

		overlap.add(overlapminX, overlapminY);
		overlap.add(overlapmaxX, overlapmaxY);

		return true;
	}



}
