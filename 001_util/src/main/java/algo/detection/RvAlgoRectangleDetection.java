/*
 * Finds a rectangular item on a surface near a search pivot and stores its frame and size in the
 * given helper. autodetect first copies bounding data from the helper's two-sided generation call
 * into the helper. It then builds candidates in one of two ways. In the image branch, it crops and
 * renormalises the grey texture and runs image-grid detection several times with a tightening
 * tolerance. In the other branch, it keeps point-cloud records in a thin slab around the fitted
 * plane, grids them and keeps the forms near the plane origin. Each candidate goes through
 * doDetectionMinimumBoundingRectangle: convex hull, minimum bounding rectangle, optional histogram
 * trimming and a size check. The candidate whose area is closest to the theoretical area is lifted
 * to 3D and written back.
 */
package algo.detection;

import algo.gen.RvAlgoConvexHull;
import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import octree.RvPointCloudOctreeNode;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Point3;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;

import util.RvMutable;
import util.RvUtilFile;
import util.gen.RvBoundingBox2D;
import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.orga.RvMessageManager;
import util.pointcloud.RvPointCloudNormalCalculator;

/**
 * Has only static methods and no fields, so every call works only on the helper, lists and images
 * passed in.
 */
public class RvAlgoRectangleDetection
{
	// -------------------------------------------------------------------------
	// METHODS
	// -------------------------------------------------------------------------
	public static boolean resultRectangleIsCompliantWithTheoricRectangle(	double theoricLengthU, double theoricLengthV, double resultLengthU, double resultLengthV, double structureComplianceDeltaMaxAllowed)
	{
		// Sides are compared by sorted size, so swapping U and V on either rectangle gives the
		// same answer. Example: theoretical 0.4 x 0.6, result 0.62 x 0.41, tolerance 0.05 gives
		// deltaMin 0.01 against 0.02 and deltaMax 0.02 against 0.03, so the result is compliant.
		double	result_lMin	= Math.min(resultLengthU, resultLengthV);
		double	result_lMax	= Math.max(resultLengthU, resultLengthV);
		double	theoric_lMin= Math.min(theoricLengthU, theoricLengthV);
		double	theoric_lMax= Math.max(theoricLengthU, theoricLengthV);

		double	deltaLMin	= Math.abs(result_lMin - theoric_lMin);
		double	deltaLMax	= Math.abs(result_lMax - theoric_lMax);

		// The tolerance is relative to each theoretical side. A theoretical side of 0 therefore
		// rejects any nonzero difference.
		if(deltaLMin > structureComplianceDeltaMaxAllowed * theoric_lMin)
		{
			return false;
		}
		else if(deltaLMax > structureComplianceDeltaMaxAllowed * theoric_lMax)
		{
			return false;
		}

		// Reached only when both the short and the long side are within their relative tolerance.
		return true;
	}

