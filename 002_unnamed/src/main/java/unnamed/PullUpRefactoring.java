/*
 * Loads an RVM group file into the application's group tree, merges text attributes from a backup
 * file next to it when one exists, and then adds the result as an item group. execute builds the
 * loader, runs loadGroup and reports the primitive counts back to the import operation. loadGroup
 * calls loadProject, which parses the file through createContext, walks the backup tree with
 * findNode, adoptName and matchChildren, then starts post-processing in runWithExecutor. loadGroup
 * then optionally moves a shared id prefix of the root's children onto the root, adds the tree
 * through addOBS and finalizes the imported attributes.
 */
package unnamed;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import io.ImportFinalizer;
import io.RvLoader;
import io.files.GroupFileFormat;
import io.files.RvImportOperation;
import io.rvm.RvIoAtt;
import io.rvm.RvIoGroup;
import io.rvm.RvLoaderAtt;
import io.rvm.RvLoaderRVM;
import notifications.NotificationsUtil.MessType;
import rv3D.NotNull;
import rv3D.Nullable;
import settings.RvColorSettings;
import util.RvDebug;
import util.components.parsing.ParserRules;
import util.components.parsing.RvRuleManager;
import util.model.primitives.RvPrimitive;
import util.orga.RvBaseOBS;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import lombok.SneakyThrows;
import org.apache.commons.io.FilenameUtils;

public class PullUpRefactoring extends RvIoGroup {

    public PullUpRefactoring(RvImportOperation p_fileTransfer) {
        super(p_fileTransfer);
    }

    @Override
    public void setColorSetting(RvColorSettings p_listener) {
        // Kept in the inherited field; createContext passes it to the loader only when it is
        // non-null.
        m_ColorSettings = p_listener;
    }

    /**
     * Defaults to the empty watcher and is not reassigned in this class, so createContext always
     * hands the loader this value.
     */
    private BiConsumer<Long, Long> progressCallback = RvLoader.EMPTY_WATCHER;

    private long startTime;
    private long endTime;

    /**
     * Filled once by the static initializer; entries are looked up by index for log texts,
     * parser-rule comparison values and the node id checked in adoptName.
     */
    private static final String[] strings;
    /**
     * Set to entry 21 of the table.
     */
    private static final String name;

