package util.model.primitives;
import algo.primitives.RvAlgoPolygon;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import javafx.util.Pair;
import object.obj3d.volumes.RvMeshItem;

import org.jogamp.vecmath.TexCoord2f;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Point3;
import tuples.Points;
import tuples.Vectors;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.graphics.RvAppearanceDescriptor;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;
import algo.gen.RvAlgo;
import app.deitem.RvDEItemHelper;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvSphereItem;
import settings.RvAlgoSettings;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;
import util.gen.RvBoundingBox2D;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import algo.primitives.RvRectangleCalculator;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.Objects;
import rv3D.Nullable;
import io.rv3d.RvIoBinaryRV3D;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import algo.detection.RvAlgoSphere;
import algo.detection.RvAlgoTexture;
import io.obj.RvIoOBJ;
import io.project.IRvProject;
import java.awt.image.BufferedImage;
import java.nio.file.Paths;
import java.util.Collection;
import javax.imageio.ImageIO;
import util.RvUtilFile;
import util.components.RvProgressBar;
import util.gen.RvArrayPoint3f;
import util.images.IRvFileExt;
import util.indexation.RvSpatialIndexingHelper;
import algo.gen.RvAlgoCluster;
import algo.primitives.IRvPolygonCalculator;
import algo.primitives.RvAlgoConeParameters;
import algo.primitives.RvAlgoPolygonParameters;
import algo.primitives.RvQuadCalculator;
import deviation.RvDeviationMap;
import deviation.RvDeviationMapContainer;
import java.util.Random;
import util.RvDebug;
import util.RvMutable;
import util.graphics.RvGeometryInstance;
import util.graphics.RvGeometryManager;
import util.model.RvGeometryInfoManager;
import util.gen.RvBoundingBox;
import util.pointcloud.RvPointCloudNormalCalculator;
import algo.detection.RvCircleSearchElement;
import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;
import util.gen.RvHistogram;
import util.indexation.IRvSpatialIndexingRecord;

/*******************************************************************************
 * Class of an indexed mesh primitive.
 * An indexed mesh is composed of indexed groups of indexed faces.
 * Each indexed face defines a polygon by index values corresponding to the
 * vertices of the polygon.
 * The vertices are all declared in the primitive, with a set of 3D coordinates,
 * possibly texture coordinates and normals. Then the faces are declared in groups,
 * by lists of indices.
 *******************************************************************************/
public class RvPrimIndexedMesh extends RvPrimitive
{
	/** CONSTANTS **/
	public static final String appearanceInfoSeparator = "&";
	public static final int nbVerticesLargeObjectThreshold = 10000;

	public static final int minimumPointsPerSideTobeConsiderACylinder = 8;
	public static final int minimumPointsTobeConsiderAsSphere = 128;

	/** PARAMETERS **/
	public boolean checkIfMeshIsExtrudedPolygon = true;
	
	/** INPUTS FOR COMPILATION **/
	
	/** The list of indexed groups this primitive is composed of. It is possible to create a primitive with only one group of faces */
	public List<RvIndexedGroup> indexedGroups = new ArrayList<>();						// INDEXED LISTS
	/** The vertex coordinates, in the local reference frame of the mesh. Indexed by the vertex indices of the
	 *  faces; separeSommets reads it without bounds checks, so every face index must be in range. */
	public Points.Point3d[] tabVerticesLocal;											// INDEXED ARRAYS
	public TexCoord2f[] tabTextureCoordinates = null;									// IN LOCAL SPACE
	public Vectors.Vector3f[] tabNormalsLocal = null;									// IN LOCAL SPACE

	public Map<String, RvAppearanceDescriptor> appearanceInfo;							// APPEARANCE DESCRIPTORS BY KEY

	/** INPUTS FOR COMPILATION AS LISTS **/
	/** List-backed vertex storage, read by getVertex only when tabVerticesLocal is null or empty. */
	public List<Points.Point3d> verticesLocal = new ArrayList<>();						// INDEXED LISTS, PRESUMED 0..n INDEX
	public List<TexCoord2f> textureCoordinates = new ArrayList<>();						// INDEXED LISTS
	public List<Vectors.Vector3f> normalsLocal = new ArrayList<>();						// INDEXED LISTS
	
	public RvPrimIndexedMeshRvmIoManager ioManager;										// LAZY COMPILATION BASED ON FILE IO MANAGER
	

	/** CONSTRUCTOR **/
	public RvPrimIndexedMesh(RvMessageManager messageMgr)
	{
		super("INDEXED MESH", messageMgr);
	}
	
	
	/** CLONING **/
	public void clone (@NotNull RvPrimIndexedMesh prim)
	{
		this.type = prim.type;
		this.uid = prim.uid;
		this.name = prim.name;
		this.transformMatrix = prim.transformMatrix != null ? new Matrices.Mat4d(prim.transformMatrix) : null;
		this.transformMatrixInverse = prim.transformMatrixInverse != null ? new Matrices.Mat4d(prim.transformMatrixInverse) : null;
		
		this.metadataset = new RvMetadataSet();
		this.metadataset.addMetadata(prim.metadataset);

		// Fields are reset first, so a null in the source stays null in this copy instead of
		// keeping stale data.
		this.indexedGroups = null;
		this.tabVerticesLocal = null;
		this.tabTextureCoordinates = null;
		this.tabNormalsLocal = null;
		this.verticesLocal = null;
		this.textureCoordinates = null;
		this.normalsLocal = null;
		this.appearanceInfo = null;
		this.ioManager = prim.ioManager;
		
		if (prim.verticesLocal != null)
		{
			this.verticesLocal = new ArrayList<>();
			this.verticesLocal.addAll(prim.verticesLocal);
		}
		if (prim.textureCoordinates != null)
		{
			this.textureCoordinates = new ArrayList<>();
			this.textureCoordinates.addAll(prim.textureCoordinates);
		}
		if (prim.normalsLocal != null)
		{
			this.normalsLocal = new ArrayList<>();
			this.normalsLocal.addAll(prim.normalsLocal);
		}
		
		if (prim.indexedGroups != null)
		{
			this.indexedGroups = new ArrayList<>();
			for (RvIndexedGroup group : prim.indexedGroups)
				this.indexedGroups.add(new RvIndexedGroup(group));
		}
		if (prim.tabVerticesLocal != null)
		{
			this.tabVerticesLocal = new Points.Point3d[prim.tabVerticesLocal.length];
			for (int i = 0; i < prim.tabVerticesLocal.length; i++)
				this.tabVerticesLocal[i] = new Points.Point3d(prim.tabVerticesLocal[i]);
		}
		if (prim.tabTextureCoordinates != null)
		{
			this.tabTextureCoordinates = new TexCoord2f[prim.tabTextureCoordinates.length];
			for (int i = 0; i < prim.tabTextureCoordinates.length; i++)
				this.tabTextureCoordinates[i] = new TexCoord2f(prim.tabTextureCoordinates[i]);
		}
		if (prim.tabNormalsLocal != null)
		{
			this.tabNormalsLocal = new Vectors.Vector3f[prim.tabNormalsLocal.length];
			for (int i = 0; i < prim.tabNormalsLocal.length; i++)
				this.tabNormalsLocal[i] = new Vectors.Vector3f(prim.tabNormalsLocal[i]);
		}
		if (prim.appearanceInfo != null)
		{
			this.appearanceInfo = new HashMap<>();
			this.appearanceInfo.putAll(prim.appearanceInfo);
		}
	}
	
	/** CLEAR**/
	public void clear()
	{
		this.indexedGroups = null;
		this.tabVerticesLocal = null;
		this.tabTextureCoordinates = null;
		this.tabNormalsLocal = null;
		this.verticesLocal = null;
		this.textureCoordinates = null;
		this.normalsLocal = null;
		this.ioManager = null;
	}
	
	/** COMPILE LAZY **/
	public boolean compile()
	{
		// An empty mesh with nothing to load is treated as valid, so compile returns true without
		// building arrays.
		if (this.ioManager == null && RvUtil.isNullOrEmpty(this.verticesLocal))
			return true;

		if (this.ioManager != null)
		{
			Pair<Points.Point3d[], Vectors.Vector3f[]> pointsAndNormals = this.ioManager.getPointsAndNormals();
			// A loader that yields no points marks the mesh invalid; the loader is kept so another
			// call can try again.
			if (pointsAndNormals == null || pointsAndNormals.getKey() == null)
				return false;

			this.tabVerticesLocal = pointsAndNormals.getKey();
			this.tabNormalsLocal = pointsAndNormals.getValue();
			// Loading happens only once; after this, the arrays are the only source.
			this.ioManager = null;			// discards file manager...
		}
		else if (!RvUtil.isNullOrEmpty(this.verticesLocal))
		{
			// Fewer than 3 vertices cannot form a face, so compilation fails and the lists are
			// left as they were.
			if (this.verticesLocal.size() < 3)
				return false;
			
			// INDEXED LISTS, PRESUMED 0..n INDEX
			this.tabVerticesLocal = new Points.Point3d[this.verticesLocal.size()];
			this.tabVerticesLocal = this.verticesLocal.toArray(this.tabVerticesLocal);
			
			this.verticesLocal = null;	// discards vertex list
			this.tabNormalsLocal = null;
			if (!RvUtil.isNullOrEmpty(this.normalsLocal)) 
			{
				this.tabNormalsLocal = new Vectors.Vector3f[this.normalsLocal.size()];
				this.tabNormalsLocal = this.normalsLocal.toArray(this.tabNormalsLocal);
				this.normalsLocal = null; // discards\delete normals lists
			}
		}
			
		// Indexed texture coordinates
		this.tabTextureCoordinates = null;
		if (!RvUtil.isNullOrEmpty(this.textureCoordinates)) 
		{
			this.tabTextureCoordinates = new TexCoord2f[this.textureCoordinates.size()];
			this.tabTextureCoordinates = this.textureCoordinates.toArray(this.tabTextureCoordinates);
			this.textureCoordinates = null;	// discards\delete tex coords lists			
		}
			
		// This assumes tabVerticesLocal was set by an earlier path; a mesh that only has texture
		// coordinates would reach here with a null array.
		if (this.tabVerticesLocal.length > nbVerticesLargeObjectThreshold && messageMgr != null)
		{
			messageMgr.logMessage("LARGE OBJET", "Primitive " + name + " comporte " + this.tabVerticesLocal.length + " points");
			Rvlog.logger.debug("Primitive " + name + " comporte " + this.tabVerticesLocal.length + " points");
		}
		
		return true;
	}
	
	public boolean hasVertices ()
	{
		if (!RvUtil.isNullOrEmpty(this.tabVerticesLocal))
			return true;
		if (!RvUtil.isNullOrEmpty(this.verticesLocal))
			return true;
		return false;
	}
	
	public boolean hasNormals ()
	{
		if (!RvUtil.isNullOrEmpty(this.tabNormalsLocal))
			return true;
		if (!RvUtil.isNullOrEmpty(this.normalsLocal))
				return true;
		return false;
	}
	
	public boolean hasTextureCoordinates ()
	{
		if (!RvUtil.isNullOrEmpty(this.tabTextureCoordinates))
			return true;
		if (!RvUtil.isNullOrEmpty(this.textureCoordinates))
			return true;
		return false;
	}
	
	public void addMyVerticesInList (List<Points.Point3d> list)
	{
		if (!RvUtil.isNullOrEmpty(this.tabVerticesLocal))
		{
			for (Point3 P : this.tabVerticesLocal)
				list.add(new Points.Point3d(P.xd(), P.yd(), P.zd()));
		}
		else if (!RvUtil.isNullOrEmpty(this.verticesLocal))
			list.addAll(this.verticesLocal);
	}
	public void addMyNormalsInList (List<Vectors.Vector3f> list)
	{
		if (!RvUtil.isNullOrEmpty(this.tabNormalsLocal))
		{
			for (Vectors.Vector3f n : this.tabNormalsLocal)
				list.add(n);
		}
		else if (!RvUtil.isNullOrEmpty(this.normalsLocal))
			list.addAll(this.normalsLocal);
	}
	
	/**
	 * Throws if indexedGroups is null, as after clear() or clone from a source with no groups;
	 * append relies on this too.
	 */
	public int nbGroups()
	{
		return this.indexedGroups.size();
	}
	
	
	/**
	 * One Pdest instance is reused for every call, so the consumer must copy the point if it keeps
	 * it. Both the array and the list are visited when both are set.
	 */
	public void forAllVertices (@NotNull Consumer<Point3> whatToDo, boolean bInLocal)
	{
		Points.Point3d Pdest = new Points.Point3d();

		if (!RvUtil.isNullOrEmpty(this.tabVerticesLocal))
		{
			for (Point3 P : this.tabVerticesLocal)
			{
				Pdest.set(P.xd(), P.yd(), P.zd());
				if (!bInLocal && this.transformMatrix != null)
					this.transformMatrix.transform(Pdest);
				whatToDo.accept(Pdest);
			}
		}
		// This is not an else branch: before compile, only the list holds data.
		if (!RvUtil.isNullOrEmpty(this.verticesLocal))
		{
			for (Point3 P : this.verticesLocal)
			{
				Pdest.set(P.xd(), P.yd(), P.zd());
				if (!bInLocal && this.transformMatrix != null)
					this.transformMatrix.transform(Pdest);
				whatToDo.accept(Pdest);
			}
		}
	}
	
	public void forAllFaces(Consumer<RvIndexedFace> whatToDo)
	{
		if (whatToDo == null || indexedGroups == null)
			return;

		for (RvIndexedGroup group : indexedGroups)
		{
			if (RvUtil.isNullOrEmpty(group.faces))
				continue;
			group.faces.forEach(whatToDo);
		}
	}
	
	/**
	 * Face index i counts across groups in order, skipping empty ones. Example: groups of 3 and 5
	 * faces give i=4 → second group, local index 1. Returns null when i is past the total; a
	 * negative i returns from the first non-empty group.
	 */
	public RvIndexedFace getFace(int i)
	{
		if (indexedGroups == null)
			return null;
		
		int startIndexInGroup = 0;
		for (RvIndexedGroup group : indexedGroups)
		{
			List<RvIndexedFace> groupFaces = group.getFaces();	
			if (RvUtil.isNullOrEmpty(groupFaces))
				continue;
			
			int localIndexInGroup = i - startIndexInGroup;
			if (localIndexInGroup < groupFaces.size())
				return groupFaces.get(localIndexInGroup);
			startIndexInGroup += groupFaces.size();
		}
		return null;
	}
	
	/** MESH CREATION **/

	public static RvPrimIndexedMesh getMesh(List<?> polygon, Matrices.Mat4f mtx)
	{
		// A polygon needs at least 3 points and a defined normal; otherwise null is returned.
		if (polygon == null || polygon.size() < 3)
			return null;

		Vectors.Vector3d nLocal = RvAlgoPolygon.normaleAuPolygone(polygon);

		if (nLocal == null)
			return null;

		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);

		prim.setTransformationMatrix(mtx != null ? new Matrices.Mat4d(mtx) : RvMatrixTransformation.createIdentityMatrix());
		
		int nbPts = polygon.size();
		prim.tabVerticesLocal = new Points.Point3d[nbPts];
		// Flat polygon: one shared normal, so every normal index below is 0.
		prim.tabNormalsLocal = new Vectors.Vector3f[1]; 

		BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(polygon);

		if (visitor == null)
			return null;

		for (int i = 0; i < nbPts; i++)
		{
			Points.Point3d Plocal = RvUtil.getCoordinates(polygon.get(i), visitor);

			// A point that cannot be parsed aborts the whole mesh.
			if (Plocal == null)
				return null;
			prim.tabVerticesLocal[i] = Plocal;	
		}
		Vectors.Vector3f n = new Vectors.Vector3f(nLocal);

		n.normalize();
		prim.tabNormalsLocal[0] = n;
		
		RvIndexedGroup g = new RvIndexedGroup("");
		if (prim.indexedGroups == null)
			prim.indexedGroups = new ArrayList<>();
		prim.indexedGroups.add(g);
		
		RvIndexedFace f = new RvIndexedFace();
		g.addFace(f);
		
		f.vertexIndices = new ArrayList<>();
		for (int i = 0; i < nbPts; i++)
			f.vertexIndices.add(i);
		f.normalIndices = new ArrayList<>();
		for (int i = 0; i < nbPts; i++)
			f.normalIndices.add(0);

		// The arrays are already filled and the lists are empty, so compile only clears texture
		// coordinates and returns true.
		prim.compile();
		