	/**
	 * 	FR: détecte le rectangle de l'item autour du pivot de recherche,
	 * 	    soit à partir de la texture (niveaux de gris), soit à partir du nuage de points
	 */
	public static void autodetect(	final RvAlgoDetectionHelperRectangle2D		helper,
									final Point3								imposedPoint,
									final Map<RvPointCloudOctreeNode,
											  RvPointCloudOctreeNode>			temporarilyLoadedNodes,
									final int								densityMinInHistogramSearch,
									final boolean							bHighQuality,
									final double							precisionTextureWhenHighQuality,
									final RvMessageManager					messageMgr)
	{
		// Fixed dimensions need both theoretical lengths to be nonzero. This flag later turns on
		// the compliance check and the replacement of the measured rectangle by the theoretical
		// one.
		boolean	bRectangleDimensionFixed	= false;
		if((helper.theoricLengthU != 0) && (helper.theoricLengthV != 0))
		{
			bRectangleDimensionFixed = true;
		}

		// Cleared before any early return, so the status is true only when the method reaches the
		// point where a best candidate is chosen.
		helper.autodetectStatus = false;

		// Without a pivot or a search thickness there is no area to analyse, and the helper is
		// left unchanged apart from the cleared status.
		if(helper.getSearchPivot() == null || helper.searchAreaThickness() == 0.)
		{
			return;
		}

		if(helper.saveAlgoStepResults)
		{
			RvUtilFile.ensurePathToFileExists(helper.algoResultPath);
		}

		// Only the first side is generated, and the imposed point goes only to that side. Only
		// results[0] is read below.
		boolean[]	bGenerateSides	= new boolean[]{true, false};
		Point3[] imposedPoints = new Point3[] { imposedPoint, null };
		RvAlgoDetectionHelperRectangle2D[]	results			= helper.generateBoundingRectangleDataFromSpatialIndex_twoSided(false,															//bdoAnalyseACP
																														0,																//nbIterAnalyseACPMax
																														temporarilyLoadedNodes,
																														densityMinInHistogramSearch,
																														1.,																//densityApproximatedWithDefaultValue
																														.5,																//densityApproximationWeight
																														false,															// useTextureWhenPossible
																														false,															//isUsingNonSyntheticTexture
																														null,															//listActualTextureWidthPeriode
																														0,																//listActualTextureWidthPeriodeIfNone
																														20.,															//samePlaneAutomaticRectifyMaxMetric
																														bHighQuality,
																														precisionTextureWhenHighQuality,
																														bGenerateSides,
																														imposedPoints);
		RvAlgoDetectionHelperRectangle2D	result			= results[0];

		// The result's fields are copied into the helper because every later step reads them from
		// the helper: the texture file, the adjusted plane, the point set and the texture
		// precision. When the result is null, the helper keeps its previous values and the checks
		// below decide whether to continue.
		if(result != null)
		{
			helper.boundingRectangleDataCalculationStatus	= result.boundingRectangleDataCalculationStatus;
			helper.pointSetResults							= result.pointSetResults;
			helper.adjustedPlaneCartesian					= result.adjustedPlaneCartesian;
			helper.theoricBoundingRectangle					= result.theoricBoundingRectangle;
			helper.boundingRectangleHeight					= result.boundingRectangleHeight;
			helper.boundingRectangleWidth					= result.boundingRectangleWidth;
			helper.boundingRectangleMinSize					= result.boundingRectangleMinSize;
			helper.boundingPointBufferFilename				= result.boundingPointBufferFilename;
			helper.boundingTextureFilename					= result.boundingTextureFilename;
			helper.boundingTextureFnNoExtension				= result.boundingTextureFnNoExtension;
			helper.precisionTexture							= result.precisionTexture;
		}

		if(!helper.boundingRectangleDataCalculationStatus)
		{
			messageMgr.logMessage("generateBoundingRectangleData",
									helper.itemKey + ": No point was found (task aborted)",
									true);
			return;
		}
		if(helper.adjustedPlaneCartesian == null)
		{
			messageMgr.logMessage("generateBoundingRectangleData",
									helper.itemKey + ": Bounding area couldn't be processed. No point was found (task aborted)",
									true);
			return;
		}

		// The texture image is required in both detection branches, because this check comes
		// before the branch is chosen.
		BufferedImage	image					= helper.getBoundingTextureImage();
		if(image == null)
		{
			messageMgr.logMessage("autodetect",
									helper.itemKey + ": No bounding rectangle image '" + (helper.boundingTextureFilename != null ? helper.boundingTextureFilename : "?") + "' was found (task aborted)",
									true);
			return;
		}

		// The detection window and the grey sampling area are both centred on the middle of the
		// full texture.
		Point2i	centerPix	= new Point2i((int)(0.5*image.getWidth()), (int)(0.5*image.getHeight()));

		// The detection window is at most twice the theoretical size (the whole augmented area
		// when that size is 0) and never larger than the
		// augmented area that the texture covers. Example: with U = 0.5 and an augmented U of 0.8,
		// 0.8 m is used, so the pixel width is the full image width times 0.8/0.8.
		double		lengthU_usedInDetectionProcess						= helper.lengthU_usedInDetectionProcess();
		double		lengthV_usedInDetectionProcess						= helper.lengthV_usedInDetectionProcess();
		int			imagePortionWidth_usedInDetectionProcess			= (int)(image.getWidth()  * lengthU_usedInDetectionProcess / helper.theoricLengthUAugmentee());
		int			imagePortionHeight_usedInDetectionProcess			= (int)(image.getHeight() * lengthV_usedInDetectionProcess / helper.theoricLengthVAugmentee());

		// The start is clamped at 0, and the size below is clamped to what remains, so the window
		// never leaves the image. Example: for an image 400 wide and a portion of 300, x0 = 200 -
		// 150 = 50 and subImageW = min(300, 350) = 300.
		int	x0	= Math.max(centerPix.x - (int)(0.5*imagePortionWidth_usedInDetectionProcess), 0);
		int	y0	= Math.max(centerPix.y - (int)(0.5*imagePortionHeight_usedInDetectionProcess), 0);

		final int	subImageW	= Math.min(imagePortionWidth_usedInDetectionProcess, image.getWidth() - x0);
		final int	subImageH	= Math.min(imagePortionHeight_usedInDetectionProcess, image.getHeight() - y0);

		// FR: l'intensité de l'image est renormalisé
		int[]	histo		= RvHistogram.getHistogramBW(image, x0, y0, subImageW, subImageH);
		// histoRange[0] and histoRange[1] are the low and high grey bounds kept after the percent
		// threshold. They also set the intensity scale below.
		int[]	histoRange	= RvHistogram.getRangeHistogram(histo, helper.intensityAdjustPercentThreshold, 0);
		RvUtilImage.adjustIntensityBW(image, histoRange);
		BufferedImage	subImage_usedInDetectionProcess	= RvUtilImage.getSubimage(image, x0, y0, subImageW, subImageH);

		// These are the pixel ranges around the sub-image centre within which a form must lie to
		// be kept by the image grid.
		int	plusOrMinusThisRangeXpix	= helper.plusOrMinusThisRangeXpix(subImageW);
		int	plusOrMinusThisRangeYpix	= helper.plusOrMinusThisRangeYpix(subImageH);

		double	innerAreaRatio	= 0.25;

		// The grey reference is sampled over a quarter of the window, scaled by the helper's inner
		// ratios. Example: subImageW 200 with innerAreaRatioU 1 gives a half size of 25, so 51
		// columns are sampled.
		int		innerAreaHalfSizeW_pix	= (int)(0.5*innerAreaRatio*helper.innerAreaRatioU()*subImageW);
		int		innerAreaHalfSizeH_pix	= (int)(0.5*innerAreaRatio*helper.innerAreaRatioV()*subImageH);

		// FR: calculate the typical gray color expected inside items

		float	stdColPlatine	= 0;

		int		nbVals	= 0;

		// Coordinates are in full-image pixels around centerPix. Columns and rows outside the
		// image are skipped rather than clamped, so they add nothing to the mean.
		for(int iCol=centerPix.x-innerAreaHalfSizeW_pix;iCol<=centerPix.x+innerAreaHalfSizeW_pix;iCol++)
		{
			if(iCol < 0				||
					iCol >= image.getWidth())
			{
				continue;
			}

			for(int iRow=centerPix.y-innerAreaHalfSizeH_pix;iRow<=centerPix.y+innerAreaHalfSizeH_pix;iRow++)
			{
				if(iRow < 0				||
						iRow >= image.getHeight())
				{
					continue;
				}

				int		rgb	= image.getRGB(iCol, iRow);
				stdColPlatine	+= RvUtilImage.rgbToGrey(rgb);		// FR: intensité de gris

				nbVals++;
			}
		}		

		// The mean grey of the inner area is the reference colour that the image grid compares
		// pixels against.
		stdColPlatine	/= nbVals;

		// This factor undoes the stretch to 0..255, so that tolerances in original grey units
		// match the adjusted image. Example: a range of 50..200 gives 255/150 = 1.7, and
		// colorDeltaAllowed 10 then gives ecartColUsedInDetection 17. That value is computed once,
		// while the spread tolerance shrinks in the loop.
		double	intensityScale	= 255./(histoRange[1]-histoRange[0]);

		double	intensityScaleUsedInDetection	= intensityScale;
		int		ecartColUsedInDetection			= (int)(helper.colorDeltaAllowed * intensityScaleUsedInDetection);

		boolean								bDone						;
		boolean								bSuccess					;
		RvAlgoDetectionHelperMBR			detectionMgr				;
		double									structureComplianceDeltaMaxAllowedInDetection	;
		double									imageWidthInMeters			;
		double									imageHeightInMeters			;

		bDone					= false;
		bSuccess				= false;
		detectionMgr			= null;

		// The image branch accepts 1.5 times the helper's tolerance. The point-cloud branch passes
		// the helper's tolerance unchanged.
		structureComplianceDeltaMaxAllowedInDetection	= 1.5 * helper.structureComplianceDeltaMaxAllowed;

		// The metre size of the sub-image maps its pixels to local plane coordinates in
		// doDetectionUsingImage.
		imageWidthInMeters		= helper.lengthU_usedInDetectionProcess();
		imageHeightInMeters		= helper.lengthV_usedInDetectionProcess();

		List<RvAlgoDetectionHelperMBR>		detectedRectangles			= new ArrayList<RvAlgoDetectionHelperMBR>();
		boolean										bDetectionUsingImage	= helper.isDetectionUsingImage;
		RvGrid2D gridPoinCloud		= null;
		List<Integer>								retainedFormIdsPoinCloud	= null;
		if(bDetectionUsingImage)
		{
			double	intensityScaleRegressionFactor	= 0.7575;		// FR: le ecartTypeUsedInDetection diminue à chaque essai
			// The loop ends when nbIter exceeds 12 or when the tolerance truncates to 0, so there
			// are at most 13 detection passes.
			final int	nbIterMax						= 12;

			final int	nbDetectionsFoundThreshold		= 2;						// FR: nb de détections conformes au bout duquel on arrête
			int			nbIter							= 0;

			while(!bDone)
			{
				// The tolerance shrinks by the regression factor each pass. Example: with
				// colorDeltaAllowed 10 and a scale of 1.7, the passes use 17, 12, 9, 7, 5, 4, 3,
				// 2, 1, 1, 1, and then 0 ends the loop.
				int	ecartTypeUsedInDetection	= (int)(helper.colorDeltaAllowed * intensityScaleUsedInDetection);

				if(ecartTypeUsedInDetection == 0 || nbIter > nbIterMax)
				{
					bDone	= true;
				}
				else
				{
					detectionMgr			= doDetectionUsingImage(subImage_usedInDetectionProcess,
																	plusOrMinusThisRangeXpix,
																	plusOrMinusThisRangeYpix,
																	imageWidthInMeters,
																	imageHeightInMeters,
																	helper.precisionTexture,
																	stdColPlatine,
																	helper.colorDeviationNeighborhoodRangeInGrid,
																	ecartColUsedInDetection,
																	ecartTypeUsedInDetection,
																	bRectangleDimensionFixed,
																	helper.theoricLengthU,
																	helper.theoricLengthV,
																	structureComplianceDeltaMaxAllowedInDetection,
																	helper.saveAlgoStepResults,
																	helper.algoResultPath,
																	messageMgr);
					// A pass counts only if a rectangle was produced and it passed the compliance
					// check. A null manager, meaning no form was kept, counts as a failure.
					bSuccess				= detectionMgr != null ? detectionMgr.structureIsCompliant : false;
				}

				if(bSuccess)
				{
					detectedRectangles.add(detectionMgr);

					// FR: si on a obtenu nbDetectionsFoundThreshold détections conformes, on a l'information suffisante,
					//     on arrete le tamisage.
					if(detectedRectangles.size() == nbDetectionsFoundThreshold)
					{
						bDone	= true;
					}
				}
				else if(!detectedRectangles.isEmpty())
				{
					bDone	= true;
				}

				intensityScaleUsedInDetection	*= intensityScaleRegressionFactor;
				nbIter++;
			}
		}
		else
		{
			// Point-cloud branch: it uses the helper's point set and adjusted plane instead of the
			// texture.
			List<IRvSpatialIndexingRecord> retainedPoints = new ArrayList<>();

			// The slab keeps points within 0.02 of the plane. Grid cells are 0.005 on a side.
			double epaisseurFine = 0.02;

			double voxelSize = 0.005;

			// This keeps only points within 2 cm of the fitted plane, projected with refProject
			// first when one is given. All three coordinates are computed from the original ones.
			BiFunction<IRvSpatialIndexingRecord,Mat4d,Boolean>	whatToDo	= (rec1,matToProject) ->
			{
				double	x	= rec1.getXD();
				double	y	= rec1.getYD();
				double	z	= rec1.getZD();
				if(matToProject != null)
				{
					double	xt	= RvMatrixTransformation.getTransformedX(x, y, z, 1., matToProject);
					double	yt	= RvMatrixTransformation.getTransformedY(x, y, z, 1., matToProject);
					z	= RvMatrixTransformation.getTransformedZ(x, y, z, 1., matToProject);
					x	= xt;
					y	= yt;
				}

					double	dAlti = helper.adjustedPlaneCartesian.getLocalZ(x, y, z);

					if(Math.abs(dAlti) < epaisseurFine)
					{
							return true;
					}

				return false;
			};

				// helper.refProject is handed to the filter as the matrix argument of whatToDo.
				// When it is null, points are tested as stored.
				List<IRvSpatialIndexingRecord>			neighbors			= helper.pointSetResults.getFilteredRecords(whatToDo, helper.refProject);

				if(!RvUtil.isNullOrEmpty(neighbors))
				{

					// If too few points are available or no normal is returned, the plane from the
					// bounding step is kept as it is.
					RvPointCloudNormalCalculator	refinedAxis			= RvPointCloudNormalCalculator.getLocalNormal(neighbors, RvAlgoSettings.nbPtsMinNeededForNormalCalculation, true);	// FR: on calcule la normale
					if(refinedAxis != null && refinedAxis.normal != null)
					{
						Vector3d	newNormal	= new Vector3d(refinedAxis.normal);

						// FR: recalage de la normale pour qu'elle soit TOUJOURS de même sens
						if(RvUtilGeom.produitScalaire(newNormal, helper.getTheoricVerticalAxis()) < 0)
						{
							newNormal.negate();
						}

						// The frame is rebuilt at the same origin with the refined normal. Every
						// local coordinate computed after this uses the new frame.
						RvCartesianSystem	prevCart		= helper.adjustedPlaneCartesian;
						helper.adjustedPlaneCartesian	= prevCart.getAdjustedCartesian(prevCart.getOrigin(), newNormal);
					}

					// FR: calculer les extrémités du rectangle circonscrit à tous les points.
					RvBoundingBox2D						bb2d			= new RvBoundingBox2D();
					// pointsCart is filled in the same order as neighbors, so the point indices
					// stored in grid cells can index back into neighbors.
					List<Point2d>						pointsCart		= new ArrayList<Point2d>();
					for(IRvSpatialIndexingRecord rec : neighbors)
					{
						double	x		= rec.getXD();
						double	y		= rec.getYD();
						double	z		= rec.getZD();

						double	xcart	= helper.adjustedPlaneCartesian.getLocalX(x, y, z);
						double	ycart	= helper.adjustedPlaneCartesian.getLocalY(x, y, z);
						pointsCart.add(new Point2d(xcart, ycart));
						bb2d.add(xcart, ycart);
					}
					// The margin of 3 cells keeps border points off the grid edge. Cell counts
					// round up and are at least 1. Example: a span of 0.333 gives ceil(66.6) = 67
					// cells.
					double	gridMargin	= 3.*voxelSize;
					bb2d.inflate(gridMargin);

					double	width		= bb2d.lengthX();
					double	height		= bb2d.lengthY();
					Point2f						min			= new Point2f(bb2d.min());
					int										nbCellsX	= Math.max((int)Math.ceil(width/voxelSize),  1);
					int										nbCellsY	= Math.max((int)Math.ceil(height/voxelSize), 1);
					gridPoinCloud = new RvGrid2D(min,
																				 nbCellsX,
																				 nbCellsY,
																				 voxelSize,
																				 false);
					gridPoinCloud.setSourceData(pointsCart,
															RvGrid2D.POINT_FORMAT_XY,
															null,
															false,
															true);
					// Gaps are filled before forms are relabelled, so pieces separated by a single
					// empty cell can merge into one form.
					gridPoinCloud.fillUnitGapsAndReIdentifyDistinctForms();

					float										formNeighborhoodHalfNbCells	= 3.f;
					// Only forms within 3 cells (0.015) of local (0, 0), the origin of the
					// adjusted plane frame, are retained.
					retainedFormIdsPoinCloud = gridPoinCloud.getRetainedFormIds(new Point2d(0, 0),
																	formNeighborhoodHalfNbCells * (float)voxelSize);

					if(!RvUtil.isNullOrEmpty(retainedFormIdsPoinCloud))
					{
						for(Integer formId : retainedFormIdsPoinCloud)
						{
							List<RvCell2D>	cells	= gridPoinCloud.distinctForms().get(formId);
							if(RvUtil.isNullOrEmpty(cells))
							{
								continue;
							}

							for(RvCell2D cell : cells)
							{
								List<Integer>				pointIndices	= cell.getPoints();
								if(!RvUtil.isNullOrEmpty(pointIndices))
								{
									for(int index : pointIndices)
									{
										// Every point of every cell of a retained form is added.
										// The indices refer to neighbors because of how pointsCart
										// was built.
										retainedPoints.add(neighbors.get(index));
									}
								}
							}
						}
					}


					// These images are written only for inspection; nothing downstream reads them.
					if(helper.saveAlgoStepResults && helper.algoResultPath != null)
					{
						gridPoinCloud.saveTopologyImage(helper.algoResultPath + "/grid_all_forms" + ImageFileExt.JPG.getDotExt(), 50, true);

						if(!RvUtil.isNullOrEmpty(retainedFormIdsPoinCloud))
						{
							List<Point2d>		polygon		= null;					// FR: contour de la forme qui restera

							Map<Integer,List<RvCell2D>>	retainedFormsMap	= new HashMap<Integer,List<RvCell2D>>();
							for(Integer formId : retainedFormIdsPoinCloud)
							{
								retainedFormsMap.put(formId, gridPoinCloud.distinctForms().get(formId));
							}

							gridPoinCloud.saveTopologyFormsImage(helper.algoResultPath + "/grid_retained_forms" + ImageFileExt.JPG.getDotExt(), retainedFormsMap, gridPoinCloud.nbCellsX(), gridPoinCloud.nbCellsY(), 50, true, polygon, null);
						}
					}
				}

			// The retained points are projected again with the refined frame. bOptimize is true
			// here, so the MBR is trimmed by histogram before the size check.
			if(!RvUtil.isNullOrEmpty(retainedPoints))
			{
				List<Point2d>				lesPointsRetenusCartesianLocal	= new ArrayList<Point2d>();
				for(IRvSpatialIndexingRecord	record : retainedPoints)
				{
					Point3d P	= record.getCoordsD();
					lesPointsRetenusCartesianLocal.add(new Point2d(helper.adjustedPlaneCartesian.getLocalX(P), helper.adjustedPlaneCartesian.getLocalY(P)));
				}

				detectionMgr	= doDetectionMinimumBoundingRectangle(lesPointsRetenusCartesianLocal,
																		   bRectangleDimensionFixed,
																		   helper.theoricLengthU,
																		   helper.theoricLengthV,
																		   helper.structureComplianceDeltaMaxAllowed,
																		   true);
				// This branch adds at most one candidate, and only if it is compliant.
				if(detectionMgr != null && detectionMgr.structureIsCompliant)
				{
					detectedRectangles.add(detectionMgr);
				}
			}
		}

		boolean	someSolutionAvailable	= !RvUtil.isNullOrEmpty(detectedRectangles);
		if(!someSolutionAvailable)
		{
			messageMgr.logMessage("Detection",
									helper.itemKey + ": No point was retained after detection filtering process, or current structure doesn't match (task aborted)",
									true);
			return;
		}

		// Candidates are ranked by how close their MBR area is to the theoretical area. Example:
		// with a theoretical 0.4 x 0.6 = 0.24, areas of 0.25 and 0.22 differ by 0.01 and 0.02, so
		// the first wins. With zero theoretical lengths, the smallest area wins.
		double																	areaTheo	= helper.theoricLengthU * helper.theoricLengthV;

		double																	diffFromTheoric;
		double																	minDiffFromTheoric	= Double.POSITIVE_INFINITY;
		RvAlgoDetectionHelperMBR										bestResult			= null;
		double																	area;

		for(RvAlgoDetectionHelperMBR resultMBR : detectedRectangles)
		{
			area			= resultMBR.widthMBR * resultMBR.heightMBR;
			diffFromTheoric	= Math.abs(area - areaTheo);

			// The comparison is strict, so on a tie the earlier candidate (the looser image
			// tolerance) is kept.
			if(diffFromTheoric < minDiffFromTheoric)
			{
				bestResult			= resultMBR;
				minDiffFromTheoric	= diffFromTheoric;
			}
		}

		bSuccess		= true;
		helper.autodetectStatus	= true;

		Point2d	resultRectangleCentre		= bestResult.resultRectangleCenter;
		Vector2d	resultRectangleAxeU			= bestResult.resultRectangleAxisU;
		Vector2d	resultRectangleAxeV			= bestResult.resultRectangleAxisV;
		// These are the theoretical lengths when the dimensions are fixed and compliant, and the
		// measured MBR lengths otherwise.
		Double	finalRectangleW				= new Double(bestResult.resultRectangleWidth);
		Double	finalRectangleH				= new Double(bestResult.resultRectangleHeight);
		List<Point2d>								MBR							= bestResult.MBR;

		List<Point3d>								MBR3D						= new ArrayList<>();
		// The 2D MBR corners are lifted to 3D on the adjusted plane at local z = 0.
		for(Point2d P : MBR)
		{
			MBR3D.add(helper.adjustedPlaneCartesian.localToGlobal(P.x, P.y, 0));
		}
		helper.minimumBoundingRectangle	= MBR3D;

		Point3d	resultRectangleCentre3D						= helper.adjustedPlaneCartesian.localToGlobal(resultRectangleCentre.x, resultRectangleCentre.y, 0);
		// U is carried to 3D by mapping centre plus U and subtracting the mapped centre. V is then
		// the cross product of the plane normal and U, so the 3D frame stays orthogonal to the
		// plane even when the 2D axes were swapped.
		Point3d	PU											= helper.adjustedPlaneCartesian.localToGlobal(resultRectangleCentre.x + resultRectangleAxeU.x, resultRectangleCentre.y + resultRectangleAxeU.y, 0.);
		Vector3d	resultRectangleAxeU3D						= new Vector3d(PU.x - resultRectangleCentre3D.x, PU.y - resultRectangleCentre3D.y, PU.z - resultRectangleCentre3D.z);
		resultRectangleAxeU3D.normalize();
		Vector3d	resultRectangleAxeV3D						= RvUtilGeom.produitVectoriel(helper.adjustedPlaneCartesian.axisZ_double(), resultRectangleAxeU3D);
		RvCartesianSystem						cartesianResultRectangle	= new RvCartesianSystem();
		cartesianResultRectangle.setAxis(resultRectangleAxeU3D, resultRectangleAxeV3D, false, false);
		cartesianResultRectangle.setOrigin(resultRectangleCentre3D);

		List<Point2d>							resultRectangle				= new ArrayList<>();

		// The corners are the centre plus or minus half the width along U and half the height
		// along V, in the order (-,-), (+,-), (+,+), (-,+). Example: centre (0,0), U (1,0), V
		// (0,1), W 0.4, H 0.2 give (-0.2,-0.1), (0.2,-0.1), (0.2,0.1), (-0.2,0.1).
		double	x1 = resultRectangleCentre.x - 0.5*finalRectangleW*resultRectangleAxeU.x - 0.5*finalRectangleH*resultRectangleAxeV.x;
		double	x2 = resultRectangleCentre.x + 0.5*finalRectangleW*resultRectangleAxeU.x - 0.5*finalRectangleH*resultRectangleAxeV.x;
		double	x3 = resultRectangleCentre.x + 0.5*finalRectangleW*resultRectangleAxeU.x + 0.5*finalRectangleH*resultRectangleAxeV.x;
		double	x4 = resultRectangleCentre.x - 0.5*finalRectangleW*resultRectangleAxeU.x + 0.5*finalRectangleH*resultRectangleAxeV.x;

		double	y1 = resultRectangleCentre.y - 0.5*finalRectangleW*resultRectangleAxeU.y - 0.5*finalRectangleH*resultRectangleAxeV.y;
		double	y2 = resultRectangleCentre.y + 0.5*finalRectangleW*resultRectangleAxeU.y - 0.5*finalRectangleH*resultRectangleAxeV.y;
		double	y3 = resultRectangleCentre.y + 0.5*finalRectangleW*resultRectangleAxeU.y + 0.5*finalRectangleH*resultRectangleAxeV.y;
		double	y4 = resultRectangleCentre.y - 0.5*finalRectangleW*resultRectangleAxeU.y + 0.5*finalRectangleH*resultRectangleAxeV.y;

		resultRectangle.add(new Point2d(x1, y1));
		resultRectangle.add(new Point2d(x2, y2));
		resultRectangle.add(new Point2d(x3, y3));
		resultRectangle.add(new Point2d(x4, y4));

		// gridPoinCloud and retainedFormIdsPoinCloud are set only in the point-cloud branch, so
		// these images are never written after image detection.
		if(helper.saveAlgoStepResults && helper.algoResultPath != null && MBR != null && gridPoinCloud != null && retainedFormIdsPoinCloud != null)
		{
			gridPoinCloud.saveTopologyFormImage(helper.algoResultPath + "/grid_retained_forms_MBR" + ImageFileExt.JPG.getDotExt(), retainedFormIdsPoinCloud, 50, true, MBR);

			gridPoinCloud.saveTopologyFormImage(helper.algoResultPath + "/grid_retained_forms_RETAINED" + ImageFileExt.JPG.getDotExt(), retainedFormIdsPoinCloud, 50, true, resultRectangle);
		}

		// These are the method's outputs, written only after a best candidate exists.
		helper.detectedRectangleCartesian	= cartesianResultRectangle;
		helper.detectedRectangleWidth		= finalRectangleW;
		helper.detectedRectangleHeight		= finalRectangleH;

	}

