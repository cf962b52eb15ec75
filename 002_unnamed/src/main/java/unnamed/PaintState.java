package unnamed;

import java.util.List;

/** What the mouse is over, has pressed or has selected in a time chart, and the bars drawn. */
public class PaintState implements SelectionTarget {
	public ItemData currentItem;
	public TooltipTarget hoverTarget;
	public TooltipTarget selectedTarget;
	public Object linkTarget;
	public Object hitRow;
	public List<Booking> bookings;
	public int clickCount;
	public int pressDelay;
	public int pressedButton = -1;

	public void clear() {
		currentItem = null;
		hoverTarget = null;
		selectedTarget = null;
		linkTarget = null;
		hitRow = null;
		clickCount = 0;
		pressDelay = 0;
		pressedButton = -1;
	}
}
