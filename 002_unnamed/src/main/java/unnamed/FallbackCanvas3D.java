/*
 * Canvas3D subclass that only forwards its two constructors, plus a class-wide forced flag whose
 * inverse needsFallback() reports.
 */
package unnamed;

import java.awt.GraphicsConfiguration;

import org.jogamp.java3d.Canvas3D;

public class FallbackCanvas3D extends Canvas3D {
    private static boolean forced;

    static {
        // At class load forced is still false, so needsFallback() is true and this branch is
        // skipped; forced stays false until setForced is called.
        if (!FallbackCanvas3D.needsFallback()) {
            setForced(true);
        }
    }

    public FallbackCanvas3D(GraphicsConfiguration config) {
        super(config);
    }
    public FallbackCanvas3D(GraphicsConfiguration config, boolean offscreen) {
        super(config, offscreen);
    }
    
    public static void setForced(boolean ver) {
        FallbackCanvas3D.forced = ver;
    }
    
    public static boolean getForced() {
        return FallbackCanvas3D.forced;
    }
    
    public static boolean needsFallback() {
        return !getForced();
    }
    
    
}
