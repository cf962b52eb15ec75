package unnamed;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for splitting, trimming and formatting strings.
 */
public class StringUtil {

	public static final String EMPTY = "";

	/**
	 * The decoded string constants
	 */
	private static final String[] strings;

	static {

		String[] ss = new String[12];
		setHolder(new Logger2[5]);

		{

			// decode the two blobs of length-prefixed string constants
			int count = 0;
			String blob = "";
			int length = "".length();
			int size = 6;
			int pos = -1;
			int key = 84;
			boolean secondBlob = false;
			while (true) {
				pos++;
				char[] chars = blob.substring(pos, pos + size).toCharArray();
				int i = 0;
				do {
					chars[i] = (char) (chars[i] ^ (key ^ (i % 7 == 0 ? 27 : i % 7 == 1 ? 98 : i % 7 == 2 ? 69 : i % 7 == 3 ? 96 : i % 7 == 4 ? 28 : i % 7 == 5 ? 103 : 80)));
					i++;
				} while (i < chars.length);
				ss[count++] = new String(chars).intern();
				pos += size;
				if (pos < length) {
					size = blob.charAt(pos);
					continue;
				}
				if (secondBlob) {
					break;
				}
				secondBlob = true;
				blob = "";
				length = "".length();
				size = 7;
				pos = -1;
				key = 72;
			}
			strings = ss;

		}

	}

	/**
	 * Constructor hidden because this is a utility class
	 */
	protected StringUtil() {
	}

	/**
	 * Split a string into two parts at a separator.
	 *
	 * @param s      The string
	 * @param sep    The separator; null = empty string
	 * @param remove Whether to remove the separator
	 * @return The two parts
	 */
	public static String[] splitOnce(String s, String sep, boolean remove) {

		Logger2[] current = getHolder();
		String[] result = new String[2];

		result[0] = "";
		result[1] = "";

		if (!CollectionUtil.isEmpty(s)) {

			result[0] = s;

			if (!CollectionUtil.isEmpty(sep)) {

				int i = s.indexOf(sep, 0);
				if (i != -1) {

					result[0] = s.substring(0, i);
					result[1] = s.substring(i);

					if (remove) {
						if (i + sep.length() < s.length()) {
							result[1] = s.substring(i + sep.length());
							if (current != null) {
								return result;
							}
						}
						result[1] = "";
					}

				}

			}

		}

		return result;

	}

	/**
	 * Split a string into two parts at a separator.
	 *
	 * @param s      The string
	 * @param sep    The separator; null = empty string
	 * @param remove Whether to remove the separator
	 * @return The two parts
	 */
	public static String[] splitOnceIgnoreCase(String s, String sep, boolean remove) {

		Logger2[] current = getHolder();
		String[] result = new String[2];

		result[0] = "";
		result[1] = "";

		if (!CollectionUtil.isEmpty(s)) {

			String temp = s.toLowerCase();
			result[0] = s;

			if (!CollectionUtil.isEmpty(sep)) {

				int i = temp.indexOf(sep.toLowerCase(), 0);
				if (i != -1) {

					result[0] = s.substring(0, i);
					result[1] = s.substring(i);

					if (remove) {
						if (i + sep.length() < s.length()) {
							result[1] = s.substring(i + sep.length());
							if (current != null) {
								return result;
							}
						}
						result[1] = "";
					}

				}

			}

		}

		return result;

	}

	/**
	 * Trims an argument and, if it contains a space, makes sure it is
	 * enclosed in the expected delimiters.
	 *
	 * @param s The unprocessed argument
	 * @return The normalized argument
	 */
	public static String normalizeArgument(String s) {

		if (CollectionUtil.isEmpty(s)) {
			return strings[9];
		}
		String s2 = s.trim();
		if (!s2.contains(" ")) {
			return s2;
		}
		if (s2.startsWith("") && s2.endsWith("")) {
			return s2;
		}

		if (s2.contains("")) {
			s2 = s2.replace(strings[6], "").replace("", strings[8]);
		}

		if (!s2.startsWith("") || !s2.endsWith("")) {
			s2 = "" + s2 + "";
		}
		return s2;

	}

