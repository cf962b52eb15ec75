package app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil.Result;

/**
 * A tree node holding its children in a list and knowing its parent. The children and the parent are kept
 * consistent: adding a child sets its parent, removing it clears its parent.
 */
public abstract class TreeNode<TPayload extends ICloneable, TNode extends TreeNode<TPayload, TNode>>
		extends ITreeNode<TPayload, TNode>
{
	@Nullable protected TNode m_parent;
	@NotNull protected final List<TNode> m_vChildren = new ArrayList<>();

	protected TreeNode() {
		super();
	}

	protected TreeNode(@Nullable TNode parent) {
		super(parent);
	}

	protected TreeNode(@Nullable TNode parent, @NotNull NodeRole eRole) {
		super(parent, eRole);
	}

	@Override
	public TNode getParent() {
		return m_parent;
	}

	/**
	 * Sets the parent of this node, leaving the children of the former parent. With bAttach, the node is added to
	 * the children of the new parent too.
	 */
	@Override
	@NotNull
	protected Result setParent(@Nullable TNode nodeParent, boolean bAttach) {
		if (m_parent != null && m_parent != nodeParent)
			m_parent.m_vChildren.remove(getThis());
		m_parent = nodeParent;
		if (bAttach && nodeParent != null && !nodeParent.m_vChildren.contains(getThis()))
			nodeParent.m_vChildren.add(getThis());
		return Result.SUCCESS;
	}

	@Override
	public Stream<TNode> childrenStream() {
		return m_vChildren.stream();
	}

	@Override
	public int getNumChildren() {
		return m_vChildren.size();
	}

	@Override
	@Nullable
	public TNode getChild(int iIndex) {
		return iIndex >= 0 && iIndex < m_vChildren.size() ? m_vChildren.get(iIndex) : null;
	}

	@Override
	protected int getChildIndex(@Nullable TNode nodeChild) {
		return m_vChildren.indexOf(nodeChild);
	}

	/** @return SUCCESS if the node may become a child of this one: not null, not this node, of an accepted role */
	protected Result canAddChild(@Nullable TNode nodeChild, int index) {
		if (nodeChild == null || nodeChild == getThis() || !acceptsChild(nodeChild))
			return Result.FAIL;
		return Result.SUCCESS;
	}

	/** Adds the child at the index (at the end for an index out of the children), taking it from its former parent. */
	@Override
	@NotNull
	public Result addChild(@Nullable TNode nodeChild, int iIndex) {
		Result res = canAddChild(nodeChild, iIndex);
		if (res != Result.SUCCESS)
			return res;
		m_vChildren.remove(nodeChild);
		if (iIndex < 0 || iIndex > m_vChildren.size())
			m_vChildren.add(nodeChild);
		else
			m_vChildren.add(iIndex, nodeChild);
		return nodeChild.setParent(getThis(), false);
	}

	@Override
	public boolean removeChild(@Nullable TNode nodeChild) {
		if (nodeChild == null || !m_vChildren.remove(nodeChild))
			return false;
		nodeChild.m_parent = null;
		return true;
	}

	/** Removes the child at the index. */
	public Result removeChild(int iIndex) {
		TNode nodeChild = getChild(iIndex);
		if (nodeChild == null)
			return Result.FAIL;
		m_vChildren.remove(nodeChild);
		nodeChild.m_parent = null;
		return Result.SUCCESS;
	}

	@Override
	public void removeChildren() {
		for (TNode nodeChild : new ArrayList<>(m_vChildren))
			removeChild(nodeChild);
	}

	@Override
	public void moveToFront() {
		moveToIndex(0);
	}

	@Override
	public int moveToEnd() {
		return moveToIndex(isRoot() ? 0 : getParent().getNumChildren() - 1);
	}

	/** Moves this node to the index among its siblings. @return its new index, -1 for a root */
	@Override
	public int moveToIndex(int iIndex) {
		if (isRoot())
			return -1;
		List<TNode> siblings = getParent().m_vChildren;
		int iTo = Math.max(0, Math.min(iIndex, siblings.size() - 1));
		siblings.remove(getThis());
		siblings.add(iTo, getThis());
		return iTo;
	}

	/** Moves the child at iFrom to iTo. */
	@Override
	public boolean moveToIndex(int iFrom, int iTo) {
		if (iFrom < 0 || iFrom >= m_vChildren.size() || iTo < 0 || iTo >= m_vChildren.size())
			return false;
		m_vChildren.add(iTo, m_vChildren.remove(iFrom));
		return true;
	}

	@Override
	public boolean swapChildren(int iFirst, int iSecond) {
		if (iFirst < 0 || iFirst >= m_vChildren.size() || iSecond < 0 || iSecond >= m_vChildren.size())
			return false;
		Collections.swap(m_vChildren, iFirst, iSecond);
		return true;
	}
}
