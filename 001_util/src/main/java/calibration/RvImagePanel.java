package calibration;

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
import java.util.function.BiConsumer;

import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

import org.opencv.core.Mat;

import tuples.Points;

import util.geom.RvUtilGeom;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Panel that shows one image through a uniform scale plus translation transform and lets the user
 * pan, zoom, hover, select and drag markers drawn over it; listeners get a pickedPoint event on
 * release and on each marker drag step.
 */
public class RvImagePanel extends JPanel implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, ComponentListener, ItemListener, ActionListener  {
/*
 * Manages hovering and click in the image
 */

	private final static int m_pickGranularity = 4;
		
	private final EventListenerList m_listeners = new EventListenerList();	
	public void addListener(RvImagePanelListener listener) {
		/*
		 * Adds a listener to this image panel
		 */
		RvImagePanelListener[] listeners = m_listeners.getListeners(RvImagePanelListener.class);
		// do not add the listener if it is already in the listeners list
		for (int i=0; i<listeners.length; i++) {
			// Identity check, not equals, so one instance is registered once; removeListener still
			// removes only one entry per call.
			if (listeners[i] == listener) return;
		}
		m_listeners.add(RvImagePanelListener.class, listener);
	}

	public void removeListener(RvImagePanelListener listener) {
		/*
		 * Removes a listener from this image panel
		 */
		m_listeners.remove(RvImagePanelListener.class, listener);
	}

	public  RvImagePanelListener[] getListeners() {
		/*
		 * Returns all listeners registered on this image panel
		 */
		RvImagePanelListener[] listeners = m_listeners.getListeners(RvImagePanelListener.class);
		return listeners;
	}

	

	
	
	private String m_type;
	
	private String m_customName = "";
	
	private Color m_backgroundColor = new Color(238, 238, 238);
	public void setBGColor(Color color) {
		if (color == null) return;
		
		m_backgroundColor = color;
		this.setBackground(m_backgroundColor);
	}



	private AffineTransform m_transform = new AffineTransform();

    private BufferedImage m_buff = null;

	private ArrayList<RvImageMarker> m_markers = new ArrayList<>();
	public void removeAllMarkers() { m_markers.clear(); }
	
	private RvImageMarker m_highlightedMarker = null;
	

	
	// MOUSE EVENTS
	private int m_mousePressedX = 0;
	private int m_mousePressedY = 0;
	private double m_translateXWhenMouseWasPressed = 0;
	private double m_translateYWhenMouseWasPressed = 0;
	private double m_scaleWhenMouseWasPressed = 1;
	
	private boolean m_mouseIsPressed=false;
	private boolean m_mouseIsDragged = false;
	
	private RvImageMarker m_selectedMarkerWhenMouseWasPressed = null;
	
	private boolean m_createMode = false;
	

	public String customName() { return m_customName; }
	public String type() {return m_type; }

	
	private String m_tooltip = "";
	private boolean m_needRescale;
	private Paintable m_backgroundPainter; // facultative background painting
	public Paintable getBackgroundPainter() {
		return m_backgroundPainter;
	}

	public void setBackgroundPainter(Paintable backgroundPainter) {
		m_backgroundPainter = backgroundPainter;
	}

	public String getTooltip() {
		return m_tooltip;
	}



	public void setTooltip(String s) {
		m_tooltip = s;
		this.setToolTipText(s);
	}



	
	


	public void addMarker(RvImageMarker marker, boolean bRedraw) {
		m_markers.add(marker);
		if (bRedraw)
		repaint();
	}

	
	public void setMarker(int index, RvImageMarker marker, boolean bRedraw) {
		/*
		 * Replace or add a marker
		 */
		
		m_highlightedMarker = null;
		// The replaced or added marker gets the current image; markers added through addMarker
		// keep whatever image they already had.
		marker.setBuffer(m_buff);
		// Any index at or past the end appends, so index 10 on a 3-marker list becomes index 3,
		// not 10.
		if (m_markers.size() <= index) {
			m_markers.add(marker);
		} else {
			m_markers.set(index, marker);
		}
		if (bRedraw)
		repaint();
		
	}
	
