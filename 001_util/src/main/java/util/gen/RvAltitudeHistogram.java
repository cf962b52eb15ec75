package util.gen;

import app.project.RvProject;
import app.site.RvSiteStructure;

import demolition.ClippingContainer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import object.obj3d.volumes.RvGenericBoxItem;

import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import pov.RvLocator;

import rv3D.NotNull;

import tuples.Vector3;
import tuples.Vectors;

import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvPointSearchParameters;
import util.logging.Rvlog;

import lorranix.RegionContainer;

/**
 * Classe histogramme pour les calculs en altitude.<br>
 * En plus d'une histogramme bien ordinaire, la classe permet d'identifier les points appartenant au sol ou au plafond et de calculer des bounding box 2d (u,v)<br>
 * Cela ne fonctionne que du moment où l'on dispose d'une définition correcte de l'axe vertical du nuage de points<br>
 * Cette classe histogramme est utilisée pour détecter des plans horizontaux
 *
 */
public class RvAltitudeHistogram extends RvHistogram
{
	public static final byte flagSol = 1, flagPlafond = 2, flagUnknown = 0;
	
	public final static double discriminationRatio = 5.0;
	
	/**
	 * Structure contenant toutes les informations capturées sur un plan horizontal identifié dans le nuage de points <br>
	 * format enregistrement pour que tout soit automatiquement immutable
	 * @param name nom du plan horizontal
	 * @param type type (sol ou plafond)
	 * @param altiMilli altitude
	 * @param nbPoints nombre de points dans le nuage de points ayant servi à son identification
	 * @param nbPointsGround nombre de points proches du sol
	 * @param nbPointsCeiling nombre de points proches du plafond
	 * @param boundsUV bounding box des coordonnées des points du nuage de points ayant servi à son identification
	 */
	public static record HorizontalPlaneInfo (String name, byte type, int altiMilli, int nbPoints, int nbPointsGround, int nbPointsCeiling, RvBoundingBox2D boundsUV)
	{
		public void logInfo()
		{
			String type = getPrefixWithTypeInfo(type());
			Rvlog.logger.debug("   - " + name() + " : altitude " + RvUtil.getStringDistance(altiMilli() / 1000.0, 1));
			Rvlog.logger.debug("         nb pts            = " + nbPoints());
			Rvlog.logger.debug("         nb pts sol        = " + nbPointsGround());
			Rvlog.logger.debug("         nb pts plafond    = " + nbPointsCeiling());
			Rvlog.logger.debug("         type              = " + type);
			if (RvBoundingBox2D.isValid(boundsUV()))
				Rvlog.logger.debug("         bounnding box     = " + boundsUV().toString());			
		}
	}
	
	/** ratio appliqué au seuil de surface pour obtenir le seuil en nombre de points*/
	private static double surfaceAreaThresholdInflateRatio = 1.0;
	
	
	/** comptages de points pour la propriété de flag sol ou plafond des points*/
	private final Map<Byte, int[]> m_flagMap; 
	
	/** tableau des BB des points utilisés pour construire l'histogramme*/
	private final RvBoundingBox2D[] m_bounds;

	private final RvHistogram m_picHisto; // histogramme contenant les pics

	// paramètres ----------
	private double m_altitudeStep;
	private int m_integralRange;
	private final Vectors.Vector3d m_axis;
	// annexes
	private boolean m_bQualifyHorizontalType;
	
	private double m_voxelApproxSize;
	private double m_surfaceAreaThreshold;
	
	// construit par ordre de mise en place 
	private final RvPointCloudOctree m_octree;
	
	private List<Integer> m_foundPlanesIndices;
	
	public List<Integer> getFoundPlanesIndices()
	{
		return m_foundPlanesIndices;
	}

