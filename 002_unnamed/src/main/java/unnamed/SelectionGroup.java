/*
 * Groups a list of ConfigEvent selections and presents them as a single Accessor. The constructor
 * splits the list into leaves and groups, counts and collects the items reachable through the
 * groups, and finds the project they share. Reads such as getValue answer counts from those cached
 * totals. Writes in applyValue, and checks in getEnabledState, go to each leaf and group in turn.
 * computeTotals merges the children's bounds, offsetting each one relative to the shared project.
 * The log and name texts come from the static strings table.
 */
package unnamed;

import rv3D.NotNull;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Holds a group of selected {@code ConfigEvent} instances and exposes them together as one {@code Accessor}.
 */
public class SelectionGroup implements Accessor {

    public Set<ProjectItem> getSelected() {
        return selected;
    }

    public Project2 getOwner() {
        return owner;
    }

    /**
     * This is the same list the constructor received, not a copy.
     */
    protected final List<ConfigEvent> items;

    /**
     * Holds the leaves plus every ProjectItem reached inside the groups; as a set it merges
     * duplicates.
     */
    private Set<ProjectItem> selected = new HashSet<>();

    public List<ConfigEvent> getItems() {
        return items;
    }

    public List<ProjectDocument> getGroups() {
        return groups;
    }

    protected List<ProjectDocument> groups = new ArrayList<>();

    public List<ProjectItem> getLeaves() {
        return leaves;
    }

    protected List<ProjectItem> leaves = new ArrayList<>();

    /**
     * Counts the leaves plus every element visited inside the groups, so it can exceed the size of
     * selected.
     */
    private int count;
    private Project2 owner;

    public SelectionGroup(@NotNull List<ConfigEvent> items) {
        owner = null;

        this.items = items;
        // For an empty list the leaves and groups stay empty, selected stays empty, count stays 0
        // and owner stays null.
        if (items.isEmpty()) {
            // no initialization code
            return;
        }
        // Fills leaves and groups from items; registerListeners and resolveOwner must run after
        // this because they read those lists.
        EditorFactory.splitByType(leaves, groups, items);
        registerListeners();
        resolveOwner();

    }

    private void resolveOwner() {
        this.owner = null;
        if (this.items.size() == 0) {
            return;
        }
        // Takes the first item's project and clears it back to null as soon as any item has a
        // different project, so owner is non-null only when all items share one project.
        this.owner = items.get(0).getProject();
        for (ConfigEvent item : items) {
            if (this.owner != item.getProject()) {
                this.owner = null;
                return;
            }
        }
    }

    /**
     * Computes the union of the bounds of all leaves and groups, each offset relative to the owner.
     *
     * @return bounds union
     */
    public SceneBox computeTotals() {
        SceneBox b = new SceneBox();

        for (ProjectItem c : leaves) {
            SceneBox b2 = c.getBounds();

            if (!SceneBox.isValid(b2)) {
                continue;
            }

            // Bounds that are not valid are skipped. Each valid box is shifted by the offset
            // between its own project and owner, and owner can be null when the projects are
            // mixed.
            b.union(b2.offset(FilterMatcher.resolve(c.getProject(), owner)));
        }
        for (ProjectDocument d : groups) {
            SceneBox b2 = d.getBounds();

            if (!SceneBox.isValid(b2)) {
                continue;
            }
            b.union(b2.offset(FilterMatcher.resolve(d.getProject(), owner)));
        }
        return b;
    }

    private void registerListeners() {
        // Example: 2 leaves and one group whose forEachElement visits 3 elements, 2 of them
        // ProjectItems, give count 5 and up to 4 entries in selected.
        this.count = leaves.size();

        selected.addAll(leaves);

        for (ProjectDocument g : groups) {
            g.forEachElement((l) -> {
                count++;
                if (l instanceof ProjectItem) {
                    ProjectItem n = (ProjectItem) l;
                    selected.add(n);
                }
            });

        }
    }

    public boolean containsItem(@NotNull ConfigEvent item) {
        // The lambda cannot assign a local variable, so a mutable flag records a match. Once the
        // flag is set, later elements are skipped, but forEachElement still visits them.
        BooleanFlag flag = new BooleanFlag(false);
        // Only a ProjectItem is looked up among the leaves; any other item is searched for by
        // identity among the group elements.
        if (item instanceof ProjectItem) {
            if (leaves.contains(item)) {
                return true;
            }
        }

        for (ProjectDocument g : groups) {

            g.forEachElement((l) -> {

                if (flag.getValue()) {
                    return;
                }
                if (l == item) {
                    flag.setValue(true);
                }
            });
        }

        return flag.getValue();
    }

    @NotNull
    @Override
    public Stream<Setting> streamOptions() {
        return Stream.of();
    }

    @Override
    public String getName() {
        return strings[1];
    }

