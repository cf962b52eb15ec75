package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Receives points sampled on the surfaces of shapes, at a spacing, drawn with its own random source. */
public class PointSampler {

	private final double spacing;
	private final Random random;
	private final List<RecordFormat> records = new ArrayList<>();

	public PointSampler(double spacing, long seed) {
		this.spacing = spacing;
		this.random = new Random(seed);
	}

	public double getSpacing() {
		return spacing;
	}

	public Random getRandom() {
		return random;
	}

	/** Adds a sampled point; unless it is kept, only a copy of it. */
	public void add(RecordFormat record, boolean keep) {
		if (keep) {
			records.add(record);
		} else {
			RecordFormat copy = new RecordFormat();
			copy.set(record.getX(), record.getY(), record.getZ(), record.getColor());
			records.add(copy);
		}
	}

	public List<RecordFormat> getRecords() {
		return records;
	}
}
