package unnamed;

/**
 * What the user chose to do with an offered item (a subscription notice): take it, take its update, or
 * ignore it; the names of subscriptions.SubscribeAction, which is not visible outside its package.
 */
public enum UserAction {
	SUBSCRIBE,
	UPDATE,
	IGNORE
}
