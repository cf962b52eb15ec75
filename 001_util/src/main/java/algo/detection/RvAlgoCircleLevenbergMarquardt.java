package algo.detection;

import java.util.List;

import tuples.Points.Point2d;

import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * A partir d'un ensemble de points 2D mesurés, ajuste un cercle par la
 * distance signée des points à ce cercle
 */
public class RvAlgoCircleLevenbergMarquardt extends RvMeanSquareFitParameters {

    /**
     * Fixed identifier returned by classId().
     */
    public static final int classId = 100001;

    @Override
    public int classId() {
        return classId;
    }
    public static final int searchDim = 3;
    // indices des paramètres (x, y, r)
    public final static int index_x = 0, index_y = 1, index_r = 2;

    public RvAlgoCircleLevenbergMarquardt() {
        initialize(searchDim);
    }

    /**
     * Distance signée au cercle : distance D1 au centre moins le rayon
     *
     * @param parameters : tableau des paramètres (x, y, r) pour la levenbergmarquardt
     * @return
     */
    @Override
    public double distanceSigneeFast(double x, double y, double z, double[] parameters, double[] supportParams, double D1) {
        // D1 is the distance to the center, supplied by the caller, so it is not recomputed here.
        return D1 - parameters[index_r];
    }

    @Override
    public double distanceToCenter(double x, double y, double z, double[] parameters, double[] supportParams) {
        double cx = parameters[index_x];
        double cy = parameters[index_y];
        return Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy));
    }

    /**
     * Dérivée partielle de la distance signée D1 - r par rapport au paramètre
     * d'indice i (cx, cy ou r), D1 étant la distance du point (x, y) au centre
     *
     * @param i
     * @param x
     * @param y
     * @param parameters
     * @param D1
     * @return
     */
    @Override
    public double deriveePartielleFast(int i, double x, double y, double z, double[] parameters, double[] supportParams, double D1) {
        // The derivatives with respect to the center are the unit vector from the point toward the
        // center. They divide by D, so a point exactly at the center gives a non-finite value.
        double cx = parameters[index_x];
        double cy = parameters[index_y];
        double r = parameters[index_r];
        switch (i) {
            case 0:
                return deriveeXCercleFast(x, y, cx, cy, r, D1);
            case 1:
                return deriveeYCercleFast(x, y, cx, cy, r, D1);
            case 2:
                return deriveeRCercle(x, y, cx, cy, r);
            // Any index outside 0 to 2 has no parameter, so its derivative is 0.
            default: {
                return 0.0;
            }
        }
    }

    private static double deriveeXCercleFast(double x, double y, double cx, double cy, double r, double D) {
        return (cx - x) / D;
    }

    private static double deriveeYCercleFast(double x, double y, double cx, double cy, double r, double D) {
        return (cy - y) / D;
    }

    private static double deriveeRCercle(double x, double y, double cx, double cy, double r) {
        // d(D1 - r)/dr is constant.
        return -1.0;
    }

    /**
     * Apply the levenberg marquardt method on a given list of points.
     *
     * @param pts Les points à fitter
     * @param pointsActifs La liste des points actifs (asservis ou pas); if null
     * then all points are used
     * @return Le fitter contenant les paramètres ajustés, ou null
     */
    public static IRvMeanSquareFitter doLevenbergMarquardt(Point2d C, double radius, List<IRvSpatialIndexingRecord> pts, short[] pointsActifs) {
        if (C == null || RvUtil.isNullOrEmpty(pts)) {
            return null;
        }
        IRvMeanSquareFitter param = new RvAlgoCircleLevenbergMarquardt();
        double parametresInitiaux[] = new double[3];
        parametresInitiaux[index_x] = C.x;
        parametresInitiaux[index_y] = C.y;
        parametresInitiaux[index_r] = radius;
        param.setParameters(parametresInitiaux);
        // The per-point scores are filled by the fitter and then discarded; only the fitted
        // parameters are returned.
        double[] pointsScores = new double[pts.size()];
        param.methodeLevenbergMarquardt(pts, pointsActifs, pointsScores);  // Fitte le cercle
        return param;  // param contient maintenant les bons paramètres pour le cercle
    }

    public static IRvMeanSquareFitter doLevenbergMarquardt(List<IRvSpatialIndexingRecord> pts) {
        return doLevenbergMarquardt(pts, Double.POSITIVE_INFINITY);
    }

    public static IRvMeanSquareFitter doLevenbergMarquardt(List<IRvSpatialIndexingRecord> pts, double radiusMaxAllowed) {
        // The initial guess is the center of the bounding box, with a radius of half its longest
        // side. For points spanning 4 by 2, the radius starts at 2.
        RvBoundingBox2D BB2D = passesEarlyOuts(pts, radiusMaxAllowed);
        if (!RvBoundingBox2D.isValid(BB2D)) {
            return null;
        }
        // Passing null for the active points means every point takes part in the fit.
        return doLevenbergMarquardt(BB2D.center(), 0.5 * BB2D.lengthMax(), pts, null);
    }

    
    private static RvBoundingBox2D passesEarlyOuts(List<IRvSpatialIndexingRecord> pts, double radiusMaxAllowed) {
        if (RvUtil.isNullOrEmpty(pts) || pts.size() < 3) {
            // pas assez de points
            return null;
        }
        RvBoundingBox2D BB2D = new RvBoundingBox2D();
        for (IRvSpatialIndexingRecord rec : pts) {
            BB2D.add(rec.getXD(), rec.getYD());
        }
        if (!RvBoundingBox2D.isValid(BB2D)) {
            return null;
        }
        // If the box is longer than the largest allowed diameter, no acceptable circle can fit the
        // points, so the fit is skipped.
        if (BB2D.lengthMax() > 2.0 * radiusMaxAllowed) {
            // Évite de trouver des mauvais cercles de trop grand rayon par rapport à la population de points (oui on prend le pire cas on considère que les points sont sur le diamètre extrême)
            return null;
        }
        return BB2D;
    }

    @Override
    public int nbPointsMinRequired() {
        return 3;
    }
}
