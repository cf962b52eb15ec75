package util.picking;

import java.awt.image.BufferedImage;

import resource.RvDepthBuffer.DepthBufferPointQuality;
import resource.RvDepthBufferPano;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.logging.Rvlog;

/**
 * On top of a {@link RvDepthBufferPano}, add an optional patch
 * depth buffer which will patch up the first one.
 * Where the patch has a point, its values are used, otherwise those of the base.
 * <p>
 * The patch can be of different resolution than the base; coordinates
 * are scaled by the ratio of the patch width to the base width.
 */
public class RvPatchableDepthBufferPano extends RvDepthBufferPano {

	@NotNull protected RvDepthBufferPano m_dbPatch;

	/**
	 * Zero means unset or a zero-width buffer; setPatchRatio(false) then recomputes it on each
	 * lookup.
	 */
	private double m_fPatchRatio;
	
	public double getPatchRatio() {
		return m_fPatchRatio;
	}

	public final boolean hasPatch() {
		return (m_dbPatch!=null);
	}

	@Nullable
	public static RvPatchableDepthBufferPano create
		(@Nullable final RvDepthBufferPano dbBase, @Nullable final BufferedImage dbPatch)
	{
		if (dbBase==null) return null;
		final RvDepthBufferPano patch = RvDepthBufferPano.create(dbPatch, dbBase.version());
		return create(dbBase, patch);
	}
	
	@Nullable
	public static RvPatchableDepthBufferPano create
		(@Nullable final RvDepthBufferPano dbBase, @Nullable final RvDepthBufferPano dbPatch)
	{
		if (dbBase==null) return null;
		return new RvPatchableDepthBufferPano(dbBase, dbPatch);
	}
	
	protected RvPatchableDepthBufferPano(@NotNull final RvDepthBufferPano dbBase, @Nullable final RvDepthBufferPano dbPatch) {
		super(dbBase);
		m_dbPatch = dbPatch;
		if (hasPatch()) {
			// Differing widths are allowed and handled through the ratio; this only warns.
			if (getWidth()!=dbPatch.getWidth())
				Rvlog.logger.warn("Linking a patch ("+dbPatch.getWidth()+") with different size" +
						" than its substrate ("+getWidth()+")");
			setPatchRatio(true);
		}
	}
	
	/**
	 * Both patch and base can be supplied at any dimension.
	 * Sets the ratio of patch width to base width, unless already set and not forced.
	 */
	private void setPatchRatio(boolean bForce) {
		// With no force, a ratio already set is kept, so lookups only compute it once.
		if ((!bForce) && (getPatchRatio()!=0)) return;
		final double dWidthP = m_dbPatch.getWidth();
		final double dWidthB = this.getWidth();
		if ((dWidthP==0) || (dWidthB==0)) {
			m_fPatchRatio = 0.;			
		} else {
			m_fPatchRatio = dWidthP / dWidthB;
		}
	}
	
	/**
	 * Build a patchable depth buffer.
	 * 
	 * @param dbBase Base buffer, required, and sets the total scale &amp; resolution.
	 * @param dbPatch Patch buffer, to put on top of base. Optional.
	 * @return A patchable depth buffer, or null if there is no base.
	 */
	public static RvPatchableDepthBufferPano combine(RvDepthBufferPano dbBase, RvDepthBufferPano dbPatch) 
		{ return RvPatchableDepthBufferPano.create(dbBase, dbPatch); }
	
	public RvDepthBufferPano createBlankPatch() {
		// Replaces any existing patch without warning.
		m_dbPatch = getBlankCopy();
		return m_dbPatch;
	}
	
	public RvDepthBufferPano getOrCreatePatch() {
		if (!hasPatch()) createBlankPatch();
		return m_dbPatch;
	}

	public RvDepthBufferPano getPatch() {
		return m_dbPatch;
	}

	@Override
	public DepthBufferPointQuality getQuality(final int x, final int y) {
		if (hasPatch()) {
			RvDepthBufferPano buffer = m_dbPatch;
			int xp = x;
			int yp = y;
			setPatchRatio(false);
			// Example: ratio 0.5 maps base pixel (101, 40) to patch pixel (50, 20), since
			// Math.floor rounds down.
			if (getPatchRatio()!=1) {
				xp = (int) Math.floor(getPatchRatio() * x);
				yp = (int) Math.floor(getPatchRatio() * y);
			}
			// The base coordinates are used for the fallback, never the scaled ones.
			final DepthBufferPointQuality qual = getQuality(buffer.getData(), buffer.version(), xp, yp);
			if (DepthBufferPointQuality.hasPoint(qual)) {
				return qual;
			}
		}
		return getQuality(getData(), version(), x, y);
	}
	