	/**
	 * Returns the four MBR corners of the hull, starting at a lowest-y corner and ordered
	 * counterclockwise. Both doDetectionMinimumBoundingRectangle and autodetect rely on P1 to P2
	 * being U and P2 to P3 being V.
	 */
	private static List<Point2d> getBestFitBoundingRectangle(List<Point2d> convexHullPts)
	{
		Point2D.Double[]	MBR				= RvAlgoRotatingCalipers.getMinimumBoundingRectangle(convexHullPts);

		double	xmin = Double.POSITIVE_INFINITY;
		double	ymin = Double.POSITIVE_INFINITY;
		double	xmax = Double.NEGATIVE_INFINITY;
		double	ymax = Double.NEGATIVE_INFINITY;
		for(int i=0;i<MBR.length;i++)
		{
			if(xmin > MBR[i].x)
			{
				xmin = MBR[i].x;
			}
			if(ymin > MBR[i].y)
			{
				ymin = MBR[i].y;
			}
			if(xmax < MBR[i].x)
			{
				xmax = MBR[i].x;
			}
			if(ymax < MBR[i].y)
			{
				ymax = MBR[i].y;
			}
		}

		ArrayList<Integer>					candidatesP1	= new ArrayList<Integer>();
		ArrayList<Integer>					candidatesP2	= new ArrayList<Integer>();
		ArrayList<Integer>					candidatesP3	= new ArrayList<Integer>();
		ArrayList<Integer>					candidatesP4	= new ArrayList<Integer>();
		for(int i=0;i<MBR.length;i++)
		{
			if(MBR[i].y == ymin)
			{
				candidatesP1.add(i);
			}
			if(MBR[i].x == xmax)
			{
				candidatesP2.add(i);
			}
			if(MBR[i].y == ymax)
			{
				candidatesP3.add(i);
			}
			if(MBR[i].x == xmin)
			{
				candidatesP4.add(i);
			}
		}
		// The lowest-y corner is found by exact equality, which works because ymin was taken from
		// the same array values.
		int										iStart			= candidatesP1.get(0);		// FR: on part du sommet d'ordonnée minimale

		ArrayList<Point2d>					rectangle		= new ArrayList<Point2d>();

		rectangle.add(new Point2d(MBR[iStart].x, MBR[iStart].y));
		// The modulo 4 assumes the calipers return exactly four corners, and it keeps their cyclic
		// order from the start corner.
		rectangle.add(new Point2d(MBR[(iStart+1)%4].x, MBR[(iStart+1)%4].y));
		rectangle.add(new Point2d(MBR[(iStart+2)%4].x, MBR[(iStart+2)%4].y));
		rectangle.add(new Point2d(MBR[(iStart+3)%4].x, MBR[(iStart+3)%4].y));

		// FR: on remet les sommets dans le sens direct
		Point2d	P1ini	= rectangle.get(0);
		Point2d	P2ini	= rectangle.get(1);
		Point2d	P3ini	= rectangle.get(2);
		Point2d	P4ini	= rectangle.get(3);
		// The z of U x V is positive for a counterclockwise turn. Example: (0,0), (0,1), (1,1)
		// gives U (0,1), V (1,0) and z = -1, so corners 1 and 3 swap, giving (0,0), (1,0), (1,1),
		// (0,1).
		Vector3d	U				= new Vector3d(P2ini.x - P1ini.x, P2ini.y - P1ini.y, 0.);
		Vector3d	V				= new Vector3d(P3ini.x - P2ini.x, P3ini.y - P2ini.y, 0.);
		Vector3d	W				= RvUtilGeom.produitVectoriel(U, V);
		if(W.z < 0)
		{
			rectangle.set(1, P4ini);		// FR: permutation
			rectangle.set(2, P3ini);
			rectangle.set(3, P2ini);
		}

		return rectangle;
	}

