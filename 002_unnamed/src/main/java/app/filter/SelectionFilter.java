package app.filter;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;

import rv3D.NotNull;
import rv3D.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.util.Pair;

import unnamed.MatUtil;
import unnamed.SceneBox;
import unnamed.BoundingBox;
import unnamed.CollectionUtil;
import unnamed.BaseItem;
import unnamed.CloudPoint;
import unnamed.Element;
import unnamed.Log;
import unnamed.FilterBase;
import unnamed.Constraint;
import unnamed.TabSpec;
import unnamed.PovPanel;
import unnamed.RegionOperation;
import unnamed.ChangeType;
import unnamed.ChangeCategory;
import unnamed.Containment;
import unnamed.Region;
import unnamed.OctreeScene;
import unnamed.ClippingItem;
import unnamed.TransformNode;
import unnamed.Project2;
import unnamed.ProjectItem;
import unnamed.StructureChangeEvent;
import unnamed.OpenProjects;
import unnamed.WorkspaceEvent;
import unnamed.ProjectInfo2;
import unnamed.PickOptions;
import demolition.RvClippingManager.ClippingState;

/**
 * Holds isolate and exclude rules and combines them into predicates.
 */
public class SelectionFilter extends FilterBase {
  
  public static final Predicate<CloudPoint> ACCEPT_ALL = cloud -> true;
  public static final Predicate<CloudPoint> REJECT_ALL = cloud -> false;
  
  private RegionOperation mode = RegionOperation.UNION;
  
  public SelectionFilter() {
    initialize();
  }
  
  /**
   * Gets Boolean operation type.
   * @return Boolean operation type
   */
  public RegionOperation getMode() {
    return mode;
  }
  
  /**
   * Sets Boolean operation type.
   * @param mode Boolean operation type
   */
  public void setMode(RegionOperation mode) {
    this.mode = mode;
    notifyChange(getItems(), ChangeCategory.MODIFY);
  }
  
  public static final float DEFAULT_FACTOR = 0.3f;
  
  /**
   * Sets filter mode of rule; a null mode is treated as NONE.
   * @param rule rule to be changed
   * @param filterMode new filter mode
   * @return false if rule is null
   */
  public boolean applyMode(@Nullable FilterRule rule, @Nullable ClippingState filterMode) {
    if (rule == null) return false;
    if (filterMode == null) filterMode = ClippingState.NONE;
    rule.setFilterMode(filterMode);
    if (contains(rule)) {
      notifyChange(getItems(), ChangeCategory.MODIFY);
      notifyRuleChange(rule, getItems());
    }
    return true;
  }
  
  @Override
  protected void onChange(@NotNull List<? extends Constraint> items, ChangeType type) {
    final List<Constraint> changed = new ArrayList<>();
    boolean update = false;
    for (Constraint rule : items) {
      switch (type) {
      case RECALCULATE_SHAPE:
        changed.add(rule);
        update = true;
        break;
      default:
        break;
      }
    }
    if (!CollectionUtil.isEmpty(changed)) {
      notifyChange(changed, ChangeCategory.MODIFY);
    }
    if (update) refreshItems(getItems());
  }
  
  @Override
  public boolean canRemove(List<Constraint> items) {
    return false;
  }
    
  @Override
  public void onEvent(WorkspaceEvent event) {
    super.onEvent(event);
    switch (event.getKind()) {
    default:
      break;
    }
  } 
  
  @Override
  public void onEvent(StructureChangeEvent event) {
    super.onEvent(event);
    try {
      switch (event.getKind()) {
      default:
        break;
      }
    } catch (Exception ex) { 
      Log.Logger2.error(labels[0]);
      Log.Logger2.error(Log.format(ex));
    }
  }
  
  /**
   * Rejects every panel.
   * @param panel ignored
   * @param strict ignored
   * @return always false
   */
  @Override
  protected boolean accepts(PovPanel panel, boolean strict) {
    return false;
  }
  
  @Override
  public String getTitleLabel() {
    return labels[2];
  }
  
  /**
   * Adds region to filter
   * @param region added region
   * @return true if region was not present 
   */
  public boolean addItem(@NotNull Region region, @NotNull ProjectInfo2 creator) {
    return addRule(new FilterRule(region, creator));
  }
  
  /**
   * Adds region to filter
   * @param region added region
   * @return true if region was not present 
   */
  public boolean addItem(@NotNull Region region, @NotNull ProjectInfo2 creator, ClippingState filterMode) {
    return addRule(new FilterRule(region, creator, filterMode));
  }
  
