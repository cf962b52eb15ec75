package unnamed;

/**
 * Kind of data an identifier refers to.
 */
public enum DataType {
	UNDEFINED
}
