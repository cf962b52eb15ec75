/*
 * Serves the entries of one zip archive as input streams, keyed by each entry's path inside the
 * archive. Every lookup opens the archive afresh, scans its entries for a name equal to the key,
 * and closes it again. Loading copies the whole entry into memory, so the returned stream stays
 * readable after the archive is closed. obtain wraps a key in a ZipResource bound to this source
 * and the given manager.
 */
package resource;

import cache.CacheManager;
import cache.SyncSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

import rv3D.NotNull;
import rv3D.Nullable;

import util.images.ImageFileExt;

public final class ZipSource extends SyncSource<Path, InputStream> implements ISource<Path>
{
	private Path m_pathZip;

	public ZipSource (Path pathZip)
	{
		super (CacheManager.DEFAULT, Path.class, InputStream.class);
		m_pathZip = pathZip;
	}

	@Override
	public StreamResource obtain (ResourceManager manager, java.nio.file.Path path, Object... opts)
	{
		return new ZipResource (path, this, manager);
	}


	@NotNull
	public ZipFile open () throws ZipException, IOException
	{
		// Each call returns a new read-only handle that the caller must close; both callers here
		// use try-with-resources.
		return new ZipFile (m_pathZip.toFile (), ZipFile.OPEN_READ);
	}

	@Override
	public String toString ()
	{
		return "ZIP file: " + m_pathZip;
	}

	@Override
	public boolean exists (@Nullable Path key)
	{

		try (ZipFile f = open())
		{
			// Because every exception is caught, a missing or unreadable archive also reports
			// false rather than failing.
			return getEntry (key, f) != null;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Override
	@NotNull
	protected InputStream loadDataNow_Impl (Path key) throws IOException
	{
		InputStream res = null;

		try (ZipFile zip = open())
		{
			ZipEntry entry = getEntry (key, zip);
			if (entry == null) { throw new IOException ("Unable to open " + this.toString (key)); }
			InputStream in = zip.getInputStream (entry);

			// Cache the entire entry and return a new stream over the bytes,
			// so the result stays usable after the zip file is closed.
			ByteArrayOutputStream b = new ByteArrayOutputStream ();

			// The extension is taken from the key only to tag the supplier built from the cached
			// bytes.
			ImageFileExt ext = ImageFileExt.find (key);
			IOUtils.copy (in, b);
			byte[] cachedbytes = b.toByteArray ();

			IStreamSupplier supp = IStreamSupplier.from (cachedbytes, ext);
			res = supp.get ();
		}
		catch (IllegalStateException e) // This is thrown if the zip is closed.
		{
			throw new IOException ("Unable to open " + this.toString (key), e);
		}

		return res;
	}

	@Nullable
	private static ZipEntry getEntry (Path key, @NotNull ZipFile zip)
	{
		// Entry names become Paths compared by equals, so the key must match the full entry path:
		// key a/b.png matches entry "a/b.png" but not "b.png".
		for (ZipEntry ze : Collections.list (zip.entries ()))
		{
			Path path = Paths.get (ze.getName ());

			if (path.equals (key)) { return ze; }
		}

		return null;
	}

	@Override
	@NotNull
	protected String toString (@NotNull Path key)
	{
		return String.format ("The entry %s in the zip file %s", key.toString (), m_pathZip.toString ());
	}

}
