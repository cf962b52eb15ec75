package trajectories;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.junit.jupiter.api.Test;

import javafx.util.Pair;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;

/** Trajectories: milestones sampled into poses, and a milestone written to JSON and read back. */
class TrajectoryDataTest {

	private static TrajectoryMilestone milestone(float x, float y, float rotZdeg) {
		Mat4f mat = new Mat4f();
		mat.rotZ((float) Math.toRadians(rotZdeg));
		mat.m03 = x;
		mat.m13 = y;
		TrajectoryMilestone m = new TrajectoryMilestone();
		m.setMatFromReferenceToMilestoneStart(mat);
		m.markMatFromReferenceAsSet();
		m.setRotationCenter(new Point3f(0, 0, 0));
		m.markRotationCenterAsSet();
		return m;
	}

	@Test
	void straightMoveIsSampledEveryTranslationStep() {
		TrajectoryData data = new TrajectoryData();
		data.addMilestone(milestone(0, 0, 0));
		data.addMilestone(milestone(4.2f, 0, 0));
		// an unset milestone is left out of the path
		data.addMilestone(new TrajectoryMilestone());
		List<Pair<TrajectoryMilestone, Mat4d>> path = data.getTrajectoryPath(1.0, 10.0);
		// 4.2 m by steps of 1 m: ceil(4.2) = 5 samples after the start pose
		assertEquals(6, path.size());
		assertEquals(0.0, path.get(0).getValue().m03, 1e-5);
		assertEquals(4.2 * 2 / 5, path.get(2).getValue().m03, 1e-4);
		assertEquals(4.2, path.get(5).getValue().m03, 1e-4);
		assertEquals(0.0, path.get(5).getValue().m13, 1e-4);
		assertSame(data.getMilestone(0), path.get(5).getKey());
		// duration at the default 1 m/s
		assertEquals(4200, data.getMilestone(0).getDurationMilli(), 1);
	}

	@Test
	void rotationNeedsMoreStepsThanATinyTranslation() {
		TrajectoryData data = new TrajectoryData();
		data.addMilestone(milestone(0, 0, 0));
		data.addMilestone(milestone(0, 0, 25));
		List<Pair<TrajectoryMilestone, Mat4d>> path = data.getTrajectoryPath(1.0, Math.toRadians(10));
		// 25 degrees by steps of 10: 3 samples
		assertEquals(4, path.size());
		Mat4d end = path.get(3).getValue();
		assertEquals(Math.cos(Math.toRadians(25)), end.m00, 1e-4);
		assertEquals(Math.sin(Math.toRadians(25)), end.m10, 1e-4);
		// 25 degrees at the default 30 deg/s
		assertEquals(833, data.getMilestone(0).getDurationMilli(), 1);

		assertTrue(new TrajectoryData().getTrajectoryPath(1, 1).isEmpty());
	}

	@Test
	void milestoneJsonRoundTrip() {
		TrajectoryMilestone m = milestone(1.5f, -2f, 90);
		m.setRotationCenter(new Point3f(1, 2, 3));
		m.setDurationMilli(1234);
		m.setClockWise(true);
		JsonObjectBuilder b = Json.createObjectBuilder();
		m.writeJSON(b);
		JsonObject json = b.build();
		TrajectoryMilestone read = new TrajectoryMilestone(json);
		assertTrue(read.matFromReferenceIsSet() && read.rotationCenterIsSet() && read.isClockWise());
		assertEquals(1234, read.getDurationMilli());
		assertTrue(m.getMatFromReferenceToMilestoneStart().epsilonEquals(read.getMatFromReferenceToMilestoneStart(), 1e-4f));
		assertTrue(new Point3f(1, 2, 3).epsilonEquals(read.getRotationCenter(), 1e-4f));
		assertThrows(IllegalArgumentException.class, () -> TrajectoryMilestone.jsonArrayToPoint(Json.createArrayBuilder().add(1).add(2).build()));
	}

	@Test
	void saveDataReadReportsSuccess() {
		JsonObjectBuilder b = Json.createObjectBuilder();
		new SaveData(1, List.of()).writeJSON(b);
		SaveData read = new SaveData();
		assertTrue(read.readJSON(b.build()));
		assertEquals(1, read.getVersion());
		assertTrue(read.getTrajList().isEmpty());
	}
}
