package unnamed;

import java.io.File;
import java.util.function.Consumer;

import tuples.Matrices.Mat4d;

/**
 * One file to import (or to download into the project): the file, the context it was asked from and
 * the options of the import, its progress and status, and the report it leaves.
 */
public class FileTransfer {

	/** A text shown for the transfer: its status line or its report. */
	public static class Status {
		private String text = "";

		public void setText(String text) {
			this.text = text == null ? "" : text;
		}

		public void setMessage(String message) {
			setText(message);
		}

		public void setLocalizedText(LocalizedMessage message) {
			setText(message == null ? null : message.toString());
		}

		public String getText() {
			return text;
		}

		/** The messages of the given level (see {@link Severity#getLevel}), in the order logged. */
		private final java.util.Map<String, java.util.List<String>> messages = new java.util.concurrent.ConcurrentHashMap<>();

		public void addMessage(String level, String message) {
			messages.computeIfAbsent(level, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(message);
		}

		public java.util.List<String> getMessages(String level) {
			return messages.getOrDefault(level, java.util.List.of());
		}
	}

	/** The open options of the transfer, with what its file format allows. */
	public class Options implements ImportCapabilities {
		public boolean isEnabled() {
			return openOptions[0];
		}

		@Override
		public boolean supportsUnits() {
			ImportCapabilities format = getFormat();
			return format == null || format.supportsUnits();
		}

		@Override
		public boolean supportsRecall(File f) {
			ImportCapabilities format = getFormat();
			return format != null && format.supportsRecall(f);
		}

		@Override
		public boolean supportsOverwrite() {
			ImportCapabilities format = getFormat();
			return format == null || format.supportsOverwrite();
		}
	}

	private final Object context;
	private final File file;
	private final Status status = new Status();
	private final Status report = new Status();
	private final boolean[] openOptions = new boolean[3];
	private final boolean[] mirror = new boolean[3];
	private Cache cache;
	private Cache rootFolder;
	private QueueRunner runner;
	private Consumer<Float> progressListener;
	private Mat4d transform;
	private Boolean objectMode;
	private int progress;
	private int depth;
	private int fixedCount;
	private int removedCount;
	private int index;
	private boolean showDialog = true;
	private boolean showProgress = true;
	private boolean center;
	private boolean merge;
	private boolean flatten;
	private boolean triangulate;
	private boolean smooth;
	private boolean logging = true;
	private boolean overwrite;
	private boolean caseSensitive;
	private boolean caseMismatch;
	private boolean archive;
	private boolean recursive;
	private boolean keepStructure;
	private boolean validate;
	private boolean compress;
	private boolean silent;
	private boolean async;
	private boolean dryRun;
	private boolean debug;
	private boolean skipRecall;
	private boolean recall;
	private boolean importGeometry = true;
	private boolean importProperties = true;

	/** A transfer of the file, asked from the context (the settings or the dialog's context). */
	public FileTransfer(Object context, File file) {
		this.context = context;
		this.file = file;
	}

	/** Whether the file has a known format, so that the import defaults apply. */
	public static boolean supportsDefaults(File file) {
		for (ExportFormat format : ExportFormat.values()) {
			if (format.matches(file)) {
				return true;
			}
		}
		return false;
	}

	public File getFile() {
		return file;
	}

	public Object getContext() {
		return context;
	}

	/** The format of the file, from its extension; null when unknown. */
	public ImportCapabilities getFormat() {
		for (ExportFormat format : ExportFormat.values()) {
			if (format.matches(file)) {
				return format;
			}
		}
		return null;
	}

	public Options getOptions() {
		return new Options();
	}

	/** Where the file is read from. */
	public File getSource() {
		return file;
	}

	/** Where the result goes: the folder of the file. */
	public File getTarget() {
		return file.getAbsoluteFile().getParentFile();
	}

	public String getDescription() {
		return file.getName();
	}

	/** Reads the file into a document. */
	public ProjectDocument read() throws ImportException {
		if (file == null || !file.isFile()) {
			throw new ImportException(String.valueOf(file));
		}
		return ProjectDocument.open(file.toPath());
	}

	public void attach(QueueRunner runner) {
		this.runner = runner;
	}

	public Status getStatus() {
		return status;
	}

	public Status getReport() {
		return report;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		if (progressListener != null) {
			progressListener.accept(progress / 100f);
		}
	}

	public int getProgress() {
		return progress;
	}

	public void setProgressListener(Consumer<Float> listener) {
		this.progressListener = listener;
	}

	public int getFixedCount() {
		return fixedCount;
	}

	public int getRemovedCount() {
		return removedCount;
	}

	public int getDepth() {
		return depth;
	}

	public int getIndex() {
		return index;
	}

	public Cache getCache() {
		return cache;
	}

	public void setCache(Cache cache) {
		this.cache = cache;
	}

	public void setTransform(Mat4d transform) {
		this.transform = transform;
	}

	public Mat4d getTransform() {
		return transform;
	}

	public void setObjectMode(Boolean objectMode) {
		this.objectMode = objectMode;
	}

	public void setOpenOptions(boolean a, boolean b, boolean c) {
		openOptions[0] = a;
		openOptions[1] = b;
		openOptions[2] = c;
	}

	public void setOptions(boolean a, boolean b, boolean c) {
		setOpenOptions(a, b, c);
	}

	public void setMirror(boolean x, boolean y, boolean z) {
		mirror[0] = x;
		mirror[1] = y;
		mirror[2] = z;
	}

	public void setShowDialog(boolean v) { showDialog = v; }
	public void setShowProgress(boolean v) { showProgress = v; }
	public void setCenter(boolean v) { center = v; }
	public void setMerge(boolean v) { merge = v; }
	public void setFlatten(boolean v) { flatten = v; }
	public void setTriangulate(boolean v) { triangulate = v; }
	public void setSmooth(boolean v) { smooth = v; }
	public void setLogging(boolean v) { logging = v; }
	public void setOverwrite(boolean v) { overwrite = v; }
	public void setCaseSensitive(boolean v) { caseSensitive = v; }
	public void setCaseMismatch(boolean v) { caseMismatch = v; }
	public void setArchive(boolean v) { archive = v; }
	public void setRecursive(boolean v) { recursive = v; }
	public void setKeepStructure(boolean v) { keepStructure = v; }
	public void setValidate(boolean v) { validate = v; }
	public void setCompress(boolean v) { compress = v; }
	public void setSilent(boolean v) { silent = v; }
	public void setAsync(boolean v) { async = v; }
	public void setDryRun(boolean v) { dryRun = v; }
	public void setDebug(boolean v) { debug = v; }
	public void setSkipRecall(boolean v) { skipRecall = v; }
	public void setRecall(boolean v) { recall = v; }
	public void setImportGeometry(boolean v) { importGeometry = v; }
	public void setImportProperties(boolean v) { importProperties = v; }

	public boolean isSilent() { return silent; }
}
