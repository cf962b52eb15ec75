/*
 * Generic base for a tree whose nodes each hold an optional payload and a role that decides which
 * payloads and child roles they accept. Subclasses supply the storage: the parent link, the child
 * list, indexing, moves and cloneBlank. On those hooks this class builds adding by payload,
 * ancestor and descendant searches, depth-first visits, a text dump, deep cloning and a stream
 * format. That format writes each node as its payload, then a child count, then each child in
 * index order, and reading it rebuilds children with cloneBlank before filling them.
 */
package app;

import io.CountingDataInputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvMutable;
import util.gen.RvUtil.Result;
import util.indexation.BlockType;
import util.logging.Rvlog;
import util.text.RvUtilText;

/**
 * TPayload must be ICloneable so clonePayload can copy it through cloneSelf, and TNode is the
 * concrete subclass so that tree methods return that type rather than the base.
 */
public abstract class ITreeNode<TPayload extends ICloneable,
		TNode extends ITreeNode<TPayload, TNode>>
{
	/**
	 * Only findFirst reads this value, and only CHILD_DIRECT changes its behaviour; every other
	 * value, including UNKNOWN and ANCESTOR, leads to the depth-first search.
	 */
	public enum SearchStyle {
		UNKNOWN,
		ANCESTOR,
		CHILD_DIRECT,
		DFS}

	/**
	 * Set once in the constructor and checked non-null there; acceptsPayload and acceptsChild both
	 * delegate to it.
	 */
	@NotNull protected final NodeRole m_eRole;
	@Nullable protected TPayload m_payload;

	/**
	 * The unchecked cast holds only when a subclass declares itself as its own TNode argument.
	 */
	@SuppressWarnings("unchecked")
	protected final TNode getThis() { return (TNode)this; }
	@NotNull public abstract TNode getParent();

	protected final Result setParent(@Nullable TNode nodeParent) { return setParent(nodeParent, true); }
	protected abstract Result setParent(@Nullable TNode nodeParent, boolean bAttach);

	@Nullable public TPayload getPayload() { return this.m_payload; }
	public boolean hasPayload() { if (getPayload() != null) { return true; } return false; }
	@NotNull public NodeRole getRole() { return this.m_eRole; }

	/**
	 * Detaches the payload from this node and returns it.
	 */
	@Nullable
	public TPayload detachPayload() {
		TPayload payloadOld = this.m_payload;
		this.m_payload = null;
		return payloadOld;
	}

	/**
	 * Matches the exact runtime class only, so a payload whose class is a subclass of cls yields
	 * null; findAncestorPayload instead uses isAssignableFrom.
	 */
	public <C extends TPayload> C getPayload(Class<C> cls) {
		if (this.m_payload != null && this.m_payload.getClass() == cls ) { return (C)this.m_payload; }
		else { return null; }
	}

	/**
	 * Compares by identity, so setting the instance already held returns false; setPayload(null)
	 * clears the payload and returns true if one was present.
	 */
	public boolean setPayload(@Nullable TPayload payload) {
		if (this.m_payload == payload) { return false; }

		detachPayload();
		this.m_payload = payload;
		return true;
	}

	public abstract Stream<TNode> childrenStream();
	public abstract int getNumChildren();
	/**
	 * Counts descendants only, not this node, because forAllChildrenRecursive starts at the
	 * children; a leaf returns 0.
	 */
	public long getNumChildrenRecursive() { RvMutable.Long i = new RvMutable.Long(0); forAllChildrenRecursive(n->i.increment()); return i.get(); }
	/**
	 * A root counts itself as its only sibling; otherwise the parent's child count, which includes
	 * this node.
	 */
	public final int getNumSiblings() { return isRoot()? 1 : getParent().getNumChildren(); }
	public final boolean isEmpty() { if (getNumChildren() == 0) { return true; } return false; }

	public String getName() { return ""; }
	public boolean setName(String sName) { return false; }

	public @NotNull TNode getRoot() { TNode node = getThis(); while (node.getParent() != null) { node = node.getParent(); } return node; }
	public @Nullable TPayload getRootPayload() { return getRoot().getPayload(); }

	protected ITreeNode() {
		this(null);
	}
	protected ITreeNode(@Nullable TNode parent) {
		this(parent, UNIVERSAL);
	}

	/**
	 * A null parent leaves this node a root; the shorter constructors pass UNIVERSAL as the role.
	 */
	protected ITreeNode(@Nullable TNode parent, @NotNull NodeRole eRole) {
		this.m_eRole = Objects.requireNonNull(eRole);
		if (parent != null) {
			// The child is attached after m_eRole is assigned, so the parent's addChild sees this
			// node's role.
			parent.addChild(getThis());
		}
	}

	/**
	 * SKIP means there was no parent; FAIL means the parent's removeChild returned false.
	 */
	public Result detachFromParent() {
		if (isRoot()) { return Result.SKIP; }
		return getParent().removeChild(getThis()) ? Result.SUCCESS : Result.FAIL;
	}

	protected abstract boolean removeChild(@Nullable TNode nodeChild);

	@NotNull public final Result addChild(@Nullable TNode nodeChild) { return addChild(nodeChild, -1); }
	@NotNull public abstract Result addChild(@Nullable TNode nodeChild, int iIndex);

	/**
	 * Adds a new blank child as the last child and returns it.
	 */
	@NotNull
	public final TNode addChildThenGet() { return addChildThenGet(cloneBlank()); }

	/**
	 * Adds the given node as the last child and returns it, or null if it couldn't be added.
	 *
	 * @param nodeChild
	 */
	@Nullable
	public final TNode addChildThenGet(@Nullable TNode nodeChild) {
		// The index is read before adding so it points at the appended slot; with three children
		// the new node lands at index 3 and getChild(3) returns it.
		int iLast = getNumChildren();
		if (addChild(nodeChild, iLast)!= Result.SUCCESS) { return null; }
		return getChild(iLast) ;
	}

	@Nullable
	public TNode addChildThenGet(@Nullable TPayload payload) {
		int iLast = getNumChildren();
		return setChildThenGet(payload, iLast);
	}

	@Nullable
	public TNode setChildThenGet(@Nullable TPayload payload, int index) {
		// addChild by payload returns only FAIL or SUCCESS here, so any other outcome reaches
		// getChild(index).
		if (addChild(payload, index)==Result.FAIL) { return null; }
		return getChild(index);
	}

	protected final boolean acceptsPayload(@Nullable TPayload payload) { return getRole().acceptsPayload(payload); }
	protected final boolean acceptsChild(@Nullable NodeRole childRole) { return getRole().acceptsChild(childRole); }

	/**
	 * This is a role enforcement mechanism.
	 *
	 * @param nodeChild
	 */
	protected final boolean acceptsChild(@Nullable TNode nodeChild) { if (nodeChild != null && acceptsChild(nodeChild.getRole())) { return true; } return false; }

	public final Result addChild(@Nullable TPayload payload) { return addChild(payload, -1); }

	/**
	 * The payload is checked against this node's role, then set on the blank clone before it is
	 * attached, so the parent's addChild sees a node that already carries its payload; the
	 * mismatch check only logs and still reports SUCCESS.
	 */
	public Result addChild(@Nullable TPayload payload, int index) {
		if (! acceptsPayload(payload)) { return Result.FAIL; }
		TNode pNodeChild = cloneBlank();
		pNodeChild.setPayload(payload);
		if (addChild(pNodeChild, index) != Result.SUCCESS) { return Result.FAIL; }
		if (pNodeChild.getPayload() != payload) { Rvlog.logger.error("Payload wasn't set!"); }
		return Result.SUCCESS;
	}

	public abstract void removeChildren();
	public void removeChildren(@Nullable Predicate<TNode> whatToTest) {
		// Matches are gathered into a list first, so removeChild never runs while childrenStream
		// is still being traversed.
		List<TNode> vToRemove = new ArrayList<>();
		childrenStream().filter(whatToTest).forEach(vToRemove::add);
		vToRemove.forEach(this::removeChild);
	}

	/**
	 * The search starts at the parent, not at this node, and returns the nearest matching
	 * ancestor.
	 */
	public @Nullable TNode findAncestor(@Nullable Predicate<TNode> whatToDo) {
		if (whatToDo == null) { return null; }
		for (TNode nodeParent = getParent(); nodeParent != null ; nodeParent = nodeParent.getParent()) {
			if (whatToDo.test(nodeParent)) {
				return nodeParent;
			}
		}
		return null;
	}

	/**
	 *
	 * <pre>
	 * Example:  {@code Regulator regulator = findAncestorPayload(Regulator.class);}
	 * </pre>
	 *
	 * @param cls
	 * @param <C>
	 */
	@Nullable
	public <C> C findAncestorPayload(Class<C> cls) {
		// isAssignableFrom lets subclasses and interface implementations of cls match; the cast to
		// C is unchecked.
		TNode node = findAncestor(n -> n != null && n.getPayload() != null && cls.isAssignableFrom(n.getPayload().getClass()));
		if (node == null) { return null; }
		return (C) node.getPayload();
	}

	/**
	 * Returns the first child matching the predicate; unless the walk is CHILD_DIRECT,
	 * the children's subtrees are searched depth-first when no direct child matches.
	 */
	@Nullable
	public TNode findFirst(@Nullable Predicate<TNode> whatToDo, @NotNull SearchStyle eWalk) {
		if (whatToDo == null) { return null; }
		// All direct children are tested before any subtree, so with children A and B, where A has
		// a matching child X and B matches too, B is returned.
		TNode nodeFound = childrenStream().filter(whatToDo).findFirst().orElse(null);
		if (eWalk == SearchStyle.CHILD_DIRECT || nodeFound != null) { return nodeFound; }

		// nothing found and DFS needed
		List<TNode> vChildren = childrenStream().collect(Collectors.toList());
		for (TNode child : vChildren) {
			TNode res = child.findFirst(whatToDo, eWalk);
			if (res != null) { return res; }
		}
		return null;
	}

	@Nullable
	public TPayload findFirstPayload(@Nullable Predicate<TNode> whatToDo, SearchStyle eWalk) {
		TNode node = findFirst(whatToDo, eWalk);
		if (node == null) { return null; }
		return node.getPayload();
	}

	@NotNull
	public List<TNode> findAll(@Nullable Predicate<TNode> whatToTest, boolean bRecursive) {
		if (whatToTest == null) { return new ArrayList<>(); }
		// Matching direct children come first in the result, followed by each child's recursive
		// matches in child order.
		List<TNode> vNodes = childrenStream().filter(whatToTest).collect(Collectors.toList());
		if (!bRecursive) { return vNodes; }
		List<TNode> vChildren = childrenStream().collect(Collectors.toList());
		for (TNode child: vChildren) {
			vNodes.addAll(child.findAll(whatToTest, bRecursive));
		}
		return vNodes;
	}

	public long countAll(@Nullable Predicate<TNode> whatToTest, boolean bRecursive) {
		// TODO: Recursion
		if (whatToTest == null) { return 0; }
		return childrenStream().filter(whatToTest).count();
	}

	public void forAllChildrenRecursive(@Nullable Consumer<TNode> whatToDo) {
		if (whatToDo == null) { return; }
		// Each child reports itself and then its subtree, so the visit order is pre-order
		// depth-first; null entries from childrenStream are skipped.
		childrenStream().forEach(child -> {
			if (child != null) {
				child.forAllNodesRecursive(whatToDo, true);
			}
		});
	}

	public void forAllChildren(@Nullable Consumer<TNode> whatToDo) {
		if (whatToDo == null) { return; }
		childrenStream().forEach(whatToDo);
	}

	public List<TNode> childrenAsList() {
		List<TNode> vChildren = new ArrayList<>();
		childrenStream().forEach(vChildren::add);
		return vChildren;
	}

	/**
	 * <pre>
	 * Example:
	 * 		root.forAllNodesRecursiveIncludingMe((testing)-> System.out.println(((String)testing.getPayload()) + testing.isRoot()))
	 * </pre>
	 * @param whatToDo
	 */
	public void forAllNodesRecursiveIncludingMe(@Nullable Consumer<TNode> whatToDo) {
		forAllNodesRecursive(whatToDo, true);
	}

	public void forAllNodesRecursive(@Nullable Consumer<TNode> whatToDo, boolean bIncludingMe) {
		if (whatToDo == null) { return; }

		// Visiting this node before the descendants keeps the whole walk in pre-order.
		if (bIncludingMe) { whatToDo.accept(getThis()); }

		forAllChildrenRecursive(whatToDo);
	}

	public boolean hasChild(TNode child) {
		// Membership is by reference identity, not equals.
		return childrenStream().anyMatch(n->child==n);
	}

	public boolean isRoot() {
		if (getParent() == null) { return true; }
		return false;
	}
	public boolean isLeaf() { return isEmpty(); }

	/**
	 * The role accepts every payload and every child role, including null; it is the default for
	 * constructors that take no role.
	 */
	public final static NodeRole UNIVERSAL = new NodeRole() {
		@Override
		public boolean acceptsPayload(@Nullable Object payload) { return true; }
		@Override
		public boolean acceptsChild(@Nullable NodeRole childRole) { return true; }
	};

	protected abstract int getChildIndex( @NotNull TNode nodeChild);
	/**
	 * A root reports index 0; other nodes ask their parent for their position.
	 */
	public final int getSiblingIndex() { if (isRoot()) { return 0; } return getParent().getChildIndex(getThis()); }

	public abstract void moveToFront();
	/**
	 *
	 * @return The slot that the child was moved to.
	 */
	public abstract int moveToEnd();
	public abstract int moveToIndex(int iIndex);
	public abstract boolean moveToIndex(int iFrom, int iTo);
	public abstract boolean swapChildren(int iFirst, int iSecond);

	public boolean serialize(@NotNull DataOutputStream dos) throws IOException { return true; }
	@Nullable public abstract TNode getChild(int iIndex);

	public void printRecursive(PrintWriter out) { out.write(toStringRecursive()); }
	public String toStringRecursive() { StringBuilder sb = new StringBuilder(); toStringRecursive(0, sb); return sb.toString(); }
	public int toStringRecMaxChildren() { return 100; }

	/**
	 * With zero children the line gets "[*] "; with fewer than toStringRecMaxChildren (100 by
	 * default) it gets "[-] " and the children are printed one level deeper; otherwise it gets
	 * "[+] " and only a count, so 150 children print "150 children...".
	 */
	protected void toStringRecursive(int iLevel, StringBuilder sb) {
		String sIndent = RvUtilText.getIndentLine(iLevel);
		int iChildren = getNumChildren();
		boolean bShowChildren = true;
		String sIcon ;
		if (iChildren == 0) { sIcon = "[*] "; bShowChildren = false; }
		else if(iChildren < toStringRecMaxChildren()) { sIcon = "[-] "; }
		else { sIcon = "[+] "; bShowChildren = false; }
		sb.append(sIndent).append(sIcon).append(toString());
		if (bShowChildren) {
			childrenStream().forEach((nodeChild)->nodeChild.toStringRecursive(iLevel+1, sb));
		} else if (iChildren > 0) {
			sb.append(sIndent + "      " + iChildren + " children...");
		}
	}

	/**
	 * The Class-based variant returns the nearest ancestor that is an instance of cls, also
	 * starting at the parent.
	 */
	@Nullable public <C extends TNode> C findAncestor(@Nullable Class<C> cls) {
		if (cls == null) { return null; }
		for (TNode nodeParent = getParent(); nodeParent != null ; nodeParent = nodeParent.getParent()) {
			if (cls.isInstance(nodeParent)) {
				return (C) nodeParent;
			}
		}

		return null;
	}

	/**
	 * With these defaults serializeSelfRecursive fails, and any deserialization that reads a
	 * payload fails, unless a subclass overrides both.
	 */
	public boolean serializePayload(DataOutputStream dos) throws IOException { return false; }
	public TPayload deserializePayload(CountingDataInputStream dis) throws IOException { return null; }

	public boolean serializeSelfRecursive(DataOutputStream dos) throws IOException {
		if (!serializePayload(dos)) { return false;}
		if (!serializeChildrenRecursive(dos)) { return false;}
		return true;
	}

	public boolean deserializeSelfRecursive(@NotNull CountingDataInputStream dis) throws IOException {
		// An exhausted stream fails before anything is read.
		if (dis.available() == 0) { return false; }

		TPayload payload = deserializePayload(dis);
		if (payload == null) { return false; }

		return deserializeChildrenRecursive(dis);
	}

	public boolean serializeChildrenRecursive(DataOutputStream dos) throws IOException {
		int iChildren = getNumChildren();
		// The count is written with width argument 2, and each child then writes its payload
		// followed by its own children, which is the layout deserializeChildrenRecursive reads.
		BlockType.writeIntType(dos, iChildren, 2);
		for (int i = 0; i < iChildren ; i++) {
			TNode child = getChild(i);
			if (child == null) { return false; }
			if (!child.serializePayload(dos)) { return false; }
			if (!child.serializeChildrenRecursive(dos)) { return false; }
		}
		return true;
	}

	public boolean deserializeChildrenRecursive(CountingDataInputStream dis) throws IOException {
		// The count is read with the same width and narrowed to short; a zero or negative value
		// skips the loop and succeeds.
		short iNumChildren = (short)(int)BlockType.readIntType(dis, 2);
		// The stream must still hold data after the count when children follow.
		if (iNumChildren > 0 && dis.available() == 0) { return false; }
		for (int i = 0; i < iNumChildren ; i++) {
			// Each child is attached before its payload is read; a null payload removes that
			// child, but a failure deeper down leaves the children added so far in place.
			TNode pNode = cloneBlank();
			addChild(pNode);
			TPayload payload = pNode.deserializePayload(dis);
			if (payload == null){ removeChild(pNode); return false; }
			if (!pNode.deserializeChildrenRecursive(dis)) { return false; }
		}
		return true;
	}

	/**
	 * Creates a new node of the same kind, with no payload and no children.
	 */
	@NotNull public abstract TNode cloneBlank();
	/**
	 * Returns a cloneSelf copy of the source's payload; a CloneNotSupportedException is logged and
	 * yields null.
	 */
	@Nullable public final TPayload clonePayload(@NotNull TNode nodeSource) {
		TPayload p = nodeSource.getPayload();
		if (p == null) { return null; }
		try {
			return (TPayload)p.cloneSelf();
		} catch (CloneNotSupportedException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return null;
	}

	/**
	 * Existing children are removed first, then the payload is cloned and each source child is
	 * rebuilt through its own cloneBlank, so subclass node types are kept and children are
	 * appended in source order.
	 */
	public boolean cloneFrom(@Nullable TNode pSource) {
		if (pSource == null) { return false; }
		removeChildren();
		setPayload(clonePayload(pSource));
		for (int i = 0; i < pSource.getNumChildren(); i++) {
			TNode nodeChild = pSource.getChild(i);
			TNode nodeClone = nodeChild.cloneBlank();
			nodeClone.cloneFrom(nodeChild);
			addChild(nodeClone);
		}
		return true;
	}
}
