package octree;

import app.project.RvProjectManager;

import io.project.IRvProject;

import octree.OctreeTask.ScoredNode;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;

import view.gen.RvCanvas3D;

/**
 * A {@code Function<Node, Double>}. Will always operate in the {@code Project}'s CS.
 */
public class RvOrthographicNodeScorer implements IRvNodeScorer
{
    private Mat4d                       m_matCameraToParentCs; // Represents a look at in the project Cartesian System.
    private double                      m_pixelSizeInM;
    private RvCanvas3D                  m_canvas;
    private RvBoundingBox2D             m_imagePlate;
    private double                      m_imPlateArea;
    private boolean                     m_degraded;
    private IRvProject                  m_project;
    private RvCartesianSystem           m_cartesian;
    private double                      m_lengthU, m_lengthV;
    private ScoringMethod               m_scoringMethod = IRvNodeScorer.getDefaultScoring();



    /**
     * Scores nodes using the canvas' look at expressed in the given project.
     * @param canvas Required, otherwise won't be able to give a score.
     */
    public RvOrthographicNodeScorer(IRvProject project, RvCanvas3D canvas, ScoringMethod scoringMethod)
    {
        this(project, canvas.getLookAt(project), canvas, scoringMethod);
    }



    /**
     * @param lookAtInThisProjectCS Camera to project CS; the identity is used when {@code null}.
     */
    private RvOrthographicNodeScorer(IRvProject project, Mat4d lookAtInThisProjectCS, RvCanvas3D canvas, ScoringMethod scoringMethod)
    {
        // A copy is taken so that later transforms of the camera matrix never alter the caller's
        // matrix; null means identity.
        m_matCameraToParentCs = lookAtInThisProjectCS != null ?
            new Mat4d(lookAtInThisProjectCS) :
            new Mat4d(RvMatrixTransformation.getIdentity4dByRef());
        m_canvas = canvas;
        m_imagePlate = new RvBoundingBox2D();
        m_imagePlate.add(0, 0);
        m_scoringMethod = scoringMethod;
        
        double halfPixWidth = (0.5 * canvas.getWidth());
        double halfPixHeight= (0.5 * canvas.getHeight());
        Point3d eye = canvas.getCameraCoordinates(null);
        Vector3d dir = canvas.getClickedDirection((int)halfPixWidth, (int)halfPixHeight, null);
        Point3d pointAt = RvUtilGeom.additionne(eye, dir, 1);
        // Scale is measured at a point one unit along the central view ray.
        double pixelsPerMeter = canvas.getNbPixelsPerMeter(pointAt, null);
        // Taille du pixel sur le plan focal (après projection):
        m_imagePlate.inflate(halfPixWidth / pixelsPerMeter, halfPixHeight / pixelsPerMeter);
        m_imPlateArea = m_imagePlate.area();
        m_pixelSizeInM = 1. / pixelsPerMeter;
        m_project = project;
        
        
        Point3d P1 = m_canvas.get2DTo3DPoint(0, (int)(0.5 * canvas.getHeight()));
        Point3d P2 = m_canvas.get2DTo3DPoint(canvas.getWidth(), (int)(0.5 * canvas.getHeight()));
        Point3d P3 = m_canvas.get2DTo3DPoint((int)(0.5 * canvas.getWidth()), 0);
        Point3d P4 = m_canvas.get2DTo3DPoint((int)(0.5 * canvas.getWidth()), canvas.getHeight());
        // Widths of the view at screen middle, used as the half-extents of the frustum box.
        m_lengthU = RvUtilGeom.distance(P1, P2);
        m_lengthV = RvUtilGeom.distance(P3, P4);
        m_cartesian = new RvCartesianSystem(m_matCameraToParentCs);
    }



    /**
     * @param iDepthRange Unused.
     * @param scoringMethod
     * @return A new scorer with the same camera and the given scoring method.
     */
    @Override
    public IRvNodeScorer withParams(IntRange iDepthRange, ScoringMethod scoringMethod)
    {
        // Reuses the camera matrix already in this project's frame; depth range is ignored.
        return new RvOrthographicNodeScorer(m_project, m_matCameraToParentCs, m_canvas, scoringMethod);
    }



    public boolean possiblyIntersectsFrustum(RvBoundingBox bb)
    {
        return possiblyIntersectsFrustum(bb, m_cartesian, m_lengthU, m_lengthV, m_canvas.frontClipDistance(), m_canvas.backClipDistance());
    }



    public static boolean possiblyIntersectsFrustum(RvBoundingBox bb, RvCartesianSystem cartesian, double lengthU, double lengthV, double frontClipDistance, double backClipDistance)
    {
        if (!RvBoundingBox.isValid(bb))
            return false;

        RvBoundingBox bbInCart = new RvBoundingBox();
        // All 8 corners are transformed because a rotated box needs its axis-aligned hull rebuilt.
        for (int i = 0; i < 8; ++i)
        {
            Point3d corner = bb.corner(i);
            bbInCart.add(
                    cartesian.getLocalX(corner.x, corner.y, corner.z),
                    cartesian.getLocalY(corner.x, corner.y, corner.z),
                    cartesian.getLocalZ(corner.x, corner.y, corner.z));
        }

        // Frustum approximated by a box in camera space.
        RvBoundingBox bbFrustum = new RvBoundingBox();
        // Camera looks along -Z, so the clip distances are negated.
        bbFrustum.add(-lengthU, -lengthV, -frontClipDistance);
        bbFrustum.add(lengthU, lengthV, -backClipDistance);

        return bbFrustum.intersects_raw(bbInCart);
    }



