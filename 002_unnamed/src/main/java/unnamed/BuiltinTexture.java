package unnamed;

import java.awt.image.BufferedImage;

/** The textures the program makes by itself, each with its cache. */
public enum BuiltinTexture {
    /** A fully transparent pixel. */
    TRANSP(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));

    public final TextureCache texture;

    BuiltinTexture(BufferedImage image) {
        this.texture = new TextureCache(image);
    }
}
