package algo.octree;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

import object.misc.RvPovItem;

import octree.IRvNodeScorer;
import octree.IRvOctreeComponent;

import rv3D.NotNull;

import util.RvMutable;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.profiling.RvProfiler;

import view.gen.IRvCanvasOverlayContributor;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvScenegraphLight;
import view.gen.RvScenegraphManagerLight;
import view.threed.RvCanvas3DRenderListener;

/**
 * Part of the application state that is active/displayed on a given canvas, i.e. a thread/process that acts as a
 * display "agent", that is responsible for displaying items on a canvas.
 *
 * There is one such instance per canvas.
 */
public class RvModel3DOctreeTask implements RvCanvas3DRenderListener, IRvCanvasOverlayContributor {
	/** Choice of the method to use to decide what shapes to draw/undraw on a canvas when using an Octree. */
	public enum UpdateMethod {
		/** Removes the items that are no longer retained first, then adds the new ones. */
		REMOVE_FIRST,
		/** Adds the new items and only removes previously displayed items when the triangle budget is exceeded. */
		REMOVE_ADAPTIVE
	};

	/** The canvas that displays the nodes, and that we must regulate to display to a given max triangle count. */
	@NotNull
	private final RvCanvas3D m_canvas;
	/** Condition on items to test visible items */
	private final Predicate<IRvOctreeComponent> m_coreConditionOnItem;

	/** Method used to update the displayed items. */
	private static UpdateMethod s_updateMethod = UpdateMethod.REMOVE_FIRST;
	public static void setUpdateMethod(UpdateMethod meth) { s_updateMethod = meth; }


	/** Provides a unique ID, param passed to the update thread for debugging purposes. */
	private static final AtomicInteger s_iDProvider = new AtomicInteger(0);
	/** Unique ID, param passed to the update thread for debugging purposes. */
	private int m_id = s_iDProvider.incrementAndGet();
	/** Single thread executor that runs the display update jobs. */
	final ExecutorService m_updater = Executors.newFixedThreadPool(1, r -> new Thread(r, "ModelOctree#"+m_id+" updater thread"));
	/** The object that provides detailed information about number of rendered triangles to the rest of the app. */
	private final RvModel3DOctree.RvModel3DOctreeTriangleInfo m_pointInfo;

	/** Active when there is an active current job. */
	Future<?> m_currentJob = null;
	/** Provide a unique identifier for each job, used to manage cancellation of jobs. */
	AtomicLong m_currentJobID = new AtomicLong(0);

	/** False if the task is inactive, true if ongoing work begun by this task if ongoing.
	 * Used for canvas overlay display. */
	private boolean m_hasWorkToDo = false;
	/** Progress of the ongoing work, in interval 0..1, if {@code m_hasWorkToDo}.
	 * Used for canvas overlay display. */
	private double m_workProgress;

	/** true if the nb of triangles of all objects in the scene is greater than {@code nbTrianglesMaxForceDisplay}.
	 * Can be outdated, updated only when updating the scene.
	 * If < {@code nbTrianglesMaxForceDisplay}, no check is been done to see the objects are in the viewport, all
	 * of them are shown because it's affordable.
	 */
	private boolean m_bCheckVisibility;

	/** For each project, how it potentially influences the scene, with respect to this canvas.
	 * The influence sets are recreated each time the displayed items are updated. */
	private final Map<IRvProject, ModelInfluenceSet> m_mapInfluenceSet = new HashMap<>();



	public RvModel3DOctreeTask(@NotNull RvCanvas3D canvas, @NotNull RvModel3DOctree.RvModel3DOctreeTriangleInfo pointInfo) {
		m_canvas = canvas;
		m_pointInfo = pointInfo;

		// Register this as an update task for whenever there must be a canvas update
		m_canvas.addRenderListener(this);
		// It also contributes visually to the canvas overlay.
		RvAppState.getCurrent().addOverlayContributor(this);

		// Init the condition on visible items.
		m_coreConditionOnItem = new Predicate<>() {
			@Override
			public boolean test(IRvOctreeComponent comp) {
				if (comp instanceof RvDEItem item
						&& item.checkIfShouldBeDisplayed(m_canvas.panel())) {

					return true;
				}
				return false;
			}
		};
	}

