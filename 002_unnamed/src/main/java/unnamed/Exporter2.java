package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Locale;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3f;

/**
 * Reading and writing of the positions of items: as "x y z" text and as three floats in a binary
 * stream, optionally through a transform.
 */
public final class Exporter2 {
	private Exporter2() {
	}

	/** The "x y z" text as a point, moved by the transform when one is given. */
	public static Point3f parse(String text, Mat4d transform) {
		String[] parts = text.trim().split("[\\s,;]+");
		Point3f p = new Point3f(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]),
				parts.length > 2 ? Float.parseFloat(parts[2]) : 0f);
		if (transform != null) {
			transform.transform(p);
		}
		return p;
	}

	public static String format(Point3f p) {
		return String.format(Locale.ROOT, "%s %s %s", p.x, p.y, p.z);
	}

	/** Writes the point (moved by the transform when one is given) as three floats. */
	public static void write(Point3f p, Mat4d transform, DataOutputStream out) throws IOException {
		Point3f q = new Point3f(p);
		if (transform != null) {
			transform.transform(q);
		}
		out.writeFloat(q.x);
		out.writeFloat(q.y);
		out.writeFloat(q.z);
	}

	/** Reads three floats into the point, moved by the transform when one is given. */
	public static void read(DataInputStream in, String format, Mat4d transform, Point3f p) throws IOException {
		p.set(in.readFloat(), in.readFloat(), in.readFloat());
		if (transform != null) {
			transform.transform(p);
		}
	}
}