	/**
	 * Constructeur
	 * @param octree octree servant d'entrée
	 * @param axis axe vertical
	 * @param bQualifyHorizontalType flag spécifiant si on regarde si les plans détectés sont des planchers ou des plafonds 
	 * @param altitudeStep pas de l'histogramme
	 * @param integralRange intervalle sur lequel calculer l'intégrale
	 * @param voxelApproxSize taille de voxel utilisée pour le parcours des points de l'octree
	 * @param surfaceThreshold seuil de surface servant à calculer le seuil en nombre de points des pics
	 * @param saveAlgoResultsPath dossier où sauvegarder les fichiers d'informations associés à l'histogramme (null pour ne rien sauvegarder)
	 */
	public RvAltitudeHistogram(@NotNull RvPointCloudOctree octree, @NotNull Vector3 axis, boolean bQualifyHorizontalType, double altitudeStep, int integralRange, double voxelApproxSize, double surfaceThreshold, Path saveAlgoResultsPath)
	{
		m_octree = octree;
		m_axis = axis.toVector3d();
		m_axis.normalize();
		
		m_bQualifyHorizontalType = bQualifyHorizontalType;
		
		m_altitudeStep = altitudeStep;
		m_integralRange = integralRange;
		
		m_voxelApproxSize = voxelApproxSize;
		m_surfaceAreaThreshold = surfaceThreshold;

		RvBoundingBox BB = m_octree.getOctreeBoundingBox(true);
		double altiMin = RvUtilGeom.produitScalaire(BB.min(), m_axis);
		double altiMax = RvUtilGeom.produitScalaire(BB.max(), m_axis);
		
		// Bin count covers the full projected extent, plus one so the top altitude still has a
		// bin. Example: altitudes 0 to 3.05 with step 0.1 give 1 + 30 = 31 bins. A zero or
		// negative step breaks this division.
		int histoSize = 1 + (int) ((altiMax - altiMin) / m_altitudeStep);  
			
		histoStep = m_altitudeStep;
		histoXMin = altiMin;
		// The upper bound is derived from the bin count, so it can exceed the projected maximum by
		// up to one step.
		histoXMax = histoXMin + histoStep * histoSize;

		// tableaux d'info
		histogram = new int[histoSize];
		m_bounds = new RvBoundingBox2D[histoSize];
		
		m_flagMap = new HashMap<>();
		int[] nbFlagsSol = new int[histoSize];
		int[] nbFlagsPlafond = new int[histoSize];	
		m_flagMap.put(flagSol, nbFlagsSol);
		m_flagMap.put(flagPlafond, nbFlagsPlafond);		
		
		calculateHistogram();
		
		m_picHisto = getPicHistogram(m_integralRange, true, PicIdentificationMethod.VALUE_THRESHOLD, nbPointsThreshold());
		
		if (saveAlgoResultsPath != null)
		{
			int[] picHistoTab = m_picHisto.getHistogram();
			List<Integer> picIndices = new ArrayList<>();
			for (int i = 0; i < picHistoTab.length; i++)
				if (picHistoTab[i] > 0)
					picIndices.add(i);
			
			saveHistogram(getHistoSize(), getHistoSize(), saveAlgoResultsPath.resolve("histo").toString(), picIndices);
		}
	}


	private int nbPointsThreshold()
	{
		// Converts the surface threshold into a point count, assuming one retained point per voxel
		// face. Example: threshold 2.0 with voxel size 0.05 gives 2.0 / 0.0025 = 800 points. The
		// cast truncates toward zero.
		return (int) (surfaceAreaThresholdInflateRatio * m_surfaceAreaThreshold / (m_voxelApproxSize * m_voxelApproxSize));
	}
	
