package view.gen;

import algo.primitives.RvAlgoSegment;
import algo.primitives.RvFrustum;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;

import javafx.util.Pair;

import object.obj3d.volumes.RvGenericConeItem;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;
import tuples.Point3;
import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.picking.RvPickingManager;

import static util.geom.RvMatrixTransformation.getTransformedX;
import static util.geom.RvMatrixTransformation.getTransformedY;
import static util.geom.RvMatrixTransformation.getTransformedZ;

/**
 * méthodes utilitaires de picking et d'aimantation dans le plan image d'un RvCanvas3D
 */
public class RvCanvas3DHelper {
    
    /**
     * Snaps P onto the segment as seen on screen, then lifts the result back to 3D. The 2D foot of
     * the perpendicular is turned into a ray from the eye, and that ray is intersected with the 3D
     * line of the segment. The endpoints and the result are expressed after mtxToApplyToSegment
     * has been applied.
     */
    static Point3d projetteSurSegmentWRTImagePlate(@NotNull Point3 P, double x1, double y1, double z1, double x2, double y2, double z2, Mat4d mtxToApplyToSegment, RvCanvas3D canvas, Point3d eye) {
        Point2d Ppix = canvas.get3DTo2DPoint(P);
        
        double x1tmp = getTransformedX(x1, y1, z1, 1, mtxToApplyToSegment);
        double y1tmp = getTransformedY(x1, y1, z1, 1, mtxToApplyToSegment);
        double z1tmp = getTransformedZ(x1, y1, z1, 1, mtxToApplyToSegment);
        double x2tmp = getTransformedX(x2, y2, z2, 1, mtxToApplyToSegment);
        double y2tmp = getTransformedY(x2, y2, z2, 1, mtxToApplyToSegment);
        double z2tmp = getTransformedZ(x2, y2, z2, 1, mtxToApplyToSegment);
        Point2d P1pix = canvas.get3DTo2DPoint(x1tmp, y1tmp, z1tmp);
        Point2d P2pix = canvas.get3DTo2DPoint(x2tmp, y2tmp, z2tmp);
        
        Point2d Ppixproj = RvUtilGeom.projectionSurDroite(Ppix, P1pix, P2pix);
        int pos = RvAlgoSegment.positionParRapportAuSegment(Ppixproj.x, Ppixproj.y, 0, P1pix.x, P1pix.y, 0, P2pix.x, P2pix.y, 0);
        // A position of -1 or 1 means the 2D projection lies beyond the first or second endpoint,
        // so the result is clamped to that transformed endpoint instead of being extended along
        // the line.
        if (pos == -1) {
            // si Ppixproj tombe hors du segment, on renvoie l'extrémité correspondante
            // mais dans le repère Common !!
            return new Point3d(x1tmp, y1tmp, z1tmp);
        } else if (pos == 1) {
            return new Point3d(x2tmp, y2tmp, z2tmp);
        } else {
            // Dans la situation et le point de vue actuels, la projection orthogonale du point P
            // sur le segment vu en 2D correspond au point Ppixproj dans le plan image.
            // Pour trouver le point du segment 3D dans l'espace 3D qui correspond au point Ppixproj
            // dans le plan image, il faut trouver la droite qui passe par la position
            // de l'oeil (point de vue) et le point 3D correspondant à Ppixproj !
            // ensuite il faudra en déduire le point 3D qui est à l'intersection de cette droite
            // et du segment 3D !
            
            // 1) projection du point pixel Ppixproj pour récupérer le point 3D qui lui correspond
            Point3d Pproj = canvas.get2DTo3DPoint(Ppixproj);
            
            // 2) définition de la droite 3D d'équation A + t*u passant par l'oeil et Pproj
            Vector3d dir = RvUtilGeom.vecteurUnitaire(eye, Pproj);
            // 3) définition de la droite du segment 3D d'équation B + t*v
            Vector3d dirSeg = RvUtilGeom.vecteurUnitaire(x1tmp,y1tmp,z1tmp, x2tmp,y2tmp,z2tmp);
            // 4) intersection des deux droites
            return RvUtilGeom.intersectionDroiteDroite(eye, dir, new Point3d(x1tmp,y1tmp,z1tmp), dirSeg, false);
        }
    }
    
