/*
 * Holds a snapshot of a 3D view's camera, either orthographic (a look-at coordinate system with a
 * pixel size) or perspective (a frustum), and converts between screen pixels and 3D points in a
 * project's data system or the common system. Pixel-to-point and point-to-pixel conversions go
 * through the same centred image-plane coordinates, so they invert each other. Picking starts in
 * getPickResults, which gathers the model octrees of loaded projects and passes this object to
 * each octree's pick call. registerPickedSurfaceElement and nbBoundingPixelsOnScreen supply
 * per-component ray casting and on-screen size culling, and getPickCanvas3DSupportFields builds a
 * narrow view around one clicked pixel.
 */
package view.gen;

import algo.octree.RvModel3DOctree;
import algo.primitives.RvFrustum;

import app.appstate.RvAppState;
import app.group.RvGroupStructure;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import octree.IRvOctreeComponent;
import octree.RvOrthographicNodeScorer;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;
import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvMutable;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.picking.RvPickPointInfo;

public class RvCanvas3DSupportFields
{
    /**
     * Local depth along -Z at which get2DTo3DPoint places orthographic pixel points; in a parallel
     * projection any depth gives the same pixel, so only the placement of the returned point
     * depends on it.
     */
    final static public double parallelProjectionTowardsZ = 10.0;   
    
    /**
     * Set by initializePerspective; when it is non-null, getEye, getDirection and
     * nbBoundingPixelsOnScreen use it in preference to cartLookAt.
     */
    private RvFrustum frustum;
    /**
     * Set by either initializeParallel overload; its origin is the orthographic eye and its -Z
     * axis the viewing direction.
     */
    private RvCartesianSystem cartLookAt;
    
    // when set, perspective items are not culled by the frustum, only by the display distance threshold
    private boolean m_fullPanoramic;
    public void setFullPanoramic(boolean val) { m_fullPanoramic = val; }
    
    /**
     * Image extent: in orthographic mode the world size of the whole image, in perspective mode
     * the size of the image plate at 1 m from the eye.
     */
    private double lengthU, lengthV;
    private int width, height;
    /**
     * Copied from the canvas's custom name; the other initializers leave it null, which name()
     * reports as an empty string.
     */
    private String name;

    public String name() { return name != null ? name : ""; }

    /**
     * Dividing the image extent by the pixel count gives one pixel's size; in orthographic mode
     * this is just the pixelSize given at construction. width must be non-zero or the double
     * division yields infinity or NaN.
     */
    private double pixelSizeAt1Meter()
    {
        return lengthU / width;
    }

    // projection policy: 0 = orthographic, 1 = perspective
    private int projectionPolicy = 1;
    /**
     * Only the value 1 counts as perspective, while the switch statements below treat every
     * non-zero policy as perspective.
     */
    public boolean isPerspective() { return projectionPolicy == 1 ? true : false ; }        
    public boolean isOrthographic() { return projectionPolicy == 0 ? true : false ; }

    
    private double frontClipDistance, backClipDistance;
    /**
     * Project whose data system frustum and cartLookAt are expressed in; every data/common
     * conversion below is relative to it.
     */
    private IRvProject project;

    /**
     * Takes its camera, size, name and projection from a live canvas.
     */
    public RvCanvas3DSupportFields(@NotNull RvCanvas3D canvas, IRvProject project)
    {
        initializeFromCanvas(canvas, project);
    }

    /**
     * Orthographic view from a coordinate system; the image extent is pixelSize times the pixel
     * counts.
     */
    public RvCanvas3DSupportFields(IRvProject proj,
                                   double frontClipD, double backClipD, int w, int h,
                                   RvCartesianSystem cartesian,  // we use only its location/orientation
                                   double pixelSize)             // pixelSize (projected at 1m from the camera)
    {
        initializeParallel(proj, frontClipD, backClipD, w, h, cartesian, pixelSize);
    }

