package orys.object;

import algo.detection.RvAlgoCircle;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvTriangleCalculator;
import app.appstate.RvEditContextManager;
import app.deitem.RvDEItemEvent;

import io.project.IRvProject;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;
import orys.view.RvElementGCPanelContext;

import pov.RvLocator;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;
import ui.edition.RvManipulator;

import util.RvTranslation;
import util.components.dialogs.RvFloatFieldDialog;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilModel3D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.gen.RvPickRayParam;

/**
 * Hole item with two types: 1 is a trémie, 2 is a fourreau. Each type keeps front and back vertex
 * lists, and the fourreau also keeps a center, a radius and a sampled circle for each side.
 */
public class RvHoleItem extends RvElementGCItem
{

    //------------------------------------------------------------------------
    // type de trou :  
    // 1 : trémie, 2 : fourreau
    //------------------------------------------------------------------------
    private int m_holeType = 1; 
    
    //------------------------------------------------------------------------
    // champs de définition géométrique.
    //------------------------------------------------------------------------
    // pour les 2 types
    private List<Point3f> m_calculatedVerticesFront = new ArrayList<>();
    private List<Point3f> m_calculatedVerticesBack  = new ArrayList<>();
    
    // Le cercle est utilisé uniquement pour le type fourreau :
    private List<Point3f> m_calculatedCircleFront = new ArrayList<>();
    private List<Point3f> m_calculatedCircleBack  = new ArrayList<>();
    private Point3f       m_calculatedCenterFront = null;
    private Point3f       m_calculatedCenterBack  = null;
    
    private double m_calculatedRadiusFront = 0 , m_calculatedRadiusBack = 0;
    
    private double m_calculatedLengthUFront = 0;
    private double m_calculatedLengthVFront = 0;
    private double m_calculatedLengthUBack  = 0;
    private double m_calculatedLengthVBack  = 0;
    
    private int m_pivotSideUsedForCreation = 1;
    private int m_sensN                    = 1;
    
    
    private RvCartesianSystem m_calculatedCartesianFront = null;
    private RvCartesianSystem m_calculatedCartesianBack = null;
    
