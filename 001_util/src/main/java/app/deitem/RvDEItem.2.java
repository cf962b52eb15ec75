package app.deitem;
import algo.gen.RvAlgoConvexHull;
import algo.segmentation.RvVoxelGrid;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvDEElement;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import clash.RvClashManager;

import decision.IRvFilterable;

import demolition.RvClippingManager;
import demolition.RvDemoManager;

import deviation.RvDeviationAnalysisConfig;
import deviation.RvDeviationMap;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;
import object.obj3d.volumes.RvMeshItem;

import octree.IRvOctreeComponent;
import octree.RvMeshOctree;
import octree.RvOctreeContext;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import properties.IProperty;
import rv3D.Nullable;
import settings.RvColorSettings;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;
import util.RvMutable;
import util.RvUtilFile;
import util.components.IRvPopupProvider;
import util.components.RvProgressBar;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.graphics.RvColorHelper;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;

import view.gen.RvCanvas3D;
import view.pov.IRvMenuProvider;

/**
 * Représente un élément de l'arbre du projet.
 */
public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent
{
	// geometry instance reference : may become garbage collected if nobody is keeping an active reference to it
	protected WeakReference<Object> currentValidGeomInstance = null;
	protected RvVoxelGrid m_voxelGrid;
	private boolean m_bDistanceAutoCheck = false;
	protected boolean isGeometryDirty = false;
	protected RvBoundingBox m_innerBB = null;
	protected RvBoundingBox m_BB = null;
	@Nullable
	protected Color m_overrideColor = null; // None is used to revert to the group's color. The color alpha will determine the true transparence (when compared to baseAlpha = 255)
	
	private float m_transformationScale = 1.f;
	
	/**
	 * The method first runs a cheap coarse check for any nearby point in the main campaign octree,
	 * and only then runs the full analysis on a mesh octree. It returns silently on missing mesh,
	 * missing octree, null results or cancellation.
	 */
	public void doDeviationAnalysis(float voxelDim, double deviationTolerance, double deviationLimit, RvTask task, double progressRange, boolean bFireEvent) {
		try {
			RvProgressBar progressBar = task != null ? task.getProgressBar() : null;
			Rvlog.logger.debug("Creating mesh version");
			// Items that are not meshes are analysed through a mesh clone.
			RvMeshItem meshVersion = (this instanceof RvMeshItem) ? (RvMeshItem) this : cloneAsMesh(false);
			if(meshVersion == null || !meshVersion.isValid())
				return;
			RvProject project = getRelatedProject();
			RvPointCloudOctree octree = project.getMainCampaignOctree(); 
			if(octree == null)
				return;
			
			// The box is grown by deviationLimit so that points lying outside the item but within
			// the limit are still found.
			RvBoundingBox inflatedBB = new RvBoundingBox(getBoundingBox());
			inflatedBB.enhance(deviationLimit);

			Rvlog.logger.debug("Checking if the mesh collides with the point cloud");
			int gridSize = octree.getGridSize();
			// The coarse voxel is the largest extent of the inflated box divided by the octree
			// grid size, but never less than 5 * voxelDim. For example, extent 100 and grid size
			// 64 give 1.5625; with voxelDim 1 the floor of 5 wins.
			double voxelSizeGrossier = inflatedBB.lengthMax() / gridSize;
			double voxelSizeMinToConsiderForEarlyOutingAnyway = 5 * voxelDim;
			if(voxelSizeGrossier < voxelSizeMinToConsiderForEarlyOutingAnyway)
				voxelSizeGrossier = voxelSizeMinToConsiderForEarlyOutingAnyway;
			int depthGrossier = octree.getDepth(voxelSizeGrossier);
			
			final RvDEItem myself = this;
			// The test is strict: a point exactly at deviationLimit does not count as colliding.
			Predicate<IRvSpatialIndexingRecord> pointPredicate = rec -> { if(myself.distanceTo_raw(rec.getXD(), rec.getYD(), rec.getZD()) < deviationLimit) return true; else return false; };
			Predicate<RvOctreeNode> nodePredicate = node -> node.getBoundingBox(true).intersects_raw(inflatedBB);
			
			RvMutable.Boolean collidesWithPointCloud = new RvMutable.Boolean(false);
			// Once a colliding record has been found, the remaining records are skipped without
			// computing distances.
			Consumer<IRvSpatialIndexingRecord> actionCollides = rec -> { 
				if(collidesWithPointCloud.get()) 
					return; 
				if(pointPredicate.test(rec))
					collidesWithPointCloud.set(true);
			};

			// Records are tested only at nodes exactly at the coarse depth. The lambda returns
			// false as soon as a colliding point is found, and otherwise true only while the node
			// is not deeper than the coarse depth.
			octree.getRoot().walkDescendants(node -> { 
				if(node.getDepth() == depthGrossier)
					if(nodePredicate.test(node)) {
						((RvPointCloudOctreeNode) node).forEachRecord(actionCollides, null, null, 1, false, false, null, null, true); 
					} 
				if(collidesWithPointCloud.get()) return false; // don't bother looking for any more 
				return node.getDepth() <= depthGrossier;
			});
			
			// Progress is split 80/20 and capped at 100. For example, start 20 and range 50 give
			// step1 40 and step2 10, so after the mesh analysis the bar shows 20 + 40 + 5 = 65.
			double progressRange_step1 = 0.8 * progressRange;
			double progressRange_step2 = 0.2 * progressRange;
			int progressAtStart = (task != null) ? task.getTaskProgress() : 0;

			// If no point lies near the item, the counts from an earlier run are removed. Only the
			// last removal fires an event, so listeners get a single notification.
			if(!collidesWithPointCloud.get()) {
				addMetadata("deviation_analysis_nopoints", "1", false);
				// set info onto old values
				removeMetadata("deviation_analysis_nbVoxelsUnderTolerance", false);
				removeMetadata("deviation_analysis_nbVoxelsOuterLimit", false);
				removeMetadata("deviation_analysis_nbVoxelsDeviants", false);
				removeMetadata("deviation_analysis_voxelGrid", true);
				
				if(task != null)
					task.getNotif().setPercent((int) Math.min(progressAtStart + progressRange, 100));
				return;
			}
			
			if(RvProgressBar.isActionCancelled(progressBar))
				return;

			RvPrimIndexedMesh theDeviationAnalysisPrim;
			theDeviationAnalysisPrim = meshVersion.getMesh(false, false, 0.f, 0, 0, false, false);
			if(theDeviationAnalysisPrim == null)
				return;

			
			Rvlog.logger.debug("Creating the mesh octree structure");
			RvMeshOctree faceOctree = new RvMeshOctree(theDeviationAnalysisPrim, 0.01f); // TODO params
			
			Rvlog.logger.debug("Performing the deviation analysis on this structure");
			RvDeviationMap.DeviationResult resultMgr = faceOctree.doDeviationAnalysis(meshVersion.getTransformMatrix_4d(), project, octree.getSpatialIndexingHelper(), voxelDim, deviationTolerance, deviationLimit, task, progressRange_step1);
			if(resultMgr == null)
				return;
			
			if(RvProgressBar.isActionCancelled(progressBar))
				return;

			if(task != null)
				task.getNotif().setPercent((int) Math.min(progressAtStart + progressRange_step1 + 0.5 * progressRange_step2, 100));
			
			// set info onto old values
			addMetadata("deviation_analysis_nbVoxelsUnderTolerance", String.valueOf(resultMgr.nbVoxelsUnderTolerance()), false);
			addMetadata("deviation_analysis_nbVoxelsOuterLimit", String.valueOf(resultMgr.nbVoxelsOuterLimit()), false);
			addMetadata("deviation_analysis_nbVoxelsDeviants", String.valueOf(resultMgr.nbVoxelsDeviants()), false);
			
			// create a new model
			RvDE relatedDE = getRelatedProject().getDE();
			// Maps go into a per-item folder named from the item id. The folder is emptied first
			// so maps from an earlier run do not linger next to the new ones.
			Path myDeviationMapDir = Paths.get(getRelatedProject().getDEDirectory(), id()+"_DEVIATION_MAPS");
			RvUtilFile.ensureFolderExists(myDeviationMapDir); 
			RvUtilFile.ensureEmptyDirectory(myDeviationMapDir, false);
			
			Rvlog.logger.debug("Attaching the deviation maps");
			theDeviationAnalysisPrim.attachDeviationMaps(resultMgr.deviationMaps(), deviationTolerance, deviationLimit, myDeviationMapDir);
			
			RvMeshItem theDeviationAnalysisItem = new RvMeshItem(null, getRelatedProject());
			theDeviationAnalysisItem.name(name() + "-deviations", /*bFireEvent*/false);
			theDeviationAnalysisItem.setDateCreation(new Date());
			theDeviationAnalysisItem.setDateModified(theDeviationAnalysisItem.dateCreation(), /*bFireEvent*/false);
			theDeviationAnalysisItem.setCreatorName(this.userName());
			
			theDeviationAnalysisItem.setTransformationMatrix_DUM(meshVersion.getTransformationMatrixByRef());
			
			theDeviationAnalysisItem.compileWithThisPrimitive(theDeviationAnalysisPrim, true);
			theDeviationAnalysisItem.setIsDeviationAnalysisResult(/*bFireEvent*/false);
			
			// create the results group if it does not already exist
			RvDEItemGroup resultsRootGroup = relatedDE.getGroup_createIfNeeded("DEVIATION_RESULTS", 0, relatedDE.getDefaultGroup().id(), null);
			RvGroupStructureNode resultsRootGsNode = resultsRootGroup.getGroupStructureNode();
			RvGroupStructureNode rootGsNode = relatedDE.getDefaultGroup().getGroupStructureNode();
			RvGroupStructureNode myGsNode = getGroup().getGroupStructureNode();
			String path = myGsNode.pathRelativeTo(rootGsNode);
			RvGroupStructureNode resultsGsNode = relatedDE.ensurePathExists(resultsRootGsNode, path);

			theDeviationAnalysisItem.setDeportDescriptionInAttachedFile_DUM(true);
			theDeviationAnalysisItem.introduceToDE(resultsGsNode.getItemGroup(), /*siteStructureNodePath*/null, /*bDraw3D*/isDrawnOn3DView(), /*bDrawPOV*/isDrawnOnPovView(), /*bDrawMap*/isDrawnOnTopView(), /*bInformWorld*/true);
			
			// link it to me too
			addMetadata("deviation_analysis_voxelGrid", String.valueOf(theDeviationAnalysisItem.id()), bFireEvent);
			
			if(task != null)
				task.getNotif().setPercent((int) Math.min(progressAtStart + progressRange, 100));
		} catch (Exception e) {  e.printStackTrace(); }
	}
	
	public RvDEItem getDeviationItem() {
		if(!hasDeviationAnalysis())
			return null;
		String idStr = getStringMetadata("deviation_analysis_voxelGrid");
		if(RvUtil.isNullOrEmpty(idStr))
			return null;
		RvGroupStructure groupStructure = getRelatedGroupStructure();
		if(groupStructure == null)
			return null;
		// The stored id must be an integer; Integer.parseInt throws on anything else.
		return groupStructure.getItem(Integer.parseInt(idStr));
	}
	
	public void setIsDeviationAnalysisResult(boolean bFireEvent) { addMetadata("deviation_analysis", "1", bFireEvent); }
	public boolean isDeviationAnalysisResult() {
		String str = getStringMetadata("deviation_analysis");
		// Only the exact value "1" marks a result item.
		if(str != null && "1".equals(str))
			return true;
		return false;
	}
	public void removeDeviationAnalysisStatus(boolean bFireEvent) {
		// Nothing is removed unless an analysis is present. Only the last removal fires an event.
		if(!hasDeviationAnalysis())
			return;
		
		m_voxelGrid = null;
		
		// set info onto old values
		removeMetadata("deviation_analysis_nbVoxelsUnderTolerance", false);
		removeMetadata("deviation_analysis_nbVoxelsOuterLimit", false);
		removeMetadata("deviation_analysis_nbVoxelsDeviants", false);
		removeMetadata("deviation_analysis_voxelGrid", bFireEvent);
	}
	// 0: not analysed, 1: no points, 2: too many deviants, 3: too many outer limit, 4: within tolerance
	public int deviationAnalysisStatus() {
		if(!hasDeviationAnalysis())
			return 0;
		if(isDeviationAnalysedAllOutsidePointCloud())
			return 1;
		double ratioOuterLimit = getDeviationAnalysisRatioOuterLimit();
	    double ratioDeviant = getDeviationAnalysisRatioDeviants();
		if(ratioDeviant > RvDeviationAnalysisConfig.ratioDeviant) 	return 2; 
		if(ratioOuterLimit > RvDeviationAnalysisConfig.ratioOuterLimit) 	return 3; 
		return 4; 
	}
	
	/**
	 * A no-points marker alone counts as analysed; otherwise all three counts must be present.
	 */
	public boolean hasDeviationAnalysis() {
		if(isDeviationAnalysedAllOutsidePointCloud())
			return true;
		if(getDeviationAnalysisNbVoxelsUnderTolerance() == -1)
			return false;
		if(getDeviationAnalysisNbVoxelsOuterLimit() == -1)
			return false;
		if(getDeviationAnalysisNbVoxelsDeviants() == -1)
			return false;
		return true;
	}
	public boolean isDeviationAnalysedAllOutsidePointCloud() {
		String res = getStringMetadata("deviation_analysis_nopoints");
		if(!RvUtil.isNullOrEmpty(res) && res.equals("1")) 
			return true; 
		return false;
	}
	
	public int getDeviationAnalysisNbVoxelsUnderTolerance() {
		if(isDeviationAnalysedAllOutsidePointCloud())
			return 0;
		String res = getStringMetadata("deviation_analysis_nbVoxelsUnderTolerance");
		return RvUtil.isNullOrEmpty(res) ? -1 : Integer.parseInt(res);
	}
	/**
	 * With no points, this returns 1 while the other two counts return 0. The ratios then come out
	 * as 0, 1 and 0 rather than dividing by zero, and deviationAnalysisStatus() is already settled
	 * at 1 before any ratio is read.
	 */
	public int getDeviationAnalysisNbVoxelsOuterLimit() {
		if(isDeviationAnalysedAllOutsidePointCloud())
			return 1;
		String res = getStringMetadata("deviation_analysis_nbVoxelsOuterLimit");
		return RvUtil.isNullOrEmpty(res) ? -1 : Integer.parseInt(res);
	}
	public int getDeviationAnalysisNbVoxelsDeviants() {
		if(isDeviationAnalysedAllOutsidePointCloud())
			return 0;
		String res = getStringMetadata("deviation_analysis_nbVoxelsDeviants");
		return RvUtil.isNullOrEmpty(res) ? -1 : Integer.parseInt(res);
	}
	public double getDeviationAnalysisRatioUnderTolerance() {
		int underTolerance = getDeviationAnalysisNbVoxelsUnderTolerance();
		int outerLimit = getDeviationAnalysisNbVoxelsOuterLimit();
		int deviants = getDeviationAnalysisNbVoxelsDeviants();
		if(underTolerance == -1 || outerLimit == -1 || deviants == -1)
			return 0;
		return (double) underTolerance / (underTolerance + outerLimit + deviants);
	}
	public double getDeviationAnalysisRatioOuterLimit() {
		int underTolerance = getDeviationAnalysisNbVoxelsUnderTolerance();
		int outerLimit = getDeviationAnalysisNbVoxelsOuterLimit();
		int deviants = getDeviationAnalysisNbVoxelsDeviants();
		if(underTolerance == -1 || outerLimit == -1 || deviants == -1)
			return 0;
		return (double) outerLimit / (underTolerance + outerLimit + deviants);
	}
	public double getDeviationAnalysisRatioDeviants() {
		int underTolerance = getDeviationAnalysisNbVoxelsUnderTolerance();
		int outerLimit = getDeviationAnalysisNbVoxelsOuterLimit();
		int deviants = getDeviationAnalysisNbVoxelsDeviants();
		if(underTolerance == -1 || outerLimit == -1 || deviants == -1)
			return 0;
		return (double) deviants / (underTolerance + outerLimit + deviants);
	}

	/**
	 * The instance is held weakly, so callers must keep their own reference; the value returned
	 * can still be null if it was collected after the lock was released. A null from
	 * createGeometryInstance leaves any previous reference in place but still clears the dirty
	 * flag.
	 */
	public Object getGeometryInstance() {
		synchronized(this) {
			if(isGeometryDirty
			|| currentValidGeomInstance == null
			|| currentValidGeomInstance.get() == null) {
				Object geom = createGeometryInstance();
				if(geom != null)
					currentValidGeomInstance = new WeakReference<Object>(geom);
				isGeometryDirty = false;
			}
		}
		return currentValidGeomInstance != null ? currentValidGeomInstance.get() : null;
	}
	/**
	 * This default returns null, so getGeometryInstance() yields null unless a subclass overrides
	 * it.
	 */
	public Object createGeometryInstance() { return null; }
	/**
	 * Marks the item's geometry instance as to be recreated
	 */
	public void clearGeometryInstance() { currentValidGeomInstance = null; isGeometryDirty = true; }
	
	public String getMyAppearanceKey() {
		String appKey = getStringMetadata("APPEARANCE_KEY");
		// Falls back to SURFACE_CULL_BACK when no key is stored.
		return RvUtil.isNullOrEmpty(appKey) ? "SURFACE_CULL_BACK" : appKey;
	}
	public void setAppearanceKey_DUM(String key) { addMetadata("APPEARANCE_KEY", key, /*bFireEvent*/false); }

	@Override
	public Stream<IProperty> getAllPropertiesStream() { return Stream.concat(super.getAllPropertiesStream(), Stream.of(ItemProperty.values())); }
	
	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
	{
		// Items in the recycle bin are read-only for every property.
		if(this.isInRecycleBin())
			return IProperty.EditableState.DISABLED;

		ItemProperty propItem = prop.as(ItemProperty.class);

		if(propItem == null) return super.isPropertyEditable(prop, context);

		// constants at positions 0, 4 and 8 of ItemProperty
		switch (propItem.ordinal()){
		case 0: return isExportable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;
		case 4:
		case 8: return isSpaceMovable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;
		default: return this.getEditable();
		}
	}

	@Override
	public RvBoundingBox getLocalBoundingBox() { if(m_innerBB == null) calculateInnerFields(); return m_innerBB != null ? new RvBoundingBox(m_innerBB) : null; }
	@Override
	public RvBoundingBox getBoundingBox() { if(m_BB == null) calculateInnerFields(); return m_BB != null ? new RvBoundingBox(m_BB) : null; }
	@Override
	public RvBoundingBox getBoundingInfluence() { return getBoundingBox(); }
	/**
	 * Unlike getBoundingBox(), this does not trigger the computation and returns null until m_BB
	 * has been filled.
	 */
	public Points.Point4d getBoundingSphere(){ if(m_BB==null) return null; Points.Point3d C=m_BB.center(); return new Points.Point4d(C.x,C.y,C.z,m_BB.getBoundingRadius());}
	// TODO replace by getWallSurfaceOnCrop(RvPlane3d crop, CrossPlanStyle pen)
	@Override
	public List<Points.Point3d> getUtilSurface(Points.Point3d eye) {
		if(eye == null) return null;
		if(!RvBoundingBox.isValid(m_innerBB)) return null;
		List<Points.Point3d> tousLesPoints = new ArrayList<Points.Point3d>();
		Points.Point3f P = new Points.Point3f();
		Matrices.Mat4f myMtx=getTransformationMatrix();
		for(int i=0; i<8; i++)
		{
			Points.Point3d corner=m_innerBB.corner(i);
			P.set(corner); myMtx.transform(P);
			tousLesPoints.add(new Points.Point3d(P));
		}
		return RvAlgoConvexHull.getDirectionalConvexHull(tousLesPoints,eye);
	}

	public boolean isValid(){ return true; }

	public Color getOverrideColor() { return m_overrideColor; }
	@Override
	protected void setColor(Color clr, boolean bFireEvent, boolean bFireEventRedrawShapeInPanels) {
		setOverrideColor(clr, bFireEvent, bFireEventRedrawShapeInPanels);
	}
	
	/**
	 * Returns false when nothing changes. A null or default color means no override and is stored
	 * as null. Any other color is stored as a copy.
	 */
	public boolean setOverrideColor(Color col, boolean bFireEvent, boolean bFireEventRedrawShapeInPanels) {
		boolean bWasOverriden = m_overrideColor != null && !RvColorSettings.isDefaultColor(m_overrideColor);
		boolean bWillBeOverriden = col != null && !RvColorSettings.isDefaultColor(col);
		if(!bWasOverriden && !bWillBeOverriden) 
			return false;
		if(bWasOverriden && bWillBeOverriden && col.equals(m_overrideColor))
			return false;
		// clone the color, no matter what
		if(col != null && !RvColorSettings.isDefaultColor(col)) {
			m_overrideColor = new Color(col.getRed(), col.getGreen(), col.getBlue(), col.getAlpha());  
		} else {
			m_overrideColor = null;
		}
		if(bFireEventRedrawShapeInPanels)
			fireEvent(RvDEItemEvent.Type.APPEARANCE_MODIFIED, false); // changes the appearance
		if(bFireEvent){
			fireEventSpecificDataModified(false);
		}
		return true;
	}

	public boolean canDemolish() { return isCapableOCL(); }
	public boolean canConstruct() { return false; }
	public boolean canClip(){ return canDemolish(); }
	@Override
	public boolean canBeUsedInClashDetection() { return true; }

	public abstract boolean needOptimisationOCL();
	protected Set<RvOctreeNode> m_octreeNodes = null;
	@Override
	public Set<RvOctreeNode> getModelOctreeNodes() { return m_octreeNodes; }
	public boolean isDemolished() { return RvDemoManager.getInstance().isParticipating(this); }
	public boolean isClashing() { return RvClashManager.getInstance().isParticipating(this); }
	public boolean isExcluded() { RvClippingManager man = RvOctreeContext.getDefaultClippingMan(); return man.isExcluded(this); }
	public boolean isIsolated() { RvClippingManager man = RvOctreeContext.getDefaultClippingMan(); return man.isIsolated(this); }
	/**
	 * Returns 0 when no override color is set.
	 */
	public float overridenTransparency() { return getOverrideColor() != null ? RvColorHelper.opacityToTransparency(getOverrideColor().getAlpha()) : 0.f; }
	/**
	 * A value of -1 is treated as 0. The transparency is applied to the basis color, and nothing
	 * happens when there is no basis color.
	 */
	protected void setOverriddenTransparency(float val, boolean bFireEvent) { Color c = getBasisColor(); if(c == null) return; if(val == -1.f) { val = 0.f; } c = new Color(c.getRed(), c.getGreen(), c.getBlue(), RvColorHelper.transparencyToOpacity(val)); setOverrideColor(c, bFireEvent, /*bFireEventRedrawShapeInPanels*/false); }
    public double displayDistanceThreshold() {
        // TODO: find a solution to store the item distance threshold on item instead of in the RvAppState
        return RvAppState.getCurrent().getItemDisplayDistanceThreshold();
    }

	public void setIsCompound_DUM(boolean val) { addMetadata("IS_COMPOUND", val?"1":"0", /*bFireEvent*/false); }
	/**
	 * A missing or empty value reads as false.
	 */
	public boolean getIsCompound() { String str = getStringMetadata("IS_COMPOUND"); if(str != null && !"".equals(str)) return "1".equals(str); return false; }
	
	public float getTransformationScale() { return m_transformationScale; }

    public boolean canBeSelected(RvCanvas3D aCanvas) { return isMouseReact(); }

    public boolean isDistanceAutoCheck() { return m_bDistanceAutoCheck; }

    public boolean allowsVertexInsertionOrDeletion() { return false; }
    public boolean canDeleteVertex() { return false; }
	public void setDistanceAutoCheck_DUM(boolean val) { m_bDistanceAutoCheck = val; }
}