    /**
     * Orthographic view from a look-at matrix given in the project data system.
     */
    public RvCanvas3DSupportFields(IRvProject proj, 
                                   double frontClipD, double backClipD, int w, int h,
                                   Matrices.Mat4d parallelLookAt, // in the project data system
                                   double pixelSize)     // pixelSize (projected at 1m from the camera)
    {
        initializeParallel(proj, frontClipD, backClipD, w, h, parallelLookAt, pixelSize);
    }
    
    /**
     * Perspective view; the height in pixels is derived from the frustum's aspect ratio.
     */
    public RvCanvas3DSupportFields(IRvProject proj, 
                                   double frontClipD, double backClipD, int w, 
                                   RvFrustum perspectiveFrustum)
    {
        initializePerspective(proj, frontClipD, backClipD, w, perspectiveFrustum);
    }

    /**
     * An instance initialized with a null frustum and no look-at system reports invalid, and
     * nbBoundingPixelsOnScreen then culls everything.
     */
    public boolean isValid()
    {
        if (frustum == null && cartLookAt == null) return false;
        return true;
    }
    
    private void initializeParallel(IRvProject proj, 
                                    double frontClipD, double backClipD, int w, int h,
                                    RvCartesianSystem cartesian,   // we use only its location/orientation
                                    double pixelSize)              // pixelSize (projected at 1 meter)
    {
        frontClipDistance = frontClipD;
        backClipDistance = backClipD;
        project = proj;
        width = w;
        height = h;
        projectionPolicy = 0;
        
        // Only location and orientation of the given system are used to build the look-at.
        cartLookAt = new RvCartesianSystem(cartesian);

        // Extents scale with the pixel counts, e.g. pixelSize 0.01 and 800x600 pixels give a 8 x 6
        // image.
        lengthU = pixelSize * width;
        lengthV = pixelSize * height;
    }

    private void initializeParallel(IRvProject proj, 
                                    double frontClipD, double backClipD, 
                                    int w, int h,
                                    Matrices.Mat4d parallelLookAtInProjDataSys, 
                                    double pixelSize)
    {
        frontClipDistance = frontClipD;
        backClipDistance = backClipD;
        project = proj;
        width = w;
        height = h;
        projectionPolicy = 0;
        
        // Same as the other overload, but the look-at is built from a matrix instead of an
        // existing system.
        cartLookAt = new RvCartesianSystem(parallelLookAtInProjDataSys);

        lengthU = pixelSize * width;
        lengthV = pixelSize * height;
    }    

    /**
     * Public, so it can re-target an existing instance; it does not clear cartLookAt set by an
     * earlier orthographic init.
     */
    public void initializePerspective(
        IRvProject proj, 
        double frontClipD, double backClipD, int w, 
        RvFrustum perspectiveFrustumInProjDataSys)
    {
        frustum = perspectiveFrustumInProjDataSys;
        
        frontClipDistance = frontClipD;
        backClipDistance = backClipD;
        project = proj;
        width = w; 
        // Example: width 800 with aspect ratio 1.6 gives a height of 500; a null frustum leaves
        // the height at 0.
        height = frustum != null ? (int)(w/frustum.aspectRatio()) : 0;
        projectionPolicy = 1;

        RvBoundingBox2D imagePlateAt1m = frustum != null ? frustum.getImagePlateAt1m() : null;
        // An invalid or missing image plate leaves both extents at 0, which later makes
        // pixelSizeAt1Meter return 0.
        lengthU =  RvBoundingBox2D.isValid(imagePlateAt1m) ? imagePlateAt1m.lengthX() : 0.0;
        lengthV =  RvBoundingBox2D.isValid(imagePlateAt1m) ? imagePlateAt1m.lengthY() : 0.0;
    }