	/**
	 * @return null si aucune forme n'est retenue, sinon le résultat de la détection du rectangle minimum circonscrit
	 */
	private static RvAlgoDetectionHelperMBR doDetectionUsingImage(BufferedImage							image,
																			int											plusOrMinusThisRangeXpix,
																			int											plusOrMinusThisRangeYpix,
																			double										helperBoundingRectangleWidth,
																			double										helperBoundingRectangleHeight,
																			double										helperPrecisionTexture,
																			float											stdColPlatine,
																			int											ecartTypeRangeInGrid,
																			int											ecartColAccepte,
																			int											ecartTypeAccepte,
																			boolean										bRectangleDimensionFixed,
																			double										theoricLengthU,
																			double										theoricLengthV,
																			double										structureComplianceDeltaMaxAllowed,
			final boolean									bSaveResults,
			final Path												algoResultDirectory,
			final RvMessageManager							messageMgr)
	{
		// Builds a grid from the image, the reference grey, the colour tolerance and the spread
		// tolerance, then labels its connected forms.
		RvGrid2D		grid							= new RvGrid2D(image,
																		  (int)stdColPlatine,
																		  ecartColAccepte,
																		  ecartTypeAccepte,
																		  ecartTypeRangeInGrid,
																		  false);
		grid.identifyDistinctForms();

		if(bSaveResults && algoResultDirectory != null)
		{
			grid.saveTopologyImage(algoResultDirectory + "/grid_ec_" + ecartTypeAccepte + ImageFileExt.JPG.getDotExt(), 50, true);
		}

		double	textureWinMeters	= helperBoundingRectangleWidth;
		double	textureHinMeters	= helperBoundingRectangleHeight;

		int		imW				= image.getWidth();
		int		imH				= image.getHeight();

		// The centre of the sub-image is the anchor for choosing forms, with the plus-or-minus
		// pixel ranges around it.
		int		centeredAtThisIndexXpix	= imW/2;
		int		centeredAtThisIndexYpix	= imH/2;

		List<Integer>							retainedFormIds					= grid.getRetainedFormIds(centeredAtThisIndexXpix,
																									  centeredAtThisIndexYpix,
																									  plusOrMinusThisRangeXpix,
																									  plusOrMinusThisRangeYpix);
		if(RvUtil.isNullOrEmpty(retainedFormIds))
		{
			return null;
		}

		int										row,col;
		Point2d									UV;
		int										pointIndexInImage;
		List<Point2d>						lesPointsRetenusCartesianLocal	= new ArrayList<Point2d>();
		for(Integer formId : retainedFormIds)
		{
			List<RvCell2D>	formCells	= grid.distinctForms().get(formId);
			if(RvUtil.isNullOrEmpty(formCells))
			{
				continue;
			}

			for(RvCell2D cell : formCells)
			{
				List<Integer>				pointIndices	= cell.getPoints();
				if(pointIndices != null)
				{
					for(int index=0;index<pointIndices.size();index++)
					{
						pointIndexInImage	= pointIndices.get(index);
						// Point indices are row-major pixel indices. Example: for imW 200, index
						// 1234 gives row 6 and col 34.
						row					= pointIndexInImage/imW;
						col					= pointIndexInImage-row*imW;
						// Each kept pixel becomes a point in local plane coordinates, using the
						// texture size in metres and the texture precision.
						UV	= RvAlgoTexture.rectangleTextureCoordinatesToLocalCoordinates(col,
																							  row,
																							  textureWinMeters,
																							  textureHinMeters,
																							  helperPrecisionTexture);
						lesPointsRetenusCartesianLocal.add(UV);
					}
				}
			}
		}

		// Image detection runs without histogram trimming.
		RvAlgoDetectionHelperMBR			thisFunctionManager		= doDetectionMinimumBoundingRectangle(lesPointsRetenusCartesianLocal, bRectangleDimensionFixed, theoricLengthU, theoricLengthV, structureComplianceDeltaMaxAllowed, false);

		if(bSaveResults && algoResultDirectory != null)
		{
			List<Point2d> MBRinGridSystem	= new ArrayList<>();
			Point2d	colrow;
			if(thisFunctionManager != null)
			{
				for(Point2d P : thisFunctionManager.MBR)
				{
					// MBR corners are mapped back to pixel coordinates only so they can be drawn
					// on the debug image.
					colrow	= RvAlgoTexture.localCoordinatesToRectangleTextureCoordinates(P.x,
																							  P.y,
																							  textureWinMeters,
																							  textureHinMeters,
																							  helperPrecisionTexture);
					MBRinGridSystem.add(colrow);
				}
			}

			grid.saveTopologyFormImage(algoResultDirectory + "/grid_retainedForm_ec_" + ecartTypeAccepte + ImageFileExt.JPG.getDotExt(), retainedFormIds, 50, true, (thisFunctionManager != null ? MBRinGridSystem : null));
		}

		// The grid is released only after the debug images that use it have been written.
		grid.deallocate();

		if(lesPointsRetenusCartesianLocal != null)
		{
			// The returned manager does not hold this list: hull points were copied into their own
			// list and the MBR is a separate list.
			lesPointsRetenusCartesianLocal.clear();
			lesPointsRetenusCartesianLocal = null;
		}

		return thisFunctionManager;
	}

