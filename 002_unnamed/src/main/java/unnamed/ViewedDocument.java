package unnamed;

import java.awt.image.BufferedImage;
import java.util.function.DoubleConsumer;

/**
 * The document shown by a view, as a view capture takes it (see ViewCapture): the station it shows, an
 * image of it rendered at a given size, its title, and the upload of a captured image with its progress.
 */
public interface ViewedDocument {

	/** The station the document shows; the flags ask that it be loaded, with its images and depth data. */
	BaseItem getSession(boolean load, boolean withImages, boolean withDepth);

	/** An image of the document, width by height pixels. */
	BufferedImage render(int width, int height);

	/** Sends the image, reporting the progress (0 to 1) as it goes. */
	void upload(BufferedImage image, DoubleConsumer progress);

	String getTitle();

	/** Sets the title, and with {@code save} stores it. */
	void setTitle(String title, boolean save);
}
