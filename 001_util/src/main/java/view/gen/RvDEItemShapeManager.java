package view.gen;

import app.deitem.RvDEItem;

import org.jogamp.java3d.BranchGroup;

import util.gen.RvBoundingBox;

/**
 * Class to contain all shape information for an item in the view
 * @see RvDEItem
 * 
 * 
 */
public class RvDEItemShapeManager
{

	/**
	 * Reference to the item's object
	 */
	public RvDEItem item;

	/**
	 * Group which holds the item
	 */
	public RvDEItem.RvDEItemBranchGroup itemBranchGroup;

	/**
	 * Branch group holding this one if it at top level
	 */
	public BranchGroup parentBranchGroup;

	/**
	 * Version number id of this shape
	 */
	public long shapeVersionId;

	/**
	 * Version number id of this shape for the overlay shape
	 */
	public long overlayShapeVersionId;

	/**
	 * Place where the last calculation was made
	 */
	public RvCanvas3D canvas;

	/**
	 * bounding box of a building in live demolition
	 * ( actually temporary in this field )
	 */
	public RvBoundingBox livedemolitionBB;

	/**
	 * Constructor
	 */
	public RvDEItemShapeManager()
	{
		// Both version ids keep Java's default of 0 until the rendering code sets them.
		item = null;
		itemBranchGroup = null;
		parentBranchGroup = null;
		canvas = null;
		livedemolitionBB = null;
	}

	/**
	 * Set additional datum on the branch group to give further information
	 *
	 *
	 */
	public void setAdditionalData(Object data)
	{
		// Before a branch group is assigned, the datum is dropped silently, and getAdditionalData
		// then returns null.
		if (itemBranchGroup != null)
		{
			itemBranchGroup.setAdditionalData(data);
		}

	}

	/**
	 * Get additional datum from the branch group which gives further information
	 * @return Object or null if not found
	 *
	 */
	public Object getAdditionalData()
	{
		return itemBranchGroup != null ? itemBranchGroup.getAdditionalData() : null;
	}

}
