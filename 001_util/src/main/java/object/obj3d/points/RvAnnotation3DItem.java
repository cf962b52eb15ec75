/*
 * Represents one annotation point in a 3D scene, drawn as a textured billboard whose image and
 * anchor come from the annotation-structure node picked by its category id. Creation takes a
 * single click that places the center, and later clicks move it. Lookups of the node fall back
 * first to the globally selected annotation id and then to a default node. The shape is rebuilt
 * from the center, a size taken from configuration or the ortho display manager, and an appearance
 * cached per canvas. The item is saved both as "TAG::value" text lines and as versioned binary
 * records, and it exposes extra editable properties through AnnotationProperty.
 */
package object.obj3d.points;

import app.annotation.RvAnnotationStructure;
import app.annotation.RvAnnotationStructureNode;
import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import io.obj.RvWriterOBJ;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransparencyAttributes;

import pov.BestVisibleLocatorHelper;
import pov.RvLocator;
import pov.RvPov;

import properties.IProperty;
import properties.TypeField;

import resource.TextureResource;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Point3;
import tuples.Points;

import ui.edition.RvEditMode;

import util.RvTranslation;
import util.appearance.RvManagedAppearance;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.graphics.RvDisplayManagerTopView2D;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.text.RvUtilText;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.ortho.RvPanelOrtho;

public class RvAnnotation3DItem extends RvPointBaseItem {
	/**
	 * Type identifier returned by classId().
	 */
	public static final int classId = 3202;
	/**
	 * Compared by equality with m_nbClicks in updateStructureAtGivenStage_finish, so creation is
	 * reported only on exactly the first click.
	 */
	protected static final int nbClicksNeededForCreation = 1;
	protected int m_nbClicks = 0;
	/**
	 * Captured once when the field initializer runs, so later changes to the globally selected
	 * annotation do not affect an existing item.
	 */
	private String m_categoryId = RvAnnotationStructure.currentlySelectedAnnotationId;
	/**
	 * One Appearance per canvas, built lazily in getMyManagedAppearance; the synchronized wrapper
	 * runs computeIfAbsent under its own lock, so only one appearance is stored per canvas.
	 */
	private Map<RvCanvas3D, Appearance> m_appManager = Collections.synchronizedMap(new HashMap<>());
	
	public String categoryId() { return m_categoryId; }
	
	public RvAnnotation3DItem(){
		super();
	}
	
	/**
	 * Makes the item point-like with group id 0 and not a picking contributor, then calls
	 * setProject, which re-applies the point-like flag.
	 */
	public RvAnnotation3DItem(RvAppState appState, RvProject project) {
		super(appState, project);
		setItemGroupId_insideCurrentProject(0L, false);
		setPointLike(true);
		setPickingContributor(false, false);
		setProject(appState, project);
	}		
	
	@Override
	public void setProject(RvAppState appState, RvProject project){
		// Point-like is set after the superclass call so the item stays point-like whatever the
		// base setProject changes.
		super.setProject(appState, project);
		setPointLike(true);
	}
	
