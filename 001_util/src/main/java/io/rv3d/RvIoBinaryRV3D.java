/*
 * Reads and writes the native binary group/item format, and packages it as a shareable archive.
 * `load` unzips a compressed archive into a temporary folder and picks the first file with the
 * `EXT_MSB` extension. It then hands that file to `RvLoaderBinaryRV3D` and finalizes the import
 * through `ImportFinalizer`. On the write side, `saveBinary` writes a header from
 * `writeHeaderBinary` and then either a flat list of groups followed by items, or a recursive tree
 * between two marker strings. `ShareRV3D_Binary` writes that binary into a temporary subfolder,
 * zips it with a metadata comment, and moves the archive to its target. The remaining helpers
 * handle header parsing, a text bounding-box index, in-memory copies through a byte buffer, and
 * conversion between motor coordinates and stored real coordinates, which swap axes as (-x, z, y).
 */
package io.rv3d;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.WriteBinaryParameters;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import io.CountingDataInputStream;
import io.CountingDataOutputStream;
import io.ImportFinalizer;
import io.files.GroupFileFormat;
import io.files.RvExportOperation;
import io.files.RvImportOperation;
import io.gen.ZipUtils;
import io.project.IRvProject;
import io.gen.FileFinder;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import notifications.IRvNotifProgress;
import notifications.IRvNotification;
import notifications.NullNotification;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvSphereItem;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.jogamp.vecmath.Tuple3d;

import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.ExportResult;

import tag.object.RvRFItem;

import tasks.RvTask;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvMutable;
import util.RvSystemDef;
import util.RvUtilFile;
import util.components.parsing.RvRuleManager;
import util.config.RvConfiguration;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.gen.VersionNumber;
import util.graphics.RvColorHelper;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;




/**
 * Most members are static; an instance exists only to carry the application state and the progress
 * notifier that `load` passes on to the loader.
 */
public class RvIoBinaryRV3D {

    public static final boolean SETTING_DEBUG_READ = false;

    // item classes written as-is in a VR export; any other item is converted to a mesh
    public static final List<Class<? extends RvDEItem>> acceptedClassesForVR = new ArrayList<>();

    /**
     * Handed to every `RvLoaderBinaryRV3D` created by `load`, and used when a root group is
     * created in advance.
     */
    private RvAppState appState;
    private int nbPrim = 0;
    private int nbPrimNonInst = 0;
    /**
     * Never null: it starts as the no-op `NullNotification.NULL`, and the constructor replaces it
     * only with a non-null argument, so callers of `getNotif` need no null check.
     */
    @NotNull
    private IRvNotifProgress m_notif = NullNotification.NULL;

    @NotNull
    public IRvNotifProgress getNotif() {
        return m_notif;
    }

    public boolean isVerbose = false;
    public boolean keepFullPaths = true;

    static {
        // Filled once when the class is initialised. `saveBinary` tests membership with
        // `contains(item.getClass())`, so only these exact classes match; a subclass of one of
        // them is still converted to a mesh item in VR export.
        acceptedClassesForVR.add(RvGenericBoxItem.class);
        acceptedClassesForVR.add(RvGenericCylinderItem.class);
        acceptedClassesForVR.add(RvSphereItem.class);
        acceptedClassesForVR.add(RvRFItem.class);
        acceptedClassesForVR.add(RvMeshItem.class);
    }

    /**
     * A null notifier keeps the no-op default instead of overwriting it.
     */
    public RvIoBinaryRV3D(RvAppState appState, @Nullable IRvNotifProgress notif) {
        this.appState = appState;
        if (notif != null) {
            m_notif = notif;
        }
    }

    public int getNbPrim() {
        return nbPrim;
    }

    public int getNbPrimNonInst() {
        return nbPrimNonInst;
    }

