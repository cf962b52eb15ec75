package unnamed;

/**
 * Whether an image or view holds grey levels or colours.
 */
public enum ChannelDepth {
	GRAY, COLOR
}
