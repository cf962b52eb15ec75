package beltatra;
import algo.octree.RvModel3DOctree;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import event.RvContextMenuEvent;

import inout.Export_import_Objects;

import io.LocSourceType;
import io.files.GroupFileFormat;
import io.project.IRvProject;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;

import planning.RvMy4DModule;
import pov.RvLocator;

import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Reflect;

import tuples.Matrices;
import tuples.Points;
import util.RvMutable;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvMenuItem;
import util.components.popup.RvMenuItemGroup;
import util.components.popup.RvPopupMenuHelper;
import util.components.popup.Separator;
import util.gen.RvUtil;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.Feature;
import util.picking.RvPickPointInfo;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

public class ContextualMenuManager extends RvContextualMenuManager {
	/**
	 * Adds the recursive CSV export of points of view only when a site structure node is given.
	 */
	private void createEntryExportPovCSV(List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode nodeLevel) {
		if (nodeLevel != null){
			{
				// No CSV export entry is offered on touch screens.
				if (Feature.TOUCH_SCREEN.isAvailable()) return;
			}
			RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.handlerExportCSV");
			IRvMenuItem menuItem = new RvMenuItem( tr, false
			,
			                                          "icons/toolbar/managerExportCSV"
			,
			                                          () -> Export_import_Objects.exportPovsRecursively (
			GroupFileFormat.CSV, nodeLevel, tr));

			contextualMenuItems.add(menuItem);
		}
	}

	/**
	 * Looked up by name through reflection, so the method name must stay in this form.
	 */
	@Reflect
	public List<IRvMenuItem> getContextualMenuItems_RvSiteStructurePov(@NotNull RvContextMenuEvent e) {
		RvSiteStructurePov sspov = (RvSiteStructurePov) e.prov();
		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		sspov.addPOVEntries(contextualMenuItems,true);
		return contextualMenuItems;
	}

	public void getContextualMenuItems_RvPanel(RvProject refProject, @NotNull RvContextMenuEvent e, List<IRvMenuItem> contextualMenuItems) {
		// Assumes the event component is an RvCanvas3D; any other component makes this cast throw.
		RvPanel panel = ((RvCanvas3D) e.component()).panel();
		createPickNorth(e, contextualMenuItems);

		RvMenuItemGroup pocEntries = createPOCMenuEntries(refProject, panel);
		if (pocEntries != null) pocEntries.setAdvanced(true);
		RvPopupMenuHelper.addSection(contextualMenuItems, pocEntries);

		createMenuDetect(refProject, panel, e, contextualMenuItems);
	}

	private void createPickNorth(@NotNull RvContextMenuEvent e, List<IRvMenuItem> contextualMenuItems) {
		// Picking the north direction is offered only in editor mode; a missing app state is
		// treated as editor mode being off.
		if (!RvUtil.defaultIfNull(getAppState(), RvAppState::getEditorMode, false)) return;
		Object obj = e.prov();
		if (obj instanceof RvPanelPointOfView) {
			RvPanelPointOfView panelPOV = (RvPanelPointOfView) obj;
			RvLocator locator = panelPOV.locator();
			// Only UHD locators get this entry. The angle is computed when the menu is built, so
			// the action uses the mouse position at that moment, not the position when it is
			// clicked.
			if(locator != null && locator.isUHD()) {
				double imageRotationatGivenPickedPoint = panelPOV.getNorthAngleFromMouse(locator);
				Runnable r = () -> locator.setNorthAngle(imageRotationatGivenPickedPoint);
				RvMenuItem menuItem = new RvMenuItem (
						new RvTranslation ("ContextualMenuManager.ttc.pickNorthDir"),
						"",
						r);
				contextualMenuItems.add(menuItem);
			}
		}
	}

	@Override
	public List<IRvMenuItem> getContextualMenuItems_RvPanelPointOfView(@NotNull RvContextMenuEvent e) {
		return getContextualMenuItems_RvPanelPointOfView(e,new ArrayList<>());
	}

	public List<IRvMenuItem> getContextualMenuItems_RvPanelPointOfView(@NotNull RvContextMenuEvent e, @NotNull List<IRvMenuItem> menuItems) {
		RvPanelPointOfView panelPOV = (RvPanelPointOfView) ((RvCanvas3D)  e.component()).panel();

		RvLocator locator = panelPOV.locator();
		// Without a locator there is no site structure or project to work with, so the list is
		// returned unchanged.
		if (locator == null) return menuItems;
		RvSiteStructurePov sspov = locator.siteStructurePov();

		RvProject refProject = locator.getRelatedProject();

		Points.Point3d pivot = getClickedPosition(refProject, panelPOV,e,locator);

		sspov.createLocate3DEntry(locator,pivot,pivot, menuItems);

		createDemolRefreshEntry(menuItems,panelPOV);
		sspov.addEntryOCR(menuItems, panelPOV.locator());

		// The generic panel entries are appended after the point-of-view entries, so they appear
		// below them.
		getContextualMenuItems_RvPanel(refProject,e,menuItems);
		return menuItems;
	}

