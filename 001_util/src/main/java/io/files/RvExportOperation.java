package io.files;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import io.gen.ZipUtils;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import orys.object.RvElementGCItem;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.RvDebug;
import util.RvMutable;
import util.RvSystemDef;
import util.RvUtilFile;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvFunctionManager;

/**
 * Described an operation of exporting a RvGroup from a project to another place.
 *
 */
public class RvExportOperation {

  public static final Path textureSubFolder = Paths.get("TEXTURES");
  public RvConfiguration config;

  @NotNull
  public File destination;

  @Nullable
  public File tmpFolder;

  // element exported by the export operation
  public RvDEElement elem;

  public IRvProject m_project;

  @Deprecated
  public BiConsumer<Float, String> progressHandler;

  public boolean isExportAttachedFiles;

  @Nullable
  public String internalFileFormat;

  public String m_internalFormat;

  public String versionId = RvSystemDef.get_Version_File_MSB();

  public String m_shareAsUser;

  public Date m_currentDate;

  public String m_softVersion;

  private boolean m_bVSZ;

  @Nullable
  public Matrices.Mat4d m_mtxProjToUserMotor;


  /**
   * This controls the resetting of vertices in tiles (IndexStartTransient).
   * <p>
   * This index is specific to the current execution of the software and is normally not kept in the saved file.
   * Set to <code>false</code> to preserve it.
   */
  public boolean m_bResetTransientBufferStartIndex = false;

  /**
   * This comment is used to fill the comment part of the resulting MSZ file.
   */
  private String m_zipComment;

  @NotNull
  public IRvNotifProgress notif;
  
  private byte[] m_bytes;
    
  
  private boolean m_bEmbedTexturesInMSZ;
  /**
   * <li>not compiled: the textures attached to an item will be stored in their own raster data, that means
   * that they may appear several times in several separate items.</li>
   * <li>compiled: every attached texture will be moved an mapped in a single RvRasterContainer. So a texture appear only once.</li>
   */
  private boolean m_bCompileOnTextureIndirection;
  
  public void setNotifProgress( IRvNotifProgress notifProgress){
      this.notif=notifProgress;
  }
  
  public byte[] getBytes() {
    return m_bytes;
  }

  public void setBytes(byte[] bytes) {
    m_bytes = bytes;
  }  
  
  /**
   * This maps is used to associate src texture path to dst texture path. 
   * Mainly used when compiling the MSZ to map the src folder and files to the relative dst subfolder and filenames.
   */
  private Map<Path,Path> m_texturePathIndirectSrcToDestMap = new HashMap<>();
  
  /**
   * Add an entry to the textureIndirection map that provides the association:<br>
   * textureSrcFullPath -> textureDestSubPathAndName
   * @param srcTexturePathAndName
   * Full path of the source texture 
   * @param destTextureSubPathAndNameInMSZ
   * Filename and extension that will be used to save the file into the destination MSZ folder
   */
  public void addTextureIndirection(@NotNull  Path srcTexturePathAndName, Path destTextureSubPathAndNameInMSZ ) {
    m_texturePathIndirectSrcToDestMap.put(srcTexturePathAndName, destTextureSubPathAndNameInMSZ);
  }


  public RvExportOperation() {
    // Every instance starts with its own notification, so notif is non-null unless a caller later
    // sets it to null; texture embedding and compiling default to on.
    notif = (IRvNotifProgress) RvNotificationsManager.createNotif(null, "Export Operation", -1f);
    m_bEmbedTexturesInMSZ= true ;
    m_bCompileOnTextureIndirection = true ;
  }

