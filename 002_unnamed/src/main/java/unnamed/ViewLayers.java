package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.project.IRvProject;

/**
 * What a view shows, one layer per project, as the scenegraphs of a canvas (view.gen.RvScenegraphManagerLight):
 * the point caches drawn (highlighting or isolating points), the items shown and the items selected.
 */
public class ViewLayers {

	/** The content of the view for one project. */
	public class Layer {
		private final List<PointCache> caches = new ArrayList<>();
		private final Set<ProjectItem> shown = new LinkedHashSet<>();
		private final Set<ProjectItem> selected = new LinkedHashSet<>();

		/** Draws the point cache too; repaints the view when asked. */
		public synchronized void add(PointCache cache, boolean update) {
			if (cache != null && !this.caches.contains(cache)) {
				this.caches.add(cache);
			}
			if (update) {
				repaint.run();
			}
		}

		/** Removes the point caches that highlight points. */
		public synchronized void clearHighlights() {
			this.caches.clear();
		}

		/** Removes the items and the point caches that isolate points (as removeAllItemsAndOctreeContextsLight). */
		public synchronized void clearIsolation() {
			this.caches.clear();
			this.shown.clear();
		}

		public synchronized void clearSelection() {
			this.selected.clear();
		}

		/** Shows the items, added to those shown or in their place. */
		public synchronized void setItems(Set<ProjectItem> items, boolean add) {
			if (!add) {
				this.shown.clear();
			}
			if (items != null) {
				this.shown.addAll(items);
			}
		}

		/** Shows the items too; with {@code manageSelection} the selection keeps only items shown. Repaints when asked. */
		public synchronized void showItems(Set<ProjectItem> items, boolean manageSelection, boolean repaintNow) {
			setItems(items, true);
			if (manageSelection) {
				this.selected.retainAll(this.shown);
			}
			if (repaintNow) {
				repaint.run();
			}
		}

		public synchronized Set<ProjectItem> getItems() {
			return new LinkedHashSet<>(this.shown);
		}

		public synchronized Set<ProjectItem> getSelection() {
			return new LinkedHashSet<>(this.selected);
		}
	}

	private final Map<IRvProject, Layer> layers = new HashMap<>();
	private final Runnable repaint;

	/** Layers of a view that {@code repaint} draws again. */
	public ViewLayers(Runnable repaint) {
		this.repaint = repaint;
	}

	/** The layer of the project, made on first use. */
	public synchronized Layer forSpace(IRvProject project) {
		return this.layers.computeIfAbsent(project, p -> new Layer());
	}
}
