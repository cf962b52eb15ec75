package orys.object;
import algo.primitives.RvAlgoPolygon;
import java.util.ArrayList;
import java.util.List;
import orys.orga.RvComplianceRequestDUS;
import orys.orga.RvDUS;
import tuples.Points;
import tuples.Vectors;
import ui.edition.RvManipulatorManager;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;

public class RvHoleItem extends RvElementGCItem {

    //<<======================================================================>>//

    // 2 : fourreau, anything else : tremie
    private int m_holeType = 1;

    private List<Points.Point3f> m_calculatedVerticesFront = new ArrayList<Points.Point3f>();
    private List<Points.Point3f> m_calculatedVerticesBack = new ArrayList<Points.Point3f>();

    private double m_calculatedLengthUFront = 0, m_calculatedLengthVFront = 0, m_calculatedLengthUBack = 0, m_calculatedLengthVBack = 0;

    private int m_pivotSideUsedForCreation = 1;
    private int m_sensN = 1;

    private RvCartesianSystem m_calculatedCartesianFront = null;
    private RvCartesianSystem m_calculatedCartesianBack = null;

    private RvCartesianSystem m_theoricCartesianFront = null;
    private RvCartesianSystem m_theoricCartesianBack = null;

    //<<======================================================================>>//
  
    private void calculateInnerFields_Tremie()
    {
        // The pivot side (1 = front, anything else = back) chooses which vertex list drives the
        // frame; fewer than four pivot vertices leaves every calculated frame and length
        // unchanged.
        List<Points.Point3f> pivotVertices = m_pivotSideUsedForCreation == 1 ? m_calculatedVerticesFront : m_calculatedVerticesBack;
        if (pivotVertices != null && pivotVertices.size() > 3)
        {
            Vectors.Vector3d u = null, v = null, n = null;
            Points.Point3d origine = null;

            if (m_realDataAvailable)
            {
                // With real data the normal runs from back vertex 0 to front vertex 0; if the two
                // coincide the unit vector is null and the front polygon normal is used instead.
                Vectors.Vector3f n3f = RvUtilGeom.vecteurUnitaire(m_calculatedVerticesBack.get(0), m_calculatedVerticesFront.get(0));
                n = n3f != null ? new Vectors.Vector3d(n3f) : null;
                if (n == null)
                    n = RvAlgoPolygon.normaleAuPolygone(m_calculatedVerticesFront);

                // v follows the front edge from vertex 1 to vertex 2, and u = v x n, so u, v and n
                // form the frame without reading the back side's edge directions.
                Vectors.Vector3f v3f = RvUtilGeom.vecteurUnitaire(m_calculatedVerticesFront.get(1), m_calculatedVerticesFront.get(2));
                v = v3f != null ? new Vectors.Vector3d(v3f) : null;
                u = RvUtilGeom.produitVectoriel(v, n);

                // The origin is the midpoint of the diagonal 0-2, the centre of the quadrilateral;
                // e.g. corners (0,0) and (4,2) give centre (2,1).
                Points.Point3f centreFront = RvUtilGeom.centre(m_calculatedVerticesFront.get(0), m_calculatedVerticesFront.get(2));

                // Lengths come from edge 0-1 for U and edge 1-2 for V, matching the corner order
                // written by the creation routine (-u-v, +u-v, +u+v, -u+v).
                m_calculatedLengthUFront = RvUtilGeom.distance(m_calculatedVerticesFront.get(0), m_calculatedVerticesFront.get(1));
                m_calculatedLengthVFront = RvUtilGeom.distance(m_calculatedVerticesFront.get(1), m_calculatedVerticesFront.get(2));

                m_calculatedCartesianFront = new RvCartesianSystem();
                m_calculatedCartesianFront.setOrigin(centreFront);
                m_calculatedCartesianFront.setAxis(u, v, false, false);

                // The back frame reuses the front u and v, so both frames stay parallel even if
                // the back vertices are slightly skewed.
                Points.Point3f centreBack = RvUtilGeom.centre(m_calculatedVerticesBack.get(0), m_calculatedVerticesBack.get(2));

                m_calculatedLengthUBack = RvUtilGeom.distance(m_calculatedVerticesBack.get(0), m_calculatedVerticesBack.get(1));
                m_calculatedLengthVBack = RvUtilGeom.distance(m_calculatedVerticesBack.get(1), m_calculatedVerticesBack.get(2));

                m_calculatedCartesianBack = new RvCartesianSystem();
                m_calculatedCartesianBack.setOrigin(centreBack);
                m_calculatedCartesianBack.setAxis(u, v, false, false);
            }
            else
            {
                // axes and origins derived from the first three vertices of the pivot side
                List<Points.Point3f> tri = new ArrayList<Points.Point3f>();
                tri.add(pivotVertices.get(0));
                tri.add(pivotVertices.get(1));
                tri.add(pivotVertices.get(2));
                Points.Point3f centre = RvUtilGeom.centre(pivotVertices.get(0), pivotVertices.get(2));

                // The normal of the entered triangle 0-1-2 gives the thickness direction while the
                // shape is still being created from clicks.
                Vectors.Vector3d normaleSaisie = RvAlgoPolygon.normaleAuPolygone(tri);
                switch (m_pivotSideUsedForCreation)
                {
                // For pivot side 1 with m_sensN == 1, u runs 0->1 and the centre is pushed back by
                // half the thickness; flipping either m_sensN or the pivot side reverses u and the
                // shift so the frame keeps its handedness.
                case 1:
                    if (m_sensN == 1)
                    {
                        Vectors.Vector3f u3f = RvUtilGeom.vecteurUnitaire(pivotVertices.get(0), pivotVertices.get(1));
                        u = u3f != null ? new Vectors.Vector3d(u3f) : null;
                        // origine ends up mid-thickness: e.g. thickness 200 moves the centre 100
                        // against the normal.
                        origine = RvUtilGeom.additionne(centre, normaleSaisie, -m_theoricLengthN / 2.0);
                    }
                    else
                    {
                        Vectors.Vector3f u3f = RvUtilGeom.vecteurUnitaire(pivotVertices.get(1), pivotVertices.get(0));
                        u = u3f != null ? new Vectors.Vector3d(u3f) : null;
                        origine = RvUtilGeom.additionne(centre, normaleSaisie, m_theoricLengthN / 2.0);
                    }
                    break;
                default:
                    if (m_sensN == 1)
                    {
                        Vectors.Vector3f u3f = RvUtilGeom.vecteurUnitaire(pivotVertices.get(1), pivotVertices.get(0));
                        u = u3f != null ? new Vectors.Vector3d(u3f) : null;
                        origine = RvUtilGeom.additionne(centre, normaleSaisie, -m_theoricLengthN / 2.0);
                    }
                    else
                    {
                        Vectors.Vector3f u3f = RvUtilGeom.vecteurUnitaire(pivotVertices.get(0), pivotVertices.get(1));
                        u = u3f != null ? new Vectors.Vector3d(u3f) : null;
                        origine = RvUtilGeom.additionne(centre, normaleSaisie, m_theoricLengthN / 2.0);
                    }
                    break;
                }
                Vectors.Vector3f v3f = RvUtilGeom.vecteurUnitaire(pivotVertices.get(1), pivotVertices.get(2));
                v = v3f != null ? new Vectors.Vector3d(v3f) : null;

                m_calculatedCartesianFront = new RvCartesianSystem();
                // Front and back frames sit half a thickness either side of origine, so for
                // m_sensN == 1 on side 1 the front frame lands back on the clicked face.
                m_calculatedCartesianFront.setOrigin(RvUtilGeom.additionne(origine, normaleSaisie, m_theoricLengthN / 2.0));
                m_calculatedCartesianFront.setAxis(u, v, false, false);

                m_calculatedCartesianBack = new RvCartesianSystem();
                m_calculatedCartesianBack.setOrigin(RvUtilGeom.additionne(origine, normaleSaisie, -m_theoricLengthN / 2.0));
                m_calculatedCartesianBack.setAxis(u, v, false, false);

            }
        }
    }
    
