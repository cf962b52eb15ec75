package unnamed;

/** What a report line comes from: its provider, known by id and name. */
public interface Source3 {

	String getId();

	String getName();
}