    protected void updateStructureAtGivenStage_custom(String stageKey, RvEditContextManager editContextManager, RvCanvas3D srcCanvas, RvPanelMouseEvent me,
            int mousePosPivotX, int mousePosPivotY, Point3d clickedPoint, RvLocator locator) 
    {
        if(srcCanvas == null) return;
        if(m_calculatedVerticesFront == null || m_calculatedVerticesBack == null) return;
        int concernedSide = -1;
        List<Point3f> vertices = m_calculatedVerticesFront;
        if(concernedSide == 2) vertices = m_calculatedVerticesBack; 
        //
        RvCartesianSystem cartesian = m_calculatedCartesianFront; 
        if(concernedSide == 2) cartesian = m_calculatedCartesianBack;
        //
        int displayMode = 1;
        int displayModeUp = 2;
        //
        RvElementGCPanelContext displayContext = new RvElementGCPanelContext(srcCanvas); 
        if(displayContext.isElementGCPanel() == false)
        {
            int selectedVertexIndex = selectedVertexIndex();  
            if(selectedVertexIndex == -1) return;
            // Vertex indices run over the front list first, then the back list. With 4 front
            // vertices, index 5 is on the back side.
            if(selectedVertexIndex < m_calculatedVerticesFront.size())
                 concernedSide = 1;
            else concernedSide = 2;
        }
        else
        {
            int iSide = displayContext.displaySide;
            concernedSide = this.getConcernedSide();
            // The item's own side takes priority, and the panel's display side is only the
            // fallback.
            if(concernedSide == -1 ) concernedSide = iSide;
            //
            displayMode   = displayContext.displayMode;
            displayModeUp = displayContext.displayModeUp;
            cartesian = displayContext.getViewCartesianSystem(this);
        }
        if(concernedSide == 2) vertices = m_calculatedVerticesBack;
        //
        RvPickRayParam pickRayParam = new RvPickRayParam(srcCanvas, new Point2d((double) mousePosPivotX, (double)mousePosPivotY), new Point2d((double) me.mouseX, (double)me.mouseY), getRelatedProject());
        IRvProject.common2Data(clickedPoint, getRelatedProject());
        Point3d pivot   = pickRayParam.getPointAtPivot();
        Point3d current = pickRayParam.getPointAt();
        //
        switch(stageKey)
        {
            case "CREATION_VERTEX_1" :
            case "CREATION_VERTEX_2" :
            case "CREATION_VERTEX_3" :
                break; 
           
            case "MODIFICATION VERTEX" :
    boolean bSomethingWasDone = false;
    RvConfigurationManager m_structureModificationManager = editContextManager != null ? editContextManager.getStructureModificationManager() : null;
    if(m_structureModificationManager == null) return;
    //
    switch(displayMode)
    {
        case 2 : 
        {
            if(concernedSide == -1) return;
            List<Point3f> pivotCalculatedVertices = null;
            // The starting vertices are copied once, at the first drag event, and kept in the
            // modification manager. Each later event then moves from that start, so offsets do not
            // pile up from event to event.
            pivotCalculatedVertices = (ArrayList<Point3f>) m_structureModificationManager.getConfigurationItem("PIVOT CALCULATED VERTICES");
            if(pivotCalculatedVertices == null)
            {
                pivotCalculatedVertices = new ArrayList<>();
                m_structureModificationManager.setConfigurationItem("PIVOT CALCULATED VERTICES", pivotCalculatedVertices);
                //
                switch(concernedSide)
                {
                    case 1 : 
                        for(Point3f pt : m_calculatedVerticesFront) pivotCalculatedVertices.add(new Point3f(pt));
                        break;
                    default :
                        for(Point3f pt : m_calculatedVerticesBack) pivotCalculatedVertices.add(new Point3f(pt));
                }
            }
            Point3d pivotInCartesian = cartesian.globalToLocal(pivot), currentInCartesian = cartesian.globalToLocal(current);
            // Only the local x/y part of the mouse motion is kept, so the hole moves within the
            // plane of its frame and never along its normal.
            Vector3d translation = cartesian.localToGlobal_Vector(currentInCartesian.x-pivotInCartesian.x, currentInCartesian.y-pivotInCartesian.y, 0);
            // Display mode 2 moves the whole side as a block.
            vertices = RvAlgoPolygon.translate_Point3f(pivotCalculatedVertices, new Vector3f(translation));
            switch(concernedSide)
            {
                case 1 : m_calculatedVerticesFront = vertices; break;
                default : m_calculatedVerticesBack = vertices; break;
            }
            bSomethingWasDone = true;
            break; 
        }
        default : 
        {
            if(concernedSide == -1) return;
            List<Point3f> pivotCalculatedVertices = null;
            pivotCalculatedVertices = (ArrayList<Point3f>) m_structureModificationManager.getConfigurationItem("PIVOT CALCULATED VERTICES");
            // The selected vertex is stored as an index within its side, and only once, together
            // with the copied vertices.
            int pivotSelectedVertex = m_structureModificationManager.getInt("PIVOT SELECTED VERTEX", -1);
            if(pivotCalculatedVertices == null)
            {
                Rvlog.logger.debug("initializing pivot vertices");
                pivotCalculatedVertices = new ArrayList<>();
                m_structureModificationManager.setConfigurationItem("PIVOT CALCULATED VERTICES", pivotCalculatedVertices);
                //
                switch(concernedSide)
                {
                    case 1 : 
                        for(Point3f pt : m_calculatedVerticesFront) pivotCalculatedVertices.add(new Point3f(pt));
                        break;
                    default :
                        for(Point3f pt : m_calculatedVerticesBack) pivotCalculatedVertices.add(new Point3f(pt));
                }
                //
                pivotSelectedVertex = globalVertexIndexToSideVertexIndex(selectedVertexIndex());
                m_structureModificationManager.setConfigurationItem("PIVOT SELECTED VERTEX", pivotSelectedVertex);
            }
            RvCanvas3D concernedCanvas = srcCanvas;
            Point3d pivotInCartesian = cartesian.globalToLocal(pivot), currentInCartesian = cartesian.globalToLocal(current);
            Vector3d translation = cartesian.localToGlobal_Vector(currentInCartesian.x-pivotInCartesian.x, currentInCartesian.y-pivotInCartesian.y, 0);
            if(pivotSelectedVertex != -1)
            {
                // The new position is the start position of the dragged vertex plus the planar
                // translation.
                Point3f selectedVertex = pivotCalculatedVertices.get(pivotSelectedVertex);
                Point3d nP; nP = RvUtilGeom.additionne(selectedVertex.x, selectedVertex.y, selectedVertex.z, translation.x, translation.y, translation.z);
                switch(m_holeType)
                {
                    case 1 : 
                    {
                        boolean bStayInQuadPlane = true;
                        // For a trémie, only the dragged quad corner moves, and it stays in the
                        // plane of the quad.
                        RvElementGCItem.modifyQuadVertexCoordinates(vertices, nP, pivotSelectedVertex, bStayInQuadPlane);
                        switch(concernedSide)
                        {
                            case 1 : m_calculatedVerticesFront = vertices; break;
                            default : m_calculatedVerticesBack = vertices; break;
                        }
                        break;
                    }
                    case 2 : 
                    {
                        // le sommet d'indice 2 est déplacé seul, les autres déplacent tout le cercle
                        if(pivotSelectedVertex == 2)
                        {  
                            setCalculatedVertex(nP, pivotSelectedVertex, locator, concernedSide, false, false);
                        }
                        else
                        {
                            vertices = RvAlgoPolygon.translate_Point3f(pivotCalculatedVertices, new Vector3f(translation));
                            switch(concernedSide)
                            {
                                case 1 : m_calculatedVerticesFront = vertices; break;
                                default : m_calculatedVerticesBack = vertices; break;
                            }
                        }
                        break;
                    }
                    default : break;
                }
                //
                bSomethingWasDone  = true; 
            }
        }
    }
    // Fit data and the cached shape are dropped only when a vertex actually moved, and before
    // inner fields are recomputed from the new vertices.
    if(bSomethingWasDone)
    {
        removeFitAlgoData_DUM();
        makeShapeObsolete(); this.calculateInnerFields();
    }
                break; 
        }
        //
        RvManipulator.applyManipulatorAction(this, stageKey, srcCanvas, me.mouseX, me.mouseY, mousePosPivotX, mousePosPivotY);
    }
    
    
    public void applyActionChangeDiameterFourreau(RvConfigurationManager mgr)
    {
        // This action only applies to a fourreau.
        if(holeType() != 2) return;
        //
        Object fromThisComponent = mgr.getConfigurationItem("COMPONENT");  
        RvTranslation label = new RvTranslation("Changer le diamètre du fourreau");
        
        RvTranslation title = new RvTranslation("Changer le diamètre du fourreau");
        Component parent = fromThisComponent instanceof Component ? (Component) fromThisComponent : null;
        // A side of -1 makes the resize apply to both sides.
        int iSide = -1; 
        // The dialog edits a diameter, preset to twice the larger of the two radii.
        double radius = Math.max(m_calculatedRadiusFront, m_calculatedRadiusBack);
        //
        RvFloatFieldDialog dialog = new RvFloatFieldDialog(appState().getConformityFrame(), title, label, (float)(2*radius));
        dialog.create(parent);
        dialog.setVisible(true);
        if(dialog.statusIsOk()==false) return;
        // 
        if(dialog.isValueAdmissible()==false)
        {
            JOptionPane.showMessageDialog(parent,  "Valeur saisie non autorisée (valeur numérique requise)");
            return;
        }
        //
        setCalculatedRadius_fourreau(0.5*dialog.getValue(),  iSide, true, true);
    }
    
