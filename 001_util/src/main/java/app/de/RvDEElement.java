/*
 * Base type for editable elements of the data structure, placed between the node layer and
 * concrete items and groups. It keeps pick selection, pivot selection, dates, metadata and
 * attachments, and turns mouse-driven edits into structure updates. A click goes through
 * updateStructure, which picks a stage key from the edit context and the best picked element;
 * updateStructureAtGivenStage then runs the prepare hook, then the stage hook or the manipulator,
 * then the finish hook, before events are fired. Property reads and writes go through getValue and
 * setValueDirect for the ElementProperty set, falling back to the parent type for other
 * properties. Best visible locators are computed from loaded site structures, stored as metadata
 * strings and parsed back by getStoredBestVisibleLocators, while attachment lists are loaded
 * lazily from a JSON file under the main project's data directory.
 */
package app.de;

import algo.IRvElement4D;
import algo.IRvTransformable;

import app.appstate.RvAppState;
import app.appstate.RvAppState.FrameType;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.IRvElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvPivot;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvTransformations;

import event.RvContextMenuEvent;

import io.dataformat.Displayable;
import io.dataformat.Picture;
import io.dataformat.URLType;
import io.dataformat.Video;
import io.files.Attachment;
import io.files.Attachments;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.rv3d.RvIoBinaryRV3D.DrawParams;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import javafx.util.Pair;

import javax.swing.ImageIcon;

import notifications.IRvNotifProgress;
import notifications.NullNotification;

import object.obj3d.volumes.RvGenericBoxItem;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;

import pov.BestVisibleLocatorHelper;
import pov.RvLocator;
import pov.RvPov;

import properties.IProperty;
import properties.IProperty.EditableState;
import properties.IRvPropertyProvider;
import properties.TypeField;

import resource.ImageResource;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import settings.RvAlgoSettings;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Matrices.Mat3d;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Point3;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.IRvEditable;
import ui.edition.RvEditMode;
import ui.edition.RvEditMode.ActionType;
import ui.edition.RvEditionEvent;
import ui.edition.RvManipulator;
import ui.edition.RvManipulatorManager;
import ui.edition.RvManipulatorManager.RvManipulatorParams;

import util.HyperPath;
import util.RvMutable;
import util.RvNonTranslation;
import util.RvSystemDef.SystemGroup;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.BubbleEntry;
import util.components.RvPopupContent;
import util.components.RvProgressBar;
import util.components.popup.ContextualMenuHelper;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItemGroup;
import util.components.popup.RvMenuTitleItem;
import util.gen.ILineWriter;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.gen.RvUtilFrom;
import util.gen.RvUtilParsing;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.picking.RvPickElem;
import util.picking.RvPickElem.ContainerType;
import util.picking.RvPickingItemElements;
import util.text.RvUtilText;
import util.units.RvMeasurement;
import util.units.Unitless;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3D.ProjectionMode;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.ortho.RvPanelOrtho;
import view.sitelevel.RvSiteNodeContainer;

/**
 * Abstract element of the data structure.<p>
 *     It is declaring the minimum methods/fields/properties that should be implemented and used by sub elements.
 *
 */
public abstract class RvDEElement extends RvDENode implements IRvEditable, IRvElement, IRvElement4D{
	
	
	/**
	 * Current pick state: best picked element, vertex and overlay vertex indices, and source
	 * canvas. setSelectedElements calls clone(pickElem) on this held instance instead of
	 * reassigning the field, so the field keeps referring to the object created here.
	 */
	protected RvPickingItemElements m_selectedElements = new RvPickingItemElements();
	/**
	 * Read by updateStructure as the flag that a vertex already exists in create mode. When true
	 * the stage becomes CREATE_MODE_MOVE_VERTEX, otherwise CREATE_MODE_CREATE_VERTEX, and the flag
	 * is then overwritten with the caller's bSetGhostMode.
	 */
	private boolean m_ghostMode = false;
	/**
	 * Changes only through setDateLastModified_DUM, which never moves it back in time. While it is
	 * null, dateLastModified reports the creation date instead.
	 */
	protected Date m_dateLastModified;
	protected Date m_dateCreation;
	/**
	 * Passed as the light-operation flag of the STRUCTURE_MODIFIED event fired by
	 * acknowledgeStructureModificationDone.
	 */
	protected boolean m_isStructureModifLight = false;
	protected RvDEItemGroup		m_oldParent;
	/**
	 * Loaded lazily by getAttachments from the JSON file found by determineAttachmentsPath. If
	 * that load throws, the field keeps its previous value, which is null on first use.
	 */
	protected Attachments	m_attachments;
	/**
	 * Starts as a fresh set. Subclasses may swap it through setMetadataSet.
	 */
	@NotNull private RvMetadataSet m_metadataSet = new RvMetadataSet();
	/**
	 * Starts at -1. setSelectedPivotIndex reports a change only when the new value differs from
	 * this one.
	 */
	private int m_selectedPivotIndex = -1;
	/**
	 * Locator metadata value that counts as calculated but not resolvable.
	 * getStoredBestVisibleLocators leaves the matching slot null and attempts no name lookup for
	 * it.
	 */
	private static final String UNKNOWN_LOCATOR = "?";
	
	
	/**
	 * @return	the field m_oldParent
	 */
	public RvDEItemGroup			getOldParent() {
		return m_oldParent;
	}
	
	protected void setMetadataSet(RvMetadataSet mtd) {
		m_metadataSet = mtd;
	}
	
	/**
	 * Return the metadata set of the item
	 */
	@Override
	@NotNull
	public RvMetadataSet getMetadataSet(){
		return m_metadataSet;
	}
	
	public boolean isStructureModifLight() {
		return m_isStructureModifLight;
	}
	
	public void setStructureModifLight(boolean isMoveModeLight) {
		this.m_isStructureModifLight = isMoveModeLight;
	}
	
	protected RvDEElement() {
		super( null );
	}
	
	@Override
	@Nullable
	public RvProject getRelatedProject() {
		return m_project;
	}
	
	@Override
	public final ActionType[] getPossibleActionTypes(){
		// In creation mode only the creation action types apply, which are none by default, so an
		// element being built offers no manipulator actions. Outside creation mode, or with no
		// application state, all manipulator action types are offered unless a subclass narrows
		// them.
		RvAppState	appState	= RvAppState.getCurrent();
		if( appState != null && appState.createMode() ){
			return getCreationActionTypes();
		}
		else{
			return getStandardActionTypes();
		}
	}
	
	public abstract boolean isTransformable();
	
	public abstract boolean isStaticGeometry();
	
	public abstract boolean isModifyGeometry();
	
	public abstract boolean isSpaceMovable();
	
	protected ActionType[] getStandardActionTypes(){
		return RvEditMode.MANIPULATOR_ALL_ACTION_TYPES;
	}
	
	protected ActionType[] getCreationActionTypes(){
		return RvEditMode.NONE;
	}
	
	
	@Override
	public void dispatchEvent( RvEditionEvent event ){
		IRvEditable.super.dispatchEvent( event );// classic dispatch
	}
	
	
	@Override
	public abstract boolean checkIfShouldBeDisplayed( @Nullable RvPanel panel );
	
	/**
	 * Defaults to true, so selection or hover shows the bounding box unless a subclass returns
	 * false.
	 */
	public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered(){
		return true;
	}
	
	public RvManipulatorManager.RvManipulatorParams getManipulatorInput( ActionType actionType,
																		 RvPanelMouseEvent me,
																		 RvConfigurationManager referenceProperties ){
		// Fills a fresh parameter object with the reference properties at manipulation start, the
		// action type and the mouse event. startMoveLiveFrom passes null for both action type and
		// event, so a live move carries only the reference properties.
		RvManipulatorManager.RvManipulatorParams manipulatorInput = new RvManipulatorParams();
		manipulatorInput.setPropertiesAtManipStart( referenceProperties );
		manipulatorInput.setActionType( actionType );
		manipulatorInput.setMe(me);
		return manipulatorInput;
	}
	
	public RvManipulatorParams startMoveLive() {
		// Snapshots the current properties as the reference placement from which moveLive deltas
		// are applied.
		return startMoveLiveFrom(getCurrentProperties());
	}
	
	public RvManipulatorParams startMoveLiveFrom(@NotNull RvConfigurationManager refProperties) {
		return getManipulatorInput(null, null, refProperties);
	}
	
	protected RvConfigurationManager withBoundingBox(@NotNull RvConfigurationManager props) {
		RvBoundingBox globalBB = getBoundingBox();
		// The BOX entry is added only for a valid box whose extent exceeds geometryEpsilon on all
		// three axes. A flat element, for example one with zero Z extent, leaves props unchanged.
		if (RvBoundingBox.isValid(globalBB) && globalBB.lengthX() > RvAlgoSettings.geometryEpsilon
				&& globalBB.lengthY() > RvAlgoSettings.geometryEpsilon
				&& globalBB.lengthZ() > RvAlgoSettings.geometryEpsilon) {
			RvGenericBoxItem box = new RvGenericBoxItem(null, getRelatedProject(), globalBB);
			props.setConfigurationItem("BOX", box);
		}
		return props;
	}
	
	public abstract void setIsMovingLive( boolean moving );
	
	public abstract boolean isMovingLive();
	
	public abstract void finishMatrixModified();
	
	/**
	 * Moves the element live by mtxDelta (data system) from the placement it had when the move of params started.
	 */
	public abstract void moveLive( RvManipulatorParams params, Mat4d mtxDelta );
	
	/**
	 * Ends a live move without keeping it.
	 */
	public abstract void abortMoveLive();
	
	/**
	 * @return the center of the bounding box, in the data system
	 */
	public abstract Point3f getCenterBB();
	
	/**
	 * @return the box that the element influences, in the data system: its bounding box unless overridden
	 */
	public RvBoundingBox getBoundingInfluence() {
		return getBoundingBox();
	}
	
	/**
	 * @return the bounding box of the element in the system of cart (null cart: the data system)
	 */
	public abstract RvBoundingBox getTransformedBoundingBox( RvCartesianSystem cart );
	
	
	
	public float getManipulatorSize(){
		// The size is 2.2 times the distance from the box center to corner 0. A 2 × 2 × 2 box
		// gives a distance of √3 ≈ 1.732 and a size of about 3.81. An invalid box gives 0, so no
		// manipulator extent is reserved.
		RvBoundingBox bb = getBoundingBox();
		if( !RvBoundingBox.isValid( bb) ) {
			return 0;
		}
		double boundingRadius = RvUtilGeom.distance( bb.center(), bb.corner( 0 ) );
		return 2.2f * (float) boundingRadius;
	}
	
	public Point3d getCenterCommonBB(){
		RvProject relatedProject = getRelatedProject();
		
		// The center starts in the data system. It is moved into the common system only when the
		// project has a data-to-common matrix; with no project or no matrix, the data-system point
		// is returned as is.
		Point3d point3d = getCenterBB().toPoint3d();
		
		if(relatedProject != null && relatedProject.matrixDataToCommonExists() ){
			Mat4d matDataToCommon = relatedProject.getMatDataToCommon(false);
			matDataToCommon.transform(point3d);
		}
		return point3d;
	}
	
	public boolean allowsActionTypeManipulatorAxis( ActionType	actionType,
													int			index,
													RvCanvas3D	canvas ){
		// Without a canvas, or a canvas without a panel, there is nothing to test against, so
		// every axis is allowed. Only orthographic panels are filtered below.
		if( canvas == null ){
			return true;// we don't enter into details here: allows all.
		}
		
		RvPanel panel = canvas.panel();
		if( panel == null ){
			return true;// we don't enter into details here.
		}
		
		if( panel.projectionMode() == ProjectionMode.ORTHOGRAPHIC ){
			// tests if the axis of the manipulator is orthogonal to panel's main axis,
			// for an orthoscopic panel
			RvCartesianSystem editionAxisSystem = RvManipulator.getEditionCartesianSystem( this, null, canvas );
			// No edition frame means there is no manipulator to draw, so the axis is refused.
			if( editionAxisSystem == null ){
				return false;// manipulator shouldn't appear.
			}
			Vector3d	direction	= new Vector3d();
			Point3d	eye			= new Point3d();
			Vector3d	up			= new Vector3d();
			canvas.getLookAtParameters( direction, eye, up, getRelatedProject() );
						
			Vector3d	editionAxis	= editionAxisSystem.getAxis_double( index );
			
			// Threshold of 1 degree. TRANSLATE refuses an axis whose direction lies within about
			// 1° of the view direction, using cos 1° ≈ 0.99985, because dragging along the line of
			// sight in an orthographic view shows no motion.
			double colinearityAngularThresholdDeg = 1.0;
			switch( actionType ){
				case TRANSLATE:
					// colinearity of edition axis with pov main direction
					return !RvUtilGeom.areSimilar( editionAxis,
												   direction,
												   Math.cos( RvUtilGeom.deg2rad( colinearityAngularThresholdDeg ) ),
												   true );
				// ROTATE keeps an axis only when |axis·direction| exceeds cos 89° ≈ 0.01745 for
				// unit vectors. In other words, the rotation axis must not lie within about 1° of
				// the view plane; a rotation about such an axis would be seen edge-on.
				case ROTATE:
					// othogonality of main axis to rotation axis
					if( Math.abs( RvUtilGeom.produitScalaire( editionAxis, direction ) )
						> Math.cos( RvUtilGeom.deg2rad( 90 - colinearityAngularThresholdDeg ) ) ){
						return true;
					}
					return false;
				default:
					// Any action type other than TRANSLATE or ROTATE that reaches an orthographic
					// panel throws.
					throw new IllegalArgumentException( "Unexpected value: " + actionType );
			}
			
		}
		return true;// by default.
	}
	
	/**
	 * Tests if manipulator axis, depending on current action type and object, are allowed.
	 *
	 * @param actionType
	 * @param canvas
	 * @return true if at least one axis is allowed
	 */
	public boolean allowsActionTypeManipulator( ActionType actionType, RvCanvas3D canvas ){
		
		// tests if the axis of the manipulator is valid
		if( allowsActionTypeManipulatorAxis( actionType, 0, canvas ) ){
			return true;
		}
		if( allowsActionTypeManipulatorAxis( actionType, 1, canvas ) ){
			return true;
		}
		if( allowsActionTypeManipulatorAxis( actionType, 2, canvas ) ){
			return true;
		}
		return false;// none of the axis is allowed.
	}
	
	public boolean hasCartesianSystemForEdition(){
		return true;
	}
	
	/**
	 * Tells if the corresponding metadata item allows editing in a certain panel (frame type).
	 * <p>The intended use is to avoid editing from the wrong panel.</p>
	 *
	 * @param inThisPanel
	 * @return val {@code true} par défaut.
	 */
	public boolean allowsEditingInPanel( RvPanel inThisPanel ){
		// A null panel means the caller has no panel context, so editing is not restricted by
		// frame type.
		if( inThisPanel == null ){
			return true;// by default.
		}
		// The panel's frame type decides, through the subclass's allowsEditingInFrameType.
		return allowsEditingInFrameType( inThisPanel.frameType() );
	}
	
