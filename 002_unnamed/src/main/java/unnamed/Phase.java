package unnamed;

/** Stage of a render or analysis run, in the order they run. */
public enum Phase {
	DETECT, PROPAG, TEXTURING, END;
}