    @Override
    public boolean initializeRealStructureFromTheoric_DUM()
    {
        switch (m_holeType)
        {
        case 2:
            return initializeRealStructureFromTheoric_DUM_Fourreau();
        default:
            return initializeRealStructureFromTheoric_DUM_Tremie();
        }
    }

    /**
     * Builds the four front and four back corners of a rectangular opening from the theoric
     * frames. Returns false when there is no theoric frame or no bounding frame on either side.
     */
    private boolean initializeRealStructureFromTheoric_DUM_Tremie() {
        if (m_theoricCartesian == null)
            return false;

        RvCartesianSystem referenceCartesianFront = theoricBoundingCartesian(1); 
        RvCartesianSystem referenceCartesianBack = theoricBoundingCartesian(2); 

        if (referenceCartesianFront == null && referenceCartesianBack == null)
            return false;

        double theoricLengthU = theoricLengthU();
        double theoricLengthV = theoricLengthV();
        double theoricLengthN = theoricLengthN();

        // Front :
        m_calculatedVerticesFront = new ArrayList<Points.Point3f>();
        Points.Point3f P;
        if (referenceCartesianFront != null)
        {
            Points.Point3f P1 = new Points.Point3f();
            // Corners are listed in the order (-U,-V), (+U,-V), (+U,+V), (-U,+V), which the
            // inner-field calculation relies on for edges 0-1 (U) and 1-2 (V).
            referenceCartesianFront.localToGlobal(-0.5*theoricLengthU, -0.5*theoricLengthV, 0, P1);
            m_calculatedVerticesFront.add(P1);

            P1 = new Points.Point3f();
            referenceCartesianFront.localToGlobal(0.5*theoricLengthU, -0.5*theoricLengthV, 0, P1);
            m_calculatedVerticesFront.add(P1);

            P1 = new Points.Point3f();
            referenceCartesianFront.localToGlobal(0.5*theoricLengthU, 0.5*theoricLengthV, 0, P1);
            m_calculatedVerticesFront.add(P1);

            P1 = new Points.Point3f();
            referenceCartesianFront.localToGlobal(-0.5*theoricLengthU, 0.5*theoricLengthV, 0, P1);
            m_calculatedVerticesFront.add(P1);
        }
        else
        {
            // Without a front frame, the front face is the back frame shifted +N by the thickness;
            // e.g. N = 200 puts it at local z = 200.
            P = new Points.Point3f();
            referenceCartesianBack.localToGlobal(-0.5*theoricLengthU, -0.5*theoricLengthV, theoricLengthN, P);
            m_calculatedVerticesFront.add(P);

            P = new Points.Point3f();
            referenceCartesianBack.localToGlobal(0.5*theoricLengthU, -0.5*theoricLengthV, theoricLengthN, P);
            m_calculatedVerticesFront.add(P);

            P = new Points.Point3f();
            referenceCartesianBack.localToGlobal(0.5*theoricLengthU, 0.5*theoricLengthV, theoricLengthN, P);
            m_calculatedVerticesFront.add(P);

            P = new Points.Point3f();
            referenceCartesianBack.localToGlobal(-0.5*theoricLengthU, 0.5*theoricLengthV, theoricLengthN, P);
            m_calculatedVerticesFront.add(P);
        }

        // Back
        m_calculatedVerticesBack = new ArrayList<Points.Point3f>();
        if (referenceCartesianBack != null)
        {
            P = new Points.Point3f();
            referenceCartesianBack.localToGlobal(-0.5*theoricLengthU, -0.5*theoricLengthV, 0, P);
            m_calculatedVerticesBack.add(P);

            P = new Points.Point3f();
            referenceCartesianBack.localToGlobal(0.5*theoricLengthU, -0.5*theoricLengthV, 0, P);
            m_calculatedVerticesBack.add(P);

            P = new Points.Point3f();
            referenceCartesianBack.localToGlobal(0.5*theoricLengthU, 0.5*theoricLengthV, 0, P);
            m_calculatedVerticesBack.add(P);

            P = new Points.Point3f();
            referenceCartesianBack.localToGlobal(-0.5*theoricLengthU, 0.5*theoricLengthV, 0, P);
            m_calculatedVerticesBack.add(P);
        }
        else
        {
            P = new Points.Point3f();
            // Without a back frame, the back face is the front frame shifted -N by the thickness.
            referenceCartesianFront.localToGlobal(-0.5*theoricLengthU, -0.5*theoricLengthV, -theoricLengthN, P);
            m_calculatedVerticesBack.add(P);

            P = new Points.Point3f();
            referenceCartesianFront.localToGlobal(0.5*theoricLengthU, -0.5*theoricLengthV, -theoricLengthN, P);
            m_calculatedVerticesBack.add(P);

            P = new Points.Point3f();
            referenceCartesianFront.localToGlobal(0.5*theoricLengthU, 0.5*theoricLengthV, -theoricLengthN, P);
            m_calculatedVerticesBack.add(P);

            P = new Points.Point3f();
            referenceCartesianFront.localToGlobal(-0.5*theoricLengthU, 0.5*theoricLengthV, -theoricLengthN, P);
            m_calculatedVerticesBack.add(P);
        }

        // The sense is reset to 1 before recomputing so frames follow the default orientation
        // regardless of earlier editing.
        m_sensN = 1;

        calculateInnerFields();

        // Marking all clicks done and real data available makes the item count as fully created,
        // as if entered by hand.
        m_nbClicks = nbClicksNeededForCreation;
        m_realDataAvailable = true;
        setFullyCreated(true);

        return true;
    }

