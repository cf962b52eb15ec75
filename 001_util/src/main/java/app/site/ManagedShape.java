/*
 * A Shape3D for one map tile whose texture arrives asynchronously. It starts with a placeholder
 * texture and a transparency of 1, registers itself as an owner of its TextureResource, and starts
 * the load. Once the load completes, it sets the texture's filters and boundary modes, removes the
 * transparency, and installs the resource as texture. The resource calls stillNeedsData to ask
 * whether the texture is still wanted.
 */
package app.site;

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
import util.logging.Rvlog;

class ManagedShape extends Shape3D implements IOwner<Texture>
{
    /**
     * Field initializers run after the super constructor, so this captures the appearance passed
     * to super.
     */
    private final Appearance m_app = Objects.requireNonNull(getAppearance());
    private final TextureResource m_resource;

    public ManagedShape(@NotNull GeometryArray g, @NotNull TextureResource res, @NotNull Canvas3D context)
    {
        super(g, RvManagedAppearance.DEFAULT.spawn(context));
        m_app.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
        m_app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
        m_app.setTransparencyAttributes( new TransparencyAttributes(TransparencyAttributes.FASTEST, 1f) );

        // Get tex and set to shape
        m_resource = Objects.requireNonNull(res);
        RvManagedAppearance.DEFAULT.setTextureAtIndex( m_app, 0, RvTexture.NULL );

        m_resource.addOwner(this).loadAsync().thenAccept(this::whenTextureReady);
    }

    private void whenTextureReady(@NotNull Texture t)
    {
        try
        {
            // The attributes of a live texture can only be changed with the matching capabilities,
            // so only a texture that is not yet live is configured.
            if( !t.isLive() )
            {
                t.setBoundaryModeS(Texture.CLAMP_TO_EDGE);
                t.setBoundaryModeT(Texture.CLAMP_TO_EDGE);
                t.setMagFilter(Texture.LINEAR_SHARPEN_RGB);
                t.setMinFilter(Texture.BASE_LEVEL_LINEAR);
            }

            m_app.setTransparencyAttributes(null);
            RvManagedAppearance.DEFAULT.setTextureAtIndex( m_app, 0, m_resource );
        }
        catch (Exception e)
        {
            Rvlog.logger.debug("error creating mipmap for map view :" + Rvlog.toString(e));
        }
    }

    @Override
    public boolean stillNeedsData(Resource<? extends Texture> res)
    {
        // The data stays wanted only while this shape's appearance is part of a live scene graph.
        return getAppearance().isLive();
    }
}
