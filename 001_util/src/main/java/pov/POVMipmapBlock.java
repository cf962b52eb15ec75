package pov;

import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Tuple2i;

import rv3D.NotNull;
import rv3D.Nullable;

import util.appearance.RvManagedAppearance;
import util.gen.RvUtil;
import util.logging.Rvlog;

public abstract class POVMipmapBlock implements Comparable<POVMipmapBlock>
{
	protected static final float TWEEN_TIME = 800;
	public final TransformGroup root;
	protected boolean m_released;
	protected final RvManagedAppearance.AttributeSetter m_fHighTexMix;
	
	public enum State{HIDDEN, SHOWN, DEBUG};
	
	protected boolean m_isTweening = false;

	protected final ShaderAppearance m_appearance;
	protected RvManagedAppearance m_manager;
	protected final PovRepresentation m_parent;
	
	protected long m_gotMyTextureAt = -1;    // millisecond fo our time system, is tweening if active
	protected boolean m_isTextureOk = false;
	protected double hotness;
	
	
	public final int compareTo(POVMipmapBlock other)
	{
		return Double.compare(hotness, other.hotness);
	}
	


	@Override
	public boolean equals(Object obj) {
		// Blocks are equal only by identity, which keeps the contains checks on the live list per
		// instance.
		if (this == obj)
			return true;
	
		return false;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	protected POVMipmapBlock(String shader,PovRepresentation ctx)
	{
		m_parent = ctx;
		m_manager = RvManagedAppearance.getFor(shader);
		m_appearance = m_manager.spawnShaded(ctx.m_canvas);
		
		root = new TransformGroup();
		
		// The mix uniform starts at 0, so no high-res texture shows until a tween or an explicit
		// set raises it.
		m_fHighTexMix = m_manager.geUniformValueSetter(m_appearance,"u_fHighTexMix", Float.class);
		m_fHighTexMix.setAnyway(0.f);
	}

	public void updateUniforms(Float doDepth, Float fov, Float backClip, Float frontClip,Tuple2i sizeT, Float fAmplitude, Float fMask) {
	}

	public abstract void updateHighResState(@NotNull State state);
	public abstract void release();
	public abstract void scaleColors(float min, float max, float brightness, float contrast, float saturation);
	
	@NotNull
	protected State m_state = State.HIDDEN;

	public final void setHotness(double d) {
		hotness = d;
	}
	
	protected void startTween() 
	{
		// With tweening on, the high-res mix starts at 0 and the block is registered for per-frame
		// updates. With tweening off, the texture is shown at full mix at once.
		if(PovRepresentation.DO_TWEEN)
		{
			long now = System.currentTimeMillis();
			m_gotMyTextureAt = now;
			m_isTweening = true;
			m_fHighTexMix.setAnyway( 0.f);		// TODO : checker si c'est une bonne idee.
			m_parent.addBlockLive(this);
		}
		else
		{
			m_gotMyTextureAt = 0;
			m_fHighTexMix.setAnyway(1.f);		// TODO : checker si c'est une bonne idee.
		}
	}
	
	/**
	 *  tweens a block back to life. 
	 * @param time : value of System.currentTimeMillis() to check how much we should tween it
	 * @return if the tween was finished
	 */
	boolean doTween(long time)
	{
		if (!m_isTweening || !m_isTextureOk) return true;
				
		// Returning true makes updateUniformsPOST drop the block from the live list. So a block
		// that is not tweening, or has no usable texture yet, is removed on the next pass.
		final float tweeningMultiplier = (time - m_gotMyTextureAt) / TWEEN_TIME;
		m_fHighTexMix.setAnyway(RvUtil.clamp(tweeningMultiplier,0.f,1.f));
		
		if(tweeningMultiplier >= 1.f)
		{
			m_isTweening = false;		// son tween est fini
			return true;
		}
		return false;
	}
	
	protected void adjustTextureAttributes(@Nullable Texture texture)
	{
		if(texture == null)
		{
			Rvlog.logger.debug("adjustTextureAttributes(null)");
			return;
		}
		
		// attributes can only be changed while the texture is not live
		if(!texture.isLive())
		{
			texture.setBoundaryModeS(Texture.CLAMP_TO_EDGE);
			texture.setBoundaryModeT(Texture.CLAMP_TO_EDGE);
			
			texture.setMagFilter(Texture.LINEAR_SHARPEN_RGB);
			texture.setMinFilter(Texture.BASE_LEVEL_LINEAR);
		}
	}
}
