/*
 * Wraps an attachment as something displayable as video. The video() method builds a JavaFX Media
 * from the path's URI. The image() method decodes the first frame through OpenCV into a
 * BufferedImage. Both methods return null when the element is transient.
 */
package io.dataformat;

import app.de.RvDE;
import app.de.RvDEElement;

import calibration.RvImagePanel;

import io.files.Attachment;

import java.awt.image.BufferedImage;

import javafx.scene.media.Media;

import org.opencv.core.Mat;
import org.opencv.videoio.VideoCapture;

import util.RvTranslation;
import util.logging.Rvlog;

public class Video extends Displayable {
	public Video(final Attachment att, final RvDEElement element) {
		super(att, element);
	}

	public Media video() {
		// Media needs a resolvable URI, so a transient element is refused with a warning instead.
		if (RvDE.isTransient(m_element)) {
			Rvlog.warns("videos can't be transient ! (path :%s)", path().getString());
			return null;
		} else {
			return new Media(path().getURI().toString());
		}
	}

	@Override
	public BufferedImage image() {
		if (RvDE.isTransient(m_element)) {
			return null;
		}
		BufferedImage bufImage = null;
		// OpenCV opens the file by its absolute local path string, not by URI.
		final VideoCapture capture = new VideoCapture(this.path().getPath().toAbsolutePath().toString());
		if (!capture.isOpened()) {
			Rvlog.logger.error(new RvTranslation("RvPhotoPanel.CantOpenVideo"));
		}
		final Mat mat = new Mat();
		// read returns false when no frame is available, for example when the capture did not
		// open, and bufImage then stays null.
		if (capture.read(mat)) {
			if (!mat.empty()) {
				bufImage = RvImagePanel.matToBufferedImage(mat);
			}
		}
		return bufImage;
	}

}
