/*
 * Collects, for one grid cell at integer coordinates, the indices of the points dropped into it
 * and running sums of their red, green and blue channels, so that getMeanColor can average them. A
 * form index of -1 marks a cell not yet assigned to a form, and any user object can be attached.
 */
package algo.segmentation;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class RvCell2D {
	private int                 m_ix;
	private int                 m_iy;
	private Object              m_userData               = null;
	private int                 m_formIndex              = -1;
	public int getFormIndex() {
		return m_formIndex;
	}
	public void setFormIndex(int formIndex) {
		this.m_formIndex = formIndex;
	}
	private int                 m_cumulatedColorChannelR = 0;
	private int                 m_cumulatedColorChannelG = 0;
	private int                 m_cumulatedColorChannelB = 0;
	private List<Integer>       m_pointsInside           = new ArrayList<Integer>();

	public List<Integer> getPoints() {
		return m_pointsInside;
	}

	public int getNbPoints() {
		return m_pointsInside != null ? m_pointsInside.size() : 0;
	}

	public int ix() {
		return m_ix;
	}

	public int iy() {
		return m_iy;
	}

	public Object userData() {
		return m_userData;
	}

	public void setUserData(Object data) {
		m_userData = data;
	}

	public RvCell2D(int ix, int iy) {
		this.m_ix = ix;
		this.m_iy = iy;
	}

	/**
	 * The int is read as packed RGB by java.awt.Color, ignoring alpha, and each 0-255 channel is
	 * added to its accumulator.
	 */
	public void addPoint(int pointIndex, int color) {
		m_pointsInside.add(pointIndex);

		Color col = new Color(color);
		m_cumulatedColorChannelR += col.getRed();
		m_cumulatedColorChannelG += col.getGreen();
		m_cumulatedColorChannelB += col.getBlue();
	}

	public Color getMeanColor() {
		int nbPts = m_pointsInside.size();
		if (nbPts == 0)
			return new Color(0, 0, 0);
		// Each channel average is truncated, e.g. red values 255 and 100 over 2 points give 177.
		return new Color((int) ((double) m_cumulatedColorChannelR / nbPts), (int) ((double) m_cumulatedColorChannelG / nbPts),
				(int) ((double) m_cumulatedColorChannelB / nbPts));
	}
}
