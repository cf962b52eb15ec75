package unnamed;

import demolition.RvClippingManager.ClippingState;
import app.filter.FilterRule;
import app.filter.SelectionFilter;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3f;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.util.Pair;

import org.jogamp.java3d.BranchGroup;

public class PointCloudNode extends TransformNode {
    public static final double MAX_SEGMENTABLE_SIZE = Double.POSITIVE_INFINITY;
    public static final int TYPE_ID = 3426;
    long numPoints = 0L;
    SceneBox bounds;
    protected boolean preferImported = true;
    private Path importedFile;
    private Path cachePath;
    private Level2 cacheLevel;
    private String cacheDirName;
    private String cacheFileName = STRINGS[30];
    private PointCache pointCache = null;
    private boolean hideSourcePoints = true;
    private Region combinedRegion;
    protected List<ProjectItem> excludedItems = null;
    private static Path lastImportDir;
    private static final String[] STRINGS;

    static {
        String[] strings = new String[49];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0004';
        int index = -1;
        int key = 17;
        boolean secondPart = false;
        while (true) {
            index++;
            char[] chars = data.substring(index, index + chunkLength).toCharArray();
            int j = 0;
            do {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 5;
                        break;
                    case 1:
                        mask = 92;
                        break;
                    case 2:
                        mask = 84;
                        break;
                    case 3:
                        mask = 56;
                        break;
                    case 4:
                        mask = 94;
                        break;
                    case 5:
                        mask = 79;
                        break;
                    default:
                        mask = 108;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
                j++;
            } while (j < chars.length);
            strings[count++] = new String(chars).intern();
            if ((index += chunkLength) < dataLength) {
                chunkLength = data.charAt(index);
                continue;
            }
            if (secondPart) {
                break;
            }
            // switch over to the second encoded block
            secondPart = true;
            data = "";
            dataLength = "".length();
            chunkLength = '\u000b';
            index = -1;
            key = 20;
        }
        STRINGS = strings;
    }

    public void setComputeEnabled(boolean hideSourcePoints) {
        this.hideSourcePoints = hideSourcePoints;
    }

    public long getNumPoints() {
        return numPoints;
    }

    public boolean hasImportedFile() {
        return !CollectionUtil.isMissing(importedFile);
    }

    @Override
    public int getTypeId() {
        return TYPE_ID;
    }

    public PointCloudNode() {
        this(null, null);
    }

    public PointCloudNode(@Deprecated @Nullable ApplicationState settings, ProjectItem child) {
        super(settings, child != null ? child.getProject() : null);
        setChild(child);
        initialize(settings, child != null ? child.getProject() : null);
    }

    @Override
    public void initialize(@Deprecated @Nullable ApplicationState settings, Project2 project) {
        super.initialize(settings, project);
    }

    @Override
    public boolean setName(String name, boolean notify) {
        getPointCache().setLabel(name);
        return super.setName(name, notify);
    }

    public final PointCache getPointCache() {
        if (pointCache != null) {
            return pointCache;
        }
        MapFile map = getActiveMap();
        Mat4d transform = getBoundsTransform();
        String name = getName() != null ? getName() : "";
        pointCache = new PointCache(map, transform, true, STRINGS[44] + name);
        pointCache.setOwner((Object) this);
        return pointCache;
    }

    private final void rebuildImportedObjects(List<Constraint> constraints) {
        if (excludedItems == null) {
            excludedItems = new ArrayList<>();
        }
        excludedItems.clear();
        if (!CollectionUtil.isEmpty(constraints)) {
            for (Constraint constraint : constraints) {
                Pair pair = TransformNode.resolveConstraint(constraint);
                if (pair == null) {
                    continue;
                }
                ProjectItem source = (ProjectItem) pair.getKey();
                if (source == null) {
                    continue;
                }
                Mat4f inverse = MatUtil.invert((Mat4f) pair.getValue());
                ProjectItem copy = Entity.copy(source, source.getName());
                copy.setTransform(MatUtil.multiply(new Mat4f[]{inverse, source.getLocalTransform()}));
                excludedItems.add(copy);
            }
        }
    }

