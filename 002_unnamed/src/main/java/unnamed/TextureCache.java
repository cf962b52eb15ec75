/*
 * Shares one texture across several 3D canvases and caches the texture given to each canvas.
 * textureFor hands the original texture to the first canvas it sees and a copy from copyTexture to
 * each later canvas, and subclasses can override copyTexture.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Texture;

import util.graphics.RvDisplay3DManager.AppearanceParam;

/**
 * Keeps one texture per canvas: the first canvas gets the original texture,
 * later canvases get copies of it.
 */
public class TextureCache {

    public TextureCache(final Texture texture) {
        this.texture = texture;
    }

    public TextureCache(final BufferedImage image) {
        this(ImageBytesReader.toTexture(image));
    }

    public synchronized Texture textureFor(@NotNull final AppearanceParam view) {
        // Example: canvas A asks first and gets the original, canvas B then gets a copy, and A
        // asking again gets its cached original back.
        if (texturesByCanvas.isEmpty()) {
            return texturesByCanvas.compute(view.canvas, (canvas, it) -> texture);
        }
        // computeIfAbsent runs copyTexture only once per new canvas, and the caller's lock keeps
        // the empty check and the insert atomic.
        return texturesByCanvas.computeIfAbsent(view.canvas, any -> copyTexture());
    }

    public Texture getTexture() {
        return texture;
    }

    /**
     * A cache without a texture; every lookup yields {@code null}.
     */
    public static final TextureCache EMPTY = new NullTextureCache(null);

    protected synchronized Texture copyTexture() {
        // With no texture there is nothing to clone, so the result is null.
        if (texture == null) {
            Diagnostics.log.debug(nullTextureMessage);
            return null;
        }
        final var copy = (Texture) texture.cloneNodeComponent(false);
        // Boundary modes and filters are set again on the clone so that every copy samples like
        // the original.
        copy.setBoundaryModeS(texture.getBoundaryModeS());
        copy.setBoundaryModeT(texture.getBoundaryModeT());
        copy.setMagFilter(texture.getMagFilter());
        copy.setMinFilter(texture.getMinFilter());
        return copy;
    }

    /**
     * Maps each canvas to the texture handed out for it, which is null when no texture was
     * available.
     */
    private final Map<Canvas3D, @Nullable Texture> texturesByCanvas = Collections.synchronizedMap(new HashMap<>());

    @Nullable
    private final Texture texture;

    private static final String nullTextureMessage = "";
}
