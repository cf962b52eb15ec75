/*
 * Decodes request keys into flags, side, part index and stripped keys, and builds keys from those
 * parts in the other direction. The constructor parses a full asked key through the static
 * helpers. askedKey composes a key from a field name and options. getComplianceItem looks that key
 * up in a configuration manager, falling back to less specific keys. isCompliant tests the value
 * it finds against an open threshold range, folding angles by PI first.
 */
package orys.orga;

import tuples.Points;

import util.orga.RvConfigurationManager;

//* *****************************************************************************

public class RvComplianceRequestDUS
{
	// fields
	public String fieldKey;
	/**
	 * The raw key that the constructor was given; every other field is derived from it.
	 */
	public String fullAskedKey;
	/**
	 * Keeps the side tags and the compliance or THEO/MES markers, but drops the part, SHORTSTRING
	 * and MILLI tags (see the constructor's bSided/bParted choice).
	 */
	public String askedValueKey;

	public boolean askCompliance;
	public boolean askFullCompliance;
	public boolean askTheoric;
	public boolean shortString;
	public boolean milli;
	public int iSide; // -1 : no side, 1: front, 2: back
	public int partIndex; // -1 : no part
	public boolean isAngle;

	// constructor
	public RvComplianceRequestDUS(String fullAskedKeyStr)
	{
		fullAskedKey = fullAskedKeyStr;
		// "_IF_ALL_COMPLIANT" does not contain "_IF_COMPLIANT" as a substring, so an all-compliant
		// key sets only askFullCompliance.
		askCompliance = fullAskedKey.contains("_IF_COMPLIANT");
		askFullCompliance = fullAskedKey.contains("_IF_ALL_COMPLIANT");
		askTheoric = fullAskedKey.contains("_THEO");
		iSide = -1;
		if (fullAskedKey.contains("_FRONT"))
			iSide = 1;
		// BACK is tested after FRONT, so a key carrying both tags ends with iSide 2.
		if (fullAskedKey.contains("_BACK"))
			iSide = 2;
		this.partIndex = getPartIndexFromFullAskedKey(fullAskedKey);
		this.shortString = fullAskedKey.contains("_SHORTSTRING");
		this.milli = fullAskedKey.contains("_MILLI");
		this.fieldKey = getFieldKeyFromFullAskedKey(fullAskedKey);
		// Sided but not parted: askedValueKey keeps _FRONT/_BACK and has its _PART[n] removed.
		boolean bSided = true;
		boolean bParted = false;
		this.askedValueKey = getAskedValueKeyFromFullAskedKey(fullAskedKey, bSided, bParted);
		isAngle= fullAskedKey.contains("_ANGLE");
	}

	// ****************************************************************************
	
	public static int getPartIndexFromFullAskedKey(String fullAskedKey)
	{
		int partIndex = -1;
		String[] tmpSplit;
		String partInfoStr = "";
		if (fullAskedKey.contains("_PART["))
		{
			// Splits on the literal "_PART[" and reads the digits before the first "]" that
			// follows it. For example "ASK_W_MES_PART[3]" gives "3]", then "3", then 3.
			// Non-numeric text makes parseInt throw NumberFormatException.
			tmpSplit = fullAskedKey.split("_PART\\[");
			partInfoStr = "_PART[";
			String str = tmpSplit[1];
			tmpSplit = str.split("\\]");
			str = tmpSplit[0];
			partIndex = Integer.parseInt(str);
			partInfoStr = partInfoStr + str;
			partInfoStr = partInfoStr + "]";
		}
		return partIndex;
	}

	// ****************************************************************************
	
	public static String getPartInfoStringFromFullAskedKey(String fullAskedKey)
	{
		String[] tmpSplit;
		// Stays empty when the key has no part tag; callers then replace "" with "", which leaves
		// the string unchanged.
		String partInfoStr = "";
		if (fullAskedKey.contains("_PART["))
		{
			tmpSplit = fullAskedKey.split("_PART\\[");
			partInfoStr = "_PART[";
			String str = tmpSplit[1];
			tmpSplit = str.split("\\]");
			str = tmpSplit[0];
			partInfoStr = partInfoStr + str;
			partInfoStr = partInfoStr + "]";
		}
		return partInfoStr;
	}

	// ****************************************************************************
	
