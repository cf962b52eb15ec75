package unnamed;

/** An element of a schedule described to the user: its kind and a text telling its dates and notes. */
public interface TaskElement {

	String getKind();

	String describe();
}
