/*
 * Streams one entry of an open ZipFile and closes that ZipFile together with the stream, so
 * callers manage only the returned stream.
 */
package resource;

import io.gen.ZipUtils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.zip.ZipFile;

/**
 * <p>
 * Stream reader that will close the zipfile and stream when closed.
 * </p>
 * 
 */
public final class RvZipInputStream
        extends FilterInputStream {
    private final ZipFile m_zf;

    RvZipInputStream(Path pathInternal, ZipFile zf) throws IOException {
        // The entry stream is fetched in a static helper because super() must be the first call,
        // before m_zf can be set.
        super(getInputStream(pathInternal, zf));
        m_zf = zf;
    }

    private static InputStream getInputStream(Path pathInternal, ZipFile zf) throws IOException {
        return zf.getInputStream(ZipUtils.getZipEntry(pathInternal, zf));
    }

    @Override
    public void close() throws IOException {
        // The entry stream is closed before the ZipFile that owns it.
        super.close();
        m_zf.close();
    }
}