    static {
        // Decodes two encoded blocks; after each part follows the length of the next one
        String[] decoded = new String[31];
        // Next free slot in decoded; the two blocks together must yield no more than 31 parts.
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char partLength = '\u0018';
        // Starts at -1 because the loop increments pos before reading, which also steps over each
        // length character after the first part.
        int pos = -1;
        int salt = 100;
        boolean secondBlock = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                // The key cycles through seven constants by the character's position within its
                // part and is XORed with the current block's salt.
                switch (i % 7) {
                    case 0: key = 33; break;
                    case 1: key = 81; break;
                    case 2: key = 109; break;
                    case 3: key = 100; break;
                    case 4: key = 99; break;
                    case 5: key = 121; break;
                    default: key = 127; break;
                }
                chars[i] = (char) (chars[i] ^ (salt ^ key));
            }
            decoded[count++] = new String(chars).intern();
            pos += partLength;
            // A character after the part gives the next part's length; reaching the end of the
            // data means the block is finished.
            if (pos < dataLength) {
                partLength = data.charAt(pos);
                continue;
            }
            // After the first block ends, the loop restarts on the second block with its own first
            // length and salt; the second end stops it.
            if (secondBlock) break;
            secondBlock = true;
            data = "";
            dataLength = data.length();
            partLength = '\u0019';
            pos = -1;
            salt = 66;
        }
        strings = decoded;
        name = strings[21];
    }

    /**
     * Static entry point; the counts reported are the ones captureState stored during loadProject.
     */
    public static RvDEItemGroup execute(RvImportOperation p_fileTransfer) {
        PullUpRefactoring pullUp = new PullUpRefactoring(p_fileTransfer);
        RvDEItemGroup result = pullUp.loadGroup();
        p_fileTransfer.reportOkAndMissCounts(pullUp.getNbPrim(), pullUp.getNbPrimNonInst());
        return result;
    }

    @Override
    public RvDEItemGroup loadGroup() {
        // The global rule value is compared with a table entry and written to a static loader
        // flag, so it must be set before loadProject parses the file and it affects every later
        // RVM load.
        boolean pullupChild = strings[2].equals(ParserRules.getGlobal(MetaKey.PULL_UP_ONLY_CHILD.name()));
        RvLoaderRVM.SETTING_PULL_UP_ONLY_CHILD = pullupChild;
        RvLoaderRVM context = this.loadProject();
        if (context == null) return null;
        RvBaseOBS root = context.getRootNode();
        if (root == null) return null;
        // keepFullPaths is inherited; fixing the path runs before the id rewriting below.
        if(keepFullPaths) root.fixatePath(true);
        // Every child id must contain the separator, and the text before its last occurrence must
        // be equal, ignoring case, across all children; then the root takes that prefix and each
        // child drops the prefix plus one more character, e.g. a 5-character prefix cuts child ids
        // from index 6.
        if(RvLoaderRVM.s_bEnableNameRelativize) {
            Log.Logger2.debug(strings[1]);
            if(root.children() != null) {
                boolean suffixFlag = true;
                String prefix = null;
                for(RvBaseOBS child : root.children()) {
                    if(!child.id().contains("")) {
                        suffixFlag = false;
                        break;
                    }
                    String newPrefix = child.id().substring(0,child.id().lastIndexOf(""));
                    if(prefix == null) prefix = newPrefix;
                    else {
                        if(!prefix.equalsIgnoreCase(newPrefix)) {
                            suffixFlag = false;
                            break;
                        }
                    }
                }
                // prefix stays null when the root has no children, which leaves ids untouched.
                if(suffixFlag && prefix != null) {
                    root.setId(prefix);
                    for(RvBaseOBS child : root.children()) child.setId(child.id().substring(prefix.length() + 1));
                }
            }
        }
        RvImportOperation transfer = this.getImporter();
        boolean addToGroups = transfer.getAddToDE();
        boolean storeInDb = transfer.getStoreInDB();
        boolean fireGroupAdded = transfer.getFireEventGroupAdded();
        RvGroupStructureNode cache = transfer.getFatherGroupNode();
        // Import options such as adding to the data environment, storing in the database and
        // firing the group-added event all come from the import operation.
        RvDEItemGroup doc = this.addOBS(this.getImporter().getAppState(), root, cache, transfer.getColor(), addToGroups, storeInDb, this.getImporter().getNotif(), context.nbPrimPerType, fireGroupAdded, transfer.getElementStatusFlagClone());
        // With compact leaf nodes, each group without children is assembled with false, including
        // the top group itself.
        if(transfer.getFileFormat().isCompactLeafNode()) doc.forAllGroupsRecursiveIncludingMe((sec)-> { if(!sec.hasChildren()) sec.assemble(false); });
        new ImportFinalizer(doc, this.getFileName(), GroupFileFormat.RVM, addToGroups, storeInDb, true, transfer.getWriteTransientData(), transfer.getBOneSingleGroup(), cache, null, transfer.getReadOnly(), fireGroupAdded, null, true, null, null, transfer.getRelatedTransientData()).finalizeImportAttributes();
        return doc;
    }

    /**
     * Returns null when parsing fails or the root has no children; a missing backup file only logs
     * and post-processing still runs.
     */
    public RvLoaderRVM loadProject() {
        RvLoaderRVM project = this.createContext();
        if (project == null) return null;
        RvBaseOBS root = project.getRootNode();
        // IF THE LOADED PROJECT IS NOT VALID -> RETURN NULL
        if(root == null || CollectionUtil.isEmpty((Collection)root.children())) return null;
        // WITH MULTIPLE CHILDREN THE ROOT ITSELF IS MATCHED, OTHERWISE ITS ONLY CHILD
        if(root.children().size() <= 1) root = root.children().get(0);
        // Before this, the root is swapped for its child when there is exactly one, since the
        // empty case returned above.
        File file = this.getBackupFile();
        if(file.exists()) {
            this.logMessage(MessType.INFO.getKey(), LocalizedMessage.format(strings[0]) + file.toString());
            if(RvRuleManager.getCurrent().getCustomRulesFile() != null) {
                this.logMessage(MessType.INFO.getKey(), LocalizedMessage.format(strings[29]) + RvRuleManager.getCurrent().getCustomRulesFile());
            } else this.logMessage(MessType.INFO.getKey(), LocalizedMessage.format(strings[9]));
            // The importer's file is redirected so RvIoAtt reads the backup, then switched back
            // after the merge.
            File oldFile = this.getImporter().getFile();
            this.getImporter().setFile(file);
            RvLoaderAtt backup = new RvIoAtt(this.getImporter()).loadOBS();
            // A backup without a root ends loadProject here, returning the parsed project without
            // starting post-processing.
            if(backup.getRootNode() == null) {
                this.logMessage(MessType.INFO.getKey(), LocalizedMessage.format(strings[6]));
                return project;
            }
            RvBaseOBS backupRoot = backup.getRootNode();
            String rootName = root.id();
            // Breadth-first search for the first backup node whose id equals the matched root's
            // id.
            RvBaseOBS backupEquivalent = findNode(backupRoot, (possibleNode)-> possibleNode != null && rootName.equals(possibleNode.id()));
            // When found, adoptName may replace it with its renamed first child before the
            // recursive match.
            if(backupEquivalent == null) this.logMessage(MessType.INFO.getKey(), LocalizedMessage.format(strings[30], rootName));
            else this.matchChildren(root, this.adoptName(rootName, backupEquivalent));
            this.getImporter().setFile(oldFile);
        } else this.logMessage(MessType.INFO.getKey(), LocalizedMessage.format(strings[25]));
        // The boolean result of post-processing is not used here.
        this.runWithExecutor(project);
        return project;
    }

    /**
     * When the first child carries the id from the table, it is renamed to targetName and becomes
     * the node to match, so the equal-id check in matchChildren succeeds on it.
     */
    private RvBaseOBS adoptName(@NotNull String targetName, @NotNull RvBaseOBS node) {
        RvBaseOBS firstChild = node.getChild(0);
        if(firstChild != null && strings[11].equals(firstChild.id())) {
            this.logMessage(MessType.WARN.getKey(), LocalizedMessage.format(strings[27]));
            firstChild.setId(targetName);
            node = firstChild;
        }
        return node;
    }

    @Nullable
    public static RvBaseOBS findNode(RvBaseOBS node, Predicate<RvBaseOBS> filter) {
        Deque<RvBaseOBS> existingNodes = new ArrayDeque<>();
        existingNodes.add(node);
        while (true) {
            if (existingNodes.isEmpty()) return null;
            node = existingNodes.pollFirst();
            if (filter.test(node)) return node;
            for (RvBaseOBS testNode : node.children()) existingNodes.addLast(testNode);
        }
    }

    @SneakyThrows
    public RvLoaderRVM createContext() {
        RvImportOperation transfer = this.getImporter();
        this.createProgressBar(transfer);
        RvGroupStructureNode cache = transfer.getFatherGroupNode();
        RvProject project = RvProjectManager.getRelatedProject(cache, RvProject.class);
        RvLoaderRVM context = new RvLoaderRVM(this.getImporter().getAppState(), project, transfer.getBOneSingleGroup(), true, true, transfer.getNotif());
        try {
            if (this.m_ColorSettings != null) context.setColorSettings(this.m_ColorSettings);
        } catch(Exception ex) { throw passThrough(ex); }
        context.primitiveTypesToImport = RvAppState.DEBUG_primitive_list_RVM;
        context.setMatUserToProjMotor(transfer.getUserMatrixMotor());
        context.setProgressWatcher(this.progressCallback);
        try {
            // A failed load is logged and turned into null, which loadProject and loadGroup pass
            // on as null.
            context.load(this.getFileName());
        } catch(Exception ex) {
            Log.Logger2.error(strings[5] + this.getFileName());
            Log.Logger2.error(Log.stackTraceOf(ex));
            return null;
        }
        return context;
    }

    private static Exception passThrough(Exception exception) { return exception; }

    /**
     * The primitive counts are captured right after post-processing is submitted and before
     * waiting on the future; any wait failure is logged and yields false.
     */
    private boolean runWithExecutor(RvLoaderRVM context) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Boolean> result = context.postProcess(context.getRootNode(), executor);
        this.captureState(context);
        try { return result.get(10, TimeUnit.DAYS); }
        catch (InterruptedException ex) {
            Log.Logger2.error(Log.stackTraceOf(ex));
            this.logMessage(MessType.ERROR.getKey(), strings[24]);
            // Restores the interrupt flag cleared by get so callers can still see it.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException ex) {
            Log.Logger2.error(strings[10] + m_importer.getFile().getPath());
            Log.Logger2.error(Log.stackTraceOf(ex));
            this.logMessage(MessType.ERROR.getKey(), strings[4]);
        }
        return false;
    }

    /**
     * Copies the loader's primitive counts into inherited fields and shows statistics.
     */
    private void captureState(RvLoaderRVM context) {
        this.m_iPrims = context.getNbPrim();
        this.m_iPrimsSkipped = context.getNbPrimNonInst();
        this.showStats();
    }

    /**
     * Returns a new list either way, so callers can change it without touching the node; null or
     * empty children give an empty list.
     */
    public static List<RvBaseOBS> childrenOf(RvBaseOBS p_node) {
        return (!CollectionUtil.isEmpty((Collection)p_node.children())) ? new ArrayList<RvBaseOBS>((Collection<? extends RvBaseOBS>)p_node.children()) : new ArrayList<RvBaseOBS>();
    }

    /**
     * Ids are compared case-sensitively; a mismatch returns false with nothing changed, otherwise
     * the backup's text attributes are added to currentNode and children are matched recursively.
     */
    public boolean matchChildren(@NotNull RvBaseOBS currentNode, @NotNull RvBaseOBS backupNode) {

        String currentName = currentNode.id();
        String backupName = backupNode.id();

        if(!currentName.equals(backupName)) return false;

        Log.Logger2.debug(strings[16] + currentNode.printPath() + strings[17] + backupNode.printPath());

        // Logs when the node already had text attributes before the merge.
        if(!currentNode.getTextAttributes().isEmpty()) Log.Logger2.debug(strings[23] + currentNode.printPath());

        currentNode.addTextAttributes(backupNode.getTextAttributes());

        if(currentNode.children() != null && backupNode.children() != null) {

            final int backupChildSize = backupNode.children() == null ? 0 : backupNode.children().size();
            final int currentChildSize = currentNode.children() == null ? 0 : currentNode.children().size();

            int backupStatus = backupChildSize;
            int currentStatus = currentChildSize;

            // Each current child stops at the first backup child that matches and decrements both
            // counters, e.g. 3 current and 2 backup children with 2 matches leave currentStatus 1
            // and backupStatus 0. A backup child matched twice is counted twice.
            for(int i = 0; i < currentChildSize; i++) {
                for(int j = 0; j < backupChildSize; j++) {
                    if(this.matchChildren(currentNode.children().get(i), backupNode.children().get(j))) {
                        backupStatus--;
                        currentStatus--;
                        break;
                    }
                }
            }

            // Backup children left over may instead correspond to primitives of the current node,
            // matched by primitive name against backup child id.
            if(backupStatus > 0 && !CollectionUtil.isEmpty((Collection)currentNode.getPrimitives())) {
                final List<RvPrimitive> sections = new ArrayList<>(currentNode.getPrimitives());
                int sectionStatus = currentNode.getPrimitives() == null ? 0 : currentNode.getPrimitives().size();
                for(int i = 0; i < sections.size(); i++) {
                    for(int j = 0; j < backupNode.children().size(); j++) {
                        if(sections.get(i).getName().equals(backupNode.children().get(j).id())) {
                            Log.Logger2.debug(strings[8] + currentNode.printPath() + "" + sections.get(i).getName() + strings[18] + backupNode.children().get(j).printPath());
                            sectionStatus--;
                            backupStatus--;
                            break;
                        }
                    }
                }
                // The error reports the total primitive count, while sectionStatus holds how many
                // found no backup child.
                if(sectionStatus > 0) this.logMessage(MessType.ERROR.getKey(), strings[22] + currentNode.printPath() + strings[28] + sections.size() + strings[20]);
            }

            if (currentStatus > 0) this.logMessage(MessType.ERROR.getKey(), strings[26] + currentNode.printPath() +  strings[3] + currentStatus + strings[19]);

            // Counts backup children that matched neither a current child nor a primitive.
            if (backupStatus > 0) this.logMessage(MessType.ERROR.getKey(), strings[26] + backupNode.printPath() +  strings[3] + backupStatus + strings[7]);


            // Development-only log, emitted when at least one side had children and both counters
            // end at zero.
            if (RvDebug.isDevelopmentEnvironment() && (backupChildSize > 0 || currentChildSize > 0) && backupStatus + currentStatus == 0)
                this.logMessage(strings[14], strings[15] + currentNode.printPath() + strings[13] + backupChildSize + "" + currentChildSize + strings[12]);
        }

        // True whenever the ids matched, even if some children did not.
        return true;
    }

    /**
     * Same directory and base name as the imported file, extension replaced by the label suffix,
     * e.g. model.rvm gives model followed by that suffix.
     */
    private File getBackupFile() {
        File oldFile = this.getImporter().getFile();
        return new File(oldFile.getParentFile(), FilenameUtils.getBaseName(oldFile.getName()) + ReportWriter.groupLabelAt.getSuffix());
    }
}
