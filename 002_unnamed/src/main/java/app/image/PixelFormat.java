package app.image;

import resource.RvDepthBuffer.DepthBufferVersion;

/** Encoding of the distances in a panoramic depth image (the constants of 001 RvDepthBuffer.DepthBufferVersion). */
public enum PixelFormat {
	UNDEFINED, FORMAT_V1, FORMAT_V2;

	public DepthBufferVersion version() {
		return DepthBufferVersion.valueOf(name());
	}

	/** Whether images of this format keep an alpha channel. */
	public boolean hasAlpha() {
		return version().useAlphaChannel();
	}
}
