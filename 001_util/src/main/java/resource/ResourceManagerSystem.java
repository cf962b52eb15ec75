package resource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jogamp.java3d.Texture;

import rv3D.NotNull;
import rv3D.Nullable;

import util.resource.Rv_Resourceloader;

public class ResourceManagerSystem extends ResourceManager {

	/**
	 * Caches of the resources managed here, one map per kind of resource.
	 */
	private final @NotNull ResourceMap<StreamDescriptor, StreamResource> m_streamResources;
	private final @NotNull ResourceMap<ImageDescriptor, ImageResource> m_imageResources;
	private final @NotNull ResourceMap<StringDescriptor, StringResource> m_stringResources;
	private final @NotNull ResourceMap<TextureDescriptor, TextureResource> m_textureResources;
	
	protected ResourceManagerSystem(String name) {
		this(name, s_defaultResourceLifeTimeMilliseconds, TimeUnit.MILLISECONDS);
	}
	protected ResourceManagerSystem(
			String name,
			final long lifetime,
			final @NotNull TimeUnit unit
			)
	{
		super(name, lifetime, unit);
		m_streamResources = addMap(new ResourceMap<>(StreamDescriptor.class, StreamResource.class));
		m_imageResources = addMap(new ResourceMap<>(ImageDescriptor.class, ImageResource.class));
		m_stringResources = addMap(new ResourceMap<>(StringDescriptor.class, StringResource.class));
		m_textureResources = addMap(new ResourceMap<>(TextureDescriptor.class, TextureResource.class));
	}
	public @Override long getMemAvail() {
		// Free memory of the current heap only; it ignores room the heap could still grow into, so
		// the lifetime can shrink early.
		return Runtime.getRuntime().freeMemory();
	}
	/**
	 * Obtains the {@link StringResource} of the given descriptor, creating it if necessary.
	 */
	public StringResource getString(final @NotNull StringDescriptor des) {
		return getString(des, null);
	}

	public @NotNull StringResource getString(final @NotNull StringDescriptor des, final @Nullable IOwner<? super String> owner) {
		// Owners are added after lookup, so a clean running in between may drop the entry before
		// the owner is attached.
		StringResource res = m_stringResources.asMap().computeIfAbsent(des, d -> StringResource.create(this, d));
		if (owner != null) {
			res.addOwner(owner);
		}
		return res;
	}

	/**
	 * @param fileAbsolute best use {@link #getImage(ISource, Object)} for consistency reasons, but a
	 *					   <strong>non-relative</strong> Path would be THE only way to construct
	 *					   e.g. out of {@link File}.
	 */
	public @NotNull ImageResource getImage(final @NotNull File fileAbsolute) {
		return getImage(StreamResource.Source.GENERIC, fileAbsolute.toPath());
	}
	/**
	 * @param pathAbsolute if relative to anything else, use {@link #getImage(ISource, Object)} instead.
	 */
	public @NotNull ImageResource getImage(final @NotNull Path pathAbsolute) {
		return getImage(StreamResource.Source.GENERIC, pathAbsolute);
	}
	public <T> @NotNull ImageResource getImage(
			final @NotNull ISource<T> source,
			final @NotNull T pathRel
			)
	{
		final StreamDescriptor<T> desc = new StreamDescriptor<>(source, pathRel);
		return getImage(desc);
	}
	public @NotNull ImageResource getImage(final @NotNull StreamResource stream) {
		return getImage(stream.getDescriptor());
	}
	/**
	 * Replaces any resource already cached under the same descriptor; holders of the old one keep
	 * their stale copy.
	 */
	public @NotNull ImageResource register(
			final ImageDescriptor desConcrete,
			final @NotNull BufferedImage img
			)
	{
		Map<ImageDescriptor, ImageResource> map = m_imageResources.asMap();
		ConcreteImageResource res = new ConcreteImageResource(desConcrete, img, this);
		map.put(desConcrete, res);
		return res;
	}
	/**
	 * Obtains the image resource of the given source and path, optionally restricted to rect.
	 */
	public @NotNull Resource<BufferedImage> getImage(
			final @NotNull StreamResource.Source src,
			final @NotNull Path pathImage,
			final @Nullable HashableRectangle rect
			)
	{
		return getImage(src, pathImage, ImageResource.AcceptedMode.ANY, rect);
	}
	/**
	 * Obtains the image resource of the given source and path, optionally restricted to rect.
	 */
	public @NotNull Resource<BufferedImage> getImage(
			final @NotNull StreamResource.Source src,
			final @NotNull Path pathImage,
			final @NotNull ImageResource.AcceptedMode mode,
			final @Nullable HashableRectangle rect
			)
	{
		final ImageDescriptor desc = ImageDescriptor.create(src, pathImage, mode, rect);
		return getImage(desc);
	}

