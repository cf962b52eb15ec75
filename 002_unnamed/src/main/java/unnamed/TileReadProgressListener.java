package unnamed;

import javax.imageio.ImageReader;
import javax.imageio.event.IIOReadProgressListener;

/**
 * Passes the progress of reading the source image of a {@link TileExporter} on to its task, over the share of
 * the task given; in a test read the reading is stopped at the first progress.
 */
class TileReadProgressListener implements IIOReadProgressListener {
	private final TileExporter exporter;
	private final float range;
	private final Task task;
	private final boolean testOnly;
	private final ImageReader reader;

	TileReadProgressListener(TileExporter exporter, float range, Task task, boolean testOnly, ImageReader reader) {
		this.exporter = exporter;
		this.range = range;
		this.task = task;
		this.testOnly = testOnly;
		this.reader = reader;
	}

	@Override
	public void imageProgress(ImageReader source, float percentageDone) {
		exporter.updateProgress(task, true, exporter.percent, percentageDone * range, null);
		if (testOnly) {
			reader.abort();
		}
	}

	@Override
	public void imageStarted(ImageReader source, int imageIndex) {
	}

	@Override
	public void imageComplete(ImageReader source) {
	}

	@Override
	public void readAborted(ImageReader source) {
	}

	@Override
	public void sequenceStarted(ImageReader source, int minIndex) {
	}

	@Override
	public void sequenceComplete(ImageReader source) {
	}

	@Override
	public void thumbnailStarted(ImageReader source, int imageIndex, int thumbnailIndex) {
	}

	@Override
	public void thumbnailProgress(ImageReader source, float percentageDone) {
	}

	@Override
	public void thumbnailComplete(ImageReader source) {
	}
}
