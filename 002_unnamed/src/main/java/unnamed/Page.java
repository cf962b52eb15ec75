package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import app.appstate.RvAppState.DrawingStyle;
import planning.RvPanelTaskPlanning;
import tuples.Points.Point2d;
import tuples.Points.Point2i;

/**
 * A stay shown on a time chart: a named span of time (start to end) holding object groups, that
 * bookings pair with other stays; it can be selected and attached to clips. Its name and dates are
 * those of the schedule row it is.
 */
public class Page extends TaskRow implements Attributed, RootItem {

	private boolean selected;
	private boolean matched;
	private final List<ObjectGroup> groups = new ArrayList<>();
	private final Set<Clip> clips = new LinkedHashSet<>();

	public Page() {
		this.name = "";
	}

	public Page(String name, Calendar start, Calendar end) {
		this.name = name;
		setDates(start, end);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStart(Calendar start) {
		setDates(start, null);
	}

	public void setEnd(Calendar end) {
		setDates(null, end);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setMatched(boolean matched) {
		this.matched = matched;
	}

	public List<ObjectGroup> getGroups() {
		return groups;
	}

	@Override
	public void attach(Clip clip) {
		clips.add(clip);
	}

	@Override
	public void detach(Clip clip) {
		clips.remove(clip);
	}

	public boolean isAttached(Clip clip) {
		return clips.contains(clip);
	}

	/** The clips the stay is attached to. */
	public List<Clip> getClips() {
		return new ArrayList<>(clips);
	}

	/** A stay offers no menu entries of its own. */
	@Override
	public Collection<MenuItem> getItems(PointerContext context) {
		return new ArrayList<>();
	}

	@Override
	public String toString() {
		return name;
	}

	private int rowTop;
	private int rowHeight = 30;

	/** Places the stay's row in the chart: its top and its height in pixels. */
	public void setRow(int top, int height) {
		this.rowTop = top;
		this.rowHeight = height;
	}

	/**
	 * Draws (when asked) the bar of a booking on the stay's row, from the booking's start to its end
	 * on the chart's time scale: taller, brighter and with a thicker edge while the booking is among
	 * the hovered ones. Tells whether the point (null: none) lies on the bar; a bar outside the chart
	 * is neither drawn nor hit.
	 */
	public boolean drawBooking(boolean draw, Point2i point, Graphics2D g, Booking booking, PaintState state,
			Calendar chartStart, TimelineState timeline, int width, Calendar from, Calendar to) {
		boolean hovered = state.bookings != null && state.bookings.contains(booking);
		int margin = 10;
		int height = hovered ? (int) (1.5 * (rowHeight - 2 * margin)) : rowHeight - 2 * margin;
		int top = (int) (rowTop + 0.5f * rowHeight - 0.5 * height);
		double xStart = RvPanelTaskPlanning.getXCoordForDate(from, chartStart, timeline.scale, width);
		double xEnd = RvPanelTaskPlanning.getXCoordForDate(to, chartStart, timeline.scale, width);
		if (Math.min(xEnd, width) - Math.max(xStart, 0) < 0) {
			return false;
		}
		return TextFormatter.drawBox(draw, point, g, new Point2d(xStart, top), (int) (xEnd - xStart), height,
				DrawingStyle.FILLED_AND_HEDGE, hovered ? new Color(250, 150, 0) : new Color(200, 100, 0), Color.BLACK,
				null, new BasicStroke(hovered ? 3 : 1), null, null);
	}
}
