package io.rvm;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import io.RvLoader;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import notifications.IRvNotifProgress;

import rv3D.Nullable;

import settings.RvColorSettings;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimBox;
import util.model.primitives.RvPrimCircularTorus;
import util.model.primitives.RvPrimCylinder;
import util.model.primitives.RvPrimDish;
import util.model.primitives.RvPrimGenericCone;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimPortionSphere;
import util.model.primitives.RvPrimPyramid;
import util.model.primitives.RvPrimRectangularTorus;
import util.model.primitives.RvPrimSphere;
import util.model.primitives.RvPrimitive;
import util.orga.RvBaseOBS;
import util.orga.RvTransformableOBS;

/**
 * Loader of AVEVA RVM models. A binary file is first turned into the text form by RvmConverter;
 * the text is then read section by section (HEAD, MODL, CNTB ... CNTE, PRIM, COLR, END:). Every
 * CNTB opens a node of the tree, and every PRIM adds a primitive to the open node, placed by its
 * 3x4 matrix and the user to project matrix, with its item, whose creation postProcess completes.
 */
public class RvLoaderRVM extends RvLoader {

	/** a node without primitives and with one leaf child takes the leaf's primitives and items */
	public static boolean SETTING_PULL_UP_ONLY_CHILD = false;
	/** lets the importer strip the folder part that all top node ids share */
	public static boolean s_bEnableNameRelativize = true;
	/** the ATT root is wrapped in a new node named after the file rather than renamed */
	public static final boolean KEEP_ROOT_HEADER_NODE = true;

	/** RVM primitive kinds, by their number in the file */
	public static final int PRIM_PYRAMID = 1, PRIM_BOX = 2, PRIM_RECT_TORUS = 3, PRIM_CIRC_TORUS = 4, PRIM_ELLIPTICAL_DISH = 5,
			PRIM_SPHERICAL_DISH = 6, PRIM_SNOUT = 7, PRIM_CYLINDER = 8, PRIM_SPHERE = 9, PRIM_LINE = 10, PRIM_FACET_GROUP = 11;

	private static final List<String> TAGS = Arrays.asList("HEAD", "MODL", "CNTB", "CNTE", "PRIM", "COLR", "OBST", "INSU", "END:");

	/** primitive kinds to import, all when null */
	public List<Integer> primitiveTypesToImport = null;
	/** [0] all primitives read, [kind] primitives read of that kind */
	public int[] nbPrimPerType = new int[PRIM_FACET_GROUP + 1];

	private final RvAppState m_appState;
	private final RvProject m_project;
	private final boolean m_bOneSingleGroup;
	private final boolean m_bOneSingleGroupPerMesh;
	private final boolean m_bOptimizeMeshes;
	private RvColorSettings m_colorSettings = null;

	private RvTransformableOBS m_nodeRoot = null;
	private RvBaseOBS m_nodeCurrent = null;
	private int m_iPrim = 0;
	private int m_iPrimNonInst = 0;

	public RvLoaderRVM(RvAppState appState, RvProject project, boolean bOneSingleGroup, boolean bOneSingleGroupPerMesh,
			boolean bOptimizeMeshes, @Nullable IRvNotifProgress notif) {
		super(notif);
		m_appState = appState;
		m_project = project;
		m_bOneSingleGroup = bOneSingleGroup;
		m_bOneSingleGroupPerMesh = bOneSingleGroupPerMesh;
		m_bOptimizeMeshes = bOptimizeMeshes;
	}

	public void setColorSettings(RvColorSettings settings) {
		m_colorSettings = settings;
	}

	@Override
	public RvTransformableOBS getRootNode() {
		return m_nodeRoot;
	}

	/** primitives read and kept */
	public int getNbPrim() {
		return m_iPrim;
	}

	/** primitives read but not kept (lines, kinds not asked for, unreadable ones) */
	public int getNbPrimNonInst() {
		return m_iPrimNonInst;
	}