    public boolean isPreferImported() {
        return preferImported;
    }

    public void setPreferImported(boolean preferImported, boolean notify) {
        if (this.preferImported == preferImported) {
            return;
        }
        this.preferImported = preferImported;
        getPointCache().setMap(getActiveMap());
    }

    private MapFile getActiveMap() {
        Project2 project = getProject();
        return cacheLevel != null && preferImported ? cacheLevel.getLoadedMap() : project != null ? project.getPointMap() : null;
    }

    public void refreshPointCache() {
        PointCache cache = getPointCache();
        cache.setClipShape(child.getBounds());
        cache.setBoundsTransform(getBoundsTransform(), null);
        MapFile map = getActiveMap();
        if (map != null) {
            cache.addMap(map, true);
        }
        if (cachePath == null) {
            List<FilterRule> rules = new ArrayList<>();
            rules.add(new FilterRule(child, ClippingState.ISOLATE));
            if (!CollectionUtil.isEmpty(excludedItems)) {
                for (ProjectItem item : excludedItems) {
                    rules.add(new FilterRule(item, ClippingState.EXCLUDE));
                }
            }
            cache.setFilterRules(rules);
        }
    }

    @Override
    public void setTransform(Mat4f transform) {
        super.setTransform(transform);
        updateTransforms();
    }

    public void readLines(List<String> lines, ConflictChecker checker) {
        child = null;
        Mat4f transform = MatUtil.identity();
        List<String> itemLines = new ArrayList<>();
        boolean inItem = false;
        List<String> childLines = new ArrayList<>();
        boolean inChild = false;
        cachePath = null;
        cacheLevel = null;
        cacheDirName = null;
        cacheFileName = STRINGS[28];
        importedFile = null;
        if (excludedItems == null) {
            excludedItems = new ArrayList<>();
        }
        excludedItems.clear();
        for (String line : lines) {
            String[] parts = line.split(STRINGS[1]);
            String key = parts[0];
            String value = parts.length == 2 ? parts[1] : "";
            if (inChild) {
                if (STRINGS[22].equals(key)) {
                    inChild = false;
                    child = StoredItemReader.fromLines(childLines, project);
                    if (child == null) {
                        Log.Logger2.error(STRINGS[24]);
                    }
                    continue;
                }
                childLines.add(line);
                continue;
            }
            if (inItem) {
                if (STRINGS[7].equals(key)) {
                    inItem = false;
                    ProjectItem item = StoredItemReader.fromLines(itemLines, project);
                    item.update();
                    excludedItems.add(item);
                    continue;
                }
                itemLines.add(line);
                continue;
            }
            if (STRINGS[36].equals(key) || STRINGS[20].equals(key) || STRINGS[3].equals(key) || STRINGS[17].equals(key)) {
                MatUtil.parseRow(parts, transform);
            } else if (STRINGS[5].equals(key)) {
                inChild = true;
            } else if (STRINGS[32].equals(key)) {
                inItem = true;
            } else if (STRINGS[34].equals(key)) {
                String path = value.trim();
                if (CollectionUtil.isBlank(path)) {
                    importedFile = null;
                } else {
                    importedFile = Paths.get(path);
                }
            } else if (STRINGS[47].equals(key)) {
                cacheDirName = value.trim();
            } else if (STRINGS[18].equals(key)) {
                cacheFileName = value.trim();
                if (CollectionUtil.isBlank(cacheFileName)) {
                    cacheFileName = STRINGS[30];
                }
            }
        }
        setTransform(transform);
        if (!CollectionUtil.isBlank(cacheFileName) && !CollectionUtil.isBlank(cacheDirName)) {
            cachePath = Paths.get(getProject().getDirectory(), cacheDirName, cacheFileName);
        }
        if (cachePath != null) {
            loadCachedImport(false);
        }
        update();
        finishLoading(true);
    }

