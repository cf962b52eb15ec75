package unnamed;

/** The tooltip of the bookings the mouse is over in a page view: the description of each of them. */
class LinkTarget implements TooltipTarget {
	private final PageView view;

	LinkTarget(PageView view) {
		this.view = view;
	}

	@Override
	public String describe() {
		StringBuilder text = new StringBuilder();
		PaintState state = (PaintState) view.getSelection();
		if (state.bookings != null) {
			for (Booking booking : state.bookings) {
				text.append(booking.describe()).append("<p></p>");
			}
		}
		return text.toString();
	}
}
