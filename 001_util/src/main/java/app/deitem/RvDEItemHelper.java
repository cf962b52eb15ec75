/*
 * Provides static helpers for displayable items. They parse and join "tag:value" parameter
 * strings, decide whether a volume should be drawn in detail for a panel's point of view, build
 * Java 3D line, point and surface shapes, create extruded volumes, turn mouse motion into
 * constrained moves or scale ratios, and sample items into a point cloud file. Each detail test
 * starts from the panel's point of view and its locator, then compares the volume with the locator
 * position (using the transition matrix between the two projects), site local areas or site
 * structure levels. The shape builders share one sequence: skip when drawing is limited to
 * selected or hovered items and this one is neither, pick a status with selected before hovered,
 * ask the canvas for an appearance and color, then build or delegate the geometry. No method keeps
 * state between calls.
 */
package app.deitem;

import algo.IRvVolume;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvRectangleCalculator;

import app.appstate.RvAppState;
import app.localarea.RvSiteLocalArea;
import app.localarea.RvSiteLocalAreaStructure;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import io.files.CloudFileFormat;
import io.project.IRvProject;

import java.awt.Color;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;

import pov.RvLocator;
import pov.RvPov;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tuples.Col3f;
import tuples.Matrices;
import tuples.Point3;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector2d;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.components.RvProgressBar;
import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox;
import util.gen.RvPointCloudSimulator;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilModel3D;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanel;
import view.gen.RvPickRayParam;

/**
 * Holds only static methods and has no fields, so calls share nothing except what the passed
 * objects and the current project manager provide.
 */
public class RvDEItemHelper {


	/**
	 * Splits strParams into entries on strDelim, then each entry on strAssign. The first piece,
	 * trimmed, becomes the tag and the rest becomes the value. For example "a:1, b:x:y" gives tag
	 * a with value 1 and tag b with value x:y. An entry with no strAssign is stored with a null
	 * value. Both separators are read as regular expressions by String.split, which also drops
	 * trailing empty pieces.
	 */
	@NotNull
	public static RvConfigurationManager parseItemParameters(String strParams, String strAssign,
			String strDelim) {
		RvConfigurationManager paramMgr = new RvConfigurationManager();

		String[] tmpSplit = strParams.split(strDelim);

		for (int i = 0; i < tmpSplit.length; i++) {
			String[] tmpSplit2 = tmpSplit[i].split(strAssign);

			String tag = tmpSplit2[0].trim();
			String val = null;
			if (tmpSplit2.length > 1) {
				val = tmpSplit2[1];
				// Puts back the separator that split consumed, so a value that itself contains
				// strAssign, such as 12:30, survives whole.
				for (int j = 2; j < tmpSplit2.length; j++)
					val += strAssign + tmpSplit2[j];
				val = val.trim();
			}
			paramMgr.setConfigurationItem(tag, val);
		}

		return paramMgr;
	}

	/**
	 * Uses ":" between tag and value and "," between entries, the same defaults as
	 * concatItemParameters.
	 */
	@NotNull
	public static RvConfigurationManager parseItemParameters(String strParams) {
		return parseItemParameters(strParams, ":", ",");
	}


	/**
	 * Reverses parseItemParameters by writing each entry as key, strAssign, value. With the
	 * defaults, entries a=1 and b=2 give a:1,b:2. Keys and values are cast to String, and entries
	 * appear in whatever order getiterableSet iterates.
	 */
	public static String concatItemParameters(RvConfigurationManager paramMgr,
			String strAssign, String strDelim) {
		StringBuilder strParam = new StringBuilder(50);

		int i = 0;
		Set<Map.Entry<Object, Object>> set = paramMgr.getiterableSet();

		for (Map.Entry<Object, Object> pair : set) {
			strParam.append((String) pair.getKey() + strAssign + (String) pair.getValue());

			// i counts the delimiters written so far. Once it reaches size - 1 no more are added,
			// so with three entries two delimiters are written and none follows the last entry.
			if (i < set.size() - 1) {
				i++;
				strParam.append(strDelim);
			}
		}

		return strParam.toString();
	}

	public static String concatItemParameters(RvConfigurationManager paramMgr) {
		return concatItemParameters(paramMgr, ":", ",");
	}


	/**
	 * Chooses a detail test from the panel's displayDetailedCriteria. The nearest-levels mode is
	 * checked first and does not need local areas. Otherwise, when the site has a non-empty local
	 * area structure, the volume must pass the planar distance test and then, for the two
	 * local-area modes, the matching area test. Any other mode passes once the distance test is
	 * met. With no local areas, the plain distance test decides. A panel without a point of view,
	 * or a point of view without a locator, gives false before any test runs.
	 */
	public static boolean fulfilsDisplayDetailedCriteria(IRvVolume aVolume,
			IRvProject fromThisProject,
			RvPanel panel,
			double distanceThreshold)
	{
		RvPov pov = panel.canvas().getPointOfView();
		if (pov == null)
			return false;
		RvLocator locatorAttachedToPov = pov.usedLocator();
		if (locatorAttachedToPov == null)
			return false;
		// A null project or a missing site structure leaves siteLocalAreaStructure null, which
		// routes to the plain distance test below.
		RvSiteStructure siteStructure = fromThisProject != null ? fromThisProject.getSiteStructure() : null;
		RvSiteLocalAreaStructure siteLocalAreaStructure = siteStructure != null ? siteStructure.getSiteLocalAreaStructure() : null;

		if (panel.displayDetailedCriteria == RvPanel.DisplayCriteria.DISPLAY_NEAREST_LEVELS_WITH_PLANAR_DISTANCE_THRESHOLD)
			return fulfilsDisplayDetailedCriteria_nearestLevelsWithPlanarDistanceThreshold(aVolume, fromThisProject, panel, distanceThreshold);
		else if (siteLocalAreaStructure != null && !siteLocalAreaStructure.isEmpty())
		{
			if (!fulfilsDisplayDetailedCriteria_planarDistanceThreshold(aVolume, fromThisProject, panel, distanceThreshold))
				return false;

			if (panel.displayDetailedCriteria == RvPanel.DisplayCriteria.DISPLAY_ATTACHED_SITE_LOCAL_AREAS)
				return fulfilsDisplayDetailedCriteria_attachedSiteLocalAreas(aVolume, fromThisProject, panel);
			else if (panel.displayDetailedCriteria == RvPanel.DisplayCriteria.DISPLAY_NEAREST_SITE_LOCAL_AREAS)
				return fulfilsDisplayDetailedCriteria_nearestSiteLocalAreas(aVolume, fromThisProject, panel);
			// Modes other than the two area modes accept the volume once it is within the planar
			// threshold.
			return true;
		}
		else
		{
			return fulfilsDisplayDetailedCriteria_distanceThreshold(aVolume, fromThisProject, panel, distanceThreshold);
		}
	}

