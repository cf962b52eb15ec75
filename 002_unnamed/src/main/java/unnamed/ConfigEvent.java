package unnamed;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;

/**
 * An element of a project's content, an item or a document: its identity, names, properties, state
 * and placement, as the views, menus, reports and selections use it. Items (ProjectItem) and documents
 * (ProjectDocument) are the kinds of it.
 */
public interface ConfigEvent extends Tagged {

	String getName();

	String getId();

	String getLabel();

	String getTypeName();

	Project2 getProject();

	/** The element holding this one, or null at the top. */
	Object getParent();

	String getValue();

	String getDescription(boolean orLabel);

	String getText(boolean withDetail);

	Date getTimestamp();

	Object getProperty(String key, String... extras);

	void setProperty(String key, Object value, boolean notify);

	boolean isLocked();

	boolean isVisible();

	boolean isHighlighted();

	void setHighlight(boolean on);

	SceneBox getBounds();

	Mat4f getMatrix();

	void refresh();

	/** The key under which the element is found: its id. */
	default String getKey() {
		return getId();
	}

	default String getKind() {
		return getTypeName();
	}

	default String getTitle() {
		return getLabel() != null ? getLabel() : getName();
	}

	default String getDescription() {
		return getDescription(false);
	}

	default String getText() {
		return getText(false);
	}

	default Date getCreatedDate() {
		return getTimestamp();
	}

	/** The date of the last change, null when none was recorded apart from the creation. */
	default Date getModifiedDate() {
		return null;
	}

	default ProjectInfo2 getProjectInfo() {
		return getProject();
	}

	/** The project whose units the element's coordinates are in. */
	default ProjectInfo2 getUnits() {
		return getProjectInfo();
	}

	/** The depth of the element: 0 at the top, 1 for a child of a top element ... */
	default int getLevel() {
		int level = 0;
		for (Object p = getParent(); p instanceof ConfigEvent; p = ((ConfigEvent) p).getParent()) {
			level++;
		}
		return level;
	}

	/** The named value of the property, null when unset. */
	default Object getValue(String name) {
		return getProperty(name);
	}

	/** The named value of the property as text, "" when unset. */
	default String getString(String name) {
		Object value = getProperty(name);
		return value != null ? value.toString() : "";
	}

	/** The properties of the element as a map, for the editors. */
	default PropertyMap getSession() {
		PropertyMap map = new PropertyMap();
		map.put("name", getName());
		map.put("label", getLabel());
		map.put("value", getValue());
		return map;
	}

	default void setProperty(ItemProperty property, boolean value, boolean notify) {
		setProperty(property.name(), value, notify);
	}

	default void setHighlighted(boolean on) {
		setHighlight(on);
	}

	/** Highlights the element or not; with refresh it is drawn again at once. */
	default void setHighlighted(boolean on, boolean refresh) {
		setHighlight(on);
		if (refresh) {
			refresh();
		}
	}

	default boolean isShown() {
		return isVisible();
	}

	default boolean isDeleted() {
		return false;
	}

	default boolean isLandmark() {
		return Boolean.TRUE.equals(getProperty("landmark"));
	}

	/** Whether the element is drawn in this view: it must be shown and apply to the view. */
	default boolean isVisibleIn(BaseViewPanel view, boolean checkParents, boolean checkView) {
		if (!isShown()) {
			return false;
		}
		if (checkParents && getParent() instanceof ConfigEvent && !((ConfigEvent) getParent()).isShown()) {
			return false;
		}
		return !checkView || view == null || appliesTo(view);
	}

	/** Whether the element belongs in this view; every view unless a kind narrows it. */
	default boolean appliesTo(BaseViewPanel view) {
		return true;
	}

	/** Whether the element can be worked on in this mode; in every mode unless a kind narrows it. */
	default boolean accepts(Registry3 mode, Object context) {
		return !isLocked();
	}

	/** A file named by the element, relative paths taken from the project's folder. */
	default File resolveFile(Path path) {
		if (path.isAbsolute() || getProject() == null) {
			return path.toFile();
		}
		return getProject().userRootDirectory().resolve(path).toFile();
	}

	default void refresh(boolean reverse, boolean force, RefreshTask task) {
		refresh();
	}

	/** Adds the element's own menu entries to the model. */
	default void fillModel(MenuModel model, ConfigEvent target) {
		if (this instanceof Attributed) {
			for (MenuItem item : ((Attributed) this).getItems(null)) {
				model.addEntry(item, null);
			}
		}
	}

	/** Adds the report lines of the element, indented by its depth in the report. */
	default void appendLines(List<String> lines, int depth, ConfigEvent root, List<Color> colors, Mat4d matrix) {
		lines.add("  ".repeat(depth) + getName());
	}

	default void appendLines(List<String> lines, int depth, ConfigEvent root, Mat4d matrix, String separator, boolean withDetail) {
		lines.add("  ".repeat(depth) + getName() + (withDetail && getDescription() != null ? separator + getDescription() : ""));
	}

	/** The position a waypoint keeps of the element: the translation of its placement (the properties hold none). */
	default tuples.Points.Point3f captureState(PropertyMap session) {
		Mat4f m = getMatrix();
		return m == null ? new tuples.Points.Point3f() : new tuples.Points.Point3f(m.m03, m.m13, m.m23);
	}
}
