package unnamed;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import rv3D.NotNull;

/**
 * A named group of items checked for compliance (a reinforcement layout, a pattern, a spacing group): its
 * owner, its items, its frame and its context menu.
 */
public abstract class BaseCompliance implements ExportableComponent {

	private final String name;

	protected BaseCompliance(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract String getTypeName();

	public abstract ProjectItem getOwner();

	public abstract Set<ProjectItem> getItems();

	/** The local frame the group is laid out in. */
	public abstract AxisFrame getSettings();

	/** The menu entries offered where the user points at the group. */
	public abstract Collection<MenuItem> query(@NotNull PointerContext pointer);

	/** Whether the group is concerned by a constraint. */
	public abstract boolean isRelevant(@NotNull ReinforcementCriterion constraint);

	/** The measured value of a constraint; positive infinity when it could not be measured. */
	public abstract double computeValue(@NotNull ReinforcementCriterion constraint);

	public abstract ComplianceResult evaluate(@NotNull ReinforcementCriterion constraint);

	/** Whether the group holds measured (as-built) data. */
	public abstract boolean isSupported();

	/** Detects the group in the measured data; {@code then} runs once done. */
	public abstract void start(boolean skipDetected, boolean skipAdjusted, CellPanel progress, double range, Runnable then);

	/** Whether the measured data were found to break the constraints. */
	protected boolean violated;

	public boolean isViolated() {
		return violated;
	}

	/** Whether the measured data were adjusted by hand. */
	protected boolean adjusted;

	public boolean isAdjusted() {
		return adjusted;
	}

	/**
	 * Whether a detection may run on the group: always without measured data; with them, not when detected
	 * groups are skipped, nor when adjusted groups are skipped and this one was adjusted.
	 */
	public boolean isSupported(boolean skipDetected, boolean skipAdjusted) {
		if (!isSupported()) {
			return true;
		}
		return !skipDetected && !(skipAdjusted && isAdjusted());
	}

	public boolean checkCompliance(boolean skipDetected, boolean skipAdjusted) {
		return isSupported(skipDetected, skipAdjusted);
	}

	public boolean accepts(boolean skipDetected, boolean skipAdjusted) {
		return isSupported(skipDetected, skipAdjusted);
	}

	public boolean matches(boolean skipDetected, boolean skipAdjusted) {
		return isSupported(skipDetected, skipAdjusted);
	}

	/**
	 * The compliance of several groups for a constraint: not asked when none is concerned, not compliant when
	 * one is not, compliant when all are compliant or unknown, else unknown when one is, else partial.
	 */
	public static ComplianceResult combineCompliance(@NotNull ReinforcementCriterion constraint, @NotNull Collection<? extends BaseCompliance> groups) {
		if (groups.stream().noneMatch(g -> g.isRelevant(constraint))) {
			return ComplianceResult.COMPLIANCE_NOT_ASKED;
		}
		int compliant = 0, unknown = 0;
		for (BaseCompliance g : groups) {
			ComplianceResult r = g.evaluate(constraint);
			if (r == ComplianceResult.NOT_COMPLIANT) {
				return ComplianceResult.NOT_COMPLIANT;
			}
			if (r == ComplianceResult.COMPLIANT) {
				compliant++;
			} else if (r == ComplianceResult.COMPLIANCE_UNKNOWN) {
				unknown++;
			}
		}
		if (compliant + unknown == groups.size()) {
			return ComplianceResult.COMPLIANT;
		}
		return unknown > 0 ? ComplianceResult.COMPLIANCE_UNKNOWN : ComplianceResult.PARTIALLY_COMPLIANT;
	}

	/**
	 * A task running the detection of each group in turn, shown on {@code progress} (may be null) under
	 * {@code name}; it ends once every group reported the end of its detection, then {@code then} runs.
	 */
	public static Task createTask(@NotNull List<? extends BaseCompliance> groups, String name, CellPanel progress,
			double range, Runnable then) {
		Task task = new Task(progress) {
			@Override
			public Integer doInBackground() {
				super.doInBackground();
				CellPanel.begin(progress, name, 0);
				AtomicInteger done = new AtomicInteger();
				for (int i = 0; i < groups.size() && !isAborted(); i++) {
					groups.get(i).start(false, false, null, 0, done::incrementAndGet);
					setProgress((int) Math.min(100, 100.0 * (i + 1) / groups.size()));
				}
				while (done.get() < groups.size() && !isAborted()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						break;
					}
				}
				CellPanel.end(progress);
				return 0;
			}
		};
		task.setCallback(then);
		return task;
	}

