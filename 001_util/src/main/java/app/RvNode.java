package app;

import rv3D.Nullable;

import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.components.treeTable.RvTreeTableUserObject;
import util.components.treeTable.RvTreeTableUserObjectStructure;

/**
 * A node of a tree shown in a tree table, holding a payload (a structure, a transient data, a campaign node...).
 * Its row shows the values of the payload; its children rows are its children nodes.
 */
public class RvNode extends TreeNode<IPayload, RvNode> implements IRvTreeTableComponent, IRvTableDisplayable
{
	public RvNode() {
		super();
	}

	public RvNode(@Nullable RvNode parent, @Nullable IPayload payload) {
		super(parent);
		setPayload(payload);
	}

	/** @return the payload, the object this node stands for */
	@Nullable
	public Object getUserData() {
		return getPayload();
	}

	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize) {
		RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
		subTree.setMe(new RvTreeTableUserObject(this));
		forAllChildren(child -> subTree.addSubTree(child.toTreeTableUserObjectStructure(false)));
		if (bCalculateSize)
			subTree.calculateSize();
		return subTree;
	}

	@Override
	public Object invoke(String methodName, String... args) {
		return hasPayload() ? getPayload().invoke(methodName, args) : null;
	}

	@Override
	public RvNode cloneBlank() {
		return new RvNode();
	}

	@Override
	public String toString() {
		return hasPayload() ? getPayload().toString() : "";
	}
}
