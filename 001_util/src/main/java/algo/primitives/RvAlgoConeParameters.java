/*
 * Builds a truncated cone from scalar parameters and turns it into an indexed mesh. The cone can
 * be offset between its two ends and can have sheared end sections. getConeParameters fills the
 * fields and places the bottom and top pivots symmetrically about the origin. It then derives each
 * section plane's normal from its shear angles and samples both sections by projecting a unit
 * circle along z onto those planes. Finally it caches the ring points, top ring first, together
 * with radial side normals. getMesh only reads those cached arrays, so it needs an instance
 * produced by getConeParameters.
 */
package algo.primitives;

import algo.detection.RvAlgoCircle;

import java.util.ArrayList;
import java.util.List;

import tuples.Points.Point2f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector2f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

public class RvAlgoConeParameters
{

	
	/**
	 * BOTTOM and TOP select the section sampled by getSectionLocal and index the bWithSections
	 * flags in getMesh.
	 */
	public static final int BOTTOM		= 0;
	public static final int TOP	= 1;
	/**
	 * Direction along which circle points are projected onto a section plane; z is the axis of an
	 * unsheared cone.
	 */
	private static final Vector3d DEFAULT_AXIS = new Vector3d(0,0,1);


	// Outer side infos
	public float 		m_diameterTop = 0;
	public float 		m_diameterBottom = 0;
	public float 	m_xOffset = 0;
	public float	m_yOffset = 0;
	public float		m_height = 0;
	/**
	 * Set only when both offsets are zero; otherwise it keeps 0.
	 */
	public float 		m_halfAngle  = 0;
	// outer side Shears
	public float 		m_xTopShear  = 0,
	m_yTopShear  = 0,
	m_xBottomShear  = 0,
	m_yBottomShear  = 0;

	// System axe
	public RvCartesianSystem	m_axisCartesian = null;
	
	/**
	 * Section plane normals derived from the shear angles; with zero shear, bottom is (0,0,-1) and
	 * top is (0,0,1).
	 */
	public Vector3d		m_nBottomLocal		= null;
	public Vector3d		m_nTopLocal		= null;
	
	public float	m_axisLength; // length from bottom point to top point

	/**
	 * One radial normal per ring position, shared by the top and bottom rings.
	 */
	public Vector3f calculatedNormals[];
	/**
	 * Holds 2*nbSubdivSection points: indices 0..n-1 are the top ring and n..2n-1 are the bottom
	 * ring.
	 */
	public Point3f calculatedPoints[];
	public int calculatedNbPoints, calculatedNbTriangles;
	public int nbSubdivSection;
	public Point3f cercleProjTopSeed, cercleProjBotSeed;
	public Point3f bottomPointLocal, topPointLocal;


