/*
 * Serves a byte range of a regular file as a stream resource. The constructor records the file,
 * range and extension and caches whether the file is long enough. obtainDataSync hands out a
 * supplier whose getRaw reopens the file on each call and copies the range into memory.
 * getDescriptor rebuilds a SubSourceDescriptor over the GENERIC source from the same values.
 */
package resource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.LongRange;
import util.images.IRvFileExt;
import util.logging.Rvlog;

/**
 * Represents a byte range within a regular file.
 * 
 * @category lazy_loading
 */
public class SubFileResource extends StreamResource
{
	@NotNull protected LongRange m_range;
	@NotNull protected File m_file;    
	@NotNull private IRvFileExt m_ext;
	/**
	 * Cached existence; only exists(true) refreshes it, and the constructor does so once.
	 */
	private boolean m_bExists;

	SubFileResource(ResourceManager manager, @NotNull java.io.File file, @NotNull LongRange range, @NotNull IRvFileExt ext)
	{
		super(manager);
		m_range = Objects.requireNonNull(range);
		m_file = Objects.requireNonNull(file);
		m_ext = Objects.requireNonNull(ext);
		this.m_bExists = exists(true);        
	}
	
	@Override @NotNull public IRvFileExt getExtension() {return m_ext;}
	@Override public String getPathString() { return m_file.toString();}

	@Override public Resource.BackingDataType getBackingType() {return Resource.BackingDataType.FILE;}

	@Override protected IStreamSupplier obtainDataSync() throws IOException                                 	
	{
		// A missing or too-short file yields the null stream data instead of an exception.
		if (false == this.exists())
		{return NullStreamResource.loadNullData();}
		else
		{
			return new IStreamSupplier()
			{
				@Override @Nullable public InputStream getRaw()
				{
					try(FileInputStream fileInputStream = new FileInputStream(m_file);)
					{
						// skip may move fewer bytes than asked, for example stopping at 50 on a
						// 50-byte file when min is 100; any shortfall is treated as failure.
						long iLen = fileInputStream.skip(m_range.min());
						if (iLen != m_range.min())
						{throw new Exception(String.format("Could not seek to position %d (%d) of file: %s", m_range.min(), iLen, m_file));}
						
						// The whole range is loaded into one array, so its size must fit an int.
						byte[] bytes = new byte[(int)m_range.size()];
						// A single read call may return fewer bytes than requested; any short read
						// is treated as failure, and getRaw logs it and returns null.
						iLen = fileInputStream.read(bytes);
						if (iLen != m_range.size()) 
						{throw new Exception(String.format("Could not read sub-file starting at byte %d of length=%d (only %d) of file: %s", m_range.min(), m_range.size(), iLen, m_file));}
						InputStream inr = new ByteArrayInputStream(bytes);
						return inr;
					} catch (Exception e) {Rvlog.logger.error( Rvlog.toString(e)); return null;}
				}
				@Override public IRvFileExt getExtension() {return m_ext;}
			};
		}
	}
	@Override public long sizeInRAM(boolean selfOnly) {return m_range.size();}
	@Override public long sizeAtSource(){return m_range.size();}
	
	@Override protected <G> boolean equalsResource(Resource<G> src)
	{
		if (src instanceof SubFileResource) 
		{
			SubFileResource that = (SubFileResource) src;
			if (false == this.m_file.equals(that.m_file)
					|| false==this.m_ext.equals(that.m_ext)
					|| false==this.m_range.equals(that.m_range))
			{return false;}
			else {return true;}
		} 
		else {return false;}
	}
    
    @Override public String toString() {return super.toString() + " Byte Range [" + m_range.min() + "," + m_range.max() + "]";}
	@Override public boolean exists(boolean bForce) 
	{if (bForce) {this.m_bExists = this.m_file.exists() && this.m_file.length() >= m_range.max();} return this.m_bExists;}
	@Override public StreamDescriptor<Path> getDescriptor() 
	{
		return new SubSourceDescriptor<Path>(Source.GENERIC, this.m_file.toPath(), m_range, m_ext);
	}
}
