/*
 * Renders a scrollable timeline with a chapter column headerWidth pixels wide on the left. Time
 * runs to the right from viewDate, the date at the left edge of the date area, at the granularity
 * held in headerInfo.unit. Dates become x-positions through countUnits, and x-positions become
 * dates through offsetByPixels, while offsetCalendar, startOfUnit, endOfUnit and scrollCalendar do
 * the unit arithmetic that moves viewDate. paintOverlay both paints the view and, when called with
 * paint false and no graphics, hit-tests the pointer so the Controller fills the shared PaintState
 * selection that the mouse, wheel and key handlers then read to resize, move, scroll, zoom and
 * recentre. mousePressed must run before mouseDragged because it stores dragOrigin and pressDate.
 * Many switches pick between break and fall-through from Controller.isActive() or isInactive(), so
 * their results depend on that global state.
 */
package unnamed;

import app.appstate.RvAppState.DrawingStyle;
import planning.RvPanelTaskPlanning.DisplayGranularity;
import rv3D.Nullable;
import tuples.Points.Point2i;
import tuples.Points.Point2d;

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
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeListener;

/**
 * The view registers itself as its own mouse, wheel, key and component listener in the constructor
 * and as a listener on the controller for item events; as a Partition, its covers and isClosed
 * calls move the start and end markers.
 */
public class PageView extends JLayeredPane implements KeyframeListener,	MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, ComponentListener, KeyHandler, Partition {

	protected static final boolean debugEnabled = false;
	/**
	 * Static and mutable: every x-position in the date area is shifted right by this value, and
	 * offsetByPixels subtracts it from the width it receives.
	 */
	public static int headerWidth = 400;			// Width of Chapter Column
	public static int headerHeight = 40;			// Height of Chapter Column Header
	public static int bodyHeight = 40;				// Height of Item Header
	public static int firstRowHeight = headerHeight;
	/**
	 * Computed once at class initialisation as 40 + 40 = 80, so later changes to headerHeight or
	 * bodyHeight do not move the content top.
	 */
	public static int contentTop = firstRowHeight + bodyHeight;		// Top of content
	public static int itemHeaderHeight = 40;		// Height of a chapter header row
	public static int itemHeight = 30;				// Height of Item (for Time label and text)
	/**
	 * (int) (0.8 * 30) gives 24 pixels.
	 */
	public static int itemTextHeight = (int) (.8 * itemHeight);
	/**
	 * -1 means no key recorded; handleKey stores KeyEvent.VK_CONTROL here, and mouseWheelMoved
	 * sets it back to -1 after a zoom, so the Ctrl state is used up by one zoom step.
	 */
	int pressedKey = -1;
	/**
	 * Filled from the selected editable item on click and on release; mouseDragged computes every
	 * new start and end from these stored values plus the drag offset, so successive drag events
	 * do not add up.
	 */
	Calendar rangeStart = Calendar.getInstance();	// Stored start of the selected bar
	Calendar rangeEnd = Calendar.getInstance();		// Stored end of the selected bar
	/**
	 * Starts at MONTHLY; mouseWheelMoved changes the unit, and updateHeaderInfo, run at the start
	 * of every paintOverlay, refreshes cell count, base value and labels from viewDate.
	 */
	protected TimeScale headerInfo = new TimeScale(this, DisplayGranularity.MONTHLY);
	protected static final int gridColumns = 12;
	protected static final int gridRows = 12;
	protected static final int labelRows = 12;

	protected static final int weekDays = 7;

	protected static final int tickStep = 5;
	protected static final int monthSlots = 12;
	protected static final int yearSlots = 12;
	protected final int dayCount = 7;
	protected final int minutesPerHour = 60;
	protected final int secondsPerMinute = 60;
	protected final int hoursPerDay = 24;
	protected final int daysPerWeek = 7;				// always
	protected final int monthsPerYear = 12;
	protected final int weeksPerYear = 52;
	/**
	 * Mutated in place by drags, wheel zoom, double clicks and the step methods; getViewDate hands
	 * out this same instance.
	 */
	Calendar viewDate = Calendar.getInstance();		// Date at the left edge of the view
	protected Color backgroundColor = new Color(255, 255, 255);

	protected AffineTransform transform = new AffineTransform();

	/**
	 * Set in mousePressed; mouseDragged derives both the edge detection and the drag offset from
	 * it.
	 */
	protected Point2d dragOrigin = new Point2d();
	protected Point2d releasePoint = new Point2d();

	/**
	 * Copy of viewDate taken in mousePressed; scrolling by drag restarts from this copy on every
	 * event, so the view depends only on the total drag distance.
	 */
	protected Calendar pressDate = null;	// View date when mouse was pressed
	protected int pressButton;  				// Currently pressed button
	protected MainFrame2 provider = null;

	protected Calendar startMarker = Calendar.getInstance();	// Keyframe range start

	protected Calendar endMarker = Calendar.getInstance();    // Keyframe range end

	/**
	 * Holds the hit-test results (current item, selected, hover and link targets) that the
	 * Controller's passes record while paintOverlay runs; handlers clear it before each hit test.
	 */
	protected PaintState selection = new PaintState();

	/**
	 * Keeps the last non-null current item so a later wheel zoom can still recentre on it; a
	 * double click in empty space resets it to null.
	 */
	ItemData lastSelected = null;
	/**
	 * While null, every painting method uses scroll offsets of zero.
	 */
	Rectangle scrollOffset;

	protected JScrollPane scrollPane = null;
	/**
	 * Created in the constructor but attached to a viewport only through setScrollPane.
	 */
	private ChangeListener viewportListener;

	public TimeScale getHeaderInfo() {
		return headerInfo;
	}

    /**
     * Returns the pixel distance from fromDate to toDate on a date area of the given width: the
     * whole seconds between them, divided by the length in seconds of one display span of the unit
     * measured from fromDate, times width. Example: a span of 1,000,000 s, a difference of 250,000
     * s and width 800 give 0.25 * 800 = 200. A null toDate returns -1; callers add headerWidth, so
     * the result lands just left of the date area and their >= headerWidth checks skip drawing.
     * Negative results mean toDate lies before fromDate.
     */
    public static int countUnits(final Calendar toDate, final Calendar fromDate, final DisplayGranularity unit, final int width) {
		if (toDate == null)
			return -1;

		// Each time is cut to whole seconds before subtracting, so sub-second parts have no
		// effect.
		double diff = (toDate.getTimeInMillis() / 1000 - fromDate.getTimeInMillis() / 1000);
		double secsPerUnit = unit.calculateLengthOfDisplayInSeconds(fromDate);

		return (int) (diff / secsPerUnit * width);
	}

	/**
	 * Inverse of countUnits, except that it receives the full component width and subtracts
	 * headerWidth itself. Example: width 1200 with headerWidth 400 leaves 800 px, so pixelCount
	 * 200 adds a quarter of one display span to baseDate. The seconds are truncated to a whole
	 * number, and the result is a new Calendar in the default time zone.
	 */
	public static Calendar offsetByPixels(final double pixelCount, final Calendar baseDate, final DisplayGranularity unit, final int width) {
		int dateWidth = width - headerWidth;
		double secsPerUnit = unit.calculateLengthOfDisplayInSeconds(baseDate);
		double secs = pixelCount * secsPerUnit / dateWidth;
		long toMillis = (baseDate.getTimeInMillis() / 1000 + (long) secs) * 1000;
		Calendar toDate = Calendar.getInstance();
		toDate.setTimeInMillis(toMillis);
		return toDate;
	}

	public Calendar getViewDate() {
		return viewDate;
	}

	public void setViewDate(final Date date) {
		this.viewDate.setTime(date);
		// Moves the stored date back by half the cell count so it sits near the middle of the view
		// instead of at its left edge. With MONTHLY and cellCount 12 the offset is -6, which with
		// Controller.isActive() true gives the first day of the month six months earlier.
		Calendar toDate = endOfUnit(viewDate, headerInfo.unit, -headerInfo.cellCount / 2);
		viewDate.setTime(toDate.getTime());	
	}

	public MainFrame2 getProvider() {
		return provider;
	}

	public SelectionTarget getSelection() {
		return selection;
	}

	/**
	 * provider must be non-null and have a controller, since both are dereferenced at once; the
	 * view joins the controller's listeners before it attaches its own input listeners.
	 */
	public PageView(final MainFrame2 provider) {
		super();
		this.provider = provider;
		this.provider.getController().addListener(this);

		this.setBackground(backgroundColor);

		addMouseMotionListener(this);		
		addMouseListener(this);		
		addKeyListener(this);
		addMouseWheelListener(this);
		setFocusable(true);	
		// requestFocusInWindow can only succeed once the component is displayable in a focusable
		// window, so it may fail when called from the constructor.
		requestFocusInWindow();
		addComponentListener(new ResizeListener2(this));	
		addFocusListener(new KeyFocusHandler(this));
		viewportListener = new ScrollOffsetListener(this);
		transform.setToIdentity();	
	}

	/**
	 * Measures one unit as the pixel distance between viewDate shifted by 0 and by 1 unit, both
	 * projected with countUnits onto the date area. The header and the half-day lines reuse this
	 * single width for every column, even where units differ in length.
	 */
	protected int getUnitWidth() {
		Calendar fromDate = offsetCalendar(viewDate, headerInfo.unit, 0);
		Calendar toDate = offsetCalendar(viewDate, headerInfo.unit, 1);		
		int fromPos = headerWidth + countUnits(fromDate, viewDate, headerInfo.unit, getWidth() - headerWidth);
		int toPos = headerWidth + countUnits(toDate, viewDate, headerInfo.unit, getWidth() - headerWidth);
		return toPos - fromPos;	
	}	