    @Override
    public Object getValue(Setting o) {
        // Settings with no ActionKind answer only for CoreKey.TYPE_MS, which returns the name;
        // every other such setting returns null.
        ActionKind kind = o.get(ActionKind.class);
        if (kind == null) {
            CoreKey cc = o.get(CoreKey.class);

            if (cc == CoreKey.TYPE_MS) {
                return getName();

            } else {
                return null;
            }
        }

        switch (kind) {
            case DELETE:
                // no delete
                break;

            case COUNTSELECTED:
                // The selected count is returned as an Integer, while the impacted count below is
                // returned as a String.
                return items.size();
            case COUNTIMPACTED:
                return String.valueOf(count);

        }
        // DELETE and any other unhandled kind reach this point, so they are logged with the
        // setting and return null.
        Log.logger.error(strings[2] + getClass().getSimpleName() + strings[0] + o + "");
        return null;
    }

    public EditMode getAccessLevel() {
        return EditMode.READ_ONLY;
    }

    @Override
    public EditMode getEnabledState(Setting o, Object ans) {
        if (o.get(LockMarker.class) != null) {
            // locked actions are always enabled
            return EditMode.ENABLED;
        }
        // enable, disable or read-only all selected children
        EditMode res = EditMode.ENABLED;
        // Any setting that is itself an ActionKind is reported as disabled before the children are
        // consulted.
        if (o instanceof ActionKind) {
            switch ((ActionKind) o) {

            }

            return EditMode.DISABLED;
        }
        for (ProjectItem child : leaves) {
            // Converts the leaf's state into EditMode by its constant name, so the leaf's state
            // must have a name that exists in EditMode.
            EditMode st = EditMode.valueOf(child.getEnabledState(o, ans).name());

            if (st == EditMode.DISABLED) {
                // at least 1 selected item controls the state
                res = EditMode.DISABLED;
                break;
            }
        }

        // Groups are checked only if no leaf was disabled. Only DISABLED changes the result, so a
        // READ_ONLY child still leaves ENABLED.
        if (res == EditMode.ENABLED) {
            // check rest but accept only disable
            for (ProjectDocument child : groups) {
                EditMode st = child.getEnabledState(o, ans);

                if (st == EditMode.DISABLED) {
                    res = EditMode.DISABLED;
                    break;
                }
            }
        }
        return res;
    }

    @Override
    public final boolean applyValue(Setting o, Object value, boolean k) {
        boolean res = true;
        LockMarker marker = o.get(LockMarker.class);
        // For a locked setting with a Handler, the handler's answer is final and an exception
        // makes it false. Without a Handler, the setting goes on to the children like any other.
        if (marker != null) {
            try {
                Handler m2 = o.get(Handler.class);
                if (m2 != null) {
                    return m2.handle(this, value, k);
                }
            } catch (Exception ex) {
                Log.logger.error(Log.stackTrace(ex));
                return false;
            }
        }
        // notify all
        if (o == ActionKind.COUNTIMPACTED) {
            return false;
        }
        if (o == ActionKind.COUNTSELECTED) {
            return false;
        }
        // Every leaf and group receives the value even after one fails; the result is false if any
        // of them returned false.
        for (ProjectItem i : leaves) {
            if (!i.applyValue(o, value, k)) {
                res = false;
            }
        }
        for (ProjectDocument d : groups) {
            if (!d.applyValue(o, value, k)) {
                res = false;
            }
        }
        return res;
    }

    public boolean isNotRestricted() {
        for (ConfigEvent ln : items) {
            if (ln.isLocked()) {
                return false;
            }
        }
        return false;
    }

    /**
     * @return true, if every group is valid and every leaf carries flag 4.
     */
    public boolean isFullyEnabled() {
        // With no groups and no leaves both allMatch calls succeed, so an empty selection returns
        // true.
        if (groups.stream().allMatch(ProjectDocument::isValid) && leaves.stream().allMatch((n) -> n.checkFlag((byte) 4))) {
            return true;
        }
        return false;
    }

    private static final String[] strings;

    static {
        // string table: length-prefixed segments, each masked by XOR
        String encoded = "";
        int encodedLength = encoded.length();
        char segmentLength = '\n';
        int position = -1;
        String[] decoded = new String[3];
        int stored = 0;

        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 51;
                        break;
                    case 1:
                        mask = 52;
                        break;
                    case 2:
                        mask = 96;
                        break;
                    case 3:
                        mask = 81;
                        break;
                    case 4:
                        mask = 81;
                        break;
                    case 5:
                        mask = 46;
                        break;
                    default:
                        mask = 95;
                        break;
                }
                // Each character is XORed with 71 combined with one of seven masks chosen by its
                // position modulo 7, and each segment's length is read from the character that
                // follows the previous segment.
                chars[index] = (char) (chars[index] ^ (71 ^ mask));
                index++;
            } while (index < chars.length);
            decoded[stored++] = new String(chars).intern();
            if ((position += segmentLength) < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            break;
        }
        strings = decoded;
    }
}
