package unnamed;

import tag.object.RvTagElement;

/** The tag of a marker on one scan: its outline seen from the scan station (part 001 tag.object.RvTagElement). */
public class ProjectedShape {

	private final RvTagElement element;

	public ProjectedShape(RvTagElement element) {
		this.element = element;
	}

	public RvTagElement getElement() {
		return element;
	}

	/** The description lines of the tag, null when it has none. */
	public String describe() {
		return element.getMyDescription();
	}
}
