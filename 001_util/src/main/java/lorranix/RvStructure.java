package lorranix;

import app.RvGenericEvent;

import java.util.List;

import javax.swing.event.EventListenerList;

import util.browser.IRvStructure;
import util.browser.IRvStructureListener;
import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.gen.RvUtil;

/**
 * a structure combines some of the functionality of a tree (root node /child
 * nodes) combined with some of the functionality of a grid
 */
public abstract class RvStructure implements IRvStructure {

	/**
	 * Event data keys: KEY_LIST holds the affected list, KEY_OP the CONTAINER_OP applied to it.
	 */
	public static final String KEY_LIST = "LIST";
	public static final String KEY_OP = "OP"; 
	// --------------------------------------------------
	// members
	// --------------------------------------------------
	protected RvStructureNode m_root = null;
	protected final EventListenerList m_listeners = new EventListenerList();

	// --------------------------------------------------
	// methods
	// --------------------------------------------------

	public RvStructureNode createNode() {
		return createNode(null);
	};

	protected abstract RvStructureNode createNode(Object data);

	/*
	 * listener management
	 */
	/** prevents dublicate entries if already added */
	@Override
	public <L extends IRvStructureListener> void addListener(L listener) {
		// A null listener array makes addListener a silent no-op, so no listener can be registered
		// in that state.
		IRvStructureListener[] listeners = getListeners();
		if (listeners == null)
			return;
		// Duplicates are detected by identity, not equals().
		for (int i = 0; i < listeners.length; i++)
			if (listeners[i] == listener)
				return;
		// Listeners are registered under their own getClassType(), so removeListener must be
		// called with that same type to take effect.
		m_listeners.add(listener.getClassType(), listener);
	}

	public <L extends IRvStructureListener> void removeListener(L listener, Class<L> type) {
		m_listeners.remove(type, listener);
	}

	protected abstract void startListening();

	public abstract IRvStructureListener[] getListeners();

	// -------------------------------------------------------------------
	// these method are used to notify the listeners
	// -------------------------------------------------------------------

	/**
	 * called to repaint the view (without modifying the model
	 * 
	 * @see RvStructureNode
	 */
	public void repaintStructure(RvGenericEvent e) {
		// notify listeners
		final IRvStructureListener[] listeners = getListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;
		for (IRvStructureListener listener : listeners)
			listener.needsRepaint(e);
	}

	/**
	 * notify listeners about modified entries ...
	 * 
	 * @see IRvStructureListener.entryModified()
	 */
	protected <T> void entriesModified(List<T> newData, RvVolListManager.CONTAINER_OP op ) {
		// notify listeners
		final IRvStructureListener[] listeners = getListeners();
		if (RvUtil.isNullOrEmpty(listeners))
			return;
		// A single event instance is shared by all listeners.
		RvGenericEvent vEv = new RvGenericEvent(KEY_LIST, newData);
		vEv.setEventData(KEY_OP, op);
		for (IRvStructureListener listener : listeners)
			listener.entryModified(vEv);
	}

	/** removes entries listed in entries list from structure */
	protected <T> void removeFromStructure(List<T> listToRemove) {
		// ------------------------------------
		if (listToRemove == null)
			return;
		// ------------------------------------
		for (T item : listToRemove)
			m_root.removeChild(item);
		// ------------------------------------
		// notify listeners
		final IRvStructureListener[] listeners = getListeners();
		// Removal from the tree happens even when nobody listens; only the notification is
		// skipped.
		if (RvUtil.isNullOrEmpty(listeners))
			return;
		
		RvGenericEvent vEv = new RvGenericEvent(KEY_LIST, listToRemove);
		vEv.setEventData(KEY_OP, RvVolListManager.CONTAINER_OP.REMOVE);
		for (IRvStructureListener listener : listeners)
			listener.entryModified(vEv);
	}

	// ------------------------------------
	/** returns true or false depending on whether data is inside us or not */
	protected <T> boolean contains(T data) {
		// ------------------------------------
		if (m_root.children() == null)
			return false;
		// ------------------------------------
		for (RvStructureNode child : m_root.children()) {
			// Matching is by identity, and only the root's direct children are searched.
			if (child.getData() == data)
				return true;
		}
		return false;
	}

	/**
	 * {@inheritDoc} 
	 * this implementation simply forwards the request to the root node
	 * @see RvStructureNode.toTreeTableUserObjectStructure()
	 */
	@Override
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure (boolean bCalculateSize)
{
		// Requires m_root to be set; a subclass constructor that has not created the root yet
		// would throw here.
		RvTreeTableUserObjectStructure myDataTree = m_root.toTreeTableUserObjectStructure(bCalculateSize);
		
		return myDataTree;
}
}