    public void initializeFromCanvas(@NotNull RvCanvas3D canvas, IRvProject proj)
    {
        name = canvas.customName();
        
        switch (canvas.getProjectionPolicy())
        {
            case 0: // orthographic
            {
                // Measures the world distance between the points the canvas returns for column 0
                // and column width on the middle row; e.g. a span of 5 over 1000 pixels gives a
                // pixel size of 0.005.
                int hh = (int) (0.5 * canvas.getHeight());
                Points.Point3d P1 = canvas.get2DTo3DPoint(0, hh);
                Points.Point3d P2 = canvas.get2DTo3DPoint(canvas.getWidth(), hh);
                double lengthU = RvUtilGeom.distance(P1, P2);
                double pixelSize = lengthU / canvas.getWidth();                
                initializeParallel(proj, 
                                   canvas.frontClipDistance(), canvas.backClipDistance(), 
                                   canvas.getWidth(), canvas.getHeight(), 
                                   canvas.getLookAt(proj), pixelSize);
                break;
            }
            // Every policy other than 0 is set up as a perspective view using the canvas's own
            // frustum.
            default: 
                initializePerspective(proj, 
                                      canvas.frontClipDistance(), canvas.backClipDistance(), 
                                      canvas.getWidth(), 
                                      canvas.createFrustum(proj));
        }
    }

    /**
     * Returned in this view's project data system; null when neither camera representation is set.
     */
    public Points.Point3d getEye()
    {
        if (frustum != null) return frustum.getEye();
        else if (cartLookAt != null) return cartLookAt.getOrigin();
        return null;
    }

    public Points.Point3d getCameraCoordinates(IRvProject inThisProjectDataSystem)
    {
        Points.Point3d eye = getEye();
        if (eye == null) return null;
        // A null target project means the eye is converted into the common system instead of
        // another project's data system.
        if (inThisProjectDataSystem != null) return RvProjectManager.getPoint(eye, project, inThisProjectDataSystem);
        return IRvProject.data2Common(eye, project);
    }

    /**
     * In orthographic mode the camera looks down the negative Z axis of the look-at system, hence
     * the negated copy of axis Z.
     */
    public Vectors.Vector3d getDirection()
    {
        if (frustum != null) return frustum.getDirection();
        else if (cartLookAt != null) 
        {
            Vectors.Vector3d dir = new Vectors.Vector3d(cartLookAt.axisZ_double());
            dir.negate();
            return dir;
        }
        return null;
    }

    /**
     * coordInCommon is the clicked point in the common system; in orthographic mode it is ignored
     * because all rays are parallel to the view direction.
     */
    public Vectors.Vector3d getClickedDirection(Points.Point3d coordInCommon)
    {
        Vectors.Vector3d clickedDirectionInCommon = null;
        switch (projectionPolicy)
        {
            case 0: // orthographic
                clickedDirectionInCommon = IRvProject.data2Common(getDirection(), project);
                break;
            default:
                // Perspective rays run from the eye to the clicked point, both in the common
                // system.
                Points.Point3d eyeInCommon = getCameraCoordinates(null);
                clickedDirectionInCommon = RvUtilGeom.vecteur(eyeInCommon, coordInCommon);
                break;
        }
        // The negated comparison also catches NaN lengths; a null or degenerate direction falls
        // back to (0, 0, -1) rather than being normalized.
        if (clickedDirectionInCommon == null 
            || 
            !(clickedDirectionInCommon.lengthSquared() > 0.0) )
        {
            if (clickedDirectionInCommon == null) clickedDirectionInCommon = new Vectors.Vector3d();
            clickedDirectionInCommon.set(0f, 0f, -1f);
        }
        else
        {
            clickedDirectionInCommon.normalize();
        }
        
        return clickedDirectionInCommon;
    }

    public Vectors.Vector3d getClickedDirection(int pixelPosX, int pixelPosY, IRvProject inThisProjectDataSystem)
    {
        // The direction is built in the common system and only then converted to the requested
        // project's data system.
        Vectors.Vector3d clickedDir = getClickedDirection(get2DTo3DPoint(pixelPosX, pixelPosY));
        return IRvProject.common2Data(clickedDir, inThisProjectDataSystem);
    }
    
    // point under the pixel, expressed in the data system of the given project
    public Points.Point3d getMousePointAt(int pixelPosX, int pixelPosY, IRvProject inThisProjectDataSystem)
    {
        Points.Point3d ptVW = get2DTo3DPoint(pixelPosX, pixelPosY);  // in common coord.
        return IRvProject.common2Data(ptVW, inThisProjectDataSystem);
    }

