/*
 * Custom property that shows its key as its text.
 */
package dockingframes;

import util.config.RvCustomProperty;

class DFSearchFilterProperty extends RvCustomProperty
{
	DFSearchFilterProperty(String key) {super(key);}
	@Override
	public String toString() {return getKey();}
}
