package octree;

import java.util.ArrayList;
import java.util.List;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import tuples.Matrices;

import util.pointcloud.RvPointCloudBranchGroup;

import view.gen.RvScenegraphHelper;

/**
 * @category Octree
 * A scenegraph node  containing miscellaneous displayable objects linked to the new Octree implementation
 * <ul> General parts :</ul>
 * <ul>- an inner TransformGroup </ul>
 * <ul> - a BranchGroup for display of nodes' point cloud, first childs of the TG</ul>
 * <ul> - a BranchGroup for display of nodes' bounding boxes, second childs of the TG</ul>
 */
public class RvOctreeContextGroup extends BranchGroup
{
	private TransformGroup m_tg;
	private BranchGroup m_bgDisplayOctreeNodePointCloud;
	private BranchGroup m_bgDisplayOctreeNodeBB;
	
	public RvOctreeContextGroup()
	{
		// The whole context group is excluded from picking.
		this.setPickable(false);
		
		// the BG can be detached, its children and bounds can be accessed
		this.setCapability(BranchGroup.ALLOW_DETACH);
		this.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        this.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        this.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        this.setCapability(Node.ALLOW_BOUNDS_READ);
        this.setCapability(Node.ALLOW_BOUNDS_WRITE);
		
        this.setUserData("");
        
        m_tg = RvScenegraphHelper.createTG("", false);
        // ... with a writable transform
        m_tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        this.addChild(m_tg);
        
        m_bgDisplayOctreeNodePointCloud = RvScenegraphHelper.createBG("", false);
        // The point cloud group must stay the first child of the transform group, and the box
        // group the second.
        m_tg.addChild(m_bgDisplayOctreeNodePointCloud);
        
        m_bgDisplayOctreeNodeBB = RvScenegraphHelper.createBG("", false);
        m_tg.addChild(m_bgDisplayOctreeNodeBB);
        
	}
	
	public void setTransformationMatrix(Matrices.Mat4d mtx)
	{
		Transform3D transform = new Transform3D();
		
		// A null matrix leaves the transform at identity, which resets any earlier placement.
		if (mtx != null) transform.set(mtx);

        m_tg.setTransform(transform);
	}
	
	public void setTransformationMatrix(Matrices.Mat4f mtx)
	{
		Transform3D transform = new Transform3D();
		
		if (mtx != null) transform.set(mtx);

        m_tg.setTransform(transform);
	}
	
	/**
	 * @return a list containing the Octree nodes whose point cloud representation is currently displayed
	 */
	public List<RvPointCloudOctreeNode> getCurrentlyDisplayedPointCloudOctreeNodes()
	{
		List<RvPointCloudOctreeNode> listCurrentlyDisplayedNodes = new ArrayList<>();
		for (int i = 0; i < m_bgDisplayOctreeNodePointCloud.numChildren(); i++) 
		{
			Node child = m_bgDisplayOctreeNodePointCloud.getChild(i);
			if (child instanceof RvPointCloudBranchGroup)
			{
				// Point cloud branch groups are expected to carry their octree node as user data;
				// any other user data makes this cast throw.
				RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) ((RvPointCloudBranchGroup) child).getUserData();
				listCurrentlyDisplayedNodes.add(node);
				
			}
			
		}
		return listCurrentlyDisplayedNodes;
		
	}
	
	
	
	public void displayNode(RvPointCloudBranchGroup pointsRep, BranchGroup boxRep)
	{
        if (pointsRep != null) m_bgDisplayOctreeNodePointCloud.addChild(pointsRep);
        if (boxRep != null) m_bgDisplayOctreeNodeBB.addChild(boxRep);
        
	}
	
	public void detachNode(RvPointCloudBranchGroup pointsRep, BranchGroup boxRep)
	{
		// Only detaches the groups; it does not check that they were added through this context.
		if (pointsRep != null) pointsRep.detach();
		if (boxRep != null) boxRep.detach();
	}

}
