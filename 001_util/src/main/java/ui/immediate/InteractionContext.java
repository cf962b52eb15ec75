/*
 * Supplies the mouse position, button state and area size that ImmediateModeHelper queries.
 */
package ui.immediate;

import java.awt.Dimension;
import java.awt.geom.Point2D;

import rv3D.Nullable;

public interface InteractionContext
{
    @Nullable
    Point2D mousePosition();
    
    boolean isMouseDown();
    
    Dimension getSize();
}
