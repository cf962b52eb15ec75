/*
 * Draws a planning timeline for one scenario, or for every scenario when none is given, and turns
 * mouse, wheel and key input into hover, selection, panning, zooming and moves of scenario
 * elements. drawSelectMyPlanning serves as both the paint pass and the hit-test pass: update calls
 * it with drawing on, while mouseClicked calls it with drawing off and no graphics, so the
 * planning's draw-select methods fill the shared selection context. mousePressed saves the press
 * point and the view calendar, click and release copy the selected element's dates into
 * m_editStartDate and m_editEndDate, and mouseDragged measures every drag against those saved
 * values. m_cal holds the date at the left edge of the timeline and is read by drawing, panning
 * and zooming alike.
 */
package planning;

import app.deitem.RvDEItem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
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
import java.util.List;

import javax.swing.JButton;

import planning.helper.IRvSelectionContext;
import planning.helper.IRvTopChrono;
import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;
import planning.my4DElement.volumes.RvMy4DVolumeBrowser;

import tuples.Points;

import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;

import view.pov.IRvMenuProvider;


public class RvPanelScenarioPlanning extends RvPanelTaskPlanning {

	/**
	 * Filled by the draw-select calls with the hovered and selected nodes; the mouse handlers read
	 * it right after drawSelectMyPlanning returns.
	 */
	private RvMy4DynScenarioPlanningSelectionContext m_selectionContext = new RvMy4DynScenarioPlanningSelectionContext();
	@Override
	public IRvSelectionContext selectionContext() { return m_selectionContext;}
	
	//	my4DynElement currently selected
	My4DynElement lastTaskSelected = null;
	/**
	 * Null means all scenarios are laid out: drawSelectMyPlanning then recomputes every scenario's
	 * y position, and getPlanningFullHeight sums the height of every scenario.
	 */
	My4DynScenario m_scenario = null;

	//----------------------------------------------------------------

	public RvPanelScenarioPlanning(RvMy4DModule module,My4DynScenario scenario) {
		super(module);
		m_scenario = scenario;
	}

	//----------------------------------------------------------------

	@Override
	public void update(Graphics g) {
		Image offscreen = null;

		// Drawing goes straight onto the given graphics; the background fill covers a clip-sized
		// rectangle at the origin, and only afterwards is the clip offset applied by the
		// translate.
		Rectangle box = g.getClipBounds();

		Graphics offgc = g;

		offgc.setColor( getBackground() );
		offgc.fillRect(0, 0, box.width, box.height);
		offgc.setColor( getForeground() );
		offgc.translate(-box.x, -box.y);

		Graphics2D g2 = (Graphics2D) offgc;

		// Enable antialiasing for shapes
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Bicubic interpolation for images
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

		// Action type 0 and no button make this a plain drawing and hover pass, with no click
		// handling.
		m_selectionContext.m_mouseActionType = 0;
		m_selectionContext.m_mouseButton = MouseEvent.NOBUTTON;
		// getMousePosition can return null when the pointer is outside the panel;
		// drawSelectMyPlanning then hit-tests from (0,0) plus the viewport offset.
		drawSelectMyPlanning(true,getMousePosition(),g2,m_selectionContext);

		// Resets the translate applied above and any transform the draw calls left behind, so the
		// final drawImage at box.x, box.y is not shifted.
		g2.setTransform(new AffineTransform());
		g.drawImage(offscreen, box.x, box.y, this);
	}

	//----------------------------------------------------------------------------------------------