	public static RvAlgoConeParameters getConeParameters(float diameterTop, float diameterBottom,
			float xOffset, float yOffset, float	height,
			float xTopShear, float yTopShear, float xBottomShear, float yBottomShear, int nbSubdivSection )
	{
		RvAlgoConeParameters params = new RvAlgoConeParameters();
		params.m_diameterTop = diameterTop ;
		params.m_diameterBottom = diameterBottom ;
		params.m_xOffset = xOffset	;
		params.m_yOffset = yOffset ;
		params.m_height = height	;
		params.m_xTopShear = xTopShear ;
		params.m_yTopShear = yTopShear ;
		params.m_xBottomShear = xBottomShear ;
		params.m_yBottomShear = yBottomShear ;
		
		params.nbSubdivSection = nbSubdivSection;
		
		// Pivots are symmetric about the origin: height 10 and xOffset 2 give bottom (-1,0,-5) and
		// top (1,0,5).
		params.bottomPointLocal = new Point3f (
				-params.m_xOffset/2,
				-params.m_yOffset/2, 
				-params.m_height/2);
		params.topPointLocal = new Point3f (
				+params.m_xOffset/2,
				+params.m_yOffset/2, 
				+params.m_height/2);
		
		Vector3f nAxisLocal = RvUtilGeom.vecteur(params.bottomPointLocal, params.topPointLocal);
		params.m_axisLength = nAxisLocal.length();
		nAxisLocal.normalize();


		// Angle between the axis and the line from the bottom rim to the top rim at +x. Diameters
		// 4 (bottom) and 2 (top) with height 10 give vector (-1,0,10), so the angle is
		// acos(10/sqrt(101)), about 0.0997 rad.
		if((xOffset==0)&&(yOffset==0))
		{
			Point3f pointOnBottomDiameter = new Point3f(diameterBottom/2f,0,-height/2f);	
			Point3f pointOnTopDiameter = new Point3f(diameterTop/2f,0,height/2f);	
			Vector3f nAxisDia2Dia	=RvUtilGeom.vecteur(pointOnBottomDiameter,pointOnTopDiameter);
			params.m_halfAngle	=nAxisDia2Dia.angle(nAxisLocal);
			
		}

		// Each shear angle tilts a unit x or y vector out of the xy plane; their cross product is
		// the tilted normal, negated for the bottom so it faces away from the top.
		Vector3d iPrimeBottom	= new Vector3d(Math.cos(params.m_xBottomShear),0,Math.sin(params.m_xBottomShear));
		Vector3d jPrimeBottom	= new Vector3d(0,Math.cos(params.m_yBottomShear),Math.sin(params.m_yBottomShear));
		params.m_nBottomLocal		= RvUtilGeom.produitVectoriel(iPrimeBottom,jPrimeBottom);
		params.m_nBottomLocal		.scale(-1);
		
		Vector3d iPrimeTop		= new Vector3d(Math.cos(params.m_xTopShear),0,Math.sin(params.m_xTopShear));
		Vector3d jPrimeTop		= new Vector3d(0,Math.cos(params.m_yTopShear),Math.sin(params.m_yTopShear));
		params.m_nTopLocal		= RvUtilGeom.produitVectoriel(iPrimeTop,jPrimeTop);
		
		params.m_axisCartesian = new RvCartesianSystem();
		params.m_axisCartesian.setVerticalAxis( nAxisLocal, false);
		params.m_axisCartesian.setOrigin(params.bottomPointLocal);
		
		// calculatedPoints is still null here, so these calls reach the static sampler; if it
		// returns null, the get(0) below throws NullPointerException.
		List<Point3f> cercleProjBottomLocal = params.getSectionLocal( BOTTOM );
		List<Point3f> cercleProjTopLocal = params.getSectionLocal(TOP);

		params.cercleProjTopSeed = cercleProjTopLocal.get(0);
		params.cercleProjBotSeed = cercleProjBottomLocal.get(0);
		
		// initializing all the points
		int nbPointsPerSection = params.nbSubdivSection;
		params.calculatedNbPoints = nbPointsPerSection * 2;
		params.calculatedPoints= new Point3f[params.calculatedNbPoints];
		params.calculatedNbTriangles = 2 * nbSubdivSection + 2 * nbSubdivSection;

		for(int i = 0 ; i < nbPointsPerSection ; i++)
		{
			Point3f tmp = cercleProjTopLocal.get(i);
			params.calculatedPoints[i]= new Point3f(tmp);
		}
		for(int i = 0 ; i < nbPointsPerSection ; i++)
		{
			Point3f tmp = cercleProjBottomLocal.get(i);
			params.calculatedPoints[i+nbPointsPerSection]= new Point3f(tmp);
		}

		Vector2f[] normals_local;
		
		// A count of 24 uses RvAlgoCircle's precomputed tables; the faces in getMesh index these
		// normals by ring position, so their count must match nbSubdivSection.
		if(nbSubdivSection == 24)
		{
			normals_local=RvAlgoCircle.normals_default;
		}
		else
		{
			normals_local=RvAlgoCircle.getUnitCircleNormals(nbPointsPerSection);
		}
		params.calculatedNormals=new Vector3f[normals_local.length];
		for (int i=0;i<normals_local.length;i++)
		{
			Vector2f normal_local=normals_local[i];
			// Side normals are horizontal (z = 0), whatever the taper or shear.
			params.calculatedNormals[i]=new Vector3f(normal_local.x,normal_local.y,0);
		}
		
		
		
		
		return params;
	}

	
	/**
	 * Scales the unit circle by the section radius around the pivot in a horizontal plane. Each
	 * point is then intersected, along DEFAULT_AXIS, with the plane through the pivot with normal
	 * n. Returns null as soon as any intersection returns null.
	 */
	public static List<Point3f> getSectionLocal(int bottomOrTop, 
			Vector3d nTopLocal,
			Vector3d nBottomLocal,
			float diameterTop,
			float diameterBottom,
			float xOffset,
			float yOffset,
			float height,
			int nbSubdivSection
			)
	{
		List<Point3f> cercleProjLocal=new ArrayList<Point3f>( );

		float r = bottomOrTop==BOTTOM?(float)0.5*diameterBottom:(float)0.5*diameterTop;
		Vector3d n = (bottomOrTop==BOTTOM)?nBottomLocal:nTopLocal;
		
		List<Point2f> cercleUnitaire=(nbSubdivSection==24) ? RvAlgoCircle.circle_default		:RvAlgoCircle.getUnitCircle(nbSubdivSection);
		
		Point3d pivotLocal = bottomOrTop==BOTTOM
				?new Point3d(
						-xOffset/2,
						-yOffset/2, 
						-height/2)
				:new Point3d(
						+xOffset/2,
						+yOffset/2, 
						+height/2);

		// project each circle point along the default axis onto the sheared section plane
		for (Point2f Punit : cercleUnitaire)
		{
			Point3d P		= new Point3d(pivotLocal.x  +  r  *  Punit.x,pivotLocal.y  +  r  *  Punit.y,pivotLocal.z);
			Point3d inter 	= RvUtilGeom.intersectionDroitePlan(pivotLocal,n,P,DEFAULT_AXIS);
			if(inter==null)
			{
				return null;
			}
			cercleProjLocal.add(new Point3f(inter));			
		}
		
		return cercleProjLocal;
	}

	
	