    @Override
    public List<String> writeLines() {
        List<String> lines = super.writeLines();
        if (hasImportedFile()) {
            String file = importedFile.toString();
            lines.add(STRINGS[8] + file);
        }
        if (!CollectionUtil.isBlank(cacheDirName)) {
            lines.add(STRINGS[25] + cacheDirName);
        }
        if (!CollectionUtil.isBlank(cacheFileName)) {
            lines.add(STRINGS[38] + cacheFileName);
        }
        if (!CollectionUtil.isEmpty(excludedItems)) {
            for (ProjectItem item : excludedItems) {
                if (item == null) {
                    continue;
                }
                lines.add(STRINGS[10]);
                String typeId = String.valueOf(item.getTypeId());
                lines.add(STRINGS[37] + typeId);
                lines.add(STRINGS[40]);
                List<String> itemLines = item.writeLines();
                if (itemLines != null) {
                    lines.addAll(itemLines);
                }
                lines.add(STRINGS[6]);
                lines.add(STRINGS[21]);
            }
        }
        return lines;
    }

    public static boolean isSegmentable(ProjectItem item) {
        if (Feature2.CloudSegmentation.isEnabled()) {
            return item.isClosedShape() && item.getSize() <= MAX_SEGMENTABLE_SIZE;
        }
        return false;
    }

    @Override
    public String getDisplayName() {
        return new LocalizedMessage(STRINGS[42], getName()).toString();
    }

    @Override
    public String getTypeName() {
        return STRINGS[16];
    }

    @Override
    public void writeData(@NotNull DataWriter writer) {
        try {
            DataOutputStream stream = writer.getStream();
            MatUtil.writeMatrix(new Mat4d(getTransform()), stream);
            stream.writeFloat(getScale());
            boolean hasChild = child != null;
            stream.writeBoolean(hasChild);
            if (child != null) {
                child.write(writer);
            }
            stream.writeBoolean(hasImportedFile());
            if (hasImportedFile()) {
                stream.writeUTF(importedFile.toString());
            }
            int count = CollectionUtil.isEmpty(excludedItems) ? 0 : excludedItems.size();
            stream.writeInt(count);
            if (!CollectionUtil.isEmpty(excludedItems)) {
                for (ProjectItem item : excludedItems) {
                    if (item != null) {
                        item.write(writer);
                    }
                }
            }
        } catch (Exception e) {
            Log.Logger2.error(STRINGS[29] + Log.getStackTrace(e));
        }
    }

    @Override
    public boolean readData(DataInputStream stream, String source, String target) {
        if (excludedItems == null) {
            excludedItems = new ArrayList<>();
        }
        excludedItems.clear();
        try {
            Mat4f transform = MatUtil.readMatrix(stream, false);
            if (transform != null) {
                setTransform(transform);
            }
            setScale(stream.readFloat(), false);
            child = null;
            if (stream.readBoolean()) {
                child = StoredItemReader.read(stream, project, source, target, null);
                child.setColor(getDisplayColor(), false, false);
                child.update();
            }
            if (stream.readBoolean()) {
                importedFile = Paths.get(stream.readUTF());
            }
            int count = stream.readInt();
            for (int i = 0; i < count; i++) {
                ProjectItem item = StoredItemReader.read(stream, project, source, target, null);
                if (item != null) {
                    item.update();
                    excludedItems.add(item);
                }
            }
            update();
            finishLoading(true);
            return true;
        } catch (Exception e) {
            Log.Logger2.error(STRINGS[15] + e.toString());
            Log.Logger2.error(Log.getStackTrace(e));
            return false;
        }
    }

