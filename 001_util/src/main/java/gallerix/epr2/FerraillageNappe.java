/*
 * Models one reinforcement layer in a local frame of given width, height and thickness. It gathers
 * the cloud points inside that box, stores them in local coordinates and bins them into a fine 2D
 * topology grid, from which isolated or sparse cells are pruned. Thirty FerraillageCouche objects
 * are then built at increasing depth keys, and histogram peaks that line up across enough
 * consecutive couches become per-axis segment positions, later used to bound neighbour ranges for
 * single bars. Bars live in two FerraillageAxisBarres, one per local axis U and V, and are visited
 * for export, detection, compliance and attached items; two further routines build bar cylinders
 * directly from the cloud or from circles found in successive slices. State is saved as UVN point
 * lines plus a separate grid file and read back line by line.
 */
package gallerix.epr2;

import algo.detection.RvAlgoCylinderLevenbergMarquardt;
import algo.detection.RvCircleSearchElement;
import algo.detection.RvCircleSearchResult;
import algo.detection.RvCircleSearchResult.SliceCircleResult;
import algo.detection.RvCircleSearchResult.SliceCircleSegmentInfo;
import algo.detection.RvMeanSquareFitParameters;
import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import event.RvContextMenuEvent;

import io.project.IRvProject;

import java.awt.Color;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.util.Pair;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import octree.RvOctreeContext;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import rv3D.NotNull;

import tasks.RvTask;

import tuples.Point3;
import tuples.Points;
import tuples.Points.Point2d;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.RvMutable;
import util.components.RvProgressBar;
import util.components.popup.IRvMenuItem;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord.Coord3D;
import util.indexation.IRvSpatialIndexingRecord.SimpleCoord3D;
import util.indexation.RvPointSearchParameters;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;

import lorranix.RegionContainer;

/**
 * Bars for U and V, the couches along depth and the segment positions all refer to the same local
 * frame set by initializeInnerSystem.
 */
public class FerraillageNappe extends FerraillageElement
{
	/**
	 * Largest distance in the (u,v) plane between a segment's last circle centre and a new circle
	 * for that circle to extend the segment in identifyBarres_POC.
	 */
	public static final double		offsetMaxAllowed 						= 0.03;
	/**
	 * Largest gap along the slicing direction between a segment's end and a new slice for the
	 * segment to still be extended; with a 0.1 interval, a segment ending at 0.3 can still take a
	 * circle at 0.8, bridging four empty slices.
	 */
	private static final double		ruptureMaxAllowed 						= 0.5;
	public static final double 		distanceToleranceRatioWrtRadius 		= 0.2;
	
	/**
	 * A histogram peak joins an equivalence class only if its index differs from the class centre
	 * by strictly less than this, so by at most 9.
	 */
	public static final int			asBuiltDetection_EcartIndexMax			= 10;  
	/**
	 * Minimum number of members, and of distinct couches with a match, for a class to count as an
	 * as-built segment.
	 */
	public static final int			asBuiltDetection_NbMatchesMin			= 4;
	
	/**
	 * Cell size of the topology grid, in the same units as width and height; the point search
	 * voxel is 0.6 of it.
	 */
	public static final double		topoGridCellSize						= 0.005;

	private final RvOctreeContext m_octreeContext;
	private RvCartesianSystem 	m_cartesian;
	/**
	 * The thickness is the full extent of the clip box along local z, and half of it is the z
	 * tolerance of the nappe condition and of getCellIndex.
	 */
	private double 				m_width, m_height, m_epaisseur = 0.15;
	private int					m_index;

	/**
	 * Points inside the clip box in local coordinates, filled by calculateTopoGrid or by
	 * parseLine, and handed to the grid as its source data.
	 */
	private final List<IRvSpatialIndexingRecord> m_pointsInCartesian;
	
	/**
	 * Topology grid, null until calculateTopoGrid succeeds or a GRID_FILE line is parsed, and
	 * reset to null at the start of calculateGridAndIdentifyCouches.
	 */
	private RvGrid2D 			m_grid;			

	/**
	 * Per axis, the centre histogram index of each retained as-built segment, rebuilt by
	 * identifyAsBuiltPositions.
	 */
	private final Map<RvCartesianSystem.AxisIndex, List<Integer>>	m_segmentPositionsPerAxis;
	/**
	 * Keyed by each couche's depth key (zMinMilli), not by couche index, hence the linear search
	 * in getCoucheOfIndex.
	 */
	private Map<Integer, FerraillageCouche>			m_mapGridsAlongZ;
	private int 					m_selectedCoucheIndex;

	private Predicate<IRvSpatialIndexingRecord>	m_nappeCondition;

	private final Map<RvCartesianSystem.AxisIndex, FerraillageAxisBarres>	m_axisBarres;

	/**
	 * Per-axis circle results of the slicing method, seeded with empty lists for U and V in the
	 * constructor.
	 */
	private final Map<RvCartesianSystem.AxisIndex, List<RvCircleSearchResult.SliceCircleResult>>		m_sliceResults_POC;
	/**
	 * Per axis, the distance between consecutive slices; seeded to 0 so the unboxing in
	 * identifyBarres_POC never meets null for U or V.
	 */
	private final Map<RvCartesianSystem.AxisIndex, Double>											m_sliceInterval_POC;
	
	public double 						getWidth() 							{ return m_width; }
	public double 						getHeight() 						{ return m_height; }
	public double						epaisseur()							{ return m_epaisseur; }

	public int 							getIndex() 							{ return m_index; }
	/**
	 * Index 0 maps to INF and any other index to SUP; the label is used in file names and log
	 * lines.
	 */
	public String						infOrSup()							{ return getIndex()==0 ? "INF" : "SUP"; }
	
	public IRvSpatialIndexingRecord 	getPointInCartesian(int i)			{ return m_pointsInCartesian.get(i); }
	public List<IRvSpatialIndexingRecord> getPointsInCartesian()			{ return m_pointsInCartesian; }
	public RvGrid2D 					getTopoGrid()						{ return m_grid; }
	
	public Pair<Points.Point3d, Points.Point3d> getSegmentCoordinates(@NotNull RvCartesianSystem.AxisIndex axisInd, int histoIndex)
	{
		return getSegmentCoordinates(m_grid, axisInd, histoIndex);
	}
	/**
	 * For axis U the histogram index is a grid column and the segment runs from its first to its
	 * last row; for V it is a row spanning the first to the last column. Both cell centres are
	 * then mapped from the local frame to global coordinates.
	 */
	public Pair<Points.Point3d, Points.Point3d> getSegmentCoordinates(@NotNull RvGrid2D grid, @NotNull RvCartesianSystem.AxisIndex axisInd, int histoIndex)
	{
		RvCartesianSystem cart = getCartesianSystem();
		Point3d C1 = grid.getCellCenterCoordinates(axisInd==RvCartesianSystem.AxisIndex.U ? histoIndex : 0, axisInd==RvCartesianSystem.AxisIndex.U ? 0 : histoIndex);
		Point3d C2 = grid.getCellCenterCoordinates(axisInd==RvCartesianSystem.AxisIndex.U ? histoIndex : grid.nbCellsX()-1, axisInd==RvCartesianSystem.AxisIndex.U ? grid.nbCellsY()-1 : histoIndex);
		return new Pair<>(cart.localToGlobal(C1), cart.localToGlobal(C2));
	}
	
	/**
	 * Does nothing when identifyAsBuiltPositions has not stored positions for this axis or found
	 * none.
	 */
	public void forAllSegmentPositions(@NotNull RvCartesianSystem.AxisIndex axisInd, @NotNull Consumer<Integer> actionOnPicIndex)
	{
		List<Integer> segmentPositions = m_segmentPositionsPerAxis.get(axisInd);
		if (RvUtil.isNullOrEmpty(segmentPositions)) 
			return;
		
		for (int pos : segmentPositions)
			actionOnPicIndex.accept(pos);
	}
	
