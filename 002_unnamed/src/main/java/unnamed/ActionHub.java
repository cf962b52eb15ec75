package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The scale entries of the application and the menu models that show them: a model registered here is given
 * the entries again on each refresh.
 */
public class ActionHub {

	private static final ActionHub instance = new ActionHub();

	private final List<ScaleOptions> entries = new CopyOnWriteArrayList<>();
	private final List<ScaleMenuModel> models = new CopyOnWriteArrayList<>();
	private double defaultScale = 1.0;

	public static ActionHub getInstance() {
		return instance;
	}

	/** The registered entries, in the order they came. */
	public List<ScaleOptions> getRootMenu() {
		return new ArrayList<>(entries);
	}

	public double getDefaultScale() {
		return defaultScale;
	}

	/** Adds a scale entry or a menu model (anything else is ignored). */
	public void register(Object source) {
		if (source instanceof ScaleOptions && !entries.contains(source)) {
			entries.add((ScaleOptions) source);
		} else if (source instanceof ScaleMenuModel && !models.contains(source)) {
			models.add((ScaleMenuModel) source);
		}
	}

	public void unregister(Object source) {
		entries.remove(source);
		models.remove(source);
	}

	/** Gives the menu models the current entries. */
	public void refresh() {
		for (ScaleMenuModel model : models) {
			model.setEntries(getRootMenu());
		}
	}
}
