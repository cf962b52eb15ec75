/*
 * Draws and hit-tests a marker at an image position: a vertical band over the full image height,
 * centred on the marker's x, with a red outline and a thin centre line. One method does both jobs,
 * so the caller passes bDraw false to test the mouse and true to paint, using the same transform
 * for the image-to-panel mapping. The hover and selection flags set by the caller only change how
 * wide the band is drawn.
 */
package calibration;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import tuples.Points;

import util.graphics.RvUtilJava2D;

public class RvImageMarker {

	/**
	 * The image the marker belongs to; its height sets the band's bottom edge, so it must be set
	 * before drawing or hit-testing.
	 */
	private BufferedImage m_buff=null;
	private boolean	m_bIsHovered=false;	
	private boolean	m_bIsSelected=false;	
	private Points.Point2f m_position=null;
	public Points.Point2f position() {return m_position;}
	
	public RvImageMarker(BufferedImage buff) {
		setBuffer(buff);
	}
	
	public void setBuffer(BufferedImage buff) {
		this.m_buff=buff;
	}
	
	public boolean isHovered() {return m_bIsHovered;}
	public void setHovered(boolean val) {m_bIsHovered=val;}
	public boolean isSelected() {return m_bIsSelected;}
	public void setSelected(boolean val) {m_bIsSelected=val;}
	public void setPosition(Points.Point2f position) {this.m_position=new Points.Point2f(position);}
	
	/**
	 * Returns false at once when no position is set. In hit-test mode the mouse point must be
	 * non-null and g2D may be null. In draw mode g2D must be non-null and the result is always
	 * false.
	 */
	public boolean drawSelectImagePanel(boolean bDraw, Points.Point2f mousePosition, Graphics2D g2D, float pickGranularity, AffineTransform transform) {
		if (m_position == null) return false;
				 
		boolean bIsHovered=false;
		
		Color colDefault=Color.WHITE;
		if (g2D != null) colDefault=g2D.getColor();
		
		Points.Point2f mousePositionTransformed=null;
		// The mouse point goes through the same transform as the marker, so both are compared in
		// panel coordinates.
		if (!bDraw) {
			Point2D ptSrc = new Point2D.Double(mousePosition.x, mousePosition.y);
			Point2D ptDest = new Point2D.Double();	  
			transform.transform(ptSrc,ptDest);
			mousePositionTransformed=new Points.Point2f((float)ptDest.getX(), (float)ptDest.getY());
		}

		Points.Point2f pixelCoords=RvUtilJava2D.imageCoordinatesToPanelCoordinates(m_position, transform);
		Points.Point2f pixelCoordsTop=RvUtilJava2D.imageCoordinatesToPanelCoordinates(new Points.Point2f(m_position.x,0), transform);
		Points.Point2f pixelCoordsBottom=RvUtilJava2D.imageCoordinatesToPanelCoordinates(new Points.Point2f(m_position.x,m_buff.getHeight()), transform);
		// Only the x scale is used, so band width and stroke assume uniform scaling.
		double scale=transform.getScaleX();
		
		
		float halfSize=20.0f;
		Color fillCol=new Color(255,255,255);
		Color outlineCol=new Color(255,0,0);
		float outlineStroke=10.0f;
		// Example: at scale 0.5 the half width is 10 and the stroke 5, giving a 20-wide band and a
		// 25-wide outline rectangle that starts 2.5 left of it.
		float halfSizeTransformed=(float)scale*halfSize;
		float outlineStrokeTransformed=(float)scale*outlineStroke;
		
		double x0=pixelCoords.x-halfSizeTransformed;
		double y0=pixelCoords.y-halfSizeTransformed;
		double size=2*halfSizeTransformed;
		
		Line2D centerLine=new Line2D.Double(pixelCoords.x,pixelCoordsTop.y,pixelCoords.x,pixelCoordsBottom.y);		
		Rectangle2D rect=new Rectangle2D.Double(x0,pixelCoordsTop.y,size,pixelCoordsBottom.y-pixelCoordsTop.y);
		Rectangle2D rectContour=new Rectangle2D.Double(x0-0.5*outlineStrokeTransformed,pixelCoordsTop.y,size+outlineStrokeTransformed,pixelCoordsBottom.y-pixelCoordsTop.y);
		
		// Hover is tested against the base band, before any widening that is applied for drawing.
		if (!bDraw && rect.contains(mousePositionTransformed.x,mousePositionTransformed.y)) bIsHovered=true;
		
		if (bDraw) {
			Composite originalComposite = g2D.getComposite();
			float alpha=1.0f;
			// Selected widens the band to 2.5 times the base and hovered to 1.5; every branch sets
			// alpha to 0.2.
			if (isSelected()) {
				alpha=0.2f;
				float s=2.5f;
				x0=pixelCoords.x-s*halfSizeTransformed;
				y0=pixelCoords.y-s*halfSizeTransformed;
				size=2*s*halfSizeTransformed;
				rect.setFrame(x0,pixelCoordsTop.y,size,pixelCoordsBottom.y-pixelCoordsTop.y);
				rectContour.setFrame(x0-0.5*outlineStrokeTransformed,pixelCoordsTop.y,size+outlineStrokeTransformed,pixelCoordsBottom.y-pixelCoordsTop.y);			
			} else if (isHovered()) {
				alpha=0.2f;
				float s=1.5f;
				x0=pixelCoords.x-s*halfSizeTransformed;
				y0=pixelCoords.y-s*halfSizeTransformed;
				size=2*s*halfSizeTransformed;
				rect.setFrame(x0,pixelCoordsTop.y,size,pixelCoordsBottom.y-pixelCoordsTop.y);
				rectContour.setFrame(x0-0.5*outlineStrokeTransformed,pixelCoordsTop.y,size+outlineStrokeTransformed,pixelCoordsBottom.y-pixelCoordsTop.y);
			} else {
				alpha=0.2f;
			}
			AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
			g2D.setComposite(composite);
			
			g2D.setPaint(fillCol);
			g2D.fill(rect);
			g2D.setPaint(outlineCol);
			g2D.setStroke(new BasicStroke(outlineStrokeTransformed));
			g2D.draw(rectContour);

			
			g2D.setPaint(fillCol);
			g2D.setStroke(new BasicStroke(1f));
			g2D.draw(centerLine);
			
			// Paint and composite are restored so later drawing on the same context is not tinted
			// or translucent.
			g2D.setPaint(colDefault);
			g2D.setComposite(originalComposite);
		} 	
		return bIsHovered;
	}

	/**
	 * Returns null when no image is set.
	 */
	public Dimension  bufferDim() {
		if (m_buff != null)	
			return new Dimension(m_buff.getWidth(), m_buff.getHeight());
		else
			return null;
	}
}
