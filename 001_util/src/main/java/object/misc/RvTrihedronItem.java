/*
 * Represents a small box-shaped scene item with drawn axes that also serves as a user-defined
 * coordinate system of its project. Two matrices are kept in step: the item's transformation
 * matrix (inner space to project data space) and the coordinate system's inner-to-parent matrix.
 * matchCStoItem derives the coordinate-system matrices from the item matrix. setMatInnerToParentCS
 * with its flag set, reached through the CS_CENTER and CS_EULER_ANGLES properties, moves the item
 * to match the coordinate system instead. calculateInnerFields rebuilds the local cube and its
 * data-space bounds, and the containment, distance and ray tests map points back through the
 * inverse matrix. The project is told about the coordinate system on full creation, rename, edits
 * and clear.
 */
package object.misc;

import algo.IRvRegion;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEBase;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.WriteBinaryParameters;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import object.obj3d.volumes.RvGenericBoxItem;

import org.jogamp.java3d.BranchGroup;

import pov.RvLocator;

import properties.IProperty;
import properties.IProperty.EditableState;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Reflect;

import tuples.Matrices.Mat3d;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Point3;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvManipulatorManager;
import ui.edition.RvManipulatorTranslate;

import util.RvTranslation;
import util.gen.RvBoundingBox;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvMetadataSet;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;

public class RvTrihedronItem extends RvDEItem implements IRvCoordinateSystem
{
    /**
     * Value handed out by classId() for every instance of this class.
     */
    public final static int classId = 1005;

    public static final boolean IS_COORDINATE_SYSTEM = true;
    /**
     * Vertex indices 0 to 7 are box corners from getCopyBoxCorner; indices 8 to 13 are face
     * centers from getCopyBoxCenter, shifted down by 8.
     */
    public final static int NB_STRUCTURE_VERTICES = 14; //8 box vertices + 6 center vertices
    /**
     * updateStructureAtGivenStage_finish compares m_nbClicks, raised by incrementNbClicks, against
     * this count to decide that interactive creation is complete.
     */
    protected static final int nbClicksNeededForCreation = 1;
    protected int m_nbClicks = 0;

    /**
     * Static, so createGeometryInstance returns this same shared object for every trihedron.
     */
    public static Object unitBoxGeometrie = RvGeometryManager.getGeometryInstance("PLAIN_BOX");
    /**
     * Edge length of the local cube centered on the origin; it is read from descriptions and
     * binary data, exported as SIZE, and calculateInnerFields turns a value of 0 into 0.01.
     */
    private float m_size = 0.15f;
    /**
     * Recomputed by calculateInnerFields from the transformation scale and the local box lengths.
     */
    protected float m_manipulatorSize;
    /**
     * Gates getCenter, the hover test and the geometric queries, which return null, -1, false,
     * 1e10 or EXCLUDED while it is false.
     */
    protected boolean m_isValid = false; //becomes true at least when initialised with a matrix or setCenter

    //properties of the coordinate system
    protected IRvCoordinateSystem.CoordinateSystemType m_typeCoordinateSystem = IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED;
    /**
     * Recomputed as the inverse of m_matInnerToParentCS each time setMatInnerToParentCS replaces
     * that matrix; both start as identity.
     */
    protected Mat4d m_matParentToInnerCS = RvMatrixTransformation.getIdentity4d();
    protected Mat4d m_matInnerToParentCS = RvMatrixTransformation.getIdentity4d();
    /**
     * Opaque value held for the IRvCoordinateSystem user-data accessors and not read anywhere else
     * in this class.
     */
    protected Object m_userData;

    /*----------------------------------------------------------------------------------------------*/
    /* creating methods                                                                             */
    /*----------------------------------------------------------------------------------------------*/

    /** creation from a coordinate system */
    public static RvTrihedronItem createFromCS(RvCoordinateSystem cs, RvGroupStructureNode activeGroupNode)
    {
        // The new item belongs to the project of the group it will be added to.
        RvProject activeProject = activeGroupNode.getRelatedProject();
        RvTrihedronItem newTrihedronItem = new RvTrihedronItem(RvAppState.getCurrent(), activeProject);
        // setCS needs the project set by the constructor, because it converts the coordinate
        // system from its source project into this project's data space.
        newTrihedronItem.setCS(cs, cs.getSystemName());
        // Finalized before insertion, so the matrices and bounds are ready when processAddItem and
        // the ITEM_ADDED listeners see the item.
        newTrihedronItem.doneCreating_DUM();
        activeProject.getDE().processAddItem(newTrihedronItem,                     //item being added
                                             activeGroupNode); //parent activeItem
        // The event is fired only after processAddItem has attached the item under the group node.
        activeGroupNode.structure().fireEvent(RvDEItemEvent.Type.ITEM_ADDED, //type of event
                                              activeGroupNode,               //parent activeItem
                                              false,                               //!isleafAdded
                                              newTrihedronItem);                   //item being added
        return newTrihedronItem;
    }

    /** Set the final new interactively-edited parameters, after interactive creation or modification*/
    @Override
    public void doneCreating_DUM()
    {
        // Without a project there is no parent coordinate system to convert into, so this step is
        // skipped.
        if(getRelatedProject() != null)
            matchCStoItem(); // it calls calculateInnerFields
        calculateInnerFields(); // in any case (matchCStoItem is not always called)
        // setFullyCreated(true) registers the coordinate system with the project, so the matrices
        // and bounds computed above must already be current.
        setFullyCreated(true);
    }

    @Override
    public void setFullyCreated(boolean val)
    {
        // Registration happens only when turning the flag on, for a USER_DEFINED type, with a
        // project; setFullyCreated(false) passes straight to the superclass.
        if(val && m_typeCoordinateSystem == IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED && getRelatedProject()!= null)
        {
            if(getRelatedProject()!=null)
            {
                // Resyncs the coordinate-system matrices from the item matrix so the project
                // registers current values.
                matchCStoItem();
                addMeAsUserDefinedCoordinateSystem();
            }
        }
        super.setFullyCreated(val);
    }

