package util;

import util.logging.Rvlog;

//Translation whose key is used as its value, e.g. for translation keys for which no string exists yet.

@SuppressWarnings("WeakerAccess")
public class RvNonTranslation extends RvTranslation {
	/**
	 * The key doubles as the displayed text, so no lookup is done.
	 */
	public RvNonTranslation(String sKeyAndValue) {
		m_sKey = sKeyAndValue;
	}
	public RvNonTranslation(RvTranslation toCopy) {
		m_sKey = toCopy.m_sKey;
	}

	@Override
	public String toString() {
		return m_sKey;
	}

	@Override
	public boolean hasString() {
		return true;
	}

	/**
	 * Shared instance for the empty string.
	 */
	public static final RvNonTranslation EMPTY = new RvNonTranslation("");

	@Deprecated
	public static class LazyTempTranslation extends RvNonTranslation {
		public LazyTempTranslation(String str) {
			super(str);
			// Logs every construction so leftover placeholder strings show up in the debug log.
			Rvlog.logger.debug("String " + str + " is still in as a placeholder");
		}
	}
}
