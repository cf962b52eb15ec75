package subscriptions;

/**
 * Role that decides which subscription actions apply; UNDEFINED is the default.
 */
public enum SubscriptionRoles 
{
	/**
	 * Validation : allow validation workflow
	 */
	VALIDATION,

	USER,

	/**
	 * Undefined : default Action 
	 */
	UNDEFINED;

}