	/** Triggers a full check and update of all items to be rendered, and runs it as a dedicated job on the
	 * updater thread. The previously submitted job is cancelled. */
	public synchronized void runItemDisplayJob() {
		boolean isShown = m_canvas.isActive();
		// Incrementing the shared id is what actually stops a running job. Its next isInterrupted
		// call sees a different id and reports JOB_CANCELLED.
		long nextJobId = m_currentJobID.incrementAndGet();
		Future<?> previousJob = m_currentJob;

		Runnable job;
		if (!isShown) {
			// Go to no display anymore.
			job = ()-> empty(nextJobId);
		}
		else {
			// More refined methods
			job = ()-> runJob(nextJobId);
		}
		// Start of processing
		m_currentJob = m_updater.submit(job);
		// Stop the previous
		if (previousJob != null)
			previousJob.cancel(false);
	}
	/** Removes all items from the scene. */
	private int empty(long jobId) {
		// Empty the canvas
		m_canvas.undisplayAllItems();
		// nothing else
		return 0;
	}
	/**
	 * Runs on the updater thread. Cancellation and interruption end the job silently. Any other
	 * exception is logged, so the updater thread stays usable for later jobs.
	 */
	private void runJob(long myJobId) {
		long startTime = System.nanoTime();

		try {
			IRvNodeScorer baseScorer = IRvNodeScorer.fromCanvas(
					null, m_canvas, null, 1, IRvNodeScorer.ScoringMethod.DEFAULT);
			switch (s_updateMethod) {
				case REMOVE_ADAPTIVE -> updateDisplayedItems_removeAdaptive(myJobId, startTime, baseScorer);
				default -> updateDisplayedItems_removeFirst(myJobId, startTime, baseScorer);
			}
		}
		catch (CancellationException | InterruptedException e){
			// isInterrupted clears the thread's interrupt flag through Thread.interrupted(), so
			// the flag is set again here for the executor to see.
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
		}
		catch (Exception e) {
			Rvlog.logger.error (Rvlog.toString(e));
		}
	}

	/** This is the NON-STATIC method to use to check that the job is still the current job,
	 * and that we haven't been interrupted by something else.
	 *
	 * @throws CancellationException if cancelled
	 * @throws InterruptedException if interrupted */
	public void checkForInterruptions(Long jobId) throws InterruptedException {
		JobStatus status = isInterrupted(jobId);
		if (status == JobStatus.JOB_INTERRUPTED)
			throw new InterruptedException();
		if (status == JobStatus.JOB_CANCELLED)
			throw new CancellationException();
	}

	/** This is the NON-STATIC method to use to check that the job is still the current job,
	 * and that we haven't been interrupted by something else.
	 */
	public JobStatus isInterrupted(Long currentJobID) {
		if (Thread.interrupted()) {
			return JobStatus.JOB_INTERRUPTED;
		}
		// A job is cancelled as soon as runItemDisplayJob has issued any newer id, even if that
		// newer job has not started yet.
		if (m_currentJobID.get() != currentJobID) {
			return JobStatus.JOB_CANCELLED;
		}
		return JobStatus.JOB_ALIVE;
	}
	public enum JobStatus {
		/** The Job is interrupted by an external process. */
		JOB_INTERRUPTED,
		/** The Job has been cancelled because a new job was started instead of it. */
		JOB_CANCELLED,
		/** This job is still alive. */
		JOB_ALIVE
	}


	private void startWorking() {
		m_hasWorkToDo = true;
		m_workProgress = 0;
	}
	private boolean isWorking() { return m_hasWorkToDo; }
	private void finishWorking() {
		m_hasWorkToDo = false;
		m_workProgress = 0;
	}

