/*
 * Models a camera-like snapshot as a point-like item: its center is the eye, a stored point in
 * sight fixes the viewing direction through an orthonormal local frame, and a field of view plus
 * an optional hooked locator name complete it. Creation runs as a three-stage click sequence
 * (tripod, eye, target); in ortho panels the eye is placed automatically above the tripod. The
 * same state is saved and restored both as tagged text lines and as a versioned binary record, and
 * each load ends with calculateInnerFields and setFullyCreated(true). When selected, the item
 * draws a frustum and overlay handles. It can also render an image from its best locator or be
 * turned into a virtual station.
 */
package object.misc;

import algo.primitives.RvFrustum;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem.ItemProperty;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import demolition.RvVirtualStationBuilder;

import io.LocSourceType;
import io.obj.RvWriterOBJ;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;

import object.obj3d.lines.RvLineEigenVertexManager;
import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvPointBaseItem;

import org.apache.commons.io.output.StringBuilderWriter;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.LineAttributes;

import pov.RvLocator;
import pov.RvLocatorHelper;
import pov.panoramic.ErrorCodes;
import pov.panoramic.RvProjector;

import properties.IProperty;
import properties.TypeField;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.appearance.RvBasicAppearanceManager;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvDisplayManagerTopView2D;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvDEItemShapeManager;
import view.gen.RvPanel;
import view.gen.RvPanelActionHelper;
import view.ortho.RvPanelOrtho;

/**
 * Point-like item whose local frame is rebuilt from the eye (center) and the point in sight each
 * time setPointInSight runs, so the local -Z axis is the viewing direction.
 */
public class RvSnapshotItem extends RvPointBaseItem {

    /**
     * Identifier returned by classId().
     */
    public static final int classId = 1002;

    /**
     * Offset added along y to a clicked ground point in ortho panels to get the eye; moveVertex
     * subtracts the same value to place the tripod back under the eye.
     */
    private static final double HUMAIN_EYE_HEIGHT = 1.7;
    /**
     * Returned by getShapeScaleAdaptor. In non-top views the frustum size is its inverse (1 / 0.1
     * = 10), and getManipulatorSize gives 0.1 * 2.2 = 0.22.
     */
    private static final float localRadius = 0.1f;
    /**
     * Full view angle used as an angle in radians (the frustum falls back to Math.PI / 4 when it
     * is 0, and takes half of it per axis).
     */
    private double m_fov;
    /**
     * A non-empty name makes isAvailableInPOV true, which picks this locator in
     * getBestVisibleLocator and hides the item in checkIfShouldBeDisplayedPrivate.
     */
    @Nullable
    private String m_hookedLocatorName = null;
    /**
     * updateStructureAtGivenStage_finish reports full creation only when m_nbClicks equals this
     * value exactly.
     */
    protected final static int nbClicksNeededForCreation = 3;   //3 clicks
    /**
     * Raised by incrementNbClicks, including the extra call addVertex makes in ortho panels when
     * it fills the eye automatically.
     */
    protected int m_nbClicks = 0;
    /**
     * Creation progress from 0 to 3, returned by nbVertices; moveVertex ignores indices at or
     * above it, and setFullyCreated(true) forces it to 3.
     */
    protected int m_nbVertices = 0;
    /**
     * Ground point under the eye in the data system. It is set by the first creation click or by
     * moving the eye in an ortho panel, and it is neither written nor read by the description or
     * binary methods.
     */
    private Point3d m_trepied;
    /**
     * Target in the data system; getPointInSight returns null until it is set.
     */
    private Point3d m_pointInSightInDataSys;

    /**
     * A hooked snapshot returns the hooked locator by exact name lookup, which may be null if no
     * locator has that name; only unhooked snapshots fall back to the inherited choice. A missing
     * project or site structure gives null.
     */
    @Override
    public RvLocator getBestVisibleLocator(boolean bAllowUHDs, boolean bCalculateIfMissing, boolean bFireEvent) {
        RvProject relatedProject = getRelatedProject();
        if (relatedProject == null) {
            return null;
        }

        RvSiteStructure siteStructure = relatedProject.getSiteStructure();
        if (siteStructure == null) {
            return null;
        }

        if(isAvailableInPOV()){
            return siteStructure.getLocator(m_hookedLocatorName);
        }

        return super.getBestVisibleLocator(bAllowUHDs, bCalculateIfMissing, bFireEvent);
    }
    
    public double fieldOfView() {
        return m_fov;
    }

    public void setFieldOfView(double fov) {
        m_fov = fov;
    }

    /**
     * return the point in sight at the middle of the screen
     *
     * @param bInLocalSystem
     * @return
     */
    public Point3f getPointInSight(boolean bInLocalSystem) {
        if (m_pointInSightInDataSys == null) {
            return null;
        }

        if (!bInLocalSystem) {
            return new Point3f(m_pointInSightInDataSys);
        } else {
            Point3f pointInSight = new Point3f(m_pointInSightInDataSys);    //on continue a manipuler des float meme en interne
            Mat4f mtxInv = getTransformationMatrixInverseByRef();
            mtxInv.transform(pointInSight);
            return pointInSight;
        }
    }

