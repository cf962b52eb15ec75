package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A CSV file read whole: its header line and its rows. Fields are separated by ';' when the header holds one,
 * else by ','.
 */
public class CsvFile {

	private final Path source;
	private final List<String> headers;
	private final String[][] rows;

	private CsvFile(Path source, List<String> headers, String[][] rows) {
		this.source = source;
		this.headers = headers;
		this.rows = rows;
	}

	/** Reads the file; an unreadable or empty file gives no headers and no rows. */
	public static CsvFile read(Path path) {
		List<String> lines;
		try {
			lines = Files.readAllLines(path, StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException e) {
			lines = new ArrayList<>();
		}
		lines.removeIf(l -> l.trim().isEmpty());
		if (lines.isEmpty()) {
			return new CsvFile(path, new ArrayList<>(), new String[0][]);
		}
		String separator = lines.get(0).contains(";") ? ";" : ",";
		List<String> headers = new ArrayList<>(Arrays.asList(split(lines.get(0), separator)));
		String[][] rows = new String[lines.size() - 1][];
		for (int i = 1; i < lines.size(); i++) {
			rows[i - 1] = split(lines.get(i), separator);
		}
		return new CsvFile(path, headers, rows);
	}

	private static String[] split(String line, String separator) {
		String[] parts = line.split(separator, -1);
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i].trim();
			if (p.length() >= 2 && p.startsWith("\"") && p.endsWith("\"")) {
				p = p.substring(1, p.length() - 1).replace("\"\"", "\"");
			}
			parts[i] = p;
		}
		return parts;
	}

	public Path getSource() {
		return source;
	}

	public List<String> getHeaders() {
		return headers;
	}

	public List<String> getNames() {
		return headers;
	}

	public int getValueCount() {
		return headers.size();
	}

	public String[][] getRows() {
		return rows;
	}

	/** The field at {@code column} of data row {@code row}, empty when the row is shorter. */
	public String getCell(int row, int column) {
		String[] r = rows[row];
		return column < r.length ? r[column] : "";
	}

	/** A counter the writers of rows step; 0 at start. */
	private static int state;

	public static int currentState() {
		return state;
	}

	public static void setState(int value) {
		state = value;
	}
}
