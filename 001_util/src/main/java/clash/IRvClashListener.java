/*
 * Callbacks that get an RvClashEvent when clash elements are added, removed, modified or change
 * status.
 */
package clash;

public interface IRvClashListener {


	void clashElementModified(RvClashEvent e);

	void clashElementsListToApply(RvClashEvent e);

	void clashElementAdded(RvClashEvent e);

	void clashElementRemoved(RvClashEvent e);

	void clashElementStatusChanged(RvClashEvent e);

}
