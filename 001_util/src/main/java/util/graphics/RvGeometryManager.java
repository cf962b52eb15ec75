/*
 * Builds Java3D geometry for the program's 3D primitives and keeps a cache of shared unit shapes
 * (spheres, cylinders, boxes, squares, a circle, a squared cone) that the static initializer fills
 * once under string keys. Callers read that cache through assignGeometryToShape,
 * getGeometryInstance and createSphereShapeComponent. The tube builders ("snakes") turn a list of
 * RvCartesianSystem frames into an RvPrimIndexedMesh, with one ring of section points per frame,
 * quads between rings and optional end caps. The matching ...NbPointsAndTriangles methods predict
 * the size of those meshes without building them. Polygons and extrusions go through
 * toCoordinates, then GeometryInfo with the Triangulator, NormalGenerator and Stripifier, and
 * toPrimIndexedMesh converts the resulting strips back into indexed triangles. Values are typed
 * Object because a key or builder can yield a single Geometry or a list of Geometry or
 * RvGeometryInstance.
 */
package util.graphics;

import algo.detection.RvAlgoCircle;
import algo.detection.RvAlgoTexture;
import algo.primitives.RvAlgoCircularTorus;
import algo.primitives.RvAlgoCircularTorusParameters;
import algo.primitives.RvAlgoConeParameters;
import algo.primitives.RvAlgoPolygon;

import java.awt.Color;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import org.apache.commons.lang3.ArrayUtils;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.IndexedGeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TriangleStripArray;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.java3d.utils.geometry.Stripifier;
import org.jogamp.java3d.utils.geometry.Triangulator;
import org.jogamp.vecmath.Point2i;
import org.jogamp.vecmath.TexCoord2f;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Col3f;
import tuples.Matrices;
import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.model.RvGeometryInfoManager;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimCylinder;
import util.model.primitives.RvPrimIndexedMesh;

import view.gen.RvScenegraphHelper;

/**
 * 
 * Class containing geometry generators for 3D geometries
 *
 */

public class RvGeometryManager {

	// Inflate ratio for circular primitives (1 = no inflate)
	public static final float circularGeometryTinyInflateRatio = 1.0f;
	
	// Get geometry everywhere : no need to create one if it is already instantiated
	// To do this, we push the geometries in a map with a key string
	// The map is initialized during the static initializer
	private static Map<String, Object> geomManager = new HashMap<String, Object>();

	/**
	 * Runs once at class load. geomManager is initialised in its declaration above this block, so
	 * the map already exists when the first put happens. Every cached shape has unit size (radius
	 * 1, height 1, side 1), and users scale it through a transform rather than asking for a new
	 * geometry.
	 */
	static 
	{
		// Il serait sans doute bon d'ajouter un parametre "nombre de subdivisions" et de prendre des valeurs un peu moins discretes
		
		Appearance app = new Appearance(); // used to get the geometry
		
		// SPHERES
		Sphere sphere = new Sphere(1.0f, Sphere.GENERATE_NORMALS, 8, app);
		// Only the geometry of the Sphere's inner shape is kept. The Sphere node and the throwaway
		// Appearance are dropped, because Sphere needs an Appearance in its constructor but the
		// cache holds geometry alone.
		geomManager.put("SPHERE_8", sphere.getShape().getGeometry());
		sphere = new Sphere(1.0f, Sphere.GENERATE_NORMALS, 16, app);
		geomManager.put("SPHERE_16", sphere.getShape().getGeometry());
		sphere = new Sphere(1.0f, Sphere.GENERATE_NORMALS, 32, app);
		geomManager.put("SPHERE_32", sphere.getShape().getGeometry());
		sphere = new Sphere(1.0f, Sphere.GENERATE_NORMALS, 64, app);
		geomManager.put("SPHERE_64", sphere.getShape().getGeometry());
		
		// CYLINDERS - on n'a plus les indices de composantes avec notre implementation personnalisee qui exclut bottom et top
		geomManager.put("CYLINDER_4", getUnitCylinderGeometry(4, null));
		// These entries pass null as the cap flags to RvPrimCylinder.getCylinderMesh. What null
		// selects is left to that method. Each value is the list of RvGeometryInstance returned by
		// getUnitCylinderGeometry, not a single Geometry.
		geomManager.put("CYLINDER_8", getUnitCylinderGeometry(8, null));
		geomManager.put("CYLINDER_12", getUnitCylinderGeometry(12, null));
		geomManager.put("CYLINDER_16", getUnitCylinderGeometry(16, null));
		geomManager.put("CYLINDER_32", getUnitCylinderGeometry(32, null));
		geomManager.put("CYLINDER_64", getUnitCylinderGeometry(64, null));
		
		// The same two-element array is reused for three batches. Each batch sets both entries
		// before its six calls, so the flags for one batch never leak into the next, as long as
		// the calls do not keep the array.
		boolean[] bWithSections = new boolean[2];
		
		bWithSections[0] = false;
		bWithSections[1] = false;
		geomManager.put("CYLINDER_NO_SECTION_4", getUnitCylinderGeometry(4, bWithSections));
		geomManager.put("CYLINDER_NO_SECTION_8", getUnitCylinderGeometry(8, bWithSections));
		geomManager.put("CYLINDER_NO_SECTION_12", getUnitCylinderGeometry(12, bWithSections));
		geomManager.put("CYLINDER_NO_SECTION_16", getUnitCylinderGeometry(16, bWithSections));
		geomManager.put("CYLINDER_NO_SECTION_32", getUnitCylinderGeometry(32, bWithSections));
		geomManager.put("CYLINDER_NO_SECTION_64", getUnitCylinderGeometry(64, bWithSections));
		
		// Index 0 is the bottom cap and index 1 the top cap, matching the order documented on
		// createCylinderGeometry.
		bWithSections[0] = true;
		bWithSections[1] = false;
		geomManager.put("CYLINDER_WITH_SECTION_BOTTOM_4", getUnitCylinderGeometry(4, bWithSections));
		geomManager.put("CYLINDER_WITH_SECTION_BOTTOM_8", getUnitCylinderGeometry(8, bWithSections));
		geomManager.put("CYLINDER_WITH_SECTION_BOTTOM_12", getUnitCylinderGeometry(12, bWithSections));
		geomManager.put("CYLINDER_WITH_SECTION_BOTTOM_16", getUnitCylinderGeometry(16, bWithSections));
		geomManager.put("CYLINDER_WITH_SECTION_BOTTOM_32", getUnitCylinderGeometry(32, bWithSections));
		geomManager.put("CYLINDER_WITH_SECTION_BOTTOM_64", getUnitCylinderGeometry(64, bWithSections));
		
		bWithSections[0] = false;
		bWithSections[1] = true;
		geomManager.put("CYLINDER_WITH_SECTION_TOP_4", getUnitCylinderGeometry(4, bWithSections));
		geomManager.put("CYLINDER_WITH_SECTION_TOP_8", getUnitCylinderGeometry(8, bWithSections));
		geomManager.put("CYLINDER_WITH_SECTION_TOP_12", getUnitCylinderGeometry(12, bWithSections));
		geomManager.put("CYLINDER_WITH_SECTION_TOP_16", getUnitCylinderGeometry(16, bWithSections));
		geomManager.put("CYLINDER_WITH_SECTION_TOP_32", getUnitCylinderGeometry(32, bWithSections));
		geomManager.put("CYLINDER_WITH_SECTION_TOP_64", getUnitCylinderGeometry(64, bWithSections));
		
		// Java3D's own Cylinder with radius 1, height 1, n divisions around and 1 along the axis.
		// Its body, bottom and top shapes are cached under separate keys, so a caller can attach
		// only the parts it needs.
		Cylinder cyl = new Cylinder(1.0f, 1.0f, Cylinder.GENERATE_NORMALS, 4, 1, app);
		geomManager.put("CYLINDER_BODY_4", cyl.getShape(Cylinder.BODY).getGeometry());
		geomManager.put("CYLINDER_BOTTOM_4", cyl.getShape(Cylinder.BOTTOM).getGeometry());
		geomManager.put("CYLINDER_TOP_4", cyl.getShape(Cylinder.TOP).getGeometry());
		
		cyl = new Cylinder(1.0f, 1.0f, Cylinder.GENERATE_NORMALS, 8, 1, app);
		geomManager.put("CYLINDER_BODY_8", cyl.getShape(Cylinder.BODY).getGeometry());
		geomManager.put("CYLINDER_BOTTOM_8", cyl.getShape(Cylinder.BOTTOM).getGeometry());
		geomManager.put("CYLINDER_TOP_8", cyl.getShape(Cylinder.TOP).getGeometry());
		
		cyl = new Cylinder(1.0f, 1.0f, Cylinder.GENERATE_NORMALS, 12, 1, app);
		geomManager.put("CYLINDER_BODY_12", cyl.getShape(Cylinder.BODY).getGeometry());
		geomManager.put("CYLINDER_BOTTOM_12", cyl.getShape(Cylinder.BOTTOM).getGeometry());
		geomManager.put("CYLINDER_TOP_12", cyl.getShape(Cylinder.TOP).getGeometry());
		
		cyl = new Cylinder(1.0f, 1.0f, Cylinder.GENERATE_NORMALS, 16, 1, app);
		geomManager.put("CYLINDER_BODY_16", cyl.getShape(Cylinder.BODY).getGeometry());
		geomManager.put("CYLINDER_BOTTOM_16", cyl.getShape(Cylinder.BOTTOM).getGeometry());
		geomManager.put("CYLINDER_TOP_16", cyl.getShape(Cylinder.TOP).getGeometry());
		
		cyl = new Cylinder(1.0f, 1.0f, Cylinder.GENERATE_NORMALS, 32, 1, app);
		geomManager.put("CYLINDER_BODY_32", cyl.getShape(Cylinder.BODY).getGeometry());
		geomManager.put("CYLINDER_BOTTOM_32", cyl.getShape(Cylinder.BOTTOM).getGeometry());
		geomManager.put("CYLINDER_TOP_32", cyl.getShape(Cylinder.TOP).getGeometry());
		
		cyl = new Cylinder(1.0f, 1.0f, Cylinder.GENERATE_NORMALS, 64, 1, app);
		geomManager.put("CYLINDER_BODY_64", cyl.getShape(Cylinder.BODY).getGeometry());
		geomManager.put("CYLINDER_BOTTOM_64", cyl.getShape(Cylinder.BOTTOM).getGeometry());
		geomManager.put("CYLINDER_TOP_64", cyl.getShape(Cylinder.TOP).getGeometry());
		
		// WIRED_BOX is a list of uncoloured line geometries and WIRED_BOX_GROUP is the same unit
		// cube with orange vertex colours. The square and squared-cone keys hold lists, and
		// PLAIN_BOX and PLAIN_CIRCLE_64 hold single geometries, so readers must handle both kinds
		// of value.
		geomManager.put("WIRED_BOX", createWiredBoxGeometry(1.0, null));
		geomManager.put("WIRED_BOX_GROUP", createWiredBoxGeometry(1.0, Color.ORANGE));
		geomManager.put("PLAIN_BOX", getUnitPlainBoxGeometry());
		geomManager.put("PLAIN_SQUARE", createPlainSquareGeometry(1.0, false));
		geomManager.put("PLAIN_SQUARE_TEXTURED", createPlainSquareGeometry(1.0, true));
		geomManager.put("PLAIN_DIRECTIONAL_SQUARED_CONE", createUnitPlainDirectionalSquaredConeGeometry());
		geomManager.put("PLAIN_CIRCLE_64", createUnitPlainCircleGeometry(64));
	}
	
	/**
	 * An unknown key gives null from the map, which the overload below treats as a request to
	 * empty the shape, so the method returns true and the shape is left with no geometry.
	 */
	public static boolean assignGeometryToShape(Shape3D shape, String geomKey)
	{
		// Get geometry that corresponds to the key
		// And assign it to Shape
		
		return assignGeometryToShape(shape, geomManager.get(geomKey));
	}

