package util.pointcloud;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;
import tasks.RvTask;

class RvUtilPointCloudTest {

	@Test
	void cloudFileThatCannotBeReadGivesFalse(@TempDir Path dir) throws Exception {
		new MySurveyAppState();
		// six columns: the reader takes seven (x y z intensity r g b)
		Path cloud = Files.writeString(dir.resolve("room.xyz"), "0 0 0 255 255 255\n1 0 0 255 255 255\n0 1 0 255 255 255\n");
		assertFalse(RvUtilPointCloud.createOctreeFromFile(dir.resolve("work"), cloud, dir.resolve("SIOC"), RvTask.NULL(), 100));
	}
}
