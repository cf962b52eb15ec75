package algo.detection;

import app.group.RvGroupStructureNode;
import app.project.RvProject;

import com.jogamp.opencl.CLMemory;
import com.jogamp.opencl.CLProgram;

import demolition.RvClippingManager;

import gpu.computing.CLType;
import gpu.computing.RvBuffer;
import gpu.computing.RvGPUManager;
import gpu.computing.RvKernel;

import java.nio.FloatBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javafx.util.Pair;

import object.obj3d.volumes.RvGenericCylinderItem;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Points;
import tuples.Vectors;

import util.gen.RvHistogram;
import util.gen.RvTriplet;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.primitives.RvPrimSphere;
import util.orga.RvMessageManager;
import util.units.UnitOfLength;

import lorranix.RegionContainer;

/**
 * 
 * <br>
 * <b>ALGO : GPU version</b>
 *
 * @see RvAlgoCylinderDetection
 *
 */
public class RvAlgoCylinderDetectionGPU {
	
	/**
	 * Pour la detection d'un cylindre, on cherche à trouver des cercles sur des plans parallèles, tous perpendiculaires à un axe commun.
	 * Les plans sont décalés les uns par rapport aux autres le long d'un axe dans le sens propose par l'utilisateur.
	 * Ils sont localisables par rapport à un centre C (placable quelconque sur cet axe)
	 * Pour trouver les cercles sur les plans, on construit sur chaque plan une image de la densité de points, avec une résolution de 101X101.
	 * Les coordonnees (i,j) sont comprises respectivement entre 0 et 100.
	 * Le centre C se projette sur le point (50,50). La taille des pixels pourrait s'adapter en fonction de la taille estimée du cylindre
	 */
	public static final int CIRCLE_DETECTION_GRID_SIZE_GPU = 101;
	
	// Résultat
	public static final int CIRCLE_DETECTION_NB_RESULTS_MAX_GPU = 3;
	public static final int CIRCLE_DETECTION_RESULT_UNIT_SIZE_GPU = 9;
	public static final int CIRCLE_DETECTION_RESULT_HEADER_SIZE_GPU = 2;
	public static final int CIRCLE_DETECTION_RESULT_SIZE_GPU = CIRCLE_DETECTION_RESULT_HEADER_SIZE_GPU + CIRCLE_DETECTION_RESULT_UNIT_SIZE_GPU * CIRCLE_DETECTION_NB_RESULTS_MAX_GPU;
	
	// Critères de décision
	public static final int CIRCLE_DETECTION_NB_POINTS_MIN_GPU = 10;
	public static final int CIRCLE_DETECTION_NB_POINTS_MAX_GPU = 400;
	
	public static final int RESULT_INDEX_HEADER_NBFORMS_GPU = 0;
	public static final int RESULT_INDEX_HEADER_NBCIRCLES_GPU = 1;
	public static final int RESULT_INDEX_CU_GPU = 0;
	public static final int RESULT_INDEX_CV_GPU = 1;
	public static final int RESULT_INDEX_CN_GPU = 2; // -1 ou 1, la normale au plan de détection tournée vers l'extérieur (du côté où on a cherché à détecter)
	public static final int RESULT_INDEX_CX_GPU = 3;
	public static final int RESULT_INDEX_CY_GPU = 4;
	public static final int RESULT_INDEX_CZ_GPU = 5;
	public static final int RESULT_INDEX_R_GPU = 6;
	public static final int RESULT_INDEX_SCORE_GPU = 7; // score calculé. Si aucune forme n'a pu être valablement détectée, la valeur est -1 (et éventuellement des infinités). Ou encore Float.NaN
	public static final int RESULT_INDEX_NBCELLS_GPU = 8; // nombre de cellules 
	
	
	/**
	 * Get the allowed range of slice size for circle detection
	 * The result is consistent with pixel dim and size of source slice
	 * @param pointCloudDecimation
	 * @param expectedRadius
	 * @return 
	 */
	public static Points.Point2d getSliceSizeAllowedRangeForGPU(
		double pointCloudDecimation,
		double expectedRadius
		) {
		// The smallest pixel covers 2 point spacings, so each pixel can hold points.
		double pixelDimMinAllowed = 2.0 * pointCloudDecimation;
		double pixelDimMaxAllowed = 1.2 * RvAlgoCylinderDetectionParameters.getAdaptiveVoxelSize(expectedRadius);
		
		double sliceSizeMinAllowed = pixelDimMinAllowed * CIRCLE_DETECTION_GRID_SIZE_GPU;
		double sliceSizeMaxAllowed = pixelDimMaxAllowed * CIRCLE_DETECTION_GRID_SIZE_GPU;
		// The minimum is clamped so the range is never inverted when decimation is coarse relative
		// to the voxel size.
		return new Points.Point2d(
			Math.min(sliceSizeMinAllowed, sliceSizeMaxAllowed),
			sliceSizeMaxAllowed
			);
	}
	
	/**
	 * Get the allowed range of valid radius for circle detection
	 * The result is consistent with pixel dim and size of source slice
	 * @param pointCloudDecimation
	 * @return 
	 */
	public static Points.Point2d getRadiusAllowedRangeForGPU(
		double pointCloudDecimation
		) {
		// This radius gives a circumference of 80 point spacings. For example, a decimation of
		// 0.01 gives 0.8 / 2π ≈ 0.127.
		double radiusMinAllowed = 8.0 * pointCloudDecimation * 10.0 / (2.0 * Math.PI);
		double radiusMaxAllowed = 0.8;
		// The minimum is clamped to the fixed 0.8 maximum when decimation is coarse.
		return new Points.Point2d(
			Math.min(radiusMinAllowed, radiusMaxAllowed),
			radiusMaxAllowed
			);
	}
	