	/**
	 * Returns null when no couche carries index i, for example before createCouches has run.
	 */
	public FerraillageCouche			getCoucheOfIndex(int i)				
	{
		for (Map.Entry<Integer, FerraillageCouche> entry : m_mapGridsAlongZ.entrySet())
		{
			if (entry.getValue().getIndex()==i)
				return entry.getValue(); 
		}
		return null;
	}
	/**
	 * The selection event is sent to FerraillageModule only when asked, so callers can change the
	 * selection silently.
	 */
	public void							selectCouche(int index, boolean bFireEvent)	
	{
		m_selectedCoucheIndex = index;
		if (bFireEvent)
			FerraillageModule.onCoucheSelectionChanged();
	}
	/**
	 * Negative selections read as 0.
	 */
	public int							getSelectedCoucheIndex()			{ return m_selectedCoucheIndex >= 0 ? m_selectedCoucheIndex : 0; }
	/**
	 * Falls back to couche 0 when the selected index has no couche, and still returns null if no
	 * couches exist.
	 */
	public FerraillageCouche			getSelectedCouche()					
	{ 
		int ind = m_selectedCoucheIndex;
		FerraillageCouche couche = getCoucheOfIndex(ind);
		return couche != null ? couche : getCoucheOfIndex(0); 
	}
	
	public IRvProject					getRelatedProject()					{ return m_octreeContext.getOctree().getProject(); }

	public FerraillageAxisBarres		getAxisBarres(@NotNull RvCartesianSystem.AxisIndex axisInd)	{ return m_axisBarres.get(axisInd); }
	
	/**
	 * Both axis containers are created here and entries are only ever replaced, so getAxisBarres
	 * for U and V never returns null, which hasAsBuiltData and the compliance methods rely on.
	 */
	public FerraillageNappe(@NotNull RvOctreeContext octreeContext, int index, String name)
	{
		super(name);

		m_index = index;
		m_octreeContext = octreeContext;
		m_axisBarres = new HashMap<>();
		m_axisBarres.put(RvCartesianSystem.AxisIndex.U, new FerraillageAxisBarres(this, RvCartesianSystem.AxisIndex.U, "Barres U"));
		m_axisBarres.put(RvCartesianSystem.AxisIndex.V, new FerraillageAxisBarres(this, RvCartesianSystem.AxisIndex.V, "Barres V"));
		
		m_mapGridsAlongZ = new HashMap<>();
		m_segmentPositionsPerAxis = new HashMap<>();
		m_pointsInCartesian = new ArrayList<>();

		m_sliceInterval_POC = new HashMap<>();
		m_sliceInterval_POC.put(RvCartesianSystem.AxisIndex.U, 0d);
		m_sliceInterval_POC.put(RvCartesianSystem.AxisIndex.V, 0d);
		
		m_sliceResults_POC = new HashMap<>();
		m_sliceResults_POC.put(RvCartesianSystem.AxisIndex.U, new ArrayList<>());
		m_sliceResults_POC.put(RvCartesianSystem.AxisIndex.V, new ArrayList<>());
	}

	/**
	 * Stores a new RvCartesianSystem built from the given one, together with width and height; the
	 * thickness is left as it is.
	 */
	public void initializeInnerSystem(@NotNull RvCartesianSystem cartesian, double width, double height)
	{
		m_cartesian = new RvCartesianSystem(cartesian);
		m_width = width;
		m_height = height;
	}
	
	/**
	 * Order matters: the frame is set, the old grid and couches are dropped, and couches are built
	 * only once a grid exists; on failure the nappe keeps a null grid and no couches. As-built
	 * positions read the couches, so they come last.
	 */
	public void calculateGridAndIdentifyCouches(@NotNull RvCartesianSystem cartesian, double width, double height, 
			boolean bDeleteIsolatedCells, boolean bDeleteLightWeightCells, 
			boolean bIdentifyAsBuiltPositions)
	{
		initializeInnerSystem(cartesian, width, height);

		m_grid = null;
		m_mapGridsAlongZ.clear();
		
		if (!isInnerSystemValid()) return;
		
		if (!calculateTopoGrid(topoGridCellSize, bDeleteIsolatedCells, bDeleteLightWeightCells))
			return;

		// Images and histograms are written only when the module provides a result folder.
		Path algoRootPath = FerraillageModule.getAlgoResultRootPath();
		if (algoRootPath != null)
		{
			m_grid.saveTopologyImage(algoRootPath.resolve("NAPPE_"+infOrSup()), 50, false, null);
		}
		
		createCouches(algoRootPath);

		if (bIdentifyAsBuiltPositions)
			identifyAsBuiltPositions();
	}
	
	/**
	 * Builds 30 couches whose depth keys run from -75 to 70 in steps of 5 (i=0 gives -75, i=29
	 * gives 70). For nappe index 0 the couche index equals i; for any other nappe the order is
	 * reversed, so couche 0 sits at key 70. Each couche is compiled right after creation.
	 */
	public void createCouches(Path algoRootPath)
	{
		m_mapGridsAlongZ.clear();

		for (int i = 0; i < 30; i++)
		{
			int coucheInd = getIndex()==0 ? i : 29 - i;
			int zMinMilli = (int)(-75.0 + i * 5);
			FerraillageCouche couche = new FerraillageCouche(this, coucheInd, zMinMilli);
			m_mapGridsAlongZ.put(zMinMilli, couche);
			couche.compile();
			
			if (algoRootPath != null)
			{
				couche.saveTopoImage(algoRootPath);
				couche.saveHistograms(algoRootPath);
			}
		}
	}

