package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

/** MatUtil: matrix stream round trip, rotation about an axis through a centre, row parsing. */
class MatUtilTest {

	@Test
	void writeThenReadMatrix() throws Exception {
		Mat4d m = new Mat4d(new double[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		MatUtil.writeMatrix(m, new DataOutputStream(bytes));
		assertEquals(64, bytes.size());
		Mat4f back = MatUtil.readMatrix(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), false);
		for (int i = 0; i < 16; i++) {
			assertEquals(i + 1, back.getElement(i / 4, i % 4));
		}
		// affine: 12 values, the last row stays 0 0 0 1
		Mat4f affine = MatUtil.readMatrix(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), true);
		assertEquals(12, affine.getElement(2, 3));
		assertEquals(0, affine.getElement(3, 0));
		assertEquals(1, affine.getElement(3, 3));
	}

	@Test
	void rotationAroundCentre() {
		Mat4d r = MatUtil.rotationAround(new Vector3d(0, 0, 1), Math.PI / 2, new Point3d(1, 1, 0));
		Point3d p = new Point3d(2, 1, 5);
		r.transform(p);
		assertTrue(new Point3d(1, 2, 5).epsilonEquals(p, 1e-9), p.toString());
	}

	@Test
	void parseRowFillsTheFirstEmptyRow() {
		Mat4f m = MatUtil.emptyMatrix();
		MatUtil.parseRow(new String[] { "1", " 2", "3", "4" }, m);
		MatUtil.parseRow(new String[] { "5", "6" }, m);
		assertEquals(4, m.getElement(0, 3));
		assertEquals(6, m.getElement(1, 1));
		assertEquals(0, m.getElement(1, 2));
	}
}
