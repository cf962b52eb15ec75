package unnamed;

/**
 * The layout a timeline page is reset to once a timeline is loaded: the margins of its content (the
 * chapter column on the left and the header rows on top of {@link PageView}; none right and below) and
 * no fixed size (0: the page follows its window), in pixels.
 */
final class Layout {

	static final int left = PageView.headerWidth;
	static final int top = PageView.contentTop;
	static final int right = 0;
	static final int bottom = 0;
	static final int width = 0;
	static final int height = 0;

	private Layout() {
	}
}