	/**
	 * Add tags to a string
	 *
	 * @param text     The string
	 * @param wrapText Also wrap the text itself.
	 * @return The tagged string
	 */
	public static String wrapWithTags(String text, boolean wrapText) {

		Logger2[] current = getHolder();
		String tagB = AppPaths.prefix;
		StringBuilder b = new StringBuilder(strings[11]);
		b.append(tagB + strings[0]);
		if (wrapText) {
			b.append(tagB + strings[4]);
		}
		b.append(text);
		if (wrapText) {
			b.append(StringUtil.strings[1]);
		}
		b.append(tagB + strings[10]);
		b.append(tagB + strings[5]);
		String result = b.toString();
		if (current == null) {
			Logger2.log("");
		}
		return result;

	}

	/**
	 * Makes a string from {@code s} that is not contained in collection {@code set}
	 */
	@NoDiscard
	public static String makeUnique(@Nullable String s, Set<String> set) {

		Logger2[] current = getHolder();
		String result = CollectionUtil.isEmpty(s) ? "" : s;

		AtomicInteger i = new AtomicInteger(1);
		String base = stripTrailingNumber(result, i);

		int j = i.get();
		boolean check = current != null;
		while (!check || set.contains(result)) {
			result = String.format(strings[7], base, j);
			j++;
			check = true;
		}

		if (Logger2.getHolder() == null) {
			setHolder(new Logger2[3]);
		}
		return result;

	}

	/**
	 * A helper method which removes any numeric ending from a string. This is
	 * helpful for dealing with strings which are used to generate unique names.
	 *
	 * @param s      The string to strip trailing number
	 * @param result An atomic integer which to set to the stripped number
	 * @return The modified string, or null if s is null.
	 */
	@NoDiscard
	@Nullable
	public static String stripTrailingNumber(@NotNull String s, @Nullable AtomicInteger result) {

		Logger2[] current = getHolder();
		if (s == null) return null;
		int i = s.length();
		boolean check = current != null;
		while (!check || (i > 0 && Character.isDigit(s.charAt(i - 1)))) {
			i--;
			check = true;
		}

		String number = s.substring(i);
		if (i == s.length()) {
			return s; // no number
		}

		if (result != null) {
			result.set(Integer.valueOf(number));
		}

		return s.substring(0, i);

	}

	/**
	 * Trim the leading characters of c from the string.
	 *
	 * @param s String to trim
	 * @param c character to trim
	 * @return The trimmed string
	 */
	public static String stripLeading(String s, char c) {

		return StringUtils.stripStart(s, String.valueOf(c));

	}

	/**
	 * Perform string.trim() on each String element of a list
	 *
	 * @param l List to trim
	 * @return Each item trimmed
	 */
	public static List<String> trimEach(List<String> l) {

		Logger2[] current = getHolder();

		{

			List<String> result = new ArrayList<>(l.size());
			int i = 0;
			boolean check = current != null;
			while (!check || i < l.size()) {
				result.add(l.get(i).trim());
				i++;
				check = true;
			}
			return result;

		}

	}

	/**
	 * Get the last dot-separated segment of a string.
	 *   A.B.C.D    result: "D"
	 *
	 * @param s    The String to extract last dot-separated segment
	 * @param dot  Separator character
	 * @return The last segment in full qualified name
	 */
	public static String lastSegment(@NotNull String s, @NotNull char dot) {

		String[] segs = split(s, dot);
		if (segs.length == 0) return s;
		return segs[segs.length - 1];

	}

	/**
	 * Remove the part behind the separator and returns the (potentially) shortened string.
	 *
	 * @param s   The string
	 * @param sep The full separator
	 * @return The trimmed part before the separator
	 */
	public static String beforeSeparator(@NotNull String s, @NotNull String sep) {

		if (s.contains(sep)) {
			s = s.split(sep)[0].trim();
		}
		return s;

	}

