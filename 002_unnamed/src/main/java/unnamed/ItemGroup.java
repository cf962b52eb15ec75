/*
 * Java 3D branch that puts point-cloud items and their overlays under one shared TransformGroup,
 * so a single setTransform moves both together. The constructor builds a fixed structure: this
 * group holds the transform group, which holds an item branch and an overlay branch. addItem
 * attaches each part to its own branch and removeItem detaches them. getItems reads the TileNode
 * kept as user data on each PointCloudGroup child.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

public class ItemGroup extends BranchGroup
{
	private TransformGroup transformGroup;
	
	//Holds the items
	private BranchGroup itemGroup;
	//Holds the item overlays
	private BranchGroup overlayGroup;
	
	public ItemGroup()
	{
		// These capabilities let the group be detached and its children and bounds read and
		// changed while it is live. Java 3D rejects such changes on a live node unless the
		// capability is set.
		setPickable(false);
		setCapability(BranchGroup.ALLOW_DETACH);
		setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		setCapability(BranchGroup.ALLOW_BOUNDS_READ);
		setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);
		setUserData("");
		
		// Transform group shared by the items and overlays
		String noName = "";
		boolean showDA = false;
		transformGroup = SceneGraphHelper.createTransformGroup(noName, showDA);
		// Without this write capability, setTransform would be refused once the group is live.
		transformGroup.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		addChild(transformGroup);
		
		itemGroup = SceneGraphHelper.createBranchGroup(noName, showDA);
		transformGroup.addChild(itemGroup);
		
		overlayGroup = SceneGraphHelper.createBranchGroup(noName, showDA);
		transformGroup.addChild(overlayGroup);
	}
	
	public void setTransform(Mat4d matrix)
	{
		Transform3D trans = new Transform3D();
		// A null matrix leaves the new Transform3D as identity, which resets any earlier
		// transform. The float overload behaves the same way.
		if (matrix != null)
			trans.set(matrix);
		transformGroup.setTransform(trans);
	}
	public void setTransform(Mat4f matrix)
	{
		Transform3D trans = new Transform3D();
		if (matrix != null)
			trans.set(matrix);
		transformGroup.setTransform(trans);
	}
	
	public List<TileNode> getItems()
	{
		int[] keys = CloudOctreeNode.getKeys();
		List<TileNode> ret = new ArrayList<>();
		for (int i = 0; keys == null && i == 0 || i < itemGroup.numChildren(); ++i)
		{
			Node child = itemGroup.getChild(i);
			if (child instanceof PointCloudGroup)
			{
				// The cast assumes that every PointCloudGroup child carries a TileNode as user
				// data; any other user data throws ClassCastException.
				ret.add((TileNode) ((PointCloudGroup) child).getUserData());
			}
		}
		return ret;
	}
	
	public void addItem(PointCloudGroup point, BranchGroup overlay)
	{
		if (point != null)
			itemGroup.addChild(point);
		if (overlay != null)
		{
			overlayGroup.addChild(overlay);
		}
	}
	
	public void removeItem(PointCloudGroup point, BranchGroup overlay)
	{
		// Each node is detached from whatever parent holds it rather than looked up in this group,
		// and null arguments are skipped.
		if (point != null)
			point.detach();
		if (overlay != null)
			overlay.detach();
	}
	
}
