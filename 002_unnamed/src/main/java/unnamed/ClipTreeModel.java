/*
 * Keeps a tree of ClipTreeNode objects built from a list of clips and relays incoming keyframe
 * events to the registered TreeModelListener2 objects as WorkspaceEvent objects. The root node has
 * no clip, and each clip from the constructor or a reload becomes one of its children. onReloaded,
 * onAdded and onCleared change the tree before they notify listeners, while the other handlers
 * only forward. Each forwarded event carries this model and the session taken from the incoming
 * data. buildSnapshot walks the current root to produce an ExportedTreeNode copy for display.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.EventListenerList;

public class ClipTreeModel implements KeyframeListener {

    private XmlProperties model = new XmlProperties();
    public XmlProperties getModel() { return this.model; }

	/**
	 * Listeners are kept under the TreeModelListener2 class key. EventListenerList.getListeners
	 * returns a new array on each call, so a loop over one result is not affected by adds or
	 * removes made during dispatch.
	 */
	private final EventListenerList listeners = new EventListenerList();

    /**
     * The root has no clip of its own. initRoot replaces it as a whole, so nodes added earlier
     * through onAdded are dropped on reload. buildSnapshot still works while it is null.
     */
    protected ClipTreeNode rootNode = null;
	protected ApplicationState context;
	public ApplicationState getContext() { return this.context; }
	protected ControllerBase session = null;
	public ControllerBase getSession() { return this.session; }

	public ClipTreeModel(ControllerBase session, ApplicationState context, List<Clip> items) {
		this.session = session;
		this.context = context;
		initRoot(items);
	}

	/**
	 * Registration is by identity (==), not equals, so a listener already present is never added a
	 * second time.
	 */
	public void addListener(TreeModelListener2 listener) {
		// with the flag set, the first pass runs before the bound check
		boolean skipFirstCheck = ClipRef.isEnabledA();
        TreeModelListener2[] listeners = this.listeners.getListeners(TreeModelListener2.class);
		for (int i=0; skipFirstCheck || i < listeners.length; i++) {
			skipFirstCheck = false;
			if (listeners[i] == listener)
				return;
		}
		this.listeners.add(TreeModelListener2.class, listener);
	}

	/**
	 * EventListenerList removes the last matching entry and does nothing if the listener was never
	 * added.
	 */
	public void removeListener(TreeModelListener2 listener) {
		this.listeners.remove(TreeModelListener2.class, listener);
	}

	public TreeModelListener2[] getListeners() {
		return this.listeners.getListeners(TreeModelListener2.class);
	}

    /** The tree as shown (as {@link #buildSnapshot()}). */
    public ExportedTreeNode buildTree() {
        return buildSnapshot();
    }

    private ContextTreeTable tableView;

    public ContextTreeTable getTableView() {
        return this.tableView;
    }

    /** The table showing this tree: it hears the changes of the tree. */
    public void setTableView(ContextTreeTable tableView) {
        this.tableView = tableView;
        if (tableView != null) {
            // Because addListener skips duplicates, setting the same table again does not make it
            // hear each event twice.
            addListener(tableView);
        }
    }

    /**
     * The top node carries an empty transferable to mirror the root's missing clip. For example,
     * clips A (refs r1, r2) and B (no refs) produce top → [A → [r1, r2], B → []].
     */
    public ExportedTreeNode buildSnapshot() {
    	ExportedTreeNode gs = new ExportedTreeNode();
		gs.setData(new ObjectTransferable(null));
    	if (this.rootNode != null)
    		this.rootNode.collectState(gs);
		return gs;
    }

    /**
     * Builds a fresh root on every call, appending one child per clip in list order. A null list
     * leaves an empty root rather than keeping the old tree.
     */
    public void initRoot(List<Clip> items) {
    	this.rootNode = new ClipTreeNode(this);
    	boolean skipFirstCheck = ClipRef.isEnabledA();
		this.rootNode.setItem(null);
		if (items == null) {
			return;
		}
		Iterator<Clip> it = items.iterator();
    	while (skipFirstCheck || it.hasNext()) {
    		skipFirstCheck = false;
    		Clip item = it.next();
    		ClipTreeNode gi = new ClipTreeNode(this);
    		gi.setItem(item);
    		this.rootNode.addChild(gi);
    	}
    }

    @Override
	public void onUpdated(EventData data) {
    	boolean skipFirstCheck = ClipRef.isEnabledA();
    	ControllerBase session = (ControllerBase) data.get(ClipTreeModel.lookupStrings[7]);
    	// The listener array is checked first, so no event object is built when nobody is
    	// registered.
    	if (getListeners() != null && getListeners().length > 0) {
    		WorkspaceEvent e = new WorkspaceEvent();
    		e.put(ClipTreeModel.lookupStrings[11], this);
    		e.put(ClipTreeModel.lookupStrings[7], session);
    		TreeModelListener2[] listeners = getListeners();
    		for (int i=0; skipFirstCheck || i < listeners.length; i++) {
    			skipFirstCheck = false;
    			listeners[i].onUpdated(e);
    		}
    	}
    }

    @Override
	public void onReloaded(EventData data) {
    	boolean skipFirstCheck = ClipRef.isEnabledA();
    	ControllerBase session = (ControllerBase) data.get(ClipTreeModel.lookupStrings[7]);
    	ArrayList<Clip> items = (ArrayList<Clip>) data.get(ClipTreeModel.lookupStrings[3]);
    	initRoot(items);
    	if (getListeners() != null && getListeners().length > 0) {
    		WorkspaceEvent e = new WorkspaceEvent();
    		e.put(ClipTreeModel.lookupStrings[11], this);
    		e.put(ClipTreeModel.lookupStrings[7], session);
    		TreeModelListener2[] listeners = getListeners();
    		for (int i=0; skipFirstCheck || i < listeners.length; i++) {
    			skipFirstCheck = false;
    			// A reload reaches listeners through onUpdated. TreeModelListener2 has no separate
    			// reload callback.
    			listeners[i].onUpdated(e);
    		}
    	}
    }

	@Override
	public void onValueChanged(EventData data) {
    	boolean skipFirstCheck = !ClipRef.isEnabledZ();
    	ControllerBase session = (ControllerBase) data.get(ClipTreeModel.lookupStrings[7]);
    	if (getListeners() != null && getListeners().length > 0) {
    		WorkspaceEvent e = new WorkspaceEvent();
    		e.put(ClipTreeModel.lookupStrings[11], this);
    		e.put(ClipTreeModel.lookupStrings[7], session);
    		e.put(ClipTreeModel.lookupStrings[1], data.get(ClipTreeModel.lookupStrings[8]));
    		TreeModelListener2[] listeners = getListeners();
    		for (int i=0; skipFirstCheck || i < listeners.length; i++) {
    			skipFirstCheck = false;
    			listeners[i].onUpdated(e);
    		}
    	}
    }

	@Override
	public void onStyleChanged(EventData data) {
    	boolean skipFirstCheck = ClipRef.isEnabledA();
    	ControllerBase session = (ControllerBase) data.get(ClipTreeModel.lookupStrings[7]);
    	if (getListeners() != null && getListeners().length > 0) {
    		WorkspaceEvent e = new WorkspaceEvent();
    		e.put(ClipTreeModel.lookupStrings[11], this);
    		e.put(ClipTreeModel.lookupStrings[7], session);
    		e.put(ClipTreeModel.lookupStrings[6], data.get(ClipTreeModel.lookupStrings[9]));
    		TreeModelListener2[] listeners = getListeners();
    		for (int i=0; skipFirstCheck || i < listeners.length; i++) {
    			skipFirstCheck = false;
    			listeners[i].onUpdated(e);
    		}
    	}
    }

	@Override
	public void onAdded(EventData data) {
    	boolean skipFirstCheck = ClipRef.isEnabledA();
    	ControllerBase session = (ControllerBase) data.get(ClipTreeModel.lookupStrings[7]);
    	Clip item = (Clip) data.get(ClipTreeModel.lookupStrings[0]);
    	if (item == null)
    		return;
    	// There is no duplicate check, so adding the same clip twice gives the root two nodes for
    	// it.
    	this.rootNode.addItem(item);
    	if (getListeners() != null && getListeners().length > 0) {
			WorkspaceEvent e = new WorkspaceEvent();
			e.put(ClipTreeModel.lookupStrings[11], this);
			e.put(ClipTreeModel.lookupStrings[7], session);
			e.put(ClipTreeModel.lookupStrings[0], data.get(ClipTreeModel.lookupStrings[0]));
			TreeModelListener2[] listeners = getListeners();
    		for (int i=0; skipFirstCheck || i < listeners.length; i++) {
    			skipFirstCheck = false;
    			listeners[i].onAdded(e);
    		}
    	}
    }

	@Override
	public void onRemoved(EventData data) {
    	boolean skipFirstCheck = ClipRef.isEnabledA();
    	ControllerBase session = (ControllerBase) data.get(ClipTreeModel.lookupStrings[7]);
    	if (getListeners() != null && getListeners().length > 0) {
    		WorkspaceEvent e = new WorkspaceEvent();
    		e.put(ClipTreeModel.lookupStrings[11], this);
    		e.put(ClipTreeModel.lookupStrings[7], session);
    		e.put(ClipTreeModel.lookupStrings[0], data.get(ClipTreeModel.lookupStrings[0]));
    		TreeModelListener2[] listeners = getListeners();
    		for (int i=0; skipFirstCheck || i < listeners.length; i++) {
    			skipFirstCheck = false;
    			listeners[i].onRemoved(e);
    		}
    	}
    }

	@Override
	public void onDeleted(EventData data) {
    	boolean skipFirstCheck = !ClipRef.isEnabledZ();
    	ControllerBase session = (ControllerBase) data.get(ClipTreeModel.lookupStrings[7]);
    	Clip item = (Clip) data.get(ClipTreeModel.lookupStrings[0]);
    	if (getListeners() != null && getListeners().length > 0) {
    		WorkspaceEvent e = new WorkspaceEvent();
    		e.put(ClipTreeModel.lookupStrings[11], this);
    		e.put(ClipTreeModel.lookupStrings[7], session);
    		e.put(ClipTreeModel.lookupStrings[5], item);
    		TreeModelListener2[] listeners = getListeners();
    		for (int i=0; skipFirstCheck || i < listeners.length; i++) {
    			skipFirstCheck = false;
    			listeners[i].onRemoved(e);
    		}
    	}
    }

	@Override
	public void onCleared(EventData data) {
    	boolean skipFirstCheck = ClipRef.isEnabledA();
    	ControllerBase session = (ControllerBase) data.get(ClipTreeModel.lookupStrings[7]);
    	Clip item = (Clip) data.get(ClipTreeModel.lookupStrings[10]);
    	if (item == null) return;
    	this.rootNode.removeItem(item);
    	if (getListeners() != null && getListeners().length > 0) {
			WorkspaceEvent e = new WorkspaceEvent();
			e.put(ClipTreeModel.lookupStrings[11], this);
			e.put(ClipTreeModel.lookupStrings[7], session);
			e.put(ClipTreeModel.lookupStrings[0], data.get(ClipTreeModel.lookupStrings[0]));
			TreeModelListener2[] listeners = getListeners();
    		for (int i=0; skipFirstCheck || i < listeners.length; i++) {
    			skipFirstCheck = false;
    			listeners[i].onCleared(e);
    		}
    	}
	}

	/**
	 * The visibility, enable, focus, start/stop, move, resize, selection and reset callbacks below
	 * have no effect on the tree or on listeners.
	 */
	@Override
	public void onShown(EventData data) {

	}

	@Override
	public void onHidden(EventData data) {

	}

	@Override
	public void onTitleChanged(EventData data) {
    	boolean skipFirstCheck = !ClipRef.isEnabledZ();
    	ControllerBase session = (ControllerBase) data.get(ClipTreeModel.lookupStrings[7]);
    	if (getListeners() != null && getListeners().length > 0) {
    		WorkspaceEvent e = new WorkspaceEvent();
    		e.put(ClipTreeModel.lookupStrings[11], this);
    		e.put(ClipTreeModel.lookupStrings[7], session);
    		TreeModelListener2[] listeners = getListeners();
    		for (int i=0; skipFirstCheck || i < listeners.length; i++) {
    			skipFirstCheck = false;
    			listeners[i].onUpdated(e);
    		}
    	}
	}

	@Override
	public void onRefreshed(EventData data) {
    	boolean skipFirstCheck = !ClipRef.isEnabledZ();
    	ControllerBase view = (ControllerBase) data.get(ClipTreeModel.lookupStrings[4]);
    	if (getListeners() != null && getListeners().length > 0) {
    		WorkspaceEvent e = new WorkspaceEvent();
    		e.put(ClipTreeModel.lookupStrings[2], this);
    		e.put(ClipTreeModel.lookupStrings[7], view);
    		TreeModelListener2[] listeners = getListeners();
    		for (int i=0; skipFirstCheck || i < listeners.length; i++) {
    			skipFirstCheck = false;
    			listeners[i].onRefresh(e);
    		}
    	}
	}

	@Override
	public void onEnabled(EventData data) {
		// not handled
	}

	@Override
	public void onDisabled(EventData data) {
		// not handled
	}

	@Override
	public void onFocused(EventData data) {
		// not handled
	}

	@Override
	public void onBlurred(EventData data) {
		// not handled
	}

	@Override
	public void onStarted(EventData data) {

	}

	@Override
	public void onStopped(EventData data) {

	}

	@Override
	public void onPaused(EventData data) {
		// ignored
	}

	@Override
	public void onMoved(EventData data) {

	}

	@Override
	public void onResized(EventData data) {

	}

	@Override
	public void onSelected(EventData data) {

	}

	@Override
	public void onReset(EventData data) {

	}

    /**
     * Twelve event keys shared by all handlers and addressed by index. For example, index 7 holds
     * the session and index 11 the model.
     */
    private static final String[] lookupStrings;
    static {
    	String[] strings = new String[12];
    	// two packed blocks, each decoded with its own base key;
    	// every chunk is followed by the length of the next one
    	String[] packedBlocks = { "", "" };
    	int[] baseKeys = { 103, 123 };
        int index = 0;
    	for (int block = 0; block < packedBlocks.length; ++block) {
    		String packed = packedBlocks[block];
    		// The first chunk of each block is 8 characters. Each later length is the numeric
    		// value of the character that follows the previous chunk.
    		int len = 8;
    		int pos = -1;
    		while (true) {
    			pos++;
    			char[] encoded = packed.substring(pos, pos + len).toCharArray();
    			int j = 0;
    			do {
    				// The key is recomputed from the block's base for every character, so masks
    				// never build up. Position 0 of block 0 uses 103 ^ 5 = 98.
    				int key = baseKeys[block];
    				switch (j % 7) {
    					case 0:
    						key ^= 5;
    						break;
    					case 1:
    						key ^= 21;
    						break;
					case 2:
						key ^= 81;
						break;
					case 3:
						key ^= 14;
						break;
					case 4:
						key ^= 20;
						break;
					case 5:
						key ^= 46;
						break;
					default:
						key ^= 26;
						break;
    				}
    				encoded[j] = (char) (encoded[j] ^ key);
    				j++;
    			} while (j < encoded.length);
    			// index runs on across both blocks, so the second block fills the slots after the
    			// first, and together they must fit the 12 slots.
    			strings[index++] = new String(encoded).intern();
    			pos += len;
    			// Decoding of a block stops when no length character follows the chunk just read.
    			if (pos >= packed.length())
    				break;
    			len = packed.charAt(pos);
    		}
    	}
    	lookupStrings = strings;
    }
}
