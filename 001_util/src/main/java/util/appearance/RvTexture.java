/*
 * Wraps an optional Java3D texture and caches one texture per Canvas3D in a synchronized map,
 * while getWithoutContext bypasses the cache. NULL wraps no texture and yields null for every
 * canvas.
 */
package util.appearance;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Texture;

import rv3D.NotNull;
import rv3D.Nullable;

import util.images.RvUtilImage;
import util.logging.Rvlog;

public class RvTexture
{
	private final Map<Canvas3D, @Nullable Texture> m_copiesPerCanvas = Collections.synchronizedMap( new HashMap<>() );
	@Nullable private final Texture m_texture;
	
	public RvTexture(Texture tx)
	{
	    m_texture = tx;
	}
	
	public RvTexture(BufferedImage img)
	{
	    this(RvUtilImage.imageToTexture( img ));
	}
	
	// the first canvas gets the original texture, every further canvas its own clone
	public synchronized Texture getForContext( @NotNull RvManagedAppearance.UserData data )
	{
		// Repeat calls for a cached canvas return the stored texture. With a null texture, compute
		// stores nothing and the map stays empty.
		if(m_copiesPerCanvas.isEmpty()) return m_copiesPerCanvas.compute( data.context, (c,t) -> m_texture );
		return m_copiesPerCanvas.computeIfAbsent( data.context, c -> getClone() );
	}
	
	public Texture getWithoutContext()
	{
		return m_texture;
	}

	protected synchronized Texture getClone()
	{
		if(m_texture == null)
		{
			Rvlog.logger.debug( "getClone of null data." );
			return null;
		}
		// A shallow clone; boundary modes and filters are then copied explicitly from the source.
		final Texture t = (Texture) m_texture.cloneNodeComponent( false );
		t.setBoundaryModeS( m_texture.getBoundaryModeS() );
		t.setBoundaryModeT( m_texture.getBoundaryModeT() );
		t.setMagFilter( m_texture.getMagFilter() );
		t.setMinFilter( m_texture.getMinFilter() );
		return t;
	}

	public final static RvTexture NULL = new RvTexture((Texture)null)
	{
		@Override
		protected synchronized Texture getClone(){ return null; };
	};

}