	/**
	 * Moves the viewport change listener from the previous pane to the new one so only one
	 * viewport notifies this view; passing null just detaches it.
	 */
	public void setScrollPane(final JScrollPane scrollPane) {
		if (this.scrollPane != null)
			this.scrollPane.getViewport().removeChangeListener(viewportListener);

		this.scrollPane = scrollPane;

		if (this.scrollPane != null)
			this.scrollPane.getViewport().addChangeListener(viewportListener);
	}

	@Override
	public void paint(final Graphics g) {
		updatePreferredSize();
		update(g);		
		super.paint(g);
	}

	// -----------------------------------------------------------
	//      
	// The objects  on the page are painted here.
	//               
	// -----------------------------------------------------------
	@Override
	public void update(final Graphics g) {

		Image bufferImage = null;
		Rectangle r = g.getClipBounds();
		Graphics gf = g;

		// Clears an area the size of the clip, at the origin, with the background colour before
		// the overlay is drawn.
		gf.setColor(this.getBackground());
		gf.fillRect(0, 0, r.width, r.height);
		gf.setColor(this.getForeground());

		// Shifts the origin by the negated clip position; the transform is reset to identity right
		// after paintOverlay.
		gf.translate(-r.x, -r.y);
		Graphics2D g2d;

		g2d = (Graphics2D) gf;

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

		// getMousePosition(true) returns null while the pointer is outside, and paintOverlay then
		// uses (0, 0) as the mouse offset.
		paintOverlay(true, getMousePosition(true), g2d, selection);		
		g2d.setTransform(new AffineTransform());
		g.drawImage(bufferImage, r.x, r.y, this);
	}

	/**
	 * Null while the pointer is outside the component or covered by another component.
	 */
	protected Point2i getMouseLocation() {
		Point mp = getMousePosition(true);
		if (mp != null)
			return new Point2i(mp.x, mp.y);
		else
			return null;
	}

	/**
	 * Keeps the current width and takes the height from the task list; revalidate makes the
	 * layout, and with it a scroll pane's range, recompute.
	 */
	protected void updatePreferredSize() {
		setPreferredSize(new Dimension(getWidth(), getContentHeight()));
		revalidate();
	}

	// Decodes the string table: two packed blocks of length-prefixed parts, each with its own key
	static {
		// 66 slots; the second block continues filling where the first stopped.
		String[] decoded = new String[66];
		int count = 0;

		String packed = "";
		int packedLength = packed.length();
		// The first part has a fixed length of 10. After each part, the next char's code gives the
		// length of the following part. pos starts at -1 because pos++ at the top of the loop
		// steps over that length char, or onto index 0 the first time.
		int partLength = 10;
		int pos = -1;
		while (true) {
			pos++;
			decoded[count++] = decode(packed.substring(pos, pos + partLength), 48);
			pos += partLength;
			// The loop stops once a part ends at or past the end of the packed text, so the last
			// part has no trailing length char.
			if (pos >= packedLength)
				break;
			partLength = packed.charAt(pos);
		}

		packed = "";
		packedLength = packed.length();
		// The second block starts with a part of length 2 and decodes with key 59 instead of 48.
		partLength = 2;
		pos = -1;
		while (true) {
			pos++;
			decoded[count++] = decode(packed.substring(pos, pos + partLength), 59);
			pos += partLength;
			if (pos >= packedLength)
				break;
			partLength = packed.charAt(pos);
		}

		// Assigned exactly once here; all later code reads entries by fixed index.
		strings = decoded;
	}

	/**
	 * XORs each char with key ^ mask, where mask cycles through seven constants by position modulo
	 * 7, so position 7 reuses the mask of position 0. The body runs before the length test, so a
	 * part must hold at least one char. intern returns the pooled canonical instance of the
	 * result.
	 */
	private static String decode(final String part, final int key) {
		char[] chars = part.toCharArray();
		int index = 0;
		do {
			int mask;
			switch (index % 7) {
			case 0:
				mask = 74;
				break;
			case 1:
				mask = 108;
				break;
			case 2:
				mask = 90;
				break;
			case 3:
				mask = 75;
				break;
			case 4:
				mask = 100;
				break;
			case 5:
				mask = 31;
				break;
			default:
				mask = 58;
				break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
			index++;
		} while (index < chars.length);
		return new String(chars).intern();
	}
        
	/**
	 * Blank static final, so the static block above must assign it before any instance code can
	 * read it.
	 */
	private static final String[] strings;

		/**
		 * Has two roles: with paint true it draws the whole view onto g2d; with paint false, where
		 * g2d may be null, it only runs the Controller passes so they record hit results in
		 * selection. Returns true when any of the four passes reports true. When selection is not
		 * a PaintState or Controller.isActive() is false, it logs strings[63] and returns false
		 * without drawing anything, header included.
		 */
		protected boolean paintOverlay(final boolean paint, final Point mousePos, final Graphics2D g2d, final SelectionTarget selection) {
			final boolean verbose = Controller.isActive();
			boolean areaChanged = false;

			if (!(selection instanceof PaintState) || !verbose) {
				Log.Logger2.error(strings[63]);
				return false;
			}

			// Header fields are refreshed on every call so the passes below see cell counts and
			// labels that match the current viewDate and unit.
			updateHeaderInfo();
			Controller controller = (provider != null) ? provider.getController() : null;
			if (controller != null) {		
				int offX = 0; 
				int offY = 0;
				if (scrollOffset != null) {
					offX = scrollOffset.x;
					offY = scrollOffset.y;	
				}

				Point2i offset = null;
				// The pointer position, or (0, 0) when there is none, is shifted by the scroll
				// offset before being handed to the passes.
				offset = (mousePos != null) ? new Point2i(mousePos.x, mousePos.y) : new Point2i(0, 0);
				offset.add(new Point2i(offX, offY));

				Color darkGreen = new Color(100, 150, 0);
				Stroke stroke = new BasicStroke(1.0f);
				Composite composite = null;
				float[] dash = { 5.0f }; 				
				Stroke stroke2 = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f);

				// The grid is drawn first so bars, ranges, markers and items cover the shaded
				// cells, and the header is drawn last, after everything else, so it covers content
				// scrolled beneath it.
				if (paint) {
					paintGrid(g2d, viewDate);
				}

				// The passes run in the fixed order bars, ranges, markers, items, so with paint
				// true each later pass draws on top; all receive the same offset and selection for
				// hit recording.
				if (controller.paintBars(paint, offset, g2d, viewDate, headerInfo, 
						(PaintState) selection, getWidth()))
					areaChanged = true;

				if (controller.paintRanges(paint, offset, g2d, viewDate, headerInfo, 
						(PaintState) selection, getWidth()))
					areaChanged = true;            

				if (controller.paintMarkers(paint, offset, g2d, viewDate, headerInfo, 
						(PaintState) selection, getWidth()))
					areaChanged = true;            

				if (controller.paintItems(paint, offset, g2d, viewDate, headerInfo, 
						(PaintState) selection, getWidth()))
					areaChanged = true;            

				if (paint) {
					// Paint green lines at mouse position
					if (offset.x >= headerWidth) {
						// Dashed vertical crosshair line from the content top down to the
						// pointer's y; both crosshair lines are skipped while the pointer is over
						// the chapter column.
						Point2d lineStart = new Point2d(offX + offset.x, offY + contentTop);
						Point2d lineEnd = new Point2d (offX + offset.x, offset.y);
						TextFormatter.drawLine(g2d, lineStart, lineEnd, darkGreen, stroke2, composite);
					}				

					if (offset.x >= headerWidth) {
						// Dashed horizontal crosshair line from the left edge to the pointer's x.
						Point2d lineStart = new Point2d(offX, offset.y);
						Point2d lineEnd = new Point2d (offX + offset.x, offset.y);
						TextFormatter.drawLine(g2d, lineStart, lineEnd, darkGreen, stroke2, composite);
					}

					// Paint end marker 
					int countUnits = headerWidth + countUnits(endMarker, viewDate, headerInfo.unit, getWidth() - headerWidth);		
					// A marker x is headerWidth plus its offset from viewDate, so a marker before
					// viewDate, or a null one (-1), falls left of the date area and is not drawn;
					// the start marker below follows the same rule.
					if (countUnits >= headerWidth) {
						Color blue = new Color(0, 0, 255);
						Color markerColor = blue;
						Point2d from = new Point2d(offX + countUnits, offY + contentTop);
						Point2d to = new Point2d(offX + countUnits, getHeight());
						TextFormatter.drawLine(g2d, from, to, markerColor, stroke2, composite);	
					}

					// Paint start marker
					int countUnits2 = headerWidth + countUnits(startMarker, viewDate, headerInfo.unit, getWidth() - headerWidth);		
					if (countUnits2 >= headerWidth) {
						Color markerColor = new Color(200, 100, 100);
						Point2d from = new Point2d(offX + countUnits2, offY + contentTop);
						Point2d to = new Point2d(offX + countUnits2, getHeight());
						TextFormatter.drawLine(g2d, from, to, markerColor, stroke2, composite);	
					}
				}        
			}

			// paint timeline header
			if (paint) 
				paintHeader(g2d, viewDate);		 

			return areaChanged;
		}


