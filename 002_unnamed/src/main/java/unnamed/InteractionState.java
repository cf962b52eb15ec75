package unnamed;

/** The state of a mouse interaction in a detail view: button, clicks, hold time and the clips hit, hovered and selected. */
public class InteractionState implements SelectionTarget {

	public int holdMillis;
	public int button;
	public int clickCount;
	public ClipRef hit;
	public ClipRef hovered;
	public ClipRef selected;

	public void reset() {
		this.holdMillis = 0;
		this.button = 0;
		this.clickCount = 0;
		this.hit = null;
		this.hovered = null;
		this.selected = null;
	}
}
