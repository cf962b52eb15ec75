/*
 * Describes a texture by wrapping one ImageDescriptor. Every factory ends in the protected
 * constructor, which builds that image descriptor from a stream descriptor, a mode and an optional
 * rectangle. Equality, hashing and getSource all defer to the wrapped image descriptor, so two
 * texture descriptors match exactly when their images do.
 */
package resource;

import java.nio.file.Path;
import java.util.Objects;

import org.jogamp.java3d.Texture;

import rv3D.NotNull;
import rv3D.Nullable;

public class TextureDescriptor extends Descriptor {
	@NotNull final ImageDescriptor descImage;
	
	@Override
	public String toString() {
		return "Texture of " + descImage.toString();
	}

	@Override
	public @NotNull Class<?> getType() {
		return Texture.class;
	}

	/**
	 * Creates a texture descriptor from an existing image descriptor.
	 */
	@NotNull 
	public static TextureDescriptor create(@NotNull final ImageDescriptor desc) {
		// Only the source, mode and rectangle of desc carry over into the rebuilt image
		// descriptor; a desc with no source fails here with a NullPointerException carrying this
		// message.
		final StreamDescriptor<?> descSource = Objects.requireNonNull(desc.descSource, "Missing source descriptor of image.");
		return create(descSource, desc.mode, desc.rect);
	}
	
	@NotNull
	public static TextureDescriptor create(@NotNull final ISource source, @NotNull final Path pathImage) {
		return create(ImageDescriptor.create(source, pathImage));
	}
	
	@NotNull
	public static TextureDescriptor create(@NotNull final StreamDescriptor<?> source, @NotNull final ImageResource.AcceptedMode mode,
														@Nullable final HashableRectangle rect) {
		return new TextureDescriptor(source, mode, rect);
	}
	
	@NotNull
	public static TextureDescriptor create(@NotNull final StreamDescriptor<?> source, @NotNull final ImageResource.AcceptedMode mode) {
		// Leaves the rectangle null, the same as calling the three-argument form with a null rect.
		return new TextureDescriptor(source, mode, null);
	}

	@NotNull
	public static TextureDescriptor create(@NotNull final ISource source, @NotNull final Path pathImage,
														@Nullable final HashableRectangle rect) {
		// The image is requested with AcceptedMode.ANY, whatever the file holds.
		return create(ImageDescriptor.create(source, pathImage, ImageResource.AcceptedMode.ANY, rect));
	}
	
	@NotNull
	protected TextureDescriptor(@NotNull StreamDescriptor<?> source, @NotNull ImageResource.AcceptedMode mode, 
					 			@Nullable HashableRectangle rect) {
		descImage = ImageDescriptor.create(source, mode, rect);
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == this)
			return true;
		if (obj instanceof TextureDescriptor other) 
			return descImage.equals(other.descImage);
		else return false;
	}

	
	@Override
	public int hashCode() {
		// Combines the class object with descImage, which keeps the hash consistent with equals
		// because equals compares only descImage.
		return Objects.hash(TextureDescriptor.class, descImage);
	}

	@Override
	public ISource<?> getSource() {
		return descImage.getSource();
	}

}
