package util.indexation;

import octree.RvPointCloud;
import octree.RvPointCloudOctree;

import pov.RvLocator;

import util.gen.RvUtil;
import util.images.IRvFileExt;

/**
 * This enum lists identifiers for the different groups in which point related info can be stored. Each group
 * defines its raw file extension, its index file name pattern and the point cloud class it belongs to.
 */
public enum RvSpatialIndexingPointGroupFormat
{

    /**
     * Legacy ocTree group.
     */
    OCTREE_LEGACY(RvPointCloudOctree.class)
            {
                @Override
                protected Class getFormatClass()
                {
                    return RvSpatialIndexingPointFormats.LEGACY.class;
                }

                @Override
                public String getIndexFileName()
                {
                    // The %s is filled with the file number, so file 0 gives "points.0.index.txt".
                    return "points.%s.index.txt";
                }

                @Override
                public IRvFileExt.RvFileExt getRawFlatExt()
                {
                    return EXT_OC;
                }

            },

    /**
     * Octree group stored with the RvOctreeSerializer extension.
     */
    OCTREE_V1(RvPointCloudOctree.class)
            {

                @Override
                public IRvFileExt.RvFileExt getRawFlatExt()
                {
                    return RvOctreeSerializer.EXT_MSO;
                }

                @Override
                public String getIndexFileName()
                {
                    // The name is built from the raw extension, so changing EXT_MSO also renames
                    // the index files.
                    return "%s_nodeList" + getRawFlatExt().getDotExt();
                }

                @Override
                protected Class getFormatClass()
                {
                    return RvSpatialIndexingPointFormats.OCTREE_V1.class;
                }
            },

    /**
     * Legacy locator data.
     */
    LOCATOR_LEGACY(RvLocator.class)
            {
                @Override
                public IRvFileExt.RvFileExt getRawFlatExt()
                {
                    return RvLocator.EXT_LOCATORPLAIN;
                }

                @Override
                protected Class getFormatClass()
                {
                    // Locator groups have no point format class, and asking for one throws.
                    throw new UnsupportedOperationException();
                }

                @Override
                public String getIndexFileName()
                {
                    // A null here makes getIndexFileName(int) and getMainHeaderFileName return
                    // null.
                    return null;
                }
            },

    /**
     * Locator data stored with the RvLocatorSerializer extension.
     */
    LOCATOR_V1(RvLocator.class)
            {
                @Override
                public IRvFileExt.RvFileExt getRawFlatExt()
                {
                    return RvLocatorSerializer.EXT_MSL;
                }

                @Override
                protected Class getFormatClass()
                {
                    throw new UnsupportedOperationException();
                }

                @Override
                public String getIndexFileName()
                {
                    return "%s_loc" + getRawFlatExt().getDotExt();
                }
            };

    /**
     * Default group format for point clouds.
     * @see #OCTREE_V1
     */
	public static final RvSpatialIndexingPointGroupFormat FORMAT_POINT_CLOUD_DEFAULT = OCTREE_V1;

    /**
     * ".oc" file extension
     */
    public static final IRvFileExt.RvFileExt EXT_OC = new IRvFileExt.RvFileExt("oc");

    /**
     * Point cloud class using this group format.
     */
    protected final Class<? extends RvPointCloud> m_class;

    RvSpatialIndexingPointGroupFormat(Class<? extends RvPointCloud> cls)
    {
        m_class = cls;
    }

    /**
     * For a given group format, gives the index file name pattern, where "%s" stands for the file number.
     *
     * @return the index file name pattern, or null if this group has none
     */
    public abstract String getIndexFileName();

    /**
     * Index file name for numbered index files. Makes use of getIndexFileName, adding a
     * number as needed.
     *
     * @param iFile number tied to the file in question
     */
    public String getIndexFileName(int iFile)
    {
        String sFileMain = getIndexFileName();
        // Both null and empty patterns produce null rather than a formatted name.
        if (RvUtil.isNullOrEmpty(sFileMain))
        {
            return null;
        }
        // The number is passed in as a string, so the pattern must use %s and not %d.
        return String.format(sFileMain, Integer.toString(iFile));
    }

    public String getMainHeaderFileName()
    {
        // The main header is the index file numbered 0.
        return getIndexFileName(0);
    }

	/**
	 * For a given group format, specifies the extension used in each
	 * of the raw point files (most likely binary)
	 *
	 * @return file extension expected for this raw point file
	 */
	public abstract IRvFileExt.RvFileExt getRawFlatExt();

    /**
     * Point data type linked with this format.
     */
    protected abstract Class<? extends IRvSpatialIndexingFormat> getFormatClass();

}