    /** addMeAsUserDefinedCoordinateSystem */
    public void addMeAsUserDefinedCoordinateSystem()
    {
        // With no project there is nowhere to register, so the type is left untouched as well.
        if(getRelatedProject() == null)
            return;
        // Calling this directly turns a trihedron of any other type into USER_DEFINED.
        m_typeCoordinateSystem = IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED;
        getRelatedProject().addLocalCoordinateSystem(this, //trihedron that defines the new USER_DEFINED system
                true,       //bRefresh
                true);      //bInformWorld
    }

    /** setName */
    @Override
    public boolean name(String s, boolean bFireEvent)
    {
        if(!super.name(s, bFireEvent)) // true value is returned only when the name changed
            return false;
        // The project refreshes its entry only after a real rename, and only for user-defined
        // systems.
        if(m_typeCoordinateSystem == IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED && getRelatedProject() != null)
            getRelatedProject().updateUserDefinedCoordinateSystem(this, //tri that select the user defined coordinate system
                    true,   //bRefreshUndoRedoComboBox
                    true);  //bInformWorld
        return true;
    }

    /** clear */
    @Override
    public void clear(boolean bUpdateModelOctree)
    {
        // The project entry is removed before the superclass clears the item.
        if(getRelatedProject() != null && m_typeCoordinateSystem == IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED)
            getRelatedProject().removeUserDefinedCoordinateSystem(this,                     //tri that select the user defined coordinate system
                    true,                  //bRefreshUndoRedoComboBox
                    true);                 //bInformWorld
        super.clear(bUpdateModelOctree);
    }




    /*----------------------------------------------------------------------------------------------*/
    /* methods                                                                                      */
    /*----------------------------------------------------------------------------------------------*/

    /** constructor */
    public RvTrihedronItem(){}

    /** constructor */
    public RvTrihedronItem(RvAppState appState, RvProject project)
    {
        super(appState, project);
        setItemGroupId_insideCurrentProject(0, false);
        // setProject calls the same initialization, so an item built with the no-argument
        // constructor and attached later gets the same defaults.
        initializeCustomFields();
    }

    /** setProject */
    @Override
    public void setProject(RvAppState appState, RvProject project)
    {
        super.setProject(appState, project);
        initializeCustomFields();
    }

    /** initializeCustomFields */
    @Override
    public void initializeCustomFields()
    {
        synchronizeParametersWithAppState(false);
        // Half transparency is applied without informing listeners.
        setTransparency(0.5f, false);
    }

    @Override
    public void acknowledgeStructureModificationDone()
    {
        // After an interactive structure edit the coordinate system follows the item before the
        // superclass finishes the edit.
        if(getRelatedProject() != null)
            matchCStoItem();
        super.acknowledgeStructureModificationDone();
    }

    @Override
    public void finishMatrixModified()
    {
        // After a matrix edit the coordinate-system matrices are rederived from the new item
        // matrix.
        if(getRelatedProject() != null)
            matchCStoItem();
        super.finishMatrixModified();
    }

    @Override
    public void calculateInnerFields()
    {
        // A zero size occurs when a description has no SIZE line, because parsing starts from 0;
        // the small fallback keeps the box non-degenerate.
        if(m_size == 0)
            m_size = 0.01f;
        setTransformationMatrix_DUM(getTransformationMatrix());
        Mat4f myMtx = getTransformationMatrix();
        m_innerBB = new RvBoundingBox();
        m_BB      = new RvBoundingBox();
        // Example: m_size 0.15 gives a local cube from -0.075 to 0.075 on every axis.
        double halfSize=m_size/2.0f;
        m_innerBB.add(-halfSize, -halfSize, -halfSize);
        m_innerBB.add(halfSize, halfSize, halfSize);
        Point3f P = new Point3f();
        // m_BB becomes the axis-aligned data-space box around the 8 transformed corners, so for a
        // rotated item it is larger than the cube itself.
        for(int i=0; i<8;i++)
        {
            P.set(m_innerBB.corner(i));
            myMtx.transform(P);
            m_BB.add(P);
        }
        // The size is 10 × scale × min(lengthX, max(lengthY, lengthZ)); for the cube all three
        // lengths equal m_size, so scale 1 and m_size 0.15 give 1.5.
        if(m_BB.isValid())
            m_manipulatorSize = 10.0f*getTransformationScale()*(float)Math.min(m_innerBB.lengthX(), Math.max(m_innerBB.lengthY(),m_innerBB.lengthZ()));

        // The return value is ignored; only the side effect of the check is wanted.
        isFullyCreated();  //check if fully created and trigger Creation event.

        updateModelOctreeLink();
    }

    /**
     * The shape scale follows the cube size.
     */
    @Override
    public float getShapeScaleAdaptor(){return m_size;}






    @Override
    public Object createGeometryInstance()
    {
        return unitBoxGeometrie;
    }

