/*
 * Holds a locator's view inside a panel: the scene-graph root, the subclass's image blocks, a
 * cache of canvas values fed to block shaders, and the list of blocks still tweening. The
 * constructor connects a MipmapUpdatingTask, which later picks high-resolution blocks and
 * registers them through addBlockLive. updateUniformsPRE pushes uniforms to every block
 * unconditionally. The three-argument updateUniformsPOST pushes them only when canvas values,
 * depth mode, a patch or the caller require it, and then advances tweens. Loads start with
 * useLocator, which cancels the optimization pass and hands a global load ID to the subclass's
 * loadLocator.
 */
package pov;

import gpu.computing.RvGPUManager;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.vecmath.Tuple2i;

import pov.panoramic.RvDemolisher;
import pov.panoramic.RvPanoResourcePack;

import resource.IOwner;
import resource.Resource;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tasks.RvPanelFade;

import tuples.Points;

import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;
import view.pov.RvPovHistoryPoint;

public abstract class PovRepresentation implements IOwner<Object>
{
	/**
	 * Upper bound applied by setMipmapLimit; the lower bound is 1.
	 */
	public static int MAX_MIPMAPVALUE = 25;
	public static boolean DEFAULT_LIVE_EPC = false;
	protected static boolean LOG_TIMES  = false;

	public static boolean DO_TWEEN = true;

	@NotNull
	public final BranchGroup root;
	

	public  static String USE_SHADERS = "POV";

	/**
	 * Blocks whose tween is running. Copy-on-write lets removeIf and iteration work on a snapshot
	 * while the optimization task adds blocks.
	 */
	protected final List<POVMipmapBlock> m_blocksLive = new CopyOnWriteArrayList<POVMipmapBlock>();
	
	
	protected Float m_fov =0.5f, m_frontClip = 0.01f, m_backClip = 500f;
	protected final Tuple2i m_sizeT = new Points.Point2i();
	private boolean m_doDepth = false,m_hasDepth = false;
	private Float m_fMask = 0.f;
	
	@NotNull
	protected final RvLocator m_locator;			// locator d'on on est parti
	@NotNull
	protected final RvPanel m_panel;
	@NotNull
	protected final RvCanvas3D m_canvas;
	@NotNull
	protected final MipmapUpdatingTask m_optimizationTask; 
	
	/**
	 * The defaults are 9 normally and 6 for UHD, set in the static fields further down.
	 */
	public static int getMipmapLimit(boolean UHD) 
	{
		if(UHD)
		{
			return s_mipmapLimitUHD;
		}
		return s_mipmapLimit;
	}

	/**
	 * Clamps the value to 1..MAX_MIPMAPVALUE, so 0 becomes 1 and 40 becomes 25. The change time is
	 * stamped only when the stored value really changes; MipmapUpdatingTask uses that stamp to
	 * show blocks in the debug state for 1.5 s.
	 */
	public static void setMipmapLimit(boolean UHD,int value) 
	{
		if(value < 1)value = 1;
		if(value > MAX_MIPMAPVALUE) value = MAX_MIPMAPVALUE;
		
		if(UHD)
		{
			if(s_mipmapLimitUHD != value)
			{
				MipmapUpdatingTask.lastChangedMipLimitUHD = System.currentTimeMillis();
			}
			s_mipmapLimitUHD = value;
		}
		else
		{
			if(s_mipmapLimit != value)
			{
				MipmapUpdatingTask.lastChangedMipLimit = System.currentTimeMillis();
			}
			
			s_mipmapLimit = value;
		}
	}
	
	@NotNull
	public RvLocator getLocator() 
	{
		return m_locator;
	}
	
	//--------------------------------------------------------------------------------------
	//render EPCs
	
	private boolean m_bWithLiveEPC  = DEFAULT_LIVE_EPC;

	public boolean isWithLiveEPC()
	{
		return m_bWithLiveEPC;
	}
	
	public void setWithLiveEPC(boolean bValue)
	{
		// XOR is true only when the flag actually flips, and that result is passed as maskEnabler.
		boolean diff= m_bWithLiveEPC ^ bValue;
	
		m_bWithLiveEPC = bValue;
		
		updateUniformsPOST(null, diff);
	}
	
