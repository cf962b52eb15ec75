package tasks.images;

import tasks.RvTask;

import util.components.RvProgressBar;
import util.orga.RvBufferedImageManager;

/**
 * Task that loads an image into the image manager.
 */
public class RvTaskUseBufferedImage extends RvTask {

	private String imageKey = null;
	private RvBufferedImageManager imageManager = null;

	public RvTaskUseBufferedImage(String imageKey,RvBufferedImageManager imageManager, RvProgressBar m_progressBar) {
		super(m_progressBar);
		this.imageKey = imageKey;
		this.imageManager = imageManager;
	}

	@Override
	public Integer doInBackground() {
		super.doInBackground();
		
		int progress = 0;
		publish(Math.min(progress, 100));
		
		//methode qui charge une image
		String imageFileName = imageKey;
		//charger et mettre en mmoire cache
		this.imageManager.useBufferedImage(imageKey, imageFileName);

		progress = 100;
		publish(Math.min(progress, 100));
		
		// Null result despite the Integer type; callers must not unbox it.
		return null;
	}
}