    @Override
    public void update() {
        super.update();
        if (excludedItems == null && child != null) {
            if (excludedItems == null) {
                excludedItems = new ArrayList<>();
            }
            excludedItems.clear();
            if (getProject() != null) {
                MapFile map = getProject() == null ? null : getProject().getPointMap();
                PointCache cache = map != null ? map.getCache() : null;
                if (cache == null) {
                    return;
                }
                List constraints = cache.getConstraints();
                if (CollectionUtil.isEmpty(constraints)) {
                    return;
                }
                List<Constraint> others = new ArrayList<>();
                for (Object element : constraints) {
                    Constraint constraint = (Constraint) element;
                    if (constraint.getTarget() == child) {
                        continue;
                    }
                    others.add(constraint);
                }
                rebuildImportedObjects(others);
                combinedRegion = getCombinedRegion();
            }
        }
        refreshPointCache();
    }

    public static Path computeImportPath(PointCloudNode node, boolean export) {
        if (node == null) {
            return null;
        }
        Path directory = getCacheRootDir(node.getProject());
        List filters = FileFilters.CLOUD.getFilters(export, false);
        Path path = FileChooser.chooseFile(LocalizedMessage.get(export ? STRINGS[33] : STRINGS[31], new Object[0]), directory, ApplicationState.getInstance().getWindow(), ApplicationState.getInstance().getDisplayScale(), 0, filters, true);
        if (path != null && !FileUtil.ensureDirectories(path.getParent())) {
            path = null;
        }
        if (path != null) {
            lastImportDir = path.getParent();
        }
        return path;
    }

    private static Path getCacheRootDir(Project2 project) {
        if (lastImportDir == null) {
            lastImportDir = project.getDefaultImportDirectory();
        }
        return lastImportDir;
    }

    public boolean launchImportTask() {
        Path path = computeImportPath(this, false);
        if (path == null) {
            return false;
        }
        NameFilter nameFilter;
        Path file;
        if (path.toFile().isDirectory()) {
            nameFilter = ParseOptions.XYZ.getNameFilter();
            file = path.resolve(getName() + nameFilter.getExtension());
        } else {
            nameFilter = FileUtil.detectNameFilter(path);
            file = path;
        }
        ApplicationState settings = this.settings;
        MessageHost listener = settings != null ? settings.getListener() : null;
        if (!(FileFilters.CLOUD.findFormat(nameFilter) instanceof ParseOptions format)) {
            Log.Logger2.error(STRINGS[26] + String.valueOf(file));
            Log.Logger2.error(STRINGS[39]);
            if (listener != null) {
                listener.post(new Object[]{LocalizedMessage.get(STRINGS[35], path.toString())});
            }
            return false;
        }
        Object[] args = new Object[2];
        args[0] = LocalizedMessage.get(STRINGS[2], new Object[0]);
        args[1] = 0;
        Reporter reporter = (Reporter) listener.post(args);
        reporter.setMessage(LocalizedMessage.get(STRINGS[13], new Object[0]));
        Project2 project = getProject();
        createImportJob(file, settings != null ? settings.getCellPanel() : null, format, reporter, project).execute();
        return true;
    }

    private Task createImportJob(Path path, CellPanel panel, ParseOptions format, Reporter reporter, ProjectInfo2 project) {
        return new ImportTask(this, panel, project, path, format, reporter);
    }

