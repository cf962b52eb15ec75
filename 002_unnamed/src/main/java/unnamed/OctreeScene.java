package unnamed;

import rv3D.NotNull;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import tuples.Matrices.Mat4d;
import tuples.Vectors.Vector3d;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

public class OctreeScene implements Tessellatable {
  public static int maxDepth = 10;

  public static int minDepth = 0;

  public static double splitRatio = 0.5;

  public static double defaultScale = 10;

  public static int maxNodes = 5000000;

  // Init octree size
  public static final double initialSize = 2.0;
  private double size = 1.0;

  @Override
  public double getScale() {
    return size;
  }

  private LegacyDocumentNode root;
  private Project2 context;
  public static final int batchSize = 1000;
  private Map<CloudOctreeNode, Integer> nodes = new ConcurrentHashMap<CloudOctreeNode, Integer>();
  public static final double unitSize = 1;

  @NotNull
  private final Function<SceneBox, CloudOctreeNode> nodeFactory = LegacyDocumentNode.factory();

  public OctreeScene(SceneBox bounds, double scale, Project2 context) {
    this.size = scale;
    this.context = context;
    bounds = Tessellatable.fit(bounds, this.size);
    if (bounds != null) {
      setRoot(createNode(bounds));
    }
  }

  public OctreeScene(List<ItemNode> items, double scale, Project2 context) {
    this.size = scale;
    this.context = context;
    loadItems(items, true);
  }

  @Override
  public CloudOctreeNode createNode(SceneBox bounds) {
    CloudOctreeNode node = nodeFactory.apply(bounds);
    node.attachTo(this);
    nodes.put(node, 0);
    return node;
  }

  /** The cells holding the point, from the root down, each handing out its items; empty outside the root. */
  public List<IndexCell> cellsAt(double x, double y, double z) {
    List<IndexCell> cells = new ArrayList<>();
    List<octree.RvOctreeNode> found = root == null ? null : root.getConcernedNodes(x, y, z);
    if (found != null) {
      for (octree.RvOctreeNode node : found) {
        if (node instanceof CloudOctreeNode) {
          CloudOctreeNode cell = (CloudOctreeNode) node;
          cells.add(action -> new ArrayList<>(cell.items).forEach(action));
        }
      }
    }
    return cells;
  }

  /** Puts the items the tree nodes stand for in the octree (see {@link #addItem}). */
  private void loadItems(List<ItemNode> items, boolean grow) {
    for (ItemNode node : items) {
      if (node.getItem() instanceof ProjectItem item) {
        addItem(item, grow);
      }
    }
  }

  /**
   * Puts the item in the deepest cell holding the centre of its box; without a root, when asked to
   * grow, a root fitting the item's box is made first. False when no cell holds it.
   */
  public boolean addItem(ProjectItem item, boolean grow) {
    SceneBox bounds = item.getBounds();
    if (!SceneBox.isValid(bounds)) {
      return false;
    }
    if (root == null && grow) {
      SceneBox fitted = Tessellatable.fit(bounds, this.size);
      if (fitted != null) {
        setRoot(createNode(fitted));
      }
    }
    tuples.Points.Point3f center = bounds.getCenter();
    List<octree.RvOctreeNode> found = root == null ? null : root.getConcernedNodes(center.x, center.y, center.z);
    if (found != null) {
      for (int i = found.size() - 1; i >= 0; i--) {
        if (found.get(i) instanceof CloudOctreeNode cell) {
          cell.items.add(item);
          return true;
        }
      }
    }
    return false;
  }

  public void addItems(Collection<ProjectItem> items) {
    synchronized (this) {
      // Reset
      if (root != null) {
        root.reset();
      }

      for (ProjectItem item : items) {
        addItem(item, true);
      }
    }
  }

  /**
   * Search the root node for results whose {@link ItemNode} passes the query.
   *
   * @param x          The viewport x-coordinate.
   * @param y          The viewport y-coordinate.
   * @param viewport   The viewport.
   * @param projection The projection from which the search projection is derived.
   * @param query      The selection criterion.
   * @param pixelArea  Passed on to the derived projection.
   * @param modelView  Passed on to the search.
   * @param bbTest     Passed on to the search.
   * @return The list of results that satisfies the query.
   */
  public List<PickResult> query(int x, int y, BaseViewPanel viewport, ViewProjection projection,
      Predicate<ItemNode> query, double pixelArea, Mat4d modelView, boolean bbTest) {
    List<PickResult> resultList = null;
    ViewProjection projection2 = projection.derive(x, y, context, pixelArea);
    List<PickResult> list = root.search(projection2, null, query, modelView, bbTest, maxDepth);

    resultList = list;

    return resultList;

  }

  /**
   * 為每個節點的 SceneBox 生成立方體。
   * 
   * @param group
   */
  public void buildScene(Group group) {
    boolean debug = RuntimeFlags.isEnabled();
    for (Map.Entry<CloudOctreeNode, Integer> entry : nodes.entrySet()) {
      CloudOctreeNode node = entry.getKey();
      SceneBox bounds = node.getBounds();

      if (!SceneBox.isValid(bounds) && debug || !node.isVisible() && debug) {
        continue;
      }

      // Box mesh
      Appearance appearance = new Appearance();
      Shape3D shape = new Shape3D();
      ShapeFactory.attachGeometry(shape, OctreeScene.redGeometry);
      shape.setAppearance(appearance);

      Transform3D transform = new Transform3D();
      transform.setTranslation(new Vector3d(bounds.getCenter()));
      transform.setScale(new Vector3d(bounds.getWidth(), bounds.getHeight(), bounds.getDepth()));

      TransformGroup transformGroup = new TransformGroup();
      transformGroup.setTransform(transform);
      transformGroup.addChild(shape);

      BranchGroup branchGroup = new BranchGroup();
      branchGroup.setCapability(BranchGroup.ALLOW_DETACH);
      branchGroup.addChild(transformGroup);

      group.addChild(branchGroup);
    }

  }

  private static final List<Geometry> whiteGeometry = ShapeFactory.createGeometry(OctreeScene.unitSize, Color.WHITE);
  private static final List<Geometry> redGeometry = ShapeFactory.createGeometry(OctreeScene.unitSize, Color.RED);

  @Override
  public CloudOctreeNode getRoot() {
    return root;
  }

  public CloudOctreeNode setRoot(CloudOctreeNode node) {
    if (node instanceof LegacyDocumentNode) {
      this.root = (LegacyDocumentNode) node;
    } else {
      return null;
    }

    root.setParent((CloudOctreeNode) null);
    root.setFlag((byte) 0x00);

    // 準備
    root.refresh();
    return root;
  }

  /** The project the octree belongs to (see {@link #getContext}). */
  public Project2 getProject() {
    return context;
  }

  @Override
  public Project2 getContext() {
    return context;
  }

  @Override
  public void setContext(Project2 context) {
    this.context = context;
  }
}