    /**
     * Imports one file and returns its highest-level group, or null after reporting an error
     * through the task's notifier. Because the notifier is reached through `task`, the task must
     * not be null even on the first failure. Archives with a native extension are unzipped first
     * and the inner binary file is loaded from the temporary folder; any other file is loaded
     * directly. After the loader runs, its result group goes through `ImportFinalizer` with the
     * raw bytes and the format details read from the file header.
     */
    public RvDEItemGroup load(RvImportOperation parameters) {
        GroupFileFormat format = GroupFileFormat.MSZ;
        File completefileName = parameters.getFile();
        RvGroupStructureNode fatherGroupNode = parameters.getFatherGroupNode();
        RvDEItemGroup highestLevelGroup = parameters.getHighestLevelGroup();
        Matrices.Mat4d mtxUserToProjMotor = parameters.getUserMatrixMotor();
        Color col = parameters.getColor();
        boolean bStoreInDB = parameters.getStoreInDB();
        boolean bFireEventGroupAdded = parameters.getFireEventGroupAdded();
        boolean bReadOnly = parameters.getReadOnly();
        boolean bAddTransientDataToProject = parameters.addTransientDataToProject();
        boolean bWriteTransientData = parameters.getWriteTransientData();
        RvTask task = parameters.getTask();
        final boolean addToDE = parameters.getAddToDE();
        boolean bCreateRootGroupInAdvance = parameters.getCreateRootGroupInAdvance();
        boolean bAllowTexture = parameters.getAllowTexture();

        // Stays null for non-archive input, and this is what skips the temporary-folder deletion
        // near the end.
        java.nio.file.Path tempfolderName = null;
        // Always true here, so the archive is unpacked into a subfolder named after the file, and
        // `tempfolderName` resolves to `tempFolder/<fileName>`.
        boolean createFolderfromFileName = true;
        File attachedFilesDirectoryF = null;
        // A missing or non-existent file fails before any temporary folder is created.
        if (completefileName == null || !completefileName.exists()) {
            String errMsg = "error in load MSZ : no valid file defined into import parameters";
            task.getNotif().addError(errMsg);
            return null;
        }
        String fileName = completefileName.getName();
        Rvlog.logger.info("Load following file {}", fileName);
        IRvFileExt fileExtension = IRvFileExt.RvFileExt.NONE;
        // Default target; it is replaced by the input file itself, or by the first `.msb`-type
        // file found inside the unpacked archive.
        File filetoImport = RvUtilFile.PATH_EMPTY.toFile();
        RvProject project = RvProjectManager.getRelatedProject(fatherGroupNode, RvProject.class);
        // The extension is split off only when the name has a dot. For example, `site.msz` gives
        // an extension object for `msz` and `fileName` without it, which is later used to locate
        // the unzipped subfolder.
        if (fileName.contains(".")) {
            fileExtension = new IRvFileExt.RvFileExt(fileName);
            fileName = IRvFileExt.removeExt(fileName);
        }
        // Only the compressed object extension and `EXT_VSZ` are treated as archives; every other
        // extension is read as a plain binary file.
        boolean isNativExt = fileExtension.equals(RvConfiguration.mySurveyObjectFilesExtension_compressed)
                || fileExtension.equals(RvUtilFormat.EXT_VSZ);
        if (isNativExt) {
            Path tempFolder;
            try {
                tempFolder = Files.createTempDirectory("MySurveyTEMP");
            } catch (IOException e1) {
                String errMsg = "error in load MSZ : can't create temp directory";
                task.getNotif().addError(errMsg);
                return null;
            }
            // Only an explicit `FALSE` counts as failure here, so a null result from `unzipFile`
            // lets the import continue.
            Boolean bZipfolderSucess = ZipUtils.unzipFile(completefileName, tempFolder.toAbsolutePath(),
                    createFolderfromFileName);
            if (Boolean.FALSE.equals(bZipfolderSucess)) {
                String errMsg = RvUtil.fmt("error when decompressing share file {0}{1}{2}", tempFolder, File.separator,
                        completefileName);
                task.getNotif().addError(errMsg);
                return null;
            }
            // The archive comment holds the `KEY:: value` lines that `ShareRV3D_Binary` writes; it
            // is kept on the import parameters for later use.
            String zipComment = ZipUtils.getZipFileComments(completefileName);
            parameters.setFileMetadata(zipComment);
            // The name is trimmed so that surrounding spaces in the archive name do not produce a
            // subfolder path that does not exist.
            tempfolderName = createFolderfromFileName ? tempFolder.resolve(fileName.trim()) : tempFolder;
            // The attached-files folder is optional; when it is absent, the loader receives a null
            // destination path for attached data.
            attachedFilesDirectoryF = tempfolderName.resolve("ATTACHEDFILES").toFile();
            if (!attachedFilesDirectoryF.exists()) {
                Rvlog.logger.debug("no attached files folder found");
                attachedFilesDirectoryF = null;
            } else {
                Rvlog.logger.info("attached files folder found : {}", attachedFilesDirectoryF.getAbsolutePath());
            }
            // Walks the unpacked tree for names matching `*.<msb extension>` and keeps the first
            // hit; if the tree holds several, which one wins depends on the traversal order.
            Path searchPath = tempfolderName;
            FileFinder finder = new FileFinder("*" + RvUtilFormat.EXT_MSB.getDotExt());
            try {
                Files.walkFileTree(searchPath, finder);
            } catch (IOException e) {
                Rvlog.logger.error(e);
            }
            if (!RvUtil.isNullOrEmpty(finder.filenamelist)) {
                filetoImport = new File(finder.filenamelist.get(0));
            } else {
                Rvlog.logger.error("Finder didn't find any file to import !");
            }
        } else {
            filetoImport = completefileName;
        }
        // The root group name comes either from the archive name or from the inner binary file,
        // with the last extension cut. For example, `a.b.msb` becomes `a.b`.
        String rootGroupName = parameters.useFilenameAsRoot() ? completefileName.getName() : filetoImport.getName();
        if (rootGroupName.contains(".")) {
            rootGroupName = rootGroupName.substring(0, rootGroupName.lastIndexOf("."));
        }
        // The user-to-project matrix must be set on the loader before loading so that the loaded
        // geometry is placed with it.
        RvLoaderBinaryRV3D loader = new RvLoaderBinaryRV3D(appState, project, rootGroupName, task.getNotif());
        loader.setMatUserToProjMotor(mtxUserToProjMotor);
        // `ParamsLoader` carries the import options into the loader through
        // `setConfigurationManager` below.
        ParamsLoader params = new ParamsLoader();
        params.bStoreInDB = bStoreInDB;
        params.fatherGroupNode = fatherGroupNode;
        params.col = col;
        params.statusFlag = parameters.getElementStatusFlagClone();
        params.destAttachedFilesPath = attachedFilesDirectoryF != null ? attachedFilesDirectoryF.toPath() : null;
        params.addToDE = addToDE;
        params.bAllowTexture = bAllowTexture;
        params.fileSource = completefileName;
        // A caller-supplied root group wins. Otherwise, when requested, a root group is created
        // now and announced with `GROUP_ADDED`. If neither applies, the field stays unset, and the
        // group is taken from the loader's result afterwards.
        if (highestLevelGroup != null) {
            params.highestLevelGroup = highestLevelGroup;
        } else if (bCreateRootGroupInAdvance) {
            Date now = new Date();
            RvGroupStructureNode rootNode = RvGroupStructureNode.createGroup(appState, rootGroupName, fatherGroupNode, addToDE,
                    bStoreInDB, now);
            highestLevelGroup = rootNode.getItemGroup();
            params.highestLevelGroup = highestLevelGroup;
            RvGroupStructure structure = highestLevelGroup.getRelatedGroupStructure();
            structure.fireEvent(RvDEItemEvent.Type.GROUP_ADDED, highestLevelGroup.getGroupStructureNode(), false);
        }
        // Must run before `loadBinary`, because the loader reads these options while it parses.
        loader.setConfigurationManager(params);
        byte[] bytes = null;
        try {
            // The returned bytes are the raw file content, passed on to `ImportFinalizer` below;
            // any exception from the loader is reported and ends the import with null.
            bytes = loader.loadBinary(filetoImport);
        } catch (Exception e) {
            String errMsg = RvUtil.fmt("error trying to load file {0}", filetoImport);
            task.getNotif().addError(errMsg);
            task.getNotif().addException(e);
            return null;
        }
        if (bytes == null) {
            String errMsg = RvUtil.fmt("loadbinary return an empty array when we try load {0} !", filetoImport);
            Rvlog.logger.error(errMsg);
            task.getNotif().addError(errMsg);
            return null;
        }
        // The group is always read back from the loader's result manager under
        // `highestLevelGroup`, replacing whatever was set above; a missing entry is treated as a
        // failed load.
        highestLevelGroup = (RvDEItemGroup) loader.getResultManager().getConfigurationItem("highestLevelGroup");
        if (highestLevelGroup == null) {
            String errMsg = RvUtil.fmt("error trying to load file : {0}", filetoImport);
            Rvlog.logger.error(errMsg);
            task.getNotif().addError(errMsg);
            return null;
        }
        // Removes the unpacked archive after a successful load; a failed deletion is reported but
        // does not stop the import.
        if (tempfolderName != null) {
            File fd = tempfolderName.toFile();
            if (fd.exists()) {
                try {
                    RvUtil.delete(fd);
                } catch (IOException e) {
                    String errMsg = "Couldn't delete temporary folder : " + tempfolderName;
                    task.getNotif().addError(errMsg);
                    task.getNotif().addException(e);
                }
            }
        }
        // The format is fixed to `MSZ`, while the internal format and version id come from the
        // header the loader read. The matrix is read back from the loader, because loading may
        // have changed it.
        ImportFinalizer importParams = new ImportFinalizer(highestLevelGroup, completefileName, format, addToDE, bStoreInDB,
                bAddTransientDataToProject, bWriteTransientData, false, fatherGroupNode, loader.getMatUserToProjMotor(),
                bReadOnly, bFireEventGroupAdded, bytes, false, loader.getInputFileInternalFormat(),
                loader.getInputFileVersionId(), parameters.getRelatedTransientData());
        RvTransientData newData=importParams.finalizeImportAttributes();
        // Missing transient data is only an error when the group is added to the DE without DB
        // storage; it is reported as a warning.
        if(newData==null && addToDE && !bStoreInDB) {
        	String errMsg = RvUtil.fmt ("error during finalizing import attributes : {0}", filetoImport);
        	Rvlog.logger.error (errMsg);
        	task.getNotif().addWarning(errMsg);        	
        }
        return highestLevelGroup;
    }

    /**
     * Returns true only when the archive comment has a `DACFILE` entry whose value is exactly `1`.
     * A missing entry, or any other value such as `0` or ` 1`, gives false.
     */
    public static boolean containsElementsDAC(@NotNull File completefileNameMSZ) {
        String zipComment = ZipUtils.getZipFileComments(completefileNameMSZ);
        boolean bContainsElementsDAC = false;
        String dacInfo = RvExportOperation.getZipCommentEntry(zipComment, "DACFILE");
        boolean bHasKeyDAC = dacInfo != null;
        if (bHasKeyDAC) {
            bContainsElementsDAC = dacInfo.equals("1");
        }
        return bContainsElementsDAC;
    }

    /**
     * Writes `objects.txt` into the given folder, with one line per object: a quoted bounding box,
     * then the comma-separated quoted names leading to it. A group is written recursively. A
     * single item gets its item line, followed by a second line with its own bounding box and name
     * only. Any other element type produces an empty file.
     */
    public static void writeObjectsTxtFile(RvDEElement elem, File exportFolderTemp) throws IOException {
        File outFileName = new File(exportFolderTemp, OBJECTS_INDEX_FILENAME_IN_MSZ);
        try (PrintWriter out = new PrintWriter(new FileWriter(outFileName))) {
            if (elem instanceof RvDEItemGroup) {
                RvDEItemGroup rootGroup = (RvDEItemGroup) elem;
                writeObjectsTxtFileRecursuive(rootGroup, out, new ArrayDeque<>());
            }
            else if (elem instanceof RvDEItem) {
                String groupPath = getQuotedName(elem);
                RvDEItem item = (RvDEItem) elem;
                RvSiteStructure relatedSiteStructure = elem.getRelatedSiteStructure();
                out.println(writeItemBB(relatedSiteStructure, groupPath, item));
                out.println(writeBB(elem.getBoundingBox(), 3, relatedSiteStructure) + "," + groupPath);
            }
        }
    }

    /**
     * Uses the deque as a stack of quoted ancestor names. The group is pushed, and the path is
     * joined once before the children are visited. Then the item lines, all descendant lines and
     * finally the group's own line are written before the pop. For example, root `A` with child
     * `B` holding item `i` ends with `bb,"A","B","i"`, then `bb,"A","B"`, then `bb,"A"`.
     */
    protected static void writeObjectsTxtFileRecursuive(RvDEItemGroup rootGroup, PrintWriter out, Deque<String> list) {
        list.add(getQuotedName(rootGroup));
        RvSiteStructure relatedSiteStructure = rootGroup.getRelatedSiteStructure();
        String groupPath = String.join(",", list);
        rootGroup.forAllItems(item -> out.println(writeItemBB(relatedSiteStructure, groupPath, item)));
        rootGroup.forAllChildren(gp -> writeObjectsTxtFileRecursuive(gp, out, list));
        out.println(writeBB(rootGroup.getBoundingBox(), 3, relatedSiteStructure) + "," + groupPath);
        list.removeLast();
    }

