/*
 * Algorithm event with a type, progress inherited from the base event, and an optional fitted box
 * that a chained setter attaches.
 */
package tag.object;

import algo.RvAlgoEvent;

import object.obj3d.volumes.RvGenericBoxItem;

public class RvBoxSegmentorEvent extends RvAlgoEvent {
    
    private RvGenericBoxItem m_fittedBox;
    
    /**
     @return fitted box, or null if none was set
     */
    public RvGenericBoxItem getFittedBox() {
        return m_fittedBox;
    }
    
    public RvBoxSegmentorEvent(Type type) {
        super(type);
    }
    
    /**
     * Returns this so it can be chained right after construction, as the job closure does with
     * setProgress.
     */
    public RvBoxSegmentorEvent setResultItem(RvGenericBoxItem item) {
        m_fittedBox = item;
        return this;
    }
}
