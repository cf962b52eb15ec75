/*
 * Builds a texture image for a planar polygon and can return it as texture coordinates or as a
 * textured mesh written to a PNG file. The texture is a rectangle centred on the polygon's
 * bounding box in a local cartesian system, divided into square pixels of side
 * precisionTextureAllowed metres. Pixels are filled either from point-cloud records, whose colours
 * are collected per "project/locator" key in mapColors, or from panoramic locator images and depth
 * buffers, which write pixelColors directly. The per-pixel arrays pixelColors, pixelTypes,
 * pixelIds, ptCtrs and flags all use the index row*textureW+col. pixelTypes also acts as a rank
 * that decides which source may overwrite a pixel: 0 means no info, 1 means black or no depth
 * point, 2 and above encode a distance, and 250 marks a hole. compile() must run after filling: it
 * marks holes, builds colours, smudges gaps and writes textureBuff.
 */
package algo.detection;

import algo.primitives.RvAlgoPolygonParameters;
import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;
import algo.segmentation.RvSlab2D_Boolean;

import app.deitem.RvDEItemHelper;
import app.project.RvProject;
import app.project.RvProjectManager;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import io.project.IRvProject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.util.Pair;

import javax.imageio.ImageIO;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;

import org.jogamp.vecmath.TexCoord2f;

import pov.LocImageType;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import resource.IOwner;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Matrices;
import tuples.Point3;
import tuples.Points;
import tuples.Vectors;

import util.RvUtilFile;
import util.components.RvProgressBar;
import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox;
import util.gen.RvTriplet;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvAppearanceDescriptor;
import util.graphics.RvGeometryManager;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointSearchParameters;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimPolygon;
import util.model.primitives.RvPrimitive;
import util.orga.RvConfigurationManager;
import util.picking.RvDepthPixel;
import util.pointcloud.RvUtilPointCloud;

import lorranix.RegionContainer;

/**
 * An instance is sized once by its constructor and its arrays never grow, so any pixel index used
 * against them must stay below textureW*textureH.
 */
public class RvAlgoTexture
{
	// offset applied to the normal coordinate stored in the point buffer
	public static final double Z_MIN = -60.0;

	// Alpha values
	private static final int holeAlphaValue = 250;
	/**
	 * The int arrays start at zero, so every pixel begins with this rank and compile keeps that
	 * pixel's colour unless it is marked as a hole.
	 */
	private static final int noInfoValue = 0;
	/**
	 * This value has two uses. It is the rank of a pixel filled from a panorama with no depth
	 * point behind it. It is also the colour word stored in mapColors for a cloud point whose RGB
	 * is 0, so that 0 can keep meaning "no colour" there.
	 */
	private static final int colorBlack = 1;
	
	/**
	 * Local frame of the texture rectangle; its origin is the rectangle centre and local X/Y map
	 * to columns/rows.
	 */
	private RvCartesianSystem textureCartesian;
	/**
	 * Project whose coordinates textureCartesian is expressed in; points from other projects are
	 * converted into it before local conversion.
	 */
	private RvProject textureCartesianProject;
	private boolean bWithTransparency;
	private boolean bWithPointBuffer;
	private boolean bColored;
	/**
	 * textureBuff receives the final image in compile; rectanglePointBuff, only when requested,
	 * stores a depth-encoded local position per pixel.
	 */
	private BufferedImage textureBuff, rectanglePointBuff;
	/**
	 * Packed ARGB colour per pixel, read by compile; panorama passes write it directly and the
	 * buffer builders rebuild it from mapColors.
	 */
	private int[] pixelColors;
	/**
	 * Key "projectId/locatorId" of the last source that wrote each pixel.
	 */
	private String[] pixelIds;
	/**
	 * Rank per pixel as listed in the overview; compared by value to decide overwrites and holes.
	 */
	private int[] pixelTypes;
	/**
	 * One full-size colour array per "projectId/locatorId" key, created on the first point of that
	 * key; an entry of 0 means that key gave no colour to the pixel.
	 */
	private Map<String, int[]> mapColors;
	/**
	 * Number of cloud records that landed on each pixel.
	 */
	private int[] ptCtrs;
	/**
	 * True when at least one cloud point landed on the pixel; hole detection and smudge read this,
	 * so it stays all false in a panorama-only run.
	 */
	private boolean[] flags;
	
	// intensityControl intensities
	private Map<String, Integer> intensityControl_meanIntensityMap, intensityControl_deltaIntensityMap;
	private String intensityControl_masterProjLocId;
	/**
	 * When true, offsets are applied in the intensity buffer only to pixels that hasRealPoint
	 * accepts.
	 */
	private boolean intensityControl_bOnlyRealPoints;
	/**
	 * Cache of locator positions converted into textureCartesianProject, keyed
	 * "projectId/locatorId", so each locator is looked up once per instance.
	 */
	private Map<String, Points.Point3d> mapLocatorPositions;

	public boolean withTransparency() {
		return bWithTransparency;
	}
	
	/**
	 * When set, compile first runs identifyHoles on the pixels no cloud point reached.
	 */
	private boolean bIdentifyHoles = false;
	
	/**
	 * Half-size of the window smudge searches for colours, in pixels; 0 or less turns smudge off.
	 */
	private int smudgeRange;
	private int textureW, textureH, textureSize;
	/**
	 * Metres per pixel after clamping to the maximum texture size.
	 */
	private double precisionTextureAllowed;
	private double WinMeters;
	private double HinMeters;
	
	public void setIdentifyHoles(boolean val) {
		bIdentifyHoles = val;
	}
	
	public double precisionTextureAllowed() {
		return precisionTextureAllowed;
	}
	
	public BufferedImage getTextureBuffer() {
		return textureBuff;
	}
	
	public int textureW() {
		return textureW;
	}
	
	public int textureH() {
		return textureH;
	}
	
	public BufferedImage getPointBuffer() {
		return rectanglePointBuff;
	}
	
	/**
	 * Precision is the coarser of the request and max(W,H)/maxTextureSizeAllowed, then sizes are
	 * truncated. Example: W=10 m, H=4 m, precisionTexture 0.005, max 1000 gives finest 0.01, so
	 * precision 0.01, textureW 1000 and textureH 400.
	 */
	public RvAlgoTexture(RvCartesianSystem textureCartesian, RvProject project, double WinMeters, double HinMeters, double precisionTexture,
			int maxTextureSizeAllowed,
			boolean withTransparency, boolean colored, boolean withPointBuffer,
			int blankPixelsSearchRange)
	{
		this.textureCartesian = textureCartesian;
		this.textureCartesianProject = project;
		double maxLengthInMeters = Math.max(WinMeters, HinMeters);
		double finestPrecisionAllowed = maxLengthInMeters / maxTextureSizeAllowed;
		this.precisionTextureAllowed = Math.max(finestPrecisionAllowed, precisionTexture);
		this.textureW = (int)(WinMeters / precisionTextureAllowed);
		this.textureH = (int)(HinMeters / precisionTextureAllowed);
		this.WinMeters = WinMeters;
		this.HinMeters = HinMeters;
		this.smudgeRange = blankPixelsSearchRange;
		bWithTransparency = withTransparency;
		bColored = bWithTransparency ? true : colored; // alpha image imply color image
		bWithPointBuffer = withPointBuffer;
		
		int bufferType = bWithTransparency ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
		try
		{
			// If allocation fails the error is logged and textureBuff stays null;
			// createTexturedPrimitive checks for that null after compile.
			textureBuff = new BufferedImage(textureW, textureH, bufferType);
		}
		catch(Exception e)
		{
			Rvlog.logger.error("Unable to initialize image buffer of size (" + textureW + ", " + textureH + ")");
			e.printStackTrace();
		}
		
		if(bWithPointBuffer)
		{
			try
			{
				rectanglePointBuff = new BufferedImage(textureW, textureH, BufferedImage.TYPE_INT_RGB);
			}
			catch(Exception e)
			{
				Rvlog.logger.error("Unable to initialize image buffer of size (" + textureW + ", " + textureH + ")");
				e.printStackTrace();
			}
		}
		
		// All per-pixel arrays share this size and are indexed row*textureW+col.
		textureSize = textureW * textureH;
		pixelColors = new int[textureSize];
		pixelIds = new String[textureSize];
		pixelTypes =  new int[textureSize];
		mapColors = new HashMap<String, int[]>();
		ptCtrs = new int[textureSize];
		flags = new boolean[textureSize];
		mapLocatorPositions = new HashMap<String, Points.Point3d>();
	}
	
	/**
	 * If the buffer is already byte-grey it is returned as is; otherwise a new grey image is
	 * computed from the ARGB texture with the given channel weights.
	 */
	public BufferedImage getIntensityTextureBuffer()
	{
		if(textureBuff.getType() == BufferedImage.TYPE_BYTE_GRAY)
			return textureBuff;
		
		BufferedImage textureBuffGreyScale = RvUtilImage.convertARGBToGray(textureBuff, 0., 0.2989, 0.587, 0.114);
		return textureBuffGreyScale;
	}
	
	/**
	 * Only ranks from cloud points or depth-backed panorama pixels count, that is any value of 2
	 * or more except the hole value. Example: 7 gives true, 1 gives false, 250 gives false.
	 */
	private boolean hasRealPoint(int index)
	{
		int alpha = pixelTypes[index];
		if((alpha == holeAlphaValue) || (alpha == noInfoValue))
			return false;
		
		if(alpha >= 2)
			return true;
		else
			return false;
	}
	
	/**
	 * Projects each record into the texture through fillTextureWithPoint, using one transition
	 * matrix from srcProject to the texture project for all records. Returns false as soon as the
	 * progress bar is cancelled, leaving the pixels filled so far in place and skipping compile.
	 */
	public boolean fillTextureWithPoints(List<IRvSpatialIndexingRecord> ptsThisPolygonInDestProject, IRvProject srcProject, double scalThresholdLocatorRasant, boolean bCompile, boolean bInformAppState, RvProgressBar progressBar)
	{
		Matrices.Mat4d matToProject = RvProjectManager.getTransitionMatrix(srcProject, this.textureCartesianProject);
		String projId = (srcProject != null)? srcProject.getProjectID() : "";
		
		// ---- progress stuff ----
		int progressRatioSoFar = 0;
		int nbPts = ptsThisPolygonInDestProject.size();
		int ctr = -1;
		
		for(IRvSpatialIndexingRecord P : ptsThisPolygonInDestProject)
		{
			if (RvProgressBar.isActionCancelled(progressBar))
				return false;
			
			ctr++;
			
			fillTextureWithPoint(P, srcProject, projId, matToProject, scalThresholdLocatorRasant);
			
			// ----- OFFERED : App state -----
			if(bInformAppState)
			{
				// 100*ctr/nbPts is integer division, so the ratio is already a whole percent. An
				// event is fired only when that percent changes. An empty list skips the loop, so
				// there is no division by zero.
				double progressRatio = (100 * ctr / nbPts);
				if((int)progressRatio != progressRatioSoFar)
				{
					RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane(null);
					progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.TEXTURING);
					progressInfo.setState(RvDetectionProgressInfo.DetectionState.ONGOING);
					progressInfo.setProgressRatio(progressRatio);
					RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
				}
				progressRatioSoFar = (int)progressRatio;
			}
		}
		
