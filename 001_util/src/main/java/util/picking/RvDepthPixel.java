package util.picking;

import java.awt.image.BufferedImage;

import resource.RvDepthBuffer;
import resource.RvDepthBuffer.DepthBufferPointQuality;
import resource.RvDepthBuffer.DepthBufferVersion;
import resource.RvDepthBufferPano;

import rv3D.NotNull;

import tuples.Points.Point3f;

import util.images.RvUtilImage;
import util.images.RvUtilImage.CHANNEL;

/**
 * A pixel in the depth buffer.
 * Knows how to read/write depth information in various depth buffer formats.
 *
 */
public class RvDepthPixel {
	/** Width of a byte = 256 */
	private static final int range1byte=256;
	/** Width of two bytes = 256^2 = 65536 */
	private static final int range2bytes=range1byte*range1byte;

	/** High part of the distance in millimetres (units of 65536 mm), stored in the red component. */
	private int m_R100;
	/** Middle part of the distance in millimetres (units of 256 mm), stored in the green component. */
	private int m_R10;
	/** Low part of the distance in millimetres, stored in the blue component. */
	private int m_R1;
	private int m_iWidth = -1;
	private int m_iHeight = -1;
	/** The value of the ARGB value at this pixel. */
	private int m_iARGB = 0;
	private double m_cAtilde = 0;
	private double m_rAtilde = 0;
	private double m_fDistanceMeters = 0;
	private RvDepthBuffer.DepthBufferVersion m_depthBufferVersion = null;
	private RvDepthBuffer.DepthBufferPointQuality m_pointQuality = null;
	
	/* Basic Getters ///////////////////////////////// */
	
	public int getR100() {
		return m_R100;
	}
	public int getR10() {
		return m_R10;
	}
	public int getR1() {
		return m_R1;
	}
	public int getWidth(){
		return m_iWidth;
	}
	public int getHeight(){
		return m_iHeight;
	}
	public int getARGB() {
		return m_iARGB;
	}
	public double getCA() {
		return m_cAtilde;
	}
	public double getRA() {
		return m_rAtilde;
	}
	public double getDistance() {
		return m_fDistanceMeters;
	}
	public RvDepthBuffer.DepthBufferVersion getVersion(){
		return m_depthBufferVersion;
	}
	public RvDepthBuffer.DepthBufferPointQuality getPointQuality(){
		return m_pointQuality;
	}

	/* Extra Setters and Initializers ///////////////// */
	/** Set filterpointquality. */
	public void setFilterpointquality(RvDepthBuffer.DepthBufferPointQuality pointQuality){
		m_pointQuality = pointQuality;
	}

	/**
	 * Leaves distance, size and ARGB at their defaults; width -1 blocks any later write.
	 */
	RvDepthPixel(DepthBufferVersion depthBufferVersion) {
		m_depthBufferVersion = depthBufferVersion;
	}

	/**
	 * Initializes a pixel using distance in meters.
	 * The 3D coordinates have to be set separately
	 * @param distanceMeters distance from origin to the 3D point
	 */
	public RvDepthPixel(DepthBufferVersion depthBufferVersion, final double distanceMeters){
		initDist(depthBufferVersion, distanceMeters);
	}
	
	/**
	 * Initializes a pixel using distance in meters and the buffer size.
	 * @param distanceMeters the distance from center, or depth, given in meters.
	 * @param bufferW width in pixels.
	 * @param bufferH height in pixels.
	 */
	public RvDepthPixel(DepthBufferVersion depthBufferVersion, final double distanceMeters, final int bufferW, final int bufferH){
		initDistSize(depthBufferVersion, distanceMeters, bufferW, bufferH);
	}
	
	/**
	 * Initializes a pixel from an ARGB pixel in a depth buffer image.
	 * @param iARGB pixel value at location in image.
	 * @param bufferW width in pixels.
	 * @param bufferH height in pixels.
	 */
	public RvDepthPixel(DepthBufferVersion depthBufferVersion, final int iARGB, final int bufferW, final int bufferH){
		initRGB(depthBufferVersion, iARGB, bufferW, bufferH);
	}
	