	// Keeps the members of the first run of layers holding enough real matches, short gaps being tolerated
	private static List<PossibleSegment> getRetainedMembers(@NotNull List<PossibleSegment> membres, int nbConsecutiveNoMatchMaxAllowed)
	{
		List<PossibleSegment> retainedMembres = new ArrayList<>();
		// Fewer than four members can never reach the required count, so an empty list is returned
		// at once.
		if (RvUtil.isNullOrEmpty(membres) || membres.size() < asBuiltDetection_NbMatchesMin) 
			return retainedMembres;
		
		// Members are grouped by couche index; the arrays of 30 assume couche indices 0 to 29 as
		// produced by createCouches.
		Map<Integer, List<PossibleSegment>> membresParDepth = new HashMap<>();
		
		boolean[] realMatches = new boolean[30];
		for (int coucheIndex = 0; coucheIndex < 30; coucheIndex++)
			realMatches[coucheIndex] = false;

		boolean[] allowedIndices = new boolean[30];
		for (int coucheIndex = 0; coucheIndex < 30; coucheIndex++)
			allowedIndices[coucheIndex] = false;

		// A couche with at least one member is a real match and also allows the next
		// nbConsecutiveNoMatchMaxAllowed-1 couches, so with 3 couche c allows c, c+1 and c+2, and
		// a run may bridge up to two empty couches.
		for (PossibleSegment membre : membres)
		{
			int	coucheIndex = membre.coucheIndex();
			List<PossibleSegment> membresThisDepth = membresParDepth.get(coucheIndex);
			if (membresThisDepth==null)
			{
				membresThisDepth = new ArrayList<>();
				membresParDepth.put(coucheIndex, membresThisDepth);
				realMatches[coucheIndex] = true;
				allowedIndices[coucheIndex] = true;
				for (int k = 1; k < nbConsecutiveNoMatchMaxAllowed; k++)
				{
					if (coucheIndex + k < 30)
						allowedIndices[coucheIndex + k] = true; 
				}
			}
			membresThisDepth.add(membre);
		}
		
		// Tries each real match as the start of a run, climbing while couches stay allowed and
		// counting real matches until four are reached. Example with matches at 5, 6, 8 and 10:
		// from 5, couche 6 gives 2, 7 is allowed but empty, 8 gives 3, 9 is allowed, 10 gives 4,
		// so the members of all four couches are kept. A run that meets a disallowed couche or the
		// end is cleared and the next start is tried.
		boolean bFoundSegment = false;
		for (int coucheIndex = 0; coucheIndex < 30; coucheIndex++)
		{
			bFoundSegment = false;
			boolean realMatch = realMatches[coucheIndex];
			// Couche 29 cannot start a run since no couche follows it.
			if (realMatch && coucheIndex < 29)
			{
				retainedMembres.addAll(membresParDepth.get(coucheIndex));

				int nbRealMatches = 1;
				for (int k = (coucheIndex+1) ; k < 30; k++)
				{
					if (!allowedIndices[k]) 
					{ 
						bFoundSegment = false; 
						break; 
					}
					else
					{
						if (realMatches[k])
						{
							retainedMembres.addAll(membresParDepth.get(k));
							nbRealMatches++;
						}
					}
					
					if (nbRealMatches >= asBuiltDetection_NbMatchesMin)
					{
						bFoundSegment = true; break;
					}
				}
			}
			if (bFoundSegment)
				break;
			else
				retainedMembres.clear();
		}
		
		// Only the first qualifying run is returned, and it stops at the fourth real match, so
		// later matching couches of the same class are left out.
		if (bFoundSegment && retainedMembres.size() >= asBuiltDetection_NbMatchesMin)
			return retainedMembres;
		
		return new ArrayList<>();
	}
	/**
	 * Clusters, per axis, the histogram peaks of all 30 couches into equivalence classes by index
	 * proximity, then keeps classes whose members form a run across enough couches and stores each
	 * kept class's centre index in m_segmentPositionsPerAxis.
	 */
	private void identifyAsBuiltPositions()
	{
		RvCartesianSystem.AxisIndex[] axes = new RvCartesianSystem.AxisIndex[]{ RvCartesianSystem.AxisIndex.U, RvCartesianSystem.AxisIndex.V };
		
		Map<RvCartesianSystem.AxisIndex, Map<Integer, List<PossibleSegment>>> classesEquivalenceSegmentsPerAxis = new HashMap<>();
		classesEquivalenceSegmentsPerAxis.put(RvCartesianSystem.AxisIndex.U, new HashMap<>());
		classesEquivalenceSegmentsPerAxis.put(RvCartesianSystem.AxisIndex.V, new HashMap<>());
		classesEquivalenceSegmentsPerAxis.get(RvCartesianSystem.AxisIndex.U).clear();
		classesEquivalenceSegmentsPerAxis.get(RvCartesianSystem.AxisIndex.V).clear();
		m_segmentPositionsPerAxis.clear();

		for (int i = 0; i < axes.length; i++)
		{
			RvCartesianSystem.AxisIndex axisInd = axes[i];
			Map<Integer, List<PossibleSegment>> classesEquivalence = classesEquivalenceSegmentsPerAxis.get(axisInd);

			for (int j = 0; j < 30; j++)
			{
				FerraillageCouche couche = getCoucheOfIndex(j);
				if (couche == null)
					continue;
				
				final int jFinal = j;
				// A peak joins the first class, in map iteration order, whose centre (midpoint of
				// its smallest and largest peak index) is within 9 indices; otherwise it starts a
				// new class keyed by its own index. Example: a class holding 100 and 104 has
				// centre 102, so 111 joins with a gap of 9 while 112 starts a new class. Centres
				// shift as members are added.
				couche.forAllHistoPic(axisInd, picIndex -> {
					
					boolean bFoundClasse = false;
					for (Map.Entry<Integer, List<PossibleSegment>> entry : classesEquivalence.entrySet())
					{
						List<PossibleSegment> membres1 = entry.getValue();
						if (RvUtil.isNullOrEmpty(membres1))
							continue;
						
						Point2i indexRange1 = PossibleSegment.getIndexRange(membres1);
						int indCenter1 = (indexRange1.x + indexRange1.y) / 2;
						if (Math.abs(picIndex - indCenter1) < asBuiltDetection_EcartIndexMax)
						{
							membres1.add(new PossibleSegment(picIndex, jFinal));
							bFoundClasse = true;
							break;
						}
					}
					if (!bFoundClasse)
					{
						List<PossibleSegment> membres1 = new ArrayList<>();
						membres1.add(new PossibleSegment(picIndex, jFinal));
						classesEquivalence.put(picIndex, membres1);
					}
				});
			}			
		}
		
		// With the flag set, every class of at least four members goes through getRetainedMembers,
		// which tolerates gaps of up to two couches.
		int nbConsecutiveNoMatchMaxAllowed = 3;
		boolean bOnlyKeepConsecutiveMatches = true;
		for (RvCartesianSystem.AxisIndex axisInd : axes)
		{
			Map<Integer, List<PossibleSegment>> classesEquivalence = classesEquivalenceSegmentsPerAxis.get(axisInd);

			Map<Integer, List<PossibleSegment>> classesEquivalenceRetenues = new HashMap<>();
			List<Integer> segmentPositions = new ArrayList<>();

			// Retained members per couche, only counted to be logged below.
			int[] nbSegmentsTrouvesParCouche = new int[30];

			for (Map.Entry<Integer, List<PossibleSegment>> entry : classesEquivalence.entrySet())
			{
				List<PossibleSegment> membres = entry.getValue();
				if (RvUtil.isNullOrEmpty(membres) || membres.size() < asBuiltDetection_NbMatchesMin)
					continue;
				
				if (bOnlyKeepConsecutiveMatches)
				{
					List<PossibleSegment> retainedMembres = getRetainedMembers(membres, nbConsecutiveNoMatchMaxAllowed);
					if (retainedMembres.size() >= asBuiltDetection_NbMatchesMin)
					{
						classesEquivalenceRetenues.put(entry.getKey(), retainedMembres);

						Point2i indexRange = PossibleSegment.getIndexRange(retainedMembres);
						// The segment position is the midpoint of the retained peak indices; a
						// range of 98 to 104 gives 101.
						int indCenter = (indexRange.x + indexRange.y) / 2;
						segmentPositions.add(indCenter);
						
						for (PossibleSegment membre : retainedMembres)
							nbSegmentsTrouvesParCouche[membre.coucheIndex()] ++;
						
						Rvlog.errors("Nappe "+infOrSup()+" - axis "+(axisInd==RvCartesianSystem.AxisIndex.U ? "U" : "V")+" Possible segment : at picIndex "+ indCenter);						
						
						for (PossibleSegment membre : retainedMembres)
						{
							Rvlog.errors("     - retained member : couche n° "+membre.coucheIndex()+", at picIndex "+membre.picIndex());
						}
					}
				}
				else
				{
					classesEquivalenceRetenues.put(entry.getKey(), membres);
					
					Point2i indexRange = PossibleSegment.getIndexRange(membres);
					int indCenter = (indexRange.x + indexRange.y) / 2;
					segmentPositions.add(indCenter);					
					
					for (PossibleSegment membre : membres)
						nbSegmentsTrouvesParCouche[membre.coucheIndex()] ++;

				}
				
			}
			
			
			Rvlog.errors("Nappe "+infOrSup()+" - axis "+(axisInd==RvCartesianSystem.AxisIndex.U ? "U" : "V")+" Nb segments trouves par couche :");
			for (int k = 0; k < 30; k++)
				Rvlog.errors("     - "+k+" : "+nbSegmentsTrouvesParCouche[k]+" segments");
			
			classesEquivalenceSegmentsPerAxis.put(axisInd, classesEquivalenceRetenues);
			m_segmentPositionsPerAxis.put(axisInd, segmentPositions);
		}
		
	}
	