    /**
     * Same lifting as the segment version, but with no clamping: the result may lie anywhere on
     * the infinite line through the two transformed points.
     */
    static Point3d projetteSurDroiteWRTImagePlate(@NotNull Point3 P, double x1, double y1, double z1, double x2, double y2, double z2, Mat4d mtxToApplyToSegment, RvCanvas3D canvas, Point3d eye) {
        Point2d Ppix = canvas.get3DTo2DPoint(P);
        double x1tmp = getTransformedX(x1, y1, z1, 1, mtxToApplyToSegment);
        double y1tmp = getTransformedY(x1, y1, z1, 1, mtxToApplyToSegment);
        double z1tmp = getTransformedZ(x1, y1, z1, 1, mtxToApplyToSegment);
        double x2tmp = getTransformedX(x2, y2, z2, 1, mtxToApplyToSegment);
        double y2tmp = getTransformedY(x2, y2, z2, 1, mtxToApplyToSegment);
        double z2tmp = getTransformedZ(x2, y2, z2, 1, mtxToApplyToSegment);
        Point2d P1pix = canvas.get3DTo2DPoint(x1tmp, y1tmp, z1tmp);
        Point2d P2pix = canvas.get3DTo2DPoint(x2tmp, y2tmp, z2tmp);
        Point2d Ppixproj = RvUtilGeom.projectionSurDroite(Ppix, P1pix, P2pix);
        // Dans la situation et le point de vue actuels, la projection orthogonale du point P
        // sur la droite vue en 2D correspond au point Ppixproj dans le plan image.
        // Pour trouver le point de la droite 3D dans l'espace 3D qui correspond au point Ppixproj
        // dans le plan image, il faut trouver la droite qui passe par la position
        // de l'oeil (point de vue) et le point 3D correspondant à Ppixproj !
        // ensuite il faudra en déduire le point 3D qui est à l'intersection de ces deux droites !

        // 1) projection du point pixel Ppixproj pour récupérer le point 3D qui lui correspond
        Point3d Pproj = canvas.get2DTo3DPoint(Ppixproj);

        // 2) définition de la droite 3D d'équation A + t*u passant par l'oeil et Pproj
        Vector3d dir = RvUtilGeom.vecteurUnitaire(eye, Pproj);
        // 3) définition de la droite du segment 3D d'équation B + t*v
        Vector3d dirSeg = RvUtilGeom.vecteurUnitaire(x1tmp,y1tmp,z1tmp, x2tmp,y2tmp,z2tmp);
        // 4) intersection des deux droites
        return RvUtilGeom.intersectionDroiteDroite(eye, dir, new Point3d(x1tmp,y1tmp,z1tmp), dirSeg, false);
    }
    
    public static double distanceCarreeAuSegmentInImagePlate(double PpixX, double PpixY, @NotNull Point3 P1, @NotNull Point3 P2, Mat4d mtxToApplyToSegment, RvCanvas3D canvas) {
        return distanceCarreeAuSegmentInImagePlate(PpixX, PpixY, P1.xd(), P1.yd(), P1.zd(), P2.xd(), P2.yd(), P2.zd(), mtxToApplyToSegment, canvas);
    }
    
    /**
     * Both endpoints are transformed by the matrix and projected, and the squared pixel distance
     * from the mouse to the 2D segment is returned.
     */
    public static double distanceCarreeAuSegmentInImagePlate(double PpixX, double PpixY, double x1, double y1, double z1, double x2, double y2, double z2, Mat4d mtxToApplyToSegment, RvCanvas3D canvas) {
        double x1tmp = getTransformedX(x1, y1, z1, 1, mtxToApplyToSegment);
        double y1tmp = getTransformedY(x1, y1, z1, 1, mtxToApplyToSegment);
        double z1tmp = getTransformedZ(x1, y1, z1, 1, mtxToApplyToSegment);
        double x2tmp = getTransformedX(x2, y2, z2, 1, mtxToApplyToSegment);
        double y2tmp = getTransformedY(x2, y2, z2, 1, mtxToApplyToSegment);
        double z2tmp = getTransformedZ(x2, y2, z2, 1, mtxToApplyToSegment);
        Point2d P1pix = canvas.get3DTo2DPoint(x1tmp, y1tmp, z1tmp);
        Point2d P2pix = canvas.get3DTo2DPoint(x2tmp, y2tmp, z2tmp);
        return RvAlgoSegment.distanceCarreeAuSegment(PpixX, PpixY, P1pix.x, P1pix.y, P2pix.x, P2pix.y);
    }
    
