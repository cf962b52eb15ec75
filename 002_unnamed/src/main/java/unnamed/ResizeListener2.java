package unnamed;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/** Lays the owner out again when the component it listens to is resized. */
class ResizeListener2 extends ComponentAdapter {
	private final Runnable update;

	ResizeListener2(PageView owner) {
		this.update = owner::updatePreferredSize;
	}

	/** Sizes the video pane of the media viewer to its panel (JavaFX nodes are sized on the FX thread). */
	ResizeListener2(MediaListDialog owner) {
		this.update = () -> {
			int width = owner.fxPanel.getWidth();
			int height = owner.fxPanel.getHeight();
			javafx.application.Platform.runLater(() -> owner.videoPane.setPrefSize(width, height));
		};
	}

	ResizeListener2(Component owner) {
		this.update = () -> { owner.revalidate(); owner.repaint(); };
	}

	@Override
	public void componentResized(ComponentEvent e) {
		update.run();
	}
}