	/**
	 * Grid computation requires a point-cloud start node, a frame and non-zero width, height and
	 * thickness.
	 */
	public boolean isInnerSystemValid()
	{
		if (m_octreeContext == null)
			return false;
		
		RvOctreeNode startNode = m_octreeContext.getStartNode();
		if (!(startNode instanceof RvPointCloudOctreeNode))
			return false;

		if (m_cartesian == null)
			return false;

		if (m_width == 0 || m_height == 0 || m_epaisseur == 0)
			return false;
		
		return true;
	}
	/**
	 * Returns false without touching the stored points when the setup is invalid or no point lies
	 * in the clip box; otherwise replaces the stored points and the grid.
	 */
	private boolean calculateTopoGrid(double cellSize, boolean bDeleteIsolatedCells, boolean bDeleteLightWeightCells)
	{
		if (!isInnerSystemValid())
			return false;
			
		// Cells whose 7x7 neighbourhood (three cells on each side) holds fewer than 50 points
		// count as light.
		int weightMin = 50;
		int halfRange_weight = 3;
		
		
		// Points are read on a voxel 0.6 of the cell size, 0.003 for the default 0.005.
		double searchPointsVoxelSize = 0.6 * cellSize;

		RvPointCloudOctree octree = m_octreeContext.getOctree();
		RvProject project = octree.getProject();
		RvSpatialIndexingHelper sih = octree.getSpatialIndexingHelper();

		// Clip box centred on the frame origin, reaching half the width, half the height and half
		// the thickness on each side of it.
		RvGenericBoxItem clipBox = RvGenericBoxItem.createBox(m_cartesian, project, -m_width / 2, -m_height / 2, -m_epaisseur/2, m_width / 2, m_height / 2, m_epaisseur/2);
		List<RegionContainer> insideVols = new ArrayList<>();
		insideVols.add(new ClippingContainer(clipBox));

		// Nodes loaded only for this search are collected here and unloaded right after the points
		// are read.
		Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes = new HashMap<>();
		RvPointSearchParameters pointSearchParams = new RvPointSearchParameters().setDestinationProject(project).setIsolationVolumes(insideVols)
				.setExclusionVolumes(null).setConditionOnMask(RvClippingManager.getMaskPredicate(false, 0)).setGranularity(1)
				.setTask(null, 0).setMapper(Coord3D::new)
				.setLoadNodeMap(temporarilyLoadedNodes);

		List<IRvSpatialIndexingRecord> records = sih.getVoxelPoints(pointSearchParams, searchPointsVoxelSize, 0);
		if (!RvUtil.isNullOrEmpty(temporarilyLoadedNodes))
			RvPointCloudOctreeNode.unloadNodes(temporarilyLoadedNodes);
		if (RvUtil.isNullOrEmpty(records)) 
			return false;

		// Points are kept in local coordinates, so later grid lookups use local x and y directly.
		m_pointsInCartesian.clear();
		for (int k = 0; k < records.size(); k++)
		{
			IRvSpatialIndexingRecord rec = records.get(k);
			final double x = rec.getXD(), y = rec.getYD(), z = rec.getZD();
			m_pointsInCartesian.add(new SimpleCoord3D(m_cartesian.getLocalX(x, y, z), m_cartesian.getLocalY(x, y, z), m_cartesian.getLocalZ(x, y, z)));
		}

		// The grid starts one cell beyond the box's lower corner and has ceil(size/cell)+3 cells
		// per side, leaving a margin around the box; width 1.0 with cell 0.005 gives 203 columns
		// starting at -0.505.
		Point2d minUV = new Point2d(-m_width  / 2 - cellSize, 
									-m_height / 2 - cellSize);
		
		int nbCellsU = (int) Math.ceil(m_width  / cellSize) + 3;
		int nbCellsV = (int) Math.ceil(m_height / cellSize) + 3;
		
		m_grid = new RvGrid2D(minUV, nbCellsU, nbCellsV, cellSize, false);

		m_grid.setSourceData(m_pointsInCartesian, RvGrid2D.POINT_FORMAT_XY, null, false, false);
		// The condition reads the frame and grid when it is called, not when it is built, so it
		// sees the cells left after the removals below.
		m_nappeCondition = createNappeCondition();
		
		if (bDeleteIsolatedCells)
		{
			List<RvCell2D> soleCells = new ArrayList<>();
			// A non-empty cell with no non-empty cell among its 8 neighbours is collected; the
			// outer loop stops once one neighbour is found. Cells are removed only after the whole
			// scan, so a removal cannot change another cell's test.
			Consumer<RvCell2D> actionIdentifySoleCells = cell -> {
				if (cell == null || RvUtil.isNullOrEmpty(cell.getPoints())) return;
				
				int ix = cell.ix();
				int iy = cell.iy();
				
				int nbNeighbors = 0;
				for (int kx = -1; kx <= 1 && nbNeighbors <= 0; kx++)
				{
					int iCol = ix + kx;
					if (iCol < 0 || iCol >= nbCellsU)
						continue;
					
					for (int ky = -1; ky <= 1; ky++)
					{
						if (kx == 0 && ky == 0)
							continue;
						
						int iRow = iy + ky;
						if (iRow < 0 || iRow >= nbCellsV)
							continue;
						
						RvCell2D neighbor = m_grid.cell(iCol, iRow);
						if (neighbor != null && neighbor.getNbPoints() != 0) { nbNeighbors++; break; }
					}
				}
				if (nbNeighbors == 0)
					soleCells.add(cell);
			};
			
			m_grid.forAllCells(actionIdentifySoleCells);
			m_grid.removeCells(soleCells);
		}
			
		// Stores in userData the number of non-empty cells and their total points in the 7x7
		// window around the cell, the cell included; this runs whether or not light cells are
		// removed.
		Consumer<RvCell2D> actionCalculateWeight = cell -> {
			if (cell == null || RvUtil.isNullOrEmpty(cell.getPoints())) return;
			
			int ix = cell.ix();
			int iy = cell.iy();
			int nbFilledCells = 0; int nbPtsCloseToThisCell = 0;
			for (int kx = -halfRange_weight; kx <= halfRange_weight; kx++)
			{
				int iCol = ix + kx;
				if (iCol < 0 || iCol >= nbCellsU)
					continue;
				
				for (int ky = -halfRange_weight; ky <= halfRange_weight; ky++)
				{
					int iRow = iy + ky;
					if (iRow < 0 || iRow >= nbCellsV)
						continue;
					
					RvCell2D neighbor = m_grid.cell(iCol, iRow);
					if (neighbor != null && neighbor.getNbPoints() != 0)
					{
						nbPtsCloseToThisCell += neighbor.getNbPoints();
						nbFilledCells++;
					}
				}
			}
			cell.setUserData(new Point2i(nbFilledCells, nbPtsCloseToThisCell));
		};
		m_grid.forAllCells(actionCalculateWeight);
		
		if (bDeleteLightWeightCells)
		{
			List<RvCell2D> lightCells = new ArrayList<>();
			Consumer<RvCell2D> actionIdentifyLightCells = cell -> {
				if (cell == null || RvUtil.isNullOrEmpty(cell.getPoints())) return;
				
				Object o;
				if (!((o=cell.userData()) instanceof Point2i)) return;
				Point2i weightInfo = (Point2i)o;
				
				if (weightInfo.y < weightMin)
					lightCells.add(cell);
			};
			m_grid.forAllCells(actionIdentifyLightCells);
			m_grid.removeCells(lightCells);
			
			// Weights are recomputed because removed cells no longer count for their neighbours.
			m_grid.forAllCells(actionCalculateWeight);
		}
		
		m_grid.identifyDistinctForms();
		
		return true;
	}
	
