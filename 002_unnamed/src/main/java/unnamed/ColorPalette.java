/*
 * Builds a palette of named colors plus a list of labels from text parsed by DataUtil.loadMap.
 * colorFor maps an index onto a label cyclically and then onto the color whose name matches that
 * label, ignoring case. Integer keys in the parsed map become labels at that position, and the
 * other keys become named colors. The static block sets defaultColor and a one-entry default
 * array, and any failed lookup falls back to defaultColor.
 */
package unnamed;

import rv3D.NotNull;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ColorPalette {
	private NamedColor[] entries;

	@NotNull
	private final List<String> labels;

	private int count;

	private int extra;

	public int getScale() {
		return scale;
	}

	private int scale;

	/**
	 * A single label equal to the default entry's name, paired with the shared default array,
	 * makes colorFor resolve every index to defaultColor.
	 */
	public ColorPalette(){
		count = 1;
		extra = 1;
		entries = defaultEntries;
		labels = new ArrayList<>();
		labels.add(defaultEntry.getName());
	}
	public ColorPalette(String hexLines) {
		this.labels = new ArrayList<>();
		try {
			Map<String, String> colorsParsed = DataUtil.loadMap(hexLines);
			int countLabels = Integer.parseInt(colorsParsed.get(keys[2]));
			colorsParsed.remove(keys[4]);

			scale = 1;
			if (colorsParsed.containsKey(keys[9])) {
				scale = (int) Float.parseFloat(colorsParsed.get(keys[6]));
				colorsParsed.remove(keys[6]);
			}
			// Example: 5 map entries left and countLabels 2 give countEntries 6, count 4 and extra
			// 2, so extra always ends up equal to countLabels.
			int countEntries = colorsParsed.size() + 1;

			this.count = countEntries - countLabels;

			this.extra = countEntries - this.count;

			// Returning here leaves entries null and labels empty, so colorFor yields defaultColor
			// and colorByName yields null.
			if (extra < 0 || this.count < 0) {

				Log.Logger2.error(keys[0]);
				return;
			}

			assert this.count + extra == countEntries;
			entries = new NamedColor[this.count];
			labels.clear();

			int i = 0;
			for (Map.Entry<String, String> entry : colorsParsed.entrySet()) {
				// An integer key is a label position, not a color name, so it fills labels instead
				// of entries.
				if (IntStrings.isInteger(entry.getKey())) {
					int labelIdx = Integer.parseInt(entry.getKey());
					if (labelIdx < labels.size()) {
						labels.set(labelIdx, entry.getValue());
						continue;
					} else {
						// Nulls pad the gap so that the add lands at labelIdx: with size 1 and key
						// "3", nulls go at 1 and 2 and the label at 3.
						for(int size = labels.size(); size < labelIdx; size++) {
							labels.add(null);
						}
						labels.add(Integer.parseInt(entry.getKey()), entry.getValue());
						continue;
					}
				}

				entries[++i % count] =
					new NamedColor(entry.getKey().toString(),
						DataUtil.parseColor(entry.getValue().toString()));

			}
		} catch (IllegalArgumentException e) {
			// Integer.parseInt and Float.parseFloat throw NumberFormatException, an
			// IllegalArgumentException, so bad numbers end up here with the palette only partly
			// built.
			if (Log.Logger2 != null) Log.Logger2.error(e.toString());
		}
	}

	public static Color defaultColor;

	private static NamedColor defaultEntry;

	private static NamedColor[] defaultEntries;

	public String labelAt(int i) {
		return labels != null && labels.get(i) != null ? labels.get(i) : keys[1];
	}

	public Color colorFor(int i) {
		if(labels.isEmpty()) return defaultColor;

		// Labels repeat cyclically: with 3 labels, i = 7 picks label 1.
		int labelIdx = i % labels.size();
		String label = labels.get(labelIdx) != null ? labels.get(labelIdx).toUpperCase() : keys[8];
		int j = 0;
		while (j < this.entries.length) {
			if (label.equals(entries[j].getName().toUpperCase()))
				return entries[j].getColor();

			j++;
		}
		return defaultColor;
	}

	public Color colorByName(String name) {
		if (entries == null) {
			return null;
		}
		int j = 0;
		while (j < this.entries.length) {
			if (entries[j].getName().toUpperCase().equals(name.toUpperCase()))
				return entries[j].getValue();

			j++;
		}
		Log.Logger2.error(keys[3] + name + keys[7]);
		return defaultColor;
	}

	public static boolean matchesRgba(int r, int g, int b, int a) {
		return r == defaultColor.getRed()
			&& g == defaultColor.getGreen()
			&& b == defaultColor.getBlue()
			&& a == defaultColor.getAlpha();
	}

	public static boolean isDefaultColor(Color c) {
		// A null color is treated as the default color.
		if(c == null) return true;
		return matchesRgba(
			c.getRed(),
			c.getGreen(),
			c.getBlue(),
			c.getAlpha()
		);
	}

    public int getCount() {
        return count;
    }

    public int getExtra() {
        return extra;
    }

	private static final String[] keys;
	static {
		// decodes the packed key strings: each part is prefixed by its length and xor-masked
		String[] decoded = new String[10];
		int stored = 0;
		String packed = "";
		int packedLength = packed.length();
		char partLength = '$';
		int position = -1;
		int key = 104;
		boolean lastPass = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + partLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 127;
						break;
					case 1:
						mask = 1;
						break;
					case 2:
						mask = 8;
						break;
					case 3:
						mask = 63;
						break;
					case 4:
						mask = 117;
						break;
					case 5:
						mask = 27;
						break;
					default:
						mask = 17;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			decoded[stored++] = new String(chars).intern();
			position += partLength;
			if (position < packedLength) {
				partLength = packed.charAt(position);
				continue;
			}
			if (lastPass) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			partLength = '\f';
			position = -1;
			key = 16;
			lastPass = true;
		}
		keys = decoded;
		// These assignments must follow the decoding because defaultEntry takes its name from
		// keys[5].
		defaultColor = Palette.GOLD;
		defaultEntry = new NamedColor(keys[5], defaultColor);
		defaultEntries = new NamedColor[] { defaultEntry };
	}
}
