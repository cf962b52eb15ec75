/*
 * Serves an in-memory list of CloudPoint objects as a record source tied to a project. Size,
 * streaming, sampling, filtered queries and picking all work on that list, and each tolerates a
 * null list. Most other members return fixed values (null, false, true or an empty stream), and
 * rebuild does nothing.
 */
package unnamed;

import rv3D.NotNull;
import app.filter.SelectionFilter;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PointListStore extends AbstractStore implements RecordSource {
    private List<CloudPoint> items;
    private Project2 source;

    public PointListStore(List<CloudPoint> items, Project2 project2) {
        this.items = items;
        this.source = project2;
    }

    @Override
    public Stream<Setting> streamItems() {
        return Stream.empty();
    }

    /** The points of the list, whole whatever the channels asked. */
    @Override
    public Stream<CloudPoint> streamItems(int channels, boolean full) {
        // A null list gives an empty stream rather than null.
        return items != null ? items.stream() : Stream.empty();
    }

    @Override
    public String getLabel2() {
        return null;
    }

    @Override
    public Object findOne(String key, String... args) {
        return null;
    }

    @Override
    public Collection<MenuItem> findAll(PointerContext context) {
        return null;
    }

    @Override
    public Project2 getRoot() {
        return source;
    }

    @Override
    public void rebuild() {

    }

    @Override
    public String getLabel() {
        // The label is the project's name, or null when there is no project.
        return source != null ? source.getName() : null;
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public MapFile getNodeLegacy() {
        return null;
    }

    /**
     * Returns null rather than an empty list when the store has no points or when the include and
     * exclude constraints reject everything. Otherwise the selection filter and the builder's
     * filter are applied one after the other, and the stream, with the builder's depth, is passed
     * through the builder's mapper.
     */
    @Override
    public List<CloudPoint> query(@NotNull QueryBuilder queryBuilder) {
        List includes = queryBuilder.getItems();
        List excludes = queryBuilder.getExtraItems();
        Predicate predicate = queryBuilder.getFilter();
        int n = queryBuilder.getDepth();
        Function mapper = queryBuilder.getMapper();
        if (CollectionUtil.isEmpty(items)) return null;

        RecordSource aView = this;

        // Include and exclude constraints are always combined with UNION here, whatever the
        // builder holds.
        Predicate<CloudPoint> selectionFilter = SelectionFilter.combinePredicates(includes, excludes, RegionOperation.UNION, null);
        if (selectionFilter == SelectionFilter.REJECT_ALL) return null;

        // filter with the item selection predicate
        if (selectionFilter != null) {
            aView = aView.filter(selectionFilter);
        }
        if (predicate != null) {
            aView = aView.filter(predicate);
        }

        Stream<CloudPoint> s = aView.stream(n, true);
        return (List) s.map(mapper).collect(Collectors.toList());
    }

    @Override
    public CloudPoint createItem(Point3d origin, Vector3d ray, double zMin, double zMax, final float maxTilt, int mode, BaseItem baseItem, boolean mode2, List<Constraint> include, RegionOperation predicate, List<Constraint> exclude, Predicate<CloudPoint> levelFilter, Predicate<CloudPoint> predicate2) {
        if (CollectionUtil.isEmpty(items)) return null;

        Predicate<CloudPoint> levelPredicate = SelectionFilter.levelPredicate(predicate2, baseItem, levelFilter);
        if (levelPredicate == SelectionFilter.REJECT_ALL) return null;
        // Only a mode of exactly 2 sets the flag passed to pickNearest.
        boolean flag = mode == 2;

        // Both predicates are built and checked before picking, so a constraint set that rejects
        // everything returns null without any search.
        Predicate<CloudPoint> selectionFilter = SelectionFilter.combinePredicates(include, exclude, predicate, null);
        if (selectionFilter == SelectionFilter.REJECT_ALL) return null;

        return pickNearest(origin, ray, zMin, zMax, maxTilt, flag, levelPredicate, selectionFilter);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return true;
    }

    @Override
    public CompletableFuture<Boolean> isReady() {
        // The future is already complete with true, because isSupported always returns true.
        return CompletableFuture.completedFuture(isSupported());
    }

    @Override
    public String getKind() {
        return null;
    }

    @Override
    public long size() {
        return items != null ? items.size() : 0;
    }

    /**
     * For n = 1 this returns the list's own iterator. Otherwise it copies every n-th point
     * starting at index 0; for example, n = 3 over 7 points gives indices 0, 3 and 6. An n of 0
     * makes the modulo throw ArithmeticException.
     */
    @Override
    public Iterator<CloudPoint> iterateEvery(int n) {
        if (items == null) return null;
        if (n==1) return items.iterator();
        List<CloudPoint> itemList = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i % n == 0) itemList.add(items.get(i));
        }
        return itemList.iterator();
    }
}
