package unnamed;

/**
 * What changed in a data set, for the observers registered on it.
 */
public enum DataSetEvent {
	IMAGE_PATH;
}