    public static double distanceCarreeALaDroiteInImagePlate(double PpixX, double PpixY, Point3d P1, Point3d P2, Mat4d mtxToApplyToSegment, RvCanvas3D canvas) {
         return distanceCarreeALaDroiteInImagePlate(PpixX, PpixY, P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, mtxToApplyToSegment, canvas);
    }
    
    public static double distanceCarreeALaDroiteInImagePlate(double PpixX, double PpixY, Point3f P1, Point3f P2, Mat4d mtxToApplyToSegment, RvCanvas3D canvas) {
         return distanceCarreeALaDroiteInImagePlate(PpixX, PpixY, P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, mtxToApplyToSegment, canvas);
    }
    
    /**
     * Same as the segment version, but measured to the infinite 2D line through the projected
     * endpoints.
     */
    public static double distanceCarreeALaDroiteInImagePlate(double PpixX, double PpixY, double x1, double y1, double z1, double x2, double y2, double z2, Mat4d mtxToApplyToSegment, RvCanvas3D canvas) {
        double x1tmp = getTransformedX(x1, y1, z1, 1, mtxToApplyToSegment);
        double y1tmp = getTransformedY(x1, y1, z1, 1, mtxToApplyToSegment);
        double z1tmp = getTransformedZ(x1, y1, z1, 1, mtxToApplyToSegment);
        double x2tmp = getTransformedX(x2, y2, z2, 1, mtxToApplyToSegment);
        double y2tmp = getTransformedY(x2, y2, z2, 1, mtxToApplyToSegment);
        double z2tmp = getTransformedZ(x2, y2, z2, 1, mtxToApplyToSegment);
        Point2d P1pix = canvas.get3DTo2DPoint(x1tmp, y1tmp, z1tmp);
        Point2d P2pix = canvas.get3DTo2DPoint(x2tmp, y2tmp, z2tmp);
        return RvAlgoSegment.distanceCarreeALaDroite(PpixX, PpixY, P1pix.x, P1pix.y, P2pix.x, P2pix.y);
    }
    
    public static boolean magnetizePoint(Point3 P, Point3 P1, Point3 P2, Mat4d mtxToApplyToSegment, boolean bTestSegmentCompliance, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix, RvPickingManager resultMgr) {
        // Any missing point means there is no edge to snap to, so the call reports no
        // magnetization and leaves resultMgr untouched.
        if (P == null || P1 == null || P2 == null) {
            return false;
        }
        return magnetizePoint(P, P1.xd(), P1.yd(), P1.zd(), P2.xd(), P2.yd(), P2.zd(), mtxToApplyToSegment, bTestSegmentCompliance, canvas, eye, distanceThresholdPix, resultMgr);
    }
    
