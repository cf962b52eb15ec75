/*
 * Holds the settings for one legacy-to-MSL batch conversion: source and destination folders, a
 * locator filter, image and quality options, crypto settings and a progress notifier. A caller
 * builds it with the constructor or prepareParamsForMsAdmin, then calls isReady, which uses
 * hasParams and a directory check and reports any failure to notif before throwing. copy gives a
 * new instance the same field values, sharing every reference.
 */
package admin;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import notifications.IRvNotifProgress;
import notifications.NullNotification;

import pov.LocImageType;
import pov.LocatorHelper;

import rv3D.NotNull;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.images.ImageFileExt;

/** 
 *  All batch parameters exposed for LEGACY2MSL conversion.
 */
public class LegacyToMslParameter 
{
	/**
	 * Overrides the default paths with new ones.
	 * @param src new source path.
	 * @param dest new destination path.
	 * @return new instance with easy settings.
	 */
	public final static LegacyToMslParameter prepareParamsForMsAdmin(
			Path src, 
			Path dest,
			boolean obfuscated,
			String cryptoKey, 
			List<LocImageType> imageFilter )
	{
		LegacyToMslParameter params = new LegacyToMslParameter();
		
		// setPathSrc rejects a null src with NullPointerException, while dest is stored unchecked.
		params.setPathSrc( src );
		params.setPathDest( dest );
		// Already false from the field initializer; MSAdmin jobs keep the legacy IMG files.
		params.bDeleteIMG = false;
		
		params.setObfuscated(obfuscated);
		params.setCryptoKey(cryptoKey);
		params.setImageFilter(imageFilter);
		
		return params;
	}
	
	@NotNull
	protected Path  m_pathSrc = RvUtilFile.PATH_EMPTY;
	@NotNull
	protected Path  m_pathDest = RvUtilFile.PATH_EMPTY;
	
	@NotNull
	protected LocatorHelper.LocFilter  eFilter = LocatorHelper.LocFilter.BOTH;
	/**
	 * Reported by print and carried over by copy.
	 */
	protected boolean   bDeleteIMG = false;
	protected boolean	bUnpack;
	private boolean bObfuscated; // for MSAdmin 
	private String 	m_cryptoKey;  // for MSAdmin 
	private List<LocImageType> m_imageFilter;

	protected double    conversionQualityRatio = 1.0;
	protected static final ImageFileExt IMAGE_FILE_EXT = ImageFileExt.JPG;
	
	@NotNull
	public IRvNotifProgress  notif = NullNotification.NULL;
	private ImageFileExt m_extImage;
	
	
	
	/** 
	 * Create default batch params
	 */
	public LegacyToMslParameter()
	{
		conversionQualityRatio = 1.0;
		// No setter exists and copy only passes this value on, so every instance reports
		// IMAGE_FILE_EXT (JPG).
		m_extImage = IMAGE_FILE_EXT;
		bUnpack = false;
		bObfuscated = false;
		m_cryptoKey = null;
	}
	
	public final void setPathSrc(Path pathSrc) 
	{
		// requireNonNull throws NullPointerException on null, so this @NotNull field keeps a real
		// path.
		this.m_pathSrc = Objects.requireNonNull(pathSrc);
	}
	
	public final void setPathDest(Path pathDest) 
	{
		// Unlike the source, a null destination is accepted and stored.
		this.m_pathDest = pathDest;
	}
	
	public final Path getPathSrc() { return m_pathSrc; }
	public final Path getPathDest() { return m_pathDest; }
	
	/**
	 * Have the minimum required parameters for a batch job.
	 * @return false if not required.
	 */
	public boolean hasParams()
	{
		// The default PATH_EMPTY source makes a fresh instance fail here until setPathSrc is
		// called.
		if( RvUtil.isNullOrEmpty( m_pathSrc ) )  
			return false;
		if( eFilter==LocatorHelper.LocFilter.NONE )  
			return false;
		return true;
	}
	
	public void setConversionQualityRatio(double val)
	{
		// Clamps into [0, 1]: 1.7 gives 1.0 and -0.2 gives 0.0.
		conversionQualityRatio = Math.max( Math.min(val, 1.0), 0.0);
	}
	
	public double getConversionQualityRatio()
	{
		return conversionQualityRatio;
	}

	public final boolean isObfuscated() {
		return bObfuscated;
	}

	public final void setObfuscated(boolean obfuscated) {
		this.bObfuscated = obfuscated;
	}

	public String getCryptoKey() {
		return m_cryptoKey;
	}

	public void setCryptoKey(String cryptoKey) {
		m_cryptoKey = cryptoKey;
	}

	public List<LocImageType> getImageFilter() {
		return m_imageFilter;
	}

	public void setImageFilter(List<LocImageType> imageFilter) {
		m_imageFilter = imageFilter;
	}
	
	public boolean isReady()
	{
		// Failure is logged to notif and then thrown, so this method returns only true.
		if( hasParams()==false )  {
			String sErr = "Insufficient params supplied!";
			notif.addError(sErr);
			throw new IllegalArgumentException(sErr);
		}
		//
		if( getPathSrc().toFile().isDirectory()==false )  {
			String sErr = "Source does NOT exist or is NOT a DIRECTORY: "+getPathSrc();
			notif.addError(sErr);
			throw new IllegalArgumentException(sErr);
		}
		return true;
	}
	
	public void print()
	{
		StringBuilder sParams = new StringBuilder();
		sParams.append("\nConversion Params: ");
		sParams.append("\n  Source path: "+m_pathSrc);
		sParams.append("\n  Dest path: "+m_pathDest);
		sParams.append("\n  Unpack to legacy: "+bUnpack);
		sParams.append("\n  Loc filter: "+eFilter);
		sParams.append("\n  Delete Legacy IMG: "+bDeleteIMG);
		sParams.append("\n  Conversion Quality Ratio: "+conversionQualityRatio);
		// The crypto key and image filter are left out of this summary.
		sParams.append("\n  "+notif.getStartTimeString());
		notif.addInfo( sParams.toString() );
	}

	public ImageFileExt getExtImage() {
		return m_extImage;
	}
	
	/**
	 * Creates a shallow copy from a src set of params.
	 */
	public LegacyToMslParameter copy()
	{
		// The image filter list is shared with the copy, as for the other references.
		LegacyToMslParameter newParams = new LegacyToMslParameter();
		newParams.setPathSrc( m_pathSrc );
		newParams.setPathDest( m_pathDest );
		newParams.eFilter = eFilter;
		newParams.bDeleteIMG = bDeleteIMG;
		newParams.notif = notif;
		newParams.conversionQualityRatio = conversionQualityRatio;
		newParams.m_extImage = m_extImage;
		newParams.bUnpack = bUnpack;
		newParams.bObfuscated = bObfuscated;
		newParams.m_cryptoKey = m_cryptoKey;
		newParams.m_imageFilter = m_imageFilter;
		return newParams;
	}
}