	/**
	 * Replaces the shape's geometry with whatever it is given and returns whether that succeeded.
	 * It accepts null, a single Geometry, or a List of Geometry or RvGeometryInstance. Any
	 * exception is caught and logged here, so callers learn of failures only through the false
	 * return.
	 */
	public static boolean assignGeometryToShape(Shape3D shape, Object aGeometryOrAListOfGeometries)
	{
		boolean bOk = false;
		
		// We should manage risky or badly managed entries (e.g. : not containing any geometry...) 
		// An error here leads to Java3D null pointer exception => crash...
		try {
			// Hearteasing : stop getting a crash with Shape3D : remove all geometries before setting a new one
			shape.removeAllGeometries();
			
			// Null is a valid request: the shape has just been emptied, and that is the intended
			// result.
			if ( aGeometryOrAListOfGeometries == null )
			{
				bOk = true; // signal ok even if we are in a strange case... this order is legitimate
			}
			else
			{
				if ( (aGeometryOrAListOfGeometries instanceof Geometry) )
				{
					shape.addGeometry( (Geometry) aGeometryOrAListOfGeometries );
					bOk = true;
				}
				else if (  (aGeometryOrAListOfGeometries instanceof GeometryArray) )
				{
					shape.setGeometry( (GeometryArray) aGeometryOrAListOfGeometries );
					bOk = true;
				}
				else
				{
					// Preset to true so an empty list also counts as success, with the shape left
					// empty. It is reset to false only if reading the list throws.
					bOk = true; // we have to check that the list is ok, otherwise signal not OK
					try 
					{
						List<?> theList = (List<?>) aGeometryOrAListOfGeometries;
						if ( theList.size() > 0 )
						{
							// We have a non empty list
							// Find the type of its content : either Geometry or RvGeometryInstance
							Class<?> srcDataType = theList.get(0).getClass();
							// The element type is decided from the first element's exact class.
							// The whole list is then cast to that type, so a mixed list, or a list
							// of RvGeometryInstance subclasses, goes to the Geometry branch and
							// fails in the catch below.
							if ( srcDataType == RvGeometryInstance.class )
							{
								List<RvGeometryInstance> lst = (List<RvGeometryInstance>) aGeometryOrAListOfGeometries;
								for (RvGeometryInstance gi : lst )
								{
									shape.addGeometry( gi.getGeometry() );
								}					
							}
							else
							{
								List<Geometry> lst = (List<Geometry>) aGeometryOrAListOfGeometries;
								for (Geometry g : lst )
								{
									shape.addGeometry( g );
								}					
							}
						}
					}
					// la liste peut etre malformee, on gere l'erreur
					catch (Exception e)
					{
						// When this catch is reached, any geometries added before the failing
						// element stay on the shape.
						Rvlog.logger.error("error in assignGeometryToShape");
						Rvlog.logger.error( Rvlog.toString(e) );
						bOk = false;
					}
				}
			}
		}
		catch (Exception e)
		{
			// bOk keeps whatever value it had when the exception was thrown. A failure in
			// addGeometry for a single Geometry therefore returns false.
			Rvlog.logger.warn("assignGeometryToShape : exception found => " + e.getMessage() );
			Rvlog.logger.warn( Rvlog.toString(e) );
		}
		
		return bOk; 
	}

	/**
	 * Returns the cached object itself, so every caller shares one instance. A change made to it
	 * through one shape is seen by every other shape that uses the same key.
	 */
	public static Object getGeometryInstance(String geomKey)
	{
		return geomManager.get(geomKey);
	}
	
	/**
	 * The boolean from assignGeometryToShape is ignored. If assignment fails, the caller still
	 * gets a shape with the appearance set and no geometry.
	 */
	public static Shape3D createShape(Object aGeometryOrAListOfGeometries, Appearance ap)
	{
		Shape3D shp = new Shape3D();
		assignGeometryToShape(shp, aGeometryOrAListOfGeometries);
		shp.setAppearance(ap);
		
		return shp;
	}
	
	/**
	 * Adds a geometry, or every element of a list, to listToAppend and returns the list used. When
	 * listToAppend is null, a new ArrayList is created and returned. When the thing to add is
	 * null, listToAppend comes back untouched, so the result can still be null.
	 */
	public static List<Geometry> appendGeometryList(List<Geometry> listToAppend, Object aGeometryOrAListOfGeometries)
	{
		if ( aGeometryOrAListOfGeometries == null ) return listToAppend;
		
		List<Geometry> returnedList = listToAppend;
		if ( listToAppend == null ) 
		{
			returnedList = new ArrayList<Geometry>();
		}
		
		if ( (aGeometryOrAListOfGeometries instanceof Geometry) )
		{
			returnedList.add( (Geometry) aGeometryOrAListOfGeometries );
		}
		else if (  (aGeometryOrAListOfGeometries instanceof GeometryArray) )
		{
			returnedList.add( (GeometryArray) aGeometryOrAListOfGeometries );
		}
		else
		{
			try
			{
				// The cast is unchecked. Anything that is not a List throws a ClassCastException,
				// which is logged below, and the list is returned without the new items.
				List<Geometry> lst = (List<Geometry>) aGeometryOrAListOfGeometries;
				if ( lst != null )
				{
					returnedList.addAll(lst);
				}
			}
			// la liste peut etre malformee, on gere l'erreur
			catch (Exception e)
			{
				Rvlog.logger.error("error in appendGeometryList");
				Rvlog.logger.error( Rvlog.toString(e) );
			}
		}
		
		return returnedList;
	}

	// Circular tube following a list of points, with a constant radius
	public static Object createCircularSnakeGeometry(List<Points.Point3f> vertices, double radius, int nbSubdivSection, boolean bWithSections)
	{
		// Null or empty vertex lists give null, and so does an empty frame list from
		// getCartesians, so the caller must handle a null result.
		if ( RvUtil.isNullOrEmpty(vertices)) return null;
		
		// Each frame becomes one ring of the tube. The frame's Z axis is the ring normal, and its
		// X and Y axes place the section points.
		List<RvCartesianSystem> cartesians = RvCartesianSystem.getCartesians(vertices);
		if ( RvUtil.isNullOrEmpty(cartesians)) return null;

		// One radius is added per frame so the two lists have equal sizes. createCircularSnakeMesh
		// rejects the call if they differ.
		List<Double> radiusses = new ArrayList<Double>();
		for (RvCartesianSystem cart :cartesians)
		{
			radiusses.add(radius);
		}

		RvPrimIndexedMesh prim = createCircularSnakeMesh(cartesians, radiusses, nbSubdivSection, bWithSections);

		// The mesh is turned into renderable geometry under its own name; a null mesh gives a null
		// result.
		return (prim != null) ? prim.createGeometry(prim.getName(), false, false) : null;
	}

	// creation of a "generic" circular mesh.
	// Its ends are specified through cartesian systems and radii
	public static RvPrimIndexedMesh createCircularSnakeMesh(List<RvCartesianSystem> cartesianLst, List<Double> radiusLst, int nbSubdivSection, boolean bWithSections)
	{
		// cartesianLst contains the list of "circle" extremities
		if ( cartesianLst == null || cartesianLst.size() < 1 ) return null;
		
		// A missing radius list, or one whose size differs from the frame list, gives null,
		// because each frame reads the radius at its own index.
		if ( ! (radiusLst != null && cartesianLst.size() == radiusLst.size() ) ) return null;

		// All caps and body faces go into one unnamed indexed group. Vertices and normals are kept
		// in separate lists and faces refer to them by index.
		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
		prim.indexedGroups = new ArrayList<RvIndexedGroup>();
		RvIndexedGroup group = new RvIndexedGroup("");
		prim.indexedGroups.add(group);

		Vectors.Vector3f n;
		
		prim.verticesLocal  = new ArrayList<Points.Point3d>();
		prim.normalsLocal   = new ArrayList<Vectors.Vector3f>();
		
		// The unit circle is sampled once with nbSubdivSection points. The caps and the body read
		// the same samples, so the cap rims line up with the first and last rings.
		List<Points.Point2f> unitCircle2d = RvAlgoCircle.getUnitCircle( nbSubdivSection );
		
		int startIndex = 0;
		int startNormalIndex = 0;
		
		// Vertex layout with caps, for n subdivisions: first cap centre, then its n rim points;
		// last cap centre, then its n rim points; then the body rings. With n=4 and 3 frames, the
		// caps take vertices 0..9 and normals 0..1, and the body starts at vertex 10 and normal 2.
		if ( bWithSections )
		{
			startIndex = 0;
			startNormalIndex = 0;
			
			RvCartesianSystem cart =  cartesianLst.get(0);
			double radius =  radiusLst.get(0);
			
			// The first cap faces backwards along the path, so its single normal is the negated Z
			// axis of the first frame and sits at normal index 0.
			n = new Vectors.Vector3f( cart.axisZ() );
			n.negate();
			prim.normalsLocal.add(n);
			
			// create center of tile
			prim.verticesLocal.add( cart.localToGlobal(0.0, 0.0, 0.0) );
			
			// create cocircular points
			for (int j=0; j<nbSubdivSection; j++ )
			{
				// The rim is read backwards (for n=4, j=0 takes sample 3) so the cap's winding is
				// the reverse of the last cap's, matching its negated normal.
				Points.Point2f p = unitCircle2d.get(nbSubdivSection - 1 - j); 
				prim.verticesLocal.add( cart.localToGlobal(radius*p.x, radius*p.y, 0) );
			}
			// The cap is a fan of n triangles around the centre. The modulo closes it: with n=4
			// the last triangle is (centre, rim 3, rim 0).
			for (int j=0; j<nbSubdivSection; j++ )
			{
				RvIndexedFace face = new RvIndexedFace();
				group.addFace(face);
				face.addVertexIndex(startIndex);
				face.addNormalIndex(startNormalIndex);
				face.addVertexIndex(1+startIndex+j);
				face.addNormalIndex(startNormalIndex);
				face.addVertexIndex(1+startIndex+(j+1)%nbSubdivSection);
				face.addNormalIndex(startNormalIndex);
			}
			
			// A single frame gets only the first cap. The second cap's one normal is the forward Z
			// axis of the last frame and sits at index 1, right after the first cap's normal.
			if ( cartesianLst.size() > 1 )
			{
				// do the same for the last point
				startIndex = prim.verticesLocal.size();
				startNormalIndex = 1;
				
				cart =  cartesianLst.get(cartesianLst.size() - 1);
				radius =  radiusLst.get(radiusLst.size() - 1);
				
				n = new Vectors.Vector3f( cart.axisZ() );
				prim.normalsLocal.add(n);
				
				// create center of tile
				prim.verticesLocal.add( cart.localToGlobal(0.0, 0.0, 0.0) );
				
				// create co-circular points
				for (int j=0; j<nbSubdivSection; j++ )
				{
					Points.Point2f p = unitCircle2d.get(j); 
					prim.verticesLocal.add( cart.localToGlobal(radius*p.x, radius*p.y, 0) );
				}
				for (int j=0; j<nbSubdivSection; j++ )
				{
					RvIndexedFace face = new RvIndexedFace();
					group.addFace(face);
					face.addVertexIndex(startIndex);
					face.addNormalIndex(startNormalIndex);
					face.addVertexIndex(1+startIndex+j);
					face.addNormalIndex(startNormalIndex);
					face.addVertexIndex(1+startIndex+(j+1)%nbSubdivSection);
					face.addNormalIndex(startNormalIndex);
				}
			}
		}
		
		// The body needs at least two frames. Each ring point gets its own radial normal, the
		// unit-circle direction mapped through the frame as a vector, so the sides are shaded
		// smoothly.
		if ( cartesianLst.size() > 1 )
		{
			int nbCircles = cartesianLst.size();
			// Body indices start after any caps. With caps, n=4 and 3 frames, ring i starts at
			// vertex 10+4i and normal 2+4i; without caps, both start at 0.
			startIndex = prim.verticesLocal.size();
			startNormalIndex = prim.normalsLocal.size();
			
			for (int i=0; i < nbCircles; i++)
			{
				RvCartesianSystem cart =  cartesianLst.get(i);
				double radius =  radiusLst.get(i);
				
				// create co-circular points
				for (int j=0; j<nbSubdivSection; j++ )
				{
					Points.Point2f p = unitCircle2d.get(j); 
					prim.verticesLocal.add( cart.localToGlobal(radius*p.x, radius*p.y, 0) );
					prim.normalsLocal.add( cart.localToGlobal_Vector((float) p.x, (float) p.y, 0) );
				}
			}
			
			// Each gap between two consecutive rings becomes n quads, each using the same column
			// of points j and j+1 on both rings.
			int nbSlices = nbCircles - 1;
			
			for (int i=0; i < nbSlices; i++)
			{
				for (int j=0; j<nbSubdivSection; j++ )
				{
					RvIndexedFace face = new RvIndexedFace();
					group.addFace(face);
					// Example with caps, n=4, slice i=0, j=3: vertices 13, 10, 14, 17. Normal
					// indices follow the same pattern shifted by 2.
					face.addVertexIndex(startIndex+ (i+0)*nbSubdivSection + (j+0)%nbSubdivSection);
					face.addVertexIndex(startIndex+ (i+0)*nbSubdivSection + (j+1)%nbSubdivSection);
					face.addVertexIndex(startIndex+ (i+1)*nbSubdivSection + (j+1)%nbSubdivSection);
					face.addVertexIndex(startIndex+ (i+1)*nbSubdivSection + (j+0)%nbSubdivSection);
					
					face.addNormalIndex(startNormalIndex+ (i+0)*nbSubdivSection + (j+0)%nbSubdivSection);
					face.addNormalIndex(startNormalIndex+ (i+0)*nbSubdivSection + (j+1)%nbSubdivSection);
					face.addNormalIndex(startNormalIndex+ (i+1)*nbSubdivSection + (j+1)%nbSubdivSection);
					face.addNormalIndex(startNormalIndex+ (i+1)*nbSubdivSection + (j+0)%nbSubdivSection);
				}
			}
		}
		
		// Compiled only after all vertices, normals and faces are in place. Two frames without
		// caps still build a body; one frame without caps yields a mesh with no faces.
		prim.compile();

		return prim;
	}
	
