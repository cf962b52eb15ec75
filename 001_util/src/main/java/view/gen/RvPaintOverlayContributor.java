package view.gen;

import app.appstate.RvAppState;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;

import tuples.Points;

import util.graphics.RvParamDraw2D;
import util.graphics.RvUtilJava2D;

/**
 * To generate an overlay for the view of a color of the full view<br>
 * @see RvPanel
 * 
 * 
 *
 */
public class RvPaintOverlayContributor implements IRvCanvasOverlayContributor
{

	/**
	 * The overlay is active<br>
	 * This needs to be set for the overlay to work.<br>
	 */
	private boolean m_isActive;

	/**
	 * The RGB components of the overlay color.<br>
	 */
	private Color m_Color;

	/**
	 * The alpha transparency 0.0 fully transparent to 1.0 fully opaque<br>
	 */
	private float m_Alpha;

	/**
	 * Constructor.
	 * 
	 * @param col
	 * @param alpha
	 *            <br>
	 */
	public RvPaintOverlayContributor(Color col, float alpha)
	{
		// The black colour is overwritten at once by col. A null col stays null.
		m_Color = new Color(0, 0, 0);
		m_isActive = true;
		// Alpha is stored unclamped; it is clamped to [0, 1] only when drawing.
		m_Alpha = alpha;
		m_Color = col;
	}

	/**
	 * Set the active state of the overlay.<br>
	 * ( To be used when the item is selected )<br>
	 * @param val
	 *<br>
	 */
	public void setActive(boolean val)
	{
		m_isActive = val;
	}

	/**
	 * Sets the parameters required for the overlay paint color.<br>
	 * Look at the Color documentation for the heuristics.<br>
	 *
	 * @param c
	 *            Color to paint the overlay.<br>
	 * @param a
	 *            transparency.<br>
	 * 
	 */
	public void setParameters(Color c, float a)
	{
		m_Color = c;
		m_Alpha = a;
	}

	/**
	 * drawOverlay : simple fill
	 * <p>
	 * Using a paint color style and the alpha value, calculates an overlay onto the view
	 * 
	 * @param graphics
	 * @param type
	 * @param panel
	 * 
	 * @see RvPanel
	 */
	public boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel panel)
	{
		// The rectangle always covers the whole panel from (0, 0) with its current size, so a
		// resize needs no extra handling.
		final Points.Point2d anchorTopLeft = new Points.Point2d(0.0, 0.0);
		int width = panel.getWidth();
		int height = panel.getHeight();

		RvAppState.DrawingStyle dStyle = RvAppState.DrawingStyle.FILLED;
		Paint hedgePaint = null;
		Stroke fillStroke = null;
		Stroke hedgeStroke = null;
		// SRC_OVER blends the colour over the view, e.g. alpha 0.3 gives 30% colour over 70%
		// scene. Out-of-range values such as 1.5 or -0.2 are clamped to 1.0 or 0.0.
		Composite fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.min(Math.max(m_Alpha, 0.0f), 1.0f));
		Composite hedgeComposite = null;

		// Only the fill paint and composite are set; no outline stroke or paint is given.
		RvParamDraw2D param = new RvParamDraw2D(m_Color, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite, null);

		// FILLED style paints the whole rectangle with m_Color under fillComposite.
		RvUtilJava2D.drawRectangle(graphics, anchorTopLeft, width, height, dStyle, param);

		// no dimensionning
		return false;
	}

	/**
	 * The following method is used to decide whether or not the overlay must be called.
	 * In this implementation, the method just returns the active state.<br>
	 * 
	 * @see IRvCanvasOverlayContributor#isActive
	 * @param panel
	 *            [RvPanel]<br>
	 * @return boolean
	 *         <=> <br>
	 *         m_isActive.<br>
	 */
	public boolean isActive(RvPanel panel)
	{
		return m_isActive;
	}
}
