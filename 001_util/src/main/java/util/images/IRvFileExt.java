package util.images;

import io.files.ExtensionFileFilter;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javafx.stage.FileChooser;

import org.apache.commons.io.FilenameUtils;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;

public interface IRvFileExt{

	/**
	 * Extension holder built from a file name or a bare extension; stored lowercase and without
	 * the dot.
	 */
	class RvFileExt implements IRvFileExt{
		/**
		 * Shared value for names without an extension; getDotExt is overridden so it yields ""
		 * instead of a lone ".".
		 */
		public static final RvFileExt EMPTY = new RvFileExt("") {
			@Override
			public String getDotExt() {
				return "";
			}
		};
		@NotNull private String m_extension;

		public RvFileExt(@NotNull File file) {
			this(file.getName());
		}

		/**
		 * A null argument becomes "*", which ensureAppend treats as a wildcard and leaves names
		 * unchanged. Only the text after the last dot is kept, so "a.tar.GZ" gives "gz" and "png"
		 * stays "png".
		 */
		public RvFileExt(@Nullable String sExt) {
			if(sExt==null) {
				m_extension = "*";
				return;
			}
			int i = sExt.lastIndexOf('.');
			if(i>=0)
				sExt = sExt.substring(i+1);
			m_extension = sExt.toLowerCase();
		}

		@Override @NotNull public String getExt() {
			return m_extension;
		}

		@Override @NotNull public String getDotExt() {
			return "."+m_extension;
		}

		@NotNull public String getFileName(String sFileBaseName){
			return ensureAppend(sFileBaseName, true);
		}

		@Override @NotNull public String toString(){
			return getDotExt();
		}

		/**
		 * Equal to any IRvFileExt with the same getExt text, so an RvFileExt("jpg") equals
		 * ImageFileExt.JPG; hashCode uses the same single field to stay consistent.
		 */
		@Override public boolean equals(@Nullable Object obj) {
			if(obj instanceof IRvFileExt){
				return getExt().equals(((IRvFileExt)obj).getExt());
			}
			return false;
		}
		@Override public int hashCode() {
			return Objects.hash(getExt());
		}

		/**adds dot extension in correct Dot-Notation (without removing any extensions)*/
		@NotNull public Path appendToPath(@NotNull Path path) {
			// "img" with extension png becomes the sibling "img.png"; an existing extension is
			// kept, so "a.jpg" becomes "a.jpg.png".
			return path.resolveSibling(path.getFileName()+getDotExt());
		}

		/**
		 * A name without an extension returns the shared EMPTY instance rather than a new object.
		 */
		@NotNull public static RvFileExt getExtension(@NotNull String sFileName) {
			String sExt = FilenameUtils.getExtension(sFileName);
			if(RvUtil.isNullOrEmpty(sExt))
				return EMPTY;
			return new RvFileExt(sExt);
		}

		/** @return the extension of the file name (if any) with Dot, e.g. ".png" etc */
		@NotNull public static RvFileExt getExtension(@NotNull Path path) {
			return getExtension(path.getFileName().toString());
		}

		/** @return the extension of the file name (if any) with Dot, e.g. ".png" etc */
		@NotNull public static RvFileExt getExtension(@NotNull File file) {
			return getExtension(file.getName());
		}

		/** @return the extensions of the given file extensions without Dot, e.g. "png" etc */
		@NotNull public static String[] getExts(Collection<RvFileExt> fileExts) {
			if(RvUtil.isNullOrEmpty(fileExts))
				return new String[0];
			return fileExts.stream().map(RvFileExt::getExt).toArray(String[]::new);
		}

	}

	@NotNull String getExt();
	@NotNull String getDotExt();

	/**
	 * UNKNOWN carries the literal extension "nil", while NONE has an empty extension and a null
	 * legacy filter.
	 */
	@NotNull IRvFileExt UNKNOWN = new RvFileExt("nil");
	@NotNull IRvFileExt NONE = new IRvFileExt() {
		@Override public ExtensionFileFilter getFileNameExtFilter() { return null; }
		@Override public String getExt() { return ""; }
		@Override public String getDotExt() { return ""; }
		@Override public String toString() {return "IRvFileExt.NONE";}
	};

	@Deprecated
	@NotNull static IRvFileExt find(String fileName) {
		ImageFileExt ie = ImageFileExt.find(fileName);
		if(ie!=ImageFileExt.UNKNOWN)
			return ie;
		String extension = FilenameUtils.getExtension(fileName);
		if(RvUtil.isNullOrEmpty(extension))
			return NONE;
		return new RvFileExt(extension);
	}

	default boolean isFileExtension(@Nullable File f) {
		if(f!=null && isFileExtension(f.getName()))
			return true;
		return false;
	}

	default boolean isFileExtension(@Nullable Path f) {
		if(f!=null && f.getFileName()!=null && isFileExtension(f.getFileName().toString()))
			return true;
		return false;
	}

	default boolean isFileExtension(@Nullable String file) {
		if(file==null)return false;
		// Comparison ignores case and only looks at the last extension, so "x.PNG" matches png but
		// "x.png.bak" does not.
		return FilenameUtils.getExtension(file).equalsIgnoreCase(getExt());
	}

	default boolean equalsExt(@Nullable IRvFileExt other) {
		if(other==null)
			return false;
		return getExt().equals(other.getExt());
	}

