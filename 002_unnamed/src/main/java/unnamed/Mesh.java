package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jogamp.vecmath.TexCoord2f;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3f;
import util.orga.RvMessageManager;

/**
 * An indexed mesh: vertices (local frame) with optional texture coordinates and normals, and paths
 * (groups) of faces, each face a list of indices into the vertices; placed by its transform.
 */
public class Mesh {
	/** The groups of faces. */
	public List<MeshGroup> paths = new ArrayList<>();
	/** The vertices, in the local frame of the mesh, indexed by the faces. */
	public Point3d[] vertices;
	public TexCoord2f[] texCoords = null;
	/** Normals, in the local frame. */
	public Vector3f[] axes = null;
	private Mat4d transform = new Mat4d();
	private final RvMessageManager messages;

	public Mesh(RvMessageManager messages) {
		this.messages = messages;
		transform.setIdentity();
	}

	public void setTransform(Mat4d transform) {
		this.transform = transform;
	}

	/** Moves the mesh by the matrix, applied after its present transform. */
	public void transform(Mat4d m) {
		Mat4d moved = new Mat4d(m);
		moved.mul(transform);
		transform = moved;
	}

	/** A mesh has vertices and faces to draw. */
	public boolean isValid() {
		return vertices != null && vertices.length > 0 && paths != null && !paths.isEmpty();
	}

	/**
	 * Completes the mesh once its vertices and faces are filled in. The arrays are filled directly here, so
	 * nothing is left to build: true when the mesh is empty or has the three vertices a face needs.
	 */
	public boolean finish() {
		return vertices == null || vertices.length >= 3;
	}

	/** The options the mesh was built with. */
	private final List<ModuleOption> options = new ArrayList<>();

	public List<ModuleOption> getOptions() {
		return options;
	}

	/** Readies the mesh to be kept in an item: the groups left without faces are dropped. */
	public void prepare() {
		if (paths != null) {
			paths.removeIf(p -> p == null || p.items == null || p.items.isEmpty());
		}
	}

	/** An item holding the mesh and its options, for the project; marked changed when asked to. */
	public ProjectItem createItem(Project2 project, boolean markDirty) {
		TickConfig item = new TickConfig(ApplicationState.getInstance(), project);
		item.setOptions(options);
		item.setMesh(this, markDirty);
		return item;
	}

	/**
	 * Writes each group of faces to its own CSV file in the folder (a line per face corner: face number and
	 * world coordinates), and gives by group name the sections that build the group's item; null when a file
	 * cannot be written.
	 */
	public Map<String, List<Effect>> exportGroups(Path folder) {
		Map<String, List<Effect>> groups = new LinkedHashMap<>();
		Map<String, Integer> faces = new LinkedHashMap<>();
		if (paths == null) {
			return groups;
		}
		for (MeshGroup path : paths) {
			List<String> lines = new ArrayList<>();
			Integer first = faces.get(path.name);
			int face = first != null ? first : 0;
			for (Step step : path.items) {
				for (int index : step.firstIndices != null ? step.firstIndices : new ArrayList<Integer>()) {
					Point3d p = new Point3d(vertices[index]);
					transform.transform(p);
					lines.add(face + ";" + p.x + ";" + p.y + ";" + p.z);
				}
				face++;
			}
			try {
				faces.put(path.name, face);
				Files.write(folder.resolve(path.name + ".csv"), lines,
						first != null ? new StandardOpenOption[] { StandardOpenOption.APPEND } : new StandardOpenOption[0]);
			} catch (IOException e) {
				return null;
			}
			Mesh part = new Mesh(messages);
			part.vertices = vertices;
			part.texCoords = texCoords;
			part.axes = axes;
			part.transform = new Mat4d(transform);
			part.paths.add(path);
			part.options.addAll(options);
			groups.computeIfAbsent(path.name, k -> new ArrayList<>()).add(new Effect(path.name) {
				@Override
				protected ProjectItem build(boolean xmlTrace, ApplicationState settings, Project2 project, boolean interactive, boolean register) {
					ProjectItem item = part.createItem(project, true);
					item.setName(name, false);
					return item;
				}
			});
		}
		return groups;
	}
}
