/*
 * Defines the shared contract and pixel encoding for panoramic depth images: the image sizes a
 * buffer may take, the format versions, and the point-quality codes stored in a pixel's red
 * channel. Subclasses supply the coordinate and neighbour lookups, and each lookup takes an
 * IRvPointQualityFilter that decides which qualities count. DepthBufferPointQuality ties versions
 * and codes together. Every quality holds one code per DepthBufferVersion, picked by the version's
 * ordinal. Its static helpers turn codes back into qualities through a linear search, a 256-entry
 * table or a map.
 */
package resource;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.images.ImageFileExt;
import util.indexation.AttributeStyle;
import util.picking.IRvPointQualityFilter;

/**
 * <p>
 * Abstract class for panoramic depth image access
 * </p>
 */
public abstract class RvDepthBuffer {
    /**
     * Defaults for writing depth images: PNG files of 32-bit ARGB pixels in the V1 encoding.
     */
    public static final ImageFileExt DB_FORMAT          = ImageFileExt.PNG;
    public static final int          DB_TYPE            = BufferedImage.TYPE_INT_ARGB;
    public static final DepthBufferVersion defaultDepthBufferFormat = DepthBufferVersion.FORMAT_V1;

    /**
     * <p>
     * Depth Buffer Size
     * </p>
     */
    public enum ImageSize {
        /**
         * Each constant stores the height, and the width is always twice it; for example, _8K is
         * 8192 by 4096 pixels.
         */
        _2K(1024), _4K(2048), _6K(3072), _8K(4096), _10K(5120);
        public static final ImageSize defaultDim = _8K;
        protected final int           m_iHeight;

        ImageSize(int iHeight) {
            m_iHeight = iHeight;
        }

        /**
         * 
         * @return bigger dimension's name
         */
        public String getName() {
            // Names the size by its width in units of 1024 pixels, using integer division: _8K
            // gives 8192 / 1024 = 8, hence "8K", and _10K gives 10240 / 1024, hence "10K".
            return String.format("%dK", getWidth() / 1024);
        }

        /**
         * 
         * @return bigger dimension in pixels
         */
        public int getWidth() {
            return getHeight() * 2;
        }

        public int getHeight() {
            return m_iHeight;
        }

        /**
         * 
         * @return the list of all enum values as array
         */
        public static final String[] getNames() {
            // Names come in declaration order, so index 0 is "2K" and the last is "10K".
            List<String> vNames = new ArrayList<>();
            for (ImageSize enu:values()) {
                vNames.add(enu.getName());
            }
            return vNames.toArray(new String[0]);
        }
    }

    public abstract Points.Point3d getCoordinatesRelative(final Vectors.Vector3d ptLocalRelative,
            IRvPointQualityFilter pixelFilter);

    public abstract Points.Point3d getCoordinates(final Matrices.Mat4d ModelView, final Vectors.Vector3d ptLocalRelative,
            IRvPointQualityFilter pixelFilter);

    /**
     * Enum that indicates the version of the Depth Buffer Format.
     * <p>
     * Default DepthBuffer Version is 1 :
     * <ul>
     * Detail :
     * <li>DepthBufferVersion.FORMAT_V1 </li>
     * <li>Depth Buffer Type is BufferedImage.TYPE_INT_ARGB </li>
     * <li>Depth Buffer Image Format is ImageFileExt.PNG </li>
     * </ul>
     * </p>
     */
    public enum DepthBufferVersion {
        /**
         * Ordinals matter here: DepthBufferPointQuality indexes its per-version codes by
         * ordinal(), so reordering these constants or inserting new ones shifts every code lookup.
         * Only UNDEFINED reports no alpha channel, which RvUtilDepthBufferPano uses to choose an
         * RGB image instead of ARGB.
         */
        UNDEFINED(false), FORMAT_V1(true), FORMAT_V2(true);
        private boolean useAlphaChannel = false;

        private DepthBufferVersion(boolean useAlpha) {
            this.useAlphaChannel = useAlpha;
        }

