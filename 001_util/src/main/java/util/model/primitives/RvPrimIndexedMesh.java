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
	
	public List<RvIndexedGroup> indexedGroups = new ArrayList<>();						// INDEXED LISTS
	public Points.Point3d[] tabVerticesLocal;											// INDEXED ARRAYS
	public TexCoord2f[] tabTextureCoordinates = null;									// IN LOCAL SPACE
	public Vectors.Vector3f[] tabNormalsLocal = null;									// IN LOCAL SPACE

	public Map<String, RvAppearanceDescriptor> appearanceInfo;							// APPEARANCE DESCRIPTORS BY KEY

	/** INPUTS FOR COMPILATION AS LISTS **/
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
		this.ioManager = null;
		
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

			this.tabVerticesLocal = (Points.Point3d[]) pointsAndNormals.getKey();
			this.tabNormalsLocal = (Vectors.Vector3f[]) pointsAndNormals.getValue();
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
		RvConfigurationManager resultMgr = null;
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

}
