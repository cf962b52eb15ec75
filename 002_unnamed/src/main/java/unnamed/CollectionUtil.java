package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.BufferedInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Tuple3d;

/**
 * Small null-safe helpers on strings, paths, collections, numbers and bit sets.
 */
public final class CollectionUtil {

	/** Does nothing; stands in for a missing completion action. */
	public static final Runnable NO_OP = () -> { };

	/** Shared markers read by the range setters; unset (null) until assigned. */
	private static String[] markers;

	private CollectionUtil() {
	}

	public static String[] getMarkers() {
		return markers;
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	public static boolean isEmpty(Object[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(float[] a) {
		return a == null || a.length == 0;
	}

	public static boolean isEmpty(Path p) {
		return p == null || p.toString().isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> c) {
		return !isEmpty(c);
	}

	public static boolean isEmptyArray(Object[] a) {
		return isEmpty(a);
	}

	public static boolean isEmptyCollection(Collection<?> c) {
		return isEmpty(c);
	}

	public static boolean isEmptyMap(Map<?, ?> m) {
		return isEmpty(m);
	}

	public static boolean isEmptyPath(Path p) {
		return isEmpty(p);
	}

	public static boolean isEmptyFile(File f) {
		return f == null || f.getPath().isEmpty();
	}

	public static boolean isEmptyVector(Tuple3d t) {
		return t == null || ((t.x == 0 || Double.isNaN(t.x)) && (t.y == 0 || Double.isNaN(t.y)) && (t.z == 0 || Double.isNaN(t.z)));
	}

	public static boolean isEmptyRotation(Quat4d q) {
		return util.gen.RvUtil.isNullOrEmpty(q);
	}

	public static boolean isBlank(CharSequence s) {
		return isEmpty(s);
	}

	public static boolean isBlankText(String s) {
		return isBlank(s);
	}

	public static boolean isNullOrEmpty(String s) {
		return isEmpty(s);
	}

	public static boolean isNullOrEmpty(Collection<?> c) {
		return isEmpty(c);
	}

	public static boolean isNullOrEmpty(Object[] a) {
		return isEmpty(a);
	}

	public static boolean isNullOrEmpty(Path p) {
		return isEmpty(p);
	}

	public static boolean isNull(Object o) {
		return o == null;
	}

	public static boolean isNullFile(File f) {
		return isEmptyFile(f);
	}

	public static boolean isUnset(Path p) {
		return isEmpty(p);
	}

	public static boolean isMissing(Path p) {
		return isEmpty(p) || !Files.exists(p);
	}

	public static boolean isPresent(Path p) {
		return !isMissing(p);
	}

	public static boolean isUsable(Path p) {
		return isEmpty(p);
	}

	public static boolean areEqual(Object a, Object b) {
		return Objects.equals(a, b);
	}

	public static boolean areEqual(double a, double b) {
		return Double.compare(a, b) == 0;
	}

	public static boolean areEqual(boolean a, boolean b) {
		return a == b;
	}

	public static boolean matches(String a, String b, boolean ignoreCase) {
		return util.gen.RvUtil.stringEqual(a, b, ignoreCase);
	}

	public static String orDefault(String s, String def) {
		return isEmpty(s) ? def : s;
	}

	public static String orDefault(Path p, String def) {
		return isEmpty(p) ? def : p.toString();
	}

	public static String orEmpty(String s) {
		return s == null ? "" : s;
	}

	public static String normalize(String s) {
		return s == null ? "" : s.trim().replaceAll("\\s+", " ");
	}

	public static <T, R> R mapOrDefault(T value, Function<? super T, ? extends R> f, R def) {
		return value == null ? def : f.apply(value);
	}

	public static <T> T cast(Object o, Class<T> type, boolean strict) {
		if (type.isInstance(o)) {
			return type.cast(o);
		}
		if (strict && o != null) {
			throw new ClassCastException(o.getClass().getName() + " -> " + type.getName());
		}
		return null;
	}

	@SafeVarargs
	public static <T> List<T> listOf(T... items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	public static <T> List<T> asList(T[] items) {
		return listOf(items);
	}

	public static <T> List<T> toList(T[] items) {
		return listOf(items);
	}

	public static <T> T first(Iterable<T> items) {
		if (items == null) {
			return null;
		}
		Iterator<T> it = items.iterator();
		return it.hasNext() ? it.next() : null;
	}

	public static <T> T elementAt(List<T> items, int index) {
		return items == null || index < 0 || index >= items.size() ? null : items.get(index);
	}

	public static String join(Collection<?> items) {
		StringBuilder sb = new StringBuilder();
		if (items != null) {
			for (Object o : items) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				sb.append(o);
			}
		}
		return sb.toString();
	}

	public static <T, R> R[] mapToArray(T[] in, Function<? super T, ? extends R> f, R[] out) {
		for (int i = 0; i < in.length; i++) {
			out[i] = f.apply(in[i]);
		}
		return out;
	}

	public static <E extends Enum<E>> E parseEnum(Class<E> type, String name) {
		return parseEnum(type, name, null);
	}

	public static <E extends Enum<E>> E parseEnum(Class<E> type, String name, E def) {
		if (isBlank(name)) {
			return def;
		}
		try {
			return Enum.valueOf(type, name.trim());
		} catch (IllegalArgumentException e) {
			return def;
		}
	}

	public static Path resolveAgainst(Path p, Path base) {
		if (p == null || base == null || p.isAbsolute()) {
			return p;
		}
		return base.resolve(p).normalize();
	}

	public static double clamp(double v, double min, double max) {
		return Math.max(min, Math.min(max, v));
	}

	public static float clamp(float v, float min, float max) {
		return Math.max(min, Math.min(max, v));
	}

	/** Linear interpolation from a to b at t in [0, 1]. */
	public static double interpolate(double a, double b, double t) {
		return a + (b - a) * t;
	}

	/** Maps v from [inMin, inMax] onto [outMin, outMax], clamped. */
	public static double remap(double v, double inMin, double inMax, double outMin, double outMax) {
		return interpolate(outMin, outMax, clamp((v - inMin) / (inMax - inMin), 0.0, 1.0));
	}

	public static boolean isBitSet(long mask, long flags) {
		return (flags & mask) != 0;
	}

	public static long setBit(byte bit, boolean value, long flags) {
		return util.gen.RvUtil.setField(bit, value, flags);
	}

	/** Block flags are a non-negative bit set. */
	public static boolean isValidFlags(int flags) {
		return flags >= 0;
	}

	/** Big-endian bytes of v. */
	public static byte[] toBytes(int v) {
		return ByteBuffer.allocate(4).putInt(v).array();
	}

	/** Big-endian int of the first four bytes. */
	public static int toInt(byte[] b) {
		return ByteBuffer.wrap(b).getInt();
	}

	public static String toHexString(Color c) {
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	public static String format(String pattern, Object... args) {
		return MessageFormat.format(pattern, args);
	}

	/** Starts the external program with the arguments (as 001 RvUtil.launchExternalApp); ReportToolBar's buttons call it so. */
	public static void format(String execName, String[] arguments) {
		util.gen.RvUtil.launchExternalApp(execName, arguments);
	}

	/** The coordinates of the point, to 3 decimals, joined by the separator (as 001 RvUtil.getStringCoordinatesNoUnit). */
	public static String format(tuples.Point3 p, String separator) {
		return util.gen.RvUtil.getStringCoordinatesNoUnit(p, separator);
	}

	/** The values, to 3 decimals, joined by the separator. */
	public static String format(double[] values, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			sb.append(i > 0 ? separator : "").append(formatValue(values[i]));
		}
		return sb.toString();
	}

	public static String formatMessage(String pattern, Object[] args) {
		return format(pattern, args);
	}

	public static String formatValue(double v) {
		return formatValue(v, 3);
	}

	public static String formatValue(double v, int decimals) {
		return String.format(Locale.ROOT, "%." + decimals + "f", v);
	}

	public static String formatDouble(double v, int decimals) {
		return formatValue(v, decimals);
	}

	public static String formatNumber(Number n) {
		return n == null ? "" : formatValue(n.doubleValue());
	}

	public static String formatNumber(double v, int minDecimals, int maxDecimals) {
		java.text.NumberFormat f = java.text.NumberFormat.getNumberInstance();
		f.setMinimumFractionDigits(minDecimals);
		f.setMaximumFractionDigits(maxDecimals);
		return f.format(v);
	}

	public static String formatPoint(double x, double y, double z) {
		return formatValue(x) + " " + formatValue(y) + " " + formatValue(z);
	}

	public static String formatText(String s) {
		return orEmpty(s).trim();
	}

	/** Byte count in B, KB, MB, GB. */
	public static String formatSize(long bytes) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double v = bytes;
		int u = 0;
		while (v >= 1024 && u < units.length - 1) {
			v /= 1024;
			u++;
		}
		return u == 0 ? bytes + " B" : String.format(Locale.ROOT, "%.1f %s", v, units[u]);
	}

	public static String currentTimestamp() {
		return LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
	}

	/** The component itself or its nearest ancestor of the given class. */
	public static Component findAncestor(Component c, Class<?> type) {
		for (Component p = c; p != null; p = p.getParent()) {
			if (type.isInstance(p)) {
				return p;
			}
		}
		return null;
	}

	public static ChunkInputStream inputFor(File f) throws IOException {
		return new ChunkInputStream(new BufferedInputStream(new FileInputStream(f)));
	}

	public static ChunkInputStream inputFor(InputStream in) {
		return in instanceof ChunkInputStream ? (ChunkInputStream) in : new ChunkInputStream(new BufferedInputStream(in));
	}

	public static ChunkInputStream inputFor(byte[] b) {
		return new ChunkInputStream(new ByteArrayInputStream(b));
	}

	public static ChunkInputStream inputFor(ByteBuffer b) {
		ByteBuffer d = b.duplicate();
		byte[] bytes = new byte[d.remaining()];
		d.get(bytes);
		return inputFor(bytes);
	}

	public static DataOutputStream outputFor(OutputStream out) {
		return out instanceof DataOutputStream ? (DataOutputStream) out : new DataOutputStream(out);
	}

	public static DataOutputStream outputFor(RandomAccessFile raf) {
		return new DataOutputStream(Channels.newOutputStream(raf.getChannel()));
	}

	/** Writes into the buffer from its position on. */
	public static DataOutputStream outputFor(ByteBuffer b) {
		return new DataOutputStream(new OutputStream() {
			@Override
			public void write(int v) {
				b.put((byte) v);
			}
		});
	}

	/** Writes into the array from its start, up to its length. */
	public static DataOutputStream outputFor(byte[] b) {
		return outputFor(ByteBuffer.wrap(b));
	}

	/** The markers the range setters read (see getMarkers). */
	public static String[] getDefaults() {
		return markers;
	}

	/** The items of both arrays, a's first. */
	public static <T> T[] concat(T[] a, T[] b) {
		T[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	public static <E extends Enum<E>> E enumValue(Class<E> type, String name, E def) {
		return parseEnum(type, name, def);
	}

	public static <E extends Enum<E>> E toEnum(Class<E> type, String name, E def) {
		return parseEnum(type, name, def);
	}

	/** The text, or "" when it is null. */
	public static String nonBlank(String s) {
		return s == null ? "" : s;
	}

	/** Whether the filter names no file type. */
	public static boolean isEmptyFilter(NameFilter filter) {
		return filter == null || filter.getExtension().isEmpty();
	}

	/** The icon of the resource, or null when there is none. */
	public static javax.swing.Icon loadIcon(String name) {
		java.net.URL url = ResourceLoader.toUrl(name);
		return url != null ? new javax.swing.ImageIcon(url) : null;
	}

	/** Makes the output folder; with replace, a file of that name in it is removed first. */
	public static Path prepareOutput(Path dir, String name, boolean replace) {
		Path file = dir.resolve(name);
		try {
			Files.createDirectories(dir);
			if (replace) {
				Files.deleteIfExists(file);
			}
		} catch (IOException e) {
			Log.Logger2.warn(e.getMessage());
		}
		return file;
	}

	/** Makes the Swing components made from now on use the current default locale. */
	public static void reset() {
		javax.swing.JComponent.setDefaultLocale(Locale.getDefault());
	}

	/** The value the getter reads from the object, or the default when the object or that value is null. */
	public static <T, R> R getOrDefault(T object, Function<T, R> getter, R defaultValue) {
		R value = object == null ? null : getter.apply(object);
		return value != null ? value : defaultValue;
	}

	/** Brings the Swing components to the current locale, if it changed, before a standard dialog shows. */
	public static void ensureReady() {
		if (!Locale.getDefault().equals(javax.swing.JComponent.getDefaultLocale())) {
			reset();
		}
	}

	public static String formatValue(tuples.Points.Point3d p, int decimals) {
		return p == null ? "" : formatValue(p.x, decimals) + " " + formatValue(p.y, decimals) + " " + formatValue(p.z, decimals);
	}

	/** Whether a message is missing or empty (blank when trimmed is asked). */
	public static boolean isUnset(util.RvTranslation t, boolean trimmed) {
		if (t == null) return true;
		String s = t.toString();
		return trimmed ? s.isBlank() : s.isEmpty();
	}

	/** Whether a path value is missing or has no text. */
	public static boolean isUnset(Explorer e) {
		return e == null || e.toString().isEmpty();
	}
}