	/**
	 * Falls back to a fresh condition when calculateTopoGrid has not set one, for instance after
	 * loading from file.
	 */
	public Predicate<IRvSpatialIndexingRecord> getNappeCondition() 
	{ 
		return m_nappeCondition!=null ? m_nappeCondition : createNappeCondition(); 
	}
	/**
	 * A record passes when its local z lies within half the thickness and its local (x,y) falls in
	 * a grid cell holding points; while the frame or grid is missing every record fails.
	 */
	public Predicate<IRvSpatialIndexingRecord> createNappeCondition()
	{
		return rec -> {
			if (m_cartesian == null || m_grid == null) return false;
			final double x = rec.getXD(), y = rec.getYD(), z = rec.getZD();
			double zProj = m_cartesian.getLocalZ(x, y, z);
			if (Math.abs(zProj) > 0.5 * m_epaisseur) return false;

			double xProj = m_cartesian.getLocalX(x, y, z);
			double yProj = m_cartesian.getLocalY(x, y, z);
			
			RvCell2D cell = m_grid.getConcernedCell(xProj, yProj);
			if (cell != null && cell.getNbPoints() > 0) return true;

			return false;
		};
	}
	/**
	 * Returns null when the z check is requested and fails; otherwise returns whatever cell index
	 * the grid gives for the local (x,y). The frame and grid must be set.
	 */
	public Point2i getCellIndex(Point3 P, boolean bCheckValidityZ)
	{
		final double x = P.xd(), y = P.yd(), z = P.zd();
		double zProj = m_cartesian.getLocalZ(x, y, z);
		
		if (bCheckValidityZ && Math.abs(zProj) > 0.5 * m_epaisseur)
			return null;
		
		double xProj = m_cartesian.getLocalX(x, y, z);
		double yProj = m_cartesian.getLocalY(x, y, z);
		
		return m_grid.getConcernedCellIndex(xProj, yProj);
	}
	
	@Override
	public RvCartesianSystem 			getCartesianSystem()				{ return m_cartesian; }

	
	public void 						forAllBarres(Consumer<FerraillageBarre> action)
	{
		if (action == null) return;
		
		for (Map.Entry<RvCartesianSystem.AxisIndex, FerraillageAxisBarres> entry : m_axisBarres.entrySet())
		{
			FerraillageAxisBarres axisBarres = entry.getValue();
			axisBarres.forAllBarres(action);
		}
		
	}

	/**
	 * Builds a group, coloured when a colour is given, with one subgroup per axis named after it,
	 * holding each bar's theoretical cylinder; missing or invalid cylinders are skipped.
	 */
	public void							createTubeStructure(String groupName, RvGroupStructureNode parentGsNode, Color col)
	{
		RvGroupStructureNode gsNode = RvGroupStructureNode.createGroup(RvAppState.getCurrent(), groupName, parentGsNode, true, true, new Date());
		if (col != null)
			gsNode.getItemGroup().setColor(col);
			
		for (Map.Entry<RvCartesianSystem.AxisIndex, FerraillageAxisBarres> entry : m_axisBarres.entrySet())
		{
			RvCartesianSystem.AxisIndex axisInd = entry.getKey();
			FerraillageAxisBarres axisBarres = entry.getValue();
			
			RvGroupStructureNode gsNodeThiAxis = RvGroupStructureNode.createGroup(RvAppState.getCurrent(), axisInd.toString(), gsNode, true, true, new Date());

			axisBarres.forAllBarres(barre -> { 
				RvGenericCylinderItem cyl = barre.getTheoricData(); 
				if (cyl==null || !cyl.isValid())
					return;
				
				cyl.introduceToDE(gsNodeThiAxis.getItemGroup(), null);
			});
			
		}
	}
	
	/**
	 * Box in the nappe frame built from half the width, height and thickness, named NAPPE_INF for
	 * index 0 and NAPPE_SUP otherwise.
	 */
	public RvGenericBoxItem getRepresentation()	
	{
		RvGenericBoxItem embeddingBoxItem = RvGenericBoxItem.createBox(m_cartesian, m_octreeContext.getProject(), 
				m_width  / 2, m_height / 2, m_epaisseur/2, "", -1.f, false, false, false, false, false);

		String name = m_index==0 ? "NAPPE_INF" : "NAPPE_SUP"; 
				
		embeddingBoxItem.setName(name, false);
		return embeddingBoxItem;
	}

	/**
	 * Reads one "key:: value" line as written by write. UVN adds a local point and GRID_FILE loads
	 * the grid from the save folder; whichever comes second links the points to the grid, so the
	 * two may arrive in either order. Unknown keys are ignored.
	 */
	public void							parseLine(@NotNull String line)
	{
		String[] keyVal = line.split("::");
		if (RvUtil.isNullOrEmpty(keyVal) || keyVal.length==0)
			return;
		
		String key = keyVal[0].trim();
		String val = keyVal.length>1 ? keyVal[1].trim() : "";
		
		switch(key)
		{
			case "UVN":
				// Expects three numbers separated by single spaces after trimming; fewer values
				// throw.
				String[] coordRealStr = val.split(" ");
				double u = Double.parseDouble(coordRealStr[0].trim());
				double v = Double.parseDouble(coordRealStr[1].trim());
				double n = Double.parseDouble(coordRealStr[2].trim());
				
				IRvSpatialIndexingRecord rec = new SimpleCoord3D(u, v, n);
				m_pointsInCartesian.add(rec);
				
				// A grid loaded earlier without source data gets the point list on the first UVN
				// line.
				if (m_grid != null && m_grid.getSourceData()==null)
					m_grid.setSourceData_DUM(m_pointsInCartesian);
				
				break;
			case "GRID_FILE":
				String gridFilename = val.trim();
				Path gridFilePath = FerraillageModule.getSaveFileFolder().resolve(gridFilename);
				m_grid = new RvGrid2D(0d);
				m_grid.instantiateFromFile(gridFilePath);

				if (!RvUtil.isNullOrEmpty(m_pointsInCartesian))
					m_grid.setSourceData_DUM(m_pointsInCartesian);

				break;
			default: break;
		}
		
	}
	
	/**
	 * Writes every stored point as a UVN line, then saves the grid to NAPPE_INF_GRID.txt or
	 * NAPPE_SUP_GRID.txt in the save folder and records that name; a grid must exist.
	 */
	public void							write(@NotNull PrintWriter out)
	{
		if (!RvUtil.isNullOrEmpty(m_pointsInCartesian))
		{
			for (IRvSpatialIndexingRecord rec : m_pointsInCartesian)
			{
				out.println("UVN:: "+RvUtil.getStringCoords(rec.getXD(), rec.getYD(), rec.getZD()));
			}
		}
		String gridFilename = "NAPPE_"+infOrSup()+"_GRID.txt";
		Path gridFilePath = FerraillageModule.getSaveFileFolder().resolve(gridFilename);
		m_grid.write(gridFilePath.toString());
		
		out.println("GRID_FILE:: "+gridFilename);
	}
	
	@Override
	public RvDEItem getBoundingGeometry()
	{
		return getRepresentation();
	}
		
	@Override
	public Object				invoke(String name, String... params)
	{
		return super.invoke(name, params);
	}

	@Override
	public Collection<IRvMenuItem> getContextualMenuItems(@NotNull RvContextMenuEvent e)
	{
		RvAppState appState = RvAppState.getCurrent();
		if (appState == null)
			return Collections.emptyList();

		Rvlog.errors("FerraillageNappe : getContextualMenuItems TODO");

		return Collections.emptyList();
	}
		
