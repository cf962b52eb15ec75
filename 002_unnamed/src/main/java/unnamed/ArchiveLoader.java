package unnamed;

import app.appstate.RvAppState;
import app.de.RvTransientDataManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.project.RvProjectManager;
import io.CountingDataInputStream;
import io.RvLoader;
import io.files.GroupFileFormat;
import io.rv3d.RvIoBinaryRV3D;
import io.rv3d.RvLoaderBinaryRV3D.ZipEntryData;
import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.NotificationsUtil;
import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Matrices.Mat4d;
import util.RvMutable;
import util.RvSystemDef;
import util.RvTranslation;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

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

public class ArchiveLoader extends RvLoader {
    private AtomicInteger itemCounter;
    private AtomicInteger processedCounter;
    public int[] slotCounts;
    public int flags;
    private RvAppState config;
    protected RvBaseOBS rootNode;
    private String targetName;
    private Project2 context;
    private List<RvConfigurationManager> entries;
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
    public RvBaseOBS getRootNode() {
        return this.rootNode;
    }

    public List<RvConfigurationManager> getEntries() {
        return this.entries;
    }

    public RvBaseOBS getRootNodeCopy() {
        return this.rootNode;
    }

    public int getItemCount() {
        return this.itemCounter.get();
    }

    public int getProcessedCount() {
        return this.processedCounter.get();
    }

    public ArchiveLoader(RvAppState config, Project2 context) {
        this.itemCounter = new AtomicInteger(0);
        this.processedCounter = new AtomicInteger(0);
        this.slotCounts = new int[12];
        this.flags = 0;
        this.rootNode = new RvBaseOBS();
        this.targetName = "";
        this.entries = new ArrayList<>();
        for (int i = 0; i < this.slotCounts.length; i++) {
            this.slotCounts[i] = 0;
        }

        this.config = config;
        this.context = context;
    }

    public ArchiveLoader(RvAppState config, Project2 context, String targetName, IRvNotifProgress reporter) {
        super(reporter);
        this.itemCounter = new AtomicInteger(0);
        this.processedCounter = new AtomicInteger(0);
        this.slotCounts = new int[12];
        this.flags = 0;
        this.rootNode = new RvBaseOBS();
        this.targetName = "";
        this.entries = new ArrayList<>();
        this.targetName = targetName;
        m_notif.setPercent(0);
        Arrays.fill(this.slotCounts, 0);
        this.config = config;
        this.context = context;
        this.skipHandler = this.context == null || this.context.getDE() == null;
        if (Logger2.getLevel() == null) {
            setGsCache(new Logger2[1]);
        }
    }

