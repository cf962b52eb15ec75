package deviation;

import algo.primitives.IRvPolygonCalculator;

import app.site.RvTransformations;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;
import tuples.Points.Point2f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.images.RvGradiantPalette;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * Deviation map structure, to be used for image production illustrating the deviation for each part of an analyzed element
 */
public class RvDeviationMap 
{	
	/**
	 * Voxel counts by category plus the maps of the analysed element; the integer keys are
	 * compared to face indices by the code building it.
	 */
	public static record DeviationResult(int nbVoxelsUnderTolerance, int nbVoxelsOuterLimit, int nbVoxelsDeviants, Map<Integer, RvDeviationMap> deviationMaps) { };

	// margin in the image to avoid clamps
	private static final int hs = 1;
	
	// parameters for eliminating isolated voxels
	private static final float isolationRatio = 0.3f;
	private static final int nbIterationsForIsolation = 2;
	
	// margin in final picture
	private static final int marginPix = 1;
	
	// size of maps for no info regions
	private static final int sizeNoInfo = 10;

	//=============================================== Variables
	
	// color to be used when there is no info in map
	private static int colNoInfo = 0x787878;
	
	/**
	 * Palette used to colour each pixel from its deviation value.
	 */
	public static final RvGradiantPalette defaultOffsetPalette = new RvGradiantPalette(0.01f);

	/**
	 * Set when the polygon is missing or invalid; the map then is a fixed 10x10 grid that receives
	 * no records.
	 */
	private boolean m_isNoInfo;

	// related face
	private int m_faceIndex;
	
	// position in resulting container
	private final Point2i m_startPositionInContainer = new Point2i(); 
	// dimensions
	private final int m_width;
	private final int m_height;
	// deviation values to represent, for each pixel
	private float[] m_deviationMap;
	// precision of the deviation map
	private float m_precision;
	
	// probe points coordinates in local polygon plane
	private float m_umin;
	private float m_vmin;
	// referential applied
	private IRvPolygonCalculator m_polyParam;
	
	private Mat4d m_matDataToInner;
	private Mat4d m_matInnerToData;

	
	//=============================================== Getters / Setters
	
	public int getFaceIndex() {
		return m_faceIndex;
	}

	public void setFaceIndex(int index) {
		m_faceIndex = index;
	}
	
	public Point2i getStartPositionInContainer() {
		return m_startPositionInContainer;
	}
	
	public void setStartPositionInContainer(int x, int y) {
		m_startPositionInContainer.set(x,y);
	}

	public int getWidth(boolean bWithMargin)
	{
		return m_width + (bWithMargin ? 2*marginPix : 0);
	}
	public int getHeight(boolean bWithMargin)
	{
		return m_height + (bWithMargin ? 2*marginPix : 0);
	}
	public float getDeviation(int i)
	{
		return m_deviationMap[i];
	}
	
	public IRvPolygonCalculator getPolygonParameters() {
		return m_polyParam;
	}
	
	public Mat4d getMatDataToInner() {
		return m_matDataToInner;
	}

	public Mat4d getMatInnerToData() {
		return m_matInnerToData;
	}

	//=============================================== Methods
	
	/**
	 * Create a "no info" deviation map
	 */
	public static RvDeviationMap createDeviationMapNoInfo()
	{
		// No polygon and no matrix give a no-info map; a precision of 1 avoids the zero fallback
		// path.
		RvDeviationMap deviationMapNoInfo = new RvDeviationMap(null, null, null, Double.POSITIVE_INFINITY, 1);
		return deviationMapNoInfo;
	}

