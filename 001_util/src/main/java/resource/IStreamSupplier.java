package resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import util.images.IRvFileExt;

/** Supplies a fresh input stream on each request, so that a stream
 * can't be prematurely closed by another user.
 * */
public interface IStreamSupplier extends Resource.IThrowingStreamSupplier {

	@Override default InputStream get() throws IOException {
		// The raw stream is passed through the extension's wrap, so get and getRaw can return
		// different streams.
		return getExtension().wrap(getRaw());
	}

	IRvFileExt getExtension();

	InputStream getRaw() throws IOException;

	static IStreamSupplier from(byte[] bytes, IRvFileExt ext) {
		return new Simple(bytes, ext);
	}

	static class Simple implements IStreamSupplier {
		private final byte[] m_bytes;
		private final IRvFileExt m_ext;

		private Simple(byte[] bytes, IRvFileExt ext) {
			m_bytes = bytes;
			m_ext = ext;
		}
		@Override public InputStream getRaw() throws IOException {
			// Each call gives an independent stream over the same shared array.
			return new ByteArrayInputStream(m_bytes);
		}
		@Override public IRvFileExt getExtension() {
			return m_ext;
		}

	}

}
