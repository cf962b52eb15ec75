/*
 * A StreamResource subtype built from a parent stream resource and an IntRange; the constructor
 * passes the parent's manager to the superclass constructor. The overrides return fixed values:
 * null for extension, path, backing type, data and toString, -1 for size, and false for existence
 * and equality, while getDescriptor throws.
 */
package resource;

import java.io.IOException;

import rv3D.NotNull;

import util.gen.IntRange;
import util.gen.RvUtilExceptions;
import util.images.IRvFileExt;

/** 
 *  Handles creation of sub-parts of streams. Not implemented yet: construction always throws.
 */
public class SubStreamResource extends StreamResource {
	SubStreamResource(@NotNull StreamResource resStream, @NotNull IntRange range) {
		super(resStream.m_manager);
		throw new RvUtilExceptions.NotImplementedException();
	}

	@Override
	public IRvFileExt getExtension() {
		return null;
	}

	@Override
	public String getPathString() {
		return null;
	}


	@Override
	public BackingDataType getBackingType() {
		return null;
	}

	@Override
	protected IStreamSupplier obtainDataSync() throws IOException {
		return null;
	}

	@Override
	public long sizeInRAM(boolean selfOnly) {
		return -1;
	}

	@Override
	protected <G> boolean equalsResource(Resource<G> other) {
		return false;
	}

	@Override
	public String toString() {
		return null;
	}

	@Override
	public boolean exists(boolean bForce) {
		return false;
	}

	@Override
	public StreamDescriptor getDescriptor() {
		throw new RvUtilExceptions.NotImplementedException();
	}
}