	/**
	 * Deviation map creation to represent the deviation of a 3D item to an "ideal" representation included in the poly parameter
	 * @param neighbors	neighbor items used to compute the deviation
	 * @param polyParam	parameters of the polygon representing an ideal
	 * @param matToInner	matrix used to turn dataset points to subsampled representation
	 * @param deviationLimit	limit for deviation analysis
	 * @param precision	to compute maximal height & width of the map
	 */
	public RvDeviationMap(List<IRvSpatialIndexingRecord> neighbors, 
			IRvPolygonCalculator polyParam, Mat4d matToInner, double deviationLimit, float precision)
	{
		m_polyParam = polyParam;
		
		boolean bValidPoly = isValidPoly();
		if(!bValidPoly)
			m_isNoInfo = true;

		// compute min values
		m_umin = bValidPoly ? polyParam.getMinU() : 0;
		m_vmin = bValidPoly ? polyParam.getMinV() : 0;
		
		// A non-positive precision would make the dimensions below infinite or negative, so 1 is
		// used instead.
		m_precision = precision<=0 ? 1 : precision;
		
		// compute image dimension
		float umax = bValidPoly ? polyParam.getMaxU() : 1;
		float vmax = bValidPoly ? polyParam.getMaxV() : 1;
		// Cells cover precision-wide steps along u; for example a span of 0.25 at precision 0.1
		// gives ceil(2.5) = 3 columns.
		m_width = m_isNoInfo ? sizeNoInfo : (int) Math.ceil((umax - m_umin)/m_precision);
		m_height = m_isNoInfo ? sizeNoInfo : (int)Math.ceil((vmax - m_vmin)/m_precision);
		m_deviationMap = new float[m_width*m_height];
		// Infinity marks a cell with no measured deviation yet; addRecord only keeps values lower
		// than the current one, and compile and image building treat infinity as empty.
		for(int i=0; i<m_deviationMap.length; i++)
			m_deviationMap[i] = Float.POSITIVE_INFINITY;
		
		m_matDataToInner = matToInner;
		if(m_matDataToInner!=null)
		{
			// The inverse is computed on a copy so the supplied matrix stays unchanged.
			m_matInnerToData = new Mat4d(m_matDataToInner);
			m_matInnerToData.invert();
		}
	
		// compute deviation field
		if(!RvUtil.isNullOrEmpty(neighbors))
		{
			for(var rec : neighbors)
				addRecord(rec, deviationLimit);
		}
	}