	/**
	 * Predicts the vertex and triangle counts that createCircularSnakeMesh produces for nbVertices
	 * frames, counting each body quad as two triangles.
	 */
	public static Point2i getCircularSnakeMeshNbPointsAndTriangles(int nbVertices, int nbSubdivSection, boolean bWithSections)
	{
		int nbPoints = 0;
		int nbTriangles = 0;
		
		if ( bWithSections )
		{
			// Example: 3 frames, n=4, caps on gives 5+5+12=22 points and 4+4+16=24 triangles.
			nbPoints += nbSubdivSection + 1;
			nbTriangles += nbSubdivSection;
			if ( nbVertices > 1 )
			{
				nbPoints += nbSubdivSection + 1;
				nbTriangles += nbSubdivSection;
			}
		}
		if ( nbVertices > 1 )
		{
			nbPoints += nbVertices*nbSubdivSection;
			nbTriangles += (nbVertices-1)*2*nbSubdivSection;
		}
		
		return new Point2i(nbPoints, nbTriangles);
	}
	
	// =============================================================================================
	// - circular torus
	// =============================================================================================

	// cercle interieur : rayon insideRadius
	// cercle exterieur : outsideRadius
	// debut : axe (1,0,0)
	// centre (0,0,0)
	// axe de rotation du tore : Z
	public static Object createCircularTorusGeometry(double insideRadiusValue, double outsideRadiusValue, double angle, int nbSubdivSection, boolean bWithSections)
	{
		// Brings the angle into [0, 2π) before use. For example, -π/2 becomes 3π/2, 5π becomes π,
		// and exactly 2π becomes 0.
		double angleCorr = angle % (2.0 * Math.PI);
		if ( angleCorr < 0 )
		{
			angleCorr += 2.0 * Math.PI;
		}
		
		float insideRadius = (float) insideRadiusValue;
		float outsideRadius = (float) outsideRadiusValue;
		
		// sectionR is half the difference between the outer and inner radii; deltaR is derived
		// from it and moves both radii apart.
		float sectionR = 0.5f * (outsideRadius - insideRadius);
		float deltaR = 0.0f * sectionR;

		insideRadius -= deltaR;
		if ( insideRadius < 0.f ) insideRadius = 0.f;
		
		outsideRadius += deltaR;
		
		// The angle is passed as float along with both radii and the subdivision count, plus a
		// fixed π/24 value whose use is decided inside RvAlgoCircularTorus.
		RvAlgoCircularTorusParameters params = RvAlgoCircularTorus.getCircularTorusParameters((float)angleCorr, insideRadius, outsideRadius, nbSubdivSection, (float) (Math.PI / 24.0));
		
		RvPrimIndexedMesh prim = params.getMesh(bWithSections);
		
		return (prim != null) ? prim.createGeometry(prim.getName(), false, false) : null;
	}
	
	// ================================================================================================================================================
	// Generic snake : section shape given by the user, supporting translation and directions
	// ================================================================================================================================================	

	public static Object createGenericSnakeGeometry(List<Points.Point3f> vertices, List<Points.Point2d> shapeSection, boolean bWithSections)
	{
		if ( RvUtil.isNullOrEmpty(vertices)) return null;
		
		List<RvCartesianSystem> cartesians = RvCartesianSystem.getCartesians(vertices);
		if ( RvUtil.isNullOrEmpty(cartesians)) return null;
		
		RvPrimIndexedMesh prim = createGenericSnakeMesh(cartesians, shapeSection, bWithSections);

		return (prim != null) ? prim.createGeometry(prim.getName(), false, false) : null;
	}
	
	/**
	 * Predicts the counts of createGenericSnakeMesh for a section of k points. Each cap is one
	 * k-gon, counted as k-2 triangles, and each body quad counts as two. Example: 4 frames, k=5,
	 * caps on gives 5+5+20=30 points and 3+3+30=36 triangles.
	 */
	public static Point2i getGenericSnakeMeshNbPointsAndTriangles(int nbVertices, int shapeSectionNbPoints, boolean bWithSections)
	{
		int nbPoints = 0;
		int nbTriangles = 0;
		
		if ( bWithSections )
		{
			nbPoints += shapeSectionNbPoints;
			nbTriangles += shapeSectionNbPoints - 2;
			if ( nbVertices > 1 )
			{
				nbPoints += shapeSectionNbPoints;
				nbTriangles += shapeSectionNbPoints - 2;
			}
		}
		if ( nbVertices > 1 )
		{
			nbPoints += nbVertices*shapeSectionNbPoints;
			nbTriangles += (nbVertices-1)*2*shapeSectionNbPoints;
		}
		
		return new Point2i(nbPoints, nbTriangles);
	}
	
	// creation of a "generic" mesh with a polygonal section.
	public static RvPrimIndexedMesh createGenericSnakeMesh(List<RvCartesianSystem> cartesianLst, List<Points.Point2d> shapeSection, boolean bWithSections)
	{
		// cartesianLst contains the list of "circle" extremities
		if ( cartesianLst == null || cartesianLst.size() < 1 ) return null;
		
		// A section needs at least three points to form a polygon and have a normal.
		if ( shapeSection == null || shapeSection.size() < 3 ) return null;
		
		Vectors.Vector3d n = RvAlgoPolygon.normaleAuPolygone(shapeSection);
		if ( n==null ) return null;

		List<Points.Point2d> shapeSectionTrigoOrdered = shapeSection;
		
		// When the section's normal has a negative z, the points are copied in reverse order.
		// Every later step can then rely on one winding of the section whatever order the caller
		// used.
		if ( n.z < 0.0 )
		{
			shapeSectionTrigoOrdered = new ArrayList<Points.Point2d>();
			for (int i=0;i<shapeSection.size(); i++)
			{
				shapeSectionTrigoOrdered.add( shapeSection.get(shapeSection.size() - 1 - i) );
			}
		}
		
		// nbVertices counts the section's points, not the path's frames.
		int nbVertices = shapeSectionTrigoOrdered.size();
		
		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
		prim.indexedGroups = new ArrayList<RvIndexedGroup>();
		RvIndexedGroup group = new RvIndexedGroup("");
		prim.indexedGroups.add(group);

		prim.verticesLocal  = new ArrayList<Points.Point3d>();
		
		int startIndex = 0;
		
		// Each cap is one polygon face holding all k section points; it is not triangulated here.
		// The first cap reads the points backwards and the last cap reads them forwards, so the
		// two caps face opposite ways. No normals are created in this mesh.
		if ( bWithSections )
		{
			startIndex = prim.verticesLocal.size();
			
			RvCartesianSystem cart =  cartesianLst.get(0);
			
			// create cocircular points
			for (int k=0;k<nbVertices;k++)
			{
				// For k=4, k=0 takes the last section point, so the first cap lists points 3, 2,
				// 1, 0.
				Points.Point2d P = shapeSectionTrigoOrdered.get( shapeSectionTrigoOrdered.size() - 1 - k );
				prim.verticesLocal.add( cart.localToGlobal(P.x, P.y, 0) );
			}
			
			RvIndexedFace face = new RvIndexedFace();
			group.addFace(face);

			for (int k=0;k<nbVertices;k++)
			{
				face.addVertexIndex(startIndex + k);
			}
			
			if ( cartesianLst.size() > 1 )
			{
				// do the same for the last point
				startIndex = prim.verticesLocal.size();
				
				cart =  cartesianLst.get(cartesianLst.size() - 1);
				
				// create co-circular points
				for (int k=0;k<nbVertices;k++)
				{
					Points.Point2d P = shapeSectionTrigoOrdered.get( k );
					prim.verticesLocal.add( cart.localToGlobal(P.x, P.y, 0) );
				}
				
				face = new RvIndexedFace();
				group.addFace(face);

				for (int k=0;k<nbVertices;k++)
				{
					face.addVertexIndex(startIndex + k);
				}
			}
		}
		
		// One ring of k points per frame, in section order, then k quads per gap. The modulo joins
		// the last section point back to the first.
		if ( cartesianLst.size() > 1 )
		{
			int nbCartesians = cartesianLst.size();
			startIndex = prim.verticesLocal.size();
			
			for (int i=0; i < nbCartesians; i++)
			{
				RvCartesianSystem cart =  cartesianLst.get(i);

				// commun avec le premier cercle
				// create co-circular points
				for (int k=0;k<nbVertices;k++)
				{
					Points.Point2d P = shapeSectionTrigoOrdered.get( k );
					prim.verticesLocal.add( cart.localToGlobal(P.x, P.y, 0) );
				}
			}
			
			int nbSlices = nbCartesians - 1;
			
			for (int i=0; i < nbSlices; i++)
			{
				for (int j=0; j<nbVertices; j++ )
				{
					RvIndexedFace face = new RvIndexedFace();
					group.addFace(face);
					// Example without caps, k=4, slice i=1, j=3: vertices 7, 4, 8, 11.
					face.addVertexIndex(startIndex+ (i+0)*nbVertices + (j+0)%nbVertices);
					face.addVertexIndex(startIndex+ (i+0)*nbVertices + (j+1)%nbVertices);
					face.addVertexIndex(startIndex+ (i+1)*nbVertices + (j+1)%nbVertices);
					face.addVertexIndex(startIndex+ (i+1)*nbVertices + (j+0)%nbVertices);
				}
			}
		}

		prim.compile();

		return prim;
	}

	// ================================================================================================================================================	
	// End generic snake
	// ================================================================================================================================================
	
    // ================================================================================================================================================	
	// - Rectangular tube
	// ================================================================================================================================================	
	
	public static Object createRectangleSnakeGeometry(List<Points.Point3f> vertices, double xmin, double xmax, double ymin, double ymax, boolean bWithSections)
	{
		if ( RvUtil.isNullOrEmpty(vertices)) return null;
		
		List<RvCartesianSystem> cartesians = RvCartesianSystem.getCartesians(vertices);
		if ( RvUtil.isNullOrEmpty(cartesians)) return null;
	    
	    List<RvBoundingBox2D> dimensions = new ArrayList<RvBoundingBox2D>();
	    for (RvCartesianSystem cart :cartesians)
		{
	    	RvBoundingBox2D dim = new RvBoundingBox2D();
	    	dim.add(xmin, ymin);
	    	dim.add(xmax, ymax);
			dimensions.add(dim);
		}
	    

		RvPrimIndexedMesh prim = createRectangleSnakeMesh(cartesians, dimensions, bWithSections);

		return (prim != null) ? prim.createGeometry(prim.getName(), false, false) : null;
	}