  /**
   * Create a new export operation on an element from a project.
   *
   * @param fileToSave         file destination
   * @param tempFolder         temporary folder used before compression
   * @param project            optionnal. May be null
   * @param progressHandler    event handler to notify about progress, may be null
   * @param bForVR             <code>false</code> for usual MSZ, <code>true</code> for MSVSZ
   */
  public RvExportOperation(
    RvDEElement deElem,
    RvConfiguration msConfig,
    File fileToSave,
    File tempFolder,
    IRvProject project,
    BiConsumer<Float, String> progressHandler,
    boolean bExportAttachedFiles,
    String internalfileFormat,
    String versionIdString,
    String internalFormat,
    String shareAsUser,
    Date currentDate,
    String softVersion,
    boolean bForVR,
    Matrices.Mat4d mtxProjToUserMotor) {
    this();

    elem = deElem;
    config = msConfig;
    destination = Objects.requireNonNull(fileToSave);
    tmpFolder = tempFolder;
    m_project = project;
    this.progressHandler = progressHandler;
    isExportAttachedFiles = bExportAttachedFiles;
    internalFileFormat = internalfileFormat;
    versionId = versionIdString;
    m_internalFormat = internalFormat;
    m_shareAsUser = shareAsUser;
    m_currentDate = currentDate;
    m_softVersion = softVersion;
    // Only this constructor sets the VR flag and the internal format; the byte-array constructor
    // leaves them at false and null.
    setVSZ(bForVR);
    m_mtxProjToUserMotor=mtxProjToUserMotor;
  }

  public RvExportOperation(
    RvDEElement deElem,
    byte[] bytes,
    RvConfiguration msConfig,
    File fileToSave,
    File tempFolder,
    IRvProject project,
    BiConsumer<Float, String> progressHandler,
    boolean bExportAttachedFiles,
    String internalfileFormat,
    String versionIdString,
    String shareAsUser,
    Date currentDate,
    String softVersion,
    Matrices.Mat4d mtxExport) {
    this();

    elem = deElem;
    m_bytes = bytes;
    config = msConfig;
    destination = Objects.requireNonNull(fileToSave);
    tmpFolder = tempFolder;
    m_project = project;
    this.progressHandler = progressHandler;
    isExportAttachedFiles = bExportAttachedFiles;
    internalFileFormat = internalfileFormat;
    versionId = versionIdString;
    m_shareAsUser = shareAsUser;
    m_currentDate = currentDate;
    m_softVersion = softVersion;
    m_mtxProjToUserMotor=mtxExport;
  }

  /**
   * Synchronous version
   *
   * @return true if exported succeeded
   */
  public boolean export() {
    if (elem instanceof RvDEItemGroup g) {
      // Group ids are rewritten from 0 before export, without firing events, so the exported ids
      // do not depend on the ids the group had in the project.
      g.forceGroupIds_NoEventFired(new AtomicLong(0), 1);
    }

    createZipCommentIfNeeded();
    final CompletableFuture<Boolean> exportResult = exportGroup_MSZAsync();
    boolean bSuccess = false;
    try {
      // Blocks the calling thread until the background export finishes, which makes this method
      // synchronous despite running on the common pool.
      bSuccess = exportResult.get();
      if ( notif!=null ) {
        if ( bSuccess ) {
          notif.setText( "Succeeded");
        } else {
          notif.setText( "Export failed.");
        }
      }
    } catch (InterruptedException e) {
      final String sError = Arrays.toString(e.getStackTrace());
      if ( notif!=null )
        notif.addError(sError);
      // Restores the interrupt flag that get() cleared, so callers further up can still see the
      // interruption.
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      if ( notif!=null )
        notif.addError(Rvlog.toString(e));
    }
    return bSuccess;
  }

  private void createZipCommentIfNeeded() {
    if (m_zipComment == null) {
      m_zipComment = createZipComment();
      addZipCommentMatrices();
    } else {
      // A comment supplied earlier through setZipComment is kept as is; only DACFILE is refreshed,
      // and the project and export matrix lines are not added in this case.
      m_zipComment = compileZipComment(m_zipComment, elem);
    }
  }

  public static String compileZipComment(@NotNull String zipComment, final RvDEElement elem) {
    String amendedZipComment = zipComment;
    // 0) Check elem for info and concatenate the info in the comments
    final RvMutable.Boolean containsElementsDAC = new RvMutable.Boolean(false);
    if ( elem instanceof RvDEItemGroup g) {
      g.forAllItemsRecursive(item ->
      {
        // Once a DAC element is found the remaining items are skipped; the traversal itself cannot
        // be stopped from inside the callback.
        if (containsElementsDAC.get()) {
          return;
        }
        if (item instanceof RvElementGCItem) {
          containsElementsDAC.set(true);
        }
      });
    } else if (elem instanceof RvElementGCItem) {
      containsElementsDAC.set(true);
    }

    // 1) DACFILE : tells whether the exported element contains DAC elements
    amendedZipComment = setZipCommentEntry(
      amendedZipComment,
      "DACFILE", containsElementsDAC.get() ? "1" : "0");

    return amendedZipComment;
  }

