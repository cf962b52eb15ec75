/*
 * DetailView draws a single clip (or, with no clip, every clip the controller holds) on a
 * scrollable, zoomable time axis and lets the user select, move and resize clip ranges with the
 * mouse. paintOverlay does both painting and hit testing, chosen by its draw flag, by handing the
 * shared InteractionState to the controller's paint passes. mousePressed records the drag origin,
 * a copy of viewDate and the button. Left clicks and releases copy the selected clip's bounds into
 * rangeStart/rangeEnd. mouseDragged applies each drag relative to those recorded values, not to
 * the previous drag event. The wheel scrolls, or zooms while Ctrl is remembered by handleKey.
 */
package unnamed;

import planning.RvPanelTaskPlanning.DisplayGranularity;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.util.Calendar;
import java.util.Iterator;

import javax.swing.JButton;

import tuples.Points.Point2i;
import tuples.Points.Point2d;

public class DetailView extends PageView {
	
	/**
	 * The given clip becomes rootGroup, which the controller gets as its root on every overlay
	 * pass; a null clip makes getContentHeight add up all controller clips.
	 */
	public DetailView(MainFrame2 owner, Clip newclip) {
		super(owner);
		this.rootGroup = newclip;
		
	}
	
	
	/**
	 * Returns false without doing anything unless the client is an InteractionState and
	 * Controller.isLive() is true. Otherwise the result is true if any of the four controller
	 * passes (tracks, markers, selection, clips) returns true. With draw false and a null
	 * Graphics2D, mouseClicked uses this as a hit test and then reads hit, hovered and selected
	 * from the state.
	 */
	@Override
	protected boolean paintOverlay(boolean draw, Point mousePoint, Graphics2D g2d, SelectionTarget client) {
	 	
		boolean result = false;
		boolean gl_mode = Controller.isLive();
		if (!(client instanceof InteractionState) || !gl_mode) {
			Log.Logger2.error(TEXTS[10]);
			return false;
		}
		Point2i mouse = null;

		InteractionState selector = (InteractionState)client;
		result = false;
		updateHeaderInfo();

		Controller worker = (provider!=null)? provider.getController() : null;
	      
		if (worker==null)
			return result;
		// scroll offset of the viewport
		int vx=0, vy=0;
		if (scrollOffset!=null){
			vx = scrollOffset.x;
			vy = scrollOffset.y;
		}
		if (mousePoint!=null)
			mouse = new Point2i(mousePoint.x, mousePoint.y);
		else
			mouse = new Point2i();
		// Shifts the mouse into content coordinates by adding the viewport scroll offset, so hit
		// testing matches scrolled content.
		mouse.add(new Point2i(vx,vy));
		  
		Color grayLight = new Color(100,150,0);
		final Stroke DASHED =new BasicStroke(1);
		BasicStroke dashedStroke = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER,10,new float[]{5},0);
		  
		// With no root group the controller's selected clip is cleared before the null root is
		// passed in.
		if (rootGroup==null){
			worker.setSelectedClip(null);
		}
		worker.setRoot(rootGroup);
		  
		// Drawing order matters: grid first, then the controller passes, crosshair and marker
		// lines, and the header last so it covers anything that scrolled under it.
		if (draw)
			paintGrid(g2d,viewDate);
			  
		if (worker.paintTracks(draw, mouse, g2d, viewDate, this.headerInfo, selector,this.getWidth(),rootGroup))
			result = true;
		  
		if (worker.paintMarkers(draw, mouse, g2d, viewDate, this.headerInfo, selector,this.getWidth(),rootGroup))
			result = true;
			  
		// paint selection
		if (worker.paintSelection(draw,  mouse,g2d,viewDate,this.headerInfo, selector,this.getWidth(),rootGroup))
			result = true;
			  
		if (worker.paintClips(draw, mouse, g2d, viewDate, this.headerInfo, selector,this.getWidth(),rootGroup))
			result = true;
		  
