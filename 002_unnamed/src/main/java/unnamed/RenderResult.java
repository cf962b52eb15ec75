package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Objects;

import pov.panoramic.ErrorCodes;

/**
 * Images produced by a render pass: colour, depth and mask, with the three small extra
 * images, and the status of the pass.
 */
public record RenderResult(
		@Nullable BufferedImage irgb,
		@Nullable BufferedImage depth,
		@Nullable BufferedImage mask,
		@Nullable BufferedImage irgbZ,
		@Nullable BufferedImage depthZ,
		@Nullable BufferedImage depthZ2,
		@NotNull ErrorCodes code) {

	/**
	 * The short form leaves the three small images null.
	 */
	public RenderResult(@Nullable BufferedImage irgb, @Nullable BufferedImage depth, @Nullable BufferedImage mask, @NotNull ErrorCodes code) {
		this(irgb, depth, mask, null, null, null, code);
	}

	public RenderResult {
		Objects.requireNonNull(code);
	}

	/**
	 * A result without images.
	 */
	public static RenderResult empty(@NotNull ErrorCodes code) {
		return new RenderResult(null, null, null, code);
	}

	public RenderResult withCode(@NotNull ErrorCodes code) {
		return new RenderResult(irgb, depth, mask, irgbZ, depthZ, depthZ2, code);
	}

	public boolean isSuccess() {
		return code == ErrorCodes.SUCCESS;
	}

	public boolean hasImages() {
		return irgb != null && depth != null;
	}

	/**
	 * Size of the colour image, or of the depth image when there is no colour image.
	 */
	public Dimension getSize() {
		BufferedImage image = irgb != null ? irgb : depth;
		return image != null ? new Dimension(image.getWidth(), image.getHeight()) : new Dimension();
	}
}