	/**
	 * Returns false at once for any canvas other than this representation's own. Uniforms reach
	 * every block when the caller forces it, a patch exists, or updateUniformCache found a change.
	 * The result is true while something was pushed or blocks are still tweening.
	 */
	protected synchronized boolean updateUniformsPOST(RvCanvas3D canvas, float dt, boolean maskEnabler)
	{
		if(canvas != this.m_canvas) return false;
		
		boolean gonext = false;
		gonext = maskEnabler || this.hasPatch();

		final boolean bDoDepth = isWithLiveEPC() && hasDepthLoaded();
		boolean changedUniforms = updateUniformCache(gonext, bDoDepth);
		
		gonext = gonext || changedUniforms;
		try
		{
			
			if (gonext)
			{
				// PATCH : demolition
				Float demoAmplitude = RvGPUManager.Blinkers.DEMOLITION.amplitude();
	
				final Float fDoDepth = bDoDepth ? 1.0f : 0.0f;
	
				for (POVMipmapBlock x : this.blocksFlat())
				{					
					x.updateUniforms(fDoDepth,m_fov, m_backClip, m_frontClip,m_sizeT, demoAmplitude,m_fMask);
				}
			}
			
			
			// update tweened blocks
			if (DO_TWEEN)
			{
				long startMilli = System.currentTimeMillis();
				// doTween returns true once a block's tween has passed 800 ms, or when the block
				// is not tweening or lacks a usable texture, so all such blocks leave the list.
				m_blocksLive.removeIf(block -> block.doTween(startMilli));
			}
		}
		catch(Exception ex)
		{
			Rvlog.logger.error(Rvlog.toString(ex));
		}
		
		if(!gonext && m_blocksLive.isEmpty()) return false;
		
		return true;
	}

	protected abstract boolean hasPatch();

	/**
	 * Unlike the POST path, this pushes to every block whether or not anything changed, with the
	 * demolition amplitude only when a patch exists. The cache is refreshed first so the values
	 * are current; its change result is not needed here.
	 */
	public final void updateUniformsPRE() 
	{
		final boolean bDoDepth = isWithLiveEPC() && hasDepthLoaded();
		final Float fdoDepth = bDoDepth ? 1.0f : 0.0f;
		updateUniformCache(bDoDepth, bDoDepth);
		
		float fAmplitude = 0.0f;
		if (hasPatch())
		{
			fAmplitude = RvGPUManager.Blinkers.DEMOLITION.amplitude();
		}

		for (POVMipmapBlock block : this.blocksFlat())
		{	
			block.updateUniforms(fdoDepth, m_fov, m_backClip,m_frontClip,m_sizeT, fAmplitude,m_fMask);
		}
		
		
	}

	
	public abstract boolean updateUniformsPOST(RvCanvas3D canvas, boolean maskEnabler);
	//--------------------------------------------------------------------------------------
	
	protected PovRepresentation(	@NotNull RvLocator locator, 
									@NotNull RvPanel panel,
									@NotNull MipmapUpdatingTask task)
	{
		// Capabilities must be set before the group is live; they allow detaching the root and
		// reading or editing its children and bounds later.
		root = new BranchGroup();
		synchronized(this.root)
		{
			root.setCapability(BranchGroup.ALLOW_DETACH);
			root.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			root.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			root.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
			
			root.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
			root.setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);
			
			root.setPickable(false);
		}
		m_locator  = Objects.requireNonNull(locator, "It is not allowed to represent the null locator");
		root.setName(locator.name() + " in " + panel.customName());
		m_panel = Objects.requireNonNull(panel);
		m_canvas = Objects.requireNonNull(panel.canvas());

