/*
 * Keeps one ScaleMenuItem per ScaleOptions entry and reacts to menu events. Changed events add
 * items for entries whose source has no item yet, and moved events remove the matching item. Reset
 * events register or unregister each source with ActionHub according to clash mode. After changed,
 * moved and removed events, every Visitor listener receives a MenuChange that holds the live item
 * list.
 */
package unnamed;

import rv3D.NotNull;

import java.util.ArrayList;
import java.util.List;

public class ScaleMenuModel implements MenuChangeListener {
	private XmlProperties options = new XmlProperties();
	public XmlProperties getOptions() {return options;}
	protected final List<ScaleMenuItem> items = new ArrayList<>();
	public List<ScaleMenuItem> getItems() {return items;}
	/**
	 * Compares the source ConfigEvent by reference and returns the first item whose key is that
	 * object, or null.
	 */
	public ScaleMenuItem findItem( @NotNull final ConfigEvent key ) {
		if( items == null ) return null;
		for( ScaleMenuItem item : items ) if( item.getKey() == key ) return item;
		return null;
	}
	List<Visitor> listeners = new ArrayList<>();

	public ScaleMenuModel() { }
	public ScaleMenuModel( final List<ScaleOptions> entries ) { this(); setEntries( entries ); }

	public ExportedTreeNode buildTree() {
		final ExportedTreeNode root = new ExportedTreeNode();
		// The root always gets an ObjectTransferable with a null payload first, so an empty model
		// still yields a root with one child.
		root.add( new ObjectTransferable( null ) );
		if( CollectionUtil.isEmpty( items ) ) return root;
		for( ScaleMenuItem item : items ) {
			final ExportedTreeNode node = new ExportedTreeNode();
			root.add( node );
			// Each item sits in its own child node under the root, in list order.
			node.add( new ObjectTransferable( item ) );
		}
		return root;
	}

	public void setEntries( final List<ScaleOptions> entries ) {
		// Replaces all items; an empty input leaves the list empty.
		items.clear();
		if( CollectionUtil.isEmpty( entries ) ) return;
		for( ScaleOptions entry : entries ) {
			items.add( new ScaleMenuItem( this, entry ) );
		}
	}

	public void addListener( @NotNull final Visitor listener ) {
		// Duplicates by equals are ignored, so each listener is visited once per notification.
		if( !listeners.contains( listener ) ) listeners.add( listener );
	}

	public void removeListener( @NotNull final Visitor listener ) {
		listeners.remove( listener );
	}
	@Override
	public void handleAdded( final MenuEvent event ) {
		// Added events are only logged: items stay unchanged and no listener is notified.
		Log.logger.error( messages[0] );
	}
	@Override
	public void handleChanged( final MenuEvent event ) {
		event.getEntries().forEach( entry -> {
			for( ScaleMenuItem item : getItems() ) {
				// This return exits only the current lambda call, so entries whose source already
				// has an item are skipped and the rest are appended.
				if( item.getKey() == entry.getSource() ) return;
			}
			items.add( new ScaleMenuItem( this, entry ) );
		} );
		notifyListeners();
	}
	@Override
	public void handleMoved( final MenuEvent event ) {
		event.getEntries().forEach( entry -> {
			ScaleMenuItem found = null;
			for( ScaleMenuItem item : getItems() ) {
				if( item.getKey() == entry.getSource() ) {
					found = item;
					break;
				}
			}
			// If nothing matched, found is null, and only the first occurrence is ever removed.
			items.remove( found );
		} );
		notifyListeners();
	}
	@Override
	public void handleReset( final MenuEvent event ) {
		event.getEntries().forEach( entry -> {
			// Clash-mode entries are unregistered and all others are registered; no listener
			// notification follows.
			if( entry.isClashMode() ) {
				ActionHub.getInstance().unregister( entry.getSource() );
			} else {
				ActionHub.getInstance().register( entry.getSource() );
			}
		} );
	}
	@Override
	public void handleRemoved( final MenuEvent event ) {
		Log.logger.error( messages[1] );
		notifyListeners();
	}

	void notifyListeners() {
		// The change holds the live items list with dirty set to false, so listeners also see any
		// later changes to it.
		final MenuChange change = new MenuChange( false ).withItems( items );
		listeners.forEach( listener -> listener.visit( change ) );
	}

	private static final String[] messages;

	// strings are stored XOR-encoded; every chunk after the first is preceded by its length
	static {
		final String data = "";
		final String[] decoded = new String[2];
		int count = 0;
		int chunk = '\u0014';
		int pos = 0;
		while( true ) {
			final char[] chars = data.substring( pos, pos + chunk ).toCharArray();
			int i = 0;
			do {
				chars[i] = (char) ( chars[i] ^ ( 51 ^ keyAt( i ) ) );
				i++;
			} while( i < chars.length );
			decoded[count++] = new String( chars ).intern();
			pos += chunk;
			if( pos >= data.length() ) break;
			chunk = data.charAt( pos );
			pos++;
		}
		messages = decoded;
	}

	/**
	 * Gives a key value that repeats every 7 positions, XORed with the seed into each character.
	 */
	private static int keyAt( final int i ) {
		switch( i % 7 ) {
			case 0: return 76;
			case 1: return 97;
			case 2: return 93;
			case 3: return 93;
			case 4: return 121;
			case 5: return 103;
			default: return 93;
		}
	}
}
