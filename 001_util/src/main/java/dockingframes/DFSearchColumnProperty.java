/*
 * Custom property tied to the search view that owns it, showing its key as its text.
 */
package dockingframes;

import util.config.RvCustomProperty;

class DFSearchColumnProperty extends RvCustomProperty
{
	// owning search view
	final DF_Search search;

	DFSearchColumnProperty(DF_Search search, String key) {super(key); this.search = search;}
	@Override
	public String toString() {return getKey();}
}