	/**
	 * Strategy that removes every item no longer retained before adding new ones. The triangle
	 * count can drop to the retained set's total before it grows again.
	 */
	private void updateDisplayedItems_removeFirst(long jobId, long startTime, IRvNodeScorer baseScorer) throws InterruptedException {
		try (RvProfiler prof = new RvProfiler("updateDisplayedItems", 5)) {
			/*
			 *  PLAN
			 * 1. SCORE EVERY ITEM and put the scores in influence maps (one influence map per project).
			 * 2. REMOVE the previously displayed items that are NOT retained, and identify the retained items
			 *    that are not displayed yet.
			 * 3. DISPLAY all retained items that were not previously displayed.
			 * 4. Identify and detach possible duplicates for each representation.
			 */

			// Indicate we have work to do
			startWorking();
			// 0% progress
			m_workProgress = 0;
			// The three ranges add up to 1.0, so the progress clock reaches a full turn when every
			// planned item has been added.
			double progressRange_scoring = 0.1;
			double progressRange_removing = 0.2;
			double progressRange_adding = 0.7;

			// This is a working object that is used below, to pass information to the lambda.
			// Basically, it is only there to be a replacement for an int in a lambda.
			RvMutable.Int nbDisplayedItems = new RvMutable.Int(0);
			RvMutable.Int nbDisplayedTriangles = new RvMutable.Int(0);

			RvProjectManager projectManager = RvProjectManager.getCurrent();
			RvScenegraphManagerLight sceneGraphManager = m_canvas.getSceneGraphManager();
			// Make sure the selection BBs are up-to-date.
			sceneGraphManager.updateSelectionBBs();

			// Nb of triangles to display ideally in case no constraint of performance applied
			int nbTrianglesToDisplayIdeally = getNumberOfTrianglesToDisplayIdeally();
			prof.tick(this.m_canvas.panel().customName()+" : counting triangles to display");

			// Detect that there is a constraint of performance with in number of triangles to show
			// If yes, a check of visible items must be performed (it has a cost)
			boolean bTooManyTrianglesToDisplayEntirely = (nbTrianglesToDisplayIdeally>RvModel3DOctree.nbTrianglesMaxForceDisplay);
			// Depending on the constraint of performance, we may either need to check visibility or all triangles are
			// OK
			m_bCheckVisibility = bTooManyTrianglesToDisplayEntirely;

			// There is a special case : POV + constraint of performance = panoramic full visibility case
			boolean bFullPanoramic = false;
			// Visibility checking is enabled only when the ideal triangle count exceeds
			// nbTrianglesMaxForceDisplay. Below that limit every eligible item is shown.
			if (m_bCheckVisibility && m_canvas.panel() != null &&
				m_canvas.panel().frameType() == RvAppState.FrameType.POV) {
				bFullPanoramic = true;
			}
			// Look for unique items that must be shown regardless of any optimization or uncomplete display
			List<RvDEItem> modelsToDisplayAnyway = getModelsToDisplayAnyway();

			// STEP 0 - Scoring
			doNodeScoring(bFullPanoramic, modelsToDisplayAnyway);
			m_workProgress += progressRange_scoring;

			prof.tick(this.m_canvas.panel().customName()+" : scoring the items");

			// STEP 1 - Remove all displayed items not retained **by all influence maps
			// Identify which items to add in the meanwhile, for each influence set relative to a project
			Map<IRvProject, Set<RvDEItem>> mapModelsToAdd = new HashMap<>();
			for (IRvProject project : projectManager.getProjects()) {
				// If anything is null, there's nothing to display, there's no need to pursue
				RvScenegraphLight scenegraph = sceneGraphManager.getScenegraph(project);
				if (scenegraph == null)
					continue;
				RvGroupStructure groupStructure = project.getGroupStructure();
				if (groupStructure == null)
					continue;
				RvModel3DOctree modelOctree = groupStructure.getModel3DOctree();
				if (modelOctree == null)
					continue;
				ModelInfluenceSet influenceSet = m_mapInfluenceSet.get(project);
				if (influenceSet == null)
					continue;

				// Item to identify per project
				Set<RvDEItem> retainedDisplayedItems = new HashSet<>();
				Set<RvDEItem> modelsToAdd = new HashSet<>();
				mapModelsToAdd.put(project, modelsToAdd);

				// For each item currently displayed, check its influence with respect to its own project ONLY
				// Return true if the item HAS TO BE REMOVED, false otherwise
				Predicate<RvDEItem> actionRemoveOrKeep = displayedItem -> {
					boolean bDisplayedItemMustBeKept = influenceSet.isRetained(displayedItem);
					if (bDisplayedItemMustBeKept) {
						// Keep the displayed item and register it to compare it
						// after the delete session has completed
						retainedDisplayedItems.add(displayedItem);

						// Count the kept item
						nbDisplayedTriangles.add(displayedItem.nbTriangles3DInShape());
						nbDisplayedItems.increment();
						m_pointInfo.set(nbDisplayedItems.get(), nbDisplayedTriangles.get());
					}
					return !bDisplayedItemMustBeKept;
				};
				scenegraph.removeDisplayedItemsImmediate(actionRemoveOrKeep, false);
				m_pointInfo.set(nbDisplayedItems.get(), nbDisplayedTriangles.get());

				// After this, item to display have to be added
				Consumer<RvDEItem> actionIdentifyNewItems = item -> {
					// Only items that are retained but not already displayed are queued. This
					// keeps an item from being added twice.
					if (influenceSet.isRetained(item) && !retainedDisplayedItems.contains(item)) {
						modelsToAdd.add(item);
					}
				};
				influenceSet.forEachModel(actionIdentifyNewItems);
			}
			m_workProgress += progressRange_removing;
			prof.tick(this.m_canvas.panel().customName()+" : removing unwanted items and identifying item to add");

			// STEP 2 - New items that must be added, relative to **all** influence maps
			// Now that all removals are done, add nodes to display
			{
				// Totals the items to add across all projects, so progress is shared over the
				// whole add phase. Example: with 4 items, each addition advances progress by 0.7 /
				// 4 = 0.175.
				int nbNewItemsToDisplay = 0;
				for (Set<RvDEItem> items : mapModelsToAdd.values()) {
					nbNewItemsToDisplay += items.size();
				}
				// Number to add, in order to compute the progress bar display number
				int nbNewItemsToDisplayFinal = nbNewItemsToDisplay;

				for (IRvProject project : projectManager.getProjects()) {
					// If anything is null, there's nothing to display, there's no need to pursue
					RvScenegraphLight scenegraph = sceneGraphManager.getScenegraph(project);
					if (scenegraph == null)
						continue;
					RvGroupStructure groupStructure = project.getGroupStructure();
					if (groupStructure == null)
						continue;
					RvModel3DOctree modelOctree = groupStructure.getModel3DOctree();
					if (modelOctree == null)
						continue;
					ModelInfluenceSet influenceSet = m_mapInfluenceSet.get(project);
					if (influenceSet == null)
						continue;

					// Add the items ordered within the influence map of the project
					// 1) check interruption
					// 2) add item to model
					// 3) set info on number of triangles and number of items (interprocess)
					String panelAndProjectStr = this.m_canvas.panel().customName()+" - project "+project.getName();
					RvMutable.Boolean bIsInterrupted = new RvMutable.Boolean(false);
					Set<RvDEItem> modelsToAdd = mapModelsToAdd.get(project);
					// Runs for every model in the influence set, in the set's own order. Items
					// outside modelsToAdd are skipped, so each added item is one of the
					// nbNewItemsToDisplayFinal counted above.
					Consumer<RvDEItem> actionAddItem = item -> {
						// Operation canceled ?
						if (bIsInterrupted.get()) {
							// The for loop will be quickly finished thanks to this condition
							return;
						}
						// If the item isn't the one to add (= doesn't belong to the influence set), go next
						if ( ! modelsToAdd.contains(item)) {
							return;
						}
						// Item is interrupted ? Then set the info before causing the cancellation (counters are reliable)
						JobStatus status = isInterrupted(jobId);
						// Once a stop is detected, the counters are published and the flag is set.
						// Every remaining call of this traversal then returns immediately, and
						// checkForInterruptions below throws.
						if (status == JobStatus.JOB_INTERRUPTED ||
							status == JobStatus.JOB_CANCELLED) {
							m_pointInfo.set(nbDisplayedItems.get(), nbDisplayedTriangles.get());
							bIsInterrupted.set(true);
						}
						// Not interrupted : go !
						if ( ! bIsInterrupted.get()) {
							// Add the item and record its nb of triangles
							int newNbTri = scenegraph.addItemImmediateLight(item, false);
							nbDisplayedTriangles.add(newNbTri);
							nbDisplayedItems.increment();

							// Set the counter on the informative graphical object as the scenegraph size increases
							m_pointInfo.set(nbDisplayedItems.get(), nbDisplayedTriangles.get());
							
							// Progress
							double progressIncr = 1./nbNewItemsToDisplayFinal;
							m_workProgress += progressIncr * progressRange_adding;
						}
					};
					// Start the recursion
					influenceSet.forEachModel(actionAddItem);

					// Occasional check for cancellation
					checkForInterruptions(jobId);
				}

				prof.tick(this.m_canvas.panel().customName()+" : adding new triangles");
			}

			// STEP 3 - Remove duplicates
			removePossibleDuplicates();
		}
		catch (CancellationException ignored) {}
		catch (Throwable e) {
			Rvlog.errors(e, " (problem)");
		}

		// Hide the progress bar
		finishWorking();
	}
	/**
	 * Strategy that keeps items that are no longer retained on screen until their triangles are
	 * needed to stay within nbTrianglesMaxForceDisplay.
	 */
	private void updateDisplayedItems_removeAdaptive(long jobId, long startTime, IRvNodeScorer baseScorer) throws InterruptedException {
		try (RvProfiler prof = new RvProfiler("updateDisplayedItems", 5)) {
			/* PLAN
			 * 1. SCORE EVERY ITEM and put the scores in influence maps (one influence map per project).
			 * 2. For each displayed item, identify whether it is non compliant, retained, or to be hidden, and
			 *    identify the retained items that are not displayed yet.
			 * 3. Remove the non compliant items.
			 * 4. Add the new items; when the triangle budget would be exceeded, first remove as many items to hide
			 *    as needed.
			 * 5. Identify and detach possible duplicates for each representation.
			 */

			// Indicate we have work to do
			startWorking();
			// 0% progress
			m_workProgress = 0;
			// The four ranges add up to 1.0: scoring, identifying, removing non-compliant items
			// and adding.
			double progressRange_scoring = 0.1;
			double progressRange_identifying = 0.1;
			double progressRange_removingNonCompliants = 0.1;
			double progressRange_adding = 0.7;

			// This is a working object that is used below, to pass information to the lambda.
			// Basically, it is only there to be a replacement for an int in a lambda.
			RvMutable.Int nbDisplayedItems = new RvMutable.Int(0);
			RvMutable.Int nbDisplayedTriangles = new RvMutable.Int(0);

			RvProjectManager projectManager = RvProjectManager.getCurrent();
			RvScenegraphManagerLight sceneGraphManager = m_canvas.getSceneGraphManager();
			// Make sure the selection BBs are up-to-date.
			sceneGraphManager.updateSelectionBBs();

			// Nb of triangles to display ideally in case no constraint of performance applied
			int nbTrianglesToDisplayIdeally = getNumberOfTrianglesToDisplayIdeally();
			prof.tick(this.m_canvas.panel().customName()+" : counting triangles to display");

			// Detect that there is a constraint of performance with in number of triangles to show
			// If yes, a check of visible items must be performed (it has a cost)
			boolean bTooManyTrianglesToDisplayEntirely = (nbTrianglesToDisplayIdeally>RvModel3DOctree.nbTrianglesMaxForceDisplay);
			// Depending on the constraint of performance, we may either need to check visibility or all triangles are
			// OK
			m_bCheckVisibility = bTooManyTrianglesToDisplayEntirely;

			// There is a special case : POV + constraint of performance = panoramic full visibility case
			boolean bFullPanoramic = false;
			if (m_bCheckVisibility && m_canvas.panel() != null &&
				m_canvas.panel().frameType() == RvAppState.FrameType.POV) {
				bFullPanoramic = true;
			}
			// Look for unique items that must be shown regardless of any optimization or uncomplete display
			List<RvDEItem> modelsToDisplayAnyway = getModelsToDisplayAnyway();

			// STEP 0 - Scoring
			doNodeScoring(bFullPanoramic, modelsToDisplayAnyway);
			m_workProgress += progressRange_scoring;

			prof.tick(this.m_canvas.panel().customName()+" : scoring the items");

			// STEP 1 - Identify the displayed items to hide and the hidden items to show,
			// for each influence set relative to a project
			Map<IRvProject, Set<RvDEItem>> mapHiddenItemsToShow = new HashMap<>();
			Map<IRvProject, Map<RvDEItem, RvDEItem.RvDEItemBranchGroup>> mapItemsToHide = new HashMap<>();
			Map<IRvProject, Map<RvDEItem, RvDEItem.RvDEItemBranchGroup>> mapItemsNotCompliant = new HashMap<>();

			// SUBSTEP 1 : iterate over all items of all projects to populate shapes to hide and shapes to show
			for (IRvProject project : projectManager.getProjects()) {
				// If anything is null, there's nothing to display, there's no need to pursue.
				RvScenegraphLight scenegraph = sceneGraphManager.getScenegraph(project);
				if (scenegraph == null)
					continue;
				RvGroupStructure groupStructure = project.getGroupStructure();
				if (groupStructure == null)
					continue;
				RvModel3DOctree modelOctree = groupStructure.getModel3DOctree();
				if (modelOctree == null)
					continue;
				ModelInfluenceSet influenceSet = m_mapInfluenceSet.get(project);
				if (influenceSet == null)
					continue;

				// Items to identify per project
				Set<RvDEItem> retainedDisplayedItems = new HashSet<>();
				Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> shapesToHide = new HashMap<>();
				mapItemsToHide.put(project, shapesToHide);
				Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> shapesNotCompliant = new HashMap<>();
				mapItemsNotCompliant.put(project, shapesNotCompliant);

				// For each item currently displayed, check its influence with respect to its own project ONLY
				Consumer<RvDEItem.RvDEItemBranchGroup> action = (bgItem) -> {
					RvDEItem item = bgItem.getItem();
					if (item == null)
						// Just ignore empty stuffs
						return;

					// An item that fails the core condition must be removed. The
					// retained/not-retained test applies only to compliant items.
					if ( ! m_coreConditionOnItem.test(item)) {
						shapesNotCompliant.put(item, bgItem);
					}
					// Compliant item (has to be displayed) : check if retained or !retained
					else if (influenceSet.isRetained(item)) {
						// Keep the displayed item
						retainedDisplayedItems.add(item);
					}
					else {
						// The item should be hidden (as it's not in the influence set)
						shapesToHide.put(item, bgItem);
					}
					// Don't forget to update the counter in all conditions
					nbDisplayedTriangles.add(item.nbTriangles3DInShape());
					nbDisplayedItems.increment();
				};
				scenegraph.forAllCurrentlyDisplayedItems(action, false);

				Set<RvDEItem> modelsToAdd = new HashSet<>();
				mapHiddenItemsToShow.put(project, modelsToAdd);

				m_pointInfo.set(nbDisplayedItems.get(), nbDisplayedTriangles.get());

				// After this, item to display have to be added
				Consumer<RvDEItem> actionIdentifyNewItems = item -> {
					if (influenceSet.isRetained(item) && !retainedDisplayedItems.contains(item)) {
						modelsToAdd.add(item);
					}
				};
				influenceSet.forEachModel(actionIdentifyNewItems);

			}
			m_workProgress += progressRange_identifying;
			prof.tick(this.m_canvas.panel().customName()+" : identifying unwanted items and items to add");

			// SUBSTEP 2 : non compliant items have to be removed immediately from this scenegraph
			for (IRvProject project : projectManager.getProjects()) {
				// If anything is null, there's nothing to display, there's no need to pursue.
				RvScenegraphLight scenegraph = sceneGraphManager.getScenegraph(project);
				if (scenegraph == null)
					continue;
				Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> shapesNotCompliant = mapItemsNotCompliant.get(project);
				// Non-compliant items are removed before any addition. Their triangles are
				// therefore freed before the budget check in step 2.
				if (RvUtil.isNullOrEmpty(shapesNotCompliant))
					continue;

				for (RvDEItem.RvDEItemBranchGroup bgitem: shapesNotCompliant.values()) {
					scenegraph.removeDisplayedItemImmediate(bgitem, false);

					nbDisplayedTriangles.add(-bgitem.getItem().nbTriangles3DInShape());
					nbDisplayedItems.add(-1);

					// Set the counter on the informative graphical object as the scenegraph size decreases
					m_pointInfo.set(nbDisplayedItems.get(), nbDisplayedTriangles.get());
				}
				shapesNotCompliant.clear();
			}

			m_workProgress += progressRange_removingNonCompliants;
			prof.tick(this.m_canvas.panel().customName()+" : removing non compliant items");

			// STEP 2 - Add nodes to display
			{
				int nbNewItemsToDisplay = 0;
				for (Set<RvDEItem> items : mapHiddenItemsToShow.values()) {
					nbNewItemsToDisplay += items.size();
				}
				// Number to add, in order to compute the progress bar display number
				int nbNewItemsToDisplayFinal = nbNewItemsToDisplay;

				for (IRvProject project : projectManager.getProjects()) {
					// If anything is null, there's nothing to display, there's no need to pursue
					RvScenegraphLight scenegraph = sceneGraphManager.getScenegraph(project);
					if (scenegraph == null)
						continue;
					RvGroupStructure groupStructure = project.getGroupStructure();
					if (groupStructure == null)
						continue;
					RvModel3DOctree modelOctree = groupStructure.getModel3DOctree();
					if (modelOctree == null)
						continue;
					ModelInfluenceSet influenceSet = m_mapInfluenceSet.get(project);
					if (influenceSet == null)
						continue;

					// Add the items ordered within the influence map of the project
					// 1) check interruption
					// 2) add item to model
					// 3) set info on number of triangles and number of items (interprocess)
					String panelAndProjectStr = this.m_canvas.panel().customName()+" - project "+project.getName();
					RvMutable.Boolean bIsInterrupted = new RvMutable.Boolean(false);
					Set<RvDEItem> shapesToAdd = mapHiddenItemsToShow.get(project);
					Map<RvDEItem, RvDEItem.RvDEItemBranchGroup> shapesToRemove = mapItemsToHide.get(project);
					Consumer<RvDEItem> actionAddItem = item -> {
						// Operation canceled ?
						if (bIsInterrupted.get()) {
							// The for loop will be quickly finished thanks to this condition
							return;
						}
						// If the item isn't the one to add (= doesn't belong to the influence set), go next
						if ( ! shapesToAdd.contains(item)) {
							return;
						}
						// Item is interrupted ? Then set the info before causing the cancellation (counters are reliable)
						JobStatus status = isInterrupted(jobId);
						if (status == JobStatus.JOB_INTERRUPTED ||
								status == JobStatus.JOB_CANCELLED) {
							m_pointInfo.set(nbDisplayedItems.get(), nbDisplayedTriangles.get());
							bIsInterrupted.set(true);
						}
						// Not interrupted : go !
						if ( ! bIsInterrupted.get()) {
							int nbTriToAdd = item.nbTriangles3DInShape();

							// Budget check before each addition. Example: with a limit of 1000,
							// 900 displayed and 200 to add, 100 triangles must first be freed from
							// the items queued for hiding.
							if (nbDisplayedTriangles.get() + nbTriToAdd > RvModel3DOctree.nbTrianglesMaxForceDisplay) {
								// Over budget : remove items to hide to make room
								int nbTriToRemove = (nbDisplayedTriangles.get() + nbTriToAdd - RvModel3DOctree.nbTrianglesMaxForceDisplay);

								// Items are taken in the map's iteration order, which follows no
								// ranking. The loop stops once strictly more than the required
								// count has been freed. If the queued items cannot free enough,
								// the item is added anyway and the budget is exceeded.
								int nbTriReallyRemoved = 0;
								List<RvDEItem> shapesRemoved = new ArrayList<>();
								for (Map.Entry<RvDEItem, RvDEItem.RvDEItemBranchGroup> entry : shapesToRemove.entrySet()) {
									RvDEItem it = entry.getKey();
									RvDEItem.RvDEItemBranchGroup bgItem = entry.getValue();

									// remove from the scenegraph to make room
									scenegraph.removeDisplayedItemImmediate(bgItem, false);
									shapesRemoved.add(it);

									nbDisplayedTriangles.add(-it.nbTriangles3DInShape());
									nbDisplayedItems.add(-1);

									// Set the counter on the informative graphical object as the scenegraph size decreases
									m_pointInfo.set(nbDisplayedItems.get(), nbDisplayedTriangles.get());

									nbTriReallyRemoved += it.nbTriangles3DInShape();
									if (nbTriReallyRemoved > nbTriToRemove) {
										break;
									}
								}
								// Forget the items removed from the scenegraph
								for (RvDEItem it : shapesRemoved) {
									shapesToRemove.remove(it);
								}
							}

							// Add the item and record its nb of triangles
							int nbTriAdded = scenegraph.addItemImmediateLight(item, false);
							nbDisplayedTriangles.add(nbTriAdded);
							nbDisplayedItems.increment();

							// Set the counter on the informative graphical object as the scenegraph size increases
							m_pointInfo.set(nbDisplayedItems.get(), nbDisplayedTriangles.get());

							// Progress
							if (nbNewItemsToDisplayFinal!=0) {
								double progressIncr = 1./ nbNewItemsToDisplayFinal;
								m_workProgress += progressIncr * progressRange_adding;
							}
						}
					};
					// Start the recursion
					influenceSet.forEachModel(actionAddItem);

					// Occasional check for cancellation
					checkForInterruptions(jobId);

					// STEP 3 - Remove duplicates
					scenegraph.identifyAndDetachRepDuplicates();
				}
				prof.tick(this.m_canvas.panel().customName()+" : adding new triangles");
				removePossibleDuplicates();
			}
		}
		catch (CancellationException ignored) {}
		catch (Throwable e) {
			Rvlog.errors(e, " (problem)");
		}

		// Hide the progress bar
		finishWorking();
	}