    @Override
    public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas)
    {
        // Without a canvas no satellite geometry is built.
        if(canvas == null) return null;

        BranchGroup satelliteBG = new BranchGroup();
        //-------------translate local2motor to the center of the box, as the origin of the manipulator
        RvCartesianSystem cartesian = new RvCartesianSystem(RvTransformations.MATRIX_REAL2MOTOR);
        // Axis length scales with the cube size: m_size 0.15 gives 15.
        BranchGroup trihedre = RvManipulatorTranslate.getShape(cartesian, //RvCartesianSystem cs,
                m_size*100.0f, //float axeLength,
                RvManipulatorManager.colAxisX_real,
                RvManipulatorManager.colAxisY_real,
                RvManipulatorManager.colAxisZ_real,
                true, true, true, true, true, true,
                null,
                canvas);
        trihedre.setUserData(this); //will be needed for picking
        satelliteBG.addChild(trihedre);

        return satelliteBG;
    }

    /*----------------------------------------------------------------------------------------------*/
    @Override
    public boolean isValid(){return m_isValid;}
    @Override
    public Point3f getCenter()
    {
        // Callers get null until a center or matrix has been set.
        if(!m_isValid)
            return null;
        return (super.getCenter());
    }

    @Override
    public boolean setCenter_raw(Point3 pt, boolean bInformWorld)
    {
        // A null point marks the item invalid and reports no change; each numeric overload marks
        // it valid before delegating.
        if(pt == null)
        {
            m_isValid = false;
            return false;
        }
        // Forwards to the double overload, which sets the valid flag.
        return setCenter_raw(pt.xd(), pt.yd(), pt.zd(), bInformWorld);
    }

    @Override
    public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld)
    {
        m_isValid = true;
        return super.setCenter_raw(x, y, z, bInformWorld);
    }

    @Override
    public boolean setCenter_raw(double x, double y, double z, boolean bInformWorld)
    {
        m_isValid = true;
        return super.setCenter_raw(x, y, z, bInformWorld);
    }

    /*----------------------------------------------------------------------------------------------*/
    /** getBoundingInfluence */
    @Override
    public RvBoundingBox getBoundingInfluence()
    {
        // Returns null for an invalid box; otherwise the box grows by one unit on every side, so 0
        // to 0.15 on an axis becomes -1 to 1.15.
        RvBoundingBox BB = getBoundingBox();
        if(!RvBoundingBox.isValid(BB)) return null;
        BB.enhance(1); // adds the unit value in the 6 directions X/Y/Z positive and negative
        return BB;
    }

    /*----------------------------------------------------------------------------------------------*/
    /** check if the current state requires a point of the cloud, or if not possible (like the trihedron ). */
    @Override
    public boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D srcCanvas)
    {
        // A trihedron needs no cloud point while a manipulator is being dragged; otherwise its
        // placing click expects one.
        if(editContextManager != null && editContextManager.isSomeManipulatorActive())
            return false;
        return true;
    }

    /** launch the update fo the number of clicks,  */
    @Override
    public void incrementNbClicks()
    {
        m_nbClicks++;
    }

    @Override
    public boolean updateStructureAtGivenStage_finish(String stageKey,
            RvEditContextManager editContextManager,
            RvCanvas3D srcCanvas,
            RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
            Point3d clickedPoint,
            boolean bIsAPointOfTheCloud, RvLocator locator)
    {
        boolean bIsNowFullyCreatedByThisAction = false;
        // With one click required, the first counted click completes creation; any later count no
        // longer equals 1 and returns false.
        if(m_nbClicks == nbClicksNeededForCreation)
            bIsNowFullyCreatedByThisAction = true;
        return bIsNowFullyCreatedByThisAction;
    }

    @Override
    public boolean updateStructureAtGivenStage_createModeCreateVertex(RvEditContextManager editContextManager,
                                                                      RvCanvas3D srcCanvas,
                                                                      RvPanelMouseEvent me, int mousePosPivotX, int mousePosPivotY,
                                                                      Point3d clickedPoint,
                                                                      boolean bIsAPointOfTheCloud, RvLocator locator)
    {
        // The clicked point comes in common space and is converted to this project's data space
        // before it becomes the center; the bounds are then rebuilt.
        Point3d pt = IRvProject.common2Data(clickedPoint, getRelatedProject());
        setValueDirect(ItemProperty.CENTER, pt, false);
        calculateInnerFields();
        return true;
    }

    /** partial version, specific to each item: the vetex vIndex, having initial coordinates P, must be modified (with movements added) */
    @Override
    public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager,
                                                                  RvCanvas3D srcCanvas, RvPanelMouseEvent me,
                                                                  int mousePosPivotX, int mousePosPivotY,
                                                                  Point3d clickedPoint, boolean bIsAPointOfTheCloud,
                                                                  RvLocator locator)
    {
        // -1 means no vertex is selected; whichever vertex is selected, the whole item is moved by
        // setting its center.
        int selInd = selectedVertexIndex();
        if(selInd == -1)
            return false;

        // A trihedron that was never placed cannot be dragged.
        if(!m_isValid) // not initialized yet
            return false;

        Point3d pt = IRvProject.common2Data(clickedPoint, getRelatedProject());
        // Unlike create mode, no calculateInnerFields call follows here.
        setValueDirect(ItemProperty.CENTER, pt, false);
        return true;
    }

    /** Instantiate/import/populate the inner fields of the item with the parameters given by a description (read from a file, a clipboard (copy/pasted), etc.*/
    @Override
    public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
    {
        String tmpSplit[];
        // Reset so that a description without a SIZE line leaves 0, which calculateInnerFields
        // replaces with 0.01.
        m_size = 0;
        // Starts from identity, so axis or translation lines that are missing keep their identity
        // values.
        Mat4f mtx = new Mat4f();
        mtx.setIdentity();
        for (String line : lines)
        {
            // Each line has the form TAG::data; for example "SIZE:: 0.15" gives tag "SIZE" and
            // data " 0.15", which trim turns into 0.15. Unknown tags are ignored, and a line
            // without exactly one separator gets an empty data string.
            tmpSplit = line.split("::");
            String tag = tmpSplit[0];
            String dataStr = tmpSplit.length == 2 ? tmpSplit[1] : "";

            switch (tag)
            {
                case "AXIS X":
                case "AXIS Y":
                case "AXIS Z":
                case "TRANSLATION":
                    // Matrix lines pass the whole split array so feedMatrix can read the tag
                    // itself.
                    RvMatrixTransformation.feedMatrix(tmpSplit, mtx); //feed the matrix of the trihedron from the description
                    break;
                // Float.parseFloat throws NumberFormatException for an empty or non-numeric value,
                // and nothing here catches it.
                case "SIZE":      m_size = Float.parseFloat(dataStr.trim()); break;
            }
        }
        // Marked valid even when no matrix line was present, leaving the item at identity.
        m_isValid = true;

        setTransformationMatrix_DUM(mtx);
        // Finishing creation recomputes the bounds and registers the coordinate system, as after
        // interactive creation.
        doneCreating_DUM();
    }
    /*------------------------------------------------------------------------------------------*/

    /** getMyInnerDescription for file-writing, clipboard copying, etc. */
    @Override
    public List<String> getMyInnerDescription()
    {
        List<String> lines = RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrixByRef());
        // Uses the same SIZE tag and separator that instantiateInnerFieldsWithThisDescription
        // parses; the space after the separator is removed there by trim.
        lines.add("SIZE:: " + m_size);

        return lines;
    }

    @Override
    public void resumeGhostMode()
    {
    }

    @Override
    public void setInsertVertexMode(boolean val)
    {
        // Only the flag is stored.
        m_bInsertVertexModeIsOn = val;
    }

    @Override
    public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix)
    {
        // Only the center is hoverable; it is converted from data to common space for the
        // screen-distance test, and a finite distance within the threshold returns vertex 0.
        if(!m_isValid) return -1;
        if(RvCanvas3DHelper.pointIsHovered(mouseX, mouseY,
                IRvProject.data2Common(getCenter(), getRelatedProject()),
                canvas, distanceThresholdPix) != Double.POSITIVE_INFINITY)
            return 0; //the center
        return -1;
    }

    /** return the number of selectable vertices*/
    @Override
    public int nbVertices()
    {
        // Every vertex index from 0 to 13 is valid for getCopyVertex.
        return NB_STRUCTURE_VERTICES;
    }

    /** copy (well, rather get I think) a given vertex. If bLocalSystem is true, the coordinates are the ones dans dans le repere local. */
    @Override
    public Point3f getCopyVertex(int i, boolean bInLocalSystem)
    {
        // Example: i = 11 selects face center 3, which is (0, 0, +half) in local space.
        if(i<0 || i>=NB_STRUCTURE_VERTICES)
            return null;
        Point3f P = (i<8) ? getCopyBoxCorner(i, bInLocalSystem) : getCopyBoxCenter(i-8, bInLocalSystem);
        return P;
    }

    /**
     * getCopyBoxCorner
     * @param cornerInd: between 0 and 7
     * @param bInLocalSystem: if true, the coordinates are the ones dans dans le repere local.
     */
    private Point3f getCopyBoxCorner(int cornerInd, boolean bInLocalSystem)
    {
        Mat4f       myMtx = getTransformationMatrix();
        float halfSize = 0.5f * m_size;
        // Equal half extents on all three axes, because the item is a cube.
        Point3f Plocal = RvGenericBoxItem.getLocalBoxCorner(cornerInd, halfSize, halfSize, halfSize);
        // Data-space coordinates are produced only when asked for and when a matrix exists.
        if(!bInLocalSystem && myMtx != null)
            myMtx.transform(Plocal);
        return Plocal;
    }

    private Point3f getCopyBoxCenter(int centerInd, boolean bInLocalSystem)
    {
        Mat4f       myMtx = getTransformationMatrix();
        float halfSize = 0.5f * m_size;
        Point3f Plocal = new Point3f();
        // Order of face centers: -X, +X, -Z, +Z, -Y, +Y. An index outside 0 to 5 leaves the
        // origin, but getCopyVertex only passes 0 to 5.
        if(centerInd==0)      Plocal.set(-halfSize,       0,       0);
        else if(centerInd==1) Plocal.set( halfSize,       0,       0);
        else if(centerInd==2) Plocal.set(      0,       0, -halfSize);
        else if(centerInd==3) Plocal.set(      0,       0,  halfSize);
        else if(centerInd==4) Plocal.set(      0, -halfSize,       0);
        else if(centerInd==5) Plocal.set(      0,  halfSize,       0);

        if(!bInLocalSystem && myMtx != null)
            myMtx.transform(Plocal);
        return Plocal;
    }

    /**
     * drawOverlay: 2D display of the coordinates of the center of the trihedron, when it is selected
     * @param canvas
     * @param draw
     */
    @Override
    public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
    {
        // The coordinate readout is drawn only for a selected item, in common space and expressed
        // in the currently selected coordinate system, before the superclass overlay.
        RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
        if(isSelected())
        {
            Point3d positionInCommonSys =  IRvProject.data2Common(getCenter(), getRelatedProject());
            RvUtilJava2D.drawCoordinatesInfo(positionInCommonSys,  //center of the trihedron in the commonCS
                    null,
                    selectionManager.getCopyCurrentCoordinateSystem(),   //current coordinate system
                    paramDraw2D(RvAppState.ElementStatus.SELECTED),         //draw2DParam
                    canvas,                                  //ICanvas for specific calculations
                    draw);
        }
        super.drawOverlay(canvas, draw);
    }

    /**
     * Manipulators always work in the item's local axes.
     */
    public boolean restrainManipulatorToLocalItemSystem(RvCanvas3D canvas){return true;}

    @Override
    public boolean contains_raw(double x, double y, double z)
    {
        if(!m_isValid) return false;
        // The point is mapped into local space with w = 1, so translation applies, and tested
        // against the local axis-aligned cube, which gives an exact test for a rotated item.
        Mat4f mtxInv = getTransformationMatrixInverseByRef();
        double xLocal = RvMatrixTransformation.getTransformedX(x, y, z, 1, mtxInv);
        double yLocal = RvMatrixTransformation.getTransformedY(x, y, z, 1, mtxInv);
        double zLocal = RvMatrixTransformation.getTransformedZ(x, y, z, 1, mtxInv);

        return(m_innerBB.contains_raw(xLocal, yLocal, zLocal));
    }

    @Override
    public double distanceToSigned_raw(double x, double y, double z)
    {
        // An invalid item reports a very large distance, so it counts as far from everything.
        if(!m_isValid) return 1e10;
        Mat4f mtxInv = getTransformationMatrixInverseByRef();
        double xLocal = RvMatrixTransformation.getTransformedX(x, y, z, 1, mtxInv);
        double yLocal = RvMatrixTransformation.getTransformedY(x, y, z, 1, mtxInv);
        double zLocal = RvMatrixTransformation.getTransformedZ(x, y, z, 1, mtxInv);

        return(m_innerBB.distanceToSigned_raw(xLocal, yLocal, zLocal));
    }

    /**
     * @param bb contains3_raw(): danger: if the BB is degenerated (zero volume), the calculation fails
     */
    @Override
    public IRvRegion.IntersectState contains3_raw(RvBoundingBox bb)
    {
        // Unlike contains_raw, the given box is tested against the data-space box m_BB, without
        // going to local space.
        return m_isValid ? m_BB.contains3_raw(bb) : IRvRegion.IntersectState.EXCLUDED;
    }

    @Override
    public boolean intersects_raw(RvBoundingBox bb)
    {
        // Like contains3_raw, this tests against the data-space box m_BB, which may be larger than
        // the rotated cube.
        return m_isValid ? m_BB.intersects_raw(bb) : false ;
    }

    /** return the surface element (here the triangle) intercepted first by a given ray defined by a point eye and a direction dir */
    @Override
    public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir)
    {
        if(!isValid()) return null;

        // The float inverse is copied into a double matrix to transform the double-precision ray
        // into local space.
        Mat4d mtxInv = new Mat4d(getTransformationMatrixInverseByRef());
        Point3d eyeLocal = RvMatrixTransformation.getTransformed(eye, mtxInv);
        Vector3d dirLocal = RvMatrixTransformation.getTransformed(dir, mtxInv);
        return m_innerBB.getRayCastedSurfaceElement_raw(eyeLocal, dirLocal);
    }
    /*----------------------------------------------------------------------------------------------------------*/


    /*----------------------------------------------------------------------------------------------*/
    /* access to properties of the object                                                           */
    /*----------------------------------------------------------------------------------------------*/
    @Reflect
    @Override
    public String type(){return "Trihedron";}

    /**
     * The context type is always the plain type.
     */
    @Override
    public String contextDependentType(){return type();}

    /*----------------------------------------------------------------------------------------------*/
    /** getNbHR points. returns 8 to represent a box */
    @Override
    public int nbPoints3DHR(){return 8;}

    /** getNbHR triangles. returns 0 to represent a trihedron */
    @Override
    public int nbTriangles3DHR(){return 0;}
    /** getNb points. returns 8 to represent a box */
    @Override
    public int nbPoints3DInShape(){return 8;}

    /** getNb triangles. returns 0 to represent a trihedron */
    @Override
    public int nbTriangles3DInShape(){return 0;}

    /** getClassId. returns 1005 to represent a trihedron */
    @Override
    public int classId(){return classId;}

    /*---- Clash detection/ Collision Detection -----*/
    @Override
    public boolean canBeUsedInClashDetection(){return false;}

    /*----------------------------------------------------------------------------------------------*/
    /*CSV : interaction with CSV text io                                              */
    /*----------------------------------------------------------------------------------------------*/

    @Override
    public Map<IProperty, String> getHeadersCSV()
    {
        Map<IProperty, String> vHeaders = super.getHeadersCSV();
        // Adds a SIZE column whose value getValuesAsMapStrings fills with m_size.
        vHeaders.put(TrihedronProperty.SIZE, RvTranslation.getString("Items.ttc.Hauteur"));

        return vHeaders;
    }

    @Override
    public Map<IProperty, String> getValuesAsMapStrings()
    {
        Map<IProperty, String> vValues = super.getValuesAsMapStrings();
        // Each CSV row gets the center followed by the cube size.
        addCenterToLineCSV(vValues);
        RvUtilFormat.addStringMapExport(TrihedronProperty.SIZE, m_size, vValues);
        return vValues;
    }
    /*----------------------------------------------------------------------------------------------*/
    /*      Binary files reading & writing                                                          */
    /*----------------------------------------------------------------------------------------------*/

    /** call the item fields binary writing */
    @Override
    public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
    {
        try
        {
            DataOutputStream dataOut = params.getDataOut();
            // The matrix is written first and the size second; readBinarySpecificData reads them
            // in the same order, so changing either side breaks files.
            RvMatrixTransformation.writeBinary(getTransformationMatrix(), dataOut, params.getVersionId(), params.getFormat());
            dataOut.writeFloat(m_size);
        }
        catch(Exception e){Rvlog.logger.error(Rvlog.toString(e));}
    }

    /** call the item fields binary reading */
    @Override
    public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
    {
        boolean bOk = false;
        Mat4f mtx = null;
        try
        {
            // The matrix block must be consumed before the size float, matching
            // writeBinarySpecificData.
            mtx = RvMatrixTransformation.readBinary(dis, false);
            m_size = dis.readFloat();
            bOk = true;

            //------------------set the transformation matrix------------
            if(bOk)
            {
                // If no matrix is returned, the existing matrix is kept but the item is still
                // marked valid.
                if(mtx != null)
                    setTransformationMatrix_DUM(mtx);
                m_isValid = true;
                doneCreating_DUM();
            }
        }
        catch(Exception e){Rvlog.logger.debug(Rvlog.toString(e));}

        // Returns false when reading throws; the exception is only logged at debug level.
        return bOk;
    }
    /*----------------------------------------------------------------------------------------------*/

    /*----------------------------------------------------------------------------------------------*/
    /* implementation of IRvCoordinateSystem interface (mostly by RvDEItem)                         */
    /*----------------------------------------------------------------------------------------------*/
    /*----------------------------------------------------------------------------------------------*/

    /*---------------------------- access to the CS image in space and to the CS parameters --------*/
    @Override
    public float getManipulatorSize(){ return m_manipulatorSize;}

    @Override
    public Mat4d getTransformInnerToParent()
    {
        // Returns the stored object itself, so a caller that changes it also changes this item
        // without updating the inverse.
        return m_matInnerToParentCS;
    }

    @Override
    public Mat4d getTransformParentToInner()
    {
        return m_matParentToInnerCS;
    }

    //--------------------------------------------------------------
    //--------- Methods updating the CS in other project  ----------

    @Override
    public void setMatInnerToParentCS(Mat4d matInnerToParentCS)
    {
        // The public entry point also moves the trihedron item onto the new coordinate system.
        setMatInnerToParentCS(matInnerToParentCS, //transformation for the inner-space of this RvTrihedronItem,
                true);    }

    protected void setMatInnerToParentCS(Mat4d matInnerToParentCS, boolean bTrihedronToo)
    {
        // Without a project the coordinate system has no parent, so nothing changes.
        if(getRelatedProject() == null)
            return;

        // Old values are read before the matrices are replaced so the change events below can
        // carry them.
        Vector3d rpyOld = (Vector3d) getValue(TrihedronProperty.CS_EULER_ANGLES);
        Point3d ptOld   = (Point3d) getValue(TrihedronProperty.CS_CENTER);
        Mat4d matOld   = (Mat4d)  getValue(TrihedronProperty.CS_MATRIX);

        m_matInnerToParentCS = matInnerToParentCS;
        // The inverse is recomputed together with the forward matrix.
        m_matParentToInnerCS = RvMatrixTransformation.invert(m_matInnerToParentCS);

        //also repercute the new encoded coordinate system to the parent project
        if(m_typeCoordinateSystem == IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED)
            getRelatedProject().updateUserDefinedCoordinateSystem(this, //tri that select the user defined coordinate system
                    true,   //bRefreshUndoRedoComboBox
                    true);  //bInformWorld


        // The derived CS properties are announced after the project has been updated.
        dispatchPropertyChange(TrihedronProperty.CS_MATRIX, matOld);
        dispatchPropertyChange(TrihedronProperty.CS_XML, null);
        dispatchPropertyChange(TrihedronProperty.CS_EULER_ANGLES, rpyOld);
        dispatchPropertyChange(TrihedronProperty.CS_CENTER, ptOld);

        if(bTrihedronToo)
        {
            //also update the RvTrihedronItem that encodes this coordinateSystem
            Mat4f oldMatrix = new Mat4f(getTransformationMatrix());
            // The inner-to-parent matrix is lifted to project data space for the parent of this
            // type and becomes the item matrix. matchCStoItem passes false so the
            // item-to-system-to-item loop stops here.
            Mat4d matInnerToDataProj = getRelatedProject().calculateMatInnerToAncestorCS(matInnerToParentCS,
                    m_typeCoordinateSystem.getParent());
            setTransformationMatrix_DUM(matInnerToDataProj);
            m_isValid = true;
            dispatchPropertyChange(ItemProperty.MATRIX, oldMatrix);
        }
        // Bounds and manipulator size are rebuilt whether or not the item itself moved.
        calculateInnerFields();
    }

    /** setCS: places this trihedron on the given coordinate system, expressed in the data space of this item's project */
    public void setCS(RvCoordinateSystem cs, String name)
    {
        // A null name falls back to the coordinate system's own name.
        if(name == null) name = cs.getSystemName();
        m_name = name;

        // Chain: the system's parent-to-inner matrix is widened to source data-to-inner and
        // inverted to inner-to-source-data. It is then premultiplied by the source-to-destination
        // transition, giving inner-to-destination-data for the item matrix.
        Mat4d mtxParentCSToInner = cs.getTransformParentToInner();
        IRvCoordinateSystem.CoordinateSystemType srcType = cs.getType();
        IRvProject projSource = cs.getProject();
        IRvProject projDest = getRelatedProject();

        Mat4d matDataProjSrcToInner = projSource.calculateMatDataProjectToInner(mtxParentCSToInner, srcType );
        Mat4d matInnerToDataProjSrc = RvMatrixTransformation.invert(matDataProjSrcToInner);
        Mat4d mtxSrcToDest = RvProjectManager.getTransitionMatrix(projSource, projDest);
        // In the product the inner-to-source step is applied first, then the project transition.
        Mat4d mtxInnerToDataProjDest = RvMatrixTransformation.prod(mtxSrcToDest, matInnerToDataProjSrc);
        setValueMatInnerToData(mtxInnerToDataProjDest);
    }

    protected void setValueMatInnerToData(Mat4d matInnerToDataProj)
    {
        // Calls the superclass setter, bypassing this class's override, so no CS events fire here;
        // syncCS sends them afterwards.
        super.setValueDirect(ItemProperty.MATRIX, matInnerToDataProj, false);
        m_isValid = true;
        syncCS();
    }

    private void matchCStoItem() // from item to coordinate system
    {
        // The item matrix maps inner space to project data space.
        Mat4d mtxInnerToDataProj = getTransformMatrix_4d();
        Mat4d matInnerToParentCS;
        if(getRelatedProject() == null)
            matInnerToParentCS = mtxInnerToDataProj;
        else
            matInnerToParentCS = getRelatedProject().calculateMatInnerToAncestorCS(
                    mtxInnerToDataProj,
                    m_typeCoordinateSystem.getParent());
        // false keeps setMatInnerToParentCS from writing the item matrix back while it is being
        // read from.
        setMatInnerToParentCS(matInnerToParentCS, false); //if true there could be a recursive call
    }

    /** syncCS. synchronisation de la transformation et du type de systeme par defaut. */
    private void syncCS()
    {
        // Old CS values are captured before matchCStoItem replaces them, so the events carry the
        // previous state.
        Vector3d rpyOld = (Vector3d) getValue(TrihedronProperty.CS_EULER_ANGLES);
        Point3d ptOld   = (Point3d) getValue(TrihedronProperty.CS_CENTER);
        Mat4d matOld   = (Mat4d)  getValue(TrihedronProperty.CS_MATRIX);

        // Any system placed with setCS becomes user-defined.
        m_typeCoordinateSystem = IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED;
        matchCStoItem();
        dispatchPropertyChange(TrihedronProperty.CS_XML, null);
        dispatchPropertyChange(TrihedronProperty.CS_EULER_ANGLES, rpyOld);
        dispatchPropertyChange(TrihedronProperty.CS_CENTER, ptOld);
        dispatchPropertyChange(TrihedronProperty.CS_MATRIX, matOld);
    }

    @Override
    public CoordinateSystemType getType()
    {
        return m_typeCoordinateSystem;
    }

    @Override
    public void setType(CoordinateSystemType type)
    {
        // Only stores the type; registering with the project happens in setFullyCreated or
        // addMeAsUserDefinedCoordinateSystem.
        m_typeCoordinateSystem = type;
    }

    @Override
    public Object getUserData()
    {
        return m_userData;
    }
    @Override
    public void setUserData(Object userData)
    {
        m_userData = userData;
    }

    @Override
    public RvMetadataSet getSafeMetadataSet()
    {
        return getMetadataSet();
    }
    @Override
    public void setSystemName(String val)
    {
        // Goes through name(), which also refreshes the project entry for a user-defined system.
        name(val, true);
    }

    @Override
    public String getSystemName()
    {
        return name();
    }

    @Override
    public IRvProject getProject()
    {
        return getRelatedProject();
    }

    @Override
    public void setProject(IRvProject project)
    {
        // Anything that is not an RvProject, null included, is ignored without error.
        if(!(project instanceof RvProject))
            return;
        m_project = (RvProject) project;
    }

    /*----------------------------------------------------------------------------------------------------------*/
    /*                                       properties administration                                          */
    /*----------------------------------------------------------------------------------------------------------*/

    @Override
    public Stream<IProperty> getAllPropertiesStream()
    {
        // Trihedron properties are listed after every inherited property.
        return Stream.concat(super.getAllPropertiesStream(),
                Stream.of(TrihedronProperty.values()));
    }

    @Override
    public EditableState isPropertyEditable(IProperty prop, Object context)
    {
        // Non-trihedron properties are decided by the superclass.
        TrihedronProperty propTri = prop.as(TrihedronProperty.class);
        if(propTri != null)
        {
            EditableState editable = EditableState.ENABLED;
            RvCoordinateSystem cs = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
            // The system counts as active when the current coordinate system has this item's name;
            // its center and angles are then disabled. A locked item makes every trihedron
            // property read-only.
            boolean bActive = cs != null && Objects.equals(cs.getSystemName(), m_name);
            switch(propTri)
            {
            case CS_CENTER:
            case CS_EULER_ANGLES:
                if(bActive)
                    editable = EditableState.DISABLED;
                break;
            default: break;
            }
            return isLocked() ? EditableState.READ_ONLY : editable;
        }
        else return super.isPropertyEditable(prop, context);
    }

    @Override
    public Object getValue(IProperty prop)
    {
        TrihedronProperty propTrihedron = prop.as(TrihedronProperty.class);
        if(propTrihedron == null)
            return super.getValue(prop);
        switch(propTrihedron)
        {
        case CS_CENTER:
        {
            Point3d csCenter = new Point3d();
            // The CS center is the inner origin mapped to common space; with no matrix it stays
            // (0, 0, 0).
            Mat4d mat = getInnerToCommon();
            if(mat != null)
                mat.transform(csCenter);
            return csCenter;
        }
        case CS_EULER_ANGLES:
            return RvMatrixTransformation.getRollPitchYaw(getInnerToCommon());
        case CS_MATRIX:
            // Returns the stored matrix itself, not a copy.
            return m_matInnerToParentCS;
        case CS_XML:
            return IRvCoordinateSystem.getMatProjectToInnerXML(this);
        default:
            // CS_AXISX, CS_AXISY, CS_AXISZ and SIZE reach this branch, which logs an error and
            // returns null.
            Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue("+prop+")");
            return null;
        }
    }


    @Override
    public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld)
    {
        TrihedronProperty propTrihedron = prop.as(TrihedronProperty.class);
        if(propTrihedron == null)
        {
            Object ptCenterCS = null;
            Object vEulerCS = null;
            // For these properties the item is marked valid, and the CS center and angles are read
            // before the change so events can report the old values.
            if(prop == ItemProperty.MATRIX || prop == ItemProperty.CENTER || prop == ItemProperty.EULER_ANGLES)
            {
                m_isValid = true;   //becomes true at least when initialised with a matrix or setCenter
                ptCenterCS = getValue(TrihedronProperty.CS_CENTER);
                vEulerCS = getValue(TrihedronProperty.CS_EULER_ANGLES);
            }
            boolean bModified = super.setValueDirect(prop, newValue, bInformWorld);
            // An unchanged value returns early without CS events.
            if(!bModified)
                return false;
            // A rotation change resyncs the whole coordinate system, which sends its own events.
            if(prop == ItemProperty.ROTATION)
                syncCS();

            if(prop == ItemProperty.CENTER || prop == ItemProperty.MATRIX)
            {
                dispatchPropertyChange(TrihedronProperty.CS_CENTER, ptCenterCS);
                dispatchPropertyChange(TrihedronProperty.CS_XML, null);
            }
            if(prop == ItemProperty.EULER_ANGLES || prop == ItemProperty.MATRIX || prop == ItemProperty.ROTATION)
            {
                dispatchPropertyChange(TrihedronProperty.CS_EULER_ANGLES, vEulerCS);
                dispatchPropertyChange(TrihedronProperty.CS_XML, null);
            }
            return bModified;
        }
        else
        {
            // The old value is kept for compileAndInformWorld, which runs only after a successful
            // CS_CENTER or CS_EULER_ANGLES change.
            Object oldValue = getValue(prop);
            switch(propTrihedron)
            {
            case CS_CENTER:
                if(newValue instanceof Point3d)
                {
                    Mat4f oldMatrix = new Mat4f(getTransformationMatrix());
                    Point3f ptCenterOld = (Point3f) getValue(ItemProperty.CENTER);

                    // The new center is given in common space and converted to data space when the
                    // project supplies a common-to-data matrix.
                    Point3d ptCommonMotor = (Point3d) newValue;
                    Mat4d  matCommonToDataMotor = getProject().getMatCommonToData(false);
                    if(matCommonToDataMotor != null)
                        matCommonToDataMotor.transform(ptCommonMotor);
                    // true also moves the trihedron item to the new origin.
                    setTranslationCS(new Vector3d(ptCommonMotor), true);

                    calculateInnerFields();
                    // The project entry is refreshed here even though setMatInnerToParentCS
                    // already did so for user-defined systems.
                    getRelatedProject().updateUserDefinedCoordinateSystem(this, //tri that select the user defined coordinate system
                            true,   //bRefreshUndoRedoComboBox
                            true);  //bInformWorld

                    dispatchPropertyChange(ItemProperty.CENTER, ptCenterOld);
                    dispatchPropertyChange(ItemProperty.MATRIX, oldMatrix);
                    dispatchPropertyChange(TrihedronProperty.CS_XML, null);
                }
                else
                    return false;
                break;
            case CS_EULER_ANGLES:
                if(newValue instanceof Vector3d)
                {
                    Mat4f oldMatrix = new Mat4f(getTransformationMatrix());
                    Vector3d rpyOld = (Vector3d) getValue(ItemProperty.EULER_ANGLES);
                    Vector3f vAxisX = (Vector3f) getValue(ItemProperty.AXISX);
                    Vector3f vAxisY = (Vector3f) getValue(ItemProperty.AXISY);
                    Vector3f vAxisZ = (Vector3f) getValue(ItemProperty.AXISZ);

                    //conversion of the Euler Angles Inner to Parent matrix
                    Vector3d rpyInnerToCommonMotor = (Vector3d) newValue;
                    // The angle vector goes through the same common-to-data matrix as a center
                    // would.
                    Mat4d  matCommonToDataMotor = getProject().getMatCommonToData(false);
                    if(matCommonToDataMotor != null)
                        matCommonToDataMotor.transform(rpyInnerToCommonMotor);
                    // Replaces only the rotation part; setEulerAnglesCS always updates the item
                    // too.
                    setEulerAnglesCS(rpyInnerToCommonMotor);


                    calculateInnerFields();
                    getRelatedProject().updateUserDefinedCoordinateSystem(this, //tri that select the user defined coordinate system
                            true,   //bRefreshUndoRedoComboBox
                            true);  //bInformWorld

                    dispatchPropertyChange(TrihedronProperty.CS_XML, null);
                    dispatchPropertyChange(ItemProperty.EULER_ANGLES, rpyOld);
                    dispatchPropertyChange(ItemProperty.MATRIX, oldMatrix);
                    dispatchPropertyChange(ItemProperty.AXISX, vAxisX);
                    dispatchPropertyChange(ItemProperty.AXISY, vAxisY);
                    dispatchPropertyChange(ItemProperty.AXISZ, vAxisZ);
                }
                else
                    return false;
                break;
            // Derived values cannot be set directly; only the center and angles are writable.
            case CS_MATRIX:
                return false;

            case CS_XML:
                return false;

            default:
                Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue("+prop+")");
                return false;
            }
            compileAndInformWorld(prop, oldValue, true, bInformWorld, bInformWorld);

            return true;
        }
    }
    /**
     * Every matrix set through this setter marks the item valid.
     */
    @Override
    public void setTransformationMatrix(Mat4f mtx){super.setTransformationMatrix(mtx); m_isValid = true;}

    private void setTranslationCS(Vector3d vInnerToParent, boolean bUpdateItem)
    {
        if(getRelatedProject() == null)
            return;
        // Works on a copy, because getValue(CS_MATRIX) returns the stored matrix; changing it in
        // place would make the old value sent by setMatInnerToParentCS equal the new one.
        Mat4d matInnerToParentCS = new Mat4d(m_matInnerToParentCS);
        matInnerToParentCS.setTranslation(vInnerToParent);
        setMatInnerToParentCS(matInnerToParentCS, bUpdateItem);
    }

    public Vector3d getEulerAnglesCS()
    {
        return RvMatrixTransformation.getRollPitchYaw(m_matInnerToParentCS);
    }

    private void setEulerAnglesCS(Vector3d rpyInnerToParent)
    {
        if(getRelatedProject() == null)
            return;
        Mat4d matInnerToParentCS = new Mat4d(m_matInnerToParentCS);
        // The rotation is built from the roll, pitch and yaw angles and replaces only the rotation
        // part, keeping the translation.
        Mat3d rotInnerToParentCS = RvMatrixTransformation.getRotationMatrix(rpyInnerToParent);
        matInnerToParentCS.setRotation(rotInnerToParentCS);
        setMatInnerToParentCS(matInnerToParentCS, true);
    }

    @Override
    public void setCommentCS(String strComment)
    {
        // The comment is stored as the base COMMENT property without informing listeners.
        setValueDirect(RvDEBase.BaseProperty.COMMENT, strComment, false);
    }
    @Override
    public String getCommentCS()
    {
        return ((String) getValue(RvDEBase.BaseProperty.COMMENT));
    }

    /*-------------------------- end of implementation of IRvCoordinateSystem interface ------------*/

    public enum TrihedronProperty implements IProperty
    {
        /**
         * CS_MATRIX and CS_XML are derived and rejected by setValueDirect.
         */
        CS_CENTER(TypeField.POSITION3_INVARIANT),
        CS_AXISX(TypeField.DIRECTION3_INVARIANT),
        CS_AXISY(TypeField.DIRECTION3_INVARIANT),
        CS_AXISZ(TypeField.DIRECTION3_INVARIANT),
        CS_EULER_ANGLES(TypeField.ANGLE3_INVARIANT),
        CS_MATRIX(TypeField.MATRIX4),
        CS_XML(TypeField.STRING_MULTILINE),
        SIZE(TypeField.LENGTH);
        /**
         * Type descriptor used by the property framework for display and editing.
         */
        private TypeField m_typeField;
        private TrihedronProperty(TypeField typeField){ m_typeField = typeField; }
        @Override
        public TypeField getTypeField(){ return m_typeField; }
    }

    @Override
    public boolean needOptimisationOCL()
    {
        return true;
    }

    @Override
    public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, double precisionTexture, int maxTextureSizeAllowed, double searchHalfThickness, boolean withTransparency, boolean colored)
    {
        return null;
    }

    @Override
    public boolean canProvideMesh()
    {
        // Matches getMesh, which returns null.
        return false;
    }


}
