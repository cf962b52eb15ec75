/*
 * Bundles the inputs of a point-cloud pick: the ray, the accepted distance range to the pivot, a
 * shape code, a mask predicate on records and whether only loaded nodes are searched.
 */
package octree;

import java.util.function.Predicate;

import util.indexation.IRvSpatialIndexingRecord;

import view.gen.RvPickRayParam;

public class PickPointCloudParameters
{
    public RvPickRayParam pickRayParam;
    public double pickRayDistanceToPivotMin;
    public double pickRayDistanceToPivotMax;
    public int pickingShape;
    public boolean bOnlyLoadedNodes;

    public Predicate<IRvSpatialIndexingRecord> conditionOnMask;

    public PickPointCloudParameters(RvPickRayParam pickRayParam, double pickRayDistanceToPivotMin, double pickRayDistanceToPivotMax
            , int pickingShape, Predicate<IRvSpatialIndexingRecord> conditionOnMask, boolean bOnlyLoadedNodes)
    {
        // A fresh RvPickRayParam is built here, so the pivot fields assigned below land on this
        // object and not on the caller's; a null pickRayParam throws here.
        this.pickRayParam = new RvPickRayParam(pickRayParam.eye, pickRayParam.clickedDirection);

        // Pivots are converted only when present; otherwise they keep whatever the new
        // RvPickRayParam's constructor gave them.
        if (pickRayParam.eyePivot != null)
            this.pickRayParam.eyePivot = pickRayParam.eyePivot.toPoint3d();
        if (pickRayParam.clickedDirectionPivot != null)
            this.pickRayParam.clickedDirectionPivot = pickRayParam.clickedDirectionPivot.toVector3d();
        this.pickRayDistanceToPivotMin = pickRayDistanceToPivotMin;
        this.pickRayDistanceToPivotMax = pickRayDistanceToPivotMax;
        this.pickingShape = pickingShape;

        this.conditionOnMask = conditionOnMask;
        this.bOnlyLoadedNodes = bOnlyLoadedNodes;
    }
}
