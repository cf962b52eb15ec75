/*
 * Segments a panoramic depth buffer pixel by pixel. It fits a surface normal to each point from
 * its depth-buffer neighbours and measures how far those neighbours rise above or sink below the
 * tangent plane. It then packs per-pixel flags (flat, convex, concave, possible cylinder or line,
 * floor, ceiling, border) into an int status buffer. All per-pixel buffers share one layout: depth
 * rows m_normalPanoFirstRowIncluded..m_normalPanoLastRowIncluded in row-major order, reached
 * through getNormalIndex. calculateNormals builds gradients, an altitude histogram, a topology
 * grid of smooth connected regions, normals, slopes and flags, then runs optional border and
 * refinement passes; the Path constructor instead reloads saved normals and axis vectors and
 * rebuilds the rest.
 */
package algo.segmentation;

import algo.gen.RvAlgo;

import app.project.RvProject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.apache.commons.io.FileExistsException;
import org.jogamp.java3d.loaders.ParsingErrorException;

import pov.LocImageType;
import pov.LocatorHelper;
import pov.RvLocator;
import pov.panoramic.PanoLocParams;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.RvUtilPano;

import resource.IOwner;
import resource.ResourceManager;
import resource.RvDepthBuffer;
import resource.RvDepthBuffer.DepthBufferPointQuality;
import resource.RvDepthBuffer.DepthBufferVersion;
import resource.RvDepthBufferPano;
import resource.RvUtilDepthBufferPano;

import rv3D.NotNull;

import tuples.Matrices;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvMutable;
import util.RvUtilFile;
import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.graphics.RvColorHelper;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.picking.RvNormalTool;
import util.picking.RvNormalTool.NormalStorageMode;
import util.pointcloud.RvPointCloudNormalCalculator;

import lorranix.RegionContainer;

/**
 * Holds one panorama's depth buffer plus parallel per-pixel buffers. An instance built from a
 * resource pack has empty buffers until calculateNormals succeeds; one built from a data folder is
 * fully computed by its constructor.
 */
public class RvPanoramicSegmentationHelper
{	
	//storage of data in an integer
	private static final int segStorage_nbBits_formId = 16; // >>16
	/**
	 * Packed segmentation pixels put the topology form id in the high 16 bits and the status flags
	 * in the low 16 bits; every status bit defined below sits at position 8 or lower, so status
	 * fits.
	 */
	private static final int segStorage_nbBits_status  = 16;  // & 0xffff
	
	/**
	 * Decoding masks each half to 16 bits, so only form ids 0..65535 survive a write and read back
	 * through getFormIdFromSegmentationPacked.
	 */
	private static final int segStorage_mask_formId   = 0xffff; //>>16  answer in 0->65535
	private static final int segStorage_mask_status  = 0xffff;
		
	/**
	 * Values returned by getSurfaceType; they are turned into the
	 * FIELD_isFlat/isConvex/isConcave/isSurfaceUnknown status bits by getFlatCylinderLineFlags.
	 */
	public static final int SURFACE_TYPE_UNKNOWN  = -1;
	public static final int SURFACE_TYPE_FLAT     = 0;
	public static final int SURFACE_TYPE_CONVEX   = 1;
	public static final int SURFACE_TYPE_CONCAVE  = 2;
	
	private final static double neighborhoodRadiusMax = 0.5; //m
	private final static double neighborhoodRadiusMin = 0.03;
	
	/**
	 * When true, neighbour searches keep only pixels whose topology-grid cell lies in the same
	 * connected form as the pivot, and a pivot outside any form gets no neighbours at all.
	 */
	private static boolean SETTING_ONLY_KEEP_CONNECTED_POINTS = true;
	
	/**
	 * Bit positions inside a status int, passed to setField; the FIELD_ masks below are 1 shifted
	 * by these positions.
	 */
	private static final byte FIELD_INDEX_isFlat = 0;
	private static final byte FIELD_INDEX_isConvex = 1;
	private static final byte FIELD_INDEX_isConcave = 2;
	private static final byte FIELD_INDEX_isSurfaceUnknown = 3;
	private static final byte FIELD_INDEX_isPossibleCylinder = 4;
	private static final byte FIELD_INDEX_isPossibleLine = 5;
	private static final byte FIELD_INDEX_isCeiling = 6;
	private static final byte FIELD_INDEX_isFloor = 7;
	private static final byte FIELD_INDEX_isBorder = 8;
	
	/**
	 * Masks for testing status ints; several can be ORed, e.g. a flat floor pixel has status
	 * FIELD_isFlat | FIELD_isFloor = 1 | 128 = 129.
	 */
	public static final int FIELD_isFlat = 1 << FIELD_INDEX_isFlat;
	public static final int FIELD_isConvex = 1 << FIELD_INDEX_isConvex;
	public static final int FIELD_isConcave = 1 << FIELD_INDEX_isConcave;
	public static final int FIELD_isSurfaceUnknown = 1 << FIELD_INDEX_isSurfaceUnknown;
	public static final int FIELD_isPossibleCylinder = 1 << FIELD_INDEX_isPossibleCylinder;
	public static final int FIELD_isPossibleLine = 1 << FIELD_INDEX_isPossibleLine;
	public static final int FIELD_isFloor = 1 << FIELD_INDEX_isFloor;
	public static final int FIELD_isCeiling = 1 << FIELD_INDEX_isCeiling;
	public static final int FIELD_isBorder = 1 << FIELD_INDEX_isBorder;
	
	/**
	 * A ratio of 0 keeps every row; calculateNormals drops ratio*H rows at the top and at the
	 * bottom of the panorama.
	 */
	private final static double zenithNadirAreaRatioDefault = 0.0; 

	/**
	 * Minimum neighbour count for a local normal fit and for the cylinder-axis fit in
	 * calculateUBuffer_UsingNormals.
	 */
	private final static int normalCalculationNeighborsMinRequired = 10;
	
	/**
	 * Bounds handed to RvUtilDepthBufferPano.getStencilHalfSize, so each stencil half size stays
	 * between 5 and 10 pixels.
	 */
	public final static int stencilMaxHalfSize = 10;
	public final static int stencilMinHalfSize = 5;
	
	private static final double voxelSizeAt1m = 0.001;  // rayon d'un voxel a 1 m en m
	private static final double voxelSizeMaxAllowed = 0.01; 
	private static final double voxelSizeMinAllowed = 0.003; 
	
	/**
	 * Tolerance used by magnetizeVector when snapping axis vectors to 0 or to a coordinate axis.
	 */
	private static final double epsilonDualCoord = 0.0001;
	
	/**
	 * refineSegmentation only keeps possible-cylinder pixels whose absolute Gauss radius lies
	 * within these bounds, in meters.
	 */
	private static final double gaussRadiusMaxAllowed = 2.0;
	private static final double gaussRadiusMinAllowed = 0.02;
	
	/**
	 * A cylinder pixel is kept when its radius differs from the mean radius of its 5x5 window by
	 * less than 40% of its own radius.
	 */
	private static final double percentGaussRadius = 0.4;
	
	/**
	 * A non-flat pixel becomes a possible line when its neighbour count is below 15% of its
	 * stencil cells, e.g. 121 cells give a limit of 18.15.
	 */
	private static final double fillRatioLimitForLine = 0.15;  // pour considérer la zone de recherche comme une ligne
	
	/**
	 * Null until computeTopologyGrid has run with a gradient buffer.
	 */
	public RvGrid2D getTopologygGrid() { return m_topologygGrid; }

	/**
	 * Depth buffer of type m_dbType taken from the pack; all buffer widths and heights come from
	 * it.
	 */
	@NotNull private final RvDepthBufferPano m_depthBuffer; 	
	/**
	 * Unit normals per band pixel, oriented towards the scanner; null where no fit was possible.
	 */
	private Vector3d[] m_normalPanoBuffer;
	/**
	 * Per pixel (zminNormalized, zmaxNormalized) from getSlopeAndGaussRadius, i.e. the lowest and
	 * highest neighbour offset along the normal divided by the neighbourhood diameter.
	 */
	private Vector2d[] m_slopeBuffer;
	/**
	 * Radius of the circle fitted through the neighbourhood; 0 unless the presumed surface was
	 * convex or unknown.
	 */
	private double[] m_gaussRadiusBuffer;
	/**
	 * Per-pixel cylinder axis direction, filled by calculateUBuffer_UsingNormals or loaded from
	 * the U image.
	 */
	private Vector3d[] m_uBuffer;
	
	/**
	 * True only once an axis buffer has been computed or loaded;
	 * refineSegmentationWithDualNormalsWhenAvailable does nothing otherwise.
	 */
	private boolean m_uBufferIsValid = false;
	
	/**
	 * Depth change per pixel to the next valid column and row, from calculateGradient; -1 where
	 * the depth is zero.
	 */
	private double[] m_gradientBuffer;
	
	/**
	 * Grid with one 1x1 cell per depth pixel; cells of smooth pixels are grouped into connected
	 * forms used for neighbour filtering and border detection.
	 */
	private RvGrid2D m_topologygGrid;
	
	/**
	 * Fit score per pixel; smaller is better, as round(log10(1/score)) >= 7 marks the pixel flat,
	 * e.g. a score of 1e-7 gives 7.
	 */
	private double[] m_normalPanoScoreBuffer;
	/**
	 * First and last depth rows covered by the per-pixel buffers; -1 when nothing has been
	 * computed.
	 */
	private int m_normalPanoFirstRowIncluded;
	private int m_normalPanoLastRowIncluded;
	/**
	 * Number of band rows, so every per-pixel buffer holds width * m_normalPanoH entries.
	 */
	private int m_normalPanoH;
		
	/**
	 * Status bits per band pixel, written through setField with the FIELD_INDEX_ positions.
	 */
	private int[] m_statusBuffer;
	
	@NotNull private final RvPanoResourcePack m_pack;

	/**
	 * Depth buffer resolution used by default; the Path constructor may replace it from the dbtype
	 * tag.
	 */
	private LocImageType m_dbType = LocImageType.Z2_RES_DEPTH;
	/**
	 * Fraction of rows ignored at the zenith and at the nadir by calculateNormals.
	 */
	private double m_zenithNadirAreaRatio = zenithNadirAreaRatioDefault; 
	
	private static boolean bUseTopoGrid = false;
	/**
	 * Base neighbourhood radius in meters; axis searches use 2x or 5x this value.
	 */
	private static double neighborhoodRadius = 0.05; //m	
	private static double axisUSearchLongiligneRatio = 0.5;
	/**
	 * Normalized height spread below which getSurfaceType calls a neighbourhood flat.
	 */
	private static double slopeThresholdNormalized = 0.015;
	
	/**
	 * Histogram of point counts per altitude step, built by calculateAltitudeHistogram.
	 */
	private RvHistogram m_altitudeHistogram;
	/**
	 * Lowest and highest altitude step indices seen; the histogram array is offset by the minimum.
	 */
	private int m_altitudeStepIndexAbsoluteMin = Integer.MAX_VALUE;
	private int m_altitudeStepIndexAbsoluteMax = Integer.MIN_VALUE;
	/**
	 * Altitude step of 25 mm; a point at y = 1.23 m falls into step (int)(1.23 / 0.025) = 49.
	 */
	private double m_altitudeStep = 25 / 1000.0;
	
	/**
	 * Pixels whose gradient reaches 0.05 are left out of the topology grid, and forms with fewer
	 * than 20 cells are pruned.
	 */
	private static final double topologyGridGradiantThreshold = 0.05;
	private static final int topologyGridNbCellsMinPerForm = 20;
	
	/**
	 * The locator supplies the position and the depth-to-data matrix used for absolute altitudes.
	 */
	protected final RvLocator getLocator() {
		return m_pack.getLocator();
	}
	
	/**
	 * Builds a helper for a pack's panorama; all per-pixel buffers stay null until
	 * calculateNormals succeeds.
	 */
	public RvPanoramicSegmentationHelper(@NotNull RvPanoResourcePack pack)
	{
		m_pack = Objects.requireNonNull(pack, "Pack cannot be null");
		
		m_normalPanoBuffer = null;
		m_normalPanoScoreBuffer = null;
		m_statusBuffer = null;
		m_slopeBuffer = null;
		m_gaussRadiusBuffer = null;
		m_uBuffer = null;
		m_gradientBuffer = null;
		m_normalPanoFirstRowIncluded = -1;
		m_normalPanoLastRowIncluded = -1;
		m_normalPanoH = -1;
		m_altitudeHistogram = null;
		//
		IOwner<BufferedImage> owner = IOwner.garbageLinked(this);
		//
		getLocator().addOwner(owner);	
		// The owner from IOwner.garbageLinked(this) is registered with the locator and then used
		// to request the depth buffer, so the buffer request is tied to this helper.
		m_depthBuffer = m_pack.getDepthBuffer(m_dbType, owner, true);
		
	}
	