		// connect runs last in this constructor, after every field here is set; fields declared in
		// subclasses still hold their defaults when it runs.
		m_optimizationTask = Objects.requireNonNull(task);
		m_optimizationTask.connect(this);
	}
	
	
	
	/**
	 * Detaches only when the root has a parent, then lets the subclass clear its content.
	 */
	protected final void detach()
	{
		if(this.root.getParent() != null) this.root.detach();
		
		this.clear();
		
	}
	




	/**
	 * Copies canvas size, field of view and clip distances into the cached fields. Returns true if
	 * any of them, or the depth flag, differs from the last call; resizing from 800x600 to
	 * 1024x768, for example, updates m_sizeT and forces a push. A true gonext argument always
	 * yields true.
	 */
	protected  boolean updateUniformCache(boolean gonext, final boolean bDoDepth) 
	{
		if(m_canvas != null)
		{				
			if(m_sizeT.x != m_canvas.getWidth() || m_sizeT.y != m_canvas.getHeight())
			{
				m_sizeT.set(m_canvas.getWidth(),m_canvas.getHeight());
				gonext = true;
			}
			
			float value = (float) m_canvas.fieldOfView();
			if(m_fov.floatValue() != value)
			{
				m_fov = value;
				gonext = true;
			}
			
			value = (float) m_canvas.frontClipDistance();
			if(m_frontClip.floatValue() != value)
			{
				m_frontClip = value;
				gonext = true;
			}
			
			value = (float) m_canvas.backClipDistance();
			if(m_backClip.floatValue() != value)
			{
				m_backClip = value;
				gonext = true;
			}
		}

		// The mask shows only on a point-of-view panel with depth available and its mask switched
		// on; a mask change alone does not set gonext.
		boolean displayMask = m_panel instanceof RvPanelPointOfView
								&&
								m_hasDepth
								&&
								((RvPanelPointOfView)m_panel).isMask();
		
		m_fMask = displayMask ? 1.f :0.f;
		
		if(bDoDepth != m_doDepth)
		{
			m_doDepth = bDoDepth;
			gonext = true;
		}
		return gonext;
	}
	
	/** returns the sequentiel id of this load.*/
	public long useLocator(	RvPovHistoryPoint nextLookat,
							LocImageType type,
							boolean highres,
							RvPanelFade optionalFadeOut)
	{					
		// Stops the optimization pass without destroying it, so the locator and connection remain
		// for later runs.
		m_optimizationTask.cancel(false);
		// The counter is static, so IDs rise across all representations and the first load gets 1.
		// The future is not awaited, so load errors only reach the log.
		long id = s_totalLoads.incrementAndGet();

		loadLocator(nextLookat,type, highres,optionalFadeOut,id)
				.exceptionally(t -> {
						Rvlog.logger.error(Rvlog.toString(t));
						return null;
				});

		return id;
	}
	
	
	static class ColorSettings
	{
		//contrast brightness saturation
		float b,c,s;
		int min = 0,minLoc = 0 , max = 255,maxLoc = 255;		
	}
	
	
	/**
	 * Maps the settings' intensity window into the locator's own window. For gray images, locator
	 * 51..204 gives 0.2..0.8 with range 0.6; a settings window of 51..255 then yields minf
	 * 0.2+0.2*0.6 = 0.32 and maxf 0.8. Color images use the full 0..255 window with locator
	 * 0..255, giving 0..1.
	 */
	public void autoAdjustImageLevels(@Nullable LocImageType type)
	{
		if(type == null)	return;//stop si null
		
		int min = 0,minLoc = 0 , max = 255,maxLoc = 255;
		//contrast,brightness,saturation
		float b,c,s;
	
		if(type.getMode() == RvLocator.ImageMode.GRAY)
	 	{

			min = RvGraphicalSettings.SETTING_BWINTENSITY_MIN;
			max = RvGraphicalSettings.SETTING_BWINTENSITY_MAX;
			minLoc = m_locator.get_BWINTENSITY_MIN(); 
			maxLoc = m_locator.get_BWINTENSITY_MAX(); 
			
			b = RvGraphicalSettings.SETTING_BWBRIGHTNESS;
			c = RvGraphicalSettings.SETTING_BWCONTRAST;
			s = 1;
		}
		else
		{
		
			min = 0;
			max = 255;
								
			b = RvGraphicalSettings.SETTING_BRIGHTNESS;
			c = RvGraphicalSettings.SETTING_CONTRAST;
			s = RvGraphicalSettings.SETTING_SATURATION;
		}
		
		// Widens an empty settings window by one so min and max differ.
		if(min == max) max++;
		
		float minfLoc = minLoc/255f;
		float maxfLoc = maxLoc/255f;

		float range = maxfLoc - minfLoc;
		
		float minf = (minfLoc + min/255f * range);
		float maxf = (minfLoc + max/255f * range);

		// Passes the smaller bound first, since a locator window with max below min gives a
		// negative range and reversed bounds.
		if(minf < maxf)
		{
			scaleColors(minf, maxf,b,c,s);
		}
		else
		{
			scaleColors(maxf, minf,b,c,s);			
		}
			
		this.updateUniformsPOST(this.getPanel().canvas(), true);
	}

	private static int s_mipmapLimit = 9;
	private static int s_mipmapLimitUHD = 6;
	
	static AtomicLong s_totalLoads = new AtomicLong();
	
	/**
	 * Forwards the level settings unchanged to every block of the subclass.
	 */
	protected void scaleColors(float min, float max, float brightness, float contrast, float saturation)
	{
		for(POVMipmapBlock mip : this.blocksFlat())
			mip.scaleColors(min, max,brightness,contrast,saturation);
	}
	
	protected abstract CompletableFuture<Boolean> loadLocator(
					RvPovHistoryPoint nextLookat,
					LocImageType type,
					boolean highres,
					RvPanelFade optionalFadeOut, long newID);
	
	public abstract void resynchronizeWithLocator();
	
	public void pauseRenderingOptimization() 
	{
		m_optimizationTask.pause();
	}
	
	public void optimizeRendering() 
	{
		m_optimizationTask.startRebootOrResume(m_locator, this);
	}
	
	public abstract void clear();
	
	
	public abstract boolean hasDepthLoaded();
	public abstract void patchMaskIsUpdated(@Nullable RvDemolisher pri, @Nullable BufferedImage maskImage, boolean fail);

	
	//------------------------------------------------------------------------------------------------------
	@Override
	public boolean stillNeedsData(Resource<? extends Object> resource)
	{
		// A resource stays needed while the root is live in the scene or a load is running.
		return this.isLiveOrLoading();
	}
	
	//------------------------------------------------------------------------------------------------
	
	abstract protected List<? extends POVMipmapBlock> blocksFlat();
	
	protected boolean m_bIsLoading = false;
	protected boolean isLoading()
	{
		return m_bIsLoading;
	}
	
	/**
	 * Adjusts image levels, then has the panel switch to this representation. Any throwable is
	 * logged and gives false. In every case the pack's locator is freed from this owner and the
	 * loading flag is cleared.
	 */
	public boolean moveAndMaybeLoadHR(RvPovHistoryPoint nextLookat,
										LocImageType imgType,
										RvPanelFade optionalFadeOut,
										RvPanoResourcePack pack)
	{
		try
		{
			autoAdjustImageLevels(imgType);
			
			this.getPanel().actuallySwitchLocators(nextLookat, imgType, this, optionalFadeOut);

		}catch (Throwable e) 
		{
			Rvlog.logger.error(RvUtil.sprintf("Error changing stations : %s", Rvlog.toString(e)));
			return false;
		}
		finally
		{
			if(pack != null)
				pack.getLocator().freeFrom(this);
			
			m_bIsLoading = false;
		}
		
		return true;
	}

	//add a block to the list of blocks which need updating
	public void addBlockLive(POVMipmapBlock block)
	{
		// Blocks compare by identity, so the same block object is listed only once.
		if(!m_blocksLive.contains(block))
		{
			m_blocksLive.add(block);
		}
	}
	
	public void logExistingTextures()
	{
		
	}

	public RvPanel getPanel() {
		return this.m_panel;
	}
	
	protected boolean isLiveOrLoading()
	{
		if(!root.isLive() && !isLoading())
		{
			return false;
		}
		return true;
	}

	/**
	 * Read by updateUniformCache when it decides whether the depth mask is shown.
	 */
	public void setDepthAvailable(boolean exists) 
	{
		this.m_hasDepth = exists;
	}
	
}