    /**
     * Sleeve variant: each face is three points on a circle of radius U/2, 120 degrees apart,
     * which is enough to define the circle.
     */
    private boolean initializeRealStructureFromTheoric_DUM_Fourreau() {
        if (m_theoricCartesian == null)
            return false;

        RvCartesianSystem referenceCartesianFront = theoricBoundingCartesian(1); 
        RvCartesianSystem referenceCartesianBack = theoricBoundingCartesian(2); 

        if (referenceCartesianFront == null && referenceCartesianBack == null)
            return false;

        double theoricLengthU = theoricLengthU(); // D
        double theoricLengthN = theoricLengthN();

        double theta;
        // U holds the diameter here, so e.g. U = 100 gives r = 50 and first point (50, 0).
        double r = 0.5*theoricLengthU;

        // Front :
        m_calculatedVerticesFront = new ArrayList<Points.Point3f>();
        if (referenceCartesianFront != null)
        {
            theta = 0;
            m_calculatedVerticesFront.add(new Points.Point3f(referenceCartesianFront.localToGlobal(r*Math.cos(theta), r* Math.sin(theta), 0)) );
            theta = 2.0/3.0 * Math.PI;
            m_calculatedVerticesFront.add(new Points.Point3f(referenceCartesianFront.localToGlobal(r*Math.cos(theta), r* Math.sin(theta), 0)));
            theta = 4.0/3.0 * Math.PI;
            m_calculatedVerticesFront.add(new Points.Point3f(referenceCartesianFront.localToGlobal(r*Math.cos(theta), r* Math.sin(theta), 0)));
        }
        else
        {
            theta = 0;
            // Points built from the back frame negate the local x so they match the front frame's
            // points, since the two frames face opposite ways.
            m_calculatedVerticesFront.add(new Points.Point3f(referenceCartesianBack.localToGlobal(-r*Math.cos(theta), r* Math.sin(theta), theoricLengthN)));
            theta = 2.0/3.0 * Math.PI;
            m_calculatedVerticesFront.add(new Points.Point3f(referenceCartesianBack.localToGlobal(-r*Math.cos(theta), r* Math.sin(theta), theoricLengthN)));
            theta = 4.0/3.0 * Math.PI;
            m_calculatedVerticesFront.add(new Points.Point3f(referenceCartesianBack.localToGlobal(-r*Math.cos(theta), r* Math.sin(theta), theoricLengthN)));
        }

        // Back
        m_calculatedVerticesBack = new ArrayList<Points.Point3f>();
        if (referenceCartesianBack != null)
        {
            theta = 0;
            m_calculatedVerticesBack.add(new Points.Point3f(referenceCartesianBack.localToGlobal(-r*Math.cos(theta), r* Math.sin(theta), 0)));
            theta = 2.0/3.0 * Math.PI;
            m_calculatedVerticesBack.add(new Points.Point3f(referenceCartesianBack.localToGlobal(-r*Math.cos(theta), r* Math.sin(theta), 0)));
            theta = 4.0/3.0 * Math.PI;
            m_calculatedVerticesBack.add(new Points.Point3f(referenceCartesianBack.localToGlobal(-r*Math.cos(theta), r* Math.sin(theta), 0)));
        }
        else
        {
            theta = 0;
            m_calculatedVerticesBack.add(new Points.Point3f(referenceCartesianFront.localToGlobal(r*Math.cos(theta), r* Math.sin(theta), -theoricLengthN)));
            theta = 2.0/3.0 * Math.PI;
            m_calculatedVerticesBack.add(new Points.Point3f(referenceCartesianFront.localToGlobal(r*Math.cos(theta), r* Math.sin(theta), -theoricLengthN)));
            theta = 4.0/3.0 * Math.PI;
            m_calculatedVerticesBack.add(new Points.Point3f(referenceCartesianFront.localToGlobal(r*Math.cos(theta), r* Math.sin(theta), -theoricLengthN)));
        }

        m_sensN = 1;

        calculateInnerFields();

        m_nbClicks = nbClicksNeededForCreation;
        m_realDataAvailable = true;
        setFullyCreated(true);

        return true;
    }