  /**
   * Append the project and export matrices to the zip comment.
   */
  public void addZipCommentMatrices() {
    // 1) Read project matrices if defined and append info in zipComments
    final Matrices.Mat4d matDataToCommon = m_project != null ? m_project.getMatDataToCommon(false) : null;
    if (matDataToCommon != null) {
      final String sMatDataToCommon = RvMatrixTransformation.getStringMatrix(matDataToCommon);
      // append info
      this.appendZipComment("PROJECTMATRIXDATATOCOMMON:: " + sMatDataToCommon + "\r\n");
    }

    // 2) Append the export matrix (project to user Motor) if defined
    if (m_mtxProjToUserMotor != null) {
      final String sMatrixExport = RvMatrixTransformation.getStringMatrix(m_mtxProjToUserMotor);
      // append info
      this.appendZipComment("MATRIXEXPORT:: " + sMatrixExport + "\r\n");
    }
  }

  /**
   * Build the global ZipComment.
   */
  @NotNull
  private String createZipComment() {
    if (config == null) {
      config = RvConfiguration.getcurrent();
    }

    String zipComment = buildZipComments();

    // 3) compile the full zip comment
    zipComment = compileZipComment(zipComment, this.elem);

    return zipComment;
  }

  protected String buildZipComments() {

    final String sNameHostComp = config.get_HOSTCOMPUTER_NAME();
    // When running from the CLI the host name replaces both the user name and the share user, so
    // no interactive user identity is written.
    final String sNameUser = RvDebug.isCLIRunning() ? sNameHostComp : config.get_USER_NAME();
    final String currDateStr = RvUtilDate.getDateTimeString(
      m_currentDate == null ? new Date() : m_currentDate,
      "dd.MM.yyyy HH:mm:ss");
    final StringBuilder zipComment = new StringBuilder();
    // 1) MSVERSION
    zipComment.append("MSVERSION:: ").append(
      RvDebug.isCLIRunning() ? getConverterCLIName() : m_softVersion).
      append("::").append(RvSystemDef.get_Version_File_MSZ()).append("\r\n");

    // 2) MSLIC
    zipComment.append("MSLIC:: ").append(RvFunctionManager.get_LicencedVersion().getName()).append("\r\n");

    // 3) ORIGINHOST
    zipComment.append("ORIGINHOST:: ").append(sNameHostComp).append("\r\n");

    // 4) SHAREUSER
    zipComment.append("SHAREUSER:: ").append(RvDebug.isCLIRunning() ? sNameHostComp : m_shareAsUser).append("\r\n");

    // 5) USERNAME (host name when running from the CLI)
    zipComment.append("USERNAME:: ").append(sNameUser).append("\r\n");

    // 6) SHAREDDATE
    zipComment.append("SHAREDDATE:: ").append(currDateStr).append("\r\n");

    // 7) PROJECTNAME && PROJECTID
    if (m_project != null) {
      zipComment.append("PROJECTNAME:: ").append(m_project.getName()).append("\r\n");
      zipComment.append("PROJECTID:: ").append(m_project.getProjectID(true)).append("\r\n");
    }

    // 8) GROUPNAME && GROUPID
    zipComment.append("GROUPNAME:: ").append(elem.name()).append("\r\n");
    zipComment.append("GROUPID:: ").append(elem.id()).append("\r\n");

    // 9) GROUPCREATED && GROUPMODIFIED as epoch value
    final Date now = new Date();
    Date dateCreation = elem.dateCreation();
    // A missing creation or modification date falls back to the same "now", so both entries agree
    // when neither is set; values are epoch milliseconds.
    final Date dateToConsider = dateCreation != null ? dateCreation : now;
    zipComment.append("GROUPCREATED:: ").append(dateToConsider.getTime()).append("\r\n");
    dateCreation = elem.dateLastModified() != null ? elem.dateLastModified() : now;
    zipComment.append("GROUPMODIFIED:: ").append(dateCreation.getTime()).append("\r\n");

    // 10) SHARED2ALL
    zipComment.append("SHARED2ALL:: ").append(Feature.Sharing2All.isAvailable()).append("\r\n");

    // 11) FORMAT
    zipComment.append("FORMAT:: ").append(internalFileFormat != null ? internalFileFormat : "MSB").append("\r\n");

    // 12) FORMATVERSION
    zipComment.append("FORMATVERSION:: ").append(versionId).append("\r\n");

    // build the comment
    return zipComment.toString();
  }


