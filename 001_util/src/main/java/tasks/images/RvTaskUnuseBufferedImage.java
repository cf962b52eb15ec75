package tasks.images;

import tasks.RvTask;

import util.components.RvProgressBar;
import util.logging.Rvlog;
import util.orga.RvBufferedImageManager;

/**
 * Task that releases an image from the image manager and triggers a garbage
 * collection when free memory runs low.
 */
public class RvTaskUnuseBufferedImage extends RvTask {
	private String imageKey = null;
	private RvBufferedImageManager imageManager = null;

	public RvTaskUnuseBufferedImage(String imageKey,
			RvBufferedImageManager imageManager, RvProgressBar m_progressBar) {
		super(m_progressBar);
		this.imageKey = imageKey;
		this.imageManager = imageManager;
	}

	@Override
	public Integer doInBackground() {
		super.doInBackground();
		
		int progress = 0;
		publish(Math.min(progress, 100));
		
		// Release happens before the memory check so the freed image can count toward the
		// collection.
		this.imageManager.unuseBufferedImage(imageKey);
		//nettoyage de la memoire si plus assez de memoire dispo
		//un traitement en arriere plan	
		Runtime runtime = Runtime.getRuntime();
		long maxMemory = runtime.maxMemory();
		long totalMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		// Fraction of the maximum heap under which a collection is requested.
		double gcActionThreshold = 0.20;

		// Collection is requested only when free heap within the current total drops below 20% of
		// the maximum heap.
		if(freeMemory < gcActionThreshold * maxMemory) {			
			// Only a hint to the JVM; the logged free memory may not rise.
			runtime.gc();
			Rvlog.logger.debug("Garbage collecting : free memory is now " +runtime.freeMemory());
		}	
		
		progress = 100;
		publish(Math.min(progress, 100));
		
		return null;
	}

}