	/**
	 * Tells if the element is displayed in the panel's canvas and
	 * {@link #isCurrentlyEditable(RvPanel, boolean, boolean) currently editable}.
	 * @param inThisPanel
	 * @return
	 */
	public boolean isCurrentlyDisplayedAndEditable( RvPanel inThisPanel ){
		if( inThisPanel == null ){
			return false;
		}
		// Visibility in the panel's canvas is tested first. Editability is then tested with both
		// the overlay and the lock checks switched on.
		if( !inThisPanel.canvas().isCurrentlyDisplayed( this ) ){
			return false;
		}
		return isCurrentlyEditable( inThisPanel, true, true );
	}
	
	/**
	 * @param inThisPanel        the panel in which the edition is supposed to happen. Sometimes this isn't available in calling methods.
	 * @param bIncludeOverlay    test that we are not on overlay.
	 * @param bCheckIfLocked for items not for display but for edition (measures, movable text, ...).
	 */
	public boolean isCurrentlyEditable( RvPanel inThisPanel,
										boolean bIncludeOverlay,
										boolean bCheckIfLocked ){
		// With bCheckIfLocked set, a locked or static-geometry element is refused before any panel
		// or locator test.
		if (bCheckIfLocked && (isLocked() || isStaticGeometry()) ) {
			return false;
		}
		
		// The locator of the panel's point of view is what itemCanBeEdited(locator) judges. It is
		// null when there is no panel or no point of view.
		RvPov pov = inThisPanel != null ? inThisPanel.canvas().getPointOfView() : null;
		RvLocator locator = pov != null ? pov.usedLocator() : null;
		
		if( !itemCanBeEdited( locator ) ){
			return false;
		}
		// When the best picked element lies on the overlay, editing is accepted and the frame-type
		// check of allowsEditingInPanel is skipped.
		if( bIncludeOverlay ){
			RvPickElem bestPickElem = getSelectedBestElement();
			boolean bBestPickElemConcernsOverlay = bestPickElem != null
												   && bestPickElem.containerType == ContainerType.OVERLAY;
			if( bBestPickElemConcernsOverlay ){
				return true;
			}
		}
		return allowsEditingInPanel( inThisPanel );
	}
	
	@Override
	public abstract boolean isPointLike();
	
	public double radiusWhenPointLike(){
		return 0.1;
	}
	
	@Override
	public abstract boolean insertVertexMode();
	
	@Override
	public abstract void setInsertVertexMode( boolean insert );
	
	@Override
	public abstract void makeShapeObsolete();
	
	/**
	 * Tells if the corresponding metadata item allows editing in a certain frame type.
	 * <p>The intended use is to avoid editing from wrong panel.</p>
	 *
	 * @param frameType
	 * @return
	 */
	@Override
	public abstract boolean allowsEditingInFrameType( FrameType frameType );
	
	/**
	 * Tells if the corresponding metadata item allows editing in current project configuration and or application
	 * context.
	 *
	 * @return
	 */
	@Override
	public abstract boolean itemCanBeEdited();
	
	/**
	 * Tells if the corresponding metadata item allows editing in a certain locator.
	 *
	 * @return
	 */
	@Override
	public abstract boolean itemCanBeEdited( RvLocator locator );
	