	/**
	 * Measures the volume's approximate distance to the locator position, passing the matrix the
	 * current project manager gives for the locator's project and fromThisProject. A null volume,
	 * point of view or locator gives false.
	 */
	public static boolean fulfilsDisplayDetailedCriteria_distanceThreshold(IRvVolume aVolume,
			IRvProject fromThisProject,
			RvPanel panel,
			double distanceThreshold) {
		if (aVolume == null)
			return false;
		RvLocator locatorAttachedToPov = null;
		RvPov pov = panel.canvas().getPointOfView();
		if (pov != null)
			locatorAttachedToPov = pov.usedLocator();
		if (locatorAttachedToPov == null)
			return false;

		Matrices.Mat4d mat =
				RvProjectManager.getCurrent().getTransitionMatrixFast(locatorAttachedToPov.getRelatedProject(),
						fromThisProject);
		// The comparison is strict: with a threshold of 50, a volume at distance exactly 50 is not
		// shown in detail.
		if (aVolume.distanceToApprox(locatorAttachedToPov.position(), mat) < distanceThreshold)
			return true;

		return false;
	}

	/**
	 * Works like the distance test above but measures with planarDistanceToItem instead of
	 * distanceToApprox, again with a strict threshold.
	 */
	public static boolean fulfilsDisplayDetailedCriteria_planarDistanceThreshold(IRvVolume aVolume,
			IRvProject fromThisProject,
			RvPanel panel,
			double distanceThreshold) {
		if (aVolume == null)
			return false;
		RvLocator locatorAttachedToPov = null;
		RvPov pov = panel.canvas().getPointOfView();
		if (pov != null)
			locatorAttachedToPov = pov.usedLocator();
		if (locatorAttachedToPov == null)
			return false;

		Matrices.Mat4d mat =
				RvProjectManager.getCurrent().getTransitionMatrixFast(locatorAttachedToPov.getRelatedProject(),
						fromThisProject);
		if (aVolume.planarDistanceToItem(locatorAttachedToPov.position(), mat) < distanceThreshold)
			return true;

		return false;
	}

	/**
	 * True when the volume roughly overlaps any site local area attached to the locator of the
	 * panel's point of view. The site structure and its local area structure must exist, but only
	 * the locator's own list of areas is searched. An empty list gives false.
	 */
	public static boolean fulfilsDisplayDetailedCriteria_attachedSiteLocalAreas(IRvVolume aVolume,
			IRvProject fromThisProject,
			RvPanel panel) {
		if (aVolume == null)
			return false;
		RvSiteStructure siteStructure = fromThisProject != null ? fromThisProject.getSiteStructure() : null;
		if (siteStructure == null)
			return false;
		RvPov pov = null;
		RvLocator locatorAttachedToPov = null;
		pov = panel.canvas().getPointOfView();
		if (pov != null)
			locatorAttachedToPov = pov.usedLocator();
		if (locatorAttachedToPov == null)
			return false;
		RvSiteLocalAreaStructure areaStruct = siteStructure.getSiteLocalAreaStructure();
		if (areaStruct == null)
			return false;
		List<RvSiteLocalArea> areasAttachedToThisLocator = locatorAttachedToPov.getAttachedSiteLocalAreas();
		if (areasAttachedToThisLocator == null)
			return false;

		for (RvSiteLocalArea area : areasAttachedToThisLocator)
		{
			if (intersectsRoughly(aVolume, area))
				return true;
		}
		return false;
	}

	/**
	 * Works like the attached-area test, but each attached area's neighbors are tried as well, so
	 * a volume lying in an area next to the locator's area still passes. Areas are tried in list
	 * order and the first overlap returns true.
	 */
	public static boolean fulfilsDisplayDetailedCriteria_nearestSiteLocalAreas(IRvVolume aVolume,
			IRvProject fromThisProject,
			RvPanel panel) {
		if (aVolume == null)
			return false;
		RvSiteStructure siteStructure = fromThisProject != null ? fromThisProject.getSiteStructure() : null;
		if (siteStructure == null)
			return false;
		RvPov pov = null;
		RvLocator locatorAttachedToPov = null;
		pov = panel.canvas().getPointOfView();
		if (pov != null)
			locatorAttachedToPov = pov.usedLocator();
		if (locatorAttachedToPov == null)
			return false;
		RvSiteLocalAreaStructure areaStruct = siteStructure.getSiteLocalAreaStructure();
		if (areaStruct == null)
			return false;
		List<RvSiteLocalArea> areasAttachedToThisLocator = locatorAttachedToPov.getAttachedSiteLocalAreas();
		if (areasAttachedToThisLocator == null)
			return false;

		for (RvSiteLocalArea area : areasAttachedToThisLocator)
		{
			if (intersectsRoughly(aVolume, area))
				return true;
			if (area.getNeighbors() != null)
				for (RvSiteLocalArea neighbor : area.getNeighbors())
				{
					if (intersectsRoughly(aVolume, neighbor))
						return true;
				}
		}
		return false;
	}

