package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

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

public class PullUpRefactoring extends TreeBuilder {

    public PullUpRefactoring(FileTransfer p_fileTransfer) {
        super(p_fileTransfer);
    }

    @Override
    public void setListener(ColorPalette p_listener) {
        listener = p_listener;
    }

    private BiConsumer<Long, Long> progressCallback = Config2.IGNORE_PROGRESS;

    private long startTime;
    private long endTime;

    private static final String[] strings;
    private static final String name;

    static {
        // Decodes two encoded blocks; after each part follows the length of the next one
        String[] decoded = new String[31];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char partLength = '\u0018';
        int pos = -1;
        int salt = 100;
        boolean secondBlock = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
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
            if (pos < dataLength) {
                partLength = data.charAt(pos);
                continue;
            }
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

    public static Document3 execute(FileTransfer p_fileTransfer) {
        PullUpRefactoring pullUp = new PullUpRefactoring(p_fileTransfer);
        Document3 result = pullUp.getResult();
        p_fileTransfer.setCounts(pullUp.getDepth(), pullUp.getIndex());
        return result;
    }

    @Override
    public Document3 getResult() {
        boolean pullupChild = strings[2].equals(PreferenceStore.getValue(MetaKey.PULL_UP_ONLY_CHILD.name()));
        Guard2.pullUpOnlyChild = pullupChild;
        Guard2 context = this.loadProject();
        if (context == null) return null;
        TreeNode3 root = context.getRoot();
        if (root == null) return null;
        if(selectedFlag) root.refresh(true);
        if(Guard2.stripCommonPrefix) {
            Log.Logger2.debug(strings[1]);
            if(root.getChildren() != null) {
                boolean suffixFlag = true;
                String prefix = null;
                for(TreeNode3 child : root.getChildren()) {
                    if(!child.getName().contains("")) {
                        suffixFlag = false;
                        break;
                    }
                    String newPrefix = child.getName().substring(0,child.getName().lastIndexOf(""));
                    if(prefix == null) prefix = newPrefix;
                    else {
                        if(!prefix.equalsIgnoreCase(newPrefix)) {
                            suffixFlag = false;
                            break;
                        }
                    }
                }
                if(suffixFlag && prefix != null) {
                    root.setName(prefix);
                    for(TreeNode3 child : root.getChildren()) child.setName(child.getName().substring(prefix.length() + 1));
                }
            }
        }
        FileTransfer transfer = this.getFileTransfer();
        boolean disableDuplicateCheck = transfer.isDuplicateCheckDisabled();
        boolean disableDuplicateCheck2 = transfer.isSecondDuplicateCheckDisabled();
        boolean cleanNamesCheck = transfer.isCleanNamesEnabled();
        Cache cache = transfer.getCache();
        Document3 doc = this.compute(this.getFileTransfer().getSource(), root, cache, transfer.getHierarchy(), disableDuplicateCheck, disableDuplicateCheck2, this.getFileTransfer().getTarget(), context.metadata, cleanNamesCheck, transfer.getDescription());
        if(transfer.getOptions().isEnabled()) doc.forEachNode((sec)-> { if(!sec.isPinned()) sec.setActive(false); });
        new ImageImporter(doc, this.getOutputFile(), ExportFormat.RVM, disableDuplicateCheck, disableDuplicateCheck2, true, transfer.getExportOptions(), transfer.getEncoding(), cache, null, transfer.getExcludes(), cleanNamesCheck, null, true, null, null, transfer.getCallback()).execute();
        return doc;
    }

    public Guard2 loadProject() {
        Guard2 project = this.createContext();
        if (project == null) return null;
        TreeNode3 root = project.getRoot();
        // IF THE LOADED PROJECT IS NOT VALID -> RETURN NULL
        if(root == null || CollectionUtil.isEmpty((Collection)root.getChildren())) return null;
        // WITH MULTIPLE CHILDREN THE ROOT ITSELF IS MATCHED, OTHERWISE ITS ONLY CHILD
        if(root.getChildren().size() <= 1) root = root.getChildren().get(0);
        File file = this.getBackupFile();
        if(file.exists()) {
            this.logLine(Severity.INFO.getLabel(), LocalizedMessage.format(strings[0]) + file.toString());
            if(FilterSet.getInstance().getCurrent() != null) {
                this.logLine(Severity.INFO.getLabel(), LocalizedMessage.format(strings[29]) + FilterSet.getInstance().getCurrent());
            } else this.logLine(Severity.INFO.getLabel(), LocalizedMessage.format(strings[9]));
            File oldFile = this.getFileTransfer().getFile();
            this.getFileTransfer().setFile(file);
            ProjectSnapshot backup = new ProjectReader(this.getFileTransfer()).read();
            if(backup.getRoot() == null) {
                this.logLine(Severity.INFO.getLabel(), LocalizedMessage.format(strings[6]));
                return project;
            }
            TreeNode3 backupRoot = backup.getRoot();
            String rootName = root.getName();
            TreeNode3 backupEquivalent = findNode(backupRoot, (possibleNode)-> possibleNode != null && rootName.equals(possibleNode.getName()));
            if(backupEquivalent == null) this.logLine(Severity.INFO.getLabel(), LocalizedMessage.format(strings[30], rootName));
            else this.matchChildren(root, this.adoptName(rootName, backupEquivalent));
            this.getFileTransfer().setFile(oldFile);
        } else this.logLine(Severity.INFO.getLabel(), LocalizedMessage.format(strings[25]));
        this.runWithExecutor(project);
        return project;
    }

    private TreeNode3 adoptName(@NotNull String targetName, @NotNull TreeNode3 node) {
        TreeNode3 firstChild = node.getChild(0);
        if(firstChild != null && strings[11].equals(firstChild.getName())) {
            this.logLine(Severity.WARN.getLabel(), LocalizedMessage.format(strings[27]));
            firstChild.setName(targetName);
            node = firstChild;
        }
        return node;
    }

    @Nullable
    public static TreeNode3 findNode(TreeNode3 node, Predicate<TreeNode3> filter) {
        Deque<TreeNode3> existingNodes = new ArrayDeque<>();
        existingNodes.add(node);
        while (true) {
            if (existingNodes.isEmpty()) return null;
            node = existingNodes.pollFirst();
            if (filter.test(node)) return node;
            for (TreeNode3 testNode : node.getChildren()) existingNodes.addLast(testNode);
        }
    }

    @SneakyThrows
    public Guard2 createContext() {
        FileTransfer transfer = this.getFileTransfer();
        this.attachTo(transfer);
        Cache cache = transfer.getCache();
        Project2 project = AppContext3.load(cache, Project2.class);
        Guard2 context = new Guard2(this.getFileTransfer().getSource(), project, transfer.getEncoding(), true, true, transfer.getTarget());
        try {
            if (this.listener != null) context.setListener(this.listener);
        } catch(Exception ex) { throw passThrough(ex); }
        context.mode = Settings3.defaultMode;
        context.setVariables(transfer.getVariables());
        context.setProgressCallback(this.progressCallback);
        try {
            context.open(this.getOutputFile());
        } catch(Exception ex) {
            Log.Logger2.error(strings[5] + this.getOutputFile());
            Log.Logger2.error(Log.stackTraceOf(ex));
            return null;
        }
        return context;
    }

    private static Exception passThrough(Exception exception) { return exception; }

    private boolean runWithExecutor(Guard2 context) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Boolean> result = context.submit(context.getRoot(), executor);
        this.captureState(context);
        try { return result.get(10, TimeUnit.DAYS); }
        catch (InterruptedException ex) {
            Log.Logger2.error(Log.stackTraceOf(ex));
            this.logLine(Severity.ERROR.getLabel(), strings[24]);
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException ex) {
            Log.Logger2.error(strings[10] + ActionHandler.getFile().getPath());
            Log.Logger2.error(Log.stackTraceOf(ex));
            this.logLine(Severity.ERROR.getLabel(), strings[4]);
        }
        return false;
    }