	@Override
	public String type()	{ return "nappe"; }

	@Override
	public Set<RvDEItem>	getAttachedItems() 
	{
		Set<RvDEItem> items = new HashSet<>();
		for (FerraillageAxisBarres barre : m_axisBarres.values())
		{
			Set<RvDEItem> itemsThisAxisBarre = barre.getAttachedItems();
			if (RvUtil.isNullOrEmpty(itemsThisAxisBarre))
				continue;
			
			items.addAll(itemsThisAxisBarre);
		}
		
		return items;
	}

	/**
	 * Only bars that allow a new detection under the two ignore flags go into one multi-element
	 * task, which runs with the caller's callback.
	 */
	@Override
	public void			processAutoDetection(boolean bIgnoreIfAlreadyDetected, boolean bIgnoreIfManuallyAdjusted, RvProgressBar progressBar, double dedicatedProgressRange, Runnable then)	
	{
		List<FerraillageElement> barresToProcess = new ArrayList<>();
		forAllBarres(barre -> { 
			if (barre.allowsUseOfDetectionTask(bIgnoreIfAlreadyDetected, bIgnoreIfManuallyAdjusted)) barresToProcess.add(barre); 
		});
		
		RvTask task = FerraillageElement.getMultiElementsDetectionTask(barresToProcess, "DETECT NAPPE", progressBar, dedicatedProgressRange, then);
		task.execute();
	}
	/**
	 * Only the two spacing criteria apply to a nappe.
	 */
	@Override
	public boolean isConcerned(@NotNull FerraillageConfig.ComplianceCriteria criteria)
	{
		switch(criteria)
		{
			case NB_SPACING_NC_U:
			case NB_SPACING_NC_V: return true;
			default:							return false;
		}
	}
	/**
	 * Criteria that do not apply give COMPLIANCE_NOT_ASKED; the others are judged from both axis
	 * containers through the inherited list overload.
	 */
	@Override
	public FerraillageConfig.ComplianceLevel getComplianceLevel(@NotNull FerraillageConfig.ComplianceCriteria criteria)
	{
		if (!isConcerned(criteria))
			return FerraillageConfig.ComplianceLevel.COMPLIANCE_NOT_ASKED;
		
		List<FerraillageElement> ferElems = new ArrayList<>();
		ferElems.add(getAxisBarres(RvCartesianSystem.AxisIndex.U));
		ferElems.add(getAxisBarres(RvCartesianSystem.AxisIndex.V));
		
		return getComplianceLevel(criteria, ferElems);
	}
	/**
	 * Each spacing criterion is delegated to the container of its own axis; criteria that do not
	 * apply give 0.
	 */
	@Override
	public double calculateCriteriaValue(@NotNull FerraillageConfig.ComplianceCriteria criteria)
	{
		if (!isConcerned(criteria))
			return 0f;
		
		switch(criteria)
		{
		
			case NB_SPACING_NC_U: return getAxisBarres(RvCartesianSystem.AxisIndex.U).calculateCriteriaValue(criteria);
			case NB_SPACING_NC_V: return getAxisBarres(RvCartesianSystem.AxisIndex.V).calculateCriteriaValue(criteria);
			default: 							return Double.POSITIVE_INFINITY;
		}
	}
	
	
	/**
	 * True only when both axes report as-built data.
	 */
	@Override
	public boolean hasAsBuiltData()
	{
		if (  getAxisBarres(RvCartesianSystem.AxisIndex.U).hasAsBuiltData() 
				&& getAxisBarres(RvCartesianSystem.AxisIndex.V).hasAsBuiltData()
		)
			return true;

		return false;
	}	
	
	
	/**
	 * Finds the segment positions around a bar: its theoretical centre is taken into the nappe
	 * frame and mapped to a grid cell, whose column (U) or row (V) is the histogram index. The
	 * nearest position at or below that index and the nearest strictly above it are returned,
	 * defaulting to 0 and the last index. Example: positions 10, 40 and 70 with index 40 give (40,
	 * 70); index 5 gives (0, 10). Theoretical data and a cell index must exist.
	 */
	public Point2i getSegmentsNeighborRange(@NotNull FerraillageBarre barre)
	{
		RvCartesianSystem.AxisIndex axisInd = barre.getParent().getAxisIndex();
		
		RvGenericCylinderItem theoCyl = barre.getTheoricData();
		Point3d C = theoCyl.getCenter_double(false);
		RvCartesianSystem nappeCart = getCartesianSystem();
		Point3d CinNappeCart = nappeCart.globalToLocal(C);
		
		int histoSize = axisInd==RvCartesianSystem.AxisIndex.U ? getTopoGrid().nbCellsX() : getTopoGrid().nbCellsY();
		
		Point2i cellIndex = getTopoGrid().getConcernedCellIndex(CinNappeCart.x, CinNappeCart.y);
		int histoInd = axisInd == RvCartesianSystem.AxisIndex.U ? cellIndex.x : cellIndex.y;
		
		RvMutable.Int closestIndexLeft = new RvMutable.Int(Integer.MIN_VALUE);
		RvMutable.Int closestIndexRight = new RvMutable.Int(Integer.MAX_VALUE);
		Consumer<Integer> action = index -> {
			if (index <= histoInd)
			{
				if (index > closestIndexLeft.get())
					closestIndexLeft.set(index);
			}
			else
			{
				if (index < closestIndexRight.get())
					closestIndexRight.set(index);
			}
		};
		forAllSegmentPositions(axisInd, action);
		
		int closestLeft = closestIndexLeft.get();
		if (closestLeft == Integer.MIN_VALUE)
			closestLeft = 0;

		int closestRight = closestIndexRight.get();
		if (closestRight == Integer.MAX_VALUE)
			closestRight = histoSize-1;
		
		return new Point2i(closestLeft, closestRight);
	}
	