	/**
	 * Gets the face that is close to point {@code (mouseX, mouseY)} with a tolerance {@code distanceInPixels}, using an element's item {@code selector}.
	 * @param mouseX
	 * @param mouseY
	 * @param srcCanvas
	 * @param selector
	 * @param distanceInPixels
	 * @return
	 */
	@Override
	public abstract int getHoveredFaceIndex(int mouseX, int mouseY, RvCanvas3D srcCanvas, Point3d selector, double distanceInPixels);
	/**
	 * Gets the edge that is close to point {@code (mouseX, mouseY)} with a tolerance {@code distanceInPixels}, using an element's item {@code selector}.
	 * @param mouseX
	 * @param mouseY
	 * @param srcCanvas
	 * @param selector
	 * @param distanceInPixels
	 * @return
	 */
	@Override
	public abstract int getHoveredEdgeIndex(int mouseX, int mouseY, RvCanvas3D srcCanvas, Point3d selector, double distanceInPixels);
	/**
	 * Gets the vertex that is close to point {@code (mouseX, mouseY)} with a tolerance {@code distanceInPixels}, using an element's item {@code selector}.
	 * @param mouseX
	 * @param mouseY
	 * @param srcCanvas
	 * @param selector
	 * @param distanceInPixels
	 * @return
	 */
	@Override
	public abstract int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D srcCanvas, Point3d selector, double distanceInPixels);
	
	/**
	 * Gets the overlay vertex that is close to point {@code (mouseX, mouseY)} with a tolerance {@code distanceInPixels}.
	 * @param mouseX
	 * @param mouseY
	 * @param srcCanvas
	 * @param srcPOV
	 * @return
	 */
	@Override
	public abstract int getHoveredOverlayVertexIndex(int mouseX, int mouseY, RvPov srcPOV, RvCanvas3D srcCanvas,
													 Point3d selector_pixels, Vector3d selector_world, double distanceInPixels);
	
	@Override
	public abstract int nbVerticesOverlay();
	
	/**
	 * @param index
	 * @param srcCanvas
	 * @return
	 */
	@Override
	public abstract Point2i vertexOverlay(int index, RvCanvas3D srcCanvas);
	
	/**
	 * 	Gets currently selected overlay vertex index.
	 *
	 * @param srcCanvas
	 * @return
	 */
	@Override
	public abstract int selectedVertexOverlayIndex( Canvas3D srcCanvas );
	
	/**
	 *
	 * @param mouseX
	 * @param mouseY
	 * @param srcCanvas
	 * @return
	 */
	@Override
	public abstract boolean selectOverlay( int mouseX, int mouseY, RvCanvas3D srcCanvas );
	
	public RvCartesianSystem getUnitScaledInnerCartesianSystem(){
		// getTransformationMatrix returns a new Mat4f built from the stored matrix, so forcing its
		// scale to 1 does not alter the element. The resulting frame has the element's origin and
		// orientation with unit axes.
		Mat4f matInnerToDataUnitScaled = getTransformationMatrix();
		matInnerToDataUnitScaled.setScale( 1f );
		return new RvCartesianSystem( matInnerToDataUnitScaled );
	}
	
	
	@Override
	public void applyEditAction( ActionType actionType, RvConfigurationManager params ){
	}
	
	public boolean contains( double x, double y, double z, IRvProject refProject ) {
		// The matrix between refProject and this element's project comes from the project manager,
		// and the point is then tested with the matrix-taking overload. containsFast,
		// contains(Point3d) and distanceToApprox below follow the same pattern.
		Matrices.Mat4d mat = RvProjectManager.getCurrent().getTransitionMatrixFast(refProject, getRelatedProject());
		return contains( x, y, z, mat );
	}
	public boolean containsFast( double x, double y, double z, IRvProject refProject ) {
		Matrices.Mat4d mat = RvProjectManager.getCurrent().getTransitionMatrixFast(refProject, getRelatedProject());
		return containsFast( x, y, z, mat );
	}
	
	public boolean contains( Point3d pt3d, IRvProject refProject ){
		Matrices.Mat4d mat = RvProjectManager.getCurrent().getTransitionMatrixFast(refProject, getRelatedProject());
		return contains( pt3d, mat );
	}
	
	public double distanceToApprox( Point3d position, IRvProject refProject ){
		Matrices.Mat4d mat = RvProjectManager.getCurrent().getTransitionMatrixFast(refProject, getRelatedProject());
		return distanceToApprox( position, mat );
	}
	
	public boolean ghostMode() {
		return m_ghostMode;
	}
	
	public void setGhostMode(boolean val) {
		m_ghostMode = val;
	}
	
	@Override
	public abstract void resumeGhostMode();
	
	public RvPickingItemElements getSelectedElements() {
		return m_selectedElements;
	}
	public void setSelectedVertexIndex(int s, boolean bFireEvent) {
		// The event fires only when setSelectedVertexIndex(s) reports a real change, so setting
		// the same index twice fires nothing.
		if( ! setSelectedVertexIndex(s) ) {
			return;
		}
		if( bFireEvent ) {
			fireEvent( RvDEItemEvent.Type.SELECTED_VERTEX_INDEX_MODIFIED, false);
		}
	}
	
	public void setSelectedElements( RvPickingItemElements pickElem ){
		// The order matters here. The pick is cloned first; the overlay vertex and vertex index
		// are then read back from the clone, and the details hook runs last. Only the vertex-index
		// step may fire SELECTED_VERTEX_INDEX_MODIFIED.
		m_selectedElements.clone(pickElem);
		setSelectedVertexOverlayIndex_DUM(m_selectedElements.getOverlayVertexIndex(), m_selectedElements.getSrcCanvas());
		setSelectedVertexIndex(m_selectedElements.getVertexIndex(), true );
		updateSelectedElementsAccordingToDetails(pickElem.getDetail(), false);
	}
	
	@Override
	public abstract void setSelectedVertexOverlayIndex_DUM(int index, Canvas3D srcCanvas);
	
	/**
	 * Sets selected vertex index.
	 * @param index
	 * @return
	 */
	@Override
	public abstract boolean setSelectedVertexIndex(int index );
	
	/**
	 * Empty by default. Subclasses can refine the selection from the pick details here.
	 */
	public void updateSelectedElementsAccordingToDetails(Object details, boolean bFireEvent) {
	}
	
	
	public boolean isSomeElementSelected() {
		return(m_selectedElements.isSomeElementPicked());
	}
	
	public boolean isSomeElementSelectedInTheScene() {
		return(m_selectedElements.isSomeElementPickedInTheScene());
	}
	
	public boolean isSomeElementSelectedOnTheOverlayPlane() {
		return(m_selectedElements.isSomeElementPickedOnTheOverlayPlane());
	}
	
	public RvPickElem getSelectedBestElement() {
		return( m_selectedElements.getBestPickElem() );
	}
	
	/**
	 * Sets the date of last modification.<p>
	 * Takes as argument the date of modification,
	 * @param aDate will be kept as the date of the last modification IF it is more recent than the currently stored date.
	 * @return true if the given date was newer than the stored one.
	 */
	public boolean setDateLastModified_DUM( Date aDate) {
		// Null dates are ignored, and the stored date only moves forward. With 10:00 stored, 09:00
		// returns false and keeps 10:00, while 11:00 replaces it and returns true. An equal date
		// is not after the stored one, so it also returns false.
		if( aDate == null ) {
			return false;
		}
		if( m_dateLastModified == null ) {
			m_dateLastModified = aDate;
			return true;
		}
		if( aDate.after(m_dateLastModified) ) {
			m_dateLastModified = aDate;
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public boolean setDateCreated(Date aDate) {
		// The creation date is overwritten unconditionally, unlike the last-modified date.
		m_dateCreation = aDate;
		return true;
	}
	
	@Override
	public Date getDateCreated() {
		return m_dateCreation;
	}
	
	
	@Override
	@Reflect
	public Date dateLastModified () {
		// Falls back to the creation date, which may itself be null.
		if( m_dateLastModified == null ) {
			return m_dateCreation; // by default, the last date modified is the date the object was created.
		}
		else {
			return m_dateLastModified;
		}
	}
	
	/**
	 * Get date of last modification as String.
	 * @return
	 */
	@Reflect
	public String dateLastModifiedString(String format) {
		// Formats the effective date, so an element that was never modified shows its creation
		// date.
		return RvUtilDate.getDateTimeString( dateLastModified(), format );
	}
	
	@Override
	public abstract boolean currentStateRequiresAPointOfTheCloud(
			RvEditContextManager editContextManager, RvCanvas3D srcCanvas);
	
	@Override
	public abstract void setFullyCreated(boolean fullyCreated);
	
	@Override
	public abstract boolean isFullyCreated();
	
	
	public void fireEvent( @NotNull RvDEItemEvent.Type typeEvent, boolean bLightOperation ) {
		fireEvent( typeEvent, bLightOperation, null);
	}
	
	@Override
	public abstract void fireEvent( RvDEItemEvent.Type typeEvent, boolean bLightOperation, Object details );
	
	
	/**
	 * Determines the stage of the structure update from the edition context and the selected element,
	 * then applies it and fires the matching event.
	 * @param bClicked
	 * @param srcCanvas
	 * @param me event for the triggered click.
	 * @param selector
	 * @param bIsAPointOfTheCloud
	 * @param bSetGhostMode
	 * @return whether the current state requires a real point of the cloud
	 */
	public boolean updateStructure(boolean bClicked, RvCanvas3D srcCanvas, RvPanelMouseEvent me,
								   int mousePosPivotX, int mousePosPivotY,
			Point3d selector, boolean bIsAPointOfTheCloud, boolean bSetGhostMode) {
		if(bClicked) {
			// The click count is bumped before anything else. The default incrementNbClicks does
			// nothing.
			incrementNbClicks();
		}
		
		RvPov pov = null;
		// This is the locator of the canvas's point of view, or null without a canvas or a point
		// of view. It is passed on to every stage hook.
		if( srcCanvas != null ) {
			pov = srcCanvas.getPointOfView();
		}
		RvLocator locator = null;
		if( pov != null ) {
			locator = pov.usedLocator();
		}
		
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		
		// Computed once, up front, and returned at the end whatever stage is chosen.
		boolean bUpdateRequiresARealPointOfTheCloud = currentStateRequiresAPointOfTheCloud(editContextManager, srcCanvas);
		
		String stageKey = "";
		
		// Without an edit context the action type is DEFAULT, which sends control to the vertex
		// branch below.
		ActionType actionType = editContextManager != null ? editContextManager.actionType : ActionType.DEFAULT;
		
		// 1. Determine modification type according to edition context.
		if( editContextManager != null && !editContextManager.createModeIsOn()
			&& actionType != ActionType.DEFAULT ){
			
			// Manipulator branch. Outside create mode with a non-default action type, TRANSLATE or
			// ROTATE becomes the stage only if allowsActionType approves it for this canvas. Any
			// other action type leaves the key empty, so nothing is updated and no event fires.
			switch( actionType ){
				case TRANSLATE:
					if( allowsActionType( actionType, srcCanvas ) ){
						stageKey = "TRANSLATE";
					}
					break;
				case ROTATE:
					if( allowsActionType( actionType, srcCanvas ) ){
						stageKey = "ROTATE";
					}
					break;
				default:
					break;
			}
			
		}
		else if( bIsAPointOfTheCloud || ! bUpdateRequiresARealPointOfTheCloud ){
			
			// The vertex branch runs when the click hit a real cloud point or the current state
			// does not need one. The modification date is stamped with the current time first.
			setDateLastModified_DUM( new Date() );
			
			// Only elements picked in the scene lead to a vertex, edge or face modification.
			RvPickElem pickElem = getSelectedBestElement();
			// A scene pick with a valid index chooses a vertex, edge or face modification stage.
			// An overlay pick, or an index of -1, falls through to the create-mode stages.
			if( pickElem != null && pickElem.containerType == ContainerType.SCENE
				&& pickElem.index != -1 ){
				switch( pickElem.type ){
					case VERTEX:
						stageKey = "MODIFICATION VERTEX";
						break;
					case EDGE:
						stageKey = "MODIFICATION EDGE";
						break;
					case FACE:
						stageKey = "MODIFICATION FACE";
						break;
					default:
						break;
				}
			}
			if(stageKey.equals("")) {
				// Ghost mode is read before it is overwritten. The old value decides between
				// moving the existing vertex and creating a new one, and bSetGhostMode becomes the
				// state for the next call. For example, with ghost mode off and bSetGhostMode
				// true, this call creates a vertex and the next one moves it.
				boolean b_vertex_already_exists = ghostMode();
				setGhostMode(bSetGhostMode);
				
				if(b_vertex_already_exists) {
					stageKey = "CREATE_MODE_MOVE_VERTEX";
				}
				else {
					stageKey = "CREATE_MODE_CREATE_VERTEX";
				}
			}
		}
		
		// An empty key means no stage applies, so neither an update nor an event happens.
		if(!stageKey.equals("")) {
			if( updateStructureAtGivenStage( stageKey,
											 editContextManager,
											 srcCanvas,
											 me,
											 mousePosPivotX,
											 mousePosPivotY,
											 selector,
											 bIsAPointOfTheCloud,
											 locator ) ) {
				// setFullyCreated(true) is called only when the finish hook reports completion.
				// This method never resets it to false.
				setFullyCreated( true );
			}
			// Manipulator stages report MATRIX_MODIFIED; all vertex, edge, face and create stages
			// report STRUCTURE_MODIFIED. Both are fired as light operations.
			switch( stageKey ){
				case "TRANSLATE":
					fireEvent( RvDEItemEvent.Type.MATRIX_MODIFIED, true );
					break;
				case "ROTATE":
					fireEvent( RvDEItemEvent.Type.MATRIX_MODIFIED, true );
					break;
				default:
					this.fireEvent( RvDEItemEvent.Type.STRUCTURE_MODIFIED, true );
			}
		}
		
		return bUpdateRequiresARealPointOfTheCloud;
	}
	

	public void incrementNbClicks() {
		
	}
	
	
	
	/**
	 * Declared final so that every stage follows the same sequence. Subclasses customise it
	 * through the _prepare, per-stage and _finish hooks, whose defaults do nothing and return
	 * false.
	 */
	public final boolean updateStructureAtGivenStage( String stageKey,
													  RvEditContextManager editContextManager,
													  RvCanvas3D srcCanvas,
													  RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
													  Point3d selector, boolean bIsAPointOfTheCloud,
													  RvLocator locator )
	{
		// The prepare hook runs for every stage key, manipulator stages included, before anything
		// else.
		updateStructureAtGivenStage_prepare(stageKey, editContextManager, srcCanvas,
				me, mousePosPivotX, mousePosPivotY, selector, bIsAPointOfTheCloud, locator);
		
		boolean	bSomethingWasDoneBesidesManipulatorAction	= false;// default value
		
		switch( stageKey ){
			case "CREATE_MODE_MOVE_VERTEX":
				bSomethingWasDoneBesidesManipulatorAction	= updateStructureAtGivenStage_createModeMoveVertex( editContextManager,
																												srcCanvas,
																												me,
																												mousePosPivotX,
																												mousePosPivotY,
																												selector,
																												bIsAPointOfTheCloud,
																												locator );
				break;

			case "CREATE_MODE_CREATE_VERTEX":
				bSomethingWasDoneBesidesManipulatorAction	= updateStructureAtGivenStage_createModeCreateVertex(
						editContextManager,
						srcCanvas,
						me,
						mousePosPivotX,
						mousePosPivotY,
						selector,
						bIsAPointOfTheCloud,
						locator );
				break;
			
			
			case "MODIFICATION VERTEX":
				bSomethingWasDoneBesidesManipulatorAction	= updateStructureAtGivenStage_modificationVertex(
						editContextManager,
						srcCanvas,
						me,
						mousePosPivotX,
						mousePosPivotY,
						selector,
						bIsAPointOfTheCloud,
						locator );
				break;

			
			case "MODIFICATION EDGE":
				bSomethingWasDoneBesidesManipulatorAction	= updateStructureAtGivenStage_modificationEdge(
						editContextManager,
						srcCanvas,
						me,
						mousePosPivotX,
						mousePosPivotY,
						selector,
						bIsAPointOfTheCloud,
						locator );
				break;
			
			
			case "MODIFICATION FACE":
				bSomethingWasDoneBesidesManipulatorAction	= updateStructureAtGivenStage_modificationFace(
						editContextManager,
						srcCanvas,
						me,
						mousePosPivotX,
						mousePosPivotY,
						selector,
						bIsAPointOfTheCloud,
						locator );
				break;
			
			default:
				// Any other key, such as TRANSLATE or ROTATE from updateStructure, goes to the
				// manipulator. The manipulator moves the element using the mouse and pivot screen
				// positions, and the flag stays false for such a stage.
				RvManipulator.applyManipulatorAction( this,
													  stageKey,
													  srcCanvas, me.mouseX, me.mouseY,
													  mousePosPivotX, mousePosPivotY );
		}
		
		boolean bIsNowFullyCreatedByThisAction	= false;// default value
		// When no hook did any work besides the manipulator, only the bounding-box properties are
		// re-dispatched so that dimension and extreme displays refresh. The finish hook, and with
		// it completion, follows only a hook that reported work.
		if( !bSomethingWasDoneBesidesManipulatorAction ){
			dispatchBB();
		}
		else{
			bIsNowFullyCreatedByThisAction	= updateStructureAtGivenStage_finish( stageKey,
																				  editContextManager,
																				  srcCanvas,
																				  me,
																				  mousePosPivotX,
																				  mousePosPivotY,
																				  selector,
																				  bIsAPointOfTheCloud,
																				  locator );
		}
		return bIsNowFullyCreatedByThisAction;
	}
	
	@Override
	@Deprecated
	public abstract Point3f getCopyVertex(int index, boolean bInLocalSystem);
	
	public Point3d getCopyVertexInCommonSystem(int i) {
		// Vertex i is read in the data system (bInLocalSystem false) and then converted into
		// common coordinates of the related project.
		Point3f PinDataSystem	= getCopyVertex(i, false);
		return IRvProject.data2Common( PinDataSystem, getRelatedProject() );
	}
	
	public List<Point3d> getCopyVerticesInCommonSystem() {
		int nbVertices = nbVertices();
		// Zero vertices gives null, not an empty list.
		if( nbVertices == 0) {
			return null;
		}
		// One inner-to-common matrix serves all vertices, which are read in the local system. A
		// null vertex keeps its slot as null, so list indices match vertex numbers.
		Mat4d mtx = getInnerToCommonMatrix();
		List<Point3d> lst = new ArrayList<>();
		for( int i=0; i<nbVertices; i++) {
			Point3f P	= getCopyVertex( i, true );
			if( P == null )
				lst.add(null);
			else {
				Point3d PinCommon = new Point3d(P);
				mtx.transform(PinCommon);
				lst.add(PinCommon);
			}
		}
		return lst;
	}
	
	public Mat4d getInnerToCommonMatrix() {
		IRvProject proj	= getRelatedProject();
		// Composes data→common after inner→data, so a point in the element's inner system ends up
		// in common coordinates. The project factor is passed as null when there is no project.
		return RvMatrixTransformation.prod(
				( proj == null ? null : proj.getMatDataToCommon(false) ),
				getTransformMatrix_4d() );
	}
	public Mat4d getCommonToInnerMatrix() {
		IRvProject proj	= getRelatedProject();
		// Reverse chain of getInnerToCommonMatrix: common→data is applied first, then data→inner
		// through the inverse element matrix.
		return RvMatrixTransformation.prod(
				getTransformMatrixInverse_4d(),
				( proj == null ? null : proj.getMatCommonToData(false) ) );
	}
	
	public List<Point3d> getCopyVerticesInCommonSystem(List<Point3f> list) {
		// Null or empty input gives null. Each point is converted separately through data2Common,
		// so the output has the same length and order as the input.
		if(RvUtil.isNullOrEmpty(list)) {
			return null;
		}
		List<Point3d> lstResult = new ArrayList<>();
		IRvProject myProject = getRelatedProject();
		for(Point3f p : list) {
			lstResult.add( IRvProject.data2Common( p, myProject ) );
		}
		return lstResult;
	}
	
	public static List<Point3d> getCopyVertices(List<Point3f> list, Mat4d mtx) {
		if(RvUtil.isNullOrEmpty(list)) {
			return null;
		}
		List<Point3d> lstResult = new ArrayList<>();
		for(Point3f p : list) {
			// Null points stay null. A null matrix only widens float points to double without
			// moving them.
			Point3d P = p != null ? new Point3d(p) : null;
			if(P != null && mtx != null)
				mtx.transform(P);
			lstResult.add(P);
		}
		return lstResult;
	}
	
	@Override
	@Deprecated
	public abstract int nbVertices();
	
	public Point3f[] getEdge(int index, boolean bInCurrentSystem) {
		return(null);
	}
	
	public List<Point3f> getFace(int index, boolean bInCurrentSystem) {
		return(null);
	}

	
	
	/**
	 * Builds the matrix from data system to user system, keeping the element's orientation
	 * (optionally converted from motor to real system) and targeting the given point.
	 * @param pivotInDataSys in data system
	 * @param targetInCommonSys in common system
	 * @param destProject
	 * @param bInvertYZ
	 * @param scaleToMeters
	 */
	public Mat4d getMatDataToUser(@NotNull Point3d pivotInDataSys,
								  @NotNull Point3d targetInCommonSys, IRvProject destProject,
								  boolean bInvertYZ, double scaleToMeters) {
		// The rotation-scale block of the element matrix, with its scale forced to 1, gives the
		// pure current orientation.
		Mat4d currentMtx = getTransformMatrix_4d();
		Mat3d currentOrientation = new Mat3d();
		currentMtx.getRotationScale( currentOrientation );
		currentOrientation.setScale( 1 );
		
		Mat3d targetOrientation;
		// With bInvertYZ set, the target orientation is the current one premultiplied by the
		// motor-to-real rotation. The source orientation passed on stays unconverted.
		if( bInvertYZ){
			targetOrientation = RvMatrixTransformation.prod(
					RvTransformations.getMatMotor2Real3d(),
					currentOrientation);
		}
		else {
			targetOrientation = currentOrientation;
		}
		
		// The target point is brought from the common system into destProject's data system before
		// the matrix is built.
		Point3d pointDArrivee = IRvProject.common2Data(targetInCommonSys,destProject);
		
		return IRvTransformable.getMatDataToUser(
				pivotInDataSys, currentOrientation, pointDArrivee, targetOrientation, scaleToMeters);
	}
	
	@Override
	public boolean hasPivots() {
		return true;
	}
	
	public boolean canEditPivots() {
		return true;
	}
	
	public void setSelectedPivotIndex(int s, boolean bFireEvent) {
		// Same rule as for vertices: an event fires only on a real change of the pivot index.
		if( ! setSelectedPivotIndex(s) ) {
			return;
		}
		if( bFireEvent ) {
			fireEvent( RvDEItemEvent.Type.SELECTED_VERTEX_INDEX_MODIFIED, false);
		}
	}
	
	@Override
	public boolean setSelectedPivotIndex(int s) {
		// Returns false and keeps the state when s is already selected, which lets callers skip
		// events.
		if(m_selectedPivotIndex == s) {
			return(false);
		}
		m_selectedPivotIndex = s;
		return(true);
	}
	
	@Override
	public int selectedPivotIndex() {
		return(m_selectedPivotIndex);
	}
	
	protected static EditableState isPivotEditable( IRvPropertyProvider provider, int index ){
		// Only RvDEItem providers answer per pivot; any other provider gets DISABLED.
		if( provider instanceof RvDEItem ){
			return( (RvDEItem)provider ).isPivotEditable(index);
		}
		return EditableState.DISABLED;
	}
	
	public EditableState isPivotEditable( int i ){
		// A missing pivot at index i counts as ENABLED. Default, structure and vertex pivots are
		// READ_ONLY, USER_DEFINED pivots are ENABLED, and any other type falls through to
		// DISABLED.
		RvPivot pivot = getPivot(i);
		if( pivot == null ){
			return EditableState.ENABLED;
		}
		switch( pivot.getType() ){
			case DEFAULT:
			case STRUCTURE:
			case VERTEX:
				return EditableState.READ_ONLY;
			case USER_DEFINED:
				return EditableState.ENABLED;
			default:
		}
		return EditableState.DISABLED;
	}
	
	/**
	 * Changes selected pivot position so that previous pivot position is place at the entry {@code posData}.
	 *
	 * @param posData
	 * @return
	 */
	@NotNull
	public boolean setSelectedPivotPosData( @Nullable Point3f posData ){
		// A null position changes nothing and returns false.
		if( posData == null ){
			return false;
		}
		// The point is first expressed in the selected pivot's frame and then mapped back with the
		// element matrix. For an affine matrix with origin o and pivot data position q, this gives
		// posData − (q − o). Example: origin (10,0,0), pivot inner (1,0,0), no rotation and scale
		// 1 make q = (11,0,0), so asking for (20,0,0) hands (19,0,0) to setCenter_raw.
		Mat4f	matDataToPivot	= RvMatrixTransformation.invert( getMatSelectedPivotToData() );
		matDataToPivot.transform( posData );
		
		Mat4f activeTransformationMatrix = getTransformationMatrixByRef();
		activeTransformationMatrix.transform( posData );
		return setCenter_raw( posData, false );
	}
	
	public abstract Point3f getBestPickPivot();
	
	/**
	 * @return the selected pivot, or the default pivot (the inner origin) while none is selected
	 */
	private RvPivot getSelectedPivotOrDefault(){
		RvPivot pivot = getSelectedPivot();
		return( pivot != null ? pivot : getDefaultPivot() );
	}
	
	/**
	 * @return the position of the selected pivot in the data system
	 */
	public Point3f getSelectedPivotPosData(){
		return getSelectedPivotOrDefault().getPositionInDataSystem( this );
	}
	
	/**
	 * @return the frame of the selected pivot in the data system: the element's matrix, its origin moved onto the pivot
	 */
	public Mat4f getMatSelectedPivotToData(){
		// A translation by the pivot's inner position is right-multiplied onto the element matrix.
		// The frame's origin therefore sits on the pivot, while its axes and scale are the
		// element's.
		Mat4f matPivotToInner = RvMatrixTransformation.createIdentityMatrix_4f();
		matPivotToInner.setTranslation( new Vector3f( getSelectedPivotOrDefault().getPositionInner( this ) ) );
		return RvMatrixTransformation.prod( getTransformationMatrix(), matPivotToInner );
	}
	
	/**
	 * Places the element so that the frame of its selected pivot becomes matPivotToData (see getMatSelectedPivotToData),
	 * without informing the world.
	 */
	public void setMatSelectedPivotToData( @NotNull Mat4f matPivotToData ){
		// Inverse of getMatSelectedPivotToData. The element matrix becomes matPivotToData ×
		// T(−pivot), so reading the pivot frame right afterwards gives matPivotToData back.
		Mat4f matInnerToPivot = RvMatrixTransformation.createIdentityMatrix_4f();
		Point3f pivotInner = getSelectedPivotOrDefault().getPositionInner( this );
		matInnerToPivot.setTranslation( new Vector3f( -pivotInner.x, -pivotInner.y, -pivotInner.z ) );
		setTransformationMatrix_DUM( RvMatrixTransformation.prod( matPivotToData, matInnerToPivot ) );
	}
	
	/**
	 * @return the roll, pitch and yaw of the selected pivot's frame in the data system
	 */
	public Vector3d getEulerAnglesPivot(){
		// The pivot frame's rotation block equals the element's own, so these angles differ from
		// element-level ones only through the frame they are read from.
		return RvMatrixTransformation.getRollPitchYaw( getMatSelectedPivotToData() );
	}
	
	public boolean needsManipulator() {
		// A manipulator is needed only by a selected element, outside create mode, with a
		// non-default action type.
		if( !isSelected() ) {
			return false;
		}
		RvEditContextManager	editContextManager	= RvEditContextManager.getCurrent();
		ActionType				actionType			= editContextManager.actionType;
		
		if( !editContextManager.createModeIsOn()
			&& actionType != ActionType.DEFAULT ){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Method called before {@link RvDEElement#updateStructureAtGivenStage}, with same arguments.
	 * <p>Default implementation is empty.</p>
	 */
	public void updateStructureAtGivenStage_prepare( String stageKey,
													 RvEditContextManager				editContextManager,
													 RvCanvas3D							srcCanvas,
													 RvPanelMouseEvent me,
													 int				mousePosPivotX,
													 int				mousePosPivotY,
													 Point3d selector,
													 boolean							bIsAPointOfTheCloud,
													 RvLocator							locator ){
		
	}
	
	/**
	 * Called from {@link RvDEElement#updateStructureAtGivenStage} when something was done besides the manipulator action.
	 * @return {@code false} by default.
	 */
	public boolean updateStructureAtGivenStage_finish( String stageKey,
													   RvEditContextManager				editContextManager,
													   RvCanvas3D							srcCanvas,
													   RvPanelMouseEvent me,
													   int				mousePosPivotX,
													   int				mousePosPivotY,
													   Point3d selector,
													   boolean							bIsAPointOfTheCloud,
													   RvLocator							locator ){
		boolean	bIsNowFullyCreatedByThisAction	= false;
		return bIsNowFullyCreatedByThisAction;
	}
	
	/**
	 * @return {@code false} by default.
	 */
	public boolean updateStructureAtGivenStage_createModeCreateVertex( RvEditContextManager				editContextManager,
																	   RvCanvas3D							srcCanvas,
																	   RvPanelMouseEvent me,
																	   int				mousePosPivotX,
																	   int				mousePosPivotY,
																	   Point3d selector,
																	   boolean							bIsAPointOfTheCloud,
																	   RvLocator							locator ){
		return false;
	}
	
	/**
	 * @return {@code false} by default.
	 */
	public boolean updateStructureAtGivenStage_createModeMoveVertex( RvEditContextManager				editContextManager,
																	 RvCanvas3D							srcCanvas,
																	 RvPanelMouseEvent me,
																	 int				mousePosPivotX,
																	 int				mousePosPivotY,
																	 Point3d selector,
																	 boolean							bIsAPointOfTheCloud,
																	 RvLocator							locator ){
		return( false );
	}
	
	/**
	 * @return {@code false} by default.
	 */
	public boolean updateStructureAtGivenStage_modificationVertex( RvEditContextManager				editContextManager,
																   RvCanvas3D							srcCanvas,
																   RvPanelMouseEvent me,
																   int				mousePosPivotX,
																   int				mousePosPivotY,
																   Point3d selector,
																   boolean							bIsAPointOfTheCloud,
																   RvLocator							locator ){
		return( false );
	}
	
	/**
	 * @return {@code false} by default.
	 */
	public boolean updateStructureAtGivenStage_modificationEdge( RvEditContextManager				editContextManager,
																 RvCanvas3D							srcCanvas,
																 RvPanelMouseEvent me,
																 int				mousePosPivotX,
																 int				mousePosPivotY,
																 Point3d selector,
																 boolean							bIsAPointOfTheCloud,
																 RvLocator							locator ){
		return( false );
	}
	
	/**
	 * @return {@code false} by default.
	 */
	public boolean updateStructureAtGivenStage_modificationFace( RvEditContextManager				editContextManager,
																 RvCanvas3D							srcCanvas,
																 RvPanelMouseEvent me,
																 int				mousePosPivotX,
																 int				mousePosPivotY,
																 Point3d selector,
																 boolean							bIsAPointOfTheCloud,
																 RvLocator							locator ){
		return false;
	}
	
	public void acknowledgeStructureModificationDone(){
		// Cleanup runs in this order: the structure-modification items of the edit context are
		// cleared, then the manipulator state, then finishMatrixModified runs. STRUCTURE_MODIFIED
		// fires last, with m_isStructureModifLight as its light flag, so listeners see the element
		// after its matrix work is done.
		RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
		RvConfigurationManager structureModificationManager = editContextManager != null ? editContextManager.getStructureModificationManager() : null;
		if( structureModificationManager != null ){
			structureModificationManager.removeAllConfigurationItems();
		}
		
		RvManipulatorManager.getInstance().clear();
		
		finishMatrixModified();
		
		fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, m_isStructureModifLight);
	}
	
	@Override
	public Mat4f getTransformationMatrix(){
		// Returns a new Mat4f built from the by-reference matrix; the ByRef methods return what
		// the subclass holds.
		return new Mat4f( getTransformationMatrixByRef() );
	}
	
	@Override
	public Mat4f getTransformationMatrixInverse(){
		return new Mat4f( getTransformationMatrixInverseByRef() );
	}
	
	@Override
	public abstract Mat4f getTransformationMatrixByRef();
	
	@Override
	public abstract Mat4f getTransformationMatrixInverseByRef();
	
	public Mat4d getTransformMatrix_4d() {
		// Double-precision forms built from the float matrices.
		return new Mat4d( getTransformationMatrixByRef() );
	}
	
	public Mat4d getTransformMatrixInverse_4d() {
		return new Mat4d( getTransformationMatrixInverseByRef() );
	}
	
	public Transform3D getTransformLocalToDataSystem() {
		// Returns null when the box is invalid in either system or the matrix is missing.
		RvBoundingBox	myBB			= getBoundingBox();
		if( !RvBoundingBox.isValid( myBB ) ) {
			return null;
		}
		Mat4f	myMtx	= getTransformationMatrixByRef();
		if( myMtx == null ) {
			return null;
		}
		RvCartesianSystem	cartesian	= new RvCartesianSystem( myMtx );
		// The box measured in the element's own frame gives the element's extents along its own
		// axes.
		RvBoundingBox	BB	= getTransformedBoundingBox( cartesian );
		if( !RvBoundingBox.isValid( BB ) ) {
			return null;
		}
		// Each extent is raised to at least geometryEpsilon, so a flat element never gets a zero
		// scale.
		double scaleX = Math.max(BB.lengthX(),RvAlgoSettings.geometryEpsilon);
		double scaleY = Math.max(BB.lengthY(),RvAlgoSettings.geometryEpsilon);
		double scaleZ = Math.max(BB.lengthZ(),RvAlgoSettings.geometryEpsilon);
		Transform3D transform = new Transform3D();
		
		// set rotation, translation, and scale
		transform.set( myMtx );
		transform.setTranslation( new Vector3f( myBB.getCenter() ) );
		transform.setScale( new Vector3d(scaleX,scaleY,scaleZ) );
		
		return transform;
	}
	
	/**
	 * Initializes inner fields, depending on other fields.
	 */
	@Override
	public void calculateInnerFields() {
	}
	
	public void isolateOnView( @NotNull ElementProperty eProp, boolean bFireEvent) {
		// Hides every item through the group root, then shows this one, so only this element
		// remains drawn for that property.
		drawAllItems(eProp, false, bFireEvent );
		setDrawnOnView( eProp, true, bFireEvent);
	}
	
	public void drawAllItems( @NotNull ElementProperty eProp, boolean bShow, boolean bFireGroupDrawnModifiedEvent) {
		// If the data structure, the group structure or its root is missing, the views are left
		// untouched.
		RvDE					myDE			= getRelatedDE();
		if( myDE == null ) {
			return;
		}
		RvGroupStructure		groupStructure	= myDE.getGroupStructure();
		if( groupStructure == null) {
			return;
		}
		
		RvGroupStructureNode root = groupStructure.root();
		if( root == null) {
			return;
		}
		root.setDrawnOnView(eProp, bShow, bFireGroupDrawnModifiedEvent);
	}
	
	public abstract boolean isDrawnOn3DView();
	public final void setDrawnOn3DView( boolean value, boolean bInformWorld ){
		// DRAWN_IN_3D, DRAWN_IN_MAP and DRAWN map to the 3D, top and POV views respectively. All
		// three setters route through setDrawnOnView.
		setDrawnOnView(ElementProperty.DRAWN_IN_3D, value, bInformWorld);
	}
	
	public abstract boolean isDrawnOnTopView();
	public final void setDrawnOnTopView( boolean value, boolean bInformWorld ){
		setDrawnOnView(ElementProperty.DRAWN_IN_MAP, value, bInformWorld);
	}
	
	public abstract boolean isDrawnOnPovView ();
	/**
	 * @param value
	 * @param bInformWorld
	 */
	public final void setDrawnOnPovView ( boolean value, boolean bInformWorld ){
		setDrawnOnView(ElementProperty.DRAWN, value, bInformWorld);
	}
	
	/**
	 * Default implementation only dispatches the property change.
	 * @param eProp
	 * @param value
	 * @param bInformWorld
	 */
	public void setDrawnOnView(@NotNull ElementProperty eProp, boolean value, boolean bInformWorld) {
		// The default only notifies listeners of eProp with a null old value and stores nothing.
		// Subclasses keep the actual flag.
		dispatchPropertyChange(eProp, null);
	}
	
	/**
	 * Changes whether item should be displayed in all views.
	 *
	 * @param value
	 * @param bInformWorld
	 */
	public void setDrawnOnViews(boolean value, boolean bInformWorld) {
		// One DrawParams applies the same value to the POV, top and 3D views, with events governed
		// by bInformWorld.
		DrawParams drawParams = new DrawParams();
		drawParams.inPOV = value;
		drawParams.inTOP = value;
		drawParams.in3D = value;
		drawParams.fireEvents = bInformWorld;
		drawParams.apply( this );
	}
	
	public abstract boolean isCommentOverlayShown();
	
	public abstract boolean setCommentOverlayShown(boolean bShow, boolean bInformWorld);
	
	@Override	
	public boolean isCommentShown() {
		return isCommentOverlayShown();
	}
	
	@Override
	public boolean setShowComment(boolean bShow, boolean bInformWorld) {
		return setCommentOverlayShown(bShow, bInformWorld);
	}
	
	
	@Override
	public abstract HyperPath getHyperlink();
	public abstract void setHyperlink(HyperPath hyperPath, boolean bInformWorld);
	
	@Override
	public boolean openHyperPath() {
		// Opens the hyperlink returned by the subclass and reports HyperPath.open's result.
		return( HyperPath.open( getHyperlink() ) );
	}
	
	
	@Override
	public Stream<IProperty> getAllPropertiesStream(){
		// Element properties are appended after the parent's.
		return Stream.concat( super.getAllPropertiesStream(),
							  Stream.of( ElementProperty.values() ) );
	}
	
	@Override
	public Object getValue( IProperty prop ){
		// Box DIMENSIONS is answered here from the bounding box. Other box properties fail the
		// element test below and go to the parent.
		RvGenericBoxItem.BoxProperty propBox = prop.as( RvGenericBoxItem.BoxProperty.class );
		if( propBox != null ){
			switch( propBox ){
				case DIMENSIONS:
					return getDims();
				default:
			}
		}
		ElementProperty propNode = prop.as( ElementProperty.class );
		if( propNode == null ){
			return super.getValue( prop );
		}
		
		switch( propNode ){
			case DRAWN:
				return isDrawnOnPovView();
			case DRAWN_IN_3D:
				return isDrawnOn3DView();
			case DRAWN_IN_MAP:
				return isDrawnOnTopView();
			case STATIC_GEOMETRY:
				// STATIC_GEOMETRY reads as the negation of isModifyGeometry, not as
				// isStaticGeometry.
				return( !isModifyGeometry() );
			case HYPERLINK:
				return getHyperlink();
			case COLOR:
				return getBasisColor();
			case TRANSPARENCY:
				// Transparency is a percentage derived from the alpha of the basis color.
				return new RvMeasurement<>( Unitless.PERCENTAGE_INT, getTransparency() );
			case CENTER_TRANSLATE:
				return null;
			case CENTER_PIVOT:
				// The pivot center and angles are read from the selected pivot, or from the
				// default pivot when none is selected.
				return getSelectedPivotPosData();
			case EULER_ANGLES_PIVOT:
				return getEulerAnglesPivot();
			case POS_MAX: {
				RvBoundingBox bb = getBoundingBox();
				// Each extreme is null when the box is invalid.
				return RvBoundingBox.isValid( bb ) ? bb.max() : null;
			}
			case POS_MIN: {
				RvBoundingBox bb = getBoundingBox();
				return RvBoundingBox.isValid( bb ) ? bb.min() : null;
			}
			case SHOW_PHOTO_VIEWER:
				return EditableState.ENABLED;
			default:
				// Every current constant has its own case above, so this branch is reached only by
				// a constant added without one; it is logged and read as null.
				Rvlog.logger.error( "Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")" );
				return null;
		}
	}
	
	private int getTransparency(){
		Color c = getBasisColor();
		// Alpha is scaled to 0–100 and truncated: alpha 255 gives 100, alpha 128 gives 50 (from
		// 50.2), and alpha 0 gives 0.
		return (int)( ( c.getAlpha() / 255f ) * 100 );
	}
	
	public abstract Color getBasisColor ();
	
	@Override
	public String getValueAsString( IProperty prop ){
		// Only HYPERLINK, COLOR and TRANSPARENCY have text forms here. Other element properties
		// return null.
		ElementProperty propElem = prop.as( ElementProperty.class );
		if( propElem == null ){
			return super.getValueAsString( prop );
		}
		
		switch( propElem ){
			case HYPERLINK:
				return getHyperlink().toString();
			case COLOR:
				Color color = getBasisColor();
				return RvUtilFrom.toString( color );
			case TRANSPARENCY:
				return RvUtilFrom.toString( Integer.valueOf( getTransparency() ) );
			default:
				return null;
		}
	}
	
	@Override
	public boolean setValueDirect( IProperty prop, Object newValue, boolean bInformWorld ){
		ElementProperty propElem = prop.as( ElementProperty.class );
		// Box properties are never writable through this method. Other foreign properties go to
		// the parent's setter.
		if( propElem == null ){
			
			RvGenericBoxItem.BoxProperty propBox = prop.as( RvGenericBoxItem.BoxProperty.class );
			if( propBox != null ){
				
				switch( propBox ){
					
					default:
						return false;
				}
			}
			return super.setValueDirect( prop, newValue, bInformWorld );
		}
		
		// The old value is read before the change so the closing property-change dispatch can
		// carry it.
		Object oldValue = getValue( prop );
		boolean value;
		switch( propElem ){
			case DRAWN:
			case DRAWN_IN_3D:
			case DRAWN_IN_MAP:
				// Non-Boolean values are refused. DRAWN maps to the POV view, DRAWN_IN_MAP to the
				// top view and DRAWN_IN_3D to the 3D view.
				if( newValue instanceof Boolean ){
					value = (boolean)newValue;
					if( prop == ElementProperty.DRAWN ){
						setDrawnOnPovView( value, bInformWorld );
					}
					else if (prop == ElementProperty.DRAWN_IN_MAP){
						setDrawnOnTopView(value, bInformWorld);
					}
					else {
						setDrawnOn3DView(value, bInformWorld);
					}
				} else {
					return false;
				}
				break;
			case STATIC_GEOMETRY:
				// Derived from isModifyGeometry, so it cannot be written and always returns false.
				return (false);
			case HYPERLINK:
				// A string becomes a HyperPath interpreted as a URI, a HyperPath is taken as is,
				// and anything else is refused.
				if( newValue instanceof String ){
					setHyperlink( new HyperPath( (String)newValue, URI.class ), bInformWorld );
				} else if( newValue instanceof HyperPath ){
					setHyperlink( (HyperPath)newValue, bInformWorld );
				} else {
					return false;
				}
				break;
			case COLOR:
				if( newValue instanceof Color ){
					Color color = (Color)newValue;
					// The group's PROPAGATE value serves as both the propagate flag and the fire
					// flag of setColor. TRANSPARENCY is re-dispatched as well because it is read
					// from the same color's alpha.
					boolean b = (boolean)getValue( RvDEItemGroup.GroupProperty.PROPAGATE );
					setColor( color, b, b );
					dispatchPropertyChange( ElementProperty.TRANSPARENCY, getValue( ElementProperty.TRANSPARENCY ) );
				} else {
					return false;
				}
				break;
			case TRANSPARENCY:
				if( newValue instanceof RvMeasurement<?>){
					RvMeasurement<?> m = (RvMeasurement<?>)newValue;
					// The percentage is clamped to 0–100 and converted to alpha with truncation:
					// 50 gives 127 (from 127.5), 100 gives 255, and -5 clamps to 0. The new color
					// keeps the RGB values and goes through setValue(COLOR), so the color path and
					// its events apply.
					int alpha = RvUtil.clamp(m.getQuantity().intValue(), 0, 100);
					int t = (int)( alpha / (float)100 * 255 );
					Color basisColor = getBasisColor();
					Color color2 = new Color( basisColor.getRed(), basisColor.getGreen(), basisColor.getBlue(), t );
					setValue( ElementProperty.COLOR, color2, bInformWorld );
				} else {
					return false;
				}
				break;
			case CENTER_TRANSLATE:
				return false;
			case CENTER_PIVOT:
				// The pivot center and pivot angles pass the old value to their setters, which
				// recompile and dispatch on their own before the final dispatch below.
				setCenter( newValue, propElem, bInformWorld, oldValue );
				break;
			case EULER_ANGLES_PIVOT:
				setEulerAngles( newValue, prop, bInformWorld, oldValue );
				break;
			case POS_MAX:
			case POS_MIN:
				return false;
			case SHOW_PHOTO_VIEWER:
				// Opens the photo panel on this element. It then returns true and dispatches like
				// any other accepted change.
				RvAppState.getCurrent().getPhotoPanel().showWindow(this);
				break;
			default:
		}
		
		// Reached only by cases that did not return early. Refused inputs return false without any
		// dispatch.
		dispatchPropertyChange( prop, oldValue );

		return( true );
	}
	
	public Attachments getAttachments() {
		// The first access triggers loadAttachments. A failed load leaves null, so callers must
		// handle a null result.
		if( m_attachments == null ){
			loadAttachments();
		}
		return this.m_attachments;
	}
	
	/**
	 * Get the filename in the attachments
	 * @param index
	 * @return
	 */
	public Attachment getAttachmentFile( int index ){
		// Reads the list as currently loaded; unlike getAttachments, it does not load it first.
		return m_attachments.getAttachment( index );
	}
	
	/**
	 * Remove the specified index file
	 * @param index
	 * @param bFireEvent
	 */
	public void removeAttachedFile( int index, boolean bFireEvent ){
		// The modification date is stamped only when the removal succeeded and bFireEvent is set.
		if( m_attachments.removeAttachedFile( index ) ){
			if( bFireEvent ){
				setDateModified( new Date(), true );
			}
		}
	}
	
	
	/**
	 * Add a file to the list of attachments
	 * @param att
	 * @param bFireEvent
	 * @return the index of the added file in the list
	 */
	public int addAttachment( Attachment att, boolean bFireEvent ){
		// getAttachments loads on first use, and a fresh list is made only if that yields nothing.
		if( getAttachments() == null ){
			m_attachments = new Attachments();
		}
		// The index is the list size before adding, so the first attachment gets 0 and the next
		// one gets 1.
		int index = m_attachments.getPaths().size();
		m_attachments.addAttachment( att );
		if( bFireEvent ){
			setDateModified( new Date(), true );
		}
		return index;
	}
	
	/**
	 * Sets the center (or the selected pivot position) from a {@link Point3} value.
	 * @param newValue
	 * @param propItem
	 * @param bInformWorld
	 * @param oldValue
	 * @return {@code false} if the value is not a point
	 */
	public boolean setCenter( Object newValue, IProperty propItem, boolean bInformWorld, Object oldValue ){
		// CENTER_PIVOT moves the element so that the selected pivot lands on the point. Any other
		// property passes the point straight to setCenter_raw.
		boolean bPivot	= ( propItem == ElementProperty.CENTER_PIVOT );
		
		// The matrix before the move is captured and sent as the old value of MATRIX and of the
		// sibling center property.
		Mat4f	oldMatrix = getTransformationMatrix();
		if( newValue instanceof Point3 ){
			Point3 pData = (Point3)newValue;
			
			if( bPivot ){
				setSelectedPivotPosData( pData.toPoint3f() );
			}
			else{
				setCenter_raw( pData, false );
			}
			
		} else {
			// Values that are not points are refused before any dispatch or recompilation.
			return false;
		}
		
		dispatchPropertyChange( RvDEItem.ItemProperty.MATRIX, oldMatrix );
		// The counterpart property is dispatched too: CENTER for a pivot change, CENTER_PIVOT
		// otherwise, since both are derived from the same matrix.
		dispatchPropertyChange( bPivot ? RvDEItem.ItemProperty.CENTER : ElementProperty.CENTER_PIVOT, oldMatrix );
		
		// Recompiles with the shape made obsolete. The recalculation and data-modified events
		// follow only when bInformWorld is set.
		compileAndInformWorld( propItem, oldValue, true, bInformWorld, bInformWorld );
		return true;
	}
	
	public boolean setEulerAngles( Object newValue, IProperty prop, boolean bInformWorld, Object oldValue ){
		if( newValue instanceof Vector3d ){
			boolean bPivot	= ( prop == ElementProperty.EULER_ANGLES_PIVOT );
			
			Vector3d rollPitchYawInDataSys = new Vector3d( (Vector3d)newValue );
			
			Mat4f matPivotToData;
			if( bPivot ){
				matPivotToData = getMatSelectedPivotToData();
			}
			else{
				matPivotToData = getTransformationMatrix();
			}
			
			// The rotation built from roll, pitch and yaw replaces only the rotation block, so the
			// translation of the chosen frame stays.
			Mat3d matRot = RvMatrixTransformation.getRotationMatrix( rollPitchYawInDataSys );
			
			matPivotToData.setRotation( matRot );
			
			if( bPivot ){
				
				// For a pivot, the element is placed so that the pivot frame carries the new
				// rotation while the pivot position stays where it was. The resulting element
				// matrix is then read back.
				setMatSelectedPivotToData( matPivotToData );
				
				matPivotToData	= getTransformationMatrix();
			}
			
			// The matrix is committed through the MATRIX property so that its own handling and
			// events apply. The box properties and the sibling angle property are then
			// re-dispatched.
			setValueDirect( RvDEItem.ItemProperty.MATRIX, matPivotToData, bInformWorld );
			
			dispatchBB();
			
			dispatchPropertyChange( bPivot ? RvDEItem.ItemProperty.EULER_ANGLES : ElementProperty.EULER_ANGLES_PIVOT,
									null );
			
		} else {
			
			// Only a Vector3d is accepted; anything else is logged and refused without
			// recompilation.
			Rvlog.logger.error( "Unhandled set " + prop + " of RvDEItem value: " + newValue );
			
			return false;
		}
		compileAndInformWorld( prop, oldValue, true, bInformWorld, bInformWorld );
		return true;
	}
	
	public void dispatchBB (){
		// The three properties that depend on the bounding box: dimensions and both extremes.
		dispatchPropertyChange( RvGenericBoxItem.BoxProperty.DIMENSIONS, null );
		dispatchPropertyChange( ElementProperty.POS_MAX, null );
		dispatchPropertyChange( ElementProperty.POS_MIN, null );
	}
	
	/**
	 * Recompiles the element after a configuration value change and informs listeners.
	 *
	 * @param prop
	 * @param oldValue
	 * @param bMakeShapeObsolete
	 * @param bFireEventRecalc
	 * @param bFireEventDataMod
	 */
	protected void compileAndInformWorld( IProperty prop, Object oldValue,
										  boolean bMakeShapeObsolete, boolean bFireEventRecalc, boolean bFireEventDataMod ){
		
		// The steps run in a fixed order: inner fields, shape invalidation, RECALCULATE_SHAPE,
		// then the structure-modification acknowledgement followed by the specific-data hook, and
		// finally the property-change dispatch. The hook may rely on the acknowledgement having
		// already run.
		calculateInnerFields();
		
		if( bMakeShapeObsolete ){
			makeShapeObsolete();
		}
		
		if( bFireEventRecalc ){
			fireEvent( RvDEItemEvent.Type.RECALCULATE_SHAPE, false );
		}
		
		if( bFireEventDataMod ){
			acknowledgeStructureModificationDone();
			fireEventSpecificDataModified( false );
		}
		
		if( prop != null ){
			dispatchPropertyChange( prop, oldValue );
		}
	}
	
	/**
	 * This method is intended to be used to apply and compile a change in inner specific data.
	 * <p>Method {@link #acknowledgeStructureModificationDone} has been called before this method
	 * is called, and this is meaning that a geometrical change have a chance of having been made.
	 */
	public void fireEventSpecificDataModified( boolean bLightOperation ){
	}
	
	/**
	 * @param c
	 * @param bPropagate      Whether property setting should be propagated to children
	 * @param bFireEvent
	 */
	protected abstract void setColor( Color c, boolean bPropagate, boolean bFireEvent );

	@Nullable
	public Vector3d getDims (){
		RvBoundingBox bb = getBoundingBox();
		// Returns null when there is no box. The validity of a non-null box is not tested here.
		return bb == null ? null : bb.getDims();
	}
	
	/**
	 * @param prop
	 * @param writer
	 * @return
	 * @deprecated
	 */
	@Override
	@Deprecated
	public String printValue( IProperty prop, ILineWriter writer ){
		ElementProperty propNode = prop.as( ElementProperty.class );
		if( propNode == null ){
			return super.printValue( prop, writer );
		} else {
			return "Undefined";
		}
	}
	
	@Override
	public EditableState isPropertyEditable( IProperty prop, Object context ){
		ElementProperty propNode = prop.as( ElementProperty.class );
		if( propNode == null ){
			
			RvGenericBoxItem.BoxProperty propBox = prop.as( RvGenericBoxItem.BoxProperty.class );
			if( propBox != null ){
				switch( propBox ){
					default:
						return (EditableState.READ_ONLY);
				}
			}
			return super.isPropertyEditable( prop, context );
		}
		switch( propNode ){
			case DRAWN:
				// DRAWN is editable only with a project loaded and either at least one locator
				// present or editor mode on. Otherwise it is DISABLED.
				return !RvAppState.ifCurrentTest( RvAppState::isNoProject)
						&& ( !RvProjectManager.getCurrent().getAllLocatorsFlatList( true ).isEmpty()
							 || RvAppState.ifCurrentTest( RvAppState::getEditorMode) )
						? EditableState.ENABLED
						: EditableState.DISABLED;
			case DRAWN_IN_3D: {
				RvAppState appState = RvAppState.getCurrent();
				// 3D drawing is READ_ONLY when the application state is absent or cannot show a 3D
				// panel.
				return appState != null && appState.canDisplay3DPanel() ? EditableState.ENABLED
																		: EditableState.READ_ONLY;
			}
			case DRAWN_IN_MAP:
				return RvAppState.ifCurrentTest( RvAppState::isNoProject )
					   ? EditableState.DISABLED
					   : EditableState.ENABLED;
			case STATIC_GEOMETRY:
				return ( EditableState.READ_ONLY );
			case COLOR:
			case TRANSPARENCY:
				// Color and transparency share the color editability, which is READ_ONLY unless a
				// subclass overrides isColorEditable.
				return ( isColorEditable() );
			case POS_MAX:
			case POS_MIN:
				return ( EditableState.READ_ONLY );
			default:
				// The remaining properties (hyperlink, centers, angles, photo viewer) follow the
				// element's general editability.
				return ( getEditable() );
		}
	}
	
	@Override
	public EditableState getEditable() {
		// Locked or static-geometry elements are READ_ONLY, all others ENABLED.
		return ( !isLocked() && !isStaticGeometry() ? EditableState.ENABLED : EditableState.READ_ONLY );
	}
	
	public EditableState isColorEditable() {
		return ( EditableState.READ_ONLY );
	}
	
	@Override
	public boolean addPopupContent( @NotNull RvPopupContent popupContent ){
		// The element name is used as is, without translation, both as the bubble text and as the
		// submenu title.
		RvTranslation tr = new RvNonTranslation( name() );
		List<IRvMenuItem> entriesMain = new ArrayList<>();
		addEntriesHyperPath(entriesMain);
		
		RvDEElement safeContext = this;
		ImageIcon icon = safeContext instanceof RvDEItem item ? ContextualMenuHelper.getItemIcon(item) : null;
		// A tooltip gets one bubble with the name and icon, plus the parent's content. A context
		// menu gets a submenu titled with the name, added only when the element offers contextual
		// items. Hyperlink entries are appended in both cases.
		if (popupContent.isTooltip()){
			BubbleEntry entry = new BubbleEntry( this, tr, null, false );
			entry.setIcon( icon );
			popupContent.addContent( entry );
			super.addPopupContent( popupContent );
		} else {
			// Menu entries come from the contextual items for an event at point (0,0), since no
			// real mouse position is available here.
			RvContextMenuEvent e = new RvContextMenuEvent( this, new Point() );
			Collection<IRvMenuItem> entriesSub = getContextualMenuItems( e );
			if( !RvUtil.isNullOrEmpty( entriesSub ) ){
				RvMenuItemGroup menuParent = new RvMenuItemGroup( tr );
				menuParent.setIcon( icon );
				menuParent.add(entriesSub);
				menuParent.setProvider(this);
				popupContent.addContent( menuParent );
			}
		}
		popupContent.addContent( entriesMain );
		return true;
	}
	
	private void addEntriesHyperPath( @NotNull List<IRvMenuItem> entries ){
		Object hyperlink = getValue( ElementProperty.HYPERLINK );
		// Anything that is not a HyperPath is replaced by an empty one, which adds no entries.
		HyperPath hyperPath = hyperlink instanceof HyperPath ? (HyperPath)hyperlink : new HyperPath();
		
		if( !hyperPath.isEmpty() ){
			IRvMenuItem entry = new RvMenuTitleItem( new RvNonTranslation( RvUtilText.wrapHTML(
					RvTranslation.getString( "Items.ttc.MoreDetails" ),
					true ) ) );
			entry.setProvider(this);
			entries.add( entry );
			
			String sLeaf;
			// A file path shows its file name as the link text; any other target shows the fixed
			// text Link.
			if( hyperPath.isPath() ){
				sLeaf = hyperPath.getPath().getFileName().toString();
			}
			else{
				sLeaf = "Link";
			}
			
			// The link is wrapped as HTML, with the hyperlink's string as href. Clicking the entry
			// calls openHyperPath.
			String text = RvUtilText.wrapHTML( "<a href=\"" + hyperPath.toString() + "\">" + sLeaf + "</a>", false );
			
			entry = new BubbleEntry( this, new RvNonTranslation( text ), this::openHyperPath, false );
			entry.setProvider(this);
			entries.add( entry );
		}
	}
	
	
	
	/*
	 * ===============================================
	 * ==========  BEST LOCATOR
	 * ===============================================
	 */
	
	public static class LocateInfo {
		/**
		 * Result of getBestLocateInfo: the locator to view from, the field of view (left null
		 * there), the target point in the data system, and this element's project.
		 */
		public RvLocator m_locator;
		public Double m_dFOV;
		public Point3d m_ptTarget;
		public IRvProject m_project;
	}
	
	private static boolean isValidLocatorInfo( String locStr ) {
		// A value is valid when it was calculated and is not marked unknown. Only valid values
		// lead to a name lookup.
		if( isCalculatedLocatorInfo(locStr)  &&  ! isUnknownLocator(locStr) ) {
			return true;
		}
		return false;
	}
	
	private static boolean isUnknownLocator( String locStr ) {
		return( UNKNOWN_LOCATOR.equals(locStr) );
	}
	
	private static boolean isCalculatedLocatorInfo( String locStr ) {
		// Any value other than the empty string, null included, counts as calculated.
		return( ! "".equals(locStr) );
	}
	
	private static String getLocatorName(String locStr) {
		// The name is the text before the first comma, trimmed: "P12 , 1 2 3" gives "P12". A value
		// without a comma is trimmed whole, and null gives an empty name. This reads back the
		// name,coordinates format written by setBestVisibleLocators.
		return( locStr == null ? "" : (locStr.contains(",") ? locStr.split(",")[0].trim() : locStr.trim()) );
	}
	
	
	public RvLocator getBestVisibleLocator( boolean bCalculateIfMissing, boolean bCalculateLegacy, boolean bFireEvent ) {
		// Convenience forms: UHD locators are allowed according to isDisplayableInUHD, and
		// progress goes to a null notification. The stored form never calculates.
		return( getBestVisibleLocator( isDisplayableInUHD(),bCalculateIfMissing, bCalculateLegacy, bFireEvent,
				NullNotification.NULL  ) );
	}
	
	public RvLocator getStoredBestVisibleLocator() {
		return( getBestVisibleLocator( isDisplayableInUHD(),false, false, false,
									   NullNotification.NULL  ) );
	}
	
	public RvLocator getBestVisibleLocator( boolean bAllowUHDs, boolean bCalculateIfMissing, boolean bCalculateLegacy,
											boolean bFireEvent, @NotNull IRvNotifProgress notif ) {
		// Stored metadata is tried first. A calculation runs only when nothing is stored and the
		// caller allows it.
		RvLocator[]	bestLocators	= getStoredBestVisibleLocators(); // null if not found
		if( bestLocators == null && bCalculateIfMissing ){
			bestLocators	= recalculateBestVisibleLocator( bCalculateLegacy, bFireEvent, notif );
		}
		
		return( getBestVisibleLocator( bAllowUHDs, bestLocators ) );
	}
	
	
	
	/**
	 * - if no calculation -> just affect them
	 * - if exhaustive calculation -> select best per item, that may come from different project
	 * - if legacy calculation -> select best per item, but all in same project
	 *
	 * @param bForceCalculation   if false, then if there is already best visible locators, don't do anything (don't erase previous locators)
	 * @param bCalculateLegacy if true, then don't check other projects
	 * @param task used to report progression, and also gives a cancel property
	 */
	public void calculateBestVisibleLocators( boolean bForceCalculation, boolean bCalculateLegacy, @NotNull RvTask task ) {
		List<RvSiteStructure>		siteStructures	= getLoadedSiteStructureList();
		// Nothing happens without usable site structures or a valid box, or when results already
		// exist and recalculation is not forced.
		if( ! checkSiteStructures( siteStructures ) ) {
			return;
		}

		RvBoundingBox bb = getBoundingBox();
		if( ! RvBoundingBox.isValid(bb) ) {
			return;
		}

		if( ! bForceCalculation  &&  hasBestVisibleLocatorInfo() ) {
			return;
		}

		List<RvDEElement>			pointLikeItems	= new ArrayList<>();
		List<RvDEElement>			otherItems		= new ArrayList<>();
		{
			// An element whose largest box extent is under 0.5 is point-like and goes to the
			// centre-based search; larger ones go to the other list. A 0.3 × 0.2 × 0.1 box is
			// point-like, while a box 0.6 long is not.
			double SIZE_THRESHOLD	= 0.5;
			if( bb.lengthMax() < SIZE_THRESHOLD ){
				pointLikeItems.add( this );
			}
			else{
				otherItems.add( this );
			}
		}
		
		// Each loaded site structure is processed in turn with the same two lists.
		siteStructures.iterator().forEachRemaining( siteStructure -> recalculateBestVisibleLocators( siteStructure, pointLikeItems, otherItems, bCalculateLegacy, task ) );
	}
	
	
	
	public static void recalculateBestVisibleLocators( RvSiteStructure siteStructure,
												List<RvDEElement> smallItems,
												List<RvDEElement> otherItems,
												boolean bCalculateLegacy,
												@NotNull RvTask task ) {
		if( siteStructure == null ) {
			return;
		}
		RvProject	locProject	= siteStructure.getProject();
		if( locProject == null ) {
			return;
		}
		
		// Half of the progress range is split among the items: 4 items give a step of 12.5 each.
		int    nbItems			= (smallItems.size() + otherItems.size());
		if( nbItems == 0 ) {
			return;
		}
		double PERCENT_ITEMS	= 50;
		float stepItems			= ((float)PERCENT_ITEMS) / nbItems;

		if( bCalculateLegacy ) {
			// The legacy or the site-based search handles the small items; the other items are
			// then handled in either mode.
			recalculateBestVisibleLocsLegacy( smallItems, task, stepItems );
		}
		else {
			recalculateBestVisibleLocs( siteStructure, smallItems, task, locProject, stepItems );
		}
		recalculateBestVisibleLocsOther( otherItems, bCalculateLegacy, task, stepItems );
	}
	
	
	protected static boolean recalculateBestVisibleLocsLegacy( @Nullable List<RvDEElement> smallItems, RvTask task, float stepItems )
	{
		if( RvUtil.isNullOrEmpty(smallItems) ) {
			return false;
		}
		
		for( RvDEElement item : smallItems ) {
			if( task.isCancelled() ) {
				break;
			}
		}
		
		return( true );
	}
	
	
	protected static void recalculateBestVisibleLocs( RvSiteStructure siteStructure,
											   List<RvDEElement> smallItems,
											   RvTask task,
											   RvProject locProject,
											   float stepItems )
	{
		if( RvUtil.isNullOrEmpty(smallItems) ) {
			return;
		}
		// Item centers are converted into the locator project's system so they can be compared
		// with locator positions.
		List<Point3d> pointLikeCentersInLocSystem = new ArrayList<>();
		for(RvDEElement elem : smallItems ) {
			Point3d pointAtInLocSys = RvProjectManager.getPoint(elem.getBoundingBox().center(), elem.getRelatedProject(), locProject );
			pointLikeCentersInLocSystem.add( pointAtInLocSys );
		}
		
		List<RvLocator> locators = new ArrayList<>();
		
		// get all locators near at least one item
		siteStructure.getRoot().forAllPOVNodesRecursive( povNode -> {
			RvLocator povLocator = povNode.locator();
			Point3d eye = povLocator != null ? povLocator.position() : null;
			if( eye != null ) {
				boolean bCloseToAtLeastOneElement = false;
				for( Point3d elemC : pointLikeCentersInLocSystem ) {
					if( RvUtilGeom.distance( eye, elemC ) < 10 ) {
						bCloseToAtLeastOneElement = true;
						break;
					}
				}
				if( bCloseToAtLeastOneElement ) {
					locators.add( povLocator );
				}
			}
			return( true );
		} );

		List<RvLocator> locList = locators;
		// The other half of the progress range is split among the kept locators. The division is
		// done on ints, so 3 locators give 16. An empty list counts as 1, which avoids dividing by
		// zero.
		float stepLocs = 50
						 / (locList.isEmpty() ? 1 : locList.size());
		
		// For a single item, the locators are reordered by increasing distance to its center
		// through insertion. The strict comparison keeps equal distances in arrival order. If
		// distances 5, 2 and 8 arrive in that order, the list becomes [5], then [2,5], then
		// [2,5,8].
		if( smallItems.size() == 1 ) {
			Point3d p = pointLikeCentersInLocSystem.get( 0 );
			List<RvLocator> sortedLocators	= new ArrayList<>();
			List<Double> sortedDistances	= new ArrayList<>();
			for( RvLocator locator : locators ) {
				double d = RvUtilGeom.distance( locator.position(), p);
				int ind = -1;
				for( int i=0; i<sortedDistances.size(); i++ ) {
					double sortedD = sortedDistances.get(i);
					if( d < sortedD ) {
						ind = i;
						break;
					}
				}
				if( ind != -1 ) {
					sortedLocators.add( ind, locator );
					sortedDistances.add( ind, d );
				}
				else {
					sortedLocators.add( locator );
					sortedDistances.add( d );
				}
			}
			locList = sortedLocators;
		}
		
		// The helper receives the locator list, sorted when there is a single item, together with
		// all centers, and reports progress in steps of stepLocs.
		List<RvLocator[]> bestLocPointLikeList = BestVisibleLocatorHelper.calculateBestVisibleLocator(locList, pointLikeCentersInLocSystem, task, stepLocs );
		
		// Results are assigned only when there is exactly one per item center, matched by index.
		// Each item's previous results are cleared first.
		if( bestLocPointLikeList != null
			&&  bestLocPointLikeList.size() == pointLikeCentersInLocSystem.size() ) {
			for( int i=0; i<bestLocPointLikeList.size(); i++ ) {
				RvDEElement item = smallItems.get(i);
				RvLocator[] closestLocator = item.calculateClosestLocatorFromLoadedProjects();
				RvLocator[] bestLocator = bestLocPointLikeList.get(i);
				item.clearBestVisibleLocators(false,null,0);
				// When no locator came out for an item, its status is marked FAILED and the
				// closest locators from all loaded projects are stored instead.
				if( bestLocator == null  ||  (bestLocator[0] == null && bestLocator[1] == null) ) {
					item.addMetadata("BEST VISIBLE LOCATOR STATUS", "FAILED", true);
					item.setBestVisibleLocators( closestLocator, true );
				}
				else {
					item.setBestVisibleLocators( bestLocator, true );
				}
			}
		}
	}
	
	
	
	protected static boolean recalculateBestVisibleLocsOther( List<RvDEElement> otherItems,
													   boolean bCalculateLegacy,
													   RvTask task,
													   float stepItems )
	{
		if( RvUtil.isNullOrEmpty(otherItems) ) {
			return false;
		}
		
		for( RvDEElement item : otherItems ) {
			if( task.isCancelled() ) {
				return false;
			}
		}
		
		return( true );
	}
	
	
	@Nullable
	public RvLocator[] getStoredBestVisibleLocators()
	{
		// Without a project or a site structure there is nothing to resolve names against, so null
		// is returned.
		RvProject		project			= getRelatedProject();
		RvSiteStructure	siteStructure	= project != null ? project.getSiteStructure() : null;
		if( siteStructure == null ) {
			return( null );
		}
		boolean[]		calculatedFlag	= new boolean[2];
		boolean[]		unknownFlag		= new boolean[2];
		RvLocator[]		locators		= new RvLocator[2];
		// Slot 0 holds the standard locator and slot 1 the UHD one, each read from its own
		// metadata key. A slot resolves only when its value is valid and its name matches a
		// locator of the site structure.
		for( int i=0; i<2; i++ ) {
			String locStr = getStringMetadata(BestVisibleLocatorHelper.bestVisibleLocatorKeys[i]);
			calculatedFlag[i]	= isCalculatedLocatorInfo(locStr);
			unknownFlag[i]		= isUnknownLocator(locStr);
			if( isValidLocatorInfo(locStr) ) {
				String locName = getLocatorName(locStr);
				if( ! RvUtil.isNullOrEmpty(locName)  &&  siteStructure != null ) {
					locators[i]	= siteStructure.getLocator( locName );
				}
			}
		}
		
		// Returns null only when neither slot was calculated. Otherwise the result is an array of
		// two whose entries may be null.
		return( calculatedFlag[0] || calculatedFlag[1] ? locators : null );
	}
	
	
	public boolean hasBestVisibleLocatorInfo()
	{
		if( getStoredBestVisibleLocators() != null ) {
			return( true );
		}
		
		return( false );
	}
	
	
	/**
	 * @param bAllowUHDs
	 * @param bestLocators
	 * @return
	 */
	public RvLocator getBestVisibleLocator(boolean bAllowUHDs, @Nullable RvLocator[] bestLocators )
	{
		RvLocator	bestVisibleLocator	= null;
		// The standard locator is taken first. The UHD one is considered only when allowed and
		// present, and it is taken outright if the standard slot is empty.
		if( RvUtil.isNullOrEmpty( bestLocators ) ) {
			return( bestVisibleLocator );
		}
		bestVisibleLocator	= bestLocators[0];
		if( bAllowUHDs && bestLocators[1] != null ) {
			if( bestVisibleLocator == null ) {
				bestVisibleLocator	= bestLocators[1];
			}
			else {
				Point3d locCenterStandard	= RvProjectManager.getPoint( bestLocators[0].getCenter(), bestLocators[0].getProject(), getRelatedProject() );
				Point3d locCenterUHD		= RvProjectManager.getPoint( bestLocators[1].getCenter(), bestLocators[1].getProject(), getRelatedProject() );
				// Raw distances from the element to both locator centers decide. A distance within
				// EPSILON of zero disqualifies that locator in favour of the other; otherwise the
				// nearer one wins, with ties going to the UHD locator. For example, d1 = 3 and d2
				// = 5 pick the standard locator, while d1 = 0 picks the UHD one.
				double  d1	= distanceTo_raw( locCenterStandard );
				double  d2	= distanceTo_raw( locCenterUHD );
				if( Math.abs(d1) < RvAlgoSettings.EPSILON ) {
					bestVisibleLocator = bestLocators[1];
				}
				else if( Math.abs(d2) < RvAlgoSettings.EPSILON ) {
					bestVisibleLocator = bestLocators[0];
				}
				else {
					bestVisibleLocator = ( d1 < d2 ? bestLocators[0] : bestLocators[1] );
				}
			}
		}
		
		return( bestVisibleLocator );
	}
	
	
	public String getBestVisibleLocatorName() {
		RvLocator loc = getStoredBestVisibleLocator();
		// Uses stored results only, and returns an empty string when none resolves.
		return( loc != null ? loc.name() : "" );
	}
	
	
	/**
	 * This method could be overridden by children that can be displayed in UHDs.
	 * @return
	 */
	public boolean isDisplayableInUHD()
	{
		// When false, the convenience getters ignore the UHD slot when choosing.
		return( false );
	}
	
	
	/**
	 * @return the bounding box in inner referential, as specified by the default implementation of getScaledLocalBoundingBox(), but
	 * 	can be overridden.
	 */
	public RvBoundingBox getInnerBoundingBoxForBestVisibleLocator()
	{
		return getScaledLocalBoundingBox();
	}
	
	/**
	 * @return the local bounding box scaled by the scale of the element's matrix (inner orientation, data lengths)
	 */
	public RvBoundingBox getScaledLocalBoundingBox()
	{
		// Only the scale of the element matrix is applied, so the box keeps its inner orientation
		// while its coordinates are scaled. An inner box from (0,0,0) to (1,1,1) under scale 2
		// spans (0,0,0) to (2,2,2). An invalid local box gives null.
		RvBoundingBox localBB = getLocalBoundingBox();
		if( !RvBoundingBox.isValid( localBB ) ) {
			return null;
		}
		Mat4f matScale = RvMatrixTransformation.createIdentityMatrix_4f();
		matScale.setScale( getTransformationMatrixByRef().getScale() );
		return localBB.getTransformedBoundingBox( matScale );
	}
	
	
	/**
	 * This method searches for the best visible locator and erases the previous result.
	 * @param bCalculateLegacy
	 * @param bFireEvent
	 * @param notif
	 * @return
	 */
	public RvLocator[] recalculateBestVisibleLocator( boolean bCalculateLegacy, boolean bFireEvent, @NotNull IRvNotifProgress notif ){
		Rvlog.logger.debug( "Calling recalculateBestVisibleLocator for element {}" ,this.getName() );
		// Without a box center, or without any closest locator, an empty array is returned and the
		// stored results are left untouched.
		Point3f	myCenter	= getCenterBB();
		if( myCenter == null ) {
			return new RvLocator[0];
		}
		
		RvLocator[] closestLocators = calculateClosestLocatorFromLoadedProjects();
		
		if( RvUtil.isNullOrEmpty(closestLocators) ) {
			return( new RvLocator[0] );
		}
		// Legacy mode returns the closest locators without storing them.
		if( bCalculateLegacy ) {
			return( closestLocators );
		}
		
		// go for the best
		
		List<RvSiteStructure> siteStructures;
		// With a project, only its related site structure is searched; without one, every loaded
		// site structure is.
		if (getRelatedProject() != null) {
			siteStructures = new ArrayList<>();
			siteStructures.add(getRelatedProject().getRelatedSiteStructure());
		}
		else siteStructures = getLoadedSiteStructureList();
		
		if( ! checkSiteStructures( siteStructures ) ) {
			return( new RvLocator[0] );
		}
		
		
		// Stored results are cleared only once it is known that the search can run.
		clearBestVisibleLocators(false,null,0);
		
		RvLocator[] bestLocator = null;
		for( RvSiteStructure siteStructure : siteStructures ) {
			IRvProject siteProject = siteStructure.getProject();
			// Intermediate results go to a BEST_VISIBLE_LOCATOR folder in the site project's data
			// directory when the helper's setting asks for it.
			Path		algoResultDirectory	= ( BestVisibleLocatorHelper.SETTING_SAVE_ALGO_RESULTS ?
											  Paths.get(siteProject.getDEDirectory(), "BEST_VISIBLE_LOCATOR" ) : null );
			// Each structure is searched with its retained locators (those within 10 units of the
			// element) and the element's inner box with its matrix. Question marks are removed
			// from the name used for the result files.
			RvLocator[] bestLocatorThisProject	= BestVisibleLocatorHelper.calculateBestVisibleLocator(
					getRetainedLocators(siteStructure),
					getInnerBoundingBoxForBestVisibleLocator(),
					getTransformationMatrix(),
					getRelatedProject(),
					algoResultDirectory, name().replace("?","" ), notif );
			// For each slot, a project's result replaces the running one when the running slot is
			// empty or the new locator is strictly nearer the element. Positions are first
			// converted into this element's project.
			if( bestLocatorThisProject != null  &&  (bestLocatorThisProject[0] != null || bestLocatorThisProject[1] != null) ) {
				if( bestLocator == null ) {
					bestLocator	= bestLocatorThisProject;
				}
				else {
					for( int i=0; i<2; i++ ) {
						RvLocator locPrevious	= bestLocator[i];
						RvLocator locNew		= bestLocatorThisProject[i];
						if( locNew != null ) {
							if( locPrevious == null ) {
								bestLocator[i]	= locNew;
							}
							else {
								Point3d previousCenter	= RvProjectManager.getPoint(locPrevious.position(), locPrevious.getProject(), getRelatedProject() );
								Point3d newCenter		= RvProjectManager.getPoint(locNew.position(), locNew.getProject(), getRelatedProject() );
								double previousD		= distanceTo_raw( previousCenter );
								double newD				= distanceTo_raw( newCenter );
								if( newD <  previousD){
									bestLocator[i]		= locNew;
								}
							}
						}
					}
				}
			}
		}
		
		
		// With no best locator at all, the status becomes FAILED and the closest locators are
		// stored as a fallback. The returned array is still the best result, which may be null.
		if( bestLocator != null  &&  (bestLocator[0] != null || bestLocator[1] != null) ) {
			setBestVisibleLocators( bestLocator, bFireEvent );
		}
		else {
			addMetadata( "BEST VISIBLE LOCATOR STATUS", "FAILED", bFireEvent);
			setBestVisibleLocators( closestLocators, bFireEvent );
		}
		
		return( bestLocator );
	}
	
	
	
	
	/**
	 * Get the retained locators of all given site structures.
	 * <p>
	 * Only locators near this element could lead to the best visible locator, so only those are kept.
	 *
	 * @param siteStructures all loaded site structures
	 * @return all locators near this element
	 */
	private List<RvLocator> getRetainedLocators( List<RvSiteStructure> siteStructures )
	{
		// Concatenates the locators retained for each of the given structures.
		List<RvLocator> retainedLocators = new ArrayList<>();
		for( RvSiteStructure siteStructure : siteStructures ) {
			List<RvLocator> locsThisProj =  getRetainedLocators( siteStructure );
			if( ! RvUtil.isNullOrEmpty(locsThisProj) ) {
				retainedLocators.addAll( locsThisProj );
			}
		}
		return( retainedLocators );
	}
	
	
	private List<RvLocator> getRetainedLocators( @NotNull RvSiteStructure siteStructure ){
		List<RvLocator>	retainedLocators	= new ArrayList<>();
		IRvProject	siteProject		= siteStructure.getProject();
		siteStructure.getRoot().forAllPOVNodesRecursive( povNode -> {
			RvLocator 	locator			= povNode.locator();
			Point3d	locatorPoint	= locator != null ? locator.position() : null;
			if( locatorPoint != null ) {
				// The locator position is first brought into this element's project. Only a signed
				// distance strictly between 0 and 10 keeps the locator, so 0 or below, and 10 or
				// more, are left out.
				Point3d locatorPointInMyProject	= RvProjectManager.getPoint( locatorPoint, siteProject, getRelatedProject() );
				double d = distanceToSigned_raw( locatorPointInMyProject );
				if( d > 0  &&  d < 10 ) {
					retainedLocators.add( locator );
				}
				
			}
			return( true );
		} );
		return( retainedLocators );
	}
	
	
	private static boolean checkSiteStructures( List<RvSiteStructure> siteStructures ) {
		// Returns false for a null or empty list and for any structure without a root, so callers
		// can walk the roots without further checks.
		if( RvUtil.isNullOrEmpty(siteStructures) ) {
			return( false );
		}
		for( RvSiteStructure siteStructure : siteStructures ) {
			if( siteStructure.getRoot() == null ) {
				return( false );
			}
		}
		return( true );
	}
	
	
	public RvLocator[] calculateClosestLocatorFromLoadedProjects()
	{
		// Returns an empty array when the box center is missing.
		Point3f	myCenter	= getCenterBB();
		if( myCenter == null ) {
			return new RvLocator[0];
		}
		
		return calculateClosestLocatorFromLoadedProjects( myCenter, getRelatedProject() );
	}
	
	
	/*
	 * Calculate closest locators in all loaded projects.
	 * As RvLocator[] array.
	 * Position 0 is the standard locator, position 1 is the UHD locator.
	 */
	public static RvLocator[] calculateClosestLocatorFromLoadedProjects( @NotNull Point3f center, IRvProject fromThisProject )
	{
		List<RvSiteStructure> siteStructures = getLoadedSiteStructureList();
		if( !checkSiteStructures( siteStructures ) ) {
			return new RvLocator[0];
		}
		
		return getClosestLocator( siteStructures, center, fromThisProject );
	}
	
	
	private static RvLocator[] getClosestLocator(@NotNull List<RvSiteStructure> siteStructures, @NotNull Point3f center, IRvProject fromThisProject )
	{
		// Two running minima start at infinity: index 0 for standard locators and 1 for UHD ones,
		// across every POV node of every structure. A strictly smaller distance replaces a slot,
		// so the first of equal distances is kept. A slot stays null when no locator of that kind
		// has a position.
		RvLocator[] closestLocators = new RvLocator[2];
		closestLocators[0] = null;
		closestLocators[1] = null;
		double[] closestDistances = new double[2];
		closestDistances[0] = Double.POSITIVE_INFINITY;
		closestDistances[1] = Double.POSITIVE_INFINITY;
		for( RvSiteStructure siteStructure : siteStructures ) {
			IRvProject project = siteStructure.getProject();
			siteStructure.getRoot().forAllPOVNodesRecursive( povNode -> {
				RvLocator 	locator			= povNode.locator();
				Point3d	locatorPosition	= locator != null ? locator.position() : null;
				if( locatorPosition != null ) {
					// For each node, the center is converted from fromThisProject into the
					// locator's project.
					Point3f	centerInLocProject	= RvProjectManager.getPoint( center, fromThisProject, project );
					double d	= RvUtilGeom.distance(locatorPosition, centerInLocProject );
					int ind = (locator.isUHD() ? 1 : 0);
					if( d < closestDistances[ind] ) {
						closestDistances[ind]	= d;
						closestLocators[ind]	= locator;
					}
				}
				return( true );
			} );
		}
		return closestLocators;
	}
	
	
	/**
	 * @return all loaded site structures, regardless of main project.
	 */
	protected static List<RvSiteStructure> getLoadedSiteStructureList()
	{
		// One entry per project returned by the manager, in the manager's order.
		List<IRvProject> projects = RvProjectManager.getCurrent().getProjects( true );
		List<RvSiteStructure> siteStructures = new ArrayList<>();
		for( IRvProject project : projects ){
			siteStructures.add( project.getSiteStructure() );
		}
		return( siteStructures );
	}
	
	public void clearBestVisibleLocators( boolean bFireEvent, RvProgressBar progressBar, double dedicatedProgressRange ) {
		// The two locator keys are removed without events; only the status removal may fire. The
		// progress bar then advances by 100 × dedicatedProgressRange.
		removeMetadata( "BEST VISIBLE LOCATOR UHD", false );
		removeMetadata( "BEST VISIBLE LOCATOR", false );
		removeMetadata( "BEST VISIBLE LOCATOR STATUS", bFireEvent );
		
		RvProgressBar.incrementProgress( progressBar, 100. * dedicatedProgressRange );
	}
	
	public void assignBestVisibleLocators( RvLocator[] locators, boolean bFireEvent )
	{
		// Clearing first ensures no stale slot survives. The given locators are then stored with
		// status CUSTOM.
		clearBestVisibleLocators(false,null,0);
		setBestVisibleLocators( locators, "CUSTOM", bFireEvent );
	}
	
	/**
	 * @param locators	will not try to update anything and return if argument
	 * {@code locators} doesn't point to any object or is empty
	 *
	 * @param bFireEvent
	 */
	public void setBestVisibleLocators( @Nullable RvLocator[] locators, boolean bFireEvent )
	{
		// Each value is the locator name, a comma, and its position converted into this element's
		// project and written as real coordinates; getLocatorName reads back the part before the
		// comma. At most one event fires: the UHD entry fires when present, and the standard entry
		// only when there is no UHD one.
		if( RvUtil.isNullOrEmpty( locators ) ){
			return;
		}
		boolean[] fireEvents = new boolean[2];
		fireEvents[1]	= ( locators[1] != null );			// UHD, fire if non-null
		fireEvents[0]	= ( !fireEvents[1] && locators[0] != null );// standard, fire if non-null and above is false
		String[] keys	= new String[2];
		keys[0]			= "BEST VISIBLE LOCATOR";
		keys[1]			= "BEST VISIBLE LOCATOR UHD";
		
    	for( int i=0; i<2; i++ ){
		    RvLocator loc = locators[i];
		    if( loc != null ) {
				Point3d position = RvProjectManager.getPoint(loc.position(), loc.getRelatedProject(), getRelatedProject());
			    addMetadata(keys[i], loc.name() + "," + RvIoBinaryRV3D.writeCoordinatesMotorToReal(position), fireEvents[i]);
		    }
	    }
	}
	
	public void setBestVisibleLocators( RvLocator[] locators, String status, boolean bFireEvent )
	{
		// The locators are written without events; only the status write carries bFireEvent.
		setBestVisibleLocators(locators,false);
		addMetadata( "BEST VISIBLE LOCATOR STATUS", status, bFireEvent );
	}
	
	/**
	 * @param imposedLocator
	 * @param imposedPointInSightInDataSys optional argument
	 * @return
	 */
	public LocateInfo getBestLocateInfo( RvLocator imposedLocator, Point3d imposedPointInSightInDataSys ) {
		if( imposedLocator == null ) {
			return null;
		}
		IRvProject project	= imposedLocator.getProject();
		// Projects that are missing, restricted or invalid give no locate info.
		if( project == null
				|| project.isRestrictedAccess()
				|| ! project.isValid() ) {
			return null;
		}
		// When no point is imposed, the target defaults to the box center in the data system; a
		// missing center is logged and gives null.
		Point3d pointAt	= imposedPointInSightInDataSys;
		if( pointAt == null ) {
			Point3f pt	= getCenterBB();
			if( pt == null ) {
				Rvlog.logger.error( "item " + getName()
						+ ": unable to show item in pov because item bounding box is not correctly set" );
				return null;
			}
			pointAt = new Point3d(getCenterBB());
		}
		
		
		Double	fov	= null;
		
		LocateInfo locateInfo = new LocateInfo();
		locateInfo.m_locator	= imposedLocator;
		locateInfo.m_dFOV		= fov;
		locateInfo.m_ptTarget	= pointAt;
		locateInfo.m_project	= getRelatedProject();
		
		return locateInfo;
	}
	
	public void locateOnKeyPlan() {
		RvAppState as = RvAppState.getCurrent();
		
		// Drawing on the top view is switched on first, with events, so the element is visible
		// once the key plan shows it.
		if( !isDrawnOnTopView()){
			setDrawnOnTopView(true, true);
		}
		
		RvSiteStructureNode parentNode = null;
		RvSiteStructure siteStructure = getRelatedSiteStructure();
		if( siteStructure == null || siteStructure.getRoot() == null ) {
			return;
		}
		
		RvBoundingBox bb = getBoundingBox();
		if( ! RvBoundingBox.isValid(bb) ) {
			return;
		}
		
		// lowest node with point of views intersecting the item
		RvSiteStructureNode[]	lowestAltiNodePtr	= new RvSiteStructureNode[1];
		lowestAltiNodePtr[0]	= null;
		RvMutable.Double	lowestAlti	= new RvMutable.Double( Double.POSITIVE_INFINITY );
		// Among nodes that hold points of view and whose box intersects the element's, the one
		// with the lowest minimum Y wins. The first of equal minima is kept.
		siteStructure.getRoot().forAllNodesRecursiveIncludingMe( node -> {
			RvBoundingBox nodeBB	= node.getBoundingBox();
			if( node.nbPointOfViewItems() > 0
					&& RvBoundingBox.isValid(nodeBB)
					&& bb.intersects_raw(nodeBB) ){
				double alti	= nodeBB.min().y;
				if( alti < lowestAlti.get() ){
					lowestAlti.set(alti);
					lowestAltiNodePtr[0] = node;
				}
			}
			return( true );
		});
		parentNode	= lowestAltiNodePtr[0];
		
		// otherwise use the node of the currently displayed ortho panel.
		if( parentNode == null ) {
			// The fallback is the site node of the currently displayed ortho panel, if there is
			// one.
			RvPanelOrtho pnlOrtho	= RvUtil.defaultIfNull(as.siteNodeContainer(), RvSiteNodeContainer::panelOrtho, null );
			if( pnlOrtho != null ){
				parentNode = pnlOrtho.siteStructureNode();
			}
		}
		
		// Without any node the key plan cannot be positioned, so the method stops here.
		if(parentNode==null)
			return;// done because parent is necessary in next lines.
		
		Point3d objectCenter = null;
		RvBoundingBox b3d = getBoundingBox();
		if( !RvBoundingBox.isValid(b3d) ) {
			String	sError	= MessageFormat.format( "item {0}: unable to locate item in keyplan because item bounding box is not correctly set",
													getName() );
			Rvlog.logger.error(sError);
			return;
		}
		objectCenter	= b3d.center();

		// Selection runs in this order: clear everything, select the node, move the site container
		// to it centred on the object, fire the node-selection change on the node's project, and
		// finally select this element.
		RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
		RvSelectionManager.getCurrent().deselectAllElements();
		
		selectionManager.setSelectedSiteStructureNode(parentNode);
		IRvProject	relatedProject	= RvProjectManager.getRelatedProject( parentNode );
		
		if( as.siteNodeContainer() != null ){
			as.siteNodeContainer().goToSiteLevel( parentNode, objectCenter, getRelatedProject(), true );
		}
		
		relatedProject.getSiteStructure().fireEventSiteStructureNodeSelectionModified( parentNode );
		
		
		RvSelectionManager.getCurrent().selectElement( this );
		
		return;
	}
	

	
	/*
	 * ===============================================
	 * ==========  IO
	 * ===============================================
	 */
	
	public abstract void exportPDMS (List<String> lines,
									 int level,
									 RvDEElement parent,
									 Mat4d matTotalTransformation,
									 String rvElementId,
									 boolean bIsSubElement );
	
	public abstract void exportRVM (	List<String> lines,
										int level,
										RvDEElement parent,
										ArrayList<Color> colorList,
										Mat4d matTotalTransformation);
	
	public List<Pair<String, String>> getExportProperties(String stype) {
		return null;
	}
	
	/**
	 * Tells if the element can be used in clash detection.
	 *
	 * @return {@code false} by default.
	 */
	public boolean canBeUsedInClashDetection(){
		return false;
	}
	
	/**
	 * Moves reference properties, in data system, so that the pivot ends up at position
	 * {@code absoluteStartPosition}.
	 *
	 * @param refProps                 the old properties before current element geometrical modification.
	 * @param absoluteStartPosition  must be in data system.
	 * @return
	 */
	public RvConfigurationManager moveReferencePropertiesTo( @NotNull RvConfigurationManager refProps,
															@NotNull Point3f absoluteStartPosition ) {
		
		// The translation moves the pivot position computed from refProps onto
		// absoluteStartPosition. A pivot at (1,2,3) with a target of (4,2,3) gives a move of
		// (3,0,0).
		Point3f		absoluteInvariant	= getAbsolutePivotPosition( refProps );
		Mat4f		matPlacementToStart	= RvMatrixTransformation.createIdentityMatrix_4f();
		matPlacementToStart.setTranslation( RvUtilGeom.vecteur( absoluteInvariant, absoluteStartPosition ) );
		
		return moveReferenceProperties( refProps, matPlacementToStart );
	}
	
	/**
	 * @return a copy of the reference properties refProps whose placement (MATRIX, MYMTX and its inverse) is moved by
	 * 	matPlacement, in the data system
	 */
	public RvConfigurationManager moveReferenceProperties( @NotNull RvConfigurationManager refProps, @NotNull Mat4f matPlacement ){
		// The copy gets MATRIX and MYMTX premultiplied by matPlacement, so the move happens in the
		// data system. MYMTX INVERSE is recomputed only when refProps had it and the moved MYMTX
		// is a matrix.
		RvConfigurationManager movedProps = new RvConfigurationManager( refProps );
		for( String key : new String[]{ "MATRIX", "MYMTX" } ){
			if( refProps.getConfigurationItem( key ) instanceof Mat4f ){
				movedProps.setConfigurationItem( key, RvMatrixTransformation.prod( matPlacement, (Mat4f)refProps.getConfigurationItem( key ) ) );
			}
		}
		if( refProps.containsConfigurationItem( "MYMTX INVERSE" ) && movedProps.getConfigurationItem( "MYMTX" ) instanceof Mat4f ){
			movedProps.setConfigurationItem( "MYMTX INVERSE", RvMatrixTransformation.invert( (Mat4f)movedProps.getConfigurationItem( "MYMTX" ) ) );
		}
		return movedProps;
	}
	
	public Point3f getAbsolutePivotPosition( @NotNull RvConfigurationManager refProps ){
		// The pivot's data position uses MAT_DELTA applied after MATRIX, that is, the placement
		// reached during the manipulation. Returns null when no pivot is stored.
		RvPivot refPivot = (RvPivot)refProps.getConfigurationItem( "PIVOT" );
		if( refPivot == null ){
			return null;
		}
		Mat4f matInnerToDataRef = (Mat4f)refProps.getConfigurationItem( "MATRIX" );
		Mat4f matDelta = (Mat4f)refProps.getConfigurationItem( "MAT_DELTA" );

		Mat4f matInnerToData = RvMatrixTransformation.prod( matDelta, matInnerToDataRef);

		Point3f pivotPos = refPivot.getPositionInDataSystem( matInnerToData );

		return(pivotPos);
	}
	
	
	
	public boolean isInRecycleBin() {
		// Walks up to the topmost group. The element is in the recycle bin when that root group
		// carries the RecycleBin system id.
		RvDEItemGroup parent = (RvDEItemGroup)getParent();
		if( parent == null ) {
			return( false );
		}
		while( parent.getParent() != null ) {
			parent = parent.getParent();
		}
		if( parent.getSystemGroupId() == SystemGroup.RecycleBin.id() ) {
			return( true );
		}
		return( false );
	}
	
	
	public int systemGroupDepth (SystemGroup systemGroup){
		// Depth is 0 when this element is the group itself, 1 for its direct parent, counting
		// upward, and -1 when no ancestor matches.
		if( this instanceof RvDEItemGroup && systemGroup.is( (RvDEItemGroup)this ) ){
			return 0;// is itself
		}
		RvDEItemGroup	parent	= (RvDEItemGroup)getParent();
		int level = 1;
		while( parent != null ) {
			if( systemGroup.is(parent) ){
				return level;
			}
			else {
				parent = parent.getParent();
				level ++;
			}
		}
		return -1;// not found
	}
	
	public EditableState enabledUnlessInRecycleBin() {
		return( isInRecycleBin()
				? EditableState.DISABLED
				: EditableState.ENABLED );
	}
	
	
	public void copyTo( RvDEItemGroup destinationGroup ){
		throw new UnsupportedOperationException( "An error occurred while copying the element: Unsupported element type" );
	}
	
	/**
	 * Move the current item to the given group
	 * @param destinationGroup
	 * @return a bool depending on the status of the transfer
	 */
	public boolean moveTo( @NotNull RvDEItemGroup destinationGroup ){
		throw new UnsupportedOperationException( "An error occurred while copying the element: Unsupported element type" );
	}
	
	private Displayable createDisplayable( @NotNull Attachment att ){
		Attachment.AttachmentType pathType = att.getType();
		// Only image, video and URL attachments become displayables. Other types give null, which
		// allDisplayables filters out.
		switch( pathType ){
			case IMAGE:
				return new Picture( att, this );
			case VIDEO:
				return new Video( att, this );
			case URL:
				return new URLType(att,this);
			default:
				// other types are ignored
				return null;
		}
	}
	

	public BufferedImage loadSafely( Path path, InputStream inputStream ) {
		try {
			// The image format is found from the path. A load failure is logged and gives null.
			ImageFileExt ext = ImageFileExt.find( path );
			return RvUtilImage.load( inputStream, ext, ImageResource.AcceptedMode.ANY, true);
		} catch (IOException e) {
			String str = "Cannot load safely with the given parameter";
			Rvlog.logError( str, e );
		}
		return null;
	}
	
	public File getImageFile( Path path ) {
		File f = path.toFile();
		// A relative path is resolved under the project's data directory, in a folder named by
		// this element's id: id 42 and img/a.png give <dir>/42/img/a.png. Returns null when there
		// is no project or the file does not exist.
		if( ! f.isAbsolute() ){
			if( m_project == null ){
					Rvlog.logger.error( "Item " + getName() + " is attached to no project (not allowed)");
				return null;
			}
			String strDE = m_project.getDEDirectory();
			String strID = Long.toString( id() );
			String strPath = path.toString();
			f = Paths.get( strDE, strID, strPath ).toFile();
		}
		if(!f.exists()) {
			return null;
		}
		return f;
	}
	
	private Path getTransientPath(){
		
		if( this instanceof RvDEItem ){
			RvDEItem item = (RvDEItem)this;
			return( item.getTransientPath() );
		}
		if( this instanceof RvDEItemGroup ){
			RvDEItemGroup group = (RvDEItemGroup)this;
			return( group.getTransientPath() );
		}
		return( null );/* not found */
	}
	
	public Path getTextureRootPath() {
		// Transient elements use the transient path of the item or group; every other case returns
		// null here.
		if( RvDE.isTransient(this) ){
			return getTransientPath();
		}
		else if( getRelatedProject() == null ) {
			if( RvAppState.getCurrent() != null ) {
				Rvlog.logger.debug( "Item " + getName() + " is attached to no project (not allowed)");
			}
			return null;
		}
		return null;
	}
	
	private Path determineAttachmentsPath() {
		Object md = this.getMetadata("ATTACHED_FILE");
		// The file name comes from the ATTACHED_FILE metadata, or else is af<id>.json (af42.json
		// for id 42). It is always resolved in the AttachedFiles folder of the main project's data
		// directory, whichever project the element belongs to.
		String fileName = (md == null ? "af" + id() + ".json" : md.toString());
		
		RvProject		project		= (RvProject) RvProjectManager.getCurrent().getMainProject();
		Path			jsonFolder	= project
				.getDE().dirDE().resolve("AttachedFiles");
		Path 			jsonAttachmentFile = jsonFolder.resolve(fileName);
		
		return jsonAttachmentFile;
	}
	
	/**
	 * Loads attachments filenames json file.
	 */
	public synchronized void loadAttachments() {
		try {
			// synchronized serialises loads on this element. Errors are logged and leave the field
			// as it was.
			m_attachments = RvUtilParsing.readJson( determineAttachmentsPath(), Attachments.class );
		} catch ( Exception e ) {
			Rvlog.errorf( e.getMessage() );
		}
	}
	
	/**
	 * Exports attachments filenames to json file.
	 * @return
	 */
	public boolean exportAttachedFilesJson() {
		Path jsonPath = determineAttachmentsPath();
		// On a successful export, the file name is recorded in ATTACHED_FILE so later loads find
		// the same file.
		if(Attachments.exportAttachedFiles(jsonPath, m_attachments)) {
			String fileName = jsonPath.getFileName().toString();
			addMetadata("ATTACHED_FILE", fileName, true);
			return true;
		}
		return false;
	}
	
	/**
	 * Removes the JSON from the disk and the metadata pointing to it from the item.
	 * @return
	 */
	public boolean removeJSONAttachment() {
		// The metadata entry is removed only when a file was actually deleted.
		if( RvUtilFile.deleteFileIfExists(  determineAttachmentsPath().toFile()  )) {
			this.removeMetadata("ATTACHED_FILE", true);
			return true;
		}
		return false;
	}
	
	/**
	 * @return the attached multimedia loaded from the json file
	 */
	public Collection<Displayable> allDisplayables() {
		if( m_attachments != null){
			// Reads the loaded list without triggering a load, so the result is empty before any
			// load.
			return this.m_attachments.getPaths().stream().map(this::createDisplayable)
					.filter( Objects::nonNull )
					.toList();
		}
		return Collections.emptyList();
	}
	
	/**
	 * Get the first attachment
	 * <p>The first attachment has priority over all the other ones
	 * for now only images and videos are considered</p>
	 * @return
	 */
	protected Displayable getFirstDisplayableAttachment() {
		if (getAttachments() == null) return null;
		// Takes the first image or video attachment, loading the list through getAttachments if
		// needed.
		Attachment attachment = m_attachments.getFirstAttachment(
				Attachment.AttachmentType.IMAGE, Attachment.AttachmentType.VIDEO);
		if (attachment == null) return null;
		return createDisplayable(attachment);
	}
	
	/**
	 * Properties every element exposes, each carrying the TypeField returned by getTypeField.
	 * HYPERLINK and COLOR are also scriptable under their own names with this class as provider.
	 */
	public enum ElementProperty implements IProperty {
		DRAWN(TypeField.BOOLEAN),
		DRAWN_IN_3D(TypeField.BOOLEAN),
		DRAWN_IN_MAP(TypeField.BOOLEAN),
		STATIC_GEOMETRY(TypeField.BOOLEAN),
		@IProperty.Scriptable( aliases = "HYPERLINK", providerClass = RvDEElement.class ) HYPERLINK(TypeField.HYPERPATH),
		@IProperty.Scriptable( aliases = "COLOR", providerClass = RvDEElement.class ) COLOR(TypeField.COLOR),
		TRANSPARENCY(TypeField.PERCENTAGE_SIMPLE), CENTER_TRANSLATE(TypeField.BUTTON),
		CENTER_PIVOT(TypeField.POSITION3),
		EULER_ANGLES_PIVOT(TypeField.ANGLE3),
		POS_MAX(TypeField.POSITION3), POS_MIN(TypeField.POSITION3),
		SHOW_PHOTO_VIEWER( TypeField.BUTTON);
		
		private TypeField m_typeField;
		
		ElementProperty( TypeField typeField ){
			m_typeField = typeField;
		}
		
		@Override
		public TypeField getTypeField(){
			return m_typeField;
		}
	}

}
