package object.obj3d.volumes;

import static util.logging.Rvlog.logger;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.de.RvDE;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvPivot;
import app.deitem.WriteBinaryParameters;
import app.group.RvGroupStructure;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import io.CountingDataInputStream;
import io.files.RvExportOperation;
import io.files.RvImportOperation;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import notifications.NoNotificationAtAll;

import object.obj3d.points.RvPointItem;

import octree.RvMeshOctree;
import octree.RvOctreeNode;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Point3;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvDebug;
import util.RvMutable;
import util.RvSystemDef;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvProgressBar;
import util.gen.RvBoundingBox;
import util.gen.RvPointCloudSimulator;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvAppearanceDescriptor;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvMessageManager;
import util.picking.RvPickPointInfo;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DSupportFields;

public class RvMeshItem extends RvDEItem {

	public static final boolean DEPORT_MESH_LEGACY = true;

	public final static String appSurfaceKeyCullBack = "SURFACE_CULL_BACK_MESH";
	public final static String appSurfaceKeyCullNone = "SURFACE_CULL_NONE_MESH";

	public static int NBPOINTS_HUGE_MESH_THRESHOLD = 10_000;
	public static final int classId = 3416;

	// number of vertices in the mesh
	private int m_nbPoints = 0;

	// number of triangles in the mesh
	private int m_nbTriangles = 0;

	// inner coordinates ==> world coordinates (includes recentering matrix)
	private Mat4f m_localToWorldTransformationMatrix = RvMatrixTransformation.createIdentityMatrix_4f();

	// world coordinates ==> inner coordinates (includes recentering matrix)
	private Mat4f m_calculatedLocalToWorldTransformationMatrixInverse = RvMatrixTransformation
			.createIdentityMatrix_4f();

	// recentering matrix of the item (world coords ==> data coords)
	private Mat4f m_centricAdaptor = RvMatrixTransformation.createIdentityMatrix_4f();

	// inverse collision matrix used when streaming the geometry to the GPU
	private Mat4f m_collisionMtxInv = null;

	/**
	 * cartesian center origin and axes of the object (local to world transformation)
	 */
	protected RvCartesianSystem m_cartesian = null;

	/**
	 * size of the bounding box manipulator for transform operations
	 */
	protected float m_manipulatorSize;

	// Octree of the face
	protected RvMeshOctree m_faceOctree;

	/**
	 * Primitive (no matter which type) of the object
	 */
	protected RvPrimIndexedMesh m_persistantPrimitive = null;

	/**
	 * Primitive (no matter which type) of the object. A temporary prim is one that does NOT need to remain all the time
	 * loaded in RAM because we retrieve it easily from BD
	 */
	protected WeakReference<RvPrimIndexedMesh> m_temporaryPrimitive = null;

	/**
	 * whether textures are loaded with the primitive
	 */
	protected boolean m_bAllowTexture = true;

	/**
	 * if the display of the appearance is a custom one (shader or custom color)
	 */
	protected boolean m_bAppearanceIsCustom = false;

	/**
	 * Textures and colors information. This table is constructed from the prim.<br>
	 * Table of {key,value} for root folder of texture +all associated colors
	 */
	protected Map<String, RvAppearanceDescriptor> m_appearanceInfo;

	/**
	 * when we export a zip file, we need to keep track of the final name of the textures (which may differ from the
	 * src).
	 */
	protected Map<Path, Path> m_pathIndirectionMap;

	/**
	 * Start (in bytes) of the geometry in the transient buffer
	 */
	private long m_transientBufferGeomStartIndex = -1;

	/**
	 * true if the faces are 1-sided (back faces culled)
	 */
	protected boolean m_faceCulled = true;

	private static final int STRUCTURE_PIVOT_INDEX_CENTRE = 0b1010; // 10
	private static final int STRUCTURE_PIVOT_INDEX_BASE = 0b1011; // 11
	private static final RvPivot[] STRUCTURE_PIVOTS = new RvPivot[] {
			// centre
			new RvPivot(RvPivot.TypePivot.STRUCTURE, "Centre", STRUCTURE_PIVOT_INDEX_CENTRE, 0.0, 0.0, 0.0, false, "",
					true),
			// base
			new RvPivot(RvPivot.TypePivot.STRUCTURE, "Base", STRUCTURE_PIVOT_INDEX_BASE, 0.0, -0.5, 0.0, false, "",
					true) };

	@Override
	public String getMyAppearanceKey() {
		return m_faceCulled ? appSurfaceKeyCullBack : appSurfaceKeyCullNone;
	}

	public Mat4f getCalculatedLocalToWorldTransformationMatrixInverse() {
		return m_calculatedLocalToWorldTransformationMatrixInverse;
	}

	public Mat4f getClonedCollInvMatrix() {
		try {
			return m_collisionMtxInv != null ? (Mat4f) m_collisionMtxInv.clone() : null;
		} catch (Throwable ex) {
			throw rethrow(ex);
		}
	}

	protected RvPrimIndexedMesh getStoredPrim() {
		if (m_persistantPrimitive != null)
			return m_persistantPrimitive;
		// The persistent primitive wins over the weak one. The weak one may already have been
		// collected, in which case the result is null.
		return m_temporaryPrimitive == null ? null : m_temporaryPrimitive.get();
	}

	public void setAppearanceIsCustom(boolean val) {
		m_bAppearanceIsCustom = val;
	}

	public void setTransientBufferGeomStartIndex(long ind) {
		m_transientBufferGeomStartIndex = ind;
	}

	public long getTransientBufferGeomStartIndex() {
		return m_transientBufferGeomStartIndex;
	}

	public void setFaceCulled(boolean val) {
		m_faceCulled = val;
	}

	public void setDoublePrecision_DUM() {
		addMetadata("DOUBLE_PRECISION", "1", false);
	}