    /**
     * Returns the centre of a pixel relative to the image centre, u to the right and v upward;
     * pixel size comes from the width and is used for both axes. Example: width 4, lengthU 4,
     * lengthV 2 give pixSize 1, so pixelX 0 maps to u = -1.5, pixelX 3 to 1.5, and pixelY 0 to v =
     * 0.5.
     */
    static public Points.Point2d getPixelToCartesianCentric(int pixelX, int pixelY, int width,
            double lengthU, double lengthV)
    {
        double pixSize = lengthU / width;
        double u = -0.5 * lengthU + 0.5 * pixSize + pixelX * pixSize;
        double v = 0.5 * lengthV - 0.5 * pixSize - pixelY * pixSize;
        return new Points.Point2d(u, v);
    }

    // pixel -> point in the common system
    public Points.Point3d get2DTo3DPoint(int pixelX, int pixelY)
    {
        Points.Point3d coordInCommon = null;
        Points.Point2d uv = getPixelToCartesianCentric(pixelX, pixelY, width, 
                                                lengthU, lengthV);
        double u = uv.x;
        double v = uv.y;
        switch (projectionPolicy)
        {
            case 0: // orthographic
                coordInCommon = cartLookAt.localToGlobal(u, v, -parallelProjectionTowardsZ);
                break;
            default:
                // In perspective mode u and v are image-plate coordinates at 1 m, which the
                // frustum maps back into the data system.
                coordInCommon = frustum.fromUnitPlaneToData(new Points.Point2d(u, v));
                break;
        }
        coordInCommon = IRvProject.data2Common(coordInCommon, project);
        return coordInCommon;
    }
    
    public Points.Point2d get3DTo2DPoint(@NotNull Points.Point3d P)
    {
        return get3DTo2DPoint(P.x, P.y, P.z);
    }

    /**
     * Inverse of get2DTo3DPoint: the input is in the common system and the result is a fractional
     * pixel position, where a pixel centre i comes back as i + 0.5.
     */
    public Points.Point2d get3DTo2DPoint(double x, double y, double z)
    {
        Points.Point3d coordInData = IRvProject.common2Data(new Points.Point3d(x, y, z), project); 
        
        double u, v;
        switch (projectionPolicy)
        {
            case 0: // orthographic
            {
                Points.Point3d coord = cartLookAt.globalToLocal(coordInData);
                // Visible points lie in front of the camera with local z between -backClipDistance
                // and -frontClipDistance; any other point returns null.
                if (coord.z > -frontClipDistance || coord.z < -backClipDistance) return null;
                u = coord.x;
                v = coord.y;
                break;
            }
            default:
            {
                Points.Point2d coordUnit = frustum.fromDataToUnitPlane(coordInData);
                // A null result from the frustum means the point has no projection and is reported
                // as off-screen.
                if (coordUnit == null) return null;
                u = coordUnit.x;
                v = coordUnit.y;
            }
        }
        
        // Maps u from [-lengthU/2, lengthU/2] onto [0, width] and v onto [height, 0], flipping v
        // because pixel rows grow downward; u = 0 lands on width/2.
        double pixelX = (0.5 + u / lengthU) * width;
        double pixelY = (0.5 - v / lengthV) * height;
             
        return new Points.Point2d(pixelX, pixelY);
    }