	/**
	 * Public entry that takes any records plus a frame, with no fixed-dimension check and no
	 * trimming.
	 */
	public static RvAlgoDetectionHelperMBR doDetectionMinimumBoundingRectangle(Iterable<?>							recordsInsidePlane,
																			  		   RvCartesianSystem					cartesian)
	{
		return doDetectionMinimumBoundingRectangle(recordsInsidePlane, cartesian, false, 0, 0, 0, null);
	}

	private static RvAlgoDetectionHelperMBR doDetectionMinimumBoundingRectangle(Iterable<?>							recordsInsidePlane,
																			  		  RvCartesianSystem					cartesian,
																					  boolean 									bRectangleDimensionFixed,
																					  double 									theoricLengthU,
																					  double 									theoricLengthV,
																					  double 									structureComplianceDeltaMaxAllowed,
																					  RvMessageManager							messageMgr)
	{
		if(RvUtil.isNullOrEmpty(recordsInsidePlane))
		{
			return null;
		}
		// The parser depends on the records given. A null parser means they cannot be read as
		// coordinates, and null is returned.
		BiPredicate<Object,double[]>		visitor	= RvUtil.getPointParser(recordsInsidePlane);
		if(visitor == null)
		{
			return null;
		}

      List<Point2d>							lesPointsRetenusCartesianLocal	= new ArrayList<Point2d>();
      double[]									P								= new double[3];
		// The mutable flag lets the lambda report failure. The return only skips the current
		// record, but any failed record makes the whole call return null.
		RvMutable.Boolean						bSuccess						= new RvMutable.Boolean(true);
      recordsInsidePlane.forEach(record ->
		{
			if(!visitor.test(record, P))
			{
				bSuccess.set(false);
				return;
			}
            lesPointsRetenusCartesianLocal.add(new Point2d(cartesian.getLocalX(P), cartesian.getLocalY(P)));
      });
		
		if(!bSuccess.get())
		{
			return null;
		}
      
		return doDetectionMinimumBoundingRectangle(lesPointsRetenusCartesianLocal, bRectangleDimensionFixed, theoricLengthU, theoricLengthV, structureComplianceDeltaMaxAllowed, false);
	}

