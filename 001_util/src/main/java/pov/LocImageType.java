/*
 * Describes one kind of locator image as an immutable value: an image mode, canvas dimensions,
 * mask and patch flags, and an optional tile position held as col/row bytes, where -1,-1 means not
 * a tile. Preset constants cover common combinations, and each set, flip and mipMap method returns
 * a new instance rather than changing this one. equals compares all six fields and hashCode
 * follows them, so instances work as map keys. write and read move a value through a fixed 7-byte
 * record that stores enum ordinals as bytes, and streamViews lists the non-tile combinations.
 */
package pov;

import cache.SourceUtil;

import io.CountingDataInputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.stream.Stream;

import resource.ImageResource;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import util.gen.RvUtil;
import util.geom.Directions;
import util.images.ImageFileExt;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;

@SourceUtil.DataKey
public class LocImageType
{
	/**
	 * Matches the seven single bytes write emits: mode, dimension, mask, patch, col, row and a
	 * side byte that is always 0.
	 */
	public static final int BYTE_SIZE_LOC_IMAGE_TYPE = 7;

	public static final LocImageType Z_RES_DEPTH = new LocImageType(RvLocator.ImageMode.DEPTH, CanvasDimensions.Z);
	public static final LocImageType Z2_RES_DEPTH = new LocImageType(RvLocator.ImageMode.DEPTH, CanvasDimensions.Z2);
	public static final LocImageType Z2_RES_DEPTH_PATCH = new LocImageType(RvLocator.ImageMode.DEPTH, CanvasDimensions.Z2, false, true);
	public static final LocImageType Z_RES_DEPTH_PATCH = new LocImageType(RvLocator.ImageMode.DEPTH, CanvasDimensions.Z, false, true);
	public static final LocImageType HIGH_RES_DEPTH_PATCH = new LocImageType(RvLocator.ImageMode.DEPTH, CanvasDimensions.ORIG, false, true);
	/**
	 * These are built on every call from the current quality settings, so results follow setting
	 * changes; setDim keeps only the base constant's mode and flags and discards its dimension.
	 */
	public static final LocImageType getDepthRender(){return Z2_RES_DEPTH.setDim(RvGraphicalSettings.getQualityDB().getDimRender());}
	public static final LocImageType getDepthPicking(){return Z_RES_DEPTH.setDim(RvGraphicalSettings.getQualityDB().getDimRender());}
	public static final LocImageType HIGH_RES_DEPTH = new LocImageType(RvLocator.ImageMode.DEPTH, CanvasDimensions.ORIG);

	public static final LocImageType Z_RES_COLOR = new LocImageType(RvLocator.ImageMode.COLOR, CanvasDimensions.Z);
	public static final LocImageType TB_RES_COLOR = new LocImageType(RvLocator.ImageMode.COLOR, CanvasDimensions.TB);
	public static final LocImageType TB_RES_BW = new LocImageType(RvLocator.ImageMode.GRAY, CanvasDimensions.TB);

	public static final LocImageType Z_RES_COLOR_PATCH = new LocImageType(RvLocator.ImageMode.COLOR, CanvasDimensions.Z, false, true);
	public static final LocImageType Z_RES_BW_PATCH = new LocImageType(RvLocator.ImageMode.GRAY, CanvasDimensions.Z, false, true);

	public static final LocImageType HIGH_RES_COLOR_PATCH = new LocImageType(RvLocator.ImageMode.COLOR, CanvasDimensions.ORIG, false, true);
	public static final LocImageType HIGH_RES_BW_PATCH = new LocImageType(RvLocator.ImageMode.GRAY, CanvasDimensions.ORIG, false, true);

	//!< Black&White
	public static final LocImageType Z_RES_BW = new LocImageType(RvLocator.ImageMode.GRAY, CanvasDimensions.Z);

