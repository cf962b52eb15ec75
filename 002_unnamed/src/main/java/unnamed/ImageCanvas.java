/*
 * Displays a BufferedImage in a Swing panel through one AffineTransform that holds a uniform scale
 * and a translation, and draws a Painter and a list of Overlay objects over the image. Mouse
 * dragging pans the view, or moves the overlay picked under the cursor; the mouse wheel zooms
 * about the cursor, and fitting scales the image to the panel width and centres it. Mouse movement
 * picks and highlights overlays, and a drag or release sends a ViewEvent to every registered
 * ViewListener. Painting is double-buffered into an offscreen image the size of the clip.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

import org.opencv.core.Mat;

import tuples.Points.Point2i;
import tuples.Points.Point3f;

/**
 * The panel registers itself for mouse, wheel, key and component events in init, so every
 * constructor must reach init before any input arrives.
 */
public class ImageCanvas extends JPanel
      implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, ComponentListener, ItemListener,
      ActionListener
{
      /**
       * Holds only ViewListener entries; addViewListener keeps each listener in it at most once.
       */
      private final EventListenerList listeners = new EventListenerList();
      private static final int HIT_SLOP = 4;
      private String title;
      private String description = "";
      private Color background = new Color(238, 238, 238);
      
      /**
       * A null colour is ignored, so the previous background stays in place.
       */
      public void setBackgroundColor(Color col) {if (col == null) return; this.background = col; setBackground(this.background);}

      private static Logger2[] configs;
      /**
       * Maps image coordinates to screen coordinates; its scale X and scale Y are always set equal
       * and it has no shear, so getScaleX alone describes the zoom.
       */
      private AffineTransform transform = new AffineTransform();
      private java.awt.image.BufferedImage image = null;
      /**
       * Drawn in list order, and hit-tested in the same order, so the earliest matching overlay
       * wins a pick.
       */
      private java.util.ArrayList<Overlay> overlays = new java.util.ArrayList<Overlay>();
      /**
       * Set by pickAt on mouse movement and release, and read by mousePressed to decide whether a
       * drag moves an overlay or pans the view.
       */
      private Overlay selectedOverlay = null;
      /**
       * Snapshot taken in mousePressed: the press position plus the translation and scale at that
       * moment, so each drag step is computed from the start rather than added up.
       */
      private int dragStartX = 0;
      private int dragStartY = 0;
      private double dragOriginX = 0.0D;
      private double dragOriginY = 0.0D;
      private double dragScale = 1.0D;
      private boolean pressed = false;
      private boolean dragged = false;
      private Overlay dragTarget = null;
      private boolean addMode = false;
      
      public void clearOverlays() {overlays.clear();}

      
      public String getDescription()
      {
            return this.description;
      }
      
      public String getTitle() {return this.title;}
      
      private String toolTip = "";
      
      /**
       * Set when fitting ran while the panel had zero width; update repeats the fit once the width
       * is positive.
       */
      private boolean needsFit;
      
      private Painter painter;
      
      public Painter getPainter() {return this.painter;}
      
      public void setPainter(Painter p) {this.painter = p;}
      
      public String getTooltip() {return this.toolTip;}
      
      public void setTooltip(String tt) {toolTip=tt; setToolTipText(tt);}
      
      /**
       * Listeners are compared by identity, so adding the same object twice leaves one entry.
       */
      public void addViewListener(ViewListener l) {
         ViewListener[] ll = this.listeners.getListeners(ViewListener.class);
         for (int i = 0; i < ll.length; i++) {
            if (ll[i] == l) {
               return;
            }
         }
         this.listeners.add(ViewListener.class, l);
      }
      
      public void removeViewListener(ViewListener l) {this.listeners.remove(ViewListener.class, l);}
      
      public ViewListener[] getViewListeners()
      {
         return this.listeners.getListeners(ViewListener.class);
      }
      
      private static final String[] strings;
      
      // Decodes the string table
      static
      {
         // Builds the nine-entry table in two passes over two sources, with a different starting
         // chunk length and seed in each pass.
         String[] decoded = new String[9];
         int count = 0;
         setConfigs(new Logger2[2]);
         String source = "";
         int sourceLength = "".length();
         int chunkLength = 19;
         int seed = 116;
         boolean secondSource = false;
         int offset = -1;
         // Each pass reads a chunk, XORs every character with the seed combined with a mask that
         // cycles every 7 positions, and stores the result; the character after a chunk gives the
         // length of the next chunk.
         while (true) {
            offset++;
            char[] chars = source.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do {
               int mask;
               switch (pos % 7) {
                  case 0:
                     mask = 116;
                     break;
                  case 1:
                     mask = 63;
                     break;
                  case 2:
                     mask = 79;
                     break;
                  case 3:
                     mask = 42;
                     break;
                  case 4:
                     mask = 5;
                     break;
                  case 5:
                     mask = 102;
                     break;
                  default:
                     mask = 25;
                     break;
               }
               chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
               pos++;
            } while (pos < chars.length);
            decoded[count++] = new String(chars).intern();
            offset += chunkLength;
            if (offset < sourceLength) {
               chunkLength = source.charAt(offset);
               continue;
            }
            // When the second pass ends the loop stops; after the first pass the state is reset to
            // read the second source.
            if (secondSource) {
               break;
            }
            source = "";
            sourceLength = "".length();
            chunkLength = 6;
            seed = 25;
            offset = -1;
            secondSource = true;
         }
         strings = decoded;
      }
      
      /**
       * The new overlay is appended without an image being attached; the flag only decides whether
       * to repaint now.
       */
      public void addOverlay(Overlay o, boolean setSelected)
      {
         this.overlays.add(o);
         if (setSelected) {
            repaint();
         }
      }
      
      /**
       * Clears the current pick and gives the overlay the current image before storing it.
       */
      public void setOverlay(int idx, Overlay o, boolean setSelected)
      {
         this.selectedOverlay = null;
         o.setImage(this.image);
         // Any index at or past the end appends, so idx 5 on a list of size 2 puts the overlay at
         // position 2.
         if (this.overlays.size() <= idx) {
            this.overlays.add(o);
         } else {
            this.overlays.set(idx, o);
         }
         if (setSelected) {
            repaint();
         }
      }
      
      /**
       * Replaces the whole transform without repainting; the caller must repaint.
       */
      public void setTransformValues(double scale, double tX, double tY)
      {
         this.transform.setTransform(scale, 0.0D, 0.0D, scale, tX, tY);
      }
      
      /**
       * First applies the scale alone to find where p lands, then picks a translation that moves
       * that spot to the panel centre.
       */
      public void setScaleCenteredOn(Point2i p, double scale)
      {
         this.transform.setTransform(scale, 0.0D, 0.0D, scale, 0.0D, 0.0D);
         
         p = TextFormatter.transformPoint(p, new AffineTransform());
         
         Point2D pt = new Point2D.Double();
         this.transform.transform(new Point2D.Double(p.x, p.y), pt);
         
         // Example: scale 2, p = (100, 50) and a 400x300 panel give pt = (200, 100), so tX = 0 and
         // tY = 50.
         double tX = 0.5D * getWidth() - pt.getX();
         double tY = 0.5D * getHeight() - pt.getY();
         
         this.transform.setTransform(scale, 0.0D, 0.0D, scale, tX, tY);
         
         repaint();
      }
      
      public ImageCanvas(java.awt.image.BufferedImage image, String desc, String title)
      {
         init(image, desc, title);
      }
      
      public ImageCanvas(java.awt.image.BufferedImage image, String desc, String title, Color background)
      {
         // Assigned before init, because init calls setBackground with this field.
         this.background = background;
         init(image, desc, title);
         
         if (Logger2.getConfigs() == null) {
            setConfigs(new Logger2[3]);
         }
      }
      
      public void init(java.awt.image.BufferedImage image, String desc, String title)
      {
      
         setBackground(this.background);
         
         // A null layout manager, so the panel lays out no child components.
         setLayout(null);
         
         setImageFitting(image, true);
         
         this.description = desc;
         this.title = title;
         
         addMouseMotionListener(this);
         addMouseListener(this);
         addKeyListener(this);
         addMouseWheelListener(this);
         addComponentListener(this);
         
         // Needed for the panel to receive key events.
         setFocusable(true);
      }
      
	public void setImage(BufferedImage image)
	{
		setImageFitting(image, true);
	}
	
	/**
	 * With fit false the current transform is kept and only a repaint is requested.
	 */
	public void setImageFitting(BufferedImage image, boolean fit) {
		this.image = image;
		if (fit)
		{
			fitToWidth();
			return;
		}
		repaint();
	}

	/**
	 * Scales so the image width fills the panel width and centres the image. Example: panel 800
	 * wide and image 400 wide give scale 2.0, centred on pixel (200, height/2).
	 */
	public void fitToWidth() {
		if (this.image == null) {
			return;
		}
		double scaleFac = (double) getWidth() / this.image.getWidth();
		// A panel that is not yet laid out has width 0; scale 1 is used for now and needsFit makes
		// update redo the fit later.
		if (scaleFac == 0.0D) {
			scaleFac = 1.0D;
			this.needsFit = true;
		}
		setScaleCenteredOn(new Point2i(this.image.getWidth() / 2, this.image.getHeight() / 2), scaleFac);
		repaint();
	}
      
      /**
       * Goes straight to update, so the background is filled by the buffered path below.
       */
      public void paint(Graphics g)
      {
         update(g);
      }
      
      /**
       * Runs a deferred fit, renders the clipped area into an offscreen image, then copies that
       * image to the screen in one draw.
       */
      public void update(Graphics g)
      {
         // Divides by the image width, so this relies on needsFit being set only after an image
         // was present.
         if ((this.needsFit) && (getWidth() > 0)) {
            double scaleFac = (double) getWidth() / this.image.getWidth();
            setScaleCenteredOn(new Point2i(this.image.getWidth() / 2, this.image.getHeight() / 2), scaleFac);
            this.needsFit = false;
         }
         
         Image buffer = null;
         
         java.awt.Rectangle clip = g.getClipRect();
         if (clip == null) {
            clip = new java.awt.Rectangle(200, 100);
         }
         // The buffer covers only the clip; with no clip a 200x100 area at the origin is used.
         buffer = createImage(clip.width, clip.height);
         Graphics bufG = buffer.getGraphics();
         bufG.setColor(getBackground());
         bufG.fillRect(0, 0, clip.width, clip.height);
         bufG.setColor(getForeground());
         
         // Shifts drawing so panel coordinates land in the buffer at the clip's offset.
         bufG.translate(-clip.x, -clip.y);
         java.awt.Graphics2D g2d = (java.awt.Graphics2D)bufG;
         
         g2d.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
         
         g2d.setRenderingHint(java.awt.RenderingHints.KEY_ALPHA_INTERPOLATION, java.awt.RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
         

         g2d.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY);
         

         if (this.image == null) {
            g2d.clearRect(0, 0, clip.width, clip.height);
         } else {
            // The painter draws before the image, so the image covers anything it paints in the
            // same area.
            if (this.painter != null) {
               double x = this.transform.getTranslateX();
               double y = this.transform.getTranslateY();
               
               java.awt.geom.Point2D p = new java.awt.geom.Point2D.Double(x, y);
               
               this.painter.paint(g2d, this.transform);
            }
            
            // Image pixels are placed through the view transform, so pan and zoom apply here.
            g2d.drawImage(this.image, this.transform, this);
            
            if (this.overlays != null)
            {
               for (Iterator<Overlay> iterator = this.overlays.iterator(); iterator.hasNext();) {
                  Overlay o = iterator.next();
                  // Each overlay draws in display mode with radius 6 and the view transform.
                  o.render(true, null, g2d, 6, this.transform);
               }
            }
         }
         // Resets the buffer's transform before the buffer is copied at the clip position.
         g2d.setTransform(new AffineTransform());
         
         g.drawImage(buffer, clip.x, clip.y, this);
      }
      
      /**
       * Changes the scale while keeping the image point under center fixed on screen.
       */
      public void zoomAt(double scaleFac, java.awt.geom.Point2D center, boolean setSelected)
      {
         double tx = this.transform.getTranslateX();
         double ty = this.transform.getTranslateY();
         
         // Finds the image point under center using the old transform, before the scale changes.
         Point2i centPt = TextFormatter.toClickPoint(center.getX(), center.getY(), this.transform);
         
         this.transform.setTransform(scaleFac, 0.0D, 0.0D, scaleFac, tx, ty);
         
         centPt = TextFormatter.transformPoint(centPt, new AffineTransform());
         
         java.awt.geom.Point2D pt = new java.awt.geom.Point2D.Double();
         this.transform.transform(new java.awt.geom.Point2D.Double(centPt.x, centPt.y), pt);
         
         // Moves the translation back by the drift of that point. Example: old translation 0,
         // center (100, 100) and image point (100, 100), new scale 2: the point lands at (200,
         // 200), so tx = 0 - (200 - 100) = -100.
         tx -= pt.getX() - center.getX();
         ty -= pt.getY() - center.getY();
         
         this.transform.setTransform(scaleFac, 0.0D, 0.0D, scaleFac, tx, ty);
         
         if (setSelected) {
            repaint();
         }
      }
      
      /**
       * Highlights overlays from the hover state and repaints only when there was no earlier pick
       * and the hovered overlay differs from it.
       */
      public void updateSelection()
      {
         boolean selectionMade = false;
         boolean changedSelection = false;
         Overlay oldSelectedOverlay = this.selectedOverlay;
         Overlay hoveredOverlay = null;
         // Loops over a copy, so changes to the overlay list during the calls do not disturb the
         // loops.
         ArrayList<Overlay> tmpOverlays = new ArrayList<Overlay>();
         tmpOverlays.addAll(this.overlays);
         if (tmpOverlays.size() > 0)
         {
            for (Overlay o : tmpOverlays)
            {
               if (o.isHovered()) {
                  hoveredOverlay = o;
                  break;
               } 
            }
            
            // True whenever the first hovered overlay is not the same object as the old pick.
            changedSelection = ((hoveredOverlay == null) && (oldSelectedOverlay != null)) || (oldSelectedOverlay != hoveredOverlay);
            
            // On a change, only the old pick stays highlighted; every other overlay is cleared.
            if (changedSelection) {
               for (Overlay o : tmpOverlays) {
                  if (o != oldSelectedOverlay) {
                     o.setHighlighted(false);
                  } else {
                     o.setHighlighted(true);
                  }
               }
            }
            
            if ((oldSelectedOverlay == null) && (changedSelection)) {
               selectionMade = true;
            }
         }
         tmpOverlays.clear();
         if (selectionMade) {
            repaint();
         }
      }
      
      /**
       * Asks each overlay, in test mode with an identity transform, whether point p is within
       * hitRad; the first hit is stored and the loop stops.
       */
      private PropertyMap hitTest(Point2i p, float hitRad)
      {
         PropertyMap pm = new PropertyMap();
         AffineTransform at = new AffineTransform();
         for (Overlay o : this.overlays) {
            if (o.render(false, p, (Graphics2D)getGraphics(), hitRad, at)) {
               pm.put(strings[7], o);
               break;
            }
         }
         
         return pm;
      }
      
      /**
       * Always clears the current pick first, so a miss leaves no overlay selected.
       */
      private boolean pickAt(int screenX, int screenY, Point3f closestPt)
      {
         this.selectedOverlay = null;

         boolean selectionMade = false;
         Point2i point = TextFormatter.toClickPoint(screenX, screenY, this.transform);
         // The radius is the distance between the mapped cursor point and the mapped point 4
         // pixels to its right, so it follows the zoom.
         Point2i testPt = TextFormatter.toClickPoint(screenX + 4, screenY, this.transform);
         float threshold = (float)GeometryUtil.distance(point, testPt);
         PropertyMap map = hitTest(point, threshold);
         
         // Only an entry under the matching key becomes the new pick; the result reports whether
         // the map had any entry.
         if (map.size() > 0) {
            selectionMade = true;
            for (int j = 0; j < map.size(); j++) {
               String key = (String)map.keyAt(j);
               if (key.equals(strings[2])) {
                  this.selectedOverlay = ((Overlay)map.get(key));
               }
            }
         }
         return selectionMade;
      }
      
      /**
       * Creates an overlay on the current image, moves it to the point under the cursor and marks
       * it selected.
       */
      private void addOverlayAt(int screenX, int screenY)
      {
         Overlay o = new Overlay(this.image);
         o.moveTo(TextFormatter.toClickPoint(screenX, screenY, this.transform));
         this.overlays.add(o);
		 
         Log.logger.debug(strings[0]);
         o.setSelected(true);
      }
      
      public void actionPerformed(ActionEvent actionEvent) {}
      
      public void itemStateChanged(ItemEvent itemEvent) {}
      
      public void componentHidden(ComponentEvent componentEvent) {}
      
      public void componentMoved(ComponentEvent componentEvent) {}
      
      public void componentResized(ComponentEvent componentEvent) {}
      
      public void componentShown(ComponentEvent componentEvent) {}
      
      public void keyPressed(KeyEvent evt) {evt.getKeyCode();}
      
      public void keyReleased(KeyEvent keyEvent) {}
      
      public void keyTyped(KeyEvent keyEvent) {}
      
      /**
       * Only unit scrolling zooms; each step multiplies the current scale, and 0.9 and 1/0.9 undo
       * each other.
       */
      public void mouseWheelMoved(MouseWheelEvent e)
      {
         int x = 0;
         int stepBy = x;
         stepBy = e.getUnitsToScroll();
         AffineTransform at = new AffineTransform();
         
         if (e.getScrollType() == 0)
         {
            double newScaleFac = 1.0D;
            // Negative units (wheel rolled away) zoom in and positive units zoom out.
            newScaleFac = stepBy < 0 ? 1.1111111111111112D : 0.9D;
            
            zoomAt(newScaleFac * this.transform.getScaleX(), new java.awt.geom.Point2D.Double(e.getX(), e.getY()), false);
            repaint();
         }
      }
      
      /**
       * Marks the gesture as a drag, so mouseReleased skips its click handling.
       */
      public void mouseDragged(MouseEvent e)
      {
         int dx = e.getX() - this.dragStartX;
         int dy = e.getY() - this.dragStartY;
         
         this.dragged = true;
         
         // With no overlay picked at press time, pans: the press-time translation plus the mouse
         // offset, with the press-time scale applied after it. Example: origin tx 50 and dx 10
         // give tx 60.
         if (this.dragTarget == null) {
            this.transform.setToTranslation(this.dragOriginX + dx, this.dragOriginY + dy);
            this.transform.scale(this.dragScale, this.dragScale);
            repaint();
            return;
         }
         // Otherwise moves the picked overlay to the image point under the cursor.
         Point2i pt = TextFormatter.toClickPoint(e.getX(), e.getY(), this.transform);
         
         this.dragTarget.moveTo(pt);
         

         // The event is built only once, and only when at least one listener exists.
         ViewEvent evt = null;
         for (ViewListener listener : getViewListeners()) {
            if (evt == null) {
               PropertyMap propertyMap = new PropertyMap();
               propertyMap.put(strings[1], this);
               propertyMap.put(strings[4], pt);
               propertyMap.put(strings[8], Boolean.valueOf(true));
               propertyMap.put(strings[7], this.dragTarget);
               evt = new ViewEvent(propertyMap);
            }
            listener.viewChanged(evt);
         }
         
         repaint();
      }
      
      /**
       * Picks the overlay under the cursor, so a following press knows what to drag, then updates
       * highlighting.
       */
      public void mouseMoved(MouseEvent mouseEvent)
      {
         Point3f closestPt = new Point3f(0.0F, 0.0F, 0.0F);
         if (pickAt(mouseEvent.getX(), mouseEvent.getY(), closestPt)) {
            repaint();
         }
         updateSelection();
      }
      
      /**
       * A double click moves the first overlay in the list to the clicked point; consuming the
       * event stops it from being handled twice.
       */
      public void mouseClicked(MouseEvent e)
      {
         if ((e.getClickCount() == 2) && (!e.isConsumed()) && (!overlays.isEmpty())) {
            Point2i point = TextFormatter.toClickPoint(e.getX(), e.getY(), transform);
            overlays.get(0).moveTo(point);
            e.consume();
         }
      }
      
      public void mouseEntered(MouseEvent mouseEvent) {}
      
      public void mouseExited(MouseEvent mouseEvent) {}
      
      /**
       * Saves the state that mouseDragged measures from; dragTarget comes from the last pick made
       * during mouse movement.
       */
      public void mousePressed(MouseEvent e)
      {
         this.dragStartX = e.getX();
         this.dragStartY = e.getY();
         
         this.dragOriginX = this.transform.getTranslateX();
         this.dragOriginY = this.transform.getTranslateY();
         this.dragScale = this.transform.getScaleX();
         
         this.pressed = true;
         this.dragTarget = this.selectedOverlay;
      }
      
      /**
       * Picks again at the release point, then, only for a plain click, adds an overlay in add
       * mode and makes the pick the only selected overlay.
       */
      public void mouseReleased(MouseEvent e)
      {
         this.pressed = false;
         Point3f closestPt = new Point3f(0.0F, 0.0F, 0.0F);
         pickAt(e.getX(), e.getY(), closestPt);
         this.pressed = false;
         if (!this.dragged) {
            if (this.addMode) {
               addOverlayAt(e.getX(), e.getY());
               this.addMode = false;
            }
            
            // Clears selection only on overlays that are selected, and sets it on the new pick.
            for (Overlay o : this.overlays) {
               if (o == this.selectedOverlay) {
                  o.setSelected(true);
               } else if (o.isSelected()) {
                  o.setSelected(false);
               }
            }
         }
         
         // Every release notifies the listeners, with the release point and whether the gesture
         // was a drag.
         ViewEvent evt = null;
         for (ViewListener listener : getViewListeners()) {
            if (evt == null) {
               Point2i pt = TextFormatter.toClickPoint(e.getX(), e.getY(), this.transform);
               PropertyMap propertyMap = new PropertyMap();
               propertyMap.put(strings[3], this);
               propertyMap.put(strings[5], pt);
               propertyMap.put(strings[6], Boolean.valueOf(this.dragged));
               evt = new ViewEvent(propertyMap);
            }
            listener.viewChanged(evt);
         }
         
         // Reset after notifying, so listeners see the drag flag of this gesture.
         this.dragged = false;
         repaint();
      }
      
      public AffineTransform getTransform() {return this.transform;}
      
      /**
       * Copies the Mat's bytes straight into the image's buffer, so the sizes match only for an
       * 8-bit Mat with one channel or three channels.
       */
      public static BufferedImage toBufferedImage(Mat input)
      {
         // Type 10 is TYPE_BYTE_GRAY; any Mat with more than one channel gets type 5,
         // TYPE_3BYTE_BGR, with 3 bytes per pixel.
         int type = 10;
         if (input.channels() > 1) {type = 5;}
         BufferedImage image = new BufferedImage(input.width(), input.height(), type);
         byte[] bytes = ((DataBufferByte)image.getRaster().getDataBuffer()).getData();
         // Fills the byte array starting at row 0, column 0, writing the image data in place.
         input.get(0, 0, bytes);
         return image;
      } 

      /**
       * Static, so one array is shared by every canvas and replaced by each call.
       */
      public static void setConfigs(Logger2[] cFs) {configs = cFs;}
      
      public static Logger2[] getConfigs() {return configs;}
   

}
