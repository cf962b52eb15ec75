/*
 * Chooses which high-resolution mipmap blocks of a PovRepresentation are shown, as background work
 * on the panel's optimizing executor. startRebootOrResume stores the locator and submits
 * taskEntryPoint. That method reads the canvas look direction and runs iterate. iterate asks the
 * subclass for candidate blocks, sorts them by hotness, shows the first ones up to the mipmap
 * limit and hides the rest. A run ID, raised by each start, pause or cancel, lets a pass in
 * progress detect that it has been superseded.
 */
package pov;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Future;

import pov.panoramic.PanoramicPovBranchGroup;

import tuples.Points;
import tuples.Vectors;

import util.logging.Rvlog;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;

public abstract class MipmapUpdatingTask 
{
	/**
	 * Millisecond timestamps written by PovRepresentation.setMipmapLimit when a limit changes;
	 * iterate compares them with the clock to show blocks in the debug state for 1.5 s.
	 */
	public static long lastChangedMipLimitUHD = 0;
	public static long lastChangedMipLimit = 0;
	
	public boolean useRed = false;
	
	protected Future<Boolean> m_currentFuture;
	protected final RvPanel m_parentPanel;
	private long m_runID = 0;
	protected RvLocator m_usedLocator;
	
	public abstract void connect(PovRepresentation representation);
	
	protected boolean isCurrentRunID(long id)
	{
		if (m_runID == id)
		{
			return true;
		}
		return false;
	}
	
	public static class Fov
	{
		public final double x,y,diagonal;
	
		Fov(double x, double y,double diagonal)
		{
			this.x = x;
			this.y = y;
			this.diagonal = diagonal;
		}
	}
	/**
	 * Reused buffer that each iterate call clears and refills with the subclass's candidate
	 * blocks.
	 */
	private final List<POVMipmapBlock> m_cachedList = new ArrayList<POVMipmapBlock>();
	
	public static void toggleShowFOV()
	{
		s_bShowFOV = !s_bShowFOV;
	}
	
	protected static final double MAX_FOV_MIPMAP = Math.PI * 7. / 8.;		// Above this threshold, the whole projection mipmap must be hidden.
	protected static final double MAX_FOV_MIPMAP_UHD = Math.PI / 2.;
	protected static boolean s_bShowFOV = false;

	
	/**
	 * Identifies what a block was loaded from. Two states are equal only if neither is debug,
	 * image type and key match, the locators are equivalent or partners, and both agree on UHD.
	 */
	protected static class BlockState
	{
		final RvLocator locator;
		final String acquisitionKey;
		final LocImageType imageType;
		final boolean isDebug;
		
		public BlockState(RvLocator locator, String acquisitionKey, LocImageType imageType, boolean isDebug) {
			super();
			this.locator = locator;
			this.acquisitionKey = acquisitionKey;
			this.imageType = imageType;
			this.isDebug = isDebug;
		}
		
		@Override
		public boolean equals(Object other)
		{
			if (!(other instanceof BlockState))
			{
				return false;
			}
			BlockState blockState = (BlockState) other;
			if (this.isDebug || blockState.isDebug)
			{
				return false;
			}
			if (!imageType.equals(blockState.imageType))
			{
				return false;
			}
			if (!acquisitionKey.equals(blockState.acquisitionKey))
			{
				return false;
			}
			if (!locator.equivalentOrPartner(blockState.locator))
			{
				return false;
			}
			
			if (locator.isUHD() != blockState.locator.isUHD())
			{
				return false;
			}
			
			return true;
		}
		
		@Override
		public int hashCode()
		{
			return Objects.hash(locator, acquisitionKey, imageType);
		}
	}
	
	protected MipmapUpdatingTask(RvPanel panel)
	{
		m_parentPanel = panel;
	}
	
	/**
	 * Bumping first marks any running pass as stale before the future is interrupted. With
	 * destroy, the locator is dropped too, so later runs of taskEntryPoint return false at once,
	 * and the subclass disconnects.
	 */
	public void cancel(boolean destroy)
	{
		bump();
		if (m_currentFuture != null && !m_currentFuture.isDone())
		{
			m_currentFuture.cancel(true);
		}
		if (destroy)
		{
			m_usedLocator = null;
			disconnect();
		}
	}
	