		if (draw) {
			// The dashed crosshair is drawn only right of the header column: a vertical line from
			// contentTop down to the mouse and a horizontal one from the left edge to the mouse.
			if (mouse.x>=headerWidth) {
				TextFormatter.drawLine(g2d, new Point2d(vx+mouse.x, vy +this.contentTop),
						new Point2d(vx +mouse.x,mouse.y),grayLight,dashedStroke, null);
				TextFormatter.drawLine(g2d, new Point2d(vx, mouse.y),
						new Point2d(vx +mouse.x,mouse.y),grayLight, dashedStroke, null);
			}
		  	
			BasicStroke boldStroke = new BasicStroke(2);
		  	
			// A marker line is drawn only when its x is not left of the header. For example, with
			// headerWidth 100 a countUnits result of -3 gives 97, and that marker is skipped.
			int end_ix = this.headerWidth+countUnits(this.endMarker, this.viewDate, this.headerInfo.unit,this.getWidth()-this.headerWidth);
			if (end_ix>=this.headerWidth){
				Color endColor = new Color(0,0,255);
				TextFormatter.drawLine(g2d, new Point2d(vx +end_ix, vy + this.contentTop),
						new Point2d(vx +end_ix,this.getHeight()-0),endColor,boldStroke, null);	
			}
			int begin_ix = headerWidth+countUnits(this.startMarker, this.viewDate, this.headerInfo.unit,this.getWidth()-this.headerWidth);
			if (begin_ix>=this.headerWidth){
				Color beginColor = new Color(200,100,100);
				TextFormatter.drawLine(g2d, new Point2d(vx+begin_ix, vy+this.contentTop),
						new Point2d(vx+begin_ix,this.getHeight()-0),beginColor, boldStroke, null);
			}
		}
		  
		if (draw)
			paintHeader(g2d, viewDate);
		  
