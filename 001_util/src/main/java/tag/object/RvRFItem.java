/*
 * Models a functional reference mark in 3D that is located from square tags drawn on the UHD
 * panoramic images of scan stations. Most geometry, placement, picking and edit queries are
 * forwarded to a reference sub-item when one is attached; otherwise they fall back to the base
 * item or to the translation of its own matrix. One click in a UHD view creates a tag, casts its
 * ray into the point cloud, and calculateProjectionRFItemIn3D derives the centre and a
 * localisation quality from every tag's cloud point. The tag map, keyed by standard locator name,
 * is shared by display, text and binary persistence, status reporting and station navigation.
 * toPanelMode is a one-shot hint that the next getBestLocateInfo call reads and then clears.
 */
package tag.object;

import algo.IRvRegion.IntersectState;
import algo.gen.RvAlgoCombination;
import algo.primitives.RvAlgoPolygon;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.de.RvDEElement;
import app.de.RvDEElement.LocateInfo;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemHelper;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import campaign.RvAcquisitionCampaign;

import event.RvContextMenuEvent;

import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import object.obj3d.volumes.RvSphereItem;

import org.apache.logging.log4j.util.Strings;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Shape3D;

import pov.RvLocator;
import pov.RvLocatorResourcePack;
import pov.RvPov;

import properties.IProperty;
import properties.IRvPropertyGetter;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Reflect;

import tag.orga.RvTag;
import tag.view.RvRFBrowser;

import tuples.Matrices;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvEditMode.ActionType;

import util.RvSystemDef;
import util.RvTranslation;
import util.Rv_DefaultColors;
import util.components.popup.IRvMenuItem;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.gen.RvUtilStatistics;
import util.gen.VersionNumber;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.picking.RvPickingManager;
import util.units.UnitOfLength;

import view.gen.RvCanvas3D;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.pov.RvPanelPointOfView;

/**
 * Classe qui décrit un objet de type "repère fonctionnel" (RF) en 3D.
 * Le RF est repéré par des tags dans les images UHD des stations, et sa
 * géométrie est déléguée à un item de référence (par ex. une sphère).
 */
public class RvRFItem extends RvDEItem {

	/**
	 * updateStructureAtGivenStage_finish reports the creation as finished only when m_nbClicks
	 * equals this value, so a single click completes an RF.
	 */
	private static final int NB_CLICKS_NEEDED_FOR_CREATION = 1;

    // mode de panneau visé, consommé par le prochain appel à getBestLocateInfo
    public PanelMode toPanelMode = null;
    
    // facteurs d'élargissement de l'angle de vue lors de l'affichage du RF dans un point de vue
	private static double ratioAngleInflateTagElem = 6.d;
	/**
	 * Both ratios are static, so a change affects every RF at once. The tag ratio scales fields of
	 * view computed from a tag's area; this one scales fields of view computed from a bounding
	 * box, in the SCAN branch of getBestLocateInfo and in the non-tag branch of
	 * getBestLocateInfoInPanelPointOfView.
	 */
	private static double ratioAngleInflate = 4.d;
	
	/**
	 * Applied in the constructor and again after every text or binary load, so the transparency
	 * value found in a binary stream is never restored.
	 */
	private final static float defaultTransparency = 0.5f;
	
	// mode d'édition : permettre uniquement la modification manuelle ou la modification automatique
	public static final int EDITION_MODE_AUTO = 1;
	/**
	 * These two values match the ordinals of EditionMode (MANUAL is 0, AUTO is 1), which is what
	 * editionMode() returns.
	 */
	public static final int EDITION_MODE_MANUAL = 0;
	
	// statut d'exploitation du RF
	public static String statusTable[] = null;
	/**
	 * statusTable starts null, and moveToNextWorkflowStatus reads its length, so it must be
	 * assigned before that call. STATUS_UNCHECKED is the initial workflow status of each new
	 * instance, which keeps m_workflowStatus non-null for the equals test in setWorkflowStatus.
	 */
	public static String STATUS_UNCHECKED = RvTranslation.getString("RvRFItem.ToBeChecked");
	
	public static final String STRUCTURE_LOCALIZED = RvTranslation.getString("RvRFItem.Localised");

	/**
	 * Read-only property whose value is the HTML built by getHTMLStatusInfo from the current
	 * status info list.
	 */
	public static final IProperty RF_STATUS = IRvPropertyGetter.createSimpleReadOnly(TypeField.STRING_MULTILINE,
			"RF_STATUS", RvRFItem::getHTMLStatusInfo);
	/**
	 * Read-only property that exposes the live tag map returned by getTagManager.
	 */
	public static final IProperty RF_FIELDS = IRvPropertyGetter.createSimpleReadOnly(TypeField.ENUMERATION, "RF_FIELDS",
			RvRFItem::getTagManager);

	/**
	 * The constant order is persisted: the binary format writes the ordinal and reads it back with
	 * Quality.values(), so inserting or reordering constants changes the meaning of saved files.
	 * The text format writes name() and reads with valueOf, so renaming a constant breaks text
	 * loading.
	 */
	public static enum Quality {
		LOC_QUALITY_NONE("RvRFItem.Localised_None"),
		LOC_QUALITY_MANUAL("RvRFItem.Manual") {
			@Override
			public EditionMode getEditionMode() {
				return EditionMode.MANUAL;
			}
		},
		LOC_QUALITY_LOW("RvRFItem.Low"),
		LOC_QUALITY_MEDIUM("RvRFItem.Medium"),
		LOC_QUALITY_HIGH("RvRFItem.High");
	
		/**
		 * Holds a translation key; it is resolved again on each getTranslatedName call rather than
		 * cached.
		 */
		private String m_name;
		private Quality(String name)
		{
			m_name = name;
		}		
		public String getTranslatedName()
		{
			return RvTranslation.getString(m_name);
		}

		/**
		 * Every constant except LOC_QUALITY_MANUAL uses this default, so only a manual
		 * localisation yields EditionMode.MANUAL.
		 */
		public EditionMode getEditionMode() {
			return EditionMode.AUTO;
		}
	}
	
	/**
	 * Incremented by incrementNbClicks and compared with NB_CLICKS_NEEDED_FOR_CREATION in
	 * updateStructureAtGivenStage_finish.
	 */
	protected int m_nbClicks = 0;
	/**
	 * Global quality of the RF. It drives editionMode(), is recomputed by
	 * calculateProjectionRFItemIn3D, and is forced to LOC_QUALITY_MANUAL by
	 * acknowledgeStructureModificationDone and by a CENTER property edit.
	 */
	private Quality locQuality = Quality.LOC_QUALITY_NONE;
	/**
	 * Null means no detection information: getHTMLStatusInfo then prints a placeholder, and the
	 * text and binary writers emit no info or an empty line.
	 */
	private List<String> m_statusInfoList; // Listes des infos relatives au status
	protected String m_workflowStatus = STATUS_UNCHECKED; // état d'exploitation du RF
	/**
	 * When non-null, this item owns the placement: the matrix getters and setters forward to it,
	 * so the RF's own base matrices are bypassed until the reference is cleared.
	 */
	private RvDEItem m_itemReference = null;
	/**
	 * isValid needs this flag and a geometry both set; calculateInnerFields leaves the bounding
	 * boxes null otherwise.
	 */
	private boolean m_bIsCenterSet = false;
	/**
	 * Only addVertex changes it, from 0 to 1, so later clicks no longer move the centre;
	 * nbVertices() reports the reference's count, not this field.
	 */
	protected int m_nbVertices = 0;
	
	// tags du RF, indexés par nom de locator standard
	private Map<String, RvTagElement> m_tagByLocator = new HashMap<String, RvTagElement>();
	
	public static double getRatioAngleInflateTagElem() {
		return ratioAngleInflateTagElem;
	}

	public static void setRatioAngleInflateTagElem(double ratioAngleInflateTagElem1) {
		ratioAngleInflateTagElem = ratioAngleInflateTagElem1;
	}

	public static double getRatioAngleInflate() {
		return ratioAngleInflate;
	}

	public static void setRatioAngleInflate(double ratioAngleInflate1) {
		RvRFItem.ratioAngleInflate = ratioAngleInflate1;
	}

	/**
	 * @return qualité de localisation :  nulle, manuelle, basse, moyenne, haute
	 */	
	@Reflect
	public Quality getLocalisationQuality() 
	{
		return locQuality;
	}
	public void setLocalisationQuality(Quality qual) 
	{
		locQuality = qual;
	}
	@Reflect
	public String getLocalisationQualityStr() {
		// Quality does not override toString, so this gives the constant name such as
		// LOC_QUALITY_HIGH, not the translated label.
		return locQuality.toString();
	}
	/**
	 * Returns the live list, which may be null; callers that change it change what the writers
	 * persist.
	 */
	public List<String> getStatusInfoList() {
		return m_statusInfoList;
	}
	/**
	 * Return the edition mode of this RFItem, based on his state.
	 * note : this method can be invoked / accessed by reflection.
	 * @return {@code int} value of edition mode.
	 */
	@Reflect
	public int editionMode() {
		// Example: LOC_QUALITY_HIGH maps to EditionMode.AUTO, ordinal 1, equal to
		// EDITION_MODE_AUTO; LOC_QUALITY_MANUAL gives 0.
		return locQuality.getEditionMode().ordinal();
	}
	/**
	 * Return the edition mode of this RFItem, based on his state.
	 * NB : this method can be invoked / accessed by reflection.
	 * @return {@code String} value of edition mode.
	 */
	@Reflect
	public String editionModeStr() {
		// Gives "MANUAL" or "AUTO", the enum constant names.
		return locQuality.getEditionMode().name();
	}

	@Reflect
	public String getWorkflowStatus() {
		return m_workflowStatus;
	}

	public void setWorkflowStatus(String status, boolean bFireEvent){
		// éviter tout appel inutile synchrone du listener de propriété !
		if(m_workflowStatus.equals(status))
			return;
			
		// The new value is stored before the event fires, so listeners reading getWorkflowStatus
		// see it.
		m_workflowStatus = status;
		if(bFireEvent)
			fireEventSpecificDataModified(false);
	}


	/**
	 * Modifie le statut d'exploitation et notifie la modification.
	 */	
	public void setWorkflowStatusAndFireEvent(String status){
	    setWorkflowStatus(status, true);
	}

	
	// renvoie le geometriqueItem de ce RF
	public RvDEItem getReference()
	{
		return m_itemReference;
	}

	
	/**
	 * Sets the raw flag only; nothing is recomputed, so calculateInnerFields must run afterwards
	 * for isValid and the bounding boxes to reflect it.
	 */
	public void setIsCenterSet_DUM(boolean val)
	{
		m_bIsCenterSet = val;
	}
	
	/**
	 * The key is the name of the locator's preferred standard version, so a station's UHD and
	 * standard locators resolve to the same entry. Returns null when that station has no tag; the
	 * argument must not be null because it is dereferenced.
	 */
	public RvTagElement getTagElementIfExists(RvLocator forThisLocator)
	{
		RvLocator standardVersion = forThisLocator.getPreferStandardVersion();
		String locatorKey = standardVersion.name();
		
		return m_tagByLocator.get(locatorKey);
	}

	/**
	 * An element whose locator name resolves to null is dropped without notice; a second element
	 * for the same station replaces the first, since HashMap.put overwrites.
	 */
	public void addTagElement_DUM(RvTagElement elem)
	{
		String locName = elem.getLocatorName_ReturnStandardNameIfPossible();
		if(locName!=null)
			m_tagByLocator.put(locName, elem);
	}

	/**
	 * Returns the live map, not a copy, so callers can add or remove tags directly.
	 */
	public Map<String, RvTagElement> getTagManager()
	{
		return m_tagByLocator;
	}
	
	/**
	 * Builds a new list in HashMap iteration order, skipping null elements and elements without a
	 * UHD locator, so its size can be smaller than nbTagElements().
	 */
	public List<RvLocator> getAllSourceUHDLocator()
	{
		List<RvLocator> listOfLocators = new ArrayList<RvLocator>();
		m_tagByLocator.forEach((locatorName,elem) ->  { if(elem!=null) 
															{
																RvLocator locatorUHD = elem.getLocatorUHD();
																if(locatorUHD!=null)
																	listOfLocators.add(locatorUHD);
															}
														});
		return listOfLocators;
	}
	
	public int nbTagElements()
	{
		return m_tagByLocator.size();
	}
	
	
	/**
	 * @return Le RF est toujours affichable en UHD (apparaît sur les images UHD)
	 */
	@Override
	public boolean isDisplayableInUHD() 
	{
		return true;
	}

	/**
	 * The base fields set by the other constructor (app state, project, group, transparency) are
	 * left at their defaults here; field initialisers such as the status and the tag map still
	 * run.
	 */
	@Deprecated
	public RvRFItem()
	{	
	}
	
