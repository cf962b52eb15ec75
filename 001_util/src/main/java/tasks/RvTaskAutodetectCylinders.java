/*
 * Runs cylinder-or-tube detection from each seed point in turn, names each hit CYLINDER_n and
 * keeps it in a list of detected volumes. When exclusion is enabled, it also adds a widened copy
 * of each hit to the exclusion volumes. Later searches skip those volumes, and any later seed
 * inside one is marked processed and never run. The seed list, the two flag arrays and the growing
 * exclusion list are shared across loop iterations. Progress and cancellation go through a
 * progress bar and the application's notification manager.
 */
package tasks;

import algo.detection.RvAlgoCylinderDetection;
import algo.detection.RvAlgoDetectionHelperCylinder;
import algo.detection.RvMeanSquareFitParameters;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import campaign.RvAcquisitionCampaign;

import clash.ClashContainer;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import javax.swing.AbstractAction;
import javax.swing.Action;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;

import settings.RvAlgoSettings;

import tuples.Points;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.logging.Rvlog;

import lorranix.RegionContainer;

@Deprecated
public class RvTaskAutodetectCylinders extends RvTask {

	// Tache de détection de cylindres
	private RvNotificationsManager m_notifManager;
	private IRvNotification m_myNotif;

	private RvProject m_project;

	/**
	 * Each pair holds a point and the project its coordinates belong to. Seeds are visited in list
	 * order.
	 */
	private List<Pair<Points.Point3d, RvProject>> m_seeds;

	/**
	 * Parallel to m_seeds. An entry becomes true once its seed has been run, or once it falls
	 * inside the exclusion volume of an earlier detection. The loop skips any flagged index.
	 */
	private boolean[] m_processedFlags;
	/**
	 * True where detection from that seed returned no item. It is only written, never read, in
	 * this class.
	 */
	private boolean[] m_failedFlags;

	/**
	 * When true, each detection adds an enlarged exclusion volume, so its surroundings are not
	 * found again.
	 */
	private boolean m_bExcludeDetectedCylindersForFurtherSearch;

	private boolean m_bTryToStrech;
	private boolean m_bTryToPropagate;
	private boolean m_bUpdateOnTheFly;

	private boolean m_bFilteredWithMask;
	private int m_mask;

	private List<RegionContainer> m_detectedVolumes;

	private List<RegionContainer> m_exclusionVolumes;

	/**
	 * Returns the task's own list. It starts as a copy of the caller's volumes and grows with each
	 * exclusion added during the run.
	 */
	public List<RegionContainer> getExclusionVolumes () { return m_exclusionVolumes;}

	public RvTaskAutodetectCylinders (RvProject project, 
			List<Pair<Points.Point3d, RvProject>> seeds,
			List<RegionContainer> exclusionVolumes, 
			boolean bFilteredWithMask,
			int mask,
			boolean bExcludeDetectedCylindersForFurtherSearch,
			boolean bTryToStrech, 
			boolean bTryToPropagate,
			boolean bUpdateOnTheFly,
			RvProgressBar progressBar) {
		super(progressBar);
		m_project = project;

		// The notification manager is only fetched when an application state exists.
		if (RvAppState.getCurrent() != null) {
			m_notifManager = RvAppState.getCurrent().getNotificationManager();
		}

		m_seeds = new ArrayList<Pair<Points.Point3d, RvProject>>();
		// The seeds are copied into a new list, so the flag arrays below are sized from this copy.
		m_seeds.addAll(seeds);

		m_exclusionVolumes = new ArrayList<RegionContainer>();
		if (exclusionVolumes != null) {
			m_exclusionVolumes.addAll(exclusionVolumes);
		}

		m_processedFlags = new boolean[m_seeds.size()];
		m_failedFlags = new boolean[m_seeds.size()];


		m_detectedVolumes = new ArrayList<RegionContainer> ();

		m_bFilteredWithMask = bFilteredWithMask;
		m_mask = mask;

		m_bExcludeDetectedCylindersForFurtherSearch = bExcludeDetectedCylindersForFurtherSearch;

		m_bTryToStrech = bTryToStrech;
		m_bTryToPropagate = bTryToPropagate;
		m_bUpdateOnTheFly = bUpdateOnTheFly;
	}

