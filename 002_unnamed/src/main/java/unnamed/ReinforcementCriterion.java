package unnamed;

/**
 * Criteria a reinforcement model is checked against.
 */
public enum ReinforcementCriterion {
	NB_SPACING_NC_U, NB_SPACING_NC_V, BARRE_OFFSET_1_U, BARRE_OFFSET_1_V, BARRE_OFFSET_2_U, BARRE_OFFSET_2_V, SPACING_U, SPACING_V
}