    // outputs are expressed in the data system of the given project
    public void getMouseInfoInDataSystem(int mouseX, int mouseY, 
                                         int mousePosPivotX, int mousePosPivotY, 
                                         IRvProject inThisProjectDataSystem,
                            @NotNull Points.Point3d mousePointAtInDataSys, @NotNull Points.Point3d mousePivotPointAtInDataSys, 
                            @NotNull Vectors.Vector3d mouseDirectionInDataSys, @NotNull Vectors.Vector3d mouseDirectionPivotInDataSys)
    {
        // Both directions are first built in the common system by passing a null project, then
        // converted or recomputed below.
        Vectors.Vector3d clickedDirection = getClickedDirection(mouseX, mouseY, null);
        Vectors.Vector3d clickedDirectionPivot = getClickedDirection(mousePosPivotX, mousePosPivotY, 
                                                             null);
        // The four output objects are overwritten in place, so the caller must pass non-null
        // instances.
        mousePointAtInDataSys.set(getMousePointAt(mouseX, mouseY, inThisProjectDataSystem));
        mousePivotPointAtInDataSys.set( getMousePointAt(mousePosPivotX, mousePosPivotY,
                                               inThisProjectDataSystem));
        
        // The eye is needed only by the perspective branch.
        Points.Point3d eyeInDataSys = getCameraCoordinates(inThisProjectDataSystem);
        switch (projectionPolicy)
        {
          case 0: // orthographic
          {
              // Orthographic rays are parallel, so the common-system direction only needs
              // converting; a null conversion leaves the output vector unchanged.
              Vectors.Vector3d dir = IRvProject.common2Data(clickedDirection, inThisProjectDataSystem);
              if (dir != null) mouseDirectionInDataSys.set(dir);
              dir = IRvProject.common2Data(clickedDirectionPivot, inThisProjectDataSystem);
              if (dir != null) mouseDirectionPivotInDataSys.set(dir);
              break;
          }
          default:
          {
              // Perspective directions are recomputed in the target data system as unit vectors
              // from the eye to each mouse point.
              Vectors.Vector3d dir = RvUtilGeom.vecteurUnitaire(eyeInDataSys, mousePointAtInDataSys);
              if (dir != null) mouseDirectionInDataSys.set(dir);
              dir = RvUtilGeom.vecteurUnitaire(eyeInDataSys, mousePivotPointAtInDataSys);
              if (dir != null) mouseDirectionPivotInDataSys.set(dir); 
          }
        }
    }

    // picks in the model octrees of all loaded projects
    public List<RvPickPointInfo> getPickResults(int mouseX, int mouseY,
            RvPanel panel,
            Predicate<IRvOctreeComponent> pickablePredicate, //wether the point from this surfel get filtered...
            double pickToleranceInPixels, // >= 0.0
            boolean bClosestOnly)
    {
        // Projects that are not loaded or that have no group structure or octree are skipped; an
        // empty list yields no results.
        List<RvModel3DOctree> modelOctrees = new ArrayList<>();
        RvProjectManager projectManager = RvProjectManager.getCurrent();
        for (IRvProject proj : projectManager.getProjects())
        {
            if (!proj.isLoaded()) continue;
            RvGroupStructure groupStructure = proj.getGroupStructure();
            RvModel3DOctree modelOctree = groupStructure != null ? groupStructure.getModel3DOctree() : null;
            if (modelOctree == null) continue;
            modelOctrees.add(modelOctree);
        }
        
        return getPickResults(mouseX, mouseY, panel,                             
                              pickToleranceInPixels, pickablePredicate, modelOctrees, bClosestOnly);
    }

    // gathers the pick results of each octree, expressed in the common system
    private
    List<RvPickPointInfo> getPickResults(int mouseX, int mouseY,
            RvPanel panel,
            double pickToleranceInPixels, // >= 0.0
            Predicate<IRvOctreeComponent> pickablePredicate, //wether the point from this surfel get filtered...
            List<RvModel3DOctree> modelOctrees, boolean bClosestOnly)           
    {
        List<RvPickPointInfo> pickResultsInCommonSys = new ArrayList<>();
        if (RvUtil.isNullOrEmpty(modelOctrees)) return pickResultsInCommonSys;
        
        // use all projects
        for (RvModel3DOctree modelOctree : modelOctrees)
        {
            if (modelOctree == null) continue;
            
            RvProject proj = modelOctree.getProject();
            // Each octree receives its own project's data-to-common matrix, so results from every
            // project end up in the common system; a project-less octree gets a null matrix.
            Matrices.Mat4d matDataToCommon = proj != null ? proj.getMatDataToCommon(false) : null;
            
            List<RvPickPointInfo> pickResultsThisProjectInCommonSys = 
                modelOctree.getPickResults(mouseX, mouseY, 
                                           panel, this, pickablePredicate, 
                                           pickToleranceInPixels, 
                                           matDataToCommon, 
                                           bClosestOnly);
            // Empty or null per-octree results are skipped, and the rest are appended in octree
            // order.
            if (!RvUtil.isNullOrEmpty(pickResultsThisProjectInCommonSys))
                pickResultsInCommonSys.addAll(pickResultsThisProjectInCommonSys);   
        }
        
        return pickResultsInCommonSys;
    }

