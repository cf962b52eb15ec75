package unnamed;

import java.util.Collection;

/**
 * An element with attached media (001 RvDEElement's attachments): images, videos and links kept in a
 * JSON file of the project, which the media viewer (MediaListDialog) shows and edits.
 */
public interface ActiveTool {

	/** Adds the media at the end of the list; with notify the element is marked modified. @return its index */
	int addItem(MediaSource source, boolean notify);

	/** Removes the media at the index; with notify the element is marked modified. */
	void select(int index, boolean notify);

	/** Writes the list of media to the element's JSON file. */
	boolean notifyChanged();

	/** The media of the list that can be shown, in list order. */
	Collection<MediaItem> getItems();

	/** The first image or video of the list, or null. */
	MediaItem getMediaItem();

	/** Reads the list of media from the element's JSON file. */
	void activate();
}