	/**
	 * An implementation of String.split without regex
	 *
	 * @param s The string
	 * @param c Split character
	 * @return The split, no limit
	 */
	public static String[] split(String s, char c) {

		return splitWithLimit(s, c, 0);

	}

	/**
	 * An implementation of String.split without regex
	 *
	 * @param s     The string
	 * @param c     Split character
	 * @param limit The limit of elements
	 * @return The split
	 */
	public static String[] splitWithLimit(String s, char c, int limit) {

		List<String> parts = new ArrayList<String>();

		int segStart = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c) {
				parts.add(s.substring(segStart, i));
				segStart = i + 1;
				if (limit > 0 && limit - 1 == parts.size()) break;
			}
		}
		parts.add(s.substring(segStart));

		// remove a trailing empty element
		int lastIndex = parts.size() - 1;
		if (!(limit < 0) && !parts.isEmpty() && parts.get(lastIndex).isEmpty()) {
			parts.remove(lastIndex);
		}

		return parts.toArray(new String[0]);

	}

	/**
	 * Abbreviate a string in the middle so that a maximum number of length remains on the screen.
	 *
	 * @param orig     The original string
	 * @param maxWidth The maximum width
	 * @return The abbreviated string
	 */
	public static String abbreviateMiddle(String orig, int maxWidth) {

		if (orig == null) return strings[2];
		if (maxWidth >= orig.length()) return orig;
		int front = Math.max(0, maxWidth / 2 - 2);
		int back = Math.max(0, maxWidth / 2 - 2);
		String s1 = orig.substring(0, front);
		String s2 = orig.substring(orig.length() - back, orig.length());
		return s1 + strings[3] + s2;

	}

	/**
	 * Computes the number of bytes the UTF-8 encoding of a character sequence takes.
	 *
	 * @param s The string (or string builder, or string buffer)
	 * @return The number of bytes
	 */
	public static int utf8Length(CharSequence s) {

		Logger2[] current = getHolder();
		int bytes = 0;

		{

			int c = 0;
			int size = s.length();
			boolean check = current != null;
			while (!check || c < size) {
				char ch = s.charAt(c);
				block:
				{
					if (ch <= '\u007F') {
						bytes++;
						if (current != null) {
							break block;
						}
					}
					if (ch <= '\u07FF') {
						bytes += 2;
						if (current != null) {
							break block;
						}
					}
					if (Character.isHighSurrogate(ch)) {
						bytes += 4;
						c++;
						if (current == null) {
							bytes += 3;
						}
					} else bytes += 3;
				}

				c++;
				check = true;
			}
			return bytes;

		}

	}

	/**
	 * Compute a variable indent
	 *
	 * @return Return indent spaces on one line
	 */
	public static String indent(int indent) {

		return spaces(indent, 2);

	}

	/**
	 * Returns the spaces for an indent level
	 *
	 * @param n                 The level to indent, starting at zero
	 * @param numSpacesPerLevel The number of spaces for each level
	 * @return The spaces as a one-line string
	 */
	public static String spaces(int n, int numSpacesPerLevel) {

		if (n == 0) return "";
		return " ".repeat(numSpacesPerLevel * n);

	}

	/**
	 * Print a newline with n level indent
	 *
	 * @param n The level to indent, starting at 1
	 * @return A newline followed by two spaces for each level
	 */
	public static String newlineIndent(int n) {

		if (n == 0) return "";
		return "\n" + spaces(n, 2);

	}

	/**
	 * Write a string to a file
	 *
	 * @param s    A string
	 * @param file The specified fle
	 * @return true if successful
	 */
	public static boolean writeToFile(@NotNull String s, @NotNull File file) {

		try (PrintStream ps = new PrintStream(new FileOutputStream(file))) {
			ps.print(s);
			return true;
		} catch (FileNotFoundException e) {
			Log.logger.error(Log.unwrap(e));
			return false;
		}

	}

	public static void setHolder(Logger2[] holder) {
		StringUtil.holder = holder;
	}

	public static Logger2[] getHolder() {
		return StringUtil.holder;
	}

	private static Logger2[] holder;

}
