/*
 * Draws an interactive Gantt-style planning chart on a Swing layered pane: a 400-pixel left panel
 * for names, two 40-pixel header rows, and a time grid whose span and column count come from the
 * current DisplayGranularity. m_cal holds the date at the left edge of the grid, and every
 * date-to-pixel conversion measures from it. drawSelectMyPlanning serves both painting (bDraw
 * true) and hit-testing (bDraw false, no graphics), so mouse handlers fill m_selectionContext by
 * running the same geometry that was drawn. Ctrl plus the wheel changes granularity, but only
 * after consumeKeyEvent has recorded Ctrl. Dragging either moves the selected editable task within
 * its earliest and latest bounds or pans the grid by whole units. Planning events and gameplay
 * updates trigger repaints.
 */
package planning;

import algo.IRvState;
import algo.IRvUpdatable;

import app.appstate.RvAppState;

import event.RvContextMenuEvent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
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
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import planning.helper.IRvPopupProvider;
import planning.helper.IRvSelectionContext;
import planning.my4DElement.coactivities.RvMy4DCoActivityElement;
import planning.my4DElement.tasks.My4DTask;
import planning.my4DElement.tasks.RvMy4DActivityNode;
import planning.my4DElement.tasks.RvMy4DBusinessNode;

import rv3D.Nullable;

import tuples.Points;

import util.RvNonTranslation;
import util.RvTranslation;
import util.components.RvPopupContent;
import util.gen.RvUtilDate;
import util.graphics.RvUtilJava2D;
import util.logging.Rvlog;
import util.units.UnitOfTime;

import view.gen.IEventConsumer;
import view.gen.Popups;
import view.gen.RvPanel;

public class RvPanelTaskPlanning extends JLayeredPane implements RvMy4DPlanningListener, MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, ComponentListener, IEventConsumer.KeyboardOnly, IRvUpdatable
{
	// Paramètres -------------------------

	public static int VERTICAL_HEARDER_LINE_POS          = 400;
	/**
	 * Header row heights in pixels. HORIZONTAL_HEARDER_LINE_POS (40) is the bottom of the first
	 * header row and HORIZONTAL_HEARDER_LINE_POS2 (80) the bottom of the second. These derived
	 * statics are computed once, in declaration order, at class initialisation, so changing a size
	 * later does not move the derived positions.
	 */
	public static int HEADER_LINE_SIZE_1                 = 40;
	public static int HEADER_LINE_SIZE_2                 = 40;
	public static int HORIZONTAL_HEARDER_LINE_POS        = HEADER_LINE_SIZE_1;
	public static int HORIZONTAL_HEARDER_LINE_POS2       = HORIZONTAL_HEARDER_LINE_POS + HEADER_LINE_SIZE_2;
	/**
	 * Row heights read by getPlanningFullHeight to size the panel: one business row plus one
	 * activity row per child. ICONE_SIZE works out to (int)(0.8*30) = 24.
	 */
	public static int BUSINESS_LINE_SIZE                 = 40;
	public static int ACTIVITY_LINE_SIZE                 = 30;
	public static int ICONE_SIZE                         = (int) (0.8*ACTIVITY_LINE_SIZE);


	/**
	 * Key code recorded by consumeKeyEvent: -1 means none, VK_CONTROL means the next wheel event
	 * zooms instead of scrolling. mouseWheelMoved resets it to -1 only after a zoom, so one Ctrl
	 * press arms exactly one zoom.
	 */
	int keyPressed = -1;
	/**
	 * Snapshot of the selected task's start and end, taken on click and on left release. Drag
	 * offsets are added to these snapshots rather than to the task's live dates, so the repeated
	 * drag events of one gesture do not add up.
	 */
	Calendar m_editStartDate =  Calendar.getInstance();
	Calendar m_editEndDate   = Calendar.getInstance();

	// CLASSES --------------------------------------------------------------
	public class RvPlanningDisplayGranularity
	{
		/**
		 * Current zoom level; the wheel handler replaces it, and fillPlanningDisplayGranularity
		 * refills the figures below from it on every draw or hit-test pass.
		 */
		public DisplayGranularity m_displayGranularity  = DisplayGranularity.MONTHLY;                   
		/**
		 * Pixels per day of the year. Only the MONTHLY case sets it (width / days in m_cal's year,
		 * e.g. 1200/365 ≈ 3.29); other levels leave the previous value.
		 */
		double    m_UnitSize             = 0.0;
		/**
		 * Nominal column width: total width divided by the column count, or by count+1 for the
		 * three finest levels. Integer division drops the remainder.
		 */
		int       m_columnSize           = 0;                         
		/**
		 * Nominal number of columns (12, 7 or 5). The drawing loops use it, and the centring code
		 * moves back half of it; it stays 0 until the first fill.
		 */
		public  int       m_numberOfColumn       = 0; 
		/**
		 * Label value of the first column (second, minute, hour, day of week, week of year or
		 * month index) taken from m_cal. getColumnTextInt adds the column index to it.
		 */
		int       m_columnStart          = 0;                         
		/**
		 * Set to count-1 for the sub-day levels, 1 for HALF_DAY and 0 for WEEKLY and MONTHLY.
		 */
		int       m_conditionN_1         = 0;                                         
		/**
		 * Titles for the two halves of the top header row: m_n for the span containing m_cal,
		 * m_n_1 for the next one. drawForeGround places them either side of the next coarser-unit
		 * boundary.
		 */
		String    m_n                    = "";
		String    m_n_1                  = "";                         

		/**
		 * Only the owning panel creates it; the other fields start at zero or empty until the
		 * first fill.
		 */
		RvPlanningDisplayGranularity(DisplayGranularity currentDisplayType)
		{
			m_displayGranularity                  = currentDisplayType;
		}

		public DisplayGranularity getDisplayGranularity()
		{
			return m_displayGranularity;
		}
	}

	/**
	 * Non-static inner instance shared by drawing, hit-testing and the wheel handler. The view
	 * starts at MONTHLY.
	 */
	protected RvPlanningDisplayGranularity m_planningDisplayGranularity = new RvPlanningDisplayGranularity(DisplayGranularity.MONTHLY);
	protected static final boolean taskEditionAllowed = false;

	// displaying datas, constant to fill
	protected static final int NB_SECONDS_DISPLAYED   = 12;
	/**
	 * Column counts per level. They are static so the static nested DisplayGranularity enum can
	 * read them in getUnitWidthAt and in the MONTHLY span sum.
	 */
	protected static final int NB_MINUTES_DISPLAYED   = 12;
	protected static final int NB_HOURS_DISPLAYED     = 12;
	protected static final int NB_DAYS_DISPLAYED      = 7;
	protected static final int NB_WEEKS_DISPLAYED     = 5;
	protected static final int NB_MONTHS_DISPLAYED    = 12;
	protected static final int NB_YEAR_DISPLAYED      = 12;

	// this always set up to 7
	protected final int NB_COLUMN_UNDISPLAYED         = 7;

	// convenient data that must be know
	protected final int NB_SECONDS_IN_A_MINUTE        = 60;
	protected final int NB_MINUTES_IN_AN_HOUR         = 60;
	protected final int NB_HOUR_IN_DAY                = 24;
	protected final int NB_DAYS_IN_WEEK               = 7;
	protected final int NB_MONTH_IN_YEAR              = 12;
	/**
	 * Wrap-around bases for the column labels in getColumnTextInt. Week numbers wrap at 52, with 0
	 * shown as 52.
	 */
	protected final int NB_WEEKS_IN_YEAR              = 52;


	/**
	 * Left edge of the time grid. setCalendar, setDate, the wheel, double clicks and drag panning
	 * all move it, and every x position is computed relative to it.
	 */
	Calendar m_cal = Calendar.getInstance(); // toujours positionné au début de la ligne de planning



	/**
	 * Also installed as the component background in the constructor, so update fills the clip area
	 * with it.
	 */
	protected Color m_backgroundColor = new Color(255, 255, 255);


	// ***************************************************
	// MEMBERS

	protected AffineTransform m_transform = new AffineTransform();
	/**
	 * Component coordinates of the last mouse press. Drag offsets are measured from here, not from
	 * the previous drag event.
	 */
	protected Points.Point2d        mousePt_WhenMouseWasPressed         = new Points.Point2d();
	protected Points.Point2d        mousePt_WhenMouseWasPressedInEditMode = new Points.Point2d();

	/**
	 * Copy of m_cal taken at press time. Panning restores m_cal from it on every drag event, so
	 * the pan depends only on the total drag distance.
	 */
	protected Calendar cal_WhenMouseWasPressed = null;
	protected int         m_buttonDown;           // bouton de la souris pressé (1: gauche, 3: droit, ...)
	protected RvMy4DModule      m_module = null;

	// game mode
	protected Calendar m_startgamePlayDate = Calendar.getInstance();
	/**
	 * Gameplay start and current dates set by update(long,long). When they fall inside the grid
	 * they are drawn as vertical lines.
	 */
	protected Calendar m_currentgamePlayDate = Calendar.getInstance();

	/**
	 * Filled by each hit-test pass. Callers clear it first, apart from the selected task that the
	 * mouse handlers read afterwards.
	 */
	protected RvMy4DPlanningSelectionContext m_selectionContext = new RvMy4DPlanningSelectionContext();
	/**
	 * Remembers the last selected task across context clears, so a zoom can recentre on it. A
	 * double click on empty space forgets it.
	 */
	My4DTask lastTaskSelected = null;

	/**
	 * Visible rectangle of the scroll pane's view, refreshed by the viewport change listener. Its
	 * origin offsets the headers so they stay at the visible top-left. It stays null until a
	 * viewport change arrives.
	 */
	Rectangle m_viewport;
	protected JScrollPane m_scrollPane = null;
	private ChangeListener m_viewPortChangeListener;

	/**
	 * Provider whose popup is on screen. Comparing identity against it avoids rebuilding the same
	 * popup on every mouse move.
	 */
	private IRvPopupProvider m_lastPopupContent;


	public RvPlanningDisplayGranularity getPlanningDisplayGranularity()
	{
		return m_planningDisplayGranularity;
	}

	/**
	 * Converts a date to an x offset from the left of the grid (callers add
	 * VERTICAL_HEARDER_LINE_POS), scaled by the granularity's span. Example: HOURLY spans 43200 s;
	 * a date 3 h after startDate with width 800 gives 10800/43200*800 = 200. Dates before
	 * startDate give negative offsets, and a null date gives -1.
	 */
	public static int getXCoordForDate(Calendar date, Calendar startDate, DisplayGranularity granularity, int width)
	{
		if(date == null)
		{
			return -1;
		}

		// Both instants are truncated to whole seconds before subtracting, so sub-second
		// differences vanish.
		long activityStart = date.getTimeInMillis()/1000L;
		long windowStart = startDate.getTimeInMillis()/1000L;
		long diff = activityStart - windowStart;

		// Division is done in double so short offsets are not truncated to zero. For MONTHLY the
		// span depends on startDate's month.
		return (int)((((double)diff / (double)granularity.calculateLengthOfDisplayInSeconds(startDate)  ) * (double)width));  
	}

	/**
	 * Inverse of getXCoordForDate, but it takes the full component width and subtracts the left
	 * panel itself, while x is measured from the grid start. Example: HOURLY, width 1200 gives a
	 * grid of 800; x = 200 gives 200*43200/800 = 10800 s, so 3 h after startDate. The result is
	 * rounded down to whole seconds in a new Calendar.
	 */
	public static Calendar getDateForXCoord(double x, Calendar startDate, DisplayGranularity granularity, int width)
	{
		width -= VERTICAL_HEARDER_LINE_POS;

		double l = granularity.calculateLengthOfDisplayInSeconds(startDate);
		double diff = (x*l )/(double)width;

		long  windowStart   =  startDate.getTimeInMillis() / 1000L;
		long  activityStart = windowStart + (long)diff;

		long timeInMillis = 1000L * activityStart;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timeInMillis);