	private RvMenuItemGroup createPOCMenuEntries(RvProject refProject, @NotNull RvPanel panel) {
		// Returns null when neither feature flag is on; callers must accept a null group, as
		// getContextualMenuItems_RvPanel does before calling setAdvanced.
		if (!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable()) return null;
		{
			if (Feature.TOUCH_SCREEN.isAvailable()) return null;
		}
		List<IRvMenuItem> subMenuItems = new ArrayList<>();

		RvCanvas3D canvas = panel.canvas();
		canvas.getPointOfView();
		RvTranslation itemText = null;

		if (Feature.PLANNING.isAvailable() && Feature.MY4D_EXTENDED.isAvailable()) {
			RvMy4DModule my4dModule = getAppStateMS().getMy4DModule();
			if (my4dModule != null) addOrRemoveAnimatedObjectMenu(panel, subMenuItems, my4dModule);
		}

		java.awt.Point mousePos = panel.getMousePosition();
		manageHoveredCloudPointMenuItem(panel, subMenuItems, mousePos);

		boolean octreeAvailable = RvProjectManager.getCurrent().isVisitingModeAvailable();

		// CREATE VIRTUAL HERE (only during interactive visit with an RvPanel3D)

		if (octreeAvailable && (panel instanceof RvPanel3D)) {
			Matrices.Mat4d matInCommon = panel.canvas().calculateFrustumToCommon(false);

			createVirtualHere(matInCommon, subMenuItems, null, LocSourceType.VIRTUAL);
			// BATCH VIRTUAL ITEM
			batchVirtual(subMenuItems, RvSelectionManager.getActiveSiteStructure());

			subMenuItems.add(new Separator());

			addEntryClone(subMenuItems);
			addEntryPathLine(subMenuItems);
		}

		fileDialogTest(subMenuItems);
		compareDBs(subMenuItems);

		manageImmediateModeBar(panel, subMenuItems);
		managePrintModel3dOctree(subMenuItems);
		manageAnalyseModel3dOctreeDensity(subMenuItems);


		createMenuClipping(refProject, panel, mousePos, subMenuItems);


		createMenuModel3DOctreeAnalysis(refProject, panel, mousePos, subMenuItems);


		// PICK BENCH MENU
		if (panel instanceof RvPanel3D) {
			RvPanel3D panel3D = (RvPanel3D) panel;
			// The octree may be null when there is no project; the bench item is still added,
			// while the two octree-based items are left out.
			RvPointCloudOctree octree = RvUtil.defaultIfNull(refProject, IRvProject::getMainCampaignOctree, null);
			List<IRvMenuItem> pickBench = createPickBenchItems(octree, panel3D);
			RvPopupMenuHelper.addSection(subMenuItems, pickBench);
		}

		// RETURN
		if (subMenuItems.isEmpty()) return null;

		RvMenuItemGroup pocMenuGroup = RvPopupMenuHelper.createGroup(
				new RvTranslation("ContextualMenuManager.pocFeatures"),
				"icons/toolbar/POC.png");
		pocMenuGroup.add(subMenuItems);
		return pocMenuGroup;
	}