	// creation of a "generic" rectangular mesh.
	// Its ends are specified through cartesian systems and 2D dimensions
	public static RvPrimIndexedMesh createRectangleSnakeMesh(List<RvCartesianSystem> cartesianLst, List<RvBoundingBox2D> dimensionLst, boolean bWithSections)
	{
		// cartesianLst contains the list of "rectangle" extremities
		if ( cartesianLst == null || cartesianLst.size() < 1 ) return null;
		
		// Same rule as the circular version: one 2D box per frame, read at the frame's index.
		if ( ! (dimensionLst != null && cartesianLst.size() == dimensionLst.size() ) ) return null;

		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
		prim.indexedGroups = new ArrayList<RvIndexedGroup>();
		RvIndexedGroup group = new RvIndexedGroup("");
		prim.indexedGroups.add(group);

		int startIndex = 0;
		
		if ( bWithSections )
		{
			startIndex = 0;
			
			RvCartesianSystem cart =  cartesianLst.get(0);
			RvBoundingBox2D dimensions =  dimensionLst.get(0);
			// Each frame's rectangle is its box's min and max corners in the frame's X/Y plane, so
			// frames can have different sizes.
			double xmin = dimensions.min().x;
			double ymin = dimensions.min().y;
			double xmax = dimensions.max().x;
			double ymax = dimensions.max().y;
			
			// V1 - with a single rectangle
			prim.verticesLocal.add( cart.localToGlobal(xmax, ymin, 0) );
			// First-cap corners are stored starting at (xmax,ymin) and then read backwards by the
			// face. This gives the order (xmax,ymax), (xmin,ymax), (xmin,ymin), (xmax,ymin), the
			// reverse of the last cap.
			prim.verticesLocal.add( cart.localToGlobal(xmin, ymin, 0) );
			prim.verticesLocal.add( cart.localToGlobal(xmin, ymax, 0) );
			prim.verticesLocal.add( cart.localToGlobal(xmax, ymax, 0) );
			
			int nbSubdivSection = 4;
			RvIndexedFace face = new RvIndexedFace();
			group.addFace(face);

			for (int k=0;k<nbSubdivSection;k++)
			{
				// The face indices run 3, 2, 1, 0 from startIndex, so the stored corner order is
				// reversed on the face.
				face.addVertexIndex(startIndex+nbSubdivSection-1-k);
			}
			
			if ( cartesianLst.size() > 1 )
			{
				// do the same for the last point
				startIndex = prim.verticesLocal.size();
				
				cart =  cartesianLst.get(cartesianLst.size() - 1);
				dimensions =  dimensionLst.get(dimensionLst.size() - 1);
				
				xmin = dimensions.min().x;
				ymin = dimensions.min().y;
				xmax = dimensions.max().x;
				ymax = dimensions.max().y;
				
				// V1 - with a single rectangle
				prim.verticesLocal.add( cart.localToGlobal(xmin, ymin, 0) );
				// Last-cap corners are stored as (xmin,ymin), (xmax,ymin), (xmax,ymax),
				// (xmin,ymax), and the face again reads them backwards.
				prim.verticesLocal.add( cart.localToGlobal(xmax, ymin, 0) );
				prim.verticesLocal.add( cart.localToGlobal(xmax, ymax, 0) );
				prim.verticesLocal.add( cart.localToGlobal(xmin, ymax, 0) );
				
				// nbSubdivSection inchange
				face = new RvIndexedFace();
				group.addFace(face);

				for (int k=0;k<nbSubdivSection;k++)
				{
					face.addVertexIndex(startIndex+nbSubdivSection-1-k);
				}
			}
		}
		
		if ( cartesianLst.size() > 1 )
		{
			int nbRectangles = cartesianLst.size();
			startIndex = prim.verticesLocal.size();
			
			for (int i=0; i < nbRectangles; i++)
			{
				RvCartesianSystem cart =  cartesianLst.get(i);
				RvBoundingBox2D dimensions =  dimensionLst.get(i);
				double xmin = dimensions.min().x;
				double ymin = dimensions.min().y;
				double xmax = dimensions.max().x;
				double ymax = dimensions.max().y;
				
				// V1 - Etait avec un seul rectangle
				prim.verticesLocal.add( cart.localToGlobal(xmin, ymin, 0) );
				// Body rings use the same four-corner order as the last cap. Quad j joins corner j
				// to corner j+1, and the modulo joins corner 3 back to corner 0.
				prim.verticesLocal.add( cart.localToGlobal(xmax, ymin, 0) );
				prim.verticesLocal.add( cart.localToGlobal(xmax, ymax, 0) );
				prim.verticesLocal.add( cart.localToGlobal(xmin, ymax, 0) );
			}
			
			int nbSlices = nbRectangles - 1;
			int nbSubdivSection = 4;
			
			for (int i=0; i < nbSlices; i++)
			{
				for (int j=0; j<nbSubdivSection; j++ )
				{
					RvIndexedFace face = new RvIndexedFace();		
					group.addFace(face);
					
					// Changement avec geometrie V1 - la geometrie est sans doute inversee ... ?
					face.addVertexIndex(startIndex+ (i+1)*nbSubdivSection + (j+0)%nbSubdivSection);
					// Body quads start on ring i+1 and go back to ring i, the opposite order to
					// the circular and generic snakes. Example without caps, i=0, j=0: vertices 4,
					// 5, 1, 0.
					face.addVertexIndex(startIndex+ (i+1)*nbSubdivSection + (j+1)%nbSubdivSection);
					face.addVertexIndex(startIndex+ (i+0)*nbSubdivSection + (j+1)%nbSubdivSection);
					face.addVertexIndex(startIndex+ (i+0)*nbSubdivSection + (j+0)%nbSubdivSection);
				}
			}
		}
		
		prim.compile();

		return prim;
	}

	// ================================================================================================================================================	
	// End Rectangular tube
	// ================================================================================================================================================

	public static RvPrimIndexedMesh getRectangleTubeMesh(@NotNull RvCartesianSystem cart1, double lU1, double lV1, @NotNull RvCartesianSystem cart2, double lU2, double lV2, boolean bWithSections)
	{
		List<RvCartesianSystem> cartesians = new ArrayList<RvCartesianSystem>();
		cartesians.add(cart1);
		cartesians.add(cart2);
		
		// Sizes are made positive and at least geometryEpsilon, so a zero or negative width still
		// yields a rectangle with a non-zero area.
		double safe_lU1 = Math.max(RvAlgoSettings.geometryEpsilon, Math.abs(lU1));
		double safe_lV1 = Math.max(RvAlgoSettings.geometryEpsilon, Math.abs(lV1));
		double safe_lU2 = Math.max(RvAlgoSettings.geometryEpsilon, Math.abs(lU2));
		double safe_lV2 = Math.max(RvAlgoSettings.geometryEpsilon, Math.abs(lV2));
		
	    List<RvBoundingBox2D> dimensionLst = new ArrayList<RvBoundingBox2D>();
	    RvBoundingBox2D bb2d = new RvBoundingBox2D();
	    // Each rectangle is centred on its frame's origin. For example, lU=2 and lV=1 give corners
	    // from (-1,-0.5) to (1,0.5).
	    bb2d.add(-0.5*safe_lU1, -0.5*safe_lV1);
	    bb2d.add( 0.5*safe_lU1,  0.5*safe_lV1);
	    dimensionLst.add(bb2d);
	    bb2d = new RvBoundingBox2D();
	    bb2d.add(-0.5*safe_lU2, -0.5*safe_lV2);
	    bb2d.add( 0.5*safe_lU2,  0.5*safe_lV2);
	    dimensionLst.add(bb2d);
	    
		return RvGeometryManager.createRectangleSnakeMesh(cartesians, dimensionLst, bWithSections);
	}


	public static RvPrimIndexedMesh getCircleTubeMesh(@NotNull RvCartesianSystem cart1, double radius1, @NotNull RvCartesianSystem cart2, double radius2, boolean bWithSections)
	{
		List<RvCartesianSystem> cartesians = new ArrayList<RvCartesianSystem>();
		cartesians.add(cart1);
		cartesians.add(cart2);

		List<Double> radiusLst = new ArrayList<Double>();
		// Radii are made positive and at least geometryEpsilon, and the section always uses 32
		// subdivisions.
		radiusLst.add( Math.max(RvAlgoSettings.geometryEpsilon, Math.abs(radius1)) );
		radiusLst.add( Math.max(RvAlgoSettings.geometryEpsilon, Math.abs(radius2)) );
		
		return RvGeometryManager.createCircularSnakeMesh(cartesians, radiusLst, 32, bWithSections);
	}
	

	// to create a plain rectangle in a specific plane, with a size 
	// and direction determined by the cartesian system
	public static RvPrimIndexedMesh getRectangleMesh(@NotNull RvCartesianSystem cart, double lU, double lV)
	{
		List<RvCartesianSystem> cartesians = new ArrayList<RvCartesianSystem>();
		cartesians.add(cart);
		
		double safe_lU1 = Math.max(RvAlgoSettings.geometryEpsilon, Math.abs(lU));
		double safe_lV1 = Math.max(RvAlgoSettings.geometryEpsilon, Math.abs(lV));
		
	    List<RvBoundingBox2D> dimensionLst = new ArrayList<RvBoundingBox2D>();
	    RvBoundingBox2D bb2d = new RvBoundingBox2D();
	    bb2d.add(-0.5*safe_lU1, -0.5*safe_lV1);
	    bb2d.add( 0.5*safe_lU1,  0.5*safe_lV1);
	    dimensionLst.add(bb2d);
	    
		// A single frame with caps on gives only the first cap, one quad face in the frame's X/Y
		// plane.
		return RvGeometryManager.createRectangleSnakeMesh(cartesians, dimensionLst, true);
	}


	public static RvPrimIndexedMesh getCircleMesh(@NotNull RvCartesianSystem cart, double radius)
	{
		List<RvCartesianSystem> cartesians = new ArrayList<RvCartesianSystem>();
		cartesians.add(cart);

		List<Double> radiusLst = new ArrayList<Double>();
		radiusLst.add( Math.max(RvAlgoSettings.geometryEpsilon, Math.abs(radius)) );
		
		// A single frame with caps on gives a flat disc: a centre point plus 32 rim points,
		// forming 32 fan triangles.
		return RvGeometryManager.createCircularSnakeMesh(cartesians, radiusLst, 32, true);
	}
	
    /**
     * Fixed four-corner version of the snake counters. Each cap is one quad counted as two
     * triangles.
     */
    public static Point2i getRectangularSnakeMeshNbPointsAndTriangles(int nbVertices, boolean bWithSections)
	{
		int nbPoints = 0;
		int nbTriangles = 0;
		
		if ( bWithSections )
		{
			nbPoints += 4;
			nbTriangles += 2;
			if ( nbVertices > 1 )
			{
				nbPoints += 4;
				nbTriangles += 2;
			}
		}
		if ( nbVertices > 1 )
		{
			int nbSubdivSection = 4;
			nbPoints += nbVertices*nbSubdivSection;
			nbTriangles += (nbVertices-1)*2*nbSubdivSection;
		}
		
		return new Point2i(nbPoints, nbTriangles);
	}

//    ==============================================================================================
//	  Arrow
//	  Bof contournement du probleme geometrie directionnelle 
//    ==============================================================================================
	    
    public static List<RvGeometryInstance> createArrowGeometry(double length, int nbSubdivRod, int nbSubdivHead)
    {
		// The head length is 20% of the total, the head diameter is half the head length, and the
		// rod diameter is 1% of the total. For length 10, this gives a head 2 long and 1 wide and
		// a rod 8 long and 0.1 wide.
		final float headLengthRatio = 0.2f;
		final float headTan = 0.25f;
		final float rodThicknessRatio = 0.01f;
		
    	List<RvGeometryInstance> geomLst = new ArrayList<RvGeometryInstance>();
    	
    	boolean[] bWithSectionsHead = new boolean[2];
    	bWithSectionsHead[0] = true;
    	bWithSectionsHead[1] = false;

    	boolean[] bWithSectionsRod = new boolean[2];
    	bWithSectionsRod[0] = true;
    	bWithSectionsRod[1] = false;

    	float headLength = headLengthRatio * (float)length;
    	float headDiameter = 2*headTan*headLength; 
    	float rodDiameter = (float) (rodThicknessRatio * length);
    	float rodLength = (float) (length - headLength);
    	
    	// The six-argument overload places the rod at z offset half its length. For length 10 the
    	// offset is 4 and the height is 8.
    	List<RvGeometryInstance> rod = getConeGeometry(rodDiameter, rodDiameter, 0.5f*rodLength, rodLength, nbSubdivRod, bWithSectionsRod);
    	geomLst.addAll(rod);

    	// The head has a top diameter of 0, so it closes to a point, and it sits at z offset
    	// rodLength plus half headLength, which is 9 for length 10. Only its base is capped, by
    	// bWithSectionsHead.
    	List<RvGeometryInstance> head = getConeGeometry(headDiameter, 0, (float)rodLength + 0.5f*headLength, headLength, nbSubdivHead, bWithSectionsHead);
    	geomLst.addAll(head);
    	
    	return geomLst;
    }
    
//    ==============================================================================================
//	  Cones
//    ==============================================================================================
  
    public static List<RvGeometryInstance> getConeGeometry(double diameterBottom, double diameterTop, double xOffset, double yOffset, double zOffset, double height, double xTopShear, double yTopShear, double xBottomShear, double yBottomShear, int nbSubdiv, boolean[] bWithSections)
    {
    	// Returns null only when both diameters are at or below EPSILON. A cone with one end
    	// closed to a point is still built.
    	boolean hasTop = diameterTop > RvAlgoSettings.EPSILON;
    	boolean hasBottom = diameterBottom > RvAlgoSettings.EPSILON;
    	if ( (hasTop == false) && (hasBottom == false)) return null;
    	
    	// RvAlgoConeParameters takes the top diameter before the bottom one, the reverse of this
    	// method's order. Keep that order if you change the call.
    	RvAlgoConeParameters params = RvAlgoConeParameters.getConeParameters((float)diameterTop, (float)diameterBottom, 
		(float)xOffset, (float) yOffset, 
		(float) height, 
		(float)xTopShear, (float)yTopShear, (float)xBottomShear, (float)yBottomShear, 
		nbSubdiv);

    	RvPrimIndexedMesh prim = params.getMesh(bWithSections);

    	return (prim != null) ? prim.createGeometry(prim.getName(), false, false) : null;
    }

