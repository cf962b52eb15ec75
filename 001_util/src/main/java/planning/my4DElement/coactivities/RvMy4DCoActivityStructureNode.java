/*
 * Wraps one co-activity, together with the structure that owns it, as a leaf row of a tree table,
 * and forwards attribute lookups to the wrapped element.
 */
package planning.my4DElement.coactivities;

import rv3D.Reflect;

import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.orga.RvMethodHandler;

public class RvMy4DCoActivityStructureNode implements IRvTreeTableComponent
{
  private RvMy4DCoActivityStructure structure;
  private RvMy4DCoActivityElement coactivity;
  
  public RvMy4DCoActivityStructure structure()
  {
    return structure;
  }
  
  public RvMy4DCoActivityElement coactivity()
  {
    return coactivity;
  }
  
  public boolean isLeafNode()
  {
    return true;
  }
  
  
  /**
   * Returns null without a co-activity. If the element implements IRvTableDisplayable, its
   * getAttribute is invoked with the argument split on '#', so "a#b" becomes two strings;
   * otherwise the method is resolved by name through RvMethodHandler.
   */
  @Reflect
  public Object getAttribute(String methodNameWithPossibleStringArgument) 
  {
    if(coactivity == null)
    {
      return null;
    }
    if (coactivity instanceof IRvTableDisplayable)
    {
      IRvTableDisplayable tableDisplayable = (IRvTableDisplayable)coactivity;
      return tableDisplayable.invoke("getAttribute", methodNameWithPossibleStringArgument.split("#"));
    }
    return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, coactivity);
  }

  /**
   * Null results become an empty string, anything else its toString.
   */
  @Reflect
  public Object getAttributeString(String methodNameWithPossibleStringArgument) 
  {
    Object obj = getAttribute(methodNameWithPossibleStringArgument);
    if(obj == null)
      return new String("");
    else
      return obj.toString();
  }

  /**
   * No metadata is kept: both lookups return null for any key.
   */
  public Object getMetadata(String key) 
  {
    return null;
  }
  
  public String getStringMetadata(String key) 
  {
    return null;
  }

  public RvMy4DCoActivityStructureNode(RvMy4DCoActivityStructure structure, RvMy4DCoActivityElement coactivity)
  {
    this.structure = structure;
    this.coactivity = coactivity;
  }
}
