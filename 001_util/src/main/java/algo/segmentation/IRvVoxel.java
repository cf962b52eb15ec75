/*
 * Models one cubic cell of a regular 3D grid, stored as a center and an edge length, which gathers
 * spatial records and can be turned into box geometry. Static helpers turn a coordinate into
 * integer floor indices, a min-corner pivot or a string key, and `createInstance` picks one of
 * three nested implementations by class id. The implementations differ only in how they store
 * records: a copied list, the first record only, or the first record quantized into three bytes.
 * For meshing, `getPrimitive` walks the cells and each appends 8 corners and a quad for every side
 * whose direction key is absent from its neighbor map; then it compiles the mesh, which
 * `getRepresentation` wraps into an item.
 */
package algo.segmentation;

import app.deitem.RvDEItem;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.gen.RvUtil;
import util.indexation.IRvSpatialIndexingRecord;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

import lorranix.RegionContainer;

public interface IRvVoxel
{
	
	/**
	 * Six unit normals whose order matches the PLUS_X..MINUS_Z constants. Meshes built here use
	 * this array as their normal table, so a face normal index 0..5 selects the entry for that
	 * face's direction.
	 */
	public final static Vectors.Vector3f []			canonicalAxisSystem = 
	{
		new Vectors.Vector3f( 1f, 0, 0),
		new Vectors.Vector3f(-1f, 0, 0),
		new Vectors.Vector3f( 0, 1f, 0),
		new Vectors.Vector3f( 0,-1f, 0),
		new Vectors.Vector3f( 0, 0, 1f),
		new Vectors.Vector3f( 0, 0,-1f),
	};
	
	// Indexes of faces in canonical axis system.
	public final static int			PLUS_X = 0;
	public final static int			MINUS_X = 1;
	public final static int			PLUS_Y = 2;
	public final static int			MINUS_Y = 3;
	public final static int			PLUS_Z = 4;
	public final static int			MINUS_Z = 5;
	
	public abstract void setSize(double size);

	public abstract float getSize();
	
	public abstract float getCenterX();
	
	public abstract float getCenterY();
	
	public abstract float getCenterZ();
	
	public abstract void addPoint(IRvSpatialIndexingRecord record );

	public abstract List<IRvSpatialIndexingRecord> getPoints();
	
	/**
	 * Returns the first stored record, or, when the voxel holds none (null or empty list), a new
	 * record placed at the cell center.
	 */
	default public IRvSpatialIndexingRecord getRepresentativeRecord()
	{
		List<IRvSpatialIndexingRecord> attachedRecord = getPoints();
		if( RvUtil.isNullOrEmpty(attachedRecord) ) return new IRvSpatialIndexingRecord.SimpleCoord3D(getCenter());
		else return attachedRecord.get(0);
	}
	
	default public Points.Point3d getCenter()
	{
		return new Points.Point3d(getCenterX(), getCenterY(), getCenterZ());
	}
	
	public abstract boolean hasPoints();
	
	public abstract void setFormId( int id );
	
	public abstract int getFormId();

	public abstract RvVoxelForm getLinkedForm();

	public abstract void setLinkedForm(RvVoxelForm form );
	
	public abstract void setUserData(Object o);
	
	public abstract Object getUserData();
	
	public abstract Map<Integer, IRvVoxel> getCompiledSiblings();
	
	public abstract void setCompiledSiblings(Map<Integer, IRvVoxel> map );

