package unnamed;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemInstanceParam;
import app.deitem.RvDEItemLegacyManager;
import app.group.RvGroupStructureNode;
import io.CountingDataInputStream;
import io.ImportFinalizer;
import io.MountableZip;
import io.files.GroupFileFormat;
import io.files.RvImportOperation;
import util.orga.RvConfigurationManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads an archive from a directory tree on disk.
 *
 * <p>The loader walks every file below the archive root, reads folder metadata
 * files into {@link RvGroupStructureNode} nodes and attaches module entries ({@link RvDEItem})
 * to the folder that contains them.
 */
public class DirectoryArchiveLoader {
    /** Loading context. */
    private final RvImportOperation context;

    private static final String[] messages;

    static {
        // Decodes the XOR-encrypted message table, segment by segment, from two encoded parts
        String[] decoded = new String[10];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        int segmentLength = 'J';
        int offset = -1;
        int key = 94;
        boolean secondPart = false;
        while (true) {
            offset++;
            char[] chars = encoded.substring(offset, offset + segmentLength).toCharArray();
            int position = 0;
            do {
                int mask;
                switch (position % 7) {
                    case 0:
                        mask = 20;
                        break;
                    case 1:
                        mask = 116;
                        break;
                    case 2:
                        mask = 55;
                        break;
                    case 3:
                        mask = 25;
                        break;
                    case 4:
                        mask = 3;
                        break;
                    case 5:
                        mask = 52;
                        break;
                    default:
                        mask = 23;
                        break;
                }
                chars[position] = (char) (chars[position] ^ (key ^ mask));
                position++;
            } while (position < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += segmentLength;
            if (offset < encodedLength) {
                segmentLength = encoded.charAt(offset);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            segmentLength = '\u001f';
            offset = -1;
            key = 43;
            secondPart = true;
        }
        messages = decoded;
    }

    /**
     * Creates an archive loader bound to a loading context.
     *
     * <p>The {@link RvImportOperation} defines where the archive is loaded from.
     */
    public DirectoryArchiveLoader(RvImportOperation context) {
        this.context = context;
    }

    /**
     * Loads the whole archive from {@link RvImportOperation#getFile()}.
     *
     * <p>High-level steps
     * 1) Walk all files and dispatch them to the folder or module readers.
     * 2) Look up the {@link RvGroupStructureNode} of the root folder.
     * 3) Run an {@link ImportFinalizer} over the resulting group.
     *
     * <p>Returns {@code null} if no root folder could be found or the files could not be walked.
     */
    public RvDEItemGroup loadArchive() {
        try {
            HashMap<Path, RvGroupStructureNode> map = new HashMap<>();
            Path path = this.context.getFile().toPath();
            RvGroupStructureNode cache;
            // Unmounted once read, so the archive can be mounted again by a later load or save.
            try (MountableZip pathWalker = new MountableZip(path, MountableZip.MountOptions.AUTO_MOUNT)) {
                pathWalker.walk(MountableZip.WalkOptions.FILES).forEach(path2 -> this.visit(pathWalker, path2, map));
                cache = map.get(pathWalker.buildPath(new String[0]));
            }
            if (cache != null) {
                RvDEItemGroup archive = cache.getItemGroup();
                ImportFinalizer importer = new ImportFinalizer(archive, this.context.getFile(), GroupFileFormat.MSZ2, true, false, false, false, false,
                        this.context.getFatherGroupNode(), null, this.context.getReadOnly(), this.context.getFireEventGroupAdded(), null, false, StringConstants.fallback, messages[3], null);
                importer.finalizeImportAttributes();
                return archive;
            }
            Log.info(messages[7], path);
            return null;
        } catch (IOException e) {
            Log.error(e, messages[9]);
            return null;
        }
    }

    /**
     * Resolves the {@link RvGroupStructureNode} of the directory containing {@code path}.
     *
     * <p>A path without a parent maps to {@link RvImportOperation#getFatherGroupNode()};
     * all other directories are looked up in {@code map}.
     */
    private RvGroupStructureNode findParent(Map<Path, RvGroupStructureNode> map, Path path) {
        Path path2 = path.getParent();
        if (path2 == null) {
            return this.context.getFatherGroupNode();
        }
        return map.get(path2);
    }

    /**
     * Visitor invoked for each file path enumerated by {@link MountableZip}.
     *
     * <p>Folder metadata files are read into a {@link RvGroupStructureNode}, module files are
     * loaded and attached to their folder, and other files are reported through the log.
     */
    private void visit(MountableZip pathWalker, Path path, Map<Path, RvGroupStructureNode> map) {
        Logger2[] logger2s = MediaItem.getLoggers();
        String string = path.getFileName().toString();
        switch (string.hashCode()) {
            case 1415570193: {
                if (!string.equals(messages[5])) {
                    break;
                }
                this.readHeader(pathWalker, path, map);
                break;
            }
        }
        if (string.startsWith(messages[1])) {
            RvDEItem moduleInstance = this.readModule(pathWalker, path, string);
            this.register(path, map, moduleInstance);
            this.attach(moduleInstance);
            if (logger2s == null) {
                return;
            }
        }
        Log.info(messages[0], path);
    }

    private void attach(RvDEItem moduleInstance) {
    }

    private void register(Path path, Map<Path, RvGroupStructureNode> map, RvDEItem moduleInstance) {
        Logger2[] logger2s = MediaItem.getLoggers();
        RvGroupStructureNode adapter = this.findParent(map, path);
        if (adapter != null && adapter.relatedDE() != null) {
            adapter.relatedDE().processAddItem(moduleInstance, adapter);
            if (logger2s == null) {
                return;
            }
        }
        adapter.getItemGroup().linkItemToGroup_DUM(moduleInstance);
    }

    /**
     * Loads a module entry from a flat file inside a folder.
     *
     * <p>The part of the file name after its prefix is parsed as an int, defaulting to -1.
     *
     * @return the imported module instance, or {@code null} if it could not be loaded.
     */
    private RvDEItem readModule(MountableZip pathWalker, Path path, String string) {
        Logger2[] logger2s = MediaItem.getLoggers();
        try {
            int n = DataUtil.parseInt(string.substring(messages[6].length()), -1);
            try (CountingDataInputStream countingInputStream = new CountingDataInputStream(pathWalker.read(path));) {
                HeaderCheckedFile moduleFile = new HeaderCheckedFile(n, countingInputStream, path);
                return RvDEItemLegacyManager.getItemInstance(new RvDEItemInstanceParam(moduleFile, null, true, messages[4], StringConstants.fallback, null));
            }
        } catch (Exception ioException) {
            Log.error(ioException, messages[8], path);
            return null;
        }
    }

    /**
     * Loads folder metadata and stores it into a new {@link RvGroupStructureNode} keyed by the folder path.
     *
     * <p>The file content is parsed using
     * {@link RvDEItemGroup#readBinaryDum(java.io.DataInputStream, String, String)}.
     */
    private void readHeader(MountableZip pathWalker, Path path, Map<Path, RvGroupStructureNode> map) {
        Logger2[] logger2s = MediaItem.getLoggers();
        Path path2 = path.getParent();
        try (DataInputStream dataInput = new DataInputStream(pathWalker.read(path));) {
            RvConfigurationManager rangeproperties = RvDEItemGroup.readBinaryDum(dataInput, messages[3], StringConstants.fallback);
            RvGroupStructureNode parent = this.findParent(map, path2);
            map.put(path2, RvGroupStructureNode.createOrUpdateGroup(null, rangeproperties, this.context.getAppState(), null, null, null, parent, this.context.getAddToDE(), this.context.getStoreInDB()));
        } catch (Exception ioException) {
            Log.error(ioException, messages[2], path);
        }
    }
}
