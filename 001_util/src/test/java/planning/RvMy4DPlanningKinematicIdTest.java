package planning;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import app.appstate.AppStateReset;
import io.CountingDataInputStream;
import io.CountingDataOutputStream;
import planning.my4DElement.kinematics.My4DynKinematic;

/** A kinematic imported after deletions gets an id no other kinematic holds. */
@ExtendWith(AppStateReset.class)
class RvMy4DPlanningKinematicIdTest {

	@Test
	void kinematicImportedAfterDeletionsGetsAFreeId() {
		RvMy4DPlanning planning = new RvMy4DPlanning(null);
		My4DynKinematic[] kinematics = new My4DynKinematic[4];
		for (int i = 0; i < 4; i++) {
			kinematics[i] = new My4DynKinematic(i + 1, "k" + (i + 1));
			planning.addKinematic(kinematics[i], false);
		}
		planning.deleteKinematic(kinematics[0]);
		planning.deleteKinematic(kinematics[1]);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new My4DynKinematic(1, "imported").exportBinary(new CountingDataOutputStream(bytes), "v1.2", "v1.4", null, false, null);
		assertTrue(planning.importKinematic(new CountingDataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null));

		My4DynKinematic imported = planning.getKinematics().get(2);
		assertNotEquals(kinematics[2].getId(), imported.getId());
		assertNotEquals(kinematics[3].getId(), imported.getId());
	}
}