	/**
	 * Node id from a full RVM or ATT name: the name is trimmed, and for a "TYPE /NAME" form only
	 * the "/NAME" part is kept. A null name gives "".
	 */
	public static String postNameNode(String sNameFull) {
		if (sNameFull == null) {
			return "";
		}
		final String s = sNameFull.trim();
		final int iSpace = s.lastIndexOf(' ');
		if (iSpace >= 0 && s.startsWith("/", iSpace + 1)) {
			return s.substring(iSpace + 1);
		}
		return s;
	}

	/**
	 * Opens a node for a CNTB section under parent (the new node is the root when parent is null).
	 * The file position serves as the node's unique id.
	 */
	public static RvBaseOBS processTagInfoCNTB(RvBaseOBS parent, String sName, Points.Point3d position, int filePos,
			boolean bTransformable) {
		final RvBaseOBS node = bTransformable ? new RvTransformableOBS() : new RvBaseOBS();
		node.setId(postNameNode(sName));
		node.setRawName(sName);
		if (bTransformable) {
			((RvTransformableOBS) node).setFullName(sName);
			if (position != null) {
				((RvTransformableOBS) node).setCenter_raw(position.x, position.y, position.z, false);
			}
		}
		node.dataManager().setConfigurationItem("UNIQUE ID", filePos);
		if (parent != null) {
			parent.addChild(node);
		}
		return node;
	}

	/** stores the MODL lines (project, model name) on the node and gives it its unique id */
	public static void processTagInfo_MODL(RvBaseOBS node, String sInfo, int filePos) {
		node.addTextAttribute("MODL", sInfo);
		node.dataManager().setConfigurationItem("UNIQUE ID", filePos);
	}

	/**
	 * True when the first CNTB of the file is placed away from the origin, i.e. the model carries
	 * its own coordinate system. Unreadable files give false.
	 */
	public static boolean hasInternalCS(File f) {
		File text = f;
		try {
			if (isBinary(f)) {
				text = File.createTempFile("rvm", ".txt");
				text.deleteOnExit();
				if (!new RvmConverter().convert(f, text, null)) {
					return false;
				}
			}
			try (BufferedReader reader = new BufferedReader(new FileReader(text))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if ("CNTB".equals(line.trim())) {
						reader.readLine(); // version
						reader.readLine(); // name
						for (String s : reader.readLine().trim().split("\\s+")) {
							if (Double.parseDouble(s) != 0) {
								return true;
							}
						}
						return false;
					}
				}
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		} finally {
			if (text != f) {
				text.delete();
			}
		}
		return false;
	}