	/**
	 * Rebuilds both axis containers from the cloud: points are binned on a 0.02 grid, each filled
	 * cell measures how far filled cells continue along x and y, and cells too thick across and
	 * too short along are excluded before forms are found, once per orientation. Each form gets a
	 * fitted cylinder registered on the axis of its longer extent. Returns false when the setup is
	 * incomplete or no point is found.
	 */
	public boolean detectBarres_POC(Path algoResultPath)
	{
		double voxelSize = 0.005;
		double cellSize = 0.02;
		int nbCellsDiamMax = (int)Math.ceil(2.0 * FerraillageCage.radiusMaxAllowed / cellSize);
		// 0.5 / 0.02 gives a minimum length of 25 cells.
		int nbCellsLengthMin = (int)Math.ceil(0.5f / cellSize);
		// The maximum is halved as ints before Math.ceil; with a maximum of 25 this gives 12, so
		// searchHalfRange is 13 and each direction scans at most 12 cells.
		int searchHalfRange = (int) Math.ceil(Math.max(nbCellsDiamMax, nbCellsLengthMin) / 2) + 1;
		
		// With 0 misses allowed, the first empty cell in a direction ends that direction's scan.
		int nbStepsNoMatchAllowed = 0;


		if (m_octreeContext == null || m_cartesian == null || m_width == 0 || m_height == 0 || m_epaisseur == 0)
			return false;
		
		RvPointCloudOctree octree = m_octreeContext.getOctree();
		RvProject project = octree.getProject();
		RvSpatialIndexingHelper sih = octree.getSpatialIndexingHelper();

		RvGenericBoxItem clipBox = RvGenericBoxItem.createBox(m_cartesian, project, -m_width / 2, -m_height / 2, -m_epaisseur/2, m_width / 2, m_height / 2, m_epaisseur/2);
		List<RegionContainer> insideVols = new ArrayList<>();
		insideVols.add(new ClippingContainer(clipBox));

		Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedNodes = new HashMap<>();
		RvPointSearchParameters pointSearchParams = new RvPointSearchParameters().setDestinationProject(project).setIsolationVolumes(insideVols)
				.setExclusionVolumes(null).setConditionOnMask(RvClippingManager.getMaskPredicate(false, 0)).setGranularity(1)
				.setTask(null, 0).setMapper(Coord3D::new)
				.setLoadNodeMap(temporarilyLoadedNodes);

		List<IRvSpatialIndexingRecord> records = sih.getVoxelPoints(pointSearchParams, voxelSize, 0);
		if (!RvUtil.isNullOrEmpty(temporarilyLoadedNodes))
			RvPointCloudOctreeNode.unloadNodes(temporarilyLoadedNodes);
		if (RvUtil.isNullOrEmpty(records)) 
			return false;

		// Points are projected to local (x,y) in the same order as records, so point indices from
		// the grid fetch the original 3D records later.
		List<IRvSpatialIndexingRecord> ptsProj = new ArrayList<>();
		List<Integer> pointsSrcIndices = new ArrayList<>();
		for (int k = 0; k < records.size(); k++)
		{
			IRvSpatialIndexingRecord rec = records.get(k);
			final double x = rec.getXD(), y = rec.getYD(), z = rec.getZD();
			ptsProj.add(new IRvSpatialIndexingRecord.SimpleCoord2D(m_cartesian.getLocalX(x, y, z), m_cartesian.getLocalY(x, y, z)));
			pointsSrcIndices.add(k);
		}

		Point2d minUV = new Point2d(-m_width  / 2 - cellSize, 
									-m_height / 2 - cellSize);
		
		int nbCellsU = (int) Math.ceil(m_width  / cellSize) + 3;
		int nbCellsV = (int) Math.ceil(m_height / cellSize) + 3;
		
		RvGrid2D grid = new RvGrid2D(minUV, nbCellsU, nbCellsV, cellSize, false);
		
		grid.setSourceData(ptsProj, RvGrid2D.POINT_FORMAT_XY, null, false, false);

		// Rejects cells whose y extent reaches the diameter limit while their x extent stays under
		// the minimum length, that is cells thick across y and short along x; cells without
		// extents are rejected too.
		Predicate<RvCell2D> conditionBarreHorizontale = cell -> {
			Object o;
			if (!((o=cell.userData()) instanceof Point2i)) 
				return false;
			Point2i dims = (Point2i)o;
			if (dims.y >= nbCellsDiamMax && dims.x < nbCellsLengthMin)
				return false;
			return true;
		};	
		// Same rule with x and y swapped.
		Predicate<RvCell2D> conditionBarreVerticale = cell -> {
			Object o;
			if (!((o=cell.userData()) instanceof Point2i)) 
				return false;
			Point2i dims = (Point2i)o;
			if (dims.x >= nbCellsDiamMax && dims.y < nbCellsLengthMin)
				return false;
			return true;
		};	

		// For each filled cell, counts the contiguous filled cells in each of the four directions
		// and stores (1 + extent along +x + extent along -x, 1 + extent along +y + extent along
		// -y). Example: 3 filled cells towards +x and 1 towards -x give an x extent of 5.
		Consumer<RvCell2D> action = cell -> {
			if (cell == null || RvUtil.isNullOrEmpty(cell.getPoints())) return;
			
			int ix = cell.ix();
			int iy = cell.iy();
			
			Point2i[] directions = new Point2i[4];
			directions[0] = new Point2i(1,0);
			directions[1] = new Point2i(-1,0);
			directions[2] = new Point2i(0,1);
			directions[3] = new Point2i(0,-1);
			
			int[] lastExtents = new int[4];
			for (int iDir = 0; iDir < directions.length; iDir++)
			{
				Point2i direction = directions[iDir];
				
				int lastExtent = 0;
				int nbStepsNoMatch = 0;
				for (int k = 1; k < searchHalfRange; k++)
				{
					RvCell2D neighbor = grid.cell(ix + k * direction.x, iy + k * direction.y);
					if (neighbor == null || RvUtil.isNullOrEmpty(neighbor.getPoints()))
					{
						if (nbStepsNoMatch >= nbStepsNoMatchAllowed)
							break;
						else
							nbStepsNoMatch++;
					}
					else
						lastExtent = k;
				}
				lastExtents[iDir] = lastExtent;
			}
						
			int dimAlongX = 1 + lastExtents[0] + lastExtents[1];
			int dimAlongY = 1 + lastExtents[2] + lastExtents[3];
				
			cell.setUserData(new Point2i(dimAlongX, dimAlongY));
		};
		grid.forAllCells(action);
		
		// Both containers are cleared, so earlier bars are replaced by this run's results.
		FerraillageAxisBarres barresU = m_axisBarres.get(RvCartesianSystem.AxisIndex.U);
		if (barresU == null) 
		{ 
			barresU = new FerraillageAxisBarres(this, RvCartesianSystem.AxisIndex.U, "barres U"); 
			m_axisBarres.put(RvCartesianSystem.AxisIndex.U, barresU); 
		}
		barresU.clear();
		
		FerraillageAxisBarres barresV = m_axisBarres.get(RvCartesianSystem.AxisIndex.V);
		if (barresV == null) 
		{ 
			barresV = new FerraillageAxisBarres(this, RvCartesianSystem.AxisIndex.V, "barres V"); 
			m_axisBarres.put(RvCartesianSystem.AxisIndex.V, barresV); 
		}
		barresV.clear();
		
		FerraillageAxisBarres axisBarresUfinal = barresU, axisBarresVfinal = barresV; 
		Consumer<List<RvCell2D>> actionOnForm = formCells -> {
			// Gathers the original 3D records of the form's cells through the shared index order.
			List<Integer> pointIndices = grid.getPointIndices(formCells);
			
			List<IRvSpatialIndexingRecord> points = new ArrayList<>();
			for (int index : pointIndices)
				points.add(records.get(index));

			// Orientation comes from the form's cell bounding box: longer in x means a U bar along
			// the local x axis, otherwise, ties included, a V bar along local y.
			RvBoundingBox2D bbPix = new RvBoundingBox2D();
			for (RvCell2D cell : formCells) bbPix.add(cell.ix(), cell.iy());
			
			if (!RvBoundingBox2D.isValid(bbPix)) 
				return;
			
			Vector3f segAxis = bbPix.lengthX() > bbPix.lengthY() ? m_cartesian.axisX() : m_cartesian.axisY();
			Vector3f segOrtho = bbPix.lengthX() > bbPix.lengthY() ? m_cartesian.axisY() : m_cartesian.axisX();
			
			RvCartesianSystem.AxisIndex axisInd = bbPix.lengthX() > bbPix.lengthY() ? RvCartesianSystem.AxisIndex.U : RvCartesianSystem.AxisIndex.V;
			FerraillageAxisBarres axisBarres = axisInd == RvCartesianSystem.AxisIndex.U ? axisBarresUfinal : axisBarresVfinal;
			
			// Points are projected on the bar axis and its orthogonal relative to the frame
			// origin; the axis extent gives the proposed end points and half the orthogonal extent
			// the starting radius for the Levenberg-Marquardt cylinder fit.
			RvBoundingBox2D bb = new RvBoundingBox2D();
			Point3d orig = m_cartesian.getOrigin();
			for (IRvSpatialIndexingRecord point : points)
			{
				Point3d P = point.getCoordsD();
				Vector3d v = RvUtilGeom.vecteur(orig, P);
				bb.add(RvUtilGeom.produitScalaire(v, segAxis), RvUtilGeom.produitScalaire(v, segOrtho));
			}
			Point3d propC1 = RvUtilGeom.additionne(orig, segAxis, bb.min().x);
			Point3d propC2 = RvUtilGeom.additionne(orig, segAxis, bb.max().x);
			double propRadius = bb.lengthY() / 2;
			
			RvMeanSquareFitParameters fitResults = RvAlgoCylinderLevenbergMarquardt.doLevenbergMarquardt(propC1, propC2, propRadius, points, null);
			double[] parametresOptimises = fitResults.getParameters();
			Vector3d axis = RvAlgoCylinderLevenbergMarquardt.getAxis(parametresOptimises);
			Point3d aPointOnTheAxis = RvAlgoCylinderLevenbergMarquardt.getCenter(parametresOptimises);
			double radius = RvAlgoCylinderLevenbergMarquardt.getRadius(parametresOptimises);
			
			Point3d C1 = RvUtilGeom.intersectionDroitePlan(propC1, axis, aPointOnTheAxis, axis);
			Point3d C2 = RvUtilGeom.intersectionDroitePlan(propC2, axis, aPointOnTheAxis, axis);

			// The bar is named after its offset across the frame, local y of C1 for U bars and
			// local x for V bars, to one decimal.
			double scal = axisInd == RvCartesianSystem.AxisIndex.U ? m_cartesian.getLocalY(C1) : m_cartesian.getLocalX(C1);
			String name = "barre "+axisInd.toString()+" at "+RvUtil.getStringScalar(scal, 1)+ "m";
			RvGenericCylinderItem cyl = new RvGenericCylinderItem(null, project);
			cyl.name(name, false);
			cyl.set_DUM(C1, C2, radius);
			
			cyl.doneCreating_DUM();
			
			axisBarres.registerFrom(Arrays.asList(cyl), false, false);
		};
		
		// Forms under the vertical rule are processed first, then the grid is segmented again
		// under the horizontal rule and processed again; each form still goes to the axis chosen
		// from its own shape.
		grid.identifyDistinctForms(conditionBarreVerticale);
		grid.pruneDistinctForms(20);
		
		if (algoResultPath != null)
		{
			String name = m_index == 0 ? "NAPPE_INF_vertical" : "NAPPE_SUP_vertical";
			grid.saveTopologyImage(algoResultPath.resolve(name), 50, false, null);
		}

		grid.forAllForms(actionOnForm);
		
		grid.identifyDistinctForms(conditionBarreHorizontale);
		grid.pruneDistinctForms(20);
		
		if (algoResultPath != null)
		{
			String name = m_index == 0 ? "NAPPE_INF_horizntal" : "NAPPE_SUP_horizntal";
			grid.saveTopologyImage(algoResultPath.resolve(name), 50, false, null);
		}
		grid.forAllForms(actionOnForm);
		
		return true;
	}
	
