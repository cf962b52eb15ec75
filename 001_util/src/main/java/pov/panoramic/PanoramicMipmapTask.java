/*
 * Chooses which tiles of a panoramic mipmap grid should load at high resolution for the current
 * view. connect must receive a PanoramicPovBranchGroup and caches it with its resource pack.
 * calculateHotBlocks then turns the view direction and field of view into grid units, scores the
 * tiles in view and hides the rest. disconnect clears only the representation, so isConnected
 * turns false while the pack stays cached.
 */
package pov.panoramic;

import java.util.List;

import pov.MipmapUpdatingTask;
import pov.POVMipmapBlock;
import pov.PovRepresentation;

import tuples.Points;

import util.logging.Rvlog;

import view.gen.RvPanel;

public final class PanoramicMipmapTask extends MipmapUpdatingTask
{

	private static final double two_pi = 2 * Math.PI;
	
	private static final double half_pi = Math.PI / 2;
	
	private PanoramicPovBranchGroup m_panoRepresentation;
	
	private RvPanoResourcePack m_packCurrent;
	
	
	public PanoramicMipmapTask(final RvPanel panel)
	{
		super(panel);
		
	}
	
	
	@Override
	public void disconnect()
	{
		this.m_panoRepresentation = null;
	}

	
	@Override
	public void connect(final PovRepresentation bg)
	{
		if(bg instanceof PanoramicPovBranchGroup) {
			
			this.m_panoRepresentation = (PanoramicPovBranchGroup) bg;
			this.m_packCurrent = this.m_panoRepresentation.getPack();
			
		} else
			throw new IllegalArgumentException("panoramic task can only optimize a panoramic representation");
		
	}
	
	
	@Override
	protected boolean calculateHotBlocks(final MipmapUpdatingTask.Fov fov, final Points.Point2d sphericalCoords, final List<POVMipmapBlock> into, final long startID)
	{
	
		final PanoLocParams params = this.m_packCurrent.getParams();
		final int nbSubdivLong = params.getNumCols();
		final int nbSubdivLat = params.getNumRows();
		
		final double thetaX = sphericalCoords.x;
		final double thetaY = sphericalCoords.y;
		
		// calculate center of the high res (in subdivisions)
		double longitude = 0.0;
		// Maps thetaX to a column position that wraps smoothly. With 8 columns, thetaX=0 gives 4,
		// thetaX=π gives 8 and thetaX just above π gives about 0.
		if(thetaX <= Math.PI)
			longitude = nbSubdivLong * ( 1.0 - (Math.PI - thetaX) / (two_pi) );
		else
			longitude = nbSubdivLong * ( 1.0 - (3*Math.PI - thetaX) / (two_pi ) );
		
		// Maps thetaY from -π/2..π/2 onto 0..nbSubdivLat rows.
		final double lattitude = nbSubdivLat * ( half_pi + thetaY) / Math.PI;

		
		final int nbSubdivLatUtil = params.getNbSubdivLatUtil();
		
		// convert the fov from radians to subdivisions count
		final double ratio = (nbSubdivLong) / (two_pi);
		double fovX = fov.x * ratio;
		double fovY = fov.y * ratio;
		
		
		fovX *= 0.5;
		
		final double diagonalFov = fov.diagonal;
		// A diagonal field of view at or above this limit turns off high resolution for every
		// column.
		final double maxFov = this.m_usedLocator.isUHD() ? Math.PI / 2 : Math.PI * 7 / 8;
		final double offsetLongitudeDbl = nbSubdivLong * this.m_usedLocator.imageDeltaRotation() / (two_pi);
		
		
		// handle the high resolution part
		final POVMipmapBlock[][] blocks = this.m_panoRepresentation.getBlockGrid();
		if(blocks == null) {
			Rvlog.logger.error("Missing hot blocks");
			return false;
		}
		
		for(int i = 0; i < nbSubdivLong; ++i) {
		
			// Stops with false as soon as a newer run has started, leaving the remaining columns
			// unchanged.
			if(!this.isCurrentRunID(startID))
				return false;
				
			// Columns are stored in reverse order of i.
			final POVMipmapBlock[] column = blocks[nbSubdivLong - i - 1];
				
			boolean xHR = ( diagonalFov < maxFov ) && this.m_panoRepresentation.isMipmappingEnabled();
			
			double xDiff = 1.0;
			if(xHR) {
				// Gives the shortest wrapped column distance. With 8 columns, longitude 1, i=6 and
				// no offset: -5.5 becomes 2.5 and then 2.0 after subtracting half a tile.
				xDiff = longitude - (0.5 + i + offsetLongitudeDbl);
				if(xDiff < 0.0)
					xDiff += nbSubdivLong;
				if(xDiff > nbSubdivLong / 2)
					xDiff = nbSubdivLong - xDiff;
				if(xDiff < 0.0)
					xDiff = -xDiff;
				xDiff -= 0.5;
				if(xDiff < 0.0)
					xDiff = 0.0;
				xHR = (xDiff < fovX);
			}
				
		
			if(xHR) {
			
				// Only rows from nbSubdivLat-nbSubdivLatUtil up to nbSubdivLatUtil are checked
				// here, so rows outside that band keep their previous state.
				for(int j = nbSubdivLat - nbSubdivLatUtil; j < nbSubdivLatUtil; ++j) {
					
					final POVMipmapBlock block = column[j];
					
					if(block != null) {
						
						double yDiff = lattitude - (0.5 + j);
						if(yDiff < 0.0)
							yDiff = -yDiff;
						yDiff -= 0.5;
						final boolean modeHighRes = (xHR) && (yDiff < fovY);

						if(modeHighRes) {
							
							// Lower hotness means closer to the view center. Hidden tiles get
							// Double.MAX_VALUE so they rank last.
							final double hotness = xDiff * xDiff + yDiff * yDiff;
							block.setHotness(hotness);
							into.add(block);
							
						} else {
							
							block.updateHighResState(POVMipmapBlock.State.HIDDEN);
							block.setHotness(Double.MAX_VALUE);
						}
						
					}							
				}
			} else {
				
				for(final POVMipmapBlock block : column) { 

					if(block != null) {
						block.setHotness(Double.MAX_VALUE);
						block.updateHighResState(POVMipmapBlock.State.HIDDEN);
					}
				}				
			}
		}

		return true;

	}

	
	@Override
	protected boolean isConnected()
	{
		return ((this.m_panoRepresentation != null) && (this.m_packCurrent != null));
	}

	
	@Override
	protected PovRepresentation getRepresentation()
	{
		return this.m_panoRepresentation;
	}


	
}