  @Override
  public List<Constraint> getItems() {
    return items;
  }
  
  
  public List<Constraint> itemsWithMode(ClippingState filterMode) {
    final List<Constraint> items = getItems();
    List<Constraint> result = new ArrayList<>(items.size());
    for (Constraint item : items) {
      if (item instanceof FilterRule && ((FilterRule)item).filterMode == filterMode
      || item instanceof AsIsRule && filterMode != ClippingState.ISOLATE) {
        result.add(item);
      }
    }
    return result;
  }
  
  public int countIsolated() {
    return itemsWithMode(ClippingState.ISOLATE).size();
  }
  public int countExcluded() {
    return itemsWithMode(ClippingState.EXCLUDE).size();
  }

  public List<Constraint> excludedItems() {
    return itemsWithMode(ClippingState.EXCLUDE);
  }

  public List<Constraint> isolatedItems() {
    return itemsWithMode(ClippingState.ISOLATE);
  }
  
  @Override
  public String getSummaryLabel() {
    return labels[4];
  }
  
  @Override
  public String getModeLabel() {
    return labels[3];
  }
  
  @Override
  public String getNameLabel() {
    return labels[1];
  }

  /**
   * Adds item to filter
   * @param cloud added item
   * @return true if item was added
   */
  @Override
  public boolean tryAdd(ProjectItem cloud) {
    if (isAccepted(cloud) && !containsRegion((Region)cloud)) return addRule(new FilterRule(cloud, ((Region)cloud).getFilterMode()), true);
    return false;
  }

  public Predicate<CloudPoint> toPredicate() {
    return combinePredicates(getItems(), getMode(), null, null, null);
  }
  
  public Predicate<CloudPoint> toPredicate(Predicate<CloudPoint> base, SceneBox bounds, Project2 project) {
    return combinePredicates(getItems(), getMode(), base, bounds, project);
  }
  
  @Override
  public TabSpec getTabSpec() {
    return null;
  }
  
  public boolean isExcluded(Region item) {    
    final Constraint itemrule = findConstraint(item);
    return (itemrule instanceof FilterRule)? !((FilterRule)itemrule).isIsolated() : false;
  }
  
  public boolean isIncluded(Region item) {    
    final Constraint itemrule = findConstraint(item);
    return (itemrule instanceof FilterRule)? ((FilterRule)itemrule).isIsolated() : false;
  }
  
  public static Predicate<CloudPoint> combinePredicates(List<Constraint> constraints, RegionOperation mode, Predicate<CloudPoint> base) {
    return combinePredicates(constraints, mode, base, null, null);
  }
  
  public static Predicate<CloudPoint> combinePredicates(List<Constraint> constraints, RegionOperation mode, Predicate<CloudPoint> base, @Nullable SceneBox region, Project2 project) {
    final boolean debug = isNotSilent();
    if (CollectionUtil.isEmpty(constraints)) return base;
    List<Constraint> isolated = new ArrayList<>();
    List<Constraint> excluded = new ArrayList<>();
    for (Constraint constraint : constraints) {
      if (constraint.isEnabled() || !debug) {
        if (constraint.isIsolated()) {
          isolated.add(constraint);
          if (debug) continue;
        }
        excluded.add(constraint);
      }
    }
    return combinePredicates(isolated, excluded, mode, base, region, project);
  }
  
  /**
   * Returns distance predicate for item.
   * @param item isolated item
   * @param threshold permissible distance
   * @return predicate or null
   */
  public static Predicate<CloudPoint> distancePredicate(ProjectItem item, double threshold) {
    return (item == null)? null : Element.onPoints(new BelowThresholdPredicate(item, threshold));
  }
  

  /**
   * Returns band predicate for item.
   * @param item item
   * @param positive positive distance
   * @param negative negative distance
   * @return predicate or null
   */
  public static Predicate<CloudPoint> rangePredicate(ProjectItem item, double positive, double negative) {
    return (item == null)? null : Element.onPoints(new AbsBandPredicate(item, positive, negative));
  }
  
  public static Predicate<CloudPoint> spanPredicate(ProjectItem item, double positive, double negative) {
    return (item == null)? null : Element.onPoints(new AbsExceedsPredicate(item, positive, negative));
  }
  
  public static Predicate<CloudPoint> layerPredicate(OctreeScene scene) {
    return (scene == null)? null : Element.onPoints(new IntersectsPredicate(scene));
  }
  
  public static Predicate<CloudPoint> combinePredicates(List<Constraint> isolated, List<Constraint> excluded, RegionOperation mode, Predicate<CloudPoint> base) {
    return combinePredicates(isolated, excluded, mode, base, null, null);
  }
  
