/*
 * A texture cache whose copies are always null, so canvases after the first get null instead of a
 * copy.
 */
package unnamed;

import org.jogamp.java3d.Texture;

class NullTextureCache
extends TextureCache
{

    NullTextureCache(final Texture texture) {
        super(texture);
    }

    @Override
    protected synchronized Texture copyTexture() {
        return null;
    }
}
