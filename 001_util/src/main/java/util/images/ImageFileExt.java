package util.images;

import io.files.ExtensionFileFilter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.apache.commons.io.FilenameUtils;

import rv3D.NotNull;
import rv3D.Nullable;

/** an enumeration of extensions that describe special image file types (*.ext) <br>
 * Some types (myj, myg) are crypted versions of a base type (jpg, png) whose
 * header is replaced when reading them through {@link #wrap(InputStream)}. */
public enum ImageFileExt implements IRvFileExt {

	/** jpeg image files */
	JPG ("jpg", 3),
	/** portable network graphics image files */
	PNG ("png", 2),
	/** self encrypted image file as derived from jpg files */
	MYJ("myj", 1, JPG, RvUtilImage.beginJPG),
	/** self encrypted image file as derived from png files */
	MYG("myg", 0, PNG, RvUtilImage.beginPNG),
	/** Graphics Interchange format image files */
	GIF ("gif", 4),
	/** Unknown or any file type that has no extension */
	UNKNOWN("", -1),
	;

	@NotNull private final String m_sExt;
	@Nullable private final ImageFileExt m_base;
	@Nullable private final byte[] m_header;

	private byte m_binType;
	private ImageFileExt m_cryptedVersion;

	/** bit representation of this file type */
	public byte getBinType() {return m_binType;}

	@Override public String getExt() {return m_sExt;}

	@Override public String getDotExt() {return '.'+m_sExt;}

	@Override public String toString(){return getDotExt();}

	ImageFileExt(String sExt, int binType) {this(sExt, binType, null, null);}

	ImageFileExt(@NotNull String sExt, int binType, @Nullable ImageFileExt base, @Nullable byte[] header) {
		// Accepts -1..6, which keeps 1<<binType within the byte range. With -1, Java masks the
		// shift count to 31, so the byte becomes 0.
		if(binType<-1 || binType>=7)
			throw new IllegalArgumentException("Extensions can only be 0 to 6");
		this.m_sExt  = sExt.toLowerCase();
		this.m_binType = (byte)(1<<binType);
		m_base = base;
		m_header = header;
		// The base constant must be declared before the crypted one so that m_base is already
		// constructed when its crypted link is set.
		if(isCrypted())
			m_base.m_cryptedVersion=this;
	}

	@Override public ExtensionFileFilter getFileNameExtFilter() {
		return new ExtensionFileFilter(getExt().toUpperCase() + " Image (*" + getDotExt() + ')', this);
	}

	/**finds the extension of a file (extension list defined in this class)
	 * @return {@link #UNKNOWN} for unknown extension */
	@NotNull
	public static ImageFileExt find(String fileNameOrPath) {
		final String sExt = FilenameUtils.getExtension(fileNameOrPath);
		// An empty extension matches UNKNOWN, because its extension is "".
		for (ImageFileExt ext : values()) {
			if (ext.getExt().equalsIgnoreCase(sExt))
				return ext;
		}
		return UNKNOWN;
	}

	/**finds the extension of a file (extension list defined in this class)
	 * @return {@link #UNKNOWN} for unknown extension */
	@NotNull public static ImageFileExt find(@NotNull File file) {
		return find(file.getName());
	}

	/**finds the extension of a file (extension list defined in this class)
	 * @return {@link #UNKNOWN} for unknown extension */
	@NotNull public static ImageFileExt find(@NotNull Path file) {
		return find(file.toFile());
	}

	/**finds the extension with the given bit representation
	 * @return {@link #UNKNOWN} if none matches */
	public static ImageFileExt find(int iBinType) {
		for (ImageFileExt ext : values()) {
			if (ext.getBinType()==iBinType)
				return ext;
		}
		return UNKNOWN;
	}

	/** @return true if this is a crypted format with a base format and a replacement header */
	public boolean isCrypted() {
		if(m_base==null || m_header == null)
			return false;
		return true;
	}

	/**wraps certain extensions (image/jpg -> myj, image/png -> myg) with a decryption/decompression wrapper, else only buffers the input stream.
	@return the buffered, possibly wrapped stream */
	@Override @NotNull public BufferedInputStream wrap(@NotNull InputStream in) {
		// Both branches buffer 4194304 bytes (4 MiB). Crypted types first replace the stream
		// header with m_header.
		if(isCrypted())
			return new BufferedInputStream(
					new RvUtilImage.ReplacedInputStream(in, m_header),
					4194304);
		else
			return new BufferedInputStream(in, 4194304);
	}

	/**
	 * @return the extension of the base file (e.g. jpg if this myj) or this
	 *         (jpg->jpg)
	 */
	public String baseExtensionName() {
		return base().m_sExt;
	}

	/**
	 * @return the extension of the crypted file (e.g. myj if this jpg) or this
	 *         (myj->myj)
	 */
	public String cryptedExtensionName() {
		return crypted().m_sExt;
	}

	/** the byte representation of this file format */
	public byte byteType() {
		return m_binType;
	}

	/**
	 * @return the base format of this file format (i.e. return jpg if this is myj
	 *         and return png if this is myg) or this
	 */
	public ImageFileExt base() {
		return m_base != null ? m_base : this;
	}

	/**
	 * @return the crypted version of this file format (i.e. return myj if this is
	 *         jpg and return myg if this is png) or this
	 */
	public ImageFileExt crypted() {
		return m_cryptedVersion != null ? m_cryptedVersion : this;
	}

	/**
	 * @return true if this format has no separate crypted version
	 *         (i.e. it is myj, myg or a format without crypted version)
	 */
	public boolean isObfuscated() {
		// This is true for MYJ, MYG, GIF and UNKNOWN, since only JPG and PNG have a crypted
		// version.
		if (crypted() == this)
			return true;
		return false;
	}

	/**@return an images extension with a definition from any IRvExt
	 * @return {@link ImageFileExt#UNKNOWN} if nothing equals 
	 * */
	@NotNull public static ImageFileExt find(@Nullable IRvFileExt ext){
		if(ext instanceof ImageFileExt)
			return (ImageFileExt) ext;
		if(ext!=null)
			for (ImageFileExt e : values())
				if (ext.equalsExt(e))
					return e;
		return UNKNOWN;
	}

	/** all image file type extensions in here */
	public static final ImageFileExt[] ALL_IMAGE_TYPES = Stream.of(values()).filter(e->!e.getExt().isEmpty()).toArray(ImageFileExt[]::new);
	public static final ImageFileExt[] JPG_IMAGE_TYPES = new ImageFileExt[] { JPG, MYJ };
	public static final ImageFileExt[] PNG_IMAGE_TYPES = new ImageFileExt[] { PNG, MYG };
	public static final ImageFileExt[] LOC_IMAGE_TYPES = new ImageFileExt[] { JPG, PNG, MYJ, MYG };
}
