package unnamed;

/**
 * The state of a detection step. The reports give text only for ONGOING, DONE_SUCCESS and
 * DONE_FAIL; PENDING and ABORT leave it empty.
 */
public enum Status {
	ONGOING,
	DONE_SUCCESS,
	DONE_FAIL,
	PENDING,
	ABORT
}