        public boolean useAlphaChannel() {
            return this.useAlphaChannel;
        }
    }

    /**
     * <p>
     * Enum that indicates the source/quality of a point stored in the depth buffer.
     * </p>
     * <ul>
     * <li>STANDARD : Proper indexed point that may be used for picking.</li>
     * <li>SKIM : Fake point at the ground level to create a continuous ground
     * level.</li>
     * <li>NOPOINT : No point available or point was suppressed/erased</li>
     * <li>FOREIGN : A point that was not acquired with the LiDAR of the image but
     * added by other means, i.e. infographics/photogrammetry. These points are not
     * in the index.</li>
     * <li>UNDEFINED : A R(int) value in the depth buffer that is undefined.
     * </ul>
     */
    public enum DepthBufferPointQuality implements IRvPointQualityFilter {
        /**
         * The arguments are the red-channel code for FORMAT_V1, then for FORMAT_V2; for example,
         * SKIM is 0xFD (253) in V1 and 2 in V2. Codes must stay within 0..255 because
         * getLookupTable uses them as array indices. Within one version a code shared by two
         * constants resolves to the later one in the table and maps.
         */
        STANDARD(0xFF, 15), //
        NOPOINT(0xFE, 1), //
        SKIM(0xFD, 2), //
        UNDEFINED(0, 0), //
        CLEANED(100, 3), //
        FOREIGN(99, 4), //
        PSEUDO(98, 5)//
        ;
        private final int[] m_vals;

        private DepthBufferPointQuality(int valV1, int valV2) {
            // Slot 0 belongs to DepthBufferVersion.UNDEFINED and is 0 for every constant; slots 1
            // and 2 hold the V1 and V2 codes, matching the version ordinals.
            m_vals = new int[] { 0, valV1, valV2 };
        }

        /**
         * 
         * @param version
         * @return the R color channel value.
         */
        public int getVal(DepthBufferVersion version) {
            // Example: CLEANED.getVal(FORMAT_V2) reads m_vals[2], which is 3, and any constant
            // gives 0 for UNDEFINED. A null version throws NullPointerException.
            return m_vals[version.ordinal()];
        }

        /**
         * Accepts every non-null quality, UNDEFINED and NOPOINT included.
         */
        public final static IRvPointQualityFilter anyFilterPointQuality        = new IRvPointQualityFilter() {
                                                                                   @Override
                                                                                   public boolean filter(
                                                                                           DepthBufferPointQuality typeToSearch) {
                                                                                       if (typeToSearch != null)
                                                                                           return true;
                                                                                       return false;
                                                                                   }
                                                                               };
        public final static IRvPointQualityFilter octreeFilterPointQuality     = new IRvPointQualityFilter() {
                                                                                   @Override
                                                                                   public boolean filter(
                                                                                           DepthBufferPointQuality typeToSearch) {
                                                                                       // Rejects the five listed qualities, so STANDARD and
                                                                                       // UNDEFINED pass, and so does null, since it matches
                                                                                       // none of the comparisons.
                                                                                       if (typeToSearch == FOREIGN
                                                                                               || typeToSearch == PSEUDO
                                                                                               || typeToSearch == NOPOINT
                                                                                               || typeToSearch == SKIM
                                                                                               || typeToSearch == CLEANED)
                                                                                           return false;
                                                                                       return true;
                                                                                   }
                                                                               };
        public final static IRvPointQualityFilter pickableFilterPointQuality   = new IRvPointQualityFilter() {
                                                                                   @Override
                                                                                   public boolean filter(
                                                                                           DepthBufferPointQuality typeToSearch) {
                                                                                       // Only STANDARD and FOREIGN pass; everything else,
                                                                                       // null included, is rejected.
                                                                                       if (typeToSearch == STANDARD
                                                                                               || typeToSearch == FOREIGN)
                                                                                           return true;
                                                                                       return false;
                                                                                   }
                                                                               };
        public final static IRvPointQualityFilter demoFilterPointQuality       = new IRvPointQualityFilter() {
                                                                                   @Override
                                                                                   public boolean filter(
                                                                                           DepthBufferPointQuality typeToSearch) {
                                                                                       // Same as the pickable filter, but PSEUDO also
                                                                                       // passes.
                                                                                       if (typeToSearch == STANDARD
                                                                                               || typeToSearch == FOREIGN
                                                                                               || typeToSearch == PSEUDO)
                                                                                           return true;
                                                                                       return false;
                                                                                   }
                                                                               };

