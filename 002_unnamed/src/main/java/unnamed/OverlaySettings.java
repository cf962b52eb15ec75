package unnamed;

import java.util.ArrayList;
import java.util.List;

import app.annotation.RvAnnotationStructure;

/**
 * The favourite annotations (overlays) of the item tool bar, kept by the annotation structure of the 001 app state.
 */
public class OverlaySettings {

	/** The favourites as entries: the folder and the category id (the icon file name); empty without any. */
	public List<Entry> getOverlays() {
		List<Entry> overlays = new ArrayList<>();
		for (RvAnnotationStructure.AnnotationFavoriteData data : app.appstate.RvAppState.getCurrent().annotationStructure().loadFavoriteJson()) {
			overlays.add(new Entry(data.path(), data.categoryId()));
		}
		return overlays;
	}
}
