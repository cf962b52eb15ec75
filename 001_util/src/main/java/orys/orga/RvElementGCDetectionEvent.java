/*
 * Event carrying a detected GC item, whether detection is starting or finished, and an optional
 * user data object; the item and the type are fixed at construction.
 */
package orys.orga;

import orys.object.RvElementGCItem;

public class RvElementGCDetectionEvent
{
	private RvElementGCItem m_item;		

	////////////////////////////////////////////////////////////////////////////////
	// constructor
	public RvElementGCDetectionEvent (RvElementGCItem item, DetectionEventType type)
	{
		m_item=item;
		m_type = type;
	}
	
	public RvElementGCItem item()
	{ return m_item; }
	
	/**
	 * Null until setUserData is called; it can hold any object.
	 */
	private Object m_userData = null;
	
	public Object userData()
	{ return m_userData; }
	
	public void setUserData(Object data)
	{ m_userData = data; }
	
	////////////////////////////////////////////////////////////////////////////////
	// Event Type
	public enum DetectionEventType
	{
		DETECTION_STARTING,
		DETECTION_FINISHED,
		UNDEFINED
	};
	
	private DetectionEventType m_type;
	
	public DetectionEventType type()
	{ return m_type; }
}