	/**
	 * <br>
	 * <b>ALGO : Détecte des couronnes autour d'un axe.</b><br>
	 * <br>Première implémentation.
	 * <br>Détecte des cercles sur une succession de plans parallèles (dits centraux), construisant à partir d'un pivot et d'une direction
	 * relativement à une direction du système de coordonnees mondial
	 * <br>Donne un tableau de cercles. Les cercles correspondants à une même couronne partagent le même axe de direction.
	 * @param ptsInitialSearchArea
	 * @param destProject
	 * @param sliceSquareDim dimension du carré de chaque tranche
	 * @param circleSearchParams
	 * @param searchPivot
	 * @param aboutThisRadius
	 * @param offsetFromSearchPivot
	 * @param bPassingThruPivot <i>true</i> si les cylindres recherchés doivent passer tout près (à une distance globale paramétrée) du point pivot.
	 * @param searchPreferredAxis
	 * @param searchHalfAngle
	 * @param bOnlyPositiveZ 
	 * @param bVerbose
	 * @param algoResultPath
	 * @param algoResultName
	 * @param messageMgr
	 * @param logMessageKey
	 * @param logMessagePrefix
	 * @return 
	 */
	public static List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>>
		seekCylinderRingUsingGPU(
			
			// position et quantité d'info nécessaire
			@NotNull List<IRvSpatialIndexingRecord> ptsInitialSearchArea,
			RvProject destProject,

			// paramètres d'algorithme
			double sliceSquareDim,
			RvAlgoCircleSearchParameters circleSearchParams,

			// paramètres de recherche
			Points.Point3d searchPivot,
			double aboutThisRadius,
			double offsetFromSearchPivot,
			boolean bPassingThruPivot,
			Vectors.Vector3f searchPreferredAxis,
			double searchHalfAngle,
			boolean bOnlyPositiveZ, // true si seule la partie supérieure des plans cherchés doit être balayée.
			
			// messages
			boolean bVerbose,
			
			// msg log
			Path algoResultPath, String algoResultName, // sans préfixe ni extension
			RvMessageManager messageMgr,
			@NotNull String logMessageKey, @NotNull String logMessagePrefix) {
		
		// Fewer than 3 points cannot define a circle, so the search is not started.
		if (ptsInitialSearchArea.size() < 3)
			return null;
		
		// The slices are one tenth of the square side thick and placed back to back, 8 per
		// direction. At least 3 slices must agree for a direction to count.
		double sliceThickness = sliceSquareDim / 10;
		int nbSlicesPerDirection = 8;
		double distanceBewteenTwoSlices = 1.0 * sliceThickness;
		int nbSliceResultsMin = 3;
		
		return
			seekCylinderRingUsingGPU(
				

				// position et quantité d'info nécessaire
				ptsInitialSearchArea,

				// paramètres d'algorithme
				sliceSquareDim,
				sliceThickness,
				distanceBewteenTwoSlices,
				nbSlicesPerDirection,
				nbSliceResultsMin,

				// paramètres de recherche
				searchPivot,
				aboutThisRadius,
				offsetFromSearchPivot,
				bPassingThruPivot,
				searchPreferredAxis,
				searchHalfAngle,
				bOnlyPositiveZ,
				
				// messages
				bVerbose,

				// msg log
				messageMgr,
				logMessageKey, logMessagePrefix);
		}
		
