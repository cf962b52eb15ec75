package util.components.treeTable;

import java.util.ArrayList;
import java.util.List;

import rv3D.Nullable;

import util.RvTranslation;
import util.gen.RvUtil;
import util.orga.RvConfigurationManager;

/**
 * helper to manage the table structure description
 */
public class RvTreeTableHelper
{ 
  
  public static final String BROWSER_TABLE_STRUCTURE_BASE_KEY = "STRUCTURE";
  public static final String BROWSER_TABLE_TITLE_RENDERER_BASE_KEY = "TITLE RENDERER";
  public static final String BROWSER_TABLE_RENDERERS_BASE_KEY = "RENDERER MANAGER";
  
  private RvTreeTableHelper() // static helper, no instances
  {
    
  }

  /**
   * @param tableStructure table structure 
   * @return the headings for the given table description 
   */
  public static List<String> getHeadings(@Nullable String[] tableStructure)
  {
    if(tableStructure == null)
      return null;
    
    // result
    List<String> headings = new ArrayList<>();

    for (int i = 0; i < tableStructure.length; i++) // read definitions
    {
      // Tabs are removed before splitting, so they never end up in tags or values.
      String[] tmpSplit = tableStructure[i].replace("\t", "").trim().split(",");

      for (int j = 0; j < tmpSplit.length; j++)
      {
        String[] tmpSplit2 = tmpSplit[j].trim().split(":");
        
        if (tmpSplit2.length >= 2) 
        {
          String tag = tmpSplit2[0].trim();
          String val = tmpSplit2[1];

          // Parts past the first colon are joined back, so a value that contains ':' stays whole.
          if (tmpSplit2.length > 2)
          {
            for (int k = 2; k < tmpSplit2.length; k++) 
              val = val + ":" + tmpSplit2[k];
          }  
          
          val = val.trim();

          switch (tag) 
          {
            case "header":
              final String key = "RvTreeTable.header." + val;
              if(RvTranslation.hasString(key))
                headings.add(new RvTranslation(key).toString());
              else
                headings.add(val);
              break;
          }
        }
      }
    }

    return headings;
  }

  public static List<String> getFieldNames(@Nullable String[] tableStructure) 
  {
    if(tableStructure == null)
      return null;

    // result
    List<String> fieldNames = new ArrayList<>();

    // read definitions
    for (int i = 0; i < tableStructure.length; i++) 
    {
      String[] tmpSplit = tableStructure[i].replace("\t", "").trim().split(",");

      for (int j = 0; j < tmpSplit.length; j++) 
      {
        final String[] tmpSplit2 = tmpSplit[j].trim().split(":");
        if (tmpSplit2.length >= 2) 
        {
          String tag = tmpSplit2[0].trim();
          StringBuilder bld = new StringBuilder();
          bld.append(tmpSplit2[1]);

          if (tmpSplit2.length > 2) 
            for (int k = 2; k < tmpSplit2.length; k++) 
              bld.append(":" + tmpSplit2[k]);
          
          String val = bld.toString();
          val        = val.trim();

          switch (tag) 
          {
            case "field":
              fieldNames.add(val);
              break;
          }
        }
      }
    }
    return fieldNames;
  }

  /**
   * Parse the structure definition and return a  string[] containing all field names
   * @param tableStructure The table structure definition
   * @return the list of field names
   */
  public static String[] getFieldNamesArray(@Nullable String[] tableStructure)
  {
    if(tableStructure == null)
      return null;
    
    final List<String>  fieldNames = getFieldNames(tableStructure);
    // Same order as getFieldNames, so index i matches the heading at index i only when each column
    // has exactly one header and one field.
    final String[]      fieldNamesTab     = new String[fieldNames.size()];

    int ctr = 0;

    for (final String fieldName : fieldNames) 
    {
      fieldNamesTab[ctr] = fieldName.trim();
      ctr += 1;
    }
    return fieldNamesTab;
  }