		// Callers that fill from several sources pass false and call compile once at the end.
		if(bCompile)
			compile();
		
		return true;
	}

	/**
	 * Returns false when the point falls outside the rectangle or fails the viewing-angle test in
	 * addPointToRectangleTexture; otherwise it ranks, tags and optionally records the pixel.
	 */
	public boolean fillTextureWithPoint(IRvSpatialIndexingRecord point, IRvProject srcProject, String projId, Matrices.Mat4d matToProject, double scalThresholdLocatorRasant)
	{
		int index = addPointToRectangleTexture(point, matToProject, srcProject, scalThresholdLocatorRasant);
		if(index == -1)
			return false;

		// Unless the pixel is marked as a hole, the type is set to 2, the closest possible rank, so
		// panorama passes never overwrite a pixel that has a cloud point.
		if(pixelTypes[index] != holeAlphaValue)
			pixelTypes[index] = 2; // real point from the point cloud
		// The key uses the record id after the project id, the same form used for mapColors keys
		// and intensity offsets.
		pixelIds[index] = projId + "/" + point.getId();
		
		// The point buffer receives the record's raw coordinates with no transition matrix.
		if(bWithPointBuffer)
		{
			writeRectanglePointCoordinates(
					point.getX(),
					point.getY(),
					point.getZ(),
					null,
					textureCartesian,
					rectanglePointBuff,
					this.precisionTextureAllowed);
		}
		
		return true;
	}
	
	/**
	 * The grey path averages intensities and applies the per-key offsets from setIntensityControl.
	 */
	private void generateImageBuffer()
	{
		if (bColored)
			generateColorBuffer();
		else
			generateIntensityBuffer();
	}
	
	/**
	 * Averages, per flagged pixel, the non-zero colours that each key stored there. Example: keys
	 * holding 0x102030 and 0x304050 give R 0x40/2=0x20, G 0x60/2=0x30, B 0x80/2=0x40. It returns
	 * null and leaves pixelColors untouched when mapColors is empty, which is the case after
	 * panorama-only filling.
	 */
	private int[] generateColorBuffer()
	{
		int size = textureW * textureH;
		
		if(mapColors == null || mapColors.size() == 0)
			return null;

		if(flags == null || flags.length != size)
			return null;
		
		// A fresh array replaces pixelColors, so pixels without a flag end with colour 0.
		pixelColors = new int[size];
		
		for(int i=0; i<size; i++)
		{
			if(!flags[i])
				continue;
			
			int nb = 0;
			int compRmean = 0, compGmean = 0, compBmean = 0;
			
			for (Map.Entry<String, int[]> entry : mapColors.entrySet())
			{
				int[] rgbThisId = entry.getValue();
				if(rgbThisId == null)
					continue;
				
				int rgb = rgbThisId[i];
				if(rgb == 0)
					continue;
				
				compRmean += (rgb>>16) & 0xFF;
				compGmean += (rgb>>8) & 0xFF;
				compBmean += rgb & 0xFF;
				nb++;
			}
			
			
			// With a single contribution the sums already equal that colour, so no division is
			// needed.
			if(nb > 1)
			{
				compRmean = (int)((float)compRmean/nb);
				compGmean = (int)((float)compGmean/nb);
				compBmean = (int)((float)compBmean/nb);
			}
			// Alpha is forced opaque here; compile later sets it from the hole rank when
			// transparency is on.
			pixelColors[i] = 0xFF000000 | (compRmean << 16) | (compGmean << 8) | compBmean;
		}
		
		return pixelColors;
	}
	
	/**
	 * Each key's grey value gets that key's offset added before the average, and the result is
	 * clamped to 0..255. Example: grey 100 with offset +20 and grey 140 with offset -10 give
	 * (120+130)/2=125.
	 */
	private int[] generateIntensityBuffer()
	{
		int size = textureW * textureH;
		
		if(mapColors == null || mapColors.size() == 0)
			return null;

		if(flags == null || flags.length != size)
			return null;
		
		pixelColors = new int[size];
		for(int i=0; i<size; i++)
		{
			if(!flags[i])
				continue;
			
			int nb = 0;
			int intensityMean = 0;
			
			for (Map.Entry<String, int[]> entry : mapColors.entrySet())
			{
				String key = entry.getKey();
				int[] rgbThisId = entry.getValue();
				if(rgbThisId == null)
					continue;
				
				int rgb = rgbThisId[i];
				if(rgb == 0)
					continue;
				
				// intensity here
				intensityMean += RvUtilImage.rgbToGrey(rgb);
				// indensityControl
				if(!intensityControl_bOnlyRealPoints || hasRealPoint(i))
					intensityMean += getIntensityOffset(key);
				
				// The offset is added only when bOnlyRealPoints is false or the pixel has a real
				// point according to pixelTypes.
				nb++;
			}
			
			// Guards the division when no key contributed; the pixel then becomes opaque black.
			intensityMean /= Math.max(nb, 1);
			intensityMean = Math.max(Math.min(intensityMean, 255), 0);
			pixelColors[i] = 0xFF000000 | (intensityMean << 16) |  (intensityMean << 8) | intensityMean;
		}
		
		return pixelColors;
	}
	
	/**
	 * Keys without an entry, or no intensity control at all, get offset 0.
	 */
	private int getIntensityOffset(String key)
	{
		if(intensityControl_deltaIntensityMap != null && intensityControl_deltaIntensityMap.containsKey(key))
			return intensityControl_deltaIntensityMap.get(key);
		else
			return 0;
	}
	
	/**
	 * Groups pixels no cloud point reached into connected forms on a grid. Forms with more than
	 * holeSizeMin cells and a weight above weightThreshold are kept, and their pixels get the hole
	 * rank so compile makes them transparent or black.
	 */
	private void identifyHoles(double weightThreshold)
	{
		int holeSizeMin = 1000;
		
		// With scale 1 the grid has one cell per pixel; a larger scale samples every holeScale-th
		// pixel into a coarser grid.
		int holeScale = 1;
		int holeSizeMinScaled = (int)((float)holeSizeMin / (holeScale*holeScale));
		if(holeSizeMinScaled == 0) holeSizeMinScaled = 1;
		
		int gridW = textureW / holeScale; // size of the grid is less than the size of buffer because we analyse holes
		int gridH = textureH / holeScale; // the analysis size can be lower and improve the speed
		int gridSize = gridW * gridH;
		boolean[] flagsHole = new boolean[gridSize];
		
		// ---- identification des trous ----
		RvGrid2D gridHoles = new RvGrid2D(new Points.Point2f(), gridW, gridH, 1.0, false);
		
		for(int colIndexInGrid=0; colIndexInGrid<gridW; colIndexInGrid++)
		{
			int iCol = holeScale * colIndexInGrid;
			if(iCol >= textureW) continue;
			
			for(int rowIndexInGrid=0; rowIndexInGrid<gridH; rowIndexInGrid++)
			{
				int iRow = holeScale * rowIndexInGrid;
				if(iRow >= textureH) continue;
				
				int index = iRow * textureW + iCol;
				
				// Only pixels without a cloud point become candidate cells; the flag value 0 is
				// shared by all of them.
				if(flags[index] == false)
				{
					int holeFlag = 0; // note : we can change flag with what we want to differentiate different kinds of hole, ex : type of error
					gridHoles.addPoint(colIndexInGrid, rowIndexInGrid, index, holeFlag);
				}
			}
		}
		
		gridHoles.identifyDistinctForms();
		
		
		List<Integer> retainedHoles = new ArrayList<Integer>();
		if(gridHoles.distinctForms() != null)
		{
			for (Map.Entry<Integer, List<RvCell2D>> entry : gridHoles.distinctForms().entrySet())
			{
				int formId = entry.getKey();
				List<RvCell2D> formCells = entry.getValue();
				if(formCells == null) continue;
				// Forms of holeSizeMin cells or fewer are ignored. Example: a gap of 1000 pixels
				// is kept as is, a gap of 1001 pixels can become a hole.
				if(formCells.size() <= holeSizeMin) continue; // too small
				
				double formWeight = gridHoles.getWeight(formCells, formId);
				if(formWeight > weightThreshold)
					retainedHoles.add(formId);
			}
		}
		
		// The chosen forms are first copied into a grid-sized mask and then spread back to texture
		// pixels below.
		for(Integer formId : retainedHoles)
		{
			List<RvCell2D> cellsThisForm = gridHoles.distinctForms().get(formId);
			if(RvUtil.isNullOrEmpty(cellsThisForm))
				continue;
			
			for(RvCell2D cell : cellsThisForm)
				flagsHole[cell.iy() * gridW + cell.ix()] = true;
		}
		
		
		// write texture holes with alpha
		for(int iCol=0; iCol<textureW; iCol++)
		{
			int iGridCol = (int)((float)iCol / holeScale);
			if(iGridCol >= gridW) continue;
			
			for(int iRow=0; iRow<textureH; iRow++)
			{
				int iGridRow = (int)((float)iRow / holeScale);
				if(iGridRow >= gridH) continue;
				
				int index = iRow * textureW + iCol;
				int gridIndex = iGridRow * gridW + iGridCol;
				
				// Pixels that have a cloud point are never turned into holes even if their grid
				// cell is in a kept form.
				if(flags[index] == false && flagsHole[gridIndex] == true)
					pixelTypes[index] = holeAlphaValue;
			}
		}
	}
	
	/**
	 * Fills each pixel without a cloud point and without the hole rank by averaging nearby flagged
	 * colours. Pixels closer than smudgeRange to any border are skipped, so a range of 2 leaves a
	 * two-pixel frame untouched. The input array is changed in place and returned.
	 */
	private static int[] smudge(int[] RGBs, boolean[] flags, int[] pixelTypes, int textureW, int textureH, int smudgeRange)
	{
		if(smudgeRange <= 0)
			return RGBs;
		
		// Bounds keep row±smudgeRange and col±smudgeRange inside the image, so ind2 below never
		// leaves the arrays.
		for(int col=smudgeRange; col<(textureW - smudgeRange); col++)
		{
			for(int row=smudgeRange; row<(textureH - smudgeRange); row++)
			{
				int index = row * textureW + col;
				if(flags[index] == true)
					continue;
				
				if((pixelTypes != null) && (pixelTypes[index] == holeAlphaValue))
					continue;
					
				int localRs=0, localGs=0, localBs=0;
				int localPtCtr = 0;
				// For each of the 2r+1 columns, the row scan runs from top to bottom and takes
				// only the first flagged pixel found. Example: r=1 gives at most 3 samples, one
				// per column.
				for(int ck=-smudgeRange; ck<=smudgeRange; ck++)
				{
					for(int rk=-smudgeRange; rk<=smudgeRange; rk++)
					{
						// The neighbour's colour is read from RGBs, which already holds smudged
						// values from earlier columns of this pass.
						int ind2 = (row + rk)*textureW + col + ck;
						if(flags[ind2] == true)
						{
							if((pixelTypes != null) && (pixelTypes[index] == holeAlphaValue))
								continue;
								
							int rgb = RGBs[ind2];
							localRs += (rgb>>16) & 0xFF;
							localGs += (rgb>>8) & 0xFF;
							localBs += rgb & 0xFF;
							localPtCtr += 1;
							// This break leaves the row loop only, so the next column is still
							// searched.
							break;
						}
					}
				}
					
				
				// If no flagged neighbour exists the pixel keeps its current colour.
				if(localPtCtr != 0)
				{
					int compRmean = (int)((float)localRs/localPtCtr);
					int compGmean = (int)((float)localGs/localPtCtr);
					int compBmean = (int)((float)localBs/localPtCtr);
					RGBs[index] = 0xFF000000 | (compRmean<<16) | (compGmean<<8) | compBmean;
				}
			}
		}
		
		return RGBs;
	}

	/**
	 * Runs one panorama pass per locator in list order. Each pass returns the pixels still lacking
	 * info, and the next pass revisits only those. A null result, or the first pass, scans every
	 * pixel. Returns false on cancellation or on any error from a pass.
	 */
	public boolean fillTextureWithLocators(List<RvTriplet<RvLocator, Integer, Double>> globalSortedList, double halfThickness, double scalThresholdLocatorRasant, boolean bCompile, boolean bInformAppState, RvProgressBar progressBar)
	{
		// Progress continues from where the bar already stands. Example: starting at 40, locator 1
		// of 2 gives ratio 50 and progress 40+0.6*50=70.
		double progressAtStart =  (progressBar != null) ? progressBar.getProgress() : 0f;
		double progressRange = (100f - progressAtStart) / 100f;

		List<Points.Point2i> pointsRestantsATraiter = null;

		// ---- progress stuff ----
		int nbLocators = globalSortedList.size();
		int ctr = 0;
		
		for (RvTriplet<RvLocator, Integer, Double> triplet : globalSortedList)
		{
			ctr++;

			RvLocator relatedLocator = triplet.getFirst();
			if (relatedLocator == null)
				continue;

			if (RvProgressBar.isActionCancelled(progressBar))
				return false;

			Rvlog.logger.debug("filling texture with locator : " + relatedLocator.name());
			try {
				// A pass that finds too many empty pixels returns null, which makes the next
				// locator rescan the whole texture.
				pointsRestantsATraiter = fillTextureWithLocatorPano(halfThickness, relatedLocator.getPack(), scalThresholdLocatorRasant, pointsRestantsATraiter, progressBar);
			}
			catch(Exception e)
			{
				Rvlog.logger.error("error in fillTextureWithLocators");
				Rvlog.logger.error(Rvlog.toString(e));
				return false;
			}
	
			// ----- OFFERED : App state -----
			if (bInformAppState) {
				double progressRatio = (100. * ctr / nbLocators);
				RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane(null);
				progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.TEXTURING);
				progressInfo.setState(RvDetectionProgressInfo.DetectionState.ONGOING);
				progressInfo.setProgressRatio(progressRatio);
				RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
				if (progressBar != null)
					progressBar.setIndeterminate(false);
				RvProgressBar.setProgress(progressBar,  progressAtStart + progressRange * progressRatio);
			}
		}

		if (bCompile)
			compile();

		return true;
	}

	/**
	 * Loads the locator's image and high-resolution depth buffer, then tries every pixel, or only
	 * the given list, against this panorama. The locator is held by a garbage-linked owner while
	 * its resources are in use and released after the pixels are processed or on cancellation.
	 */
	private List<Points.Point2i> fillTextureWithLocatorPano(double searchHalfThickness, RvPanoResourcePack packPano, double scalThresholdLocatorRasant, List<Points.Point2i> pixelsSansInfoAtStart, RvProgressBar progressBar) throws Exception
	{
		Object keepAlive = new Object();
		IOwner<BufferedImage> ownerDB = IOwner.garbageLinked(keepAlive);
		RvLocator loc = packPano.getLocator();
		loc.addOwner(ownerDB);
		// The colour image is preferred when the texture is coloured; the black-and-white image is
		// the fallback, and also the only source for grey textures.
		BufferedImage imageBuffer = null;

		if (bColored)
			imageBuffer = packPano.getImageNow(LocImageType.HIGH_RES_COLOR);
		if (imageBuffer == null)
			imageBuffer = packPano.getImageNow(LocImageType.HIGH_RES_BW);

		// A missing depth buffer ends the pass with an exception naming the expected file, which
		// fillTextureWithLocators turns into false.
		LocImageType dbType = LocImageType.HIGH_RES_DEPTH;
		RvDepthBufferPano db = packPano.getDepthBufferNow(dbType);
		if(db == null)
		{
			Rvlog.logger.error("db should not be null");
			throw new Exception("File not found: " + packPano.getExistingImagePath(dbType).toString());
		}

		if(pixelsSansInfoAtStart != null)
		{
			// ---- on ne traite que certains pixels ----
			for(Points.Point2i pixel : pixelsSansInfoAtStart)
			{
				if (RvProgressBar.isActionCancelled(progressBar)){
					loc.freeFrom(ownerDB);
					throw new Exception("Action cancelled by the user");
				}

				fillTexturePixelWithLocatorPano(pixel.x, pixel.y, packPano.getLocator(), imageBuffer, db, searchHalfThickness, RvAlgoSettings.closeDistanceThreshold, scalThresholdLocatorRasant);
			}
		}
		else
		{
			// ---- on traite tous les pixels ----
			for(int texCol = 0; texCol<textureW; texCol++)
			{
				for(int texRow = 0; texRow<textureH; texRow++)
				{
					if (RvProgressBar.isActionCancelled(progressBar)){
						loc.freeFrom(ownerDB);
						throw new Exception("Action cancelled by the user");
					}

					fillTexturePixelWithLocatorPano(texCol, texRow, packPano.getLocator(), imageBuffer, db, searchHalfThickness, RvAlgoSettings.closeDistanceThreshold, scalThresholdLocatorRasant);
				}
			}
		}
		
		// The remaining empty pixels include rank 1 pixels, because a pixel seen without a depth
		// point can still be improved by the next locator.
		loc.freeFrom(ownerDB);

		// ---- let's identify remaining pixels without info (in case of overlap) ----
		List<Points.Point2i> pixelsSansInfo = getPixelsWithNoInfo_NullIfTooLarge(RvAlgoSettings.nbPixelsSansInfoMaxAllowed);
		
		return pixelsSansInfo;
	}

	/**
	 * Fills one pixel from one panorama when the panorama sees it at a usable angle, the found
	 * point lies within searchHalfThickness of the plane, and the new rank beats the current one.
	 */
	private void fillTexturePixelWithLocatorPano(int texCol, int texRow, RvLocator loc, BufferedImage imageBuffer, RvDepthBufferPano db, double searchHalfThickness, double closeDistanceThreshold, double scalThresholdLocatorRasant)
	{
		// Pixel (0,0) maps to the rectangle's top-left corner (-W/2, +H/2); columns grow along
		// local X and rows go down along local Y.
		double xInCartesian = -WinMeters/2. + texCol * precisionTextureAllowed;
		int index = texRow * textureW + texCol;
		// Pixels with the hole rank are skipped, and so are pixels ranked between 2 and
		// 2+closeDistanceThreshold, which already hold a close point. Example: threshold 3
		// protects ranks 2 to 5.
		int alpha = pixelTypes[index];
		
		// ---- les trous identifies sont pas re-tappes ----
		if(alpha == holeAlphaValue)
			return;
		
		// ---- on n'ecrase pas un point proche ----
		if(alpha >= 2 && alpha <= 2 + closeDistanceThreshold)
			return;
		
		// note : from this point forward, we have candidates, ie : pixel with no infos, or real pt where we can aim to get a closer point
		IRvProject srcProject = loc.getProject();
		String projId = (srcProject != null) ? srcProject.getProjectID() : "";
		int locid = loc.id();
		// The visibility test below uses the locator position and the texture plane normal;
		// rejected pixels are left unchanged.
		double yInCartesian = HinMeters/2. - texRow * precisionTextureAllowed;
		
		// si le pano regarde en rasant, on n'utilise pas les donnees
		if(!isVisibleAndReliable(xInCartesian, yInCartesian, textureCartesian, textureCartesianProject, loc.position(), loc.getRelatedProject(), scalThresholdLocatorRasant))
			return;
		
		// The pixel centre is lifted onto the plane (local Z 0) and then converted into the
		// locator's project before projection into the panorama.
		Points.Point3d PinDataSys = textureCartesian.localToGlobal(xInCartesian, yInCartesian, 0.);

		if(db == null)
			return;
		
		int depthW = db.getWidth();
		int depthH = db.getHeight();
		int panoW = imageBuffer.getWidth();
		int panoH = imageBuffer.getHeight();
		
		Points.Point3d pLocSys = RvProjectManager.getPoint(PinDataSys, textureCartesianProject, loc.getRelatedProject());
		
		// The locator gives one coordinate pair for the colour image and one for the depth buffer,
		// because the two can have different resolutions.
		Pair<Points.Point2d, Points.Point2d> imageAndDepthCoord = loc.getPairCoordinates(pLocSys, panoW, panoH, depthW, depthH);
		Points.Point2d depthBufferCoords = imageAndDepthCoord.getValue();
		// Image coordinates are read from the pair's key and depth coordinates from its value, so
		// each buffer is indexed with its own coordinates.
		Points.Point2d imageCoords = imageAndDepthCoord.getKey();
		int iColImage = (int) imageCoords.x;
		int iRowImage = (int) imageCoords.y;
		int iColDB = (int) depthBufferCoords.x;
		int iRowDB = (int) depthBufferCoords.y;
		
		Matrices.Mat4d matDepthToData = loc.matDepthToData();
		
		// ---- identification du Point dans le repere du RvLocator ----
		Points.Point3d foundPinLocSys = new Points.Point3d(), foundPinDataSys = null;
		// A pixel with no depth point is not rejected; it can still take the image colour with
		// rank 1 below.
		if(!db.getPoint(matDepthToData, iColDB, iRowDB, 1, RvDepthBuffer.DepthBufferPointQuality.STANDARD, foundPinLocSys))
		{
			foundPinLocSys = null;
			foundPinDataSys = null;
		}
		
		// ---- on ne retient pas les points trop epais ----
		if(foundPinLocSys != null)
		{
			foundPinDataSys = RvProjectManager.getPoint(foundPinLocSys, loc.getRelatedProject(), textureCartesianProject);
			// A depth point farther than searchHalfThickness from the texture plane belongs to
			// something in front of or behind the surface, so the pixel keeps its current value.
			if(Math.abs(textureCartesian.getLocalZ(foundPinDataSys.x, foundPinDataSys.y, foundPinDataSys.z)) > searchHalfThickness)
				return;
		}
		
		// ---- color ----
		int argbToConsider = imageBuffer.getRGB(iColImage % panoW, iRowImage % panoH);
		// alpha
		int distanceIndicator;
		// The modulo keeps image indices inside the panorama. The rank is 2 plus the whole metres
		// of depth, capped at 200, so it never reaches the hole value. Example: depth 7.8 gives 9,
		// and depth 350 gives 202.
		if(foundPinLocSys != null)
		{
			double distance = db.getDepth(iColDB, iRowDB);
			distanceIndicator = 2 + (int)Math.min(distance, 200.);
		}
		else
		{
			distanceIndicator = 1;
		}

		// ---- on regarde si ce pixel est a remplir ----
		boolean bProcess = false;
		// An empty pixel takes anything. A rank 1 pixel yields only to a depth-backed sample.
		// Other ranks yield only to a nearer depth-backed sample. Example: current rank 12 and a
		// new depth of 4.3 m give rank 6, so the pixel is overwritten.
		if(alpha == noInfoValue)
		{
			bProcess = true;
		}
		else if(alpha == colorBlack) // cas particulier du tb
		{
			// le tb doit perdre base contre un point de nuage
			bProcess = (foundPinLocSys != null);
		}
		else
		{
			// note : distanceIndicator is 1 when no point was found, 2 + depth otherwise
			bProcess = (foundPinLocSys != null) && (distanceIndicator < alpha);
		}
		
		if(bProcess)
		{
			// ---- key of the locator ----
			String key = projId + "/" + String.valueOf(locid);

			// ecriture couleur
			if(bColored)
			{
				// The colour is written to pixelColors only, not to mapColors, so the buffer
				// builders in compile do not average it with cloud colours.
				pixelColors[index] = argbToConsider;
			}
			else
			{
				int intensity = RvUtilImage.rgbToGrey(argbToConsider);
				intensity += getIntensityOffset(key);
				intensity = Math.max(Math.min(intensity, 255), 0);
				// The grey value gets the locator key's intensity offset and is clamped to 0..255
				// before being packed as opaque grey.
				pixelColors[index] = (0xFF000000 | (intensity << 16) |  (intensity << 8) | intensity);
			}

			// alpha
			pixelTypes[index] = distanceIndicator;
			
			// pixelIds
			pixelIds[index] = key;

			// ---- on met en forme l'image de points ----
			if(bWithPointBuffer)
			{
				if(foundPinDataSys != null)
				{
					writeRectanglePointCoordinates(
							foundPinDataSys.getX(),
							foundPinDataSys.getY(),
							foundPinDataSys.getZ(),
							null,
							textureCartesian,
							rectanglePointBuff,
							this.precisionTextureAllowed);
				}
			}
		}
	}
	
	/**
	 * V runs from the locator to the pixel on the plane. A non-negative dot product with the plane
	 * normal means the locator is behind the plane, so the pixel is rejected. Otherwise the view
	 * is accepted only if |scal| exceeds scalThresholdRasant times |V|. Example: threshold 0.2,
	 * |V| 10 and scal -3 pass (3>2), while scal -1.5 fails. A threshold of 0 accepts any front
	 * view.
	 */
	private static boolean isVisibleAndReliable(double xInCartesian, double yInCartesian, @NotNull RvCartesianSystem cartesian, IRvProject cartesianProject, @NotNull Points.Point3d fromHere, IRvProject locProject, double scalThresholdRasant)
	{
		Points.Point3d PinDataSys = cartesian.localToGlobal(xInCartesian, yInCartesian, 0.);
		Points.Point3d CinDataSys = RvProjectManager.getPoint(fromHere, locProject, cartesianProject);
		Vectors.Vector3d VinDataSys = RvUtilGeom.vecteur(CinDataSys, PinDataSys);

		double scal = RvUtilGeom.produitScalaire(cartesian.axisZ(), VinDataSys);
		if(scal >= 0)
			return false; // visibility issue
		
		// A locator lying on the pixel point gives a zero-length V; it is rejected to avoid
		// dividing by a near-zero length.
		double norm = VinDataSys.length();
		if(norm < RvAlgoSettings.EPSILON)
			return false; // cartesian origin issue
		
		if(Math.abs(scal) > scalThresholdRasant * norm)
			return true;
		
		return false;
	}
	
	/**
	 * Marks as holes all pixels whose centre falls inside any of the given polygons, tested by
	 * projection so the polygons need not be exactly coplanar with the texture.
	 */
	private void processHoles(List<RvArrayPoint3f> holes)
	{
		if(RvUtil.isNullOrEmpty(holes))
			return;
		
		if(textureCartesian == null)
			return;
		
		List<RvAlgoPolygonParameters> holeParameters = new ArrayList<RvAlgoPolygonParameters>();
		for(RvArrayPoint3f hole : holes)
		{
			// note : there is no issue of coplanarity here, because it works with points projections
			RvAlgoPolygonParameters param = new RvAlgoPolygonParameters(hole.get(), false);
			holeParameters.add(param);
		}
		
		// Pixel centres use the same top-left origin as fillTexturePixelWithLocatorPano.
		double halfWinMeters = WinMeters / 2.;
		double halfHinMeters = HinMeters / 2.;
		
		for(int iCol = 0; iCol<textureW; iCol++)
		{
			double xInCartesian = -halfWinMeters + iCol * precisionTextureAllowed;
			
			for(int iRow = 0; iRow<textureH; iRow++)
			{
				double yInCartesian = halfHinMeters - iRow * precisionTextureAllowed;
				
				// test holes
				for(RvAlgoPolygonParameters holeParam : holeParameters)
				{
					// Once a pixel is inside one hole the remaining holes are not tested.
					if(holeParam.containsOrtho(xInCartesian, yInCartesian, 0.))
					{
						pixelTypes[iRow * textureW + iCol] = RvAlgoTexture.holeAlphaValue;
						break; // we stop here, we don't need to test other holes
					}
				}
			}
		}
	}
	
	/**
	 * Marks as holes the pixels whose centre lands in an empty mosaic cell of one of the given
	 * slabs. Slabs are found by their integer grid index in slabCartesian, and pixels that fall
	 * outside every slab are left unchanged.
	 */
	private void processHoles(List<RvSlab2D_Boolean> formSlabs, RvCartesianSystem slabCartesian, double slabSize)
	{
		if(RvUtil.isNullOrEmpty(formSlabs))
			return;
		
		if(slabCartesian == null)
			return;
		
		if(textureCartesian == null)
			return;
		
		HashMap<String, RvSlab2D_Boolean> formSlabMgr = new HashMap<String, RvSlab2D_Boolean>();
		for(RvSlab2D_Boolean slab : formSlabs)
		{
			// The key "ix#iy" lets each pixel find its slab with one map lookup instead of
			// scanning the list.
			String slabKey = slab.ix() + "#" + slab.iy();
			formSlabMgr.put(slabKey, slab);
		}
		
		double halfWinMeters = WinMeters / 2.;
		double halfHinMeters = HinMeters / 2.;
		
		// temporary containers for performance issue (very small performance gain)
		Points.Point3d pt_cart_tmp = new Points.Point3d();
		short[] index_tmp = new short[2];
		short[] index_mosaik_tmp = new short[2];
		
		for(int iCol = 0; iCol<textureW; iCol++)
		{
			double xInCartesian = -halfWinMeters + iCol * precisionTextureAllowed;
			
			for(int iRow = 0; iRow<textureH; iRow++)
			{
				// ---- note : the process of detecting a hole should be improved (from a probabilist approach)
				// ---- for this we need to verify randomly distributed pixels, and not a whole set of pixels around
				// ---- this point
				double yInCartesian = halfHinMeters - iRow * precisionTextureAllowed;
				
				// cartesian test
				Points.Point3d PGlobal = textureCartesian.localToGlobal(xInCartesian, yInCartesian, 0.);
				// The temporary point and index arrays are reused for every pixel, so nothing from
				// a previous pixel must be read after they are overwritten.
				slabCartesian.globalToLocal(PGlobal.x, PGlobal.y, PGlobal.z, pt_cart_tmp);

				// slabs test
				RvSlab2D_Boolean.getSlabIndex(pt_cart_tmp.x, pt_cart_tmp.y, slabSize, index_tmp);
				short x0 = index_tmp[0];
				short y0 = index_tmp[1];
		
				String slabKey = x0 + "#" + y0;
				RvSlab2D_Boolean slab = formSlabMgr.get(slabKey);
				if(slab == null)
					continue;
				
				if(!slab.belongsToSlab(pt_cart_tmp.x, pt_cart_tmp.y))
				{
					// cette erreur de slab ne devrait pas arriver, c'est un probleme
					// de precision arithmetique surement, on ne traite pas
					continue;
				}
				
				// note : at this point we can test if one mosaik is empty
				slab.getMosaikIndex(pt_cart_tmp.x, pt_cart_tmp.y, index_mosaik_tmp);
				// Only an empty mosaic cell sets the hole rank; filled cells leave pixelTypes
				// unchanged.
				if(slab.mosaikIsEmpty(index_mosaik_tmp[0], index_mosaik_tmp[1]))
					pixelTypes[iRow * textureW + iCol] = holeAlphaValue;
			}
		}
	}

	/**
	 * Builds per-key intensity offsets that bring each locator to the master's mean: offset =
	 * masterMean - keyMean. Example: project "P", means {3:120, 5:100}, master "P/5" give offsets
	 * P/3 -20 and P/5 0. If the master key is absent, the first key in the map's iteration order
	 * becomes the pivot. An empty map leaves the offset map empty, so all offsets are 0.
	 */
	public void setIntensityControl(@NotNull Map<Integer, Integer> meanIntensityMap, IRvProject project, String masterProjLocId, boolean bOnlyRealPoints)
	{
		intensityControl_bOnlyRealPoints = bOnlyRealPoints;
		
		intensityControl_meanIntensityMap = new HashMap<String, Integer>();
		boolean bFoundMaster = false;
		String firstProjLocIdFound = "";
		String projId = (project != null) ? project.getProjectID() : "";
		
		for(Map.Entry<Integer, Integer> entry2 : meanIntensityMap.entrySet())
		{
			// Keys are built as "projectId/locatorId" so they match the keys used in mapColors and
			// pixelIds.
			String projLocId = projId + "/" + String.valueOf(entry2.getKey());
			if(firstProjLocIdFound == "")
				firstProjLocIdFound = projLocId;
			
			if(projLocId.equals(masterProjLocId))
				bFoundMaster = true;
			
			intensityControl_meanIntensityMap.put(projLocId, entry2.getValue());
		}
		
		intensityControl_masterProjLocId = bFoundMaster ? masterProjLocId : firstProjLocIdFound;
		
		int meanIntensityPivot = intensityControl_meanIntensityMap.containsKey(intensityControl_masterProjLocId) ?
				intensityControl_meanIntensityMap.get(intensityControl_masterProjLocId) : -1;
		
		intensityControl_deltaIntensityMap = new HashMap<String, Integer>();
		// Without a pivot mean the offset map stays empty, and getIntensityOffset then returns 0
		// for every key.
		if(meanIntensityPivot == -1) return;

		for(Map.Entry<String, Integer> entry : intensityControl_meanIntensityMap.entrySet())
			intensityControl_deltaIntensityMap.put(entry.getKey(), meanIntensityPivot - entry.getValue());
	}
	
	/**
	 * Order matters. Holes are marked first so smudge skips them. The colour buffer is built next
	 * so smudge has flagged colours to spread. Last, each pixel is written to textureBuff with its
	 * hole handling.
	 */
	public void compile()
	{
		// Connected empty forms must weigh above 0.9, as computed by the grid, to become holes.
		double weightThreshold = 0.9;
		if(bIdentifyHoles)
			identifyHoles(weightThreshold);
		
		// After a panorama-only fill mapColors is empty, so this step returns early and
		// pixelColors keeps the panorama colours.
		generateImageBuffer();
		// Smudge reads flags, which only cloud points set, so it changes nothing after a
		// panorama-only fill.
		pixelColors = smudge(pixelColors, flags, pixelTypes, textureW, textureH, smudgeRange);

		for(int iCol=0; iCol<textureW; iCol++)
		{
			for(int iRow=0; iRow<textureH; iRow++)
			{
				int index = iRow * textureW + iCol;
				int alpha = pixelTypes[index];
				
				int iARGB = pixelColors[index];
				
				// With transparency, holes get alpha 0 and all other pixels alpha 255; without it,
				// holes are written as 0, which is black in an RGB buffer.
				if(bWithTransparency)
					iARGB = RvUtilImage.setChannel(iARGB, RvUtilImage.CHANNEL.ALPHA, (alpha == holeAlphaValue) ? 0 : 255);
				else
					iARGB = (alpha == holeAlphaValue) ? 0 : iARGB;
				
				textureBuff.setRGB(iCol, iRow, iARGB);
			}
		}
	}
	
	/**
	 * Gives each mesh vertex a texture coordinate computed from its position in textureCartesian,
	 * registers one textured appearance named "TEXTURED" that points at texturePath, and sets
	 * every face to use it.
	 */
	private static void assignTextureToMesh(RvCartesianSystem textureCartesian, int texBuffW, int texBuffH, double precisionTexture,
			boolean bWithTransparency,
			@NotNull Path texturePath, RvPrimIndexedMesh resultMesh)
	{
		double textureWinMeters = texBuffW * precisionTexture;
		double textureHinMeters = texBuffH * precisionTexture;
		
		Points.Point3d[] tabVertices = resultMesh.tabVerticesLocal;
		
		// ----- Texture coordinates ------
		resultMesh.tabTextureCoordinates = new TexCoord2f[tabVertices.length];
		
		int ind = 0;
		for(Points.Point3d P : tabVertices)
		{
			Points.Point2d pixCoords = globalCoordinatesToRectangleTextureCoordinates(P.x, P.y, P.z, textureWinMeters, textureHinMeters, precisionTexture, textureCartesian);
			
			// Column becomes u in 0..1. The row is flipped to v because image rows grow downward
			// while texture v grows upward. Example: row 0 of 400 gives v 1.
			resultMesh.tabTextureCoordinates[ind] = new TexCoord2f((float)pixCoords.x/texBuffW, (float)(texBuffH - pixCoords.y)/texBuffH);
			ind++;
		}
		
		// ----- Appearance ------
		String materialName = "TEXTURED";
		RvAppearanceDescriptor currentAppearance = RvAppearanceDescriptor.createTexturedAppearanceDescriptor(materialName, bWithTransparency, texturePath.toString());

		if(resultMesh.appearanceInfo == null)
			resultMesh.appearanceInfo = new HashMap<String, RvAppearanceDescriptor>();
		resultMesh.appearanceInfo.put(materialName, currentAppearance);
		
		for(RvIndexedGroup grp : resultMesh.indexedGroups)
		{
			for(RvIndexedFace face : grp.getFaces())
			{
				// Texture coordinates are stored one per vertex in vertex order, so each face
				// reuses its vertex indices as texture indices.
				face.material = materialName;
				face.textureCoordinateIndices = new ArrayList<Integer>();
				face.textureCoordinateIndices.addAll(face.vertexIndices);
			}
		}
	}
	
	/**
	 * Collects pixels ranked 0 or 1 in column order and returns null once the count exceeds the
	 * limit. Example: with limit 100 the 101st such pixel gives null, which makes the next
	 * panorama pass scan everything.
	 */
	private List<Points.Point2i> getPixelsWithNoInfo_NullIfTooLarge(int nbPixelsSansInfoMaxAllowed)
	{
		List<Points.Point2i> pixelsSansInfo = new ArrayList<Points.Point2i>();

		for(int iCol=0; iCol<textureW; iCol++)
		{
			for(int iRow=0; iRow<textureH; iRow++)
			{
				int alpha = pixelTypes[iRow*textureW + iCol];
				if(alpha <= noInfoValue + 1)
				{
					// note : a pixel without found point is marked 1
					pixelsSansInfo.add(new Points.Point2i(iCol, iRow));
					
					if(pixelsSansInfo.size() > nbPixelsSansInfoMaxAllowed)
					{
						// too many pixels without info
						return null;
					}
				}
			}
		}
		
		return pixelsSansInfo;
	}

	// --------- STATIC ----------
    public static RvConfigurationManager createAndApplyTextureToFace(List<RvArrayPoint3f> contourAndHoles, RvProject refProject, RvSpatialIndexingHelper spatialIndexingHelper, boolean bUsingPanoForTextures, boolean bWithHoles, double precisionTexture, double searchHalfThickness, int maxTextureSizeAllowed, boolean bInformAppState, RvProgressBar progressBar)
    {
		// No mask filtering
		boolean bFilteredWithMask = false;
		// Textures a polygon given as an outer contour followed by optional holes, from panoramas
		// or from cloud points, and returns the image, its size and per-vertex texture coordinates
		// in a configuration manager. Returns null if no plane frame can be built or the filling
		// is cancelled or fails.
		int mask = 0;

    	// ---- retrieving contour,
    	List<Points.Point3f> polygon = contourAndHoles.get(0).get();
    	// The first entry is the outer contour; it alone defines the plane, the bounding box and
    	// the search volume.
    	RvCartesianSystem localPlaneCartesian = RvCartesianSystem.getCartesianSystem(polygon, false);
		if(localPlaneCartesian == null)
			return null;
		
		RvBoundingBox BBinThisCartesian = RvBoundingBox.getBoundingBox(polygon, localPlaneCartesian);
    	double boundingRectangleWinMeters = BBinThisCartesian.lengthX();
    	double boundingRectangleHinMeters = BBinThisCartesian.lengthY();
    	  
    	// creating texture coordinates system
    	RvCartesianSystem textureCartesian = new RvCartesianSystem(localPlaneCartesian);
    	// The texture frame keeps the plane's axes but moves its origin to the bounding-box
    	// centre, so the rectangle spans ±W/2 and ±H/2 around it.
    	Points.Point3d globalC = localPlaneCartesian.localToGlobal(BBinThisCartesian.center());
    	textureCartesian.setOrigin(globalC); // only the center is translated, not coordinate system 
    	
		boolean bColored = true;
		// Transparency is on and no point buffer is requested, so holes become transparent in the
		// returned image.
		RvAlgoTexture algoTexture = new RvAlgoTexture(textureCartesian, refProject, boundingRectangleWinMeters, boundingRectangleHinMeters, precisionTexture, maxTextureSizeAllowed, true, bColored, false, RvAlgoSettings.blankPixelsSearchRange);
    	
    	// check holes
		List<RvArrayPoint3f> holes = null;
		// Holes are marked before filling, so panorama passes skip those pixels and compile makes
		// them transparent.
		if (bWithHoles && contourAndHoles.size() >1)
		{
			holes = new ArrayList<>();
			for (int i = 1; i < contourAndHoles.size(); i++)
				holes.add(contourAndHoles.get(i));

			algoTexture.processHoles(holes);
		}

    	// ---- creating volume to retain points
		RvGenericExtrudedPolygonItem extrudedPoly = RvDEItemHelper.createVolume(polygon, searchHalfThickness, refProject);
		List<RegionContainer> insideTheseVolumes = new ArrayList<>();
		insideTheseVolumes.add(new ClippingContainer(extrudedPoly));

		if (bUsingPanoForTextures)
		{
			List<RvTriplet<RvLocator, Integer, Double>> globalSortedList = getSortedInfluenceLocatorList(spatialIndexingHelper, insideTheseVolumes);
			// Compile is deferred (false) and done once below, after the chosen source has filled
			// the texture.
			if(!algoTexture.fillTextureWithLocators(globalSortedList, searchHalfThickness, RvAlgoSettings.scalThresholdLocatorRasant, false, bInformAppState, progressBar))
				return null;
		}
		else
		{
			RvPointSearchParameters pointSearchParams = new RvPointSearchParameters()
					.setDestinationProject(spatialIndexingHelper.getProject())
					.setIsolationVolumes(insideTheseVolumes)
					.setExclusionVolumes(null)
					.setConditionOnMask(RvClippingManager.getMaskPredicate(bFilteredWithMask, mask))
					.setGranularity(1)
					.setTask(null, 0)
					.setMapper(IRvSpatialIndexingRecord.ColoredCoord3D::new)
					.setLoadNodeMap(null);
			// Records carry colours through the ColoredCoord3D mapper, and are then converted from
			// the indexing project into the texture project.
			List<IRvSpatialIndexingRecord> records = spatialIndexingHelper.getLeafNodePoints(pointSearchParams, 2);
			List<IRvSpatialIndexingRecord> ptsThisPolygonInDestProject = RvUtilPointCloud.getTransformedPoints(records, spatialIndexingHelper.getProject(), algoTexture.textureCartesianProject);
			// The points are already in the texture project, which is passed as the source, so the
			// transition matrix links a project to itself. Threshold 0 disables the viewing-angle
			// test.
			if(!algoTexture.fillTextureWithPoints(ptsThisPolygonInDestProject, algoTexture.textureCartesianProject, 0., false, bInformAppState, progressBar))
				return null;
		}

		algoTexture.compile();
		
		// ----- Texture coordinates ------
		List<List<TexCoord2f>> textureCoordinates = new ArrayList<List<TexCoord2f>>();
		// One coordinate list per input ring, in the same order as contourAndHoles, with v flipped
		// as in getTextureCoord.
		for(RvArrayPoint3f poly : contourAndHoles)
		{
			List<TexCoord2f> textCoords = new ArrayList<TexCoord2f>();
			textureCoordinates.add(textCoords);

			for(Points.Point3f P : poly.get())
			{
				Points.Point2d pixCoords = globalCoordinatesToRectangleTextureCoordinates(P.x, P.y, P.z, algoTexture.WinMeters, algoTexture.HinMeters, algoTexture.precisionTextureAllowed, textureCartesian);
				textCoords.add(new TexCoord2f((float)pixCoords.x/algoTexture.textureW, (float)(algoTexture.textureH - pixCoords.y)/algoTexture.textureH));
			}
		}

		if(bInformAppState)
		{
			RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane(null);
			progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.TEXTURING);
			progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_SUCCESS);
			RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
		}

		// The height is stored under the key "textureHeigth", spelt as written here; readers must
		// use the same key.
		RvConfigurationManager resultMgr = new RvConfigurationManager();
		resultMgr.setConfigurationItem("textureBuffer", algoTexture.getTextureBuffer());
		resultMgr.setConfigurationItem("textureWidth", algoTexture.textureW);
		resultMgr.setConfigurationItem("textureHeigth", algoTexture.textureH);
		resultMgr.setConfigurationItem("textureFormat", "png");
		resultMgr.setConfigurationItem("textureExtension", ".png");
		resultMgr.setConfigurationItem("textureCoordinates", textureCoordinates);

		return resultMgr;
    }

    private static List<RvTriplet<RvLocator, Integer, Double>> getSortedInfluenceLocatorList(RvSpatialIndexingHelper spatialIndexingHelper, List<RegionContainer> insideTheseVolumes)
	{
		// Records found in the volumes are grouped by their id as a locator id, the influence of
		// each locator is computed from those groups, and the locators come back sorted; texturing
		// uses that order.
		if (RvUtil.isNullOrEmpty(insideTheseVolumes) || spatialIndexingHelper == null) return null;

		RvPointSearchParameters pointSearchParams = new RvPointSearchParameters()
				.setDestinationProject(spatialIndexingHelper.getProject())
				.setIsolationVolumes(insideTheseVolumes)
				.setExclusionVolumes(null)
				.setConditionOnMask(RvClippingManager.getMaskPredicate(false, 0))
				.setGranularity(1)
				.setTask(null, 0)
				.setMapper(IRvSpatialIndexingRecord.Coord3D::new)
				.setLoadNodeMap(null);

		List<IRvSpatialIndexingRecord> records = spatialIndexingHelper.getLeafNodePoints(pointSearchParams, 2);

		// One list per locator id, created on the first record with that id.
		Map<Integer, List<IRvSpatialIndexingRecord>> lesPointsRetenusPerLocator = new HashMap<>();
		for(IRvSpatialIndexingRecord record : records) {
			int locid = record.getId();
			List<IRvSpatialIndexingRecord> lesPointsRetenusThisLocator = lesPointsRetenusPerLocator.get(locid);
			if(lesPointsRetenusThisLocator == null) {
				lesPointsRetenusThisLocator = new ArrayList<>();
				lesPointsRetenusPerLocator.put(locid, lesPointsRetenusThisLocator);
			}

			lesPointsRetenusThisLocator.add(record);
		}

		HashMap<RvLocator, Integer> globalInfluenceLocators = RvPointSetResults.computeInfluenceLocatorMap(lesPointsRetenusPerLocator, spatialIndexingHelper.getProject());

		List<RvTriplet<RvLocator, Integer, Double>> globalSortedList = RvPointSetResults.getSortedInfluenceLocatorList(globalInfluenceLocators);

		return globalSortedList;
	}

	/**
	 * Maps a point in the texture project to (u,v) in 0..1 for this instance's rectangle, using
	 * the same steps as the texture coordinates built in createAndApplyTextureToFace.
	 */
	public TexCoord2f getTextureCoord(@NotNull Point3 coord)
    {
        Points.Point2d pixCoords = globalCoordinatesToRectangleTextureCoordinates(coord.xd(), coord.yd(), coord.zd(), WinMeters, HinMeters, precisionTextureAllowed, textureCartesian);
        return new TexCoord2f((float)pixCoords.x/textureW, (float)(textureH - pixCoords.y)/textureH);
    }
    
	private static Points.Point2d globalCoordinatesToRectangleTextureCoordinates(
			double xMotorGlobal, 
			double yMotorGlobal, 
			double zMotorGlobal, 
			double w, 
			double h, 
			double precisionTexture,
			RvCartesianSystem cartesianTexture)
	{
		// Only local X and Y are used; the distance from the plane is dropped, so points off the
		// plane project straight onto it.
		double xMotorLocal = cartesianTexture.getLocalX(xMotorGlobal, yMotorGlobal, zMotorGlobal);
		double yMotorLocal = cartesianTexture.getLocalY(xMotorGlobal, yMotorGlobal, zMotorGlobal);
		
		return localCoordinatesToRectangleTextureCoordinates(xMotorLocal, yMotorLocal, w, h, precisionTexture);
	}

	public static Points.Point2d localCoordinatesToRectangleTextureCoordinates(double xMotorLocal, double yMotorLocal, double w, double h, double precisionTexture)
	{
		// The pixel count is recomputed by truncation, so it matches the instance's textureW and
		// textureH when given the same sizes and precision.
		int textureW = (int)(w / precisionTexture);
		int textureH = (int)(h / precisionTexture);

		double localP_u = xMotorLocal; // meters
		double localP_v = yMotorLocal; // meters
		
		localP_u += w/2.;
		localP_v += h/2.;
		
		// Example: w=10, h=4, precision 0.01 give 1000x400 pixels. Local (0,0) maps to (500,200),
		// and local (-5,2) maps to (0,0), the top-left corner. The result is fractional; callers
		// truncate it to get the pixel.
		return new Points.Point2d(textureW*(localP_u/w), textureH*(h - localP_v)/h);
	}	

	/**
	 * Inverse of localCoordinatesToRectangleTextureCoordinates. With the same sizes, col 0 and row
	 * 0 give (-5, 2), and col 500 and row 200 give (0, 0).
	 */
	public static Points.Point2d rectangleTextureCoordinatesToLocalCoordinates(double col, double row, double w, double h, double precisionTexture)
	{
		int textureW = (int)(w / precisionTexture);
		int textureH = (int)(h / precisionTexture);
		
		double localP_u_pix = col * w / textureW; // meters
		double localP_v_pix = h - row * h / textureH; // meters
		
		double localP_u = localP_u_pix - w/2.; // meters
		double localP_v = localP_v_pix - h/2.; // meters
		
		return new Points.Point2d(localP_u, localP_v); // meters in texture coordinates system
	}

	/**
	 * Converts the record into the texture project and then into pixel (col,row). It applies the
	 * optional viewing-angle test against the record's locator and stores the colour under the
	 * record's key. Returns the pixel index, or -1 when the point is outside the rectangle or
	 * rejected.
	 */
	private int addPointToRectangleTexture(IRvSpatialIndexingRecord P, Matrices.Mat4d matToCartesianProject, IRvProject srcProject, double scalThresholdLocatorRasant)
	{
		double x = RvMatrixTransformation.getTransformedX(P.getX(), P.getY(), P.getZ(), 1., matToCartesianProject);
		double y = RvMatrixTransformation.getTransformedY(P.getX(), P.getY(), P.getZ(), 1., matToCartesianProject);
		double z = RvMatrixTransformation.getTransformedZ(P.getX(), P.getY(), P.getZ(), 1., matToCartesianProject);

		double localP_u = textureCartesian.getLocalX(x, y, z);
		double localP_v = textureCartesian.getLocalY(x, y, z);

		Points.Point2d pixCoords = localCoordinatesToRectangleTextureCoordinates(localP_u, localP_v, this.WinMeters, this.HinMeters, this.precisionTextureAllowed());
		int col = (int)pixCoords.x;
		int row = (int)pixCoords.y;

		// Truncation maps small negative pixel coordinates to 0, so the test catches points beyond
		// the right or bottom edge by the upper bounds and points beyond the left or top edge only
		// once they are a full pixel out.
		if(col < 0 || col >= this.textureW || row < 0 || row >= this.textureH)
			return -1;

		String projId = (srcProject != null) ? srcProject.getProjectID() : "";
		int locId = P.getId();
		// The record id is used as a locator id here, giving the same key form as in
		// fillTextureWithPoint.
		String projLocId = (projId != null ? projId : "") + "/" + String.valueOf(locId);

		// ---- constraints : the point must be seen from a reliable angle by its locator ----
		if(scalThresholdLocatorRasant > 0.)
		{
			// The locator position is looked up and converted once per key and then read from
			// mapLocatorPositions; without a site structure or a known locator the angle test is
			// skipped.
			Points.Point3d locPosition = null;
			if(srcProject != null && srcProject.getSiteStructure() != null)
			{
				locPosition = mapLocatorPositions.get(projLocId);
				if(locPosition == null)
				{
					RvLocator loc = srcProject.getSiteStructure().getLocatorById(locId);
					if (loc != null)
					{
						locPosition = RvProjectManager.getPoint(loc.getCenter(), srcProject, textureCartesianProject);
						mapLocatorPositions.put(projLocId, locPosition);
					}
				}
			}

			if (locPosition != null)
			{
				if (!isVisibleAndReliable(localP_u, localP_v, textureCartesian, this.textureCartesianProject, locPosition, null, scalThresholdLocatorRasant))
					return -1;
			}
		}

		// A later point on the same pixel and key overwrites the earlier colour in colBuf; ptCtrs
		// still counts both.
		int index = row * this.textureW + col;
		int[] colBuf = mapColors.get(projLocId);
		if(colBuf == null)
		{
			colBuf = new int[textureW * textureH];
			mapColors.put(projLocId, colBuf);
		}

		int rgb = P.getColor();
		colBuf[index] = (rgb != 0) ? rgb : colorBlack; // 0 marks an empty pixel, so black is stored as colorBlack
		// flags marks the pixel as reached by the cloud; identifyHoles, the buffer builders and
		// smudge all depend on it.
		ptCtrs[index] = ptCtrs[index] + 1;
		flags[index] = true;

		return index;
	}

	/**
	 * Encodes a point's local normal offset and sub-pixel position into one pixel of pointBuff
	 * through the depth-pixel format. Returns false when the buffer is null, the point falls
	 * outside it or encoding throws.
	 */
	private static boolean writeRectanglePointCoordinates(double x, double y, double z, Matrices.Mat4d matToCartesianProject, RvCartesianSystem cartesianBuffer, BufferedImage pointBuff, double precisionBuffer)
	{
		if(pointBuff == null)
			return false;

		boolean bWritten = false;
		int bufferW = pointBuff.getWidth();
		int bufferH = pointBuff.getHeight();
		double wMeters = bufferW * precisionBuffer;
		double hMeters = bufferH * precisionBuffer;

		double xInCartProj = RvMatrixTransformation.getTransformedX(x, y, z, 1., matToCartesianProject);
		double yInCartProj = RvMatrixTransformation.getTransformedY(x, y, z, 1., matToCartesianProject);
		double zInCartProj = RvMatrixTransformation.getTransformedZ(x, y, z, 1., matToCartesianProject);

		double localP_u = (cartesianBuffer != null) ? cartesianBuffer.getLocalX(xInCartProj, yInCartProj, zInCartProj) : xInCartProj;
		double localP_v = (cartesianBuffer != null) ? cartesianBuffer.getLocalY(xInCartProj, yInCartProj, zInCartProj) : yInCartProj;
		double localP_n = (cartesianBuffer != null) ? cartesianBuffer.getLocalZ(xInCartProj, yInCartProj, zInCartProj) : zInCartProj;

		try
		{
			// Storing n - Z_MIN keeps the encoded value non-negative for points down to 60 m below
			// the plane. Example: n=0.2 gives 60.2, and n=-60 gives 0, which the readers below
			// treat as an error point.
			double compDist = localP_n - Z_MIN;
			// The fractional column and row are passed on so the sub-pixel position is kept with
			// the pixel.
			double iColDouble = bufferW * (0.5 + localP_u / wMeters);
			double iRowDouble = bufferH * (0.5 - localP_v / hMeters);
			int iCol = (int)iColDouble;
			int iRow = (int)iRowDouble;

			if(iRow >= 0 && iRow < bufferH && iCol >= 0 && iCol < bufferW)
			{
				// A later point on the same pixel replaces the earlier one.
				RvDepthPixel.setDepthPixel(pointBuff, compDist, iColDouble, iRowDouble, RvDepthBuffer.DepthBufferVersion.FORMAT_V1, RvDepthBuffer.DepthBufferPointQuality.STANDARD);
				bWritten = true;
			}
		}
		catch(Exception e)
		{
			Rvlog.logger.debug(Rvlog.toString(e));
		}

		return bWritten;
	}

	/**
	 * Reads back the local normal offset written by writeRectanglePointCoordinates, or +infinity
	 * for a null buffer, an out-of-range pixel, an empty pixel (ARGB 0) or an encoded distance of
	 * 0.
	 */
	public static double getRectanglePointBufferOffsetZ(BufferedImage pointBuff, int iCol, int iRow)
	{
		if(pointBuff == null)
			return Double.POSITIVE_INFINITY;

		int bufferW = pointBuff.getWidth();
		int bufferH = pointBuff.getHeight();

		if(iCol >= 0 && iCol < bufferW && iRow >= 0 && iRow < bufferH)
		{
			int iARGB = pointBuff.getRGB(iCol, iRow);
			if(iARGB == 0)
				return Double.POSITIVE_INFINITY;

			RvDepthPixel depthPixel = new RvDepthPixel(RvDepthBuffer.DepthBufferVersion.FORMAT_V1, iARGB, bufferW, bufferH);
			double compDist = depthPixel.getDistance();
			// Reverses the Z_MIN shift. Example: encoded 60.2 gives 0.2.
			double localP_n = compDist + Z_MIN;

			if(localP_n == Z_MIN)
				return Double.POSITIVE_INFINITY; // error point

			return localP_n;
		}

		return Double.POSITIVE_INFINITY;
	}

	/**
	 * Rebuilds the full 3D point stored in a pixel: the sub-pixel offsets give the fractional
	 * column and row, the distance gives the normal offset, and the optional frame maps the result
	 * to global coordinates. Returns null in the same cases where getRectanglePointBufferOffsetZ
	 * returns +infinity.
	 */
	public static Points.Point3d getRectanglePointBufferCoordinates(BufferedImage pointBuff, RvCartesianSystem cartesianBuffer, double precisionBuffer, int iCol, int iRow)
	{
		if(pointBuff == null)
			return null;

		int bufferW = pointBuff.getWidth();
		int bufferH = pointBuff.getHeight();
		double wMeters = precisionBuffer * bufferW;
		double hMeters = precisionBuffer * bufferH;

		if(iCol >= 0 && iCol < bufferW && iRow >= 0 && iRow < bufferH)
		{
			int iARGB = pointBuff.getRGB(iCol, iRow);
			if(iARGB == 0)
				return null;

			RvDepthPixel depthPixel = new RvDepthPixel(RvDepthBuffer.DepthBufferVersion.FORMAT_V1, iARGB, bufferW, bufferH);
			double iColDouble = iCol + depthPixel.getCA();
			double iRowDouble = iRow + depthPixel.getRA();

			double compDist = depthPixel.getDistance();
			double localP_n = compDist + Z_MIN;

			if(localP_n == Z_MIN)
				return null; // error point

			// Same mapping as writeRectanglePointCoordinates, solved for u and v. Example: 1000
			// pixels over 10 m and column 250.5 give u = 10*(0.2505-0.5) = -2.495.
			double localP_u = wMeters*(iColDouble/bufferW - 0.5);
			double localP_v = hMeters*(0.5 - iRowDouble/bufferH);

			double xInCartProj = (cartesianBuffer != null) ? cartesianBuffer.getGlobalX(localP_u, localP_v, localP_n) : localP_u;
			double yInCartProj = (cartesianBuffer != null) ? cartesianBuffer.getGlobalY(localP_u, localP_v, localP_n) : localP_v;
			double zInCartProj = (cartesianBuffer != null) ? cartesianBuffer.getGlobalZ(localP_u, localP_v, localP_n) : localP_n;

			return new Points.Point3d(xInCartProj, yInCartProj, zInCartProj);
		}

		return null;
	}

	/**
	 * Builds a textured mesh for a primitive polygon from cloud points in a box around it. It
	 * writes the texture as a PNG named with a timestamp into the project's TEXTURES folder, or
	 * into the helper's result path when there is no project, and meshes the contour and holes
	 * with that file. Returns null when the plane, the image or the file cannot be produced or the
	 * action is cancelled.
	 */
	public static RvPrimitive createTexturedPrimitive(RvPrimPolygon primPoly, RvProject destProject, RvAlgoDetectionHelperPlanarSurface helper, boolean bInformAppState)
	{
		RvPrimIndexedMesh resultMesh = null;

		ImageFileExt textureFormat = ImageFileExt.PNG;
		// The timestamp makes the file name differ between calls, so earlier textures are not
		// overwritten.
		String boundingTextureFnNoExtension = "TEXTURE_" + String.valueOf(Rvlog.setStartTimeStamp());

		// note : texture
		Path texturePath = null;
		Path textureRootPath = (destProject != null) ? Paths.get(destProject.getDEDirectory(), "TEXTURES") : helper.algoResultPath;
		if(textureRootPath != null)
		{
			// ---- creating folder if needed ----
			RvUtilFile.ensureFolderExists(textureRootPath);

			// ---- positionnement du fichier texture ----
			texturePath = textureRootPath.resolve(boundingTextureFnNoExtension + textureFormat.getDotExt());
		}

		// ---- matching texture and mesh ----
		// creating texture coordinates system
		List<Points.Point3f> poly = primPoly.getContour(false);
		RvCartesianSystem localPlaneCartesian = RvCartesianSystem.getCartesianSystem(poly, false);
		if(localPlaneCartesian == null)
			return null;

		RvBoundingBox BBinThisCartesian = RvBoundingBox.getBoundingBox(poly, localPlaneCartesian);
		double textureWinMeters = BBinThisCartesian.lengthX();
		double textureHinMeters = BBinThisCartesian.lengthY();
		// Here the texture frame is the plane frame itself, without moving its origin to the
		// bounding-box centre as in createAndApplyTextureToFace.
		RvAlgoTexture algoTexture = new RvAlgoTexture(localPlaneCartesian, destProject, textureWinMeters, textureHinMeters, RvAlgoSettings.precisionTextureLowQuality, RvAlgoSettings.maxTextureSizeAllowed, true, true, false, RvAlgoSettings.blankPixelsSearchRange);

		// ---- creating volume to retain points ----
		double boxHalfThickness = RvAlgoSettings.searchHalfThicknessDefault;

		// The box uses half-lengths of the bounding box and the default search half-thickness, so
		// only points near the plane within that extent are visited.
		RvGenericBoxItem embeddingBoxItem = RvGenericBoxItem.createBox(localPlaneCartesian, destProject, 0.5*textureWinMeters, 0.5*textureHinMeters, boxHalfThickness);
		ClippingContainer embeddingBoxContainer = new ClippingContainer(embeddingBoxItem);
		List<RegionContainer> insideTheseVolumes = new ArrayList<RegionContainer>();
		insideTheseVolumes.add(embeddingBoxContainer);

		// ----- OFFERED : Filling texture with points -----

		IRvProject srcProject = helper.getSpatialIndexingHelper().getProject();
		String projId = (srcProject != null) ? srcProject.getProjectID() : "";
		// One transition matrix from the indexing project to destProject serves every record, and
		// the consumer fills the texture as records stream in, without collecting them in a list
		// first.
		Matrices.Mat4d matToProject = RvProjectManager.getTransitionMatrix(srcProject, destProject);

		final double scalThresholdLocatorRasant = 0.;
		// A threshold of 0 turns off the viewing-angle test for these points.
		Consumer<IRvSpatialIndexingRecord> action = (rec) -> algoTexture.fillTextureWithPoint(rec, srcProject, projId, matToProject, scalThresholdLocatorRasant);

		if (RvProgressBar.isActionCancelled(helper.progressBar))
			return null;

		RvPointSearchParameters pointSearchParams = new RvPointSearchParameters()
				.setDestinationProject(helper.getSpatialIndexingHelper().getProject())
				.setIsolationVolumes(insideTheseVolumes)
				.setExclusionVolumes(null)
				.setConditionOnMask(null)
				.setGranularity(1)
				.setTask(null, 0)
				.setMapper(IRvSpatialIndexingRecord.Default::new)
				.setLoadNodeMap(null);
		helper.getSpatialIndexingHelper().forEachLeafNodePoint(action, pointSearchParams, false, false, null, 2, false);

		algoTexture.compile();

		BufferedImage textureBuff = algoTexture.getTextureBuffer();
		// A null buffer means the constructor could not allocate the image; a DONE_FAIL event is
		// sent when requested.
		if(textureBuff == null)
		{
			if(bInformAppState)
			{
				RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane(null);
				progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.TEXTURING);
				progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_FAIL);
				RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
			}
			return null;
		}

		File outputfile = null;	
		if(texturePath != null)
		{
			outputfile = texturePath.toFile();
			try 
			{
				// An IO error when writing the PNG ends the method with null; no mesh is built
				// without the file.
				ImageIO.write(textureBuff, textureFormat.getExt(), outputfile);
		    }
			catch(IOException e)
			{
				Rvlog.logger.error("error in createTexturedPrimitive");
				Rvlog.logger.error(Rvlog.toString(e));
				return null;
			}
		}
		else
			return null;

		// creating primIndexedMesh
		List<RvArrayPoint3f> contourAndHoles = primPoly.contourAndHoles;
		// Holes are the entries after the first, as in createAndApplyTextureToFace.
		List<Points.Point3f> polygon = contourAndHoles.get(0).get();
		List<RvArrayPoint3f> holes = null;
		if(contourAndHoles.size() >1)
		{
			holes = new ArrayList<RvArrayPoint3f>();
			for(int i=1; i<contourAndHoles.size(); i++)
				holes.add(contourAndHoles.get(i));
		}

		// The mesh builder receives the instance itself, so it can get vertex texture coordinates
		// from it, together with the written file path.
		resultMesh = RvGeometryManager.toPrimIndexedMesh(polygon, holes, "TEXTURED", algoTexture, outputfile.toPath());
		if(resultMesh == null)
		{
			if(bInformAppState)
			{
				RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane(null);
				progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.TEXTURING);
				progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_FAIL);
				RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
			}
			return resultMesh;
		}

		if(bInformAppState)
		{
			RvDetectionProgressInfoPlane progressInfo = new RvDetectionProgressInfoPlane(null);
			progressInfo.setAction(RvDetectionProgressInfo.DetectionAction.TEXTURING);
			progressInfo.setState(RvDetectionProgressInfo.DetectionState.DONE_SUCCESS);
			RvDetectionFactory.fireEvent(new RvDetectionEvent(progressInfo));
		}
		return resultMesh;
	}

	// ----- statics -----
	public static List<Points.Point3d> getCirclePoints(BufferedImage boundingPointBuffer, double precisionBuffer, RvCartesianSystem srcCartesian, double ecartZAccepte, RvCartesianSystem destCartesian, double insideThisCenteredRadius, double outsideThisCenteredRadius)
	{
		// Collects the global positions stored in a point buffer whose local offset from the plane
		// is within ecartZAccepte and whose squared XY distance from the destination frame's
		// origin lies within the two radii. A negative radius disables its bound. Example: inside
		// 2 and outside 1 keep points with 1 ≤ d ≤ 2.
		double insideD2 = insideThisCenteredRadius >= 0 ? insideThisCenteredRadius*insideThisCenteredRadius : -1.;
		double outsideD2 = outsideThisCenteredRadius >= 0 ? outsideThisCenteredRadius*outsideThisCenteredRadius : -1.;

		List<Points.Point3d> retainedPoints = new ArrayList<Points.Point3d>();

		Consumer<Points.Point2i> whatToDo = (colRow) ->
		{
			Points.Point3d PLocal = getRectanglePointBufferCoordinates(boundingPointBuffer, null, precisionBuffer, colRow.x, colRow.y);
			if(PLocal == null)
				return;

			// The buffer is decoded with no frame, so PLocal is in srcCartesian coordinates and
			// its z is the offset from the plane.
			if(Math.abs(PLocal.z) > ecartZAccepte)
				return;

			Points.Point3d PGlobal = srcCartesian.localToGlobal(PLocal);
			if(PGlobal == null)
				return;

			// Without a destination frame the distance is measured in the source frame.
			Points.Point3d PinCalculatedCartesian = PLocal;
			if(destCartesian != null)
				PinCalculatedCartesian = destCartesian.globalToLocal(PGlobal);

			double d2 = (PinCalculatedCartesian.x * PinCalculatedCartesian.x + PinCalculatedCartesian.y * PinCalculatedCartesian.y);
			if(insideD2 >= 0 && d2 > insideD2)
				return; // trop loin
			if(outsideD2 >= 0 && d2 < outsideD2)
				return; // trop proche

			retainedPoints.add(PGlobal);
		};

		doAction(boundingPointBuffer, whatToDo);

		return retainedPoints;
	}

	/**
	 * Like getCirclePoints but with axis-aligned boxes in the destination frame. inside gives
	 * half-extents a point must stay within, and outside removes points lying strictly inside its
	 * half-extents on both axes. Example: outside (1,1) drops (0.5,0.5) but keeps (0.5,1.5).
	 */
	public static List<Points.Point3d> getRectanglePoints(BufferedImage boundingPointBuffer, double precisionBuffer, RvCartesianSystem srcCartesian, double ecartZAccepte, RvCartesianSystem destCartesian, Points.Point2d insideThisCenteredRangeInDestCartesian, Points.Point2d outsideThisCenteredRangeInDestCartesian)
	{
		List<Points.Point3d> retainedPoints = new ArrayList<Points.Point3d>();

		Consumer<Points.Point2i> whatToDo = (colRow) ->
		{
			Points.Point3d PLocal = getRectanglePointBufferCoordinates(boundingPointBuffer, null, precisionBuffer, colRow.x, colRow.y);
			if(PLocal == null)
				return;

			if(Math.abs(PLocal.z) > ecartZAccepte)
				return;

			Points.Point3d PGlobal = srcCartesian.localToGlobal(PLocal);
			if(PGlobal == null)
				return;

			Points.Point3d PinCalculatedCartesian = PLocal;
			if(destCartesian != null)
				PinCalculatedCartesian = destCartesian.globalToLocal(PGlobal);

			if(insideThisCenteredRangeInDestCartesian != null)
			{
				if(Math.abs(PinCalculatedCartesian.x) > insideThisCenteredRangeInDestCartesian.x)
					return;
				if(Math.abs(PinCalculatedCartesian.y) > insideThisCenteredRangeInDestCartesian.y)
					return;
			}
			if(outsideThisCenteredRangeInDestCartesian != null)
			{
				// Exclusion needs both axes inside, so points in the outer cross-shaped band are
				// kept.
				if(Math.abs(PinCalculatedCartesian.x) < outsideThisCenteredRangeInDestCartesian.x
						&& Math.abs(PinCalculatedCartesian.y) < outsideThisCenteredRangeInDestCartesian.y)
					return;
			}

			retainedPoints.add(PGlobal);
		};

		doAction(boundingPointBuffer, whatToDo);

		return retainedPoints;
	}

	/**
	 * Keeps every decoded global point the predicate accepts, with no normal-offset filter.
	 */
	public static List<Points.Point3d> getRectanglePoints(BufferedImage boundingPointBuffer, double precisionBuffer, RvCartesianSystem srcCartesian, @NotNull Predicate<Points.Point3d> condition)
	{
		List<Points.Point3d> retainedPoints = new ArrayList<Points.Point3d>();

		Consumer<Points.Point2i> whatToDo = (colRow) ->
		{
			Points.Point3d PLocal = getRectanglePointBufferCoordinates(boundingPointBuffer, null, precisionBuffer, colRow.x, colRow.y);
			if(PLocal == null)
				return;

			Points.Point3d PGlobal = srcCartesian.localToGlobal(PLocal);
			if(PGlobal != null && condition.test(PGlobal))
				retainedPoints.add(PGlobal);
		};

		doAction(boundingPointBuffer, whatToDo);

		return retainedPoints;
	}

	/**
	 * Calls the consumer for every pixel, column by column. It reuses one Point2i for all calls,
	 * so a consumer must copy the values if it keeps them.
	 */
	public static void doAction(@NotNull BufferedImage boundingPointBuffer, @NotNull Consumer<Points.Point2i> whatToDo)
	{
		int buffW = boundingPointBuffer.getWidth();
		int buffH = boundingPointBuffer.getHeight();
		Points.Point2i colRow = new Points.Point2i();

		for(int iCol=0; iCol<buffW; iCol++)
		{
			for(int iRow=0; iRow<buffH; iRow++)
			{
				colRow.set(iCol, iRow);

				whatToDo.accept(colRow);
			}
		}
	}
}
