package unnamed;

import java.nio.file.Path;
import java.util.Random;

import io.files.CloudFileFormat;
import util.gen.RvPointCloudSimulator;

/**
 * Writes the points simulated from items to a point cloud file as they come: XYZ lines, or PTS with the point count
 * put first by finish(). See {@link RvPointCloudSimulator}.
 */
class CloudWriter extends RvPointCloudSimulator {

	/** A writer to the file in the format (of the same name among the cloud file formats). */
	CloudWriter(Path file, ParseOptions format, double voxelSize, double coordPrecision, boolean greyscale, Random random) {
		super(file, CloudFileFormat.valueOf(format.name()), voxelSize, coordPrecision, greyscale, random);
	}
}