	public RvRFItem(RvAppState appState, RvProject project)
	{
		// The RF is then placed in acquisition group 0 and given the default transparency, both
		// without the optional notification.
		super(appState, project);
		
		// le RF est par défaut sur l'aquisition n°0
		setItemGroupId_insideCurrentProject(0, false);
		setTransparency(defaultTransparency, false);
		
	}
	
	/**
	 * Without a geometry there are no vertices to insert or delete, so the answer is false.
	 */
	@Override
	public boolean allowsVertexInsertionOrDeletion()
	{
		// Insertion and deletion are possible iff conditions fulfilled in the linked item.
		if(m_itemReference!=null)
		{
			return m_itemReference.allowsVertexInsertionOrDeletion();
		}
		
		return false;	
	}
	
	public boolean isGeometrySet()
	{
		if(m_itemReference!=null)
			return true;
		else
			return false;
	}
	
	public boolean isCenterSet()
	{
		return m_bIsCenterSet;
	}
	
	/**
	 * Both conditions are required: a geometry from setReference, setParameters_DUM or a load, and
	 * a centre from addVertex, a load or setIsCenterSet_DUM.
	 */
	@Override
	public boolean isValid()
	{
	    if(isGeometrySet() && isCenterSet())
	        return true;
	    else
	    {
            return false;
	    }   
	}
	
	// remplace la sous-géométrie de ce RF
	public void setReference(RvDEItem item)
	{
		m_itemReference = item;
		
		// m_itemReference now holds the matrix accessors, which delegate to it, so the item
		// keeps its own placement (RvRFio.createNewRFItem relies on it). The item must not be null.
		m_itemReference.setLocalToWorldTransformMatrix_DUM(getLocalToWorldTransformationMatrix());
		
		// The geometry's derived fields are recomputed only after its matrix is set, so its
		// bounding boxes match the RF's placement before it is marked fully created.
		m_itemReference.calculateInnerFields();
		
		m_itemReference.setFullyCreated(true);
	}
	
	
	/**
	 * Reads key/value pairs whose keys are compared in lower case: "geometry" gives the class id
	 * of the geometry to build, and "adjusttomybb" equal to "1" asks that a replacing geometry be
	 * rescaled to the RF's current local box. Every path returns true, including empty, null or
	 * unparsable parameters.
	 */
	@Override
	@Deprecated
	public boolean setParameters_DUM(String params) 
	{
		if(params == null || "".equals(params))
			return true;
		
		RvConfigurationManager paramMgr=RvDEItemHelper.parseItemParameters(params);
		if(paramMgr == null) {
			return true;
		}

		boolean bEverythingCouldBeAnalyzed = true;
		int geomClassId = -1;
		boolean bAdjustToMyBB = false;
		Set<Map.Entry<Object, Object>> set = paramMgr.getiterableSet();
		for(Map.Entry<Object, Object> entry:set)
		{
			String tagName = (String) entry.getKey();
			String valStr = (String) entry.getValue();
		
			switch(tagName.toLowerCase())
			{
				case "geometry":       //  classId de la géométrie correspondante
					// Integer.parseInt throws NumberFormatException on a non-numeric value, and it
					// is not caught here.
					geomClassId = Integer.parseInt(valStr);
					break;
					
				case "adjusttomybb":  // si cette géométrie doit être redimensionnée pour s'insérer dans la boite de ce RF
					bAdjustToMyBB = "1".equals(valStr) ;
					break;
					
				default:
					break;
			}
		}
		
		
		// création de la géométrie propre à ce RF
		if(geomClassId != -1)
		{
			// The factory receives the whole parameter string, so the geometry can read its own
			// keys from it.
			RvDEItem newLocalItem = RvDEItemLegacyManager.createItem(geomClassId, params, appState(), m_project);
			
			// First geometry: it is adopted with the RF's own local-to-world matrix, read before
			// the field is assigned so it comes from the base item.
			if(m_itemReference==null && newLocalItem!=null)
			{
				Mat4f rfMtx = getLocalToWorldTransformationMatrix();
				m_itemReference = newLocalItem;
				
				m_itemReference.setLocalToWorldTransformMatrix_DUM(rfMtx);
				
				m_itemReference.calculateInnerFields();
				
				m_itemReference.setFullyCreated(true);
			}
			else
			{
				// A geometry already exists, so the new one replaces it; getLocalBoundingBox and
				// getLocalToWorldTransformationMatrix still answer from the old geometry at this
				// point.
				if(newLocalItem!=null)
				{
					RvBoundingBox geomBBlocal = newLocalItem.getLocalBoundingBox();  
					RvBoundingBox currBBlocal = this.getLocalBoundingBox();  
					
					// The scale per axis is current size divided by new size. Example: a current
					// box of 2 x 2 x 2 and a new geometry of 1 x 4 x 2 give factors 2, 0.5 and 1,
					// so the new geometry fills the old box.
					if(bAdjustToMyBB && RvBoundingBox.isValid(currBBlocal) && RvBoundingBox.isValid(geomBBlocal))
					{
						// redimensionner en fonction de la bounding box de ce RF
						float newGeomLx_local = (float)geomBBlocal.lengthX();             
						float newGeomLy_local = (float)geomBBlocal.lengthY();             
						float newGeomLz_local = (float)geomBBlocal.lengthZ();
						
						float currLx_local = (float)currBBlocal.lengthX();             
						float currLy_local = (float)currBBlocal.lengthY();             
						float currLz_local = (float)currBBlocal.lengthZ();  
						
						float sxToApply = currLx_local/newGeomLx_local;
						float syToApply = currLy_local/newGeomLy_local;
						float szToApply = currLz_local/newGeomLz_local;   
						
						// A copy is scaled so the old geometry's matrix is not modified through
						// the shared reference.
						Mat4f mtxCpy = new Matrices.Mat4f(getLocalToWorldTransformationMatrix());
						RvMatrixTransformation.applyScale(mtxCpy, sxToApply, syToApply, szToApply);
						
						m_itemReference = newLocalItem;
						m_itemReference.setLocalToWorldTransformMatrix_DUM(mtxCpy);
						m_itemReference.calculateInnerFields();
						m_itemReference.setFullyCreated(true);
					}
					else
					{
						// pas de redimensionnement : on garde la géométrie telle quelle avec la matrice de ce RF
						Mat4f mtxCpy = new Matrices.Mat4f(getLocalToWorldTransformationMatrix());
						
						m_itemReference = newLocalItem;
						m_itemReference.setLocalToWorldTransformMatrix_DUM(mtxCpy);
						m_itemReference.calculateInnerFields();
						m_itemReference.setFullyCreated(true);
					}
				}
			}
		}

		return bEverythingCouldBeAnalyzed;
	}

	@Override
	public void calculateInnerFields() {
		
		// Both calls route to the reference when it exists, so the matrix is written back to the
		// same owner it was read from.
		setTransformationMatrix_DUM(getTransformationMatrix());
		Mat4f myMtx = getTransformationMatrix();
 
		// The boxes are cleared first so that an invalid RF ends up with null boxes rather than
		// stale ones.
		m_innerBB = null;
		m_BB = null;
 
		if(!isValid())
			return;
		
		m_innerBB = new RvBoundingBox(); // boîte en coordonnées locales
		m_BB = new RvBoundingBox();  // boîte en coordonnées data
		
		if(m_itemReference!=null)
		{
			// The geometry's shape is marked obsolete and its fields recomputed before its boxes
			// are copied, so the RF's boxes match its current placement.
			m_itemReference.makeShapeObsolete();
			m_itemReference.calculateInnerFields();
			
			m_innerBB.add(m_itemReference.getLocalBoundingBox());
			m_BB.add(m_itemReference.getBoundingBox());
		}
		else
		{
			Point3f pt =new Point3f(0.0F,0.0F,0.0F);
			
			m_innerBB.add(pt);
			
			myMtx.transform(pt);
			
			m_BB.add(pt);
		}
		
	    // The model octree link is refreshed after the boxes change so spatial lookups use the new
	    // extent.
	    updateModelOctreeLink();
	}	

	
	@Override
	public void doneCreating_DUM()
	{
		// Fields are recomputed before the item is flagged as fully created.
		calculateInnerFields();
		setFullyCreated(true);
	}


	/**
	 * Only the first click with a non-null point has an effect: it builds an identity matrix
	 * translated to the point, so any earlier rotation or scale is discarded, and sets the centre
	 * flag. With a reference attached, the matrix goes to the reference through
	 * setTransformationMatrix_DUM.
	 */
	@Override
	public void addVertex(RvEditContextManager editContextManager,
						  RvCanvas3D canvas, Point3d pt,
						  Vector3d clickedDirection,
						  RvLocator locator, boolean bRecalculateShape) 
	{
		// Ce mode est réservé à la création !
		// un clic = un point de repère
		if(m_nbVertices==0 && pt!=null)
		{
			Mat4f mtx = RvMatrixTransformation.getIdentity4f();
			mtx.setTranslation(new Vector3f(pt));
			setTransformationMatrix_DUM(mtx);
			m_bIsCenterSet = true;
			
			calculateInnerFields();
			m_nbVertices++;
			
			makeShapeObsolete();
		}
	}
	
	@Override
	public int nbVertices() {		
		// Vertex count, like the other vertex, edge and face accessors below, comes from the
		// geometry; without one there are none.
		return (m_itemReference!=null) ? m_itemReference.nbVertices() : 0;
	}

	@Override
	public Point3f getCopyVertex(int i, boolean bInLocalSystem) {
		return (m_itemReference!=null) ? m_itemReference.getCopyVertex(i, bInLocalSystem) : null;
	}

	@Override
	public Object createGeometryInstance() {
		return (m_itemReference!=null) ? m_itemReference.createGeometryInstance() : null;
	}

	/**
	 * Rebuilds the RF from text lines of the form NAME::value, resetting geometry, tags, status
	 * and quality first. A missing CENTER_SET line leaves the centre flag true. Lines between
	 * GEOMDESCRIPTION and GEOMDESCRIPTION_END are collected for the geometry factory, except lines
	 * whose name matches one of the RF cases, which the RF consumes itself.
	 */
	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
	{
		setTransformationMatrix_DUM(RvMatrixTransformation.getIdentity4f());  // La matrice de transformation qui sera par la suite lue dans le fichier
		m_itemReference = null;
		m_tagByLocator = new HashMap<String, RvTagElement>();
		m_bIsCenterSet = true;
		m_workflowStatus = "";
		
		setLocalisationQuality(Quality.LOC_QUALITY_NONE); 
		m_statusInfoList = null; 
		
		// pour le suivi de géométriqueItem
		List<String> geomDescription = new ArrayList<String>();
		boolean bInsideGeomDescription = false;          

		for(String line:lines)
		{
			// dataStr stays empty unless the split gives exactly two parts. Example:
			// "LOC_QUALITY::LOC_QUALITY_HIGH" gives LOC_QUALITY_HIGH after trimming; a tag line
			// with more fields gets its full array through feedMe instead.
			String[] tmpSplit = line.split("::");			
			String tagName = tmpSplit[0];
			String dataStr = "";
			
			if(tmpSplit.length == 2)
				dataStr = tmpSplit[1];
			
			switch(tagName)
			{
				case "LOC_QUALITY":
					// valueOf throws IllegalArgumentException on an unknown or empty name, which
					// is not caught here.
					setLocalisationQuality(Quality.valueOf(dataStr.trim()));
					break;
				case "WORKFLOW_STATUS":
					m_workflowStatus = dataStr.trim();
					break;
				case "STATUS_INFO":
					// Splits on '#', the separator used by getMyInnerDescription, so "A#B" becomes
					// the list A, B.
					String[] statusParts = dataStr.trim().split("#");
					m_statusInfoList = new ArrayList<String>();
					for (String statusPart : statusParts)
					{
						m_statusInfoList.add(statusPart);
					}					
					break;
					
				case "TAG":
					{
						// The element is compiled before being added, because addTagElement_DUM
						// needs the locator name it derives.
						RvTagElement elem = new RvTagElement();
						elem.feedMe(tmpSplit, siteStructure);
						elem.compile();
						addTagElement_DUM(elem);
					}
					break;
					
				case "CENTER_SET":
					m_bIsCenterSet = "1".equals(dataStr.trim());
					break;
					
				case "GEOMDESCRIPTION":
					bInsideGeomDescription = true;
					break;
					
				case "GEOMDESCRIPTION_END":
					bInsideGeomDescription = false;
					
					String[] linesGeom = new String[geomDescription.size()];
					linesGeom = geomDescription.toArray(linesGeom);

					// The factory gets the collected lines; once the reference is set,
					// setTransformationMatrix_DUM and the getter both route to it, so the
					// placement is the one read with the geometry.
					m_itemReference = RvDEItemLegacyManager.createSingleItemInstanceFromString(geomDescription, m_project);
					
					if(m_itemReference!=null)
					{
						setTransformationMatrix_DUM(m_itemReference.getTransformationMatrix()); 
					}									
					break;
					
				default:
					if(bInsideGeomDescription)
						geomDescription.add(line);
					break;
			}
		}  
		
        // initialiser la transparence à la valeur par défaut
        setOverriddenTransparency(defaultTransparency, false);
		
		// Fields are recomputed only after every line is read, so bounding boxes reflect the final
		// geometry and centre flag.
		calculateInnerFields();		
		setFullyCreated(true);  
	}	

	
	/**
	 * Writes the format that instantiateInnerFieldsWithThisDescription reads: the geometry block,
	 * then centre flag, quality by name, workflow status, an optional '#'-joined status line and
	 * one line per tag. Example: status info A and B gives "STATUS_INFO::A#B". An info entry that
	 * itself contains '#' is split into several entries when read back.
	 */
	@Override
	public List<String> getMyInnerDescription()
	{
		List<String> lines = new ArrayList<String>();
		
		if(m_itemReference != null)
		{
			// description de la géométrie
			lines.add("GEOMDESCRIPTION");
			
			// CLASSID
			lines.add("CLASSID:: " + m_itemReference.classId());
			
			// CORE DATA
			lines.add("SPECIFIC DATA");
			List<String> geomDescription = m_itemReference.getMyInnerDescription();
			if(geomDescription != null)
				lines.addAll(geomDescription);
			lines.add("END SPECIFIC DATA");
			
			lines.add("GEOMDESCRIPTION_END");
		}	
        
		lines.add("CENTER_SET::"+ ((m_bIsCenterSet == true)? "1" : "0"));
		lines.add("LOC_QUALITY::"+ getLocalisationQuality().name());
		lines.add("WORKFLOW_STATUS::"+ m_workflowStatus);
		
		if( !RvUtil.isNullOrEmpty( m_statusInfoList))
		{
			String statusLine = "";
			for(String line:m_statusInfoList)
				statusLine += (Strings.isEmpty(statusLine) ? "" : "#" )+ line;
			lines.add("STATUS_INFO::"+ statusLine);
		}	

		// Tags follow HashMap iteration order; the reader keys them again by locator name, so the
		// order has no effect.
		m_tagByLocator.forEach((locName,elem) ->  {
															if(elem!=null) 
															{
																String elemDescr = elem.getMyDescription();
																if(elemDescr!=null)
																	lines.add(elemDescr);
															}
														});

		return lines;
	}

	
	@Override
	public void resumeGhostMode()
	{
	}


