/*
 * Maps licence tiers to header names and translated labels, looking up each constant's label
 * through RvTranslation once when the enum is initialised. Header strings and free text are
 * matched against the name field, not the constant identifier, and input that matches nothing
 * falls back to UNDEFINED.
 */
package util.orga;

import java.util.EnumSet;

import util.RvTranslation;

public enum LicenceVersion {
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
	/**
	 * The name differs from the identifier, so getFromHeaderString and fromString recognise only
	 * "DAC_VIEWER" here, not "DACVIEWER".
	 */
	DACVIEWER ("DAC_VIEWER","licenseDACVIEWER"),
	DISTRIB ("DISTRIB","licenseDISTRIBUTEUR"),
	ADMIN ("ADMIN","licenseADMINISTRATEUR"),;

    private String name = "";
    private String translatedName = "";
    private String langPropertyRef = "";

    
    public String getName() {
    	return this.name;
    }

    public String gettranslatedName() {
        return this.translatedName;
    }
    
    /**
     * Shifts the ordinal down by one, so UNDEFINED gives -1 and EVAL gives 0; reordering the
     * constants changes every index.
     */
    public int getIndex() {
    	return this.ordinal()-1;
    }
    
    public String getLicenseLangKey() {
    	return this.langPropertyRef;
    }

    private LicenceVersion(String name, String translatedName) {
        this.name = name;
        // For EXPERT the key becomes "RvFunctionManager.ttc.licenseEXPERT"; the translation is
        // fetched once here and kept in translatedName.
        this.langPropertyRef = "RvFunctionManager.ttc.".concat(translatedName);
        this.translatedName = RvTranslation.getString(this.langPropertyRef);
    }

    @Override
    public String toString(){
        return name;
    }
    
    public static LicenceVersion getFromHeaderString(String headerString) {
    	
    	// Skips the 11 characters of "** VERSION=" without checking them: for "** VERSION=EXPERT
    	// **" the text from 11 up to " **" at 17 is "EXPERT". If " **" does not follow, indexOf
    	// gives -1 and substring throws.
    	int start = "** VERSION=".length();
    	for (int i = 0; i<LicenceVersion.values().length; i++) {

    		int end = headerString.indexOf(" **",start);
    		String str = headerString.substring(start,end);
        	if (str.equals(LicenceVersion.values()[i].getName())) {   			
        		return (LicenceVersion.values()[i]);
        	}
    	}
    	return UNDEFINED;
    }
    
    public static boolean isEDFLicenceVersion(LicenceVersion versionTested) {
    	
    	return EnumSet.of(LicenceVersion.EDFSTANDARD, LicenceVersion.EDFAVANCEE).contains(versionTested);
    }
    

	/**
	 * Null or unmatched text yields UNDEFINED, since equals and equalsIgnoreCase return false for
	 * null.
	 */
	public static LicenceVersion fromString(String text, boolean ignoreCase) {
	    for (LicenceVersion version : LicenceVersion.values()) {
	        if (ignoreCase) {
	            if (version.name.equalsIgnoreCase(text)) {
	                return version;
	            }
	        } 
	        else {
	            if (version.name.equals(text)) {
	                return version;
	            }
	        }
	    }
	    return UNDEFINED;
	}
}
