package util;

import app.appstate.RvAppState;

import io.gen.FileFinder;
import io.util.RvUtilFormat;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvMessageManager;
import util.text.RvUtilText;

/**
 * My File utilities
 */
public class RvUtilFile {

    /**
     * Paths.get("") is the empty relative path, which resolves to the working directory; it is not
     * a null marker.
     */
    public static final Path PATH_EMPTY = Paths.get("");
    public static final File  FILE_EMPTY = new File("");

    /** Private constructor for static use only */
    private RvUtilFile() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Only non-directory entries are counted, despite the name; folders add their children but
     * count zero themselves.
     */
    public static long countFilesAndFoldersRecursively(File folder) {
        long ret = 0;
        // Missing or unreadable folders count as 0, because safeListFiles returns an empty array.
        for (File child : safeListFiles(folder)) {
            if ( child.isDirectory()) {
                ret += countFilesAndFoldersRecursively(child);
            }
            else {
                ret++;
            }

        }
        return ret;
    }

    public static List<File> getFilesByExt(File fileDir, IRvFileExt ext) {
        return findFilesByExt(fileDir, ext, false);
    }

    /**
     * Get files matching the provided extensions.
     * @param fileDir directory to search through
     * @param ext extensions to match
     * @param bRecursive search and return files in sub-tree
     * @return list of files matching the provided extensions
     */
    public static List<File> findFilesByExt(File fileDir, IRvFileExt ext, boolean bRecursive) {
        if (fileDir == null) {
            return Collections.emptyList();
        }
        return RvUtilFile.findFilesByExt(fileDir.toPath(), ext, bRecursive);
    }

    /**
     * Get a list of all files with the specified extensions in the specified directory (non-recursive).
     * @param fileDir directory to search for files
     * @param ext extensions to match
     * @return list of files in {@code fileDir} matching {@code ext}
     */
    public static List<File> findFilesByExt(Path fileDir, IRvFileExt ext) {
        return findFilesByExt(fileDir, ext, false);
    }

    /**
     * Get a list of all files with the specified extension in the specified directory.
     * @param fileDir directory to search for files
     * @param ext extensions to match
     * @param bRecursive search and return files in sub-tree
     * @return list of files in {@code fileDir} matching {@code ext}
     */
    @NotNull
    public static List<File> findFilesByExt(Path fileDir, IRvFileExt ext, boolean bRecursive) {
        return findPathsByExt(fileDir, ext, bRecursive, Path::toFile);
    }

    /**
     * Get a list of all files with the specified extension in the specified directory.
     * @param fileDir directory to search for files
     * @param ext extensions to match
     * @param bRecursive search and return files in sub-tree
     * @return list of paths in {@code fileDir} matching {@code ext}
     */
    @NotNull
    public static List<Path> findPathsByExt(Path fileDir, IRvFileExt ext, boolean bRecursive) {
        return findPathsByExt(fileDir, ext, bRecursive, Function.identity());
    }

    /**
     * Get a list of all paths with the specified extension in the specified directory.
     * @param <T> mapped type
     * @param fileDir directory to search for files
     * @param ext extensions to match
     * @param bRecursive search and return files in sub-tree
     * @param mapper conversion applied to each matching path
     * @return list of mapped paths in {@code fileDir} matching {@code ext}
     */
    @NotNull
    public static <T> List<T> findPathsByExt(Path fileDir, IRvFileExt ext, boolean bRecursive, @NotNull final Function<Path, T> mapper) {
        if(!isExistingDirectory(fileDir)) {
            return Collections.emptyList();
        }

        // Depth 1 returns fileDir and its direct children; fileDir itself is then filtered by the
        // extension predicate.
        final int maxValue = bRecursive ? Integer.MAX_VALUE : 1;

        // The stream holds directory handles open and must be closed by try-with-resources.
        try(Stream<Path> s = Files.walk(fileDir, maxValue, new FileVisitOption[0])) {
            return s.filter(ext.asPathPredicate())
                    .filter(Objects::nonNull)
                    .map(mapper)
                    .collect(Collectors.toList());
        } catch(Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
            return Collections.emptyList();
        }
    }

    /**
     * Checks whether a folder exists and contains no entries.
     * @param folder folder to check
     * @return true if folder exists, is a directory and is empty
     */
    public static boolean isEmptyFolder(File folder) {
        if(folder.exists() && folder.isDirectory()) {
            // list() may return null on an I/O error, which would throw here.
            if(folder.list().length == 0) return true;
        }
        return false;
    }

    /**
     * The baseName gets the name of the file without the extension.
     * e.g. /path/to/file.ext -> "file".
     *
     * @param fileNameWithExt
     * @return Name of file without the extension or path
     */
    public static String getBaseName(String fileNameWithExt) {
        return FilenameUtils.getBaseName(fileNameWithExt);
    }

    /**
     * Deletes ALL files
     *
     * @param folder
     * @param cons Consumes number of files deleted.
     */
    public static void cleanFolderRecursively(@NotNull File folder, @Nullable Consumer<Integer> cons) {
        // Despite @NotNull, a null folder is tolerated and nothing is reported to cons.
        if(folder == null) return;

        File[] listFiles = safeListFiles(folder);
        for (File child : listFiles) {
            // Children are emptied first so that delete() can remove the directory afterwards;
            // delete() failures are ignored.
            if (child.isDirectory()) cleanFolderRecursively(child, cons);
            child.delete();
        }
        // Reports the top-level entry count only, once per folder, so cons is called for every
        // subfolder too.
        if(cons != null) cons.accept(listFiles.length);
    }