    public static List<RvGeometryInstance> getConeGeometry(double diameterBottom, double diameterTop, double xOffset, double yOffset, double height, double xTopShear, double yTopShear, double xBottomShear, double yBottomShear, int nbSubdiv, boolean[] bWithSections)
    {
    	return getConeGeometry(diameterBottom, diameterTop, xOffset, yOffset, 0, height, xTopShear, yTopShear, xBottomShear, yBottomShear, nbSubdiv, bWithSections);
    }
    
    /**
     * The seven-argument form takes x and y offsets with zero z offset and no shear. Do not
     * confuse it with the six-argument form below, which takes a z offset instead.
     */
    public static List<RvGeometryInstance> getConeGeometry(double diameterBottom, double diameterTop, double xOffset, double yOffset, double height, int nbSubdiv, boolean[] bWithSections)
    {
    	return getConeGeometry(diameterBottom, diameterTop, xOffset, yOffset, 0, height, 0, 0, 0, 0, nbSubdiv, bWithSections);
    }
    
    public static List<RvGeometryInstance> getConeGeometry(double diameterBottom, double diameterTop, double xOffset, double yOffset, double zOffset, double height, int nbSubdiv, boolean[] bWithSections)
    {
    	return getConeGeometry(diameterBottom, diameterTop, xOffset, yOffset, zOffset, height, 0, 0, 0, 0, nbSubdiv, bWithSections);
    }

    public static List<RvGeometryInstance> getConeGeometry(double diameterBottom, double diameterTop, double height, int nbSubdiv, boolean[] bWithSections)
    {
    	return getConeGeometry(diameterBottom, diameterTop, 0, 0, 0, height, 0, 0, 0, 0, nbSubdiv, bWithSections);
    }
    
    /**
     * Only a z offset, with no x/y offset and no shear. createArrowGeometry uses this form to
     * stack the rod and the head.
     */
    public static List<RvGeometryInstance> getConeGeometry(double diameterBottom, double diameterTop, double zOffset, double height, int nbSubdiv, boolean[] bWithSections)
    {
    	return getConeGeometry(diameterBottom, diameterTop, 0, 0, zOffset, height, 0, 0, 0, 0, nbSubdiv, bWithSections);
    }

    // ==============================================================================================================================================================
    // Box and wired box
    // ==============================================================================================================================================================
  
    public static List<Geometry> createWiredBoxGeometry(double size, Color c)
    {
    	// AWT colour channels (0–255) are scaled to 0–1 floats. A null Color passes a null Col3f,
    	// which the line helpers then receive as is.
    	Col3f col = (c != null) ? new Col3f(c.getRed()/255.f, c.getGreen()/255.f, c.getBlue()/255.f) : null;
    	List<Geometry> geomLst = new ArrayList<Geometry>(); 
    	
		// Create vertices
		List<Points.Point3d> bottom = new ArrayList<Points.Point3d>();
		// An axis-aligned cube of edge size centred on the origin. The result holds 6 line
		// geometries: the bottom loop, the top loop and 4 vertical edges joining matching corners.
		double hs = 0.5*size; 
		bottom.add( new Points.Point3d(-hs, -hs, -hs) );
		bottom.add( new Points.Point3d(hs, -hs, -hs) );
		bottom.add( new Points.Point3d(hs, hs, -hs) );
		bottom.add( new Points.Point3d(-hs, hs, -hs) );

		List<Points.Point3d> top = new ArrayList<Points.Point3d>();
		top.add( new Points.Point3d(-hs, -hs, hs) );
		top.add( new Points.Point3d(hs, -hs, hs) );
		top.add( new Points.Point3d(hs, hs, hs) );
		top.add( new Points.Point3d(-hs, hs, hs) );
		
		LineArray laBottom = RvUtilModel3D.getPolyline(bottom, true, col);
		geomLst.add(laBottom);

		LineArray laTop = RvUtilModel3D.getPolyline(top, true, col);
		geomLst.add(laTop);
		
		for (int i=0;i<bottom.size();i++)
		{
			LineArray laSide =  RvUtilModel3D.getSegment(bottom.get(i), top.get(i), col);
			geomLst.add(laSide);
		}
		
		return geomLst;
    }
    
    // wireframe frustum of a camera, given its size, depth and field of view
    public static List<Geometry> createCameraGeometry(double size, double depth, double fieldOfView, RvBoundingBox BB, Color col)
    {
    	List<Geometry> geomLst = new ArrayList<Geometry>(); 
    	
    	// totalConeDepth is the distance from the apex to the far square for the given field of
    	// view, and the near square shrinks in proportion. Example: size 2 and field of view π/2
    	// give half size 1, tan 1 and total depth 1, so depth 0.5 gives a near half size of 0.5.
    	float halfSizeFar = 0.5f * (float)size;
    	float tan = (float) Math.tan( 0.5 * fieldOfView );
    	float totalConeDepth = halfSizeFar/tan;
    	float halfSizeNear = (float) (halfSizeFar * (totalConeDepth - depth)/totalConeDepth); 
    	float halfDepth = (float)(0.5*depth);
    	
		// Create vertices
		List<Points.Point3d> coneVerticesLengthBack = new ArrayList<Points.Point3d>();
		coneVerticesLengthBack.add( new Points.Point3d(-halfSizeFar, -halfSizeFar, -halfDepth) );
		coneVerticesLengthBack.add( new Points.Point3d(halfSizeFar, -halfSizeFar, -halfDepth) );
		coneVerticesLengthBack.add( new Points.Point3d(halfSizeFar, halfSizeFar, -halfDepth) );
		coneVerticesLengthBack.add( new Points.Point3d(-halfSizeFar, halfSizeFar, -halfDepth) );
		
		// When a box is given, it is grown to enclose both squares, so the caller can size its
		// view around the frustum.
		if ( BB != null )
		{
			BB.add(coneVerticesLengthBack);
		}
		
		List<Points.Point3d> coneVerticesLengthFront = new ArrayList<Points.Point3d>();
		coneVerticesLengthFront.add( new Points.Point3d(-halfSizeNear, -halfSizeNear, halfDepth) );
		coneVerticesLengthFront.add( new Points.Point3d(halfSizeNear, -halfSizeNear, halfDepth) );
		coneVerticesLengthFront.add( new Points.Point3d(halfSizeNear, halfSizeNear, halfDepth) );
		coneVerticesLengthFront.add( new Points.Point3d(-halfSizeNear, halfSizeNear, halfDepth) );
		
		if ( BB != null )
		{
			BB.add(coneVerticesLengthFront);
		}
		
		// The back (far) square is passed first and the front (near) square second;
		// createFrustumGeometry only links the two squares corner by corner.
		List<Geometry> segmentsLst = createFrustumGeometry(coneVerticesLengthBack, coneVerticesLengthFront, col);
		for (Geometry segmentGeom : segmentsLst )
		{
			geomLst.add(segmentGeom);
		}
		
		return geomLst;
    }


	public static List<Geometry> createFrustumGeometry(List<Points.Point3d> verticesNear, List<Points.Point3d> verticesFar, Color c)
    {
    	Col3f col = (c != null) ? new Col3f(c.getRed()/255.f, c.getGreen()/255.f, c.getBlue()/255.f) : null;
    	List<Geometry> geomLst = new ArrayList<Geometry>(); 
    	
		LineArray laNear = RvUtilModel3D.getPolyline(verticesNear, true, col);
		geomLst.add(laNear);

		LineArray laTop = RvUtilModel3D.getPolyline(verticesFar, true, col);
		geomLst.add(laTop);
		
		// The loop runs over the first list's size and indexes the second list with the same
		// counter, so both lists must have the same number of corners in matching order.
		for (int i=0;i<verticesNear.size();i++)
		{
			LineArray laSide =  RvUtilModel3D.getSegment(verticesNear.get(i), verticesFar.get(i), col);
			geomLst.add(laSide);
		}
		
		return geomLst;
    }

    // ==============================================================================================================================================================
	// Meshes
    // ==============================================================================================================================================================
  
	// GOAL : geometry with given appearances
	
	// - Appearance de base : celle attendue par le scenegraph helper
	// - Si l'on doit travailler sans textures (!bKeepEmbeddedAppearances) : on a besoin de la geometrie avec la texture noire
	// si l'on a une appearance de texture
	// - Sinon on prend l'appearance attendue direction

    public static List<RvGeometryInstance> createMeshGeometry(List<RvGeometryInfoManager> geomMgrs, boolean bKeepEmbeddedAppearances, String geometryKey, boolean bWireframe)
    {
    	// Returns null for a null or empty list.
    	if ( RvUtil.isNullOrEmpty(geomMgrs) ) return null;
    	// Whether appearances are attached: never in wireframe, always when embedded appearances
    	// are kept, and otherwise only if some manager that has geometry also has a textured
    	// appearance.
    	boolean bWithTextures = false;
    	
    	// dans le cadre d'un wireframe, on n'a pas besoin de texture
    	if ( !bWireframe )
    	{
    		// on a besoin d'information de texture si celles-ci sont integrees. Soit pour en tenir compte (cas bKeepEmbeddedAppearances = true)
    		// ou bien pour mettre du noir si besoin (cas bKeepEmbeddedAppearances = false)
	    	if ( !bKeepEmbeddedAppearances )
	    	{
	    		// on n'a besoin d'information de texture que si les manager de geometrie contiennent des textures
	    		for (RvGeometryInfoManager mgr : geomMgrs )
	    		{
	        		List<GeometryInfo> geometryInfoList = mgr.geometryInfoList();
	        		List<RvAppearanceDescriptor> appearanceList = mgr.appearanceList();
	        		
	        		// Managers with no geometry are ignored, so a textured appearance with no
	        		// geometry behind it does not turn textures on.
	        		if ( geometryInfoList != null && (!geometryInfoList.isEmpty()) && appearanceList != null )
	        		{
	        			for (RvAppearanceDescriptor app : appearanceList )
	        			{
	        				if ( app != null && app.hasTexture() )
	        				{
	        					bWithTextures = true;
	        					// pas besoin de continuer, on a deja trouve
	        					break;
	        				}
	        			}
	        		}
	    		}
	    	}
	    	else
	    	{
	    		// on utilise les textures, on est dans la bonne configuration de travail
	    		bWithTextures = true;
	    	}
    	}
    	
		List<RvGeometryInstance> returnedList = new ArrayList<RvGeometryInstance>();
		
		// Every GeometryInfo of every manager becomes one RvGeometryInstance in order. Each
		// manager's geometryInfoList must be non-null here, since this loop is outside the try.
		for (RvGeometryInfoManager mgr : geomMgrs )
		{
    		List<GeometryInfo> geometryInfoList = mgr.geometryInfoList();
    		List<RvAppearanceDescriptor> appearanceList = mgr.appearanceList();
    		// ctr counts the geometries of the current manager. It picks the appearance at the
    		// same index, so appearanceList must line up with geometryInfoList.
    		int ctr = 0;
    		
    		for (GeometryInfo geometry : geometryInfoList)
    		{
				try {
					IndexedGeometryArray indexedGeometryArray = geometry.getIndexedGeometryArray();

					if ( indexedGeometryArray != null )
					{						
						// c'est bien ici que l'on va gerer les textures
						RvGeometryInstance geomInstance = new RvGeometryInstance();
						geomInstance.setGeometry(indexedGeometryArray);
						
						// sans textures, on ne met pas l'appearance
						if ( bWithTextures )
						{
							// A missing appearance at this index throws inside the try. That
							// geometry is then logged and skipped, and the others are still
							// returned.
							geomInstance.setAppearanceDescriptor(appearanceList.get(ctr));
						}
						
						returnedList.add(geomInstance);
					}
				} 
				catch (Exception e) 
				{
					Rvlog.logger.error("Unable to get geometry for geometry "+geometryKey+" : failed for RvGeometryInfoManager number " + ctr
						+ "\n" + getErrorMessage(geometry) + "\n" + e.getMessage());
					Rvlog.logger.error( Rvlog.toString(e) );
				}
				
				// Incremented after both success and failure, so a skipped geometry does not shift
				// later geometries onto the wrong appearance.
				ctr++;
    		}
		}
		
    	return returnedList;
    }

