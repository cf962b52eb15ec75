/*
 * Same index reading as MSLDataSource, exposed through the older ISource interface. Constructors
 * are private, so instances come only from createAndRead, which parses the file and keeps each
 * non-light payload by key. obtain maps a key to a SubFileResource covering that payload's byte
 * range and extension view, or to a NULL_SOURCE resource with a reason when the key is absent.
 */
package resource;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import pov.LocImageType;
import pov.panoramic.RvPanoResourcePack;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.indexation.ImageResourcePayload;
import util.indexation.RvLocatorSerializer;
import util.indexation.RvSpatialIndexingPointGroupFormat;

@Deprecated public class MSLSource implements ISource<LocImageType>
{
	protected final @NotNull Path m_fileMSL;
	protected @NotNull RvPanoResourcePack m_pack;
	/**
	 * True only for files with the MSL extension.
	 */
	protected final boolean m_bUHD;
	protected final Map<LocImageType, ImageResourcePayload> m_mRanges;
	protected @Nullable RvLocatorSerializer m_serSrc;
	
	public ImageResourcePayload getPayload(LocImageType type) { return m_mRanges.get(type); }
	
	public @Nullable RvLocatorSerializer getSerSrc() { return m_serSrc; }
	
	
	private MSLSource(@NotNull Path fileMSL, @Nullable RvPanoResourcePack pack)
	{
		if(!(RvLocatorSerializer.EXT_MSL.isFileExtension(fileMSL) || RvLocatorSerializer.EXT_MSS.isFileExtension(fileMSL)))
			throw new IllegalArgumentException("MSL source can only be constructed with an actual file: "+fileMSL);
		m_fileMSL = fileMSL;
		m_mRanges = new HashMap<>();
		m_pack = pack;
		m_bUHD = RvLocatorSerializer.EXT_MSL.isFileExtension(m_fileMSL);
	}
	
	private MSLSource(@NotNull Path fileMSL) { this(fileMSL, null); }
	
	public static @NotNull MSLSource createAndRead(@NotNull Path pathToMSLFile, @Nullable RvPanoResourcePack pack)
	{
		MSLSource src = new MSLSource(pathToMSLFile, pack);
		// A failed parse still returns the source, with an empty index, so isValid is false.
		if(!src.read()) src.m_mRanges.clear();
		return src;
	}
	
	/**
	 * Pairs this source with a key so the result can be passed to
	 * ImageDescriptor.create(StreamDescriptor).
	 */
	public <T extends LocImageType> StreamDescriptor<LocImageType> describe(T key) 	{ return new StreamDescriptor<LocImageType>(this, key); }

	@Override public StreamResource obtain(ResourceManager manager, LocImageType key, Object... params)
	{
		// Looked up only in the index built by read; after a failed read every key misses.
		ImageResourcePayload node = m_mRanges.get(key);
		if(node==null) 
		{
			String reason = RvUtil.sprintf("[MSL] no such node in %s : %s", m_fileMSL, key);
			return ISource.NULL_SOURCE.obtain(manager, reason, params);
		}
		
		// No file is opened here; only the file, byte range and extension view are handed to
		// SubFileResource.
		return new SubFileResource(manager, m_fileMSL.toFile(), node.getRangeFile(), node.getExtView());
		
	}
	
	@NotNull protected boolean read()
	{
		// Clearing first makes a repeated read replace the index rather than merge into it.
		m_mRanges.clear();
		m_serSrc = new RvLocatorSerializer(m_fileMSL, null, m_pack, false, RvSpatialIndexingPointGroupFormat.LOCATOR_V1);
		if(!m_serSrc .buildFromFile()) return false;
		m_serSrc.getRoot().forAllChildrenRecursive(n->{
			if(!(n.getPayload() instanceof ImageResourcePayload)) return; 
			ImageResourcePayload nodeFile = (ImageResourcePayload) n.getPayload(); 
			// Light payloads are left out, so their keys always miss in obtain.
			if(nodeFile.isLight()) return; // no lights
			m_mRanges.put(nodeFile.getKeyLoc(), nodeFile);
		});
		// A caller-supplied pack is kept; the file's pack is used only when none was given.
		if(m_pack==null) m_pack = m_serSrc.getPack(); 
		
		return true;
	}


	@Override public String toString() { return "MSLSource for file: "+m_fileMSL; }
	public String toStringRecursive() { return getSerSrc().getRoot().toStringRecursive(); }
	public boolean isValid() { return !RvUtil.isNullOrEmpty(m_mRanges); }
	public Stream<LocImageType> keys() { return m_mRanges.keySet().stream();  }
	
	/**
	 * For /data/loc/MSL/a.msl this resolves to /data/loc/IMG.
	 */
	public Path getPathLocOutImg() { return m_fileMSL.getParent().getParent().resolve("IMG"); } 
	public boolean isUHD() { return m_bUHD; }
	/** returns the backing containing path ('this' is not the data itself) */
	@Override public @Nullable Path getPath() { return ((m_fileMSL==null)? null : m_fileMSL.getParent()); }

}
