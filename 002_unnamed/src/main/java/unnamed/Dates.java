/*
 * Static helpers for a Swing form and its data. They build rows of fields from a matrix's
 * translation column, build checkbox rows with min, max and step fields, and copy values between
 * those rows and RangeParam objects. They also split durations into units, parse and format
 * calendar dates, write single text lines to a DataOutputStream, and build planar rotation
 * matrices. Label text, layout constraint fragments and date patterns are all read from the string
 * table filled by the static initializer, so that table must be built before any helper runs.
 */
package unnamed;

import tuples.Vectors.Vector3f;

import tuples.Matrices.Mat4f;

import tuples.Points.Point3f;

import java.awt.event.ActionEvent;
import java.io.DataOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Dates {

	/**
	 * Shared array that the static initializer and formatDuration replace through setStringCache;
	 * readers get it through getStringCache.
	 */
	private static String[] stringCache;

	/**
	 * Filled once by the static initializer; each index is used at a fixed place below, so
	 * reordering entries changes the labels, constraints and patterns.
	 */
	private static final String[] strings;

	static {
		// decodes the string table used by this class
		String[] decrypted = new String[35];
		int decIdx = 0;
		String enc = "";
		int encLen = enc.length();
		char key = '\003';
		int idx = -1;
		setStringCache(new String[2]);
		int mask = 88;
		int state = -1;
		// The first segment's length comes from key; each later length is the char just after the
		// previous segment, which idx++ skips. When the input runs out for the first time (state
		// -1), the loop switches to a second input with its own key and mask. When it runs out
		// again (state 0), the loop ends.
		for (;;) {
			idx++;
			char[] arr = enc.substring(idx, idx + key).toCharArray();
			int pos = 0;
			do {
				// Each char is XORed with mask and with one of seven constants, picked by its
				// position modulo 7, so the constants repeat every seven chars.
				switch (pos % 7) {
				case 0:
					arr[pos] = (char) (arr[pos] ^ mask ^ 123);
					break;
				case 1:
					arr[pos] = (char) (arr[pos] ^ mask ^ 44);
					break;
				case 2:
					arr[pos] = (char) (arr[pos] ^ mask ^ 126);
					break;
				case 3:
					arr[pos] = (char) (arr[pos] ^ mask ^ 60);
					break;
				case 4:
					arr[pos] = (char) (arr[pos] ^ mask ^ 17);
					break;
				case 5:
					arr[pos] = (char) (arr[pos] ^ mask ^ 12);
					break;
				default:
					arr[pos] = (char) (arr[pos] ^ mask ^ 55);
					break;
				}
				pos++;
			} while (pos < arr.length);
			decrypted[decIdx++] = new String(arr).intern();
			idx += key;
			if (idx < encLen) {
				key = enc.charAt(idx);
				continue;
			}
			if (state == 0) {
				break;
			}
			enc = "";
			encLen = enc.length();
			key = '\r';
			idx = -1;
			mask = 74;
			state = 0;
		}
		strings = decrypted;
	}

	/**
	 * Drops digits past the third decimal by truncating toward zero through an int cast: 2.71828
	 * becomes 2718 and then 2.718; -1.2345 becomes -1234 and then -1.234. Products outside the int
	 * range clamp to Integer.MIN_VALUE or Integer.MAX_VALUE.
	 */
	public static float truncate3(double value) {
		return (int) (value * 1000) / 1000f;
	}

	/**
	 * Same as the full overload, with the delta labels turned on.
	 */
	public static ValueRow addValueRow(JPanel panel, String name, String format, Mat4f val, AtomicInteger order) {
		return addValueRow(panel, name, format, val, order, true);
	}

	/**
	 * Adds a label and three text fields for the x, y and z translation (m03, m13, m23) on row
	 * order. With addDelta and a non-null matrix, it also adds delta labels on row order+1.
	 */
	public static ValueRow addValueRow(JPanel panel, String name, String format, Mat4f val, AtomicInteger order,
			boolean addDelta) {
		ValueRow row = new ValueRow();
		row.label = new JLabel(name + "");
		row.format = format;
		row.showDelta = addDelta;
		panel.add(row.label, strings[11] + order.get() + strings[8]);
		row.matrix = val;
		row.xField = new JTextField();
		row.xField.setColumns(10);
		row.xField.setText(val != null ? "" + truncate3(val.m03) : "");
		panel.add(row.xField, strings[1] + order.get() + strings[29]);
		// The guard on val matters, because the field text is empty when val is null and
		// Float.parseFloat("") would throw NumberFormatException.
		if (addDelta && val != null) {
			// The delta is the parsed field text minus the matrix entry. At construction the field
			// holds truncate3 of that same entry, so only the truncation remainder shows.
			float v = Float.parseFloat(row.xField.getText());
			row.xDelta = new JLabel();
			row.xDelta.setText("" + format + strings[18] + (v - val.m03 >= 0 ? strings[16] : "")
					+ truncate3(v - val.m03) + "");
			panel.add(row.xDelta, strings[1] + (order.get() + 1) + strings[8]);
		}
		row.yField = new JTextField();
		row.yField.setColumns(10);
		row.yField.setText(val != null ? "" + truncate3(val.m13) : "");
		panel.add(row.yField, strings[27] + order.get() + strings[8]);
		if (addDelta && val != null) {
			float v = Float.parseFloat(row.yField.getText());
			row.yDelta = new JLabel();
			row.yDelta.setText("" + format + strings[2] + (v - val.m13 >= 0 ? strings[5] : "")
					+ truncate3(v - val.m13) + "");
			panel.add(row.yDelta, strings[27] + (order.get() + 1) + strings[8]);
		}
		row.zField = new JTextField();
		row.zField.setColumns(10);
		row.zField.setText(val != null ? "" + truncate3(val.m23) : "");
		panel.add(row.zField, strings[19] + order.get() + strings[8]);
		if (addDelta && val != null) {
			float v = Float.parseFloat(row.zField.getText());
			row.zDelta = new JLabel();
			row.zDelta.setText("" + format + strings[31] + (v - val.m23 >= 0 ? strings[5] : "")
					+ truncate3(v - val.m23) + "");
			panel.add(row.zDelta, strings[19] + (order.get() + 1) + strings[8]);
		}

		// Each call uses two rows (fields, then deltas), so the shared counter moves by 2 whether
		// or not deltas were added; the next call then starts below both rows.
		order.set(order.get() + 2);
		return row;
	}

	/**
	 * Defaults: empty min, max and step text, with both checkboxes selected.
	 */
	public static OptionRow addCheckboxRow(JPanel panel, String ckb, int order) {
		return addCheckboxRow(panel, ckb, order, "", "", "", true, true);
	}

	public static OptionRow addCheckboxRow(JPanel panel, String ckb, int order,
			String min, String max, String step,
			boolean valckb, boolean optckb) {
		OptionRow row = new OptionRow();
		row.name = ckb;
		row.enabledBox = new JCheckBox(ckb, false);
		row.enabledBox.setSelected(valckb);
		row.rangeBox = new JCheckBox(strings[20], false);
		row.rangeBox.setSelected(optckb);
		JLabel lStep = new JLabel(strings[23]);
		lStep.setEnabled(false);
		// The three fields and the step label always start disabled, whatever valckb and optckb
		// say; only the listeners or saveRow enable them.
		row.minField = new JTextField(min);
		row.minField.setColumns(10);
		row.minField.setEnabled(false);
		row.maxField = new JTextField(max);
		row.maxField.setColumns(10);
		row.maxField.setEnabled(false);
		row.stepField = new JTextField(step);
		row.stepField.setColumns(10);
		row.stepField.setEnabled(false);
		// Ticking the range box enables the step label and all three fields; unticking it disables
		// them again.
		row.rangeBox.addActionListener((ActionEvent e) -> {
			boolean act = ((JCheckBox) e.getSource()).isSelected();
			lStep.setEnabled(act);
			row.minField.setEnabled(act);
			row.maxField.setEnabled(act);
			row.stepField.setEnabled(act);
		});
		// Toggling the main box enables or disables the range box and always clears its selection.
		// Fields are only forced off here, because a cleared range box means they must not stay
		// editable.
		row.enabledBox.addActionListener((ActionEvent e) -> {
			boolean act = ((JCheckBox) e.getSource()).isSelected();
			row.rangeBox.setEnabled(act);
			row.rangeBox.setSelected(false);
			if (!act) {
				lStep.setEnabled(act);
				row.minField.setEnabled(act);
				row.maxField.setEnabled(act);
				row.stepField.setEnabled(act);
			}
		});
		panel.add(row.enabledBox, strings[9] + order + strings[12]);
		// Without optckb the range widgets are created and wired but never added to the panel.
		if (optckb) {
			panel.add(row.rangeBox, strings[15] + order + strings[8]);
			panel.add(lStep, strings[10] + order + strings[8]);
			panel.add(row.minField, strings[25] + order + strings[8]);
			panel.add(row.maxField, strings[14] + order + strings[8]);
			panel.add(row.stepField, strings[3] + order + strings[8]);
		}
		return row;
	}

	/**
	 * Copies the row's UI state into r. It does nothing if either argument is null.
	 */
	public static void loadRow(OptionRow row, RangeParam r) {
		if (row == null || r == null) {
			return;
		}
		// All three fields must hold parseable floats, or Float.parseFloat throws
		// NumberFormatException; the empty defaults from the short addCheckboxRow overload do not
		// parse.
		r.set(row.name, row.enabledBox.isSelected(), row.rangeBox.isSelected(),
				Float.parseFloat(row.minField.getText()), Float.parseFloat(row.maxField.getText()),
				Float.parseFloat(row.stepField.getText()));
	}

	/**
	 * Pushes r into the row, the reverse of loadRow. Neither argument is null-checked.
	 */
	public static void saveRow(RangeParam r, OptionRow row) {
		row.enabledBox.setSelected(r.enabled);
		row.rangeBox.setSelected(r.ranged);
		row.minField.setText("" + r.min + "");
		row.maxField.setText("" + r.max + "");
		row.stepField.setText("" + r.step + "");
		// Everything is disabled first and then re-enabled in a cascade: the range box only if
		// r.enabled, and the fields only if r.enabled and r.ranged. This matches what the checkbox
		// listeners allow.
		row.rangeBox.setEnabled(false);
		row.minField.setEnabled(false);
		row.maxField.setEnabled(false);
		row.stepField.setEnabled(false);
		if (!r.enabled) {
			return;
		} else {
			row.rangeBox.setEnabled(true);
		}
		if (!r.ranged) {
			return;
		} else {
			row.minField.setEnabled(true);
			row.maxField.setEnabled(true);
			row.stepField.setEnabled(true);
		}
	}

	/**
	 * Splits the duration from days down to milliseconds. Each step divides by the size of one
	 * unit from DurationUnit.convert(1, unit) and keeps the remainder for the next step.
	 */
	public static String formatDuration(long duration) {
		String[] cache = getStringCache();
		long day = (long) (duration / DurationUnit.convert(1, DurationUnit.DAY));
		duration = (long) (duration % DurationUnit.convert(1, DurationUnit.DAY));
		long hour = (long) (duration / DurationUnit.convert(1, DurationUnit.HOURS));
		duration = (long) (duration % DurationUnit.convert(1, DurationUnit.HOURS));
		long min = (long) (duration / DurationUnit.convert(1, DurationUnit.MINUTES));
		duration = (long) (duration % DurationUnit.convert(1, DurationUnit.MINUTES));
		long sec = (long) (duration / DurationUnit.convert(1, DurationUnit.SECONDS));
		duration = (long) (duration % DurationUnit.convert(1, DurationUnit.SECONDS));
		long mill = (long) (duration / DurationUnit.convert(1, DurationUnit.MILLISECONDS));
		duration = (long) (duration % DurationUnit.convert(1, DurationUnit.MILLISECONDS));
		// Units whose count is zero are left out, so a duration of zero yields an empty string.
		String text = (day != 0 ? day + strings[13] : "")
				+ (hour != 0 ? hour + strings[0] : "")
				+ (min != 0 ? min + strings[17] : "")
				+ (sec != 0 ? sec + strings[32] : "")
				+ (mill != 0 ? mill + strings[26] : "");
		if (Logger2.instance() == null) {
			setStringCache(new String[2]);
		}
		return text;
	}

	/**
	 * Uses the same division chain as formatDuration but returns at the first unit with a non-zero
	 * count.
	 */
	public static DurationUnit largestUnit(long duration) {
		DurationUnit u = DurationUnit.SECONDS;
		long day = (long) (duration / DurationUnit.convert(1, DurationUnit.DAY));
		duration = (long) (duration % DurationUnit.convert(1, DurationUnit.DAY));
		if (day != 0) {
			return DurationUnit.DAY;
		}
		long hour = (long) (duration / DurationUnit.convert(1, DurationUnit.HOURS));
		duration = (long) (duration % DurationUnit.convert(1, DurationUnit.HOURS));
		if (hour != 0) {
			return DurationUnit.HOURS;
		}
		long min = (long) (duration / DurationUnit.convert(1, DurationUnit.MINUTES));
		duration = (long) (duration % DurationUnit.convert(1, DurationUnit.MINUTES));
		if (min != 0) {
			return DurationUnit.MINUTES;
		}
		long sec = (long) (duration / DurationUnit.convert(1, DurationUnit.SECONDS));
		duration = (long) (duration % DurationUnit.convert(1, DurationUnit.SECONDS));
		if (sec != 0) {
			return DurationUnit.SECONDS;
		}
		long mill = (long) (duration / DurationUnit.convert(1, DurationUnit.MILLISECONDS));
		duration = (long) (duration % DurationUnit.convert(1, DurationUnit.MILLISECONDS));
		if (mill != 0) {
			return DurationUnit.MILLISECONDS;
		}
		// Reached when every count is zero, so a zero duration reports SECONDS rather than
		// MILLISECONDS.
		return u;
	}

	/**
	 * Tries two French-locale SimpleDateFormat patterns in turn and sets cal from the first one
	 * that parses.
	 */
	public static void parseDate(String s, Calendar cal) {
		SimpleDateFormat t1 = new SimpleDateFormat(strings[6], Locale.FRANCE);
		Date d1 = new Date();
		try {
			d1 = t1.parse(s);
		} catch (ParseException e) {
			SimpleDateFormat t2 = new SimpleDateFormat(strings[21], Locale.FRANCE);
			try {
				d1 = t2.parse(s);
			} catch (ParseException pe) {
				// Last fallback: takes the token after the first space and splits it by a
				// delimiter into day, month and year, with a fixed prefix added before the year.
				// Input without a space or with fewer than three parts throws instead.
				String[] split = s.split(" ")[1].split(strings[22]);
				// Calendar months are zero-based, so a parsed month of 3 is stored as 2. The
				// fallback sets only the date; cal keeps its existing time-of-day fields.
				cal.set(Integer.parseInt(strings[4] + split[2]), Integer.parseInt(split[1]) - 1,
						Integer.parseInt(split[0]));
				// Calendar.set only marks fields as changed; calling get makes the calendar
				// recompute them now.
				cal.get(Calendar.MONTH);
				cal.get(Calendar.HOUR_OF_DAY);
				cal.get(Calendar.YEAR);
				cal.get(Calendar.DAY_OF_MONTH);
				return;
			}
		}
		cal.setTime(d1);
	}

	public static String formatCalendar(Calendar cal) {
		String res = "";
		// The +1 turns Calendar's zero-based month into the usual 1 to 12.
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		// The separator before the hour depends on whether the hour is below 10.
		res += (day < 10 ? "" : "") + day + "" + (month < 10 ? "" : "") + month + "" + year
				+ (hour < 10 ? strings[30] : " ") + hour + ""
				+ (min < 10 ? "" : "") + min;
		return res;
	}

	/**
	 * Writes the map's keys as one line, in ascending order of their integer values.
	 */
	public static boolean writeMap(DataOutputStream o, HashMap<String, Integer> hashMap) {
		String[] cache = getStringCache();
		// Inverting into a TreeMap sorts by value. Keys that share a value overwrite one another,
		// so only one of them is written, and which one depends on HashMap iteration order.
		TreeMap<Integer, String> tree = new TreeMap<Integer, String>();
		for (Map.Entry<String, Integer> e : hashMap.entrySet()) {
			tree.put(e.getValue(), e.getKey());
		}
		String s = "";
		try {
			for (Map.Entry<Integer, String> entry : tree.entrySet()) {
				entry.getKey();
				s += entry.getValue() + "";
			}
			// DataOutputStream.writeBytes writes only the low byte of each char.
			o.writeBytes(s + "\n");
		} catch (Exception e1) {
			Log.logger.debug(Log.stackTrace(e1));
		}
		// Write failures are logged at debug level, and the method returns true either way.
		return true;
	}

	/**
	 * Writes five table strings joined into one newline-terminated line. I/O errors are only
	 * logged, and it always returns true.
	 */
	public static boolean writeHeader(DataOutputStream o) {
		try {
			String s = "" + strings[28] + "" + strings[24] + "" + strings[33] + ""
					+ strings[7] + "" + strings[34] + "";
			o.writeBytes(s + "\n");
		} catch (Exception e) {
			Log.logger.debug(Log.stackTrace(e));
		}
		return true;
	}

	/**
	 * Builds a matrix that rotates the plane about (x2, y2). A is the sine-like entry and B the
	 * cosine-like entry.
	 */
	@Deprecated
	public static Mat4f makeTransform(double x1, double y1, double x2, double y2, double dt,
			double angle) {
		float x1f = (float) x1;
		float y1f = (float) y1;
		float x2f = (float) x2;
		float y2f = (float) y2;
		float dtf = (float) dt;

		float dx = x2f - x1f;
		float dy = y2f - y1f;
		String[] t0 = getStringCache();
		// lLat is the distance between the two points. Coincident points make it 0, and the
		// divisions below then give NaN or infinite entries.
		float lLat = (float) Math.sqrt(dx * dx + dy * dy);
		float curv = (lLat - dy) / dtf;
		float A, B;
		float C = 0;
		Mat4f m = new Mat4f();
		m.setIdentity();
		String[] t1 = t0;
		// At or below the curv threshold, A and B come from the angle and dt; above it they are
		// the unit direction from point 1 to point 2.
		if (angle <= curv) {
			C = (float) Math.sqrt((lLat * lLat) - ((dy + (angle * dtf))
					* (dy + (angle * dtf))));
			A = (dy * (dx - C) + (float) angle * dtf * dx) / (lLat * lLat);
			B = (A * dy + C) / dx;
			if (t1 == null) {
				A = dx / lLat;
				B = dy / lLat;
			}
		} else {
			A = dx / lLat;
			B = dy / lLat;
		}
		m.m00 = B;
		m.m01 = -A;
		m.m10 = A;
		m.m11 = B;
		// These offsets make (x2, y2) a fixed point: x' = B*x2 - A*y2 + x2*(1-B) + y2*A = x2, and
		// y' works out to y2 the same way.
		float C2 = x2f * (1 - B) + y2f * A;
		float C1 = y2f * (1 - B) - x2f * A;
		m.m03 = C2;
		m.m13 = C1;
		return m;
	}

	/**
	 * Expresses a planar rotation in 3D: points are projected onto the basis rows axis1, axis2 and
	 * their cross product, the 2D transform is built, and it is mapped back through the basis.
	 */
	@Deprecated
	public static Mat4f computeTransform(Point3f point1, Point3f point2,
			Vector3f axis1, Vector3f axis2, double dt, double angle, boolean change) {
		Vector3f axis1p, axis2p, axis3p;
		axis1p = axis1;
		axis2p = axis2;

		// axis1 and axis2 must not be parallel, or the third row is zero and the basis cannot be
		// inverted.
		axis3p = GeometryUtil.cross(axis1p, axis2p);

		Mat4f base = new Mat4f();
		base.setIdentity();
		base.m00 = axis1p.x;
		base.m01 = axis1p.y;
		base.m02 = axis1p.z;
		base.m10 = axis2p.x;
		base.m11 = axis2p.y;
		base.m12 = axis2p.z;
		base.m20 = axis3p.x;
		base.m21 = axis3p.y;
		String[] localCache = getStringCache();
		base.m22 = axis3p.z;

		Mat4f base_i = new Mat4f(base);
		base_i.invert();

		// Only the first two basis coordinates are kept, so each point's component along the third
		// axis does not affect the 2D transform.
		double x1 = base.m00 * point1.x + base.m01 * point1.y + base.m02
				* point1.z;
		double y1 = base.m10 * point1.x + base.m11 * point1.y + base.m12
				* point1.z;
		double x2 = base.m00 * point2.x + base.m01 * point2.y + base.m02
				* point2.z;
		double y2 = base.m10 * point2.x + base.m11 * point2.y + base.m12
				* point2.z;

		// With change, the angle is taken as 1-angle and then multiplied by the inverse of the
		// angle-1 transform.
		Mat4f m = makeTransform(x1, y1, x2, y2, dt, (change ? 1 - angle
				: angle));

		if (change) {
			Mat4f m_i = makeTransform(x1, y1, x2, y2, dt, 1);
			Mat4f m_ii = new Mat4f(m_i);
			m_ii.invert();
			m.mul(m_ii);
		}

		// Multiplies base_i, m and base in that order, so the planar transform is conjugated back
		// into the original coordinates.
		Mat4f result = new Mat4f();
		result.setIdentity();
		result.mul(base_i);
		result.mul(m);
		result.mul(base);
		if (localCache == null) {
			Logger2.log("");
		}
		return result;
	}

	public static void setStringCache(String[] stringCache) {
		Dates.stringCache = stringCache;
	}

	public static String[] getStringCache() {
		return stringCache;
	}

}
