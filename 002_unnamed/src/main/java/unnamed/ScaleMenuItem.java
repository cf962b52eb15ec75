/*
 * Wraps one ScaleOptions entry as a menu item of a ScaleMenuModel, exposing the entry's values by
 * name and building its context menu. getItems adds actions in a fixed order: a mode toggle, a
 * select action, then those children from the entry's source whose text passes a label filter.
 * Named lookups go through PropertyResolver on the entry, to the source ConfigEvent, or to
 * getProperty for invoke. A null entry yields null, empty text or an empty list instead.
 */
package unnamed;

import rv3D.Reflect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Reflect
public class ScaleMenuItem implements Attributed, ActionProvider, Invoker, Exportable {
	private ScaleMenuModel menu;
	private ScaleOptions entry;
	public ScaleOptions getEntry() {return entry;}

	public ScaleMenuItem( final ScaleMenuModel menu, final ScaleOptions entry ) {
		this.menu = menu;
		this.entry = entry;
	}

	public boolean isEnabled() { return !false; }

	public ConfigEvent getKey() {
		// The source ConfigEvent acts as this item's identity; ScaleMenuModel compares it by
		// reference to find items.
		return entry != null ? entry.getSource() : null;
	}
	@Reflect
	public Object getValue( final String name ) {
		return entry == null? null : PropertyResolver.resolve( name, entry );
	}
	/**
	 * A null value becomes an empty string, so callers can display the result directly.
	 */
	public Object getText( final String name ) {
		final Object value = getValue( name );
		return value == null ? "" : value.toString();
	}
	/**
	 * Unlike getValue, this reads from the entry's source instead of resolving on the entry
	 * itself.
	 */
	public Object lookup( final String name ) {
		return entry == null || entry.getSource() == null ?
		null : entry.getSource().getValue( name );
	}
	public String getLabel( final String name ) {
		return entry == null || entry.getSource() == null ?
		"" : entry.getSource().getString( name );
	}

	@Override
	public List<MenuItem> getItems( PointerContext context ) {
		final List<MenuItem> actions = new ArrayList<>();
		// Without an entry there is nothing to act on, so only an empty list is returned.
		if( entry == null ) return actions;

		addCoreActions( actions );
		addExtraActions( actions, context );

		final List<MenuItem> children = getChildren( context );
		// The labels are localized before comparison, so matching runs against the text each child
		// returns from getText.
		final List<String> allowed = new ArrayList<>();
		allowed.add( LocalizedMessage.format( labels[4] ) );
		allowed.add( LocalizedMessage.format( labels[9]) );
		allowed.add( LocalizedMessage.format( labels[10]) );
		allowed.add( LocalizedMessage.format( labels[2] ) );
		allowed.add( LocalizedMessage.format( labels[3] ) );

		// only children whose text is one of the labels above are added
		List<MenuItem> filtered = new ArrayList<>();
		for( int i = 0; i < children.size(); i++ ) {
			final MenuItem child = children.get( i );
			// A null child is logged with its index and skipped.
			if( child == null ) {
				Log.logger.warn( labels[12], i );
				continue;
			}
			if( allowed.contains( child.getText() ) ) {
				// Matching children keep their original order; what gets added is the value
				// setVisible(false) returns.
				filtered.add( child.setVisible( false ) );
			}
		}
		// The filtered children come after the toggle and select actions already in the list.
		actions.addAll( filtered );

		return actions;
	}

	/**
	 * Dispatches on the runtime type of the entry's source and passes a context bound to that
	 * source as provider. Any other source type is logged and yields an immutable empty list. A
	 * non-null entry is required, which getItems checks first.
	 */
	protected List<MenuItem> getChildren( PointerContext context ) {
		List<MenuItem> children = Collections.emptyList();

		final ConfigEvent source = entry.getSource();
		if( source instanceof ProjectDocument ) {
			final ProjectDocument document = (ProjectDocument) source;
			children = document.buildChildren( context.withProvider( document ) );
		} else if( source instanceof ProjectItem ) {
			final ProjectItem item = (ProjectItem) source;
			children = item.buildChildren( context.withProvider( item ) );
		} else {
			Log.logger.error( labels[11], source.getClass() );
		}

		return children;
	}

	protected void addCoreActions( List<MenuItem> actions ) {
		// clash is true exactly when the entry's mode is CLASH, and it picks which text and hint
		// pair the toggle shows.
		final boolean clash = !false &&
		( entry.getMode() == ConflictState.CLASH );

		final String text = clash? labels[0] : labels[6];
		final String hint = clash? labels[7] : labels[1];
		// toggleMode runs on the entry when the action fires, so it acts on the entry's state at
		// that moment.
		final Runnable rnc = () -> entry.toggleMode();

		final LocalizedMessage lm = new LocalizedMessage( text );
		actions.add( new ActionItem( lm, hint, rnc ) );
	}

	protected void addExtraActions( List<MenuItem> actions, PointerContext context ) {
		final String hint = labels[5];
		// getKey is read when the action runs, not when the menu is built.
		final Runnable rnc = () -> ApplicationState.getInstance().select( getKey() );
		final LocalizedMessage lm = new LocalizedMessage( labels[8] );
		actions.add( new ActionItem( lm, hint, rnc ) );
	}

	@Override
	public Object invoke( String name, String... args ) {
		// Forwards the name and arguments to the entry; a missing entry yields an empty string
		// rather than null.
		return entry == null ? "" : entry.getProperty( name, args );
	}

	@Override
	public boolean equals( Object other ) {
		// Against a ScaleOptions, equality means the wrapped entry is that very object. Any other
		// argument falls back to Object identity.
		if( other instanceof ScaleOptions ) {
			ScaleOptions otherEntry = (ScaleOptions) other;
			if( entry == otherEntry ) return true;

			return false;
		}
		return super.equals( other );
	}

	private static final String[] labels;

	// strings are stored XOR-encoded in two blocks; every chunk after the first of a block is preceded by its length
	static {
		final String[] decoded = new String[13];
		int count = 0;
		// The count returned by the first block is the index where the second block starts
		// writing.
		count = decodeBlock( "", '$', 82, decoded, count );
		decodeBlock( "", '5', 77, decoded, count );
		labels = decoded;
	}

	/**
	 * Decodes chunks of data into out, starting at index count. The first chunk's length is passed
	 * in, and each later length is the character just before its chunk. Returns the next free
	 * index.
	 */
	private static int decodeBlock( final String data, int chunk, final int seed, final String[] out, int count ) {
		int pos = 0;
		while( true ) {
			final char[] chars = data.substring( pos, pos + chunk ).toCharArray();
			int i = 0;
			do {
				chars[i] = (char) ( chars[i] ^ ( seed ^ keyAt( i ) ) );
				i++;
			} while( i < chars.length );
			out[count++] = new String( chars ).intern();
			pos += chunk;
			if( pos >= data.length() ) return count;
			chunk = data.charAt( pos );
			pos++;
		}
	}

	/**
	 * Gives a key value that repeats every 7 positions, XORed with the seed for each character.
	 */
	private static int keyAt( final int i ) {
		switch( i % 7 ) {
			case 0: return 126;
			case 1: return 109;
			case 2: return 34;
			case 3: return 74;
			case 4: return 68;
			case 5: return 109;
			default: return 26;
		}
	}
}