	/**
	 * Sets the transform between image coordinates and panel coordinates
	 * from a uniform scale and a translation.
	 * 
	 * @param mtxScale scale of the transform
	 * @param tx horizontal translation
	 * @param ty vertical translation
	 */
	public void setTransform(double mtxScale, double tx, double ty) {
      m_transform.setTransform(mtxScale, 0 , 0 , mtxScale, tx, ty);
      
      
	}

	
	
	
	public void setCenterPositionAndScale(Points.Point2f imageCenter, double mtxScale) {

		  // Scale is set first with no translation so the step below measures where the chosen
		  // image point lands at the new scale alone.
		  m_transform.setTransform(mtxScale, 0 , 0 , mtxScale, 0, 0);
		  
		
		  
		  /*
		   * To force  the center of the image to fall onto the center (imageCenter.x, imageCenter.y), we do the following:
		   *  # Compute the imageCenter in ABSOLUTE coordinates (see RvUtilJava2D - panelCoordinatesToImageCoordinates) using an IDENTITY TRANSFORM
		   *  # Compute, after the transfrom, the pixel coordinates of this imageCenter using affine Transform
		   *  # Get the panel center position
		   *  # Compute the translation vector between the imageCenter pixel coordinates and the panel center coordinates
		   *  # Finally set the translation ant scale of the transform
		   */
				
		AffineTransform transform = new AffineTransform(); // identitiy

		
		// With an identity transform this only converts the image point to the absolute frame the
		// panel transform expects.
		Points.Point2f newCenterPositionAbsoluteCoordinates = RvUtilJava2D.imageCoordinatesToPanelCoordinates(imageCenter, transform); // pixel 2 absolute
		
		Point2D newCenterPos = new Point2D.Double();
		m_transform.transform(new Point2D.Double(newCenterPositionAbsoluteCoordinates.x, newCenterPositionAbsoluteCoordinates.y), newCenterPos);
		
	
		// now we have the coordinates of the target image center inside this panel
		
		// control point is the new center
		double newTx = 0.5 * this.getWidth() - newCenterPos.getX() ;
		double newTy = 0.5 * this.getHeight() - newCenterPos.getY() ;
		
		
		m_transform.setTransform(mtxScale, 0 , 0 , mtxScale, newTx, newTy);
		
		
        this.repaint ();
	}
	
	
	
	
	/**
	 * The panel size is usually zero here, so init ends up deferring the fit-to-width until the
	 * first paint.
	 */
	public RvImagePanel(BufferedImage buff, String name, String type) {
		init(buff, name, type);
	}

	public RvImagePanel(BufferedImage buff, String name, String type, Color colorBG) {
		m_backgroundColor = colorBG;
		init(buff, name, type);
	}

	
	
	
	
    public void init(BufferedImage buff, String name, String type)
    {
    	this.setBackground(m_backgroundColor); 	
    	this.setLayout(null);



    	
    	// Must run after setBackground but works before the listeners are attached, since it only
    	// touches the transform.
    	setBufferedImage(buff, true);
    	
    	m_customName = name;
    	m_type = type;
 	   addMouseMotionListener (this);
 	  addMouseListener (this);   
	   addKeyListener(this);
	   addMouseWheelListener (this);	   
	   addComponentListener(this);
	   
		 // Needed so the panel can receive key events at all.
		 setFocusable(true); 
    }
    
    public void setBufferedImage(BufferedImage buff) {
        setBufferedImage(buff, true);
    }
    public void setBufferedImage(BufferedImage buff, boolean doReposition) {
	    m_buff = buff;
     
        if (doReposition) {
        	this.resetPositionAndScale();
        }
        else {
        	this.repaint();
        }
    }

    public void resetPositionAndScale() {
        if (m_buff == null) return;
    	
        // Fits the image to the panel width, not height, so tall images may overflow vertically.
        double scale = (double)this.getWidth() / m_buff.getWidth();
        // A zero width happens before layout; scale 1 is a placeholder and update redoes the fit
        // once the width is known.
        if (scale == 0) {
            // This can happen at startup
            scale = 1;
            m_needRescale = true;
        }
        setCenterPositionAndScale(new Points.Point2f(m_buff.getWidth()/2, m_buff.getHeight()/2), scale);
        this.repaint();
    }

	
	public void paint(Graphics g) {
		this.update(g);
	}
	