		return prim;
	}
	
	public void append(RvPrimIndexedMesh aMesh, boolean bOneSingleGroup)
	{
		if (aMesh == null)
			return;
		if (aMesh.nbGroups() == 0) 
			return;
		int nbFaces = 0;
		for (RvIndexedGroup g : aMesh.indexedGroups)
			nbFaces += g.faces != null ? g.faces.size(): 0;
		if (nbFaces == 0) 
			return;

		// When aMesh has no vertex array, its lists must be non-null here; the counts read
		// whichever storage holds the data, array first.
		int nbVerticesToAdd = aMesh.tabVerticesLocal != null ? aMesh.tabVerticesLocal.length : aMesh.verticesLocal.size();
		int nbNormalsToAdd = aMesh.tabNormalsLocal != null ? aMesh.tabNormalsLocal.length : aMesh.normalsLocal.size();
		
		if (nbVerticesToAdd == 0) 
			return;
		
		// Mapping into this mesh's local frame: each appended point goes through
		// aMesh.transformMatrix into world space, then through the inverse of this transform back
		// to local space. Assumes this.transformMatrix is set and invertible.
		Matrices.Mat4d myMtxInvert = new Matrices.Mat4d(transformMatrix);
		myMtxInvert.invert();

		/** ANALISYS : ARRAYS ? LISTS? **/
		boolean bIsArrayBased = this.tabVerticesLocal != null;

		if (this.indexedGroups == null)
			this.indexedGroups = new ArrayList<>();

		// New indices are offset by the current counts. Example: with 100 vertices already
		// present, an appended face's index 2 becomes 102.
		int startIndexVertices = bIsArrayBased ? this.tabVerticesLocal.length
				: (this.verticesLocal != null ? this.verticesLocal.size() : 0);
		int startIndexNormals = bIsArrayBased ? (this.tabNormalsLocal != null ? this.tabNormalsLocal.length : 0)
				: (this.normalsLocal != null ? this.normalsLocal.size() : 0);

		if (!bIsArrayBased)
		{
			if (this.verticesLocal == null)
				this.verticesLocal = new ArrayList<>();
			if (this.normalsLocal == null)
				this.normalsLocal = new ArrayList<>();
				
			// Appending drops texture coordinates, because the appended vertices carry none and
			// the old coordinates would no longer line up.
			this.textureCoordinates = null;
			for (int i = 0; i < nbVerticesToAdd; i++)
			{
				Points.Point3d Plocal = (aMesh.tabVerticesLocal != null ? aMesh.tabVerticesLocal[i] : aMesh.verticesLocal.get(i));
				Points.Point3d P = new Points.Point3d(Plocal);
				aMesh.transformMatrix.transform(P);
				myMtxInvert.transform(P);	
				this.verticesLocal.add(P);
			}
			
			for (int i = 0; i < nbNormalsToAdd; i++)
			{
				Vectors.Vector3f nLocal = (aMesh.tabNormalsLocal != null ? aMesh.tabNormalsLocal[i] : aMesh.normalsLocal.get(i));
				Vectors.Vector3f n = new Vectors.Vector3f (nLocal);
				aMesh.transformMatrix.transform(n);
				myMtxInvert.transform(n);
				// The normal is renormalized after both transforms, since a scaling matrix changes
				// its length.
				n.normalize();
				this.normalsLocal.add(n);
			}
		}
		else
		{
			// Same rule for array storage: the old texture coordinate array is dropped so it
			// cannot index past the grown vertex set.
			this.tabTextureCoordinates = null;
			if (nbVerticesToAdd > 0)
			{
				Points.Point3d[] tabVerticesLocal_new = new Points.Point3d[startIndexVertices + nbVerticesToAdd];
				if (this.tabVerticesLocal != null)
					for (int i = 0; i < this.tabVerticesLocal.length; i++)
						tabVerticesLocal_new[i] = new Points.Point3d(this.tabVerticesLocal[i]);
				for (int i = 0; i < nbVerticesToAdd; i++)
				{
					Points.Point3d Plocal = (aMesh.tabVerticesLocal != null ? aMesh.tabVerticesLocal[i] : aMesh.verticesLocal.get(i));
					Points.Point3d P = new Points.Point3d(Plocal);
					aMesh.transformMatrix.transform(P);
					myMtxInvert.transform(P);	
					tabVerticesLocal_new[startIndexVertices + i] = P;
				}
				this.tabVerticesLocal = tabVerticesLocal_new;
			}
			if (nbNormalsToAdd > 0)
			{
				Vectors.Vector3f[] tabNormalsLocal_new = new Vectors.Vector3f[startIndexNormals + nbNormalsToAdd];
				if (this.tabNormalsLocal != null)
					for (int i = 0; i < this.tabNormalsLocal.length; i++)
						tabNormalsLocal_new[i] = new Vectors.Vector3f(this.tabNormalsLocal[i]);
				for (int i = 0; i < nbNormalsToAdd; i++)
				{
					Vectors.Vector3f nLocal = (aMesh.tabNormalsLocal != null ? aMesh.tabNormalsLocal[i] : aMesh.normalsLocal.get(i));
					Vectors.Vector3f n = new Vectors.Vector3f (nLocal);
					aMesh.transformMatrix.transform(n);
					myMtxInvert.transform(n);
					n.normalize();
					tabNormalsLocal_new[startIndexNormals + i] = n;
				}
				this.tabNormalsLocal = tabNormalsLocal_new;
			}
		}

		for (RvIndexedGroup g : aMesh.indexedGroups)
		{
			if (RvUtil.isNullOrEmpty(g.faces))
				continue;
			RvIndexedGroup newGroup = null;
			// With bOneSingleGroup, faces merge into the first existing group; otherwise each
			// source group keeps its name and smooth flag in a new group.
			if (bOneSingleGroup && this.indexedGroups != null && this.indexedGroups.size() != 0)
				newGroup = this.indexedGroups.get(0);
			else
			{
				newGroup = new RvIndexedGroup(g.name);
				newGroup.smooth = g.smooth;
				newGroup.faces = new ArrayList<>();
				this.indexedGroups.add(newGroup);
			}
			
			for (RvIndexedFace f : g.faces)
			{
				RvIndexedFace newFace = new RvIndexedFace();
				newGroup.addFace(newFace);
				
				newFace.material = f.material;
				newFace.vertexIndices = new ArrayList<>();
				if (f.vertexIndices != null)
				{
					newFace.vertexIndices = new ArrayList<>();
					for (Integer vInd : f.vertexIndices)
						newFace.vertexIndices.add(startIndexVertices + vInd);
				}

				if (f.normalIndices != null)
				{
					newFace.normalIndices = new ArrayList<>();
					for (Integer nInd : f.normalIndices)
						newFace.normalIndices.add(startIndexNormals + nInd);
				}
			}
		}
	}	
	
	/** CREATION RVM ITEM VIA ITEM MANAGER **/
	
	@Override
	protected RvDEItem createDEItem_ (boolean bKeepPrimitivePersistant, RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize)
	{
		/** COMPILATION **/
		boolean bIsValid = compile();
		if (!bIsValid)
			return null;
		if (this.indexedGroups == null || this.tabVerticesLocal == null)
			return null;
			
		/** CHECK IF A MORE KNOWN PRIMITIVE **/
		RvDEItem item = null;
		if (bTryToOptimize)
		{
			// When optimisation is enabled, recognised shapes (sphere, cone, extrusion) are
			// replaced by a dedicated item, and the mesh data is discarded.
			item = tryCreatePrimitiveItem (project, bCompleteCreation);
			if (item != null)
			{
				clear(); // discard prim data
				return item;
			}
		}
		
		/** tabVerticesLocal >= 3 **/
		if (this.tabVerticesLocal == null || this.tabVerticesLocal.length < 3)
			return null;

		/** if not, base mesh item **/
		item = new RvMeshItem(appState, project);
		((RvMeshItem) item).setTransformationMatrix_DUM(this.transformMatrix);

		/** FILL ITEM => **/
		RvPrimIndexedMesh primToSaveTemporarily = new RvPrimIndexedMesh(null);
		// The arrays are handed over by reference, not copied; clear() below only drops this
		// object's references to them.
		primToSaveTemporarily.tabVerticesLocal = this.tabVerticesLocal;
		primToSaveTemporarily.tabNormalsLocal = this.tabNormalsLocal;
		primToSaveTemporarily.tabTextureCoordinates = this.tabTextureCoordinates;
		primToSaveTemporarily.indexedGroups = this.indexedGroups;
		primToSaveTemporarily.appearanceInfo = this.appearanceInfo;
		primToSaveTemporarily.metadataset = this.metadataset;
		
		item.setTransformationMatrix_DUM(this.transformMatrix);
		((RvMeshItem) item).compileWithThisPrimitive(primToSaveTemporarily, bCompleteCreation, bKeepPrimitivePersistant);

		clear(); // discard prim data
		return item;
	}

	/** CHECK IF PRIMITIVE **/
	public RvConfigurationManager checkIfMeshIsPrimitive()
	{
		/** COMPILATION **/
		boolean bIsValid = compile();
		if (!bIsValid)
			return null;
		if (this.indexedGroups == null || this.tabVerticesLocal == null)
			return null;
		
		/** STEP 1 **/
		RvConfigurationManager resultMgr = null;
		// The order matters: the sphere check runs first, then the cone, then the extrusions. The
		// first non-null result is returned.
		resultMgr = checkIfMeshIsSphere(indexedGroups, tabVerticesLocal, tabNormalsLocal);		
		if (resultMgr != null)
			return resultMgr;		

		/** STEP 2 **/
		resultMgr = checkIfMeshIsGenericCone(indexedGroups, tabVerticesLocal, tabNormalsLocal);		
		if (resultMgr != null)
			return resultMgr;		
		
		/** STEP 3 **/
		String[] vertexOrganisationModes = { "PER_SECTION", "INTERLACED" };
		// Each vertex layout is tried in turn, and the first match wins.
		for (int i = 0; i < vertexOrganisationModes.length; i++)
		{
			resultMgr = checkIfMeshIsExtrudedPolygon_NEW(indexedGroups, tabVerticesLocal, vertexOrganisationModes[i]);
			if (resultMgr != null)
				return resultMgr;
		}
		
		return null;
	}

	/** TRY CREATE APPROPRIATE PRIMITIVE **/
	public RvDEItem tryCreatePrimitiveItem (RvProject project, boolean bCompleteCreation)
	{
		RvConfigurationManager resultMgr = checkIfMeshIsPrimitive();
		if (resultMgr == null)
			return null;
		
		RvDEItem item = createItem(resultMgr, project, this.transformMatrix, bCompleteCreation);
		if (item == null)
			return null;

		return item;
	}

  /**
   *****************************************************************************
   * Creates and returns an appropriate DeItem from the configuration describing
   * a recognized primitive (sphere, extruded volume, cone or cylinder).
   * Returns null when the configuration is null or of an unknown type.
   *****************************************************************************/
  public static RvDEItem createItem(RvConfigurationManager resultMgr, RvProject project,
                                    Mat4d transformMatrix, boolean bCompleteCreation)
  {
    if (resultMgr == null) return null;
    String type = (String) resultMgr.getConfigurationItem("TYPE");
    // The type is cast and switched on directly, so a configuration without a TYPE throws instead
    // of returning null.
    switch (type)
    {
      case "EXTRUDED":
        RvDEItem item = null;
        // The cast to double requires HEIGHT to be stored as a Double.
        double height = (double) resultMgr.getConfigurationItem("HEIGHT");
        List<Point3d> polygonCentric = resultMgr.getAsList("POLYGON_CENTRIC", Point3d.class);
        if (!RvUtil.isNullOrEmpty(polygonCentric))
        {
          List<Point3f> polygonTrans = new ArrayList<>();
          for (Point3d P : polygonCentric)
          {
            Point3d Ptrans = new Point3d(P);
            // The matrix transforms a copy, so the configuration's polygon is left unchanged.
            if (transformMatrix != null) transformMatrix.transform(Ptrans);
            polygonTrans.add(new Point3f(Ptrans));
          }
          // Height is carried as a vector along X so that the transform's scale applies to it; its
          // length is the scaled height.
          Vector3f v = new Vector3f((float) height, 0, 0);
          if (transformMatrix != null) transformMatrix.transform(v);
          double heightTrans = v.length();
          // The volume gets half the scaled height, so HEIGHT 2.0 under unit scale gives 1.0.
          item = RvDEItemHelper.createVolume(polygonTrans, 0.5 * heightTrans, project);
        }
        // Without a usable polygon the item stays null and null is returned.
        if (bCompleteCreation && item != null) item.doneCreating_DUM();
        return item;
      case "SPHERE":
        item = new RvSphereItem(null, project);
        double radius = (double) resultMgr.getConfigurationItem("RADIUS");
        Point3d C = (Point3d) resultMgr.getConfigurationItem("C");
        // The centre is transformed in place, so the stored point changes too.
        if (transformMatrix != null) transformMatrix.transform(C);
        // Radius is scaled by the matrix's scale, so a scale of 2 doubles a radius of 0.5 to 1.0.
        double scale = transformMatrix != null ? transformMatrix.getScale() : 1.0;
        radius *= scale;
        ((RvSphereItem) item).setCenter(C, project, false);
        ((RvSphereItem) item).setRadius_DUM(radius, true);
        if (bCompleteCreation) ((RvSphereItem) item).doneCreating_DUM(true);
        return item;
      case "CONE":
        item = new RvGenericConeItem(null, project);
        Mat4d mtx = (Mat4d) resultMgr.getConfigurationItem("MATRIX");
        // Sizes fall back to geometryEpsilon so a missing entry never gives a zero-sized cone.
        double diameterBottom = resultMgr.getDouble("DIAMETER BOTTOM", RvAlgoSettings.geometryEpsilon);
        double diameterTop = resultMgr.getDouble("DIAMETER TOP", RvAlgoSettings.geometryEpsilon);
        height = resultMgr.getDouble("HEIGHT", RvAlgoSettings.geometryEpsilon);
        double xTopShear = resultMgr.getDouble("XTOPSHEAR", 0.0);
        double yTopShear = resultMgr.getDouble("YTOPSHEAR", 0.0);
        double xBottomShear = resultMgr.getDouble("XBOTTOMSHEAR", 0.0);
        double yBottomShear = resultMgr.getDouble("YBOTTOMSHEAR", 0.0);
        double xOffset = resultMgr.getDouble("XOFFSET", 0.0);
        double yOffset = resultMgr.getDouble("YOFFSET", 0.0);
        // The outer transform is copied before multiplying, so the caller's matrix is left
        // unchanged.
        Mat4d globalMtx = transformMatrix != null ? new Mat4d(transformMatrix)
          : RvMatrixTransformation.createIdentityMatrix();
        // The cone's own frame is applied first, then the outer transform.
        globalMtx.mul(mtx);
        ((RvGenericConeItem) item).setDiamBottom_DUM(diameterBottom);
        ((RvGenericConeItem) item).setDiamTop_DUM(diameterTop);
        ((RvGenericConeItem) item).setHeigth_DUM(height);
        ((RvGenericConeItem) item).setXTopShear_DUM(xTopShear);
        ((RvGenericConeItem) item).setYTopShear_DUM(yTopShear);
        ((RvGenericConeItem) item).setXBottomShear_DUM(xBottomShear);
        ((RvGenericConeItem) item).setYBottomShear_DUM(yBottomShear);
        ((RvGenericConeItem) item).setXOffset_DUM(xOffset);
        ((RvGenericConeItem) item).setYOffset_DUM(yOffset);
        ((RvGenericConeItem) item).setTransformationMatrix_DUM(globalMtx);
        // Creation is completed only when asked, so callers can still adjust the item first.
        if (bCompleteCreation) ((RvGenericConeItem) item).doneCreating_DUM(true);
        return item;
      case "CYLINDER":
        item = new RvGenericCylinderItem(null, project);
        radius = (double) resultMgr.getConfigurationItem("RADIUS");
        Point3d C1 = (Point3d) resultMgr.getConfigurationItem("C1");
        Point3d C2 = (Point3d) resultMgr.getConfigurationItem("C2");
        if (transformMatrix != null)
        {
          // Both ends are transformed in place, so the stored points change as well.
          transformMatrix.transform(C1);
          transformMatrix.transform(C2);
        }
        scale = transformMatrix != null ? transformMatrix.getScale() : 1.0;
        radius *= scale;
        ((RvGenericCylinderItem) item).set_DUM(C1, C2, radius);
        if (bCompleteCreation) ((RvGenericCylinderItem) item).doneCreating_DUM();
        return item;
    }
    return null;
  }

      
  /**
   * Checks whether the used vertices (at least 16) all lie on one sphere, to a thousandth of its
   * radius, and span nearly its whole diameter along each axis (which a cube or a cylinder, whose
   * corners also lie on a sphere, does not). Returns a configuration of type "SPHERE"
   * (RADIUS, C), or null.
   */
  private static RvConfigurationManager checkIfMeshIsSphere(List<RvIndexedGroup> indexedGroups, Point3[] vertices, Vector3f[] normals)
  {
    if (RvUtil.isNullOrEmpty(vertices) || indexedGroups == null) return null;
    Set<Integer> used = new HashSet<>();
    for (RvIndexedGroup group : indexedGroups)
      for (RvIndexedFace face : group.faces)
        used.addAll(face.vertexIndices);
    if (used.size() < 16) return null;

    double[] coords = new double[3 * used.size()];
    int n = 0;
    for (int i : used)
    {
      coords[n++] = vertices[i].xd();
      coords[n++] = vertices[i].yd();
      coords[n++] = vertices[i].zd();
    }
    RvConfigurationManager fit = RvAlgoSphere.getFittedSphereNew(coords, used.size());
    if (fit == null) return null;
    Point3d C = (Point3d) fit.getConfigurationItem("CENTER");
    double R = fit.getDouble("RADIUS", Double.NaN);
    if (!(R > 0)) return null;

    double[] min = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
    double[] max = { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
    for (int i = 0; i < coords.length; i += 3)
    {
      Point3d P = new Point3d(coords[i], coords[i + 1], coords[i + 2]);
      if (Math.abs(RvUtilGeom.distance(P, C) - R) > 1e-3 * R) return null;
      for (int j = 0; j < 3; j++)
      {
        min[j] = Math.min(min[j], coords[i + j]);
        max[j] = Math.max(max[j], coords[i + j]);
      }
    }
    for (int j = 0; j < 3; j++)
      if (max[j] - min[j] < 1.8 * R) return null;

    RvConfigurationManager resultMgr = new RvConfigurationManager();
    resultMgr.setConfigurationItem("TYPE", "SPHERE");
    resultMgr.setConfigurationItem("RADIUS", Double.valueOf(R));
    resultMgr.setConfigurationItem("C", C);
    return resultMgr;
  }
  
  /**
   * Checks whether the mesh is a cylinder or a cone whose axis is one of the
   * axes of its inner centric system.
   * The used vertices must lie on two parallel circular contours (bottom and top)
   * of the same number of points; body faces are quads or triangles joining them.
   * Returns a configuration of type "CYLINDER" (RADIUS, C1, C2) or "CONE"
   * (MATRIX, DIAMETER BOTTOM, DIAMETER TOP, HEIGHT), or null.
   */
  private static RvConfigurationManager checkIfMeshIsGenericCone(
    List<RvIndexedGroup> indexedGroups, Point3[] vertices,
    Vector3f[] normals)
  {
    int i, j, k;
    // Simple null tests.
    if(RvUtil.isNullOrEmpty(vertices)) return null;
    if(RvUtil.isNullOrEmpty(normals)) return null;
    // Fewer than 16 vertices is too few to hold two circular contours, so no check is tried.
    if(vertices.length < 16) return null;
    if(normals.length < 2) return null;

    double mil = 1000; // Multiplier to convert meters to .. millimeters :)
    RvCartesianSystem cartesianInner;
    RvCartesianSystem cartesianUVN;
    cartesianInner = RvAlgo.getInnerCentricSystem(Arrays.asList(vertices));
    if(cartesianInner == null) return null;
    cartesianInner.getOrigin();

    // Compute a set of used vertices.
    // It is important because considering the vertices themselves my be
    // misleading, some vertives being only isolated and not referenced.
    Set<Integer> mapUsedVertices = new HashSet();
    for(RvIndexedGroup group : indexedGroups)
    {
      for(RvIndexedFace face : group.faces)
      {
        for(int pointIndex : face.vertexIndices)
        {
          mapUsedVertices.add(pointIndex);
        }
      }
    }

    // Compute the vertices sorted per axis and per milli value.
    Point3d[] verticesLocal = new Point3d[vertices.length];
    List<Map<Integer, List<Integer>>> pointIndicesPerAxisValue = new ArrayList();
    pointIndicesPerAxisValue.add(new HashMap<>());
    pointIndicesPerAxisValue.add(new HashMap<>());
    pointIndicesPerAxisValue.add(new HashMap<>());
    int[] uvnmilli = new int[3];
    int[] uvnmilliMin = new int[3];
    int[] uvnmilliMax = new int[3];
    double[] uvn = new double[3];
    double[] uvnMin = new double[3];
    double[] uvnMax = new double[3];
    for(i = 0; i < 3; i++)
    {
      uvnmilliMin[i] = Integer.MAX_VALUE;
      uvnmilliMax[i] = Integer.MIN_VALUE;
      uvnMin[i] = Double.POSITIVE_INFINITY;
      uvnMax[i] = Double.NEGATIVE_INFINITY;
    }
    for(i = 0; i < vertices.length; i++)
    {
      if(!mapUsedVertices.contains(i)) continue;
      verticesLocal[i] = cartesianInner.globalToLocal_3d(vertices[i]);
      uvn[0] = verticesLocal[i].x;
      uvn[1] = verticesLocal[i].y;
      uvn[2] = verticesLocal[i].z;
      // Coordinates are truncated to whole millimetres so nearly equal values share a key;
      // truncation toward zero puts values just either side of zero in the same key.
      uvnmilli[0] = (int) (mil*verticesLocal[i].x);
      uvnmilli[1] = (int) (mil*verticesLocal[i].y);
      uvnmilli[2] = (int) (mil*verticesLocal[i].z);
      for(j = 0; j < 3; j++)
      {
        if(uvnmilli[j] < uvnmilliMin[j]) uvnmilliMin[j] = uvnmilli[j];
        if(uvnmilli[j] > uvnmilliMax[j]) uvnmilliMax[j] = uvnmilli[j];
        if(uvn[j] < uvnMin[j]) uvnMin[j] = uvn[j];
        if(uvn[j] > uvnMax[j]) uvnMax[j] = uvn[j];
        // One map per local axis groups vertex indices by millimetre value along that axis.
        Map<Integer, List<Integer>> pointIndicesPerValue = pointIndicesPerAxisValue.get(j);
        List<Integer> pointIndices = pointIndicesPerValue.get(uvnmilli[j]);
        if(pointIndices == null)
        {
          pointIndices = new ArrayList();
          pointIndicesPerValue.put(uvnmilli[j], pointIndices);
        }
        pointIndices.add(i);
      }
    }

    int axisIndex = -1;
    List<Integer> piTop = null;
    List<Integer> piBottom = null;
    List<Integer> pi;

    // Loop on axis X Y or Z to find the height axis.
    for(j = 0; j < 3; j++)
    {
      Map<Integer, List<Integer>> pointIndicesPerValue = pointIndicesPerAxisValue.get(j);
      // The height axis is the one on which used vertices fall on exactly two millimetre levels;
      // other axes are skipped.
      if(pointIndicesPerValue.size() != 2) continue;
      piTop = null;
      piBottom = null;
      int milliBottom = Integer.MIN_VALUE;
      int milliTop = Integer.MIN_VALUE;
      // HashMap order is not sorted, so the smaller of the two keys is swapped into bottom as
      // entries are read.
      for(Map.Entry<Integer, List<Integer>> entry : pointIndicesPerValue.entrySet())
      {
        int milli = entry.getKey();
        if(piBottom == null)
        {
          milliBottom = milli;
          piBottom = entry.getValue();
          continue;
        }
        if(milli < milliBottom)
        {
          piTop = piBottom;
          milliTop = milliBottom;
          milliBottom = milli;
          piBottom = entry.getValue();
          continue;
        }
        milliTop = milli;
        piTop = entry.getValue();
      }
      if(piBottom == null
        || piTop == null
        || piBottom.size() != piTop.size()) continue;
      axisIndex = j;
      break;
    }
    if(axisIndex == -1
      || piBottom == null
      || piTop == null
      || piBottom.size() != piTop.size()) return null;

    // The used vertices lie on 2 levels of the height axis with the same
    // number of points; build a system whose vertical axis is the height axis.
    int indU = ((axisIndex + 1) %3);
    int indV = ((axisIndex + 2) %3);
    int indN = axisIndex;
    int indexBottom = 0;
    int indexTop = 1;
    int indexBody = 2;
    cartesianUVN = new RvCartesianSystem();
    cartesianUVN.setOrigin(cartesianInner.getOrigin());
    // The new system keeps the inner origin and takes the height axis as vertical, so the centres
    // and the cone matrix refer to it.
    cartesianUVN.setVerticalAxis(cartesianInner.getAxis_double(indN), true);
    {
      List<List<Integer>> pointIndicesSections = new ArrayList<>();
      pointIndicesSections.add(piBottom);
      pointIndicesSections.add(piTop);
      Map<Integer, Integer> sideMap = new HashMap();
      for(Integer ind : piBottom) sideMap.put(ind, indexBottom);
      for(Integer ind : piTop) sideMap.put(ind, indexTop);
      double scalMin = uvnMin[axisIndex];
      double scalMax = uvnMax[axisIndex];
      // Height comes from exact extremes, not millimetre keys, so it keeps sub-millimetre
      // precision.
      double height = scalMax-scalMin;
      double scalSide;
      double[] rayons = new double[2];
      Point3d Pcenters;
      Point3d[] centersAbs = new Point3d[2];
      int[] centreIndices = new int[2];

      // Loop on bottom and top edges that are supposed circular.
      int circleSize = 0;
      int[] nbPointsCercle = new int[2];
      for(int iSide = 0; iSide < 2; iSide++)
      {
        centreIndices[iSide] = -1;
        scalSide = (iSide==0 ? scalMin : scalMax);
        pi = pointIndicesSections.get(iSide);
        RvBoundingBox2D bb2d = new RvBoundingBox2D();
        for(Integer ind : pi)
        {
          Point3d Plocal = verticesLocal[ind];
          double u = RvUtilGeom.getCoord(Plocal, indU);
          double v = RvUtilGeom.getCoord(Plocal, indV);
          double n = RvUtilGeom.getCoord(Plocal, indN);
          // Every point of a section must round to the same millimetre level on the height axis as
          // the extreme used for that side, or the mesh is rejected.
          if ((int) (mil*n) != (int) (mil*scalSide)) return null;
          bb2d.add(u, v);
        }
        if(!RvBoundingBox2D.isValid(bb2d)) return null;
        int lengthUmilli = (int) (mil*bb2d.lengthX());
        int lengthVmilli = (int) (mil*bb2d.lengthY());
        // TOLERANCE : Mesh discretization or elliptic circle...
        if(Math.abs(lengthUmilli-lengthVmilli)>1) return null; // Not a circular edge.. not a circle in projection over U V
        double cu = bb2d.center().x;
        double cv = bb2d.center().y;
        double cn = scalSide;
        Pcenters = cartesianUVN.localToGlobal(cu, cv, cn);
        centersAbs[iSide] = Pcenters;
        int cumilli = (int) (mil*cu);
        int cvmilli = (int) (mil*cv);
        // Centres are compared in millimetres truncated toward zero, so any centre within one
        // millimetre of the axis passes.
        if(cumilli != 0 || cvmilli != 0) return null; // The side edge should be centered on the height axis.
        rayons[iSide] = 0.5*bb2d.lengthX();
        double rmilli;
        double rmilliExpected = mil*rayons[iSide];
        double umilli, vmilli;
        // TOLERANCE : 0.1*r could be still much. For a big cylinder it means big diff; for a narrow one it is a big tolerance.
        nbPointsCercle[iSide] = 0;
        for(Integer ind : pi)
        {
          Point3d Plocal = verticesLocal[ind];
          umilli = mil*RvUtilGeom.getCoord(Plocal, indU);
          vmilli = mil*RvUtilGeom.getCoord(Plocal, indV);
          rmilli = Math.sqrt((umilli-cumilli) * (umilli-cumilli)
            +(vmilli-cvmilli) * (vmilli-cvmilli));
          // A point farther than 10 percent from the expected radius rejects the mesh, so a 50 mm
          // radius accepts 45 to 55 mm.
          if(rmilli > RvAlgoSettings.EPSILON
            && Math.abs(rmilli-rmilliExpected)>0.1*rmilliExpected) return null; // Not a circle.. not a disc.
          // A point at the axis is taken as a disc centre; a second one on the same side rejects
          // the mesh.
          if(rmilli < RvAlgoSettings.EPSILON)
          {
            if(centreIndices[iSide] != -1) return null;
            centreIndices[iSide] = ind;
          }
          // The count includes a disc centre point, so both sides must have the same centre layout
          // for the counts to match.
          nbPointsCercle[iSide]++;
        }
      }
      if(nbPointsCercle[0] != nbPointsCercle[1]) return null;
      circleSize = nbPointsCercle[0];

      // Split the faces into bottom, top and body parts.
      Map<Integer, List<RvIndexedFace>> facesPerPart = new HashMap();
      Map<Integer, Integer> nbPointsPerFacePerPart = new HashMap();
      for(RvIndexedGroup group : indexedGroups)
      {
        for(RvIndexedFace face : group.faces)
        {
          // Faces are classed by their first vertex; a face reaching both contours becomes a body
          // face.
          int iSideFirstVertex = sideMap.get(face.vertexIndices.get(0));
          k = iSideFirstVertex;
          for(i = 1; i < face.vertexIndices.size(); i++)
          {
            if(sideMap.get(face.vertexIndices.get(i)) != iSideFirstVertex)
            {
              // The face has points on the other contour. It is a body face.
              k = indexBody;
              break;
            }
          }
          List<RvIndexedFace> facesThisPart = facesPerPart.get(k);
          if(facesThisPart == null)
          {
            facesThisPart = new ArrayList();
            facesPerPart.put(k, facesThisPart);
            nbPointsPerFacePerPart.put(k, face.vertexIndices.size());
          }
          // The first face of a part fixes the vertex count required of every later face in that
          // part.
          if(face.vertexIndices.size() != nbPointsPerFacePerPart.get(k))
          {
            return null; // All faces of the part should have the same number of vertices.
          }
          facesThisPart.add(face);
        }
      }
      List<RvIndexedFace> facesBottom = facesPerPart.get(indexBottom);
      List<RvIndexedFace> facesTop = facesPerPart.get(indexTop);
      List<RvIndexedFace> facesBody = facesPerPart.get(indexBody);
      // A shape with no faces joining the two contours is not a cone or cylinder.
      if(facesBody == null) return null;
      // Discs must be present on both ends or on neither.
      if(facesBottom != null
        && facesTop == null) return null; // Either both discs or none.
      if(facesBottom == null
        && facesTop != null) return null; // Same as previous one.
      if(facesBottom != null
        && facesTop != null
        && facesBottom.size() != facesTop.size()) return null; // Top and bottom discs should have the same number of faces.
      int nbPtsPerFaceBody = nbPointsPerFacePerPart.get(indexBody);
      if(nbPtsPerFaceBody != 3
        && nbPtsPerFaceBody != 4) return null; // A cone body is made of quads or triangles.
      int nbFacesBody = facesBody.size();
      // A quad body needs one face per contour point; a triangle body needs two, so 16 points need
      // 16 quads or 32 triangles.
      int nbFacesLateralesAttendues = (nbPtsPerFaceBody==4 ? circleSize : 2*circleSize);
      if(nbFacesBody != nbFacesLateralesAttendues) return null;

      RvConfigurationManager resultMgr = null;
      // Equal radii, compared as truncated millimetres, yield a cylinder given by its two centres;
      // otherwise a cone given by its local frame.
      if((int) (mil*rayons[0]) == (int) (mil*rayons[1]))
      {
        // It is a cylinder.
        resultMgr = new RvConfigurationManager();
        resultMgr.setConfigurationItem("TYPE", "CYLINDER");
        resultMgr.setConfigurationItem("RADIUS", 0.5 * (rayons[0]+rayons[1]));
        resultMgr.setConfigurationItem("C1", new Point3d(centersAbs[0]));
        resultMgr.setConfigurationItem("C2", new Point3d(centersAbs[1]));
        return resultMgr;
      }
      resultMgr = new RvConfigurationManager();
      Mat4d mtx = cartesianUVN.getTransformInnerToParent();
      resultMgr.setConfigurationItem("TYPE", "CONE");
      resultMgr.setConfigurationItem("MATRIX", mtx);
      resultMgr.setConfigurationItem("DIAMETER BOTTOM", 2.0*rayons[0]);
      resultMgr.setConfigurationItem("DIAMETER TOP", 2.0*rayons[1]);
      resultMgr.setConfigurationItem("HEIGHT", height);
      return resultMgr;
    }
  }

    /**
     * Checks if the given vertices define a polygon which can be considered as an extrusion.
     *
     * @return A ConfigurationManager corresponding to the profile or null if not appropriate.
     */
    public static RvConfigurationManager checkIfMeshIsExtrudedPolygon_NEW(List<RvIndexedGroup> indexedGroups, Points.Point3d[] vertices, String vertexOrganisationMode) {
        // An extrusion holds two copies of its cross-section, so an odd or empty vertex count
        // cannot be one. N below is the number of vertices per section, e.g. 16 vertices give N =
        // 8.
        if (vertices == null || vertices.length == 0 || (vertices.length % 2 != 0)) {
            return null;
        }
        // On bloque au-dessus de 2000 points.
        int nbMaxVerticesAllowed = 2000;
        // The vertex count is capped at 2000 to bound the per-face normal and rectangle tests
        // below. Larger meshes are logged and left as meshes.
        if (vertices.length > nbMaxVerticesAllowed) {
            Rvlog.logger.warn("for mode : " + vertexOrganisationMode);
            Rvlog.logger.warn(String.format("tried to check extrusion on a mesh with %d vertices. Skipping (max is %d)", vertices.length, nbMaxVerticesAllowed));
            return null;
        }

        final int N = vertices.length / 2;

        // A section needs at least three vertices, so six vertices is the smallest accepted input.
        if (N <= 2) {
            return null;
        }

        List<RvIndexedFace> faces = new ArrayList<>();
        for (RvIndexedGroup g : indexedGroups) {
            if (g.getFaces() != null)
                faces.addAll(g.getFaces());
        }

        double toleranceTestRectangle = 1.e-3;
        List<RvIndexedFace> lstFaces = new ArrayList<>();
        for (RvIndexedGroup indexedG : indexedGroups) {
            if (indexedG.getFaces() != null)
                lstFaces.addAll(indexedG.getFaces());
        }
        RvConfigurationManager polygons = new RvConfigurationManager();
        List<Vectors.Vector3d> normals = new ArrayList<>();
        List<Points.Point3d> centers = new ArrayList<>();
        int indF = 0;
        // indF advances even when a face throws, so the keys in polygons and the indices in
        // normals/centers stay aligned with lstFaces only while no face fails. A degenerate face
        // with a null or zero normal rejects the whole mesh.
        for (RvIndexedFace f : lstFaces) {
                try {
                        List<Point3> poly = new ArrayList<>();
                        for (int index : f.vertexIndices) {
                            poly.add(vertices[index]);
                        }
                        Vectors.Vector3d n = RvAlgoPolygon.normaleAuPolygone(poly);
                        if (n == null || n.length() == 0d) {
                            return null;
                        }
                        normals.add(RvAlgoPolygon.normaleAuPolygone(poly));
                        centers.add(RvAlgoPolygon.barycentreDuPolygone(poly));
                        polygons.setConfigurationItem(indF, poly);
                } catch (Exception e) {
                    Rvlog.logger.debug(Rvlog.toString(e));
                }
            indF++;
        }

        RvConfigurationManager facesDuSocle = new RvConfigurationManager();
        RvConfigurationManager facesLaterales = new RvConfigurationManager();

        int[] indexStruct = new int[4];
        int ctr = 0;
        // Rectangular faces are treated as lateral sides. Any other face is a base face. At most
        // two base faces are allowed, and the second must have the same vertex count as the first.
        for (RvIndexedFace indexedF : lstFaces) {
            if (RvRectangleCalculator.isRectangle((List<Point3>) polygons.getConfigurationItem(ctr), toleranceTestRectangle)) {
                facesLaterales.setConfigurationItem(ctr, indexedF);
            } else {
                if (facesDuSocle.nbConfigurationItems() >= 2)
                    return null;
                if (facesDuSocle.nbConfigurationItems() == 1) {
                    int ind1 = (int) facesDuSocle.configurationItemKey(0);
                    if (indexedF.vertexIndices.size() != lstFaces.get(ind1).vertexIndices.size())
                        return null;
                }
                facesDuSocle.setConfigurationItem(ctr, indexedF);
            }
            ctr++;
        }

        RvIndexedFace faceDuSoclePivot = null;
        int pivotInd = -1;
        // With no base face (every face rectangular, as in a box), the first lateral face serves
        // as the pivot section.
        if (facesDuSocle.nbConfigurationItems() == 0) {
            pivotInd = (int) facesLaterales.configurationItemKey(0);
            faceDuSoclePivot = (RvIndexedFace) facesLaterales.getConfigurationItem(pivotInd);
        } else {
            // A prism over an N-gon has exactly N sides, so more lateral faces than N means this
            // is not a single extrusion.
            if (facesLaterales.nbConfigurationItems() > N)
                return null;
            pivotInd = (int) facesDuSocle.configurationItemKey(0);
            faceDuSoclePivot = (RvIndexedFace) facesDuSocle.getConfigurationItem(pivotInd);
        }

        if (faceDuSoclePivot == null || pivotInd == -1)
            return null;

        RvCartesianSystem cartCentric = new RvCartesianSystem();
        cartCentric.setOrigin(vertices[faceDuSoclePivot.vertexIndices.get(0)]);
        // The local Z axis is the pivot face normal, and the origin is the pivot's first vertex,
        // so local z is the signed distance to the pivot plane.
        cartCentric.setVerticalAxis(normals.get(pivotInd), true);

        double zmax = Double.NEGATIVE_INFINITY;
        for (Points.Point3d P : vertices) {
            double z = cartCentric.getLocalZ(P);
            // Vertices lying in the pivot plane are skipped. zmax is the farthest positive offset,
            // i.e. the extrusion height. If no vertex lies on the positive side, zmax stays at
            // negative infinity and the mesh is rejected.
            if (!(Math.abs(z) < RvAlgoSettings.EPSILON_FLOAT)) {
                if (z > zmax)
                    zmax = z;
            }
        }
        if (zmax == Double.NEGATIVE_INFINITY)
            return null;
        // zmax == hauteur, on recentre à mi-hauteur.
        cartCentric.setOrigin(cartCentric.localToGlobal(0d, 0d, zmax / 2));
        double halfHeight = Math.abs(zmax / 2);


        // Each base vertex is projected onto the mid-height plane by zeroing its local z, so the
        // profile is centred between the two caps.
        List<Points.Point3d> polygonCentric = new ArrayList<>();
        for (int ind : faceDuSoclePivot.vertexIndices) {
            Points.Point3d P = vertices[ind];
            Points.Point3d Pcart = cartCentric.globalToLocal(P);
            polygonCentric.add(cartCentric.localToGlobal(Pcart.x, Pcart.y, 0d));
        }
        // on check que l'angle entre les normales est nul ou bien droit
        double cosParallel = RvAlgoSettings.colinearityAngularThresholdCos;
        // cosOrtho is the sine of the colinearity angle. For example, cosParallel = 0.99 gives
        // cosOrtho ≈ 0.141. A normal counts as a section if its Z component exceeds cosParallel
        // and as a side if it stays below cosOrtho. Anything in between is neither and rejects the
        // mesh.
        double cosOrtho = Math.sqrt(1 - cosParallel * cosParallel);
        int nbSections = 0;
        int nbSides = 0;
        for (int i = 0; i < normals.size(); i++) {
            Vectors.Vector3d normal = normals.get(i);
            double compZ = cartCentric.getLocalZ_Vector(normal);
            if (Math.abs(compZ) > cosParallel) {
                nbSections++;
            } else if (Math.abs(compZ) < cosOrtho) {
                nbSides++;
            } else
                return null;
        }

        // Exactly two faces must be parallel to the axis direction: the two caps.
        if (nbSections != 2)
            return null;

        RvConfigurationManager resultMgr = new RvConfigurationManager();
        resultMgr.setConfigurationItem("HEIGHT", 2 * halfHeight);
        boolean bAssimilatedToCylinder = false;

        // On regarde si c'est cylindrique.
        if (polygonCentric.size() >= 8) {
            Points.Point3d polygoneBaseCenter = RvAlgoPolygon.centreDuPolygone(polygonCentric);
            if (polygoneBaseCenter == null)
                Rvlog.logger.error("polygoneBaseCenter is null and should not be!!!!!");
            boolean bIsCylinder = true;
            // The tolerance is relative to the squared radius. For example, R2 = 4 gives threshold
            // 0.004, so every vertex's squared distance must lie within [3.996, 4.004].
            double epsilonR2 = 1e-3;
            double R2 = RvUtilGeom.distanceCarree(polygonCentric.get(0), polygoneBaseCenter);
            double threshold = epsilonR2 * R2;
            for (int i = 1; i < polygonCentric.size(); i++) {
                if (Math.abs(RvUtilGeom.distanceCarree(polygonCentric.get(i), polygoneBaseCenter) - R2) > threshold) {
                    bIsCylinder = false;
                    break;
                }
            }

            if (bIsCylinder) {
                resultMgr.setConfigurationItem("TYPE", "CYLINDER");
                resultMgr.setConfigurationItem("RADIUS", Math.sqrt(R2));
                // C1 and C2 are the axis end points, halfHeight below and above the profile centre
                // on the mid-height plane.
                resultMgr.setConfigurationItem("C1", RvUtilGeom.additionne(polygoneBaseCenter, cartCentric.axisZ_double(), -halfHeight));
                resultMgr.setConfigurationItem("C2", RvUtilGeom.additionne(polygoneBaseCenter, cartCentric.axisZ_double(), halfHeight));
                bAssimilatedToCylinder = true;
            }
        }
        if (!bAssimilatedToCylinder) {
            resultMgr.setConfigurationItem("TYPE", "EXTRUDED");
            resultMgr.setConfigurationItem("POLYGON_CENTRIC", polygonCentric);
        }

        return resultMgr;
    }

    public static List<RvPrimitive> fusionMeshes(List<RvPrimitive> primitives) {
        // Null, empty or single-element lists are returned as is.
        if (primitives == null || primitives.size() <= 1)
            return primitives;

        List<RvPrimitive> lesMeshAFusionnerMgr = new ArrayList<>();
        List<RvPrimitive> lesPrimitivesQuiDoiventEtreConservees = new ArrayList<>();
        String fusionName = null;

        boolean bFusionAPartirDesIO = false;
        boolean bFirst = true;
        Matrices.Mat4d mtxFusion = null;
        for (RvPrimitive prim : primitives) {
            // on fusionne "au mieux".
            boolean bCandidate = false;
            // Only indexed meshes with at least one group are merged. All candidates must agree on
            // having an ioManager and on the transform matrix; otherwise the input list is
            // returned unchanged.
            if (prim instanceof RvPrimIndexedMesh) {
                RvPrimIndexedMesh mesh = (RvPrimIndexedMesh) prim;
                if (mesh.indexedGroups != null && mesh.indexedGroups.size() >= 1) {
                    bCandidate = true;
                    if (bFirst) {
                        bFusionAPartirDesIO = (mesh.ioManager != null);
                        mtxFusion = mesh.transformMatrix;
                        bFirst = false;
                    } else {
                        if (bFusionAPartirDesIO != (mesh.ioManager != null))
                            return primitives;
                        if (!mtxFusion.equals(mesh.transformMatrix))
                            return primitives;
                    }
                }
            }

            if (bCandidate) {
                if (fusionName == null)
                    fusionName = prim.name + "-fusion";
                lesMeshAFusionnerMgr.add(prim);
            } else {
                lesPrimitivesQuiDoiventEtreConservees.add(prim);
            }
        }

        // With fewer than two candidates there is nothing to merge, so the original list is
        // returned.
        if (lesMeshAFusionnerMgr.size() < 2)
            return primitives;

        // on coud les maillages ensemble
        RvPrimIndexedMesh laFusion = new RvPrimIndexedMesh(null);
        laFusion.metadataset = lesMeshAFusionnerMgr.get(0).metadataset;
        laFusion.uid = lesMeshAFusionnerMgr.get(0).uid;
        laFusion.metadataset.addMetadata("PRIMITIVE TYPE", 11);
        laFusion.name = fusionName;
        laFusion.setTransformationMatrix(mtxFusion);

        // All faces of all candidates go into one unnamed group, so per-group separation is lost.
        RvIndexedGroup fusionGroup = new RvIndexedGroup("");
        laFusion.indexedGroups.add(fusionGroup);
        if (bFusionAPartirDesIO) {
            laFusion.ioManager = new RvPrimIndexedMeshRvmIoManager();
        } else {
            laFusion.verticesLocal = new ArrayList<>();
            laFusion.normalsLocal = new ArrayList<>();
        }

        for (RvPrimitive mesh : lesMeshAFusionnerMgr) {
            RvPrimIndexedMesh primIndexedMesh = (RvPrimIndexedMesh) mesh;
            if (bFusionAPartirDesIO) {
                appendIoFusion(primIndexedMesh.ioManager, primIndexedMesh.indexedGroups, laFusion.ioManager, fusionGroup);
            } else {
                // on ajoute proprement les sommets et les normales
                if (!primIndexedMesh.hasVertices())
                    continue;

                // Indices are shifted by the sizes before appending. For example, with 10 vertices
                // already merged, a face index 3 becomes 13. Normal indices are shifted the same
                // way by the normal count.
                int nbPtsBefore = laFusion.verticesLocal.size();
                int nbNormsBefore = laFusion.normalsLocal.size();
                primIndexedMesh.addMyVerticesInList(laFusion.verticesLocal);
                if (primIndexedMesh.hasNormals())
                    primIndexedMesh.addMyNormalsInList(laFusion.normalsLocal);

                // et enfin les groupes d'indices
                for (RvIndexedGroup indexedGroup : primIndexedMesh.indexedGroups) {
                    if (indexedGroup.faces == null)
                        continue;
                    for (RvIndexedFace indexedFace : indexedGroup.faces) {
                        RvIndexedFace newFace = new RvIndexedFace();
                        for (int ind : indexedFace.vertexIndices) {
                            newFace.addVertexIndex(nbPtsBefore + ind);
                        }
                        if (indexedFace.normalIndices != null) {
                            for (int ind : indexedFace.normalIndices)
                                newFace.addNormalIndex(nbNormsBefore + ind);
                        }
                        fusionGroup.addFace(newFace);
                    }
                }
            }
        }
        laFusion.compile();
        // Non-mergeable primitives keep their relative order, and the merged mesh is placed last.
        lesPrimitivesQuiDoiventEtreConservees.add(laFusion);
        return lesPrimitivesQuiDoiventEtreConservees;
    }

    private static void appendIoFusion(@NotNull RvPrimIndexedMeshRvmIoManager ioManager, @NotNull List<RvIndexedGroup> indexedGroups,
                                       @NotNull RvPrimIndexedMeshRvmIoManager ioManagerFusion, @NotNull RvIndexedGroup fusionGroup) {
        // The key-to-index map is inverted into an array. This requires its values to be the
        // integers 0..n-1, each used once.
        String[] vertexKeys = new String[ioManager.io_vertexManager.nbConfigurationItems()];
        Set<Map.Entry<Object, Object>> set = ioManager.io_vertexManager.getiterableSet();
        for (Map.Entry<Object, Object> entry : set) {
            vertexKeys[(int) entry.getValue()] = (String) entry.getKey();
        }
        String[] normalKeys = new String[ioManager.io_normalManager.nbConfigurationItems()];
        set = ioManager.io_normalManager.getiterableSet();
        for (Map.Entry<Object, Object> entry : set) {
            normalKeys[(int) entry.getValue()] = (String) entry.getKey();
        }


        for (RvIndexedGroup indexedGroup : indexedGroups) {
            if (RvUtil.isNullOrEmpty(indexedGroup.faces))
                continue;

            for (RvIndexedFace indexedFace : indexedGroup.faces) {
                RvIndexedFace newFace = new RvIndexedFace();
                for (int ind : indexedFace.vertexIndices) {
                    String key = vertexKeys[ind];
                    int indexV = -1;
                    // Vertices with the same key share one index in the merged manager. A new key
                    // gets the next index, equal to the current item count, so the indices stay
                    // dense from 0.
                    if (ioManagerFusion.io_vertexManager.containsConfigurationItem(key)) {
                        indexV = (int) ioManagerFusion.io_vertexManager.getConfigurationItem(key);
                    } else {
                        indexV = ioManagerFusion.io_vertexManager.nbConfigurationItems();
                        ioManagerFusion.io_vertexManager.setConfigurationItem(key, indexV);
                    }
                    newFace.addVertexIndex(indexV);
                }
                if (indexedFace.normalIndices != null) {
                    for (int ind : indexedFace.normalIndices) {
                        String key = normalKeys[ind];
                        int indexN = -1;
                        if (ioManagerFusion.io_normalManager.containsConfigurationItem(key)) {
                            indexN = (int) ioManagerFusion.io_normalManager.getConfigurationItem(key);
                        } else {
                            indexN = ioManagerFusion.io_normalManager.nbConfigurationItems();
                            ioManagerFusion.io_normalManager.setConfigurationItem(key, indexN);
                        }
                        newFace.addNormalIndex(indexN);
                    }
                }
                fusionGroup.addFace(newFace);
            }
        }
    }

    @Override
    public RvPrimIndexedMesh toIndexedMesh() {
        return this;
    }

    public int getFaceCount() {
        int nTotFaces = 0;
        for (RvIndexedGroup g : indexedGroups) {
            if (g.faces != null)
                nTotFaces += g.faces.size();
        }
        return nTotFaces;
    }

    /**
     * Stream layout: an optional matrix, a face-format string, coordinate data, the group count,
     * then for each group its face count, and for each face its vertex count, an appearance string
     * and interleaved indices. Any exception is logged, and the stream may be left partially
     * written.
     */
    public void writeGeometryToFileBinary(DataOutputStream dos, boolean bWriteMatrix, boolean bDoublePrecision, String keyForError, @Nullable Map<Path,Path> pathIndirectionMap) {
        try {
            if (bWriteMatrix)
                RvMatrixTransformation.writeBinary(this.transformMatrix, dos);
            boolean bHasVertices = hasVertices();
            boolean bHasNormals = hasNormals();
            boolean bHasTCoords = hasTextureCoordinates();
            Map<String, Boolean> appearancesAlreadyDescribed = null;
            if (appearanceInfo != null) {
                appearancesAlreadyDescribed = new HashMap<>();
                for (Map.Entry<String,RvAppearanceDescriptor> entry : appearanceInfo.entrySet()) {
                    String key = entry.getKey();
                    RvAppearanceDescriptor appDesc = entry.getValue();
                    appearancesAlreadyDescribed.put(key, false);
                }
            }
            // The format letters are always in the order c, t, n. Only c, cn, ct and ctn enable
            // index output in the switch below. Any other combination writes the face headers but
            // no indices.
            String faceFormat = "";
            if (bHasVertices)
                faceFormat += "c";
            if (bHasTCoords)
                faceFormat += "t";
            if (bHasNormals)
                faceFormat += "n";

            if (faceFormat.isEmpty())
                Rvlog.logger.error("Empty face format for indexed mesh '{}'", this.getName());

            dos.writeUTF(faceFormat);
            writeCoordinateData(dos, bDoublePrecision, keyForError);

            boolean bWriteVertices = false;
            boolean bWriteNormals = false;
            boolean bWriteTCoords = false;
            switch (faceFormat) {
                case "c" :
                    bWriteVertices = true;
                    break;
                case "cn":
                    bWriteVertices = true;
                    bWriteNormals = true;
                    break;
                case "ct":
                    bWriteVertices = true;
                    bWriteTCoords = true;
                    break;
                case "ctn":
                    bWriteVertices = true;
                    bWriteTCoords = true;
                    bWriteNormals = true;
                    break;
            }

            // groups
            dos.writeInt(indexedGroups == null ? 0 : indexedGroups.size());

            boolean m_bAppearanceIsCustom = false;
            // When APP IS CUSTOM is "1", the appearance descriptions are prefixed with [CUSTOM].
            String appIsCustomStr = (String)metadataset.getMetadata("APP IS CUSTOM");
            if (appIsCustomStr != null && "1".equals(appIsCustomStr))
                m_bAppearanceIsCustom = true;
            String appCustomKey = m_bAppearanceIsCustom ? "[CUSTOM]" : "";
            if (indexedGroups != null) {
                for (RvIndexedGroup g : indexedGroups) {
                    // on boucle ici sur les groupes
                    // c'est le nombre de faces
                    dos.writeInt(g.getFaces() == null ? 0 : g.getFaces().size());
                    if (g.getFaces() != null) {
                        for (RvIndexedFace face : g.getFaces()) {
                            List<Integer> vIndices = face.vertexIndices;
                            List<Integer> nIndices = face.normalIndices;
                            List<Integer> tIndices = face.textureCoordinateIndices;


                            int nbPts = vIndices.size();
                            dos.writeInt(nbPts);
                            String appKey = face.material;
                            String appDescr = (appKey != null) ? appKey : "null";
                            //================================================
                            // appearance stuff
                            RvAppearanceDescriptor appStr = (appearanceInfo != null) ? appearanceInfo.get(appKey) : null;
                            // appearancesAlreadyDescribed is non-null whenever appStr is, since
                            // both come from appearanceInfo. A full description is written only
                            // for the first face using each key; later faces write just the key,
                            // or "null" when the face has no material.
                            if (appStr != null && appearancesAlreadyDescribed.get(appKey) == false) {
                                Path appTexFullPath = appStr.getTextureSrcFullPath();
                                // la, on patche le filename
                                if (!RvUtil.isNullOrEmpty(pathIndirectionMap)) {
                                    for (Map.Entry<Path, Path> entry : pathIndirectionMap.entrySet()) {
                                        Path textureSrcFullPath = entry.getKey();
                                        if (Objects.equals(appTexFullPath, textureSrcFullPath)) {
                                            Path destSubPathAndName = entry.getValue();
                                            // c'est bien la même texture, on en profite pour patcher le substitueur
                                            appStr = new RvAppearanceDescriptor(appStr);
                                            appStr.changeTexturePath(null, destSubPathAndName);
                                            break;
                                        }
                                    }
                                }

                                String description = appStr.getMyDescription("&");
                                if (description != null) {
                                    appDescr += ("::" + appCustomKey + description);
                                }
                                appearancesAlreadyDescribed.put(appKey, true);
                            }
                            dos.writeUTF(appDescr);
                            //================================================
                            // indices
                            for (int k = 0; k < nbPts; k++) {
                                if (bWriteVertices)
                                    dos.writeInt(vIndices.get(k));
                                if (bWriteTCoords)
                                    dos.writeInt(RvUtil.isNullOrEmpty(tIndices) ? -1 : tIndices.get(k));
                                if (bWriteNormals)
                                    dos.writeInt(RvUtil.isNullOrEmpty(nIndices) ? -1 : nIndices.get(k));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Rvlog.logger.error(keyForError + ": unable to write to binary file => " + e.getMessage());
            Rvlog.logger.error(Rvlog.toString(e));
        }
    } // appearance descriptors by appearance name

   private void writeCoordinateData(DataOutputStream dos, boolean bDoublePrecision, String keyForError) {
      try {
	 boolean bHasVertices = hasVertices();
	 boolean bHasNormals = hasNormals();
	 boolean bHasTCoords = hasTextureCoordinates();
	 // A mesh not yet compiled holds its data only in the lists.
	 Points.Point3d[] verticesLocal = !bHasVertices? null : !RvUtil.isNullOrEmpty(tabVerticesLocal)? tabVerticesLocal : this.verticesLocal.toArray(new Points.Point3d[0]);
	 Vectors.Vector3f[] normalsLocal = !bHasNormals? null : !RvUtil.isNullOrEmpty(tabNormalsLocal)? tabNormalsLocal : this.normalsLocal.toArray(new Vectors.Vector3f[0]);
	 TexCoord2f[] textureCoordinates = !bHasTCoords? null : !RvUtil.isNullOrEmpty(tabTextureCoordinates)? tabTextureCoordinates : this.textureCoordinates.toArray(new TexCoord2f[0]);

	 // size of vertex array (might be 0)
	 if(bHasVertices) {
	    dos.writeInt(verticesLocal.length);
	 } else {
	    dos.writeInt(0);
	 }

	 // write vertex array
	 if(bHasVertices) {
	    for(Points.Point3d P: verticesLocal) {
	       if(bDoublePrecision) {
		  dos.writeDouble(-P.x); dos.writeDouble(P.z); dos.writeDouble(P.y);
	       } else {
		  dos.writeFloat(-(float) P.x); dos.writeFloat((float) P.z); dos.writeFloat((float) P.y);
	       }
	    }
	 }

	 // size of texture coordinate array (might be 0)
	 if(bHasTCoords) {
	    dos.writeInt(textureCoordinates.length);
	 } else {
	    dos.writeInt(0);
	 }

	 // write texture coordinate array
	 if(bHasTCoords) {
	    for(TexCoord2f tc: textureCoordinates) {
	       dos.writeFloat(tc.x);
	       dos.writeFloat(tc.y);
	    }
	 }

	 // size of normal array (might be 0)
	 if(bHasNormals) {
	    dos.writeInt(normalsLocal.length);
	 } else {
	    dos.writeInt(0);
	 }

	 // write normal array
	 if(bHasNormals) {
	    for(Vectors.Vector3f n: normalsLocal) {
	       dos.writeFloat( -n.x ); 
	       dos.writeFloat( n.z ); 
	       dos.writeFloat( n.y );
	    }
	 }
      } catch (Exception e) {
	 Rvlog.logger.error(keyForError + ": unable to write to binary file => " + e.getMessage());
	 Rvlog.logger.error(Rvlog.toString(e));
	 throw new RuntimeException(e);
      }
   }
	    
   public static RvPrimIndexedMesh createPrimitiveFromFileBinary(@NotNull File filename, boolean bAllowTexture, boolean bDoublePrecision, @Nullable Path textureRootPath, String keyForError) {
      try {
	 RvPrimIndexedMesh prim = null;
	 try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)))) {
	    prim = createPrimitiveFromFileBinary(dis, bAllowTexture, bDoublePrecision, textureRootPath, keyForError);
	 } catch (Exception e) {
	    Rvlog.logger.error(keyForError + ": unable to properly read file " + filename +
	       " => " +
	       e.getMessage());
	 }
	 return prim;
      } catch (Throwable thrown) {
	 throw rethrow$(thrown);
      }
   }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
      throw (T) thrown;
   }
   
   public static RvPrimIndexedMesh createPrimitiveFromFileBinary(DataInputStream dis, boolean bAllowTexture, boolean bDoublePrecision, @Nullable Path textureRootPath, String keyForError) {
      RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
      prim.tabVerticesLocal = null;
      prim.tabNormalsLocal = null;
      prim.tabTextureCoordinates = null;
      prim.indexedGroups = null;
      prim.appearanceInfo = null;
      
      String format = null;
      try {
	 format = RvIoBinaryRV3D.readUTF(dis, "format"); 
      } catch (Exception e) {
	 Rvlog.logger.error(keyForError + ": unable to properly read binary file => " + e.getMessage());
	 Rvlog.logger.error(Rvlog.toString(e));
	 return null;
      }
      if(format.isEmpty()) {
	 Rvlog.logger.error(keyForError + ": Mesh cannot be read correctly and will be ignored ");
	 return null;
      }

      // read vertex array
      try {
	 int nbVertices = RvIoBinaryRV3D.readInt(dis, "nbVertices");
	 if(nbVertices < 0) {
	    throw new IOException("invalid number of vertices: " + nbVertices);
	 }
	 List<Points.Point3d> vertices = new ArrayList<>();
	 for(int i = 0; i < nbVertices; i++) {
	    double x, y, z;
	    if(bDoublePrecision) {
	       x = -RvIoBinaryRV3D.readDouble(dis, null);
	       z = RvIoBinaryRV3D.readDouble(dis, null);
	       y = RvIoBinaryRV3D.readDouble(dis, null);
	    } else {
	       x = -RvIoBinaryRV3D.readFloat(dis, null);
	       z = RvIoBinaryRV3D.readFloat(dis, null);
	       y = RvIoBinaryRV3D.readFloat(dis, null);
	    }
	    vertices.add(new Points.Point3d(x, y, z));
	 }
	 prim.tabVerticesLocal = vertices.toArray(new Points.Point3d[0]);
	 
	 // read texture coordinates
	 int nbTCoords = RvIoBinaryRV3D.readInt(dis, "nbTCoords");
	 if(nbTCoords > 0) {
	    List<TexCoord2f> tCoords = new ArrayList<>();
	    for(int i = 0; i < nbTCoords; i++) {
	       double x = RvIoBinaryRV3D.readFloat(dis, null);
	       double y = RvIoBinaryRV3D.readFloat(dis, null);
	       tCoords.add(new TexCoord2f((float) x, (float) y));
	    }
	    prim.tabTextureCoordinates = tCoords.toArray(new TexCoord2f[0]);
	 }

	 // read normal array
	 int nNormals = RvIoBinaryRV3D.readInt(dis, "nNormals");
	 if(nNormals > 0) {
	    List<Vectors.Vector3f> normals = new ArrayList<>();
	    for(int i = 0; i < nNormals; i++) {
	       double x = -RvIoBinaryRV3D.readFloat(dis, null);
	       double z = RvIoBinaryRV3D.readFloat(dis, null);
	       double y = RvIoBinaryRV3D.readFloat(dis, null);
	       Vectors.Vector3f n = new Vectors.Vector3f((float) x, (float) y, (float) z);
	       n.normalize();
	       normals.add(n);
	    }
	    prim.tabNormalsLocal = normals.toArray(new Vectors.Vector3f[0]);
	 }

	 // continue with faces
	 prim.indexedGroups = new ArrayList<RvIndexedGroup>();
	 int nbGroups = RvIoBinaryRV3D.readInt(dis, "nbGroups");
	 for(int iGroup = 0; iGroup < nbGroups; iGroup++) {
	    RvIndexedGroup currGroup = new RvIndexedGroup("");
	    prim.indexedGroups.add(currGroup);

	    int nbFaces = RvIoBinaryRV3D.readInt(dis, "nbFaces");
	    for(int iFace = 0; iFace < nbFaces; iFace++) {
	       int nbPts = RvIoBinaryRV3D.readInt(dis, null);
	       String appInfo = RvIoBinaryRV3D.readUTF(dis, null);
	       String appName = prim.registerAppearance(appInfo, bAllowTexture, textureRootPath);
	       List<Integer> vertexIndices = format.contains("c")? new ArrayList<Integer>() : null;
	       List<Integer> textureCoordinateIndices = format.contains("t")? new ArrayList<Integer>() : null;
	       List<Integer> normalIndices = format.contains("n")? new ArrayList<Integer>() : null;
	       
	       boolean bThisFaceIsTextured = format.contains("t"); // start optimistic
	       boolean bThisFaceHasNormals = format.contains("n"); // start optimistic
	       switch(format) {
	       case "c":
		  for(int i = 0; i < nbPts; i++) {
		     vertexIndices.add(RvIoBinaryRV3D.readInt(dis, null));
		  }
		  break;
	       case "ct":
		  for(int i = 0; i < nbPts; i++) {
		     vertexIndices.add(RvIoBinaryRV3D.readInt(dis, null));
		     int tind = RvIoBinaryRV3D.readInt(dis, null);
		     if(tind != -1 && bThisFaceIsTextured) { // check if we're still OK
			textureCoordinateIndices.add(tind);
		     } else {
			bThisFaceIsTextured = false;
		     }
		  }
		  break;
	       case "cn":
		  for(int i = 0; i < nbPts; i++) {
		     vertexIndices.add(RvIoBinaryRV3D.readInt(dis, null));
		     int nind = RvIoBinaryRV3D.readInt(dis, null);
		     if(nind != -1 && bThisFaceHasNormals) {// check if we're still OK
			normalIndices.add(nind);
		     } else {
			bThisFaceHasNormals = false;
		     }
		  }
		  break;
	       case "ctn":
		  for(int i = 0; i < nbPts; i++) {
		     vertexIndices.add(RvIoBinaryRV3D.readInt(dis, null));

		     int tind = RvIoBinaryRV3D.readInt(dis, null);
		     if(tind != -1 && bThisFaceIsTextured) { // check if we're still OK
			textureCoordinateIndices.add(tind);
		     } else {
			bThisFaceIsTextured = false;
		     }

		     int nind = RvIoBinaryRV3D.readInt(dis, null);
		     if(nind != -1 && bThisFaceHasNormals) {// check if we're still OK
			normalIndices.add(nind);
		     } else {
			bThisFaceHasNormals = false;
		     }
		  }
		  break;
	       }

	       // finally, assign
	       RvIndexedFace face = new RvIndexedFace(vertexIndices, bThisFaceIsTextured? textureCoordinateIndices : null, bThisFaceHasNormals? normalIndices : null, appName);
	       currGroup.addFace(face);
	    }
	 }
      } catch (Exception e) {
	 Rvlog.logger.error(keyForError + ": unable to properly read binary file.");
	 Rvlog.logger.error(Rvlog.toString(e));
	 return null;
      }
      return prim;
   }

   public static void skipPrimitiveFromFileBinary(DataInputStream dis, boolean bDoublePrecision, String keyForError) {
      try {
	 String format = dis.readUTF();
	 
	 // read vertices
	 int nbVertices = dis.readInt();
	 for(int i = 0; i < nbVertices; i++) {
	    if(bDoublePrecision) {
	       dis.readDouble(); // x
	       dis.readDouble(); // z
	       dis.readDouble(); // y
	    } else {
	       dis.readFloat(); // x
	       dis.readFloat(); // z
	       dis.readFloat(); // y
	    }
	 }
	 
	 // read texture coordinates
	 int nbTCoords = dis.readInt();
	 if(nbTCoords > 0) {
	    for(int i = 0; i < nbTCoords; i++) {
	       dis.readFloat(); // x
	       dis.readFloat(); // y
	    }
	 }

	 // read normal array
	 int nNormals = dis.readInt();
	 if(nNormals > 0) {
	    for(int i = 0; i < nNormals; i++) {
	       dis.readFloat(); // x
	       dis.readFloat(); // z
	       dis.readFloat(); // y
	    }
	 }

	 // continue with faces
	 int nbGroups = dis.readInt();
	 for(int iGroup = 0; iGroup < nbGroups; iGroup++) {
	    int nbFaces = dis.readInt();
	    for(int iFace = 0; iFace < nbFaces; iFace++) {
	       int nbPts = dis.readInt();
	       dis.readUTF(); // appearance info
	       switch(format) {
	       case "c":
		  for(int i = 0; i < nbPts; i++) {
		     dis.readInt();
		  }
		  break;
	       case "ct":
		  for(int i = 0; i < nbPts; i++) {
		     dis.readInt();
		     dis.readInt();
		  }
		  break;
	       case "cn":
		  for(int i = 0; i < nbPts; i++) {
		     dis.readInt();
		     dis.readInt();
		  }
		  break;
	       case "ctn":
		  for(int i = 0; i < nbPts; i++) {
		     dis.readInt();
		     dis.readInt();
		     dis.readInt();
		  }
		  break;
	       }
	    }
	 }
      } catch (Exception e) {
	 Rvlog.logger.error(keyForError + ": unable to properly read binary file => " + e.getMessage());
	 Rvlog.logger.error(Rvlog.toString(e));
      }
   }

   private String registerAppearance(String appearanceNameAndDescription, boolean bAllowTexture, @Nullable Path textureRootPath) {
      String appName = null;
      String appDesc = null;

      if(appearanceNameAndDescription == null || "null".equalsIgnoreCase(appearanceNameAndDescription)) return null;

      if(!appearanceNameAndDescription.contains("::")) { 
	 appName = appearanceNameAndDescription;
	 return appName;
      }
	 
   // the RV way: [name of the appearance] :: [type of the appearance] : [OPTIONAL : some other pure RV parameters] :: [type description] :: [modifiers of the type if any] [OPTIONAL : [CUSTOM] at the beginning of the description : this is where we will also add attributes used as user defined variables ]

      String[] tmpSplitApp;
      tmpSplitApp = appearanceNameAndDescription.split("::");
      
      appName = tmpSplitApp[0].trim(); //general name of the appearance
      appDesc = "";
      for(int i = 1; i < tmpSplitApp.length; i++) {
	 appDesc += (i > 1? "::" : "") + tmpSplitApp[i].trim();
      }
      if(appDesc != null && appDesc.startsWith("[CUSTOM]")) {
	 metadataset.addMetadata("APP IS CUSTOM", "1"); //if the description starts with the keyword "[CUSTOM]" we flag it in the metadata and remove the keyword
	 appDesc = appDesc.substring("[CUSTOM]".length());
      }

      if(appearanceInfo == null) {
	 appearanceInfo = new HashMap<String, RvAppearanceDescriptor>();
      }
      appearanceInfo.put(appName, new RvAppearanceDescriptor(appDesc, bAllowTexture, textureRootPath, "&"));
      return appName;
   }


    /**
     * createPrimitiveFromString
     * @param lines
     *   the primitive under a string form
     * @param bAllowTexture
     * @param textureRootPath
     *   acceptable root path for texture path definitions within file
     * @param project
     * @return
     */
    public static RvPrimIndexedMesh createPrimitiveFromString(Collection<String> lines, boolean bAllowTexture, @Nullable Path textureRootPath, IRvProject project)
    {
        RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
        prim.tabVerticesLocal = null;
        prim.tabNormalsLocal = null;
        prim.tabTextureCoordinates = null;
        prim.indexedGroups = new ArrayList<RvIndexedGroup>();
        int vertexCtr = 0;
        int texCoordCtr = 0;
        int normalCtr = 0;
        RvIndexedGroup currGroup = null;
        String currGroupFormat = "";

        String tag, dataStr;
        String[] tmpSplit;
        String insideWhat = "";
        File srcFile = null;

        // Each line is either a tag line "TAG::data" or a data line belonging to the last tag
        // seen; the tag sets insideWhat and the data lines that follow are routed by it.
        for (String line : lines)
        {
            // Only a line that splits into exactly two parts carries data, so "A::B::C" gives an
            // empty dataStr, and parsing a count from it then throws NumberFormatException.
            tmpSplit = line.split("::");
            tag = tmpSplit[0];
            if (tmpSplit.length == 2)
                dataStr = tmpSplit[1];
            else
                dataStr = "";

            switch (tag)
            {
                case "FILENAME":
                    // A FILENAME line ends the parse at once: lines after it are never read, and
                    // anything built from earlier lines is discarded.
                    srcFile = new File(dataStr.trim());
                    IRvFileExt.RvFileExt ext = new IRvFileExt.RvFileExt(srcFile);
                    switch (ext.getExt().toUpperCase())
                    {
                        case "OBJ":
                            //load obj file
                            Matrices.Mat4d matNatifRealToData = project.getMatNativeToData(true);
                            List<RvPrimIndexedMesh> primitives = RvIoOBJ.readPrimitives(
                                    srcFile,
                                    matNatifRealToData,
                                    false,
                                    bAllowTexture);
                            // When the reader returns a non-null list, only its first element is
                            // kept. An empty list makes get(0) throw IndexOutOfBoundsException.
                            if (primitives != null)
                            {//first primitive in list is kept
                                prim = primitives.get(0);
                                return prim;
                            }
                        // A null result from the OBJ reader falls through to here, so an OBJ that
                        // gives no primitives returns null, just as the unhandled extensions do.
                        case "VTK":
                        case "E57":
                        default:
                            break;
                    }
                    return null;

                case "GROUP":
                    currGroup = new RvIndexedGroup("");
                    currGroupFormat = dataStr.trim();
                    // Groups are added in file order, so the face lines that follow attach to the
                    // most recent GROUP tag.
                    prim.indexedGroups.add(currGroup);
                    insideWhat = "insideGroup";
                    continue;
                case "VERTICES":
                    // The count is capped by the total number of input lines, because each element
                    // takes one line. The cap stops a huge declared count from allocating a huge
                    // array. Data lines beyond the count overflow the array and throw
                    // ArrayIndexOutOfBoundsException.
                    prim.tabVerticesLocal = new Points.Point3d[parseCount(dataStr, lines.size())];
                    insideWhat = "insideTabVertex";
                    continue;
                case "NORMALS":
                    prim.tabNormalsLocal = new Vectors.Vector3f[parseCount(dataStr, lines.size())];
                    insideWhat = "insideTabNormal";
                    continue;
                case "TCOORDS":
                    prim.tabTextureCoordinates = new TexCoord2f[parseCount(dataStr, lines.size())];
                    insideWhat = "insideTabTexCoord";
                    continue;
                default://nothing to do
                    break;
            }

            // Lines that come before any section tag, or carry an unknown tag, fall through every
            // case and are ignored.
            switch (insideWhat)
            {
                case "insideTabVertex":
                    // coords is not used; the whole line is handed to readCoordinatesRealToMotor.
                    String coords[] = line.trim().split(" ");
                    prim.tabVerticesLocal[vertexCtr] = RvIoBinaryRV3D.readCoordinatesRealToMotor(line);
                    vertexCtr++;
                    break;

                case "insideTabNormal":
                    Vectors.Vector3f n = new Vectors.Vector3f(RvIoBinaryRV3D.readCoordinatesRealToMotor(line));
                    //make the normal unitary
                    n.normalize();
                    prim.tabNormalsLocal[normalCtr] = n;
                    normalCtr++;
                    break;

                case "insideTabTexCoord":
                    String[] strSplit2 = line.trim().split(" ");
                    // A texture coordinate line needs at least two space-separated floats, or
                    // parsing throws. Extra tokens are ignored.
                    TexCoord2f textureCoordinates = new TexCoord2f(Float.parseFloat(strSplit2[0].trim()), Float.parseFloat(strSplit2[1].trim()));
                    prim.tabTextureCoordinates[texCoordCtr] = textureCoordinates;
                    texCoordCtr++;
                    break;

                case "insideGroup":
                    if (currGroup == null)
                        break;
                    // A group data line reads "material#face#face...". Token 0 is the material and
                    // each later token is one face, made of space-separated corners.
                    String[] strSplit = line.trim().split("#");
                    String material = strSplit[0];
                    String appName = prim.registerAppearance(material, bAllowTexture, textureRootPath);
                    for (int f = 1; f < strSplit.length; f++)
                    {
                        strSplit2 = strSplit[f].trim().split(" ");

                        // The format letters come from the GROUP tag: c = vertex, t = texture
                        // coordinate, n = normal. A format without "c" yields no faces for that
                        // group.
                        boolean bThisFaceHasVertices = currGroupFormat.contains("c");
                        if (!bThisFaceHasVertices)
                            continue;
                        boolean bThisFaceIsTextured = currGroupFormat.contains("t");
                        boolean bThisFaceHasNormals = currGroupFormat.contains("n");
                        List<Integer> vertexIndices = new ArrayList<Integer>();
                        List<Integer> textureCoordinateIndices = null;
                        if (bThisFaceIsTextured)
                            textureCoordinateIndices = new ArrayList<Integer>();
                        List<Integer> normalIndices = null;
                        if (bThisFaceHasNormals)
                            normalIndices = new ArrayList<Integer>();
                        RvIndexedFace face;
                        int tind, nind;
                        String[] tmpSplit2;

                        // The corner layout follows the format, e.g. "ctn" expects "v/t/n" per
                        // corner, such as "3/7/2". An unrecognised order, for example "cnt",
                        // matches no case, so no face is built.
                        switch (currGroupFormat)
                        {
                            case "c":
                                for (int v = 0; v < strSplit2.length; v++)
                                {
                                    tmpSplit2 = strSplit2[v].trim().split("/");
                                    vertexIndices.add(Integer.parseInt(tmpSplit2[0].trim()));
                                }
                                break;
                            case "cn":
                                for (int v = 0; v < strSplit2.length; v++)
                                {
                                    tmpSplit2 = strSplit2[v].trim().split("/");
                                    vertexIndices.add(Integer.parseInt(tmpSplit2[0].trim()));
                                    nind = Integer.parseInt(tmpSplit2[1].trim());
                                    // A -1 index means "absent" and drops normals for the whole
                                    // face. Once the flag is false, later corners add nothing,
                                    // though the list may already hold indices from earlier
                                    // corners.
                                    if (nind != -1 && bThisFaceHasNormals)
                                        normalIndices.add(nind);
                                    else
                                        bThisFaceHasNormals = false;
                                }
                                break;
                            case "ct":
                                for (int v = 0; v < strSplit2.length; v++)
                                {
                                    tmpSplit2 = strSplit2[v].trim().split("/");
                                    vertexIndices.add(Integer.parseInt(tmpSplit2[0].trim()));
                                    tind = Integer.parseInt(tmpSplit2[1].trim());
                                    // A -1 index drops texturing for the rest of the face in the
                                    // same way, leaving a possibly partial index list.
                                    if (tind != -1 && bThisFaceIsTextured)
                                        textureCoordinateIndices.add(tind);
                                    else
                                        bThisFaceIsTextured = false;
                                }
                                break;
                            case "ctn":
                                for (int v = 0; v < strSplit2.length; v++)
                                {
                                    tmpSplit2 = strSplit2[v].trim().split("/");
                                    vertexIndices.add(Integer.parseInt(tmpSplit2[0].trim()));
                                    tind = Integer.parseInt(tmpSplit2[1].trim());
                                    if (tind != -1 && bThisFaceIsTextured)
                                        textureCoordinateIndices.add(tind);
                                    else
                                        bThisFaceIsTextured = false;
                                    nind = Integer.parseInt(tmpSplit2[2].trim());
                                    if (nind != -1 && bThisFaceHasNormals)
                                        normalIndices.add(nind);
                                    else
                                        bThisFaceHasNormals = false;
                                }
                                break;
                            default:
                                break;
                        }

                        if (!RvUtil.isNullOrEmpty(vertexIndices))
                        {
                            // Every index is checked against the arrays already declared, so
                            // VERTICES, TCOORDS and NORMALS sections must appear before the GROUP
                            // that uses them.
                            if (!indicesInRange(vertexIndices, prim.tabVerticesLocal)
                                    || !indicesInRange(textureCoordinateIndices, prim.tabTextureCoordinates)
                                    || !indicesInRange(normalIndices, prim.tabNormalsLocal))
                                throw new NumberFormatException("Face index out of range");
                            // The face gets the appearance name that registerAppearance returned
                            // for this line's material, which need not be the raw material string.
                            face = new RvIndexedFace(vertexIndices, textureCoordinateIndices, normalIndices, appName);
                            currGroup.addFace(face);
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        return prim;
    }

    private static int parseCount(String str, int maxCount)
    {
        int count = Integer.parseInt(str.trim());
        // A zero count is allowed and gives an empty array, so any face index into it fails the
        // range check.
        if (count < 0 || count > maxCount)
            throw new NumberFormatException("Invalid element count: " + count);
        return count;
    }

    private static boolean indicesInRange(List<Integer> indices, Object[] tab)
    {
        // A null index list means the attribute is absent and always passes. A non-empty list
        // against a null array fails.
        if (indices == null)
            return true;
        for (Integer i : indices)
        {
            if (tab == null || i == null || i < 0 || i >= tab.length)
                return false;
        }
        return true;
    }

    /**
     * addDescriptionLine
     * @param lines
     * @param aLine
     * @param nbCharacters
     * @param lineSeparatorLength
     * @return
     *   nb of characters used to store the content of all the lines up till now
     */
    private static int addDescriptionLine(List<String> lines, String aLine, int nbCharacters, int lineSeparatorLength)
    {
        // A null line or a null list leaves the running count unchanged, so nothing is counted
        // that was not stored.
        if (aLine != null && lines != null)
        {
            lines.add(aLine);
            nbCharacters += aLine.length() + lineSeparatorLength;
        }
        return nbCharacters;
    }

    /**
     * appendPrimitive
     * @param lines
     * @param nbCharacters
     * @param lineSeparatorLength
     * @param bCheckCapacity
     * @param maxCapacityAllowed
     * @return
     *   -1 if need to check capacity and parameter is not large enough, nb of characters (the actual string length is <=) if capacity large enough to store this primitive or if we do not care about having a minimum capacity
     */
    public int appendPrimitive(List<String> lines, int nbCharacters, int lineSeparatorLength, boolean bCheckCapacity, int maxCapacityAllowed)
    {
        int nbCharactersReturned = nbCharacters;

        // With no groups there are no faces, so no arrays are written at all, even if vertices
        // exist.
        boolean bHasVertices = indexedGroups.size() > 0 ? hasVertices() : false;
        boolean bHasNormals = indexedGroups.size() > 0 ? hasNormals() : false;
        boolean bHasTCoords = indexedGroups.size() > 0 ? hasTextureCoordinates() : false;
        Points.Point3d[] verticesLocal = bHasVertices ? tabVerticesLocal : null;
        Vectors.Vector3f[] normalsLocal = bHasNormals ? tabNormalsLocal : null;
        TexCoord2f[] textureCoordinates = bHasTCoords ? tabTextureCoordinates : null;
        Map<String, Boolean> appearancesAlreadyDescribed = null;
        if (appearanceInfo != null)
        {
            appearancesAlreadyDescribed = new HashMap<String, Boolean>();
            for (Map.Entry<String, RvAppearanceDescriptor> entry : appearanceInfo.entrySet())
            {
                String key = entry.getKey();
                appearancesAlreadyDescribed.put(key, new Boolean(false));
            }
        }
        //==============
        String faceFormat = "";
        if (bHasVertices)
            faceFormat += "c";
        if (bHasTCoords)
            faceFormat += "t";
        if (bHasNormals)
            faceFormat += "n";

        /*write vertices*/
        if (bHasVertices)
        {
            nbCharactersReturned = addDescriptionLine(lines, "VERTICES:: " + verticesLocal.length, nbCharactersReturned, lineSeparatorLength);
            // The capacity is checked after every appended line. On -1 the lines added so far stay
            // in the caller's list.
            if (bCheckCapacity && nbCharactersReturned > maxCapacityAllowed) return -1;

            for (Points.Point3d P : verticesLocal)
            {
                nbCharactersReturned = addDescriptionLine(lines, RvIoBinaryRV3D.writeCoordinatesMotorToReal(P), nbCharactersReturned, lineSeparatorLength);
                if (bCheckCapacity && nbCharactersReturned > maxCapacityAllowed) return -1;
            }
        }
        /*write texture coordinates*/
        if (bHasTCoords)
        {
            nbCharactersReturned = addDescriptionLine(lines, "TCOORDS:: " + textureCoordinates.length, nbCharactersReturned, lineSeparatorLength);
            if (bCheckCapacity && nbCharactersReturned > maxCapacityAllowed) return -1;

            for (TexCoord2f tc : textureCoordinates)
            {
                nbCharactersReturned = addDescriptionLine(lines, String.valueOf(tc.x) + " " + String.valueOf(tc.y), nbCharactersReturned, lineSeparatorLength);
                if (bCheckCapacity && nbCharactersReturned > maxCapacityAllowed) return -1;
            }
        }
        /*write normals*/
        if (bHasNormals)
        {
            nbCharactersReturned = addDescriptionLine(lines, "NORMALS:: " + normalsLocal.length, nbCharactersReturned, lineSeparatorLength);
            if (bCheckCapacity && nbCharactersReturned > maxCapacityAllowed) return -1;

            for (Vectors.Vector3f n : normalsLocal)
            {
                nbCharactersReturned = addDescriptionLine(lines, RvIoBinaryRV3D.writeCoordinatesMotorToReal(n.x, n.y, n.z), nbCharactersReturned, lineSeparatorLength);
                if (bCheckCapacity && nbCharactersReturned > maxCapacityAllowed) return -1;
            }
        }

        //define which lists to write when writing the faces
        boolean bWriteVertices = false, bWriteNormals = false, bWriteTCoords = false;
        // A format without "c" (no vertices) matches no case, and every write flag stays false.
        switch (faceFormat)
        {
            case "c":
                bWriteVertices = true;
                //nothing more to write...
            break;
            case "cn":
                bWriteVertices = true;
                bWriteNormals = true;
            break;
            case "ct":
                bWriteVertices = true;
                bWriteTCoords = true;
            break;
            case "ctn":
                bWriteVertices = true;
                bWriteTCoords = true;
                bWriteNormals = true;
            break;
        }
        boolean m_bAppearanceIsCustom = false;
        // appCustomKey is computed but never written into the output.
        String appIsCustomStr = (String) metadataset.getMetadata("APP IS CUSTOM");
        if (appIsCustomStr != null && "1".equals(appIsCustomStr))
        {
            m_bAppearanceIsCustom = true;
        }
        String appCustomKey = "";
        if (m_bAppearanceIsCustom)
        {
            appCustomKey = "[CUSTOM]";
        }

        for (RvIndexedGroup g : indexedGroups)
        {
            // Every group is written with the same format, taken from the whole primitive rather
            // than from the group itself.
            nbCharactersReturned = addDescriptionLine(lines, "GROUP:: " + faceFormat, nbCharactersReturned, lineSeparatorLength);
            if (bCheckCapacity && nbCharactersReturned > maxCapacityAllowed) return -1;

            // The running total for faces is tracked apart from nbCharactersReturned, so that the
            // check can stop partway through one long line. It omits the "#" separators, so it can
            // undercount by one character per face.
            int nbCharactersSoFar = nbCharactersReturned;
            StringBuilder facesDesc = new StringBuilder("");
            nbCharactersSoFar += facesDesc.length();
            for (RvIndexedFace face : g.faces)
            {
                List<Integer> vIndices = face.vertexIndices;
                List<Integer> nIndices = face.normalIndices;
                List<Integer> tIndices = face.textureCoordinateIndices;

                // Each face is prefixed with "#", which leaves an empty material token 0 when the
                // line is read back by createPrimitiveFromString.
                facesDesc.append("#");
                List<String> faceLines = new ArrayList<String>();

                int nbPts = face.vertexIndices.size();

                String aLine;
                switch (faceFormat)
                {
                    case "c":
                        for (int obLoop = 0; obLoop < nbPts; obLoop++)
                        {
                            //vertices
                            aLine = "";
                            aLine += String.valueOf(vIndices.get(obLoop));
                            faceLines.add(aLine);
                        }
                    break;
                    case "cn":
                        for (int obLoop = 0; obLoop < nbPts; obLoop++)
                        {
                            //vertices
                            aLine = "";
                            aLine += String.valueOf(vIndices.get(obLoop));
                            //normals
                            if (bWriteNormals)
                            {
                                // A face without normals writes -1 for every corner, which the
                                // parser reads back as "no normals".
                                aLine += "/" + (!RvUtil.isNullOrEmpty(nIndices) ? nIndices.get(obLoop) : -1);
                            }
                            // Corners are joined by single spaces, matching the parser's split on
                            // " ".
                            faceLines.add(aLine);
                        }
                    break;
                    case "ct":
                        for (int obLoop = 0; obLoop < nbPts; obLoop++)
                        {
                            //vertices
                            aLine = "";
                            aLine += String.valueOf(vIndices.get(obLoop));
                            //texture coordinates
                            if (bWriteTCoords)
                            {
                                aLine += "/" + (!RvUtil.isNullOrEmpty(tIndices) ? tIndices.get(obLoop) : -1);
                            }
                            faceLines.add(aLine);
                        }
                    break;
                    case "ctn":
                        for (int obLoop = 0; obLoop < nbPts; obLoop++)
                        {
                            //vertices
                            aLine = "";
                            aLine += String.valueOf(vIndices.get(obLoop));
                            //texture coordinates
                            if (bWriteTCoords)
                            {
                                aLine += "/" + (!RvUtil.isNullOrEmpty(tIndices) ? tIndices.get(obLoop) : -1);
                            }
                            //normals
                            if (bWriteNormals)
                            {
                                aLine += "/" + (!RvUtil.isNullOrEmpty(nIndices) ? nIndices.get(obLoop) : -1);
                            }
                            faceLines.add(aLine);
                        }
                    break;
                }

                //write on one simple line, separated by white spaces
                String faceDescription = String.join(" ", faceLines);
                facesDesc.append(faceDescription);

                nbCharactersSoFar += faceDescription.length();
                if (bCheckCapacity && nbCharactersSoFar > maxCapacityAllowed) return -1;
            }
            // All of a group's faces go on one line, so that line's length can be large. It is
            // counted only once, here.
            nbCharactersReturned = addDescriptionLine(lines, facesDesc.toString(), nbCharactersReturned, lineSeparatorLength);
            if (bCheckCapacity && nbCharactersReturned > maxCapacityAllowed) return -1;
        }

        return nbCharactersReturned;
    }

    /**
     * createAndApplyTextureToFace
     * @param f
     * @param refProject
     * @param textureDirectory
     * @param textureName
     * @param texCoordCtr
     *   base texture coordinate index
     * @param spatialIndexingHelper
     * @param bUsingPanoForTextures
     * @param precisionTexture
     * @param searchHalfThickness
     * @param maxTextureSizeAllowed
     * @param bInformAppState
     * @param progressBar
     * @return
     *   updated texture coordinate counter (value<=base value if algorithm did not modify the content of all the tabTextureCoordinates array)
     */
    public int createAndApplyTextureToFace(
            RvIndexedFace f,
            RvProject refProject,
            String textureDirectory,
            String textureName,
            int texCoordCtr,
            RvSpatialIndexingHelper spatialIndexingHelper,
            boolean bUsingPanoForTextures,
            double precisionTexture,
            double searchHalfThickness,
            int maxTextureSizeAllowed,
            boolean bInformAppState,
            RvProgressBar progressBar)
    {
        // Only the outer contour is filled in; the list holds no hole rings.
        List<RvArrayPoint3f> contourAndHolesInDataSys = new ArrayList<RvArrayPoint3f>();
        RvArrayPoint3f poly = new RvArrayPoint3f();
        contourAndHolesInDataSys.add(poly);
        //build polygon
        for (Integer index : f.vertexIndices)
        {
            // The face is built in data coordinates: local vertices are moved by transformMatrix
            // when one is set.
            Points.Point3f PinDataSys = new Points.Point3f(tabVerticesLocal[index]);
            if (transformMatrix != null)
                transformMatrix.transform(PinDataSys);
            poly.add(PinDataSys);
        }

        //STEP 1: create texture buffer using algorithm class
        RvConfigurationManager textureMgr = RvAlgoTexture.createAndApplyTextureToFace(
                contourAndHolesInDataSys,
                refProject,
                spatialIndexingHelper,
                bUsingPanoForTextures,
                false,//bForStlTransport
                precisionTexture,
                searchHalfThickness,
                maxTextureSizeAllowed,
                bInformAppState,
                progressBar);
        // On any failure the counter is returned unchanged, and the face keeps its current
        // material and texture indices.
        if (textureMgr == null)
            return texCoordCtr;//if texture creation failed, just keep same texture coordinate index

        BufferedImage textureBuffer = null;
        List<List<TexCoord2f>> textureCoordinates = null;
        textureBuffer = (BufferedImage) textureMgr.getConfigurationItem("textureBuffer");
        textureCoordinates = (List<List<TexCoord2f>>) textureMgr.getConfigurationItem("textureCoordinates");
        if (textureBuffer == null || textureCoordinates == null)
            return texCoordCtr;
        String textureFormat = textureMgr.getString("textureFormat", "");
        String textureExtension = textureMgr.getString("textureExtension", "");
        //STEP 2: write texture buffer on disk
        String materialName = textureName;
        Path textureDirPath = Paths.get(textureDirectory);
        RvUtilFile.ensureFolderExists(textureDirPath);
        Path texturePath = textureDirPath.resolve(materialName + textureExtension);
        String texturePathStr = texturePath.toString();
        File outputfile = texturePath.toFile();
        try
        {
            // A write failure is only printed. The face is still relinked to the texture path
            // below, even though the file may not exist.
            ImageIO.write(textureBuffer, textureFormat, outputfile);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        //STEP 3: link this texture file to the appropriate faces (material)
        f.material = materialName;

        //STEP4: update texture coordinates
        List<TexCoord2f> texCoords = textureCoordinates.get(0);
        int texCoordCtrUpdated = texCoordCtr;
        for (TexCoord2f texCoord : texCoords)
        {
            // tabTextureCoordinates must already be large enough: each coordinate is written from
            // texCoordCtr onward, e.g. a base of 10 with 4 coordinates fills 10..13 and returns
            // 14.
            tabTextureCoordinates[texCoordCtrUpdated] = texCoord;
            // Indices are appended to those the face already has, not substituted for them.
            f.addTextureCoordinateIndex(texCoordCtrUpdated);
            texCoordCtrUpdated++;
        }
        //STEP5: create the associated appearance of this textured geometry
        RvAppearanceDescriptor currentAppearance = RvAppearanceDescriptor.createTexturedAppearanceDescriptor(
                materialName,
                true,
                texturePathStr);
        if (appearanceInfo == null)
            appearanceInfo = new HashMap<String, RvAppearanceDescriptor>();
        // The appearance is keyed by texture name, so a second call with the same name replaces
        // the first descriptor.
        appearanceInfo.put(materialName, currentAppearance);

        return texCoordCtrUpdated;
    }

    public Points.Point3d getVertex(int i)
    {
        // The array takes priority over the list. An out-of-range i throws rather than returning
        // null.
        if (!RvUtil.isNullOrEmpty(tabVerticesLocal))
            return tabVerticesLocal[i];
        if (!RvUtil.isNullOrEmpty(verticesLocal))
            return verticesLocal.get(i);
        return null;
    }
  
  /**
   * Triangulates all the faces of this mesh.
   */
  public void triangulateAllFaces()
  {
    for (RvIndexedGroup group: indexedGroups)
    {
      if (RvUtil.isNullOrEmpty(group.faces)) continue;
      
      List<RvIndexedFace> trianglesThisGroup = new ArrayList<>();
      
      for (RvIndexedFace face: group.faces)
      {
        List<RvIndexedFace> triangles = triangulateFace(face);
        if (triangles == null) continue;
        
        trianglesThisGroup.addAll(triangles);
      }
      
      // Faces that yield no triangles (fewer than three vertices, or failed triangulation) are
      // dropped from the group rather than kept as they were.
      group.faces = trianglesThisGroup;      
    }
  }
  
  /**
   * Triangulates a face.<br>
   * Note that the normals or textures are not considered for the computation of
   * the triangles.
   * 
   * @param face
   *          Reference to the mesh face to triangulate.
   * @return The corresponding list of triangles, or null if the face can't be
   *         triangulated.
   */
  public List<RvIndexedFace> triangulateFace(@NotNull RvIndexedFace face)
  {
    // Local vars
    List<Integer> vIndices;
    IRvPolygonCalculator calculator;
    List<Integer> triResults;
    List<RvIndexedFace> triangles;

    
    vIndices = face.vertexIndices;
    // A face with fewer than three vertices cannot be triangulated, and null tells the caller to
    // drop it.
    if (vIndices == null || vIndices.size() < 3) return null;
    
    triangles = new ArrayList<>();
    if (vIndices.size() == 3)
    {
      // A triangle is copied rather than returned as is, so the result never shares the face
      // instance with the source group.
      triangles.add(new RvIndexedFace(face));
      return triangles;
    }
    
    // Pick a calculator depending on the number of vertices
    calculator = null;
    if (vIndices.size() == 4)
    {
      // Quad
      calculator = new RvQuadCalculator(tabVerticesLocal[vIndices.get(0)],
          tabVerticesLocal[vIndices.get(1)], tabVerticesLocal[vIndices.get(2)], tabVerticesLocal[vIndices.get(3)]);
    }
    
    else
    {
      List<Points.Point3d> polygon = new ArrayList<>();
      for (int vInd: vIndices)
      {
        polygon.add(tabVerticesLocal[vInd]);
      }
      // Every vertex index must be a valid position in tabVerticesLocal, otherwise the lookup
      // above throws.
      calculator = new RvAlgoPolygonParameters(polygon, false);
    }
    if (calculator == null) return null;
    
    triResults = calculator.triangulate(true);
    if (triResults == null) return null;
    
    // The calculator returns a flat list of positions within the face, three per triangle; e.g. a
    // quad 0-1-2-3 may give [0,1,2, 0,2,3], i.e. 2 triangles. Any trailing entries short of a full
    // triple are ignored by the integer division.
    int nbTri = triResults.size() / 3, index1, index2, index3;
    RvIndexedFace triangle;
    
    for (int i = 0; i < nbTri; i++)
    {
      index1 = triResults.get(3 * i);
      index2 = triResults.get(3 * i + 1);
      index3 = triResults.get(3 * i + 2);
      
      triangle = new RvIndexedFace();
      triangle.material = face.getMaterial();
      triangle.setUserData(face.getUserData());
      // Triangle results are positions in the face's vertex list, not mesh vertex indices, so they
      // are mapped back through vIndices. The same positions index the normal and texture lists,
      // which must therefore be as long as the vertex list.
      triangle.addVertexIndex(vIndices.get(index1));
      triangle.addVertexIndex(vIndices.get(index2));
      triangle.addVertexIndex(vIndices.get(index3));

      if (face.normalIndices != null)
      {
        triangle.addNormalIndex(face.normalIndices.get(index1));
        triangle.addNormalIndex(face.normalIndices.get(index2));
        triangle.addNormalIndex(face.normalIndices.get(index3));
      }
      
      if (face.textureCoordinateIndices != null)
      {
        triangle.addTextureCoordinateIndex(face.textureCoordinateIndices.get(index1));
        triangle.addTextureCoordinateIndex(face.textureCoordinateIndices.get(index2));
        triangle.addTextureCoordinateIndex(face.textureCoordinateIndices.get(index3));
      }
      
      triangles.add(triangle);
    }
    
    return triangles;
  }
  
  private static void unitTestConvertMeshToCones()
  {
    // Local vars
    boolean bCylinder, bWithSection;
    double height, diameterTop, diameterBottom, dimMin, xOffset, yOffset;
    double heightMin = 5.0e-3, diameterMin = 5.0e-3, diameterBottomFound, diameterTopFound, heightFound, xOffsetFound, yOffsetFound;
    double diameterBottomFoundLocal, diameterTopFoundLocal;
    Points.Point3d C1, C2;
    String msgStr;
    String typeFound;
    RvConfigurationManager resultMgr;
    Matrices.Mat4d mtx, mtxInv;
    Vectors.Vector3d fromBottomToTop, fromBottomToTopLocal;
    RvPrimIndexedMesh prim;
    RvAlgoConeParameters params;
    
    // Set up a random number generator
    long seed = 0;
    // A fixed seed makes every run produce the same 5000 shapes, so a reported iteration number
    // can be reproduced.
    Random generator = new Random(seed);
    
    // Perform 5000 tests
    int iter, nbIter = 5000;
    Rvlog.logger.debug("Starting (nbIter = " + nbIter + ")");
    for (iter = 0; iter < nbIter; iter++)
    {
      // Randomly generate values for:
      // - length
      // - cone or cylinder
      // - bottom diameter
      // - top diameter
      // - xOffset = 0.1 times the smallest dimension * a number between -1 and +1
      // - yOffset = 0.1 times the smallest dimension * a number between -1 and +1
      // - with section at the end or not
      bCylinder = generator.nextDouble() > 0.5;
      bWithSection = generator.nextDouble() > 0.5;
      // Dimensions are clamped to at least 5e-3 so that no degenerate shape with zero height or
      // diameter is generated.
      height = Math.max(generator.nextDouble(), heightMin);
      diameterBottom = Math.max( generator.nextDouble(), diameterMin);
      diameterTop = bCylinder ? diameterBottom : Math.max(generator.nextDouble(), diameterMin);
      dimMin = Math.min(Math.min(diameterBottom, diameterTop), height);
      xOffset = bCylinder ? 0.0 : (-1.0 + 2.0 * generator.nextDouble()) * 0.1 * dimMin;
      yOffset = bCylinder ? 0.0 : (-1.0 + 2.0 * generator.nextDouble()) * 0.1 * dimMin;
      
      // No offset for now
      xOffset = 0.0;
      yOffset = 0.0;
      
      // Generate the mesh
      prim = null;
      if (bCylinder)
      {
        boolean[] bWithSections = new boolean[2];
        bWithSections[0] = bWithSection;
        bWithSections[1] = bWithSection;
        prim = RvPrimCylinder.getCylinderMesh(0.5f * (float) diameterBottom, (float) height, 24, bWithSections);
      }
      
      else
      {
        params = RvAlgoConeParameters.getConeParameters((float) diameterTop, (float) diameterBottom, (float) xOffset,
            (float) yOffset, (float) height, 0f, 0f, 0f, 0f, 24);
        if (params == null)
        {
          msgStr = "Iteration " + (iter+1) + ": Unable to generate cone parameters with these values : diameters = ("
              + diameterBottom + ", " + diameterTop + "), offsets = (" + xOffset + ", " + yOffset + "), height = " + height;
          Rvlog.logger.error(msgStr);
          continue;
        }
        boolean[] bWithLids = new boolean[2];
        bWithLids[0] = bWithSection;
        bWithLids[1] = bWithSection;
        prim = params.getMesh(bWithLids);
      }
      
      // Find out if it contains a cone or a cylinder
      resultMgr = checkIfMeshIsGenericCone(prim.indexedGroups, prim.tabVerticesLocal, prim.tabNormalsLocal);
      
      // If we didn't find either a cone or a cylinder, maybe something went wrong
      if (resultMgr != null)
      {
        // If we found a cylinder, maybe something went wrong?
        typeFound = resultMgr.getString("TYPE", "");
        if ("CYLINDER".equals(typeFound))
        {
          diameterBottomFound = 2.0 * resultMgr.getDouble("RADIUS", 0.0);
          C1 = (Points.Point3d) resultMgr.getConfigurationItem("C1");
          C2 = (Points.Point3d) resultMgr.getConfigurationItem("C2");
          heightFound= RvUtilGeom.distance(C1, C2);
          
          // Check the geometric values
          if (Math.abs(diameterBottomFound - diameterBottom) > RvAlgoSettings.geometryEpsilon
              || Math.abs(heightFound - height) > RvAlgoSettings.geometryEpsilon)
          {
            msgStr = "Iteration n°" + (iter + 1) + ": Found a cylinder D = " + getStringDoubleNoUnit(diameterBottomFound) + ", h = " + getStringDoubleNoUnit(heightFound);
            msgStr += ", but SRC is D = " + getStringDoubleNoUnit(diameterBottom) + ", h = " + getStringDoubleNoUnit(height);
            Rvlog.logger.error(msgStr);
          }
          
          // Check if we found a cylinder instead of a cone
          if (!bCylinder && Math.abs(diameterTop - diameterBottom) > RvAlgoSettings.geometryEpsilon)
          {
            msgStr = "Iteration n°" + (iter + 1) + ": Found a cylinder D = " + getStringDoubleNoUnit(diameterBottomFound) + ", h = " + getStringDoubleNoUnit(heightFound);
            msgStr += ", but SRC is NOT a cylinder";
            Rvlog.logger.error(msgStr);
          }
        }
        
        // If we found a cone, check its diameters and offsets
        else if ("CONE".equals(typeFound))
        {
          mtx = (Matrices.Mat4d) resultMgr.getConfigurationItem("MATRIX");
          diameterBottomFoundLocal = resultMgr.getDouble("DIAMETER BOTTOM", 0.0);
          diameterTopFoundLocal = resultMgr.getDouble("DIAMETER TOP", 0.0);
          heightFound = resultMgr.getDouble("HEIGHT", 0.0);
          xOffsetFound = resultMgr.getDouble("XOFFSET", 0.0);
          yOffsetFound = resultMgr.getDouble("YOFFSET", 0.0);

          // Transform the pure up vector in the cone descriptor local
          // frame to calculate which one is on top.
          fromBottomToTop = new Vectors.Vector3d(0.0, 0.0, 1.0);
          mtxInv = new Matrices.Mat4d(mtx);
          mtxInv.invert();
          fromBottomToTopLocal = new Vectors.Vector3d(fromBottomToTop);
          mtxInv.transform(fromBottomToTopLocal);
          
          // If the up vector points downwards in the local frame, the bottom
          // and top diameters of the cone descriptor are swapped
          diameterBottomFound = (fromBottomToTopLocal.z < 0.0) ? diameterTopFoundLocal : diameterBottomFoundLocal;
          diameterTopFound = (fromBottomToTopLocal.z < 0.0) ? diameterBottomFoundLocal : diameterTopFoundLocal;
          
          // Check the geometric values
          if (Math.abs(diameterBottomFound - diameterBottom) > RvAlgoSettings.geometryEpsilon
              || Math.abs(diameterTopFound - diameterTop) > RvAlgoSettings.geometryEpsilon
              || Math.abs(xOffsetFound - xOffset) > RvAlgoSettings.geometryEpsilon
              || Math.abs(yOffsetFound - yOffset) > RvAlgoSettings.geometryEpsilon
              || Math.abs(heightFound - height) > RvAlgoSettings.geometryEpsilon)
          {
            msgStr = "Iteration n°" + (iter + 1) + ": Found a cone ";
            msgStr += "Dbot = " + getStringDoubleNoUnit(diameterBottomFound) + ", ";
            msgStr += "Dtop = " + getStringDoubleNoUnit(diameterTopFound) + ", ";
            msgStr += "xOffset = " + getStringDoubleNoUnit(xOffsetFound) + ", ";
            msgStr += "yOffset = " + getStringDoubleNoUnit(yOffsetFound) + ", ";
            msgStr += "height = " + getStringDoubleNoUnit(heightFound);
            msgStr += ", but SRC is ";
            msgStr += "Dbot = " + getStringDoubleNoUnit(diameterBottom) + ", ";
            msgStr += "Dtop = " + getStringDoubleNoUnit(diameterTop) + ", ";
            msgStr += "xOffset = " + getStringDoubleNoUnit(xOffset) + ", ";
            msgStr += "yOffset = " + getStringDoubleNoUnit(yOffset) + ", ";
            msgStr += "height = " + getStringDoubleNoUnit(height);
            Rvlog.logger.error(msgStr);
          }
        }
        
        else
        {
          Rvlog.logger.error("Iteration n°" + (iter + 1) + ": Found a result of unknown type " + typeFound);
        }
      }
      
      else
      {
        msgStr = "Iteration n°" + (iter + 1) + ": We didn't find a cone or cylinder, SRC was a " + (bCylinder ? "CYLINDER" : "CONE") + ", ";
        if (bCylinder)
        {
          msgStr += "D = " + getStringDoubleNoUnit(diameterBottom) + ", h = " + getStringDoubleNoUnit(height);
        }
        
        else
        {
          msgStr += "Dbot = " + getStringDoubleNoUnit(diameterBottom) + ", ";
          msgStr += "Dtop = " + getStringDoubleNoUnit(diameterTop) + ", ";
          msgStr += "xOffset = " + getStringDoubleNoUnit(xOffset) + ", ";
          msgStr += "yOffset = " + getStringDoubleNoUnit(yOffset) + ", ";
          msgStr += "height = " + getStringDoubleNoUnit(height);
        }
        
        Rvlog.logger.error(msgStr);
      }
    }
    
    Rvlog.logger.debug("Done");
  }
  
  private static String getStringDoubleNoUnit(double val, int nbDecimals)
  {
    // The decimal count goes straight into the format pattern, so it must not be negative.
    return String.format("%." + nbDecimals + "f", val);
  }
  
  private static String getStringDoubleNoUnit(double val)
  {
    return String.format("%.3f", val);
  }
  
  /**
   * Runs the unit test of the cone and cylinder detection.
   */
  public static void main(String[] args)
  {
    unitTestConvertMeshToCones();
  }
  
  /**
   * Creates the instances that will be displayed in a scene graph thanks to a geometry info manager.
   * 
   * @param name
   *          The name of the geometry that will be created.
   * @param bKeepEmbeddedAppearances
   *          A flag passed to the geometry manager to know if the appearances
   *          declared in this mesh are kept.
   * @param bIsWireframe
   *          If the geometry will be displayed as a wireframe.
   * @return A list of instances whose size depends on the number of appearances
   *         used in this mesh, or null if there is no geometry.
   */
  public List<RvGeometryInstance> createGeometry(String name, boolean bKeepEmbeddedAppearances, boolean bIsWireframe)
  {
    List<RvGeometryInfoManager> geometryInfoManagers;
    
    // Create the geometry
    geometryInfoManagers = new ArrayList<RvGeometryInfoManager>();
    try
    {
      // Construction failures are logged at debug level only and then treated as having no
      // geometry, so the method returns null.
      RvGeometryInfoManager geomInfo = new RvGeometryInfoManager(indexedGroups, tabVerticesLocal, tabTextureCoordinates, tabNormalsLocal, appearanceInfo);
      if (geomInfo.hasVertices())
        geometryInfoManagers.add(geomInfo);
    } catch (Exception e)
    {
      Rvlog.logger.debug(Rvlog.toString(e));
    }
    // Null is returned when the manager could not be built or had no vertices.
    if (RvUtil.isNullOrEmpty(geometryInfoManagers))
      return null;
    
    return RvGeometryManager.createMeshGeometry(geometryInfoManagers, bKeepEmbeddedAppearances, name, bIsWireframe);
  }

  public void attachDeviationMaps(@NotNull Map<Integer, RvDeviationMap> deviationMaps, double deviationTolerance, double deviationLimit, Path resultDir)
  {
    // Local vars
    if (appearanceInfo == null)
      appearanceInfo = new HashMap<>();
    // Existing coordinates are kept first, so indices already held by faces stay valid.
    List<TexCoord2f> texCoords = new ArrayList<>();
    if (tabTextureCoordinates != null)
      texCoords.addAll(Arrays.asList(tabTextureCoordinates));
    int nbTexCoordsBefore = texCoords.size();
    
    // For each face, set the texture coordinates
    RvDeviationMapContainer container = new RvDeviationMapContainer(deviationMaps.values(), resultDir);
    container.createTexturesInFolder(deviationTolerance, deviationLimit);
    
    RvMutable.Int indexF = new RvMutable.Int();
    
    // The face counter must advance for every face, with or without a map, because map keys are
    // face positions in forAllFaces order.
    forAllFaces((face) ->
    {
      // Get the corresponding deviation map
      RvDeviationMap deviationMap = deviationMaps.get(indexF.get());
      if (deviationMap != null)
      {
        // Get the corresponding appearance and texture dimensions
        Pair<RvAppearanceDescriptor, Points.Point2i> textureInfo = container.getTextureInfo(deviationMap);
        RvAppearanceDescriptor currentAppearance = textureInfo.getKey();
        Points.Point2i dim = textureInfo.getValue();
        
        // Register the name of the appearance for this face
        face.material = currentAppearance.getName();
        
        // Add the current appearance to the appearance map of this object
        appearanceInfo.put(face.material, currentAppearance);
        
        // Create the texture coordinates
        face.textureCoordinateIndices = new ArrayList<>();
        RvBoundingBox2D bb = new RvBoundingBox2D();
        
        // Add the texture coordinates
        for (int vertexPos = 0; vertexPos < face.vertexIndices.size(); ++vertexPos)
        {
          Points.Point3d P = tabVerticesLocal[face.vertexIndices.get(vertexPos)];
          Points.Point2f uv = deviationMap.getTextureProjectionCoordinates(P, dim.x, dim.y);
          texCoords.add(new TexCoord2f(uv));
          // Each vertex of each face gets its own new texture coordinate, even when vertices are
          // shared, so the coordinates appended here are indexed after any existing ones, in order
          // of creation.
          face.textureCoordinateIndices.add(texCoords.size() - 1);
          bb.add(uv);
        }
        
        face.setUserData(deviationMap);
        
        // Debug hook for unusually large texture coordinate ranges
        if(bb.lengthMax() > 500)
        {
          RvDebug.doNothing();
        }
      }
      
      // Incremented outside the if so that faces without a deviation map still consume their
      // index.
      indexF.increment();
    }
    );
    
    // Register the texture coordinates if any were added
    if (texCoords.size() > nbTexCoordsBefore)
    {
      // The texture array is only replaced when at least one face got a deviation map; otherwise
      // the previous coordinates are kept.
      metadataset.addMetadata("APP IS CUSTOM", "1");
      tabTextureCoordinates = new TexCoord2f[texCoords.size()];
      for (int i = 0; i < texCoords.size(); ++i)
      {
        tabTextureCoordinates[i] = texCoords.get(i);
      }
    }    
  }

  
  /**
   * Splits out clusters of elongated quads (aspect ratio at least 20) that share vertices and have
   * at least 12 vertices. Each cluster becomes its own mesh under the "MESH" key. Returns null
   * when no faces, quads or clusters qualify.
   */
  public Map<String, List<RvPrimitive>> clusterize()
  {
    double aspectRatio = 20;
    
    Map<Integer, RvIndexedFace> allTheFaces = new HashMap<>();
    RvMutable.Int faceCtr = new RvMutable.Int();
    faceCtr.set(0);
    Consumer<RvIndexedFace> actionGetFaceIndices = (face) ->
      {
        // Faces are keyed by their position in forAllFaces order.
        allTheFaces.put(faceCtr.get(), face);
        faceCtr.increment();
      };

    forAllFaces(actionGetFaceIndices);
    
    if (allTheFaces.size() == 0)
      return null;
    
    // Get the quads first
    Pair<Map<RvIndexedFace, List<Integer>>, Map<Integer, RvIndexedFace>> quadsAndTriangles
      = getAllQuads(allTheFaces, true);
    Map<RvIndexedFace, List<Integer>> quads = quadsAndTriangles.getKey();
    Map<Integer, RvIndexedFace> triangles = quadsAndTriangles.getValue();
    
    // Nothing to do without quads
    if (quads.size() == 0)
      return null;
    
    /*
     * Retain the quads with a high aspect ratio and, for each of their
     * vertices, register the faces connected to it, taking the vertex index
     * as a key.
     */
    List<RvIndexedFace> retainedQuads = new ArrayList<>();
    // Only vertices of the retained quads appear here, so clustering is limited to those quads.
    Map<Integer, List<RvIndexedFace>> mapVertexConnexions = (new HashMap<>());
    for (Map.Entry<RvIndexedFace, List<Integer>> entry: quads.entrySet())
    {
      RvIndexedFace face = entry.getKey();
      registerIfRemarkableQuad(face, aspectRatio, retainedQuads, mapVertexConnexions);
    }
    
    if (retainedQuads.size() == 0)
      return null;
    
    // For each registered vertex, make a set of the other vertices it is connected to
    // (this will allow to check for clusters using an algorithm which makes the propagation from
    // vertex to vertex along the connexions)
    Map<Integer, Set<Integer>> mapVertexConnexionsLevel1 = new HashMap<>();
    Set<Integer> connectedVerticesExclusive;
    int vindex;
    for (Map.Entry<Integer, List<RvIndexedFace>> entry: mapVertexConnexions.entrySet())
    {
      vindex = entry.getKey();
      List<RvIndexedFace> faces = entry.getValue();
      connectedVerticesExclusive = new HashSet<>();
      mapVertexConnexionsLevel1.put(vindex, connectedVerticesExclusive);
      for (RvIndexedFace face: faces)
      {
        for (int vind: face.vertexIndices)
        {
          // A vertex is excluded from its own neighbour set, so the adjacency holds no self loops.
          if (vind != vindex)
          {
            connectedVerticesExclusive.add(vind);
          }
        }
      }
    }
    
    // Now find the isolated clusters
    List<Set<Integer>> vertexClusters = RvAlgoCluster.findClusters(mapVertexConnexionsLevel1);
    if (RvUtil.isNullOrEmpty(vertexClusters))
      return null;
    
    // Retain the clusters that have enough vertices
    List<Set<Integer>> possibleCylVertexClusters = new ArrayList<>();
    for (Set<Integer> cluster: vertexClusters)
    {
      // Clusters with fewer than 12 vertices are discarded, as too small to be considered here.
      if (cluster.size() >= 12)
      {
        possibleCylVertexClusters.add(cluster);
      }
    }

    // Stop if no cluster is large enough
    if (RvUtil.isNullOrEmpty(possibleCylVertexClusters))
      return null;
    
    // Find all the faces that belong to those clusters
    Map<Integer, Pair<Set<Integer>, Set<RvIndexedFace>>> mapClusters = new HashMap<>();
    for (int i = 0; i < possibleCylVertexClusters.size(); i++)
    {
      Set<Integer> vertexCluster = possibleCylVertexClusters.get(i);
      Set<RvIndexedFace> facesThisCluster = new HashSet<>();
      for (int vind: vertexCluster)
      {
        List<RvIndexedFace> facesConnectedToVertex = mapVertexConnexions.get(vind);
        if (RvUtil.isNullOrEmpty(facesConnectedToVertex))
          continue;
        
        // A set is used because a face touching several cluster vertices would otherwise be added
        // once per vertex.
        facesThisCluster.addAll(facesConnectedToVertex);
      }
      
      mapClusters.put(i, new Pair<Set<Integer>, Set<RvIndexedFace>>(vertexCluster, facesThisCluster));
    }
    
    // Now split the object into several primitives, according to how they turned out to be clusterized
    Map<String, List<RvPrimitive>> mapClusterPrims = new HashMap<>();
    // The "MESH" entry is created up front, so the lookup below always finds it and the map can
    // hold an empty list when every cluster is skipped.
    mapClusterPrims.put("MESH", new ArrayList<RvPrimitive>());
    int clusterIndex;
    Pair<Set<Integer>, Set<RvIndexedFace>> cluster;
    Set<Integer> clusterVertices;
    Set<RvIndexedFace> clusterFaces;
    for (Map.Entry<Integer, Pair<Set<Integer>, Set<RvIndexedFace>>> entry: mapClusters.entrySet())
    {
      clusterIndex = entry.getKey();
      cluster = entry.getValue();
      clusterVertices = cluster.getKey();
      clusterFaces = cluster.getValue();
      
      if (RvUtil.isNullOrEmpty(clusterVertices) || RvUtil.isNullOrEmpty(clusterFaces))
        continue;
      
      // The cluster mesh copies the vertex coordinates and shares the parent transformation, so
      // its local coordinates stay in the same frame.
      RvPrimIndexedMesh clusterMesh = new RvPrimIndexedMesh(null);
      clusterMesh.setTransformationMatrix(getTransformMatrix());
      
      // Create the vertices of the cluster mesh and remember the correspondence
      Map<Integer, Integer> mapVertexIndirection = new HashMap<Integer, Integer>();
      clusterMesh.tabVerticesLocal = new Points.Point3d[clusterVertices.size()];
      int ctr = 0;
      for (int vind: clusterVertices)
      {
        // Vertex order follows the set's iteration order; mapVertexIndirection records each old
        // index's new position for the faces below.
        clusterMesh.tabVerticesLocal[ctr] = new Points.Point3d(tabVerticesLocal[vind]);
        mapVertexIndirection.put(vind, ctr);
        ctr++;
      }
      
      // Create a new indexed group for the cluster
      clusterMesh.indexedGroups = new ArrayList<RvIndexedGroup>();
      RvIndexedGroup newGroup = new RvIndexedGroup("cluster " + clusterIndex);
      clusterMesh.indexedGroups.add(newGroup);
      
      // For each face, create a new list of vertex indices
      for (RvIndexedFace face: clusterFaces)
      {
        // Only vertex indices are carried over; materials, normals and texture indices are not.
        RvIndexedFace newFace = new RvIndexedFace();
        newFace.vertexIndices = new ArrayList<Integer>();
        for (int vind: face.vertexIndices)
        {
          // Every face vertex must belong to the cluster, otherwise get returns null and the
          // vertex list holds a null entry.
          newFace.vertexIndices.add(mapVertexIndirection.get(vind));
        }
        newGroup.addFace(newFace);
      }

      // Finally compile the mesh in order to create the geometry properly
      clusterMesh.compile();
      
      // Add it to the map result
      String key = "MESH";
      List<RvPrimitive> primsOfThisType = mapClusterPrims.get(key);
      if (primsOfThisType == null)
      {
        primsOfThisType = new ArrayList<RvPrimitive>();
        mapClusterPrims.put(key, primsOfThisType);
      }
      primsOfThisType.add(clusterMesh);      
    }
    
    return mapClusterPrims;
  }


  /**
   * Keeps a 4-vertex face only when its in-plane bounding box has an elongation of at least
   * aspectRatio, i.e. max side >= aspectRatio * min side. For example, with aspectRatio 3, a 1 x 3
   * face passes and a 1 x 2 face does not. When kept, the face is appended to retainedQuads and
   * registered under each of its vertex indices in mapVertexConnexions.
   */
  private void registerIfRemarkableQuad(@NotNull RvIndexedFace face, double aspectRatio,
      @NotNull List<RvIndexedFace> retainedQuads, @NotNull Map<Integer,List<RvIndexedFace>> mapVertexConnexions)
  {
    List<Integer> vindices = face.vertexIndices;
    if(vindices.size()!=4) return;

    List<Points.Point3d> polygon = new ArrayList<>();
    for (int vind: vindices)
    {
      polygon.add(tabVerticesLocal[vind]);
    }

    IRvPolygonCalculator polyParam = new RvAlgoPolygonParameters(polygon,false);
    if(!polyParam.isValid())
    {
      return;
    }

    List<Points.Point3d> polygonInner = new ArrayList<>();
    // The vertices are read back from polyParam with the true flag rather than reused from the
    // input, so the box is measured on the polygon as the calculator represents it.
    for (int k=0; k<polyParam.nbVertices(); k++)
      polygonInner.add(polyParam.getVertex(k,true));

    RvCartesianSystem innerSys = RvAlgo.getInnerCentricSystem(polygonInner, RvUtilGeom.axisZ());
    if(innerSys==null) return;

    RvBoundingBox2D faceInnerBB = new RvBoundingBox2D();
    for(Points.Point3d Pinner: polygonInner)
    {
      faceInnerBB.add(innerSys.getLocalX(Pinner),innerSys.getLocalY(Pinner));
    }
    if(!RvBoundingBox2D.isValid(faceInnerBB)) return;

    double length1 = faceInnerBB.lengthX();
    double length2 = faceInnerBB.lengthY();

    double lengthMin = Math.min(length1,length2);
    double lengthMax = Math.max(length1,length2);

    // A zero width means the face is degenerate in the plane. Dividing the test by it is avoided
    // and the face is rejected.
    if (lengthMin == 0.)
    {
      Rvlog.errors("face => length min is 0 !!!");
      return;
    }

    // The test is done by multiplication, not as a ratio, so a zero lengthMin can never cause a
    // division.
    if(lengthMax<aspectRatio*lengthMin) return;

    // face is a remarkable quad !

    retainedQuads.add(face);

    for (int vind: vindices)
    {
      List<RvIndexedFace> connexions = mapVertexConnexions.get(vind);
      if(connexions==null)
      {
        connexions = new ArrayList<>();
        mapVertexConnexions.put(vind,connexions);
      }
      connexions.add(face);
    }


  }

  /**
   * @return : deux tableaux, le premier dont la clef est un quad, et la valeur la liste des indices de triangles concernés,
   * et le second, la liste des triangles
   */
  private Pair<Map<RvIndexedFace,List<Integer>>,Map<Integer,RvIndexedFace>> getAllQuads(
      @NotNull Map<Integer,RvIndexedFace> allTheFaces, boolean bAlsoIdentifyFromTriangles)
  {

    double colinearityAngularThreshold = RvUtilGeom.deg2rad( 0.1 );
    double colinearityAngularThresholdCos = Math.cos(colinearityAngularThreshold);
    // The tolerance is expressed relative to float precision because vertex coordinates may carry
    // float-level noise.
    double offsetZThreshold = 10.0F * RvAlgoSettings.EPSILON_FLOAT;


    Map<RvIndexedFace,List<Integer>> mapQuads = new HashMap<>();
    Map<Integer,RvIndexedFace> allTheTriangles = new HashMap<>();

    for(Map.Entry<Integer,RvIndexedFace> entry: allTheFaces.entrySet())
    {

      int faceIndex = entry.getKey();
      RvIndexedFace face = entry.getValue();

      List<Integer> vindices = face.vertexIndices;
      // Faces with null or empty index lists are ignored. Faces with 5 or more vertices are
      // neither quads nor triangles and are dropped.
      if(RvUtil.isNullOrEmpty(vindices)) continue;

      // discriminate between quads and triangles, to reconstruct the quads from the triangles

      if(vindices.size()==4)
      {
        List<Integer> concernedFaces = new ArrayList<>();
        concernedFaces.add(faceIndex);
        // An original quad maps to a one-element list holding its own face index. A reconstructed
        // quad maps to its two triangle indices.
        mapQuads.put(face,concernedFaces);
      }
      else if (vindices.size()==3)
      {
        allTheTriangles.put(faceIndex,face);
      }
    }

    if(!bAlsoIdentifyFromTriangles)
    {
      return new Pair<>(mapQuads,allTheTriangles);
    }

    // reconstruction des quads à partir de paires de triangles coplanaires

    RvBoundingBox bbLocal = new RvBoundingBox();
    bbLocal.add(tabVerticesLocal);
    // An empty or invalid vertex set skips reconstruction. Only the quads and triangles found
    // directly are returned.
    if(!RvBoundingBox.isValid(bbLocal)) return new Pair<>(mapQuads,allTheTriangles);


    Points.Point3d localCenter = bbLocal.center();


    // calcul d'une étiquette de plan pour tous les triangles
    Map<Integer, IRvPolygonCalculator> allThePolygonParams = new HashMap<>();

    for(Map.Entry<Integer,RvIndexedFace> entry: allTheTriangles.entrySet())
    {
      int faceIndex = entry.getKey();
      RvIndexedFace face = entry.getValue();
      List<Integer> vindices = face.vertexIndices;
      if(RvUtil.isNullOrEmpty(vindices)) continue;

      if(vindices.size()!=3) continue; // on ne veut traiter que les triangles


      List<Points.Point3d> polygon = new ArrayList<>();
      for (int vind: vindices)
      {
        polygon.add(tabVerticesLocal[vind]);
      }

      IRvPolygonCalculator polyParam = new RvAlgoPolygonParameters(polygon,false);
      if(!polyParam.isValid()) continue;

      allThePolygonParams.put(faceIndex,polyParam);
    }


    // regroupement des triangles par plan (normale similaire et même offset par rapport au centre)

    Map<RvCartesianSystem,List<Integer>> mapAffinePlanes = new HashMap<>();

    for(Map.Entry<Integer,IRvPolygonCalculator> entry: allThePolygonParams.entrySet())
    {
      int faceIndex = entry.getKey();
      IRvPolygonCalculator polyParam = entry.getValue();

      if(polyParam!=null && polyParam.isValid())
      {
        RvCartesianSystem cartesian = polyParam.getCartesian();
        Vectors.Vector3d axisZ = cartesian.axisZ_double();
        double localCenterOffsetZ = cartesian.getLocalZ(localCenter);

        boolean bFoundPlane=false;
        // Planes are matched in a linear scan over the representatives found so far, so grouping
        // is quadratic in the number of planes. The first matching plane wins, and its key stays
        // the cartesian system of the first triangle put there.
        for(Map.Entry<RvCartesianSystem,List<Integer>> entry2:mapAffinePlanes.entrySet())
        {
          RvCartesianSystem affinePlanRepresentator = entry2.getKey();
          List<Integer> facesIndicesBelongingToThisPlane = entry2.getValue();

          Vectors.Vector3d axisZ2 = affinePlanRepresentator.axisZ_double();
          // The angular tolerance is 0.1 degree. The last argument of areSimilar is passed as
          // false; judging from the name, this may mean opposite normals are not treated as the
          // same plane.
          if(!RvUtilGeom.areSimilar(axisZ,axisZ2,colinearityAngularThresholdCos,false)) continue;

          double localCenterOffsetZ2 = affinePlanRepresentator.getLocalZ(localCenter);

          // Two planes count as the same only if their signed distances to the bounding-box centre
          // also agree within 10 * EPSILON_FLOAT. Parallel but offset planes stay in separate
          // groups.
          if(Math.abs(localCenterOffsetZ - localCenterOffsetZ2)<offsetZThreshold)
          {
            facesIndicesBelongingToThisPlane.add(faceIndex);
            bFoundPlane=true;
            break;
          }
        }

        if(!bFoundPlane)
        {
          List<Integer> faceIndices = new ArrayList<>();
          faceIndices.add(faceIndex);
          mapAffinePlanes.put(cartesian,faceIndices);
        }
      }
    }

    // detection de paires de triangles appartenant à un même plan, et présentant une arête commune
    // => pour ces deux triangles, produire le quadrangle correspondant
    for(Map.Entry<RvCartesianSystem,List<Integer>> entry2:mapAffinePlanes.entrySet())
    {
      RvCartesianSystem affinePlanRepresentator = entry2.getKey();
      List<Integer> facesIndicesBelongingToThisPlane = entry2.getValue();

      if(facesIndicesBelongingToThisPlane.size()<=1) continue;

      // A quad is only built when a plane holds exactly two triangles. Planes holding three or
      // more coplanar triangles produce no reconstructed quad.
      if(facesIndicesBelongingToThisPlane.size()==2)
      {
        int faceIndex1 = facesIndicesBelongingToThisPlane.get(0);
        int faceIndex2 = facesIndicesBelongingToThisPlane.get(1);
        RvIndexedFace face1 = allTheFaces.get(faceIndex1);
        RvIndexedFace face2 = allTheFaces.get(faceIndex2);

        // Both indices come from triangles, so this test only passes again what was already
        // filtered.
        if(face1.vertexIndices.size()!=3 || face2.vertexIndices.size()!=3) continue;

        List<Points.Point2i> aretes1 = new ArrayList<>();
        aretes1.add(new Points.Point2i(face1.vertexIndices.get(0),face1.vertexIndices.get(1)));
        aretes1.add(new Points.Point2i(face1.vertexIndices.get(1),face1.vertexIndices.get(2)));
        aretes1.add(new Points.Point2i(face1.vertexIndices.get(2),face1.vertexIndices.get(0)));

        List<Points.Point2i> aretes1_normals = null;

        // The normal indices are read at positions 0..2 whenever the list is non-null. A face with
        // a shorter normal list would throw here.
        if(face1.normalIndices!=null)
        {
          aretes1_normals = new ArrayList<>();
          aretes1_normals.add(new Points.Point2i(face1.normalIndices.get(0),face1.normalIndices.get(1)));
          aretes1_normals.add(new Points.Point2i(face1.normalIndices.get(1),face1.normalIndices.get(2)));
          aretes1_normals.add(new Points.Point2i(face1.normalIndices.get(2),face1.normalIndices.get(0)));
        }


        List<Points.Point2i> aretes2 = new ArrayList<>();
        aretes2.add(new Points.Point2i(face2.vertexIndices.get(0),face2.vertexIndices.get(1)));
        aretes2.add(new Points.Point2i(face2.vertexIndices.get(1),face2.vertexIndices.get(2)));
        aretes2.add(new Points.Point2i(face2.vertexIndices.get(2),face2.vertexIndices.get(0)));

        List<Points.Point2i> aretes2_normals = null;

        if(face2.normalIndices!=null)
        {
          aretes2_normals = new ArrayList<>();
          aretes2_normals.add(new Points.Point2i(face2.normalIndices.get(0),face2.normalIndices.get(1)));
          aretes2_normals.add(new Points.Point2i(face2.normalIndices.get(1),face2.normalIndices.get(2)));
          aretes2_normals.add(new Points.Point2i(face2.normalIndices.get(2),face2.normalIndices.get(0)));
        }

        // is there a common edge ?
        int indexAreteCommuneDans1 = -1;
        int indexAreteCommuneDans2 = -1;
        for(int i1 = 0; i1<aretes1.size(); i1++)
        {
          Points.Point2i arete1 = aretes1.get(i1);

          boolean bFound=false;

          for(int i2 = 0; i2<aretes2.size(); i2++)
          {
            Points.Point2i arete2 = aretes2.get(i2);

            // The shared edge must appear reversed, as (x,y) in one face and (y,x) in the other.
            // Two triangles wound the same way around a common edge traverse it in opposite
            // directions, so a pair with inconsistent winding is not merged.
            if(arete1.x==arete2.y && arete1.y==arete2.x) // arête commune parcourue en sens inverse
            {
              indexAreteCommuneDans1=i1;
              indexAreteCommuneDans2=i2;
              bFound=true;
              break;
            }
          }
          if(bFound) break;
        }

        if(indexAreteCommuneDans1==-1 || indexAreteCommuneDans2==-1) continue;


        List<Integer> vIndicesRect = new ArrayList<>();

        // Worked example: with the shared edge at index 1 in face 1 (edges 0:(a,b), 1:(b,c),
        // 2:(c,a)), minus2 gives edge 2 and minus1 gives edge 0, so their starts add c then a.
        // With the shared edge (c,b) at index 0 in face 2, plus1 and plus2 add b then the opposite
        // vertex. The quad is c,a,b,d, in the winding of face 1.
        int indA1minus2 = (indexAreteCommuneDans1-2+3)%3;
        int indA1minus1 = (indexAreteCommuneDans1-1+3)%3;

        int indA2plus1 = (indexAreteCommuneDans2+1)%3;
        int indA2plus2 = (indexAreteCommuneDans2+2)%3;


        // Construction de l'indexed face complète
        vIndicesRect.add(aretes1.get(indA1minus2).x);
        vIndicesRect.add(aretes1.get(indA1minus1).x);
        vIndicesRect.add(aretes2.get(indA2plus1).x);
        vIndicesRect.add(aretes2.get(indA2plus2).x);

        List<Integer> nIndicesRect = new ArrayList<>();
        // The quad's normal list stays empty, not null, when either triangle has no normal
        // indices.
        if(aretes1_normals!=null && aretes2_normals!=null)
        {
          nIndicesRect = new ArrayList<>();
          nIndicesRect.add(aretes1_normals.get(indA1minus2).x);
          nIndicesRect.add(aretes1_normals.get(indA1minus1).x);
          nIndicesRect.add(aretes2_normals.get(indA2plus1).x);
          nIndicesRect.add(aretes2_normals.get(indA2plus2).x);
        }


        RvIndexedFace quad = new RvIndexedFace();
        quad.vertexIndices = vIndicesRect;
        quad.normalIndices = nIndicesRect;

        List<Integer> concernedTriangles = new ArrayList<>();
        concernedTriangles.add(faceIndex1);
        concernedTriangles.add(faceIndex2);

        mapQuads.put(quad, concernedTriangles);

      }
    }

    return new Pair<>(mapQuads,allTheTriangles);
  }

  /**
   * version beta : regroupe les sommets du mesh en sections, et produit pour chaque section assez grande
   * un quad englobant
   */
  public Map<String,List<RvPrimitive>> clusterize_NEW()
  {
    // recuperation de la liste de toutes les faces
    Map<Integer,RvIndexedFace> allTheFaces = new HashMap<>();
    RvMutable.Int faceCtr = new RvMutable.Int();
    faceCtr.set(0);

    // Faces are numbered 0,1,2... in the order forAllFaces visits them. These keys are then used
    // as face indices in the maps below.
    Consumer<RvIndexedFace> actionGetFaceIndices = (RvIndexedFace face)->
    {
      allTheFaces.put(faceCtr.get(),face);
      faceCtr.increment();
    };
    forAllFaces(actionGetFaceIndices);

    // Returns null, not an empty map, when the mesh has no faces or no face with at least three
    // vertices.
    if(allTheFaces.size()==0) return null;


    // utilisation de l'algo connexions : à chaque sommet i on affecte la liste des faces qui contiennent ce sommet
    Map<Integer,List<RvIndexedFace>> mapVertexConnexions = new HashMap<>();

    // pour chaque face, scanner les sommets, puis pour chaque sommet, rajouter la face en cours à la liste des connexions au sommet
    for(Map.Entry<Integer,RvIndexedFace> entry: allTheFaces.entrySet())
    {
      int faceIndex = entry.getKey();
      RvIndexedFace face = entry.getValue();

      List<Integer> vindices = face.vertexIndices;
      if(vindices==null || vindices.size()<3) continue; // on ne traite que les faces d'au moins trois sommets

      for(int vind:vindices)
      {
        List<RvIndexedFace> connexions = mapVertexConnexions.get(vind);
        if(connexions==null)
        {
          connexions = new ArrayList<>();
          mapVertexConnexions.put(vind,connexions);
        }
        connexions.add(face);
      }
    }

    if(mapVertexConnexions.size()==0) return null;


    // separation des sommets
    List<Set<Integer>> lesSectionsTrouvees = new ArrayList<>(); // ensemble de sections : une section est un ensemble de sommets
    Map<Integer,Integer> sectionsDappartenance = new HashMap<>(); // sommet (indice global) => indice de sa section

    // itération sur les sommets, en calculant la section
    for(Map.Entry<Integer,List<RvIndexedFace>> connexions: mapVertexConnexions.entrySet())
    {
      int vertexIndex = connexions.getKey();
      List<RvIndexedFace> connectedFaces = connexions.getValue();

      if(RvUtil.isNullOrEmpty(connectedFaces)) continue;
      // A vertex touching a single face contributes nothing. An isolated face is therefore never
      // seeded from its own vertices.
      if(connectedFaces.size()<2) continue; // seuls les sommets partagés par au moins deux faces sont traités


      for(RvIndexedFace face:connectedFaces)
      {

        // The same face is separated again for every shared vertex it touches. The repeated groups
        // only re-add vertices that are already registered.
        List<Set<Integer>> sommetSeparation = separeSommets(face);

        if(sommetSeparation==null) continue; // les sommets n'ont pas pu être séparés


        for(Set<Integer> group:sommetSeparation) // ensemble de sommets liés entre eux
        {
          // A group joins the section of the first of its vertices that is already registered. If
          // its other vertices belong to a different section, the two sections are not merged.
          // Those vertices are moved to the new index, while the old set still lists them.
          int sectionIndex=-1; // chercher si une section n'a pas déjà été trouvée autour d'un des indices des sommets du groupe courant

          for(int vind:group)
          {
            if(sectionsDappartenance.containsKey(vind))
            {
              sectionIndex = sectionsDappartenance.get(vind);
              break;
            }

          }

          Set<Integer> registeredSection = null;

          if(sectionIndex!=-1) // une section a déjà été trouvée, donc on la modifie
          {
            registeredSection = lesSectionsTrouvees.get(sectionIndex);
          }
          else
          {
            registeredSection = new HashSet<>();
            lesSectionsTrouvees.add(registeredSection);
            sectionIndex = lesSectionsTrouvees.size()-1;
          }

          registeredSection.addAll(group);

          for(int vind:group)
          {
            sectionsDappartenance.put(vind,sectionIndex);
          }

        }
      }
    }


    Map<String,List<RvPrimitive>> mapClusterPrims = new HashMap<>();

    // Sections with fewer than 16 distinct vertices produce no primitive.
    int nbPtsPerSectionMin = 16;
    int ctr=0;

    for (Set<Integer> section : lesSectionsTrouvees)
    {
      // ctr counts every section, skipped ones included, so the group names keep their section
      // numbers and may have gaps.
      ctr++;

      if(section.size()<nbPtsPerSectionMin) continue;

      RvBoundingBox bb = new RvBoundingBox();

      List<Points.Point3d> sectionVertices = new ArrayList<>();
      for(int vind: section)
      {
        sectionVertices.add(tabVerticesLocal[vind]);
        bb.add(tabVerticesLocal[vind]);
      }

      if(!RvBoundingBox.isValid(bb)) continue;
      RvPointCloudNormalCalculator normalCalc =
          RvPointCloudNormalCalculator.getLocalNormal(sectionVertices,3,false);

      if(normalCalc==null || normalCalc.normal==null) continue;
      RvCartesianSystem cartesianInner = new RvCartesianSystem();
      // The local Z axis follows the estimated section normal. Corners 0..3 of the local box are
      // expected to lie on one face of it, which gives the flat quad.
      cartesianInner.setVerticalAxis(normalCalc.normal,true);
      cartesianInner.setOrigin(bb.center());

      Points.Point3d    centreOfLocal = cartesianInner.getOrigin();


      RvBoundingBox bbloc = new RvBoundingBox();
      for(Points.Point3d P: sectionVertices)
      {
        bbloc.add(cartesianInner.globalToLocal(P));
      }

      Points.Point3d P1inner = bbloc.corner(0);
      Points.Point3d P2inner = bbloc.corner(1);
      Points.Point3d P3inner = bbloc.corner(2);
      Points.Point3d P4inner = bbloc.corner(3);


      // fabrication d'un mesh avec les quatre coins de la section englobante
      RvPrimIndexedMesh sectionMesh = new RvPrimIndexedMesh(null);
      // The section mesh shares this mesh's transform, because its vertices are kept in this
      // mesh's local frame.
      sectionMesh.setTransformationMatrix(getTransformMatrix());
      sectionMesh.tabVerticesLocal = new Points.Point3d[4];
      sectionMesh.tabVerticesLocal[0] = cartesianInner.localToGlobal(P1inner);
      sectionMesh.tabVerticesLocal[1] = cartesianInner.localToGlobal(P2inner);
      sectionMesh.tabVerticesLocal[2] = cartesianInner.localToGlobal(P3inner);
      sectionMesh.tabVerticesLocal[3] = cartesianInner.localToGlobal(P4inner);

      sectionMesh.indexedGroups = new ArrayList<>();

      // creation d'un groupe et d'une face quad sur les quatre sommets
      RvIndexedGroup newGroup = new RvIndexedGroup("section "+ctr);
      sectionMesh.indexedGroups.add(newGroup);



      RvIndexedFace newFace = new RvIndexedFace();
      newFace.vertexIndices = new ArrayList<>();
      newFace.vertexIndices.add(0);
      newFace.vertexIndices.add(1);
      newFace.vertexIndices.add(2);
      newFace.vertexIndices.add(3);

      newGroup.addFace(newFace);

      sectionMesh.compile();

      // All sections are put under the single key "SECTION".
      String key = "SECTION";

      List<RvPrimitive> primsOfThisType = mapClusterPrims.get(key);
      if (primsOfThisType==null)
      {
        primsOfThisType = new ArrayList<>();
        mapClusterPrims.put(key,primsOfThisType);
      }
      primsOfThisType.add(sectionMesh);
    }


    return mapClusterPrims;

  } // les sommets, en coordonnees locales !

   ////////////////////////////////////////////////////////////////
   // Identification des primitives
   ////////////////////////////////////////////////////////////////

   private List<Set<Integer>> separeSommets( @NotNull RvIndexedFace face)
   {
      // variables de la face
      List<Integer> vindices = face.vertexIndices;
      // Faces with fewer than 3 indices, or with null indices, give null rather than an empty
      // list.
      if( vindices != null && vindices.size() >= 3)
      {
         //------------------------
         // Reconstruction des aretes
         //------------------------
         List<Points.Point2i> aretes = new ArrayList<>();
         // The modulo closes the polygon: the last edge joins the last vertex back to the first,
         // so an n-gon yields exactly n edges.
         for( int i = 0; i < vindices.size(); i++)
            aretes.add( new Points.Point2i( face.vertexIndices.get(i), face.vertexIndices.get((i+1) % vindices.size())));
         //--------------------------------
         // Calcul des longueurs des aretes
         //--------------------------------
         List<Double> aretesLongueurs = new ArrayList<>();
         // Starting at negative infinity makes the first edge always set the maximum, so a face
         // whose edges all have length zero still has a defined maximum of 0.
         double longueurMax = Double.NEGATIVE_INFINITY;
         for( int i = 0; i < aretes.size(); i++)
         {
            // l'arete
            Points.Point2i arete = aretes.get(i);
            // les points de son extremites
            Points.Point3d P1 = tabVerticesLocal[arete.x];
            Points.Point3d P2 = tabVerticesLocal[arete.y];
            // la longueur
            double longueur = RvUtilGeom.distance( P1, P2);
            aretesLongueurs.add( longueur);
            // leur longueur max
            if( longueur > longueurMax)
               longueurMax = longueur;
         }
         //-----------------------------------------
         // Reunion des points lies par les petits aretes
         //-----------------------------------------
         List<Set<Integer>> groupes = new ArrayList<>();
         Map<Integer,Integer> mapGroupeAppartenance = new HashMap<>();
         // pour tous les aretes
         for( int i = 0; i < aretes.size(); i++)
         {
            // l'i-eme arete
            Points.Point2i arete = aretes.get(i);
            // et sa longueur
            double longueur = aretesLongueurs.get(i);
            //--------------------------------------------
            // teste si elle est petite (sinon rien a faire)
            //--------------------------------------------
            if( longueur < 0.5 * longueurMax)
            {
               // A short edge joins the group of whichever endpoint already has one. When both
               // endpoints belong to different groups, those groups are not merged, so the result
               // depends on the order of the edges.
               if( mapGroupeAppartenance.containsKey( arete.x))
               {
                  int groupIndex = mapGroupeAppartenance.get(arete.x);
                  groupes.get(groupIndex).add(arete.y);
                  mapGroupeAppartenance.put( arete.y, groupIndex);
               }
               else
               if( mapGroupeAppartenance.containsKey( arete.y))
               {
                  int groupIndex = mapGroupeAppartenance.get(arete.y);
                  groupes.get(groupIndex).add(arete.x);
                  mapGroupeAppartenance.put( arete.x, groupIndex);
               }
               else
               {
                  // il n'y a pas encore de groupe => on le cree
                  Set<Integer> newGroup = new HashSet<>();
                  newGroup.add(arete.x);
                  newGroup.add(arete.y);
                  groupes.add( newGroup);
                  int groupIndex = groupes.size() - 1;
                  mapGroupeAppartenance.put( arete.x, groupIndex);
                  mapGroupeAppartenance.put( arete.y, groupIndex);
               }
            }
         }
         //------------------------------------------------------
         // Pour les autres aretes, ajout d'un nouveau groupe
         // s'ils ne sont pas contenus dans un groupe existant.
         //------------------------------------------------------
         for( int i = 0; i < aretes.size(); i++)
         {
            Points.Point2i arete = aretes.get(i);
            double longueur = aretesLongueurs.get(i);
            // This test is strict too, so an edge of exactly half the maximum length is neither
            // short nor long. Its endpoints only get a group through some other edge.
            if( longueur > 0.5 * longueurMax)
            {
               int [] pointIndices = new int[2];
               pointIndices[0] = arete.x;
               pointIndices[1] = arete.y;
               for( int k = 0; k < 2; k++)
               {
                  int vind = pointIndices[k];
                  // A vertex already grouped through a short edge keeps that group. Ungrouped
                  // endpoints of long edges each get a group of their own.
                  if( !mapGroupeAppartenance.containsKey( vind))
                  {
                     Set<Integer> newGroup = new HashSet<>();
                     newGroup.add(vind);
                     groupes.add( newGroup);
                     int groupIndex = groupes.size() - 1;
                     mapGroupeAppartenance.put( vind, groupIndex);
                  }
               }
            }
         }
         //----------------
         // Verif de validite
         //----------------
         if( groupes.size() != 2)
         {
            // Only an exact split into two groups counts as a result. Any other count is logged
            // and null is returned, so callers must handle null.
            Rvlog.errors("WARNING : groupes.size() = " + groupes.size());
            return null;
         }
         //----------------------
         // Le resultat est ici !
         //----------------------
         return groupes;
      }
      return null;
   }

   // TODO Determiner les primitive a partir de tous ces parametres ?!
   public Map<String, List<RvPrimitive>> identifyPrimitives_SIMPLE( Path algoResultPath)
   {
      //-----------------------------------------------------------------------
      // Bounding box dans le systeme de coordonnees du cluster :
      // c-a-d en exprimant tous les points dans ce systeme de coordonnees,
      // on les contient dans cette boite
      //-----------------------------------------------------------------------
      RvBoundingBox bb = new RvBoundingBox();
      // The box is built from the local vertices, so every search axis below starts at its minimum
      // corner.
      bb.add( tabVerticesLocal);
      // An invalid box, for example one with no vertices, makes the method return null instead of
      // a map.
      if( !RvBoundingBox.isValid(bb))
         return null;
      bb.center();
      //-----------------------------------------------------------------------
      // Systemes de coordonnees de la recherche :
      // l'axe Z local de chaque repere est l'axe de recherche
      // (c-a-d l'axe le long duquel l'histogramme sera calcule)
      //-----------------------------------------------------------------------
      RvCartesianSystem [] searchCartesians = new RvCartesianSystem[3];
      // Each system takes a first axis and a second axis. As the lengths below show, the local Z
      // used for the search ends up being Z, X and Y in turn for systems 0, 1 and 2.
      searchCartesians[0] = new RvCartesianSystem( bb.min(), RvUtilGeom.axisX(), RvUtilGeom.axisY(),false,false);
      searchCartesians[1] = new RvCartesianSystem( bb.min(), RvUtilGeom.axisY(), RvUtilGeom.axisZ(),false,false);
      searchCartesians[2] = new RvCartesianSystem( bb.min(), RvUtilGeom.axisZ(), RvUtilGeom.axisX(),false,false);
      //-------------------------------------------------------
      // les longueurs des bounding-box le long des axes de recherche
      //-------------------------------------------------------
      double [] searchLengths = new double[3];
      // Each length must match the local Z of the system with the same index, or the histogram
      // would be sized for the wrong extent.
      searchLengths[0] = bb.lengthZ(); // le long de l'axe Z
      searchLengths[1] = bb.lengthX(); // le long de l'axe X
      searchLengths[2] = bb.lengthY(); // le long de l'axe Y
      //--------------------------------------------
      // Lissage/integration des histogrammes dans la direction de recherche
      //--------------------------------------------
      double histoStep = 0.005; // 5 mm

      // Each pic bin is integrated with its neighbours on either side. With a half range of 1, the
      // window spans 3 bins, which is 15 mm at the 5 mm step.
      int halfIntegralRange = 1;
      int integralRange = 2 * halfIntegralRange + 1;
      // informations concernant les regions (selon l'axe de recherche, les valeurs ou s'integre aux histogrammes)
      Map<Integer,List<Integer>> [] mapSectionPointIndices = new HashMap[3];
      mapSectionPointIndices[0] = new HashMap<>();
      mapSectionPointIndices[1] = new HashMap<>();
      mapSectionPointIndices[2] = new HashMap<>();
      //-------------------------------------------------------
      // debug : indices des sommets proches d'un point pivot
      //-------------------------------------------------------
      List<Integer> testLst = new ArrayList<>();
      // Vertices within 0.1 of this fixed point are only collected for break-point checks. They
      // play no part in the result.
      Points.Point3d pivot = new Points.Point3d( -3224.29, 114.56, 4680.73);
      for( int j = 0; j < tabVerticesLocal.length; j++)
      {
         Points.Point3d P = tabVerticesLocal[j];
         double d = RvUtilGeom.distance(P, pivot);
         if( d < 0.1)
            testLst.add(j);
      }
      for( int i = 0; i < searchCartesians.length; i++)
      {
         RvCartesianSystem searchCartesian = searchCartesians[i];
         double searchLength = searchLengths[i];
         //-------------------------------------------------------
         // Creation de l'histogramme de cet axe :
         // pour chaque "histoVal" donne ; liste les indices des points dont la
         // position selon l'axe de recherche est inscrite dans l'histogramme
         //-------------------------------------------------------
         int histoSize = (int) Math.ceil( searchLength / histoStep) + 5;
         List<Integer> [] pointIndicesPerStep = new List[histoSize];
         for( int j = 0; j < histoSize; j++)
            pointIndicesPerStep[j] = new ArrayList<>();
         RvHistogram histo = new RvHistogram( histoSize, histoStep, 0d);
         for( int j = 0; j < tabVerticesLocal.length; j++)
         {
            if( testLst.contains(j)) RvDebug.doNothing();
            Points.Point3d P = tabVerticesLocal[j];
            // The bin is the local Z measured from the box minimum, divided by the step. A
            // negative return means the value was not recorded, and the vertex is then left out.
            int ind = histo.addRecord( searchCartesian.getLocalZ(P));
            if( ind >= 0) // normalement toujours le cas, puisqu il s'agit de la bounding box
               pointIndicesPerStep[ind].add( j);
         }
         // The return value is discarded.
         histo.getHistoVal( 347);
         //-------------------------------------------------------
         // Identification des orifices de cylindre par detection de pic d'histogramme
         //-------------------------------------------------------
         // Filtrage de l'histogramme par seuil de valeur
         RvHistogram picHisto = histo.getPicHistogram( integralRange, true,
                                                       RvHistogram.PicIdentificationMethod.VALUE_THRESHOLD,
                                                       8.0);

         // ensuite, recherche des rectangles de position non-nulle
         if( picHisto != null)
         {
            if( algoResultPath != null)
            {
               // sauvegarde de l'histogramme complet
               histo.saveHistogram( algoResultPath.resolve( "histo along " + i).toString());
               // sauvegarde du histogramme filtre
               picHisto.saveHistogram( algoResultPath.resolve( "PIC histo along " + i).toString());
            }
            int [] picHistoTab = picHisto.getHistogram();
            // A section gathers the points of the pic bin and of its neighbours within the half
            // range. Points near two pics therefore land in both sections.
            for( int j = 0; j < histoSize; j++)
            {
               // si c'est une section potentielle
               if( picHistoTab[j] != 0)
               {
                  // on ajoute les points dans la tranche concernee
                  List<Integer> concernedPointIndices = new ArrayList<>();
                  // The bounds check drops neighbours that fall outside the histogram at either
                  // end.
                  for( int k = -halfIntegralRange; k <= halfIntegralRange; k++)
                  {
                     int ind = j + k;
                     if( ind >= 0 && ind < histoSize)
                        concernedPointIndices.addAll( pointIndicesPerStep[ind]);
                  }
                  // ensuite on l'ajoute aux sections trouvees
                  mapSectionPointIndices[i].put(j,concernedPointIndices);
               }
            }
         }
      }
      //============================================================================
      //-----------------------------------------------------------------------
      // Table de correspondance entre les differents primitifs du type identifie
      // indexed par une chaine de caractere
      //-----------------------------------------------------------------------
      Map<String, List<RvPrimitive>> mapClusterPrims = new HashMap<>();
      //-----------------------------------------------------------------------
      // -------- Parametres pour l'identification des cercles --------
      //-----------------------------------------------------------------------
      // nombre minimal de points selon un axe et une valeur (i.e. une section)
      // pour commencer la recherche de cercle
      int nbPtsPerSectionMin = 8;
      // taille du cote des cellules de la grille de rasterisation des sections circulaires
      double cellSize = 0.008;
      // rayon min autorise pour un profil circulaire
      double radiusMinAllowed = 0.005; // TODO rendre les parametres de ces algos parametrables
      // rayon max autorise pour un profil circulaire
      double radiusMaxAllowed = 0.1;
      // longueur min entre 2 cercles (proportionnel a leur rayon)
      double ratioLengthOverRadius = 5d;
      // DEBUG: precision avec laquelle la forme est consideree comme circulaire (si le score est inferieur)
      // le score est ici la deviation de la distance du point au contour de la forme, qui doit etre 0
      double circleScoreThreshold = 1e-6;
      //-----------------------------------------------------------------------
      // stockage des cercles trouves selon les differents axes et les numero de tranche / slice
      Map<Integer,List<RvCircleSearchElement>> [] circlesFoundPerAxisPerSlice = new HashMap[3];
      circlesFoundPerAxisPerSlice[0] = new HashMap<>();
      circlesFoundPerAxisPerSlice[1] = new HashMap<>();
      circlesFoundPerAxisPerSlice[2] = new HashMap<>();
      //-----------------------------------------------------------------------
      // Recherche des differents slices :
      // chaque tranche dans les 3 axes representent des sections polygonales
      //-----------------------------------------------------------------------
      // Recherche des circularites pour les differentes sections :
      // elles sont chercher dans chaque axe (et pour chaque histoVal de ces axes).
      for( int iSearch=0; iSearch < searchCartesians.length; iSearch++)
      {
         RvCartesianSystem searchCartesian = searchCartesians[iSearch];
         double searchLength = searchLengths[iSearch];
         // histogramme de cet axe de recherche
         int histoSize = (int)Math.ceil( searchLength / histoStep);
         // informations concernant les regions (selon l'axe de recherche, les valeurs ou s'integre aux histogrammes)
         Map<Integer,List<Integer>> sectionPointIndices = mapSectionPointIndices[iSearch];
         //---------------------------------------------------------
         // pour chaque position possible le long de cet axe
         // (selon un hypothetique histogramme)
         //---------------------------------------------------------
         for( Map.Entry<Integer,List<Integer>> entry : sectionPointIndices.entrySet())
         {
            // la valeur discretisee de la position
            int histoInd = entry.getKey();
            // This line only gives a place to set a break point and has no effect.
            if( iSearch == 2 && histoInd == 2) RvDebug.doNothing();
            //---------------------------------------------------------
            // Recuperation des points entrant dans cette section
            //---------------------------------------------------------
            List<Integer> pointIndices = entry.getValue();
            // s'il n'y a pas assez de points => abandon !
            if( RvUtil.isNullOrEmpty( pointIndices) || pointIndices.size() < nbPtsPerSectionMin)
               continue;
            //---------------------------------------------------------
            // Systeme de coordonnees correspondant a cette section
            //---------------------------------------------------------
            RvCartesianSystem sliceCartesian = new RvCartesianSystem(searchCartesian);
            // On change (translate) l'origine du systeme de coordonnees (le long de cet axe de recherche)
            sliceCartesian.setOrigin( RvUtilGeom.additionne( searchCartesian.getOrigin(), searchCartesian.axisZ_double(), histoInd * histoStep));
            //---------------------------------------------------------
            // identification sous forme de polygones des cercles
            //---------------------------------------------------------
            // copie des points dans un tableau
            Points.Point3d[] sectionVertices = new Points.Point3d[pointIndices.size()];
            // et leurs indices
            Map<Integer,Integer> mapToSrcIndices = new HashMap();
            for( int k = 0; k < pointIndices.size(); k++)
            {
               sectionVertices[k] = tabVerticesLocal[ pointIndices.get(k)]; // coords locales
               // The key is the position inside the section, and the value is the mesh vertex
               // index.
               mapToSrcIndices.put(k, pointIndices.get(k));
            }
            //
            List<Integer> pointsSrcIndices = new ArrayList<>();
            //
            // Exprime tous les points dans le systeme de coordonnees de cette section
            List<IRvSpatialIndexingRecord> pointsCart = new ArrayList<>();
            RvBoundingBox2D bbloc2d = new RvBoundingBox2D();
            for( int k = 0; k < sectionVertices.length; k++)
            {
               // le point en local
               Points.Point3d P = sectionVertices[k];
               // le point en coordonnees de la section
               Points.Point2d pointCart = new Points.Point2d( sliceCartesian.getLocalX( P), sliceCartesian.getLocalY( P)); // pointCart s'exprime suivant les axes X Y de la section
               bbloc2d.add(  pointCart);
               IRvSpatialIndexingRecord ptProj = new IRvSpatialIndexingRecord.SimpleCoord2D( pointCart.x, pointCart.y);
               pointsCart.add( ptProj);
               // recuperation de son correspondant en indices (source)
               pointsSrcIndices.add( k);
            }
            //
            double width = bbloc2d.lengthX();
            double height = bbloc2d.lengthY();
            // determination de la position de la grille dans le plan de la section :
            // tolerance de 1 cellule (cote) de chaque cote
            Points.Point2f min = new Points.Point2f( bbloc2d.min().xf() - (float)cellSize, bbloc2d.min().yf() - (float)cellSize);
            // nombre de cellules necessaires en X et en Y :
            // tolerance de 1 cellule de chaque cote
            int nbCellsX = (int)Math.ceil( width /cellSize) + 3;
            int nbCellsY = (int)Math.ceil( height /cellSize) + 3;
            // => pour l'instant on recree le grid a chaque fois et a tous les coups
            RvGrid2D grid = new RvGrid2D( min, nbCellsX, nbCellsY, cellSize, false);
            grid.setSourceData( pointsCart,RvGrid2D.POINT_FORMAT_XY,null,false,true);
            // debug : sauvegarde de la topologie de la grille
            if( algoResultPath != null)
               grid.saveTopologyImage( algoResultPath.resolve( "along axis " + iSearch + " at histoInd " + histoInd), 50);
            //------------------------------------------------------------
            // identification de tous les cercles dans le maillage selectionne :
            // reperes 3d a partir des cercles de la section suivant z (u,v)
            //------------------------------------------------------------
            Map<Integer, List<RvCell2D>> distinctForms = grid.distinctForms();
            // A section with no connected form adds no circle and moves on to the next section.
            if( distinctForms.size() == 0)
               continue;
            // pour chaque forme connexe decouverte
            for( Map.Entry<Integer,List<RvCell2D>> entry2 : distinctForms.entrySet())
            {
               int cellType = entry2.getKey();
               // cellules correspondant a cette forme
               List<RvCell2D> formCells = entry2.getValue();
               List<Integer> formPointIndices = grid.getPointIndices( formCells);
               // ATTENTION : pointIndices sont les indices locaux des sommets du maillage (ils commencent a 0)
               if( !RvUtil.isNullOrEmpty( formPointIndices) && formPointIndices.size() >= nbPtsPerSectionMin)
               {
                  //---------------------------------------------------------
                  // Identification de circles
                  //---------------------------------------------------------
                  //-----------------------------------------------------------------
                  // Contours interieurs => Recuperation des points de cette forme
                  //-----------------------------------------------------------------
                  RvBoundingBox2D bbThisForm = new RvBoundingBox2D();
                  List<IRvSpatialIndexingRecord> pointsDeCetteForme = new ArrayList<>();
                  List<Integer> pointsIndices = new ArrayList<>();
                  for( RvCell2D cell : formCells)
                  {
                     // The cell points index into pointsCart, which has the same order as
                     // sectionVertices.
                     for( Integer localInd : cell.getPoints())
                     {
                        // coordonnees 2d du point en coordonnees de cette section
                        pointsDeCetteForme.add( pointsCart.get( localInd));
                        // agrandissement de la bbox2d pour determiner le centre du profil
                        bbThisForm.add( pointsCart.get( localInd).getCoordsD());
                        // index du point dans la section
                        pointsIndices.add( pointsSrcIndices.get( localInd));
                     }
                  }
                  // Center and radius come from the form's bounding box: the radius is half its
                  // longest side. Example: a 0.04 by 0.03 box gives a radius of 0.02.
                  Points.Point2d circleCenter = bbThisForm.center();
                  double circleRadius = 0.5 * bbThisForm.lengthMax();
                  // rayon hors des limites autorisees
                  if( circleRadius < radiusMinAllowed || circleRadius > radiusMaxAllowed)
                     // trop petit ou trop grand, on jette
                     continue;
                  // recupere le centre et le rayon de ce cercle
                  double cu = circleCenter.x;
                  double cv = circleCenter.y;
                  // calcul de l'erreur par rapport au contour de ce cercle
                  boolean bIsCircle = true;
                  for( IRvSpatialIndexingRecord rec : pointsDeCetteForme)
                  {
                     double u = rec.getXD();
                     double v = rec.getYD();
                     double distToCircle = Math.sqrt((u-cu)*(u-cu)+(v-cv)*(v-cv)) - circleRadius;
                     // A form counts as a circle only if every point lies within 1e-3 of that
                     // radius. The first point outside ends the test, and circleScoreThreshold is
                     // not used here.
                     if( Math.abs(distToCircle) > 1e-3)
                     {
                        bIsCircle = false;
                        break;
                     }
                  }
                  // stockage si c'est bien un cercle
                  if( bIsCircle)
                  {
                     // on stocke le cercle descripteur (avec pour cartesian celui de la section)
                     RvCircleSearchElement circleInfo = new RvCircleSearchElement( sliceCartesian, cu, cv, circleRadius, null, null);
                     // recuperation du conteneur de cercles :
                     List<RvCircleSearchElement> circlesFoundPerAxis = circlesFoundPerAxisPerSlice[iSearch].get(histoInd);
                     if( circlesFoundPerAxis==null)
                     {
                        circlesFoundPerAxis = new ArrayList<>();
                        circlesFoundPerAxisPerSlice[iSearch].put(histoInd,circlesFoundPerAxis);
                     }
                     // ajout du resultat
                     circlesFoundPerAxis.add( circleInfo);
                  }
               }
            }
         }
      }
      //---------------------------------------------------------
      // Association des cercles
      //---------------------------------------------------------
      // rayon : epsilon absolu pour associer 2 cercles entre eux
      double epsilonRad = 0.01; // en metres
      // distance epsilon relative a la longueur de la droite entre centres de cercle (plus elle est longue, plus on tolere)
      double epsilonDist = 0.1;
      // couples de cercle trouves :
      List<Pair<RvCircleSearchElement,RvCircleSearchElement>> associations = new ArrayList<>();
      // liste des cercles deja associes
      Set<RvCircleSearchElement> associatedElements = new HashSet<>();
      // association des cercles de tranches consecutives selon chaque axe
      for( int iSearch=0; iSearch < searchCartesians.length; iSearch++)
      {
         // systeme de coordonnees de la recherce, suivant la grille
         RvCartesianSystem searchCartesian = searchCartesians[iSearch];
         // cercles trouves selon cet axe
         Map<Integer,List<RvCircleSearchElement>> circlesFoundPerSlice = circlesFoundPerAxisPerSlice[iSearch];
         // An axis needs circles in at least two slices to form any pair.
         if( RvUtil.isNullOrEmpty(circlesFoundPerSlice) || circlesFoundPerSlice.size()<=1)
            continue;
         //------------------------------------------------------------------------------
         // On trie les indices de slice en ordre croissant
         //------------------------------------------------------------------------------
         Set<Integer> sliceIndicesNotSorted = circlesFoundPerSlice.keySet();
         List<Integer> sliceIndicesSorted = new ArrayList<>();
         // Insertion sort puts the slice indices in ascending order, since the key order of a
         // HashMap is not defined. Only adjacent slices in this order are paired.
         for( int sliceIndex : sliceIndicesNotSorted)
         {
            // insertion de l'indice dans la liste triee
            int ind = -1;
            for( int k=0; k < sliceIndicesSorted.size(); k++)
               if( sliceIndex < sliceIndicesSorted.get(k))
               {
                  ind = k; break;
               }
            if( ind != -1)
               sliceIndicesSorted.add(ind,sliceIndex);
            else
               sliceIndicesSorted.add(sliceIndex);
         }
         //------------------------------------------------------------------------------
         // On associe les cercles le plus proche
         //------------------------------------------------------------------------------
         // on recherche a chacun des slices
         for( int i = 0; i < sliceIndicesSorted.size()-1; i++)
         {
            // indice de section
            int sliceInd1 = sliceIndicesSorted.get(i);
            int sliceInd2 = sliceIndicesSorted.get(i+1);
            // recupere les cercles de cette tranche #i
            List<RvCircleSearchElement> circlesFound1 = circlesFoundPerSlice.get(sliceInd1);
            List<RvCircleSearchElement> circlesFound2 = circlesFoundPerSlice.get(sliceInd2);
            // on associe chaque cercle au premier cercle compatible de la tranche suivante
            for( int i1 = 0; i1 < circlesFound1.size(); i1++)
            {
               RvCircleSearchElement circle1 = circlesFound1.get( i1);
               // est deja utilise ? => est donc deja associe => saute au suivant
               if( associatedElements.contains(circle1))
                  continue;
               RvCircleSearchElement circleAssociated = null;
               for( int i2 = 0; i2 < circlesFound2.size(); i2++)
               {
                  RvCircleSearchElement circle2 = circlesFound2.get( i2);
                  // est deja utilise ?
                  if( associatedElements.contains(circle2))
                     continue;
                  // Verifie que le rayon de ces cercles est au moins proche
                  // si le rayon different trop => impossible
                  if( Math.abs( circle1.r - circle2.r) > epsilonRad)
                     continue;
                  // Determine si le vecteur entre les centres des cercles est parallele
                  // a l'axe de recherche prejudiciel
                  double d = RvUtilGeom.distance( circle1.getCenter(), circle2.getCenter());
                  // The in-plane offset must stay within 10% of d. Example: with d of 0.5, the
                  // centers may drift apart by at most 0.05 in the plane.
                  if( RvUtilGeom.distance( circle1.cu,circle1.cv,  circle2.cu,circle2.cv) > epsilonDist * d)
                     continue; // c-a-d si l'ecart lateral depasse epsilonDist fois la distance entre centres
                  // ---------------------------------
                  // teste la distance min entre centres de cercles :
                  // trop proches = imposible
                  if( d < ratioLengthOverRadius * circle1.r)
                     continue;
                  // on arrete d'eplorer la liste de cercles (car cercle1 s'associe a cercle2)
                  circleAssociated = circle2;
                  break;
               }
               // si un cercle s'associe au cercle1
               if( circleAssociated != null)
               {
                  associations.add( new Pair( circle1,circleAssociated));
                  associatedElements.add( circle1);
                  associatedElements.add( circleAssociated);
               }
            }
         }
      }
      //---------------------------------------------------------
      // Construction des primitifs selon leurs associations
      //---------------------------------------------------------
      List<RvPrimCylinder> possibleCylinders = new ArrayList<>();
      for( Pair<RvCircleSearchElement,RvCircleSearchElement> association : associations)
      {
         RvCircleSearchElement circle1 = association.getKey();
         RvCircleSearchElement circle2 = association.getValue();
         // Determine la longueur du cylindre
         double d = RvUtilGeom.distance( circle1.getCenter(), circle2.getCenter());
         // Centre et axe du cylindre
         RvCartesianSystem cartCyl = new RvCartesianSystem( circle1.getCartesian());
         // The cylinder sits midway between the two centers. Its axes are those of circle1's
         // slice, so its Z is the search axis.
         cartCyl.setOrigin(RvUtilGeom.centre(circle1.getCenter(), circle2.getCenter()));
         // construction du cylindre :
         // matrice inner ==> local
         Matrices.Mat4d matInnerToLocal = cartCyl.getTransformInnerToParent();
         // creation du cylindre en inner, dans son repere central
         RvPrimCylinder cyl = new RvPrimCylinder(null);
         // modification de la matrice de transformation du cylindre vers local
         cyl.setTransformationMatrix( RvMatrixTransformation.prod( new Matrices.Mat4d[]{ getTransformMatrix(), matInnerToLocal}));
         // The diameter comes from circle1 alone; circle2's radius may differ by up to 0.01.
         cyl.diameter = 2 * circle1.r;
         cyl.height = d;
         // ajout du cylindre
         possibleCylinders.add( cyl);
      }
      //--------------------------------------------------------------------
      // Ajout des cylindres trouves au resultat
      //--------------------------------------------------------------------
      // TODO ranger tout ca, on considere que c'est toujours des cylindres dans ce mesh
      if( !RvUtil.isNullOrEmpty( possibleCylinders))
      {
         //primitifs trouves pour ce cluster
         String key = "CYLINDER";
         List<RvPrimitive> primsOfThisType = mapClusterPrims.get( key);
         if( primsOfThisType == null)
         {
            primsOfThisType = new ArrayList<>();
            mapClusterPrims.put( key, primsOfThisType);
         }
         // ajout des cylindres trouves
         for( RvPrimCylinder cyl : possibleCylinders)
            primsOfThisType.add(cyl);
         // Both return paths give the same map. An empty map means no cylinder was found, while
         // null comes only from an invalid bounding box.
         return mapClusterPrims;
      }
      return mapClusterPrims;
   }

}
