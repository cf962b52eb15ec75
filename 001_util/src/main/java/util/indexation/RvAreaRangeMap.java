/*
 * Keeps a grid of on/off cells, with nbSubdivPlane horizontal cells and half as many vertical
 * cells. It can merge another grid into itself and convert to and from a space-separated list of
 * cell numbers, where a cell number is iV * nbSubdivPlane + iH. mapDB wraps that list in single
 * quotes.
 */
package util.indexation;

public class RvAreaRangeMap {

	private boolean[][] m_map = null;

	public int nbSubdivPlane() {
		if (m_map != null)
			return m_map.length;
		return 0;

	}

	public void setValue(int iH, int iV, boolean val) {
		if (m_map != null)
			m_map[iH][iV] = val;
	}

	public boolean getValue(int iH, int iV) {
		if (m_map != null)
			return m_map[iH][iV];
		return false;
	}

	public String mapDB() {
		return "'" + this.areaRangMap2String() + "'";
	}

	public RvAreaRangeMap(int nbSubdivPlane) {
		// The vertical count is rounded down, so 5 horizontal cells give 2 vertical cells and 1
		// gives 0.
		int nbSubdivVertical = (int) (0.5 * (double) nbSubdivPlane);
		m_map = new boolean[nbSubdivPlane][nbSubdivVertical];

		for (int i = 0; i < nbSubdivPlane; ++i)
			for (int j = 0; j < nbSubdivVertical; ++j)
				m_map[i][j] = false;
	}

	/**
	 * Only sets cells to true, never clears them, so the result is the union of both grids over
	 * this grid's size.
	 */
	public void updateMap(RvAreaRangeMap anotherMap) {
		if (m_map == null)
			return;
		int nbSubdivPlane = m_map.length;
		int nbSubdivVertical = (int) (0.5 * (double) nbSubdivPlane);
		for (int iH = 0; iH < nbSubdivPlane; ++iH)
			for (int iV = 0; iV < nbSubdivVertical; ++iV)
				if (anotherMap.getValue(iH, iV))
					m_map[iH][iV] = true;
	}

	public static RvAreaRangeMap string2AreaRangeMap(String text, int nbSubdivPlane) {

		RvAreaRangeMap map = new RvAreaRangeMap(nbSubdivPlane);
		// A blank or empty text returns a grid with every cell false.
		if (!text.trim().isEmpty()) {
			String[] tmpSplit = text.split(" ");
			for (int i = 0; i < tmpSplit.length; ++i) {
				int val = 0;
				val = Integer.parseInt(tmpSplit[i].trim());

				// Recovers row and column from a cell number. With nbSubdivPlane 10 and val 13: iV
				// is 1 and iH is 13 - 10 = 3.
				int iV = (int) ((float) val / (float) nbSubdivPlane);
				int iH = val - (iV * nbSubdivPlane);

				map.setValue(iH, iV, true);
			}
			return map;
		} else {
			return map;
		}
	}

	public String areaRangMap2String() {
		String line = "";
		if (m_map == null)
			return line;
		int nbSubdivPlane = m_map.length;
		int nbSubdivVertical = m_map[0].length;

		for (int i = 0; i < nbSubdivPlane; ++i)
			for (int j = 0; j < nbSubdivVertical; ++j)
				if (m_map[i][j]) {
					if (line.equals(""))
						line = Integer.toString(j * (nbSubdivPlane) + (i));
					else
						line += " " + Integer.toString(j * (nbSubdivPlane) + (i));
				}

		return line;
	}
}