	/**
	 * Initializes a pixel from a pixel of an ARGB depth buffer image.
	 * @param img the depth buffer image to extract pixel from.
	 * @param iCol The column of the pixel to extract from image.
	 * @param iRow The row of the pixel to extract from image.
	 */
	public RvDepthPixel(DepthBufferVersion depthBufferVersion, final BufferedImage img, final int iCol, final int iRow){
		initRGB(depthBufferVersion, img.getRGB(iCol, iRow), img.getWidth(), img.getHeight());
	}
	
	/**
	 * Initialises an instance of this class with all relevant values.
	 */
	public RvDepthPixel(
			final double distanceMeters, 
			final double deptBufferCoordsX, 
			final double deptBufferCoordsY, 
			final int bufferW, final int bufferH, 
			final RvDepthBuffer.DepthBufferVersion depthBufferVersion,
			final RvDepthBuffer.DepthBufferPointQuality pointQuality) {
		initFull(distanceMeters, bufferW, bufferH, deptBufferCoordsX, deptBufferCoordsY, depthBufferVersion, pointQuality);
	}

	/* Initializers ///////////////////////////////// */
	/**
	 * Splits the distance in millimetres into a high, middle and low part.
	 * If the high part is above 1, the middle and low parts are left zero.
	 * @param depthBufferVersion which depth buffer format to use.
	 * @param distanceMeters The distance in meters.
	 */
	public void initDist(DepthBufferVersion depthBufferVersion, final double distanceMeters) {
		m_depthBufferVersion = depthBufferVersion;
		// Truncates toward zero, so 1.0009 m becomes 1000 mm.
		final int distanceMilli = (int)(1000*distanceMeters);
		final int distanceMilliR100   = distanceMilli / range2bytes;
		m_R100 = distanceMilliR100;
		
		// Only high parts 0 and 1 are split into middle and low; anything larger leaves them zero,
		// and calcAndSetPixel then refuses to encode it.
		if (m_R100 > 1) {
			m_R10 = 0;
			m_R1 = 0;
		} else {
			final int distanceMilliR10   = (distanceMilli-distanceMilliR100 * range2bytes) / range1byte;
			m_R10 = distanceMilliR10;
			// Example: 70000 mm gives high 1, middle (70000-65536)/256 = 17, low 70000-65536-4352
			// = 112.
			m_R1 =  distanceMilli-(distanceMilliR100 * range2bytes)-(distanceMilliR10 * range1byte);
		}
	}
	
	public void initDistSize(DepthBufferVersion depthBufferVersion, 
			final double distanceMeters, final int bufferW, final int bufferH) {
		initDist( depthBufferVersion, distanceMeters);
		m_iWidth = bufferW;
		m_iHeight = bufferH;
	}
	
	public int initFull(
			final double distanceMeters, 
			final int bufferW, final int bufferH, 
			final double deptBufferCoordsX, 
			final double deptBufferCoordsY, 
			final RvDepthBuffer.DepthBufferVersion depthBufferVersion,
			final RvDepthBuffer.DepthBufferPointQuality pointQuality){
		initDistSize( depthBufferVersion, distanceMeters, bufferW, bufferH);
		
		return calcPixel( deptBufferCoordsX, deptBufferCoordsY, depthBufferVersion, pointQuality);
	}

