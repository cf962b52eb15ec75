package app.deitem;

/**
 * This class's sole purpose is to serve as reference to a class and an instance of an item. For the given itemClassId, the class reference is itemClass, and the
 * actual instanced object is item.
 * 
 *
 */
public class RvDEItemInfo {
	/**
	 * item, itemClass and itemClassId are filled in separately, and nothing here checks that they
	 * agree.
	 */
	public RvDEItem item;
	public Class<? extends RvDEItem> itemClass;
	public int itemClassId;
}
