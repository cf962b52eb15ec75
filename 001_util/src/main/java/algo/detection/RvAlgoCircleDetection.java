/*
 * Holds shared helpers for circle detection. The first is a fixed list of nine unit directions,
 * built once when the class loads: the three coordinate axes and the six diagonals of the XY, XZ
 * and YZ planes. The second is a relative radius comparison whose default tolerance comes from the
 * global settings.
 */
package algo.detection;

import java.util.ArrayList;
import java.util.List;

import settings.RvAlgoSettings;

import tuples.Vectors.Vector3d;

import util.geom.RvUtilGeom;

public class RvAlgoCircleDetection {

    /**
     * Axes remarquables : axes du repère et diagonales des plans principaux
     */
    public final static List<Vector3d> remarkableAxisList = new ArrayList<Vector3d>();

    static {
        remarkableAxisList.add(RvUtilGeom.axisX());
        remarkableAxisList.add(RvUtilGeom.axisY());
        remarkableAxisList.add(RvUtilGeom.axisZ());
        // Each diagonal has two equal components in one plane, and normalize brings it to unit
        // length like the axes, whatever rounding the constant carries.
        Vector3d axisProposition = new Vector3d(RvUtilGeom.HALF_SQRT2, RvUtilGeom.HALF_SQRT2, 0);
        axisProposition.normalize();
        remarkableAxisList.add(axisProposition);
        axisProposition = new Vector3d(RvUtilGeom.HALF_SQRT2, -RvUtilGeom.HALF_SQRT2, 0);
        axisProposition.normalize();
        remarkableAxisList.add(axisProposition);
        axisProposition = new Vector3d(RvUtilGeom.HALF_SQRT2, 0, RvUtilGeom.HALF_SQRT2);
        axisProposition.normalize();
        remarkableAxisList.add(axisProposition);
        axisProposition = new Vector3d(RvUtilGeom.HALF_SQRT2, 0, -RvUtilGeom.HALF_SQRT2);
        axisProposition.normalize();
        remarkableAxisList.add(axisProposition);
        axisProposition = new Vector3d(0, RvUtilGeom.HALF_SQRT2, RvUtilGeom.HALF_SQRT2);
        axisProposition.normalize();
        remarkableAxisList.add(axisProposition);
        axisProposition = new Vector3d(0, RvUtilGeom.HALF_SQRT2, -RvUtilGeom.HALF_SQRT2);
        axisProposition.normalize();
        remarkableAxisList.add(axisProposition);
    }

    public static boolean withinTolerance(double radius1, double radius2) {
        return withinTolerance(radius1, radius2, RvAlgoSettings.ratioToleranceDeltaRadius);
    }

    /**
     * The difference must be strictly below the ratio times the larger radius: radii 10 and 9.5
     * with ratio 0.1 give 0.5 < 1.0, which is true, while two zero radii give 0 < 0, which is
     * false.
     */
    public static boolean withinTolerance(double radius1, double radius2, double ratioToleranceDeltaRadius) {
        boolean bRadiusCriteriaOk = (Math.abs(radius1 - radius2) < ratioToleranceDeltaRadius * Math.max(radius2, radius1));
        return bRadiusCriteriaOk;
    }
}
