/*
 * Runs cylinder or tube detection once per point/project pair as a background task that reports
 * progress and can be cancelled between pairs. The pairs list and the parallel done and failed
 * arrays drive one loop, which moves on to a pair not yet marked done after each detection. Each
 * detected item is named, given its fit results as metadata and collected. With replicate set, an
 * enlarged copy of the item becomes an exclusion clipping region, and later pairs whose point lies
 * inside it are marked done. A message entry is registered in the store at the start and removed
 * at the end or on stop.
 */
package unnamed;

import demolition.RvClippingManager.ClippingState;

import algo.detection.RvAlgoCylinderDetection;
import algo.detection.RvAlgoDetectionHelperCylinder;
import algo.detection.RvMeanSquareFitParameters;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProjectManager;

import campaign.RvAcquisitionCampaign;

import clash.ClashContainer;

import demolition.ClippingContainer;

import lorranix.RegionContainer;

import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;

import tuples.Points.Point3d;

import java.awt.event.ActionListener;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

@Deprecated
public class BatchTask extends Task {

	/**
	 * Taken from the current application state in the constructor; left null when there is none.
	 */
	private MessageHost store;
	private MessageEntry handle;

	private Project2 project;
	private List<Pair<Point3d, Project2>> pairs;
	/**
	 * Parallel to pairs: done[i] is set once pair i has been processed or was found inside an
	 * enlarged copy of an earlier item.
	 */
	private boolean[] done;
	private boolean[] failed;
	private boolean replicate;
	private boolean keepSource;
	private boolean useOverlay;
	private boolean verbose;
	private boolean finalOnly;
	private int mode;
	/**
	 * Holds a ClashContainer for each detected item, while results receives the ClippingContainers
	 * built from the enlarged copies.
	 */
	private List<RegionContainer> created;
	private List<RegionContainer> results;

	/**
	 * Returns the live list, so it includes the containers given to the constructor plus every
	 * exclusion region added during the run.
	 */
	public List<RegionContainer> getResults() {
		return results;
	}
	/**
	 * The pair list is copied, so later changes to the caller's list do not affect the run, and
	 * the done and failed arrays are sized from that copy. A null initialResults starts with an
	 * empty results list.
	 */
	public BatchTask(Project2 proj, List<Pair<Point3d, Project2>> pairList, List<RegionContainer> initialResults, boolean finalFlag, int modeValue, boolean replicateFlag, boolean keepFlag, boolean overlayFlag, boolean verboseFlag, Cancellation panel) {
		super(panel);

		this.project = proj;
		if (null != ApplicationState.current()) this.store = ApplicationState.current().getListener();

		this.pairs = new ArrayList<>();
		this.pairs.addAll(pairList);

		this.results = new ArrayList<>();
		if (null != initialResults) this.results.addAll(initialResults);

		this.done = new boolean[this.pairs.size()];
		this.failed = new boolean[this.pairs.size()];
		this.created = new ArrayList<>();
		this.finalOnly = finalFlag;
		this.mode = modeValue;
		this.replicate = replicateFlag;
		this.keepSource = keepFlag;
		this.useOverlay = overlayFlag;
		this.verbose = verboseFlag;
	}