	/**
	 * Replaces the stored circles for the axis with the given ones, leaving the list empty on
	 * null, stores the slice spacing and optionally chains the circles into segments.
	 */
	public void setSliceCircleResult_POC(RvCircleSearchResult.SliceCircleResult[] sliceResults, @NotNull RvCartesianSystem.AxisIndex axisInd, double sliceInterval, boolean bIdentifyTubes)
	{
		List<RvCircleSearchResult.SliceCircleResult> circles = m_sliceResults_POC.get(axisInd);
		if (circles == null)
		{
			circles = new ArrayList<>();
			m_sliceResults_POC.put(axisInd, circles);
		}
		
		circles.clear();
		if (sliceResults != null)
		{
			for (RvCircleSearchResult.SliceCircleResult scr : sliceResults)
				circles.add(scr);
		}
		m_sliceInterval_POC.put(axisInd, sliceInterval);

		if (bIdentifyTubes)
			identifyBarres_POC(axisInd);
	}
	/**
	 * Chains circles slice by slice, slice in lying at in * interval. Circles of slice 0 each
	 * start a segment; later circles extend the segment whose end centre is nearest within
	 * offsetMaxAllowed and whose end lies at most ruptureMaxAllowed behind, otherwise they start
	 * one. Example: with interval 0.1, a segment ending at 0.3 at centre (1.00, 2.00) takes a
	 * circle of slice 5 centred at (1.02, 2.00), since the gap is 0.2 and the offset 0.02, and its
	 * end moves to 0.5.
	 */
	private void identifyBarres_POC(@NotNull RvCartesianSystem.AxisIndex axisInd)
	{
		RvSpatialIndexingHelper sih = m_octreeContext.getOctree() != null ? m_octreeContext.getOctree().getSpatialIndexingHelper() : null;

		List<RvCircleSearchResult.SliceCircleResult> sliceResults = m_sliceResults_POC.get(axisInd);
		int nbSlices = sliceResults != null ? sliceResults.size() : 0;
		double sliceInterval = m_sliceInterval_POC.get(axisInd);

		FerraillageAxisBarres axisBarres = m_axisBarres.get(axisInd);
		if (axisBarres == null)
		{
			axisBarres = new FerraillageAxisBarres(this, axisInd, "barres "+axisInd.toString());
			m_axisBarres.put(axisInd, axisBarres);
		}
		// The axis container is emptied before chaining begins.
		axisBarres.clear();

		List<SliceCircleSegmentInfo> segPropositions = new ArrayList<>();
		
		for (int in = 0; in < nbSlices; in++)
		{
			double scalN = in * sliceInterval;
			SliceCircleResult sliceResult = sliceResults.get(in);
			
			if (sliceResult == null)
				continue;
			
			for (int iCircle = 0; iCircle < sliceResult.nbCircles(); iCircle++)
			{
				RvCircleSearchElement cse = sliceResult.getCircle(iCircle);
				
				if (in == 0)
				{
					SliceCircleSegmentInfo seg = new SliceCircleSegmentInfo(cse, scalN);
					segPropositions.add(seg);
					continue;
				}
				
				SliceCircleSegmentInfo segToComplete = null;
				double ecartMin = Double.POSITIVE_INFINITY;
				for (SliceCircleSegmentInfo seg : segPropositions)
				{
					if (scalN - seg.endN > ruptureMaxAllowed)
						continue;
					
					double du = seg.endU() - cse.cu;
					double dv = seg.endV() - cse.cv;
					double ecart = Math.sqrt(du*du + dv*dv);
					if (ecart > offsetMaxAllowed)
						continue;
					
					// The strict comparison keeps the earliest segment among equal offsets.
					if (!(ecart < ecartMin))
						continue;
					
					ecartMin = ecart;
					segToComplete = seg;
				}
				if (segToComplete != null)
				{
					segToComplete.addCircle(cse);
					segToComplete.endN = scalN;
				}
				else
				{
					SliceCircleSegmentInfo seg = new SliceCircleSegmentInfo(cse, scalN);
					segPropositions.add(seg);
				}
			}
		}
		
	}
	
	
	/**
	 * A histogram peak index seen in one couche. getIndexRange returns the smallest and largest
	 * peak index, or (MAX_VALUE, MIN_VALUE) for an empty list, which callers avoid by checking for
	 * members first.
	 */
	private record PossibleSegment(int picIndex, int coucheIndex)
	{
		public static Point2i getIndexRange(@NotNull List<PossibleSegment> membres)
		{
			int indMin = Integer.MAX_VALUE;
			int indMax = Integer.MIN_VALUE;
			for (PossibleSegment membre : membres)
			{
				int ind = membre.picIndex();
				if (ind < indMin) indMin = ind;
				if (ind > indMax) indMax = ind;
			}
			return new Point2i(indMin, indMax);
		}
	}

}
