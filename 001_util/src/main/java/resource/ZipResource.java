/*
 * Represents one entry inside a zip archive and reaches it through the ZipSource it was built
 * with. Each stream request creates a supplier that reopens the archive and wraps it, with the
 * entry path, in an RvZipInputStream. Existence checks also reopen the archive, look the entry up
 * and close the archive again.
 */
package resource;

import io.gen.ZipUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rv3D.NotNull;

import util.images.IRvFileExt;

/**
 * A resource backed by an entry inside a zip file.
 */
class ZipResource extends FileResource
{
	public final ZipSource srcZip;

	private final class ZipStreamSupplier implements IStreamSupplier
	{
		@Override
		public IRvFileExt getExtension ()
		{
			return ZipResource.this.getExtension ();
		}

		@Override
		public FilterInputStream getRaw () throws IOException
		{
			// Opens a fresh ZipFile on every call, so each raw stream gets its own archive handle
			// together with the entry path.
			return new RvZipInputStream (m_path, srcZip.open());
		}
	}

	protected ZipResource (@NotNull Path path, @NotNull ZipSource src, @NotNull ResourceManager manager)
	{
		super (path, src, path, manager);
		srcZip = src;
	}

	@Override
	public BackingDataType getBackingType ()
	{
		return BackingDataType.ZIP_STREAM;
	}


	@Override
	protected synchronized IStreamSupplier obtainDataSync () throws IOException
	{
		return new ZipStreamSupplier ();
	}

	@Override
	public boolean exists (boolean bForce)
	{
		try (ZipFile f = srcZip.open())
		{
			// A null entry means the path is absent from the archive.
			ZipEntry ze = ZipUtils.getZipEntry (m_path, f);
			return ze != null;
		}
		catch (IOException e)
		{
			// An unreadable or missing archive reports the entry as absent instead of throwing.
			return false;
		}
	}
}
