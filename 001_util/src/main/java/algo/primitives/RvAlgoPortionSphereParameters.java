/*
 * Builds a triangulated spherical cap (a sphere portion cut by a plane) that stands on the z=0
 * plane with its apex at z=height, starting from the cap radius and the height. The constructor
 * does all the geometry work. It derives the sphere radius, samples stacked rings of points with
 * outward normals, and appends an apex point and a base-centre point. The two builders then read
 * those shared arrays. getPortionSphereGeometry turns them into a Java 3D IndexedTriangleArray
 * that getGeometry caches, and getMesh emits the same triangles as an RvPrimIndexedMesh with a
 * single group.
 */
package algo.primitives;

import algo.detection.RvAlgoCircle;

import java.util.ArrayList;
import java.util.List;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.IndexedTriangleArray;

import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.geom.RvUtilGeom;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

public class RvAlgoPortionSphereParameters
{
	/**
	 * Points are stored ring by ring: index i*nbPointsPerSection+j is point j of ring i, and the
	 * last two slots hold the apex and then the base centre. The normals array uses the same
	 * indices.
	 */
	private Vector3f[] calculatedNormals;
	private Point3f[] calculatedPoints;
	private int calculatedNbPoints;
	private int calculatedNbTriangles;
	private byte nbSubdivH;
	/**
	 * These counts are held as bytes, so point counts above 127 wrap when the constructor casts
	 * them.
	 */
	private byte nbPointsPerSection;
	
	private float m_radiusCap;
	private float m_height;
	private float m_radiusSphere;
	// length of segment CH where C is center of cap and H center sphere
	private float m_centerCapToSphere;
	
	private Geometry geom;
	
	/**
	 * When the constructor was not asked to build the geometry, it is built on the first call here
	 * and the same instance is returned afterwards.
	 */
	public Geometry getGeometry()
	{
		if (geom == null)
			geom = getPortionSphereGeometry();
		return geom;
	}
	public Vector3f[] getCalculatedNormals()
	{
		return calculatedNormals;
	}

	public Point3f[] getCalculatedPoints()
	{
		return calculatedPoints;
	}

	public int calculatedNbPoints()
	{
		return calculatedNbPoints;
	}

	public int calculatedNbTriangles()
	{
		return calculatedNbTriangles;
	}

	public float getCenterCapToCenterSphere()
	{
		return m_centerCapToSphere;
	}
	
