/*
 * On each repaint, paints the image given to setTransitionImage scaled to the panel's full size.
 */
package view.transition;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import util.logging.Rvlog;

public class RvTransitionPanel extends JPanel
{

    private static final long serialVersionUID = 1L;

    private BufferedImage m_bufferImage = null;

    public void setTransitionImage(BufferedImage img)
    {
        // Only stores the image, which appears on the panel's next paint.
        m_bufferImage = img;
    }

    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        Rvlog.logger.debug("paint");
        if (m_bufferImage != null)
        {
            int dstx1 = 0;
            int dsty1 = 0;
            int dstx2 = getWidth();
            int dsty2 = getHeight();

            int srcx1 = 0;
            int srcy1 = 0;
            int srcx2 = m_bufferImage.getWidth();
            int srcy2 = m_bufferImage.getHeight();

            // The source and destination rectangles differ in size, so the image is scaled without
            // keeping its aspect ratio: a 200x100 image on a 400x300 panel is doubled across and
            // tripled down.
            g.drawImage(m_bufferImage, dstx1, dsty1, dstx2, dsty2, srcx1, srcy1, srcx2, srcy2, null);
        }
    }

}