	/**
	 * method remplissant les tableaux de travail avec les altitudes relevées dans l'octree
	 */
	private void calculateHistogram()
	{
		int[] nbFlags_Sol = m_flagMap.get(flagSol);
		int[] nbFlags_Plafond = m_flagMap.get(flagPlafond);
		
		// The lambda cannot assign captured locals, so the running maximum and count live in an
		// array.
		int[] YMaxAndNbRecords = new int[2]; // {histoYMax, nb records}
		YMaxAndNbRecords[0] = Integer.MIN_VALUE;
		YMaxAndNbRecords[1] = 0;
		
		// le projet lié à l'octree peut être nul, le siteStructure aussi
		final RvProject project = m_octree.getRelatedProject();
		final RvSiteStructure siteStructure = project != null ? project.getSiteStructure() : null;
		
		RvBoundingBox octreeBB = m_octree.getOctreeBoundingBox(true);
		if (RvBoundingBox.isValid(octreeBB))
		{		
			// toute la boite de l'octree
			final RvGenericBoxItem embeddingBox = RvGenericBoxItem.createBox(octreeBB, project);
			
			List<RegionContainer>	insideVols = new ArrayList<>();
			final ClippingContainer isolateVol = new ClippingContainer(embeddingBox);
			insideVols.add(isolateVol);						
			Consumer<IRvSpatialIndexingRecord> actionOnRetainedPoint = rec -> 
			{
				// remplissage de l'histogramme
				double alti = RvUtilGeom.produitScalaire(rec.getCoordsD(), m_axis);
				// The cast truncates toward zero, so altitudes slightly below the minimum map to
				// index 0. The bounds check drops anything else outside the bins.
				int ind = (int) ((alti - histoXMin) / m_altitudeStep);					
				if (ind >= 0 && ind < histogram.length)
				{
					histogram[ind]++;
					
					// récupération des BB
					if (m_bounds[ind] == null)
						m_bounds[ind] = new RvBoundingBox2D();
					// Bounds use X and Z regardless of the axis passed to the constructor, so they
					// are only meaningful when the vertical axis is Y.
					m_bounds[ind].add(rec.getXD(), rec.getZD()); // si le système est X, Y, Z. on considère que Y est la hauteur, et X,Z les coordonnées d'insertion
					
					if (histogram[ind] > YMaxAndNbRecords[0])
						YMaxAndNbRecords[0] = histogram[ind];					
					
					YMaxAndNbRecords[1]++;
					
					// gestion du flag sol / plafond
					if (siteStructure != null && m_bQualifyHorizontalType) 
					{
						final RvLocator locator = siteStructure != null ? siteStructure.getLocatorById(rec.getId()) : null;
						if (locator != null)
						{
							// Compares the projected altitude to the locator's Y, so a point below
							// the locator that recorded it counts as floor, otherwise as ceiling.
							if (alti < locator.position().y)
								nbFlags_Sol[ind]++;
							else
								nbFlags_Plafond[ind]++;
						}						
					}
				}								
			};
					
			// les nodes chargées temporairement sont déchargées après le parcours
			Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes = new HashMap<>();
			RvPointSearchParameters pointSearchParams = 
					new RvPointSearchParameters()
					.setDestinationProject(m_octree.getProject())
					.setIsolationVolumes(insideVols)
					.setExclusionVolumes(null)
					.setConditionOnMask(null)
					.setGranularity(1)
					.setTask(null, 0)
					.setMapper(IRvSpatialIndexingRecord.Default::new)
					.setLoadNodeMap(temporarilyLoadedNodes);
			
			// Nodes loaded only for this pass are collected in the map and unloaded right after,
			// to keep memory bounded.
			m_octree.forEachVoxelRecord(actionOnRetainedPoint, pointSearchParams, false, false, null, m_voxelApproxSize, 0, false);
			if (temporarilyLoadedNodes != null)
				RvPointCloudOctreeNode.unloadNodes(temporarilyLoadedNodes);
		}
		this.nbRecords = YMaxAndNbRecords[1];
		this.histoYMax = YMaxAndNbRecords[0];
		
		// calcul du produit scalaire de la somme
		this.histoSumRecords = 0;
		for (int i = 0; i < histogram.length; i++)
			histoSumRecords += histogram[i] * (histoXMin + (histoStep * i));	
	}
	

