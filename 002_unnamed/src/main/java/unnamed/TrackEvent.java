package unnamed;

/**
 * An event of a track or a node, carrying its data as properties.
 */
public class TrackEvent {

	private final PropertyMap properties;

	public TrackEvent(PropertyMap properties) {
		this.properties = properties;
	}

	public PropertyMap getProperties() {
		return properties;
	}
}