	public static final LocImageType HIGH_RES_COLOR = new LocImageType(RvLocator.ImageMode.COLOR, CanvasDimensions.ORIG);
	public static final LocImageType HIGH_RES_BW = new LocImageType(RvLocator.ImageMode.GRAY, CanvasDimensions.ORIG);

	public static final LocImageType Z_RES_COLOR_MASK = new LocImageType(RvLocator.ImageMode.COLOR, CanvasDimensions.Z, true);

	@Deprecated
	public static final LocImageType LOW_RES_COLOR_MASK()
	{
		return Z_RES_COLOR_MASK;
	}

	public static final LocImageType Z_RES_BW_MASK = new LocImageType(RvLocator.ImageMode.GRAY, CanvasDimensions.Z, true);

	@Deprecated
	public static final LocImageType LOW_RES_BW_MASK()
	{
		return Z_RES_BW_MASK;
	}

	public static final LocImageType HIGH_RES_COLOR_MASK = new LocImageType(RvLocator.ImageMode.COLOR, CanvasDimensions.ORIG, true);
	public static final LocImageType HIGH_RES_BW_MASK = new LocImageType(RvLocator.ImageMode.GRAY, CanvasDimensions.ORIG, true);

	/**
	 * UHD has MIPMAP_MULTI dimensions but no tile position (col and row -1); protoMipMap and
	 * mipMap add one.
	 */
	public static final LocImageType UHD = LocImageType.HIGH_RES_COLOR.setDim(CanvasDimensions.MIPMAP_MULTI);

	/**
	 * This is the same instance as Z_RES_COLOR, not a copy.
	 */
	public static final LocImageType Z_RES_UHD = LocImageType.Z_RES_COLOR;

	@Override
	public int hashCode()
	{
		// asInt packs mode, dimension, mask and patch, and col and row are mixed in as well, so
		// two tiles of one view hash apart, consistent with the six fields equals compares.
		return Objects.hash(asInt(), col(), row());
	}

	@Override
	public boolean equals(final Object p_obj)
	{
		if (p_obj == this)
			return true;

		if (p_obj instanceof LocImageType) {
			final LocImageType otherType = (LocImageType) p_obj;
			if (otherType.getMode() == getMode() &&
				otherType.getCanvasDim() == getCanvasDim() &&
				otherType.row() == row() &&
				otherType.col() == col() &&
				otherType.isMask() == isMask() &&
				otherType.isPatch() == isPatch()) {
				return true;
			} else
				return false;
		} else
			return false;

	}

	/**
	 * Tile position in a mipmap grid, each capped at 127 by the main constructor; -1 in both means
	 * the image is not a tile.
	 */
	protected final byte m_iCol, m_iRow;

	@NotNull
	private final RvLocator.ImageMode m_mode;
	private final boolean m_bMask;
	private final boolean m_bPatch;
	@NotNull
	private final CanvasDimensions m_canvasDim;

	public RvLocator.ImageMode getMode()
	{
		return m_mode;
	}

	public boolean isMask()
	{
		return m_bMask;
	}

	public boolean isPatch()
	{
		return m_bPatch;
	}

	public CanvasDimensions getCanvasDim()
	{
		return m_canvasDim;
	}

	public byte col()
	{
		return m_iCol;
	}

	public byte row()
	{
		return m_iRow;
	}

	/**
	 * Returns ANY for every argument, null included; the parameter is never read.
	 */
	public static ImageResource.AcceptedMode getModeRes(@Nullable final LocImageType p_mode)
	{
		return ImageResource.AcceptedMode.ANY;
	}

	public ImageResource.AcceptedMode getModeRes()
	{
		return getModeRes(this);
	}

	/**
	 * Like every set and flip method below, this goes through the four-argument constructor, so
	 * the result has col and row -1 and loses any tile position.
	 */
	public LocImageType setMode(@NotNull RvLocator.ImageMode newMode)
	{
		return new LocImageType(newMode,
								getCanvasDim(),
								isMask(),
								isPatch());
	}

