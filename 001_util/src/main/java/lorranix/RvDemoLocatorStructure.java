/*
 * Builds a tree of locators under a root node with no data. Its startListening is empty, so the
 * content changes only when addLocatorsToStructure is called. Nodes are created only for locator
 * data, or for null.
 */
package lorranix;

import demolition.RvDemoManager;

import java.util.Arrays;
import java.util.List;

import pov.RvLocator;

import util.RvTranslation;
import util.browser.IRvStructureListener;
import util.logging.Rvlog;

public class RvDemoLocatorStructure extends RvStructure
{
    /**
     * The RvDemoManager passed to the constructor is stored under its RvVolListManager type.
     */
    protected RvVolListManager m_volListMan;

    public RvDemoLocatorStructure(RvDemoManager lorraNix)
    {
        super();
        m_root = this.createNode();
        m_volListMan = lorraNix;
        startListening();
    }

    @Override
    public IRvStructureListener[] getListeners()
    {
        // Returns only listeners registered under the RvDemoTreeBrowser class key.
        return Arrays.asList(m_listeners.getListeners(RvDemoTreeBrowser.class)).toArray(new IRvStructureListener[0]);
    }

    protected void addLocatorsToStructure(List<RvLocator> vLocs)
    {
        if (vLocs == null)
        {
            return;
        }
        // Locators already in the tree are skipped and new ones are appended at the end. The
        // notification still lists every input locator.
        for (RvLocator loc : vLocs)
        {
            if (contains(loc))
            {
                continue;
            }
            m_root.addChild(loc);
        }
        this.entriesModified(vLocs, RvVolListManager.CONTAINER_OP.ADD);
    }

    @Override
    protected void startListening()
    {
    }

    @Override
    protected RvDemoLocatorStructureNode createNode(Object loc)
    {
        // Null gives a node with no locator. Any other non-locator data is logged and yields null.
        if (loc != null && !(loc instanceof RvLocator))
        {
            Rvlog.logger.error("createNode requires RvLocator class type!");
            return null;
        }
        return new RvDemoLocatorStructureNode(this, (RvLocator) loc);
    }

    @Override
    public String getBrowserType()
    {
        return null;
    }

    @Override
    public String getBrowserName()
    {
        return RvTranslation.getString("RvDemoLocatorStructure.title");
    }

    @Override
    public String getBrowserTip()
    {
        return "The list of locators affected by at least 1 demolition volume";
    }

}
