package resource;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Texture;

import rv3D.NotNull;

import util.images.RvUtilImage;
import util.logging.Rvlog;

public class TextureResource extends Resource<Texture> implements IOwner<BufferedImage> {

	public static BufferedImage s_transparentImg;
	
	/** Static object to hold an instance of the default textures */
	private static class StaticTextures {
		private static final TextureResource TRANSP = make (ImageResource.getTransparent());

		private static TextureResource make (ImageResource img) {
			// The permanent owner keeps the default transparent texture from ever being freed.
			TextureResource textureRes = ResourceManager.DEFAULT.getTexture(img).addOwner(IOwner.permanent());
			try {
				textureRes.loadNow();
			} catch (OutOfMemoryError | IOException e) {
				Rvlog.logger.error("error initializing default textures");
			}
			return textureRes;
		}
	}
	/** Our connection to a texture image. */
	@NotNull private final ImageResource m_resImage;
	/** Contextual textures have specific use case on certain canvas3D contexts. */
	private final Map<Canvas3D, Texture> m_contextualData = Collections.synchronizedMap(new HashMap<>());

	@Override
	public TextureResource addOwner(IOwner<? super Texture> owner) {
		return (TextureResource) super.addOwner(owner);
	}
	
	/** Creates a new texture resource to represent the image of the given descriptor.
	 * @param manager - the managing resource system
	 * @param desc - the texture descriptor
	 */
	protected static TextureResource create(ResourceManagerSystem manager, @NotNull TextureDescriptor desc) {
		Objects.requireNonNull(desc, "Null texture descriptor.");
		return new TextureResource(desc, manager);
	}

	private TextureResource(TextureDescriptor desc, ResourceManagerSystem manager) {
		super(Texture.class, manager);
		// The texture owns its image from construction on, so the image stays cached while the
		// texture exists.
		m_resImage = Objects.requireNonNull(manager.getImage(desc.descImage));
		this.getResImage().addOwner(this);
	}

	/**
	 * Retrieves textureResource for specific canvas. Will return and instantiate
	 * a clone of the original data if none exists in a contextual cache map.
	 * @param context Canvas contextual request, can be {@code null}.
	 * @return Texture.
	 */
	public Texture getForContext(Canvas3D context){
		// Returns null until the main texture is loaded, so no empty clone ends up in the cache.
		if (!this.isReady())
			return null;
		
		// Each canvas gets its own clone sharing the same image; a null canvas is a valid key too.
		return m_contextualData.computeIfAbsent(context, c -> getClone());
	}
	
	/**
	 * Overriden to allow for flushing of clones.
	 */
	@Override
	protected void setData(Texture data) {
		Texture prev = data();
		super.setData(data);
		// Clones copy the old texture, so they are dropped whenever the data changes to another
		// object.
		if (prev != data)
			m_contextualData.clear();
	}
	
	/** Clones the texture and copies its settings such as boundary modes and filters. */
	private Texture getClone(){
		Texture data = data();
		if (data == null) {
			Rvlog.logger.debug("getClone of null data.");
			return null;
		}
		//clone the node component, but do not duplicate the actual image.
		Texture cloneNodeComponent =  (Texture) data.cloneNodeComponent(false);
		cloneNodeComponent.setBoundaryModeS(data.getBoundaryModeS());
		cloneNodeComponent.setBoundaryModeT(data.getBoundaryModeT());
		//Note that for bilinear and trilinear filters, it may significantly slow down
		//rendering because both filters require more computational resources for bitmap interpolation. 
		cloneNodeComponent.setMagFilter(data.getMagFilter());
		cloneNodeComponent.setMinFilter(data.getMinFilter());
		return cloneNodeComponent;
	}
	
	@Override
	public synchronized void flush(boolean bReload) {
		// Flushes the image first so a reload builds the texture from fresh pixels.
		if (this.getResImage() != null)
			this.getResImage().flush(bReload);
		super.flush(bReload);
	}

	@Override
	protected <G> boolean equalsResource(final Resource<G> other) {
		if (other instanceof TextureResource texotherRef) {
				//check old ResImage to see if it matches the new ResourceImage
				if (this.getResImage() == null)
					if (this == texotherRef)
						return true;
					else
						return false;
				// Two textures are equal when their image resources are.
				return this.getResImage().equalsResource(texotherRef.getResImage());
		} else {
			return false;
		}
	}

	@Override
	public long sizeInRAM(boolean selfOnly) {
		// The texture adds no count of its own; its size is that of the image it wraps.
		if (selfOnly)
			return 0;
		else
			return this.getResImage().sizeInRAM(false); 
	}

	public @NotNull ImageResource getResImage() {
		return m_resImage;
	}

	@Override
	public boolean exists(final boolean bForce) {
		return this.getResImage().isAvailable(bForce);
	}
	
	@Override
	protected Texture obtainDataSync() throws IOException {
		// Re-adds ownership of the image before loading in case it was released by cleanup.
		final BufferedImage img = this.getResImage().addOwner(this).loadNow();
		final Texture texture = RvUtilImage.imageToTexture(img);
		return texture;
	}
	
	@Override
	protected void cleanup() {
		// release our ownership of the underlying image.
		this.getResImage().freeFrom(this);
	}

	@Override
	public String toString() {
		return "Texture " + super.toString() + " from " + this.getResImage();
	}

	/**
	 * Gets the owned (permanently) instance of an empty resource w/
	 * a transparent image source.
	 */
	@NotNull
	public static TextureResource getTransparent() {
		return StaticTextures.TRANSP;
	}
	
	@NotNull
	public static Texture getTransparentTexture() {
		return getTransparent().tryToLoadNow();
	}
	
	/** Gets the default white texture for quick transparency changes,  Multiplies by this color.
	 */
	public static TextureResource getWhite(){
			return ResourceManager.DEFAULT.getTexture(ImageResource.GetWhite());
	}
	
	/** Gets the default white texture, loading it if needed.
	 */
	public static Texture getWhiteTexture(){
		return getWhite().tryToLoadNow();
	}

	/** Gets the file size of the underlying image.
	 * @return size in bytes, as reported by the image resource.
	*/
	public long getFileSize() {
		return this.getResImage().getFileSize();
	}
	
	@Override
	public boolean stillNeedsData(Resource<? extends BufferedImage> resource) {
		// Holds the image for as long as the texture itself has any owner, whichever image asks.
		return hasOwners();
	}

	@Override
	public TextureDescriptor getDescriptor() {
		return TextureDescriptor.create(getResImage().getDescriptor());
	}

	@Override
	public BackingDataType getBackingType() {
		return getResImage().getBackingType();
	}
	
	/** Gets Texture From a location. When subPath is given, root path is a {@link ZipSource} and subPath is 
	 * a path to the image that may or may not be valid; otherwise root path is the image itself. */
	public static TextureResource getTextureResource(@NotNull Path rootPath, Path subPathAndName) {
		TextureDescriptor descTexture = null;
		// A sub-path means the image is an entry inside the archive at rootPath.
		if (subPathAndName != null)
			descTexture = TextureDescriptor.create(new ZipSource(rootPath), subPathAndName);
		else
			descTexture = TextureDescriptor.create(StreamResource.Source.GENERIC, rootPath );
		
		return ResourceManager.DEFAULT.getTexture(descTexture);
	}
}
