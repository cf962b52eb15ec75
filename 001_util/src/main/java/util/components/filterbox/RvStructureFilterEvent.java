package util.components.filterbox;

import util.orga.RvConfigurationManager;

/** This class describes a modification of the structure filter; it carries the filter data.
 */

public class RvStructureFilterEvent 
{
  /**
   * Holds the filter data under the key "CONDITION TREE" for a modification, or null for a
   * removal.
   */
  private RvConfigurationManager dataManager = null;
  
  public RvStructureFilterEvent(RvConfigurationManager _dataManager)
  {                    
    dataManager = _dataManager; 
  }
  public RvConfigurationManager dataManager() { return dataManager; }
} // end of class