    @Override
    public RvDEItemGroup parseObjectStreamBinary(CountingDataInputStream reader) throws Exception {
        RvGroupStructureNode cache = configManager.fatherGroupNode;
        if (cache == null) {
            this.getNotif().addError(stringTable[20]);
            return null;
        }

        if (!RvProjectManager.belongToTheSameProject(cache, this.context)) {
            this.getNotif().addError(stringTable[43]);
            return null;
        }

        long startTime = System.currentTimeMillis();
        reader.available();
        this.entries = new ArrayList<>();
        this.itemCounter.set(0);
        this.processedCounter.set(0);
        RvConfigurationManager typeCounts = new RvConfigurationManager();
        long[] timings = new long[10];
        RvConfigurationManager header = RvIoBinaryRV3D.readHeaderBinary(reader, this.getNotif());
        if (header == null) {
            return null;
        }

        inputFileVersionId = header.getString(stringTable[2], null);
        boolean ignoreName = false;
        boolean useTargetName = false;
        boolean legacyFormat = false;
        String options = (String) header.getConfigurationItem(stringTable[12]);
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
                                this.inputFileInternalFormat = pair[1].trim();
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
                            this.getNotif().addDebug(stringTable[18]);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        boolean nameMatches = ignoreName || ((String) header.getConfigurationItem(stringTable[5])).toLowerCase().trim().equals(this.targetName.toLowerCase().trim());
        RvDEItemGroup parentArchive = configManager.highestLevelGroup;
        boolean usingRelative = configManager.bStoreInDB;
        Color color = configManager.col;
        RvElementStatusFlag pageOptions = configManager.statusFlag;
        Path outputPath = configManager.srcAttachedFilesPath;
        File outputFile = outputPath != null ? outputPath.toFile() : null;
        int level = configManager.nbItemsMaxCreationAllowed;
        boolean relativeMode = configManager.addToDE;
        File file = configManager.fileSource;
        Path filePath = file != null ? file.toPath() : null;
        RvMutable.Int counter = new RvMutable.Int();
        RvDEItemGroup archive;
        if (!legacyFormat) {
            this.rootNode.setDataManager(new RvConfigurationManager());
            this.rootNode.setId(this.targetName);
            RvConfigurationManager rootAttributes = this.rootNode.dataManager();
            rootAttributes.setConfigurationItem(stringTable[25], header);
            RvConfigurationManager info = new RvConfigurationManager();
            info.setConfigurationItem(stringTable[38], header.getConfigurationItem(stringTable[33]));
            rootAttributes.setConfigurationItem(stringTable[4], info);
            rootAttributes.setConfigurationItem(stringTable[27], Boolean.valueOf(nameMatches));
            List<RvBaseOBS> nodes = new ArrayList<>();
            List<RvBaseOBS> orphans = new ArrayList<>();
            Map<Integer, RvBaseOBS> nodesById = new HashMap<>();
            int nodeCount = reader.readInt();
            for (int i = 0; i < nodeCount; i++) {
                RvConfigurationManager nodeInfo = RvDEItemGroup.readBinaryDum(reader, inputFileVersionId, this.inputFileInternalFormat);
                if (nodeInfo != null) {
                    int id = (Integer) nodeInfo.getConfigurationItem(stringTable[40]);
                    String name = (String) nodeInfo.getConfigurationItem(stringTable[41]);
                    int parentId = nodeInfo.containsConfigurationItem(stringTable[14]) ? ((Integer) nodeInfo.getConfigurationItem(stringTable[48])).intValue() : Integer.MIN_VALUE;
                    RvBaseOBS node = new RvBaseOBS();
                    nodes.add(node);
                    node.setDataManager(new RvConfigurationManager());
                    RvConfigurationManager nodeAttributes = node.dataManager();
                    nodeAttributes.setConfigurationItem(stringTable[4], nodeInfo);
                    node.setId(useTargetName ? this.targetName : name);
                    nodesById.put(id, node);
                    if (parentId == Integer.MIN_VALUE) {
                        IRvNotifProgress reporter = this.getNotif();
                        String nodeName = node.id();
                        reporter.addDebug(stringTable[7] + nodeName + stringTable[45] + id);
                        orphans.add(node);
                    }
                }
            }

            Iterator<RvBaseOBS> nodeIterator = nodes.iterator();
            while (nodeIterator.hasNext()) {
                RvBaseOBS node = nodeIterator.next();
                RvConfigurationManager nodeAttributes = node.dataManager();
                RvConfigurationManager nodeInfo = (RvConfigurationManager) nodeAttributes.getConfigurationItem(stringTable[4]);
                ((Integer) nodeInfo.getConfigurationItem(stringTable[15])).intValue();
                int parentId = nodeInfo.containsConfigurationItem(stringTable[48]) ? ((Integer) nodeInfo.getConfigurationItem(stringTable[48])).intValue() : Integer.MIN_VALUE;
                RvBaseOBS parent = parentId != Integer.MIN_VALUE ? nodesById.get(Integer.valueOf(parentId)) : null;
                if (parent != null) {
                    parent.addChild(node);
                } else {
                    this.rootNode.addChild(node);
                }
            }

            RvConfigurationManager archives = new RvConfigurationManager();
            archive = buildTree(parentArchive, this.rootNode, this.config, cache, color, relativeMode, usingRelative, this.getNotif(), archives);
            if (archive != null) {
                archive.startLoading(this);
            }

            resultManager.setConfigurationItem(stringTable[3], archive);
            this.rootNode.fixatePath(true);
            this.getNotif().addDebug(stringTable[28]);
            boolean hasCount = reader.readBoolean();
            int remaining = hasCount ? reader.readInt() : 0;
            if (hasCount) {
                this.getNotif().addMessage(RvMessageManager.KEY_STATISTIQUES, new RvTranslation(stringTable[10], Integer.valueOf(remaining)));
            }

            while (hasCount ? remaining-- > 0 : reader.available() > 0) {
                if (this.itemCounter.get() > level) {
                    break;
                }

                acknowledgeProgress(reader, counter, this.m_progressWatcher, this.getNotif());
                RvDEItem item = processEntry(reader, inputFileVersionId, this.inputFileInternalFormat, filePath, m_mtxUserToProjMotor, pageOptions, outputFile, configManager.attachedDataMap, relativeMode, usingRelative, null, this.context, nodesById, this.rootNode, archives, this.getNotif(), timings, typeCounts, this.itemCounter, this.processedCounter);
                if (item == null) {
                    break;
                }
            }

            this.getNotif().addMessage(RvMessageManager.KEY_STATISTIQUES, new RvTranslation(stringTable[30], this.itemCounter));
            Iterator countIterator = typeCounts.getiterableSet().iterator();
            while (countIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) countIterator.next();
                int typeId = (Integer) entry.getKey();
                int typeCount = (Integer) entry.getValue();
                this.getNotif().addMessage(RvMessageManager.KEY_STATISTIQUES, new RvTranslation(stringTable[13], RvDEItem.getTranslatedNameForID(typeId), Integer.valueOf(typeCount)));
            }

            this.getNotif().addMessage(RvMessageManager.KEY_STATISTIQUES, new RvTranslation(stringTable[0], Integer.valueOf(this.getProcessedCount())));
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
                parentArchive.startLoading(this);
            }