	public static String getAskedValueKeyFromFullAskedKey(String fullAskedKey, boolean bSided, boolean bParted)
	{
		String askedValueKey = fullAskedKey;
		// String.replace removes every occurrence of a tag, not just a trailing one.
		askedValueKey = askedValueKey.replace("_SHORTSTRING", "");
		askedValueKey = askedValueKey.replace("_MILLI", "");
		if (!bSided)
		{
			askedValueKey = askedValueKey.replace("_FRONT", "");
			askedValueKey = askedValueKey.replace("_BACK", "");
		}
		if (!bParted)
		{
			String partInfoStr = getPartInfoStringFromFullAskedKey(fullAskedKey);
			askedValueKey = askedValueKey.replace(partInfoStr, "");
		}
		return askedValueKey;
	}
	
	// ****************************************************************************
	
	public static String getFieldKeyFromFullAskedKey(String fullAskedKey)
	{
		String partInfoStr = getPartInfoStringFromFullAskedKey(fullAskedKey);
		// Trace: "ASK_IF_COMPLIANT_WIDTH_FRONT_PART[2]" loses _FRONT, then ASK_, then
		// IF_COMPLIANT_, then _PART[2], and yields "WIDTH".
		String fieldKey = fullAskedKey;
		fieldKey = fieldKey.replace("_SHORTSTRING", "");
		fieldKey = fieldKey.replace("_MILLI", "");
		fieldKey = fieldKey.replace("_FRONT", "");
		fieldKey = fieldKey.replace("_BACK", "");
		// "ASK_" must be removed before the IF_ prefixes are matched, because those patterns carry
		// no leading underscore.
		fieldKey = fieldKey.replace("ASK_", "");
		fieldKey = fieldKey.replace("IF_COMPLIANT_", "");
		fieldKey = fieldKey.replace("IF_ALL_COMPLIANT_", "");
		fieldKey = fieldKey.replace("_THEO", "");
		fieldKey = fieldKey.replace("_MES", "");
		fieldKey = fieldKey.replace(partInfoStr, "");
		return fieldKey;
	}
	
	// ****************************************************************************
	
	// askedKey
	public static String askedKey(String fieldKey, int iSide, int partIndex, boolean askTheoric, boolean askCompliance, boolean askFullCompliance, boolean bShortString, boolean bMilli)
	{
		String key = "ASK";
		// A localization request carries only side and part; all other flags are ignored for it.
		if ("IF_LOCALIZED".equals(fieldKey))
		{
			key += "_IF_LOCALIZED";
			switch (iSide)
			{
				case 1:
					key += "_FRONT";
					break;
				case 2:
					key += "_BACK";
					break;
				default:
					break;
			}
			if (partIndex != -1)
				key += "_PART[" + String.valueOf(partIndex) + "]";
			return key;
		}
		// A full-compliance key names no field and never gets THEO/MES or MILLI.
		if (askFullCompliance)
		{
			key += "_IF_ALL_COMPLIANT";
			switch (iSide)
			{
				case 1:
					key += "_FRONT";
					break;
				case 2:
					key += "_BACK";
					break;
				default:
					break;
			}
			if (partIndex != -1)
				key += "_PART[" + String.valueOf(partIndex) + "]";
			if (bShortString)
				key += "_SHORTSTRING";
			return key;
		}
		if (askCompliance)
			key += "_IF_COMPLIANT";
		key += "_" + fieldKey;
		// The THEO/MES suffix is skipped for compliance requests and for fields whose name
		// contains "delta" or "angle" in any case.
		if (askCompliance == false && fieldKey.toLowerCase().contains("delta") == false && fieldKey.toLowerCase().contains("angle") == false)
			key += (askTheoric ? "_THEO" : "_MES");
		// Suffix order is field, THEO/MES, side, part, SHORTSTRING, MILLI. Example:
		// ("WIDTH",1,2,false,false,false,false,true) gives "ASK_WIDTH_MES_FRONT_PART[2]_MILLI".
		switch (iSide)
		{
			case 1:
				key += "_FRONT";
				break;
			case 2:
				key += "_BACK";
				break;
			default:
				break;
		}
		if (partIndex != -1)
			key += "_PART[" + String.valueOf(partIndex) + "]";
		if (bShortString)
			key += "_SHORTSTRING";
		if (askCompliance == false && bMilli)
			key += "_MILLI";
		return key;
	}

	// ****************************************************************************
	