    public void resetImport(boolean notify) {
        long oldNumPoints = this.numPoints;
        cachePath = null;
        if (cacheLevel != null) {
            if (cacheLevel.getLoadedMap() != null) {
                cacheLevel.getLoadedMap().dispose();
            }
        }
        cacheLevel = null;
        this.numPoints = 0L;
        if (cacheDirName != null) {
            Path directory = Paths.get(getProject().getDirectory(), cacheDirName);
            try {
                FileUtil.delete(directory);
            } catch (Exception e) {
                Log.Logger2.error(CollectionUtil.format(STRINGS[4], new Object[]{Long.valueOf(getId()), directory}));
                Log.Logger2.error(Log.getStackTrace(e));
            }
        }
        cacheDirName = null;
        refreshPointCache();
        Project2 project = getProject();
        MapFile map = project != null ? project.getPointMap() : null;
        List constraints = map != null ? map.getCache().getConstraints() : null;
        rebuildImportedObjects(constraints);
        update();
        boolean oldPreferImported = this.preferImported;
        this.preferImported = true;
        refresh();
        if (notify) {
            notifyChanged(ChangeType.RECALCULATE_SHAPE, false);
        }
        firePropertyChanged(ImportProperty.NUM_POINTS, Long.valueOf(oldNumPoints));
        Path oldFile = this.importedFile;
        this.importedFile = null;
        if (this.importedFile != oldFile) {
            firePropertyChanged(ImportProperty.IMPORTED_FILE, oldFile);
        }
        if (this.preferImported != oldPreferImported) {
            firePropertyChanged(ImportProperty.PREFER_IMPORTED, Boolean.valueOf(oldPreferImported));
        }
    }

    public boolean importFromPath(Path path, Task task, boolean interactive) {
        if (task != null) {
            task.getProgressBar().setPercent(0);
        }
        CellPanel panel = task != null ? task.getPanel() : null;
        NameFilter nameFilter = FileUtil.detectNameFilter(path);
        if (FileFilters.CLOUD.findFormat(nameFilter) instanceof ParseOptions format) {
            MessageHost listener = ApplicationState.getInstance().getListener();
            Object[] args = new Object[2];
            args[0] = LocalizedMessage.get(STRINGS[41], new Object[0]);
            args[1] = 0;
            Reporter reporter = (Reporter) listener.post(args);
            reporter.setMessage(LocalizedMessage.get(STRINGS[48], new Object[0]));
            if (panel != null) {
                panel.showProgress(true, true, true, LocalizedMessage.get(STRINGS[48], new Object[0]), 0);
                panel.setCancelAction(new NotifyAction(this, "", task));
            }
            long oldNumPoints = this.numPoints;
            boolean success;
            switch (format) {
                case PTS:
                case XYZ:
                case E57: {
                    if (pointCache != null && pointCache.getMap() != null && cachePath != null) {
                        Log.Logger2.error(STRINGS[9]);
                        pointCache.getMap().dispose();
                    }
                    cachePath = null;
                    cacheLevel = null;
                    this.numPoints = 0L;
                    cacheDirName = String.valueOf(getId());
                    if (pointCache != null) {
                        pointCache.setMap(getActiveMap());
                    }
                    Path tempPath = Paths.get(getProject().getDirectory(), cacheDirName, STRINGS[0]);
                    cachePath = Paths.get(getProject().getDirectory(), cacheDirName, cacheFileName);
                    FileUtil.ensureDirectories(tempPath);
                    FileUtil.ensureDirectories(cachePath);
                    FileUtil.delete(tempPath);
                    FileUtil.delete(cachePath);
                    success = PointCloudLoader.convert(path, format, tempPath, cachePath, child.getBounds(), task, 100, reporter);
                    FileUtil.delete(tempPath);
                    break;
                }
                default:
                    success = false;
                    break;
            }
            if (success) {
                finishImport(path, interactive, reporter, oldNumPoints);
            } else {
                cachePath = null;
                cacheLevel = null;
                this.numPoints = 0L;
                cacheDirName = null;
            }
            listener.complete(reporter);
            if (task != null && success) {
                int progress = 100;
                task.getProgressBar().setPercent(Math.min(progress, 100));
                reporter.setProgress(Float.valueOf(progress));
            }
            if (panel != null) {
                panel.setProgressVisible(false);
            }
            return success;
        }
        return false;
    }

