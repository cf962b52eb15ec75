package app.de;

/**
 * itemIndex is -1 until it is bound to an item. groupLocalTransientIndex ties this record to the
 * group override that has the same localTransientIndex.
 */
public class RvTransientItemRecord {
	/**
	 * Local transient index of the group record this transient item record matches.
	 */
	public long groupLocalTransientIndex;
	/**
	 * The index of the item in its group's list.
	 */
	public int itemIndex = -1;
	
	public String name;
	
	public boolean isDrawnOnPovView;
	public boolean isDrawnOn3DView;
	public boolean isDrawnOnTopView;
	public boolean displayOverlayComments;
	public boolean displayOverlayName;
	
	public String overlayCommentHandlerStr = null;
	
	public String overlayCommentsStr = null;
	
	public String overlayNameStr = null;
	
}
