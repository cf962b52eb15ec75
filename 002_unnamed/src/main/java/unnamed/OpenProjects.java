package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.w3c.dom.Element;

import app.project.RvProjectManager;
import io.project.IRvProject;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

/**
 * The open projects as the windows see them, over the project manager: the main and active project, the
 * projects and their stations, and the transforms that carry points and vectors from one project's data
 * system to another's (a null project stands for the common system).
 */
public class OpenProjects {

	private static final OpenProjects instance = new OpenProjects();

	private final List<Object> registered = new CopyOnWriteArrayList<>();

	public static OpenProjects getInstance() {
		return instance;
	}

	public static OpenProjects current() {
		return instance;
	}

	public static OpenProjects instance() {
		return instance;
	}

	public static OpenProjects getContext() {
		return instance;
	}

	private static RvProjectManager manager() {
		return RvProjectManager.getCurrent();
	}

	/** Records a window or table of the application. */
	public void register(Object object) {
		if (object != null && !registered.contains(object)) {
			registered.add(object);
		}
	}

	public void registerTable(Object table) {
		register(table);
	}

	// Projects

	/** The main project (the first one opened). */
	public IRvProject getProject() {
		return manager().getMainProject();
	}

	/** The coordinate systems of all open projects (trihedra among them), duplicates left out if asked. */
	public List<util.geom.IRvCoordinateSystem> getOpenElements(boolean avoidDuplicates) {
		return manager().getAllProjectCoordinateSystems(avoidDuplicates);
	}

	public ProjectInfo2 getProjectInfo() {
		IRvProject p = getProject();
		return p instanceof ProjectInfo2 ? (ProjectInfo2) p : null;
	}

	public ProjectInfo2 projectInfo() {
		return getProjectInfo();
	}

	public ProjectInfo2 getCurrentProject() {
		return getProjectInfo();
	}

	/** The main project (001 RvProjectManager.getMainProject). */
	public ProjectInfo2 activeProject() {
		return getProjectInfo();
	}

	public ProjectInfo2 getActiveProject() {
		return activeProject();
	}

	public ProjectCoordinates getConfig() {
		IRvProject p = getProject();
		return p instanceof ProjectCoordinates ? (ProjectCoordinates) p : null;
	}

	public List<IRvProject> getProjects() {
		return manager().getProjects();
	}

	/** The projects loaded ({@code loaded} true) or not. */
	public List<IRvProject> projects(boolean loaded) {
		return manager().getProjects(loaded);
	}

	public List<ProjectInfo2> getProjectInfos() {
		return manager().getProjects(ProjectInfo2.class);
	}