	private boolean isValidPoly()
	{
		if(m_polyParam==null || !m_polyParam.isValid())
			return false;
		return true;
	}

	
	/**
	 * Compute the coordinates of texture to assign to a part of geometry 
	 * @param Pinner	coordinates in internal representation (subsampled cloud)
	 * @param containerWidth	width of container image
	 * @param containerHeight	height of container image
	 */
	public Point2f getTextureProjectionCoordinates(@NotNull Point3d Pinner, int containerWidth, int containerHeight)
	{
		// coordinates of the top-left corner of map, relative to container
		double x0 = m_startPositionInContainer.x;
		double y0 = m_startPositionInContainer.y;

		double ix = 0, iy = 0;
		// Points of a no-info map all map to its centre, so the whole face takes one uniform
		// colour.
		if(!isValidPoly() || m_isNoInfo)
		{
			// center of the no info map
			ix = sizeNoInfo/2;
			iy = sizeNoInfo/2;
		}
		else
		{
			// compute position (u,v) of local point
			RvCartesianSystem cartesian = m_polyParam.getCartesian();
			double u = cartesian.getLocalX(Pinner);
			double v = cartesian.getLocalY(Pinner);
			
			// compute coordinates relative to map, ultimately we must inverse the v axis because what is at bottom in 3D corresponds to top in image
			ix = marginPix + (u - m_umin)/m_precision;
			float vmax = m_polyParam.getMaxV();
			// v is measured down from vmax because the image rows are flipped relative to the 3D v
			// axis; the margin shifts both axes by one pixel.
			iy = marginPix + (vmax - v)/m_precision;
		}

		// dimension of container
		int width = containerWidth>0 ? containerWidth : m_width;
		int height = containerHeight>0 ? containerHeight : m_height;
		
		float coordTx = (float)(x0 + ix)/ width;
		float coordTy = (float)(y0 + iy)/ height;
		
		// returns
		return new Point2f(coordTx, 1f - coordTy);
	}
	
	
	/**
	 * Methods to add a record to deviation map
	 * @param rec
	 * @param deviationLimit
	 * @return index in pixel table, -1 if the record is not retained
	 */
	public int addRecord(@NotNull IRvSpatialIndexingRecord rec, double deviationLimit)
	{
		if(!isValidPoly() || m_isNoInfo)
			return -1;
		double scaleToInner = m_matDataToInner!=null ? m_matDataToInner.getScale() : 1;
		
		RvCartesianSystem cartesian = m_polyParam.getCartesian();
		
		// The limit is given in data units and converted to the inner scale so it can be compared
		// with inner coordinates.
		double threshold = scaleToInner*deviationLimit;
		
		
		// compute position (u,v) of local point
		Point3d Pinner = m_matDataToInner!=null ? RvTransformations.getTransformedPoint(rec.getCoordsD(), m_matDataToInner) : rec.getCoordsD();
		
		double pu = cartesian.getLocalX(Pinner);
		double pv = cartesian.getLocalY(Pinner);
		double pn = cartesian.getLocalZ(Pinner);
		
		// Points farther than the limit from the polygon plane are ignored, so they never reach
		// the map.
		if(Math.abs(pn) > threshold)
			return -1;
		
		// get closest surface point to (u,v)
		Pair<IRvMutableSpatialIndexingRecord, Double> surfelAndDistUV = m_polyParam.getClosestDistanceAndRelatedSurfaceElementUV(pu, pv);
		IRvMutableSpatialIndexingRecord surfelUV = surfelAndDistUV!=null ? surfelAndDistUV.getKey() : null;
		if(surfelUV == null)
			return -1;
		// The value is a squared distance in the plane and is added to the squared normal offset
		// below.
		double squareDistUV = surfelAndDistUV.getValue(); 
		
		
		// compute coordinates relative to map
		double u =  surfelUV.getXD();
		double v = surfelUV.getYD();
		// The cell is chosen from the closest surface element, not from the raw point, so points
		// just outside the surface still land on the element nearest to them.
		int ic = (int)Math.floor((u - m_umin)/m_precision);
		if(ic<0 || ic >=m_width)
			return -1;
		int ir = (int)Math.floor((v - m_vmin)/m_precision);
		if(ir<0 || ir >=m_height)
			return -1;
		
		// record distance if lower than previous min value
		int index = ir*m_width + ic;
		// The stored value is a distance in data units, so scaling it to inner units and squaring
		// it compares with the squared new distance; infinity always loses.
		double currSignedD2 = m_deviationMap[index] * scaleToInner;
		double currD2 = currSignedD2*currSignedD2;
		float d2 = (float)squareDistUV;
		// Early exit: if the in-plane part alone already exceeds the current value, the full
		// distance can only be larger.
		if(d2>currD2)
			return -1;
		
		d2 += (float)(pn*pn);
		if(d2>currD2)
			return -1;
		
		// The kept distance is converted back to data units by dividing by the inner scale; being
		// a square root it is never negative.
		m_deviationMap[index] = (float)Math.sqrt(d2) / (float)scaleToInner;
		
		return index;
	}
	
