package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import app.filter.FilterRule;
import demolition.RvClippingManager.ClippingState;

/**
 * Base of filters: an ordered list of rules (constraints) and listeners told when rules change.
 */
public abstract class FilterBase {

  protected final List<Constraint> items = new ArrayList<>();
  private final List<BiConsumer<List<? extends Constraint>, ChangeCategory>> listeners = new ArrayList<>();

  /** Starts with no rules. */
  protected void initialize() {
    items.clear();
  }

  public List<Constraint> getItems() {
    return items;
  }

  public boolean contains(Constraint rule) {
    return items.contains(rule);
  }

  public void addListener(BiConsumer<List<? extends Constraint>, ChangeCategory> listener) {
    listeners.add(listener);
  }

  /** Tells the listeners that the rules changed. */
  protected void notifyChange(List<? extends Constraint> changed, ChangeCategory category) {
    for (BiConsumer<List<? extends Constraint>, ChangeCategory> listener : new ArrayList<>(listeners)) {
      listener.accept(changed, category);
    }
  }

  /** Brings a rule whose mode changed up to date. */
  protected void notifyRuleChange(Constraint rule, List<Constraint> all) {
    rule.update(true, false);
  }

  /** Reacts to a change of rules; nothing by default. */
  protected void onChange(List<? extends Constraint> changed, ChangeType type) {
  }

  /** Brings the given rules up to date. */
  protected void refreshItems(List<Constraint> rules) {
    for (Constraint rule : rules) rule.update(false, false);
  }

  public boolean canRemove(List<Constraint> rules) {
    return true;
  }

  /** Nothing by default. */
  public void onEvent(WorkspaceEvent event) {
  }

  /** Nothing by default. */
  public void onEvent(StructureChangeEvent event) {
  }

  protected abstract boolean accepts(PovPanel panel, boolean strict);

  public abstract String getTitleLabel();

  public abstract String getSummaryLabel();

  public abstract String getModeLabel();

  public abstract String getNameLabel();

  public abstract TabSpec getTabSpec();

  public abstract boolean tryAdd(ProjectItem item);

  /** Only regions can become rules. */
  public boolean isAccepted(ProjectItem item) {
    return item instanceof Region;
  }

  /** @return rule whose target is the given object, or null */
  public Constraint findConstraint(Object target) {
    for (Constraint rule : items) {
      if (rule.getTarget() == target) return rule;
    }
    return null;
  }

  public boolean containsRegion(Region region) {
    return findConstraint(region) != null;
  }

  public boolean addRule(Constraint rule) {
    return addRule(rule, true);
  }

  /**
   * Adds a rule unless present.
   * @param notify whether listeners are told
   * @return true if added
   */
  public boolean addRule(Constraint rule, boolean notify) {
    if (rule == null || contains(rule)) return false;
    items.add(rule);
    if (notify) notifyChange(Collections.singletonList(rule), ChangeCategory.MODIFY);
    return true;
  }

  /** Adds a rule for a region item in the region's own mode. */
  public boolean addRegion(Region region) {
    if (!(region instanceof ProjectItem) || containsRegion(region)) return false;
    return addRule(new FilterRule((ProjectItem) region, region.getFilterMode()));
  }

  /**
   * Adds a rule for the item in the given mode, when it has a shape.
   * @return true if a rule was added
   */
  public boolean applyState(ClippingItem item, ClippingState mode, boolean shape) {
    if (item == null || !shape || mode == null || mode == ClippingState.NONE) return false;
    return addRule(new FilterRule(item, mode));
  }

  /** Switches the item to the new mode, or off when it is already in it. */
  public boolean applyItemMode(ClippingItem item, ClippingState current, ClippingState mode) {
    if (item == null) return false;
    if (current == mode) {
      Constraint rule = findConstraint(item);
      if (rule == null) return false;
      items.remove(rule);
      notifyChange(Collections.singletonList(rule), ChangeCategory.MODIFY);
      return true;
    }
    return applyState(item, mode, item.hasShape());
  }

  /** Takes every rule off the filter (as 001 RvVolListManager.removeAll). */
  public void clearSelection() {
    List<Constraint> removed = new ArrayList<>(items);
    items.clear();
    notifyChange(removed, ChangeCategory.MODIFY);
  }

  /** Takes the rule of the region off the filter; true if it had one. */
  public boolean removeItem(Region region) {
    Constraint rule = findConstraint(region);
    if (rule == null) return false;
    items.remove(rule);
    notifyChange(Collections.singletonList(rule), ChangeCategory.MODIFY);
    return true;
  }
}
