package util.components.filterbox;

import java.util.EventListener;

/** This interface defines the methods that must be implemented by the classes that want to be
 *  notified when the structure filter is modified or removed.
 * */
public interface RvStructureFilterListener extends EventListener 
{
  /**
   * Called after each search with the new condition tree, which can be null when no field is
   * checked.
   */
  public void structureFilterModified(RvStructureFilterEvent e);
  /**
   * Called when the filter is cleared; the event carries no data manager.
   */
  public void structureFilterRemoved(RvStructureFilterEvent e);
  
} // end of class