	/**
	 * Decodes a depth buffer ARGB value: point quality, distance parts,
	 * sub-pixel fractions (packed in red) and distance in meters.
	 * @param depthBufferVersion which depth buffer format to use.
	 * @param iARGB The pixel value.
	 */
	public void initRGB(final DepthBufferVersion depthBufferVersion, final int iARGB, final int bufferW, final int bufferH) {
		m_depthBufferVersion = depthBufferVersion;
		switch (m_depthBufferVersion) {
			default: 
				m_iARGB = iARGB;
				m_pointQuality = RvDepthBufferPano.getQuality(iARGB, depthBufferVersion);
				// red holds the high distance part as hundreds, the column and row fractions as tens and ones
				int compR =         RvUtilImage.getChannel(iARGB,CHANNEL.RED);
				m_R1 =  RvUtilImage.getChannel(iARGB,CHANNEL.BLUE);
				m_R10 = RvUtilImage.getChannel(iARGB,CHANNEL.GREEN);
				// The red byte packs three decimal digits: hundreds for the high distance part,
				// tens for the column fraction, ones for the row fraction; e.g. red 137 gives high
				// part 1, column fraction 0.3 and row fraction 0.7.
				m_R100 = compR / 100;
				int cATilde10 = (compR - 100 * m_R100) /10;
				int rATilde10 = (compR - 100 * m_R100 -10 * cATilde10);
				m_cAtilde = cATilde10/10.;
				m_rAtilde = rATilde10/10.; 
				// Example: high 1, green 2, blue 3 gives (65536 + 512 + 3) / 1000 = 66.051 m.
				m_fDistanceMeters = (m_R100 * range2bytes + m_R10 * range1byte + m_R1) / 1000.0;
				// A zero distance means no point was written, whatever the alpha quality says.
				if (m_fDistanceMeters==0) {
					m_pointQuality = RvDepthBuffer.DepthBufferPointQuality.NOPOINT;
				}
				m_iWidth = bufferW;
				m_iHeight = bufferH;
				break;
		}

	}

    /*********************** Writing depth pixels ***********************/

	/**
	 * Write the given distance to this image at the given buffer coordinates
	 * using standard depth buffer format and standard point quality.
	 * @param img
	 * @param distanceMeters
	 * @param deptBufferCoordsX
	 * @param deptBufferCoordsY
	 * @return the written ARGB value, or 0 if nothing was written.
	 */
	public static int setDepthPixel(
			 BufferedImage img, 
			 final double distanceMeters, 
			 final double deptBufferCoordsX, 
			 final double deptBufferCoordsY ) {
		if (img==null) return 0;
		return setDepthPixel(img, distanceMeters, deptBufferCoordsX, deptBufferCoordsY, RvDepthBuffer.defaultDepthBufferFormat, RvDepthBuffer.DepthBufferPointQuality.STANDARD);
	}
	
	/**
	 * Write the given distance to this image at the given buffer coordinates
	 * using standard depth buffer format.
	 * @param img
	 * @param distanceMeters
	 * @param deptBufferCoordsX
	 * @param deptBufferCoordsY
	 * @param pointQuality
	 * @return the written ARGB value, or 0 if nothing was written.
	 */
	public static int setDepthPixel(
			BufferedImage img, 
			final double distanceMeters, 
			final double deptBufferCoordsX, 
			final double deptBufferCoordsY, 
			final DepthBufferPointQuality pointQuality) {
		if (img == null) return 0;
		return setDepthPixel(img, distanceMeters, deptBufferCoordsX, deptBufferCoordsY, RvDepthBuffer.defaultDepthBufferFormat, pointQuality);
	}
	
	/**
	 * Write the given distance to this image at the given buffer coordinates.
	 * @param img the depth buffer image to write to.
	 * @param distanceMeters
	 * @param deptBufferCoordsX
	 * @param deptBufferCoordsY
	 * @param depthBufferFormat
	 * @param pointQuality
	 * @return the written ARGB value, or 0 if nothing was written.
	 */
	public static int setDepthPixel(
			@NotNull BufferedImage img, 
			final double distanceMeters, 
			final double deptBufferCoordsX, 
			final double deptBufferCoordsY, 
			final DepthBufferVersion depthBufferFormat,
			final DepthBufferPointQuality pointQuality) {
		final RvDepthPixel pixel = new RvDepthPixel(depthBufferFormat, distanceMeters, img.getWidth(), img.getHeight());
		return pixel.calcAndSetPixel(img, deptBufferCoordsX, deptBufferCoordsY, depthBufferFormat, pointQuality);
	}

