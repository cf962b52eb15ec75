/*
 * Wraps a single locator as a tree-table node whose context-menu callback is shared by all
 * instances. The locator comes from the constructor or from setData, and getItem, name and
 * getAttributeString read it with null checks.
 */
package lorranix;

import event.RvContextMenuEvent;

import java.util.List;
import java.util.function.Function;

import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Reflect;

import util.components.popup.IRvMenuItem;
import util.components.treeTable.IRvTreeTableComponent;

import view.pov.IRvMenuProvider;

public class RvDemoLocatorStructureNode extends RvStructureNode implements IRvTreeTableComponent, IRvMenuProvider
{
    /**
     * Stays null after the one-argument constructor until setData supplies a locator.
     */
    RvLocator m_loc;

    public RvDemoLocatorStructureNode(RvDemoLocatorStructure structure)
    {
        super(structure);
    }

    public RvDemoLocatorStructureNode(RvDemoLocatorStructure structure, RvLocator loc)
    {
        this(structure);
        m_loc = loc;
    }

    @Override
    public void setData(Object data)
    {
        // Non-locator data, including null, is ignored and the previous locator is kept.
        if (data instanceof RvLocator)
        {
            m_loc = (RvLocator) data;
        }
    }

    @NotNull
    protected static Function<RvContextMenuEvent, List<IRvMenuItem>> s_contextCB
            = IRvMenuProvider.defaultCallback();

    public static void setCallBack(@NotNull Function<RvContextMenuEvent, List<IRvMenuItem>> callback)
    {
        s_contextCB = callback;
    }

    @NotNull
    @Override
    public Function<RvContextMenuEvent, List<IRvMenuItem>> getCallBack()
    {
        return s_contextCB;
    }

    @Reflect
    public Object getAttributeString(String methodAndArg)
    {
        RvLocator loc = getItem();
        if (loc == null)
        {
            return null;
        }
        return loc.dateCreation().toString();
    }

    @Reflect
    public String name()
    {
        // instanceof is false for null, so a node without a locator shows "Unknown".
        return m_loc instanceof RvLocator ? m_loc.getName() : "Unknown";
    }

    public RvLocator getItem()
    {
        if (!(m_loc instanceof RvLocator))
        {
            return null;
        }
        return m_loc;
    }

    @Override
    public Object getData()
    {
        return m_loc;
    }

}
