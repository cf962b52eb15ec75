/*
 * Resource backed by a file at an absolute path. Its descriptor pairs a source with the relative
 * path. Existence is checked on disk and cached until forced or until a flush clears it. Loading
 * returns a supplier that opens a new stream on each request, or null-stream data if the file is
 * missing. Equality goes by the descriptor, not the absolute path.
 */
package resource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import rv3D.NotNull;

import util.images.IRvFileExt;

public class FileResource extends StreamResource {

	/**
	 * Used for equality and printing.
	 */
	private final StreamDescriptor<Path> m_descriptor;

	/** Keeps a last checked value for the existence of the file.
	 * Since checking involves disk-operations, this value is interesting to keep record of.
	 * */
	private Boolean m_cachedExistence;

	/** Always the ABSOLUTE path. (see StreamDescriptor for relative ones.)
	 * */
	@NotNull protected final Path m_path;

	protected FileResource(@NotNull Path path, @NotNull ISource<Path> source, @NotNull Path pathRel,
			ResourceManager manager) {
		// Builds the descriptor from the source and the relative path.
		this(path, new StreamDescriptor<Path>(source, pathRel), manager);
	}

	FileResource(@NotNull Path path, @NotNull StreamDescriptor<Path> descriptor, ResourceManager manager) {

		super(manager);
		m_descriptor = Objects.requireNonNull(descriptor, "FileResource needs a descriptor");
		m_path = Objects.requireNonNull(path, "FileResource needs a path");
	}

	@Override public BackingDataType getBackingType() {
		return BackingDataType.FILE;
	}

	@Override boolean isTransient() {
		// as this is considered a primary resource , all FileResources should always be reloadable !
		return true;
	}

	@Override public FileResource addOwner(IOwner<? super IStreamSupplier> owner) {
		// Narrows the return type so calls can be chained on a FileResource.
		return (FileResource) super.addOwner(owner);
	}

	public Path getPath() {
		return m_path;
	}

	@Override public long sizeInRAM(boolean selfOnly) {
		// No file bytes are kept in memory, so the size is reported as -1.
		return -1;
	}

	@Override public long sizeAtSource() {
		// File.length gives 0 for a missing file.
		return  m_path.toFile().length();
	}

	@Override public IRvFileExt getExtension() {
		return IRvFileExt.RvFileExt.getExtension(m_path);
	}

	@Override public StreamDescriptor<Path> getDescriptor() {
		return m_descriptor;
	}

	@Override
	public synchronized void flush(boolean bReload) {
		m_cachedExistence = null; // to re-assess existence after the flush
		super.flush(bReload);
	}

	@Override public boolean exists(boolean bForce) {

		// Touches the disk only when forced or when nothing is cached yet.
		if(bForce || m_cachedExistence == null)
			m_cachedExistence = m_path.toFile().exists();
		return m_cachedExistence;
	}

	@Override
	protected synchronized IStreamSupplier obtainDataSync() throws IOException {

		// A missing file yields the null stream data rather than an exception.
		if(exists()) {
			return new IStreamSupplier() {

				public InputStream getRaw() throws IOException {
					// Each call opens a new stream; closing it is up to the caller.
					return Files.newInputStream(m_path);
				}
				public IRvFileExt getExtension() {
					return FileResource.this.getExtension();
				}
			};
		}
		return NullStreamResource.loadNullData();
	}

	@Override protected <R> boolean equalsResource(Resource<R> other) {
		if(other instanceof FileResource) {
			FileResource resource = (FileResource) other;
			// Two resources with the same source and relative path are equal even if built from
			// different absolute paths.
			return m_descriptor.equals(resource.m_descriptor);
		} else return false;
	}

	@Override public String getPathString() {
		return m_path.toString();
	}

	@Override
	public String toString() {
		String desc = "FileResource "+super.toString()+" of "+m_descriptor.toString();
		// The prefix shows whether existence has been checked and whether the file was missing.
		if(m_cachedExistence == null)
			return "[UNCHECKED] "+desc;
		else if( ! m_cachedExistence)
			return "[MISSING] "+desc;
		else
			return desc;
	}

}