		/**
		 * Derives headerInfo's cell width, cell count, base value, two labels and highlight index
		 * from viewDate for the current unit. When Controller.isActive() is false, each case falls
		 * through into the following ones, so the last case reached decides the fields: WEEKLY
		 * stops unless viewDate is a Sunday, otherwise MONTHLY wins. YEAR and unknown units leave
		 * every field unchanged.
		 */
		protected void updateHeaderInfo() {
			viewDate.getTime();
			int month = viewDate.get(Calendar.MONTH);
			int sec = viewDate.get(Calendar.SECOND);
			int min = viewDate.get(Calendar.MINUTE);
			int hour = viewDate.get(Calendar.HOUR_OF_DAY);
			int year = viewDate.get(Calendar.YEAR);
			int day = viewDate.get(Calendar.DAY_OF_MONTH);
			int weekDay = viewDate.get(Calendar.DAY_OF_WEEK); 
			viewDate.getActualMaximum(Calendar.DAY_OF_MONTH);	


			final boolean verbose = Controller.isActive();
			viewDate.getActualMinimum(Calendar.DAY_OF_WEEK);
			viewDate.getActualMaximum(Calendar.WEEK_OF_MONTH);
			viewDate.get(Calendar.WEEK_OF_YEAR);

			boolean exitMethod = verbose;
			int weekOfYear = viewDate.get(Calendar.WEEK_OF_YEAR);
			int daysInYear = viewDate.getActualMaximum(Calendar.DAY_OF_YEAR);
			switch (headerInfo.unit) {
			case SECONDLY:             
				// Integer division, for example 1300 / 13 = 100; any remainder is dropped.
				headerInfo.cellWidth = getWidth() / 13;
				headerInfo.cellCount = 12;
				headerInfo.baseValue = sec;       
				headerInfo.topLabel = hour + strings[20] + min + strings[29] 
						+ DateTimeUtils.formatDateWith(viewDate.getTime(), strings[0]) + "";                
				// The next minute wraps at 60, so minute 59 shows as 0.
				headerInfo.bottomLabel = hour + strings[34] 
						+ ((min + 1) % 60) + strings[23] 
								+ DateTimeUtils.formatDateWith(endOfUnit(viewDate, DisplayGranularity.HOURLY, 1).getTime(), strings[17]) + "";
				headerInfo.highlightIndex = headerInfo.cellCount - 1;         

				if (exitMethod)
					break;

			case MINUTLY:             
				headerInfo.cellWidth = getWidth() / 13;
				headerInfo.cellCount = 12;
				headerInfo.baseValue = min;       
				headerInfo.topLabel = hour + strings[28] 
						+ DateTimeUtils.formatDateWith(viewDate.getTime(), strings[17]) + "";                
				// The next hour wraps at 24, so hour 23 shows as 0.
				headerInfo.bottomLabel = ((hour + 1) % 24) + strings[65] 
						+ DateTimeUtils.formatDateWith(endOfUnit(viewDate, DisplayGranularity.HOURLY, 1).getTime(), strings[17]) + "";
				headerInfo.highlightIndex = headerInfo.cellCount - 1;         
				if (exitMethod)
					break;

			case HOURLY:
				headerInfo.cellWidth = getWidth() / 13;
				headerInfo.cellCount = 12; 
				headerInfo.baseValue = hour;

				headerInfo.topLabel = getDayName(weekDay) + " " + DateTimeUtils.formatDateWith(viewDate.getTime(), strings[17]);
				// Weekdays use Calendar numbering 1 to 7, so the day after 7 wraps to 1.
				headerInfo.bottomLabel = getDayName((weekDay + 1 == 8) ? 1 : weekDay + 1)  
						+ " " + DateTimeUtils.formatDateWith(endOfUnit(viewDate, DisplayGranularity.HALF_DAY, 1).getTime(), strings[17]);
				headerInfo.highlightIndex = headerInfo.cellCount - 1;         
				if (exitMethod)
					break;

			case HALF_DAY:
				headerInfo.cellWidth = getWidth() / 7;
				headerInfo.cellCount = 7;
				headerInfo.baseValue = weekDay;
				headerInfo.topLabel = strings[37] + weekOfYear + strings[64] + year + "";				
				headerInfo.bottomLabel = strings[40] + (weekOfYear + 1) + strings[10] + year + "";	
				headerInfo.highlightIndex = 1;
				if (exitMethod)
					break;

			case WEEKLY:
				headerInfo.cellWidth = getWidth() / 5;
				headerInfo.cellCount = 5;
				headerInfo.baseValue = weekOfYear;
				headerInfo.topLabel = getMonthName(month) + " " + year; 
				headerInfo.bottomLabel = getMonthName((month + 1) % 12) + " " + year;
				headerInfo.highlightIndex = 0;
				// WEEKLY keeps its values unless viewDate's DAY_OF_WEEK is 1, Calendar.SUNDAY.
				if (weekDay != 1)
					break;
				if (exitMethod)
					break;

			case MONTHLY:
				// Full component width per day of the year, headerWidth not subtracted, for
				// example 1095 / 365 = 3.0 px per day.
				headerInfo.pixelsPerUnit = ((double) getWidth()) / daysInYear;
				headerInfo.cellWidth = getWidth() / 12;
				headerInfo.cellCount = 12;
				headerInfo.baseValue = month;
				headerInfo.topLabel = "" + year;
				headerInfo.bottomLabel = "" + (year + 1);
				headerInfo.highlightIndex = 0;
				break;

			case YEAR:
			default:
				break;
			}
		}

		/**
		 * Paints the two header rows across the whole width, then the column lines and labels,
		 * then the top and bottom labels on either side of a divider. It then repaints the
		 * chapter-column corner over the left end, hiding column labels that started left of
		 * headerWidth, and finally draws the separating lines. Always returns true.
		 */
		protected boolean paintHeader(final Graphics2D g2d, final Calendar viewDate) {
			final boolean verbose = Controller.isActive();

			Hashtable<TextAttribute, Object> att = new Hashtable<TextAttribute, Object>();     
			String fontName = strings[52];
			att.put(TextAttribute.FAMILY, fontName);         
			att.put(TextAttribute.FOREGROUND, new Color(0, 0, 0));  
			att.put(TextAttribute.SIZE, 50);        
			AffineTransform at = new AffineTransform();
			at.setToIdentity();
			boolean showAll = verbose;

			int offX = 0; 
			int offY = 0;
			if (scrollOffset != null) {
				offX = scrollOffset.x;
				// The header shifts by twice the vertical scroll offset, while the overlay and
				// grid shift by it once.
				offY = 2 * scrollOffset.y;	
			}	

			// Fill header row background
			Color lightBlue = new Color(200, 200, 200); 
			Color blue = new Color(0, 0, 200); 

			Stroke stroke = new BasicStroke(2.0f);
			Stroke stroke2 = new BasicStroke(0.0f);
			Point2d fillOrigin = new Point2d(offX, offY);
			// First row: a filled, outlined band firstRowHeight high; the next call fills the
			// second row in grey down to contentTop.
			TextFormatter.drawRectangle(g2d, fillOrigin, getWidth(), firstRowHeight, DrawingStyle.FILLED_AND_HEDGE, lightBlue, blue, 
					stroke, stroke2, null, null);

			Color grey = new Color(220, 220, 220); 
			fillOrigin = new Point2d(offX, offY + firstRowHeight);
			TextFormatter.drawRectangle(g2d, fillOrigin, getWidth(), contentTop - firstRowHeight, DrawingStyle.FILLED, grey, null, 
					null, null, null, null);

			Color columnGrid = new Color(0, 0, 200); 
			Stroke columnStroke = new BasicStroke(0.0f);
			Composite composite = null;
			// One width, measured at viewDate, is used for every column's label centring and
			// half-day line.
			int unitWidth = getUnitWidth();
			// Without the flag the first column is painted before the bound is checked
			boolean checkBound = showAll;
			int k = 0;
			// Once checkBound is true the loop runs while k is below cellCount + 7, for example 19
			// columns for MONTHLY's 12 cells.
			while (!checkBound || k < headerInfo.cellCount + 7) {     

				// Column k starts at the start of the k-th unit from viewDate's unit, so column 0
				// may begin left of headerWidth when viewDate lies inside a unit; its lines are
				// then skipped by the >= headerWidth tests.
				Calendar toDate = startOfUnit(viewDate, headerInfo.unit, k);
				int toPos = headerWidth + countUnits(toDate, viewDate, headerInfo.unit, getWidth() - headerWidth);

				// Paint line at half days
				if (headerInfo.unit ==  DisplayGranularity.HALF_DAY) {       
					float[] dash = { 5.0f }; 				
					Stroke stroke2a = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f);
					Color lightGrey = new Color(200, 200, 200);						
					if (toPos >= headerWidth) {
						// For HALF_DAY, a dashed line is drawn half a unit right of each column
						// start, splitting each day into two halves.
						Point2d lineStart = new Point2d(offX + toPos + unitWidth / 2, offY + contentTop);
						Point2d lineEnd = new Point2d (offX + toPos + unitWidth / 2, offY + getHeight());
						TextFormatter.drawLine(g2d, lineStart, lineEnd, lightGrey, stroke2a, composite);
					}
				}     

				columnGrid = new Color(150, 150, 150);
				columnStroke = new BasicStroke(1.0f);
				if (toPos >= headerWidth) {
					TextFormatter.drawLine(g2d, new Point2d(offX + toPos, offY + firstRowHeight), new Point2d(offX + toPos, offY + getHeight()), columnGrid, columnStroke,
							composite);
				}  

				// The label shows baseValue + k wrapped for the unit; for example, MONTHLY with
				// base 10 and k 3 gives month index 1.
				String headerText =  "" + formatLabel(getSlotIndex(k));

				int pedling = 1;
				Color lightgreen = new Color(0, 0, 0);         

				String fontName2 = strings[49];
				int pedling1 = 0;
				int fontSize3 = 18;
				Font font3 = new Font(fontName2, pedling1, fontSize3);
				float labelHeight = TextFormatter.textHeight(g2d, headerText, font3);
				float labelWidth = TextFormatter.textWidth(g2d, headerText, font3);					
				// Centred horizontally in the column (column start plus half the unit width, minus
				// half the text width) and vertically in the second row (contentTop - bodyHeight /
				// 2 + labelHeight / 2, i.e. 60 plus half the text height with the default sizes).
				Point2d labelPos = new Point2d(offX + toPos + 0.5 * unitWidth - 0.5 * labelWidth, offY + contentTop - 0.5 * bodyHeight + 0.5 * labelHeight);
				float angle = 0.0f;
				boolean shadowed = false;

				TextFormatter.drawText(g2d, headerText, labelPos, font3, shadowed, lightgreen, lightgreen, pedling, angle, at);

				k++;
				checkBound = true;
			}