    /**
     * Builds a diagnostic comparing each array's length with the largest index that refers to it.
     * For example, 8 coordinates with a largest coordinate index of 8 points to an index out of
     * range.
     */
    private static String getErrorMessage(GeometryInfo geometry)
    {
		// Calculer le nombre de vertices
		int nbVertices = (geometry.getCoordinates() != null) ? geometry.getCoordinates().length : 0;
		int nbNormals = (geometry.getNormals() != null) ? geometry.getNormals().length : 0;
		
		int nbNormalIndices = (geometry.getNormalIndices() != null) ? geometry.getNormalIndices().length : 0;
		int nbCoordinateIndices = (geometry.getCoordinateIndices() != null) ? geometry.getCoordinateIndices().length : 0;
		
		// -1 is reported when there are no indices or no data to scan.
		int indMaxVertices = -1;
		int indMaxNormals = -1;

		if ( (nbVertices != 0) && (nbCoordinateIndices != 0) )
		{
			for (int i=0;i<geometry.getCoordinateIndices().length;i++)
			{
				if ( geometry.getCoordinateIndices()[i] > indMaxVertices )
				{
					indMaxVertices = geometry.getCoordinateIndices()[i];
				}
			}
		}

		if ( (nbNormals != 0) && (nbNormalIndices != 0) )
		{
			for (int i=0;i<geometry.getNormalIndices().length;i++)
			{
				if ( geometry.getNormalIndices()[i] > indMaxNormals )
				{
					indMaxNormals = geometry.getNormalIndices()[i];
				}
			}
		}

		String errMsg = "Nb vertices=" + nbVertices + "; indMaxVertices=" + indMaxVertices + "; Nb normals="+nbNormals +"; indMaxNormals="+indMaxNormals;		
		return errMsg;
    }
	
    // ==============================================================================================================================================================
	// Box 
    // ==============================================================================================================================================================
  
	public static Geometry createPlainBoxGeometry(float sizeX, float sizeY, float sizeZ)
    {
		return createPlainBoxGeometry(sizeX, sizeY, sizeZ, null);
    }
    
	public static Geometry createPlainBoxGeometry(float sizeX, float sizeY, float sizeZ, boolean[] bSideVisibility)
    {
		// Half sizes, because the box is centred on the origin.
		float sX2 = sizeX/2.f;
		float sY2 = sizeY/2.f;
		float sZ2 = sizeZ/2.f;
		
		Points.Point3f[] tabVerticesLocal = new Points.Point3f[8];

		int i=0;
		// Vertices 0–3 lie on the -Y plane and 4–7 on the +Y plane, with the same x/z pattern, so
		// vertex k+4 sits directly above vertex k.
		tabVerticesLocal[i++] = new Points.Point3f(-sX2, -sY2, -sZ2);
		tabVerticesLocal[i++] = new Points.Point3f( sX2, -sY2, -sZ2);
		tabVerticesLocal[i++] = new Points.Point3f( sX2, -sY2,  sZ2);
		tabVerticesLocal[i++] = new Points.Point3f(-sX2, -sY2,  sZ2);

		tabVerticesLocal[i++] = new Points.Point3f(-sX2,  sY2, -sZ2);
		tabVerticesLocal[i++] = new Points.Point3f( sX2,  sY2, -sZ2);
		tabVerticesLocal[i++] = new Points.Point3f( sX2,  sY2,  sZ2);
		tabVerticesLocal[i++] = new Points.Point3f(-sX2,  sY2,  sZ2);

		Vectors.Vector3f[] tabNormalsLocal = new Vectors.Vector3f[6];

		i=0;
		// Normal table: 0 is +X, 1 is +Y, 2 is +Z, 3 is -X, 4 is -Y and 5 is -Z. Faces refer to
		// these by index.
		tabNormalsLocal[i++] = new Vectors.Vector3f( 1,  0,  0); // OK OUTSIDE
		tabNormalsLocal[i++] = new Vectors.Vector3f( 0,  1,  0); // OK OUTSIDE
		tabNormalsLocal[i++] = new Vectors.Vector3f( 0,  0,  1); // OK OUTSIDE
		tabNormalsLocal[i++] = new Vectors.Vector3f(-1,  0,  0);
		tabNormalsLocal[i++] = new Vectors.Vector3f( 0, -1,  0);
		tabNormalsLocal[i++] = new Vectors.Vector3f( 0,  0, -1);

		// indicates how many strips compose the geometry => one quad per visible face
		int indexCount = 0;

		int nbFaces = 0;
		// When given, bSideVisibility needs six entries in face order: 0 is -Y, 1 is +Y, and 2–5
		// are the sides. Only the true entries get a quad.
		if ( bSideVisibility != null )
		{
			for (int k=0;k<6;k++)
			{
				if ( bSideVisibility[k] )
				{
					nbFaces++;
				}
			}
		}
		else
		{
			nbFaces = 6;
		}
		
		// Each visible face is one four-point strip, so the index arrays hold exactly four entries
		// per visible face.
		indexCount = nbFaces * 4;
		
		int[] stripCounts = new int[nbFaces];
		for (i = 0; i < stripCounts.length; i++) 
		{
		    stripCounts[i] = 4;
		}

		int[] coordinatesIndices = new int[indexCount];
		int[] normalIndices = new int[indexCount];
		i = 0;

		int iFaceStructure = 0;

		// BOTTOM = -Y
		if ( (bSideVisibility == null) || (bSideVisibility[iFaceStructure]) )
		{
			// The bottom (-Y) quad uses vertices 0, 1, 2, 3 with normal 4 (-Y).
			coordinatesIndices[i] = 0; normalIndices[i] = 4; i++;
			coordinatesIndices[i] = 1; normalIndices[i] = 4; i++;
			coordinatesIndices[i] = 2; normalIndices[i] = 4; i++; 
			coordinatesIndices[i] = 3; normalIndices[i] = 4; i++;
		}
		
		// TOP = +Y
		iFaceStructure++;
		if ( (bSideVisibility == null) || (bSideVisibility[iFaceStructure]) )
		{
			// reversed order compared to the bottom face
			coordinatesIndices[i] = 4; normalIndices[i] = 1; i++;
			// The top quad lists its vertices in the opposite order to the bottom, so its winding
			// faces +Y like its normal.
			coordinatesIndices[i] = 7; normalIndices[i] = 1; i++;
			coordinatesIndices[i] = 6; normalIndices[i] = 1; i++; 
			coordinatesIndices[i] = 5; normalIndices[i] = 1; i++;
		}
		
		// side faces
		int[] sideNormalIndices = new int[4];
		// Side k joins bottom edge k to the top edge above it: k=0 is the -Z face, 1 is +X, 2 is
		// +Z and 3 is -X.
		sideNormalIndices[0] = 5;
		sideNormalIndices[1] = 0;
		sideNormalIndices[2] = 2;
		sideNormalIndices[3] = 3;
		
		for (int k=0;k<4;k++)
		{
			iFaceStructure++;
			if ( (bSideVisibility == null) || (bSideVisibility[iFaceStructure]) )
			{
				// Side k uses vertices k, k+4, ((k+1)%4)+4, (k+1)%4. For k=0 that is 0, 4, 5, 1,
				// the face at z=-sZ2 with normal -Z.
				coordinatesIndices[i] = 0 + k; normalIndices[i] = sideNormalIndices[k]; i++;
				coordinatesIndices[i] = 4 + k; normalIndices[i] = sideNormalIndices[k]; i++;
				coordinatesIndices[i] = 4 + (1+k)%4; normalIndices[i] = sideNormalIndices[k]; i++; 
				coordinatesIndices[i] = (1 + k)%4; normalIndices[i] = sideNormalIndices[k]; i++;
			}
		}

		GeometryInfo geometry = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		geometry.setCoordinates(tabVerticesLocal);
		geometry.setNormals(tabNormalsLocal);
		geometry.setStripCounts(stripCounts);
		geometry.setCoordinateIndices(coordinatesIndices);
		geometry.setNormalIndices(normalIndices);

		// The three flags request by-reference data, interleaved arrays and no NIO buffers.
		GeometryArray geomArray = geometry.getGeometryArray(true, true, false);

		return geomArray;
    }
    
    // ==============================================================================================================================================================
  	// Unit Box 
      // ==============================================================================================================================================================
    
    public static Geometry getUnitPlainBoxGeometry()
    {
    	// The unit cube cached under PLAIN_BOX.
    	return createPlainBoxGeometry(1.0f);
    }
    
    public static Geometry createPlainBoxGeometry(float size)
    {
    	return createPlainBoxGeometry(size, size, size);
    }
    
    // ==============================================================================================================================================================
  	// Extruded body from a list of edges 
    // List of geometries because we need separate geometries to have the correct normals
    // ==============================================================================================================================================================
    
	// @formatter:off
	/**
	 * receive a list of 3D points (bottom of the body) and an extrusion height value
	 * return a set of body faces, bottom face and top face
	 * Possibility to use a list of holes
	 * 
	 * @param polyBottom
	 *            : the list of 3D points defining the polygon to extrude (it is supposed to be planar)
	 * @param height
	 *            : extrusion height value
	 * @return List&lt;Geometry&gt;
	 *         The list of geometries.
	 */
	// @formatter:on
	public static List<Geometry> createExtrudedPolygonGeometry(List<?> polyBottom, List<?> holes, double height, List<Integer> concernedFaceIndices)
    {
        // Returns null for an empty polygon or one whose normal cannot be computed. The polygon is
        // taken as planar, and its normal is the extrusion direction.
        if ( RvUtil.isNullOrEmpty(polyBottom) ) return null;
        
        Vectors.Vector3d normal = RvAlgoPolygon.normaleAuPolygone(polyBottom);
        if ( normal == null ) return null;
        
		// The frame built from the normal gives the in-plane X and Y axes that the side builder
		// falls back on.
		Vectors.Vector3f axis = new Vectors.Vector3f(normal);
	    RvCartesianSystem cart = new RvCartesianSystem();
	    cart.setVerticalAxis(axis, false);
	    
    	// The extrusion length is positive and at least geometryEpsilon. For example, a height of
    	// -2 still extrudes 2 units along the normal, and 0 extrudes by geometryEpsilon.
    	float h = (float) Math.max( Math.abs(height), RvAlgoSettings.geometryEpsilon);
    	
    	List<Geometry> geomLst = new ArrayList<Geometry>();
    	GeometryArray geomArray;
    	
		// Holes are used for walls only when their records are RvArrayPoint3f. Other kinds are
		// still passed to the cap triangulation, which applies the same check.
		boolean bHasProcessableHoles = false;
		Class<?> srcDataType_holes = null;
		if ( holes != null )
		{
			srcDataType_holes = RvUtil.getPointRecordClass(holes);
			
			bHasProcessableHoles = (srcDataType_holes == RvArrayPoint3f.class);
		}

    	int nbPtsBase = polyBottom.size();

    	// Face du bas
    	int indexFaceBas = 0;
        // Face numbering for concernedFaceIndices: 0 is the bottom, 1..n are the outer walls, n+1
        // is the top, then the hole walls follow. For a 4-point outline with one 3-point hole,
        // these are bottom 0, walls 1–4, top 5, hole walls 6–8. Null selects every face.
        if ( (concernedFaceIndices == null) || (concernedFaceIndices.contains(indexFaceBas)) )
        {
        	// bottom = triangulated polygon. Perhaps we have a list of holes
	    	geomLst.add( getTriangulatedPolygon(polyBottom, holes, 0, 0, 0, false) );
        }
	    
    	// Face laterale
    	// Premier contour
	    Points.Point3f[] pointsBottom = toCoordinates(polyBottom, 0, 0, 0, true);
    	
    	// The outline is read in its given order. Its walls are numbered from 1, and a null result
    	// (no wall selected) is left out of the list.
    	geomArray = createExtrudedBodyGeometry(pointsBottom, 0, 1, nbPtsBase, cart.axisX(), cart.axisY(), axis, h, true, concernedFaceIndices);
    	if ( geomArray != null )
    	{
    		geomLst.add(geomArray);
    	}
	    	
	    // Face du haut
    	int indexFaceHaut = nbPtsBase + 1;
        // The top cap is the same polygon moved by h along the normal and wound forwards, while
        // the bottom is wound backwards, so the two caps face opposite ways.
        if ( (concernedFaceIndices == null) || (concernedFaceIndices.contains(indexFaceHaut)) )
        {
	    	geomLst.add( getTriangulatedPolygon(polyBottom, holes, h*axis.x, h*axis.y, h*axis.z, true)  );
        }

    	// Les faces laterales des trous si l'on dispose des holes
    	if ( bHasProcessableHoles )
    	{
    		// The list of faces starts at ...
    		int faceStartIndex = indexFaceHaut + 1;
        	// Each hole's walls continue the face numbering where the previous contour stopped,
        	// advancing by the hole's point count.
        	for (int iHole=0; iHole<holes.size(); iHole++)
        	{
        		Points.Point3f[] points_hole = null;
        		if ( srcDataType_holes == RvArrayPoint3f.class )
        		{
        			RvArrayPoint3f hole = (RvArrayPoint3f) holes.get(iHole);
        			// Hole points are read in reverse order, so their walls are wound the opposite
        			// way to the outline's walls.
        			points_hole = toCoordinates(hole.get(), 0, 0, 0, false);
        		}
        		
        		if ( points_hole != null )
        		{
        	    	geomArray = createExtrudedBodyGeometry(points_hole, 0, faceStartIndex, points_hole.length, cart.axisX(), cart.axisY(), axis, h, true, concernedFaceIndices);
        	    	if ( geomArray != null )
        	    	{
        	    		geomLst.add(geomArray);
        	    	}
        	    	// Next face
        	    	faceStartIndex += points_hole.length;
        		}
        	}
    	}
    	
    	return geomLst;
    }

