package unnamed;

/** What a report line comes from: its provider, known by id and name. */
public interface ReportSource {

	String getId();

	String getName();
}
