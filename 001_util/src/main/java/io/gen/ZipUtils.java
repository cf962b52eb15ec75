package io.gen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;

public class ZipUtils {
	private ZipUtils() {
	};

	/**
	 * Compress a folder into a zip file placed next to it, named after the folder
	 * with the given extension
	 * 
	 * @param comments
	 *            OPTIONAL
	 * @return true if zip successfully created
	 */
	public static boolean zipFolder(@NotNull Path pathSourceFolder, @Nullable String comments,
			@NotNull IRvFileExt ext, boolean bVerbose) {
		// The archive path is derived from the folder path by the extension object, so the archive
		// lands next to the folder.
		Path zipFile = ext.ensureAppend(pathSourceFolder, false);
		return zipFolder(pathSourceFolder, comments, zipFile, bVerbose);
	}

	/**
	 * Compress a folder into the given zip file
	 * 
	 * @param comments
	 *            OPTIONAL
	 * @return true if zip successfully created
	 */
	public static boolean zipFolder(@NotNull Path pathSrc, @Nullable String comments, @NotNull Path fileOutZip, boolean bVerbose) {
		try {
			// A missing source folder returns false without creating an archive; any other failure
			// is logged and also returns false.
			if (!pathSrc.toFile().exists()) {
				return false;
			}
			List<String> vFiles = RvUtilFile.getAllFilesIn(pathSrc);
			zipFiles(pathSrc, comments, fileOutZip, vFiles, bVerbose);
		} catch (Exception ex) {
			Rvlog.logger.error("error while saving file {} \n {}", pathSrc, ex.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Compress the given files in a zip file and save it on the disk
	 * 
	 * @param pathSrc     sub path from the filename
	 * @param comments    OPTIONAL (can be null)
	 * @param fileOutZip  The archive file to write
	 * @param vFiles      List of files(absolute path)
	 * @param bVerbose
	 * @throws IOException Throws IOException
	 */
	public static void zipFiles(@NotNull Path pathSrc, @Nullable String comments, @NotNull Path fileOutZip,
			@NotNull List<String> vFiles, boolean bVerbose) throws IOException {

		// A null file list returns without creating or truncating the output archive.
		if (vFiles == null) {
			return;
		}

		// create ZipOutputStream to write compressed data to zip file
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fileOutZip.toFile()))) {

			if (bVerbose) {
				Rvlog.logger.info("Started packing file: {}", fileOutZip);
			}
			// add comment
			if (!RvUtil.isNullOrEmpty(comments)) {
				zos.setComment(comments);
			}
			zipFilesStream(pathSrc, vFiles, zos, bVerbose);
			if (bVerbose) {
				Rvlog.logger.info("Succesfully packed {}", fileOutZip);
			}
		}
	}