  /**
   * @param tableStructure table structure definition
   * @return the headings of the columns
   */
  public static String [] getHeadingsArray(@Nullable String[] tableStructure)
  {
    if(tableStructure == null)
      return null;
    
    // headings
    List<String> headings = getHeadings(tableStructure);

    // names
    String[] headingsTab = new String[headings.size()];

    int ctr = 0;

    for (String heading : headings) 
    {
      headingsTab[ctr] = heading.trim();
      ctr += 1;
    }
    return headingsTab;
  }

  /**
   * Parse the structure definition and return a map containing all fields width 
   * @param tableStructure The table structure definition
   * @return the configuration manager that stores width for all fields
   */
  public static RvConfigurationManager getColumnWidthManager(@Nullable String[] tableStructure)
  {
    if(tableStructure == null)
      return null;
    
    RvConfigurationManager mgr = new RvConfigurationManager();

    // parses columns one by one
    for (int i = 0; i < tableStructure.length; i++)
    {
      String[] tmpSplit = tableStructure[i].replace("\t", "").trim().split(","); // "header: Name, field: #type#, width: 5, style: NORMAL"

      String currFldName  = null;
      int    curVal       = -1;

      for (int j = 0; j < tmpSplit.length; j++)
      {
        // Splits on ": " with a space, and only entries of exactly two parts count, so a value
        // that contains ": " is skipped.
        final String[] tmpSplit2 = tmpSplit[j].trim().split(": ");

        if (tmpSplit2.length == 2)
        {
          final String tag = tmpSplit2[0].trim();
          final String val = tmpSplit2[1].trim();

          switch (tag) 
          {
            // A "width" entry applies to the last "field" seen in the same column; if no field
            // came before it, the key is null.
            case "field": // keeps track of curr field
              currFldName = val;
              break;
            case "width": 
              // A width that is not an integer throws NumberFormatException and ends the whole
              // parse.
              curVal = Integer.parseInt(val);
              mgr.setConfigurationItem(currFldName, curVal); // adds current field to manager
              break;
            default:
              break;
          }
        }
      }
    }

    return mgr;
  }

  /**
   * Parse the structure definition and returns a mapping between fields and renderers 
   * @param tableStructure The table structure definition
   * @return a configiration manager that maps between each field and his related cell renderer
   */
  public static RvConfigurationManager getColumnRendererLinkManager(@Nullable String[] tableStructure)
  {
    if(tableStructure == null)
      return null;
    
    RvConfigurationManager mgr = new RvConfigurationManager();
    // splits whole description into columns
    for (int i = 0; i < tableStructure.length; i++)// parses columns one by one
    {
      String[] tmpSplit = tableStructure[i].replace("\t", "").trim().split(","); // "header: Name, field: #type#, width: 5, style: NORMAL"

      String currFldName  = null;
      String curVal       = null;

      for (int j = 0; j < tmpSplit.length; j++) 
      {
        // Unlike the header and field parsers, an entry whose value contains ':' gives more than
        // two parts and is ignored here.
        final String[] tmpSplit2 = tmpSplit[j].trim().split(":");

        if (tmpSplit2.length == 2)
        {
          final String tag = tmpSplit2[0].trim();
          final String val = tmpSplit2[1].trim();

          switch (tag) 
          {
            case "field":
              currFldName = val;
              break;
            case "renderer":
              // Maps the column's field to its renderer name; the field entry must come before the
              // renderer entry in that column.
              curVal = val;
              mgr.setConfigurationItem(currFldName, curVal);
              break;
          }
        }
      }
    }
    return mgr;
  }

  /**
   * Create the table manager from the given parameters 
   * @param paramManager the browser table manager
   * @return the table manager 
   */
  public static RvConfigurationManager createTableParams(RvConfigurationManager paramManager)
  {
    return createTableParams(
        (String)paramManager.getConfigurationItem("browserTableStructure")
       ,(String)paramManager.getConfigurationItem("browserTableParam")
       ,(String)paramManager.getConfigurationItem("browserTableTitleRenderer")
       ,(String)paramManager.getConfigurationItem("browserTableRenderers"));
  }
  