	/** The switches of the groups' code paths; null when none is set. */
	private static String[] flags;

	public static String[] getFlags() {
		return flags;
	}

	public static String[] getStringTable() {
		return flags;
	}

	public static void setStringTable(String[] table) {
		flags = table;
	}

	/** The value named {@code property} for the arguments; none (null) unless a group answers it. */
	public Object invoke(String property, String... args) {
		return null;
	}

	/** The flag named {@code flag}: the value the group gives for it, else {@code defaultValue}. */
	public Object evaluateFlag(String flag, boolean defaultValue) {
		Object value = invoke(flag);
		return value != null ? value : defaultValue;
	}

	/** A group without a name of its own. */
	protected BaseCompliance() {
		this(null);
	}

	/** The default tolerance of each constraint: offsets within 0.2 either way, spacings up to 0.2, no non-compliant spacing. */
	static final java.util.Map<ReinforcementCriterion, Tolerance> TOLERANCES = new java.util.EnumMap<>(ReinforcementCriterion.class);

	static {
		TOLERANCES.put(ReinforcementCriterion.BARRE_OFFSET_1_U, new Tolerance(-0.2, 0.2));
		TOLERANCES.put(ReinforcementCriterion.BARRE_OFFSET_1_V, new Tolerance(-0.2, 0.2));
		TOLERANCES.put(ReinforcementCriterion.BARRE_OFFSET_2_U, new Tolerance(-0.2, 0.2));
		TOLERANCES.put(ReinforcementCriterion.BARRE_OFFSET_2_V, new Tolerance(-0.2, 0.2));
		TOLERANCES.put(ReinforcementCriterion.SPACING_U, new Tolerance(0.0, 0.2));
		TOLERANCES.put(ReinforcementCriterion.SPACING_V, new Tolerance(0.0, 0.2));
		TOLERANCES.put(ReinforcementCriterion.NB_SPACING_NC_U, new Tolerance(0.0, 0.0));
		TOLERANCES.put(ReinforcementCriterion.NB_SPACING_NC_V, new Tolerance(0.0, 0.0));
	}

	/** The tolerance the value of a constraint must keep. */
	public Tolerance getThreshold(@NotNull ReinforcementCriterion constraint) {
		return TOLERANCES.get(constraint);
	}

	/** The values of the constraints, computed once until {@link #update()}. */
	private final java.util.Map<ReinforcementCriterion, Double> values = new java.util.EnumMap<>(ReinforcementCriterion.class);

	/** The value of a constraint, computed once and kept until {@link #update()}; 0 for a constraint that does not concern the group. */
	public double getValue2(@NotNull ReinforcementCriterion constraint) {
		if (!isRelevant(constraint)) {
			return 0;
		}
		return values.computeIfAbsent(constraint, this::computeValue);
	}

	/** Computes again the values of the constraints concerning the group. */
	public void update() {
		values.clear();
		for (ReinforcementCriterion constraint : ReinforcementCriterion.values()) {
			if (isRelevant(constraint)) {
				values.put(constraint, computeValue(constraint));
			}
		}
	}

	/**
	 * The compliance for a constraint from its value and tolerance: not asked when it does not concern the
	 * group; without measured data, not compliant once a detection ran (it found nothing), else unknown;
	 * unknown when the value could not be measured.
	 */
	protected ComplianceResult evaluateTolerance(@NotNull ReinforcementCriterion constraint) {
		if (!isRelevant(constraint)) {
			return ComplianceResult.COMPLIANCE_NOT_ASKED;
		}
		if (!isSupported()) {
			return violated ? ComplianceResult.NOT_COMPLIANT : ComplianceResult.COMPLIANCE_UNKNOWN;
		}
		double value = getValue2(constraint);
		if (value == Double.POSITIVE_INFINITY) {
			return ComplianceResult.COMPLIANCE_UNKNOWN;
		}
		return getThreshold(constraint).contains(value) ? ComplianceResult.COMPLIANT : ComplianceResult.NOT_COMPLIANT;
	}
}