	@SneakyThrows
	public RvPanoramicSegmentationHelper(@NotNull Path dataPath) throws FileExistsException
	{
		Objects.requireNonNull(dataPath);
		// 1) read seginfo.txt file
		Path seginfopath = dataPath.resolve("seginfo.txt");
		// A missing seginfo.txt is reported with FileExistsException before anything else is read.
		File f = seginfopath.toFile();
		if (!f.exists())
			throw new FileExistsException();
		//
		String normalFilename = null;
		String normalScoreFilename = null;
		String slopeFilename = null;
		String UFilename = null;
		// Normals are decoded in FULL mode unless a normalstoragemode tag says otherwise.
		RvNormalTool.NormalStorageMode storageMode = RvNormalTool.NormalStorageMode.FULL;
		String locatorDirStr = null;
		String locatorFilenameStr = null;
		//
		try(InputStream fis = new FileInputStream(f); Reader theReader = new InputStreamReader(fis); BufferedReader bufferedReader = new BufferedReader(theReader);)
		{
			// Each line is "tag :: value" or a bare tag; the last occurrence of a tag wins.
			String line;
			String tag="";
			String dataStr="";
			while((line = bufferedReader.readLine()) != null)
			{
				// parse tag / content
				if(line.contains("::"))
				{
					// "dbtype :: Z_RES_DEPTH" splits into "dbtype " and " Z_RES_DEPTH", both
					// trimmed; a line ending in "::" yields only one element, so reading
					// tmpSplit[1] fails and the whole parse is reported as failed.
					String[] tmpSplit = line.split("::");
					tag = tmpSplit[0].trim();
					dataStr = tmpSplit[1].trim();
				}
				else
				{
					tag = line.trim();
					dataStr = "";
				}
				// Blank lines and lines starting with "::" are skipped.
				if(tag.equals("")) continue;
				// Tags are matched case-insensitively; tags not listed here are ignored.
				switch(tag.toLowerCase())
				{
				case "locatordir":
					locatorDirStr = dataStr.trim();
					break;
				case "locfilename":
					locatorFilenameStr = dataStr.trim();
					break;
				case "zenithnadirarearatio":
					m_zenithNadirAreaRatio = Double.parseDouble(dataStr.trim());
					break;
				case "normalpanofirstrowincluded":
					m_normalPanoFirstRowIncluded = Integer.parseInt(dataStr.trim());
					break;
				case "normalpanolastrowincluded":
					m_normalPanoLastRowIncluded = Integer.parseInt(dataStr.trim());
					break;
				// Any value other than the two listed selects HIGH_RES_DEPTH.
				case "dbtype":
					switch(dataStr.trim())
					{
					case "Z2_RES_DEPTH": m_dbType = LocImageType.Z2_RES_DEPTH; break;
					case "Z_RES_DEPTH": m_dbType = LocImageType.Z_RES_DEPTH; break;
					default: m_dbType = LocImageType.HIGH_RES_DEPTH; break;
					}
					break;
				case "normal":
					normalFilename = dataStr.trim();
					break;					
				// Unknown storage mode values fall back to FULL.
				case "normalstoragemode":
					switch(dataStr.trim())
					{
					case "FULL": storageMode = RvNormalTool.NormalStorageMode.FULL; break;
					case "MEDIUM": storageMode = RvNormalTool.NormalStorageMode.MEDIUM; break;
					case "INT": storageMode = RvNormalTool.NormalStorageMode.INT; break;
					default: storageMode = RvNormalTool.NormalStorageMode.FULL; break;
					}
					break;		
				case "normalscore":
					normalScoreFilename = dataStr.trim();
					break;	
				case "slope":
					slopeFilename = dataStr.trim();
					break;	
				case "u":
					UFilename = dataStr.trim();
					break;						
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure inside the parse, including a bad number, is logged and rethrown as
			// ParsingErrorException.
			String s = "Failed parsing file " + seginfopath.toString();
			Rvlog.logger.error(s);
			Rvlog.logger.error(Rvlog.toString(ex));
			throw new ParsingErrorException(s);
		}
		//
		if(locatorDirStr == null || locatorFilenameStr == null)
			throw new ParsingErrorException("locatorDirStr and/or locatorFilenameStr were not specified.");
		// 2) load locator
		Path locatorDirPath = Paths.get(locatorDirStr);
		Path locatorFullPath = locatorDirPath.resolve(locatorFilenameStr);
		RvLocator locator = new RvLocator(locatorFullPath, null);
		// 3) init this from locator
		m_pack = locator.getPack();		
		//
		m_normalPanoBuffer = null;
		// Buffers are sized from the row band read from seginfo.txt, so those two tags must
		// describe the band the normal image was written for.
		m_normalPanoScoreBuffer = null;
		m_statusBuffer = null;
		m_slopeBuffer = null;
		m_gaussRadiusBuffer = null;
		m_uBuffer = null;
		m_gradientBuffer = null;
		m_normalPanoH = -1;
		m_altitudeHistogram = null;
		//
		IOwner<BufferedImage> owner = IOwner.garbageLinked(this);
		// m_pack has just been set, so getLocator and the depth buffer are usable from here on.
		m_depthBuffer = m_pack.getDepthBuffer(m_dbType, owner, true);
		int w = m_depthBuffer.getWidth();
		int h = m_depthBuffer.getHeight();
		//
		m_normalPanoH = this.m_normalPanoLastRowIncluded - this.m_normalPanoFirstRowIncluded + 1;
		// e.g. a 2048-wide depth buffer with rows 100..899 gives 800 band rows and 1,638,400
		// entries per buffer.
		int size = w * m_normalPanoH;
		//
		m_normalPanoBuffer = new Vector3d[size];
		// Every buffer shares the normalIndex layout computed by getNormalIndex.
		m_normalPanoScoreBuffer = new double[size];
		m_statusBuffer = new int[size];
		m_slopeBuffer = new Vector2d[size]; 
		m_gaussRadiusBuffer = new double[size]; 		
		m_uBuffer = new Vector3d[size]; 	
		m_gradientBuffer = new double[size]; 	
		//
		// 4) load normal buffer and fill m_normalPanoBuffer & m_normalPanoScoreBuffer
		Vector3d n = new Vector3d();
		// Normals are decoded for the whole image but kept only for band rows; an unreadable image
		// leaves the normal buffer all null.
		if (normalFilename != null)
		{
			Path bufferPath = dataPath.resolve(normalFilename);
			// The image is loaded through the shared ResourceManager; a null result skips the
			// normal fill.
			BufferedImage buffer = ResourceManager.DEFAULT.getImage(bufferPath).tryToLoadNow();
			if(buffer != null)
			{
				for (int iDepthCol = 0; iDepthCol < w; iDepthCol++)
				{
					for (int iDepthRow = 0; iDepthRow < h; iDepthRow++)
					{
						// A return of -1 marks a pixel with no stored normal.
						int scoreInt = RvNormalTool.getNormalInfo(buffer, null, iDepthCol, iDepthRow, n, storageMode);
						if (scoreInt == -1)
							continue;
						
						// Rows outside the band map to -1 and are skipped.
						int normalIndex = this.getNormalIndex(iDepthCol,iDepthRow);
						
						if (normalIndex == -1)
							continue;
						m_normalPanoBuffer[normalIndex] = new Vector3d(n);
						m_normalPanoBuffer[normalIndex].normalize();
						//
						m_normalPanoScoreBuffer[normalIndex] = Math.pow(10.0, -scoreInt);
					}
				}
			} 
		}	
		// 4bis) load U buffer (if any) and fill this.m_uBuffer
		m_uBufferIsValid = false;
		// The axis image is always decoded in FULL mode, and m_uBufferIsValid turns true once it
		// loads, even if no pixel held a vector.
		if (UFilename != null)
		{
			Path bufferPath = dataPath.resolve(UFilename);
			BufferedImage buffer = RvUtilImage.load(bufferPath);
			if(buffer != null)
			{
				for (int iDepthCol = 0; iDepthCol < w; iDepthCol++)
				{
					for (int iDepthRow = 0; iDepthRow < h; iDepthRow++)
					{
						int scoreInt = RvNormalTool.getNormalInfo(buffer, null, iDepthCol, iDepthRow, n, RvNormalTool.NormalStorageMode.FULL);
						if (scoreInt == -1)
							continue;
						
						int normalIndex = this.getNormalIndex(iDepthCol,iDepthRow);
						
						if (normalIndex == -1)
							continue;
						m_uBuffer[normalIndex] = new Vector3d(n);
						m_uBuffer[normalIndex].normalize();
					}
				}
				m_uBufferIsValid = true;
			}					
		}
		//
		DepthBufferPointQuality pointQualityFilter = DepthBufferPointQuality.STANDARD;
		// Counts points per altitude step; the int[1] holder lets the count be incremented in
		// place without reinserting into the map.
		Map<Integer,int[]> nbPtsPerAltitudeStep = new HashMap<Integer,int[]>();
		//
		Point3d pivot3d = new Point3d();
		// pivot3d is in depth-buffer coordinates; pivotAbs is the same point moved into data
		// coordinates for altitudes.
		Point3d pivotAbs = new Point3d();
		//
		for (int iDepthRow = m_normalPanoFirstRowIncluded; iDepthRow <= m_normalPanoLastRowIncluded; iDepthRow++)
		{				
			for (int iDepthCol = 0; iDepthCol < w; iDepthCol++)
			{
				// Gradients are only stored for pixels that yield coordinates at STANDARD quality;
				// the rest keep 0.
				if(this.m_depthBuffer.getCoordinates(null,iDepthCol, iDepthRow, pointQualityFilter, pivot3d))
				{
					int normalIndex = this.getNormalIndex(iDepthCol, iDepthRow);
					// Gradients must be complete before computeTopologyGrid runs, since it reads
					// every pixel's 5x5 gradient window.
					m_gradientBuffer[normalIndex] = calculateGradient(iDepthCol,iDepthRow);
				}
			}
		}
		//
		m_topologygGrid = computeTopologyGrid();
		//
		int[] nbPtsThisStep;
		// The topology grid is built by now, which getNeighbors below needs because it
		// dereferences m_topologygGrid.
		m_altitudeStepIndexAbsoluteMin = Integer.MAX_VALUE;
		m_altitudeStepIndexAbsoluteMax = Integer.MIN_VALUE;
		int histoPicMax=0;
		//
		for (int iDepthRow = m_normalPanoFirstRowIncluded; iDepthRow <= m_normalPanoLastRowIncluded; iDepthRow++)
		{	
			// Logs progress every 100 rows.
			if(iDepthRow%100==0) Rvlog.logger.debug("NORMAL CALCULATION : processing row "+iDepthRow);
			
			for (int iDepthCol = 0; iDepthCol < w; iDepthCol++)
			{				
				if (!m_depthBuffer.getCoordinates(null,iDepthCol, iDepthRow, pointQualityFilter, pivot3d))
					continue;
				
				// Points that give coordinates always lie in the band rows, so this index is
				// valid.
				int normalIndex = getNormalIndex(iDepthCol,iDepthRow);
				pivotAbs.set(pivot3d);
				// Without a depth-to-data matrix the altitude is measured in depth-buffer
				// coordinates.
				if(getLocator().matDepthToData() != null)
					getLocator().matDepthToData().transform(pivotAbs);
				// Casting truncates towards zero, so y = 0.01 and y = -0.01 both land in step 0,
				// while y = -0.03 lands in step -1.
				int altitudeStepIndexAbsolute = (int) (pivotAbs.y / m_altitudeStep);
				nbPtsThisStep = nbPtsPerAltitudeStep.get(altitudeStepIndexAbsolute);
				if(nbPtsThisStep == null)
				{
					nbPtsThisStep = new int[1];
					nbPtsThisStep[0] = 0;
					nbPtsPerAltitudeStep.put(altitudeStepIndexAbsolute,nbPtsThisStep);
				}
				nbPtsThisStep[0] ++;
				// Tracks the tallest bin, though it is not passed on from this constructor.
				if(nbPtsThisStep[0]  > histoPicMax) histoPicMax = nbPtsThisStep[0] ;
				//
				if(altitudeStepIndexAbsolute < m_altitudeStepIndexAbsoluteMin)
					m_altitudeStepIndexAbsoluteMin = altitudeStepIndexAbsolute;
				if(altitudeStepIndexAbsolute > m_altitudeStepIndexAbsoluteMax)
					m_altitudeStepIndexAbsoluteMax = altitudeStepIndexAbsolute;
				// 
				double neighborhoodRadiusAtThatDistance = neighborhoodRadiusAtThatDistance(neighborhoodRadius,m_depthBuffer.getDepth(iDepthCol, iDepthRow));
				// The radius passes through unchanged, so every pixel searches within
				// neighborhoodRadius meters.
				List<IRvSpatialIndexingRecord> neighbors = getNeighbors(iDepthCol, iDepthRow, pointQualityFilter, 0, neighborhoodRadiusAtThatDistance, SETTING_ONLY_KEEP_CONNECTED_POINTS);
				if (RvUtil.isNullOrEmpty(neighbors)) continue;
				// Slopes and flags need a loaded normal; pixels without one keep null slope and
				// zero status.
				n = m_normalPanoBuffer[normalIndex];
				if (n == null) continue;
				// Returns (zminNormalized, zmaxNormalized, gaussRadius) packed into one vector.
				Vector3d slopeAndGaussRadius = RvPanoramicSegmentationHelper.getSlopeAndGaussRadius(pivot3d, n, neighbors);
				Vector2d slope = new Vector2d(slopeAndGaussRadius.x, slopeAndGaussRadius.y);				
				m_slopeBuffer[normalIndex] = slope;
				m_gaussRadiusBuffer[normalIndex] = slopeAndGaussRadius.z;
				// calculate status MASK and update segmentation buffer
				int flatCylinderLineFlags = RvPanoramicSegmentationHelper.getFlatCylinderLineFlags(pivot3d, this.getNormalScore(iDepthCol, iDepthRow), 
				                		 																														 slopeAndGaussRadius,
																																		 getStencilHalfSize(iDepthCol, iDepthRow, Math.sqrt(pivot3d.x * pivot3d.x + pivot3d.y * pivot3d.y + pivot3d.z * pivot3d.z), 2 * neighborhoodRadiusAtThatDistance),
				                		 																														 neighbors.size(),
				                		 																														 fillRatioLimitForLine);
						
				// Copies each returned flag into the status buffer one bit at a time, leaving bits
				// already set untouched.
				if (flatCylinderLineFlags!= 0)
				{
					if(RvUtil.isAnyFieldTrue(FIELD_isFlat, flatCylinderLineFlags))
						setField(normalIndex, FIELD_INDEX_isFlat, true);	
					//
					
					if(RvUtil.isAnyFieldTrue(FIELD_isConvex, flatCylinderLineFlags))
						setField(normalIndex, FIELD_INDEX_isConvex, true);						
					//
					if(RvUtil.isAnyFieldTrue(FIELD_isConcave, flatCylinderLineFlags))
						setField(normalIndex, FIELD_INDEX_isConcave, true);							
					//
					if(RvUtil.isAnyFieldTrue(FIELD_isSurfaceUnknown, flatCylinderLineFlags))
						setField(normalIndex, FIELD_INDEX_isSurfaceUnknown, true);							
					//					
					if(RvUtil.isAnyFieldTrue(FIELD_isPossibleCylinder, flatCylinderLineFlags))
						setField(normalIndex, FIELD_INDEX_isPossibleCylinder, true);					
					//
					if(RvUtil.isAnyFieldTrue(FIELD_isPossibleLine, flatCylinderLineFlags))
						setField(normalIndex, FIELD_INDEX_isPossibleLine, true);											
				}
			}
		}
		// Builds the histogram from the counts gathered above; unlike calculateNormals, floor and
		// ceiling flags are not derived here.
		this.calculateAltitudeHistogram(nbPtsPerAltitudeStep);
		//
		refineSegmentation();
	}
	
	/**
	 * Estimates the depth slope at a pixel as the length of (depth change to the next valid
	 * column, depth change to the next valid row), each divided by the pixel distance; returns -1
	 * when the pixel has no depth.
	 */
	public double calculateGradient(int iDepthCol, int iDepthRow)
	{
		if(m_depthBuffer == null)
			return -1;
		int W = m_depthBuffer.getWidth();
		int H =m_depthBuffer.getHeight();
		//
		double depth = m_depthBuffer.getDepth(iDepthCol, iDepthRow);
		if(depth == 0)
			return -1;
		//
		int searchNextRange = 2;		
		// Looks at most 2 pixels right and 2 pixels down for the first non-zero depth.
		double depthNextCol = 0;
		int stepNextCol = 0;		
		double depthNextRow =0;
		int stepNextRow = 0;
		//
		for(int k=0;k<searchNextRange;k++)
		{
			// Columns wrap around the panorama seam, e.g. on a 2048-wide buffer column 2047
			// compares with column 0.
			depthNextCol = m_depthBuffer.getDepth((iDepthCol+1+k)%W, iDepthRow);
			stepNextCol ++;
			if(depthNextCol !=0)
				break;
		}
		for(int k=0;k<searchNextRange;k++)
		{
			// On the last rows the downward search stops early, so with no row step the row term
			// is 0.
			if(iDepthRow+1+k >=H) break;
			depthNextRow = m_depthBuffer.getDepth(iDepthCol,iDepthRow+1+k);
			stepNextRow ++;
			if(depthNextRow !=0)
				break;
		}
		// Example: depth 5.00, next column empty, the one after 5.04 gives (5.04-5.00)/2 = 0.02;
		// if both are empty the depth difference is -5.00/2 = -2.5, which later keeps the pixel
		// out of the topology grid.
		double deltaCol = (stepNextCol != 0) ? (depthNextCol - depth)/stepNextCol : 0.0;
		double deltaRow = (stepNextRow != 0) ? (depthNextRow - depth)/stepNextRow : 0.0;
		//
		double norm = Math.sqrt(deltaRow *deltaRow + deltaCol * deltaCol);
		//
		return norm;
	}

	/**
	 * Measures a neighbourhood against the tangent plane at pivot with normal n: the offsets along
	 * n give the height spread, the largest distance within the plane gives the half width, and
	 * both together give a circle radius.
	 */
	public static Vector3d getSlopeAndGaussRadius(Point3d pivot, Vector3d n,List<IRvSpatialIndexingRecord> neighbors)
	{
		double H2 = 0;
		double zmin=Double.POSITIVE_INFINITY;
		double zmax=Double.NEGATIVE_INFINITY;
		for (IRvSpatialIndexingRecord neighbor : neighbors)
		{
			double dx = neighbor.getXD() - pivot.x;
			double dy = neighbor.getYD() - pivot.y;
			double dz = neighbor.getZD() - pivot.z;
			// Signed height of the neighbour above the tangent plane; since n comes from a
			// normalized buffer this is a length in meters.
			double z = RvUtilGeom.produitScalaire(dx, dy, dz, n.x, n.y, n.z);
			if(z < zmin) zmin = z;
			if(z > zmax) zmax = z;
			// Squared distance from the pivot measured inside the plane (Pythagoras), whose
			// maximum gives the half width H.
			double d2 = dx*dx+dy*dy+dz*dz-z*z;
			if(d2 > H2) H2 = d2;								
		}
		// Heights are divided by the full width of the neighbourhood so thresholds do not depend
		// on its size.
		double diameter = 2*Math.sqrt(H2);	
		double dZ = zmax-zmin;
		double gaussRadius = 0.0;
		// Callers in this class always include the pivot itself in neighbors, so zmin <= 0 <=
		// zmax.
		double zminNormalized = zmin / diameter;
		double zmaxNormalized = zmax / diameter;
		int presumedSurfaceType = RvPanoramicSegmentationHelper.getSurfaceType(zminNormalized,zmaxNormalized);
		// Sagitta formula R = (H^2 + s^2) / (2s) for a chord of half width H and rise s, e.g. H =
		// 0.05 and s = 0.01 give (0.0025 + 0.0001) / 0.02 = 0.13 m.
		if(presumedSurfaceType  == SURFACE_TYPE_CONVEX || presumedSurfaceType  == SURFACE_TYPE_UNKNOWN)
			gaussRadius = 0.5*(H2 +dZ*dZ)/dZ;
		//
		return new Vector3d(zminNormalized,zmaxNormalized,gaussRadius);
	}
	
	/**
	 * True only when every per-pixel buffer is allocated and the row band is set, which a
	 * successful calculateNormals or the Path constructor guarantees.
	 */
	public boolean normalBufferExists()
	{
		if(m_depthBuffer == null || m_normalPanoBuffer == null || m_normalPanoScoreBuffer== null || m_statusBuffer == null || m_slopeBuffer == null ||  m_gaussRadiusBuffer == null || m_uBuffer == null || m_gradientBuffer == null || m_normalPanoFirstRowIncluded == -1  || m_normalPanoLastRowIncluded == -1 || m_normalPanoH == -1)
			return false;
		return true;
	}
	
	/**
	 * Only checks the status buffer, so flag queries work even when other buffers are missing.
	 */
	public boolean statusBufferExists()
	{
		if(m_statusBuffer == null)
			return false;
		return true;
	}	
	
	/**
	 * Returns null outside the band rows or before normals are computed.
	 */
	public Vector3d getNormal(int iDepthCol, int iDepthRow)
	{
		return getNormal(getNormalIndex(iDepthCol, iDepthRow));
	}
	
	/**
	 * Returns the stored instance, not a copy; floor and ceiling pixels share one vector, so
	 * changing it changes all of them.
	 */
	public Vector3d getNormal(int normalIndex)
	{
		if(!normalBufferExists() || normalIndex == -1)
			return null;
		return m_normalPanoBuffer[normalIndex];
	}
	
	public Vector3d getU(int iDepthCol, int iDepthRow)
	{
		return getU(getNormalIndex(iDepthCol, iDepthRow));
	}
	
	/**
	 * Null outside the band, before computation, or where no axis was fitted.
	 */
	public Vector3d getU(int normalIndex)
	{
		if(!normalBufferExists() || normalIndex == -1)
			return null;
		return m_uBuffer[normalIndex];
	}	
	
	public Vector2d getSlope(int iDepthCol, int iDepthRow)
	{
		return getSlope(getNormalIndex(iDepthCol, iDepthRow));
	}
	
	/**
	 * Null where no slope was computed, e.g. flat floor pixels or pixels without neighbours.
	 */
	public Vector2d getSlope(int normalIndex)
	{
		if(!normalBufferExists() || normalIndex == -1)
			return null;
		return m_slopeBuffer[normalIndex];
	}	
	
	public double getGaussRadius(int iDepthCol, int iDepthRow)
	{
		return getGaussRadius(getNormalIndex(iDepthCol, iDepthRow));
	}
	
	/**
	 * Returns 0 outside the band, which refineSegmentation treats as out of range.
	 */
	public double getGaussRadius(int normalIndex)
	{
		if(!normalBufferExists() || normalIndex == -1)
			return 0;
		return m_gaussRadiusBuffer[normalIndex];
	}		
	
	public double getNormalScore(int iDepthCol, int iDepthRow)
	{
		return getNormalScore(getNormalIndex(iDepthCol, iDepthRow));
	}
	
	/**
	 * Returns -1 outside the band or before computation; 0 where a band pixel was never scored.
	 */
	public double getNormalScore(int normalIndex)
	{
		if(!normalBufferExists() || normalIndex == -1)
			return -1;
		return m_normalPanoScoreBuffer[normalIndex];
	}	
	
	public double getGradient(int iDepthCol, int iDepthRow)
	{
		return getGradient(getNormalIndex(iDepthCol, iDepthRow));
	}
	
	/**
	 * -1 for no depth or outside the band, 0 where no gradient was computed.
	 */
	public double getGradient(int normalIndex)
	{
		if(!normalBufferExists() || normalIndex == -1)
			return -1;
		return m_gradientBuffer[normalIndex];
	}		
	
	public int getStatus(int iDepthCol, int iDepthRow)
	{
		return getStatus(getNormalIndex(iDepthCol, iDepthRow));
	}
	
	/**
	 * Returns 0, meaning no flag set, for pixels outside the band.
	 */
	public int getStatus(int normalIndex)
	{
		if(!statusBufferExists() || normalIndex == -1)
			return 0;
		return m_statusBuffer[normalIndex];
	}
	
	/**
	 * Returns the connected-form index of the grid cell covering the pixel, or -1 when there is no
	 * grid, no cell or the cell belongs to no retained form.
	 */
	public int getTopologyFormId(int iDepthCol, int iDepthRow)
	{
		if(!statusBufferExists() || m_topologygGrid == null)
			return -1;
		Point2i pivot = new Point2i(iDepthCol,iDepthRow);
		RvCell2D pivotCell = m_topologygGrid.getConcernedCell(pivot);
		if(pivotCell == null || pivotCell.getFormIndex() == -1)
			return -1;
		//
		return pivotCell.getFormIndex();
	}
	
	/**
	 * Maps a depth pixel to the shared buffer index, row-major over the band; columns are not
	 * range-checked.
	 */
	private int getNormalIndex(int iDepthCol, int iDepthRow)
	{
		if(!normalBufferExists())
			return -1;
		if(iDepthRow < m_normalPanoFirstRowIncluded)
			return -1;
		if(iDepthRow > m_normalPanoLastRowIncluded)
			return -1;		
		// e.g. band starting at row 100, width 2048, pixel (10, 102) gives 2 * 2048 + 10 = 4106.
		return (iDepthRow-m_normalPanoFirstRowIncluded) * m_depthBuffer.getWidth() + iDepthCol;
	}
	
	/**
	 * Classifies a neighbourhood from its normalized lowest and highest heights: a small spread is
	 * flat, heights of similar size on both sides are unknown, otherwise the larger side decides.
	 */
	public static int getSurfaceType(double zminNormalized, double zmaxNormalized) {
		double dZ = zmaxNormalized - zminNormalized;
		// e.g. zmin -0.005 and zmax 0.006 give a spread of 0.011 < 0.015, so FLAT.
		if(dZ < slopeThresholdNormalized )
			return SURFACE_TYPE_FLAT;
		double slopeRatioThreshold = 2.0;
		double zminAbs = Math.abs(zminNormalized);
		double zmaxAbs = Math.abs(zmaxNormalized);
		double min = Math.min(zminAbs, zmaxAbs);
		double max = Math.max(zminAbs, zmaxAbs);
		// e.g. zmin -0.02, zmax 0.03: 0.03 < 2 * 0.02, so UNKNOWN.
		if(max < slopeRatioThreshold * min)
			return SURFACE_TYPE_UNKNOWN;
		// e.g. zmin -0.05, zmax 0.005: 0.05 >= 0.01 and the lower side is larger, so CONVEX.
		if(zminAbs > zmaxAbs)
			return SURFACE_TYPE_CONVEX;	
		return SURFACE_TYPE_CONCAVE;
	}
	
	/**
	 * Converts between depth rows and band rows; columns are the same in both.
	 */
	private Point2i getNormalColRow(int iDepthCol, int iDepthRow)
	{
		return normalBufferExists()  ? new Point2i(iDepthCol, iDepthRow - m_normalPanoFirstRowIncluded) : null;
	}	
	
	private Point2i getDepthColRow(int iNormalCol, int iNormalRow)
	{
		return normalBufferExists()  ? new Point2i(iNormalCol, iNormalRow + m_normalPanoFirstRowIncluded) : null;
	}	

	/**
	 * Pixels outside the band read as status 0 and so return false.
	 */
	public boolean isAnyFieldTrue(int iDepthCol, int iDepthRow, int mask)
	{
		return isAnyFieldTrue(getNormalIndex(iDepthCol,iDepthRow), mask);
	}		
	
	/**
	 * A zero status always returns false, whatever the mask.
	 */
	public boolean isAnyFieldTrue(int normalIndex,int mask)
	{
		int status = getStatus(normalIndex);
		if(status == 0) return false;
		return RvUtil.isAnyFieldTrue(mask, status);		
	}
	
	/**
	 * Returns false for status 0 even when the mask itself is 0.
	 */
	public boolean areAllFieldsTrue(int iDepthCol, int iDepthRow, int mask)
	{
		int status = getStatus(iDepthCol, iDepthRow);
		if(status == 0) return false;
		return RvUtil.areAllFieldsTrue(mask, status);
	}		
	
	/**
	 * Writes through the band index; pixels outside the band or a missing status buffer make it a
	 * no-op.
	 */
	private void setField(int iDepthCol, int iDepthRow, byte fieldIndex, boolean val)
	{
		setField(getNormalIndex(iDepthCol,iDepthRow),fieldIndex,val);
	}
	
	/**
	 * RvUtil.setField returns the updated int, stored back at the same index.
	 */
	private void setField(int normalIndex, byte fieldIndex, boolean val)
	{
		if(!statusBufferExists() || normalIndex == -1 ) return;
		//
		m_statusBuffer[normalIndex] = (int) RvUtil.setField(fieldIndex,val,m_statusBuffer[normalIndex]);
	}
	
	/**
	 * Stencil half sizes in columns and rows that span neighborhoodSizeInMeters at this depth,
	 * clamped to 5..10 pixels.
	 */
	private Point2i getStencilHalfSize(int iDepthCol, int iDepthRow, double depth, double neighborhoodSizeInMeters)
	{
		if(!normalBufferExists())
			return null;
		return RvUtilDepthBufferPano.getStencilHalfSize(iDepthCol, iDepthRow,m_depthBuffer.getWidth(),m_depthBuffer.getHeight(), depth, neighborhoodSizeInMeters,RvPanoramicSegmentationHelper.stencilMinHalfSize,RvPanoramicSegmentationHelper.stencilMaxHalfSize);
	}
	
	/**
	 * Metric size of one pixel at the given depth; null before computation.
	 */
	private Point2d getPixelSize(int iDepthCol, int iDepthRow, double depth)
	{
		if(!normalBufferExists())
			return null;
		return RvUtilDepthBufferPano.getPixelSize(iDepthCol, iDepthRow,m_depthBuffer.getWidth(),m_depthBuffer.getHeight(), depth);
	}		
	
	/**
	 * Cell size of 1.5 times the smaller pixel side; -1 before computation.
	 */
	private double getAxisUSearchCellSize(int iDepthCol, int iDepthRow, double depth)
	{
		Point2d pixelSizeAThatDistance = getPixelSize(iDepthCol, iDepthRow, depth);
		if(pixelSizeAThatDistance == null)
			return -1;
		
		double cellSize = 1.5 * Math.min(pixelSizeAThatDistance.x, pixelSizeAThatDistance.y);
		return cellSize;
	}	
	
	/**
	 * Returns the radius given, so search radii stay fixed in meters at any distance.
	 */
	private static double neighborhoodRadiusAtThatDistance(double neighborhoodRadiusInMetersAt1m, double distance)
	{
		return neighborhoodRadiusInMetersAt1m;
	}	
	
	/**
	 * Builds the topology grid from the gradient buffer: a band pixel gets a grid point only when
	 * it and its whole 5x5 window stay below the gradient threshold, and connected points then
	 * form regions.
	 */
	public RvGrid2D computeTopologyGrid()
	{			
		if(m_gradientBuffer  == null)
			return null;
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();
		//
		Point2f min = new Point2f(0,0);
		int nbCellsX = W;
		int nbCellsY = H;
		double cellSize = 1.0;
		// One unit cell per depth pixel, so a pixel's grid cell is found from its column and row
		// directly.
		RvGrid2D topologygGrid = new RvGrid2D(min,nbCellsX,nbCellsY,cellSize,true);
		//
		int step = 2;
		for (int iDepthRow = m_normalPanoFirstRowIncluded; iDepthRow <= m_normalPanoLastRowIncluded; iDepthRow++)
		{	
			for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
			{
				int normalIndex  = getNormalIndex(iDepthCol,iDepthRow);
				double gradient = getGradient(normalIndex);
				// Pixels without depth (-1) and steep pixels are left out of the grid.
				if(gradient == -1 || gradient >= topologyGridGradiantThreshold)
					continue;
				
				boolean bAtLeastAnotherValueAround = false;
				// Columns wrap around the seam and rows are clamped; neighbours without depth
				// return -1 and so never block a pixel.
				for(int ic=-step;ic<=step;ic++)
				{
					int c = (iDepthCol+ic+W)%W;
					for(int ir=-step;ir<=step;ir++)
					{
						if(ic == 0 && ir == 0)
							continue;
						int r = iDepthRow+ir;
						if(r <0 ||  r>= H) continue;
						double gradVoisin = getGradient(c, r);
						if(gradVoisin >= topologyGridGradiantThreshold)
						{
							bAtLeastAnotherValueAround = true;
							break;
						}
					}
					if(bAtLeastAnotherValueAround)
						break;
				}
				// The grid point stores the normalIndex as its data.
				if(!bAtLeastAnotherValueAround)
				{
					int x = iDepthCol;
					int y = iDepthRow;						
					int data = normalIndex;
					topologygGrid.addPoint(x, y, data, 0);
				}						
			}
		}
		// Forms with fewer than 20 cells are discarded, so isolated smooth patches get no form id.
		topologygGrid.identifyDistinctForms();	
		topologygGrid.pruneDistinctForms(topologyGridNbCellsMinPerForm);
		return topologygGrid;
	}	
	
	/**
	 * Runs the full pipeline on the pack's depth buffer and returns false when no usable band rows
	 * exist; the flags choose whether slopes and cylinder flags, the altitude histogram, borders
	 * and refinement are computed.
	 */
	public boolean calculateNormals(DepthBufferPointQuality pointQualityFilter, boolean bCalculateSlopeAndGaussRadiusAndCylinderFlags, boolean bCalculateAltitudeHistogram, boolean bIdentifyBorders, boolean bRefineSegmentation)
	{
		// Results of any earlier run are dropped first, so a false return leaves all buffers null.
		m_normalPanoBuffer = null;
		m_normalPanoScoreBuffer = null;
		m_statusBuffer = null;
		m_slopeBuffer = null;
		m_gaussRadiusBuffer = null;
		m_uBuffer = null;
		m_altitudeHistogram = null;
		m_gradientBuffer = null;

		// Row band discovery below needs a depth buffer.
		if (m_depthBuffer == null)
		{
			return false;
		}
		
		Map<Integer,int[]> nbPtsPerAltitudeStep = new HashMap<Integer,int[]>();
		
		// find first and last rows with point depth data, for questionning only these rows
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();
		
		m_normalPanoFirstRowIncluded = -1;
		// First row holding any non-zero depth.
		for (int iRow=0; iRow < H; iRow++)
		{
			for (int iCol=0; iCol < W; iCol++)
			{
				if (m_depthBuffer.getDepth(iCol,iRow) != 0)
				{
					m_normalPanoFirstRowIncluded = iRow;
					break;
				}
			}
			if (m_normalPanoFirstRowIncluded != -1)
				break;
		}
		m_normalPanoLastRowIncluded = -1;
		// Last row holding any non-zero depth.
		for (int iRow = H-1; iRow >= 0; iRow--)
		{
			for (int iCol=0; iCol < W; iCol++)
			{
				if (m_depthBuffer.getDepth(iCol,iRow) != 0)
				{
					m_normalPanoLastRowIncluded = iRow;
					break;
				}
			}
			if (m_normalPanoLastRowIncluded != -1)
				break;
		}
		if (m_normalPanoFirstRowIncluded == -1 || m_normalPanoLastRowIncluded == -1)
			return false;
		
		// nadir and zenith zone ignored
		
		int firstRowAllowed = (int)(m_zenithNadirAreaRatio * H);
		// e.g. H = 1024 and ratio 0.1 give allowed rows 102..920 (1023 - 102.4 truncated).
		int lastRowAllowed = (int)(H-1 - m_zenithNadirAreaRatio * H);

		if(m_normalPanoFirstRowIncluded < firstRowAllowed)   m_normalPanoFirstRowIncluded = firstRowAllowed;
		if(m_normalPanoLastRowIncluded > lastRowAllowed)   m_normalPanoLastRowIncluded = lastRowAllowed;
		
		// A band of a single row or none is rejected.
		if(m_normalPanoFirstRowIncluded >= m_normalPanoLastRowIncluded) return false;
		
		m_normalPanoH = m_normalPanoLastRowIncluded - m_normalPanoFirstRowIncluded + 1;
		// Buffers cover only the band, as size = W times band height.
		int size = W * m_normalPanoH;
		
		//
		m_normalPanoBuffer = new Vector3d[size];
		m_normalPanoScoreBuffer = new double[size];
		m_statusBuffer = new int[size];
		m_slopeBuffer = new Vector2d[size]; 
		m_gaussRadiusBuffer = new double[size]; 
		m_uBuffer = new Vector3d[size]; 	
		m_gradientBuffer = new double[size]; 		
		//
		m_uBufferIsValid = false;
		//
		Vector3f localDir = new Vector3f();
		// Holds each pixel's normal for the slope step; stays unassigned for pixels skipped
		// earlier.
		Vector3d n;
		
		Point3d pivot = new Point3d();
		Point3d pivotAbs = new Point3d();
		//
		m_altitudeStepIndexAbsoluteMin = Integer.MAX_VALUE;
		m_altitudeStepIndexAbsoluteMax = Integer.MIN_VALUE;
		
		// PARSE POINT CLOUD		
		int[] nbPtsThisStep;
		int histoPicMax = 0;
		
		// First pass: gradients for every usable point, plus altitude counts when requested.
		for (int iDepthRow = m_normalPanoFirstRowIncluded; iDepthRow <= m_normalPanoLastRowIncluded; iDepthRow++)
		{			
			for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
			{	
				if (!m_depthBuffer.getCoordinates(null,iDepthCol, iDepthRow, pointQualityFilter, pivot))
					continue;
				
				int normalIndex = getNormalIndex(iDepthCol,iDepthRow);
				// getCoordinates only succeeds inside the band here, so normalIndex is valid.
				m_gradientBuffer[normalIndex] = calculateGradient(iDepthCol,iDepthRow);
				//
				pivotAbs.set(pivot);
				// Altitudes are measured in data coordinates when the locator has a depth-to-data
				// matrix.
				if(getLocator().matDepthToData() != null)
					getLocator().matDepthToData().transform(pivotAbs);
				if(bCalculateAltitudeHistogram)
				{
					// Same 25 mm truncated binning as in the Path constructor.
					int altitudeStepIndexAbsolute = (int) (pivotAbs.y / m_altitudeStep);
					nbPtsThisStep = nbPtsPerAltitudeStep.get(altitudeStepIndexAbsolute);
					if(nbPtsThisStep == null)
					{
						nbPtsThisStep = new int[1];
						nbPtsThisStep[0] = 0;
						nbPtsPerAltitudeStep.put(altitudeStepIndexAbsolute,nbPtsThisStep);
					}
					nbPtsThisStep[0] ++;
					if(nbPtsThisStep[0]  > histoPicMax) histoPicMax = nbPtsThisStep[0] ;
					//
					if(altitudeStepIndexAbsolute < m_altitudeStepIndexAbsoluteMin)
						m_altitudeStepIndexAbsoluteMin = altitudeStepIndexAbsolute;
					if(altitudeStepIndexAbsolute > m_altitudeStepIndexAbsoluteMax)
						m_altitudeStepIndexAbsoluteMax = altitudeStepIndexAbsolute;
				}
			}
		}
		// The histogram must exist before compileAltitudeHistogram, which writes floor and ceiling
		// normals, scores and flags that the second pass then reuses.
		if(bCalculateAltitudeHistogram)	
		{
			this.calculateAltitudeHistogram(nbPtsPerAltitudeStep);
			compileAltitudeHistogram();
		}
		//
		m_topologygGrid = computeTopologyGrid();
		//
		for (int iDepthRow = m_normalPanoFirstRowIncluded; iDepthRow <= m_normalPanoLastRowIncluded; iDepthRow++)
		{	
			// Second pass needs the topology grid built just before it, since getNeighbors reads
			// it.
			if(iDepthRow%100==0) Rvlog.logger.debug("NORMAL CALCULATION : processing row "+iDepthRow);
			
			for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
			{
				int normalIndex = getNormalIndex(iDepthCol,iDepthRow);
				// Pixels without usable coordinates keep a null normal and zero status.
				if (!m_depthBuffer.getCoordinates(null,iDepthCol, iDepthRow, pointQualityFilter, pivot))
				{
					continue;
				}
				
				List<IRvSpatialIndexingRecord> neighbors = null;				
				// 
				double neighborhoodRadiusAtThatDistance = neighborhoodRadiusAtThatDistance(neighborhoodRadius,m_depthBuffer.getDepth(iDepthCol, iDepthRow));
									
				// Neighbours are fetched when a normal is missing or slopes are wanted; floor and
				// ceiling pixels already hold a normal, so with slopes off they skip the search.
				if(m_normalPanoBuffer[normalIndex] == null || bCalculateSlopeAndGaussRadiusAndCylinderFlags)
				{
					neighbors = getNeighbors(iDepthCol, iDepthRow, pointQualityFilter, 0, neighborhoodRadiusAtThatDistance, SETTING_ONLY_KEEP_CONNECTED_POINTS);
					if (RvUtil.isNullOrEmpty(neighbors))
						continue;
					//
					if(m_normalPanoBuffer[normalIndex]  == null)
					{
						// Fits a plane to at least 10 neighbours; a null result leaves the pixel
						// without a normal.
						RvPointCloudNormalCalculator normalCalculator = RvPointCloudNormalCalculator.getLocalNormal(neighbors, normalCalculationNeighborsMinRequired, false);
						if (normalCalculator == null || normalCalculator.normal == null)
							continue;
						// set the normal in the buffer, oriented towards the scanner
						m_normalPanoBuffer[normalIndex] = normalCalculator.normal;
						
						 // The normal is flipped when it points along the local viewing direction,
						 // so every stored normal faces the scanner.
						 RvUtilPano.getLocalDirection(iDepthCol,iDepthRow, W, H,localDir);
						if (RvUtilGeom.produitScalaire(m_normalPanoBuffer[normalIndex],localDir) > 0)
							m_normalPanoBuffer[normalIndex] .negate();
					
						// Score from the fit; smaller scores later mean flatter pixels.
						m_normalPanoScoreBuffer[normalIndex] = normalCalculator.score;
					} 					
				}
				// Non-null here, since pixels without a normal were skipped above.
				n = m_normalPanoBuffer[normalIndex];

				// Pixels already flagged flat, such as floor and ceiling points, keep their status
				// and get no slope or radius.
				if (bCalculateSlopeAndGaussRadiusAndCylinderFlags && !isAnyFieldTrue(normalIndex,FIELD_isFlat))
				{
					Vector3d slopeAndGaussRadius = RvPanoramicSegmentationHelper.getSlopeAndGaussRadius(pivot, n, neighbors);
					Vector2d slope = new Vector2d(slopeAndGaussRadius.x, slopeAndGaussRadius.y);
					//
					
					m_slopeBuffer[normalIndex] = slope;
					//
					m_gaussRadiusBuffer[normalIndex] = slopeAndGaussRadius.z;
					// calculate status MASK and update segmentation buffer
					int flatCylinderLineFlags = RvPanoramicSegmentationHelper.getFlatCylinderLineFlags(pivot, this.getNormalScore(iDepthCol, iDepthRow), 
					                		 																														 slopeAndGaussRadius,
																																			 getStencilHalfSize(iDepthCol, iDepthRow, Math.sqrt(pivot.x * pivot.x + pivot.y * pivot.y + pivot.z * pivot.z), 2 * neighborhoodRadiusAtThatDistance),
					                		 																														 neighbors.size(),
					                		 																														 fillRatioLimitForLine);
							
					// Copies each returned flag into the status buffer, leaving other bits
					// unchanged.
					if (flatCylinderLineFlags!= 0)
					{
						if(RvUtil.isAnyFieldTrue(FIELD_isFlat, flatCylinderLineFlags))
							setField(normalIndex, FIELD_INDEX_isFlat, true);	
						//
						
						if(RvUtil.isAnyFieldTrue(FIELD_isConvex, flatCylinderLineFlags))
							setField(normalIndex, FIELD_INDEX_isConvex, true);						
						//
						if(RvUtil.isAnyFieldTrue(FIELD_isConcave, flatCylinderLineFlags))
							setField(normalIndex, FIELD_INDEX_isConcave, true);							
						//
						if(RvUtil.isAnyFieldTrue(FIELD_isSurfaceUnknown, flatCylinderLineFlags))
							setField(normalIndex, FIELD_INDEX_isSurfaceUnknown, true);							
						//					
						if(RvUtil.isAnyFieldTrue(FIELD_isPossibleCylinder, flatCylinderLineFlags))
							setField(normalIndex, FIELD_INDEX_isPossibleCylinder, true);					
						//
						if(RvUtil.isAnyFieldTrue(FIELD_isPossibleLine, flatCylinderLineFlags))
							setField(normalIndex, FIELD_INDEX_isPossibleLine, true);											
					}
				}
			}
		}
		//
		if(bIdentifyBorders)
		{
			// Borders need the convex, concave and flat flags set in the loop above.
			identifyBorders();
		}
		if(bRefineSegmentation)
		{
			// Refinement reads the possible-cylinder and line flags and the Gauss radii, so it
			// only makes sense after slopes were computed.
			refineSegmentation();	
		}
		return true;
	}
	
	/**
	 * Recomputes slopes and Gauss radii from existing normals without touching flags; returns
	 * false before computation.
	 */
	public boolean calculateSlopeAndGaussRadius(DepthBufferPointQuality pointQualityFilter)
	{
 
		if (!normalBufferExists())
			return false;
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();
		
		Vector3d n;
		
		Point3d pivot = new Point3d();				
		// PARSE POINT CLOUD		
		
		double neighborhoodRadiusAtThatDistance;
		
		for (int iDepthRow = m_normalPanoFirstRowIncluded; iDepthRow <= m_normalPanoLastRowIncluded; iDepthRow++)
		{			
			for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
			{	
				if (!m_depthBuffer.getCoordinates(null,iDepthCol, iDepthRow, pointQualityFilter, pivot))
					continue;
				
				int normalIndex = getNormalIndex(iDepthCol,iDepthRow);
				n = m_normalPanoBuffer[normalIndex];
				if(n  == null)
					continue;
				neighborhoodRadiusAtThatDistance = neighborhoodRadiusAtThatDistance(neighborhoodRadius,m_depthBuffer.getDepth(iDepthCol, iDepthRow));
				List<IRvSpatialIndexingRecord> neighbors = getNeighbors(iDepthCol, iDepthRow, pointQualityFilter, 0, neighborhoodRadiusAtThatDistance, SETTING_ONLY_KEEP_CONNECTED_POINTS);
				if (RvUtil.isNullOrEmpty(neighbors))
					continue;
				Vector3d slopeAndGaussRadius = RvPanoramicSegmentationHelper.getSlopeAndGaussRadius(pivot, n, neighbors);
				Vector2d slope = new Vector2d(slopeAndGaussRadius.x, slopeAndGaussRadius.y);
				m_slopeBuffer[normalIndex] = slope;
				m_gaussRadiusBuffer[normalIndex] = slopeAndGaussRadius.z;
			}
		}
		return true;
	}
	
	
	/**
	 * Finds the dominant floor and ceiling levels from peaks of the altitude histogram and forces
	 * the points of each onto a horizontal normal with floor or ceiling flags.
	 */
	public void compileAltitudeHistogram()
	{
		// A level counts as floor or ceiling only with more than 10000 filled 2 cm cells, i.e.
		// over 4 m².
		int nbCellsThreshold = 10000;
		if(m_altitudeHistogram == null)
			calculateAltitudeHistogram(null);
		
		DepthBufferPointQuality pointQualityFilter = DepthBufferPointQuality.STANDARD;
		//
		Point3d pivot = new Point3d();
		Point3d pivotAbs = new Point3d();
		
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();
							
		// Levels below the locator position are floor candidates, others ceiling candidates.
		double refAlti = this.getLocator().position().y;
		
		int[] histogram = m_altitudeHistogram.getHistogram();
		
		double searchAreaThicknessAltitude = 4 * m_altitudeStep;
		// Integrates over 4 altitude steps, i.e. a 10 cm slab.
		int integralRange = (int)Math.ceil(searchAreaThicknessAltitude / m_altitudeStep);
		boolean bKeepOnlyTheBigOnes = true;
		double pruneRatio = 0.2;
		// Keeps only the large peaks; bins outside them read <= 0 in picHistoTab.
		RvHistogram picHisto = m_altitudeHistogram.getPicHistogram(integralRange, bKeepOnlyTheBigOnes,  RvHistogram.PicIdentificationMethod.PERCENT_THRESHOLD, pruneRatio);
		
		int[] picHistoTab = picHisto.getHistogram();
		
		Map<Integer,RvGrid2D> altiGridMap = new HashMap<Integer,RvGrid2D>();
		
		// Horizontal grid cells of 2 cm, laid out on the absolute x and z coordinates.
		double cellSize = 0.02;		
		//
		int altitudeStepIndexAbsolute;
		int histoInd;
		double alti;
		
		for (int iDepthRow = m_normalPanoFirstRowIncluded; iDepthRow <= m_normalPanoLastRowIncluded; iDepthRow++)
		{			
			for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
			{	
				if (!m_depthBuffer.getCoordinates(null,iDepthCol, iDepthRow, pointQualityFilter, pivot))
					continue;
				
				int normalIndex = getNormalIndex(iDepthCol,iDepthRow);

				pivotAbs.set(pivot);
				if(getLocator().matDepthToData() != null)
					getLocator().matDepthToData().transform(pivotAbs);
				 altitudeStepIndexAbsolute = (int) (pivotAbs.y / m_altitudeStep);
				 // Histogram index is the step index offset by the minimum step from the histogram
				 // pass.
				 histoInd = altitudeStepIndexAbsolute - m_altitudeStepIndexAbsoluteMin;
				 if(histoInd < 0 || histoInd >= histogram.length)
					 continue;
				// Only points in peak bins are gridded.
				if(picHistoTab[histoInd] <= 0)
					continue;
				RvGrid2D grid = altiGridMap.get(histoInd);
				if(grid == null)
				{
					grid = new RvGrid2D(cellSize);
					altiGridMap.put(histoInd, grid);
				}
				// Each point's normalIndex is stored in its cell for later flagging.
				grid.addPoint(pivotAbs.x, pivotAbs.z, normalIndex, 0);					
			}
		}	
		//
		List<RvGrid2D> sortedPossibleFloors = new ArrayList<RvGrid2D>();
		List<RvGrid2D> sortedPossibleCeilings= new ArrayList<RvGrid2D>();
		List<Integer> sortedPossibleFloorsNbCells= new ArrayList<Integer>();
		List<Integer> sortedPossibleCeilingsNbCells= new ArrayList<Integer>();
		List<Double> sortedPossibleFloorsAlti= new ArrayList<Double>();
		List<Double> sortedPossibleCeilingsAlti= new ArrayList<Double>();
		//
		for(Map.Entry<Integer,RvGrid2D> entry : altiGridMap.entrySet())
		{
			// Each key is one peak altitude bin.
			histoInd = entry.getKey().intValue();
			RvGrid2D gridThisStep = entry.getValue();
			RvMutable.Int nbFilledCellsPtr = new RvMutable.Int(0);
			// Counts occupied cells, i.e. horizontal footprint of that bin.
			Consumer<RvCell2D> action = cell -> 
			{
				if(cell.getNbPoints() > 0)
					nbFilledCellsPtr.increment();
			};
			gridThisStep.forAllCells(action);
			int nbFilledCells = nbFilledCellsPtr.get();
			// Forms must be identified here because the flagging below walks distinctForms.
			gridThisStep.identifyDistinctForms();	
			altitudeStepIndexAbsolute = histoInd + m_altitudeStepIndexAbsoluteMin;
			alti = altitudeStepIndexAbsolute * m_altitudeStep; 
			// e.g. with the locator at y = 1.5, a bin at 0.05 m is a floor candidate and one at
			// 2.8 m a ceiling candidate.
			List<RvGrid2D> sortedList = alti < refAlti ? sortedPossibleFloors : sortedPossibleCeilings;
			List<Integer> sortedListNbCells = alti < refAlti ? sortedPossibleFloorsNbCells : sortedPossibleCeilingsNbCells;
			List<Double> sortedListAlti = alti < refAlti ? sortedPossibleFloorsAlti : sortedPossibleCeilingsAlti;
			int ind= -1;
			// Insertion keeps lists in decreasing cell count; a new grid goes before the first
			// with fewer cells, so equal counts stay in arrival order.
			for(int i=0;i<sortedListAlti.size();i++)
			{
				if(nbFilledCells > sortedListNbCells.get(i))
				{
					ind = i;
					break;
				}
			}
			if(ind == -1)
			{
				sortedList.add(gridThisStep);
				sortedListNbCells.add(nbFilledCells);
				sortedListAlti.add(alti);
			}
			else
			{
				sortedList.add(ind, gridThisStep);
				sortedListNbCells.add(ind, nbFilledCells);
				sortedListAlti.add(ind, alti);
			}
		}
		// Only the largest candidate on each side is used, and only above the threshold.
		RvGrid2D gridFloor = null;
		if(!RvUtil.isNullOrEmpty(sortedPossibleFloors))
		{
			if(sortedPossibleFloorsNbCells.get(0) > nbCellsThreshold)
				gridFloor = sortedPossibleFloors.get(0);
		}
		RvGrid2D gridCeiling = null;
		if(!RvUtil.isNullOrEmpty(sortedPossibleCeilings))
		{
			if(sortedPossibleCeilingsNbCells.get(0) > nbCellsThreshold)
				gridCeiling = sortedPossibleCeilings.get(0);
		}
		//
		RvGrid2D[] grids = new RvGrid2D[]{gridFloor,gridCeiling};
		// Floor normals point up (+y) and ceiling normals down (-y).
		double[] nys = new double[]{1,-1};
		byte[] statusFieldIndices = new byte[]{FIELD_INDEX_isFloor,FIELD_INDEX_isCeiling};
		//
		for(int k=0;k<2;k++)
		{
			RvGrid2D grid = grids[k];
			if(grid == null || grid.distinctForms() == null)continue;
			// One vector is shared by every pixel of that level, so getNormal returns the same
			// instance for all of them.
			Vector3d n =  new Vector3d(0,nys[k],0);
			byte statusFieldIndex = statusFieldIndices[k];
			Map<Integer,List<RvCell2D>> distinctForms = grid.distinctForms();
			for(Map.Entry<Integer,List<RvCell2D>> entry : distinctForms.entrySet())
			{
				List<RvCell2D> formCells = entry.getValue();
				if(RvUtil.isNullOrEmpty(formCells))continue;
				for(RvCell2D cell : formCells)
				{
					List<Integer> pointIndices = cell.getPoints();
					if(RvUtil.isNullOrEmpty(pointIndices))continue;
					for(int normalIndex : pointIndices)
					{
						// The score 1e-6 maps to exponent 6 in getFlatCylinderLineFlags.
						m_normalPanoBuffer[normalIndex] = n;
						m_normalPanoScoreBuffer[normalIndex] = 1.0 / 1000000.0;
						setField(normalIndex,FIELD_INDEX_isFlat,true);
						setField(normalIndex,statusFieldIndex,true);						
					}
				}
			}
		}
	}
	
	/**
	 * Marks convex or concave pixels as borders when a flat pixel of the same topology form lies
	 * within a 21x21 window; borders lose their possible-cylinder and line flags.
	 */
	private void identifyBorders()
	{
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();
		//
		int size = W * m_normalPanoH;
		// Results are gathered first, indexed by normalIndex, and applied after the scan.
		boolean[] flags = new boolean[size];
		//
		int step = 10;
		//
		for (int iDepthRow = m_normalPanoFirstRowIncluded; iDepthRow <= m_normalPanoLastRowIncluded; iDepthRow++)
		{	
			for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
			{
				int formId = this.getTopologyFormId(iDepthCol, iDepthRow);
				if(formId == -1)
					continue;
				int normalIndex = getNormalIndex(iDepthCol, iDepthRow);
				// Only curved pixels can become borders.
				if(isAnyFieldTrue(normalIndex,FIELD_isConvex)||isAnyFieldTrue(normalIndex,FIELD_isConcave))
				{
					boolean bIsConnectedToFlatSurface =false;
					for(int ic=-step;ic<=step;ic++)
					{
						int col = iDepthCol+ic;
						if(col < 0) col += W;
						if(col >= W) col -= W;
						for(int ir=-step;ir<=step;ir++)
						{
							if(ic == 0 && ir == 0)
								continue;
							int row = iDepthRow+ir;
							if(row <0 ||  row >= H) continue;
							int neighFormId = this.getTopologyFormId(col, row);
							// Flat pixels outside the band read as status 0, so they never
							// connect.
							if(neighFormId == formId && isAnyFieldTrue(col,row,FIELD_isFlat))
							{
								bIsConnectedToFlatSurface  = true;
								break;
							}
						}
						if(bIsConnectedToFlatSurface)
							break;
					}
					if(bIsConnectedToFlatSurface)
					{
						flags[normalIndex] = true;
					}
				} 
			}
		}
		// Every pixel set in the scan gets the border bit and loses both candidate bits.
		for(int normalIndex=0;normalIndex<flags.length;normalIndex++)
		{
			if(!flags[normalIndex])
				continue;
			setField(normalIndex,FIELD_INDEX_isBorder,true);	
			setField(normalIndex,FIELD_INDEX_isPossibleCylinder,false);	
			setField(normalIndex,FIELD_INDEX_isPossibleLine,false);
		}	
	}
	
	/**
	 * Tightens the candidate flags in four steps: radius agreement for cylinders, attachment of
	 * line pixels to nearby cylinders, axis agreement when axis vectors exist, and removal of
	 * isolated candidates.
	 */
	public void refineSegmentation()
	{
		DepthBufferPointQuality pointQualityFilter = DepthBufferPointQuality.STANDARD;
		//
		Point3d P = new Point3d();
		Point3d pivot = new Point3d();
		
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();

		// keep possible cylinders only where the gauss radius agrees with its neighborhood
		double gaussRadiusBufferMean;
		double gaussRadiusBuffer,R;
		//
		for (int iDepthRow = m_normalPanoFirstRowIncluded; iDepthRow <= m_normalPanoLastRowIncluded; iDepthRow++)
		{			
			for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
			{	
				if (!m_depthBuffer.getCoordinates(null,iDepthCol, iDepthRow, pointQualityFilter, pivot))
					continue;
				
				// Pure cylinder candidates only; pixels that are also line candidates go to the
				// next pass.
				if(!isAnyFieldTrue(iDepthCol, iDepthRow,FIELD_isPossibleCylinder))
					continue;
				//
				if(isAnyFieldTrue(iDepthCol, iDepthRow,FIELD_isPossibleLine))
					continue;
				//
				setField(iDepthCol, iDepthRow,FIELD_INDEX_isPossibleCylinder,false);
				// The flag was cleared just above and is set again only if every check below
				// passes.
				Vector2d slope = getSlope(iDepthCol, iDepthRow);
				if(slope == null)
					continue;
				// Stored slopes are reclassified, so only convex or unknown pixels can stay
				// cylinders.
				int surfaceType = RvPanoramicSegmentationHelper.getSurfaceType(slope.x,slope.y);
				if(surfaceType == SURFACE_TYPE_CONCAVE || surfaceType ==SURFACE_TYPE_FLAT)	
					continue;
				
				// Radii outside 0.02..2.0 m drop the pixel.
				gaussRadiusBuffer =Math.abs(getGaussRadius(iDepthCol,iDepthRow));
				if(gaussRadiusBuffer > gaussRadiusMaxAllowed || gaussRadiusBuffer < gaussRadiusMinAllowed)
					continue;
				
				//
				int step = 2;
				gaussRadiusBufferMean = 0;

				int nb=0;
				for(int ic=-step;ic<=step;ic++)
				{
					int col = iDepthCol+ic;
					if(col < 0) col += W;
					if(col >= W) col -= W;
					for(int ir=-step;ir<=step;ir++)
					{
						if(ic == 0 && ir == 0)
							continue;
						int row = iDepthRow+ir;
						if(row <0 ||  row >= H) continue;
						// Reads only the radius buffer, so clearing flags in this loop never
						// changes other pixels' means.
						R = Math.abs(getGaussRadius(col, row));
						if(!(R < gaussRadiusMaxAllowed && R > gaussRadiusMinAllowed))
							continue;
						//
						gaussRadiusBufferMean +=R;
						nb ++;
					}
				}
				if(nb == 0)
					continue;
				// e.g. own radius 0.30 and window mean 0.40: difference 0.10 < 0.4 * 0.30 = 0.12,
				// so kept; a mean of 0.45 gives 0.15 and drops it.
				gaussRadiusBufferMean = gaussRadiusBufferMean / nb;
				//
				if(Math.abs( gaussRadiusBuffer - gaussRadiusBufferMean) < percentGaussRadius * gaussRadiusBuffer)
				{
					setField(iDepthCol, iDepthRow,FIELD_INDEX_isPossibleCylinder,true);
				}
			}
		}
		//
		for (int iDepthRow = m_normalPanoFirstRowIncluded; iDepthRow <= m_normalPanoLastRowIncluded; iDepthRow++)
		{			
			for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
			{	
				if (!m_depthBuffer.getCoordinates(null,iDepthCol, iDepthRow, pointQualityFilter, pivot))
					continue;
				
				if(!isAnyFieldTrue(iDepthCol, iDepthRow,FIELD_isPossibleLine))
					continue;
				//
				double depth = Math.sqrt(pivot.x * pivot.x  + pivot.y * pivot.y + pivot.z * pivot.z);
				// Pixel size at this range sets the attachment distance.
				Point2d pixelSizeThatDistance = getPixelSize(iDepthCol, iDepthRow, depth);
				if(pixelSizeThatDistance == null)
					continue;
				
				// e.g. pixels 5 mm across give a 2 cm attachment distance.
				double threshold = 4* Math.max(pixelSizeThatDistance.x, pixelSizeThatDistance.y);													
				boolean bStop = false;
				boolean bAttachedToCylinder = false;
				int step = 2;
				for(int ic=-step;ic<=step;ic++)
				{
					int col = iDepthCol+ic;
					if(col < 0) col += W;
					if(col >= W) col -= W;
					for(int ir=-step;ir<=step;ir++)
					{
						if(ic == 0 && ir == 0)
							continue;
						int row = iDepthRow+ir;
						if(row <0 ||  row >= H) continue;	
						// Only pure cylinder pixels can anchor a line; flags changed earlier in
						// this scan are seen by later pixels, so results follow row-major order.
						if(!isAnyFieldTrue(col, row,FIELD_isPossibleCylinder) || isAnyFieldTrue(col, row,FIELD_isPossibleLine))
							continue;
						if(!m_depthBuffer.getCoordinates(null,col, row, pointQualityFilter, P))
							continue;
						
						double distance =  RvUtilGeom.distance(P, pivot);
						// A close cylinder neighbour clears the line flag and keeps the cylinder
						// flag as it is.
						if(distance < threshold)
						{
							setField(iDepthCol, iDepthRow, FIELD_INDEX_isPossibleLine, false);		
							bAttachedToCylinder = true;
							bStop = true;
							break;
						}
					}
					if(bStop)
						break;
				}
				// An unattached line pixel keeps its line flag but loses any cylinder flag.
				if(!bAttachedToCylinder)
				{
					setField(iDepthCol, iDepthRow,FIELD_INDEX_isPossibleCylinder,false);	
				}
			}
		}
		// The axis check and the isolation cleanup run last, on the flags left by the passes
		// above.
		this.refineSegmentationWithDualNormalsWhenAvailable();
		//
		this.deleteCylinderAndLineIsolatedPixels();
	}
	
	/**
	 * Drops the possible-cylinder flag where the pixel's axis disagrees with too many axes of
	 * nearby cylinder pixels; only runs when axis vectors are available.
	 */
	public void refineSegmentationWithDualNormalsWhenAvailable()
	{
		if(!m_uBufferIsValid)
			return;
		DepthBufferPointQuality pointQualityFilter = DepthBufferPointQuality.STANDARD;		
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();
		//		
		double scalThreshold = 0.99;
		double percentThreshold = 0.3;
		//
		for (int iDepthRow = m_normalPanoFirstRowIncluded; iDepthRow <= m_normalPanoLastRowIncluded; iDepthRow++)
		{			
			for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
			{
				Vector3d u = this.getU(iDepthCol, iDepthRow);
				if(u == null)
					continue;
				// Searches a stencil sized for 5 times the base radius, 0.25 m.
				double axisUSearchNeighborhoodRadiusAtThatDistance = neighborhoodRadiusAtThatDistance(5*neighborhoodRadius,m_depthBuffer.getDepth(iDepthCol, iDepthRow));
				List<Vector3d> uNeighbors= getUNeighbors(iDepthCol,iDepthRow,pointQualityFilter,FIELD_isPossibleCylinder,axisUSearchNeighborhoodRadiusAtThatDistance);
				if (RvUtil.isNullOrEmpty(uNeighbors))
					continue;
				int nbNeighbors = uNeighbors.size();
				// e.g. 10 neighbour axes allow 3 disagreements; the fourth clears the flag.
				int nbNotOkMaxAllowed = (int) (percentThreshold * nbNeighbors);
				int nbNotOk=0;
				int normalIndex = getNormalIndex(iDepthCol, iDepthRow);
				boolean bOk = true;
				for(Vector3d uNeig : uNeighbors)
				{
					// The pixel's own axis is in the list and agrees with itself when unit length.
					double scal = RvUtilGeom.produitScalaire(uNeig, u);
					if(Math.abs(scal) < scalThreshold)
					{
						nbNotOk++;
						if(nbNotOk > nbNotOkMaxAllowed)
						{
							bOk = false;
							break;
						}
					}
				}
				if(!bOk)
					setField(normalIndex, FIELD_INDEX_isPossibleCylinder, false);
			}
		}
	}

	
	/**
	 * Builds m_altitudeHistogram from a map of step index to point count; with null it first scans
	 * the band itself and resets the min and max step indices.
	 */
	public void calculateAltitudeHistogram(Map<Integer, int[]> nbPtsPerAltitudeStep)
	{
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();
		//
		Map<Integer, int[]> nbPtsPerAltitudeStepToConsider = nbPtsPerAltitudeStep;
		int nbRecords=0;
		int histoPicMax=0;
		// The record count and peak are only counted in this branch; with a supplied map both are
		// passed as 0.
		if(nbPtsPerAltitudeStepToConsider == null)
		{
			nbPtsPerAltitudeStepToConsider = new HashMap<Integer,int[]>();
			//
			DepthBufferPointQuality pointQualityFilter = DepthBufferPointQuality.STANDARD;
			//
			Point3d pivot = new Point3d();
			Point3d pivotAbs = new Point3d();
			
			m_altitudeStepIndexAbsoluteMin = Integer.MAX_VALUE;
			m_altitudeStepIndexAbsoluteMax = Integer.MIN_VALUE;
			
			for (int iDepthRow = m_normalPanoFirstRowIncluded; iDepthRow <= m_normalPanoLastRowIncluded; iDepthRow++)
			{			
				for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
				{	
					if (!m_depthBuffer.getCoordinates(null,iDepthCol, iDepthRow, pointQualityFilter, pivot))
						continue;
					
					pivotAbs.set(pivot);
					if(getLocator().matDepthToData() != null)
						getLocator().matDepthToData().transform(pivotAbs);
					int altitudeStepIndexAbsolute = (int) (pivotAbs.y / m_altitudeStep);
					int[] nbPtsThisStep = nbPtsPerAltitudeStepToConsider.get(altitudeStepIndexAbsolute);
					if(nbPtsThisStep == null)
					{
						nbPtsThisStep = new int[1];
						nbPtsThisStep[0] = 0;
						nbPtsPerAltitudeStepToConsider.put(altitudeStepIndexAbsolute,nbPtsThisStep);
					}
					nbPtsThisStep[0] ++;
					nbRecords ++;
					if(nbPtsThisStep[0]  > histoPicMax) histoPicMax = nbPtsThisStep[0] ;
					//
					if(altitudeStepIndexAbsolute < m_altitudeStepIndexAbsoluteMin)
						m_altitudeStepIndexAbsoluteMin = altitudeStepIndexAbsolute;
					if(altitudeStepIndexAbsolute > m_altitudeStepIndexAbsoluteMax)
						m_altitudeStepIndexAbsoluteMax = altitudeStepIndexAbsolute;
				}
			}			
		}
		
		// Array spans every step from min to max, e.g. steps -40..120 give 161 bins, empty ones 0.
		int nbSteps = m_altitudeStepIndexAbsoluteMax - m_altitudeStepIndexAbsoluteMin + 1;
		int[] histogram = new int[nbSteps];
		int nbPtsThisStep;
		for(Map.Entry<Integer, int[]> entry : nbPtsPerAltitudeStepToConsider.entrySet())
		{
			nbPtsThisStep = entry.getValue()[0];
			// Map keys must lie within the current min and max, so a supplied map has to come from
			// the same scan that set them.
			histogram[entry.getKey()-m_altitudeStepIndexAbsoluteMin] = nbPtsThisStep;
		}
		m_altitudeHistogram = new RvHistogram(histogram,m_altitudeStepIndexAbsoluteMin,m_altitudeStepIndexAbsoluteMax,m_altitudeStep,nbRecords,histoPicMax);
	}
	
	/**
	 * Clears both candidate flags from any candidate pixel with fewer than 5 candidate neighbours
	 * in its 5x5 window (24 neighbours); clearing is in place, so later pixels see earlier
	 * removals.
	 */
	public void deleteCylinderAndLineIsolatedPixels()
	{
		int W = m_depthBuffer.getWidth(); 
		int H = m_depthBuffer.getHeight();
		
		int size = W * m_normalPanoH;
		boolean[] flags = new boolean[size];		
		
		// Columns wrap across the seam and rows are clamped at the top and bottom.
		int searchHalfSize=2;
		int nbMinAllowedInSearchArea = 5;
		for (int iDepthRow = m_normalPanoFirstRowIncluded; iDepthRow <= m_normalPanoLastRowIncluded; iDepthRow++)
		{	
			for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
			{
				int normalIndex = getNormalIndex(iDepthCol,iDepthRow);
				boolean isPossibleLine = isAnyFieldTrue(iDepthCol,iDepthRow,FIELD_isPossibleLine);
				boolean isPossibleCylinder = isAnyFieldTrue(iDepthCol,iDepthRow,FIELD_isPossibleCylinder);

				if(!isPossibleCylinder && !isPossibleLine)
					continue;
				//
				int nb=0;
				for(int ic=-searchHalfSize;ic<=searchHalfSize;ic++)
				{
					int col = iDepthCol+ic;
					if(col < 0) col += W;
					if(col >= W) col -= W;
					for(int ir=-searchHalfSize;ir<=searchHalfSize;ir++)
					{
						if(ic == 0 && ir == 0)
							continue;
						int row = iDepthRow+ir;
						if(row <0 ||  row >= H) continue;	
						if(!isAnyFieldTrue(col,row,FIELD_isPossibleLine) && !isAnyFieldTrue(col,row,FIELD_isPossibleCylinder))
							continue;
						nb ++;
					}
				}
				
				// e.g. 4 candidate neighbours remove the pixel, 5 keep it.
				if(nb < nbMinAllowedInSearchArea)
				{
					setField(normalIndex,FIELD_INDEX_isPossibleCylinder,false);
					setField(normalIndex,FIELD_INDEX_isPossibleLine,false);
				}
			}
		}	
	}
		
	/**
	 * Turns a fit score and a slope pair into status flags: a very good fit is flat only;
	 * otherwise the surface type is flagged, and mid scores 4..6 can add cylinder or line
	 * candidates.
	 */
	public static int getFlatCylinderLineFlags(Point3d pivot, double normalScore,Vector3d slopeAndGaussRadius,Point2i stencilHalfSizes, int nbNeighbors, double tauxRemplissageLimite)
	{
		int flatCylinderLineFlags=0;
		
		double score = normalScore;
		int scoreInt = -1;
		// Scores <= 0 or infinite give no flags; e.g. score 3e-6 gives round(log10(333333.3)) =
		// round(5.52) = 6.
		if(score > 0 && score != Double.POSITIVE_INFINITY)
		{
			double scoreLog = Math.round(Math.log10(1/score));
			scoreInt = Math.min((int)scoreLog,255);
		}
		if(scoreInt == -1) return flatCylinderLineFlags;
		//
		if(scoreInt >=7)
		{
			// Exponents of 7 or more, e.g. 1e-7, return flat without any other flag.
			flatCylinderLineFlags = FIELD_isFlat;
			return flatCylinderLineFlags;
		}
		// 
		int presumedSurfaceType =  getSurfaceType(slopeAndGaussRadius.x,slopeAndGaussRadius.y);
		// Surface-type bits use the normalized heights in x and y; z, the Gauss radius, is not
		// read here.
		if(presumedSurfaceType  == SURFACE_TYPE_CONVEX)	
			flatCylinderLineFlags |= FIELD_isConvex;
		if(presumedSurfaceType  == SURFACE_TYPE_CONCAVE)	
			flatCylinderLineFlags |=FIELD_isConcave;
		if(presumedSurfaceType  == SURFACE_TYPE_UNKNOWN)	
			flatCylinderLineFlags |=FIELD_isSurfaceUnknown;
		//
		if(presumedSurfaceType == SURFACE_TYPE_CONVEX && scoreInt <=6 && scoreInt >=4)
		{
			// Convex with exponent 4..6 is a cylinder candidate; scores of 3 or below only get the
			// surface-type bit.
			flatCylinderLineFlags |= FIELD_isPossibleCylinder;
		}
		//
		if(presumedSurfaceType != SURFACE_TYPE_FLAT && scoreInt <=6 && scoreInt >=4)
		{
			if(stencilHalfSizes != null)
			{
				// e.g. half sizes (5, 5) give 121 cells and a limit of 0.15 * 121 = 18.15, so 12
				// neighbours mark a possible line.
				int stencilNbCells  = (2*stencilHalfSizes.x+1) *  (2*stencilHalfSizes.y+1);
				if(((double)(nbNeighbors)) < tauxRemplissageLimite * stencilNbCells)	
				{	
					flatCylinderLineFlags |= FIELD_isPossibleLine;
				}
			}
		}
		//
		return flatCylinderLineFlags;
	}

	
	
	/**
	 * Fits a cylinder axis at each possible-cylinder pixel from the normals of nearby cylinder
	 * pixels and stores it in the axis buffer; returns false before normals exist.
	 */
	public boolean calculateUBuffer_UsingNormals(DepthBufferPointQuality pointQualityFilter)
	{
		if (!normalBufferExists())
			return false;
		
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();
		
		Vector3f localDir = new Vector3f();
		Vector3d n,u;
		
		for (int iDepthRow = m_normalPanoFirstRowIncluded; iDepthRow <= m_normalPanoLastRowIncluded; iDepthRow++)
		{			
			if(iDepthRow%100==0) Rvlog.logger.debug("U CALCULATION USING NORMALS : processing row "+iDepthRow);
			for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
			{
				int normalIndex = getNormalIndex(iDepthCol,iDepthRow);
				// Every band pixel's previous axis is cleared, so non-candidates end up with null.
				m_uBuffer[normalIndex] = null;
				if(!isAnyFieldTrue(iDepthCol,iDepthRow,FIELD_isPossibleCylinder))
					continue;

				n = m_normalPanoBuffer[normalIndex];
				if(n  == null)
					continue;

				// Uses twice the base radius, 0.1 m.
				double axisUSearchNeighborhoodRadiusAtThatDistance = neighborhoodRadiusAtThatDistance(2.0*neighborhoodRadius,m_depthBuffer.getDepth(iDepthCol, iDepthRow));
				List<Vector3d> normalNeighbors = getNormalNeighbors(iDepthCol, iDepthRow, pointQualityFilter, FIELD_isPossibleCylinder, axisUSearchNeighborhoodRadiusAtThatDistance);
				// Needs at least 10 normals, the same minimum as the normal fit.
				if (RvUtil.isNullOrEmpty(normalNeighbors) || normalNeighbors.size() < normalCalculationNeighborsMinRequired)
					continue;
				// the cylinder axis is the best-fit normal of the symmetrized normal cloud
				double[] dualNormal = new double[3];
				// Each normal is added with its opposite, centring the cloud on the origin; on a
				// cylinder all normals are perpendicular to the axis, so the best-fit plane normal
				// of this cloud is the axis.
				double[] dualBarycenter = new double[3];
				List<Point3d> points = new ArrayList<Point3d>();
				for(Vector3d n2 : normalNeighbors)
				{
					points.add(new Point3d(n2.x,n2.y,n2.z));
					points.add(new Point3d(-n2.x,-n2.y,-n2.z));
				}
				// Fills dualNormal with the plane normal and dualBarycenter with the centre of the
				// point set.
				RvAlgo.getNormalBestFit(points,null, null, dualNormal, dualBarycenter);
				//
				u = new Vector3d(dualNormal[0],dualNormal[1],dualNormal[2]);
				//
				RvUtilPano.getLocalDirection(iDepthCol,iDepthRow,W,H,localDir);
				// Orients the axis away from the local viewing direction, as for normals.
				if (RvUtilGeom.produitScalaire(u.x,u.y,u.z,localDir.x,localDir.y,localDir.z) > 0)
					u.negate();
				//
				magnetizeVector(u,RvPanoramicSegmentationHelper.epsilonDualCoord);
				
				m_uBuffer[normalIndex] = new Vector3d(u);		
			}
		}
		m_uBufferIsValid = true;
		return true;
	}
	
	/**
	 * Snaps components within epsilon of 0 to 0 and components within epsilon of ±1 to ±1 with the
	 * others zeroed, then renormalizes; returns false only for a null vector or one with no
	 * component near 0 or ±1.
	 */
	public static boolean magnetizeVector(Vector3d u, double epsilonVectorCoord)
	{
		if(u==null)
			return false;
		double x = u.x;
		double y = u.y;
		double z = u.z;
		boolean bSomethingWasDone = false;
		//
		if(Math.abs(x) < epsilonVectorCoord)
		{
			x = 0;
			bSomethingWasDone = true;
		}
		else
		if(Math.abs(x) > 1.0 - epsilonVectorCoord)
		{
			// e.g. with eps 1e-4, (0.00005, 0.99995, 0) becomes (0, 1, 0): x snaps to 0, y exceeds
			// 0.9999 and zeroes the rest.
			x = x > 0 ?  1 : -1;
			y = 0;
			z = 0;
			bSomethingWasDone = true;
		}
		//
		if(Math.abs(y) < epsilonVectorCoord)
		{
			y = 0;
			bSomethingWasDone = true;
		}
		else
		if(Math.abs(y) > 1.0 - epsilonVectorCoord)
		{
			y = y > 0 ?  1 : -1;
			x = 0;
			z = 0;
			bSomethingWasDone = true;
		}
		//
		if(Math.abs(z) < epsilonVectorCoord)
		{
			z = 0;
			bSomethingWasDone = true;
		}
		else
		if(Math.abs(z) > 1.0 - epsilonVectorCoord)
		{
			z = z > 0 ?  1 : -1;
			x = 0;
			y = 0;
			bSomethingWasDone = true;
		}
		//
		if(bSomethingWasDone)
		{
			// True is also returned when a component was already exactly 0, so the result does not
			// mean the vector changed.
			u.set(x,y,z);
			u.normalize();
		}
		return bSomethingWasDone;
	}
	
	/**
	 * Collects 3D points around a pixel: the pivot first, then stencil pixels within the radius,
	 * optionally only those in the same topology form; returns null for a pixel without depth,
	 * coordinates or stencil, or outside any form when connectivity is required.
	 */
	private List<IRvSpatialIndexingRecord> getNeighbors(int iDepthCol, int iDepthRow, DepthBufferPointQuality pointQualityFilter, int mask, double neighborhoodRadius, boolean bOnlyKeepConnectedPoints)
	{
		if(m_depthBuffer == null)
			return null;		
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();		
		//
		double depth = m_depthBuffer.getDepth(iDepthCol, iDepthRow);
		if(depth == 0)
			return null;
		//
		Point3d relativeP = new Point3d();
		if (!m_depthBuffer.getCoordinates(null,iDepthCol, iDepthRow, pointQualityFilter, relativeP))
		{
			return null;
		}
		// The stencil is sized for the full neighbourhood diameter, twice the radius.
		Point2i stencilHalfSizes = getStencilHalfSize(iDepthCol, iDepthRow, depth, 2.0f * neighborhoodRadius);
		if(stencilHalfSizes == null)
			return null;
		
		int stencilHalfSizeW = stencilHalfSizes.x;
		int stencilHalfSizeH = stencilHalfSizes.y;
		double neighborhoodRadiusSquared = neighborhoodRadius * neighborhoodRadius;

		// pivot pour calcul local de normales
		Point3d pivot = new Point3d(relativeP);
		//			
		List<IRvSpatialIndexingRecord> neighbors = new ArrayList<IRvSpatialIndexingRecord>();	
		// The pivot is always the first record, which getSlopeAndGaussRadius relies on for zmin <=
		// 0 <= zmax.
		neighbors.add(new IRvSpatialIndexingRecord.SimpleCoord3D(pivot));
		
		// Requires m_topologygGrid to be built first.
		RvCell2D pivotCell = m_topologygGrid.getConcernedCell(new Point2i(iDepthCol,iDepthRow));
		if(bOnlyKeepConnectedPoints && (pivotCell == null || pivotCell.getFormIndex() == -1))
			return null;
			//
		for (int stencilC = -stencilHalfSizeW; stencilC <= stencilHalfSizeW; stencilC++)
		{

			int ic = iDepthCol + stencilC;
			// One wrap step is enough because half widths never exceed 10 pixels.
			if(ic < 0) ic += W;
			if(ic >= W) ic -= W;
					
			for (int stencilR = -stencilHalfSizeH; stencilR <= stencilHalfSizeH; stencilR++)
			{
				if(stencilC == 0 && stencilR == 0) continue;
				
				int ir = iDepthRow + stencilR;
				if(ir <0 ||  ir>= H) continue;

				// A non-zero mask keeps only pixels with any of those status bits.
				if((mask != 0) && !isAnyFieldTrue(ic, ir,mask)) continue;

				if (!m_depthBuffer.getCoordinates(null,ic, ir, pointQualityFilter, relativeP))
					continue;

				// Points exactly at the radius are kept.
				if (RvUtilGeom.distanceCarree(relativeP,pivot) > neighborhoodRadiusSquared)
					continue;
				
				// Neighbours outside any form or in another form are dropped.
				if(bOnlyKeepConnectedPoints)
				{
					RvCell2D cell = m_topologygGrid.getConcernedCell(new Point2i(ic,ir));
					if(cell ==null || cell.getFormIndex() == -1)
						continue;
					if(pivotCell.getFormIndex() == cell.getFormIndex())
					{
						neighbors.add(new IRvSpatialIndexingRecord.SimpleCoord3D(relativeP));
					}				
				}
				else
				{
					neighbors.add(new IRvSpatialIndexingRecord.SimpleCoord3D(relativeP));
				}
			}
		}
		return neighbors;
	}
	
	/**
	 * Collects the normals of masked stencil pixels strictly within the radius, plus the pixel's
	 * own normal, without copying them.
	 */
	private List<Vector3d> getNormalNeighbors(int iDepthCol, int iDepthRow, DepthBufferPointQuality pointQualityFilter, int mask, double neighborhoodRadius)
	{
		if(!normalBufferExists())
			return null;
		
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();		
		//
		double depth = m_depthBuffer.getDepth(iDepthCol, iDepthRow);
		if(depth == 0)
			return null;
		//
		Point3d relativeP = new Point3d();
		if (!m_depthBuffer.getCoordinates(null,iDepthCol, iDepthRow, pointQualityFilter, relativeP))
		{
			return null;
		}
		Point2i stencilHalfSizes = getStencilHalfSize(iDepthCol, iDepthRow, depth, 2.0f * neighborhoodRadius);
		if(stencilHalfSizes == null)
			return null;
		
		int stencilHalfSizeW = stencilHalfSizes.x;
		int stencilHalfSizeH = stencilHalfSizes.y;
		double neighborhoodRadiusSquared = neighborhoodRadius * neighborhoodRadius;

		// pivot pour calcul local de normales
		Point3d pivot = new Point3d(relativeP);
		//			
		List<Vector3d> normalNeighbors= new ArrayList<Vector3d>();	
		Vector3d n = getNormal(iDepthCol, iDepthRow);
		if(n != null)
			normalNeighbors.add(n);
			//
		for (int stencilC = -stencilHalfSizeW; stencilC <= stencilHalfSizeW; stencilC++)
		{

			int ic = iDepthCol + stencilC;
			if(ic < 0) ic += W;
			if(ic >= W) ic -= W;
					
			for (int stencilR = -stencilHalfSizeH; stencilR <= stencilHalfSizeH; stencilR++)
			{
				if(stencilC == 0 && stencilR == 0) continue;
				
				int ir = iDepthRow + stencilR;
				if(ir <0 ||  ir>= H) continue;

				if((mask != 0) && !isAnyFieldTrue(ic, ir,mask)) continue;

				if (!m_depthBuffer.getCoordinates(null,ic, ir, pointQualityFilter, relativeP))
					continue;

				// Points exactly at the radius are excluded here, unlike getNeighbors.
				if (!(RvUtilGeom.distanceCarree(relativeP,pivot) < neighborhoodRadiusSquared))
					continue;
				n = getNormal(ic, ir);
				if(n != null)
					normalNeighbors.add(n);
			}
		}
		return normalNeighbors;
	}
	
	/**
	 * Collects axis vectors of masked pixels over the whole stencil, with no distance test, plus
	 * the pixel's own axis first.
	 */
	private List<Vector3d> getUNeighbors(int iDepthCol, int iDepthRow, DepthBufferPointQuality pointQualityFilter, int mask, double neighborhoodRadius)
	{
		if(!normalBufferExists())
			return null;
		
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();		
		//
		double depth = m_depthBuffer.getDepth(iDepthCol, iDepthRow);
		if(depth == 0)
			return null;
		//
		Point2i stencilHalfSizes = getStencilHalfSize(iDepthCol, iDepthRow, depth, 2.0f * neighborhoodRadius);
		if(stencilHalfSizes == null)
			return null;
		
		int stencilHalfSizeW = stencilHalfSizes.x;
		int stencilHalfSizeH = stencilHalfSizes.y;

		//			
		List<Vector3d> uNeighbors= new ArrayList<Vector3d>();	
		Vector3d u = getU(iDepthCol, iDepthRow);
		if(u != null)
			uNeighbors.add(u);
			//
		for (int stencilC = -stencilHalfSizeW; stencilC <= stencilHalfSizeW; stencilC++)
		{

			int ic = iDepthCol + stencilC;
			if(ic < 0) ic += W;
			if(ic >= W) ic -= W;
					
			for (int stencilR = -stencilHalfSizeH; stencilR <= stencilHalfSizeH; stencilR++)
			{
				if(stencilC == 0 && stencilR == 0) continue;
				
				int ir = iDepthRow + stencilR;
				if(ir <0 ||  ir>= H) continue;

				if((mask != 0) && !isAnyFieldTrue(ic, ir,mask)) continue;

				u = getU(ic, ir);
				if(u != null)
					uNeighbors.add(u);
			}
		}
		return uNeighbors;
	}	
	
	/**
	 * Sets a status bit on every band pixel whose data-space point lies inside the container,
	 * skipping pixels that already carry any bit of earlyOutFilterMask; returns false without a
	 * container or computed buffers.
	 */
	private boolean updateStatusBuffer(RegionContainer container, int earlyOutFilterMask, byte fieldIndex)
	{
		if(container == null)
			return false;
		if(!normalBufferExists())
			return false;
		int W = m_depthBuffer.getWidth();
		Matrices.Mat4d mtx = this.getLocator().matDepthToData(); 
		RvProject project = this.getLocator().getRelatedProject(); 
		boolean contains;
		//
		Point3d P = new Point3d();
		for (int iDepthRow = m_normalPanoFirstRowIncluded; iDepthRow <= m_normalPanoLastRowIncluded; iDepthRow++)
		{	
			for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
			{
				int normalIndex = getNormalIndex(iDepthCol,iDepthRow);
				// The early-out mask lets already classified pixels skip the containment test.
				if(isAnyFieldTrue(iDepthCol,iDepthRow , earlyOutFilterMask))
					continue;
				//
				if (!m_depthBuffer.getCoordinates(mtx,iDepthCol, iDepthRow, DepthBufferPointQuality.STANDARD, P))
					continue;

				contains = container.contains(P.x, P.y, P.z, project);
				if(contains)
					this.setField(normalIndex,fieldIndex,true);	
			}
		}
		return true;
	}
	
	/**
	 * Encodes form id and status of each pixel into one ARGB image of width W and height W/2, so H
	 * must not exceed W/2.
	 */
	public BufferedImage generateSegmentationBuffer()
	{
		if(!normalBufferExists())
			return null;
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();		
		
		int segmentationPacked;
		// TYPE_INT_ARGB stores the int unchanged, so the alpha byte carries part of the form id.
		BufferedImage segBuffer = new BufferedImage(W,(int)(W*0.5),BufferedImage.TYPE_INT_ARGB);
		//
		for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
		{
			for (int iDepthRow = 0; iDepthRow < H; iDepthRow++)
			{
				// Rows outside the band get status 0 but still their form id.
				segmentationPacked = segmentationPacked(iDepthCol,iDepthRow);
				segBuffer.setRGB(iDepthCol,iDepthRow,segmentationPacked);
			}
		}
		return segBuffer;
	}
	
	/**
	 * Returns the raw packed int, or 0 for a null image.
	 */
	public static int getSegmentationPacked(BufferedImage segBuffer, int iCol, int iRow)
	{
		if(segBuffer == null)
			return 0;
		return segBuffer.getRGB(iCol, iRow);
	}	
	
	/**
	 * Null images read as status 0.
	 */
	public static int getSegmentationStatus(BufferedImage segBuffer, int iCol, int iRow)
	{
		if(segBuffer == null)
			return 0;
		int segmentationPacked =  segBuffer.getRGB(iCol, iRow);
		return getStatusFromSegmentationPacked(segmentationPacked);
	}	
	
	/**
	 * Null images read as form id 0.
	 */
	public static int getSegmentationFormId(BufferedImage segBuffer, int iCol, int iRow)
	{
		if(segBuffer == null)
			return 0;
		int segmentationPacked =  segBuffer.getRGB(iCol, iRow);
		return getFormIdFromSegmentationPacked(segmentationPacked);
	}	
		
	/**
	 * Packs one pixel: form id 0 when the pixel is in no retained form, else the form index
	 * shifted into the high 16 bits.
	 */
	public int segmentationPacked(int iDepthCol, int iDepthRow)
	{
		int normalIndex = getNormalIndex(iDepthCol, iDepthRow);
		int status = getStatus(normalIndex);		
		RvCell2D cell =m_topologygGrid.getConcernedCell(new Point2i(iDepthCol, iDepthRow));
		// Form 0 and no form write the same value, so a form index of 0 cannot be told apart from
		// none in the image.
		int formId = (cell == null || cell.getFormIndex() == -1) ? 0 : cell.getFormIndex();
		
		// e.g. form 3 with status 129 packs to (3 << 16) | 129 = 196737.
		int iOut;
		
		//formId in the high bits, status in the low bits
		iOut = (formId << segStorage_nbBits_formId) | 
				(status);
		return iOut;
	}
	
	/**
	 * @param segmentationPacked
	 * @return the status stored in the low 16 bits
	 */
	public static int getStatusFromSegmentationPacked(int segmentationPacked)
	{
		// e.g. 196737 & 0xffff gives status 129.
		return segmentationPacked & segStorage_mask_status;
	}
	
	/**
	 * @param segmentationPacked
	 * @return the form id stored in the high 16 bits
	 */
	public static int getFormIdFromSegmentationPacked(int segmentationPacked)
	{
		// e.g. 196737 >> 16 gives form 3.
		return (segmentationPacked >> segStorage_nbBits_formId) & segStorage_mask_formId;
	}	
	
	/**
	 * Two-colour mask image, W by W/2: foreground where any bit of mask is set, background
	 * elsewhere.
	 */
	public BufferedImage generateMaskBuffer(int mask, Color foregroundCol,Color backgroundCol)
	{		
		if(!normalBufferExists())
			return null;
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();		
		
		int colBack = backgroundCol.getRGB();
		int colFront = foregroundCol.getRGB();
		
		boolean val ;
		
		// Image height is W/2, so H must not exceed it.
		BufferedImage maskBuffer = new BufferedImage(W,(int)(W*0.5),BufferedImage.TYPE_INT_RGB);
		//
		for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
		{
			for (int iDepthRow = 0; iDepthRow < H; iDepthRow++)
			{
				val = this.isAnyFieldTrue(iDepthCol,iDepthRow,mask);
				maskBuffer.setRGB(iDepthCol,iDepthRow, val ? colFront : colBack);

			}
		}
		return maskBuffer;
	}
	
	/**
	 * Colours each pixel by the first mask in list order that matches; foregroundCols must hold
	 * one colour per mask.
	 */
	public BufferedImage generateMaskBuffer(List<Integer> sortedMasks, List<Color> foregroundCols,Color backgroundCol)
	{		
		if(!normalBufferExists())
			return null;
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();		
		
		int colBack = backgroundCol.getRGB();
		List<Integer> intCols = new ArrayList<Integer>();
		for(Color col : foregroundCols)
			intCols.add(new Integer(col.getRGB()));
		
		boolean val ;
		
		BufferedImage maskBuffer = new BufferedImage(W,(int)(W*0.5),BufferedImage.TYPE_INT_RGB);
		//
		boolean bSomethingWasDone;
		for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
		{
			for (int iDepthRow = 0; iDepthRow < H; iDepthRow++)
			{
				bSomethingWasDone = false;
				// Order sets priority, e.g. floor before flat makes floor pixels blue rather than
				// grey.
				for(int i=0;i<sortedMasks.size();i++)
				{
					val = this.isAnyFieldTrue(iDepthCol,iDepthRow,sortedMasks.get(i));
					if(val)
					{
						bSomethingWasDone = true;
						maskBuffer.setRGB(iDepthCol,iDepthRow, intCols.get(i));
						break;
					}
				}
				if(!bSomethingWasDone)
					maskBuffer.setRGB(iDepthCol,iDepthRow, colBack);
			}
		}
		return maskBuffer;
	}	
	
	/**
	 * Greyscale image of score exponents: 7 or more white, 6 grey 150, 5 grey 50, 4 or less black.
	 */
	public BufferedImage generateNormalScoreBuffer()
	{
		if(!normalBufferExists())
			return null;
		
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();		
		
		BufferedImage scoreBuffer = new BufferedImage(W, (int)(W*0.5),BufferedImage.TYPE_INT_RGB);
		//
		int val ;
		for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
		{
			for (int iDepthRow = 0; iDepthRow < H; iDepthRow++)
			{
				
				double score = getNormalScore(iDepthCol,iDepthRow);
				// Missing or invalid scores, including -1 outside the band, are written as colour
				// 0.
				if(score <= 0 || score == Double.POSITIVE_INFINITY)
				{
					scoreBuffer.setRGB(iDepthCol, iDepthRow, RvColorHelper.colorToRGB(0, 0, 0, 0));
					continue;
				}

				// Math.round returns a whole number, e.g. score 2e-5 gives round(4.70) = 5 and
				// grey 50.
				double scoreLog = Math.round(Math.log10(1/score));
				
				int scoreInt = Math.min((int)scoreLog,255);
				val = 0;
				if(scoreInt >= 7)
				{
					val = 255;
					
				}
				if(scoreInt == 6)
				{
					val = 150;
				}				
				if(scoreInt == 5 )
				{
					val = 50;
				}				
				if(scoreInt == 4 )
				{
					val = 0;
				}
				if(scoreInt <= 3)
				{
					val = 0;
				}
				scoreBuffer.setRGB(iDepthCol, iDepthRow, RvColorHelper.colorToRGB(0, val, val, val));
			}
		}
		return scoreBuffer;
	}
	
	/**
	 * Encodes normals and score exponents with RvNormalTool in the chosen storage mode; pixels
	 * without a normal stay empty.
	 */
	public BufferedImage generateNormalBuffer(NormalStorageMode storageMode)
	{		
		if(!normalBufferExists())
			return null;
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();		
		//
		BufferedImage normalBuffer = null;
		switch(storageMode)
		{
		case MEDIUM :
		case INT : 	
			// MEDIUM and INT use a W by W/2 image; FULL uses a square W by W image.
			normalBuffer = new BufferedImage(W,(int)(W*0.5),BufferedImage.TYPE_INT_ARGB); 
			break;
		default: 		
			normalBuffer = new BufferedImage(W,W,BufferedImage.TYPE_INT_ARGB);
			break;
		}
		
		//
		for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
		{
			for (int iDepthRow = 0; iDepthRow < H; iDepthRow++)
			{
				Vector3d n = getNormal(iDepthCol,iDepthRow);
				if(n == null)
					continue;
				
				double score = getNormalScore(iDepthCol,iDepthRow);
				// Negative scores are skipped; a score of exactly 0 gives an infinite log, which
				// clamps to 255.
				if(score < 0 || score == Double.POSITIVE_INFINITY)
				{
					continue;
				}
				// The exponent written here is what the Path constructor turns back into
				// 10^-exponent.
				double scoreLog = Math.round(Math.log10(1/score));
				
				int scoreInt = Math.min((int)scoreLog,255);		
				
				switch(storageMode)
				{
				case MEDIUM : RvNormalTool.writeMotorLocalNormalInfo(iDepthCol, iDepthRow, n.x, n.y, n.z, scoreInt, normalBuffer );break;
				case INT : RvNormalTool.writeMotorLocalNormalInfo_Int(iDepthCol, iDepthRow, n.x, n.y, n.z, scoreInt, normalBuffer );break;
				default: RvNormalTool.writeMotorLocalNormalInfo_Full(iDepthCol, iDepthRow, n.x, n.y, n.z, scoreInt, normalBuffer );break;
				}
			}
		}
		return normalBuffer;
	}
	
	/**
	 * Square image: the upper half shows convex intensity from |zmin|, the lower half concave
	 * intensity from |zmax|; white means flat.
	 */
	public BufferedImage generateSlopeBuffer()
	{
		if(!normalBufferExists())
			return null;
		
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();		
		//
		BufferedImage slopeBuffer = new BufferedImage(W, W,BufferedImage.TYPE_INT_RGB);
		// halfH is W/2, so row r of the depth buffer appears at r and at r + W/2.
		int halfH = (int)(0.5 * slopeBuffer.getHeight());
		//
		Vector2d slope;
		double zmin;
		double zmax;
		//
		int slopeIntensityConvex;
		int slopeIntensityConcave;
		double lambda;		
		//
		double dZ;
		// Intensity saturates at 5 times the flat threshold, 0.075.
		double strongSlopeThreshold = 5.0 * RvPanoramicSegmentationHelper.slopeThresholdNormalized;
		//
		for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
		{
			for (int iDepthRow = 0; iDepthRow < H; iDepthRow++)
			{
				slope = getSlope(iDepthCol,iDepthRow);
				if(slope == null)
					continue;
				
				zmin = slope.x;
				zmax = slope.y;
				//
				slopeIntensityConvex = 255;
				slopeIntensityConcave = 255;
				//
				dZ = zmax-zmin;
				// e.g. |zmin| = 0.03 gives lambda 0.4 and convex intensity (int)(255 * 0.6) = 153.
				if(dZ > RvPanoramicSegmentationHelper.slopeThresholdNormalized) 
				{
					lambda= Math.min(Math.abs(slope.x),strongSlopeThreshold) / strongSlopeThreshold;
					slopeIntensityConvex = (int)(255 * (1- lambda));
					lambda= Math.min(Math.abs(slope.y),strongSlopeThreshold) / strongSlopeThreshold;
					slopeIntensityConcave = (int)(255 * (1- lambda));
					
				}
				// convex intensity in the upper half, concave in the lower half
				slopeBuffer.setRGB(iDepthCol, iDepthRow, RvColorHelper.colorToRGB(0, slopeIntensityConvex, slopeIntensityConvex, slopeIntensityConvex));
				// Lower-half row is offset by halfH.
				slopeBuffer.setRGB(iDepthCol, iDepthRow + halfH, RvColorHelper.colorToRGB(0, slopeIntensityConcave, slopeIntensityConcave, slopeIntensityConcave));

			}
		}
		return slopeBuffer;
	}
	
	/**
	 * Greyscale image of Gauss radii from 0.05 to 0.5 m mapped to 50..255; other radii stay black.
	 */
	public BufferedImage generateGaussRadiusBuffer()
	{
		if(!normalBufferExists())
			return null;
		
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();		
		//
		BufferedImage gaussRadiusBuffer = new BufferedImage(W, H,BufferedImage.TYPE_INT_RGB);

		double rMax = 0.5;
		double rMin = 0.05;
		
		int valMax = 255;
		int valMin = 50;
		//
		double R, r,lambda, val;
		//
		for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
		{
			for (int iDepthRow = 0; iDepthRow < H; iDepthRow++)
			{
				R = getGaussRadius(iDepthCol,iDepthRow);
				if(Math.abs(R)< rMin || Math.abs(R) > rMax)
					continue;
				r=Math.max(Math.min(Math.abs(R),rMax),rMin);
				lambda= (r-rMin)/(rMax-rMin);
				// e.g. R = 0.275 gives lambda 0.5 and val 152.5, written as 152.
				val = valMin + lambda * (valMax-valMin);
				gaussRadiusBuffer.setRGB(iDepthCol, iDepthRow, RvColorHelper.colorToRGB(0, (int)val, (int)val, (int)val));
			}
		}
		return gaussRadiusBuffer;
	}
	
	/**
	 * Colours gradients above gradientMin: red at or above gradientMax, otherwise green scaled by
	 * gradient / gradientMax.
	 */
	public BufferedImage generateGradientBuffer(double gradientMin,double gradientMax)
	{
		if(!normalBufferExists())
			return null;
		
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();		
		//
		BufferedImage gradientBuffer = new BufferedImage(W,H,BufferedImage.TYPE_INT_RGB);
		//
		double gradient;
		double gradientAbs;
		double g;
		double lambda;
		//
		int val;
		//
		for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
		{
			for (int iDepthRow = 0; iDepthRow < H; iDepthRow++)
			{
				gradient = getGradient(iDepthCol,iDepthRow);
				if(gradient == -1)
					continue;
				gradientAbs = Math.abs(gradient);
				if(gradientAbs <= gradientMin)
					continue;
				// Steep gradients are written red.
				if(gradientAbs >= gradientMax)
				{
					gradientBuffer.setRGB(iDepthCol, iDepthRow, RvColorHelper.colorToRGB(0, 255, 0, 0));						
				}					
				else
				{
					g = Math.min(gradientAbs,gradientMax);
					lambda = g / gradientMax;
					// e.g. gradient 0.05 with max 0.10 gives green 127.
					val = (int) (lambda * 255);
					gradientBuffer.setRGB(iDepthCol, iDepthRow, RvColorHelper.colorToRGB(0, 0, val,0));
				}
			}
		}
		return gradientBuffer;
	}	
	
	/**
	 * Square W by W image of axis vectors written in FULL mode with score 0.
	 */
	public BufferedImage generateUBuffer()
	{
		if(!normalBufferExists())
			return null;
		
		int W = m_depthBuffer.getWidth();
		int H = m_depthBuffer.getHeight();		
		//
		BufferedImage uBuffer = new BufferedImage(W, W,BufferedImage.TYPE_INT_ARGB);
		//
		Vector3d u ;
		//
		for (int iDepthCol = 0; iDepthCol < W; iDepthCol++)
		{
			for (int iDepthRow = 0; iDepthRow < H; iDepthRow++)
			{
				u = getU(iDepthCol,iDepthRow);
				if(u == null)
					continue;

				RvNormalTool.writeMotorLocalNormalInfo_Full(iDepthCol, iDepthRow, u.x, u.y, u.z, 0, uBuffer );
			}
		}
		return uBuffer;
	}	
	
	/**
	 * Copies the colour panorama, or the black-and-white one if none, and paints pixels whose
	 * depth pixel matches a mask, first match in list order winning.
	 */
	public BufferedImage generateMaskCombinedImage(List<Integer> maskSortedList,List<Color> maskColors)
	{
		// Needs at least one of the two panorama images loaded.
		BufferedImage imageBuffer = this.m_pack.getImageNow(LocImageType.HIGH_RES_COLOR);
		if(imageBuffer == null)
			imageBuffer = this.m_pack.getImageNow(LocImageType.HIGH_RES_BW);
		//
		int depthW = m_depthBuffer.getWidth();
		int panoW = imageBuffer.getWidth();
		int panoH = imageBuffer.getHeight();
		//
		BufferedImage imageBufferCopy = RvUtilImage.clone(imageBuffer);
		//
		Point2i colRowInDepthBuffer;
		int iDepthCol;
		int iDepthRow;
		boolean bOk = false;
		//
		PanoLocParams params = this.m_pack.getParams();
		//
		int maskIndex;
		//
		for (int iCol = 0; iCol < panoW; iCol++)
		{
			for (int iRow = 0; iRow < panoH; iRow++)
			{
				// Maps a panorama pixel to its depth pixel using the image margin from the pack
				// parameters.
				colRowInDepthBuffer= RvUtilPano.srcColRow2destColRow_Panoramic(iCol, iRow, params.imageMargin(), panoW, 0, depthW);
				iDepthCol = colRowInDepthBuffer.x;
				iDepthRow = colRowInDepthBuffer.y;
				bOk= false;
				maskIndex = 0;
				for(Integer mask : maskSortedList)
				{
					try
					{
						// An exception is logged and leaves bOk false, so that mask counts as not
						// matching.
						bOk = this.isAnyFieldTrue(iDepthCol, iDepthRow, mask.intValue());
					}
					catch(Exception e)
					{
						Rvlog.logger.error("error in generateMaskCombinedImage");
						Rvlog.logger.error(Rvlog.toString(e));
					}
					if(bOk)
					{
						imageBufferCopy.setRGB(iCol, iRow, maskColors.get(maskIndex).getRGB());
						break;
					}
					maskIndex ++;
				}
			}
		}
		return imageBufferCopy;
	}
	
	/**
	 * Shades a copy of the panorama by multiplying the HSB brightness of each pixel by a factor
	 * between Imin and Imax that depends on how its normal faces the light.
	 */
	public BufferedImage generateShadedImage(Vector3d lightDirection, double Imin,double Imax) {
		BufferedImage imageBuffer = this.m_pack.getImageNow(LocImageType.HIGH_RES_COLOR);
		if(imageBuffer == null)
			imageBuffer = this.m_pack.getImageNow(LocImageType.HIGH_RES_BW);
		//
		int depthW = m_depthBuffer.getWidth();
		int depthH = m_depthBuffer.getHeight();
		int panoW = imageBuffer.getWidth();
		int panoH = imageBuffer.getHeight();
		//
		BufferedImage imageBufferCopy = RvUtilImage.clone(imageBuffer);
		//
		Vector3d lightDirectionToConsider = new Vector3d(lightDirection);
		lightDirectionToConsider.normalize();
		//
		Point2i colRowInDepthBuffer;
		int iDepthCol;
		int iDepthRow;
		PanoLocParams params = this.m_pack.getParams();
		//
		int color;
		//
		Vector3d n;
		double scal;
		double intensityCorrector;
		//
		float[] hsb;
		//
		for (int iCol = 0; iCol < panoW; iCol++)
		{
			for (int iRow = 0; iRow < panoH; iRow++)
			{
				colRowInDepthBuffer= RvUtilPano.srcColRow2destColRow_Panoramic(iCol, iRow, params.imageMargin(), panoW, 0, depthW);
				color = imageBuffer.getRGB(iCol, iRow);
				iDepthCol = colRowInDepthBuffer.x;
				iDepthRow = colRowInDepthBuffer.y;
				//
				n = this.getNormal(iDepthCol,iDepthRow);
				if(n == null)
					continue;
				//
				scal = RvUtilGeom.produitScalaire(n, lightDirectionToConsider);
				//
				intensityCorrector = Imin+(Imax-Imin)*(1.0-scal)/2.0;
				
				//
				Color rgb = new Color(color);
				//
				hsb = Color.RGBtoHSB(rgb.getRed(),rgb.getGreen(),rgb.getBlue(),null);
				// Factor = Imin + (Imax - Imin) * (1 - n·l) / 2, so a normal facing along the
				// light direction (n·l = 1) gets Imin, one facing against it gets Imax; e.g. Imin
				// 0.1, Imax 1, n·l = 0 gives 0.55.
				hsb[2] = (float)(hsb[2] * intensityCorrector);
				color = Color.HSBtoRGB(hsb[0],hsb[1],hsb[2]);
				//
				imageBufferCopy.setRGB(iCol, iRow,  color);
			}
		}
		return imageBufferCopy;
	}
	
	/**
	 * Returns false when no histogram was built.
	 */
	public boolean saveAltitudeHistogram(String filename)
	{
		if(m_altitudeHistogram == null)
			return false;
		m_altitudeHistogram.saveHistogram(filename);
		return true;
	}
	
	/**
	 * Runs the pipeline on every locator found under DATA/STRUCTURE of the project and writes
	 * normal images, plus cylinder-only depth images when bFilterOnlyCylinders is set; returns
	 * false when no locator is found.
	 */
	public static boolean computeProject(String projectDir, boolean bFilterOnlyCylinders)
	{
		Path projectPath = Paths.get(projectDir);
		if (projectPath == null)
		{
			return false;
		}
		String dataSubdir = "DATA";
		Path projectDataPath = projectPath.resolve(dataSubdir);
		if (projectDataPath == null)
		{
			return false;
		}
		String structureSubdir = "STRUCTURE";
		Path projectStructurePath = projectDataPath.resolve(structureSubdir);
		if (projectStructurePath == null)
		{
			return false;
		}
		File folderPath = projectStructurePath.toFile();
		List<RvLocator> locatorList = findLocators(folderPath,null, null);
		if(RvUtil.isNullOrEmpty(locatorList))
			return false;
		//
		String structureSubdir_output = structureSubdir;
		// Cylinder mode copies the structure folder and writes its results into the copy.
		if(bFilterOnlyCylinders)
		{
			structureSubdir_output = "STRUCTURE_CYLINDERS";
			Path computedStructurePath = projectDataPath.resolve(structureSubdir_output);
			Path FROM = projectStructurePath;
			Path TO = computedStructurePath;
			RvUtilFile.copyFolder(FROM.toFile(), TO.toFile());
		}		
		//
		Path computedlocrootdir;
		Path computedlocimgdir;
		//
		RvPanoramicSegmentationHelper segHelper;
		//
		RvPanoResourcePack packPano;
		//
		String computedlocrootdir_str;
		boolean bOk;
		boolean bCalculateSlopeAndGaussRadiusAndCylinderFlags;
		boolean bCalculateAltitudeHistogram;
		boolean bRefineSegmentation;
		boolean bIdentifyBorders;
		//
		int locatorIndex = 0;
		for(RvLocator locator : locatorList)
		{
			locatorIndex ++;
			Rvlog.logger.debug("computing locator "+locator.name()+"("+(locatorIndex)+"/"+locatorList.size()+")");
			//
			bCalculateSlopeAndGaussRadiusAndCylinderFlags = bFilterOnlyCylinders;
			bCalculateAltitudeHistogram = bFilterOnlyCylinders;
			bRefineSegmentation = bFilterOnlyCylinders;
			bIdentifyBorders = true;
			//
			segHelper = computeLocator(locator, bCalculateSlopeAndGaussRadiusAndCylinderFlags, bCalculateAltitudeHistogram, bIdentifyBorders, bRefineSegmentation);
			if(segHelper == null)
				continue;
			//
			computedlocrootdir = locator.getPathRootDir();
			computedlocrootdir_str = computedlocrootdir.toString();
			// String.replace swaps every occurrence of "STRUCTURE" in the root path, including
			// ones in folder names.
			if(!structureSubdir.equals(structureSubdir_output))
			{
				computedlocrootdir_str = computedlocrootdir_str.replace(structureSubdir, structureSubdir_output);
			}
			computedlocrootdir = Paths.get(computedlocrootdir_str);
			packPano = locator.getPack();
			if(packPano == null)
			{
				Rvlog.logger.error("Only supports pano!");
				continue;
			}
			//
			computedlocimgdir = computedlocrootdir.resolve(packPano.getParams().getImageDirectory());
			// The depth write result is overwritten by the normal write result and neither is
			// checked.
			if(bFilterOnlyCylinders)
				bOk = segHelper.writeDepthBuffers(computedlocimgdir);
			bOk = segHelper.writeNormalBuffer(computedlocimgdir);
			//
		}
		return true;
  	}
	
	/**
	 * Segments every locator of the project and writes normal and segmentation images plus the
	 * optional diagnostics; returns false only when no locator is found.
	 */
	public static boolean doSegmentation(String projectDir, boolean bIdentifyBorders, boolean bWithSupportResults, boolean bWithAltitudeHistogram, boolean bWithCombinedImage)
	{
		Path projectPath = Paths.get(projectDir);
		if (projectPath == null)
		{
			return false;
		}
		String dataSubdir = "DATA";
		Path projectDataPath = projectPath.resolve(dataSubdir);
		if (projectDataPath == null)
		{
			return false;
		}
		String structureSubdir = "STRUCTURE";
		Path projectStructurePath = projectDataPath.resolve(structureSubdir);
		if (projectStructurePath == null)
		{
			return false;
		}
		File folderPath = projectStructurePath.toFile();
		List<RvLocator> locatorList = findLocators(folderPath,null, null);
		if(RvUtil.isNullOrEmpty(locatorList))
			return false;
		//
		Path computedlocimgdir;
		//
		RvPanoramicSegmentationHelper segHelper;
		//
		RvPanoResourcePack packPano;
		//
		String computedlocrootdir_str;
		boolean bOk;
		//
		String structureSubdir_output = structureSubdir;
		//
		Path computedlocrootdir;
		//
		int locatorIndex = 0;
		for(RvLocator locator : locatorList)
		{
			locatorIndex ++;
			Rvlog.logger.debug("doSegmentation on locator "+locator.name()+"("+(locatorIndex)+"/"+locatorList.size()+")");
			//
			segHelper = doSegmentation(locator,  bIdentifyBorders);
			if(segHelper == null)
				continue;
			//
			computedlocrootdir = locator.getPathRootDir();
			computedlocrootdir_str = computedlocrootdir.toString();
			// The output folder name equals the input one, so results are written next to the
			// source images.
			if(!structureSubdir.equals(structureSubdir_output))
			{
				computedlocrootdir_str = computedlocrootdir_str.replace(structureSubdir, structureSubdir_output);
			}
			computedlocrootdir = Paths.get(computedlocrootdir_str);
			packPano = locator.getPack();
			if(packPano == null)
			{
				Rvlog.logger.error("Only supports pano!");
				continue;
			}
			//
			computedlocimgdir = computedlocrootdir.resolve(locator.getParams().getImageDirectory());
			bOk = segHelper.writeNormalBuffer(computedlocimgdir);
			bOk = segHelper.writeSegmentationBuffer(computedlocimgdir,bWithSupportResults, bWithAltitudeHistogram,bWithCombinedImage);
		}
		return true;
  	}	
	
	/**
	 * Writes a depth image of the high-resolution width by width/2 in which only points on
	 * possible-cylinder pixels are recorded, then builds its smaller versions.
	 */
	public boolean writeDepthBuffers(Path inThisDirectory)
	{
		if(inThisDirectory == null || m_depthBuffer== null)
			return false;
		RvDepthBufferPano depthBufferHQ =  this.m_pack.getDepthBuffer(LocImageType.HIGH_RES_DEPTH, null, true); 
		if(depthBufferHQ == null)
			return false;
		//
		int width = depthBufferHQ.getWidth();
		// The output height follows the equirectangular 2:1 ratio.
		int height = (width /2);
		//
		PanoLocParams params = this.m_pack.getParams();
		DepthBufferVersion depthBuffVersion = params.getDepthBufferFormat();
		//
		BufferedImage depthBuffer;
		// The image type follows the depth format's use of an alpha channel.
		if(depthBuffVersion.useAlphaChannel())
			depthBuffer = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
		else
			depthBuffer = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		//
		RvDepthBufferPano db  = RvDepthBufferPano.create(depthBuffer,depthBuffVersion);
		//
		Point2i colRowInDepthBuffer;
		int iDepthCol;
		int iDepthRow;
		//
		Point3d relativeP = new Point3d();
		for (int iCol = 0; iCol < width; iCol++)
		{
			for (int iRow = 0; iRow < height; iRow++)
			{
				// Each high-resolution pixel is looked up in the segmentation depth buffer to read
				// its flags.
				colRowInDepthBuffer= RvUtilPano.srcColRow2destColRow_Panoramic(iCol, iRow, 0, width, 0, m_depthBuffer.getWidth());
				iDepthCol = colRowInDepthBuffer.x;
				iDepthRow = colRowInDepthBuffer.y;
				if(isAnyFieldTrue(iDepthCol,iDepthRow , FIELD_isPossibleCylinder))
				{
					if (!depthBufferHQ.getCoordinates(null,iCol, iRow, DepthBufferPointQuality.STANDARD, relativeP))
						continue;				
					db.writeMotorLocalCoordinates(relativeP.x, relativeP.y, relativeP.z, DepthBufferPointQuality.STANDARD);	
				}
			}
		}
		// The slice prefix names the output; a trailing ".jpg" is dropped.
		Path destDbPath = inThisDirectory.resolve(params.getImageSlicePrefix());		
		String imagePrefix = destDbPath.toString();
		if(imagePrefix.endsWith(".jpg"))
			imagePrefix = imagePrefix.substring(0,imagePrefix.length() - ".jpg".length());
		//
		Path path  = Paths.get(imagePrefix + " DEPTH"  + ImageFileExt.PNG.getDotExt());
		RvUtilImage.saveImage(depthBuffer, path.toFile(), ImageFileExt.PNG);
		//
		RvUtilDepthBufferPano.createSmallPanoramicDepthBuffers(db,path);
		return true;
	}
	
	/**
	 * Saves the normal image as "<prefix> NORMAL.png" in the given folder.
	 */
	public boolean writeNormalBuffer(Path inThisDirectory)
	{
		if(inThisDirectory == null || m_depthBuffer== null)
			return false;
		//
		Path destPath = inThisDirectory.resolve(this.m_pack.getParams().getImageSlicePrefix());
		String imagePrefix = destPath.toString();
		if(imagePrefix.endsWith(".jpg"))
			imagePrefix = imagePrefix.substring(0,imagePrefix.length() - ".jpg".length());
		//
		Path path;
		BufferedImage img = this.generateNormalBuffer(RvNormalTool.defaultNormalStorageMode);
		// e.g. a slice prefix "ST01.jpg" gives "ST01 NORMAL.png".
		path = Paths.get(imagePrefix + " NORMAL" + ImageFileExt.PNG.getDotExt());
		RvUtilImage.saveImage(img, path.toFile(), ImageFileExt.PNG);
		return true;
	}
	
	/**
	 * Saves the packed segmentation image and, on request, the Gauss radius, gradient, topology
	 * and surface-type mask images, the combined cylinder overlay and the altitude histogram.
	 */
	public boolean writeSegmentationBuffer(Path inThisDirectory, boolean bWithSupportResults, boolean bWithAltitudeHistogram, boolean bWithCombinedImage)
	{
		if(inThisDirectory == null || m_depthBuffer== null)
			return false;
		//
		Path destPath = inThisDirectory.resolve(this.m_pack.getParams().getImageSlicePrefix());
		String imagePrefix = destPath.toString();
		if(imagePrefix.endsWith(".jpg"))
			imagePrefix = imagePrefix.substring(0,imagePrefix.length() - ".jpg".length());
		//
		Path path;
		BufferedImage img = this.generateSegmentationBuffer();
		path = Paths.get(imagePrefix + " SEGMENTATION" + ImageFileExt.PNG.getDotExt());
		RvUtilImage.saveImage(img, path.toFile(), ImageFileExt.PNG);
	
		if(bWithSupportResults)
		{
			img = this.generateGaussRadiusBuffer();
			path = Paths.get(imagePrefix + " GAUSS_RADIUS" + ImageFileExt.PNG.getDotExt());
			RvUtilImage.saveImage(img, path.toFile(), ImageFileExt.PNG);	
			//
			double gradientMin = 0.01;
			double gradientMax = 0.10;
			img = this.generateGradientBuffer(gradientMin,gradientMax);
			path = Paths.get(imagePrefix + " GRADIENT" + ImageFileExt.PNG.getDotExt());
			RvUtilImage.saveImage(img, path.toFile(), ImageFileExt.PNG);	
			//
			if(this.getTopologygGrid() != null)
				this.getTopologygGrid().saveTopologyImage(imagePrefix + " TOPOLOGY" + ImageFileExt.PNG.getDotExt(),topologyGridNbCellsMinPerForm,true);
			//
			List<Integer> sortedMasks = new ArrayList<Integer>();
			// Mask order sets priority: floor, ceiling, flat, border, cylinder, line, convex,
			// concave, unknown.
			List<Color> foregroundCols = new ArrayList<Color>();
			sortedMasks.add(new Integer(FIELD_isFloor));
			foregroundCols.add(Color.BLUE);
			sortedMasks.add(new Integer(FIELD_isCeiling));
			foregroundCols.add(Color.CYAN);		
			sortedMasks.add(new Integer(FIELD_isFlat));
			foregroundCols.add(Color.LIGHT_GRAY);		
			sortedMasks.add(new Integer(FIELD_isBorder));
			foregroundCols.add(Color.DARK_GRAY);			
			sortedMasks.add(new Integer(FIELD_isPossibleCylinder));
			foregroundCols.add(Color.GREEN);
			sortedMasks.add(new Integer(FIELD_isPossibleLine));
			foregroundCols.add(Color.ORANGE);		
			sortedMasks.add(new Integer(FIELD_isConvex));
			foregroundCols.add(new Color(0,180,0));
			sortedMasks.add(new Integer(FIELD_isConcave));
			foregroundCols.add(new Color(180,180,0));		
			sortedMasks.add(new Integer(FIELD_isSurfaceUnknown));
			foregroundCols.add(Color.RED);
			img = this.generateMaskBuffer(sortedMasks,foregroundCols,Color.BLACK);
			path = Paths.get(imagePrefix + " MASK_SURFACE_TYPE" + ImageFileExt.PNG.getDotExt());
			RvUtilImage.saveImage(img, path.toFile(), ImageFileExt.PNG);	
		}
		if(bWithCombinedImage)
		{
			// Line candidates are painted before cylinder candidates.
			List<Integer> maskSortedList = new ArrayList<Integer>();
			maskSortedList.add(new Integer(FIELD_isPossibleLine));
			maskSortedList.add(new Integer(FIELD_isPossibleCylinder));
			List<Color> maskColors = new ArrayList<Color>();
			maskColors.add(Color.ORANGE);
			maskColors.add(Color.GREEN);
			img = this.generateMaskCombinedImage(maskSortedList,maskColors);
			path = Paths.get(imagePrefix + " COMBINED_POSSIBLE_CYLINDER" + ImageFileExt.PNG.getDotExt());
			RvUtilImage.saveImage(img, path.toFile(), ImageFileExt.PNG);			
		}	
		if(bWithAltitudeHistogram)
		{
			// The histogram is saved as a JPG next to the other outputs.
			path = Paths.get(imagePrefix  + " ALTI_HISTOGRAM" + ImageFileExt.JPG.getDotExt());
			this.saveAltitudeHistogram(path.toFile().getAbsolutePath());	
		}
		return true;
	}	
	
	/**
	 * Writes only the combined overlay, with line candidates orange and cylinder candidates red.
	 */
	public boolean writeMaskCombinedImage(Path inThisDirectory)
	{
		if(inThisDirectory == null || m_depthBuffer== null)
			return false;
		//
		List<Integer> maskSortedList = new ArrayList<Integer>();
		maskSortedList.add(new Integer(FIELD_isPossibleLine));
		maskSortedList.add(new Integer(FIELD_isPossibleCylinder));
		List<Color> maskColors = new ArrayList<Color>();
		maskColors.add(Color.ORANGE);
		maskColors.add(Color.RED);
		BufferedImage img = this.generateMaskCombinedImage(maskSortedList, maskColors);			
		Path destPath = inThisDirectory.resolve(this.m_pack.getParams().getImageSlicePrefix());
		String imagePrefix = destPath.toString();
		if(imagePrefix.endsWith(".jpg"))
			imagePrefix = imagePrefix.substring(0,imagePrefix.length() - ".jpg".length());
		Path path  = Paths.get(imagePrefix + " COMBINED_POSSIBLE_CYLINDER"  + ImageFileExt.PNG.getDotExt());
		RvUtilImage.saveImage(img, path.toFile(), ImageFileExt.PNG);
		return true;
	}
	
	/**
	 * Writes only the altitude histogram; the return is true even when no histogram exists.
	 */
	public boolean writeAltitudeHistogram(Path inThisDirectory)
	{
		if(inThisDirectory == null || m_depthBuffer== null)
			return false;
		//
		Path destPath = inThisDirectory.resolve(this.m_pack.getParams().getImageSlicePrefix());
		String imagePrefix = destPath.toString();
		if(imagePrefix.endsWith(".jpg"))
			imagePrefix = imagePrefix.substring(0,imagePrefix.length() - ".jpg".length());
		//
		Path path = Paths.get(imagePrefix  + " ALTI_HISTOGRAM" + ImageFileExt.JPG.getDotExt());
		this.saveAltitudeHistogram(path.toFile().getAbsolutePath());
		return true;
	}	
	
	/**
	 * Recursively gathers locators from files accepted by LocatorHelper.locFilter, reporting
	 * progress to watcher as (fraction of the current folder's entries, locators so far).
	 */
	private static List<RvLocator> findLocators(File folder, List<RvLocator> locList, BiConsumer<Float, Integer> watcher)
	{
		if (watcher == null)
			watcher = (i1, j) -> {
			};
		if (locList == null)
			locList = new ArrayList<>();
		RvLocator loc;
		File[] files = folder.listFiles(LocatorHelper.locFilter);
		int fileIndex = 0;
		int total = files.length;
		for (File file : files)
		{
			fileIndex++;
			if (file.isDirectory())
			{
				// Subfolders whose name contains "panosuhd", in any case, are not searched.
				if (file.getName().toLowerCase().contains("panosuhd"))
					continue;
				findLocators(file, locList, watcher);
			}
			else
			{
				loc = new RvLocator(file.toPath(), null);
				locList.add(loc);
				System.out.println("Locators in folder : " + locList.size());
				// Progress is relative to the current folder's entries, not the whole tree.
				watcher.accept((float) fileIndex / total, locList.size());
			}
		}
		return locList;
	}
	
	/**
	 * Runs the full pipeline with slopes, histogram and refinement on, borders optional; returns
	 * null when no band rows are usable.
	 */
	public static RvPanoramicSegmentationHelper doSegmentation(RvLocator locator, boolean bIdentifyBorders)
	{
		DepthBufferPointQuality pointQualityFilter = DepthBufferPointQuality.STANDARD;
		RvPanoramicSegmentationHelper segHelper = new RvPanoramicSegmentationHelper(locator.getPack());
		boolean bOk = segHelper.calculateNormals(pointQualityFilter, true,true,bIdentifyBorders,true);
		if(!bOk)
			return null;
		return segHelper;
	}
	
	/**
	 * Runs the pipeline with each stage chosen by the caller; returns null when calculateNormals
	 * fails.
	 */
	public static RvPanoramicSegmentationHelper computeLocator(RvLocator locator,boolean bCalculateSlopeAndGaussRadiusAndCylinderFlags, boolean bCalculateAltitudeHistogram,boolean bIdentifyBorders,boolean bRefineSegmentation)
	{
		DepthBufferPointQuality pointQualityFilter = DepthBufferPointQuality.STANDARD;
		RvPanoramicSegmentationHelper segHelper = new RvPanoramicSegmentationHelper(locator.getPack());
		boolean bOk = segHelper.calculateNormals(pointQualityFilter,bCalculateSlopeAndGaussRadiusAndCylinderFlags,bCalculateAltitudeHistogram,bIdentifyBorders,bRefineSegmentation);
		if(!bOk)
			return null;
		return segHelper;
	}	
	
	/**
	 * Runs one of several fixed jobs on fixed input folders, chosen by MODE.
	 */
	public static void main(String[] args) throws IOException
	{
		String MODE = "COMPUTE LOCATOR";
		
		boolean bIdentifyBorders = false;
		
		// Project jobs process every locator; locator jobs process a single .loc file.
		switch(MODE)
		{
			// Cylinder mode: computes slopes and flags and writes cylinder-only depth images into
			// a copied structure folder.
			case "COMPUTE PROJECT" :
			{
				String projectDir = "D:\\DATA\\MODULE RF\\Jeu de données Test ModuleRF\\DEMO-01-CYLINDERS";
				computeProject(projectDir, true);
				break;
			}			
			// Segments every locator with all diagnostic outputs.
			case "COMPUTE PROJECT SEGMENTATION" :
			{
				String projectDir = "D:\\DATA\\MODULE RF\\Jeu de données Test ModuleRF\\MySurvey_DEMO-01-TESTRF";
				doSegmentation(projectDir, bIdentifyBorders,true,true,true);
				break;
			}				
			// Normals only, written next to the source images.
			case "CALCULATE NORMALS" :
			{
				String projectDir = "D:\\Projets MySurvey\\SAMPLE_MySurvey_ImagesOrigines";
				computeProject(projectDir, false);
				break;
			}	
			// Segments one locator and writes its normal image and all segmentation outputs.
			case "COMPUTE LOCATOR" :
			{
				String locatordir = "D:\\DATA\\MODULE RF\\Jeu de données Test ModuleRF\\MySurvey_DEMO-01-TESTRF\\DATA\\STRUCTURE\\PLANCHER 01 (-03.20)\\Stations\\K114.07";
				String locfilename = "K114.07.loc";
				Path locatorDirPath = Paths.get(locatordir);
				Path locatorFullPath = locatorDirPath.resolve(locfilename);
				Rvlog.initialize(locatorFullPath);
				//
				RvLocator locator = new RvLocator(locatorFullPath, null);
				//
				Rvlog.logger.debug("doSegmentation on locator "+locator.name());
				//
				RvPanoramicSegmentationHelper segHelper = doSegmentation(locator,  bIdentifyBorders);
				if (segHelper == null)
					return;
				//
				Path computedlocrootdir = locator.getPathRootDir();
				String computedlocrootdirStr = computedlocrootdir.toString();
				computedlocrootdir = Paths.get(computedlocrootdirStr);
				//
				Path computedlocimgdir = computedlocrootdir.resolve(locator.getParams().getImageDirectory());
				segHelper.writeNormalBuffer(computedlocimgdir);
				segHelper.writeSegmentationBuffer(computedlocimgdir,true,true,true);
				Rvlog.logger.debug("done");
				break;
			}
			case "COMPUTE LOCATOR NORMALS" :
				{
					String locatordir = "D:\\Projets MySurvey\\SITE-A\\PROCEDE_MySurvey\\DATA\\STRUCTURE\\PROCEDE\\Stations\\M_069";
					String locfilename = "M_069.loc";
					Path locatorDirPath = Paths.get(locatordir);
					Path locatorFullPath = locatorDirPath.resolve(locfilename);
					Rvlog.initialize(locatorFullPath);
					//
					RvLocator locator = new RvLocator(locatorFullPath, null);
					//
					String stationName = locator.name();
					//
					RvDepthBuffer.DepthBufferPointQuality pointQualityFilter = RvDepthBuffer.DepthBufferPointQuality.STANDARD;
					RvPanoramicSegmentationHelper segHelper = new RvPanoramicSegmentationHelper(locator.getPack());					
					//
					Rvlog.logger.debug("calculateNormals");
					// Normals only, without slopes, histogram, borders or refinement.
					segHelper.calculateNormals(pointQualityFilter,false,false,false,false);
					//
					Rvlog.logger.debug("generateNormalBuffer");
					BufferedImage img = segHelper.generateNormalBuffer(RvNormalTool.defaultNormalStorageMode);
					Path imgKey  = RvUtilFile.getPath(locatordir, stationName+" NORMAL_NEW.png");
					RvUtilImage.saveImage(img, imgKey, ImageFileExt.PNG);
					//
					Rvlog.logger.debug("generateShadedImage");
					double Imax = 1;
					double Imin = 0.1;
					Vector3d lightDirection = new Vector3d(-1,-1,-1);
					lightDirection.normalize();
					// Light comes from direction (-1, -1, -1) normalized, with brightness factors
					// from 0.1 to 1.
					img = segHelper.generateShadedImage(lightDirection,Imin,Imax);
					imgKey  = RvUtilFile.getPath(locatordir, stationName+" SHADED_IMAGE.png");
					RvUtilImage.saveImage(img, imgKey, ImageFileExt.PNG);					
					//
					Rvlog.logger.debug("done");
					break;
				}
		}	
	}
}