	@Override
	protected boolean drawSelectMyPlanning(boolean bDraw,java.awt.Point mousePosition,Graphics2D g2,IRvSelectionContext context) {
		// The pattern both checks and binds the context; with any other context type nothing is
		// drawn or hit-tested, and no hover is reported.
		if(!(context instanceof RvMy4DynScenarioPlanningSelectionContext selectionContext))
		{
			Rvlog.logger.error("wrong type of context!");
			return	false;
		}
		boolean bSomethingIsHovered = false;

		// Granularity data such as the column count is refreshed first, because a Ctrl+wheel zoom
		// may have changed the granularity since the last pass and all date-to-x conversions below
		// depend on it.
		fillPlanningDisplayGranularity();
		RvMy4DPlanning my4DPlanning = m_module != null ? m_module.getMy4DPlanning() : null;
		if (my4DPlanning != null)
		{
			int x0 = 0;
			int y0 = 0;
			// With no viewport yet, the offset stays (0,0) and pointer coordinates are used as
			// they are.
			if(m_viewport != null)
			{
				x0 = m_viewport.x;
				y0 = m_viewport.y;
			}
			Points.Point2f correctedPosition = null;
			if(mousePosition != null)
			{
				correctedPosition = new Points.Point2f(mousePosition);
			}
			else
			{
				correctedPosition = new Points.Point2f();
			}		
			// Shifts the pointer by the scrolled viewport origin, e.g. pointer (50,30) with
			// viewport at (0,200) gives (50,230); this is the point the draw-select calls test
			// against.
			correctedPosition.add(new Points.Point2f(x0,y0));
			
			// hedge for measurement
			Paint hedgePaintHeader = new Color(100,150,0);

			Stroke hedgeStrokeHeader = new BasicStroke( 1 );
			Composite hedgeCompositeHeader = null;
			// Dash pattern of 5 px drawn and 5 px skipped, used for the pointer crosshair.
			float[] dash1 = {5f};
			BasicStroke dashed = new BasicStroke( 1,BasicStroke.CAP_ROUND,BasicStroke.JOIN_MITER, 10, dash1, 0 );
			hedgeStrokeHeader = dashed;

			if(m_scenario == null)
			{
				// Without a fixed scenario, the y positions of all scenarios are laid out again
				// before error detection and drawing use them.
				my4DPlanning.updateScenarioYPosition(null);
			}
			my4DPlanning.errorDetection(m_scenario);
			
			// The background is painted first so the sections land on top of it; in the hit-test
			// pass it is skipped.
			if(bDraw) drawBackGround_Behind(g2,m_cal);

			// Each of the four calls draws when bDraw is set and returns whether something under
			// the pointer is hovered. The plain if statements run all four every time, so every
			// section updates the context; their order also sets the drawing layers.
			if(my4DPlanning.drawSelectScenarioPredecessorsAndSuccessors(bDraw,correctedPosition,g2,m_cal,m_planningDisplayGranularity,selectionContext,getWidth(),m_scenario)) { bSomethingIsHovered=true; }
			if(my4DPlanning.drawSelectScenarioGraphicSection(bDraw,correctedPosition,g2,m_cal,m_planningDisplayGranularity,selectionContext,getWidth(),m_scenario)) { bSomethingIsHovered=true; }
			if(my4DPlanning.drawSelectmoveConflict(bDraw,correctedPosition,g2,m_cal,m_planningDisplayGranularity,selectionContext,getWidth(),m_scenario)) { bSomethingIsHovered=true; }
			if(my4DPlanning.drawSelectScenarioNameSection(bDraw,correctedPosition,g2,m_cal,m_planningDisplayGranularity,selectionContext,getWidth(),m_scenario)) { bSomethingIsHovered=true; }
			
			// draw hedge and time lines
			if(bDraw)
			{
				// draw hedge
				if((int) correctedPosition.x >= VERTICAL_HEARDER_LINE_POS)
				{
					// The crosshair is drawn only when the pointer is right of the vertical header
					// line: a vertical segment runs from the bottom of the header down to the
					// pointer, and a horizontal one runs from the left edge to the pointer.
					RvUtilJava2D.drawLine(g2,new Points.Point2d(x0+(int) correctedPosition.x,y0+HORIZONTAL_HEARDER_LINE_POS2), new Points.Point2d(x0+(int) correctedPosition.x,(int) correctedPosition.y),hedgePaintHeader,hedgeStrokeHeader,hedgeCompositeHeader);
					RvUtilJava2D.drawLine(g2,new Points.Point2d(x0,(int) correctedPosition.y), new Points.Point2d(x0+(int) correctedPosition.x,(int) correctedPosition.y),hedgePaintHeader,hedgeStrokeHeader,hedgeCompositeHeader);
				}

				// draw current time
				hedgeStrokeHeader = new BasicStroke( 2 );
				// getXCoordForDate returns an offset inside the timeline area, whose width is the
				// panel width minus the header; adding the header position makes it a panel x. A
				// date before the view start yields a position left of the header, and the line is
				// skipped.
				int currentGamePlayDatePos = VERTICAL_HEARDER_LINE_POS+getXCoordForDate(m_currentgamePlayDate,m_cal,m_planningDisplayGranularity.m_displayGranularity,getWidth()-VERTICAL_HEARDER_LINE_POS);
				if(currentGamePlayDatePos >= VERTICAL_HEARDER_LINE_POS)
				{
					hedgePaintHeader = new Color(0,0,255);
					RvUtilJava2D.drawLine(g2,new Points.Point2d(x0+currentGamePlayDatePos,y0+HORIZONTAL_HEARDER_LINE_POS2), new Points.Point2d(x0+currentGamePlayDatePos,getHeight()),hedgePaintHeader,hedgeStrokeHeader,hedgeCompositeHeader);					
				}

				// draw starting  time
				int startGamePlayDatePos = VERTICAL_HEARDER_LINE_POS+getXCoordForDate(m_startgamePlayDate,m_cal,m_planningDisplayGranularity.m_displayGranularity,getWidth()-VERTICAL_HEARDER_LINE_POS);
				// The start date gets the same conversion and the same left-of-header check as the
				// current date, and it is drawn in its own colour.
				if(startGamePlayDatePos >= VERTICAL_HEARDER_LINE_POS)
				{
					hedgePaintHeader = new Color(200,100,100);
					RvUtilJava2D.drawLine(g2,new Points.Point2d(x0+startGamePlayDatePos,y0+HORIZONTAL_HEARDER_LINE_POS2), new Points.Point2d(x0+startGamePlayDatePos,getHeight()),hedgePaintHeader,hedgeStrokeHeader,hedgeCompositeHeader);					
				}
			}

			// Foreground is painted last so it sits over sections, crosshair and time lines.
			if(bDraw) drawForeGround(g2,m_cal);
		}
		return(bSomethingIsHovered);
	}