	public boolean isDoublePrecision() {
		String str = getStringMetadata("DOUBLE_PRECISION");
		if (str != null) {
			if ("1".equals(str)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void initializeStructurePivots() {
		initializeStructurePivotsWith(STRUCTURE_PIVOTS);
	}

	@Override
	public RvPivot getStructurePivot(int i) {
		// Pivots 0 and 1 follow the current local bounding box: 0 is its centre and 1 its bottom
		// centre. No pivot is returned while the box is invalid.
		if (!RvBoundingBox.isValid(getLocalBoundingBox()))
			return null;
		RvPivot p = super.getStructurePivot(i);
		if (p == null)
			return null;
		switch (i) {
		case 0:
			p.setPosition(getLocalBoundingBox().center());
			return p;
		case 1:
			p.setPosition(getLocalBoundingBox().getBottomCenter());
			return p;
		default:
			return null;
		}
	}

	@Override
	public int selectedPivotIndex() {
		int ind = super.selectedPivotIndex();
		// When nothing is selected, the base pivot (index 1) is selected and stored as the
		// default.
		if (ind == -1) {
			ind = 1;
			setSelectedPivotIndex(ind); // default pivot = base
		}
		return ind;
	}

	/**
	 * Get primitive of the item. 3 possible cases:
	 * <ul>
	 * <li>geom is stored in transient buffer => use transient id and buffer,</li>
	 * <li>geom is in a deported file of the project => we reload it from that file,</li>
	 * <li>geom is stored in database => we read data by using BD info...</li>
	 * </ul>
	 * If the prim has been reloaded => we update its list of appearances<br>
	 * Otherwise we return the stored primitive (if it exists).
	 * 
	 * @return primitive
	 */
	@Nullable
	public RvPrimIndexedMesh getPrimitive() {
		RvPrimIndexedMesh prim = getPrimitiveReloadIfNeeded();
		if (prim != null)
			m_temporaryPrimitive = new WeakReference<>(prim);
		return prim;
	}

	/**
	 * Returns the paths to the roots of the textures we want to use with the {@link RvMeshItem}. There might be several
	 * textures, we return the full set of root paths.
	 * 
	 * @return the paths
	 */
	private Set<Path> getTextureRootPaths() {
		if (m_appearanceInfo == null)
			return null; // no texture
		Set<Path> textureFullPaths = new HashSet<>();
		for (Map.Entry<String, RvAppearanceDescriptor> entry : m_appearanceInfo.entrySet()) {
			RvAppearanceDescriptor appDesc = entry.getValue();
			Path textureSrcFullPath = appDesc != null ? appDesc.getTextureRootPath() : null;
			if (textureSrcFullPath != null)
				textureFullPaths.add(textureSrcFullPath);
		}
		return textureFullPaths;
	}

	// XXXTODO for easy modification, but SHOULD NOT BE LIKE THAT!
	private void performDeportDescriptionAction() {

		// create MSB part
		String filePrefix = String.valueOf(id());
		if (getRelatedProject() == null) {
			logger.error("Item " + getName() + " is attached to no project (not allowed)");
			return;
		}
		String dirDE = getRelatedProject().getDEDirectory();
		String fileOrFolder = dirDE + "/" + filePrefix;
		if (!deportDescriptionInAttachedFile()) {
			File f = new File(fileOrFolder);
			if (f.exists())
				f.delete();
		} else {

			// Items whose range needs double precision are flagged before writing, so the geometry
			// is written and later read with isDoublePrecision() true.
			boolean forceToDoublePrecision = m_innerBB
					.getRangeComplianceType() == RvBoundingBox.RangeComplianceType.RANGE_DOUBLE;

			if (forceToDoublePrecision)
				setDoublePrecision_DUM();

			// Textured meshes always use the folder (MSZ) export, because the flat binary file
			// cannot bring its textures along. Untextured meshes use the single binary file named
			// by the item id.
			boolean bDeportMeshLegacy = DEPORT_MESH_LEGACY;
			if (!RvUtil.isNullOrEmpty(getTextureRootPaths()))
				bDeportMeshLegacy = false;

			if (bDeportMeshLegacy) {
				writeGeometryToFileBinary(fileOrFolder);
			} else {
				// perform export to folder
				Path resultDir = Paths.get(dirDE, filePrefix);
				File f = resultDir.toFile();
				// A flat file left from an earlier legacy deport would block creating a folder
				// with the same name.
				if (f.exists() && f.isFile())
					f.delete();
				RvUtilFile.ensureFolderExists(resultDir);
				RvUtilFile.ensureEmptyDirectory(resultDir, false);

				Path tempFolderPath = resultDir.resolve("_tmp");
				Path filePath = resultDir.resolve(filePrefix);

				RvExportOperation op = new RvExportOperation(this, null, filePath.toFile(), tempFolderPath.toFile(),
						getRelatedProject(), null, true, "MSB", RvSystemDef.get_Version_File_MSB(), null, "",
						Calendar.getInstance().getTime(), "", false, null);
				op.setNotifProgress(null);
				op.export();
				RvUtilFile.deleteDirNotSymLinks(tempFolderPath, true);
			}
		}
	}

	@Override
	public void doneCreating_DUM() {
		makeShapeObsolete();
		calculateInnerFields();
		setFullyCreated(true);
	}

	public RvMeshItem() {
		this(null, null);
	}

	public RvMeshItem(@Nullable RvAppState appState, RvProject project) {
		super(appState, project);
		setItemGroupId_insideCurrentProject(0, false);
	}

	@Override
	public void calculateInnerFields() {
		// compute local bounding box
		Mat4f myMtx = getTransformationMatrix();
		if (myMtx == null)
			return;
		m_BB = new RvBoundingBox();

		if (m_innerBB != null && m_innerBB.isValid()) {
			Point3f P = new Point3f();
			// The world box is built from the 8 transformed corners of the inner box, so it
			// encloses the rotated local box rather than the rotated mesh itself.
			for (int i = 0; i < 8; ++i) {
				P.set(m_innerBB.corner(i));
				myMtx.transform(P);
				m_BB.add(P);
			}
		}

		// compute transformation matrices (recentering, local to world and its inverse)
		Mat4f[] matrices = calculateItemInnerSystemToWorldMatrices(myMtx, m_innerBB);
		if (matrices != null) {
			m_centricAdaptor = matrices[0];
			m_localToWorldTransformationMatrix = matrices[1];
			m_calculatedLocalToWorldTransformationMatrixInverse = matrices[2];
		}

		m_manipulatorSize = 0f;
		m_cartesian = null;
		if (m_BB.isValid()) {

			// Parameters for bounding box
			m_cartesian = new RvCartesianSystem(myMtx);
			m_cartesian.setOrigin(m_BB.center());

			// Example: with an inner box of 2 x 4 x 1 and scale 1, the manipulator size is 0.55 *
			// 4 = 2.2, just over half the largest side.
			m_manipulatorSize = 0.55f * getTransformationScale()
					* (float) Math
							.max(m_innerBB.lengthX(), Math.max(m_innerBB.lengthY(), m_innerBB.lengthZ()));
		}

		updateModelOctreeLink();
	}

	public RvMeshOctree getFaceOctree() {
		if (m_faceOctree == null)
			m_faceOctree = new RvMeshOctree(getPrimitive(), 0.01f);
		if (m_faceOctree == null)
			logger.error("getFaceOctree : face octree is NULL and should not be");
		return m_faceOctree;
	}

	@Override
	public void clearSupportFields() {
		m_faceOctree = null;
	}

	@Override
	@Nullable
	public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture,
			int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored) {
		RvPrimIndexedMesh prim = getPrimitiveReloadIfNeeded();
		if (prim == null)
			return null;
		RvPrimIndexedMesh primCopy = new RvPrimIndexedMesh(null);
		// A copy is returned so callers can change it and set its matrix without touching the
		// item's cached primitive.
		primCopy.clone(prim);
		primCopy.setTransformationMatrix(new Mat4d(getTransformationMatrixByRef()));
		return primCopy;
	}

	@Override
	public boolean canProvideMesh() {
		return true;
	}

	public RvDEItem tryCreatePrimitiveItem() {
		RvPrimIndexedMesh prim = getMesh(false, false, 0, 0, 0, false, false);
		if (prim == null)
			return null;
		RvDEItem primItem = prim.tryCreatePrimitiveItem(getRelatedProject(), true);
		if (primItem == null)
			return null;
		primItem.setDateCreation(new Date());
		primItem.setDateModified(primItem.dateCreation(), false);
		primItem.name(name(), false);
		primItem.setCreatorName(userName());
		primItem.setSiteStructureNodePath(m_siteStructureNodePath, true, false);
		return primItem;
	}

	public static RvPrimIndexedMesh createFusionMesh(List<RvDEItem> items, boolean bWithTexture,
			boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed,
			boolean withTransparency, boolean colored, boolean bOneSingleGroup) {
		if (items == null || items.size() == 0)
			return null;
		RvPrimIndexedMesh theFusion = null;
		RvMessageManager msgMgr = new RvMessageManager();
		for (RvDEItem item : items) {
			RvPrimIndexedMesh mesh = item.getMesh(bWithTexture, bUsingPanoForTextures, precisionTexture,
					maxTextureSizeAllowed, RvAlgoSettings.searchHalfThicknessDefault, withTransparency, colored);
			if (mesh != null) {
				try {
					if (theFusion == null)
						theFusion = new RvPrimIndexedMesh(msgMgr);
					// A mesh that fails to append is logged and skipped, so the result can be
					// partial. It is null when no item provides a mesh.
					theFusion.append(mesh, bOneSingleGroup);
				} catch (Exception e) {
					logger.error("createFusionMesh error : " + Rvlog.toString(e));
				}
			}
		}

		if (theFusion != null)
			theFusion.compile();
		return theFusion;
	}

	@Override
	public Object createGeometryInstance() {
		RvPrimIndexedMesh prim = getPrimitive();
		if (prim == null)
			return null;
		return prim.createGeometry(getName() + " (RvMeshItem)",
				RvAppState.getCurrent().isWireframe() ? false : m_bAppearanceIsCustom,
				RvAppState.getCurrent().isWireframe());
	}

	@Override
	public boolean isPickable() {
		if (super.isPickable() && !isDeviationAnalysisResult())
			return true;
		return false;
	}

	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem) {
		return null;
	}

	@Override
	public int nbVertices() {
		return 0;
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		Mat4f mtx = new Mat4f();
		mtx.setIdentity();
		setDeportDescriptionInAttachedFile_DUM(false);
		m_innerBB = new RvBoundingBox();

		// BASIC FIELDS
		for (String line : lines) {
			// Tags and values are split on "::". Lines without a value leave dataStr empty, and
			// parseInt then throws for the numeric tags.
			String[] tmpSplit = line.split("::");
			String tag = tmpSplit[0];
			String dataStr = "";
			if (tmpSplit.length == 2) {
				dataStr = tmpSplit[1];
			}

			switch (tag) {
			case "TRANSLATION":
			case "AXIS X":
			case "AXIS Y":
			case "AXIS Z":
				RvMatrixTransformation.feedMatrix(tmpSplit, mtx);
				break;
			case "TRIANGLES":
				m_nbTriangles = Integer.parseInt(dataStr.trim());
				break;
			case "INNERBBMIN":
				m_innerBB.add(RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr.trim()));
				break;
			case "INNERBBMAX":
				m_innerBB.add(RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr.trim()));
				break;
			case "POINTS":
				m_nbPoints = Integer.parseInt(dataStr.trim());
				break;
			case "MASTER ID":
				@SuppressWarnings("unused")
				int master = Integer.parseInt(dataStr);
				break;
			case "ATTACHEDFILE":
				// Sets the field directly, overriding the false set at the top, so the geometry
				// below is read from the deported file instead of from these lines.
				deportDescriptionInAttachedFile = true;
				break;
			case "APP IS CUSTOM":
				m_bAppearanceIsCustom = "1".equals(dataStr.trim());
				break;
			case "CULLFACE":
				if (Integer.parseInt(dataStr.trim()) == 0)
					setFaceCulled(false);
				break;
			}
		}