        @Override
        public boolean filter(DepthBufferPointQuality typeToSearch) {
            // Lets any constant serve as a filter that matches exactly that quality, by identity.
            return this == typeToSearch;
        }

        public static boolean hasPoint(DepthBufferPointQuality qual) {
            // Only UNDEFINED and NOPOINT mean an empty pixel; SKIM, CLEANED, FOREIGN and PSEUDO
            // count as having a point, and a null argument returns true.
            return qual != UNDEFINED && qual != NOPOINT;
        }

        public static DepthBufferPointQuality getEnum(int ID, DepthBufferVersion version) {
            // Searches in declaration order and returns the first constant whose code matches, or
            // null for a code no constant uses, such as 200 under FORMAT_V1. Under version
            // UNDEFINED every code is 0, so ID 0 returns STANDARD.
            for (DepthBufferPointQuality curID:values()) {
                if (curID.getVal(version) == ID)
                    return curID;
            }
            return null;
        }

        public static DepthBufferPointQuality[] getLookupTable(DepthBufferVersion version) {
            // All 256 slots start as UNDEFINED, so any red value, unknown ones included, decodes
            // to a quality without a null check.
            final DepthBufferPointQuality[] array = new DepthBufferPointQuality[256];
            final int iMax = 256;
            // Initialize table indexed by RGB first channel
            for (int i = 0; i < iMax; i++) {
                array[i] = UNDEFINED;
            }
            // override relevant entries
            for (DepthBufferPointQuality val:values()) {
                // Constants are written in declaration order, so on a shared code the later
                // constant wins. Under FORMAT_V1, UNDEFINED takes slot 0 and STANDARD slot 255.
                // Under version UNDEFINED every constant writes slot 0, and PSEUDO ends up there.
                final int index = val.getVal(version);
                array[index] = val;
            }
            return array;
        }

        public static String[] getLUTNames(DepthBufferVersion version) {
            final DepthBufferPointQuality[] array = getLookupTable(version);
            final int iMax = 256;
            final String[] labels = new String[iMax];
            for (int i = 0; i < iMax; i++) {
                // Gives one label per red value; for example, under FORMAT_V2 labels[15] is
                // "STANDARD", and every unused value reads "UNDEFINED".
                labels[i] = array[i].name();
            }
            return labels;
        }

        public static Map<Integer, String> getLUTMap(DepthBufferVersion version) {
            // Unlike getLUTNames, only codes in use appear as keys, and a shared code keeps the
            // name of the later constant.
            final Map<Integer, String> map = new HashMap<>();
            for (DepthBufferPointQuality enu:values()) {
                map.put(enu.getVal(version), enu.name());
            }
            return map;
        }

        public static Map<Integer, DepthBufferPointQuality> compile(DepthBufferVersion version, AttributeStyle style) {
            // Builds code-to-quality entries for the given version the same way as getLUTMap, with
            // later constants overwriting earlier ones on a shared code.
            final HashMap<Integer,DepthBufferPointQuality> ret = new HashMap<>();

            for (DepthBufferPointQuality q:DepthBufferPointQuality.values()) {
                final int valueRead = q.getVal(version);
                ret.put(valueRead, q);
            }
            return ret;
        }
    }

    /**
     * Neighbor Analysis
     */

    public abstract List<Points.Point3d> getNeighborPoints(final Matrices.Mat4d t1,final Matrices.Mat4d t2,Points.Point3d p,IRvPointQualityFilter iRvPointQualityFilter);
}