    /**
     * Builds one item line: the box with 3 decimals, the group path, then the item's quoted name,
     * e.g. `"[ ... ]","A","B","i"`.
     */
    private static String writeItemBB(RvSiteStructure relatedSiteStructure, String groupPath, RvDEItem item) {
        String safeName = getQuotedName(item);
        RvBoundingBox boundingBox = item.getBoundingBox();
        String path = groupPath + "," + safeName;
        return writeBB(boundingBox, 3, relatedSiteStructure) + "," + path;
    }

    /**
     * Runs `ShareRV3D_Binary` through `supplyAsync` without an executor, so it uses the common
     * fork-join pool. Since that method catches its own exceptions, failures show up in the
     * returned `ExportResult` notifications rather than as an exceptionally completed future.
     */
    public static CompletableFuture<ExportResult> ShareRV3D_Binary_Async(File fileToSave, String groupName,
            File tempFolder, RvGroupStructureNode gsnode, String shareAsUser, long sharedDateStamp,
            RvConfiguration mySurveyConfig, String mySurveyVersion, String mySurveyVersionDate,
            String appropriationList, String comments, BiConsumer<Float, String> progressHandler,
            String additionalZipMetaDatas) {
        return CompletableFuture.supplyAsync(
                () -> ShareRV3D_Binary(fileToSave, groupName, tempFolder, gsnode, shareAsUser, sharedDateStamp,
                        mySurveyConfig, mySurveyVersion, mySurveyVersionDate, appropriationList, comments,
                        progressHandler, additionalZipMetaDatas)
        );
    }

    /**
     * Shares a group as a compressed archive. It writes the binary file into `tempFolder/<base
     * name>`, zips that folder with a metadata comment, deletes the folder, and moves the archive
     * to `fileToSave`. The state becomes `FILEOK` only once the archive is in place. Errors are
     * collected in the result's notifier, and exceptions are caught at the end, so the method does
     * not throw.
     */
    public static ExportResult ShareRV3D_Binary(File fileToSave, String groupName, @NotNull File tempFolder,
            RvGroupStructureNode gsnode, String shareAsUser, long sharedDateStamp, RvConfiguration mySurvey_Config,
            String mySurveyVersion, String mySurveyVersionDate, String appropriationList, String comments,
            BiConsumer<Float, String> progressHandler, String additionalZipMetaDatas) {
        ExportResult resultMgr = new ExportResult();
        try {
            // A group that is not attached to a project is rejected, because the project name and
            // id are needed in the archive comment.
            IRvProject msProject = RvProjectManager.getRelatedProject(gsnode);
            if (msProject == null) {
                resultMgr.getNotif().addError("Group structure node is attached to no project (not allowed)");
                resultMgr.getNotif().addError(MessageFormat.format("Error while trying to export {0}", gsnode.name()));
                return resultMgr;
            }
            IRvFileExt fileExtension = RvUtilFormat.EXT_MSB;
            String versionId = RvSystemDef.get_Version_File_MSB();
            // The base name, without its extension, names both the temporary subfolder and the
            // binary file inside it.
            String fileName = FilenameUtils.getBaseName(fileToSave.getName());
            String destinationFolderName = fileToSave.getParent();
            File destinationFolder = new File(destinationFolderName);
            // An exception from `mkdirs` is only logged; the existence check that follows decides
            // whether the export goes ahead.
            if (!destinationFolder.exists()) {
                try {
                    destinationFolder.mkdirs();
                } catch (Exception e) {
                    Rvlog.logger.debug(Rvlog.toString(e));
                }
            }
            if (!destinationFolder.exists()) {
                resultMgr.getNotif().addError(
                        "Le dossier de partage (" + destinationFolder + ") n'existe pas. Vous devez configurer les partages dans les préférences."
                );
            } else {
                // When no sharing user is given, the configured user name is used both here and in
                // the binary header.
                if (RvUtil.isNullOrEmpty(shareAsUser)) {
                    shareAsUser = mySurvey_Config.get_USER_NAME();
                }
                // The binary and its `ATTACHEDFILES` folder are written here, and the whole
                // subfolder becomes the content of the archive.
                File subDirectory = new File(tempFolder, fileName);
                RvDEItemGroup grp = gsnode.getItemGroup();
                boolean bCopyAttachedData = true;
                boolean bGenerateRootObjects = true;
                String internalFormat = null;
                boolean bIgnoreRootLevel = false;
                // Items are included and the root level is kept. Attached files are copied,
                // transient indices are not reset, and neither the VR conversion nor the tree
                // layout is used.
                byte[] bytes = saveBinary(grp, bGenerateRootObjects, bIgnoreRootLevel, shareAsUser, subDirectory.toPath(),
                        fileName, fileExtension, versionId, internalFormat, grp.appState(), bCopyAttachedData,
                        progressHandler, false, false, false);
                resultMgr.setBytes(bytes);
                resultMgr.setFileExt(fileExtension);
                resultMgr.setVersionID(versionId);
                resultMgr.setInternalFormat(internalFormat);
                // Each metadata entry is a `KEY:: value` line ending in CRLF. `load` later reads
                // these entries back from the archive comment, for example `DACFILE` in
                // `containsElementsDAC`.
                String zipComment = "";
                zipComment += "MSVERSION:: " + mySurveyVersionDate + "::"
                        + mySurveyVersion + "::" + RvSystemDef.get_Version_Database() + "::"
                        + RvSystemDef.get_Version_File_MSZ() + "\r\n";
                zipComment += "MSLIC:: "
                        + RvFunctionManager.get_LicencedVersion().getName() + "\r\n";
                zipComment += "ORIGINHOST:: " + mySurvey_Config.get_HOSTCOMPUTER_NAME() + "\r\n";
                zipComment += "SHAREUSER:: " + shareAsUser + "\r\n";
                zipComment += "USERNAME:: " + mySurvey_Config.get_USER_NAME() + "\r\n";
                zipComment += "SHAREDDATE:: " + sharedDateStamp + "\r\n";
                zipComment += "PROJECTNAME:: " + msProject.getName() + "\r\n";
                zipComment += "PROJECTID:: " + msProject.getProjectID(true) + "\r\n";
                zipComment += "GROUPNAME:: " + groupName + "\r\n";
                // the group id is only added when the additional metadata does not already carry one
                String regex = "^GROUPID::";
                // `MULTILINE` lets `^` match at the start of any line, so a `GROUPID::` entry on
                // any line of the additional metadata suppresses the generated one.
                Pattern p = Pattern.compile(regex, Pattern.MULTILINE);
                if (additionalZipMetaDatas == null || !p.matcher(additionalZipMetaDatas).find()) {
                    zipComment += "GROUPID:: " + grp.id() + "\r\n";
                }
                // Creation and modification dates are written as epoch milliseconds from
                // `Date.getTime()`.
                zipComment += "GROUPCREATED:: " + grp.dateCreation().getTime() + "\r\n";
                zipComment += "GROUPMODIFIED:: " + grp.dateLastModified().getTime() + "\r\n";
                zipComment += "APPROPRIATION:: " + appropriationList + "\r\n";
                zipComment += "COMMENTS:: " + comments + "\r\n";
                zipComment += "SHARED2ALL:: " + Feature.Sharing2All.isAvailable() + "\r\n";
                // Caller-supplied metadata goes after the fixed entries and before the `FORMAT`
                // lines.
                if (additionalZipMetaDatas != null) {
                    zipComment += additionalZipMetaDatas + "\r\n";
                }
                zipComment += "FORMAT:: " + fileExtension + "\r\n";
                zipComment += "FORMATVERSION:: " + versionId + "\r\n";
                zipComment = RvExportOperation.compileZipComment(zipComment, grp);
                // The archive is looked up below at `subDirectory` with the compressed extension
                // appended, i.e. next to the folder it was built from inside `tempFolder`.
                Boolean zipfolderSucess = ZipUtils.zipFolder(subDirectory.toPath().toAbsolutePath(), zipComment,
                        RvConfiguration.mySurveyObjectFilesExtension_compressed, true);
                // The unzipped working folder is removed whether or not compression succeeded.
                if (subDirectory.exists() && !RvUtilFile.deleteDirNotSymLinks(subDirectory.toPath(), true)) {
                    resultMgr.getNotif().addError("Could not delete folder " + subDirectory);
                }
                if (!zipfolderSucess) {
                    resultMgr.getNotif().addError(
                            "Erreur lors de la compression du fichier de partage : " + subDirectory + File.separator
                                    + fileName
                    );
                } else {
                    // `ensureAppend(subDirectory, false)` yields the archive path beside the
                    // subfolder, with the compressed extension added.
                    File exportedZipFile = RvConfiguration.mySurveyObjectFilesExtension_compressed.ensureAppend(
                            subDirectory, false
                    );
                    if (!tempFolder.getAbsolutePath().isEmpty()) {
                        if (exportedZipFile.exists()) {
                            try {
                                // `REPLACE_EXISTING` overwrites an earlier share with the same
                                // target file name.
                                Files.move(exportedZipFile.toPath(), fileToSave.toPath(),
                                        StandardCopyOption.REPLACE_EXISTING);
                                resultMgr.setState(RvDEItemGroup.SharedStatus.FILEOK);
                                resultMgr.setFile(fileToSave);
                            } catch (IOException e) {
                                resultMgr.getNotif().addError(
                                        "Erreur lors du déplacement du fichier depuis le dossier temporaire vers "
                                                + fileToSave
                                );
                            }
                        }
                    } else {
                        resultMgr.setState(RvDEItemGroup.SharedStatus.FILEOK);
                        resultMgr.setFile(exportedZipFile);
                    }
                }
                // Deletes the whole `tempFolder`, not just the subfolder used here, so callers
                // should pass a folder reserved for this export.
                if (!RvUtilFile.deleteDirNotSymLinks(tempFolder.toPath(), true)) {
                    resultMgr.getNotif().addError("Could not delete folder " + tempFolder);
                }
            }
        } catch (Exception e) {
        	// Any exception, including one from `saveBinary` or from zipping, ends up as a
        	// notification in the returned result.
        	resultMgr.getNotif ().addException (e.getMessage (), e);
        }
        return resultMgr;
    }