	private static boolean isBinary(File f) throws IOException {
		final byte[] header = new byte[16];
		try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
			in.readFully(header);
		}
		return RvmConverter.isBinaryHeader(header);
	}

	/** a binary file is read through its text form */
	@Override
	protected InputStream createInputStream(File file) throws IOException {
		if (!isBinary(file)) {
			return super.createInputStream(file);
		}
		final File text = File.createTempFile("rvm", ".txt");
		text.deleteOnExit();
		if (!new RvmConverter().convert(file, text, m_progressWatcher)) {
			throw new IOException("unable to convert binary RVM " + file);
		}
		return new FileInputStream(text) {
			@Override
			public void close() throws IOException {
				super.close();
				text.delete();
			}
		};
	}

	// ------------------------------------------------------------------------
	// text parsing
	// ------------------------------------------------------------------------

	/** the words of the next line, empty for a blank line */
	private static List<String> readLine(StreamTokenizer tokenizer) throws IOException {
		final List<String> words = new ArrayList<>();
		while (tokenizer.nextToken() == StreamTokenizer.TT_WORD) {
			words.add(tokenizer.sval);
		}
		return words;
	}

	private static double[] readNumbers(StreamTokenizer tokenizer, int count) throws IOException {
		final double[] values = new double[count];
		int i = 0;
		while (i < count) {
			final List<String> words = readLine(tokenizer);
			if (tokenizer.ttype == StreamTokenizer.TT_EOF && words.isEmpty()) {
				throw new IOException("unexpected end of file at line " + tokenizer.lineno());
			}
			for (String w : words) {
				if (i < count) {
					values[i++] = Double.parseDouble(w);
				}
			}
		}
		return values;
	}

	/** lines up to the next section tag, which is left for the main loop */
	private static List<String> readLinesUpToTag(StreamTokenizer tokenizer) throws IOException {
		final List<String> lines = new ArrayList<>();
		while (true) {
			final int ttype = tokenizer.nextToken();
			if (ttype == StreamTokenizer.TT_EOF) {
				return lines;
			}
			if (ttype == StreamTokenizer.TT_WORD && TAGS.contains(tokenizer.sval)) {
				tokenizer.pushBack();
				return lines;
			}
			final StringBuilder sb = new StringBuilder();
			while (tokenizer.ttype == StreamTokenizer.TT_WORD) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(tokenizer.sval);
				tokenizer.nextToken();
			}
			lines.add(sb.toString());
		}
	}

	private RvBaseOBS currentNode() {
		if (m_nodeRoot == null) {
			m_nodeRoot = (RvTransformableOBS) processTagInfoCNTB(null, shortFilenameNoExtension, null, 0, true);
			m_nodeCurrent = m_nodeRoot;
		}
		return m_nodeCurrent;
	}

	@Override
	public int parseObjectLine(StreamTokenizer tokenizer, URL baseUrl) throws IOException {
		final String tag = tokenizer.sval;
		if (!TAGS.contains(tag)) {
			readLine(tokenizer);
			return 0;
		}
		readLine(tokenizer); // rest of the tag line
		final int filePos = tokenizer.lineno();
		switch (tag) {
		case "HEAD":
			readLine(tokenizer); // version
			inputFileVersionId = String.join(" ", readLinesUpToTag(tokenizer));
			break;
		case "MODL": {
			readLine(tokenizer);
			final RvBaseOBS node = currentNode();
			processTagInfo_MODL(node, String.join("\n", readLinesUpToTag(tokenizer)), filePos);
			break;
		}
		case "CNTB": {
			readLine(tokenizer);
			final String sName = String.join(" ", readLine(tokenizer));
			final double[] pos = readNumbers(tokenizer, 3);
			final int iMaterial = (int) readNumbers(tokenizer, 1)[0];
			final Points.Point3d position = new Points.Point3d(pos[0], pos[1], pos[2]);
			if (m_mtxUserToProjMotor != null) {
				m_mtxUserToProjMotor.transform(position);
			}
			m_nodeCurrent = processTagInfoCNTB(currentNode(), sName, position, filePos, true);
			m_nodeCurrent.dataManager().setConfigurationItem("MATERIAL", iMaterial);
			if (m_colorSettings != null) {
				m_nodeCurrent.dataManager().setConfigurationItem("COLOR", m_colorSettings.getColor(iMaterial));
			}
			break;
		}
		case "CNTE":
			readLine(tokenizer);
			if (m_nodeCurrent != null && m_nodeCurrent.parent() != null) {
				m_nodeCurrent = m_nodeCurrent.parent();
			}
			break;
		case "PRIM":
			readLine(tokenizer);
			readPrimitive(tokenizer);
			break;
		default:
			// COLR, OBST, INSU and END: carry nothing this loader keeps
			readLinesUpToTag(tokenizer);
			break;
		}
		return 0;
	}

	private void readPrimitive(StreamTokenizer tokenizer) throws IOException {
		final int kind = (int) readNumbers(tokenizer, 1)[0];
		// 3 rows of 4: rotation and scale, then translation in the last column
		final double[] m = readNumbers(tokenizer, 12);
		readNumbers(tokenizer, 6); // bounding box
		final Matrices.Mat4d mtx = new Matrices.Mat4d(new double[] { m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8], m[9],
				m[10], m[11], 0, 0, 0, 1 });
		if (m_mtxUserToProjMotor != null) {
			mtx.mul(m_mtxUserToProjMotor, new Matrices.Mat4d(mtx));
		}
		RvPrimitive prim = null;
		switch (kind) {
		case PRIM_PYRAMID: {
			final double[] p = readNumbers(tokenizer, 7);
			final RvPrimPyramid pyr = new RvPrimPyramid(null);
			pyr.xBottom = p[0];
			pyr.yBottom = p[1];
			pyr.xTop = p[2];
			pyr.yTop = p[3];
			pyr.xOffset = p[4];
			pyr.yOffset = p[5];
			pyr.height = p[6];
			prim = pyr;
			break;
		}
		case PRIM_BOX: {
			final double[] p = readNumbers(tokenizer, 3);
			final RvPrimBox box = new RvPrimBox(null);
			box.lengthX = p[0];
			box.lengthY = p[1];
			box.lengthZ = p[2];
			prim = box;
			break;
		}
		case PRIM_RECT_TORUS: {
			final double[] p = readNumbers(tokenizer, 4);
			final RvPrimRectangularTorus torus = new RvPrimRectangularTorus(null);
			torus.insideRadius = p[0];
			torus.outsideRadius = p[1];
			torus.height = p[2];
			torus.angle = p[3];
			prim = torus;
			break;
		}
		case PRIM_CIRC_TORUS: {
			// offset: radius of the torus axis, radius: radius of the tube
			final double[] p = readNumbers(tokenizer, 3);
			final RvPrimCircularTorus torus = new RvPrimCircularTorus(null);
			torus.insideRadius = p[0] - p[1];
			torus.outsideRadius = p[0] + p[1];
			torus.angle = p[2];
			prim = torus;
			break;
		}
		case PRIM_ELLIPTICAL_DISH: {
			final double[] p = readNumbers(tokenizer, 2);
			final RvPrimDish dish = new RvPrimDish(null);
			dish.diameter = 2 * p[0];
			dish.height = p[1];
			prim = dish;
			break;
		}
		case PRIM_SPHERICAL_DISH: {
			final double[] p = readNumbers(tokenizer, 2);
			final RvPrimPortionSphere dish = new RvPrimPortionSphere(null);
			dish.diameter = 2 * p[0];
			dish.height = p[1];
			prim = dish;
			break;
		}
		case PRIM_SNOUT: {
			final double[] p = readNumbers(tokenizer, 9);
			final RvPrimGenericCone cone = new RvPrimGenericCone(null);
			cone.bottomDiameter = 2 * p[0];
			cone.topDiameter = 2 * p[1];
			cone.height = p[2];
			cone.xOffset = p[3];
			cone.yOffset = p[4];
			cone.xBottomShear = p[5];
			cone.yBottomShear = p[6];
			cone.xTopShear = p[7];
			cone.yTopShear = p[8];
			prim = cone;
			break;
		}
		case PRIM_CYLINDER: {
			final double[] p = readNumbers(tokenizer, 2);
			final RvPrimCylinder cyl = new RvPrimCylinder(null);
			cyl.diameter = 2 * p[0];
			cyl.height = p[1];
			prim = cyl;
			break;
		}
		case PRIM_SPHERE: {
			final RvPrimSphere sphere = new RvPrimSphere(null);
			sphere.diameter = readNumbers(tokenizer, 1)[0];
			prim = sphere;
			break;
		}
		case PRIM_LINE:
			readNumbers(tokenizer, 2);
			break;
		case PRIM_FACET_GROUP:
			prim = readFacetGroup(tokenizer);
			break;
		default:
			// unknown kind: the converter wrote a marker line after matrix and box
			readLinesUpToTag(tokenizer);
			break;
		}
		if (kind > 0 && kind < nbPrimPerType.length) {
			nbPrimPerType[kind]++;
		}
		nbPrimPerType[0]++;
		if (prim == null || (primitiveTypesToImport != null && !primitiveTypesToImport.contains(kind))) {
			m_iPrimNonInst++;
			return;
		}
		prim.setTransformationMatrix(mtx);
		final RvBaseOBS node = m_bOneSingleGroup ? currentNode().root() : currentNode();
		prim.setOBS(node);
		if (node.getPrimitives() == null) {
			node.setPrimitives(new ArrayList<>());
		}
		node.getPrimitives().add(prim);
		m_iPrim++;
		// the item is made now and completed by postProcess, once ATT data may have been merged
		final RvDEItem item = prim.createDEItem(true, m_appState, m_project, false, m_bOptimizeMeshes);
		if (item != null) {
			if (node.getItems() == null) {
				node.setItems(new ArrayList<>());
			}
			node.getItems().add(item);
		}
	}

	/**
	 * Polygons of contours of vertices (position then normal); each polygon's outer contour gives
	 * one face, holes are left out. With one group per mesh all faces go in one indexed group,
	 * otherwise each polygon has its own.
	 */
	private RvPrimIndexedMesh readFacetGroup(StreamTokenizer tokenizer) throws IOException {
		final RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		RvIndexedGroup group = null;
		final int nbPolygons = (int) readNumbers(tokenizer, 1)[0];
		for (int i = 0; i < nbPolygons; i++) {
			if (group == null || !m_bOneSingleGroupPerMesh) {
				group = new RvIndexedGroup("polygon " + i);
				mesh.indexedGroups.add(group);
			}
			final int nbContours = (int) readNumbers(tokenizer, 1)[0];
			for (int c = 0; c < nbContours; c++) {
				final int nbVertices = (int) readNumbers(tokenizer, 1)[0];
				final RvIndexedFace face = new RvIndexedFace();
				for (int v = 0; v < nbVertices; v++) {
					final double[] p = readNumbers(tokenizer, 6);
					if (c > 0) {
						continue;
					}
					mesh.verticesLocal.add(new Points.Point3d(p[0], p[1], p[2]));
					mesh.normalsLocal.add(new Vectors.Vector3f((float) p[3], (float) p[4], (float) p[5]));
					face.addVertexIndex(mesh.verticesLocal.size() - 1);
					face.addNormalIndex(mesh.normalsLocal.size() - 1);
				}
				if (c == 0 && nbVertices >= 3) {
					group.addFace(face);
				}
			}
		}
		return mesh.compile() ? mesh : null;
	}

	// ------------------------------------------------------------------------
	// post processing
	// ------------------------------------------------------------------------

	/**
	 * Completes the creation of the items of every node, on the given executor; the future tells
	 * whether all went well.
	 */
	public Future<Boolean> postProcess(RvBaseOBS nodeRoot, ExecutorService executor) {
		return executor.submit(() -> {
			if (nodeRoot == null) {
				return false;
			}
			boolean bOk = true;
			for (RvBaseOBS node : nodeRoot.allChildrenFlatList(true)) {
				if (SETTING_PULL_UP_ONLY_CHILD) {
					pullUpOnlyChild(node);
				}
				if (node.getItems() == null) {
					continue;
				}
				for (RvDEItem item : node.getItems()) {
					try {
						item.doneCreating_DUM();
					} catch (Exception e) {
						bOk = false;
						Rvlog.logger.error("RVM: cannot complete item of " + node.printPath() + ": " + e.getMessage());
					}
				}
			}
			return bOk;
		});
	}

	private static void pullUpOnlyChild(RvBaseOBS node) {
		if (node.getPrimitives() != null || !node.hasUniqueChild()) {
			return;
		}
		final RvBaseOBS child = node.getChild(0);
		if (child.hasChildren() || child.getPrimitives() == null) {
			return;
		}
		node.setPrimitives(child.getPrimitives());
		node.setItems(child.getItems());
		child.setPrimitives(null);
		child.setItems(null);
		node.removeChild(child);
	}
}