	/**
	 * Identification des plans horizontaux
	 * @return liste de plans correspondants aux pics identifiés
	 */
	public List<HorizontalPlaneInfo> identifyAndClassifyHorizontalPlanes()
	{
		// récupération des indices correspondant aux pics identifiés par la méthode.
		int[] picHistoTab = m_picHisto.getHistogram();
		List<Integer> picIndices = new ArrayList<>();
		List<Double> picAltis = new ArrayList<>();
		for (int i = 0; i < picHistoTab.length; i++)
			if (picHistoTab[i] > 0)
			{
				picIndices.add(i);
				picAltis.add(getHistoXMin() + (i * histoStep));
			}			
		
		m_foundPlanesIndices = new ArrayList<>();
		
		// With an even range the search window is still symmetric. Example: a range of 4 gives
		// offsets -2 to 2, five bins.
		int halfIntervalSize = m_integralRange/ 2;		
				
		// on réidentifie le pic : maximum de l'histogramme autour de chaque pic trouvé
		for (int picInd : picIndices)
		{
			int maxVal = Integer.MIN_VALUE, precisePicInd = -1;
			// Peaks from the pic histogram are refined to the highest raw bin within the window.
			// Neighbouring peaks can collapse onto the same bin, hence the duplicate check below.
			for (int i, k = -halfIntervalSize; k <= halfIntervalSize; k++)
			{
				i = picInd + k;
				if (i < 0 || i >= getHistoSize()) 
					continue;
				
				int val = histogram[i];
				if (val > maxVal)
				{
					maxVal = val;
					precisePicInd = i;
				}
			}
			
			// déjà pris ?
			if (precisePicInd != -1 && !m_foundPlanesIndices.contains(precisePicInd))
				m_foundPlanesIndices.add(precisePicInd);
		}
		
		int[] nbFlags_Sol = m_flagMap.get(flagSol);
		int[] nbFlags_Plafond = m_flagMap.get(flagPlafond);
		

		Rvlog.logger.debug("PLANS TROUVES : " + m_foundPlanesIndices.size());
		
		// on reclasse les pics dans un tableau pour qu'ils soient dans l'ordre croissant d'altitude
		List<HorizontalPlaneInfo> planesFound = new ArrayList<>();
		for (int i : m_foundPlanesIndices) 
		{
			double alti = getHistoXMin() + (i * histoStep);
			// The altitude is the bin's lower edge in millimetres, truncated. Example: 2.4567
			// becomes 2456.
			int levelGroundAltiMilli = (int) (1000 *  alti);
			
			// créé immédiatement
			HorizontalPlaneInfo planeInfo = new HorizontalPlaneInfo("", 
					getHorizontalType(nbFlags_Sol[i], nbFlags_Plafond[i]), levelGroundAltiMilli, 
					histogram[i], nbFlags_Sol[i], nbFlags_Plafond[i], m_bounds[i]);
			planeInfo.logInfo();
			
			// ajout à la liste par ordre croissant des altis
			int index = -1;
			// Insertion before the first strictly higher altitude keeps the list ascending. Equal
			// altitudes keep their discovery order.
			for (int k = 0; k < planesFound.size(); k++)
				if (levelGroundAltiMilli < planesFound.get(k).altiMilli()) 
				{
					index = k;
					break;
				}
			
			if (index != -1) 
				planesFound.add(index, planeInfo);								
			else
				planesFound.add(planeInfo);
		}		
		return planesFound;
	}
	
	
	public static String getPrefixWithTypeInfo(byte flag)
	{
		// These prefixes must stay in sync with the startsWith checks in
		// getHorizontalType(String).
		return flag == flagSol ? "FLOOR" : (flag == flagPlafond ? "CEILING" : "UNQUALIFIED SURFACE");
	}
	
	/**
	 * Inverse of getPrefixWithTypeInfo. Null or any other prefix yields flagUnknown.
	 */
	public static byte getHorizontalType(String nameWithTypeInfo)
	{
		if (nameWithTypeInfo == null)
			return flagUnknown;
		
		if (nameWithTypeInfo.startsWith("FLOOR"))
			return flagSol;
		
		if (nameWithTypeInfo.startsWith("CEILING"))
			return flagPlafond;
		
		return flagUnknown;
	}	
	
	/**
	 * retourne le type d'élément horizontal en fonction du nombre de points récoltés pour chacun sur un plan donné de l'histogramme
	 * @param nbSol nombre de points récoltés et marqués comme sol
	 * @param nbPlafond nombre de points récoltés et marqués comme plafond
	 * @return un byte correspondant à l'un des flags de type de plan
	 */
	private byte getHorizontalType(int nbSol, int nbPlafond)
	{
		// Returns unknown when no points were flagged, which is always the case when qualification
		// is off or there is no site structure.
		if (nbSol == 0 && nbPlafond == 0)
			return flagUnknown;
		
		// One side must outnumber the other by more than discriminationRatio. Example: 60 floor
		// against 10 ceiling is not above 50, so unknown. 51 against 10 gives floor. A single
		// floor point with no ceiling points counts as floor.
		if (nbSol > discriminationRatio * nbPlafond)
			return flagSol;
		
		if (nbPlafond > discriminationRatio * nbSol)
			return flagPlafond;
		
		return flagUnknown;
	}
}