    /**
     * Builds a view only a few pixels wide around the clicked pixel, with the same clip distances,
     * so that only items near the pick ray stay inside it.
     */
    public RvCanvas3DSupportFields getPickCanvas3DSupportFields(int mouseX, int mouseY, 
                                                                IRvProject inThisProject,
                                                                double pickToleranceInPixels)
    {
        Points.Point3d eyeInDataSys = getCameraCoordinates(inThisProject);
        Vectors.Vector3d dirInDataSys = getClickedDirection(mouseX, mouseY, inThisProject);
        // The new view is at least one pixel wide, even for a tolerance below 1.
        int w = (int) Math.max(pickToleranceInPixels, 1.0);
        double hw = 0.5 * pickToleranceInPixels;
        
        RvCanvas3DSupportFields supportFields = null;
        if (projectionPolicy == 0) // orthographic
        {
            Points.Point3d mousePointAtInDataSys = new Points.Point3d();
            Points.Point3d mousePivotPointAtInDataSys = new Points.Point3d();
            Vectors.Vector3d mouseDirectionInDataSys = new Vectors.Vector3d();
            Vectors.Vector3d mouseDirectionPivotInDataSys = new Vectors.Vector3d();
                            
            getMouseInfoInDataSystem(mouseX, mouseY, 0, 0, 
                                     inThisProject, 
                                     mousePointAtInDataSys, mousePivotPointAtInDataSys, 
                                     mouseDirectionInDataSys, mouseDirectionPivotInDataSys);
            // The new orthographic origin is the point projectionSurPlan returns for the mouse
            // point, the eye and the mouse direction, so the narrow view is centred on the clicked
            // pixel.
            Points.Point3d inter = RvUtilGeom.projectionSurPlan(mousePointAtInDataSys, eyeInDataSys,
                                                        mouseDirectionInDataSys, false);
            RvCartesianSystem newCartLookAt = new RvCartesianSystem(cartLookAt);
            newCartLookAt.setOrigin(inter);
            supportFields =  new RvCanvas3DSupportFields(project, frontClipDistance, backClipDistance, 
                                                         w, w, 
                                                         newCartLookAt, pixelSizeAt1Meter());   
        }
        else
        {
            // The vertical axis of a helper system is aligned with the reversed ray; that system's
            // Y axis serves as the up vector of the new frustum.
            Vectors.Vector3d towardsMe = new Vectors.Vector3d(dirInDataSys);
            towardsMe.negate();
            RvCartesianSystem cartInDataSys = new RvCartesianSystem();
            cartInDataSys.setOrigin(eyeInDataSys);
            cartInDataSys.setVerticalAxis(towardsMe, true);
            

            // At 1 m one pixel spans pixelSizeAt1Meter, so hw pixels subtend atan(hw * pixelSize);
            // e.g. a tolerance of 4 and pixel size 0.001 give atan(0.002).
            double halfThetaX = Math.atan(hw * pixelSizeAt1Meter()); // math is simpler if we consider x/y symmetric
            double halfThetaY = halfThetaX; 
             
            RvFrustum frustum =  new RvFrustum(eyeInDataSys, dirInDataSys, cartInDataSys.axisY_double(), 
                           halfThetaX, halfThetaY, 
                           frontClipDistance, backClipDistance);
            supportFields = new RvCanvas3DSupportFields(project,  frontClipDistance, backClipDistance, 
                                                        w, frustum);
        }
        
        return supportFields;
    }

