package unnamed;

import demolition.RvClippingManager.ClippingState;

import app.filter.FilterRule;

import tuples.Points.Point3d;

import java.awt.event.ActionListener;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

@Deprecated
public class BatchTask extends Task {

	private Listener3 store;
	private ItemListener3 handle;

	private Project2 project;
	private List<Pair<Point3d, Project2>> pairs;
	private boolean[] done;
	private boolean[] failed;
	private boolean replicate;
	private boolean keepSource;
	private boolean useOverlay;
	private boolean verbose;
	private boolean finalOnly;
	private int mode;
	private List<Constraint> created;
	private List<Constraint> results;

	public List<Constraint> getResults() {
		return results;
	}
	public BatchTask(Project2 proj, List<Pair<Point3d, Project2>> pairList, List<Constraint> initialResults, boolean finalFlag, int modeValue, boolean replicateFlag, boolean keepFlag, boolean overlayFlag, boolean verboseFlag, Cancellation panel) {
		super(panel);

		this.project = proj;
		if (null != Settings3.current()) this.store = Settings3.current().getListener();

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
		if (null != progressHandle) {
			progressHandle.update(true, true, true, LocalizedMessage.format(strings[6]), 0);
			progressHandle.setAction(new RunAction2(this, ""));
		}

		final Archive archive = project.getArchive().open(true);
		final Cache cache = project.getCache().lookup(archive.getKey());
		final boolean ready = false;
		if (ready) {
			Log.logger.error(strings[1]);
			progress().setValue(Math.min(100, 100));
			publish(Math.min(100, 100));
			if (null != progressHandle) progressHandle.setActive(false);
			return null;
		}


		int taskNumber = 1;
		final int size = this.pairs.size();

		final DualElement config = new DualElement(null, true, 0, 0.5);
		final Level2 level = null != project ? project.getLevel() : null;
		config.computeCombined(null != level ? level.getSource() : null);
		config.file = Paths.get(project.getFilePath());
		config.endHandle = null;
		config.active = false;

		config.endHandle = null;
		config.linked = keepSource;
		config.reversed = useOverlay;

		int index = 0;
		boolean complete = false;
		while (!complete) {
			if (isAborted()) {
				setBusy(true);
				return null;
			}
			setBusy(false);
			final String name = strings[3] + taskNumber;

			final Pair<Point3d, Project2> pair = pairs.get(index);

			config.setSource(pair.getKey(), pair.getValue());
			final Item3 item = LayoutEngine.buildItem(config, results, finalOnly, mode, cache, null, verbose, true, true, true, false, "");
			if (null != item) {
				final AbstractModel model = item.fit(config.build(), results, finalOnly, mode);
				if (null != model) item.setAttribute(strings[4], (Object) model.toString(), false);
				item.setName(name, true);
				created.add(new EntityRecord(item, item.getId()));
				if (replicate) {
					Item3 next;
					if (item instanceof Curve) {
						double splitPos = (1.0 + FeatureFlags.margin) * ((Curve) item).getLength(false);
						next = new Curve(null, project);
						((Curve) next).setOffset(((Curve) item).getStart(false), splitPos);
					} else {
						double splitPos = (1.0 + FeatureFlags.margin) * ((Segment2) item).getLength(false) / 2.0;
						next = new Segment2(null, project);
						((Segment2) next).setPoints(((Segment2) item).getPoint(0, false), ((Segment2) item).getPoint(1, false), splitPos);
					}
					if (null != next) {
						next.prepare();
						next.setAttribute(strings[2], item, false);
						results.add(new FilterRule(next, ClippingState.EXCLUDE));
						// with the flag set the first following pair is visited before the bounds check
						int i = index + 1;
						if (flag != 0 || i < size) {
							do {
								if (! done[i]) {
									final Pair<Point3d, Project2> next1 = pairs.get(i);
									final Point3d pt = FilterMatcher.match(next1.getKey(), next1.getValue(), next.getId());
									if (next.isInside(pt.getX(), pt.getY(), pt.getZ())) done[i] = true;
								}
								i++;
							} while (i < size);
						}
					}
				}
				failed[index] = false;
				taskNumber++;
				if (flag != 0) {
					failed[index] = true;
				}
			} else {
				failed[index] = true;
			}
			done[index] = true;
			setBusy(true);
			index++;
			boolean ok = true;
			// look for the next pair not done yet; with the flag set the scan runs to the end
			int candidate = index;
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
			if (ok) {
				complete = true;
				if (flag == 0) {
					break;
				}
			}

			final int percentCalculated = (int) (100.0f * index / size);
			if (percentCalculated % 1 == 0 && percentCalculated != 0) {
				progress().setValue(Math.min(percentCalculated, 100));
				publish(Math.min(percentCalculated, 100));
			}
			progress().setValue(Math.min(percentCalculated, 100));
			Log.logger.debug(strings[5] + index);

			if (index >= size) {
				complete = true;
			}
		}

		setProgress(Math.min(100, 100));
		if (null != progressHandle) progressHandle.setActive(false);

		final ActionListener listener = event -> {};
		store.attach(handle, strings[8], 100);
		store.remove(handle);
		store.addAction(strings[0], listener);
		if (null == Logger2.current()) sync(1+flag);
		return null;
	}

	@Override
	public void onCancel() {
		super.onCancel();

		if (null != progressHandle) progressHandle.setActive(false);
		store.remove(handle);
		store.register(strings[7]);
	}

	private static final String[] strings;

	// decodes the string table: two encoded parts, each made of length-prefixed chunks
	static {
		final String[] out = new String[10];
		int outIdx = 0;
		String enc = "";
		int encLength = "".length();
		char shift = 20;
		int pos = -1;
		int key = 110;
		boolean secondPart = false;
		while (true) {
			final char[] chars = enc.substring(++pos, pos + shift).toCharArray();
			int j = 0;
			do {
				final int mask = switch (j % 7) {
					case 0 -> 67;
					case 1 -> 99;
					case 2 -> 32;
					case 3 -> 4;
					case 4 -> 39;
					case 5 -> 96;
					default -> 25;
				};
				chars[j] = (char) (chars[j] ^ (key ^ mask));
				j++;
			} while (j < chars.length);
			out[outIdx++] = new String(chars).intern();
			if ((pos += shift) < encLength) {
				shift = enc.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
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
