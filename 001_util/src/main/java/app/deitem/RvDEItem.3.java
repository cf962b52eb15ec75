package app.deitem;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvTransformations;

import decision.IRvFilterable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import object.misc.RvSnapshotItem;
import object.obj3d.volumes.RvGenericBoxItem;

import octree.IRvOctreeComponent;
import octree.RvOctreeNode;

import pov.RvLocator;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;
import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;
import util.components.IRvPopupProvider;
import util.components.properties.RvPropertyComponent;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.ILineWriter;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.orga.Feature;
import util.units.IRvUnit;
import util.units.RvUtilUnits;
import view.gen.RvPanel;
import view.pov.IRvMenuProvider;

/**
 * Base class of the items of a DE.
 *
 * Properties managed by items belong to the ItemProperty enum,
 * which implements IProperty.
 */
public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {

	//~ Static fields/initializers ---------------------------------------------

	/** Whether pivots are displayed. */
	public static boolean displayPivots = true;

	//~ Instance fields --------------------------------------------------------

	/** Version ID of this item's shape, used to detect shape modifications. */
	protected long shapeVersionId = 0;

	/** Version ID of this item's overlay shape, used to detect modifications. */
	protected long overlayShapeVersionId = 0;

	/**
	 * clear sets this to true.
	 */
	private boolean m_isDirty_itemGroup = false;

	protected boolean isGeometryDirty = false;

	/** Octree nodes referencing this item. */
	protected Set<RvOctreeNode> m_octreeNodes = null;

	/** ID of the group associated with this item. */
	private long m_itemGroupId = 0;

	/**
	 * clear resets this together with m_itemGroupId.
	 */
	private RvDEItemGroup m_itemGroup = null;

	/**
	 * Transformation matrix representing the location and orientation of the element
	 * in the 3D world.
	 */
	@NotNull
	private Matrices.Mat4f m_transformationMatrix = RvMatrixTransformation.createIdentityMatrix_4f();

	//~ Methods ----------------------------------------------------------------

	public void initializeCustomFields() {
	}

	protected RvDEItem() {
		super();
		setDateCreation(new Date());
		// The matrix starts as identity before the pivots are initialised.
		setTransformationMatrix_DUM(RvMatrixTransformation.getIdentity4dByRef());

		initializeStructurePivots();
	}

	protected RvDEItem(@Deprecated @Nullable RvAppState appState, @Deprecated  @Nullable RvProject project) {
		// Defaults are set before the project is assigned.
		this();
		setProject(appState, project);
	}

	public void setProject(@Deprecated @Nullable RvAppState appState, RvProject project) {
		m_project = project;
		RvAppState theAppState = appState();
		// Edit rights are read only when appState() returns a value. Otherwise they are left
		// unchanged.
		if (theAppState != null) {
			setAllowsEditingInTopView(theAppState.getEditRight(classId(), RvAppState.FrameType.TOP_VIEW));
			setAllowsEditingInPovView(theAppState.getEditRight(classId(),  RvAppState.FrameType.POV));
			setAllowsEditingIn3DView(theAppState.getEditRight(classId(),  RvAppState.FrameType.VIEW3D));
		}
	}

	@Deprecated
	public boolean setParameters_DUM(String params) {
		// Nothing is applied. The result is true only for null or empty params.
		return (RvUtil.isNullOrEmpty(params));
	}

	/** @return true if the element is exportable */
	public boolean isExportable() {
		return Feature.Export.isAvailable();
	}

	@Override
	public Object getValue(IProperty prop) {
		ItemProperty propItem = prop.as(ItemProperty.class);
		if (propItem == null) {
			return super.getValue(prop);
		}
		switch (propItem) {
			case PATCHLET:
				return null;
			case DISPLAY_PIVOTS:
				return displayPivots;
			case GROUP:
				RvDEItemGroup group = getGroup();
				// A missing group is reported as the NULL_GROUP sentinel, never as null.
				return group == null ? RvDEItemGroup.NULL_GROUP : group;

			case CENTER: return getCenter();
			case CENTERX: return getCenterRealActive().xd();
			case CENTERY: return getCenterRealActive().yd();
			case CENTERZ: return getCenterRealActive().zd();
			case EULER_ANGLES: return getEulerAngles();
			case AXISX: return getAxisX();
			case AXISY: return getAxisY();
			case AXISZ: return getAxisZ();
			// This returns a new Mat3f holding the rotation part, not the stored matrix.
			case ROTATION:  return RvMatrixTransformation.copyRotation(new Matrices.Mat3f(),getTransformationMatrixByRef());
			case TRANSFORMATIONMATRIX:  return getTransformationMatrix();
			// The first three rows are read straight from the stored matrix. The bottom row has no
			// property.
			case M00071: return m_transformationMatrix.m00;
			case M01072: return m_transformationMatrix.m01;
			case M02073: return m_transformationMatrix.m02;
			case M03074: return m_transformationMatrix.m03;
			case M10075: return m_transformationMatrix.m10;
			case M11076: return m_transformationMatrix.m11;
			case M12077: return m_transformationMatrix.m12;
			case M13078: return m_transformationMatrix.m13;
			case M20079: return m_transformationMatrix.m20;
			case M21080: return m_transformationMatrix.m21;
			case M22081: return m_transformationMatrix.m22;
			case M23082: return m_transformationMatrix.m23;

			case DEVIATION_AN_TOLERANCE:
				return RvUtilUnits.motorToUser(propItem, getDeviationAnalysisRatioUnderTolerance());
			case DEVIATION_AN_DEVIANT_PC: return RvUtilUnits.motorToUser(propItem, getDeviationAnalysisRatioDeviants());
			case DEVIATION_AN_SEVERE_PC:
				return RvUtilUnits.motorToUser(propItem, getDeviationAnalysisRatioOuterLimit());
			case AUTO_FIT_RMS: return getAutoFitRMS(propItem);
			case AUTO_FIT_RATIO : return getAutoFitRatio(propItem);
			// With no fit parameters, counts are reported as 0. Counts are returned as floats.
			case AUTO_FIT_POINTS: return getMeanSquareFitParameters() == null ? 0f : (float) getMeanSquareFitParameters().getNbPoints();
			case AUTO_FIT_OUTLIERS: return getMeanSquareFitParameters() == null ? 0f : (float) getMeanSquareFitParameters().getNbOutliers();
			case LOCATOR: {
				RvLocator bestVisibleLocator = getStoredBestVisibleLocator();
				return bestVisibleLocator != null ? bestVisibleLocator.name() : "";
			}
			case GROUP_NODE_PATH: {
				RvDEItemGroup itemGroup = getGroup();
				RvGroupStructureNode gsnode = itemGroup != null ? itemGroup.getGroupStructureNode() : null;
				return gsnode != null ? gsnode.pathRelativeToOperationalRoot() : "";
			}
			default:
				Rvlog.logger.error("Unhandled {}.getValue({})", getClass().getSimpleName(), prop);
				return null;
		}
	}

	private Object getAutoFitRMS(ItemProperty propItem) {
		double fQuantity = getMeanSquareFitParameters() == null ? 0.0 : getMeanSquareFitParameters().getRMS();
		return RvUtilUnits.motorToUser(propItem, fQuantity);
	}

	private Object getAutoFitRatio(ItemProperty propItem) {
		double fRatio = getMeanSquareFitParameters() == null ? 0.0 : getMeanSquareFitParameters().getOutlierRatio();
		return RvUtilUnits.motorToUser(propItem, fRatio);
	}

	@Override
	public String getValueAsString(IProperty prop) {
		ItemProperty propItem = prop.as(ItemProperty.class);
		if (propItem == null) {
			return super.getValueAsString(prop);
		}
		switch (propItem) {
			case PATCHLET:
				return null;
			case DISPLAY_PIVOTS:
				return Objects.toString(displayPivots);
			case GROUP: {
				RvDEItemGroup group = getGroup();
				if (group == null) {group = RvDEItemGroup.NULL_GROUP;}
				return group.name();
			}
			case CENTER:
				return RvUtilFrom.toString(getCenter());
			// This uses the French locale, so the decimal separator is a comma.
			case CENTERX: return IRvUnit.prettyPrintNumberOnly(getCenterRealActive().xd(), 5, 1, Locale.FRANCE);
			case CENTERY: return IRvUnit.prettyPrintNumberOnly(getCenterRealActive().yd(), 5, 1, Locale.FRANCE);
			case CENTERZ: return IRvUnit.prettyPrintNumberOnly(getCenterRealActive().zd(), 5, 1, Locale.FRANCE);
			case EULER_ANGLES: return RvUtilFrom.toString(getEulerAngles());
			case AXISX: case AXISY: case AXISZ: return printTupleReal(propItem);
			case ROTATION:  return RvTransformations.getRotationAsString(getTransformationMatrix(), false);
			case TRANSFORMATIONMATRIX: return "4x4 Matrix";
			case M00071: case M01072: case M02073: case M03074:
			case M10075: case M11076: case M12077: case M13078:
			case M20079: case M21080: case M22081: case M23082:
			case DEVIATION_AN_TOLERANCE: case DEVIATION_AN_DEVIANT_PC: case DEVIATION_AN_SEVERE_PC:
			case AUTO_FIT_RMS: case AUTO_FIT_RATIO:
			case AUTO_FIT_POINTS: case AUTO_FIT_OUTLIERS:
			case LOCATOR:
			case GROUP_NODE_PATH:
				// These cases reuse getValue and rely on it returning a non-null value for each of
				// them.
				return getValue(propItem).toString();
			default:
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValueAsString(" + prop + ")");
				return null;
		}
	}
	@Override
	public String getDateModifiedAsString() {
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yy  HH:mm:ss");
		return dateCreation() == null ? "" : df.format(dateCreation());
	}
	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
		ItemProperty propItem = prop.as(ItemProperty.class);
		if (propItem == null) {
			return super.setValueDirect(prop, newValue, bInformWorld);
		}
		// This is read before the switch, so the generic notification at the end carries the value
		// from before the change.
		Object oldValue = getValue(prop); //for propertyChange
		switch (propItem) {
			case PATCHLET:
				return false;
			case DISPLAY_PIVOTS:
				if (newValue instanceof Boolean) {
					displayPivots = (Boolean) newValue;
					// displayPivots is static and shared by every item, so all panels are redrawn.
					RvAppState.maybeCurrent().ifPresent(as -> as.panels().forEach(RvPanel::forcePanelToRedraw));
				}
				break;
			case GROUP:
				// Only a Long id or an RvDEItemGroup is accepted. Anything else returns false
				// without a notification.
				long id = -1L;
				if (newValue instanceof Long) {
					id = (Long) newValue;
				} else if (newValue instanceof RvDEItemGroup group) {
					id = group.id();
				} else {
					return false;
				}
				setItemGroupId_insideCurrentProject(id, bInformWorld);
				break;
			case CENTER:
				if (!setCenter(newValue, propItem, bInformWorld, oldValue))
					return false;
				break;
			case EULER_ANGLES:
				if (!setEulerAngles(newValue, prop, bInformWorld, oldValue))
					return false;
				break;
			case AXISX: case AXISY: case AXISZ:
				return false;
			case ROTATION:
				// A 3x3 rotation is written into a copy of the current 4x4 matrix, which keeps its
				// translation, and the case then falls through to the matrix case. Any other value
				// falls through unchanged and must be a Mat4d or Mat4f.
				if (newValue instanceof Matrices.Mat3f) {
					Matrices.Mat4f mat = getTransformationMatrix();
					RvMatrixTransformation.copyRotation(mat, (Matrices.Mat3f)newValue);
					newValue = mat;
				}
				//pass through to set matrix
			case TRANSFORMATIONMATRIX:
				// These old values are captured before the matrix is replaced, so that each change
				// event below carries the value from before the change.
				Points.Point3f oldCenter = getCenter();
				Vectors.Vector3d oldEuler = getEulerAngles();
				Vectors.Vector3f oldAxisX = getAxisX();
				Vectors.Vector3f oldAxisY = getAxisY();
				Vectors.Vector3f oldAxisZ = getAxisZ();
				if (newValue instanceof Matrices.Mat4d) {
					setTransformationMatrix_DUM((Matrices.Mat4d)newValue);
				} else if (newValue instanceof Matrices.Mat4f) {
					setTransformationMatrix_DUM((Matrices.Mat4f)newValue);
				} else {
					Rvlog.logger.error("Unhandled set " + prop + " of RvDEItem value: " + newValue);
					return false;
				}
				// This runs before any change is dispatched, so listeners that read the center,
				// angles or axes see the new matrix.
				calculateInnerFields();
				dispatchPropertyChange(ItemProperty.CENTER, oldCenter);
				dispatchPropertyChange(ItemProperty.EULER_ANGLES, oldEuler);
				dispatchPropertyChange(RvDEElement.ElementProperty.CENTER_PIVOT, null);
				dispatchPropertyChange(RvDEElement.ElementProperty.EULER_ANGLES_PIVOT, null);
				dispatchPropertyChange(ItemProperty.AXISX, oldAxisX);
				dispatchPropertyChange(ItemProperty.AXISY, oldAxisY);
				dispatchPropertyChange(ItemProperty.AXISZ, oldAxisZ);
				dispatchPropertyChange(ItemProperty.ROTATION, null);

				if (bInformWorld) {
					// The event is flagged light only when the item is not moving live.
					fireEvent(new RvDEItemEvent(this, RvDEItemEvent.Type.MATRIX_MODIFIED, !isMovingLive()));
				}
				break;
			default:
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
		}
		// This is reached only by cases that break. Every early return skips this generic
		// notification.
		dispatchPropertyChange(prop, oldValue);
		return true;
	}
	@Override
	public boolean setCenter(Object newValue, IProperty propItem, boolean bInformWorld, Object oldValue) {
		if (!super.setCenter(newValue, propItem, bInformWorld, oldValue)) {
			return false;
		}
		if (bInformWorld) {
			// finishMatrixModified runs before listeners hear of the move.
			finishMatrixModified();
			fireEvent(new RvDEItemEvent(this, RvDEItemEvent.Type.MATRIX_MODIFIED));
		}
		return true;
	}

	@Override
	public boolean removeFromDE() {
		if (appState() == null) {return false;}
		// True means a deletion was requested, not that it happened.
		appState().askToDeleteItem(this);
		return true;
	}

	/** Creates a string representation of the value of the given property. */
	@Deprecated
	public String printValue(IProperty prop) {
		return printValue(prop, ILineWriter.DEFAULT);
	}
	@Deprecated
	@Override
	public String printValue(IProperty prop, ILineWriter writer) {
		ItemProperty propItem = prop.as(ItemProperty.class);
		// Properties outside ItemProperty return "Undefined" without going through the writer.
		String sValue = "Undefined";
		if (propItem == null) {
			return sValue;
		}
		switch (propItem) {
			case AXISX: case AXISY: case AXISZ:
				sValue = printTupleReal(propItem);
				break;
			default:
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".printValue(" + prop + ")");
				// Unhandled properties are logged, but their getValue text is still printed when
				// it is non-null.
				Object o = getValue(prop);
				if (o != null) {
					sValue = o.toString();
				}
		}
		return writer.concatLine(prop.toString(), sValue);
	}
	/**
	 * Each call returns a new vector, so a captured old axis is not changed when the matrix
	 * changes later.
	 */
	private Vectors.Vector3f getAxisX() {
		Vectors.Vector3f axis = new Vectors.Vector3f();
		RvMatrixTransformation.getAxisX(m_transformationMatrix, axis);
		return axis;
	}

	private Vectors.Vector3f getAxisY() {
		Vectors.Vector3f axis = new Vectors.Vector3f();
		RvMatrixTransformation.getAxisY(m_transformationMatrix, axis);
		return axis;
	}

	private Vectors.Vector3f getAxisZ() {
		Vectors.Vector3f axis = new Vectors.Vector3f();
		RvMatrixTransformation.getAxisZ(m_transformationMatrix, axis);
		return axis;
	}

	public void localize(RvPropertyComponent parent) {
		// The initiator flag is raised around the locating calls and lowered afterwards.
		if (parent!=null) {parent.setActionInitiator(true);}
		if (appState() != null) {
			if (this instanceof RvSnapshotItem) {
				appState().showSnapshot((RvSnapshotItem) this, null, null, null);
			}
			else if (RvAppState.ifCurrentTest(RvAppState::isNoProject) || RvProjectManager.getCurrent().getAllLocatorsFlatList(true).isEmpty()) {
				//no project or no locator: point at the item in the 3D view
				appState().locateItemOn3DView(this, appState().getMainPanel3D(), null);
			}
			else
				appState().showElementInPov(this, null, true, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
		}
		if (parent!=null) {parent.setActionInitiator(false);}
	}
	/**
	 * Clears the item removing the geometry and the group, and clears the RvOctreeNode
	 * references.
	*/
	public void clear(boolean bUpdateModelOctree) {
		// The octree nodes are told to drop the item only when bUpdateModelOctree is true. The
		// node set is forgotten either way.
		clearGeometryInstance();
		m_itemGroupId = 0;
		m_itemGroup = null;
		// The group is marked dirty after the id and the cached group are both reset.
		m_isDirty_itemGroup = true;
		if (!RvUtil.isNullOrEmpty(m_octreeNodes) && bUpdateModelOctree) {
			for (RvOctreeNode node : m_octreeNodes) {
				node.removeModel(this);
			}
		}
		m_octreeNodes = null;
	}

	//~ Methods for generic call by name ------------------------------
	@Override
	public Object invoke(String name, String... params) {
		switch (name) {
			case "name": return getName();
			case "contextDependentType": return contextDependentType();
			case "type" : return type();
			// The format "YYYY/MM/DD" is used when no parameter is given.
			case "dateCreationString" : return dateCreationString(params.length > 0? params[0] : "YYYY/MM/DD");
			case "dateLastModifiedString" : return dateLastModifiedString(params.length > 0? params[0] : "YYYY/MM/DD");
			case "isLockedStr" : return isLockedStr();
			case "id" : return id();
			case "userName" : return userName();
			case "comments" : return comments();
			// The first parameter becomes the invoked name and the rest become its parameters.
			// With no parameters this breaks out, logs and returns null.
			case "getAttribute" , "getAttributeString" : if (params.length>0) return invoke(params);   break;
			case "getTranslatedName" : return getTranslatedName();
			case "deviationAnalysisStatus" : return deviationAnalysisStatus();
			case "nbPoints3DHR" : return nbPoints3DHR();
			case "getBestVisibleLocatorName": return getBestVisibleLocatorName();
			case "getBestVisibleLocatorStatus": return getBestVisibleLocatorStatus();
			case "getSharedStatus": return "";
		}
		// Names with no case are logged at debug level and yield null.
		Rvlog.logger.debug(String.format("method %s of item is invoked through reflection, it'd be better to add a case in invoke()", name+"["+String.join(", ", params)+"]"));
		return null;
	}
	/**
	 * Returns the item's shape version ID, used to detect shape modifications.
	 *
	 * @return the shape version ID
	 */
	@Deprecated
	public long getShapeVersionId() {
		return shapeVersionId;
	}

	/**
	 * Marks the item's shape as obsolete.
	 */
	@Override
	public void makeShapeObsolete() {
		// The version becomes the current time in milliseconds. Two calls within the same
		// millisecond leave the same id.
		shapeVersionId = new Date().getTime();
		isGeometryDirty = true;
	}

	/**
	 * Returns the overlay shape version ID, used to detect modifications in the
	 * overlay shape of the item.
	 *
	 * @return the overlay shape version ID
	 */
	@Deprecated
	public long getOverlayShapeVersionId() {
		return overlayShapeVersionId;
	}

	public boolean getEmbeddedCapability(byte type) {
		RvDEItemGroup group = getGroup();
		if(group==null)
			return true;
		//maps the operation type to the matching capability of the group
		switch(type){
		case 1 : return group.getEmbeddedCapability(10);
		case 2 : return group.getEmbeddedCapability(9);
		case 4 : return group.getEmbeddedCapability(11);
		case 8 : return group.getEmbeddedCapability(15);
		default: return true;
		}
	}
	@Override
	public String isLockedStr() {return isLocked() ? "true" : "false";}
	@Override
	public boolean isLocked() {
		// The item counts as locked exactly when operation 2 is refused. That makes
		// isTransformable and isSpaceMovable always agree.
		return !allowsOperation((byte) 2);
	}
	@Override
	public boolean isTransformable(){return !isLocked();}
	@Override
	public boolean isStaticGeometry(){
		// The geometry is non-static only when both operation 8 and operation 2 are allowed.
		if(allowsOperation((byte) 8) && allowsOperation((byte) 2))
			return false;
		return true;
	}
	@Override
	public boolean isModifyGeometry(){return allowsOperation((byte) 8);}
	@Override
	public boolean isSpaceMovable(){return allowsOperation((byte) 2);}
	public String allowsOperationStr(byte operationType) {return allowsOperation(operationType) ? "true" : "false";}
	public boolean allowsOperation(byte operationType) {
		return this.getEmbeddedCapability(operationType);
	}
	@Override
	public boolean isStructureModifLight() {
		RvDEItemGroup group = getGroup();
		// The item's own light flag wins when it is true. Otherwise the group decides, if there is
		// one.
		if(!m_isStructureModifLight && group!=null)//checks also for group
			return group.isStructureModifLight();
		else
			return m_isStructureModifLight;
	}

	public RvGenericBoxItem getBox(RvCartesianSystem cartToMyDataSystem) {
		// This returns null when there is no current system or the transformed bounding box is
		// invalid.
		RvCartesianSystem cart = RvSelectionManager.getCartesianFromCurrentSystemToData(getRelatedProject());
		if(cart==null) return null;
		RvBoundingBox BBinCurrentSystem = getTransformedBoundingBox(cart);
		if (!RvBoundingBox.isValid(BBinCurrentSystem)) return null;
		Points.Point3d min = BBinCurrentSystem.min();
		Points.Point3d max = BBinCurrentSystem.max();
		// The box is built in the current system from the min and max corners of that bounding
		// box.
		RvGenericBoxItem box = RvGenericBoxItem.createBox(
				cart, getRelatedProject(),
				min.x, min.y, min.z,
				max.x, max.y, max.z,
				"", -1f, false, false, false, false, false);
		return box;
	}
	@Override
	public void fireEventSpecificDataModified(boolean bLightOperation) {
		// The event is light if the caller asks for it or if the structure change is light. The
		// heavy preparation hook runs only for heavy events.
		boolean bFinallyLightOp = bLightOperation || isStructureModifLight();
		if (!bFinallyLightOp) {
			prepareHeavySpecificDataModifiedEvent();
		}
		fireEvent(RvDEItemEvent.Type.SPECIFIC_DATA_MODIFIED, bFinallyLightOp);
	}

	/**
	 * This is an empty hook called only before heavy specific-data events.
	 */
	public void prepareHeavySpecificDataModifiedEvent() {
	}

	@Override
	public void fireEvent(RvDEItemEvent.Type typeEvent, boolean bLightOperation, Object userData) {
		RvDEItemEvent event = new RvDEItemEvent(this, typeEvent, bLightOperation);
		// User data is attached only when given.
		if (userData != null) {
			event.setUserData(userData);
		}
		fireEvent(event);
	}

	/** Sends the event to the item listeners of the application state. */
	private void fireEvent(RvDEItemEvent event) {
		RvAppState appState = appState();
		List<RvDEItemListener> listeners = appState != null ? appState.getDEItemListeners() : null;
		// With no app state or no listeners, the event is dropped.
		if (RvUtil.isNullOrEmpty(listeners)) {
			return;
		}
		for (RvDEItemListener listener : listeners) {
			listener.onEventItem(event);
		}
	}
}