    // may return Integer.MAX_VALUE
    public int nbBoundingPixelsOnScreen(RvBoundingBox bb)
    {
        if (!RvBoundingBox.isValid(bb)) return 0;
        if (!isValid()) return 0;
        
        double boundingRadius = bb.getBoundingRadius();
        
        if (frustum != null )  // perspective
        {
            Points.Point3d C = bb.center();
            // Panoramic mode skips the frustum test and culls only by distance from the eye to the
            // bounding sphere.
            if (m_fullPanoramic)
            {
                Points.Point3d eye = frustum.getEye();
                double distanceToCenter = RvUtilGeom.distance(C.x, C.y, C.z, eye.x, eye.y, eye.z);
                double closestPossibleTowardsDistance = distanceToCenter - boundingRadius;                
                // The eye is inside or on the bounding sphere, so the box may fill the screen.
                if (closestPossibleTowardsDistance < RvAlgoSettings.geometryTolerance) return Integer.MAX_VALUE;
                
                // hide items farther than the display distance threshold
                double distanceThreshold = RvAppState.getCurrent() != null ? 
                                                RvAppState.getCurrent().getItemDisplayDistanceThreshold() :
                                                RvGraphicalSettings.getMaxDistanceObjects();
                if (closestPossibleTowardsDistance > distanceThreshold) return 0;
                // Example: lengthMax 2 at a closest distance of 10 gives 2 * (1 / 10) = 0.2 at 1
                // m, which is 200 pixels for a pixel size of 0.001.
                double halfExtant = 0.5 * bb.lengthMax();
                double tanHalfThetaRelatedToClosest = halfExtant / closestPossibleTowardsDistance;
                double biggestPossibleSizeProjectedAt1m = 2.0 * tanHalfThetaRelatedToClosest;                 
                return (int)(biggestPossibleSizeProjectedAt1m / pixelSizeAt1Meter());
            }
            
            boolean bIntersect = frustum.intersectsFrustum(C.x, C.y, C.z, boundingRadius);
            if (!bIntersect) return 0;

            //N.B.: we minimize the size hypothesis so we overestimate how many pixels we scan...
            Points.Point3d eye = frustum.getEye();
            double distanceToCenter = RvUtilGeom.distance(C.x, C.y, C.z, eye.x, eye.y, eye.z);
            
            // check to see if we're right in the middle of it
            if (distanceToCenter - boundingRadius < RvAlgoSettings.geometryTolerance) 
                return Integer.MAX_VALUE;
            
            Vectors.Vector3d ray = frustum.getDirection();
            // component of the center along the viewing direction
            double compTowardsRay = RvUtilGeom.produitScalaire(C.x - eye.x, C.y - eye.y, C.z - eye.z, 
                                                               ray.x, ray.y, ray.z);   
            // Depth range of the bounding sphere along the viewing direction; both bounds are
            // pushed away from zero so the division below never divides by zero.
            double closestPossibleTowardsDistance = compTowardsRay - boundingRadius;
            if (Math.abs(closestPossibleTowardsDistance) < RvAlgoSettings.EPSILON) 
                closestPossibleTowardsDistance = RvAlgoSettings.EPSILON;
            double farthestPossibleTowardsDistance = compTowardsRay + boundingRadius;
            if (Math.abs(farthestPossibleTowardsDistance) < RvAlgoSettings.EPSILON) 
                farthestPossibleTowardsDistance = RvAlgoSettings.EPSILON;
            
            double halfExtant = 0.5 * bb.lengthMax();
            // Uses the closest depth, so the size is the largest the box could take anywhere
            // within its depth range.
            double tanHalfThetaRelatedToClosest = halfExtant / closestPossibleTowardsDistance;
            double biggestPossibleSizeProjectedAt1m = 2.0 * tanHalfThetaRelatedToClosest;
            
            // the element is entirely behind the eye
            if (farthestPossibleTowardsDistance < 0.0) // if < 0.0 even the closest possible is even
                                                     // more behind us
                return 0;
           
            // The sphere straddles the plane through the eye, so its projected size is unbounded.
            if (closestPossibleTowardsDistance < 0.0) return Integer.MAX_VALUE;
            
            return (int)(biggestPossibleSizeProjectedAt1m / pixelSizeAt1Meter());
        }
        else 
        { 
            // Orthographic size does not depend on distance: diameter over pixel size, e.g. radius
            // 0.5 with pixel size 0.01 gives 100 pixels.
            if (!RvOrthographicNodeScorer.possiblyIntersectsFrustum(bb, cartLookAt,  
                                                                    this.lengthU, this.lengthV,
                                                                    frontClipDistance, backClipDistance))
                return 0;

            double pixelSize = pixelSizeAt1Meter(); // pixel size at 1 meter
            double nbPixelsOneMeter = 1.0 / pixelSize;

            double nbPixelsBoundingSphere = 2.0 * boundingRadius * nbPixelsOneMeter;        
        
            return (int) nbPixelsBoundingSphere;            
        }        
    }

