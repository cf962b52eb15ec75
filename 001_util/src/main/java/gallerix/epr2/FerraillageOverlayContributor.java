/*
 * Draws a 2D overlay on the reinforcement element panel's canvas: either a dark "information
 * unavailable" screen or, when a support can be shown, the orientation helper plus a metric grid
 * with millimetre tick labels. drawOverlay reads the module's selected node and the shared view
 * coordinate system, then picks one of the two drawings. isActive limits the contributor to the
 * single panel it was built with. The grid is drawn only while that panel shows its grid in a
 * non-perspective projection, and its spacing comes from the support branch group's
 * pixels-per-metre scale.
 */
package gallerix.epr2;

import app.appstate.RvAppState;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

import orys.view.RvElementGCGenericPanelSupportBranchGroup;

import tuples.Points;

import util.RvTranslation;
import util.geom.RvCartesianSystem;
import util.graphics.RvParamDraw2D;
import util.graphics.RvUtilJava2D;

import view.gen.IRvCanvasOverlayContributor;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;

public class FerraillageOverlayContributor implements IRvCanvasOverlayContributor {

	/**
	 * Panel this contributor belongs to; isActive compares against it by reference, and both
	 * drawing helpers take the canvas, grid flag and support branch group from it.
	 */
	private FerraillageElementPanel m_panel;

	public FerraillageOverlayContributor(FerraillageElementPanel panel){
		m_panel = panel;
	}

	/**
	 * Checks run in a fixed order: no panel or no selected node draws nothing; a missing element
	 * or view coordinate system paints the grey info screen; otherwise the displayable state of
	 * the support picks between the grid and the info screen.
	 */
	@Override
	public boolean drawOverlay(Graphics2D graphics, RvAppState.FrameType type, RvPanel panel) 
	{
		if (m_panel == null)
		{
			return false;
		}

		FerraillageStructureNode selectedNode = FerraillageModule.getSelectedNode();
		if(selectedNode==null)
		{
			return false;
		}
		FerraillageElement elem = selectedNode.getFerraillageElement();
		if (elem==null)
		{
			drawOverlayNoInfo(graphics);
			return false;
		}

		// Only the presence of the view coordinate system is required here; the grid scale itself
		// comes from the support branch group.
		RvCartesianSystem viewCartesian = FerraillagePanelContext.getViewCartesianSystem();
		if (viewCartesian == null)
		{
			drawOverlayNoInfo(graphics);
			return false;
		}
			
		// Left margin for the scale legend; drawScaleHelperOverlay uses its own fixed 20-pixel
		// bottom margin.
		int drawScaleMarginW = 20;		// marge de trace en pixel pour la légende
		synchronized(elem)
		{
			FerraillageElement itemAtStartProcess = elem;
			if (elem == itemAtStartProcess)
			{
				
					if (m_panel.supportIsDisplayable())
					{
						RvCanvas3D canvas = m_panel.canvas();
						int w = canvas.getWidth();
						int h = canvas.getHeight();
							// The orientation helper is drawn before the scale grid, so grid lines
							// and labels paint over it.
							canvas.drawOrientationHelperOverlay();
							
						// Echelle marges pixelisées
						drawScaleHelperOverlay(graphics, w, h, drawScaleMarginW);
					}
					else
					{
						drawOverlayNoInfo(graphics);
					}
			}
		}
		// Every path through this method returns false, whatever was drawn.
		return false;
	}

	@Override
	public boolean isActive(RvPanel panel) {
		if (panel == m_panel){
			return true;
		}
		return false;
	}