	/**@return all files found in this folder with this {@link #getExt() extension}*/
	@NotNull default File[] filesIn(Path folder) {
		List<File> files = RvUtilFile.findFilesByExt(folder, this, true);
		if(files==null)return new File[0];
		return files.toArray(File[]::new);
	}
	/**@return all paths found in this folder with this {@link #getExt() extension}*/
	@NotNull default Path[] pathsIn(Path folder) {
		List<Path> files = RvUtilFile.findPathsByExt(folder, this, true);
		if(files==null)return new Path[0];
		return files.toArray(Path[]::new);
	}

	/** finds the extension of a file
	 * @return {@link #NONE} if the file has no extension */
	@NotNull static IRvFileExt find(File file) {return find(file.getName());}
	/** finds the extension of a file
	 * @return {@link #NONE} if the file has no extension */
	@NotNull static IRvFileExt find(Path file) {return find(file.toString());}

	/**wraps certain extensions (image/jpg -> myj, image/png -> myg) with a decryption/decompression wrapper, else directly returns the input stream.
	@return the wrapped stream, or the input stream itself if no wrapper is needed */
	@NotNull default InputStream wrap(@NotNull InputStream in) {return in;}

	@Deprecated @NotNull default ExtensionFileFilter getFileNameExtFilter() {
		return new ExtensionFileFilter(getExt().toUpperCase()+" files (*"+getDotExt()+')', this);
	}

	default FileChooser.ExtensionFilter getFileExtFilter() {
		return getFileExtFilter(null);
	}

	@NotNull default FileChooser.ExtensionFilter getFileExtFilter(@Nullable RvTranslation tr) {
		final String sDesc;
		if(RvUtil.isNullOrEmpty(tr))
			sDesc = getExt().toUpperCase()+" files";
		else
			sDesc = tr.toString();
		// Produces, for png, the description "PNG files (*.png)" and the pattern "*.png".
		return new FileChooser.ExtensionFilter(String.format("%s (*.%s)", sDesc, getExt()), String.format("*.%s", getExt()));
	}

	/**
	 * Splits on ";" so "jpg;.png" yields jpg and png; an empty segment yields an empty extension.
	 */
	@NotNull static RvFileExt[] getArray(@NotNull String sExts) {
		String[] vExtS = sExts.split(";");
		RvFileExt[] vExt = new RvFileExt[vExtS.length];
		for (int i = 0; i < vExt.length; i++)
			vExt[i] = new RvFileExt(vExtS[i]);
		return vExt;
	}

	/**
	 * returns a duplicate of the input file including the right extension (if not yet present).
	 * If bClean is set, any extension that the file has already will be removed */
	@NotNull @NoDiscard default File ensureAppend(@NotNull File file, boolean bClean) {
		// A null name is returned unchanged, so the original File is kept.
		final String sFileName = ensureAppend(file.getName(), bClean);
		if(sFileName==null)
			return file;
		return new File(file.getParentFile(), sFileName);
	}

	/** returns a duplicate of the input path including the right extension */
	@Nullable @NoDiscard default Path ensureAppend(@NotNull Path path, boolean bClean) {
		if(path==null)
			return null;
		final String sFileName = ensureAppend(path.getFileName().toString(), bClean);
		final Path parent = path.getParent();
		return parent==null ? Paths.get(sFileName) : parent.resolve(sFileName);
	}

	/**@param bClean - true if any extension (also unrelated ones) will be removed */
	@NoDiscard default String ensureAppend(@Nullable String fileName, boolean bClean) {
		if(getExt()==null || "*".equals(getExt()) || fileName==null || isFileExtension(fileName))
			return fileName;
		final String sBaseName = bClean ? FilenameUtils.removeExtension(fileName) : fileName; //remove dot or anything after that on the extension Name
		return sBaseName+getDotExt();
	}

	@NoDiscard default Path pathWithExt(@Nullable String filePath) {
		return RvUtilFile.getPath(ensureAppend(filePath, false));
	}

	/**returns null if the given file is null. If the given file has no extension (no dot in its name), the default extension will be appended*/
	@NoDiscard @Nullable default File appendDefaultIfNone(@Nullable File file) {
		if(file==null) return null;
		// Any dot counts as an existing extension, even one that differs from this one.
		if(file.getName().contains(".")) return file;
		return ensureAppend(file, false);
	}

	/**returns null if the given file is null. If the given file has no extension (no dot in its name), the default extension will be appended*/
	@NoDiscard @Nullable default String appendDefaultIfNone(@Nullable String sFileName) {
		if(RvUtil.isNullOrEmpty(sFileName)) return null;
		if(sFileName.contains(".")) return sFileName;
		return ensureAppend(sFileName, false);
	}

	@NoDiscard static String removeExt(@Nullable String s) {
		// NONE has an empty extension, so a name with an extension is reduced to the name without
		// its extension plus "", which removes the extension. A name with no extension already matches the empty
		// extension and is returned unchanged.
		return IRvFileExt.NONE.ensureAppend(s, true);
	}

	@NoDiscard static File removeExt(@NotNull File f) {
		return IRvFileExt.NONE.ensureAppend(f, true);
	}

	@NoDiscard static Path removeExt(@NotNull Path p) {
		return IRvFileExt.NONE.ensureAppend(p, true);
	}

	default boolean isEmpty() {
		return getExt().isEmpty();
	}

	/**@return a Path predicate to filter any Path-collections for this FileExtension */
	default Predicate<? super Path> asPathPredicate() {
		return this::isFileExtension;
	}

}
