package unnamed;

/** Where the submission of a file stands. */
public enum SubmissionState {
	PENDING, ERROR;
}