    // if 0 we consider it's always visible
    public boolean isVisibleFromHere(RvBoundingBox bb, int nbPixelsMinOnScreen)
    {        
        // The threshold test is strict, so a box covering exactly nbPixelsMinOnScreen pixels
        // counts as not visible.
        if (nbPixelsMinOnScreen <= 0) return true;
        
        int nbBoundingPixels = nbBoundingPixelsOnScreen(bb);
        if (nbBoundingPixels > nbPixelsMinOnScreen) return true;

        return false;
    }
    
    /**
     * Ray-casts one component along this view's eye and central direction; on views built by
     * getPickCanvas3DSupportFields that direction is the clicked ray. closestDistanceSoFar must be
     * seeded by the caller, for example with infinity, before the first call.
     */
    public RvPickPointInfo registerPickedSurfaceElement(@NotNull IRvOctreeComponent compSameProject, 
            @Nullable Predicate<IRvOctreeComponent> pickablePredicate,
            Matrices.Mat4d matrixToDest,            
            boolean bClosestOnly,  
            int nbPixelsMinOnScreen, 
            List<RvPickPointInfo> allPickedSurfaceElementsSoFar,
            @NotNull RvMutable.Double closestDistanceSoFar)
    {
        // invalid component => by-passed
        RvBoundingBox itemBB = compSameProject.getBoundingBox();
        // Components with an invalid box, rejected by the predicate, or too small on screen return
        // null without ray casting.
        if (!RvBoundingBox.isValid(itemBB)) return null;
        
        // component not pickable by user choice => by-passed
        if (pickablePredicate != null && !pickablePredicate.test(compSameProject)) return null;
        
        boolean bConsider = isVisibleFromHere(itemBB, 
                                              nbPixelsMinOnScreen);
        // not big enough to be picked onscreen
        if (!bConsider) return null;
        
        Points.Point3d eyeInDataSys = getEye();
        Vectors.Vector3d dirInDataSys = getDirection();        
        
        // In closest-only mode the cast is limited to the best distance found so far, so farther
        // hits are not returned.
        IRvMutableSpatialIndexingRecord surfel = compSameProject.getRayCastedSurfaceElement_raw(
                        eyeInDataSys, dirInDataSys, 
                        bClosestOnly ? closestDistanceSoFar.get() : Double.POSITIVE_INFINITY);
        
        if (surfel == null) return null;
        
        RvPickPointInfo pointInfo = new RvPickPointInfo(surfel,
                                       RvPickPointInfo.PickTypes.MOUSE_ANY);
        pointInfo.setUserData(compSameProject, compSameProject.getUserDataType());

        // Distance from the eye is measured before the transform below, so it stays in this view's
        // data system.
        double d = RvUtilGeom.distance(eyeInDataSys, pointInfo.getPoint());
        boolean bIsClosest = (d < closestDistanceSoFar.get() );
        // The running closest distance is updated in both modes.
        if (bIsClosest) closestDistanceSoFar.set(d);
        if (!bClosestOnly)
        {
            allPickedSurfaceElementsSoFar.add(pointInfo);
        }
        else
        {
            // In closest-only mode the list holds at most one entry, and slot 0 is replaced by
            // each closer hit.
            if (bIsClosest)
                if (allPickedSurfaceElementsSoFar.isEmpty()) 
                    allPickedSurfaceElementsSoFar.add(pointInfo);
                else allPickedSurfaceElementsSoFar.set(0, pointInfo); 
        }

        // The surfel is moved into the destination system only after its distance has been
        // recorded.
        surfel.applyTransform(matrixToDest);        
        
        return pointInfo;
    }    
}
