/*
 * Each keyword line goes through parseObjectLine, which fills the vertex, normal, texture
 * coordinate and group lists and keeps the current group and material between calls. After
 * parsing, createGeometryData turns these lists into arrays and one indexed mesh. Until it has
 * run, getTabVertex, getTabNormals and getPrimitive return null. Face indices are resolved against
 * the list sizes at the moment the face is read.
 */
package io.obj;

import io.RvLoader;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.jogamp.vecmath.TexCoord2f;

import tuples.Points;
import tuples.Vectors;

import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvBaseOBS;

/**
 * Reads a Wavefront OBJ file: vertices ("v", moved by the user to project matrix), normals
 * ("vn"), texture coordinates ("vt", kept only when textures are allowed), faces ("f", 1-based or
 * negative relative indices), groups ("g", "o") and materials ("usemtl"). Other lines are skipped.
 */
public class RvLoaderOBJ extends RvLoader {

	private final List<Points.Point3d> m_vertices = new ArrayList<>();
	private final List<Vectors.Vector3f> m_normals = new ArrayList<>();
	private final List<TexCoord2f> m_texCoords = new ArrayList<>();
	private final List<RvIndexedGroup> m_groups = new ArrayList<>();
	private RvIndexedGroup m_currentGroup = null;
	private String m_currentMaterial = null;
	private boolean m_bAllowTexture = true;

	private Points.Point3d[] m_tabVertex = null;
	private Vectors.Vector3f[] m_tabNormals = null;
	private RvPrimIndexedMesh m_primitive = null;

	public void setAllowTexture(boolean bAllow) {
		m_bAllowTexture = bAllow;
	}

	/** OBJ files carry no node tree */
	@Override
	public RvBaseOBS getRootNode() {
		return null;
	}

	/** the words of the line after the keyword */
	private static List<String> readLine(StreamTokenizer tokenizer) throws IOException {
		final List<String> words = new ArrayList<>();
		// Reads word tokens until the first other token, which is consumed and not pushed back.
		while (tokenizer.nextToken() == StreamTokenizer.TT_WORD) {
			words.add(tokenizer.sval);
		}
		return words;
	}

	private static float f(List<String> words, int i) {
		// A missing coordinate counts as 0, so "vt 0.5" gives (0.5, 0).
		return i < words.size() ? Float.parseFloat(words.get(i)) : 0f;
	}

	/** 0-based index from an OBJ index, negative ones counting back from the end */
	private static int index(String s, int count) {
		final int i = Integer.parseInt(s);
		// With 10 vertices read so far, "-1" gives 9 (the last one) and "3" gives 2.
		return i < 0 ? count + i : i - 1;
	}

	private RvIndexedGroup currentGroup() {
		// Faces that come before any "g" or "o" line go into a "default" group made on first use.
		if (m_currentGroup == null) {
			m_currentGroup = new RvIndexedGroup("default");
			m_groups.add(m_currentGroup);
		}
		return m_currentGroup;
	}