    /**
     * Wraps the name in double quotes after removing any quotes inside it, so a name never breaks
     * the quoting of the text index. For example, `my "box"` becomes `"my box"`, and a null
     * element or empty name gives `""`.
     */
    private static String getQuotedName(RvDEElement element) {
        String name = RvUtil.defaultIfNull(element, RvDEBase::name, "");
        if (RvUtil.isNullOrEmpty(name)) {
            return "\"\"";
        }
        return "\"" + name.replace("\"", "") + "\"";
    }

    /**
     * Formats a bounding box as `"[ min ; X ; Y ; Z ]"`, where min is the corner point and X, Y
     * and Z are the box axes scaled by the box lengths. A null or invalid box gives the all-zero
     * string, so every index line keeps the same shape.
     */
    public static String writeBB(RvBoundingBox boundingBox, int decimals, RvSiteStructure siteStructure) {

        // The point and the direction vectors use separate conversions. Each prefers the project's
        // native conversion when a project is reachable through the site structure, and falls back
        // to the `RvTransformations` motor-to-real functions otherwise.
        Function<Points.Point3d, Tuple3d> convertorP = p -> {
            if (siteStructure != null && siteStructure.getProject() != null) {
                return siteStructure.getProject().getCopyDataToNatif(p, true);
            }
            return RvTransformations.motorToReal(p.x, p.y, p.z);
        };

        Function<Vectors.Vector3d, Tuple3d> convertorV = v -> {

            if (siteStructure != null && siteStructure.getProject() != null) {
                return siteStructure.getProject().getCopyDataToNatif(v, true);
            }
            return RvTransformations.motorToRealVector(v.x, v.y, v.z);
        };
        // Each axis is scaled by its length, so a box of length 2 along a unit X axis `(1,0,0)`
        // writes X as `(2,0,0)` after conversion.
        if (boundingBox != null && boundingBox.isValid()) {
            Points.Point3d min = boundingBox.min();
            Vectors.Vector3d vX= boundingBox.axisX();
            vX.scale(boundingBox.lengthX());
            Vectors.Vector3d vY=boundingBox.axisY();
            vY.scale(boundingBox.lengthY());
            Vectors.Vector3d vZ = boundingBox.axisZ();
            vZ.scale(boundingBox.lengthZ());
            return String.format(
                    "\"[ %s ; %s ; %s ; %s ]\"", write(convertorP.apply(min), decimals),
                    write(convertorV.apply(vX), decimals), write(convertorV.apply(vY), decimals),
                    write(convertorV.apply(vZ), decimals)
            );

        } else {
            return "\"[ 0 0 0 ; 0 0 0 ; 0 0 0 ; 0 0 0 ]\"";
        }
    }

    /**
     * Formats the three components separated by spaces, using English number formatting. That
     * gives a `.` decimal separator, trailing zeros dropped and grouping kept: `12345.6789` with 3
     * decimals prints as `12,345.679`, and `3.0` prints as `3`.
     */
    public static String write(Tuple3d t, int decimals) {
        NumberFormat f = NumberFormat.getInstance(Locale.ENGLISH);
        f.setMaximumFractionDigits(decimals);
        f.setMaximumFractionDigits(decimals);
        String[] values = {f.format(t.x), f.format(t.y), f.format(t.z)};
        return String.join(" ", values);
    }

    /**
     * Writes the binary to `outputDir/<fileName + extension>` and returns the same bytes. It
     * returns null when the file cannot be opened or closed. When attached files are exported,
     * `ATTACHEDFILES` is emptied first and removed again afterwards if nothing was copied into it.
     */
    public static byte[] saveBinary(RvDEElement elem, boolean bWithItems, boolean bIgnoreRootLevel, String ShareAsUser,
                                    java.nio.file.Path outputDir, String fileName, IRvFileExt fileExtension, String versionId, String format,
                                    RvAppState appState, boolean exportAttachedFiles, BiConsumer<Float, String> progressHandler,
                                    boolean bResetTransientBufferStartIndex, boolean bForVR, boolean bAsTreeStructure) {
        // A no-op handler lets the writer report progress without null checks.
        if (progressHandler == null) {
            progressHandler = (i, j) -> {
            };
        }
        java.nio.file.Path outputDirAttachedFiles = null;
        if (exportAttachedFiles) {
            outputDirAttachedFiles = outputDir.resolve("ATTACHEDFILES");
            RvUtilFile.ensureEmptyDirectory(outputDirAttachedFiles, false);
        }
        // `ensureAppend(fileName, true)` adds the extension to the file name given, producing the
        // output file name.
        File outputfile = outputDir.resolve(fileExtension.ensureAppend(fileName, true)).toFile();
        byte[] bytes = null;
        try (FileOutputStream fileOutput = new FileOutputStream(outputfile)) {
            // everything written goes both to the file and to the returned buffer
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The counting wrapper exposes the byte offset of each item record. The tee feeds the
            // file and the in-memory buffer from one write pass.
            CountingDataOutputStream ctdos = new CountingDataOutputStream(
                    new BufferedOutputStream(new TeeOutputStream(fileOutput, bos))
            );
            saveBinary(ctdos, elem, bWithItems, ShareAsUser, versionId, format, appState, progressHandler, fileName,
                    bIgnoreRootLevel, exportAttachedFiles, outputDirAttachedFiles, bResetTransientBufferStartIndex,
                    bForVR, bAsTreeStructure);
            // Pushes the bytes held by `BufferedOutputStream` through the tee; without this flush,
            // `bos` would lack the trailing data when it is copied.
            ctdos.flush();
            bytes = bos.toByteArray();
        } catch (FileNotFoundException e1) {
            Rvlog.logger.error("Unable to export MSZ.");
            Rvlog.logger.error(Rvlog.toString(e1));
        } catch (IOException e) {
            Rvlog.logger.error("Unable to close output stream.");
            Rvlog.logger.error(Rvlog.toString(e));
        }
        // Removes an `ATTACHEDFILES` folder that is still empty after the write, so exports
        // without attachments carry no empty folder.
        if (outputDirAttachedFiles != null) {
            String[] contentList = outputDirAttachedFiles.toFile().list();
            if (RvUtil.isNullOrEmpty(contentList) && !RvUtilFile.deleteFile(outputDirAttachedFiles)) {
                Rvlog.logger.error("Unable to delete directory " + outputDirAttachedFiles);
            }
        }
        return bytes;
    }

    /**
     * Name of the text bounding-box index written by `writeObjectsTxtFile`.
     */
    private static final String OBJECTS_INDEX_FILENAME_IN_MSZ = "objects.txt";

