/*
 * Draws an image in a Java 3D scene as a grid of textured quads and keeps each finished grid as a
 * child branch of this group. buildTiles cuts the source into tiles of at most 2048 by 2048 pixels
 * and scales their positions from image pixels to a target width. It maps each corner through
 * Projection.toPoint at the given height and gets each tile's texture from ResourceManager.DEFAULT
 * by source and region. The front and back flags record which sides have been built, and canDraw
 * consults them.
 */
package unnamed;

import rv3D.NotNull;
import rv3D.Nullable;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import resource.ImageResource;
import resource.ResourceManager;
import resource.HashableRectangle;
import resource.TextureResource;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.QuadArray;
import org.jogamp.vecmath.TexCoord2f;

public class TiledImageGroup extends BranchGroup
{
	private static final String[] strings;

	// Decodes the string table
	static
	{
		String[] decoded = new String[2];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int partLength = 17;
		int pos = -1;
		while (true)
		{
			pos++;
			char[] chars = packed.substring(pos, pos + partLength).toCharArray();
			int index = 0;
			do
			{
				int key;
				switch (index % 7)
				{
					case 0:
						key = 86;
						break;
					case 1:
						key = 17;
						break;
					case 2:
						key = 41;
						break;
					case 3:
						key = 102;
						break;
					case 4:
						key = 106;
						break;
					case 5:
						key = 70;
						break;
					default:
						key = 102;
						break;
				}
				chars[ index ] = (char) (chars[ index ] ^ (98 ^ key));
				index++;
			}
			while (index < chars.length);
			decoded[ count++ ] = new String(chars).intern();
			pos += partLength;
			if (pos >= packedLength)
				break;
			partLength = packed.charAt(pos);
		}
		strings = decoded;
	}

	protected boolean hasFront;
	protected boolean hasBack;
	public boolean hasFront()
	{
		return hasFront;
	}
	public boolean hasBack()
	{
		return hasBack;
	}
	protected boolean canDraw(boolean front)
	{
		// True only while the requested side's flag is still unset.
		return !(front && hasFront || !front && hasBack);
	}
	//Adds branches for each of the image tiles to the bg;
	//returns bg of those tiles
	@Nullable
	public BranchGroup buildTiles(boolean front, @NotNull ImageResource src, @NotNull Canvas3D canvas,
		double wayHeight, ImageOverlay imOver, @Nullable Dimension size)
	{
		String[] values = DataSet.getValues();
		// A side that is already built is skipped only when the source exists; otherwise the build
		// goes ahead again.
		if (!canDraw(front) && src.exists())
			return null;
		if (front)
			hasFront = true;
		if (!front || values == null)
			hasBack = true;
		// Largest tile edge in source pixels. For example, a 5000 by 3000 image gives ceil(2.44) =
		// 3 columns and ceil(1.46) = 2 rows, so 6 tiles.
		final int BG_MAX = 2048;
		BranchGroup bg = new BranchGroup();
		// ALLOW_DETACH lets the returned branch be removed later, and ALLOW_CHILDREN_EXTEND allows
		// children to be added after it is live.
		bg.setCapability(BranchGroup.ALLOW_DETACH);
		bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		BufferedImage img = src.tryToLoadNow();
		// If the image fails to load, an error is logged and null is returned before anything is
		// attached, though the side flag has already been set above.
		if (img == null)
		{
			Log.logger.error(strings[ 1 ]);
			return null;
		}
		// Without a size the image is drawn at its pixel width, so the ratio is 1. With one, for
		// example a 4096-pixel image drawn 1024 wide, the ratio is 0.25. That width ratio scales
		// both horizontal and vertical positions and extents.
		int screenWidth = size != null ? size.width : img.getWidth();
		int imgWidth = img.getWidth();
		int imgHeight = img.getHeight();
		//Ratio between image size and drawing size
		double ratio = (double) screenWidth / (double) imgWidth;
		double widthTiles = (double) imgWidth / (double) BG_MAX;
		double heightTiles = (double) imgHeight / (double) BG_MAX;
		int nWidth = (int) Math.ceil(widthTiles);
		int nHeight = (int) Math.ceil(heightTiles);
		try
		{
			for (int x = 0; values == null && x == 0 || x < nWidth; ++x)
			{
				int startX = x * BG_MAX;
				double xPos = startX * ratio;
				// Every column but the last is a full 2048 pixels wide, and the last takes the
				// remainder: 5000 - 2 * 2048 = 904.
				int w1 = x < nWidth - 1 ? BG_MAX : imgWidth - startX;
				double w2 = w1 * ratio;
				for (int y = 0; values == null && y == 0 || y < nHeight; ++y)
				{
					int startY = y * BG_MAX;
					double yPos = startY * ratio;
					// Rows follow the same rule: for a 3000-pixel-high image the last row is 3000
					// - 2048 = 952 pixels.
					int h1 = y < nHeight - 1 ? BG_MAX : imgHeight - startY;
					double h2 = h1 * ratio;
					QuadArray qa = new QuadArray(4,
						GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2);
					//Left side
					qa.setCoordinate(3, Projection.toPoint(xPos, yPos, wayHeight, imOver));
					//Right side
					qa.setCoordinate(2, Projection.toPoint(xPos + w2, yPos, wayHeight, imOver));
					//Right side
					qa.setCoordinate(1, Projection.toPoint(xPos + w2, yPos + h2, wayHeight, imOver));
					//Left side
					qa.setCoordinate(0, Projection.toPoint(xPos, yPos + h2, wayHeight, imOver));

					// Each texture coordinate matches the corner with the same index, so the
					// tile's texture spans the whole quad with v = 1 on the yPos edge.
					qa.setTextureCoordinate(0, 3, new TexCoord2f(0f, 1f));
					qa.setTextureCoordinate(0, 2, new TexCoord2f(1f, 1f));
					qa.setTextureCoordinate(0, 1, new TexCoord2f(1f, 0f));
					qa.setTextureCoordinate(0, 0, new TexCoord2f(0f, 0f));
					// The region is given in unscaled source pixels, so the texture holds exactly
					// the slice of the image that this quad shows.
					HashableRectangle tileRegion = new HashableRectangle(startX, startY, w1, h1);
					TextureResource tip = ResourceManager.DEFAULT.getTexture(src, tileRegion);
					ImageTile node = new ImageTile(qa, tip, canvas);
					bg.addChild(node);
				}
			}
		}
		catch (Exception e)
		{
			// An exception stops tiling, but the branch is still attached and returned with the
			// tiles built so far.
			Log.logger.error(strings[ 0 ]);
			Log.logger.error(Log.format(e));
		}
		// The branch is attached here and also returned, so the caller can keep a handle and later
		// detach it through ALLOW_DETACH.
		addChild(bg);
		return bg;
	}
}
