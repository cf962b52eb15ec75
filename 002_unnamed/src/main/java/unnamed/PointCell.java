package unnamed;

import util.indexation.IRvSpatialIndexingRecord;

/** A point of a surface (a face's nearest point, a ray's hit or a sample): position, colour and packed normal. */
public class PointCell extends RecordFormat {

	/** The point of a util record (position, colour, packed normal); null for none. */
	static PointCell from(IRvSpatialIndexingRecord record) {
		if (record == null) {
			return null;
		}
		PointCell cell = new PointCell();
		cell.set(record.getX(), record.getY(), record.getZ(), record.getColor());
		cell.setNormal(record.getNormalPacked());
		return cell;
	}
}
