/*
 * Streams a panorama resource pack's images from local files, one file per image type. A key
 * becomes a base path inside the pack through the pack's naming parameters, and the extensions
 * allowed for the key's mode are tried in order; the first file that exists is used. load hands
 * off to a file stream source whose key conversion is this lookup, so exists, load and loadDataNow
 * each search the disk on every call. When no file matches, the conversion falls back to the path
 * without an extension, and error messages report that path.
 */
package cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import pov.LocImageType;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.images.ImageFileExt;

/**
 * A data source that reads each image separately from local files
 * in the pack location.
 */
public class LocatorFileDataSource implements StreamSource<LocImageType>
{
	private final StreamSource<LocImageType> m_backingData;
	private final @NotNull RvPanoResourcePack m_pack;
	
	@Override public boolean isAsync() { return false; }
	@Override public Class<LocImageType> getKeyClass() { return LocImageType.class; }

	public LocatorFileDataSource(@NotNull RvPanoResourcePack pack)
	{
		// The pack is required because every path is resolved inside it.
		m_pack = Objects.requireNonNull(pack, "DataSource requires the parent locator's resource pack");
		
		// The backing file source calls createPath to turn each key into a Path before opening it.
		Function<LocImageType, Path> keyConversion = this::createPath;
		m_backingData = new SourceUtil.FileSource().withKey(keyConversion, LocImageType.class);
	}

	private Path createPath(LocImageType key) {
		var file = findExisting(m_pack, key);
		// When no file with an allowed extension exists, the path without an extension is returned
		// instead.
		if(file == null) {
			return createPathLegacy(key);
		}
		return file.toPath();
	}

	protected @NotNull RvLocator getLocator() { return m_pack.getLocator(); }
	
	private @NotNull Path createPathLegacy(LocImageType type) {
		return createPathSansExt(m_pack, type);
	}

	
	@Override
	public @NotNull String toString(@NotNull LocImageType key) {
		return "Key " + key + " for Legacy Source at: " + m_backingData.toString(key);
	}

	@Override
	public boolean exists(LocImageType key) {
		var existing = findExisting(m_pack, key);
		if(existing != null) return true;
		return false;
	}

	@Override
	public CompletableFuture<InputStream> load(LocImageType key) throws DataSource.MissingDataException {
		// A missing image raises MissingDataException naming the locator and the expected base
		// path.
		if(!exists(key)) {
			String msg = RvUtil.fmt("Locator '{0}' missing resource '{1}' at path '{2}'.", 
					getLocator().name(), key, createPathLegacy(key));
			throw new DataSource.MissingDataException(msg, this, key);
		}
		
		return m_backingData.load(key);
	}
	
	protected @NotNull InputStream loadDataNow(LocImageType key) 
			throws DataSource.MissingDataException, IOException  
	{
		var existingFile = findExisting(m_pack, key);
		if(existingFile == null) {
			String msg = RvUtil.fmt("Locator '{0}' missing resource '{1}' at path '{2}'.", 
					getLocator().name(), key, createPathLegacy(key));
			throw new DataSource.MissingDataException(msg, this, key);
		}
		
		// Opens the found file directly rather than through the backing source.
		return Files.newInputStream(existingFile.toPath());
    }
	
	protected @Nullable static File findExisting(RvPanoResourcePack pack, LocImageType key) 
	{
		var pathSansExt = createPathSansExt(pack, key);
		if(pathSansExt == null) return null;
		
		var allowedTypes = extensionsFor(key);
		return findFirstExisting(pathSansExt, allowedTypes);
	}

	private static ImageFileExt[] extensionsFor(LocImageType key) {
		// COLOR and GRAY images look for JPG types, DEPTH images for PNG types, and any other mode
		// throws IllegalArgumentException.
		ImageFileExt[] exts = switch(key.getMode()) {
			case COLOR, GRAY -> ImageFileExt.JPG_IMAGE_TYPES;
			case DEPTH -> ImageFileExt.PNG_IMAGE_TYPES;
			default -> throw new IllegalArgumentException();
		};
		return exts;
	}

	private static @Nullable File findFirstExisting(Path pathSansExt, ImageFileExt[] exts) {
		// Extensions are tried in array order, so when several files share the base path, the
		// earliest extension in the list wins.
		for(var ext : exts) {
			var file = ext.ensureAppend(pathSansExt, false).toFile();
			if(file.exists()) {
				return file;
			}
		}
		return null;
	}

	/**
	 * @param loc
	 * @param key
	 * @return the path to the image represented by {@code key} in the locator's package, before any extension info
	 * is provided; {@code null} if the locator has no package.
	 */
	protected static @Nullable Path createPathSansExt(@NotNull RvLocator loc, @NotNull LocImageType key) {
		// Without a pack there is no base directory, so this returns null rather than creating
		// one.
		if(!loc.hasPack()) return null;
		return createPathSansExt(loc.getOrCreatePack(), key);
	}
	
	/**
	 * @param pack
	 * @param type
	 * @return the path to the image represented by {@code type} in the package, before any extension info
	 * is provided.
	 */
	protected static @NotNull Path createPathSansExt(@NotNull RvPanoResourcePack pack, @NotNull LocImageType type) {
		// The base name comes from the pack's parameters and is resolved against the pack
		// directory without an extension; extensionsFor supplies the candidate extensions later.
		String imageName = pack.getParams().generateImageBaseName(type);
		return pack.getPath().resolve(imageName);
	}
}