	/**
	 * Compress the given files in a zip output stream
	 * 
	 * @param pathSrc   sub path from the filename
	 * @param vFiles    List of files (absolute path)
	 * @param zos       Output stream of the archive file
	 * @param bVerbose  
	 * @throws IOException Throws IOException
	 */
	public static void zipFilesStream(Path pathSrc, List<String> vFiles, ZipOutputStream zos, boolean bVerbose) throws IOException {
		byte[] buffer = new byte[2048];
		for (String filename : vFiles) {
			// Entry names are paths relative to pathSrc, so the files should lie under it.
			Path pathRelative = pathSrc.relativize(Paths.get(filename));

			// An empty relative path, as for pathSrc itself, produces no entry.
			if (!RvUtil.isNullOrEmpty(pathRelative)) {

				// Zip entry names use forward slashes whatever the platform separator is.
				String sPathRel = RvUtilFile.convertDelimsUnix(pathRelative);

				if (bVerbose) {
					Rvlog.logger.info("  File Added : {}", sPathRel);
				}
				ZipEntry ze = new ZipEntry(sPathRel);
				zos.putNextEntry(ze);
				// read the file and write to ZipOutputStream
				try (InputStream in = new FileInputStream(filename)) {
					int len;
					// The loop stops on 0 as well as -1, which is harmless for file streams.
					while ((len = in.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}
				}
			}
		}
	}

	/**
	 * Read comments of a given zip file
	 * 
	 * @param zipFileName
	 * @return String, empty if file unreadable
	 */
	public static String getZipFileComments(String zipFileName) {
		return getZipFileComments(new File(zipFileName));

	}

	/**
	 * Read comments of a given zip file
	 * 
	 * @param zipFile
	 * @return String, empty if file unreadable
	 */
	public static String getZipFileComments(File zipFile) {
		// Returns null when the archive has no comment, and an empty string only when the archive
		// cannot be read.
		try (ZipFile zfile = new ZipFile(zipFile)) {
			String comment = zfile.getComment();
			return comment;
		} catch (Exception ex) {
			Rvlog.logger.error("error while reading file " + zipFile + "\n" + ex.getMessage());
			return "";
		}

	}

	/**
	 * Unzip a stream in a folder
	 * 
	 * @param in
	 * @param outfolder
	 * @return
	 * @throws IOException
	 */
	public static Boolean unzipStream(InputStream in, Path outfolder) throws IOException {
		// create output directory if not exists
		if (!outfolder.toFile().exists()) {
			outfolder.toFile().mkdirs();
		}

		ZipInputStream zis = new ZipInputStream(in);

		// get the zipped file list entry
		byte[] buffer = new byte[1024];
		// Containment is checked against the normalized absolute root, so relative outfolder
		// values and ".." segments compare correctly.
		Path outRoot = outfolder.toAbsolutePath().normalize();
		ZipEntry ze = zis.getNextEntry();
		while (ze != null) {
			String fileName = ze.getName();
			File newFile = null;

			// reject entries that resolve outside the output folder
			Path newPath = outRoot.resolve(fileName).normalize();
			// An entry escaping the root aborts the whole extraction; files extracted before it
			// remain on disk.
			if (!newPath.startsWith(outRoot)) {
				throw new IOException("Entry is outside of the target dir: " + fileName);
			}
			newFile = outfolder.resolve(fileName).toFile();
			String parentStr = newFile.getParent();
			// Parent directories are created first, because archives may list files before their
			// folders or omit folder entries.
			new File(parentStr).mkdirs();

			if (!ze.isDirectory()) {

				FileOutputStream fos = new FileOutputStream(newFile);
				int len;
				// ZipInputStream.read returns -1 at the end of the current entry, which ends the
				// copy for this entry only.
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}

				fos.close();
			} else {
				newFile.mkdirs();
			}
			ze = zis.getNextEntry();
		}
		// Streams are not closed if an exception occurs inside the loop.
		zis.closeEntry();
		zis.close();
		return true;
	}

