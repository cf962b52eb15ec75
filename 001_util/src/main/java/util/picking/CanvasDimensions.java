/*
 * Lists size presets for images and depth buffers, each with a depth-buffer height, a file suffix
 * and a display name. Width is always twice the height. Z and Z2 halve their height for images but
 * not for depth buffers. Name lists and closest-match lookups skip ORIG and MIPMAP_MULTI and walk
 * the remaining constants in declaration order.
 */
package util.picking;

import java.util.ArrayList;
import java.util.List;

public enum CanvasDimensions {
    ORIG(0, "", "Original source"), 
    MIPMAP_MULTI(0, "", "MipMapMulti"), 
    Z(2048, "_Z", "Medium") {
        @Override
        protected int getHeight(final boolean bDB) {
            return bDB ? super.getHeight(true) : (super.getHeight(true) / 2);
        }
    }, 
    Z2(1024, "_Z2", "Low") {
        @Override
        protected int getHeight(final boolean bDB) {
            return bDB ? super.getHeight(true) : (super.getHeight(true) / 2);
        }
    },
    TB(256, "_TB", "Thumb"), 
    UNKNOWN(0, "_UNKNOWN", "None");
    
    protected final int m_iHeight;
    protected final String m_sSuffix;
    protected final String m_sName;
    
    private CanvasDimensions(final int iHeight, final String sSuffix, final String sName) {
        this.m_iHeight = iHeight;
        this.m_sSuffix = sSuffix;
        this.m_sName = sName;
    }
    
    protected int getWidth(final boolean bDB) {
        return this.getHeight(bDB) * 2;
    }
    
    public int getWidthDB() {
        return this.getWidth(true);
    }
    
    public int getWidthImage() {
        return this.getWidth(false);
    }
    
    protected int getHeight(final boolean bDB) {
        return this.m_iHeight;
    }
    
    public int getHeightDB() {
        return this.getHeight(true);
    }
    
    public int getHeightImage() {
        return this.getHeight(false);
    }
    
    public String getSuffix() {
        return this.m_sSuffix;
    }
    
    public String getName() {
        return this.m_sName;
    }
    
    public static final String[] getNamesDB() {
        return getNames(true);
    }
    
    public static final String[] getNamesImg() {
        return getNames(false);
    }
    
    protected static final String[] getNames(final boolean bDB) {
        final List<String> vNames = new ArrayList<>();
        for (final CanvasDimensions dim : values()) {
            if (dim != CanvasDimensions.ORIG && dim != CanvasDimensions.MIPMAP_MULTI) {
                // Z gives "Medium (4K)" for depth buffers (width 4096) and "Medium (2K)" for
                // images (width 2048).
                vNames.add(String.format("%s (%.0fK)", dim.getName(), dim.getWidth(bDB) / 1024.0f));
            }
        }
        return vNames.toArray(new String[0]);
    }
    
    public static final CanvasDimensions defaultDim = Z;
    
    /**
     * Returns the first preset, from largest to smallest, whose height is below 1.5 times the
     * request. For depth buffers, 1000 gives Z2, because 2048 is not below 1500 but 1024 is. For
     * images, 1000 gives Z, since Z is 1024 high there. UNKNOWN has height 0, so the last-value
     * fallback is reached only when iHeight is zero or negative.
     */
    protected static CanvasDimensions getClosestDim(final int iHeight, final boolean bDB) {
        for (final CanvasDimensions dim : values()) {
            if (dim != CanvasDimensions.ORIG && dim != CanvasDimensions.MIPMAP_MULTI) {
                if (dim.getHeight(bDB) < iHeight * 1.5f) {
                    return dim;
                }
            }
        }
        return values()[values().length - 1];
    }
    
    public static CanvasDimensions getClosestDB(final int iHeight) {
        return getClosestDim(iHeight, true);
    }
    
    public static CanvasDimensions getClosestImage(final int iHeight) {
        return getClosestDim(iHeight, false);
    }
}