	/** Computes the ideal number of triangles to display, without taking into account the performance limit. */
	private int getNumberOfTrianglesToDisplayIdeally() {
		RvProjectManager projectManager = RvProjectManager.getCurrent();
		RvScenegraphManagerLight sceneGraphManager = m_canvas.getSceneGraphManager();

		// Count how many triangles to display in total on this canvas
		RvMutable.Int nbTrianglesToDisplayIdeally = new RvMutable.Int();
		Consumer<RvDEItem> triangleCounter = item -> {
			if (m_coreConditionOnItem.test(item))
				// Add the number of triangles within the node
				nbTrianglesToDisplayIdeally.add(item.nbTriangles3DInShape());
		};
		for (IRvProject project : projectManager.getProjects()) {
			// If anything is null, there's nothing to display, there's no need to pursue
			RvScenegraphLight scenegraph = sceneGraphManager.getScenegraph(project);
			if (scenegraph == null)
				continue;
			RvGroupStructure groupStructure = project.getGroupStructure();
			if (groupStructure == null)
				continue;

			groupStructure.forAllItems(triangleCounter);
		}
		return nbTrianglesToDisplayIdeally.get();
	}

	/** Gathers the list of {@code RvDEItem} that must be shown regardless of performance management.
	 * Can be empty. */
	@Deprecated
	private List<RvDEItem> getModelsToDisplayAnyway() {
		List<RvDEItem> modelsToDisplayAnyway = new ArrayList<>();
		RvDEItem currentlySelectedItem = RvSelectionManager.getSelectedItem();
		if (currentlySelectedItem != null && ! (currentlySelectedItem instanceof RvPovItem)) {
			RvDENode assembly = currentlySelectedItem.getAssemblyRoot();
			// In case the selection belongs to an assembly, show all items, otherwise just the selected item.
			if (assembly instanceof RvDEItemGroup group) {
				group.forAllItemsRecursive(item -> {
					if (item.checkIfShouldBeDisplayed(m_canvas.panel())) {
						modelsToDisplayAnyway.add(item);
					}
				});
			} else {
				if (currentlySelectedItem.checkIfShouldBeDisplayed(m_canvas.panel())) {
					modelsToDisplayAnyway.add(currentlySelectedItem);
				}
			}
		}
		return modelsToDisplayAnyway;
	}