	private List<IRvMenuItem> createPickBenchItems(RvPointCloudOctree octree, RvPanel3D panel3D) {
		List<IRvMenuItem> list = new ArrayList<>();

		RvTranslation itemText = new RvTranslation ("BENCH PERF PICKING ON POINT CLOUD");
		String iconPath = "";
		Runnable r = () -> {

			int steppix = 100;
			int w = panel3D.getWidth();
			int h = panel3D.getHeight();
			// Integer division drops the remainder, so an 850-pixel-wide panel gives 8 columns at
			// x = 0..700 and the right and bottom margins are never sampled.
			int nbStepX = (int) ((double) w / steppix);
			int nbStepY = (int) ((double) h / steppix);

			long totalTimeFoundPoint = 0;
			int nbFoundPoint = 0;
			long totalTimeNoMatch = 0;
			int nbNoMatch = 0;

			for (int iStepX = 0; iStepX < nbStepX; iStepX++) {
				int pixelPosX = (iStepX * steppix);
				// With nbStepX = w / steppix, pixelPosX is always below w; the check only matters
				// if the step count is computed differently.
				if (pixelPosX >= 0 && pixelPosX < w) {
					Rvlog.logger.debug("processing iStepX = " + iStepX + " / " + nbStepX);

					for (int iStepY = 0; iStepY < nbStepY; iStepY++) {
						int pixelPosY = (iStepY * steppix);

						if (pixelPosY >= 0 && pixelPosY < h) {
							long timemilli = System.currentTimeMillis();
							// Each probe is timed separately, and its elapsed time is added to the
							// found or no-match total depending on whether a point came back.
							RvPickPointInfo pickePoint = panel3D.getHoveredPointOfTheCloud(pixelPosX, pixelPosY, RvDepthBuffer.DepthBufferPointQuality.anyFilterPointQuality, true, false, 0, true);

							if (pickePoint != null) {
								totalTimeFoundPoint += (System.currentTimeMillis() - timemilli);
								nbFoundPoint ++;
							} else {
								totalTimeNoMatch += (System.currentTimeMillis() - timemilli);
								nbNoMatch ++;
							}
						}
					}
				}
			}

			String msg = "BENCH PERF PICKING ON POINT CLOUD DONE FOR PANEL " + panel3D.customName();
			msg += "\n";
			msg += "\nNumber of points found : " + nbFoundPoint;
			msg += "\nNumber of no match : " + nbNoMatch;
			// totalTimeFoundPoint / 1000 is long division, so the seconds are truncated before
			// Math.round sees them; 1999 ms is shown as 1 s.
			msg += "\nTotal time spent when points were found : " + Math.round(totalTimeFoundPoint / 1000) + " s";
			msg += "\nTotal time spent when didn't find point : " + Math.round(totalTimeNoMatch / 1000) + " s";
			// Averages are printed only when their count is non-zero, which avoids a division by
			// zero when every probe hit or every probe missed.
			if (nbFoundPoint != 0) msg += "\nAverage unit picking time when a point is found : " + (int) (totalTimeFoundPoint / nbFoundPoint) + " millisec";
			if (nbNoMatch != 0) msg += "\nAverage unit picking time when no match         : " + (int) (totalTimeNoMatch / nbNoMatch) + " millisec";
			Rvlog.logger.debug(msg);
			JOptionPane.showMessageDialog(getCore().getFrame(), msg, "BENCH PERF PICKING ON POINT CLOUD DONE", JOptionPane.INFORMATION_MESSAGE);
		};


		RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);
		list.add(menuItem.advanced());

		if (octree != null) {
			RvTranslation itemText1 = new RvTranslation ("READ POINT CLOUD DISPLAYED NODES");
			String iconPath1 = "";
			Runnable r1 = () -> {

				Points.Point3d accu = new Points.Point3d();
				Consumer<IRvSpatialIndexingRecord> actionOnPoint = rec -> {
				};

				RvPointCloudOctreeNode root = octree.getRoot();
				RvMutable.Long nbDisplayedNodes = new RvMutable.Long();
				//Manage first to get the number to display;
				root.forAllNodesRecursiveIncludingMe(node-> {
					RvPointCloudOctreeNode pcnode = (RvPointCloudOctreeNode) node;
					if (!pcnode.isDisplayed(panel3D.canvas())) return;
					nbDisplayedNodes.increment();
				});



				RvMutable.Long nbPointsRead = new RvMutable.Long();
				RvMutable.Long totalTimeMilli = new RvMutable.Long();
				RvMutable.Long nbNodesReadSoFar = new RvMutable.Long();
				Consumer<RvOctreeNode> whatToDo = node -> {
					RvPointCloudOctreeNode pcnode = (RvPointCloudOctreeNode) node;
					// Must use the same displayed test as the counting pass, or the progress
					// counter will not reach the total.
					if (!pcnode.isDisplayed(panel3D.canvas())) return;
					long timemilli = System.currentTimeMillis();
					for (IRvSpatialIndexingRecord rec : pcnode) {
						actionOnPoint.accept(rec);
					}
					totalTimeMilli.set(totalTimeMilli.get() + (System.currentTimeMillis() - timemilli));
					// The point count comes from getNbEigenPoints rather than from the records
					// iterated above, so both values have to describe the same set.
					nbPointsRead.set(nbPointsRead.get() + pcnode.getNbEigenPoints());
					nbNodesReadSoFar.increment();
					Rvlog.logger.debug("Nodes read so far : "  + nbNodesReadSoFar.get() + " / " + nbDisplayedNodes.get());
				};
				root.forAllNodesRecursiveIncludingMe(whatToDo);

				String msg = "READ POINT CLOUD DISPLAYED NODES ON PANEL " + panel3D.customName();
				msg += "\n";
				msg += "\nNumber of points read : " + nbPointsRead.get();
				msg += "\nTotal time spent reading points : " + Math.round(totalTimeMilli.get() / 1000) + " s";
				// Multiplying by 1,000,000 before dividing keeps precision: 500 ms for 2,000,000
				// points gives 250 ms per million points.
				if (nbPointsRead.get() != 0) msg += "\nAverage reading time for 1 million points : " + (int) (totalTimeMilli.get() * 1000000 / nbPointsRead.get()) + " millisec";
				// accu is never updated by actionOnPoint, so this line always prints the default
				// point.
				msg += "\naccu : " + RvUtil.getStringCoordinatesNoUnit(accu, " ");

				Rvlog.logger.debug(msg);
				JOptionPane.showMessageDialog(getCore().getFrame(), msg, "READ POINT CLOUD DISPLAYED NODES DONE", JOptionPane.INFORMATION_MESSAGE);
			};


			RvMenuItem menuItem1 = new RvMenuItem(itemText1, iconPath1, r1);
			list.add(menuItem1.advanced());
		}