  private String getConverterCLIName() {
    return "MySurvey_File_Converter_".concat(RvDebug.getCLIVersionDefined());
  }

  /**
   * Asynchronous version
   */
  private CompletableFuture<Boolean> exportGroup_MSZAsync() {
    // Runs on the common ForkJoin pool; the SneakyThrows on the worker lets a checked exception
    // complete the future exceptionally, which export() reports as ExecutionException.
    return CompletableFuture.supplyAsync(this::exportGroup_MSZ);
  }

  @SneakyThrows
  private boolean exportGroup_MSZ() {
    if ( elem != null ) {
      final RvAppState appState = RvAppState.getCurrent();

      // check progress handler
      if (progressHandler == null) {
        // Falls back to the notification so that saveBinary always gets a non-null progress
        // receiver.
        progressHandler = notif;
      }

      final IRvFileExt internalExtension = RvUtilFormat.EXT_MSB;//we write the internal object file with the extension MSB

      final String fileName = FilenameUtils.getBaseName(destination.getName());

      String finalExtension = FilenameUtils.getExtension(destination.getName()); //the final file extension will depend on whether we choose to export a MSVSZ or a simple MSZ
      if (RvUtil.isNullOrEmpty(finalExtension)) {
        finalExtension = RvUtilFormat.EXT_MSZ.getExt();
      }

      //If the tmpFolder is not set or set as "", we will use the same directory as the destination file.
      File outputFolder = destination.getParentFile();
      if (tmpFolder != null && !tmpFolder.getAbsolutePath().equals(""))
      {
        outputFolder = tmpFolder;
      }

      final File exportFolderTemp = new File(outputFolder, fileName);

      //cleanng the temp directory (without deleting it if the directory already exists)
      RvUtilFile.ensureEmptyDirectory(exportFolderTemp.toPath(), false);

      try {
        
          // Step4: Copy the texture files or empty the texture folder
          if(m_bEmbedTexturesInMSZ) {
              // Step 4.B bis: see if the I/O indirection is set to copy only certain textures
              if ( m_texturePathIndirectSrcToDestMap.size() > 0 ) {
                for (var entry : m_texturePathIndirectSrcToDestMap.entrySet()) {
                  Path textureSrcFullPath = entry.getKey();
                  Path textureDestSubPathAndName = entry.getValue();
                  // A destination with no parent gives a null sub folder, so the texture goes to
                  // the root of the package.
                  Path textureDestSubFolder = textureDestSubPathAndName.getParent();
                  copyTextureToDestFolder(textureSrcFullPath, exportFolderTemp.toPath(), textureDestSubFolder);
                }
              }
              else{
                m_texturePathIndirectSrcToDestMap = copyTexturesInLocalFolder(elem, destination, exportFolderTemp, m_bCompileOnTextureIndirection);
              }
              // Items are told the src-to-dest map only after all copies are done, so they can
              // rewrite their texture references to the packaged paths.
              final Consumer<RvDEItem> action = it -> it.onTextureIndirectionSet(m_texturePathIndirectSrcToDestMap);
              if (elem instanceof RvDEItemGroup) {
                RvDEItemGroup rootGroup = (RvDEItemGroup) elem;
                rootGroup.forAllItemsRecursive(action);
              } else if (elem instanceof RvDEItem) {
                RvDEItem item = (RvDEItem) elem;
                action.accept(item);
              }
          }
        
        RvIoBinaryRV3D.writeObjectsTxtFile(elem, exportFolderTemp);
        
      } catch (final Exception e1) {
        if ( notif != null )
          notif.addError("error in exportGroup_MSZ. See logs.");
        Rvlog.logger.error(Rvlog.toString(e1));
        return false;
      }

      // Bytes provided up front skip serialization entirely and are written as the MSB file; in
      // that case a write failure is logged and the export aborts before zipping.
      if (m_bytes == null) {
        //Step2: Save the element in binary format (using the RvIOBinary)
        // We ignore the root level if the element is a RvDEItem
        final boolean bIgnoreRootLevel = (elem instanceof RvDEItem);
        m_bytes = RvIoBinaryRV3D.saveBinary(elem,
          true,
          bIgnoreRootLevel,
          appState != null ? appState.userName() : "",
          exportFolderTemp.toPath(),
          fileName,
          internalExtension,
          versionId,
          m_internalFormat,
          appState,
          isExportAttachedFiles,
          progressHandler,
          m_bResetTransientBufferStartIndex,
          this.isVSZ(),
          false
        );
        // A null result aborts before zipping, so no archive is produced from a partial temp
        // folder.
        if ( m_bytes == null ) {
          if ( notif != null )
            notif.addError("error in exportGroup_MSZ. See logs");
          Rvlog.logger.error("saveBinary returned an empty byte array => export aborted");
          return false;
        }
      } else {
        // Save bytes into a file
        final File outputfile = new File(exportFolderTemp, internalExtension.ensureAppend(fileName, false));
        try (FileOutputStream fileOutput = new FileOutputStream(outputfile)) {
          fileOutput.write(m_bytes);
        } catch (FileNotFoundException e) {
          if (notif != null) {
            notif.addError("Unable to export MSZ. See logs.");
          }
          Rvlog.logger.error(Rvlog.toString(e));
          return false;
        } catch (IOException e) {
          if (notif != null) {
            notif.addError("Unable to close output stream. See logs.");
          }
          Rvlog.logger.error(Rvlog.toString(e));
          return false;
        }
      }

      //step4: compress the temp folder into the final file
      return finalizeFileMSZ(destination, getZipComment(), exportFolderTemp, notif);
    }
    return false;
  }