	//------------------------------------------------------------------------------------------------

	@Override
	public 			int	getPlanningFullHeight()
	{
		// Height is the two header rows, plus for each scenario one business line and one activity
		// line per child. Example: one scenario with 3 children gives HEADER_LINE_SIZE_1 +
		// HEADER_LINE_SIZE_2 + BUSINESS_LINE_SIZE + 3*ACTIVITY_LINE_SIZE.
		int fullHeight = 0;
		fullHeight += HEADER_LINE_SIZE_1;	// top panel size
		fullHeight += HEADER_LINE_SIZE_2;	// top panel size
		RvMy4DPlanning planning = m_module.getMy4DPlanning();
		// Without a planning, only the header height is returned.
		if(planning == null) return(fullHeight);

		if(m_scenario != null)
		{
			fullHeight += BUSINESS_LINE_SIZE;
			List<My4DynElement> scenarioEltList = m_scenario.getChildren();
			fullHeight += scenarioEltList != null ? scenarioEltList.size()*ACTIVITY_LINE_SIZE : 0;
		}
		else
		{
			List<My4DynScenario> scenarioList = planning.getScenarios();
			for(var scenarioNode : scenarioList)
			{
				fullHeight += BUSINESS_LINE_SIZE;
				List<My4DynElement> scenarioEltList = scenarioNode.getChildren();
				fullHeight += scenarioEltList != null ? scenarioEltList.size()*ACTIVITY_LINE_SIZE : 0;
			}
		}
		return(fullHeight);
	}

