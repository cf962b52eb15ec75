package unnamed;

/** Takes the points sampled on surfaces (e.g. to simulate a scan of them), at its own spacing. */
public interface Sink {

	/** Adds the point; noise asks for the scanner's noise to be simulated on it. */
	void add(Cell cell, boolean noise);

	/** The distance wanted between samples. */
	double getSpacing();
}