	/**
	 * Covers the whole canvas with a dark grey, light-edged rectangle and centres the translated
	 * "information unavailable" message in 24-point white Serif text.
	 */
	private void drawOverlayNoInfo(Graphics2D draw)
	{
		if (m_panel==null)
		{
			return;
		}
		RvCanvas3D canvas = m_panel.canvas();
				
		Hashtable<TextAttribute, Object> map = new Hashtable<TextAttribute, Object>();
		map.put(TextAttribute.FOREGROUND, new Color(255,255,255));
		map.put(TextAttribute.FONT, new java.awt.Font("Serif",Font.PLAIN,24));
		
		
		Paint fillPaint = new Color(50,50,50);
		Paint hedgePaint = new Color(200,200,200);
		Stroke fillStroke = null;
		Stroke hedgeStroke = null;
		Composite fillComposite = null;
		Composite hedgeComposite = null;
		
		RvParamDraw2D paramEncart = new RvParamDraw2D(fillPaint, hedgePaint, fillStroke, hedgeStroke,fillComposite, hedgeComposite,map );
		RvUtilJava2D.drawRectangle(
				draw, 
				new Points.Point2d(0,0), 
				canvas.getWidth(), 
				canvas.getHeight(), RvAppState.DrawingStyle.FILLED_AND_HEDGE, paramEncart);
		
		// Reading the font back from the map keeps the measured bounds in step with the font the
		// text is drawn with.
		Font font = (Font) map.get(TextAttribute.FONT);	// récupération de la fonte écrite plus haut, afin d'obtenir les bornes du texte à afficher
		FontRenderContext frc = draw.getFontRenderContext();
		String msg = RvTranslation.getString("RvElementGCPanel.ttc.informationUnavailable");
		Rectangle2D r2D = font.getStringBounds(msg, frc);
		
		int rWidth =(int) Math.round(r2D.getWidth());
		int rHeight = (int) Math.round(r2D.getHeight());
		int rX = (int) Math.round(r2D.getX());
		int rY = (int) Math.round(r2D.getY());
		
		// The bounds' y offset is negative above the baseline, so subtracting it lowers the anchor
		// by the ascent; e.g. on an 800x600 canvas, width 300, height 28, rY = -22 give textX =
		// 400-150-0 = 250 and textY = 300-14+22 = 308.
		int textX = canvas.getWidth()/2-rWidth/2 - rX;
		int textY = canvas.getHeight()/2-rHeight/2 - rY;
		
		RvUtilJava2D.drawTextMultilineNoBreak(draw, msg, new Points.Point2d(textX, textY), paramEncart.textAttributeMap());
	}

	


