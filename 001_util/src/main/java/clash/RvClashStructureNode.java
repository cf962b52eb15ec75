/*
 * Presents one clash element as a leaf row of a tree table and builds that row's context menu.
 * Attribute lookups and named-function calls go to the wrapped clash element, while metadata reads
 * and the context menu go to its underlying source element. Each read first checks for a missing
 * element and returns null or an empty string instead. The menu is built in a fixed order: a
 * status toggle entry, a trajectory entry, then those entries of the source element's own menu
 * whose translated titles match five chosen keys. The structure passed to the constructor is
 * stored but not read here.
 */
package clash;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import decision.IRvFilterable;

import event.RvContextMenuEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rv3D.Reflect;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.logging.Rvlog;
import util.orga.RvMethodHandler;

import view.pov.IRvMenuProvider;

@Reflect
public class RvClashStructureNode
        implements IRvMenuProvider, IRvTableDisplayable, IRvFilterable, IRvTreeTableComponent
{
    private RvClashStructure m_structure;
    private ClashDEElement m_elem;
    
    // <editor-fold defaultstate="collapsed" desc="constructor">
    public RvClashStructureNode(RvClashStructure structure, ClashDEElement elem) 
    {
         m_structure = structure;
         m_elem = elem;
    }
    
    public ClashDEElement elem() {
        return m_elem;
    }

    /**
     * Always true, so the tree table never treats this row as expandable.
     */
    public boolean isLeafNode() {
        return true;
    }
    
    public RvDEElement getSourceElement() {
        // Unwraps to the source element, giving null when either the wrapper or its element is
        // missing.
        return m_elem != null ? m_elem.getElement() : null;
    }//----------------------------------------------------------------------------
    // </editor-fold>
      
    // <editor-fold defaultstate="collapsed" desc="Implements IRvTableDisplayable">
    @Reflect
    public Object getAttribute(String methodNameWithPossibleStringArgument)
    {
        if (m_elem == null) 
        { 
            return null;
        }
        // The name may carry a string argument; RvMethodHandler resolves it against the clash
        // wrapper itself, not against its source element.
        return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, m_elem);
    }//----------------------------------------------------------------------------

    public Object getAttributeString(String methodNameWithPossibleStringArgument)
    {
        Object obj = getAttribute(methodNameWithPossibleStringArgument);
        if (obj == null)
        { 
            // An empty string keeps a table cell blank instead of showing the text null.
            return "";
        }
        return obj.toString();
    }//----------------------------------------------------------------------------

    public Object getMetadata(String key)
    {
        // Metadata is read from the source element, unlike getAttribute, so both levels must be
        // present.
        if (m_elem == null || m_elem.getElement() == null)
        { 
            return null;
        }
        
        return m_elem.getElement().getMetadata(key);
    }//----------------------------------------------------------------------------
    
    public String getStringMetadata(String key)
    {
        if (m_elem == null || m_elem.getElement()== null)
        { 
            return "";
        }
        
        return m_elem.getElement().getStringMetadata(key); 
    }//----------------------------------------------------------------------------
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Implements IRvMenuProvider">
    @Override
    public List<IRvMenuItem> getContextualMenuItems(RvContextMenuEvent e) 
    {
        // A new list is returned even when there is no element, so callers get an empty,
        // modifiable list rather than null.
        List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
        if (m_elem == null) 
        { 
            return contextualMenuItems; 
        }
        
        // Called in this order so the toggle entry comes first and the trajectory entry second,
        // ahead of any entries taken from the source menu.
        createToogleStatusMenuEntry(contextualMenuItems);
        createTrajectoryBrowser(contextualMenuItems,e);
        
        List<IRvMenuItem> contextualMenu = getContextualMenu(e);
        
        // The allowed titles are translated before comparison, so matching happens in the current
        // language and needs an exact equal string from getTitleTranslated.
        List<String> s = new ArrayList<>();
        s.add(RvTranslation.getString("ContextualMenuManager.ttc.localizeElement"));
        s.add(RvTranslation.getString("ContextualMenuManager.ttc.hideElement"));
        s.add(RvTranslation.getString("ContextualMenuManager.isolate"));
        s.add(RvTranslation.getString("ContextualMenuManager.ttc.showElement"));
        s.add(RvTranslation.getString("ContextualMenuManager.ttc.removeClashElement"));

        
        List<IRvMenuItem> contextualMenuToAdd = new ArrayList<>();
        for (int i = 0 ; i<contextualMenu.size();i++)
        {
            IRvMenuItem menu = contextualMenu.get(i);
            if (menu != null) {
                String titleTranslated = menu.getTitleTranslated();
                if (s.contains(titleTranslated))
                {
                    // The value that setAdvanced(false) returns is what gets added, so each kept
                    // entry is shown outside any advanced section.
                    contextualMenuToAdd.add(menu.setAdvanced(false));
                }
            }
            else
            {
                // A null entry is skipped rather than stopping the loop; for example, a null at
                // index 2 is logged and index 3 is still checked.
                Rvlog.logger.warn("[ContextualMenu] The menu at index {} is null", i);
            }       
           
        }
        contextualMenuItems.addAll(contextualMenuToAdd);
        return contextualMenuItems;
    }//----------------------------------------------------------------------------
    //---------------------------------------------------------------------------
    protected List<IRvMenuItem> getContextualMenu(RvContextMenuEvent e)
    {
        // Only called after the m_elem null check in getContextualMenuItems. A null element
        // reaches the else branch and is logged without its class.
        RvDEElement element = m_elem.getElement();
        // The group test runs first, so an element that is both a group and an item gets the
        // group's menu.
        if (element instanceof RvDEItemGroup) 
        {
            RvDEItemGroup group = (RvDEItemGroup)element;
            // The event is rebound to the group so the group builds its menu for itself.
            return group.getContextualMenuItems(e.with(group)); 
        }
        else if (element instanceof RvDEItem) 
        {
            RvDEItem item = (RvDEItem)element;
            return item.getContextualMenuItems(e.with(item)); 
        }
        else 
        { 
            Rvlog.logger.error("The given object is not an Item nor a group, its a {}", element != null ? element.getClass() : null);
        }
        // Reached only from the else branch, so an unknown element type adds no entries to the
        // menu.
        return Collections.emptyList(); 
    }

    protected void createToogleStatusMenuEntry(List<IRvMenuItem> contextualMenuItems)
    {
        // Any status other than CLASH offers the activate entry and the ok icon; CLASH offers
        // deactivate with the erase icon.
        boolean isClash = m_elem.getStatus() == RvClashManager.CLASH_STATUS.CLASH;
        String itemText = isClash ? "ContextualMenuManager.ttc.deactivate" : "ContextualMenuManager.ttc.activate";
        
        String icon = isClash ? "APPICONS/erase.png" : "APPICONS/ok.png";
        // The lambda reads m_elem when the entry is clicked, not when the menu is built.
        Runnable r = () ->  { m_elem.switchStatus(); };

        RvTranslation translation = new RvTranslation(itemText);
        IRvMenuItem menuItem = new RvMenuItem(translation, icon, r);
        contextualMenuItems.add(menuItem);
    }
    protected void createTrajectoryBrowser(List<IRvMenuItem> contextualMenuItems, RvContextMenuEvent e)
    {
        String icon = "icons/dialogues/couleur/pen.png";
        // The source element is looked up at click time and can be null if the wrapper holds none.
        Runnable r = () ->  {RvAppState.getCurrent().initializeTrajectoryBrowser(getSourceElement());};

        RvTranslation translation = new RvTranslation("MySurvey_Core.ttc.moduleTrajectory.trajectoryEdition");
        IRvMenuItem menuItem = new RvMenuItem(translation, icon, r);
        contextualMenuItems.add(menuItem);
    }


    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Implements IRvTreeTableComponent & IRvFilterable">
    @Override
    public Object invoke(String functionName, String... params)
    {
        if (m_elem == null )
        { 
            // Returns an empty string rather than null, in the same way as getAttributeString.
            return "";
        }
        return m_elem.invoke(functionName, params);
    }//----------------------------------------------------------------------------

    // </editor-fold> 

    @Override
    public boolean equals(Object obj)
    {
        // A node counts as equal to a ClashDEElement only when that object is the very element it
        // wraps, so node.equals(node.elem()) is true; any other argument, including another node,
        // falls back to Object identity.
        if (obj instanceof ClashDEElement)
        {
            ClashDEElement clashElem = (ClashDEElement)obj;
            if (clashElem == m_elem) 
            { 
                return true;
            }
            return false;
        }
        return super.equals(obj);
    }
    
     
}
