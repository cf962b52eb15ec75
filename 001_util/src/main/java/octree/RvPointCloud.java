/*
 * Base point-cloud type holding optional metadata, a project point count and an optional group
 * format, with the metadata set created lazily on first add.
 */
package octree;

import rv3D.Nullable;

import util.indexation.RvSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingPointGroupFormat;
import util.orga.RvMetadataSet;

public abstract class RvPointCloud extends RvSpatialIndexingHelper
{
    ///////////////////
    // Attributes
    @Nullable
    protected RvMetadataSet m_metadata;
    
    @Nullable
    public RvMetadataSet getMetadata() { return m_metadata; }



    protected long m_nbProjectPoints = 0;
    @Nullable
    protected RvSpatialIndexingPointGroupFormat m_groupFormat;

    

    ///////////////////
    // Accessors
    public long getNbProjectPoints() { return m_nbProjectPoints; }
    @Nullable
    public RvSpatialIndexingPointGroupFormat getGroupFormat() { return m_groupFormat; }



    /**
     * Creates the metadata set on first call, so getMetadata returns null until some key has been
     * added.
     */
    public void addMetadata(String key, Object val, boolean bFireEvent)
    {
        if (m_metadata == null)
            m_metadata = new RvMetadataSet();
        m_metadata.addMetadata(key, val);
    }
}
