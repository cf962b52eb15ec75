/*
 * Actions that can be applied to a resource's cached data.
 */
package resource;

public enum CacheOperation {
	NONE, PRELOAD, OWN, FREE, FLUSH, RELOAD
}