    public static boolean magnetizePoint(@NotNull Point3 P, double x1, double y1, double z1, double x2, double y2, double z2, Mat4d mtxToApplyToSegment, boolean bTestSegmentCompliance, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix, RvPickingManager resultMgr) {
        boolean bProceed = true;
        
        Point2d Ppix = canvas.get3DTo2DPoint(P);
        
        if (bTestSegmentCompliance) {
            double d2pix = distanceCarreeAuSegmentInImagePlate(Ppix.x, Ppix.y, x1, y1, z1, x2, y2, z2, mtxToApplyToSegment, canvas);
            
            // Squared distances are compared to avoid a square root. For example, a threshold of 5
            // px compares against 25. A distance exactly equal to the threshold still counts as
            // close here.
            if (d2pix > distanceThresholdPix*distanceThresholdPix) {
                bProceed = false;
            }
        }
        // When the compliance test is skipped, P is always magnetized: either to an endpoint or to
        // the edge, however far away it is on screen.
        if (bProceed) {
            double dmin2pix = Double.POSITIVE_INFINITY;
            Point3d closest = null;

           double x1tmp = getTransformedX(x1, y1, z1, 1, mtxToApplyToSegment);
            double y1tmp = getTransformedY(x1, y1, z1, 1, mtxToApplyToSegment);
            double z1tmp = getTransformedZ(x1, y1, z1, 1, mtxToApplyToSegment);

            double x2tmp = getTransformedX(x2, y2, z2, 1, mtxToApplyToSegment);
            double y2tmp = getTransformedY(x2, y2, z2, 1, mtxToApplyToSegment);
            double z2tmp = getTransformedZ(x2, y2, z2, 1, mtxToApplyToSegment);

            Point2d ptpix = canvas.get3DTo2DPoint(x1tmp, y1tmp, z1tmp);
            // Squared pixel distance from P to the first endpoint on screen. With the strict
            // comparisons below, the first endpoint is kept on a tie.
            double d2pix = ((ptpix.x - Ppix.x)*(ptpix.x - Ppix.x) + (ptpix.y - Ppix.y)*(ptpix.y - Ppix.y));
            if (d2pix < dmin2pix) {
                dmin2pix = d2pix;
                closest = new Point3d(x1tmp, y1tmp, z1tmp);
            }

            ptpix = canvas.get3DTo2DPoint(x2tmp, y2tmp, z2tmp);
            d2pix = ((ptpix.x - Ppix.x)*(ptpix.x - Ppix.x) + (ptpix.y - Ppix.y)*(ptpix.y - Ppix.y));
            if (d2pix < dmin2pix) {
                dmin2pix = d2pix;
                closest = new Point3d(x2tmp, y2tmp, z2tmp);
            }
            
            // An endpoint wins over the edge whenever it is within the pixel threshold. Otherwise
            // P is projected onto the edge. The endpoints passed to the projection are already
            // transformed, so the projection receives a null matrix to avoid transforming them a
            // second time.
            if (closest != null && dmin2pix < (distanceThresholdPix*distanceThresholdPix)) {
                // point le plus proche : c'est l'une des extrémités du segment
                resultMgr.magnetizedPointInCommonSystem = closest;
                resultMgr.magnetType = "POINT";
                resultMgr.isMagnetized = true;
                return true;
            } else {
                //      On projete orthogonalement le point P  sur le segment P1P2 vu
                //      en 2D (après application de la transformation 'mtxToApplyToSegment' aux
                //      coordonnées du segment).
                //      Quand on a ce point, il faut le retransformer en 3D en tenant compte
                //      du point de vue.

                resultMgr.magnetizedPointInCommonSystem = projetteSurSegmentWRTImagePlate(P, x1tmp, y1tmp, z1tmp, x2tmp, y2tmp, z2tmp, null, canvas, eye);
                resultMgr.magnetType = "EDGE";
                resultMgr.isMagnetized = true;
                return true;
            }
        }
        return false;
    }
    
    public static boolean magnetizePointOnInfiniteLine(Point3 P, Point3 P1, Point3 P2, Mat4d mtxToApplyToSegment, boolean bTestSegmentCompliance, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix, RvPickingManager resultMgr) {
        if (P == null || P1 == null || P2 == null) {
            return false;
        }
        return magnetizePointOnInfiniteLine(P, P1.xd(), P1.yd(), P1.zd(), P2.xd(), P2.yd(), P2.zd(), mtxToApplyToSegment, bTestSegmentCompliance, canvas, eye, distanceThresholdPix, resultMgr);
    }
    /**
     * Aimante le point P sur la droite infinie passant par l'arête (x1,y1,z1)-(x2,y2,z2).
     * 
     * @param P point pouvant s'aimanter sur la droite infinie de l'arête
     * @return true si le point a été aimanté
     */
    public static boolean magnetizePointOnInfiniteLine(@NotNull Point3 P, double x1, double y1, double z1, double x2, double y2, double z2, Mat4d mtxToApplyToSegment, boolean bTestSegmentCompliance, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix, RvPickingManager resultMgr) {
        // The compliance test here measures the distance to the infinite line, not to the segment,
        // so a cursor beyond either endpoint can still pass.
        if (bTestSegmentCompliance) {
            Point2d Ppix = canvas.get3DTo2DPoint(P);
            double d2pix = distanceCarreeALaDroiteInImagePlate(Ppix.x, Ppix.y, x1, y1, z1, x2, y2, z2, mtxToApplyToSegment, canvas);

            if (d2pix > distanceThresholdPix*distanceThresholdPix) {
                return false;
            }
        }

        double x1tmp = getTransformedX(x1, y1, z1, 1, mtxToApplyToSegment);
        double y1tmp = getTransformedY(x1, y1, z1, 1, mtxToApplyToSegment);
        double z1tmp = getTransformedZ(x1, y1, z1, 1, mtxToApplyToSegment);

        double x2tmp = getTransformedX(x2, y2, z2, 1, mtxToApplyToSegment);
        double y2tmp = getTransformedY(x2, y2, z2, 1, mtxToApplyToSegment);
        double z2tmp = getTransformedZ(x2, y2, z2, 1, mtxToApplyToSegment);

        resultMgr.magnetizedPointInCommonSystem = projetteSurDroiteWRTImagePlate(P, x1tmp, y1tmp, z1tmp, x2tmp, y2tmp, z2tmp, null, canvas, eye);
        resultMgr.magnetType = "LINE";
        resultMgr.isMagnetized = true;
        return true;
    }

