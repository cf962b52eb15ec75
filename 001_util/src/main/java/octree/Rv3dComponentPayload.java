/*
 * Payload of a node in a 3D-model octree. It adds an optional box for the node itself, a mapping
 * from on-screen pixel size to an influence level, and throttled error logging when a node holds
 * more than 1000 models.
 */
package octree;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvBoundingBox;
import util.logging.Rvlog;

import view.gen.RvCanvas3DSupportFields;
import view.gen.RvPanelActionHelper;

public class Rv3dComponentPayload extends RvComponentPayload
{
    /**
     * Influence levels run from 0, the largest on-screen size, to 1023, the smallest.
     */
    public static final int nbInfluenceLevels = 1024;

    /**
     * We define an interpolation between those constants
     */
    private static final int nbPixelsHighestInfluence = 200;
    private static final int nbPixelsLowestInfluence = 5;

    /* Bounding of the node itself, not of its components */
    @Nullable
    protected RvBoundingBox m_nodeEigenBoundingBox;

    public Rv3dComponentPayload(@NotNull final OctreeNode node)
    {
        super(node);
    }


    /**
     * Linear between 5 and 200 pixels. For 100 pixels, the ratio is 1 - 95/195 = 0.5128, times
     * 1023 gives 524.6, which truncates to level 524; 200 or more gives 0 and 5 or fewer gives
     * 1023.
     */
    public static int getInfluenceLevelIndex(final RvBoundingBox bb, final int nbPixelsOnScreen, final RvCanvas3DSupportFields canvasContext)
    {
        if (nbPixelsOnScreen >= nbPixelsHighestInfluence)
            return 0;

        if (nbPixelsOnScreen <= nbPixelsLowestInfluence)
            return nbInfluenceLevels - 1;

        final double ratio = 1.0 - (double) (nbPixelsOnScreen - nbPixelsLowestInfluence) / (double) (nbPixelsHighestInfluence - nbPixelsLowestInfluence);
        final int influenceLevelIndex = (int) Math.min(ratio * (nbInfluenceLevels - 1), (double) (nbInfluenceLevels - 1));

        return influenceLevelIndex;
    }

    @Override
    @Nullable
    public RvBoundingBox getBoundingBox()
    {
        // Null until a subclass or package code assigns the box.
        return m_nodeEigenBoundingBox;
    }


    @Override
    public void addModel(final IRvOctreeComponent comp)
    {
        super.addModel(comp);
        // The model is stored first; logging goes through throttleCall with the arguments shown
        // instead of on every insertion past 1000.
        if(modelMap.size()>1000)
        {
            RvPanelActionHelper.throttleCall(this::logTooBig, 1_000_000_000L, 1000);
        }
    }

    private void logTooBig()
    {
        Rvlog.logger.error(" Model3D octree node => Nb of models in node is huge : "+modelMap.size()+", BB = "+getBoundingBox());
    }
}
