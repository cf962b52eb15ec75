package unnamed;

import java.io.File;

import io.rvm.RvLoaderRVM;
import io.util.RvUtilFormat;
import util.images.IRvFileExt.RvFileExt;

/**
 * The file formats of groups, each with its name and file extensions.
 */
public enum ExportFormat implements ImportCapabilities {
	VSZ("VSZ", RvUtilFormat.EXT_VSZ),
	MSZ("MSZ", RvUtilFormat.EXT_MSZ),
	MSZ2("MSZ 2", RvUtilFormat.EXT_MSZNEXT, RvUtilFormat.EXT_MSZ2),
	OBJ("OBJ", RvUtilFormat.EXT_OBJ),
	XML("XML", RvUtilFormat.EXT_XML),
	CSV("CSV", RvUtilFormat.EXT_CSV),
	EDF_DIPDE("EDF DIPDE", RvUtilFormat.EXT_TEXT),
	RVM("RVM", RvUtilFormat.EXT_RVM, RvUtilFormat.EXT_RVMA),
	DATAL("DATAL", RvUtilFormat.EXT_DATAL),
	ATT("ATT", RvUtilFormat.EXT_ATT);

	private final String label;
	private final RvFileExt[] extensions;

	ExportFormat(String label, RvFileExt... extensions) {
		this.label = label;
		this.extensions = extensions;
	}

	/**
	 * Whether the file's extension is one of this format's.
	 */
	public boolean matches(File file) {
		return file != null && matches(FileExtension.of(file.getName()));
	}

	/**
	 * Whether the file type is one of this format's.
	 */
	public boolean matches(FileExtension type) {
		if (type == null) {
			return false;
		}
		for (RvFileExt ext : extensions) {
			if (type.equals(new NameFilter(ext.getExt()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only RVM files may give their own coordinate system.
	 */
	@Override
	public boolean supportsRecall(File file) {
		return this == RVM && RvLoaderRVM.hasInternalCS(file);
	}

	/** The main file type of the format: that of its first extension. */
	@Override
	public NameFilter getType() {
		return new NameFilter(extensions[0].getExt());
	}

	@Override
	public String toString() {
		return label;
	}
}
