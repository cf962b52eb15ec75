package resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import rv3D.NotNull;

import util.images.IRvFileExt;

/** This guy won't link to an external resource : 
 *  <ul><li> It basically does what {@link NullImageResource} does for image resource.
 * </ul>
 * It provides an empty stream and never exists.
 *   */
@Deprecated
public class NullStreamResource extends StreamResource{

	/**
	 * One shared empty array, so every supplier stream is empty and allocates no buffer.
	 */
	private static final byte[] s_bytes = new byte[0];
	protected static final StreamDescriptor<String> NULL_DESC = new StreamDescriptor<>(ISource.NULL_SOURCE, "THE_NULL_STREAM");
	@NotNull private Object[] m_askedData;
	
	/** This will only create your dummy object which doesn't hold any resource 
	 * pointer.
	 * @param manager
	 * @param askedData
	 */
	protected NullStreamResource(ResourceManager manager, Object... askedData) {
		super(manager);
		// The asked data is kept only to be shown by toString.
		m_askedData = askedData;
	}


	@Override
	protected IStreamSupplier obtainDataSync() {
		return loadNullData();
	}

	/**
	 * Each getRaw call returns a new stream, so several readers never share a position.
	 */
	protected static IStreamSupplier loadNullData() {
		return new IStreamSupplier() {
			@Override
			public InputStream getRaw() throws IOException {
				return new ByteArrayInputStream(s_bytes);
			}
			@Override
			public IRvFileExt getExtension() {
				return IRvFileExt.NONE;
			}
		};
	}

	@Override
	public boolean exists(boolean bForce) {
		return false;
	}

	@Override
	protected <G> boolean equalsResource(Resource<G> other) {
		if(other == this) return true;
		else return false;
	}

	@Override
	public long sizeInRAM(boolean selfOnly) {
		return 0;
	}

	@Override
	public long sizeAtSource() {
		return 0;
	}
	
	@Override
	public String toString() {
		return "Null stream resource from asked data : " + Arrays.toString(m_askedData);
	}


	@Override
	public BackingDataType getBackingType() {
		return Resource.BackingDataType.RAM;
	}


	@Override
	public IRvFileExt getExtension() {
		return IRvFileExt.NONE;
	}


	@Override
	public String getPathString() {
		return "";
	}


	@Override
	public StreamDescriptor getDescriptor() {
		return NULL_DESC;
	}

}
