package planning.my4DElement.moveConflict;

import rv3D.Reflect;

import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.orga.RvMethodHandler;

/**
 * 
 * Move conflict structure representation as a node in gui.
 * 
 */
public class RvMy4DMoveConflictStructureNode implements IRvTreeTableComponent
{
	/** Associated structure. */
	private RvMy4DMoveConflictStructure structure;
	/** Move conflict element contained in the node. */
	private RvMy4DMoveConflictElement moveConflict;

	/**
	 * Gets the structure.
	 * 
	 * @return
	 */
	public RvMy4DMoveConflictStructure structure()
	{
		return structure;
	}

	/**
	 * Gets the move conflict element contained in this node.
	 * 
	 * @return
	 */
	public RvMy4DMoveConflictElement moveConflict()
	{
		return moveConflict;
	}

	public boolean isLeafNode()
	{
		// Conflicts are shown flat, with no children under a row.
		return true;
	}

	/**
	 * Get attribute value.
	 */
	@Reflect
	public Object getAttribute(String attributeName)
	{
		if (moveConflict == null) { return null; }

		// Displayable elements receive the name split on '#' as arguments to their own
		// getAttribute. Other elements have the whole name invoked as a method by reflection.
		if (moveConflict instanceof IRvTableDisplayable)
		{
			IRvTableDisplayable tableDisplayable = (IRvTableDisplayable) moveConflict;
			return tableDisplayable.invoke("getAttribute", attributeName.split("#"));
		}

		return RvMethodHandler.invokeMethod(attributeName, moveConflict);
	}

	/**
	 * Get attribute value as a string.
	 */
	@Reflect
	public Object getAttributeString(String attributeName)
	{
		Object obj = getAttribute(attributeName);
		if (obj == null) { return new String(""); }

		return obj.toString();
	}

	public Object getMetadata(String fieldName)
	{
		// This node carries no metadata; both metadata getters always return null.
		return null;
	}

	public String getStringMetadata(String fieldName)
	{
		return null;
	}

	/**
	 * Constructor.
	 * 
	 * @param structure
	 * @param coactivity
	 */
	public RvMy4DMoveConflictStructureNode(RvMy4DMoveConflictStructure structure, RvMy4DMoveConflictElement coactivity)
	{
		this.structure = structure;
		this.moveConflict = coactivity;
	}
}
