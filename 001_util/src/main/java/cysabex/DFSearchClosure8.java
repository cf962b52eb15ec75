/*
 * A custom configuration property whose text form is just its key.
 */
package cysabex;

import util.config.RvCustomProperty;

class DFSearchClosure8 extends RvCustomProperty
{
	DFSearchClosure8(String key) {super(key);}
	@Override
	public String toString() {return getKey();}
}
