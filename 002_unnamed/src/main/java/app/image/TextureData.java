package app.image;

import resource.ImageResource.AcceptedMode;
import resource.StreamDescriptor;
import resource.TextureDescriptor;

/** Description of a texture made from an image source read in the given mode (as 001 resource.TextureDescriptor). */
public class TextureData extends TextureDescriptor {

	protected TextureData(StreamDescriptor<?> source, AcceptedMode mode) {
		super(source, mode, null);
	}

	public static TextureData of(StreamDescriptor<?> source, AcceptedMode mode) {
		return new TextureData(source, mode);
	}
}
