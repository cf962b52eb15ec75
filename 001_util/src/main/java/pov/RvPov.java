/*
 * Holds one point of view's state: a reference locator reduced to its standard version, a
 * separately chosen locator version used for data, the image type, gamma settings and a metadata
 * set. Listeners are kept in a Swing EventListenerList keyed by RvPovListener. The acquisition key
 * and the transformation matrix are read from the used locator, with fallbacks when it is null.
 */
package pov;

import javax.swing.event.EventListenerList;

import tuples.Matrices;

import util.logging.Rvlog;
import util.orga.RvMetadataSet;

public class RvPov {
	// {{ EVENT LISTENING
	private final EventListenerList m_listeners = new EventListenerList();

	public void addListener(RvPovListener listener) {
		m_listeners.add(RvPovListener.class, listener);
	}

	public void removeListener(RvPovListener listener) {
		m_listeners.remove(RvPovListener.class, listener);
	}

	public RvPovListener[] getListeners() {
		return m_listeners.getListeners(RvPovListener.class);
	}
	// }}

	private RvMetadataSet m_metadataSet = new RvMetadataSet();
	public RvMetadataSet getMetadataSet() { return m_metadataSet; }

	/**
	 * Gamma starts at 1.0 and the lookup table starts null, so callers of gammaLUT must handle
	 * null.
	 */
	private double m_gammaCorrection = 1.0;
	private int[] m_gamma_LUT = null;

	private RvLocator m_referencelocator = null;
	private RvLocator m_usedlocator = null;

	// ======================================================================================================
	private LocImageType m_imageType;
	/**
	 * Identity matrix returned by transformationMatrix when no used locator is set; the same
	 * instance is handed out each time.
	 */
	private Matrices.Mat4d m_identityMtx = new Matrices.Mat4d( new double[] { 1,0,0,0, 0,1,0,0, 0,0,1,0, 0,0,0,1 } );
	// ======================================================================================================

	public RvLocator locator() {
		return m_referencelocator;
	}

	public RvLocator usedLocator() {
		return m_usedlocator;
	}

	public String acquisitionKey() {
		if( m_usedlocator != null )
			return m_usedlocator.getAcquisitionKey();
		// Gives an empty string, not null, when there is no used locator.
		return "";
	}

	public void setAcquisitionKey( String acquisitionKey, boolean bFireEvent ) {

		Rvlog.logger.error("RvPov::setAcquisitionKey = TO DO - faire un équivalent de 'setImageType' avec un 'applyImageChangeInPanoramicStructure'");
	}

	public double gammaCorrection() {
		return m_gammaCorrection;
	}
	public int[] gammaLUT() {
		return m_gamma_LUT;
	}

	public RvPov(
		  RvLocator locator
		, LocImageType imageType
		, String acquisitionKey
		, boolean bTakeHighResoVersionIfExists
		) {

		m_imageType = imageType;

		// The reference locator is swapped for its standard version when one exists. The used
		// locator is picked from the original argument, so the two can differ; a null locator
		// leaves the reference null.
		m_referencelocator = locator;
		if( m_referencelocator != null && m_referencelocator.getStandardVersion() != null )
			m_referencelocator = m_referencelocator.getStandardVersion();

		m_usedlocator = RvLocator.getAppropriateVersion( locator, bTakeHighResoVersionIfExists );
	}

	public void changeLocatorWithoutLoadingAnything( RvLocator locator
												   , String acquisitionKey
												   , boolean bTakeHighResoVersionIfExists
												   , LocImageType imageType) {

		m_imageType = imageType;

		// Same selection as the constructor; keep the two in step so locator() and usedLocator()
		// mean the same after either path.
		m_referencelocator = locator;
		if( m_referencelocator != null && m_referencelocator.getStandardVersion() != null )
			m_referencelocator = m_referencelocator.getStandardVersion();
		m_usedlocator = RvLocator.getAppropriateVersion( locator, bTakeHighResoVersionIfExists );
	}

	public Matrices.Mat4d transformationMatrix() {
		if( m_usedlocator == null )
			return m_identityMtx;
		return m_usedlocator.matDepthToData();
	}

	public void deallocate() {
		if( m_usedlocator == null )
			return;
	}
}
