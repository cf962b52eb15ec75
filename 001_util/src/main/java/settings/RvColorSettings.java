/*
 * Holds a color palette read from a key/value settings file: named entries become name–color pairs
 * and numeric keys map an index to a color name. getColor(int) resolves an index to a name and
 * then to a Color by case-insensitive match, falling back to DEFAULTCOLOR.
 */
package settings;

import java.awt.Color;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import rv3D.NotNull;

import util.Rv_DefaultColors;
import util.gen.RvUtilFrom;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;


public class RvColorSettings {


	/**
	 * DEFAULT_COLOR_PAIR captures this value at class initialisation, so reassigning it later
	 * changes the fallback and isDefaultColor but not that pair.
	 */
	public static Color DEFAULTCOLOR = Rv_DefaultColors.Orange;

	private static ColorPair DEFAULT_COLOR_PAIR = new ColorPair("DEFAULT", DEFAULTCOLOR);

	private static ColorPair[] DEFAULT_COLOR_ARRAY = (new ColorPair[] {DEFAULT_COLOR_PAIR});

	private ColorPair[] m_colorsReference;
	/**
	 * Position i holds the color name for index i; positions absent from the file stay null.
	 */
	@NotNull private final List<String> m_colorIndexArraylist;
	private int m_version;
	private int m_nbColors;
	private int m_nbIndexes;

	public RvColorSettings() {
		m_nbColors = 1;
		m_nbIndexes = 1;
		m_colorsReference = DEFAULT_COLOR_ARRAY;
		m_colorIndexArraylist = new ArrayList<>();
		// The single index names the shared default pair, so every getColor(int) on this palette
		// resolves to DEFAULTCOLOR.
		m_colorIndexArraylist.add(DEFAULT_COLOR_PAIR.getName());
	}

	public RvColorSettings(String pathToFile) {

		m_colorIndexArraylist = new ArrayList<String>();

		try {
			Map<String, String> parseResult = RvUtilParsing.parseFile(pathToFile);

			int nbItems;

			int separatorIndex = Integer.parseInt(parseResult.get("SEPARATOR"));

			parseResult.remove("SEPARATOR");

			m_version = 1;
			if (parseResult.containsKey("VERSION")) {
				// Parsed as a float and truncated, so "2.7" gives version 2.
				m_version = (int)(Float.parseFloat(parseResult.get("VERSION")));
				parseResult.remove("VERSION");
			}


			// The remaining entry count plus one is split at SEPARATOR: with 8 entries and
			// SEPARATOR 4, nbItems is 9, giving 5 colors and 4 indexes.
			nbItems = parseResult.size() +1;
			m_nbColors = nbItems - separatorIndex;
			m_nbIndexes = nbItems - m_nbColors;

			// A SEPARATOR above nbItems or below zero makes a count negative; the constructor then
			// logs and returns before building the color table.
			if(m_nbIndexes	< 0 || m_nbColors < 0) {
				Rvlog.logger.error("Color.conf file is in a wrong format");
				return;
			}

			assert(m_nbColors + m_nbIndexes == nbItems);

			m_colorsReference = new ColorPair[m_nbColors];
			m_colorIndexArraylist.clear();
			int i = 0;
			for (Map.Entry<String, String> e : parseResult.entrySet()) {
				if (RvUtilFrom.isInteger(e.getKey())) {
					int index = Integer.parseInt(e.getKey());
					// pad with nulls so the entry can be stored at its index
					if (index >= m_colorIndexArraylist.size()) {
						int filler = m_colorIndexArraylist.size();
						for ( ; filler <= index ; ++filler)
							m_colorIndexArraylist.add(null);
					}
					// This is a set, not an insert, so entries already placed keep their positions.
					m_colorIndexArraylist.set(index, e.getValue());				
				} else {
					// i is incremented before use, so with 3 colors the named entries fill slots
					// 1, 2, then 0 through the modulo.
					i ++;
					String name = e.getKey().toString();
					Color color = RvUtilParsing.parseColor(e.getValue().toString());
					m_colorsReference[i % m_nbColors] = new ColorPair(name, color);
				}
			}
		} catch (FileNotFoundException e) {

			if (Rvlog.logger != null)
				Rvlog.logger.error(e.toString());
		}
	}


	public int getVersion() { return m_version; }

	public String getColorName(int i) {
		return (m_colorIndexArraylist == null || m_colorIndexArraylist.get(i) == null) ? "DEFAULTCOLOR" : m_colorIndexArraylist.get(i);
	}

	public Color getColor(int i) { 
		if(m_colorIndexArraylist.isEmpty()) {
			return DEFAULTCOLOR;
		} else {
			// The index wraps over the list: with 4 entries, index 6 reads position 2.
			int index = i % m_colorIndexArraylist.size();
			// A null position looks for a color literally named DEFAULTCOLOR, else ends at the
			// fallback.
			final String colorName = (m_colorIndexArraylist.get(index) != null) ? m_colorIndexArraylist.get(index).toUpperCase() : "DEFAULTCOLOR";
			for(int j = 0; j < m_colorsReference.length; j++) {
				if(colorName.equals(m_colorsReference[j].getName().toUpperCase())) {
					return m_colorsReference[j].getColor();
				}
			}
			return DEFAULTCOLOR;
		}
	}

	public Color getColor(String name){
		// Null only when the file constructor stopped before building the table.
		if (m_colorsReference == null)
			return null;

		for(int i=0; i<m_colorsReference.length; i++)
			if(m_colorsReference[i].getName().toUpperCase().equals(name.toUpperCase()))
				return m_colorsReference[i].getColor();

		Rvlog.logger.error("La couleur "+name+" n'existe pas.");
		return DEFAULTCOLOR;
	}

	public static boolean isDefaultColor(int r, int g, int b, int a) {
		// Alpha must match too, so the default RGB with another alpha is not the default.
		if(r == DEFAULTCOLOR.getRed() && g == DEFAULTCOLOR.getGreen() && b == DEFAULTCOLOR.getBlue() && a == DEFAULTCOLOR.getAlpha())
			return true;
		return false;
	}

	public static boolean isDefaultColor(Color col) {
		if(col == null)
			return true;
		return isDefaultColor(col.getRed(),col.getGreen(),col.getBlue(),col.getAlpha());
	}

	public int getNumberOfColors() { return m_nbColors; }
	public int getNumberOfDefinedIndexes() { return m_nbIndexes; }



	/**
	 * Wraps javafx Pair so the key reads as the color name and the value as its Color.
	 */
	public static class ColorPair extends Pair<String, Color> {

		public ColorPair(String name, Color color) {
			super(name, color);
		}

		public String getName() { return getKey(); }
		public Color getColor() { return getValue(); }
	}	
}