            archive = RvDEItemGroup.readBinaryRecursive(reader, inputFileVersionId, this.inputFileInternalFormat, parentArchive, useTargetName ? this.targetName : null, this.rootNode.getTextAttributes(), color, cache, relativeMode, usingRelative, ignoreName, filePath, m_mtxUserToProjMotor, pageOptions, outputFile, configManager.attachedDataMap, this.getNotif(), this.m_progressWatcher, timings, typeCounts, this.itemCounter, this.processedCounter, counter);
            resultManager.setConfigurationItem(stringTable[24], archive);
        }

        RvSystemDef.SystemGroup summary = RvSystemDef.SystemGroup.get(cache.getItemGroup());
        app.project.RvProject document = archive.getRelatedProject();
        if (file != null) {
            m_transientData = RvTransientDataManager.getOrCreateRegisteredData(file.toPath(), summary, document);
            m_transientData.format = GroupFileFormat.MSZ.toString();
            m_transientData.versionId = inputFileVersionId;
            m_transientData.internalFormat = this.inputFileInternalFormat;
            m_transientData.isTreeStructure = legacyFormat;
        }

        return archive;
    }

    @Nullable
    public static RvDEItem processEntry(CountingDataInputStream reader, String title, String source, @Nullable Path path, Mat4d matrix, RvElementStatusFlag pageOptions, File outputFile, @Nullable Map<String, List<ZipEntryData>> zipEntries, boolean importEnabled, boolean usingRelative, RvGroupStructureNode cache, Project2 project, Map<Integer, RvBaseOBS> nodesById, RvBaseOBS rootNode, RvConfigurationManager archives, @NotNull IRvNotification listener, long[] timings, RvConfigurationManager typeCounts, @NotNull AtomicInteger itemCounter, @NotNull AtomicInteger processedCounter) {
        long startTime = System.nanoTime();
        int batchSize = 1000;
        RvDEItem item;
        try {
            item = RvDEItemLegacyManager.createItemInstanceBinary_rv3d(reader, project, title, source, path);
        } catch (Exception e) {
            listener.addException(e);
            return null;
        }

        if (item == null) {
            listener.addLog(NotificationsUtil.MessType.ERROR, stringTable[29]);
            processedCounter.incrementAndGet();
            return item;
        }

        if (!item.isValid()) {
            listener.addError(new RvTranslation(stringTable[26], item.toString()));
            processedCounter.incrementAndGet();
            return item;
        }

        if (RvAppState.DEBUG_classId_list_MSZ != null && !RvAppState.DEBUG_classId_list_MSZ.contains(item.classId())) {
            listener.addError(new RvTranslation(stringTable[39], Integer.valueOf(item.classId()), item));
            return item;
        }

        if (timings != null) {
            timings[0] += System.nanoTime() - startTime;
        }

        long transformStart = System.nanoTime();
        if (matrix != null) {
            item.addTransform_DUM(matrix);
        }

        if (timings != null) {
            timings[1] += System.nanoTime() - transformStart;
        }

        long lookupStart = System.nanoTime();
        RvGroupStructureNode targetCache;
        RvDEItemGroup target;
        if (cache != null) {
            targetCache = cache;
            target = targetCache.getItemGroup();
        } else {
            RvBaseOBS node = nodesById.get((int) item.getItemGroupId_DUM());
            if (node == null) {
                node = rootNode;
                RvConfigurationManager rootAttributes = rootNode.dataManager();
                if (rootAttributes != null && rootAttributes.containsConfigurationItem(stringTable[27]) && rootNode.hasChildren()) {
                    node = rootNode.getChild(0);
                }
            }

            if (timings != null) {
                timings[2] += System.nanoTime() - lookupStart;
            }

            long fetchStart = System.nanoTime();
            target = (RvDEItemGroup) archives.getConfigurationItem(node);
            targetCache = (RvGroupStructureNode) archives.getConfigurationItemArguments(node);
            if (timings != null) {
                timings[3] += System.nanoTime() - fetchStart;
            }

            lookupStart = System.nanoTime();
            RvConfigurationManager nodeAttributes = node.dataManager();
            String prefix = nodeAttributes.getString(stringTable[49], "");
            String group = node.dataManager().getString(stringTable[8], "");
            if (!CollectionUtil.isEmpty(prefix)) {
                item.addMetadata(stringTable[9], (Object) (prefix + "" + item.getName()), false);
            }

            if (!CollectionUtil.isEmpty(group)) {
                item.addMetadata(stringTable[23], (Object) group, false);
            }
        }

        if (timings != null) {
            timings[4] += System.nanoTime() - lookupStart;
        }

        long importStart = System.nanoTime();
        int size = (int) item.id();
        itemCounter.incrementAndGet();
        if (importEnabled && project != null && project.getDE() != null) {
            project.getDE().processAddItem(item, targetCache, pageOptions, usingRelative, size, outputFile, zipEntries);
        } else {
            target.linkItemToGroup_DUM(item);
        }

        item.freeUnecessaryGeometry();
        if (timings != null) {
            timings[5] += System.nanoTime() - importStart;
        }

        if (typeCounts != null) {
            typeCounts.setConfigurationItem(Integer.valueOf(item.classId()), Integer.valueOf(typeCounts.getInt(Integer.valueOf(item.classId()), 0) + 1));
        }

        if (itemCounter.get() % (10 * batchSize) == 0) {
            Logger logger = Log.LOGGER;
            int count = itemCounter.get();
            logger.debug(stringTable[34] + count);
        }

        return item;
    }

    @Override
    public void parseObjectStream(InputStreamReader reader) throws Exception {
    }

    public static RvDEItemGroup buildTree(RvDEItemGroup parent, RvBaseOBS node, RvAppState config, RvGroupStructureNode parentCache, Color color, boolean relativeMode, boolean usingRelative, @NotNull IRvNotification listener, RvConfigurationManager archives) {
        if (node != null && parentCache != null) {
            boolean collapse = node.dataManager().getBoolean(stringTable[19], false);
            boolean singleChild = node.hasUniqueChild();
            if (collapse && singleChild) {
                return buildTree(parent, node.children().get(0), config, parentCache, color, relativeMode, usingRelative, listener, archives);
            }

            if (singleChild && node.parent() == null) {
                RvConfigurationManager childAttributes = node.children().get(0).dataManager();
                RvConfigurationManager info = (RvConfigurationManager) childAttributes.getConfigurationItem(stringTable[21]);
                String xml = info != null ? (String) info.getConfigurationItem(stringTable[47]) : null;
                XmlProperties properties = new XmlProperties();
                if (xml != null) {
                    properties.loadFromString(xml);
                }

                properties.add(stringTable[46]);
                if (info != null) {
                    info.setConfigurationItem((Object) stringTable[35], (Object) properties.toMultilineString());
                }
            }

            RvGroupStructureNode cache = RvGroupStructureNode.createOrUpdateGroup(parent, (RvConfigurationManager) node.dataManager().getConfigurationItem(stringTable[4]), config, node.id(), node.getTextAttributes(), color, parentCache, relativeMode, usingRelative);
            RvDEItemGroup archive = cache.getItemGroup();
            archives.setConfigurationItem(node, archive, cache);
            if (node.children() != null) {
                Iterator iterator = node.children().iterator();
                while (iterator.hasNext()) {
                    buildTree(null, (RvBaseOBS) iterator.next(), config, cache, color, relativeMode, usingRelative, listener, archives);
                }
            }

            return archive;
        }

        return null;
    }

    public static Map<String, List<ZipEntryData>> indexZipEntries(@NotNull File file) {
        if (file == null) {
            return null;
        }

        Map<String, List<ZipEntryData>> index = null;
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
            List<ZipEntryData> list = index != null ? index.get(group) : null;
            if (list == null) {
                if (index == null) {
                    index = new HashMap<>();
                }

                list = new ArrayList<>();
                index.put(group, list);
            }

            list.add(new ZipEntryData(entry, relativePath));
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