    //<<======================================================================>>//

    @Override
    public boolean complianceUnknownEarlyOut(String criteriaName) {
        // Criteria keys that name neither side, or a side whose theoric or calculated frame is
        // missing, cannot be evaluated, so true reports the compliance as unknown.
        boolean isfront = RvDUS.askedKeyIsFront(criteriaName);
        boolean isback = RvDUS.askedKeyIsBack(criteriaName);

        if (!isfront && !isback)
            return true; // very early out

        RvCartesianSystem theoricCartesian = m_theoricCartesianFront;
        if (isback)
            theoricCartesian = m_theoricCartesianBack;
        RvCartesianSystem calculatedCartesian = m_calculatedCartesianFront;
        if (isback)
            calculatedCartesian = m_calculatedCartesianBack;

        if (calculatedCartesian == null || theoricCartesian == null)
            return true; // very early out

        return false;
    }

    //<<======================================================================>>//
    
    // -1 : not available, 0 : not compliant, 1 : compliant
    @Override
    public int isAllCompliant(boolean bOnlyMe)
    {
        // Both sides are always evaluated; any unknown side (-1) outranks any non-compliant side
        // (0).
        int isCompliantFront = isAllCompliant(1);
        int isCompliantBack = isAllCompliant(2);

        if (isCompliantFront == -1 || isCompliantBack == -1)
            return -1;
        if (isCompliantFront == 0 || isCompliantBack == 0)
            return 0;

        return 1;
    }

