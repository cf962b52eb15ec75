package app.image;

import java.util.Objects;

/** Where a text comes from: given inline, or read through a locator (as 001 resource.StringDescriptor). */
public final class MatchResult {

	/** The inline text, null if read through the locator. */
	final Object value;
	final Locator<?> locator;

	private MatchResult(Object value, Locator<?> locator) {
		this.value = value;
		this.locator = locator;
	}

	public static MatchResult of(String text) {
		return new MatchResult(Objects.requireNonNull(text), null);
	}

	public static MatchResult of(Locator<?> locator) {
		return new MatchResult(null, Objects.requireNonNull(locator));
	}

	public boolean isInline() {
		return locator == null;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof MatchResult other && Objects.equals(value, other.value) && Objects.equals(locator, other.locator);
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
