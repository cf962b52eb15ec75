/*
 * Serves image payloads keyed by LocImageType from one MSL or MSS file. createAndRead builds the
 * source and calls read, which parses the file's locator tree once and maps the key of each
 * non-light ImageResourcePayload to its payload. load looks a key up, opens the file, skips to the
 * payload's start offset and returns a stream limited to the payload size, wrapped in an already
 * completed future. The map and the pack are state filled by read, so keys, exists and load
 * reflect the last read.
 */
package resource;

import cache.DataSource;
import cache.StreamSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

import org.apache.commons.io.input.BoundedInputStream;

import pov.LocImageType;
import pov.panoramic.RvPanoResourcePack;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.LongRange;
import util.gen.RvUtil;
import util.indexation.ImageResourcePayload;
import util.indexation.RvLocatorSerializer;
import util.indexation.RvSpatialIndexingPointGroupFormat;

/**
 * <p> {@link StreamSource} counterpart of {@link MSLSource}: the index of the MSL file is read once (<code>read()</code>),
 * the payload data is read from the file on each <code>load()</code>.
 */

public class MSLDataSource implements StreamSource<LocImageType>
{
	protected final @NotNull Path m_fileMSL;
	protected @NotNull RvPanoResourcePack m_pack;
	/**
	 * True for an MSL file and false for an MSS file, fixed by the extension at construction.
	 */
	protected final boolean m_bUHD;
	/**
	 * Filled only by read; it stays empty when the file cannot be parsed, which makes isValid
	 * false.
	 */
	protected final Map<LocImageType, ImageResourcePayload> m_mRanges;
	protected @Nullable RvLocatorSerializer m_serSrc;
	
	/**
	 * load does its file I/O on the calling thread and hands back a completed future.
	 */
	@Override public boolean isAsync() { return false; }
	@Override public Class<LocImageType> getKeyClass() { return LocImageType.class; }
	
	
	public ImageResourcePayload getPayload(LocImageType type) { return m_mRanges.get(type); }
	
	public @Nullable RvLocatorSerializer getSerSrc() { return m_serSrc; }
	
	
	private MSLDataSource(@NotNull Path fileMSL, @Nullable RvPanoResourcePack pack)
	{
		// Only the two extensions are accepted; anything else throws before any field is set.
		if(!(RvLocatorSerializer.EXT_MSL.isFileExtension(fileMSL) || RvLocatorSerializer.EXT_MSS.isFileExtension(fileMSL)))
			throw new IllegalArgumentException("MSL source can only be constructed with an actual file: "+fileMSL);
		m_fileMSL = fileMSL;
		m_mRanges = new HashMap<>();
		m_pack = pack;
		m_bUHD = RvLocatorSerializer.EXT_MSL.isFileExtension(m_fileMSL);
	}
	
	private MSLDataSource(@NotNull Path fileMSL) { this(fileMSL, null); }
	
	public static @NotNull MSLDataSource createAndRead(@NotNull Path pathToMSLFile, @Nullable RvPanoResourcePack pack)
	{
		MSLDataSource src = new MSLDataSource(pathToMSLFile, pack);
		// A failed read leaves the map empty, so the returned source reports itself invalid
		// instead of throwing.
		if(!src.read()) src.m_mRanges.clear();
		return src;
	}
	
	@NotNull protected boolean read()
	{
		m_mRanges.clear();
		m_serSrc = new RvLocatorSerializer(m_fileMSL, null, m_pack, false, RvSpatialIndexingPointGroupFormat.LOCATOR_V1);
		if(!m_serSrc .buildFromFile()) return false;
		// Walks every node under the root and keeps only image payloads that are not lights; a
		// later node with the same key replaces an earlier one.
		m_serSrc.getRoot().forAllChildrenRecursive(n->{
			if(!(n.getPayload() instanceof ImageResourcePayload)) return; 
			ImageResourcePayload nodeFile = (ImageResourcePayload) n.getPayload(); 
			if(nodeFile.isLight()) return; // no lights
			m_mRanges.put(nodeFile.getKeyLoc(), nodeFile);
		});
		// A pack given at construction wins; otherwise the pack found by the serializer is used.
		if(m_pack==null) m_pack = m_serSrc.getPack(); 
		
		return true;
	}


	@Override public String toString() { return "MSLSource for file: "+m_fileMSL; }
	public String toStringRecursive() { return getSerSrc().getRoot().toStringRecursive(); }
	public boolean isValid() { return !RvUtil.isNullOrEmpty(m_mRanges); }
	public Stream<LocImageType> keys() { return m_mRanges.keySet().stream();  }
	
	/**
	 * Goes two directories up from the file and resolves IMG there, so /a/b/x.msl gives /a/IMG.
	 */
	public Path getPathLocOutImg() { return m_fileMSL.getParent().getParent().resolve("IMG"); } 
	public boolean isUHD() { return m_bUHD; }
	/** returns the backing containing path ('this' is not the data itself) */
	public @Nullable Path getPath() { return ((m_fileMSL==null)? null : m_fileMSL.getParent()); }


	@Override public String toString(@NotNull LocImageType key) { return "Key "+key +" for MSL Source at: " + getPath(); }
	@Override public boolean exists(LocImageType key) { ImageResourcePayload node = m_mRanges.get(key); if(node!=null) return true; return false;  }

	@Override public CompletableFuture<InputStream> load(LocImageType key) throws DataSource.MissingDataException
	{
		
		ImageResourcePayload node = m_mRanges.get(key);
		// An unknown key throws directly, while I/O errors below become a failed future.
		if(node == null) throw new DataSource.MissingDataException("missing data", this, key);
		LongRange range = node.getRangeFile();
		File file = m_fileMSL.toFile();
		
		try { 
			InputStream result = loadDataNow(key, range, file);
			return CompletableFuture.completedFuture(result);
		}
		catch(ExecutionException | IOException e) { return CompletableFuture.failedFuture(e); }
		
	}

	
	private InputStream loadDataNow(LocImageType key, LongRange range, File file) throws DataSource.MissingDataException, ExecutionException, IOException
	{
		
		FileInputStream fileInputStream = new FileInputStream(file);
		// skip may move fewer bytes than asked; any shortfall closes the stream and fails the
		// load.
		long iLen = fileInputStream.skip(range.min());

		if (iLen != range.min())
		{
			fileInputStream.close();
			throw new IOException(String.format("Could not seek to position %d (%d) of file: %s", range.min(), iLen , file));
		}
				
		// The stream yields at most range.size() bytes, so a range starting at 100 with size 50
		// reads bytes 100 to 149; closing it is left to the caller.
		return new BoundedInputStream(fileInputStream, range.size());
	}
	
}