  /**
   * Utility method to copy a single texture reference. This texture will be copied to the texture sub folder of the given destination root folder.
   * @param textureSrcFullPath Full path and name of the texture to copy.
   * @param destRootFolder the root destination folder. In particular, this is the root of the MSZ package or at least a temporary folder that will be used
   * to create the zipped MSZ package.
   * @return the sub path of the copied texture relative to the destination root folder, or <i>null</i> if the source does not exist
   */
  public static Path copyTextureToDestFolder(@NotNull Path textureSrcFullPath, @NotNull Path destRootFolder, Path destSubFolder) {
    Path textureDestSubPath = null;
    final File srcFile = textureSrcFullPath.toFile();
    if (srcFile.exists()) {
      final String textureName = srcFile.getName();
      textureDestSubPath = destSubFolder!=null ? destSubFolder.resolve(textureName) : Paths.get(textureName);
      // With a null sub folder the texture is copied directly into the root folder.
      final Path textureDestFolder = destSubFolder!=null ? destRootFolder.resolve(destSubFolder) : destRootFolder;
      final Path textureDestFullPath = destRootFolder.resolve(textureDestSubPath);
      try {
        RvUtilFile.ensureFolderExists(textureDestFolder);
        FileUtils.copyFile(srcFile, textureDestFullPath.toFile());
      } catch (Exception e) {
        Rvlog.logger.error("Unable to copy texture " + textureSrcFullPath + " to " + textureDestFullPath);
      }
    }
    return textureDestSubPath;
  }