    /**
     * In the local system the result is (0,0,-1), matching setPointInSight, which sets the local Z
     * axis to minus the viewing direction; otherwise the item transform maps it to world space.
     */
    public Vector3f getTowards(boolean bInLocalSystem) {
        Vector3f towards = new Vector3f(0, 0, -1);
        if (!bInLocalSystem) {
            Mat4f mtx = getTransformationMatrixByRef();
            mtx.transform(towards);
        }

        return towards;
    }

    //maintient de la direction
    public void setPointInSight(Point3d pointInSight) {

        // The point is stored before any check, so it is kept even when an early return below
        // leaves the orientation unchanged.
        m_pointInSightInDataSys = new Point3d(pointInSight);    //pointInSight passe en parametre est en Cloud pour interface, mais stocke en interne en CloudSys
        //on definit une Frame orthonormale dont axisZ = -towards
        Vector3f axisZ = RvUtilGeom.vecteurUnitaire(getCenter(), new Point3f(m_pointInSightInDataSys));
        // With no derivable direction, the previous local-to-world matrix stays in place.
        if (axisZ == null) {
            return;
        }
        axisZ.negate();

        Vector3f axisY = RvUtilGeom.axisYf();
        Vector3f axisX = RvUtilGeom.produitVectoriel(axisY, axisZ);
        // A null cross product also leaves the old matrix in place.
        if (axisX == null) {
            return;
        }

        // Y x Z has length sin(angle) when the sight line is not horizontal, so it must be
        // normalized for the frame to stay orthonormal.
        axisX.normalize();
        // Recomputing Y from Z and X makes the up axis tilt with the sight line instead of staying
        // world-vertical.
        axisY = RvUtilGeom.produitVectoriel(axisZ, axisX);
        axisY.normalize();

        Mat4f matLocalToWorld = RvMatrixTransformation.getTransformationMatrix(getCenter(), axisX, axisY, axisZ);
        setLocalToWorldTransformMatrix_DUM(matLocalToWorld);
    }

    public RvSnapshotItem() {
    }

    /**
     * New snapshots start in item group 0 and render as points.
     */
    public RvSnapshotItem(RvAppState appState, RvProject project) {
        super(appState, project);
        setItemGroupId_insideCurrentProject(0L, false);
        setPointLike(true);
    }

    @Override
    public void setProject(RvAppState appState, RvProject project) {
        // Point-like mode is set again after the inherited project assignment so the item keeps
        // rendering as a point.
        super.setProject(appState, project);
        setPointLike(true);
    }

    /**
     * @param eye
     * @param pointInSight
     * @param fov
     * @param locatorName le nom du locator auquel ce snapshot est attaché
     */
    public void set_DUM(Point3d eye, Point3d pointInSight, double fov, @Nullable String locatorName) {
        this.setCenter_raw(eye.x, eye.y, eye.z, false);
        setPointInSight(pointInSight);
        setFieldOfView(fov);
        m_hookedLocatorName = locatorName;
    }

    @Override
    public float getShapeScaleAdaptor() {
        return localRadius;
    }

    @Override
    public Object createGeometryInstance() {
        return null;
    }

