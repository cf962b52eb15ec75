package unnamed;

/** What the transform editors share: whether their lock button starts selected (see TransformPanel, ToggleAction). */
public final class Editor {

	private static volatile boolean defaultSelected;

	private Editor() {
	}

	public static void setDefaultSelected(boolean selected) {
		defaultSelected = selected;
	}
}