	/**
	 * Draws the X and Y axes, tick marks, full grid lines and millimetre labels for every grid
	 * unit whose on-screen spacing fits; it returns without drawing if the panel is missing, the
	 * support isn't displayable, the grid is hidden or the projection is perspective.
	 */
	private void drawScaleHelperOverlay(Graphics2D draw, int w, int h,
			int drawScaleMarginW) {
		if(m_panel==null || !(m_panel.supportIsDisplayable()))
		{
			return;
		}
		
		if(!(m_panel.isGridShown()))	// si Help Grid pas actif
		{
			return;
		}

		
		// pas de grilles sur fond perspective
		if (m_panel.canvas().projectionMode()==RvCanvas3D.ProjectionMode.PERSPECTIVE)
		{
			return;
		}
		
		
		// The identity transform is passed to every label, so no extra rotation or scaling is
		// applied to the text.
		AffineTransform identity = new AffineTransform();
		identity.setToIdentity();
		
		FerraillageSupportBranchGroup supportBG = m_panel.getSupportBranchGroup();
	
		// Pixels covered by one metre at the current zoom; each grid unit's spacing in pixels is
		// that unit times this factor.
		double nbPixelsPerMeter =supportBG.nbPixelsPerUnit(m_panel.canvas(), 1.);
		// Grid units whose spacing is 80 pixels or less are skipped to keep ticks and labels from
		// crowding.
		int granularityPixels = 80;

		double[] gridUnits = RvElementGCGenericPanelSupportBranchGroup.gridUnits ;

		double[] gridUnitsNbPixels = new double[gridUnits.length];
		for (int i=0; i<gridUnits.length;i++)
		{
			gridUnitsNbPixels[i]=gridUnits[i]*nbPixelsPerMeter;
		}
		
		// default style params
		Paint fillPaint = new Color(255,255,255);
		Paint hedgePaint = new Color(255,255,255);
		Stroke fillStroke= new BasicStroke((float) 2.);
		Stroke hedgeStroke = new BasicStroke((float) 2.);
		Stroke fillStrokeLine= new BasicStroke((float) 1.);
		Stroke hedgeStrokeLine = new BasicStroke((float) 1.);
		
		Composite fillComposite = null;
		Composite hedgeComposite = null;
		
		Hashtable<TextAttribute, Object> textAttributeMap = new Hashtable<TextAttribute, Object>();
		textAttributeMap.put(TextAttribute.FAMILY, "Serif");
		textAttributeMap.put(TextAttribute.FOREGROUND, new Color(255,255,255));
		textAttributeMap.put(TextAttribute.SIZE,new Float(15.));
		
		
		// Each grid unit gets a 2-pixel style for ticks and a 1-pixel style for grid lines, all
		// white and sharing the same 15-point Serif text attributes.
		RvParamDraw2D params[] = new RvParamDraw2D[gridUnits.length];		
		RvParamDraw2D paramsLine[] = new RvParamDraw2D[gridUnits.length];		
		for (int i=0; i<gridUnits.length;i++)
		{
			params[i] = new RvParamDraw2D(
					fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite, textAttributeMap);
			paramsLine[i]= new RvParamDraw2D(
					fillPaint, hedgePaint, fillStrokeLine, hedgeStrokeLine, fillComposite, hedgeComposite, textAttributeMap);
		}
		
		// définition des marges de trace pour l'axe principal X et Y
		int drawScaleMarginH = 20;		// en pixel
		
		// déduction des marges fond de trace axe des X et des Y
		int utilW = w - 2*drawScaleMarginW;		// calcul de la largeur utile au trace (on supprime les marges)
		int utilH = h - 2*drawScaleMarginH;		// calcul de la hauteur utile au trace (on supprime les marges)
		// Both axes meet at (drawScaleMarginW, h - 20); X ticks rise 10 pixels above it and their
		// labels sit 20 pixels above it.
		int drawScaleAnchorH = h - drawScaleMarginH; // ancrage vertical (bas) des graduations légende
		int drawScaleAnchorW = drawScaleMarginW;	// ancrage gauche des graduations légende
		int drawScaleTextAnchorH = drawScaleAnchorH-20;	// ancrage pieds de texte pour les valeurs des graduations
		
		
		int xmax =0;
		for (int i=0; i<gridUnits.length;i++)
		{
			// A unit is drawn only if its spacing lies strictly between 80 pixels and the useful
			// width, and several units can pass, each adding its own lines; e.g. 0.5 m at 200 px/m
			// gives 100 px, which passes for an 800-pixel canvas (utilW 760).
			if (gridUnitsNbPixels[i]<utilW && gridUnitsNbPixels[i]>granularityPixels)
			{
				// With 100 px spacing and utilW 760 this gives (int)7.6+1 = 8 ticks at x = 20 +
				// (j+1)*100, so 120 to 820; the origin itself gets no tick.
				int nbUnitsToDraw =(int) (utilW/gridUnitsNbPixels[i]) +1;
				if (nbUnitsToDraw>=1)
				{
					for (int j=0;j<nbUnitsToDraw;j++)
					{
						// abscisse de la graduation
						int x = drawScaleAnchorW+(int) ((j+1)*(gridUnitsNbPixels[i]));
						if(xmax<x)
						{
							xmax=x;
						}


						// petit trait de graduation sur l'axe des X
						Points.Point2d P1 = new Points.Point2d(x,drawScaleAnchorH);
						Points.Point2d P2 = new Points.Point2d(x, drawScaleAnchorH-10);
						Points.Point2d anchorText0 = new Points.Point2d(x,drawScaleTextAnchorH);

						// on trace la règle corresondante
						RvUtilJava2D.drawLine(draw, P1, P2,params[i]);

						// ligne de grille verticale
						P1 = new Points.Point2d(x,0);
						P2 = new Points.Point2d(x, drawScaleAnchorH-10);
						RvUtilJava2D.drawLine(draw, P1, P2,paramsLine[i]);

						// texte de graduation (en mm)
						Color textColor = new Color(255,255,255);
						Color outlineColor = new Color(255,255,255);
						float unitOutlineSize = 0.f;
						float rotationAngle = (float) 0.;

						String fontFamily  = (String)params[i].textAttributeMap().get(TextAttribute.FAMILY);
						// SIZE was stored as a Float of 15, so this yields a 15-point font.
						int fontSize = (int) (float) (Float)params[i].textAttributeMap().get(TextAttribute.SIZE);
						Font font = new Font(fontFamily, Font.PLAIN, fontSize);
						// The label is the distance from the origin, floored to whole millimetres:
						// the third tick of a 0.5 m unit reads "1500 mm".
						String text =""+(int)Math.floor((gridUnits[i]*(j+1))*1000) + " mm";

						RvUtilJava2D.drawTextLayout(draw, text, anchorText0, font, false, textColor, outlineColor,unitOutlineSize, 
								rotationAngle, identity); 

					}
				}

			}
		}
		
	
		// graduations et lignes horizontales pour l'axe des Y
		int ymin =h;
		for (int i=0; i<gridUnits.length;i++)
		{

			if (gridUnitsNbPixels[i]<utilH && gridUnitsNbPixels[i]>granularityPixels)

			{
				// Same rule as for X but against utilH; ticks go upward from the bottom anchor,
				// e.g. 100 px spacing on a 600-pixel canvas puts y = 580 - (j+1)*100 for
				// (int)5.6+1 = 6 ticks, ending at y = -20.
				int nbUnitsToDraw =(int) (utilH/gridUnitsNbPixels[i]) +1;
				if (nbUnitsToDraw>=1)
				{
					for (int j=0;j<nbUnitsToDraw;j++)
					{
						// ordonnée de la graduation
						int y = drawScaleAnchorH-(int) ((j+1)*(gridUnitsNbPixels[i]));

						if (ymin>y)
						{
							ymin = y;
						}
						// petit trait de graduation sur l'axe des Y
						Points.Point2d P1 = new Points.Point2d(drawScaleAnchorW,y);
						Points.Point2d P2 = new Points.Point2d(drawScaleAnchorW+10, y);
						// Y labels start 20 pixels right of the axis, clear of the 10-pixel tick.
						Points.Point2d anchorText0 = new Points.Point2d(drawScaleAnchorW+10+10, y);

						// on trace la règle corresondante
						RvUtilJava2D.drawLine(draw, P1, P2, params[i]);

						// ligne de grille horizontale
						P1 = new Points.Point2d(drawScaleAnchorW+10,y);
						// Horizontal grid lines run from just past the tick to the full canvas
						// width, right margin included.
						P2 = new Points.Point2d(w, y);
						RvUtilJava2D.drawLine(draw, P1, P2, paramsLine[i]);

						// texte de graduation (en mm)
						Color textColor = new Color(255,255,255);
						Color outlineColor = new Color(255,255,255);
						float unitOutlineSize = 0.f;
						float rotationAngle = (float) 0.;

						String fontFamily  = (String)params[i].textAttributeMap().get(TextAttribute.FAMILY);
						int fontSize = (int) (float) (Float)params[i].textAttributeMap().get(TextAttribute.SIZE);
						Font font = new Font(fontFamily, Font.PLAIN, fontSize);
						String text =""+(int)Math.floor((gridUnits[i]*(j+1))*1000) + " mm";

						RvUtilJava2D.drawTextLayout(draw, text, anchorText0, font, false, textColor, outlineColor,unitOutlineSize, 
								rotationAngle, identity); 

					}
				}

			}
		}

		// traçage des axes
		// axe des X (épaisseur 4)
		Points.Point2d P1 = new Points.Point2d(drawScaleMarginW,drawScaleAnchorH);
		// Axes are drawn last with a 4-pixel stroke so they sit above the thinner ticks and grid
		// lines.
		Points.Point2d P2 = new Points.Point2d(w, drawScaleAnchorH);
		RvParamDraw2D paramW = new RvParamDraw2D(new Color(255,255,255), new Color(255,255,255), null, new BasicStroke((float) 4.), null, null, null);

		RvUtilJava2D.drawLine(draw, P1, P2, paramW);

		// axe des Y (épaisseur 4)
		Points.Point2d P3 = new Points.Point2d(drawScaleAnchorW,drawScaleAnchorH);
		// The Y axis runs from the bottom anchor up to the top edge of the canvas, with no top
		// margin.
		Points.Point2d P4 = new Points.Point2d(drawScaleAnchorW, 0);
		RvParamDraw2D paramH = new RvParamDraw2D(new Color(255,255,255), new Color(255,255,255), null, new BasicStroke((float) 4.), null, null, null);
		RvUtilJava2D.drawLine(draw, P3, P4, paramH);

	}



}