    private void captureState(Guard2 context) {
        this.depth = context.getDepth();
        this.index = context.getIndex();
        this.logSummary();
    }

    public static List<TreeNode3> childrenOf(TreeNode3 p_node) {
        return (!CollectionUtil.isEmpty((Collection)p_node.getChildren())) ? new ArrayList<TreeNode3>((Collection<? extends TreeNode3>)p_node.getChildren()) : new ArrayList<TreeNode3>();
    }

    public boolean matchChildren(@NotNull TreeNode3 currentNode, @NotNull TreeNode3 backupNode) {

        String currentName = currentNode.getName();
        String backupName = backupNode.getName();

        if(!currentName.equals(backupName)) return false;

        Log.Logger2.debug(strings[16] + currentNode.getFullPath() + strings[17] + backupNode.getFullPath());

        if(!currentNode.getStyles().isEmpty()) Log.Logger2.debug(strings[23] + currentNode.getFullPath());

        currentNode.addStyles(backupNode.getStyles());

        if(currentNode.getChildren() != null && backupNode.getChildren() != null) {

            final int backupChildSize = backupNode.getChildren() == null ? 0 : backupNode.getChildren().size();
            final int currentChildSize = currentNode.getChildren() == null ? 0 : currentNode.getChildren().size();

            int backupStatus = backupChildSize;
            int currentStatus = currentChildSize;

            for(int i = 0; i < currentChildSize; i++) {
                for(int j = 0; j < backupChildSize; j++) {
                    if(this.matchChildren(currentNode.getChildren().get(i), backupNode.getChildren().get(j))) {
                        backupStatus--;
                        currentStatus--;
                        break;
                    }
                }
            }

            if(backupStatus > 0 && !CollectionUtil.isEmpty((Collection)currentNode.getSections())) {
                final List<Effect> sections = new ArrayList<>(currentNode.getSections());
                int sectionStatus = currentNode.getSections() == null ? 0 : currentNode.getSections().size();
                for(int i = 0; i < sections.size(); i++) {
                    for(int j = 0; j < backupNode.getChildren().size(); j++) {
                        if(sections.get(i).getName().equals(backupNode.getChildren().get(j).getName())) {
                            Log.Logger2.debug(strings[8] + currentNode.getFullPath() + "" + sections.get(i).getName() + strings[18] + backupNode.getChildren().get(j).getFullPath());
                            sectionStatus--;
                            backupStatus--;
                            break;
                        }
                    }
                }
                if(sectionStatus > 0) this.logLine(Severity.ERROR.getLabel(), strings[22] + currentNode.getFullPath() + strings[28] + sections.size() + strings[20]);
            }

            if (currentStatus > 0) this.logLine(Severity.ERROR.getLabel(), strings[26] + currentNode.getFullPath() +  strings[3] + currentStatus + strings[19]);

            if (backupStatus > 0) this.logLine(Severity.ERROR.getLabel(), strings[26] + backupNode.getFullPath() +  strings[3] + backupStatus + strings[7]);


            if (Debug.isEnabled() && (backupChildSize > 0 || currentChildSize > 0) && backupStatus + currentStatus == 0)
                this.logLine(strings[14], strings[15] + currentNode.getFullPath() + strings[13] + backupChildSize + "" + currentChildSize + strings[12]);
        }

        return true;
    }

    private File getBackupFile() {
        File oldFile = this.getFileTransfer().getFile();
        return new File(oldFile.getParentFile(), FilenameUtils.getBaseName(oldFile.getName()) + ReportWriter.groupLabelAt.getSuffix());
    }
}
