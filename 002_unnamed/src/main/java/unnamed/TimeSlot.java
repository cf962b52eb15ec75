package unnamed;

import java.util.ArrayList;
import java.util.List;

/** A period of the timeline, with the items placed in it (clip versions, clip references) in their order. */
public class TimeSlot {

	/** The names the timeline tables look up; null until set. */
	private static String[] strings;

	private final List<Object> items = new ArrayList<>();

	public static String[] getStrings() {
		return strings;
	}

	public static void setStrings(String[] names) {
		strings = names;
	}

	public List<Object> getItems() {
		return items;
	}
}