	/** Recreates the influence set of every project displayed on this canvas. */
	private void doNodeScoring(boolean bFullPanoramic, List<RvDEItem> modelsToDisplayAnyway) {
		RvProjectManager projectManager = RvProjectManager.getCurrent();
		RvScenegraphManagerLight sceneGraphManager = m_canvas.getSceneGraphManager();

		m_mapInfluenceSet.clear();
		for (IRvProject project : projectManager.getProjects()) {
			// If anything is null, there's nothing to display, there's no need to pursue
			RvScenegraphLight scenegraph = sceneGraphManager.getScenegraph(project);
			if (scenegraph == null)
				continue;
			RvGroupStructure groupStructure = project.getGroupStructure();
			if (groupStructure == null)
				continue;
			RvModel3DOctree modelOctree = groupStructure.getModel3DOctree();
			if (modelOctree == null)
				continue;

			// The influence sets are recreated from scratch each time
			ModelInfluenceSet influenceSet = new ModelInfluenceSet(
					modelOctree, m_canvas.panel(), modelsToDisplayAnyway,
					m_coreConditionOnItem, m_bCheckVisibility, RvModel3DOctree.nbTrianglesMaxForceDisplay, bFullPanoramic);
			m_mapInfluenceSet.put(project, influenceSet);
		}
	}

