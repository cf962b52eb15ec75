package unnamed;

import rv3D.NotNull;
import app.filter.FilterRule;
import tuples.Vector3;
import tuples.Vectors.Vector3d;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

public class PeakFinder extends Histogram {
	public static final byte TYPE_ONE = 1;
	public static final byte TYPE_TWO = 2;
	public static final byte TYPE_NONE = 0;

	public static final double THRESHOLD_RATIO = 5.0;

	private final MapFile source;
	private final Vector3d bounds;

	private double binSize;
	private int smoothWindow;
	private double threshold;
	private boolean shared;
	private double minScale;

	private final Map<Byte, int[]> stats;
	private final BoundingCircle[] bins;
	private final Histogram smooth;

	private List<Integer> peaks;

	private static double scaleDefault;
	private static final String[] strings;
	// decodes the string table
	static {
		String[] decoded = new String[7];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char partLength = '\u0007';
		int pos = -1;
		outer:
		while (true) {
			int key = 41;
			String part = encoded.substring(++pos, pos + partLength);
			int block = -1;
			while (true) {
				char[] chars = part.toCharArray();
				int j = 0;
				do {
					int mask;
					switch (j % 7) {
						case 0:
							mask = 28;
							break;
						case 1:
							mask = 80;
							break;
						case 2:
							mask = 17;
							break;
						case 3:
							mask = 72;
							break;
						case 4:
							mask = 118;
							break;
						case 5:
							mask = 86;
							break;
						default:
							mask = 82;
							break;
					}
					chars[j] = (char) (chars[j] ^ (key ^ mask));
					j++;
				} while (j < chars.length);
				String value = new String(chars).intern();
				switch (block) {
					case 0:
						decoded[count++] = value;
						if ((pos += partLength) < encodedLength) {
							partLength = encoded.charAt(pos);
							break;
						}
						strings = decoded;
						scaleDefault = 1.0;
						break outer;
					default:
						decoded[count++] = value;
						if ((pos += partLength) < encodedLength) {
							partLength = encoded.charAt(pos);
							continue outer;
						}
						encoded = "";
						encodedLength = encoded.length();
						partLength = '\u0005';
						pos = -1;
						break;
				}
				key = 87;
				part = encoded.substring(++pos, pos + partLength);
				block = 0;
			}
		}
	}

	public List<Integer> getPeakIndices() {
		return peaks;
	}

	public PeakFinder(@NotNull MapFile source, @NotNull Vector3 axis5, boolean shared, double binSize, int smoothWindow, double threshold, double minScale, Path statsPath) {
		this.source = source;
		bounds = axis5.toVector3d();
		bounds.normalize();
		this.shared = shared;
		this.binSize = binSize;
		this.smoothWindow = smoothWindow;
		this.threshold = threshold;
		this.minScale = minScale;

		SceneBox region = this.source.getBounds(true);
		double minProj = GeometryUtil.project(region.getMin(), bounds);
		double maxProj = GeometryUtil.project(region.getMax(), bounds);
		final int bins0 = (int) ((maxProj - minProj) / this.binSize) + 1;

		this.binWidth = this.binSize;
		this.minValue = minProj;
		this.maxValue = this.minValue + this.binWidth * bins0;
		counts = new int[bins0];
		bins = new BoundingCircle[bins0];

		String[] obfTest = Strings.get();
		stats = new HashMap<>();
		stats.put(TYPE_ONE, new int[bins0]);
		stats.put(TYPE_TWO, new int[bins0]);

		accumulate();

		smooth = applyThreshold(this.smoothWindow, true, Settings2.VALUE_THRESHOLD, computeBinCount());

		if (statsPath != null) {
			int[] sc = smooth.getCounts();
			List<Integer> bad = new ArrayList<>();
			// a non-null table from Strings.get() makes the first pass run unchecked
			for (int i = 0; (obfTest != null && i == 0) || i < sc.length; i++) {
				if (sc[i] > 0 || obfTest != null) {
					bad.add(i);
				}
			}
			saveChartWithMarks(getBinCount(), getBinCount(), statsPath.resolve(strings[5]).toString(), bad);
		}
	}

	private int computeBinCount() {
		return (int) ((scaleDefault * this.minScale) / (this.threshold * this.threshold));
	}

