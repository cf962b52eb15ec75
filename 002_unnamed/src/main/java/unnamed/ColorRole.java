package unnamed;

/** The roles a colour plays when shapes and their vertices are drawn. */
public enum ColorRole {
	UNSELECTED, SELECTED, SELECTED_VERTEX
}