    private void finishImport(Path importedFile, boolean interactive, Reporter reporter, long oldNumPoints) {
        loadCachedImport(true);
        setDirty(false);
        reporter.setProgress(Float.valueOf(100.0F));
        reporter.setResult(LocalizedMessage.get(STRINGS[19], FileUtil.abbreviate(importedFile, 40)));
        boolean oldPreferImported = this.preferImported;
        this.preferImported = true;
        firePropertyChanged(ImportProperty.NUM_POINTS, Long.valueOf(oldNumPoints));
        Path oldFile = this.importedFile;
        this.importedFile = importedFile;
        firePropertyChanged(ImportProperty.IMPORTED_FILE, oldFile);
        firePropertyChanged(ImportProperty.PREFER_IMPORTED, Boolean.valueOf(oldPreferImported));
        firePropertyChanged(Setting.ALL, Boolean.valueOf(true));
    }

    private void loadCachedImport(boolean wait) {
        if (cachePath == null) {
            return;
        }
        cacheLevel = null;
        Log.Logger2.info(STRINGS[12]);
        try {
            if (cachePath.toFile().exists()) {
                try {
                    Level2 level = new Level2(project, null, cachePath);
                    if (!level.isInvalid()) {
                        CompletableFuture future = level.loadAsync(this::onImportComplete);
                        if (wait) {
                            future.get();
                        }
                    }
                } catch (Exception e) {
                    Log.Logger2.error(STRINGS[45]);
                    Log.Logger2.error(Log.getStackTrace(e));
                }
                return;
            }
            Log.Logger2.info(STRINGS[11] + String.valueOf(cachePath));
        } catch (Exception e) {
            Log.Logger2.error(STRINGS[23] + String.valueOf(cachePath));
        }
    }

    private boolean onImportComplete(Level2 cacheLevel) {
        this.cacheLevel = cacheLevel;
        MapFile map = this.cacheLevel != null ? this.cacheLevel.getLoadedMap() : null;
        numPoints = map != null ? map.getPointCount() : 0L;
        getPointCache().setMap(map);
        update();
        refresh();
        return true;
    }

    /** The extract action is offered unless the item is deleted. */
    private EnabledState getExtractState() {
        return isDeleted() ? EnabledState.DISABLED : EnabledState.ENABLED;
    }

    public boolean isHideSourcePoints() {
        return hideSourcePoints;
    }

    @Override
    public void finishLoading(boolean loaded) {
        super.finishLoading(loaded);
        updateRegionDisplay(hideSourcePoints);
    }

    @Override
    public void remove(boolean notify) {
        hideSourcePoints = false;
        updateRegionDisplay(hideSourcePoints);
        super.remove(notify);
    }

    public final Region getCombinedRegion() {
        if (combinedRegion != null) {
            return combinedRegion;
        }
        combinedRegion = child == null ? null : new ShapeRegion(child);
        if (!CollectionUtil.isEmpty(excludedItems)) {
            Region excluded;
            if (excludedItems.size() > 1) {
                Region[] regions = excludedItems.stream().map(ShapeRegion::new).toArray(Region[]::new);
                excluded = Region.combine(RegionOperation.UNION, regions);
            } else {
                excluded = new ShapeRegion(excludedItems.get(0));
            }
            combinedRegion = Region.combine(RegionOperation.INTERSECTION, new Region[]{combinedRegion, Region.invert(excluded)});
        }
        return combinedRegion;
    }

    public void updateRegionDisplay(boolean hide) {
        SelectionFilter filter = PointCache.getSelectionFilter();
        if (filter == null) {
            return;
        }
        Region region = getCombinedRegion();
        if (hide) {
            filter.addItem(region, getProject(), ClippingState.EXCLUDE);
            return;
        }
        filter.removeItem(region);
    }

    @Override
    public EnabledState getEnabledState(Setting setting, Object value) {
        ImportProperty property = setting.unwrap(ImportProperty.class);
        if (property == null) {
            return super.getEnabledState(setting, value);
        }
        switch (property) {
            case EXTRACT:
                return getExtractState();
            case IMPORTED_FILE:
            case NUM_POINTS:
                return EnabledState.READ_ONLY;
            default:
                return isLocked() ? EnabledState.READ_ONLY : EnabledState.ENABLED;
        }
    }

