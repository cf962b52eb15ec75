/*
 * Holds the scene-graph pieces built for one point-cloud octree node on one canvas: a point branch
 * group, a bounding-box branch group and the geometry. It also keeps the clipping state and
 * increment those pieces were built with. display and detach hand the two branch groups to an
 * RvOctreeContextGroup. isOutOfDate compares the stored clipping values with new ones to decide
 * whether the representation must be rebuilt.
 */
package octree;

import algo.IRvRegion;

import app.project.RvProject;

import org.jogamp.java3d.BranchGroup;

import util.pointcloud.RvPointCloudBranchGroup;
import util.pointcloud.RvPointCloudGeometry;

import view.gen.RvCanvas3D;

public class NodeRepresentation
{
    public final RvOctreeContext octreeContext;
    public final RvPointCloudBranchGroup pointsRep;
    RvPointCloudGeometry geometry;
    // TODO DatasetEditor : extract stuff
    public final BranchGroup boxRep;
    public final RvPointCloudOctreeNode node;
    public final RvCanvas3D canvas;
    public final RvProject m_project;
    /**
     * Clipping state this representation was built for; only setStateClipping changes it after
     * construction.
     */
    private IRvRegion.IntersectState m_stateClipping;
    /**
     * Clipping increment captured at construction; no shown method updates it afterwards.
     */
    short m_stateIncrementClipping;

    public IRvRegion.IntersectState getStateClipping()
    {
        return m_stateClipping;
    }

    public void setStateClipping(IRvRegion.IntersectState stateNew)
    {
        m_stateClipping = stateNew;
    }

    public short getIncrementClipping()
    {
        return m_stateIncrementClipping;
    }


    public NodeRepresentation(final RvPointCloudOctreeNode n, final RvCanvas3D c, final RvOctreeContext context,
                       RvPointCloudGeometry geom, final RvPointCloudBranchGroup pcbg, final BranchGroup bbg
            , final IRvRegion.IntersectState stateClipping, final short stateIncrementClipping)
    {
        super();
        node = n;
        canvas = c;
        octreeContext = context;
        boxRep = bbg;
        pointsRep = pcbg;
        // A null node leaves the project null rather than failing.
        m_project = (n != null) ? n.getProject() : null;
        geometry = geom;
        m_stateClipping = stateClipping;
        m_stateIncrementClipping = stateIncrementClipping;
    }

    public void display(RvOctreeContextGroup group)
    {
        group.displayNode(pointsRep, boxRep);
    }

    /// TODO : useful ?
    public void detach(RvOctreeContextGroup group)
    {
        // Uses the same two branch groups that display attached.
        group.detachNode(pointsRep, boxRep);
    }

    /// TODO simplify
    public boolean isOutOfDate(IRvRegion.IntersectState stateNew, short stateIncrementClipping)
    {
        // Stale only when the increment has changed and RvPointCloudOctreeNode.statesIncompatible
        // reports the old and new states incompatible. With an equal increment the method returns
        // false whatever the state, and it never updates the stored values itself.
        if(m_stateIncrementClipping!=stateIncrementClipping)
        {
            if (RvPointCloudOctreeNode.statesIncompatible(this.getStateClipping(), stateNew))
            {
                return true;
            }
        }

        return false;
    }
}