	/**
	 * Records the old id for the property-change dispatch and marks the shape obsolete, so the
	 * billboard is rebuilt with the new image; the structure event is sent only on request.
	 */
	public void setCategory(String annotationStructureId, boolean bRecalculateShape, boolean bFireEvent) {
		String oldVal = m_categoryId;
		m_categoryId = annotationStructureId;
		dispatchPropertyChange(AnnotationProperty.CATEGORY, oldVal);
		
		makeShapeObsolete();
		if(bFireEvent){
			fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, false);
		}
	}
	
	@Override
	public boolean setCenter_raw(@NotNull Point3 pt, boolean bInformWorld) {
		// A null point marks the item invalid; while invalid, createAndFillShapeManager returns
		// null and calculateInnerFields does nothing.
		if(pt == null){
			m_isValid = false;
			return false;
		}
		m_isValid = true;
		return super.setCenter_raw(pt.xf(), pt.yf(), pt.zf(), bInformWorld);
	}
	
    @Override
    public double radiusWhenPointLike(){
    	// The cast from Object unboxes a Double; a configuration value of any other type throws
    	// ClassCastException.
    	return (double)appState().configurationManager().getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE");
    }	
	
	/**
	 * Uses the stored id as is, without the fallback to the selected annotation, but still falls
	 * back to the default node.
	 */
	public @Nullable RvAnnotationStructureNode getAnnotationNode() {
		return getAnnotationNodeFromId(m_categoryId);
	}
	
	/**
	 * A null or empty category id resolves through the currently selected annotation id, then
	 * through the default node.
	 */
	private @Nullable RvAnnotationStructureNode getAnnotationNodeFromId(){
		String annotationId = m_categoryId;
		if (RvUtil.isNullOrEmpty(annotationId))
			annotationId = RvAnnotationStructure.currentlySelectedAnnotationId;
		return getAnnotationNodeFromId(annotationId);
	}
    
	/**
	 * Returns null only when neither the given id nor the default id exists in the structure.
	 */
	private @Nullable RvAnnotationStructureNode getAnnotationNodeFromId(String annotationId) {
		RvAnnotationStructure annotationStructure = appState().annotationStructure();
		// Essai de récupérer le bon node
    	RvAnnotationStructureNode annNode = annotationStructure.getNodeById(annotationId);
    	// Si on n'a pas réussi, tentative sur l'annotation par défaut
		if(annNode == null) {
			annotationId = "annotation.png";
			annNode = annotationStructure.getNodeById(annotationId);
		}
		return annNode;
	}
	
    @Override
    public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG) {
    	return false;
    }

    @Override
    public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask) {
    	return false;
    }
    
    /**
     * Returns null while the item is invalid; otherwise it extends the base shape manager with one
     * billboard.
     */
    @Override
    public RvDEItemShapeManager createAndFillShapeManager(RvCanvas3D canvas, Object referenceElement) {

    	if(!m_isValid){
    		return null;
    	}
    	
		RvDEItemShapeManager mgrShapeBG = super.createAndFillShapeManager(canvas, referenceElement);
		BranchGroup bg = mgrShapeBG.itemBranchGroup;
		
		double scaleFactor = getScaleFactor(mgrShapeBG.canvas.panel());
		double defaultSize = getDefaultSize(mgrShapeBG.canvas.panel());
		
		// Indiquer l'image
    	RvAnnotationStructureNode annNode = getAnnotationNodeFromId();
    	// A null node is logged here, and the shape manager is returned without a billboard,
    	// since the node is needed below for its anchor position.
    	if(annNode == null) {
    		Rvlog.logger.error("Can't get annotation for id : " + m_categoryId);
    		return mgrShapeBG;
    	}
    	
    	int W = 1;
    	int H = 1 ;
    	// When the texture is not ready, W and H stay 1, so the billboard falls back to a square.
    	Texture img = getRelatedTextureResource().getIfReady();
    	if(img != null) {
    		W = img.getWidth();
    		H = img.getHeight();
    	} else {
    		Rvlog.logger.error("Can't get bufferedImage for texture of annotation with id : " + (annNode == null ? m_categoryId : annNode.id()));
    	}
    	
    	// The shorter texture side maps to defaultSize and the other side keeps the aspect ratio;
    	// for a 200x100 texture with defaultSize 0.5, min is 100, so halfSizeU = 1.0 and halfSizeV
    	// = 0.5.
    	double halfSizeU = defaultSize * (W) / (double)(Math.min(W,H)); 
    	double halfSizeV = defaultSize * (H) / (double)(Math.min(W,H));
    	
		// The appearance passed here is null when the fail-safe icon texture setting is on.
		addBilboardShape(canvas, 
				annNode.getAnchorPosition(), 
				scaleFactor, halfSizeU, halfSizeV, 
				getMyManagedAppearance(canvas), mgrShapeBG);
		
		// Runs after the billboard is added so that the cached appearance gets its texture at unit
		// 0 and its masking uniform.
		updateMyManagedAppearance(canvas);
		
    	return mgrShapeBG;		
	}	
    
    @Override
	public boolean needGeometryUpdateWhenViewerMoved(@NotNull RvCanvas3D canvas) {
    	RvAnnotationStructureNode annNode = getAnnotationNodeFromId();
    	if(annNode == null) {
    		return false;
    	}
    	Points.Point2d anchor = annNode.getAnchorPosition();
    	if(anchor == null) {
    		return false;
    	}
    	if(anchor.x==0.5 && anchor.y==0.5) {
    		return false;
    	}
    	return true;
	}

	/**
	 * Starts from the ortho display manager's annotation factor (1.0 elsewhere) and multiplies
	 * once by 1.5 when selected or hovered, never 2.25; a factor of 2 on a selected item gives 3.
	 */
	private double getScaleFactor( RvPanel panel) {
		double scaleFactor = 1.0;
		if (panel instanceof RvPanelOrtho) {
			RvPanelOrtho panelOrtho = (RvPanelOrtho)panel;
			RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager();
			if (displayMgr != null)
				scaleFactor = displayMgr.displayAnnotationScaleFactor();
		}
		// Si item sélectionné, etc...
		boolean isSelected =  belongsToCurrentSelection();
	    boolean isHovered = isHoveredOrBelongsToHoveredAssembly()	;
		if(isSelected) {
			scaleFactor *= 1.5;
		} else if(isHovered) {
			scaleFactor *= 1.5;
		}
		return scaleFactor;
	}

	/**
	 * Uses the configured size, or 1.0 without app state; in an ortho panel with a display manager
	 * this is replaced by half the point display size, so 10 gives 5.
	 */
	private double getDefaultSize( RvPanel panel) {
		double defaultSize = 1.0;
		
		if(appState() != null) {
			defaultSize =  (double)appState().configurationManager().getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE");
		}
		
		if (panel instanceof RvPanelOrtho) {
			RvPanelOrtho panelOrtho = (RvPanelOrtho)panel;  
			RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager();
			if (displayMgr != null)
				defaultSize = displayMgr.getItemPointDisplaySize() * 0.5;
			else
				Rvlog.logger.debug("C pas un peu chelou que panelOrtho.getDisplayManager() soit null ?");
		}
		
		return defaultSize;
	}
	
	@Override
	public boolean fulfilsDisplayDetailedCriteria(RvPanel panel){
		return super.fulfilsDisplayDetailedCriteria(panel);
	}

    /**
     * The transparent texture stands in when no node resolves, so the appearance update still has
     * a texture to bind.
     */
    private TextureResource getRelatedTextureResource() {
    	RvAnnotationStructureNode annNode = getAnnotationNodeFromId();
    	if( annNode != null ) {
    		return annNode.texture();
    	} else {
    		return TextureResource.getTransparent();
    	}
		
	}
    
	@Override
	public void resumeGhostMode() {		
	}
	
	@Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw){
		RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
		if(isSelected()){
			status = RvAppState.ElementStatus.SELECTED;
		} else if (isHovered()){
			status = RvAppState.ElementStatus.HOVERED;
		}
		String statusStr = "UNSELECTED";
		switch(status){
		case SELECTED:
			statusStr = "SELECTED";
			break;
		case HOVERED:
			statusStr = "HOVERED";
			break;
		default:;
		}
		if(statusStr.equals("SELECTED") ){
			RvUtilJava2D.drawCircleVertex(IRvProject.data2Common(getCenter(), getRelatedProject()), 8, canvas, draw, Color.ORANGE, null, true, 5, false, null);
		}
		
		if(overlayCommentHandler() != null) {
			overlayCommentHandler().drawOverlay(canvas, draw);
		}
	}	
	
	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure){
		setTransformationMatrix_DUM(RvMatrixTransformation.getIdentity4f());
		Points.Point3d position = new Points.Point3d();
		boolean bInProjectNativeSystem = false;
		for(String line : lines){
			String[] tmpSplit = line.split("::");
			String tag = tmpSplit[0];
			String dataStr ;
			if( tmpSplit.length == 2){
				dataStr = tmpSplit[1];
			} else {
				dataStr="";
			}
			switch(tag) {
				case "COORD NATIVE":
					// " 1" trims to "1", which selects native coordinates, so VERTEX passes a null
					// locator.
					bInProjectNativeSystem = ("1".equals((dataStr.trim())));
					break;
				case "VERTEX":{
					RvLocator locator = bInProjectNativeSystem?null:siteStructure.getLocator(m_srcLocatorName);
					position = RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr, locator);
					setCenter_raw(position, false);
					break;
				}
				case "VERTEX ATTACHED LOCATOR":
				case "VERTEX LOCATOR NAME":
					m_srcLocatorName  = dataStr.trim();
					break;
				case "CATEGORY_ID":
					m_categoryId  = dataStr.trim();
					// Passing false for the event still dispatches the property change and marks
					// the shape obsolete.
					setCategory(m_categoryId, false, false);
				break;
			}
		}

		// Bounding boxes are computed only after every line has been read, and only then is the
		// item marked fully created.
		calculateInnerFields() ;
		setFullyCreated(true);
	}

	@Override
	public List<String> getMyInnerDescription(){
		
		// The lines are written in the order the reader needs: native flag, locator, vertex,
		// category. Native is always "1", so on reload the vertex is read without a locator. With
		// a null center the VERTEX line is left out and reloading leaves the position unset.
		List<String> lines = new ArrayList<String>();
		
		lines.add("COORD NATIVE:: 1");
		lines.add("VERTEX ATTACHED LOCATOR:: "+m_srcLocatorName);
		Points.Point3f center = getCenter();
		if(center!=null){
			lines.add("VERTEX:: "+ RvIoBinaryRV3D.writeCoordinatesMotorToReal(center));
		}
		lines.add("CATEGORY_ID:: "+m_categoryId);
				
		return lines;
	}	

	@Override
	public void incrementNbClicks(){
		m_nbClicks ++;
	};
	
	@Override
	public boolean updateStructureAtGivenStage_finish(String stageKey,
			RvEditContextManager editContextManager,
			RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me,
			int mousePosPivotX, int mousePosPivotY, Points.Point3d clickedPoint,
			boolean bIsAPointOfTheCloud, RvLocator locator) {

		boolean bIsNowFullyCreatedByThisAction = false;

		// With nbClicksNeededForCreation at 1, the first counted click completes creation.
		if(m_nbClicks == nbClicksNeededForCreation){
			bIsNowFullyCreatedByThisAction = true;
		}
		
		return bIsNowFullyCreatedByThisAction;
	}

	@Override
	public boolean updateStructureAtGivenStage_createModeCreateVertex(
			RvEditContextManager editContextManager,
			RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me,
			int mousePosPivotX, int mousePosPivotY, Points.Point3d clickedPoint,
			boolean bIsAPointOfTheCloud, RvLocator locator) {
		boolean bSomethingWasDone = false;
		// The clicked point is converted from common to data coordinates of the related project
		// before it is placed; this path always reports success.
		setPosition_raw(IRvProject.common2Data(clickedPoint, getRelatedProject()), locator, false);
		bSomethingWasDone = true;
		calculateInnerFields();
		return bSomethingWasDone;
	}

	@Override
	public boolean updateStructureAtGivenStage_modificationVertex(
			RvEditContextManager editContextManager,
			RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me,
			int mousePosPivotX, int mousePosPivotY, Points.Point3d clickedPoint,
			boolean bIsAPointOfTheCloud, RvLocator locator) {

		// When setCenter refuses the point, the inner fields keep their old values and false is
		// returned.
		if(!setCenter(IRvProject.common2Data(clickedPoint, getRelatedProject()), RvDEItem.ItemProperty.CENTER, false, locator)){
			return false;
		}
		calculateInnerFields();
		return true;
	}

	@Override
	public void write3D(RvWriterOBJ writer, Matrices.Mat4d matDataToCS) {
	}

	@Override
	public String type() {
		return "Annotation 3D";
	}

	@Override
	public String contextDependentType(){
		return type();
	}
	
	/**
	 * The billboard is a quad: 4 points and 2 triangles in both the high-resolution and the shape
	 * counts.
	 */
	@Override
	public int nbPoints3DHR(){
		return 4;
	}

	@Override
	public int nbTriangles3DHR(){
		return 2;
	}

	@Override
	public int nbPoints3DInShape(){
		return 4;
	}

	@Override
	public int nbTriangles3DInShape(){
		return 2;
	}

	@Override
	public int classId() {
		return classId;
	}

	@Override
	public Map<IProperty, String> getHeadersCSV(){
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		vHeaders.put(RvDEItem.ItemProperty.CENTER_X, RvTranslation.getString("Items.ttc.PtX"));
		vHeaders.put(RvDEItem.ItemProperty.CENTER_Y, RvTranslation.getString("Items.ttc.PtY"));
		vHeaders.put(RvDEItem.ItemProperty.CENTER_Z, RvTranslation.getString("Items.ttc.PtZ"));
		vHeaders.put(AnnotationProperty.CATEGORY_ID, RvTranslation.getString("Items.ttc.Image"));
		vHeaders.put(AnnotationProperty.CATEGORY_IMAGE, RvTranslation.getString("Items.ttc.Categorie"));
		return vHeaders;
	}

	@Override
	public Map<IProperty, String> getValuesAsMapStrings(){
		// The image column is the first element that RvUtilText.splitOne returns when splitting
		// the id on a backslash, or the whole id when it returns null.
		Map<IProperty, String> vValues = super.getValuesAsMapStrings();
		addCenterToLineCSV(vValues);
		// ajout categorie de l'annotation
		addPropertyToLineCSV(AnnotationProperty.CATEGORY_ID, vValues);
		// ajout image de l'annotation
		String[] infos = RvUtilText.splitOne(m_categoryId, "\\",true);
		RvUtilFormat.addStringMapExport(AnnotationProperty.CATEGORY_IMAGE, infos != null ? infos[0] : m_categoryId, vValues);
		
		return vValues;
	}
	
    @Override
	public RvEditMode.ActionType[] getStandardActionTypes(){
		// Only translation manipulators are offered, because the item has a center but no
		// orientation or size of its own.
		return RvEditMode.MANIPULATOR_TRANSLATE_ACTIONS;
	}

	@Override
	public float getManipulatorSize(){
		return 1f;
	}
	
	/**
	 * Returns null in fail-safe icon texture mode. Otherwise it builds, once per canvas, the
	 * "AnnotationItem" managed appearance when the canvas has a point of view and the default one
	 * when it has none. It sets blended transparency at 0, and sets REPLACE texture mode only for
	 * unshaded appearances.
	 */
	private Appearance getMyManagedAppearance( RvCanvas3D canvas ) {
		if(RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_ICON_TEXTURE){
			return null;
		}
		return m_appManager.computeIfAbsent(canvas, key -> {
			RvManagedAppearance manApp;
			if(canvas.getPointOfView()!=null) {
				manApp = RvManagedAppearance.getFor("AnnotationItem");
			} else {
				manApp = RvManagedAppearance.getFor("");
			}
			Appearance ret = manApp.spawn(canvas);
			TransparencyAttributes transparencyAttributes = new TransparencyAttributes();
			transparencyAttributes.setTransparencyMode(TransparencyAttributes.BLENDED);
			transparencyAttributes.setTransparency(0.0f);
			ret.setTransparencyAttributes(transparencyAttributes);
			Material material = new Material() ;
			material.setLightingEnable(true); 
			if( !manApp.isShaded()) {
				TextureAttributes textureAttributes = new TextureAttributes();
				textureAttributes.setTextureMode(TextureAttributes.REPLACE); 
				ret.setTextureAttributes(textureAttributes);
			}
			return ret;
		});
	}
	
	private void updateMyManagedAppearance(RvCanvas3D canvas) {
		if(RvGraphicalSettings.SETTING_MODE_SANS_ECHEC_ICON_TEXTURE){
			return ;
		}
		// Without a point of view or a used locator, the distance stays infinite and the item
		// counts as masked.
		RvPov pov = canvas.getPointOfView();
		RvLocator fromThisLocator = pov != null? pov.usedLocator() : null;
		double distance = Double.POSITIVE_INFINITY;
		if(fromThisLocator != null) {
			distance = pov != null? BestVisibleLocatorHelper.getDistanceWhenVisible( new Points.Point3d(getCenterBB()) , getRelatedProject(), fromThisLocator)
					: Double.POSITIVE_INFINITY;
		}
		// An infinite distance from getDistanceWhenVisible means not visible, so the shader
		// receives isMasked = 1.
		boolean bIsMasked = (distance == Double.POSITIVE_INFINITY);
		int isMasked = bIsMasked ? 1 : 0;
		Appearance app = getMyManagedAppearance(canvas) ;
		if(app == null) {
			return ;
		}
		
		RvManagedAppearance manApp = RvManagedAppearance.getFor(app);
		
		// Only shader appearances take the uniforms: the masking flag and sampler "tex" bound to
		// unit 0, the unit used by setTextureAtIndex below.
		if(app instanceof ShaderAppearance) {
			ShaderAppearance shapp = (ShaderAppearance) app;
			manApp.setUniformValue(shapp, "isMasked", isMasked);
			manApp.setUniformValue(shapp, "tex", 0);
		}
		// Texture unit 
		TextureResource relatedTextureResource = getRelatedTextureResource();
		manApp.setTextureAtIndex(app, 0, relatedTextureResource);
	}
	
	@Override
	public double overridePickingOffsetThreshold( double defaultVal) {
		// Adds 1e10 to the default offset threshold passed in.
		return defaultVal + 1e10;
	}
	
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		String formatVersion = params.getVersionIdSanitized();

		try {
			RvSiteStructure siteStructure = getRelatedSiteStructure();
			switch(formatVersion) {
				case "v1.0":
				case "v1.1":
				case "v1.2":
					// A null format throws here and is caught and logged by the outer handler.
					if( params.getFormat().equals("light")  ) {
						try {					
				        
							// write category id
							params.getDataOut().writeUTF(m_categoryId);
							// Transform center in the site reference system (not in motor grey system)
				            RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(getCenter(), null, params.getDataOut());
						} catch (Exception e) {
							Rvlog.logger.error(RvTranslation.getString("Impossible to write Binary data for item"));
						}
					} else {
						// Look for previous locator
						RvLocator locator = siteStructure != null ? siteStructure.getLocator(m_srcLocatorName) : null;
						try {					
				        
							// write category id
							params.getDataOut().writeUTF(m_categoryId);
							params.getDataOut().writeUTF(m_srcLocatorName);
				            RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(getCenter(), locator, params.getDataOut());
						} catch (Exception e) {
							Rvlog.logger.error(RvTranslation.getString("Impossible to read Binary data for item"));
						}
					}
					break;
				case "v1.3":
				default:	
					if( params.getFormat().equals("light")  ) {
						try {					
				        
							// write category id
							params.getDataOut().writeUTF(m_categoryId);
							// Transform center in the site reference system (not in motor grey system)
				            RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(getCenter(), null, params.getDataOut());
						} catch (Exception e) {
							Rvlog.logger.error(RvTranslation.getString("Impossible to write Binary data for item"));
						}
					} else {
						// Look for previous locator
						RvLocator locator = siteStructure != null ? siteStructure.getLocator(m_srcLocatorName) : null;
						try {					
				        
							// write category id
							params.getDataOut().writeUTF(m_categoryId);
							params.getDataOut().writeUTF(m_srcLocatorName);
				            RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(getCenter(), null, params.getDataOut());
						} catch (Exception e) {
							Rvlog.logger.error(RvTranslation.getString("Impossible to read Binary data for item"));
						}
					}
					break;					
			}	
		} catch (Exception e) {
			Rvlog.logger.error("Unable to write binary : " + e.getLocalizedMessage());
		}
	}
		
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		// A null version is read as v1.0; " V1.2 " becomes "v1.2", and any version not listed is
		// read like v1.3.
		String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();

		Points.Point3f position = new Points.Point3f();
		RvLocator locator = null;
		boolean bOk = false;
		RvSiteStructure siteStructure = getRelatedProject() != null ? getRelatedProject().getRelatedSiteStructure() : null;
		
		try {
			switch (formatVersion) {
				case "v1.0":
				case "v1.1":
				case "v1.2":
					// Read image id
					if(format != null && format.equals("light")) {
						// light version, no locator information available
						m_categoryId = dis.readUTF();
						// The category id is assigned directly, without setCategory, so no
						// property change is dispatched and the shape is not marked obsolete.
						RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, position);
						bOk = true;
					} else {
						// standard version with free DCS support (locator)
						// read image id
						m_categoryId = dis.readUTF();
						// read central point reference locator id
						String locatorName = dis.readUTF();
						// find associated locator
            			locator = util.gen.RvUtil.defaultIfNull(siteStructure, (RvSiteStructure ss)->ss.getLocator(locatorName), null); 
		            	RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, locator, position);
		            	bOk = true;
					}
					
					// now update item position
					if(bOk) {
		                setPosition_raw(new Points.Point3d(position), locator, false);
		                setFullyCreated(true);
					}
					break;
				case "v1.3":
				default:
					// Read image id
					if(format != null && format.equals("light")) {
						// light version, no locator information available
						m_categoryId = dis.readUTF();
						RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, position);
						bOk = true;
					} else {
						// standard version with free DCS support (locator)
						// read image id
						m_categoryId = dis.readUTF();
						// read central point reference locator id
						String locatorName = dis.readUTF();
						// find associated locator
            			locator = util.gen.RvUtil.defaultIfNull(siteStructure, (RvSiteStructure ss)->ss.getLocator(locatorName), null); 
		            	// v1.3 reads coordinates without the locator, matching the writer, but
		            	// still passes the locator to setPosition_raw.
		            	RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, position);
		            	bOk = true;
					}
					
					// now update item position
					if(bOk) {
		                setPosition_raw(new Points.Point3d(position), locator, false);
		                setFullyCreated(true);
					}
					break;
			}
			// Reaching here always returns true; any read error, such as a truncated stream,
			// returns false, and fields already read keep their new values.
			return true;
		// Toute erreurs de lecture => on considère le fichier comme corrompu, et on arrête la lecture
		} catch (Exception e) {
			Rvlog.logger.error("error in readBinarySpecificData");
			Rvlog.logger.error(Rvlog.toString(e)); 
		}
		return false;
	}


	@Override
	public void calculateInnerFields(){
		// Invalid items keep their previous boxes and octree link.
		if(!m_isValid){
			return;
		}
		setTransformationMatrix_DUM(getTransformationMatrix());
		// The bounding box collapses to the single center point, and the inner box to the origin.
		// The octree link is refreshed only after both boxes are rebuilt.
		m_BB = new RvBoundingBox();
		m_BB.add(getCenter());
		m_innerBB = new RvBoundingBox();
		m_innerBB.add(0.0, 0.0, 0.0);
		updateModelOctreeLink();
	}
	
	@Override
	public Stream<IProperty> getAllPropertiesStream(){
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(AnnotationProperty.values()));
	}
	
	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		AnnotationProperty propAnnotation = prop.as(AnnotationProperty.class);
		if(propAnnotation != null) {
			return isLocked()
					? IProperty.EditableState.READ_ONLY
					: IProperty.EditableState.ENABLED;
		} else {
			return super.isPropertyEditable(prop, context);
		}
	}
	
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
		AnnotationProperty propAnnotation = prop.as(AnnotationProperty.class);
		if(propAnnotation != null) {
			switch(propAnnotation){
				case CATEGORY : {
					return false;
				}
				case OPEN_DIALOG_BUTTON : {
					return false;
				}
				default:
					Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
					break;
			}
			return false;
		} else {
			makeShapeObsolete();
			return super.setValueDirect(prop, newValue, bFireEvents);
		}
	}
	
	@Override
	public Object getValue(IProperty prop) {
		AnnotationProperty propAnnotation = prop.as(AnnotationProperty.class);
		if(propAnnotation != null) {
			switch(propAnnotation){
				// The name is looked up with the exact stored id and no fallback; a missing app
				// state or node gives an empty string.
				case CATEGORY : {
					RvAppState appstate = appState();
					if(appstate==null) {
						return "";
					} else {
						RvAnnotationStructure annotationStructure = appstate.annotationStructure(); 
						RvAnnotationStructureNode annNode = annotationStructure.getNodeById(categoryId());
						return annNode == null ? "" : annNode.name();
					}
				}
				case CATEGORY_ID : {
					return categoryId();
				}
				// CATEGORY_IMAGE is not handled here; it logs an error and yields null, while the
				// CSV export computes it separately.
				case OPEN_DIALOG_BUTTON : {
					return null;
				}
				default:
					Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
					break;
			}
			return null;
		} else {
			return super.getValue(prop);
		}
	}
	
	/**
	 * Extra properties of the annotation item, each carrying the field type it is edited with.
	 */
	public enum AnnotationProperty implements IProperty {
		CATEGORY(TypeField.STRING),
		/** only refer to an id */
		CATEGORY_ID(TypeField.STRING),
		CATEGORY_IMAGE(TypeField.STRING),
		OPEN_DIALOG_BUTTON(TypeField.BUTTON);

		private TypeField m_typeField;
		
		private AnnotationProperty(TypeField typeField) {
			m_typeField = typeField;
		}
		
		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}
}