	@Override
	public Integer doInBackground() {
		super.doInBackground();

		final int flag = counter();
		setProgress(0);
		handle = store.register(strings[9], 0);
		if (null != progressDialog) {
			progressDialog.open(true, true, true, LocalizedMessage.format(strings[6]), 0);
			progressDialog.setCancelAction(new CancelBatchAction(this, ""));
		}

		final RvDEItemGroup archive = project.getDE().getActiveGroup(true);
		final RvGroupStructureNode cache = project.getGroupStructure().getGroupNodeById(archive.id());
		final boolean ready = false;
		if (ready) {
			Log.logger.error(strings[1]);
			getMonitor().setValue(Math.min(100, 100));
			publish(Math.min(100, 100));
			if (null != progressDialog) progressDialog.setActive(false);
			return null;
		}


		int taskNumber = 1;
		final int size = this.pairs.size();

		// One helper is built and reused for every pair; only the search pivot changes per
		// iteration.
		final RvAlgoDetectionHelperCylinder config = new RvAlgoDetectionHelperCylinder(null, true, 0, 0.5);
		final RvAcquisitionCampaign level = null != project ? project.getMainAcquisitionCampaign() : null;
		config.setSpatialIndexingHelper(null != level ? level.spatialIndexingHelper() : null);
		config.algoResultPath = Paths.get(project.getDEDirectory());
		config.calculatedCylinder = null;
		config.minecraftMode = false;

		config.calculatedCylinder = null;
		// keepSource and useOverlay are passed to the detection helper as its stretch and
		// propagate options.
		config.bTryToStrech = keepSource;
		config.bTryToPropagate = useOverlay;

		int index = 0;
		boolean complete = false;
		while (!complete) {
			// Cancellation is checked once per pair, before detection starts, so an abort never
			// interrupts a detection already running.
			if (isAborted()) {
				setCancellable(true);
				return null;
			}
			setCancellable(false);
			final String name = strings[3] + taskNumber;

			final Pair<Point3d, Project2> pair = pairs.get(index);

			config.setSearchPivot(pair.getKey(), pair.getValue());
			// The accumulated results list is passed in, including exclusion regions added for
			// earlier pairs.
			final RvDEItem item = RvAlgoCylinderDetection.detectCylinderOrTubeItem(config, results, finalOnly, mode, cache, null, verbose, true, true, true, false, "");
			if (null != item) {
				final RvMeanSquareFitParameters model = item.computeFitResults(config.getSpatialIndexingHelper(), results, finalOnly, mode);
				if (null != model) item.addMetadata(strings[4], (Object) model.toString(), false);
				item.name(name, true);
				// The stored name uses a counter that only advances on successful detections, so
				// names stay consecutive when some pairs find nothing.
				created.add(new ClashContainer(item, item.getRelatedProject()));
				if (replicate) {
					RvDEItem next;
					if (item instanceof RvGenericTubeItem) {
						// The copy is enlarged by the margin factor: with a margin of 0.1 and a
						// tube radius of 2, splitPos is 1.1 * 2 = 2.2.
						double splitPos = (1.0 + FeatureFlags.margin) * ((RvGenericTubeItem) item).getRadiusTube(false);
						next = new RvGenericTubeItem(null, project);
						((RvGenericTubeItem) next).setGeometry_DUM(((RvGenericTubeItem) item).getCopyCalculatedVertices(false), splitPos);
					} else {
						// For a cylinder the radius comes from half the diameter: diameter 4 with
						// margin 0.1 gives 1.1 * 4 / 2 = 2.2.
						double splitPos = (1.0 + FeatureFlags.margin) * ((RvGenericCylinderItem) item).getDiameter(false) / 2.0;
						next = new RvGenericCylinderItem(null, project);
						((RvGenericCylinderItem) next).set_DUM(((RvGenericCylinderItem) item).getCenter_double(0, false), ((RvGenericCylinderItem) item).getCenter_double(1, false), splitPos);
					}
					if (null != next) {
						next.doneCreating_DUM();
						// The copy keeps a reference to the detected item under a metadata key, so
						// the exclusion region can be traced back to its source.
						next.addMetadata(strings[2], item, false);
						results.add(new ClippingContainer(next, ClippingState.EXCLUDE));
						// with the flag set the first following pair is visited before the bounds check
						int i = index + 1;
						if (flag != 0 || i < size) {
							do {
								if (! done[i]) {
									final Pair<Point3d, Project2> next1 = pairs.get(i);
									// Each pair's point is converted into the copy's project
									// before the containment test, because pairs may belong to
									// different projects.
									final Point3d pt = RvProjectManager.getPoint(next1.getKey(), next1.getValue(), next.getRelatedProject());
									if (next.contains_raw(pt.getX(), pt.getY(), pt.getZ())) done[i] = true;
								}
								i++;
							} while (i < size);
						}
					}
				}
				// failed[index] is cleared on success unless the counter flag is set.
				failed[index] = false;
				taskNumber++;
				if (flag != 0) {
					failed[index] = true;
				}
			} else {
				failed[index] = true;
			}
			// A pair is marked done whether or not an item was found, so pairs that fail are not
			// retried.
			done[index] = true;
			setCancellable(true);
			index++;
			boolean ok = true;
			// look for the next pair not done yet; with the flag set the scan runs to the end
			int candidate = index;
			// With the flag at zero the scan stops at the first pair not yet done; for example,
			// with done = [T,T,F,T,F] and index 2, the next pair is 2. With the flag set, index
			// ends on the last such pair.
			if (flag != 0 || candidate < size) {
				do {
					if (! done[candidate]) {
						index = candidate;
						ok = false;
						if (flag == 0) {
							break;
						}
					}
					candidate++;
				} while (candidate < size);
			}
			// If no pair is left, the loop ends here when the flag is zero.
			if (ok) {
				complete = true;
				if (flag == 0) {
					break;
				}
			}

			// Progress is the share of the index over the pair count, truncated: index 3 of 8
			// gives 37.
			final int percentCalculated = (int) (100.0f * index / size);
			if (percentCalculated % 1 == 0 && percentCalculated != 0) {
				getMonitor().setValue(Math.min(percentCalculated, 100));
				publish(Math.min(percentCalculated, 100));
			}
			getMonitor().setValue(Math.min(percentCalculated, 100));
			Log.logger.debug(strings[5] + index);

			if (index >= size) {
				complete = true;
			}
		}

		// The end sequence marks the message entry at 100, removes it and adds an action whose
		// listener does nothing.
		setProgress(Math.min(100, 100));
		if (null != progressDialog) progressDialog.setActive(false);

		final ActionListener listener = event -> {};
		store.attach(handle, strings[8], 100);
		store.remove(handle);
		store.addAction(strings[0], listener);
		if (null == Logger2.current()) sync(1+flag);
		return null;
	}