			// zoomIn ignores its argument and steps from headerInfo.unit, so nextUnit is one level
			// coarser than the displayed unit, and the divider sits at the end of viewDate's unit
			// at that level.
			DisplayGranularity nextUnit = zoomIn(DisplayGranularity.MONTHLY);
			Calendar toDate = endOfUnit(viewDate, nextUnit, 1);
			// The divider splits the top row. The top label is centred between headerWidth and the
			// divider, and the bottom label between the divider and the right edge. For example,
			// width 1200, headerWidth 400 and a divider at 800 centre them at 600 and 1000, each
			// raised to half the first row's height plus half its text height.
			int toPos = headerWidth + countUnits(toDate, viewDate, headerInfo.unit, getWidth() - headerWidth);
			TextFormatter.drawLine(g2d, new Point2d(offX + toPos, offY + 0), new Point2d(offX + toPos, offY + firstRowHeight), columnGrid, columnStroke,
					composite);	

			String headerText = headerInfo.topLabel;
			Color lightgreen = new Color(0, 0, 0);         
			int pedling = 1;
			String fontName2 = strings[18];
			int pedling1 = 0;
			int fontSize3 = 18;
			Font font3 = new Font(fontName2, pedling1, fontSize3);
			float labelHeight = TextFormatter.textHeight(g2d, headerText, font3);
			float labelWidth = TextFormatter.textWidth(g2d, headerText, font3);					
			Point2d labelPos = new Point2d(offX + headerWidth + ((toPos - headerWidth) / 2) - 0.5 * labelWidth,  offY + firstRowHeight / 2 + 0.5 * labelHeight);
			boolean shadowed = false;

			// top label 
			TextFormatter.drawText(g2d, headerText, labelPos, font3, shadowed, lightgreen, lightgreen, pedling, 0.0f, at);

			// bottom label
			int bottomLabelX = offX + toPos + (getWidth() - toPos) / 2;
			int bottomLabelY = offY + firstRowHeight / 2;
			headerText = headerInfo.bottomLabel;

			float labelHeight2 = TextFormatter.textHeight(g2d, headerText, font3);
			float labelWidth2 = TextFormatter.textWidth(g2d, headerText, font3);					
			Point2d labelPos2 = new Point2d(bottomLabelX - 0.5 * labelWidth2, bottomLabelY + 0.5 * labelHeight2);
			float angle2 = 0.0f;
			boolean shadowed2 = false;

			TextFormatter.drawText(g2d, headerText, labelPos2, font3, shadowed2, lightgreen, lightgreen, pedling, angle2, at);        

			// Draw header area            
			Color grey2 = new Color(200, 200, 200);  
			Color blue3 = new Color(0, 0, 200);

			Stroke strokeRigth = new BasicStroke(2.0f);
			Stroke strokeLeft = new BasicStroke(0.0f);
			fillOrigin = new Point2d(offX, offY);
			// Drawn after the labels, so the chapter-column part of both header rows covers
			// anything that spilled left of headerWidth.
			TextFormatter.drawRectangle(g2d, fillOrigin, headerWidth, firstRowHeight, DrawingStyle.FILLED_AND_HEDGE, grey2, blue3, 
					strokeRigth, strokeLeft, null, null);        	

			Color grey3 = new Color(220, 220, 220); 
			fillOrigin = new Point2d(offX, offY + firstRowHeight);
			TextFormatter.drawRectangle(g2d, fillOrigin, headerWidth, contentTop - firstRowHeight, DrawingStyle.FILLED, grey3, null, 
					null, null, null, null);       

			// While the provider reports no change, the chapter column below the header is filled
			// white from x 0, not shifted by offX.
			if (!provider.isChanged()) {
				Color grey4 = new Color(255, 255, 255); 	
				TextFormatter.drawRectangle(g2d, new Point2d(0.0, offY + contentTop), headerWidth, getHeight(), DrawingStyle.FILLED, grey4, null, 
						null, null, null, null);  

			}

			// Horizontal content header line          
			Color black = new Color(0, 0, 0);
			Stroke strokeX1 = new BasicStroke(1.0f);
			Composite composite2 = null;
			TextFormatter.drawLine(g2d, new Point2d(offX, offY + firstRowHeight), new Point2d(offX + getWidth(), offY + firstRowHeight), black, strokeX1, composite2);
			TextFormatter.drawLine(g2d, new Point2d(offX, offY + contentTop), new Point2d(offX + getWidth(), offY + contentTop), black, new BasicStroke(2.0f), composite2);
			// Draw vertical column header/content line
			TextFormatter.drawLine(g2d, new Point2d(offX + headerWidth, offY), new Point2d(offX + headerWidth, offY + getHeight()), black, new BasicStroke(2.0f), composite2);

