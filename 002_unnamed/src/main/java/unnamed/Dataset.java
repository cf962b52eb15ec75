package unnamed;

import util.gen.RvUtil;
import util.indexation.AttributeStyle;

/**
 * A point cloud data set written by a loader of type T (as util.indexation.RvPointCloudSerializer in 001).
 * Only the record-format helper is written so far.
 */
public class Dataset<T> {

	/**
	 * Adds to the format a source (station) id record just wide enough for ids up to maxSourceId; none when
	 * there are no source ids (0 or fewer).
	 */
	public static void applyColorMode(RecordList format, int maxSourceId) {
		if (maxSourceId <= 0) {
			return;
		}
		int size = RvUtil.howManyBytesToFitInt(maxSourceId);
		format.add(new RecordAttribute(RecordType.SOURCE_ID, size, AttributeStyle.UNSIGNED, IntRange.EMPTY, RecordType.SOURCE_ID.name()));
	}
}