	/**
	 * Once calculatedPoints exists, this returns the cached ring objects themselves, not copies.
	 */
	private List<Point3f> getSectionLocal(int bottomOrTop)
	{
		if(calculatedPoints!=null)
		{
			List<Point3f> vertices=new ArrayList<Point3f>();
			int offset = (bottomOrTop==TOP)?0:nbSubdivSection;
			for (int i = 0 ; i < nbSubdivSection ; i++)
			{
				vertices.add(calculatedPoints[i+offset]);
			}
			return vertices;
		}
		else
		{
			return getSectionLocal( bottomOrTop, 
					 m_nTopLocal, m_nBottomLocal,
					 m_diameterTop, m_diameterBottom,
					 m_xOffset, m_yOffset,
					 m_height, nbSubdivSection  );
		}
	}

	public RvPrimIndexedMesh getMesh(boolean bWithSections[])
	{
		// Null when the section normals were never set, i.e. when getConeParameters did not build
		// this instance.
		if(m_nTopLocal==null || m_nBottomLocal==null)
		{
			return null;
		}
		
		RvPrimIndexedMesh prim=new RvPrimIndexedMesh(null);
		prim.tabVerticesLocal=new Point3d[calculatedPoints.length];
		for (int i=0;i<calculatedPoints.length;i++)
		{
			prim.tabVerticesLocal[i]=new Point3d(calculatedPoints[i]);
		}

		// Two extra slots follow the side normals: index length holds the top cap normal and
		// length+1 the bottom cap normal.
		prim.tabNormalsLocal=new Vector3f[calculatedNormals.length+2];
		for (int i=0;i<calculatedNormals.length;i++)
		{
			prim.tabNormalsLocal[i]=calculatedNormals[i];
		}
		
		int indexN1=calculatedNormals.length-1 +1;
		int indexN2=calculatedNormals.length-1 +2;
		prim.tabNormalsLocal[indexN1]=new Vector3f(m_nTopLocal);
		prim.tabNormalsLocal[indexN1].normalize();
		prim.tabNormalsLocal[indexN2]=new Vector3f(m_nBottomLocal);
		prim.tabNormalsLocal[indexN2].normalize();
		prim.indexedGroups=new ArrayList<RvIndexedGroup>();
		RvIndexedGroup group=new RvIndexedGroup("");
		prim.indexedGroups.add(group);
		// Each side quad between ring positions i and i+1 becomes two triangles; the modulo wraps
		// the last quad back to position 0. With n = 24 and i = 23, the first triangle uses
		// vertices 47, 24 and 23.
		for (int i=0;i<nbSubdivSection;i++)
		{

			RvIndexedFace face=new RvIndexedFace();
			group.addFace(face);
			face.addVertexIndex(nbSubdivSection+ i);
			face.addNormalIndex(i);

			face.addVertexIndex(nbSubdivSection+(i+1)%nbSubdivSection);
			face.addNormalIndex((i+1)%nbSubdivSection);

			face.addVertexIndex(i);
			face.addNormalIndex(i);
			
			face=new RvIndexedFace();
			group.addFace(face);
			face.addVertexIndex(nbSubdivSection+(i+1)%nbSubdivSection);
			face.addNormalIndex((i+1)%nbSubdivSection);

			face.addVertexIndex((i+1)%nbSubdivSection);
			face.addNormalIndex((i+1)%nbSubdivSection);

			face.addVertexIndex(i);
			face.addNormalIndex(i);
		}

		boolean bWithTop=true;
		boolean bWithBottom=true;
		
		// A non-null array must have at least two entries; null keeps both caps.
		if(bWithSections!=null)
		{
			bWithTop=bWithSections[TOP];
			bWithBottom=bWithSections[BOTTOM];
		}

		if(bWithTop)
		{

			// The top cap is a single polygon over vertices 0..n-1 in ring order.
			RvIndexedFace face=new RvIndexedFace();
			group.addFace(face);
			for (int j=0;j<nbSubdivSection;j++)
			{
				face.addVertexIndex(j);
				face.addNormalIndex(indexN1);
			}
		}
		if(bWithBottom)
		{
			// The bottom cap walks from 2n-1 down to n, the reverse of the top's order, consistent
			// with its opposite-facing normal.
			RvIndexedFace face=new RvIndexedFace();
			group.addFace(face);
			for (int j=0;j<nbSubdivSection;j++)
			{
				face.addVertexIndex(2*nbSubdivSection-1-j);
				face.addNormalIndex(indexN2);
			}		
		}
		// Compiled only after every face has been added.
		prim.compile();
		return prim;
	}

	

}