	/**
	 * True only when the implementation keeps a stored neighbor map; all three nested classes
	 * return null from getCompiledSiblings, so this is false for them.
	 */
	default public boolean hasCompiledSiblings() {
		if(getCompiledSiblings() != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Uses the stored map when there is one; otherwise it asks the grid on every call, so grid
	 * must be non-null for implementations that store nothing.
	 */
	default public Map<Integer, IRvVoxel> getSiblings(RvVoxelGrid grid) {
		Map<Integer, IRvVoxel> neighborMap = getCompiledSiblings();
		if(neighborMap == null) {
			neighborMap = grid.getSiblings(this);
		}
		return neighborMap;
	}
	
	/**
	 * Joins the three indices with '#', for example (3, -1, 0) gives "3#-1#0", so each index
	 * triple yields its own string.
	 */
	static public String		getCellKey(int pivotX, int pivotY, int pivotZ )
	{
		return pivotX + "#" + pivotY + "#" + pivotZ;
	}

	static public String		getCellKeyContainingPoint(IRvSpatialIndexingRecord record, double gridCellSize)
	{
		int[] pivotIndices = getCellPivotIndicesContainingPoint(record.getXD(), record.getYD(), record.getZD(), gridCellSize);
		return getCellKey(pivotIndices[0], pivotIndices[1], pivotIndices[2]);
	}
	
	static public String		getCellKeyContainingPoint( double x, double y, double z, double gridCellSize )
	{
		int[] pivotIndices = getCellPivotIndicesContainingPoint( x,y,z,gridCellSize);
		return getCellKey( pivotIndices[0], pivotIndices[1], pivotIndices[2] );
	}
	
	/**
	 * Uses floor rather than an int cast so that negative coordinates go to the lower cell: x =
	 * -0.2 with size 1 gives -1, where a cast would give 0; x = 2.5 gives 2. With a zero size, a
	 * positive x becomes Integer.MAX_VALUE and 0/0 becomes 0 through the NaN cast.
	 */
	static public int []		getCellPivotIndicesContainingPoint( double x, double y, double z, double gridCellSize )
	{
		int pivotX = (int) Math.floor(x / gridCellSize);
		int pivotY = (int) Math.floor(y / gridCellSize);
		int pivotZ = (int) Math.floor(z / gridCellSize);
		
		return new int [] {pivotX, pivotY, pivotZ}; 
	}
	
	
	
	
	static public double []		getCellPivotContainingPoint( IRvSpatialIndexingRecord record, double gridCellSize )
	{
		return getCellPivotContainingPoint(record.getXD(), record.getYD(), record.getZD(), gridCellSize);
	}
	
	
	/**
	 * Returns the min corner of the containing cell, for example x = 2.5 with size 1 gives 2.0;
	 * the constructors add half the size to such a pivot to get the center.
	 */
	static public double []		getCellPivotContainingPoint( double x, double y, double z, double gridCellSize )
	{
		int [] pivotIndices = getCellPivotIndicesContainingPoint( x, y, z, gridCellSize );
		return new double []
			{
				pivotIndices[0] * gridCellSize,
				pivotIndices[1] * gridCellSize,
				pivotIndices[2] * gridCellSize
			};
	}

	/**
	 * Recomputes the indices from the stored center: pivot index 2 with size 1 gives center 2.5,
	 * and floor(2.5 / 1) returns 2, as long as the float center stays strictly inside its cell.
	 */
	default public int []			getPivotIndices()
	{
		return IRvVoxel.getCellPivotIndicesContainingPoint(getCenterX(), getCenterY(), getCenterZ(), getSize());
	}
	
	/**
	 * Yields the same key that getCellKeyContainingPoint gives for any point inside this cell.
	 */
	default public String	getId()
	{
		return IRvVoxel.getCellKeyContainingPoint(getCenterX(), getCenterY(), getCenterZ(), getSize());
	}
	
	default public boolean			containsPoint( IRvSpatialIndexingRecord record )
	{
		return containsPoint(record.getXD(), record.getYD(), record.getZD());
	}

	// Half-open test: the lower bound is inside the cell, the upper bound is not.
	public default boolean			containsPoint( double x, double y, double z )
	{
		// With center 2.5 and size 1, x = 2.0 is inside and x = 3.0 is not, so a point on a shared
		// face belongs to exactly one cell, which matches the floor rule. A voxel with size 0
		// rejects every point.
		float hs = 0.5f * getSize();

		double dx = x - getCenterX();
		double dy = y - getCenterY();
		double dz = z - getCenterZ();
		if( dx < -hs || dx >= hs ) return false;
		if( dy < -hs || dy >= hs ) return false;
		if( dz < -hs || dz >= hs ) return false;
		return true;
	}
	
	/**
	 * Only the containment check happens here; the implementation's addPoint may still drop the
	 * record (the single-point variants keep only the first), so true does not prove it was
	 * stored.
	 */
	public default boolean			processPoint( IRvSpatialIndexingRecord record )
	{
		if( !containsPoint(record.getXD(), record.getYD(), record.getZD()) ) return false;
		addPoint(record);
		return true;
	}
	
	/**
	 * A null list counts as 0; the single-point variants never report more than 1.
	 */
	public default int				nbPointsInside()
	{
		List<IRvSpatialIndexingRecord> points = getPoints();
		return (points != null) ? points.size() : 0;
	}
	
	/**
	 * Each record of the other cell is tested again through processPoint, so records lying outside
	 * this cube are dropped silently; cellToMerge itself is left unchanged, and a null list makes
	 * this a no-op.
	 */
	public default void				merge( IRvVoxel cellToMerge )
	{
		List<IRvSpatialIndexingRecord> pts = cellToMerge.getPoints();
		if( pts == null ) return;
		for( IRvSpatialIndexingRecord rec : pts )
		{
			processPoint(rec);
		}
	}
	
	/**
	 * Returns null rather than an empty list when there are no points or no inside volumes.
	 * Otherwise the counter advances for every record, so only positions 0, granularity,
	 * 2*granularity… are tested: with granularity 3, records 0, 3 and 6 are candidates. A
	 * granularity of 0 throws ArithmeticException from the modulo.
	 */
	default public List<IRvSpatialIndexingRecord> 	getPointsInsideVolume( List<RegionContainer> insideTheseVolumes, List<RegionContainer> outsideTheseVolumes, int granularity, IRvProject myProject )
	{
		if( !hasPoints() || RvUtil.isNullOrEmpty(insideTheseVolumes) ) return null;
		
		List<IRvSpatialIndexingRecord> pointsInside = new ArrayList<>();
		
		int ctr = 0;
		List<IRvSpatialIndexingRecord> points = getPoints();
		for( IRvSpatialIndexingRecord record : points )
		{
			if(  (ctr % granularity == 0) && IRvSpatialIndexingRecord.satisfiesVolumeCondition(record.getXD(), record.getYD(), record.getZD(), insideTheseVolumes, outsideTheseVolumes, myProject) )
				pointsInside.add(record);
			ctr++;
		}
		
		return pointsInside;
	}
	
	/**
	 * vcount is the vertex count before this cell adds anything, and every face refers to
	 * vcount+0..7 ahead of the appends at the end. A second cell called with 8 vertices already
	 * present therefore uses indices 8..15. The 8 corners are always appended, even when every
	 * face is skipped.
	 */
	default public void 		 	addMyGeometryToPrimIndexedMesh( RvIndexedGroup indexedGroup, List<Points.Point3d> vertices, String materialName, boolean bWithNormals, Matrices.Mat4d matFromDataToInner, RvVoxelGrid grid)
	{
		getCenter();
		Map<Integer, IRvVoxel> neighborMap = getSiblings(grid);
		float size = getSize();
		// Min corner of the cube; corners 0-3 are the ring at z and corners 4-7 repeat it at
		// z+size in the order (x,y), (x+s,y), (x+s,y+s), (x,y+s).
		double x = getCenterX() - 0.5 * size;
		double y = getCenterY() - 0.5 * size;
		double z = getCenterZ() - 0.5 * size;
		int vcount = vertices.size();
		
		// Face -z
		if( neighborMap == null || !neighborMap.containsKey(5) )
		{
			RvIndexedFace	indexedFace = new RvIndexedFace();
			if( materialName != null ) indexedFace.material = materialName;

			indexedGroup.addFace(indexedFace);
			
			// The bottom ring is listed in reverse (0,3,2,1) while the +z face lists 4,5,6,7
			// forward, so the two opposite faces wind in opposite directions.
			indexedFace.addVertexIndex(vcount + 0);
			indexedFace.addVertexIndex(vcount + 3);
			indexedFace.addVertexIndex(vcount + 2);
			indexedFace.addVertexIndex(vcount + 1);
			if( bWithNormals )
			{
				// Normal index 5 is MINUS_Z in canonicalAxisSystem, the same value as the neighbor
				// key tested for this face.
				indexedFace.addNormalIndex(5);
				indexedFace.addNormalIndex(5);
				indexedFace.addNormalIndex(5);
				indexedFace.addNormalIndex(5);
			}

		}

		// Face +z
		if( neighborMap == null || !neighborMap.containsKey(4) )
		{
			RvIndexedFace	indexedFace = new RvIndexedFace();
			if( materialName != null ) indexedFace.material = materialName;
			
			indexedGroup.addFace(indexedFace);
			
			// Top ring in forward order; normal index 4 is PLUS_Z.
			indexedFace.addVertexIndex(vcount + 4);
			indexedFace.addVertexIndex(vcount + 5);
			indexedFace.addVertexIndex(vcount + 6);
			indexedFace.addVertexIndex(vcount + 7);
			if( bWithNormals )
			{
				indexedFace.addNormalIndex(4);
				indexedFace.addNormalIndex(4);
				indexedFace.addNormalIndex(4);
				indexedFace.addNormalIndex(4);
			}
		}

		// Face -y
		if( neighborMap == null || !neighborMap.containsKey(3) )
		{
			RvIndexedFace	indexedFace = new RvIndexedFace();
			if( materialName != null ) indexedFace.material = materialName;
			
			indexedGroup.addFace(indexedFace);
			
			// Corners 0, 1, 5 and 4 all lie at y, forming the -y side.
			indexedFace.addVertexIndex(vcount + 0);
			indexedFace.addVertexIndex(vcount + 1);
			indexedFace.addVertexIndex(vcount + 5);
			indexedFace.addVertexIndex(vcount + 4);
			if( bWithNormals )
			{
				indexedFace.addNormalIndex(3);
				indexedFace.addNormalIndex(3);
				indexedFace.addNormalIndex(3);
				indexedFace.addNormalIndex(3);
			}

		}

		// Face +y
		if( neighborMap == null || !neighborMap.containsKey(2) )
		{
			RvIndexedFace	indexedFace = new RvIndexedFace();
			if( materialName != null ) indexedFace.material = materialName;
			
			indexedGroup.addFace(indexedFace);
			
			// Corners 2, 3, 7 and 6 all lie at y+size.
			indexedFace.addVertexIndex(vcount + 2);
			indexedFace.addVertexIndex(vcount + 3);
			indexedFace.addVertexIndex(vcount + 7);
			indexedFace.addVertexIndex(vcount + 6);
			if( bWithNormals )
			{
				indexedFace.addNormalIndex(2);
				indexedFace.addNormalIndex(2);
				indexedFace.addNormalIndex(2);
				indexedFace.addNormalIndex(2);
			}

		}

		// Face +x
		if( neighborMap == null || !neighborMap.containsKey(0) )
		{
			RvIndexedFace	indexedFace = new RvIndexedFace();
			if( materialName != null ) indexedFace.material = materialName;
			
			indexedGroup.addFace(indexedFace);
			
			// Corners 1, 2, 6 and 5 all lie at x+size.
			indexedFace.addVertexIndex(vcount + 1);
			indexedFace.addVertexIndex(vcount + 2);
			indexedFace.addVertexIndex(vcount + 6);
			indexedFace.addVertexIndex(vcount + 5);
			if( bWithNormals )
			{
				indexedFace.addNormalIndex(0);
				indexedFace.addNormalIndex(0);
				indexedFace.addNormalIndex(0);
				indexedFace.addNormalIndex(0);
			}
		}

		// Face -x
		if( neighborMap == null || !neighborMap.containsKey(1) )
		{
			RvIndexedFace	indexedFace = new RvIndexedFace();
			if( materialName != null ) indexedFace.material = materialName;
			
			indexedGroup.addFace(indexedFace);
			
			// Corners 3, 0, 4 and 7 all lie at x.
			indexedFace.addVertexIndex(vcount + 3);
			indexedFace.addVertexIndex(vcount + 0);
			indexedFace.addVertexIndex(vcount + 4);
			indexedFace.addVertexIndex(vcount + 7);
			if( bWithNormals )
			{
				indexedFace.addNormalIndex(1);
				indexedFace.addNormalIndex(1);
				indexedFace.addNormalIndex(1);
				indexedFace.addNormalIndex(1);
			}
		}

		// Add the vertices 
		Points.Point3d P = new Points.Point3d(x, y, z); 
		// The matrix transforms positions in place before they are stored; normals are indexed
		// from the fixed table and are not transformed.
		if( matFromDataToInner != null) matFromDataToInner.transform(P);
		vertices.add(P);
		
		P = new Points.Point3d(x + size, y, z); 
		if( matFromDataToInner != null) matFromDataToInner.transform(P);
		vertices.add(P);
		
		P = new Points.Point3d(x + size, y + size, z); 
		if( matFromDataToInner != null) matFromDataToInner.transform(P);
		vertices.add(P);
		
		P = new Points.Point3d(x, y + size, z);
		if( matFromDataToInner != null) matFromDataToInner.transform(P);
		vertices.add(P);
		
		P = new Points.Point3d(x, y, z + size);
		if( matFromDataToInner != null) matFromDataToInner.transform(P);
		vertices.add(P);
		
		
		P = new Points.Point3d(x + size, y, z + size);
		if( matFromDataToInner != null) matFromDataToInner.transform(P);
		vertices.add(P);
		
		P = new Points.Point3d(x + size, y + size, z + size);
		if( matFromDataToInner != null) matFromDataToInner.transform(P);
		vertices.add(P);
		
		P = new Points.Point3d(x, y + size, z + size);
		if( matFromDataToInner != null) matFromDataToInner.transform(P);
		vertices.add(P);
	}
	
	/**
	 * Returns null for a null or empty list. All cells go into one unnamed group, with no
	 * material, no transform and no normal indices, even though the normal table is set.
	 */
	public static RvPrimIndexedMesh	getPrimitive( RvVoxelGrid grid, List<IRvVoxel> listOfCells )
	{
		if( RvUtil.isNullOrEmpty(listOfCells) ) return null;
		
		RvPrimIndexedMesh				prim = new RvPrimIndexedMesh(null);

		prim.indexedGroups = new ArrayList<>();
		RvIndexedGroup indexedGroup = new RvIndexedGroup("");
		prim.indexedGroups.add(indexedGroup);
		prim.tabNormalsLocal = canonicalAxisSystem;

		List<Points.Point3d> vertices = new ArrayList<>();
		for( IRvVoxel cell : listOfCells )
			cell.addMyGeometryToPrimIndexedMesh(indexedGroup, vertices, null, false, null, grid);
		
		prim.tabVerticesLocal = !RvUtil.isNullOrEmpty(vertices) ? vertices.toArray(new Points.Point3d[vertices.size()]) : null;
		prim.compile();
		
		return prim;
	}

	/**
	 * Map keys are ignored and null values are skipped; if every value is null, the vertex array
	 * is left null before compile. Vertex order follows the map's iteration order.
	 */
	public static RvPrimIndexedMesh	getPrimitive( RvVoxelGrid grid, Map<String, IRvVoxel> cellMgr)
	{
		if( cellMgr == null || cellMgr.size() == 0 ) return null;
		
		RvPrimIndexedMesh				prim = new RvPrimIndexedMesh(null);

		prim.indexedGroups = new ArrayList<>();
		RvIndexedGroup indexedGroup = new RvIndexedGroup("");
		prim.indexedGroups.add(indexedGroup);
		prim.tabNormalsLocal = canonicalAxisSystem;

		List<Points.Point3d> vertices = new ArrayList<>();
		for( Map.Entry<String, IRvVoxel> entry : cellMgr.entrySet() )
		{
			IRvVoxel cell = entry.getValue();
			if( cell == null ) continue;
			cell.addMyGeometryToPrimIndexedMesh(indexedGroup, vertices, null, false, null, grid);
		}
		
		prim.tabVerticesLocal = !RvUtil.isNullOrEmpty(vertices) ? vertices.toArray(new Points.Point3d[vertices.size()]) : null;
		prim.compile();

		return prim;
	}

	/**
	 * Returns null whenever getPrimitive does; the project comes from the grid.
	 */
	public static RvDEItem			getRepresentation( RvVoxelGrid grid, List<IRvVoxel> listOfCells )
	{
		RvPrimIndexedMesh prim = getPrimitive(grid, listOfCells);
		if( prim == null ) return null;
		RvDEItem mesh = prim.createDEItem(true, null, grid.getProject(), true, false);
		return mesh;
	}
	
	public static RvDEItem			getRepresentation( RvVoxelGrid grid, Map<String, IRvVoxel> cellMgr)
	{
		RvPrimIndexedMesh prim = getPrimitive(grid, cellMgr);
		if( prim == null ) return null;
		RvDEItem mesh = prim.createDEItem(true, null, grid.getProject(), true, false);
		return mesh;
	}

	/**
	 * Ids 100, 110 and 120 select the three nested classes, and any other id returns null; pivot
	 * is the min corner, and size is narrowed to float.
	 */
	public static IRvVoxel			createInstance( int classId, double [] pivot, double size )
	{
		if( classId == RvVoxel_Points.classId )
			return new RvVoxel_Points(pivot, (float) size);
		if( classId == RvVoxel_SinglePoint.classId )
			return new RvVoxel_SinglePoint(pivot, (float) size);
		if( classId == RvVoxel_SingleCompressedPoint.classId )
			return new RvVoxel_SingleCompressedPoint(pivot, (float) size);
		return null;
	}
	
	
	
	
	/**
	 * Stores a copy of each record it is given; the list is created on the first add, so getPoints
	 * returns null before then. The no-argument constructor leaves the center at the origin with
	 * size 0.
	 */
	public static class RvVoxel_Points implements IRvVoxel
	{
		public static final int classId = 100;
		
		private float [] 					center = new float[3];
		private float						size = 0f;
		private RvVoxelForm 				linkedForm;
		private List<IRvSpatialIndexingRecord>	points;
		/**
		 * -1 until setFormId assigns an id.
		 */
		private int							formId = -1;
		private Object 						userData;
		
		public RvVoxel_Points() {}
		
		public RvVoxel_Points( double [] pivot, float size )
		{
			setSize(size);
			// Center is the pivot plus half the size: pivot (2, 0, -1) with size 1 gives (2.5,
			// 0.5, -0.5).
			center[0] = (float) (pivot[0] + 0.5 * size);
			center[1] = (float) (pivot[1] + 0.5 * size);
			center[2] = (float) (pivot[2] + 0.5 * size);
		}

		public void setSize(double s) 					{ size = (float) s; }
		public float getCenterX()						{ return center[0]; }
		public float getCenterY()						{ return center[1]; }
		public float getCenterZ()						{ return center[2]; }
		public float getSize()							{ return size; }
		public void addPoint(IRvSpatialIndexingRecord point)			
		{
			if( points == null ) points = new ArrayList<>();
			
			// Each record is wrapped in a new SimpleCoord3D instead of being stored directly.
			points.add(new IRvSpatialIndexingRecord.SimpleCoord3D(point));
		}
		public List<IRvSpatialIndexingRecord> getPoints()				{ return points; }
		public boolean hasPoints()						{ return !RvUtil.isNullOrEmpty(points);	}
		public void setFormId(int id)					{ this.formId = id; }
		public int getFormId()							{ return formId; }
		public RvVoxelForm getLinkedForm()				{ return linkedForm; }
		public void setLinkedForm(RvVoxelForm form)		{ this.linkedForm = form; }
		public void setUserData(Object o)				{ this.userData = o; }
		public Object getUserData()						{ return this.userData; }
		
		@Override
		public Map<Integer, IRvVoxel> getCompiledSiblings() { 
			return null;
		}
		@Override
		public void setCompiledSiblings(Map<Integer, IRvVoxel> map) {
		}
	}

	/**
	 * Keeps only the first record it is given, as a SimpleCoord3D copy; later calls to addPoint
	 * are ignored.
	 */
	public static class RvVoxel_SinglePoint implements IRvVoxel
	{
		public static final int classId = 110;
		
		private float [] 					center = new float[3];
		private float						size = 0f;
		private RvVoxelForm 				linkedForm;
		private int							formId = -1;
		private Object 						userData;
		private IRvSpatialIndexingRecord 			point;
		
		public RvVoxel_SinglePoint() {}
		
		public RvVoxel_SinglePoint( double [] pivot, float size )
		{
			setSize(size);
			center[0] = (float) (pivot[0] + 0.5 * size);
			center[1] = (float) (pivot[1] + 0.5 * size);
			center[2] = (float) (pivot[2] + 0.5 * size);
		}

		public void setSize(double s) 					{ size = (float) s; }
		public float getCenterX()						{ return center[0]; }
		public float getCenterY()						{ return center[1]; }
		public float getCenterZ()						{ return center[2]; }
		public float getSize()							{ return size; }
		public void addPoint(IRvSpatialIndexingRecord point)			
		{
			if( this.point == null )
				this.point = new IRvSpatialIndexingRecord.SimpleCoord3D(point);
		}
		/**
		 * Builds a one-element list from the stored record on each call, or returns null when
		 * nothing was added.
		 */
		public List<IRvSpatialIndexingRecord> getPoints()				{ return this.point == null ? null : RvUtil.listOf(new IRvSpatialIndexingRecord[]{this.point}); }
		public boolean hasPoints()						{ return (this.point != null); }
		public void setFormId(int id)					{ this.formId = id; }
		public int getFormId()							{ return formId; }
		public RvVoxelForm getLinkedForm()				{ return linkedForm; }
		public void setLinkedForm(RvVoxelForm form)		{ this.linkedForm = form; }
		public void setUserData(Object o)				{ this.userData = o; }
		public Object getUserData()						{ return this.userData; }
		
		@Override
		public Map<Integer, IRvVoxel> getCompiledSiblings() { 
			return null;
		}
		@Override
		public void setCompiledSiblings(Map<Integer, IRvVoxel> map) {
		}
	}

	/**
	 * Keeps only the first record, as three signed byte offsets from the center, and rebuilds an
	 * approximate coordinate on read.
	 */
	public static class RvVoxel_SingleCompressedPoint implements IRvVoxel
	{
		public static final int classId = 120;
		
		private float [] 					center = new float[3];
		private float						size = 0f;
		private RvVoxelForm 				linkedForm;
		private int							formId = -1;
		private Object 						userData;
		// Point offset from the center, quantized in steps of size/256
		private byte						ix256;
		private byte						iy256;
		private byte						iz256;
		/**
		 * Set to 1 by the first addPoint and never reset; it blocks further adds.
		 */
		private byte						hasPoint = 0;
		
		public RvVoxel_SingleCompressedPoint() {}
		
		public RvVoxel_SingleCompressedPoint( double [] pivot, float size )
		{
			setSize(size);
			center[0] = (float) (pivot[0] + 0.5 * size);
			center[1] = (float) (pivot[1] + 0.5 * size);
			center[2] = (float) (pivot[2] + 0.5 * size);
		}

		public void setSize(double s) 					{ size = (float) s; }
		public float getCenterX()						{ return center[0]; }
		public float getCenterY()						{ return center[1]; }
		public float getCenterZ()						{ return center[2]; }
		public float getSize()							{ return size; }
		public void addPoint(IRvSpatialIndexingRecord point)			
		{
			if( hasPoint == 1) return;

			// With step = size/256, an offset inside the cell (from -size/2 up to size/2) maps to
			// -128..127, and the int cast truncates toward zero. With size 1, center 2.5 and x =
			// 2.9: 0.4/0.00390625 = 102.4 gives 102, which reads back as 2.8984375. Offsets
			// outside the cell are clamped to the byte range.
			double step = size / 256f;
			hasPoint = 1;
			ix256 = (byte) Math.min(Math.max((int) ((point.getXD() - center[0]) / step), -128), 127);
			iy256 = (byte) Math.min(Math.max((int) ((point.getYD() - center[1]) / step), -128), 127);
			iz256 = (byte) Math.min(Math.max((int) ((point.getZD() - center[2]) / step), -128), 127);
		}
		public List<IRvSpatialIndexingRecord> getPoints()		
		{	
			// Returns null before any add; otherwise it builds a new record from the center plus
			// offset*step, which lies within one step of the original and is pulled toward the
			// center.
			if( hasPoint != 1 ) return null;
			double step = size / 256f;
			return RvUtil.listOf(new IRvSpatialIndexingRecord.SimpleCoord3D[]{new IRvSpatialIndexingRecord.SimpleCoord3D(
					center[0] + ix256 * step, 
					center[1] + iy256 * step, 
					center[2] + iz256 * step)});
		}
		public boolean hasPoints()						{ return (hasPoint == 1); }
		public void setFormId(int id)					{ this.formId = id; }
		public int getFormId()							{ return formId; }
		public RvVoxelForm getLinkedForm()				{ return linkedForm; }
		public void setLinkedForm(RvVoxelForm form)		{ this.linkedForm = form; }
		public void setUserData(Object o)				{ this.userData = o; }
		public Object getUserData()						{ return this.userData; }
		
		@Override
		public Map<Integer, IRvVoxel> getCompiledSiblings() { 
			return null;
		}
		@Override
		public void setCompiledSiblings(Map<Integer, IRvVoxel> map) {
		}
	}

}
