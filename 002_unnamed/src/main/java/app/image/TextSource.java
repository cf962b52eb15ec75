package app.image;

import java.util.Objects;

/** Where a text comes from: given inline, or read through a locator (as 001 resource.StringDescriptor). */
public final class TextSource {

	/** The inline text, null if read through the locator. */
	final Object value;
	final Locator<?> locator;

	private TextSource(Object value, Locator<?> locator) {
		this.value = value;
		this.locator = locator;
	}

	public static TextSource of(String text) {
		return new TextSource(Objects.requireNonNull(text), null);
	}

	public static TextSource of(Locator<?> locator) {
		return new TextSource(null, Objects.requireNonNull(locator));
	}

	public boolean isInline() {
		return locator == null;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TextSource other && Objects.equals(value, other.value) && Objects.equals(locator, other.locator);
	}

	@Override
	public int hashCode() {
		return Objects.hash(value, locator);
	}

	@Override
	public String toString() {
		return isInline() ? String.valueOf(value) : locator.toString();
	}
}