	public float radiusSphere()
	{
		return m_radiusSphere;
	}
	public float radiusCap()
	{
		return m_radiusCap;
	}
	/**
	 * Height must be nonzero because it divides the sphere-radius formula, which comes from R² =
	 * radiusCap² + (R-height)². Example: radiusCap=3 and height=1 give a sphere radius of
	 * (9+1)/2=5 and a centre offset of 4.
	 */
	public RvAlgoPortionSphereParameters(float radiusCap, float height, int nbPointsPerSection, boolean bCalculateGeometry)
	{
		this.nbPointsPerSection = (byte)nbPointsPerSection;
		this.nbSubdivH = (byte)(int)(nbPointsPerSection * 0.5);
		
		m_radiusCap = radiusCap;
		m_height = height;
		m_radiusSphere = (radiusCap*radiusCap + height*height)/(2f*height);
		// hPrime places the sphere centre at z=-hPrime. It equals (radiusCap²-height²)/(2*height),
		// so the centre lies below the base plane only when height < radiusCap.
		double hPrime = m_radiusSphere - height;
		m_centerCapToSphere = (float)hPrime;
		
		double ratio = height/(m_radiusSphere*2f);
		
		// The ring count follows the cap's share of the sphere diameter, with a floor of 5.
		// Example: 32 points per ring and a ratio of 1/(2*5)=0.1 give 3.2, which truncates to 3
		// and is then raised to 5.
		this.nbSubdivH = (byte)(int)((float)this.nbPointsPerSection * ratio);
		if (this.nbSubdivH < 5)
			this.nbSubdivH = 5;
		
		// The two extra slots hold the apex and the base centre, so 5 rings of 32 points give 162
		// entries.
		this.calculatedPoints = new Point3f[this.nbSubdivH*this.nbPointsPerSection+1+1];
		this.calculatedNormals = new Vector3f[this.nbSubdivH*this.nbPointsPerSection+1+1];
		for(int i=0; i<this.nbSubdivH; ++i)
		{
			// Rings run from z=0 up to (nbSubdivH-1)/nbSubdivH of the height, and the apex point
			// closes the remaining gap. Ring 0 has radius sqrt(R²-hPrime²), which equals
			// radiusCap, so the base disk reuses that ring.
			double z = i*height/this.nbSubdivH;
			
			double r = Math.sqrt(m_radiusSphere*m_radiusSphere-(z+hPrime)*(z+hPrime));
			
			List<Point3f> lst = RvAlgoCircle.createCirclePolygon_Point3f(new Point3f(0,0,(float)z),RvUtilGeom.axisZf(), r, this.nbPointsPerSection);
			for (int j=0; j<this.nbPointsPerSection; ++j)
			{
				Point3f q = lst.get(j);
				this.calculatedPoints[i*this.nbPointsPerSection+j] = q;
				// This is the vector from the sphere centre (0,0,-hPrime) to the point, so once
				// normalised it is the outward sphere normal.
				this.calculatedNormals[i*this.nbPointsPerSection+j] = new Vector3f(q.x, q.y, q.z+m_centerCapToSphere);
				this.calculatedNormals[i*this.nbPointsPerSection+j].normalize();
			}
		}
		this.calculatedPoints[this.nbSubdivH*this.nbPointsPerSection] = new Point3f(0f,0f,height);
		this.calculatedPoints[this.nbSubdivH*this.nbPointsPerSection+1] = new Point3f(0f,0f,0f);
		// The apex normal points up. The base centre gets -Z, and every base-disk triangle takes
		// that normal at all three corners.
		this.calculatedNormals[this.nbSubdivH*this.nbPointsPerSection] = RvUtilGeom.axisZf();
		this.calculatedNormals[this.nbSubdivH*this.nbPointsPerSection+1] = new Vector3f(0,0,-1);
		
		// Each band between consecutive rings has two triangles per point, and the apex fan and
		// the base fan each add one triangle per point. With 5 rings of 32 points this is
		// 256+32+32=320 triangles, and both builders emit exactly that many.
		this.calculatedNbTriangles = 2*this.nbPointsPerSection*(this.nbSubdivH-1) + this.nbPointsPerSection + this.nbPointsPerSection ;
		this.calculatedNbPoints = this.calculatedPoints.length;

		if (bCalculateGeometry)
			geom = getPortionSphereGeometry();
	}
	/**
	 * Returns null only if no points exist. The index buffer holds three entries per triangle, and
	 * coordIndexCtr advances once per vertex, ending at 3*calculatedNbTriangles.
	 */
	private Geometry getPortionSphereGeometry()
	{
		if (this.calculatedPoints == null)
			return null;
		
		int nbTriangles = calculatedNbTriangles;
		IndexedTriangleArray ita = new IndexedTriangleArray(calculatedPoints.length, GeometryArray.COORDINATES | GeometryArray.NORMALS, 3*nbTriangles); 
		ita.setCoordinates(0, calculatedPoints);
		ita.setNormals(0, calculatedNormals);
		int coordIndexCtr = 0;
		
		// Each quad between ring i and ring i+1 is split into (i,j),(i,j+1),(i+1,j) and
		// (i,j+1),(i+1,j+1),(i+1,j). The modulo wraps the last point back to point 0 of the ring.
		for(int i=0; i<nbSubdivH-1; ++i)
		{
			for (int j=0; j<nbPointsPerSection; ++j)
			{
				ita.setCoordinateIndex(coordIndexCtr, i*nbPointsPerSection+j);
				ita.setNormalIndex(coordIndexCtr, i*nbPointsPerSection+j);
				coordIndexCtr++;

				ita.setCoordinateIndex(coordIndexCtr, i*nbPointsPerSection+(j+1)%nbPointsPerSection);
				ita.setNormalIndex(coordIndexCtr, i*nbPointsPerSection+(j+1)%nbPointsPerSection);
				coordIndexCtr++;

				ita.setCoordinateIndex(coordIndexCtr, (i+1)*nbPointsPerSection+j);
				ita.setNormalIndex(coordIndexCtr, (i+1)*nbPointsPerSection+j);
				coordIndexCtr++;

				ita.setCoordinateIndex(coordIndexCtr, i*nbPointsPerSection+(j+1)%nbPointsPerSection);
				ita.setNormalIndex(coordIndexCtr, i*nbPointsPerSection+(j+1)%nbPointsPerSection);
				coordIndexCtr++;

				ita.setCoordinateIndex(coordIndexCtr, (i+1)*nbPointsPerSection+(j+1)%nbPointsPerSection);
				ita.setNormalIndex(coordIndexCtr, (i+1)*nbPointsPerSection+(j+1)%nbPointsPerSection);
				coordIndexCtr++;

				ita.setCoordinateIndex(coordIndexCtr, (i+1)*nbPointsPerSection+j);
				ita.setNormalIndex(coordIndexCtr, (i+1)*nbPointsPerSection+j);
				coordIndexCtr++;
			}
		}
		for (int j=0; j<nbPointsPerSection; ++j)
		{
			// fan from the top point to the last ring
			ita.setCoordinateIndex(coordIndexCtr, nbSubdivH*nbPointsPerSection);
			ita.setNormalIndex(coordIndexCtr, nbSubdivH*nbPointsPerSection);
			coordIndexCtr++;

			ita.setCoordinateIndex(coordIndexCtr, (nbSubdivH-1)*nbPointsPerSection+j);
			ita.setNormalIndex(coordIndexCtr, (nbSubdivH-1)*nbPointsPerSection+j);
			coordIndexCtr++;

			ita.setCoordinateIndex(coordIndexCtr, (nbSubdivH-1)*nbPointsPerSection+((j+1)%nbPointsPerSection));
			ita.setNormalIndex(coordIndexCtr, (nbSubdivH-1)*nbPointsPerSection+((j+1)%nbPointsPerSection));
			coordIndexCtr++;
		}
		// flat base disk, all with the downward normal
		for(int i=0; i<nbPointsPerSection; ++i)
		{
			// Base triangles list the centre, then j+1, then j, which is the opposite order to the
			// apex fan. Every corner uses the -Z normal instead of its sphere normal.
			ita.setCoordinateIndex(coordIndexCtr, nbSubdivH*nbPointsPerSection+1);
			ita.setNormalIndex(coordIndexCtr, nbSubdivH*nbPointsPerSection+1);
			coordIndexCtr++;
			ita.setCoordinateIndex(coordIndexCtr, (i+1)%nbPointsPerSection);
			ita.setNormalIndex(coordIndexCtr, nbSubdivH*nbPointsPerSection+1);
			coordIndexCtr++;
			ita.setCoordinateIndex(coordIndexCtr, i);
			ita.setNormalIndex(coordIndexCtr, nbSubdivH*nbPointsPerSection+1);
			coordIndexCtr++;
		}
		return ita;
	}
	/**
	 * Produces the same faces as getPortionSphereGeometry, in the same order. Vertices are copied
	 * into new Point3d objects, but the normals field points at this object's own array, so a
	 * change to one is seen by the other.
	 */
	public RvPrimIndexedMesh getMesh()
	{
		if (calculatedPoints == null)
			return null;

		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
		
		prim.tabVerticesLocal = new Point3d[calculatedPoints.length];
		for(int i=0; i<calculatedPoints.length; ++i)
		{
			prim.tabVerticesLocal[i] = new Point3d(calculatedPoints[i]);
		}
		prim.tabNormalsLocal = calculatedNormals;
		prim.indexedGroups = new ArrayList<RvIndexedGroup>();
		RvIndexedGroup group = new RvIndexedGroup("");
		prim.indexedGroups.add(group);
		
		for(int i=0; i<nbSubdivH-1; ++i)
		{
			for (int j=0; j<nbPointsPerSection; ++j)
			{
				RvIndexedFace face;

				face = new RvIndexedFace();
				group.addFace(face);
				face.addVertexIndex(i*nbPointsPerSection+j);
				face.addNormalIndex(i*nbPointsPerSection+j);
				face.addVertexIndex(i*nbPointsPerSection+(j+1)%nbPointsPerSection);
				face.addNormalIndex(i*nbPointsPerSection+(j+1)%nbPointsPerSection);
				face.addVertexIndex((i+1)*nbPointsPerSection+j);
				face.addNormalIndex((i+1)*nbPointsPerSection+j);
				
				face = new RvIndexedFace();
				group.addFace(face);
				face.addVertexIndex(i*nbPointsPerSection+(j+1)%nbPointsPerSection);
				face.addNormalIndex(i*nbPointsPerSection+(j+1)%nbPointsPerSection);
				face.addVertexIndex((i+1)*nbPointsPerSection+(j+1)%nbPointsPerSection);
				face.addNormalIndex((i+1)*nbPointsPerSection+(j+1)%nbPointsPerSection);
				face.addVertexIndex((i+1)*nbPointsPerSection+j);
				face.addNormalIndex((i+1)*nbPointsPerSection+j);
					
			}
		}
		for (int j=0; j<nbPointsPerSection; ++j)
		{
			// fan from the top point to the last ring
			RvIndexedFace face = new RvIndexedFace();
			group.addFace(face);
			face.addVertexIndex(nbSubdivH*nbPointsPerSection);
			face.addNormalIndex(nbSubdivH*nbPointsPerSection);
			face.addVertexIndex((nbSubdivH-1)*nbPointsPerSection+j);
			face.addNormalIndex((nbSubdivH-1)*nbPointsPerSection+j);
			face.addVertexIndex((nbSubdivH-1)*nbPointsPerSection+((j+1)%nbPointsPerSection));
			face.addNormalIndex((nbSubdivH-1)*nbPointsPerSection+((j+1)%nbPointsPerSection));
		}
		// flat base disk, all with the downward normal
		for(int i=0; i<nbPointsPerSection; ++i)
		{
			RvIndexedFace face = new RvIndexedFace();
			group.addFace(face);
			face.addVertexIndex(nbSubdivH*nbPointsPerSection+1);
			face.addNormalIndex(nbSubdivH*nbPointsPerSection+1);
			face.addVertexIndex((i+1)%nbPointsPerSection);
			face.addNormalIndex(nbSubdivH*nbPointsPerSection+1);
			face.addVertexIndex(i);
			face.addNormalIndex(nbSubdivH*nbPointsPerSection+1);
		}
		prim.compile();
		return prim;
	}
}