	/**
	 * Applied to every project that has a scenegraph, including projects without an influence set.
	 */
	private void removePossibleDuplicates() {
		RvProjectManager projectManager = RvProjectManager.getCurrent();
		RvScenegraphManagerLight sceneGraphManager = m_canvas.getSceneGraphManager();

		for (IRvProject project : projectManager.getProjects()) {
			// If there is no scenegraph, there's nothing to display, there's no need to pursue.
			RvScenegraphLight scenegraph = sceneGraphManager.getScenegraph(project);
			if (scenegraph == null)
				continue;
			scenegraph.identifyAndDetachRepDuplicates();
		}
	}

	/** Concatenates information on influence sets(s) in the optional input project.
	 * @param nullableProject null to provide information for all projects, or one project
	 * @return a string explaining the influence status. */
	public String getInfluenceStatus(IRvProject nullableProject) {
		String desc = "";

		RvProjectManager projectManager = RvProjectManager.getCurrent();
		RvScenegraphManagerLight sceneGraphManager = m_canvas.getSceneGraphManager();
		for (IRvProject project : projectManager.getProjects()) {
			if (nullableProject != null) {
				if (project != nullableProject)
					continue;
			}

			// If anything is null, there's nothing to display, there's no need to pursue
			RvScenegraphLight scenegraph = sceneGraphManager.getScenegraph(project);
			if (scenegraph == null)
				continue;
			RvGroupStructure groupStructure = project.getGroupStructure();
			if (groupStructure == null)
				continue;
			RvModel3DOctree modelOctree = groupStructure.getModel3DOctree();
			if (modelOctree == null)
				continue;
			ModelInfluenceSet influenceSet = m_mapInfluenceSet.get(project);
			if (influenceSet == null)
				continue;

			String descThisProj = influenceSet.getMyDescription();

			desc += "INFLUENCE SET RELATED TO PROJECT " + project.getName();
			desc += '\n';
			desc += descThisProj;
			desc += '\n';
		}

		return desc;
	}




