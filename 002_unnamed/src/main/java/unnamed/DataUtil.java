package unnamed;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.json.JsonWriter;

/**
 * Reading and writing of the small data files of the program (key=value settings, JSON documents) and
 * lenient parsing of numbers and colours from text.
 */
public final class DataUtil {
	private DataUtil() {
	}

	public static int parseInt(String text, int fallback) {
		return parseInteger(text, fallback);
	}

	public static Integer parseInteger(String text, int fallback) {
		try {
			return Integer.valueOf(text.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	public static double toDouble(String text, double fallback) {
		try {
			return Double.parseDouble(text.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	/** The number in the value's text; 0 when it holds none. */
	public static Number parseNumber(Object value) {
		return value == null ? 0.0 : toDouble(value.toString(), 0.0);
	}

	/** A colour from "#RRGGBB", "RRGGBB" or "AARRGGBB" (hex), or "r,g,b". */
	public static Color parseColor(String text) {
		String t = text.trim();
		if (t.contains(",")) {
			String[] p = t.split(",");
			return new Color(parseInt(p[0], 0), parseInt(p[1], 0), parseInt(p[2], 0));
		}
		if (t.startsWith("#")) {
			t = t.substring(1);
		} else if (t.startsWith("0x") || t.startsWith("0X")) {
			t = t.substring(2);
		}
		long v = Long.parseLong(t, 16);
		return t.length() > 6 ? new Color((int) v, true) : new Color((int) v);
	}

	/** The key=value lines of the text, in order. */
	public static Map<String, String> loadMap(String text) {
		Map<String, String> map = new LinkedHashMap<>();
		if (text == null) {
			return map;
		}
		for (String line : text.split("\\R")) {
			int i = line.indexOf('=');
			if (i > 0 && !line.trim().startsWith("#")) {
				map.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
			}
		}
		return map;
	}

	/** Reads the key=value lines of the stream (in the named charset, UTF-8 when unknown) into the map. */
	public static void loadStream(InputStream stream, Map<Object, Object> settings, String charset) {
		if (stream == null) {
			return;
		}
		Charset cs = Charset.isSupported(charset) ? Charset.forName(charset) : StandardCharsets.UTF_8;
		try {
			settings.putAll(loadMap(new String(stream.readAllBytes(), cs)));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The text of the file, its key=value lines put into the map. */
	public static String loadFile(File file, Map<Object, Object> settings) {
		try {
			String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
			settings.putAll(loadMap(text));
			return text;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The values of the rest of the current line: words and numbers, quoted strings as they are. */
	public static List<String> readLineValues(StreamTokenizer tokenizer) throws IOException {
		List<String> values = new ArrayList<>();
		if (tokenizer == null) {
			return values;
		}
		tokenizer.eolIsSignificant(true);
		while (tokenizer.nextToken() != StreamTokenizer.TT_EOL && tokenizer.ttype != StreamTokenizer.TT_EOF) {
			if (tokenizer.ttype == StreamTokenizer.TT_NUMBER) {
				double n = tokenizer.nval;
				values.add(n == Math.rint(n) ? Long.toString((long) n) : Double.toString(n));
			} else if (tokenizer.sval != null) {
				values.add(tokenizer.sval);
			} else {
				values.add(String.valueOf((char) tokenizer.ttype));
			}
		}
		return values;
	}

	public static boolean writeSequence(Path path, JsonConvertible sequence) throws IOException {
		return write(path, sequence);
	}

	/** Writes the object as JSON to the file; false when it had nothing to write. */
	public static boolean write(Path path, JsonConvertible object) throws IOException {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		if (!object.toJson(builder)) {
			return false;
		}
		try (Writer out = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
				JsonWriter writer = Json.createWriter(out)) {
			writer.writeObject(builder.build());
		}
		return true;
	}

	/** The number in the text kept within min and max; throws NumberFormatException when it holds none. */
	public static Double parseBounded(String text, double min, double max) {
		double v = Double.parseDouble(text.trim());
		return Math.max(min, Math.min(max, v));
	}
}