	public LocImageType flipColor()
	{
		// GRAY becomes COLOR, and every other mode, depth included, becomes GRAY.
		return new LocImageType(
											 (getMode() == RvLocator.ImageMode.GRAY
											   ? RvLocator.ImageMode.COLOR
											   : RvLocator.ImageMode.GRAY),
											 getCanvasDim(),
											 isMask(),
											 isPatch());
	}

	public LocImageType flipReso()
	{
		// ORIG becomes Z and every other dimension becomes ORIG, so flipping Z2 twice gives Z, not
		// Z2.
		return new LocImageType(
											 getMode(),
											 (getCanvasDim() == CanvasDimensions.ORIG
											   ? CanvasDimensions.Z
											   : CanvasDimensions.ORIG),
											 isMask(),
											 isPatch());
	}

	public LocImageType setDim(@NotNull CanvasDimensions dim)
	{
		return new LocImageType(getMode(),
								dim,
								isMask(),
								isPatch());
	}

	public LocImageType flipMask()
	{
		return new LocImageType(getMode(),
								getCanvasDim(),
								!isMask(),
								isPatch());
	}

	public LocImageType setMask(boolean bMask)
	{
		return new LocImageType(getMode(),
								getCanvasDim(),
								bMask,
								isPatch());
	}

	public LocImageType flipPatch()
	{
		return new LocImageType(getMode(),
								getCanvasDim(),
								isMask(),
								!isPatch());
	}

	public LocImageType setPatch(final boolean bPatch)
	{
		return new LocImageType(getMode(),
								getCanvasDim(),
								isMask(),
								bPatch);
	}

	@SuppressWarnings("null")
	public LocImageType(
						@NotNull RvLocator.ImageMode p_mode,
						@NotNull CanvasDimensions p_canvasDim,
						final boolean p_mask,
						final boolean p_patch,
						final int p_col,
						final int p_row)
	{
		super();
		this.m_mode = Objects.requireNonNull(p_mode);
		this.m_canvasDim = Objects.requireNonNull(p_canvasDim);
		this.m_bMask = p_mask;
		this.m_bPatch = p_patch;

		// Only the upper bound is checked; -1 passes and casts to the byte -1, the no-tile marker.
		if (p_col > 127 || p_row > 127) {
			throw new IllegalArgumentException("MipMap index out of unsigned BYTE bounds");
		} else {
			this.m_iCol = (byte) p_col;
			this.m_iRow = (byte) p_row;
		}
	}

	// TODO: change to mipMap
	@SuppressWarnings("null")
	public LocImageType(@NotNull LocImageType p_in)
	{
		// Copies all six fields, tile position included, unlike the set and flip methods.
		this(p_in.getMode(),
			 p_in.getCanvasDim(),
			 p_in.isMask(),
			 p_in.isPatch(),
			 p_in.col(),
			 p_in.row());
	}

	public LocImageType(@NotNull final RvLocator.ImageMode p_mode)
	{
		this(p_mode, CanvasDimensions.ORIG);
	}

	public LocImageType(@NotNull final RvLocator.ImageMode p_mode,
						@NotNull final CanvasDimensions p_sradius)
	{
		this(p_mode, p_sradius, false);
	}

	public LocImageType(@NotNull RvLocator.ImageMode p_mode,
						@NotNull CanvasDimensions p_canvasDim,
						final boolean p_mask)
	{
		this(p_mode, p_canvasDim, p_mask, false);
	}

	public LocImageType(@NotNull RvLocator.ImageMode p_mode,
						@NotNull CanvasDimensions p_canvasDim,
						final boolean p_mask,
						final boolean p_patch)
	{
		this(p_mode,
			 p_canvasDim,
			 p_mask,
			 p_patch,
			 -1, -1);
	}

