/*
 * Names four kinds of media as constants: image, unknown, URL, video.
 */
package unnamed;

public enum MediaType {
	IMAGE, UNKNOWN, URL, VIDEO;
}
