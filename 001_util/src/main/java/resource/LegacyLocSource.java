/*
 * Resolves locator image keys to stream resources on disk. A base name is built from the locator's
 * parameters and resolved under the resource folder, then each extension in
 * ImageFileExt.LOC_IMAGE_TYPES is tried in turn until a file exists. The descriptor-based obtain
 * accepts only LocatorSourceDescriptors of this pack's own locator and hands their key to the
 * key-based obtain. Each failure returns a NULL_SOURCE resource carrying a reason message instead
 * of throwing.
 */
package resource;

import java.nio.file.Path;
import java.util.Objects;

import pov.LocImageType;
import pov.LocatorSourceDescriptor;
import pov.RvLocator;
import pov.RvLocatorResourcePack;

import rv3D.NotNull;

import util.gen.RvUtil;
import util.images.ImageFileExt;

@Deprecated public class LegacyLocSource implements ISource<LocImageType>
{
	private final @NotNull RvLocatorResourcePack m_pack;
	private final @NotNull  Path m_pathRes;
	
	public LegacyLocSource(@NotNull RvLocatorResourcePack pack, @NotNull Path pathRes) 
	{ 
		m_pack = Objects.requireNonNull(pack, "Source requires the parent locator's resource pack");
		m_pathRes = Objects.requireNonNull(pathRes, "Requires a path to the backing image resources."); 
		
	}
	protected @NotNull RvLocator getLocator() { return m_pack.getLocator();}

	public StreamResource obtain(@NotNull ResourceManager manager, @NotNull StreamDescriptor<LocImageType> descKeyed, Object... params)
	{
		if(descKeyed instanceof LocatorSourceDescriptor)
		{
			LocatorSourceDescriptor desLoc = (LocatorSourceDescriptor) descKeyed;
			// Reference comparison: a descriptor built for any other locator object is refused,
			// even one that would compare equal.
			if(desLoc.getLocator()!=getLocator()) return ISource.NULL_SOURCE.obtain(manager, "locator cannot obtain resources from another locator");
			return obtain(manager, desLoc.getKey(), params);
		}
		return ISource.NULL_SOURCE.obtain(manager, "locator can only work with LocatorSourceDescriptor");
	}
	
	@Override public StreamResource obtain(ResourceManager manager, LocImageType type, Object... params)
	{
		Path pathImage = createPathLegacy(type); 
		if(pathImage==null) return ISource.NULL_SOURCE.obtain(manager, "locator pack failed to create path for "+type);
		
		// The order of LOC_IMAGE_TYPES sets the priority; the first extension whose file exists
		// wins and the rest are not probed.
		for(ImageFileExt ext: ImageFileExt.LOC_IMAGE_TYPES)
		{
			final StreamResource res = StreamResource.Source.GENERIC.obtain(manager, ext.ensureAppend(pathImage, false), params);
			if(res.exists()) return res;
		}
		// Reached only when no extension produced an existing file; the message keeps the
		// extension-less path for diagnosis.
		String msg = RvUtil.fmt("locator %s pack failed to find resource for %s (constructed path was '%s')", getLocator().name(), type, pathImage);
		return ISource.NULL_SOURCE.obtain(manager, msg);
		
	}
	
	private Path createPathLegacy(LocImageType type)
	{
		// The name is recomputed from the locator's parameters on every call, so changing those
		// parameters changes the paths probed.
		final String imageName = getLocator().getParams().generateImageBaseName(type);
		return m_pathRes.resolve(imageName);
	}
	
	public String toString() { return String.format("LegacyLocSource for %s at %s", getLocator().name(), getPath()); }
	@Override public@NotNull Path getPath() { return m_pathRes; }
}
