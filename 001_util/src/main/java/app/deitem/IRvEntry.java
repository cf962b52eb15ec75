package app.deitem;

import properties.IRvPropertyProvider;

public interface IRvEntry extends IRvPropertyProvider {

	String name();

	long id();

	String type();

	Object getMetadata(String name);

	/**
	 * Add a key-data pair to the current element. This is used for storing arbitrary configuration data.
	 * 
	 * @param key
	 *            The key under which to store the data.
	 * @param data
	 *            The data to be stored.
	 * @param bOverwrite
	 *            Whether the contents of the data should be overwritten if the key already exists.
	 */
	void addMetadata(String key, Object data, boolean bOverwrite);

	void removeMetadata(String key, boolean bInformWorld);

	/**
	 * Recalculate the inner fields that cannot be stored because they depend on the element's shape.
	 */
	void calculateInnerFields();

}
