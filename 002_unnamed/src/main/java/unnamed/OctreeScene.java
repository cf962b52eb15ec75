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
  private Document2 context;
  public static final int batchSize = 1000;
  private Map<DocumentNode, Integer> nodes = new ConcurrentHashMap<DocumentNode, Integer>();
  public static final double unitSize = 1;

  @NotNull
  private final Function<Bounds2, DocumentNode> nodeFactory = LegacyDocumentNode.factory();

  public OctreeScene(Bounds2 bounds, double scale, Document2 context) {
    this.size = scale;
    this.context = context;
    bounds = Tessellatable.fit(bounds, this.size);
    if (bounds != null) {
      setRoot(createNode(bounds));
    }
  }

  public OctreeScene(List<ItemNode> items, double scale, Document2 context) {
    this.size = scale;
    this.context = context;
    loadItems(items, true);
  }

  @Override
  public DocumentNode createNode(Bounds2 bounds) {
    DocumentNode node = nodeFactory.apply(bounds);
    node.attachTo(this);
    nodes.put(node, 0);
    return node;
  }

  /** The cells holding the point, from the root down, each handing out its items; empty outside the root. */
  public List<Container> cellsAt(double x, double y, double z) {
    List<Container> cells = new ArrayList<>();
    List<octree.RvOctreeNode> found = root == null ? null : root.getConcernedNodes(x, y, z);
    if (found != null) {
      for (octree.RvOctreeNode node : found) {
        if (node instanceof Container2) {
          Container2 cell = (Container2) node;
          cells.add(action -> new ArrayList<>(cell.items).forEach(action));
        }
      }
    }
    return cells;
  }

  public void addItems(Collection<Item3> items) {
    synchronized (this) {
      // Reset
      root.reset();

      for (Item3 item : items) {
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
  public List<SearchResult> query(int x, int y, BaseViewPanel viewport, ViewProjection projection,
      Predicate<ItemNode> query, double pixelArea, Mat4d modelView, boolean bbTest) {
    List<SearchResult> resultList = null;
    ViewProjection projection2 = projection.derive(x, y, context, pixelArea);
    List<SearchResult> list = root.search(projection2, null, query, modelView, bbTest, maxDepth);

    resultList = list;

    return resultList;

  }

  /**
   * 為每個節點的 Bounds2 生成立方體。
   * 
   * @param group
   */
  public void buildScene(Group group) {
    boolean debug = Flags.isCleared();
    for (Map.Entry<DocumentNode, Integer> entry : nodes.entrySet()) {
      DocumentNode node = entry.getKey();
      Bounds2 bounds = node.getBounds();

      if (!Bounds2.isValid(bounds) && debug || !node.isVisible() && debug) {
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
  public DocumentNode getRoot() {
    return root;
  }

  @Override
  public DocumentNode setRoot(DocumentNode node) {
    if (node instanceof LegacyDocumentNode) {
      this.root = (LegacyDocumentNode) node;
    } else {
      return null;
    }

    root.setParent((DocumentNode) null);
    root.setMask((byte) 0x00);

    // 準備
    root.prepare();
    return root;
  }

  @Override
  public Document2 getContext() {
    return context;
  }

  @Override
  public void setContext(Document2 context) {
    this.context = context;
  }
}
