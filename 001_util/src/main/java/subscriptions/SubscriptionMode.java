/*
 * Subscription modes, where every mode other than DEFAULT counts as validation.
 */
package subscriptions;

public enum SubscriptionMode {

	DEFAULT,
	VALIDATION,
	MANDATORYVALIDATION;

	public boolean isAValidationMode() {
		if (this != SubscriptionMode.DEFAULT) {
			return true;
		} else {
			return false;
		}
	}

}
