/*
 * A 3D tile that stays fully transparent while its texture loads in the background, then drops the
 * transparency and shows the texture in slot 0. It registers itself as an owner of the texture
 * resource, and the resource asks it whether the data is still needed, which holds while its
 * appearance is live.
 */
package unnamed;

import java.util.Objects;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TransparencyAttributes;

import resource.IOwner;
import resource.Resource;
import resource.TextureResource;

import rv3D.NotNull;

import util.appearance.RvManagedAppearance;
import util.appearance.RvTexture;

/**
 * One tile of a tiled image (as 001 app.site.ManagedShape, which is package-private there): shown
 * fully transparent until its texture has loaded, then textured.
 */
public class ImageTile extends Shape3D implements IOwner<Texture> {

	/**
	 * Field initializers run after the super constructor, so this is the appearance spawned for
	 * the canvas.
	 */
	private final Appearance appearance = Objects.requireNonNull(getAppearance());
	private final TextureResource resource;

	public ImageTile(@NotNull GeometryArray g, @NotNull TextureResource res, @NotNull Canvas3D context) {
		super(g, RvManagedAppearance.DEFAULT.spawn(context));
		// Both capabilities must be set before the shape goes live so textureReady can change
		// texture and transparency later.
		appearance.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
		appearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		appearance.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.FASTEST, 1f));
		resource = Objects.requireNonNull(res);
		RvManagedAppearance.DEFAULT.setTextureAtIndex(appearance, 0, RvTexture.NULL);
		resource.addOwner(this).loadAsync().thenAccept(this::textureReady);
	}

	private void textureReady(@NotNull Texture t) {
		try {
			// Filters and edge modes are set only on a texture not yet live, since a live one
			// rejects such changes.
			if (!t.isLive()) {
				t.setBoundaryModeS(Texture.CLAMP_TO_EDGE);
				t.setBoundaryModeT(Texture.CLAMP_TO_EDGE);
				t.setMagFilter(Texture.LINEAR_SHARPEN_RGB);
				t.setMinFilter(Texture.BASE_LEVEL_LINEAR);
			}
			appearance.setTransparencyAttributes(null);
			RvManagedAppearance.DEFAULT.setTextureAtIndex(appearance, 0, resource);
		} catch (Exception e) {
			// On failure the tile simply stays transparent.
			Log.logger.debug(Log.format(e));
		}
	}

	@Override
	public boolean stillNeedsData(Resource<? extends Texture> res) {
		return getAppearance().isLive();
	}
}