	/**
	 * Shows a volume in detail only when two things hold. First, the level that holds the panel's
	 * point-of-view node must lie within one level of the levels the volume's bounding box
	 * overlaps. Second, the volume must be within the planar threshold. Levels are the nodes of
	 * the site tree that have point-of-view items and a valid bounding box, ordered by the minimum
	 * y of that box.
	 */
	public static boolean fulfilsDisplayDetailedCriteria_nearestLevelsWithPlanarDistanceThreshold(IRvVolume aVolume,
			IRvProject fromThisProject,
			RvPanel panel, double displayDistanceThreshold) {
		if (aVolume == null)
			return false;
		RvSiteStructure siteStructure = fromThisProject != null ? fromThisProject.getSiteStructure() : null;
		if (siteStructure == null)
			return false;
		RvPov pov = null;
		RvLocator locatorAttachedToPov = null;
		pov = panel.canvas().getPointOfView();
		if (pov != null)
			locatorAttachedToPov = pov.usedLocator();
		if (locatorAttachedToPov == null)
			return false;

		// The panel's level is the parent of the point-of-view node tied to the locator. If either
		// node is missing, the volume is rejected.
		RvSiteStructurePov povnodeRelatedToPanel = siteStructure.getPovNodeByLocator(locatorAttachedToPov);
		RvSiteStructureNode leNiveauAttacheAuPanel =
				povnodeRelatedToPanel != null ? povnodeRelatedToPanel.getParent() : null;
		if (leNiveauAttacheAuPanel == null)
			return false;

		RvBoundingBox bb = aVolume.getBoundingBox();
		if (!RvBoundingBox.isValid(bb))
			return false;
		// Three parallel lists hold the levels, their bottom altitudes and whether the volume box
		// overlaps each one. Inserting into all three at the same index keeps every flag next to
		// its node even after later insertions shift it. altiRange is an array so that the lambda
		// can update it.
		List<RvSiteStructureNode> altitudeSortedNodes = new ArrayList<RvSiteStructureNode>();
		List<Double> altitudes = new ArrayList<Double>();
		List<Boolean> intersectingNodeFlags = new ArrayList<Boolean>();
		final double[] altiRange = new double[2];
		altiRange[0] = Double.POSITIVE_INFINITY;
		altiRange[1] = Double.NEGATIVE_INFINITY;
		siteStructure.getRoot().forAllNodesRecursiveIncludingMe(node -> {
			RvBoundingBox nodeBB = node.getBoundingBox();
			if (node.nbPointOfViewItems() > 0 &&
					RvBoundingBox.isValid(nodeBB))
			{
				int index = -1;
				double alti = nodeBB.min().y;
				if (altitudeSortedNodes.size() != 0)
				{
					// Insertion sort during the tree walk: a node goes before the first level with
					// a strictly higher bottom y, so equal altitudes keep visit order. Example:
					// with altitudes 0 and 6 already stored, a node at 3 is inserted at index 1,
					// giving 0, 3, 6.
					for (int i = 0; i < altitudes.size(); i++)
					{
						double altiSorted = altitudes.get(i);
						if (alti < altiSorted)
						{
							index = i;
							break;
						}
					}
					if (index != -1)
					{
						altitudeSortedNodes.add(index, node);
						altitudes.add(index, alti);
						intersectingNodeFlags.add(index, false);
					}
					else
					{
						altitudeSortedNodes.add(node);
						altitudes.add(alti);
						intersectingNodeFlags.add(false);
						index = altitudeSortedNodes.size() - 1;
					}
				}
				else
				{
					altitudeSortedNodes.add(node);
					altitudes.add(alti);
					intersectingNodeFlags.add(false);
					index = 0;
				}
				// When the level is added at the end, index points at the last position so its flag is set here.
				if (bb.intersects_raw(nodeBB) && index != -1)
				{
					intersectingNodeFlags.set(index, true);
					if (alti < altiRange[0]) altiRange[0] = alti;
					if (alti > altiRange[1]) altiRange[1] = alti;
				}
			}
			return true;
		});

		// Finds the lowest and highest sorted positions whose level overlaps the volume. If none
		// overlap, both sentinels remain and the volume is rejected.
		int intersectLowerIndex = Integer.MAX_VALUE;
		int intersectHigherIndex = Integer.MIN_VALUE;
		for (int i = 0; i < intersectingNodeFlags.size(); i++)
		{
			if (intersectingNodeFlags.get(i) == true)
			{
				if (i < intersectLowerIndex) intersectLowerIndex = i;
				if (i > intersectHigherIndex) intersectHigherIndex = i;
			}
		}
		if (intersectLowerIndex == Integer.MAX_VALUE || intersectHigherIndex == Integer.MIN_VALUE)
			return false;
		// The panel's level is absent from the sorted list when the walk skipped it, and then the
		// volume is rejected.
		int panelNodeIndex = altitudeSortedNodes.indexOf(leNiveauAttacheAuPanel);
		if (panelNodeIndex == -1)
			return false;

		// Allows one level of margin on each side. Example: if the volume overlaps sorted levels 2
		// to 3, a panel on level 1, 2, 3 or 4 goes on to the distance test, while level 0 or 5
		// fails.
		if (panelNodeIndex >= intersectLowerIndex - 1 && panelNodeIndex <= intersectHigherIndex + 1)
		{
			Matrices.Mat4d mat =
					RvProjectManager.getCurrent().getTransitionMatrixFast(locatorAttachedToPov.getRelatedProject(),
							fromThisProject);
			if (aVolume.planarDistanceToItem(locatorAttachedToPov.position(), mat) < displayDistanceThreshold)
				return true;
		}
		return false;
	}

	/**
	 * Cheap overlap test that checks the area geometry against the volume's bounding box with
	 * intersects_raw instead of exact shapes. A missing geometry, or an absent or invalid box,
	 * counts as no overlap.
	 */
	private static boolean intersectsRoughly(IRvVolume aVolume, RvSiteLocalArea area) {
		if (aVolume == null) return false;
		RvDEItem geom = area.getGeometry();
		if (geom == null) return false;

		RvBoundingBox itemBB = aVolume.getBoundingBox();
		if (itemBB == null) return false;

		if (!itemBB.isValid()) return false;


		return geom.intersects_raw(aVolume.getBoundingBox());
	}


	/**
	 * Builds a colored segment through getShapeLineAsLineArray and attaches it to bg. Nothing is
	 * added when that returns null, which happens when drawing is limited to selected or hovered
	 * items and this one is neither.
	 */
	public static void createLineAsLineArray(Group bg, double P1x, double P1y, double P1z, double P2x, double P2y,
			double P2z, Color basisColor, String paramDrawStyle, boolean bSetPickable, float epsilon,
			boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas, boolean isSelected, boolean isHovered,
			boolean isAssemblyPart, String behaviorType) {
		Shape3D shp = getShapeLineAsLineArray(P1x, P1y, P1z, P2x, P2y, P2z, basisColor, paramDrawStyle, bSetPickable,
				epsilon, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, isAssemblyPart, behaviorType);
		if (shp != null) bg.addChild(shp);
	}

