package app.deitem;
import app.de.RvDEElement;
import app.site.RvSiteStructure;

import decision.IRvFilterable;

import event.RvContextMenuEvent;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import octree.IRvOctreeComponent;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import rv3D.NotNull;

import tuples.Matrices;

import util.HyperPath;
import util.components.IRvPopupProvider;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.geom.RvMatrixTransformation;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMethodHandler;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvScenegraphHelper;
import view.pov.IRvMenuProvider;

public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {
	
	/**
	 * Each branch group carries the item id. setUserData holds the reference element passed to
	 * newShapeManager.
	 */
	public static class RvDEItemBranchGroup extends BranchGroup {
		
		private Object m_additionalData;
		
		private final long m_itemId;
		
		public long getItemId() {return m_itemId;}
		
		public void setAdditionalData(Object data) {this.m_additionalData = data;}
		
		public Object getAdditionalData() {return this.m_additionalData;} 
		
		public RvDEItemBranchGroup(long itemId) {
			m_itemId = itemId;
		}
		public RvDEItem getItem() {
			// This requires the user data to be an RvDEItem. Any other object throws
			// ClassCastException.
			return (RvDEItem) this.getUserData(); 
		}
	}
	
	@NotNull private RvElementStatusFlag m_statusFlag = new RvElementStatusFlag();
	
	/**
	 * These ids are copied into every shape manager at creation. Later changes do not reach
	 * managers that already exist.
	 */
	protected long shapeVersionId = 0;
	protected long overlayShapeVersionId = 0;
	
	protected boolean m_bIsPickableByJava = false;
	
	
	/**
	 * a string for location of the source attached file.
	 */
	protected String m_srcLocatorName;
	
	
	/**
	 * filename of the attached file.
	 */
	protected String m_attachedFileName;
	
	/**
	 * free text comments
	 */
	protected String m_comments = "";
	
	@NotNull private HyperPath m_hyperPath = new HyperPath();
	
	@Deprecated protected String m_siteStructureNodePath = "";
	
	
    public boolean instantiateFromDBRecord(RvConfigurationManager mgr, RvSiteStructure siteStructure) {
		try {
			// A missing or non-Integer value throws inside this block. The exception is caught, so
			// the setter is never called.
			int val = ((Integer) mgr.getConfigurationItem("ID")).intValue();
			this.setIdForced_DUM(val);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			String str = (String) mgr.getConfigurationItem("NAME");
			this.name(str, false);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			int val = ((Integer) mgr.getConfigurationItem("GROUPID")).intValue();
			this.setItemGroupId_DUM(val);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		try {
			String str = (String) mgr.getConfigurationItem("SRCLOCATORNAME");
			this.m_srcLocatorName = str;
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			int val = ((Integer) mgr.getConfigurationItem("CREATORID")).intValue();
			this.setCreatorId(val, false);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			String str = (String) mgr.getConfigurationItem("CREATORNAME");
			this.setCreatorName(str);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			String str = (String) mgr.getConfigurationItem("SITENODEPATH");
			this.m_siteStructureNodePath = str;
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			Date aDate = (Date) mgr.getConfigurationItem("DATECREATION");
			this.setDateCreation(aDate);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		// This runs after DATECREATION, so a non-null timestamp overrides the plain date. A null
		// timestamp keeps the date already set.
		try {
			Timestamp timestamp = (Timestamp) mgr.getConfigurationItem("DATECREATIONTS");
			if(timestamp != null) {
				long milliseconds = timestamp.getTime();
				Date aDate = new Date(milliseconds);
				this.setDateCreation(aDate);
			}
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			Date aDate = (Date) mgr.getConfigurationItem("DATELASTMODIFIED");
			this.setDateLastModified_DUM(aDate);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		// As with creation, a non-null timestamp overrides the DATELASTMODIFIED date read just
		// above.
		try {
			Timestamp timestamp = (Timestamp) mgr.getConfigurationItem("DATELASTMODIFIEDTS");
			if(timestamp != null) {
				long milliseconds = timestamp.getTime();
				Date aDate = new Date(milliseconds);
				this.setDateLastModified_DUM(aDate);
			}
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		// Only the value 1 means true. Any other integer stores false, and a missing value leaves
		// the flag untouched.
		try {
			int val = ((Integer) mgr.getConfigurationItem("DISPLAYEDINTOPVIEW")).intValue();
			boolean bVal = false;
			if(val == 1) {bVal = true;}
			this.setDrawnOnTopView(bVal, false);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			int val = ((Integer) mgr.getConfigurationItem("DISPLAYEDINPOVVIEW")).intValue();
			boolean bVal = false;
			if(val == 1) {bVal = true;}
			this.setDrawnOnPovView(bVal, false);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			int val = ((Integer) mgr.getConfigurationItem("DISPLAYEDBYDEFAULT")).intValue();
			boolean bVal = false;
			if(val == 1) {bVal = true;}
			this.setDrawnByDefault_DUM(bVal);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			String str = (String) mgr.getConfigurationItem("COMMENTS");
			this.m_comments = str;
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			int val = ((Integer) mgr.getConfigurationItem("ALLOWCOMMENTEDITING")).intValue();
			boolean bVal = false;
			if(val == 1) {bVal = true;}
			this.setAllowsCommentsEditing(bVal);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			String str = (String) mgr.getConfigurationItem("HYPERLINK");
			// The hyperlink is rebuilt as a URI-typed path. If this fails, the previous path is
			// kept.
			this.m_hyperPath = new HyperPath(str, URI.class);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			int val = ((Integer) mgr.getConfigurationItem("PICKINGCONTRIBUTOR")).intValue();
			boolean bVal = false;
			if(val == 1) {bVal = true;}
			this.setPickingContributor(bVal, false);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			int val = ((Integer) mgr.getConfigurationItem("DISPLAYEDIN3D")).intValue();
			boolean bVal = false;
			if(val == 1) {bVal = true;}
			this.setDrawnOn3DView_DUM(bVal);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		try {
			String str = (String) mgr.getConfigurationItem("ATTACHEDFILE");
			this.m_attachedFileName = str;
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		try {
			String str = (String) mgr.getConfigurationItem("METADATA");
				this.getMetadataSet().fromString(str);
		}
		catch(Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
		
		// Only a failure while reading or applying SPECIFICDATA makes the load return false. Every
		// other field failure is logged at debug, and the field keeps its previous value.
		try {
			String str = (String) mgr.getConfigurationItem("SPECIFICDATA");
			if(str != null) {
				this.instantiateSpecificFieldsWithThisDescription(str, siteStructure);
			}
			return true;
		}
		catch(Exception e) {
			Rvlog.logger.error(this.toString() + Rvlog.toString(e));
			return false;
		}
    }
    
	@Override
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) {
		RvContextualMenuManager contextualMenuManager = this.appState() != null ? this.appState().contextualMenuManager() : null;
		if(contextualMenuManager != null) {
			return contextualMenuManager.getContextualMenuItemsRvDEItem(e);
		}
		// This returns null rather than an empty list when there is no app state or menu manager.
		return null;
	}
	
	public void addContextualMenuItems(ArrayList<RvConfigurationManager> contextualMenuItems) {
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("ITEM", this);
		// The component is taken from the first existing entry, and it is null when the list is
		// empty.
		mgr.setConfigurationItem("COMPONENT", contextualMenuItems.size() > 0 ? contextualMenuItems.get(0).getConfigurationItem("COMPONENT") : null);
		if(this.appState() != null) {
			RvContextualMenuManager contextualMenuManager = this.appState().contextualMenuManager();
			if(contextualMenuManager != null) {
				mgr.setConfigurationItem("CONTEXTUAL MENU ITEMS", contextualMenuItems);
				// the manager is looked up for a method dedicated to this concrete class
				String methodName = "addContextualMenuItems_" + this.getClass().getSimpleName();
				RvMethodHandler mh = new RvMethodHandler(methodName, contextualMenuManager);
				if(mh.getMethod(contextualMenuManager, mgr) != null) {
					mh.invokeMethodWithParameter(mgr);
				}
			}
		}
	}
	
	protected RvDEItemShapeManager newShapeManager(RvCanvas3D canvas, long shapeVersionId, long overlayShapeVersionId, Object referenceElement) {
		RvDEItemBranchGroup bg = new RvDEItemBranchGroup(this.id());
		bg.setCapability(17);
		bg.setCapability(13);
		bg.setCapability(14);
		bg.setUserData(referenceElement);
		RvDEItemShapeManager mgrShapeBG = new RvDEItemShapeManager();
		mgrShapeBG.item = this;
		mgrShapeBG.itemBranchGroup = bg;
		mgrShapeBG.shapeVersionId = shapeVersionId;
		mgrShapeBG.overlayShapeVersionId = overlayShapeVersionId;
		mgrShapeBG.canvas = canvas;
		return mgrShapeBG;
	}
	
	public RvDEItemShapeManager createAndFillShapeManager(RvCanvas3D canvas, Object referenceElement) {
		RvDEItemShapeManager mgrShapeBG = this.newShapeManager(canvas, this.shapeVersionId, this.overlayShapeVersionId, referenceElement);
		this.addGeometryToShapeManager(mgrShapeBG);
		return mgrShapeBG;
	}
	
	public void addGeometryToShapeManager(@NotNull RvDEItemShapeManager mgrShapeBG) {
		// This runs before the transform group is built, so creation reads parameters after they
		// are synchronized.
		this.synchronizeParametersWithAppState(false);
		RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;
		TransformGroup tg = this.doActionOnGeometryTransformGroup(mgrShapeBG, 1);
		bg.addChild(tg);
	}
	
	public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas) {
		return null;
	}
	
	public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask) {
		if(mgrShapeBG == null) {
			return false;
		}
		// This returns false before touching the scene graph when there is no matrix or no canvas.
		Matrices.Mat4f myMtx = this.getTransformationMatrixByRef();
		if(myMtx == null) {
			return false;
		}
		RvCanvas3D canvas = mgrShapeBG.canvas;
		if(canvas == null) {
			return false;
		}
		this.doActionOnGeometryTransformGroup(mgrShapeBG, actionMask);
		this.synchronizeSecondaryBranchGroups(mgrShapeBG);
		return true;
	}
	
	public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG) {
		// This is true on every path, including when nothing was updated because the manager or
		// canvas is null.
		boolean bFonctionExists = true;
		if(mgrShapeBG == null) {
			return bFonctionExists;
		}
		RvCanvas3D canvas = mgrShapeBG.canvas;
		if(canvas == null) {
			return bFonctionExists;
		}
		// Mask 8 requests an appearance update only.
		this.doActionOnGeometryTransformGroup(mgrShapeBG, 8);
		this.synchronizeSecondaryBranchGroups(mgrShapeBG);
		return bFonctionExists;
	}
	
	protected void synchronizeSecondaryBranchGroups(RvDEItemShapeManager mgrShapeBG) {
		if(mgrShapeBG == null) {
			return;
		}
		RvCanvas3D canvas = mgrShapeBG.canvas;
		if(canvas == null) {
			return;
		}
		// At this level, synchronizing only removes every secondary branch group of the manager.
		removeAllSecondaryBranchGroups(mgrShapeBG);
	}
	
	private TransformGroup getGeometryTransformGroup(RvDEItemShapeManager mgrShapeBG) {
		if(mgrShapeBG == null) {
			return null;
		}
		RvDEItemBranchGroup bg = mgrShapeBG.itemBranchGroup;
		if(bg.numChildren() == 0) {
			return null;
		}
		for(int i = 0; i < bg.numChildren(); i++) {
			Node node = bg.getChild(i);
			// The match is a case-insensitive substring, and the first matching child wins.
			if(node instanceof TransformGroup && node.getUserData() instanceof String && ((String) node.getUserData()).toLowerCase().contains("geometry")) {
				return (TransformGroup) node;
			}
		}
		return null;
	}
	
	public float getShapeScaleAdaptor() {
		return 1.0f;
	}
	
	/**
	 * No scale matrix is built when the adaptor is 1. With an adaptor of 2, a uniform scale of 2
	 * is passed after the item matrix in the product.
	 */
	public Matrices.Mat4f getCopyMatrixFromShapeToData() {
		Matrices.Mat4f myGeomMtx = this.getTransformationMatrixByRef();
		Matrices.Mat4f scaleMtx = null;
		float scaleAdaptor = this.getShapeScaleAdaptor();
		if(scaleAdaptor != 1.0f) {
			scaleMtx = RvMatrixTransformation.getIdentity4f();
			scaleMtx.setScale(scaleAdaptor);
		}
		return RvMatrixTransformation.prod(new Matrices.Mat4f[] {myGeomMtx, scaleMtx});
	}
	
	/**
	 * actionMask bits: 1 creates the transform group, 2 updates the transform,
	 * 4 updates the geometry, 8 updates the appearance.
	 */
	private TransformGroup doActionOnGeometryTransformGroup(RvDEItemShapeManager mgrShapeBG, int actionMask) {
		if(mgrShapeBG != null && mgrShapeBG.itemBranchGroup != null) {
			// With bit 1 a new group is built and returned, and bits 2, 4 and 8 are ignored. The
			// caller has to attach the group, as addGeometryToShapeManager does.
			boolean bCreate = (actionMask & 1) != 0;
			TransformGroup tg = null;
			Matrices.Mat4f myGeomMtx = this.getCopyMatrixFromShapeToData();
			RvCanvas3D canvas = mgrShapeBG.canvas;
			Appearance appearance = this.getAppearance(canvas);
			if(bCreate) {
				tg = RvScenegraphHelper.createTG(myGeomMtx, false);
				// This tag is a contract. getGeometryTransformGroup finds the group by the
				// substring "geometry" in any case, and the update path checks for "WITHOUT
				// APPEARANCES" to decide whether to edit the main shape directly.
				tg.setUserData("PRIMARY;GEOMETRY;WITHOUT APPEARANCES");
				this.doActionOnEmbeddedGeometries(tg, this.getGeometryInstance(), appearance, canvas, mgrShapeBG.itemBranchGroup.getUserData(), 1);
				BranchGroup satelliteBG = this.getLocalGeometrySatelliteBranchGroup(mgrShapeBG.canvas);
				if(satelliteBG != null) {
					satelliteBG.setUserData("SATELLITE");
					satelliteBG.setCapability(17);
					tg.addChild(satelliteBG);
				}
				return tg;
			}
			boolean bUpdateTransform = (actionMask & 2) != 0;
			boolean bUpdateGeometry = (actionMask & 4) != 0;
			boolean bUpdateAppearance = (actionMask & 8) != 0;
			tg = this.getGeometryTransformGroup(mgrShapeBG);
			if(tg == null) {
				return null;
			}
			if(bUpdateTransform) {
				Transform3D transform = new Transform3D();
				transform.set(myGeomMtx);
				tg.setTransform(transform);
			}
			// The transform is still updated for a group with no children. The shape and satellite
			// steps are skipped.
			if(tg.numChildren() == 0) {
				return tg;
			}
			Shape3D mainShape = null;
			int satelliteIndex = -1;
			BranchGroup satelliteBG = null;
			Node node = tg.getChild(0);
			if(node instanceof Shape3D) {
				mainShape = (Shape3D) node;
			}
			// the satellite branch group, when present, is the last child
			node = mainShape != null && tg.numChildren() <= 1 ? null : tg.getChild(tg.numChildren() - 1);
			if(node instanceof BranchGroup && "SATELLITE".equals(node.getUserData())) {
				satelliteBG = (BranchGroup) node;
				satelliteIndex = tg.numChildren() - 1;
			}
			// This is the tag string set at creation. A group with no tag gets only the transform
			// update.
			String geomInfoType = (String) tg.getUserData();
			if(geomInfoType == null) {
				return tg;
			}
			if(geomInfoType.toLowerCase().contains("WITHOUT APPEARANCES".toLowerCase())) {
				if(mainShape != null) {
					if(bUpdateGeometry) {
						Object geomInstance = this.getGeometryInstance();
						RvGeometryManager.assignGeometryToShape(mainShape, geomInstance);
					}
					if(bUpdateAppearance) {
						mainShape.setAppearance(appearance);
					}
				}
			}
			else if(bUpdateGeometry) {
				Appearance appearanceIfNotSet = appearance;
				this.doActionOnEmbeddedGeometries(tg, this.getGeometryInstance(), appearanceIfNotSet, canvas, mgrShapeBG.itemBranchGroup.getUserData(), 4);
			}
			BranchGroup satelliteBGCurrent = this.getLocalGeometrySatelliteBranchGroup(mgrShapeBG.canvas);
			if(satelliteBGCurrent != null) {
				satelliteBGCurrent.setUserData("SATELLITE");
				satelliteBGCurrent.setCapability(17);
				try {
					if(satelliteIndex != -1) {
						// An existing satellite is replaced at the same index so that it stays
						// last. A failure is logged at debug, and the previous child stays in
						// place.
						tg.setChild(satelliteBGCurrent, satelliteIndex);
					}
					else {
						tg.addChild(satelliteBGCurrent);
					}
				}
				catch(Exception e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}
			return tg;
		}
		return null;
	}
	
	public Shape3D getShapeReferenceItem(@NotNull RvDEItem itemReference, @NotNull RvCanvas3D canvas) {
		Object referenceGeomInstance = itemReference.getGeometryInstance();
		if(referenceGeomInstance == null) {
			return null;
		}
		Shape3D shp = new Shape3D();
		RvGeometryManager.assignGeometryToShape(shp, referenceGeomInstance);
		shp.setCapability(13);
		// The pickable state comes from the reference item, but the user data points to this item.
		shp.setCapability(15);
		shp.setUserData(this);
		shp.setPickable(itemReference.isPickable());
		shp.setAppearance(this.getAppearance(canvas));
		return shp;
	}
	
	public Appearance getAppearance(@NotNull RvCanvas3D canvas) {
		boolean bIsSelected = this.belongsToCurrentSelection();
		boolean bIsHovered = this.isHoveredOrBelongsToHoveredAssembly();
		// An item counts as an assembly part only while it is selected.
		boolean bIsSelectedAssemblyPart = !bIsSelected ? false : this.isOrBelongsToAssembly();
		RvDisplay3DManager.AppearanceParam appParam = new RvDisplay3DManager.AppearanceParam(this.getMyAppearanceKey(), true, canvas)
				.setSelected(bIsSelected)
				.setHovered(bIsHovered)
				.setAssemblyPart(bIsSelectedAssemblyPart)
				.setBehaviorType(this.getBehaviorType(canvas != null ? canvas.panel() : null))
				.setOverridenTransparency(this.overridenTransparency())
				.setBasisColor(this.getBasisColor());
		return appParam.getAppearanceInstance();
	}
	
	public void setPickableByJava(boolean val) {
		m_bIsPickableByJava = val;
	}
	
	public boolean isPickable() {
		// All three conditions must hold. m_bIsPickableByJava starts false, so an item is not
		// pickable until setPickableByJava(true) is called.
		return m_statusFlag.isPickable() && m_bIsPickableByJava && !isDeviationAnalysisResult();
	}

}