	//---------------------------------------------------------------
	// listen to component hierarchy events
	//---------------------------------------------------------------
	@Override
	public void componentHidden(ComponentEvent e) {
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {
	}

	@Override
	public void componentShown(ComponentEvent e) {
	}

	//	<----------------------------------------------------------------------------------------
	@Override
	public void keyPressed(KeyEvent e) { 
		int keyCode = e.getKeyCode();
		
		repaint();
	}

	//	<----------------------------------------------------------------------------------------
	@Override
	public void keyReleased(KeyEvent e) { 
		int keyCode = e.getKeyCode();
		
		repaint();
	}

	//	<----------------------------------------------------------------------------------------
	@Override
	public void keyTyped(KeyEvent e) { }

	//	<----------------------------------------------------------------------------------------
	/* (non-Javadoc)
	 * @see java.awt.event.MouseWheelListener#mouseWheelMoved(java.awt.event.MouseWheelEvent)
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// keyPressed is set to VK_CONTROL by consumeKeyEvent, so Ctrl+wheel zooms and a plain
		// wheel scrolls.
		if(keyPressed == KeyEvent.VK_CONTROL)
		{
			//	Granularity	
			DisplayGranularity bforeGranularity = m_planningDisplayGranularity.m_displayGranularity; 
			int notches = e.getWheelRotation();
			// A negative rotation (wheel turned away from the user) moves the granularity up a
			// level; YEAR is mapped back to MONTHLY, so MONTHLY is the coarsest level this zoom
			// reaches.
			if (notches < 0) {
				DisplayGranularity displayGranularity = changeUpDisplayGranularity(m_planningDisplayGranularity.m_displayGranularity);
				if(DisplayGranularity.YEAR == displayGranularity)
				{
					displayGranularity = DisplayGranularity.MONTHLY;
				}
				m_planningDisplayGranularity.m_displayGranularity = displayGranularity;
			} else {
				DisplayGranularity displayGranularity = changeDownDisplayGranularity(m_planningDisplayGranularity.m_displayGranularity);
				m_planningDisplayGranularity.m_displayGranularity = displayGranularity;
			}

			// Column data must match the new granularity before the centring below reads
			// m_numberOfColumn.
			fillPlanningDisplayGranularity();
			
			// if an element is selected, center the planning on it
			My4DynElement my4dynElt = m_selectionContext.m_selectedMy4DynElt;
			if(my4dynElt != null)
			{
				// Remembers the last selected element, so later zooms keep centring on it after
				// the selection is cleared; a double click on empty space forgets it.
				lastTaskSelected = my4dynElt;
			}
			if(lastTaskSelected != null)
			{
				m_cal.setTime(lastTaskSelected.getStartDate().getTime());
				// Moves the view start back by half the visible column count from the element's
				// start, e.g. 20 columns puts the start 10 units earlier, so the element sits near
				// the middle.
				Calendar cal = getCurrentDate(m_cal,m_planningDisplayGranularity.m_displayGranularity,-m_planningDisplayGranularity.m_numberOfColumn/2);
				m_cal.setTime(cal.getTime());		
			}
			else
			{
				// With nothing to centre on, the date at the right end of the timeline is computed
				// under the old and the new granularity from the same view start.
				Calendar dateEndBeforeWheelMoved = getDateForXCoord(getWidth()-VERTICAL_HEARDER_LINE_POS,m_cal, bforeGranularity,getWidth());
				Calendar dateEndAfterWheelMoved = getDateForXCoord(getWidth()-VERTICAL_HEARDER_LINE_POS,m_cal, m_planningDisplayGranularity.m_displayGranularity,getWidth());
				long beforeDelta = dateEndBeforeWheelMoved.getTimeInMillis() - m_cal.getTimeInMillis();
				long afterDelta = dateEndAfterWheelMoved.getTimeInMillis() - m_cal.getTimeInMillis();
				long delta = afterDelta-beforeDelta;
				long halfDelta = delta / 2;
				// Example: the right end was 10 days after m_cal and is now 30 days after, so
				// delta is 20 days and the start moves 10 days earlier.
				m_cal.setTimeInMillis(m_cal.getTimeInMillis() - halfDelta);		// keep the view centered while zooming
			}
			repaint();
			
			// Clears the Ctrl flag, so the next wheel event scrolls unless another Ctrl key event
			// sets it again.
			keyPressed = -1;
		}
		else
		{
			// The event is re-targeted to the scroll pane so it scrolls, and the view rect is read
			// back so the next draw pass uses the new offset.
			e.setSource(m_scrollPane);
			m_scrollPane.dispatchEvent(e);
			m_viewport = m_scrollPane.getViewport().getViewRect(); 
		}
		
	}

	//	<----------------------------------------------------------------------------------------
	@Override
	public void mouseDragged(MouseEvent e) {
		
		// Offsets are measured from the press point saved by mousePressed, not from the previous
		// drag event.
		int dx = (int)(e.getX() - mousePt_WhenMouseWasPressed.x);
		int dy = (int)(e.getY() - mousePt_WhenMouseWasPressed.y);

		String actionToPerform="";	
		My4DynElement selectedTask = m_selectionContext.m_selectedMy4DynElt;

		Calendar startDate = Calendar.getInstance();
		Calendar endDate = Calendar.getInstance();
		if(m_selectionContext.m_selectedMy4DynElt != null)
		{
			startDate = m_selectionContext.m_selectedMy4DynElt.getStartDate(); 
			endDate = m_selectionContext.m_selectedMy4DynElt.getEndDate(); 
		}

		// get the action performed
		if(selectedTask != null && m_selectionContext.m_selectedMy4DynElt == m_selectionContext.m_hoveredScenarioElementNode)
		{
			// Only when the selected element is also the hovered one, the press x is classified
			// against its bar edges, using the edit dates captured at click or release. Both edges
			// are in timeline coordinates, hence the header is subtracted from the press x.
			int startDatePos = getXCoordForDate(m_editStartDate, m_cal, m_planningDisplayGranularity.m_displayGranularity,getWidth()-VERTICAL_HEARDER_LINE_POS);
			int endDatePos = getXCoordForDate(m_editEndDate, m_cal, m_planningDisplayGranularity.m_displayGranularity,getWidth()-VERTICAL_HEARDER_LINE_POS);

			// manage tolerance
			int tolerance = 2;
			// Within ±2 px of the start edge, within ±2 px of the end edge, or strictly between
			// the edges all select the task move. A press outside the bar leaves the action empty.
			int mousepos = (int)mousePt_WhenMouseWasPressed.x-VERTICAL_HEARDER_LINE_POS;
			if(mousepos >= startDatePos - tolerance && mousepos <= startDatePos + tolerance)
			{
				System.out.println("drag begin");
				actionToPerform="EDIT TASK - Move Task";
			}
			else if(mousepos >= endDatePos - tolerance && mousepos <= endDatePos + tolerance)
			{
				System.out.println("drag end");
				actionToPerform="EDIT TASK - Move Task";
			}
			else if(mousepos > startDatePos + tolerance && mousepos < endDatePos - tolerance)
			{
				System.out.println("drag center");
				actionToPerform="EDIT TASK - Move Task";
			}
		}
		else
		{
			// With no selected element under the pointer, the drag pans the view.
			actionToPerform="MOVE PLANNING";	
		}

		long diff = 0;
		long duration = 0;
		IRvTopChrono topChronoAnchor = null;
		int topChronoAnchorType = 0;
		if(m_selectionContext.m_selectedMy4DynElt != null)
		{
			// diff is the time between the dates under the press x and the current x at the
			// current granularity, e.g. dragging right by one day column gives plus one day in
			// milliseconds.
			Calendar dateOfTheStartEditionPosition = getDateForXCoord(mousePt_WhenMouseWasPressed.x, m_cal, m_planningDisplayGranularity.m_displayGranularity,getWidth());
			Calendar dateOfTheCurrentEditionPosition = getDateForXCoord(e.getX(), m_cal, m_planningDisplayGranularity.m_displayGranularity,getWidth());
			diff = dateOfTheCurrentEditionPosition.getTimeInMillis() - dateOfTheStartEditionPosition.getTimeInMillis();
			duration = m_selectionContext.m_selectedMy4DynElt.getDurationMillisecond();;
			if(m_selectionContext.m_selectedMy4DynElt.getParent() != null)
			{
				topChronoAnchor = m_selectionContext.m_selectedMy4DynElt.getParent().getTopChronoAnchor();
				topChronoAnchorType = m_selectionContext.m_selectedMy4DynElt.getParent().getTopChronoAnchorType();
			}
		}
		long taskEndDate = 0;
		long taskStartDate = 0;
		long diffAllowed = 0;
		// For anchor type 0 with an anchor, diff is clamped so the new start stays at or after the
		// anchor start and start plus duration stays at or before the anchor end. Example: anchor
		// 0..100, edit start 40, duration 30 gives bounds -40 and 30, so a diff of 50 becomes 30.
		// With type 0 and no anchor, diffAllowed stays 0.
		if(topChronoAnchorType == 0)
		{
			if(topChronoAnchor != null)
			{
				taskStartDate= topChronoAnchor.getStartDate().getTimeInMillis() - m_editStartDate.getTimeInMillis();
				taskEndDate= topChronoAnchor.getEndDate().getTimeInMillis() - (m_editStartDate.getTimeInMillis() + duration);
				diffAllowed = Math.min(Math.max(diff, taskStartDate), taskEndDate);
			}
		}
		else
		{
			diffAllowed=diff;
		}
		
		int predecessorSize = 0;
		if(m_selectionContext.m_selectedMy4DynElt != null)
		{
			if(m_selectionContext.m_selectedMy4DynElt.getPredecessor() != null)
			{
				predecessorSize = m_selectionContext.m_selectedMy4DynElt.getPredecessor().size();
			}

		}

		switch(actionToPerform)
		{
		case "EDIT TASK - Move End":
		{
			// The end is never placed at or before the start; in that case it falls back to start
			// plus 20 ms. The duration is then recomputed from the two dates.
			if(m_editEndDate.getTimeInMillis() + diff <= startDate.getTimeInMillis())
			{
				endDate.setTimeInMillis(startDate.getTimeInMillis() +20);
			}
			else
			{
				endDate.setTimeInMillis(m_editEndDate.getTimeInMillis() + diff);
			}
			m_selectionContext.m_selectedMy4DynElt.setDurationMillisecond(endDate.getTimeInMillis() - startDate.getTimeInMillis());				
			m_selectionContext.m_selectedMy4DynElt.setDirty(true);
			// The parent is cast to My4DynScenario so the planning can be told which scenario
			// changed.
			m_module.getMy4DPlanning().acknowledgeScenarioModified((My4DynScenario)m_selectionContext.m_selectedMy4DynElt.getParent());				
			repaint();
		}
		return;
		case "EDIT TASK - Move Begin":
		{
			// Mirror of the end case: the start never reaches the end, falling back to end minus
			// 20 ms.
			if(m_editStartDate.getTimeInMillis() + diff >= endDate.getTimeInMillis())
			{
				startDate.setTimeInMillis(endDate.getTimeInMillis() - 20);
			}
			else
			{
				startDate.setTimeInMillis(m_editStartDate.getTimeInMillis() + diff);
			}
			m_selectionContext.m_selectedMy4DynElt.setDurationMillisecond(endDate.getTimeInMillis() - startDate.getTimeInMillis());				
			m_selectionContext.m_selectedMy4DynElt.setDirty(true);
			m_module.getMy4DPlanning().acknowledgeScenarioModified((My4DynScenario)m_selectionContext.m_selectedMy4DynElt.getParent());	
			repaint();
		}
		return;
		case "EDIT TASK - Move Task":
		{
			My4DynScenarioElement scenarioEltSelected = (My4DynScenarioElement) m_selectionContext.m_selectedMy4DynElt;
			// Adds the gap between the target start (press-time start plus allowed diff) and the
			// current start, so repeated drag events do not accumulate. Example: edit start 10:00,
			// diffAllowed +2h and current start 11:00 adds 1h, ending at 12:00.
			scenarioEltSelected.addValueToStartDeltaTime(m_editStartDate.getTimeInMillis() + diffAllowed - startDate.getTimeInMillis());
			// Successors are recomputed after the move so they follow the element's new dates.
			if(m_selectionContext.m_selectedMy4DynElt.getSucessors().size()>0)
			{
				for(My4DynElement elt : m_selectionContext.m_selectedMy4DynElt.getSucessors())
				{
					My4DynScenarioElement scenarioElt = (My4DynScenarioElement) elt;
					scenarioElt.updateScenarioElement();
				}
			}
			m_selectionContext.m_selectedMy4DynElt.setDirty(true);
			m_module.getMy4DPlanning().acknowledgeScenarioModified((My4DynScenario)m_selectionContext.m_selectedMy4DynElt.getParent());	
			repaint();	
		}
		return; 
	} 

	// Reached only when the action matched no case above. A left drag pans by whole units: the
	// view start is reset to the press-time calendar and shifted by minus the unit count, so
	// dragging right shows earlier dates.
	if(m_buttonDown == MouseEvent.BUTTON1)
	{
		int unitWidth = m_planningDisplayGranularity.m_displayGranularity.getUnitWidthAt(cal_WhenMouseWasPressed,getWidth()-VERTICAL_HEARDER_LINE_POS);
		// Integer division drops partial units, e.g. unit width 40 and dx 95 give 2 units, and a
		// drag shorter than one unit does not move the view.
		int nbUnitsIncrement = dx/unitWidth;

		RvMy4DPlanning my4DPlanning = m_module!=null?m_module.getMy4DPlanning():null;
		if(my4DPlanning != null) 
		{
			m_cal.setTime(cal_WhenMouseWasPressed.getTime());
			setDate(m_cal,m_planningDisplayGranularity.m_displayGranularity,-nbUnitsIncrement);
		}
	}
	else if(m_buttonDown == MouseEvent.BUTTON2)
	{

	}

	repaint();

}

//------------------------------------------------------------------------------------------------

@Override
public void manageHoveredElements(Point mousePosition,Point mousePositionOnScreen)
{
	// A hovered element node takes priority over a hovered scenario node for the popup; with
	// neither, the popup is hidden.
	My4DynElement content = null;
	if(m_selectionContext.m_hoveredScenarioElementNode != null)
	{
		content = m_selectionContext.m_hoveredScenarioElementNode;
	}
	else if(m_selectionContext.m_hoveredScenarioNode!= null)
	{
		content = m_selectionContext.m_hoveredScenarioNode;
	}

	if(content != null)
	{
		showPopupContent(mousePosition, content);
	}
	else
	{
		hidePopupContent(mousePositionOnScreen.x, mousePositionOnScreen.y);
	}
	repaint();
}

//------------------------------------------------------------------------------------------------

@Override
public void mouseClicked(MouseEvent e)
{
	Point mousePosition = getMousePosition();
	System.out.println("mouseClicked: " + mousePosition);

	switch(e.getButton()) 
	{
	case MouseEvent.BUTTON1:
	{

		// Hit-testing starts from a cleared context, so hover and selection from an earlier pass
		// do not carry over.
		m_selectionContext.clear();
		// Action type MOUSE_CLICKED with bDraw false and no graphics runs only the hit-testing part, which
		// fills the selection context.
		m_selectionContext.m_mouseActionType = MouseEvent.MOUSE_CLICKED;
		m_selectionContext.m_mouseButton = e.getButton();
		m_selectionContext.m_nbClick =e.getClickCount();
		drawSelectMyPlanning(false,mousePosition,null,m_selectionContext);

		//	in case we have selected a task and clicked on the planning 
		//	=> do not move whole planning but re-position boundaries in editing mode 
		if(m_selectionContext.m_selectedMy4DynElt != null && m_selectionContext.m_selectedMy4DynElt == m_selectionContext.m_hoveredScenarioElementNode)
		{
			// Capturing the clicked element's dates gives mouseDragged the edges it classifies the
			// press against and the base it offsets from.
			if(m_selectionContext.m_selectedMy4DynElt.getStartDate() != null)
			{
				m_editStartDate.setTime(m_selectionContext.m_selectedMy4DynElt.getStartDate().getTime());
			}
			if(m_selectionContext.m_selectedMy4DynElt.getEndDate() != null)
			{
				m_editEndDate.setTime(m_selectionContext.m_selectedMy4DynElt.getEndDate().getTime());
			}
		}

		// if an elt is selected and is double clicked : position it at the middle
		
		if(m_selectionContext.m_selectedMy4DynElt != null)
		{
			// A double click on a selected element moves the view start back half the column count
			// from the element's start, placing the element near the middle.
			if(m_selectionContext.m_nbClick == 2 )
			{
				m_cal.setTime(m_selectionContext.m_selectedMy4DynElt.getStartDate().getTime());
				Calendar cal = getDateForDrawColumn(m_cal,m_planningDisplayGranularity.m_displayGranularity,-m_planningDisplayGranularity.m_numberOfColumn/2);
				m_cal.setTime(cal.getTime());
			}
		} 
		
		// if nothing is hovered : deselect
		if(m_selectionContext.m_hoveredScenarioElementNode == null && m_selectionContext.m_hoveredScenarioNode == null)
		{
			// A click where neither an element nor a scenario is hovered clears the selection.
			m_selectionContext.m_selectedMy4DynElt = null;
			
			// if we double click on panel : position the cursor on the middle of the planning
			if(m_selectionContext.m_nbClick == 2 )
			{
				// Forgetting the remembered element makes later zooms keep the view centre
				// instead; the clicked date, taken in timeline coordinates, is then placed near
				// the middle of the view.
				lastTaskSelected = null;
				// calculate asked date
				Calendar dateClicked = getDateForXCoord(mousePosition.x-VERTICAL_HEARDER_LINE_POS,m_cal, m_planningDisplayGranularity.m_displayGranularity,getWidth());
				// and place at the middle
				m_cal.setTime(dateClicked.getTime());
				Calendar cal = getCurrentDate(m_cal,m_planningDisplayGranularity.m_displayGranularity,-m_planningDisplayGranularity.m_numberOfColumn/2);				
				m_cal.setTime(cal.getTime());
			}			
		}
		
		repaint();

	}
	return;

	case MouseEvent.BUTTON3://	RIGHT BUTTON
	{
		m_selectionContext.clear();
		m_selectionContext.m_mouseActionType = MouseEvent.MOUSE_CLICKED;
		m_selectionContext.m_mouseButton = e.getButton();
		m_selectionContext.m_mouseButton  = e.getClickCount();
		drawSelectMyPlanning(false,mousePosition,null,m_selectionContext);
		
		// The popup comes from the selected element when it is the hovered element or the hovered
		// scenario. If nothing is selected or hovered, both fields are null, the first test
		// matches and mp stays null, so no menu is shown.
		IRvMenuProvider mp = null;

		//	to use the displayPopup we need an IRvMenuProvider to show choice.
		//	retrieve this interface
		if(m_selectionContext.m_selectedMy4DynElt == m_selectionContext.m_hoveredScenarioElementNode )
		{
			mp = m_selectionContext.m_selectedMy4DynElt;
		}
		else if(m_selectionContext.m_selectedMy4DynElt == m_selectionContext.m_hoveredScenarioNode)
		{
			mp = m_selectionContext.m_selectedMy4DynElt;
		}
		//	display the popup if IRvMenuProvider interface is available
		if(mp != null) mp.showPopupMenu(e);
	}
	return;

	default:
		return;
	}

}

//------------------------------------------------------------------------------------------------

	/**
	 *	Locate Volume in the volume browser tab
	 * 
	 * @param item
	 */
	public void	locateVolumeInVolumeTab(RvDEItem item)
	{
		// Works only for a non-null item: selects a cell in the module's volume browser and
		// switches the module's tab pane to that browser's tab.
		if(item != null)
		{
			RvMy4DVolumeBrowser volumeBrowser = m_module.getVolumeBrowser();
			volumeBrowser.changeSelection(0,2,true,true);
			m_module.getTabPane().setSelectedIndex(2);
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		// Registers the panel with the application state as a consumer while the pointer is
		// inside; mouseExited removes it again.
		m_module.getAppState().pushConsumer(this);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		m_module.getAppState().removeConsumer(this);
	}

	@Override
	public void mousePressed(MouseEvent e) { 

		//	update internal variables
		int x = e.getX();
		int y = e.getY();
		// The press point and a separate copy of the view calendar are the fixed base for every
		// drag event until the next press.
		mousePt_WhenMouseWasPressed.x = x;
		mousePt_WhenMouseWasPressed.y = y;
		// A new instance is made, so later changes to m_cal during panning do not alter the saved
		// press-time date.
		cal_WhenMouseWasPressed = Calendar.getInstance();
		cal_WhenMouseWasPressed.setTime(m_cal.getTime());
		m_buttonDown = e.getButton();

	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		Points.Point2d mousePosition = new Points.Point2d(e.getX(), e.getY());

		switch(e.getButton()) 
		{
		case MouseEvent.BUTTON1:
		{
			m_selectionContext.m_mouseButton = e.getButton();
			
			if(m_selectionContext.m_selectedMy4DynElt != null)
			{
				// After a drag, the edit dates are refreshed to the element's new dates, so the
				// next drag measures from where the element now is.
				if(m_selectionContext.m_selectedMy4DynElt.getStartDate() != null && m_selectionContext.m_selectedMy4DynElt.getEndDate() != null)
				{
					// copy start and end date
					m_editStartDate.setTime(m_selectionContext.m_selectedMy4DynElt.getStartDate().getTime());
					m_editEndDate.setTime(m_selectionContext.m_selectedMy4DynElt.getEndDate().getTime());
				}

				mousePt_WhenMouseWasPressedInEditMode = mousePosition;
			}

			repaint();
		}
		break;


		default:
			break;
		}
	}

	//---------------------------------------------------------------
	//	UTILITIES		
	//---------------------------------------------------------------

	/**
	 *	Create a button
	 * @param title
	 * @param tooltip
	 * @param action
	 * @return
	 */
	private static JButton createButton(String title, String tooltip,
			ActionListener action)
	{
		JButton button = new JButton(title);
		button.setToolTipText(tooltip);
		button.addActionListener(action);
		return(button);
	}

	/**
	 *	Always returns true.
	 * 
	 * @return
	 */
	private static boolean updateList()
	{
		return(true);
	}

	//---------------------------------------------------------------
	//	CALLBACK for the observer pattern
	//---------------------------------------------------------------
	@Override
	public	void	structureModified(RvMy4DPlanningEvent e) {
		System.out.println("RvPanelPlanning : listening to structureModified event");
	}

	@Override
	public	void	structureModifiedLight(RvMy4DPlanningEvent e) {
		System.out.println("RvPanelPlanning : listening to structureModifiedLight event");
	}

	@Override
	public	void	planningImported(RvMy4DPlanningEvent e) {
		System.out.println("RvPanelPlanning : listening to planningImported event");
	}

	@Override
	public void activityModified(RvMy4DPlanningEvent e) {
		repaint();
	}

	@Override
	public	void	volumeCreated(RvMy4DPlanningEvent e) {
		repaint();
	}

	@Override
	public void	volumeModified(RvMy4DPlanningEvent e) {
		repaint();
	}

	@Override
	public	void	volumeDeleted(RvMy4DPlanningEvent e) {
		repaint();
	}


	@Override
	public	void	activitiesModified(RvMy4DPlanningEvent e) {
		repaint();
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		// Ctrl is recorded for mouseWheelMoved; every key, Ctrl or not, is reported as consumed.
		switch (e.getKeyCode() ) {
		case KeyEvent.VK_CONTROL:
			keyPressed = KeyEvent.VK_CONTROL;
			return(true);
		default:
			return(true);
		}
	}

	@Override
	public	void	my4DDataImported(RvMy4DPlanningEvent e) {
		System.out.println("RvPanelPlanning : listening to my4DDataImported event");
	}

	/**
	 * Scenario changes alter the panel height computed by getPlanningFullHeight, hence the size
	 * recalculation.
	 */
	@Override
	public void scenarioCreated(RvMy4DPlanningEvent e) {
		recalculateSize();
	}

	@Override
	public	void	scenarioModified(RvMy4DPlanningEvent e) {
		recalculateSize();
	}

	@Override
	public	void	scenarioDeleted(RvMy4DPlanningEvent e) {
		recalculateSize();
	}

}