	/**
	 * Unpacks the two points as doubles and passes them to the coordinate version.
	 */
	public static Shape3D getShapeLineAsLineArray(@NotNull Point3 P1, @NotNull Point3 P2, Color basisColor,
			String paramDrawStyle, boolean bSetPickable, float epsilon, boolean bOnlyIfSelectedOrHovered,
			RvCanvas3D canvas, boolean isSelected, boolean isHovered, boolean isAssemblyPart, String behaviorType) {
		return getShapeLineAsLineArray(P1.xd(), P1.yd(), P1.zd(), P2.xd(), P2.yd(), P2.zd(), basisColor, paramDrawStyle,
				bSetPickable, epsilon, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, isAssemblyPart,
				behaviorType);
	}

	/**
	 * When both flags are set, selected wins over hovered. The canvas supplies the appearance for
	 * this status, draw style, behavior type and assembly flag, and gives the line color for that
	 * appearance. RvUtilModel3D then builds the segment using epsilon and the pickable flag.
	 */
	private static Shape3D getShapeLineAsLineArray(double P1x, double P1y, double P1z, double P2x, double P2y,
			double P2z, Color basisColor, String paramDrawStyle, boolean bSetPickable, float epsilon,
			boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas, boolean isSelected, boolean isHovered,
			boolean isAssemblyPart, String behaviorType) {
		if (bOnlyIfSelectedOrHovered && !isSelected && !isHovered)
			return null;

		RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
		if (isSelected) status = RvAppState.ElementStatus.SELECTED;
		else if (isHovered) status = RvAppState.ElementStatus.HOVERED;

		Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, isAssemblyPart, null,
				basisColor,
				canvas, false);

		Col3f col = RvCanvas3D.getLineColor(status, paramDrawStyle, basisColor, app, canvas);

		Shape3D shp = RvUtilModel3D.getSegmentShape(P1x, P1y, P1z, P2x, P2y, P2z, col, epsilon, app, bSetPickable);