	public static RvAlgoDetectionHelperMBR doDetectionMinimumBoundingRectangle(List<Point2d>						lesPointsRetenusCartesianLocal,
																														   boolean 									bRectangleDimensionFixed,
																													  	     double 									theoricLengthU,
																													  	     double 									theoricLengthV,
																													  	     double 									structureComplianceDeltaMaxAllowed,
																													  	     boolean									bOptimize)
	{
		// Hull entries are indices into the input list. Fewer than 3 hull points, for example with
		// too few points, gives no rectangle.
		List<Integer>								convexHull				= RvAlgoConvexHull.getMinimumPointsConvexHull(lesPointsRetenusCartesianLocal);

		if(convexHull == null	||
				convexHull.size() < 3)
		{
			return null;
		}

		List<Point2d>						convexHullPts		= new ArrayList<Point2d>();
		for(Integer index : convexHull)
		{
			convexHullPts.add(lesPointsRetenusCartesianLocal.get(index));
		}

		// FR: calculer l'enveloppe convexe et les extrémités du rectangle MIN circonscrit à tous les points de l'enveloppe convexe

		List<Point2d>					MBR							= getBestFitBoundingRectangle(convexHullPts);
		Point2d									centre;

		// The centre is the midpoint of the diagonal P1 to P3 of the ordered corners.
		centre						= RvUtilGeom.centre(MBR.get(0), MBR.get(2));		// FR: coordonnées cartesiennes de la forme circonscrite
		Point2d	P1							= MBR.get(0);
		Point2d	P2							= MBR.get(1);
		Point2d	P3							= MBR.get(2);
		Point2d	P4							= MBR.get(3);
		// U is side P1 to P2 and V is side P2 to P3. A zero-length side normalises to NaN, and the
		// method returns null.
		Vector2d	u							= new Vector2d(P2.x-P1.x, P2.y-P1.y);
		double	MBR_lengthU					= u.length();
		u.normalize();
		if(Double.isNaN(u.x) || Double.isNaN(u.y))
		{
			return null;
		}
		Vector2d	v							= new Vector2d(P3.x-P2.x, P3.y-P2.y);
		double	MBR_lengthV					= v.length();
		v.normalize();
		if(Double.isNaN(v.x) || Double.isNaN(v.y))
		{
			return null;
		}

		if(bOptimize)
		{
			double						sliceSize	= 0.002;								// FR: on fait des tranches de 2 mm
			// There are 2 mm slices along each side, plus two spare slices. Example: a side of
			// 0.105 gives 2 + 52 = 54 slices.
			int							sizeU		= 2 + (int)(MBR_lengthU/sliceSize);
			int							sizeV		= 2 + (int)(MBR_lengthV/sliceSize);

			// In this frame, with origin P1 and axes u and v, points inside the MBR have
			// coordinates from 0 up to the side lengths.
			RvCartesianSystem		cartMBR		= new RvCartesianSystem();
			cartMBR.setOrigin(P1.x, P1.y, 0.);
			cartMBR.setAxis(new Vector3d(u.x, u.y, 0.), new Vector3d(v.x, v.y, 0.), true, true);

			RvHistogram					histoU		= new RvHistogram(sizeU, sliceSize, 0.);
			RvHistogram					histoV		= new RvHistogram(sizeV, sliceSize, 0.);

			for(Point2d P : lesPointsRetenusCartesianLocal)
			{
				double	xloc	= cartMBR.getLocalX(P.x, P.y, 0.);
				double	yloc	= cartMBR.getLocalY(P.x, P.y, 0.);
				histoU.addRecord(xloc);
				histoV.addRecord(yloc);
			}
			int[]						histogramU	= histoU.getHistogram();
			int[]						histogramV	= histoV.getHistogram();
			// The mean is taken over non-empty slices only and uses integer division, so empty
			// margins do not lower it.
			int						meanValueU	= 0;
			int						meanValueV	= 0;
			int						nbStepsWithPointsU	= 0;
			int						nbStepsWithPointsV	= 0;
			for(int i=0;i<histogramU.length;i++)
			{
				if(histogramU[i] != 0)
				{
					meanValueU += histogramU[i];
					nbStepsWithPointsU++;
				}
			}
			if(nbStepsWithPointsU != 0)
			{
				meanValueU /= nbStepsWithPointsU;
			}
			for(int i=0;i<histogramV.length;i++)
			{
				if(histogramV[i] != 0)
				{
					meanValueV += histogramV[i];
					nbStepsWithPointsV++;
				}
			}
			if(nbStepsWithPointsV != 0)
			{
				meanValueV /= nbStepsWithPointsV;
			}

			// End slices with at most 30% of the mean count are trimmed. Example: with mean 20 the
			// threshold is 6, so leading counts 2, 5, 6 are skipped and Umin = 3 x 0.002 = 0.006.
			double	percentThreshold	= 0.3;		// FR: 30%

			double	Umin				= 0;
			for(int i=0;i<histogramU.length;i++)
			{
				if(histogramU[i] > percentThreshold*meanValueU)
				{
					break;
				}
				Umin += sliceSize;
			}
			// Umax starts at the far edge of the last slice and moves inward over sparse trailing
			// slices.
			double	Umax				= sliceSize*sizeU;
			for(int i=histogramU.length-1;i>=0;i--)
			{
				if(histogramU[i] > percentThreshold*meanValueU)
				{
					break;
				}
				Umax -= sliceSize;
			}

			double	Vmin				= 0;
			for(int i=0;i<histogramV.length;i++)
			{
				if(histogramV[i] > percentThreshold*meanValueV)
				{
					break;
				}
				Vmin += sliceSize;
			}
			double	Vmax				= sliceSize*sizeV;
			for(int i=histogramV.length-1;i>=0;i--)
			{
				if(histogramV[i] > percentThreshold*meanValueV)
				{
					break;
				}
				Vmax -= sliceSize;
			}

			// The trimmed corners are mapped back to the input frame in the same P1 to P4 order. u
			// and v are unchanged, so the axes below stay valid.
			Point2d	optimizedP1		= new Point2d(cartMBR.getGlobalX(Umin, Vmin, 0), cartMBR.getGlobalY(Umin, Vmin, 0));
			Point2d	optimizedP2		= new Point2d(cartMBR.getGlobalX(Umax, Vmin, 0), cartMBR.getGlobalY(Umax, Vmin, 0));
			Point2d	optimizedP3		= new Point2d(cartMBR.getGlobalX(Umax, Vmax, 0), cartMBR.getGlobalY(Umax, Vmax, 0));
			Point2d	optimizedP4		= new Point2d(cartMBR.getGlobalX(Umin, Vmax, 0), cartMBR.getGlobalY(Umin, Vmax, 0));

			List<Point2d>			optimizedMBR	= new ArrayList<Point2d>();
			optimizedMBR.add(optimizedP1);
			optimizedMBR.add(optimizedP2);
			optimizedMBR.add(optimizedP3);
			optimizedMBR.add(optimizedP4);

			// The lengths are measured again after trimming, and the centre is recomputed from the
			// new diagonal.
			MBR_lengthU				= RvUtilGeom.distance(optimizedP1, optimizedP2);
			MBR_lengthV				= RvUtilGeom.distance(optimizedP3, optimizedP2);

			MBR					= optimizedMBR;
			centre				= RvUtilGeom.centre(MBR.get(0), MBR.get(2));
		}

		RvAlgoDetectionHelperMBR			thisFunctionManager		= new RvAlgoDetectionHelperMBR();

		thisFunctionManager.convexHullPts		= convexHullPts;
		thisFunctionManager.MBR					= MBR;

		Point2d	resultRectangleCentre		= new Point2d(centre);
		Vector2d	resultRectangleAxeU			= new Vector2d(u);
		Vector2d	resultRectangleAxeV			= new Vector2d(v);
		thisFunctionManager.widthMBR			= MBR_lengthU;
		thisFunctionManager.heightMBR			= MBR_lengthV;
		double									resultLengthU		= MBR_lengthU;
		double									resultLengthV		= MBR_lengthV;

		// A rectangle with no fixed dimensions is always compliant.
		thisFunctionManager.structureIsCompliant		= true;
		if(bRectangleDimensionFixed)
		{
			thisFunctionManager.structureIsCompliant			= resultRectangleIsCompliantWithTheoricRectangle(theoricLengthU, theoricLengthV, MBR_lengthU, MBR_lengthV, structureComplianceDeltaMaxAllowed);

			if(thisFunctionManager.structureIsCompliant)
			{
				// FR: alors on va voir si le rectangle est mieux positionné si il est construit suivant V et -U car le rectangle théorique a ses dimensions prédéfinies,
				//     et ce n'est donc plus forcément les côtés U,V engendrés par l'enveloppe convexe

				resultLengthU			= theoricLengthU;		// FR: le rectangle conforme aux dimensions théoriques remplace le rectangle MBR, 
				resultLengthV			= theoricLengthV;		//     mais il est centré sur le MBR

				double	aireIntersection1, aireIntersection2;

				aireIntersection1	= Math.min(MBR_lengthU, resultLengthU) * Math.min(MBR_lengthV, resultLengthV);		// FR: on test l'intersection de l'aire du rectangle MBR et de l'aire du rectangle theorique d'axe u,v
				aireIntersection2	= Math.min(MBR_lengthU, resultLengthV) * Math.min(MBR_lengthV, resultLengthU);		// FR: on test l'intersection de l'aire du rectangle MBR et de l'aire du rectangle theorique d'axe v,-u

				// Example: an MBR of 0.6 x 0.4 with theoretical U 0.4 and V 0.6 gives 0.16 against
				// 0.24, so the axes become v and -u.
				if(aireIntersection2 > aireIntersection1)
				{
					resultRectangleAxeU		= new Vector2d(v.x, v.y);
					resultRectangleAxeV		= new Vector2d(-u.x, -u.y);
				}
			}
		}


		// widthMBR and heightMBR keep the measured lengths that autodetect ranks by. The result
		// width and height may be the theoretical ones.
		thisFunctionManager.resultRectangleCenter		= resultRectangleCentre;
		thisFunctionManager.resultRectangleAxisU		= resultRectangleAxeU;
		thisFunctionManager.resultRectangleAxisV		= resultRectangleAxeV;
		thisFunctionManager.resultRectangleWidth		= resultLengthU;
		thisFunctionManager.resultRectangleHeight		= resultLengthV;

		return thisFunctionManager;
	}

}
