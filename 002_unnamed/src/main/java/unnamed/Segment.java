package unnamed;

/**
 * An event of a track or a node, carrying its data as properties.
 */
public class Segment {

	private final PropertyMap properties;

	public Segment(PropertyMap properties) {
		this.properties = properties;
	}

	public PropertyMap getProperties() {
		return properties;
	}
}
