package util.pointcloud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import main.MySurveyAppState;
import tasks.RvTask;

@ExtendWith(app.appstate.AppStateReset.class)
class RvUtilPointCloudTest {

	@Test
	void cloudFileThatCannotBeReadGivesFalse(@TempDir Path dir) throws Exception {
		new MySurveyAppState();
		// six columns: the reader takes seven (x y z intensity r g b)
		Path cloud = Files.writeString(dir.resolve("room.xyz"), "0 0 0 255 255 255\n1 0 0 255 255 255\n0 1 0 255 255 255\n");
		assertFalse(RvUtilPointCloud.createOctreeFromFile(dir.resolve("work"), cloud, dir.resolve("SIOC"), RvTask.NULL(), 100));
	}

	@Test
	void sevenColumnCloudFileIsIndexed(@TempDir Path dir) throws Exception {
		StringBuilder points = new StringBuilder();
		for (int i = 0; i < 2000; i++)
			points.append(i % 40 * 0.1).append(" ").append(i / 40 * 0.1).append(" 0 200 180 180 180\n");
		Path cloud = Files.writeString(dir.resolve("floor.xyz"), points);
		assertTrue(RvUtilPointCloud.createOctreeFromFile(dir.resolve("work"), cloud, dir.resolve("SIOC"), RvTask.NULL(), 100));
		assertTrue(Files.exists(dir.resolve("SIOC/0_nodeList.mso")));
	}
}