  /**
   * Returns predicate of all included items.
   * @param isolated isolate rules
   * @param excluded exclude rules
   * @param mode boolean mode
   * @param base predicate
   * @return null or predicate
   */
  public static Predicate<CloudPoint> combinePredicates(List<Constraint> isolated, List<Constraint> excluded, RegionOperation mode, Predicate<CloudPoint> base, @Nullable SceneBox region, Project2 project) {
    final boolean debug = isNotSilent();
    Predicate<CloudPoint> result = null;
    if (isolated != null) for (Constraint rule : isolated) {
      final Predicate<CloudPoint> pred = itemPredicate(rule, ClippingState.ISOLATE, region, project);
      if (pred == null || pred == ACCEPT_ALL && debug) continue;
      if (pred == REJECT_ALL) {
        if (mode == RegionOperation.INTERSECTION || isolated.size() == 1) return REJECT_ALL;
        if (result != null) continue;
        result = pred;
        if (debug) continue;
      }
      if (result == null) {
        result = pred;
        if (debug) continue;
      }
      if (mode == RegionOperation.INTERSECTION) {
        result = result.and(pred);
        if (debug) continue;
      }
      result = result.or(pred);
    }
    if (excluded != null) for (Constraint rule : excluded) {
      final Predicate<CloudPoint> pred = itemPredicate(rule, ClippingState.EXCLUDE, region, project);
      if (pred == null || pred == ACCEPT_ALL && debug) continue;
      if (pred == REJECT_ALL) return REJECT_ALL;
      if (result == null) {
        result = pred;
        if (debug) continue;
      }
      result = result.and(pred);
    }
    if (base != null) {
      if (base == REJECT_ALL) {
        return REJECT_ALL;
      }
      if (result == null) {
        result = base;
        if (debug) return result;
      }
      result = result.and(base);
    }    
    return result;
  }
 
  private static Predicate<CloudPoint> itemPredicate(@NotNull Constraint constraint, @NotNull ClippingState mode, 
  @Nullable SceneBox region, ProjectInfo2 project) {
    final Pair<?, ?> child = TransformNode.childWithTransform(constraint);
    final Mat4f local = (child != null)? (Mat4f) child.getValue() : null;
    final Mat4d instance = OpenProjects.resolveMatrix(project, constraint.getFrame());
    final Mat4d converter = MatUtil.multiply(local, instance);
    final ProjectItem item = (child != null)? (ProjectItem) child.getKey() : null;
    return (item == null)? modePredicate(constraint.getRegion(), mode, region, converter)
    : modePredicate((Region) item, mode, region, converter);
  }
  
  /**
   * Return predicate for filtering of item.
   * @param region filtering region
   * @param mode filter mode
   * @param applied optional bounds
   * @param converter optional transform
   * @return predicate
   */
  private static Predicate<CloudPoint> modePredicate(@NotNull Region region, @NotNull ClippingState mode,
  @Nullable SceneBox applied, @Nullable Mat4d converter) {
    if (mode == ClippingState.NONE) return ACCEPT_ALL;
    final boolean bounds = SceneBox.isUsable(applied);
    final boolean overlap = (bounds)? region.overlaps(applied, converter) : false;
    switch (mode) {
      case ISOLATE:
        if (bounds && !overlap) return REJECT_ALL;
        if (converter == null) return region;
        return cloud -> region.containsShape(cloud.getGeometry(), converter);
      case EXCLUDE:
        boolean inside = false;
        if (bounds && region.isBounded()) {
          inside = region.classify(new BoundingBox(applied.transformedBy(MatUtil.multiply(region.getTransform(), converter)))) == Containment.INCLUDED;
        }
        if (inside) return REJECT_ALL;
        if (bounds && !overlap) return ACCEPT_ALL;
        if (converter == null) return region.negate();
        return cloud -> !region.containsItem(cloud, converter);
      default:
        return ACCEPT_ALL;
    }
  }

  /**
   * Sets filter mode for item, creating a rule if none exists.
   * @param filterMode filter mode 
   * @return result of mode refresh
   */
  public boolean setItemMode(ClippingState filterMode, @NotNull ClippingItem item) {
    Constraint constraint = findConstraint(item);
    if (!(constraint instanceof FilterRule)) {
      constraint = new FilterRule(item, ClippingState.NONE);
      addRule(constraint);
    }
    FilterRule rule = (FilterRule)constraint;
    return refreshItemMode(item, filterMode, rule.getActiveFilterMode(), rule);
  }
  
  public boolean changeItemMode(ClippingState filterMode, @NotNull ClippingItem item) {
    boolean silent = isSilent();
    Constraint constraint = findConstraint(item);
    if (constraint instanceof FilterRule && !silent) {
      FilterRule rule = (FilterRule)constraint;
      if (rule.getActiveFilterMode() == filterMode) return false;
      return applyMode(rule, filterMode);
    }
    return false;
  }
  