    private static GeometryArray createExtrudedBodyGeometry(Points.Point3f[] tableOfPoints, int baseStartIndex, int faceStartIndex, int nbPtsBase, Vectors.Vector3f axisPlaneU, Vectors.Vector3f axisPlaneV, Vectors.Vector3f verticalAxis, double h, boolean bSensDirect, List<Integer> concernedFaceIndices)
    {
    	// Quels sont les faces concernees ?
    	int nbFaces = 0;
    	// Counts the faces to emit first, so the index arrays have exact sizes. If none is
    	// selected, the method returns null.
    	for (int i=0; i<nbPtsBase; i++)
    	{
    		int indexFace = i + faceStartIndex;
        	if ( (concernedFaceIndices == null) || (concernedFaceIndices.contains(indexFace)) )
        	{
        		nbFaces++;
        	}
    	}
    	
    	if ( nbFaces == 0 ) return null;

    	// Vertices 0..n-1 are the base points and n..2n-1 are the same points raised by h, so
    	// vertex i+n sits above vertex i.
    	Points.Point3f[] tabVerticesLocal = new Points.Point3f[2*nbPtsBase];
    	Vectors.Vector3f[] tabNormalsLocal = new Vectors.Vector3f[nbPtsBase];

    	
    	for (int i=0;i<nbPtsBase;i++)
    	{
    		// permet de gerer le sens direct ou non
    		int i1 = baseStartIndex + i;
    		// The last edge wraps back to baseStartIndex, closing the contour.
    		int i2 = (i+1 < nbPtsBase) ? i+1 : baseStartIndex;

    		// When bSensDirect is false, the two ends of each edge swap, which reverses the edge
    		// direction used for the normal.
    		int index1 = (bSensDirect) ? i1 : i2;  
    		int index2 = (bSensDirect) ? i2 : i1;  
    		
    		Points.Point3f P1 = tableOfPoints[index1];
    		Points.Point3f P2 = tableOfPoints[index2];
    		
    		// Creation des sommets de notre carree
    		// Points du bas
    		tabVerticesLocal[i] = P1;
    		
    		// Points du haut
    		tabVerticesLocal[i+nbPtsBase] = RvUtilGeom.additionne(P1, verticalAxis, h);
    		
    		// Les normales : les memes par cote
    		// Normale du cote entre 2 points

    		Vectors.Vector3f arete = RvUtilGeom.vecteurUnitaire(P1, P2);
    		// When the unit edge vector comes back null, the plane's U axis is used instead, so
    		// the face still gets a normal.
    		if ( arete == null )
    		{
    			arete = axisPlaneU;
    		}
    		
    		// Every wall face has a single normal, built from its base edge and the vertical axis
    		// and shared by all four corners, so each wall looks flat.
    		tabNormalsLocal[i] = RvUtilGeom.produitVectoriel(arete, verticalAxis);
    	}
    	
		// indicates how many strips compose the geometry
		int indexCount = nbFaces * 4;
		int[] stripCounts = new int[nbFaces];
		for (int i = 0; i < stripCounts.length; i++) 
		{
		    stripCounts[i] = 4;
		}

		int[] coordinatesIndices = new int[indexCount];
		int[] normalIndices = new int[indexCount];
		
		int coordCtr = 0;
		int normalCtr = 0;
		for (int i=0;i<nbPtsBase;i++)
		{
    		int indexFace = i + faceStartIndex;
        	if ( (concernedFaceIndices == null) || (concernedFaceIndices.contains(indexFace)) )
        	{
				// Vertices
				// Deux carres : l'un sur le contour 0, l'autre sur nbPtsBase ... ca va ... ?
        		coordinatesIndices[coordCtr++] = nbPtsBase + i;
        		coordinatesIndices[coordCtr++] = 0 + i;
        		coordinatesIndices[coordCtr++] = 0 + (1+i)%nbPtsBase;
        		coordinatesIndices[coordCtr++] = nbPtsBase + (1+i)%nbPtsBase;

				// Normals
				normalIndices[normalCtr++] = i;
				normalIndices[normalCtr++] = i;
				normalIndices[normalCtr++] = i;
				normalIndices[normalCtr++] = i;
        	}
		}

		GeometryInfo geometry = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
		geometry.setCoordinates(tabVerticesLocal);
		geometry.setNormals(tabNormalsLocal);
		geometry.setStripCounts(stripCounts);
		geometry.setCoordinateIndices(coordinatesIndices);
		geometry.setNormalIndices(normalIndices);

		GeometryArray geomArray = geometry.getGeometryArray(true, true, false);

		return geomArray;
    }
  
  private static Geometry createUnitPlainCircleGeometry(int nbsubdiv)
    {
	  // The unit circle is laid in the XZ plane (y=0) and triangulated as one polygon. The result
	  // is the disc cached under PLAIN_CIRCLE_64.
	  List<Points.Point2f> unitCircle = RvAlgoCircle.getUnitCircle(nbsubdiv);
	  
	  List<Points.Point3f> unitCircle3d = new ArrayList<Points.Point3f>();
	  for (Points.Point2f p2d : unitCircle)
	  {
		  unitCircle3d.add( new Points.Point3f(p2d.x, 0, p2d.y) );
	  }
	  
	  return getTriangulatedPolygon(unitCircle3d, null);
    }
  
  private static List<Geometry> createUnitPlainDirectionalSquaredConeGeometry()
  {
	  List<Geometry> geomLst = new ArrayList<Geometry>();

	  List<Points.Point3f> top = new ArrayList<Points.Point3f>();
	  top.add( new Points.Point3f(-0.5f, -0.5f,  1) );
	  top.add( new Points.Point3f(0.5f, -0.5f,  1) );
	  top.add( new Points.Point3f(0.5f, 0.5f, 1) );
	  top.add( new Points.Point3f(-0.5f, 0.5f, 1) );
	  

	  // construction of the square surface
	  Vectors.Vector3f n = new Vectors.Vector3f(0, 0, 1);
	  
	  // The square is side 1 at z=1, centred on the Z axis, with normal +Z.
	  QuadArray quadArrayTop = new QuadArray(4, QuadArray.NORMALS | QuadArray.COORDINATES);

	  quadArrayTop.setCoordinate(0, top.get(0));
	  quadArrayTop.setCoordinate(1, top.get(1));
	  quadArrayTop.setCoordinate(2, top.get(2));
	  quadArrayTop.setCoordinate(3, top.get(3));
	  quadArrayTop.setNormal(0, n);
	  quadArrayTop.setNormal(1, n);
	  quadArrayTop.setNormal(2, n);
	  quadArrayTop.setNormal(3, n);
	  geomLst.add(quadArrayTop);

	  
	  Points.Point3f O = new Points.Point3f(); 
	  // Creating the triangles of the cone
	  // face trigo => point vers la droite au dessus du cercle
	  for (int i=0; i<top.size();i++)
	  {
		  // One piece per side of the square: the apex at the origin plus two consecutive corners,
		  // listed corner i+1 first.
		  QuadArray quadArraySide = new QuadArray(4, QuadArray.NORMALS | QuadArray.COORDINATES);

		  quadArraySide.setCoordinate(0, O);
		  quadArraySide.setCoordinate(1, top.get( (i+1)%top.size() ));
		  quadArraySide.setCoordinate(2, top.get( i ));
		  geomLst.add(quadArraySide);
	  }
	  
	  return geomLst;
  }
  
  private static List<Geometry> createPlainSquareGeometry(double size, boolean bWithTextureCoordinates)
  {
	  List<Geometry> geomLst = new ArrayList<Geometry>();

	  float s = (float) size;
	  
	  List<Points.Point3f> pts = new ArrayList<Points.Point3f>();
	  pts.add( new Points.Point3f(-0.5f*s, -0.5f*s,  0) );
	  pts.add( new Points.Point3f( 0.5f*s, -0.5f*s,  0) );
	  pts.add( new Points.Point3f( 0.5f*s,  0.5f*s,  0) );
	  pts.add( new Points.Point3f(-0.5f*s,  0.5f*s,  0) );

	  // construction of the square surface
	  Vectors.Vector3f n = RvUtilGeom.axisZf();
	  
	  // The textured variant adds one 2D texture coordinate set.
	  QuadArray quadArray = bWithTextureCoordinates ? new QuadArray(4, QuadArray.NORMALS | QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_2) : new QuadArray(4, QuadArray.NORMALS | QuadArray.COORDINATES );

	  quadArray.setCoordinate(0, pts.get(0));
	  quadArray.setCoordinate(1, pts.get(1));
	  quadArray.setCoordinate(2, pts.get(2));
	  quadArray.setCoordinate(3, pts.get(3));
	  quadArray.setNormal(0, n);
	  quadArray.setNormal(1, n);
	  quadArray.setNormal(2, n);
	  quadArray.setNormal(3, n);
	  
	  if ( bWithTextureCoordinates )
	  {
		  // The square's corners map to the texture's corners, so the whole texture covers the
		  // square exactly once.
		  quadArray.setTextureCoordinate(0, 0, new TexCoord2f(0, 0));
		  quadArray.setTextureCoordinate(0, 1, new TexCoord2f(1, 0));
		  quadArray.setTextureCoordinate(0, 2, new TexCoord2f(1, 1));
		  quadArray.setTextureCoordinate(0, 3, new TexCoord2f(0, 1));
	  }
	  
	  geomLst.add(quadArray);

	  return geomLst;
  }
  
  // =====================================================================================
  // From list points to grouped points coordinates as arrays
  // =====================================================================================

  private static Points.Point3f[] toCoordinates(List<?> polygon, List<?> holes, double offsetX, double offsetY, double offsetZ, boolean bSensDirect)
  {
  	// Returns the outline's points followed by each hole's points, in contour order. The strip
  	// counts built by the caller must follow the same order.
  	Points.Point3f[] points = null;
  	
    // Cas du polygone du bas
  	Points.Point3f[] points_polygon = toCoordinates(polygon, offsetX, offsetY, offsetZ, bSensDirect);
  	if ( points_polygon == null ) return null;
  	
  	points = points_polygon;
  	
  	// Cas des holes
    // On a bien gere le cas dependant de la classe "source"
	boolean bHasProcessableHoles = false;
	Class<?> srcDataType_holes = null;
	if ( holes != null )
	{
		srcDataType_holes = RvUtil.getPointRecordClass(holes);
		bHasProcessableHoles = (srcDataType_holes == RvArrayPoint3f.class);
	}

	// Holes are appended only when their records are RvArrayPoint3f, and each hole is read in the
	// same direction and with the same offset as the outline.
	if ( bHasProcessableHoles )
	{
    	for (int iHole=0; iHole<holes.size(); iHole++)
    	{
    		Points.Point3f[] points_hole = null;
    		if ( srcDataType_holes == RvArrayPoint3f.class )
    		{
    			RvArrayPoint3f hole = (RvArrayPoint3f) holes.get(iHole);
    			points_hole = toCoordinates(hole.get(), offsetX, offsetY, offsetZ, bSensDirect);
    		}
    		
    		if ( points_hole != null )
    		{
    			// Ajout dans points des coordonnees
    			points = (Points.Point3f[]) ArrayUtils.addAll(points, points_hole);
    		}
    	}
	}
  	
	return points;
  }
  
  
  private static Points.Point3f[] toCoordinates(List<?> polygon, double offsetX, double offsetY, double offsetZ, boolean bSensDirect) 
  {
    // Returns null for an empty polygon, for a record type with no parser, or when any point fails
    // to parse.
    if ( RvUtil.isNullOrEmpty(polygon) ) return null;
    
    Points.Point3f[] points = new Points.Point3f[polygon.size()];

    // The parser matches the list's record type and writes x, y and z into P, so one loop handles
    // any supported point kind.
    BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(polygon);
    if ( visitor == null ) return null;
    
    int n = polygon.size();
    double[] P = new double[3];
    
    for (int i=0; i<n; i++)
    {
    	// When bSensDirect is false, the points are read backwards, so [A, B, C] becomes [C, B,
    	// A].
    	int index = (bSensDirect) ? i : n-1-i;
    	
    	// Stockage dans P
    	if ( visitor.test(polygon.get(index), P) == false ) 
    	{
    		return null;
    	}
    	
	    // The offset is added in double before the cast to float.
	    points[i] = new Points.Point3f( (float)(P[0]+offsetX), (float)(P[1]+offsetY), (float)(P[2]+offsetZ) );
    }
    
    return points;
  }
  
  
  // =====================================================================================
  // Triangulation
  // =====================================================================================

