package util.components.treeTable;

/**
 * Interface with basic default functions for display in treetable
 *
 */
public interface IRvTreeTableComponent
{
   /**
    * To a RvTreeTableUserObject structure
    * @param bCalculateSize If true calculate the size after hooking
    * @return
    */
   public default RvTreeTableUserObjectStructure toTreeTableUserObjectStructure(boolean bCalculateSize)
   {
      // Wraps this component alone as the root of a one-node structure; children are not added
      // here.
      RvTreeTableUserObjectStructure subTree = new RvTreeTableUserObjectStructure();
      RvTreeTableUserObject obj = new RvTreeTableUserObject(this);
      subTree.setMe(obj);

      // Size calculation is optional so callers that attach the subtree elsewhere can do it once
      // later.
      if (bCalculateSize)
         subTree.calculateSize();

      return subTree;
   }
   
   /**
    * The method for the "isDraggingAllowed" method in treetable, but by the tree object
    */
   public default boolean allowsMove()
      { return false; }
   
   /**
    * The method for the "acceptDrop" method in treetable, but by the tree object
    */
   public default boolean allowsAsChild(IRvTreeTableComponent comp)
      { return false; }
   
   /**
    * Whether the component may be deleted
    * @return
    */
   public default boolean allowsDelete()
      { return false; }
}
