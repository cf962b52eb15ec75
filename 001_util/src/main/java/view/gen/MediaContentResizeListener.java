/*
 * On each Swing resize, copies the media content's width and height to the JavaFX root pane's
 * preferred size.
 */
package view.gen;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javafx.application.Platform;

//Resize the jfxPanel when the swing-JPanel is resized.
class MediaContentResizeListener extends ComponentAdapter {
	
	final RvPhotoPanel photoPanel;
	
	MediaContentResizeListener(final RvPhotoPanel rvPhotoPanel) {
		this.photoPanel = rvPhotoPanel;
	}
	
	@Override
	public void componentResized(final ComponentEvent e) {			
	
		// The size is read here on the Swing side, so the lambda captures fixed numbers.
		final int newWidth = photoPanel.m_mediaContent.getWidth();
		final int newHeight = photoPanel.m_mediaContent.getHeight();
		// Changes to JavaFX nodes belong on the JavaFX application thread, so the update is queued
		// there.
		Platform.runLater(() -> {
				photoPanel.m_rootPane.setPrefSize(newWidth, newHeight);	
			}
		);			
	}

}
