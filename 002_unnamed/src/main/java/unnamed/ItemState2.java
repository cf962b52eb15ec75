package unnamed;

/** Where the submission of a file stands. */
public enum ItemState2 {
	PENDING, ERROR;
}