    /**
     * Writes one element to the stream. The header comes first, then one of two layouts. In the
     * flat layout, the group count and group records are followed by `true`, the item count and
     * the item records. In the tree layout, the recursive group data sits between
     * `BEGIN_STRUCTURE` and `END_STRUCTURE`. An element that is neither an item nor a group
     * produces a single int `0` and no header. Write errors are logged, not thrown.
     */
    public static void saveBinary(CountingDataOutputStream data_out, RvDEElement elem, boolean bWithItems,
                                  String sShareAsUser, String versionId, String format, RvAppState appState,
                                  BiConsumer<Float, String> progressHandler, String fileName, boolean bIgnoreRootLevel,
                                  boolean exportAttachedFiles, java.nio.file.Path attachedFilesDirectory,
                                  boolean bResetTransientBufferStartIndex, boolean bVSZ, boolean bAsTreeStructure) {
        // In VR mode, the transient buffer indices are never recorded, whatever the caller asked
        // for.
        if (bVSZ && bResetTransientBufferStartIndex) {
            Rvlog.logger.error("can not reset transient buffer index when preparing a VR MSZ !!!");
            bResetTransientBufferStartIndex = false;
        }
        RvAppState appstate = RvAppState.getCurrent();
        // Normalizes the version id, e.g. ` V1.1 ` becomes `v1.1`, and a null id becomes `v1.0`.
        String formatVersion = (versionId != null ? versionId : "V1.0")
                .trim().toLowerCase();
        VersionNumber versionNumber = RvSystemDef.getVersionNumber(formatVersion);
        if (progressHandler == null) {
            progressHandler = (i, j) -> {};
        }
        RvDEItemGroup rootGroup = null;
        String rootGroupName = "";
        boolean bNameInHeader = false;
        // A single item is written under its own group. If it has none, an empty-named group with
        // the item's group id is used instead, and the header name comes from `fileName` when one
        // is given.
        if (elem instanceof RvDEItem) {
            bNameInHeader = true;
            RvDEItem item = (RvDEItem) elem;
            rootGroup = item.getGroup();
            if (rootGroup == null) {
                rootGroup = RvDE.createGroup("");
                rootGroup.setIdForced_DUM(item.getItemGroupId());
            }
            rootGroupName = fileName != null ? fileName : rootGroup.name();
        } else if (elem instanceof RvDEItemGroup) {
            rootGroup = (RvDEItemGroup) elem;
            rootGroupName = rootGroup.name();
        } else {
            try {
                data_out.writeInt(0);
            } catch (Exception e) {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
            return;
        }
        // The project is needed to build the substitute mesh items in VR export.
        RvProject project = elem.getRelatedProject();
        String additionalInfoStr = "";
        // Collects `;`-separated flags for the header. For example, format `complete` with the
        // tree layout gives `internal format = complete;tree structure`. Only version headers
        // other than v1.0 store this string.
        if (format != null && !format.equals("")) {
            additionalInfoStr += (!RvUtil.isNullOrEmpty(additionalInfoStr) ? ";" : "") + "internal format = " + format;
        }
        if (bIgnoreRootLevel) {
            additionalInfoStr += (!RvUtil.isNullOrEmpty(additionalInfoStr) ? ";" : "") + "ignore root level";
        }
        if (bNameInHeader) {
            additionalInfoStr += (!RvUtil.isNullOrEmpty(additionalInfoStr) ? ";" : "") + "name in header";
        }
        if (bAsTreeStructure) {
            additionalInfoStr += (!RvUtil.isNullOrEmpty(additionalInfoStr) ? ";" : "") + "tree structure";
        }
        // The `(int)` cast keeps only the low 32 bits of the group id.
        int rootGroupIdToConsider = (rootGroup != null ? (int) rootGroup.id() : 0);
        writeHeaderBinary("", "", rootGroupIdToConsider, rootGroupName, rootGroup.color(), sShareAsUser,
                additionalInfoStr, appState, data_out, versionId);
        if (!bAsTreeStructure) {
            List<RvDEItemGroup> theGroups = new ArrayList<>();
            List<RvDEItem> retainedItems = new ArrayList<>();
            // Groups are renumbered from 1 in traversal order, with the root as 1 and its
            // descendants as 2, 3, and so on. The map is passed so group records use these ids;
            // for a single item it stays empty.
            long rootGroupId = 1;
            final RvMutable.Long currGroupId = new RvMutable.Long();
            currGroupId.set(rootGroupId);
            Map<RvDEItemGroup, Long> mapFromGroupToId = new HashMap<>();
            if (elem instanceof RvDEItem) {
                theGroups.add(rootGroup);
                // Only items that `RvDEItemLegacyManager` supports for the target version are
                // kept.
                if (RvDEItemLegacyManager.isItemSupported((RvDEItem) elem, versionNumber)) {
                    retainedItems.add((RvDEItem) elem);
                }
            } else if (elem instanceof RvDEItemGroup) {
                rootGroup = (RvDEItemGroup) elem;
                rootGroup.forAllGroupsRecursiveIncludingMe(group -> {
                    theGroups.add(group);
                    mapFromGroupToId.put(group, currGroupId.get());
                    currGroupId.set(currGroupId.get() + 1);
                });
                rootGroup.forAllItemsRecursive(item -> {
                    if (RvDEItemLegacyManager.isItemSupported(item, versionNumber)) {
                        // In VR mode, an item that cannot provide a mesh is logged and left out,
                        // because a non-accepted class is written as a mesh.
                        if (bVSZ && !item.canProvideMesh()) {
                            Rvlog.logger.error("Trying to export item '{}' in VSZ which cannot be represented as a mesh!", item.name());
                        } else {
                            retainedItems.add(item);
                        }
                    }
                });
            }
            WriteBinaryParameters params = new WriteBinaryParameters()
                    .setDataOut(data_out)
                    .setVersionId(versionId)
                    .setFormat(formatVersion)
                    .setMapGroupIds(mapFromGroupToId)
                    .setCopyAttachedData(exportAttachedFiles)
                    .setOutputDirectory(attachedFilesDirectory);
            // The VR export gets the current rule parser through the write parameters.
            if (bVSZ) {
                params.setParser(RvRuleManager.getCurrent());
            }
            // The progress percentage counts groups and retained items together. For example, with
            // 3 groups and 7 items, the first group reports 10%.
            int nbObjectToExport = theGroups.size() + retainedItems.size();
            int nbObjectExported = 0;
            float percent = 0;
            String msg = "";
            try {
                // A failed count write is only logged, so the writer continues with the group
                // records.
                data_out.writeInt(theGroups.size());
            } catch (Exception e) {
                Rvlog.logger.debug(Rvlog.toString(e));
            }
            for (RvDEItemGroup grp : theGroups) {
                nbObjectExported++;
                percent = (100f * nbObjectExported) / nbObjectToExport;
                msg = grp.name();
                progressHandler.accept(percent, msg);
                grp.writeBinary(params);
            }
            try {
                // A single `true` is written between the group records and the item count.
                data_out.writeBoolean(true);
            } catch (Exception e) {
                Rvlog.logger.error(Rvlog.toString(e));
            }
            if (bWithItems) {
                try {
                    data_out.writeInt(retainedItems.size());
                } catch (Exception e) {
                    Rvlog.logger.error(Rvlog.toString(e));
                }
                for (RvDEItem item : retainedItems) {
                    nbObjectExported++;
                    percent = (100f * nbObjectExported) / nbObjectToExport;
                    msg = item.getGroupName() + " / " + item.type() + "." + item.getName();
                    progressHandler.accept(percent, msg);
                    long positionBefore = data_out.getByteCount();
                    // Exact-class check against the VR list; see the comment on the static
                    // initializer.
                    if (bVSZ && !(acceptedClassesForVR.contains(item.getClass()))) {
                        // items not supported in VR are exported as an equivalent mesh item
                        RvPrimIndexedMesh primMeshEquiv = item.getMesh();
                        // The substitute mesh copies geometry, group, name, comments, hyperlink,
                        // metadata and override colour, but gets new dates stamped now. Its
                        // creator is the current user, or `CLI` when there is no application
                        // state.
                        RvMeshItem theMeshItem = new RvMeshItem(appstate, project);
                        theMeshItem.setTransformationMatrix_DUM(primMeshEquiv.getTransformMatrix());
                        theMeshItem.compileWithThisPrimitive(primMeshEquiv, true, true);
                        theMeshItem.setGroup_DUM(item.getGroup());
                        theMeshItem.name(item.name(), false);
                        theMeshItem.setComments(item.comments(), false);
                        theMeshItem.setHyperlink(item.getHyperlink(), false);
                        theMeshItem.addMetadata(item.getMetadataSet(), false);
                        theMeshItem.setDateCreation(new Date());
                        theMeshItem.setDateModified(theMeshItem.dateCreation(), false);
                        Color itemCol = item.getOverrideColor();
                        if (itemCol != null) {
                            theMeshItem.setOverrideColor(itemCol, false, false);
                        }
                        theMeshItem
                                .setCreatorName(RvUtil.defaultIfNull(appstate, RvAppState::userName, "CLI"));
                        theMeshItem.writeBinary(params);
                    } else {
                        item.writeBinary(params);
                    }
                    // skip the leading int of the item record
                    positionBefore += Integer.SIZE / 8;
                    // Records the item's byte range in this stream, with the start just past the
                    // item's leading int. For example, a count of 1000 before and 1250 after gives
                    // start 1004 and end 1250. Offsets include the header bytes written earlier to
                    // this stream.
                    if (bResetTransientBufferStartIndex) {
                        item.setTransientBufferStartIndex(positionBefore);
                        item.setTransientBufferEndIndex(data_out.getByteCount());
                    }
                }
            } else {
                // Without items, an explicit count of 0 keeps the layout readable.
                try {
                    data_out.writeInt(0);
                } catch (Exception e) {
                    Rvlog.logger.error(Rvlog.toString(e));
                }
            }
        } else {
            // The tree layout delegates everything, including the items and the VR class list, to
            // the root group's recursive writer.
            try {
                data_out.writeUTF("BEGIN_STRUCTURE");
                rootGroup.writeBinaryRecursive(data_out, versionId, format, exportAttachedFiles, attachedFilesDirectory,
                        bWithItems, bVSZ, acceptedClassesForVR);
                data_out.writeUTF("END_STRUCTURE");
            } catch (IOException e) {
                Rvlog.logger.error("error in saveBinary");
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }
    }

    /**
     * A null root group gives id 0, an empty name and no colour, which the main overload turns
     * into orange.
     */
    public static void writeHeaderBinary(String projectName, String projectId, RvDEItemGroup rootGroup,
                                         String ShareAsUser, String additionalInfoStr, RvAppState appState, DataOutputStream data_out, String versionId) {
        writeHeaderBinary(projectName, projectId, (rootGroup != null ? (int) rootGroup.id() : 0),
                (rootGroup != null ? rootGroup.name() : ""), (rootGroup != null ? rootGroup.color() : null),
                ShareAsUser, additionalInfoStr, appState, data_out, versionId);
    }

    /**
     * Writes the header fields in this order: version, project name, project id, root id, root
     * name, ARGB colour, sharing user, current user and current date. The v1.0 layout uses the
     * long French date format and stops there. Every other version, including unknown ones, uses
     * the sortable date format and adds the additional-info string. `readHeaderBinary` reads the
     * same order.
     */
    public static void writeHeaderBinary(String projectName, String projectId, int rootGroupId, String rootGroupName,
                                         Color rootGroupColor, String ShareAsUser, String additionalInfoStr, @Nullable RvAppState appState,
                                         DataOutputStream data_out, String versionId) {
        String formatVersion = (versionId != null ? versionId : "V1.0")
                .trim().toLowerCase();
        try {
            switch (formatVersion) {
                case "v1.0": {
                    data_out.writeUTF(formatVersion);
                    data_out.writeUTF(projectName);
                    data_out.writeUTF(projectId);
                    data_out.writeInt(rootGroupId);
                    data_out.writeUTF(rootGroupName != null ? rootGroupName : "");
                    // `getRGB` packs the colour into one ARGB int; a missing colour is stored as
                    // orange.
                    data_out.writeInt(rootGroupColor != null ? rootGroupColor.getRGB() : Color.ORANGE.getRGB());
                    // An empty sharing user falls back to the application user name, or to an
                    // empty string when there is no application state.
                    if (ShareAsUser == null || ShareAsUser.equals("")) {
                        ShareAsUser = (appState != null ? appState.userName() : "");
                    }
                    data_out.writeUTF(ShareAsUser);
                    data_out.writeUTF(appState != null ? appState.userName() : "");

                    final DateFormat dateFormat = RvUtilDate.getFormatLongFR();
                    final Calendar cal = Calendar.getInstance();
                    String currDateStr = dateFormat.format(cal.getTime());
                    data_out.writeUTF(currDateStr);
                    break;
                }
                // `v1.1` and any unrecognised version id share the latest layout.
                case "v1.1":
                default: {
                    data_out.writeUTF(formatVersion);
                    data_out.writeUTF(projectName);
                    data_out.writeUTF(projectId);
                    data_out.writeInt(rootGroupId);
                    data_out.writeUTF(rootGroupName != null ? rootGroupName : "");
                    data_out.writeInt(rootGroupColor != null ? rootGroupColor.getRGB() : Color.ORANGE.getRGB());
                    if (ShareAsUser == null || ShareAsUser.equals("")) {
                        ShareAsUser = (appState != null ? appState.userName() : "");
                    }
                    data_out.writeUTF(ShareAsUser);
                    data_out.writeUTF(appState != null ? appState.userName() : "");

                    final DateFormat dateFormat = RvUtilDate.getFormatSorting();
                    final Calendar cal = Calendar.getInstance();
                    String currDateStr = dateFormat.format(cal.getTime());
                    data_out.writeUTF(currDateStr);

                    data_out.writeUTF(additionalInfoStr != null ? additionalInfoStr : "");
                }
            }
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }

    /**
     * Reads the header written by `writeHeaderBinary` into a manager, under the keys `VERSIONID`,
     * `PROJECTNAME`, `PROJECTID`, `ID`, `NAME`, `GROUPCOLOR`, `SHAREUSER`, `USERNAME`, `DATE` and,
     * after v1.0, `ADDITIONAL INFO`. It returns null with an error for an unrecognised version, or
     * one newer than the highest accepted. A read failure after that is only logged, and the
     * partly filled manager is returned.
     */
    public static RvConfigurationManager readHeaderBinary(DataInputStream dis, @NotNull IRvNotification notif) {
        RvConfigurationManager mgr = new RvConfigurationManager();
        try {
            String formatVersion = dis.readUTF();
            mgr.setConfigurationItem("VERSIONID", formatVersion);
            VersionNumber versionNumber = RvSystemDef.getVersionNumber(formatVersion);
            if (versionNumber == null) {
                String errMsg = "Format non reconnu : " + (formatVersion != null ? formatVersion : "null");
                notif.addError(errMsg);
                return null;
            }
            // Files from newer versions are refused here, so fields this code does not know are
            // never misread.
            if (VersionNumber.isStrictlyNewer(versionNumber, RvSystemDef.getHighestAcceptedVersionNumber())) {
                String errMsg = "La version du fichier (" + versionNumber.toString()
                        + ") est incompatible avec la version actuelle de MySurvey.\n"
                        + "Veuillez mettre à jour l'application afin de charger ce fichier.";
                notif.addError(errMsg);
                return null;
            }
            switch (formatVersion.toLowerCase()) {
                case "v1.0": {
                    mgr.setConfigurationItem("PROJECTNAME", dis.readUTF());
                    mgr.setConfigurationItem("PROJECTID", dis.readUTF());
                    mgr.setConfigurationItem("ID", dis.readInt());
                    mgr.setConfigurationItem("NAME", dis.readUTF());
                    // The packed colour int is split into four components, which are used as red,
                    // green, blue and alpha.
                    int[] rgba = RvColorHelper.intToRGBA(dis.readInt());
                    mgr.setConfigurationItem("GROUPCOLOR", new Color(rgba[0], rgba[1], rgba[2], rgba[3]));
                    mgr.setConfigurationItem("SHAREUSER", dis.readUTF());
                    mgr.setConfigurationItem("USERNAME", dis.readUTF());
                    mgr.setConfigurationItem("DATE", dis.readUTF());
                    break;
                }
                default: {
                    mgr.setConfigurationItem("PROJECTNAME", dis.readUTF());
                    mgr.setConfigurationItem("PROJECTID", dis.readUTF());
                    mgr.setConfigurationItem("ID", dis.readInt());
                    mgr.setConfigurationItem("NAME", dis.readUTF());
                    int[] rgba = RvColorHelper.intToRGBA(dis.readInt());
                    mgr.setConfigurationItem("GROUPCOLOR", new Color(rgba[0], rgba[1], rgba[2], rgba[3]));
                    mgr.setConfigurationItem("SHAREUSER", dis.readUTF());
                    mgr.setConfigurationItem("USERNAME", dis.readUTF());
                    mgr.setConfigurationItem("DATE", dis.readUTF());
                    mgr.setConfigurationItem("ADDITIONAL INFO", dis.readUTF());
                    break;
                }
            }
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        return mgr;
    }

    public static void writeCoordinatesBinaryMotorToReal(Points.Point3d P, RvLocator srcLocator, DataOutputStream data_out) {
        writeCoordinatesBinaryMotorToReal(P.x, P.y, P.z, srcLocator, data_out);
    }

    public static void writeCoordinatesBinaryMotorToReal(Points.Point3f P, RvLocator srcLocator, DataOutputStream data_out) {
        writeCoordinatesBinaryMotorToReal(P.x, P.y, P.z, srcLocator, data_out);
    }

    // real coordinates are stored as (-x, z, y) of the motor coordinates
    public static void writeCoordinatesBinaryMotorToReal(double px, double py, double pz, RvLocator srcLocator,
                                                         DataOutputStream data_out) {
        // When a locator is given, the point is first made relative to it. The floats are then
        // written as (-x, z, y): motor `(1, 2, 3)` is stored as `-1, 3, 2`, with precision reduced
        // to float.
        double x = px, y = py, z = pz;
        if (srcLocator != null) {
            Points.Point3d P = srcLocator.getRelativeCoordinates(px, py, pz);
            x = P.x;
            y = P.y;
            z = P.z;
        }
        try {
            data_out.writeFloat((float) -x);
            data_out.writeFloat((float) z);
            data_out.writeFloat((float) y);
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }

    /**
     * Returns null when the three floats cannot be read.
     */
    public static Points.Point3f readCoordinatesBinaryRealToMotor(DataInputStream dis, String versionId) {
        Points.Point3f result = new Points.Point3f();
        return readCoordinatesBinaryRealToMotor(dis, versionId, result) ? result : null;
    }

    public static Points.Point3f readCoordinatesBinaryRealToMotor(DataInputStream dis, String versionId,
                                                                  RvLocator srcLocator) {
        Points.Point3f result = new Points.Point3f();
        return readCoordinatesBinaryRealToMotor(dis, versionId, srcLocator, result) ? result : null;
    }

    /**
     * Inverse of the binary writer: stored `a, b, c` becomes `x = -a`, `z = b`, `y = c`, so `-1,
     * 3, 2` gives back `(1, 2, 3)`. The locator then turns it into absolute coordinates. On a read
     * failure it returns false, and `result` may already hold the first values read.
     */
    public static boolean readCoordinatesBinaryRealToMotor(DataInputStream dis, String versionId, RvLocator srcLocator,
                                                           Points.Point3f result) {
        try {
            result.x = -dis.readFloat();
            result.z = dis.readFloat();
            result.y = dis.readFloat();
            if (srcLocator != null) {
                srcLocator.toAbsoluteCoordinates(result);
            }
            return true;
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
            return false;
        }
    }

    public static boolean readCoordinatesBinaryRealToMotor(DataInputStream dis, String versionId, Points.Point3f result) {
        return readCoordinatesBinaryRealToMotor(dis, versionId, null, result);
    }

    /**
     * Advances past one stored coordinate triple of three floats; a read failure is only logged.
     */
    public static void skipCoordinatesBinary(DataInputStream dis, String versionId) {
        try {
            @SuppressWarnings("unused")
            float x = dis.readFloat();
            @SuppressWarnings("unused")
            float y = dis.readFloat();
            @SuppressWarnings("unused")
            float z = dis.readFloat();
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }


    public static String writeCoordinatesMotorToReal(Points.Point3d localP, int nbDecimals) {
        return writeCoordinatesMotorToReal(localP.x, localP.y, localP.z, nbDecimals, null);
    }


    public static String writeCoordinatesMotorToReal(Points.Point3f localP, int nbDecimals) {
        return writeCoordinatesMotorToReal(localP.x, localP.y, localP.z, nbDecimals, null);
    }

    public static String writeCoordinatesMotorToReal(Points.Point3d localP, int nbDecimals, RvLocator srcLocator) {
        return writeCoordinatesMotorToReal(localP.x, localP.y, localP.z, nbDecimals, srcLocator);
    }

    public static String writeCoordinatesMotorToReal(Points.Point3f localP, int nbDecimals, RvLocator srcLocator) {
        return writeCoordinatesMotorToReal(localP.x, localP.y, localP.z, nbDecimals, srcLocator);
    }



    public static String writeCoordinatesMotorToReal(Points.Point3d localP) {
        return writeCoordinatesMotorToReal(localP.x, localP.y, localP.z);
    }

    public static String writeCoordinatesMotorToReal(Points.Point3f localP) {
        return writeCoordinatesMotorToReal(localP.x, localP.y, localP.z);
    }

    public static String writeCoordinatesMotorToReal(Points.Point3d localP, RvLocator srcLocator) {
        return writeCoordinatesMotorToReal(localP.x, localP.y, localP.z, srcLocator);
    }

    public static String writeCoordinatesMotorToReal(Points.Point3f localP, RvLocator srcLocator) {
        return writeCoordinatesMotorToReal(localP.x, localP.y, localP.z, srcLocator);
    }

    /**
     * Text overloads without a decimal count round to 4 decimals through the locator overload
     * below.
     */
    public static String writeCoordinatesMotorToReal(double localX, double localY, double localZ) {
        return writeCoordinatesMotorToReal(localX, localY, localZ, null);
    }


    public static String writeCoordinatesMotorToReal(double localX, double localY, double localZ, int nbDecimals) {
        return writeCoordinatesMotorToReal(localX, localY, localZ, nbDecimals, null);
    }

    public static String writeCoordinatesMotorToReal(double localX, double localY, double localZ, RvLocator srcLocator) {
        return writeCoordinatesMotorToReal(localX, localY, localZ, 4, srcLocator);
    }

    /**
     * Text counterpart of the binary writer: it makes the point relative to the optional locator,
     * rounds it, and outputs `-x z y` separated by single spaces.
     */
    public static String writeCoordinatesMotorToReal(double localX0, double localY0, double localZ0, int nbDecimals,
                                                     RvLocator srcLocator) {
        double x = localX0, y = localY0, z = localZ0;
        if (srcLocator != null) {
            Points.Point3d P = srcLocator.getRelativeCoordinates(localX0, localY0, localZ0);
            x = P.x;
            y = P.y;
            z = P.z;
        }

        return String.valueOf(-RvUtil.round(x, nbDecimals)) + " " + String.valueOf(RvUtil.round(z, nbDecimals)) + " "
                + String.valueOf(RvUtil.round(y, nbDecimals));

    }

    /**
     * Plain `x y z` text with rounding but without the axis swap or sign change used by the
     * motor-to-real writers.
     */
    public static String writeCoordinates(double x0, double y0, double z0, int nbDecimals) {
        return String.valueOf(RvUtil.round(x0, nbDecimals)) + " " + String.valueOf(RvUtil.round(y0, nbDecimals))
                + " " + String.valueOf(RvUtil.round(z0, nbDecimals));
    }


    /**
     * The string is trimmed and split on single spaces, so repeated spaces create empty tokens.
     * Parsing such a token fails, and the method returns null, e.g. for `1  2 3`.
     */
    public static Points.Point3d readCoordinatesRealToMotor(String dataStr, RvLocator srcLocator) {
        String[] strSplit = dataStr.trim().split(" ");
        Points.Point3d result = new Points.Point3d();
        boolean bOk = readCoordinatesRealToMotor(strSplit, 0, srcLocator, result);
        return bOk ? result : null;
    }

    public static Points.Point3d readCoordinatesRealToMotor(String dataStr) {
        return readCoordinatesRealToMotor(dataStr, null);
    }

    /**
     * Reads three tokens from `startingAt` in the written order `-x z y`, negating the first and
     * swapping the last two back. It returns false when fewer than three tokens remain or a token
     * is not a number.
     */
    public static boolean readCoordinatesRealToMotor(String[] strSplit, int startingAt, RvLocator srcLocator,
                                                     Points.Point3d result) {
        if (strSplit == null || startingAt + 2 >= strSplit.length) {
            return false;
        }
        try {
            result.x = -Double.parseDouble(strSplit[startingAt + 0].trim());
            result.y = Double.parseDouble(strSplit[startingAt + 2].trim());
            result.z = Double.parseDouble(strSplit[startingAt + 1].trim());
            if (srcLocator != null) {
                srcLocator.toAbsoluteCoordinates(result);
            }
            return true;
        } catch (Exception e) {
            Rvlog.logger.debug(Rvlog.toString(e));
            return false;
        }
    }

    /**
     * Parses text header lines of the form `TAG::value` until `HEADER END` or the end of the
     * stream. `GROUPNAME` and `GROUPID` are stored as `NAME` and `ID`, and any unknown tag is kept
     * under its own name. A line with more than one `::` yields an empty value. A non-numeric id
     * or colour throws a runtime exception that is not caught here.
     */
    public static RvConfigurationManager readHeader(BufferedReader bufferedReader) {
        RvConfigurationManager mgr = new RvConfigurationManager();
        boolean bDone = false;
        try {
            while (!bDone) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    bDone = true;
                    continue;
                }
                String[] tmpSplit = line.split("::");
                String tag = tmpSplit[0];
                String dataStr = (tmpSplit.length == 2 ? tmpSplit[1] : "");
                dataStr = dataStr.trim();
                switch (tag) {
                    case "HEADER END":
                        bDone = true;
                        break;
                    case "PROJECTNAME":
                        mgr.setConfigurationItem("PROJECTNAME", dataStr);
                        break;
                    case "PROJECTID":
                        mgr.setConfigurationItem("PROJECTID", dataStr);
                        break;
                    case "GROUPNAME":
                        mgr.setConfigurationItem("NAME", dataStr);
                        break;
                    case "GROUPID":
                        mgr.setConfigurationItem("ID", Integer.parseInt(dataStr));
                        break;
                    case "FATHER ID":
                        mgr.setConfigurationItem("FATHER ID", Integer.parseInt(dataStr));
                        break;
                    // The colour value must hold four space-separated integers in the order red,
                    // green, blue, alpha, e.g. `255 128 0 255`.
                    case "GROUPCOLOR": {
                        String[] dataSplit = dataStr.split(" ");
                        int r = Integer.parseInt(dataSplit[0].trim());
                        int g = Integer.parseInt(dataSplit[1].trim());
                        int b = Integer.parseInt(dataSplit[2].trim());
                        int a = Integer.parseInt(dataSplit[3].trim());
                        mgr.setConfigurationItem("GROUPCOLOR", new Color(r, g, b, a));
                        break;
                    }
                    case "SHAREUSER": {
                        mgr.setConfigurationItem("SHAREUSER", dataStr);
                        break;
                    }
                    case "USERNAME": {
                        mgr.setConfigurationItem("USERNAME", dataStr);
                        break;
                    }
                    case "DATE": {
                        mgr.setConfigurationItem("DATE", dataStr);
                        break;
                    }
                    default:
                        mgr.setConfigurationItem(tag, dataStr);
                }
            }
        } catch (IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        return mgr;
    }


    /**
     * Uses the current binary file version and the internal format `complete`.
     */
    public static @Nullable byte[] getBufferBinaryRV3D(RvDEItemGroup srcGroup, boolean bWithItems, boolean bIgnoreRootLevel,
                                                       boolean bAsTreeStructure) {
        return getBufferBinaryRV3D(srcGroup, bWithItems, bIgnoreRootLevel, bAsTreeStructure,
                RvSystemDef.get_Version_File_MSB(), "complete");
    }

    /**
     * Serializes a group into memory only: no file, no attached files, no progress reporting, and
     * no transient index update. It returns null only for a null group, and the result can be
     * replayed with `addToDEBufferBinaryRV3D`.
     */
    public static @Nullable byte[] getBufferBinaryRV3D(RvDEItemGroup srcGroup, boolean bWithItems, boolean bIgnoreRootLevel,
                                                       boolean bAsTreeStructure, String versionId, String format) {
        if (srcGroup == null) {
            return null;
        }
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final CountingDataOutputStream ctdos = new CountingDataOutputStream(baos);

        // A null file name makes the header use the group's own name.
        RvIoBinaryRV3D.saveBinary(ctdos, srcGroup, bWithItems, "", versionId, format, RvAppState.getCurrent(), null, null,
                bIgnoreRootLevel, false, null, false, false, bAsTreeStructure);
        final byte[] bytes = baos.toByteArray();
        return bytes;
    }

    /**
     * Display visibility to apply after a copy. For items, a null flag leaves that view unchanged.
     * For groups, all three values, nulls included, are passed as they are to
     * `setDisplaySettings`.
     */
    public static class DrawParams {
        public Boolean in3D;
        public Boolean inPOV;
        public Boolean inTOP;
        public boolean fireEvents;

        public DrawParams() {
        }

        public void apply(@NotNull RvDEElement elem) {
            if (elem instanceof RvDEItem) {
                final RvDEItem item = (RvDEItem) elem;

                if (in3D != null) {
                    item.setDrawnOn3DView(in3D, fireEvents);
                }
                if (inPOV != null) {
                    item.setDrawnOnPovView(inPOV, fireEvents);
                }
                if (inTOP != null) {
                    item.setDrawnOnTopView(inTOP, fireEvents);
                }
            } else if (elem instanceof RvDEItemGroup) {
                final RvDEItemGroup group = (RvDEItemGroup) elem;
                // `setDisplaySettings` takes the POV, top and 3D flags in that order, unlike the
                // field order above.
                group.setDisplaySettings(this.inPOV, this.inTOP, this.in3D, null, null, fireEvents);
            }
        }

    }


    /**
     * Copies serialized content into a new group named `copyGroupName`, created and stored in the
     * database under `destGroup`, and announced with `GROUP_ADDED`. The buffer is then parsed into
     * that group and finalized, and uncopyable parts are stripped. Draw parameters are applied
     * last. It returns null for null input, or when any step throws.
     */
    @Nullable
    public static RvDEItemGroup addToDEBufferBinaryRV3D(byte[] bytes, RvDEItemGroup destGroup, Color srcCol,
                                                        boolean bAllowTexture, File srcAttachedFileDir,
                                                        @Nullable Map<String, List<RvLoaderBinaryRV3D.ZipEntryData>> newAttachedDataMap, boolean bReadOnly,
                                                        DrawParams drawParams, String copyGroupName, @Nullable IRvNotifProgress notif) {
        if (destGroup == null || bytes == null) {
            return null;
        }
        if (notif != null) {
            notif.setPercent(0f);
        }

        final RvDEItemGroup copiedGroup;
        RvAppState appState = RvAppState.getCurrent();

        // The stream counts the bytes it reads from the in-memory buffer produced by
        // `getBufferBinaryRV3D` or `saveBinary`.
        final CountingDataInputStream ctdis = new CountingDataInputStream(new ByteArrayInputStream(bytes));

        try {
            RvLoaderBinaryRV3D loader = new RvLoaderBinaryRV3D(appState, destGroup.getRelatedProject(), "", notif);
            ParamsLoader mgr = new ParamsLoader();
            mgr.bStoreInDB = true;
            mgr.fatherGroupNode = destGroup.getGroupStructureNode();
            mgr.col = srcCol;
            // Attached files are read from the source folder and written to the destination
            // project's DE directory. Both paths are null when unavailable.
            mgr.srcAttachedFilesPath = (srcAttachedFileDir != null ? srcAttachedFileDir.toPath() : null);
            mgr.destAttachedFilesPath = (destGroup.getRelatedProject() != null
                    ? Paths.get(destGroup.getRelatedProject().getDEDirectory())
                    : null);
            mgr.bAllowTexture = bAllowTexture;
            mgr.attachedDataMap = newAttachedDataMap;

            RvGroupStructureNode dest = destGroup.getGroupStructureNode();
            RvGroupStructureNode rootGroupNode = RvGroupStructureNode.createGroup(RvAppState.getCurrent(), copyGroupName,
                    dest, true, true, new Date());
            copiedGroup = rootGroupNode.getItemGroup();
            mgr.highestLevelGroup = copiedGroup;

            RvGroupStructure groupStructure = dest.relatedDE().getGroupStructure();
            groupStructure.fireEvent(RvDEItemEvent.Type.GROUP_ADDED, rootGroupNode, false);

            loader.setConfigurationManager(mgr);

            // The loader reads the whole buffer into the group set as `highestLevelGroup` above.
            loader.parseObjectStreamBinary(ctdis);

            ImportFinalizer importParams = new ImportFinalizer(copiedGroup, null, GroupFileFormat.MSZ, true,
                    mgr.bStoreInDB, false, false, false, destGroup.getGroupStructureNode(), null, bReadOnly, true,
                    bytes, false, loader.getInputFileInternalFormat(), loader.getInputFileVersionId(), null);
            importParams.finalizeImportAttributes();
            copiedGroup.stripUncopyables();

            if (drawParams != null) {
                drawParams.apply(copiedGroup);
            }

            if (notif != null) {
                notif.addInfo("Group successfully copied");
            }

        }
        catch (Exception e) {
            Rvlog.logger.error("Error thrown during Copy Group : " + copyGroupName);
            Rvlog.logger.error(Rvlog.toString(e));
            return null;
        }

        return copiedGroup;
    }

    /**
     * Thin wrappers over `DataInputStream` reads that let exceptions such as `EOFException` reach
     * the caller, unlike the coordinate readers above, which log them and carry on.
     */
    public static float readFloat(DataInputStream dis, String key) throws Exception {
        return dis.readFloat();
    }

    public static double readDouble(DataInputStream dis, String key) throws Exception {
        return dis.readDouble();
    }

    public static int readInt(DataInputStream dis, String key) throws Exception {
        return dis.readInt();
    }

    public static long readLong(DataInputStream dis, String key) throws Exception {
        return dis.readLong();
    }

    public static boolean readBoolean(DataInputStream dis, String key) throws Exception {
        return dis.readBoolean();
    }

    public static String readUTF(DataInputStream dis, String key) throws Exception {
        return dis.readUTF();
    }

}
