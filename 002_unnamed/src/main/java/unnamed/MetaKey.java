/*
 * An enum of three constants that carry no data or behaviour.
 */
package unnamed;

public enum MetaKey {
	PULL_UP_ONLY_CHILD, SHOW_EMPTY_BUBBLES, SHOW_EMPTY_PM;
}