	public static String askedComplianceKey(String fieldKey, int iSide, int partIndex)
	{
		// Side and part are appended after the base key, in the same order askedKey uses.
		String key = askedComplianceKey(fieldKey);
		switch (iSide)
		{
			case 1:
				key += "_FRONT";
				break;
			case 2:
				key += "_BACK";
				break;
			default:
				break;
		}
		if (partIndex != -1)
			key += "_PART[" + String.valueOf(partIndex) + "]";
		return key;
	}

	// ****************************************************************************
	
	public static String askedComplianceKey(String fieldKey)
	{
		// Matched case-insensitively; this key names no field.
		if ("IF_ALL_COMPLIANT".equalsIgnoreCase(fieldKey))
			return "ASK_IF_ALL_COMPLIANT";
		String key = "ASK";
		key += "_IF_COMPLIANT";
		key += "_" + fieldKey;
		return key;
	}
	
	// ****************************************************************************
	
	public static Object getComplianceItem(RvConfigurationManager complianceManager, String fieldKey, int iSide, int partIndex, boolean askTheoric, boolean askCompliance, boolean askFullCompliance,
			boolean bShortString, boolean bMilli)
	{
		String askedKey;
		// Tries the exact key first, then drops the side, then drops both side and part. Example:
		// WIDTH with side 1 and part 2 tries "ASK_WIDTH_MES_FRONT_PART[2]", then
		// "ASK_WIDTH_MES_PART[2]", then "ASK_WIDTH_MES". Returns null if none of the three is
		// present.
		askedKey = askedKey(fieldKey, iSide, partIndex, askTheoric, askCompliance, askFullCompliance, bShortString, bMilli);
		if (complianceManager.containsConfigurationItem(askedKey))
			return complianceManager.getConfigurationItem(askedKey);
		askedKey = askedKey(fieldKey, -1, partIndex, askTheoric, askCompliance, askFullCompliance, bShortString, bMilli);
		if (complianceManager.containsConfigurationItem(askedKey))
			return complianceManager.getConfigurationItem(askedKey);
		askedKey = askedKey(fieldKey, -1, -1, askTheoric, askCompliance, askFullCompliance, bShortString, bMilli);
		if (complianceManager.containsConfigurationItem(askedKey))
			return complianceManager.getConfigurationItem(askedKey);
		return null;
	}

	// ****************************************************************************
	
	public static Object getComplianceItem(RvConfigurationManager complianceManager, RvComplianceRequestDUS request)
	{
		// The request's shortString and milli flags are not forwarded, so this lookup never
		// includes those tags.
		return getComplianceItem(complianceManager, request.fieldKey, request.iSide, request.partIndex, request.askTheoric, request.askCompliance, request.askFullCompliance, false, false);
	}

	// ****************************************************************************
	
	public static int isCompliant(RvConfigurationManager complianceManager, String fieldKey, int iSide, int partIndex, Points.Point2d thresholdRange) // return 1 if compliant, 0 if not compliant, -1 if unknown
	{
		// -1 means unknown, returned for null inputs and for missing items alike.
		if (complianceManager == null || fieldKey == null || thresholdRange == null)
			return -1;
		// Looks up the measured value, with no compliance, THEO, SHORTSTRING or MILLI tags.
		Object complianceItem = getComplianceItem(complianceManager, fieldKey, iSide, partIndex, false, false, false, false, false);
		if (complianceItem == null)
			return -1;
		// The stored item must unbox to a Double; any other type makes this cast throw.
		double val = (double) complianceItem;
		String askedKey;
		boolean bIsAngle;
		askedKey = askedKey(fieldKey, iSide, partIndex, false, false, false, false, false);
		bIsAngle = RvDUS.askedKeyIsAngle(askedKey);
		if (bIsAngle)
		{
			// bring the angle into [0, PI] and also accept the opposite orientation
			double val_corr = val;
			if (val_corr < 0.0)
				val_corr += Math.PI;
			// Example: 3.5 becomes about 0.358 after one subtraction of PI.
			while (val_corr>Math.PI) 
				val_corr-=Math.PI;
			if (val_corr > thresholdRange.x && val_corr < thresholdRange.y)
				return 1;
			// Also tests the same angle shifted into (-PI, 0]. For example, with range (-0.2,
			// 0.2), a value of 3.1 shifts to about -0.042 and counts as compliant.
			if (val_corr-Math.PI > thresholdRange.x && val_corr-Math.PI < thresholdRange.y)
				return 1;
			return 0;
		}
		// Both bounds are exclusive, so a value equal to x or y returns 0.
		if (val > thresholdRange.x && val < thresholdRange.y)
			return 1;
		return 0;
	}
}
