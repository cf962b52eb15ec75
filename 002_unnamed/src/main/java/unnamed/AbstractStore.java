package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;
import demolition.ClippingContainer;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.poi.ss.formula.eval.NotImplementedException;

/**
 * Base class for stores whose entries can be saved to disk. Implements {@link Lookupable}
 * partially, leaving the remaining methods to be implemented by subclasses.
 */
public abstract class AbstractStore implements Lookupable {
  public static final String cacheName;
  public static IndexType indexType;
  /** The name of this store. */
  protected String name = AbstractStore.encodedStrings[2];
  public static final int KIND_ONE = 1;
  public static final int KIND_TWO = 2;
  public static final int MODE_ONE = 1;
  public static final int MODE_TWO = 2;
  public static final int MODE_THREE = 3;
  protected static final String[] keys;
  /** Entries of this store by key. */
  protected Map<String, CheckableNode> entries = new HashMap<>();

  protected CheckableNode getEntry(String key) {
    return entries.get(key);
  }
  
  @Deprecated
  public Project2 getRootLegacy() {
    return getRoot();
  }

  /**
   * Get the name of this store.
   * @return The {@link String} store name.
   */
  public String getName() {
    return name;
  }

  /**
   * Rebuild this store.
   */
  public abstract void rebuild();

  /**
   * Get a {@link String} label that represents this store.
   * @return The selected label.
   */
  public abstract String getLabel();

  /**
   * Check if this store has been loaded.
   * @return The loaded status.
   */
  public abstract boolean isLoaded();

  /**
   * Save the entries of this store into the directory <code>cache</code>.
   * @param cache The directory {@link Path} to save to.
   * @return <code>false</code> if the directory or file could not be created.
   * @throws IOException If an error occurs while saving.
   */
  public boolean save(Path cache) throws IOException {
    return save(cache, entries);
  }

