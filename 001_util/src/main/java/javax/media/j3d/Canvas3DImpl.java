/*
 * Subclasses the org.jogamp.java3d Canvas3D inside the javax.media.j3d package, passing both
 * constructors' arguments unchanged to the superclass.
 */
package javax.media.j3d;

import java.awt.GraphicsConfiguration;

import org.jogamp.java3d.Canvas3D;

public class Canvas3DImpl extends Canvas3D {

    public Canvas3DImpl(GraphicsConfiguration gc) {
        super( gc);
    }

    public Canvas3DImpl(GraphicsConfiguration gc, boolean offScreen) {
        super( gc, offScreen);
    }
}