	/**
	 * Does nothing and returns false when there is no panel or locator, or mip mapping is off.
	 * Otherwise keeps the panel busy during the pass and converts the canvas look direction into
	 * the locator's spherical coordinates. Failures are logged at debug level and still return
	 * true.
	 */
	public boolean taskEntryPoint()
	{		
		if (m_parentPanel == null || m_usedLocator == null || !m_parentPanel.getMipMappingMode())
		{
			return false;
		}
		// Captured before any work, so a bump made during this pass can be detected later.
		long startID = m_runID;
		RvPanel startingPanel = m_parentPanel;
		
		startingPanel.setBusy(true);

		Vectors.Vector3d directionInDataSys = new Vectors.Vector3d();
		m_parentPanel.canvas().getLookAtParameters(directionInDataSys, null, null,m_usedLocator.getRelatedProject());
		Points.Point2d lookDirection = m_usedLocator.getSphericalCoordinates(directionInDataSys, Math.PI);
		try 
		{
			iterate(startingPanel, lookDirection, startID);
		}
		catch (Exception e) 
		{
			Rvlog.logger.debug(Rvlog.toString(e));
			return true;
		}
		finally
		{
			startingPanel.setBusy(false);
		}
		
		return true;
	}
	
	protected abstract void disconnect();
	
	public void startRebootOrResume(RvLocator _locator, PovRepresentation representation)
	{
		bump();
		
		m_usedLocator = _locator;

		submit();
	}
	

	protected  void bump()
	{
		m_runID++;
	}
	protected Future<Boolean> submit()
	{
		m_currentFuture = m_parentPanel.getOptimizingExecutor().submit(this::taskEntryPoint);
		return m_currentFuture;
	}
	public void pause() {
		bump();
	}
	
	protected boolean iterate(RvPanel startingPanel, Points.Point2d lookDirection, long startID) 
	{
		if (!isConnected())
		{
			return false;
		}
		
		RvLocator loc = startingPanel.locator();
		final boolean isUhd = (loc != null && loc.isUHD());
		
		RvCanvas3D canvas = startingPanel.canvas();
		
		double realFovX = canvas.fieldOfView();
		// Vertical FOV follows the canvas aspect: a 1.0 rad horizontal FOV on an 800x600 canvas
		// gives Y 0.75 and a diagonal of 1.25.
		double realFovY = realFovX * canvas.getHeight() / canvas.getWidth();
		
		double diagonalFov = Math.sqrt(realFovX * realFovX + realFovY * realFovY);
		// The thresholds are 7π/8 (about 2.75) normally and π/2 (about 1.57) for UHD. At 1.5 rad
		// on 800x600 the diagonal is 1.875, which hides every block on UHD only.
		double maxFovMipmap = isUhd ? MAX_FOV_MIPMAP_UHD : MAX_FOV_MIPMAP;
		
		
		
		if(diagonalFov > maxFovMipmap)
		{
			getRepresentation().blocksFlat().forEach(block -> block.updateHighResState(POVMipmapBlock.State.HIDDEN));
			return false;
		}
		
		Fov fov = new Fov(realFovX, realFovY,diagonalFov);
		
		m_cachedList.clear();

		// A false result ends the pass before any block state changes.
		if (!calculateHotBlocks(fov, lookDirection, m_cachedList, startID))
		{
			return false;
		}
		
		// Sorting is in ascending hotness order, so blocks with the lowest hotness value take the
		// first slots under the limit.
		Collections.sort(m_cachedList);

		int max = PanoramicPovBranchGroup.getMipmapLimit(isUhd);
		POVMipmapBlock.State stateFOVEA;
		
		// Red mode lasts 1500 ms after the matching limit last changed: a change at t and a pass
		// at t+1000 still show the debug state.
		useRed =  (isUhd ? lastChangedMipLimitUHD : lastChangedMipLimit) > System.currentTimeMillis() - 1500;
		if(!s_bShowFOV && !useRed)
		{
			stateFOVEA = POVMipmapBlock.State.SHOWN;
		}
		else
		{
			stateFOVEA = POVMipmapBlock.State.DEBUG;
		}
		
		int i = 0;
		for (POVMipmapBlock block : m_cachedList)
		{
			// Only the first max blocks of the sorted list are shown and registered for tweening;
			// every other candidate is hidden.
			final boolean isUnderMax = i++ < max;
			if(isUnderMax)
			{
				block.updateHighResState(stateFOVEA);
				getRepresentation().addBlockLive(block);
			}
			else
			{
				block.updateHighResState(POVMipmapBlock.State.HIDDEN);
			}
		}
		
		// Pushes uniforms with maskEnabler set so the new block states take effect.
		getRepresentation().updateUniformsPOST(m_parentPanel.canvas(), true);
		
		return true;
	}
	
	protected abstract PovRepresentation getRepresentation();

	protected abstract boolean calculateHotBlocks(Fov fov, Points.Point2d lookDirection, List<POVMipmapBlock> hotBlocks, long startID);

	protected abstract boolean isConnected();
}