	@Override
	public Integer doInBackground() {
		super.doInBackground();

		int progress = 0;
		int k;
		RvDEItem detectedItem;
		RvMeanSquareFitParameters fitResults;

		this.setProgress(0);
		// This notification is updated as progress moves. It is replaced by a completion message
		// at the end, or by a cancellation message in cancelMe.
		m_myNotif = m_notifManager.createAndAddNotification("Début de la détection", 0);

		if (m_progressBar != null) {
			m_progressBar.setMyComponentsVisible(true, true, true, 
					RvTranslation.getString("RvTasks.ttc.pointcloudClipping"), 0);

			// Wires the progress bar's cancel button to cancelMe.
			Action action = new AbstractAction("") {
				@Override
				public void actionPerformed(ActionEvent e) {
					cancelMe();
				}
			};

			m_progressBar.setCancelAction(action);
		}


		// Detected items are attached under the structure node of the project's active group.
		RvDEItemGroup thisGroup = m_project.getDE().getActiveGroup(true);

		RvGroupStructure groupStructure = m_project.getGroupStructure();
		RvGroupStructureNode gsNode = groupStructure.getGroupNodeById(thisGroup.id());

		RvGroupStructureNode parentGsNode = gsNode;

		boolean bAbort = false;


		if (bAbort) {
			Rvlog.logger.error("AUCUNE STRUCTURE DETECTEE");
			progress = 100;
			getNotif().setPercent(Math.min(progress, 100));

			publish(new Integer[] {Math.min(progress, 100)});

			if (m_progressBar != null) {
				m_progressBar.setMyComponentsVisible(false);
			}

			return null;
		}

		int ctr = 1;
		int nbSeeds = m_seeds.size();
		int currRecordIndex = 0;
		boolean bDone = false;
		
		// One helper is configured once and reused for every seed. Only the search pivot changes
		// per iteration, so the stretch and propagate settings apply to all seeds.
		RvAlgoDetectionHelperCylinder cylHelper = new RvAlgoDetectionHelperCylinder(
				null, true, 0.0, 0.5);
		RvAcquisitionCampaign mainCampaign = m_project != null ? m_project.getMainAcquisitionCampaign() : null;
		cylHelper.setSpatialIndexingHelper(mainCampaign != null ? mainCampaign.spatialIndexingHelper() : null);
		cylHelper.algoResultPath = Paths.get(m_project.getDEDirectory());
		cylHelper.calculatedCylinder = null;
		cylHelper.minecraftMode = false;
		cylHelper.calculatedCylinder = null;
		cylHelper.bTryToStrech = m_bTryToStrech;
		cylHelper.bTryToPropagate = m_bTryToPropagate;
		
		currRecordIndex = 0;
		bDone = false;
		while (!bDone) {
			// On parcourt au plus la liste des seeds à traiter
			if (isRequestingCancellation()) {
				setCancellable(true);
				return null;
			}
			setCancellable(false);

			// ctr only advances on a successful detection, so names stay consecutive. For example,
			// if seed 0 fails and seed 1 succeeds, the first item found is CYLINDER_1.
			String itemName = "CYLINDER_" + ctr;
			
			Pair<Points.Point3d, RvProject> pair = m_seeds.get(currRecordIndex);
			cylHelper.setSearchPivot(pair.getKey(), pair.getValue());

			detectedItem = RvAlgoCylinderDetection.detectCylinderOrTubeItem(
					cylHelper, m_exclusionVolumes, m_bFilteredWithMask, 
					m_mask, parentGsNode, null, m_bUpdateOnTheFly, true, true, 
					true, false, "");

			
			if (detectedItem != null) {
				// The fit quality is recomputed against the current exclusion volumes and stored
				// as a metadata string.
				fitResults = detectedItem.computeFitResults(cylHelper.getSpatialIndexingHelper(), m_exclusionVolumes, m_bFilteredWithMask, m_mask);
				if (fitResults != null) {
					detectedItem.addMetadata("meanSquareFitParameters", fitResults.toString(), false);
				}
				detectedItem.name(itemName, true);
				m_detectedVolumes.add(new ClashContainer(detectedItem, detectedItem.getRelatedProject()));
				if (m_bExcludeDetectedCylindersForFurtherSearch) {
					RvDEItem embeddingVolume = null;
					if (detectedItem instanceof RvGenericTubeItem) {
						RvGenericTubeItem detectedTube = (RvGenericTubeItem)detectedItem;
						// Widens the tube radius by the neighborhood ratio. For example, a ratio
						// of 0.2 on radius 0.5 gives 0.6.
						double enhancedRadius = (1+RvAlgoSettings.ratioCylinderRadiusNeighborhood) * detectedTube.getRadiusTube(false);
						// creation d'un tube pour filtrer la recherche suivante
						RvGenericTubeItem embeddingTube = new RvGenericTubeItem(null, m_project);
						List<Points.Point3f> vertices = detectedTube.getCopyCalculatedVertices(false);
						embeddingTube.setGeometry_DUM(vertices, enhancedRadius);
						embeddingVolume = embeddingTube;
					} else {
						RvGenericCylinderItem detectedCyl = (RvGenericCylinderItem)detectedItem;
						// The radius comes from half the diameter. For example, diameter 1.0 with
						// a ratio of 0.2 gives (1.2 × 1.0) / 2 = 0.6.
						double enhancedRadius = (1+RvAlgoSettings.ratioCylinderRadiusNeighborhood) * detectedCyl.getDiameter(false) / 2;
						// creation d'un cylRvMesh pour filtrer la recherche suivante
						RvGenericCylinderItem embeddingCyl = new RvGenericCylinderItem(null, m_project);
						// Reuses the detected cylinder's two center points (indices 0 and 1), so
						// only the radius is widened.
						embeddingCyl.set_DUM(detectedCyl.getCenter_double(0, false), detectedCyl.getCenter_double(1, false), enhancedRadius);
						embeddingVolume = embeddingCyl;
					}
					if (embeddingVolume != null) {
						embeddingVolume.doneCreating_DUM();
						// Links the exclusion volume back to the item it surrounds.
						embeddingVolume.addMetadata("item", detectedItem, false);
						m_exclusionVolumes.add(new ClippingContainer (embeddingVolume, RvClippingManager.ClippingState.EXCLUDE));
						// Les seeds contenues dans le volume d'exclusion ne seront plus traitées
						for (k = currRecordIndex+1; k < nbSeeds; k++) {
							if (m_processedFlags[k]) {
								continue;
							}
							pair = m_seeds.get(k);
							Points.Point3d seed = RvProjectManager.getPoint(pair.getKey(), pair.getValue(), embeddingVolume.getRelatedProject());
							if (embeddingVolume.contains_raw(seed.getX(), seed.getY(), seed.getZ())) {
								m_processedFlags[k] = true;
							}
						}
					}
				}
				m_failedFlags[currRecordIndex] = false;
				ctr++;
			} else {
				m_failedFlags[currRecordIndex] = true;
			}
			// The current seed is marked processed whether detection succeeded or failed.
			m_processedFlags[currRecordIndex] = true;
			setCancellable(true);

			// Advances to the next unflagged index. If none remain, the loop ends here, before any
			// progress update.
			currRecordIndex ++;
			boolean bNothingElseToProcess = true;
			for (k = currRecordIndex; k < nbSeeds; k++) {
				if (m_processedFlags[k]) {
					continue;
				}
				currRecordIndex = k;
				bNothingElseToProcess = false;
				break;
			}
			if (bNothingElseToProcess) {
				bDone = true;
				break;
			}
			
			// Progress is the next seed's index over the total. For example, next index 3 of 12
			// seeds gives 25.
			progress = (int)(100*((float)currRecordIndex)/nbSeeds);
			if (progress % 1 == 0 && progress != 0) {

				//First we fill in the notification info
				getNotif().setPercent(Math.min(progress, 100));

				//Then we notify the GUI that something is happening... (and that it must be updated/repainted)
				publish(new Integer[] {Math.min(progress, 100)});
			}

			getNotif().setPercent(Math.min(progress, 100));
			Rvlog.logger.debug("currRecordIndex = " + currRecordIndex);
			if (currRecordIndex >= nbSeeds) {
				bDone = true;
				break;
			}
		}

		// Forced to 100, since the loop can end while progress is still below it.
		progress = 100;

		this.setProgress(Math.min(progress, 100));
		if (m_progressBar != null) {
			m_progressBar.setMyComponentsVisible(false);
		}

		// On notifie que la tâche est terminée : 
		ActionListener test = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
			}
		};

		// The running notification is set to 100 and removed, then a separate completion
		// notification is added.
		m_notifManager.updateNotification(m_myNotif, "Detection terminée !", 100);
		m_notifManager.deleteNotification(m_myNotif);
		m_notifManager.createAndAddNotification("Detection terminée !", test);

		return null;
	}

	@Override
	public void cancelMe () {
		super.cancelMe();
		if (m_progressBar != null) {
			m_progressBar.setMyComponentsVisible(false);
		}
		m_notifManager.deleteNotification(m_myNotif);
		m_notifManager.createAndAddNotification("L'extraction a été annulée");

	}

}