	/**
	 * Compile deviation map: erase isolated pixels and extend deviation to pixels among valid one
	 */
	public void compile()
	{
		// Invalid maps only hold the no-info grid and are left untouched.
		if(!isValidPoly())
			return;
		
		// deal with isolated
		int size = m_width*m_height;
		boolean[] flags = new boolean[size];
		boolean[] isolatedFlags = new boolean[size];
		for(int i=0; i<size; i++)
		{
			if(m_deviationMap[i] != Float.POSITIVE_INFINITY)
				flags[i] = true;
			isolatedFlags[i] = false;
		}
		
		int neighborhoodSize = 8;
		// 0.3 x 8 = 2.4, truncated to 2: a filled cell needs at least 2 filled neighbours among
		// its 8 to survive.
		int nbIsolationThreshold = Math.max((int)(isolationRatio*neighborhoodSize), 1);
		// compute isolated flags
		for(int iter=0; iter<nbIterationsForIsolation; iter++)
		{
			for(int ic=0; ic<m_width; ic++)
			{
				for(int ir=0; ir<m_height; ir++)
				{
					int index = ir*m_width + ic;
					if(flags[index])
					{
						int nb = 0;
						for(int ix = -1; ix<=1; ix++)
						{
							// deal with non-accessible neighbors
							int iCol = ic + ix;
							if(iCol<0 || iCol >= m_width)
								continue;
							
							for(int iy = -1; iy<=1; iy++)
							{
								if(ix == 0 && iy == 0)
									continue;
								
								// deal with non-accessible neighbors
								int iRow = ir + iy;
								if(iRow<0 || iRow >= m_height)
									continue;
								
								int ind2 = iRow*m_width + iCol;
								if(flags[ind2])
									nb++;
							}
						}
						
						// check contiguity
						if(nb < nbIsolationThreshold)
							isolatedFlags[index] = true;
					}
				}
			}
			for(int i=0; i<size; i++)
			{
				if(isolatedFlags[i])
				{
					m_deviationMap[i] = Float.POSITIVE_INFINITY;
					flags[i] = false;
				}
			}
		}

		// --- smudge to fill non-valid pixels
		
		boolean bSmudge = true;
		if(bSmudge)
		{
			for(int ic=0; ic<m_width; ic++)
			{
				for(int ir=0; ir<m_height; ir++)
				{
					int index = ir*m_width + ic;
					// Empty cells take the mean of their filled neighbours when at least the
					// isolation threshold of them is filled. Filled flags are not updated, so
					// newly filled cells do not feed their neighbours in this pass.
					if(!flags[index])
					{
						double dmean = 0;
						int nb = 0;
						for(int ix = -1; ix<=1; ix++)
						{
							// deal with non-accessible neighbors
							int iCol = ic + ix;
							if(iCol<0 || iCol >= m_width)
								continue;
							
							for(int iy = -1; iy<=1; iy++)
							{
								if(ix == 0 && iy == 0)
									continue;
								
								// deal with non-accessible neighbors
								int iRow = ir + iy;
								if(iRow<0 || iRow >= m_height)
									continue;
	
								// accumulate deviations of valid neighbors
								int ind2 = iRow*m_width + iCol;
								if(flags[ind2])
								{
									dmean += m_deviationMap[ind2];
									nb++;
								}
							}
						}
						if(nb >= nbIsolationThreshold)
							m_deviationMap[index] = (float)dmean/nb;
					}
				}
			}
		}
		
	}
	
	/**
	 * Compute an image (with margin) representing the deviation map
	 * @param deviationTolerance
	 * @param deviationLimit
	 * @return the image, or null if the map is empty
	 */
	public BufferedImage getDeviationImage(double deviationTolerance, double deviationLimit)
	{
		int widthWithMargin = getWidth(true);
		int heightWithMargin = getHeight(true);
		int size = widthWithMargin*heightWithMargin;
		
		// The margins make size positive for any map; the check guards arrays that were never
		// allocated.
		if(m_deviationMap==null || size==0)
			return null;
		
		// format image
		BufferedImage bimg = new BufferedImage(widthWithMargin, heightWithMargin, BufferedImage.TYPE_INT_RGB);

		// fill image
		int alpha = 0xFF;
		// The one-pixel border is never written and stays black, the default of a new RGB image.
		for(int ix = hs; ix < widthWithMargin-hs; ix++)
		{
			int ixNoMargin = ix - hs;
			for(int iy = hs; iy< heightWithMargin-hs; iy++)
			{
				int iyNoMargin = iy - hs;
				// access value
				int indexMap = iyNoMargin*m_width + ixNoMargin;
				
				// change y reference because v axis is inversed in image
				int iCol = ix;
				// Rows are flipped so that high v values appear at the top of the image.
				int iRow = heightWithMargin -1 - iy;
				
				float offset = m_deviationMap[indexMap];
				
				float offsetAbs = Math.abs(offset);
				// Empty cells and deviations beyond the limit are drawn in the neutral grey rather
				// than a palette colour.
				if(offset == Float.POSITIVE_INFINITY || offsetAbs > deviationLimit)
				{
					bimg.setRGB(iCol, iRow, colNoInfo);
				}
				else
				{
					Color colRGB = defaultOffsetPalette.getColor(offset);
					// The alpha byte has no effect on a TYPE_INT_RGB image, which stores only red,
					// green and blue.
					int col = alpha<<24 | colRGB.getRed()<<16 | colRGB.getGreen()<<8 | colRGB.getBlue();
					bimg.setRGB(iCol, iRow, col);
				}
			}
		}
		
		return bimg;
	}
}