		// The matrix is set before the primitive is compiled, so doneCreating_DUM computes the
		// world bounding box with it.
		setTransformationMatrix_DUM(mtx);

		RvPrimIndexedMesh prim = null;

		if (deportDescriptionInAttachedFile) {
			prim = getPrimitiveFromDeportedFile();

		} else {
			prim = RvPrimIndexedMesh.createPrimitiveFromString(lines, true, null,
					siteStructure != null ? siteStructure.getProject() : null);
		}

		if (prim != null) {
			compileWithThisPrimitive(prim, false);
			memorizePrimIfNeeded(prim);
		}

		doneCreating_DUM();
	}

	public void compileWithThisPrimitive(RvPrimIndexedMesh prim, boolean bCompleteCreation,
			boolean bKeepPrimitivePersistant) {
		compileWithThisPrimitive(prim, bCompleteCreation);
		// Persistence is applied after compiling, which has just cleared m_persistantPrimitive.
		// Without the flag only the weak reference remains.
		if (prim == null)
			return;
		if (bKeepPrimitivePersistant)
			m_persistantPrimitive = prim;
	}

	public void compileWithThisPrimitive(@Nullable RvPrimIndexedMesh prim, boolean bCompleteCreation) {
		// Null is logged and ignored, so the item's previous counts, bounding box and primitive
		// stay unchanged.
		if (prim == null) {
			logger.error(getName() + ": compileWithThisPrimitive needs non-null prim");
			return;
		}
		// Everything derived from the old primitive is reset first, so the counts below start at 0
		// and the octree is rebuilt from the new geometry.
		m_faceOctree = null;
		m_persistantPrimitive = null;
		m_temporaryPrimitive = null;
		m_nbTriangles = 0;
		m_innerBB = new RvBoundingBox();
		m_nbPoints = 0;

		// TEXTURE FIELDS
		m_appearanceInfo = null;

		// custom appearance flag stored in the primitive metadata
		String appIsCustomStr = (String) prim.metadataset.getMetadata("APP IS CUSTOM");
		if (appIsCustomStr != null) {
			if ("1".equals(appIsCustomStr))
				m_bAppearanceIsCustom = true;
		}

		// GEOMETRY FIELDS
		Point3[] geomCoords = prim.tabVerticesLocal;
		// Without vertices, the method returns with the counts at 0, no stored primitive and no
		// doneCreating_DUM call, even when bCompleteCreation is true.
		if (geomCoords == null)
			return;

		for (int k = 0; k < geomCoords.length; k++)
			m_innerBB.add(geomCoords[k]);
		m_nbPoints += geomCoords.length;

		for (RvIndexedGroup group : prim.indexedGroups) {

			// Loop on the faces of the group
			for (RvIndexedFace face : group.faces) {
				// Assumes fan triangulation: a face with n vertices counts as n-2 triangles, so a
				// quad adds 2.
				m_nbTriangles += face.vertexIndices.size() - 2;
			}
		}

		// TEXTURE FIELDS
		if (prim.appearanceInfo != null) {
			m_appearanceInfo = new HashMap<>();
			m_appearanceInfo.putAll(prim.appearanceInfo);
		}
		m_temporaryPrimitive = new WeakReference<RvPrimIndexedMesh>(prim);

		if (bCompleteCreation)
			doneCreating_DUM();
	}

	@Override
	public List<String> getMyInnerDescription() {
		return getMyInnerDescription(false, 0);
	}

	@SuppressWarnings("unused")
	private List<String> getMyInnerDescription(boolean bCheckCapacity, int maxCapacityAllowed) {
		int nbCharacters = 0;
		// preparation
		List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrix());

		if (!deportDescriptionInAttachedFile()) {
			RvPrimIndexedMesh prim = getPrimitive();
			// append prim
			int lineSeparatorLength = "\n".length();
			// first, get number of characters already present
			for (String str : lines) {
				nbCharacters += str.length() + lineSeparatorLength;
			}

			if (prim != null) {
				nbCharacters = prim.appendPrimitive(lines, nbCharacters, lineSeparatorLength, bCheckCapacity,
						maxCapacityAllowed);
			}

			if (bCheckCapacity && nbCharacters == -1)
				return null;
		} else {
			lines.add("ATTACHEDFILE:: 1");
			lines.add("TRIANGLES::" + m_nbTriangles);
			lines.add("POINTS::" + m_nbPoints);
			if (m_bAppearanceIsCustom)
				lines.add("APP IS CUSTOM:: 1");
			lines.add("INNERBBMIN:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(m_innerBB.min()));
			lines.add("INNERBBMAX:: " + RvIoBinaryRV3D.writeCoordinatesMotorToReal(m_innerBB.max()));

		}
		if (!m_faceCulled)
			lines.add("CULLFACE::0");
		return lines;
	}

	private String getMyDescription(boolean bCheckCapacity, int maxCapacityAllowed) {
		List<String> lines = getMyInnerDescription(bCheckCapacity, maxCapacityAllowed);
		if (lines == null)
			return null;
		List<String> displayInfo = getMyDisplayDescription();
		if (!RvUtil.isNullOrEmpty(displayInfo))
			lines.addAll(displayInfo);
		return String.join("\n", lines);
	}

	@Override
	public void prepareHeavySpecificDataModifiedEvent() {
		// a non-transient item whose description is too large gets deported into an attached file
		if (!deportDescriptionInAttachedFile() && !RvDE.isTransient(this)) {
			// Descriptions of this many characters or more are written to an attached file. A null
			// description means the capacity check stopped early and also forces deporting.
			int maxAllowedStringSize = 31672;
			String description = getMyDescription(true, maxAllowedStringSize);
			if (description == null || description.length() >= maxAllowedStringSize)
				setDeportDescriptionInAttachedFile_DUM(true);
		}
		// Runs even when nothing was just switched: it deletes a leftover file when the item is
		// not deported, and rewrites it when it is.
		performDeportDescriptionAction();
	}

	@Override
	public void resumeGhostMode() {
	}

	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
		return false;
	}

	@Override
	public void setInsertVertexMode(boolean val) {
	}

	public Point3f getClosestPoint_raw(double x, double y, double z) {

		if (m_innerBB == null)
			return null;

		// get coordinates in object base
		Mat4f myMtxInverse = getTransformationMatrixInverse();
		Point3f Plocal = new Point3f((float) x, (float) y, (float) z);
		myMtxInverse.transform(Plocal);

		// get inner point (local)
		Point3d closestPointLocal = m_innerBB.getClosestPoint_raw(Plocal.x, Plocal.y, Plocal.z);

		// compute closest point in world coords
		Point3f closestPoint = new Point3f(closestPointLocal.xf(), closestPointLocal.yf(), closestPointLocal.zf());
		Mat4f myMtx = getTransformationMatrix();
		myMtx.transform(closestPoint);

		return closestPoint;
	}

	@Override
	public double distanceToSigned_raw(double x, double y, double z) {
		if (!RvBoundingBox.isValid(m_innerBB))
			return Double.POSITIVE_INFINITY;
		// get coordinates in object base
		Mat4f myMtxInverse = getTransformationMatrixInverseByRef();
		Point3f Plocal = new Point3f((float) x, (float) y, (float) z);
		myMtxInverse.transform(Plocal);

		double dInner = Double.POSITIVE_INFINITY;
		// Meshes at or above the threshold use the inner bounding box instead of the face octree,
		// which avoids building an octree over many vertices.
		if (nbPoints3DHR() < NBPOINTS_HUGE_MESH_THRESHOLD) {
			RvMeshOctree faceOctree = getFaceOctree();
			if (faceOctree != null)
				dInner = faceOctree.distanceToSigned(Plocal.x, Plocal.y, Plocal.z);
		} else
			dInner = m_innerBB.distanceToSigned_raw(Plocal.x, Plocal.y, Plocal.z);

		// virtual element
		if (Math.abs(dInner) == Double.POSITIVE_INFINITY)
			return dInner;

		// The distance is measured in local units, so it is multiplied by the transformation scale
		// to give a world distance.
		return getTransformationScale() * dInner;
	}

	@Override
	public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir) {
		if (!isValid())
			return null;

		RvMeshOctree faceOctree = getFaceOctree();
		if (faceOctree == null || faceOctree.getRoot() == null)
			return super.getRayCastedSurfaceElement_raw(eye, dir);

		// Warning: MUTABLE OBJECTS could be modified !
		Mat4f myMtxInverse = getTransformationMatrixInverseByRef();
		Point3d eyeLocal = RvMatrixTransformation.getTransformed(eye, myMtxInverse);
		Vector3d dirLocal = RvMatrixTransformation.getTransformed(dir, myMtxInverse);

		RvCartesianSystem cartesianInLocal = new RvCartesianSystem();
		cartesianInLocal.setOrigin(eyeLocal);
		Vector3d axisZ = new Vector3d(dirLocal);
		// The canvas's vertical axis is set opposite to the ray direction.
		axisZ.negate();
		cartesianInLocal.setVerticalAxis(axisZ, false);

		// A tiny 10x10 virtual canvas looking along the ray lets the octree's pick routine be
		// reused for a single ray cast.
		int canvasSize = 10;
		double pixelSize = 1e-3;
		RvCanvas3DSupportFields supportFields = new RvCanvas3DSupportFields(null, 1.0e-2, Double.POSITIVE_INFINITY,
				canvasSize, canvasSize, cartesianInLocal, pixelSize);

		Predicate<RvOctreeNode> predicate = node -> {
			if (node.getNodeType() == 1)
				return true;
			return false;
		};

		List<RvPickPointInfo> pis = faceOctree.getRoot().getPickResults(supportFields, predicate, null,
				getTransformMatrix_4d(), true, 0);

		if (RvUtil.isNullOrEmpty(pis))
			return null;

		// Only the first pick result is used. Its record is recolored with the item's basis color,
		// or 0 when there is none.
		IRvMutableSpatialIndexingRecord rec = (IRvMutableSpatialIndexingRecord) pis.get(0).getRecord();
		if (rec == null)
			return null;

		rec.setColor(getBasisColor() != null ? getBasisColor().getRGB() : 0);
		return rec;
	}

	@Override
	public boolean selectOverlay(int pixelPoxX, int pixelPosY, RvCanvas3D canvas) {
		return false;
	}

	@Override
	public String type() {
		return "Mesh";
	}

	@Override
	public String contextDependentType() {
		return type();
	}

	@Override
	public int nbPoints3DHR() {
		return m_nbPoints;
	}

	@Override
	public int nbTriangles3DHR() {
		return m_nbTriangles;
	}

	@Override
	public int nbPoints3DInShape() {
		return m_nbPoints;
	}

	@Override
	public int nbTriangles3DInShape() {
		return m_nbTriangles;
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public Map<IProperty, String> getHeadersCSV() {
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		vHeaders.put(MeshProperty.NUM_VERTICES, RvTranslation.getString("Items.ttc.NbPoints"));
		return vHeaders;
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings() {
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();
		RvUtilFormat.addStringMapExport(MeshProperty.NUM_VERTICES, m_nbPoints, vValues);
		return vValues;
	}

	@Override
	public int getPrimitiveTypeRVM() {
		return 11;
	}

	@Override
	public List<String> stringForExportRVM_Specific() {
		// Get inner unscaled data
		RvPrimIndexedMesh prim = getPrimitiveReloadIfNeeded();
		int nbGroups = (prim == null || prim.indexedGroups == null) ? 0 : prim.indexedGroups.size();

		if (nbGroups == 0)
			return null;

		// return to mm scale
		float scaleRatio = 1000.0f * getTransformationScale();

		Point3[] verticesLocal = prim.tabVerticesLocal;
		Vector3f[] normalsLocal = prim.tabNormalsLocal;

		if (verticesLocal == null) {// this should not happen
			return null;
		}

		List<String> linesSpecific = new ArrayList<>();

		// CREATE COORDS, FACES AND NORMALS

		linesSpecific.add("\t " + nbGroups);
		for (RvIndexedGroup g : prim.indexedGroups) {
			if (g.faces == null)
				continue;
			// number of faces of the group
			linesSpecific.add("\t " + g.faces.size());

			for (RvIndexedFace face : g.faces) {

				int nbPts = face.vertexIndices.size();
				linesSpecific.add("\t " + nbPts);

				for (int k = 0; k < nbPts; k++) {

					// Writing Coordinates
					Point3 pt = verticesLocal[face.vertexIndices.get(k)];
					linesSpecific.add("\t " + String.format(Locale.US, "%.2f", pt.xd() * scaleRatio) + "\t"
							+ String.format(Locale.US, "%.2f", pt.yd() * scaleRatio) + "\t"
							+ String.format(Locale.US, "%.2f", pt.zd() * scaleRatio));

					if (normalsLocal != null && face.normalIndices != null) {
						Vector3f normal = normalsLocal != null ? normalsLocal[face.normalIndices.get(k)] : null;
						linesSpecific.add("\t " + String.format(Locale.US, "%.7f", normal.x) + "   "
								+ String.format(Locale.US, "%.7f", normal.y) + "\t"
								+ String.format(Locale.US, "%.7f", normal.z));
					}
				}
			}
		}
		return linesSpecific;
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			// first write specific info

			RvMatrixTransformation.writeBinary(getTransformationMatrixByRef(), params.getDataOut(),
					params.getVersionId(), params.getFormat());
			// The master id is left out for the "light" format. readBinarySpecificData and
			// getPrimitiveFromBuffer skip it under the same condition, so the check must stay in
			// step on both sides.
			if (!params.getFormat().equals("light"))
				params.getDataOut().writeInt(-1); // master writing ...

			// get prim and write its geometry
			writeGeometryToFileBinary(params.getDataOut());

		} catch (Exception e) {
			logger.error(getName() + ": unable to write binary file " + params.getOutputDirectory() + " => "
					+ e.getMessage());
		}
	}

	private void writeGeometryToFileBinary(String filename) {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		DataOutputStream dos = null;
		try {
			fos = new FileOutputStream(filename);
			bos = new BufferedOutputStream(fos);
			dos = new DataOutputStream(bos);
			writeGeometryToFileBinary(dos);
			dos.close();
		} catch (Exception e) {
			logger.error(getName() + ": unable to write to file " + filename + " => " + e.getMessage());
		}
	}

	private void writeGeometryToFileBinary(DataOutputStream dos) {
		RvPrimIndexedMesh prim = null;
		try {
			prim = getPrimitiveReloadIfNeeded();
		} catch (Exception e) {
			logger.error(Rvlog.toString(e));
			return;
		}
		if (prim != null)
			prim.writeGeometryToFileBinary(dos, false, isDoublePrecision(), getName(), m_pathIndirectionMap);
		else
			logger.error(getName() + ": unable to write prim to binary file!");
	}

	@Override
	protected boolean readBinarySpecificData(DataInputStream dis, String versionId, String format,
			@Nullable Path textureRootPath) {

		try {
			Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);
			setTransformationMatrix_DUM(mtx);
			if (!RvUtil.stringEqual("light", format, false))
				RvIoBinaryRV3D.readInt(dis, "masterItemId");
		} catch (Exception e) {
			logger.error("readBinary of Mesh had an error : " + e.getMessage());
			return false;
		}
		setDeportDescriptionInAttachedFile_DUM(false);
		m_bAllowTexture = true;

		long startIndexGeometry = -1;
		// The geometry's byte offset can only be known when the stream counts bytes, so it is
		// recorded for transient reloading only in that case.
		if (dis instanceof CountingDataInputStream) {
			CountingDataInputStream cdis = (CountingDataInputStream) dis;
			startIndexGeometry = cdis.getByteCount();
			setTransientBufferGeomStartIndex(startIndexGeometry);
		}

		RvPrimIndexedMesh prim = RvPrimIndexedMesh.createPrimitiveFromFileBinary(dis, m_bAllowTexture,
				isDoublePrecision(), textureRootPath, getName());

		// Passes true, so doneCreating_DUM runs after the counts and inner bounding box are
		// rebuilt.
		compileWithThisPrimitive(prim, true);

		return true;
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		return readBinarySpecificData(dis, versionId, format, null);
	}

	@Override
	public void readSpecificAdditionalInfo(String[] lines) {
		if (RvUtil.isNullOrEmpty(lines))
			return;
		for (int ctr = 0; ctr < lines.length; ctr++) {
			String line = lines[ctr];
			if (line.contains("CULL")) {
				String[] tmpSplit = line.split("::");
				if (tmpSplit.length > 1) {
					if (Integer.parseInt(tmpSplit[1].trim()) == 0)
						m_faceCulled = false;
				}
			}
		}
	}

	@Override
	public String getSpecificAdditionalInfo() {
		// Only the non-default state is stored: culled faces write nothing and non-culled faces
		// write "CULL::0", which readSpecificAdditionalInfo reads back.
		return m_faceCulled ? null : "CULL::0";
	}

	@Override
	public Mat4f getLocalToWorldTransformationMatrix() {
		return m_localToWorldTransformationMatrix;
	}

	@Override
	public void setLocalToWorldTransformMatrix_DUM(Mat4f mtx) {
		// The inverse is recomputed in place from the new matrix. The item's total transform is
		// local-to-world times the recentering matrix, in that order.
		m_localToWorldTransformationMatrix.set(mtx);
		m_calculatedLocalToWorldTransformationMatrixInverse.set(m_localToWorldTransformationMatrix);
		m_calculatedLocalToWorldTransformationMatrixInverse.invert();

		// total matrix = local to world * recentering matrix
		Mat4f totalMtx = new Mat4f(m_localToWorldTransformationMatrix);
		totalMtx.mul(m_centricAdaptor);
		setTransformationMatrix_DUM(totalMtx);
	}

	@Override
	public float getManipulatorSize() {
		return m_manipulatorSize;
	}

	@Override
	public Point3f[] getEdge(int index, boolean bInLocalSystem) {
		return null;
	}

	@Override
	public ArrayList<Point3f> getFace(int index, boolean bInLocalSystem) {
		return null;
	}

	@Override
	public boolean hasCartesianSystemForEdition() {
		if (m_cartesian != null)
			return true;
		return false;
	}

	@Override
	public RvCartesianSystem getUnitScaledInnerCartesianSystem() {
		return m_cartesian;
	}

	// -----------------------------------------------------------------
	// SPECIFIC ELEMENTS FOR EXPORT TO RVM FILE
	//
	// -----------------------------------------------------------------

	@Override
	public Mat4f getCartesianForExportRVM() {
		Mat4f matInnerToDataUnitScaled = getTransformationMatrix();
		// getTransformationMatrix is assumed to return a copy here, since the scale is then forced
		// to 1 in place.
		matInnerToDataUnitScaled.setScale(1);
		return matInnerToDataUnitScaled;
	}

	@Override
	public RvBoundingBox getInnerBoundingBoxForExportRVM() {
		RvBoundingBox BBinnerInCart = m_innerBB.getTransformedBoundingBox(new Mat4d(getCartesianForExportRVM()));
		Point3d bbminInCart = BBinnerInCart.min();
		Point3d bbmaxInCart = BBinnerInCart.max();
		bbminInCart = RvTransformations.motorToReal(bbminInCart);
		bbmaxInCart = RvTransformations.motorToReal(bbmaxInCart);
		RvBoundingBox BBinnerInCartReal = new RvBoundingBox();
		BBinnerInCartReal.add(bbminInCart);
		BBinnerInCartReal.add(bbmaxInCart);
		return BBinnerInCartReal;
	}

	// -----------------------------------------------------------------
	// SPECIFIC FOR TRANSIENT MODE
	//
	// -----------------------------------------------------------------

	/**
	 * Get the primitive having several states:
	 * <ul>
	 * <li>if prim is already in memory => nothing to do,</li>
	 * <li>if the geometry is in a transient buffer => reload the geometry in memory,</li>
	 * <li>if the geometry is located in a deported file, just reload it,</li>
	 * <li>if the geometry is in the database, reload it in memory,</li>
	 * <li>no geometry to reload (can hardly envision this situation!).</li>
	 * </ul>
	 * If the function reloads the geometry from a file or the database, it is memorized in the item (unless there is a
	 * transient buffer for the geometry).
	 */
	@Nullable
	private RvPrimIndexedMesh getPrimitiveReloadIfNeeded() {

		// (if prim already stored in RAM)
		RvPrimIndexedMesh prim = getStoredPrim();
		if (prim != null)
			return prim;

		// reload geometry from the transient buffer
		prim = getPrimFromTransient();
		if (prim == null) {
			prim = getPrimFromAttachedFile(); // geometry could be in a file
			if (prim == null) // geometry could be in the DB
				prim = getPrimFromDB();
			memorizePrimIfNeeded(prim);
		}

		if (prim == null) {
			logger.error("Item " + getName() + ", id  " + id() + " : unable to get the geometry!");
			return null;
		}

		// The item's appearance table is put on every returned primitive, so texture path changes
		// made on the item reach the mesh. The map is shared with the primitive, not copied.
		prim.appearanceInfo = m_appearanceInfo;
		return prim;
	}

	// ------------------------------------------------------------
	// Management of memorization of prim in the item itself
	//
	// ------------------------------------------------------------

	public void memorizePrimIfNeeded(@Nullable RvPrimIndexedMesh prim) {
		if (prim == null) {
			logger.error("Item " + getName() + " memorizePrimIfNeeded must " + "NOT be null.");
			return;
		}
		// Items backed by a transient buffer keep no strong reference to the primitive, so it can
		// be freed and re-read from the buffer later.
		if (!hasValidTransientInfo())// (unless there is a transient buffer for
										// the geom...)
			m_persistantPrimitive = prim;
		else
			m_persistantPrimitive = null;
		// The weak reference always points to the same primitive as the persistent one, or is
		// null. This stops getStoredPrim from returning a stale primitive.
		m_temporaryPrimitive = m_persistantPrimitive != null ? new WeakReference<>(m_persistantPrimitive) : null;
	}

	// ------------------------------------------------------------
	// Management of objects from files
	//
	// ------------------------------------------------------------

	/**
	 * returns the primitive in the file attached to the meshitem, null if nothing is available
	 *
	 * @return primitive
	 */
	public RvPrimIndexedMesh getPrimFromAttachedFile() {
		if (!deportDescriptionInAttachedFile())
			return null;
		return getPrimitiveFromDeportedFile();
	}

	/**
	 * Reload the geometry that has been deported into a file
	 * 
	 * @return primitive
	 */
	private RvPrimIndexedMesh getPrimitiveFromDeportedFile() {
		RvPrimIndexedMesh prim = null;
		String dirDE = getRelatedProject() != null ? getRelatedProject().getDEDirectory() : null;
		if (dirDE == null)
			return null;
		// A plain file named by the id is the legacy binary layout. A folder with that name holds
		// an MSZ export, which is re-imported without the database or transient data, and the
		// first mesh item found in it supplies the geometry.
		if (RvUtilFile.isExistingFile(Paths.get(dirDE, String.valueOf(id())))) {// old-style
																				// mesh
			Path filePath = Paths.get(dirDE, String.valueOf(id()));
			prim = RvPrimIndexedMesh.createPrimitiveFromFileBinary(filePath.toFile(), m_bAllowTexture,
					isDoublePrecision(), null, getName());
		} else if (RvUtilFile.isExistingDirectory(Paths.get(dirDE, String.valueOf(id())))) {// new-style
																							// mesh
			Path filePath = Paths.get(dirDE, String.valueOf(id()), String.valueOf(id()) + RvUtilFormat.EXT_MSZ
					.getDotExt());

			if (RvUtilFile.isExistingFile(filePath)) {
				RvImportOperation importer = new RvImportOperation(RvAppState.getCurrent(), filePath.toFile());
				// fake group
				RvGroupStructure tmpGroupStruct = new RvGroupStructure(false, null);
				importer.setFatherGroupNode(tmpGroupStruct.root());

				importer.setStoreInDB(false);
				importer.setAddTransientDataToProject(false);
				importer.setWriteTransientData(false);
				importer.setAddToDE(true);
				importer.setNotif(NoNotificationAtAll.NO_NOTIF);
				RvIoBinaryRV3D io = new RvIoBinaryRV3D(RvAppState.getCurrent(), importer.getNotif());

				RvDEItemGroup loadedGroup = io.load(importer);

				// retrieve the mesh item that has the mesh from it
				RvMeshItem[] theMeshInTheFilePtr = new RvMeshItem[1];
				loadedGroup.forAllItemsRecursive(item -> {
					if (theMeshInTheFilePtr[0] == null && item instanceof RvMeshItem)
						theMeshInTheFilePtr[0] = (RvMeshItem) item;
				});
				RvMeshItem theMeshInTheFile = theMeshInTheFilePtr[0];
				prim = theMeshInTheFile != null ? theMeshInTheFile.getMesh() : null;
			}
		}

		return prim;
	}

	@Nullable
	private RvPrimIndexedMesh getPrimFromTransient() {
		if (!hasValidTransientIndex())
			return null;

		RvTransientData transientData = getRelatedTransientData();
		if (transientData != null)
			return getPrimitiveFromBuffer(transientData.buffer, getTransientBufferStartIndex(),
					transientData.versionId, transientData.internalFormat, getTextureRootPath());
		return null;
	}

	public boolean hasValidTransientIndex() {
		if (getTransientBufferStartIndex() == -1 || getTransientBufferSpecificStartIndex() == -1)
			return false;
		return true;
	}

	public boolean hasTransientData() {
		if (getRelatedTransientData() != null)
			return true;
		return false;
	}

	/**
	 * Has valid transient properties
	 *
	 * @return true if both {@link #hasValidTransientIndex()} and {@link #hasTransientData()} return true.
	 */
	public boolean hasValidTransientInfo() {
		if (hasValidTransientIndex() && hasTransientData())
			return true;
		return false;
	}

	@Nullable
	private RvPrimIndexedMesh getPrimFromDB() {

		Optional<RvPrimIndexedMesh> optionalPrim = Optional.ofNullable(getGroup())
				.map(RvDEItemGroup::getDE)
				.map(de -> de.getItemSpecificData((int) id()))
				.map(specificData -> {
					List<String> displayInfo = new ArrayList<>();
					List<String> pivotInfo = new ArrayList<>();
					List<String> innerFields = new ArrayList<>();
					dispatchInfo(specificData, displayInfo, pivotInfo, innerFields);
					return RvPrimIndexedMesh.createPrimitiveFromString(innerFields, m_bAllowTexture, null, getRelatedProject());
				});

		if (optionalPrim.isPresent()) {
			return optionalPrim.get();
		}

		logger.warn("The primitive for '{}' ({}) has not been found in the base!", getName(), id());
		return null;
	}

	/**
	 * get the item in the buffer at given location
	 *
	 * @return primitive
	 */
	@Nullable
	private RvPrimIndexedMesh getPrimitiveFromBuffer(byte[] buffer, long startPtr, String versionId, String internalFormat, @Nullable Path textureRootPath) {

		// go to start pointer in buffer
		if (buffer == null)
			return null;

		ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
		DataInputStream dis = new DataInputStream(bis);

		int masterItemId = -1;
		try {
			// correctly set start pointer in buffer
			dis.skip(startPtr);
			readBinaryGeneric(dis, versionId, internalFormat, true);
		} catch (Exception e) {
			logger.error("Unable to correctly set start pointer in buffer " + getName());
			return null;
		}

		// The matrix and master id are read only to move past them. The written layout is matrix,
		// then master id (except in "light" format), then geometry, as in writeBinarySpecificData.
		try {// we re-use the reading of the binary data but to skip it
			RvMatrixTransformation.readBinary(dis, true);

			if (internalFormat == null || !"light".equals(internalFormat))
				masterItemId = RvIoBinaryRV3D.readInt(dis, "masterItemId");
		} catch (Exception e) {
			logger.error("item " + getName() + " : " + "Unable to retrieve geometry from buffer");
			return null;
		}

		// -1 is the only master id ever written, so any other value means the stream is not
		// aligned with the expected layout and the geometry is not read.
		if (masterItemId != -1) {
			logger.error("item " + getName() + " : Unable to retrieve geometry => masterItemId = " + masterItemId);
			return null;
		}

		return RvPrimIndexedMesh.createPrimitiveFromFileBinary(dis, m_bAllowTexture, isDoublePrecision(),
				textureRootPath, getName());
	}

	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {

		if (isDistanceAutoCheck() && getRelatedDE() != null) {
			List<RvDEItem> anchors = getRelatedDE().getItemsOfType(3201);
			if (anchors != null) {

				double distanceThreshold = 5.0;

				for (RvDEItem anchorPoint : anchors) {

					if (anchorPoint instanceof RvPointItem) {
						RvPointItem pointItem = (RvPointItem) anchorPoint;
						Point3f anchor = pointItem.getCenter();
						Point3f anchorInDataSys = RvProjectManager.getPoint(anchor, pointItem.getRelatedProject(),
								this.getRelatedProject());
						Point3f closestPoint = getClosestPoint_raw(anchorInDataSys.x, anchorInDataSys.y,
								anchorInDataSys.z);
						double d = RvUtilGeom.distance(anchorInDataSys, closestPoint);
						if (d < distanceThreshold) {

							Point3d anchorInCommonSys = IRvProject.data2Common(anchorInDataSys, getRelatedProject());
							Point3d closestPointInCommonSys = IRvProject.data2Common(closestPoint, getRelatedProject());

							RvUtilJava2D.drawSegment(anchorInCommonSys.x, anchorInCommonSys.y, anchorInCommonSys.z,
									closestPointInCommonSys.x, closestPointInCommonSys.y, closestPointInCommonSys.z,
									true, true, 1e-2, true, true, Color.red, Color.red, null, null, null, null, canvas,
									draw);

							RvUtilJava2D.drawDistanceInfo(
									anchorInCommonSys, closestPointInCommonSys, 1e-2,
									Color.red, canvas, draw);

						}
					}

				}
			}
		}

		super.drawOverlay(canvas, draw);
	}

	@Override
	public boolean needOptimisationOCL() {
		return false;
	}

	public RvPartition getGPUPartition(float fThreshold) {
		RvPartition hPartition = new RvPartition(this, fThreshold);

		// valide si la partition est coherente
		// vérification si points existent
		if (hPartition.m_prim == null || hPartition.m_prim.indexedGroups.isEmpty() || !hPartition.m_prim.hasVertices()) {
			logger.error("Mesh has no faces to partition!");
			return null;
		}

		hPartition.createTopology();
		// The inverse collision matrix has to be set before the cells are populated and before the
		// stream methods run, because they transform every vertex with it when it is not null.
		m_collisionMtxInv = hPartition.calcCollInvMatrix();
		hPartition.populateCells();

		// The partition's primitive is memorized, so m_persistantPrimitive is filled for
		// getItemSizeInnerOCL and serializeInnerOCL. When a valid transient buffer exists it is
		// cleared instead, and both methods then report nothing to send.
		memorizePrimIfNeeded(hPartition.m_prim);

		// Traite la liste des cellules pour aligner
		hPartition.fillBuffers();
		return hPartition;
	}

	/**
	 * Returns necessary size in nFloats
	 * 
	 * @return size
	 */
	@Override
	public int getItemSizeInnerOCL() {

		int nFloatsPerVertex = 3;
		int nVerticesConst = 3;
		// The two leading ints are the constant vertex count and the face count written by
		// serializeInnerOCL. Each triangle costs 3 vertices times 3 floats = 9 units and a quad
		// costs 2 triangles = 18, so a mesh with one triangle and one quad needs 2 + 9 + 18 = 29
		// units.
		int iTotal = 2; // offset, count

		if (m_persistantPrimitive == null || m_persistantPrimitive.indexedGroups.isEmpty()
				|| !m_persistantPrimitive.hasVertices())
			return 0;

		for (RvIndexedGroup g : m_persistantPrimitive.indexedGroups) {
			if (nVerticesConst != 0) {
				for (RvIndexedFace face : g.faces) {
					int nVert = face.vertexIndices.size();
					// Faces with more than 4 vertices add nothing to the size and are only logged.
					// The stream methods write nothing for them either, so the byte check can
					// still pass while such faces are dropped.
					if (nVert <= 4) {
						iTotal += (nVert - 2) * nVerticesConst * nFloatsPerVertex;
					} else {
						logger.error(String.format(
								"Mesh.getOCLBufferSize: face with %d vertices not supported!", nVert));
					}
				}
			} else {
				for (RvIndexedFace face : g.faces) {
					iTotal += 1 + face.vertexIndices.size() * nFloatsPerVertex;
				}
			}
		}
		return iTotal;
	}

	@Override
	public boolean serializeInnerOCL(ByteBuffer buff) {
		// Returns false without writing when the size is 0, so callers can skip items that have no
		// persistent primitive, no groups or no vertices.
		int buffLength = getItemSizeInnerOCL();
		if (buffLength == 0)
			return false;
		int iStartBytes = buff.position();

		if (m_persistantPrimitive == null || m_persistantPrimitive.indexedGroups.isEmpty()
				|| !m_persistantPrimitive.hasVertices())
			return false;

		Point3d[] verticesLocal = m_persistantPrimitive.tabVerticesLocal;

		// On écrit les données au format flat GPU
		// On commence par le nombre de vertices uniformes
		int nVerticesConst = 3;
		buff.putInt(nVerticesConst);

		// Ensuite le nombre total de faces à partir du début de ce bloc
		int nTotFaces = 0;
		// Saves the position of the face-count slot: a 0 is written now and the real count is
		// patched in after streaming, then the position is restored to pEnd.
		int pFace = buff.position();
		buff.putInt(nTotFaces);

		// On les parcourt et on détermine si triangles ou quads
		for (RvIndexedGroup g : m_persistantPrimitive.indexedGroups) {
			for (RvIndexedFace face : g.faces) {
				int nbPts = face.vertexIndices.size();
				if (nVerticesConst == 0) {
					// Nombre de pts dans cette face
					buff.putInt(nbPts);
				}
				if (nbPts == 3) {// streaming d'un triangle seul
					nTotFaces += streamTriangleSimple(buff, verticesLocal, face);
				} else {// streaming d'un quadrilatère
					nTotFaces += streamFaceTriangulize(buff, verticesLocal, face);
				}
			}
		}

		// Si une erreur survient les varibales nTotFaces et position seront
		// différentes
		// Et retourne donc faux

		// Saves the pointer to be at the end again
		int pEnd = buff.position();

		// Inserts Correct count of faces
		buff.position(pFace);
		buff.putInt(nTotFaces);

		buff.position(pEnd);

		// getItemSizeInnerOCL counts 4-byte units (ints and floats), so the expected byte count is
		// four times that value. A mismatch means a face was skipped or cut short while streaming.
		int shouldBeBytes = buffLength * 4;
		int iWroteBytes = buff.position() - iStartBytes;
		if (shouldBeBytes != iWroteBytes) {
			logger.error(String.format("Wrote %d bytes, but should have been %d bytes.", iWroteBytes, shouldBeBytes));
			return false;
		}

		// temporaire mais donne une idée d'erreur sur la partition si 0 faces
		if (nTotFaces == 0) {
			logger.error("serializetoGPUBuffer: Mesh has 0 faces!");
		}

		logger.debug(String.format("Serialized mesh with %d faces.", nTotFaces));
		return true;
	}

	// Cuts a face into triangles and writes it to a voxelIndexBuffer buffer by
	// using acceleration Matrix on the fly
	// pour face à 4 coins
	private int streamFaceTriangulize(ByteBuffer buff, Point3d[] verticesLocal, RvIndexedFace face) {
		int nVert = face.vertexIndices.size();
		if (nVert != 4) {
			logger.error(
					"streamFaceTriangulize: Face has " + nVert + " vertices! Only quads are supported currently");
			return 0;
		}

		Point3f[] p = new Point3f[nVert];

		// Triangle numbers for Triangulation, independant of face vertices
		int[] triangleIndices = new int[] { 0, 1, 2, 2, 3, 0 };

		// For each index of the triangle
		// Faster than flatMap
		for (int k : triangleIndices) {
			if (p[k] == null) { // not already created
				p[k] = new Point3f(verticesLocal[face.vertexIndices.get(k)]);
				// Convertit les coordonnées en locale si besoin
				if (m_collisionMtxInv != null)
					m_collisionMtxInv.transform(p[k]);
			}

			try {
				buff.putFloat(p[k].x).putFloat(p[k].y).putFloat(p[k].z);
			} catch (Exception ex) {
				logger.error("volParamBuffer overflow.");
				return 0;
			}
		}
		// Always 2 here, because only 4-vertex faces reach this line.
		return nVert - 2; // les OCL vont traiter les triangles à partir du nouveau block
	}

	// Streams out 1 triangle with 3 coords only
	private int streamTriangleSimple(ByteBuffer buff, Point3d[] verticesLocal, RvIndexedFace face) {
		for (int k = 0; k < 3; k++) {
			Point3f p = new Point3f(verticesLocal[face.vertexIndices.get(k)]);

			// Convertit les coordonnées en locale si besoin
			if (m_collisionMtxInv != null)
				m_collisionMtxInv.transform(p);

			try {
				buff.putFloat(p.x).putFloat(p.y).putFloat(p.z);
			} catch (Exception ex) {
				logger.error(String.format("volParamBuffer overflow."));
				return 0;
			}
		}
		return 1; // les OCL vont traiter les triangles à partir du nouveau block
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(MeshProperty.values()));
	}

	@Override
	public Object getValue(IProperty prop) {
		MeshProperty propMesh = prop.as(MeshProperty.class);
		if (propMesh == null)
			return super.getValue(prop);

		switch (propMesh) {
		case NUM_VERTICES:
			return m_nbPoints;
		case NUM_TRIANGLES:
			return m_nbTriangles;
		default:
			logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
			return null;
		}
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		MeshProperty propMesh = prop.as(MeshProperty.class);
		// Vertex and triangle counts come from the geometry and cannot be set. The method returns
		// false for them.
		if (propMesh == null)
			return super.setValueDirect(prop, newValue, bFireEvents);

		switch (propMesh) {
		case NUM_VERTICES:
		case NUM_TRIANGLES:
			return false;
		default:
			logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
			return false;
		}
	}

	@Override
	public void freeUnecessaryGeometry() {
		m_temporaryPrimitive = null;
		// Drops only the weak reference. freeMemorizedGeometry also drops the persistent
		// primitive, so the next access reloads it.
		super.freeUnecessaryGeometry();
	}

	@Override
	public void freeMemorizedGeometry() {
		freeUnecessaryGeometry();
		m_persistantPrimitive = null;
		super.freeMemorizedGeometry();

	}

	// WARNING: keep in mind that source textures could be all different, in that case, the compilation means that all
	// textures MUST be copied in the same local folder ....
	@Override
	public void copyTexturesInLocalFolder(Map<Path, Path> pathIndirectSrcToDestMap, File zipFile, Path exportTmpFolder,
			Path textureSubFolder, boolean bCompile) {

		if (exportTmpFolder == null || zipFile == null)
			return;
		Set<Path> texturePaths = getTextureRootPaths();
		if (RvUtil.isNullOrEmpty(texturePaths))
			return;
		boolean bSomethingWasDone = false;

		for (Path srcTexturePathAndName : texturePaths) {
			// The shared map ensures each source texture is copied only once across items. Later
			// items reuse the destination path that was recorded first.
			Path destSubPathAndName = pathIndirectSrcToDestMap.get(srcTexturePathAndName);// have we precedently already
																							// copied the file
			if (destSubPathAndName == null) { // no precedent copy
				destSubPathAndName = RvExportOperation.copyTextureToDestFolder(srcTexturePathAndName,
						exportTmpFolder, textureSubFolder);
				pathIndirectSrcToDestMap.put(srcTexturePathAndName, destSubPathAndName);
			}
			if (bCompile) {
				boolean res = onTexturePathChanged(srcTexturePathAndName, null, destSubPathAndName);
				if (res)
					bSomethingWasDone = true;
			}
		}
	}

	@Override
	public void onTextureIndirectionSet(Map<Path, Path> pathIndirectionMap) {
		m_pathIndirectionMap = pathIndirectionMap;
	}

	// the destRootFolder is NULL when we want just to modify the paths of the indirection table
	private boolean onTexturePathChanged(@NotNull Path textureSrcFullPath, @Nullable Path destRootFolder,
			Path destSubPathAndName) {

		if (m_appearanceInfo == null)
			return false;

		boolean bSomethingWasDone = false;

		for (Map.Entry<String, RvAppearanceDescriptor> entry : m_appearanceInfo.entrySet()) {
			RvAppearanceDescriptor appDesc = entry.getValue();
			if (Objects.equals(appDesc.getTextureRootPath(), textureSrcFullPath)) {
				appDesc.changeTexturePath(destRootFolder, destSubPathAndName);
				bSomethingWasDone = true;
			}
		}
		return bSomethingWasDone;
	}

	@Override
	public void simulateToPointCloud(@NotNull RvPointCloudSimulator simulator, @Nullable RvProgressBar progressBar,
			double progressRange) {

		if (id() == 12168) {
			RvDebug.doNothing();
		}

		RvMeshOctree faceOctree = getFaceOctree();
		if (faceOctree == null)
			return;

		RvMutable.Int nbFaces = new RvMutable.Int();
		// The first pass only counts valid faces, so the progress step is known before the second
		// pass simulates them.
		faceOctree.forAllFaces(foc -> {
			if (!foc.isValid())
				return;
			nbFaces.increment();
		});

		if (nbFaces.get() == 0)
			return;

		Mat4d matToData = new Mat4d(getTransformationMatrixByRef());

		// Each valid face advances the bar by an equal share. The bar is only updated when the
		// whole-percent value increases, which limits redraws.
		double progressRangeUnit = progressRange / nbFaces.get();

		double progressAtStart = (progressBar != null ? progressBar.getProgress() : 0f);

		RvMutable.Double progressSoFar = new RvMutable.Double(progressAtStart);
		RvMutable.Int progressPercentSoFar = new RvMutable.Int((int) (100.0 * progressSoFar.get()));

		faceOctree.forAllFaces(foc -> {
			if (!foc.isValid())
				return;
			foc.simulateToPointCloud(simulator, matToData, getBasisColor().getRGB());

			if (progressBar != null) {
				progressSoFar.set(progressSoFar.get() + progressRangeUnit);
				if ((int) (100.0 * progressSoFar.get()) > progressPercentSoFar.get()) {
					RvProgressBar.setProgress(progressBar, progressSoFar.get());
					progressPercentSoFar.set((int) (100f * progressBar.getProgress()));
				}
			}
		});
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked Throwable pass out of a method that declares none. The
		// return type lets callers write "throw rethrow(ex)".
		throw (T) thrown;
	}

	public enum MeshProperty implements IProperty {
		NUM_VERTICES(TypeField.INTEGER), NUM_TRIANGLES(TypeField.INTEGER);

		private TypeField m_typeField;

		private MeshProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}

} // fin de la classe
