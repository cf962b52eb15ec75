/*
 * Routes each LocImageType to the MSLSource that covers it. The routing map is filled once at
 * construction from each source's range keys, and obtain, getPayload and getInputStream all
 * resolve through getSourceFor.
 */
package resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import pov.LocImageType;

import rv3D.Nullable;

import util.indexation.ImageResourcePayload;

/** This class holds 1+ {@link MSLSource}s and routes each {@link LocImageType} to the source that covers it. */
public final class MultiMslSource implements ISource<LocImageType>{
	protected final Map<LocImageType, MSLSource> m_mSources = new HashMap<>();
	private MultiMslSource(MSLSource... vSources) {
		for(MSLSource s : vSources) {
			// put replaces, so when two sources cover the same type the later argument wins.
			for(LocImageType type : s.m_mRanges.keySet())
				m_mSources.put(type, s);
		}
	}

	@Override
	public StreamResource obtain(ResourceManager manager, LocImageType key, Object... params) {
		final MSLSource s = getSourceFor(key);
		// An unrouted key falls back to the null source instead of returning null.
		if(s == null) return NULL_SOURCE.obtain(manager, "Could not find MultiMSL: " + key);
		return s.obtain(manager, key, params);
	}

	@Nullable protected MSLSource getSourceFor(@Nullable LocImageType type){
		return m_mSources.get(type);
	}

	@Nullable protected ImageResourcePayload getPayload(@Nullable LocImageType type){
		MSLSource src = getSourceFor(type);
		return (src==null? null : src.getPayload(type));
	}

	@Nullable public InputStream getInputStream(@Nullable LocImageType type) throws IOException{
		ImageResourcePayload pl = getPayload(type);
		// Null when no source covers the type or that source has no payload.
		return (pl==null? null : pl.getInputStreamRAF());
	}

}
