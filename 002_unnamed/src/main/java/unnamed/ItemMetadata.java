package unnamed;

import util.orga.RvMetadataSet;

/** The metadata of an item, by key (001 RvMetadataSet, as RvDEItem.getMetadataSet holds it). */
public class ItemMetadata extends RvMetadataSet {

	/** The value under the key; null when there is none. */
	public Object lookupMeta(String key) {
		return getMetadata(key);
	}

	/** The value under the key as text; empty when there is none. */
	public String lookupText(String key) {
		return getStringMetadata(key);
	}
}
