/*
 * Maps a Kind to a Setting key in two steps: a lazily built table turns each Kind constant into a
 * fixed case number, and lookupKey switches on that number. getNodeOrdinals builds the table on
 * first use and stores it in a static volatile field, so later lookups reuse it. Only nine case
 * numbers lead to a key. Any other Kind, including a constant the table never assigns, reads as 0
 * and gives null.
 */
package unnamed;

import rv3D.Nullable;

public class FieldKeyMapper {
	/**
	 * Table from Kind ordinal to case number; null until the first getNodeOrdinals call fills it.
	 */
	private static volatile int[] nodeOrdinals;

	@Nullable
	public static Setting lookupKey(@Nullable Kind kind, @Nullable Accessor accessor) {
		if (kind == null)
			return null;
		switch (getNodeOrdinals()[kind.ordinal()]) {
		case 7:
			return GeneralKey.VERSIONDATE;
		case 8:
			return CoreKey.VERSION_SOFT;
		case 14:
			return CoreKey.NAME;
		case 16:
			return GeneralKey.DATECREATION;
		case 18:
			return CoreKey.DATE_CREATED;
		case 19:
			return GeneralKey.VERSIONDATE;
		case 39:
			return GeneralKey.LOC_TYPE;
		case 40:
			return GeneralKey.LOC_SOURCE;
		case 41:
			return GeneralKey.PRODUCERNAME;
		}
		return null;
	}

	/**
	 * Private constructor blocks instantiation; every member is static.
	 */
	private FieldKeyMapper() {
	}

	/**
	 * Reads the volatile field once into a local so the null check and the return see the same
	 * array. Concurrent first calls may each build a table; each table holds the same values and
	 * the last write stays.
	 */
	static int[] getNodeOrdinals() {
		try {
			int[] cached = nodeOrdinals;
			if (cached != null)
				return cached;
		} catch (NoSuchFieldError e) {
			throw wrapError(e);
		}
		// Sized by Kind.values() so every ordinal indexes in range; slots left unset default to 0,
		// which lookupKey treats as no match.
		int[] ordinals = new int[Kind.values().length];

		// Each assignment sits in its own try, so a Kind constant absent at run time raises
		// NoSuchFieldError and skips just that entry, leaving it 0, instead of aborting the whole
		// table.
		try {
			ordinals[Kind.ALLNODE_HEAVY_DATA.ordinal()] = 28;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.ALLNODE_INDEX.ordinal()] = 30;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.ALLNODE_INDEX_CHECKSUM.ordinal()] = 32;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.BB_32F_XYZ.ordinal()] = 23;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.CHECKSUM_BEGIN.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.CHECKSUM_END.ordinal()] = 5;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.COORD_PRECISION.ordinal()] = 22;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.DATE_CREATED.ordinal()] = 16;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.DATE_MODIFIED.ordinal()] = 19;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.DATE_SURVEY.ordinal()] = 18;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.ELAPSED_CREATED.ordinal()] = 17;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.END.ordinal()] = 42;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.FILE_IND_COUNT.ordinal()] = 11;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.GRID_SIZE.ordinal()] = 20;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.IGNORE.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.LOCATOR.ordinal()] = 33;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.LOC_SOURCE.ordinal()] = 40;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.LOC_TYPE.ordinal()] = 39;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.MAX_DISTANCE.ordinal()] = 27;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.MAX_GRANULARITY.ordinal()] = 21;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.MAX_STATIONS.ordinal()] = 26;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.META_DATA.ordinal()] = 9;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.NAME.ordinal()] = 14;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.NAME_PREFIX.ordinal()] = 34;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.NUM_NODES_GLOBAL.ordinal()] = 12;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.NUM_POINTS_GLOBAL.ordinal()] = 10;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.POINTER.ordinal()] = 13;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.PRODUCER_NAME.ordinal()] = 41;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.RANGED_META.ordinal()] = 24;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.RAW_FILE.ordinal()] = 37;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.RAW_IMAGE.ordinal()] = 38;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.ROOT.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.SMALLNODE_DATA.ordinal()] = 29;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.SMALLNODE_INDEX.ordinal()] = 31;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.SOURCE_TYPE.ordinal()] = 15;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.TOC.ordinal()] = 6;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.TRANSFORMATION.ordinal()] = 25;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.UNDEFINED.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.VERSION.ordinal()] = 7;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.VERSION_SOFTWARE.ordinal()] = 8;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.VIEW.ordinal()] = 35;
		} catch (NoSuchFieldError e) {
		}

		try {
			ordinals[Kind.VIEW_CUBEMAP.ordinal()] = 36;
		} catch (NoSuchFieldError e) {
		}

		// The field is written only after every entry is filled, so a later reader of the field
		// gets the finished array.
		nodeOrdinals = ordinals;
		return ordinals;
	}

	/**
	 * Returns the error unchanged; the caller throws it.
	 */
	private static NoSuchFieldError wrapError(NoSuchFieldError error) {
		return error;
	}
}