    /**
     * 
     * @param n
     * @return 0 s'il n'y a rien à dessiner, sinon le score du noeud.
     */
    @Override
    public double applyAsDouble(RvOctreeNode n)
    {
        RvPointCloudOctreeNode node = (RvPointCloudOctreeNode)n;
        double score = 0.0;

        RvBoundingBox bb = node.getBoundingBox(true);
        if (!RvBoundingBox.isValid(bb))
            return 0;

        Mat4d matDataToCommon = n.getProject().getMatDataToCommon(false);
        Mat4d matCommonToParent = m_project != null ? m_project.getMatCommonToData(false) : null;
        // Data -> common -> this scorer's project; a null common-to-parent matrix is passed
        // through to prod as is.
        Mat4d matDataToParent = RvMatrixTransformation.prod(new Mat4d[]{matCommonToParent, matDataToCommon});
        RvBoundingBox bbInParentCs = bb.getTransformedBoundingBox(matDataToParent);

        // Check if the node can potentially by displayed
        if (!possiblyIntersectsFrustum(bbInParentCs))
            return 0;

        double boundingRadius = bbInParentCs.getBoundingRadius();
        double sizeOfCell = node.getNodeGranularity(); // Meters (likely)
        // Nodes finer than one pixel are scored 0, which score() turns into a rejection.
        if (sizeOfCell < m_pixelSizeInM)
            return 0; // The node contains points, but at a level of detail < displayable level
        
        switch (m_scoringMethod)
        {
            case LEGACY:
            {
                Point3d center = bbInParentCs.center(); // Projet -> CAM // how far is the bounding box from the camera
                m_cartesian.globalToLocal(center, center);
                RvBoundingBox2D boundingArea2D = new RvBoundingBox2D(); // Projet -> Matricielle (bounding box)
                boundingArea2D.add(center);
                boundingArea2D.inflate(boundingRadius);

                Vector3d lookVector = new Vector3d(center);
                double dist = lookVector.length();
                lookVector.normalize();

                // Boxes whose centre lies more than one radius in front of the camera's +Z side
                // are behind the viewer.
                if (center.z > boundingRadius)
                    return 0;
                // Distance is floored to EPSILON to keep the later division by 25 meaningful near
                // the eye.
                if (dist < RvAlgoSettings.EPSILON)
                    dist = RvAlgoSettings.EPSILON;

                // Overlap with the image plate
                double overlapArea = RvBoundingBox2D.calculateOverlapArea(m_imagePlate, boundingArea2D);
                double bbarea = 4.0 * boundingRadius * boundingRadius;
                double totalArea = bbarea + m_imPlateArea - overlapArea;

                // Malus center
                double centerMalus = 0.1 + 0.1 * RvUtilGeom.produitScalaire(lookVector, new Vector3d(0, 0, -1));
                double distMalus = 0.05 * (1. - RvUtil.clamp(dist / 25.0, 0., 1.));

                // Weights 0.1..0.2 for centring, up to 0.05 for closeness, 0.85 for overlap; e.g.
                // centred, 0 m away, full overlap of equal areas -> 0.2 + 0.05 + 0.85 = 1.1.
                score = centerMalus + distMalus + 0.85 * overlapArea / totalArea;

                if (m_canvas != null && node.isDisplayed(m_canvas))
                    return RvUtil.clamp(score * 1.1, 0, 1);
                
                break;
            }

            default:
                // Other scoring methods give every visible, resolvable node the same score 1.
                score = 1;
                break;
        }

        return score;
    }



    @Override
    public synchronized void setDegraded(boolean value) { m_degraded = value; }
    @Override
    public synchronized boolean isDegraded() { return m_degraded; }



    /**
     * Convenience method, calls {@code applyAsDouble(node)}.
     * @param node
     * @return {@code null} if the score is 0, otherwise the scored node.
     */
    @Override
    public ScoredNode score(RvOctreeNode node)
    {
        double score = applyAsDouble(node);
        
        // A zero score means nothing to draw, reported as null.
        if (score == 0)
            return null;
        
        return new ScoredNode((RvPointCloudOctreeNode)node, score);
    }



    @Override
    public IRvProject getProject() { return m_project; }
    
    @Override
    public IRvNodeScorer relativeTo(IRvProject projectDest, Mat4d mtxDestProjToDestCS)
    {
        // CAMERA  ---------(prod(canvasToCommon, this))-----> DATA in THIS project  ---------(MatThisProj2DestProj)-----> DATA in the DEST project ---------(matCommonToDest)-----> CAM in the DEST project 
        
        Mat4d matParentCsToDestProj = RvProjectManager.getCurrent().getTransitionMatrixFast(getProject(), projectDest);
        Mat4d matParentCsToDestCS = RvMatrixTransformation.prod(new Mat4d[]{mtxDestProjToDestCS, matParentCsToDestProj});
        // Camera -> this project -> destination project -> destination CS, applied right to left.
        Mat4d lookAtInDestCs = RvMatrixTransformation.prod(new Mat4d[]{matParentCsToDestCS, m_matCameraToParentCs});

        return new RvOrthographicNodeScorer(projectDest, lookAtInDestCs, m_canvas, m_scoringMethod);
    }



    @Override
    public ScoringMethod getScoringMethod() { return m_scoringMethod; }
}