    public static double distanceCarreeAuPointInImagePlate(@NotNull Point2d coordPix, @NotNull Point3 P, Mat4d matToCommon, @NotNull RvCanvas3D canvas) {
        return distanceCarreeAuPointInImagePlate(coordPix.xd(), coordPix.yd(), P.xd(), P.yd(), P.zd(), matToCommon, canvas);
    }
    
    public static double distanceCarreeAuPointInImagePlate(double xpix, double ypix, @NotNull Point3 P, Mat4d matToCommon, @NotNull RvCanvas3D canvas) {
        return distanceCarreeAuPointInImagePlate(xpix, ypix, P.xd(), P.yd(), P.zd(), matToCommon, canvas);
    }
    
    /**
     * The point is first taken into the Common frame by matToCommon, then projected. The result is
     * a squared distance in pixels.
     */
    public static double distanceCarreeAuPointInImagePlate(double xpix, double ypix, double Px, double Py, double Pz, Mat4d matToCommon, @NotNull RvCanvas3D canvas) {
        double PxCommon = getTransformedX(Px, Py, Pz, 1, matToCommon);
        double PyCommon = getTransformedY(Px, Py, Pz, 1, matToCommon);
        double PzCommon = getTransformedZ(Px, Py, Pz, 1, matToCommon);

        Point2d ptpix = canvas.get3DTo2DPoint(PxCommon, PyCommon, PzCommon);
        double d2pix = ((ptpix.x - xpix)*(ptpix.x - xpix) + (ptpix.y - ypix)*(ptpix.y - ypix));
        return d2pix;
    }

    public static boolean magnetizePoint(@NotNull Point3 P, List<?> polyline, Mat4d mtxToApplyToPolyline, boolean bClosed, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix, RvPickingManager resultMgr) {
        return magnetizePoint(P, polyline, 0, 0, 0, mtxToApplyToPolyline, bClosed, canvas, eye, distanceThresholdPix, resultMgr);
    }
    