  /**
   * Write the given entries, sorted by key, one per line as key, separator and index,
   * into a file inside the directory <code>cache</code>, creating both if needed.
   * @param cache The directory {@link Path} to save to.
   * @param map The entries to write.
   * @return <code>false</code> if the directory or file could not be created.
   * @throws IOException If an error occurs while saving.
   */
  public static boolean save(Path cache, Map<String, CheckableNode> map) throws IOException {
    File dir = cache.toFile();
    if (!dir.exists() || !dir.isDirectory()) {
      if (!dir.mkdirs()) {
        return false;
      }
    }
    File file = cache.resolve(encodedStrings[11]).toFile();
    if (!file.exists()) {
      if (!file.createNewFile()) {
        return false;
      }
    }
    try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
      List<String> keyList = new ArrayList<>(map.keySet());
      Collections.sort(keyList);
      for (String key : keyList) {
        String value = String.valueOf(Integer.valueOf(map.get(key).index));
        writer.write(key + encodedStrings[12] + value + "\n");
      }
    }
    return true;
  }

  @Deprecated
  public abstract MapFile getNodeLegacy();

  /**
   * Get the index stored for a certain <code>key</code> in this store.
   * @param key The {@code Key} to search for.
   * @return The resulting index, or -1 if the key is absent.
   */
  public int indexOf(String key) {
    return entries.getOrDefault(key, new CheckableNode(-1, "")).index;
  }


  /**
   * Query this store with a configurable query.
   * @param query A {@link QueryBuilder} object representing the filter to be applied.
   * @return The result.
   */
  public abstract List<CloudPoint> query(@rv3D.NotNull QueryBuilder query);

  /**
   * Not supported by this store.
   * @throws NotImplementedException Always.
   */
  public boolean setProgressListener(@Nullable Consumer<Float> p) {
    throw new NotImplementedException(encodedStrings[8]);
  }

  /**
   * Fetch items from this store matching a specified filter and radius,
   * passing each match to <code>operator</code>.
   */
  public void fetchWeighted (@rv3D.NotNull java.util.function.Consumer<CloudPoint> operator,
      @rv3D.NotNull QueryBuilder query, boolean sortByEntryChange, boolean preferOnScreen,
      EmbeddedPanel panel,
      double weight, int splatCount, boolean homogeneous) {
    List items = query.getItems();
    int limit = query.getLimit();
    Task t = query.getTarget();
    if(!CollectionUtil.isEmpty(items)) {
      if(this instanceof CheckboxTree) {
        ((CheckboxTree) this).treeFetchWeighted(operator, query, sortByEntryChange, preferOnScreen, panel, weight, splatCount, homogeneous);
      }
      else {
        Log.Logger2.debug(encodedStrings[7]);
        List<CloudPoint> l = queryByRadius(query, weight, splatCount);
        if(!CollectionUtil.isEmpty(l)) {
          for(CloudPoint match : l) {
            operator.accept(match);
          }
        }
      }
      if(t != null) {
        t.getMonitor().setValue(limit);
      }
    }
  }

  /**
   * Fetch items from this store matching a specified filter.
   * @param operator An operator to be run on every match during iteration.
   * @param query A {@linkplain QueryBuilder query configurator}.
   * @param skip Passed on to {@link #queryList(QueryBuilder, int)}.
   */
  public void fetch( @rv3D.NotNull java.util.function.Consumer<CloudPoint> operator,
      @rv3D.NotNull QueryBuilder query, boolean sortByEntryChange,
      boolean preferOnScreen, EmbeddedPanel panel, int skip, boolean setThisOneParentsNull) {
    List items = query.getItems();
    int limit = query.getLimit();
    Task t = query.getTarget();
    if(!CollectionUtil.isEmpty(items)) {
      if(this instanceof CheckboxTree) {
        ((CheckboxTree) this).treeFetch(operator, query, sortByEntryChange, preferOnScreen, panel, skip, setThisOneParentsNull);
      }
      else {
        Log.Logger2.debug(encodedStrings[5]);
        List<CloudPoint> l = queryList(query, skip);
        if(!CollectionUtil.isEmpty(l)) {
          for(CloudPoint match : l) {
            operator.accept(match);
          }
        }
      }
      if(t != null) {
        t.getMonitor().setValue(limit);
      }
    }
  }

  /**
   * Query this store and transform the result to match the query's source.
   * @param query The configurator.
   * @param rootDepth Passed on to {@link CheckboxTree} stores.
   * @return The transformed result, or <code>null</code> if the query has no items.
   */
  public List<CloudPoint> queryList(@rv3D.NotNull QueryBuilder query, 
      int rootDepth) {
    List<CloudPoint> result = null;
    Task t = query.getTarget();
    int limit = query.getLimit();
    if(CollectionUtil.isEmpty(query.getItems())) {
      if(t != null) {
        t.getMonitor().setValue(limit);
      }
      return result;
    }
    if(this instanceof CheckboxTree) {
      result = ((CheckboxTree) this).treeQueryList(query, rootDepth);
    }
    else {
      result = query(query);
    }
    List transformedToMatchSource = PathExporter.transformAll(result, getRoot(), query.getSource());
    if(t != null) {
      t.getMonitor().setValue(limit);
    }
    return transformedToMatchSource;
  }

  /**
   * Query this store within a radius and transform the result to match the query's source.
   * @param query The configurator.
   * @param lim The radius.
   * @param rootLim Passed on to {@link CheckboxTree} stores.
   * @return The transformed result, or <code>null</code> if the query has no items.
   */
  public List<CloudPoint> queryByRadius(@rv3D.NotNull QueryBuilder query, 
      double lim, int rootLim) {
    List<CloudPoint> result = null;
    Task t = query.getTarget();
    int limit = query.getLimit();
    if(CollectionUtil.isEmpty(query.getItems())) {
      if(t != null) {
        t.getMonitor().setValue(limit);
      }
      return result;
    }
    if(this instanceof CheckboxTree) {
      result = ((CheckboxTree) this).treeQueryByRadius(query, lim, rootLim);
    }
    else {
      result = query(query);
    }
    List transformedToMatchSource = PathExporter.transformAll(result, getRoot(), query.getSource());
    if(t != null) {
      t.getMonitor().setValue(limit);
    }
    return transformedToMatchSource;
  }

  /**
   * Query the items around <code>center</code> within <code>radius</code>.
   * @return The result of {@link #queryList(QueryBuilder, int)}.
   */
  public List<CloudPoint> queryNear(@NotNull Point3d center, Project2 root, double radius,
      List<Constraint> constraints, List<Constraint> baseConstraints, Predicate<CloudPoint> filter,
      Function<? super CloudPoint, CloudPoint> transform, int skip, Map<TileNode, TileNode> mapping, int count) {
    RadiusRegion region = new RadiusRegion(null, root);
    region.setCenter(center, root, false);
    region.setRadius(radius, false);
    region.update();
    List allConstraints = new ArrayList<>();
    if (constraints != null) {
      allConstraints.addAll(constraints);
    }
    allConstraints.add(new ClippingContainer(region, region.getShape()));
    return queryList(new QueryBuilder().setSource(root).setItems(allConstraints).setExtraItems(baseConstraints)
        .setFilter(filter).setDepth(count).setTarget(null, 0).setMapper(transform).setMapping(mapping), skip);
  }

  /**
   * Query the items around <code>center</code> within <code>radius</code>, weighted by
   * <code>weight</code>.
   * @return The result of {@link #queryByRadius(QueryBuilder, double, int)}.
   */
  public List<CloudPoint> queryNear(@NotNull Point3d center, Project2 root, double radius,
      List<Constraint> constraints, List<Constraint> baseConstraints, Predicate<CloudPoint> filter,
      Function<? super CloudPoint, CloudPoint> transform, Map<TileNode, TileNode> mapping, double weight, int skip,
      int count) {
    RadiusRegion region = new RadiusRegion(null, root);
    region.setCenter(center, root, false);
    region.setRadius(radius, false);
    region.update();
    List allConstraints = new ArrayList<>();
    if (constraints != null) {
      allConstraints.addAll(constraints);
    }
    allConstraints.add(new ClippingContainer(region, region.getShape()));
    return queryByRadius(new QueryBuilder().setSource(root).setItems(allConstraints).setExtraItems(baseConstraints)
        .setFilter(filter).setDepth(count).setTarget(null, 0).setMapper(transform).setMapping(mapping), weight, skip);
  }

  /**
   * Create a CloudPoint using the provided parameters.
   * @return The new item.
   */
  public abstract CloudPoint createItem(Point3d offset, Vector3d axisDelta, double diameterOrWidth,
      double widthOrInnerDiameter, float tension, int occurranceCount, BaseItem cloned,
      boolean visibleInLayer, List<Constraint> arg2, RegionOperation nodesIncludedAs,
      List<Constraint> baseConstraints, Predicate<CloudPoint> filter,
      Predicate<CloudPoint> preserveDuringFilter);

  /**
   * Return the root item.
   * @return The root.
   */
  public abstract Project2 getRoot();

  private static int[] cipherKey;
  
  private static final String[] encodedStrings;
  static {
    String[] decoded = new String[14];
    int count = 0;
    String encoded = "";
    int encodedLength = encoded.length();
    char chunkLength = '\u0004';
    int pos = -1;
    setCipherKey(new int[1]);
    // the first table is keyed with 7, the second with 92; each chunk is preceded by its length
    int key = 7;
    boolean secondTable = false;
    while (true) {
      pos++;
      char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
      int index = 0;
      do {
        int mask;
        switch (index % 7) {
          case 0:
            mask = 71;
            break;
          case 1:
            mask = 61;
            break;
          case 2:
            mask = 31;
            break;
          case 3:
            mask = 102;
            break;
          case 4:
            mask = 89;
            break;
          case 5:
            mask = 14;
            break;
          default:
            mask = 3;
            break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
        index++;
      } while (index < chars.length);
      decoded[count++] = new String(chars).intern();
      if ((pos += chunkLength) < encodedLength) {
        chunkLength = encoded.charAt(pos);
        continue;
      }
      if (secondTable) {
        break;
      }
      encoded = "";
      encodedLength = encoded.length();
      chunkLength = '\u0002';
      pos = -1;
      key = 92;
      secondTable = true;
    }
    encodedStrings = decoded;
    cacheName = encodedStrings[9];
    indexType = IndexType.SPATIALINDEX;
    keys = new String[] {
        encodedStrings[0],
        encodedStrings[3],
        encodedStrings[10],
        encodedStrings[4],
        encodedStrings[1],
        encodedStrings[13],
        encodedStrings[6]};
  }

  public static void setCipherKey(int[] key) {
    cipherKey = key;
  }
  
  public static int[] getCipherKey() {
    return cipherKey;
  }
}