		return cal;
	}

	/**
	 * Returns the live m_cal object itself, so a caller that changes it moves the view.
	 */
	public Calendar getCalendar()
	{
		return m_cal;
	}

	/**
	 * Centres the view on date by moving back half the column count and snapping to a column
	 * boundary. Example: MONTHLY with 12 columns and a date in July (month 6) gives month 6-6 = 0,
	 * so 1 January 00:00 of that year. Before the first draw m_numberOfColumn is 0, so there is no
	 * shift.
	 */
	public void setCalendar(Date date)
	{
		// m_cal is set first because getDateForDrawColumn reads its fields. The result is then copied
		// back into m_cal.
		m_cal.setTime(date);

		// recentre le calendar sur la date donnée
		Calendar cal = getDateForDrawColumn(m_cal,
				m_planningDisplayGranularity.m_displayGranularity,
				- m_planningDisplayGranularity.m_numberOfColumn/2);

		m_cal.setTime(cal.getTime());
	}

	public RvMy4DModule getModule()
	{
		return m_module;
	}
	
	public IRvSelectionContext selectionContext()
	{
		return m_selectionContext;
	}

	/**
	 * Registers with the module's planning for change events, so module and its planning must be
	 * non-null here. It then wires this panel as its own mouse, key and wheel listener and makes
	 * it focusable so key events can reach it.
	 */
	public RvPanelTaskPlanning(RvMy4DModule module)
	{
		m_module = module;
		m_module.getMy4DPlanning().addListener(this);
		setBackground(m_backgroundColor);
		addMouseMotionListener(this);
		addMouseListener(this);
		addKeyListener(this);
		addMouseWheelListener(this);

		setFocusable(true);
		requestFocusInWindow();

		// Resize handling lives in this anonymous listener; the panel's own ComponentListener
		// methods further down are empty. Each show or resize recomputes the preferred height from
		// the row count.
		addComponentListener(new ComponentListener() {
			@Override
			public void componentShown(ComponentEvent e) {
				recalculateSize();
				repaint();
			}
			@Override
			public void componentResized(ComponentEvent e) {
				recalculateSize();
				repaint();
				// The parent is repainted as well, so the surrounding container redraws after a
				// resize.
				getParent().repaint();
			}
			@Override
			public void componentMoved(ComponentEvent e) {
				repaint();
			}
			@Override
			public void componentHidden(ComponentEvent e) {
			}
		});

		addFocusListener(new FocusListener()
		{
			@Override
			public void focusLost(FocusEvent e)
			{
			}

			@Override
			public void focusGained(FocusEvent e)
			{
				// Gaining focus repaints the parent rather than only this panel.
				getParent().repaint();
			}

		});
		// Keeps m_viewport in step with scrolling so header drawing and mouse correction use the
		// current visible origin.
		this.m_viewPortChangeListener = new ChangeListener()
				{
					@Override
					public void stateChanged(ChangeEvent e) {
						// JViewport SCrollPane has changed
						if(m_scrollPane != null)
						{
							m_viewport = m_scrollPane.getViewport().getViewRect();
						}
					}
				};


				m_transform.setToIdentity();
	}


	/**
	 * Moves the viewport listener from the old scroll pane to the new one, so only the current
	 * viewport feeds m_viewport; null detaches. Plain wheel scrolling forwards events to this
	 * pane, so it expects one to be set.
	 */
	public void setScrollPane(JScrollPane scrollPane)
	{
		if(m_scrollPane != null)
		{
			m_scrollPane.getViewport().removeChangeListener(m_viewPortChangeListener);
		}

		m_scrollPane = scrollPane;

		if(m_scrollPane != null)
		{
			m_scrollPane.getViewport().addChangeListener(m_viewPortChangeListener);
		}   
	}

	//----------------------------------------------------------------------------------------------

	@Override
	public void paint(Graphics g)
	{
		// The preferred height is refreshed before every paint, so the scroll pane tracks the
		// number of visible rows. update then draws the chart, and super.paint draws any child
		// components on top.
		recalculateSize();

		update(g);

		super.paint(g);
	}

	@Override
	public void update(Graphics g)
	{        
		// Paints straight into the supplied Graphics: fills the clip area with the background,
		// shifts the origin by the clip's top-left, turns on antialiasing and bicubic
		// interpolation, then runs the shared routine in draw mode with the current pointer
		// position.
		Image offscreen=null;
		Graphics offgc = null;
		Rectangle box = g.getClipBounds();
		offgc = g;

		offgc.setColor(getBackground());
		offgc.fillRect(0, 0, box.width, box.height);
		offgc.setColor(getForeground());

		offgc.translate( -box.x, -box.y);
		Graphics2D g2 = (Graphics2D) offgc;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);


		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);

		drawSelectMyPlanning(true, getMousePosition(true), (Graphics2D)offgc, m_selectionContext);     

		// The transform is reset so later painting on the same Graphics starts from identity.
		g2.setTransform(new AffineTransform());

		g.drawImage(offscreen,box.x,box.y,this);
	}



	protected Points.Point2f getMousePosition2f()
	{
		// Returns null when the pointer is outside the component, including over children (the
		// true argument).
		Point mp  = getMousePosition(true);
		if(mp != null)
		{
			return new Points.Point2f(mp.x, mp.y);
		}
		else
		{
			return  null;
		}
	}

	//......................................................................................................

	protected void recalculateSize()
	{
		// Only the height is computed. The width stays the current width, so the scroll pane
		// scrolls vertically only.
		Dimension dim = new Dimension(getWidth(), getPlanningFullHeight());
		this.setPreferredSize(dim);
		revalidate();

	}

	//......................................................................................................

	protected boolean drawSelectMyPlanning(boolean bDraw, Point mousePosition, Graphics2D g2, IRvSelectionContext context)
	{

		// One pass either draws (bDraw true) or only hit-tests (bDraw false, where g2 may be
		// null). Order: refresh granularity figures, background shading, then dependency lines,
		// task bars, coactivities and the name section, each of which may mark something hovered
		// in the context, then the crosshair and gameplay lines, and the pinned headers last so
		// they cover anything scrolled beneath them. It returns true if any planning pass reported
		// a hover.
		if(context instanceof RvMy4DPlanningSelectionContext)
		{
			RvMy4DPlanningSelectionContext selectionContext = (RvMy4DPlanningSelectionContext)context;

			boolean bSomethingIsHovered = false;

			// Recomputed on every pass so column figures follow the current width, m_cal and zoom
			// level.
			fillPlanningDisplayGranularity();

			// With no module or no planning only the foreground is drawn, and hit-testing reports
			// nothing.
			RvMy4DPlanning my4DPlanning = m_module != null ? m_module.getMy4DPlanning() : null;
			if (my4DPlanning != null)
			{


				// Viewport position
				int x0 = 0;
				int y0 = 0;


				// The viewport origin shifts both the mouse position and pinned elements into view
				// coordinates.
				if(m_viewport != null)
				{
					x0 = m_viewport.x;
					y0 = m_viewport.y;
				}

				// Position de la souris dans le repere "viewport"
				Points.Point2f correctedPosition = null;
				// A null mouse position (pointer outside) becomes the origin, so the hit tests
				// still receive a point.
				if(mousePosition != null)
				{
					correctedPosition = new Points.Point2f(mousePosition.x, mousePosition.y);
				}
				else
				{
					correctedPosition = new Points.Point2f(0,0);
				}

				correctedPosition.add(new Points.Point2f(x0,y0));

				// Lignes pointillées vers la souris
				Paint hedgePaintHeader     = new Color(100, 150, 0);          
				Stroke hedgeStrokeHeader   = new BasicStroke(1.0f);
				Composite hedgeCompositeHeader   = null;

				// Dash pattern of 5 px on, 5 px off, used for the crosshair and both gameplay
				// lines.
				float dash1[] = {5f};
				BasicStroke dashed = new BasicStroke(1.0f,
						BasicStroke.CAP_ROUND,
						BasicStroke.JOIN_MITER,
						10.0f, 
						dash1,
						0.0f);

				hedgeStrokeHeader = dashed;

				// Dessin des fonds
				if(bDraw)
				{
					// Non-working-time shading is painted first so task bars sit on top of it.
					drawBackGround_Behind(g2, m_cal);
				}




				// Lignes inter dependence entre activités
				if (my4DPlanning.drawSelectPredecessorsAndSuccessors(
						bDraw,
						correctedPosition,
						g2, 
						m_cal, 
						m_planningDisplayGranularity,
						selectionContext, 
						this.getWidth()))
				{
					bSomethingIsHovered = true;
				}

				// graphic section
				if (my4DPlanning.drawSelectGraphicSection(
						bDraw,
						correctedPosition, 
						g2,
						m_cal,
						m_planningDisplayGranularity,
						selectionContext, 
						this.getWidth()))
				{
					bSomethingIsHovered = true;
				}

				// Ligne coact
				if (my4DPlanning.drawSelectCoActivity(
						bDraw, 
						correctedPosition,
						g2,
						m_cal,
						m_planningDisplayGranularity,
						selectionContext,
						this.getWidth()))
				{
					bSomethingIsHovered = true;
				}

				// Section Gauche
				if (my4DPlanning.drawSelectNameSection(
						bDraw,
						correctedPosition, 
						g2,
						m_cal,
						m_planningDisplayGranularity,
						selectionContext, 
						this.getWidth()))
				{
					bSomethingIsHovered = true;
				}

				// ligne souris
				if(bDraw)
				{
					// seulement à droite du volet gauche
					if((int) correctedPosition.x >= VERTICAL_HEARDER_LINE_POS)
					{
						// Crosshair: a vertical line from the bottom of the headers down to the
						// pointer and a horizontal line from the left edge across to it. It is
						// drawn only when the pointer is over the time grid.
						RvUtilJava2D.drawLine(g2, new Points.Point2d(x0 + (int) correctedPosition.x,   y0+ HORIZONTAL_HEARDER_LINE_POS2),
								new Points.Point2d(x0 + (int) correctedPosition.x,   (int)correctedPosition.y),
								hedgePaintHeader, hedgeStrokeHeader, hedgeCompositeHeader);
						RvUtilJava2D.drawLine(g2, new Points.Point2d(x0 ,   (int)correctedPosition.y),
								new Points.Point2d(x0 + (int) correctedPosition.x,   (int)correctedPosition.y),
								hedgePaintHeader, hedgeStrokeHeader, hedgeCompositeHeader);
					}
				}

				// gamePlay date.
				if(bDraw)
				{
					// date courante du gamePlay
					int currentGamePlayDatePos = VERTICAL_HEARDER_LINE_POS + getXCoordForDate(m_currentgamePlayDate,
							m_cal,
							m_planningDisplayGranularity.m_displayGranularity,
							this.getWidth() - VERTICAL_HEARDER_LINE_POS) ;
					// Each gameplay line is drawn only when its date falls at or after the grid
					// start; later dates past the right edge are drawn off-panel. Blue marks the
					// current gameplay date and a muted red the start date.
					if(currentGamePlayDatePos >= VERTICAL_HEARDER_LINE_POS)
					{
						hedgePaintHeader = new Color(0, 0, 255);
						RvUtilJava2D.drawLine(g2, new Points.Point2d(x0 + currentGamePlayDatePos,   y0+ HORIZONTAL_HEARDER_LINE_POS2),
								new Points.Point2d(x0 + currentGamePlayDatePos,   this.getHeight()),
								hedgePaintHeader, hedgeStrokeHeader, hedgeCompositeHeader);
					}

					// date de début du gamePlay
					int startGamePlayDatePos = VERTICAL_HEARDER_LINE_POS + getXCoordForDate(m_startgamePlayDate,
							m_cal,
							m_planningDisplayGranularity.m_displayGranularity,
							this.getWidth()- VERTICAL_HEARDER_LINE_POS) ;
					if(startGamePlayDatePos >= VERTICAL_HEARDER_LINE_POS)
					{
						hedgePaintHeader = new Color(200, 100, 100);
						RvUtilJava2D.drawLine(g2, new Points.Point2d(x0 + startGamePlayDatePos,   y0+ HORIZONTAL_HEARDER_LINE_POS2),
								new Points.Point2d(x0 + startGamePlayDatePos,   this.getHeight()),
								hedgePaintHeader, hedgeStrokeHeader, hedgeCompositeHeader);                
					}
				}

			}



			// Dessin du premier plan
			if(bDraw)
			{
				// Drawn even when no planning exists, so the headers and separators always show.
				drawForeGround(g2, m_cal);
			}

			return bSomethingIsHovered;
		}
		else
		{
			// erreur : type de contexte invalide
			Rvlog.logger.error("wrong type of context!");
			// Only RvMy4DPlanningSelectionContext carries the fields the planning passes fill; any
			// other context type is logged and treated as no hover.
			return false;
		}
	}

	//......................................................................................................

	protected void fillPlanningDisplayGranularity()
	{
		// Reads m_cal's fields and fills the layout figures for the current level. Example: HOURLY
		// with m_cal at 14h gives column labels starting at 14 and wrapping at 24, m_n set to that
		// day's name and date, and m_n_1 set to the next day. The YEAR case sets nothing, so the
		// previous level's figures stay.
		Date date = m_cal.getTime();

		int monthC = m_cal.get(Calendar.MONTH) ;
		int seconds = m_cal.get(Calendar.SECOND);
		int minute = m_cal.get(Calendar.MINUTE);
		int hourC = m_cal.get(Calendar.HOUR_OF_DAY);
		int yearC = m_cal.get(Calendar.YEAR);
		int dayMonth = m_cal.get(Calendar.DAY_OF_MONTH);
		int dayOfWeek = m_cal.get(Calendar.DAY_OF_WEEK);

		int nbOfDaysInMonth = m_cal.getActualMaximum(Calendar.DAY_OF_MONTH); 
		int firstDayOfWeek = m_cal.getActualMinimum(Calendar.DAY_OF_WEEK);
		int nbOfWeeksInMonth = m_cal.getActualMaximum(Calendar.WEEK_OF_MONTH);
		int monthWeek = m_cal.get(Calendar.WEEK_OF_YEAR);
		int weekOfYear = m_cal.get(Calendar.WEEK_OF_YEAR);
		int numOfDays = m_cal.getActualMaximum(Calendar.DAY_OF_YEAR);

		switch(m_planningDisplayGranularity.m_displayGranularity)
		{
		case SECONDLY:
			// The finest three levels divide the width into count+1 parts.
			m_planningDisplayGranularity.m_columnSize   = getWidth()/(NB_SECONDS_DISPLAYED+1); // sec + heures
			m_planningDisplayGranularity.m_numberOfColumn         = NB_SECONDS_DISPLAYED;
			m_planningDisplayGranularity.m_columnStart            = seconds;
			m_planningDisplayGranularity.m_n                      = hourC+"h "+minute+"min "+
					"(" + RvUtilDate.getDateTimeString(m_cal.getTime(), "dd/MM/yyyy") + ")";
			// The second title shows the next minute, wrapped at 60, while the hour stays the
			// same.
			m_planningDisplayGranularity.m_n_1                    = hourC+"h "+(minute+1)%NB_MINUTES_IN_AN_HOUR+"min "+
					"(" + RvUtilDate.getDateTimeString(getCurrentDate2(m_cal, DisplayGranularity.HOURLY, 1).getTime(), "dd/MM/yyyy") + ")";
			m_planningDisplayGranularity.m_conditionN_1           = m_planningDisplayGranularity.m_numberOfColumn-1;                     
			break;

		case MINUTLY:
			m_planningDisplayGranularity.m_columnSize   = getWidth()/(NB_MINUTES_DISPLAYED+1); // min + heures
			m_planningDisplayGranularity.m_numberOfColumn         = NB_MINUTES_DISPLAYED;
			m_planningDisplayGranularity.m_columnStart            = minute;
			m_planningDisplayGranularity.m_n                      = hourC+"h "+
					"(" + RvUtilDate.getDateTimeString(m_cal.getTime(), "dd/MM/yyyy") + ")";
			m_planningDisplayGranularity.m_n_1                    = (hourC+1)%NB_HOUR_IN_DAY+"h "+
					"(" + RvUtilDate.getDateTimeString(getCurrentDate2(m_cal, DisplayGranularity.HOURLY, 1).getTime(), "dd/MM/yyyy") + ")";
			m_planningDisplayGranularity.m_conditionN_1           = m_planningDisplayGranularity.m_numberOfColumn-1;                     
			break;


		case HOURLY:
			m_planningDisplayGranularity.m_columnSize   = getWidth()/(NB_HOURS_DISPLAYED + 1);//jour + heures
			m_planningDisplayGranularity.m_numberOfColumn         = NB_HOURS_DISPLAYED;
			m_planningDisplayGranularity.m_columnStart            = hourC;
			m_planningDisplayGranularity.m_n                      = getDay(dayOfWeek) + " " + RvUtilDate.getDateTimeString(m_cal.getTime(), "dd/MM/yyyy");
			// Day-of-week runs from 1 (Sunday) to 7 (Saturday). Saturday + 1 = 8 is mapped back to
			// 1, so Saturday's title is followed by Dimanche.
			m_planningDisplayGranularity.m_n_1                    = getDay((dayOfWeek+1==NB_DAYS_IN_WEEK+1)?1:dayOfWeek+1) + " " + RvUtilDate.getDateTimeString(getCurrentDate2(m_cal, DisplayGranularity.HALF_DAY, 1).getTime(), "dd/MM/yyyy");
			m_planningDisplayGranularity.m_conditionN_1           = m_planningDisplayGranularity.m_numberOfColumn-1;
			break;

		case HALF_DAY:
			// Seven day columns; the first label is m_cal's day of week, and the next-title week
			// number is not wrapped.
			m_planningDisplayGranularity.m_columnSize             = getWidth()/(NB_DAYS_DISPLAYED);
			m_planningDisplayGranularity.m_numberOfColumn         = NB_DAYS_DISPLAYED;
			m_planningDisplayGranularity.m_columnStart            = dayOfWeek;
			m_planningDisplayGranularity.m_n                      = "Semaine "+weekOfYear+" ("+yearC+")";
			m_planningDisplayGranularity.m_n_1                    = "Semaine "+(weekOfYear+1)+" ("+yearC+")";                     
			m_planningDisplayGranularity.m_conditionN_1           = 1;
			break;


		case WEEKLY:
		{
			m_planningDisplayGranularity.m_columnSize    = getWidth()/(NB_WEEKS_DISPLAYED);
			m_planningDisplayGranularity.m_numberOfColumn          = NB_WEEKS_DISPLAYED;
			m_planningDisplayGranularity.m_columnStart             =  weekOfYear;
			m_planningDisplayGranularity.m_n                       = getMonth(monthC) +" "+ yearC;                                    
			// The next-month title wraps the month index at 12 but keeps the same year number.
			m_planningDisplayGranularity.m_n_1                     = getMonth((monthC+1)%NB_MONTH_IN_YEAR) +" " + yearC;
			m_planningDisplayGranularity.m_conditionN_1            = 0;

			break;
		}
		case MONTHLY:

			// The year's actual day count handles leap years: 366 days gives 1200/366 ≈ 3.28 px
			// per day on a 1200 px panel.
			m_planningDisplayGranularity.m_UnitSize       = (double)getWidth()/(double)numOfDays ;               
			m_planningDisplayGranularity.m_columnSize   = getWidth()/(NB_MONTHS_DISPLAYED );
			m_planningDisplayGranularity.m_numberOfColumn         = NB_MONTHS_DISPLAYED;
			m_planningDisplayGranularity.m_columnStart            = monthC;
			m_planningDisplayGranularity.m_n                      = yearC+"";
			m_planningDisplayGranularity.m_n_1                    = (yearC+1)+"";
			m_planningDisplayGranularity.m_conditionN_1           = 0;

			break;

		case YEAR:

			break;

		default:
			break;
		}


	}

	/**
	 * Uses getCurrentDate, which does not snap to boundaries, so the width is exactly one unit
	 * from m_cal. Example: HOURLY on a 1200 px panel gives a grid of 800, and one hour is
	 * 800*3600/43200 ≈ 66 px. For MONTHLY it is the length of m_cal's own month.
	 */
	protected int getColumnSize()
	{
		// largeur calculée à partir des deux premières colonnes
		int columnPos = VERTICAL_HEARDER_LINE_POS + getXCoordForDate(getCurrentDate(m_cal, m_planningDisplayGranularity.m_displayGranularity, 0),
				m_cal,
				m_planningDisplayGranularity.m_displayGranularity,
				this.getWidth() - VERTICAL_HEARDER_LINE_POS) ;

		int columnPos_1 = VERTICAL_HEARDER_LINE_POS + getXCoordForDate(getCurrentDate(m_cal, m_planningDisplayGranularity.m_displayGranularity, 1),
				m_cal,
				m_planningDisplayGranularity.m_displayGranularity,
				this.getWidth() - VERTICAL_HEARDER_LINE_POS) ;

		return columnPos_1 - columnPos;             
	}    

	//......................................................................................................

	protected boolean drawForeGround(Graphics2D g2, Calendar cal)
	{
		// Paints everything that stays fixed while the chart scrolls: the header bands, vertical
		// column lines with their labels, the two header titles, the left panel's header corner, a
		// white cover over the left panel until the planning is loaded, and the separator lines.
		// Positions are offset by the viewport origin. It always returns true.
		Hashtable map = new Hashtable();
		String fontFamily = "IMPACT";
		map.put(TextAttribute.FAMILY, fontFamily);
		map.put(TextAttribute.FOREGROUND, new Color(0, 0, 0));
		map.put(TextAttribute.SIZE, 50);

		AffineTransform identity = new AffineTransform();
		identity.setToIdentity();

		int x0 = 0;
		int y0 = 0;


		if(m_viewport != null)
		{
			x0 = m_viewport.x;
			y0 = 2*m_viewport.y;
		}

		{
			// Header
			Paint fillPaintHeader      = new Color(200, 200, 200);          
			Paint hedgePaintHeader     = new Color(0, 0, 200);      
			Stroke fillStrokeHeader    = new BasicStroke(2.0f);     
			Stroke hedgeStrokeHeader   = new BasicStroke(0.0f); 
			Composite fillCompositeHeader    = null;
			Composite hedgeCompositeHeader   = null;

			// First header band, full width, from the top down to 40 px, filled grey with a blue
			// edge.
			RvUtilJava2D.drawRectangle(g2,
					new Points.Point2d(x0, y0),
					this.getWidth(), HORIZONTAL_HEARDER_LINE_POS,
					RvAppState.DrawingStyle.FILLED_AND_HEDGE,
					fillPaintHeader, hedgePaintHeader,
					fillStrokeHeader, hedgeStrokeHeader,
					fillCompositeHeader, hedgeCompositeHeader);


		}

		// sous title header
		{

			Paint fillPaintHeader      = new Color(220, 220, 220);          
			Paint hedgePaintHeader     = null;      
			Stroke fillStrokeHeader    = null;     
			Stroke hedgeStrokeHeader   = null; 
			Composite fillCompositeHeader    = null;
			Composite hedgeCompositeHeader   = null;

			// Second header band (40 to 80 px), fill only; the column labels are written into it.
			RvUtilJava2D.drawRectangle(g2,
					new Points.Point2d(x0, y0+HORIZONTAL_HEARDER_LINE_POS),
					this.getWidth(), HORIZONTAL_HEARDER_LINE_POS2- HORIZONTAL_HEARDER_LINE_POS,
					RvAppState.DrawingStyle.FILLED,
					fillPaintHeader, hedgePaintHeader,
					fillStrokeHeader, hedgeStrokeHeader,
					fillCompositeHeader, hedgeCompositeHeader);   
		}

		// splitting Plannings

		{

			Paint hedgePaintHeader     = new Color(0, 0, 200);      
			Stroke hedgeStrokeHeader   = new BasicStroke(0.0f); 
			Composite hedgeCompositeHeader   = null;

			int columnPos = VERTICAL_HEARDER_LINE_POS;
			int columnSize = getColumnSize();

			// Seven columns beyond the nominal count are drawn; those lying past the right edge
			// fall outside the component.
			for(int i = 0; i < m_planningDisplayGranularity.m_numberOfColumn + NB_COLUMN_UNDISPLAYED; i++)// HEADER COLUMN
			{
				// Column dates are snapped to unit starts, so column 0 can lie before m_cal.
				// Example: MONTHLY with m_cal on the 15th of March makes column 0 the 1st of
				// March, giving a negative x that the >= checks below skip.
				Calendar dateForDrawColumn = getDateForDrawColumn(cal, m_planningDisplayGranularity.m_displayGranularity, i);
				columnPos = VERTICAL_HEARDER_LINE_POS + getXCoordForDate(dateForDrawColumn,
						cal,
						m_planningDisplayGranularity.m_displayGranularity,
						this.getWidth()- VERTICAL_HEARDER_LINE_POS) ;

				{

					// At HALF_DAY each column is one day, so columnPos + columnSize/2 is midday,
					// marked with a light dashed line.
					if(m_planningDisplayGranularity.m_displayGranularity == DisplayGranularity.HALF_DAY )
					{
						// Dashed lines
						// this 5f is the dash length.
						float dash1[] = {5.0f};
						BasicStroke dashed = new BasicStroke(1.0f,
								BasicStroke.CAP_ROUND,
								BasicStroke.JOIN_MITER,
								10.0f, 
								dash1,
								0.0f);

						hedgeStrokeHeader = dashed;
						hedgePaintHeader =new Color(200, 200, 200);

						// ligne pointillée au milieu de chaque colonne
						if(columnPos >= VERTICAL_HEARDER_LINE_POS)
						{
							RvUtilJava2D.drawLine(g2, new Points.Point2d(x0 + columnPos + columnSize/2,   y0+HORIZONTAL_HEARDER_LINE_POS2),
									new Points.Point2d(x0 + columnPos + columnSize/2,   y0+ getHeight()),
									hedgePaintHeader, hedgeStrokeHeader, hedgeCompositeHeader);
						}



					}



					// Vertical Strokes 
					hedgePaintHeader      = new Color(150, 150, 150);      
					hedgeStrokeHeader   = new BasicStroke(1.0f); 

					if(columnPos >= VERTICAL_HEARDER_LINE_POS) // don't want to display vertical strokes in header
					{
						RvUtilJava2D.drawLine(g2, new Points.Point2d(x0 + columnPos,   y0+HORIZONTAL_HEARDER_LINE_POS),
								new Points.Point2d(x0 + columnPos,   y0+ getHeight()),
								hedgePaintHeader, hedgeStrokeHeader, hedgeCompositeHeader);
					}


					// The label value comes from m_columnStart plus the index, not from the
					// snapped column date. It is centred horizontally in the column, and
					// vertically at the middle of the second header row: 80 - 20 + textHeight/2.
					int myTextInt  = getColumnTextInt(i);
					String myText = ""+getColumnText(myTextInt); 

					// affichage des valeurs par colonnes ------------------------------------
					Color fillCol = new Color(0,0,0);
					Color outlineCol = new Color(0,0,0);
					boolean bTextIsOutlined       = false;                       
					String fontName = "Arial";
					int fontStyle = Font.PLAIN;
					int fontSize = 18;
					int unitOutlineSize = 1;
					float rotationAngle = 0.0f;

					Font font = new Font(fontName, fontStyle, fontSize);
					float textHeight = RvUtilJava2D.getHeightTextLayout(g2, myText, font);
					float textWidth = RvUtilJava2D.getWidthTextLayout(g2, myText, font);          

					RvUtilJava2D.drawTextLayout(g2, myText, 
							new Points.Point2d(x0+columnPos + 0.5*columnSize - 0.5*textWidth,
									y0+HORIZONTAL_HEARDER_LINE_POS2 - 0.5*HEADER_LINE_SIZE_2 + 0.5*textHeight),
									font,
									bTextIsOutlined, fillCol, outlineCol, unitOutlineSize, rotationAngle, identity);


				}

			}



			// --------------------
			DisplayGranularity displayGranularityTmp = DisplayGranularity.MONTHLY;
			// The divider in the top header sits at the next boundary of the level one step
			// coarser than the current one (the argument passed in is ignored). For example,
			// HOURLY uses the next midnight, WEEKLY the 1st of next month, and MONTHLY the next 1
			// January. It is positioned with the current level's scale.
			displayGranularityTmp = changeUpDisplayGranularity(displayGranularityTmp);
			columnPos = VERTICAL_HEARDER_LINE_POS + getXCoordForDate(getCurrentDate2(cal, displayGranularityTmp, 1),
					cal,
					m_planningDisplayGranularity.m_displayGranularity,
					this.getWidth()- VERTICAL_HEARDER_LINE_POS) ;

			RvUtilJava2D.drawLine(g2, new Points.Point2d(x0+columnPos,   y0+0),
					new Points.Point2d(x0+columnPos,   y0+HORIZONTAL_HEARDER_LINE_POS),
					hedgePaintHeader, hedgeStrokeHeader, hedgeCompositeHeader);

			// Header first title
			String txt = m_planningDisplayGranularity.m_n;
			Color fillCol = new Color(0,0,0);
			Color outlineCol = new Color(0,0,0);
			boolean bTextIsOutlined       = false;                       
			String fontName = "TimesRoman";
			int fontStyle = Font.PLAIN;
			int fontSize = 18;
			int unitOutlineSize = 1;
			float rotationAngle = 0.0f;

			Font font = new Font(fontName, fontStyle, fontSize);
			float textHeight = RvUtilJava2D.getHeightTextLayout(g2, txt, font);
			float textWidth = RvUtilJava2D.getWidthTextLayout(g2, txt, font);          
			RvUtilJava2D.drawTextLayout(g2, txt, 
					new Points.Point2d(x0+ VERTICAL_HEARDER_LINE_POS +  (columnPos - VERTICAL_HEARDER_LINE_POS)/2 - 0.5*textWidth,
							y0+HORIZONTAL_HEARDER_LINE_POS/2 + 0.5*textHeight),
							font,
							bTextIsOutlined, fillCol, outlineCol, unitOutlineSize, rotationAngle, identity);


			// Header second title
			txt = m_planningDisplayGranularity.m_n_1;
			// m_n_1 reuses the font above and is centred between the divider and the right edge.
			textHeight = RvUtilJava2D.getHeightTextLayout(g2, txt, font);
			textWidth = RvUtilJava2D.getWidthTextLayout(g2, txt, font);          
			RvUtilJava2D.drawTextLayout(g2, txt, 
					new Points.Point2d(x0+ columnPos +  (this.getWidth() - columnPos)/2 - 0.5*textWidth,
							y0+HORIZONTAL_HEARDER_LINE_POS/2 + 0.5*textHeight),
							font,
							bTextIsOutlined, fillCol, outlineCol, unitOutlineSize, rotationAngle, identity);


		}

		// Left volet -----------------------------------------------------------------------------------------//

		{
			// Left corner block of the first header row, drawn after the columns so it covers any
			// column line or label that strays left of the grid.
			Paint fillPaintHeader      = new Color(200, 200, 200);          
			Paint hedgePaintHeader     = new Color(0, 0, 200);      
			Stroke fillStrokeHeader    = new BasicStroke(2.0f); 
			Stroke hedgeStrokeHeader   = new BasicStroke(0.0f);   
			Composite fillCompositeHeader      = null; 
			Composite hedgeCompositeHeader     = null;

			RvUtilJava2D.drawRectangle(g2,
					new Points.Point2d(x0, y0),
					VERTICAL_HEARDER_LINE_POS,
					HORIZONTAL_HEARDER_LINE_POS,
					RvAppState.DrawingStyle.FILLED_AND_HEDGE,
					fillPaintHeader, hedgePaintHeader,
					fillStrokeHeader, hedgeStrokeHeader,
					fillCompositeHeader, hedgeCompositeHeader);
		}

		{
			// Left corner block of the second header row, covering column labels that fall under
			// the left panel.
			Paint fillPaintHeader      = new Color(220, 220, 220);          
			Paint hedgePaintHeader     = null;      
			Stroke fillStrokeHeader    = null;     
			Stroke hedgeStrokeHeader   = null; 
			Composite fillCompositeHeader      = null; 
			Composite hedgeCompositeHeader     = null; 

			RvUtilJava2D.drawRectangle(g2,
					new Points.Point2d(x0, y0+HORIZONTAL_HEARDER_LINE_POS),
					VERTICAL_HEARDER_LINE_POS,
					HORIZONTAL_HEARDER_LINE_POS2- HORIZONTAL_HEARDER_LINE_POS,
					RvAppState.DrawingStyle.FILLED,
					fillPaintHeader, hedgePaintHeader,
					fillStrokeHeader, hedgeStrokeHeader,
					fillCompositeHeader, hedgeCompositeHeader);

		}
		// volet gauche masqué tant que le planning n'est pas chargé
		if(!m_module.getIsPlanningLoaded())
		{
			// The white cover hides the name section below the headers until the module reports
			// the planning as loaded.
			Paint fillPaintHeader      = new Color(255, 255, 255);          
			Paint hedgePaintHeader     = null;      
			Stroke fillStrokeHeader    = null;     
			Stroke hedgeStrokeHeader   = null; 
			Composite fillCompositeHeader      = null; 
			Composite hedgeCompositeHeader     = null; 

			RvUtilJava2D.drawRectangle(g2,
					new Points.Point2d(0, y0 + HORIZONTAL_HEARDER_LINE_POS2),
					VERTICAL_HEARDER_LINE_POS, getHeight(),
					RvAppState.DrawingStyle.FILLED,
					fillPaintHeader, hedgePaintHeader,
					fillStrokeHeader, hedgeStrokeHeader,
					fillCompositeHeader, hedgeCompositeHeader);
		}

		// visible window-------------------------------------------------------------------------
		{
			// Separators: a thin line under the first header row, a 2 px line under the second,
			// and a 2 px vertical line at the grid start.
			Paint hedgePaintVolet   = new Color(0, 0, 0);
			Stroke hedgeStrokeVolet = new BasicStroke(1.0f);
			Composite hedgeCompositeVolet = null;


			// horizontal line separator -------------------------------------------------------------------------
			RvUtilJava2D.drawLine(g2,
					new Points.Point2d(x0, y0+HORIZONTAL_HEARDER_LINE_POS),
					new Points.Point2d(x0+this.getWidth(),y0+HORIZONTAL_HEARDER_LINE_POS),
					hedgePaintVolet, hedgeStrokeVolet, hedgeCompositeVolet);

			RvUtilJava2D.drawLine(g2,
					new Points.Point2d(x0, y0+HORIZONTAL_HEARDER_LINE_POS2),
					new Points.Point2d(x0+this.getWidth() ,y0+HORIZONTAL_HEARDER_LINE_POS2),
					hedgePaintVolet, new BasicStroke(2.0f), hedgeCompositeVolet);

			// vertical line separator ----------------------
			RvUtilJava2D.drawLine(g2,
					new Points.Point2d(x0+VERTICAL_HEARDER_LINE_POS, y0),
					new Points.Point2d(x0+VERTICAL_HEARDER_LINE_POS,y0+this.getHeight()),
					hedgePaintVolet,  new BasicStroke(2.0f), hedgeCompositeVolet);
		}

		return true;
	}  

	//......................................................................................................

	protected boolean drawBackGround_Behind(Graphics2D g2, Calendar cal)
	{
		// Shades non-working columns behind the bars. At HALF_DAY that means Saturday and Sunday;
		// at HOURLY, MINUTLY and SECONDLY it means hours 0–7 and 21–23 of each column's date.
		// Other levels get no shading. Each shaded rectangle spans from the previous column
		// boundary to the current one. It always returns true.
		Hashtable map = new Hashtable();
		String fontFamily = "IMPACT";
		map.put(TextAttribute.FAMILY, fontFamily);
		map.put(TextAttribute.FOREGROUND, new Color(0, 0, 0));
		map.put(TextAttribute.SIZE, 50);

		AffineTransform identity = new AffineTransform();
		identity.setToIdentity();

		int x0 = 0;
		int y0 = 0;

		if(m_viewport != null)
		{
			x0 = m_viewport.x;
			y0 = m_viewport.y;

			// With a known viewport, the visible area is cleared before shading.
			g2.clearRect(2*x0, 2*y0, m_viewport.width, m_viewport.height);
		}

		// Header
		Paint fillPaintHeader      = new Color(200, 200, 200);          
		Stroke fillStrokeHeader    = new BasicStroke(2.0f);     
		Stroke hedgeStrokeHeader   = new BasicStroke(0.0f); 
		Composite fillCompositeHeader    = null;
		Composite hedgeCompositeHeader   = null;

		// splitting Plannings

		{

			int columnPos_less = VERTICAL_HEARDER_LINE_POS;
			int columnPos = VERTICAL_HEARDER_LINE_POS;

			for(int i = 0; i < m_planningDisplayGranularity.m_numberOfColumn + NB_COLUMN_UNDISPLAYED; i++)// HEADER COLUMN
			{
				Calendar dateForDrawColumn = getDateForDrawColumn(cal, m_planningDisplayGranularity.m_displayGranularity, i);
				columnPos = VERTICAL_HEARDER_LINE_POS + getXCoordForDate(dateForDrawColumn,
						cal,
						m_planningDisplayGranularity.m_displayGranularity,
						this.getWidth()- VERTICAL_HEARDER_LINE_POS) ;


				{
					int dayOfWeek = 0;
					if(m_planningDisplayGranularity.m_displayGranularity == DisplayGranularity.HALF_DAY )
					{
						dayOfWeek = dateForDrawColumn.get(Calendar.DAY_OF_WEEK);
						// Calendar's own constants are used, so this holds for any
						// first-day-of-week setting.
						if( dayOfWeek == Calendar.SATURDAY||
								dayOfWeek == Calendar.SUNDAY
								)
						{
							paintTimeOutOfWorkColumn(g2, cal, y0, fillPaintHeader, fillStrokeHeader, hedgeStrokeHeader, fillCompositeHeader,
									hedgeCompositeHeader, columnPos_less, columnPos, i);
						}
					}
					else
						if(m_planningDisplayGranularity.m_displayGranularity == DisplayGranularity.HOURLY )
						{
							int hour = dateForDrawColumn.get(Calendar.HOUR_OF_DAY);
							// The hour of the snapped column start decides: columns starting 0h–7h
							// or 21h–23h are shaded.
							if( (hour >=0  && hour<=7 )
									||
									(hour >= 21  && hour<=23 ))
							{
								paintTimeOutOfWorkColumn(g2, cal, y0, fillPaintHeader, fillStrokeHeader, hedgeStrokeHeader, fillCompositeHeader,
										hedgeCompositeHeader, columnPos_less, columnPos, i);

							}
						}
						else
							if(m_planningDisplayGranularity.m_displayGranularity == DisplayGranularity.MINUTLY ||
							m_planningDisplayGranularity.m_displayGranularity == DisplayGranularity.SECONDLY)
							{
								// At the minute and second levels every column usually shares one
								// hour, so the whole window is shaded or not at once.
								int hour = dateForDrawColumn.get(Calendar.HOUR_OF_DAY);
								if( (hour >=0  && hour<=7 )
										||
										(hour >= 21  && hour<=23 ))
								{
									paintTimeOutOfWorkColumn(g2, cal, y0, fillPaintHeader, fillStrokeHeader, hedgeStrokeHeader, fillCompositeHeader,
											hedgeCompositeHeader, columnPos_less, columnPos, i);
								}
							}
				}
				// Updated for every column, shaded or not, so the next rectangle starts at this
				// boundary.
				columnPos_less = columnPos;
			}


		}
		return true;
	}

	/** paint a column for weekend, or other out of work times
	 */
	private void paintTimeOutOfWorkColumn(Graphics2D g2, Calendar cal, int y0, Paint fillPaintHeader, Stroke fillStrokeHeader,
			Stroke hedgeStrokeHeader, Composite fillCompositeHeader, Composite hedgeCompositeHeader, int columnPos_less, int columnPos, int i)
	{
		// Weekend 
		Paint dayOffFillPaint      = new Color(200, 200, 200);
		// Normally the rectangle runs from the previous boundary to this one. A width of zero or
		// less means the first column's boundary is at or left of the grid start (columnPos_less
		// starts at 400). Example: boundary at 380 with the previous at 400; the rectangle then
		// starts at 400 and ends at column i+1's x.
		int columnWidth = 0;
		int columnPosForDrawDayOff = columnPos;
		// calculate the width to draw the rectangle                    
		if(columnPosForDrawDayOff - columnPos_less <= 0 )
		{
			Calendar dateForDrawNextColumn = getDateForDrawColumn(cal, m_planningDisplayGranularity.m_displayGranularity, i+1);
			int columnPos_plus = VERTICAL_HEARDER_LINE_POS + getXCoordForDate(dateForDrawNextColumn,
					cal,
					m_planningDisplayGranularity.m_displayGranularity,
					this.getWidth()- VERTICAL_HEARDER_LINE_POS) ;
			// select main column
			columnPosForDrawDayOff = VERTICAL_HEARDER_LINE_POS;
			columnWidth = columnPos_plus - VERTICAL_HEARDER_LINE_POS;

		}
		else
		{
			columnWidth = columnPosForDrawDayOff - columnPos_less;
		}
		// FILLED style with the caller's grey as fill, from the bottom of the first header row to
		// the full height.
		RvUtilJava2D.drawRectangle(g2,
				new Points.Point2d(columnPosForDrawDayOff, y0+HORIZONTAL_HEARDER_LINE_POS ),
				columnWidth,
				this.getHeight(),
				RvAppState.DrawingStyle.FILLED,
				fillPaintHeader, dayOffFillPaint,
				fillStrokeHeader, hedgeStrokeHeader,
				fillCompositeHeader, hedgeCompositeHeader);
	}

	//......................................................................................................  

	protected DisplayGranularity changeUpDisplayGranularity(DisplayGranularity displayGranularityTmp)
	{
		// The result depends only on the current level, not on the argument, which is returned
		// unchanged only in the default case. YEAR maps to itself, so this stops at the top.
		switch(m_planningDisplayGranularity.m_displayGranularity)
		{
		case SECONDLY :
			displayGranularityTmp = DisplayGranularity.MINUTLY;
			break;
		case MINUTLY:
			displayGranularityTmp = DisplayGranularity.HOURLY;
			break;
		case HOURLY :
			displayGranularityTmp = DisplayGranularity.HALF_DAY;
			break;
		case HALF_DAY:
			displayGranularityTmp = DisplayGranularity.WEEKLY;
			break;
		case WEEKLY:
			displayGranularityTmp = DisplayGranularity.MONTHLY;
			break;                    
		case MONTHLY:
			displayGranularityTmp = DisplayGranularity.YEAR;
			break;
		case YEAR:
			displayGranularityTmp = DisplayGranularity.YEAR;
			break;
		default:
			break;                    
		}  
		return displayGranularityTmp;
	}

	protected DisplayGranularity changeDownDisplayGranularity(DisplayGranularity displayGranularityTmp)
	{
		// Mirror of changeUpDisplayGranularity: one level finer, with SECONDLY mapping to itself
		// as the floor.
		switch(m_planningDisplayGranularity.m_displayGranularity)
		{
		case SECONDLY:
			displayGranularityTmp = DisplayGranularity.SECONDLY;
			break;
		case MINUTLY:
			displayGranularityTmp = DisplayGranularity.SECONDLY;
			break;
		case HOURLY:
			displayGranularityTmp = DisplayGranularity.MINUTLY;
			break;
		case HALF_DAY:
			displayGranularityTmp = DisplayGranularity.HOURLY;
			break;
		case WEEKLY :
			displayGranularityTmp = DisplayGranularity.HALF_DAY;
			break;
		case MONTHLY:
			displayGranularityTmp = DisplayGranularity.WEEKLY;
			break;
		case YEAR:
			displayGranularityTmp = DisplayGranularity.MONTHLY;
			break;
		default:
			break;                    
		}  
		return displayGranularityTmp;
	}

	protected Calendar getCurrentDate(Calendar date, DisplayGranularity displayGranularity, int currentColumn)
	{
		// Copies date and shifts only the field matching the level by currentColumn, keeping every
		// lower field. Calendar's lenient normalisation carries overflow: HOURLY at 22h with +3
		// gives 1h the next day. The milliseconds of the moment getInstance ran stay in the
		// result, so it is exact only to the second.
		Calendar cloneDate = Calendar.getInstance(); // must be fill with the input calendar "date"

		switch(displayGranularity)
		{
		case SECONDLY:
			cloneDate.set(
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH),
					date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY),
					date.get(Calendar.MINUTE),                    
					date.get(Calendar.SECOND)
					+ currentColumn);                
			break;
		case MINUTLY:
			cloneDate.set(
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH),
					date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY), 
					date.get(Calendar.MINUTE)
					+ currentColumn,
					date.get(Calendar.SECOND));                
			break;
		case HOURLY:
			cloneDate.set(
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH),
					date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY) 
					+ currentColumn, 
					date.get(Calendar.MINUTE),                    
					date.get(Calendar.SECOND));
			break;
		case HALF_DAY:
			cloneDate.set(
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH),
					date.get(Calendar.DAY_OF_MONTH) 
					+ currentColumn,
					date.get(Calendar.HOUR_OF_DAY), 
					date.get(Calendar.MINUTE),                    
					date.get(Calendar.SECOND));
			break;                    
		// Weeks are shifted as 7-day steps on the day of month.
		case WEEKLY:
			// ATTENTION AU WEEK END ! SURTOUT LE DIMANCHE !
			cloneDate.set(
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH),
					date.get(Calendar.DAY_OF_MONTH) 
					+ NB_DAYS_IN_WEEK*currentColumn,
					date.get(Calendar.HOUR_OF_DAY), 
					date.get(Calendar.MINUTE),                    
					date.get(Calendar.SECOND));            
			break;
		case MONTHLY:
			// ATTENTION AU WEEK END ! SURTOUT LE DIMANCHE !
			cloneDate.set(
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH) 
					+ currentColumn,
					date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY), 
					date.get(Calendar.MINUTE),                    
					date.get(Calendar.SECOND));            
			break;                    
		case YEAR:
			// ATTENTION AU WEEK END ! SURTOUT LE DIMANCHE !
			cloneDate.set(
					date.get(Calendar.YEAR) 
					+ currentColumn,
					date.get(Calendar.MONTH),
					date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY), 
					date.get(Calendar.MINUTE),                    
					date.get(Calendar.SECOND));            
			break;                            
		default:                    
			return null;          
		}
		return cloneDate;
	}

	/**
	 * Like getCurrentDate but snaps to the start of the unit, clearing the lower fields: whole
	 * minute, hour, midnight, Monday midnight, the 1st of the month or 1 January. Levels outside
	 * the switch return null.
	 */
	public Calendar getDateForDrawColumn(Calendar date, DisplayGranularity displayGranularity, int currentColumn)
	{
		Calendar cloneDate = Calendar.getInstance(); // must be fill with the input calendar "date"

		switch(displayGranularity)
		{
		case SECONDLY:
			cloneDate.set(
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH),
					date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY), 
					date.get(Calendar.MINUTE),                    
					date.get(Calendar.SECOND)
					+ currentColumn);
			break;
		case MINUTLY:
			cloneDate.set(
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH),
					date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY), 
					date.get(Calendar.MINUTE)
					+ currentColumn,
					0);
			break;
		case HOURLY:    
			cloneDate.set(
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH),
					date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY) 
					+ currentColumn, 
					0, 0);                
			break;
		case HALF_DAY:    
			cloneDate. set(
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH),
					date.get(Calendar.DAY_OF_MONTH) 
					+ currentColumn,
					0, 0, 0);
			break;                    
		case WEEKLY:
		{
			// ATTENTION AU WEEK END ! SURTOUT LE DIMANCHE !
			int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
			// Days to step back to Monday: Sunday (1) gives 6, Monday (2) gives 0, Wednesday (4)
			// gives 2, Saturday (7) gives 5.
			int sub = dayOfWeek==Calendar.SUNDAY?6:dayOfWeek - 2; // reculer d'un certain nombre de journée pour etre sur le lundi de la semaine en cours.
			cloneDate.set(
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH),
					date.get(Calendar.DAY_OF_MONTH) 
					- sub
					+ NB_DAYS_IN_WEEK*currentColumn,
					0, 0, 0);
			break;
		}    
		case MONTHLY:
			cloneDate.set(
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH) 
					+ currentColumn,
					1,
					0, 0, 0);            
			break;  
		case YEAR:     
			cloneDate.set(
					date.get(Calendar.YEAR) 
					+ currentColumn,
					0,
					1,
					0, 0, 0);            
			break;                                
		default:                    
			return null;         
		}
		return cloneDate;
	}     

	/**
	 * Public variant used for header boundaries. It aligns like
	 * getDateForDrawColumn, except at WEEKLY and YEAR, where it ignores currentColumn and returns
	 * the next Monday or the next first of January.
	 */
	public Calendar getCurrentDate2(Calendar date, DisplayGranularity displayGranularity, int currentColumn)
	{
		Calendar cloneDate = Calendar.getInstance();

		switch(displayGranularity)
		{
		case SECONDLY:
			cloneDate.set(
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH),
					date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY),
					date.get(Calendar.MINUTE),                    
					date.get(Calendar.SECOND)
					+ currentColumn);                
			break;
		case MINUTLY:
			cloneDate.set(
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH),
					date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY), 
					date.get(Calendar.MINUTE)
					+ currentColumn,
					0);
			break;
		case HOURLY:    
			cloneDate.set(
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH),
					date.get(Calendar.DAY_OF_MONTH),
					date.get(Calendar.HOUR_OF_DAY) 
					+ currentColumn, 
					0, 0);                
			break;
		case HALF_DAY:
			cloneDate.set(
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH),
					date.get(Calendar.DAY_OF_MONTH) 
					+ currentColumn,
					0, 0, 0);
			break;                    
		// At WEEKLY the column argument is ignored and the next Monday is returned: Wednesday (4)
		// gives 9-4 = 5 days ahead, Saturday gives 2, and Monday gives 7 (a full week, never the
		// same day). Sunday is set to 1 because 9-1 would give 8.
		case WEEKLY:
		{
			// lundi suivant
			int add = 9 - date.get(Calendar.DAY_OF_WEEK);
			if(date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			{
				add = 1;
			}
			cloneDate.set(
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH),
					date.get(Calendar.DAY_OF_MONTH) 
					+ add,
					0, 0, 0);            
			break;
		}    
		case MONTHLY:
			cloneDate.set(
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH) 
					+ currentColumn,
					1,
					0, 0, 0);            
			break;  
		case YEAR:
		{
			// premier jour de l'année suivante
			int addMonth = 12 - date.get(Calendar.MONTH);  
			cloneDate.set(
					date.get(Calendar.YEAR),
					date.get(Calendar.MONTH) 
					+ addMonth,
					1,
					0, 0, 0);           
			break;  
		}                                        
		default:                    
			return null;         
		}
		return cloneDate;
	}            

	/**
	 * Shifts cal in place by currentColumn units of the given level, letting Calendar normalise
	 * overflow, then repaints. Example: MONTHLY with November (10) and +3 gives 13, so February of
	 * the next year. YEAR and other levels leave the date unchanged.
	 */
	protected void setDate(Calendar cal, DisplayGranularity displayGranularity, int currentColumn)
	{
		// ATTENTION AU WEEK END ! SURTOUT LE DIMANCHE !
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);                    
		int second = cal.get(Calendar.SECOND);

		switch(displayGranularity)
		{
		case SECONDLY:
			second += currentColumn;
			break;
		case MINUTLY:
			minute += currentColumn;
			break;
		case HOURLY :
			hour += currentColumn;
			break;
		case HALF_DAY:
			day += currentColumn;
			break;
		case WEEKLY :
			day += NB_DAYS_IN_WEEK*currentColumn;
			break;
		case MONTHLY:
			month += currentColumn;
			break;
		default:
			break;                    
		}  

		cal.set(year, month, day, hour, minute, second);
		repaint();
	}

	//......................................................................................................                

	protected int getPlanningFullHeight()
	{
		// Two header rows (80 px), plus for each counted business node 40 px and 30 px per child
		// task. When display-all is on every node counts; otherwise only nodes marked as My4D
		// data. Example: two counted nodes with 3 and 0 children give 80+40+90+40 = 250. It
		// returns 80 when there is no planning, and needs m_module to be set.
		int fullHeight = 0;
		fullHeight += HEADER_LINE_SIZE_1; 
		fullHeight += HEADER_LINE_SIZE_2; 

		RvMy4DPlanning planning = m_module.getMy4DPlanning();
		if(planning == null)
		{
			return fullHeight;
		}      

		List<RvMy4DBusinessNode> businessList = planning.getBusinessList();
		for(RvMy4DBusinessNode businessNode : businessList)
		{
			if((!planning.getDislayAllTaskStatus() && businessNode.getIsMy4Data())
			   ||
			   (planning.getDislayAllTaskStatus()))
			{
				fullHeight += BUSINESS_LINE_SIZE;
				ArrayList<My4DTask> activities = businessNode.getChildren();
				fullHeight += (activities!=null)?(activities.size() * ACTIVITY_LINE_SIZE):0;
			}
		}
		return fullHeight;
	}

	/**
	 * Label number for column i: m_columnStart + i, wrapped by the level's cycle. Example: HOURLY
	 * starting at 22 with i = 3 gives 25 % 24 = 1. HALF_DAY subtracts 7 once, so Thursday (5) + 4
	 * = 9 gives 2, Monday. WEEKLY shows a 0 remainder as 52, and week 50 + 3 gives 1. MONTHLY
	 * returns a 0–11 index for getMonth.
	 */
	protected int getColumnTextInt(int currentColumn)
	{    
		int columnTextInt = 0;
		switch(m_planningDisplayGranularity.m_displayGranularity)
		{
		case SECONDLY:
			return (m_planningDisplayGranularity.m_columnStart + currentColumn)%NB_SECONDS_IN_A_MINUTE;
		case MINUTLY:
			return (m_planningDisplayGranularity.m_columnStart + currentColumn)%NB_MINUTES_IN_AN_HOUR;
		case HOURLY :
			return (m_planningDisplayGranularity.m_columnStart + currentColumn)%NB_HOUR_IN_DAY;
		case HALF_DAY:
			columnTextInt = m_planningDisplayGranularity.m_columnStart + currentColumn;
			if(columnTextInt > 7)
			{
				columnTextInt -= 7;
			}
			return (columnTextInt);

		case WEEKLY :
			columnTextInt = (m_planningDisplayGranularity.m_columnStart + currentColumn)%NB_WEEKS_IN_YEAR;
			return (columnTextInt==0?52:columnTextInt);
		case MONTHLY:
			return (m_planningDisplayGranularity.m_columnStart + currentColumn)%NB_MONTH_IN_YEAR;
		default:
			return -1;        
		}                    

	}    

	/**
	 * Adds the unit suffix for the finer levels and maps HALF_DAY and MONTHLY values to French day
	 * and month names. YEAR and unknown levels give an empty label.
	 */
	protected String getColumnText(int myTextInt)
	{
		String text = "";
		switch(m_planningDisplayGranularity.m_displayGranularity)
		{
		case SECONDLY:
			return  text += myTextInt+"s";
		case MINUTLY:
			return  text += myTextInt+"min";
		case HOURLY :
			return  text += myTextInt+"h";

		case HALF_DAY:
			return getDay(myTextInt);
		case WEEKLY :
			return text += "Semaine "+myTextInt;
		case MONTHLY:
			return getMonth(myTextInt);
		case YEAR:
			break;
		default:
			break;        
		}
		return "";
	}

	/**
	 * Uses Calendar's DAY_OF_WEEK numbering (1 = Sunday ... 7 = Saturday); 2 to 6 match MONDAY to
	 * FRIDAY. Any other value gives "Error".
	 */
	protected String getDay(int dayOfWeek)
	{
		String day = "Error";
		if(dayOfWeek == 2)
		{
			return "Lundi";
		}
		else if (dayOfWeek == 3)
		{
			return "Mardi";
		}
		else if (dayOfWeek == 4)
		{
			return "Mercredi";
		}        
		else if (dayOfWeek == 5)
		{
			return "Jeudi";
		}
		else if (dayOfWeek == 6)
		{
			return "Vendredi";
		}
		else if (dayOfWeek == Calendar.SATURDAY)
		{
			return "Samedi";
		}
		else if (dayOfWeek == Calendar.SUNDAY)
		{
			return "Dimanche";
		}                        
		return day;
	} 

	/**
	 * Zero-based month index, as returned by Calendar.MONTH. Values outside 0–11 give "Error".
	 */
	protected String getMonth(int monthInt)
	{
		String month = "Error";

		if(monthInt == 0)
		{
			return "Jan";
		}
		else if (monthInt == 1)
		{
			return "Fev";
		}
		else if (monthInt == 2)
		{
			return "Mar";
		}
		else if (monthInt == 3)
		{
			return "Avr";
		}
		else if (monthInt == 4)
		{
			return "Mai";
		}
		else if (monthInt == 5)
		{
			return "Juin";
		}
		else if (monthInt == 6)
		{
			return "Juil";
		}
		else if (monthInt == 7)
		{
			return "Aout";
		}
		else if (monthInt == 8)
		{
			return "Sept";
		}
		else if (monthInt == 9)
		{
			return "Oct";
		}
		else if (monthInt == 10)
		{
			return "Nov";
		}
		else if (monthInt == 11)
		{
			return "Dec";
		}      
		return month;          
	}

	/**
	 * These are never registered for this panel; resizing is handled by the anonymous listener
	 * added in the constructor.
	 */
	@Override
	public void componentHidden(ComponentEvent e)
	{

	}

	@Override
	public void componentMoved(ComponentEvent e)
	{

	}

	@Override
	public void componentResized(ComponentEvent e)
	{

	}

	@Override
	public void componentShown(ComponentEvent e)
	{

	}

	/////////////////////////
	@Override
	public void keyPressed(KeyEvent e)
	{
		// The Ctrl state for zooming is recorded by consumeKeyEvent; this handler only repaints.
		int keyCode = e.getKeyCode();

		repaint();
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		int keyCode = e.getKeyCode();
		repaint();
	}

	@Override
	public void keyTyped(KeyEvent e)
	{

	}

	/////////////////////////

	@Override
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		// Without an armed Ctrl, the event is re-targeted to the scroll pane so the wheel scrolls
		// vertically as usual.
		if(keyPressed != KeyEvent.VK_CONTROL )
		{
			// redirect to scrollPane
			e.setSource(m_scrollPane);
			m_scrollPane.dispatchEvent(e);
		}
		else
		{
			// Ctrl + molette : changement de granularité
			DisplayGranularity bforeGranularity = m_planningDisplayGranularity.m_displayGranularity;


			// A negative rotation (wheel up) zooms out one level and a positive one zooms in one
			// level. Each event moves a single level whatever the notch count. YEAR is skipped, so
			// MONTHLY is the widest view and SECONDLY the finest.
			int notches = e.getWheelRotation();
			String message = "";
			if (notches < 0)
			{
				message = "Mouse wheel moved UP "
						+ -notches + " notch(es)";
				DisplayGranularity displayGranularity = changeUpDisplayGranularity(m_planningDisplayGranularity.m_displayGranularity);
				// zapper le niveau d'année
				if(DisplayGranularity.YEAR == displayGranularity)
				{
					displayGranularity = DisplayGranularity.MONTHLY;
				}

				m_planningDisplayGranularity.m_displayGranularity = displayGranularity;
			}
			else
			{
				message = "Mouse wheel moved DOWN "
						+ (notches) + " notch(es)";
				DisplayGranularity displayGranularity = changeDownDisplayGranularity(m_planningDisplayGranularity.m_displayGranularity);
				m_planningDisplayGranularity.m_displayGranularity = displayGranularity;
			}   



			// Refilled before centring so m_numberOfColumn matches the new level.
			fillPlanningDisplayGranularity();           

			// recentre sur la dernière tâche sélectionnée, sinon garde le milieu de la vue
			My4DTask task = m_selectionContext.m_selectedTask;
			// A live selection updates the remembered task; otherwise the remembered task from an
			// earlier selection is used.
			if(task != null)
			{
				lastTaskSelected= task;
			}

			if(lastTaskSelected != null)
			{
				// Centres on the task's start without snapping: HOURLY with 12 columns and a start
				// at 10:30 puts the grid start at 4:30.
				m_cal.setTime(lastTaskSelected.getStartDate().getTime());

				Calendar cal = getCurrentDate(m_cal,
						m_planningDisplayGranularity.m_displayGranularity,
						- m_planningDisplayGranularity.m_numberOfColumn/2);

				m_cal.setTime(cal.getTime());

			}
			else
			{
				// With no task, the middle of the view is kept. Both calls give the time at the
				// grid's right edge, that is the full span, for the old and new level. The start
				// moves back by half the span change. Example: HOURLY (12 h) to HALF_DAY (168 h)
				// gives delta 156 h, so the start moves 78 h earlier and start+6 h stays in the
				// middle.
				Calendar dateEndBeforeWheelMoved = getDateForXCoord(this.getWidth() - VERTICAL_HEARDER_LINE_POS,
						m_cal,
						bforeGranularity,
						this.getWidth()) ;
				Calendar dateEndAfterWheelMoved = getDateForXCoord(this.getWidth() - VERTICAL_HEARDER_LINE_POS,
						m_cal,
						m_planningDisplayGranularity.m_displayGranularity,
						this.getWidth()) ;                        

				long beforeDelta = dateEndBeforeWheelMoved.getTimeInMillis() - m_cal.getTimeInMillis();
				long afterDelta  = dateEndAfterWheelMoved.getTimeInMillis()  - m_cal.getTimeInMillis();

				long delta = afterDelta - beforeDelta;
				long halfDelta = delta / 2;

				// Half delta
				m_cal.setTimeInMillis(m_cal.getTimeInMillis() - halfDelta);
			}

			repaint();         
			// Disarms zooming, so the next wheel event scrolls unless Ctrl is reported again.
			keyPressed = -1;           
		}
	}

	private static boolean updateList()
	{
		return true;
	}

	// Manage hovered elements --------------------------

	public void manageHoveredElements(Point mousePosition, Point mousePositionScreen)
	{
		// priorité : coactivités, tâche, businessNode
		IRvPopupProvider content = null;
		// Popup priority: hovered coactivities, then the hovered activity node, then the business
		// node. Coactivities get a new provider object on every call, so their popup is rebuilt on
		// each move, while node popups are reused through the identity check in showPopupContent.
		if(m_selectionContext.m_hoveredCoactivities != null)
		{
			content = new IRvPopupProvider()
			{
				@Override
				public String getPopupDescription()
				{
					String content = "<HTML>";
					content +=   "  <BODY>";
					for(RvMy4DCoActivityElement coactivity: m_selectionContext.m_hoveredCoactivities)
					{
						content += coactivity.getPopupDescription();
						content += "<p></p>";
					}

					return content;
				}
			};

		}
		else if(m_selectionContext.m_hoveredActivityNode != null)
		{
			content = m_selectionContext.m_hoveredActivityNode;
		}
		else if(m_selectionContext.m_hoveredBusinessNode != null)
		{
			content = m_selectionContext.m_hoveredBusinessNode;
		}

		if(content != null)
		{
			showPopupContent(mousePosition, content);
		}
		else
		{
			// Nothing hovered: the tooltip is hidden, passing the pointer's screen coordinates.
			hidePopupContent(mousePositionScreen.x, mousePositionScreen.y);
		}

		// Repainting lets the hover state just computed show in the drawing.
		repaint();         
	}

	/////////////////////////////////

	@Override
	public void mouseMoved(MouseEvent e)
	{
		// Each move clears the context and runs a hit-test pass with no graphics, then shows or
		// hides the popup for whatever was found.
		Point mousePosition = e.getPoint();
		Point onScreen = e.getLocationOnScreen();

		m_selectionContext.clear();

		drawSelectMyPlanning(false, mousePosition, null, this.selectionContext());

		manageHoveredElements(mousePosition, onScreen);
	}

	public void showPopupContent(Point mousePosition, IRvPopupProvider contentProvider)
	{
		// Rebuilds and shows the popup only when the provider differs from the one already shown;
		// the description is wrapped in HTML and BODY tags.
		if(contentProvider != m_lastPopupContent)
		{            
			m_lastPopupContent = contentProvider;
			// Create html content
			String title = null;
			String content = "<HTML>";
			content +=   "  <BODY>";
			if(title != null)
			{
				content += "<H2><font color=\"black\">" + title + "</H2></font>";
			}
			content += contentProvider.getPopupDescription();
			content +=   "  </BODY>";
			content += "</HTML>";

			showPopupContent(mousePosition, new RvNonTranslation(content));
		}
	}


	private void showPopupContent(Point mousePosition, @Nullable RvTranslation tr)
	{
		if(tr == null)
		{
			// A null translation hides the popup instead of showing an empty one.
			hidePopupContent(Float.MAX_VALUE, Float.MIN_VALUE);
		}
		else
		{

			// Generate the component
			RvPopupContent popupContent = new RvPopupContent().setTooltip(true);
			// Shown as a tooltip-style popup at the pointer, in this component's coordinates.
			popupContent.addContent(null, tr);

			// Show popup
			Popups.show(popupContent, this, mousePosition.x, mousePosition.y);
		}
	}


	//..............................................................................................

	public void hidePopupContent(float x, float y)
	{
		// Clearing the cached provider makes the next hover show its popup again.
		m_lastPopupContent = null;
		RvPanel.hideTipPopUp(x, y);
	}


	@Override
	public void mouseClicked(MouseEvent e)
	{
		Point mousePosition = e.getPoint();
		System.out.println("mouseClicked: " + mousePosition);
		RvPanelTaskPlanning thisPanel = this;

		switch(e.getButton())
		{
		case MouseEvent.BUTTON1: // Left button
		{

			// A left click clears the context, records the action, button and click count, then
			// lets the hit-test pass set the hovered and selected elements.
			m_selectionContext.clear();
			m_selectionContext.m_mouseActionType         = MouseEvent.MOUSE_CLICKED;
			m_selectionContext.m_mouseButton             = e.getButton();
			m_selectionContext.m_nbClick                 = e.getClickCount();

			drawSelectMyPlanning(false, mousePosition, null, this.selectionContext());

			// An editable task (My4D data) selected by clicking on it has its dates snapshotted,
			// so a following drag starts from them.
			if(m_selectionContext.m_selectedTask        != null &&
					m_selectionContext.m_selectedTask    == m_selectionContext.m_hoveredActivityNode &&
					m_selectionContext.m_selectedTask.getIsMy4Data())
			{
				// edition value
				m_editStartDate.setTime(m_selectionContext.m_selectedTask.getStartDate().getTime());
				m_editEndDate.setTime(m_selectionContext.m_selectedTask.getEndDate().getTime());
			}

			// Double-clicking a selected task centres the view on its start, snapped to a column
			// boundary.
			if(m_selectionContext.m_selectedTask != null &&
					m_selectionContext.m_nbClick == 2)
			{
				// double clic : centre la vue sur la tâche
				m_cal.setTime(m_selectionContext.m_selectedTask.getStartDate().getTime());

				Calendar cal = getDateForDrawColumn(m_cal,
						m_planningDisplayGranularity.m_displayGranularity,
						- m_planningDisplayGranularity.m_numberOfColumn/2);
				m_cal.setTime(cal.getTime());

			}

			// A selection that is not the activity under the pointer is dropped.
			if(m_selectionContext.m_selectedTask != m_selectionContext.m_hoveredActivityNode)
			{
				m_selectionContext.m_selectedTask = null;
			}

			// Double-clicking empty space forgets the remembered task and centres on the clicked
			// time. Example: HOURLY on a 1200 px panel, clicking x = 600 gives grid x 200, that is
			// 3 h after the start; the grid then starts 6 h before that.
			if(m_selectionContext.m_hoveredActivityNode == null &&
					m_selectionContext.m_hoveredBusinessNode == null)
			{
				m_selectionContext.m_selectedTask = null;

				if(m_selectionContext.m_nbClick == 2)
				{
					lastTaskSelected = null;
					// rescale on the time displayed.
					Calendar dateClicked = getDateForXCoord(mousePosition.x - VERTICAL_HEARDER_LINE_POS,
							m_cal,
							m_planningDisplayGranularity.m_displayGranularity,
							this.getWidth());

					// balance on the calendar
					m_cal.setTime(dateClicked.getTime());
					Calendar cal = this.getCurrentDate(m_cal,
							m_planningDisplayGranularity.m_displayGranularity,
							- m_planningDisplayGranularity.m_numberOfColumn/2);

					m_cal.setTime(cal.getTime());

				}
			}

			repaint();        

			break;
		}

		case MouseEvent.BUTTON3: // Right button
		{

			// A right click runs the same hit-test pass. A context menu opens for an editable task
			// under the pointer; any other task under the pointer gets an information dialog
			// instead.
			m_selectionContext.clear();
			m_selectionContext.m_mouseActionType         = MouseEvent.MOUSE_CLICKED;
			m_selectionContext.m_mouseButton             = e.getButton();
			m_selectionContext.m_mouseButton             = e.getClickCount();

			drawSelectMyPlanning(false, mousePosition, null, m_selectionContext);

			if(m_selectionContext.m_selectedTask != null &&
					m_selectionContext.m_selectedTask == m_selectionContext.m_hoveredActivityNode)
			{
				if(m_selectionContext.m_selectedTask.getIsMy4Data())
				{
					RvContextMenuEvent ev = new RvContextMenuEvent(m_selectionContext.m_selectedTask, e, thisPanel );
					ev.showPopupMenu();
				}
				else
				{
					JOptionPane m_popupMenu = new JOptionPane();
					JOptionPane.showMessageDialog(thisPanel.getModule(),
							"Tâche ne pouvant pas être modifiée",                                    
							"Information",
							JOptionPane.INFORMATION_MESSAGE); 
				}

			}
		}
		default:
			break;
		}
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		// While the pointer is over the panel it is pushed as a keyboard consumer, so
		// consumeKeyEvent sees Ctrl. Leaving removes it.
		m_module.getAppState().pushConsumer(this);
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		m_module.getAppState().removeConsumer(this);
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		// The press point, a copy of m_cal and the button are stored; both drag editing and
		// panning measure from them.
		int x = e.getX();
		int y = e.getY();
		mousePt_WhenMouseWasPressed.x = x;
		mousePt_WhenMouseWasPressed.y = y;

		cal_WhenMouseWasPressed = Calendar.getInstance();
		cal_WhenMouseWasPressed.setTime(m_cal.getTime());
		m_buttonDown = e.getButton();
	}


	@Override
	public void mouseDragged(MouseEvent e)
	{
		// ATTENTION CES ITERATIONS ENTRAINE DES ACTION EN BOUCLE TANT QUE LE MOUSE BUTTON 1 EST APPUYEE.
		// BIEN JOUER AVEC LA SENSIBILITE DE dx
		int dx = (int) (e.getX() - mousePt_WhenMouseWasPressed.x);
		int dy = (int) (e.getY() - mousePt_WhenMouseWasPressed.y);

		RvPanelTaskPlanning thisPanel = this;

		String actionToPerform = "";
		// The action is chosen from the selection. An editable selected task under the pointer is
		// moved when the press was within 2 px of its start or end edge, or between them.
		// Otherwise, including a press outside the bar, the planning is panned.
		My4DTask selectedTask = m_selectionContext.m_selectedTask;

		// Placeholders for when nothing is selected, so the bound arithmetic below still has
		// values. With a selection they hold whatever the task's getters return.
		Calendar startDate                 = Calendar.getInstance();
		Calendar endDate                   = Calendar.getInstance();
		Calendar earliestStartDate         = Calendar.getInstance();
		Calendar earliestEndDate           = Calendar.getInstance();
		Calendar latestStartDate           = Calendar.getInstance();
		Calendar latestEndDate             = Calendar.getInstance();

		if(m_selectionContext.m_selectedTask != null)
		{
			startDate         = m_selectionContext.m_selectedTask.getStartDate();
			endDate				   = m_selectionContext.m_selectedTask.getEndDate();
			earliestStartDate = m_selectionContext.m_selectedTask.getEarliestStartDate();
			earliestEndDate   = m_selectionContext.m_selectedTask.getEarliestEndDate();
			latestStartDate   = m_selectionContext.m_selectedTask.getLatestStartDate();
			latestEndDate     = m_selectionContext.m_selectedTask.getLatestEndDate();
		}
		if(selectedTask             != null &&
				m_selectionContext.m_selectedTask        == m_selectionContext.m_hoveredActivityNode )
		{
			if(m_selectionContext.m_selectedTask.getIsMy4Data())
			{
				int startDatePos = getXCoordForDate(m_editStartDate,
						m_cal,
						m_planningDisplayGranularity.m_displayGranularity,
						this.getWidth() - VERTICAL_HEARDER_LINE_POS) ;
				int endDatePos = getXCoordForDate(m_editEndDate,
						m_cal,
						m_planningDisplayGranularity.m_displayGranularity,
						this.getWidth() - VERTICAL_HEARDER_LINE_POS) ;

				int tolerance = 2;

				// The press x is turned into a grid offset so it can be compared with the edge
				// positions, which are grid offsets too.
				int mousepos = (int)mousePt_WhenMouseWasPressed.x - VERTICAL_HEARDER_LINE_POS;
				if(mousepos >= startDatePos- tolerance &&
						mousepos <= startDatePos + tolerance)
				{
					System.out.println("drag begin");
					actionToPerform = "EDIT TASK - Move Task";
				}
				else if(mousepos >= endDatePos - tolerance &&
						mousepos <= endDatePos + tolerance)
				{
					System.out.println("drag end");
					actionToPerform = "EDIT TASK - Move Task";

				}
				else if (mousepos >  startDatePos + tolerance &&
						mousepos <  endDatePos - tolerance)
				{
					System.out.println("drag center");
					actionToPerform = "EDIT TASK - Move Task";
				}
			}
			else
			{
				JOptionPane m_popupMenu = new JOptionPane();
				JOptionPane.showMessageDialog(thisPanel.getModule(),
						"Tâche ne pouvant pas être modifiée",                                    
						"Information",
						JOptionPane.INFORMATION_MESSAGE); 
			}
		}
		else
		{
			actionToPerform = "MOVE PLANNING";
		}

		// Calcul des différences et subdifférences.
		long diff = 0L;
		long duration = 0L;


		// Both positions go through the same conversion, so diff depends only on the horizontal
		// drag distance. Example: HOURLY with an 800 px grid and a 100 px drag gives 100*43200/800
		// = 5400 s, so diff = 5,400,000 ms.
		if(m_selectionContext.m_selectedTask != null)
		{
			Calendar dateOfTheStartEditionPosition = getDateForXCoord(mousePt_WhenMouseWasPressed.x,
					m_cal,
					m_planningDisplayGranularity.m_displayGranularity,
					this.getWidth()) ;

			Calendar dateOfTheCurrentEditionPosition = getDateForXCoord(e.getX(),
					m_cal,
					m_planningDisplayGranularity.m_displayGranularity,
					this.getWidth()) ;
			diff = dateOfTheCurrentEditionPosition.getTimeInMillis() - dateOfTheStartEditionPosition.getTimeInMillis();
			duration = m_selectionContext.m_selectedTask.getDurationMillisecond();
		}

		// The shift is clamped so the moved task keeps within its bounds: at least earliestStart -
		// editStart, at most the smaller of latestStart - editStart and latestEnd - (editStart +
		// duration). Example: start 10:00, 2 h long, earliest start 9:00, latest start 12:00,
		// latest end 13:00; a +1.5 h drag gives +1 h, and a -3 h drag gives -1 h.
		long lSminusS  = latestStartDate.getTimeInMillis()   - m_editStartDate.getTimeInMillis();
		long lEminusE  = latestEndDate.getTimeInMillis()     - (m_editStartDate.getTimeInMillis() + duration);
		long eSminusS  = earliestStartDate.getTimeInMillis() - m_editStartDate.getTimeInMillis() ;
		long diffAllowed = Math.min(Math.max(diff, eSminusS), Math.min(lSminusS, lEminusE));



		switch(actionToPerform)
		{
		case "EDIT TASK - Move Task":
			// Start comes from the snapshot plus the clamped shift, and end keeps the task's
			// duration. The task is marked dirty and the planning is notified; the return skips
			// the repaint at the end.
			startDate.setTimeInMillis(        m_editStartDate.getTimeInMillis()   + diffAllowed );
			endDate.setTimeInMillis(startDate.getTimeInMillis() + duration   );


			selectedTask.setDirty(true);
			m_module.getMy4DPlanning().acknowledgeActivityModified((RvMy4DActivityNode)selectedTask);
			return;


		// Moves only the start, keeping it at least 20 ms before the end, and recomputes the
		// duration from the new start and end.
		case "EDIT TASK - Move Begin":
			// ajust end or start according to drag location.
			{
				// Chronologie respectée
				if(m_editStartDate.getTimeInMillis() + diff >= endDate.getTimeInMillis())
				{
					startDate.setTimeInMillis( endDate.getTimeInMillis() - 20);
				}
				else
				{
					startDate.setTimeInMillis( m_editStartDate.getTimeInMillis() + diff);
				}

				selectedTask.setDurationMillisecond( endDate.getTimeInMillis() - startDate.getTimeInMillis());
			}

			selectedTask.setDirty(true);
			m_module.getMy4DPlanning().acknowledgeActivityModified((RvMy4DActivityNode)selectedTask);
			return;

		// Moves only the end, keeping it at least 20 ms after the start, and recomputes the
		// duration.
		case "EDIT TASK - Move End":
			// ajust end or start according to drag location.
		{
			// Chronologie respectée
			if(m_editEndDate.getTimeInMillis() + diff <= startDate.getTimeInMillis())
			{
				endDate.setTimeInMillis( startDate.getTimeInMillis() + 20);
			}
			else
			{
				endDate.setTimeInMillis( m_editEndDate.getTimeInMillis() + diff);
			}

			selectedTask.setDurationMillisecond( endDate.getTimeInMillis() - startDate.getTimeInMillis());
		}

		selectedTask.setDirty(true);
		m_module.getMy4DPlanning().acknowledgeActivityModified((RvMy4DActivityNode)selectedTask);
		return;

		default:
        // Panning only happens with the left button held.
        if (m_buttonDown == MouseEvent.BUTTON1 ) // Left button
		{

			// déplacement du planning par unités entières
			int unitWidth = m_planningDisplayGranularity.m_displayGranularity.getUnitWidthAt(cal_WhenMouseWasPressed, this.getWidth() - VERTICAL_HEARDER_LINE_POS);
			int nbUnitsIncrement = dx / unitWidth;

			RvMy4DPlanning my4DPlanning = m_module != null ?  m_module.getMy4DPlanning() : null;
			if (my4DPlanning != null)
			{
				m_cal.setTime(cal_WhenMouseWasPressed.getTime());
				setDate(m_cal, m_planningDisplayGranularity.m_displayGranularity, -nbUnitsIncrement);
			}
        }


			break;
		}

		repaint();         
	}

	/**
	 * The day is not padded and the month is padded to two digits, giving forms like 5/03/yyyy.
	 */
	protected String getPanelStartDateString()
	{
		int month,hour,year, date;

		month = m_cal.get(Calendar.MONTH) + 1;
		hour = m_cal.get(Calendar.HOUR_OF_DAY);
		year = m_cal.get(Calendar.YEAR);
		date = m_cal.get(Calendar.DAY_OF_MONTH);
		String dateString = date+"/"+(month<10?"0":"")+month+"/"+year;

		return dateString;
	}


	/**
	 * The hour of day 0–23, without padding.
	 */
	protected String getPanelStartHourString()
	{
		int hour;

		hour = m_cal.get(Calendar.HOUR_OF_DAY);

		return String.valueOf(hour);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		Points.Point2d mousePosition = new Points.Point2d(e.getX(), e.getY());

		switch(e.getButton())
		{

		case MouseEvent.BUTTON1: // Left button
		{

			// After a left release the selected editable task's current dates become the new
			// snapshot, so the next drag continues from where this one left the task.
			m_selectionContext.clear();
			m_selectionContext.m_mouseButton         = e.getButton();

			if(m_selectionContext.m_selectedTask != null &&
					m_selectionContext.m_selectedTask.getIsMy4Data())
			{
				// save value
				m_editStartDate.setTime(m_selectionContext.m_selectedTask.getStartDate().getTime());
				m_editEndDate.setTime(m_selectionContext.m_selectedTask.getEndDate().getTime());
				mousePt_WhenMouseWasPressedInEditMode  = mousePosition;
			}
			repaint();        
			break;
		}

		case MouseEvent.BUTTON3: // Right button
			break;
		}


	}

	//  Boutons

	private static JButton createButton(String title, String tooltip, ActionListener action)
	{
		// Builds a button with a tooltip and one action listener.
		JButton button = new JButton(title);
		button.setToolTipText(tooltip);
		button.addActionListener(action);
		return button;
	}

	///////////////////////////////////:

	public boolean leftArrow()
	{
		// Steps the view one unit earlier; rightArrow steps one unit later. setDate already
		// repaints, and both always return true.
		setDate( m_cal,
				m_planningDisplayGranularity.m_displayGranularity,
				-1 );
		repaint();
		return true;
	}

	public boolean rightArrow()
	{
		setDate( m_cal,
				m_planningDisplayGranularity.m_displayGranularity,
				1 );

		repaint();
		return true;
	}


	@Override
	public void structureModified(RvMy4DPlanningEvent e)
	{
		// Structure, import and data events are only logged; activity and volume changes repaint;
		// the remaining planning events are ignored.
		System.out.println("RvPanelPlanning : listening to structureModified event");
	}

	@Override
	public void structureModifiedLight(RvMy4DPlanningEvent e)
	{
		System.out.println("RvPanelPlanning : listening to structureModifiedLight event");
	}

	@Override
	public void planningImported(RvMy4DPlanningEvent e)
	{
		System.out.println("RvPanelPlanning : listening to planningImported event");
	}

	@Override
	public void activityModified(RvMy4DPlanningEvent e)
	{
		repaint(); 
	}

	@Override
	public void volumeCreated(RvMy4DPlanningEvent e)
	{
		repaint(); 
	}

	@Override
	public void volumeModified(RvMy4DPlanningEvent e)
	{
		repaint(); 
	}

	@Override
	public void volumeDeleted(RvMy4DPlanningEvent e)
	{
		repaint(); 
	}

	@Override
	public void activitiesModified(RvMy4DPlanningEvent e)
	{
		repaint(); 
	}

	////////////////////////////////////

	@Override
	public boolean consumeKeyEvent(KeyEvent e)
	{
		// Only Ctrl is recorded; it stays armed until a wheel event uses it. Returning true for
		// every key claims all keys while this panel is the consumer.
		switch ( e.getKeyCode()) {
		case KeyEvent.VK_CONTROL:
			keyPressed = KeyEvent.VK_CONTROL;
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public void my4DDataImported(RvMy4DPlanningEvent e)
	{
		System.out.println("RvPanelPlanning : listening to my4DDataImported event");
	}

	@Override public void scenarioCreated(RvMy4DPlanningEvent e) {}

	@Override public void scenarioModified(RvMy4DPlanningEvent e) {}

	@Override public void scenarioDeleted(RvMy4DPlanningEvent e) {}

	@Override public void kinematicCreated(RvMy4DPlanningEvent e) {}

	@Override public void kinematicModified(RvMy4DPlanningEvent e) {}

	@Override public void kinematicDeleted(RvMy4DPlanningEvent e) {}

	@Override public void scenariosModified(RvMy4DPlanningEvent e) {}

	@Override
	public boolean update(long startgamePlayDateMilliSec, long currentgamePlayDateMilliSec)
	{
		// Stores both gameplay dates for the lines drawn in drawSelectMyPlanning and repaints. It
		// always returns false.
		m_startgamePlayDate.setTimeInMillis(startgamePlayDateMilliSec);
		m_currentgamePlayDate.setTimeInMillis(currentgamePlayDateMilliSec);

		// repaint to display the start gameplay time and current gameplay time.
		repaint();
		return false;
	}

	@Override
	public boolean init()
	{
		// init current gamePlayDate to startGamePlay Date.
		m_currentgamePlayDate.setTimeInMillis(m_startgamePlayDate.getTimeInMillis());
		return false;
	}

	@Override public void itemModified(RvMy4DPlanningEvent e) {}
	@Override public void animatedObjectCreated(RvMy4DPlanningEvent e) {}
	@Override public void animatedObjectModified(RvMy4DPlanningEvent e) {}
	@Override public void animatedObjectDeleted(RvMy4DPlanningEvent e) {}
	@Override
	public void onMediaPlayerClosed(IRvUpdatable scenario)
	{
	}

	@Override
	public void stateChanged(IRvState oldState, IRvState newState)
	{

	}

    @Override
    public void remoteControlObjectCreated(RvMy4DPlanningEvent e) {
    }

    @Override
    public void remoteControlObjectModified(RvMy4DPlanningEvent e) {
    }

    @Override
    public void remoteControlObjectDeleted(RvMy4DPlanningEvent e) {
    }

	/**
	 * Each constant stores its window span in hours, used to convert between dates and pixels:
	 * HOURLY 12, HALF_DAY 168 (7×24), WEEKLY 840 (5×7×24). SECONDLY overrides the seconds span to
	 * 12 and MINUTLY the minutes span to 12. MONTHLY sums the real month lengths from the start
	 * date.
	 */
	public static enum DisplayGranularity
	{
		SECONDLY(12) {
			@Override 
			public int calculateLengthOfDisplayInSeconds(Calendar start) {
				return 12;
			}},
			MINUTLY(12) {
				@Override 
				public int calculateLengthOfDisplayInMinutes(Calendar start) {
					return 12;
				}
			},
			HOURLY(12),
			HALF_DAY(168),
			WEEKLY(840),
			MONTHLY(0) {
				@Override
				public int calculateLengthOfDisplayInMinutes(Calendar start)
				{


					int days = 0;

					// somme des jours des mois affichés
					Calendar cloneDate = Calendar.getInstance();

					// Sums the actual lengths of the twelve months starting at start's month.
					// Example: starting on the 1st of January in a 365-day year gives 365*24*60 =
					// 525600 minutes.
					for(int i = 0; i < NB_MONTHS_DISPLAYED; i++)// HEADER COLUMN
					{
						cloneDate. set(
								start.get(Calendar.YEAR),
								start.get(Calendar.MONTH) 
								+ i,
								start.get(Calendar.DAY_OF_MONTH));

						days +=	cloneDate.getActualMaximum(Calendar.DAY_OF_MONTH);           
					}

					return days*24*60;
				}
			},
			YEAR(735840);   

		public int numberOfHours;

		/**
		 * MILLISECONDS and SECONDS map to SECONDLY, MINUTES to MINUTLY, and HOURS and DAY to
		 * HOURLY. Any other unit gives null.
		 */
		public static DisplayGranularity fromTimeUnit(UnitOfTime time)
		{
			switch(time)
			{
			case MILLISECONDS:
				return SECONDLY;
			case SECONDS:
				return SECONDLY;
			case MINUTES:
				return MINUTLY;
			case HOURS:
				return HOURLY;
			case DAY:
				return HOURLY;
			}
			return null;
		}

		private DisplayGranularity(int num)
		{
			numberOfHours = num;
		}

		/**
		 * Default span: stored hours times 60. Constants that override it use their own figure.
		 */
		public int calculateLengthOfDisplayInMinutes(Calendar start)
		{
			return numberOfHours * 60;
		}

		/**
		 * Seconds are derived from the minutes span, so overriding the minutes also changes the
		 * seconds.
		 */
		public int calculateLengthOfDisplayInSeconds(Calendar start)
		{
			return calculateLengthOfDisplayInMinutes(start) * 60;
		}   

		// Calcul le width d'une unité à partir d'un calendar donné.
		public int getUnitWidthAt(Calendar start, int width)
		{
			// Width of one panning unit. The fixed-count levels divide the width by their column
			// count: MONTHLY on an 800 px grid gives 66 px. The default case uses start's month
			// length as a share of the whole span.
			int availableWidthForDisplay = width;
			// On a des unités différentes selon la gradualité
			int totalNbMinutesToDisplay = calculateLengthOfDisplayInSeconds(start);
			int unitWidth = 0;
			switch(this)    
			{
			case SECONDLY: // 12 secondes
				unitWidth = (int) (availableWidthForDisplay * 1f / NB_SECONDS_DISPLAYED) ;
				break;
			case MINUTLY: // 12 minutes
				unitWidth = (int) (availableWidthForDisplay * 1f / NB_MINUTES_DISPLAYED);
				break;
			case HOURLY: // 12 heures
				unitWidth = (int)(availableWidthForDisplay  * 1f/ NB_HOURS_DISPLAYED);
				break;
			case HALF_DAY: // 7 jours
				unitWidth = (int) (availableWidthForDisplay  * 1f/ NB_DAYS_DISPLAYED );
				break;
			case WEEKLY: // 5 semaines
				unitWidth = (int) (availableWidthForDisplay* 1f / NB_WEEKS_DISPLAYED);
				break;
			case MONTHLY: // 12 mois
				unitWidth = (int) (availableWidthForDisplay  * 1f/ NB_MONTHS_DISPLAYED);
				break;          
			default:  
				// largeur du mois courant
				Calendar cloneDate = Calendar.getInstance();
				cloneDate.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), 1);
				int daysInThisMonth = cloneDate.getActualMaximum(Calendar.DAY_OF_MONTH);
				int totalNbMinutesForThisMonthToDisplay = daysInThisMonth * 24* 60;
				unitWidth = (int) (1f*availableWidthForDisplay * totalNbMinutesForThisMonthToDisplay/totalNbMinutesToDisplay);
				break;          
			}
			return unitWidth;
		} 
	}

}
