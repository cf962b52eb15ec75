/*
 * Builds scene-graph content for a map image. Each call loads the image, cuts it into tiles of at
 * most 2048 pixels per side, and turns each tile into a textured quad placed through
 * RvSiteMap.getCoordinates at a fixed altitude. The quads are collected in a detachable child
 * BranchGroup, which is added to this group and returned. Two flags record whether a Z group or an
 * original group has been added, and createAndAddBranchGroup checks them through shouldAddChild
 * before building.
 */
package app.site;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.QuadArray;
import org.jogamp.vecmath.TexCoord2f;

import resource.HashableRectangle;
import resource.ImageResource;
import resource.ResourceManager;
import resource.TextureResource;

import rv3D.NotNull;
import rv3D.Nullable;

import util.georef.RvMapGeoRef;
import util.logging.Rvlog;

/**
 * Container of images.
 */
public class BranchGroupMap extends BranchGroup
{
    protected boolean m_bHasZ;
    protected boolean m_bHasOrig;

    public boolean hasZ()
    {
        return m_bHasZ;
    }

    public boolean hasOrig()
    {
        return m_bHasOrig;
    }

    /**
     * Answers false when a group of the requested kind already exists, so that each kind is built
     * once per container.
     */
    protected boolean shouldAddChild(boolean bIsZ)
    {
        if (bIsZ && m_bHasZ)
        {
            return false;
        }
        else if (!bIsZ && m_bHasOrig)
        {
            return false;
        }

        return true;
    }

    @Nullable
    public BranchGroup createAndAddBranchGroup(boolean bZ, @NotNull ImageResource planeMapBuffer, @NotNull Canvas3D canvas,
                                               double planeImageAltitude, RvMapGeoRef mapGeoRef, @Nullable Dimension fullImgDimensions)
    {
        // This refuses only when the kind is already taken and the buffer exists. With a buffer
        // that does not exist, the build goes ahead even if a group of that kind was already
        // added.
        if (!shouldAddChild(bZ) && planeMapBuffer.exists())
        {
            // Only one branch group per type
            return null;
        }

        if (bZ) m_bHasZ = true;
        else m_bHasOrig = true;

        final int canonicBlocSize = 2048;

        BranchGroup bg = new BranchGroup();
        // The detach and extend capabilities let the group be removed from a live scene, or given
        // more children, after it is attached.
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

        BufferedImage image = planeMapBuffer.tryToLoadNow();
        if(image == null)
        {
            Rvlog.logger.error("error in createAndAddBranchGroup");
            return null;
        }

        // Positions are scaled to the full image width, so a smaller loaded image still covers the
        // full extent. For example, an image 5000 pixels wide with a full width of 10000 gives a
        // scaleFactor of 2.0, which is applied to heights as well.
        int totalW = (fullImgDimensions != null ? fullImgDimensions.width : image.getWidth() );
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        double scaleFactor = ((double)totalW)/((double)imgW);
        double nbBlocsWDbl = ((double)imgW) / (double)canonicBlocSize;
        double nbBlocsHDbl = ((double)imgH) / (double)canonicBlocSize;
        // Rounding up adds a partial tile at the right and bottom edges, so a width of 5000
        // divided by 2048 gives 3 columns.
        int nbBlocsW = (int)Math.ceil(nbBlocsWDbl);
        int nbBlocsH = (int)Math.ceil(nbBlocsHDbl);

        try
        {
            for(int iW = 0; iW < nbBlocsW; iW++)
            {
                int iColPivot = (iW) * canonicBlocSize;
                double currXinFullSizeImg = (iColPivot) * scaleFactor;
                // Every column but the last is 2048 pixels wide, and the last takes the remainder.
                // With the example numbers that is 5000 - 4096 = 904 pixels, which spans 1808
                // full-size units starting at 8192.
                int blocW = iW < (nbBlocsW - 1) ? canonicBlocSize : imgW - iColPivot;
                double blocWinFullSizeImg = blocW * scaleFactor;
                for(int iH = 0; iH < nbBlocsH; iH++)
                {
                    int iRowPivot = (iH) * canonicBlocSize;
                    double currYinFullSizeImg = (iRowPivot) * scaleFactor;
                    int blocH = iH < (nbBlocsH - 1) ? canonicBlocSize : imgH - iRowPivot;
                    double blocHinFullSizeImg = blocH * scaleFactor;

                    QuadArray aQuad;

                    aQuad = new QuadArray(4,(GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2));
                    //
                    //      aQuad.setCoordinate(a,coordinates(curr x, curr lon, altitude));
                    //      |
                    //      v       aQuad.setTextureCoordinate(0, a, texCoord(s, t));
                    //
                    //      0-------------------1
                    //      |                   |
                    //      |                   |
                    //      |                   |
                    //      |                   |
                    //      |                   |
                    //      |                   |
                    //      |                   |
                    //      |                   |
                    //      |                   |
                    //      |                   |
                    //      |                   |
                    //      3-------------------2

                    aQuad.setCoordinate(3, RvSiteMap.getCoordinates(   currXinFullSizeImg,               currYinFullSizeImg,                planeImageAltitude, mapGeoRef));
                    aQuad.setCoordinate(2, RvSiteMap.getCoordinates(  currXinFullSizeImg + blocWinFullSizeImg,          currYinFullSizeImg,               planeImageAltitude, mapGeoRef));
                    aQuad.setCoordinate(1, RvSiteMap.getCoordinates(   currXinFullSizeImg + blocWinFullSizeImg,     currYinFullSizeImg + blocHinFullSizeImg,        planeImageAltitude, mapGeoRef));
                    aQuad.setCoordinate(0, RvSiteMap.getCoordinates(   currXinFullSizeImg,               currYinFullSizeImg + blocHinFullSizeImg,        planeImageAltitude, mapGeoRef));
                    // The texture coordinates stretch each tile's own texture over its whole quad.
                    // The t = 1 edge lies at currYinFullSizeImg, and the t = 0 edge lies one tile
                    // height further.
                    aQuad.setTextureCoordinate(0, 3, new TexCoord2f(0f, 1f));
                    aQuad.setTextureCoordinate(0, 2, new TexCoord2f(1f, 1f));
                    aQuad.setTextureCoordinate(0, 1, new TexCoord2f(1f, 0f));
                    aQuad.setTextureCoordinate(0, 0, new TexCoord2f(0f, 0f));

                    // The rectangle is in loaded-image pixels, not full-size units, and selects
                    // the sub-image from which ResourceManager supplies this tile's texture.
                    HashableRectangle rect = new HashableRectangle(iColPivot, iRowPivot, blocW, blocH);

                    TextureResource blockRes = ResourceManager.DEFAULT.getTexture(planeMapBuffer, rect);
                    ManagedShape shpManaged = new ManagedShape(aQuad, blockRes, canvas);

                    bg.addChild(shpManaged);
                }
            }
        }
        catch (Exception e)
        {
            // A failure stops the tiling but is only logged. The group is still attached and
            // returned, holding the tiles built so far.
            Rvlog.logger.error("error in createBG");
            Rvlog.logger.error(Rvlog.toString(e));
        }

        addChild(bg);
        return bg;
    }
}