	 public void update(Graphics g) {
		 // Deferred fit from resetPositionAndScale; the flag is kept until both a width and an
		 // image are present.
		 if (m_needRescale && getWidth() > 0 && m_buff != null) {
	            double scale = (double)getWidth() / m_buff.getWidth();
	            setCenterPositionAndScale(new Points.Point2f(m_buff.getWidth()/2, m_buff.getHeight()/2), scale);
	            m_needRescale = false;
	        }

		 
		 	// create an offscreen buffer of the exposed size instead of the full image size
			 Image offscreen = null;
			 
			 // Only the clipped area is buffered; the translate below shifts drawing so panel
			 // coordinates still land correctly inside this smaller image.
			 Rectangle box = g.getClipRect(); 
			 if (box == null) {
				 // Fallback size when no clip is set; anything outside 200x100 is not drawn on
				 // that pass.
				 box = new Rectangle(200, 100);
			 }
			 offscreen = createImage(box.width, box.height);
			 Graphics offgc = offscreen.getGraphics();
							 
			 // fill in the drawing area
			 
			 offgc.setColor (getBackground ());
			 offgc.fillRect (0, 0, box.width, box.height);
			 offgc.setColor (getForeground ());
			 offgc.translate (-box.x, -box.y);		 		 
		
			 Graphics2D g2 = (Graphics2D) offgc;
			 

		        // set the rendering hints
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
	                    RenderingHints.VALUE_ANTIALIAS_ON);

	  			g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
	  					RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
	  			
	  			g2.setRenderingHint(RenderingHints.KEY_RENDERING,
	  					RenderingHints.VALUE_RENDER_QUALITY);

	  			double tx = 0;
	  			double ty = 0;
	  		
	  			
	  			if (m_buff == null) {
	  				g2.clearRect(0, 0, box.width, box.height);
	  			}
	  			else {
	 
	  			// The background painter gets the same transform as the image so both stay
	  			// aligned; it draws before the image, so the image covers it where they overlap.
	  			if (m_backgroundPainter != null) {
	  				 tx = m_transform.getTranslateX();
		  			 ty = m_transform.getTranslateY();	 
	  				m_backgroundPainter.paint(g2, m_transform);
	  			}

	  			g2.drawImage(m_buff, m_transform, this);

	  			
	  			
	  			
	  			
	  			// Marker box half size in panel pixels, independent of zoom.
	  			int halfSizeBBOnKeyPlanCanvas = 6; // SET TO PIXELS

	  			if (m_markers != null) {
	  			Graphics2D gPanel = g2;
	  	
	  			for (RvImageMarker marker : m_markers) {
	  				marker.drawSelectImagePanel(true, null ,  gPanel, halfSizeBBOnKeyPlanCanvas, m_transform);
	  			}
	  			
	  			
	  			}
	  			}
	  				
	  			
	  			// Resets the offscreen graphics transform, discarding the clip translation before
	  			// the buffer is copied out.
	  			g2.setTransform(new AffineTransform());
	  			