	/**
	 * Without a geometry, a point of the cloud is requested unless a manipulator is already
	 * active.
	 */
	@Override
	public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) 
	{
		if(m_itemReference!=null)
		{
			return m_itemReference.currentStateRequiresAPointOfTheCloud(editContextManager, srcCanvas);
		}
		else if(editContextManager!=null && editContextManager.isSomeManipulatorActive())
		{
			// manipulation en cours : pas besoin d'un point du nuage
			return false;
		}
		else
		{
			// autant cliquer sur le nuage pour mieux disposer l'objet
			return true;
		}
	}


	@Override
	public void incrementNbClicks() {
		m_nbClicks++;
	}

	
	/**
	 * Both shape hooks do nothing and report that no update was made.
	 */
	@Override
	public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask)
	{
		return false;
	}

	@Override
	public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG) {	
		return false;
	}


	/**
	 * In create mode the RF may only be created from a UHD point of view; in every other case the
	 * base rule decides. The current edit context manager and the panel's canvas are dereferenced,
	 * so both must exist.
	 */
	@Override
	public boolean allowsEditingInPanel(RvPanel inThisPanel) 
	{
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		boolean bIsInCreateMode = editContextManager.createModeIsOn();
		
		// autoriser la création de ce type d'élément UNIQUEMENT dans un point de vue UHD
		RvPov pov = inThisPanel.canvas().getPointOfView();
		RvLocator usedLocator = (pov!=null) ? pov.usedLocator() : null;
		boolean bIsHighResoLocator = (usedLocator!=null && usedLocator.isUHD());
		if(bIsInCreateMode && !bIsHighResoLocator)
			return false;

		
		return super.allowsEditingInPanel(inThisPanel);
	}


	@Override
	public boolean updateStructureAtGivenStage_finish(String stageKey, 
													  RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, 
													  Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) 
	{
		// The stage key and every mouse and point argument are ignored; only the click count
		// decides.
		boolean bIsNowFullyCreatedByThisAction = false;
        if (m_nbClicks == NB_CLICKS_NEEDED_FOR_CREATION)
        {
            // Création terminée !
        	bIsNowFullyCreatedByThisAction = true;
        }
		
		return bIsNowFullyCreatedByThisAction;   
	}

	
	
    @Override
    public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, 
                                            						  RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
                                            						  Point3d clickedPoint, boolean bIsAPointOfTheCloud, 
                                            						  RvLocator locator) 
    {
        // Ce mode est réservé à la création, et uniquement depuis un point de vue UHD.
    	Vector3d clickedDirection = srcCanvas.getClickedDirection(me.mouseX, me.mouseY, null);

    	// locUHD equals locator only when locator is already UHD, so the test below rejects clicks
    	// made in a non-UHD view, logging and returning false.
    	RvLocator locUHD = locator.isUHD() ? locator : locator.getHighResoVersion();
        
        RvLocatorResourcePack pack = locUHD.getPack();
    	if ((locUHD==locator) && (pack!=null))
        {   // c'est bien un locator UHD !
    		Vector3d absoluteDirection = clickedDirection;
        	
        	// position du centre du tag dans l'image panoramique UHD
    		Point2d tagCenterCoordPix = locUHD.getUHDPanoramicImageCoordinates(absoluteDirection);
    		     		 
     		// The panorama height is taken as half the width. Example: a width of 8000 pixels
     		// gives a height of 4000.
     		int w = pack.getFullResoImageWidth();
     		int h = w / 2;
        	
     		// The tag is a square of 300 by 300 pixels centred on the clicked pixel.
     		int tagHalfSize = 150;            
     		 
     		int xc = (int)tagCenterCoordPix.x;
     		int yc = (int)tagCenterCoordPix.y;
     		 
     		// X coordinates wrap across the panorama seam and adding w keeps the modulo
     		// non-negative; Y coordinates are clamped instead. Example with w 8000 and xc 100: x1
     		// is (100 - 150 + 8000) % 8000 = 7950 and x2 is 250. With yc 3950 and h 4000, y3 is
     		// min(4100, 3999) = 3999.
     		int x1 = (xc - tagHalfSize +w )%w;
     		int x2 = (xc + tagHalfSize )%w;
     		int x3 = x2;
     		int x4 = x1;     		 
     		int y1 = Math.max(yc - tagHalfSize, 0);
     		int y2 = y1;
     		int y3 = Math.min(yc + tagHalfSize, h-1);
     		int y4 = y3;

     		RvTagElement elem = new RvTagElement();
     		
     		List<Point2i> coordsPixInHighResoImage = new ArrayList<Point2i>();
     		// Corners are added in order around the rectangle: (x1, y1), (x2, y1), (x2, y3), (x1,
     		// y3).
     		coordsPixInHighResoImage.add(new Point2i(x1, y1));
     		coordsPixInHighResoImage.add(new Point2i(x2, y2));
     		coordsPixInHighResoImage.add(new Point2i(x3, y3));
     		coordsPixInHighResoImage.add(new Point2i(x4, y4));
     		elem.set(coordsPixInHighResoImage, w, locUHD);
     		  		 
     		// Setting the standard name files the tag under the same key that
     		// getTagElementIfExists later computes for this station.
     		elem.setLocatorNameStandardVersion(locUHD.getStandardVersionName());
     		
     		addTagElement_DUM(elem);
         
            // The tag centre direction drives both the cloud pick below and the ray handed to the
            // localisation.
            Vector3f tagCenterDirection = elem.getTagCenterDirectionInDataSystem();
            
    		RvAcquisitionCampaign campaign1 = m_project.getMainAcquisitionCampaign();
    		// Without a campaign or spatial index, no point is picked and the localisation falls
    		// into its zero-point branch.
    		RvSpatialIndexingHelper spatialIndexingHelper = (campaign1!=null) ? campaign1.spatialIndexingHelper() : null;
    		
    		// The pick looks for one record along the ray between 0.01 and 20 from the eye, with a
    		// neighbourhood radius of 0.005.
    		double distanceToPivotMax = 20;
    		double distanceToPivotMin = 0.01;    		

    		float neighborhoodRadius = 0.005f;
    		
    		Vector3d directionInDataSys = new Vector3d(tagCenterDirection);
    		
    		// NB : on utilise directement le dernier "eye" qui a été transmis dans tout le processus de création
    		Point3d eyeInDataSys = IRvProject.common2Data(RvEditContextManager.getCurrent().getLastEye(), getRelatedProject());
    		    		
    		Point3d aPointOfTheCloud = null;
    		
    		if(spatialIndexingHelper!=null)
	    	{	    	
    			IRvSpatialIndexingRecord pickedPoint = spatialIndexingHelper.getPickedPoint(eyeInDataSys, directionInDataSys, distanceToPivotMin, distanceToPivotMax, neighborhoodRadius, 1, 
    					null, false, null, null, null, null, null);
    			aPointOfTheCloud = (pickedPoint!=null) ? pickedPoint.getCoordsD() : null;
    		}

    		
            // Each list holds one entry at index 0, so calculateProjectionRFItemIn3D sees a single
            // observation: the ray, the possibly null cloud point, the standard locator and the
            // UHD locator.
            RvLocator stdLoc = locator.getStandardVersion();
            
            RvRFLocalizationInfo.Ray3f demiDroite = new RvRFLocalizationInfo.Ray3f(locUHD.position().toPoint3f(), tagCenterDirection);
            List<RvRFLocalizationInfo.Ray3f> lesDemiDroitesDuCentreThisRF = new ArrayList<RvRFLocalizationInfo.Ray3f>();
            lesDemiDroitesDuCentreThisRF.add(demiDroite);
            List<Point3d> lesPointsDuCloudDuCentreThisRF = new ArrayList<Point3d>();
            lesPointsDuCloudDuCentreThisRF.add(aPointOfTheCloud);
            List<RvLocator> lesLocatorsThisRF = new ArrayList<RvLocator>();
            lesLocatorsThisRF.add(stdLoc);
            List<RvLocator> lesLocatorsUHDThisRF = new ArrayList<RvLocator>();
            lesLocatorsUHDThisRF.add(locUHD);
            
            // The octree flag only decides whether a missing cloud point is logged as an error.
            boolean projectHasSIOC = (locator.getProject()!=null) && (locator.getProject().hasOctree());
            
            RvRFLocalizationInfo rfLocalizationInfos = new RvRFLocalizationInfo(lesLocatorsThisRF, lesLocatorsUHDThisRF, lesDemiDroitesDuCentreThisRF, lesPointsDuCloudDuCentreThisRF); 
            // The projection places the centre; calculateInnerFields then refreshes the bounding
            // boxes from it.
            calculateProjectionRFItemIn3D(rfLocalizationInfos, projectHasSIOC);
            calculateInnerFields();
    		
    		return true;
    	} 
        else // ce n'est pas un "locator" sur lequel on peut apposer son RF
        { 
        	Rvlog.logger.error("Il faut être en UHD");
        	return false;
        }
    }    
    
    
    @Override
    public void acknowledgeStructureModificationDone()
    {
        // Any finished structure edit is treated as a manual localisation, which also switches
        // editionMode() to MANUAL; the quality is set before the base notification runs.
        setLocalisationQuality(RvRFItem.Quality.LOC_QUALITY_MANUAL);
        super.acknowledgeStructureModificationDone();
    }

    
    @Override
	public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, 
			 													  Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) 
	{
		// Vertex, edge and face modifications are all delegated to the geometry; without one,
		// nothing can be modified.
		if(m_itemReference!=null)
		{
			return m_itemReference.updateStructureAtGivenStage_modificationVertex(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
		}
		else
		{
			// pas de géométrie à modifier
			return false;
		}
	}


    @Override
	public boolean updateStructureAtGivenStage_modificationEdge(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, 
	 													  Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) 
	{
		if(m_itemReference!=null)
		{
			return m_itemReference.updateStructureAtGivenStage_modificationEdge(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
		}
		else
		{
			// pas de géométrie à modifier
			return false;
		}
	}


    @Override
	public boolean updateStructureAtGivenStage_modificationFace(RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, 
				 												Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) 
	{
		if(m_itemReference!=null)
		{
			return m_itemReference.updateStructureAtGivenStage_modificationFace(editContextManager, srcCanvas, me, mousePosPivotX, mousePosPivotY, clickedPoint, bIsAPointOfTheCloud, locator);
		}
		else
		{
			// pas de géométrie à modifier
			return false;
		}
	}
    
    

    
    @Override
    public void setInsertVertexMode(boolean val) 
    {
    	if(m_itemReference!=null)
		{
    		m_itemReference.setInsertVertexMode(val);
		}
    }    
    

	@Override
	public boolean magnetizePickedPoint( RvPickingManager pickedPointMgr )
	{
		if (m_itemReference != null)
		{
			return m_itemReference.magnetizePickedPoint(pickedPointMgr);
		}
		else
		{
			return false;
		} 
	}
    
    
	@Override
    public float getShapeScaleAdaptor()
    {
		// Without a geometry the shape is not rescaled, hence the neutral factor 1.
		return (m_itemReference!=null) ? m_itemReference.getShapeScaleAdaptor() : 1.0f;		
    }
    

	@Override
	public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered()
	{
		if(m_itemReference!=null)
		{
			return m_itemReference.requiresBoundingBoxDisplayWhenSelectedOrHovered();
		}
		else
		{
			return true;
		}
	}
	
	
    @Override
    public double distanceToSigned_raw(double x, double y, double z)
    {
		// Without a geometry, the distance is measured to the centre, the translation column m03,
		// m13, m23 of the base matrix; without a centre it is Double.MAX_VALUE, so the RF never
		// looks nearest.
		if(m_itemReference!=null)
		{
			return m_itemReference.distanceToSigned_raw(x, y, z);
		}
		else if(isCenterSet())
		{
			Mat4f myMtx = getTransformationMatrix();
			return RvUtilGeom.distance(x, y, z, myMtx.m03, myMtx.m13, myMtx.m23);
		}
		else
		{   
			return Double.MAX_VALUE;
		}    	
    }   
    
    
	@Override
	public double planarDistanceToItemCoord_raw(double x, double y, double z)
	{
		if(m_itemReference!=null)
		{
			// The fallback ignores Y and measures in the X-Z plane. Example: point (3, 5, 4) with
			// centre at the origin gives 5.
			return m_itemReference.planarDistanceToItemCoord_raw(x, y, z);
		}
		else if(isCenterSet())
		{
			Mat4f myMtx = getTransformationMatrix();
			return RvUtilGeom.distance(x, 0, z, myMtx.m03, 0, myMtx.m23);
		}
		else
		{   
			return Double.MAX_VALUE;
		}	
	}


	@Override
	public RvBoundingBox getBoundingBox()
	{
		// With a geometry, the geometry's box is returned instead of the base implementation.
		if(m_itemReference!=null)
		{
			return m_itemReference.getBoundingBox();
		}
		else
		{
			return super.getBoundingBox();
		}
	}

    
    @Override
    public RvBoundingBox getLocalBoundingBox()
    {
		if(m_itemReference!=null)
		{
			return m_itemReference.getLocalBoundingBox();
		}
		else
		{
			return super.getLocalBoundingBox();
		}
    }    
    
    
    @Override
    public List<Point3d> getUtilSurface(Point3d eye)
    {
		if(m_itemReference!=null)
		{
			return m_itemReference.getUtilSurface(eye);
		}
	    else
	    {
	    	return super.getUtilSurface(eye);
	    }
    } 
		
    
	@Override
	public boolean intersects_raw(RvBoundingBox BB)
	{
		// Without a geometry the RF is treated as not intersecting any box, and contains3_raw
		// below reports EXCLUDED.
		if(m_itemReference!=null)
		{
			return m_itemReference.intersects_raw(BB);
		}
		else
		{
			return false;
		}
	}

      
	@Override
	public IntersectState contains3_raw(RvBoundingBox bb)
	{
		if(m_itemReference!=null)
		{
			return m_itemReference.contains3_raw(bb);
		}
		else
		{
			return IntersectState.EXCLUDED;
		}
	}

	
	@Override
    public ActionType[] getStandardActionTypes() 
	{
		// The action types come from the geometry's possible types; without one the result is
		// null.
		return (m_itemReference!=null) ? m_itemReference.getPossibleActionTypes() : null;
	}

    
	@Override
	public boolean contains_raw(double x, double y, double z)
	{
		if(m_itemReference!=null)
		{
			return m_itemReference.contains_raw(x, y, z);
		}
		else
		{	
	        return super.contains_raw(x, y, z);
		}
	}
    

	@Override
	public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix)
	{
		// -1 means no vertex is hovered; the edge and face variants use the same convention.
		return (m_itemReference!=null) ? m_itemReference.getHoveredVertexIndex(mouseX, mouseY, canvas, eye, distanceThresholdPix) : -1;
	}
	

	@Override
	public int getHoveredEdgeIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix)
	{
		return (m_itemReference!=null) ? m_itemReference.getHoveredEdgeIndex(mouseX, mouseY, canvas, eye, distanceThresholdPix) : -1;
	}
	
	
	@Override
	public int getHoveredFaceIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix)
	{
		return (m_itemReference!=null) ? m_itemReference.getHoveredFaceIndex(mouseX, mouseY, canvas, eye, distanceThresholdPix) : -1;
	}
		
	@Override
	public boolean allowsActionTypeManipulatorAxis(ActionType actionType, int index, RvCanvas3D canvas)
	{
		// Without a geometry every manipulator axis is allowed.
		if(m_itemReference!=null)
		{
			return m_itemReference.allowsActionTypeManipulatorAxis(actionType, index, canvas);
		}
		else
		{
			return true;
		}
	}

	
	@Override
	public Point3f[] getEdge(int index,boolean bInLocalSystem)
	{
		return (m_itemReference!=null) ? m_itemReference.getEdge(index, bInLocalSystem) : null;
	}
	

	@Override
	public List<Point3f> getFace(int index, boolean bInLocalSystem)
	{
		return (m_itemReference!=null) ? m_itemReference.getFace(index, bInLocalSystem) : null;
	}
	
		
	@Override
    public Mat4f getTransformationMatrix()
	{
		// These four matrix accessors forward to the reference when it exists, so the RF and its
		// geometry share one placement. Before a reference is attached the base matrices are used,
		// and setReference and setParameters_DUM copy them across explicitly.
		return (m_itemReference!=null) ? m_itemReference.getTransformationMatrix() : super.getTransformationMatrix();
	}
    

	@Override
	public Mat4f getTransformationMatrixInverse()
	{
		return (m_itemReference!=null) ? m_itemReference.getTransformationMatrixInverse() : super.getTransformationMatrixInverse();
	}

	
	@Override
    public void setTransformationMatrix_DUM(Mat4f mtx)
	{
		if(m_itemReference!=null)
		{
			m_itemReference.setTransformationMatrix_DUM(mtx);
		}
		else
		{
			super.setTransformationMatrix_DUM(mtx);
		}
    }

	@Override
	public Mat4f getLocalToWorldTransformationMatrix()
	{
		return (m_itemReference!=null) ? m_itemReference.getLocalToWorldTransformationMatrix() : super.getLocalToWorldTransformationMatrix();
	}
	
    @Override
    public void setLocalToWorldTransformMatrix_DUM(Mat4f mtx)
    {
		if(m_itemReference!=null)
		{
			m_itemReference.setLocalToWorldTransformMatrix_DUM(mtx);
		}
		else
		{
			super.setLocalToWorldTransformMatrix_DUM(mtx);
		}
    }

   
    @Override
    public String type() 
    {
        // A fixed French label, also returned by contextDependentType.
        return "Repère fonctionnel";
    }

    @Override
    public String contextDependentType()
    {
    	return type();
    }
    
    @Override
	public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
	{
		if(m_itemReference!=null)
		{
			// The geometry's overlay is drawn first, so the base overlay drawn after it paints on
			// top.
			m_itemReference.drawOverlay(canvas, draw);
		}
		super.drawOverlay(canvas,draw);
	}

   	
    /**
     * Builds a filled polygon and an outline for the tag of the station currently shown, only in a
     * UHD view; it returns null when there is no canvas, no locator, a non-UHD view, or no tag
     * with at least three vertices.
     */
    @Override
	public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas) {
		if(canvas == null)
			return null;
		
		Shape3D shp = null;
		
        RvLocator usedLocator = (canvas.getPointOfView()!=null) ? canvas.getPointOfView().usedLocator() : null;
        if(usedLocator==null)  return null;  // pas de locator (par ex. pour modèle 3D)
        if(!usedLocator.isUHD())  return null;  // les tags ne s'affichent qu'en UHD
           
        // populate contextual elements only
		
		RvLocator standardVersion = (usedLocator!=null) ? usedLocator.getStandardVersion() : null;
		// The key uses getStandardVersion and falls back to the locator's own name, unlike
		// getTagElementIfExists, which uses getPreferStandardVersion.
		String locatorKey = (standardVersion!=null) ? standardVersion.name() : usedLocator.name();
		
		RvTagElement elem = m_tagByLocator.get(locatorKey); 

		List<Point3f> verticesGlobal = (elem!=null) ? elem.getVerticesGlobal() : null;

		if(verticesGlobal==null || verticesGlobal.size()<3)
			return null;
		
		BranchGroup satelliteBG = new BranchGroup();
		
		float scaleAdaptor = getShapeScaleAdaptor();
		// The geometry matrix times a uniform scale is inverted to bring the global tag vertices
		// into the geometry's scaled local frame. Example: scale 2 and translation (10, 0, 0) map
		// the global vertex (12, 0, 0) to (1, 0, 0).
		Mat4f myGeomMtx = new Mat4f(getTransformationMatrix());
		Mat4f scaleMtx = RvMatrixTransformation.getIdentity4f();
		scaleMtx.m00 *= scaleAdaptor;
		scaleMtx.m11 *= scaleAdaptor;
		scaleMtx.m22 *= scaleAdaptor;
		myGeomMtx.mul(scaleMtx);
		
		
		Mat4f myGeomMtxInvert = new Mat4f(myGeomMtx);
		myGeomMtxInvert.invert();
		
		List<Point3f> polygon = new ArrayList<Point3f>();
		for(Point3f vertex:verticesGlobal)
		{
			// dans le système local de la géométrie
			Point3f vertexInLocalGeometrySystem = new Point3f(vertex);
			myGeomMtxInvert.transform(vertexInLocalGeometrySystem);
			
			polygon.add(vertexInLocalGeometrySystem);
		}
		
		// orienter le polygone face à la caméra
		Vector3d n =  RvAlgoPolygon.normaleAuPolygone(polygon);
		if(n!=null)
		{
			Point3d eye = canvas.getCameraCoordinates(getRelatedProject());
			Point3f pivot = polygon.get(0);
			Vector3d dir = new Vector3d((pivot.x-eye.x), (pivot.y-eye.y), (pivot.z-eye.z));

			if (RvUtilGeom.produitScalaire(dir, n)>0)
			{
				RvAlgoPolygon.invertPolygon_Point3f(polygon, 0);
			}
		}
		
		// ------------------------------------------------------------------
		
        boolean bIsSelected = belongsToCurrentSelection();
        boolean bIsHovered = isHoveredOrBelongsToHoveredAssembly();    
        boolean bIsSelectedAssemblyPart = bIsSelected ? isOrBelongsToAssembly() : false;
        
        // The base colour comes from the tag's own quality, so each station's tag can show a
        // different colour from the RF.
        RvDisplay3DManager.AppearanceParam appParam = new RvDisplay3DManager.AppearanceParam(getMyAppearanceKey(), true, canvas).
        		setSelected(bIsSelected).
        		setHovered(bIsHovered).
        		setOverridenTransparency(overridenTransparency()).
        		setAssemblyPart(bIsSelectedAssemblyPart).
        		setBasisColor(getColor(elem));
        Appearance appearance = appParam.getAppearanceInstance();
    
        // =============================
        
        GeometryArray geom = RvGeometryManager.getTriangulatedPolygon(polygon,0,0,0,true);
        
        // The filled shape is tagged "SATELLITE" and keeps write access to geometry and
        // appearance; the outline built next uses the same colour and selection state.
        shp = new Shape3D();
        RvGeometryManager.assignGeometryToShape(shp, geom);
        shp.setAppearance(appearance);
        shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
    	shp.setUserData("SATELLITE"); 
        shp.setPickable(isPickable());
        satelliteBG.addChild(shp);
        
		shp =  RvDEItemHelper.getShapeLinesAsLineArray(polygon, 0, 0, 0 , getColor(elem), "", true
															, isPickable(), 0, false, canvas, bIsSelected, bIsHovered,  bIsSelectedAssemblyPart, "");
		satelliteBG.addChild(shp);	
		
		return satelliteBG;
	}

    
    /**
     * Colours follow the tag's quality: light grey none, blue manual, red low, dark orange medium,
     * green high. elem must be non-null; the caller returns earlier when no tag exists.
     */
    private Color getColor(RvTagElement elem)
    {
    	switch(elem.getLocalisationQuality())
    	{
    	    case LOC_QUALITY_NONE :
    		     return Rv_DefaultColors.GrayLight;
    	    case LOC_QUALITY_MANUAL :
    		     return Rv_DefaultColors.Blue;
    	    case LOC_QUALITY_LOW :
		         return Rv_DefaultColors.Red;
    	    case LOC_QUALITY_MEDIUM :
        	    return Rv_DefaultColors.OrangeDark;
    	    case LOC_QUALITY_HIGH :
        	    return Rv_DefaultColors.Green;
		    default :
		         return getBasisColor();
    	}
    }
    
	
	@Override
	public boolean fulfilsDisplayDetailedCriteria(RvPanel panel) 
	{
		// Outside UHD views, or with no locator, the base rule alone decides. In a UHD view the RF
		// is shown only if that station has a tag with at least three vertices, the same test the
		// satellite builder applies.
		if(!super.fulfilsDisplayDetailedCriteria(panel))
			return false;
		
		RvCanvas3D canvas = panel.canvas();
		
		if(canvas==null)
			return false;
		
		RvLocator usedLocator = (canvas.getPointOfView()!=null) ? canvas.getPointOfView().usedLocator() : null;
		if(usedLocator==null)
			return true;
		
		if(!usedLocator.isUHD())
			return true;
	
		// pas de shape si le locator UHD n'est pas défini
		
		RvLocator standardVersion = (usedLocator!=null) ? usedLocator.getStandardVersion() : null;
		String locatorKey = (standardVersion!=null) ? standardVersion.name() : usedLocator.name();
		RvTagElement elem = m_tagByLocator.get(locatorKey);
		List<Point3f> verticesGlobal = (elem!=null) ? elem.getVerticesGlobal() : null;

		if(verticesGlobal==null || verticesGlobal.size()<3)
			return false;
		
		return true;
	}	
    
    
	@Override
	public void onSelected()
	{
		// Selection is passed to the geometry first, then to the base item; onUnselected follows
		// the same order.
		if(m_itemReference!=null)
		{
			m_itemReference.onSelected();
		}
		super.onSelected();
	}

	@Override
	public void onUnselected()
	{
		if(m_itemReference!=null)
		{
			m_itemReference.onUnselected();
		}
		super.onUnselected();
	}
	
	
	@Override
	public int selectedVertexIndex() {
		// -1 means no vertex is selected, also when there is no geometry.
		return (m_itemReference!=null) ? m_itemReference.selectedVertexIndex() : -1;
	}

	@Override
	public void setSelectedVertexIndex(int s, boolean bFireEvent) {
		if(m_itemReference!=null)
		{
			m_itemReference.setSelectedVertexIndex(s, bFireEvent);
		}
	}

	
    @Override
    public int nbPoints3DHR()
    {
    	// Point and triangle counts come from the geometry, and are 0 without one.
    	return (m_itemReference!=null) ? m_itemReference.nbPoints3DHR() : 0;
    }
	
    @Override
    public int nbTriangles3DHR()
    {
    	return (m_itemReference!=null) ? m_itemReference.nbTriangles3DHR() : 0;
    }
	
	
    @Override
    public int nbPoints3DInShape()
    {
    	return (m_itemReference!=null) ? m_itemReference.nbPoints3DInShape() : 0;
    }	
	
    @Override
    public int nbTriangles3DInShape()
    {
    	return (m_itemReference!=null) ? m_itemReference.nbTriangles3DInShape() : 0;
    }	

    
    @Override
	public int classId()
    {
        // The class id is static, the same for every instance; the text description's geometry
        // block stores the reference's class id, not this one.
        return classId;
    }

	// general
	public static final int classId = 3425;

	/**
	 * Propriétés exportées en CSV
	 */
	public static enum RFProperty implements IProperty
	{
		// pas de propriété pour la position de centre 
		RADIUS(TypeField.LENGTH),
		/**
		 * Each constant's type field is returned through getTypeField; getHeadersCSV and
		 * getValuesAsMapStrings key their maps by these constants.
		 */
		LOC_QUALITY(TypeField.STRING),
		STATUS(TypeField.STRING),
		NUM_TAGS(TypeField.INTEGER);
			
		private TypeField m_typeField;
		
		private RFProperty(TypeField typeField)
		{
			m_typeField = typeField;
		}
		
		@Override
		public TypeField getTypeField()
		{
			return m_typeField;
		}
	};

	@Override
	public Map<IProperty, String> getHeadersCSV()
	{
		// The base columns are kept and four RF columns are added under translated headers.
		Map<IProperty, String> vHeaders = super.getHeadersCSV();
		
		vHeaders.put(RFProperty.RADIUS, RvTranslation.getString("Items.ttc.Rayon"));

		vHeaders.put(RFProperty.LOC_QUALITY, RvTranslation.getString("RvRFItem.locQuality"));
		vHeaders.put(RFProperty.STATUS, RvTranslation.getString("RvRFItem.status"));
		vHeaders.put(RFProperty.NUM_TAGS, RvTranslation.getString("RvRFItem.nbTags"));
		
		return vHeaders;
	}
	
	@Override
	public Map<IProperty, String> getValuesAsMapStrings()
	{
	    Map<IProperty, String> vValues = super.getValuesAsMapStrings();

	    // The radius column holds 0.1 whenever the geometry is not a sphere, including when there
	    // is none.
	    RvUtilFormat.addStringMapExport(RFProperty.RADIUS,computeSphereRadius(), vValues);

	    RvUtilFormat.addStringMapExport(RFProperty.LOC_QUALITY,getLocalisationQualityStr(), vValues);
	    RvUtilFormat.addStringMapExport(RFProperty.STATUS,getWorkflowStatus(), vValues);
	    RvUtilFormat.addStringMapExport(RFProperty.NUM_TAGS,nbTagElements(), vValues);

	    return vValues;
	}
	
	/**
     * Permet de calculer le rayon de la sphere contenu dans le repère fonctionnel. 
     * Cela se fait si la géométrie associé au repère fonctionnel est bien une sphere.
	 * @return le rayon de la sphere, ou 0.1 s'il n'y en a pas
	 */
    private float computeSphereRadius()
    {
    	// instanceof is false for null, so the default also covers a missing geometry.
    	float radius = 0.1f;
		if (m_itemReference instanceof RvSphereItem) {
			RvSphereItem sphere = (RvSphereItem)m_itemReference;
			radius = sphere.getRadius(false);
		}
		return radius;
    }

	/**
	 * Metadata key for the confidence rating; confidenceRatingStr returns its toString value, or
	 * an empty string when absent.
	 */
	public static final String RF_CONFIDENCE_METADATA_KEY = "trust";

	public String confidenceRatingStr()
	{
		Object trust = getMetadata(RvRFItem.RF_CONFIDENCE_METADATA_KEY);
		return (trust!= null) ? trust.toString() : "";
	}
	
	@Override
	public void applyEditAction(ActionType type , RvConfigurationManager params) {
		// Edit actions are ignored when there is no geometry.
		if(m_itemReference!=null)
 		{
			m_itemReference.applyEditAction(type, params);
 		}
	}
	
	
	@Override
	public List<String> stringForExportPDMS_Specific(Mat4d mtxDelta, String levelType, String path)
	{
	    List<String> linesSpecific = new ArrayList<String>();
	    // Only a sphere geometry is exported; the RF's accent-stripped name is passed in place of
	    // the path argument. Any other geometry gives an empty list.
	    String itemName = RvUtil.withoutAccent( getName() != null ? getName() : "");
	    
	    if(getReference() instanceof RvSphereItem)
	    {
            List<String> linesSubElem = getReference().stringForExportPDMS_Specific(mtxDelta, levelType, itemName);
            
            if(!RvUtil.isNullOrEmpty(linesSubElem))
            {
                linesSpecific.addAll(linesSubElem);
            }
            
            return linesSpecific;
	    }
	    
	    return linesSpecific;
	}

	@Override
	public boolean hasCartesianSystemForEdition() {
		return (m_itemReference!=null) ? m_itemReference.hasCartesianSystemForEdition() : false;
	}

	@Override
	public RvCartesianSystem getUnitScaledInnerCartesianSystem() {
		return (m_itemReference!=null) ? m_itemReference.getUnitScaledInnerCartesianSystem() : null;
	}
	
	@Override
	public float getManipulatorSize()
	{
		return (m_itemReference!=null) ? m_itemReference.getManipulatorSize() : 0;
	}
	
	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		// écriture des structures de repères fonctionnels
		// ancien format : seule une géométrie sphère est gérée
		final String formatVersion = params.getVersionIdSanitized();
		final VersionNumber vn = RvSystemDef.getVersionNumber( formatVersion );

		// Versions not strictly newer than the legacy handling use the old layout: the sphere
		// centre converted to real coordinates through the source locator, then its radius, with
		// no presence flag. A non-sphere geometry is logged and nothing is written.
		if( !VersionNumber.isStrictlyNewer(vn, RvDEItemLegacyManager.versionNumber_HandleLegacyItems) ) {
			if(m_itemReference!=null && m_itemReference instanceof RvSphereItem)
			{
				try {
					// écriture en coordonnées réelles
					final RvSiteStructure siteStructure = getRelatedSiteStructure();
					// Without a site structure, the locator passed to the conversion is null.
					final RvLocator locator = (siteStructure!=null) ? siteStructure.getLocator( sourceLocatorName() ) : null;

					final Point3f sourceInLocatorQZ = ((RvSphereItem) m_itemReference).getCenter();
					RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(sourceInLocatorQZ, locator, params.getDataOut());

					params.getDataOut().writeFloat(((RvSphereItem) m_itemReference).getRadius(false));

				} catch( Exception e ) {
					Rvlog.logger.error("Error while writing RvRFItem: "+ Rvlog.toString(e));
				}
			}else {
				Rvlog.logger.error("Error while writing RvRFItem (volume isn't a Sphere item): "+ id());
			}
		}
		else {

			try {
				final DataOutputStream dataOut = params.getDataOut();

				// New layout, read back in the same order: presence flag, geometry, centre flag,
				// quality ordinal, workflow status, '#'-joined status line, transparency, tag
				// count and the tags. Exceptions are logged, not rethrown, so the stream may stop
				// partway.
				dataOut.writeBoolean(m_itemReference!=null);
				
				if(m_itemReference!=null) {
					m_itemReference.writeBinary( params );
				}

				dataOut.writeBoolean(  m_bIsCenterSet );
				dataOut.writeInt(  getLocalisationQuality().ordinal() );
				// writeUTF cannot take null, so a null status is written as an empty string and is
				// read back as an empty string.
				dataOut.writeUTF(  (m_workflowStatus!=null) ? m_workflowStatus : "" ); // la valeur peut être nulle

				String statusLine = "";
				if(!RvUtil.isNullOrEmpty( m_statusInfoList))
					for( String line : m_statusInfoList )
					{
						statusLine += (Strings.isEmpty(statusLine) ? "" : "#" )+ line;
					}
				// writeUTF throws UTFDataFormatException when the encoded line exceeds 65535
				// bytes, which lands in the catch below.
				dataOut.writeUTF( statusLine );

				dataOut.writeFloat( overridenTransparency() );

				dataOut.writeInt( m_tagByLocator.size() );
				// Tags are written in HashMap order with their count first; the reader keys them
				// again by name.
				m_tagByLocator.forEach( (locName,elem) -> elem.writeBinary( dataOut, params.getVersionId(), formatVersion ) );

			} catch( Exception e ) {
				Rvlog.logger.error("Error while writing RvRFItem: "+ Rvlog.toString(e));
			}
		}
	}
	
	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
	    // Defaults to "V1.0", trimmed and lower-cased, for the tag reader; the raw versionId goes
	    // to the geometry factory.
	    String formatVersion = (versionId!=null ? versionId : "V1.0").trim().toLowerCase();
	    
	    final RvSiteStructure siteStructure = (getRelatedProject()!=null) ? getRelatedProject().getRelatedSiteStructure() : null;
		
		try {
			
			// Fields are read in the same order as the newer layout of writeBinarySpecificData.
			m_itemReference = null;

			if( dis.readBoolean() ) {
				m_itemReference = RvDEItemLegacyManager.createItemInstanceBinary_rv3d(dis, m_project, versionId, format, null);
				// The geometry takes the RF's basis colour so both display alike.
				m_itemReference.setOverrideColor(getBasisColor(), false, false); // la géométrie prend la couleur du RF
			}
				
			m_bIsCenterSet = dis.readBoolean();
			// An ordinal outside the enum throws ArrayIndexOutOfBoundsException, which is caught
			// below and returns false.
			setLocalisationQuality( Quality.values()[ dis.readInt() ] ); 
			m_workflowStatus = dis.readUTF();

			m_statusInfoList = null; 
			String statusLine = dis.readUTF();
			if(Strings.isNotEmpty(statusLine)) {
				String[] tmpSplit = statusLine.trim().split("#");
				m_statusInfoList = new ArrayList<String>();
				for (String s : tmpSplit)
				{
					m_statusInfoList.add(s);
				}		
			}

            dis.readFloat(); // transparence enregistrée, ignorée

			// A fresh map ensures tags from the previous state do not survive the load.
			m_tagByLocator = new HashMap<String, RvTagElement>();

			int nbTags = dis.readInt();
			for( int i = 0; i < nbTags; i++ ) {
			    RvTagElement elem = new RvTagElement();
			    elem.readBinary(dis, versionId, formatVersion, siteStructure);
				elem.compile();
				addTagElement_DUM( elem );
			}
			
			setOverriddenTransparency(defaultTransparency, false);
						
			return true;

		} catch( Exception e ) {
			// Any failure is logged and returns false; fields already read keep their new values.
			Rvlog.logger.error("Error occured while reading binary of RFItem : "+ e.toString());
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

    @Override
    public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed,
        double searchHalfThickness, boolean withTransparency, boolean colored)
    {
        // Every texture and display parameter is ignored; the geometry's no-argument getMesh is
        // used.
        return (m_itemReference!=null) ? m_itemReference.getMesh() : null;
    }
	
	@Override
	public boolean canProvideMesh()
	{
		if(m_itemReference!=null && m_itemReference.canProvideMesh())
			return true;
		else
			return false;
	}
	
    // appel par nom des méthodes exposées, sans passer par la réflexion
    @Override
    public Object invoke(String name, String... params) {
        // Maps exposed names to accessors without reflection; "workflowStatus" maps to
        // getWorkflowStatus. Unknown names are passed to the base.
        switch( name ){
            case "confidenceRatingStr":
                return confidenceRatingStr();
            case "editionMode":
                return editionMode();
            case "editionModeStr":
                return editionModeStr();
            case "getLocalisationQuality":
                return getLocalisationQuality();
            case "getLocalisationQualityStr":
                return getLocalisationQualityStr();
            case "nbTagElements":
                return nbTagElements();
            case "workflowStatus":
                return getWorkflowStatus();
        }
        return super.invoke(name, params);
    }

	// Calcul de la position en 3D du RF, et évaluation de sa qualité de localisation
	public void calculateProjectionRFItemIn3D(RvRFLocalizationInfo rfLocalizationInfos, boolean projectHasOctree)
	{
		// Every tag starts at LOW below; tags are upgraded only in the one-point branch and in the
		// subset branch when a subset is kept.
		Rvlog.logger.debug("calcul pour item "+this.getName());
		
        RvLocator bestLocator = null;
        Point3f itemCenter = null; // cela peut être le centre d'un tag ou une intersection avec la direction
		RvConfigurationManager theResult = null; // stocke le meilleur sous-ensemble de points
		List<Integer> retainedPointIndices = null; // les indices des points/locators portant un tagElement retenu pour la localisation

		// initialisation : qualité basse pour tous les tags
		m_tagByLocator.forEach((locName,elem) ->  {
			                                        if(elem!=null) 
			                                        {
				 										elem.setLocalisationQuality(Quality.LOC_QUALITY_LOW);
			                                        }
			                                        });  
		
		// Initialisation avec la liste des points/locators trouvés (possiblement plusieurs)
		List<Integer> resultsWithPoints = new ArrayList<Integer>(); // liste d'indices des points trouvés dans le nuage
		// The four lists are parallel: index i gives the ray, the cloud point (null when none was
		// found), the standard locator and the UHD locator of one observation.
		List<RvRFLocalizationInfo.Ray3f> lesDemiDroitesDuCentreThisRF = rfLocalizationInfos.getRays(); 
		List<Point3d> lesPointsDuCloudDuCentreThisRF = rfLocalizationInfos.getPoints(); 
		List<RvLocator> lesLocatorsThisRF = rfLocalizationInfos.getLocators(); 
		List<RvLocator> lesLocatorsUHDThisRF = rfLocalizationInfos.getUhdLocators();
		
		// Collects the indices of observations that have a cloud point. Example: points P0, null,
		// P2 give indices 0 and 2.
		for(int i=0; i< lesDemiDroitesDuCentreThisRF.size(); i++)
		{
			Point3d unPoint = lesPointsDuCloudDuCentreThisRF.get(i);
			if(unPoint!=null)
				resultsWithPoints.add(i);						
		}
		
		int nbPointsFound = resultsWithPoints.size();
		
		if(nbPointsFound==0) 
		{
			if(projectHasOctree) 
			{
				Rvlog.logger.error("No point related to RF {} found in point cloud", getName());
			}
			
			// on prend le premier locator de la liste
			int selectedIndex = 0;
			bestLocator = lesLocatorsThisRF.get(selectedIndex);
			RvRFLocalizationInfo.Ray3f demiDroite = lesDemiDroitesDuCentreThisRF.get(selectedIndex);
			
			// centre placé sur la demi-droite, à distance fixe de la station
			itemCenter = RvUtilGeom.additionne(demiDroite.origin(), demiDroite.direction(), RvTag.getDistFromStationEye());
			setLocalisationQuality(Quality.LOC_QUALITY_LOW);		
		} 
		else if (nbPointsFound==1) 
		{
			// One point becomes the centre; the tag for its UHD locator must exist, since it is
			// dereferenced, and both it and the RF get MEDIUM.
			int selectedIndex = resultsWithPoints.get(0); 
			bestLocator = lesLocatorsThisRF.get(selectedIndex);
			itemCenter = new Point3f(lesPointsDuCloudDuCentreThisRF.get(selectedIndex));
			
			RvLocator relatedLocatorUHD = lesLocatorsUHDThisRF.get(selectedIndex);
			RvTagElement relatedTagElement = getTagElementIfExists(relatedLocatorUHD);
			
			relatedTagElement.setLocalisationQuality(Quality.LOC_QUALITY_MEDIUM); // pas mieux !
			setLocalisationQuality(Quality.LOC_QUALITY_MEDIUM);	
		}
		else if (nbPointsFound < RvTag.s_nbMaxTagElementAllowedForLocalisation) 
		{			
			// Cherchons le meilleur sous-ensemble en parcourant toutes les combinaisons, de la plus grande à la plus petite
			
			int n = nbPointsFound;
			
			// For each subset size p from n down to 2, every p-of-n combination is scored by the
			// mean squared distance of its points to their barycentre. Example on one axis with
			// points 0, 0.02 and 1: the full set scores about 0.218, while the pair 0, 0.02 scores
			// 0.0001, an RMS spread of 0.01.
			int subsetTiniestSizeAllowed = 2;
			int pMinAllowed = subsetTiniestSizeAllowed;
			// pMinAllowed can rise inside the loop, and the condition is re-evaluated at each
			// step, which shortens the search.
			for(int p=n;p>=pMinAllowed;p--)
			{
				// les indices des combinaisons commencent à 1
				RvAlgoCombination comb = new RvAlgoCombination(n, p);
				Collection<int[]> lesCombinaisonsDePelementParmiN = comb.getResults();
				
				lesCombinaisonsDePelementParmiN.size();
				// Score and holder are per size; the strict comparison keeps the first combination
				// on a tie.
				double bestScore = Double.POSITIVE_INFINITY;
				RvConfigurationManager mgr = new RvConfigurationManager();
				for(Iterator<int[]> it = lesCombinaisonsDePelementParmiN.iterator();it.hasNext();)
				{
					int[] val = it.next();
					
					// barycentre du sous-ensemble
					List<Point3d> lesPointsDeCeSousEnsemble = new ArrayList<Point3d>();
					List<Integer> lesIndicesDeCeSousEnsemble = new ArrayList<Integer>();
					
					for(int index:val)
					{
						// Maps a combination position back to an observation. Example: combination
						// 1, 3 with indices 0, 2, 5 selects observations 0 and 5.
						int pointIndex = resultsWithPoints.get(index-1);
						lesIndicesDeCeSousEnsemble.add(pointIndex);
						lesPointsDeCeSousEnsemble.add(lesPointsDuCloudDuCentreThisRF.get(pointIndex));
					}
					
					double[] barycenterArray = new double[3];
					RvUtilStatistics.getMeanValue(lesPointsDeCeSousEnsemble, null, barycenterArray);				
										
					double scoreMoindresCarres = 0;
					for(Point3d P: lesPointsDeCeSousEnsemble)
					{
						scoreMoindresCarres+= RvUtilGeom.distanceCarree(P.x, P.y, P.z, barycenterArray[0], barycenterArray[1], barycenterArray[2]);
					}
					
					// Dividing by the subset size gives the mean squared distance; its square root
					// later gives the RMS spread used against the thresholds.
					scoreMoindresCarres /= lesPointsDeCeSousEnsemble.size();
					if(scoreMoindresCarres<bestScore)
					{
						bestScore = scoreMoindresCarres;
						mgr.setConfigurationItem("score", bestScore);
						mgr.setConfigurationItem("barycenter", new Point3d(barycenterArray));
						mgr.setConfigurationItem("pointIndices", lesIndicesDeCeSousEnsemble);
					}
				}
				
				// meilleur sous-ensemble trouvé à ce rang
				double bestScoreFound = (double)mgr.getConfigurationItem("score");
				double previousScore = (theResult!=null) ? theResult.getDouble("score", Double.POSITIVE_INFINITY) : Double.POSITIVE_INFINITY;
				
				// A size is kept only if its best score beats the one already kept and its RMS
				// spread is below the medium threshold.
				if(bestScoreFound<previousScore)
				{
					double ecartMoyenEnMetres = Math.sqrt(bestScoreFound);
					if(ecartMoyenEnMetres<RvTag.getDistanceQualityMed()) 
					{
						// seuil atteint : on ne descend qu'un rang de plus
						if(theResult==null)
						{
							// After the first acceptance at size p, only size p - 1 is still
							// tried. Example: n = 5 accepted at p = 5 sets the minimum to 4, so
							// the loop ends after p = 4.
							pMinAllowed = Math.max(p-1, subsetTiniestSizeAllowed);
						}
						
						theResult = mgr;
						theResult.setConfigurationItem("Resultquality", Quality.LOC_QUALITY_MEDIUM);
						
						// Reaching the high threshold stops the search at once with HIGH quality.
						if(ecartMoyenEnMetres<RvTag.getDistanceQualityHigh()) 
						{
							theResult.setConfigurationItem("Resultquality", Quality.LOC_QUALITY_HIGH);
							break;
						}
					}
				}
			}

			if(theResult!=null)
			{
				// un sous-ensemble est satisfaisant
				Point3d barycenterFound = (Point3d)theResult.getConfigurationItem("barycenter");
				retainedPointIndices = (ArrayList)theResult.getConfigurationItem("pointIndices");
				Quality globalResultQuality = (Quality)theResult.getConfigurationItem("Resultquality");
				
				int subsetSize = retainedPointIndices.size(); 
				
				// choix du locator dont le point est le plus proche de sa station
				int nearestIndex = getNearestLocatorIndex(lesPointsDuCloudDuCentreThisRF, lesLocatorsUHDThisRF, resultsWithPoints);
				RvLocator relatedLocatorUHD = lesLocatorsUHDThisRF.get(nearestIndex);
				bestLocator = relatedLocatorUHD.getPreferStandardVersion();
				itemCenter = new Point3f(barycenterFound);
				
				// qualité globale du RF
				switch(globalResultQuality)
				{
					case LOC_QUALITY_MEDIUM :
						setLocalisationQuality(Quality.LOC_QUALITY_MEDIUM);
						break;
					case LOC_QUALITY_HIGH :
						// HIGH stands only if the kept subset is at least s_allowedSubsetSizeRatio
						// times the number of points found. Example: 2 of 4 points stays HIGH only
						// when 2 is not below the ratio times 4.
						if(subsetSize<(RvTag.s_allowedSubsetSizeRatio*nbPointsFound))
						{
							setLocalisationQuality(Quality.LOC_QUALITY_MEDIUM); // trop de points écartés : qualité moyenne
						}
						else
						{
							setLocalisationQuality(Quality.LOC_QUALITY_HIGH); 
						}
						break;
					default : 
						setLocalisationQuality(Quality.LOC_QUALITY_MEDIUM);
						break;				
				}
				
				// qualité des différents tagElements, selon leur distance au barycentre
				for(Integer pointIndex: resultsWithPoints)  
				{
					Quality qualityThisTagElement = Quality.LOC_QUALITY_NONE;
					
					retainedPointIndices.contains(pointIndex);
					Point3d testpoint = lesPointsDuCloudDuCentreThisRF.get(pointIndex);
					double d = RvUtilGeom.distance(barycenterFound, testpoint); 
					if(d<RvTag.getDistanceQualityHigh())
					{
						qualityThisTagElement = Quality.LOC_QUALITY_HIGH;
					} 
					else if(d<RvTag.getDistanceQualityMed())
					{
						qualityThisTagElement = Quality.LOC_QUALITY_MEDIUM;
					}
					else
					{
						qualityThisTagElement = Quality.LOC_QUALITY_LOW;													
					}					
					
					relatedLocatorUHD = lesLocatorsUHDThisRF.get(pointIndex);   
					RvTagElement relatedTagElement = getTagElementIfExists(relatedLocatorUHD);
					
					relatedTagElement.setLocalisationQuality(qualityThisTagElement);
				}
			}
			else  // aucun sous-ensemble satisfaisant : on prend le point le plus proche de sa station
			{		
				// No subset was tight enough: the point closest to its own station is taken as the
				// centre, with LOW quality.
				int nearestIndex = getNearestLocatorIndex(lesPointsDuCloudDuCentreThisRF, lesLocatorsUHDThisRF, resultsWithPoints);
				Point3d P = lesPointsDuCloudDuCentreThisRF.get(nearestIndex);
				
				RvLocator relatedLocatorUHD = lesLocatorsUHDThisRF.get(nearestIndex);
				bestLocator = relatedLocatorUHD.getPreferStandardVersion();
				itemCenter = new Point3f(P);
				
				setLocalisationQuality(Quality.LOC_QUALITY_LOW); 
			}			
		}
		else 
		{
			// trop de points pour évaluer les combinaisons : on prend le point le plus proche de sa station
			int nearestIndex = getNearestLocatorIndex(lesPointsDuCloudDuCentreThisRF, lesLocatorsUHDThisRF, resultsWithPoints);				
			// At or above s_nbMaxTagElementAllowedForLocalisation points, combinations are not
			// enumerated, since their number grows as 2 to the power n; the nearest point is used
			// with LOW quality.
			Point3d P = lesPointsDuCloudDuCentreThisRF.get(nearestIndex);
			
			RvLocator relatedLocatorUHD = lesLocatorsUHDThisRF.get(nearestIndex);
			bestLocator = relatedLocatorUHD.getPreferStandardVersion();
			
			itemCenter = new Point3f(P);
			
			setLocalisationQuality(Quality.LOC_QUALITY_LOW); 
		}
		
		// informations de statut du RF
		m_statusInfoList = new ArrayList<String>();
		// The status list is rebuilt on each call; lines starting with "* " name a station and
		// lines starting with "** " give its details, which getHTMLStatusInfo turns into lists.
		m_statusInfoList.add("STATUT DU RF ET DE SA LOCALISATION :");
		
		m_statusInfoList.add("Qualité globale de localisation estimée : " + getLocalisationQualityStr());

		// The count is the tag map size, which can differ from the number of rays handled below.
		m_statusInfoList.add("Présent dans " + m_tagByLocator.size() + " image UHD :");
	
		for(int i=0; i< lesDemiDroitesDuCentreThisRF.size(); i++)
		{
			Point3d unPoint = lesPointsDuCloudDuCentreThisRF.get(i);
			
			RvLocator locUHD = lesLocatorsUHDThisRF.get(i);
			String msgStr = "* " + locUHD.name();
			m_statusInfoList.add(msgStr);
			
			RvTagElement relatedTagElement = getTagElementIfExists(locUHD); 
			// Every UHD locator in the list must have a tag, since its quality is read without a
			// null check.
			Quality elemQuality = relatedTagElement.getLocalisationQuality();
			msgStr = "** qualité de localisation estimée : " + elemQuality.toString();
			m_statusInfoList.add(msgStr);
			
			if(unPoint!=null) 
			{
				double distFromCenter = RvUtilGeom.distance(locUHD.position() , unPoint);
				
				msgStr = "** localisé en 3D à " + RvUtil.getStringDistance(distFromCenter, 2, UnitOfLength.METRE)
						         + " du centre de la station";
				m_statusInfoList.add(msgStr);
				
				if(itemCenter!=null)
				{
					double dist = RvUtilGeom.distance(itemCenter, unPoint);
					msgStr = MessageFormat.format("** à {0} de la position calculée du RF", 
												  RvUtil.getStringDistance(dist, 2, UnitOfLength.METRE));
					m_statusInfoList.add(msgStr);
				}
				
				// The "not retained" line appears only when a subset was kept; both sides use
				// observation indices.
				if(!RvUtil.isNullOrEmpty(retainedPointIndices) && !retainedPointIndices.contains(i))
				{
					msgStr = "** non retenu pour le calcul de localisation du RF (considéré trop distant)";
					m_statusInfoList.add(msgStr);						
				}
			} 
			else 
			{
				msgStr = "** (non localisé en 3D)";
				m_statusInfoList.add(msgStr);						
			}
		}
		
		// itemCenter is set in every branch above; only the translation is replaced, so the
		// rotation and scale of the current matrix are kept.
		Mat4f mtx = getTransformationMatrix();
		mtx.setTranslation(new Vector3f(itemCenter));
		
	    // sous-géométrie : translation finale
        if(getReference()!=null)
        {
            // The geometry is moved and recomputed before the RF setter, which forwards to the
            // same geometry when one exists.
            getReference().setTransformationMatrix(mtx);
            getReference().makeShapeObsolete();
            getReference().calculateInnerFields();
        }
        
		setTransformationMatrix_DUM(mtx);
		
	    // The best locator becomes the RF's source locator, which getAllSourceStandardLocatorNames
	    // and getBestLocateInfoInPanelPointOfView later use.
	    if(bestLocator!=null)
			setSourceLocatorName(bestLocator.name(), false);
		
		// The shape is marked obsolete and the fields recomputed last, so the boxes and display
		// follow the final centre.
		makeShapeObsolete();
		calculateInnerFields(); 
		
	}

	/**
	 * Returns the observation index whose cloud point is closest, by squared distance, to its own
	 * UHD station, or -1 when no index is given; ties keep the first. Example: a point 2 from
	 * station A beats one 5 from station B.
	 */
	private static int getNearestLocatorIndex(List<Point3d> lesPointsDuCloudDuCentreThisRF, List<RvLocator> lesLocatorsUHDThisRF, List<Integer> resultsWithPoints) 
	{
		int indmin = -1;
		
		double d2min = Double.POSITIVE_INFINITY;
		for(Integer pointIndex: resultsWithPoints)
		{
			Point3d P = lesPointsDuCloudDuCentreThisRF.get(pointIndex);
			RvLocator relatedLocatorUHD = lesLocatorsUHDThisRF.get(pointIndex);
			
			double d2 = RvUtilGeom.distanceCarree(P, relatedLocatorUHD.position());
			if(d2<d2min)
			{
				d2min = d2;
				indmin = pointIndex;
			}
		}
		
		return indmin;
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld)
	{
		// COMMIT finishes an edit through acknowledgeStructureModificationDone, which also sets
		// MANUAL quality.
		if(prop == IRvPropertyProvider.COMMIT) {
			acknowledgeStructureModificationDone();
			return true;
		}
		
		// A centre edit is applied to the geometry without notification, then dispatched from the
		// RF with the previous value, so listeners observe the RF. A geometry must be attached,
		// since it is dereferenced.
		if(prop == ItemProperty.CENTER) {
			Object prev = getReference().getValue(prop);
			getReference().setValueDirect(prop, newValue, false);
			dispatchPropertyChange(prop, prev);
			
			// si l'utilisateur a bougé le centre du RF, on considère que la localisation est manuelle
			setLocalisationQuality(Quality.LOC_QUALITY_MANUAL);
			
			// Redraw events are fired for both the RF and its geometry only when the caller asks
			// to inform the world.
			if (bInformWorld)
			{
				makeShapeObsolete();
				
                fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
                fireEvent(RvDEItemEvent.Type.RECALCULATE_OVERLAY_SHAPE, false);
                getReference().fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
			}
			
			
			return true;
		}

		return super.setValueDirect(prop, newValue, bInformWorld);
	}

	@Override
	public Object getValue(IProperty prop)
	{
		// The centre is read from the geometry, which must be attached.
		if(prop == ItemProperty.CENTER) {
			return getReference().getValue(prop);
		}
		
		return super.getValue(prop);
	}


	// passe au statut d'exploitation suivant (retour à lowerIndice après le dernier)
	public void moveToNextWorkflowStatus(int lowerIndice)
	{
		// Moves to the next entry of statusTable, or to entry lowerIndice after the last. Example:
		// table A, B, C with lowerIndice 1 gives C to B and A to B. A status absent from the table
		// is left unchanged; each entry is compared with the status captured before the loop.
		String currentStatus = getWorkflowStatus();
		
		for(int i=0; i<RvRFItem.statusTable.length; i++)
		{
			if(RvRFItem.statusTable[i].equals(currentStatus))
			{
				if(i == RvRFItem.statusTable.length-1)
				{
					setWorkflowStatus(RvRFItem.statusTable[lowerIndice], true);
				}
				else
				{
					setWorkflowStatus(RvRFItem.statusTable[i+1], true);
				}
			}
		}
	}

	/*
	 *    noms des locators standards associés à ce RF (locator source et locators des tags)
	 */
	public List<String> getAllSourceStandardLocatorNames()
	{
		// The source locator name comes first, then the standard names of the tag stations, so a
		// name can appear twice; the costly best-visible search runs only when the list is still
		// empty.
		List<String> srcLocators = new ArrayList<String>(); 
		if(!RvUtil.isNullOrEmpty(m_srcLocatorName)) 
			srcLocators.add(sourceLocatorName());
				
		List<RvLocator> allSourceUHDLocator = getAllSourceUHDLocator();
	
		for(RvLocator uhdLoc : allSourceUHDLocator)
		{	
			if(uhdLoc.getStandardVersion() != null)
				srcLocators.add(uhdLoc.getStandardVersionName());
		}
		
		// si on n'a pas trouvé de locator, on cherche le meilleur locator visible
		if(srcLocators.isEmpty()) {
			Rvlog.logger.warn("ATTENTION : aucun locator trouvé pour ce RF => on va lancer le calcul de getBestVisibleLocator => CE CALCUL PEUT ETRE COUTEUX !!!!");
			
			RvLocator bestVisibleLocator = null;
			bestVisibleLocator = getBestVisibleLocator(false, true, true);
			if(bestVisibleLocator != null)
				srcLocators.add(bestVisibleLocator.name());
		}
		
		return srcLocators;
	}
	

	@Override
	// menu contextuel spécialisé quand le RF est affiché dans le browser des repères fonctionnels
	public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e)
	{
		Component component;
		// Inside the RF browser, the browser builds the menu for an event bound to this RF;
		// elsewhere the base menu is used.
		if((component=e.component()) instanceof RvRFBrowser)
		{
			RvRFBrowser rfBrowser = (RvRFBrowser) component;
			return rfBrowser.getContextualMenuItems_RvRFItem(e.with(this));
		}
		
		return super.getContextualMenuItems(e);
	}
	

	public static String getStatusInfo(List<String> statusInfoList)
	{
		// Appends a newline after each line; the list must not be null.
		StringBuilder sb = new StringBuilder();
		
		for(String s: statusInfoList)
		{
			sb.append(s + "\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * First plain line becomes an h3 title and later plain lines end with a line break. A "* "
	 * line opens a 'locator' list that stays open until a plain line, which is emitted as a list
	 * item before the list closes. Each "** " line is wrapped in its own 'section' list, closed
	 * right after it. Star prefixes are stripped anywhere in the text.
	 */
	public String getHTMLStatusInfo()
	{
		StringBuilder sb = new StringBuilder();
		
		boolean isSection = false;
		boolean isSubSection = false;
		boolean isFirstLine = true;
		sb.append("<HTML>");

		sb.append("<style>");
		sb.append("ul.locator {color: #fff;display: block;list-style-type:disk;margin:10;margin-bottom: 20;padding: 10;}");
		sb.append("ul.section {color: #aaa;display: block;list-style-type:none;margin:0;margin-left: 10;padding: 0;}");
		sb.append("</style>");
		
		
		List<String> statusInfoList = getStatusInfoList();

		// Without status info only a fixed message is returned.
		if(statusInfoList==null)
		{
			sb.append("<h4>Ce 'RF' ne dispose pas d'information de détection <br></h4>");
			sb.append("</HTML>");
			
			return sb.toString();
		}
		
		for(String s: statusInfoList)
		{
			boolean startWithHashtag = s.startsWith("* ");
			boolean startWith2Hashtag = s.startsWith("** ");

			if(startWithHashtag && !isSection)
			{
				isSection=true;
				sb.append("<ul class='locator'>");
			}
			    
			else if(startWith2Hashtag && !isSubSection) 
			{
				isSubSection=true;
				sb.append("<ul class='section'>");
			}
				
			
			// dans une liste, la ligne devient un élément de liste
			if(isSection || isSubSection) 
			{
				sb.append("<li>" + s.replace("** ","").replace("* ","") + "</li>");
			}
			// Sinon, selon que ce soit la première ligne, on la considère comme un titre ou une ligne simple
			else if(isFirstLine) 
			{
				sb.append("<h3>" + s  + "<br></h3>");
				isFirstLine = false;
			}
			else
				sb.append(s  + "<br>");

			boolean isInSection = startWithHashtag || startWith2Hashtag;
			if(!isInSection && isSection)
			{
				isSection = false;
				sb.append("</ul>");
			}
			
			else if(startWith2Hashtag && isSubSection)
			{
				isSubSection = false;
			    sb.append("</ul>");
			}
			    
		}
		
		sb.append("</HTML>");

		return sb.toString();
	}

    // passe à la station suivante portant un tag de ce RF
    public void changeStation(RvPanelPointOfView povPanel)
    {
		// Finds the current station among the tag keys, in HashMap key order. In a UHD view it
		// moves to the next key cyclically; otherwise it keeps the same key to open that station
		// in UHD. Example: keys A, B, C and UHD of C leads to A; the scan view of B leads to B's
		// UHD.
		RvSiteStructure siteStructure = getRelatedSiteStructure();
		if(siteStructure==null)
			return;
		
		RvPov pov = (povPanel!=null) ? povPanel.canvas().getPointOfView() : null;
		RvLocator locator = (pov!=null) ? pov.usedLocator() : null;
		
		String stdlocname = (locator!=null) ? locator.getStandardVersionName() : null;
		
		boolean isHighResoCurrentlyDisplayed = (locator!=null) && locator.isUHD();
		
		Map<String, RvTagElement> tagMgr = getTagManager();
    	int nbTagElements = (tagMgr!=null) ? tagMgr.size() : 0;
        	
    	// With one tag or none there is nowhere else to go.
    	if(nbTagElements<=1) // s'il y a un seul tagElement, pas de raison de changer de station
    		return; 
    		
    	int nextIndex = -1;
    	
    	String[] keysArray = new String[nbTagElements];
    	tagMgr.keySet().toArray(keysArray);
    	for(int i=0;i<nbTagElements;i++)   	
    	{ 
    		String locatorNameStandardVersion = keysArray[i];
    		
    		if(stdlocname!=null && stdlocname.equals(locatorNameStandardVersion))
    		{
    			nextIndex = isHighResoCurrentlyDisplayed ? (i+1) % nbTagElements : i;
    		
    			break;
    		}
    	}
    	
    	// The current station carries no tag, or there is no panel or locator, so nothing changes.
    	if(nextIndex==-1) // problème
    		return;
    	
    	String nextLocatorNameStandardVersion = keysArray[nextIndex];
    	
		RvLocator nextLocator = siteStructure.getLocator(nextLocatorNameStandardVersion);
		RvLocator nextLocatorUHD = (nextLocator!=null) ? nextLocator.getHighResoVersion() : null;
		
		if(nextLocatorUHD==null)
			return;
    	
		Point3f center = getCenter();

		// When the target is the station currently shown, the panel switches mode in place aimed
		// at the centre; this branch needs a panel, which the earlier returns guarantee.
		if(nextLocatorUHD.getStandardVersion()==locator)
		{
			povPanel.switchLocatorSCANUHDMode(new Point3d(center));
		}
		else
		{
			RvAppState appState = appState();
			
			if(appState!=null)
			{
				appState.showElementInImposedPov(this, nextLocatorUHD, null); 
			}		    		
		}
    }

    // indique si changeStation mènerait vers une autre station
    public boolean checkIfChangeStationMakesSense(RvPanelPointOfView povPanel)
    {
		// Repeats the lookup in changeStation and returns true exactly when changeStation would
		// reach its last step. In a non-UHD view that step is the same station shown in UHD, so
		// both methods must change together.
		RvSiteStructure siteStructure = getRelatedSiteStructure();
		if(siteStructure==null)
			return false;
		
		RvPov pov = (povPanel!=null) ? povPanel.canvas().getPointOfView() : null;
		RvLocator locator = (pov!=null) ? pov.usedLocator() : null;
		
		String stdlocname = (locator!=null) ? locator.getStandardVersionName() : null;
		
		boolean isHighResoCurrentlyDisplayed = (locator!=null) && locator.isUHD();
		
		Map<String, RvTagElement> tagMgr = getTagManager();
    	int nbTagElements = (tagMgr!=null) ? tagMgr.size() : 0;
        	
    	if(nbTagElements<=1) // s'il y a un seul tagElement, pas de raison de changer de station
    		return false; 
    		
    	int nextIndex = -1;
    	
    	String[] keysArray = new String[nbTagElements];
    	tagMgr.keySet().toArray(keysArray);
    	for(int i=0;i<nbTagElements;i++)   	
    	{ 
    		String locatorNameStandardVersion = keysArray[i];
    		
    		if(stdlocname!=null && stdlocname.equals(locatorNameStandardVersion))
    		{
    			nextIndex = isHighResoCurrentlyDisplayed ? (i+1) % nbTagElements : i;
    		
    			break;
    		}
    	}
    	
    	if(nextIndex==-1) // problème
    		return false;
    	
    	String nextLocatorNameStandardVersion = keysArray[nextIndex];
    	
		RvLocator nextLocator = siteStructure.getLocator(nextLocatorNameStandardVersion);
		RvLocator nextLocatorUHD = (nextLocator!=null) ? nextLocator.getHighResoVersion() : null;
		
		if(nextLocatorUHD==null)
			return false;
		else
			return true;
    }

    
    @Override
	public LocateInfo getBestLocateInfo(RvLocator imposedLocator, Point3d imposedPointInSightInDataSys)
    {
    	LocateInfo locateInfo =  super.getBestLocateInfo(imposedLocator, imposedPointInSightInDataSys);

    	// toPanelMode is a one-shot hint: it adjusts the field of view of the base result, then is
    	// cleared so later calls leave the base result untouched.
    	if( toPanelMode != null )
    	{
    		if( toPanelMode == PanelMode.UHD )
        	{
        		RvTagElement tagElem = getTagElementIfExists(imposedLocator);
        	
        		if(tagElem!=null)
        		{
        			// CalculateFieldOfView already multiplies by the tag ratio, so with the
        			// default 6 the result is 36 times the tag's angle at one unit.
        			locateInfo.m_dFOV = getRatioAngleInflateTagElem() * CalculateFieldOfView(tagElem);
        		}
        	
        	}
        	else if( toPanelMode  == PanelMode.SCAN )
        	{
        		// The larger horizontal box extent is seen from one unit away. Example: size 0.5
        		// gives 2 times atan(0.5), about 0.927 rad, times the default 4, about 3.71 rad.
        		double size = Math.max(this.getBoundingBox().lengthX(), this.getBoundingBox().lengthY());    // à 1 m
        		double angle = 2.*Math.atan2(size, 1.0);
        		locateInfo.m_dFOV = getRatioAngleInflate() * angle;
        	}
    		
    		toPanelMode = null;
    	}
    	
        return locateInfo;
    }
    
    
    private double CalculateFieldOfView(RvTagElement tagElem) 
    {
    	// The square root of the tag's area on the unit sphere gives the side of a square seen at
    	// one unit. Example: area 0.01 gives side 0.1, angle 2 times atan(0.1), about 0.199 rad,
    	// times 6, about 1.196 rad.
    	double tagElemAreaUnit = tagElem.getAreaOnUnitSphere();
    	double size1m = Math.sqrt(tagElemAreaUnit);
		double angle1m = 2.*Math.atan2(size1m, 1.0);
		double fov = getRatioAngleInflateTagElem() * angle1m; 	
		
    	return fov;
    }

    
    /**
     * Calcule le locator, la cible et le champ de vue permettant de montrer ce RF dans un point de vue.
     * 
     * @param imposedLocator locator imposé, ou null pour le déterminer
     * @param bAllowUHDs autoriser les locators UHD lors de la recherche du meilleur locator visible
     * @return les informations de localisation, ou null si impossible
     */
    public RvDEElement.LocateInfo getBestLocateInfoInPanelPointOfView(RvLocator imposedLocator, boolean bAllowUHDs)
    {
    	// The locator is the imposed one, else the source locator, else the best visible one, and
    	// a non-imposed locator is turned into its preferred standard version. Null is returned
    	// when there is no site structure, locator or valid box, or the project is restricted or
    	// invalid.
    	RvSiteStructure siteStructure = getRelatedSiteStructure();
		if(siteStructure==null)
			return null;
		
    	RvLocator srcLoc = imposedLocator;
        
        // locator non imposé => il faut le déterminer
        if( srcLoc==null )
	    {    	
		    if(m_srcLocatorName!=null)
		    {      	
		        srcLoc = siteStructure.getLocator(m_srcLocatorName);
		    }
		    
		    if(srcLoc==null)
		    {
		    	srcLoc = getBestVisibleLocator(bAllowUHDs, true, true);
		    }
	
		    if (srcLoc !=null)
		    	srcLoc = srcLoc.getPreferStandardVersion();
	    }
        
        
        IRvProject locatorProject = RvProjectManager.getRelatedProject(srcLoc);
    	if(locatorProject==null || locatorProject.isRestrictedAccess() || !locatorProject.isValid())
    		return null;
        
        if(srcLoc==null)
        	return null;
        
        RvBoundingBox BB = getBoundingBox();
        if (!RvBoundingBox.isValid(BB))
        {
        	Rvlog.logger.error("item "+getName()+": unable to show item in pov because item bounding box is not correctly set");
        	return null;
        }
        
        RvTagElement tagElem = getTagElementIfExists(srcLoc); 
    	Vector3f tagElemDirInDataSys = (tagElem!=null) ? tagElem.getTagCenterDirectionInDataSystem() : null;
    	
    	Point3d pointAtInDataSys = null;
    	Double fov = null;
        Point3d eyeInDataSys =  RvProjectManager.getPoint(srcLoc.position(), srcLoc.getRelatedProject(), getRelatedProject());
        
        double size1m = 0;
    	
    	// Without a UHD tag for the locator, the view aims at the box centre and the field of view
    	// wraps the box as seen from the eye.
    	if(!srcLoc.isUHD() || tagElem==null || tagElemDirInDataSys==null)
    	{	
		    pointAtInDataSys = BB.center();
		    
		    Vector3d centerDirInDataSys = RvUtilGeom.vecteurUnitaire(eyeInDataSys, pointAtInDataSys);
		    if(centerDirInDataSys==null)
		    	return null;
		    
		    // On projette la BB sur un plan à 1 mètre de l'oeil, et on construit le fov entourant cette projection.
		    RvCartesianSystem planeAt1m = new RvCartesianSystem();
		    // Corners are projected toward the eye onto a plane one unit ahead, perpendicular to
		    // the view direction. Example: a corner 0.3 to the side at distance 3 lands at 0.1 on
		    // that plane.
		    Point3d centerAt1m = RvUtilGeom.additionne(eyeInDataSys, centerDirInDataSys);
		    planeAt1m.setOrigin(centerAt1m);
		    planeAt1m.setVerticalAxis(centerDirInDataSys, false);
		    RvBoundingBox2D BB1m = new RvBoundingBox2D();
		    for(int i=0;i<8;i++)
		    {
		    	Point3d corner = BB.corner(i);
		    	Point3d cornerAt1m = RvUtilGeom.projectionSurPlan(corner, centerAt1m, centerDirInDataSys, eyeInDataSys);
		    	double u = planeAt1m.getLocalX(cornerAt1m);
		    	double v = planeAt1m.getLocalY(cornerAt1m);
		    	BB1m.add(u, v);
		    }
		    
		    // The larger 2D extent on that plane is turned into an angle as in
		    // CalculateFieldOfView, then widened by the box ratio.
		    size1m = Math.max(BB1m.lengthX(), BB1m.lengthY());		   
		    double angle1m = 2.*Math.atan2(size1m, 1.0);		
		    fov = getRatioAngleInflate() * angle1m;
    	}
    	else
        {
        	// locator UHD portant un tagElement : on vise le centre du tag
        	pointAtInDataSys = RvUtilGeom.additionne(eyeInDataSys, tagElemDirInDataSys);
    		
		    fov = CalculateFieldOfView(tagElem);
        }

        if(pointAtInDataSys==null)
        	return null;
        
        Rvlog.logger.debug("Suggested fov: "+ RvUtil.getStringAngle(fov));
		
	    LocateInfo locateInfo = new LocateInfo();
		locateInfo.m_locator = srcLoc;
		locateInfo.m_dFOV = fov; 
		locateInfo.m_ptTarget = pointAtInDataSys;
		locateInfo.m_project = getRelatedProject();
		
		return locateInfo;
    }

   
    @Override
    public Mat4f getCopyMatrixFromShapeToData()
    {
    	// The shape-to-data matrix comes from the geometry when one is attached, matching the
    	// matrix accessors.
    	if(m_itemReference==null)
    		return super.getCopyMatrixFromShapeToData();
    	else
    		return m_itemReference.getCopyMatrixFromShapeToData();
    }
    
    
	@Override
	public boolean needOptimisationOCL()
	{
		return true;
	}
	
	/**
	 * Selects which field-of-view formula getBestLocateInfo applies: the box one for SCAN or the
	 * tag one for UHD.
	 */
	public enum PanelMode
	{
		SCAN,
		UHD
	};
	
	/**
	 * The declaration order fixes the ordinals returned by editionMode() and must stay aligned
	 * with EDITION_MODE_MANUAL and EDITION_MODE_AUTO.
	 */
	public enum EditionMode
	{
		MANUAL,	//0
		AUTO,	//1
	}

}
