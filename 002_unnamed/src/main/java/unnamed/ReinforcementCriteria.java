package unnamed;

import java.util.Map;
import java.util.function.Consumer;

/** The constraints a reinforcement model is checked against, and the default tolerance of each. */
final class ReinforcementCriteria {

	/** The default tolerance of each constraint (those of {@link BaseCompliance}). */
	static final Map<ReinforcementCriterion, Tolerance> thresholds = BaseCompliance.TOLERANCES;

	private ReinforcementCriteria() {
	}

	/** Runs the action on every constraint, in declaration order. */
	static void forEachConstraint(Consumer<ReinforcementCriterion> action) {
		for (ReinforcementCriterion constraint : ReinforcementCriterion.values()) {
			action.accept(constraint);
		}
	}
}
