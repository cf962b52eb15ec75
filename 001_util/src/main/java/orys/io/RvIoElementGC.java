package orys.io;

/**
 * Import of civil engineering elements (DAC) from files.
 */
public class RvIoElementGC
{
	/** What to do with an imported element whose ID already exists */
	public enum RESPONSE
	{
		/** no choice made yet */
		NOTHING,
		/** keep the existing element, this time */
		SKIP,
		/** replace the existing element, this time */
		REPLACE,
		/** keep the existing elements for all the next duplicates */
		SKIPALL,
		/** replace the existing elements for all the next duplicates */
		REPLACEALL,
		/** stop the import */
		CANCEL
	}
}