  /**
   * Create the textures folder and copy the local textures (all of them here) into it
   * @param elem The element to consider for recursive attachment parsing
   * @param destination Destination file to save
   * @param exportFolderTemp The folder that will be used for zipping the file
   * @return The map of src/dst attachment paths that have been modified
   */
  private static Map<Path, Path> copyTexturesInLocalFolder(@NotNull RvDEElement elem, @NotNull File destination,
                                                           @NotNull File exportFolderTemp, boolean bCompile) {
    Map<Path,Path> pathIndirectSrcToDestMap = new HashMap<>();
    if(elem instanceof RvDEItem) {
      final RvDEItem item = (RvDEItem)elem;
      item.copyTexturesInLocalFolder(pathIndirectSrcToDestMap, destination, exportFolderTemp.toPath(), textureSubFolder, bCompile);
    }
    else if(elem instanceof RvDEItemGroup) {
      final RvDEItemGroup group = (RvDEItemGroup)elem;
      group.forAllItemsRecursive(item -> item.copyTexturesInLocalFolder(pathIndirectSrcToDestMap, destination, exportFolderTemp.toPath(), textureSubFolder, bCompile));
    }
    return pathIndirectSrcToDestMap;
  }

  /**
   * Finalize the export of a MSZ
   */
  public static boolean finalizeFileMSZ(
    @NotNull final File destination,
    final String zipComment,
    @NotNull final File exportFolderTemp,
    @Nullable final IRvNotifProgress notif) {
    //step4: compress the temp folder into the final file
    boolean bSuccess = true;
    IRvFileExt finalExtension = new IRvFileExt.RvFileExt(FilenameUtils.getExtension(destination.getName())); //the final file extension will depend on whether we choose to export a MSVSZ or a simple MSZ
    // An empty extension falls back to MSZ, matching the fallback in exportGroup_MSZ.
    if (RvUtil.isNullOrEmpty(finalExtension)) {
      finalExtension = RvUtilFormat.EXT_MSZ;
    }
    final File destinationFolder = destination.getParentFile();

    //we execute the ZipFolder method, directly encompassing the export into finale MSZ file. Then we move the file into the final folder from the resource folder
    final Boolean bZipfolderSucess = ZipUtils.zipFolder(exportFolderTemp.toPath().toAbsolutePath(),
      zipComment,
      finalExtension,
      notif != null);

    // The temp folder is deleted whether zipping succeeded or not; the zip is written next to it,
    // not inside, so it survives the deletion.
    if (exportFolderTemp.exists()) {
      RvUtilFile.deleteDirNotSymLinks(exportFolderTemp.toPath(),true);
    }

    if (!bZipfolderSucess) {
      if (notif != null) {
        notif.addError("erreur lors de la compression du fichier: " + exportFolderTemp);
      }
      return false;
    }
    // zipFolder is expected to produce "<tempFolder><ext>", e.g. "tmp/scan" plus ".msz" gives
    // "tmp/scan.msz"; that file is then moved beside the destination, replacing any existing one.
    final File exportedZipFile = new File(exportFolderTemp.getAbsolutePath() + finalExtension);
    // If the expected zip file is missing, nothing is moved but success is still reported.
    if (exportedZipFile.exists()) {

      final File destinationFile = new File(destinationFolder, exportedZipFile.getName());
      try {
        Files.move(exportedZipFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } catch (IOException e) {
        bSuccess = false;
        if (notif != null) {
          notif.addError("See logs. Erreur lors du déplacement du fichier depuis le dossier temporaire vers " + destinationFile.toPath());
        }
        Rvlog.logger.error(Rvlog.toString(e));
      }
    }
    return bSuccess;
  }

  public boolean isVSZ() {
    return m_bVSZ;
  }

  public void setVSZ(boolean bVSZ) {
    m_bVSZ = bVSZ;
  }

  @Nullable
  public String getZipComment() {
    return m_zipComment;
  }

  /**
   * Set the given zip comments. This will overwrite the zips comments currently in used, have a look at
   * {@code appendZipComment} if you want to keep the MySurvey comments and add some stuff after.
   * @param zipComment The new zips comments. Setting to "" will erase the comments.
   */
  public void setZipComment(String zipComment) {
    m_zipComment = zipComment ;
    // Every set re-runs compileZipComment, so the DACFILE line is always present and reflects the
    // current element, replacing any value the caller supplied.
    if ( elem != null )
      m_zipComment = compileZipComment(m_zipComment, elem);
  }

    /**
     * Add or amend the given entry (key,val) to the given zip comment. Each entry will occupy a line
     * with the following syntax:<br>
     * &lt;KEY&gt;:: &lt;STRING&gt;\r\n
     *
     * @param zipComment The current zip comment
     * @param key        Name of the key (e.g., "USERNAME", "LABEL", etc...). Used to identify the entry in
     *               the zip comment
     * @param val        The value  of the entry. May be empty but not <i>null</i>.
     * @return the amended zip comment
     */
    @Nullable
    public static String setZipCommentEntry(@Nullable String zipComment, @NotNull String key,
                                            @NotNull String val) {
        final String delimEntry = "\r\n";
        final String entryToConsider = key + ":: " + val + delimEntry;

        String updatedZipComment;
        if ( RvUtil.isNullOrEmpty(zipComment) )
            // no zip currently defined
            updatedZipComment = entryToConsider;
        else {
            // Splitting on "\r\n" drops trailing empty strings, so a comment ending with the
            // delimiter yields no empty last entry; every kept entry is rewritten with "\r\n"
            // appended, so the result always ends with the delimiter.
            final String[] entries = zipComment.split(delimEntry);
            if ( entries == null || entries.length == 0 )
                updatedZipComment = zipComment + entryToConsider;
            else {
                updatedZipComment = "";
                boolean bKeyIsNew = true;
                // the zip comment is defined but this key has not been defined yet hence we must ammend it and save
                // the new one
                for (String entry : entries) {
                    final String[] keyVal = entry.split("::");
                    // Only entries that split into exactly two parts are matched by key; a value
                    // containing "::" gives three or more parts, so that entry is never replaced
                    // and the new entry is appended again as a duplicate.
                    final String entryKey = keyVal != null && keyVal.length == 2 ? keyVal[0].trim() : null;
                    if (!key.equals(entryKey))
                        updatedZipComment += entry + delimEntry;
                    else {
                        updatedZipComment += entryToConsider;
                        bKeyIsNew = false;
                    }
                }

                if (bKeyIsNew)
                    updatedZipComment += entryToConsider;
            }
        }

        return updatedZipComment;
    }

    /**
     * Get the given zip comment entry identified by key in the given zip comment. Each entry is described with the
     * following:<br>
     * &lt;KEY&gt;:: &lt;VALUE&gt;
     * <p>
     * The zipComment is supposed to have a single entry per line with "\r\n"
     *
     * @param zipComment The zipComment. May be <i>null</i>.
     * @param key        The key of the entry to be retrieved. May be <i>null</i>. Case sensitive.
     * @return the entry attached to the given key or <i>null</i> if not found or wrongly formatted.
     */
    @Nullable
    public static String getZipCommentEntry(@Nullable String zipComment, @Nullable String key) {
        if (zipComment == null || key == null)
            return null;

        final String delimEntry = "\r\n";
        final String[] entries = zipComment.split(delimEntry);
        if ( RvUtil.isNullOrEmpty(entries) )
            return null;

        for (String entry : entries) {
            // Unlike the setter, this accepts more than two parts and rejoins everything after the
            // first "::", so "K:: a::b" yields "a::b"; only the first part is trimmed, the
            // rejoined tail keeps its spacing.
            final String[] keyVal = entry.split("::");
            if (RvUtil.isNullOrEmpty(keyVal))
                continue;
            final String entryKey = keyVal[0].trim();
            // The first matching line wins, so if a key appears twice the earlier value is
            // returned.
            if (key.equals(entryKey)) {
                if (keyVal.length < 2)
                    return null;
                String entryVal = keyVal[1].trim();

                // This is a convenient patch in case there is some "::" in the value
                for (int i = 2; i < keyVal.length; i++)
                    entryVal += "::" + keyVal[i];

                return entryVal;
            }
        }

        return null;
    }

    /**
     * Append some useful information about the file into the comments of the later.
     */
    public void appendZipComment(String zipComment) {
        // If no comment exists yet, the string "null" is prepended by concatenation; callers reach
        // this from addZipCommentMatrices only after createZipComment has set the comment.
        this.setZipComment(this.getZipComment() + zipComment);
    }
}
