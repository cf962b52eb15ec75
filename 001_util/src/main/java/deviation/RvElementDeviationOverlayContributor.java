package deviation;

import app.appstate.RvAppState;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import view.gen.IRvCanvasOverlayContributor;
import view.gen.RvPanel;

/**
 * Draws the default offset palette legend on one particular panel.
 */
public class RvElementDeviationOverlayContributor implements IRvCanvasOverlayContributor {
    //========MEMBER===========================================================
    private RvPanel m_panel ;

    //========CONSTRUCTOR======================================================

    public RvElementDeviationOverlayContributor(RvPanel panel) {
        m_panel = panel ;
    }
    
    /**
     * Method to draw something in the canvas
     * 
     * @param graphics The object for drawing
     * @param type The frame type (image frame or usual frame).
     * @param panel The panel drawn in
     * 
     * @return <tt>true</tt> if the repaint method should be called again <tt>false</tt> otherwise
     */
    @Override
    public boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel panel) {
        // With no panel given at construction, nothing is drawn.
        if(m_panel == null) {
            return false; 
        }
        
        final BufferedImage legend = RvDeviationMap.defaultOffsetPalette.getLegend() ;
        if(legend != null) {
            // The legend is drawn at a fixed offset of 50,10 from the canvas origin.
            graphics.drawImage(legend, 50, 10, null);
        }

        // Always returns false, so drawing the legend never asks for another repaint.
        return false ;
    }

    /**
     * Test whether this contributor should be active on this panel 
     * 
     * @param panel the panel we want to draw in
     * 
     * @return <tt>true</tt> if the panel in parameter is the same than the panel in constructor
     */
    @Override
    public boolean isActive(RvPanel panel) {      
        // Compares by identity, so the contributor is active only on the exact panel instance it
        // was built with.
        if(panel == m_panel) {
            return true ;
        }
        return false ;
    }
}
