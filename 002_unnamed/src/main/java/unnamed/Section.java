package unnamed;

import java.io.PrintWriter;

/**
 * A section of a text report: it has a name and writes its lines. The report files start with the
 * header and lines of the plain section (instance).
 */
public interface Section {

	/** The plain section, which writes nothing of its own. */
	Section instance = new NoOpWriter();

	void write(PrintWriter writer);

	default String getName() {
		return "";
	}

	/** The first line of the section in a report: its name. */
	default String header() {
		return getName() + System.lineSeparator();
	}

	/** A line of the report: a label and its value. */
	default String line(String label, String value) {
		return label + " " + value + System.lineSeparator();
	}
}