		return shp;
	}

	/**
	 * Null endpoints are ignored and nothing is added.
	 */
	public static void createLineAsLineArray(Group bg, Point3f P1, Point3f P2, Color basisColor, String paramDrawStyle,
			boolean bSetPickable, float epsilon, boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas,
			boolean isSelected, boolean isHovered, boolean isAssemblyPart, String behaviorType) {
		if (P1 == null || P2 == null) return;
		createLineAsLineArray(bg, P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, basisColor, paramDrawStyle, bSetPickable, epsilon,
				bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, isAssemblyPart, behaviorType);

	}


	/**
	 * Builds a polyline with zero offsets. It needs at least two vertices, otherwise nothing is
	 * added to bg.
	 */
	public static void createLinesAsLineArray(Group bg, List<?> vertices, Color basisColor, String paramDrawStyle,
			boolean bJoinExtremities, boolean bSetPickable, float epsilon, boolean bOnlyIfSelectedOrHovered,
			RvCanvas3D canvas, boolean isSelected, boolean isHovered, boolean isAssemblyPart, String behaviorType) {
		Shape3D shp = getShapeLinesAsLineArray(vertices, 0, 0, 0, basisColor, paramDrawStyle, bJoinExtremities,
				bSetPickable, epsilon, bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, isAssemblyPart,
				behaviorType);
		if (shp != null) bg.addChild(shp);
	}


	/**
	 * Takes a list of any point type that getPolylineShape accepts, and passes the offsets and
	 * bJoinExtremities through to it. Returns null for a null list, fewer than two vertices, or
	 * when drawing is limited to selected or hovered items and this one is neither.
	 */
	public static Shape3D getShapeLinesAsLineArray(List<?> vertices, double offsetX, double offsetY, double offsetZ,
			Color basisColor, String paramDrawStyle, boolean bJoinExtremities, boolean bSetPickable, float epsilon,
			boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas, boolean isSelected, boolean isHovered,
			boolean isAssemblyPart, String behaviorType) {
		if (vertices == null) return null;
		if (vertices.size() <= 1) return null;
		if (bOnlyIfSelectedOrHovered && !isSelected && !isHovered)
			return null;

		RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
		if (isSelected) status = RvAppState.ElementStatus.SELECTED;
		else if (isHovered) status = RvAppState.ElementStatus.HOVERED;

		Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, isAssemblyPart, null,
				basisColor,
				canvas, false);

		Col3f col = RvCanvas3D.getLineColor(status, paramDrawStyle, basisColor, app, canvas);

		Shape3D shp =
				RvUtilModel3D.getPolylineShape(vertices, offsetX, offsetY, offsetZ, bJoinExtremities, col, epsilon, app,
						bSetPickable);

		return shp;
	}


	/**
	 * Needs no canvas styling. It builds its own antialiased appearance with the given width and
	 * pattern, and uses col both as the material's ambient color and as the vertex color. Returns
	 * null for a null list or fewer than two vertices.
	 */
	public static Shape3D getShapeLinesAsLineArray(List<?> vertices, boolean bJoinExtremities, boolean bSetPickable,
			float epsilon, Col3f col, float lineWidth, int linePattern) {
		if (vertices != null && vertices.size() > 1) {
			LineAttributes la = new LineAttributes();
			la.setLineAntialiasingEnable(true);
			la.setLineWidth(lineWidth);
			la.setLinePattern(linePattern);
			Appearance app = new Appearance();
			app.setLineAttributes(la);
			Material m = new Material();
			m.setAmbientColor(col);
			app.setMaterial(m);
			Shape3D shp = RvUtilModel3D.getPolylineShape(vertices, 0, 0, 0, bJoinExtremities, col, epsilon, app,
					bSetPickable);
			return shp;
		}
		else
			return null;
	}

	/**
	 * Draws one segment as a cylinder held in a TransformGroup added to bg. The double endpoints
	 * are narrowed to float for createSegment3D.
	 */
	public static void createLineAsCylinder(Group bg, Point3d P1, Point3d P2, Color basisColor,
			float radius, int nbSubdivSection, float offset, String paramDrawStyle, boolean bSetPickable,
			boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas, boolean isSelected, boolean isHovered,
			boolean isAssemblyPart, String behaviorType) {
		if (bOnlyIfSelectedOrHovered && !isSelected && !isHovered)
			return;

		// Endpoints that coincide have a squared distance of zero and no direction for a cylinder,
		// so they are skipped.
		if (RvUtilGeom.distanceCarree(P1, P2) == 0) return;

		RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
		if (isSelected) status = RvAppState.ElementStatus.SELECTED;
		else if (isHovered) status = RvAppState.ElementStatus.HOVERED;

		Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, isAssemblyPart, null,
				basisColor,
				canvas, false);

		TransformGroup TG = RvUtilModel3D.createSegment3D(new Point3f(P1), new Point3f(P2), offset, radius,
				nbSubdivSection, app, bSetPickable);

		bg.addChild(TG);
	}


	/**
	 * Draws one cylinder per consecutive vertex pair. With bJoinExtremities, n equals the vertex
	 * count and the modulo wraps the last pair back to vertex 0. Example: four vertices give pairs
	 * 0-1, 1-2, 2-3 and, when joined, 3-0.
	 */
	public static void createLinesAsCylinders(Group bg, List<?> vertices, Color basisColor,
			float radius, int nbSubdivSection, float offset, String paramDrawStyle,
			boolean bJoinExtremities, boolean bSetPickable, boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas,
			boolean isSelected, boolean isHovered, boolean isAssemblyPart, String behaviorType) {

		if (bOnlyIfSelectedOrHovered && !isSelected && !isHovered)
			return;
		if (vertices == null) return;
		if (vertices.size() <= 1) return;

		// The parser reads each list element into the three-element array P. A null parser ends
		// the call with nothing drawn. A failed read stops at that segment, and cylinders already
		// added stay in bg.
		BiPredicate<Object, double[]> visitor = RvUtil.getPointParser(vertices);
		if (visitor == null) return;
		double[] P = new double[3];
		Point3d P1 = new Point3d(), P2 = new Point3d();

		int n = bJoinExtremities ? vertices.size() : (vertices.size() - 1);

		for (int i = 0; i < n; i++) {
			if (!visitor.test(vertices.get(i), P)) return;
			// P is reused for both reads, so its values are copied into P1 before the second read
			// overwrites it.
			P1.set(P);
			if (!visitor.test(vertices.get(((i + 1) % vertices.size())), P)) return;
			P2.set(P);
			createLineAsCylinder(bg, P1, P2, basisColor, radius, nbSubdivSection, offset, paramDrawStyle, bSetPickable,
					bOnlyIfSelectedOrHovered, canvas, isSelected, isHovered, isAssemblyPart, behaviorType);
		}
	}

	/**
	 * Adds one point-set shape colored by the current status. The index selectedVertexInd is
	 * passed along with a separate SELECTED_VERTEX color for that vertex. A null or empty list
	 * adds nothing.
	 */
	public static void createVerticesAsPoints(Group bg, List<Point3f> vertices, Color basisColor, int selectedVertexInd,
			String paramDrawStyle, boolean bSetPickable, boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas,
			boolean isSelected, boolean isHovered, boolean isAssemblyPart, String behaviorType) {
		if (bOnlyIfSelectedOrHovered && !isSelected && !isHovered)
			return;
		if (RvUtil.isNullOrEmpty(vertices)) return;

		RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
		if (isSelected) status = RvAppState.ElementStatus.SELECTED;
		else if (isHovered) status = RvAppState.ElementStatus.HOVERED;

		Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, isAssemblyPart, null,
				basisColor,
				canvas, false);

		Col3f col = RvCanvas3D.getPointColor(status, paramDrawStyle, basisColor, app, canvas);
		Col3f colSelectedVertex =
				RvCanvas3D.getPointColor(RvAppState.ElementStatus.SELECTED_VERTEX, paramDrawStyle, basisColor, app,
						canvas);

		Shape3D shp = RvUtilModel3D.getPointSetShape(vertices, selectedVertexInd, col, colSelectedVertex, app,
				bSetPickable);

		if (shp != null) bg.addChild(shp);
	}



	/**
	 * Fills the polygon by triangulating its vertices, and needs at least three. Unlike the line
	 * builders, it passes true as the last argument to getAppearanceInstance.
	 */
	public static void createSurface(Group bg, List<?> vertices, Color basisColor, String paramDrawStyle,
			boolean bSetPickable, boolean bOnlyIfSelectedOrHovered, RvCanvas3D canvas, boolean isSelected,
			boolean isHovered, boolean isAssemblyPart, String behaviorType) {

		if (bOnlyIfSelectedOrHovered && !isSelected && !isHovered)
			return;
		if (vertices == null) return;
		if (vertices.size() < 3) return;

		RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
		if (isSelected) status = RvAppState.ElementStatus.SELECTED;
		else if (isHovered) status = RvAppState.ElementStatus.HOVERED;

		Appearance app = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle, behaviorType, isAssemblyPart, null,
				basisColor,
				canvas, true);


		GeometryArray ga = RvGeometryManager.getTriangulatedPolygon(vertices);
		Shape3D shp;
		shp = new Shape3D();
		// Java 3D refuses new capability bits once a shape is live or compiled, so geometry read
		// access is granted before the shape is added.
		shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
		shp.setPickable(bSetPickable);
		shp.setAppearance(app);
		shp.setGeometry(ga);
		bg.addChild(shp);
	}


	/**
	 * Turns a surface line item into a volume of the given height in data units. The work is done
	 * in the item's inner system: vertices, holes and direction are taken there, and height is
	 * divided by the item's scale. The result is then moved back with the item's data matrix.
	 * Items flagged as rectangles, or hole-free polygons found rectangular within
	 * geometryTolerance, become a box; any other polygon becomes an extruded polygon. Returns null
	 * for a non-surface, fewer than three vertices or no polygon normal.
	 */
	public static RvDEItem createExtruded(RvLineItem surfaceItem, Vector3f extrudeRoughDirection,
			double height) {
		if (!surfaceItem.isSurface()) return null;
		RvProject project = surfaceItem.getRelatedProject();
		Matrices.Mat4f matToData = surfaceItem.getTransformationMatrixByRef();
		Matrices.Mat4f matToInner = surfaceItem.getTransformationMatrixInverseByRef();
		float scaleInnerToData = surfaceItem.getTransformationScale();
		List<Point3f> basisPolygonInner = surfaceItem.getCopyCalculatedVertices(true);
		List<RvArrayPoint3f> holesInner = surfaceItem.getHolesCopy(true);
		// Example: a height of 2.0 with an inner-to-data scale of 0.5 gives 4.0 inner units.
		double heightInner = height / scaleInnerToData;
		Vector3f extrudeRoughDirectionInner;

		extrudeRoughDirectionInner = null;
		// The rough direction is converted only when both it and the inverse matrix exist;
		// otherwise null reaches the extruded polygon. The box branch does not use it and builds
		// along the polygon normal.
		if (extrudeRoughDirection != null && matToInner != null) {
			extrudeRoughDirectionInner = new Vector3f(extrudeRoughDirection);
			matToInner.transform(extrudeRoughDirectionInner);
		}
		if (basisPolygonInner == null || basisPolygonInner.size() < 3) return null;
		Vector3d normalInner = RvAlgoPolygon.normaleAuPolygone(basisPolygonInner);
		if (normalInner == null) return null;
		RvDEItem item = null;
		boolean bIsRectangle = surfaceItem.isRectangle();
		if (!bIsRectangle) {
			bIsRectangle = RvUtil.isNullOrEmpty(holesInner) &&
					RvRectangleCalculator.isRectangle(basisPolygonInner, RvAlgoSettings.geometryTolerance);
		}
		if (bIsRectangle)
		{
			// The box axes follow edges 0-1 and 1-2. The center of the base is the midpoint of
			// diagonal 0-2, raised half the height along the normal. Example: a 4 by 2 rectangle
			// extruded by 3 gives half-sizes 2, 1 and 1.5, with the origin 1.5 from the base
			// center.
			Vector3f axisUInner = RvUtilGeom.vecteurUnitaire(basisPolygonInner.get(0), basisPolygonInner.get(1));
			Vector3f axisVInner = RvUtilGeom.vecteurUnitaire(basisPolygonInner.get(1), basisPolygonInner.get(2));
			RvCartesianSystem cartesian;
			Point3f centerBottomInner;
			double lengthUInner;
			double lengthVInner;

			centerBottomInner = RvUtilGeom.centre(basisPolygonInner.get(0), basisPolygonInner.get(2));

			lengthUInner = RvUtilGeom.distance(basisPolygonInner.get(0), basisPolygonInner.get(1));
			lengthVInner = RvUtilGeom.distance(basisPolygonInner.get(1), basisPolygonInner.get(2));

			cartesian = new RvCartesianSystem();
			cartesian.setAxis(axisUInner, axisVInner, true, true);
			cartesian.setOrigin(RvUtilGeom.additionne(centerBottomInner, normalInner, 0.5 * heightInner));
			item = RvGenericBoxItem.createBox(cartesian, project, 0.5 * lengthUInner, 0.5 * lengthVInner,
					0.5 * heightInner);
		}
		else
		{

			// Geometry is set before doneCreating_DUM is called, the same order createVolume uses.
			item = new RvGenericExtrudedPolygonItem(null, project);
			((RvGenericExtrudedPolygonItem) item).setGeometry_DUM(basisPolygonInner, holesInner,
					extrudeRoughDirectionInner,
					heightInner, true);
			item.doneCreating_DUM();
		}

		if (item != null) {
			item.applyTransform(matToData);
		}

		return item;
	}


	/**
	 * Builds a slab centered on the polygon. Each vertex is shifted halfThickness against the
	 * polygon normal to form the base, which is then extruded with height 2 * halfThickness and no
	 * direction given. Example: a halfThickness of 0.1 shifts each vertex by 0.1 and requests a
	 * height of 0.2. Returns null for fewer than three vertices or no normal.
	 */
	public static RvGenericExtrudedPolygonItem createVolume(List<Point3f> polygon, double halfThickness,
			RvProject refProject) {
		if (RvUtil.isNullOrEmpty(polygon) || polygon.size() < 3) return null;

		Vector3d n = RvAlgoPolygon.normaleAuPolygone(polygon);
		if (n == null) return null;

		List<Point3f> polyBase = new ArrayList<Point3f>();
		for (Point3f P : polygon) {
			Point3d Pbase = RvUtilGeom.additionne(P, n, -halfThickness);
			polyBase.add(new Point3f(Pbase));
		}

		RvGenericExtrudedPolygonItem extrudedPoly = new RvGenericExtrudedPolygonItem(null, refProject);
		extrudedPoly.setGeometry_DUM(polyBase, null, null, 2 * halfThickness, true);
		extrudedPoly.doneCreating_DUM();

		return extrudedPoly;
	}


	/**
	 * Rejects a null item or endpoint, then passes the coordinates as doubles.
	 */
	public static LineArray getSegmentGeometry(RvDEItem item, Point3d P1, Point3d P2, String paramDrawStyle,
			RvCanvas3D canvas) {
		if (item == null) return null;
		if (P1 == null || P2 == null) return null;
		return getSegmentGeometry(item, P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, paramDrawStyle, canvas);
	}

	/**
	 * Float version; it also rejects a null item or endpoint before passing the coordinates on.
	 */
	public static LineArray getSegmentGeometry(RvDEItem item, Point3f P1, Point3f P2, String paramDrawStyle,
			RvCanvas3D canvas) {
		if (item == null) return null;
		if (P1 == null || P2 == null) return null;
		return getSegmentGeometry(item, P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, paramDrawStyle, canvas);
	}

	/**
	 * Builds a two-vertex LineArray in the item's own style. The status is SELECTED when the item
	 * belongs to the current selection and HOVERED otherwise. The behavior type comes from the
	 * canvas panel when a canvas is given. Both vertices get the same color, and coordinates are
	 * narrowed to float.
	 */
	public static LineArray getSegmentGeometry(RvDEItem item, double P1x, double P1y, double P1z, double P2x,
			double P2y, double P2z, String paramDrawStyle, RvCanvas3D canvas) {
		if (item == null) return null;


		RvAppState.ElementStatus status = RvAppState.ElementStatus.UNSELECTED;
		boolean bIsSelected = item.belongsToCurrentSelection();
		status = bIsSelected ? RvAppState.ElementStatus.SELECTED : RvAppState.ElementStatus.HOVERED;

		Appearance appLine = RvCanvas3D.getAppearanceInstance(status, paramDrawStyle,
				item.getBehaviorType(canvas != null ? canvas.panel() : null), false, null,
				item.getBasisColor(),
				canvas, false);

		Col3f col = RvCanvas3D.getLineColor(status, paramDrawStyle, item.getBasisColor(), appLine, canvas);

		Point3f[] points = new Point3f[2];
		points[0] = new Point3f((float) P1x, (float) P1y, (float) P1z);
		points[1] = new Point3f((float) P2x, (float) P2y, (float) P2z);
		Col3f[] colors = new Col3f[2];
		colors[0] = new Col3f(col);
		colors[1] = new Col3f(col);


		// All read and write capabilities are set before the array is returned, because Java 3D
		// does not allow them to be changed once the geometry is live or compiled. This lets
		// holders of the array update its coordinates and colors later and lets it take part in
		// picking.
		LineArray lArray = new LineArray(2, LineArray.COORDINATES | LineArray.COLOR_3);
		lArray.setCapability(LineArray.ALLOW_COORDINATE_READ);
		lArray.setCapability(LineArray.ALLOW_COORDINATE_WRITE);
		lArray.setCapability(LineArray.ALLOW_COLOR_READ);
		lArray.setCapability(LineArray.ALLOW_COLOR_WRITE);
		lArray.setCapability(LineArray.ALLOW_COUNT_READ);
		lArray.setCapability(LineArray.ALLOW_COUNT_WRITE);
		lArray.setCapability(LineArray.ALLOW_REF_DATA_READ);
		lArray.setCapability(LineArray.ALLOW_REF_DATA_WRITE);
		lArray.setCapability(LineArray.ALLOW_TEXCOORD_READ);
		lArray.setCapability(LineArray.ALLOW_TEXCOORD_WRITE);
		lArray.setCapability(LineArray.ALLOW_INTERSECT);
		lArray.setCapability(LineArray.ALLOW_FORMAT_READ);
		lArray.setCoordinates(0, points);
		lArray.setColors(0, colors);


		return lArray;
	}








	/**
	 * Moves a point within the plane through pivot with the given normal. A pick ray is built from
	 * the two mouse positions, and the result is where that ray from the eye along
	 * clickedDirection meets the plane. Returns null when intersectionDroitePlan finds no
	 * intersection.
	 */
	public static Point3f moveInPlane(Point3f pivot, Vector3f normal, Point2d mousePosition, Point2d mousePositionPivot,
			RvCanvas3D srcCanvas, IRvProject refProject)
	{
		RvPickRayParam pickRayParam =
				new RvPickRayParam(srcCanvas, mousePositionPivot, mousePosition, refProject);

		Point3d inter = RvUtilGeom
				.intersectionDroitePlan(pivot.x, pivot.y, pivot.z, normal.x, normal.y, normal.z,
				pickRayParam.eye.x, pickRayParam.eye.y, pickRayParam.eye.z, pickRayParam.clickedDirection.x,
				pickRayParam.clickedDirection.y, pickRayParam.clickedDirection.z);
		Point3f nouvellesCoordonnees = inter != null ? new Point3f(inter) : null;


		return nouvellesCoordonnees;
	}

	/**
	 * Keeps a drag on the line through pivot along axis. The axis is projected onto the image
	 * plate, the mouse point is projected onto that screen axis, and the resulting pixel is turned
	 * back into a 3D point. A view line through that point is intersected with the axis line, and
	 * the intersection is finally projected onto the axis from pivot.
	 */
	public static Point3f moveAlongAxis(Point3f pivot, Vector3f axis, Point2d mousePosition, Point2d mousePositionPivot,
			RvCanvas3D srcCanvas, IRvProject refProject)
	{
		RvPickRayParam pickRayParamInDataSys =
				new RvPickRayParam(srcCanvas, mousePositionPivot, mousePosition, refProject);

		Point2d P1pix = srcCanvas.getImagePlateCoordinates(pivot, refProject);
		Point2d P2pix = srcCanvas.getImagePlateCoordinates(RvUtilGeom.additionne(pivot, axis), refProject);
		Point2d Ppix = srcCanvas.getImagePlateCoordinates(pickRayParamInDataSys.getPointAt(), refProject);
		// scalProj is the signed pixel distance along the normalized screen axis. Example: with
		// the axis pointing right on screen and the mouse 10 px right and 5 px down of the pivot,
		// the projected pixel lies 10 px right of the pivot.
		Vector2d axisPix = new Vector2d(P2pix.x - P1pix.x, P2pix.y - P1pix.y);
		axisPix.normalize();
		Vector2d P1PProjImagePlate = new Vector2d(Ppix.x - P1pix.x, Ppix.y - P1pix.y);
		double scalProj = RvUtilGeom.produitScalaire(P1PProjImagePlate, axisPix);
		Point2d projectedPointProjImagePlate = new Point2d();
		projectedPointProjImagePlate.x = P1pix.x + scalProj * axisPix.x;
		projectedPointProjImagePlate.y = P1pix.y + scalProj * axisPix.y;

		// The cast truncates the projected pixel to whole pixels before getMousePointAt rebuilds a
		// 3D point from it.
		Point3d projectedPointInDataSys =
				srcCanvas.getMousePointAt((int) projectedPointProjImagePlate.x, (int) projectedPointProjImagePlate.y, refProject);

		Point3f unPointDeLaDroite1 = pivot;
		Vector3f directionDeLaDroite1 = axis;
		Point3d unPointDeLaDroite2 = pickRayParamInDataSys.eye;
		Vector3d directionDeLaDroite2;
		// In orthographic mode all view rays are parallel, so the pick direction is used as is. In
		// perspective the line runs from the eye through the point rebuilt from the projected
		// pixel.
		switch (srcCanvas.projectionMode())
		{
			case ORTHOGRAPHIC:
				directionDeLaDroite2 = new Vector3d(pickRayParamInDataSys.clickedDirection);
				break;
			case PERSPECTIVE:
			default:
				directionDeLaDroite2 =
						new Vector3d(projectedPointInDataSys.x - unPointDeLaDroite2.x, projectedPointInDataSys.y -
								unPointDeLaDroite2.y,
										projectedPointInDataSys.z - unPointDeLaDroite2.z);

				break;
		}

		directionDeLaDroite2.normalize();
		Point3d inter = RvUtilGeom
				.intersectionDroiteDroite(unPointDeLaDroite1, directionDeLaDroite1, unPointDeLaDroite2,
						directionDeLaDroite2, false);

		// A failed intersection, or an unusable offset from pivot, returns null instead of a
		// point.
		if (RvUtil.isSomethingWrongWith(inter)) {
			return null;
		}

		Vector3d P1Inter =
				new Vector3d(inter.x - unPointDeLaDroite1.x, inter.y - unPointDeLaDroite1.y, inter.z - unPointDeLaDroite1.z);
		if (RvUtil.isSomethingWrongWith(P1Inter)) {
			return null;
		}

		// Keeps only the part of pivot-to-intersection that lies along the axis. Example: with
		// unit axis (1, 0, 0) and an offset of (3, 4, 0), scal is 3 and the result is pivot moved
		// 3 along x.
		double scal = RvUtilGeom.produitScalaire(P1Inter, directionDeLaDroite1);
		Point3f nouvellesCoordonnees = new Point3f();
		nouvellesCoordonnees.x = (float) (unPointDeLaDroite1.x + scal * directionDeLaDroite1.x);
		nouvellesCoordonnees.y = (float) (unPointDeLaDroite1.y + scal * directionDeLaDroite1.y);
		nouvellesCoordonnees.z = (float) (unPointDeLaDroite1.z + scal * directionDeLaDroite1.z);


		return nouvellesCoordonnees;
	}




	/**
	 * Returns the ratio of the new to the original distance from center for a corner dragged along
	 * the line from center to corner. Both mouse rays, current and at the pivot press, are taken
	 * in data coordinates and each is intersected with that line. The shift between the two hits
	 * is projected onto the line direction and applied to pivotCorner. Example: a corner 2 from
	 * center whose hit moves 1 away from center gives 3 / 2 = 1.5. Returns -1 when the pivot ray
	 * has no intersection.
	 */
	public static double getScaleToApply(int mouseX, int mouseY, int mousePosPivotX, int mousePosPivotY,
			RvCanvas3D srcCanvas, Point3d pivotCorner, Point3d center, IRvProject myProject) {

		Point3d mousePointAtInDataSys = new Point3d();
		Point3d mousePivotPointAtInDataSys = new Point3d();
		Vector3d mouseDirectionInDataSys = new Vector3d();
		Vector3d mouseDirectionPivotInDataSys = new Vector3d();

		RvCanvas3DSupportFields supportFields;

		supportFields = srcCanvas.getSupportFields(myProject);
		supportFields.getMouseInfoInDataSystem(mouseX, mouseY, mousePosPivotX, mousePosPivotY, myProject,
				mousePointAtInDataSys, mousePivotPointAtInDataSys, mouseDirectionInDataSys,
				mouseDirectionPivotInDataSys);

		Vector3d pivotCornerDirection = RvUtilGeom.vecteurUnitaire(pivotCorner, center);
		double pivotLength = RvUtilGeom.distance(pivotCorner, center);
		Point3d pivotInter = RvUtilGeom.intersectionDroiteDroite(mousePivotPointAtInDataSys,
				mouseDirectionPivotInDataSys, center, pivotCornerDirection, false);
		if (pivotInter == null) {
			return -1;
		}
		Point3d currentInter = RvUtilGeom.intersectionDroiteDroite(mousePointAtInDataSys, mouseDirectionInDataSys,
				center, pivotCornerDirection, false);
		Vector3d translationProposition = RvUtilGeom.vecteur(pivotInter, currentInter);
		double scal = RvUtilGeom.produitScalaire(translationProposition, pivotCornerDirection);
		Point3d newCorner = RvUtilGeom.additionne(pivotCorner, pivotCornerDirection, scal);
		double newLength = RvUtilGeom.distance(newCorner, center);
		// newLength is a distance, so the ratio cannot be negative even if the corner is dragged
		// past center.
		double ratio = newLength / pivotLength;
		return ratio;
	}


	/**
	 * Samples the items into an XYZ point cloud named pointCloudFileNameNoExtension plus the
	 * format's main extension, inside destFolder. All items feed one simulator that uses
	 * voxelSize, coordPrecision, the greyscale flag and conditionToApply. Returns null for an
	 * empty or null item list or a null folder.
	 */
	public static Path simulateToPointCloud(List<RvDEItem> items,
																	Predicate<IRvSpatialIndexingRecord> conditionToApply,
																	Path destFolder,
																	String pointCloudFileNameNoExtension, double voxelSize,
																	double coordPrecision, boolean bGreyscale,
																	RvProgressBar progressBar,
																	double progressRange) {
		if (RvUtil.isNullOrEmpty(items) || destFolder == null) return null;
		CloudFileFormat formatExport = CloudFileFormat.XYZ;
		Path pathOut = destFolder.resolve(pointCloudFileNameNoExtension + "." + formatExport.getExtensionMain());
		RvPointCloudSimulator simulator = new RvPointCloudSimulator(pathOut, formatExport, voxelSize,
				coordPrecision,
				bGreyscale, new Random());
		simulator.setConditionToApply(conditionToApply);
		// Each item gets an equal share of the progress range. Example: a range of 100 over 4
		// items gives 25 per item.
		double progressRangePerItem = progressRange / (double) items.size();
		for (RvDEItem item : items)
			item.simulateToPointCloud(simulator, progressBar, progressRangePerItem);
		// finish runs only after every item has been sampled. An exception from it is logged
		// rather than thrown, and the simulator's path is still returned.
		try {
			simulator.finish();
		} catch (Exception e) {
			Rvlog.logger.error("error in simulateToPointCloud");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return simulator.getPointCloudPath();
	}
}