	public LocImageType(@NotNull final LocImageType p_in,
						final int p_i,
						final int p_j)
	{
		this(p_in.getMode(),
			 p_in.getCanvasDim(),
			 p_in.isMask(),
			 p_in.isPatch(),
			 p_i,
			 p_j);
	}

	public LocImageType(@NotNull final LocImageType p_in,
						   @Nullable final Directions.VignetteDirections eSide)
	{
		// Keeps p_in's mode, dimension and flags but clears the tile position to -1,-1; eSide is
		// not used.
		this(p_in, -1, -1);
	}

	public LocImageType(final LocImageType p_in,
						@Nullable final Directions.VignetteDirections eSide,
						final int p_col,
						final int p_row)
	{
		this(p_in, p_col, p_row); // NB: eSide is ignored
	}

	@SuppressWarnings("null")
	@Override
	public String toString()
	{

		// With mask true and patch false, for example, the text is the mode, the dimension and
		// MASK, and trim removes the trailing space left by the empty patch part.
		String sPrefix = ""
						 + m_mode
						 + " " + m_canvasDim
						 + " " + (m_bMask
								   ? "MASK"
								   : "")
						 + " " + (m_bPatch
								   ? "PATCH"
								   : "");
		sPrefix = sPrefix.trim() + suffix();
		// Any MIPMAP_MULTI value, including UHD at -1,-1, gets the suffix and a MULTI[col,row]
		// tag; only a tile of another dimension gets SUB[col,row].
		if (isMipMapMulti()) {
			sPrefix += " MULTI[" + col() + "," + row() + "]";
		}
		if (isMipMapSub()) {
			sPrefix += " SUB[" + col() + "," + row() + "]";
		}
		return sPrefix;
	}

	public int asInt()
	{
		int iBitMask = 0;
		// Result is mode<<6 + dimension<<3 + mask<<1 + patch, with bit 2 always 0. For mode
		// ordinal 1, dimension ordinal 2, mask true and patch false: (8+2)<<2 = 40, +1 = 41, <<1 =
		// 82. col and row are not included.
		iBitMask += m_mode.ordinal();
		iBitMask <<= 3;
		iBitMask += m_canvasDim.ordinal();
		iBitMask <<= 2;
		iBitMask += m_bMask
						   ? 1
						   : 0;
		iBitMask <<= 1;
		iBitMask += m_bPatch
						   ? 1
						   : 0;
		return iBitMask;
	}

	public int write(final DataOutputStream p_out) throws IOException
	{
		// Ordinals are written as single bytes, so read gets back the same values only while the
		// enum declaration order stays unchanged.
		p_out.writeByte((byte) m_mode.ordinal());
		p_out.writeByte((byte) m_canvasDim.ordinal());
		p_out.writeByte((byte) (m_bMask
										? 1
										: 0));
		p_out.writeByte((byte) (m_bPatch
										 ? 1
										 : 0));
		p_out.writeByte(col());
		p_out.writeByte(row());
		// The side byte is always written as 0; read warns on any other value.
		byte iSide = 0;
		p_out.writeByte(iSide);
		return BYTE_SIZE_LOC_IMAGE_TYPE;
	}

	@Nullable
	public static LocImageType read(@NotNull final CountingDataInputStream p_in) throws IOException
	{
		// Fields are read in the order write emits them; each ordinal indexes values() directly,
		// and mask and patch are true only for a byte equal to 1.
		RvLocator.ImageMode mode = RvLocator.ImageMode.values()[p_in.readByte()];
		CanvasDimensions canvasDim = CanvasDimensions.values()[p_in.readByte()];
		boolean bMask = p_in.readByte() == 1;
		boolean bPatch = p_in.readByte() == 1;
		byte col = p_in.readByte();
		byte row = p_in.readByte();
		byte iSide = p_in.readByte();
		// A non-zero side is logged and then dropped, and the returned value carries no side.
		if (iSide != 0) {
			// TODO: handle side captured images
			Rvlog.logger.warn("while reading a LocImageType, we got a side of {0} but only 0(Panoramic-no-side) is handled now", iSide);
		}
		return new LocImageType(mode,
								canvasDim,
								bMask,
								bPatch,
								col, row);
	}

