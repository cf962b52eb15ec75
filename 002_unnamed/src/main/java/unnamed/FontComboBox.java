/*
 * An editable combo box for picking a font family: recently chosen fonts come first, then an entry
 * built with a null font, then every sorted installed family that FontLookup can resolve. Changing
 * the size, the name or the recent-list limit rebuilds the whole item list with rebuildItems and
 * then reselects the current font by name. Selection events reach itemStateChanged, which moves
 * the chosen font to the front of the recent list and rebuilds again. The updating flag, shared by
 * rebuildItems, selectFont and itemStateChanged, stops events fired during those rebuilds and
 * selections from reordering the recent list.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class FontComboBox extends JComboBox<Object> implements ItemListener
{
	private static final long serialVersionUID = 1L;
	int fontSize;
	/**
	 * Instance initializers run after the static block below, so decodedName is already set here.
	 */
	String fontName = decodedName;
	
	/**
	 * A value of zero or less turns off recording in itemStateChanged.
	 */
	private int maxRecent = 5;
	
	List<String> fontNames;
	/**
	 * Items for installed fonts keyed by name; allItems holds the recent-list items, and
	 * selectFont checks allItems first, so a font in both lists selects its recent copy.
	 */
	private HashMap<String, FontItem> filteredItems = new HashMap<>();
	private LinkedList<String> recentFonts;
	private HashMap<String, FontItem> allItems = new HashMap<>();

	private boolean updating;
	
	private static final String decodedName;
	// decodes the obfuscated constant
	static {
		char[] chars = "".toCharArray();
		int index = 0;
		do
		{
			// Each character is XORed with 4 combined with a value picked by its position modulo
			// 7, so index 8 uses the same value as index 1.
			chars[index] = (char)(chars[index] ^ (4 ^ switch( index % 7 ) {
				case 0 -> 22;
				case 1 -> 63;
				case 2 -> 118;
				case 3 -> 6;
				case 4 -> 62;
				case 5 -> 51;
				default -> 102;
				}));
			index++;
		}
		while( index < chars.length );
		decodedName = new String( chars ).intern();
	}
	
	public FontComboBox( )
	{
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] fonts = ge.getAvailableFontFamilyNames();
		// Sorting uses String natural order, so the installed list is case-sensitive alphabetical.
		Arrays.sort( fonts );

		fontNames = Arrays.asList( fonts );
		recentFonts = new LinkedList<>();

		fontSize = new JLabel().getFont().getSize();
		// With null no explicit selectFont call is made, and the recent list is still empty, so
		// only installed fonts are added.
		rebuildItems( (String)null );

		setEditable( true );
		setEditor( new FontEditor( this ) );
		setRenderer( new FontRenderer( this ) );
		addItemListener( this );
	}

	private boolean isAvailable( String fontName )
	{
		return FontLookup.find( fontName ) != null;
	}

	public int getFontSize()
	{
		return fontSize;
	}

	public void setFontSize( int fontSize )
	{
		this.fontSize = fontSize;
		// Passing the current selection's name lets the rebuilt list reselect the same font.
		rebuildItems( getSelectedFontName() );
	}
	
	public String getFontName()
	{
		return fontName;
	}
	
	public void setFontName( final String fontName )
	{
		this.fontName = fontName != null && fontName.length() > 0 ? fontName : null;
		rebuildItems( getSelectedFontName() );
	}
	
	public int getMaxRecent()
	{
		return maxRecent;
	}

	public void setMaxRecent( int maxRecent )
	{
		this.maxRecent = maxRecent;
		boolean rebuild = false;
		// Drops the oldest entries from the end until the list fits; it rebuilds only if something
		// was removed.
		while( recentFonts.size() > maxRecent )
		{
			recentFonts.removeLast();
			rebuild = true;
		}
		if( rebuild )
			rebuildItems( getSelectedFontName() );
	}

	/**
	 * For example, with maxRecent 5 and recent [A,B,C,D,E], selecting C gives [C,A,B,D,E];
	 * selecting F gives [F,A,B,C,D,E], and E is then dropped.
	 */
	@Override
	public void itemStateChanged( ItemEvent event )
	{
		final String fontName = getSelectedFontName();
		
		// move the selected font to the front of the recent list unless it is already first
		if( fontName != null && maxRecent > 0 && !updating )
			if( recentFonts.size() <= 0 || !recentFonts.getFirst().equals( fontName ) )
			{
				recentFonts.remove( fontName );
				recentFonts.addFirst( fontName );
				
				if( recentFonts.size() > maxRecent )
					recentFonts.removeLast();
				rebuildItems( fontName );
			}
	}

	private void rebuildItems( final String requestedFont )
	{
		updating = true;
		removeAllItems();
		filteredItems.clear();
		allItems.clear();

		if( recentFonts.size() > 0 )
		{
			for( final String font : recentFonts )
			{
				final FontItem item = new FontItem( this, font );
				addItem( item );
				allItems.put( font, item );
			}
			// Added only when there is at least one recent font, so it always follows the recent
			// entries.
			addItem( new FontItem( this, null ) );
		}

		for( final String font : fontNames )
			if( isAvailable( font ) )
			{
				final FontItem item = new FontItem( this, font );
				addItem( item );
				filteredItems.put( font, item );
			}
		// Cleared before selectFont, which does nothing while updating is true.
		updating = false;
		
		if( null != requestedFont )
			selectFont( requestedFont );
	}

	public String getSelectedFontName()
	{
		if( getSelectedItem() != null )
			return ((FontItem)getSelectedItem()).font.getFontName();
		else
			return null;
	}

	@Override
	public Dimension getPreferredSize()
	{
		// The height comes from a plain new JComboBox, so a custom renderer's taller rows do not
		// make this box taller.
		return new Dimension( super.getPreferredSize().width, new JComboBox().getPreferredSize().height );
	}
	
	public void selectFont( String fontName )
	{
		if( !updating ) {
			updating = true;
			// An unknown name matches neither map and leaves the selection unchanged.
			FontItem foundItem = allItems.get( fontName );
			if( foundItem == null )
				foundItem = filteredItems.get( fontName );
			if( foundItem != null ) {
				// An item that is already selected returns early, with no setSelectedItem call and
				// no events.
				if( foundItem.equals( getSelectedItem() ) ) {
					updating = false;
					return;
				}
				// This fires item events while updating is still true, so itemStateChanged leaves
				// the recent list alone.
				setSelectedItem( foundItem );
			}
		}
		updating = false;
	}
	
	
}
