package util.components;

import properties.IRvPropertyProvider;

import rv3D.NotNull;

/**
 * Components, which provide additonal information, which can be added to their showing popups
 */
public interface IRvPopupProvider extends IRvPropertyProvider{
	/**
	 * Lets a component add its own content to a popup it shows; the content must not be null.
	 */
	public boolean addPopupContent(@NotNull RvPopupContent content);
}