	/**
	 * Create a depth pixel value using standard format and standard point quality.
	 * @param distanceMeters
	 * @param deptBufferCoordsX
	 * @param deptBufferCoordsY
	 * @param depthBufferFormat
	 * @return the ARGB value.
	 */
	public static int createDepthPixel( 
			final DepthBufferVersion depthBufferFormat,
			final double distanceMeters, 
			final double deptBufferCoordsX, 
			final double deptBufferCoordsY,
			final int bufferW, 
			final int bufferH
			) {
		final RvDepthPixel pixel = new RvDepthPixel(depthBufferFormat, distanceMeters, bufferW, bufferH);
		// This overload always encodes with the default format and STANDARD quality, whatever
		// format was passed for the distance split.
		return pixel.calcPixel(deptBufferCoordsX, deptBufferCoordsY, 
				RvDepthBuffer.defaultDepthBufferFormat, RvDepthBuffer.DepthBufferPointQuality.STANDARD );
	}

	/** Create a depth pixel using given format */
	public static int createDepthPixel(
			final double distanceMeters, 
			final double deptBufferCoordsX, 
			final double deptBufferCoordsY,
			final int bufferW, 
			final int bufferH,
			final DepthBufferVersion depthBufferFormat,
			final DepthBufferPointQuality pointQuality
			) {
		final RvDepthPixel pixel = new RvDepthPixel(depthBufferFormat, distanceMeters, bufferW, bufferH);
		return pixel.calcPixel(deptBufferCoordsX, deptBufferCoordsY, 
				depthBufferFormat, pointQuality );
	}

	/**
	 * Create a depth pixel as RGB int using this depth,
	 * using standard format and standard point quality.
	 * @param cATilde
	 * @param rATilde
	 * @return the ARGB value.
	 */
	public int calcARGB(final double cATilde, final double rATilde  ) {
		return calcARGB(cATilde, rATilde, RvDepthBuffer.defaultDepthBufferFormat, RvDepthBuffer.DepthBufferPointQuality.STANDARD);
	}

	/**
	 * Create a depth pixel as RGB int using this depth.
	 * @param cATilde
	 * @param rATilde
	 * @param depthBufferFormat
	 * @param pointQuality
	 * @return the ARGB value.
	 */
	public int calcARGB(
			final double cATilde, 
			final double rATilde, 
			final DepthBufferVersion depthBufferFormat,
			final DepthBufferPointQuality pointQuality) {

		m_cAtilde = cATilde;
		m_rAtilde = rATilde;
		// Fractions are truncated to tenths, so each sits in one decimal digit from 0 to 9 while
		// the fraction lies in [0, 1).
		final int cATilde10 = (int)(10*m_cAtilde);
		final int rATilde10 = (int)(10*m_rAtilde);
		// Red is a decimal packing, so it only stays within a byte while the high part is 0 or 1
		// (at most 199); a larger high part would spill into the alpha bits.
		final int compR = m_R100 * 100 + cATilde10 * 10 + rATilde10;
		// Alpha carries the quality code for the format, red the packed high part and fractions,
		// green the middle part, blue the low part.
		m_iARGB = pointQuality.getVal(depthBufferFormat) << 24 | compR << 16 | m_R10 << 8 | m_R1;

		return m_iARGB;
	}