	/**
	 * <br>
	 * <b>ALGO : Détecte des couronnes autour d'un axe.</b><br>
	 * <br>Deuxieme implementation.
	 * <br>Constitue un empilement de N plans parallèles exploités en détection de cercles.
	 * <br>Utilise le GPU et l'opencl.
	 * @param ptsInitialSearchArea points de la zone de recherche
	 * @param sliceSquareDim dimension du carré de chaque tranche
	 * @param sliceThickness épaisseur du plan central
	 * @param distanceBewteenTwoSlices distance d'interspacement entre deux plans successifs
	 * @param nbSlicesPerDirection nombre de plans dans la pile
	 * @param nbSliceResultsMin
	 * @param searchPivot
	 * @param aboutThisRadius
	 * @param offsetFromSearchPivot
	 * @param bPassingThruPivot <i>true</i> si les cylindres recherchés doivent passer tout près (à une distance globale paramétrée) du point pivot.
	 * @param searchPreferredAxis
	 * @param searchHalfAngle
	 * @param bOnlyPositiveZ
	 * @param bVerbose
	 * @param messageMgr {@link RvMessageManager}
	 * @param logMessageKey clé des messages de log
	 * @param logMessagePrefix préfixe des messages de log
	 * @return 
	 */
	public static List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>>
		seekCylinderRingUsingGPU(
		
		// position et quantité d'info nécessaire
		@NotNull List<IRvSpatialIndexingRecord> ptsInitialSearchArea,
		
		// paramètres d'algorithme
		double sliceSquareDim,
		double sliceThickness,
		double distanceBewteenTwoSlices,
		int nbSlicesPerDirection,
		int nbSliceResultsMin,
		
		// paramètres de recherche
		Points.Point3d searchPivot,
		double aboutThisRadius,
		double offsetFromSearchPivot,
		boolean bPassingThruPivot,
		Vectors.Vector3f searchPreferredAxis,
		double searchHalfAngle,
		boolean bOnlyPositiveZ, // true si seule la partie supérieure des plans cherchés doit être balayée.
		
		// messages
		boolean bVerbose,
		
		// msg log
		RvMessageManager messageMgr,
		@NotNull String logMessageKey, @NotNull String logMessagePrefix) {
		
		if (ptsInitialSearchArea.size() < 3)
			return null;
		
		// Liste des solutions
		List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>> calculatedCircles = new ArrayList<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>>();
	
		double radiusMaxAllowed = sliceSquareDim;
		float circleScoreThresholdPix = 0.5f;
		
		final int taskResultSize = 33;
		final int dirResultSize = nbSlicesPerDirection * taskResultSize;
		
		float pixelDim = (float) sliceSquareDim / (float) CIRCLE_DETECTION_GRID_SIZE_GPU;
				
		// Obtenir le manager GPU
		RvGPUManager hGPUManager = RvGPUManager.getInstance();
		
		try {
		
			// Gérer le programme GPU :
			// en premier lieu, compiler le programme le cas échéant
			CLProgram program = hGPUManager.compileProgram("CylinderRingDetection", true);
			// The compile call returns null when the program is not already built. In that case
			// the sources are appended in dependency order, utilities first and the kernel file
			// last, then compiled.
			if (program == null) {
				hGPUManager.addDefine("NULL", "0");
				hGPUManager.appendSourceCode(Paths.get("res", "gpu", "demolition", "GPU_Util.cl").toAbsolutePath());
				hGPUManager.appendSourceCode(Paths.get("res", "gpu", "demolition", "GPU_CartesianSystem.cl").toAbsolutePath());
				hGPUManager.appendSourceCode(Paths.get("res", "gpu", "demolition", "GPU_linearSolver.cl").toAbsolutePath());
				hGPUManager.appendSourceCode(Paths.get("res", "gpu", "demolition", "GPU_CircleDetection.cl").toAbsolutePath());
				hGPUManager.appendSourceCode(Paths.get("res", "gpu", "demolition", "GPU_KERNEL_RingDetection.cl").toAbsolutePath());
				program = hGPUManager.compileCode("cylinderRingDetection");
			}
			if (program == null) {
				if (messageMgr != null) {
					messageMgr.logMessage(logMessageKey, logMessagePrefix + "Unable to compile GPU code", bVerbose);
				}
				return null;
			}
			
			// préparation figures locales
			// -------------------------------------------------------------------------------------------------------------------------------------
			
			// Allouer et charger les buffers :
			// 1. Buffer Points
			RvBuffer<FloatBuffer> clPointsBuffer = hGPUManager.createFloatBuffer(
					ptsInitialSearchArea.size(),
					CLType.CL_FLOAT,
					4,
					CLMemory.Mem.READ_ONLY
			);
			FloatBuffer buff = clPointsBuffer.getBuffer();
			ptsInitialSearchArea.stream().forEach(
				rec -> {
					// Points are sent as 4-float records with w = 1, matching the 4-component
					// CL_FLOAT element count of the buffer.
					buff.put(rec.getX()).put(rec.getY()).put(rec.getZ()).put(1f);
				}
			);
			// The buffer is rewound after filling so that sendBuffer transfers it from the start.
			buff.rewind();
			hGPUManager.sendBuffer(clPointsBuffer);
			
			// 2. Préparer le buffer des directions et offsets
			int recursionLevel = 2;
			Vectors.Vector3f[] directions = RvPrimSphere.getOutwardsDirections(recursionLevel, searchPreferredAxis, searchHalfAngle, bOnlyPositiveZ);
		
			int nbTasks = nbSlicesPerDirection * directions.length;
			
			// 3. Buffer Directions et offset
			RvBuffer<FloatBuffer> clDirAndOffsetBuffer = hGPUManager.createFloatBuffer(
					4 * nbTasks,
					CLType.CL_FLOAT,
					1,
					CLMemory.Mem.READ_ONLY
			);
			FloatBuffer buffDirAndOffset = clDirAndOffsetBuffer.getBuffer();
			buffDirAndOffset.rewind();
			// A partir d'ici, modifier l'état du buffer et de son Pointer buffer associé
			{
				// Slice tasks are ordered direction-major: all slices of one direction are
				// consecutive. The result-reading loop relies on this ordering. Each slice is
				// shifted by distanceBewteenTwoSlices along its direction, starting at
				// offsetFromSearchPivot.
				for (Vectors.Vector3f dir : directions) {
					for (int k = 0; k < nbSlicesPerDirection; ++k) {
						float offset = (float) (offsetFromSearchPivot + k * distanceBewteenTwoSlices);
						buffDirAndOffset.put(dir.x).put(dir.y).put(dir.z).put(offset);
					}
				}
			}
			hGPUManager.sendBuffer(clDirAndOffsetBuffer);
			
			// Buffer de résultat
			int resultBuffSize = taskResultSize * nbTasks;
			RvBuffer<FloatBuffer> clResultBuffer = hGPUManager.createFloatBuffer(
					resultBuffSize,
					CLType.CL_FLOAT,
					1,
					CLMemory.Mem.READ_WRITE
			);
			// pas de remplissage du resultBuffer (suffit de le créer avec bonne taille)

			
			// traitement des angles
			// -------------------------------------------------------------------------------------------------------------------------------------
			
			// 1. Charger le kernel
			String kernelName = "detectCirclesInSlices";
			RvKernel kernel = hGPUManager.getKernel(kernelName);
			if (kernel == null) {
				if (messageMgr != null) {
					messageMgr.logMessage(logMessageKey, logMessagePrefix + "kernel NOT found!", bVerbose);
				}
				return null;
			}
			
			// 2. Associer les buffers
			kernel.rewind();
			// The argument order must match the parameter order of the detectCirclesInSlices
			// kernel. Inserting or reordering one argument shifts every following argument.
			kernel
				.putArg(clPointsBuffer)
				.putArg(clDirAndOffsetBuffer)
				.putArg(clResultBuffer)
				.putArg(searchPivot.xf())
				.putArg(searchPivot.yf())
				.putArg(searchPivot.zf())
				.putArg((float) sliceSquareDim)
				.putArg((float) sliceThickness)
				.putArg(nbTasks)
				.putArg(ptsInitialSearchArea.size())
				.putArg(circleScoreThresholdPix)
				.putArg((float) aboutThisRadius)
				.putArg((float) radiusMaxAllowed)
				.putArg(bPassingThruPivot ? 1 : 0)
			;
			
			// 3. Run computation
			kernel.runKernel(0, nbTasks, 0, true);
			
			// 4. Get result of computation
			hGPUManager.receiveBuffer(clResultBuffer, true);
			
			// Traitement du résultat
			// -------------------------------------------------------------------------------------------------------------------------------------
			
			// 1. Restituer le buffer des résultats
			FloatBuffer buffOutput = clResultBuffer.getBuffer();
			// The input buffer is read back by absolute index only; rewinding here keeps its
			// position neutral.
			buffDirAndOffset.rewind();
			
			// 2. Extraire les cercles
			if (messageMgr != null) {
				messageMgr.logMessage(logMessageKey, logMessagePrefix + "Analyse the results", bVerbose);
			}
			
			// Liste des propositions de cercles
			List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>> circlePropositions = // résultant de toutes les directions cumulées
					new ArrayList<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>>();
			
			// Histogramme sur les rayons détectés
			int histoSize = 64;
			// Bins cover radii from 0 to radiusMaxAllowed (the slice size) in 64 steps. For
			// example, a slice size of 1.28 gives a step of 0.02.
			double histoStep = radiusMaxAllowed / histoSize;
			RvHistogram histogramRadius = new RvHistogram(histoSize, histoStep, 0);
			
			// balayer les directions explorées
			int iDir = 0;
			while (iDir < directions.length) {
				// constituer les messages de cette direction
				List<String> messagesThisDir = new ArrayList<>();
				
				// lire les paramètres de la direction explorée
				int startIndInSrcDir = 0 + 4 * nbSlicesPerDirection * iDir; // position dans le tableau des directions et décalages d'entrée
				// The output blocks follow the same direction-major order as the input, so
				// direction iDir starts at iDir * nbSlicesPerDirection * 33.
				int startIndInOutput = 0 + iDir * dirResultSize; // sur la ligne
				
				Vectors.Vector3f towards = new Vectors.Vector3f(
						buffDirAndOffset.get(startIndInSrcDir),
						buffDirAndOffset.get(startIndInSrcDir + 1),
						buffDirAndOffset.get(startIndInSrcDir + 2));
				if (messageMgr != null) {
					messagesThisDir.add(logMessagePrefix + "RESULT ANALYSIS FOR DIRECTION " + RvUtil.getStringCoordinatesNoUnit(towards, " "));
				}
				
				List<List<RvCircleSearchElement>> listCentersPerStep = new ArrayList<List<RvCircleSearchElement>>();
				
				RvCartesianSystem cartesianThisDir = new RvCartesianSystem();
				cartesianThisDir.setVerticalAxis(towards, true);
				cartesianThisDir.setOrigin(searchPivot);
				
				// balayer les tranches découpées
				boolean bAtLeastOneDetectionInOneSlide = false;
				for (int iSlice = 0; iSlice < nbSlicesPerDirection; ++iSlice) {
					// étudier le résultat par tranche
					float offsetZ = buffDirAndOffset.get(startIndInSrcDir + 4 * iSlice + 3);
					
					// tracker ce qui se passe à chaque tranche
					RvCartesianSystem cartesianThisSlice = new RvCartesianSystem(cartesianThisDir);
					cartesianThisSlice.setOrigin(cartesianThisDir.localToGlobal(0.0f, 0.0f, offsetZ));
					
					RvCircleSearchResult thisFaceResultMgr = new RvCircleSearchResult(cartesianThisSlice);
					
					// lire le nombre de formes et de cercles
					// RESULT_INDEX_HEADER_NBFORMS_GPU, RESULT_INDEX_HEADER_NBCIRCLES_GPU
					int iStartTask = startIndInOutput + iSlice * taskResultSize;
					// The first 4 floats of each task block are skipped before the header is read.
					// The header index constants (0 and 1) are relative to that shifted start, so
					// the two circle-count fields sit at offsets 4 and 5 of the block.
					iStartTask += 4;
					int nbFormsFound = (int) buffOutput.get(iStartTask + RESULT_INDEX_HEADER_NBFORMS_GPU);
					int nbCirclesDetected = (int) buffOutput.get(iStartTask + RESULT_INDEX_HEADER_NBCIRCLES_GPU);
					if (messageMgr != null && nbFormsFound > 0) {
						messagesThisDir.add(logMessagePrefix + "   Slice n° " + (iSlice + 1) + " : Nb forms found " + nbFormsFound + ", nb circles detected " + nbCirclesDetected);
					}
					
					if (nbCirclesDetected > 0) {
						bAtLeastOneDetectionInOneSlide = true;
					
						for (int k = 0; k < CIRCLE_DETECTION_NB_RESULTS_MAX_GPU; ++k) {
							// lire les informations du cercle partiellement détecté, en espace pixel
							int iStartCircle = iStartTask + 2 + k * CIRCLE_DETECTION_RESULT_UNIT_SIZE_GPU;
							float cupix = buffOutput.get(iStartCircle + RESULT_INDEX_CU_GPU);
							float cvpix = buffOutput.get(iStartCircle + RESULT_INDEX_CV_GPU);
							float cnpix = buffOutput.get(iStartCircle + RESULT_INDEX_CN_GPU);
							float cx = buffOutput.get(iStartCircle + RESULT_INDEX_CX_GPU);
							float cy = buffOutput.get(iStartCircle + RESULT_INDEX_CY_GPU);
							float cz = buffOutput.get(iStartCircle + RESULT_INDEX_CZ_GPU);
							float r = buffOutput.get(iStartCircle + RESULT_INDEX_R_GPU);
							float score = buffOutput.get(iStartCircle + RESULT_INDEX_SCORE_GPU);
							int nbCells = (int) buffOutput.get(iStartCircle + RESULT_INDEX_NBCELLS_GPU);
							// Records the kernel left empty read as NaN. The score test also drops
							// the -1 marker and any non-positive radius, so only usable circles
							// reach the slice manager.
							if (!Float.isNaN(score) && score >= 0 && r > 0) { // L'algo retourne un tableau avec Float.NaN dans ses points si aucune info n'a été mise dans le tableau
								// convertir le score en unité impirique
								float scorePix = score != -1 ? score / (pixelDim * pixelDim) : -1;
								if (messageMgr != null) {
									messagesThisDir.add(logMessagePrefix + "      Circle n° " + (k + 1));
								}
								if (bVerbose) {
									if (messageMgr != null) {
										messagesThisDir.add(logMessagePrefix + "         center " + RvUtil.getStringCoordinatesNoUnit(cx, cy, cz, " ") + " (pix " +
												RvUtil.getStringCoordinatesNoUnit(cupix, cvpix, cnpix, " ") + ")" + ", r " +
												String.format(Locale.US, "%.3f", r) +
												", score " +
												String.format(Locale.US, "%.5f", score) +
												" (pix " + String.format(Locale.US, "%.5f", scorePix) + ")" +
												", nbCells " + nbCells);
									}
								}
								
								RvAlgoCircleLevenbergMarquardt params = new RvAlgoCircleLevenbergMarquardt();
								params.setScore(score);
								params.setNbPoints(nbCells);
								
								RvCircleSearchElement circleInfo = new RvCircleSearchElement(
									cartesianThisSlice,
									cartesianThisSlice.getLocalX(cx, cy, cz),
									cartesianThisSlice.getLocalY(cx, cy, cz),
									r,
									null,
									params
								);
								
								// intégrer ce cercle dans le resultMgr de la tranche
								thisFaceResultMgr.addCircle(circleInfo);
								
							} // else : pas de cercle disponible, on n'indique rien
						}
						
						// thisFaceResultMgr is never null at this point, so each slice with
						// detections adds one list. Slices with no detection add nothing, which
						// means list positions do not map to slice numbers.
						List<RvCircleSearchElement> listCentersThisStep = thisFaceResultMgr == null ? null : thisFaceResultMgr.getCirclesFound();
						listCentersPerStep.add(listCentersThisStep);
					}
								
				}
				if (bAtLeastOneDetectionInOneSlide) {
					if (messageMgr != null) {
						for (String msg : messagesThisDir)
							messageMgr.logMessage(logMessageKey, msg, bVerbose);
					}
				}

				// recherche d'un tube potentiel
				double obliqueAngularThresholdCos = Math.cos(RvUtilGeom.deg2rad(20.0f));
				boolean shouldStopAtRupture = false;
				Map<Integer, List<RvCircleSearchElement>> possibilityMgr = new HashMap<Integer, List<RvCircleSearchElement>>();
				List<RvCircleSearchElement> longestLine = RvAlgoTubeResult.getLongestTube(
						listCentersPerStep,
						obliqueAngularThresholdCos,
						shouldStopAtRupture,
						true, // tether lines
						true, // join lines
						bPassingThruPivot ? searchPivot : null,
						pixelDim,
						possibilityMgr);
			
				// extraire l'axe du tube s'il existe
				Pair<Points.Point3d[], Double> bestTubeSegment = RvAlgoTubeResult.getBestSuitedTube(longestLine);
				Points.Point3d[] bestSegment = bestTubeSegment != null ? bestTubeSegment.getKey() : null;

				Vectors.Vector3d foundAxis = bestSegment != null ? RvUtilGeom.vecteurUnitaire(bestSegment[0], bestSegment[1]) : null;
				
				// calculer le centre et le rayon moyen du cylindre si l'axe a été correctement extrait

				Points.Point3d foundCenter = null;
				float foundRadius = 0.0f;
			
				// The tube center is taken from the first end of the best segment, not from a
				// midpoint. The radius is the mean of the non-null circles along the longest line.
				if (foundAxis != null) {
					foundCenter = bestSegment[0];
					foundRadius = 0.0f;
					
					int nb = 0;
					double scoreMin = Double.POSITIVE_INFINITY;
					double scoreMax = Double.NEGATIVE_INFINITY;
					int nbPtsMin = Integer.MAX_VALUE;
					int nbPtsMax = Integer.MIN_VALUE;
					
					for (RvCircleSearchElement circleInfo : longestLine) {
						if (circleInfo == null)
							continue;

						foundRadius += circleInfo.r;
						
						double score = circleInfo.params.getScore();
						if (score < scoreMin)
							scoreMin = score;
						if (score > scoreMax)
							scoreMax = score;

						int nbPts = circleInfo.params.getNbPoints();
						if (nbPts < nbPtsMin)
							nbPtsMin = nbPts;
						if (nbPts > nbPtsMax)
							nbPtsMax = nbPts;
						
						++nb;
					}
					if (nb > 0) {
						
						foundRadius /= nb;
						
						// A direction yields a proposition only when at least nbSliceResultsMin
						// slices took part, which avoids axes backed by too few circles.
						if (nb >= nbSliceResultsMin) {
							float scoreMinPix = (float) (scoreMin / (pixelDim * pixelDim));
							float scoreMaxPix = (float) (scoreMax / (pixelDim * pixelDim));
							
							if (messageMgr != null) {
								String msgStr = "   Result found for direction "
										+ RvUtil.getStringCoordinatesNoUnit(towards, " ") + " (" + nb + " matches)"
										+ " : C = " + RvUtil.getStringCoordinatesNoUnit(foundCenter, " ")
										+ " : axis = " + RvUtil.getStringCoordinatesNoUnit(foundAxis, " ")
										+ ", r = " + String.format(Locale.US, "%.3f", foundRadius) 
										+ ", score = " + (scoreMin != scoreMax ? ("from " + (float)scoreMin + " to " + (float)scoreMax) : (((float)scoreMin)))
										+ ", score pix = " + (scoreMinPix != scoreMaxPix ? ("from " + scoreMinPix + " to " + scoreMaxPix) : ((scoreMinPix))) 
										+ ", nb cells = " + (nbPtsMin != nbPtsMax ? ("from " + nbPtsMin + " to " + nbPtsMax) : ((nbPtsMin)))
										;
								messageMgr.logMessage(logMessageKey, logMessagePrefix + msgStr, bVerbose);
							}
							RvTriplet<Points.Point3d, Vectors.Vector3d, Double> circleProposition = 
									new RvTriplet<Points.Point3d, Vectors.Vector3d, Double>(
										foundCenter,
										foundAxis,
										new Double(foundRadius));
							
							circlePropositions.add(circleProposition);
							
							histogramRadius.addRecord(foundRadius);
						}
					}
				}
				iDir++;
			}
			
			// output de tous les resultats
			// stocker uniquement le tube dans une structure adéquate
			if (RvUtil.isNullOrEmpty(circlePropositions)) {
				if (messageMgr != null) {
					messageMgr.logMessage(logMessageKey, logMessagePrefix + "   No circle found in the point cloud for seed " + RvUtil.getStringCoordinatesNoUnit(searchPivot, " "), bVerbose);
				}
				return null;
			}
			
			// recherche de la meilleure composante d'axe
			
			// 1. filtrer l'histogramme des rayons
			int integralRange = 5;
			
			// A proposition matches a histogram peak when its radius lies within 2.5 bins of the
			// peak. With a step of 0.02 that is ±0.05.
			double picNeighborhoodHalfRange = histoStep * integralRange / 2;
			
			RvHistogram histogramRadiusPics = histogramRadius.getPicHistogram(integralRange, false, null, 0);
			
			// 1. constituer des groupes de rayons ayant sensiblement la même valeur et des axes orientés dans la même direction

			// colinéarité minimale au dessus de laquelle les composantes calculées de l'axe sont consolidées entre elles
			double colinearityAngularThresholdCos = 0.8; // 0.8 <--> 37.06°
			
			Map<Integer, List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>>> mapRadiusPropositions = new HashMap<Integer, List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>>>();
			// i : indice dans l'histogramme
			int[] picHisto = histogramRadiusPics.getHistogram();
			// One consolidated circle is produced per non-empty peak bin. A proposition near two
			// peaks therefore counts in both.
			for (int i = 0; i < picHisto.length; ++i) {
				if (picHisto[i] == 0)
					continue;
				
				// The peak radius is taken at the lower edge of bin i.
				double radiusProposition = (i + 0) * histoStep;
				
				// trouver toutes les propositions qui matchent ce rayon
				for (RvTriplet<Points.Point3d, Vectors.Vector3d, Double> prop : circlePropositions) {
					if (Math.abs(prop.getThird() - radiusProposition) < picNeighborhoodHalfRange) {
						// chaque triplet intégré est censé avoir son axe correctement orienté
						List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>> propositionsThisRadius = mapRadiusPropositions.get(i);
						if (propositionsThisRadius == null) {
							propositionsThisRadius = new ArrayList<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>>();
							mapRadiusPropositions.put(i, propositionsThisRadius);
						}
						
						propositionsThisRadius.add(prop);
					}
				}
			}
				
			// 2. Consolider les axes des propositions partageant la même valeur de rayon et calculer la valeur moyenne sur les composantes de l'axe
			for (Map.Entry<Integer, List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>>> entry : mapRadiusPropositions.entrySet()) {
				// pour chaque liste...
				List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>> circleProps = entry.getValue();
			
				// calculer moyenne des composantes de l'axe
				Vectors.Vector3d calculatedAxis = new Vectors.Vector3d();
				
				// Axes are summed with their sign flipped whenever they oppose the running sum, so
				// that u and -u reinforce instead of cancelling. The first axis is always added,
				// since its dot product with the zero vector is 0.
				for (RvTriplet<Points.Point3d, Vectors.Vector3d, Double> prop : circleProps) {
					Vectors.Vector3d axis = prop.getSecond();
					double scal = RvUtilGeom.produitScalaire(axis, calculatedAxis);
					if (scal >= 0) {
						calculatedAxis.x += axis.x;
						calculatedAxis.y += axis.y;
						calculatedAxis.z += axis.z;
					}
					else {
						calculatedAxis.x -= axis.x;
						calculatedAxis.y -= axis.y;
						calculatedAxis.z -= axis.z;
					}
				}
				
				// If only opposing axes cancel exactly, this normalizes a zero vector.
				calculatedAxis.normalize();
				
				// calculer liste des propositions à proximité cet axe ainsi calculé
				List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>> circlePropsRetained = new ArrayList<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>>();
				for (RvTriplet<Points.Point3d, Vectors.Vector3d, Double> prop : circleProps) {
					Vectors.Vector3d axis = prop.getSecond();
					if (RvUtilGeom.areSimilar(axis, calculatedAxis, colinearityAngularThresholdCos, true))
						circlePropsRetained.add(prop);
				}
				
				if (RvUtil.isNullOrEmpty(circlePropsRetained))
					continue;
				
				// calculer le centre et le rayon mutuel
				Points.Point3d calculatedCenter = new Points.Point3d();
				// The axis is recomputed from only the retained propositions, using the same
				// sign-aligned sum.
				calculatedAxis = new Vectors.Vector3d();
				double calculatedRadius = 0;
				for (RvTriplet<Points.Point3d, Vectors.Vector3d, Double> prop : circlePropsRetained) {
					Points.Point3d C = prop.getFirst();
					calculatedCenter.x += C.x;
					calculatedCenter.y += C.y;
					calculatedCenter.z += C.z;
					
					Vectors.Vector3d axis = prop.getSecond();
					double scal = RvUtilGeom.produitScalaire(axis, calculatedAxis);
					if (scal >= 0) {
						calculatedAxis.x += axis.x;
						calculatedAxis.y += axis.y;
						calculatedAxis.z += axis.z;
					}
					else {
						calculatedAxis.x -= axis.x;
						calculatedAxis.y -= axis.y;
						calculatedAxis.z -= axis.z;
					}
					
					calculatedRadius += prop.getThird();
				}
				
				int nbProp = circlePropsRetained.size();
				calculatedCenter.x /= nbProp;
				calculatedCenter.y /= nbProp;
				calculatedCenter.z /= nbProp;
				
				calculatedAxis.normalize();
				
				calculatedRadius /= nbProp;
				
				// ajouter cette proposition qui consolide plusieurs propositions antagonistes
				calculatedCircles.add(new RvTriplet<Points.Point3d, Vectors.Vector3d, Double>(calculatedCenter, calculatedAxis, new Double(calculatedRadius)));
				
			}
		}
		catch (Exception e) {
			Rvlog.logger.error("error in seekCylinderRingUsingGPU");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		// The method returns null on early failures (fewer than 3 points, compile or kernel
		// failure, no proposition), and otherwise a list that may be empty.
		return calculatedCircles;
	}

	/**
	 * Recherche le meilleur cylindre selon une fonction de score
	 * @param ptsInitialSearchArea
	 * @param destProject
	 * @param circleSearchParams
	 * @param searchPivot
	 * @param aboutThisRadius
	 * @param searchSphereRadius
	 * @param offsetFromSearchPivot
	 * @param bPassingThruPivot
	 * @param searchPreferredAxis
	 * @param searchHalfAngle
	 * @param bOnlyPositiveZ
	 * @param scoreFunction
	 * @param bVerbose
	 * @param algoResultPath
	 * @param algoResultName
	 * @param messageMgr
	 * @param logMessageKey
	 * @param logMessagePrefix
	 * @return 
	 */
	public static RvTriplet<Points.Point3d, Vectors.Vector3d, Double>
		getBestDetectedCircle_UsingGPU(
			
			// position et quantité d'info nécessaire
			List<IRvSpatialIndexingRecord> ptsInitialSearchArea,
			RvProject destProject,

			// paramètres d'algorithme
			RvAlgoCircleSearchParameters circleSearchParams,

			// paramètres de recherche
			Points.Point3d searchPivot,
			double aboutThisRadius,
			double searchSphereRadius, // rayon de la sphère de recherche des points, centrée sur le searchPivot
			double offsetFromSearchPivot,
			boolean bPassingThruPivot,
			Vectors.Vector3f searchPreferredAxis,
			double searchHalfAngle,
			boolean bOnlyPositiveZ, // true si seule la partie supérieure des plans cherchés doit être balayée.

			// recherche du cercle à score optimal
			@NotNull Function<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>, Double> scoreFunction, // si un éventuel résultat a un score supérieur, il n'est pas retourné
			
			// messages
			boolean bVerbose,
			
			// msg log
			Path algoResultPath, String algoResultName, // sans préfixe ni extension
			RvMessageManager messageMgr,
			@NotNull String logMessageKey, @NotNull String logMessagePrefix) {
		
		double circleSearchCellSize;
		// -1 means no radius hint was given, and a default cell size (twice the settings value) is
		// used. Otherwise the cell size is the midpoint of the allowed slice range divided by 101.
		if (aboutThisRadius == -1.0) {
			circleSearchCellSize = 2 * RvAlgoSettings.circleSearchCellSize;
		}
		else {
			double voxelApproxSize = RvAlgoCylinderDetectionParameters.getAdaptiveVoxelSize(aboutThisRadius);
			Points.Point2d sliceSizeAllowedRange = getSliceSizeAllowedRangeForGPU(voxelApproxSize, aboutThisRadius);
			circleSearchCellSize = 0.5 * (sliceSizeAllowedRange.x + sliceSizeAllowedRange.y) / CIRCLE_DETECTION_GRID_SIZE_GPU; // on divise par le nombre de cellules par tranche = 101
		}
		// The slice side is always 101 cells, so the kernel grid matches the constant.
		double sliceSquareDim = CIRCLE_DETECTION_GRID_SIZE_GPU * circleSearchCellSize;

		List<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>> detectedCircles = seekCylinderRingUsingGPU(
			
			// position et quantité d'info nécessaire
			ptsInitialSearchArea,
			destProject,
			
			// paramètres d'algorithme
			sliceSquareDim,
			circleSearchParams,
			
			// paramètres de recherche
			searchPivot,
			aboutThisRadius,
			offsetFromSearchPivot,
			bPassingThruPivot,
			searchPreferredAxis,
			searchHalfAngle,
			bOnlyPositiveZ,
			
			// messages
			bVerbose,
			// msg log
			algoResultPath, algoResultName,
			messageMgr, logMessageKey, logMessagePrefix
		);
		
		// Parmi les propositions détectées, rechercher celle à score minimal
		
		if (RvUtil.isNullOrEmpty(detectedCircles)) {
			return null;
		}
		
		double bestScore = Double.POSITIVE_INFINITY;
		RvTriplet<Points.Point3d, Vectors.Vector3d, Double> detectedCircle = null;
		// The lowest score wins. A score of +infinity from the filter is never selected, because
		// the comparison is strict and starts at +infinity.
		for (RvTriplet<Points.Point3d, Vectors.Vector3d, Double> circle : detectedCircles) {
			double score = scoreFunction.apply(circle);
			if (score < bestScore) {
				bestScore = score;
				detectedCircle = circle;
			}
		}
		return detectedCircle;
	}

	/**
	 * Recherche le meilleur cylindre selon une fonction de score 
	 * et crée un cylindre court de longueur ringSize centré sur le cercle optimal
	 * @param ptsInitialSearchArea
	 * @param destProject
	 * @param circleSearchParams
	 * @param searchPivot
	 * @param aboutThisRadius
	 * @param searchSphereRadius
	 * @param offsetFromSearchPivot
	 * @param bPassingThruPivot
	 * @param searchPreferredAxis
	 * @param searchHalfAngle
	 * @param bOnlyPositiveZ
	 * @param ringSize
	 * @param scoreFunction
	 * @param bVerbose
	 * @param algoResultPath
	 * @param algoResultName
	 * @param messageMgr
	 * @param logMessagePrefix
	 * @return 
	 */
	public static RvCylinderSearchResult
		getBestDetectedCircle_UsingGPU(
			
			// position et quantité d'info nécessaire
			List<IRvSpatialIndexingRecord> ptsInitialSearchArea,
			RvProject destProject,

			// paramètres d'algorithme
			RvAlgoCircleSearchParameters circleSearchParams,

			// paramètres de recherche
			Points.Point3d searchPivot,
			double aboutThisRadius,
			double searchSphereRadius,
			double offsetFromSearchPivot,
			boolean bPassingThruPivot,
			Vectors.Vector3f searchPreferredAxis,
			double searchHalfAngle,
			boolean bOnlyPositiveZ, // true si seule la partie supérieure des plans cherchés doit être balayée.
			double ringSize,

			// recherche du cercle à score optimal
			@NotNull Function<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>, Double> scoreFunction, // si un éventuel résultat a un score supérieur, il n'est pas retourné
			
			// messages
			boolean bVerbose,
			
			// msg log
			Path algoResultPath, String algoResultName, // sans préfixe ni extension
			RvMessageManager messageMgr,
			@NotNull String logMessagePrefix) {

		// Rechercher le meilleur cylindre selon la fonction de score
		RvTriplet<Points.Point3d, Vectors.Vector3d, Double> detectedCircle =
				getBestDetectedCircle_UsingGPU(
			
				// position et quantité d'info nécessaire
				ptsInitialSearchArea, destProject,

				// paramètres d'algorithme
				circleSearchParams,

				// paramètres de recherche
				searchPivot, aboutThisRadius, searchSphereRadius, offsetFromSearchPivot, bPassingThruPivot, searchPreferredAxis, searchHalfAngle, bOnlyPositiveZ,

				// recherche du cercle à score optimal
				scoreFunction,
			
				// messages
				bVerbose, algoResultPath, algoResultName,
				
				// msg log
				messageMgr, "DETECTION", logMessagePrefix);
		if (detectedCircle == null)
			return null;
		
		// extraire le paramètres très en amont pour la création du trace
		Points.Point3d bestCenter = detectedCircle.getFirst();
		Vectors.Vector3d bestAxis = detectedCircle.getSecond();
		double bestRadius = detectedCircle.getThird();
		
		
		// -------------------------------------------------------------------------
		// on a désormais une première solution comportant son centre et son axe
		// la longueur du cylindre n'est pas connue
		// on génère localement une section courte, de part et d'autre du centre, incluse dans le cylindre de longueur non encore déterminée
		
		Points.Point3d seedCenter = new Points.Point3d(bestCenter);
		Vectors.Vector3f seedAxis = new Vectors.Vector3f(bestAxis);
		double seedRadius = bestRadius;
		
		if (messageMgr != null) {
			String msg = logMessagePrefix + "FOUND SEED : C = " + RvUtil.getStringCoordinatesNoUnit(seedCenter, " ") + ", axis = " + RvUtil.getStringCoordinatesNoUnit(seedAxis, " ")
					+ ", radius = " + RvUtil.getStringDistance(seedRadius, 3, UnitOfLength.METRE);
			messageMgr.logMessage("DETECTION", msg, true);
		}
		
		// Créer 2 extrémités du cylindre courbé sur base de la premiere proposition de cylindre, quelle que soit sa taille
		Points.Point3d C1 = RvUtilGeom.additionne(seedCenter, seedAxis, -ringSize / 2);
		Points.Point3d C2 = RvUtilGeom.additionne(seedCenter, seedAxis, +ringSize / 2);
		
		RvGenericCylinderItem itemPropositionInDestProject = new RvGenericCylinderItem(null, destProject);
		itemPropositionInDestProject.set_DUM(C1, C2, seedRadius);
		itemPropositionInDestProject.doneCreating_DUM();
		
		RvCylinderSearchResult resultMgr = new RvCylinderSearchResult();

		resultMgr.C1 = C1;
		resultMgr.C2 = C2;
		resultMgr.itemProposition = itemPropositionInDestProject;
		return resultMgr;		
	}
	
	/**
	 * Cherche une nouvelle composante du tube dans une direction donnée
	 * 
	 * @param searchPivot
	 * @param currentTowardsAxis
	 * @param searchHalfAngle angle de recherche par rapport à currentTowardsAxis
	 * @param radius
	 * @param spatialIndexingHelper
	 * @param outsideTheseVolumesUpdated
	 * @param destProject
	 * @param parentGsNode
	 * @param bFilteredWithMask
	 * @param mask
	 * @param algoResultPath
	 * @param algoResultName
	 * @param circleSearchParams
	 * @param messageMgr
	 * @param logMessagePrefix
	 * @return 
	 */
	public static RvGenericCylinderItem
		seekExtension_UsingGPU(
			
			Points.Point3d searchPivot,
			@NotNull Vectors.Vector3d currentTowardsAxis,
			double searchHalfAngle,
			double radius,
			
			RvSpatialIndexingHelper spatialIndexingHelper,
			List<RegionContainer> outsideTheseVolumesUpdated,
			RvProject destProject,
			RvGroupStructureNode parentGsNode,

			boolean bFilteredWithMask, int mask,

			Path algoResultPath, String algoResultName,
			RvAlgoCircleSearchParameters circleSearchParams,

			RvMessageManager messageMgr, @NotNull String logMessagePrefix) {
		
		double voxelApproxSize = RvAlgoCylinderDetectionParameters.getAdaptiveVoxelSize(radius);
		
		
		// on a le pivot P, et on cherche dans la direction de currentTowardsAxis
				
		// zone de recherche de taille suffisante autour du pivot
		double searchSphereRadius = 5 * radius;

		// Récupérer uniquement les points visibles et non encore peint par des objets tiers
		List<IRvSpatialIndexingRecord> pts = spatialIndexingHelper.getNeighborPoints_Adaptive(
			
			searchPivot,
			destProject,
			searchSphereRadius,
			null,
			
			// seuls les points sont cherchés, sans autre container
			outsideTheseVolumesUpdated,
			
			// passe-haut des points de la recherche
			RvClippingManager.getMaskPredicate(bFilteredWithMask, mask),		

			// constructor
			IRvSpatialIndexingRecord.Coord3D::new,
								
			// sampling
			null, // query
			voxelApproxSize,
			// starting level
			1,
			1
		);
		if (RvUtil.isNullOrEmpty(pts))
			return null;

		
		// critère de décision basé sur la distance à l'axe courant et la position le long de cet axe
		Function<RvTriplet<Points.Point3d, Vectors.Vector3d, Double>, Double> scoreFunction =
			circle -> {
				Points.Point3d C = circle.getFirst();
				Vectors.Vector3d u = circle.getSecond();

				// décanter les propositions trop décalées par rapport au lieu où on cherche activement
				double d1 = RvUtilGeom.distanceEntreDeuxDroites(searchPivot, currentTowardsAxis, C, u);
				// Circles whose axis passes farther than half a radius from the current axis are
				// rejected.
				if (d1 > 0.5 * radius)
					return Double.POSITIVE_INFINITY;

				// calculer la position du pivot de l'hypothétique cylindre par l'intersection de sa tranche et de l'axe du précédent
				Points.Point3d intersect = RvUtilGeom.intersectionDroiteDroite(searchPivot, currentTowardsAxis, C, u, false);
				// The score is the signed position of the axis crossing along the current
				// direction, so the nearest extension ahead wins. Positions behind the pivot are
				// rejected.
				double posOnPreferredAxis = RvUtilGeom.produitScalaire(RvUtilGeom.vecteur(searchPivot, intersect), currentTowardsAxis);
				if (posOnPreferredAxis < 0)
					return Double.POSITIVE_INFINITY;
				return posOnPreferredAxis;
			};
		
		double offsetFromSearchPivot = 0;
		Vectors.Vector3f currentTowardsAxis3f = new Vectors.Vector3f(currentTowardsAxis);
		currentTowardsAxis3f.normalize();
		RvCylinderSearchResult result = getBestDetectedCircle_UsingGPU(
			
			// position et quantité d'info nécessaire
			pts,
			destProject,
			
			// paramètres d'algorithme
			circleSearchParams,
			
			// paramètres de recherche
			searchPivot, radius, searchSphereRadius, offsetFromSearchPivot,
			false, currentTowardsAxis3f, searchHalfAngle, true, RvAlgoSettings.cylinderLengthAllowedMin,
			
			// fonction de score des cercles détectés et filtre
			scoreFunction,
			
			// messages
			false,
			
			// msg log
			algoResultPath, "extent",
			
			messageMgr, logMessagePrefix);
		if (result != null && result.itemProposition != null) {
			RvGenericCylinderItem cylProp = result.itemProposition;
			Vectors.Vector3d calculatedAxis = cylProp.getAxis_double(false);
			Points.Point3d calculatedCenter = cylProp.getCenter_double(false);
			Rvlog.logger.debug("laNouvelleDirection = " + calculatedAxis);
			
			// S : intersection de calculatedAxis avec l'ancienne direction du tube
			Points.Point3d calculatedInter = RvUtilGeom.intersectionDroiteDroite(searchPivot, currentTowardsAxis3f, calculatedCenter, calculatedAxis, false);
			
			// avancer de la longueur minimale autorisée d'un cylindre
			Points.Point3d centerFurther = RvUtilGeom.additionne(calculatedInter, calculatedAxis, RvAlgoSettings.cylinderLengthAllowedMin);

			RvGenericCylinderItem resultItem = RvAlgoCylinderDetection.createTubeSegment(centerFurther, calculatedInter, destProject, radius);
			return resultItem;
		}

		return null;
	}
}