	public static Stream<LocImageType> streamViews()
	{
		// For each mode and each dimension except UNKNOWN, this yields the four mask and patch
		// combinations, none with a tile position.
		return Stream.of(RvLocator.ImageMode.values())
					 .flatMap(mode -> Stream.of(CanvasDimensions.values())
											.filter(dim -> dim != CanvasDimensions.UNKNOWN)
											.flatMap(dim -> Stream.of(new LocImageType(mode, dim, false, false),
																	  new LocImageType(mode, dim, false, true),
																	  new LocImageType(mode, dim, true, false),
																	  new LocImageType(mode, dim, true, true))));
	}

	public boolean isFirst()
	{
		// True both for a non-tile (-1,-1) and for the tile at 0,0.
		if (col() <= 0 && row() <= 0) {
			return true;
		}
		return false;
	}

	public String suffix()
	{
		return (isMipMapMulti()
								 ? RvUtil.sprintf("_%d_%d", col(), row())
								 : "");
	}

	public boolean isMipMapMulti()
	{
		// Tests only the dimension, so UHD counts as multi even though it has no tile position.
		if (this.getCanvasDim() == CanvasDimensions.MIPMAP_MULTI) {
			return true;
		}
		return false;
	}

	public boolean isMipMapSub()
	{
		// True for a tile position on any dimension other than MIPMAP_MULTI.
		if (isMipMap() && !isMipMapMulti()) {
			return true;
		}
		return false;
	}

	public boolean isMipMap()
	{
		// Only the pair -1,-1 means no tile; a value with just one of them at -1 still counts as a
		// tile.
		if (col() == -1 && row() == -1) {
			return false;
		}
		return true;
	}

	public LocImageType mipMap(final int p_i,
							   final int p_j)
	{
		// Keeps this value's dimension; the three-argument overload can switch it to MIPMAP_MULTI.
		return new LocImageType(this, p_i, p_j);
	}

	public boolean isRegularColor()
	{
		if (isColor() && !isPatch() && !isMask()) {
			return true;
		}
		return false;
	}

	public boolean isColor()
	{
		if (getMode() == RvLocator.ImageMode.COLOR) {
			return true;
		}
		return false;
	}

	public boolean isDepth()
	{
		if (getMode() == RvLocator.ImageMode.DEPTH) {
			return true;
		}
		return false;
	}

	public static LocImageType protoMipMap(byte iCol, byte iRow)
	{
		// UHD already has MIPMAP_MULTI dimensions, so the result is a COLOR, non-mask, non-patch
		// tile with those dimensions at iCol, iRow.
		return UHD.mipMap(iCol, iRow);
	}

	public LocImageType mipMap(final int p_i,
							   final int p_j,
							   final boolean p_bExt)
	{
		// With p_bExt true the dimension becomes MIPMAP_MULTI; otherwise it is kept, so mipMap(2,
		// 3, false) equals mipMap(2, 3).
		CanvasDimensions dim = p_bExt
									   ? CanvasDimensions.MIPMAP_MULTI
									   : this.getCanvasDim();
		return new LocImageType(getMode(),
								dim,
								isMask(),
								isPatch(),
								p_i, p_j);
	}

	public LocImageType dropMipMap()
	{
		// Resets col and row to -1 but keeps the dimension, so a multi tile stays MIPMAP_MULTI.
		return mipMap(-1, -1);
	}

	public ImageFileExt getDefaultExtension()
	{
		// Depth images map to PNG, and every other mode maps to JPG.
		if (isDepth()) {
			return ImageFileExt.PNG;
		}
		return ImageFileExt.JPG;
	}
}
