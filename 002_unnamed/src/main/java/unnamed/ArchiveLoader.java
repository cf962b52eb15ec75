package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Matrices.Mat4d;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.Logger;

public class ArchiveLoader extends Config2 {
    private AtomicInteger itemCounter;
    private AtomicInteger processedCounter;
    public int[] slotCounts;
    public int flags;
    private Settings3 config;
    protected TreeNode3 rootNode;
    private String targetName;
    private Project2 context;
    private List<PropertyMap> entries;
    private boolean skipHandler;
    private static Logger2[] gsCache;
    private static final String[] stringTable;
    public static final String AdvancedDropDown;
    public static final String compound;
    public static final String okIcon;
    public static final String accessModes;
    public static final String chartType;

    static {
        String[] table = new String[51];
        int count = 0;
        setGsCache(new Logger2[1]);
        // Decodes the packed string table, first block with key 88, second block with key 102.
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '!';
        int key = 88;
        boolean secondBlock = false;
        int position = -1;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int i = 0;
            do {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 98;
                        break;
                    case 1:
                        mask = 51;
                        break;
                    case 2:
                        mask = 102;
                        break;
                    case 3:
                        mask = 65;
                        break;
                    case 4:
                        mask = 1;
                        break;
                    case 5:
                        mask = 26;
                        break;
                    default:
                        mask = 112;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
                i++;
            } while (i < chars.length);
            table[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
            } else if (!secondBlock) {
                packed = "";
                packedLength = packed.length();
                chunkLength = '\u0004';
                position = -1;
                key = 102;
                secondBlock = true;
            } else {
                break;
            }
        }
        stringTable = table;
        chartType = table[50];
        AdvancedDropDown = table[32];
        okIcon = table[1];
        compound = table[36];
        accessModes = table[6];
    }

    @Override
    public TreeNode3 getRootNode() {
        return this.rootNode;
    }

    public List<PropertyMap> getEntries() {
        return this.entries;
    }

    public TreeNode3 getRootNodeCopy() {
        return this.rootNode;
    }

    public int getItemCount() {
        return this.itemCounter.get();
    }

    public int getProcessedCount() {
        return this.processedCounter.get();
    }

    public ArchiveLoader(Settings3 config, Project2 context) {
        this.itemCounter = new AtomicInteger(0);
        this.processedCounter = new AtomicInteger(0);
        this.slotCounts = new int[12];
        this.flags = 0;
        this.rootNode = new TreeNode3();
        this.targetName = "";
        this.entries = new ArrayList<>();
        for (int i = 0; i < this.slotCounts.length; i++) {
            this.slotCounts[i] = 0;
        }

        this.config = config;
        this.context = context;
    }

    public ArchiveLoader(Settings3 config, Project2 context, String targetName, Reporter reporter) {
        super(reporter);
        this.itemCounter = new AtomicInteger(0);
        this.processedCounter = new AtomicInteger(0);
        this.slotCounts = new int[12];
        this.flags = 0;
        this.rootNode = new TreeNode3();
        this.targetName = "";
        this.entries = new ArrayList<>();
        this.targetName = targetName;
        progress.setValue(0);
        Arrays.fill(this.slotCounts, 0);
        this.config = config;
        this.context = context;
        this.skipHandler = this.context == null || this.context.getImportHandler() == null;
        if (Logger2.getLevel() == null) {
            setGsCache(new Logger2[1]);
        }
    }

    @Override
    public Archive load(BinaryReader reader) throws Exception {
        Cache cache = loadSettings.cache;
        if (cache == null) {
            this.getReporter().error(stringTable[20]);
            return null;
        }

        if (!AppContext3.accepts(cache, this.context)) {
            this.getReporter().error(stringTable[43]);
            return null;
        }

        long startTime = System.currentTimeMillis();
        reader.available();
        this.entries = new ArrayList<>();
        this.itemCounter.set(0);
        this.processedCounter.set(0);
        PropertyMap typeCounts = new PropertyMap();
        long[] timings = new long[10];
        PropertyMap header = Exporter2.readHeader(reader, this.getReporter());
        if (header == null) {
            return null;
        }

        advancedVisible = header.getOrDefault((Object) stringTable[2], (String) null);
        boolean ignoreName = false;
        boolean useTargetName = false;
        boolean legacyFormat = false;
        String options = (String) header.get(stringTable[12]);
        if (options != null) {
            String[] parts = options.split("");
            for (int i = 0; i < parts.length; i++) {
                String[] pair = parts[i].trim().split("");
                String option = pair[0].trim().toLowerCase();
                switch (option.hashCode()) {
                    case -1863949868:
                        if (option.equals(stringTable[31])) {
                            ignoreName = true;
                        }
                        break;
                    case -1673856326:
                        if (option.equals(stringTable[22])) {
                            if (pair.length == 2) {
                                this.sourcePath = pair[1].trim();
                            }
                        }
                        break;
                    case -1043511661:
                        if (option.equals(stringTable[37])) {
                            useTargetName = true;
                        }
                        break;
                    case -403417231:
                        if (option.equals(stringTable[42])) {
                            legacyFormat = true;
                            this.getReporter().info(stringTable[18]);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        boolean nameMatches = ignoreName || ((String) header.get(stringTable[5])).toLowerCase().trim().equals(this.targetName.toLowerCase().trim());
        Archive parentArchive = loadSettings.archive;
        boolean usingRelative = loadSettings.usingRelative;
        Color color = loadSettings.color;
        PageOptions pageOptions = loadSettings.pageOptions;
        Path outputPath = loadSettings.path;
        File outputFile = outputPath != null ? outputPath.toFile() : null;
        int level = loadSettings.level;
        boolean relativeMode = loadSettings.relativeMode;
        File file = loadSettings.file;
        Path filePath = file != null ? file.toPath() : null;
        Counter counter = new Counter();
        Archive archive;
        if (!legacyFormat) {
            this.rootNode.setAttributes(new PropertyMap());
            this.rootNode.setName(this.targetName);
            PropertyMap rootAttributes = this.rootNode.getAttributes();
            rootAttributes.put(stringTable[25], header);
            PropertyMap info = new PropertyMap();
            info.put(stringTable[38], header.get(stringTable[33]));
            rootAttributes.put(stringTable[4], info);
            rootAttributes.put(stringTable[27], Boolean.valueOf(nameMatches));
            List<TreeNode3> nodes = new ArrayList<>();
            List<TreeNode3> orphans = new ArrayList<>();
            Map<Integer, TreeNode3> nodesById = new HashMap<>();
            int nodeCount = reader.readInt();
            for (int i = 0; i < nodeCount; i++) {
                PropertyMap nodeInfo = Archive.readEntry(reader, advancedVisible, this.sourcePath);
                if (nodeInfo != null) {
                    int id = (Integer) nodeInfo.get(stringTable[40]);
                    String name = (String) nodeInfo.get(stringTable[41]);
                    int parentId = nodeInfo.containsKey(stringTable[14]) ? ((Integer) nodeInfo.get(stringTable[48])).intValue() : Integer.MIN_VALUE;
                    TreeNode3 node = new TreeNode3();
                    nodes.add(node);
                    node.setAttributes(new PropertyMap());
                    PropertyMap nodeAttributes = node.getAttributes();
                    nodeAttributes.put(stringTable[4], nodeInfo);
                    node.setName(useTargetName ? this.targetName : name);
                    nodesById.put(id, node);
                    if (parentId == Integer.MIN_VALUE) {
                        Reporter reporter = this.getReporter();
                        String nodeName = node.getName();
                        reporter.info(stringTable[7] + nodeName + stringTable[45] + id);
                        orphans.add(node);
                    }
                }
            }

            Iterator<TreeNode3> nodeIterator = nodes.iterator();
            while (nodeIterator.hasNext()) {
                TreeNode3 node = nodeIterator.next();
                PropertyMap nodeAttributes = node.getAttributes();
                PropertyMap nodeInfo = (PropertyMap) nodeAttributes.get(stringTable[4]);
                ((Integer) nodeInfo.get(stringTable[15])).intValue();
                int parentId = nodeInfo.containsKey(stringTable[48]) ? ((Integer) nodeInfo.get(stringTable[48])).intValue() : Integer.MIN_VALUE;
                TreeNode3 parent = parentId != Integer.MIN_VALUE ? nodesById.get(Integer.valueOf(parentId)) : null;
                if (parent != null) {
                    parent.addChild(node);
                } else {
                    this.rootNode.addChild(node);
                }
            }

            PropertyMap archives = new PropertyMap();
            archive = buildTree(parentArchive, this.rootNode, this.config, cache, color, relativeMode, usingRelative, this.getReporter(), archives);
            if (archive != null) {
                archive.attach(this);
            }

            resultMap.put(stringTable[3], archive);
            this.rootNode.setLoaded(true);
            this.getReporter().info(stringTable[28]);
            boolean hasCount = reader.readBoolean();
            int remaining = hasCount ? reader.readInt() : 0;
            if (hasCount) {
                this.getReporter().report(MessageType.STATUS, new LocalizedMessage(stringTable[10], Integer.valueOf(remaining)));
            }

            while (hasCount ? remaining-- > 0 : reader.available() > 0) {
                if (this.itemCounter.get() > level) {
                    break;
                }

                readPrefix(reader, counter, this.resolvedPath, this.getReporter());
                Item3 item = processEntry(reader, advancedVisible, this.sourcePath, filePath, matrix, pageOptions, outputFile, loadSettings.zipEntries, relativeMode, usingRelative, null, this.context, nodesById, this.rootNode, archives, this.getReporter(), timings, typeCounts, this.itemCounter, this.processedCounter);
                if (item == null) {
                    break;
                }
            }

            this.getReporter().report(MessageType.STATUS, new LocalizedMessage(stringTable[30], this.itemCounter));
            Iterator countIterator = typeCounts.entrySet().iterator();
            while (countIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) countIterator.next();
                int typeId = (Integer) entry.getKey();
                int typeCount = (Integer) entry.getValue();
                this.getReporter().report(MessageType.STATUS, new LocalizedMessage(stringTable[13], Item3.getTypeName(typeId), Integer.valueOf(typeCount)));
            }

            this.getReporter().report(MessageType.STATUS, new LocalizedMessage(stringTable[0], Integer.valueOf(this.getProcessedCount())));
            long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000L;
            long remainderSeconds = elapsedSeconds - 60L * (elapsedSeconds / 60L);
        } else {
            String format = reader.readUTF();
            if (!stringTable[16].equalsIgnoreCase(format)) {
                return null;
            }

            String version = reader.readUTF();
            if (!stringTable[11].equalsIgnoreCase(version)) {
                return null;
            }

            if (parentArchive != null) {
                parentArchive.attach(this);
            }

            archive = Archive.readArchive(reader, advancedVisible, this.sourcePath, parentArchive, useTargetName ? this.targetName : null, this.rootNode.getPath(), color, cache, relativeMode, usingRelative, ignoreName, filePath, matrix, pageOptions, outputFile, loadSettings.zipEntries, this.getReporter(), this.resolvedPath, timings, typeCounts, this.itemCounter, this.processedCounter, counter);
            resultMap.put(stringTable[24], archive);
        }

        ArchiveSummary summary = ArchiveSummary.of(cache.getArchive());
        Project2 document = archive.getDocument();
        if (file != null) {
            writer = ArchiveWriter.create(file.toPath(), summary, document);
            writer.format = ExportFormat.MSZ.toString();
            writer.title = advancedVisible;
            writer.path = this.sourcePath;
            writer.flag = legacyFormat;
        }

        return archive;
    }

    @Nullable
    public static Item3 processEntry(BinaryReader reader, String title, String source, @Nullable Path path, Mat4d matrix, PageOptions pageOptions, File outputFile, @Nullable Map<String, List<ZipEntryPath>> zipEntries, boolean importEnabled, boolean usingRelative, Cache cache, Project2 project, Map<Integer, TreeNode3> nodesById, TreeNode3 rootNode, PropertyMap archives, @NotNull ItemListener3 listener, long[] timings, PropertyMap typeCounts, @NotNull AtomicInteger itemCounter, @NotNull AtomicInteger processedCounter) {
        long startTime = System.nanoTime();
        int batchSize = 1000;
        Item3 item;
        try {
            item = Builder2.build(reader, project, title, source, path);
        } catch (Exception e) {
            listener.onError(e);
            return null;
        }

        if (item == null) {
            listener.report(Severity.ERROR, stringTable[29]);
            processedCounter.incrementAndGet();
            return item;
        }

        if (!item.isValid()) {
            listener.report(new LocalizedMessage(stringTable[26], item.toString()));
            processedCounter.incrementAndGet();
            return item;
        }

        if (Settings3.skipIds != null && !Settings3.skipIds.contains(item.getId())) {
            listener.report(new LocalizedMessage(stringTable[39], Integer.valueOf(item.getId()), item));
            return item;
        }

        if (timings != null) {
            timings[0] += System.nanoTime() - startTime;
        }

        long transformStart = System.nanoTime();
        if (matrix != null) {
            item.transform(matrix);
        }

        if (timings != null) {
            timings[1] += System.nanoTime() - transformStart;
        }

        long lookupStart = System.nanoTime();
        Cache targetCache;
        Archive target;
        if (cache != null) {
            targetCache = cache;
            target = targetCache.getArchive();
        } else {
            TreeNode3 node = nodesById.get((int) item.getNodeId());
            if (node == null) {
                node = rootNode;
                PropertyMap rootAttributes = rootNode.getAttributes();
                if (rootAttributes != null && rootAttributes.containsKey(stringTable[27]) && rootNode.hasChildren()) {
                    node = rootNode.getChild(0);
                }
            }

            if (timings != null) {
                timings[2] += System.nanoTime() - lookupStart;
            }

            long fetchStart = System.nanoTime();
            target = (Archive) archives.get(node);
            targetCache = (Cache) archives.getRaw(node);
            if (timings != null) {
                timings[3] += System.nanoTime() - fetchStart;
            }

            lookupStart = System.nanoTime();
            PropertyMap nodeAttributes = node.getAttributes();
            String prefix = nodeAttributes.getOrDefault((Object) stringTable[49], "");
            String group = node.getAttributes().getOrDefault((Object) stringTable[8], "");
            if (!CollectionUtil.isEmpty(prefix)) {
                item.setProperty(stringTable[9], (Object) (prefix + "" + item.getName()), false);
            }

            if (!CollectionUtil.isEmpty(group)) {
                item.setProperty(stringTable[23], (Object) group, false);
            }
        }

        if (timings != null) {
            timings[4] += System.nanoTime() - lookupStart;
        }

        long importStart = System.nanoTime();
        int size = (int) item.getSize();
        itemCounter.incrementAndGet();
        if (importEnabled && project != null && project.getImportHandler() != null) {
            project.getImportHandler().importItem(item, targetCache, pageOptions, usingRelative, size, outputFile, zipEntries);
        } else {
            target.add(item);
        }

        item.finish();
        if (timings != null) {
            timings[5] += System.nanoTime() - importStart;
        }

        if (typeCounts != null) {
            typeCounts.put(Integer.valueOf(item.getId()), Integer.valueOf(typeCounts.getOrDefault(Integer.valueOf(item.getId()), 0) + 1));
        }

        if (itemCounter.get() % (10 * batchSize) == 0) {
            Logger logger = Log.LOGGER;
            int count = itemCounter.get();
            logger.debug(stringTable[34] + count);
        }

        return item;
    }

    @Override
    public void readFrom(InputStreamReader reader) throws Exception {
    }

    public static Archive buildTree(Archive parent, TreeNode3 node, Settings3 config, Cache parentCache, Color color, boolean relativeMode, boolean usingRelative, @NotNull ItemListener3 listener, PropertyMap archives) {
        if (node != null && parentCache != null) {
            boolean collapse = node.getAttributes().getBool(stringTable[19], false);
            boolean singleChild = node.hasSingleChild();
            if (collapse && singleChild) {
                return buildTree(parent, (TreeNode3) node.getChildren().get(0), config, parentCache, color, relativeMode, usingRelative, listener, archives);
            }

            if (singleChild && node.getParent() == null) {
                PropertyMap childAttributes = ((TreeNode3) node.getChildren().get(0)).getAttributes();
                PropertyMap info = (PropertyMap) childAttributes.get(stringTable[21]);
                String xml = info != null ? (String) info.get(stringTable[47]) : null;
                XmlProperties properties = new XmlProperties();
                if (xml != null) {
                    properties.loadFromString(xml);
                }

                properties.add(stringTable[46]);
                if (info != null) {
                    info.put((Object) stringTable[35], (Object) properties.toMultilineString());
                }
            }

            Cache cache = Cache.create(parent, (PropertyMap) node.getAttributes().get(stringTable[4]), config, node.getName(), node.getPath(), color, parentCache, relativeMode, usingRelative);
            Archive archive = cache.getArchive();
            archives.store(node, archive, cache);
            if (node.getChildren() != null) {
                Iterator iterator = node.getChildren().iterator();
                while (iterator.hasNext()) {
                    buildTree(null, (TreeNode3) iterator.next(), config, cache, color, relativeMode, usingRelative, listener, archives);
                }
            }

            return archive;
        }

        return null;
    }

    public static Map<String, List<ZipEntryPath>> indexZipEntries(@NotNull File file) {
        if (file == null) {
            return null;
        }

        Map<String, List<ZipEntryPath>> index = null;
        ZipFile zipFile = FileUtil.openZip(file);
        if (zipFile == null) {
            return null;
        }

        Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
        while (zipEntries.hasMoreElements()) {
            ZipEntry entry = zipEntries.nextElement();
            Path path = Paths.get(entry.getName());
            String group = null;
            int start = -1;
            for (int i = 0; i < path.getNameCount(); i++) {
                if (path.getName(i).toString().equals(stringTable[44])) {
                    if (i < path.getNameCount() - 1) {
                        group = path.getName(i + 1).toString();
                    }

                    start = i + 2;
                    break;
                }
            }

            // Entries with nothing below the group folder have no relative path.
            if (start == -1 || group == null || start >= path.getNameCount()) {
                continue;
            }

            Path relativePath = path.subpath(start, path.getNameCount());
            List<ZipEntryPath> list = index != null ? index.get(group) : null;
            if (list == null) {
                if (index == null) {
                    index = new HashMap<>();
                }

                list = new ArrayList<>();
                index.put(group, list);
            }

            list.add(new ZipEntryPath(entry, relativePath));
        }

        try {
            zipFile.close();
        } catch (IOException e) {
            Log.LOGGER.error(stringTable[17]);
            Log.LOGGER.error(Log.toStackTrace(e));
        }

        return index;
    }

    public static void setGsCache(Logger2[] cache) {
        gsCache = cache;
    }

    public static Logger2[] getGsCache() {
        return gsCache;
    }
}