    public static boolean magnetizePoint(@NotNull Point3 P, List<?> polyline, double tX, double tY, double tZ, Mat4d mtxToApplyToPolyline, boolean bClosed, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix, RvPickingManager resultMgr) {
        // An empty list or a list with an unknown element type yields false without touching
        // resultMgr.
        if (RvUtil.isNullOrEmpty(polyline)) {
            return false;
        }

        BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(polyline);
        if (visitor == null) {
            return false;
        }

        Point2d Ppix = canvas.get3DTo2DPoint(P);

        int imin = getHoveredEdgeIndex(Ppix.x, Ppix.y, polyline, tX, tY, tZ, mtxToApplyToPolyline, bClosed, canvas, distanceThresholdPix);
        if (imin != -1) {
            Point3d P1 = RvUtil.getCoordinates(polyline.get(imin), visitor);
            // The modulo wraps the closing edge of a closed polyline back to vertex 0. For
            // example, with 4 points, edge 3 joins vertex 3 to vertex 0.
            Point3d P2 = RvUtil.getCoordinates(polyline.get((imin + 1) % polyline.size()), visitor);
            if (P1 != null && P2 != null) {
                // The translation is added in the polyline's own frame, before
                // mtxToApplyToPolyline is applied.
                P1.x += tX;
                P1.y += tY;
                P1.z += tZ;
                P2.x += tX;
                P2.y += tY;
                P2.z += tZ;
                return RvCanvas3DHelper.magnetizePoint(P, P1, P2, mtxToApplyToPolyline, false, canvas, eye, distanceThresholdPix, resultMgr);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static int getHoveredEdgeIndex(double PpixX, double PpixY, List<?> polyline, Mat4d mtxToCommon, boolean bClosed, RvCanvas3D canvas, double distanceThresholdPix) {
        return getHoveredEdgeIndex(PpixX, PpixY, polyline, 0, 0, 0, mtxToCommon, bClosed, canvas, distanceThresholdPix);
    }
    
    public static int getHoveredEdgeIndex(double PpixX, double PpixY, List<?> polyline, double tX, double tY, double tZ, Mat4d mtxToCommon, boolean bClosed, RvCanvas3D canvas, double distanceThresholdPix) {
        if (polyline == null || polyline.size() < 2) {
            return -1;
        }

        BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(polyline);
        if (visitor == null) {
            return -1;
        }

        // stockage de la liste de segments
        List<Pair<Point3d, Point3d>> segments = new ArrayList<>();

        // An open polyline of n points has n-1 edges, and a closed one adds the edge from the last
        // point back to the first. With 4 points, that gives 3 edges open or 4 closed.
        int N = polyline.size() - 1;
        if (bClosed) {
            N++;
        }

        for (int i=0; i<N; i++) {
            // An edge touching a null vertex is skipped, so positions in the segment list match
            // polyline indices only when no vertex is null.
            if (polyline.get(i) == null || polyline.get((i+1)%polyline.size()) == null) {
                continue;
            }

            Point3d P1 = RvUtil.getCoordinates(polyline.get(i), visitor);
            Point3d P2 = RvUtil.getCoordinates(polyline.get((i+1)%polyline.size()), visitor);

            P1.x += tX;
            P1.y += tY;
            P1.z += tZ;

            P2.x += tX;
            P2.y += tY;
            P2.z += tZ;

            segments.add(new Pair(P1,P2));
        }

        // The index returned is a position in the built segment list.
        return getHoveredEdgeIndex(PpixX, PpixY, segments, mtxToCommon, canvas, distanceThresholdPix);
    }
    
    /**
     * Builds a picking cone around the mouse ray, clipped between the front and back clip
     * distances. Returns the index of the first segment that intersects it, which is not
     * necessarily the nearest one; returns -1 if none does.
     */
    public static int getHoveredEdgeIndex(double PpixX, double PpixY, List<Pair<Point3d, Point3d>> segments, Mat4d mtxToCommon, RvCanvas3D canvas, double distanceThresholdPix) {
        if (RvUtil.isNullOrEmpty(segments)) {
            return -1;
        }

        // construction du cône de picking
        Point2d mousePositionPivot = null;
        Point2d mousePosition = new Point2d(PpixX, PpixY);
        // The pick ray is built with no pivot point. Only the eye and the clicked direction are
        // used to place the cone.
        RvPickRayParam pickRayParamInCommon = new RvPickRayParam(canvas, mousePositionPivot, mousePosition, null);
        Point3d eyeInCommon = pickRayParamInCommon.eye;
        Vector3d dirInCommon = pickRayParamInCommon.clickedDirection;

        // repère 'CommonCone' exprimé dans 'Common' (basé sur origine=eye et axis=direction)
        RvCartesianSystem cart = new RvCartesianSystem();
        cart.setOrigin(eyeInCommon);
        // The cone axis is the click direction, with its apex frame placed at the eye, so the cone
        // is expressed in this CommonCone frame.
        cart.setVerticalAxis(dirInCommon, false);

        double z1 = canvas.frontClipDistance();
        double z2 = canvas.backClipDistance();

        double diameterBottom;
        double diameterTop;

        double r1 = 0, r2 = 0;
        int W = canvas.getWidth();
        int H = canvas.getHeight();

        // The cone radius is the pixel threshold converted into world units.
        switch (canvas.projectionMode()) {
            case ORTHOGRAPHIC:
                // calcul de la dimension d'un pixel
                Point3d pointBasDroiteWorld = canvas.get2DTo3DPoint(W, H);
                Point3d pointBasGaucheWorld = canvas.get2DTo3DPoint(0, H);
                Vector3d u = RvUtilGeom.vecteur(pointBasGaucheWorld, pointBasDroiteWorld);
                double widthInMeters = u.length();
                // In orthographic mode the radius is the same at every depth. For example, a 2 m
                // wide view over 800 px gives 0.0025 m per pixel, so an 8 px threshold gives r =
                // 0.02.
                double pixDim = widthInMeters / W;
                double r = distanceThresholdPix * pixDim;
                r1 = r;
                r2 = r;
                break;
            case PERSPECTIVE:
            default:
                // projection perspective avec fov : le rayon du cône croît avec la distance
                double pixDimAt1m = RvFrustum.computePixelDimensionAt1meterDistance(canvas.fieldOfView(), W);
                double rAt1m = distanceThresholdPix * pixDimAt1m;
                r1 = z1 * rAt1m;
                r2 = z2 * rAt1m;
                break;
        }

        // calcul de la matrice pour passer du repère des segments à CommonCone ('mtxToCommon' est appliquée d'abord si fournie)
        Mat4d mtxToCone = cart.getTransformParentToInner();
        // The matrix is copied so the frame's own transform is not altered by the multiplication
        // that follows.
        Mat4d mtxLineInnerToConeInner = new Mat4d(mtxToCone);
        if (mtxToCommon != null) {
            mtxLineInnerToConeInner.mul(mtxToCommon);
        }
        // La matrice précédente va nous permettre de représenter la ligne dans le repère CommonCone.
        // ATTENTION: elle n'est pas passée pour le cône lui-même, puisqu'il a été créé dans CommonCone !

        diameterBottom = 2 * r1;
        diameterTop = 2 * r2;

        // The cone spans depths from the front clip to the back clip along its axis, so nothing
        // outside the clip planes can be picked.
        double zBottom = z1;
        double zTop = z2;

        int N = segments.size();
        Point3d P1 = new Point3d();
        Point3d P2 = new Point3d();
        for (int i=0; i<N; i++) {
            Pair<Point3d, Point3d> segment = segments.get(i);
            P1 = segment.getKey();
            P2 = segment.getValue();

            // Only the segment endpoints go through the matrix; the cone already lives in
            // CommonCone.
            if (RvGenericConeItem.segmentIntersectsCone(P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, 
                    mtxLineInnerToConeInner, diameterBottom, diameterTop, zBottom, zTop, distanceThresholdPix)) {
                return i;
            }
        }
        return -1;
    }

    public static int getHoveredVertexIndex(double PpixX, double PpixY, List<?> polyline, Mat4d mtxToApplyToPolyline, RvCanvas3D canvas, double distanceThresholdPix) {
        Pair<Integer, Double> info = getHoveredVertexInfo(PpixX, PpixY, polyline, mtxToApplyToPolyline, canvas, distanceThresholdPix);
        return info != null ? info.getKey() : -1;
    }

    /**
     * Returns the index of the vertex nearest the mouse on screen, together with its squared pixel
     * distance. Returns null for an empty or unparsable list, or when no vertex lies within the
     * threshold.
     */
    public static Pair<Integer, Double> getHoveredVertexInfo(double PpixX, double PpixY, List<?> polyline, Mat4d mtxToApplyToPolyline, RvCanvas3D canvas, double distanceThresholdPix) {
        if (RvUtil.isNullOrEmpty(polyline)) {
            return null;
        }

        BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(polyline);
        if (visitor == null) {
            return null;
        }

        double dmin2pix = Double.POSITIVE_INFINITY;
        int imin = -1;
        Point3d P;
        for (int i=0; i<polyline.size(); i++) {
            if (polyline.get(i) == null) {
                continue;
            }

            P = RvUtil.getCoordinates(polyline.get(i), visitor);
            if (mtxToApplyToPolyline != null) {
                // Each vertex is transformed in place by the matrix before it is projected.
                mtxToApplyToPolyline.transform(P);
            }
            // Vertices outside the threshold or outside the clip planes report positive infinity,
            // so they never become the minimum.
            double d2pix = RvCanvas3DHelper.pointIsHovered(PpixX, PpixY, P.x, P.y, P.z, canvas, distanceThresholdPix);

            if (d2pix < dmin2pix) {
                dmin2pix = d2pix;
                imin = i;
            }
        }

        // If every vertex reported infinity, imin stays -1 and the result is null.
        if (imin == -1 || dmin2pix > distanceThresholdPix * distanceThresholdPix) {
            return null;
        } else {
            return new Pair(imin, dmin2pix);
        }
    }

    /**
     * Snaps the point to thisPointInCommonSystem when the two project within the pixel threshold
     * of each other. Both points are expected in the Common frame.
     */
    public static boolean magnetizePoint(Point3d PInCommonSystem, Point3d thisPointInCommonSystem, RvCanvas3D canvas, double distanceThresholdPix, RvPickingManager resultMgr) {
        double dmin2pix;
        if (PInCommonSystem == null) {
            return false;
        }

        Point2d Ppix = canvas.get3DTo2DPoint(PInCommonSystem);
        // No projection means there is no screen position to compare, so nothing is magnetized.
        if (Ppix == null) {
            return false;
        }
        dmin2pix = RvCanvas3DHelper.pointIsHovered(Ppix.x, Ppix.y, thisPointInCommonSystem, canvas, distanceThresholdPix);

        // Positive infinity is the "not hovered" sentinel returned by pointIsHovered.
        if (dmin2pix != Double.POSITIVE_INFINITY) {
            resultMgr.magnetizedPointInCommonSystem = thisPointInCommonSystem;
            resultMgr.magnetType = "POINT";
            resultMgr.isMagnetized = true;
            return true;
        }
        return false;
    }
    
    // api simplifiée pour connaître rapidement si le point 3D thisPoint est compatible avec la
    // souris située en PpixX px, PpixY px
    // renvoie le carré de la distance au pixel si c'est vrai ou Double.POSITIVE_INFINITY si ce n'est pas vrai
    public static double pointIsHovered(double PpixX, double PpixY, Point3d thisPoint, RvCanvas3D canvas, double distanceThresholdPix) {
        if (thisPoint == null) {
            return Double.POSITIVE_INFINITY;
        } else {
            return pointIsHovered(PpixX, PpixY,  thisPoint.x, thisPoint.y, thisPoint.z, canvas, distanceThresholdPix);
        }
    }
    
    public static double pointIsHovered(double PpixX, double PpixY, Point3f thisPoint, RvCanvas3D canvas, double distanceThresholdPix) {
        if (thisPoint == null) {
            return Double.POSITIVE_INFINITY;
        } else {
            return pointIsHovered(PpixX, PpixY,  thisPoint.x, thisPoint.y, thisPoint.z, canvas, distanceThresholdPix);
        }
    }
    
    public static double pointIsHovered(double xp, double yp, double x, double y, double z, RvCanvas3D canvas, double distanceThresholdPix) {
        // A point outside the clip planes is never hovered, even if its projection lands under the
        // mouse.
        if (!canvas.fallsBetweenClipPlanes(x, y, z)) {
            return Double.POSITIVE_INFINITY;
        }
        
        // A null projection is treated as not hovered.
        Point2d Pp = canvas.get3DTo2DPoint(x, y, z);
        if (Pp == null) {
            return Double.POSITIVE_INFINITY;
        }
        return pointIsHovered(xp, yp, Pp.x, Pp.y, distanceThresholdPix);
    }
    
    public static double pointIsHovered(Point2i mouse, Point2i Pp, double distanceThresholdPix) {
        if (mouse == null || Pp == null) {
            return Double.POSITIVE_INFINITY;
        }
        return pointIsHovered(mouse.x, mouse.y, Pp.x, Pp.y, distanceThresholdPix);
    }
    
    private static double pointIsHovered(double mousex, double mousey, double px, double py, double distanceThresholdPix) {
        // Starting from infinity, a NaN distance fails the comparison and the result stays at
        // infinity.
        double dmin2pix = Double.POSITIVE_INFINITY;
        double d2pix = ((mousex - px)*(mousex - px) + (mousey - py)*(mousey - py));
        if (d2pix < dmin2pix) {
            dmin2pix = d2pix;
        }

        // The comparison is strict, so a point exactly at the threshold distance counts as not
        // hovered. This differs from the compliance tests above, which accept equality.
        if (dmin2pix < distanceThresholdPix*distanceThresholdPix) {
            return dmin2pix;
        } else {
            return Double.POSITIVE_INFINITY;
        }
    }
}