	/**
	 * First try patch image, else default image.
	 * @see RvDepthBufferPano#getDepth(int, int)
	 */
	@Override
	public double getDepth(final int x, final int y) {
		if (hasPatch()) {
			RvDepthBufferPano buffer = m_dbPatch;
			int xp = x;
			int yp = y;
			setPatchRatio(false);
			if (getPatchRatio()!=1) {
				yp = (int) Math.floor(getPatchRatio() * y);
				xp = (int) Math.floor(getPatchRatio() * x);
			}
			final DepthBufferPointQuality qual = getQuality(buffer.getData(), buffer.version(), xp, yp);
			if (DepthBufferPointQuality.hasPoint(qual)) {
				return  buffer.getDepth(xp, yp);
			}
		}
		return super.getDepth(x, y);
	}
	
	@Override
	public RvDepthPixel getPixel(final int iCol, final int iRow) {
		int iARGB;
		if (hasPatch()) {
			int iColp = iCol;
			int iRowp = iRow;
			setPatchRatio(false);
			if (getPatchRatio()!=1) {
				iColp = (int) Math.floor(getPatchRatio() * iCol);
				iRowp = (int) Math.floor(getPatchRatio() * iRow);
			}
			final DepthBufferPointQuality qual = getQuality(
					m_dbPatch.getData(), m_dbPatch.version(), iColp, iRowp);
			if (DepthBufferPointQuality.hasPoint(qual)) {
				// Only the patch read is unguarded; the no-patch path catches read errors and
				// yields a zero pixel, which decodes as NOPOINT.
				iARGB = m_dbPatch.getData().getRGB(iColp, iRowp);
			} else {
				iARGB = getData().getRGB(iCol, iRow);
			}
		} else {
			try {
				iARGB = getData().getRGB(iCol, iRow);
			} catch (Exception ex) {
				Rvlog.logger.error(Rvlog.toString(ex));
				iARGB = 0;
			}
		}
		// The pixel always reports the base size and format, even when its value came from the
		// patch.
		return new RvDepthPixel(version(), iARGB, getWidth(), getHeight());
	}

	/**
	 * Resizes both base and patch images.
	 * @param srcDepthBuffer
	 * @param destW
	 * @param bMustClone
	 * @return the resized patchable depth buffer.
	 */
	public static RvPatchableDepthBufferPano getResizedPDB(
			final RvPatchableDepthBufferPano srcDepthBuffer, final int destW, final boolean bMustClone)
	{
		final RvDepthBufferPano dbBase = srcDepthBuffer.getResizedDepthBuffer(destW, bMustClone);
		final RvDepthBufferPano dbPatch = srcDepthBuffer.hasPatch() ?
			srcDepthBuffer.m_dbPatch.getResizedDepthBuffer(destW, bMustClone) : null;
		// Both buffers are resized to the same target width, so the new ratio follows from their
		// resized widths.
		return new RvPatchableDepthBufferPano(dbBase, dbPatch);
	}
	
	public void removePatch() {
		if (!hasPatch()) return;
		m_dbPatch = null;
	}
	
	/**
	 * Create a combined depth buffer of patch and base image, those being
	 * in single depth buffer format.
	 * @return A {@link RvDepthBufferPano} containing both patch and
	 *   base images, or null if there is no patch.
	 */
	@NoDiscard
	public RvDepthBufferPano flatten() {
		if (hasPatch()) {
			RvDepthBufferPano dbPatchClone = cloneDB(getPatch(), false); 
			// The base clone is taken from this buffer itself; the boolean differs from the patch
			// clone.
			RvDepthBufferPano dbPatchBase = cloneDB(this, true);
			BufferedImage result = flattenDepths(dbPatchBase, dbPatchClone);
			return RvDepthBufferPano.create(result, version());
		}
		Rvlog.logger.warn("Tried to flatten a PDB that had no patch.");
		return null;
	}
	
}
