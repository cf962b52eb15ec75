package unnamed;

import license.ProductLicense;
import license.format.cryptlex.ProductData;

/** What a Cryptlex licence is set up for: the data of the product ({@link ProductData}). */
final class ActivationOptions {
	final ProductData product;

	private ActivationOptions(ProductData product) {
		this.product = product;
	}

	static ActivationOptions forProduct(ProductType type) {
		return new ActivationOptions(ProductData.getProductData(ProductLicense.Product.valueOf(type.name())));
	}
}