	@Override
	public int parseObjectLine(StreamTokenizer tokenizer, URL baseUrl) throws IOException {
		final String keyword = tokenizer.sval;
		final List<String> words = readLine(tokenizer);
		switch (keyword) {
		case "v": {
			// A "v" line needs at least three numeric words; fewer throws
			// IndexOutOfBoundsException and text throws NumberFormatException.
			final Points.Point3d p = new Points.Point3d(Double.parseDouble(words.get(0)), Double.parseDouble(words.get(1)),
					Double.parseDouble(words.get(2)));
			if (m_mtxUserToProjMotor != null) {
				m_mtxUserToProjMotor.transform(p);
			}
			m_vertices.add(p);
			break;
		}
		case "vn": {
			final Vectors.Vector3f n = new Vectors.Vector3f(f(words, 0), f(words, 1), f(words, 2));
			if (m_mtxUserToProjMotor != null) {
				// The normal is transformed in double precision, then renormalized because the
				// matrix may scale it; a zero vector is left as is, since normalizing it would
				// give NaN.
				final Vectors.Vector3d nd = new Vectors.Vector3d(n);
				m_mtxUserToProjMotor.transform(nd);
				n.set(nd);
				if (n.lengthSquared() > 0) {
					n.normalize();
				}
			}
			m_normals.add(n);
			break;
		}
		case "vt":
			if (m_bAllowTexture) {
				m_texCoords.add(new TexCoord2f(f(words, 0), f(words, 1)));
			}
			break;
		case "f": {
			final RvIndexedFace face = new RvIndexedFace();
			face.material = m_currentMaterial;
			for (String w : words) {
				// v, v/vt, v//vn or v/vt/vn
				final String[] parts = w.split("/", -1);
				face.addVertexIndex(index(parts[0], m_vertices.size()));
				// Texture indices are dropped when textures are not allowed, because no "vt"
				// entries were stored to match them.
				if (m_bAllowTexture && parts.length > 1 && !parts[1].isEmpty()) {
					face.addTextureCoordinateIndex(index(parts[1], m_texCoords.size()));
				}
				if (parts.length > 2 && !parts[2].isEmpty()) {
					face.addNormalIndex(index(parts[2], m_normals.size()));
				}
			}
			// Faces with fewer than three vertices are dropped. An n-vertex polygon counts as n-2
			// triangles, so a quad adds 2.
			if (face.vertexIndices != null && face.vertexIndices.size() >= 3) {
				currentGroup().addFace(face);
				nbTriangles += face.vertexIndices.size() - 2;
			}
			break;
		}
		case "g":
		case "o": {
			final String name = words.isEmpty() ? "default" : String.join(" ", words);
			// A name line right after an empty group renames that group instead of adding another
			// one with no faces.
			if (m_currentGroup != null && m_currentGroup.faces.isEmpty()) {
				m_currentGroup.setName(name);
			} else {
				m_currentGroup = new RvIndexedGroup(name);
				m_groups.add(m_currentGroup);
			}
			break;
		}
		case "s":
			if (!words.isEmpty()) {
				// "off" or "0" turns smoothing off for the current group; any other word turns it
				// on.
				currentGroup().setSmooth(!"off".equals(words.get(0)) && !"0".equals(words.get(0)));
			}
			break;
		case "usemtl":
			m_currentMaterial = words.isEmpty() ? null : words.get(0);
			break;
		default:
			// comments, mtllib and unsupported statements
			break;
		}
		return 0;
	}

	/**
	 * Builds the vertex and normal arrays and the single primitive holding every group with faces;
	 * bCenterOnRelativeBoundingBox moves the vertices so the bounding box is centred on the origin.
	 */
	@Override
	public void createGeometryData(boolean bCenterOnRelativeBoundingBox) {
		// The midpoint of the min and max corners is subtracted from every vertex. For min (0,0,0)
		// and max (4,2,2), the centre is (2,1,1).
		if (bCenterOnRelativeBoundingBox && !m_vertices.isEmpty()) {
			final Points.Point3d min = new Points.Point3d(m_vertices.get(0));
			final Points.Point3d max = new Points.Point3d(m_vertices.get(0));
			for (Points.Point3d p : m_vertices) {
				min.set(Math.min(min.x, p.x), Math.min(min.y, p.y), Math.min(min.z, p.z));
				max.set(Math.max(max.x, p.x), Math.max(max.y, p.y), Math.max(max.z, p.z));
			}
			min.interpolate(max, 0.5);
			for (Points.Point3d p : m_vertices) {
				p.sub(min);
			}
		}
		nbPoints = m_vertices.size();
		m_tabVertex = m_vertices.toArray(new Points.Point3d[0]);
		// Normals stay null when the file has no "vn" lines.
		m_tabNormals = m_normals.isEmpty() ? null : m_normals.toArray(new Vectors.Vector3f[0]);

		m_primitive = new RvPrimIndexedMesh(null);
		m_primitive.verticesLocal.addAll(m_vertices);
		m_primitive.normalsLocal.addAll(m_normals);
		m_primitive.textureCoordinates.addAll(m_texCoords);
		// Groups without faces, such as one left behind by a trailing "g" line, are left out of
		// the mesh.
		for (RvIndexedGroup g : getGroupsAsList()) {
			m_primitive.indexedGroups.add(g);
		}
		m_primitive.compile();
	}

	/** the groups that hold faces */
	public List<RvIndexedGroup> getGroupsAsList() {
		final List<RvIndexedGroup> groups = new ArrayList<>();
		for (RvIndexedGroup g : m_groups) {
			if (!g.faces.isEmpty()) {
				groups.add(g);
			}
		}
		return groups;
	}

	public Points.Point3d[] getTabVertex() {
		return m_tabVertex;
	}

	public Vectors.Vector3f[] getTabNormals() {
		return m_tabNormals;
	}

	public RvPrimIndexedMesh getPrimitive() {
		return m_primitive;
	}
}