	/**
	 * Obtains a sub-image resource of the source of an already existing image resource.
	 */
	public @NotNull ImageResource getImage(
			final @NotNull ImageResource resImg,
			final @Nullable HashableRectangle rect
			)
	{
		return getImage(resImg, ImageResource.AcceptedMode.ANY, rect);
	}
	/**
	 * Obtains a sub-image resource of the source of an already existing image resource.
	 */
	public @NotNull ImageResource getImage(
			final @NotNull ImageResource resImg,
			final @NotNull ImageResource.AcceptedMode mode,
			final @Nullable HashableRectangle rect
			)
	{
		final ImageDescriptor desc = resImg.getDescriptor();
		// Only the source of resImg is reused; its own mode and rectangle are replaced.
		final ImageDescriptor descSub = ImageDescriptor.create(desc.descSource, mode, rect);
		return getImage(descSub);
	}
	/**
	 * Uses {@link ImageResource.AcceptedMode#ANY} and no rectangle.
	 */
	public <T> @NotNull ImageResource getImage(
			StreamDescriptor<T> descSrc
			)
	{
		final ImageDescriptor descRes = ImageDescriptor.create(descSrc, ImageResource.AcceptedMode.ANY, null);
		return getImage(descRes);
	}
	public @NotNull ImageResource getImage(final @Nullable ImageDescriptor des) {
		// Despite the nullable mark, ConcurrentHashMap rejects a null key with
		// NullPointerException.
		return m_imageResources.asMap().computeIfAbsent(des, d -> ImageResource.create(this, d));
	}
	public @NotNull ImageResource getImage(
			ImageDescriptor des,
			final @Nullable IOwner<? super BufferedImage> owner
			)
	{
		final ImageResource res = getImage(des);
		if (owner != null) {
			res.addOwner(owner);
		}
		return res;
	}

	/**
	 * Retrieving exisiting Resources from an ImageResource-Manager, even when those doesn't exist, it's still legal
	 * to specify those guys. The returns-type will be null then!
	 */
	public @Nullable ImageResource getImageOrNull(
			final @Nullable ImageDescriptor des,
			final @Nullable IOwner<? super BufferedImage> owner
			)
	{
		ImageResource res = getImageOrNull(des);
		if (res != null && owner != null) {
			res.addOwner(owner);
		}
		return res;
	}
	/**
	 * Retrieving exisiting Resources from an ImageResource-Manager, even when those doesn't exist, it's still legal
	 * to specify those guys. The returns-type will be null then!
	 */
	protected @Nullable ImageResource getImageOrNull(
			final @Nullable ImageDescriptor des
			)
	{
		// A null descriptor throws here too, since ConcurrentHashMap.get rejects null keys.
		return m_imageResources.asMap().get(des);
	}
	/**
	 * @return true if an image resource for des is cached.
	 */
	public boolean hasImage(
			final @Nullable ImageDescriptor des
			)
	{
		ImageResource r;
		if ((r = getImageOrNull(des)) != null) {
			return true;
		}
		return false;
	}
	/**
	 * Obtains the texture of the specified image resource.
	 */
	public @NotNull TextureResource getTexture(final @NotNull ImageResource resImg) {
		return getTexture(resImg.getDescriptor());
	}
	public @NotNull TextureResource getTexture(final @NotNull ImageDescriptor desImg) {
		return getTexture(TextureDescriptor.create(desImg));
	}
	public @NotNull TextureResource getTexture(final @NotNull TextureDescriptor des) {
		return getTexture(des, null);
	}
	public @NotNull TextureResource getTexture(
			final @NotNull File file,
			final @Nullable HashableRectangle rect
			)
	{
		return getTexture(StreamResource.Source.GENERIC, file.toPath(), rect);
	}
	/**
	 * Creates the Texture of a source image which is not required to be Texture-Size.
	 */
	public @NotNull TextureResource getTexture(final @NotNull ImageResource resImg, final @Nullable HashableRectangle rect) {
		return getTexture(resImg, ImageResource.AcceptedMode.ANY, rect);
	}
	/**
	 * Creates the Texture of a source image which is not required to be Texture-Size.
	 */
	public @NotNull TextureResource getTexture(
			final @NotNull ImageResource resImg,
			final ImageResource.AcceptedMode mode,
			final @Nullable HashableRectangle rect
			)
	{
		final ImageDescriptor desc = resImg.getDescriptor();
		final TextureDescriptor descTxt = TextureDescriptor.create(desc.descSource, mode, rect);
		return getTexture(descTxt);
	}

