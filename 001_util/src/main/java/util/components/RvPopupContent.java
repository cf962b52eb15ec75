package util.components;

import app.deitem.RvDEItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Icon;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvMenuItem;

/** 
 * Model of a set of entries of a popup menu containing for each entry:
 * <OL>
 * 	<LI>a label
 *  <LI>an optional icon
 *  <LI>an optional data source, type {@link IRvPropertyProvider}
 * </OL>
 * @see RvMenuItem 
 */
public class RvPopupContent  {	
	
	 
	// ________________________________________________________________________________________________
	/** Set the content for a tooltip */
	public  RvPopupContent setTooltip( boolean bTooltip) {
		// Returns this so calls can be chained after construction.
		m_bTooltip = bTooltip;
		return this;
	}
	/** Return true if the popup is for a tooltip */
	public boolean isTooltip() {
		return m_bTooltip;
	}
	
	// ________________________________________________________________________________________________
	public void setAdvanced( boolean advanced) {
		m_advanced = advanced;
	}
	
	public boolean isAdvanced() {
		return m_advanced;
	}
	
	// ________________________________________________________________________________________________
	@Override
	public String toString() {
		return "Popup content for " + m_vBubbleEntries;
	}
	
	// ________________________________________________________________________________________________
	/** Return the list of items as a new ArrayList. */
	public List<IRvMenuItem> getEntries() {
		// Callers get a copy; changing it leaves this content untouched.
		return new ArrayList<>( m_vBubbleEntries);
	}
	
	// ________________________________________________________________________________________________	
	/** Returns <I>true</I> if all the entries have the same provider, <I>or null</I>.*/
	public boolean hasSoleProvider() {
		// The loop moves past entries whose provider is null until it finds a non-null one.
		IRvPropertyProvider prov = null;
		for ( IRvMenuItem entry : m_vBubbleEntries) {
			// - check for the first pass
			if ( prov==null) {
				prov = entry.getProvider();
				continue;
			}
			// - OK for equal providers
			if ( prov == entry.getProvider()) {
				continue;
			}
			return false;
		}
		// Also true for an empty list or when every provider is null.
		return true;
	}
	
	/** Each entry contains a title, an optional icon and an optional provider */
	@NotNull
	private final List<IRvMenuItem> m_vBubbleEntries = new ArrayList<>();
	private boolean m_bTooltip = false;
	private boolean m_advanced;

	public RvPopupContent() {
		super();
	}

	public void addContent( @Nullable IRvPropertyProvider prov,
							@Nullable RvTranslation tr) {
		addContent( prov, tr, null);
	}
	
	/** Add one menu entry in the popup content for the given provider, with an associated icon */
	// ________________________________________________________________________________________________
	public RvMenuItem addContent( @Nullable IRvPropertyProvider prov,
							  @Nullable RvTranslation tr, 
							  @Nullable Icon icon) {
		// The entry is always added, even when prov, tr and icon are all null.
		RvMenuItem entry = new RvMenuItem( tr, false, icon, null);
		entry.setProvider( prov);
		addContent( entry);
		return entry;
	}
	
	// ____________________________________________________________________________________
	/** Add one entry*/
	public  boolean addContent( @Nullable IRvMenuItem entry) {
		// Null entries are never stored, so the loops below can call getProvider without a check.
		if ( entry==null) {
			return false;
		}
		return m_vBubbleEntries.add( entry);
	}
	
	// ____________________________________________________________________________________
	/** Add all entries left available in args*/
	public void addContent( @NotNull Collection<IRvMenuItem> entries) {
		if ( entries != null) {
			// Unlike the single-entry overload, this copies null elements of the collection into
			// the list.
			m_vBubbleEntries.addAll( entries);
		} 
	}
	
	
	/** Return TRUE if a content hint is available, ie contains at least 1 entry */
	public boolean hasContent() {
		return !m_vBubbleEntries.isEmpty();
	}


	// ________________________________________________________________________________________________
	/** Return TRUE if the given DEItems list is the provider of the popup */
	public boolean isSource( @Nullable List<RvDEItem> items) {
		if ( items == null) {
			return false;
		}
		List<IRvPropertyProvider> sources = getSources();
		// Sizes must match and every provider must be among the items, so duplicates or extra
		// items make this false.
		if ( (items.size()==sources.size()) && sources.containsAll( items)) {
			return true;
		} else {
			return false;
		}
	}

	// ________________________________________________________________________________________________
	/** Return the first non-null provider of the entries, or null */
	@Nullable
	private Object getFirstSource() {
		for ( IRvMenuItem i : m_vBubbleEntries) {
			if ( i.getProvider() != null) {
				return i.getProvider();
			}
		}
		return null;
	}
	
	// ________________________________________________________________________________________________
	/** Return the distinct non-null providers of all entries.*/
	@NotNull
	public List<IRvPropertyProvider> getSources() {
		// Keeps first-seen order; duplicates are dropped using equals.
		List<IRvPropertyProvider> provs = new ArrayList<>();
		for ( IRvMenuItem i : m_vBubbleEntries) {
			if ( i.getProvider() == null) {
				continue;
			}
			if ( !provs.contains( i.getProvider())) {
				provs.add( i.getProvider());
			}
		}
		return provs;
	}


}