		if (octree != null) {
			RvTranslation itemText1 = new RvTranslation ("PICK AT THE CENTER OF THE VIEW");
			String iconPath1 = "";
			Runnable r1 = () -> {
				int w = panel3D.getWidth();
				int h = panel3D.getHeight();

				String msg = "PICK AT THE CENTER OF THE VIEW ON PANEL " + panel3D.customName();
				Rvlog.logger.debug(msg);
				panel3D.getHoveredPointOfTheCloud(w / 2, h / 2, RvDepthBuffer.DepthBufferPointQuality.anyFilterPointQuality, true, false, 0, true);
			};


			RvMenuItem menuItem1 = new RvMenuItem(itemText1, iconPath1, r1);
			list.add(menuItem1.advanced());
		}

		return list;
	}

	protected void manageAnalyseModel3dOctreeDensity(List<IRvMenuItem> subMenuItems) {
		RvTranslation itemText = new RvTranslation("ANALYSE MODEL3D OCTREE DENSITY");
		Runnable r = createAnalyseModel3DOctreeDensityRunnable();

		subMenuItems.add(new RvMenuItem (itemText,"icons/toolbar/POC.png", r));
	}

	protected Runnable createAnalyseModel3DOctreeDensityRunnable() {
		return () -> {
			RvModel3DOctree modelOctree = RvProjectManager.getCurrent().getMainProject().getGroupStructure().getModel3DOctree();
			RvOctreeNode root = modelOctree.getRoot();
			int halfNbSlots = 10;
			int nbSlots = 2 * halfNbSlots;
			// Each slot spans 1000 / 10 = 100 models, so slots 0..9 cover counts below 1000 and
			// slots 10..19 cover 1000 and above.
			double delta = 1000. / halfNbSlots;
			int[] densityHisto = new int[nbSlots];
			RvMutable.Int nbNodesUnderThreshold = new RvMutable.Int();
			RvMutable.Int nbNodesExceedingThreshold = new RvMutable.Int();
			Consumer<RvOctreeNode> whatToDo = node -> {
				// A node with 250 models lands in slot 2; any count of 1900 or more is clamped
				// into the last slot 19, so the histogram never goes out of bounds.
				int slotIndexDbl = Math.min((int) (node.nbModels() / delta), nbSlots - 1);
				densityHisto[slotIndexDbl] ++;
				// Slot index below halfNbSlots means fewer than 1000 models, so the two counters
				// always add up to the number of visited nodes.
				if (slotIndexDbl < halfNbSlots) nbNodesUnderThreshold.increment();
				else nbNodesExceedingThreshold.increment();
			};
			root.forAllNodesRecursiveIncludingMe(whatToDo);
			String msg = createAnalyseModel3DOctreeDensityMsg(halfNbSlots, nbSlots, delta, densityHisto, nbNodesUnderThreshold, nbNodesExceedingThreshold);
			JOptionPane.showMessageDialog(getCore().getFrame(), msg, "ANALYSE MODEL3D OCTREE DENSITY", JOptionPane.INFORMATION_MESSAGE);
		};
	}

	/**
	 * Builds the report from the histogram filled by the density runnable; the text hardcodes 1000
	 * as the threshold, so it stays correct only while halfNbSlots * delta equals 1000.
	 */
	protected String createAnalyseModel3DOctreeDensityMsg(int halfNbSlots, int nbSlots, double delta, int[] densityHisto, RvMutable.Int nbNodesUnderThreshold, RvMutable.Int nbNodesExceedingThreshold) {
		StringBuilder msg = new StringBuilder("Density threshold = 1000 models");

		msg.append("\n\nNb nodes under thresold = " + nbNodesUnderThreshold.get());
		if (nbNodesUnderThreshold.get() > 0) {
			for (int i = 0; i < halfNbSlots; i++) {
				msg.append("\n- between " + ((int) (i * delta)) + " and " + ((int) ((i + 1) * delta)) + " : " + densityHisto[i] + "\t");
			}
		}

		msg.append("\n\nNb nodes exceeding thresold = " + nbNodesExceedingThreshold.get());
		if (nbNodesExceedingThreshold.get() > 0) {
			for (int i = halfNbSlots; i < nbSlots; i++) {
				// The last slot has no upper bound because of the clamp in the counting lambda, so
				// it is printed as "higher than" instead of a range.
				if (i < nbSlots - 1) msg.append("\n- between " + ((int) (i * delta)) + " and " + ((int) ((i + 1) * delta)) + " : " + densityHisto[i] + "\t");
				else  msg.append("\n- higher than " + ((int)  (( nbSlots - 1) * delta)) + " : " + densityHisto[i] + "\t");
			}
		}
		return msg.toString();
	}

	protected void managePrintModel3dOctree(List<IRvMenuItem> subMenuItems) {
		RvTranslation itemText = new RvTranslation("PRINT MODEL3D OCTREE");
		Runnable r = createPrintModel3dOctreeRunnable();

		subMenuItems.add(new RvMenuItem (itemText,"icons/toolbar/POC.png", r));
	}

	protected Runnable createPrintModel3dOctreeRunnable() {
		return () -> {
			try {
				final String deDir = RvProjectManager.getCurrent().getMainProject().getDEDirectory();
				// The file is written into the main project's DE directory and overwrites any
				// earlier dump with the same name.
				Path exportPath = Paths.get(deDir, "MODEL3D OCTREE.txt");
				List<String> lines = RvProjectManager.getCurrent().getMainProject().getGroupStructure().getModel3DOctree().getMyDescriptionAsList(true);
				try (PrintWriter out = new PrintWriter(exportPath.toFile())) {
					for (String line : lines) {
						out.println(line);
					}
				} catch (IOException e) {
					Rvlog.logger.error("Couldn't write file: {}", exportPath::toString);
				}
				Rvlog.logger.debug("PRINT MODEL3D OCTREE done, see file {}", exportPath::toString);
			} catch (Throwable thrown) {
				// Any other throwable is rethrown from the runnable unchanged, since a Runnable
				// cannot declare checked exceptions.
				throw rethrow$(thrown);
			}
		};
	}

	protected void manageImmediateModeBar(RvPanel panel, List<IRvMenuItem> subMenuItems) {
		// IMMEDIATE MODE TOOLBAR
		if (panel.frameType() != RvAppState.FrameType.VIEW3D) {
			RvTranslation itemText = new RvTranslation("toggle imToolBar");
			Runnable r = panel::toggleIMToolBar;

			subMenuItems.add(new RvMenuItem (itemText,"icons/toolbar/POC.png", r));
		}
	}

	protected void manageHoveredCloudPointMenuItem(RvPanel panel, List<IRvMenuItem> subMenuItems, java.awt.Point mousePos) {
		// GET HOVERED CLOUD POINTS
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.getHoveredCloudPoint");
		Runnable r = createHoveredCloudPointMenuRunnable(panel, mousePos);

		RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem
			(itemText,
             "",true,false,
             r);
		subMenuItems.add(menuitem);
		subMenuItems.add(new Separator());
	}

	protected Runnable createHoveredCloudPointMenuRunnable(RvPanel panel, java.awt.Point mousePos) {
		return () -> {
			// mousePos is captured when the menu is built and may be null if the mouse was outside
			// the panel at that moment.
			RvPickPointInfo pi = panel.getHoveredPointOfTheCloud(mousePos.x, mousePos.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
			String msg = createHoveredCloudPointMenuMessage(pi);
			JOptionPane.showConfirmDialog(RvAppState.getCurrent().getApplicationFrame(), msg, "Hovered point of the cloud", JOptionPane.YES_NO_OPTION);
		};
	}

}