	public @NotNull TextureResource getTexture(
			final @NotNull StreamResource.Source src,
			Path pathImage
			)
	{
		return getTexture(src, pathImage, null);
	}

	/**
	 * Creates the Texture of a source image which is not required to be Texture-Size.
	 */
	public @NotNull TextureResource getTexture(
			final @NotNull StreamResource.Source src,
			Path pathImage,
			final @Nullable HashableRectangle rect
			)
	{
		final TextureDescriptor desc = TextureDescriptor.create(src, pathImage, rect);
		return getTexture(desc);
	}

	public @NotNull TextureResource getTexture(
			final @NotNull TextureDescriptor des,
			final @Nullable IOwner<? super Texture> owner
			)
	{
		// The lambda uses des rather than d; both are the same key here.
		final TextureResource res = m_textureResources.asMap().computeIfAbsent(des, d -> TextureResource.create(this, des));
		if (owner != null) {
			res.addOwner(owner);
		}
		return res;
	}

	/**
	 * @return the cached stream resource of descriptor, or null if none has been created yet.
	 */
	public <K> @Nullable StreamResource getStreamNoCreation(final @NotNull StreamDescriptor<K> descriptor) {
		if (descriptor == null) {
			return null;
		}
		return m_streamResources.asMap().get(descriptor);
	}
	public <K> @NotNull StreamResource getStream(final @NotNull StreamDescriptor<K> descriptor) {
		// Returns null for a null descriptor despite the not-null mark.
		if (descriptor == null) {
			return null;
		}
		// The descriptor's own resource is created and cached even when a state is returned.
		final Function<StreamDescriptor, StreamResource> f = this::obtainStreamResource;
		final StreamResource streamResource = m_streamResources.asMap().computeIfAbsent(descriptor, f);
		// A quantum descriptor resolves to the first of its states whose resource exists, else to
		// the descriptor's own resource; the states are resolved recursively through this method.
		if (!descriptor.isQuantum()) {
			return streamResource;
		}
		Stream<StreamDescriptor<K>> quantumStates = descriptor.states();
		return quantumStates
		        .map(this::getStream)
		        .filter(Objects::nonNull)
		        .filter(Resource::exists)
		        .findFirst()
		        .orElse(streamResource);
	}
	private <K> StreamResource obtainStreamResource(final StreamDescriptor<K> desStream) {
		return desStream.m_source.obtain(this, desStream.getKey());
	}
	public ImageResource getImageApp(final @NotNull String iconPath) {
		ImageResource res;
		res = getImage(StreamResource.Source.APP_PACKAGE, Paths.get(iconPath));
		if (!res.exists()) {
			// Falls back to the undefined icon when the requested one does not exist; the fallback
			// itself is not checked.
			res = getImage(StreamResource.Source.APP_PACKAGE, Paths.get(Rv_Resourceloader.getUndefinedIcon()));
		}
		return res;
	}
	/**
	 * Creates the resource of descNew carrying the data of resOrig.
	 * @deprecated replace with concrete resource implementations instead.
	 */
	@Deprecated
	protected @Nullable ImageResource alias(@Nullable ImageResource resOrig, @Nullable ImageDescriptor descNew) {
		if (resOrig == null || descNew == null) {
			return null;
		}
		ImageResource resNew = ResourceManagerSystem.this.getImage(descNew);
		// Loads resOrig synchronously on the calling thread.
		resNew.setData(resOrig.tryToLoadNow());
		return resNew;
	}
	public @Nullable boolean injectData(@Nullable BufferedImage img, @Nullable ImageResource resOld) {
		if (resOld== null) {
			return false;
		}
		resOld.flush(img);
		return true;
	}
	public Collection<ImageResource> listImageResources() {
		// A live view of the map; it reflects later inserts and cleanups.
		return m_imageResources.asMap().values();
	}
}
