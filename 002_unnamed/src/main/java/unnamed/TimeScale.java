package unnamed;

import java.awt.Component;

import planning.RvPanelTaskPlanning.DisplayGranularity;

/** Layout of the time scale of a chart: the unit, its cells and their labels. */
public class TimeScale {
	public final Component view;
	public DisplayGranularity unit;
	public int cellWidth;
	public int cellCount;
	public int baseValue;
	public int highlightIndex = -1;
	public double pixelsPerUnit;
	public String topLabel;
	public String bottomLabel;
	public String label;
	public int width;

	public TimeScale(Component view, DisplayGranularity unit) {
		this.view = view;
		this.unit = unit;
	}
}