  public static GeometryArray getTriangulatedPolygon(List<?> polygon, boolean bSensDirect)
  {
  	return getTriangulatedPolygon(polygon, null, 0, 0, 0, bSensDirect);
  }

  /**
   * Shorthand for an outline with no holes, no offset and the given order.
   */
  public static GeometryArray getTriangulatedPolygon(List<?> polygon)
  {
  	return getTriangulatedPolygon(polygon, null, 0, 0, 0, true);
  }
  
  public static GeometryArray getTriangulatedPolygon(List<?> polygon, List<?> holes)
  {
  	return getTriangulatedPolygon(polygon, holes, 0, 0, 0, true);
  }
  
  public static GeometryArray getTriangulatedPolygon(List<?> polygon, double offsetX,  double offsetY,  double offsetZ, boolean bSensDirect)
  {
  	// Tableau du nombre de points pour chaque polyligne
  	// Si il n'y a qu'un seul polygon simple et pas d'iles => il n'y a qu'un seul element !
  	
  	return getTriangulatedPolygon(polygon, null, offsetX, offsetY, offsetZ, bSensDirect);
  }

  private static GeometryArray getTriangulatedPolygon(List<?> polygon, List<?> holes, double offsetX,  double offsetY,  double offsetZ, boolean bSensDirect)
  {
    // polygon => several holes supported in list holes
      if ( polygon == null || polygon.size() < 3 ) return null;
      
      // Si l'on doit le considerer (holes non nul et de type RvArrayPoint3f)
      boolean bHasProcessableHoles = false;
      
  	  Class<?> srcDataType_holes = null;
      if ( holes != null )
      {
    	  srcDataType_holes = RvUtil.getPointRecordClass(holes);
    	  bHasProcessableHoles = (srcDataType_holes == RvArrayPoint3f.class);
      }
  	  
  	  // The flat point array holds the outline then the holes, and it must agree with the strip
  	  // counts built next.
  	  Points.Point3f[] points = toCoordinates(polygon, holes, offsetX, offsetY, offsetZ, bSensDirect);
  	  int totalNbPoints = points.length;
  	  
  	  // One strip per contour: the outline's size first, then each hole's size. For a 4-point
  	  // outline with one 3-point hole, this gives strips {4,3} over 7 points.
  	  int[] stripCountArray = new int[1 + ((bHasProcessableHoles)?holes.size():0)];
  	  stripCountArray[0] = polygon.size();

  	  if ( bHasProcessableHoles )
      {
      	if ( srcDataType_holes == RvArrayPoint3f.class )
      	{
      		for (int i=0; i<holes.size(); i++)
      		{
      			stripCountArray[1 + i] = ((RvArrayPoint3f)holes.get(i)).size();
      		}
      	}
      }

  	  return getTriangulatedPolygon(points, stripCountArray);
  }
  
  public static GeometryArray getTriangulatedPolygon(Points.Point3f[] points)
  {
	  return getTriangulatedPolygon(points, (int[]) null, (Points.Point2f[]) null);
  }
  

  public static GeometryArray getTriangulatedPolygon(Points.Point3f[] points, int[] stripCountArray)
  {
	  return getTriangulatedPolygon(points, stripCountArray, (Points.Point2f[]) null);
  }
  
  
  public static GeometryArray getTriangulatedPolygon(Points.Point3f[] points, Points.Point2f[] textureCoords)
  {
	  return getTriangulatedPolygon(points, (int[]) null, textureCoords);
  }
  

  private static GeometryArray getTriangulatedPolygon(Points.Point3f[] points, int[] stripCountArray, Points.Point2f[] textureCoords)
  {
	  // With no strip counts, all points form one contour.
	  int[] stripCountArrayToConsider = stripCountArray;
	  if ( stripCountArrayToConsider == null ) 
	  {
		  stripCountArrayToConsider = new int[1];
		  stripCountArrayToConsider[0] = points.length;
	  }
	  
	  // A single contour holds every strip, so the first strip is the outline and the rest are
	  // holes inside it.
	  int[] countourCountArray = {stripCountArrayToConsider.length};
	  
      GeometryInfo gi = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
      // Passage en parametre de la liste de points
      gi.setCoordinates(points);

      if ( textureCoords != null )
      {
    	  gi.setTextureCoordinates(textureCoords);
      }
      
      gi.setContourCounts(countourCountArray);
      gi.setStripCounts(stripCountArrayToConsider);
      
      // Triangulation must come first, because normal generation and stripifying work on the
      // triangles it produces. The array returned is the stripified form that toPrimIndexedMesh
      // unpacks.
      Triangulator tr = new Triangulator();
      tr.triangulate(gi);

      NormalGenerator ng = new NormalGenerator();
      ng.generateNormals(gi);

      Stripifier st = new Stripifier();
      st.stripify(gi);

      GeometryArray ga = gi.getGeometryArray();
      
      return ga;
  }

  // =====================================================================================
  // Mesh to RvPrimIndexedMesh
  // =====================================================================================

  public static RvPrimIndexedMesh toPrimIndexedMesh(List<?> polygon, List<?> holes, String materialName, @Nullable RvAlgoTexture algoTexture, @Nullable Path texturePath)
  {
      // Triangulates the outline with its holes, then rebuilds the result as indexed triangles. A
      // null triangulation gives null.
      GeometryArray ga = getTriangulatedPolygon(polygon, holes);
      if ( ga == null ) return null;
      
      RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
      
      // Only triangle-strip output is handled. The vertices are copied in strip order, and faces
      // then refer to them by position.
      if ( ga instanceof TriangleStripArray )
      {
      	TriangleStripArray tsa = (TriangleStripArray) ga;
          prim.tabVerticesLocal = new Points.Point3d[tsa.getVertexCount()];
          for (int i=0; i<prim.tabVerticesLocal.length; i++ )
          {
        	  prim.tabVerticesLocal[i] = new Points.Point3d();
          }
          
          tsa.getCoordinates(0, prim.tabVerticesLocal);
          
          // Texture coordinates computed for each vertex (no indices)
          
          if ( algoTexture != null )
          {
        	  // One texture coordinate per vertex, computed from the vertex position by
        	  // algoTexture.
        	  prim.tabTextureCoordinates = new TexCoord2f[prim.tabVerticesLocal.length];
        	  for (int i=0;i<prim.tabVerticesLocal.length;i++)
        	  {
            	  prim.tabTextureCoordinates[i] = algoTexture.getTextureCoord(prim.tabVerticesLocal[i]);
        	  }
          }

          // Calcul du nombre de triangles et calcul de l'index courant
          int[] stripVertexCounts = new int[tsa.getNumStrips()]; // on suppose que l'on a le bon nombre
          tsa.getStripVertexCounts(stripVertexCounts);
          
          prim.indexedGroups = new ArrayList<RvIndexedGroup>();
          RvIndexedGroup group = new RvIndexedGroup("");
          prim.indexedGroups.add(group);
          
          int startPtr = 0;
          // A strip of m vertices gives m-2 triangles, and odd triangles swap their first two
          // vertices to keep the winding consistent. Example: a 5-vertex strip starting at 0 gives
          // (0,1,2), (2,1,3), (2,3,4). startPtr then moves to the next strip.
          for (int iStrip = 0; iStrip<tsa.getNumStrips(); iStrip++)
          {
        	  int nbVerticesThisStrip = stripVertexCounts[iStrip];
        	  
        	  // Creation des triangles de cette bande
        	  for (int i=0; i<nbVerticesThisStrip-2; i++)
        	  {
        		  RvIndexedFace tri = new RvIndexedFace();
        		  group.addFace(tri);
        		  tri.vertexIndices = new ArrayList<Integer>();
        		  
        		  // on s'occupe du reverse CCW => CW des TriangleStrip
                  tri.vertexIndices.add(    (i%2 == 0) ? startPtr + (i)   : startPtr + (i+1) );
                  tri.vertexIndices.add(    (i%2 == 0) ? startPtr + (i+1) : startPtr + (i)   );
                  tri.vertexIndices.add(startPtr + (i+2));
                  
                  if ( algoTexture != null )
                  {
                	  tri.material = materialName;
                	  
                	  tri.textureCoordinateIndices = new ArrayList<Integer>();
                	  // Texture indices equal vertex indices because both arrays hold one entry
                	  // per vertex.
                	  tri.textureCoordinateIndices.addAll(tri.vertexIndices); // par defaut, c'est equivalent 0 a 0, 1 a 1 e 2 a 2
                  }
        	  }
        	  startPtr += nbVerticesThisStrip;
          }
          
          // An appearance is recorded only when both the texture generator and its path are given,
          // and it is keyed by materialName, which the faces also carry.
          if ( (algoTexture != null) && (texturePath != null) )
          {
        	  // L'appearance (correspondante) de ces objets sera constitue d'une seule appearance
              RvAppearanceDescriptor currentAppearance = RvAppearanceDescriptor.createTexturedAppearanceDescriptor( materialName, algoTexture.withTransparency(), texturePath.toString() );
              
              prim.appearanceInfo = new HashMap<String, RvAppearanceDescriptor>();
              prim.appearanceInfo.put(materialName, currentAppearance);
          }
      }
      else
      {
      	// Any other kind of array is logged and yields null.
      	Rvlog.logger.error("Unable to process this type of geometry array : " + ga.getClass().getName());
      	return null;
      }

      prim.compile();
      
      return prim;
  }
  

  /**
   * Create Cylinder geometry
   *
   * @param diameter  diameter of the base of the cylinder
   * @param height    height of the cylinder (Z axis oriented)
   * @param bWithSections : bottom = bWithSections[0]. top = bWithSections[1]
   *
   * @return a list of geometry instances defining the cylinder
   */
  public static List<RvGeometryInstance> createCylinderGeometry( float diameter , float height, int nbsubdivsectiondefault, boolean[] bWithSections)
  {   
    // The diameter is halved into the radius that RvPrimCylinder expects.
    RvPrimIndexedMesh prim = RvPrimCylinder.getCylinderMesh(diameter/2.0f, height, nbsubdivsectiondefault, bWithSections);
    
    return (prim != null) ? prim.createGeometry("", false, false) : null;
  }
  
  // =====================================================================================
  // - Cylinder our way
  // =====================================================================================

  private static List<RvGeometryInstance> getUnitCylinderGeometry(int nbSubdiv, boolean[] bWithSections)
  {
	  // A radius-1, height-1 cylinder for the cache; callers scale it.
	  RvPrimIndexedMesh prim = RvPrimCylinder.getCylinderMesh(1.0f, 1.0f, nbSubdiv, bWithSections);

	  return (prim != null) ? prim.createGeometry(prim.getName(), false, false) : null;
  }
  
  // Sphere as a transform group holding a shared unit sphere geometry
  public static Group createSphereShapeComponent(Point3 center, double radius, Appearance app, boolean bIsPickable, Object userData)
  {
	  // The transform holds the radius as scale and the centre as translation, so the cached unit
	  // sphere appears with the requested size and place.
	  double prm = radius;
		  
	  Matrices.Mat4f matInnerToData = RvMatrixTransformation.createIdentityMatrix_4f();
	  matInnerToData.setScale((float) (prm));
	  matInnerToData.setTranslation( new Vectors.Vector3f((float)center.xf(), (float)center.yf(), (float)center.zf()) );
		        		  
      TransformGroup tg = RvScenegraphHelper.createTG(matInnerToData, false);
      tg.setUserData(userData);

	  				// All spheres share the one cached 32-division geometry, so this builds no new
	  				// vertices.
	  				Geometry geomInstance = (Geometry) getGeometryInstance("SPHERE_32");
	  				
	  				Shape3D shp = new Shape3D();
	  				// These capabilities let geometry be read or replaced, and the appearance be
	  				// changed, after the shape is live.
	  				shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
	  				shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
	  				shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
	  				shp.setPickable(bIsPickable);
	  				shp.setAppearance(app);
	  				shp.setGeometry(geomInstance);
	  				// The same user data goes on the group and the shape, so picking code finds it
	  				// whichever node it reaches.
	  				shp.setUserData(userData);
	  				
	  				tg.addChild(shp);
	  				
      
      return tg;      
  }

}
