package octree;

import util.indexation.IRvSpatialIndexingRecord;

/**
 * Associates an indexation record with a node and the minimal planar offset
 * at 1 meter.
 */
record HoveredRecordCandidate(IRvSpatialIndexingRecord rec, RvPointCloudOctreeNode node,
        double planarOffsetAt1meterMin) {
}