			// Side effect: when LookupCache.current() is null, the Controller's collapsed flag is
			// set to the negation of Controller.isActive().
			if (LookupCache.current() == null) {
				Controller.setCollapsed(!showAll);
			}
			return true;
		}    

		/**
		 * Shades the columns that fall on Saturday or Sunday for HALF_DAY, or on hours 0 to 7 and
		 * 21 to 23 for HOURLY, MINUTLY and SECONDLY; other units get no shading. Columns are
		 * walked as in paintHeader, with fromPos2 carrying the previous column's x into paintCell.
		 * When a scroll offset is set, a scroll-sized area at twice the offsets is cleared first.
		 */
		protected boolean paintGrid(final Graphics2D g2d, final Calendar viewDate) {
			final boolean verbose = Controller.isActive();
			Hashtable<TextAttribute, Object> att = new Hashtable<TextAttribute, Object>();     
			String fontName = strings[43];
			att.put(TextAttribute.FAMILY, fontName);         
			att.put(TextAttribute.FOREGROUND, new Color(0, 0, 0));  
			att.put(TextAttribute.SIZE, 50);        
			AffineTransform at = new AffineTransform();
			at.setToIdentity();
			boolean showAll = verbose;

			int offX = 0; 
			int offY = 0;
			if (scrollOffset != null) {
				offX = scrollOffset.x;
				offY = scrollOffset.y;	
				g2d.clearRect(2 * offX, 2 * offY, scrollOffset.width, scrollOffset.height);
			}	

			Color lightGray = new Color(200, 200, 200); 
			Color blue = new Color(0, 0, 200); 
			Stroke stroke = new BasicStroke(2.0f);
			Stroke stroke2 = new BasicStroke(0.0f);

			Composite composite = null;
			Composite composite2 = null;

			int fromPos2 = headerWidth;

			// Without the flag the first column is painted before the bound is checked
			boolean checkBound = showAll;
			int k = 0;
			while (!checkBound || k < headerInfo.cellCount + 7) {     

				Calendar toDate = startOfUnit(viewDate, headerInfo.unit, k);
				int toPos = headerWidth + countUnits(toDate, viewDate, headerInfo.unit, getWidth() - headerWidth);
				// break cells ends the checks for this column; each check also tests
				// headerInfo.unit, so at most one of them matches.
				cells: {
					if (headerInfo.unit ==  DisplayGranularity.HALF_DAY) {
						int dow = toDate.get(Calendar.DAY_OF_WEEK);   
						boolean saturdayFound = (dow == Calendar.SATURDAY || dow == Calendar.SUNDAY);
						if (!saturdayFound)
							break cells;
						paintCell(g2d, viewDate, offY, lightGray, stroke, stroke2, 
								composite, composite2, fromPos2, toPos, k);
						if (showAll)
							break cells;     	
					}           	

					if (headerInfo.unit ==  DisplayGranularity.HOURLY) {
						int dow = toDate.get(Calendar.HOUR_OF_DAY);    	
						// For example, a column starting at 22:00 is shaded and one starting at
						// 12:00 is not.
						boolean found = (dow >= 0 && dow <= 7) || (dow >= 21  && dow <= 23);
						if (!found)
							break cells;
						paintCell(g2d, viewDate, offY, lightGray, stroke, stroke2, 
								composite, composite2, fromPos2, toPos, k);      		
						if (showAll)
							break cells;     	
					}        

					if (headerInfo.unit == DisplayGranularity.MINUTLY || headerInfo.unit == DisplayGranularity.SECONDLY) {
						int dow = toDate.get(Calendar.HOUR_OF_DAY);    	
						boolean found = (dow >= 0 && dow <= 7) || (dow >= 21  && dow <= 23);
						if (found) {
							paintCell(g2d, viewDate, offY, lightGray, stroke, stroke2, 
									composite, composite2, fromPos2, toPos, k);      		
						}
					}        
				}

				// The current column's x becomes the left bound passed with the next column.
				fromPos2 = toPos;
				k++;
				checkBound = true;
			}

			return true;
		}

		/**
		 * Fills a rectangle that starts at pos2, is pos2 - pos1 wide and is as tall as the
		 * component, below the first header row. When pos2 is not right of pos1, as for a first
		 * column that starts left of the date area, the start is clamped to headerWidth. With
		 * Controller.isActive() true, the width becomes the distance to the next column: pos1 400,
		 * pos2 350 and a next column at 450 give a 50 px cell at 400. Otherwise the width is
		 * headerWidth - pos1.
		 */
		private void paintCell(Graphics2D g2d, Calendar viewDate, int offY,
				Paint lightGray, Stroke stroke, Stroke stroke2,
				Composite composite, Composite composite2, int pos1, int pos2, int k) {
			final boolean verbose = Controller.isActive();
			Color grey3 = new Color(200, 200, 200);       
			boolean twoSteps = verbose;

			int cellWidth = pos2 - pos1;

			if (pos2 - pos1 <= 0) {
				Calendar toDate2 = startOfUnit(viewDate, headerInfo.unit, k + 1);
				int toPos2 = headerWidth + countUnits(toDate2, viewDate, headerInfo.unit, getWidth() - headerWidth);
				pos2 = headerWidth;
				cellWidth = toPos2 - headerWidth;
				if (!twoSteps) 				
					cellWidth = pos2 - pos1;

			} else {
				cellWidth = pos2 - pos1;
			}

			TextFormatter.drawRectangle(g2d, new Point2d(pos2, offY + firstRowHeight), cellWidth, getHeight(), DrawingStyle.FILLED, lightGray, grey3, 
					stroke, stroke2, composite, composite2);       		
		}

		/**
		 * Returns the unit one level coarser than headerInfo.unit, from SECONDLY up through
		 * MONTHLY to YEAR, with YEAR staying YEAR; the argument is only returned for unlisted
		 * units. With Controller.isActive() false the cases fall through, so every unit from
		 * SECONDLY to MONTHLY yields YEAR.
		 */
		protected DisplayGranularity zoomIn(DisplayGranularity unit) {
			final boolean verbose = Controller.isActive();

			switch (headerInfo.unit) { 
			case SECONDLY:
				unit = DisplayGranularity.MINUTLY;
				if (verbose)
					break;
			case MINUTLY:
				unit = DisplayGranularity.HOURLY;
				if (verbose)
					break;
			case HOURLY:
				unit = DisplayGranularity.HALF_DAY;
				if (verbose)
					break;
			case HALF_DAY:
				unit = DisplayGranularity.WEEKLY;
				if (verbose)
					break;
			case WEEKLY:
				unit = DisplayGranularity.MONTHLY;
				if (verbose)
					break;
			case MONTHLY:
				unit = DisplayGranularity.YEAR;
				break;
			case YEAR:
				unit = DisplayGranularity.YEAR;
				break;
			default:
				break;
			}
			return unit;
		}

		/**
		 * While Controller.isInactive() is false, returns the unit one level finer than
		 * headerInfo.unit: MONTHLY to WEEKLY and so on down to MINUTLY to SECONDLY, with SECONDLY
		 * staying SECONDLY and YEAR going to MONTHLY. When it is true the cases fall through, and
		 * every unit from SECONDLY to MONTHLY yields MONTHLY.
		 */
		protected DisplayGranularity zoomOut(DisplayGranularity unit) {

			final boolean verbose = Controller.isInactive();

			switch (headerInfo.unit) { 
			case SECONDLY:
				unit = DisplayGranularity.SECONDLY;
				if (!verbose)
					break;
			case MINUTLY:
				unit = DisplayGranularity.SECONDLY;
				if (!verbose)
					break;
			case HOURLY:
				unit = DisplayGranularity.MINUTLY;
				if (!verbose)
					break;
			case HALF_DAY:
				unit = DisplayGranularity.HOURLY;
				if (!verbose)
					break;
			case WEEKLY:
				unit = DisplayGranularity.HALF_DAY;
				if (!verbose)
					break;
			case MONTHLY:
				unit = DisplayGranularity.WEEKLY;
				if (!verbose)
					break;
				unit = DisplayGranularity.MONTHLY;
				break;
			case YEAR:
				unit = DisplayGranularity.MONTHLY;
				break;
			default:
				break;
			}
			return unit;
		}

		/**
		 * Builds a new Calendar from calendar's fields with one field advanced by offset: seconds,
		 * minutes, hours, days for HALF_DAY, seven-day steps for WEEKLY, months or years. Finer
		 * fields are kept, unlike startOfUnit. Calendar is lenient by default, so overflow
		 * normalises; for example, minute 59 plus 1 becomes minute 0 of the next hour. The
		 * six-field set leaves the fresh instance's MILLISECOND untouched. When
		 * Controller.isInactive() is true the cases fall through to null; unknown units always
		 * give null.
		 */
		protected Calendar offsetCalendar(final Calendar calendar, final DisplayGranularity timeFrequency, final int offset) {
			final boolean verbose = Controller.isInactive();
			Calendar result = Calendar.getInstance();
			switch (timeFrequency) {
			case SECONDLY:
				result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND) + offset);			
				if (!verbose)
					break;
			case MINUTLY:
				result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE) + offset, calendar.get(Calendar.SECOND));			
				if (!verbose)
					break;
			case HOURLY:
				result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY) + offset,
						calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
				if (!verbose)
					break;
			case HALF_DAY:
				result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH) + offset, calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
				if (!verbose)
					break;
			case WEEKLY:
				result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH) + daysPerWeek * offset, calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
				if (!verbose)
					break;
			case MONTHLY:
				result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + offset,
						calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
				if (!verbose)
					break;
			case YEAR:
				result.set(calendar.get(Calendar.YEAR) + offset, calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
				if (!verbose)
					break;
				result = null;
				break;
			default:    		
				result = null;
				break;
			}

			return result;        
		}

		/**
		 * Like offsetCalendar, but clears the fields finer than the unit. MINUTLY and HOURLY zero
		 * the smaller fields, HALF_DAY starts at midnight, MONTHLY on day 1 and YEAR on January 1.
		 * Only with Controller.isActive() true does each case stop; otherwise every case falls
		 * through to YEAR and returns null. Unknown units give null.
		 */
		protected Calendar startOfUnit(final Calendar calendar, final DisplayGranularity timeFrequency, final int offset) {
			final boolean verbose = Controller.isActive();
			Calendar result = Calendar.getInstance();
			switch (timeFrequency) {
			case SECONDLY:
				result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND) + offset);			
				if (verbose)
					break;
			case MINUTLY:
				result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE) + offset, 0);
				if (verbose)
					break;
			case HOURLY:
				result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY) + offset, 0, 0);
				if (verbose)
					break;
			case HALF_DAY:
				result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH) + offset, 0, 0, 0);
				if (verbose)
					break;
			case WEEKLY:
				// WEEKLY moves back to Monday: Monday (2) goes back 0 days, Wednesday (4) goes
				// back 2, and Sunday (1) is mapped to 6. So a Wednesday the 10th yields Monday the
				// 8th at midnight, before offset weeks are added.
				int dow = calendar.get(Calendar.DAY_OF_WEEK);  
				if (dow == Calendar.SUNDAY)
					dow = 6;
				else
					dow -= 2;
				result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH) - dow + daysPerWeek * offset, 0, 0, 0);
				if (verbose)
					break;
			case MONTHLY:
				result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + offset, 1, 0, 0, 0);
				if (verbose)
					break;
			case YEAR:
				result.set(calendar.get(Calendar.YEAR) + offset, 0, 1, 0, 0, 0);
				if (verbose)
					break;
				result = null;
				break;
			default:
				result = null;   		
				break;
			}


			return result;  
		}

		/**
		 * Matches startOfUnit for SECONDLY through HALF_DAY and for MONTHLY, so offset 1 lands on
		 * the start of the next unit. WEEKLY ignores offset and goes to the next Monday at
		 * midnight: 9 - DAY_OF_WEEK gives 5 days from Wednesday (4), 7 from Monday, and Sunday is
		 * set to 1. YEAR ignores offset and sets month 12, which leniency turns into January 1 of
		 * the next year. As in startOfUnit, only Controller.isActive() true stops the fall-through
		 * to null.
		 */
		public Calendar endOfUnit(final Calendar calendar, final DisplayGranularity timeFrequency, final int offset) {
			final boolean verbose = Controller.isActive();
			Calendar result = Calendar.getInstance();
			switch (timeFrequency) {
			case SECONDLY:
				result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND) + offset);			
				if (verbose)
					break;
			case MINUTLY:
				result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE) + offset, 0);
				if (verbose)
					break;
			case HOURLY:
				result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY) + offset, 0, 0);
				if (verbose)
					break;
			case HALF_DAY:
				result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH) + offset, 0, 0, 0);
				if (verbose)
					break;
			case WEEKLY:
				int past = 9 - calendar.get(Calendar.DAY_OF_WEEK);
				if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
					past = 1; // Sunday over week border
				result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH) + past, 0, 0, 0);
				if (verbose)
					break;
			case MONTHLY:
				result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + offset, 1, 0, 0, 0);
				if (verbose)
					break;
			case YEAR:
				int mco = 12 - calendar.get(Calendar.MONTH);				
				result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 
						mco, 1, 0, 0, 0);
				if (verbose)
					break;
				result = null;
				break;
			default:
				result = null;
				break;
			}

			return result;        

		}

		/**
		 * Unlike the three methods above, changes the given calendar in place and repaints. Each
		 * unit adds offset to one field (HALF_DAY whole days, WEEKLY seven days), and the lenient
		 * set normalises: day 31 moved one month into a 28-day month becomes day 3 of the month
		 * after. When Controller.isInactive() is true the offset is also added to every coarser
		 * field up to months. YEAR and unknown units change nothing but still re-set the fields
		 * and repaint.
		 */
		protected void scrollCalendar(final Calendar calendar, final DisplayGranularity timeFrequency, final int offset) {
			int year = calendar.get(Calendar.YEAR);
			final boolean verbose = Controller.isInactive();
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			int seconds = calendar.get(Calendar.SECOND);

			switch (timeFrequency) {
			case SECONDLY:
				seconds += offset;
				if (!verbose)
					break;
			case MINUTLY:
				minute += offset;
				if (!verbose)
					break;
			case HOURLY:
				hour += offset;
				if (!verbose)
					break;
			case HALF_DAY:
				day += offset;
				if (!verbose)
					break;
			case WEEKLY:
				day += daysPerWeek * offset;
				if (!verbose)
					break;
			case MONTHLY:
				month += offset;
				break;
			default:
				break;
			}

			calendar.set(year, month, day, hour, minute, seconds);			
			repaint();
		}

		/**
		 * Total pixel height: the two header rows (40 + 40) plus, for each shown task, a header of
		 * 40 and 30 per item row. Example: two shown tasks with three and zero rows give 80 + 40 +
		 * 90 + 40 = 250. provider must be non-null; a null controller returns only the header
		 * height.
		 */
		protected int getContentHeight() {
			final boolean verbose = Controller.isInactive();
			int h = 0;
			h+= headerHeight;
			h+= bodyHeight;

			Controller controller = provider.getController();

			if (controller == null)        	
				return h;       
			// Without the flag the first chapter is read before hasNext is checked
			boolean checkNext = !verbose;		
			Iterator<ChartTask> it = controller.getTasks().iterator();	
			while (!checkNext || it.hasNext()) { 			 
				ChartTask chapter = it.next();
				// Reduces to chapter.isActive() || controller.isShowAll().
				if ((!controller.isShowAll() && chapter.isActive()) || controller.isShowAll()) {
					h += itemHeaderHeight;
					List<ScheduleRow> rows = chapter.getItems();
					// A null item list counts as zero rows.
					int rowCount = (rows != null) ? rows.size() : 0;				
					h+= rowCount * itemHeight;
				} 
				checkNext = true;
			}
			return h;
		}
		/**
		 * Maps column slot k to the value shown, baseValue + k wrapped for the unit: modulo 60 for
		 * seconds and minutes, 24 for hours, 12 for 0-based months. HALF_DAY subtracts 7 once when
		 * the sum is above 7, so base 6 plus 3 gives 2. WEEKLY wraps at 52 and shows 0 as 52, so
		 * base 50 plus 2 gives 52 and plus 3 gives 1. Other units give -1.
		 */
		protected int getSlotIndex(int slot) {
			int column;
			switch (headerInfo.unit) {
			case SECONDLY:
			case MINUTLY:
				column = (headerInfo.baseValue + slot) % 60;
				break;
			case HOURLY:
				column = (headerInfo.baseValue + slot) % 24;
				break;
			case HALF_DAY:
				column = (headerInfo.baseValue + slot);
				column = (column > weekDays) ? column - 7 : column;
				break;
			case WEEKLY:
				column = (headerInfo.baseValue + slot);
				column = column % 52;
				column = (column == 0) ? 52 : column;
				break;
			case MONTHLY:
				column = (headerInfo.baseValue + slot) % 12;
				break;
			default:
				column = -1;
				break;
			}   	   	
			return column;    	
		}

		/**
		 * Turns a slot value into header text. Seconds and hours show the plain number, minutes
		 * append strings[35], HALF_DAY uses a weekday name, WEEKLY prefixes strings[40], MONTHLY
		 * uses a month name, and any other unit gets an empty label.
		 */
		protected  String formatLabel(int column) {
			String label = "";    	    	

			switch (headerInfo.unit) {
			case SECONDLY:
				label += column + "";
				break;
			case MINUTLY:
				label += (column) + strings[35];
				break;
			case HOURLY:
				label += column + "";
				break;
			case HALF_DAY:
				label = getDayName(column);
				break;
			case WEEKLY:            
				label += strings[40] + column;
				break;
			case MONTHLY:
				label = getMonthName(column);
				break;
			default:
				break;
			}          
			return label;
		}

		/**
		 * Expects Calendar.DAY_OF_WEEK numbering, 1 (Calendar.SUNDAY) to 7; any other value, such
		 * as getSlotIndex's -1, returns the default strings[15].
		 */
		protected String getDayName(int column) {
			String day = strings[15];
			if (column == 2){
				day = strings[56];
			} else if (column == 3) {
				day = strings[57];
			} else if (column == 4) {
				day = strings[3];
			} else if (column == 5) {
				day = strings[26];
			} else if (column == 6) {
				day = strings[59];
			} else if (column == 7) {
				day = strings[4];
			} else if (column == 1) {
				day = strings[44];
			}  
			return day;
		}

		/**
		 * Expects 0-based Calendar.MONTH numbering, 0 to 11; any other value returns the default
		 * strings[50].
		 */
		protected String getMonthName(int column) {
			String month = strings[50];
			if (column == 0){
				month = strings[38];
			} else if (column == 1) {
				month = strings[1];
			} else if (column== 2) {
				month = strings[53];
			} else if (column == 3) {
				month = strings[41];
			} else if (column == 4) {
				month = strings[33];
			} else if (column == 5) {
				month = strings[31];
			} else if (column == 6) {
				month = strings[61];
			} else if (column == 7) {
				month = strings[2];
			} else if (column == 8) {
				month = strings[62];
			} else if (column == 9) {
				month = strings[47];
			} else if (column == 10) {
				month = strings[22];
			} else if (column == 11) {
				month = strings[55];
			}  
			return month;
		}

		/**
		 * Empty; the constructor also registers a separate ResizeListener2 for component events.
		 */
		@Override
		public void componentHidden(final ComponentEvent e) {
		}
		@Override
		public void componentMoved(final ComponentEvent e) {
		}
		@Override
		public void componentResized(final ComponentEvent e) {
		}
		@Override
		public void componentShown(final ComponentEvent e) {		
		}

		/**
		 * Only repaints; the Ctrl state used for zooming is recorded by handleKey, not here.
		 */
		@Override
		public void keyPressed(KeyEvent e) {	
			e.getKeyCode();
			repaint();
		}

		@Override
		public void keyReleased(KeyEvent e) {
			e.getKeyCode();
			repaint();
		}

		@Override
		public void keyTyped(KeyEvent e) {		
		}


		//
		// The wheel handles Zoom if pressed Control Key,
		// when a bar is selected the view is centered on it
		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {

			final boolean verbose = Controller.isInactive();
			String msg = "";
			// Without Ctrl, the event is retargeted to the scroll pane and dispatched there, which
			// needs a non-null scrollPane. The method returns here unless Controller.isInactive()
			// is true, in which case it goes on to zoom as well.
			if (pressedKey != KeyEvent.VK_CONTROL) {
				e.setSource(scrollPane);
				scrollPane.dispatchEvent(e);

				if (!verbose)
					return;
			}

			DisplayGranularity unit = headerInfo.unit;

			DisplayGranularity unit2;

			int wheelClicks = e.getWheelRotation();
			zoom: {
				// Wheel up (negative rotation) steps to the coarser unit, clamped at MONTHLY, and
				// wheel down steps to the finer unit. With Controller.isInactive() true, a
				// wheel-up also runs the zoom-out step right after. The rotation amount only goes
				// into msg.
				if (wheelClicks < 0) {
					msg = strings[25] + (-wheelClicks) + strings[30];
					unit2 = zoomIn(headerInfo.unit);
					if (DisplayGranularity.YEAR == unit2)
						unit2 = DisplayGranularity.MONTHLY;
					headerInfo.unit = unit2;
					if (!verbose)
						break zoom;
				}

				msg = strings[48] + wheelClicks + strings[36];
				unit2 = zoomOut(headerInfo.unit);			
				headerInfo.unit = unit2;
			}

			// cellCount must be refreshed before the recentring below uses it.
			updateHeaderInfo();

			ItemData it = selection.currentItem;
			if (it != null) {
				lastSelected = it;
			}

			// With a remembered item, the view is recentred so it starts half the cell count units
			// before the item's start, for example 6 months for MONTHLY; the method returns here
			// unless Controller.isInactive() is true.
			if (lastSelected != null) {
				viewDate.setTime(lastSelected.getStartTime().getTime());
				Calendar toDate = offsetCalendar(viewDate, headerInfo.unit,
						-headerInfo.cellCount / 2);
				viewDate.setTime(toDate.getTime());
				if (!verbose) {
					repaint();
					pressedKey = -1;
					return;
				}
			}

			// Otherwise the middle of the view stays put: upper and upper2 measure one full
			// date-area span in the old and new units, and viewDate moves back by half their
			// difference. Example: a 10-day old span and a 70-day new span move viewDate back 30
			// days, so the middle stays at the old start plus 5 days.
			Calendar upper = offsetByPixels(getWidth() - headerWidth, viewDate,
					unit, getWidth());
			Calendar upper2 = offsetByPixels(getWidth() - headerWidth, viewDate,
					headerInfo.unit, getWidth());

			long lHigh2 = upper.getTimeInMillis() - viewDate.getTimeInMillis();
			long lHigh = upper2.getTimeInMillis() - viewDate.getTimeInMillis();

			long diff = (lHigh - lHigh2) / 2;
			viewDate.setTimeInMillis(
					viewDate.getTimeInMillis() - diff);

			repaint();
			pressedKey = -1;

		}

		/**
		 * Handles three kinds of drag against the stored range rangeStart..rangeEnd: resizing an
		 * edge, moving the whole item, and scrolling with the left button. The mode depends on
		 * dragOrigin, not the current pointer. The item's new times are recomputed from the stored
		 * range on every event.
		 */
		@Override
		public void mouseDragged(final MouseEvent mouseEvent) {
			int xDif = (int) (mouseEvent.getX() - dragOrigin.x);
			int yDif = (int) (mouseEvent.getY() - dragOrigin.y);
			final boolean verbose = Controller.isInactive();
			String sizingDirection = "";

			ItemData sizingBar = selection.currentItem;

			Calendar dragedStartTime = Calendar.getInstance();
			Calendar dragedEndTime = Calendar.getInstance();
			Calendar dragedStartMin = Calendar.getInstance();
			Calendar dragedStartMax = Calendar.getInstance();
			Calendar dragedEndMax = Calendar.getInstance();

			// Without a current item the defaults stay fresh Calendars at the current time;
			// refreshBounds runs after the minimum start is read and before the maximum bounds
			// are.
			if (selection.currentItem != null) {			
				dragedStartTime = selection.currentItem.getStartTime();
				dragedEndTime = selection.currentItem.getEndTime();
				dragedStartMin = selection.currentItem.getMinStart();
				selection.currentItem.refreshBounds();
				dragedStartMax = selection.currentItem.getMaxStart();
				dragedEndMax = selection.currentItem.getMaxEnd();
			}

			sizing: {
				if (sizingBar != null) {
					if (selection.currentItem == selection.selectedTarget) {
						if (selection.currentItem.isEditable()) {		          
							// Edge detection works in date-area pixels: pos1 and pos2 are the
							// stored start and end positions, and a press within 2 px of either
							// grabs that edge, so pos1 120 accepts 118 to 122. A press strictly
							// between the two zones sets strings[46]; a press outside them keeps
							// the direction chosen so far.
							int pos1 = countUnits(rangeStart, viewDate, headerInfo.unit, getWidth() - headerWidth);
							int pos2 = countUnits(rangeEnd, viewDate, headerInfo.unit, getWidth() - headerWidth);
							int dragPos = (int) dragOrigin.x - headerWidth;

							int scope = 2;
							if ((dragPos >= (pos1 - scope)) && (dragPos <= (pos1 + scope))) {
								System.out.println(strings[16]);
								sizingDirection = strings[39];
								// When Controller.isInactive() is true, the later tests still run
								// and can replace this choice.
								if (!verbose)
									break sizing;
							}

							if ((dragPos >= (pos2 - scope)) && (dragPos <= (pos2 + scope))) {
								System.out.println(strings[51]);
								sizingDirection = strings[46];
								if (!verbose)
									break sizing;
							}

							if ((dragPos <= (pos1 + scope)) || (dragPos >= (pos2 - scope)))
								break sizing;

							System.out.println(strings[32]);
							sizingDirection = strings[46];
							if (!verbose)
								break sizing;
						}
						// Reached for a selected item that is not editable, and, with
						// Controller.isInactive() true, also after the editable checks, where the
						// direction is then replaced by strings[9]; an information dialog is
						// shown.
						JOptionPane dlg = new JOptionPane();
						JOptionPane.showMessageDialog(getProvider(), strings[11], strings[54], JOptionPane.INFORMATION_MESSAGE);
						if (verbose)
							sizingDirection = strings[9];

					} else {
						// A drag on anything other than the selected item, or on nothing, uses
						// strings[9].
						sizingDirection = strings[9];
					}
				} else {
					sizingDirection = strings[9];
				}
			}

			// Drag-offset in millis!
			long startOffset = 0;
			long endOffset = 0;
			if (selection.currentItem != null) {
				// Converts the press x and the current x into times from the same base and unit
				// and takes their difference in milliseconds, so only the drag distance matters;
				// endOffset holds the item's duration.
				Calendar rdbStart = offsetByPixels(dragOrigin.x, viewDate, headerInfo.unit, getWidth());
				Calendar rdbEnd = offsetByPixels(mouseEvent.getX(), viewDate, headerInfo.unit, getWidth());
				startOffset = rdbEnd.getTimeInMillis() - rdbStart.getTimeInMillis();
				endOffset = selection.currentItem.getDuration();				
			}

			// Clamp used only for moving: the offset may not push the start past maxStart or the
			// end past maxEnd, nor pull the start before minStart. Example: stored start 0,
			// duration 100, minStart -50, maxStart 200 and maxEnd 250 turn an offset of 300 into
			// min(max(300, -50), min(200, 150)) = 150, and -80 into -50.
			long dragedStartMinMillis = dragedStartMax.getTimeInMillis() - rangeStart.getTimeInMillis();
			long dragedEndMinMillis = dragedEndMax.getTimeInMillis() - (rangeStart.getTimeInMillis() + endOffset);
			long offsetLimit = Math.min(dragedStartMinMillis, dragedEndMinMillis);
			long offsetLimit2 = Math.max(startOffset, dragedStartMin.getTimeInMillis() - rangeStart.getTimeInMillis());

			long clampedOffset = Math.min(offsetLimit2, offsetLimit);

			// Apply the drag according to the sizing direction
			endSizing: {
				startSizing: {
					// strings[46] moves the item: the start becomes rangeStart plus the clamped
					// offset, and the end follows at the same duration. strings[14] jumps to the
					// end-edge code, strings[24] runs the start-edge code, and any other direction
					// skips to scrolling.
					if (sizingDirection.equals(strings[46])) {
						dragedStartTime.setTimeInMillis(rangeStart.getTimeInMillis() + clampedOffset);
						dragedEndTime.setTimeInMillis(dragedStartTime.getTimeInMillis() + endOffset);
						selection.currentItem.setChanged(true);
						provider.getController().notifyChanged(selection.currentItem);
						if (!verbose)
							return;
					} else if (sizingDirection.equals(strings[14])) {
						break startSizing;
					} else if (!sizingDirection.equals(strings[24])) {
						break endSizing;
					}

					// Start-edge resizing is not clamped; if the new start would reach the end,
					// the start is put 20 ms before the end. With Controller.isInactive() true,
					// the unadjusted value replaces it.
					if ((rangeStart.getTimeInMillis() + startOffset) >= dragedEndTime.getTimeInMillis()) {
						dragedStartTime.setTimeInMillis(dragedEndTime.getTimeInMillis() - (long) 20);
						if (verbose)
							dragedStartTime.setTimeInMillis(rangeStart.getTimeInMillis() + startOffset);
					} else {
						dragedStartTime.setTimeInMillis(rangeStart.getTimeInMillis() + startOffset);
					}
					// The duration is recomputed from the new start to the unchanged end, then the
					// item is flagged as changed and reported to the controller.
					selection.currentItem.setDuration(dragedEndTime.getTimeInMillis() 
							- dragedStartTime.getTimeInMillis());
					selection.currentItem.setChanged(true);
					provider.getController().notifyChanged(selection.currentItem);
					if (!verbose)
						return;
				}

				// End-edge resizing mirrors the start edge, keeping the end at least 20 ms after
				// the start.
				if ((rangeEnd.getTimeInMillis() + startOffset) <= dragedStartTime.getTimeInMillis()) {
					dragedEndTime.setTimeInMillis(dragedStartTime.getTimeInMillis() + (long) 20);
					if (verbose)
						dragedEndTime.setTimeInMillis(rangeEnd.getTimeInMillis() + startOffset);	
				} else {
					dragedEndTime.setTimeInMillis(rangeEnd.getTimeInMillis() + startOffset);
				}

				selection.currentItem.setDuration(dragedEndTime.getTimeInMillis() 
						- dragedStartTime.getTimeInMillis());

				selection.currentItem.setChanged(true);
				provider.getController().notifyChanged(selection.currentItem);
				if (!verbose)
					return;
			}

			// Scrolling with left button
			if (pressButton == MouseEvent.BUTTON1) {
				// Scroll distance in whole units: drag pixels divided by the unit width at
				// pressDate, truncated toward zero, so 120 px at 50 px per unit gives 2 and
				// shorter drags do not scroll. viewDate restarts from pressDate on every event and
				// moves against the drag, so dragging right shows earlier time.
				int unitDiff = xDif / headerInfo.unit.getUnitWidthAt(pressDate, getWidth() - headerWidth);

				if (provider != null) {
					Controller controller = provider.getController();
					if (controller != null) {
						viewDate.setTime(pressDate.getTime());
						scrollCalendar(viewDate, headerInfo.unit, -unitDiff);
					}
				}
			}			

			repaint();
		}

		/**
		 * Concatenates viewDate's day of month, 1-based month and year as decimal numbers, in that
		 * order.
		 */
		protected String getDateKey() {
			Calendar now = viewDate;
			int month = now.get(Calendar.MONTH) + 1;
			now.get(Calendar.HOUR_OF_DAY);
			int year = now.get(Calendar.YEAR);
			int day = now.get(Calendar.DAY_OF_MONTH);
			String monString = (month < 10) ? "" : "";
			String dateKey = day + "" + monString + month + "" + year;
			return dateKey;
		}

		protected String getHourKey() {
			// Hour of viewDate in 24-hour form, 0 to 23, as text.
			return "" + viewDate.get(Calendar.HOUR_OF_DAY);
		}

		/**
		 * Picks the tooltip target by priority: link, then selected target, then hovered target.
		 * With a target, the tooltip is shown, and the popup is additionally hidden only when
		 * Controller.isInactive() is true; without one, the popup is hidden. Either way the view
		 * repaints.
		 */
		public void updateTooltip(final Point mousePos, final Point absMousePos) {
			final boolean verbose = Controller.isInactive();
			TooltipTarget tooltipTarget = null;

			// A new LinkTarget is created on every call, so showTooltip's identity check treats
			// each link hit as a new target.
			if (selection.linkTarget != null) 
				tooltipTarget = new LinkTarget(this);        	
			else if (selection.selectedTarget != null)
				tooltipTarget = selection.selectedTarget;	
			else if (selection.hoverTarget != null)
				tooltipTarget = selection.hoverTarget;	

			if (tooltipTarget != null) {
				showTooltip(mousePos, tooltipTarget);
				if (verbose)
					updateCursorAt(absMousePos.x, absMousePos.y);
			} else {
				updateCursorAt(absMousePos.x, absMousePos.y);
			}         	
			repaint();
		}

		@Override
		public void mouseMoved(final MouseEvent mouseEvent) {
			// Every move clears the selection and reruns the overlay as a hit test without
			// graphics, so the tooltip reflects what is under the pointer at that moment.
			Point mousePos = mouseEvent.getPoint();
			Point absMousePos = mouseEvent.getLocationOnScreen();
			selection.clear();
			paintOverlay(false, mousePos, null, getSelection());
			updateTooltip(mousePos, absMousePos);
		}

		/**
		 * The target whose tooltip is showing; showTooltip does nothing while the same object is
		 * passed again, and updateCursorAt clears it.
		 */
		private TooltipTarget lastTarget;

		/**
		 * Builds the text from fixed strings entries around tooltipTarget.describe() and shows it
		 * once for each distinct target.
		 */
		public void showTooltip(final Point mousePos, TooltipTarget tooltipTarget) {
			if (tooltipTarget != lastTarget) {
				lastTarget = tooltipTarget;
				String tooltipText ="";
				tooltipText += strings[5] + strings[7];

				String filterPegging = null;

				if (filterPegging != null)
					tooltipText += strings[42] + filterPegging + strings[21];
				tooltipText += tooltipTarget.describe();
				tooltipText += strings[8];           
				tooltipText += strings[60];
				final MessagePlus tooltipMessage = new PlainMessage(tooltipText);
				showBubble(mousePos, tooltipMessage);
			}
		}

		/**
		 * A null message hides the popup by passing extreme coordinates; otherwise the message
		 * becomes the only entry of an enabled menu shown at the pointer.
		 */
		private void showBubble(final Point mousePos, final @Nullable MessagePlus tooltipMessage) {		
			if (tooltipMessage == null) {
				updateCursorAt(Float.MAX_VALUE, Float.MIN_VALUE);        		
			} else {
				MenuModel menuModel = new MenuModel().setEnabled(true);		
				menuModel.addEntry(null, tooltipMessage);
				PopupLauncher.show(menuModel, this, mousePos.x, mousePos.y);
			}
		}

		/**
		 * Clearing lastTarget lets the next target show its tooltip again, even if it is the same
		 * object.
		 */
		public void updateCursorAt(float x, float y) {
			lastTarget = null;
			BaseViewPanel.hideTipPopUp(x, y);
		}

		/**
		 * Left click hit-tests, stores the selected editable item's times in rangeStart and
		 * rangeEnd as the drag baseline, recentres on a double-clicked item or empty point, and
		 * repaints. Right click hit-tests, then opens a context menu for an editable selected item
		 * or an information dialog otherwise. With Controller.isInactive() true, a left click also
		 * runs the right-click branch.
		 */
		@Override
		public void mouseClicked(final MouseEvent mouseEvent) {
			final boolean verbose = Controller.isInactive();
			Point mousePos = mouseEvent.getPoint();
			System.out.println(strings[58] + mousePos);		

			switch(mouseEvent.getButton()) {				
			case MouseEvent.BUTTON1:
				selection.clear();
				selection.pressDelay = 500;
				selection.pressedButton = mouseEvent.getButton();
				selection.clickCount = mouseEvent.getClickCount();
				paintOverlay(false, mousePos, null, getSelection());
				if (selection.currentItem == null) {
				} else if (selection.currentItem == selection.selectedTarget) {
					if (selection.currentItem.isEditable()) {
						// Store restore range
						rangeStart.setTime(selection.currentItem.getStartTime().getTime());
						rangeEnd.setTime(selection.currentItem.getEndTime().getTime());
					}
				}

				// double click on a range or bar centers the view there
				if (selection.currentItem != null && selection.clickCount == 2) {
					viewDate.setTime(selection.currentItem.getStartTime().getTime());
					Calendar toDate = endOfUnit(viewDate, headerInfo.unit,
							-headerInfo.cellCount / 2);
					viewDate.setTime(toDate.getTime());
				}

				// currentItem survives only if it is also the selected target.
				if (selection.currentItem != selection.selectedTarget)
					selection.currentItem = null;

				if (selection.selectedTarget == null && selection.hoverTarget == null) {
					selection.currentItem = null;
					if (selection.clickCount == 2) {
						lastSelected = null;
						// double click in empty space centers point

						Calendar pitInTime = offsetByPixels(mousePos.x - headerWidth, viewDate, headerInfo.unit, getWidth());
						// The click x is made relative to the date area before conversion, and the
						// view then starts half the cell count units before that time, for example
						// six months before it for MONTHLY.
						viewDate.setTime(pitInTime.getTime());
						Calendar toDate = offsetCalendar(viewDate, headerInfo.unit,
								-headerInfo.cellCount / 2);
						viewDate.setTime(toDate.getTime());
					}
				}

				repaint();
				if (!verbose)
					break;
			case MouseEvent.BUTTON3:
				selection.clear();
				selection.pressDelay = 500;
				selection.pressedButton = mouseEvent.getButton();
				selection.clickCount = mouseEvent.getClickCount();
				paintOverlay(false, mousePos, null, selection);

				if ((selection.currentItem == selection.selectedTarget)) {
					if (selection.currentItem.isEditable()) {
						PointerContext contextMenu = new PointerContext(selection.currentItem, mouseEvent, this);
						contextMenu.show();
						// With Controller.isInactive() true, the dialog is shown after the context
						// menu as well.
						if (!verbose)
							return;
					}
					JOptionPane dlg = new JOptionPane();
					JOptionPane.showMessageDialog(getProvider(), strings[19], strings[27], JOptionPane.INFORMATION_MESSAGE);
				}
				break;
			default:      	
				break;
			}

		}

		/**
		 * Registers as a model listener while the pointer is over the view and unregisters on
		 * exit, so the two calls must stay paired.
		 */
		@Override
		public void mouseEntered(MouseEvent e) {		    	
			provider.getModel().addListener(this);
		}

		@Override
		public void mouseExited(MouseEvent e) {
			provider.getModel().removeListener(this);
		}

		/**
		 * Must run before mouseDragged: it records the press point, a copy of viewDate and the
		 * pressed button.
		 */
		@Override
		public void mousePressed(final MouseEvent mouseEvent) {
			int dragX = mouseEvent.getX();
			int dragY = mouseEvent.getY();
			dragOrigin.x = dragX;
			dragOrigin.y = dragY;
			pressDate = Calendar.getInstance();
			pressDate.setTime(viewDate.getTime());		
			pressButton = mouseEvent.getButton();
		}

		/**
		 * After a left-button release, the selected editable item's current times become the
		 * baseline range, so the next drag starts from where this one ended.
		 */
		@Override
		public void mouseReleased(final MouseEvent mouseEvent) {
			final boolean verbose = Controller.isInactive();
			Point2d p = new Point2d(mouseEvent.getX(), mouseEvent.getY());

			switch(mouseEvent.getButton()) {				
			case MouseEvent.BUTTON1:
				selection.clear();
				selection.pressedButton = mouseEvent.getButton();
				if (selection.currentItem != null && selection.currentItem.isEditable()) {
					// Store restore range
					rangeStart.setTime(selection.currentItem.getStartTime().getTime());
					rangeEnd.setTime(selection.currentItem.getEndTime().getTime());
					releasePoint = p;
				}   
				repaint();
				break;
			default:
				break;
			}
		}

		private static JButton createButton(final String text, final String tip, final ActionListener listener) { 
			JButton button = new JButton(text);
			button.setToolTipText(tip);
			button.addActionListener(listener);
			return button;
		}

		private static boolean isAlwaysEnabled() {
			return true;
		}

		/**
		 * Moves viewDate one unit back; scrollCalendar already repaints, and the result is always
		 * true.
		 */
		public boolean stepBackward() {
			scrollCalendar(viewDate, headerInfo.unit, -1);
			repaint();
			return true;    	
		}

		/**
		 * Moves viewDate one unit forward, with the same repaint and result as stepBackward.
		 */
		public boolean stepForward() {
			scrollCalendar(viewDate, headerInfo.unit, 1);
			repaint();
			return true;        
		}   

		/**
		 * Only the Ctrl key is recorded, and it stays set until a wheel zoom resets it; every key
		 * reports true.
		 */
		@Override
		public boolean handleKey(KeyEvent e) {
			switch (e.getKeyCode()) {
			case KeyEvent.VK_CONTROL:
				pressedKey = KeyEvent.VK_CONTROL;
			}			
			return true;
		}
		/**
		 * Deleted, moved, added and renamed events only print a strings entry, while resized,
		 * updated, refreshed, selected and hovered events repaint.
		 */
		@Override
		public void onItemDeleted(EventData task) {
			System.out.println(strings[13]);			
		}
		@Override
		public void onItemMoved(EventData task) {
			System.out.println(strings[45]); 			
		}
		@Override
		public void onItemAdded(EventData task) {
			System.out.println(strings[12]); 			
		}

		@Override
		public void onItemResized(EventData task) {
			repaint();
		}
		@Override
		public void onItemUpdated(EventData task) {
			repaint();
		}
		@Override
		public void onItemRefreshed(EventData task) {
			repaint();
		}
		@Override
		public void onItemSelected(EventData task) {
			repaint();
		}
		@Override
		public void onItemHovered(EventData task) {
			repaint();
		}
		/**
		 * Bounds passed here are ignored; the markers are set through covers instead.
		 */
		@Override
		public void setBounds(TimelineMarker from, TimelineMarker to) {
		}
		@Override
		public void onItemExpanded(EventData task) {
		}
		@Override
		public void onItemCollapsed(EventData task) {
		}
		@Override
		public void onItemPinned(EventData task) {
		}
		@Override
		public void onItemUnpinned(EventData task) {
		}
		@Override
		public void onItemFocused(EventData task) {
		}
		@Override
		public void onItemBlurred(EventData task) {
		}
		@Override
		public void onItemLocked(EventData task) {
		}
		@Override
		public void onItemUnlocked(EventData task) {
		}
		@Override
		public void onItemDragged(EventData task) {
		}
		@Override
		public void onItemDropped(EventData task) {
		}
		@Override
		public void onItemStarted(EventData task) {
		}
		@Override
		public void onItemStopped(EventData task) {
		}
		@Override
		public void onItemVisible(EventData task) {
		}
		@Override
		public void onItemHidden(EventData task) {
		}
		@Override
		public void onItemRenamed(EventData task) {   	        	     
			System.out.println(strings[6]);  			
		}

		/**
		 * Stores the range as the start and end markers, which paintOverlay draws as dashed
		 * vertical lines, then repaints; always returns false.
		 */
		@Override
		public boolean covers(long from, long to) {
			startMarker.setTimeInMillis(from);
			endMarker.setTimeInMillis(to);
			repaint();
			return false;
		}

		/**
		 * Moves the end marker onto the start marker without repainting, so both lines coincide on
		 * the next paint; always returns false.
		 */
		@Override
		public boolean isClosed() {
			endMarker.setTimeInMillis(startMarker.getTimeInMillis());	
			return false;
		}

		/**
		 * Merging does nothing.
		 */
		@Override
		public void merge(Partition target) {
		}
	}
