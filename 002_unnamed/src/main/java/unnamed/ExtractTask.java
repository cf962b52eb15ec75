package unnamed;

import rv3D.NotNull;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.filter.FilterRule;
import app.group.RvGroupStructureNode;
import util.gen.RvUtil;

import tuples.Point3;
import tuples.Points.Point2d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

class ExtractTask extends Task {
  private double threshold = 0.1, tolerance = 0.05;
  private int minCount = 8;
  private double ratio = 0.2;
  private int maxDistance = 300;
  private double step = 0.01;
  private int minLength = 1;
  private int minGap = 1;
  private double angle = GeometryUtil.toRadians(4.0F);
  private double cosAngle = Math.cos(angle);
  private CheckboxTree host;

  ExtractTask(final CellPanel host) {
    super(host);
  }

  @Override
  public Integer doInBackground() {
    super.doInBackground();

    final CellPanel panel = getPanel();
    final boolean stopped = WindowController.isStopped();
    CellPanel.begin(panel, Messages.format(S_STR[0], new Object[0]), 0.0);
    if (panel != null) panel.setCancelable(false);

    int progress = 0;

    getReporter().progress(progress);
    final Project2 project = SessionContext.getProject();
    if (project == null) {
      CellPanel.end(panel);
      return null;
    }
    if (project.getLevel() != null && project.getLevel().getStore() instanceof CheckboxTree host && ! stopped) {
      this.host = host;
      final MapFile image = host.getMapFile();
      if (image == null) {
        CellPanel.end(panel);
        return null;
      }
      if (!SceneBox.isValid(image.getBounds(true))) {
        CellPanel.end(panel);
        return null;
      }
      final List<Ray> rays
          = Clusterer.findRays(image.getProject(), host, ratio, maxDistance,
              step, minLength, minGap, panel, 90d);
      if (CollectionUtil.isEmpty(rays)) {
        CellPanel.end(panel);
        return null;
      }
      Log.Logger2.debug(S_STR[1] + rays.size());
      final Map<AxisFrame, List<Ray>> frameMap
          = Clusterer.groupByFrame(rays, tolerance, minCount, true);
      Log.Logger2.debug(S_STR[2] + frameMap.size());
      for (final Map.Entry<AxisFrame, List<Ray>> entry: frameMap.entrySet()) {
        buildOverlay(entry.getKey(), entry.getValue());
      }
      getReporter().progress(Math.min(progress, 100));
    }
    CellPanel.end(panel);
    return null;
  }

  private BoxShape buildOverlay(
      @NotNull final AxisFrame frame, @NotNull final List<Ray> raySegments) {
    final boolean stopped = WindowController.isStopped();
    final BoundingCircle rayBounds = new BoundingCircle();
    // when stopped, the first element is taken without checking that one exists
    final Iterator<Ray> rayIterator = raySegments.iterator();
    boolean checkNext = !stopped;
    while (true) {
      if (checkNext && !rayIterator.hasNext()) break;
      final Ray s = rayIterator.next();
      rayBounds.include(frame.projectX((Point3) s.origin), frame.projectY(s.origin));
      checkNext = true;
    }

    final MapFile image = host.getMapFile();
    rayBounds.inflate(image.scaledLength(minLength));
    final Project2 project = image.getProject();
    final RvDEItemGroup modelDocument = project.getDE().getActiveGroup(true);
    final Point2d corner1 = rayBounds.getMin(), corner2 = rayBounds.getMax();
    final double depth = 0.05;
    final BoxShape shape = new BoxShape(null, project);
    shape.setExtents(frame,
        corner1.x, corner1.y, -depth, corner2.x, corner2.y, depth);
    shape.doneCreating_DUM();
    final List<Constraint> items = new ArrayList<>();
    items.add(new FilterRule(new ShapeRegion(shape.asShape()), project));
    final List<CloudPoint> items2
        = host.query(new QueryBuilder().setSource(null).setItems(items)
            .setExtraItems(null).setFilter(null).setDepth(1).setTarget(null, 0)
            .setMapper((Function<CloudPoint, CloudPoint>) ParsedRecord::new).setMapping(null),
        0, 3);
    if (CollectionUtil.isEmpty(items2))
      return null;
    final Vector3d origin = frame.axisZ_double();
    String key = RvUtil.getVectorDescription(
        project.getCopyDataToCommon(origin, true), 0);
    RvGroupStructureNode cache = project.getGroupStructure().getFirstGroupNodeByName(key, false);
    if (null == cache) {
      cache = RvGroupStructureNode.createGroup(RvAppState.getCurrent(),
          key, modelDocument.getGroupStructureNode(), true, true, new Date());
    }
    final int rank = (int) (100
        * GeometryUtil.dot(GeometryUtil.vectorOf(new Point3f(), frame.origin()), origin));
    final BoundingCircle domain = new BoundingCircle();
    final Iterator<CloudPoint> itemIterator = items2.iterator();
    checkNext = !stopped;
    while (true) {
      if (checkNext && !itemIterator.hasNext()) break;
      final CloudPoint ai = itemIterator.next();
      domain.include(frame.projectX((Point3) ai.getLocation()),
          frame.projectY(ai.getLocation()));
      checkNext = true;
    }
    if (BoundingCircle.hasPoints(domain)) {
      final BoxShape domainBox = new BoxShape(null, project);
      domainBox.setExtents(frame,
          domain.getMin().x, domain.getMin().y, -depth,
          domain.getMax().x, domain.getMax().y, depth);
      domainBox.doneCreating_DUM();
      domainBox.setName(rank + S_STR[3], false);
      domainBox.introduceToDE(cache.getItemGroup(), null, true, false, false, true);
      return domainBox;
    }
    return null;
  }

  private static final String[] S_STR;

  // decodes the string table from two packed sources, each with its own xor base
  static {
    final String[] strings = new String[4];
    int i = 0;
    String packed = "";
    int len = packed.length();
    char offset = '\u000f';
    int pos = -1;
    int base = 48;
    boolean last = false;
    while (true) {
      final char[] chars = packed.substring(++pos, pos + offset).toCharArray();
      int index = 0;
      do {
        final int key;
        switch (index % 7) {
        case 0:
          key = 121;
          break;
        case 1:
          key = 38;
          break;
        case 2:
          key = 80;
          break;
        case 3:
          key = 8;
          break;
        case 4:
          key = 118;
          break;
        case 5:
          key = 91;
          break;
        default:
          key = 72;
          break;
        }
        chars[index] = (char) (chars[index] ^ (base ^ key));
        index += 1;
      } while (index < chars.length);
      strings[i++] = new String(chars).intern();
      if ((pos += offset) < len) {
        offset = packed.charAt(pos);
        continue;
      }
      if (last) break;
      packed = "";
      len = packed.length();
      offset = '\u0011';
      pos = -1;
      base = 119;
      last = true;
    }
    S_STR = strings;
  }
}