    /**
     * tracer le frustum + segment de la ligne trepied -> eye
     *
     * @param canvas
     * @return
     */
    @Override
    public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas) {
        if ((canvas != null) && (m_isValid)) {

            boolean isSelected = belongsToCurrentSelection();
            if (!isSelected) {
                return null;
            }

            BranchGroup satelliteBG = new BranchGroup();
            Mat4f matFromShapeToData = getCopyMatrixFromShapeToData();
            Mat4f matFromDataToShape = new Mat4f(matFromShapeToData);
            matFromDataToShape.invert();
            float scaleFromUnitToInner = getShapeScaleAdaptor();
            // With the 0.1 adaptor this is 10, which undoes the shape scaling so the frustum keeps
            // a fixed size in non-top views.
            double scaleFromInnerToUnit = 1.0f / scaleFromUnitToInner;
            //tracer un frustum dans la vue
            double size = 1.0;
            // Top views size the frustum with the configured annotation size instead; the cast
            // requires that configuration value to be a Double.
            if (canvas.panel().frameType() == RvAppState.FrameType.TOP_VIEW) {
                size *= (double) (appState().configurationManager().getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE"));

            } else {
                size *= scaleFromInnerToUnit;
            }

            // Example: fov 0 and size 10 give half angles of PI/8 (22.5 degrees), a back clip at
            // 10 and a front clip at 1.
            double fov = (m_fov != 0) ? m_fov : Math.PI / 4;
            double backClipDistance = size;
            double frontClipDistance = 0.1d * size;
            // The local towards vector is used because the frustum is drawn in the item's own
            // frame.
            Vector3d direction = new Vector3d(getTowards(true));
            Point3d eye = new Point3d();

            Vector3d up = RvUtilGeom.axisY();
            double halfThetaX = 0.5d * fov;
            double halfThetaY = halfThetaX;
            RvFrustum frustum = new RvFrustum(eye, direction, up, halfThetaX, halfThetaY, frontClipDistance, backClipDistance);

            Appearance ap = new Appearance();
            LineAttributes la = new LineAttributes();
            la.setLineWidth(2.0f);
            ap.setLineAttributes(la);
            satelliteBG.addChild(frustum.createShape(ap, getBasisColor()));

            //tracer segment trepied->center
            if (m_trepied != null) {
                List<Point3f> calculatedVerticesLocal = new ArrayList<>();

                Point3f P = new Point3f(m_trepied);
                matFromDataToShape.transform(P);
                calculatedVerticesLocal.add(new Point3f(P));

                P = new Point3f(getCenter());
                matFromDataToShape.transform(P);
                calculatedVerticesLocal.add(P);

                RvLineItem.addLineShapes(satelliteBG, canvas, calculatedVerticesLocal,
                        false, isSelected(), isHovered(), isPickable(), getBehaviorType(canvas != null ? canvas.panel() : null), getBasisColor());
            }

            // tracer les lignes aimantees du plan
            RvEditContextManager.addMagnetSupportShapes(satelliteBG, canvas, isSelected(), isHovered(), getBehaviorType(canvas.panel()), getBasisColor(), matFromDataToShape, getRelatedProject());
            return satelliteBG;
        }
        return null;
    }

    @Override
    public RvDEItemShapeManager createAndFillShapeManager(RvCanvas3D canvas, Object referenceElement) {
        RvDEItemShapeManager mgrShapeBG = super.createAndFillShapeManager(canvas, referenceElement);
        BranchGroup bg = mgrShapeBG.itemBranchGroup;

        if (!m_isValid) {
            return mgrShapeBG;
        }
        
        boolean isSelected = belongsToCurrentSelection();
        boolean isHovered = isHoveredOrBelongsToHoveredAssembly();

        String appKey = "POI";
        if (isSelected) {
            appKey += " SELECTED";
        } else if (isHovered) {
            appKey += " SELECTED";
        } else {
            appKey += " UNSELECTED";
        }

        Appearance app = RvBasicAppearanceManager.getAppearance(appKey, canvas);
        // Fallback size from the configured annotation size, overridden in ortho panels that have
        // a display manager.
        double defaultSize = radiusWhenPointLike();
        double scaleFactor = 1;
        if (mgrShapeBG.canvas.panel() instanceof RvPanelOrtho) {
            RvPanelOrtho panelOrtho = (RvPanelOrtho) mgrShapeBG.canvas.panel();
            RvDisplayManagerTopView2D displayMgr = panelOrtho.getDisplayManager();
            if (displayMgr != null) {
                scaleFactor = displayMgr.displayAnnotationScaleFactor();
                defaultSize = displayMgr.getItemPointDisplaySize();
            } else {
                Rvlog.logger.debug("C pas un peu chelou que panelOrtho.getDisplayManager() soit null ?");
            }
        }
        addBilboardShape(canvas, null/**
                 * null => new pos in parcours
                 */
                , scaleFactor, defaultSize, defaultSize, app, mgrShapeBG);
        return mgrShapeBG;
    }

    @Override
    public boolean requiresBoundingBoxDisplayWhenSelectedOrHovered() {
        return false;
    }

    @Override
    public double radiusWhenPointLike() {
        return (double) (appState().configurationManager().getConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE"));
    }

    @Override
    public boolean updateAppearance(RvDEItemShapeManager mgrShapeBG) {
        return false;
    }

    @Override
    public boolean updateShapeManager(RvDEItemShapeManager mgrShapeBG, int actionMask) {
        return false;
    }

    @Override
    public void resumeGhostMode() {
    }

    @Override
    public Point3f getCopyVertex(int i, boolean bInLocalSystem) {
        if (!isValid()) {
            return null;
        }
        
        return i == 0 ? getCenter(bInLocalSystem) : i == 1 ? getPointInSight(bInLocalSystem) : null;
    }

    @Override
    public int nbVertices() {
        return m_nbVertices;
    }

    /**
     * *************************************************************************
     * **
     * DRAWING
     * **
     * *************************************************************************
     */
    /**
     * draw the handles, the eye and the line of sight
     *
     * @param canvas
     * @param draw
     */
    @Override
    public void drawOverlay(RvCanvas3D canvas, Graphics2D draw) {
        RvSelectionManager selectionMgr = RvSelectionManager.getCurrent();
        boolean bIsEditable = isCurrentlyEditable(canvas.panel(), false, true);
        Color colSelected = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", getBasisColor(), null, canvas);
        Color colLocked = Color.DARK_GRAY;
        Color colCenter = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.UNSELECTED, "", getBasisColor(), null, canvas);
        RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
        {
            Point3d Pcommun = null;
            IRvProject myProject = getRelatedProject();
            if (isSelected() && isValid()) {
                Color poigneeFillColor = colLocked;
                Color poigneeContourColor = Color.WHITE;
                // Non-editable items keep the dark gray fill with a white outline; editable ones
                // use the basis color outline and selected-vertex fill.
                if (bIsEditable) {
                    poigneeContourColor = getBasisColor();
                    poigneeFillColor = colSelected;
                }

                //poigenes
                if (!editContextManager.mouseIsDragged) {
                    Pcommun = IRvProject.data2Common(getPointInSight(false), myProject);
                    RvUtilJava2D.drawCircleVertex(Pcommun, selectedVertexIndex() == 2 ? 12 : 6, canvas, draw, poigneeContourColor, poigneeFillColor,
                            true, true, selectedVertexIndex() == 2 ? RvDisplay3DManager.fillCompositeSelected : RvDisplay3DManager.fillComposite);
                }

                //centreGravite
                Point3f center = getCenter();
                Point3d centerCommun = IRvProject.data2Common(center, myProject);
                RvUtilJava2D.drawCircleVertex(centerCommun, 3, canvas, draw, colLocked, colCenter,
                        true, true, RvDisplay3DManager.fillComposite);

                //ligne de visee
                Point3d pointInSightCommun = IRvProject.data2Common(getPointInSight(false), myProject);
                // The sight line is drawn only when the point in sight converts to common
                // coordinates.
                if (pointInSightCommun != null) {
                    RvUtilJava2D.drawSegment(centerCommun.x, centerCommun.y, centerCommun.z, pointInSightCommun.x, pointInSightCommun.y, pointInSightCommun.z, false, false, 0, true, true,
                            RvLineEigenVertexManager.hedgePaint, RvLineEigenVertexManager.hedgePaint, null, RvLineEigenVertexManager.hedgeStroke, null, RvLineEigenVertexManager.hedgeComposite, canvas, draw);
                }
            }

            super.drawOverlay(canvas, draw);
        }
    }

    @Override
    public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas) {
        switch (editContextManager.actionType) {
            case TRANSLATE:
            case ROTATE:
                return false;
            default:
                return true;
        }
    }

    @Override
    public void addVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Point3d pt, Vector3d clickedDirection, RvLocator locator, boolean bRecalculateShape) {
        //0)le trepied, 1)le centreGravite, 2) le but
        Point3d PinDataSys = IRvProject.common2Data(pt, getRelatedProject());
        if (m_nbVertices == 0) {
            // The tripod is copied before PinDataSys is raised by the eye height, so the later
            // change does not reach it.
            m_trepied = new Point3d(PinDataSys);

            m_nbVertices++;

            //hypothese d'une hauteur d'oeil moyenne
            if (canvas.panel() != null && canvas.panel() instanceof RvPanelOrtho) {
                //ajouter la hauteur que d'un standard d'oeil
                PinDataSys.y += HUMAIN_EYE_HEIGHT;
                setValueDirect(ItemProperty.CENTER, PinDataSys, false);
                m_nbVertices++;
                //remplissage auto du 2eme vertex: EYE
                incrementNbClicks();
            }
        } else if (m_nbVertices == 1) {
            RvCartesianSystem currCartesian = RvSelectionManager.getCartesianFromCurrentSystemToData(getRelatedProject());
            // The eye comes from the raw click, constrained relative to the tripod in the current
            // cartesian system; the converted PinDataSys is discarded here.
            PinDataSys = RvEditContextManager.getConstrainedCoordinates(new Point3f(pt), new Point3f(m_trepied), currCartesian, false, true, false, false);
            setValueDirect(ItemProperty.CENTER, PinDataSys, false);
            m_nbVertices++;
        } else if (m_nbVertices == 2) {
            // Example in an ortho panel: eye (0,1.7,0) and click (3,0,4) give a direction that,
            // with y zeroed and normalized, is (0.6,0,0.8), so the target becomes (0.6,1.7,0.8),
            // one unit from the eye at eye height.
            Vector3d dirInDataSys = RvUtilGeom.vecteurUnitaire(getCenter(), PinDataSys);
            if (dirInDataSys == null) {
                return;
            }

            if (canvas.panel() != null && canvas.panel() instanceof RvPanelOrtho) {
                //contrainte dir laterale nulle
                dirInDataSys.y = 0;
                // A click straight above or below the eye leaves no horizontal direction, so the
                // stage does not advance.
                if (dirInDataSys.lengthSquared() == 0) {
                    return;
                }

                dirInDataSys.normalize();

                Point3d pointInSightInDataSys = RvUtilGeom.additionne(getCenter(), dirInDataSys);
                setPointInSight(pointInSightInDataSys);
                m_nbVertices++;
                makeShapeObsolete();
            } else {
                // Other panels aim at the clicked point directly, keeping any height difference.
                setPointInSight(PinDataSys);
                m_nbVertices++;
                makeShapeObsolete();
            }
        }

    }

    @Override
    public void moveVertex(RvEditContextManager editContextManager, RvCanvas3D canvas, Point3d toThisPosition, int i, RvLocator locator, boolean bRecalculateShape) {

        if ((i == -1) || (i >= nbVertices())) {
            return;
        }

        //0)le trepied, 1)le centreGravite, 2) le but
        Point3d PinDataSys = IRvProject.common2Data(toThisPosition, getRelatedProject());

        boolean bSomethingWasDone = false;
        if (i == 0) {
            //rien, trepied pas editable
        } else if (i == 1) {

            // In ortho panels the eye is raised by the eye height and the tripod is set directly
            // beneath it, creating the tripod if none exists.
            if (canvas.panel() != null && canvas.panel() instanceof RvPanelOrtho) {
                //ajouter la hauteur que d'un standard d'oeil
                PinDataSys.y += HUMAIN_EYE_HEIGHT;
                setValueDirect(ItemProperty.CENTER, PinDataSys, false);
                // The tripod is created here when missing, e.g. on a loaded snapshot.
                if (m_trepied == null) {
                    m_trepied = new Point3d();
                }
                m_trepied.x = PinDataSys.x;
                m_trepied.y = PinDataSys.y - HUMAIN_EYE_HEIGHT;
                m_trepied.z = PinDataSys.z;

                bSomethingWasDone = true;
            } else if (m_trepied != null) {
                RvCartesianSystem currCartesian = RvSelectionManager.getCartesianFromCurrentSystemToData(getRelatedProject());
                PinDataSys = RvEditContextManager.getConstrainedCoordinates(new Point3f(toThisPosition), new Point3f(m_trepied), currCartesian, false, true, false, false);
                setValueDirect(ItemProperty.CENTER, PinDataSys, false);
                bSomethingWasDone = true;
            }

        } else if (i == 2) //le but
        {
            Vector3d dirInDataSys = RvUtilGeom.vecteurUnitaire(getCenter(), PinDataSys);
            if (dirInDataSys != null) {
                boolean bOk = true;
                if (canvas.panel() != null && canvas.panel() instanceof RvPanelOrtho) {
                    //contrainte dir laterale nulle
                    dirInDataSys.y = 0;
                    if (dirInDataSys.lengthSquared() != 0) {
                        dirInDataSys.normalize();
                        PinDataSys = RvUtilGeom.additionne(getCenter(), dirInDataSys);
                    } else {
                        bOk = false;
                    }
                }

                if (bOk) {
                    setPointInSight(PinDataSys);
                    bSomethingWasDone = true;
                }

            }

        }

        // The shape is rebuilt only when a vertex actually changed.
        if (bSomethingWasDone) {
            makeShapeObsolete();
        }

    }

    @Override
    public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix) {
        if (!isValid()) {
            return -1;
        }

        IRvProject myProject = getRelatedProject();
        double d2pix;
        double dmin2pix = Double.POSITIVE_INFINITY;
        int imin = -1;
        d2pix = RvCanvas3DHelper.pointIsHovered(mouseX, mouseY, IRvProject.data2Common(getCenter(false), myProject), canvas, distanceThresholdPix);
        if (d2pix < dmin2pix) {
            dmin2pix = d2pix;
            imin = 1;
        }
        d2pix = RvCanvas3DHelper.pointIsHovered(mouseX, mouseY, IRvProject.data2Common(getPointInSight(false), myProject), canvas, distanceThresholdPix);
        if (d2pix < dmin2pix) {
            dmin2pix = d2pix;
            imin = 2;
        }

        return imin;

    }

    @Override
    public int selectedVertexIndex() {
        return selectedVertexIndex_default();
    }

    @Override
    public void incrementNbClicks() {
        m_nbClicks++;
    }

    @Override
    public boolean updateStructureAtGivenStage_finish(String stageKey, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
        boolean bIsNowFullyCreatedByThisAction = false;
        if (m_nbClicks == nbClicksNeededForCreation) {
            bIsNowFullyCreatedByThisAction = true;
        }

        return bIsNowFullyCreatedByThisAction;
    }

    @Override
    public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas,
            RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
            Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
        boolean bSomethingWasDone = false;
        Vector3d clickedDirection = srcCanvas.getClickedDirection(me.mouseX, me.mouseY, null);
        Vector3d pivotClickedDirection = srcCanvas.getClickedDirection(mousePosPivotX, mousePosPivotY, null);
        addVertex(editContextManager, srcCanvas, clickedPoint, clickedDirection, locator, false);
        bSomethingWasDone = true;

        calculateInnerFields();

        return bSomethingWasDone;
    }

    @Override
    public boolean updateStructureAtGivenStage_createModeMoveVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas,
            RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
            Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
        boolean bSomethingWasDone = false;
        moveVertex(editContextManager, srcCanvas, clickedPoint, nbVertices() - 1, locator, false);
        bSomethingWasDone = true;

        calculateInnerFields();

        return bSomethingWasDone;
    }

    @Override
    public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, RvCanvas3D srcCanvas,
            RvPanelActionHelper.RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
            Point3d clickedPoint, boolean bIsAPointOfTheCloud, RvLocator locator) {
        boolean bSomethingWasDone = false;
        if (selectedVertexIndex() == -1) {
            return bSomethingWasDone;
        }

        moveVertex(editContextManager, srcCanvas, clickedPoint, selectedVertexIndex(), locator, false);
        return bSomethingWasDone;
    }

    @Override
    public void setInsertVertexMode(boolean val) {
        return;
    }

    @Override
    public void write3D(RvWriterOBJ writer, Mat4d matDataToCS) {
    }

    //read from gui
    @Override
    public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
        m_hookedLocatorName = null;
        Point3f pointInSight = null;
        for (String line : lines) {
            //split::
            String[] tmpSplit = line.split("::");
            String tag = tmpSplit[0];
            String dataStr = "";
            // A line split into more or fewer than two parts yields an empty value.
            if (tmpSplit.length == 2) {
                dataStr = tmpSplit[1];
            }

            switch (tag) {
                case "POINT IN SIGHT NATIVE": {
                    pointInSight = new Point3f(RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr));
                    break;
                }
                case "POINT IN SIGHT": {
                    // legacy format: the point is relative to the source locator, which is also the eye
                    RvLocator locator = siteStructure != null ? siteStructure.getLocator(m_srcLocatorName) : null;
                    // The legacy tag reads the point relative to the source locator and puts the
                    // eye at that locator's position, or at the origin when the locator cannot be
                    // found.
                    pointInSight = new Point3f(RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr, locator));
                    setCenter_raw(locator != null ? new Point3f(locator.position()) : new Point3f(), false);
                    break;
                }
                case "FOV":
                    // The value keeps the space after "::", hence the trim; a non-numeric value
                    // throws NumberFormatException.
                    m_fov = Float.parseFloat(dataStr.trim());
                    break;
                case "HOOKED LOCATOR":
                    m_hookedLocatorName = dataStr.trim();
                    break;
                case "EYE NATIVE": {
                    setCenter_raw(RvIoBinaryRV3D.readCoordinatesRealToMotor(dataStr), false);
                    break;
                }
            }
        }
        if (pointInSight != null) {
            setPointInSight(new Point3d(pointInSight));
        }

        // An unhooked snapshot whose eye lies within geometryEpsilon of its source locator is
        // hooked to that locator.
        if (m_hookedLocatorName == null && this.m_srcLocatorName != null && siteStructure != null) {
            RvLocator loc = siteStructure.getLocatorWhetherStandardOrHighReso(this.m_srcLocatorName);
            Point3f p = getCenter();
            if (loc != null && p != null && RvUtilGeom.distance(loc.getCenter(), p) < RvAlgoSettings.geometryEpsilon) {
                this.m_hookedLocatorName = m_srcLocatorName;
            }
        }

        calculateInnerFields();
        // Marks creation complete, which also sets the vertex count to 3 so every handle can be
        // edited.
        setFullyCreated(true);

    }

    @Override
    public void setFullyCreated(boolean val) {
        super.setFullyCreated(val);
        if (val) {
            m_nbVertices = 3;
        }
    }

    @Override
    public List<String> getMyInnerDescription() {
        List<String> lines = new ArrayList<>();
        Point3f pointInSight = getPointInSight(false);
        if (!m_isValid || pointInSight == null) {
            return lines;
        }

        // The reader has no case for this tag and skips it.
        lines.add("COORD NATIVE:: 1");
        lines.add("FOV:: " + m_fov);

        lines.add("POINT IN SIGHT NATIVE:: "
                + RvIoBinaryRV3D.writeCoordinatesMotorToReal(pointInSight));

        lines.add("EYE NATIVE:: "
                + RvIoBinaryRV3D.writeCoordinatesMotorToReal(getCenter()));

        if (!RvUtil.isNullOrEmpty(m_hookedLocatorName)) {
            lines.add("HOOKED LOCATOR:: " + m_hookedLocatorName);
        }


        return lines;
    }

    @Override
    public String type() {
        return "Snapshot";
    }

       @Override
    public String contextDependentType(){
        return type() + (isAvailableInPOV()?"":"3D");
    }

    /**
     * *************************************************************************
     * **
     * STATISTICS
     * **
     * *************************************************************************
     */
    @Override
    public int nbPoints3DHR() {
        return 0;
    }

    @Override
    public int nbTriangles3DHR() {
        return 0;
    }

    @Override
    public int nbPoints3DInShape() {
        return 0;
    }

    @Override
    public int nbTriangles3DInShape() {
        return 0;
    }

    @Override
    public int classId() {
        return classId;
    }

    @Override
    public float getManipulatorSize() {
        RvBoundingBox bb = getBoundingBox();
        if (!RvBoundingBox.isValid(bb)) {
            return 0;
        }
        return localRadius * (2 + 0.2f);
    }

    @Override
    public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
        String formatVersion = params.getVersionIdSanitized();

        RvSiteStructure structure = getRelatedSiteStructure();
        RvLocator locator = ((structure != null) ? structure.getLocator(m_srcLocatorName) : null);
        Point3f pointInSight = getPointInSight(false);

        try {
            final DataOutputStream dataOut = params.getDataOut();
            switch (formatVersion) {
                case "v1.0":
                case "v1.1":
                case "v1.2":
                    try {
                        dataOut.writeUTF((m_hookedLocatorName != null) ? m_hookedLocatorName : "");
                        dataOut.writeFloat((float) m_fov);
                        RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(pointInSight.x, pointInSight.y, pointInSight.z, (params.getFormat().equals("light")?null:locator), dataOut);
                    } catch (Exception e) {
                        Rvlog.logger.error("Couldn't export snapshot: " + Rvlog.toString(e));
                    }
                    break;
                case "v1.3":
                default:
                    try {
                        dataOut.writeUTF((m_hookedLocatorName != null) ? m_hookedLocatorName : "");
                        dataOut.writeFloat((float) m_fov);
                        RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(getCenter(), null, dataOut);
                        RvIoBinaryRV3D.writeCoordinatesBinaryMotorToReal(pointInSight, null, dataOut);
                    } catch (Exception e) {
                        Rvlog.logger.error("Couldn't export snapshot: " + Rvlog.toString(e));
                    }

            }
        } catch (Exception e) {
            Rvlog.logger.error("Unable to write binary : " + e.getLocalizedMessage());
        }

    }

    @Override
    public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
        String formatVersion = ((versionId != null) ? versionId : "V1.0").trim().toLowerCase();

        Point3f position = new Point3f();
        Point3f pointInSight = new Point3f();

        RvSiteStructure siteStructure = (getRelatedProject() != null ? getRelatedProject().getRelatedSiteStructure() : null);

        try {
            switch (formatVersion) {
                case "v1.0":
                case "v1.1":
                case "v1.2":

                    // An empty name read here leaves the snapshot unhooked, because
                    // isAvailableInPOV tests for null or empty.
                    m_hookedLocatorName = dis.readUTF();
                    m_fov = dis.readFloat();
                    RvLocator locator = (!RvUtil.isNullOrEmpty(m_hookedLocatorName) && siteStructure != null)
                            ? siteStructure.getLocator(m_hookedLocatorName) : null;
                    RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, locator, pointInSight);
                    // Old records store no eye, so it is placed at the hooked locator's position
                    // or at the origin; the point was read relative to that same locator.
                    setCenter_raw((locator != null) ? new Point3f(locator.position()) : new Point3f(), false);
                    setPointInSight(new Point3d(pointInSight));
                    calculateInnerFields();
                    setFullyCreated(true);
                    return true;
                case "v1.3":
                default:
                    m_hookedLocatorName = dis.readUTF();
                    m_fov = dis.readFloat(); 
                    // The eye is read before the point in sight so setPointInSight builds the
                    // frame from the restored center.
                    RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, position);
                    setCenter_raw(position, false);
                    RvIoBinaryRV3D.readCoordinatesBinaryRealToMotor(dis, versionId, null, pointInSight);
                    setPointInSight(new Point3d(pointInSight));

                    calculateInnerFields();
                    setFullyCreated(true);
                    return true;
            }

        } catch (Exception e) {
            Rvlog.logger.error("error in readBinarySpecificData");
            Rvlog.logger.error(Rvlog.toString(e));
        }

        return false;
    }

    @Override
    public void calculateInnerFields() {
        if (!m_isValid) {
            return;
        }

        //transformation matrix
        setTransformationMatrix_DUM(getTransformationMatrixByRef());
        //bounding box
        m_innerBB = new RvBoundingBox();
        m_BB = new RvBoundingBox();
        m_innerBB.add(0.0, 0.0, 0.0);
        m_BB.add(getCenter());
        //importance of position update in octree
        updateModelOctreeLink();
    }

    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
        SnapshotProperty propPhoto = prop.as(SnapshotProperty.class);
        if (propPhoto != null) {
            return enabledUnlessInRecycleBin();
        }

        return super.isPropertyEditable(prop, context);
    }

    @Override
    public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents) {
        SnapshotProperty propPhoto = prop.as(SnapshotProperty.class);
        if (propPhoto == null) {
            makeShapeObsolete();
            return super.setValueDirect(prop, newValue, bFireEvents);
        }
        else{
            switch (propPhoto){
                case USE_POV :
                    //handled in panel
                    
                case TODO :    
                    return true;
                case USE_3D : 
                    return isInRecycleBin();
            }
        }

        Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
        return false;
    }

    @Override
    public Object getValue(IProperty prop) {
        SnapshotProperty propPhoto = prop.as(SnapshotProperty.class);
        if (propPhoto == null) {
            return super.getValue(prop);
        }

        switch (propPhoto) {
            case AVAILABLE_IN_POV:
                return isAvailableInPOV();
            case USE_POV:
            case USE_3D:
                return null;
        }

        Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
        return null;
    }

    //propriete logique "Renduisabilité en locations 360°"
    public boolean isAvailableInPOV() {
        return !RvUtil.isNullOrEmpty(m_hookedLocatorName);
    }
    

    /**
     * @return the locator to which this snapshot is hooked
     */
    public RvLocator getHookedLocator() {
        RvProject project = getRelatedProject();
        if (project == null) {
            return null;
        }
        RvSiteStructure siteStructure = project.getSiteStructure();
        if (siteStructure == null) {
            return null;
        }
        return m_hookedLocatorName == null ? null : siteStructure.getLocatorWhetherStandardOrHighReso(m_hookedLocatorName);
    }

    @Override
    public boolean canBeSelected(RvCanvas3D canvas) {
        return false;
    }

    /**
     * Renders into the given image from the best visible locator's best pack, looking from the
     * locator's common position toward the point in sight, with Y as up and the stored fov, and
     * reports progress through the consumer.
     */
    public void updateScreenShot(BufferedImage image, Consumer<Double> progressReport) {
        RvLocator srcLoc = getBestVisibleLocator(true, true, true);
        // placer l'image a la bonne direction
        Vector3d directionInComonSystem = RvUtilGeom.vecteurUnitaire(srcLoc.positionCommon(), new Point3f(IRvProject.data2Common(getPointInSight(false), getRelatedProject())));
        double fov = m_fov;
        RvLocatorHelper.updateVignette(image, srcLoc.getBestPack(), directionInComonSystem, RvUtilGeom.axisY(), fov, progressReport);
    }

    /**
     * Returns null when no locator is found; otherwise builds a width by height image from the
     * locator's pack using the same direction, up axis and fov as updateScreenShot.
     */
    public BufferedImage createScreenShot(int width, int height) {
        RvLocator srcLoc = getBestVisibleLocator(true, true, true);
        if (srcLoc == null) {
            return null;
        }
        // placer l'image a la bonne direction
        Vector3d directionInComonSystem = RvUtilGeom.vecteurUnitaire(srcLoc.positionCommon(), new Point3f(IRvProject.data2Common(getPointInSight(false), getRelatedProject())));
        double fov = m_fov;
        Point2i imageDimensions = new Point2i(width, height);
        return RvLocatorHelper.createVignetteAsync(srcLoc.getPack(), directionInComonSystem, RvUtilGeom.axisY(), fov, imageDimensions);
    }

    /**
     *
     * @return a report of the conversion, or an error message if it failed
     */
    public String convertToPOI() {
        IRvNotifProgress notif = NotificationsUtil.createAndAddNotification("Convert to POI");
        final StringBuilder result = new StringBuilder();
        try (PrintWriter writer = new PrintWriter(new StringBuilderWriter(result))) {
            RvVirtualStationBuilder vsb = RvVirtualStationBuilder.create(getRelatedProject(),
                    getInnerToCommonMatrix(), LocSourceType.POI,
                    RvDepthBuffer.ImageSize._8K, name(), true, false);
            vsb.setComment(comments())
                    .setHyperlink(hyperlink()).setZenith(true);
            boolean bcreateSuccess = vsb.createVirtualLocator(new RvProjector.ProjectionResult(null/* file */, null/* pack */, null/* finalDirection */, ErrorCodes.SUCCESS), null/* copyReporter */, notif);
            if (bcreateSuccess) {
                String newName = vsb.getLocator().name();
                if (RvVirtualStationBuilder.deleteOrHideItem(this, true)) {
                    writer.println("[Success] " + name() + " ==> " + newName);
                } else {
                    writer.println("[half-Success] " + name() + " => " + newName + ". But we couldn't destroy the POI.");
                }
            } else {
                writer.println("[FAILURE] " + name() + " wasn't able to create a new Virtual station.");
            }
        } catch (Exception e) {
            return String.format("[ERROR] there was an error converting %s(%s)", name(), e.getMessage());
        }
        return result.toString();
    }

    @Override
    protected boolean checkIfShouldBeDisplayedPrivate(@NotNull RvPanel panel) {
        if(isAvailableInPOV()) {
            return false;
        }
        
        return super.checkIfShouldBeDisplayedPrivate(panel);
    }
    // propri "Renduisabilité en locations 360°"   
    public static enum SnapshotProperty implements IProperty {
        AVAILABLE_IN_POV(TypeField.BOOLEAN), USE_POV(TypeField.BUTTON), USE_3D(TypeField.BUTTON), TODO(TypeField.STRING);

        private TypeField m_typeField;

        SnapshotProperty(TypeField typeField) {
            m_typeField = typeField;
        }

        @Override
        public TypeField getTypeField() {
            return m_typeField;
        }
    }
}
