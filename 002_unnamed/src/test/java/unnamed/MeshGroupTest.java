package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** MeshGroup: a mesh group of faces; countPoints gives the triangles of its faces (n - 2 per face of n vertices). */
class MeshGroupTest {

	private static Step face(int... vertices) {
		Step s = new Step();
		for (int v : vertices) {
			s.addVertex(v);
		}
		return s;
	}

	@Test
	void countsTrianglesAndCopiesFaces() {
		MeshGroup group = new MeshGroup("g");
		group.addItem(face(0, 1, 2, 3));     // quad: 2 triangles
		group.addItem(face(4, 5, 6));        // triangle: 1
		group.addItem(face(0, 1, 2, 3, 4));  // pentagon: 3
		assertEquals(6, group.countPoints());

		MeshGroup copy = new MeshGroup(group);
		assertEquals("g", copy.getName());
		assertEquals(3, copy.getItems().size());
		assertEquals(6, copy.countPoints());
		// the faces are copied, not shared
		assertNotSame(group.getItems().get(0), copy.getItems().get(0));
		copy.getItems().get(1).addVertex(7);
		assertEquals(6, group.countPoints());
		assertEquals(7, copy.countPoints());

		assertEquals("", new MeshGroup((MeshGroup) null).getName());
		assertEquals(0, new MeshGroup("e").countPoints());
	}
}
