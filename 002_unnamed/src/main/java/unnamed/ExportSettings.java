package unnamed;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The export entry of a document: the file it is written to, its target, the document and item it comes
 * from, and the data of other entries written to the same file (linked until released).
 */
public class ExportSettings {
	private final String name;
	private final Path path;
	private final Object target;
	private Object source;
	private Object item;
	private ProjectDocument document;
	private Object data;
	private ElementType elementType = ElementType.Subscriptions;
	private final List<Object> linked = new ArrayList<>();

	public ExportSettings(String name, Path path, Object target) {
		this.name = name;
		this.path = path;
		this.target = target;
	}

	public String getName() {
		return name;
	}

	public Path getPath() {
		return path;
	}

	/** Where the export goes (a format, a folder or a server); the path when none is set. */
	public Object getTarget() {
		return target != null ? target : path;
	}

	/** The system group the exported document belongs to. */
	public ElementType getElementType() {
		return elementType;
	}

	public Object getSource() {
		return source;
	}

	public void setSource(Object source) {
		this.source = source;
	}

	public Object getItem() {
		return item;
	}

	public void setItem(Object item) {
		this.item = item;
	}

	public ProjectDocument getDocument() {
		return document;
	}

	public void setDocument(ProjectDocument document) {
		this.document = document;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	/** Links the data of another entry of the same file; with unique, once only. */
	public void link(Object otherData, boolean unique) {
		if (otherData != null && (!unique || !linked.contains(otherData))) {
			linked.add(otherData);
		}
	}

	public List<Object> getLinked() {
		return Collections.unmodifiableList(linked);
	}

	/** Drops the links and the data held. */
	public void release() {
		linked.clear();
		data = null;
	}
}
