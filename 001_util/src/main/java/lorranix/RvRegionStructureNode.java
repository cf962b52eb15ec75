package lorranix;

import algo.IRvRegion;

import rv3D.Reflect;

import util.components.treeTable.IRvTableDisplayable;
import util.orga.RvMethodHandler;

/**
 * is a node in the structurebrowser, it has a variable number of entries
 *
 * @see RvStructure
 * @see util.browser.RvTreeBrowser
 */

abstract public class RvRegionStructureNode extends RvStructureNode {

	//-----------------------------------------
	// members

	/** the region that we refer to */
	protected IRvRegion m_region = null;
	
	/** get the region */
	public IRvRegion getRegion() {return m_region;}

	/** set the region */
	public void setRegion(IRvRegion region) {
		m_region = region;
	}

	/**
	 * @return the data in the node ...
	 * this implementation returns the region
	 * @see util.browser.RvTreeBrowser
	 * @see RvStructureNode#getData()
	 */
	@Override
	public Object getData() {
		return getRegion();
	}

	//-----------------------------------------
	// constructor & destructor

	public RvRegionStructureNode(RvRegionStructure structure) {
		super(structure);
		m_region = null;
	}

	// ------------------------------------------------------------------------
	// attributes
	// ------------------------------------------------------------------------

	/**
	 * get attribute weitergeben da der region diese methode implementiert 
	 */
	@Reflect
	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		//-----------------------------------
		if (m_region == null)
			return null;
		//-----------------------------------
		if (m_region instanceof IRvTableDisplayable) {
			IRvTableDisplayable tabDisplayable = (IRvTableDisplayable) m_region;
			// Table-displayable regions receive the argument split on "#", e.g. "getValue#x"
			// becomes ["getValue", "x"], as the parameters of their own getAttribute.
			return tabDisplayable.invoke("getAttribute", methodNameWithPossibleStringArgument.split("#"));
		} else
			return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, m_region);
	}

	/**
	 * Never returns null: a missing region or a null attribute yields an empty string.
	 */
	@Reflect
	public Object getAttributeString(String methodNameWithPossibleStringArgument) {
		Object obj = getAttribute(methodNameWithPossibleStringArgument);
		if (obj == null)
			return new String("");
		else
			return obj.toString();
	}
}
