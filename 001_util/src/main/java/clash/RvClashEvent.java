/*
 * Carries a list of clash elements plus a light-operation flag from the clash side to
 * IRvClashListener implementations such as RvClashStructure.
 */
package clash;

import java.util.ArrayList;
import java.util.List;

public class RvClashEvent {
    List<ClashDEElement> m_clashElements = new ArrayList<>();
    boolean m_bisLightOperation = false;

    // <editor-fold defaultstate="collapsed" desc="Getters & Setters">
    public RvClashEvent(boolean isLightOperation) {
        m_bisLightOperation = isLightOperation;
    }

    public boolean isLightOperation()
    {
        return m_bisLightOperation;
    }

    /**
     * Stores the caller's list itself and returns this, so creation and filling chain in one
     * expression.
     */
    public RvClashEvent setConcernedClashElements(List<ClashDEElement> concernedGroups) {
        m_clashElements = concernedGroups;
        return this;
    }

    public List<ClashDEElement> getClashElements() {
        return m_clashElements;
    }
    // </editor-fold>
}
