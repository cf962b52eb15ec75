package unnamed;

import planning.RvPanelTaskPlanning.DisplayGranularity;

/** The time scale of a schedule chart: its unit and its width in pixels. */
public class TimelineState {

	public DisplayGranularity scale;
	public int width;

	public TimelineState(DisplayGranularity scale, int width) {
		this.scale = scale;
		this.width = width;
	}
}