  /**
   * Create the table manager from the given parameters 
   * @param sBrowserTableStructure  the table structure definition 
   * @param sBrowserTableParam the table parameters definition
   * @param sBrowserTableTitleRenderer the table title renderer definition
   * @param sBrowserTableRenderers the list of available renderer  
   * @return the table manager 
   */
  public static RvConfigurationManager createTableParams(String sBrowserTableStructure,String sBrowserTableParam,String sBrowserTableTitleRenderer,String sBrowserTableRenderers)
  {
    RvConfigurationManager browserTableManager = new RvConfigurationManager(); // manager

    if(!RvUtil.isNullOrEmpty(sBrowserTableStructure))
      browserTableManager.setConfigurationItem(BROWSER_TABLE_STRUCTURE_BASE_KEY, sBrowserTableStructure.split(";"));
    
    if(!RvUtil.isNullOrEmpty(sBrowserTableParam))
      browserTableManager.setConfigurationItems(sBrowserTableParam);
    
    if(!RvUtil.isNullOrEmpty(sBrowserTableTitleRenderer))
    {
      final ArrayList<RvConfigurationManager> iconFieldMgrs = RvTreeTableHelper.getTableTitleRenderer(sBrowserTableTitleRenderer);
      browserTableManager.setConfigurationItem(BROWSER_TABLE_TITLE_RENDERER_BASE_KEY,iconFieldMgrs);
    }
  
    if(!RvUtil.isNullOrEmpty(sBrowserTableRenderers))
    {
      RvConfigurationManager rendererManager = RvTreeTableHelper.getTableRendererManager(sBrowserTableRenderers);
      browserTableManager.setConfigurationItem(BROWSER_TABLE_RENDERERS_BASE_KEY,rendererManager);      
    }
    return browserTableManager;
  }
  /**
   * @param tableTitleRendererDescription a specific description to define a group's bitmaps
   * @return the title renderer manager that manages all title items of a browser table
   */
  public static ArrayList<RvConfigurationManager> getTableTitleRenderer( String tableTitleRendererDescription)
  {
    if(tableTitleRendererDescription == null)
      return null;

    ArrayList<RvConfigurationManager> iconFieldMgrs = new ArrayList<>();

    final String normalized = tableTitleRendererDescription.replace("\n", " ").replace("\t", "");
    
    String iconField =null;
    RvConfigurationManager currIconFldMgr = null;
    
    // splits whole description into sub columns
    final String[] tmpSplitSubCol = normalized.split(";");
    
   // parses columns one by one
    for (int iSubCol = 0; iSubCol < tmpSplitSubCol.length; iSubCol++)
    {
      // subcol descriptions
      final String subColDesc = tmpSplitSubCol[iSubCol];
      
      final String[] tmpSplit = subColDesc.split(",");
  
      for (int i = 0; i < tmpSplit.length; i++) // for each definition
      {
        final String[] tmpSplit2 = tmpSplit[i].split(":"); // "iconField: RV_TREE_ITEM_FAVORITE, iconManager: 1 = star.png # 0 = starempty.png"
  
        final String tag = tmpSplit2[0].trim(); // retrieves tag
        String val   = null;
        
        if(tmpSplit2.length > 1)
        {
          val = tmpSplit2[1]; // retrieves value
          for (int j = 2; j < tmpSplit2.length; j++) // completes the array, possceded by "http" for instance
            val = val + ":" + tmpSplit2[j];
          val = val.trim();
        }
        
        switch (tag) 
        {
        // creates a new icon field manager
        case "iconField":
          // With no value, the missing break lets this fall through to the iconManager case, which
          // also skips a null value.
          if(val != null)
          {
            iconField = val;
            
            
            RvConfigurationManager iconFldMgr = new RvConfigurationManager();
            iconFldMgr.setConfigurationItem("ICON MANAGER", new RvConfigurationManager());
            iconFieldMgrs.add(iconFldMgr);
            
            iconFldMgr.setConfigurationItem("ICON FIELD",iconField);

            // updates current iconfieldmanager. curr icon mgr
            currIconFldMgr = iconFldMgr;
          break;
          }
  
          // defines icon elements for current iconfieldmanager. curr icon mgr
        case "iconManager":
          if(val != null)
          {
            final String[] tmpSplit3 = val.split("#");
            
            // for each icon
            for (int j = 0; j < tmpSplit3.length; j++)
            {
              final String[] tmpSplit4 = tmpSplit3[j].trim().split("=");
              final String   key = tmpSplit4[0].trim();
              String         ico = null;
    
              if (tmpSplit4.length > 1)
                ico = tmpSplit4[1].trim();
              
              // stores current icon
              if (ico != null) 
              {
                // Icons go to the most recent iconField; an iconManager entry that comes before
                // any iconField fails with a null dereference.
                final RvConfigurationManager mgr = (RvConfigurationManager)currIconFldMgr.getConfigurationItem("ICON MANAGER");
                mgr.setConfigurationItem(key, ico);
              }
            }
            break;
          }
        }
        
      }
    }
    return iconFieldMgrs;
  }

