package unnamed;

/**
 * Kinds of entries a notification list shows.
 */
public enum ButtonType {
	SUBSCRIPTIONNOTIFICATION, MESSAGEWITHACTION, PROGRESSBAR;
}