    @Override
    public boolean setValue(Setting<?> setting, Object value, boolean notify) {
        ImportProperty property = setting.unwrap(ImportProperty.class);
        if (property == null) {
            return super.setValue(setting, value, notify);
        }
        Object oldValue = getValue(setting);
        switch (property) {
            case EXTRACT:
            case IMPORT:
            case CLEAR:
            case NUM_POINTS:
                return false;
            case IMPORTED_FILE:
                if (value instanceof Path) {
                    importedFile = (Path) value;
                    break;
                }
                if (value instanceof String) {
                    importedFile = Paths.get((String) value);
                    break;
                }
                return false;
            case HIDE_SOURCE_POINTS:
                if (value instanceof Boolean) {
                    hideSourcePoints = (Boolean) value;
                    updateRegionDisplay(hideSourcePoints);
                    break;
                }
                return false;
            case PREFER_IMPORTED:
                if (value instanceof Boolean) {
                    setPreferImported(((Boolean) value).booleanValue(), notify);
                    break;
                }
                return false;
            default:
                Log.Logger2.error(STRINGS[27] + getClass().getSimpleName() + STRINGS[43] + String.valueOf(setting) + "");
                return false;
        }
        fireValueChanged(setting, oldValue, true, notify, notify);
        return true;
    }

    @Override
    public Object getValue(Setting setting) {
        ImportProperty property = setting.unwrap(ImportProperty.class);
        if (property == null) {
            return super.getValue(setting);
        }
        switch (property) {
            case EXTRACT:
            case IMPORT:
            case CLEAR:
                return null;
            case IMPORTED_FILE:
                if (hasImportedFile()) {
                    return importedFile.toString();
                }
                return null;
            case HIDE_SOURCE_POINTS:
                return isHideSourcePoints();
            case PREFER_IMPORTED:
                return preferImported;
            case NUM_POINTS:
                return getNumPoints();
            default:
                break;
        }
        Log.Logger2.error(STRINGS[14] + getClass().getSimpleName() + STRINGS[46] + String.valueOf(setting) + "");
        return null;
    }

    /** The menu entries of the wrapped cloud item; none without one. */
    @Override
    public java.util.Collection<MenuItem> getItems(PointerContext context) {
        return child != null ? child.getItems(context) : new ArrayList<>();
    }

    public boolean isMovable() {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    public boolean isSnappable() {
        return false;
    }

    public boolean castsShadows() {
        return ApplicationState.query(settings -> settings.isShadowsEnabled(), Boolean.valueOf(false));
    }

    public boolean isTransparent() {
        return false;
    }

    public int getDimensionCount() {
        return 3;
    }

    public boolean writeHalfExtents(ByteBuffer buffer) {
        SceneBox dimensions = getBounds();
        buffer.putFloat((float) dimensions.getSizeX() / 2.0F).putFloat((float) dimensions.getSizeY() / 2.0F).putFloat((float) dimensions.getSizeZ() / 2.0F);
        return true;
    }

    public boolean isClippable() {
        return false;
    }

    public int getVertexCount() {
        return 0;
    }

    public int getEdgeCount() {
        return 0;
    }

    public int getFaceCount() {
        return 0;
    }

    public int getTriangleCount() {
        return 0;
    }

    public Mesh createMesh(boolean smooth, boolean closed, double tolerance, int resolution, double angle, boolean normals, boolean optimize) {
        return null;
    }

    public boolean hasMesh() {
        return false;
    }

    public boolean handleTransform(TransformController controller, EmbeddedPanel panel) {
        return false;
    }

    public Point3f getVertex(int index, boolean world) {
        return null;
    }

    public int getLineWidth() {
        return 0;
    }

    protected boolean hasNormals() {
        return false;
    }

    @Override
    public BranchGroup buildBranchGroup(EmbeddedPanel panel) {
        return super.buildBranchGroup(panel);
    }
}
