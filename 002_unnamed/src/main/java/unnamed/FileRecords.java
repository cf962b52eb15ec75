package unnamed;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

/** Writes items as point records of a text format: one line per point, its position then its colour. */
final class FileRecords {

	private FileRecords() {
	}

	/**
	 * Writes the items to the file (its folder made if needed), each position moved by the transform when one is given.
	 * @return the records written, or null if the file could not be written
	 */
	static RecordSet write(List<CloudPoint> items, Path file, Mat4d transform, ParseOptions options) {
		long count = 0;
		try {
			if (file.getParent() != null) Files.createDirectories(file.getParent());
			try (BufferedWriter writer = Files.newBufferedWriter(file)) {
				for (CloudPoint item : items) {
					Point3d p = item.getPosition();
					if (transform != null) transform.transform(p);
					int rgb = item.getColor();
					writer.write(p.x + " " + p.y + " " + p.z + " " + ((rgb >> 16) & 0xff) + " " + ((rgb >> 8) & 0xff) + " " + (rgb & 0xff));
					writer.newLine();
					count++;
				}
			}
		} catch (IOException e) {
			Log.logger.error(Log.stackTrace(e));
			return null;
		}
		return new RecordSet(file, count);
	}
}