	/**
	 * Calculates the ARGB value for the given buffer coordinates and, if an image is given,
	 * writes it there. Coordinates outside the buffer give 0.
	 */
	private int calcAndSetPixel(
			BufferedImage img, 
			final double deptBufferCoordsDoubleX, 
			final double deptBufferCoordsDoubleY,
			DepthBufferVersion depthBufferVersion, 
			DepthBufferPointQuality pointQuality) {
		// A pixel built without a buffer size has width -1 and can never be placed.
		if (m_iWidth <1) return 0;
		m_iARGB = 0;
		
		int iCol, iRow;
		if (pointQuality==null) pointQuality = DepthBufferPointQuality.STANDARD; 

		// Checked before the bounds so an overlong distance never reaches calcARGB.
		if (m_R100 > 1) return 0; // distance too large to encode

		// Flooring keeps the fractions in [0, 1), so coordinates in (-1, 0) land in column or row -1
		// and fall outside the buffer.
		iCol = (int) Math.floor(deptBufferCoordsDoubleX);
		iRow = (int) Math.floor(deptBufferCoordsDoubleY);

		final double cATilde = deptBufferCoordsDoubleX - iCol;
		final double rATilde = deptBufferCoordsDoubleY - iRow;
		
		// Out-of-range cells leave the image untouched and return 0, the same value as a failed
		// encode.
		if ((iRow < 0) 		|| (iRow >= m_iHeight) || (iCol < 0)	|| (iCol >= m_iWidth) ) {
			return m_iARGB = 0;
		}
		m_iARGB = calcARGB(cATilde, rATilde, depthBufferVersion, pointQuality);
		if (img!=null) img.setRGB(iCol, iRow, m_iARGB);

		return m_iARGB;
	}

	public int calcPixel(
			final double deptBufferCoordsDoubleX, 
			final double deptBufferCoordsDoubleY, 
			DepthBufferVersion depthBufferVersion, 
			DepthBufferPointQuality pointQuality) {

		return calcAndSetPixel(
				null, deptBufferCoordsDoubleX, deptBufferCoordsDoubleY, 
				depthBufferVersion, pointQuality);
	}

	/**
	 * Write this distance to image at given buffer coordinates.
	 */
	public void setPixel(
			BufferedImage img, 
			final double deptBufferCoordsDoubleX, 
			final double deptBufferCoordsDoubleY, 
			DepthBufferVersion depthBufferVersion, 
			DepthBufferPointQuality pointQuality) {

		calcAndSetPixel(
				img, deptBufferCoordsDoubleX, deptBufferCoordsDoubleY, 
				depthBufferVersion, pointQuality);
	}

	/**
	 * Get distance in meters from the red, green and blue components.
	 * @param ARGB pixel value to read distance from.
	 * @param depthBufferVersion
	 * @return the distance in meters.
	 */
	public static float getPixelDistance(int ARGB, DepthBufferVersion depthBufferVersion) {
		int compR =         RvUtilImage.getChannel(ARGB, CHANNEL.RED);
		int compG =         RvUtilImage.getChannel(ARGB, CHANNEL.GREEN);
		int compB =         RvUtilImage.getChannel(ARGB, CHANNEL.BLUE);
		
		switch (depthBufferVersion) {
		  default: 
			// Only the hundreds digit of red carries distance; the tens and ones hold sub-pixel
			// fractions and are dropped here.
			int R100    = compR /100;
			return (float)(R100 * range2bytes + compG * range1byte + compB) / 1000;
		}
	}
	
	/**
	 * Convert from spherical coordinates (radians!) to 3D position vector on unit sphere.
	 * @param theta angle in the XY plane from the x axis.
	 * @param phi angle from the XY plane towards the z axis.
	 * @return the point on the unit sphere.
	 */
	public static Point3f sphericalCoordinatesToCartesianCordinatesOnUnitSphere(float theta, float phi) {
		float ct = (float) Math.cos(theta);
		float cp = (float) Math.cos(phi);
		float st = (float) Math.sin(theta);
		float sp = (float) Math.sin(phi);
		// Example: theta 0, phi 0 gives (1, 0, 0); phi pi/2 gives the z axis whatever theta is.
		return new Point3f(ct*cp, st*cp, sp);
	}
}