    /**
     * Deletes all files and directories from a folder.
     * utilise Commons IO
     * @param pathRoot folder to ensure is clean
     */
    public static void cleanDirectory(Path pathRoot) {
        File folderExisting = pathRoot.toFile();

        // A missing folder is not an error; it counts as already clean.
        if(!folderExisting.exists()) return;

        try {
            FileUtils.cleanDirectory(folderExisting);
        } catch(IOException e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

    public static void cleaDirectory(Path pathRoot, List<String> exceptionNames) {
        File folderExisting = pathRoot.toFile();

        if(!folderExisting.exists()) return;

        try (Stream<Path> stream = Files.list(pathRoot)) {
            List<Path> listItems = stream.collect(Collectors.toList());

            for (Path item : listItems) {
                String itemName = item.getFileName().toString();

                // Names are matched exactly against the file name only, case sensitive.
                if (!exceptionNames.contains(itemName)) {
                    deleteFileOrDirectory(item.toFile());
                    System.out.println("Supprimé : " + itemName);
                }
            }
        } catch (IOException e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }
    }

        public static String fileName(String s) {
        return fileName( Paths.get(s));
    }

    /**
     * Gets the filename without the path
     * @param p
     * @return empty string if p is null otherwise p is converted to a filename
     */
    @NotNull
    public static String fileName(Path p) {
        if (p == null) return "";
        // A root path has no file name and would throw here.
        return p.getFileName().toString();
    }

    /**
     * The baseName gets the name of the file without the extension.
     * e.g. /path/to/file.ext -> "file".
     *
     * @param p
     * @return Name of file without the extension or path
     */
    public static String baseName(Path p) {
        return FilenameUtils.getBaseName(fileName(p));
    }

    public static boolean isAvailableForWriting(String destPathStr) {
        File destFile = new File( destPathStr);
        // try to write to dest file
        try(FileOutputStream outFile = new FileOutputStream(destFile, true)) {

        } catch( Exception e1) {
            return false;
        }
        return true;
    }

    //<editor-fold defaultstate="collapsed" desc="Folder Copying/Moving">

    /**
     * Copy the contents of a folder
     *
     * @param folderSrc
     * @param folderDest
     * @param bRecursive Include all files in sub-tree
     * @return true if copy reported no errors
     */
    public static boolean copyFolder(File folderSrc, File folderDest, boolean bRecursive) {
        if(folderSrc == null || !folderSrc.isDirectory() || folderDest == null) {
            Rvlog.logger.error("Both source and dest must be directories.");
            return false;
        }

        try {

            if(bRecursive) {
                // Commons IO creates folderDest and copies the whole tree, subfolders included.
                FileUtils.copyDirectory(folderSrc, folderDest);
                return true;
            }

            Path pathDest = folderDest.toPath();

            if(!ensureFolderExists(pathDest)) return false;

            for (File fileSrc : safeListFiles(folderSrc)) {
                // Sub-folders are skipped entirely when the copy is not recursive.
                if (!fileSrc.isDirectory()) { // if not recursive, ignore sub-folders entirely
                    File fileDest = pathDest.resolve(fileSrc.getName()).toFile();
                    FileUtils.copyFile(fileSrc, fileDest);
                }
            }
        } catch(IOException e) {
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }

        return true;
    }
    public static boolean copyFolder(Path source, Path destination) {
        return copyFolder(source.toFile(), destination.toFile());
    }
    public static boolean copyFolder(File source, File destination) {
        // Works on files and folders alike; the first failing entry stops the copy and returns
        // false, leaving a partial copy.
        if (!source.exists()) {
            return false;
        }

        if (source.isDirectory()) {
            if (!destination.exists()) {
                // The mkdirs() result is ignored; a failure shows up later when Files.copy fails.
                destination.mkdirs();
            }

            // list() can return null on an I/O error, which would throw here.
            String[] files = source.list();
            for (String file : files) {
                File srcFile = new File(source, file);
                File destFile = new File(destination, file);
                if (!copyFolder(srcFile, destFile)) {
                    return false;
                }
            }
            return true;
        } else {
            try {
                Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (IOException e) {
                Rvlog.logger.error("error in copyFolder");
                Rvlog.logger.error(Rvlog.toString(e));
                return false;
            }
        }
    }

    /**
     * Move directory
     *
     * @param dirSrc
     * @param dirDest
     * @param bOverwrite delete and entirely overwrite if destination exists
     * @return true if move successful
     */
    public static boolean moveFolder(Path dirSrc, Path dirDest, boolean bOverwrite) {
        return moveFolder(dirSrc.toFile(), dirDest.toFile(), bOverwrite);
    }
    public static boolean moveFolder(File source, File destination, boolean bOverwrite) {
        try {
            // The old destination is deleted first because moveDirectory refuses an existing
            // destination; symbolic links inside it are kept, which makes the delete fail.
            if(bOverwrite && destination.exists() && !deleteDirNotSymLinks(destination.toPath(), true)) {
                return false;
            }

            FileUtils.moveDirectory(source, destination);
        } catch(Exception e) {
            Rvlog.logger.error(e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Moves a file, replacing any existing target.
     *
     * @param source
     * @param target
     * @param bCopyIfFail Will attempt a copy if the move fails.
     * @return true if move successful
     */
    public static boolean moveFile(@NotNull Path source, @NotNull Path target, boolean bCopyIfFail) {
        return moveFile(source, target, bCopyIfFail, StandardCopyOption.REPLACE_EXISTING);
    }
    /**
     * Moves a file with the given copy options.
     *
     * @param source
     * @param target
     * @param bCopyIfFail Will attempt a copy if the move fails.
     * @return true if move successful
     */
    public static boolean moveFile(@NotNull Path source, @NotNull Path target, boolean bCopyIfFail, CopyOption... options) {
        // Empty or null paths are rejected before any I/O.
        if(RvUtil.isNullOrEmpty(source) || RvUtil.isNullOrEmpty(target)) {
            return false;
        }
        try {
            Files.move(source, target, options);
        } catch(IOException e) {
            Rvlog.logger.error(Rvlog.toString(e));
            if(bCopyIfFail) {
                // The fallback copies in the direction source to target: copyFile takes the
                // destination first, so target.toFile() is the destination here.
                return RvUtilFile.copyFile(target.toFile(), source.toFile());
            }

            return false;
        }

        return true;
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Folder Ensure Exists">

    public static boolean ensurePathToFileExists(File file) {
        return ensurePathToFileExists(file.toPath());
    }

    /**
     * Ensures the parent folder exists.
     *
     * @param file
     * @return true if parent folder exists or can be created successfully
     */
    public static boolean ensurePathToFileExists(Path file) {
        if(file == null) {
            Rvlog.logger.error("NULL file specified.");
            return false;
        }

        // A path with no parent, such as a bare file name, gives null and the method returns
        // false.
        Path folderParent = file.getParent(); //folder where file needs to be saved
        return ensureFolderExists(folderParent);
    }

    public static boolean ensureFolderExists(Path folder) {
        return ensureFolderExists(folder, false);
    }
    /**
     * Checks the destination for directory
     *
     * @param folder
     * @param bPrompt Whether to ask the user if the folder does not exist
     * @return whether the directory exists or was successfully created
     */
    public static boolean ensureFolderExists(@Nullable Path folder, boolean bPrompt) {
        if(folder == null) {
            return false;
        }

        // Any existing entry counts as success, even a regular file with that name.
        if(folder.toFile().exists()) {
            return true;
        }

        if(bPrompt) {
            int res = JOptionPane.showConfirmDialog(null, RvTranslation.getString("RvAppState.ttc.folderDNE", folder), RvTranslation.getString("RvAppState.ttc.folderDNE.title"), JOptionPane.YES_NO_OPTION);
            // Only an explicit No cancels; closing the dialog still goes on to create the folder.
            if(res == JOptionPane.NO_OPTION) {
                // Cancel
                return false;
            }
        }

        // mkdirs creates all missing ancestors.
        if(folder.toFile().mkdirs()) {
            return true;
        }

        String sMess = RvTranslation.getString("RvAppState.ttc.createfolder.failed", folder);
        Rvlog.logger.error(sMess);
        if(bPrompt) {
            JOptionPane.showMessageDialog(null, sMess, RvTranslation.getString("RvAppState.ttc.createfolder.title"), JOptionPane.ERROR_MESSAGE);
        }
        return false;
    }

    /**
     * Checks if the directory is empty.
     *
     * @param path path to directory
     * @return true if directory exists and is empty
     */
    public static boolean isExistingEmptyDirectory(@Nullable Path path) {
        if(path == null) return false;
        File f = path.toFile();

        if(!f.exists() || !f.isDirectory()) return false;

        return isDirEmpty(path);
    }

    /**
     * Does an existing directory already exist
     * @param path
     * @return true if path is an existing directory
     */
    public static boolean isExistingDirectory(@Nullable Path path) {
        if(path == null) {
            return false;
        }
        File f = path.toFile();
        return f.isDirectory();
    }

    /**
     * Does an existing file already exist
     * @param path
     * @return true if path is an existing regular file
     */
    public static boolean isExistingFile(@Nullable Path path) {
        if(path == null) {
            return false;
        }
        File f = path.toFile();
        return f.isFile();
    }
    
    /**
     * Get all complete paths recursively
     * @param pathList
     * @return 
     */
    public static List<File> getFiles(List<Path> pathList){
        
        List<File> files = new ArrayList<>();
        List<Path> invalidPaths = new ArrayList<>();
        
        for(Path path : pathList){
            // Each entry is resolved through getPath(Path, String...) before the checks.
            Path filePath = getPath(path);
            if(isExistingFile(filePath)){
                files.add(filePath.toFile());
            }else if(isExistingDirectory(filePath)){
                try{
                    // Folders are expanded to all their regular files, recursively.
                    List<File> filesInDir = RvUtilFile.getFlatFilesRecusrive(filePath.toFile());
                    for(File file : filesInDir){
                       files.add(file);
                    }
                }catch(IOException e){
                    e.printStackTrace();
                }
            }else{
                invalidPaths.add(path);
            }
        }

        // Paths that are neither files nor folders are reported together in one dialog after the
        // loop.
        if(!RvUtil.isNullOrEmpty(invalidPaths)){
            
            RvMessageManager messageManager = new RvMessageManager();
            
            RvTranslation headerInfo = new RvTranslation("Dialog_Result.ttc.headerInfo");
            RvTranslation verifyPath = new RvTranslation("Dialog_Result.ttc.verifyPath");
            
            for(Path path : invalidPaths) {
                messageManager.logMessage(headerInfo.toString(), "\n" + path.toString());
            }

            messageManager.logMessage(headerInfo.toString(), verifyPath.toString());

            RvAppState.getCurrent().showProcessResult(new RvTranslation("Dialog_Result.ttc.failLoadTitle"),
                    new RvTranslation("Dialog_Result.ttc.detailHeader"),
             messageManager.getAllMessagesAsString());
        }

        return files;    
    }

    /**
     * Ensures the parent directory is empty. Prompts the user for whether to delete all files (not subdirs)
     *
     * @param folder Directory to ensure is empty
     * @param bPrompt prompt the user when the directory is not empty
     * @param parent parent component of dialog so as not to force center of desktop
     * @return true if directory is empty or is successfully cleared
     */
    public static boolean ensureEmptyDirectory(@Nullable Path folder, boolean bPrompt, @Nullable Component parent) {
        return ensureEmptyDirectory(folder, false, false, bPrompt, parent);
    }

    /**
     * Ensures the parent directory is empty. Prompts the user for whether to delete all files (not subdirs)
     *
     * @param folder Directory to ensure is empty
     * @param bPrompt prompt the user when the directory is not empty
     * @return true if directory is empty or is successfully cleared
     */
    public static boolean ensureEmptyDirectory(@Nullable Path folder, boolean bPrompt) {
        return ensureEmptyDirectory(folder, false, false, bPrompt);
    }

    /**
     * Ensures the parent directory is empty. Prompts the user for whether to delete all files (not subdirs)
     *
     * @param folder Directory to ensure is empty
     * @param bDeleteTop delete the top folder if it exists
     * @param bDeleteSymLinks don't delete symbolic links, only contents
     * @param bPrompt prompt the user when the directory is not empty
     * @return true if directory is empty or is successfully cleared
     */
    public static boolean ensureEmptyDirectory(@Nullable Path folder, boolean bDeleteSymLinks, boolean bDeleteTop, boolean bPrompt) {
        return ensureEmptyDirectory(folder, bDeleteSymLinks, bDeleteTop, bPrompt, null);
    }

    /**
     * Ensures the parent directory is empty. Prompts the user for whether to delete all files (not subdirs)
     *
     * @param folder Directory to ensure is empty
     * @param bDeleteTop delete the top {@code folder} if it exists
     * @param bDeleteSymLinks don't delete symbolic links, only contents
     * @param bPrompt prompt the user when the directory is not empty
     * @param parent parent component of dialog, if null will use desktop center
     * @return true if directory is empty or is successfully cleared
     */
    public static boolean ensureEmptyDirectory(@Nullable Path folder, boolean bDeleteSymLinks, boolean bDeleteTop, boolean bPrompt, @Nullable Component parent) {
        if(folder == null) return false;

        /**
         * Root directory may be treated as safe and allow whole hard drive wipes when bDeleteTop is true.
         * This is not safe, so a root directory is refused.
         */
        if(folder.equals(folder.getRoot())) {
            Rvlog.logger.error("Safety check prevents deleting a root dir, " + folder);
            return false;
        }

        File f = folder.toFile();

        // A missing folder with bDeleteTop counts as success; otherwise it is created empty.
        if(!f.exists()) return bDeleteTop ? true : f.mkdirs(); // bDeleteTop and no dir = success

        if(!f.isDirectory()) {
            Rvlog.logger.error("ensureEmptyDirectory: '" + folder + "' is not a directory!");
            return false;
        }

        if(isDirEmpty(folder)) {
            // The result of deleting the empty top folder is ignored; the method reports success.
            if(bDeleteTop) RvUtilFile.deleteDirNotSymLinks(folder, true);
            return true; //exists
        }

        if(bPrompt) {
            String question = bDeleteTop ? RvTranslation.getString("RvUtilFile.ensureEmptyFolder.deleteFolder") : RvTranslation.getString("RvUtilFile.ensureEmptyFolder.deleteContent");
            int res = JOptionPane.showConfirmDialog(parent, RvTranslation.getString("RvUtilFile.ensureEmptyFolder.containsFiles", folder).concat( "\n" + question),
                    RvTranslation.getString("RvUtilFile.ensureEmptyFolder.title"),
                    JOptionPane.YES_NO_OPTION);

            // Anything but Yes, including closing the dialog, cancels without deleting.
            if(res != JOptionPane.YES_OPTION) {
                return false;
            }
        }

        try {

            // Commons IO deletes through symbolic links, so this branch also removes linked
            // entries.
            if(bDeleteSymLinks) {
                if(bDeleteTop) {
                    FileUtils.deleteDirectory(f);
                    return true;
                }

                FileUtils.cleanDirectory(f);
                return true;
            }

            // Keeps the top folder and its symbolic links; any remaining link makes this return
            // false.
            if(deleteDirNotSymLinks(folder, false)) {
                return true;
            }

        } catch(IOException e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }

        // The error dialog is shown even when bPrompt is false and is centred on the desktop, not
        // on parent.
        JOptionPane.showMessageDialog(null, "Output directory \"" + folder + "\" could NOT be deleted!\nCheck that no other programs are using any contained files and try again.", "Directory in use", JOptionPane.ERROR_MESSAGE);
        return false; //partial deletion
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="File Deletion">

    /**
     * Try to delete the file. Exceptions will be logged but output will only be success status.
     *
     * @param pathFile
     * @return true if successfully deleted or not an existing file, false if null or deletion failed
     */
    @NoDiscard
    public static boolean deleteFile(@Nullable Path pathFile) {
        if(pathFile == null) return false;
        try {
            // A path that is missing or is a directory is left alone and still reported as
            // success.
            if(isExistingFile(pathFile)) {
                Files.delete(pathFile);
            }
            return true;
        } catch(IOException e) {
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
    }

    @NoDiscard
    public static boolean deleteFile(@Nullable File file) {
        if(file == null) return false;
        return deleteFile(file.toPath());
    }

    /**
     * Should be used in cases where we are certain we are dealing with a file (NOT directory)
     *
     * @param file
     * @return true if file is deleted or never existed otherwise false
     */
    @NoDiscard
    public static boolean deleteFileIfExists(@Nullable File file) {
        if(file == null) return false;
        // Directories are refused rather than deleted.
        if(file.isDirectory()) return false;
        if(!file.exists()) return true;

        try {
            Files.delete(file.toPath());
            return true;
        } catch(IOException e) {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        return false;
    }

    /**
     * Does not delete symbolic links, logs error and returns
     * false if there are such files in subdirectories that are
     * contained in subdirectories to delete thereby make it impossible to attempt to delete the dir.
     *
     * @param path Directory to delete
     * @param bDeleteTop also delete {@code path} itself
     * @return true if everything was deleted
     */
    public static boolean deleteDirNotSymLinks(@NotNull Path path, boolean bDeleteTop) {
        File file = path.toFile();
        if(!file.exists()) return true;

        File[] contents = file.listFiles();
        boolean bSuccess = true;
        if(contents != null) {
            for(File f : contents) {
                // Symbolic links are never deleted or followed; a folder still holding one cannot
                // be removed, so its deletion fails.
                if(Files.isSymbolicLink(f.toPath())) continue;
                if(!deleteDirNotSymLinks(f.toPath(), true)) {
                    bSuccess = false;
                }
            }
        }

        try {
            // Files.delete removes a directory only if it is empty.
            if(bDeleteTop) Files.delete(path);
        } catch(IOException ex) {
            bSuccess = false;
        }
        if(!bSuccess) Rvlog.logger.error("Could not delete file/directory " + path);
        return bSuccess;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Backups">

    /**
     * Create a file of zero length, replaces any previously existing file. Creates path to file if needed.
     *
     * @param file
     * @return true if successful
     * @throws IOException could not create or overwrite file
     */
    public static boolean createEmptyFile(File file) throws IOException {
        // An existing file is deleted first so that createNewFile can succeed; the parent exists
        // then by definition.
        if(file.exists()) {
            Files.delete(file.toPath());
        } else if(!ensurePathToFileExists(file.toPath())) {
            return false;
        }

        // createNewFile returns false if the file appeared in between.
        return file.createNewFile();
    }

    /**
     * The backup file for specified file that is appended with ".bak"
     *
     * @param sNameFile
     * @param bAfter append BAK extension after file (pdf->pdf.bak). or
     * before final extension.(file.pdf -> file.bak.pdf)
     * @return
     */
    public static String getBackupName(String sNameFile, boolean bAfter) {
        // Example: "doc.pdf" gives "doc.pdf.bak" when appended after the extension.
        if(bAfter) return sNameFile + RvUtilFormat.EXT_BAK.getDotExt();

        // Example: "doc.pdf" gives "doc.bak.pdf"; any folder part of sNameFile is dropped.
        return appendBeforeExtension(sNameFile, RvUtilFormat.EXT_BAK.getDotExt());
    }

    /**
     * Appends a string before the extension of a file (if any extension was provided and the appending text is not empty).
     *
     * @param sNameFile Name of file with or without extension
     * @param sAppend Text to append before extension
     * @return
     */
    public static String appendBeforeExtension(String sNameFile, String sAppend) {
        // Only the last extension is split off, so "a.tar.gz" with "_x" gives "a.tar_x.gz".
        String sBase = FilenameUtils.getBaseName(sNameFile);
        String sExt = FilenameUtils.getExtension(sNameFile);
        return sBase + sAppend + (sExt.isEmpty() ? "" : "." + sExt);
    }

    /**
     * Appends a string before the extension of the file (if any extension was provided and the appending text is not empty).
     *
     * @param path    Path to modify
     * @param sAppend Text to append before extension
     * @return new Path with modifications
     */
    @Nullable
    public static Path appendBeforeExtension(@Nullable Path path, String sAppend) {
        if(path == null) return null;

        String sFilename = appendBeforeExtension(path.getFileName().toString(), sAppend);
        if(path.getParent() == null) return Paths.get(sFilename);

        return path.getParent().resolve(sFilename);
    }

    /**
     *
     * @param filePath
     * @param bAfter
     * @return the expected or existing backup file
     */
    @Nullable
    public static File getBackup(File filePath, boolean bAfter) {

        if(filePath == null) return null;
        String sFilenameBak = getBackupName(filePath.getName(), bAfter);
        // A file without a parent folder would throw here.
        return filePath.toPath().getParent().resolve(sFilenameBak).toFile();
    }

    /**
     * Create backup of file, copies attributes from original.
     *
     * @param iBackup 1 to keep an already existing backup, otherwise the backup is always overwritten
     * @param fileOrig existing file to back up
     * @param fileBackup destination backup file
     * @param callbackTextOut
     * @return backup file or null if error
     * @throws IOException
     */
    @Nullable
    public static File ensureBackupExists(int iBackup, @NotNull File fileOrig, File fileBackup, Consumer<String> callbackTextOut) throws IOException {
        Rvlog.logger.debug("Creating backup file: " + fileBackup);
        if(fileOrig == null || fileBackup == null || !fileOrig.exists()) {
            throw new IOException("Cannot backup file: " + fileOrig + " to " + fileBackup);
        }

        boolean bCreateCopy = true;
        // Mode 1 keeps an existing backup untouched; any other value always recopies.
        if(iBackup == 1) bCreateCopy = !fileBackup.exists();
        if(bCreateCopy) {
            if(callbackTextOut != null) callbackTextOut.accept("Creating backup: " + fileBackup.toString());
            //copy file conventional way
            if(!copyFile(fileBackup, fileOrig)) {
                return null;
            }
        } else {
            if(callbackTextOut != null) callbackTextOut.accept("Retaining existing backup: " + fileBackup.toString());
        }
        return fileBackup;
    }
    
    public static boolean renameToBackup(File fileOrig) {
    	if(fileOrig == null) {
    		return false;
    	}
    	
    	File fileBackup = getBackup(fileOrig, false);
		// renameTo can fail if the backup already exists; the result is simply returned.
		return fileOrig.renameTo(fileBackup);		
    }

    /**
     *
     * @param fileOrig
     * @return the created .bak file. May have already existed. Null if fail.
     */
    @Nullable
    public static File ensureBackupExists(File fileOrig) {
        return ensureBackupExists(fileOrig, false);
    }

    @Nullable
    public static File ensureBackupExists(File fileOrig, boolean bAfter) {
        return ensureBackupExists(0, fileOrig, (Consumer<String>) null, bAfter);
    }

    @Nullable
    public static File ensureBackupExistsOnce(File fileOrig, boolean bAfter) {
        return ensureBackupExists(1, fileOrig, (Consumer<String>) null, bAfter);
    }

    @Nullable
    public static File ensureBackupExists(int iBackup, File fileOrig, Consumer<String> callbackTextOut, boolean bAfter) {
        try {
            return ensureBackupExists(iBackup, fileOrig, getBackup(fileOrig, bAfter), callbackTextOut);
        } catch(IOException e) {
            Rvlog.logger.error(Rvlog.toString(e));
            return null;
        }
    }

    /**
     * Overwrite the file with a backup copy if available. After method the
     * backup file still exists.
     *
     * @param fileOrig
     * file to restore
     *
     * @return false if not successful
     */
    public static boolean restoreFromBackup(File fileOrig) {
        return restoreFromBackup(fileOrig, false);
    }

    /**
     * Overwrite the file with a backup copy if available. After method the
     * backup file still exists.
     *
     * @param fileOrig file to restore
     * @param bAfter is BAK after extension or full name?(.pdf.bak vs .bak.pdf)
     *
     * @return true if the backup was copied over the file, otherwise false
     */
    public static boolean restoreFromBackup(File fileOrig, boolean bAfter) {
        if(fileOrig == null) {
            Rvlog.logger.error("restoreFromBackup null input!");
            return false;
        }
        File fileBackup = getBackup(fileOrig, bAfter);

        Rvlog.logger.debug("Restoring file: " + fileOrig + "\nfrom backup: " + fileBackup);
        // copyFile takes the destination first, so the backup's bytes overwrite fileOrig and the
        // backup itself is left in place.
        return copyFile(fileOrig, fileBackup);
    }

    /**
     * Generally this would only happen if process broken or stopped during
     * file creation. So the cause of empty file should be known (if it's not a
     * file type where 0 bytes is ok).
     *
     * @param files
     */
    public static void restoreBlankFiles(File... files) throws IOException {
        for(File f : files) {
            // length() is 0 for missing files as well, so a missing file is treated as blank and
            // restored.
            if(f != null && f.length() == 0) {
                Rvlog.logger.error(f + "exists but is empty, attempting to restore from backup.");
                // Rechecks the length because a zero-byte backup copies without error yet leaves
                // the file blank.
                if(!restoreFromBackup(f) || f.length() == 0) {
                    throw new IOException("Could not restore missing " + f + "from backup!");
                }
            }
        }
    }

    /**
     * Copy a file. Destination file is overwritten.
     * Utilises Java NIO
     *
     * @param pathDest
     * @param pathSource
     * @return true if success otherwise check logs for error
     */
    @NoDiscard
    public static boolean copyFile(Path pathDest, Path pathSource) {
        try {
            // Argument order is destination then source; COPY_ATTRIBUTES keeps timestamps from the
            // source.
            Files.copy(pathSource, pathDest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            return true;
        } catch(Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
    }
    /**
     * Copy a file. Destination file is overwritten.
     * Utilises Java NIO
     *
     * @param fileDest
     * @param fileSource
     * @return true if success otherwise check logs for error
     */
    @NoDiscard
    public static boolean copyFile(File fileDest, File fileSource) {
        return copyFile(fileDest.toPath(), fileSource.toPath());
    }

    public static boolean copyFileToDir(File srcFilePath, Path destFolderPath) {
        try {
            return copyFileToDirAndCreateDestination(srcFilePath, destFolderPath.toFile());
        } catch(Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
    }
    /**
     * Copies a file to a folder. Creates destination file path if needed.
     *
     * @param source
     * @param dest
     * @return
     */
    public static boolean copyFileAndCreateDestination(File source, File dest) {
        if(dest == null) return false;
        // The file keeps the source's name: dest only supplies the parent folder, and its own name
        // is ignored.
        return copyFileToDirAndCreateDestination(source, dest.toPath().getParent().toFile());
    }

    /**
     * Copies a file to a folder. Creates destination folder if needed.
     *
     * @param source
     * @param destinationFolder
     * @return true for success otherwise false
     */
    public static boolean copyFileToDirAndCreateDestination(File source, File destinationFolder) {
        if(!ensureFolderExists(destinationFolder.toPath())) return false;
        File destinationFile = destinationFolder.toPath().resolve(source.getName()).toFile();
        // Copying a file onto itself would truncate it, so this case is treated as done.
        if(destinationFile.equals(source)) {
            Rvlog.logger.warn(String.format("Copy Source and Dest files are the same!%n%s", source));
            return true;
        }
        try {
            if(!destinationFile.exists()) {
                // Pre-creating an empty destination is harmless because copyFileToDirectory
                // overwrites it.
                if(!destinationFile.createNewFile()) return false;
            }
            FileUtils.copyFileToDirectory(source, destinationFolder);
        } catch(IOException e) {
            Rvlog.logger.error(String.format("Source: %s%nDest: %s%n%s", source, destinationFolder, Rvlog.toString(e)));
            return false;
        }

        return true;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="File Existence Check">

    /**
     * @param fileTruncate file to truncate to 0 bytes
     * @return true if file was successfully truncated or created as empty
     */
    public static boolean ensureEmptyFile(@NotNull File fileTruncate) {
        if(fileTruncate.exists()) {
            return truncateFileToZero(fileTruncate);
        } else {
            return ensureFileExists(fileTruncate);
        }
    }

    /**
     * Ensures file exists. If possible, creates empty file.
     *
     * @param fileCreate
     * @return true if file exists when method complete otherwise false
     */
    public static boolean ensureFileExists(File fileCreate) {
        try {
            if(!ensurePathToFileExists(fileCreate.toPath())) return false;
            // Returns true if the file already existed, since createNewFile's false result is
            // ignored.
            fileCreate.createNewFile();
        } catch(IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Truncate a file to 0 bytes OR create an empty one if it does not exist.
     *
     * @param toCreate file to be empty
     * @return true if file is empty and exists otherwise false (maybe permissions)
     */
    public static boolean truncateFileToZero(File toCreate) {
        // Opening without append truncates an existing file or creates a new one; the parent must
        // already exist.
        try(FileOutputStream fos = new FileOutputStream(toCreate, false)) {
            fos.flush();
        } catch(IOException e) {
            return false;
        }

        return true;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Folder Comparison">

    /**
     * Checks whether an existing folder has no entries
     *
     * @param path folder to check for contents
     * @return true if folder exists and is empty, false if it does not exist, is not a folder or has entries
     */
    public static boolean isDirEmpty(Path path) {
        if(path == null || !path.toFile().isDirectory()) return false;
        try(Stream<Path> entries = Files.list(path)) {
            // Only the first entry is read, so large folders are checked cheaply.
            return !entries.findFirst().isPresent();
        } catch(IOException e) {
            Rvlog.logger.error(Rvlog.toString(e));
            return false;
        }
    }

    public static boolean bothExist(File dir1, File dir2) {
        if(RvUtil.isNullOrEmpty(dir1) || RvUtil.isNullOrEmpty(dir2)) return false;
        if(!dir1.exists() || !dir2.exists()) return false;
        return true;
    }

    public static List<File> getFlatFilesRecusrively(File dir) {
        final List<File> vFiles = new ArrayList<>();

        // Null or empty input gives an empty list instead of a walk error.
        if(RvUtil.isNullOrEmpty(dir)) return vFiles;

        try {
            Files.walkFileTree(dir.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    if(attrs.isRegularFile()) {
                        vFiles.add(file.toFile());
                    }
                    return super.visitFile(file, attrs);
                }
            });
        } catch(IOException e) {
            // Walk failures are only logged at info level; the files found so far are returned.
            Rvlog.logger.info(Rvlog.toString(e));
        }
        return vFiles;
    }
    
    protected static boolean nameAndSizeEquals(List<File> fileList1, List<File> fileList2){
        if(fileList1.size() != fileList2.size()) {
            Rvlog.logger.error(String.format("Paths have different number of recursive files: %d vs. %d", fileList1.size(), fileList2.size()));
            return false;
        }
        
        // Both lists are sorted in place so they pair up by full path order; the caller's lists
        // are changed.
        Collections.sort(fileList1);
        Collections.sort(fileList2);
        
        for(int i = 0; i < fileList1.size(); i++) {
            File file1 = fileList1.get(i);
            File file2 = fileList2.get(i);
            // Only file names are compared, so the same names in different subfolders at the same
            // sorted position pass.
            if(!file1.getName().equals(file2.getName())) {
                Rvlog.logger.error(String.format("Filename mismatch: %s, %s", file1.getName(), file2.getName()));
                return false;
            }

            if(file1.length() != file2.length()) {
                // Each length is followed by its file, matching the %d and %s pairs of the format.
                Rvlog.logger.error(String.format("File lengths don't match:\n%d bytes (%s)\n%d bytes(%s)", file1.length(), file1, file2.length(), file2));
                return false;
            }
        }
        
        return true;
        
    }
    
    public static boolean folderContentEquals(File dir1, File dir2) throws IOException {
        List<File> vFiles1 = RvUtilFile.getFlatFilesRecusrive(dir1);
        List<File> vFiles2 = RvUtilFile.getFlatFilesRecusrive(dir2);
        if(!nameAndSizeEquals(vFiles1, vFiles2)) return false;

        // Relies on nameAndSizeEquals having sorted both lists so that index i pairs matching
        // files.
        return filesContentEquals(vFiles1, vFiles2);
    }

    public static boolean folderFileCountEquals(File dir1, File dir2) throws IOException {
        List<File> vFiles1 = RvUtilFile.getFlatFilesRecusrive(dir1);
        List<File> vFiles2 = RvUtilFile.getFlatFilesRecusrive(dir2);
        if(vFiles1.size() == vFiles2.size()) return true;
        return false;
    }

    public static boolean folderFileCountEquals(File dir, int iNumFiles) throws IOException {
        // Counts direct entries only, folders included, because the listing is not recursive.
        if(RvUtilFile.getFileCount(dir, false) == iNumFiles) return true;
        return false;
    }

    private static boolean filesContentEquals(List<File> vFiles1, List<File> vFiles2) throws IOException {
        for(int i = 0; i < vFiles1.size(); i++) {
            if(!FileUtils.contentEquals(vFiles1.get(i), vFiles2.get(i))) {
                return false;
            }
        }
        return true;
    }

    public static long getFileCount(File dir, boolean bRecursive) throws IOException {
        if(bRecursive) {
            return RvUtilFile.getFlatFilesRecusrive(dir).size();
        }
        // Non-recursive counting includes subfolders and other entries, not only files.
        try(Stream<Path> entries = Files.list(dir.toPath())) {
            return entries.count();
        }
    }

    /**
     *
     * @param dir
     * @return regular files of the directory (recursive)
     * @throws IOException failed to fully navigate to files
     */
    public static List<File> getFlatFilesRecusrive(File dir) throws IOException {
        final List<File> vFiles = new ArrayList<>();

        Files.walkFileTree(dir.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                // Symbolic links are not followed by walkFileTree, so links are not listed as
                // regular files.
                if(!attrs.isDirectory() && attrs.isRegularFile()) {
                    vFiles.add(file.toFile());
                }
                return super.visitFile(file, attrs);
            }
        });
        return vFiles;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="File Extension">

    /**
     * Removes extension of file so that some extension will be permitted to be added afterwards
     *
     * @param pathFileWithExt path and file with extension
     * @return path and file without extension
     */
    public static Path removeExtension(Path pathFileWithExt) {
        // resolveSibling keeps the parent folder; only the file name loses its extension.
        return pathFileWithExt.resolveSibling(removeExtension(pathFileWithExt.getFileName().toString()));
    }
    /**
     * Removes extension of file so that some extension will be permitted to be added afterwards
     *
     * @param fileWithExt file with extension
     * @return file without extension
     */
    public static File removeExtension(File fileWithExt) {
        return new File(removeExtension(fileWithExt.toString()));
    }
    /**
     * Removes extension of file so that some extension will be permitted to be added afterwards
     *
     * @param sPathWithExt path and file with extension
     * @return path and file without extension
     */
    public static String removeExtension(String sPathWithExt) {
        return FilenameUtils.removeExtension(sPathWithExt);
    }

    /**
     * Does the file contain the expected extension?
     *
     * @param path
     * @param extensions extensions to check
     * @return whether any of the required extensions were provided
     */
    public static boolean isExtension(Path path, IRvFileExt... extensions) {
        for(IRvFileExt ext : extensions) {
            // The path is lowercased first, so extensions must be given in lower case to match.
            if(FilenameUtils.isExtension(path.toString().toLowerCase(), ext.getExt())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does a file contain the expected extension?
     *
     * @param path
     * @param extensions extension with no dot
     * @return true if the file uses any of the extensions.
     */
    public static boolean isExtension(Path path, String... extensions) {
        // Only the path is lowercased; the given extensions must already be lower case.
        return FilenameUtils.isExtension(path.toString().toLowerCase(), extensions);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Filename Manipulation">

    /**
     * Append a string before the extension if possible. Does not modify path further.
     *
     * @param path
     * @param strInsert
     * @return path with inserted string before extension or path with string
     * after unmodified path if no extension to insert before
     */
    public static Path addSuffixToFileName(Path path, String strInsert) {
        IRvFileExt.RvFileExt ext = RvUtilFile.getExtension(path);
        // With no extension, strInsert goes on the end, e.g. "a/readme" + "_v2" gives
        // "a/readme_v2".
        if(RvUtil.isNullOrEmpty(ext)) return Paths.get(path.toString() + strInsert);

        // replace() changes every occurrence of the dotted extension in the whole path text,
        // folders included, not only the last one.
        return Paths.get(path.toString().replace(ext.getDotExt(), strInsert + ext.getDotExt()));
    }

    public static IRvFileExt.RvFileExt getExtension(Path path) {
        return new IRvFileExt.RvFileExt(path.toFile());
    }

    public static IRvFileExt.RvFileExt getExtension(File file) {
        return new IRvFileExt.RvFileExt(file);
    }

    /**
     * Extension for String provided path name
     * @param file File for which to find extension
     * @return the extension for the File (no period)
     */
    public static String getExtensionString(File file) {
        return FilenameUtils.getExtension(file.getName());
    }

    /**
     * Strips the extension from the filename (everything after last period) and leaves the parent path.
     *
     * @param path Path including file basename but no extension
     * @return
     */
    public static Path getPathBaseName(Path path) {
        // A path with no parent would throw here.
        return path.getParent().resolve(FilenameUtils.getBaseName(path.getFileName().toString()));
    }
    
    /**
     * Ensures the path uses the first extension of {@code vExt}.
     *
     * @param path     path to rename to have new extension
     * @param vExt     extensions to use, will use first
     * @param bReplace replace extension?
     * @return
     */
    public static Path ensureExtension(Path path, String[] vExt, boolean bReplace) {
        // Only the first entry is used; an empty array throws.
        return ensureExtension(path, new IRvFileExt.RvFileExt(vExt[0]), bReplace);
    }

    /**
     * Append the expected extension to the file
     *
     * @param path     path to modify
     * @param ext      extension to append to path
     * @param bReplace replace extension?
     * @return null if path or ext is null
     */
    public static Path ensureExtension(Path path, IRvFileExt ext, boolean bReplace) {
        if(path == null || ext == null) return null;
        return ext.ensureAppend(path.toFile(), bReplace).toPath();
    }

    /**
     * Shorten the string representation of a path.
     *
     * @param pathLong long path to shorten
     * @param iMaxChars max characters to return
     * @return shortened path text, or "null" if pathLong is null
     */
    public static String shorten(Path pathLong, int iMaxChars) {
        if(pathLong == null) return "null";
        return RvUtilText.shorten(pathLong.toString(), iMaxChars);
    }

    /**
     *
     * @param path
     * @return whether provided path is root. null = false.
     */
    public static boolean isRoot(Path path) {
        if(path == null) return false;
        // A root such as "/" has no name elements; the empty path "" has one element and is not a
        // root.
        if(path.getNameCount() == 0) return true;
        return false;
    }

    public static String getPathNameLeaf(Path path) {
        if(path == null) return "";
        if(isRoot(path)) {
            // File.getName() of a root is usually an empty string.
            return path.toFile().getName();
        }
        return path.getFileName().toString();
    }

    /**
     *
     * @param path
     * @param extensions
     * @return whether the path's extension matches any of {@code extensions}, ignoring case
     */
    public static boolean isPathExtensionIgnoreCase(Path path, String... extensions) {
        String extension = FilenameUtils.getExtension(path.toString());
        return Stream.of(extensions).anyMatch(extension::equalsIgnoreCase);
    }

    /**
     *
     * @param path
     * @param extensions
     * @return whether the path's extension matches any of {@code extensions}
     */
    public static boolean isPathExtension(Path path, String... extensions) {
        String extension = FilenameUtils.getExtension(path.toString());
        return Stream.of(extensions).anyMatch(extension::equals);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="De-duplicate Name">

    /**
     * If a file already exists with the requested name then this will name the file {@code <fileName>_<num>}
     *
     * @param sName      File name for file to save
     * @param pathParent Path for file to save
     * @param ext        Expected extension
     * @return Non-duplicated File
     */
    public static File getNonDuplicateFileName(String sName, Path pathParent, IRvFileExt.RvFileExt ext) {
        // Save a document with same name but add a sequence number to the end
        File fileToSave = pathParent.resolve(ext.ensureAppend(sName, false)).toFile();
        if(fileToSave.exists()) {
            boolean bDone = false;
            int ctr = 1;
            while(!bDone) {
                // The counter starts at 1 and grows until a free name is found, e.g. "scan",
                // "scan_1", "scan_2"; it does not reserve the name, so another writer could take
                // it before it is saved.
                String shortNameWithNumber = sName + "_" + ctr;
                String shortNameWithNumberAndExtension = ext.ensureAppend(shortNameWithNumber, false);
                File fileWithNumberToSave = pathParent.resolve(shortNameWithNumberAndExtension).toFile();
                if(!fileWithNumberToSave.exists()) {
                    bDone = true;
                    sName = shortNameWithNumber;
                    fileToSave = fileWithNumberToSave;
                }
                ctr++;
            }
        }
        return fileToSave;
    }

    //</editor-fold>
    
    public static String readFileAsString(Path fileText) throws IOException {
        // Decodes with the platform default charset.
        return new String(Files.readAllBytes(fileText));
    }

    /**
     * File Path to directory names along Path structure.
     *
     * @param path
     * @return 1 single item if no directory or list of base names along the path, including filename. Empty if null/empty input.
     */
    public static List<String> split(Path path) {
        ArrayList<String> vOut = new ArrayList<>();
        if(RvUtil.isNullOrEmpty(path)) return vOut;

        Path pathNow = path;
        // Stops at the root, whose getFileName() is null, so "/a/b.txt" gives ["a", "b.txt"]
        // without the root.
        while(pathNow != null && pathNow.getFileName() != null) {
            // Inserting at index 0 keeps the order from outermost to leaf.
            vOut.add(0, pathNow.getFileName().toString());
            pathNow = pathNow.getParent();
        }
        return vOut;
    }
    
    /**
     * Builds a path from the non-empty parts provided.
     * @param first
     * @param more
     * @return
     */
    @NotNull
    public static Path getPath(String first, String... more) {
        // Starting from the empty path lets resolve() simply take the first non-empty part; if all
        // parts are empty the empty path is returned.
        Path path = Paths.get("");
        try {
            if(!RvUtil.isNullOrEmpty(first)) {
                // An absolute part replaces everything resolved so far, per Path.resolve.
                path = path.resolve(first);
            }

            for(int i = 0; i < more.length; i++) {

                String p = more[i];

                if(!RvUtil.isNullOrEmpty(p)) {
                    path = path.resolve(p);
                }
            }
            return path;
        } catch(Exception e) {
            Rvlog.logger.error("Malformed path attempted: " + e.getMessage());
        }

        return path;
    }

    public static Path getPath(Path first, String... more) {
        // Unlike the String overload, this one returns null for a null first part.
        if(first == null) return null;

        return Paths.get(first.toString(), more);
    }

    public static Path getPathRes(String... vFolders) {
        return getPath(Paths.get(".", "res"), vFolders);
    }

    public static Path getPathResEDF(String... vFolders) {
        return getPath(Paths.get(".", "res_edf"), vFolders);
    }

    public static @Nullable String pathFileName(@Nullable Path aPath) {
        // Returns null for null input; a root path would throw because its file name is null.
        return RvUtil.defaultIfNull(aPath, p -> p.getFileName().toString(), null);
    }

    public static void copyZipEntry(ZipInputStream zis, Path path) throws IOException {
        copyZipEntry(zis, path.toFile());
    }

    public static void copyZipEntry(ZipInputStream template, File file) throws IOException {
        // The file is truncated or created, with parent folders, before writing, so a failure to
        // create is reported as an IOException naming the file.
        if (!RvUtilFile.ensureEmptyFile(file)) throw new IOException("couldn't create " + file.toString());
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            // Copies only the current zip entry: the stream reports end of data at the entry
            // boundary.
            IOUtils.copy(template, out);
        }
    }

    /**
     * Open zip file and imbededded entries.
     * @param file
     * @return ZipFile, or null if file is null or cannot be opened
     */
    public static ZipFile openZipFile(File file) {
        if (file == null) return null;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
        } catch (IOException ioException) {
            // Open failure is reported only as null; the caller owns the returned ZipFile and must
            // close it.
            return null;
        }
        return zipFile;
    }

    @NotNull
    public static File[] safeListFiles(@Nullable Path folder) {
        if (folder == null) return new File[0];
        return safeListFiles(folder.toFile());
    }

    @NotNull
    private static File[] safeListFiles(@Nullable File folder) {
        // Missing, non-directory or null folders give an empty array so callers can loop without
        // null checks.
        if (folder == null || !folder.exists() || !folder.isDirectory()) return new File[0];

        // listFiles can still return null on an I/O error even for an existing directory.
        return RvUtil.defaultIfNull(folder.listFiles(), new File[0]);
    }

    /**
     * Listes potentiels (ordonnés) fichiers existants
     * @param fileBase fichier où L'extension est à remplacer
     * @param bClean
     * @param aExts extensions à tester
     * @return 
     */
    @Nullable
    public static File getFirstExistingFile(File fileBase, boolean bClean, IRvFileExt... aExts) {
        if(RvUtil.isNullOrEmpty(fileBase)){
            return null;
        }
        for(IRvFileExt ext : aExts){
            // Extensions are tried in the order given; the first that exists wins.
            File fOut = ext.ensureAppend(fileBase, bClean);
            if(fOut.exists()) {
                return fOut;
            }
        }
        return null;
    }
    
    /**
     * Get Creation Date of the Path. Return null in case of problem.
     * @param pathToFile
     * @return Date of file creation.
     */
    public static Date getFileCreationTime(Path pathToFile) {
        return getFileCreationTime(pathToFile, null);
    }
    /**
     * Get Creation Date of the Path. Return defaultValue in case of problem.
     * @param pathToFile
     * @param defaultValue
     * @return Date of file creation or defaultValue in case of failure
     */
	public static Date getFileCreationTime(Path pathToFile, Date defaultValue) {
		FileTime fileTime = null;
		try {
			// A missing file leaves fileTime null so defaultValue is returned with no warning
			// logged.
			if (pathToFile.toFile().exists()) {
				BasicFileAttributes attr = Files.readAttributes(pathToFile, BasicFileAttributes.class);
				fileTime = attr.creationTime();
			}
		}
		catch (IOException | UnsupportedOperationException | SecurityException e) {
			// The message mentions the current date, but the value returned is defaultValue, which
			// may be null.
			Rvlog.logger.warn("unable to get file time for " + pathToFile.toString() + ". using current date");
		}
		Date time  = RvUtil.defaultIfNull(fileTime, (ft) -> {return new Date(ft.toMillis());}, defaultValue);
		return time;
	}

    /**
     * Returns the Path without file modifying characters
     * @param fileName
     * @return 
     */
    @NotNull
    public static Path sanitizeForFile(@NotNull String fileName){
        return Paths.get(fileName
        .replaceAll("[\\\\/:*?\"<>|$%]", "")
        .trim());
    }
    
    /**
     * Simplify the name
     * @param fileName
     * @return 
     */
    @NotNull
    public static Path sanitizeForName(@NotNull String fileName){
        
        String result = sanitizeForFile(fileName).toString();
        
        // Whitespace runs become a single underscore before punctuation is stripped, e.g. "my
        // file.v2" gives "my_filev2".
        result = result.replaceAll("\\s+", "_");
        // Dots are removed too, so any extension is merged into the name.
        result = result.replaceAll("[,.@#&^+!~`{}\\[\\]]", "");
        
        return Paths.get(result);
    }

    public static Stream<String> getPathParts(Path p) {
        // Iterates name elements only; the root component is not included.
        return StreamSupport.stream(p.spliterator(), false).map(Path::toString);
    }

    /**
     * Converts Path to a string and replaces any backslash with the provided delimiter
     * @param path Path to convert
     * @param sDelim Delimiter to use instead of backslash
     * @return
     */
    public static String convertDelims(@NotNull Path path, @NotNull String sDelim) {
        // Only backslashes are replaced; forward slashes are kept as is.
        return path.toString().replace("\\", sDelim);
    }

    /**
     * Converts Path to a string and replaces any Windows backslash delimiter with Unix/Posix delimiters.
     * @param path Path to convert
     * @return
     */
    public static String convertDelimsUnix(@NotNull Path path) {
        return convertDelims(path, "/");
    }

    /**
     * Get list of all files at the provided Path.
     *
     * @param path Path to search
     * @return list of all files found at Path
     * @throws IOException File Error
     */
    public static List<String> getAllFilesIn(Path path) throws IOException {
        FileFinder finder = new FileFinder("*.*");
        // Files.walkFileTree follows the visitor's results; done() must run after the walk and
        // before the list is read.
        Files.walkFileTree(path, finder);
        finder.done();
        return finder.filenamelist;
    }
    
    public static List<File> listFiles(Path dir, Set<String> allowedExtensions) {
      try (Stream<Path> stream = Files.list(dir)) {
        return stream
          .filter(Files::isRegularFile)
          .filter(p -> allowedExtensions.contains(getExtensionString(p.toFile())))
          .map(Path:: toFile)
          .toList();
      } catch (IOException e) {
        Rvlog.errorf(e, "[listFiles] ");
        return List.of();
      }
    }

    /**
     * Fetches the OS temp working directory
     * @return temp directory path
     */
    public static Path getTempDir() {
        return Paths.get(System.getProperty("java.io.tmpdir"));
    }
    
    /**
     * Create a path of the folder, provided a name with extension to append
     * @param folderParent folder to hold the file
     * @param fileName path to append, including extension
     * @param extension extension to append, can be null if extension included in fileName
     * @return path representing the proposed filename to save to the folder
     */
    @Nullable
    public static Path buildFullFilePath(Path folderParent, @NotNull String fileName, IRvFileExt extension){
        if(RvUtil.isNullOrEmpty(fileName)) return null;
        if(extension != null) {
            // The dotted extension is always appended, even if fileName already ends with it.
            fileName = fileName.concat(extension.getDotExt());
        }

        if(folderParent != null) return folderParent.resolve(fileName);
        
        return Paths.get(fileName);
    }
        public static Path getRenamed(@Nullable Path pathOld, String sFileName) {
        if(pathOld == null) return null;
        // The old extension is looked up from the old file name and is forced onto the new name.
        IRvFileExt ext = IRvFileExt.find(pathOld.getFileName().toFile());
        // A path with no parent would throw here.
        return ext.ensureAppend(pathOld.getParent().resolve(sFileName), true);
    }

    public static boolean appendTextToFile(@NotNull Path path, @NotNull String sText, boolean bBackup) {
        boolean bSuccess = false;
        File file = path.toFile();
        if(!file.exists()) {
            Rvlog.logger.error(file + " does not exist for appending");
            return false;
        }

        try {
            // The backup is always overwritten (ensureBackupExists mode 0), so it holds the
            // content from just before this append.
            if(bBackup && ensureBackupExists(file) == null) return false;

            // getBytes() uses the platform default charset.
            Files.write(path, sText.getBytes(), StandardOpenOption.APPEND);

            bSuccess = true;
        } catch(Exception e) {
            Rvlog.logger.error(Rvlog.toString(e));
        }
        // The file is restored only when a backup was requested; without one a partial append
        // stays in place.
        if(!bSuccess && bBackup) {
            //try to restore from backup
            if(!restoreFromBackup(file)) {
                Rvlog.logger.error("Failed to restore from backup: " + file);
            }
        }

        return bSuccess;
    }

    /**
     * @param file a path that may be a file or a folder
     * @return null if null input, folder if folder, parent folder if file
     */
    @Nullable
    public static File getFolder(@Nullable File file) {
        if(file == null) return null;
        // Paths that do not exist are returned unchanged, as if they were folders.
        if(file.isFile()) return file.getParentFile();
        return file;
    }

    @NotNull
    public static Path createTempDirHolding(@Nullable Path subDir, float sizeInMB, String namePrefix) throws FileAlreadyExistsException {
        Path tempDirectory = createTempDir(subDir, namePrefix);
        // A fresh temp directory should hold nothing; any entry, or a failed creation, is reported
        // as FileAlreadyExistsException.
        if(tempDirectory == null || !isDirEmpty(tempDirectory)) {
            throw new FileAlreadyExistsException((tempDirectory == null ? "" : tempDirectory.toString()));
        }
        // A mebibyte, 1024 * 1024 = 1048576 bytes; the int product fits without overflow.
        long oneMeg = 1024 * 1024;
        long freeSpace = tempDirectory.toFile().getFreeSpace();
        // sizeInMB is a float, so the product is a float and large sizes are compared with float
        // precision; e.g. 1.5 MB needs more than 1572864 free bytes.
        if(freeSpace <= sizeInMB * oneMeg) {
            // Lack of disk space is signalled with OutOfMemoryError, an Error that callers
            // catching Exception will not intercept.
            throw new OutOfMemoryError("Insuficient disk space (" +  sizeInMB +"MB) to create folder: " + (tempDirectory == null ? "" : tempDirectory.toString()));
        }
        return tempDirectory;
    }
    
    @NotNull
    public static Path createTempDirHolding(@Nullable Path subDir, float sizeInMO) throws FileAlreadyExistsException {
        return createTempDirHolding(subDir, sizeInMO, "MySurvey");
    }
    
    /**
     * Return a Path representing a newly created empty folder in the OS Temp folder.
     * folder needs to support at least "sizeInMO" for next tasks
     * @param sizeInMO Size needed in MB
     * @return location in temp folder, guaranteed to be empty but may contain unknown parent path.
     * @throws FileAlreadyExistsException new folder not accessible
     */
    @NotNull
    public static Path createTempDirHolding(float sizeInMO) throws FileAlreadyExistsException {
        return createTempDirHolding((Path)null, sizeInMO);
    }
    
    @NotNull
    public static Path createTempDirHolding(@NotNull String subDir, float sizeInMO) throws FileAlreadyExistsException {
        return createTempDirHolding(Paths.get(subDir) , sizeInMO);
    }

    @Nullable
    private static final Path createTempDir(){
        return createTempDir(null);
    }
    
    @Nullable
    private static final Path createTempDir(@Nullable String namePrefix){
        return createTempDir(null, namePrefix);
    }
    
    /**
     * Return a Path representing a newly created folder in the OS Temp folder,
     * with {@code subDir} created inside it if provided.
     * Any problem will return null
     * @return location in temp folder, may contain unknown parent path.
     */
    @Nullable
    public static final Path createTempDir(@Nullable Path subDir, @Nullable String namePrefix){
        Path pathRootOutput ;
        try {
            // A null prefix is allowed by Files.createTempDirectory; the OS temp dir is the
            // parent.
            pathRootOutput = Files.createTempDirectory(namePrefix);
        } catch (Exception e) {
            Rvlog.logger.error("Failed to create temp folder: " + e.toString());
            return null;
        }
        if(subDir != null){
            // subDir is resolved against the new temp folder; an absolute subDir replaces it
            // entirely under Path.resolve rules.
            pathRootOutput = pathRootOutput.resolve(subDir);
            // Fails with null rather than returning a path that does not exist.
            if (!RvUtilFile.ensureFolderExists(pathRootOutput)) {
                return null;
            }
        }
        return pathRootOutput;
    }
    
    public static void deleteFileOrDirectory(File f){
            // Null or missing inputs are silently ignored.
            if ( f== null ||  !f.exists()){
                return;
            }

            if (f.isDirectory()) {
               try {
                    // Symbolic links in the tree are skipped, so the directory may survive;
                    // failure is reported through deleteDirNotSymLinks' log.
                    deleteDirNotSymLinks(f.toPath(), true);
                } catch ( Exception e) {
                    Rvlog.logger.error(RvUtil.concat("unable to delete directory ", f.getAbsolutePath()));
                }                
            } else {
                try {
                    deleteFile(f);
                } catch ( Exception e) {
                    Rvlog.logger.error(RvUtil.concat("unable to delete file ", f.getAbsolutePath()));
                }
            }
    }

    // Attrape "/" ou "\"
    public static String[] splitAsPath(String path) {
        if (RvUtil.isNullOrEmpty(path)) {
            return new String[0]; // Retourne un tableau vide pour éviter le null
        }

        return path.split("[\\\\/]"); // Regex pour "\" et "/"
    }

    public static String[] splitAsStrings(Path path) {

        if (RvUtil.isNullOrEmpty(path)) {
            return new String[0];
        }

        // getNameCount excludes the root, so "/a/b" yields ["a", "b"] and the root is dropped.
        String[] ret = new String[path.getNameCount()];
        int i = 0;

        for (Path part : path) {
            // Path iteration yields exactly getNameCount elements, so the array is filled
            // completely.
            ret[i++] = part.toString();
        }

        return ret;
    }

    /**
     * Get the file name of the parent folder from the provided path.
     * The parent folder is created if it does not exist.
     * @param path file path
     * @return file name of the parent folder if it exists or could be created, otherwise returns null
     */
    public static Path getParentFileName(Path path) {

        if (path == null) {
            return null;
        }

        final Path parent = path.getParent();
        // Creating the parent is a side effect of this getter; a relative single-name path has no
        // parent and yields null.
        if (parent != null && ensureFolderExists(parent)) {
            // For a root parent getFileName() returns null.
            return parent.getFileName();
        }
        return null;

    }
}
