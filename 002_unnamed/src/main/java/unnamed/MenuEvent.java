package unnamed;

import java.util.List;

/** A change of the entries of a menu model. */
public class MenuEvent {

	private final List<ScaleOptions> entries;

	public MenuEvent(List<ScaleOptions> entries) {
		this.entries = entries;
	}

	public List<ScaleOptions> getEntries() {
		return this.entries;
	}
}