	// ==================================================================================================================
	// INTERFACE RvCanvas3DRenderListener
	// ==================================================================================================================

	@Override
	public boolean onRenderPhase(RvCanvas3DRenderListener.Phases phase) {
		// For every phase except PRE_RENDER, returning true keeps the render loop running while a
		// job is in progress, so the progress clock keeps being redrawn.
		if (phase != RvCanvas3DRenderListener.Phases.PRE_RENDER) {
			// As long as it's working, the canvas rendering loop should remain active
			return isWorking();
		}
		// Nothing to be done
		return false;
	}


	// ==================================================================================================================
	// INTERFACE IRvCanvasOverlayContributor
	// ==================================================================================================================

	@Override
	public boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel panel) {
		// Draws only on this task's own canvas, and only while a job is running.
		if (!isActive(panel))
			return false;
		if (!isWorking())
			return false;

		// Draw a little progress clock, but only if there's work to do on this canvas
		{
			// Progress in 0..1 maps to a full circle. Example: 0.25 gives π/2.
			double angleProgress = m_workProgress * 2 * Math.PI;

			Point2D position = new Point2D.Double(50, 50);
			// Cyan indicates that visibility checking was active for the last update; green
			// indicates that all items were affordable.
			Color col = m_bCheckVisibility ? Color.CYAN : Color.GREEN;
			double radius = 20;
			RvUtilJava2D.drawArcCircle(
					position, radius,
					angleProgress, col,
					panel.canvas(), graphics);

			// The pupil trails the arc end by 20 degrees at 0.7 times the radius, and it appears
			// only once progress passes that angle.
			double angleEyeMin = RvUtilGeom.deg2rad(20);
			// Drawing of the eye - or rather its pupil
			if (angleProgress > angleEyeMin) {
				double cos = Math.cos(angleProgress - angleEyeMin);
				double sin = Math.sin(angleProgress - angleEyeMin);
				RvUtilJava2D.drawCircleVertex(
						position.getX()+0.7*radius*cos, position.getY()+0.7*radius*sin,
						2, graphics,
						Color.BLACK, Color.WHITE, true, 1, true, null);
			}
		}
		return true;
	}

	@Override
	public boolean isActive(RvPanel panel) {
		// Matches the canvas by identity. The canvas must also be active.
		if (panel != null && m_canvas == panel.canvas() && m_canvas.isActive())
			return true;
		return false;
	}
}