  /**
   * Create the manager that maps between each type and his related renderer 
   * @param rendererManagerDescription a specific description to define a group's bitmaps
   * @return the table renderer manager
   */
  public static RvConfigurationManager getTableRendererManager(String rendererManagerDescription)
  {
    if(rendererManagerDescription == null)
      return null;

    RvConfigurationManager rendererManager   = new RvConfigurationManager();

    RvConfigurationManager rendererMgr = null;
    String description = rendererManagerDescription;
    // This description is split only on commas, with no ';' groups, unlike the title renderer.
    final String[] tmpSplit = description.split(",");

    for (int i = 0; i < tmpSplit.length; i++) // for each definition
    {
      String[] tmpSplit2 = tmpSplit[i].split(":");

      final String tag = tmpSplit2[0].trim(); // retrieves tag
      String       val = null;

      if(tmpSplit2.length > 1)
      {
        val = tmpSplit2[1]; // retrieves value

        for (int j = 2; j < tmpSplit2.length; j++) // completes the array, possceded by "http" for instance
          val = val + ":" + tmpSplit2[j];

        val = val.trim();
      }

      switch (tag) 
      {
      // creates a new renderer manager, which becomes the current one
      case "name":
        if(val != null)
        {
          rendererMgr = new RvConfigurationManager();
          rendererMgr.setConfigurationItem("ICON MANAGER", new RvConfigurationManager());
          
          rendererManager.setConfigurationItem(val, rendererMgr);
        }
        break;
        
      case "type":
        if(val != null)
          rendererMgr.setConfigurationItem("TYPE", val);
        break;
        

        // defines icon elements for current iconfieldmanager. curr icon mgr
      case "iconManager":
        if(val != null)
        {
          final String[] tmpSplit3 = val.split("#");

          // for each icon
          for (int j = 0; j < tmpSplit3.length; j++)
          {
            final String[] tmpSplit4 = tmpSplit3[j].trim().split("=");
            final String   key = tmpSplit4[0].trim();
            String         ico = null;
  
            if (tmpSplit4.length > 1)
              ico = tmpSplit4[1].trim();
            
            // stores current icon
            if (ico != null) 
            {
              final RvConfigurationManager mgr = (RvConfigurationManager)rendererMgr.getConfigurationItem("ICON MANAGER");
              mgr.setConfigurationItem(key, ico);
            }
          }
          break;
        }
      }
  
    }
    return rendererManager;
  }

}
