/*
 * Holds the string keys for shared-metadata groups and survey locators, and the date and time
 * formats used for file dates; the private constructor keeps the class from being instantiated.
 */
package util;

import java.text.SimpleDateFormat;

import util.gen.RvUtilDate;

public class RvMetadataDefinitions {

	public static String group_Metadata_PUBLICATIONSTATUS = "SHAREDSTATUS";
	@Deprecated
	public static String group_Metadata_IMPORTEDPUBLISHEDDATE = "IMPORTEDDATE";

	//shared metadata
	public static String group_Metadata_SHAREDBY = "SHAREDBY";
	public static String group_Metadata_SHAREDDATE = "SHAREDDATE";
	public static String group_Metadata_SHAREDFILE = "SHAREDFILE";
	public static String group_Metadata_SHAREDCOMMENT = "SHAREDCOM";
	public static String group_Metadata_SHAREDAPPROPRIATE = "SHAREDAPPRO";
	public static final String GroupFromSubscription_MetadataPath = "SUBSCRIPTIONPATH";
	//locatorid for survey date-time
	public static String locator_SurveyDate = "SurveyDate";
	public static String locator_SurveyTime = "SurveyTime";
	public static String locator_Georef = "Georef";
	public static String locator_Georef_DefaultValue = "FINAL";
	
	//Linked locator
	public static String locator_LinkedLocator = "LINKEDLOCATOR";
	
	/**
	 * SimpleDateFormat keeps mutable state while parsing and formatting, so these shared instances
	 * must not be used by several threads at once.
	 */
	public static final SimpleDateFormat	FORMAT_FILEDATE		= RvUtilDate.getFormat("dd/MM/yyyy");
	public static final SimpleDateFormat	FORMAT_FILETIME		= RvUtilDate.getFormat("HH:mm");
	
	private RvMetadataDefinitions() {
	}
}
