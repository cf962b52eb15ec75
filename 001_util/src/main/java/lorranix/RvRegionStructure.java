/*
 * Builds a browser tree from the region containers of a volume list manager and keeps it in step
 * with that manager's add, modify and remove events. The constructor fetches the container list,
 * creates a root node, lets the subclass fill it, then starts listening. Added containers go to
 * the subclass, removed ones are taken out of the root by their region, and modifications only
 * trigger a repaint.
 */
package lorranix;

import app.RvGenericEvent;

import java.util.List;
import java.util.stream.Collectors;

/**
 * @see RvStructure
 * @see util.browser.RvTreeBrowser
 */
public abstract class RvRegionStructure extends RvStructure implements IRvLorraNixListener {

	//--------------------------------------------------
	// members
	//--------------------------------------------------

	/** the volumelistmanager that builds this browser structure */
	protected RvVolListManager m_volListMan;

	public RvVolListManager getLorraNix() {return m_volListMan;}

	//--------------------------------------------------
	// constructor & destructor
	//--------------------------------------------------

	public RvRegionStructure(RvVolListManager lorraNix) {
		super();
		m_volListMan = lorraNix;

		// now add the volumes!
		List<RegionContainer> vConts = m_volListMan.<RegionContainer>getContList(true);

		// The root must exist before the volumes are added; it is created with null data.
		m_root = createNode();
		addVolumesToStructure(vConts);

		// Listening starts only after the initial containers are in place.
		startListening();
	}

	//--------------------------------------------------
	// abstracts
	//--------------------------------------------------

	abstract void addVolumesToStructure(List<? extends RegionContainer> volumes);
		
	//------------------------------------
	private void removeVolumesFromStructure(RvGenericEvent event) {
		@SuppressWarnings("unchecked")
		List<? extends RegionContainer> vConts = (List<? extends RegionContainer>) event.getEventData(KEY_LIST);
		// Nodes are matched by identity against their data, which for region nodes is the region,
		// so containers are mapped to regions first; listeners then get a REMOVE entry event.
		removeFromStructure(vConts.stream().map(p -> p.getRegion()).collect(Collectors.toList()));
		// A repaint follows with the original event.
		repaintStructure(event);
	}

	// --------------------------------------------------
	// browser description
	// --------------------------------------------------

	/** @return the action command string this structure is addressable to */
	@Override
	public String getBrowserType() {
		return m_volListMan.getBrowserType();
	}

	@Override
	public String getBrowserName() {
		return m_volListMan.getBrowserName();
	}

	@Override
	public String getBrowserTip() {
		return m_volListMan.getBrowserTip();
	}

	// --------------------------------------------------
	// implementation of IRvLorraNixListener
	// --------------------------------------------------

	@Override
	public void volumesAdded(RvGenericEvent e) {
		@SuppressWarnings("unchecked")
		List<? extends RegionContainer> vConts = (List<? extends RegionContainer>) e.getEventData(KEY_LIST);
		addVolumesToStructure(vConts);
	}

	@Override
	public void volumesModified(RvGenericEvent e) {
		// Modifications change no nodes, only the view.
		repaintStructure(e);
	}

	@Override
	public void volumesRemoved(RvGenericEvent e) {
		removeVolumesFromStructure(e);
	}
}
