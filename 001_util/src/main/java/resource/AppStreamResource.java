/*
 * Reads a resource that may sit inside the application's jar, located by a URL. The constructor
 * checks at once whether the jar entry exists and caches the answer. That answer is re-checked
 * only when exists is called with bForce set. Each stream supplier opens a fresh stream from the
 * URL. Equality goes by the URL, while the descriptor is built from the relative path alone.
 */
package resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import rv3D.NotNull;

import util.images.IRvFileExt;
import util.logging.Rvlog;

/** A stream resource that can find data inside the applications package,
 * i.e. inside the jar
 * */
public class AppStreamResource extends StreamResource {

	private final URL m_url;
	private boolean m_exists;
	private final IRvFileExt m_extension;
	/**
	 * Only read by getDescriptor; the URL, not this path, is what gets opened.
	 */
	private Path m_pathRel;

	/**@param url can contain a jar-url &nbsp;'jar:file:/<some path/to/file>.jar!/<path/inside/jar>'
	 * @param pathRel a path that must point to the respective location within the jar.
	 * It is only used to generate a descriptor.
	 * @param manager the managing resource manager
	 *
	 * */
	public AppStreamResource(@NotNull URL url, @NotNull Path pathRel, @NotNull ResourceManager manager) {
		super(manager);
		m_url = Objects.requireNonNull(url);
		m_pathRel = Objects.requireNonNull(pathRel);
		// Forces a real check, so the cached flag is right from the start.
		m_exists = exists(true);
		m_extension = IRvFileExt.find(m_url.getFile());
	}

	/**
	 * Gives true only for a jar URL whose entry is found. Any other kind of URL, such as a plain
	 * file URL, falls through to false.
	 */
	private static boolean doesEntryExist(@NotNull URL url) {

		try {
			URLConnection conn = url.openConnection();
			if(conn instanceof JarURLConnection) {
				JarURLConnection connection = (JarURLConnection) conn;
				URL jarURL = connection.getJarFileURL();
				// The result is not kept; the conversion only has to succeed. A URISyntaxException
				// returns false. Other runtime failures are logged by the last catch and also
				// return false.
				Paths.get(jarURL.toURI());

				// Keeps the part after '!' and strips leading slashes. For example,
				// "file:/a/b.jar!/img/x.png" becomes "img/x.png", the form that JarFile.getEntry
				// expects.
				String path = url.getPath();
				int index = path.indexOf('!');
				path = path.substring(index+1);
				while(path.startsWith("/"))
					path = path.substring(1);

				final JarFile file = connection.getJarFile();
				final ZipEntry entry = file.getEntry(path); // must be relative

				if (entry != null)
					return true;
			}
		} catch(URISyntaxException | IOException e) {
			return false;
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return false;
	}

	@Override
	protected IStreamSupplier obtainDataSync() {

		return new IStreamSupplier() {

			@Override
			public InputStream getRaw() {
				try {
					return m_url.openStream();
				} catch (IOException e) {
					Rvlog.logger.error("error in resource (in-app) : the app doesn't exist.");
					Rvlog.logger.error(Rvlog.toString(e));
					// On failure the caller gets an empty stream, so it reads zero bytes instead
					// of getting an exception.
					return new ByteArrayInputStream(new byte[0]);
				}
			}

			@Override
			public IRvFileExt getExtension() {
				return AppStreamResource.this.getExtension();
			}
		};
	}


	@Override
	protected <G> boolean equalsResource(Resource<G> other) {
		if(other instanceof AppStreamResource) {
			AppStreamResource resource = (AppStreamResource) other;
			return resource.m_url.equals(m_url);
		}
		return false;
	}

	@Override
	public IRvFileExt getExtension() {
		return m_extension;
	}

	@Override
	public String getPathString() {
		return m_url.toString();
	}

	@Override
	public long sizeInRAM(boolean selfOnly) {
		// No bytes are held, so the URL text length serves as the size.
		return m_url.toString().length();
	}

	@Override
	public String toString() {
		return "StreamResource "+super.toString()+" of "+m_url.toString();
	}

	@Override
	public boolean exists(boolean bForce) {
		if(bForce) {
			// Without bForce this returns the value last cached, at the latest the one from the
			// constructor.
			m_exists = doesEntryExist(m_url);
		}
		return m_exists;
	}

	@Override
	public BackingDataType getBackingType() {
		return BackingDataType.IN_JAR_STREAM;
	}

	@Override
	public StreamDescriptor getDescriptor() {
		return new StreamDescriptor<>(Source.APP_PACKAGE, m_pathRel);
	}
}
