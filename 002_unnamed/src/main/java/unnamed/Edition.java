package unnamed;

import util.RvTranslation;

/**
 * Editions of the licence. The code is the name written in a licence header.
 */
public enum Edition {
	UNDEFINED ("UNDEFINED","licenseUNDEFINED"),
	EVAL ("EVAL","licenseEVAL"),
	DISCOVERPLUS ("DISCOVERPLUS","licenseDISCOVERPLUS"),
	STANDARD ("STANDARD","licenseSTANDARD"),
	EXPERT ("EXPERT","licenseEXPERT"),
	MANAGER ("MANAGER","licenseMANAGER"),
	EDFSTANDARD ("EDFSTANDARD","licenseEDFSTANDARD"),
	EDFAVANCEE ("EDFAVANCEE","licenseEDFAVANCEE"),
	SWITCH ("SWITCH","licenseSWITCH"),
	DAC ("DAC","licenseDAC"),
	DACVIEWER ("DAC_VIEWER","licenseDACVIEWER"),
	DISTRIB ("DISTRIB","licenseDISTRIBUTEUR"),
	ADMIN ("ADMIN","licenseADMINISTRATEUR");

	private static final String HEADER_START = "** VERSION=";
	private static final String HEADER_END = " **";

	private final String code;
	private final String nameKey;
	private final String label;

	Edition(String code, String labelKey) {
		this.code = code;
		this.nameKey = "RvFunctionManager.ttc.".concat(labelKey);
		this.label = RvTranslation.getString(nameKey);
	}

	public String getCode() {
		return code;
	}

	/**
	 * The translated name of the edition.
	 */
	public String getLabel() {
		return label;
	}

	public String getTypeName() {
		return label;
	}

	/** The translated name of the edition, as in reports. */
	public String getName() {
		return label;
	}

	/** The translation key of the edition's name. */
	public String getNameKey() {
		return nameKey;
	}

	@Override
	public String toString() {
		return code;
	}

	public static boolean isKnown(Edition edition) {
		return edition != null && edition != UNDEFINED;
	}

	/**
	 * The edition named in a licence header "** VERSION=code **"; UNDEFINED when the header
	 * names none.
	 */
	public static Edition parseEdition(String header) {
		if (header == null || !header.startsWith(HEADER_START)) {
			return UNDEFINED;
		}
		int end = header.indexOf(HEADER_END, HEADER_START.length());
		if (end < 0) {
			return UNDEFINED;
		}
		String value = header.substring(HEADER_START.length(), end);
		for (Edition edition : values()) {
			if (edition.code.equals(value)) {
				return edition;
			}
		}
		return UNDEFINED;
	}
}
