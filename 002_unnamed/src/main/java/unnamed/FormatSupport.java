package unnamed;

/** The program's own (native) file formats, MSZ and VSZ (as 001 io.util.RvUtilFormat.isNative). */
final class FormatSupport {

	private FormatSupport() {
	}

	/** Whether the file type is that of a native format. */
	static boolean isImportable(FileExtension type) {
		return ExportFormat.MSZ.matches(type) || ExportFormat.MSZ2.matches(type) || ExportFormat.VSZ.matches(type);
	}

	/** Whether the format is native. */
	static boolean needsCorrection(ImportCapabilities format) {
		return format == ExportFormat.MSZ || format == ExportFormat.VSZ;
	}
}