		return result;
	}
	
	
	/**
	 * Height is header plus body, plus for each shown clip its item header and one itemHeight per
	 * item. For example, itemHeaderHeight 20, itemHeight 16 and 3 items add 68; a clip whose item
	 * list is null adds only 20.
	 */
	@Override
	public int getContentHeight(){
		boolean gl_mode = Controller.isLive();
		int result = 0;
		result += headerHeight+bodyHeight;
		Controller worker = provider.getController();
        
		if (worker==null)
			return result;
		// without a root group all clips are summed up
		if (rootGroup!=null){
			result += itemHeaderHeight+ ((rootGroup.getItems()!=null) ? (rootGroup.getItems().size() * itemHeight):0);
		} else {
			Iterator clips = worker.getClips().iterator();
			// when not live the first clip is taken without a hasNext check
			if (!gl_mode) {
				Clip task = (Clip) clips.next();
				result += itemHeaderHeight + ((task.getItems()!=null)?(task.getItems().size()* itemHeight):0 );
			}
			while (clips.hasNext()) {
				Clip task = (Clip) clips.next();
				result += itemHeaderHeight + ((task.getItems()!=null)?(task.getItems().size()* itemHeight):0 );
			}
		}
		return result;
	}

	
	/**
	 * Clears the clip area with the background and translates so the clip origin maps to 0,0. It
	 * then sets antialiasing and bicubic hints and runs a drawing pass of paintOverlay.
	 */
	@Override
	public void update(Graphics g) {
	   
		Image image = null;
		Rectangle clipRectangle = g.getClipBounds();
		g.setColor(getBackground());
		g.fillRect(0, 0, clipRectangle.width, clipRectangle.height);
	  
		Graphics imageGraphics = g;
		imageGraphics.setColor(this.getForeground());
		imageGraphics.translate(-clipRectangle.x,-clipRectangle.y);
		Graphics2D g2d = (Graphics2D)imageGraphics;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	   
		// Zeroing holdMillis and button keeps a paint pass from being read as a mouse press by the
		// controller.
		state.holdMillis = 0;
		state.button = 0;
		paintOverlay(true, this.getMousePosition(),g2d,state);
	   
		g2d.setTransform(new AffineTransform());
		g.drawImage(image,clipRectangle.x,clipRectangle.y,this);
	   
	}	 
	
	@Override
	public SelectionTarget getSelection(){
		return state;
	}

	/**
	 * dx and dy are measured from dragOrigin, which mousePressed sets, so each drag event is
	 * computed against the press rather than the last event.
	 */
	@Override
	public void mouseDragged(MouseEvent e) {
		int dx = (int) (e.getX() - dragOrigin.x);
		boolean canSend = Controller.isPanning();
		int dy = (int) (e.getY() - dragOrigin.y);
		String mode = "";
		ClipRef selected = state.selected;
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		if (state.selected != null) {
			start = state.selected.getStart();
			end = state.selected.getEnd();
		}
		// find which part of the selected clip the drag started on
		detect: {
			if (selected != null && state.selected == state.hit) {
				int startX = countUnits(rangeStart, viewDate, headerInfo.unit, getWidth() - headerWidth);
				int endX = countUnits(rangeEnd, viewDate, headerInfo.unit, getWidth() - headerWidth);
				int tolerance = 2;
				int pressX = (int) dragOrigin.x - headerWidth;
				if (pressX >= startX - tolerance && pressX <= startX + tolerance) {
					System.out.println(TEXTS[7]);
					mode = TEXTS[16];
					if (!canSend) {
						break detect;
					}
				}
				if (pressX >= endX - tolerance && pressX <= endX + tolerance) {
					System.out.println(TEXTS[2]);
					mode = TEXTS[3];
					if (!canSend) {
						break detect;
					}
				}
				if (pressX > startX + tolerance && pressX < endX - tolerance) {
					System.out.println(TEXTS[8]);
					mode = TEXTS[3];
					if (canSend) {
						mode = TEXTS[17];
					}
				}
			} else {
				mode = TEXTS[17];
			}
		}
		// shift is the time difference in milliseconds between the time under the current mouse x
		// and the time under the press x.
		long shift = 0L;
		long duration = 0L;
		TimeRange limits = null;
		int moveMode = 0;
		if (state.selected != null) {
			Calendar pressed = offsetByPixels(dragOrigin.x, viewDate, headerInfo.unit, getWidth());
			shift = offsetByPixels(e.getX(), viewDate, headerInfo.unit, getWidth()).getTimeInMillis() - pressed.getTimeInMillis();
			duration = state.selected.getDuration();
			if (state.selected.getItemList() != null) {
				limits = state.selected.getItemList().getLimits();
				moveMode = state.selected.getItemList().getMoveMode();
			}
		}
		// In move mode 0 the shift is clamped so the clip stays inside its item list limits. For
		// example, with limits 1000..5000, rangeStart 2000 and duration 1000, minShift is -1000
		// and maxShift is 2000, so a shift of 3000 becomes 2000. Without limits, move stays 0.
		long move = 0L;
		if (moveMode == 0) {
			// keep the moved clip inside the limits
			if (limits != null) {
				long minShift = limits.getFrom().getTimeInMillis() - rangeStart.getTimeInMillis();
				long maxShift = limits.getTo().getTimeInMillis() - (rangeStart.getTimeInMillis() + duration);
				move = Math.min(Math.max(shift, minShift), maxShift);
				if (canSend) {
					move = shift;
				}
			}
		} else {
			move = shift;
		}
		if (state.selected != null && state.selected.getDependencies() != null) {
			state.selected.getDependencies().size();
		}
		String action = mode;
		// The labeled blocks route each mode: each case checks the mode's hash and then confirms
		// with equals. The first case jumps straight to the end-edge code and the second falls
		// into the start-edge code. An unmatched mode skips all edits and goes to panning.
		editClip: {
			startEdge: {
				// string switch on the decoded mode texts
				switch (mode.hashCode()) {
					case 1172206084:
						if (!action.equals(TEXTS[4])) {
							break editClip;
						}
						break startEdge;
					case 1205582738:
						if (!action.equals(TEXTS[0])) {
							break editClip;
						}
						break;
					case 1979085180:
						if (!action.equals(TEXTS[3])) {
							break editClip;
						}
						((MovableClipRef) state.selected).moveBy(rangeStart.getTimeInMillis() + move - start.getTimeInMillis());
						if (state.selected.getChildren().size() > 0) {
							Iterator children = state.selected.getChildren().iterator();
							while (children.hasNext()) {
								((MovableClipRef) children.next()).updateBounds();
							}
						}
						state.selected.setModified(true);
						provider.getController().updateClip(state.selected.getItemList());
						repaint();
						if (canSend) {
							break;
						}
						return;
					default:
						break editClip;
				}
				// drag the start edge
				if (rangeStart.getTimeInMillis() + shift >= end.getTimeInMillis()) {
					start.setTimeInMillis(end.getTimeInMillis() - 20L);
					if (canSend) {
						start.setTimeInMillis(rangeStart.getTimeInMillis() + shift);
					}
				} else {
					start.setTimeInMillis(rangeStart.getTimeInMillis() + shift);
				}
				state.selected.setDuration(end.getTimeInMillis() - start.getTimeInMillis());
				state.selected.setModified(true);
				provider.getController().updateClip(state.selected.getItemList());
				repaint();
				if (!canSend) {
					return;
				}
			}
			// drag the end edge
			if (rangeEnd.getTimeInMillis() + shift <= start.getTimeInMillis()) {
				end.setTimeInMillis(start.getTimeInMillis() + 20L);
				if (canSend) {
					end.setTimeInMillis(rangeEnd.getTimeInMillis() + shift);
				}
			} else {
				end.setTimeInMillis(rangeEnd.getTimeInMillis() + shift);
			}
			state.selected.setDuration(end.getTimeInMillis() - start.getTimeInMillis());
			state.selected.setModified(true);
			provider.getController().updateClip(state.selected.getItemList());
			repaint();
			if (!canSend) {
				return;
			}
		}
		// pan the view with the left button
		if (pressButton == 1) {
			int units = dx / headerInfo.unit.getUnitWidthAt(pressDate, getWidth() - headerWidth);
			if ((provider != null ? provider.getController() : null) == null) {
				repaint();
				return;
			}
			viewDate.setTime(pressDate.getTime());
			scrollCalendar(viewDate, headerInfo.unit, -units);
			if (!canSend) {
				repaint();
				return;
			}
		}
		repaint();
	}
    
	/**
	 * Unless Ctrl was remembered by handleKey, the wheel event is passed on to the scroll pane and
	 * scrollOffset is refreshed from its viewport. Otherwise a rotation below zero zooms in, with
	 * YEAR turned into MONTHLY, and the remaining path zooms out.
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		boolean canSend = Controller.isPanning();
		if (pressedKey != KeyEvent.VK_CONTROL) {
			e.setSource(scrollPane);
			scrollPane.dispatchEvent(e);
			scrollOffset = scrollPane.getViewport().getViewRect();
			if (!canSend)
				return;
		}
		DisplayGranularity save = headerInfo.unit;
    
		int delta = e.getWheelRotation();
	
		zoom: {
			if (delta<0){
				String message = TEXTS[9] + -(delta) + TEXTS[14];
				DisplayGranularity tzoom = zoomIn(headerInfo.unit);
				if (DisplayGranularity.YEAR==tzoom)
					tzoom = DisplayGranularity.MONTHLY;
				this.headerInfo.unit = tzoom;
				if (!canSend)
					break zoom;
			}
			String message = TEXTS[12] + delta + TEXTS[13];
			DisplayGranularity tzoom = zoomOut(headerInfo.unit);
			this.headerInfo.unit = tzoom;
		}
		this.updateHeaderInfo();
	    
		ClipRef task = null;
		task = state.selected;
	    
		if (task!=null )
			lastTask = task;
	    
		// With a remembered clip, the view is centred on its start by going back half of cellCount
		// units; for example, cellCount 20 puts the start 10 units in.
		if (lastTask!=null){
			viewDate.setTime(lastTask.getStart().getTime());
			Calendar temp = offsetCalendar(viewDate, headerInfo.unit, -headerInfo.cellCount/2);
			viewDate.setTime(temp.getTime());
			if (!canSend) {
				repaint();
				pressedKey = -1;
				return;
			}
		}
		// With no remembered clip, the visible time span is computed at the old and new
		// granularity and viewDate moves back by half the difference. For example, going from 10
		// to 30 days moves it back 10 days, so the centre stays at day 5.
		Calendar end = this.offsetByPixels(this.getWidth()-headerWidth, viewDate, save, this.getWidth());
		Calendar end2 = this.offsetByPixels(this.getWidth()-headerWidth, viewDate, headerInfo.unit, this.getWidth());
		long dz2 = end.getTimeInMillis() - viewDate.getTimeInMillis();
		long dz3 = end2.getTimeInMillis()-viewDate.getTimeInMillis();
		dz3 = dz3 - dz2;
		dz3 /= 2;
		viewDate.setTimeInMillis(viewDate.getTimeInMillis()-dz3);
	    
		repaint();
		// Clearing pressedKey means Ctrl has to be pressed again before the next wheel zoom.
		pressedKey = -1;
	}
  
	/**
	 * A hit clip is preferred over a hovered one for the tooltip; with neither, only the cursor is
	 * updated.
	 */
	@Override
	public void updateTooltip(Point last, Point mouse) {
		boolean canSend = Controller.isPanning();
		ClipRef task = null;
		if (state.hit!=null)
			task = state.hit;
		else if (state.hovered!=null)
			task = state.hovered;
		if (task!=null){
			showTooltip(last,task);
			if (canSend)
				updateCursorAt((float)mouse.x,(float)mouse.y);
		} else
			updateCursorAt((float)mouse.x,(float)mouse.y);
		this.repaint();
	}
  
	// ComponentListener events
	@Override
	public void componentResized(ComponentEvent e) {
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentShown(ComponentEvent e) {
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}

	// KeyListener Events
	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
		int code = e.getKeyCode();
		repaint();
	}
	  
	@Override
	public void keyReleased(KeyEvent e) {
		int code = e.getKeyCode();
		repaint();
	}

	/**
	 * A left click resets the state, records hold time, button and click count, and runs a
	 * hit-test pass of paintOverlay. A hit on the selected clip copies its bounds into
	 * rangeStart/rangeEnd for later drags.
	 */
	@Override
	public void mouseClicked(MouseEvent e) {
		Point point = this.getMousePosition();
		boolean gl_on = Controller.isLive();
    	
		System.out.println(TEXTS[11] + point);
    	
		switch(e.getButton()){
			case MouseEvent.BUTTON1:
				state.reset();
				state.holdMillis = 500;
				state.button = e.getButton();
				state.clickCount = e.getClickCount();
				paintOverlay(false, point,null, state);

				if (state.selected!=null && state.selected==state.hit) {
					if (state.selected.getStart()!=null) {
						rangeStart.setTime(state.selected.getStart().getTime());
					}
					if (state.selected.getEnd()!=null) {
						rangeEnd.setTime(state.selected.getEnd().getTime());
					}
				}
				
				// A double click on a selection centres the view around the selection's start
				// using endOfUnit with half of cellCount.
				if (state.selected!=null && state.clickCount==2){
					viewDate.setTime(state.selected.getStart().getTime());
					Calendar temp = endOfUnit(viewDate, this.headerInfo.unit, -this.headerInfo.cellCount/2);
					viewDate.setTime(temp.getTime());
				}
				// A click on empty space clears the selection. A double click there also forgets
				// lastTask and centres the view on the clicked time.
				if (state.hit==null && state.hovered==null) {
					state.selected = null;
					if (state.clickCount==2) {
						lastTask = null;
						Calendar dt2 = offsetByPixels((point.x-this.headerWidth), viewDate, this.headerInfo.unit, this.getWidth());
						viewDate.setTime(dt2.getTime());
						Calendar temp = offsetCalendar(viewDate, this.headerInfo.unit, -this.headerInfo.cellCount/2);
						viewDate.setTime(temp.getTime());
					}
				}
				repaint();
				// When live, the left button stops here; otherwise it goes on to the block the
				// right button also uses, and other buttons return at once.
				if (gl_on)
					return;
				break;
			case MouseEvent.BUTTON3:
				break;
			default:
				return;
		}
		// right button handling, also reached by the left button when not live
		state.reset();
		state.holdMillis = 500;
		state.button = e.getButton();
		state.button = e.getClickCount();
		// A fresh hit-test pass, after which the click goes to the selected clip only if it is
		// also the hit or hovered clip.
		paintOverlay(false, point,null,state);
				
		Attributed target = null;
		if (state.selected==state.hit ||  state.selected==state.hovered)
			target = state.selected;
				
		if (target!=null) {
			target.handleClick(e);
		}
	}

	/**
	 * Does nothing for a null item; otherwise calls changeSelection with row 0 and column 2 on the
	 * provider's first table and switches to tab index 2.
	 */
	public void showSelection(ProjectItem item) {
		if (item!=null) {
			this.provider.getFirstTable().changeSelection(0, 2, true, true);
			provider.getTabs().setSelectedIndex(2);
		}
	}

	  
	@Override
	public void mouseEntered(MouseEvent e) {
		// The view is registered with the model only while the pointer is inside it; mouseExited
		// unregisters it.
		provider.getModel().register(this);
		
	}

	@Override
	public void mouseExited(MouseEvent e) {
		provider.getModel().unregister(this);
		
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// start drag as x,y
		final int dragX2 = e.getX();
		final int dragY2 = e.getY();
        
		this.dragOrigin.x = dragX2;
		this.dragOrigin.y = dragY2;
		// pressDate is a new Calendar holding viewDate's time, so later scrolling of viewDate
		// leaves the pan origin alone.
		this.pressDate = Calendar.getInstance();
		this.pressDate.setTime(viewDate.getTime());
		this.pressButton = e.getButton();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		boolean gl_on = Controller.isLive();
		Point2d point = new Point2d(e.getX(), e.getY());
		
		switch(e.getButton()){
			case MouseEvent.BUTTON1:
				state.button = e.getButton();
				// After a left release, rangeStart/rangeEnd take the selected clip's edited
				// bounds, but only when both start and end are non-null, so the next drag starts
				// from where this one ended.
				if (state.selected!=null) {
					if (state.selected.getStart()!=null && state.selected.getEnd()!=null) {
						rangeStart.setTime(state.selected.getStart().getTime());
						rangeEnd.setTime(state.selected.getEnd().getTime());
					}
					releasePoint = point;
				}
				this.repaint();
				break;
		}

	}
	
	
	private static JButton createButton2(String cmdText, String toolText, ActionListener act){
		JButton button = new JButton(cmdText);
		button.setToolTipText(toolText);
		button.addActionListener(act);
		return button;
	 
	}
	
	private static boolean isAllowed() {
        
		return true;
	}
	  	  
	@Override
	public void onItemDeleted(EventData evt) {
		System.out.println(TEXTS[15]);
	}

	@Override
	public void onItemAdded(EventData evt) {
		System.out.println(TEXTS[5]);
	}

	@Override
	public void onItemResized(EventData evt) {
		repaint(); 
	}
		 
	@Override
	public void onItemMoved(EventData evt) {
		System.out.println(TEXTS[1]);
	}

	@Override
	public void onItemRenamed(EventData evt) {
		System.out.println(TEXTS[6]);
	}

	@Override
	public void onItemUpdated(EventData evt) {
		repaint();
	}

	@Override
	public void onItemRefreshed(EventData evt) {
		repaint();
	}

	@Override
	public void onItemSelected(EventData evt) {
		repaint();
	}

	@Override
	public void onItemHovered(EventData evt) {
		repaint();
	}

	@Override
	public boolean handleKey(KeyEvent event) {
		// Only Ctrl is remembered, for mouseWheelMoved; every key is reported as handled.
		switch(event.getKeyCode()){
		case KeyEvent.VK_CONTROL:
			pressedKey = event.getKeyCode();
			break;
		}
		  
		return true;
	}

	@Override
	public void  onItemCollapsed(EventData evt){
		// Collapsing, expanding or focusing an item changes how many rows are shown, so the
		// preferred size is recomputed.
		updatePreferredSize();
	}
        
	@Override
	public void  onItemExpanded(EventData evt){
		updatePreferredSize();
	}
        
	@Override
	public void  onItemFocused(EventData evt){
		updatePreferredSize();
	}

	/**
	 * Holds 18 text entries that the handlers pick by fixed index for log output and drag mode
	 * names; it is filled once in the static initializer.
	 */
	private static final String[] TEXTS;

	static {
		// decodes the obfuscated text table
		String[] texts = new String[18];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char chunkLength = '\u0016';
		int key = 90;
		boolean secondPart = false;
		int pos = -1;
		// Each pass cuts chunks whose length is the character just before them, the first length
		// being given. Each character is XORed with key XOR a mask that cycles through seven
		// values by position. A second pass with its own data, key and first length runs after the
		// first, and then the loop ends.
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 23;
						break;
					case 1:
						mask = 93;
						break;
					case 2:
						mask = 73;
						break;
					case 3:
						mask = 97;
						break;
					case 4:
						mask = 44;
						break;
					case 5:
						mask = 118;
						break;
					default:
						mask = 46;
						break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
				index++;
			} while (index < chars.length);
			texts[count++] = new String(chars).intern();
			if ((pos += chunkLength) < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (secondPart) {
				break;
			}
			data = "";
			dataLength = data.length();
			chunkLength = '\u0015';
			key = 70;
			secondPart = true;
			pos = -1;
		}
		TEXTS = texts;
	}
			 	
	/**
	 * Remembers the last selected clip so wheel zooming can recentre on it after the selection is
	 * cleared; a double click on empty space forgets it.
	 */
	ClipRef lastTask = null;
			
	Clip rootGroup = null;
	/**
	 * One InteractionState is shared by painting, hit testing and every mouse handler, and
	 * getSelection exposes it.
	 */
	private InteractionState state = new InteractionState();
}
