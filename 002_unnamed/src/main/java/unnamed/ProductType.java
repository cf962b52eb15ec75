package unnamed;

public enum ProductType {
	MYSURVEYADMIN, MYSURVEYAPPLICATION, MYSURVEYPROJECT;

	/** The prefix of the product's licence files: that of the same product in {@link license.ProductLicense.Product}. */
	public String getPrefix() {
		return license.ProductLicense.Product.valueOf(name()).getLicFilePrefix();
	}

	/** Whether the product can be licensed by the licence system: License4j always, Cryptlex the application and admin only. */
	public boolean supports(KeyType type) {
		return type == KeyType.LICENSE4J || (type == KeyType.CRYPTLEX && this != MYSURVEYPROJECT);
	}
}
