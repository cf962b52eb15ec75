package unnamed;

/** How the regions of a pick combine: the points in any of them. */
public enum SetOperation {
	UNION;
}
