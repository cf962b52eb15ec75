package unnamed;

/**
 * The options of the settings dialog, kept between its openings: what is drawn and how, the filter,
 * colour map, threshold and transparency values, the caches and the memory limit. The numbers start at
 * the defaults of the dialog's spinners; a memory limit of -1 means none.
 */
public class CacheSettings {

	/** The exclusive mode turns the drawing options off. */
	public boolean exclusiveMode;
	public boolean dashed;
	public boolean visible;
	public boolean labelEnabled;
	public String labelText = "";
	/** The rotation of the labels, in radians. */
	public double labelRotation;
	public boolean outlined;
	public boolean normalized;
	public boolean layered;
	public boolean merged;
	public boolean ordered;
	public boolean packed;
	public boolean advanced;
	public boolean strict;
	public boolean filtered;
	public int filterWidth = 512;
	public int colorMapSize = 8192;
	public boolean quantized;
	public boolean dithered;
	public boolean thresholdEnabled;
	public int threshold = 74;
	public int alpha = 255;
	public boolean reduced;
	public boolean primaryCache;
	public boolean secondaryCache;
	public int cacheSize = 4096;
	public boolean extended;
	public int memoryLimit = -1;
}