    public void setCalculatedRadius_fourreau(double radius, int iSide, boolean bCalculateInnerFields, boolean bRecalculateShape)
    {
        //
        if(m_holeType != 2) return;
        //
        if(iSide == 1 || iSide == 2)
        {
            List<Point3f> calculatedVertices = iSide == 1 ? m_calculatedVerticesFront : m_calculatedVerticesBack;
            if(calculatedVertices == null) return;
            // Each vertex is pushed along its own direction from the circumcenter to the new
            // radius. For example, center (0,0,0), vertex (3,4,0) and radius 10 give (6,8,0). At
            // least three vertices are needed, and a vertex lying on the center gives no
            // direction.
            Point3d  center = RvAlgoCircle.circumcenter(calculatedVertices.get(0), calculatedVertices.get(1), calculatedVertices.get(2)); 
            for(int i=0; i<calculatedVertices.size(); i++)
            {
                Point3f vertex = calculatedVertices.get(i);
                Vector3d unitVector = RvUtilGeom.vecteurUnitaire(center, vertex);
                setCalculatedVertex(RvUtilGeom.additionne(center, unitVector, radius), i, null, iSide, false, false);
            }
        }
        else
        {
            List<Point3f> calculatedVertices = m_calculatedVerticesFront;
            if(calculatedVertices != null)
            {
                Point3d  center = RvAlgoCircle.circumcenter(calculatedVertices.get(0), calculatedVertices.get(1), calculatedVertices.get(2)); 
                for(int i=0; i<calculatedVertices.size(); i++)
                {
                    Point3f vertex = calculatedVertices.get(i);
                    Vector3d unitVector = RvUtilGeom.vecteurUnitaire(center, vertex);
                    setCalculatedVertex(RvUtilGeom.additionne(center, unitVector, radius), i, null, 1, false, false);
                }
            }
            calculatedVertices = m_calculatedVerticesBack;
            if(calculatedVertices != null)
            {
                Point3d  center = RvAlgoCircle.circumcenter(calculatedVertices.get(0), calculatedVertices.get(1), calculatedVertices.get(2)); 
                for(int i=0; i<calculatedVertices.size(); i++)
                {
                    Point3f vertex = calculatedVertices.get(i);
                    Vector3d unitVector = RvUtilGeom.vecteurUnitaire(center, vertex);
                    setCalculatedVertex(RvUtilGeom.additionne(center, unitVector, radius), i, null, 2, false, false);
                }
            }
        }
        //
        makeShapeObsolete(); 
        // Callers that change several vertices can pass false here and recalculate once at the
        // end.
        if(bCalculateInnerFields) this.calculateInnerFields();  
        if(bRecalculateShape) this.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);  
    }
    
    protected void setCalculatedVertex(Point3d pt, int i, RvLocator locator, int iSide, boolean bCalculateInnerFields, boolean bRecalculateShape)
    {
        List<Point3f> pivotVertices;
        // Any side other than 1 writes to the back list.
        pivotVertices = iSide == 1 ? m_calculatedVerticesFront : m_calculatedVerticesBack;
        // An index equal to the size appends, so a list can be filled in order. A larger index
        // throws. Otherwise the existing Point3f is changed in place, and every holder of that
        // instance sees the change.
        if(pivotVertices.size() == i) 
             pivotVertices.add(new Point3f(pt)); 
        else pivotVertices.get(i).set(pt);
        //
        makeShapeObsolete();
        if(bCalculateInnerFields) this.calculateInnerFields();  
        if(bRecalculateShape) this.fireEvent(RvDEItemEvent.Type.RECALCULATE_SHAPE, false);  
    }
    
     
    @Override
    public void calculateInnerFields()
    {
        // The base calculation runs first. The type-specific steps and the manipulator size then
        // read m_theoricCartesian and the m_theoric lengths.
        super.calculateInnerFields();
        switch(m_holeType)
        {
            case 1 : 
                calculateInnerFields_Tremie();
                break;
            case 2 : 
                calculateInnerFields_Fourreau();
                break;
            // Any other hole type leaves the type-specific fields unchanged.
            default :
                ;
        }
        // The manipulator is 15% of the largest theoretic dimension. For example, U=2, V=1 and
        // N=0.3 give 0.3.
        m_manipulatorSize = 0.15f * (float) Math.max(m_theoricLengthU, Math.max(m_theoricLengthV, m_theoricLengthN));
    }
    
    private void calculateInnerFields_Fourreau()
    {
        // Précaution : le calcul n'est effectué que si les vertices ne sont pas nuls
        
        // créer les géométries de construction (basées sur le côté pivot)
        List<Point3f> pivotVertices = m_pivotSideUsedForCreation == 1 ? m_calculatedVerticesFront : m_calculatedVerticesBack ;
        // Circumcenter and normal use vertices 0, 1 and 2, so at least three pivot vertices are
        // required. With fewer, all derived fields keep their previous values.
        if(pivotVertices == null || pivotVertices.size() <= 2) return;
        // When real data are available, each side is rebuilt from the first three of its own
        // vertices. Both lists must then hold at least three points, not only the pivot side.
        if(m_realDataAvailable)
        {
            m_calculatedCenterFront = new Point3f(RvAlgoCircle.circumcenter(m_calculatedVerticesFront.get(0), m_calculatedVerticesFront.get(1), m_calculatedVerticesFront.get(2)));
            m_calculatedRadiusFront = RvUtilGeom.distance(m_calculatedCenterFront, m_calculatedVerticesFront.get(0));
            m_calculatedLengthUFront = 2*m_calculatedRadiusFront;
            m_calculatedLengthVFront = 2*m_calculatedRadiusFront;
            m_calculatedCartesianFront = new RvCartesianSystem();
            m_calculatedCartesianFront.setOrigin(m_calculatedCenterFront);
            Vector3d nFront  = RvAlgoPolygon.normaleAuPolygone(m_calculatedVerticesFront);
            Vector3d axisXFront = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisX(), nFront, false); axisXFront.normalize();
            Vector3d axisYFront = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisY(), nFront, false); axisYFront.normalize();
            m_calculatedCartesianFront.setAxis(axisXFront, axisYFront, false, false);
            //
            m_calculatedCenterBack  = new Point3f(RvAlgoCircle.circumcenter(m_calculatedVerticesBack.get(0), m_calculatedVerticesBack.get(1), m_calculatedVerticesBack.get(2)));
            m_calculatedRadiusBack = RvUtilGeom.distance(m_calculatedCenterBack, m_calculatedVerticesBack.get(0));
            m_calculatedLengthUBack = 2*m_calculatedRadiusBack;
            m_calculatedLengthVBack = 2*m_calculatedRadiusBack;
            m_calculatedCartesianBack = new RvCartesianSystem();
            m_calculatedCartesianBack.setOrigin(m_calculatedCenterBack);
            Vector3d nBack  = RvAlgoPolygon.normaleAuPolygone(m_calculatedVerticesBack);
            Vector3d axisXBack = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisX(), nBack, false); axisXBack.normalize();
            Vector3d axisYBack = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisY(), nBack, false); axisYBack.normalize();
            m_calculatedCartesianBack.setAxis(axisXBack, axisYBack, false, false);
        }
        else
        {
            // Here only the pivot side has input, and the other side is derived from it along the
            // normal.
            Point3f centre = new Point3f(RvAlgoCircle.circumcenter(pivotVertices.get(0), pivotVertices.get(1), pivotVertices.get(2)));
            // calculer le centre de l'autre côté.
            Vector3d normaleSaisie = RvTriangleCalculator.normaleAuTriangle(pivotVertices.get(0),pivotVertices.get(1),pivotVertices.get(2));
            Vector3d normaleBackTowardsFront = null;
            switch(m_pivotSideUsedForCreation)
            {
                case 1 :
                {
                    m_calculatedCenterFront = centre;
                    // m_sensN flips the triangle normal so that it points from back towards front
                    // whatever the vertex winding.
                    if(m_sensN == 1) normaleBackTowardsFront = normaleSaisie;
                                else normaleBackTowardsFront = new Vector3d(-normaleSaisie.x, -normaleSaisie.y, -normaleSaisie.z); 
                    // The back center is the front center moved by -m_theoricLengthN along the
                    // normal. For example, center (0,0,0), normal (0,0,1) and depth 0.2 give
                    // (0,0,-0.2).
                    m_calculatedCenterBack = new Point3f(RvUtilGeom.additionne(m_calculatedCenterFront, normaleBackTowardsFront, -m_theoricLengthN));
                    break;
                }
                default :
                {
                    m_calculatedCenterBack = centre;
                    if(m_sensN == 1) normaleBackTowardsFront = new Vector3d(-normaleSaisie.x, -normaleSaisie.y, -normaleSaisie.z);
                                else normaleBackTowardsFront = normaleSaisie; 
                    // This mirrors the front case: the front center is the back center moved by
                    // +m_theoricLengthN along the same back-to-front direction.
                    m_calculatedCenterFront = new Point3f(RvUtilGeom.additionne(m_calculatedCenterBack, normaleBackTowardsFront, m_theoricLengthN));
                    break;
                }
            }
            m_calculatedRadiusFront = RvUtilGeom.distance(centre, pivotVertices.get(0));
            m_calculatedLengthUFront = 2*m_calculatedRadiusFront;
            m_calculatedLengthVFront = 2*m_calculatedRadiusFront;
            m_calculatedCartesianFront = new RvCartesianSystem();
            m_calculatedCartesianFront.setOrigin(m_calculatedCenterFront); 
            Vector3d axisXFront = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisX(), normaleBackTowardsFront, false); axisXFront.normalize();
            Vector3d axisYFront = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisY(), normaleBackTowardsFront, false); axisYFront.normalize();
            m_calculatedCartesianFront.setAxis(axisXFront, axisYFront, false, false);
            //
            m_calculatedRadiusBack = m_calculatedRadiusFront;
            m_calculatedLengthUBack = 2*m_calculatedRadiusBack;
            m_calculatedLengthVBack = 2*m_calculatedRadiusBack;
            m_calculatedCartesianBack = new RvCartesianSystem();
            m_calculatedCartesianBack.setOrigin(m_calculatedCenterBack); 
            Vector3d axisXBack = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisX(), normaleBackTowardsFront, false); axisXBack.normalize();
            Vector3d axisYBack = RvUtilGeom.projectionSurPlan(m_theoricCartesian.axisY(), normaleBackTowardsFront, false); axisYBack.normalize();
            m_calculatedCartesianBack.setAxis(axisXFront, axisYFront, false, false);
            
        }
        // Both circles are resampled with 90 points on every recalculation from the current frames
        // and radii.
        m_calculatedCircleFront = Arrays.asList(RvUtilModel3D.getCircle(m_calculatedCartesianFront, m_calculatedRadiusFront, 90));
        m_calculatedCircleBack  = Arrays.asList(RvUtilModel3D.getCircle(m_calculatedCartesianBack, m_calculatedRadiusBack, 90));
        
        //
        updateModelOctreeLink();
        //
    }
 
}
