package unnamed;

/**
 * What a clipboard operation does with the selection it takes.
 */
public enum ClipAction {
	CUT, COPY
}