    @Override
    public int isAllCompliant(int iSide)
    {
        // Without a criteria list for the family, the fixed position, angle and length checks are
        // used. The first result other than 1 is returned, so check order decides which one is
        // reported.
        List<String> concernedCriteria = RvDUS.getConcernedCriteria(getEnhancedDetailedFamily());
        if (concernedCriteria != null)
        {
            for (String criteria : concernedCriteria)
            {
                int val = isCompliant(RvComplianceRequestDUS.askedComplianceKey(criteria, iSide, -1));
                if (val != 1)
                    return val;
            }
        }
        else
        {

            int val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_X", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_Y", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_Z", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_U", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_V", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_N", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("POSITION_UV", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("ANGLE_UV", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("ANGLE_N", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("LENGTH_U", iSide, -1));
            if (val != 1)
                return val;
            val = isCompliant(RvComplianceRequestDUS.askedComplianceKey("LENGTH_V", iSide, -1));
            if (val != 1)
                return val;
        }

        return 1;
    }

    //<<======================================================================>>//

    @Override
    public boolean isLocalized() {
        if (isLocalized(1))
            return true;
        if (isLocalized(2))
            return true;
        return false;
    }
   
    @Override
    public int getClosestVertexIndexOnScreen(int mouseX, int mouseY, RvCanvas3D canvas)
    {
        if (m_calculatedVerticesFront == null && m_calculatedVerticesBack == null)
            return -1;

        // Front and back are scanned as one set of candidates. The returned index is the position
        // within its own side, so the two sides share indices 0..n-1.
        double distMin = Double.POSITIVE_INFINITY; 
        int indMin = -1;
        for (int iSide = 0 ; iSide < 2 ; iSide ++)
        {
            List<Points.Point3f> vertices = iSide == 0 ? m_calculatedVerticesFront : m_calculatedVerticesBack;
            if (RvUtil.isNullOrEmpty(vertices))
                continue;
            for (int i = 0 ; i < vertices.size() ; i ++)
            {
                Points.Point3f vertex = vertices.get(i);
                if (vertex == null)
                    continue;

                double dist = getPixelDistance(vertex.x, vertex.y, vertex.z, mouseX, mouseY, canvas);
                if (dist < distMin)
                {
                    distMin = dist;
                    indMin = i;
                }
            }
        }

        return indMin;
    }

    @Override
    public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Points.Point3d eye, double distanceThresholdPix)
    {
        if (RvUtil.isNullOrEmpty(m_calculatedVerticesFront) && RvUtil.isNullOrEmpty(m_calculatedVerticesBack))
            return -1;


        List<Points.Point3d> calculatedVerticesFrontInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVerticesFront);
        List<Points.Point3d> calculatedVerticesBackInCommonSys = getCopyVerticesInCommonSystem(m_calculatedVerticesBack);

        // Back hits are offset by the front vertex count, so index n + i means back vertex i. This
        // assumes both sides hold the same number of vertices.
        int nbVertexPerSide = calculatedVerticesFrontInCommonSys != null ? calculatedVerticesFrontInCommonSys.size() : calculatedVerticesBackInCommonSys.size();

        int hoveredCalculatedVertexIndexFront = -1;
        int hoveredCalculatedVertexIndexBack = -1;
        if (calculatedVerticesFrontInCommonSys != null)
            hoveredCalculatedVertexIndexFront = RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY, calculatedVerticesFrontInCommonSys, null, canvas, distanceThresholdPix);
        if (calculatedVerticesBackInCommonSys != null)
            hoveredCalculatedVertexIndexBack = RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY, calculatedVerticesBackInCommonSys, null, canvas, distanceThresholdPix);

        if (hoveredCalculatedVertexIndexFront == -1 && hoveredCalculatedVertexIndexBack == -1)
            return -1;
        if (hoveredCalculatedVertexIndexFront != -1 && hoveredCalculatedVertexIndexBack == -1)
            return hoveredCalculatedVertexIndexFront;
        if (hoveredCalculatedVertexIndexBack != -1 && hoveredCalculatedVertexIndexFront == -1)
            return nbVertexPerSide + hoveredCalculatedVertexIndexBack;

        // both sides hovered : keep the one closest to the eye
        Points.Point3d PFront = calculatedVerticesFrontInCommonSys.get(hoveredCalculatedVertexIndexFront);
        Points.Point3d PBack = calculatedVerticesBackInCommonSys.get(hoveredCalculatedVertexIndexBack);
        double dfront = RvUtilGeom.distance(eye, PFront);
        double dback = RvUtilGeom.distance(eye, PBack);

        if (dfront < dback)
            return hoveredCalculatedVertexIndexFront;

        return nbVertexPerSide + hoveredCalculatedVertexIndexBack;
    }

    //<<======================================================================>>//

    @Override
    public void acknowledgeStructureModificationDone() {
        // Manipulators are cleared before the base acknowledgement so none stays attached to
        // vertices that may have been rebuilt.
        RvManipulatorManager.getInstance().clear();
        super.acknowledgeStructureModificationDone();
    }


    //<<======================================================================>>//

    @Override 
    public int nbVertices()
    {
        // Counts front and back together, twice the per-side count, matching the n + i indexing
        // used for back vertices.
        return 2*m_calculatedVertices.size();
    }

    @Override
    public int selectedCalculatedVertexIndex()
    {
        return selectedVertexIndex();
    }

    //<<======================================================================>>//
}
