package orys.view.platines;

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
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import orys.object.RvElementGCItem;
import orys.orga.RvDUS;
import orys.view.RvElementGCGenericPanelSupportBranchGroup;
import orys.view.RvElementGCPanelContext;

import tuples.Points;

import util.RvTranslation;
import util.geom.RvCartesianSystem;
import util.graphics.RvParamDraw2D;
import util.graphics.RvUtilJava2D;

import view.gen.IRvCanvasOverlayContributor;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;

public class RvElementGCGenericPanelOverlayContributor
implements IRvCanvasOverlayContributor {
	private RvElementGCGenericPanel m_panel=null;

	public RvElementGCGenericPanelOverlayContributor(RvElementGCGenericPanel panel) {
		m_panel = panel;
	}

	@Override
	public boolean drawOverlay(Graphics2D draw, RvAppState.FrameType type, RvPanel panel) {
		if (m_panel==null) {return false;}
		RvElementGCItem item=m_panel.getItem();
		if (item==null) {
			drawOverlayNoInfo(draw);
			return false;
		}
		// In order to be able to deal with all these different
		// views and panels, we always work in the current cartesian system for the view we are considering.
		RvCartesianSystem viewCartesian = RvElementGCPanelContext.getViewCartesianSystem(item, m_panel.getViewKind(), m_panel.preferAsBuiltWhenRelevant());
		if (viewCartesian==null) {
			drawOverlayNoInfo(draw);
			return false;
		}

		// The wider left margin leaves room for the offset color legend, which is drawn at (10,10)
		// when Z offsets are shown.
		int drawScaleMarginW = m_panel.areEcartsZShown() ? 100: 20; // 20 LEFT; 100 HAS ROOM FOR COLORS!

		// keep a reference to the item being processed
		RvElementGCItem itemAtStartProcess = item;
		
		m_panel.displaySide();
		m_panel.displayMode();
		
		// The lock keeps the item from changing while the support drawing reads it. The identity
		// check right after it always holds because item is a local set just before, so it never
		// returns early.
		synchronized(item) {
			// The legend below is drawn outside the lock because it only reads the shared offset
			// palette.
			if (item != itemAtStartProcess) {return false;}

			if (m_panel.supportIsDisplayable()) {
			
				RvCanvas3D canvas = m_panel.canvas();
				int w = canvas.getWidth();
				int h = canvas.getHeight();
				
				canvas.drawOrientationHelperOverlay();
				
				drawScaleHelperOverlay(draw, w, h, drawScaleMarginW);
			
			} else {
				drawOverlayNoInfo(draw);
			}
		} // end of synchronized piece wrt. RvElementGCItem
		


		if (m_panel.areEcartsZShown()) {
			BufferedImage legend = RvDUS.defaultOffsetPalette.getLegend();
			if (legend != null) {
				draw.drawImage(legend,  10, 10, null);
			}
		}
		
		
		// Every path returns false, including a successful draw.
		return false;
	}
	

	
	private void drawOverlayNoInfo(Graphics2D draw) {
		if (m_panel==null) {return;}
		RvCanvas3D canvas = m_panel.canvas();
		
		Hashtable<TextAttribute, Object> map = new Hashtable<TextAttribute,Object> ();
		map.put(TextAttribute.FOREGROUND, new Color(255, 255,255));
		map.put(TextAttribute.FONT,new Font("Serif", Font.PLAIN, 24));
		Paint fillPaint = new Color(50, 50, 50);
		Paint hedgePaint = new Color(200, 200, 200);
		Stroke fillStroke=null;
		Stroke hedgeStroke=null;
		Composite fillComposite=null;
		Composite hedgeComposite=null;
		RvParamDraw2D paramEncart=new RvParamDraw2D(fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite, map);
		RvUtilJava2D.drawRectangle(draw, new Points.Point2d(0.0,0.0), canvas.getWidth(), canvas.getHeight(), RvAppState.DrawingStyle.FILLED_AND_HEDGE, paramEncart);

		// METHODE POUR CENTRER LE PROCHAIN TEXTE
		Font font = (Font)map.get(TextAttribute.FONT);
		FontRenderContext frc = draw.getFontRenderContext();
		String msg = RvTranslation.getString("RvElementGCPanel.ttc.informationUnavailable");
		Rectangle2D r2D = font.getStringBounds(msg,frc);
		int rWidth = (int) Math.round(r2D.getWidth());
		int rHeight = (int) Math.round(r2D.getHeight());
		int rX = (int) Math.round(r2D.getX());
		int rY = (int) Math.round(r2D.getY());
		// Centers the message box horizontally; rX corrects for glyphs starting left of the
		// origin.
		int textX = (canvas.getWidth() / 2) - (rWidth / 2) - rX;
		// Subtracting the bounds origin, whose y is negative above the baseline, turns the box
		// centering into a baseline position for the text.
		int textY = (canvas.getHeight() / 2) - (rHeight / 2) - rY;
		RvUtilJava2D.drawTextMultilineNoBreak(draw, msg, new Points.Point2d(textX,textY), paramEncart.textAttributeMap());
	}

	@Override
	public boolean isActive(RvPanel panel) {
		// Compares references, so this contributor answers only for the panel it was built with.
		if (panel==m_panel) {return true;}
		return false;
	}

	private void drawScaleHelperOverlay(Graphics2D draw, int w, int h, int drawScaleMarginW) {
		
		
		// This check repeats the one in drawOverlay because the method is also called from that
		// path without holding other guarantees.
		if (m_panel==null || !m_panel.supportIsDisplayable()) {return;}

		// is the grid shown?
		if ( !m_panel.isGridShown() ) return;

		// in case the projection mode is set to perspective, the scale makes no more sense
		if ( m_panel.canvas().projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE ) return;
		
		// redundant identity matrix :-)
		AffineTransform identity = new AffineTransform();
		identity.setToIdentity();
		
		//
		// let us first declare constants that will be useful;
		// to do so, we need the zoom information;
		// so let us ask the branch group about it:
		// also, we already have canvas width and height in the parameters - it's useful
		//
		
		RvElementGCGenericPanelSupportBranchGroup supportBG = m_panel.getSupportBranchGroup();
		
		// If nbPixelsPerUnit returns 0, every grid unit spans 0 pixels,
		// so no grid unit passes the granularity test and only the two axis lines are drawn.
		double nbPixelsPerMeter = supportBG.nbPixelsPerUnit(m_panel.canvas(),1.0);
		int granularityPixels = 80;
		
		double[] gridUnits = RvElementGCGenericPanelSupportBranchGroup.gridUnits;
		double[] gridUnitsNbPixels = new double[gridUnits.length];
		for (int i = 0; i < gridUnits.length; i++) {
			gridUnitsNbPixels[i] = gridUnits[i] * nbPixelsPerMeter;
		}

		
        Paint fillPaint = new Color(255, 255, 255);
        Paint hedgePaint = new Color(255, 255, 255);
        Stroke fillStroke = new BasicStroke(2.0f);
        Stroke hedgeStroke = new BasicStroke(2.0f);
        Stroke fillStrokeLine = new BasicStroke(1.0f);
        Stroke hedgeStrokeLine = new BasicStroke(1.0f);
        Composite fillComposite = null;
        Composite hedgeComposite = null;
        Hashtable<TextAttribute, Object> textAttributeMap = new Hashtable<TextAttribute, Object>();
        textAttributeMap.put(TextAttribute.FAMILY, "Serif");
        textAttributeMap.put(TextAttribute.FOREGROUND, new Color(255, 255, 255));
        textAttributeMap.put(TextAttribute.SIZE, new Float(15));
        // All entries share the same stroke and text map objects; the per-unit arrays only let
        // each unit be styled separately later.
        RvParamDraw2D[] params = new RvParamDraw2D[gridUnits.length];
        RvParamDraw2D[] paramsLine = new RvParamDraw2D[gridUnits.length];
        for (int i=0; i<gridUnits.length; i++) {
        	params[i] = new RvParamDraw2D(fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite, textAttributeMap);
        	paramsLine[i] = new RvParamDraw2D(fillPaint, hedgePaint, fillStrokeLine, hedgeStrokeLine, fillComposite, hedgeComposite, textAttributeMap);
        }

		
		int drawScaleMarginH = 20;
		// With a narrow canvas, utilW or utilH can be zero or negative, and then no graduation is
		// drawn on that axis.
		int utilW = (w - (2 * drawScaleMarginW));
		int utilH = (h - (2 * drawScaleMarginH));
		
		
		// drawScaleAnchor represents the anchor point for the draw scale;
		// the draw scale is basically an "L" with the angle pointing downwards:
		int drawScaleAnchorH = h - drawScaleMarginH; // the anchor is at the bottom of our canvas
		int drawScaleAnchorW = drawScaleMarginW; // the anchor is at the left of our canvas

		// labels Y offset to align with draw scale graduations
		int drawScaleTextAnchorH = drawScaleAnchorH - 20;
		
		// Now we can draw our encart scale...
		
		int xmax = 0;
		// xmax and ymin track the furthest graduation drawn; ymin starts at h so any tick lowers
		// it.
		int ymin = h;
		
		
		// === === === === === === === === === === === ===
		//  === === ===          X       === === === 
		// === === === === === === === === === === ===
		for (int i=0; i<gridUnits.length; i++) {
			if ( gridUnitsNbPixels[i] <  utilW && gridUnitsNbPixels[i] > granularityPixels ) {
				// Only grid units whose pixel spacing is above 80 px and below the usable width
				// get graduations. Several units can pass, so ticks of different sizes overlap on
				// the same axis.
				int nbUnitsToDraw=(int)(utilW / gridUnitsNbPixels[i]) + 1;
				if (nbUnitsToDraw >= 1) {
					
					for (int j=0; j<nbUnitsToDraw; j++) {
						
						int x; // x value for X axis graduation
						// Graduations start at (j+1), so the anchor itself carries no tick. For
						// example, at 200 px per meter a 0.5 m unit is 100 px apart and gives x =
						// margin+100, margin+200, and so on.
						x = drawScaleAnchorW + (int)((j+1) * gridUnitsNbPixels[i]);
						
						// update xmax in case it is larger than previous xmax value
						if (xmax < x) {
							xmax = x;
						}
						
						Points.Point2d P1 = new Points.Point2d(x, drawScaleAnchorH);
						Points.Point2d P2 = new Points.Point2d(x, drawScaleAnchorH-10);
						Points.Point2d anchorText0 = new Points.Point2d(x,drawScaleTextAnchorH);
						
						
						RvUtilJava2D.drawLine(draw, P1, P2, params[i]);
						
						P1 = new Points.Point2d(x, 0);
						P2 = new Points.Point2d(x, drawScaleAnchorH-10);
						
						RvUtilJava2D.drawLine(draw, P1, P2, paramsLine[i]);
						
						
						Color textColor=new Color(255, 255,255);
						Color outlineColor = new Color(255, 255,255);
						float unitOutlineSize = 0.0f;
						float rotationAngle=0.0f;
						
						
						String fontFamily = (String) params[i].textAttributeMap().get(TextAttribute.FAMILY);
						// Reads the size back from the map, so the label font follows SIZE at 15
						// and FAMILY at "Serif" set above.
						int fontSize = (int) ((Float) params[i].textAttributeMap().get(TextAttribute.SIZE)).floatValue();
						Font font = new Font(fontFamily, Font.PLAIN, fontSize);
						// The label is the unit in millimeters, truncated by floor. For example, a
						// 0.25 m unit at j=2 gives floor(0.25*3*1000) = "750 mm"; floating error
						// such as 749.999 would show 749.
						String text = String.valueOf( (int) Math.floor(gridUnits[i] * (j+1) * 1000) ) + " mm";

						RvUtilJava2D.drawTextLayout(draw, text, anchorText0, font, false, textColor, outlineColor, unitOutlineSize, rotationAngle, identity);
						
					}
				} else {
					continue;
				}
			} else {
				continue;
			}
		}
		// === === === === === === === === === === === ===
		//  === === ===     Y          === === === 
		// === === === === === === === === === === === ===
		for (int i=0; i<gridUnits.length; i++) {
			if ( gridUnitsNbPixels[i] <  utilH && gridUnitsNbPixels[i] > granularityPixels ) {
				int nbUnitsToDraw=(int)(utilH / gridUnitsNbPixels[i]) + 1;
				if (nbUnitsToDraw >= 1) {
					for (int j=0; j<nbUnitsToDraw; j++) {
						
						int y; // y value for Y axis graduation
						
						// Y grows downward in Java2D, so graduations are placed upward from the
						// bottom anchor.
						y = drawScaleAnchorH - (int)((j+1) * gridUnitsNbPixels[i]);
						
						// update ymin in case it is smaller than previous ymin value
						if (ymin > y) {
							ymin = y;
						}
						
						Points.Point2d P1 = new Points.Point2d(drawScaleAnchorW, y);
						Points.Point2d P2 = new Points.Point2d(drawScaleAnchorW + 10, y);
						
						
						// the anchor point for this text is to the right of the graduation
						Points.Point2d anchorText0 = new Points.Point2d(drawScaleAnchorW + 10 + 10, y);
						RvUtilJava2D.drawLine(draw, P1, P2, params[i]);

						P1 = new Points.Point2d(drawScaleAnchorW + 10, y);
						P2 = new Points.Point2d(w, y);
						
						RvUtilJava2D.drawLine(draw, P1, P2, paramsLine[i]);
						
						
						Color textColor = new Color(255, 255,255);
						Color outlineColor = new Color(255, 255,255);
						float unitOutlineSize = 0.0f;
						float rotationAngle = 0.0f;
						
						
						String fontFamily = (String) params[i].textAttributeMap().get(TextAttribute.FAMILY);
						int fontSize = (int) ((Float) params[i].textAttributeMap().get(TextAttribute.SIZE)).floatValue();
						Font font = new Font(fontFamily, Font.PLAIN, fontSize);
						String text = String.valueOf( (int) Math.floor(gridUnits[i] * (j+1) * 1000) ) + " mm";
							
						RvUtilJava2D.drawTextLayout(draw, text, anchorText0, font, false, textColor, outlineColor, unitOutlineSize, rotationAngle, identity);
						
					}
				} else {
					continue;
				}
			} else {
				continue;
			}
		}
		// finally, let us draw the two lines of the encart
		// first, the X (horizontal) line:
		
        Points.Point2d P1 = new Points.Point2d(drawScaleMarginW, drawScaleAnchorH);
        // The axis lines run to the canvas edge and to its top, past the margins, while
        // graduations are limited by the usable size.
        Points.Point2d P2 = new Points.Point2d(w, drawScaleAnchorH);
        RvParamDraw2D paramW = new RvParamDraw2D(new Color(255, 255, 255), new Color(255, 255, 255), null, new BasicStroke((float)4.0), null, null, null);
        RvUtilJava2D.drawLine(draw, P1, P2, paramW);
        
        // then the Y (vertical) line:
        Points.Point2d P3 = new Points.Point2d(drawScaleAnchorW, drawScaleAnchorH);
        Points.Point2d P4 = new Points.Point2d(drawScaleAnchorW, (double) 0);
        RvParamDraw2D paramH = new RvParamDraw2D(new Color(255, 255, 255), new Color(255, 255, 255), null, new BasicStroke((float)4.0), null, null, null);
        RvUtilJava2D.drawLine(draw, P3, P4, paramH);
		
	}
	
}