	/**
	 * Unzip a zip file to a folder
	 * 
	 * @param destinationFolder        Folder in which to extract the zip file
	 * @param createFolderfromFileName if true, creates a folder from the file name and
	 *                                 extract into it
	 */
	public static Boolean unzipFile(File zipFile, Path destinationFolder, boolean createFolderfromFileName) {
		try {
			if (createFolderfromFileName) {
				String filenameshort = IRvFileExt.removeExt(zipFile.getName());
				destinationFolder = destinationFolder.resolve(filenameshort);
			}
			// Extraction is refused unless the destination can be made empty, so existing content
			// is never merged with archive content.
			if (!RvUtilFile.ensureEmptyDirectory(destinationFolder, false)) {
				throw new FileAlreadyExistsException(destinationFolder.toString());
			}

			// The file stream passed here is closed by unzipStream on success.
			return unzipStream(new FileInputStream(zipFile), destinationFolder);

		} catch (Exception e) {

			Rvlog.logger.error("Error while unziping file : " + zipFile + " in folder " + destinationFolder);
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * Test if a zip file contains a file inside the ATTACHEDFILES folder
	 * 
	 * @param fname
	 * @return
	 * @throws IOException
	 */
	public static Boolean isZipContainingAttachedFiles(String fname) throws IOException {

		InputStream in = new FileInputStream(fname);

		ZipInputStream zis = new ZipInputStream(in);

		boolean containsFileInsideAttachedFilesFolder = false;
		// The result reflects the most recently seen file entry, and the loop stops at the first
		// file under ATTACHEDFILES.
		ZipEntry ze = zis.getNextEntry();
		while (ze != null) {
			if (!ze.isDirectory()) {
				String fileName = ze.getName();
				// A prefix match, so a name such as "ATTACHEDFILESX/a" also counts.
				if (fileName.startsWith("ATTACHEDFILES")) {
					containsFileInsideAttachedFilesFolder = true;
				} else {
					containsFileInsideAttachedFilesFolder = false;
				}
			}
			if (containsFileInsideAttachedFilesFolder) {
				break;
			}
			ze = zis.getNextEntry();
		}

		zis.closeEntry();
		zis.close();
		return containsFileInsideAttachedFilesFolder;
	}

	/**
	 * Extract file stream from a compressed file and copy it in a target file.
	 * Creates all necessary subfolder and main root folder
	 * 
	 * @param targetPath Path where the file is copied. Delimiters doesn't matter,
	 *                   will be transformed in system delims automatically
	 * @param sourcePath Path to the compressed file. Delimiters doesn't matter,
	 *                   will be transformed in system delims automatically
	 * @return
	 */
	public static boolean unzipTo(Path targetPath, Path sourcePath) {
		try (InputStream input = new FileInputStream(sourcePath.toFile())) {
			unzipTo(targetPath, input);
			return true;
		} catch (FileNotFoundException e) {
			Rvlog.logger.error("could not unzip " + sourcePath + " : file doesn't exist.");
		} catch (IOException e) {
			Rvlog.logger.error("problem while unzipping " + sourcePath + " :");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return false;
	}

	/**
	 * Unzip an inputstream and copies it into an target directory
	 * 
	 * @param targetPath
	 * @param input
	 * @throws IOException
	 */
	public static void unzipTo(Path targetPath, InputStream input) throws IOException {
		try (ZipInputStream zis = new ZipInputStream(input)) {

			Path targetRoot = targetPath.toAbsolutePath().normalize();
			ZipEntry ze = zis.getNextEntry();
			while (ze != null) {
				String entryName = ze.getName();
				// reject entries that resolve outside the target directory
				if (!targetRoot.resolve(entryName).normalize().startsWith(targetRoot)) {
					throw new IOException("Entry is outside of the target dir: " + entryName);
				}
				Path destPath = targetPath.resolve(entryName);

				boolean isDirectory = ze.isDirectory();

				if (isDirectory) {
					// Existing directories are left as they are; only missing ones are created.
					if (!destPath.toFile().exists() && !RvUtilFile.ensureEmptyDirectory(destPath, false)) {
						Rvlog.logger.error(destPath + " could not be emptied while unzipping!");
					}
				} else {
					File file = destPath.toFile();
					// Each file is reset before writing; a failure on one file is logged and
					// extraction continues with the next entry.
					RvUtilFile.ensureEmptyFile(file);
					try {
						try (FileOutputStream fileOutputStream = new FileOutputStream(file, false)) {
							// The copy ends at the entry boundary, so the zip stream stays
							// positioned for getNextEntry.
							IOUtils.copy(zis, fileOutputStream);
						}
					} catch (Exception e) {
						Rvlog.logger.error(Rvlog.toString(e));
					}
				}

				ze = zis.getNextEntry();
			}
		}
	}

	/**
	 * Extract a single file from a zip file and write it to the output file.
	 * 
	 * @param pathZip      zip file
	 * @param pathInternal path inside zip file (can only be a file, not a
	 *                     folder)
	 * @param outputFile   write path
	 * @return true if successful
	 */
	public static boolean extractFileFromZip(@NotNull Path pathZip, @NotNull Path pathInternal,
			@NotNull Path outputFile) {
		try (FileSystem fileSystem = FileSystems.newFileSystem(pathZip);) {

			Path source = fileSystem.getPath(pathInternal.toString());
			// Files.copy fails if outputFile already exists; this and any other failure return
			// false.
			Files.copy(source, outputFile);
			return true;
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * @param pathInternal path inside zip AFTER extraction
	 * @param zf
	 * @return ZipEntry if entry was found, otherwise null
	 */
	@Nullable
	public static ZipEntry getZipEntry(@NotNull Path pathInternal, ZipFile zf) {
		// Tries the path with platform separators first, then with Unix separators as stored in
		// zip entries.
		ZipEntry ze = zf.getEntry(pathInternal.toString());
		if (ze != null) {
			return ze;
		} else {
			String pathUnixDelims = RvUtilFile.convertDelimsUnix(pathInternal);
			return zf.getEntry(pathUnixDelims);
		}
	}

	public static Enumeration<? extends ZipEntry> getZipEntries(Path pathZip) {
		try {
			// The ZipFile stays open so the enumeration remains valid, and it is never closed
			// here. Null is returned on failure.
			ZipFile zf = new ZipFile(pathZip.toFile());
			Enumeration<? extends ZipEntry> entries = zf.entries();
			return entries;
		} catch (Exception e) {
			System.out.println(e);
			return null;

		}
	}

}