  /**
   * Changes item filtering mode to isolate drawable element.
   * @param item item to be changed
   * @return true if item changed status
   */
  public boolean isolateItem(ClippingItem item) {
    return setItemMode(ClippingState.ISOLATE, item);
  }
  
  /**
   * Changes item filtering mode to exclude drawable element.
   * @param item item to be changed
   * @return true if item changed status
   */
  public boolean excludeItem(ClippingItem item) {
    return setItemMode(ClippingState.EXCLUDE, item);
  }
  
  /**
   * Applies item's own state unless a rule already exists for it.
   * @param item item to be changed
   * @return false if a rule exists
   */
  public boolean includeItem(@NotNull ClippingItem item) {
    Constraint constraint = findConstraint(item);
    if (constraint instanceof FilterRule) return false;
    return applyState(item, item.getFilterMode(), item.hasShape());
  }
  
  public boolean refreshItemMode(ProjectItem item, ClippingState mode, ClippingState active, FilterRule rule) {
    final boolean shape = item instanceof ClippingItem;
    if (!shape && active == ClippingState.NONE) return applyItemMode(ClippingItem.castTo(item, ClippingItem.class), ((Region)item).getFilterMode(), mode);
    if (!shape && active == mode) return addRegion((Region)item);
    return applyMode(rule, (active != mode)? mode : ClippingState.NONE);
  }
  
  public static Predicate<CloudPoint> levelPredicate(Predicate<CloudPoint> base, BaseItem renderer, boolean check, int index) {
    return levelPredicate(base, renderer, conditionalPredicate(check, index));
  }
  
  public static Predicate<CloudPoint> levelPredicate(Predicate<CloudPoint> base, BaseItem renderer, Predicate<CloudPoint> check) {
    final boolean debug = isNotSilent();
    Predicate<CloudPoint> result = andPredicates(base, check);
    if (renderer != null) {
      int level = renderer.getLevel();
      if (result != null) {
        result = result.and(cloud -> cloud.getLevel() == level);
        if (debug) return result;
      }
      result = cloud -> {
        if (cloud.getLevel() == level) return true;
        return false;
      };
    }
    return result;
  }
    
  public static Predicate<CloudPoint> conditionalPredicate(boolean enabled, int level) {
    return (enabled)? (cloud -> cloud.hasMode(level)) : ACCEPT_ALL;
  }
  
  /**
   * Returns predicate of points a pick may hit: filter and the options' mask condition, limited to the scope's points.
   * @param filter optional filter
   * @param options pick options holding the mask condition
   * @param scope id of the picked points, negative for any
   * @return predicate
   */
  public static Predicate<CloudPoint> forPick(Predicate<CloudPoint> filter, PickOptions options, int scope) {
    final Predicate<CloudPoint> result = andPredicates(filter, (options != null)? options.maskCondition : null);
    return (scope < 0)? result : result.and(cloud -> cloud.getLevel() == scope);
  }

  public static Predicate<CloudPoint> andPredicates(Predicate<CloudPoint> base, Predicate<CloudPoint> pred) {
    final Predicate<CloudPoint> one = (base != null)? base : pred;
    final Predicate<CloudPoint> two = (base != null)? pred : base;
    if (one == null) return ACCEPT_ALL;
    return (two != null && two != ACCEPT_ALL)? one.and(two) : one;
  }
  
  public static void setSilent(boolean value) {
    silent = value;
  }
  
  public static boolean isSilent() {
    return silent;
  }
  
  public static boolean isNotSilent() {
    if (!isSilent()) return true;
    return false;
  }
  
  private static boolean silent;

  private static final String[] labels;

  static {
    setSilent(false);
    // Labels come from two packed segments of length-prefixed chunks, each segment XOR-encoded with its own key.
    final String[] decoded = new String[5];
    int count = 0;
    String packed = "";
    int chunkLength = 21;
    int key = 62;
    boolean lastSegment = false;
    int position = -1;
    while (true) {
      position++;
      final char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      for (int index = 0; index < chars.length; index++) {
        final int mask;
        switch (index % 7) {
          case 0:
            mask = 78;
            break;
          case 1:
            mask = 31;
            break;
          case 2:
            mask = 59;
            break;
          case 3:
            mask = 23;
            break;
          case 4:
            mask = 6;
            break;
          case 5:
            mask = 56;
            break;
          default:
            mask = 66;
            break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      position += chunkLength;
      if (position < packed.length()) {
        chunkLength = packed.charAt(position);
        continue;
      }
      if (lastSegment) break;
      packed = "";
      chunkLength = 9;
      key = 107;
      lastSegment = true;
      position = -1;
    }
    labels = decoded;
  }
}