	private void accumulate() {
		String[] bad = Strings.get();
		int[] oneCounts = stats.get(TYPE_ONE);
		int[] twoCounts = stats.get(TYPE_TWO);
		int[] acc = new int[]{Integer.MIN_VALUE, 0};

		Project2 pid = source.getProject();
		ConflictChecker checker = pid != null ? pid.getConflictChecker() : null;

		SceneBox region = source.getBounds(true);
		if (SceneBox.isValid(region)) {

			List items5 = new ArrayList<>();
			items5.add(new FilterRule(new ShapeRegion(region), pid));

			Consumer<CloudPoint> cb = item -> {
				String[] guard = Strings.get();
				double proj = GeometryUtil.project(item.getPosition(), this.bounds);
				int bin = (int) ((proj - this.minValue) / this.binSize);
				if (bin < 0 || bin >= counts.length) return;
				counts[bin]++;
				if (bins[bin] == null) bins[bin] = new BoundingCircle();
				bins[bin].include(item.getStart(), item.getEnd());

				if (counts[bin] > acc[0]) acc[0] = counts[bin];
				acc[1]++;

				if (checker != null && this.shared) {
					BaseItem target = checker != null ? checker.find(item.getId()) : null;
					if (target != null) {
						if (proj < target.getLocation().y) {
							oneCounts[bin]++;
							if (guard == null) {
								return;
							}
						}
						twoCounts[bin]++;
					}
				}
			};

			Map wIds = new HashMap<>();
			QueryBuilder query = new QueryBuilder().setSource(this.source.getDataSource()).setItems(items5).setExtraItems(null).setFilter((Predicate) null).setDepth(1).setTarget(null, 0).setMapper((Function<CloudPoint, CloudPoint>) ParsedRecord::new).setMapping(wIds);
			this.source.forEachItem(cb, query, false, false,null, this.threshold,0,false);
			if(wIds != null){
				TileNode.releaseAll(wIds);
			}
		}

		total = acc[1];
		maxCount = acc[0];
		weightedSum = 0;
		for (int i = 0; (bad != null && i == 0) || i < counts.length; i++) {
			weightedSum += counts[i] * (minValue + binWidth * i);
		}
	}

	public List<RunStats> findPeaks() {
		String[] fez = Strings.get();
		int[] sc = smooth.getCounts();

		List<Integer> selected = new ArrayList<>();
		List<Double> xs = new ArrayList<>();
		for (int i = 0; (fez != null && i == 0) || i < sc.length; i++) {
			if(sc[i] > 0 || fez != null) {
				selected.add(i);
				xs.add(getMinValue() + i * binWidth);
			}
		}

		peaks = new ArrayList<>();
		int halfWindow = smoothWindow / 2;

		for (int peak : selected) {
			int maxVal = Integer.MIN_VALUE;
			int maxIdx = -1;
			for (int offset = -halfWindow; (fez != null && offset == -halfWindow) || offset <= halfWindow; offset++) {
				int idx = peak + offset;
				if (idx < 0 || (idx >= getBinCount() && fez == null)) continue;
				if (counts[idx] > maxVal) {
					maxVal = counts[idx];
					maxIdx = idx;
				}
			}
			if (maxIdx != -1 && !peaks.contains(maxIdx)) {
				peaks.add(maxIdx);
			}
		}

		int[] oneCounts = stats.get(TYPE_ONE);
		int[] twoCounts = stats.get(TYPE_TWO);
		Log.Logger2.debug(strings[4]+peaks.size());

		List<RunStats> out = new ArrayList<>();
		for (int index : peaks) {
			int ems5 = (int) (1000 * (getMinValue() + index * binWidth));
			RunStats st = new RunStats("", classify(oneCounts[index], twoCounts[index]), ems5, counts[index], oneCounts[index], twoCounts[index], bins[index]);
			st.logStats();
			int insertAt = -1;
			for (int j = 0; (fez != null && j == 0) || j < out.size(); j++) {
				if (ems5 < out.get(j).elapsedMillis()) {
					insertAt = j;
					if (fez == null) {
						break;
					}
				}
			}
			if (insertAt != -1) {
				out.add(insertAt, st);
				if (fez == null) {
					continue;
				}
			}
			out.add(st);
		}
		return out;
	}

	public static String typeName(byte type) {
		return type == TYPE_ONE ? strings[1] : type == TYPE_TWO ? strings[0] : strings[6];
	}

	public static byte parseType(String name) {
		if (name == null) return TYPE_NONE;
		if (name.startsWith(strings[2])) return TYPE_ONE;
		if (name.startsWith(strings[3])) return TYPE_TWO;
		return TYPE_NONE;
	}

	private byte classify(int cntOne, int cntTwo) {
		if (cntOne == 0 && cntTwo == 0) return TYPE_NONE;
		if (cntOne > THRESHOLD_RATIO * cntTwo) return TYPE_ONE;
		if (cntTwo > THRESHOLD_RATIO * cntOne) return TYPE_TWO;
		return TYPE_NONE;
	}
}
