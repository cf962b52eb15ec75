/*
 * Contract for objects stored in octree nodes. Each one reports the nodes that hold it, its
 * bounding and influence boxes, a name and id, a user-data type for picking, and a raw ray-cast
 * hit test.
 */
package octree;

import java.util.Set;

import rv3D.NotNull;

import tuples.Points;
import tuples.Vectors;

import util.gen.RvBoundingBox;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.picking.RvPickPointInfo;

public interface IRvOctreeComponent
{
    Set<RvOctreeNode> getModelOctreeNodes();

    RvBoundingBox getBoundingInfluence();

    RvBoundingBox getBoundingBox();


    IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(final Points.Point3d eye, final Vectors.Vector3d clickedDirection, double maxDist);

    @NotNull
    RvPickPointInfo.UserDataType getUserDataType();
    @NotNull String getName();

    long id();
}
