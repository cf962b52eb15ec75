/*
 * Bundles self-copying with the property, table-display and menu provider roles. The cloneSelf
 * default throws an unchecked NotImplementedException naming the concrete class, not the checked
 * exception.
 */
package app;

import org.apache.commons.lang3.NotImplementedException;

import properties.IRvPropertyProvider;

import util.components.treeTable.IRvTableDisplayable;

import view.pov.IRvMenuProvider;

@Deprecated
public interface IPayload
		extends ICloneable,
		IRvPropertyProvider,
		IRvTableDisplayable, IRvMenuProvider {
	/**
	 * Ideally, instances should create copy of themselves.
	 */
	@Override
	@Deprecated	default IPayload cloneSelf() {
		throw new NotImplementedException("COPY constructor needs to be implemented for " + this.getClass().getSimpleName());
	}
}