	@Override
	public void stop() {
		super.stop();

		if (null != progressDialog) progressDialog.setActive(false);
		store.remove(handle);
		store.register(strings[7]);
	}

	/**
	 * Filled once by the static block below and read by position.
	 */
	private static final String[] strings;

	// decodes the string table: two encoded parts, each made of length-prefixed chunks
	static {
		// The table holds 10 entries.
		final String[] out = new String[10];
		int outIdx = 0;
		String enc = "";
		int encLength = "".length();
		char shift = 20;
		int pos = -1;
		int key = 110;
		boolean secondPart = false;
		while (true) {
			// Reads a chunk of shift characters starting just after the current position.
			final char[] chars = enc.substring(++pos, pos + shift).toCharArray();
			int j = 0;
			do {
				// The mask cycles through seven values by character position within the chunk.
				final int mask = switch (j % 7) {
					case 0 -> 67;
					case 1 -> 99;
					case 2 -> 32;
					case 3 -> 4;
					case 4 -> 39;
					case 5 -> 96;
					default -> 25;
				};
				// Each character is XORed with the part's key combined with that mask.
				chars[j] = (char) (chars[j] ^ (key ^ mask));
				j++;
			} while (j < chars.length);
			out[outIdx++] = new String(chars).intern();
			// The character right after a chunk gives the length of the next chunk.
			if ((pos += shift) < encLength) {
				shift = enc.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			// After the first part, decoding restarts on the second part with its own key and
			// first chunk length.
			enc = "";
			encLength = "".length();
			shift = 20;
			pos = -1;
			key = 61;
			secondPart = true;
		}
		strings = out;
	}
}