	/** The first open project of {@code type}, or null. */
	public <T extends IRvProject> T find(Class<T> type) {
		List<T> list = manager().getProjects(type);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The project that {@code object} belongs to, as a {@code type}, or null. */
	public static <T extends IRvProject> T load(Object object, Class<T> type) {
		return RvProjectManager.getRelatedProject(object, type);
	}

	/** The project that {@code object} belongs to, or null. */
	public static ProjectInfo2 findProject(Object object) {
		IRvProject p = RvProjectManager.getRelatedProject(object);
		return p instanceof ProjectInfo2 ? (ProjectInfo2) p : null;
	}

	/** Whether {@code object} belongs to the same project as {@code project} (001 belongToTheSameProject). */
	public static boolean accepts(Object object, IRvProject project) {
		return RvProjectManager.belongToTheSameProject(object, project);
	}

	public boolean isCompatible(IRvProject project, Object object) {
		return accepts(object, project);
	}

	/** Whether a site is open (001 RvProjectManager.isSiteMode). */
	public static boolean isDebug() {
		return RvProjectManager.isSiteMode();
	}

	/** The stations of the open projects ({@code withUhd}: the high-resolution ones too). */
	public List<Object> stations(boolean withUhd) {
		return new ArrayList<>(manager().getAllLocatorsFlatList(withUhd));
	}

	/** Whether a site is open (001 RvProjectManager.isSiteMode). */
	public static boolean hasForeignStations() {
		return RvProjectManager.isSiteMode();
	}

	/** The folder of the main project, else the user's home folder. */
	public String getHome() {
		IRvProject p = getProject();
		return p != null && p.getPath() != null ? p.getPath().toString() : System.getProperty("user.home");
	}

	// Transforms between projects

	/** The matrix from {@code from}'s data system to {@code to}'s; null stands for identity. */
	public static Mat4d transformBetween(IRvProject from, IRvProject to) {
		return RvProjectManager.getTransitionMatrix(from, to);
	}

	public static Mat4d matrixFor(IRvProject from, IRvProject to) {
		return transformBetween(from, to);
	}

	public Mat4d findTransform(IRvProject from, IRvProject to) {
		return transformBetween(from, to);
	}

	public Mat4d getTransform(IRvProject from, IRvProject to) {
		return transformBetween(from, to);
	}

	public Mat4d computeFor(IRvProject from, IRvProject to) {
		return transformBetween(from, to);
	}

	/** {@code p} carried from {@code from}'s data system to {@code to}'s, as a new point. */
	public static Point3d resolve(Point3d p, IRvProject from, IRvProject to) {
		return p == null ? null : RvProjectManager.getPoint(p, from, to);
	}

	public static Vector3d resolve(Vector3d v, IRvProject from, IRvProject to) {
		return v == null ? null : RvProjectManager.getVector(v, from, to);
	}

	public static Point3f resolve(Point3f p, IRvProject from, IRvProject to) {
		return p == null ? null : RvProjectManager.getPoint(p, from, to);
	}

	public static Point3d resolveFor(Point3d p, IRvProject from, IRvProject to) {
		return resolve(p, from, to);
	}

	public static Point3f resolveFor(Point3f p, IRvProject from, IRvProject to) {
		return resolve(p, from, to);
	}

	public static Point3d convertPoint(Point3d p, IRvProject from, IRvProject to) {
		return resolve(p, from, to);
	}

	public static Point3d transformPoint(Point3d p, IRvProject from, IRvProject to) {
		return resolve(p, from, to);
	}

	public static Vector3d transformVector(Vector3d v, IRvProject from, IRvProject to) {
		return resolve(v, from, to);
	}

	// Data sets saved with a document panel

	private static final String NODE_ATTRIBUTE = "node";

	/** Writes which data set is shown into the element: its name (nothing for none). */
	public void saveNode(Element element, DataSet node) {
		if (element != null && node != null && node.getName() != null) {
			element.setAttribute(NODE_ATTRIBUTE, node.getName());
		}
	}

	/** The data set of the current project named in the element (see saveNode); null if none is. */
	public DataSet parseNode(Element element) {
		String name = element == null ? "" : element.getAttribute(NODE_ATTRIBUTE);
		ProjectInfo2 project = getCurrentProject();
		ConflictChecker checker = project == null ? null : project.getConflictChecker();
		return name.isEmpty() || checker == null ? null : findNode(checker.getDataRoot(), name);
	}

	private static DataSet findNode(DataSet node, String name) {
		if (node == null || name.equals(node.getName())) {
			return node;
		}
		for (DataSet child : node.getChildren()) {
			DataSet found = findNode(child, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The settings profile of the open projects: the catalog of the project opened last (null when none is open). */
	public DocumentCatalog getProfile() {
		return DocumentCatalog.instance();
	}

	/** The matrix from {@code project}'s data system to that of {@code frame} (null stands for identity). */
	public static Mat4d resolveMatrix(IRvProject project, IRvProject frame) {
		return transformBetween(project, frame);
	}

	/** Records the listener and has it told of each change of the views (those of the current state). */
	public void addListener(ViewListener listener) {
		register(listener);
		ApplicationState settings = ApplicationState.getInstance();
		if (settings != null) {
			settings.register(listener);
		}
	}

	/** Lets a view follow the changes of the group structures of the projects (001 addGroupStructureListener). */
	public void addObserver(ViewObserver observer) {
		manager().addGroupStructureListener(observer);
	}

	/** Saves the site structure of the project as a task, its notice titled by the text (001 saveSiteTask). */
	public void exportTo(Project2 project, LocalizedMessage text) {
		manager().saveSiteTask(project, text);
	}

	/** Publishes the project as a task (001 publishTask). */
	public void scan(Project2 project) {
		manager().publishTask(project);
	}
}