	  			// Copied back at the clip origin, undoing the earlier translate by (-box.x,
	  			// -box.y).
	  			g.drawImage(offscreen, box.x, box.y, this);
	 } 
	
	
	public void applyScale(double newSuggestedScale, Point2D centerPositionOnScreen, boolean bRedraw) {
   	

		
		
       double tx = m_transform.getTranslateX();
	   double ty = m_transform.getTranslateY();
	 

	   
	      /*
	       * 
	       * To force  the image to keep the center of the image (imageCenter.x, imageCenter.y), 
	       * we do the following beofre changing the scale of the image transform:
	       *  # Compute the imageCenter in ABSOLUTE coordinates (see RvUtilJava2D - panelCoordinatesToImageCoordinates) using an IDENTITY TRANSFORM
	       *  # Compute, after the transfrom, the pixel coordinates of this imageCenter using affine Transform
	       *  # Get the panel center position
	       *  # Compute the translation vector between the imageCenter pixel coordinates and the panel center coordinates
	       *  # Finally set the translation of the transform
	       */
	      
	      Points.Point2f centerImageCoords = RvUtilJava2D.panelCoordinatesToImageCoordinates(centerPositionOnScreen.getX(), centerPositionOnScreen.getY(), m_transform);
	   
	 
	   // change the scales
	    m_transform.setTransform(newSuggestedScale, 0 , 0 , newSuggestedScale, tx, ty);

	    
	      
	   

	    AffineTransform transform = new AffineTransform(); // identitiy

		Points.Point2f newCenterPositionAbsoluteCoordinates = RvUtilJava2D.imageCoordinatesToPanelCoordinates(centerImageCoords, transform); // pixel 2 absolute
		Point2D newCenterPos = new Point2D.Double();
		m_transform.transform(new Point2D.Double(newCenterPositionAbsoluteCoordinates.x, newCenterPositionAbsoluteCoordinates.y), newCenterPos);
		
		// How far the pinned image point drifted on screen because of the new scale; removing it
		// keeps the point fixed under the cursor.
		double  deltaX = newCenterPos.getX() - centerPositionOnScreen.getX();
		double deltaY = newCenterPos.getY() - centerPositionOnScreen.getY() ;
		
		m_transform.setTransform(newSuggestedScale, 0 , 0 , newSuggestedScale, tx - deltaX, ty - deltaY);  
	    
	    if (bRedraw) repaint ();
	   
   }
	

	
	public void manageHoverBehavior() {
		/*
		 * Manages the hover/non-hover behavior for markers
		 */
		
		
		boolean bMustRepaint = false;
		
		RvImageMarker hoveredMarker = m_highlightedMarker;
		RvImageMarker previouslyHoveredMarker =null;
		{
			
			boolean bUpdateSelection=false;
			// Works on a copy so setHovered callbacks cannot disturb iteration over m_markers.
			ArrayList<RvImageMarker> tmplst = new ArrayList<RvImageMarker>();
				tmplst.addAll(m_markers);
			if (tmplst.size() > 0) {

				// FIND THE PREVIOUS HOVERING
				
				for (RvImageMarker marker : tmplst) { 
					// Only the first hovered marker counts; the loop below keeps at most one
					// hovered.
					if (marker.isHovered()) {
						previouslyHoveredMarker  = marker;
						break;
					}
				}

				// select or change selection if necessary
				if (previouslyHoveredMarker == null) {
					// NO marker was hovered BEFORE
					if (hoveredMarker != null) {
					// just selects this new hovered marker
					bUpdateSelection = true;
					} else {
						bUpdateSelection=false;
					}
				} 
				else
				if (hoveredMarker != previouslyHoveredMarker)
				{
					// just selects this new hovered marker
					bUpdateSelection = true;
				}
				else {
					// KEEPS THE PREVIOUS if there was one
					bUpdateSelection = false;
				}

				if (bUpdateSelection)
				for (RvImageMarker marker : tmplst) {
					// With no hovered marker every marker is cleared, which is the only case that
					// forces a repaint here; mouseMoved already repaints when a marker is found.
					if (marker != hoveredMarker) {
						marker.setHovered(false);        
					}
					else
					{
						marker.setHovered(true);
					}
				}
				
				if (hoveredMarker == null && bUpdateSelection) bMustRepaint = true;
			}
			
			tmplst.clear();
		}
	
		if (bMustRepaint)  {
			repaint(); 
		}
		
	}
	
	
	/**
	 * Returns a manager holding at most one "MARKER" item, the first marker in list order that
	 * reports a hit.
	 */
	private  RvConfigurationManager getHoveredElements(Points.Point2f mousePositionAbsoluteCoordinates, float pickGranularityAbsoluteCoordinates) {
		/*
		 * Returns the list of elements currently hovered by the mouse
		 */

		RvConfigurationManager mgr = new RvConfigurationManager();

		
		// test marker intersections 
		

		{

		// Identity transform because both the mouse position and tolerance are already in image
		// coordinates.
		AffineTransform transform = new AffineTransform();

		for (RvImageMarker marker : m_markers) {
			
			// Draw flag false makes this a hit test; the component graphics may be null if the
			// panel is not displayable.
			boolean bIsHovered = marker.drawSelectImagePanel(false, mousePositionAbsoluteCoordinates, (Graphics2D) this.getGraphics(), pickGranularityAbsoluteCoordinates, transform);
			if (bIsHovered) {
				mgr.setConfigurationItem("MARKER", marker);							
				break; // we break here as we can have only one picked marker at the same time
		}
		}
		}							
		return mgr;

	}

	
	private boolean updateHoveredElementsInfo(int mousePosX, int mousePosY, Points.Point3f clickedP) {
		


		/*
		 * Update the hovered elements under the mouse
		 */
		
		
		m_highlightedMarker = null;
		
		boolean bHoveredElementsInfoIsUpdated = false;
		{
				Points.Point2f mousePositionAbsoluteCoordinates = RvUtilJava2D.panelCoordinatesToImageCoordinates(mousePosX, mousePosY, m_transform);
			
				// GET THE IMAGE COORDINATES FROM THIS MOUSE POSITION AND PICK GRANULARITY ABSOLUTE POSITION
							
				Points.Point2f mousePositionPlusPickGranularityAbsoluteCoordinates = RvUtilJava2D.panelCoordinatesToImageCoordinates(mousePosX + m_pickGranularity, mousePosY, m_transform);
				float pickGranularityAbsoluteCoordinates = (float) RvUtilGeom.distance(mousePositionAbsoluteCoordinates, mousePositionPlusPickGranularityAbsoluteCoordinates);
		
				RvConfigurationManager mgrHovered = getHoveredElements(mousePositionAbsoluteCoordinates, pickGranularityAbsoluteCoordinates);
		
				if (mgrHovered.nbConfigurationItems() > 0) {
					bHoveredElementsInfoIsUpdated=true;
				} else {
					// Returns false when nothing is under the cursor, even if a marker had been
					// highlighted before.
					return bHoveredElementsInfoIsUpdated;
				}
		
		
				
				for (int i=0; i<mgrHovered.nbConfigurationItems(); i++) {
					String key = (String)mgrHovered.configurationItemKey(i);
			
					
					if (key.equals("MARKER")) {
						m_highlightedMarker = (RvImageMarker) mgrHovered.getConfigurationItem(key);
						
					
					}
				}
			

			
		}
		
		return bHoveredElementsInfoIsUpdated;

	}

	
	/**
	 * Places a new marker at the clicked image position and selects it; it is not repainted here,
	 * mouseReleased does that.
	 */
	private void createMarker(int mousePosX, int mousePosY) {
		// CREATE a new marker, add to image markers
		RvImageMarker newMarker = new RvImageMarker(m_buff);
		
		Points.Point2f mousePositionAbsoluteCoordinates = RvUtilJava2D.panelCoordinatesToImageCoordinates(mousePosX, mousePosY, m_transform);
		newMarker.setPosition(mousePositionAbsoluteCoordinates);
		m_markers.add(newMarker);
		
	
		Rvlog.logger.debug("TODO: CREATE MARKER");
		
		newMarker.setSelected(true);
		
	}

	
	
	public void actionPerformed(ActionEvent event) {

	}
	

	




	public void itemStateChanged(ItemEvent event) {
	
	}
	public void componentHidden (ComponentEvent event) {}

	/**
	  * Invoked when the component's position changes.
	  */
	public void componentMoved (ComponentEvent event) {}

	/**
	  * Invoked when the component's size changes.
	  */
	public void componentResized (ComponentEvent event) {
	
 }

	/**
	  * Invoked when the component has been made visible.
	  */
	public void componentShown (ComponentEvent event) {}
	
	public void keyPressed (KeyEvent event) {
		
		event.getKeyCode();
		 
	}
	
	public void keyReleased (KeyEvent event) {}

	public void keyTyped (KeyEvent event) {
	     
    }
	
	
	public void mouseWheelMoved (MouseWheelEvent event) {
		int unitsToScroll = 0;

        unitsToScroll = event.getUnitsToScroll();
        AffineTransform  at = new AffineTransform();
        if(event.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
            double scale = 1.0;
   
            if(unitsToScroll < 0) {
                 // Wheel up zooms in by 10/9, wheel down out by 9/10, one step per event
                 // regardless of the unit count.
                 scale = 10.0/9.0;
             }
            else {
                scale = 9./10.;
            }
            
  
            // Zoom is anchored at the cursor so the image point under it stays put.
            applyScale(scale*m_transform.getScaleX(), new Point2D.Double(event.getX(), event.getY()), false);
            repaint ();
            
        } 
	
	}
	
	 public void mouseDragged(MouseEvent event) {

		// drags the marker under the cursor, or pans the image if there is none
		
		int deltaX = event.getX() - m_mousePressedX;
		int deltaY = event.getY() - m_mousePressedY;
		
		
		m_mouseIsDragged = true;
		
		// A marker hovered at press time is dragged instead of panning; its position follows the
		// cursor in image coordinates.
		if (m_selectedMarkerWhenMouseWasPressed != null) {
			Points.Point2f mousePositionAbsoluteCoordinates = RvUtilJava2D.panelCoordinatesToImageCoordinates(event.getX(), event.getY(), m_transform);
			m_selectedMarkerWhenMouseWasPressed.setPosition(mousePositionAbsoluteCoordinates);
			
			// inform the parent that the drag position has changed
		
			RvImagePanelEvent customEvent = null;
			
			// inform the listeners
			for (RvImagePanelListener listener : this.getListeners()) {
				if (customEvent == null){
					// define event we need to pass to the listeners
					RvConfigurationManager mgr = new RvConfigurationManager();
					mgr.setConfigurationItem("PANEL", this);
					mgr.setConfigurationItem("PICKED POINT", mousePositionAbsoluteCoordinates);		
					mgr.setConfigurationItem("DRAGGED", m_mouseIsDragged);
					mgr.setConfigurationItem("MARKER", m_selectedMarkerWhenMouseWasPressed);
					
					customEvent = new RvImagePanelEvent(mgr);
				}
				listener.pickedPoint(customEvent);
			}				
			
			
			
		
		} else {
		
		
		// Pan is rebuilt from the press-time translation and scale, so repeated drag events never
		// accumulate rounding error.
		m_transform.setToTranslation(m_translateXWhenMouseWasPressed + deltaX, m_translateYWhenMouseWasPressed + deltaY);
		m_transform.scale(m_scaleWhenMouseWasPressed, m_scaleWhenMouseWasPressed);
		}
		
		repaint();

	 }

	
	 public void mouseMoved(MouseEvent event) {			    	 
		 		 
		 /*
		  * Manage hover behavior: markers under the mouse are marked as HOVERED
		  */
		 
		 
		 // here search the marker under the mouse directly as the hovered marker
		 Points.Point3f clickedP = new Points.Point3f(0,0,0);
		boolean hoveredElementsWereUpdated = updateHoveredElementsInfo(event.getX(), event.getY(), clickedP);
		
		if (hoveredElementsWereUpdated) {
			// update if something has changed !
			repaint();
		}
		
		manageHoverBehavior();
	 }
	 

	 public void mouseClicked (MouseEvent event) {
		 
		 // Double click moves only the first marker in the list to the click point, whatever is
		 // under the cursor.
		 if (event.getClickCount() == 2 && !event.isConsumed()) {
            //if the event was not yet consumed 
            

			if (m_markers.isEmpty()) {
				
				return;
			}
			else {
				
					RvImageMarker firstMarkerInTheList = m_markers.get(0);
					
					Points.Point2f mousePositionAbsoluteCoordinates = RvUtilJava2D.panelCoordinatesToImageCoordinates(event.getX(), event.getY(), m_transform);
					firstMarkerInTheList.setPosition(mousePositionAbsoluteCoordinates);
					
					event.consume();
				
			}
		 
		 }
	 }
	 public void mouseEntered (MouseEvent event) {}	 
	 public void mouseExited (MouseEvent event) {}
	 public void mousePressed (MouseEvent event) {
		 
		 
		 m_mousePressedX = event.getX();
		 m_mousePressedY = event.getY();
		 m_translateXWhenMouseWasPressed = m_transform.getTranslateX();
		 m_translateYWhenMouseWasPressed = m_transform.getTranslateY();
		 m_scaleWhenMouseWasPressed = m_transform.getScaleX();
		 m_mouseIsPressed=true;
		 
		 // Captures the hover result from the last mouseMoved; dragging uses this even if the
		 // cursor leaves the marker.
		 m_selectedMarkerWhenMouseWasPressed= m_highlightedMarker; // memorize marker under the cursor
	 }
	 public void mouseReleased (MouseEvent event) {
		 m_mouseIsPressed=false;

    		{
    				// refresh the marker under the mouse
    				Points.Point3f clickedP = new Points.Point3f(0,0,0);
    				// Recomputes the marker under the release point, so selection follows where
    				// the button was let go.
    				this.updateHoveredElementsInfo(event.getX(), event.getY(), clickedP);
    				
    				// update
    				m_mouseIsPressed=false;
    			

    				// Selection and creation only happen for a click without drag; after a drag
    				// the selection is left as it was.
    				if (!m_mouseIsDragged) {
    					//OK the mouse was clicked
    					// create element, pick element
    					
    					if (m_createMode) {
    						createMarker(event.getX(), event.getY());  // create marker here
    						
    						m_createMode = false;
    					}
    						
    					
    					// select the highlighted marker, unselect the others
    					
						for (RvImageMarker marker : m_markers) {
							
    						if (marker == m_highlightedMarker) {
    							marker.setSelected(true);
    						} else{
    						
    							if (marker.isSelected()) {
    								marker.setSelected(false);
    							}
    						}
    						
    					}
					
    				}
    				
				
    				// inform the parent
    				RvImagePanelEvent customEvent = null;
					
					// inform the listeners
					for (RvImagePanelListener listener : this.getListeners()) {

						
						if (customEvent == null){
							Points.Point2f mousePositionAbsoluteCoordinates = RvUtilJava2D.panelCoordinatesToImageCoordinates(event.getX(), event.getY(), m_transform);							
							// define event we need to pass to the listeners
							RvConfigurationManager mgr = new RvConfigurationManager();
							mgr.setConfigurationItem("PANEL", this);
							mgr.setConfigurationItem("PICKED POINT", mousePositionAbsoluteCoordinates);							
							mgr.setConfigurationItem("DRAGGED", m_mouseIsDragged);
							customEvent = new RvImagePanelEvent(mgr);
						}
						listener.pickedPoint(customEvent);
					}				
					
    		}
    		
    		// Reset after listeners are told, so the event above still reports whether this
    		// release ended a drag.
    		m_mouseIsDragged = false;

    			 repaint();	    
	 }
	 
	 public AffineTransform getTransform() {
		 return m_transform;
	 }


	 
	 
	 
	// FUNCTIONAL INTERFACE TO SET A PAINTABLE TO A BACKGROUND 
	/**
	 * An image can have a paintable background. 
	 *
	 */
	@FunctionalInterface
	public static interface Paintable extends BiConsumer<Graphics2D, AffineTransform> {
		/**
		 * Lets a lambda over (Graphics2D, AffineTransform) serve as the background painter.
		 */
		default void paint(Graphics2D g2, AffineTransform trans) {
			accept(g2, trans);
		}
	}




	/**
	 * Copies 8-bit pixel data into a new image; more than one channel is assumed to be 3-channel
	 * BGR, so a 4-channel Mat will not fit the buffer.
	 */
	public static BufferedImage matToBufferedImage(Mat mat) {
        int type = BufferedImage.TYPE_BYTE_GRAY;
        if ( mat.channels() > 1 ) {
            type = BufferedImage.TYPE_3BYTE_BGR;
        }
        BufferedImage image = new BufferedImage(mat.width(), mat.height(), type);
        mat.get(0, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData());
        return image;
    }
	 
	 
}
