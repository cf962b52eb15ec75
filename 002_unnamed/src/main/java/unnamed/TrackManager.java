/*
 * Keeps a root TrackNode tree together with an index from each registered node's content to that
 * node, plus settings, a session and a Swing EventListenerList of TrackListeners. register and
 * unregister change only the index, and only for nodes whose content is non-null. find looks up a
 * node by its content. clear empties both the tree and the index without notifying anyone.
 * Snapshots are delegated to the root node. notifyListeners stores the given content in a
 * PropertyMap under a key built at class load and passes one TrackEvent to the listeners in array
 * order.
 */
package unnamed;

import rv3D.NotNull;

import java.util.HashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;

public class TrackManager implements Exportable {

	private XmlProperties settings = new XmlProperties();

	public XmlProperties getSettings() {
		return settings;
	}

	private ProjectInfo2 session;

	public void setSession(ProjectInfo2 session) {
		this.session = session;
	}

	public ProjectInfo2 getSession() {
		return session;
	}

	/**
	 * Built once by the static block; notifyListeners stores the content under this key.
	 */
	private static final String entryKey;

	static {
		// Each character is XORed with 127 combined with a mask picked by its position mod 7.
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 7) {
			case 0:
				mask = 105;
				break;
			case 1:
				mask = 18;
				break;
			case 2:
				mask = 14;
				break;
			case 3:
				mask = 49;
				break;
			case 4:
				mask = 4;
				break;
			case 5:
				mask = 11;
				break;
			default:
				mask = 60;
				break;
			}
			chars[i] = (char) (chars[i] ^ (127 ^ mask));
		}
		entryKey = new String(chars).intern();
	}

	private final TrackNode rootTrack;

	public TrackNode getRootTrack() {
		return rootTrack;
	}

	private final EventListenerList listeners = new EventListenerList();

	public void addListener(final TrackListener listener) {
		listeners.add(TrackListener.class, listener);
	}

	public void removeListener(final TrackListener listener) {
		listeners.remove(TrackListener.class, listener);
	}

	public TrackListener[] getListeners() {
		return listeners.getListeners(TrackListener.class);
	}

	/**
	 * HashMap lookup depends on the content's equals and hashCode. Registering a second node with
	 * equal content replaces the first mapping. unregister removes by content, so unregistering
	 * either node drops whichever mapping is current.
	 */
	private final Map<ExportableComponent, TrackNode> trackByKey = new HashMap<>();

	public void unregister(final @NotNull TrackNode track) {
		if (track.getContent() != null) {
			trackByKey.remove(track.getContent());
		}
	}

	public void register(final @NotNull TrackNode track) {
		if (track.getContent() != null) {
			trackByKey.put(track.getContent(), track);
		}
	}

	/**
	 * HashMap.get accepts any object, and it returns null when no node is registered for c.
	 */
	public TrackNode find(final @NotNull BaseCompliance c) {
		return trackByKey.get(c);
	}

	public TrackManager() {
		super();
		this.rootTrack = new TrackNode(this);
		// The root node belongs to this manager, and its content is set to null.
		this.rootTrack.setContent((BaseCompliance) null);
	}

	public void clear() {
		rootTrack.clearChildrenRecursively();
		trackByKey.clear();
	}

	@Override
	public ExportedTreeNode toSnapshot(boolean includeModels) {
		return rootTrack.toSnapshot(includeModels);
	}

	public void notifyListeners(BaseCompliance cmod) {
		PropertyMap data = new PropertyMap();
		data.set(entryKey, cmod);
		String[] flags = BaseCompliance.getFlags();
		TrackEvent e = new TrackEvent(data);

		// EventListenerList.getListeners returns a new array, so listeners added or removed during
		// dispatch do not change this round.
		TrackListener[] all = getListeners();
		int i = 0;
		// With flags present the first listener is notified before the bounds check.
		if (flags != null) {
			all[i++].onEvent(e);
		}
		// Each remaining listener receives the same event object in array order.
		while (i < all.length) {
			all[i++].onEvent(e);
		}
	}

}
