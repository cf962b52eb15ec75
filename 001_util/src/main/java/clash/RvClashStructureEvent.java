/*
 * Carries a list of structure nodes plus a light-operation flag from RvClashStructure to its
 * IRvClashStructureListener instances.
 */
package clash;

import java.util.ArrayList;
import java.util.List;

public class RvClashStructureEvent {
    List<RvClashStructureNode> m_concernedNodes = new ArrayList<>();
    boolean m_bisLightOperation = false;

    // <editor-fold defaultstate="collapsed" desc="Getters & Setters">
    public RvClashStructureEvent(boolean isLightOperation) {
        m_bisLightOperation = isLightOperation;
    }

    public boolean isLightOperation() {
        return m_bisLightOperation;
    }
    
    /**
     * Keeps the given list reference and returns this for chaining; RvClashStructure passes its
     * own live node list here.
     */
    public RvClashStructureEvent setConcernedNodes(List<RvClashStructureNode> concernedNodes)
    {
        m_concernedNodes = concernedNodes;
        return this;
    }

    public List<RvClashStructureNode> getClashStructureNodes()
    {
        return m_concernedNodes;
    }

    // </editor-fold>
}
